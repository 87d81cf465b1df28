package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {

   @Test
   public void a_theFireCatchesAPlayerWhoStays() throws Exception {
      GameCanvas game = Host.start();
      Host.continueOn(6);
      assertTrue("the camera pan", game.fireY > 1000);
      Host.down(54);
      Host.frames(25);
      assertTrue(game.fireY > 1000);
      assertEquals("no walking during the pan", 0, game.playerX);
      Host.up(54);
      Host.waitFor("the fire rising", () -> game.fireY < 1000, 15000);
      Host.waitState(7);
      assertTrue(game.fireY + 90 <= game.playerY);
   }

   /** The climb, with keys alone: into the shaft, stealth, wall jumps up, over to the top floor. */
   @Test
   public void b_climbTheShaftAheadOfTheFireToTheExit() throws Exception {
      GameCanvas game = Host.game;
      Host.continueOn(6);
      Host.waitFor("the pan over", () -> game.fireY <= 1000, 15000);
      Host.hold(54, "in the shaft", () -> game.playerX >= 34);
      Host.press(48);
      Host.waitFor("stealthed", () -> game.stealthed, 3000);
      Host.press(50);
      Host.waitFor("the top of the jump", () -> game.verticalSpeed <= 0, 2000);
      Host.press(51);
      Host.waitFor("clinging", () -> game.onWall, 2000);
      while (game.playerY > 100 || game.playerX != 32) {
         Host.press(game.playerX == 32 ? 51 : 49);
         Host.waitFor("clinging", () -> game.onWall || GameState.current != 5, 2000);
         assertEquals("ahead of the fire", 5, GameState.current);
      }
      Host.press(51);
      Host.waitFor("the top of the jump", () -> game.verticalSpeed <= 0, 2000);
      Host.press(51);
      Host.landed();
      assertEquals("the top floor", 7 * 16 - 35, game.playerY);
      while (GameState.current == 5) {
         Host.waitFor("ready", () -> game.focusValue == game.focusMax && !game.actionActive || GameState.current != 5, 3000);
         Host.press(55);
      }
      assertEquals("the exit asks for charge 6", 13, GameState.current);
      assertEquals(45, game.eventCode);
   }

   @Test
   public void c_aSlashHitsTheGuardOnTheSameFloorOnly() throws Exception {
      GameCanvas game = Host.start();
      Host.continueOn(6);
      Enemy top = null;
      Enemy below = null;
      for (Enemy actor = game.enemy; actor != null; actor = actor.next) {
         if (actor.y < 100) {
            top = actor;
         } else if (actor.y > 400) {
            below = actor;
         }
      }
      Enemy lower = below;
      Enemy upper = top;
      Host.waitFor("the lower guard under the lunge", () -> lower.x >= 96 && lower.x < 110 && upper.x >= 90, 30000);
      Host.place(upper.x - 40, 77);
      Host.press(55);
      Host.waitFor("the top guard hit", () -> upper.state == 4, 2000);
      Host.waitFor("the lunge over", () -> !game.actionActive, 2000);
      assertTrue("the guard two floors down lives", lower.state != 4);
   }
}
