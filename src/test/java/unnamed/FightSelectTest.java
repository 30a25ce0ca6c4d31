/*
 * Walks the start-game flow screen by screen with the Phone harness: the mode menu, the roster
 * load, fight select and the fight load. NAME_ASCENDING makes the step1 to step5 methods run in
 * that order. Each method brings the game to a known screen with boot, toTitle or fightSelect
 * before it starts. Static GameScreen fields and MatchCanvas timing are changed here, and each
 * change is undone before the method ends.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 开始游戏: the mode menu, the roster load and fight select, up to the fight load, in step order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightSelectTest {

	@Test
	public void step1ModeMenuChoosesFreeOrPracticeAndBackCloses() {
		Phone.boot();
		GameScreen title = MatchCanvas.currentScreen;
		Phone.tap(Phone.OK);
		assertTrue(title.modeMenuShown);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		// Two downs from the first entry stop at index 1, so the menu has two entries and does not
		// wrap.
		assertEquals("clamps at the last entry", 1, Phone.getInt(title, "modeIndex"));
		Phone.tap(Phone.BACK);
		assertFalse(title.modeMenuShown);

		int plays = GameScreen.playCount;
		Phone.tap(Phone.OK);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.OK);
		assertEquals(2, MatchCanvas.gameMode);
		assertEquals(plays + 1, GameScreen.playCount);
		Phone.waitForScreen(5);
		Phone.toTitle();
		Phone.tap(Phone.OK);
		Phone.tap(Phone.OK);
		assertEquals(0, MatchCanvas.gameMode);
		Phone.waitForScreen(5);
		Phone.toTitle();
	}

	@Test
	public void step2RosterLoadRunsThroughSixEntriesThenFightSelectWithItsMusic() {
		Phone.boot();
		// At the phone's own frame rate the loading screen stands a whole frame before its loader runs.
		MatchCanvas.frameMillis = 75;
		Phone.tap(Phone.OK);
		// A Vector, because the watcher thread adds to it while this thread later reads it.
		final java.util.List<Integer> progress = new java.util.Vector<Integer>();
		final GameScreen[] loading = new GameScreen[1];
		Phone.watch(new Runnable() {
			public void run() {
				while (Phone.screen() != 5) {
					GameScreen s = MatchCanvas.currentScreen;
					if (s != null && s.screenType == 3) {
						loading[0] = s;
						Integer now = Integer.valueOf(Phone.getInt(s, "loadProgress"));
						// Only changes in progress are recorded, so each value appears once.
						if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(now)) {
							progress.add(now);
						}
					}
					Phone.sleep(1);
				}
			}
		});
		Phone.tap(Phone.OK);
		Phone.waitForScreen(5);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue("the bar only grows", progress.get(i) >= progress.get(i - 1));
		}
		// Restores the usual frame time once the load is done.
		MatchCanvas.frameMillis = 25;
		assertNotNull(loading[0]);
		assertFalse((Boolean) Phone.get(loading[0], "loadFailed"));
		// The finished load reports 600, alongside six roster names.
		assertEquals(600, Phone.getInt(loading[0], "loadProgress"));
		assertEquals(6, GameScreen.characterNames.length);
		assertEquals("赤龙", GameScreen.characterNames[0]);
		assertEquals(GameScreen.characterNames[0], GameScreen.characterNames[3]);
		Phone.waitFor("the fight-select music", 2000, new Phone.Check() {
			public boolean ok() {
				return MatchCanvas.instance.currentSoundIndex == 1;
			}
		});
		Phone.toTitle();
	}

	@Test
	public void step3FightSelectBrowsesPicksAndLoadsTheFight() {
		Phone.fightSelect(0);
		GameScreen select = MatchCanvas.currentScreen;
		Phone.tap(Phone.LEFT);
		// LEFT from entry 0 wraps to 5, and digit 6 from 5 wraps to 0; then 6 gives 1, RIGHT 2 and
		// 4 back to 1.
		assertEquals("wraps to the last entry", 5, select.currentIndex);
		Phone.digit(6);
		assertEquals("wraps to the first entry", 0, select.currentIndex);
		Phone.digit(6);
		Phone.tap(Phone.RIGHT);
		assertEquals(2, select.currentIndex);
		Phone.digit(4);
		assertEquals(1, select.currentIndex);

		// Back asks first: back stays, confirm would leave.
		Phone.tap(Phone.BACK);
		assertTrue(select.exitConfirm);
		Phone.tap(Phone.BACK);
		assertFalse(select.exitConfirm);
		assertEquals(5, Phone.screen());

		Phone.digit(5);
		// Digit 5 makes the first pick and FIRE makes the second at the same index.
		assertEquals(1, GameScreen.firstPick);
		Phone.tap(Phone.FIRE);
		assertEquals("the same fighter twice", 1, GameScreen.secondPick);
		Phone.waitForScreen(3);
		// Screen 3 is the loading screen and -2 the fight itself.
		Phone.waitForScreen(-2);
		MatchCanvas canvas = MatchCanvas.instance;
		assertEquals("青影", canvas.fighters[0].characterName);
		assertEquals("青影", canvas.fighters[1].characterName);
		assertEquals(1, canvas.fighters[1].facing);
		assertEquals(176, canvas.camera.background.getWidth());
		assertNotNull(MatchCanvas.keyHistory);
		assertNotNull(MatchCanvas.aiController);
		Phone.awaitRound();
		assertEquals("no music in the fight", -1, canvas.currentSoundIndex);
	}

	@Test
	public void step4ExitPromptConfirmReturnsToTheTitle() {
		Phone.fightSelect(0);
		Phone.tap(Phone.BACK);
		Phone.tap(Phone.OK);
		Phone.waitForScreen(1);
	}

	@Test
	public void step5AFailedLoadStopsOnItsMessageUntilFireReturnsToTheTitle() {
		Phone.boot();
		// Points entry 1 at a file that does not exist and captures stderr; the finally block
		// restores both even if the wait fails.
		String kept = GameScreen.resourcePaths[1];
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream traces = new java.io.ByteArrayOutputStream();
		GameScreen.resourcePaths[1] = "/none.c";
		System.setErr(new java.io.PrintStream(traces, true));
		try {
			Phone.tap(Phone.OK);
			Phone.tap(Phone.OK);
			Phone.waitFor("the load to fail", 5000, new Phone.Check() {
				public boolean ok() {
					GameScreen s = MatchCanvas.currentScreen;
					return s != null && s.screenType == 3 && (Boolean) Phone.get(s, "loadFailed");
				}
			});
			// Twenty more frames give a retrying loader the chance to run again before the traces
			// are counted.
			Phone.frames(20);
		} finally {
			System.setErr(err);
			GameScreen.resourcePaths[1] = kept;
		}
		// Splitting on the marker yields one more piece than its occurrences, so exactly one stack
		// trace means the loader ran once.
		assertEquals("the load runs once", 1, traces.toString().split("openResourceStream\\(").length - 1);
		Phone.tap(Phone.FIRE);
		Phone.waitForScreen(1);
	}
}
