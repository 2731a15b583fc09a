import javax.microedition.lcdui.*;
import java.io.IOException;

/**
 * A menu, list, dialog or text view with a fixed number of entry slots. Entry kinds follow the
 * menu records: 0 button, 1 choice, 2 graphic, 3 two texts, 4 text paragraph (addItem with
 * style 1). A selectable entry is a choice, or a button, graphic or two-text entry with a link,
 * that is not locked (locked[i] == 0); up and down move over selectable entries only, or scroll
 * a view that has none. Per-entry graphics are images or mesh entries by state: 0 normal,
 * 1 selected, 2 locked.
 */
public class MenuItem {
    /**
     * Margin inside the view's edges and around entry texts.
     */
    private static final int PAD = 4;
    /**
     * Fill colour behind the selected entry.
     */
    private static final int HILITE = 44799;
    /**
     * Text colour of locked entries.
     */
    private static final int LOCKED = 0x999999;
    private static TextStyle plain;
    public static TextStyle boldStyle;
    public static TextStyle titleStyle;
    public static TextStyle bodyStyle;
    /** Arrows left and right of a choice's option. */
    public static MeshData leftMesh;
    public static MeshData rightMesh;
    /** Arrows above and below a list that scrolls. */
    public static MeshData topMesh;
    public static MeshData bottomMesh;
    /**
     * Widths of the arrow meshes; layout and painting reserve this much room for each.
     */
    public static int leftWidth;
    public static int rightWidth;
    public static int topWidth;
    public static int bottomWidth;

    /** Fills the rectangle from topColor at the top to bottomColor at the bottom (mode 1). */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int mode) {
        for (int j = 0; j < h; j++) {
            int c = 0;
            // Shifts 0, 8 and 16 take blue, green and red; bits above those are dropped.
            for (int s = 0; s <= 16; s += 8) {
                int a = topColor >> s & 0xFF;
                // Per channel, top + (bottom - top) * j / h, shifted back into place: top 0x00,
                // bottom 0xFF, h 4, row 2 gives 0x7F. The last row stops short of bottomColor.
                c |= a + ((bottomColor >> s & 0xFF) - a) * j / h << s;
            }
            g.setColor(c);
            g.fillRect(x, y + j, w, 1);
        }
    }

    /** Breaks text at spaces and line breaks into lines no wider than width in style. */
    public static String[] create(String text, TextStyle style, int width) {
        if (style == null) {
            style = plain();
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int n = text.length();
        // Runs while start <= n, so empty text gives one empty line and a trailing line break
        // gives a final empty one.
        while (start <= n) {
            int end = start;
            int cut = -1;
            while (end < n && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                // end > start keeps at least one character per line, even one wider than width.
                if (end > start && style.stringWidth(text.substring(start, end + 1)) > width) {
                    // Breaks at the last space past start; with none, the word is split before the
                    // character that overflowed. If width fits "ab " but not "ab c", then "ab cd"
                    // gives "ab" and "cd".
                    if (cut > start) {
                        end = cut;
                    }
                    break;
                }
                end++;
            }
            lines.addElement(text.substring(start, end));
            // Skips only the one space or line break the line ended on; a split word goes on at
            // the next line.
            start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            if (end == n) {
                break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Option chosen in each choice entry. */
    public int[] values;
    /** 1 locks an entry. */
    public int[] locked;
    /** Label of each entry. */
    public String[] texts;
    /** The view's two soft-key commands. */
    public int[] softKeys = new int[2];
    /** Option count of each choice entry. */
    public int[] optionCounts;
    /** 4 and 5 are dialogs that DCWall3D measures and centres. */
    public int kind;
    /** 1 (the main menu) lets the selection wrap round from the last entry to the first. */
    public int mode;
    /** Set by DCWall3D.setLabel with every non-null mesh; the view draws mesh whenever it is set. */
    public boolean hasMesh;
    /** Title drawn as a mesh, or null. */
    public MeshData mesh;
    public MeshData[] meshes;
    /** Option graphics of a choice entry, entry k for option k. */
    public MeshData[] innerMeshes;
    /**
     * May name a slot that is not selectable when none is.
     */
    public int selectedIndex;
    public int width;
    public int height;
    private int count;
    private int flags;
    private int align;
    private int left;
    private int top;
    private String title;
    private Image titleImage;
    private String[] titleLines = new String[0];
    private int titleH;
    private TextStyle[] styles = new TextStyle[3];
    private int[] kinds;
    private int[] links;
    private int[] anchors;
    private int[] gaps;
    private String[] rights;
    private String[][] options;
    private Image[][] images;
    private Image[][] optionImages;
    private String[][] lines;
    /**
     * Offset of each row from the top of the content.
     */
    private int[] rowY;
    private int[] rowH;
    /**
     * Height of all rows; area is the visible list height, and scroll how far the list is moved
     * up, kept within 0 and contentH - area.
     */
    private int contentH;
    private int area;
    private int scroll;
    /**
     * Request awaiting onKey; a later key replaces one not yet read.
     */
    private int[] pending;

    /** Returns the command or link the last key asked for: {1, link}, {0, command} or null. */
    public int[] onKey(int elapsed) {
        int[] result = pending;
        pending = null;
        return result;
    }

    /**
     * Takes a key: id 0 a press (up and down move, left and right change a choice, fire
     * activates; fire on a view with nothing to select gives the first command), id 3 a command.
     * Changing a choice also answers its link, so its setting takes effect at once.
     */
    public void onKeyPressed(int key, int id) {
        if (id == 3) {
            pending = new int[]{0, key};
        }
        if (id != 0) {
            return;
        }
        int a = GameEngine.toGameAction(key);
        int s = selectedIndex;
        if (a == Canvas.KEY_NUM2 || a == Canvas.KEY_NUM8) {
            int d = a == Canvas.KEY_NUM2 ? -1 : 1;
            // With nothing selectable, up and down scroll by one entry line; reveal clamps the
            // scroll.
            if (!selectable(s)) {
                scroll += d * style(1).getHeight();
                reveal(s);
                return;
            }
            // Walks from the selection in direction d to the next selectable slot; without
            // wrapping it stops at either end and the selection stays.
            for (int i = s + d; i != s; i += d) {
                if (mode == 1) {
                    // Only the main menu wraps; s was selectable, so count is at least one here.
                    i = (i + count) % count;
                } else if (i < 0 || i >= count) {
                    break;
                }
                if (selectable(i)) {
                    selectedIndex = i;
                    break;
                }
            }
            reveal(selectedIndex);
        } else if (selectable(s) && kinds[s] == 1 && (a == Canvas.KEY_NUM4 || a == Canvas.KEY_NUM6 || a == Canvas.KEY_NUM5)) {
            // With no options the value stays, but the link is still answered.
            if (optionCounts[s] > 0) {
                // Left adds count - 1 instead of subtracting 1, keeping the remainder
                // non-negative: 3 options at 0 go to 2.
                values[s] = (values[s] + (a == Canvas.KEY_NUM4 ? optionCounts[s] - 1 : 1)) % optionCounts[s];
            }
            pending = new int[]{1, links[s]};
        } else if (a == Canvas.KEY_NUM5) {
            // Fire on a view with nothing selectable gives the first soft-key command.
            pending = selectable(s) ? new int[]{1, links[s]} : new int[]{0, softKeys[0]};
        }
    }

    /** Paints the view at its bounds. */
    public void paint(Graphics g) {
        paintAt(g, left, top);
    }

    /** Paints the view with its top-left corner at (x, y). */
    public void paintAt(Graphics g, int x, int y) {
        if ((flags & 1) != 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
        if ((flags & 2) != 0) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int cx = x + width / 2;
        int ty = y + PAD;
        if (titleImage != null) {
            g.drawImage(titleImage, cx, ty, Graphics.TOP | Graphics.HCENTER);
            ty += titleImage.getHeight();
        }
        ty += graphic(g, null, mesh, 0, cx, ty, Graphics.HCENTER, false);
        for (int i = 0; i < titleLines.length; i++) {
            style(0).drawText(g, titleLines[i], cx, ty, Graphics.TOP | Graphics.HCENTER);
            ty += style(0).getHeight() + 1;
        }
        int listTop = y + PAD + titleH;
        // Content that fits is centred vertically in the list area.
        int ry = listTop + (area - contentH) / 2;
        // area already excludes both arrows here; listTop moves below the top arrow and rows shift
        // up by scroll.
        if (contentH > area) {
            listTop += topWidth;
            ry = listTop - scroll;
            // Each arrow shows only while there is more content on its side.
            if (scroll > 0) {
                graphic(g, null, topMesh, 0, cx, listTop - topWidth + 1, Graphics.HCENTER, false);
            }
            if (scroll < contentH - area) {
                graphic(g, null, bottomMesh, 0, cx, listTop + area + 1, Graphics.HCENTER, false);
            }
        }
        // The clip is saved and restored so clipping to the list does not reach drawing done after
        // this view.
        int cx0 = g.getClipX();
        int cy0 = g.getClipY();
        int cw0 = g.getClipWidth();
        int ch0 = g.getClipHeight();
        g.clipRect(x, listTop, width, area);
        for (int i = 0; i < count; i++) {
            // Empty slots (height 0) and rows wholly outside the list area are skipped.
            if (rowH[i] > 0 && ry + rowY[i] < listTop + area && ry + rowY[i] + rowH[i] > listTop) {
                paintEntry(g, i, x, ry + rowY[i]);
            }
        }
        g.setClip(cx0, cy0, cw0, ch0);
    }

    private void paintEntry(Graphics g, int i, int x, int y) {
        // Locked wins over selected, so a locked entry is never highlighted.
        int state = locked[i] != 0 ? 2 : i == selectedIndex && selectable(i) ? 1 : 0;
        int lh = lineHeight();
        if (state == 1) {
            g.setColor(HILITE);
            // rowH - 2 leaves the 2 pixels layout adds to each row as a gap between highlights.
            g.fillRect(x + 1, y, width - 2, rowH[i] - 2);
        }
        TextStyle st = style(state == 1 ? 2 : 1);
        int h = align & (Graphics.LEFT | Graphics.RIGHT);
        int ax = h == Graphics.LEFT ? x + PAD : h == Graphics.RIGHT ? x + width - PAD : x + width / 2;
        h = h == 0 ? Graphics.HCENTER : h;
        // A graphic entry with its own anchor uses it instead of the view's alignment.
        int gh = graphic(g, images[i], meshes[i], state, ax, y, kinds[i] == 2 && anchors[i] != 0 ? anchors[i] : h, false);
        // Two-text entries take one line, with no wrapping and no option row.
        if (kinds[i] == 3) {
            text(g, st, texts[i], x + PAD, y, Graphics.LEFT, state);
            text(g, st, rights[i], x + width - PAD, y, Graphics.RIGHT, state);
            return;
        }
        for (int j = 0; j < lines[i].length; j++) {
            text(g, st, lines[i][j], ax, y + j * lh, h, state);
        }
        if (kinds[i] == 1) {
            // The option row starts below the taller of the label lines and the entry graphic.
            y += Math.max(lines[i].length * lh, gh);
            int v = values[i];
            int cx = x + width / 2;
            // The option index picks the option graphic, so graphic k goes with option k.
            int oh = graphic(g, optionImages[i], innerMeshes[i], v, cx, y, Graphics.HCENTER, false);
            // Option text is drawn only when no option graphic was drawn.
            if (v < options[i].length && oh == 0) {
                text(g, st, options[i][v], cx, y, Graphics.HCENTER, state);
            }
            // Arrows are centred on the option row, using each arrow's width as its height too.
            int m = Math.max(lh, oh) / 2;
            graphic(g, null, leftMesh, state, x + PAD + leftWidth / 2, y + m - leftWidth / 2, Graphics.HCENTER, false);
            graphic(g, null, rightMesh, state, x + width - PAD - rightWidth / 2, y + m - rightWidth / 2, Graphics.HCENTER, false);
        }
    }

    private void text(Graphics g, TextStyle st, String s, int x, int y, int h, int state) {
        if (s != null) {
            int c = st.color;
            // Styles are shared between views, so the locked colour is put back right after
            // drawing.
            if (state == 2) {
                st.color = LOCKED;
            }
            st.drawText(g, s, x, y, Graphics.TOP | h);
            st.color = c;
        }
    }

    /**
     * Draws the graphic of state (image, or entry of the mesh; the last one when there are fewer)
     * with its top at y and x by anchor h, and returns its height; with g null, only measures,
     * and returns the width when wide.
     */
    private int graphic(Graphics g, Image[] im, MeshData m, int state, int x, int y, int h, boolean wide) {
        // A non-empty image array wins over the mesh; a null image in it draws nothing and reports
        // 0.
        if (im != null && im.length > 0) {
            Image img = im[Math.min(state, im.length - 1)];
            if (img == null) {
                return 0;
            }
            if (g != null) {
                g.drawImage(img, x, y, Graphics.TOP | h);
            }
            return wide ? img.getWidth() : img.getHeight();
        }
        if (m == null) {
            return 0;
        }
        // Runs also when only measuring, leaving the mesh set to that entry.
        m.setAnimation(Math.min(state, m.frames.length - 1), -1, true);
        short[] d = m.frameData;
        if (g != null) {
            // In frameData, 0 and 1 offset the draw point, 2 serves as width for the anchor and 3
            // as height.
            m.draw(g, x + d[0] - (h == Graphics.HCENTER ? d[2] / 2 : h == Graphics.RIGHT ? d[2] : 0), y + d[1]);
        }
        return wide ? d[2] : d[3];
    }

    /** Lays out again after texts, locked or values changed, keeping the bounds. */
    public void refresh() {
        // Layout first, so select and reveal work on the new rows and area; select moves off an
        // entry that was just locked.
        layout();
        select(selectedIndex);
        commands();
    }

    /** Selects slot index, or the nearest selectable slot to it. */
    public void select(int index) {
        // Out-of-range indexes clamp to the ends; with count 0 this gives 0.
        index = Math.max(0, Math.min(index, count - 1));
        selectedIndex = 0;
        // Searches outward, preferring the later slot on a tie: index 3 with 2 and 4 selectable
        // picks 4. With none, selectedIndex stays 0.
        for (int d = 0; d < count; d++) {
            if (selectable(index + d) || selectable(index - d)) {
                selectedIndex = selectable(index + d) ? index + d : index - d;
                break;
            }
        }
        reveal(selectedIndex);
    }

    /** Makes this the shown view: drops pending input, scrolls to the selection, sets the commands. */
    public void show() {
        pending = null;
        // Scroll resets first, so reveal brings the selection in from the top.
        scroll = 0;
        select(selectedIndex);
        commands();
    }

    /** Closes the view (the timed notice); the caller drops it. */
    public void dismiss() {
        // Unlike dispose, leaves the soft-key labels as they are.
        drop();
    }

    /** Drops the view's soft-key labels, images and meshes once its cell is left. */
    public void dispose() {
        GameEngine.clearSoftKeys();
        drop();
    }

    private void drop() {
        // Graphics go while texts and kinds stay; rows laid out afterwards lose the graphics'
        // height.
        images = new Image[count][];
        optionImages = new Image[count][];
        meshes = new MeshData[count];
        innerMeshes = new MeshData[count];
        mesh = null;
        titleImage = null;
    }

    /** Horizontal alignment of the entries: MIDP LEFT (4), HCENTER (1) or RIGHT (8); 0 centres. */
    public void setAlign(int align) {
        this.align = align;
    }

    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        // Position is set before layout, which tests whether the view reaches the screen bottom;
        // reveal then clamps scroll to the new area.
        layout();
        reveal(selectedIndex);
    }

    /**
     * Sets the kind, the number of entry slots and the flags: bit 0 fills the view's background
     * white, bit 1 draws a border round it.
     */
    public void setLayout(int layout, int count, int viewFlags) {
        kind = layout;
        flags = viewFlags;
        // Wrapping is off after every call; mode 1 has to be set again.
        mode = 0;
        this.count = count;
        values = new int[count];
        locked = new int[count];
        texts = new String[count];
        optionCounts = new int[count];
        kinds = new int[count];
        links = new int[count];
        anchors = new int[count];
        gaps = new int[count];
        rights = new String[count];
        options = new String[count][];
        lines = new String[count][];
        rowY = new int[count];
        rowH = new int[count];
        // Also clears the title image and mesh; title text, styles, soft keys and selectedIndex
        // are kept.
        drop();
        for (int i = 0; i < count; i++) {
            // -1 marks an empty slot: not laid out, measured, drawn or selectable.
            kinds[i] = -1;
        }
    }

    /** Title text and image; either may be null. */
    public void setText(String text, Image image) {
        title = text;
        titleImage = image;
    }

    /** Styles of the title, the entries and the selected entry; null keeps the shared one. */
    public void setStyles(TextStyle titleStyle, TextStyle itemStyle, TextStyle selectedStyle) {
        styles[0] = titleStyle;
        styles[1] = itemStyle;
        styles[2] = selectedStyle;
    }

    /** Style 0 makes a button that answers link, style 1 a text paragraph. */
    public void addItem(int index, int style, String text, Image[] images, int link) {
        set(index, style == 0 ? 0 : 4, text, images, link);
    }

    /** A choice of items, values[index] the chosen one; fire, left and right also answer link. */
    public void addChoice(int index, String label, Image[] images, String[] items, Image[] itemImages, int link) {
        set(index, 1, label, images, link);
        options[index] = items;
        optionImages[index] = itemImages;
        // items must not be null; its length is the option count left and right cycle over.
        optionCounts[index] = items.length;
    }

    /** Two texts at the left and right edges; mode and iconId are kept by no reader. */
    public void addDualItem(int index, int mode, String left, String right, Image[] images, int iconId, int linkIndex) {
        set(index, 3, left, images, linkIndex);
        rights[index] = right;
    }

    /**
     * A graphic entry: anchor aligns the graphic (LEFT 4, HCENTER 1, RIGHT 8; 0 as the
     * view), gap is space in pixels below it.
     */
    public void addSprite(int index, String label, Image[] images, int anchor, int gap, int link) {
        set(index, 2, label, images, link);
        anchors[index] = anchor;
        gaps[index] = gap;
    }

    private void set(int index, int entryKind, String text, Image[] im, int link) {
        // index must be below the count given to setLayout.
        kinds[index] = entryKind;
        texts[index] = text;
        images[index] = im;
        links[index] = link;
    }

    /** Width the view needs, at most maxWidth. */
    public int measureWidth(int maxWidth) {
        int cw = maxWidth - 2 * PAD;
        int w = Math.max(graphic(null, null, mesh, 0, 0, 0, 0, true),
                Math.max(widest(title, style(0), cw), titleImage == null ? 0 : titleImage.getWidth()));
        for (int i = 0; i < count; i++) {
            if (kinds[i] >= 0) {
                // Entries are measured in the selected style, since any of them may be drawn in
                // it.
                int e = Math.max(widest(texts[i], style(2), cw), graphic(null, images[i], meshes[i], 0, 0, 0, 0, true));
                if (kinds[i] == 3) {
                    e += widest(rights[i], style(2), cw) + 2 * PAD;
                }
                for (int k = 0; kinds[i] == 1 && k < optionCounts[i]; k++) {
                    int o = graphic(null, optionImages[i], innerMeshes[i], k, 0, 0, 0, true);
                    o = Math.max(o, k < options[i].length ? widest(options[i][k], style(2), cw) : 0);
                    // An option needs room for both arrows beside it.
                    e = Math.max(e, o + leftWidth + rightWidth + 2 * PAD);
                }
                w = Math.max(w, e);
            }
        }
        // Adds the outer margins, then caps: with maxWidth 100, a widest line of 60 gives 68.
        return Math.min(maxWidth, w + 2 * PAD);
    }

    private static int widest(String text, TextStyle st, int width) {
        int w = 0;
        String[] wrapped = text == null ? new String[0] : create(text, st, width);
        for (int i = 0; i < wrapped.length; i++) {
            w = Math.max(w, st.stringWidth(wrapped[i]));
        }
        return w;
    }

    /** Height the view needs at width w, at most maxHeight. */
    public int measureHeight(int w, int maxHeight) {
        // Keeps w and maxHeight as the view's size, so layout wraps and fits at them.
        width = w;
        height = maxHeight;
        layout();
        // With PAD 4, a title of 20 and content of 50 give 78.
        return Math.min(maxHeight, 2 * PAD + titleH + contentH);
    }

    /** Sizes the view to width x height at the origin; flag is false at every caller. */
    public void setPosition(int width, int height, boolean flag) {
        setBounds(0, 0, width, height);
    }

    private void layout() {
        int cw = width - 2 * PAD;
        int lh = lineHeight();
        titleLines = title == null ? new String[0] : create(title, style(0), cw);
        titleH = titleLines.length * (style(0).getHeight() + 1) + (titleImage == null ? 0 : titleImage.getHeight())
                + graphic(null, null, mesh, 0, 0, 0, 0, false);
        titleH += titleH > 0 ? PAD : 0;
        contentH = 0;
        for (int i = 0; i < count; i++) {
            rowY[i] = contentH;
            rowH[i] = 0;
            if (kinds[i] >= 0) {
                // Paragraphs wrap in the entry style, other entries in the selected style;
                // two-text and textless entries take one empty line.
                lines[i] = texts[i] == null || kinds[i] == 3 ? new String[]{""} : create(texts[i], style(kinds[i] == 4 ? 1 : 2), cw);
                int h = Math.max(lines[i].length * lh, graphic(null, images[i], meshes[i], 0, 0, 0, 0, false));
                if (kinds[i] == 1) {
                    // Measured at the current option, so a value change needs refresh.
                    h += Math.max(Math.max(lh, leftWidth), graphic(null, optionImages[i], innerMeshes[i], values[i], 0, 0, 0, false));
                }
                // Two label lines at line height 12 beside a 10-pixel image give 24; with gap 3
                // the row is 29.
                rowH[i] = h + gaps[i] + 2;
                contentH += rowH[i];
            }
        }
        // a view reaching the bottom of the screen keeps clear of the soft-key bar
        area = height - 2 * PAD - titleH - (top + height >= GameEngine.getHeight() ? GameEngine.getBarHeight() : 0);
        if (contentH > area) {
            // Room for the up and down arrows comes out of the list once it scrolls.
            area -= topWidth + bottomWidth;
        }
    }

    /** Scrolls so that entry i shows, keeping the scroll within the content. */
    private void reveal(int i) {
        if (selectable(i)) {
            // Only selectable entries pull the scroll; a row taller than area shows its bottom.
            scroll = Math.min(scroll, rowY[i]);
            scroll = Math.max(scroll, rowY[i] + rowH[i] - area);
        }
        // Content that fits gives a negative limit here, so scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, contentH - area));
    }

    private boolean selectable(int i) {
        // A choice is selectable without a link; paragraphs and empty slots never are.
        return i >= 0 && i < count && locked[i] == 0 && (kinds[i] == 1 || kinds[i] >= 0 && kinds[i] != 4 && links[i] != -1);
    }

    private int lineHeight() {
        // Uses the taller of the entry and selected styles, so selecting an entry does not move
        // the rows.
        return Math.max(style(1).getHeight(), style(2).getHeight()) + 1;
    }

    private TextStyle style(int k) {
        // Per-view style, then the shared static one, then plain.
        TextStyle s = styles[k] != null ? styles[k] : k == 0 ? titleStyle : k == 1 ? bodyStyle : boldStyle;
        return s != null ? s : plain();
    }

    /** The style used where no shared style was made: the default font in black. */
    private static TextStyle plain() {
        try {
            if (plain == null) {
                // If the constructor throws, plain stays null and is tried again on the next call.
                plain = new TextStyle(null, null, null, 0, -1);
            }
        } catch (IOException e) {
        }
        return plain;
    }

    /** Puts the view's two commands on the soft keys. */
    private void commands() {
        GameEngine.setSoftKey(softKeys[0], 0);
        GameEngine.setSoftKey(softKeys[1], 1);
    }
}
