/*
 * Five tests run in name order on one MIDlet. Test a checks the launch itself: state 0, then the
 * splash image, the intro in state 9, and a confirm that skips to the menu (state 2). The later
 * tests return to the menu with Host.menu and open settings (item 2), help (3) and about (4). Each
 * of those pages shows in state 6 and goes back to state 2 on -22.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import src.Midlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @Test
   public void a_launchShowsSplashTitleAndIntroAndConfirmSkipsToTheMenu() throws Exception {
      GameCanvas game = Host.start();
      // Holds only when this is the first Host.start in the JVM, since start hands back the
      // running canvas otherwise.
      assertEquals(0, GameState.current);
      Host.waitFor("the splash", () -> game.splashImage != null, 3000);
      Host.waitState(9);
      assertNotNull(game.introImages);
      Host.frames(5);
      Host.press(53);
      Host.waitState(2);
      assertEquals(0, game.menuCursor);
   }

   @Test
   public void b_menuCursorMovesWithKeysAndTaps() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      // From item 0, 52 wraps to item 5; two presses of 54 then go 5, 0, 1, so moving right wraps
      // as well.
      Host.press(52);
      Host.waitFor("the cursor on the last item", () -> game.menuCursor == 5, 2000);
      Host.press(54);
      Host.press(54);
      Host.waitFor("the cursor on item 1", () -> game.menuCursor == 1, 2000);
      // a tap on another item selects it, a tap on the selected one opens it
      Host.tap(15 + 3 * 35 + 10, 170);
      Host.waitFor("the tapped item selected", () -> game.menuCursor == 3, 2000);
      assertEquals(2, GameState.current);
      Host.tap(15 + 3 * 35 + 10, 170);
      Host.waitState(6);
      Host.press(-22);
      Host.waitState(2);
   }

   @Test
   public void c_settingsShowAndToggleTheSound() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      Host.choose(2);
      Host.waitState(6);
      // The screen is captured with the sound on so that the redraw after the toggle can be
      // detected as a change.
      int[] on = Host.screen();
      assertTrue(Midlet.soundOn);
      Host.press(-21);
      Host.waitFor("the sound off", () -> !Midlet.soundOn, 2000);
      Host.waitFor("the page shows the new setting", () -> !java.util.Arrays.equals(on, Host.screen()), 2000);
      Host.press(-21);
      Host.waitFor("the sound on", () -> Midlet.soundOn, 2000);
      Host.press(-22);
      Host.waitState(2);
      // Leaving settings puts the menu cursor back on item 0.
      assertEquals(0, game.menuCursor);
   }

   @Test
   public void d_helpScrollsWithKeysAndTaps() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      Host.choose(3);
      Host.waitState(6);
      Host.waitFor("the text laid out", () -> game.textLineCount > 0, 3000);
      assertTrue(game.textScrollable);
      Host.press(56);
      Host.press(56);
      // Each 56 scrolls one line down and 50 one line up, so the index goes 0, 1, 2, then back to
      // 1.
      Host.waitFor("scrolled down", () -> game.textScrollIndex == 2, 2000);
      Host.press(50);
      Host.waitFor("scrolled up", () -> game.textScrollIndex == 1, 2000);
      // x = (240 + 176) / 2 - 4 = 204, a column in the strip between 176 and the 240-px screen
      // edge, where taps above and below the thumb page the text.
      int x = (240 + 176) / 2 - 4;
      Host.tap(x, 200);
      Host.waitFor("a tap below the thumb scrolls down", () -> game.textScrollIndex == 2, 2000);
      Host.tap(x, 5);
      Host.waitFor("a tap above the thumb scrolls up", () -> game.textScrollIndex == 1, 2000);
      Host.press(-22);
      Host.waitState(2);
   }

   @Test
   public void e_aboutPageGoesBack() throws Exception {
      GameCanvas game = Host.game;
      Host.menu();
      Host.choose(4);
      Host.waitState(6);
      // The page keeps the cursor on the item that opened it.
      assertEquals(4, game.menuCursor);
      Host.press(53);
      Host.frames(2);
      assertEquals("confirm does nothing here", 6, GameState.current);
      Host.press(-22);
      Host.waitState(2);
   }
}
