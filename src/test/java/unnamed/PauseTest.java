/*
 * Four tests run in name order on one game, each starting from where the last one stopped. Test a
 * covers the pause menu (state 11), including the pause caused by hiding the canvas. Test b checks
 * when the music player is closed. Test c saves through the prompt (state 13), and test d drives
 * the drawn keypad and soft-key corners in the play state that c leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Test b reads Host.game, which a sets, and test d relies on c leaving the player in play on map
 * 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

   @Test
   public void a_pauseMenuOverTheMapResumesAndGoesBack() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.press(-21);
      Host.waitState(11);
      assertEquals(0, game.menuCursor);
      Host.press(52);
      Host.waitFor("the cursor on resume", () -> game.menuCursor == 1, 2000);
      Host.press(54);
      Host.press(54);
      Host.waitFor("the cursor on save", () -> game.menuCursor == 2, 2000);
      // -22 resumes from the pause menu with the cursor on item 2.
      Host.press(-22);
      Host.waitState(5);
      // the screen being hidden pauses with the cursor on resume
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      // Showing another Displayable hides the canvas, which pauses the game with the cursor on
      // resume (1).
      display.setCurrent(new Form("call"));
      Host.waitState(11);
      assertEquals(1, game.menuCursor);
      display.setCurrent(game);
      Host.waitFor("shown again", () -> game.visible, 3000);
      // With the cursor on resume, confirm returns to play; a fresh pause puts the cursor on 0,
      // where confirm goes to the menu.
      Host.press(53);
      Host.waitState(5);
      Host.press(-21);
      Host.waitState(11);
      Host.press(53);
      Host.waitState(2);
   }

   @Test
   public void b_musicLoopsInPlayAndStopsForPauseMapLoadsAndGameOver() throws Exception {
      GameCanvas game = Host.game;
      Host.newGame();
      Host.waitFor("the theme playing", () -> game.player != null && game.player.getState() == Player.STARTED, 3000);
      Player theme = game.player;
      // Three seconds is longer than the two-second track, so a STARTED state here means it loops.
      Thread.sleep(3000);
      assertEquals("still playing past the 2 s track: it loops", Player.STARTED, theme.getState());
      Host.press(-21);
      Host.waitState(11);
      // Pausing closes the player and clears the field; resuming creates a new one.
      assertNull(game.player);
      assertEquals(Player.CLOSED, theme.getState());
      Host.press(-22);
      Host.waitState(5);
      Host.waitFor("the theme again", () -> game.player != null, 3000);
      theme = game.player;
      // x 1192 on map 1 leads to loading map 2, which closes the old player and starts another.
      Host.place(1192, 173);
      Host.waitFor("map 2", () -> game.currentMap == 2 && !game.loading, 3000);
      assertEquals(Player.CLOSED, theme.getState());
      assertNotSame(theme, game.player);
      theme = game.player;
      // A health below 0 brings game over, which also closes and clears the player.
      game.healthBar = -1;
      Host.waitState(7);
      assertNull(game.player);
      assertEquals(Player.CLOSED, theme.getState());
   }

   @Test
   public void c_saveGoesThroughThePromptAndWritesTheRecord() throws Exception {
      GameCanvas game = Host.game;
      // With paid set on the emulator's SMS connection, sends succeed and the save prompt
      // completes; PurchaseTest a shows the fail path.
      org.microemu.cldc.sms.Connection.paid = true;
      Host.continueOn(3);
      // Health differs from the 37 that continueOn saves, so record[0] proves this save wrote the
      // record.
      game.healthBar = 30;
      Host.press(-21);
      Host.waitState(11);
      // the save item is the leftmost box; a tap selects it and a second tap confirms
      Host.tap(40, 170);
      Host.waitFor("the save item selected", () -> game.menuCursor == 2, 2000);
      Host.tap(40, 170);
      Host.waitState(13);
      // The bottom-left corner confirms the prompt, as -21 does.
      Host.tap(10, 310);
      Host.waitState(5);
      RecordStore store = RecordStore.openRecordStore("aa", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      // Same layout that Host.saveRecord writes: byte 0 is health and byte 3 is the map.
      assertEquals(30, record[0]);
      assertEquals(3, record[3]);
   }

   @Test
   public void d_touchKeypadAndSoftKeyCorners() throws Exception {
      GameCanvas game = Host.game;
      Host.landed();
      // key 3 of the drawn keypad jumps right
      int x = game.playerX;
      // x = 75 + 2 * 30 + 10 = 145 on row 230, the spot taken as key 3 of the drawn keypad.
      Host.tap(75 + 2 * 30 + 10, 220 + 10);
      Host.waitFor("jumping", () -> game.jumping, 2000);
      Host.landed();
      assertTrue(game.playerX > x);
      // the 0 key under it starts stealth
      Host.tap(110, 310);
      Host.waitFor("stealthed", () -> game.stealthed, 3000);
      // the bottom corners are the soft keys
      Host.tap(10, 310);
      Host.waitState(11);
      Host.tap(230, 310);
      Host.waitState(5);
      assertFalse(game.dialogShowing);
   }
}
