/*
 * Plants ten local scores in record 2, opens High Score from menu row 2, and checks the list it
 * reads, its scrolling and Back.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class HighScoreTest {
  @Test
  void showsTheLocalTopTenScrollingAndBackToTheMenu() throws Exception {
    Phone.start();
    String ten = "";
    for (int i = 10; i > 0; i--) {
      // Builds entries from 1000 : P10 down to 100 : P1, each one ending in a comma.
      ten += i * 100 + " : P" + i + ",";
    }
    Phone.setRecord(2, ten);
    Phone.menu(2);
    Phone.waitFor("High Score", () -> Phone.on("SCREEN_SCORE_LIST"));
    assertEquals(ten, GameCanvas.topRanks);
    // ten entries, seven rows: the window scrolls three times
    for (int i = 0; i < 5; i++) {
      Phone.pressAction(Canvas.DOWN);
    }
    // Five DOWN presses stop at 3: 10 entries minus 7 rows.
    assertEquals(3, (byte) Phone.get("rankPointer"));
    Phone.pressAction(Canvas.UP);
    assertEquals(2, (byte) Phone.get("rankPointer"));
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
  }
}
