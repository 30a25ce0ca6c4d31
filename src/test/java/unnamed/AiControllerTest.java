/*
 * Checks what AiController.decide returns for the right fighter of a fresh Duel: -1 when it must
 * not act, otherwise the state it picks. Each case sets the gap with place, sets the opponent's
 * state and fixes the AI's dice with roll. The AI's random source is a static field shared by
 * every instance, so the original is kept and put back after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AiController: when it stays quiet, and what sets off each of its strategies. */
public class AiControllerTest {
	private Duel duel;
	private AiController ai;
	/**
	 * Captured before any roll so restoreDice can reinstate it; otherwise a fixed roll would carry
	 * into later tests.
	 */
	private final Random dice = AiController.random;

	@Before
	public void setUp() throws Exception {
		duel = new Duel();
		ai = new AiController(duel.right);
		ai.active = true;
	}

	@After
	public void restoreDice() {
		AiController.random = dice;
	}

	/** Every roll of the AI comes out as the given value. */
	private static void roll(final int value) {
		// Only the no-argument nextInt is overridden; other Random methods still draw real random
		// values.
		AiController.random = new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	@Test
	public void inactiveOrDisabledDecidesNothing() {
		duel.place(-10);
		roll(0);
		ai.active = false;
		assertEquals(-1, ai.decide());
		ai.active = true;
		// A nonzero disabled count silences the AI just as active = false does, and an attacking
		// opponent does not change that.
		ai.disabled = 1;
		assertEquals(-1, ai.decide());
		duel.left.requestState(7);
		assertEquals(-1, ai.decide());
	}

	@Test
	public void farApartItWalksAndKeepsThatForAWhile() {
		duel.place(100);
		roll(2);
		assertEquals(1, ai.decide());
		roll(4);
		assertEquals("cached", 1, ai.decide());
		// Moving the cache time back past 2000 ms lets the walk choice expire, so roll 4 now gives
		// 2 instead of the cached 1.
		ai.moveCachedAt -= 2001;
		assertEquals(2, ai.decide());
	}

	@Test
	public void tooCloseItEvades() {
		duel.place(-10);
		roll(0);
		assertEquals(7, ai.decide());
		roll(5);
		assertEquals(4, ai.decide());
	}

	@Test
	public void anAttackInReachIsGuardedHighOrLow() {
		duel.place(5);
		duel.left.requestState(7);
		roll(10);
		assertEquals(0x11, ai.decide());
		roll(3);
		assertEquals("a low roll lets it pass at level 0", 1, ai.decide());
		// At level 6 the same roll of 3 that walked at level 0 now guards.
		ai.level = 6;
		assertEquals(0x11, ai.decide());

		duel.place(5);
		duel.left.requestState(0x0B);
		roll(10);
		assertEquals(0x12, ai.decide());

		duel.place(5);
		// The AI is already guarding high while the opponent is idle, so it answers 0 to drop the
		// guard.
		duel.right.requestState(0x11);
		assertEquals("no threat: the guard is let go", 0, ai.decide());
	}

	@Test
	public void afterTheOpponentsLastHitFrameItCountersInRange() {
		duel.place(10);
		duel.left.requestState(7);
		// frameStep 2 is taken here as the last hit frame of move 7, the point where a counter in
		// range is expected.
		duel.left.frameStep = 2;
		roll(1);
		assertEquals(9, ai.decide());
	}

	@Test
	public void anOpponentBeingHitDrawsASpecialWhenTheMeterAllows() {
		duel.place(100);
		duel.left.setState(0x13, true);
		duel.right.meter = 30;
		roll(0);
		assertEquals(0x1A, ai.decide());
		duel.right.meter = 20;
		roll(2);
		assertEquals("no meter: it only moves", 1, ai.decide());
	}
}
