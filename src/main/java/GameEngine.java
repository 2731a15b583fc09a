import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's layer between the MIDlet and the phone: one full-screen Canvas with a soft-key bar,
 * key events, application properties, texts, the resource store, records and sound.
 * <p>
 * Key events reach {@link GameMidlet#onEvent(int, int)} as id 0 press, 1 release, 2 repeat, and
 * id 3 for a soft key: its key is the command shown in that soft key's slot (slot 0 left, 1
 * right), or the raw soft-key code -6/-7 when the slot is empty. Commands 1-5 are labelled with
 * the MIDlet's getStrings(); any command can be given a text, icon and key action with
 * addCommand.
 */
public class GameEngine {
    /** Language items: [i][0] the label the language menus show, [i][1] the code of t/code.txt. */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameMidlet midlet;
    private static Canvas canvas;
    private static TextStyle style;
    /**
     * Only slots 0 and 1 are drawn and reached by the soft keys; 0 marks an empty slot.
     */
    private static final int[] slotCommands = new int[4];
    private static final Hashtable commands = new Hashtable();
    private static Hashtable texts = new Hashtable();
    private static int language;
    private static final AdHandler timer = new AdHandler();
    private static final AdHandler ads = new AdHandler();
    private static Board board;
    private static int soundMode;
    private static Player music, effect;

    /** Creates the full-screen Canvas the MIDlet paints on and that hands it the keys. */
    public static void attach(GameMidlet m) {
        // A paint that throws is swallowed so the soft-key bar below is still drawn over whatever
        // the game managed to paint.
        midlet = m;
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                try {
                    midlet.paint(g);
                } catch (Exception e) {
                }
                paintBar(g);
            }

            protected void keyPressed(int key) {
                onKey(key, 0);
            }

            protected void keyReleased(int key) {
                onKey(key, 1);
            }

            protected void keyRepeated(int key) {
                onKey(key, 2);
            }
        };
        // In full-screen mode getHeight covers the whole screen, so the bar paintBar draws at the
        // bottom lies inside the game's own canvas.
        canvas.setFullScreenMode(true);
    }

    /** A soft-key press first lets the game settle its slots (DCWall3D.handleSoftKeys), then sends the slot's command. */
    private static void onKey(int key, int id) {
        // Exceptions from the game's handlers are swallowed here, so a failing key never reaches
        // the platform's event thread.
        try {
            if (key == SOFT_LEFT || key == SOFT_RIGHT) {
                // Soft keys act on press only; their release and repeat are dropped, so a held
                // soft key sends its command once.
                if (id == 0) {
                    // handleSoftKeys runs before the slot is read, so the command sent is the one
                    // it leaves in that slot.
                    DCWall3D.handleSoftKeys();
                    int command = slotCommands[key == SOFT_LEFT ? 0 : 1];
                    midlet.onEvent(command != 0 ? command : key, 3);
                }
            } else {
                midlet.onEvent(key, id);
            }
        } catch (Exception e) {
        }
    }

    /** Runs once before the first step: loads the texts of the default language. */
    public static void initialize() {
        setLanguage(-1);
    }

    /** 0 paused, 1 resumed, 2 each frame; pauseApp has already stopped the sound and a resumed cell sends its music again. */
    public static void runPhase(int p) {
    }

    /** Repaints the Canvas and waits until the paint has run. */
    public static void flush() {
        canvas.repaint();
        // serviceRepaints blocks until paint has returned, so a caller of flush knows the frame is
        // on screen.
        canvas.serviceRepaints();
    }

    /** The frame timer GameMidlet.run advances; nothing arms it. */
    public static AdHandler getTimer() {
        return timer;
    }

    /** Stops and closes the music and the sound effect. */
    public static void stopAll() {
        music = close(music);
        effect = close(effect);
    }

    public static void releaseResources() {
        stopAll();
    }

    /** Records are written when the game writes them, so nothing is left to save. */
    public static void saveState() {
    }

    public static void setVisible(boolean v) {
        // Passing null asks the platform to move the MIDlet to the background.
        Display.getDisplay(midlet).setCurrent(v ? canvas : null);
    }

    /** The PNG image of resource id, or null when it is missing or cannot be decoded. */
    public static Image getImage(int id) {
        byte[] b = loadBytes(id);
        try {
            return b == null ? null : Image.createImage(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The UTF-8 text of resource id (TextStyle's character map), or null when it is missing. */
    public static String getResourceText(int id) {
        byte[] b = loadBytes(id);
        try {
            return b == null ? null : new String(b, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The style the soft-key labels are drawn in. */
    public static void setStyle(TextStyle s) {
        style = s;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /** Empties every soft-key slot. */
    public static void clearSoftKeys() {
        for (int i = 0; i < slotCommands.length; i++) {
            slotCommands[i] = 0;
        }
    }

    /** Sorts a key or command: 0 accept, 2 back, 1 anything else; a command added with addCommand has its own. */
    public static int getKeyAction(int key) {
        // A command registered with addCommand overrides the built-in sort below.
        Object[] c = (Object[]) commands.get(new Integer(key));
        if (c != null) {
            return ((Integer) c[2]).intValue();
        }
        // Commands 1-5 share this switch with raw key codes; digit keys are 48-57 and soft keys
        // negative, so they never collide.
        switch (key) {
            case 1:
            case 2:
            case 3:
            case -5:
            case SOFT_LEFT:
                return 0;
            case 4:
            case 5:
            case SOFT_RIGHT:
            case -8:
                return 2;
            default:
                return 1;
        }
    }

    /** Maps the arrows and fire to the keypad codes 50 up, 52 left, 53 fire, 54 right, 56 down; digits, * and # and other keys come back unchanged. */
    public static int toGameAction(int key) {
        // Keypad keys keep their own codes, whatever game action the phone gives them.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
            return key;
        }
        int action = 0;
        try {
            // getGameAction throws for a code that is not a valid key; action then stays 0 and the
            // key comes back unchanged.
            action = canvas.getGameAction(key);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return key;
        }
    }

    /** Application property DCWall3D-Option-n (from the JAD or manifest), or null when absent or empty. */
    public static String getOption(int id) {
        String v = midlet.getAppProperty("DCWall3D-Option-" + id);
        // An empty property counts as absent.
        return v == null || v.length() == 0 ? null : v;
    }

    public static int getBarHeight() {
        // The label gets 2 px above and below it (paintBar draws at y + 2); a 16 px font gives a
        // 20 px bar.
        return (style != null ? style.getHeight() : Font.getDefaultFont().getHeight()) + 4;
    }

    /** Draws the labels (or icons) of the commands in slots 0 and 1 in a bar at the bottom of the screen. */
    private static void paintBar(Graphics g) {
        Object[] label = new Object[2];
        for (int slot = 0; slot < 2; slot++) {
            int command = slotCommands[slot];
            Object[] c = (Object[]) commands.get(new Integer(command));
            // Label order: the registered icon, else its text id, else getStrings()[command -
            // 1][0] for commands 1-5, else no label. A registered command whose text id has no
            // text also ends up with no label.
            label[slot] = c != null ? (c[1] != null ? c[1] : getString(((Integer) c[0]).intValue()))
                    : command >= 1 && command <= 5 ? midlet.getStrings()[command - 1][0] : null;
        }
        // With both slots unlabelled no bar is drawn, and the game's paint keeps the whole screen.
        if (label[0] == null && label[1] == null) {
            return;
        }
        int w = getWidth(), h = getBarHeight(), y = getHeight() - h;
        // Undoes any translation and clip the game's paint left behind, so the bar lands in screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, w, h);
        for (int slot = 0; slot < 2; slot++) {
            // Slot 0 is left-anchored at x 2, slot 1 right-anchored at w - 2.
            int x = slot == 0 ? 2 : w - 2, anchor = Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT);
            if (label[slot] instanceof Image) {
                g.drawImage((Image) label[slot], x, y + 2, anchor);
            } else if (label[slot] != null && style != null) {
                style.drawText(g, (String) label[slot], x, y + 2, anchor);
            } else if (label[slot] != null) {
                g.setColor(0);
                g.setFont(Font.getDefaultFont());
                g.drawString((String) label[slot], x, y + 2, anchor);
            }
        }
    }

    /** The current language's text for id, or null for -1 or an id with no text. */
    public static String getString(int id) {
        return (String) texts.get(new Integer(id));
    }

    /** Shows the texts of language code s (the first-start language menu previews its entries this way). */
    public static void previewLanguage(String s) {
        texts = loadTexts(s);
    }

    public static String[][] getLanguages() {
        return LANGUAGES;
    }

    /** The bytes of resource id (r/pack/index in the jar), or null for -1 or a missing id. */
    public static byte[] loadBytes(int id) {
        // The pack sits in the upper 16 bits and the index in the lower: (12 << 16) + 5 = 786437
        // reads /r/12/5.
        return id == -1 ? null : read("/r/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    private static byte[] read(String path) {
        InputStream in = GameEngine.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until the stream reports its end (-1).
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Registers soft-key command action: its label text id, its icon (or null) and its key action for getKeyAction. */
    public static void addCommand(int action, int id, Image icon, int keyAction) {
        // Layout {text id, icon, key action}: paintBar reads [0] and [1], getKeyAction [2]. Adding
        // the same action again replaces the entry.
        commands.put(new Integer(action), new Object[]{new Integer(id), icon, new Integer(keyAction)});
    }

    /** Switches to language item id; -1 (or any unknown item) takes the default, option 7's code or else item 0. */
    public static void setLanguage(int id) {
        // Every item whose code equals option 7 is tried and the last match wins; with option 7
        // absent nothing matches and item 0 stays.
        if (id < 0 || id >= LANGUAGES.length) {
            id = 0;
            for (int i = 0; i < LANGUAGES.length; i++) {
                if (LANGUAGES[i][1].equals(getOption(7))) {
                    id = i;
                }
            }
        }
        language = id;
        // The table is replaced whole; a missing file leaves it empty, and every getString then
        // returns null.
        texts = loadTexts(LANGUAGES[id][1]);
    }

    /** Reads t/code.txt: "id=text" lines, "#" comments, "\n" for a line break; a later line wins. */
    private static Hashtable loadTexts(String code) {
        Hashtable t = new Hashtable();
        try {
            // A missing file gives read null, which makes the String constructor throw; the catch
            // then returns the empty table.
            String s = new String(read("/t/" + code + ".txt"), "UTF-8");
            for (int start = 0, end; start < s.length(); start = end + 1) {
                // The last line may end without a newline.
                if ((end = s.indexOf('\n', start)) == -1) {
                    end = s.length();
                }
                // trim also drops the '\r' of CRLF files and the spaces around the text.
                String line = s.substring(start, end).trim();
                int eq = line.indexOf('=');
                // eq < 1 skips lines with no '=' and lines with nothing before it.
                if (line.startsWith("#") || eq < 1) {
                    continue;
                }
                StringBuffer text = new StringBuffer(line.substring(eq + 1));
                // A backslash followed by 'n' (two characters) becomes one line break: "A\nB"
                // gives two lines.
                for (int i; (i = text.toString().indexOf("\\n")) != -1; ) {
                    text.delete(i, i + 2).insert(i, '\n');
                }
                // A non-numeric id throws here and ends the parse: the lines above it are kept,
                // the rest are lost. Hashtable.put lets a later line replace an earlier one.
                t.put(Integer.valueOf(line.substring(0, eq).trim()), text.toString());
            }
        } catch (Exception e) {
        }
        return t;
    }

    /** The board screen's state, created on first use. */
    public static Board getBoard() {
        if (board == null) {
            board = new Board();
        }
        return board;
    }

    /** The ad service is absent: a handler that is off, shows nothing and lets every ad cell pass. */
    public static AdHandler getAds() {
        return ads;
    }

    /** Record 1 of RMS store name, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            // false: a missing store is not created; opening it throws and null comes back.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // writeRecord adds the first record to an empty store, and RMS numbers that record
                // 1.
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data as the only record of RMS store name. */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The language item in use. */
    public static int getLanguage() {
        return language;
    }

    /** Sound level 0 (off) to 3. */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        if (mode == 0) {
            stopAll();
        } else {
            // Raising the level does not restart music that mode 0 closed (volume(null) throws and
            // is caught); music comes back only with the next playMusic.
            volume(music);
        }
    }

    /** Plays sound effect n, resource (22, n), once; n = 3 is the click on entering a cell. */
    public static void playSound(int id) {
        // Only one effect plays at a time; a new one cuts off the one before.
        effect = close(effect);
        effect = play((22 << 16) + id, 1);
    }

    /** Puts command into soft-key slot slot (0 left, 1 right). */
    public static void setSoftKey(int command, int slot) {
        slotCommands[slot] = command;
    }

    /** Plays sound resource id as the music, loops times (-1 = loop), replacing the music playing. */
    public static void playMusic(int id, int loops) {
        music = close(music);
        music = play(id, loops);
    }

    /** Stops the music. */
    public static void stopMusic() {
        music = close(music);
    }

    public static int getSoundMode() {
        return soundMode;
    }

    public static int getSoftKey(int slot) {
        return slotCommands[slot];
    }

    private static Player play(int id, int loops) {
        // In mode 0 nothing is loaded and no player exists.
        byte[] b = soundMode == 0 ? null : loadBytes(id);
        if (b == null) {
            return null;
        }
        try {
            // Every sound resource is handed over as WAV.
            Player p = Manager.createPlayer(new ByteArrayInputStream(b), "audio/x-wav");
            p.realize();
            // -1 loops without end; a loops of 0 makes setLoopCount throw, so no player is
            // returned.
            p.setLoopCount(loops);
            // The volume is set before start, so the sound is never heard at another level.
            volume(p);
            p.start();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void volume(Player p) {
        // Level 0-100 by integer division: mode 1 gives 33, 2 gives 66, 3 gives 100. A player
        // without VolumeControl throws here and plays at its own level.
        try {
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(soundMode * 100 / 3);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null so callers write field = close(field) and drop the reference in the same step.
     */
    private static Player close(Player p) {
        if (p != null) {
            p.close();
        }
        return null;
    }
}
