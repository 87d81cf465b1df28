/*
 * Checks the player's own movement on map 1, with the guards removed by quietGuards: walking, the
 * left and right bounds, jumps, falling off a wall top, hanging from a ledge and clinging to a
 * wall. Positions are set directly with Host.place, and results are read from GameCanvas fields.
 * trackJump samples playerY every 5 ms while a jump lasts, and the test then compares the highest
 * point it saw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

   /**
    * Smallest playerY seen during the last trackJump; a smaller y is higher on screen.
    */
   private static int lowestY;

   /**
    * Starts from the current y and polls until jumping clears, so it must be called right after
    * the jump key is pressed.
    */
   private static void trackJump(GameCanvas game) throws InterruptedException {
      lowestY = game.playerY;
      while (game.jumping) {
         lowestY = Math.min(lowestY, game.playerY);
         Thread.sleep(5);
      }
   }

   @Test
   public void walkJumpFallAndStayInsideTheMap() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.quietGuards();
      Host.waitFor("standing on the floor", () -> game.playerY == 173 && !game.jumping, 2000);
      Host.hold(52, "facing left", () -> game.facing == 3);
      Host.frames(3);
      // After facing left and three more frames, the player is clamped at x 0.
      assertEquals("the left bound", 0, game.playerX);
      Host.hold(54, "walking right", () -> game.playerX > 40);
      assertEquals(4, game.facing);
      // 2 jumps straight up 45 px and lands where it started
      Host.place(200, 173);
      int x = game.playerX;
      Host.press(50);
      trackJump(game);
      // The straight jump peaks 45 px above the floor at 173, which is y 128.
      assertEquals(173 - 45, lowestY);
      assertEquals(x, game.playerX);
      assertEquals(173, game.playerY);
      // 3 jumps to the right; a second press in the air jumps again
      Host.press(51);
      Host.waitFor("the top of the jump", () -> game.verticalSpeed <= 0, 2000);
      Host.press(51);
      trackJump(game);
      assertTrue(lowestY < 173 - 45);
      assertTrue(game.playerX > x + 40);
      x = game.playerX;
      // Key 49 jumps left, so the landing x ends below the start x.
      Host.press(49);
      Host.landed();
      assertTrue(game.playerX < x);
      // off the edge of the wall top, the player falls to the floor
      Host.place(600, 125);
      assertFalse(game.jumping);
      Host.hold(52, "falling off the wall", () -> game.jumping);
      Host.landed();
      assertEquals(173, game.playerY);
      Host.place(1230, 173);
      // The right bound is 80 * 16 - 32 = 1248, and three more frames of holding keep it there.
      Host.hold(54, "the right bound", () -> game.playerX == 80 * 16 - 32);
      Host.frames(2);
      assertEquals(80 * 16 - 32, game.playerX);
   }

   @Test
   public void hangFromTheLedgeShimmyDropAndClingToTheWall() throws Exception {
      GameCanvas game = Host.start();
      Host.newGame();
      Host.quietGuards();
      Host.place(70, 173);
      Host.press(50);
      Host.waitFor("hanging", () -> game.hanging, 2000);
      // Hanging puts the player at 8 * 16 + 11 = 139.
      assertEquals(8 * 16 + 11, game.playerY);
      Host.frames(2);
      int x = game.playerX;
      Host.hold(54, "shimmy", () -> game.playerX > x + 3);
      assertTrue(game.hanging);
      Host.press(56);
      Host.waitFor("let go of the ledge", () -> !game.hanging, 2000);
      Host.waitFor("dropped to the floor", () -> game.playerY == 173 && !game.jumping, 2000);
      // a side jump into the wall clings; a jump leaves it and a second one gets over it
      Host.place(560, 173);
      Host.press(51);
      Host.waitFor("clinging", () -> game.onWall, 2000);
      int clingY = game.playerY;
      // Five frames with y unchanged show that clinging stops gravity.
      Host.frames(5);
      assertEquals("no fall while clinging", clingY, game.playerY);
      Host.press(50);
      Host.waitFor("jumping off the wall", () -> game.jumping && !game.onWall, 2000);
      Host.waitFor("the top of the jump", () -> game.verticalSpeed <= 0, 2000);
      Host.press(51);
      Host.landed();
      // The wall's far side is at 38 * 16 = 608, measured from playerX + 14.
      assertTrue("over the wall", game.playerX + 14 >= 38 * 16);
   }
}
