/*
 * Reads the internet ranking, menu row 3, from a local score server, from a server that replies
 * without a length, and with no server listening. The game starts once for the class, and each
 * test leaves through Back to the menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InternetRankingTest {
  @BeforeAll
  static void startTheGame() {
    Phone.start();
  }

  @Test
  void showsTheUploadedScoresRankedWithNamesCutToFiveEvenNamesHoldingRank() throws Exception {
    ScoreServer server = Phone.serve();
    try {
      Phone.upload("alexander", 900);
      Phone.upload("bob", 1200);
      Phone.upload("cy", 300);
      Phone.upload("frank", 500);
      Phone.menu(3);
      assertTrue(Phone.on("SCREEN_RANKING"));
      Phone.waitFor("the ranking", () -> GameCanvas.topRankStrings.length() > 0);
      // Entries are ordered by score, highest first, and names are upper-cased and cut to five
      // letters.
      assertEquals("1200 : BOB,900 : ALEXA,500 : FRANK,300 : CY,", GameCanvas.topRankStrings);
      assertEquals(4, GameCanvas.rankCount);
      Phone.command("Back");
      Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    } finally {
      server.stop();
    }
  }

  @Test
  void readsARankingSentWithoutItsLength() throws Exception {
    // Lines of RANK, SCORE and USER separated by carriage returns become one entry.
    HttpServer server = Phone.serveWithoutLength("RANK=1\rSCORE=1200\rUSER=BOB\r");
    try {
      Phone.menu(3);
      Phone.waitFor("the ranking", () -> GameCanvas.topRankStrings.length() > 0);
      assertEquals("1200 : BOB,", GameCanvas.topRankStrings);
      Phone.command("Back");
      Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void withTheServerDownShowsTheWholeHelpMessage() throws Exception {
    // Starting and then stopping a server leaves the proxy pointing at a closed port, so the
    // request fails.
    Phone.serve().stop();
    Phone.menu(3);
    Phone.waitFor("the help message", () -> GameCanvas.topRankStrings.startsWith("Please"));
    // twelve lines, seven shown: the last one, help., scrolls into view
    assertEquals(12, GameCanvas.rankCount);
    for (int i = 0; i < 6; i++) {
      Phone.pressAction(Canvas.DOWN);
    }
    // Six DOWN presses stop at 5: 12 lines minus 7 shown.
    assertEquals(5, (byte) Phone.get("topRankPointer"));
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
  }
}
