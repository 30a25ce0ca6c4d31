/*
 * Boots the emulated game once for the class, then checks four rules that MatchCanvas keeps
 * beneath the title screen. The first test shares the "save" record store and the GameScreen
 * static settings with the running game, so it first puts a record of another type beside the
 * settings. It then proves that saving replaces the settings record and that deleting works by
 * type. The other tests map key codes to slots, hide a consumed key until its next press, and look
 * resources up in the jar, then the "file" store, then the pack.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the title screen: the settings record, the key slots, the resource lookup. */
public class MatchCanvasTest {

	/**
	 * Phone.boot starts the emulator only on its first call in the JVM, and it always returns to
	 * the title screen.
	 */
	@BeforeClass
	public static void start() {
		Phone.boot();
	}

	@Test
	public void settingsRecordRoundTripsAndOtherTypesAreLeftAlone() throws Exception {
		RecordStore save = RecordStore.openRecordStore("save", true);
		// Its first byte, 2, makes this a record of another type, which every save and delete
		// below must leave untouched.
		int other = save.addRecord(new byte[] { 2, 9 }, 0, 2);
		save.closeRecordStore();
		GameScreen.lastSound = false;
		GameScreen.savedDifficulty = 1;
		GameScreen.savedLevel = 1;
		GameScreen.savedOpponent = 2;
		GameScreen.playCount = 41;
		assertTrue(MatchCanvas.saveSettings());
		// This raises playCount from 41 to 42 between two saves, so the second save must replace
		// the settings record rather than add one.
		MatchCanvas.incrementPlayCount();
		assertTrue(MatchCanvas.saveSettings());
		// Every field is changed away from the saved values, so the asserts below can only pass if
		// loadSettings reads them back from the store.
		GameScreen.lastSound = true;
		GameScreen.savedDifficulty = 0;
		GameScreen.savedLevel = 0;
		GameScreen.savedOpponent = 0;
		GameScreen.playCount = 0;

		assertTrue(MatchCanvas.loadSettings());
		assertFalse(GameScreen.lastSound);
		assertEquals(1, GameScreen.savedDifficulty);
		assertEquals(1, GameScreen.savedLevel);
		assertEquals(2, GameScreen.savedOpponent);
		assertEquals(42, GameScreen.playCount);
		save = RecordStore.openRecordStore("save", false);
		// There are two records, the settings and the type-2 record, so the second save replaced
		// the first.
		assertEquals("one record per type", 2, save.getNumRecords());
		assertArrayEquals(new byte[] { 2, 9 }, save.getRecord(other));
		save.closeRecordStore();

		// Type 0 is the settings record, since loadSettings finds nothing once it is gone.
		assertTrue(MatchCanvas.deleteSaveRecord((byte) 0));
		assertFalse("no settings record", MatchCanvas.loadSettings());
		assertTrue("a missing type is no error", MatchCanvas.deleteSaveRecord((byte) 5));
		save = RecordStore.openRecordStore("save", false);
		// Only the type-2 record added at the start is left.
		assertEquals(1, save.getNumRecords());
		save.closeRecordStore();
	}

	@Test
	public void keysMapToSlots() {
		// The game keys are the negative codes held in Phone, and they fill slots 0 to 4 in this
		// order.
		assertEquals(0, MatchCanvas.toDirection(Phone.UP, true));
		assertEquals(1, MatchCanvas.toDirection(Phone.DOWN, true));
		assertEquals(2, MatchCanvas.toDirection(Phone.LEFT, true));
		assertEquals(3, MatchCanvas.toDirection(Phone.RIGHT, true));
		assertEquals(4, MatchCanvas.toDirection(Phone.FIRE, true));
		assertEquals("digits are no directions", -1, MatchCanvas.toDirection('2', false));
		assertEquals(-1, MatchCanvas.toDirection(Phone.OK, true));

		// OK and BACK map alike from -22 or 22 and from -21 or 21, so the sign of these two codes
		// does not matter.
		assertEquals(9, MatchCanvas.keyToAction(Phone.OK));
		assertEquals(9, MatchCanvas.keyToAction(22));
		assertEquals(10, MatchCanvas.keyToAction(Phone.BACK));
		assertEquals(10, MatchCanvas.keyToAction(21));
		// The digits '0' to '9' fill slots 11 to 20, so '1' is slot 12; '#' and '*' follow as 21
		// and 22.
		assertEquals(11, MatchCanvas.keyToAction('0'));
		assertEquals(20, MatchCanvas.keyToAction('9'));
		assertEquals(21, MatchCanvas.keyToAction('#'));
		assertEquals(22, MatchCanvas.keyToAction('*'));
		assertEquals(-1, MatchCanvas.keyToAction(Phone.UP));
	}

	/**
	 * This polls for up to a second until slot 12 reads as expected; with false, consumeKey reads
	 * the slot without consuming it.
	 */
	private static void seen(final boolean expected) {
		Phone.waitFor("slot 12 " + expected, 1000, new Phone.Check() {
			public boolean ok() {
				return MatchCanvas.consumeKey(12, false) == expected;
			}
		});
	}

	@Test
	public void aConsumedKeyStaysHiddenUntilPressedAgain() {
		// The title screen reads no '1' (slot 12), so only this test consumes it.
		Phone.down('1');
		seen(true);
		assertTrue(MatchCanvas.consumeKey(12, true));
		// The key stays held over three frames, so the consumed state must outlast a frame.
		Phone.frames(3);
		assertFalse("consumed while still held", MatchCanvas.consumeKey(12, false));
		Phone.up('1');
		// The press and release come with no frame between them.
		Phone.down('1');
		Phone.up('1');
		seen(true);
		Phone.frames(3);
		// Three frames after the quick tap, the slot is clear again, though nothing consumed it.
		assertFalse("a press and release within a frame is seen once", MatchCanvas.consumeKey(12, false));
	}

	@Test
	public void resourcesComeFromTheJarThenTheFileStoreThenThePack() throws Exception {
		MatchCanvas canvas = MatchCanvas.instance;
		byte[] logo = canvas.readResource("logo.png");
		// The jar's logo.png starts with the PNG signature byte.
		assertEquals((byte) 0x89, logo[0]);
		byte[] packed = canvas.readResource("grid.png");
		// The packed grid.png also carries "PNG" at bytes 1 to 3, so it is found even though the
		// jar has none.
		assertEquals("PNG", new String(packed, 1, 3, "ISO-8859-1"));
		assertNull(canvas.readResource("missing.png"));

		RecordStore file = RecordStore.openRecordStore("file", true);
		int id = file.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
		file.closeRecordStore();
		canvas.recordNames = new String[] { "grid.png", "logo.png" };
		// Both names point at the same record, so logo.png shows that the jar still wins when the
		// store also has an entry.
		canvas.recordIds = new int[] { id, id };
		try {
			assertArrayEquals("the store comes before the pack", new byte[] { 1, 2, 3 }, canvas.readResource("grid.png"));
			assertArrayEquals("a jar resource comes first", logo, canvas.readResource("logo.png"));
		} finally {
			canvas.recordNames = null;
			canvas.recordIds = null;
			RecordStore.deleteRecordStore("file");
		}
		assertArrayEquals(packed, canvas.readResource("grid.png"));
	}
}
