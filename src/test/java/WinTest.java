import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WinTest {
  @Test
  void clearingLevelFiveOpensNameEntryThenYouHaveWinnedWithNewGame() throws Exception {
    Phone.start();
    winWith("5,500");
    assertEquals(1, (byte) Phone.get("levelEnd"));
    assertEquals("500 : ,", Phone.record(2));

    Phone.command("New Game");
    Phone.waitFor("level 0", () -> Phone.on("SCREEN_GAME") && Phone.units().length == 4);
    assertEquals(0, (byte) Phone.get("level"));
    assertEquals("0,0", Phone.record(1));

    // a win below every entry of a full top ten takes the tenth place
    Phone.command("Pause");
    Phone.moveTo(3);
    Phone.command("Select");
    Phone.menuReady();
    Phone.setRecord(2, RankingRulesTest.TEN);
    winWith("5,50");
    assertEquals(RankingRulesTest.TEN.replace("100 : P1,", "50 : ,"), Phone.record(2));
  }

  /** Continues level 5 with this saved progress, clears it and takes name entry's OK. */
  static void winWith(String progress) throws Exception {
    Phone.setRecord(1, progress);
    Phone.menu(5);
    Phone.command("Back");
    Phone.menu(0);
    Phone.playing("level 5");
    assertEquals(4, Phone.units()[1].type, "the boss");
    Phone.killEnemiesBut(0);
    Phone.waitFor("name entry", () -> Phone.on("SCREEN_HALL_OF_FAME"));
    Phone.command("OK");
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END"));
  }
}
