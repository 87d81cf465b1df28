package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** The paid route, with the SMS stand-in set paid by the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

   @BeforeClass
   public static void pay() {
      Connection.paid = true;
   }

   @Test
   public void a_mapThreeOverTheExitStepToMapFiveAndUpToTheDoor() throws Exception {
      GameCanvas game = Host.start();
      Host.continueOn(3);
      Host.quietGuards();
      Host.place(900, 173);
      Host.press(51);
      Host.waitFor("map 5", () -> game.currentMap == 5 && !game.loading, 3000);
      Host.landed();
      Host.quietGuards();
      // up the step and onto the platform that leads to the door
      Host.place(500, 189);
      Host.press(50);
      Host.landed();
      assertEquals(12 * 16 - 35, game.playerY);
      Host.hold(54, "under the platform's edge", () -> game.playerX >= 560);
      Host.press(50);
      Host.landed();
      assertEquals(10 * 16 - 35, game.playerY);
      Host.hold(54, "the door's prompt", () -> GameState.current == 13);
      Host.press(-21);
      Host.waitState(5);
      Host.hold(54, "the mini game", () -> GameState.current == 10);
   }

   @Test
   public void b_miniGameHitsMissesAndFiveHitsLeadToTheRescueAndTheTower() throws Exception {
      GameCanvas game = Host.game;
      assertEquals(1, game.stoneIndex);
      // a hit moves on a stone; a miss drops back one
      Host.waitFor("the meter in the band", () -> !game.jumpInProgress && game.meterPos >= 69 && game.meterPos <= 76, 10000);
      Host.press(53);
      Host.waitFor("on stone 2", () -> !game.jumpInProgress && game.stoneIndex == 2, 3000);
      Host.waitFor("the meter out of the band", () -> !game.jumpInProgress && game.meterPos > 100, 10000);
      Host.press(53);
      Host.waitFor("a miss", () -> !game.jumpHit, 2000);
      Host.waitFor("back on stone 1", () -> !game.jumpInProgress && game.stoneIndex == 1, 3000);
      while (GameState.current == 10) {
         Host.waitFor("the meter in the band", () -> GameState.current != 10 || !game.jumpInProgress && game.meterPos >= 69 && game.meterPos <= 76, 10000);
         if (GameState.current == 10) {
            Host.press(53);
            Host.waitFor("the jump", () -> !game.jumpInProgress, 3000);
         }
      }
      assertEquals(3, GameState.current);
      assertEquals(61, game.eventCode);
      Host.playScene("the tower", () -> game.currentMap == 6 && GameState.current == 5);
   }

   @Test
   public void c_mapSevenOverTheBridgeToMapEightAndOnToNine() throws Exception {
      GameCanvas game = Host.game;
      Host.continueOn(7);
      Host.quietGuards();
      // from the platform at the bridge's left end, a jump onto the bridge asks for charge 4
      Host.place(486, 125);
      Host.press(51);
      Host.waitState(13);
      Host.press(-21);
      Host.waitState(5);
      Host.waitFor("the bridge down", () -> game.collisions[10][32] == 1, 5000);
      // loadedMapId takes the map's id once its load is over
      Host.hold(54, "map 8", () -> game.loadedMapId == 8);
      Host.landed();
      Host.quietGuards();
      Host.place(900, 173);
      Host.hold(54, "map 9", () -> game.loadedMapId == 9);
      assertEquals(3, GameState.current);
   }

   @Test
   public void d_theFightAndTheEndingReturnToTheMenu() throws Exception {
      GameCanvas game = Host.game;
      Host.playScene("the ending", () -> GameState.current == 8);
      assertEquals(64, game.eventCode);
      Host.frames(20);
      Host.press(53);
      Host.waitState(2);
   }
}
