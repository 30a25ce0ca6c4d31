/*
 * Runs a two-fighter match on a fixed-size full-screen canvas and also holds shared services: the
 * frame loop, key-state bits, resource loading, record-store saves and music playback. run drives
 * everything. Each frame it snapshots the keys, calls updateFrame (the current GameScreen, or the
 * battle logic when there is none), repaints, advances the knockout-flash timer and paces itself
 * to frameMillis. A round is a state machine held in roundStatus and subState. updateBattleLogic
 * advances it in some steps and drawState advances it during paint in others, so both must run
 * each frame for banners to progress. Resources are looked up in the jar, then in the "file"
 * record store, then in the packed /f.res, whose index loadResourceIndex builds. Static fields
 * such as instance, keyState and currentScreen are shared with other classes.
 */
package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.GameMidlet;

public final class MatchCanvas extends JavaMagicGameCanvas
		implements Runnable, PlayerListener {

	/**
	 * Ground line in pixels. The constructor recomputes it as screenHeight minus 22, which is 182
	 * on the fixed 204-pixel screen, so the initial 180 holds only before a canvas is built.
	 */
	public static int floorY = 180;

	/**
	 * Each row is a file name read through readResource and a flag. loadSound attaches this canvas
	 * as a player listener when the flag equals "0". A row's index is the soundIndex passed to
	 * playSound.
	 */
	public static final String[][] soundFiles;

	/**
	 * Milliseconds the previous frame's work took, measured in run. The round timer subtracts the
	 * larger of this and frameMillis.
	 */
	private long frameTime;

	private long frameStart;

	public boolean healthRefill;

	public boolean meterRefill;

	public static AiController aiController;

	private int pauseLength;

	private int bannerHeight;

	public Fighter[] fighters;

	/**
	 * Gate for startPause. A knockout pause that ends without restore sets this false, so repeated
	 * zero-health frames cannot restart the flash. It becomes true again when the round leaves the
	 * fighting phase.
	 */
	private boolean transitionAllowed;

	/**
	 * Stripe height for the opening wipe, counted down from 10 by wipeScreen. It is static, so it
	 * is shared by every canvas.
	 */
	private static int wipeStep;

	public int currentSoundIndex;

	/**
	 * Indices into fighters in paint order; the later entry is drawn on top.
	 */
	public byte[] drawOrder;

	public String[] resourceNames;

	/**
	 * Parallel to resourceNames. Each entry is the byte position in /f.res of that entry's
	 * two-byte length. It is stored as a short and read back with & 0xFFFF.
	 */
	public short[] resourceOffsets;

	private static String bannerText;

	/**
	 * Target frame length in milliseconds, used for pacing in run and as the minimum timer
	 * decrement.
	 */
	public static short frameMillis = 75;

	public static GameScreen currentScreen = null;

	public int roundTimer;

	public static KeyHistory keyHistory;

	public static MatchCanvas instance;

	private boolean knockoutFlash;

	/**
	 * Two bits per key slot: slot k uses bit 2k for a fresh press and bit 2k+1 for a held key.
	 * Slots 0 to 4 come from toDirection and slots 9 to 22 from keyToAction, so bits up to 45 are
	 * used.
	 */
	public static long keyState;

	/**
	 * Copy of keyState taken at the start of each frame. consumeKey reads this copy, so a press
	 * made mid-frame is seen on the next frame.
	 */
	public static long lastKeyState;

	public static byte gameMode;

	public boolean needsRepaint;

	/**
	 * Optional x, y, width and height for a partial repaint. run clears it each frame and repaints
	 * the whole canvas unless it holds at least four entries.
	 */
	public int[] dirtyRect = null;

	public boolean paused;

	private static Hashtable resourceCache;

	private boolean restoreTransition;

	/**
	 * Parallel to recordNames and holding record IDs in the "file" store. While recordNames is
	 * null, readResource skips that store.
	 */
	public int[] recordIds;

	public String[] recordNames;

	public int roundNumber;

	public ScrollBackground camera;

	public Object[] players;

	private long pauseStart;

	/**
	 * Round phase: 0 is the opening wipe, 1 the intro banners, 2 fighting, 3 timer expired, and 4
	 * to 6 knockout result banners. subState steps within each phase.
	 */
	public int roundStatus;

	private int bannerX;

	public int subState;

	public long frameCounter;

	/**
	 * Holds the subState that updateBanner switches to once the current banner has scrolled off.
	 */
	private int bannerStyle;

	public static int screenHeight;

	public static int screenWidth;

	/**
	 * Adds the nominal frameMillis each frame, not the measured time.
	 */
	public long accumulatedFrameMillis;

	/**
	 * Frames a banner stays still near the centre before it scrolls away.
	 */
	private int holdFrame;

	static {
		wipeStep = 10;
		gameMode = 0;
		bannerText = null;
		soundFiles = new String[][] {
				new String[] {
						"0.mid",
						"0"
				},
				new String[] {
						"1.mid",
						"0"
				}
		};
		resourceCache = new Hashtable();
	}

	public MatchCanvas(MIDlet midlet) {
		super(false);
		// Indexes timeLimits by GameScreen.savedLevel, so that value must already be in range for
		// the table.
		roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
		roundNumber = 1;
		healthRefill = false;
		meterRefill = false;
		knockoutFlash = false;
		transitionAllowed = true;
		pauseStart = -1L;
		pauseLength = 30;
		restoreTransition = false;
		camera = null;
		fighters = new Fighter[2];
		drawOrder = new byte[] {
				0,
				1
		};
		roundStatus = 0;
		subState = 0;
		resourceNames = null;
		resourceOffsets = null;
		recordNames = null;
		recordIds = null;
		players = new Object[soundFiles.length];
		currentSoundIndex = -1;
		setFullScreenMode(true);
		// The screen size is fixed here rather than queried from the canvas. floorY, the camera
		// and every layout calculation in this class follow these numbers.
		screenWidth = 176;
		screenHeight = 204;
		resetTimers();
		// From here on, static helpers such as toDirection, consumeKey and openResourceStream can
		// reach this canvas through instance.
		instance = this;
		camera = new ScrollBackground(screenWidth, screenHeight);
		floorY = screenHeight - 22;
		currentScreen = new GameScreen((byte) 0);
	}

	/** Starts a flashing pause lasting the given number of frames. */
	private void startPause(int duration, boolean restore) {
		// The call is ignored while a flash is already running or when transitionAllowed is false.
		// run ends the pause when frameCounter minus pauseStart reaches the duration, so 30 frames
		// at 75 ms lasts about 2.25 seconds. restore decides whether transitionAllowed is turned
		// back on at that point.
		if (!knockoutFlash && transitionAllowed) {
			knockoutFlash = true;
			pauseStart = frameCounter;
			pauseLength = duration;
			restoreTransition = restore;
		}
	}

	/**
	 * Clears both key snapshots. A key held across a screen change or a visibility change must be
	 * pressed again to register.
	 */
	public static void resetTimers() {
		lastKeyState = 0L;
		keyState = 0L;
	}

	/**
	 * Leaves fighters null, so they must be assigned again before the battle is drawn or updated.
	 * Clearing recordNames also stops readResource from consulting the "file" store.
	 */
	public final void releaseResources() {
		fighters[0] = null;
		fighters[1] = null;
		camera.unload();
		recordNames = null;
		recordIds = null;
	}

	/**
	 * Opens or creates the "save" store and removes only the first record whose leading type byte
	 * equals type. It returns true also when no record matched, and false only when a record-store
	 * call throws.
	 */
	public static boolean deleteSaveRecord(byte type) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("save", true);
			RecordEnumeration enr = rs.enumerateRecords(null, null, false);
			int recordId = -1;
			while (enr.hasNextElement()) {
				int id = enr.nextRecordId();
				byte[] record = rs.getRecord(id);
				if (record.length > 0 && record[0] == type) {
					recordId = id;
					break;
				}
			}
			enr.destroy();
			if (recordId != -1) {
				rs.deleteRecord(recordId);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Each key uses two bits: the low bit marks a fresh press, the high bit a held key.
	 * Returns whether the key was down in the last frame, optionally consuming it.
	 */
	public static boolean consumeKey(int key, boolean on) {
		// Example: key 10 gives mask 3L << 20, which covers bits 20 and 21.
		long mask = 3L << (key << 1);
		boolean pressed = (lastKeyState & mask) != 0L;
		if (on && pressed) {
			synchronized (instance) {
				// Both bits are cleared in the live state, and only keyPressed sets them again. A
				// held key therefore stays unread until it is released and pressed again.
				keyState &= ~mask;
			}
		}
		return pressed;
	}

	public static void drawTriangle(Graphics g, int x, int y, int size, int triangleDirection, int argb) {
		g.setColor(argb);
		switch (triangleDirection) {
			case 0:
				for (int i = 1; i <= size; i++) {
					g.drawLine(x + size / 2 - i, y + i, x + size / 2 - i + (i * 2 - 2), y + i);
				}
				break;
			case 1:
				for (int i = size; i >= 1; i--) {
					g.drawLine(x + size - i, y + size / 2 - i, x + size - i, y + size / 2 - i + (i * 2 - 2));
				}
				break;
			case 2:
				for (int i = size; i >= 1; i--) {
					g.drawLine(x + size / 2 - i, y + size - i, x + size / 2 - i + (i * 2 - 2), y + size - i);
				}
				break;
			case 3:
				for (int i = 1; i <= size; i++) {
					g.drawLine(x + i, y + size / 2 - i, x + i, y + size / 2 - i + (i * 2 - 2));
				}
				break;
			default:
				break;
		}
	}

	private void drawBanner(Graphics g) {
		// The band is centred vertically at its current bannerHeight, so during the 4-pixel growth
		// steps it expands from the middle. The text is drawn at bannerX and centred inside the
		// band.
		GameScreen.drawFramedRect(g, 0, (screenHeight - bannerHeight) / 2, screenWidth, bannerHeight, (byte) 9,
				1711276032, -1);
		g.setFont(GameScreen.bigFont);
		if (bannerText != null) {
			ScrollBackground.drawOutlinedText(g, bannerText, bannerX,
					(screenHeight - bannerHeight) / 2 + (bannerHeight - GameScreen.bigFont.getHeight()) / 2, 20,
					16744512);
		}
	}

	/**
	 * Besides drawing, this advances the banner part of the round state machine. subState 0 grows
	 * the band by 4 pixels a frame until it passes 30: eight frames give 4, 8 and so on up to 32,
	 * which is clamped to 30. subState 1 scrolls through updateBanner, and the target subState it
	 * reaches is handled either here or in updateBattleLogic. paint calls this only while no
	 * screen is shown or the shown screen does not use soft keys.
	 */
	private void drawState(Graphics g) {
		try {
			try {
				// Loaded lazily on the first draw. A failure leaves digitSprite null, and the load
				// is tried again on the next frame.
				if (GameScreen.digitSprite == null) {
					GameScreen.digitSprite = loadSprite("n");
				}
			} catch (IOException ex) {
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawBattle(g);
			switch (roundStatus) {
				case 0:
					// With gameMode 2 the intro banners are skipped: the logic jumps to
					// subState 4 with the timer at 0.
					if (wipeScreen(g)) {
						// Resetting bannerHeight to 0 makes the intro band grow from nothing.
						bannerHeight = 0;
						roundStatus = 1;
						if (gameMode == 2) {
							subState = 4;
							roundTimer = 0;
							return;
						}
					}
					break;
				case 1:
					// Intro sequence: the first banner targets subState 2, which swaps the text
					// and scrolls again toward 3. subState 3 does the same toward 4. subState 4 is
					// left to updateBattleLogic, which starts the fight.
					switch (subState) {
						case 0:
							bannerHeight += 4;
							if (bannerHeight > 30) {
								// Both fighters are sent state 14 once, on the frame the band
								// finishes growing.
								fighters[0].requestState(14);
								fighters[1].requestState(14);
								bannerHeight = 30;
								subState = 1;
								bannerX = screenWidth;
								holdFrame = 10;
								bannerText = "\u7b2c" + roundNumber + "\u5c40";
								bannerStyle = 2;
							}
							break;
						case 1:
							updateBanner(bannerText, bannerStyle);
							break;
						case 2:
							bannerText = "\u51c6\u5907";
							subState = 1;
							bannerStyle = 3;
							break;
						case 3:
							bannerText = "\u5f00\u59cb";
							subState = 1;
							bannerStyle = 4;
							break;
						default:
							break;
					}
					drawBanner(g);
					return;
				// While fighting, nothing is drawn over the battle.
				case 2:
					return;
				case 3:
					// Timer expired. The logic runs before paint in each frame, so
					// updateBattleLogic sees subState 2 first and picks the result text. This case
					// then resumes scrolling toward subState 3, where the logic starts the next
					// round.
					switch (subState) {
						case 0:
							bannerHeight += 4;
							if (bannerHeight > 30) {
								bannerHeight = 30;
								subState = 1;
								bannerX = screenWidth;
								holdFrame = 10;
								bannerText = "\u65f6\u95f4\u5230";
								bannerStyle = 2;
							}
							break;
						case 1:
							updateBanner(bannerText, bannerStyle);
							break;
						case 2:
							subState = 1;
							bannerStyle = 3;
							break;
						default:
							break;
					}
					drawBanner(g);
					return;
				// After this banner scrolls off, updateBattleLogic handles subState 2 by scoring
				// the round and resetting it.
				case 4:
					switch (subState) {
						case 0:
							bannerHeight += 4;
							if (bannerHeight > 30) {
								bannerHeight = 30;
								subState = 1;
								bannerX = screenWidth;
								holdFrame = 10;
								bannerText = "\u80dc\u5229";
								bannerStyle = 2;
							}
							break;
						case 1:
							updateBanner(bannerText, bannerStyle);
							break;
						default:
							break;
					}
					drawBanner(g);
					return;
				case 5:
					switch (subState) {
						case 0:
							bannerHeight += 4;
							if (bannerHeight > 30) {
								bannerHeight = 30;
								subState = 1;
								bannerX = screenWidth;
								holdFrame = 10;
								// When fighter 1 is the one at zero health, a second banner
								// follows through subState 2. Otherwise the single banner targets
								// subState 3 directly. Either way, updateBattleLogic acts at
								// subState 3.
								if (fighters[1].health == 0) {
									bannerText = "\u80dc\u5229";
									bannerStyle = 2;
								} else {
									bannerText = "\u5931\u8d25";
									subState = 1;
									bannerStyle = 3;
								}
							}
							break;
						case 1:
							updateBanner(bannerText, bannerStyle);
							break;
						case 2:
							bannerText = "\u5b8c\u7f8e";
							subState = 1;
							bannerStyle = 3;
							break;
						default:
							break;
					}
					drawBanner(g);
					return;
				// Same flow as status 4 with its own text; the logic acts on subState 2.
				case 6:
					switch (subState) {
						case 0:
							bannerHeight += 4;
							if (bannerHeight > 30) {
								bannerHeight = 30;
								subState = 1;
								bannerX = screenWidth;
								holdFrame = 10;
								bannerText = "\u5931\u8d25";
								bannerStyle = 2;
							}
							break;
						case 1:
							updateBanner(bannerText, bannerStyle);
							break;
						default:
							break;
					}
					drawBanner(g);
					break;
				default:
					break;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Each unpaused frame shrinks the black stripes, drawn every 10 pixels, by one pixel. The
	 * first call draws 9-pixel stripes, and the tenth draws none, returns true and resets wipeStep
	 * to 10. While paused, the stripes keep their height. On the 204-pixel screen, i runs from 0
	 * to 210, so the last stripe reaches past the bottom.
	 */
	private boolean wipeScreen(Graphics g) {
		g.setColor(0x000000);
		if (!paused) {
			wipeStep--;
		}
		for (int i = 0; i - 10 < screenHeight; i += 10) {
			g.fillRect(0, i, screenWidth, wipeStep);
		}
		if (wipeStep == 0) {
			wipeStep = 10;
			return true;
		}
		return false;
	}

	private void drawBattle(Graphics g) {
		// The flash replaces the background while knockoutFlash is set. The status bars and
		// fighters are still drawn over it.
		if (knockoutFlash) {
			// flash between white and red while paused after a knockout
			int color;
			// The colour switches every 5 frames: frames 0 to 4 use the first colour, 5 to 9 the
			// second.
			if (frameCounter / 5L % 2L == 0L) {
				color = 16777215;
			} else {
				color = 16711680;
			}
			g.setColor(color);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			camera.drawBackground(g);
		}
		ScrollBackground.drawStatusBars(g, fighters[0], fighters[1], roundTimer);
		// The camera follows the midpoint of the fighters; posX values 20 and 156 give 88.
		camera.scrollTo((fighters[0].posX + fighters[1].posX) / 2, false);
		for (int k = 0; k < drawOrder.length; k++) {
			fighters[drawOrder[k]].draw(g);
		}
	}

	/**
	 * Runs once per battle frame, before paint. Fighter 0 follows keyHistory and fighter 1 follows
	 * aiController. During a knockout flash the fighters do not tick, but collision ordering and
	 * the round checks still run.
	 */
	private void updateBattleLogic() throws Exception {
		try {
			if (paused) {
				return;
			}

			if (!knockoutFlash) {
				fighters[0].requestState(keyHistory.resolveKey());
				fighters[1].requestState(aiController.decide());
				fighters[0].tick();
				fighters[1].tick();
			}
			// When resolveCollision returns fighter 0, fighter 0 is drawn last and appears on top;
			// any other result puts fighter 1 on top.
			if (Fighter.resolveCollision(fighters[0], fighters[1]) == fighters[0]) {
				drawOrder[0] = 1;
				drawOrder[1] = 0;
			} else {
				drawOrder[0] = 0;
				drawOrder[1] = 1;
			}

			switch (roundStatus) {
				case 0:
					break;
				case 1:
					// Waits for the intro banners in drawState to reach subState 4, then enables
					// input and AI.
					if (subState != 4) {
						break;
					}
					roundStatus = 2;
					keyHistory.enabled = true;
					aiController.active = true;
					break;
				case 2:
					// With gameMode 2 the timer stays at 0 and the knockout checks are
					// skipped, so the round never ends. Fighter 1 health refills to 100 and
					// fighter 0 meter to 90, 10 per frame.
					if (gameMode == 2) {
						roundTimer = 0;
						if (fighters[1].health == 0) {
							healthRefill = true;
						}

						if (fighters[0].meter == 0) {
							meterRefill = true;
						}

						if (healthRefill) {
							fighters[1].health += 10;

							if (fighters[1].health >= 100) {
								healthRefill = false;
								fighters[1].health = 100;
							}
						}

						if (meterRefill) {
							fighters[0].meter += 10;

							if (fighters[0].meter >= 90) {
								meterRefill = false;
								fighters[0].meter = 90;
							}
						}
						break;
					}

					// roundTimer counts milliseconds, and each frame removes at least frameMillis.
					// Example: a 40 ms frame removes 75 and a 120 ms frame removes 120.
					roundTimer -= frameTime > frameMillis ? frameTime : frameMillis;

					// On expiry both fighters are sent state 0 every frame. The phase changes only
					// once each fighter is at zero health or already in state 0. Until then the
					// break retries on the next frame, with the timer held at 0.
					if (roundTimer <= 0) {
						roundTimer = 0;
						subState = 0;
						aiController.active = false;
						keyHistory.enabled = false;
						keyHistory.clear();
						fighters[0].requestState(0);
						fighters[1].requestState(0);

						if (fighters[0].health != 0 && fighters[0].currentState != 0
								|| fighters[1].health != 0 && fighters[1].currentState != 0) {
							break;
						}
						roundStatus = 3;
						roundNumber++;

						// Equal health scores nobody.
						if (fighters[0].health > fighters[1].health) {
							fighters[0].roundsWon++;
							break;
						}

						if (fighters[1].health > fighters[0].health) {
							fighters[1].roundsWon++;
						}
						break;
					}

					// This runs every frame while health is zero. startPause checks knockoutFlash and
					// transitionAllowed itself, so only the first call starts the flash.
					if (fighters[1].health == 0) {
						fighters[1].canRestart = false;
						fighters[1].beginKnockdown();
						if (transitionAllowed) {
							startPause(30, false);
						}
					}

					if (fighters[1].health == 0 && fighters[0].currentState == 0) {
						transitionAllowed = true;
						// Status 5 when the winner still has 100 health, otherwise 4.
						roundStatus = (fighters[0].health == 100 ? 5 : 4);
						subState = 0;
						aiController.active = false;
						keyHistory.enabled = false;
						keyHistory.clear();
						roundNumber++;
					}

					// Fighter 0's knockout is gated on knockoutFlash rather than
					// transitionAllowed; startPause still checks both.
					if (fighters[0].health == 0) {
						fighters[0].canRestart = false;
						fighters[0].beginKnockdown();

						if (!knockoutFlash) {
							startPause(30, false);
						}
					}

					if (fighters[0].health == 0 && fighters[1].currentState == 0) {
						transitionAllowed = true;
						subState = 0;
						// Status 5 when fighter 1 ends with 100 health, otherwise 6.
						roundStatus = (fighters[1].health == 100 ? 5 : 6);
						subState = 0;
						aiController.active = false;
						keyHistory.enabled = false;
						keyHistory.clear();
						roundNumber++;
					}
					break;
				case 3:
					switch (subState) {
						case 0:
						case 1:
							break;
						case 2:
							// This runs on the frame after drawState's first time-up banner sets
							// subState 2. drawState only switches the target afterwards, so the
							// text chosen here is what scrolls next. The higher-health fighter
							// gets state 15 and the other 16; equal health gives both 16.
							if (fighters[0].health > fighters[1].health) {
								bannerText = "\u80dc\u5229";
								fighters[0].requestState(15);
								fighters[1].requestState(16);
							} else if (fighters[1].health > fighters[0].health) {
								bannerText = "\u5931\u8d25";
								fighters[1].requestState(15);
								fighters[0].requestState(16);
							} else {
								bannerText = "\u5e73\u624b";
								fighters[0].requestState(16);
								fighters[1].requestState(16);
							}
							break;
						case 3:
							// Next round: the timer, fighters and positions are reset, and the
							// camera is re-centred with the flag true, unlike the per-frame call
							// in drawBattle. When either roundsWon equals roundCounts for the
							// saved opponent, screen 6 replaces the battle and roundNumber
							// restarts at 1.
							roundStatus = 0;
							subState = 0;
							roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
							fighters[0].reset();
							fighters[1].reset();
							fighters[1].flipFacing();
							fighters[0].posX = 20;
							fighters[1].posX = screenWidth - 20;
							camera.scrollTo((fighters[0].posX + fighters[1].posX) / 2, true);

							if (fighters[0].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]
									|| fighters[1].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]) {
								setScreen(new GameScreen((byte) 6), true);
								roundNumber = 1;
							}
							break;
						default:
							break;
					}
					break;
				case 4:
					if (subState != 2) {
						break;
					}
					(fighters[1].health == 0 ? fighters[0] : fighters[1]).roundsWon++;
					roundStatus = 0;
					subState = 0;
					roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
					fighters[0].reset();
					fighters[1].reset();
					fighters[1].flipFacing();
					fighters[0].posX = 20;
					fighters[1].posX = screenWidth - 20;
					camera.scrollTo((fighters[0].posX + fighters[1].posX) / 2, true);

					if (fighters[0].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]
							|| fighters[1].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]) {
						setScreen(new GameScreen((byte) 6), true);
						roundNumber = 1;
					}
					break;
				case 5:
					if (subState != 3) {
						break;
					}
					(fighters[1].health == 0 ? fighters[0] : fighters[1]).roundsWon++;
					roundStatus = 0;
					subState = 0;
					roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
					fighters[0].reset();
					fighters[1].reset();
					fighters[1].flipFacing();
					fighters[0].posX = 20;
					fighters[1].posX = screenWidth - 20;
					camera.scrollTo((fighters[0].posX + fighters[1].posX) / 2, true);

					if (fighters[0].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]
							|| fighters[1].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]) {
						setScreen(new GameScreen((byte) 6), true);
						roundNumber = 1;
					}
					break;
				case 6:
					if (subState != 2) {
						break;
					}
					(fighters[1].health == 0 ? fighters[0] : fighters[1]).roundsWon++;
					roundStatus = 0;
					subState = 0;
					roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
					fighters[0].reset();
					fighters[1].reset();
					fighters[1].flipFacing();
					fighters[0].posX = 20;
					fighters[1].posX = screenWidth - 20;
					camera.scrollTo((fighters[0].posX + fighters[1].posX) / 2, true);

					if (fighters[0].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]
							|| fighters[1].roundsWon == GameScreen.roundCounts[GameScreen.savedOpponent]) {
						setScreen(new GameScreen((byte) 6), true);
						roundNumber = 1;
					}
					break;
				default:
					break;
			}
		} catch (Throwable t) {
		}
	}

	private void updateFrame() throws Exception {
		// In battle, slot 10 (key codes 21 or -21) opens screen 4 and skips that frame's logic.
		// While a screen is shown, only the screen updates and the battle stays frozen.
		if (currentScreen == null) {
			if (consumeKey(10, true)) {
				setScreen(new GameScreen((byte) 4), false);
				return;
			}
			updateBattleLogic();
			return;
		}
		currentScreen.update();
	}

	private InputStream openResource(String name) {
		// Relies on readResource finding the name; it returns null when no source has it.
		return new ByteArrayInputStream(readResource(name));
	}

	public final byte[] readResource(String name) {
		// Returns the whole resource as bytes from the first source that has it, or null when none
		// does.
		byte[] resourceData = readResourceBytes("/" + name);

		if (resourceData != null) {
			return resourceData;
		}
		if (recordNames != null) {
			byte[] recordData = loadRecord(name, recordNames, recordIds);
			if (recordData != null) {
				return recordData;
			}
		}
		// This fallback needs loadResourceIndex to have run, because resourceNames is null until
		// then. Lookup order is the plain jar resource, then the "file" record store (only when
		// recordNames is set), then /f.res.
		int n = resourceNames.length;
		for (int i = 0; i < n; i++) {
			if (name.equals(resourceNames[i])) {
				DataInputStream rf = null;
				try {
					rf = new DataInputStream(openResourceStream("/f.res"));
					// Seeks to the entry's length short. The mask turns the stored short back into
					// 0 to 65535, so a stored -2 means offset 65534.
					rf.skip(resourceOffsets[i] & 0xFFFF);
					// Each entry is a signed 16-bit length followed by that many bytes.
					int len = rf.readShort();
					byte[] data = new byte[len];
					rf.readFully(data);
					return data;
				} catch (IOException e) {
					// try the next entry with this name
				} finally {
					if (rf != null) {
						try {
							rf.close();
						} catch (IOException ioe) {
						}
					}
				}
			}
		}
		return null;
	}

	public static InputStream openResourceStream(String name) throws IOException {
		// The first open reads the whole resource into resourceCache, keyed by name. Later opens,
		// including every /f.res read in readResource, get a new stream over the same cached
		// array, so the bytes stay in memory. An IOException is passed on to the caller.
		byte[] data = (byte[]) resourceCache.get(name);
		if (data != null) {
			return new ByteArrayInputStream(data);
		}
		InputStream raw = null;
		try {
			raw = instance.getClass().getResourceAsStream(name);
			DataInputStream di = new DataInputStream(raw);
			data = GameScreen.readAllBytes(di);
			resourceCache.put(name, data);
		} catch (IOException e) {
			throw e;
		} finally {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException ex) {
				}
			}
		}
		return new ByteArrayInputStream(data);
	}

	public final void hideNotify() {
		// Stops music and clears GameScreen.lastSound, so playSound starts nothing until that flag
		// is set again. It then pauses, drops key state and, in battle, opens screen 4.
		stopSound();
		GameScreen.lastSound = false;
		resetTimers();
		paused = true;

		if (keyHistory != null) {
			keyHistory.clear();
		}

		if (currentScreen == null) {
			setScreen(new GameScreen((byte) 4), false);
		}
	}

	/** Reads the name table of /f.res and computes the offset of each entry. */
	public final void loadResourceIndex() throws IOException {
		final String resourcePath = "/f.res";
		DataInputStream din = null;
		try {
			din = new DataInputStream(openResourceStream(resourcePath));

			// Layout: 12 header bytes, then a short that gives tocOffset when 12 is added, then a
			// short count, count UTF names, and count entries each made of a short size and size
			// bytes.
			din.skip(12);

			final short tocOffset = (short) (12 + din.readShort());

			// The offsets assume the short at byte 12 equals the byte length of the count plus the
			// names, so tocOffset + 2 is where the first entry starts. Example: 30 bytes of names
			// give a short of 32, tocOffset 44 and a first offset of 46, which is 16 + 30.
			final short resourceBlockBase = (short) (tocOffset + 2);

			final short resourceCount = din.readShort();

			resourceNames = new String[resourceCount];
			resourceOffsets = new short[resourceCount];

			for (int i = 0; i < resourceCount; i++) {
				resourceNames[i] = din.readUTF();
			}

			short currentDataOffset = resourceBlockBase;
			for (int i = 0; i < resourceCount; i++) {

				resourceOffsets[i] = currentDataOffset;

				short resourceSize = din.readShort();

				// Each offset advances by 2 for the size field plus the data. Sizes 100 and 50
				// starting from 46 give offsets 46 and 148, with 200 next. The short sum wraps
				// past 32767, and readResource masks it back.
				currentDataOffset += (2 + resourceSize);

				din.skip(resourceSize);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Sets both bits for the key's direction slot and for its action slot. One key can fill both,
	 * for example a digit whose game action is also a direction, because withDigits is true here.
	 * The lock is the same one run uses for its snapshot.
	 */
	public final synchronized void keyPressed(int keyCode) {
		int k = toDirection(keyCode, true);
		if (k >= 0) {
			keyState |= (3L << (k << 1));
		}
		int action = keyToAction(keyCode);
		if (action >= 0) {
			keyState |= (3L << (action << 1));
		}
		if (keyHistory != null) {
			keyHistory.press(keyCode);
		}
	}

	/**
	 * Clears only the held bit. An unread press keeps its fresh bit until run masks it at the next
	 * frame start, so a tap shorter than a frame is still seen once.
	 */
	public final synchronized void keyReleased(int keyCode) {
		int k = toDirection(keyCode, true);
		if (k >= 0) {
			keyState &= ~(2L << (k << 1));
		}

		int action = keyToAction(keyCode);
		if (action >= 0) {
			keyState &= ~(2L << (action << 1));
		}
		if (keyHistory != null) {
			keyHistory.release(keyCode);
		}
	}

	/** Maps the game action of a key (up, down, left, right, fire) to a key slot. */
	public static int toDirection(int k, boolean withDigits) {
		// With withDigits false, digit keys are excluded so number keys are not also read as
		// directions.
		// UP, DOWN, LEFT, RIGHT and FIRE map to slots 0 to 4.
		if (!withDigits && k >= KEY_NUM0 && k <= KEY_NUM9) {
			return -1;
		}
		int g = instance.getGameAction(k);
		if (g == UP) {
			return 0;
		}
		if (g == DOWN) {
			return 1;
		}
		if (g == LEFT) {
			return 2;
		}
		if (g == RIGHT) {
			return 3;
		}
		if (g == FIRE) {
			return 4;
		}
		return -1;
	}

	public static int keyToAction(int i) {
		// Key codes 22 and -22 map to slot 9, 21 and -21 to slot 10, and digits 0 to 9 to slots 11
		// to 20 (KEY_NUM5 gives 16). # maps to 21 and * to 22; any other code gives -1.
		switch (i) {
			case -22:
			case 22:
				return 9;
			case -21:
			case 21:
				return 10;
			case KEY_POUND:
				return 21;
			case KEY_STAR:
				return 22;
			default:
				if (i >= KEY_NUM0 && i <= KEY_NUM9) {
					return 11 + (i - KEY_NUM0);
				}
				return -1;
		}
	}

	private static byte[] loadRecord(String name, String[] names, int[] ids) {
		// Only the first matching name is used. Any record-store failure, including a missing
		// store, yields null, so readResource moves on to /f.res.
		int recordId = -1;
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				// ids holds record IDs in the "file" store, which is not created if it is
				// missing.
				recordId = ids[i];
				break;
			}
		}

		if (recordId == -1)
			return null;

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("file", false);
			return rs.getRecord(recordId);
		} catch (Exception e) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	private static byte[] readResourceBytes(String name) {
		// Reads a jar resource in 256-byte chunks without caching it. It returns null when the
		// resource is absent or reading fails. A read that returns 0 simply loops again.
		try {
			InputStream resourceStream = instance.getClass().getResourceAsStream(name);
			if (resourceStream == null) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			while (true) {
				int bytesRead = resourceStream.read(buffer);
				if (bytesRead > 0) {
					baos.write(buffer, 0, bytesRead);
					continue;
				}
				if (bytesRead < 0) {
					resourceStream.close();
					return baos.toByteArray();
				}
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readSaveRecord(byte recordType) {
		// Opens "save" without creating it, so a missing store gives null. It returns the first
		// record tagged recordType with the tag byte removed; a record holding only the tag gives
		// an empty array.
		RecordStore rs = null;
		byte[] result = null;
		try {
			rs = RecordStore.openRecordStore("save", false);
			RecordEnumeration enr = rs.enumerateRecords(null, null, false);
			while (enr.hasNextElement()) {
				byte[] record = enr.nextRecord();
				if (record.length > 0 && record[0] == recordType) {
					result = record;
					break;
				}
			}
			enr.destroy();
			if (result != null) {
				byte[] withoutType = new byte[result.length - 1];
				System.arraycopy(result, 1, withoutType, 0, result.length - 1);
				result = withoutType;
			}
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/** Loads the image "name.p" and its frame table "name.s". */
	public final Sprite loadSprite(String name) throws IOException {
		// Both name.p and name.s must be found by readResource for a sprite to load.
		byte[] imageData = readResource(name + ".p");
		Image image = Image.createImage(imageData, 0, imageData.length);
		DataInputStream in = new DataInputStream(openResource(name + ".s"));
		// A first byte of 1 marks a grid: frame count, width and height as unsigned bytes, then
		// one short per frame. Otherwise a short is skipped and a rectangle count follows, each
		// rectangle being two ints and an unsigned byte.
		if (in.readByte() == 1) {
			int frameCount = in.readByte() & 0xff;
			short[] frames = new short[frameCount];
			int frameWidth = in.readByte() & 0xff;
			int frameHeight = in.readByte() & 0xff;
			for (int i = 0; i < frameCount; i++) {
				frames[i] = in.readShort();
			}
			return new Sprite(image, (short) frameWidth, (short) frameHeight, frames);
		}
		in.readShort();
		short rectCount = in.readShort();
		int[][] rects = new int[rectCount][3];
		for (int i = 0; i < rectCount; i++) {
			rects[i][0] = in.readInt();
			rects[i][1] = in.readInt();
			rects[i][2] = (short) (in.readByte() & 0xff);
		}
		return new Sprite(image, rects);
	}

	public static boolean loadSettings() {
		// Reads the type-0 save record in the same field order saveSettings writes: sound flag,
		// difficulty, level, opponent and play count, 8 bytes in all. A missing or short record
		// returns false, and a short one may leave only the leading fields set.
		byte[] data = readSaveRecord((byte) 0);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameScreen.lastSound = in.readBoolean();
			GameScreen.savedDifficulty = in.readByte();
			GameScreen.savedLevel = in.readByte();
			GameScreen.savedOpponent = in.readByte();
			GameScreen.playCount = in.readInt();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void loadSound(int index) {
		// On a missing file or a player error the slot stays null.
		byte[] data = readResource(soundFiles[index][0]);
		if (data == null) {
			return;
		}
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			String contentType = "audio/midi";
			// Names ending in .wav get the audio/x-wav type; every other name is treated as MIDI.
			if (soundFiles[index][0].endsWith(".wav")) {
				contentType = "audio/x-wav";
			}
			players[index] = Manager.createPlayer(in, contentType);
			((Player) players[index]).prefetch();
			if (soundFiles[index][1].equals("0")) {
				((Player) players[index]).addPlayerListener(this);
			}
		} catch (Exception e) {
		}
	}

	public static boolean incrementPlayCount() {
		// Changes only the in-memory count; it reaches storage only when saveSettings runs.
		GameScreen.playCount++;
		return true;
	}

	public final void paint(Graphics g) {
		try {
			// Battle drawing is skipped while the current screen uses soft keys. Any current
			// screen renders over the battle.
			if (currentScreen == null || !currentScreen.usesSoftKeys()) {
				drawState(g);
			}
			if (currentScreen != null) {
				currentScreen.render(g);
			}
		} catch (Throwable t) {
		}
	}

	public final void playSound(int soundIndex, int mode) {
		if (soundIndex == -1) {
			return;
		}
		try {
			// Acts only for mode 0 with GameScreen.lastSound set. Every player is closed and
			// dropped before the requested one is created, so at most one exists. It is realized
			// if needed and started with loop count -1, which repeats without end.
			if (mode == 0 && GameScreen.lastSound) {
				stopSound();
				for (int i = 0; i < players.length; i++) {
					if (players[i] != null) {
						((Player) players[i]).close();
					}
					players[i] = null;
				}
				loadSound(soundIndex);
				Player player = (Player) players[soundIndex];
				currentSoundIndex = soundIndex;
				if (player.getState() == Player.UNREALIZED) {
					player.realize();
				}
				if (player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED) {
					player.setLoopCount(-1);
					player.start();
				}
			}
		} catch (Throwable t) {
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// For players registered in loadSound, a finished track is rewound to the start and played
		// again.
		if (END_OF_MEDIA.equals(event)) {
			try {
				player.setMediaTime(0L);
				player.start();
			} catch (Throwable t) {
			}
		}
	}

	public final void resetMatch() {
		// Returns the state machine to the opening wipe of round 1. A new camera replaces the old
		// one without a call to unload.
		roundStatus = 0;
		subState = 0;
		roundNumber = 1;
		roundTimer = GameScreen.timeLimits[GameScreen.savedLevel];
		bannerX = screenWidth;
		fighters[0] = null;
		fighters[1] = null;
		// keyHistory and aiController must be set again before battle logic runs. Until then the battle
		// update throws and the catch drops the frame.
		keyHistory = null;
		aiController = null;
		paused = false;
		camera = new ScrollBackground(screenWidth, screenHeight);
		System.gc();
	}

	public final void run() {
		// The loop lasts while the midlet's canvas field still refers to this canvas. Replacing it
		// ends the loop and the midlet.
		while (GameMidlet.instance.canvas == this) {
			try {
				frameStart = System.currentTimeMillis();
				// The snapshot and the mask happen under the lock that keyPressed and keyReleased
				// use, so no press falls between them.
				synchronized (this) {
					lastKeyState = keyState;
					// keep only the "held" bits; fresh presses last one frame
					keyState &= 0xaaaaaaaaaaaaaaaaL;
				}
				// Both are reset before updateFrame, so the update can narrow or cancel this
				// frame's repaint.
				needsRepaint = true;
				dirtyRect = null;
				updateFrame();
				if (needsRepaint) {
					if (dirtyRect != null && dirtyRect.length >= 4) {
						repaint(dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
					} else {
						repaint();
					}
					// serviceRepaints waits for paint, so the state changes drawState makes happen
					// within this frame.
					serviceRepaints();
				}
				accumulatedFrameMillis += frameMillis;
				frameCounter += 1L;
				// Ends a knockout flash exactly pauseLength frames after startPause; a flash ended
				// without restore leaves transitionAllowed false.
				if (pauseStart != -1L && frameCounter - pauseStart == pauseLength) {
					knockoutFlash = false;
					if (restoreTransition) {
						transitionAllowed = true;
						restoreTransition = false;
					} else {
						transitionAllowed = false;
					}
					pauseStart = -1L;
				}
				frameTime = System.currentTimeMillis() - frameStart;
				try {
					// Sleeps until frameMillis has passed since frameStart. Example: 30 ms of work
					// leads to about 45 ms of sleep. Work of 75 ms or more, or a negative
					// measurement, leads to a 1 ms sleep only.
					if (frameTime >= 0L && frameTime < frameMillis) {
						while (System.currentTimeMillis() - frameStart < frameMillis) {
							try {
								Thread.sleep(frameMillis - System.currentTimeMillis() + frameStart);
							} catch (Exception e) {
							}
						}
						continue;
					}
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			} catch (Throwable t) {
			}
		}
		GameMidlet.instance.notifyDestroyed();
	}

	public static boolean saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeBoolean(GameScreen.lastSound);
			out.writeByte(GameScreen.savedDifficulty);
			out.writeByte(GameScreen.savedLevel);
			out.writeByte(GameScreen.savedOpponent);
			out.writeInt(GameScreen.playCount);
			// saveRecord adds the type tag, so this 8-byte payload is stored as 9 bytes.
			return saveRecord((byte) 0, baos.toByteArray());
		} catch (Exception e) {
			return false;
		}
	}

	/** Scrolls the banner text in, holds it, scrolls it out, then moves to the given sub-state. */
	private void updateBanner(String t, int nextSubState) {
		if (paused) {
			return;
		}
		// The banner moves 15 pixels left per frame. Once bannerX is less than 10 pixels right of
		// the centred position, it holds for holdFrame frames, then moves on until the text is
		// fully off the left edge. Example: text 60 wide on 176 pixels centres at 58, so the hold
		// starts at bannerX 56 after 8 steps from 176. The banner leaves at -64 after 8 more
		// steps.
		if (bannerX < (screenWidth - GameScreen.bigFont.stringWidth(t)) / 2 + 10 && holdFrame != 0) {
			holdFrame--;
		} else if (bannerX + GameScreen.bigFont.stringWidth(t) > 0) {
			bannerX -= 15;
		} else {
			bannerX = screenWidth;
			holdFrame = 10;
			subState = nextSubState;
		}
	}

	public final void setScreen(GameScreen nextScreen, boolean freePrevious) {
		// Unloads the old screen only when freePrevious is true. Key state is always cleared, so
		// the key that triggered the switch is not seen again by the new screen.
		if (freePrevious) {
			if (currentScreen != null) {
				currentScreen.unload();
			}
		}
		System.gc();
		currentScreen = nextScreen;
		resetTimers();
	}

	public final void showNotify() {
		// In battle this opens screen 4 and leaves paused as it was; with a screen showing it
		// clears paused. Music is stopped either way.
		stopSound();
		if (currentScreen == null) {
			setScreen(new GameScreen((byte) 4), false);
		} else {
			paused = false;
		}
		resetTimers();
	}

	public final void stopSound() {
		// Stops the player without closing it, so playSound can close it later. Index -1 marks
		// that nothing is playing.
		try {
			if (currentSoundIndex != -1) {
				((Player) players[currentSoundIndex]).stop();
				currentSoundIndex = -1;
			}
		} catch (Throwable ignored) {
		}
	}

	/** Stores data in the "save" store, prefixed with its record type byte. */
	private static boolean saveRecord(byte recordType, byte[] data) {
		// Replaces the first record whose tag byte matches, or adds a new one. The stored bytes
		// are the tag followed by data, so 8 bytes of settings become a 9-byte record starting
		// with 0.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("save", true);
			RecordEnumeration enr = rs.enumerateRecords(null, null, false);
			int recordId = -1;
			while (enr.hasNextElement()) {
				int id = enr.nextRecordId();
				byte[] record = rs.getRecord(id);
				if (record.length > 0 && record[0] == recordType) {
					recordId = id;
					break;
				}
			}
			enr.destroy();
			byte[] recordData = new byte[data.length + 1];
			System.arraycopy(data, 0, recordData, 1, data.length);
			recordData[0] = recordType;
			if (recordId == -1) {
				rs.addRecord(recordData, 0, recordData.length);
			} else {
				rs.setRecord(recordId, recordData, 0, recordData.length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

}
