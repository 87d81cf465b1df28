/*
 * Four charge prompts are checked through the emulator's SMS connection; the tests run in name
 * order and share one game. Test a leaves Connection.paid unset, so a send on the save prompt and
 * on the map 2 cell only shows retry text and stores nothing. Test b sets it and walks each charge
 * in turn, checking the story effect and the unlock level saved in record store "jifei2". Test c
 * checks that a new game reads the stored level back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Test b needs the screenshot that a keeps, and test c needs the level 4 that b stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

   /**
    * Save prompt screenshot from a, compared in b so that prompts for other charges must draw
    * differently.
    */
   private static int[] savePrompt;
   private static int[] storyPrompt;

   /**
    * First byte of record 1 of "jifei2", or 0 when the store has no record; opening with create
    * true keeps the read from failing on a fresh store.
    */
   private static int storedUnlock() throws Exception {
      RecordStore store = RecordStore.openRecordStore("jifei2", true);
      int level = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
      store.closeRecordStore();
      return level;
   }

   /** Walks right on map 2 past the ally's dialog onto the cell that asks for charge 3. */
   private static void walkToTheAllysCells(GameCanvas game) throws Exception {
      // The ally's dialog can come first, so this stops at either; after closing the dialog it
      // walks on until the prompt shows.
      Host.hold(54, "the prompt", () -> GameState.current == 13 || game.dialogShowing);
      Host.closeDialog();
      if (GameState.current != 13) {
         Host.hold(54, "the prompt", () -> GameState.current == 13);
      }
   }

   @Test
   public void a_withoutPaymentEverySendFailsWithTheRetryTextAndNoStepsBack() throws Exception {
      GameCanvas game = Host.start();
      Host.continueOn(2);
      Host.quietGuards();
      Host.press(-21);
      Host.waitState(11);
      Host.press(54);
      Host.waitFor("right moves to the save item", () -> game.menuCursor == 2, 2000);
      Host.press(53);
      Host.waitState(13);
      savePrompt = Host.screen();
      // Without payment -21 sends and fails, and the prompt stays open in state 13 with retry text
      // drawn in place of the save text.
      Host.press(-21);
      Host.frames(2);
      int[] retry = Host.screen();
      assertFalse("the retry text", Arrays.equals(savePrompt, retry));
      assertEquals(13, GameState.current);
      // Each -22 backs out one step: from the prompt to pause, then from pause to play.
      Host.press(-22);
      Host.waitState(11);
      Host.press(-22);
      Host.waitState(5);
      // charge 3 on map 2: the ally's cells
      Host.place(700, 189);
      walkToTheAllysCells(game);
      Host.press(-21);
      Host.frames(2);
      // The charge 3 prompt shows the same retry screen after a failed send.
      assertTrue(Arrays.equals(retry, Host.screen()));
      int x = game.playerX;
      Host.press(-22);
      Host.waitState(5);
      // Declining ends with the player exactly 12 px left of where it stood, still on map 2, and
      // level 0 stays stored.
      assertEquals("no steps back off the cell", x - 12, game.playerX);
      assertEquals(2, game.currentMap);
      assertEquals(0, storedUnlock());
   }

   @Test
   public void b_eachChargeTypeAppliesItsUnlockOnceSent() throws Exception {
      GameCanvas game = Host.game;
      Connection.paid = true;
      // charge 3: the story goes on to map 3
      walkToTheAllysCells(game);
      Host.press(-21);
      Host.waitFor("map 3", () -> game.currentMap == 3 && GameState.current == 5, 5000);
      // Each successful charge raises the stored level, from 1 here up to 4 at the bridge.
      assertEquals(1, storedUnlock());
      // charge 5: map 5's door opens the mini game
      Host.continueOn(5);
      Host.quietGuards();
      Host.place(670, 125);
      Host.hold(54, "the door's prompt", () -> GameState.current == 13);
      storyPrompt = Host.screen();
      assertFalse(Arrays.equals(savePrompt, storyPrompt));
      Host.press(-21);
      Host.waitState(5);
      assertEquals(2, storedUnlock());
      // Once the door is paid, walking right enters the mini game (state 10).
      Host.hold(54, "the mini game", () -> GameState.current == 10);
      // charge 2: when time runs out, the key
      game.timeLeft = 1;
      Host.waitState(13);
      int[] keyPrompt = Host.screen();
      assertFalse(Arrays.equals(storyPrompt, keyPrompt));
      assertFalse(Arrays.equals(savePrompt, keyPrompt));
      Host.press(-21);
      // Paying leads to state 3 with event 61 and then the rescue dialog.
      Host.waitState(3);
      assertEquals(61, game.eventCode);
      Host.waitFor("the rescue dialog", () -> game.dialogShowing, 3000);
      // charge 6: the tower's exit
      Host.playScene("the tower", () -> game.currentMap == 6 && GameState.current == 5);
      Host.place(200, 77);
      Host.waitState(13);
      Host.press(-21);
      Host.waitFor("map 7", () -> game.currentMap == 7 && GameState.current == 5, 5000);
      assertEquals(3, storedUnlock());
      // charge 4: the bridge is lowered and then stands
      Host.quietGuards();
      Host.place(522, 125);
      Host.waitState(13);
      Host.press(-21);
      Host.waitState(5);
      assertEquals(4, storedUnlock());
      // collisions is indexed [row][column]: row 10, columns 31 and 32 become solid when the
      // bridge lowers, and row 8, column 35 is cleared.
      Host.waitFor("the bridge down", () -> game.collisions[10][31] == 1 && game.collisions[10][32] == 1, 5000);
      assertEquals("the raised bridge is gone", 0, game.collisions[8][35]);
   }

   @Test
   public void c_aStoredUnlockIsReadWhenANewGameStarts() throws Exception {
      GameCanvas game = Host.game;
      // Reset so that reading 4 after the new game shows the level comes from the store.
      game.unlockLevel = 0;
      Host.menu();
      Host.choose(0);
      Host.waitFor("map 1", () -> GameState.current == 5 && game.currentMap == 1, 15000);
      assertEquals(4, game.unlockLevel);
      // so the paid cells of map 2 lead on without a prompt
      Host.closeDialog();
      Host.continueOn(2);
      Host.quietGuards();
      Host.place(700, 189);
      // The ally's dialog may still show; once it closes, walking on reaches map 3 with no prompt.
      Host.hold(54, "map 3", () -> game.currentMap == 3 || game.dialogShowing);
      Host.closeDialog();
      Host.hold(54, "map 3", () -> game.currentMap == 3);
   }
}
