/**
 * The load jobs MenuNavigator waits for after building a cell's views. Every image and shape is
 * loaded when a view is built (Assets), so no job is ever queued and the wait is skipped.
 */
public class AssetLoader {
    /** Runs the next queued job; there is none. */
    public static void processNext() {
    }

    /** Jobs still queued: none. */
    public static int pendingCount() {
        // Zero ends any wait-until-empty loop on its first check.
        return 0;
    }
}
