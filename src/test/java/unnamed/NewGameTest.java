/*
 * Three tests run in name order on one game. Test a chooses Continue before any save record exists
 * and gets a new game; test b starts a new game and pages through the briefing. Test c writes a
 * record with Host.saveRecord and checks that Continue restores its map, health and throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test a needs the record store empty, and test c is the one that writes to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

   @Test
   public void a_continueWithoutARecordStartsANewGame() throws Exception {
      GameCanvas game = Host.start();
      Host.menu();
      Host.choose(1);
      Host.waitFor("map 1 with the briefing", () -> GameState.current == 5 && game.currentMap == 1 && game.dialogShowing, 15000);
      // The map stays blacked out while the briefing shows; b checks that it clears once the
      // briefing closes.
      assertTrue(game.mapBlack);
   }

   @Test
   public void b_newGameLoadsMapOneAndPagesTheBriefing() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      // the loading screen lasts a few frames: it is read as the confirm left it
      Host.down(53);
      assertEquals("loading", 1, Host.stateAfterInput);
      Host.up(53);
      Host.waitFor("map 1 with the briefing", () -> GameState.current == 5 && game.currentMap == 1 && game.dialogShowing, 15000);
      assertEquals(37, game.healthBar);
      assertEquals(1, game.dartsLeft);
      // each confirm shows the next two lines; the last page closes the dialog and shows the map
      int pages = 0;
      while (game.dialogShowing) {
         int page = game.dialogPage;
         Host.down(53);
         // Each confirm advances dialogPage by two lines, or closes the dialog on its last page.
         Host.waitFor("the next page", () -> game.dialogPage == page + 2 || !game.dialogShowing, 2000);
         Host.up(53);
         pages++;
      }
      // Pages are the marks rounded up to pairs; for example, 5 marks give (5 + 1) / 2 = 3 pages.
      assertEquals((game.dialogMarkCount + 1) / 2, pages);
      assertFalse(game.mapBlack);
      assertEquals(5, GameState.current);
   }

   @Test
   public void c_continueResumesTheSavedMapHealthAndThrows() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      Host.saveRecord(3, 20, 0);
      Host.choose(1);
      Host.waitFor("map 3", () -> GameState.current == 5 && game.currentMap == 3, 15000);
      assertEquals(20, game.healthBar);
      assertEquals(0, game.dartsLeft);
      assertFalse(game.dialogShowing);
   }
}
