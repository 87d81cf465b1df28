package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapWalkTest {

   /** Map 1 played with keys alone: stealth, then lunges past the guards and a jump over the wall. */
   @Test
   public void mapOneLeadsToMapTwoWhereTheAllyTalksAndThePromptOpens() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.landed();
      Host.press(48);
      Host.waitFor("stealthed", () -> game.stealthed, 3000);
      int lastX = -1;
      while (game.currentMap == 1) {
         assertEquals("no alarm, no game over", 5, GameState.current);
         Host.waitFor("ready", () -> !game.actionActive && !game.jumping || game.currentMap != 1, 3000);
         if (game.currentMap != 1) {
            break;
         }
         if (game.playerX == lastX) {
            // blocked by the wall: cling to it, jump up off it and over
            Host.press(51);
            Host.waitFor("clinging", () -> game.onWall, 2000);
            Host.press(50);
            Host.waitFor("the top of the jump", () -> game.verticalSpeed <= 0, 2000);
            Host.press(51);
            Host.landed();
            lastX = -1;
         } else if (game.focusValue == game.focusMax) {
            lastX = game.playerX;
            Host.press(55);
         } else if (game.gaugeValue == game.gaugeMax) {
            lastX = game.playerX;
            Host.press(53);
         } else {
            Host.frames(1);
         }
      }
      Host.waitFor("map 2", () -> game.currentMap == 2 && !game.loading, 5000);
      assertTrue(game.stealthed);
      // the ally's cells: the dialog waits for no guard to be on the alarm run
      Host.quietGuards();
      Host.place(700, 189);
      Host.hold(54, "the ally's dialog", () -> game.dialogShowing);
      assertEquals(60, game.eventCode);
      Host.closeDialog();
      Host.hold(54, "the prompt to continue", () -> GameState.current == 13);
      assertEquals(30, game.eventCode);
   }
}
