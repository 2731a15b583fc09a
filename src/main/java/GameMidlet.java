import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game loop driven by callSerially rather than a dedicated thread: each run does one tick and
 * queues the next.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

	private long lastTickMillis;
	private int tickIndex, accumulatedTime, frameTimes[];
	private boolean started, initialized;
	protected boolean destroyRequested;
	private boolean destroyed;
	private boolean paused;
	private boolean resumePending;
	private boolean redrawQueued;
	
	static GameMidlet instance;
	static boolean skipTick;

	protected GameMidlet() {
		instance = this;
		GameEngine.attach(this);
	}

	// Game Loop
	public void run() {
		try {
			if (!initialized) {
				frameTimes = new int[8];
				resetTiming();
				
				GameEngine.initialize();

				setState(2);
				initialized = true;
			}

			if (resumePending) {
				setState(1);
				GameEngine.runPhase(1);

				paused = false;
				resumePending = false;

				GameEngine.flush();
			}

			if (!paused && !destroyRequested) {
				// Calculate elapsed time
				long now = System.currentTimeMillis();
				int elapsed = (int) (now - lastTickMillis);
				lastTickMillis = now;

				// Cap at 500ms, store in buffer, average over the last 8 frames
				accumulatedTime -= Math.min(frameTimes[tickIndex], 500);
				accumulatedTime += Math.min(elapsed, 500);
				frameTimes[tickIndex] = elapsed;
				// Mask wraps 0..7; the buffer size must stay a power of two.
				tickIndex = (tickIndex + 1) & 7;

				// Starting from the reset, 320 / 8 gives an average of 40 ms.
				int ticks = accumulatedTime >> 3; // Divide by 8

				if (!skipTick) {
					AdHandler timer = GameEngine.getTimer();
					// tickIndex has already advanced, so the newest sample is one slot behind it.
					int lastIdx = tickIndex - 1;
					if (lastIdx < 0) lastIdx = 7;
					
					int lastTime = frameTimes[lastIdx];
					
					if (timer.active && timer.duration != 0) {
						// Uses the raw, uncapped frame time, so a long stall can expire the timer
						// at once.
						timer.elapsed += lastTime;
						if (timer.elapsed > timer.duration) {
							timer.state = 1;
							timer.active = false;
							instance.setState(5);
						}
					}
				}
				// skipTick suppresses the timer for one tick only.
				skipTick = false;

				// Advance the game by the averaged frame time
				step(ticks);

				GameEngine.runPhase(2);

				GameEngine.flush();

			}
			
			// Yield CPU
			Thread.sleep(1);
		} catch (Exception e) {
			// Catch errors to keep app alive
		} finally {
			// Requeueing stops on pause or destroy, unless startApp asked to resume meanwhile;
			// clearing redrawQueued lets startApp queue the loop again. Both are decided under
			// the lock startApp takes, so neither side misses the other.
			synchronized (this) {
				if (!destroyRequested && (!paused || resumePending)) {
					Display.getDisplay(this).callSerially(this); // Loop again
				} else {
					redrawQueued = false;
				}
			}
		}

		// Reached from the final run after a destroy request, unless destroyApp was already
		// unconditional.
		if (destroyRequested && !destroyed) {
			GameEngine.stopAll();
			GameEngine.releaseResources();
			setState(3); //QUITTING
			notifyDestroyed();
		}
	}

	/** MIDP Lifecycle Methods **/
	protected void destroyApp(boolean unconditional) {
		GameEngine.stopAll();
		GameEngine.releaseResources();
		// An unconditional destroy marks the MIDlet destroyed so run does not notify a second
		// time.
		destroyed = unconditional;
		destroyRequested = true;
		
		if (unconditional) {
			setState(3); // Force quit
		}
	}

	protected void pauseApp() {
		if (!paused) {
			GameEngine.saveState();
			GameEngine.stopAll();
			setState(0); // Pause State
			GameEngine.runPhase(0);
			paused = true;
		}
	}

	protected void startApp() {
		if (started && paused) {
			// Resuming from Pause
			lastTickMillis = System.currentTimeMillis();
			resumePending = true;
			synchronized (this) {
				// redrawQueued guards against a second loop being queued while one is still
				// pending.
				if (paused && !redrawQueued) {
					redrawQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		} else if (!started) {
			// First Start
			GameEngine.setVisible(true);
			synchronized (this) {
				if (!redrawQueued) {
					redrawQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			started = true;
		}
	}

	// Hands the URL to the platform, then shuts the MIDlet down
	public static boolean launchUrl(String url) {
		try {
			instance.platformRequest(url);
			// Destroy is only requested; run performs the shutdown on its next pass.
			instance.destroyApp(false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Abstract Methods for Subclasses **/
	public abstract void paint(Graphics g);

	public abstract void step(int ticks);

	public abstract void onEvent(int key, int repeat);

	public abstract void setState(int state);

	public abstract String[][] getStrings();

	public abstract String getString(int index);

	/** Reset Timing Buffer **/
	protected final void resetTiming() {
		lastTickMillis = System.currentTimeMillis();
		tickIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40; // Target 40ms (25 FPS)
		}
		// Must equal the sum of the eight seeded samples, or the average drifts.
		accumulatedTime = 40 * 8;
	}
}
