package unnamed;

import java.lang.reflect.Field;

import app.GameMidlet;

/**
 * Starts app.GameMidlet in MicroEmulator in-process, as org.microemu.app.Headless does, and
 * presses keys on the canvas as the host does. One emulator per test JVM.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, OK = -22;

	private static boolean started;

	static MatchCanvas boot() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--device", System.getProperty("device"), "app.GameMidlet" });
		}
		// A shorter frame runs the frame-counted parts (banners, animations) faster; the round
		// clock still counts milliseconds.
		MatchCanvas.frameMillis = 25;
		toTitle();
		return MatchCanvas.instance;
	}

	/** Back to the title screen from the result, fight-select, battle or pause screen. */
	static void toTitle() {
		if (screen() == -2 && MatchCanvas.keyHistory != null) {
			tap(BACK);
		}
		if (screen() == 6) {
			tap(OK);
			waitForScreen(5);
		}
		if (screen() == 5) {
			tap(BACK);
			tap(OK);
		}
		if (screen() == 4) {
			tap(DOWN);
			tap(DOWN);
			tap(OK);
			tap(OK);
		}
		waitForScreen(1);
		awaitLoader();
	}

	/** The loader that opened a screen still stores the settings and starts the music. */
	static void awaitLoader() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = t.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(GameScreen.class.getName()) && stack[i].getMethodName().equals("run")) {
					try {
						t.join(5000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, long millis, Check check) {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	/** Waits until the given screen type is current (-2 for the battle). */
	static void waitForScreen(final int type) {
		waitFor("screen " + type + " (now " + screen() + ")", 20000, new Check() {
			public boolean ok() {
				return screen() == type;
			}
		});
	}

	static int screen() {
		GameScreen s = MatchCanvas.currentScreen;
		return s == null ? -2 : s.screenType;
	}

	/** Runs a watcher beside the game; it ends with the test JVM. */
	static void watch(Runnable watcher) {
		Thread t = new Thread(watcher);
		t.setDaemon(true);
		t.start();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits the given number of game frames. */
	static void frames(int n) {
		long target = MatchCanvas.instance.frameCounter + n;
		while (MatchCanvas.instance.frameCounter < target && GameMidlet.instance.canvas != null) {
			sleep(2);
		}
	}

	static void down(int key) {
		MatchCanvas.instance.keyPressed(key);
	}

	static void up(int key) {
		MatchCanvas.instance.keyReleased(key);
	}

	/** Presses and releases a key, each held over two frames so the loop sees it once. */
	static void tap(int key) {
		down(key);
		frames(2);
		up(key);
		frames(2);
	}

	static void digit(int d) {
		tap('0' + d);
	}

	static Object get(Object target, String name) {
		try {
			Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** From the title: 开始游戏, the mode (0 free, 1 practice) and the roster load. */
	static MatchCanvas fightSelect(int mode) {
		MatchCanvas canvas = boot();
		tap(OK);
		if (mode == 1) {
			tap(DOWN);
		}
		tap(OK);
		waitForScreen(5);
		return canvas;
	}

	/**
	 * From the title: 开始游戏, the mode (0 free, 1 practice), the roster load, both picks (steps
	 * right from the first entry), the fight load; returns once the round has started.
	 */
	static MatchCanvas fight(int mode, int first, int second) {
		MatchCanvas canvas = fightSelect(mode);
		for (int i = 0; i < first; i++) {
			tap(RIGHT);
		}
		tap(OK);
		for (int i = first; i < second; i++) {
			tap(RIGHT);
		}
		tap(OK);
		awaitRound();
		return canvas;
	}

	/** Waits until the fight has loaded and the round is on. */
	static void awaitRound() {
		waitFor("the round to start", 30000, new Check() {
			public boolean ok() {
				return screen() == -2 && MatchCanvas.keyHistory != null && MatchCanvas.keyHistory.enabled;
			}
		});
	}
}
