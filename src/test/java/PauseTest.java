/*
 * Pauses a running level and checks that play stops, that Options opened from Pause row 1 returns
 * to Pause, and that Back resumes the same player where it was. Pause row 0 reloads the saved
 * level with a new player, and row 3 goes to the menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class PauseTest {
  @Test
  void pauseOffersItsRowsAndBackResumesWhereItStopped() throws Exception {
    Phone.start();
    Phone.newGame();
    Phone.killEnemiesBut(1);
    // Moves the one enemy left down to tile row 17, away from the player's path.
    Phone.units()[1].locY = 16 * 17;
    GameState player = Phone.player();
    // Nine lives, so a resume can be told from a reload, which gives three.
    player.life = 9;
    Phone.hold(Phone.canvas.getKeyCode(Canvas.RIGHT), 300);
    Phone.command("Pause");
    assertTrue(Phone.on("SCREEN_PAUSE"));
    int x = player.locX;
    Phone.sleep(200);
    assertEquals(x, player.locX, "play stops while paused");

    Phone.moveTo(1);
    Phone.command("Select");
    Phone.waitFor("Options", () -> Phone.on("SCREEN_OPTIONS"));
    Phone.command("Back");
    Phone.waitFor("the pause list", () -> Phone.on("SCREEN_PAUSE"));
    assertEquals(1, (byte) Phone.get("selectRow"));

    Phone.command("Back");
    Phone.playing("play");
    assertSame(player, Phone.player());
    assertEquals(x, player.locX);
    assertEquals(9, player.life);

    // Restart reloads the saved level and score
    Phone.command("Pause");
    Phone.moveTo(0);
    Phone.command("Select");
    Phone.waitFor("the level again", () -> Phone.on("SCREEN_GAME") && Phone.player() != player);
    assertEquals(16, Phone.player().locX);
    assertEquals(3, Phone.player().life);

    Phone.command("Pause");
    Phone.moveTo(3);
    Phone.command("Select");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
  }
}
