/*
 * Opens About and Help from the menu, and Help from the Pause list. It checks that About scrolls
 * only within its bounds and that Back returns to the screen it came from with the same row
 * highlighted.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class HelpAboutTest {
  @Test
  void helpAndAboutScrollAndBackReturnsToMenuOrPause() {
    Phone.start();
    Phone.menu(6);
    Phone.waitFor("About", () -> Phone.on("SCREEN_ABOUT"));
    // nine lines, seven shown: DOWN scrolls twice, then stops
    for (int i = 0; i < 3; i++) {
      Phone.pressAction(Canvas.DOWN);
    }
    // Three DOWN presses stop at a first shown line of 2: 9 lines minus 7 shown.
    assertEquals(2, ((byte[]) Phone.get("displayRows"))[0]);
    Phone.pressAction(Canvas.UP);
    assertEquals(1, ((byte[]) Phone.get("displayRows"))[0]);
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    assertEquals(6, (byte) Phone.get("selectRow"));

    Phone.menu(5);
    Phone.waitFor("Help", () -> Phone.on("SCREEN_HELP"));
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));

    Phone.newGame();
    Phone.command("Pause");
    Phone.moveTo(2);
    Phone.command("Select");
    Phone.waitFor("Help", () -> Phone.on("SCREEN_HELP"));
    Phone.command("Back");
    Phone.waitFor("the pause list", () -> Phone.on("SCREEN_PAUSE"));
    // Back from Help returns to Pause with row 2, Help, still highlighted.
    assertEquals(2, (byte) Phone.get("selectRow"));
  }
}
