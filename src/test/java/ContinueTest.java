/*
 * Saves progress by clearing level 0 with 120 points and quitting from Pause row 3. It then
 * restarts the MIDlet on the same record store and checks that Continue, now the first row,
 * resumes level 1 at 120.
 */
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
    Phone.playing("level 1");
    Phone.command("Pause");
    Phone.moveTo(3);
    Phone.command("Select");

    Phone.restart();
    assertEquals(0, (byte) Phone.get("firstRow"));
    Phone.menu(0);
    Phone.playing("play");
    assertEquals(1, (byte) Phone.get("level"));
    assertEquals(120, Phone.player().score);
  }
}
