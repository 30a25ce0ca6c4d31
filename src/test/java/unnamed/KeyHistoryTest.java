/*
 * Checks how KeyHistory turns key presses into fighter states through resolveKey. Held directions
 * repeat on every call, while other keys fire once. Two directions together give a jump or guard
 * that is mirrored by the fighter's facing. Sequences only combine when the gap between presses is
 * under 400 ms and the history has not been cleared.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** KeyHistory: held keys, pairs of directions, and the timing of sequences. */
public class KeyHistoryTest {
	private Fighter fighter;
	private KeyHistory keys;

	@Before
	public void setUp() throws Exception {
		fighter = new Duel().left;
		keys = new KeyHistory(fighter);
		keys.enabled = true;
	}

	@Test
	public void heldKeysRepeatAndOthersFireOnce() {
		keys.press('6');
		// A held walk key answers 1 on every call until released, then 0.
		assertEquals(1, keys.resolveKey());
		assertEquals("still held", 1, keys.resolveKey());
		keys.release('6');
		assertEquals(0, keys.resolveKey());

		keys.press('5');
		// The punch key answers 7 once; the next call gives 0 while it is still held.
		assertEquals(7, keys.resolveKey());
		assertEquals("fires once", 0, keys.resolveKey());
		keys.release('5');

		// While disabled it answers -1, and presses made then are not recorded.
		keys.enabled = false;
		assertEquals(-1, keys.resolveKey());
		keys.press('5');
		keys.enabled = true;
		assertEquals("nothing recorded while off", 0, keys.resolveKey());
	}

	@Test
	public void directionPairsJumpAndGuardMirroredByFacing() {
		// Columns 2 and 3 are the expected states when facing 0 and facing 1.
		int[][] pairs = { { Phone.LEFT, Phone.UP, 0x21, 0x20 }, { Phone.RIGHT, Phone.UP, 0x20, 0x21 },
				{ Phone.LEFT, Phone.DOWN, 0x12, 0x19 }, { Phone.RIGHT, Phone.DOWN, 0x19, 0x12 } };
		for (int facing = 0; facing < 2; facing++) {
			fighter.facing = (byte) facing;
			for (int i = 0; i < pairs.length; i++) {
				keys.clear();
				keys.press(pairs[i][0]);
				keys.press(pairs[i][1]);
				assertEquals("pair " + i + " facing " + facing, pairs[i][2 + facing], keys.resolveKey());
				keys.release(pairs[i][0]);
				keys.release(pairs[i][1]);
			}
		}
		keys.clear();
		keys.press(Phone.LEFT);
		keys.press('5');
		keys.press('8');
		assertEquals("of three keys the last counts", 8, keys.resolveKey());
	}

	@Test
	public void sequencesNeedShortGaps() throws Exception {
		keys.press('0');
		keys.release('0');
		keys.resolveKey();
		keys.press('5');
		keys.release('5');
		// 0 followed quickly by 5 resolves to 9, the combined move.
		assertEquals(9, keys.resolveKey());

		keys.clear();
		keys.press('0');
		keys.release('0');
		keys.resolveKey();
		// 450 ms exceeds the 400 ms limit, so the 5 resolves alone to 7.
		Thread.sleep(450);
		keys.press('5');
		assertEquals("a gap over 400 ms breaks it", 7, keys.resolveKey());
		keys.release('5');

		keys.clear();
		keys.press('0');
		keys.release('0');
		keys.resolveKey();
		keys.clear();
		keys.press('5');
		assertEquals("clear forgets the history", 7, keys.resolveKey());
	}
}
