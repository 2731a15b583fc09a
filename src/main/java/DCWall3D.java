/*
 * Runs a game MIDlet from first load through play. step runs a six-stage loader one stage per
 * call. After that, each call ticks the active MenuNavigator scene: per-screen timers and the ad,
 * link, board, help, menu and play updates are turned into a result code for navigate. paint and
 * onEvent switch on the same navigator cell numbers, so one cell's drawing, key handling, loading
 * (loadStage), teardown (unloadStage) and music (applyState) sit in matching switch cases spread
 * through the class. State is shared through the navigator's Object[] context, built by initGame,
 * and through static fields; flags in context slot 5 are raised by key or lifecycle callbacks and
 * consumed on a later step. Progress and settings persist to the "wallrs" and "settings" records,
 * whose byte order must stay the same between the reads in initGame and the writes in saveProgress
 * and saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWall3D extends GameMidlet {
    /**
     * Scene that step and paint act on. It is replaced by queuedScene at the start of each loaded
     * step, so a scene queued during a frame takes effect on the next step call.
     */
    private MenuNavigator activeScene;
    private MenuNavigator queuedScene;
    /**
     * Navigator built in load stage 3 over the shared context; restart releases its cells and
     * setState reads its progress.
     */
    private MenuNavigator mainScene;
    /**
     * Set once the last load stage has run. Until then step only runs loader stages.
     */
    private boolean loaded;
    /**
     * True from the first step call until loading finishes; while it holds, paint draws the loader
     * bar and onEvent and setState return at once.
     */
    private boolean initializing;
    /**
     * Stage count and position for the loader; stepIndex runs from 0 to 6 and paint maps it onto
     * half of the bar.
     */
    private int stepTotal;
    private int stepIndex;
    /**
     * Starts at 0, so paint draws a full bar until step first reads -1 from the active scene's
     * getProgress; once it is -1, step stops polling.
     */
    private int transitionCode;
    /**
     * Guards loadResources so the command table is parsed once per language; restart clears it
     * before parsing again.
     */
    private boolean resourcesReady;
    /**
     * Wall-clock stamp of the current play tick; lastFrameMillis moves only when a tick of at
     * least 25 ms is taken, so short frames accumulate.
     */
    private static long frameNow;
    private static long lastFrameMillis;
    public static TextStyle titleStyle;
    public static TextStyle bodyStyle;
    public static TextStyle boldStyle;
    public static TextStyle accentStyle;
    /**
     * Remaining lives in mode 2, persisted by saveProgress, spent by addLives and reset to 4 when
     * mode 2 starts fresh.
     */
    public static int lives;
    /**
     * True until item 48 or 55 is first queried; persisted as a single byte, and it also picks the
     * HUD layout in drawHud.
     */
    private static boolean firstRun = true;
    /**
     * Milliseconds since frameCount was last cleared; both reset once this reaches 1000.
     */
    private static int frameTimer;
    /**
     * Milliseconds left over from play ticks that did not fill a whole 25 ms update; onAction
     * clears it on entering cell 31.
     */
    private static int tickRemainder = 0;
    private static int frameCount;
    /**
     * Time left on the current timed screen in ms: 3000 at start, 5000 after onAction 25 and
     * 5000000 after onAction 37. A select key in onEvent sets it to 0 so the screen ends on the
     * next step.
     */
    private static int countdown = 3000;
    // Key codes that, typed in order on the main menu, switch on the hidden mode.
    private static int[] cheatSequence = {Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM4};
    /**
     * Raised when the key sequence matches; while it is set saveProgress writes nothing, and no
     * code in this class clears it.
     */
    private static boolean cheatActive;
    /**
     * Board object from the engine, read by cells 32 and 39 in step, paint and onEvent.
     */
    private static Board boardState;
    /**
     * Ad handler from the engine; ad cells, getText, isVisible and several isItemEnabled tests go
     * through it.
     */
    public static AdHandler adHandler;
    /**
     * Font-only style applied to menus 5 and 6 in onMenuFocus; onTransition 41 and 42 set it to
     * null.
     */
    private static TextStyle dialogStyle;
    /**
     * Style passed to initGame; cell 25 wraps its text to this style and draws each line with it.
     */
    private static TextStyle menuStyle;
    /**
     * Play data built by onAction 37 and dropped by unloadStage 37; cell 37 updates and draws it.
     */
    private static Object[] playData;
    /**
     * Menu data built by loadStage 42 and dropped by unloadStage 42; onEvent passes no menu keys
     * while it is null.
     */
    private static Object[] menuData;

    /**
     * Called once per frame with the elapsed milliseconds. Before loading ends, each call runs a
     * single load stage, so paint can show progress between stages. Once loaded, it either
     * advances a pending navigator transition or works out a result code for the current cell in
     * the labelled compute block and passes it to navigate. After that the cell's MenuItem view
     * gets the same elapsed time and may trigger further navigation.
     */
    public final void step(int elapsed) {
        if (!this.loaded) {
            // The first call only arms the six stages and returns, so the next paint already shows
            // the empty loader bar.
            if (!this.initializing) {
                this.stepTotal = 6;
                this.stepIndex = 0;
                this.initializing = true;
                return;
            }
            if (this.stepIndex < this.stepTotal) {
                switch (this.stepIndex) {
                    case 0:
                        Assets.initialize();
                        break;
                    case 1:
                        // Builds the shared text styles. An IOException here is swallowed and
                        // leaves the styles unset for later stages.
                        try {
                            Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            Font mediumBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            Image bgImage = GameEngine.getImage(1310720);
                            Image highlightImage = GameEngine.getImage(1245184);
                            Image separatorImage = GameEngine.getImage(1376256);
                            titleStyle = new TextStyle(bgImage, GameEngine.getResourceText(1310721), smallFont, 0, -1);
                            bodyStyle = new TextStyle(highlightImage, GameEngine.getResourceText(1245185), smallBoldFont, 0, 16777215);
                            boldStyle = new TextStyle(highlightImage, GameEngine.getResourceText(1245185), mediumBoldFont, 0, 16777215);
                            // Without the separator image the accent style reuses bodyStyle, so
                            // accentStyle is assigned on both branches.
                            if (separatorImage != null) {
                                accentStyle = new TextStyle(separatorImage, GameEngine.getResourceText(1376257), mediumBoldFont, 65280, -1);
                            } else {
                                accentStyle = bodyStyle;
                            }
                            // MenuItem reads these statics; stage 3, which builds the main
                            // navigator and its menus, runs after this stage.
                            MenuItem.boldStyle = boldStyle;
                            MenuItem.titleStyle = titleStyle;
                            MenuItem.bodyStyle = bodyStyle;
                            GameEngine.setStyle(bodyStyle);
                        } catch (IOException e) {
                        }
                        break;
                    case 2: {
                        short[][] shapes1 = Assets.loadShapes(new int[]{
                            1638418, 1638418, 1638418
                        }, false);
                        short[][] shapes2 = Assets.loadShapes(new int[]{
                            2031625, 2031625, 2031625
                        }, false);
                        MeshData mesh1 = new MeshData(shapes1, true);
                        MeshData mesh2 = new MeshData(shapes2, true);
                        MenuItem.leftMesh = mesh1;
                        MenuItem.rightMesh = mesh2;
                        MenuItem.leftWidth = 0;
                        // Each width is the largest laid-out frame extent plus 2 px of margin:
                        // side meshes use sizes[3], top and bottom meshes sizes[2]. For example,
                        // frames measuring 10 and 14 give a width of 16.
                        int i;
                        for (i = 0; i < mesh1.frames.length; i++) {
                            mesh1.layout(i, -1, true);
                            MenuItem.leftWidth = Math.max(MenuItem.leftWidth, mesh1.sizes[3] + 2);
                        }
                        MenuItem.rightWidth = 0;
                        for (i = 0; i < mesh2.frames.length; i++) {
                            mesh2.layout(i, -1, true);
                            MenuItem.rightWidth = Math.max(MenuItem.rightWidth, mesh2.sizes[3] + 2);
                        }
                        short[][] topShapes = Assets.loadShapes(new int[]{1900549, 1900549, 1900549
                        }, false);
                        short[][] bottomShapes = Assets.loadShapes(new int[]{
                            1638410, 1638410, 1638410
                        }, false);
                        MeshData topMesh = new MeshData(topShapes, true);
                        MeshData bottomMesh = new MeshData(bottomShapes, true);
                        MenuItem.topWidth = 0;
                        MenuItem.bottomWidth = 0;
                        for (i = 0; i < topMesh.frames.length; i++) {
                            topMesh.layout(i, -1, true);
                            MenuItem.topWidth = Math.max(MenuItem.topWidth, topMesh.sizes[2] + 2);
                        }
                        for (i = 0; i < bottomMesh.frames.length; i++) {
                            bottomMesh.layout(i, -1, true);
                            MenuItem.bottomWidth = Math.max(MenuItem.bottomWidth, bottomMesh.sizes[2] + 2);
                        }
                        MenuItem.topMesh = topMesh;
                        MenuItem.bottomMesh = bottomMesh;
                        break;
                    }
                    case 3: {
                        // Ten context slots. initGame fills slots 3 to 5; loading, onAction,
                        // onMenuFocus and onEvent fill the others later.
                        Object[] context = new Object[10];
                        initGame(context, this, boldStyle);
                        this.mainScene = new MenuNavigator(65536, context);
                        break;
                    }
                    case 4:
                        // If initGame found a settings record, restart has already parsed the
                        // table, and resourcesReady makes this call return at once.
                        loadResources();
                        break;
                    case 5:
                        // Assets.count() is read again on every pass, and advance is called while
                        // progress stays below it.
                        for (int progress = 0; progress < Assets.count(); progress++) {
                            Assets.advance();
                        }
                        break;
                    default:
                        break;
                }
                this.stepIndex++;
                return;
            }
            // All stages are done. The main scene is queued for the next loaded step, and timing
            // is reset just before that first step.
            this.loaded = true;
            this.initializing = false;
            this.queuedScene = this.mainScene;
            resetTiming();
            return;
        }
        // The swap happens here, at the top of a step, never in the middle of one.
        if (this.queuedScene != this.activeScene) {
            this.activeScene = this.queuedScene;
        }
        if (this.activeScene != null) {
            MenuNavigator nav = this.activeScene;
            // A pending target cell means the navigator is in a transition; it is advanced and the
            // cell logic is skipped for this frame.
            if (nav.targetCell != -1) {
                nav.advance();
            } else {
                Object[] state = nav.context;
                int cell = nav.currentCell;
                int delta = elapsed;
                // Every cell except play (31) sets skipTick on each step; cells 27, 32 and 39 set
                // it again further down.
                if (cell != 31) {
                    GameMidlet.skipTick = true;
                }
                int result;
                // Each exit assigns result and breaks out of compute. Result -1 means the step ran
                // without an event; 0 follows setState(5); 17 comes from resume during play or
                // from play code 4; -2 and -3 come from timers, dialogs and boards; other codes
                // come from play and menus.
                compute: {
                    // Flag 6 is raised by setState(5); it takes precedence over every other case
                    // for one step.
                    if (((boolean[]) state[5])[6]) {
                        ((boolean[]) state[5])[6] = false;
                        result = 0;
                    } else {
                        ((boolean[]) state[5])[2] = false;
                        // Flag 0 is raised by setState(1) after the main scene has settled. Play
                        // (31) then leaves with 17; other cells restart their music through
                        // applyState, which works because setState also reset the stored track.
                        if (((boolean[]) state[5])[0]) {
                            ((boolean[]) state[5])[0] = false;
                            if (cell == 31) {
                                result = 17;
                                break compute;
                            }
                            applyState(state, cell);
                        }
                        timers: {
                            switch (cell) {
                                case 24:
                                case 25:
                                    // When it drops below zero the screen leaves with -2. For
                                    // example, countdown 40 with delta 50 ends at -10; a countdown
                                    // zeroed by a select key ends on the next step with a non-zero
                                    // delta.
                                    if ((countdown -= delta) < 0) {
                                        result = -2;
                                        break compute;
                                    }
                                    break;
                                case 27: {
                                    GameMidlet.skipTick = true;
                                    int action = 0;
                                    // selectedIndex is used here as a running clock in
                                    // milliseconds; paint derives the arrow wobble from it.
                                    MenuBuilder.selectedIndex += delta;
                                    int outcome;
                                    if (MenuBuilder.itemLabels.length == 0) {
                                        outcome = 2;
                                    } else {
                                        MenuItem item = null;
                                        // pendingState names the view wanted: an item index, -1
                                        // for the hint view or -2 for the ok view.
                                        if (MenuBuilder.pendingState >= 0) {
                                            item = MenuBuilder.itemViews[MenuBuilder.pendingState];
                                        } else if (MenuBuilder.pendingState == -1) {
                                            item = MenuBuilder.hintView;
                                        } else if (MenuBuilder.pendingState == -2) {
                                            item = MenuBuilder.okView;
                                        }
                                        // If the wanted view is not the one shown, the else branch
                                        // shows it and copies its index into pendingKey; its keys
                                        // are processed from the next step.
                                        if (MenuBuilder.titleView != null && MenuBuilder.titleView == item) {
                                            int[] flags;
                                            if ((flags = MenuBuilder.titleView.onKey(delta)) != null) {
                                                // A negative pendingKey means the hint or ok view is
                                                // showing; leaving the ok view goes back to the item
                                                // saved in scrollOffset.
                                                if (MenuBuilder.pendingKey < 0) {
                                                    if (MenuBuilder.pendingKey == -2) {
                                                        MenuBuilder.pendingState = MenuBuilder.scrollOffset;
                                                    } else {
                                                        action = 2;
                                                    }
                                                } else if (flags[1] == MenuBuilder.itemHeight) {
                                                    MenuBuilder.pendingUrl = MenuBuilder.itemLabels[MenuBuilder.pendingKey];
                                                    // A "nolink" entry shows the ok view and saves the
                                                    // item index in scrollOffset so closing returns
                                                    // there. A launch that fails shows the hint view
                                                    // instead.
                                                    if (MenuBuilder.pendingUrl.equals("nolink")) {
                                                        MenuBuilder.scrollOffset = MenuBuilder.pendingKey;
                                                        MenuBuilder.pendingState = -2;
                                                    } else if (GameMidlet.launchUrl(MenuBuilder.pendingUrl)) {
                                                        action = 1;
                                                    } else {
                                                        MenuBuilder.pendingState = -1;
                                                    }
                                                } else {
                                                    action = 2;
                                                }
                                            }
                                        } else {
                                            MenuBuilder.pendingKey = MenuBuilder.pendingState;
                                            MenuBuilder.titleView = item;
                                            item.show();
                                        }
                                        // Closing clears the soft keys and every MenuBuilder view,
                                        // so the next visit builds them again and starts at item
                                        // 0.
                                        if (action != 0) {
                                            MenuBuilder.pendingKey = 0;
                                            MenuBuilder.pendingState = 0;
                                            GameEngine.clearSoftKeys();
                                            MenuBuilder.titleView = null;
                                            MenuBuilder.itemViews = null;
                                            MenuBuilder.hintView = null;
                                            MenuBuilder.okView = null;
                                            MenuBuilder.leftArrow = null;
                                            MenuBuilder.rightArrow = null;
                                        }
                                        outcome = action;
                                    }
                                    if (outcome != 0) {
                                        // A launched link raises flag 1, which makes the next
                                        // onAction skip its sound and music change.
                                        if (outcome == 1) {
                                            ((boolean[]) state[5])[1] = true;
                                        }
                                        result = -3;
                                        break compute;
                                    }
                                    break;
                                }
                                case 28:
                                case 29:
                                case 30:
                                case 40:
                                case 41: {
                                    int adState;
                                    // handleKey returns 0 while the ad screen stays. Any other
                                    // value closes it and records in flag 5 whether the value was
                                    // 4. Cell 30 leaves with -3 and the other ad cells with -2.
                                    if ((adState = adHandler.handleKey(delta)) != 0) {
                                        ((boolean[]) state[5])[5] = adState == 4;
                                        result = cell == 30 ? -3 : -2;
                                        break compute;
                                    }
                                    break;
                                }
                                case 37:
                                    // The intro (37) counts down first and then falls into the
                                    // play tick below, where updatePlay can also end it early.
                                    if ((countdown -= delta) < 0) {
                                        result = -2;
                                        break compute;
                                    }
                                    // fall through
                                case 31:
                                    // delta is replaced with the wall-clock time since the last
                                    // tick. Below 25 ms no tick runs, and break timers also skips
                                    // the notice countdown for this call.
                                    if ((delta = (int) ((frameNow = System.currentTimeMillis()) - lastFrameMillis)) >= 25) {
                                        lastFrameMillis = frameNow;
                                        frameTimer += delta;
                                        // Gaps are capped at 80 ms, so one call runs at most four
                                        // 25 ms updates (24 ms carried plus 80). For example, 10
                                        // ms carried plus 47 gives 57: two updates and 7 ms
                                        // carried. A 300 ms stall counts as 80.
                                        int realDelta = Math.min(delta, 80);
                                        GameLogic.playTime += realDelta;
                                        int fails = 0;
                                        int numFrames = (tickRemainder += realDelta) / 25;
                                        tickRemainder -= numFrames * 25;
                                        // frameCount counts ticks taken in the current second of
                                        // frameTimer; both go back to zero once a full second has
                                        // passed.
                                        frameCount++;
                                        if (frameTimer >= 1000) {
                                            frameTimer = 0;
                                            frameCount = 0;
                                        }
                                        // In cell 37 any updatePlay value other than -1 ends the
                                        // intro with -2. In play, updates stop at the first
                                        // non-zero stepPlay code, which then selects the exit
                                        // below; codes outside 4 to 7 end the step with -1.
                                        for (int i = 0; i < numFrames; i++) {
                                            if (cell == 37) {
                                                if ((fails = GameLogic.updatePlay(playData, 25)) != -1) {
                                                    result = -2;
                                                    break compute;
                                                }
                                            } else if ((fails = GameLogic.stepPlay(25)) != 0) {
                                                break;
                                            }
                                        }
                                        // pendingFlag is cleared after each batch of updates,
                                        // whatever their outcome, unless the intro has already
                                        // left.
                                        GameLogic.pendingFlag = 0;
                                        // Code 4 leaves with 17; codes 5 and 7 close the popup and
                                        // leave with 19 and 21; code 6 leaves with 20.
                                        if (fails == 4) {
                                            result = 17;
                                            break compute;
                                        }
                                        if (fails == 5) {
                                            GameLogic.setPopup(-1);
                                            result = 19;
                                            break compute;
                                        }
                                        if (fails == 6) {
                                            result = 20;
                                            break compute;
                                        }
                                        if (fails == 7) {
                                            GameLogic.setPopup(-1);
                                            result = 21;
                                            break compute;
                                        }
                                        break;
                                    }
                                    break timers;
                                case 32:
                                case 39: {
                                    int boardResult = 0;
                                    Board boardData = boardState;
                                    GameMidlet.skipTick = true;
                                    // Pages are built here if they are missing; loadStage builds
                                    // them for cell 32, but it has no step for cell 39.
                                    if (boardData.pages == null) {
                                        boardData.buildPages();
                                    }
                                    // Board.dims[3] is the page index into pages[]. When the shown
                                    // page differs from it, the new page is shown; page 1 is
                                    // refilled for the category in dims[2] before that.
                                    if (boardData.currentPage != boardData.pages[Board.dims[3]]) {
                                        boardData.currentPage = boardData.pages[Board.dims[3]];
                                        // Page 1 goes back to page 0 when dims[0] is above 1;
                                        // otherwise its back target is -7, which closes the board.
                                        if (Board.dims[3] == 1) {
                                            if (Board.dims[0] > 1) {
                                                boardData.pageStates[1] = 0;
                                            } else {
                                                boardData.pageStates[1] = -7;
                                            }
                                            boardData.currentPage.setText(Board.labels[Board.dims[2]][0], null);
                                            String buf = "";
                                            // Appends the category's label 1 a single time.
                                            for (int row = 1; row <= 1; row++) {
                                                buf = new StringBuffer().append(buf).append(Board.getLabel(Board.dims[2], 1)).toString();
                                            }
                                            boardData.currentPage.addItem(0, 1, buf, null, -1);
                                            boardData.currentPage.setPosition(GameEngine.getWidth(), GameEngine.getHeight(), false);
                                        }
                                        boardData.currentPage.show();
                                    } else {
                                        int[] event;
                                        // Key event (0, 5) follows the current page's back target.
                                        // Event (1, n) on page 0 picks category n and opens page
                                        // 1.
                                        if ((event = boardData.currentPage.onKey(delta)) != null) {
                                            if (event[0] == 0) {
                                                if (event[1] == 5) {
                                                    Board.dims[3] = boardData.pageStates[Board.dims[3]];
                                                    // Target -7 closes the board: the pages are dropped
                                                    // so the next visit rebuilds them, and the step
                                                    // leaves with -2.
                                                    if (Board.dims[3] == -7) {
                                                        boardResult = 1;
                                                        boardData.currentPage = null;
                                                        boardData.pages = null;
                                                    }
                                                }
                                            } else if (event[0] == 1 && Board.dims[3] == 0) {
                                                Board.dims[2] = event[1];
                                                Board.dims[3] = 1;
                                            }
                                        }
                                    }
                                    if (boardResult != 0) {
                                        result = -2;
                                        break compute;
                                    }
                                    break;
                                }
                                case 33:
                                case 34: {
                                    // helpKey is cleared after every call, whether or not the
                                    // handler used it. The same pattern holds for difficultyKey
                                    // and readyKey below.
                                    int outcome = GameLogic.handleHelp(delta);
                                    GameLogic.helpKey = 0;
                                    // Help outcome 1 leaves with 16 and 2 leaves with -3;
                                    // difficulty maps 1 to 14 and 2 to -3; ready maps 1 to 15.
                                    if (outcome == 1) {
                                        result = 16;
                                        break compute;
                                    }
                                    if (outcome == 2) {
                                        result = -3;
                                        break compute;
                                    }
                                    break;
                                }
                                case 35:
                                case 36: {
                                    int outcome = GameLogic.handleDifficulty(delta, cell == 36);
                                    GameLogic.difficultyKey = 0;
                                    if (outcome == 1) {
                                        result = 14;
                                        break compute;
                                    }
                                    if (outcome == 2) {
                                        result = -3;
                                        break compute;
                                    }
                                    break;
                                }
                                case 38: {
                                    int outcome = GameLogic.handleReady(delta);
                                    GameLogic.readyKey = 0;
                                    if (outcome == 1) {
                                        result = 15;
                                        break compute;
                                    }
                                    break;
                                }
                                case 42: {
                                    int outcome;
                                    // updateMenu returns -1 to stay on the screen; any other value
                                    // is used directly as the result code.
                                    if ((outcome = GameLogic.updateMenu(menuData, delta)) != -1) {
                                        result = outcome;
                                        break compute;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Count down the on-screen notice opened by the hidden key sequence.
                            if (((int[]) state[3])[4] > 0) {
                                ((int[]) state[3])[4] = ((int[]) state[3])[4] - delta;
                                // When the 2000 ms notice runs out it is dismissed and slot 7 is
                                // cleared, so paint stops drawing it. In cell 37 and cell 31 the
                                // delta subtracted here is the wall-clock value set by the play
                                // tick.
                                if (((int[]) state[3])[4] <= 0) {
                                    if (state[7] != null) {
                                        ((MenuItem) state[7]).dismiss();
                                        state[7] = null;
                                    }
                                }
                            }
                        }
                        // No case produced an event this step.
                        result = -1;
                    }
                }
                // navigate is called on every step, including with -1.
                nav.navigate(result);
                if (nav.cellView != null) {
                    // The cell view gets the original elapsed, not the play tick's delta, and its
                    // selection is stored per cell as a byte.
                    int[] targetCell = nav.cellView.onKey(elapsed);
                    nav.cellStates[nav.currentCell] = (byte) nav.cellView.selectedIndex;
                    if (targetCell != null) {
                        // Result (1, n) jumps to cell n. Result (0, key) looks the key up in the
                        // cell's flat (key, target) pairs and navigates once per match: with pairs
                        // {5, 12, 7, 3}, key 7 goes to 3. When no pair matches and the key's
                        // action is 2, it navigates with -3.
                        if (targetCell[0] == 1) {
                            nav.navigate(targetCell[1]);
                        } else if (targetCell[0] == 0) {
                            int progress = 0;
                            short[] target;
                            if ((target = nav.cellValues[nav.currentCell]) != null) {
                                int ai = 0;
                                while (ai < target.length) {
                                    short code2 = target[ai++];
                                    short code3 = target[ai++];
                                    if (code2 == targetCell[1]) {
                                        nav.navigate(code3);
                                        progress = 1;
                                    }
                                }
                            }
                            if (progress == 0 && GameEngine.getKeyAction(targetCell[1]) == 2) {
                                nav.navigate(-3);
                            }
                        }
                    }
                }
            }
            // Once getProgress has returned -1 the field stays -1, and paint stops drawing the
            // full bar.
            if (this.transitionCode != -1) {
                this.transitionCode = this.activeScene.getProgress();
            }
        }
    }

    /**
     * Parses a resource table into engine commands. Byte 0 is the record count; each 10-byte
     * record then holds an action byte, a big-endian 4-byte text id, a big-endian 4-byte image id
     * and a parameter byte. For example, a count of 2 reads 21 bytes. The count byte is signed, so
     * a value above 127 reads as negative and adds no commands.
     */
    private void loadResources() {
        if (this.resourcesReady) {
            return;
        }
        byte[] bytes = GameEngine.loadBytes(2490377);
        int key = 1;
        int numImages = bytes[0];
        while (numImages > 0) {
            byte action = bytes[key++];
            int textId = bytes[key++] & 255;
            int x = bytes[key++] & 255;
            textId = (textId << 24) | (x << 16) | ((bytes[key++] & 255) << 8) | (bytes[key++] & 255);
            x = (bytes[key++] & 255) << 24;
            int y = (bytes[key++] & 255) << 16;
            int z = (bytes[key++] & 255) << 8;
            x |= y | z | (bytes[key++] & 255);
            byte param = bytes[key++];
            Image parent = null;
            // Image id -1 (four 0xFF bytes) means no image. Otherwise Assets is tried first and
            // the engine image store second.
            if (x != -1 && (parent = Assets.loadImage(x, 0, 65536)) == null) {
                parent = GameEngine.getImage(x);
            }
            GameEngine.addCommand(action, textId, parent, param);
            numImages--;
        }
        this.resourcesReady = true;
    }

    /**
     * Draws the frame for the state step has left. In order: the loader bar while initializing, a
     * full bar until the first transition settles, the HUD while the navigator is loading, then
     * the current cell's screen. A cell MenuItem view is drawn over a white fill after that, with
     * the key-sequence notice over cell 0.
     */
    public final void paint(Graphics g) {
        if (this.initializing) {
            // The loader fills at most half the bar: stage 5 of 6 gives 41%, and 50% is reached as
            // loading completes.
            drawProgressBar(g, this.stepIndex * 50 / this.stepTotal);
            return;
        }
        if (this.activeScene != null) {
            if (this.transitionCode != -1) {
                drawProgressBar(g, 100);
                return;
            }
            MenuNavigator nav = this.activeScene;
            // A busy navigator is loading its target. Progress is (stepDone + 1) of stepTotal in
            // percent, capped at 100 (2 of 5 done gives 60), unless transitionKind is not -1, in
            // which case it replaces the value.
            if (nav.busy) {
                int progress;
                if (nav.waitingForLoad) {
                    progress = 100 + 0 / nav.stepTotal;
                } else {
                    progress = Math.min(100, (nav.stepDone + 1) * 100 / nav.stepTotal);
                }
                if (MenuNavigator.transitionKind != -1) {
                    progress = MenuNavigator.transitionKind;
                }
                if (nav.waitingForLoad) {
                    drawHud(g, progress, nav.targetCell);
                    return;
                }
                drawHud(g, progress, nav.targetCell);
                return;
            }
            Object[] scene = nav.context;
            int tw = nav.currentCell;
            switch (tw) {
                case 24:
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
                    g.drawImage((Image) scene[0], GameEngine.getWidth() >> 1, GameEngine.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 25: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
                    // Lines are centred as a block with 1 px gaps: top = (H - n*h) / 2 + x*(h +
                    // 1). With H 208, three lines and h 12, the lines start at 86, 99 and 112.
                    int h = menuStyle.getHeight();
                    for (int x = 0; x < ((String[]) scene[1]).length; x++) {
                        menuStyle.drawText(g, ((String[]) scene[1])[x], GameEngine.getWidth() >> 1,
                                (GameEngine.getHeight() - ((String[]) scene[1]).length * h >> 1) + x * (h + 1), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                case 27:
                    // The sky is drawn through the Fader target, which is released before the menu
                    // views paint straight to g.
                    Fader.bindTarget(g);
                    Appearances.drawSky();
                    Fader.releaseTarget(g);
                    // A negative pendingKey means the hint (-1) or ok (-2) view covers the screen
                    // instead of the item page.
                    if (MenuBuilder.pendingKey < 0) {
                        if (MenuBuilder.pendingKey == -1) {
                            MenuBuilder.hintView.paintAt(g, 0, 0);
                        }
                        if (MenuBuilder.pendingKey == -2) {
                            MenuBuilder.okView.paintAt(g, 0, 0);
                        }
                        break;
                    }
                    if (MenuBuilder.titleView != null) {
                        int show = 0;
                        // With more than one item the page shifts right by the arrow width plus 5
                        // px. Both arrows move inward by selectedIndex / 120 mod 5 px, a cycle of
                        // 600 ms; for example, 370 gives 3.
                        if (MenuBuilder.itemCount > 1) {
                            show = MenuBuilder.rightArrow.getWidth() + 5;
                        }
                        MenuBuilder.titleView.paintAt(g, show, 0);
                        if (MenuBuilder.pendingKey > -1 && MenuBuilder.itemCount > 1) {
                            int ry = MenuBuilder.selectedIndex / 120 % 5;
                            g.drawImage(MenuBuilder.leftArrow, 5 - ry, GameEngine.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                            g.drawImage(MenuBuilder.rightArrow, GameEngine.getWidth() - 5 + ry, GameEngine.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                    break;
                case 28:
                case 29:
                case 30:
                case 40:
                case 41: {
                    clearScreen(g);
                    AdHandler ad = adHandler;
                    // The ad view is drawn only while ads are enabled, not yet loaded and a view
                    // exists.
                    if (ad.enabled && !ad.loaded && ad.view != null) {
                        ad.view.paintAt(g, 0, 0);
                    }
                    break;
                }
                case 31:
                    Appearances.render(g);
                    break;
                case 32:
                case 39: {
                    clearScreen(g);
                    Board window = boardState;
                    if (window.currentPage != null) {
                        window.currentPage.paintAt(g, 0, 0);
                    }
                    break;
                }
                case 33:
                case 34:
                    GameLogic.drawHelp(g, tw == 34);
                    break;
                case 35:
                case 36:
                    GameLogic.drawDifficulty(g, tw == 36);
                    break;
                case 37:
                    GameLogic.drawIntro(playData, g);
                    break;
                case 38:
                    GameLogic.drawOverlay(g);
                    break;
                case 42:
                    GameLogic.drawMenu(menuData, g);
                    break;
                default:
                    break;
            }
            // A cell's MenuItem view is drawn last over a white fill; large dialog kinds and
            // full-screen views both fill with white.
            if (nav.cellView != null) {
                Object[] context = nav.context;
                int state = nav.currentCell;
                MenuItem click = nav.cellView;
                if (isLargeLayout(click)) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
                } else {
                    clearScreen(g);
                }
                click.paint(g);
                // The key-sequence notice in slot 7 is drawn over the main menu (cell 0) only.
                if (state == 0 && context[7] != null) {
                    ((MenuItem) context[7]).paint(g);
                }
            }
        }
    }

    /**
     * Routes a key event to the current cell. Selection counts as id 0 with game action
     * Canvas.KEY_NUM5, or id 3 with key action 0. The cell's MenuItem view sees every key first,
     * so the handlers below read selections that view has already updated.
     */
    public final void onEvent(int key, int id) {
        if (this.initializing) {
            return;
        }
        if (this.activeScene != null) {
            MenuNavigator nav = this.activeScene;
            if (!nav.busy) {
                if (nav.cellView != null) {
                    nav.cellView.onKeyPressed(key, id);
                }
                if (nav.context != null) {
                    Object[] context = nav.context;
                    int state = nav.currentCell;
                    int code = GameEngine.toGameAction(key);
                    boolean action = id == 0 && code == Canvas.KEY_NUM5 || id == 3 && GameEngine.getKeyAction(key) == 0;
                    switch (state) {
                        case 0:
                            // Works only while option 16 is set. Keys fill an 8-slot ring indexed
                            // by the counter in context[3][3]; after each write the ring is read
                            // from the oldest slot to the newest and compared with cheatSequence.
                            // At counter 9, for example, the key lands in slot 1 and the check
                            // starts at slot 2. Unwritten slots hold 0, which no key code in the
                            // sequence equals, so a match needs eight keys.
                            if (id == 0 && GameEngine.getOption(16) != null) {
                                if (context[2] == null) {
                                    context[2] = new int[cheatSequence.length];
                                }
                                ((int[]) context[2])[((int[]) context[3])[3] % cheatSequence.length] = code;
                                int mismatch = 0;
                                for (int n = 0; n < cheatSequence.length && mismatch == 0; n++) {
                                    if (((int[]) context[2])[(((int[]) context[3])[3] + n + 1) % cheatSequence.length] != cheatSequence[n]) {
                                        mismatch = 1;
                                    }
                                }
                                // On a match the notice takes three quarters of the width and of
                                // the height above the bar, centred, and is held for 2000 ms in
                                // context[3][4]. With width 176 it is 132 px wide at left 22.
                                if (mismatch == 0) {
                                    cheatActive = true;
                                    GameLogic.cheatMode = true;
                                    int width = GameEngine.getWidth() - (GameEngine.getWidth() >> 2);
                                    int height = GameEngine.getHeight() - (GameEngine.getHeight() >> 2) - GameEngine.getBarHeight();
                                    int left = GameEngine.getWidth() - width >> 1;
                                    int top = GameEngine.getHeight() - height >> 1;
                                    ((int[]) context[3])[4] = 2000;
                                    context[7] = new MenuItem();
                                    ((MenuItem) context[7]).setLayout(1, 1, 3);
                                    ((MenuItem) context[7]).addItem(0, 1, GameEngine.getString(262206), null, -1);
                                    ((MenuItem) context[7]).softKeys[0] = 1;
                                    ((MenuItem) context[7]).setAlign(4);
                                    ((MenuItem) context[7]).setBounds(left, top, width, height);
                                }
                                ((int[]) context[3])[3] = ((int[]) context[3])[3] + 1;
                            }
                            break;
                        case 6:
                            // The view has already moved its selection, so the preview uses the
                            // language just highlighted in the list kept in slot 8.
                            if (id == 0 && (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8)) {
                                int selected = ((MenuItem) context[8]).selectedIndex;
                                GameEngine.previewLanguage(GameEngine.getLanguages()[selected][1]);
                                return;
                            }
                            break;
                        case 24:
                        case 25:
                        case 37:
                            // Zeroing the countdown makes the timed screen end on the next step
                            // with a non-zero delta.
                            if (action) {
                                countdown = 0;
                                return;
                            }
                            break;
                        case 26:
                            return;
                        case 27:
                            // While an item page is shown (pendingKey 0 or more), left and right
                            // cycle pendingState with wrap-around. With 3 items, left from 0 gives
                            // 2 and right from 2 gives 0. The step then switches the shown page.
                            if (MenuBuilder.titleView != null) {
                                if (MenuBuilder.itemViews != null) {
                                    int gameKey = 0;
                                    if (id == 0) {
                                        gameKey = GameEngine.toGameAction(key);
                                    }
                                    if (MenuBuilder.pendingKey >= 0) {
                                        if (gameKey == Canvas.KEY_NUM4) {
                                            if (--MenuBuilder.pendingState < 0) {
                                                MenuBuilder.pendingState = MenuBuilder.itemViews.length - 1;
                                            }
                                        } else if (gameKey == Canvas.KEY_NUM6 && ++MenuBuilder.pendingState > MenuBuilder.itemViews.length - 1) {
                                            MenuBuilder.pendingState = 0;
                                        }
                                    }
                                }
                                MenuBuilder.titleView.onKeyPressed(key, id);
                            }
                            return;
                        case 28:
                        case 29:
                        case 30:
                        case 40:
                        case 41: {
                            AdHandler ad = adHandler;
                            // Ad keys go to the view only while ads are enabled and not yet
                            // loaded; in either case the event goes no further.
                            if (ad.enabled && !ad.loaded) {
                                if (ad.view != null) {
                                    ad.view.onKeyPressed(key, id);
                                }
                                return;
                            }
                            return;
                        }
                        case 31:
                            GameLogic.handlePlayKey(key, id);
                            return;
                        case 32:
                        case 39: {
                            Board board = boardState;
                            if (board.currentPage != null) {
                                board.currentPage.onKeyPressed(key, id);
                            }
                            return;
                        }
                        case 33:
                        case 34:
                            GameLogic.handleHelpKey(key, id, state == 34);
                            return;
                        case 35:
                        case 36:
                            GameLogic.handleDifficultyKey(key, id, state == 36);
                            return;
                        case 38:
                            GameLogic.handleReadyKey(key, id);
                            return;
                        case 42:
                            // With menuData not built yet the key is dropped.
                            if (menuData != null) {
                                GameLogic.handleMenuKey(menuData, key, id);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lifecycle hook. State 1 clears input, raises the step flag when the main scene's getProgress
     * is -1, resets the stored track so applyState plays it again, and re-shows the cell view
     * unless the navigator is loading. State 5 makes the next step return result 0.
     */
    public final void setState(int newState) {
        if (this.initializing) {
            return;
        }
        if (this.activeScene != null) {
            if (newState == 1) {
                MenuNavigator nav = this.activeScene;
                Object[] scene = nav.context;
                GameLogic.clearInput();
                MenuNavigator nav2;
                // Slot 4 holds this midlet, so this reads the main scene, which may differ from
                // the active one.
                if ((nav2 = ((DCWall3D) scene[4]).mainScene) != null && nav2.getProgress() == -1) {
                    ((boolean[]) scene[5])[0] = true;
                }
                ((int[]) scene[3])[0] = -1;
                if (nav.cellView != null && !nav.busy) {
                    nav.cellView.show();
                }
                return;
            }
            if (newState == 5) {
                ((boolean[]) this.activeScene.context[5])[6] = true;
            }
        }
    }

    /**
     * Returns five rows, each holding a single engine string.
     */
    public final String[][] getStrings() {
        return new String[][]{
            {
                GameEngine.getString(196683)
            }, {
                GameEngine.getString(196684)
            }, {
                GameEngine.getString(262144)
            }, {
                GameEngine.getString(262145)
            }, {
                GameEngine.getString(262146)
            }
        };
    }

    /**
     * Returns the id as decimal text, so 7 gives "7".
     */
    public final String getString(int id) {
        return new StringBuffer().append("").append(id).toString();
    }

    /**
     * Switches to language index levelId. Once loaded, every cell of the main navigator is
     * released from last to first, and the navigator is left with no current cell and not busy, so
     * the next step advances it toward its target. The command table is then parsed again for the
     * new language.
     */
    private void restart(int levelId) {
        if (this.loaded) {
            MenuNavigator navigator = this.mainScene;
            int i = navigator.cellCount;
            while (--i >= 0) {
                navigator.releaseCell(i);
            }
            // An already pending target is kept; otherwise the cell that was shown becomes the
            // target.
            if (navigator.targetCell == -1) {
                navigator.targetCell = navigator.currentCell;
            }
            navigator.currentCell = -1;
            navigator.busy = false;
        }
        GameEngine.setLanguage(levelId);
        this.resourcesReady = false;
        loadResources();
    }

    /**
     * Draws a bar half the screen wide, at least 5 px tall, centred on white. At 176x208 it is
     * 88x8 at (44, 100), and its inner fill is 84 * progress / 100 px wide.
     */
    private static void drawProgressBar(Graphics g, int progress) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
        int barWidth = GameEngine.getWidth() * 88 / 176;
        int barHeight;
        if ((barHeight = (GameEngine.getHeight() << 3) / 208) < 5) {
            barHeight = 5;
        }
        int barX = GameEngine.getWidth() - barWidth >> 1;
        int fill = GameEngine.getHeight() - barHeight >> 1;
        int fillWidth = (barWidth - 4) * progress / 100;
        g.setColor(0);
        g.drawRect(barX, fill, barWidth - 1, barHeight - 1);
        g.fillRect(barX + 2, fill + 2, fillWidth, barHeight - 4);
    }

    /**
     * Fills the shared context. Slot 3 is int[5]: current track, language index (-1 if not
     * chosen), target cell for item 31, key counter and notice ms. Slot 4 is this midlet; slot 5
     * is boolean[8] of step flags and settings. It then resets game logic and the view, loads the
     * progress record or writes a default one, and applies any saved settings.
     */
    private static void initGame(Object[] state, DCWall3D midlet, TextStyle font) {
        state[3] = new int[5];
        state[5] = new boolean[8];
        ((int[]) state[3])[0] = -1;
        ((int[]) state[3])[1] = -1;
        ((boolean[]) state[5])[5] = false;
        state[4] = midlet;
        GameLogic.reset();
        GameLogic.init();
        ((boolean[]) state[5])[7] = true;
        Appearances.initialize(GameEngine.getWidth(), GameEngine.getHeight());
        Appearances.resetState();
        Appearances.setViewport();
        // The play tick measures its 25 ms steps from this stamp.
        lastFrameMillis = (int) System.currentTimeMillis();
        menuStyle = font;
        // Flag 4 records whether option 5, the link list, is set; isVisible uses it for main-menu
        // entries 1 and 8.
        boolean z = GameEngine.getOption(5) != null;
        ((boolean[]) state[5])[4] = z;
        boardState = GameEngine.getBoard();
        adHandler = GameEngine.getAds();
        // Flag 5 starts true when ads are enabled; ad screens update it and getText reads it.
        int adLayout = adHandler.enabled ? 4 : 2;
        ((boolean[]) state[5])[5] = adLayout == 4;
        try {
            dialogStyle = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        byte[] saveData;
        // Field order must match saveProgress exactly: 16 ints, the first-run byte, 10 ints, one
        // byte per flag slot, 41 seen bytes and the total-score int, which is 150 bytes plus the
        // flag count. A short record stops reading at the failing field and keeps what was read
        // before it.
        if ((saveData = GameEngine.readRecord("wallrs")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
                DataInputStream dis = new DataInputStream(bais);
                GameLogic.levelsStarted = dis.readInt();
                GameLogic.levelsLost = dis.readInt();
                GameLogic.bestTime = dis.readInt();
                GameLogic.specialLevels = dis.readInt();
                GameLogic.levelsCleared = dis.readInt();
                GameLogic.stagesCleared = dis.readInt();
                GameLogic.livesLost = dis.readInt();
                GameLogic.bricksBroken = dis.readInt();
                GameLogic.timedGames = dis.readInt();
                GameLogic.bestTimedGame = dis.readInt();
                GameLogic.endlessGames = dis.readInt();
                GameLogic.bestEndlessGame = dis.readInt();
                GameLogic.level = dis.readInt();
                GameLogic.bestLevelPoints = dis.readInt();
                GameLogic.stageRuns = dis.readInt();
                GameLogic.playTime = dis.readInt();
                firstRun = dis.readByte() == 1;
                GameLogic.lastStartLives = GameLogic.startLives = dis.readInt();
                GameLogic.selectedStage = dis.readInt();
                lives = dis.readInt();
                GameLogic.mode2Points = dis.readInt();
                GameLogic.mode2Tries = dis.readInt();
                GameLogic.mode1Points = dis.readInt();
                GameLogic.mode1Lives = dis.readInt();
                GameLogic.bonus = dis.readInt();
                GameLogic.bonusLevel = dis.readInt();
                GameLogic.lastCell = dis.readInt();
                // Play state is cleared before the flag bytes are read into it.
                GameLogic.clearPlay();
                int i = 0;
                while (i < GameLogic.flagSlots.length) {
                    GameLogic.flags[i] = dis.readByte();
                    i++;
                }
                i = 0;
                // The five unlocks are derived again from isUnlocked; this only sets entries and
                // does not clear any.
                while (i < 5) {
                    if (GameLogic.isUnlocked(i)) {
                        GameLogic.unlocked[i] = true;
                    }
                    i++;
                }
                i = 0;
                while (i < 41) {
                    GameLogic.seen[i] = dis.readByte() == 1;
                    i++;
                }
                GameLogic.totalScore = dis.readInt();
            } catch (IOException e) {
            }
        } else {
            // With no record, defaults are written so the next launch finds one.
            resetProgress();
            saveProgress();
        }
        ((int[]) state[3])[0] = -1;
        ((boolean[]) state[5])[2] = false;
        // Option 7 takes the engine language; a single language means index 0. Otherwise slot 3[1]
        // stays -1 and the language prompt remains enabled through isItemEnabled 43.
        if (GameEngine.getOption(7) != null) {
            ((int[]) state[3])[1] = GameEngine.getLanguage();
        } else if (GameEngine.getLanguages().length == 1) {
            ((int[]) state[3])[1] = 0;
        }
        byte[] settingsData;
        // Byte 0 is the language (a stored -1 reads back as -1 because bytes are signed), byte 1
        // the sound mode, byte 3 hints and byte 4 flag 3; byte 2 is not read. This restart runs
        // before loading ends, so it only sets the language and parses the table.
        if ((settingsData = GameEngine.readRecord("settings")) != null) {
            ((int[]) state[3])[1] = settingsData[0];
            ((DCWall3D) state[4]).restart(((int[]) state[3])[1]);
            GameEngine.setSoundMode(settingsData[1]);
            GameLogic.hintsOn = settingsData[3] == 1;
            ((boolean[]) state[5])[3] = settingsData[4] == 1;
        }
        Appearances.buildStrings();
    }

    /**
     * Runs per-cell setup for viewHandle, then plays sound 3 and switches music through
     * applyState, unless a launched link raised flag 1, which is consumed instead. The MenuItem is
     * stored in slot 6, where onTransition reads values and selections from it.
     */
    public static final void onAction(Object[] state, int itemKey, int viewHandle, MenuItem params) {
        switch (viewHandle) {
            case 11:
                GameLogic.onItem(params);
                break;
            case 25:
                countdown = 5000;
                break;
            case 31:
                // Entering play drops any leftover tick time and sets soft key slot 0 according to
                // fast mode.
                tickRemainder = 0;
                GameEngine.clearSoftKeys();
                if (GameLogic.fastMode) {
                    GameEngine.setSoftKey(1, 0);
                } else {
                    GameEngine.setSoftKey(9, 0);
                }
                GameLogic.clearInput();
                break;
            case 33:
            case 34:
                GameLogic.setHelp(viewHandle == 34);
                break;
            case 35:
            case 36:
                GameLogic.setDifficulty(viewHandle == 36, GameLogic.mapIndex(GameLogic.currentIndex()));
                break;
            case 37: {
                // The very long countdown lets the intro run until updatePlay ends it or a select
                // key zeroes it.
                countdown = 5000000;
                Object[] ps = new Object[14];
                GameLogic.loadPlay(ps);
                playData = ps;
                GameLogic.setupMenu(ps);
                break;
            }
            case 38:
                GameLogic.startGame();
                break;
            case 42: {
                // Progress is saved for item 51, for item 52 in mode 1, and for item 31 when the
                // target stored by onTransition 21 is 5.
                if (itemKey == 51 || itemKey == 52 && GameLogic.mode == 1 || itemKey == 31 && ((int[]) state[3])[2] == 5) {
                    GameLogic.saveMenu();
                    saveProgress();
                }
                int targetCell;
                // Items 51, 52 and 31 pick cells 2, 1 and the stored target. Any other item picks
                // by mode: in mode 1, 3 if points are non-zero and lives remain, else 0; in mode
                // 2, 3 if lives remain, else 0. For example, mode 1 with 120 points and 0 lives
                // gives 0.
                if (itemKey == 51) {
                    targetCell = 2;
                } else if (itemKey == 52) {
                    targetCell = 1;
                } else if (itemKey == 31) {
                    targetCell = ((int[]) state[3])[2];
                } else {
                    switch (GameLogic.mode) {
                        case 1:
                            targetCell = GameLogic.mode1Points == 0 || GameLogic.mode1Lives <= 0 ? 0 : 3;
                            break;
                        case 2:
                            targetCell = lives > 0 ? 3 : 0;
                            break;
                        default:
                            targetCell = 0;
                            break;
                    }
                }
                GameLogic.applyMenu(menuData, targetCell, GameLogic.mode);
                break;
            }
            default:
                break;
        }
        if (((boolean[]) state[5])[1]) {
            ((boolean[]) state[5])[1] = false;
        } else {
            GameEngine.playSound(3);
            applyState(state, viewHandle);
        }
        state[6] = params;
    }

    /**
     * Answers per-item tests. Two have side effects: 46 sets the board's start page and returns
     * false, and 48 and 55 clear firstRun and save on their first query.
     */
    public static final boolean isItemEnabled(Object[] state, int itemId) {
        switch (itemId) {
            case 43:
                if (((int[]) state[3])[1] == -1) {
                    return true;
                }
                return false;
            case 44:
                return adHandler.check(2);
            case 45:
                return true;
            case 46:
                // With a single category the board opens straight on page 1.
                if (Board.dims[0] != 1) {
                    Board.dims[3] = 0;
                } else {
                    Board.dims[3] = 1;
                }
                return false;
            case 47:
                return adHandler.check(5);
            case 48:
            case 55:
                // Returns true once per reset of firstRun; the cleared value is saved at once, so
                // it persists across launches.
                if (firstRun) {
                    firstRun = false;
                    saveProgress();
                    return true;
                }
                return false;
            case 49:
                if (GameLogic.mode == 4 || GameLogic.mode == 3) {
                    return true;
                }
                return false;
            case 50:
                return GameLogic.canContinue();
            case 51:
                if (GameLogic.mode == 1 && !GameLogic.hasBonus) {
                    return false;
                }
                return true;
            case 52:
                return ((GameLogic.mode == 1 && !GameLogic.hasBonus) || (GameLogic.mode == 2 && lives > 0)) ? true : false;
            case 53:
                return true;
            case 54:
                return GameLogic.isGameOver();
            case 56:
                return adHandler.check(3);
            case 57:
                return false;
            default:
                return false;
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameEngine.getWidth(), GameEngine.getHeight());
    }

    /**
     * Applies a transition code's effect on game mode, settings and saved progress; codes not
     * listed change nothing.
     */
    public static final void onTransition(Object[] scene, int cell, int code) {
        switch (code) {
            case 1:
                GameLogic.mode = 3;
                return;
            case 2:
                GameLogic.mode = 4;
                GameLogic.targetMode = 4;
                return;
            case 3:
                GameMidlet.instance.destroyRequested = true;
                return;
            case 4:
            case 28:
            case 29:
                // Code 4 enters mode 1 as it stands; 28 and 29 first switch hints on or off and
                // save settings. Points, bonus and bonus level are copied to the prev fields.
                if (code != 4) {
                    GameLogic.hintsOn = code == 28;
                    saveSettings(scene);
                }
                GameLogic.mode = 1;
                GameLogic.prevPoints = GameLogic.mode1Points;
                GameLogic.prevBonus = GameLogic.bonus;
                GameLogic.prevBonusLevel = GameLogic.bonusLevel;
                return;
            case 5:
                saveProgress();
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Codes 8 to 13 all lay out again for the screen and end by flagging a rebuild,
                // setting lives and saving. Code 12 resets the cursor, 11 copies mode 1 values to
                // prev, 10 starts mode 1 fresh with 5 lives, 9 continues mode 2 and 8 starts mode
                // 2 fresh with 4 lives and counts a run.
                GameLogic.resize(GameEngine.getWidth(), GameEngine.getHeight());
                GameLogic.layoutAll();
                if (code == 12) {
                    GameLogic.cursor = 0;
                } else if (code == 11) {
                    GameLogic.prevPoints = GameLogic.mode1Points;
                    GameLogic.prevLives = GameLogic.mode1Lives;
                    GameLogic.prevBonus = GameLogic.bonus;
                    GameLogic.prevBonusLevel = GameLogic.bonusLevel;
                } else if (code == 10) {
                    GameLogic.mode1Points = 0;
                    GameLogic.bonus = 0;
                    GameLogic.mode1Lives = 5;
                    GameLogic.level = 0;
                    GameLogic.bonusLevel = 0;
                    GameLogic.startLives = 0;
                } else if (code == 9) {
                    addLives(false);
                    GameLogic.prevLives = GameLogic.mode2Tries;
                    GameLogic.prevPoints = GameLogic.mode2Points;
                    GameLogic.selectStage(GameLogic.selectedStage);
                } else if (code == 8) {
                    addLives(true);
                    GameLogic.selectedStage = 0;
                    lives = 4;
                    GameLogic.mode2Points = 0;
                    GameLogic.mode2Tries = 5;
                    GameLogic.stageRuns++;
                    GameLogic.selectStage(GameLogic.selectedStage);
                }
                GameLogic.buildPending = 1;
                GameLogic.setLives();
                saveProgress();
                break;
            case 20:
                ((int[]) scene[3])[2] = 4;
                return;
            case 21:
                ((int[]) scene[3])[2] = 5;
                return;
            case 22:
                // Flag 2 makes loadStage 31 skip GameLogic.dismiss; step clears it once the
                // transition is over.
                GameLogic.timeLeft = 3000;
                ((boolean[]) scene[5])[2] = true;
                return;
            case 23:
            case 36:
                return;
            case 24:
            case 35: {
                // Code 35 reads the sound mode from entry 0 and 24 from entry 2, the entries
                // onMenuFocus fills for menus 3 and 8.
                int index2 = code == 35 ? 0 : 2;
                GameEngine.setSoundMode(((MenuItem) scene[6]).values[index2]);
                GameEngine.playMusic(1441793, 1);
                saveSettings(scene);
                return;
            }
            case 25:
            case 37:
                return;
            case 26:
            case 38:
                GameLogic.hintsOn = ((MenuItem) scene[6]).values[4] == 1;
                saveSettings(scene);
                return;
            case 27:
                saveProgress();
                return;
            case 30:
            case 31:
            case 32:
                if (code != 30) {
                    GameLogic.hintsOn = code == 31;
                    saveSettings(scene);
                }
                GameLogic.mode = 2;
                GameLogic.prevPoints = GameLogic.mode2Points;
                return;
            case 33:
                GameLogic.mode = 3;
                GameLogic.targetMode = ((MenuItem) scene[6]).selectedIndex + 1;
                return;
            case 34:
                GameLogic.helpPage = 0;
                return;
            case 39: {
                // The language is applied only when the list's selection differs from the current
                // one; otherwise nothing is saved.
                MenuItem item3 = (MenuItem) scene[9];
                ((int[]) scene[3])[1] = item3.selectedIndex;
                if (((int[]) scene[3])[1] != GameEngine.getLanguage()) {
                    ((DCWall3D) scene[4]).restart(((int[]) scene[3])[1]);
                    Appearances.buildStrings();
                    saveSettings(scene);
                    return;
                }
                break;
            }
            case 40:
                resetProgress();
                saveProgress();
                return;
            case 41:
                // Turning sound on keeps an existing non-zero mode and uses 3 only when the mode
                // was 0.
                setSoundMode(true);
                dialogStyle = null;
                return;
            case 42:
                setSoundMode(false);
                dialogStyle = null;
                return;
            case 43: {
                // Applies the first language pick from the list in slot 8, then drops that
                // reference.
                MenuItem item5 = (MenuItem) scene[8];
                ((int[]) scene[3])[1] = item5.selectedIndex;
                ((DCWall3D) scene[4]).restart(((int[]) scene[3])[1]);
                Appearances.buildStrings();
                saveSettings(scene);
                scene[8] = null;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns all saved progress to defaults. Board.cells is cleared only at its first depth
     * index, and firstRun is set so the first-run items come back.
     */
    private static void resetProgress() {
        GameLogic.resetMenus();
        for (int i = 0; i < Board.dims[0]; i++) {
            for (int j = 0; j < 1; j++) {
                for (int k = 0; k < Board.dims[1]; k++) {
                    Board.cells[i][j][k] = 0;
                }
            }
        }
        Board.reset();
        GameLogic.clearPlay();
        GameLogic.playTime = 0;
        GameLogic.lastCell = -1;
        firstRun = true;
        GameLogic.targetMode = -1;
        GameLogic.startLives = 0;
        GameLogic.bonusLevel = 0;
        GameLogic.hintsOn = false;
        for (int i = 0; i < 41; i++) {
            GameLogic.seen[i] = false;
        }
        GameLogic.selectedStage = 0;
        lives = 0;
        GameLogic.mode2Points = 0;
        GameLogic.mode2Tries = 5;
        GameLogic.mode1Points = 0;
        GameLogic.mode1Lives = 5;
        GameLogic.bonus = 0;
        GameLogic.level = 0;
        for (int i = 0; i < GameLogic.flagSlots.length; i++) {
            GameLogic.flags[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            GameLogic.unlocked[i] = false;
        }
    }

    /**
     * Once mode 2 tries are used up, one life is spent and tries refill to 5: lives 3 with 0 tries
     * becomes 2 with 5. With reset, mode 2 starts over at stage 0 with 4 lives.
     */
    private static void addLives(boolean reset) {
        if (GameLogic.mode2Tries <= 0) {
            lives--;
            GameLogic.mode2Tries = 5;
        }
        if (reset) {
            GameLogic.selectedStage = 0;
            lives = 4;
            GameLogic.mode2Points = 0;
            GameLogic.mode2Tries = 5;
        }
    }

    /**
     * Resolves a menu entry's text. Entry 0 of menu 2 swaps to another string while flag 5 is set;
     * menu 0 takes entry 0 from the ad handler and has no text for entry 12.
     */
    public static final String getText(Object[] state, int key, int d, int index) {
        int id = d;
        if (key == 2) {
            if (index == 0 && ((boolean[]) state[5])[5]) {
                id = 262207;
            }
        } else if (key == 0) {
            if (index == 0) {
                return adHandler.getAdText();
            }
            if (index == 12) {
                return null;
            }
        }
        return GameEngine.getString(id);
    }

    /**
     * Mode 1 binds the dialog style to menus 5 and 6 and stores the language lists in slots 8 and
     * 9. Mode 2 refreshes menu values from game state; mode 0 does nothing.
     */
    public static final void onMenuFocus(Object[] state, int menuId, MenuItem menuItem, int mode) {
        if (mode == 0) {
            return;
        }
        if (mode == 1) {
            switch (menuId) {
                case 5:
                    menuItem.setStyles(null, dialogStyle, dialogStyle);
                    return;
                case 6:
                    state[8] = menuItem;
                    menuItem.setStyles(null, dialogStyle, dialogStyle);
                    return;
                case 7:
                    state[9] = menuItem;
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 2) {
            int option = GameEngine.getSoundMode();
            switch (menuId) {
                case 0: {
                    // Menu 0 shows one label when mode 1 has points and lives left and another
                    // otherwise, and locks entries 4 and 5 until their unlocks are set.
                    String text = GameEngine.getString(GameLogic.mode1Points != 0 && GameLogic.mode1Lives > 0 ? 196622 : 196621);
                    menuItem.texts[2] = text;
                    menuItem.locked[4] = GameLogic.unlocked[0] ? 0 : 1;
                    menuItem.locked[5] = GameLogic.unlocked[1] ? 0 : 1;
                    menuItem.refresh();
                    return;
                }
                case 3:
                    menuItem.values[0] = option;
                    menuItem.values[4] = GameLogic.hintsOn ? 1 : 0;
                    return;
                case 8:
                    menuItem.values[2] = option;
                    menuItem.values[4] = GameLogic.hintsOn ? 1 : 0;
                    return;
                case 12:
                    menuItem.locked[1] = GameLogic.unlocked[2] ? 0 : 1;
                    menuItem.locked[2] = GameLogic.unlocked[3] ? 0 : 1;
                    menuItem.locked[3] = GameLogic.unlocked[4] ? 0 : 1;
                    menuItem.refresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Language menus 6 and 7 are hidden when a single language exists; menu 6 is also hidden once
     * a language has been chosen.
     */
    public static final boolean isAvailable(Object[] state, int key) {
        if (key == 6 || key == 7) {
            if (key == 6 && ((int[]) state[3])[1] != -1) {
                return false;
            }
            if (GameEngine.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for left 0 with right 1.
     */
    public static boolean isMatch(int left, int right) {
        if (left == 0) {
            return right == 1;
        }
        return false;
    }

    /**
     * Code 0 reports 0 while flag 7, set in initGame, is up and 1 after releaseState(0) clears it;
     * any other code gives 0.
     */
    public static final int getStatusCode(Object[] state, int code) {
        switch (code) {
            case 0:
                return ((boolean[]) state[5])[7] ? 0 : 1;
            default:
                return 0;
        }
    }

    /**
     * Index 4 drops the splash image and wrapped text used by cells 24 and 25.
     */
    public static final void releaseState(Object[] state, int index) {
        switch (index) {
            case 0:
                ((boolean[]) state[5])[7] = false;
                break;
            case 4:
                state[0] = null;
                state[1] = null;
                return;
            default:
                break;
        }
    }

    /**
     * Returns 3, 11 or 5 for the listed tags and 0 for the rest. loadStage does its work at index
     * 0, or at index 2 for tag 27.
     */
    public static int getFrameCount(int tag) {
        switch (tag) {
            case 24:
            case 26:
            case 27:
            case 28:
            case 30:
            case 32:
            case 35:
            case 36:
            case 42:
                return 3;
            case 25:
            case 37:
                return 11;
            case 31:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Pausing stops music and resets the stored track, so applyState starts it again later.
     */
    public static final void onPause(Object[] state, boolean paused) {
        if (paused) {
            GameEngine.stopMusic();
            ((int[]) state[3])[0] = -1;
        }
    }

    /**
     * Does the work for one index of a stage. Indexes with no work set g and sleep 100 ms; an
     * interrupted sleep returns quietly. Stages 25 and 37 pass every index to Appearances.
     */
    public static final void loadStage(Object[] state, int stage, int index) {
        int g = 0;
        switch (stage) {
            case 24:
                if (index == 0) {
                    state[0] = Assets.loadImage(1572870, 0, 65536);
                    break;
                }
                g = 1;
                break;
            case 25:
                if (index == 0) {
                    // Splits the stage text into lines for a width of the screen minus 12 px.
                    state[1] = MenuItem.create(GameEngine.getString(196619), menuStyle, GameEngine.getWidth() - 12);
                }
                // fall through
            case 37:
                Appearances.loadStage(index);
                break;
            case 27:
                // Flag 3 is raised and saved once this screen has loaded; isVisible then swaps
                // main-menu entry 1 for entry 8.
                if (index == 2) {
                    ((boolean[]) state[5])[3] = true;
                    saveSettings(state);
                    byte[] rawV = GameEngine.loadBytes(1572865);
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawV);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte count = dis.readByte();
                        // gridSizes is stored transposed: row j holds value j of each of the count
                        // entries read.
                        MenuBuilder.gridSizes = new int[4][count];
                        for (int i = 0; i < count; i++) {
                            for (int j = 0; j < 4; j++) {
                                MenuBuilder.gridSizes[j][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                    }
                    GameEngine.addCommand(34, 262234, null, 0);
                    String v;
                    String[] items;
                    if ((v = GameEngine.getOption(5)) != null) {
                        // Entries are separated by "!.!"; an empty entry means "nolink".
                        int count = 0;
                        int end;
                        for (int start = 0; start < v.length(); start = end + "!.!".length()) {
                            count++;
                            if ((end = v.indexOf("!.!", start)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[count];
                        int start = 0;
                        String language = GameEngine.getString(262235);
                        for (int n = 0; n < count; n++) {
                            int stop;
                            if ((stop = v.indexOf("!.!", start)) == -1) {
                                stop = v.length();
                            }
                            // An empty entry between two separators becomes "nolink"; "none"
                            // becomes null.
                            if (start < stop) {
                                String link = v.substring(start, stop);
                                parsed[n] = link;
                                if ("none".equals(link)) {
                                    parsed[n] = null;
                                } else if (!"nolink".equals(link)) {
                                    // Each query field is appended only when its name does not
                                    // already appear in the link.
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=AID_PLACEHOLDER";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + GameEngine.getOption(2);
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + language;
                                    }
                                    parsed[n] = link;
                                }
                            } else {
                                parsed[n] = "nolink";
                            }
                            start = stop + "!.!".length();
                        }
                        items = parsed;
                    } else {
                        // Without option 5 the list holds the single entry "none".
                        items = new String[]{
                            "none"
                        };
                    }
                    MenuBuilder.buildItems(MenuBuilder.gridSizes[1], MenuBuilder.gridSizes[3], MenuBuilder.gridSizes[0], MenuBuilder.gridSizes[2], items, 34, 5);
                    break;
                }
                g = 1;
                break;
            case 28:
                if (index == 0) {
                    adHandler.buildDialog();
                    break;
                }
                g = 1;
                break;
            case 30:
                if (index == 0) {
                    adHandler.check(4);
                    adHandler.buildDialog();
                    break;
                }
                g = 1;
                break;
            case 31:
                // When onTransition 22 raised flag 2, index 0 keeps play state and no index
                // sleeps.
                if (!((boolean[]) state[5])[2]) {
                    if (index == 0) {
                        GameLogic.dismiss();
                        break;
                    }
                    g = 1;
                }
                break;
            case 32:
                if (index == 0) {
                    boardState.buildPages();
                    break;
                }
                g = 1;
                break;
            case 35:
            case 36:
                if (index == 0) {
                    GameLogic.releaseMenuState();
                    break;
                }
                g = 1;
                break;
            case 42:
                if (index == 0) {
                    // Menu data is loaded into a fresh array, published to menuData, and then
                    // written back through saveMenuData.
                    Object[] ms = new Object[5];
                    GameLogic.loadMenuData(ms);
                    menuData = ms;
                    GameLogic.saveMenuData(ms);
                    break;
                }
                g = 1;
                break;
            default:
                break;
        }
        if (g != 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Stage 37 unloads play data and resets the Fader to 45, then shares the play and menu cleanup
     * of stages 35 and 36. Stage 42 drops menu data. Every call ends with a garbage collection
     * request.
     */
    public static void unloadStage(int stageId) {
        switch (stageId) {
            case 37:
                GameLogic.unloadPlay();
                playData = null;
                Fader.alpha = 45.0f;
                Fader.setAlpha(45.0f);
                // fall through
            case 35:
            case 36:
                GameLogic.clearPlay();
                GameLogic.disposeMenu();
                break;
            case 42:
                GameLogic.unloadMenuData(menuData);
                menuData = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Off always sets mode 0; on keeps a non-zero mode and uses 3 when it was 0.
     */
    private static void setSoundMode(boolean b) {
        int sound = GameEngine.getSoundMode();
        if (b) {
            if (sound == 0) {
                sound = 3;
            }
        } else {
            sound = 0;
        }
        GameEngine.setSoundMode(sound);
    }

    /**
     * Maps a cell to its music track: most menu cells share one track, cell 42 has its own, cell
     * 31 takes its track from GameLogic and records it, and other cells stop music. A track equal
     * to context[3][0] is not restarted, so moving between menu cells keeps it playing; onPause
     * and setState(1) set that slot to -1 to force a restart.
     */
    private static void applyState(Object[] state, int code) {
        int scroll;
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                scroll = 1441792;
                break;
            case 31:
                GameLogic.lastState = scroll = GameLogic.computeState();
                break;
            case 42:
                scroll = 1572864;
                break;
            default:
                scroll = -1;
                break;
        }
        if (scroll == -1) {
            GameEngine.stopMusic();
        } else if (scroll != ((int[]) state[3])[0]) {
            GameEngine.playMusic(scroll, -1);
        }
        ((int[]) state[3])[0] = scroll;
    }

    /**
     * Writes five bytes: language, sound mode, byte 2 left at 0, hints and flag 3. The language is
     * cast to a byte, so -1 is stored as 0xFF.
     */
    private static void saveSettings(Object[] state) {
        byte[] settingsData = new byte[5];
        settingsData[0] = (byte) ((int[]) state[3])[1];
        settingsData[1] = (byte) GameEngine.getSoundMode();
        settingsData[3] = GameLogic.hintsOn ? (byte) 1 : (byte) 0;
        settingsData[4] = ((boolean[]) state[5])[3] ? (byte) 1 : (byte) 0;
        GameEngine.writeRecord("settings", settingsData);
    }

    /**
     * Writes progress in the exact order initGame reads it. An IOException skips the remaining
     * fields but the partial bytes are still written; nothing is written while the hidden mode is
     * active.
     */
    public static void saveProgress() {
        if (!cheatActive) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(GameLogic.levelsStarted);
                dos.writeInt(GameLogic.levelsLost);
                dos.writeInt(GameLogic.bestTime);
                dos.writeInt(GameLogic.specialLevels);
                dos.writeInt(GameLogic.levelsCleared);
                dos.writeInt(GameLogic.stagesCleared);
                dos.writeInt(GameLogic.livesLost);
                dos.writeInt(GameLogic.bricksBroken);
                dos.writeInt(GameLogic.timedGames);
                dos.writeInt(GameLogic.bestTimedGame);
                dos.writeInt(GameLogic.endlessGames);
                dos.writeInt(GameLogic.bestEndlessGame);
                dos.writeInt(GameLogic.level);
                dos.writeInt(GameLogic.bestLevelPoints);
                dos.writeInt(GameLogic.stageRuns);
                dos.writeInt(GameLogic.playTime);
                dos.writeByte(firstRun ? 1 : 0);
                dos.writeInt(GameLogic.startLives);
                dos.writeInt(GameLogic.selectedStage);
                dos.writeInt(lives);
                dos.writeInt(GameLogic.mode2Points);
                dos.writeInt(GameLogic.mode2Tries);
                dos.writeInt(GameLogic.mode1Points);
                dos.writeInt(GameLogic.mode1Lives);
                dos.writeInt(GameLogic.bonus);
                dos.writeInt(GameLogic.bonusLevel);
                dos.writeInt(GameLogic.lastCell);
                for (int i = 0; i < GameLogic.flagSlots.length; i++) {
                    dos.writeByte(GameLogic.flags[i]);
                }
                for (int i = 0; i < 41; i++) {
                    dos.writeByte(GameLogic.seen[i] ? 1 : 0);
                }
                dos.writeInt(GameLogic.totalScore);
            } catch (IOException e) {
            }
            GameEngine.writeRecord("wallrs", baos.toByteArray());
        }
    }

    /**
     * Kinds 4 and 5 are measured and centred dialogs; other kinds fill the screen.
     */
    private static boolean isLargeLayout(MenuItem item) {
        return item.kind == 4 || item.kind == 5;
    }

    /**
     * Filters menu entries. In menu 0, entry 0 needs ad text, entries 9 and 12 are hidden, and
     * with the link list present exactly one of entries 1 and 8 shows, depending on flag 3. Menu 3
     * shows its entry 3 only with several languages; menu 8 hides entries 1 and 3.
     */
    private static boolean isVisible(Object[] state, int key, int index) {
        switch (key) {
            case 0:
                if (index == 9) {
                    return false;
                }
                if (index == 8) {
                    return ((boolean[]) state[5])[4] && ((boolean[]) state[5])[3];
                }
                if (index == 1) {
                    return ((boolean[]) state[5])[4] && !((boolean[]) state[5])[3];
                }
                if (index == 0) {
                    return adHandler.getAdText() != null;
                }
                if (index == 12) {
                    return false;
                }
                return true;
            case 3:
                if (index == 1) {
                    return false;
                }
                if (index == 0) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    return GameEngine.getLanguages().length > 1;
                }
                return true;
            case 8:
                if (index == 1) {
                    return false;
                }
                if (index == 2) {
                    return true;
                }
                if (index == 3) {
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Language menus 6 and 7 get one entry per language, with action 43 or 39, which onTransition
     * handles as a first pick or a change. Other menus use the given count, and menu 0 also sets
     * mode 1.
     */
    public static void configureItem(int key, MenuItem item, int layout, int count, int orientation) {
        if (key == 6 || key == 7) {
            String[][] items = GameEngine.getLanguages();
            item.setLayout(layout, items.length, orientation);
            int code = key == 6 ? 43 : 39;
            for (int index = 0; index < items.length; index++) {
                item.addItem(index, 0, items[index][0], null, code);
            }
            return;
        }
        item.setLayout(layout, count, orientation);
        if (key == 0) {
            item.mode = 1;
        }
    }

    /**
     * A mesh replaces the text label; hasMesh stays true once any mesh has been set.
     */
    public static void setLabel(MenuItem item, String labelKey, MeshData mesh) {
        String label = null;
        if (mesh == null) {
            label = labelKey;
        }
        item.setText(label, null);
        item.hasMesh |= mesh != null;
        item.mesh = mesh;
    }

    /**
     * An image replaces the text label.
     */
    public static void setImageLabel(MenuItem item, String label, Image image) {
        String text = null;
        if (image == null) {
            text = label;
        }
        item.setText(text, image);
    }

    /**
     * Stores index into soft key slot local of the item.
     */
    public static void setIndex(MenuItem item, int index, int local) {
        item.softKeys[local] = index;
    }

    /**
     * Adds the entry only if isVisible allows it; a mesh entry is added without images and the
     * mesh is stored by index.
     */
    public static final void addListItem(Object[] state, int global, MenuItem item, int index, int local, String text, MeshData mesh, Image[] images, int flags) {
        if (isVisible(state, global, index)) {
            if (mesh != null) {
                item.addItem(index, local, text, null, flags);
                item.meshes[index] = mesh;
                return;
            }
            item.addItem(index, local, text, images, flags);
        }
    }

    /**
     * With either mesh, the option count is raised to the inner mesh's frame count and is never
     * lowered.
     */
    public static final void addChoiceItem(Object[] scene, int key, MenuItem item, int index, String label, MeshData mesh, Image[] images, String[] items, MeshData mesh2, Image[] images2, int flags) {
        if (isVisible(scene, key, index)) {
            if (mesh != null || mesh2 != null) {
                item.addChoice(index, label, null, items, null, flags);
                item.optionCounts[index] = Math.max(item.optionCounts[index], mesh2 != null ? mesh2.frames.length : 0);
                item.meshes[index] = mesh;
                item.innerMeshes[index] = mesh2;
                return;
            }
            item.addChoice(index, label, images, items, images2, flags);
        }
    }

    /**
     * Like addListItem, for sprite entries with three extra values.
     */
    public static final void addSpriteItem(Object[] state, int code, MenuItem item, int index, String label, MeshData mesh, Image[] images, int a, int b, int c) {
        if (isVisible(state, code, index)) {
            if (mesh != null) {
                item.addSprite(index, label, null, a, b, c);
                item.meshes[index] = mesh;
                return;
            }
            item.addSprite(index, label, images, a, b, c);
        }
    }

    /**
     * Adds a two-sided entry without the visibility check; a mesh replaces its images.
     */
    public static void setDualItem(MenuItem item, int index, int mode, String left, String right, MeshData mesh, Image[] images, int iconId, int linkIndex) {
        if (mesh != null) {
            item.addDualItem(index, mode, left, right, null, iconId, linkIndex);
            item.meshes[index] = mesh;
            return;
        }
        item.addDualItem(index, mode, left, right, images, iconId, linkIndex);
    }

    /**
     * Forwards the alignment to the item.
     */
    public static void setAlign(MenuItem item, int align) {
        item.setAlign(align);
    }

    /**
     * Full-screen views get the whole screen. Large dialogs are measured within the area above the
     * bar and centred: a 120x60 item in a 176x188 area goes to left 28, top 64.
     */
    public static void layoutItem(MenuItem item) {
        int x = GameEngine.getWidth();
        int y = GameEngine.getHeight();
        int left = 0;
        int top = 0;
        if (isLargeLayout(item)) {
            int areaWidth = GameEngine.getWidth();
            int areaHeight = GameEngine.getHeight() - GameEngine.getBarHeight();
            x = item.measureWidth(areaWidth);
            y = item.measureHeight(x, areaHeight);
            left = areaWidth - x >> 1;
            top = areaHeight - y >> 1;
        }
        item.setBounds(left, top, x, y);
    }

    /**
     * Tags 5, 6, 24 and 25 report false; all others report true.
     */
    public static boolean isInteractive(int tag) {
        switch (tag) {
            case 5:
            case 6:
            case 24:
            case 25:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the loading HUD: a coloured fill and a bar of 10 cells, each span / 11 px. At 176x208
     * without the intro draw state, span is 88, cells are 8 px and the frame is 102 wide at (37,
     * 102). Progress 45 fills 5 cells and progress 0 fills 1. Before intro cell 37, when firstRun
     * is clear, GameLogic's draw state is prepared and the bar moves lower and narrower.
     */
    private static void drawHud(Graphics g, int progress, int targetCell) {
        int width = GameEngine.getWidth();
        int height = GameEngine.getHeight();
        g.setColor(47851);
        g.fillRect(0, 0, width, height);
        int unit = height >> 6;
        if (targetCell == 37 && !firstRun) {
            if (GameLogic.drawState == null) {
                GameLogic.prepareDraw();
            }
        } else {
            GameLogic.drawState = null;
        }
        int barY;
        int span;
        if (GameLogic.drawState != null) {
            barY = GameEngine.getHeight() - unit * 5;
            span = width / 3;
            GameLogic.drawBar(g);
        } else {
            barY = GameEngine.getHeight() - unit >> 1;
            span = width >> 1;
        }
        int cellSize = span / 11;
        int barWidth = cellSize * 10 + 22;
        int barHeight = cellSize + 4;
        int barX = width - barWidth >> 1;
        g.setColor(16777215);
        g.drawRect(barX, barY, barWidth + 1, barHeight + 1);
        g.setColor(16777215);
        for (int i = 0; i < 10; i++) {
            if (progress / 10 >= i) {
                g.fillRect(barX + 1 + 2, barY + 1 + 2, cellSize, cellSize);
                barX += cellSize + 2;
            }
        }
    }

    /**
     * Slot 3 is looked at only when slot 1 does not hold 14.
     */
    public static void handleSoftKeys() {
        // Screen 14 in slot 1 or 3 is brought up through setSoftKey; slot 1 is checked first.
        if (GameEngine.getSoftKey(1) == 14) {
            GameEngine.setSoftKey(1, 1);
            return;
        }
        if (GameEngine.getSoftKey(3) == 14) {
            GameEngine.setSoftKey(1, 3);
        }
    }
}
