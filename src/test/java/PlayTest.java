import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlayTest {
  @BeforeAll
  static void startTheGame() {
    Phone.start();
  }

  /** Each test plays a fresh level 0, left through Pause and Menu, with one enemy left. */
  @BeforeEach
  void newLevel() {
    if (Phone.on("SCREEN_GAME")) {
      Phone.command("Pause");
      Phone.moveTo(3);
      Phone.command("Select");
    }
    Phone.newGame();
    Phone.killEnemiesBut(1);
  }

  @Test
  void playerMovesWallsStopItCameraFollowsAndItsBulletHits() {
    GameState player = Phone.player();
    GameState enemy = Phone.units()[1];
    enemy.locX = 16 * 18;
    enemy.locY = 16 * 17;
    player.life = 20;

    int right = Phone.canvas.getKeyCode(Canvas.RIGHT);
    Phone.access().keyPressed(right);
    Phone.waitFor("the player right of the screen's middle", () -> player.locX > 100);
    Phone.access().keyReleased(right);
    Phone.sleep(80);
    assertEquals(88, (int) Phone.get("offsetX"), "the camera follows");

    Phone.hold(Phone.canvas.getKeyCode(Canvas.UP), 400);
    assertEquals(14, player.locY, "the top wall stops the player");
    assertFalse(player.moving);

    // an enemy right of the player, facing away: the player turns and shoots it
    Phone.hold(Phone.canvas.getKeyCode(Canvas.RIGHT), 30);
    int x = player.locX;
    enemy.direction = 3;
    enemy.locY = player.locY;
    enemy.locX = x + 24;
    enemy.life = 2;
    int score = player.score;
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("the hit", () -> enemy.exploding);
    assertEquals(1, enemy.life);
    assertEquals(score + 50, player.score, "half the enemy's score for one of its two lives");
  }

  @Test
  void anEnemyInLineFiresAndTheBulletCostsThePlayerALife() {
    GameState player = Phone.player();
    GameState enemy = Phone.enemyInLine();
    Phone.waitFor("the enemy's shot", () -> player.life == 2);
    assertEquals(0, player.score);
    assertEquals(100, enemy.score);
  }

  @Test
  void bulletsThatMeetCancel() {
    GameState player = Phone.player();
    GameState enemy = Phone.enemyInLine();
    Phone.waitFor("the enemy's shot", () -> !enemy.shotFree);
    // the player faces down, at the enemy
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("both bullets gone", () -> enemy.shotFree && player.shotFree);
    assertEquals(3, player.life);
    assertEquals(1, enemy.life);
  }

  @Test
  void contactHurtsBoth() {
    GameState player = Phone.player();
    GameState enemy = Phone.units()[1];
    enemy.life = 2;
    enemy.locX = player.locX;
    enemy.locY = player.locY;
    Phone.waitFor("contact", () -> enemy.life < 2);
    assertEquals(2, player.life);
    assertEquals(50, player.score);
    assertFalse(enemy.dead);
  }

  @Test
  void aPickupGivesALife() {
    GameState player = Phone.player();
    Vector2 cup = ((Vector2[]) Phone.get("cups"))[0];
    Phone.units()[1].locY = 16 * 17;
    cup.x = player.locX;
    cup.y = player.locY;
    Phone.waitFor("the pickup", () -> cup.exist);
    assertEquals(4, player.life);
  }
}
