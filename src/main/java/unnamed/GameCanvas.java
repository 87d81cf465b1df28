/*
 * Runs a side-scrolling action game on a fixed 176x220 logical canvas. A loop thread started in
 * the constructor calls updateFrame about every 40 ms while the canvas is shown, then requests a
 * repaint. paint renders the current state into an offscreen image placed 32 px from the left of
 * the screen, then adds buttons, keypad and prompts in screen coordinates. The byte
 * GameState.current selects what updateFrame, paint and keyPressed do, and setState changes it
 * while freeing and loading per-state images. In play, loadMap reads tile layers and derives a
 * collision grid whose codes steer walking, jumps, ledges and walls, and fire triggerEvent, which
 * loads maps, opens '~'-scripted dialogs, starts a timing mini game, or shows a prompt whose
 * confirmation makes sendSms send an SMS and unlock the gate; touch taps become key codes for
 * keyPressed, which only sets flags and starts actions that updatePlayerPhysics applies on the
 * next frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import src.Midlet;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Large proportional font used for all text; its widths drive the wrapping in drawWrappedText
    * and the centring of the loading label, and its height sets how many text lines fit.
    */
   public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public Midlet midlet;
   public Player player;
   public InputStream midi;
   /**
    * Half the width of labels[0], a two-character string, so it is the width of one such
    * character; drawWrappedText charges this width for every character outside '!' to 'z'. It is
    * static and set once in the constructor.
    */
   public static byte wideCharWidth;
   /**
    * Font height, used by drawWrappedText to work out how many lines fit, by the ending-scroll
    * limit in updateFrame and by the touch scrollbar geometry in pointerPressed.
    */
   public static byte lineHeight;
   public Mover bullet;
   public Enemy enemy;
   public int canvasWidth;
   public int canvasHeight;
   /**
    * Counts update frames from 0 up to 1000, then wraps to 0. Modulo tests on it pace many
    * animations, for example % 6 for the mini-game timer and % 3 for the fire sprite frame.
    */
   public int frameCounter;
   /**
    * Set by showNotify and cleared by hideNotify; run calls updateFrame only while it is true, so
    * no game state advances before the canvas is first shown.
    */
   public boolean visible;
   /**
    * While true, paint covers the whole screen with the loading label after drawing, and gameplay
    * (state 5) skips drawMap; loadMap clears it when a load finishes.
    */
   public boolean loading;
   /**
    * Blacks out the map view after the HUD is drawn; startNewGame sets it for the opening dialog
    * and drawDialog clears it when any dialog closes.
    */
   public boolean mapBlack;
   private long startTime;
   /**
    * Horizontal pixels per frame for walking or jump drift. updateWalkFrame sets it after each
    * step, so movePlayerHorizontal always uses the value chosen on the previous frame; the jump
    * keys set it to 2.
    */
   public byte stepX;
   /**
    * Shared tick counter with a meaning per state: the action timer in gameplay, the phase number
    * in the intro, the script step in scenes, and a frame count on the menu, game over and ending
    * screens. setState and the action keys reset it.
    */
   public int animTick;
   /**
    * Kind of action running while actionActive is set: 1 from KEY_NUM7 or a scene, 2 from FIRE, 3
    * from KEY_NUM9 (a throw), 10 from KEY_NUM0. updatePlayerPhysics advances each type and
    * drawPlayer picks its frames.
    */
   public byte actionType;
   public boolean actionActive;
   /**
    * Set by DOWN in gameplay and cleared at the start of the next key press; while set and
    * otherwise idle, updatePlayerPhysics holds animState 5.
    */
   public boolean dodgeRequested;
   /**
    * Guards FIRE on the main menu and the game-over screen so a held key cannot select at once; it
    * turns true after 10 painted menu frames or 30 game-over update frames.
    */
   public boolean optionReady;
   public boolean onGround;
   /**
    * Set by the left jump key (KEY_NUM1), with wallClingRight set by the right jump key
    * (KEY_NUM3). While airborne they make the player drift sideways by stepX and allow latching
    * onto a wall cell (code 3) on that side.
    */
   public boolean wallClingLeft;
   public boolean wallClingRight;
   public boolean hanging;
   public boolean onWall;
   /**
    * Frames spent holding a wall, capped at 9; ranges 0-2, 3-5 and 6-9 select wall poses 9, 10 and
    * 11.
    */
   public byte wallTimer;
   /**
    * Throw energy, refilled by 1 per frame up to maxEnergy only while dartsLeft is not 0; KEY_NUM9
    * needs it full and empties it. gaugeValue and focusValue are the FIRE and KEY_NUM7 attack
    * meters, refilled the same way without the throw condition.
    */
   public byte energy;
   public byte maxEnergy;
   /**
    * Throws left on the current map, shown as one digit by drawNumber; loadMap sets it to 1 and
    * saveGame/loadGame persist it.
    */
   public byte dartsLeft;
   public byte gaugeValue;
   public byte gaugeMax;
   public byte focusValue;
   public byte focusMax;
   /**
    * State to return to when the pause menu resumes; set when gameplay opens the pause menu and
    * set back to 5 after resuming.
    */
   public byte previousState;
   public boolean jumping;
   /**
    * Jumps taken since the last landing; a mid-air jump is allowed while it is below 2, and
    * walking off an edge sets it to 2 so no air jump remains.
    */
   public byte jumpCount;
   /**
    * Player direction: 3 left, 4 right, set by the movement and jump keys. Camera lead, attack
    * lunges, probe sides and sprite sheets all branch on it.
    */
   public byte facing;
   /**
    * Frame index into the 15-frame run sheets (runLeftImage or runRightImage), chosen each frame
    * by the physics, walk and idle code.
    */
   public byte animState;
   public boolean stealthed;
   /**
    * Positive values move the player up: each airborne frame it first drops by 1 (floored at -10)
    * and then playerY -= verticalSpeed. A jump sets 10, so the rise is 9+8+...+1 = 45 px over nine
    * frames before falling starts.
    */
   public byte verticalSpeed;
   /**
    * Four fixed labels: index 1 is drawn at the bottom right and index 3 at the bottom left of the
    * sound page, index 2 (labels.length - 2) is the loading text, and the width of index 0 sets
    * wideCharWidth.
    */
   public static String[] labels = {"\u786e\u5b9a", "\u8fd4\u56de", "\u88c5\u8f7d\u4e2d...", "\u66f4\u6539"};
   public Image splashImage;
   public Image[] introImages;
   public Image introFrame0;
   public Image introFrame1;
   public Image introFrame2;
   public Image introFrame3;
   public Image introFrame4;
   public Image introFrame5;
   public Image npcImage;
   public Image runRightImage;
   public Image runLeftImage;
   public Image kwImage;
   public Image[] smallGameImages;
   public Image[] menuImages;
   public Image[] systemMenuImages;
   public Image[] attackImages;
   public Image[] effectImages;
   public Image dartImage;
   public Image markerImage;
   public Image[] backImages;
   public Image uiImage;
   public Image fireImage;
   public Image talkImage;
   public Image portraitImage;
   public Image gameOverImage;
   public Image frameImage;
   /**
    * Digit strip for the touch keypad; paint shows one 9-px glyph of it at a time by clipping.
    */
   public Image numberSprite;
   /**
    * Ten-frame digit sheet, loaded on first use by drawNumber and shared statically.
    */
   public static Image numberImage;
   /**
    * currentMap is set by every loadMap call; loadedMapId copies it only after a load returns
    * without an exception, and the map 9 scene checks in updateFrame and drawTiles read
    * loadedMapId.
    */
   public byte currentMap;
   public byte loadedMapId;
   /**
    * One ARGB pixel per logical canvas pixel, every entry set to shadeColor, so drawShade can
    * blend any region up to the full canvas with a single drawRGB call.
    */
   public static int[] shadePixels;
   public int shadeColor;
   /**
    * Read from application properties in the constructor and joined into the SMS payload.
    */
   public String channel;
   public String console;
   public String userId;
   /**
    * Makes the first paint cache getWidth and getHeight in screenWidth and screenHeight; later
    * paints and the touch handler use the cached values.
    */
   private boolean firstPaint = true;
   private int screenHeight;
   private int screenWidth;
   /**
    * SMS address used both to open the connection and as the message address in sendSms; chosen
    * once in the constructor.
    */
   private String destination;
   private String message;
   /**
    * Set to 1 when a send starts and again when it succeeds, and to 2 when sendSms catches an
    * exception; the prompt screen (state 13) shows the retry text while it is 2.
    */
   private byte msgSendStep;
   /**
    * Which action the prompt screen (state 13) is about: 1 save, 2 mini-game timeout, 3 to 6 map
    * gates. It selects the prompt text in paint, the effect in sendSms and the decline handling in
    * keyPressed.
    */
   private byte chargeType;
   /**
    * Highest unlocked gate, persisted by saveUnlock: 1 passes event 30, 2 event 31, 3 event 45 and
    * 4 event 32. The checks use >=, so a higher level also opens the lower gates.
    */
   public byte unlockLevel;
   /**
    * State the prompt screen goes back to; triggerEvent, handlePauseSelect and updateMiniGame set
    * it to the state that raised the prompt.
    */
   public byte returnState;
   /**
    * Drives the three-paint loading sequence in state 1 and counts frames on the title screen
    * (state 0), where drawTitle reads it.
    */
   public int loadStep;
   /**
    * Selected entry: 0-5 on the main menu and 0-2 on the pause menu; in state 6 it also names the
    * page shown (2 sound, 3 help, 4 about).
    */
   public byte menuCursor;
   public boolean continueMode;
   public boolean helpFlag;
   /**
    * Seven (x, y) pairs animated by the intro. Some slots are reused as counters: [4][1] is a
    * sprite-sheet frame index, and [0][0] is first a clip height and later a frame index.
    */
   public int[][] layoutPositions;
   /**
    * Parallax background offsets; updateScroll shifts them by 2 px for each tile boundary the
    * camera crosses.
    */
   public int backLayerX = 0;
   public int backLayerY = 10;
   /**
    * Camera tile column and row recorded by the last updateScroll, compared against tileStartX and
    * tileStartY to detect a crossing.
    */
   public int scroll_x;
   public int scroll_y = 0;
   /**
    * Tile layers, one int per cell indexed col + row * mapWidth; 0 is empty and code n draws
    * tileImages[n - 1]. backTiles and overlayTiles may be null, and overlay tiles are drawn over
    * the player and actors.
    */
   public int[] mainTiles;
   public int[] overlayTiles;
   public int[] backTiles;
   /**
    * Per-cell codes built by loadMap from mainTiles, indexed [row][col]; getTile(x, y, 3) reads
    * them and returns 0 outside the grid.
    */
   public byte[][] collisions;
   /**
    * Stops further melee hits once an attack has struck; the attack keys clear it, while a hit, a
    * dart hit or loadMap set it.
    */
   public boolean attackLocked;
   /**
    * Scratch value holding the tile code being drawn in drawTiles.
    */
   public int groundTile;
   /**
    * Visible tile range computed in drawTiles: start inclusive, end exclusive, clamped to the map;
    * drawHud reuses it for the minimap.
    */
   public int tileStartX = 0;
   public int tileStartY = 0;
   public int tileEndX = 0;
   public int tileEndY = 0;
   /**
    * Pixel remainder of the camera inside its first visible tile (0 to 15); drawTiles translates
    * by it so whole tiles can be drawn at multiples of 16.
    */
   public int cameraOffsetX = 0;
   public int cameraOffsetY = 0;
   public int cameraX;
   public int cameraY;
   public int playerX;
   public int playerY;
   public byte mapWidth;
   public byte mapHeight;
   /**
    * Extra camera lead ahead of the player, grown 5 px per frame up to 50 when facing right or 30
    * when facing left; its sign flips when the facing changes on the ground.
    */
   public byte cameraLead;
   public byte lastFacing;
   /**
    * dropCounter and dropStartY drive the camera pan at the start of map 6: dropStartY is the y
    * the view centres on and dropCounter becomes cameraX.
    */
   public int dropCounter;
   public int dropStartY;
   /**
    * Height of the rising fire on map 6 in map pixels. Values above 1000 mean the opening pan is
    * running and walking is frozen; drawTiles and updateFrame both lower it.
    */
   public int fireY = 0;
   /**
    * Anchor for the settings background; 3 is HCENTER | VCENTER, centring the image on the given
    * point.
    */
   public int drawAnchor = 3;
   /**
    * Cached wrap state of drawWrappedText: textLineCount 0 means the text must be split again,
    * textScrollIndex is the first visible line, and visibleLines is how many fit.
    */
   public int textLineCount = 0;
   public int textScrollIndex = -1;
   public int visibleLines = 0;
   public String[] textLines;
   public boolean textScrollable = false;
   /**
    * Idle and walk timer: it cycles 0-20 for the idle breathing pose and 0-3 for the walk cycle.
    */
   public byte animTimer;
   /**
    * Width in pixels of the health bar drawn by drawHud, starting at 37; once it goes negative
    * drawHud switches to game over.
    */
   public byte healthBar;
   public boolean running = true;
   /**
    * Held-key flags set by keyPressed and cleared together on any key or pointer release. Walking
    * follows leftHeld and rightHeld, confirmHeld turns dialog pages, and fireHeld drives the
    * settings pages.
    */
   public boolean leftHeld;
   public boolean rightHeld;
   public boolean confirmHeld;
   public boolean fireHeld;
   /**
    * Last code passed to triggerEvent. In gameplay it is overwritten on most frames by the cell
    * under the player, and the scene code, the pause key and drawDialog read it to continue a
    * scripted sequence.
    */
   public int eventCode;
   /**
    * 16x16 tiles cut from the current map sheet by loadTileset.
    */
   public Image[] tileImages;
   public Image tileSheet;
   /**
    * Which mini game state 10 loads, initialises, updates and draws; only id 1 has content.
    */
   public byte miniGameId = 1;
   /**
    * Five stepping stones as {x, y, frame}; frame 1 highlights the stone being aimed at while the
    * meter is in its centre band.
    */
   public int[][] stones;
   public int stoneIndex;
   /**
    * Timing meter position, about 0 to 140 px, moving 2 * stoneIndex px per frame and reversing at
    * the ends.
    */
   public int meterPos;
   public boolean meterForward;
   public boolean jumpHit;
   /**
    * Direction of the current mini-game jump, chosen from hit or miss and stone parity; jumpTick
    * counts its frames.
    */
   public boolean jumpRising;
   public byte jumpTick;
   /**
    * Mini-game time bar height in pixels, from 76 down by 1 every 6 frames.
    */
   public byte timeLeft;
   public int jumperX;
   public int jumperY;
   public boolean jumpInProgress;
   /**
    * Dialog script split on '~'; dialogMarkCount is its '~' count and dialogPage the ordinal of
    * the '~' that begins the current page.
    */
   public String dialogText;
   public byte dialogMarkCount;
   public byte dialogPage;
   public boolean dialogShowing;

   /**
    * Fixes the logical canvas at 176x220 whatever the screen size, picks the SMS destination from
    * the current year and month, builds the payload, starts the loop thread, and prepares the
    * starting state, font metrics and shade buffer.
    */
   public GameCanvas(Midlet midlet) {
      setFullScreenMode(true);
      canvasWidth = 176;
      canvasHeight = 220;
      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      // the billing number depends on the current date
      if (year <= 2007 && month <= 9) {
         destination = "sms://555001";
      } else {
         destination = "sms://555002";
      }
      channel = midlet.getAppProperty("Channel");
      console = midlet.getAppProperty("Console");
      userId = midlet.getAppProperty("userID");
      // A property that is absent is concatenated as the text null.
      message = "APP-000-" + channel + "-" + userId + "-" + console + "-1";
      this.midlet = midlet;
      // The thread starts before setup finishes; it requests repaints from the start, but calls
      // updateFrame only after showNotify sets visible.
      new Thread(this).start();
      // Enters whatever state GameState.current already holds, without releasing anything first.
      loadStateImages(GameState.current);
      initState(GameState.current);
      // Shifting right by 1 halves the two-character width to one character.
      wideCharWidth = (byte) (font.stringWidth(labels[0]) >> 1);
      lineHeight = (byte) font.getHeight();
      // Sized for the whole canvas so drawShade can read width * height entries for any region up
      // to full size.
      shadePixels = new int[canvasWidth * canvasHeight];
      shadeColor = -1725816286;
      for (int i = shadePixels.length - 1; i >= 0; i--) {
         shadePixels[i] = shadeColor;
      }
      // One empty slot so the clearing loop in the first loadTileset call has an array to walk.
      tileImages = new Image[1];
   }

   /**
    * Used for transitions that must load or free images and reset counters; code that only assigns
    * GameState.current, such as the prompt screen and pause resume, keeps the old images and skips
    * initState.
    */
   public final void setState(byte state) {
      repaint();
      // The images of the old state are released before GameState.current changes, because
      // releaseStateImages reads the old id. textLineCount is reset so the next text page is split
      // again.
      releaseStateImages(GameState.current);
      loadStateImages(state);
      initState(state);
      textLineCount = 0;
      GameState.current = state;
   }

   /**
    * Loads /res/<name>.png and returns null if Image.createImage throws.
    */
   public static final Image loadImage(String name) {
      Image image = null;
      try {
         image = Image.createImage("/res/" + name + ".png");
      } catch (Exception e) {
      }
      return image;
   }

   /**
    * Loads the images a state draws by itself. State 7 keeps an already loaded game-over image,
    * state 10 loads per mini game, and states without a case load nothing here; gameplay images
    * load in paint's state 1 sequence.
    */
   private void loadStateImages(byte state) {
      switch (state) {
         case 0:
            splashImage = loadImage("splash");
            return;
         case 2:
            menuImages = new Image[4];
            for (int i = 0; i < 4; i++) {
               menuImages[i] = loadImage("menu" + i);
            }
            return;
         case 3:
            return;
         case 7:
            if (gameOverImage == null) {
               gameOverImage = loadImage("over");
            }
            break;
         case 9:
            introImages = new Image[6];
            for (int i = 0; i < introImages.length; i++) {
               introImages[i] = loadImage("piantou" + i);
            }
            introFrame0 = loadImage("donghua0");
            introFrame1 = loadImage("donghua1");
            introFrame2 = loadImage("donghua2");
            introFrame3 = loadImage("donghua3");
            introFrame4 = loadImage("donghua4");
            introFrame5 = loadImage("donghua5");
            return;
         case 10:
            switch (miniGameId) {
               case 1:
                  smallGameImages = new Image[5];
                  for (int i = 0; i < 5; i++) {
                     smallGameImages[i] = loadImage("smallgame" + i);
                  }
                  return;
               default:
                  return;
            }
         case 11:
            systemMenuImages = new Image[2];
            for (int i = 0; i < systemMenuImages.length; i++) {
               systemMenuImages[i] = loadImage("systemmenu" + i);
            }
            return;
         default:
            break;
      }
   }

   /**
    * Resets per-state counters and data: state 5 gets a fresh Mover for the dart and drops
    * stealth, state 7 stops music, state 9 sets the intro layout, and state 10 lays out the mini
    * game.
    */
   private void initState(byte state) {
      switch (state) {
         case 0:
            frameCounter = 0;
            return;
         case 2:
            animTick = 0;
            optionReady = false;
            menuCursor = 0;
            return;
         case 3:
            return;
         case 5:
            stealthed = false;
            bullet = new Mover();
            return;
         case 7:
            if (Midlet.soundOn) {
               stopMusic();
            }
            optionReady = false;
            break;
         case 9:
            animTick = 0;
            layoutPositions = new int[7][2];
            layoutPositions[0][0] = 0;
            // With canvasHeight 220, (canvasHeight >> 1) - 50 is 60, the top of the 99-px band
            // drawIntro clips to; layer 1 starts 130 px lower, at 190.
            layoutPositions[0][1] = (canvasHeight >> 1) - 50;
            layoutPositions[1][0] = 60;
            layoutPositions[1][1] = (canvasHeight >> 1) - 50 + 130;
            layoutPositions[2][0] = 0;
            layoutPositions[2][1] = (canvasHeight >> 1) - 50 - 10;
            layoutPositions[3][0] = 0;
            layoutPositions[3][1] = (canvasHeight >> 1) - 50;
            // [4][0] holds a y position (60) and [4][1] a frame index; drawIntro passes them as y
            // and frame.
            layoutPositions[4][0] = (canvasHeight >> 1) - 50;
            layoutPositions[4][1] = 0;
            layoutPositions[5][0] = 0;
            layoutPositions[5][1] = (canvasHeight >> 1) - 50 - 32;
            layoutPositions[6][0] = 50;
            layoutPositions[6][1] = 0;
            return;
         case 10:
            switch (miniGameId) {
               case 1:
                  // Stones alternate between y 71 and 105, 15 px apart from x 49 to 109. jumperX
                  // 50 sits on stone 1, and updateMiniGame steers the jumper to 35 + 15 *
                  // stoneIndex.
                  stones = new int[5][3];
                  stones[0][0] = 49;
                  stones[0][1] = 71;
                  stones[0][2] = 0;
                  stones[1][0] = 64;
                  stones[1][1] = 105;
                  stones[1][2] = 0;
                  stones[2][0] = 79;
                  stones[2][1] = 71;
                  stones[2][2] = 0;
                  stones[3][0] = 94;
                  stones[3][1] = 105;
                  stones[3][2] = 0;
                  stones[4][0] = 109;
                  stones[4][1] = 71;
                  stones[4][2] = 0;
                  jumperX = 50;
                  jumperY = 82;
                  // At one unit per 6 frames, 76 gives 456 frames, about 18 s at the 40 ms frame
                  // target.
                  timeLeft = 76;
                  stoneIndex = 1;
                  meterPos = 0;
                  meterForward = true;
                  jumpHit = false;
                  jumpInProgress = false;
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Drops references to a state's large images so they can be collected; state 10 nulls each slot
    * before the array itself.
    */
   private void releaseStateImages(byte state) {
      switch (state) {
         case 0:
            splashImage = null;
            return;
         case 9:
            introImages = null;
            introFrame0 = null;
            introFrame1 = null;
            introFrame2 = null;
            introFrame3 = null;
            introFrame4 = null;
            introFrame5 = null;
            break;
         case 10:
            switch (miniGameId) {
               case 1:
                  for (int i = 0; i < 5; i++) {
                     smallGameImages[i] = null;
                  }
                  smallGameImages = null;
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Enters the loading state, resets health and the event code, reads the unlock level, loads map
    * 1, then opens the briefing dialog over a blacked-out map and enters gameplay (state 5).
    */
   private void startNewGame() {
      setState((byte) 1);
      healthBar = 37;
      eventCode = 0;
      loadUnlock();
      try {
         loadMap(1);
         loadedMapId = currentMap;
      } catch (IOException e) {
         e.printStackTrace();
      }
      mapBlack = true;
      setDialogText("~3\u4f5c\u4e3a\u5bb6\u65cf~\u6700\u6770\u51fa\u7684\u5fcd\u8005\u3002~3\u6211\u73b0\u5728\u6709\u4e00\u9879~\u8270\u5de8\u7684\u4efb\u52a1\u4ea4\u7ed9\u4f60\u3002~1\u5c5e\u4e0b\u4e00\u5207~\u542c\u4ece\u65cf\u957f\u5b89\u6392\u3002~3\u5982\u679c\u6211\u4eec\u541e\u5e76\u4e86~\u7532\u8d3a\u548c\u7eaa\u4f0a2\u4e2a\u5bb6\u65cf\uff0c~3\u90a3\u6211\u4eec\u5c31\u7edd\u5bf9\u51cc\u9a7e~\u4e8e\u5fb7\u5ddd\u5bb6\u4e4b\u4e0a\u4e86\u3002~1\u60a8\u7684\u610f\u601d\uff1f~~3\u6211\u6253\u7b97\u6d3e\u4f60\u53bb\u6697\u6740~\u6389\u5fb7\u5ddd\u7684\u9996\u9886\u6740\u622e~3\u8fd9\u6837\u6211\u4eec\u5c31\u53ef\u4ee5~\u8f7b\u800c\u6613\u4e3e\u7684\u541e\u5e76~3\u4ed6\u4eec\u3002~~1\u5c5e\u4e0b\u660e\u767d\u3002~~3\u5fb7\u5ddd\u5bb6\u7684\u5b88\u536b\u90fd\u5f88~\u673a\u8b66\uff0c\u5982\u679c~3\u88ab\u4ed6\u4eec\u53d1\u73b0\u4efb\u52a1\u5f88~\u53ef\u80fd\u5c31\u4f1a\u5931\u8d25\u3002~3\u4e00\u5b9a\u8981\u5c0f\u5fc3\uff01~~\u5730\u70b9\uff1a~\u5fb7\u5ddd\u5bb6\u5ead\u9662\u5916~\u4efb\u52a1\uff1a~\u6740\u6389\u5fb7\u5ddd\u5bb6\u65cf~\u65cf\u957f\u6740\u622e~");
      setState((byte) 5);
   }

   /**
    * Draws one frame in two layers: the current state into a 176x220 offscreen image that is
    * copied 32 px from the left of the screen, then extras such as buttons, keypad and prompts
    * drawn straight on the screen.
    */
   public final void paint(Graphics g) {
      if (firstPaint) {
         screenHeight = getHeight();
         screenWidth = getWidth();
         firstPaint = false;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // A new buffer each paint; everything drawn through bufferGraphics uses logical canvas
      // coordinates.
      Image buffer = Image.createImage(canvasWidth, canvasHeight);
      Graphics bufferGraphics = buffer.getGraphics();
      bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
      switch (GameState.current) {
         case 1:
            // resources are loaded over several frames
            if (loadStep < 3) {
               loadStep++;
            }
            // One step per paint: step 1 resets player flags, step 2 loads the gameplay images,
            // and step 3 starts a new game or continues a saved one, then clears loadStep and
            // loading.
            switch (loadStep) {
               case 1:
                  jumping = true;
                  actionActive = false;
                  dodgeRequested = false;
                  facing = 4;
                  break;
               case 2:
                  uiImage = loadImage("ui");
                  markerImage = loadImage("luo");
                  runRightImage = loadImage("run");
                  gameOverImage = loadImage("over");
                  runLeftImage = loadImage("run1");
                  talkImage = loadImage("talk");
                  portraitImage = loadImage("npc");
                  npcImage = loadImage("jing");
                  attackImages = new Image[6];
                  backImages = new Image[2];
                  effectImages = new Image[3];
                  dartImage = loadImage("biao");
                  frameImage = loadImage("frame");
                  numberSprite = loadImage("Nu");
                  // One loop over 18 indexes, guarded per array, fills the 2 back, 3 effect and 6
                  // attack images.
                  for (int i = 0; i < 18; i++) {
                     if (i < 2) {
                        backImages[i] = loadImage("bg" + i);
                     }
                     if (i < 3) {
                        effectImages[i] = loadImage("tx" + i);
                     }
                     if (i < 6) {
                        attackImages[i] = loadImage("atack" + i);
                     }
                  }
                  break;
               case 3:
                  // Continue falls back to a new game when loadGame finds no saved record.
                  if (!continueMode) {
                     startNewGame();
                  } else if (!loadGame()) {
                     startNewGame();
                  }
                  loadStep = 0;
                  loading = false;
                  break;
               default:
                  break;
            }
            break;
         case 2:
            drawMainMenu(bufferGraphics);
            break;
         case 3:
            drawMap(bufferGraphics);
            break;
         case 5:
            if (!loading) {
               drawMap(bufferGraphics);
            }
            break;
         case 6:
            drawSettings(bufferGraphics);
            break;
         case 7:
            drawGameOver(bufferGraphics);
            break;
         case 8:
            drawEndingText(bufferGraphics);
            break;
         case 9:
            drawIntro(bufferGraphics);
            break;
         case 10:
            switch (miniGameId) {
               case 1: {
                  bufferGraphics.setColor(0);
                  bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                  bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                  // Each stone shows frame stones[i][2] of a two-frame sheet. The jumper is frame
                  // 1 at jumperX, and frame 0 copies repeat every 11 px to its left while x stays
                  // above 0; jumperX 50 adds copies at 39, 28, 17 and 6.
                  for (int i = 0; i < 5; i++) {
                     drawFrame(bufferGraphics, smallGameImages[2], 2, 1, stones[i][2], stones[i][0], stones[i][1]);
                  }
                  bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                  bufferGraphics.drawImage(smallGameImages[0], 27, 41, 20);
                  int i = 1;
                  drawFrame(bufferGraphics, smallGameImages[1], 2, 1, 1, jumperX, jumperY);
                  for (; jumperX - i * 11 > 0; i++) {
                     drawFrame(bufferGraphics, smallGameImages[1], 2, 1, 0, jumperX - i * 11, jumperY);
                  }
                  bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                  bufferGraphics.setColor(8692290);
                  // The time bar's height is timeLeft, so it shrinks from 76. The meter track
                  // spans x 18 to 160, and its marked zone at 85 to 96 is meterPos 67 to 78 after
                  // the + 18 offset, the same window FIRE tests.
                  bufferGraphics.fillRect(154, 44, 6, timeLeft);
                  bufferGraphics.drawImage(smallGameImages[3], 152, 42, 20);
                  bufferGraphics.setColor(4152780);
                  bufferGraphics.fillRect(18, 132, 142, 6);
                  bufferGraphics.setColor(135233);
                  bufferGraphics.fillRect(85, 132, 11, 6);
                  bufferGraphics.setColor(16711680);
                  bufferGraphics.fillRect(meterPos + 18, 132, 3, 6);
                  bufferGraphics.drawImage(smallGameImages[4], 14, 128, 20);
                  break;
               }
               default:
                  break;
            }
            break;
         case 11:
            drawMap(bufferGraphics);
            drawShade(bufferGraphics, 0, 0, canvasWidth, canvasHeight);
            break;
         case 12:
            try {
               // State 12 ends the application from inside paint.
               midlet.destroyApp(true);
               break;
            } catch (MIDletStateChangeException e) {
               e.printStackTrace();
               break;
            }
         default:
            break;
      }
      // Anchor 0 counts as TOP | LEFT, so the logical canvas sits 32 px in from the left;
      // everything drawn through g after this uses screen coordinates.
      g.drawImage(buffer, 32, 0, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      if (loading) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(-1);
         // Since >> binds looser than -, this is (canvasWidth - labelWidth) >> 1, which centres
         // the label in the canvas width.
         g.drawString(labels[labels.length - 2], canvasWidth - font.stringWidth(labels[labels.length - 2]) >> 1, canvasHeight >> 1, 0);
         // While loading, every state except the loading sequence skips its screen-space extras;
         // state 1 has no extras either.
         if (GameState.current != 1) {
            return;
         }
      }
      switch (GameState.current) {
         case 0:
            drawTitle(g);
            break;
         case 2:
            // Six buttons 35 px apart from x 15 along y 160 in screen coordinates; the selected
            // one is drawn again from the highlighted sheet. pointerPressed hit-tests the same
            // geometry.
            for (int i = 0; i < 6; i++) {
               if (menuCursor != i) {
                  drawFrame(g, menuImages[0], 6, 1, i, 15 + i * 35, 160);
               }
            }
            drawFrame(g, menuImages[1], 6, 1, menuCursor, 15 + menuCursor * 35, 160);
            // Counts painted frames, not update frames; after 10 paints FIRE may select.
            if (animTick < 10) {
               animTick++;
               return;
            }
            optionReady = true;
            return;
         case 5:
            if (!dialogShowing) {
               // touch keypad drawn below the game area
               g.setColor(16777215);
               g.drawString("\u83dc\u5355", 0, screenHeight - font.getHeight(), 0);
               // Key i sits at column (i - 1) % 3 and row (i - 1) / 3 of a 30x25 grid starting at
               // (75, 220). The 9x15 clip and the strip shifted left by (i - 1) * 9 show glyph i -
               // 1; for i = 5 the cell is at (105, 245) and the glyph starts 36 px into the strip.
               for (int i = 1; i < 10; i++) {
                  int x = 75 + (i - 1) % 3 * 30;
                  int y = 220 + 25 * ((i - 1) / 3);
                  g.setClip(x, y, 30, 25);
                  g.drawImage(frameImage, x, y, 0);
                  g.setClip(x + 10, y + 5, 9, 15);
                  g.drawImage(numberSprite, x - (i - 1) * 9 + 10, y + 5, 20);
               }
               // A tenth cell under the grid: with the strip at x 34 and the clip at 115, the
               // glyph shown starts 81 px in, the tenth one.
               g.setClip(105, 295, 30, 25);
               g.drawImage(frameImage, 105, 295, 0);
               g.setClip(115, 300, 9, 15);
               g.drawImage(numberSprite, 34, 300, 20);
               return;
            }
            break;
         case 6:
            g.setColor(-1);
            if (menuCursor == 2) {
               // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, putting the labels in the
               // bottom corners.
               g.drawString(labels[3], 1, screenHeight - 1, 36);
            }
            g.drawString(labels[1], screenWidth - 1, screenHeight - 1, 40);
            return;
         case 7:
            bufferGraphics.setColor(0);
            g.fillRect(0, 320 - font.getHeight(), screenWidth, font.getHeight());
            g.setColor(16777215);
            // Anchor 17 is TOP | HCENTER; x 120 is 32 + 176 / 2, the centre of the logical canvas
            // on the screen.
            g.drawString("\u6309\u786e\u8ba4\u952e\u8fd4\u56de\u83dc\u5355", 120, screenHeight - font.getHeight(), 17);
            return;
         case 8:
            g.setColor(16777215);
            g.drawString("\u6309\u786e\u8ba4\u952e\u8fd4\u56de\u83dc\u5355", 120, screenHeight - font.getHeight(), 17);
            return;
         case 9:
            g.setColor(16777215);
            g.drawString("\u6309\u786e\u8ba4\u952e\u8df3\u8fc7\u52a8\u753b", 0, screenHeight - font.getHeight(), 0);
            return;
         case 11:
            for (int i = 0; i < 3; i++) {
               if (menuCursor != i) {
                  drawFrame(g, systemMenuImages[0], 3, 1, i, 150 - i * 60, 160);
               }
            }
            drawFrame(g, systemMenuImages[1], 3, 1, menuCursor, 150 - menuCursor * 60, 160);
            return;
         case 13:
            // payment confirmation screen
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            // Prompt text by chargeType; types 3 to 6, the map gates, share one prompt.
            switch (chargeType) {
               case 1:
                  g.drawString("\u8bb0\u5f55\u8be5\u5173\u4f4d\u7f6e\u9700\u6536\u8d391\u5143", screenWidth / 2, 50, 17);
                  g.drawString("\u662f\u5426\u50a8\u5b58?", screenWidth / 2, 80, 17);
                  break;
               case 2:
                  g.drawString("\u8d2d\u4e70\u76d1\u72f1\u94a5\u5319\u9700\u6536\u8d39\uff11\u5143", screenWidth / 2, 50, 17);
                  g.drawString("\u662f\u5426\u8d2d\u4e70?", screenWidth / 2, 80, 17);
                  break;
               case 3:
               case 4:
               case 5:
               case 6:
                  g.drawString("\u7ee7\u7eed\u5267\u60c5\u9700\u6536\u8d39\uff11\u5143", screenWidth / 2, 50, 17);
                  g.drawString("\u662f\u5426\u8d2d\u4e70?", screenWidth / 2, 80, 17);
                  break;
               default:
                  break;
            }
            // After a failed send the prompt is painted over with the retry text.
            if (msgSendStep == 2) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.setColor(-1);
               g.drawString("\u53d1\u9001\u5931\u8d25", screenWidth / 2, 50, 17);
               g.drawString("\u662f\u5426\u91cd\u8bd5?", screenWidth / 2, 80, 17);
            }
            g.setColor(-1);
            // The bottom-left label goes with key code -21, which sends, and the bottom-right one
            // with -22, which declines, matching the corners pointerPressed maps.
            g.drawString("\u662f", 1, screenHeight - 1, 36);
            g.drawString("\u5426", screenWidth - 1, screenHeight - 1, 40);
            return;
         default:
            break;
      }
   }

   public final void pointerDragged(int x, int y) {
   }

   /**
    * Turns taps into key codes so touch and keypad share keyPressed. The bottom 25 px of the
    * screen hold the soft keys, and each state hit-tests its own buttons elsewhere.
    */
   public final void pointerPressed(int x, int y) {
      // In the bottom strip, x < 50 gives -21, x > 190 gives -22, and x 101-124 in gameplay gives
      // KEY_NUM0, the keypad's tenth cell.
      if (y > screenHeight - 25) {
         if (x < 50) {
            keyPressed(-21);
            return;
         }
         if (x > 190) {
            keyPressed(-22);
            return;
         }
         if (x > 100 && x < 125 && GameState.current == 5) {
            keyPressed(KEY_NUM0);
            return;
         }
      } else {
         switch (GameState.current) {
            case 2:
               // Column is (x - 15) / 35, so x 100 gives entry 2; the first tap selects an entry
               // and a second tap on the same entry sends KEY_NUM5.
               if (y > 160 && y < 245 && x > 15 && x < 225) {
                  if (menuCursor == (byte) ((x - 15) / 35)) {
                     keyPressed(KEY_NUM5);
                     return;
                  }
                  menuCursor = (byte) ((x - 15) / 35);
                  return;
               }
               break;
            case 5:
               // KEY_NUM1 to KEY_NUM9 are consecutive codes, so row * 3 + column + KEY_NUM1 names
               // the digit; x 110, y 250 gives row 1, column 1, which is KEY_NUM5.
               if (y > 220 && !dialogShowing && x > 74 && x < 166) {
                  keyPressed((y - 220) / 25 * 3 + (x - 75) / 30 + KEY_NUM1);
               }
               break;
            case 6: {
               if (textScrollable && x < (screenWidth + canvasWidth) / 2 && x > (screenWidth + canvasWidth) / 2 - 8) {
                  // Uses a 208-px track. Taps below the thumb send KEY_NUM8 and taps above it
                  // KEY_NUM2, which state 6 handles only if getGameAction reports them as DOWN and
                  // UP.
                  int step = (208 - lineHeight) / (textLineCount - visibleLines);
                  if (y < 208 && y > step * textScrollIndex + step) {
                     keyPressed(KEY_NUM8);
                     return;
                  }
                  if (y > 0 && y < step * textScrollIndex) {
                     keyPressed(KEY_NUM2);
                     return;
                  }
               }
               break;
            }
            case 11:
               // Buttons at x 150, 90 and 30 (150 - i * 60) give entries 0, 1 and 2; a tap between
               // them leaves selected at -1 and changes nothing.
               if (y > 160 && y < 237 && x < 210 && x > 30) {
                  int selected = -1;
                  if (x > 30 && x < 58) {
                     selected = 2;
                  } else if (x > 90 && x < 118) {
                     selected = 1;
                  } else if (x > 150 && x < 210) {
                     selected = 0;
                  }
                  if (menuCursor == selected) {
                     keyPressed(KEY_NUM5);
                     return;
                  }
                  if (selected != -1) {
                     menuCursor = (byte) selected;
                     return;
                  }
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Any release clears every held flag, matching keyReleased.
    */
   public final void pointerReleased(int x, int y) {
      leftHeld = false;
      rightHeld = false;
      confirmHeld = false;
      fireHeld = false;
   }

   /**
    * Sends the payload to destination. Only if send returns without throwing does it apply the
    * effect for chargeType, save unlockLevel and set msgSendStep to 1; any exception on the way
    * leaves msgSendStep at 2 so the retry prompt shows.
    */
   private void sendSms() {
      try {
         MessageConnection connection = (MessageConnection) Connector.open(destination);
         TextMessage textMessage = (TextMessage) connection.newMessage("text");
         textMessage.setAddress(destination);
         textMessage.setPayloadText(message);
         connection.send(textMessage);
         switch (chargeType) {
            // The save option writes the record and resumes the state stored when the pause menu
            // opened.
            case 1:
               saveGame();
               GameState.current = previousState;
               repaint();
               if (Midlet.soundOn) {
                  startMusic();
               }
               previousState = 5;
               break;
            case 2:
               // After a mini-game timeout this continues exactly as finishing it would: scene
               // state 3 with event 61.
               releaseStateImages((byte) 10);
               GameState.current = 3;
               triggerEvent(61);
               break;
            case 3:
               // Each gate sets the level its triggerEvent check needs, then applies that gate's
               // effect directly: 3 runs event 41 (map 3), 4 turns the three bridge cells into
               // code 46, 5 turns the wall column into code 59 (the mini game), and 6 loads map 7.
               unlockLevel = 1;
               triggerEvent(41);
               GameState.current = returnState;
               break;
            case 4:
               unlockLevel = 4;
               collisions[10][32] = 46;
               collisions[10][33] = 46;
               collisions[10][31] = 46;
               GameState.current = returnState;
               break;
            case 5:
               unlockLevel = 2;
               collisions[9][45] = 59;
               collisions[8][45] = 59;
               collisions[7][45] = 59;
               collisions[6][45] = 59;
               GameState.current = returnState;
               break;
            case 6:
               unlockLevel = 3;
               loading = true;
               repaint();
               try {
                  loadMap(7);
                  loadedMapId = currentMap;
               } catch (Exception e) {
                  System.out.println(e);
               }
               GameState.current = returnState;
               break;
            default:
               break;
         }
         // Persists the new level for later sessions.
         saveUnlock();
         msgSendStep = 1;
         if (connection != null) {
            try {
               connection.close();
               return;
            } catch (IOException e) {
               e.printStackTrace();
               return;
            }
         }
      } catch (Exception e) {
         msgSendStep = 2;
      }
   }

   /**
    * Reads byte 0 of record 1 of the store into unlockLevel, or 0 when the store is empty; on an
    * exception it prints the error and leaves unlockLevel unchanged.
    */
   private void loadUnlock() {
      try {
         RecordStore store = RecordStore.openRecordStore("jifei2", true);
         if (store.getNumRecords() == 0) {
            unlockLevel = 0;
         } else {
            unlockLevel = store.getRecord(1)[0];
         }
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         System.out.println("load save is Error:");
         e.printStackTrace();
         return;
      }
   }

   /**
    * Writes unlockLevel as byte 0 of a 4-byte record, adding record 1 when the store is empty and
    * overwriting it otherwise.
    */
   private void saveUnlock() {
      byte[] data = new byte[4];
      try {
         RecordStore store = RecordStore.openRecordStore("jifei2", true);
         data[0] = unlockLevel;
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         System.out.println("write save is Error:");
         e.printStackTrace();
         return;
      }
   }

   /**
    * Advances one game frame for the current state; run calls it on the loop thread before each
    * repaint request, so paint sees its results on the UI thread afterwards.
    */
   private void updateFrame() {
      frameCounter++;
      if (frameCounter > 1000) {
         frameCounter = 0;
      }
      switch (GameState.current) {
         case 0:
         case 12:
            // On the title and exit states loadStep only counts frames; drawTitle turns the count
            // into splash and title timing.
            loadStep++;
            return;
         case 2:
            return;
         case 3:
            // scripted scenes
            if (loadedMapId == 9) {
               if (!dialogShowing) {
                  animTick++;
                  switch (animTick) {
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                        playerX += 5;
                        return;
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        playerX += 5;
                        enemy.frame = 4;
                        return;
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                        playerX += 2;
                        enemy.frame++;
                        return;
                     case 13:
                     case 14:
                     case 15:
                     case 19:
                        return;
                     case 20:
                        triggerEvent(64);
                        return;
                     case 21:
                     case 22:
                        playerX += 10;
                     case 23:
                        animState = 0;
                     case 25:
                        enemy.frame = 12;
                        enemy.x -= 10;
                        return;
                     case 30:
                        enemy.frame = 13;
                        enemy.y += 5;
                        animState = 5;
                        return;
                     case 35:
                        enemy.frame = 14;
                        return;
                     case 40:
                        enemy.frame = 15;
                        return;
                     case 45:
                        enemy.frame = 16;
                        return;
                     case 50:
                        setDialogText("~1\u554a\u2026\u2026~~6\u5fcd\u8005\u4e3a\u4e86\u80dc\u5229~\u4f1a\u4e0d\u62e9\u624b\u6bb5\u3002~1\u662f\u4e48~");
                        return;
                     case 52:
                        enemy.facing = 4;
                     case 53:
                     case 54:
                     case 55:
                     case 56:
                     case 57:
                     case 58:
                     case 59:
                     case 60:
                     case 61:
                     case 62:
                     case 63:
                     case 64:
                     case 65:
                     case 66:
                        // Cycles the player through poses 0-2 and the actor through frames 9-11
                        // while both move right, the actor 9 px and the player 10 px per tick.
                        if (animState < 2) {
                           animState++;
                        } else {
                           animState = 0;
                        }
                        if (enemy.frame < 11) {
                           enemy.frame++;
                        } else {
                           enemy.frame = 9;
                        }
                        enemy.x += 9;
                        playerX += 10;
                        return;
                     // Starts a type 1 action for drawPlayer and puts the actor into state 4.
                     // animTick returns to 0, so later ticks replay 1 to 20, ending with event
                     // 64's dialog, and closing that dialog leads to the ending (state 8).
                     case 67:
                        actionActive = true;
                        actionType = 1;
                        animTick = 0;
                        enemy.state = 4;
                        enemy.hit = false;
                        break;
                     default:
                        break;
                  }
                  return;
               }
               break;
            }
            if (!dialogShowing) {
               // Six ticks animate the type 5 and type 6 actors; at tick 6 event 62 opens its
               // dialog and the tick restarts.
               if (eventCode == 61) {
                  animTick++;
                  for (Enemy actor = enemy; actor != null; actor = actor.next) {
                     if (actor.type == 5) {
                        switch (animTick) {
                           case 1:
                              actor.frame = 13;
                              break;
                           case 2:
                              actor.frame = 14;
                              break;
                           case 3:
                              actor.frame = 15;
                              break;
                           case 4:
                              actor.frame = 0;
                              break;
                           case 5:
                              actor.frame = 0;
                              break;
                           case 6:
                              actor.frame = 0;
                              break;
                           default:
                              break;
                        }
                     }
                     if (actor.type == 6) {
                        switch (animTick) {
                           case 1:
                              actor.frame = 1;
                              break;
                           case 2:
                              actor.frame = 2;
                              break;
                           case 3:
                              actor.frame = 3;
                              break;
                           case 4:
                              actor.frame = 4;
                              break;
                           case 5:
                              actor.frame = 5;
                              break;
                           case 6:
                              actor.frame = 5;
                              break;
                           default:
                              break;
                        }
                     }
                  }
                  if (animTick == 6) {
                     triggerEvent(62);
                     animTick = 0;
                     return;
                  }
                  break;
               }
               if (eventCode == 62) {
                  animTick++;
                  facing = 4;
                  Enemy actor;
                  // Finds the first type 5 actor, the one drawDialog added when event 61's dialog
                  // closed.
                  for (actor = enemy; actor.type != 5; actor = actor.next) {
                  }
                  actor.state = 4;
                  actionActive = true;
                  actionType = 1;
                  // Ticks 2 to 20 push the player 86 px right in total while the actor's frame
                  // climbs to at most 8; from tick 20 event 63's dialog opens, and closing it
                  // loads map 6.
                  switch (animTick) {
                     case 0:
                        playerX += 20;
                        break;
                     case 2:
                        playerX += 20;
                        break;
                     case 3:
                        playerX += 15;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 5:
                        playerX += 15;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 7:
                        playerX += 10;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 9:
                        playerX += 10;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 10:
                        playerX += 5;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 15:
                        playerX += 5;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     case 20:
                        playerX += 6;
                        animState = 4;
                        if (actor.frame < 8) {
                           actor.frame++;
                        }
                        break;
                     default:
                        break;
                  }
                  if (animTick >= 20) {
                     triggerEvent(63);
                     actionActive = false;
                     animTick = 0;
                     return;
                  }
               }
               break;
            }
            // Reached only while a dialog shows: the player holds idle pose 3.
            animState = 3;
            return;
         case 5:
            if (!dialogShowing) {
               if (currentMap == 6) {
                  // rising fire in the tower level
                  if (fireY <= 1000 && fireY >= 115) {
                     // The fire line climbs 1 px per frame from 1000 to 730, then 2 px per frame,
                     // and stops once below 115.
                     if (fireY < 730) {
                        fireY -= 2;
                     } else {
                        fireY--;
                     }
                  }
                  // Game over once the fire line is 90 px or more above playerY. For playerY = 832
                  // this happens at fireY <= 742.
                  if (fireY + 90 <= playerY) {
                     setState((byte) 7);
                  }
               }
               // Ground and ledge checks run first so a fall or a cell event starts before physics
               // moves the player. updateScroll compares against the tile range computed by the
               // last drawTiles.
               checkGroundAndLedge();
               updatePlayerPhysics();
               updateActors();
               updateScroll();
               return;
            }
            // animTimer counts 0 to 20; values 11 to 19 show pose 4 and the rest pose 3, so the
            // pose flips about every 10 frames while a dialog shows.
            if (animTimer < 20) {
               animTimer++;
            } else {
               animTimer = 0;
            }
            if (animTimer % 20 > 10) {
               animState = 4;
               return;
            }
            animState = 3;
            return;
         case 7:
            // Waits 30 frames before FIRE may leave the game-over screen.
            if (animTick < 30) {
               animTick++;
               return;
            }
            optionReady = true;
            break;
         case 8:
            // The text rises 1 px per frame until its offset canvasHeight - animTick reaches
            // -(textLineCount - 1) * lineHeight, when the last line is at the top. With 12 lines
            // of 20 px that is tick 440, then the main menu returns.
            if (canvasHeight - animTick > -(textLineCount - 1) * lineHeight) {
               animTick++;
               return;
            }
            setState((byte) 2);
            return;
         case 9:
            // animTick is the intro phase; most phases move layoutPositions on frameCounter
            // multiples and advance once a target is met. drawIntro advances phase 1, and phase 2
            // waits for frameCounter % 50 == 0.
            switch (animTick) {
               case 0:
                  // Layers 0 and 1 rise 1 px every other frame from y 60 to -57: 117 steps, about
                  // 234 frames.
                  if (layoutPositions[0][1] > (canvasHeight >> 1) - 167) {
                     if (frameCounter % 2 == 0) {
                        layoutPositions[0][1]--;
                        layoutPositions[1][1]--;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  return;
               case 2:
                  if (frameCounter % 50 == 0) {
                     animTick++;
                     return;
                  }
                  return;
               case 3:
                  // Layer 2 starts 10 px above 60 and moves down while layer 3 moves up, 1 px
                  // every 4 frames. After 10 steps the first four intro images are freed, since
                  // later phases do not draw them.
                  if (layoutPositions[2][1] < (canvasHeight >> 1) - 50) {
                     if (frameCounter % 4 == 0) {
                        layoutPositions[2][1]++;
                        layoutPositions[3][1]--;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  introImages[0] = null;
                  introImages[1] = null;
                  introImages[2] = null;
                  introImages[3] = null;
                  return;
               case 4:
                  // Phases 4 to 9 step layoutPositions[4][1] through the frames of introFrame0 to
                  // introFrame5, one step every 2 or 3 frames, resetting it for the next sheet.
                  // Phases 7 to 9 also move layer 5 up 3 px per frame until it is back at y 28.
                  if (layoutPositions[4][1] < 7) {
                     if (layoutPositions[4][1] < 5) {
                        if (frameCounter % 2 == 0) {
                           layoutPositions[4][1]++;
                           return;
                        }
                        return;
                     }
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  layoutPositions[4][1] = 0;
                  return;
               case 5:
                  if (layoutPositions[4][1] < 7) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  layoutPositions[4][1] = 0;
                  return;
               case 6:
                  if (layoutPositions[4][1] < 3) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                     }
                     if (layoutPositions[4][1] >= 5 && layoutPositions[4][1] < 7) {
                        layoutPositions[5][1] += 3;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  layoutPositions[4][1] = 0;
                  return;
               case 7:
                  if (layoutPositions[4][1] < 3) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                     }
                     if (layoutPositions[4][1] >= 0 && layoutPositions[5][1] > (canvasHeight >> 1) - 50 - 32) {
                        layoutPositions[5][1] -= 3;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  layoutPositions[4][1] = 0;
                  return;
               case 8:
                  if (layoutPositions[4][1] < 3) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                     }
                     if (layoutPositions[4][1] >= 0 && layoutPositions[5][1] > (canvasHeight >> 1) - 50 - 32) {
                        layoutPositions[5][1] -= 3;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  layoutPositions[4][1] = 0;
                  return;
               case 9:
                  if (layoutPositions[4][1] < 2) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[4][1]++;
                     }
                     if (layoutPositions[4][1] >= 0 && layoutPositions[5][1] > (canvasHeight >> 1) - 50 - 32) {
                        layoutPositions[5][1] -= 3;
                        return;
                     }
                     return;
                  }
                  animTick++;
                  // Sets up phase 10: the white band starts at y 60 with height 99.
                  layoutPositions[0][1] = (canvasHeight >> 1) - 50;
                  layoutPositions[0][0] = 99;
                  return;
               case 10:
                  // The band's top moves down 2 px and its height shrinks 4 px per frame. From y
                  // 60 and height 99, 25 frames bring y to 110 and the height to -1; animTick then
                  // jumps by 2 to phase 12, which counts layoutPositions[0][0] up from there.
                  if (layoutPositions[0][1] < canvasHeight >> 1) {
                     layoutPositions[0][1] += 2;
                     layoutPositions[0][0] -= 4;
                     return;
                  }
                  animTick += 2;
                  return;
               case 11:
                  if (layoutPositions[0][1] > 0) {
                     layoutPositions[0][1] -= 2;
                     layoutPositions[0][0] += 4;
                     return;
                  }
                  animTick++;
                  layoutPositions[0][0] = 0;
                  return;
               case 12:
                  // The frame index advances every 3 frames but holds on frames 4 and 8 until
                  // frameCounter % 20 == 0; reaching frame 9 ends the phase.
                  if (layoutPositions[0][0] != 4 && layoutPositions[0][0] != 8) {
                     if (frameCounter % 3 == 0) {
                        layoutPositions[0][0]++;
                     }
                  } else if (frameCounter % 20 == 0) {
                     layoutPositions[0][0]++;
                  }
                  if (layoutPositions[0][0] == 9) {
                     animTick++;
                     return;
                  }
                  return;
               case 13:
                  // Slides the last image left 1 px per frame, from x 50 until x is -1.
                  if (layoutPositions[6][0] >= 0) {
                     layoutPositions[6][0]--;
                     return;
                  }
                  animTick++;
                  return;
               case 14:
                  // Phase 14 falls through into the switch to the main menu.
                  animTick++;
               case 16:
                  setState((byte) 2);
                  break;
               default:
                  break;
            }
            return;
         case 10:
            updateMiniGame();
            return;
         default:
            break;
      }
   }

   /**
    * Draws on the screen Graphics with anchor 3 (centred). loadStep 1-29 shows the splash and
    * 30-60 the title, about 1.2 s each at 40 ms per frame; from 61 the intro (state 9) starts.
    */
   private void drawTitle(Graphics g) {
      if (loadStep < 61) {
         if (loadStep == 1 && splashImage == null) {
            splashImage = loadImage("splash");
         }
         if (loadStep == 30) {
            splashImage = null;
            splashImage = loadImage("title");
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
         return;
      }
      setState((byte) 9);
      repaint();
   }

   /**
    * Background and overlay at the canvas origin; paint draws the buttons on the screen
    * afterwards.
    */
   private void drawMainMenu(Graphics g) {
      g.drawImage(menuImages[2], 0, 0, 20);
      g.drawImage(menuImages[3], 0, 0, 20);
   }

   /**
    * Acts on the main menu entry: 0 (new game) and 1 (continue) enter the loading sequence, 2 to 4
    * open state 6 with menuCursor naming the page, and 5 enters state 12, whose paint destroys the
    * MIDlet.
    */
   private void handleMenuSelect() {
      switch (menuCursor) {
         case 0:
            loading = true;
            continueMode = false;
            setState((byte) 1);
            repaint();
            // Cleared after setState so paint's loading sequence starts at step 1.
            loadStep = 0;
            return;
         case 1:
            continueMode = true;
            loading = true;
            setState((byte) 1);
            repaint();
            loadStep = 0;
            return;
         case 2:
         case 3:
         case 4:
            textLineCount = 0;
            setState((byte) 6);
            repaint();
            return;
         case 5:
            loadStep = 0;
            setState((byte) 12);
            break;
         default:
            break;
      }
   }

   /**
    * Keys on the settings pages: on the sound page -21 toggles sound and -22 returns; on the help
    * and about pages -22 returns. The menu always comes back with menuCursor 0.
    */
   private void handleSettingsKey() {
      switch (menuCursor) {
         case 2:
            if (confirmHeld) {
               Midlet.soundOn = !Midlet.soundOn;
               return;
            }
            if (fireHeld) {
               menuCursor = 0;
               setState((byte) 2);
               repaint();
               return;
            }
            break;
         case 3:
            if (fireHeld) {
               textLineCount = 0;
               menuCursor = 0;
               if (helpFlag) {
                  helpFlag = false;
                  setState((byte) 2);
                  repaint();
                  return;
               }
               setState((byte) 2);
               repaint();
               menuCursor = 0;
               setState((byte) 2);
               repaint();
               return;
            }
            break;
         case 4:
            if (fireHeld) {
               menuCursor = 0;
               setState((byte) 2);
               repaint();
            }
            break;
         default:
            break;
      }
   }

   /**
    * 0 quits to the main menu. 1 resumes by assigning previousState directly, which keeps gameplay
    * data that initState(5) would reset, such as the dart Mover. 2 opens the save prompt, whose
    * return state is the pause menu itself.
    */
   private void handlePauseSelect() {
      switch (menuCursor) {
         case 0:
            menuCursor = 0;
            setState((byte) 2);
            repaint();
            return;
         case 1:
            if (Midlet.soundOn) {
               startMusic();
            }
            GameState.current = previousState;
            repaint();
            previousState = 5;
            return;
         case 2:
            menuCursor = 0;
            chargeType = 1;
            returnState = GameState.current;
            GameState.current = 13;
            break;
         default:
            break;
      }
   }

   /**
    * Draws the intro phase given by animTick; phases below 11 are letterboxed to the 99-px band at
    * y 60. Animated sheets take layoutPositions[4] as (frame, y): phase 4 draws frame [4][1] of an
    * 8-frame strip at (0, [4][0]).
    */
   private void drawIntro(Graphics g) {
      if (animTick < 11) {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.setClip(0, (canvasHeight >> 1) - 50, canvasWidth, 99);
      }
      switch (animTick) {
         case 0:
            g.drawImage(introImages[0], layoutPositions[0][0], layoutPositions[0][1], 20);
            drawFrame(g, introImages[1], 2, 1, 0, layoutPositions[1][0], layoutPositions[1][1]);
            g.fillRect(0, (canvasHeight >> 1) - 50 + 99, canvasWidth, canvasHeight);
            return;
         case 1:
            g.drawImage(introImages[0], layoutPositions[0][0], layoutPositions[0][1], 20);
            drawFrame(g, introImages[1], 2, 1, 1, layoutPositions[1][0], layoutPositions[1][1]);
            // Phase 1 lasts a single painted frame, because drawing it moves to phase 2.
            animTick++;
            return;
         case 2:
            g.drawImage(introImages[0], layoutPositions[0][0], layoutPositions[0][1], 20);
            return;
         case 3:
            g.drawImage(introImages[3], layoutPositions[3][0], layoutPositions[3][1], 20);
            g.drawImage(introImages[2], layoutPositions[2][0], layoutPositions[2][1], 20);
            return;
         case 4:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame0, 8, 1, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 5:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame1, 8, 1, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 6:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame2, 4, 1, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 7:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame3, 4, 1, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 8:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame4, 2, 2, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 9:
            g.drawImage(introImages[4], layoutPositions[5][0], layoutPositions[5][1], 20);
            drawFrame(g, introFrame5, 1, 3, layoutPositions[4][1], 0, layoutPositions[4][0]);
            return;
         case 10:
         case 11:
            // The clip height is layoutPositions[0][0], so the white fill is a band that narrows
            // while phase 10 runs.
            g.setClip(0, layoutPositions[0][1], canvasWidth, layoutPositions[0][0]);
            g.setColor(-1);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            return;
         case 12:
         case 13:
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // Frame layoutPositions[0][0] of a 10-frame strip at the position in
            // layoutPositions[6].
            drawFrame(g, introImages[5], 10, 1, layoutPositions[0][0], layoutPositions[6][0], layoutPositions[6][1]);
            return;
         case 14:
         case 15:
         case 16:
            g.setColor(-1);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the gameplay view bottom to top: parallax layer, tiles with player and actors, the
    * dart, the HUD, the optional blackout, then the dialog. Back images appear only for maps below
    * 5 and from 8 up.
    */
   private void drawMap(Graphics g) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      if (currentMap < 5) {
         g.drawImage(backImages[0], 0, 0, 20);
         // Three copies of the back layer, one canvas width apart, cover the view while
         // updateScroll keeps backLayerX within one canvas width. Maps 8 and 9 space their copies
         // 141 px apart instead.
         g.drawImage(backImages[1], backLayerX - canvasWidth, backLayerY, 20);
         g.drawImage(backImages[1], backLayerX, backLayerY, 20);
         g.drawImage(backImages[1], backLayerX + canvasWidth, backLayerY, 20);
      }
      if (currentMap >= 8) {
         g.drawImage(backImages[1], backLayerX - 141, backLayerY, 20);
         g.drawImage(backImages[1], backLayerX, backLayerY, 20);
         g.drawImage(backImages[1], backLayerX + 141, backLayerY, 20);
      }
      drawTiles(g);
      if (bullet.active) {
         drawFrame(g, dartImage, 3, 1, bullet.frame, bullet.posX - cameraX + cameraOffsetX, bullet.posY - cameraY + cameraOffsetY);
      }
      drawHud(g);
      if (mapBlack) {
         g.setColor(0);
         g.setClip(0, 0, canvasWidth, canvasHeight);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
      }
      if (dialogShowing) {
         drawDialog(g);
      }
   }

   private void updateScroll() {
      // The parallax layer moves 2 px each time the camera crosses a tile boundary, and backLayerX
      // is reset once it drifts a full canvas width.
      if (scroll_y - tileStartY > 0) {
         backLayerY += 2;
         scroll_y = tileStartY;
      } else if (scroll_y - tileStartY < 0) {
         backLayerY -= 2;
         scroll_y = tileStartY;
      }
      if (scroll_x - tileStartX > 0) {
         backLayerX += 2;
         scroll_x = tileStartX;
      } else if (scroll_x - tileStartX < 0) {
         backLayerX -= 2;
         scroll_x = tileStartX;
      }
      // With the 176-px canvas, the layer resets after 88 crossings in one direction.
      if (backLayerX >= canvasWidth || backLayerX <= -canvasWidth) {
         backLayerX = 0;
      }
   }

   /**
    * Builds a level: stops music, loads the tileset, retires all actors, refills the meters, loads
    * the tile layers, derives collisions from mainTiles codes, places event cells, the player and
    * actors, then restarts music and clears loading.
    */
   private void loadMap(int mapId) throws IOException {
      cameraLead = 0;
      dartsLeft = 1;
      actionActive = false;
      attackLocked = true;
      if (Midlet.soundOn) {
         stopMusic();
      }
      switch (mapId) {
         case 1:
            loadTileset(0);
            break;
         case 2:
            loadTileset(1);
            break;
         case 3:
            loadTileset(2);
            break;
         case 5:
         case 6:
         case 7:
            loadTileset(3);
            break;
         case 8:
         case 9:
            loadTileset(4);
            break;
         default:
            break;
      }
      // All current actors are marked dead, so the spawnActor calls below mostly reuse their
      // nodes.
      resetActors();
      // Each map starts with full gauges and one throw (dartsLeft = 1).
      maxEnergy = 30;
      gaugeMax = 17;
      focusMax = 34;
      energy = maxEnergy;
      gaugeValue = gaugeMax;
      focusValue = focusMax;
      currentMap = (byte) mapId;
      // Old layers are dropped before new ones load; a layer the map does not load stays null,
      // which drawTiles checks for backTiles and overlayTiles.
      if (mainTiles != null) {
         mainTiles = null;
      }
      if (backTiles != null) {
         backTiles = null;
      }
      if (overlayTiles != null) {
         overlayTiles = null;
      }
      if (collisions != null) {
         collisions = null;
      }
      // collision codes: 1 solid, 2 ledge, 3 wall; negative values mark decorations
      switch (currentMap) {
         case 1:
            loadTileData(0, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 14) {
                     collisions[row][col] = 1;
                  } else if (tile == 16 || tile == 17 || tile == 29) {
                     collisions[row][col] = 2;
                  } else if (tile == 59 || tile == 53 || tile == 48 || tile == 19 || tile == 26 || tile == 41 || tile == 37) {
                     collisions[row][col] = 3;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // Codes above 3 set after the scan are event cells that triggerEvent runs when the
            // player stands on or walks into them; 40 here loads map 2. -1 cells show the marker
            // image.
            collisions[13][75] = 40;
            collisions[11][29] = -1;
            collisions[11][57] = -1;
            playerX = 0;
            playerY = 176;
            backLayerY = 10;
            spawnActor((byte) 1, 288, 160, 50, 80, (byte) 3);
            spawnActor((byte) 1, 416, 160, 50, 80, (byte) 4);
            spawnActor((byte) 2, 130, 170, 160, 80, (byte) 4);
            spawnActor((byte) 2, 704, 160, 128, 80, (byte) 4);
            spawnActor((byte) 2, 832, 160, 128, 80, (byte) 3);
            break;
         case 2:
            loadTileData(1, (byte) 2);
            loadTileData(2, (byte) 3);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 111) {
                     collisions[row][col] = 1;
                  } else if (tile == 24) {
                     collisions[row][col] = 2;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // Three cells of event 60, the meeting dialog, which later rewrites them.
            collisions[14][47] = 60;
            collisions[14][46] = 60;
            collisions[14][48] = 60;
            playerX = 0;
            playerY = 176;
            collisions[12][45] = -1;
            spawnActor((byte) 1, 384, 160, 50, 80, (byte) 3);
            spawnActor((byte) 1, 544, 160, 50, 80, (byte) 4);
            spawnActor((byte) 1, 624, 160, 50, 80, (byte) 4);
            spawnActor((byte) 2, 160, 160, 160, 80, (byte) 4);
            spawnActor((byte) 2, 512, 160, 128, 80, (byte) 3);
            spawnActor((byte) 5, 768, 160, 40, 0, (byte) 3);
            break;
         case 3:
            loadTileData(3, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 60) {
                     collisions[row][col] = 1;
                  } else if (tile == 7 || tile == 8 || tile == 9) {
                     collisions[row][col] = 2;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // 43 loads map 5; the -2 cell shows the npc image.
            collisions[12][58] = 43;
            playerX = 0;
            playerY = 176;
            collisions[11][19] = -1;
            collisions[11][41] = -1;
            collisions[11][57] = -2;
            spawnActor((byte) 1, 272, 160, 50, 80, (byte) 3);
            spawnActor((byte) 1, 336, 160, 50, 80, (byte) 4);
            spawnActor((byte) 1, 768, 160, 50, 80, (byte) 4);
            spawnActor((byte) 2, 432, 160, 160, 80, (byte) 4);
            spawnActor((byte) 2, 656, 160, 160, 80, (byte) 3);
            spawnActor((byte) 3, 832, 160, 0, 80, (byte) 3);
            spawnActor((byte) 3, 848, 160, 0, 80, (byte) 4);
            spawnActor((byte) 3, 864, 160, 0, 80, (byte) 3);
            break;
         case 5:
            loadTileData(4, (byte) 1);
            loadTileData(5, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 84 || tile == 85 || tile == 46 || tile == 47 || tile == 12 || tile == 13 || tile == 45
                          || tile == 44 || tile == 43) {
                     collisions[row][col] = 1;
                  } else if (tile == 75 || tile == 76) {
                     collisions[row][col] = 2;
                  } else if (tile == 11 || tile == 20 || tile == 29 || tile == 38) {
                     collisions[row][col] = 3;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // A column of code 31: being 3 or more it blocks walking, and walking into it raises
            // gate event 31.
            collisions[9][45] = 31;
            collisions[8][45] = 31;
            collisions[7][45] = 31;
            collisions[6][45] = 31;
            playerX = 0;
            playerY = 176;
            spawnActor((byte) 1, 224, 160, 50, 80, (byte) 3);
            spawnActor((byte) 2, 176, 160, 96, 80, (byte) 4);
            spawnActor((byte) 2, 336, 160, 112, 80, (byte) 4);
            collisions[12][29] = -1;
            break;
         case 6:
            try {
               loadTileData(6, (byte) 1);
               loadTileData(7, (byte) 2);
            } catch (Throwable e) {
               e.printStackTrace();
            }
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 84 || tile == 85 || tile == 46 || tile == 47 || tile == 12 || tile == 13 || tile == 14
                          || tile == 15 || tile == 16 || tile == 43 || tile == 44 || tile == 21 || tile == 22
                          || tile == 30 || tile == 31 || tile == 39 || tile == 40 || tile == 65 || tile == 66) {
                     collisions[row][col] = 1;
                  } else if (tile == 75 || tile == 76) {
                     collisions[row][col] = 2;
                  } else if (tile == 36 || tile == 27 || tile == 56 || tile == 29 || tile == 20 || tile == 11
                          || tile == 38) {
                     collisions[row][col] = 3;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // 45 loads map 7 if unlocked.
            collisions[7][13] = 45;
            fireImage = loadImage("fire");
            playerX = 0;
            playerY = 832;
            dropStartY = 832;
            dropCounter = 0;
            collisions[32][13] = -1;
            collisions[17][13] = -1;
            collisions[5][13] = -1;
            spawnActor((byte) 4, 96, 496, 30, 80, (byte) 4);
            spawnActor((byte) 4, 96, 272, 20, 80, (byte) 4);
            spawnActor((byte) 4, 96, 80, 50, 80, (byte) 4);
            // fireY starts 400 px below the player, at 1232, which runs the opening pan in
            // drawTiles.
            fireY = playerY + 400;
            kwImage = loadImage("kw");
            break;
         case 7:
            fireImage = null;
            loadTileData(8, (byte) 1);
            loadTileData(9, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 84 || tile == 85 || tile == 46 || tile == 47 || tile == 12 || tile == 13 || tile == 43
                          || tile == 44) {
                     collisions[row][col] = 1;
                  } else if (tile == 75 || tile == 76) {
                     collisions[row][col] = 2;
                  } else if (tile == 11 || tile == 38 || tile == 29 || tile == 20 || tile == 45 || tile == 36
                          || tile == 27 || tile == 33 || tile == 24 || tile == 83 || tile == 92 || tile == 101
                          || tile == 110) {
                     collisions[row][col] = 3;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // 32 is the paid bridge gate and 47 loads map 8.
            collisions[10][33] = 32;
            collisions[10][38] = 47;
            collisions[12][30] = -1;
            playerX = 1;
            playerY = 160;
            spawnActor((byte) 1, 176, 160, 50, 80, (byte) 3);
            spawnActor((byte) 1, 304, 160, 50, 80, (byte) 4);
            spawnActor((byte) 4, 256, 160, 96, 80, (byte) 4);
            break;
         case 8:
            loadTileData(10, (byte) 1);
            loadTileData(11, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 21 || tile == 22) {
                     collisions[row][col] = 1;
                  } else if (tile == 19) {
                     collisions[row][col] = 2;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            // Maps 8 and 9 replace the second back image and start it at (86, 20).
            backImages[1] = loadImage("beijing");
            backLayerY = 20;
            backLayerX = 86;
            // 48 loads map 9.
            collisions[13][58] = 48;
            playerX = 1;
            playerY = 160;
            spawnActor((byte) 3, 144, 160, 112, 80, (byte) 4);
            spawnActor((byte) 3, 384, 160, 128, 80, (byte) 3);
            spawnActor((byte) 3, 384, 160, 128, 80, (byte) 4);
            spawnActor((byte) 3, 640, 160, 128, 80, (byte) 3);
            spawnActor((byte) 3, 640, 160, 128, 80, (byte) 4);
            spawnActor((byte) 3, 896, 160, 128, 80, (byte) 3);
            break;
         case 9:
            loadTileData(10, (byte) 1);
            loadTileData(11, (byte) 2);
            collisions = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
               for (int col = 0; col < mapWidth; col++) {
                  int tile = mainTiles[col + row * mapWidth];
                  if (tile == 215 || tile == 216 || tile == 38 || tile == 39 || tile == 120 || tile == 187
                          || tile == 188 || tile == 40 || tile == 225 || tile == 42 || tile == 225 || tile == 225) {
                     collisions[row][col] = 1;
                  } else if (tile == 196 || tile == 12 || tile == 45) {
                     collisions[row][col] = 2;
                  } else if (tile == 100 || tile == 79 || tile == 58 || tile == 37 || tile == 168 || tile == 147
                          || tile == 168 || tile == 189 || tile == 186 || tile == 204 || tile == 183 || tile == 162
                          || tile == 141) {
                     collisions[row][col] = 3;
                  } else {
                     collisions[row][col] = 0;
                  }
               }
            }
            backImages[1] = loadImage("beijing");
            backLayerY = 20;
            backLayerX = 86;
            playerX = 1;
            playerY = 176;
            // Map 9 is a scripted scene: one actor, animTick 21, and state 3 set directly so
            // updateFrame plays the script.
            spawnActor((byte) 7, 80, 160, 128, 80, (byte) 3);
            animTick = 21;
            GameState.current = 3;
            break;
         default:
            break;
      }
      if (Midlet.soundOn) {
         startMusic();
      }
      loading = false;
      repaint();
   }

   /**
    * Reads /res/dmap<index>.bin: height and width as shorts, then width * height ints in file
    * order into consecutive slots of backTiles, mainTiles or overlayTiles for layer 1, 2 or 3.
    * Each call overwrites mapHeight and mapWidth, so all layers of one map must share a size. Any
    * exception ends the read quietly.
    */
   private void loadTileData(int index, byte layer) {
      try {
         DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/dmap" + index + ".bin"));
         mapHeight = (byte) stream.readShort();
         mapWidth = (byte) stream.readShort();
         switch (layer) {
            case 1:
               backTiles = new int[mapWidth * mapHeight];
               for (int i = 0; i < mapWidth; i++) {
                  for (int n = 0; n < mapHeight; n++) {
                     backTiles[n + i * mapHeight] = stream.readInt();
                  }
               }
               break;
            case 2:
               mainTiles = new int[mapWidth * mapHeight];
               for (int i = 0; i < mapWidth; i++) {
                  for (int n = 0; n < mapHeight; n++) {
                     mainTiles[n + i * mapHeight] = stream.readInt();
                  }
               }
               break;
            case 3:
               overlayTiles = new int[mapWidth * mapHeight];
               for (int i = 0; i < mapWidth; i++) {
                  for (int n = 0; n < mapHeight; n++) {
                     overlayTiles[n + i * mapHeight] = stream.readInt();
                  }
               }
               break;
            default:
               break;
         }
         stream.close();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Marks every actor dead without unlinking it, so spawnActor can reuse the nodes.
    */
   private void resetActors() {
      for (Enemy actor = enemy; actor != null; actor = actor.next) {
         if (!actor.dead) {
            actor.dead = true;
         }
      }
   }

   /**
    * One gameplay physics step: refill the meters, move the dart and test it against actors,
    * resolve an airborne player (ledge grab, ceiling, wall latch, landing, or falling with drift),
    * run the active action, and otherwise walk or choose an idle pose.
    */
   private void updatePlayerPhysics() {
      // No energy refill once the map's throw is spent.
      if (dartsLeft != 0 && energy < maxEnergy) {
         energy++;
      }
      if (gaugeValue < gaugeMax) {
         gaugeValue++;
      }
      if (focusValue < focusMax) {
         focusValue++;
      }
      if (bullet.active) {
         bullet.step();
         // A dart more than canvasWidth right of cameraX, or 15 px left of it, is removed.
         if (bullet.posX > cameraX + canvasWidth || bullet.posX < cameraX - 15) {
            bullet.active = false;
         }
         for (Enemy actor = enemy; actor != null; actor = actor.next) {
            // Hit box: the dart's x + 3 inside actor.x to actor.x + 10, and its y inside the
            // actor's first 33 px or y + 3 inside the first 41 px. Only live actors below type 5
            // count, and only the first one found is struck.
            if (!actor.dead && actor.type < 5
                    && (bullet.posX + 3 > actor.x && bullet.posX + 3 < actor.x + 5 || bullet.posX + 3 > actor.x && bullet.posX + 3 < actor.x + 10)
                    && (bullet.posY > actor.y && bullet.posY < actor.y + 33 || bullet.posY + 3 > actor.y && bullet.posY + 3 < actor.y + 41)) {
               bullet.active = false;
               actor.state = 4;
               attackLocked = true;
               actor.frame = 4;
               actor.hit = true;
               break;
            }
         }
      }
      if (jumping) {
         onGround = false;
         // grab a ledge above
         if (getTile(playerX + 6 >> 4, playerY - 3 >> 4, 3) == 2 && getTile(playerX + 12 >> 4, playerY - 3 >> 4, 3) == 2 && verticalSpeed >= 0) {
            hanging = true;
            jumping = false;
            onGround = true;
            // Snaps to the ledge row: playerY 179 gives (176 >> 4 << 4) + 11 = 187.
            playerY = (playerY - 3 >> 4 << 4) + 11;
            return;
         }
         // Either head probe on a positive code while rising stops the rise.
         if ((getTile(playerX + 6 >> 4, playerY - 1 >> 4, 3) > 0 || getTile(playerX + 12 >> 4, playerY - 1 >> 4, 3) > 0) && verticalSpeed > 0) {
            verticalSpeed = 0;
         }
         // Both probes 2 px left of the player, at heights 6 and 20, must be wall code 3. playerX
         // then snaps to the wall's right edge: 50 becomes (48 >> 4 << 4) + 16 = 64.
         if (wallClingLeft && getTile(playerX - 2 >> 4, playerY + 20 >> 4, 3) == 3 && getTile(playerX - 2 >> 4, playerY + 6 >> 4, 3) == 3) {
            onWall = true;
            jumping = false;
            onGround = true;
            wallTimer = 0;
            jumpCount = 0;
            wallClingLeft = false;
            wallClingRight = false;
            playerX = (playerX - 2 >> 4 << 4) + 16;
         }
         // Mirror of the left latch with probes at playerX + 23; playerX 100 snaps to (79 >> 4 <<
         // 4) + 24 = 88.
         if (wallClingRight && getTile(playerX + 23 >> 4, playerY + 20 >> 4, 3) == 3 && getTile(playerX + 23 >> 4, playerY + 6 >> 4, 3) == 3) {
            onWall = true;
            jumping = false;
            onGround = true;
            wallTimer = 0;
            jumpCount = 0;
            wallClingLeft = false;
            wallClingRight = false;
            playerX = (playerX - 21 >> 4 << 4) + 24;
         }
         if (!onWall) {
            // The condition reduces to falling (verticalSpeed <= 0) with either foot probe, 36 -
            // (verticalSpeed - 1) px below playerY, on a positive code; negative codes do not stop
            // a fall. playerY 140 at speed -4 probes y 181, row 11, and lands at 176 - 35 = 141.
            if (verticalSpeed <= 0 && (verticalSpeed > 0 || getTile(playerX + 5 >> 4, playerY + 36 - (verticalSpeed - 1) >> 4, 3) > 0 || verticalSpeed > 0
                    || getTile(playerX + 14 >> 4, playerY + 36 - (verticalSpeed - 1) >> 4, 3) > 0)) {
               jumping = false;
               wallClingLeft = false;
               wallClingRight = false;
               onGround = true;
               jumpCount = 0;
               playerY = (playerY + 36 - (verticalSpeed - 1) >> 4 << 4) - 35;
            } else {
               // Otherwise gravity applies, and a sideways jump drifts stepX px while both probes
               // 3 px inside the leading side read 0, clamped to 0 and mapWidth * 16 - 32.
               verticalSpeed--;
               if (verticalSpeed < -10) {
                  verticalSpeed = -10;
               }
               playerY -= verticalSpeed;
               if (wallClingLeft && !onWall) {
                  if (getTile(playerX + 3 >> 4, playerY + 5 >> 4, 3) == 0 && getTile(playerX + 3 >> 4, playerY + 30 >> 4, 3) == 0) {
                     playerX -= stepX;
                     if (playerX <= 0) {
                        playerX = 0;
                     }
                  }
               } else if (wallClingRight && !onWall && getTile(playerX + 20 >> 4, playerY + 5 >> 4, 3) == 0 && getTile(playerX + 20 >> 4, playerY + 30 >> 4, 3) == 0) {
                  playerX += stepX;
                  if (playerX >= (mapWidth << 4) - 32) {
                     playerX = (mapWidth << 4) - 32;
                  }
               }
            }
         }
      }
      if (actionActive) {
         if (actionType == 1) {
            // Hits the first overlapping live actor below type 5 that is not already in state 4;
            // attackLocked then allows no second hit in this attack.
            if (animTick <= 9 && !attackLocked) {
               for (Enemy actor = enemy; actor != null; actor = actor.next) {
                  if (!actor.dead && actor.state != 4 && overlapsPlayer(actor.x, actor.y) && actor.type < 5) {
                     actor.state = 4;
                     attackLocked = true;
                     actor.frame = 4;
                     break;
                  }
               }
            }
            // Type 1 lunges 10 px on ticks 0, 2, 3, 5, 7 and 9, 5 px on 10 and 15, and 6 px on 20,
            // 76 px in all, each only while both probes ahead read below 3. It ends at tick 20.
            switch (animTick) {
               case 0:
               case 2:
               case 3:
               case 5:
               case 7:
               case 9:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 10;
                     break;
                  }
                  if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 10;
                  }
                  break;
               case 10:
               case 15:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 5;
                     break;
                  }
                  if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 5;
                  }
                  break;
               case 20:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 6;
                  } else if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 6;
                  }
                  animState = 4;
                  break;
               default:
                  break;
            }
            if (animTick >= 20) {
               actionActive = false;
               animTick = 0;
            }
         }
         // Stealth takes effect only once the 20-tick action completes.
         if (actionType == 10 && animTick >= 20) {
            stealthed = true;
            actionActive = false;
            animTick = 0;
         }
         if (actionType == 2) {
            if (animTick <= 10 && !attackLocked) {
               for (Enemy actor = enemy; actor != null; actor = actor.next) {
                  if (!actor.dead && actor.state != 4 && overlapsPlayer(actor.x, actor.y) && actor.type < 5) {
                     actor.state = 4;
                     attackLocked = true;
                     actor.frame = 4;
                     break;
                  }
               }
            }
            // Type 2 adds 2 here and 1 at the shared increment, so animTick visits 0, 3, 6, 9, 12,
            // 15 and 18 and the attack ends after seven frames. Of these cases only 0 (6 px) and
            // 15 (0 px) are reached, and the hit window covers ticks 0 to 9.
            switch (animTick) {
               case 0:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 6;
                     break;
                  }
                  if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 6;
                  }
                  break;
               case 5:
               case 10:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 13;
                     break;
                  }
                  if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 13;
                  }
                  break;
               case 15:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 0;
                     break;
                  }
                  if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 0;
                  }
                  break;
               case 20:
                  if (facing == 3 && getTile(playerX + 3 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 3 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX -= 0;
                  } else if (facing == 4 && getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 32 >> 4, 3) < 3) {
                     playerX += 0;
                  }
                  animState = 4;
                  break;
               default:
                  break;
            }
            animTick += 2;
            if (animTick >= 20) {
               actionActive = false;
               animTick = 0;
            }
            // Adds 10 ms to every loop frame while this attack runs.
            sleep(10);
         }
         // Type 3 shows pose 4 on ticks 0, 5 and 10 and ends at tick 10; drawPlayer launches the
         // dart during ticks 5 to 9.
         if (actionType == 3) {
            switch (animTick) {
               case 0:
               case 5:
               case 10:
                  animState = 4;
                  break;
               default:
                  break;
            }
            if (animTick >= 10) {
               actionActive = false;
               animTick = 0;
            }
         }
         // Shared tick for every action type, followed by clamping playerX to the map.
         animTick++;
         if (playerX <= 0) {
            playerX = 0;
         }
         if (playerX >= (mapWidth << 4) - 32) {
            playerX = (mapWidth << 4) - 32;
            return;
         }
      } else if (leftHeld && onGround && !onWall) {
         // On map 6, walking is frozen while fireY > 1000, which is the opening camera pan.
         if (currentMap != 6 || fireY <= 1000) {
            facing = 3;
            movePlayerHorizontal();
            updateWalkFrame();
            return;
         }
      } else if (rightHeld && onGround && !onWall) {
         if (currentMap != 6 || fireY <= 1000) {
            facing = 4;
            movePlayerHorizontal();
            updateWalkFrame();
            return;
         }
      } else {
         // Idle choices in order: dodge pose 5, the wall poses by wallTimer, the hanging pose 12,
         // or the breathing toggle between 3 and 4.
         if (dodgeRequested) {
            animState = 5;
            return;
         }
         if (onWall) {
            wallTimer++;
            if (wallTimer > 9) {
               wallTimer = 9;
            }
            if (wallTimer < 3) {
               animState = 9;
               return;
            }
            if (wallTimer < 6) {
               animState = 10;
               return;
            }
            if (wallTimer <= 9) {
               animState = 11;
               return;
            }
         } else {
            switch (facing) {
               case 1:
               case 2:
               case 3:
               case 4:
                  if (hanging) {
                     animState = 12;
                     return;
                  }
                  if (animTimer < 20) {
                     animTimer++;
                  } else {
                     animTimer = 0;
                  }
                  if (animTimer % 20 > 10) {
                     animState = 4;
                     return;
                  }
                  animState = 3;
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The player box is 33 px wide. True when its left or right edge lies strictly inside the
    * actor's 33-px span, and its top lies in the actor's first 33 px or its bottom (playerY + 49)
    * in the first 41 px; actor.x 100 with playerX 80 puts the right edge, 113, inside 100..133.
    */
   private boolean overlapsPlayer(int x, int y) {
      if ((playerX > x && playerX < x + 33 || playerX + 33 > x && playerX + 33 < x + 33)
              && (playerY > y && playerY < y + 33 || playerY + 49 > y && playerY + 49 < y + 41)) {
         return true;
      }
      return false;
   }

   /**
    * Computes the camera and the visible tile range, then draws back and main tiles, decoration
    * cells, player, actors, overlay tiles and map 6's fire under a translation that aligns tiles
    * to the 16-px grid. Sprites use x - cameraX + cameraOffsetX, which the translation turns into
    * x - cameraX.
    */
   private void drawTiles(Graphics g) {
      // On the ground a change of facing flips the lead's sign, so the lead shrinks and regrows on
      // the new side.
      if (!jumping && lastFacing != facing) {
         cameraLead = (byte) -cameraLead;
         lastFacing = facing;
      }
      // While airborne the camera keeps the facing from before the jump (lastFacing) and the lead
      // does not grow; map 9's scene centres the player with no lead.
      if (jumping) {
         if (lastFacing == 4) {
            if (!jumping && cameraLead < 50) {
               cameraLead += 5;
            }
            cameraX = playerX - (canvasWidth >> 1) + cameraLead;
         } else {
            if (!jumping && cameraLead < 30) {
               cameraLead += 5;
            }
            cameraX = playerX - (canvasWidth >> 1) - cameraLead;
         }
      } else if (loadedMapId == 9) {
         cameraX = playerX - (canvasWidth >> 1);
      } else if (facing == 4) {
         if (!jumping && cameraLead < 50) {
            cameraLead += 5;
         }
         // playerX 300 facing right with lead 50 gives cameraX 300 - 88 + 50 = 262.
         cameraX = playerX - (canvasWidth >> 1) + cameraLead;
      } else {
         if (!jumping && cameraLead < 30) {
            cameraLead += 5;
         }
         cameraX = playerX - (canvasWidth >> 1) - cameraLead;
      }
      // The map 6 pan starts with fireY = playerY + 400 = 1232. While fireY is above 1143 the view
      // rises 10 px per frame. Below that it comes back down until dropStartY reaches 932, which
      // snaps fireY to 1000 and ends the pan. fireY also drops by 1 on each draw during the pan.
      if (currentMap == 6) {
         // opening camera pan over the tower
         if (fireY > 1143) {
            dropStartY -= 10;
            dropCounter++;
         } else if (fireY > 1000) {
            dropStartY += 10;
            dropCounter--;
            if (dropStartY >= 932) {
               fireY = 1000;
            }
         }
         if (fireY > 1000) {
            fireY--;
            cameraY = dropStartY - (canvasHeight >> 1);
            cameraX = dropCounter;
         } else if (fireY > 858) {
            cameraY = playerY - (canvasHeight >> 1);
         } else if (playerY < fireY) {
            cameraY = playerY - (canvasHeight >> 1);
         } else {
            cameraY = fireY - (canvasHeight >> 1);
         }
      } else {
         cameraY = playerY - (canvasHeight >> 1);
      }
      // Keeps the camera inside the map, so near the edges the player is off centre.
      cameraX = cameraX < 0 ? 0 : cameraX;
      cameraY = cameraY < 0 ? 0 : cameraY;
      if (cameraX > (mapWidth << 4) - canvasWidth) {
         cameraX = (mapWidth << 4) - canvasWidth;
      }
      if (cameraY > (mapHeight << 4) - canvasHeight) {
         cameraY = (mapHeight << 4) - canvasHeight;
      }
      // With the 176x220 canvas the range covers 12 columns and 15 rows, enough for partly
      // scrolled tiles at each edge. cameraX 262 gives tileStartX 16 and cameraOffsetX 6.
      tileStartX = cameraX >> 4;
      tileStartY = cameraY >> 4;
      tileEndX = tileStartX + (canvasWidth >> 4) + 1;
      tileEndY = tileStartY + (canvasHeight >> 4) + 2;
      tileStartX = tileStartX < 0 ? 0 : tileStartX;
      tileStartY = tileStartY < 0 ? 0 : tileStartY;
      tileEndX = tileEndX > mapWidth ? mapWidth : tileEndX;
      tileEndY = tileEndY > mapHeight ? mapHeight : tileEndY;
      cameraOffsetX = cameraX - (tileStartX << 4);
      cameraOffsetY = cameraY - (tileStartY << 4);
      g.translate(-cameraOffsetX, -cameraOffsetY);
      int col = 0;
      // col and row count view cells from 0 while tx and ty index the map; the back layer is drawn
      // under the main layer in the same pass.
      for (int tx = tileStartX; tx < tileEndX; tx++) {
         int row = 0;
         for (int ty = tileStartY; ty < tileEndY; ty++) {
            if (backTiles != null) {
               groundTile = backTiles[tx + ty * mapWidth];
               if (groundTile != 0) {
                  g.drawImage(tileImages[groundTile - 1], col << 4, row << 4, 20);
               }
            }
            groundTile = mainTiles[tx + ty * mapWidth];
            if (groundTile != 0) {
               g.drawImage(tileImages[groundTile - 1], col << 4, row << 4, 20);
            }
            row++;
         }
         col++;
      }
      col = 0;
      for (int tx = tileStartX; tx < tileEndX; tx++) {
         int row = 0;
         for (int ty = tileStartY; ty < tileEndY; ty++) {
            // -1 cells draw the marker image 6 px down inside a 22x30 clip, -2 cells the npc image
            // 15 px down inside a 58x29 clip.
            if (collisions[ty][tx] == -1) {
               g.setClip(col << 4, row << 4, 22, 30);
               g.drawImage(markerImage, col << 4, (row << 4) + 6, 20);
            }
            if (collisions[ty][tx] == -2) {
               g.setClip(col << 4, (row << 4) + 15, 58, 29);
               g.drawImage(npcImage, col << 4, (row << 4) + 15, 20);
            }
            row++;
         }
         col++;
      }
      // Player and actors go between the main and overlay layers, so overlay tiles cover them.
      drawPlayer(g);
      drawActors(g);
      if (overlayTiles != null) {
         col = 0;
         for (int tx = tileStartX; tx < tileEndX; tx++) {
            int row = 0;
            for (int ty = tileStartY; ty < tileEndY; ty++) {
               groundTile = overlayTiles[tx + ty * mapWidth];
               if (groundTile != 0) {
                  // Each overlay tile sets its own clip, since the sprite drawing before it leaves
                  // narrow clips behind.
                  g.setClip(col << 4, row << 4, 16, 16);
                  g.drawImage(tileImages[groundTile - 1], col << 4, row << 4, 20);
               }
               row++;
            }
            col++;
         }
      }
      if (currentMap == 6) {
         // During the pan this image shakes 3 px sideways every 3 frames.
         if (fireY > 1000) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            if (frameCounter % 6 >= 3) {
               g.drawImage(kwImage, 176 - cameraX + cameraOffsetX, 0 - cameraY + cameraOffsetY + 80, 20);
            } else {
               g.drawImage(kwImage, 173 - cameraX + cameraOffsetX, 0 - cameraY + cameraOffsetY + 80, 20);
            }
         }
         // The fire sprite stays at y 858 until the fire line rises above it. After that it
         // follows fireY, with the same +80 offset.
         if (fireY > 858) {
            drawFrame(g, fireImage, 1, 3, frameCounter % 3, 0, 858 - cameraY + cameraOffsetY + 80);
            drawFrame(g, fireImage, 1, 3, frameCounter % 3, 176, 858 - cameraY + cameraOffsetY + 80);
         } else {
            drawFrame(g, fireImage, 1, 3, frameCounter % 3, 0, fireY - cameraY + cameraOffsetY + 80);
            drawFrame(g, fireImage, 1, 3, frameCounter % 3, 176, fireY - cameraY + cameraOffsetY + 80);
         }
      }
      // Undoes the translation so the dart and HUD draw untranslated.
      g.translate(cameraOffsetX, cameraOffsetY);
   }

   /**
    * Draws the settings page named by menuCursor over a shaded menu background. The help and about
    * pages go through drawWrappedText with '&' as a line break, leaving one font line at the
    * bottom for the soft-key labels.
    */
   private void drawSettings(Graphics g) {
      g.drawImage(menuImages[2], canvasWidth >> 1, canvasHeight >> 1, drawAnchor);
      drawShade(g, 0, 0, canvasWidth, canvasHeight);
      switch (menuCursor) {
         case 2:
            g.setColor(-1);
            g.drawString("\u58f0\u97f3:", canvasWidth / 2 - 50, canvasHeight / 2 - 20, 20);
            if (Midlet.soundOn) {
               g.drawString("\u5f00", canvasWidth / 2 + 8, canvasHeight / 2 - 20, 20);
               return;
            }
            g.drawString("\u5173", canvasWidth / 2 + 8, canvasHeight / 2 - 20, 20);
            return;
         case 3:
            drawWrappedText(g,
                    "\u6e38\u620f\u7b80\u4ecb\uff1a&   \u516c\u5143\u4e03\u4e16\u7eaa\u5fcd\u8005\u5206\u51fa\u5f88\u591a\u6d3e\u7cfb\uff0c\u5176\u4e2d\u53c8\u4ee5\u4f0a\u8d3a\u5bb6\u65cf\u52bf\u529b\u5c24\u4e3a\u5f3a\u5927\u3002\u4f46\u662f\u5bb6\u65cf\u7684\u65cf\u89c4\u662f\u975e\u5e38\u4e13\u5236\u7684\uff0c\u56e0\u6b64\u6210\u4e3a\u4f0a\u8d3a\u5fcd\u8005\u5c31\u7b49\u4e8e\u5931\u53bb\u4e86\u4eba\u8eab\u81ea\u7531\uff01\u4f5c\u4e3a\u4f0a\u8d3a\u5bb6\u65cf\u6700\u6770\u51fa\u7684\u5fcd\u8005\uff0c\u63a5\u53d7\u4e86\u6697\u6740\u5176\u4ed6\u5bb6\u65cf\u9996\u9886\u7684\u4efb\u52a1\u3002\u867d\u7136\u5371\u9669\uff0c\u4f46\u662f\u80fd\u62ef\u6551\u81ea\u5df1\u7684\u53ea\u6709\u4ed6\u81ea\u5df1\u548c\u4ed6\u624b\u4e2d\u7684\u90a3\u628a\u5200\u2026\u2026&&\u6309\u952e\u5e2e\u52a9\uff1a&1\u952e \u5de6\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&2\u952e \u4e0a\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&3\u952e \u53f3\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&4\u952e \u5411\u5de6\u79fb\u52a8&5\u952e \u7ede\u6740 \u8fd1\u8ddd\u79bb\u653b\u51fb \u6062\u590d\u901f\u5ea6\u5feb&6\u952e \u5411\u53f3\u79fb\u52a8&7\u952e \u65a9\u6740 \u957f\u8ddd\u79bb\u653b\u51fb       \u6062\u590d\u901f\u5ea6\u6162&8\u952e \u4e0b\u8e72&9\u952e \u98de\u9556 \u6bcf\u5173\u53ea\u6709\u4e00\u53d1&0\u952e \u9690\u8eab \u5b8c\u5168\u8fdb\u5165\u900f\u660e\u72b6\u6001\u624d\u4e0d\u4f1a\u88ab\u654c\u4eba\u53d1\u73b0&\u5730\u56fe\u8bf4\u660e\uff1a&\u7eff\u70b9\u662f\u73a9\u5bb6,\u7ea2\u70b9\u662f\u654c\u4eba\uff0c\u7c89\u8272\u7684\u4e09\u89d2\u4ee3\u8868\u654c\u4eba\u89c6\u7ebf\u3002\u5f53\u7eff\u70b9\u8fdb\u5165\u7c89\u8272\u4e09\u89d2\u65f6\u65e2\u88ab\u654c\u4eba\u53d1\u73b0\u3002\u654c\u4eba\u5c06\u4f1a\u8fdb\u884c\u653b\u51fb\u3002\u6216\u53bb\u62a5\u8b66\u3002\u654c\u4eba\u62a5\u8b66\u6210\u529f\u6e38\u620f\u5931\u8d25\u3002",
                    0, 0, canvasWidth, canvasHeight - font.getHeight(), -1);
            return;
         case 4:
            drawWrappedText(g,
                    "\u793a\u4f8b\u8f6f\u4ef6\u6709\u9650\u516c\u53f8&\u5ba2\u670d\u7535\u8bdd:&000-55501234",
                    0, 0, canvasWidth, canvasHeight - font.getHeight(), -1);
            break;
         default:
            break;
      }
   }

   // Splits the text into lines on the first call ('&' forces a break) and draws the visible lines afterwards.
   private void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color) {
      g.setClip(x, y, width, height);
      // The text is split once and cached in textLines. A non-zero textLineCount means the split is
      // done. Callers, including setState, reset textLineCount to 0 whenever the text changes.
      if (textLineCount != 0) {
         // Keeps the scroll position between 0 and the last full page.
         if (textScrollIndex > textLineCount - visibleLines) {
            textScrollIndex = textLineCount - visibleLines;
         }
         if (textScrollIndex < 0) {
            textScrollIndex = 0;
         }
         // Draws up to visibleLines lines from textScrollIndex, one font height apart. The
         // scrollbar thumb moves height / (textLineCount - visibleLines) px per line and is pinned
         // to the bottom at the last position; height 200 with 30 lines of which 10 fit gives 10
         // px per line.
         for (int line = textScrollIndex; line < textScrollIndex + visibleLines && line < textLineCount; line++) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(textLines[line], x, y + (line - textScrollIndex) * font.getHeight(), 0);
            if (textScrollable) {
               int step = height / (textLineCount - visibleLines);
               g.setColor(-1);
               g.fillRect(x + width - 2, y, 2, height);
               g.setColor(65280);
               if (textScrollIndex != textLineCount - visibleLines) {
                  g.fillRect(x + width - 2, y + step * textScrollIndex, 2, 8);
               } else {
                  g.fillRect(x + width - 2, y + height - 8, 2, 8);
               }
            }
         }
      } else {
         textScrollable = false;
         textScrollIndex = 0;
         // Whole lines that fit: height 200 with a 20-px font gives 10.
         visibleLines = height / lineHeight;
         textLineCount = 1;
         int lineWidth = 0;
         // The counting pass and the filling pass below must use the same width rule, or textLines
         // would have the wrong size. Characters '!' to 'z' are counted as wide as 'a', and every
         // other character, including space, counts as wideCharWidth.
         for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '&') {
               if (text.charAt(i) > ' ' && text.charAt(i) < '{') {
                  if (lineWidth <= width - 2 - font.charWidth('a')) {
                     lineWidth += font.charWidth('a');
                  } else {
                     lineWidth = font.charWidth('a');
                     textLineCount++;
                  }
               } else if (lineWidth <= width - 2 - wideCharWidth) {
                  lineWidth += wideCharWidth;
               } else {
                  lineWidth = wideCharWidth;
                  textLineCount++;
               }
            } else {
               lineWidth = 0;
               textLineCount++;
            }
         }
         if (textLineCount > visibleLines) {
            textScrollable = true;
         }
         int currentWidth = 0;
         int line = 0;
         // The fill pass follows the same width rule as the counting pass, so line stays below
         // textLineCount; '&' starts a new, possibly empty, line.
         textLines = new String[textLineCount];
         for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '&') {
               if (text.charAt(i) > ' ' && text.charAt(i) < '{') {
                  if (currentWidth <= width - 2 - font.charWidth('a')) {
                     currentWidth += font.charWidth('a');
                  } else {
                     currentWidth = font.charWidth('a');
                     line++;
                  }
               } else if (currentWidth <= width - 2 - wideCharWidth) {
                  currentWidth += wideCharWidth;
               } else {
                  currentWidth = wideCharWidth;
                  line++;
               }
               if (textLines[line] == null) {
                  textLines[line] = "";
               }
               textLines[line] = textLines[line] + text.charAt(i);
            } else {
               currentWidth = 0;
               line++;
               if (textLines[line] == null) {
                  textLines[line] = "";
               }
            }
         }
      }
      // Restores a full-screen clip for the caller.
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Scrolls the ending text upward: the Graphics is shifted down by canvasHeight - animTick,
    * which updateFrame raises by 1 per frame, and shifted back afterwards so later drawing is
    * unaffected. The 500-px height lets every line be drawn in one page.
    */
   private void drawEndingText(Graphics g) {
      int offset = canvasHeight - animTick;
      g.setColor(0);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      String endingText = "\u9b3c\u5f11\u7ecf\u8fc7\u4e86\u6b8a\u6b7b\u640f\u6597\u7ec8\u4e8e\u6740\u6389\u4e86\u5fb7\u5ddd\u5bb6\u7684\u9996\u9886\uff0c\u53ef\u662f\u90a3\u53e5\uff1a\u201c\u5fcd\u8005\u90fd\u4e0d\u4f1a\u6709\u597d\u4e0b\u573a\u201d\u7684\u8bdd\u4e00\u76f4\u6d6e\u73b0\u5728\u4ed6\u7684\u8111\u6d77\u91cc\u3002\u9009\u62e9\u5fcd\u8005\u8fd9\u6761\u8def\u662f\u6b63\u786e\u8fd8\u662f\u9519\u8bef\u7684\u5462\uff1f&\u4ed6\u4e0d\u60f3\u53bb\u60f3\uff0c\u4e5f\u6765\u4e0d\u6025\u60f3,\u56e0\u4e3a\u4e0b\u4e00\u4e2a\u4efb\u52a1\u8fd8\u5728\u7b49\u7740\u4ed6\u3002";
      g.translate(0, offset);
      drawWrappedText(g, endingText, 5, 5, canvasWidth - 10, 500, -1);
      g.translate(0, -offset);
   }

   /**
    * Centres the game-over image horizontally, 20 px above the canvas middle.
    */
   private void drawGameOver(Graphics g) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.drawImage(gameOverImage, canvasWidth / 2, canvasHeight / 2 - 20, 17);
   }

   /**
    * Moves by stepX unless a probe on the leading side reads 3 or more, so walls and event codes
    * above 3 block walking. On the right side a blocking 31 or 59 raises that event; any move also
    * ends stealth.
    */
   private void movePlayerHorizontal() {
      stealthed = false;
      switch (facing) {
         case 3:
            if (getTile(playerX >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX >> 4, playerY + 32 >> 4, 3) < 3) {
               playerX -= stepX;
               if (playerX <= 0) {
                  playerX = 0;
                  return;
               }
            }
            break;
         case 4:
            if (getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) < 3 && getTile(playerX + 33 >> 4, playerY + 30 >> 4, 3) < 3) {
               playerX += stepX;
               if (playerX >= (mapWidth << 4) - 32) {
                  playerX = (mapWidth << 4) - 32;
                  return;
               }
               break;
            }
            if (getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) == 31 || getTile(playerX + 33 >> 4, playerY + 30 >> 4, 3) == 31) {
               triggerEvent(31);
            }
            if (getTile(playerX + 33 >> 4, playerY + 8 >> 4, 3) != 59 && getTile(playerX + 33 >> 4, playerY + 30 >> 4, 3) != 59) {
               break;
            }
            triggerEvent(59);
            break;
         default:
            break;
      }
   }

   /**
    * Runs before physics each gameplay frame: releases a ledge hold once either grip probe 5 px
    * above playerY stops being code 2, starts a fall when both foot probes read 0, and otherwise
    * passes the code under the feet to triggerEvent every frame, plain floor codes included.
    */
   private void checkGroundAndLedge() {
      if (hanging && (getTile(playerX + 6 >> 4, playerY - 5 >> 4, 3) != 2 || getTile(playerX + 12 >> 4, playerY - 5 >> 4, 3) != 2)) {
         hanging = false;
      }
      if (!jumping && !onWall && !hanging) {
         if (getTile(playerX + 16 >> 4, playerY + 36 >> 4, 3) == 0 && getTile(playerX + 3 >> 4, playerY + 36 >> 4, 3) == 0) {
            // jumpCount 2 leaves no air jump after walking off an edge, and speed 0 starts the
            // fall from rest.
            jumping = true;
            jumpCount = 2;
            verticalSpeed = 0;
            return;
         }
         // the tile under the player may carry an event code
         triggerEvent(getTile(playerX + 9 >> 4, playerY + 36 >> 4, 3));
      }
   }

   /**
    * Picks the walk pose and the stepX the next move will use. animTimer cycles 0-3 to poses 0, 1,
    * 2, 1 with steps 5, 6, 5, 6, 22 px per cycle. While hanging the poses are 13 and 14, with a 3
    * px step when the pose changed from the last frame and 0 when it repeats.
    */
   private void updateWalkFrame() {
      animTimer++;
      if (animTimer > 3) {
         animTimer = 0;
      }
      switch (facing) {
         case 3:
         case 4:
            switch (animTimer) {
               case 0:
                  if (hanging) {
                     if (animState != 13) {
                        stepX = 3;
                     } else {
                        stepX = 0;
                     }
                     animState = 13;
                     return;
                  }
                  animState = 0;
                  stepX = 5;
                  return;
               case 1:
                  if (hanging) {
                     if (animState != 14) {
                        stepX = 3;
                     } else {
                        stepX = 0;
                     }
                     animState = 14;
                     return;
                  }
                  animState = 1;
                  stepX = 6;
                  return;
               case 2:
                  if (hanging) {
                     if (animState != 13) {
                        stepX = 3;
                     } else {
                        stepX = 0;
                     }
                     animState = 13;
                     return;
                  }
                  animState = 2;
                  stepX = 5;
                  return;
               case 3:
                  if (hanging) {
                     if (animState != 14) {
                        stepX = 3;
                     } else {
                        stepX = 0;
                     }
                     animState = 14;
                     return;
                  }
                  animState = 1;
                  stepX = 6;
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Draws the HUD in canvas coordinates: health bar, a minimap of the visible tiles plus up to 5
    * columns ahead, player and actor markers with sight cones, the UI frame, cooldown shading over
    * three meters, and the throw count.
    */
   private void drawHud(Graphics g) {
      if (healthBar >= 0) {
         g.setClip(0, 0, canvasWidth, canvasHeight);
         g.setColor(10151166);
         g.fillRect(11, 29, healthBar, 2);
      } else {
         healthBar = -1;
         setState((byte) 7);
      }
      // minimap
      g.setClip(43, 2, 56, 23);
      g.setColor(664321);
      g.fillRect(43, 2, 56, 23);
      g.setColor(35583);
      int col = 0;
      // Each tile column is 3 px wide and each row 1 px, so 17 columns and 15 rows take about
      // 51x15 px of the 56x23 area.
      for (int tx = tileStartX; tx < (tileEndX + 5 < mapWidth ? tileEndX + 5 : tileEndX); tx++) {
         int row = 0;
         for (int ty = tileStartY; ty < tileEndY; ty++) {
            if (collisions[ty][tx] > 0) {
               g.fillRect(col * 3 + 47, row + 4, 3, 1);
            }
            if (tx == tileEndX && tileEndX + 5 >= mapWidth) {
               g.fillRect(col + 47, row + 4, 40, 40);
            }
            row++;
         }
         col++;
      }
      g.setColor(3211008);
      // playerX - cameraX + cameraOffsetX equals playerX - tileStartX * 16, so this is the
      // player's column counted from tileStartX, placed from x 50.
      g.fillRect((playerX - cameraX + cameraOffsetX >> 4) * 3 + 50, (playerY - cameraY + cameraOffsetY >> 4) + 4, 3, 2);
      if (enemy != null) {
         for (Enemy actor = enemy; actor != null; actor = actor.next) {
            if (!actor.dead && actor.state != 4) {
               // sight cone
               g.setColor(16749459);
               // A triangle whose tip is at the actor's marker and whose base is (sightRange >> 4)
               // * 3 px away on the facing side, spanning rows y + 2 to y + 6; sightRange 80 gives
               // a 15-px cone.
               if (actor.facing == 3) {
                  g.fillTriangle((actor.x - cameraX + cameraOffsetX >> 4) * 3 + 50 - (actor.sightRange >> 4) * 3, (actor.y - cameraY + cameraOffsetY >> 4) + 2,
                          (actor.x - cameraX + cameraOffsetX >> 4) * 3 + 50, (actor.y - cameraY + cameraOffsetY >> 4) + 4,
                          (actor.x - cameraX + cameraOffsetX >> 4) * 3 + 50 - (actor.sightRange >> 4) * 3, (actor.y - cameraY + cameraOffsetY >> 4) + 6);
               } else {
                  g.fillTriangle((actor.x - cameraX + cameraOffsetX >> 4) * 3 + 53 + (actor.sightRange >> 4) * 3, (actor.y - cameraY + cameraOffsetY >> 4) + 2,
                          (actor.x - cameraX + cameraOffsetX >> 4) * 3 + 53, (actor.y - cameraY + cameraOffsetY >> 4) + 4,
                          (actor.x - cameraX + cameraOffsetX >> 4) * 3 + 53 + (actor.sightRange >> 4) * 3, (actor.y - cameraY + cameraOffsetY >> 4) + 6);
               }
               g.setColor(16711680);
               g.fillRect((actor.x - cameraX + cameraOffsetX >> 4) * 3 + 50, (actor.y - cameraY + cameraOffsetY >> 4) + 4, 3, 2);
            }
         }
      }
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.drawImage(uiImage, 0, 0, 20);
      // skill cooldown shading
      if (gaugeMax != gaugeValue) {
         // The shaded width is 17 - value / (max / 17), starting right after the filled part.
         // Focus 10 of 34 divides by 2, giving x 132 and width 12; with maxEnergy 30, max / 17 is
         // 1.
         drawShade(g, 107 + gaugeValue / (gaugeMax / 17), 7, 17 - gaugeValue / (gaugeMax / 17), 19);
      }
      if (focusMax != focusValue) {
         drawShade(g, 127 + focusValue / (focusMax / 17), 7, 17 - focusValue / (focusMax / 17), 19);
      }
      if (maxEnergy != energy) {
         drawShade(g, 148 + energy / (maxEnergy / 17), 7, 17 - energy / (maxEnergy / 17), 19);
      }
      drawNumber(g, canvasWidth - 24, 29, dartsLeft);
   }

   /**
    * Draws the player for the current action or pose; it runs inside drawTiles' translation.
    */
   private void drawPlayer(Graphics g) {
      if (jumping) {
         // Speeds of 7 or more are the first rising frames after a jump, which sets 10; poses 6
         // and 7 depend on a sideways jump, 8 covers the rest.
         if (verticalSpeed >= 7 && !wallClingRight && !wallClingLeft) {
            animState = 6;
         } else if (verticalSpeed >= 7 && (wallClingRight || wallClingLeft)) {
            animState = 7;
         } else {
            animState = 8;
         }
      }
      if (actionActive) {
         if (actionType == 1 || actionType == 2) {
            // Ticks 1-4, 5-9, 10-14 and 15-19 show frames 0 to 3. Facing left uses attackImages[3
            // + actionType] (4 or 5) and facing right attackImages[actionType] (1 or 2); tick 20
            // shows the run sheet.
            if (animTick >= 1 && animTick <= 4) {
               if (facing == 3) {
                  drawFrame(g, attackImages[3 + actionType], 4, 1, 0, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 4, 1, 0, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               }
            } else if (animTick >= 5 && animTick <= 9) {
               if (facing == 3) {
                  drawFrame(g, attackImages[3 + actionType], 4, 1, 1, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 4, 1, 1, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               }
            } else if (animTick >= 10 && animTick <= 14) {
               if (facing == 3) {
                  drawFrame(g, attackImages[3 + actionType], 4, 1, 2, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 4, 1, 2, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               }
            } else if (animTick >= 15 && animTick <= 19) {
               if (facing == 3) {
                  drawFrame(g, attackImages[3 + actionType], 4, 1, 3, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 4, 1, 3, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               }
            } else if (animTick == 20) {
               if (facing == 3) {
                  drawFrame(g, runLeftImage, 15, 1, animState, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               } else if (facing == 4) {
                  drawFrame(g, runRightImage, 15, 1, animState, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
               }
            }
         }
         // A left throw mirrors sheet 3 instead of using a separate image. bullet.reset is called
         // on every drawn frame of ticks 5 to 9, starting 10 px down and 5 px further right when
         // facing right.
         if (actionType == 3) {
            if (animTick >= 1 && animTick <= 4) {
               if (facing == 3) {
                  drawFrameMirrored(g, attackImages[actionType], 2, 1, 0, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 2, 1, 0, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY);
               }
            } else if (animTick >= 5 && animTick <= 9) {
               if (facing == 3) {
                  drawFrameMirrored(g, attackImages[actionType], 2, 1, 1, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY);
                  bullet.reset(playerX, playerY + 10, (byte) 10, facing);
               } else if (facing == 4) {
                  drawFrame(g, attackImages[actionType], 2, 1, 1, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY);
                  bullet.reset(playerX + 5, playerY + 10, (byte) 10, facing);
               }
            }
         }
         // Stealth frames rise 4 px and then 8 px; once stealthed, the last frame stays up.
         if (actionType == 10) {
            if (animTick >= 1 && animTick <= 4) {
               drawFrame(g, attackImages[0], 5, 1, 0, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY);
               return;
            }
            if (animTick >= 5 && animTick <= 9) {
               drawFrame(g, attackImages[0], 5, 1, 1, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY - 4);
               return;
            }
            if (animTick >= 10 && animTick <= 14) {
               drawFrame(g, attackImages[0], 5, 1, 2, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY - 8);
               return;
            }
            if (animTick >= 15 && animTick <= 19) {
               drawFrame(g, attackImages[0], 5, 1, 3, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY - 8);
               return;
            }
            if (animTick == 20) {
               drawFrame(g, attackImages[0], 5, 1, 4, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY - 8);
               return;
            }
         }
      } else {
         if (stealthed) {
            drawFrame(g, attackImages[0], 5, 1, 4, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY - 8);
            return;
         }
         if (facing == 3) {
            drawFrame(g, runLeftImage, 15, 1, animState, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
            return;
         }
         if (facing == 4) {
            drawFrame(g, runRightImage, 15, 1, animState, playerX - cameraX + cameraOffsetX, playerY - cameraY + cameraOffsetY + 4);
         }
      }
   }

   /**
    * Layer 3 returns the collision code at tile (x, y), or 0 outside the grid, so off-map cells
    * act as empty. Layer 1 reads mainTiles with x as a flat index clamped to the last slot and
    * does not read y; other layers give -1.
    */
   public final int getTile(int x, int y, int layer) {
      switch (layer) {
         case 1: {
            int index = x > mainTiles.length - 1 ? mainTiles.length - 1 : x;
            return mainTiles[index];
         }
         case 3:
            if (x >= 0 && x < collisions[0].length && y >= 0 && y < collisions.length) {
               return collisions[y][x];
            }
            return 0;
         default:
            return -1;
      }
   }

   /**
    * Game loop: updates while visible, requests a repaint, then sleeps the rest of a 40 ms frame,
    * about 25 frames per second; a frame taking 40 ms or more runs the next at once. It ends once
    * running is false.
    */
   public final void run() {
      while (running) {
         startTime = System.currentTimeMillis();
         if (visible) {
            updateFrame();
         }
         repaint();
         startTime = System.currentTimeMillis() - startTime;
         if (startTime < 40L) {
            sleep(40 - (int) startTime);
         }
      }
   }

   /**
    * Interruption is ignored; the sleep just ends early.
    */
   private static void sleep(int delay) {
      try {
         Thread.sleep(delay);
         return;
      } catch (Exception e) {
         return;
      }
   }

   public final void showNotify() {
      visible = true;
   }

   /**
    * Hiding during gameplay opens the pause menu with entry 1 selected, whose select resumes
    * previousState, and stops the music.
    */
   public final void hideNotify() {
      visible = false;
      if (GameState.current == 5) {
         previousState = GameState.current;
         setState((byte) 11);
         menuCursor = 1;
         if (Midlet.soundOn) {
            stopMusic();
         }
         repaint();
      }
   }

   /**
    * Handles input in two passes: raw codes (soft keys -21 and -22, digits) are ignored while a
    * dialog shows, then getGameAction's mapping runs regardless. It only sets flags and starts
    * actions that updatePlayerPhysics applies on the next frame, and any key press ends a wall
    * hold.
    */
   public final void keyPressed(int keyCode) {
      if (!dialogShowing) {
         switch (keyCode) {
            // -22 backs out: settings pages return, the pause menu resumes through setState(5),
            // and the prompt screen declines.
            case -22:
               fireHeld = true;
               switch (GameState.current) {
                  case 6:
                     handleSettingsKey();
                     break;
                  case 11:
                     menuCursor = 0;
                     previousState = 5;
                     setState((byte) 5);
                     if (Midlet.soundOn) {
                        startMusic();
                     }
                     repaint();
                     break;
                  case 13:
                     // Declining a gate steps the player 12 px left, off the cell that raised it.
                     // A declined mini-game timeout returns to gameplay (state 5), and a declined
                     // save goes back to the pause menu.
                     switch (chargeType) {
                        case 1:
                           GameState.current = returnState;
                           break;
                        case 2:
                           playerX -= 12;
                           GameState.current = 5;
                           break;
                        case 3:
                           playerX -= 12;
                           GameState.current = returnState;
                           break;
                        case 4:
                           playerX -= 12;
                           GameState.current = returnState;
                           break;
                        case 5:
                           playerX -= 12;
                           GameState.current = returnState;
                           break;
                        case 6:
                           playerX -= 12;
                           GameState.current = returnState;
                           break;
                        default:
                           break;
                     }
                     repaint();
                     break;
                  default:
                     break;
               }
               break;
            case -21:
               confirmHeld = true;
               switch (GameState.current) {
                  case 5:
                     // This switch runs only without a dialog, so the test reduces to eventCode
                     // not being 60, 61 or 62.
                     if ((eventCode != 62 && eventCode != 60 && eventCode != 61 || dialogShowing) && !dialogShowing) {
                        previousState = GameState.current;
                        setState((byte) 11);
                        menuCursor = 0;
                        if (Midlet.soundOn) {
                           stopMusic();
                        }
                        repaint();
                     }
                     break;
                  case 6:
                     handleSettingsKey();
                     break;
                  case 11:
                     handlePauseSelect();
                     break;
                  case 13:
                     // Set before sending so a retry that works also clears the failure prompt.
                     msgSendStep = 1;
                     sendSms();
                     break;
                  default:
                     break;
               }
               break;
            case KEY_NUM0:
               // stealth
               if (!onWall && !jumping && !hanging && !actionActive && currentMap != 9) {
                  if (!stealthed) {
                     actionType = 10;
                     actionActive = true;
                     animTick = 0;
                  }
                  break;
               }
               dodgeRequested = false;
               stealthed = false;
               break;
            case KEY_NUM1:
               // Ignored while holding a wall and facing left, hanging, in an action or on map 9.
               // From the ground it starts a jump; in the air a second jump resets the speed to 10
               // while jumpCount is below 2.
               if (onWall && facing == 3 || hanging || actionActive || currentMap == 9) {
                  break;
               }
               facing = 3;
               wallClingLeft = true;
               wallClingRight = false;
               stepX = 2;
               if (!jumping) {
                  jumping = true;
                  verticalSpeed = 10;
                  jumpCount++;
                  break;
               }
               if (jumpCount < 2) {
                  jumpCount++;
                  verticalSpeed = 10;
               }
               break;
            case KEY_NUM3:
               if (onWall && facing == 4 || hanging || actionActive || currentMap == 9) {
                  break;
               }
               facing = 4;
               wallClingRight = true;
               wallClingLeft = false;
               stepX = 2;
               if (!jumping) {
                  jumping = true;
                  verticalSpeed = 10;
                  jumpCount++;
                  break;
               }
               if (jumpCount < 2) {
                  jumpCount++;
                  verticalSpeed = 10;
               }
               break;
            case KEY_NUM7:
               // Melee needs a full focus meter, which then takes 34 frames to refill.
               if (!jumping && !onWall && !hanging && !actionActive && currentMap != 9 && focusValue == focusMax) {
                  actionType = 1;
                  actionActive = true;
                  attackLocked = false;
                  animTick = 0;
                  focusValue = 0;
               }
               break;
            case KEY_NUM9:
               // throw a dart
               if (!jumping && !onWall && !hanging && !actionActive && currentMap != 9 && energy == maxEnergy) {
                  if (energy == maxEnergy) {
                     actionType = 3;
                     actionActive = true;
                     animTick = 0;
                  }
                  energy = 0;
                  // Each map gets dartsLeft = 1 in loadMap. Energy refills only while dartsLeft is
                  // not 0, and a throw needs full energy, so once the count reaches 0 no further
                  // throw is possible on that map.
                  dartsLeft--;
               }
               break;
            default:
               break;
         }
      }
      // A dodge lasts only until the next key press.
      if (dodgeRequested) {
         dodgeRequested = false;
      }
      // getGameAction maps the key code to UP, LEFT, RIGHT, DOWN or FIRE as the device defines.
      switch (getGameAction(keyCode)) {
         case UP:
            switch (GameState.current) {
               case 5:
                  if (!hanging && !actionActive && currentMap != 9) {
                     if (!jumping) {
                        jumping = true;
                        verticalSpeed = 10;
                        jumpCount++;
                     } else if (jumpCount < 2) {
                        jumpCount++;
                        verticalSpeed = 10;
                     }
                  }
                  break;
               case 6:
                  if (textScrollable) {
                     textScrollIndex--;
                  }
                  break;
               default:
                  break;
            }
            break;
         case LEFT:
            leftHeld = true;
            switch (GameState.current) {
               case 2:
                  // The main menu wraps 0 to 5. The pause buttons are drawn right to left, so LEFT
                  // raises the entry and RIGHT lowers it.
                  menuCursor--;
                  if (menuCursor < 0) {
                     menuCursor = 5;
                  }
                  break;
               case 5:
                  stealthed = false;
                  break;
               case 11:
                  menuCursor++;
                  if (menuCursor > 2) {
                     menuCursor = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         case RIGHT:
            rightHeld = true;
            switch (GameState.current) {
               case 2:
                  menuCursor++;
                  if (menuCursor > 5) {
                     menuCursor = 0;
                  }
                  break;
               case 5:
                  stealthed = false;
                  break;
               case 11:
                  menuCursor--;
                  if (menuCursor < 0) {
                     menuCursor = 2;
                  }
                  break;
               default:
                  break;
            }
            break;
         case DOWN:
            switch (GameState.current) {
               case 5:
                  // DOWN while hanging lets go and drops 20 px; otherwise it requests a dodge.
                  if (hanging && currentMap != 9) {
                     wallClingLeft = false;
                     wallClingRight = false;
                     hanging = false;
                     playerY += 20;
                     break;
                  }
                  if (!dodgeRequested) {
                     dodgeRequested = true;
                  }
                  break;
               case 6:
                  if (textScrollable) {
                     textScrollIndex++;
                  }
                  break;
               default:
                  break;
            }
            break;
         case FIRE:
            // FIRE sets confirmHeld even with a dialog showing; drawDialog consumes it to turn the
            // page.
            confirmHeld = true;
            switch (GameState.current) {
               case 2:
                  if (optionReady) {
                     handleMenuSelect();
                  }
                  break;
               case 5:
                  // Only with a full gauge and no other action running.
                  if (!dialogShowing && gaugeValue == gaugeMax && currentMap != 9 && !jumping && !onWall && !hanging && !actionActive) {
                     actionType = 2;
                     actionActive = true;
                     attackLocked = false;
                     animTick = 0;
                     gaugeValue = 0;
                  }
                  break;
               case 7:
                  if (optionReady) {
                     setState((byte) 2);
                  }
                  break;
               case 8:
                  setState((byte) 2);
                  break;
               case 9:
                  setState((byte) 2);
                  break;
               case 10:
                  switch (miniGameId) {
                     case 1:
                        // a jump succeeds when the meter stops inside the marked zone
                        if (!jumpInProgress) {
                           jumpInProgress = true;
                           jumpTick = 0;
                           // The hit window 67 to 78 matches the zone drawn at x 85 to 96; the
                           // highlight band in updateMiniGame is narrower, 69 to 74. A hit on an
                           // odd stone or a miss on an even one moves the jumper up first.
                           if (meterPos >= 67 && meterPos <= 78) {
                              jumpHit = true;
                              if (stoneIndex % 2 == 0) {
                                 jumpRising = false;
                              } else {
                                 jumpRising = true;
                              }
                           } else {
                              jumpHit = false;
                              if (stoneIndex % 2 == 0) {
                                 jumpRising = true;
                              } else {
                                 jumpRising = false;
                              }
                           }
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 11:
                  handlePauseSelect();
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      // Any key press releases a wall hold.
      onWall = false;
   }

   /**
    * Any release clears every held flag, so releasing one of two held keys stops both.
    */
   public final void keyReleased(int keyCode) {
      confirmHeld = false;
      fireHeld = false;
      leftHeld = false;
      rightHeld = false;
      confirmHeld = false;
   }

   /**
    * Draws live actors whose 33x48 box meets the view widened by 30 px to the right and below.
    */
   private void drawActors(Graphics g) {
      if (enemy == null) {
         return;
      }
      for (Enemy actor = enemy; actor != null; actor = actor.next) {
         if (actor.x + 33 > cameraX && actor.x < cameraX + canvasWidth + 30 && actor.y + 48 > cameraY && actor.y < cameraY + canvasHeight + 30 && !actor.dead) {
            actor.draw(g);
         }
      }
   }

   /**
    * Updates every live actor once per gameplay frame.
    */
   private void updateActors() {
      for (Enemy actor = enemy; actor != null; actor = actor.next) {
         if (!actor.dead) {
            actor.update();
         }
      }
   }

   // reuses a dead actor from the list before appending a new one
   private void spawnActor(byte type, int x, int y, int range, int sightRange, byte side) {
      Enemy actor = enemy;
      if (enemy == null) {
         Enemy created = new Enemy(this);
         created.init(type, x, y, range, sightRange, side);
         enemy = created;
         return;
      }
      // The loop stops at the last node without testing it, so a dead last node is not reused and
      // the new actor is linked after it.
      for (; actor.next != null; actor = actor.next) {
         if (actor.dead) {
            actor.init(type, x, y, range, sightRange, side);
            return;
         }
      }
      Enemy created = new Enemy(this);
      created.init(type, x, y, range, sightRange, side);
      actor.next = created;
   }

   /**
    * Runs an event code from a collision cell or a script. Gates 30, 31, 32 and 45 act at once
    * when unlockLevel is high enough, otherwise open the prompt screen with returnState set; 40 to
    * 48 load maps, 46 animates the bridge, 59 starts the mini game, and 60 to 64 play dialogs.
    * Other codes only update eventCode.
    */
   private void triggerEvent(int code) {
      eventCode = code;
      switch (code) {
         case 30:
            // With level 1 or more, event 30 becomes event 41, which loads map 3.
            if (unlockLevel >= 1) {
               triggerEvent(41);
               return;
            }
            chargeType = 3;
            returnState = GameState.current;
            GameState.current = 13;
            return;
         case 31:
            // With level 2 or more, event 31 goes straight to the mini game.
            if (unlockLevel >= 2) {
               triggerEvent(59);
               return;
            }
            chargeType = 5;
            returnState = GameState.current;
            GameState.current = 13;
            return;
         case 32:
            if (unlockLevel >= 4) {
               collisions[10][32] = 46;
               collisions[10][33] = 46;
               collisions[10][31] = 46;
               return;
            }
            chargeType = 4;
            returnState = GameState.current;
            GameState.current = 13;
            return;
         // Codes 40 to 45 load maps 2 to 7 (code minus 38), and 47 and 48 load maps 8 and 9.
         // loadedMapId is updated only when loading succeeds.
         case 40:
            // loading is set and a repaint requested before the synchronous load so the loading
            // text can appear; loadMap clears it.
            loading = true;
            repaint();
            try {
               loadMap(2);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 41:
            loading = true;
            repaint();
            try {
               loadMap(3);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 42:
            loading = true;
            repaint();
            try {
               loadMap(4);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 43:
            loading = true;
            repaint();
            try {
               loadMap(5);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 44:
            loading = true;
            repaint();
            try {
               loadMap(6);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               System.out.println(e);
               return;
            }
         case 45:
            if (unlockLevel >= 3) {
               loading = true;
               repaint();
               try {
                  loadMap(7);
                  loadedMapId = currentMap;
                  return;
               } catch (Exception e) {
                  System.out.println(e);
                  return;
               }
            }
            chargeType = 6;
            returnState = GameState.current;
            GameState.current = 13;
            return;
         case 46:
            // animated bridge
            if (animTick < 1 || animTick > 3) {
               animTick = 1;
            }
            if (frameCounter % 10 == 0) {
               switch (animTick) {
                  case 1:
                     for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                           if (mainTiles[col + row * mapWidth] == 73 || mainTiles[col + row * mapWidth] == 83 || mainTiles[col + row * mapWidth] == 93) {
                              mainTiles[col + row * mapWidth] = 0;
                           }
                           if (mainTiles[col + row * mapWidth] == 0) {
                              collisions[row][col] = 0;
                           }
                        }
                     }
                     mainTiles[274] = 73;
                     mainTiles[314] = 82;
                     mainTiles[315] = 83;
                     mainTiles[354] = 91;
                     mainTiles[355] = 92;
                     mainTiles[356] = 93;
                     animTick++;
                     return;
                  case 2:
                     for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                           if (mainTiles[col + row * mapWidth] == 73 || mainTiles[col + row * mapWidth] == 83 || mainTiles[col + row * mapWidth] == 93) {
                              mainTiles[col + row * mapWidth] = 0;
                           }
                           if (mainTiles[col + row * mapWidth] == 0) {
                              collisions[row][col] = 0;
                           }
                        }
                     }
                     mainTiles[314] = 73;
                     mainTiles[354] = 82;
                     mainTiles[355] = 83;
                     animTick++;
                     return;
                  case 3:
                     collisions[10][32] = 1;
                     collisions[10][33] = 1;
                     collisions[10][31] = 1;
                     break;
                  default:
                     break;
               }
               return;
            }
            break;
         case 47:
            // Maps 8 and 9 load without setting loading first.
            try {
               loadMap(8);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 48:
            try {
               loadMap(9);
               loadedMapId = currentMap;
               return;
            } catch (Exception e) {
               return;
            }
         case 59:
            // The mini game is entered without setState, so the map images stay loaded underneath.
            miniGameId = 1;
            loadStateImages((byte) 10);
            initState((byte) 10);
            GameState.current = 10;
            return;
         case 60:
            // Waits until no live actor is in state 2, 5 or 7. Then it stops any action, opens the
            // dialog and rewrites the three cells: 46 becomes solid floor and 47-48 become gate
            // 30.
            for (Enemy actor = enemy; actor != null; actor = actor.next) {
               if (!actor.dead && (actor.state == 2 || actor.state == 7 || actor.state == 5)) {
                  return;
               }
            }
            actionActive = false;
            attackLocked = true;
            setDialogText("~1\u662f\u4f60!~~2\u6211\u662f\u4e00\u5e74\u524d\u5c31~\u5b89\u6392\u5230\u5fb7\u5ddd\u5bb6\u65cf\u7684\u3002~1\u6211\u8bf4\u8fd1\u4e00\u5e74\u4e86\uff0c~\u4e00\u76f4\u6ca1\u6709\u4f60\u7684\u6d88\u606f\u3002~2\u5176\u5b9e\u548c\u6211\u540c\u6765\u7684\u8fd8~\u6709\u5343\u8349\uff0c\u53ef\u662f\u8eab\u4efd~2\u66b4\u9732\u4e86\u3002~~2\u73b0\u5728\u88ab\u5173\u5728~\u5fb7\u5ddd\u5bb6\u7684\u5730\u7262\u91cc\u3002~1\u6211\u4f1a\u60f3\u65b9\u8bbe\u6cd5~\u8425\u6551\u4ed6\u51fa\u6765\u7684\u3002~2\u5fb7\u5ddd\u5bb6\u5b9e\u529b\u5f88\u5f3a\u3002~\u4f60\u5343\u4e07\u8981\u5c0f\u5fc3~1\u6069~~");
            collisions[14][46] = 1;
            collisions[14][47] = 30;
            collisions[14][48] = 30;
            return;
         case 61:
            // Swaps tile codes 61, 62, 70 and 71 for 8, 9, 17 and 18 across the map, clears the
            // cell at [9][45] and adds a type 6 actor before the dialog.
            for (int i = 0; i < mainTiles.length; i++) {
               switch (mainTiles[i]) {
                  case 61:
                     mainTiles[i] = 8;
                     break;
                  case 62:
                     mainTiles[i] = 9;
                     break;
                  case 70:
                     mainTiles[i] = 17;
                     break;
                  case 71:
                     mainTiles[i] = 18;
                     break;
                  default:
                     break;
               }
            }
            collisions[9][45] = 0;
            spawnActor((byte) 6, 720, 128, 50, 80, (byte) 4);
            setDialogText("~4\u4f60\u8fd8\u662f\u6765\u4e86\uff0c~\u4f60\u4e0d\u8be5\u6765\u7684\uff0c~4\u5fb7\u5ddd\u5bb6\u5df2\u7ecf\u8bbe\u4e0b~\u4e86\u9677\u9631~1\u5148\u4e0d\u8981\u8bf4\uff0c~\u8fd9\u91cc\u5f88\u5371\u9669\uff01~1\u6211\u5148\u5e26\u4f60\u51fa\u53bb\uff01~~4\u53ef\u662f\uff0c\u554a\u2026\u2026~");
            return;
         case 62:
            setDialogText("~5\u4f60\u90fd\u81ea\u8eab\u96be\u4fdd\u4e86\uff0c~\u8fd8\u60f3\u6551\u522b\u4eba\u4e48\uff1f~1\u6740\u2026\u2026~~");
            return;
         case 63:
            setDialogText("~5\u5384\u2026\u4f60\u2026\u4f60\u6740\u4e86~\u6211\u4e5f\u2026\u4e5f\u6ca1\u7528\u7684\uff01~5\u6211\u5df2\u7ecf~\u542f\u52a8\u4e86\u673a\u5173\u2026~");
            return;
         case 64:
            setDialogText("~6\u554a\u3002\u3002\u4f60\uff0c\u4f60\u6ca1\u4e8b\uff1f~~1\u4f60\u521a\u8bf4\u4e86\u5fcd\u8005\u4e3a~\u4e86\u80dc\u5229\u4f1a\u4e0d\u62e9\u624b\u6bb5\u3002~6\u6211\u5f7b\u5e95\u8f93\u4e86\u3002~\u4e0d\u8fc7\u5fcd\u8005\u90fd\u4e0d\u4f1a~6\u6709\u4ec0\u4e48\u597d\u4e0b\u573a\u3002~~1\u8fd9\u6211\u77e5\u9053\uff0c~\u4f46\u4f60\u4e0d\u8981\u5fd8\u8bb0\uff0c~1\u65e2\u7136\u4f60\u9009\u62e9\u4e86~\u5fcd\u8005\u8fd9\u6761\u8def~1\u5c31\u5e94\u8be5\u4e0d~\u4f1a\u540e\u6094\u3002~");
            break;
         default:
            break;
      }
   }

   // cuts the tile sheet into 16x16 tiles
   private void loadTileset(int index) {
      // Only the first 16-px row of the sheet is cut; a 320-px wide sheet gives 20 tiles, codes 1
      // to 20.
      for (int i = 0; i < tileImages.length; i++) {
         tileImages[i] = null;
      }
      tileSheet = loadImage("map" + index);
      tileImages = new Image[tileSheet.getWidth() >> 4];
      for (int i = 0; i < tileSheet.getWidth() >> 4; i++) {
         tileImages[i] = Image.createImage(tileSheet, i << 4, 0, 16, 16, Sprite.TRANS_NONE);
      }
      tileSheet = null;
   }

   /**
    * Per-frame mini-game logic: runs the timer, steers the jumper to the current stone, swings the
    * meter while no jump runs, and plays a 12-frame jump on a hit or a 6-frame one on a miss. A
    * hit advances stoneIndex, a miss sends it back but not below 1, and a hit on stone 5 returns
    * to the scene with event 61.
    */
   private void updateMiniGame() {
      if (frameCounter % 6 == 0) {
         timeLeft--;
      }
      // When time runs out the prompt screen opens with charge type 2, returning to the mini game.
      if (timeLeft <= 0) {
         chargeType = 2;
         returnState = GameState.current;
         GameState.current = 13;
      }
      switch (miniGameId) {
         case 1:
            if (stoneIndex <= 0) {
               stoneIndex = 1;
            }
            switch (stoneIndex) {
               case 1:
                  // Each case steers jumperX 2 px per frame toward 35 + 15 * stoneIndex: 50, 65,
                  // 80, 95, 110.
                  if (jumperX > 50) {
                     jumperX -= 2;
                  }
                  if (jumperX < 50) {
                     jumperX += 2;
                  }
                  break;
               case 2:
                  if (jumperX > 65) {
                     jumperX -= 2;
                  }
                  if (jumperX < 65) {
                     jumperX += 2;
                  }
                  break;
               case 3:
                  if (jumperX > 80) {
                     jumperX -= 2;
                  }
                  if (jumperX < 80) {
                     jumperX += 2;
                  }
                  break;
               case 4:
                  if (jumperX > 95) {
                     jumperX -= 2;
                  }
                  if (jumperX < 95) {
                     jumperX += 2;
                  }
                  break;
               case 5:
                  if (jumperX > 110) {
                     jumperX -= 2;
                  }
                  if (jumperX < 110) {
                     jumperX += 2;
                  }
                  break;
               default:
                  break;
            }
            if (!jumpInProgress) {
               jumperY = 82;
               if (meterForward) {
                  if (meterPos < 140) {
                     // Moves stoneIndex * 2 px per frame, so stone 3 moves 6 px. The end tests use
                     // the value before the move, so the position can pass 140 or drop below 0 by
                     // one step before reversing.
                     meterPos += stoneIndex * 2;
                  } else {
                     meterForward = !meterForward;
                  }
               } else if (meterPos > 0) {
                  meterPos -= stoneIndex * 2;
               } else {
                  meterForward = !meterForward;
               }
               // Highlights the target stone only while the meter is within 69 to 74.
               if (meterPos >= 69 && meterPos <= 74) {
                  stones[stoneIndex - 1][2] = 1;
                  return;
               }
               stones[stoneIndex - 1][2] = 0;
               return;
            }
            if (jumpRising) {
               // A hit moves the jumper 6 px and back while the target stone shifts 6 px during
               // the second half; a miss moves the jumper 3 px and back while the previous stone
               // shifts 6 px.
               if (jumpHit) {
                  if (jumpTick < 6) {
                     jumpTick++;
                     jumperY--;
                  } else if (jumpTick < 12) {
                     stones[stoneIndex - 1][1]--;
                     jumpTick++;
                     jumperY++;
                  } else {
                     jumpInProgress = false;
                  }
               } else if (jumpTick < 3) {
                  if (stoneIndex - 2 >= 0) {
                     stones[stoneIndex - 2][1]++;
                  }
                  jumpTick++;
                  jumperY--;
               } else if (jumpTick < 6) {
                  if (stoneIndex - 2 >= 0) {
                     stones[stoneIndex - 2][1]++;
                  }
                  jumpTick++;
                  jumperY++;
               } else {
                  jumpInProgress = false;
               }
            } else if (jumpHit) {
               if (jumpTick < 6) {
                  jumpTick++;
                  jumperY++;
               } else if (jumpTick < 12) {
                  stones[stoneIndex - 1][1]++;
                  jumpTick++;
                  jumperY--;
               } else {
                  jumpInProgress = false;
               }
            } else if (jumpTick < 3) {
               if (stoneIndex - 2 >= 0) {
                  stones[stoneIndex - 2][1]--;
               }
               jumpTick++;
               jumperY++;
            } else if (jumpTick < 6) {
               if (stoneIndex - 2 >= 0) {
                  stones[stoneIndex - 2][1]--;
               }
               jumpTick++;
               jumperY--;
            } else {
               jumpInProgress = false;
            }
            // Finishing the fifth stone leaves the mini game for the scene state with event 61.
            if (!jumpInProgress && stoneIndex == 5 && jumpHit) {
               releaseStateImages((byte) 10);
               GameState.current = 3;
               triggerEvent(61);
            }
            // Hit or miss is applied once the jump has finished.
            if (!jumpInProgress && jumpHit) {
               stoneIndex++;
            }
            if (!jumpInProgress && !jumpHit) {
               stoneIndex--;
            }
            break;
         default:
            break;
      }
   }

   /**
    * value is a frame of a 10-frame strip, so one digit from 0 to 9 is shown.
    */
   private static void drawNumber(Graphics g, int x, int y, int value) {
      if (numberImage == null) {
         numberImage = loadImage("number");
      }
      drawFrame(g, numberImage, 10, 1, value, x, y);
   }

   // '~' separates dialog lines; a digit after '~' selects the speaker portrait
   private void setDialogText(String text) {
      this.dialogText = text;
      dialogMarkCount = 0;
      // Pages start at the first '~'; drawDialog adds 2 per confirm and closes at dialogMarkCount.
      // "~3A~B~1C~~" has 5 marks: page 1 shows speaker 3 with lines A and B, page 3 speaker 1 with
      // C and an empty line, and the next confirm closes it.
      dialogPage = 1;
      for (int i = 0; i < this.dialogText.length(); i++) {
         if (this.dialogText.charAt(i) == '~') {
            dialogMarkCount++;
         }
      }
      dialogShowing = true;
   }

   private void drawDialog(Graphics g) {
      g.setColor(-1);
      StringBuffer buffer = new StringBuffer();
      byte mark = 0;
      g.setClip(0, 0, canvasWidth, canvasHeight);
      if (confirmHeld) {
         confirmHeld = false;
         dialogPage += 2;
         if (dialogPage >= dialogMarkCount) {
            dialogShowing = false;
            mapBlack = false;
            dialogPage = 1;
            // Writes solid floor (1) into the cell under the player's feet, the cell
            // checkGroundAndLedge passes to triggerEvent, so the event that opened the dialog does
            // not run again there.
            collisions[playerY + 36 >> 4][playerX + 9 >> 4] = 1;
            if (eventCode == 61) {
               spawnActor((byte) 5, 752, 128, 50, 80, (byte) 3);
               animTick = 0;
               return;
            }
            if (eventCode == 63) {
               triggerEvent(44);
               GameState.current = 5;
               return;
            }
            if (eventCode == 64) {
               setState((byte) 8);
            }
            return;
         }
      }
      g.setColor(0);
      for (int i = 0; i < dialogText.length(); i++) {
         if (dialogText.charAt(i) == '~') {
            mark++;
         }
         if (mark == dialogPage) {
            mark = 0;
            // A digit 1 to 7 after the '~' selects portrait frame digit - '1' (char 49); speaker 1
            // is drawn at the left and the others at the right. A '0' is skipped and draws no
            // portrait.
            char speaker = dialogText.charAt(i + 1);
            if (speaker != '1' && speaker != '2' && speaker != '3' && speaker != '4' && speaker != '5' && speaker != '6'
                    && speaker != '7') {
               if (speaker == '0') {
                  i++;
               }
            } else {
               if (speaker == '1') {
                  drawFrame(g, portraitImage, 6, 1, speaker - 49, 5, canvasHeight - 87);
               } else {
                  drawFrame(g, portraitImage, 6, 1, speaker - 49, canvasWidth - 36, canvasHeight - 87);
               }
               i++;
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(talkImage, 0, canvasHeight - 46, 20);
            for (int k = i + 1; k < dialogText.length(); k++) {
               char ch = dialogText.charAt(k);
               if (ch == '~') {
                  g.setClip(0, 0, canvasWidth, canvasHeight);
                  g.drawString(buffer.toString(), 10, mark * 18 + canvasHeight - 46, 20);
                  mark++;
                  buffer.delete(0, buffer.length());
                  // Stops after two lines: buffer becomes null and i moves past the end, which
                  // ends the outer loop.
                  if (mark >= 2) {
                     buffer = null;
                     i = dialogText.length();
                     break;
                  }
               } else {
                  buffer.append(ch);
               }
            }
         }
      }
   }

   /**
    * Blends a translucent rectangle: drawRGB with processAlpha true applies the alpha of the
    * shadePixels colour, reading width pixels per row from the start of the array, so width *
    * height must stay within its 176 * 220 entries.
    */
   private static void drawShade(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawRGB(shadePixels, 0, width, x, y, width, height, true);
   }

   /**
    * Plays /res/1.mid on a Player with loop count -1, which repeats without end; any exception is
    * swallowed and leaves music off.
    */
   private void startMusic() {
      try {
         midi = getClass().getResourceAsStream("/res/1.mid");
         player = Manager.createPlayer(midi, "audio/midi");
         player.setLoopCount(-1);
         player.realize();
         player.start();
         midi.reset();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Closes the player and drops both references, only when both are set.
    */
   private void stopMusic() {
      try {
         if (player != null && midi != null) {
            player.close();
            player = null;
            midi = null;
            return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Saves a 10-byte record as record 1 of the store: byte 0 health, byte 1 throws left, byte 3
    * current map; the other bytes stay 0.
    */
   private void saveGame() {
      byte[] data = new byte[10];
      try {
         RecordStore store = RecordStore.openRecordStore("aa", true);
         data[0] = healthBar;
         data[1] = dartsLeft;
         data[3] = currentMap;
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Returns false only when the store has no record, so the caller starts a new game.
    */
   private boolean loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("aa", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }
         byte[] record = store.getRecord(1);
         healthBar = record[0];
         currentMap = record[3];
         // Continue loads the saved map at its start positions. It returns true once a record
         // exists, even if loading the map then fails. The saved throws replace the map's one.
         setState((byte) 1);
         try {
            loadMap(currentMap);
         } catch (Exception e) {
         }
         dartsLeft = record[1];
         store.closeRecordStore();
      } catch (Exception e) {
      }
      setState((byte) 5);
      return true;
   }

   /**
    * Draws one cell of a cols x rows sprite sheet at (x, y) by clipping to the cell and offsetting
    * the whole image; the cell is column frame % cols, row frame / cols. Frame 4 of a 48x32 sheet
    * with 3 columns and 2 rows is the cell at (16, 16). The clip stays set afterwards.
    */
   public static void drawFrame(Graphics g, Image image, int cols, int rows, int frame, int x, int y) {
      int width = image.getWidth();
      int height = image.getHeight();
      g.setClip(x, y, width / cols, height / rows);
      g.drawImage(image, x - frame % cols * width / cols, y - frame / cols * height / rows, 20);
   }

   // draws a sprite-sheet frame mirrored horizontally
   public final void drawFrameMirrored(Graphics g, Image image, int cols, int rows, int frame, int x, int y) {
      int width = image.getWidth();
      int height = image.getHeight();
      g.setClip(0, 0, canvasWidth + 16, canvasHeight + 16);
      // This reduces to frame % cols + frame / cols, which for a one-row sheet is just the frame.
      // The clip is widened 16 px past the canvas.
      int index = cols - (cols - frame % cols) + frame / cols;
      // The cell is cut by drawRegion and flipped by TRANS_MIRROR, anchored top-left (20) at (x,
      // y).
      g.drawRegion(image, index % cols * (width / cols), index / cols * (height / rows), width / cols, height / rows, Sprite.TRANS_MIRROR, x, y, 20);
   }
}
