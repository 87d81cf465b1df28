/*
 * Confirms the last menu item, index 5, and checks that the bridge's current MIDlet changes from
 * the one captured before the choice.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void theLastMenuItemEndsTheMidlet() throws Exception {
      Host.menu();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      Host.choose(5);
      Host.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
