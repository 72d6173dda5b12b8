import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InternetRankingTest {
  @BeforeAll
  static void startTheGame() {
    Phone.start();
  }

  @Test
  void showsTheUploadedScoresRankedWithNamesCutToFive() throws Exception {
    ScoreServer server = Phone.serve();
    try {
      Phone.upload("alexander", 900);
      Phone.upload("bob", 1200);
      Phone.upload("cy", 300);
      Phone.menu(3);
      assertTrue(Phone.on("SCREEN_RANKING"));
      Phone.waitFor("the ranking", () -> GameCanvas.topRankStrings.length() > 0);
      assertEquals("1200 : BOB,900 : ALEXA,300 : CY,", GameCanvas.topRankStrings);
      assertEquals(3, GameCanvas.rankCount);
      Phone.command("Back");
      Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    } finally {
      server.stop();
    }
  }

  @Test
  void withTheServerDownShowsTheWholeHelpMessage() throws Exception {
    Phone.serve().stop();
    Phone.menu(3);
    Phone.waitFor("the help message", () -> GameCanvas.topRankStrings.startsWith("Please"));
    // twelve lines, seven shown: the last one, help., scrolls into view
    assertEquals(12, GameCanvas.rankCount);
    for (int i = 0; i < 6; i++) {
      Phone.pressAction(Canvas.DOWN);
    }
    assertEquals(5, (byte) Phone.get("topRingRank"));
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
  }
}
