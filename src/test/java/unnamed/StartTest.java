/*
 * Runs in name order, so the steps follow the player's path through start-up and the title menu.
 * Step 1 must come first because its watcher sees the boot that starts the emulator, and
 * Phone.boot starts it only once. Steps 3 and 5 share the "save" store and the GameScreen static
 * settings. Step 6 ends the MIDlet, so it must run last. Each step reads private fields of the
 * current screen through Phone's reflection helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.GameMidlet;

/** The start-up and the title screen, in the order a player meets them (the step numbers). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	private static int cursor() {
		return Phone.getInt(MatchCanvas.currentScreen, "selectedIndex");
	}

	/**
	 * The menu wraps through five entries, so entry must be 0 to 4, or this loop never ends.
	 */
	private static void select(int entry) {
		while (cursor() != entry) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.OK);
	}

	@Test
	public void step1StartShowsLogosPromptLoadingThenTitle() {
		final List<String> seen = new ArrayList<String>();
		// The watcher logs each distinct step until the title, screen 1, appears; the logo's
		// phases show as logo0 to logo3.
		Phone.watch(new Runnable() {
			public void run() {
				// MatchCanvas is touched only once the MIDlet has built it on the emulator's device.
				while (GameMidlet.instance == null || GameMidlet.instance.canvas == null) {
					Phone.sleep(1);
				}
				while (Phone.screen() != 1) {
					GameScreen s = MatchCanvas.currentScreen;
					String step = s == null ? "" : s.screenType == 0 ? "logo" + Phone.getInt(s, "splashPhase") : "screen" + s.screenType;
					if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
						seen.add(step);
					}
					Phone.sleep(5);
				}
			}
		});
		Phone.boot();
		// containsAll checks only that these steps were seen, not the order they came in.
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("logo0", "logo1", "logo2", "logo3", "screen3")));
		assertEquals(Phone.screen(), 1);
	}

	@Test
	public void step2TitleMenuCyclesFiveEntriesWrapping() {
		Phone.boot();
		assertEquals(0, cursor());
		// UP from entry 0 wraps to 4, and RIGHT moves forward like DOWN, wrapping from 4 back to
		// 0.
		Phone.tap(Phone.UP);
		assertEquals(4, cursor());
		Phone.tap(Phone.DOWN);
		assertEquals(0, cursor());
		for (int i = 1; i <= 4; i++) {
			Phone.tap(Phone.RIGHT);
			assertEquals(i, cursor());
		}
		Phone.tap(Phone.RIGHT);
		assertEquals(0, cursor());
	}

	@Test
	public void step3SettingsAreStoredOnConfirmAndKeptOnBack() {
		Phone.boot();
		GameScreen.savedDifficulty = 0;
		GameScreen.savedLevel = 0;
		GameScreen.savedOpponent = 1;
		select(1);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.RIGHT);
		// The taps leave difficulty and level at 1, opponent at 0 and sound off; confirming stores
		// them and closes the options.
		Phone.tap(Phone.OK);
		assertFalse(MatchCanvas.currentScreen.optionsShown);
		assertEquals(1, GameScreen.savedDifficulty);
		assertEquals(1, GameScreen.savedLevel);
		assertEquals(0, GameScreen.savedOpponent);
		assertFalse(GameScreen.lastSound);
		// The round clock counts milliseconds, so this is 90 seconds.
		assertEquals(90000, MatchCanvas.instance.roundTimer);

		// Back leaves the stored values as they are.
		select(1);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.BACK);
		assertFalse(MatchCanvas.currentScreen.optionsShown);
		assertEquals(1, GameScreen.savedDifficulty);

		// What a restart reads back: the title screen loads the "save" record store.
		GameScreen.savedDifficulty = 0;
		GameScreen.savedLevel = 0;
		GameScreen.savedOpponent = 1;
		GameScreen.lastSound = true;
		// Building a title screen reads the "save" store, so the overwritten statics take back the
		// stored values.
		new GameScreen((byte) 1);
		assertEquals(1, GameScreen.savedDifficulty);
		assertEquals(1, GameScreen.savedLevel);
		assertEquals(0, GameScreen.savedOpponent);
		assertFalse(GameScreen.lastSound);

		// A fresh start has music on until the title's own load reads the stored 关.
		Phone.tap(Phone.UP);
		Phone.fightSelect(0);
		// The loader is awaited before sound is set on, so it cannot overwrite the value after
		// this line.
		Phone.awaitLoader();
		GameScreen.lastSound = true;
		Phone.toTitle();
		// The title's own load read the stored setting again, so sound is off once more.
		assertFalse(GameScreen.lastSound);
		assertEquals(-1, MatchCanvas.instance.currentSoundIndex);
		select(1);
		assertFalse(MatchCanvas.currentScreen.soundEnabled);
		// Back leaves the options without storing anything.
		Phone.tap(Phone.BACK);
	}

	@Test
	public void step4HelpAndAboutPageAndReturn() {
		Phone.boot();
		select(2);
		GameScreen title = MatchCanvas.currentScreen;
		assertTrue(title.helpShown);
		// Here soundEnabled tells the help text (true) from the about text (false), as the
		// assertion messages show.
		assertTrue("help text", title.soundEnabled);
		int page = Phone.getInt(title, "linesPerPage");
		assertTrue(title.helpLines.length > page);
		Phone.tap(Phone.DOWN);
		// DOWN scrolls a whole page of linesPerPage lines, which needs more help lines than one
		// page holds, as checked above.
		assertEquals(page, Phone.getInt(title, "helpScroll"));
		Phone.tap(Phone.UP);
		assertEquals(0, Phone.getInt(title, "helpScroll"));
		Phone.tap(Phone.BACK);
		assertFalse(title.helpShown);

		select(3);
		assertTrue(title.helpShown);
		assertFalse("about text", title.soundEnabled);
		Phone.tap(Phone.BACK);
		assertFalse(title.helpShown);
		assertEquals(1, Phone.screen());
	}

	@Test
	public void step5HoldingHashOffersToClearDownloadedData() throws Exception {
		Phone.boot();
		RecordStore save = RecordStore.openRecordStore("save", true);
		// A type-2 record and the "dir" and "file" stores give the clear something to remove
		// beside the settings record.
		save.addRecord(new byte[] { 2, 7 }, 0, 2);
		save.closeRecordStore();
		RecordStore.openRecordStore("dir", true).closeRecordStore();
		RecordStore.openRecordStore("file", true).closeRecordStore();

		GameScreen title = MatchCanvas.currentScreen;
		Phone.down('#');
		// '#' is held for 60 frames before release, which opens the confirm.
		Phone.frames(60);
		Phone.up('#');
		assertTrue(title.clearConfirm);
		Phone.tap(Phone.BACK);
		assertFalse(title.clearConfirm);
		// Back cancels, so all three stores survive.
		assertEquals(3, RecordStore.listRecordStores().length);

		Phone.down('#');
		Phone.frames(60);
		Phone.up('#');
		Phone.tap(Phone.OK);
		assertFalse(title.clearConfirm);
		assertEquals("save", RecordStore.listRecordStores()[0]);
		assertEquals(1, RecordStore.listRecordStores().length);
		save = RecordStore.openRecordStore("save", false);
		assertEquals("only the settings record is left", 1, save.getNumRecords());
		// The one record left starts with 0, the settings type.
		assertEquals(0, save.enumerateRecords(null, null, false).nextRecord()[0]);
		save.closeRecordStore();
	}

	@Test
	public void step6ExitEndsTheMidlet() {
		Phone.boot();
		select(4);
		// Choosing Exit clears the MIDlet's canvas.
		Phone.waitFor("the frame loop to stop", 2000, new Phone.Check() {
			public boolean ok() {
				return GameMidlet.instance.canvas == null;
			}
		});
		// The frame that was running when the entry was chosen still ends.
		Phone.sleep(200);
		long frame = MatchCanvas.instance.frameCounter;
		Phone.sleep(300);
		// The frame counter stays still for 300 ms, so the frame loop has stopped.
		assertEquals(frame, MatchCanvas.instance.frameCounter);
	}
}
