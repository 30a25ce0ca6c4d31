/*
 * Loads each shipped character file through both readers and checks the data the fight code relies
 * on. The roster load in loadRoster fills GameScreen's static names, descriptions, avatars and
 * portraits, while load builds a Fighter directly from one file. A move is found through moveIndex
 * into frameData. Element 1 of a move holds packed steps whose top byte indexes frameTable, and a
 * frame entry holds hit boxes at 2, other boxes at 3 and one more box at 4.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped character files, read by both readers, hold what the fight code asks of them. */
public class CharacterDataTest {
	private static final String[] FILES = { "/0.c", "/1.c", "/2.c" };
	/**
	 * These states are effects: their frames carry no hit boxes, and they are exempt from the
	 * floor check.
	 */
	private static final int[] EFFECTS = { 0x1D, 0x1E, 0x1F };

	@BeforeClass
	public static void loadRoster() {
		// Runs the roster load once so GameScreen's static tables are filled before any test reads
		// them.
		Phone.fightSelect(0);
	}

	static Fighter load(String path) throws Exception {
		Fighter f = new Fighter(path, MatchCanvas.instance);
		f.loadResources();
		return f;
	}

	private static Object[] move(Fighter f, int state) {
		return (Object[]) f.frameData[f.moveIndex[state]];
	}

	/**
	 * A move counts as an attack if any of its frames has at least one entry in element 2.
	 */
	private static boolean hasHitBoxes(Fighter f, int state) {
		int[] steps = (int[]) move(f, state)[1];
		for (int i = 0; i < steps.length; i++) {
			if (((int[]) ((Object[]) f.frameTable[steps[i] >> 24])[2]).length > 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bothReadersLoadEveryFile() throws Exception {
		for (int i = 0; i < FILES.length; i++) {
			byte[] data = GameScreen.readAllBytes(new DataInputStream(MatchCanvas.openResourceStream(FILES[i])));
			// The big-endian int at bytes 4 to 7 must equal the file's own length.
			assertEquals("totalSize", data.length, new DataInputStream(new java.io.ByteArrayInputStream(data, 4, 4)).readInt());
			Fighter f = load(FILES[i]);
			assertEquals(100, f.loadProgress);
			assertEquals(GameScreen.characterNames[i], f.characterName);
			// The roster holds six names, and entry i+3 repeats entry i.
			assertEquals(GameScreen.characterNames[i + 3], f.characterName);
			assertTrue(GameScreen.descriptions[i].length() > 0);
			assertEquals(32, GameScreen.avatars[i].getWidth());
			assertEquals(GameScreen.avatarFrame.getWidth(), GameScreen.avatars[i].getWidth());
			assertTrue(GameScreen.portraits[i].getHeight() > 0);
		}
	}

	@Test
	public void everyStateResolvesToStepsAndFramesInRange() throws Exception {
		for (int n = 0; n < FILES.length; n++) {
			Fighter f = load(FILES[n]);
			assertTrue(f.moveIndex.length >= 0x22);
			assertEquals(2, f.tileSet.layout);
			for (int state = 0; state < 0x22; state++) {
				int[] steps = (int[]) move(f, state)[1];
				assertTrue("state " + state, steps.length > 0);
				for (int s = 0; s < steps.length; s++) {
					int frame = steps[s] >> 24;
					assertTrue(frame >= 0 && frame < f.frameTable.length);
					Object[] entry = (Object[]) f.frameTable[frame];
					int[] bounds = f.getFrameBounds(frame);
					assertTrue(bounds[0] > 0 && bounds[1] > 0);
					assertEquals(0, bounds[2]);
					// Each box is an int packed as four bytes; the one at entry[4] is wrapped into
					// a one-element array so one loop checks all three kinds.
					int[][] boxes = { (int[]) entry[2], (int[]) entry[3], { ((Integer) entry[4]).intValue() } };
					for (int k = 0; k < boxes.length; k++) {
						for (int b = 0; b < boxes[k].length; b++) {
							// Byte 0 must not exceed byte 2 and byte 1 must not exceed byte 3, so
							// no box is inverted.
							byte[] r = Fighter.intToBytes(boxes[k][b]);
							assertTrue("frame " + frame, r[0] <= r[2] && r[1] <= r[3]);
						}
					}
					boolean effect = state >= 0x1D && state <= 0x1F;
					assertTrue("state " + state, effect || ((int[]) entry[3]).length > 0);
					// The sprite stands on the floor: its bottom edge is the fighter's posY.
					if (!effect) {
						// Byte 2 of the step is the vertical offset; for the sprite's bottom edge
						// to sit at posY it must be minus the frame height, so the two sum to 0.
						assertEquals("state " + state, 0, Fighter.intToBytes(steps[s])[2] + bounds[1]);
					}
				}
			}
			int[] attacks = { 7, 8, 9, 0x0A, 0x0B, 0x0C, 0x0D, 0x1B, 0x1C };
			for (int i = 0; i < attacks.length; i++) {
				assertTrue("attack " + attacks[i], hasHitBoxes(f, attacks[i]));
			}
			for (int i = 0; i < EFFECTS.length; i++) {
				assertFalse(hasHitBoxes(f, EFFECTS[i]));
			}
			byte[] damage = { f.lightPunchStep, f.heavyPunchStep, f.lightKickStep, f.heavyKickStep, f.crouchKickStep, f.airPunchStep, f.airKickStep,
					f.special1Step, f.special2Step, f.special3Step };
			for (int i = 0; i < damage.length; i++) {
				assertTrue(damage[i] > 0);
			}
			// A special spawns a projectile that moves forward and can hit.
			int[] events = (int[]) f.frameEvents.get(Integer.valueOf(0x1A));
			byte[] event = Fighter.intToBytes(events[0]);
			Object[] shot = (Object[]) f.frameData[event[0] & 0x7F];
			// Bits 20 to 27 of the projectile move's first field, read as a signed byte, must be
			// positive.
			assertTrue((byte) (((Integer) shot[0]).intValue() >> 20) > 0);
			assertTrue(((int[]) ((Object[]) f.frameTable[((int[]) shot[1])[0] >> 24])[2]).length > 0);
		}
	}

	@Test
	public void keySequencesTurnIntoTheSpecials() throws Exception {
		Fighter f = load(FILES[0]);
		assertEquals(0x1A, f.matchInput(new byte[] { 15, 17, 16 }));
		assertEquals(0x1A, f.matchInput(new byte[] { 2, 3, 16 }));
		assertEquals(0x1B, f.matchInput(new byte[] { 19, 17, 16 }));
		assertEquals(0x1C, f.matchInput(new byte[] { 19, 17, 19, 15, 16 }));
		assertEquals(-1, f.matchInput(new byte[] { 17, 15, 16 }));
		f.facing = 1;
		assertEquals("mirrored when facing left", 0x1A, f.matchInput(new byte[] { 17, 15, 16 }));

		f.facing = 0;
		KeyHistory keys = new KeyHistory(f);
		keys.enabled = true;
		// The same input as 0x1C above, entered as keypad characters that KeyHistory turns into
		// codes.
		int[] sequence = { '8', '6', '8', '4', '5' };
		int result = -1;
		for (int i = 0; i < sequence.length; i++) {
			keys.press(sequence[i]);
			keys.release(sequence[i]);
			result = keys.resolveKey();
		}
		assertEquals(0x1C, result);
	}
}
