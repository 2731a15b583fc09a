import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The best-scores board of cells 32 and 39: one table per game mode, the best runs first. Page 0
 * lists the tables, page 1 shows one table; DCWall3D steps and paints the pages. The board keeps
 * itself in record "board".
 */
public class Board {
    /** [0] tables (modes 1-4), [1] rows per table, [2] table of the detail page, [3] page: 0 list, 1 detail, -7 left. */
    public static int[] dims = {4, 5, 0, 0};
    /** [table][0] the table's title, in the current language once buildPages ran. */
    public static String[][] labels = new String[4][1];
    /**
     * [table][layer][row], best first: layer 0 points, layer 1 the level or stage the run reached,
     * numbered as the results show it.
     */
    public static int[][][] cells = new int[4][2][5];
    public MenuItem[] pages;
    public MenuItem currentPage;
    /** Per page, the page key 5 goes back to; -7 leaves the board. */
    public int[] pageStates;

    static {
        // 40 ints, per table 5 points then 5 reach values, in save's order; no record keeps all
        // zeros, a short one keeps what was read before the exception.
        byte[] b = GameEngine.readRecord("board");
        if (b != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                for (int t = 0; t < 4; t++) {
                    for (int i = 0; i < 10; i++) {
                        // i / 5 is the layer, i % 5 the row: i 7 is layer 1, row 2.
                        cells[t][i / 5][i % 5] = in.readInt();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /** Clears the layers resetProgress leaves and writes the board. */
    public static void reset() {
        // Only layer 1, the reach, is zeroed; points stay.
        for (int t = 0; t < dims[0]; t++) {
            for (int i = 0; i < dims[1]; i++) {
                cells[t][1][i] = 0;
            }
        }
        save();
    }

    /** Rows from row (1-based) to the last of table t, one line each: rank, points, reach. */
    public static String getLabel(int t, int row) {
        StringBuffer s = new StringBuffer();
        // Row 1 lists the whole table; a row past dims[1] gives an empty string.
        for (int i = row - 1; i < dims[1]; i++) {
            s.append(i + 1).append(".  ").append(cells[t][0][i]).append("  (").append(cells[t][1][i]).append(")\n");
        }
        return s.toString();
    }

    /** Enters a finished run of table t at its rank, if it makes the table, and writes the board. */
    public static void record(int t, int points, int reached) {
        int[] p = cells[t][0];
        int[] r = cells[t][1];
        for (int i = 0; i < dims[1]; i++) {
            // Strictly greater: a tie ranks below the earlier run, and a run not above the last
            // row is dropped without a save.
            if (points > p[i]) {
                // Shifts rows i and below down one and the last row falls off: i 1 moves rows 1-3
                // to 2-4.
                System.arraycopy(p, i, p, i + 1, dims[1] - 1 - i);
                System.arraycopy(r, i, r, i + 1, dims[1] - 1 - i);
                p[i] = points;
                r[i] = reached;
                save();
                return;
            }
        }
    }

    /** Writes record "board", unless the hidden mode is on: then nothing is saved. */
    private static void save() {
        if (GameLogic.cheatMode) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            // All 4 tables and 5 rows whatever dims holds, so the record is always 160 bytes, as
            // the loader reads it.
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < 10; i++) {
                    out.writeInt(cells[t][i / 5][i % 5]);
                }
            }
        } catch (IOException e) {
        }
        GameEngine.writeRecord("board", b.toByteArray());
    }

    /** Builds the list page (one entry per table, its link the table) and the empty detail page. */
    public void buildPages() {
        MenuItem list = new MenuItem();
        list.setLayout(0, dims[0], 0);
        list.setText(GameEngine.getString(786492), null);
        for (int t = 0; t < dims[0]; t++) {
            // The four table titles are consecutive string ids from 786438.
            labels[t][0] = GameEngine.getString(786438 + t);
            list.addItem(t, 0, labels[t][0], null, t);
        }
        list.softKeys[0] = 2;
        list.softKeys[1] = 5;
        list.setPosition(GameEngine.getWidth(), GameEngine.getHeight(), false);
        MenuItem detail = new MenuItem();
        detail.setLayout(0, 1, 0);
        detail.softKeys[1] = 5;
        pages = new MenuItem[]{list, detail};
        // Back from the list leaves the board; back from the detail returns to the list.
        pageStates = new int[]{-7, 0};
        currentPage = null;
    }
}
