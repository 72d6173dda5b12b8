/*
 * Clears level 0 with 250 points by taking every enemy out, then checks the level end (levelEnd
 * 2). Next Level must save 1,250 in record 1 and start level 1 with five units and the score
 * carried.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LevelClearTest {
  @Test
  void lastEnemyDeadWellDoneNextLevelSavesAndCarriesTheScore() throws Exception {
    Phone.start();
    Phone.newGame();
    Phone.player().score = 250;
    Phone.killEnemiesBut(0);
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END"));
    assertEquals(2, (byte) Phone.get("levelEnd"));
    assertNotNull(Phone.find("Menu"));

    Phone.command("Next Level");
    Phone.playing("play");
    assertEquals("1,250", Phone.record(1));
    assertEquals(1, (byte) Phone.get("level"));
    assertEquals(250, Phone.player().score);
    assertEquals(5, Phone.units().length);
  }
}
