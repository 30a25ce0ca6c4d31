/*
 * Drives full matches through the running game with the Phone harness, from the title to the fight
 * screen, and reads the fighters, canvas and AI from MatchCanvas's statics. Shared helpers give
 * each case a known starting point. face waits until both fighters stand and then places them,
 * keys taps codes with set frame gaps, and decidedFight sets a round count and holds the AI back.
 * Background watchers started with Phone.watch sample game state every millisecond while the test
 * thread presses keys, which catches brief states such as banners and hit sparks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.GameMidlet;

/** The battle, played from the title through the game's own screens and frame loop. */
public class FightTest {
	/**
	 * The mode index passed to Phone.fight: the free fight or practice entry.
	 */
	static final int FREE = 0, PRACTICE = 1;

	static Fighter player() {
		return MatchCanvas.instance.fighters[0];
	}

	static Fighter opponent() {
		return MatchCanvas.instance.fighters[1];
	}

	/** Places the fighters facing each other, the given gap between their sprites, both standing. */
	static void face(int gap) {
		Phone.waitFor("both standing (" + player().currentState + ", " + opponent().currentState + ")", 5000, new Phone.Check() {
			public boolean ok() {
				return player().currentState == 0 && opponent().currentState == 0;
			}
		});
		player().posX = 60;
		// The posX values differ by 60 plus the gap; gap 0 puts them 60 apart.
		opponent().posX = 60 + 30 + gap + 30;
		// Two frames let the game loop apply the new positions before anything else happens.
		Phone.frames(2);
	}

	static void waitState(final Fighter f, final int state) {
		Phone.waitFor("state " + state + " (now " + f.currentState + ")", 3000, new Phone.Check() {
			public boolean ok() {
				return f.currentState == state;
			}
		});
	}

	/**
	 * Each key is held for two frames, then released for one, so successive taps are seen as
	 * separate presses.
	 */
	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			Phone.down(codes[i]);
			Phone.frames(2);
			Phone.up(codes[i]);
			Phone.frames(1);
		}
	}

	/** Waits until MatchCanvas.roundStatus has the value. */
	static void roundStatus(String what, final int status) {
		Phone.waitFor(what, 15000, new Phone.Check() {
			public boolean ok() {
				return MatchCanvas.instance.roundStatus == status;
			}
		});
	}

	/** A free fight of the given rounds setting with the AI held back, so the test decides it. */
	static MatchCanvas decidedFight(int rounds, int first, int second) {
		Phone.boot();
		// The rounds setting is written to savedOpponent before the fight loads.
		GameScreen.savedOpponent = (byte) rounds;
		MatchCanvas canvas = Phone.fight(FREE, first, second);
		MatchCanvas.aiController.disabled = 1;
		face(0);
		return canvas;
	}

	/** Practice mode refills the player's meter from the start; waits until that is done. */
	static void meterFull(final Fighter f) {
		Phone.waitFor("a full meter", 3000, new Phone.Check() {
			public boolean ok() {
				// 90 is the meter cap that practice mode refills to.
				return f.meter == 90;
			}
		});
		Phone.frames(2);
	}

	/**
	 * Presses the keys and returns the move entry of the first effect the fighter then shows, and
	 * the fighter's state at that moment.
	 */
	static int[] effectOf(final Fighter f, int... codes) {
		// Slot 0 holds the effect's move entry and slot 1 the fighter's state; -1 means nothing
		// has been seen yet.
		final int[] seen = { -1, -1 };
		// The watcher gives up 20 game frames after the start, so a missed effect returns -1
		// instead of hanging.
		final long end = MatchCanvas.instance.frameCounter + 20;
		Phone.watch(new Runnable() {
			public void run() {
				while (seen[0] == -1 && MatchCanvas.instance.frameCounter < end) {
					// A snapshot, because the game thread adds and removes animations while this
					// loop reads them.
					Object[] shown = f.animations.toArray();
					if (shown.length > 0) {
						// The hit sets the reaction right after it adds the effect.
						Phone.sleep(5);
						seen[1] = f.currentState;
						seen[0] = Phone.getInt(shown[0], "dataIndex");
					}
					Phone.sleep(1);
				}
			}
		});
		keys(codes);
		Phone.waitFor("an effect", 2000, new Phone.Check() {
			public boolean ok() {
				return seen[0] != -1 || MatchCanvas.instance.frameCounter >= end;
			}
		});
		return seen;
	}

	@Test
	public void roundIntroUncoversShowsBannersThenStartsTheClock() {
		Phone.boot();
		GameScreen.savedLevel = 0;
		final List<String> banners = new ArrayList<String>();
		final boolean[] inputBeforeStart = new boolean[1];
		Phone.watch(new Runnable() {
			public void run() {
				while (MatchCanvas.keyHistory == null || !MatchCanvas.keyHistory.enabled) {
					Object text = Phone.get(MatchCanvas.class, "bannerText");
					boolean intro = Phone.screen() == -2 && MatchCanvas.instance.roundStatus == 1 && MatchCanvas.instance.subState > 0;
					if (intro && (banners.isEmpty() || !banners.get(banners.size() - 1).equals(text))) {
						banners.add((String) text);
					}
					// Records whether the AI was ever active before the key history was enabled,
					// that is, before the round began.
					inputBeforeStart[0] |= MatchCanvas.aiController != null && MatchCanvas.aiController.active;
					Phone.sleep(1);
				}
			}
		});
		MatchCanvas canvas = Phone.fight(FREE, 0, 1);
		// The previous banner may still stand for a moment when the first one opens.
		assertEquals("[第1局, 准备, 开始]", banners.subList(banners.size() - 3, banners.size()).toString());
		assertFalse(inputBeforeStart[0]);
		assertTrue(MatchCanvas.aiController.active);
		int start = canvas.roundTimer;
		// The clock starts at or below 60000 and within 2000 of it.
		assertTrue(start <= 60000 && start > 58000);
		Phone.sleep(300);
		assertTrue(canvas.roundTimer < start - 200);
	}

	@Test
	public void playerControlsFollowTheHelpText() {
		Phone.fight(PRACTICE, 0, 1);
		Fighter me = player();
		Object[][] moves = {
				{ new int[] { '5' }, 7 }, { new int[] { '8' }, 8 }, { new int[] { '0', '5' }, 9 },
				{ new int[] { '0', '8' }, 0x0A }, { new int[] { '0', '9' }, 0x0B }, { new int[] { '2' }, 6 },
				{ new int[] { Phone.UP }, 6 }, { new int[] { '1' }, 0x21 }, { new int[] { '3' }, 0x20 },
				{ new int[] { '4', '6', '5' }, 0x1A }, { new int[] { '8', '6', '5' }, 0x1B },
				{ new int[] { '8', '6', '8', '4', '5' }, 0x1C }, { new int[] { '4', '4' }, 4 } };
		meterFull(me);
		for (int i = 0; i < moves.length; i++) {
			face(60);
			me.meter = 90;
			keys((int[]) moves[i][0]);
			int state = ((Integer) moves[i][1]).intValue();
			waitState(me, state);
			// Only states 0x1A to 0x1C cost 30, so the meter drops from 90 to 60 for a special and
			// stays at 90 otherwise.
			assertEquals("a special costs 30", state >= 0x1A && state <= 0x1C ? 60 : 90, me.meter);
		}

		// Each held key paired with the state it must keep while held; only the first two, the
		// walks, also move posX.
		int[][] held = { { '6', 1 }, { '4', 3 }, { Phone.DOWN, 0x19 }, { '7', 0x12 } };
		for (int i = 0; i < held.length; i++) {
			face(60);
			int x = me.posX;
			Phone.down(held[i][0]);
			waitState(me, held[i][1]);
			Phone.frames(4);
			assertEquals("held", held[i][1], me.currentState);
			Phone.up(held[i][0]);
			waitState(me, 0);
			if (i < 2) {
				assertTrue("walks", i == 0 ? me.posX > x : me.posX < x);
			}
		}

		face(60);
		// Tapping 6 and then holding it gives state 2 instead of the walk.
		keys('6');
		Phone.down('6');
		waitState(me, 2);
		Phone.up('6');

		face(60);
		keys('2', '5');
		// A punch pressed during a jump is queued as the air punch 0x0C.
		assertEquals("a punch in a jump attacks in the air", 0x0C, me.nextState);
		face(60);
		keys(Phone.UP, '8');
		assertEquals(0x0D, me.nextState);

		face(60);
		// Holding back while the opponent attacks gives the standing guard 0x11.
		opponent().requestState(7);
		Phone.down('4');
		waitState(me, 0x11);
		Phone.up('4');
	}

	@Test
	public void hitsTakeHealthGiveMeterShowSparksKnockDownAndPush() {
		MatchCanvas canvas = Phone.fight(PRACTICE, 0, 1);
		Fighter me = player(), him = opponent();
		meterFull(me);
		face(0);
		me.meter = 10;
		// A punch at gap 0 shows spark 0x1D and reaction 0x13. The defender drops from 100 to 94
		// and gains 12 meter, and the attacker's meter goes from 10 to 34.
		assertArrayEquals(new int[] { him.moveIndex[0x1D], 0x13 }, effectOf(him, '5'));
		assertEquals(94, him.health);
		assertEquals(10 + 24, me.meter);
		assertEquals(12, him.meter);

		face(0);
		him.requestState(0x11);
		assertArrayEquals("guard spark", new int[] { him.moveIndex[0x1F], 0x11 }, effectOf(him, '5'));
		assertEquals(94, him.health);
		him.requestState(0);

		face(0);
		// This attack knocks down: state 0x16, then 0x17, then back up, and it takes 8 more
		// health, leaving 86.
		keys('0', '9');
		waitState(him, 0x16);
		assertEquals(94 - 8, him.health);
		waitState(him, 0x17);
		waitState(him, 0);

		face(0);
		// A punch on a jumping opponent also knocks it down.
		him.requestState(6);
		keys('5');
		waitState(him, 0x16);
		waitState(him, 0);

		// Walking into the opponent pushes: the bodies never overlap, and the camera follows.
		face(20);
		Phone.down('6');
		Phone.frames(20);
		Phone.up('6');
		// The bodies are taken as 25 wide on each side of posX, so the centers stay at least 50
		// apart.
		assertTrue(me.posX + 25 <= him.posX - 25);
		int middle = (me.posX + him.posX) / 2 - 88;
		// The camera's scrollX tracks the midpoint minus 88, clamped at 0, within 6.
		assertTrue(Math.abs(canvas.camera.scrollX - Math.max(0, middle)) <= 6);
	}

	@Test
	public void aiOpponentPlaysAtTheChosenDifficulty() {
		Phone.boot();
		for (int difficulty = 0; difficulty < 2; difficulty++) {
			GameScreen.savedDifficulty = (byte) difficulty;
			Phone.fight(FREE, 0, 2);
			// Difficulty 0 gives AI level 0, and difficulty 1 gives level 6.
			assertEquals(difficulty == 0 ? 0 : 6, MatchCanvas.aiController.level);
			assertEquals(0, MatchCanvas.aiController.disabled);
			final Fighter him = opponent();
			final int x = him.posX;
			Phone.waitFor("the opponent to act", 10000, new Phone.Check() {
				public boolean ok() {
					return him.currentState != 0 || him.posX != x;
				}
			});
			Phone.toTitle();
		}
	}

	@Test
	public void practiceModeHasNoIntroNoClockAndRefills() {
		Phone.boot();
		final List<Integer> statuses = new ArrayList<Integer>();
		Phone.watch(new Runnable() {
			public void run() {
				while (MatchCanvas.keyHistory == null || !MatchCanvas.keyHistory.enabled) {
					if (Phone.screen() == -2 && MatchCanvas.instance.roundStatus == 1) {
						statuses.add(Integer.valueOf(MatchCanvas.instance.subState));
					}
					Phone.sleep(1);
				}
			}
		});
		MatchCanvas canvas = Phone.fight(PRACTICE, 0, 1);
		for (int i = 0; i < statuses.size(); i++) {
			// Practice skips the intro, so every sampled subState during round status 1 is already
			// 4.
			assertEquals("the intro goes straight to the fight", 4, statuses.get(i).intValue());
		}
		assertEquals(1, MatchCanvas.aiController.disabled);
		opponent().health = 0;
		player().meter = 0;
		Phone.frames(15);
		// Within 15 frames practice restores the opponent's health to 100 and the player's meter
		// to 90, with the clock at 0 and round status 2.
		assertEquals(100, opponent().health);
		assertEquals(90, player().meter);
		assertEquals(0, canvas.roundTimer);
		assertEquals(2, canvas.roundStatus);
	}

	@Test
	public void roundsEndByKnockoutOrTimeAndTheNextOneResets() {
		final MatchCanvas canvas = decidedFight(1, 0, 1);
		player().health = 50;
		opponent().health = 1;
		keys('5');
		Phone.waitFor("the knockout flash", 2000, new Phone.Check() {
			public boolean ok() {
				return (Boolean) Phone.get(canvas, "knockoutFlash");
			}
		});
		// Status 4 follows the knockout, and status 2 marks the start of the next round.
		roundStatus("胜利", 4);
		roundStatus("round 2", 2);
		assertEquals(2, canvas.roundNumber);
		assertEquals(1, player().roundsWon);
		assertEquals(0, opponent().roundsWon);
		assertEquals(100, player().health);
		assertEquals(100, opponent().health);
		assertEquals(0, player().facing);
		assertEquals(1, opponent().facing);

		opponent().health = 40;
		canvas.roundTimer = 200;
		// With 200 ms left the clock runs out; the player, back at 100 health, leads the
		// opponent's 40 and wins round 2.
		roundStatus("时间到", 3);
		roundStatus("round 3", 2);
		assertEquals(2, player().roundsWon);
		assertEquals(60000, GameScreen.timeLimits[GameScreen.savedLevel]);
		// The new round's clock is reset toward the 60000 limit.
		assertTrue(canvas.roundTimer > 50000);
	}

	@Test
	public void matchEndShowsTheResultThenAnyKeyOpensFightSelect() {
		final MatchCanvas canvas = decidedFight(0, 1, 2);
		opponent().health = 1;
		keys('5');
		Phone.waitForScreen(6);
		// With rounds setting 0, the match ends once the player has won roundCounts[0] rounds.
		assertEquals(GameScreen.roundCounts[0], player().roundsWon);
		Phone.tap('1');
		Phone.waitForScreen(5);
		// Leaving the result screen clears the canvas's fighters.
		assertNull(canvas.fighters[0]);
	}

	@Test
	public void pauseMenuFreezesTheBattleAndResumesHelpsOrExits() throws Exception {
		final MatchCanvas canvas = Phone.fight(FREE, 0, 1);
		MatchCanvas.aiController.disabled = 1;
		// BACK opens the pause screen 4 and freezes the round.
		Phone.tap(Phone.BACK);
		assertEquals(4, Phone.screen());
		assertTrue(canvas.paused);
		int clock = canvas.roundTimer;
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.OK);
		assertTrue(MatchCanvas.currentScreen.helpShown);
		Phone.tap(Phone.BACK);
		assertFalse(MatchCanvas.currentScreen.helpShown);
		// The clock has not moved while paused, even with help opened and closed.
		assertEquals(clock, canvas.roundTimer);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.OK);
		assertEquals(-2, Phone.screen());
		assertFalse(canvas.paused);
		Phone.frames(5);
		assertTrue(canvas.roundTimer < clock);

		// Pausing the app from outside also shows the pause screen; after startApp, OK resumes.
		GameMidlet.instance.pauseApp();
		assertEquals(4, Phone.screen());
		GameMidlet.instance.startApp();
		Phone.tap(Phone.OK);
		assertEquals(-2, Phone.screen());

		canvas.hideNotify();
		assertEquals(4, Phone.screen());
		canvas.showNotify();
		// The third entry of the pause menu asks to exit, and OK confirms it and returns to the
		// title.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.OK);
		assertTrue(MatchCanvas.currentScreen.exitConfirm);
		Phone.tap(Phone.OK);
		Phone.waitForScreen(1);
	}
}
