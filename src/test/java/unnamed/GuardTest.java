/*
 * Three tests share one running game and rely on the state each one leaves. Test a sees a guard
 * spot the player and ends at game over (state 7), test b confirms from there to the menu, and
 * test c continues on map 8 and lets swordsmen strike until the player's health is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed because b begins by waiting for the game-over state that a leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardTest {

   @Test
   public void a_guardsPatrolAndTheOneThatSeesThePlayerRunsToTheNearerPost() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.landed();
      Enemy patrol = CombatTest.guardAt(130);
      Host.waitFor("the patrol walks", () -> patrol.x > 140, 5000);
      Host.waitFor("and turns", () -> patrol.facing == 3 && patrol.x < 280, 15000);
      Enemy guard = CombatTest.guardAt(416);
      Host.waitFor("the guard facing left", () -> guard.facing == 3, 5000);
      Host.place(360, 173);
      Host.waitFor("it winds up", () -> guard.state == 7, 2000);
      Host.waitFor("it runs", () -> guard.state == 2, 2000);
      // its direction is chosen in the same frame, after the state
      Host.frames(1);
      assertEquals("towards the post at col 29", 4, guard.facing);
      Host.waitFor("it reaches the post", () -> guard.state == 5, 3000);
      // Shift binds looser than +, so this is (x + 20) >> 4, the 16-px tile column; for example, x
      // 430 gives 450 >> 4 = 28.
      assertTrue(guard.x + 20 >> 4 >= 28);
      Host.waitState(7);
   }

   @Test
   public void b_gameOverTakesConfirmAfterThirtyFrames() throws Exception {
      GameCanvas game = Host.game;
      Host.waitState(7);
      Host.press(53);
      // Within two frames the first confirm has not left state 7, because optionReady is not yet
      // set.
      Host.frames(2);
      assertEquals("confirm is not ready yet", 7, GameState.current);
      Host.waitFor("ready", () -> game.optionReady, 3000);
      Host.press(53);
      Host.waitState(2);
   }

   @Test
   public void c_swordsmenChaseAndStrikeUntilHealthRunsOut() throws Exception {
      GameCanvas game = Host.game;
      Host.continueOn(8);
      Host.place(100, 173);
      // continueOn saves health 37, so one strike of 13 leaves 24.
      Host.waitFor("a strike", () -> game.healthBar == 37 - 13, 20000);
      Host.waitFor("health below 0", () -> GameState.current == 7, 20000);
      assertEquals(-1, game.healthBar);
   }
}
