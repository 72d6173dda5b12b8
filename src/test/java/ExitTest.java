/*
 * Checks that Exit Game, menu row 7, ends the running MIDlet: the host's current MIDlet changes
 * and its launcher offers a Start command.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExitTest {
  @Test
  void exitGameEndsTheMidletAndTheHostShowsItsLauncher() throws Exception {
    Phone.start();
    javax.microedition.midlet.MIDlet game = org.microemu.MIDletBridge.getCurrentMIDlet();
    Phone.menu(7);
    Phone.waitFor("the launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game);
    assertNotNull(Phone.find("Start"));
  }
}
