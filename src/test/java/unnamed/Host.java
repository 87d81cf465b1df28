package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives the canvas the way the host does:
 * key and pointer events go through the display's event queue.
 */
public final class Host {

   public static GameCanvas game;
   /** The state as the display's event thread saw it right after the last input was handled. */
   public static volatile int stateAfterInput;
   private static MIDlet midlet;
   private static Display midletDisplay;
   private static DisplayAccess display;

   public static GameCanvas start() throws InterruptedException {
      if (game != null) {
         return game;
      }
      Headless.main(new String[] {"--device", "device/phone.xml", "--appclassloader", "system", "--rms", "memory", "src.Midlet"});
      midlet = MIDletBridge.getCurrentMIDlet();
      midletDisplay = Display.getDisplay(midlet);
      waitFor("the canvas is shown", () -> midletDisplay.getCurrent() instanceof GameCanvas, 5000);
      game = (GameCanvas) midletDisplay.getCurrent();
      display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      return game;
   }

   public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
         Thread.sleep(5);
      }
   }

   public static void waitState(int state) throws InterruptedException {
      waitFor("state " + state, () -> GameState.current == state, 15000);
   }

   /** Lets n frames of the game loop pass. */
   public static void frames(int n) throws InterruptedException {
      int seen = 0;
      int last = game.frameCounter;
      while (seen < n) {
         Thread.sleep(5);
         if (game.frameCounter != last) {
            last = game.frameCounter;
            seen++;
         }
      }
   }

   /** Waits until the display's event queue has handled the inputs put in it before, or the MIDlet has ended. */
   private static void handled() throws InterruptedException {
      CountDownLatch done = new CountDownLatch(1);
      midletDisplay.callSerially(() -> {
         stateAfterInput = GameState.current;
         done.countDown();
      });
      waitFor("the input handled", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet, 5000);
   }

   public static void down(int key) throws InterruptedException {
      display.keyPressed(key);
      handled();
      Thread.sleep(60);
   }

   public static void up(int key) throws InterruptedException {
      display.keyReleased(key);
      handled();
      Thread.sleep(60);
   }

   public static void press(int key) throws InterruptedException {
      down(key);
      up(key);
   }

   public static void tap(int x, int y) throws InterruptedException {
      display.pointerPressed(x, y);
      display.pointerReleased(x, y);
      handled();
      Thread.sleep(60);
   }

   /** From launch, from a settings, help or about page, or from play through the pause menu, to the main menu. */
   public static void menu() throws InterruptedException {
      start();
      while (GameState.current == 13) {
         // a lunge that goes on after the decline can step back onto the cell, which asks again
         press(-22);
         waitFor("the prompt declined", () -> GameState.current == 13 || !game.actionActive, 5000);
         frames(2);
      }
      if (GameState.current == 5) {
         closeDialog();
         press(-21);
         waitState(11);
         tap(190, 170);
      } else if (GameState.current == 7) {
         waitFor("game over ready", () -> game.optionReady, 5000);
         press(53);
      } else if (GameState.current == 6) {
         press(-22);
      } else if (GameState.current != 2) {
         waitState(9);
         press(53);
      }
      waitState(2);
      waitFor("menu input", () -> game.optionReady, 5000);
   }

   /** Picks a menu item with 4/6 and confirms it. */
   public static void choose(int item) throws InterruptedException {
      while (game.menuCursor != item) {
         press(54);
      }
      press(53);
   }

   /** Pages through the open dialog with confirm until it closes. */
   public static void closeDialog() throws InterruptedException {
      while (game.dialogShowing) {
         press(53);
      }
   }

   /** Writes the save record "aa" as a save on that map would. */
   public static void saveRecord(int map, int health, int throwsLeft) throws Exception {
      byte[] data = new byte[10];
      data[0] = (byte) health;
      data[1] = (byte) throwsLeft;
      data[3] = (byte) map;
      RecordStore store = RecordStore.openRecordStore("aa", true);
      if (store.getNumRecords() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
   }

   /** From the menu, Continue on a saved record of that map, up to the player standing. */
   public static void continueOn(int map) throws Exception {
      menu();
      saveRecord(map, 37, 1);
      choose(1);
      waitFor("map " + map + " in play", () -> GameState.current == 5 && game.currentMap == map && !game.loading, 15000);
      frames(3);
      waitFor("the player standing", () -> !game.jumping, 5000);
   }

   /** Puts the player at a spot, as a test may instead of walking there. */
   public static void place(int x, int y) throws InterruptedException {
      game.playerX = x;
      game.playerY = y;
      frames(2);
   }

   /** Takes the guards off the map, for tests of the player's own moves. */
   public static void quietGuards() {
      for (Enemy actor = game.enemy; actor != null; actor = actor.next) {
         actor.dead = true;
      }
   }

   /** Holds a key until the condition holds. */
   public static void hold(int key, String what, BooleanSupplier until) throws InterruptedException {
      down(key);
      waitFor(what, until, 5000);
      up(key);
   }

   /** Waits for the player to stand again after a jump or fall. */
   public static void landed() throws InterruptedException {
      waitFor("the player lands", () -> !game.jumping, 5000);
   }

   /** What the screen shows now. */
   public static int[] screen() {
      Image image = Image.createImage(240, 320);
      game.paint(image.getGraphics());
      int[] pixels = new int[240 * 320];
      image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
      return pixels;
   }

   /** Lets a scripted scene play, paging each of its dialogs, until the condition holds. */
   public static void playScene(String what, BooleanSupplier until) throws InterruptedException {
      long end = System.currentTimeMillis() + 30000;
      while (!until.getAsBoolean()) {
         assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
         if (game.dialogShowing) {
            press(53);
         } else {
            frames(1);
         }
      }
   }

   /** A new game from the menu, up to play on map 1 with the briefing closed. */
   public static void newGame() throws InterruptedException {
      menu();
      choose(0);
      waitFor("map 1 in play", () -> GameState.current == 5 && game.currentMap == 1 && game.dialogShowing, 15000);
      closeDialog();
   }
}
