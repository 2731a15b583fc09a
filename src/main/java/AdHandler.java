/**
 * Stand-in for the ad service, which is absent: an ad screen handler with ads off, and, as
 * GameEngine.getTimer(), the frame timer GameMidlet.run advances (active, duration, elapsed;
 * state 1 once it ran out). Nothing is enabled or loaded, no placement is shown and every ad
 * cell passes at once.
 */
public class AdHandler {
    /**
     * active, duration, elapsed and state are the frame timer's fields; state stays 0, the int
     * default, until the timer runs out.
     */
    public boolean active;
    public int duration;
    public int elapsed;
    public int state;
    /**
     * Both start false and nothing in this class sets them, so ad entry and placements stay off.
     */
    public boolean enabled;
    public boolean loaded;
    /** The view shown while an ad loads; none without an ad service. */
    public MenuItem view;

    /** Whether ad placement id is shown: never. */
    public boolean check(int id) { return false; }

    /** Whether ad placement id is loading: never. */
    public boolean isActive(int id) { return false; }

    /** 0 keeps an ad cell open; 2 closes it at once without the "ad seen" state 4. */
    public int handleKey(int delta) { return 2; }

    /** The main menu's ad entry text; null hides the entry. */
    public String getAdText() { return null; }

    /** Nothing to build without an ad service. */
    public void buildDialog() {}
}
