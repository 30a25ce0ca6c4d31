/*
 * Checks Animation's frame sequence and how its owner removes it when it ends. The first case
 * covers a start delay of two empty frames, per-step timers, an end sentinel of -1 that persists,
 * and the owner's tick removing an ended animation. The second case fires a projectile from the
 * move entry behind special 0x1A and checks that its boxes advance 8 per frame, mirrored when the
 * owner faces left.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Animation: the start delay, the step timers and movement, and the end sentinel. */
public class AnimationTest {
	private Fighter owner;

	@Before
	public void setUp() throws Exception {
		owner = new Duel().left;
	}

	@Test
	public void delayThenStepsByTheirTimersThenTheEndSentinel() {
		// A delay of 2 makes the first two nextFrame calls return null with no boxes yet.
		Animation spark = new Animation(owner, owner.moveIndex[0x1D], 2, 0, 0, 100, 150, false);
		assertNull(spark.nextFrame());
		assertNull(spark.nextFrame());
		assertEquals(0, spark.getQuads().size());
		int[] first = spark.nextFrame();
		// The owner position 100,150 comes out as 95,140 in the first step.
		assertEquals(95, first[1]);
		assertEquals(140, first[2]);
		assertSame("a timer of 1 holds the step for one more frame", first, spark.nextFrame());
		assertNotSame(first, spark.nextFrame());
		spark.nextFrame();
		assertEquals(-1, spark.nextFrame()[0]);
		assertEquals("and stays ended", -1, spark.nextFrame()[0]);
		assertEquals("with no boxes", 0, spark.getQuads().size());

		// With no delay, six ticks are enough for the owner to play this effect out and remove it
		// from its list.
		owner.animations.addElement(new Animation(owner, owner.moveIndex[0x1D], 0, 0, 0, 100, 150, false));
		for (int i = 0; i < 6; i++) {
			owner.tick();
		}
		assertEquals("the owner drops an ended animation", 0, owner.animations.size());
	}

	@Test
	public void aProjectileMovesForwardWithItsBoxes() {
		// The projectile's move entry is the low 7 bits of the first byte of the first frame event
		// recorded for state 0x1A.
		int entry = Fighter.intToBytes(((int[]) owner.frameEvents.get(Integer.valueOf(0x1A)))[0])[0] & 0x7F;
		Animation shot = new Animation(owner, entry, 0, 30, 0, 100, 182, true);
		shot.nextFrame();
		int[] box = (int[]) shot.getQuads().elementAt(0);
		shot.nextFrame();
		int[] next = (int[]) shot.getQuads().elementAt(0);
		assertEquals(8, next[0] - box[0]);
		assertEquals(box[1], next[1]);
		assertEquals(1, shot.countDrawableFrames());
		// The same entry gives 1 drawable frame with the last argument true and 16 with it false.
		assertEquals(16, new Animation(owner, entry, 0, 30, 0, 100, 182, false).countDrawableFrames());

		owner.flipFacing();
		Animation back = new Animation(owner, entry, 0, 30, 0, 100, 182, true);
		back.nextFrame();
		int[] mirrored = (int[]) back.getQuads().elementAt(0);
		back.nextFrame();
		assertEquals(-8, ((int[]) back.getQuads().elementAt(0))[0] - mirrored[0]);
		assertTrue("in front of a fighter facing left", mirrored[2] <= 100 - 30);
	}
}
