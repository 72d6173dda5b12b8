import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContinueTest {
  @Test
  void continueResumesTheSavedLevelAndScoreAfterARestart() throws Exception {
    Phone.start();
    Phone.newGame();
    Phone.player().score = 120;
    Phone.killEnemiesBut(0);
    Phone.command("Next Level");
    Phone.waitFor("level 1", () -> Phone.on("SCREEN_GAME"));
    Phone.command("Pause");
    Phone.moveTo(3);
    Phone.command("Select");

    Phone.restart();
    assertEquals(0, (byte) Phone.get("firstRow"));
    Phone.menu(0);
    Phone.waitFor("play", () -> Phone.on("SCREEN_GAME"));
    assertEquals(1, (byte) Phone.get("level"));
    assertEquals(120, Phone.player().score);
  }
}
