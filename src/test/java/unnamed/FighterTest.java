/*
 * Checks Fighter's own rules on a fresh Duel, stepping both fighters frame by frame without the
 * game loop. The cases cover canTransition and requestState queuing, meter cost and cap, damage
 * clamped to remaining health, which attack levels get past which guard, projectile damage, edge
 * clamping, knockdown immunity and the facing swap after a jump over the opponent. Duel.play
 * starts a move and runs it until the fighter is idle again, or for at most 60 frames.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Fighter's rules: transitions, meter, damage, the hit and guard levels, knockdown, facing. */
public class FighterTest {
	private Duel duel;

	@Before
	public void setUp() throws Exception {
		duel = new Duel();
	}

	@Test
	public void transitionsLeaveMovementFreelyAndAttacksOnlyIntoSpecials() {
		// Idle, movement, guard and crouch states may enter any attack or special.
		byte[] free = { 0, 1, 2, 3, 0x11, 0x12, 0x19 };
		for (int i = 0; i < free.length; i++) {
			assertTrue(Fighter.canTransition(free[i], (byte) 7));
			assertTrue(Fighter.canTransition(free[i], (byte) 0x1C));
		}
		assertTrue(Fighter.canTransition((byte) 7, (byte) 0x1A));
		assertTrue(Fighter.canTransition((byte) 0x0A, (byte) 0x1C));
		assertFalse(Fighter.canTransition((byte) 7, (byte) 0));
		assertFalse(Fighter.canTransition((byte) 7, (byte) 8));
		assertFalse(Fighter.canTransition((byte) 0x0B, (byte) 0x1A));
		assertFalse(Fighter.canTransition((byte) 6, (byte) 7));
		assertFalse(Fighter.canTransition((byte) 0x13, (byte) 0x1A));

		Fighter f = duel.left;
		f.requestState(7);
		// An idle request does not cut a running attack short.
		f.requestState(0);
		assertEquals("an attack plays out", 7, f.currentState);
		f.requestState(6);
		assertEquals(7, f.currentState);
		// setState forces a jump, so a later punch request is queued as the air punch instead of
		// being applied.
		f.setState(6, true);
		f.requestState(7);
		assertEquals("queued as an air punch", 0x0C, f.nextState);
		f.requestState(8);
		assertEquals("the first queued attack is kept", 0x0C, f.nextState);
		assertEquals(6, f.currentState);
	}

	@Test
	public void specialsCostThirtyMeterAndNeedIt() {
		Fighter f = duel.left;
		// With 29 meter the special is refused, and the meter is untouched.
		f.meter = 29;
		f.requestState(0x1A);
		assertEquals(0, f.currentState);
		assertEquals(29, f.meter);
		f.meter = 30;
		f.requestState(7);
		// The punch is cancelled into the special and 30 meter is spent, leaving 0.
		f.requestState(0x1B);
		assertEquals("an attack cancels into a special", 0x1B, f.currentState);
		assertEquals(0, f.meter);
	}

	@Test
	public void hitsTakeWhatIsLeftAndMeterStopsAtNinety() {
		// The hit would add 24 meter, but 80 stops at the cap of 90. Only the 4 health left is
		// taken, so lastDamage is 4.
		duel.left.meter = 80;
		duel.right.health = 4;
		duel.play(duel.left, 7);
		assertEquals(0, duel.right.health);
		assertEquals(4, duel.right.lastDamage);
		assertEquals(90, duel.left.meter);
		assertEquals(12, duel.right.meter);
	}

	@Test
	public void attackLevelsAgainstGuards() {
		// { attack, the defender's guard state, whether it lands }: low attacks break a standing
		// guard, air attacks a crouching one, level 4 everything.
		int[][] cases = { { 7, 0x11, 0 }, { 7, 0x12, 0 }, { 0x0B, 0x11, 1 }, { 0x0B, 0x12, 0 }, { 0x1C, 0x11, 1 },
				{ 0x1C, 0x12, 1 }, { 0x0B, 0x19, 1 } };
		for (int i = 0; i < cases.length; i++) {
			duel.place(0);
			duel.left.meter = 90;
			duel.right.requestState(cases[i][1]);
			duel.play(duel.left, cases[i][0]);
			assertEquals("case " + i, cases[i][2] == 1, duel.right.health < 100);
		}

		// An air punch from a forward jump breaks a crouching guard and does damage.
		duel.place(0);
		duel.right.requestState(0x12);
		// A forward jump followed by a punch gives the air punch, which lands through a crouching
		// guard.
		duel.left.requestState(0x20);
		duel.left.requestState(7);
		duel.until(duel.left, 0, 30);
		assertTrue(duel.right.health < 100);
		duel.place(0);
		duel.right.requestState(0x11);
		duel.left.requestState(6);
		duel.left.requestState(7);
		duel.until(duel.left, 0, 30);
		assertEquals("a standing guard blocks it", 100, duel.right.health);
	}

	@Test
	public void aProjectileDealsTheStepItWasFiredWithAfterItsShooterIsBackToIdle() {
		// Far enough apart that the shooter is back to idle when the shot lands on a crouch.
		duel.place(80);
		duel.left.meter = 30;
		duel.right.requestState(0x19);
		duel.left.requestState(0x1A);
		// Steps until the defender shows reaction 0x15 from the shot, or at most 60 frames.
		for (int i = 0; i < 60 && duel.right.currentState != 0x15; i++) {
			duel.step();
		}
		assertEquals(0, duel.left.currentState);
		// The damage taken equals special1Step, the step that was current when the shot was fired.
		assertEquals(duel.left.special1Step, 100 - duel.right.health);
	}

	@Test
	public void aFighterFacingLeftWalkingOffTheLeftEdgeStopsWithItsSpriteOnTheEdge() {
		// The left fighter is moved far away so only the edge stops the right one.
		duel.left.posX = -100;
		duel.right.posX = 20;
		duel.right.requestState(1);
		duel.step();
		// After one step the walker's posX is clamped to its frame's bounds[0].
		assertEquals(duel.right.getFrameBounds(duel.right.currentFrame)[0], duel.right.posX);
	}

	@Test
	public void aKnockedDownFighterIsImmuneThenGetsUpUnlessOut() {
		// During knockdown five frames of punching do no damage.
		duel.right.beginKnockdown();
		assertEquals(0x16, duel.right.currentState);
		duel.left.requestState(7);
		for (int i = 0; i < 5; i++) {
			duel.step();
		}
		assertEquals(100, duel.right.health);
		duel.until(duel.right, 0, 60);
		assertEquals(0, duel.right.currentState);
		// After getting up the fighter stands at floorY.
		assertEquals(MatchCanvas.floorY, duel.right.posY);

		duel.place(0);
		// With canRestart false the fighter stays in 0x17 instead of getting up.
		duel.right.canRestart = false;
		duel.right.beginKnockdown();
		duel.until(duel.right, 0, 60);
		assertEquals("stays down", 0x17, duel.right.currentState);
	}

	@Test
	public void jumpingOverTheOpponentSwapsBothFacings() {
		duel.place(0);
		// A forward jump at gap 0 lands past the opponent, and both facings swap.
		duel.play(duel.left, 0x20);
		assertEquals(1, duel.left.facing);
		assertEquals(0, duel.right.facing);
		assertTrue(duel.left.posX > duel.right.posX);

		duel.place(0);
		duel.play(duel.left, 6);
		assertEquals("a straight jump stays", 0, duel.left.facing);
	}
}
