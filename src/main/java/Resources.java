/**
 * Odds and ends of the resource layer; texts, images and data come from GameEngine.
 */
public class Resources {
    /** Text appended to each link entry of the links screen (MenuBuilder passes 2). */
    public static String getSuffix(int id) { return " >"; }

    /** Called on every cell change: lets the garbage collector free the cell left. */
    public static void freeMemory() { System.gc(); }
}
