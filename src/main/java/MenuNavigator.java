/*
 * Loads a menu graph from a binary resource and moves through it one node at a time, building each
 * cell's MenuItem from its record on demand. Node numbers are split into cells, row nodes holding
 * link lists and pair nodes holding two branch links. navigate only chooses targetCell and keeps a
 * back-history stack. advance must then be called repeatedly: it releases the old node's views,
 * spreads loading over slices of about 100 ms, waits for AssetLoader and finally enters the
 * target, following a pair node's branch at once. getProgress reports loading progress between
 * calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuNavigator {
    /**
     * Passed to the DCWall3D callbacks that take a context.
     */
    Object[] context;
    /**
     * Kept whole so that cell records and link lists can be parsed later through recordOffsets.
     */
    private byte[] data;
    /**
     * Targets indexed by a non-negative direction given to navigate; -1 means that direction leads
     * nowhere.
     */
    private short[] links;
    /**
     * Byte offset of each node's record in data: cells first, then rows, then pairs.
     */
    private short[] recordOffsets;
    /**
     * One type byte per node. Cells sharing a type are built and released as a group, and -1 marks
     * a node outside any group.
     */
    private byte[] cellTypes;
    /**
     * The node now shown, or -1 before the first transition.
     */
    int currentCell;
    /**
     * The node to move to, or -1 when no move is pending; advance loops only while it is set.
     */
    int targetCell;
    MenuItem cellView;
    /**
     * Link indices of the current row node; navigate(-2) follows the first one.
     */
    private short[] pendingLinks;
    /**
     * The two link indices of the current pair node, non-null only while a pair node is current.
     */
    private short[] branchLinks;
    /**
     * The built view for each cell, null until advance builds it or after releaseCell.
     */
    private MenuItem[] cellViews;
    /**
     * For each cell, the flattened (anim, index) pairs from its record whose index byte is not
     * 255; null when a cell has none.
     */
    short[][] cellValues;
    private short[][] rowLinks;
    private short[][] pairLinks;
    /**
     * Nodes 0 to cellCount-1 are cells, rowBase to pairBase-1 are rows, and pairBase onwards are
     * pairs.
     */
    int cellCount;
    private int rowBase;
    private int rowCount;
    private int pairBase;
    /**
     * True after a forward link move and false after a back move; it decides whether entering a
     * cell resets its selection or restores the one in cellStates.
     */
    private boolean keyNav;
    /**
     * Whether a forward move that leaves the current node pushes it onto history.
     */
    private boolean hasHistory;
    /**
     * Stack of nodes to return to; historyDepth is its size.
     */
    private short[] history;
    private int historyDepth;
    /**
     * True from the start of a transition's loading until all steps and queued assets are done.
     */
    boolean busy;
    int stepTotal;
    int stepDone;
    /**
     * Step counts for group setup and for stage frames; the cell builds follow both.
     */
    private int preCount;
    private int postCount;
    /**
     * Set for the second round of steps, in which each step drains one AssetLoader entry.
     */
    boolean waitingForLoad;
    private short[] pendingCells;
    /**
     * The saved selection for each cell, written when a forward move leaves that cell.
     */
    byte[] cellStates;
    /**
     * Static, so its value is shared by all navigators; it is set again only by the next
     * transition that has loading steps.
     */
    static int transitionKind;

    /**
     * Both nodes start at -1, so load can set targetCell to the start node and the first advance
     * finds no current node.
     */
    public MenuNavigator(int resourceId, Object[] bridge) {
        this.currentCell = -1;
        this.targetCell = -1;
        this.load(resourceId, bridge);
    }

    /**
     * Header layout: a link count, a skipped byte, that many 16-bit big-endian links, a skipped
     * byte, the counts of cells, rows and pairs, one type byte and one 16-bit offset per node, and
     * the start node. With 2 links, the links take bytes 2 to 5, the counts sit at bytes 7 to 9
     * and the type bytes start at 10.
     */
    private void load(int resourceId, Object[] bridge) {
        this.context = bridge;
        byte[] data = GameEngine.loadBytes(resourceId);
        this.data = data;
        int off = 0;

        int linkCount = data[off++] & 0xff;
        off++; // unused byte
        this.links = new short[linkCount];
        for (int i = 0; i < linkCount; i++) {
            // Big-endian: the bytes 0x01 and 0x2C give 300. The cast to short turns 0xFFFF into
            // -1, the value navigate treats as no target.
            this.links[i] = (short) (((data[off++] & 0xff) << 8) | (data[off++] & 0xff));
        }

        off++; // unused byte
        this.cellCount = data[off++] & 0xff;
        this.rowBase = this.cellCount;
        this.rowCount = data[off++] & 0xff;
        this.pairBase = this.rowBase + this.rowCount;
        int pairCount = data[off++] & 0xff;

        // Types and offsets cover all nodes, so both arrays are indexed by the node number.
        int totalCells = this.cellCount + this.rowCount + pairCount;
        this.cellTypes = new byte[totalCells];
        for (int i = 0; i < totalCells; i++) {
            this.cellTypes[i] = data[off++];
        }

        this.recordOffsets = new short[totalCells];
        for (int i = 0; i < totalCells; i++) {
            // Offsets are read as signed shorts, so a record must start below byte 32768 to be
            // reached.
            this.recordOffsets[i] = (short) (((data[off++] & 0xff) << 8) | (data[off++] & 0xff));
        }

        // The start node is the last header byte. off is not advanced because later reads go
        // through recordOffsets.
        this.targetCell = data[off] & 0xff;
        this.cellViews = new MenuItem[this.cellCount];
        this.cellValues = new short[this.cellCount][];
        this.rowLinks = new short[this.rowCount][];
        this.pairLinks = new short[pairCount][];
        this.cellStates = new byte[this.cellCount];
        // Row and pair link lists are parsed now, while cell records wait until advance builds
        // them.
        int idx = this.cellCount;
        for (int i = 0; i < this.rowCount; i++) {
            this.loadRowLinks(idx++);
        }
        for (int i = 0; i < pairCount; i++) {
            this.loadPairLinks(idx++);
        }
        this.history = new short[this.cellCount + pairCount + this.rowCount];
        this.historyDepth = 0;
        this.hasHistory = false;
    }

    /**
     * Each pass of the loop does one of three things: it starts a transition, continues its
     * loading, or enters the target. The method returns while loading is unfinished, so the caller
     * keeps calling it until targetCell stays -1. Entering a pair node sets a new target, and the
     * loop carries on within the same call.
     */
    final void advance() {
        while (this.targetCell != -1) {
            byte type;
            if (!this.busy) {
                // curType is -1 both when there is no current node and when the current node is
                // ungrouped.
                byte curType = this.currentCell != -1 ? this.cellTypes[this.currentCell] : (byte) -1;
                type = this.cellTypes[this.targetCell];
                if (this.currentCell != -1) {
                    if (curType != -1) {
                        // Leaving a group for a type that is neither equal nor matched by
                        // DCWall3D.isMatch releases the group's state and all built cells of the
                        // old type. An equal or matching type keeps those views for reuse.
                        if (curType != type && !DCWall3D.isMatch(curType, type)) {
                            DCWall3D.releaseState(this.context, curType);
                            for (int i = this.cellTypes.length; --i >= 0; ) {
                                if (this.cellTypes[i] == curType && this.isCellIndex(i)) {
                                    this.releaseCell(i);
                                }
                            }
                        }
                    } else if (this.isCellIndex(this.currentCell)) {
                        // An ungrouped current cell frees only its own view.
                        this.releaseCell(this.currentCell);
                    }
                    // Drops the old node's references after its stage is unloaded, then frees
                    // memory before new loading begins.
                    DCWall3D.unloadStage(this.currentCell);
                    this.cellView = null;
                    this.pendingLinks = null;
                    this.branchLinks = null;
                    Resources.freeMemory();
                }
                // Group setup steps are counted only when entering a different type that isMatch
                // does not pair with the old one.
                this.preCount = 0;
                if (type != -1 && type != curType) {
                    int count;
                    if (!DCWall3D.isMatch(type, curType)) {
                        this.preCount = DCWall3D.getStatusCode(this.context, type);
                    }
                    // Collects all unbuilt cells of the new type, so a group is built in one
                    // transition. If cells 3, 5 and 7 share the type and 5 still has a view,
                    // pendingCells becomes {3, 7}.
                    count = 0;
                    for (int i = 0; i < this.cellTypes.length; i++) {
                        if (this.cellTypes[i] == type && this.isCellIndex(i) && this.cellViews[i] == null) {
                            count++;
                        }
                    }
                    this.pendingCells = new short[count];
                    int idx = 0;
                    for (int i = 0; i < this.cellTypes.length; i++) {
                        if (this.cellTypes[i] == type && this.isCellIndex(i) && this.cellViews[i] == null) {
                            this.pendingCells[idx++] = (short) i;
                        }
                    }
                } else {
                    // For the same type or an ungrouped target, only the target itself is built,
                    // and only if it is an unbuilt cell; row and pair nodes need no view.
                    if (this.isCellIndex(this.targetCell) && this.cellViews[this.targetCell] == null) {
                        this.pendingCells = new short[]{(short) this.targetCell};
                    } else {
                        this.pendingCells = new short[0];
                    }
                }
                this.postCount = DCWall3D.getFrameCount(this.targetCell);
                // Example: preCount 2, postCount 3 and two pending cells give 7 steps. Steps 2 to
                // 4 load frames 0 to 2, and steps 5 and 6 build the cells.
                this.stepTotal = this.preCount + this.postCount + this.pendingCells.length;
                // With no steps, loading is skipped and the target is entered in this same pass.
                if (this.stepTotal > 0) {
                    DCWall3D.onPause(this.context, true);
                    this.stepDone = 0;
                    this.busy = true;
                    switch (this.targetCell) {
                        case 44:
                            transitionKind = DCWall3D.adHandler.isActive(2) ? 0 : 100;
                            break;
                        case 46:
                        case 48:
                        case 49:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                            transitionKind = 0;
                            break;
                        default:
                            transitionKind = -1;
                            break;
                    }
                    // Cleared because the previous transition may have ended in the asset round
                    // with this flag still set.
                    this.waitingForLoad = false;
                    Resources.freeMemory();
                    // Loading starts on the next call.
                    return;
                }
            } else {
                int elapsed;
                // Steps preCount..preCount+postCount-1 load stage frames and the rest build
                // cells.
                if (this.stepDone < this.stepTotal) {
                    // works through the pending steps for about 100 ms per call
                    long startTime = System.currentTimeMillis();
                    do {
                        Vector valueList;
                        byte[] data;
                        int off;
                        short cellIdx;
                        MenuItem item;
                        int labelMode;
                        int iconId;
                        int indexA;
                        // In the asset round, each step handles one queued AssetLoader entry.
                        if (this.waitingForLoad) {
                            AssetLoader.processNext();
                        } else if (this.stepDone >= this.preCount) {
                            if (this.stepDone < this.preCount + this.postCount) {
                                DCWall3D.loadStage(this.context, this.targetCell, this.stepDone - this.preCount);
                            } else {
                                // Position in pendingCells: with preCount 2 and postCount 3, step
                                // 6 builds pendingCells[1].
                                int loadIdx = this.stepDone - this.preCount - this.postCount;
                                cellIdx = this.pendingCells[loadIdx];
                                // If the cell is not available, the step still counts but the view
                                // stays null, so a later transition schedules the cell again.
                                if (DCWall3D.isAvailable(this.context, cellIdx)) {
                                    data = this.data;
                                    off = this.recordOffsets[cellIdx];
                                    // Cell record: the item count, a type byte, flags, alignment,
                                    // a 32-bit text id, one resource entry, a skipped byte, two
                                    // (anim, index) byte pairs, then one entry per item.
                                    byte itemCount = data[off++];
                                    valueList = new Vector();
                                    Image[][] imgArr = new Image[1][];
                                    MeshData[] meshArr = new MeshData[1];
                                    byte typeByte = data[off++];
                                    byte flags = data[off++];
                                    item = new MenuItem();
                                    // Phase 0 runs before the item is configured and phase 1 once
                                    // all its entries are added; phases 2 and 3 run around refresh
                                    // when the cell is entered.
                                    DCWall3D.onMenuFocus(this.context, cellIdx, item, 0);
                                    DCWall3D.configureItem(cellIdx, item, typeByte, itemCount, flags);
                                    byte align = data[off++];
                                    DCWall3D.setAlign(item, align);
                                    int textId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                    String labelText = DCWall3D.getText(this.context, cellIdx, textId, -1);
                                    off = readResources(data, off, 1, imgArr, meshArr);
                                    Image overlayImg = null;
                                    if (imgArr[0] != null) {
                                        overlayImg = imgArr[0][0];
                                    }
                                    MeshData overlayMesh = meshArr[0];
                                    off++; // unused byte
                                    boolean hasPrimary = true;
                                    // A caption is set only when there is text or an overlay, and
                                    // a mesh takes precedence over an image.
                                    if (labelText == null || labelText.length() == 0) {
                                        hasPrimary = false;
                                    }
                                    if (hasPrimary || overlayMesh != null || overlayImg != null) {
                                        if (overlayMesh != null) {
                                            DCWall3D.setLabel(item, labelText, overlayMesh);
                                        } else {
                                            DCWall3D.setImageLabel(item, labelText, overlayImg);
                                        }
                                    }
                                    byte animA = data[off++];
                                    // An index byte of 255 records no pair, but setIndex still
                                    // receives the anim byte.
                                    if ((indexA = data[off++] & 0xff) != 255) {
                                        valueList.addElement(new Integer(animA));
                                        valueList.addElement(new Integer(indexA));
                                    }
                                    DCWall3D.setIndex(item, animA, 0);
                                    byte animB = data[off++];
                                    int indexB = data[off++] & 0xff;
                                    if (indexB != 255) {
                                        valueList.addElement(new Integer(animB));
                                        valueList.addElement(new Integer(indexB));
                                    }
                                    DCWall3D.setIndex(item, animB, 1);
                                    for (int i = 0; i < itemCount; i++) {
                                        int itemId;
                                        String secondaryLabel;
                                        String leftText;
                                        // The kind byte decides which fields follow for this item.
                                        switch (data[off++]) {
                                            case 0:
                                                itemId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                leftText = DCWall3D.getText(this.context, cellIdx, itemId, i);
                                                off = readResources(data, off, 3, imgArr, meshArr);
                                                Image[] itemImages = imgArr[0];
                                                MeshData itemMesh = meshArr[0];
                                                if ((iconId = data[off++] & 0xff) == 255) {
                                                    iconId = -1;
                                                }
                                                DCWall3D.addListItem(this.context, cellIdx, item, i, 0, leftText, itemMesh, itemImages, iconId);
                                                break;
                                            // Choice entry: a text id, four resource entries, an
                                            // option count, one text id per option, one resource
                                            // entry per option, then a label mode in which 255
                                            // becomes -1.
                                            case 1:
                                                itemId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                leftText = DCWall3D.getText(this.context, cellIdx, itemId, i);
                                                off = readResources(data, off, 4, imgArr, meshArr);
                                                Image[] iconArr = imgArr[0];
                                                MeshData selectedMesh = meshArr[0];
                                                byte optionCount = data[off++];
                                                String[] options = new String[optionCount];
                                                for (int j = 0; j < optionCount; j++) {
                                                    int optionId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                    options[j] = DCWall3D.getText(this.context, cellIdx, optionId, i);
                                                }
                                                off = readResources(data, off, optionCount, imgArr, meshArr);
                                                Image[] optionImgs = imgArr[0];
                                                MeshData optionMesh = meshArr[0];
                                                if ((labelMode = data[off++] & 0xff) == 255) {
                                                    labelMode = -1;
                                                }
                                                DCWall3D.addChoiceItem(this.context, cellIdx, item, i, leftText, selectedMesh, iconArr, options, optionMesh, optionImgs, labelMode);
                                                break;
                                            case 2:
                                                itemId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                leftText = DCWall3D.getText(this.context, cellIdx, itemId, i);
                                                off = readResources(data, off, 4, imgArr, meshArr);
                                                Image[] leftImages = imgArr[0];
                                                MeshData leftMesh = meshArr[0];
                                                int layoutMode = data[off++] & 0xff;
                                                int layoutFlags = data[off++] & 0xff;
                                                if ((labelMode = data[off++] & 0xff) == 255) {
                                                    labelMode = -1;
                                                }
                                                DCWall3D.addSpriteItem(this.context, cellIdx, item, i, leftText, leftMesh, leftImages, layoutMode, layoutFlags, labelMode);
                                                break;
                                            // The dual-text entry reads its mode byte before its
                                            // two text ids, unlike the other kinds.
                                            case 3:
                                                labelMode = data[off++] & 0xff;
                                                itemId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                leftText = DCWall3D.getText(this.context, cellIdx, itemId, i);
                                                int rightId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                secondaryLabel = DCWall3D.getText(this.context, cellIdx, rightId, i);
                                                off = readResources(data, off, 3, imgArr, meshArr);
                                                Image[] dualImagesA = imgArr[0];
                                                MeshData dualMesh = meshArr[0];
                                                iconId = data[off++] & 0xff;
                                                if ((indexA = data[off++] & 0xff) == 255) {
                                                    indexA = -1;
                                                }
                                                DCWall3D.setDualItem(item, i, labelMode, leftText, secondaryLabel, dualMesh, dualImagesA, iconId, indexA);
                                                break;
                                            // Kind 4 uses the list-item path with variant 1, a
                                            // single resource entry and no icon.
                                            case 4:
                                                itemId = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) | ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
                                                leftText = DCWall3D.getText(this.context, cellIdx, itemId, i);
                                                off = readResources(data, off, 1, imgArr, meshArr);
                                                Image[] extraImages = imgArr[0];
                                                MeshData extraMesh = meshArr[0];
                                                DCWall3D.addListItem(this.context, cellIdx, item, i, 1, leftText, extraMesh, extraImages, -1);
                                        }
                                    }
                                    DCWall3D.onMenuFocus(this.context, cellIdx, item, 1);
                                    DCWall3D.layoutItem(item);
                                    item.select(0);
                                    this.cellViews[cellIdx] = item;
                                    // cellValues stays null for a cell whose record holds no
                                    // pairs.
                                    if (valueList.size() > 0) {
                                        short[] values = new short[valueList.size()];
                                        for (int i = 0; i < values.length; i++) {
                                            values[i] = (short) ((Integer) valueList.elementAt(i)).intValue();
                                        }
                                        this.cellValues[cellIdx] = values;
                                    }
                                }
                            }
                        } else {
                            // Steps below preCount do no loading here; they only advance the
                            // counter.
                            cellIdx = 0;
                            type = 0;
                        }
                        this.stepDone++;
                        // Time is checked after each step, so each call completes at least one
                        // step even if that step takes over 100 ms.
                        elapsed = (int) (System.currentTimeMillis() - startTime);
                    } while (this.stepDone < this.stepTotal && elapsed < 100);
                    return;
                }
                // Once the steps run out, assets queued in AssetLoader become a second round, with
                // stepTotal set to their count. waitingForLoad stays set afterwards, so this round
                // starts only once per transition.
                if (!this.waitingForLoad) {
                    this.stepTotal = AssetLoader.pendingCount();
                    if (this.stepTotal > 0) {
                        this.stepDone = 0;
                        this.waitingForLoad = true;
                        return;
                    }
                }
                // Loading is over: the pause is lifted, busy is cleared and frame timing restarts
                // before the target is entered.
                DCWall3D.onPause(this.context, false);
                this.busy = false;
                GameMidlet.instance.resetTiming();
            }
            int prevCell = this.currentCell;
            this.currentCell = this.targetCell;
            this.targetCell = -1;
            // If the entered node is already on the history stack, the stack is cut back to below
            // it. With history {0, 4, 9} and depth 3, entering 4 leaves depth 1, so only 0
            // remains.
            int depth = this.historyDepth;
            while (--depth >= 0) {
                if (this.history[depth] == this.currentCell) {
                    this.historyDepth = depth;
                    break;
                }
            }
            int cell = this.currentCell;
            if (cell < this.cellCount) {
                MenuNavigator nav = this;
                nav.cellView = nav.cellViews[cell];
                // After a forward move the selection resets to 0. The exception is cell 0, which
                // selects menuChoice + 1 when menuChoice is 1 to 4; choice 3, for example, selects
                // index 4. After a back move, the selection saved in cellStates is restored.
                if (nav.keyNav) {
                    if (nav.currentCell == 0) {
                        if (GameState.menuChoice < 1 || GameState.menuChoice > 4) {
                            nav.cellView.select(0);
                        } else {
                            nav.cellView.select(GameState.menuChoice + 1);
                        }
                    } else {
                        nav.cellView.select(0);
                    }
                } else {
                    nav.cellView.select(nav.cellStates[nav.currentCell] & 0xff);
                }
                DCWall3D.onMenuFocus(nav.context, cell, nav.cellView, 2);
                nav.cellView.refresh();
                DCWall3D.onMenuFocus(nav.context, cell, nav.cellView, 3);
                this.hasHistory = DCWall3D.isInteractive(cell);
            } else if (cell < this.cellCount + this.rowCount) {
                // Row node: its link list becomes pendingLinks for navigate(-2), and
                // DCWall3D.isInteractive decides whether leaving it adds to history.
                MenuNavigator nav = this;
                int linkIdx = cell;
                if (nav.rowLinks[linkIdx - nav.rowBase] == null) {
                    nav.loadRowLinks(linkIdx);
                }
                nav.pendingLinks = nav.rowLinks[linkIdx - nav.rowBase];
                this.hasHistory = DCWall3D.isInteractive(cell);
            } else {
                // Pair node: it is never pushed onto history and picks its branch right after
                // onAction.
                MenuNavigator nav = this;
                int linkIdx = cell;
                if (nav.pairLinks[linkIdx - nav.pairBase] == null) {
                    nav.loadPairLinks(linkIdx);
                }
                nav.branchLinks = nav.pairLinks[linkIdx - nav.pairBase];
                this.hasHistory = false;
            }
            DCWall3D.onAction(this.context, prevCell, this.currentCell, this.cellView);
            // Branch 0 is taken when DCWall3D.isItemEnabled holds, branch 1 otherwise. The branch
            // is a link index passed through navigate, so a valid link sets targetCell and the
            // loop makes another transition; a -1 branch sets nothing and the loop ends.
            if (this.branchLinks != null) {
                MenuNavigator nav = this;
                if (DCWall3D.isItemEnabled(nav.context, nav.currentCell)) {
                    nav.navigate(nav.branchLinks[0]);
                } else {
                    nav.navigate(nav.branchLinks[1]);
                }
            }
        }
        // Reached whenever the loop finishes, including when no move was pending.
        GameMidlet.instance.resetTiming();
    }

    private boolean isCellIndex(int cellIndex) {
        return cellIndex < this.cellCount;
    }

    /**
     * Reads count resource entries of 5 bytes each, a 32-bit id plus a type byte, and returns the
     * offset after them; count 3 consumes 15 bytes. Results come back through one-element arrays,
     * which are cleared first because callers reuse them. If all ids are -1, both stay null. If
     * any type is 2 or 3, one MeshData is built from all the ids. Otherwise types 0 and 1 become
     * images, and other types leave null slots.
     */
    private static int readResources(byte[] data, int off, int count, Image[][] images, MeshData[] meshes) {
        images[0] = null;
        meshes[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean hasId = false;
        boolean hasType = false;
        for (int i = 0; i < count; i++) {
            ids[i] = ((data[off++] & 0xff) << 24) | ((data[off++] & 0xff) << 16) |
                    ((data[off++] & 0xff) << 8) | (data[off++] & 0xff);
            hasId |= ids[i] != -1;
            types[i] = data[off++];
            hasType |= types[i] == 2 || types[i] == 3;
        }
        if (hasId) {
            // types 2 and 3 make one mesh from all ids; otherwise each id is an image
            if (hasType) {
                meshes[0] = new MeshData(Assets.loadShapes(ids, false), true);
            } else {
                images[0] = new Image[count];
                for (int i = 0; i < count; i++) {
                    Image result = null;
                    if (types[i] == 0) {
                        result = GameEngine.getImage(ids[i]);
                    } else if (types[i] == 1) {
                        result = Assets.loadImage(ids[i], 0, 0x10000);
                    }
                    images[0][i] = result;
                }
            }
        }
        return off;
    }

    /**
     * Record: a count byte, then that many one-byte link indices, with 255 becoming -1. Because
     * rowBase equals cellCount, the offset index works out to cellIndex itself.
     */
    private void loadRowLinks(int cellIndex) {
        byte[] data = this.data;
        int off = this.recordOffsets[this.cellCount + (cellIndex - this.rowBase)];
        int count = data[off++] & 0xff;
        short[] links = new short[count];
        for (int i = 0; i < count; i++) {
            links[i] = (short) (data[off++] & 0xff);
            if (links[i] == 0xFF) {
                links[i] = -1;
            }
        }
        this.rowLinks[cellIndex - this.rowBase] = links;
    }

    /**
     * Record: two link-index bytes, with 255 becoming -1.
     */
    private void loadPairLinks(int cellIndex) {
        byte[] data = this.data;
        int off = this.recordOffsets[this.cellCount + this.rowCount + (cellIndex - this.pairBase)];
        short[] links = new short[2];
        links[0] = (short) (data[off++] & 0xff);
        links[1] = (short) (data[off] & 0xff);
        if (links[0] == 0xFF) {
            links[0] = -1;
        }
        if (links[1] == 0xFF) {
            links[1] = -1;
        }
        this.pairLinks[cellIndex - this.pairBase] = links;
    }

    /**
     * A direction of -1 does nothing, -2 follows the first link of the current row node, -3 goes
     * back to the top of history, and 0 or more picks an entry of links. The method only sets
     * targetCell; advance makes the move.
     */
    final void navigate(int direction) {
        // The top of history, read before any change, or -1 when the stack is empty.
        int previousCell = -1;
        if (this.historyDepth > 0) {
            previousCell = this.history[this.historyDepth - 1];
        }
        if (direction == -1) {
            return;
        }
        if (direction == -2) {
            if (this.pendingLinks == null || this.pendingLinks.length <= 0) {
                return;
            }
            this.navigate(this.pendingLinks[0]);
            return;
        }
        if (direction == -3) {
            this.keyNav = false;
            // With empty history, previousCell is -1, so a back move sets no target and leaves
            // the history as it is.
            this.targetCell = previousCell;
            if (this.historyDepth > 0) {
                this.historyDepth--;
            }
            return;
        }
        if (direction >= 0) {
            int target = this.links[direction];
            if (target != -1) {
                this.keyNav = true;
                this.targetCell = target;
                // The cell's selection is saved so a back move can restore it; cell 0 with index 1
                // selected stores 8 instead.
                if (this.isCellIndex(this.currentCell)) {
                    this.cellStates[this.currentCell] = (byte) this.cellView.selectedIndex;
                    if (this.currentCell == 0 && this.cellView.selectedIndex == 1) {
                        this.cellStates[this.currentCell] = 0x8;
                    }
                }
                // A forward link to the node on top of history counts as going back: it pops the
                // stack and clears keyNav so that the saved selection is restored. With 3 on top
                // of history and a link from cell 7 to 3, depth drops by one.
                if (previousCell == target) {
                    this.keyNav = false;
                    this.historyDepth--;
                } else if (this.hasHistory) {
                    this.history[this.historyDepth++] = (short) this.currentCell;
                }
            }
            // Reported for every non-negative direction, even when its link is -1.
            DCWall3D.onTransition(this.context, this.currentCell, direction);
        }
    }

    /**
     * Disposes a built view and clears its slot so a later transition builds it again; an unbuilt
     * cell is left as it is.
     */
    final void releaseCell(int cellIndex) {
        if (this.cellViews[cellIndex] != null) {
            this.cellViews[cellIndex].dispose();
            this.cellViews[cellIndex] = null;
        }
    }

    /**
     * Percentage of the current loading round, using integer division: 3 of 7 steps gives 42. It
     * returns -1 when idle, and it can fall back to 0 when the asset round restarts the count.
     */
    public final int getProgress() {
        if (this.busy) {
            return this.stepDone * 100 / this.stepTotal;
        }
        return -1;
    }
}
