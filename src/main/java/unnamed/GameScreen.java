/*
 * Runs every non-fight screen on the shared MatchCanvas: the timed logo images, the title menu,
 * the loading screens, the pause menu, character selection and the result screen. screenType
 * decides which draw method render() calls and which input handler update() calls. The constructor
 * loads the images a type needs into static fields, the draw methods read them, and unload() or
 * the loader drops them again. A loading screen runs itself on a background thread, where run()
 * branches on loadPhase and ends by handing the canvas its next screen. Picks, saved settings,
 * shared images and popup state are static, so they outlive each GameScreen and later screens
 * depend on what earlier ones filled in.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.GameMidlet;

public final class GameScreen implements Runnable {
   /**
    * Holds six entries, each of three paths listed twice. Its length sets how many character files
    * run() reads, how many thumbnails the strip draws and where currentIndex wraps. firstPick and
    * secondPick index into it to build the fighters.
    */
   public static final String[] resourcePaths = new String[]{"/0.c", "/1.c", "/2.c", "/0.c", "/1.c", "/2.c"};
   /**
    * run() picks one of these values at random and passes it to camera.load as a decimal string.
    */
   public static final byte[] stageIds = new byte[]{4, 5};
   /**
    * Maps each of the four option rows to its label in optionNames and to its value case in
    * drawOptions and handleOptionsInput; here row n maps to n.
    */
   private static final byte[] optionIds = new byte[]{0, 1, 2, 3};
   /**
    * Round time in milliseconds, indexed by level. drawOptions shows it divided by 1000, so 90000
    * appears as 90, and confirming the options copies the chosen entry into canvas.roundTimer.
    */
   public static final int[] timeLimits = new int[]{60000, 90000};
   private static final String[] optionNames = new String[]{"难度", "时间", "回合", "音乐"};
   /**
    * Indexed by the opponent field and savedOpponent; drawResult compares fighters[0].roundsWon
    * against the chosen entry.
    */
   public static final byte[] roundCounts = new byte[]{1, 3, 5};
   /**
    * Pause menu rows. The pause screen's selectedIndex runs from 1 to 3, one more than the index
    * into this array.
    */
   private static final String[] mainMenuItems = new String[]{"继续游戏", "帮    助", "退出游戏"};
   private static final String[] modeLabels = new String[]{"自由模式", "练习模式"};
   /**
    * x, y, width and height of the centred panel shared by the pause, mode and options menus.
    * Callers that set dirtyRect add 1 to width and height because drawFramedRect draws its right
    * and bottom lines at x+width and y+height.
    */
   public static final int[] panelRect = new int[]{24, 40, 128, 128};
   /**
    * Height the sliding popup has reached so far. drawPopupMenu grows it by 10 per frame, and
    * resetPopups sets it back to 0 so the next popup slides open again.
    */
   private static int popupHeight = 0;
   private static Image backgroundImage = null;
   /**
    * Counts updates after the second pick; the fight load starts when it reaches 20.
    */
   public static int framesAfterPicks = 0;
   /**
    * -1 means not yet chosen. Otherwise holds the currentIndex at the moment of the pick, which
    * run() uses as the resourcePaths index for fighters[0].
    */
   public static byte firstPick = -1;
   /**
    * Same as firstPick, for fighters[1]; it can only be set once firstPick is set.
    */
   public static byte secondPick = -1;
   public static Font bigFont;
   public static Font smallFont;
   private static String[] mainMenuLabels;
   /**
    * Screen area of the popup last drawn, given to the canvas as dirtyRect by exitPrompt. It stays
    * null until drawPopupMenu has run once, and resetPopups clears it.
    */
   private static int[] popupRegion;
   public static String[] characterNames;
   public static String[] descriptions;
   /**
    * Saved sound setting. run() forces it false while loading and its finally block puts
    * previousSound back.
    */
   public static boolean lastSound;
   /**
    * Saved difficulty, time and round settings. openOptions copies them into the instance fields,
    * and only a confirm in handleOptionsInput writes them back.
    */
   public static byte savedDifficulty;
   public static byte savedOpponent;
   public static byte savedLevel;
   public static Sprite digitSprite;
   public static Random random;
   public static Image gridTile;
   public static Image avatarFrame;
   private static Image splashScreenImage;
   public static Image[] portraits;
   public static Image[] avatars;
   public static Image[] flameFrames;
   public static Sprite buttonSprites;
   /**
    * Cursor shared by every two-choice popup: 0 is the first choice (confirm) and 1 the second. It
    * is static, so callers set it to 0 before they show a popup.
    */
   public static int confirmCursor;
   public static int playCount;
   /**
    * 0 shows the timed logo images, 1 the title menu, 3 a loading screen, 4 the pause menu, 5
    * character selection and 6 the result. -1 only sets a colour, and 2 draws nothing and takes no
    * input.
    */
   public byte screenType;
   /**
    * Working copies edited in the options panel. level indexes timeLimits and opponent indexes
    * roundCounts.
    */
   public byte difficulty;
   public byte opponent;
   public byte level;
   /**
    * Character under the selection cursor, wrapping within 0 to resourcePaths.length-1.
    */
   public int currentIndex;
   /**
    * Options row under the cursor, 0 to 3. Outside the title screen only row 3 can be reached.
    */
   public int optionCursor;
   public boolean exitConfirm;
   public boolean optionsShown;
   public boolean helpShown;
   public boolean deleteConfirm;
   public boolean noSaveWarning;
   public boolean clearConfirm;
   public boolean modeMenuShown;
   /**
    * Sound toggle while editing options. openHelp also writes it: true means help and false means
    * the second text, and drawHelp picks its heading by it.
    */
   public boolean soundEnabled;
   public boolean previousSound;
   public String[] helpLines;
   /**
    * x of the sliding portrait on character selection. -1 means restart from the right screen edge
    * on the next draw.
    */
   public int scrollX;
   /**
    * x of the scrolling description text; -1 restarts it at the right edge.
    */
   public int labelX;
   /**
    * Pixel displacement of the thumbnail strip after a cursor move, eased back to 0 by 5 per
    * frame.
    */
   public int offsetX;
   /**
    * Title menu index from 0 to 4, or pause menu index from 1 to 3.
    */
   private int selectedIndex;
   private int modeIndex;
   /**
    * Counts updates while key 21 reports pressed on the title menu; past 50 the clear-data prompt
    * opens.
    */
   private int clearHoldTicks;
   /**
    * Construction time of the logo screen; handleLogoInput and drawSplash time their phases from
    * it.
    */
   private long startTime;
   private MatchCanvas canvas;
   private Image logoImage;
   /**
    * Logo sequence stage: 0 first image, 1 second image after 1 s, 2 third image after 3 s, 3
    * finished, which sends the logo screen to loading.
    */
   private byte splashPhase;
   /**
    * Progress for the bar. In phase 0 it gains 100 per character file, so drawLoading divides it
    * by the file count; in the other phases it is a plain percentage.
    */
   private int loadProgress;
   private String message;
   /**
    * Track passed to playSound when the loader thread finishes.
    */
   public int resumeTrack;
   private boolean loadFailed;
   /**
    * Set by the caller after construction: 0 reads character files, 1 builds the fight, 2 reloads
    * and returns to the title, and -1 shows a message box.
    */
   public int loadPhase;
   /**
    * For loadPhase -1 it selects the message. 0 also lets key 10 cancel. In phase 1 the thread
    * waits until a draw has moved it off 0.
    */
   private int loadStep;
   private Thread loaderThread;
   private int helpScroll;
   /**
    * Help lines per page; openHelp recomputes it from screen and font height.
    */
   private int linesPerPage;
   private boolean paused;
   /**
    * One-shot request copied into canvas.needsRepaint and then cleared, so exactly one extra frame
    * is drawn.
    */
   private boolean repaintNeeded;

   static {
      backgroundImage = null;
      framesAfterPicks = 0;
      bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      mainMenuLabels = new String[]{"开始游戏", "游戏设置", "帮助", "关于", "退出游戏"};
      // pad the two-character labels so they are as wide as the four-character ones
      int spaceCount = 2 * smallFont.stringWidth("帮") / smallFont.stringWidth(" ");
      String padding = "";

      for(int i = 0; i < spaceCount; ++i) {
         // Builds the padding one space at a time with a new StringBuffer per step.
         padding = new StringBuffer().append(padding).append(' ').toString();
      }

      // The padding goes between the two characters, so these labels are spread to about the width
      // of the four-character ones.
      mainMenuLabels[2] = new StringBuffer().append("帮").append(padding).append("助").toString();
      mainMenuLabels[3] = new StringBuffer().append("关").append(padding).append("于").toString();
      lastSound = true;
      savedDifficulty = (byte)0;
      savedOpponent = (byte)1;
      savedLevel = (byte)0;
      gridTile = null;
      confirmCursor = 0;
      popupHeight = 0;
      // Seeded from the clock, so randomInt gives a different stage order each run.
      random = new Random(System.currentTimeMillis());
   }

   /**
    * Loads what the given screen type needs. loadPhase is still -1 here, because callers set it
    * only after the constructor returns.
    */
   public GameScreen(byte type) {
      this.currentIndex = 0;
      this.scrollX = -1;
      this.labelX = -1;
      this.offsetX = 0;
      this.splashPhase = 0;
      this.optionsShown = false;
      this.helpShown = false;
      this.deleteConfirm = false;
      this.noSaveWarning = false;
      this.clearConfirm = false;
      this.modeMenuShown = false;
      this.clearHoldTicks = 0;
      this.message = "";
      this.loadProgress = 0;
      this.loadPhase = -1;
      this.helpScroll = 0;
      this.linesPerPage = 7;
      this.screenType = type;
      // Needs MatchCanvas.instance to exist before any screen is built.
      this.canvas = MatchCanvas.instance;
      if(type == 0) {
         try {
            this.logoImage = Image.createImage("/logo.png");
         } catch (Exception e) {
            e.printStackTrace();
         }

         // handleLogoInput measures its 1 s and 3 s steps from this time.
         this.startTime = System.currentTimeMillis();
      } else {
         byte[] data;
         if(type == 1) {
            // Fills the saved static settings before the title menu can show or edit them.
            MatchCanvas.loadSettings();

            try {
               // The image is static and loaded only if absent, so it survives later title screens
               // until the mode menu nulls it or unload drops it.
               if(splashScreenImage == null) {
                  data = this.canvas.readResource("splash.png");
                  splashScreenImage = Image.createImage(data, 0, data.length);
               }

               buttonSprites = MatchCanvas.instance.loadSprite("buttons");
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if(type == 4) {
            // Pausing the canvas freezes the match; selectedIndex 1 highlights the first pause
            // row.
            this.canvas.paused = true;
            this.selectedIndex = 1;
            this.repaintNeeded = true;
         } else if(type == -1) {
         } else if(type == 5) {
            data = this.canvas.readResource("h.png");
            avatarFrame = Image.createImage(data, 0, data.length);
            flameFrames = new Image[4];

            byte[] frameData;
            int frame;
            for(frame = 0; frame < 4; ++frame) {
               // Reads the four frame images named hf0.png to hf3.png.
               frameData = this.canvas.readResource(new StringBuffer().append("hf").append(frame).append(".png").toString());
               flameFrames[frame] = Image.createImage(frameData, 0, frameData.length);
            }

            try {
               // The digit sprite is loaded once and shared by every fight-select screen.
               if(digitSprite == null) {
                  digitSprite = MatchCanvas.instance.loadSprite("n");
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            // A failure is ignored here, because drawGridPanel reloads gridTile when it is null.
            try {
               data = this.canvas.readResource("grid.png");
               gridTile = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }

            // Starts selection fresh. The fighters are cleared so that drawLoading in phase 1
            // shows 0 until run() has built fighters[1].
            firstPick = -1;
            secondPick = -1;
            framesAfterPicks = 0;
            MatchCanvas.instance.fighters[0] = null;
            MatchCanvas.instance.fighters[1] = null;
         } else if(type == 3) {
            if(this.loadPhase == 1) {
               data = this.canvas.readResource("grid.png");
               gridTile = Image.createImage(data, 0, data.length);
            }
         } else if(type == 6) {
            // offsetX starts at -1 and scrollX at the right edge for the result screen.
            this.offsetX = -1;
            this.scrollX = MatchCanvas.screenWidth;
         }

      }
   }

   /**
    * Clamps the chosen cursor into [min, max), then moves it. Key 0, or key 2 when horizontalToo,
    * moves up and wraps to max-1; key 1, or key 3, moves down and wraps to min. It returns true
    * only when it moved. For example, with min 3 and max 4 every move lands on 3 again.
    */
   private boolean moveCursorInRange(boolean horizontalToo, int min, int max, boolean useOptionCursor) {
      if(useOptionCursor) {
         if(this.optionCursor < min || this.optionCursor >= max) {
            this.optionCursor = min;
         }
      } else if(this.selectedIndex < min || this.selectedIndex >= max) {
         this.selectedIndex = min;
      }

      int cursor = useOptionCursor?this.optionCursor:this.selectedIndex;
      // The tests short-circuit, so at most one key is consumed per call and key 2 is tested only
      // when key 0 was not pressed.
      if(!MatchCanvas.consumeKey(0, true) && (!horizontalToo || !MatchCanvas.consumeKey(2, true))) {
         if(!MatchCanvas.consumeKey(1, true) && (!horizontalToo || !MatchCanvas.consumeKey(3, true))) {
            return false;
         } else {
            if(++cursor >= max) {
               cursor = min;
            }

            if(useOptionCursor) {
               this.optionCursor = cursor;
            } else {
               this.selectedIndex = cursor;
            }

            return true;
         }
      } else {
         if(--cursor < min) {
            cursor = max - 1;
         }

         if(useOptionCursor) {
            this.optionCursor = cursor;
         } else {
            this.selectedIndex = cursor;
         }

         return true;
      }
   }

   private boolean moveCursor(boolean horizontalToo, int max, boolean useOptionCursor) {
      return this.moveCursorInRange(horizontalToo, 0, max, useOptionCursor);
   }

   /**
    * Drops the images this screen type loaded. Type 1 falls through into the empty default, and
    * the pause screen releases nothing.
    */
   public final void unload() {
      switch(this.screenType) {
      case 0:
         this.logoImage = null;
         break;
      case 1:
         splashScreenImage = null;
      case 2:
      default:
         break;
      case 3:
         // Only a phase 1 loading screen clears the selection data here.
         if(this.loadPhase == 1) {
            portraits = null;
            characterNames = null;
            descriptions = null;
         }
         break;
      case 4:
         return;
      case 5:
         this.clearImages();
      }

   }

   /**
    * digitSprite and gridTile are kept for later screens.
    */
   private void clearImages() {
      avatars = null;
      avatarFrame = null;
      flameFrames = null;
      portraits = null;
      characterNames = null;
      descriptions = null;
   }

   /**
    * Chooses the draw routine by screenType, matching the dispatch in update().
    */
   public final void render(Graphics g) {
      switch(this.screenType) {
      case -1:
         setDefaultColor(g);
         break;
      case 0:
         this.drawSplash(g);
         break;
      case 1:
         this.drawTitleScreen(g);
         break;
      case 2:
      default:
         break;
      case 3:
         this.drawLoading(g);
         break;
      case 4:
         this.drawPauseMenu(g);
         break;
      case 5:
         this.drawFightSelect(g);
         break;
      case 6:
         drawResult(g);
      }

   }

   // edges: 1 top, 8 bottom, 2 left, 4 right
   public static void drawFramedRect(Graphics g, int x, int y, int width, int height, byte edges, int fillColor, int lineColor) {
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
      g.setColor(lineColor);
      if((edges & 1) != 0) {
         g.drawLine(x, y, x + width, y);
      }

      if((edges & 8) != 0) {
         g.drawLine(x, y + height, x + width, y + height);
      }

      if((edges & 2) != 0) {
         g.drawLine(x, y, x, y + height);
      }

      if((edges & 4) != 0) {
         g.drawLine(x + width, y, x + width, y + height);
      }

   }

   /**
    * Draws a two-colour double outline, then tiles gridTile inside it, clipped to the inner area,
    * and restores the caller's clip afterwards.
    */
   private static void drawGridPanel(Graphics g, int x, int y, int width, int height) {
      if(gridTile == null) {
         byte[] data = MatchCanvas.instance.readResource("grid.png");
         gridTile = Image.createImage(data, 0, data.length);
      }

      g.setColor(6710886);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(0);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      if(gridTile != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.clipRect(x + 2, y + 2, width - 4, height - 4);
         int stepX = 2;
         int tileX;

         // The first step is 2 so tiling starts at x+2, and later steps use the tile size. For
         // example, x 0, width 100 and a 16-pixel tile put tiles at 2, 18, 34, 50, 66 and 82, and
         // 98 stops the loop.
         for(int prevX = x; (tileX = prevX + stepX) < x + width - 2; prevX = tileX, stepX = gridTile.getWidth()) {
            int stepY = 2;
            int tileY;

            for(int prevY = y; (tileY = prevY + stepY) < y + height - 2; prevY = tileY, stepY = gridTile.getHeight()) {
               g.drawImage(gridTile, tileX, tileY, 20);
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Loads the button sprite on first use and returns silently if it can't. The labels only decide
    * whether a button is drawn: frame 0 goes bottom-right and frame 1 bottom-left, and the label
    * text is never drawn.
    */
   private static void drawSoftKeys(Graphics g, String rightLabel, String leftLabel) {
      if(buttonSprites == null) {
         try {
            buttonSprites = MatchCanvas.instance.loadSprite("buttons");
         } catch (Exception e) {
         }

         if(buttonSprites == null) {
            return;
         }
      }

      int x;
      int y;
      if(rightLabel != null) {
         x = MatchCanvas.screenWidth - buttonSprites.frameWidth;
         y = MatchCanvas.screenHeight - buttonSprites.frameHeight;
         buttonSprites.drawFrame(g, 0, x, y);
      }

      if(leftLabel != null) {
         y = MatchCanvas.screenHeight - buttonSprites.frameHeight;
         buttonSprites.drawFrame(g, 1, 0, y);
      }

   }

   /**
    * Sub-states take precedence in a fixed order: options, then help, then the exit popup, then
    * the menu itself.
    */
   private void drawPauseMenu(Graphics g) {
      g.setClip(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
      if(this.optionsShown) {
         this.drawOptions(g);
      } else if(this.helpShown) {
         this.drawHelp(g);
      } else if(this.exitConfirm) {
         drawPopupMenu(g, "此操作将退出游戏操作界面，是否继续？", new String[]{"确认", "取消"}, confirmCursor);
      } else if(!this.paused) {
         drawFramedRect(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3], (byte)15, -1728053248, 16777215);
         // Vertical origin for the three 20-pixel rows.
         int top = (MatchCanvas.screenHeight - 60) / 2;

         for(int i = 0; i < mainMenuItems.length; ++i) {
            g.setFont(smallFont);
            g.setColor(16777215);
            String item = mainMenuItems[i];
            int itemWidth = smallFont.stringWidth(item);
            // The pause selectedIndex starts at 1, so row i is highlighted when selectedIndex-1
            // equals i.
            if(this.selectedIndex - 1 == i) {
               ScrollBackground.drawOutlinedText(g, item, (MatchCanvas.screenWidth - itemWidth) / 2, top + 20 * i + 6, 20, 26367);
            } else {
               g.drawString(item, (MatchCanvas.screenWidth - itemWidth) / 2, top + 20 * i + 6, 20);
            }
         }

         drawSoftKeys(g, "确认", "取消");
      }
   }

   private void drawHelp(Graphics g) {
      drawGridPanel(g, 0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
      g.setFont(smallFont);
      // The heading is centred by the width of the first heading even when the other one is shown.
      drawShadowedText(g, this.soundEnabled?"帮助":"关于", MatchCanvas.screenWidth / 2 - smallFont.stringWidth("帮助") / 2, 4, 16777011);
      int y = 4 + (smallFont.getHeight() + 2);
      g.setColor(13408716);
      g.drawLine(4, y, MatchCanvas.screenWidth - 4, y);
      y += 4;

      // Shows up to linesPerPage lines starting at helpScroll, each one font height plus 2 below
      // the last.
      for(int line = this.helpScroll; line < this.helpScroll + this.linesPerPage && line < this.helpLines.length; ++line) {
         drawShadowedText(g, this.helpLines[line], 4, y, 16777011);
         y += smallFont.getHeight() + 2;
      }

      // The up arrow shows when earlier lines exist and the down arrow when lines remain below the
      // page.
      drawScrollArrows(g, MatchCanvas.screenWidth / 2 - 5, MatchCanvas.screenHeight - 16, this.helpScroll > 0, this.helpScroll + this.linesPerPage < this.helpLines.length);
      drawSoftKeys(g, null, "返回");
   }

   private void drawLoading(Graphics g) {
      switch(this.loadPhase) {
      case 0:
         g.setColor(0);
         g.fillRect(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
         // Phase 0 progress runs to 100 per file. For example, 6 files with 3 loaded give 300/6 =
         // 50.
         drawProgress(g, this.loadProgress / resourcePaths.length);
         break;
      case 1:
         g.setColor(0);
         g.fillRect(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
         // Setting loadStep here, during a draw, is what lets handleLoadingInput pass its phase 1
         // wait and start the thread.
         this.loadStep = 1;
         if(MatchCanvas.instance.fighters[1] != null) {
            // Averages the two fighters' progress plus the stage tile count over 2, and clamps
            // below to at most 100.
            this.loadProgress = (MatchCanvas.instance.fighters[0].loadProgress + MatchCanvas.instance.fighters[1].loadProgress + MatchCanvas.instance.camera.tileCount) / 2;
         }

         if(this.loadProgress > 100) {
            this.loadProgress = 100;
         }

         drawProgress(g, this.loadProgress);
         this.repaintNeeded = true;
         break;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
         drawProgress(g, this.loadProgress);
         this.repaintNeeded = true;
         break;
      default:
         // loadPhase -1: a message box chosen by loadStep, or the error message once loadFailed is
         // set.
         int width = MatchCanvas.screenWidth;
         int height = MatchCanvas.screenHeight;
         g.setClip(0, 0, width, height);
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         if(!this.loadFailed) {
            if(this.loadStep == 0) {
               drawMessageBox(g, "请稍候", "正在下载数据...", false);
               drawSoftKeys(g, null, "取消");
            } else if(this.loadStep == 1) {
               drawMessageBox(g, "请稍候", "正在保存数据...", false);
            } else {
               drawMessageBox(g, "请稍候", "正在载入...", false);
            }
         } else {
            drawMessageBox(g, "提示", this.message, false);
            drawSoftKeys(g, "确认", null);
         }
      }

   }

   private void drawSplash(Graphics g) {
      // White background in phases 0 and 1, black in phase 2.
      g.setColor(this.splashPhase == 2?0:16777215);
      g.fillRect(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
      if(this.logoImage != null) {
         if(this.splashPhase < 2) {
            g.drawImage(this.logoImage, (MatchCanvas.screenWidth - this.logoImage.getWidth()) / 2, (MatchCanvas.screenHeight - this.logoImage.getHeight()) / 2, 20);
         } else if(this.splashPhase == 2) {
            // Time spent in phase 2, since that phase begins 3000 ms after startTime. At 4100 ms
            // it reaches 1100 and sets phase 3, which handleLogoInput turns into the loading
            // screen.
            long elapsed = System.currentTimeMillis() - this.startTime - 3000L;
            g.drawImage(this.logoImage, (MatchCanvas.screenWidth - this.logoImage.getWidth()) / 2, (MatchCanvas.screenHeight - this.logoImage.getHeight()) / 2, 20);
            if(elapsed >= 1100L) {
               this.splashPhase = 3;
            }
         }

      }
   }

   /**
    * Draws the splash image and only the selected menu label at the bottom, then any open overlay
    * in precedence order.
    */
   private void drawTitleScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
      if(splashScreenImage != null) {
         int top = (MatchCanvas.screenHeight - splashScreenImage.getHeight()) / 2;
         g.drawImage(splashScreenImage, (MatchCanvas.screenWidth - splashScreenImage.getWidth()) / 2, top, 20);
      }

      String label = mainMenuLabels[this.selectedIndex];
      int labelWidth = smallFont.stringWidth(label);
      g.setFont(smallFont);
      g.setColor(16777215);
      ScrollBackground.drawOutlinedText(g, label, (MatchCanvas.screenWidth - labelWidth) / 2, MatchCanvas.screenHeight - 30, 20, 26265);
      if(this.optionsShown) {
         this.drawOptions(g);
      } else if(this.helpShown) {
         this.drawHelp(g);
      } else if(this.modeMenuShown) {
         this.drawModeMenu(g);
      } else if(this.deleteConfirm) {
         drawPopupMenu(g, "此操作将删除所有存盘数据，确认？", new String[]{"确认", "取消"}, confirmCursor);
      } else {
         if(this.noSaveWarning) {
            drawMessageBox(g, "读取进度", "没有存盘数据！", false);
            drawSoftKeys(g, "确认", null);
         } else if(this.clearConfirm) {
            drawMessageBox(g, "清除", "此操作将删除下载数据，确认？", false);
            drawSoftKeys(g, "确认", "取消");
         } else {
            drawSoftKeys(g, "确认", null);
         }

      }
   }

   /**
    * Centred box fitted to its text, showing up to 100 lines from the first.
    */
   private static int drawMessageBox(Graphics g, String title, String text, boolean atBottom) {
      return drawWrappedBox(g, title, text, atBottom, true, 0, 0, 0, 0, 100);
   }

   // Returns the box's top y; if lines remain, the next line index is packed into the upper 16 bits.
   private static int drawWrappedBox(Graphics g, String title, String text, boolean atBottom, boolean fitWidth, int leftPad, int rightPad, int minHeight, int firstLine, int maxLines) {
      // Wraps to the screen width less 4 pixels of margin on each side and the two pads.
      String[] lines = wrapText(text, smallFont, MatchCanvas.screenWidth - 4 - 4 - leftPad - rightPad);
      int contentWidth = 0;
      // Shows maxLines lines from firstLine, or fewer if the text ends first.
      int lineCount = firstLine + maxLines < lines.length?maxLines:lines.length - firstLine;
      int boxWidth;
      if(fitWidth) {
         for(int line = firstLine; line < firstLine + lineCount; ++line) {
            int lineWidth;
            if((lineWidth = smallFont.stringWidth(lines[line])) > contentWidth) {
               contentWidth = lineWidth;
            }
         }

         int titleWidth;
         if(title != null && (titleWidth = smallFont.stringWidth(title)) > contentWidth) {
            contentWidth = titleWidth;
         }

         boxWidth = contentWidth + (leftPad + rightPad + 4 + 4);
      } else {
         boxWidth = MatchCanvas.screenWidth;
      }

      // Line heights plus 2-pixel gaps plus 4 pixels above and below. For example, 3 lines of a
      // 12-pixel font give 36+4+8 = 48, and a title adds 18 for 66.
      int boxHeight = lineCount * smallFont.getHeight() + (lineCount - 1) * 2 + 4 + 4;
      if(title != null) {
         boxHeight += smallFont.getHeight() + 6;
      }

      if(boxHeight < minHeight) {
         boxHeight = minHeight;
      }

      // When fitWidth is set the box is centred horizontally; otherwise it spans the screen.
      int boxX = fitWidth?(MatchCanvas.screenWidth - boxWidth) / 2:0;
      int boxY = MatchCanvas.screenHeight - boxHeight;
      if(!atBottom) {
         // Halving the gap below the box centres it vertically; otherwise it sits on the bottom
         // edge.
         boxY /= 2;
      }

      if(g != null) {
         drawGridPanel(g, boxX, boxY, boxWidth, boxHeight);
      }

      int textX = boxX + 4 + leftPad;
      int textY = boxY + 4;
      if(g != null) {
         g.setFont(smallFont);
      }

      if(title != null) {
         if(g != null) {
            // The title is centred on the screen width, shifted by half the pad difference, not on
            // the box.
            drawShadowedText(g, title, (MatchCanvas.screenWidth + leftPad - rightPad - smallFont.stringWidth(title)) / 2, textY, 16777011);
         }

         textY += smallFont.getHeight() + 2;
         if(g != null) {
            g.setColor(13408716);
            g.drawLine(textX, textY, boxX + boxWidth - rightPad - 4, textY);
         }

         textY += 4;
      }

      for(int line = firstLine; line < firstLine + lineCount; ++line) {
         if(g != null) {
            drawShadowedText(g, lines[line], textX, textY, 16777011);
         }

         textY += smallFont.getHeight() + 2;
      }

      if(firstLine + lineCount < lines.length) {
         return firstLine + lineCount << 16 | boxY;
      } else {
         return boxY;
      }
   }

   /**
    * Same panel as the pause menu, with the two mode rows placed from a base 80 pixels above
    * centre.
    */
   private void drawModeMenu(Graphics g) {
      g.setClip(0, 0, MatchCanvas.screenWidth, MatchCanvas.screenHeight);
      drawFramedRect(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3], (byte)15, -1728053248, 16777215);
      int top = (MatchCanvas.screenHeight - 80) / 2;

      for(int i = 0; i < modeLabels.length; ++i) {
         g.setFont(smallFont);
         g.setColor(16777215);
         String label = modeLabels[i];
         int labelWidth = smallFont.stringWidth(label);
         if(this.modeIndex == i) {
            ScrollBackground.drawOutlinedText(g, label, (MatchCanvas.screenWidth - labelWidth) / 2, top + 20 * i + 6, 20, 26367);
         } else {
            g.drawString(label, (MatchCanvas.screenWidth - labelWidth) / 2, top + 20 * i + 6, 20);
         }
      }

      drawSoftKeys(g, "确认", "取消");
   }

   // Slides open a bottom panel with the text on the left and the choices on the right.
   private static void drawPopupMenu(Graphics g, String text, String[] options, int selected) {
      // The widest choice sets both the text width and the x where the choices are drawn.
      int optionWidth = 0;
      if(options != null) {
         for(int i = 0; i < options.length; ++i) {
            int width;
            if((width = smallFont.stringWidth(options[i])) > optionWidth) {
               optionWidth = width;
            }
         }
      }

      // The text column is the screen width less the widest choice, 16 pixels for the marker and a
      // 5-pixel left margin.
      int textWidth = MatchCanvas.screenWidth - optionWidth - 16 - 5;
      String[] lines = wrapText(text, smallFont, textWidth);
      // Rows are the larger of the choice count and the text line count, each font height plus 4.
      int boxHeight = (options.length > lines.length?options:lines).length * (smallFont.getHeight() + 4);
      // The box sits above the bottom edge by 10 pixels plus half its height.
      int top = MatchCanvas.screenHeight - boxHeight - 10 - boxHeight / 2;
      // Recorded on every call, including the sliding frames, so exitPrompt's dirtyRect covers the
      // whole final box.
      popupRegion = new int[]{0, top, MatchCanvas.screenWidth, boxHeight + 1};
      // Each call grows the empty frame by 10 and returns; the contents appear once popupHeight
      // reaches boxHeight. For example, a 48-pixel box needs five growing frames (10 to 50).
      if(popupHeight < boxHeight) {
         popupHeight += 10;
         drawFramedRect(g, 0, top, MatchCanvas.screenWidth, popupHeight, (byte)9, 1711276032, 16777215);
         return;
      }

      drawFramedRect(g, 0, top, MatchCanvas.screenWidth, boxHeight, (byte)9, -1157627904, 16777215);
      g.setFont(smallFont);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 5, top + 4 + (smallFont.getHeight() + 4) * i, 20);
      }

      for(int i = 0; i < options.length; ++i) {
         if(i == selected) {
            // The marker shifts 5 pixels left and back every 5 frames of frameCounter.
            MatchCanvas.drawTriangle(g, MatchCanvas.screenWidth - optionWidth - 12 - (int)(MatchCanvas.instance.frameCounter / 5L) % 2 * 5, top + 4 + (smallFont.getHeight() + 4) * i + smallFont.getHeight() / 2 - 3, 5, 1, 16777215);
            ScrollBackground.drawOutlinedText(g, options[i], MatchCanvas.screenWidth - optionWidth - 6, top + 4 + (smallFont.getHeight() + 4) * i, 20, 26367);
         } else {
            g.setColor(16777215);
            g.drawString(options[i], MatchCanvas.screenWidth - optionWidth - 5, top + 4 + (smallFont.getHeight() + 4) * i, 20);
         }
      }
   }

   /**
    * The bar is 100 pixels wide, so percent is drawn directly as the filled width in pixels.
    */
   private static void drawProgress(Graphics g, int percent) {
      int barX = (MatchCanvas.screenWidth - 100) / 2;
      drawFramedRect(g, barX, MatchCanvas.screenHeight - 6, 100, 2, (byte)0, -2004318072, 0);
      g.setColor(16777215);
      g.setFont(smallFont);
      String label = new StringBuffer().append("载入中...").append(percent).append("%").toString();
      g.drawString(label, (MatchCanvas.screenWidth - smallFont.stringWidth(label)) / 2, MatchCanvas.screenHeight - 10 - smallFont.getHeight(), 20);
      drawFramedRect(g, barX, MatchCanvas.screenHeight - 6, percent, 2, (byte)0, -1996488705, 0);
   }

   /**
    * Loads the button sprite on first use and returns if unavailable; frame 2 is drawn for up and
    * frame 3 for down.
    */
   private static void drawScrollArrows(Graphics g, int x, int y, boolean canScrollUp, boolean canScrollDown) {
      if(buttonSprites == null) {
         try {
            buttonSprites = MatchCanvas.instance.loadSprite("buttons");
         } catch (Exception e) {
         }

         if(buttonSprites == null) {
            return;
         }
      }

      if(canScrollUp) {
         buttonSprites.drawFrame(g, 2, x, y + 2);
      }

      if(canScrollDown) {
         buttonSprites.drawFrame(g, 3, x, y + 9);
      }

   }

   /**
    * Needs portraits, avatars, characterNames and descriptions from loader phase 0, plus
    * avatarFrame, digitSprite and gridTile from the type 5 constructor.
    */
   private void drawFightSelect(Graphics g) {
      int portraitY = MatchCanvas.screenHeight / 2 - portraits[0].getHeight();
      int portraitX = MatchCanvas.screenWidth - portraits[0].getWidth() - 5;
      int thumbY = MatchCanvas.screenHeight - avatars[0].getHeight() - 15;
      int bannerY = portraitY + portraits[0].getHeight() + MatchCanvas.screenHeight / 20;
      if(backgroundImage == null) {
         for(int x = 0; x < MatchCanvas.screenWidth; x += gridTile.getWidth()) {
            for(int y = 0; y < MatchCanvas.screenHeight; y += gridTile.getHeight()) {
               g.drawImage(gridTile, x, y, 20);
            }
         }
      }

      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      g.setFont(font);
      char[] nameChars = characterNames[this.currentIndex].toCharArray();

      // The name is drawn vertically, one character per row, each a large-font height plus 4 below
      // the last.
      for(int i = 0; i < nameChars.length; ++i) {
         ScrollBackground.drawOutlinedText(g, new String(new char[]{nameChars[i]}), portraitX / 2, portraitY + (4 + font.getHeight()) * i - 30, 20, 16744512);
      }

      // Left start that centres the whole strip, used only when every thumbnail fits on screen.
      int thumbX = (MatchCanvas.screenWidth - avatars[0].getWidth() * resourcePaths.length) / 2;
      if(this.scrollX == -1) {
         this.scrollX = MatchCanvas.screenWidth;
      }

      // The portrait slides in 20 pixels per frame from the right edge and stops at portraitX; it
      // is frozen while the canvas is paused.
      if(!this.canvas.paused) {
         this.scrollX -= 20;
      }

      if(this.scrollX <= portraitX) {
         this.scrollX = portraitX;
      }

      g.drawImage(portraits[this.currentIndex], this.scrollX, portraitY, 20);
      drawFramedRect(g, 0, bannerY, MatchCanvas.screenWidth, smallFont.getHeight() + 5, (byte)9, 1006632960, 16777215);
      g.setFont(smallFont);
      if(this.labelX == -1) {
         this.labelX = MatchCanvas.screenWidth;
      }

      if(!this.canvas.paused) {
         // The description scrolls 2 pixels per frame and restarts at the right edge once it is
         // wholly off the left side.
         this.labelX -= 2;
      }

      if(this.labelX + smallFont.stringWidth(descriptions[this.currentIndex]) < 0) {
         this.labelX = MatchCanvas.screenWidth;
      }

      g.setColor(16777215);
      g.drawString(descriptions[this.currentIndex], this.labelX, bannerY + 3, 20);
      int frameWidth = avatarFrame.getWidth();
      // When all frames fit across the screen they are drawn in one row with the current one
      // outlined; otherwise the wrapping strip below is used.
      if(resourcePaths.length * frameWidth < MatchCanvas.screenWidth) {
         for(int i = 0; i < resourcePaths.length; ++i) {
            g.drawImage(avatars[i], thumbX + i * avatars[i].getWidth(), thumbY, 20);
            g.drawImage(avatarFrame, thumbX + i * avatarFrame.getWidth(), thumbY, 20);
            if(i == this.currentIndex) {
               g.setColor(26367);
               g.drawRect(thumbX + i * avatarFrame.getWidth(), thumbY, avatarFrame.getWidth() - 1, avatarFrame.getHeight() - 1);
            }
         }
      } else {
         // the strip wraps around, centred on the current character
         boolean firstMarkerPending = true;
         // The current character sits at the centre, displaced by offsetX while the strip eases
         // after a move.
         int centerX = (MatchCanvas.screenWidth - frameWidth) / 2 + this.offsetX;
         int leftX = centerX;
         g.drawImage(avatars[this.currentIndex], centerX, thumbY, 20);
         g.drawImage(avatarFrame, centerX, thumbY, 20);
         if(firstPick == this.currentIndex) {
            digitSprite.drawFrame(g, 1, centerX + 2, thumbY - 11);
            firstMarkerPending = false;
         }

         if(secondPick == this.currentIndex) {
            digitSprite.drawFrame(g, 2, centerX + 22, thumbY - 11);
         }

         int leftIndex = this.currentIndex;

         // Fills leftwards until the screen edge is covered, wrapping the index from 0 to the last
         // character.
         while(leftX > 0) {
            --leftIndex;
            leftX -= frameWidth;
            if(leftIndex < 0) {
               leftIndex = resourcePaths.length - 1;
            }

            g.drawImage(avatars[leftIndex], leftX, thumbY, 20);
            g.drawImage(avatarFrame, leftX, thumbY, 20);
            // The first-pick marker is drawn at most once, on the first visible copy found,
            // because the wrapping strip can show a character more than once.
            if(firstPick == leftIndex && firstMarkerPending && leftX >= 0 && leftX <= MatchCanvas.screenWidth) {
               digitSprite.drawFrame(g, 1, leftX + 2, thumbY - 11);
               firstMarkerPending = false;
            }
         }

         int rightIndex = this.currentIndex;
         int rightX = centerX;

         // Fills rightwards the same way, wrapping past the last index to 0.
         while(rightX + frameWidth < MatchCanvas.screenWidth) {
            ++rightIndex;
            rightX += frameWidth;
            if(rightIndex > resourcePaths.length - 1) {
               rightIndex = 0;
            }

            g.drawImage(avatars[rightIndex], rightX, thumbY, 20);
            g.drawImage(avatarFrame, rightX, thumbY, 20);
            if(firstPick == rightIndex && firstMarkerPending && rightX > 0 && rightX < MatchCanvas.screenWidth) {
               digitSprite.drawFrame(g, 1, rightX + 2, thumbY - 11);
               firstMarkerPending = false;
            }
         }

         g.setColor(26367);
         // The cursor outline stays at the fixed centre, without offsetX, so the strip slides
         // under it.
         g.drawRect((MatchCanvas.screenWidth - frameWidth) / 2, thumbY, avatarFrame.getWidth() - 1, avatarFrame.getHeight() - 1);
         // The tab over the left half with digit frame 1 prompts for the first pick; once that is
         // made, the right-half tab with frame 2 prompts for the second.
         if(firstPick == -1) {
            g.fillRect((MatchCanvas.screenWidth - frameWidth) / 2, thumbY - 6, frameWidth / 2, 6);
            g.fillTriangle((MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2, thumbY - 6, (MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2, thumbY, (MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2 + 6, thumbY);
            digitSprite.drawFrame(g, 1, (MatchCanvas.screenWidth - frameWidth) / 2 + 2, thumbY - 11);
         } else if(secondPick == -1) {
            g.fillRect((MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2, thumbY - 6, frameWidth / 2, 6);
            g.fillTriangle((MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2, thumbY - 6, (MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2, thumbY, (MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2 - 6, thumbY);
            digitSprite.drawFrame(g, 2, (MatchCanvas.screenWidth - frameWidth) / 2 + frameWidth / 2 + 7, thumbY - 11);
         }

         // ease the strip back to its resting position
         if(!this.canvas.paused) {
            // Moves 5 pixels per frame toward 0 without overshooting. For example, a 30-pixel
            // frame offset returns in 6 frames.
            if(this.offsetX > 0) {
               this.offsetX -= 5;
               if(this.offsetX <= 0) {
                  this.offsetX = 0;
               }
            } else if(this.offsetX < 0) {
               this.offsetX += 5;
               if(this.offsetX >= 0) {
                  this.offsetX = 0;
               }
            }
         }
      }

      // While the exit popup is open it is drawn over the strip and the back button is left out.
      if(this.exitConfirm) {
         drawPopupMenu(g, "此操作将退出游戏操作界面，是否继续？", new String[]{"确认", "取消"}, confirmCursor);
         return;
      }

      drawSoftKeys(g, null, "返回");
   }

   private void drawOptions(Graphics g) {
      // Outside the title screen only the sound row can be edited, so the cursor is forced onto
      // row 3 and rows 0 to 2 are greyed.
      if(this.screenType != 1 && this.optionCursor < 3) {
         this.optionCursor = 3;
      }

      drawFramedRect(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3], (byte)15, -1728053248, 16777215);
      g.setFont(smallFont);
      int labelLeft = panelRect[0] + 10;

      for(int row = 0; row < 4; ++row) {
         // Rows are 25 pixels apart below the panel top.
         int rowY = panelRect[1] + 5 + row * 25;
         if(this.optionCursor == row) {
            ScrollBackground.drawOutlinedText(g, optionNames[optionIds[row]], labelLeft - 1, rowY, 20, 26367);
         } else if(this.screenType == 1 || row > 2) {
            g.setColor(16777215);
            g.drawString(optionNames[optionIds[row]], labelLeft, rowY, 20);
         } else {
            ScrollBackground.drawOutlinedText(g, optionNames[optionIds[row]], labelLeft, rowY, 20, 8947848);
         }

         String value = "";
         switch(optionIds[row]) {
         case 0:
            if(this.difficulty == 0) {
               value = "简单";
            } else if(this.difficulty == 1) {
               value = "困难";
            }
            break;
         case 1:
            // For example, level 1 gives 90000/1000 = "90".
            value = String.valueOf(timeLimits[this.level] / 1000);
            break;
         case 2:
            value = String.valueOf(roundCounts[this.opponent]);
            break;
         case 3:
            value = this.soundEnabled?"开":"关";
         }

         int valueWidth = smallFont.stringWidth(value);
         // The value is right-aligned 25 pixels inside the panel width from labelLeft.
         int valueX = labelLeft + panelRect[2] - valueWidth - 25;
         if(this.optionCursor == row) {
            ScrollBackground.drawOutlinedText(g, value, valueX - 1, rowY, 20, 26367);
            // Both arrows move 3 pixels outward every third frame of frameCounter.
            int bounce = (int)(MatchCanvas.instance.frameCounter / 3L % 2L * 3L);
            MatchCanvas.drawTriangle(g, valueX - 10 - bounce, panelRect[1] + 3 + row * 25 + smallFont.getHeight() / 2, 5, 3, 16777215);
            MatchCanvas.drawTriangle(g, valueX + valueWidth + 5 + bounce, panelRect[1] + 3 + row * 25 + smallFont.getHeight() / 2, 5, 1, 16777215);
         } else if(this.screenType != 1 && row <= 2) {
            ScrollBackground.drawOutlinedText(g, value, valueX, rowY, 20, 8947848);
         } else {
            g.setColor(16777215);
            g.drawString(value, valueX, rowY, 20);
         }
      }

      drawSoftKeys(g, "确认", "取消");
   }

   private static void setDefaultColor(Graphics g) {
      try {
         g.setColor(16777215);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws a black copy one pixel down and right, then the text in the given colour on top.
    */
   private static void drawShadowedText(Graphics g, String text, int x, int y, int color) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 20);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   private static void drawResult(Graphics g) {
      // Tiles the whole screen and needs gridTile already loaded.
      for(int x = 0; x < MatchCanvas.screenWidth; x += gridTile.getWidth()) {
         for(int y = 0; y < MatchCanvas.screenHeight; y += gridTile.getHeight()) {
            g.drawImage(gridTile, x, y, 20);
         }
      }

      // The fight counts as won when fighters[0].roundsWon equals the round count chosen by
      // savedOpponent, e.g. index 1 needs 3.
      String result = MatchCanvas.instance.fighters[0].roundsWon == roundCounts[savedOpponent]?"战斗胜利":"战斗失败";
      ScrollBackground.drawOutlinedText(g, result, (MatchCanvas.screenWidth - bigFont.stringWidth(result)) / 2, (MatchCanvas.screenHeight - bigFont.getHeight()) / 2, 20, 16744512);
      drawSoftKeys(g, null, "返回");
   }

   /**
    * Keys 4 or 9 confirm and key 10 cancels; keys 0 and 1 move confirmCursor, wrapping between 0
    * and 1. resume decides whether the canvas is unpaused when the popup closes without leaving.
    */
   private void exitPrompt(boolean resume) {
      this.canvas.paused = true;
      // Only the popup area is redrawn while it is open; popupRegion is null until the first popup
      // frame has been drawn.
      MatchCanvas.instance.dirtyRect = popupRegion;
      if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
         if(MatchCanvas.consumeKey(10, true)) {
            resetPopups();
            this.exitConfirm = false;
            if(resume) {
               this.canvas.paused = false;
            }
         } else if(!MatchCanvas.consumeKey(0, true)) {
            if(MatchCanvas.consumeKey(1, true)) {
               ++confirmCursor;
               if(confirmCursor == 2) {
                  confirmCursor = 0;
               }
            }

         } else {
            --confirmCursor;
            if(confirmCursor < 0) {
               confirmCursor = 1;
            }

         }
      } else if(confirmCursor == 0) {
         // Leaving goes through a phase 2 loading screen, which reloads resources and returns to
         // the title.
         this.exitConfirm = false;
         GameScreen loading = new GameScreen((byte)3);
         loading.loadPhase = 2;
         this.canvas.setScreen(loading, true);
         this.canvas.resetMatch();
         resetPopups();
      } else {
         resetPopups();
         this.exitConfirm = false;
         MatchCanvas.resetTimers();
         if(resume) {
            this.canvas.paused = false;
         }

      }
   }

   /**
    * Splits at newlines, dropping a preceding carriage return, and breaks before any character
    * that would push the line past maxWidth. An empty line always takes its first character, so a
    * character wider than maxWidth gets a line of its own. An empty text gives an empty array.
    */
   private static String[] wrapText(String text, Font font, int maxWidth) {
      Vector lines = new Vector();
      // punctuation that must not start a line
      String noLineStart = ",.?:\"!;，。？：“”！；";
      int lineStart = 0;
      int lineWidth = 0;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch;
         if((ch = text.charAt(i)) == '\n') {
            if(i > 0 && text.charAt(i - 1) == '\r') {
               lines.addElement(text.substring(lineStart, i - 1));
            } else {
               lines.addElement(text.substring(lineStart, i));
            }

            lineStart = i + 1;
            lineWidth = 0;
         } else {
            int charWidth = font.charWidth(ch);
            // When the overflowing character is punctuation that must not start a line, the break
            // moves back one. For example, with room for two characters, "ab，" gives "a", then
            // "b，" on the next line.
            if(lineWidth != 0 && lineWidth + charWidth > maxWidth) {
               if(noLineStart.indexOf(ch) >= 0) {
                  --i;
                  charWidth = font.charWidth(text.charAt(i));
               }

               lines.addElement(text.substring(lineStart, i));
               lineStart = i;
               // The new line begins with the character at i, so its width is counted now and the
               // loop carries on after it.
               lineWidth = charWidth;
            } else {
               lineWidth += charWidth;
            }
         }
      }

      // Trailing text is added only if it has width, so a text ending in a newline gets no empty
      // last line.
      if(lineWidth > 0) {
         lines.addElement(text.substring(lineStart));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Only the pause screen reports false.
    */
   public final boolean usesSoftKeys() {
      switch(this.screenType) {
      case 0:
         return true;
      case 1:
         return true;
      case 2:
      default:
         return true;
      case 3:
         return true;
      case 4:
         return false;
      case 5:
         return true;
      case 6:
         return true;
      }
   }

   /**
    * Copies the stream to its end in 256-byte chunks and returns the bytes; the input stream is
    * left open.
    */
   public static byte[] readAllBytes(DataInputStream stream) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];

      int read;
      while((read = stream.read(buffer)) != -1) {
         output.write(buffer, 0, read);
      }

      byte[] result = output.toByteArray();
      output.close();
      return result;
   }

   private void handleHelpInput() {
      this.canvas.dirtyRect = null;
      // Keys 0 or 2 page back and keys 1 or 3 page forward, each by linesPerPage; key 10 closes
      // help and drops the lines; no key means no repaint.
      if(!MatchCanvas.consumeKey(0, true) && !MatchCanvas.consumeKey(2, true)) {
         if(!MatchCanvas.consumeKey(1, true) && !MatchCanvas.consumeKey(3, true)) {
            if(MatchCanvas.consumeKey(10, true)) {
               this.helpShown = false;
               this.helpLines = null;
            } else {
               MatchCanvas.instance.needsRepaint = false;
            }
         } else if(this.helpScroll + this.linesPerPage < this.helpLines.length) {
            this.helpScroll += this.linesPerPage;
         }

      } else {
         if(this.helpScroll > 0) {
            this.helpScroll -= this.linesPerPage;
         }

      }
   }

   private void openHelp(boolean showHelp) {
      this.soundEnabled = showHelp;
      this.helpScroll = 0;
      // Screen height less margins, heading and rule, over the line pitch. For example, height 208
      // and a 14-pixel font give (208-8-14-10+2)/16 = 11.
      this.linesPerPage = (MatchCanvas.screenHeight - 4 - 4 - smallFont.getHeight() - 10 + 2) / (smallFont.getHeight() + 2);
      // Wraps either the help text or the shorter second text to the screen width less 4-pixel
      // margins.
      this.helpLines = wrapText(showHelp?"游戏简介：\n  这是一个对擂的动作格斗游戏，你扮演一名格斗高手，在各种场景与其他各种角色进行激烈格斗。\n\n基本操作： \n[1]后上跳\n[2]直上跳\n[3]前上跳\n[4]后退和站立防守或防御上段攻击\n[5]轻拳\n[6]前走\n[7]蹲防\n[8]轻腿\n\n大招：\n必杀技(所有必杀技需要在至少有一格怒气的时候才能使用，并消耗一格怒气)\n[4，6，5]必杀技1\n[8，6，5]必杀技2\n[8，6，8，4，5]必杀技3\n[0+5(连按)]重拳\n[0+8(连按)]重腿\n[0+9(连按)]蹲踢\n[6+6(连按)]前急驰\n[4+4键(连按)]后急退\n当人物方向向左时，4、6键以及7、9键功能对换\n[左软键]-呼出菜单或者返回\n[右软键]-确定\n\n胜利条件：\n先胜利指定回合数的一方获胜（回合数可在游戏设置中设置）\n\n开发商：示例软件工坊\n代理商：示例发行社\n电影版权：示例影业\n\n客服信息：\n客服电话：000-00000000\n客服email：service@studio.example\n":"示例软件工坊\n示例小组\nwap.studio.example\n游戏版本：V1.7\n", smallFont, MatchCanvas.screenWidth - 4 - 4);
      this.helpShown = true;
      this.canvas.dirtyRect = null;
   }

   private void openOptions() {
      // Working copies let key 10 leave the saved settings untouched.
      this.soundEnabled = lastSound;
      this.difficulty = savedDifficulty;
      this.level = savedLevel;
      this.opponent = savedOpponent;
      this.optionCursor = 0;
      this.optionsShown = true;
   }

   /**
    * Chooses the input handler by screenType; types -1 and 2 take no input.
    */
   public final void update() {
      switch(this.screenType) {
      case 0:
         this.handleLogoInput();
         break;
      case 1:
         this.handleMainMenuInput();
         break;
      case 3:
         this.handleLoadingInput();
         break;
      case 4:
         this.handlePauseInput();
         break;
      case 5:
         this.handleFightSelectInput();
         break;
      case 6:
         handleResultInput();
      }

   }

   private void handlePauseInput() {
      // Keeps the match paused on every update while this screen is active.
      this.canvas.paused = true;
      if(this.optionsShown) {
         this.handleOptionsInput();
      } else if(this.helpShown) {
         this.handleHelpInput();
      } else if(this.exitConfirm) {
         this.exitPrompt(false);
      } else {
         this.canvas.dirtyRect = new int[]{panelRect[0], panelRect[1], panelRect[2] + 1, panelRect[3] + 1};
         if(this.paused) {
            this.canvas.paused = false;
            this.canvas.dirtyRect = null;
            this.canvas.setScreen(null, true);
         } else if(MatchCanvas.consumeKey(1, true)) {
            // Down stops at the last row and up stops at row 1; neither wraps.
            ++this.selectedIndex;
            if(this.selectedIndex > mainMenuItems.length) {
               this.selectedIndex = mainMenuItems.length;
            }

         } else if(MatchCanvas.consumeKey(0, true)) {
            --this.selectedIndex;
            if(this.selectedIndex == 0) {
               this.selectedIndex = 1;
            }

         } else if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
            if(MatchCanvas.consumeKey(10, true)) {
               this.canvas.paused = false;
               this.canvas.dirtyRect = null;
               this.canvas.setScreen(null, true);
            } else {
               this.canvas.needsRepaint = false;
            }

         } else {
            // Row 1 resumes the match, row 2 opens help and row 3 opens the exit popup.
            switch(this.selectedIndex) {
            case 1:
               this.canvas.paused = false;
               this.canvas.dirtyRect = null;
               this.canvas.setScreen(null, true);
               break;
            case 2:
               this.openHelp(true);
               this.helpShown = true;
               break;
            case 3:
               confirmCursor = 0;
               this.exitConfirm = true;
            }

         }
      }
   }

   private void handleLoadingInput() {
      // Case 1 falls through into case 2 once loadStep is no longer 0, so resumeTrack ends as 0
      // and loadStep as 2 before the thread starts.
      switch(this.loadPhase) {
      case 0:
         this.resumeTrack = 1;
         break;
      case 1:
         this.resumeTrack = -1;
         // loadStep is moved off 0 only by drawLoading, so phase 1 waits here until one progress
         // frame has been drawn.
         if(this.loadStep == 0) {
            return;
         }
      case 2:
         this.resumeTrack = 0;
         this.loadStep = 2;
      }

      // The loader thread is started once per screen; run() clears the field when it ends, and a
      // failed load is not started again.
      if(this.loaderThread == null && !this.loadFailed) {
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }

      if(this.loadFailed) {
         // After a failure, key 4 or 9 releases resources and goes back to a new title screen;
         // until then only a requested repaint is drawn.
         if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
            MatchCanvas.instance.needsRepaint = this.repaintNeeded;
            this.repaintNeeded = false;
         } else {
            MatchCanvas.instance.releaseResources();
            MatchCanvas.instance.setScreen(new GameScreen((byte)1), true);
         }
      } else if(this.loadStep == 0 && MatchCanvas.consumeKey(10, true)) {
         // Clearing the field means run()'s finally block no longer matches the running thread and
         // skips its cleanup, so the sound setting is restored here instead.
         this.loaderThread = null;
         MatchCanvas.instance.releaseResources();
         MatchCanvas.instance.setScreen(new GameScreen((byte)1), true);
         lastSound = this.previousSound;
         MatchCanvas.instance.playSound(0, 0);
      } else {
         MatchCanvas.instance.needsRepaint = true;
      }

   }

   private void handleLogoInput() {
      // The first image is replaced after 1 s and the third appears after 3 s; drawSplash then
      // ends the sequence.
      if(System.currentTimeMillis() - this.startTime > 1000L && this.splashPhase == 0) {
         try {
            this.logoImage = Image.createImage("/logo2.png");
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.splashPhase = 1;
      } else if(System.currentTimeMillis() - this.startTime > 3000L && this.splashPhase == 1) {
         try {
            this.logoImage = Image.createImage("/press5.png");
         } catch (Exception e) {
         }

         this.splashPhase = 2;
      } else if(this.splashPhase == 3) {
         GameScreen loading;
         if(this.splashPhase == 3) {
            (loading = new GameScreen((byte)3)).loadPhase = 2;
            this.canvas.setScreen(loading, true);
         } else {
            this.canvas.needsRepaint = false;
         }

      }
   }

   private void handleMainMenuInput() {
      if(this.optionsShown) {
         this.handleOptionsInput();
      } else if(this.helpShown) {
         this.handleHelpInput();
      } else if(this.modeMenuShown) {
         this.handleModeMenuInput();
      } else {
         if(this.deleteConfirm) {
            // Confirming bumps the play count and opens a loading screen with loadPhase -1.
            if(MatchCanvas.consumeKey(4, true) || MatchCanvas.consumeKey(9, true)) {
               this.deleteConfirm = false;
               MatchCanvas.incrementPlayCount();
               // After the play count bump the loading screen is built with loadPhase -1, so it
               // shows the message box.
               this.canvas.setScreen(new GameScreen((byte)3), true);
               return;
            }

            if(MatchCanvas.consumeKey(10, true)) {
               this.deleteConfirm = false;
               return;
            }

            MatchCanvas.instance.needsRepaint = false;
         } else if(this.noSaveWarning) {
            if(MatchCanvas.consumeKey(4, true) || MatchCanvas.consumeKey(9, true)) {
               this.noSaveWarning = false;
               return;
            }

            MatchCanvas.instance.needsRepaint = false;
         } else if(this.clearConfirm) {
            if(MatchCanvas.consumeKey(4, true) || MatchCanvas.consumeKey(9, true)) {
               this.clearConfirm = false;
               // Removes save record 2 and both record stores; a store that can't be deleted is
               // skipped.
               MatchCanvas.deleteSaveRecord((byte)2);

               try {
                  RecordStore.deleteRecordStore("dir");
               } catch (Exception e) {
               }

               try {
                  RecordStore.deleteRecordStore("file");
               } catch (Exception e) {
               }

               return;
            }

            if(MatchCanvas.consumeKey(10, true)) {
               this.clearConfirm = false;
               return;
            }

            MatchCanvas.instance.needsRepaint = false;
         } else if(this.moveCursor(true, mainMenuLabels.length, false)) {
            MatchCanvas.instance.needsRepaint = true;
         } else if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
            // holding key 21 long enough offers to clear the downloaded data
            if(MatchCanvas.consumeKey(21, false)) {
               ++this.clearHoldTicks;
               if(this.clearHoldTicks > 50) {
                  this.clearHoldTicks = 0;
                  this.clearConfirm = true;
               }
            } else {
               this.canvas.needsRepaint = this.repaintNeeded;
               this.repaintNeeded = false;
            }
         } else {
            // Rows 0 to 3 open the mode menu, options, help and the second text; row 4 stops the
            // sound and nulls the midlet's canvas field.
            switch(this.selectedIndex) {
            case 0:
               this.modeMenuShown = true;
               this.modeIndex = 0;
               break;
            case 1:
               this.openOptions();
               break;
            case 2:
               this.openHelp(true);
               break;
            case 3:
               this.openHelp(false);
               break;
            case 4:
               MatchCanvas.instance.stopSound();
               GameMidlet.instance.canvas = null;
            }

         }
      }
   }

   private void handleOptionsInput() {
      // The title screen may edit rows 0 to 3; other screens are limited to row 3.
      if(this.moveCursorInRange(false, this.screenType == 1?0:3, 4, true)) {
      } else if(MatchCanvas.consumeKey(2, true)) {
         // Left (key 2) steps back with wrapping; difficulty and sound simply toggle.
         switch(optionIds[this.optionCursor]) {
         case 0:
            this.difficulty = this.difficulty == 0?(byte)1:(byte)0;
            break;
         case 1:
            --this.level;
            if(this.level < 0) {
               this.level = (byte)(timeLimits.length - 1);
            }
            break;
         case 2:
            --this.opponent;
            if(this.opponent < 0) {
               this.opponent = (byte)(roundCounts.length - 1);
            }
            break;
         case 3:
            this.soundEnabled = !this.soundEnabled;
         }

      } else if(MatchCanvas.consumeKey(3, true)) {
         // Right (key 3) steps forward and wraps to 0 at the array length.
         switch(optionIds[this.optionCursor]) {
         case 0:
            this.difficulty = this.difficulty == 0?(byte)1:(byte)0;
            break;
         case 1:
            ++this.level;
            if(this.level == timeLimits.length) {
               this.level = 0;
            }
            break;
         case 2:
            ++this.opponent;
            if(this.opponent == roundCounts.length) {
               this.opponent = 0;
            }
            break;
         case 3:
            this.soundEnabled = !this.soundEnabled;
         }

      } else if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
         if(MatchCanvas.consumeKey(10, true)) {
            this.optionsShown = false;
         } else if(MatchCanvas.instance.frameCounter % 3L != 0L) {
            MatchCanvas.instance.needsRepaint = false;
         }

      } else {
         // Confirming applies sound at once, stores the working values, sets the round timer from
         // timeLimits and saves.
         lastSound = this.soundEnabled;
         if(lastSound) {
            MatchCanvas.instance.playSound(0, 0);
         } else {
            MatchCanvas.instance.stopSound();
         }

         savedDifficulty = this.difficulty;
         savedLevel = this.level;
         savedOpponent = this.opponent;
         this.canvas.roundTimer = timeLimits[savedLevel];
         MatchCanvas.saveSettings();
         this.optionsShown = false;
      }
   }

   private void handleModeMenuInput() {
      this.canvas.dirtyRect = new int[]{panelRect[0], panelRect[1], panelRect[2] + 1, panelRect[3] + 1};
      // The mode cursor stops at both ends and does not wrap.
      if(MatchCanvas.consumeKey(1, true)) {
         ++this.modeIndex;
         if(this.modeIndex >= modeLabels.length) {
            this.modeIndex = modeLabels.length - 1;
         }

      } else if(MatchCanvas.consumeKey(0, true)) {
         --this.modeIndex;
         if(this.modeIndex < 0) {
            this.modeIndex = 0;
         }

      } else if(!MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(9, true)) {
         if(MatchCanvas.consumeKey(10, true)) {
            this.modeMenuShown = false;
            this.modeIndex = 0;
         } else {
            this.canvas.needsRepaint = false;
         }

      } else {
         // Mode 0 sets gameMode 0 and mode 1 sets gameMode 2, which run() uses to disable the
         // computer opponent.
         switch(this.modeIndex) {
         case 0:
            MatchCanvas.gameMode = 0;
            break;
         case 1:
            MatchCanvas.gameMode = 2;
         }

         // The title image is dropped before the character files are loaded in phase 0.
         splashScreenImage = null;
         MatchCanvas.incrementPlayCount();
         GameScreen loading = new GameScreen((byte)3);
         loading.loadPhase = 0;
         loading.loadStep = 2;
         this.canvas.setScreen(loading, true);
      }
   }

   private void handleFightSelectInput() {
      if(this.exitConfirm) {
         this.exitPrompt(true);
      } else {
         // Keys 2 or 15 move left, 3 or 17 move right, 9, 4 or 16 pick, and 10 opens the exit
         // popup.
         if(!MatchCanvas.consumeKey(2, true) && !MatchCanvas.consumeKey(15, true)) {
            if(!MatchCanvas.consumeKey(3, true) && !MatchCanvas.consumeKey(17, true)) {
               if(!MatchCanvas.consumeKey(9, true) && !MatchCanvas.consumeKey(4, true) && !MatchCanvas.consumeKey(16, true)) {
                  if(MatchCanvas.consumeKey(10, true)) {
                     confirmCursor = 0;
                     this.exitConfirm = true;
                  }
               } else if(firstPick == -1) {
                  // The first pick also resets the canvas timers; after both picks are set further
                  // pick keys do nothing.
                  firstPick = (byte)this.currentIndex;
                  MatchCanvas.resetTimers();
               } else if(secondPick == -1) {
                  secondPick = (byte)this.currentIndex;
               }
            } else {
               ++this.currentIndex;
               this.scrollX = -1;
               this.labelX = -1;
               // The strip is shifted one frame the other way, so the new centre slides in as
               // offsetX eases back to 0.
               this.offsetX = this.offsetX + avatarFrame.getWidth();
               if(this.currentIndex > resourcePaths.length - 1) {
                  this.currentIndex = 0;
               }

            }
         } else {
            --this.currentIndex;
            this.scrollX = -1;
            this.labelX = -1;
            this.offsetX = this.offsetX - avatarFrame.getWidth();
            if(this.currentIndex < 0) {
               this.currentIndex = resourcePaths.length - 1;
            }

         }
         // short delay after both picks before loading the fight
         if(secondPick != -1) {
            // framesAfterPicks is static and reset when the fight-select screen is built. The == check
            // starts the load exactly once.
            ++framesAfterPicks;
            if(framesAfterPicks == 20) {
               GameScreen loading;
               (loading = new GameScreen((byte)3)).loadPhase = 1;
               MatchCanvas.instance.setScreen(loading, true);
            }
         }

      }
   }

   private static void handleResultInput() {
      // Any pressed key state leaves the result: the match is reset and the character files are
      // loaded again for a new selection.
      if(MatchCanvas.lastKeyState != 0L) {
         MatchCanvas.instance.resetMatch();
         GameScreen loading;
         (loading = new GameScreen((byte)3)).loadPhase = 0;
         MatchCanvas.instance.setScreen(loading, true);
      }
   }

   // random value in [min, max]
   private static int randomInt(int min, int max) {
      int offset;
      if((offset = random.nextInt() % (max - min + 1)) < 0) {
         offset = -offset;
      }

      return min + offset;
   }

   private static void resetPopups() {
      popupHeight = 0;
      popupRegion = null;
      MatchCanvas.instance.dirtyRect = null;
   }

   public final void run() {
      try {
         // Music is off and lastSound is false while loading; the finally block restores both.
         MatchCanvas.instance.stopSound();
         this.previousSound = lastSound;
         lastSound = false;
         switch(this.loadPhase) {
         case 0:
            // Phase 0 reads every character file for selection, then switches to the selection
            // screen.
            this.canvas.releaseResources();
            this.loadStep = 2;
            avatars = new Image[resourcePaths.length];
            portraits = new Image[resourcePaths.length];
            characterNames = new String[resourcePaths.length];
            descriptions = new String[resourcePaths.length];
            int baseProgress = 0;

            for(int index = 0; index < resourcePaths.length; ++index) {
               // character file: 4 skipped bytes, total size, two shorts, a skipped block, a header size,
               // name and description, then the avatar and portrait images, each prefixed by its length
               DataInputStream stream = new DataInputStream(MatchCanvas.openResourceStream(resourcePaths[index]));
               stream.skip(4L);
               int totalSize = stream.readInt();
               stream.readShort();
               stream.readShort();
               short skipSize = stream.readShort();
               stream.skip(skipSize);
               int bytesRead = skipSize;
               short headerSize = stream.readShort();
               characterNames[index] = stream.readUTF();
               descriptions[index] = stream.readUTF();
               bytesRead += headerSize;
               // Progress within the file in percent, added to the base. For example, 5000 of
               // 20000 bytes gives 5000*10000/20000/100 = 25.
               this.loadProgress = baseProgress + bytesRead * 10000 / totalSize / 100;
               int avatarSize = stream.readInt();
               byte[] avatarData = new byte[avatarSize];

               for(int i = 0; i < avatarSize; ++i) {
                  avatarData[i] = stream.readByte();
                  ++bytesRead;
                  this.loadProgress = baseProgress + bytesRead * 10000 / totalSize / 100;
               }

               avatars[index] = Image.createImage(avatarData, 0, avatarData.length);
               int portraitSize = stream.readInt();
               byte[] portraitData = new byte[portraitSize];

               for(int i = 0; i < portraitSize; ++i) {
                  portraitData[i] = stream.readByte();
                  ++bytesRead;
                  this.loadProgress = baseProgress + bytesRead * 10000 / totalSize / 100;
               }

               portraits[index] = Image.createImage(portraitData, 0, portraitData.length);
               // Each finished file is counted as exactly 100, whatever rounding left.
               this.loadProgress = baseProgress + 100;
               baseProgress += 100;
            }

            this.loadStep = -1;
            MatchCanvas.instance.setScreen(new GameScreen((byte)5), true);
            break;
         case 1:
            this.loadStep = 2;
            // Phase 1 builds both fighters from the picks, turns the second to face the first and
            // links them as opponents.
            MatchCanvas.instance.fighters[0] = new Fighter(resourcePaths[firstPick], MatchCanvas.instance);
            MatchCanvas.instance.fighters[1] = new Fighter(resourcePaths[secondPick], MatchCanvas.instance);
            MatchCanvas.instance.fighters[0].loadResources();
            MatchCanvas.instance.fighters[1].loadResources();
            MatchCanvas.instance.fighters[1].flipFacing();
            MatchCanvas.instance.fighters[0].opponent = MatchCanvas.instance.fighters[1];
            MatchCanvas.instance.fighters[1].opponent = MatchCanvas.instance.fighters[0];
            // The fighters start 20 pixels in from opposite screen edges.
            MatchCanvas.instance.fighters[0].posX = 20;
            MatchCanvas.instance.fighters[1].posX = MatchCanvas.screenWidth - 20;
            // The key history follows fighters[0] and the AI drives fighters[1], at level 0 on
            // easy and 6 on hard, disabled when gameMode is 2.
            MatchCanvas.keyHistory = new KeyHistory(MatchCanvas.instance.fighters[0]);
            MatchCanvas.aiController = new AiController(MatchCanvas.instance.fighters[1]);
            MatchCanvas.aiController.level = savedDifficulty == 0?(byte)0:(byte)6;
            MatchCanvas.aiController.disabled = MatchCanvas.gameMode == 2?(byte)1:(byte)0;
            // A stage is chosen at random from stageIds and loaded by its decimal string, e.g.
            // "4".
            int stage = randomInt(0, stageIds.length - 1);
            this.canvas.camera.load(String.valueOf(stageIds[stage]));
            // The selection data is freed once the fight is built; avatars and avatarFrame are not
            // cleared here.
            flameFrames = null;
            portraits = null;
            characterNames = null;
            descriptions = null;
            // A null screen hands the canvas back to the match itself.
            MatchCanvas.instance.setScreen(null, true);
            this.resumeTrack = -1;
            break;
         case 2:
            // Phase 2 reloads the resource index and settings, stepping progress with 100 ms
            // pauses so each step shows on the bar.
            this.loadProgress = 10;
            Thread.sleep(100L);
            this.canvas.releaseResources();
            this.loadProgress = 20;
            Thread.sleep(100L);
            MatchCanvas.instance.loadResourceIndex();
            this.loadProgress = 40;
            GameScreen titleScreen;
            (titleScreen = new GameScreen((byte)1)).repaintNeeded = true;
            if(MatchCanvas.loadSettings()) {
               // When settings load, previousSound takes the loaded value, so the finally block
               // restores that setting.
               this.previousSound = lastSound;
            }
            this.loadProgress = 80;
            Thread.sleep(100L);
            this.canvas.paused = false;
            this.canvas.resetMatch();
            this.loadProgress = 100;
            Thread.sleep(100L);
            this.canvas.setScreen(titleScreen, true);
         }
      } catch (Exception e) {
         // handleLoadingInput sees loadFailed, skips restarting the thread and waits for key 4 or
         // 9 to return to the title.
         this.message = "载入数据错误！";
         this.loadFailed = true;
         this.repaintNeeded = true;
         e.printStackTrace();
      } finally {
         // Cleanup runs only if this screen still owns the thread; a cancel has already cleared
         // the field and restored the sound itself.
         if(this.loaderThread == Thread.currentThread()) {
            this.loaderThread = null;
            lastSound = this.previousSound;
            MatchCanvas.saveSettings();
            MatchCanvas.instance.playSound(this.resumeTrack, 0);
         }

      }

   }
}
