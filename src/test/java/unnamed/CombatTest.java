/*
 * Checks the player's attacks and stealth against the guards of map 1. Each test presses key codes
 * through Host, then polls GameCanvas and Enemy fields until the expected change shows; if the
 * wait runs out, the test fails. Both tests begin with newGame and landed, so each starts on map 1
 * with the briefing closed and the player standing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

   /**
    * Walks the canvas's linked list of actors from its head and returns the first living one at
    * exactly that x. It therefore matches only while the guard still stands there, and it fails
    * the test rather than returning null.
    */
   static Enemy guardAt(int x) {
      for (Enemy actor = Host.game.enemy; actor != null; actor = actor.next) {
         if (!actor.dead && actor.x == x) {
            return actor;
         }
      }
      throw new AssertionError("no guard at " + x);
   }

   @Test
   public void slashStrangleAndDartKillGuardsAndSpendTheirGauges() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.landed();
      // the slash lunges at the guard ahead; it plays its death and disappears
      Enemy first = guardAt(288);
      Host.place(248, 173);
      // Index into the 240-wide pixel array from Host.screen: column 32 + 143 = 175 on row 20
      // gives 175 + 20 * 240 = 4975, a pixel of the gauge that the HUD shades while it refills.
      int shadedAt = (32 + 143) + 20 * 240;
      int unshaded = Host.screen()[shadedAt];
      Host.press(55);
      // Waiting for the spent focus before the second screen read makes sure the shaded gauge is
      // what gets painted.
      Host.waitFor("the focus spent", () -> game.focusValue < 10, 2000);
      assertNotEquals("the HUD shades the refilling gauge", unshaded, Host.screen()[shadedAt]);
      // State 4 is the struck guard; the dart hit below shows the same state.
      Host.waitFor("the slash hits", () -> first.state == 4, 2000);
      Host.waitFor("the guard disappears", () -> first.dead, 3000);
      Host.waitFor("the focus refills", () -> game.focusValue == game.focusMax && !game.actionActive, 3000);
      assertTrue("the slash lunges", game.playerX > 248 + 60);
      assertEquals(unshaded, Host.screen()[shadedAt]);
      // the strangle spends the gauge
      Host.press(53);
      Host.waitFor("the gauge spent", () -> game.gaugeValue < 10, 2000);
      Host.waitFor("the gauge refills", () -> game.gaugeValue == game.gaugeMax && !game.actionActive, 3000);
      // the dart flies to the next guard; one a map
      Enemy second = guardAt(416);
      Host.place(330, 173);
      // hold lets go as soon as facing is 4, so the player turns toward the guard at 416 without
      // walking far.
      Host.hold(54, "facing right", () -> game.facing == 4);
      Host.press(57);
      Host.waitFor("the throw and the energy spent", () -> game.dartsLeft == 0 && game.energy == 0, 2000);
      Host.waitFor("the dart hits", () -> second.state == 4, 3000);
      assertTrue(second.hit);
      Host.waitFor("the throw ends", () -> !game.actionActive, 2000);
      // Forty frames later the energy is still 0, and another press of 57 starts no action,
      // because the map's only dart is spent.
      Host.frames(40);
      assertEquals("no energy once the throws are spent", 0, game.energy);
      Host.press(57);
      assertFalse(game.actionActive);
   }

   @Test
   public void stealthHidesThePlayerUntilItWalksAndEightCrouches() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.landed();
      Enemy guard = guardAt(416);
      // A guard that has just turned right keeps its back to the player longest, which leaves time
      // for the placing and for stealth to take hold before it looks left.
      Host.waitFor("the guard just turned right", () -> guard.facing == 4 && guard.timer < 10, 8000);
      Host.place(360, 173);
      Host.press(48);
      Host.waitFor("the stealth action", () -> game.actionActive, 2000);
      Host.waitFor("stealthed", () -> game.stealthed, 3000);
      Host.waitFor("the guard facing left again", () -> guard.facing == 3, 5000);
      Host.frames(20);
      // State 1 while it faces the player: the stealthed player is not seen.
      assertEquals("unseen", 1, guard.state);
      // Any walk ends stealth; holding 52 moves the player left past x 355.
      Host.hold(52, "walking", () -> game.playerX < 355);
      assertFalse(game.stealthed);
      Host.press(56);
      Host.waitFor("the crouch asked for", () -> game.dodgeRequested, 2000);
      Host.frames(2);
      assertEquals(5, game.animState);
   }
}
