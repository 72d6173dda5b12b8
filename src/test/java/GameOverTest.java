/*
 * Loses a game at zero points, where any key leads to Failed! and no Pause command remains. It
 * then restarts from a level and score planted in record 1, and loses again, so the 300 points go
 * to name entry.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class GameOverTest {
  @Test
  void gameOverAnyKeyFailedWithRestartOrNameEntryForATopTenScore() throws Exception {
    Phone.start();
    Phone.newGame();
    Phone.loseLastLife();
    assertNull(Phone.find("Pause"));
    // no score: any key shows Failed! with Restart and Menu
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("Failed!", () -> Phone.on("SCREEN_LEVEL_END"));
    // levelEnd 0 is the Failed! case; LevelClearTest sees 2 for a cleared level.
    assertEquals(0, (byte) Phone.get("levelEnd"));
    assertNotNull(Phone.find("Menu"));

    // Restart takes the saved level and score
    Phone.setRecord(1, "2,300");
    Phone.command("Restart");
    Phone.playing("level 2");
    assertEquals(2, (byte) Phone.get("level"));
    assertEquals(300, Phone.player().score);

    Phone.loseLastLife();
    Phone.press(Phone.canvas.getKeyCode(Canvas.LEFT));
    Phone.waitFor("name entry", () -> Phone.on("SCREEN_HALL_OF_FAME"));
    assertTrue(GameCanvas.topRanks.startsWith("300 : "));
  }
}
