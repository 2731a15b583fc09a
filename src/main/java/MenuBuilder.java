/*
 * Holds shared static menu state and builds the menu's views. buildItems drops the null entries of
 * items and makes one MenuItem for each remaining entry, with a title and a label looked up from
 * the parallel id arrays. It also creates okView and hintView, which share one title. run opens
 * pendingUrl when executed as a Runnable and reports failure through pendingKey.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable {
    static int pendingState;
    static int pendingKey;
    static String pendingUrl;
    static MenuItem titleView;
    static MenuItem hintView;
    static MenuItem okView;
    public static int selectedIndex;
    static int scrollOffset;
    /**
     * One view per non-null entry passed to buildItems, in the same order as itemLabels.
     */
    static MenuItem[] itemViews;
    static Image leftArrow;
    static Image rightArrow;
    static int itemCount;
    static String[] itemLabels;
    static int itemHeight;
    static int[][] gridSizes;

    // pendingKey becomes -1 when the address cannot be opened
    public final void run() {
        if (!GameMidlet.launchUrl(pendingUrl)) {
            pendingKey = -1;
        }
    }

    /**
     * The id arrays are parallel. Each is read for every position of titleIds, and positions in
     * items index the looked-up titles and texts, so items may be no longer than titleIds and the
     * other arrays no shorter.
     */
    public static void buildItems(int[] titleIds, int[] hintIds, int[] bgIds, int[] okIds, String[] items, int width, int height) {
        String[] titles = new String[titleIds.length];
        Image[] bgImgs = new Image[titleIds.length];
        String[] okTexts = new String[titleIds.length];
        Image[] okImgs = new Image[titleIds.length];
        for (int idx = 0; idx < titleIds.length; idx++) {
            titles[idx] = GameEngine.getString(titleIds[idx]);
            bgImgs[idx] = GameEngine.getImage(hintIds[idx]);
            okTexts[idx] = GameEngine.getString(bgIds[idx]);
            okImgs[idx] = GameEngine.getImage(okIds[idx]);
        }
        itemLabels = items;
        itemCount = 0;
        // Non-null entries are counted first so the compacted arrays can be sized exactly; items
        // {"A", null, "B"} gives itemCount 2.
        int count = 0;
        while (count < items.length) {
            if (items[count] != null) {
                itemCount++;
            }
            count++;
        }
        itemHeight = 34;
        int gridWidth = 0;
        // With more than one entry, the widths of both arrow images plus 10 pixels are kept free
        // beside each view. A single entry leaves gridWidth at 0, and its view spans the full
        // screen width.
        if (itemCount > 1) {
            leftArrow = GameEngine.getImage(1179650);
            rightArrow = GameEngine.getImage(1179651);
            gridWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        itemLabels = new String[itemCount];
        itemViews = new MenuItem[itemCount];
        int out = 0;
        // out advances only on non-null entries, so for {"A", null, "B"} view 1 takes its title
        // and label from position 2.
        for (int base = 0; base < items.length; base++) {
            if (items[base] != null) {
                itemLabels[out] = items[base];
                String titleText = null;
                if (titles[base] != null) {
                    titleText = titles[base];
                }
                String labelText = null;
                if (okTexts[base] != null) {
                    // A missing label text stays null instead of becoming the bare suffix.
                    labelText = new StringBuffer().append(okTexts[base]).append(Resources.getSuffix(2)).toString();
                }
                MenuItem view = new MenuItem();
                view.setLayout(1, 2, 0);
                view.setText(titleText, null);
                view.addItem(0, 1, labelText, null, 0);
                view.softKeys[0] = itemHeight;
                view.softKeys[1] = 5;
                view.setPosition(GameEngine.getWidth() - gridWidth, GameEngine.getHeight(), false);
                itemViews[out] = view;
                out++;
            }
        }
        String title = GameEngine.getString(262228);
        okView = new MenuItem();
        okView.setLayout(1, 1, 0);
        okView.setText(title, null);
        okView.addItem(0, 1, GameEngine.getString(262236), null, 0);
        okView.softKeys[0] = 1;
        okView.setPosition(GameEngine.getWidth(), GameEngine.getHeight(), false);
        hintView = new MenuItem();
        hintView.setLayout(1, 1, 0);
        hintView.setText(title, null);
        hintView.addItem(0, 1, GameEngine.getString(262227), null, 0);
        hintView.softKeys[0] = 1;
        hintView.setPosition(GameEngine.getWidth(), GameEngine.getHeight(), false);
    }
}
