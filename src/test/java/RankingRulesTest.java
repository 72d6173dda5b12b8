import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local top ten: sorted insert, replace in place, and who may enter it. */
class RankingRulesTest {
  static final String TEN = "1000 : P10,900 : P9,800 : P8,700 : P7,600 : P6,500 : P5,400 : P4,"
      + "300 : P3,200 : P2,100 : P1,";

  @BeforeAll
  static void startTheGame() {
    Phone.start();
  }

  private static String insert(String list, int score) {
    GameState player = new GameState();
    player.score = score;
    Phone.set("units", new GameState[] {player});
    GameCanvas.topRanks = list;
    Phone.call("insertRanking", score + " : X");
    return GameCanvas.topRanks;
  }

  @Test
  void insertKeepsScoreOrderWithEqualScoresAboveAndAFullListDropsItsLast() {
    assertEquals("200 : X,", insert("", 200));
    assertEquals("300 : AB,200 : CD,200 : X,", insert("300 : AB,200 : CD,", 200));
    assertEquals(2, (byte) Phone.get("rankPointer"));
    assertEquals("300 : AB,250 : X,200 : CD,", insert("300 : AB,200 : CD,", 250));
    assertEquals("500 : X,300 : AB,", insert("300 : AB,", 500));
    assertEquals(0, (byte) Phone.get("rankPointer"));
    assertEquals("1500 : X," + TEN.substring(0, TEN.length() - "100 : P1,".length()),
        insert(TEN, 1500));
    String middle = insert(TEN, 650);
    assertTrue(middle.startsWith("1000 : P10,900 : P9,800 : P8,700 : P7,650 : X,600 : P6,"));
    assertTrue(middle.endsWith(",200 : P2,"));
  }

  @Test
  void replaceRewritesOnlyTheEntryAtThePointer() {
    String[] expected = {"300 : XY,250 : B,200 : C,", "300 : A,250 : XY,200 : C,",
        "300 : A,250 : B,200 : XY,"};
    for (byte pointer = 0; pointer < 3; pointer++) {
      GameCanvas.topRanks = "300 : A,250 : B,200 : C,";
      Phone.set("rankPointer", pointer);
      Phone.call("replaceRanking", expected[pointer].split(",")[pointer]);
      assertEquals(expected[pointer], GameCanvas.topRanks);
    }
  }

  @Test
  void aFullListTakesOnlyAScoreAboveItsLowest() throws Exception {
    Phone.setRecord(2, TEN);
    Phone.menu(2);
    Phone.command("Back");
    Phone.newGame();
    Phone.player().score = 100;
    Phone.loseLastLife();
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("Failed!", () -> Phone.on("SCREEN_LEVEL_END"));

    Phone.command("Restart");
    Phone.playing("play");
    Phone.player().score = 101;
    Phone.loseLastLife();
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("name entry", () -> Phone.on("SCREEN_HALL_OF_FAME"));
    Phone.command("OK");
    Phone.waitFor("Failed!", () -> Phone.on("SCREEN_LEVEL_END"));
    assertEquals(TEN.replace("100 : P1,", "101 : ,"), Phone.record(2));
  }
}
