/**
 * Static fields only; values last as long as the class stays loaded.
 */
public class GameState {
    /** Mode (1-4) of the last run started; after a forward move the main menu selects its entry, menuChoice + 1. */
    public static int menuChoice;
}
