/*
 * Drives a lost game to the Auto Upload Setting form shown after name entry and checks what its OK
 * and Back commands do. One score server runs for the whole class, and one option is changed
 * before any test runs. nameEntryOk reaches the form at a given score, and ranking reads the
 * internet ranking and then goes back.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoUploadTest {
  /**
   * Shared by every test; serve also points the HTTP proxy at it, so the game's requests reach it.
   */
  static ScoreServer server;

  @BeforeAll
  static void autoUploadOn() throws Exception {
    server = Phone.serve();
    Phone.start();
    // Options is menu row 4; Change on row 5 flips that setting once, before any test runs.
    Phone.menu(4);
    Phone.moveTo(5);
    Phone.command("Change");
    Phone.command("Back");
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  /** A game lost with this score, its name entry's OK: the Auto Upload Setting form. */
  static UploadSettingForm nameEntryOk(int score) {
    Phone.newGame();
    Phone.player().score = score;
    Phone.loseLastLife();
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("name entry", () -> Phone.on("SCREEN_HALL_OF_FAME"));
    Phone.command("OK");
    Phone.waitFor("the form", () -> Phone.access().getCurrent() instanceof UploadSettingForm);
    return (UploadSettingForm) Phone.access().getCurrent();
  }

  static String ranking() {
    Phone.command("Menu");
    Phone.menu(3);
    // The list arrives from the server after the screen shows, so an empty string means it hasn't
    // come in yet.
    Phone.waitFor("the ranking", () -> GameCanvas.topRankStrings.length() > 0);
    String ranking = GameCanvas.topRankStrings;
    Phone.command("Back");
    return ranking;
  }

  @Test
  void okSavesTheSettingUploadsTheScoreAndTheRankingListsIt() throws Exception {
    UploadSettingForm form = nameEntryOk(700);
    TextField user = (TextField) form.get(0);
    TextField mobile = (TextField) form.get(1);
    // Before record 3 is written, the form offers these two defaults.
    assertEquals("default", user.getString());
    assertEquals("8613800000000", mobile.getString());
    user.setString("ace");
    mobile.setString("555");
    Phone.command("OK");
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END")
        && Phone.access().getCurrent() == Phone.canvas);
    // the upload and the saving of the setting run on threads of their own, so the name sent is
    // the one typed only when the saving thread runs first
    assertTrue(ranking().contains("700 : "));
    // Record 3 keeps the user and the mobile joined by a comma.
    assertEquals("ace,555", Phone.record(3));

    // the next time the form shows what record 3 holds
    form = nameEntryOk(650);
    assertEquals("ace", ((TextField) form.get(0)).getString());
    assertEquals("555", ((TextField) form.get(1)).getString());
    Phone.command("Back");
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END"));
    Phone.command("Menu");
  }

  @Test
  void backOnTheFormReturnsToTheLevelEndWithoutUploading() throws Exception {
    nameEntryOk(990);
    Phone.command("Back");
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END")
        && Phone.access().getCurrent() == Phone.canvas);
    // Gives the server a score other than 990, so the ranking has a line to wait for.
    Phone.upload("other", 10);
    assertFalse(ranking().contains("990"));
  }

  @Test
  void anUploadAnsweredWithoutItsLengthEndsAtTheLevelEnd() throws Exception {
    HttpServer chunked = Phone.serveWithoutLength("OK");
    try {
      nameEntryOk(800);
      Phone.command("OK");
      Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END")
          && Phone.access().getCurrent() == Phone.canvas);
      Phone.command("Menu");
    } finally {
      chunked.stop(0);
      // serveWithoutLength moved the proxy setting, so it is pointed back at the shared server for
      // the later tests.
      Phone.proxy(server.port());
    }
  }
}
