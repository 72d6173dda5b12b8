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
    Phone.frameEnd();
    enemy.locX = 16 * 18;
    enemy.locY = 16 * 17;
    player.life = 20;

    int right = Phone.canvas.getKeyCode(Canvas.RIGHT);
    Phone.keyDown(right);
    Phone.waitFor("the player right of the screen's middle", () -> player.locX > 100);
    Phone.keyUp(right);
    Phone.sleep(80);
    assertEquals(88, (int) Phone.get("offsetX"), "the camera follows");

    Phone.hold(Phone.canvas.getKeyCode(Canvas.UP), 400);
    assertEquals(14, player.locY, "the top wall stops the player");
    assertFalse(player.moving);

    // the player turns right and fires; an enemy put ahead of the bullet, facing away, is hit
    // before it can turn and fire back
    int score = player.score;
    int fire = fireRight();
    enemy.direction = 3;
    enemy.locY = player.locY;
    enemy.locX = player.shotX + 16;
    enemy.life = 2;
    Phone.keyUp(fire);
    Phone.waitFor("the hit", () -> enemy.exploding);
    assertEquals(1, enemy.life);
    assertEquals(score + 50, player.score, "half the enemy's score for one of its two lives");
  }

  /**
   * The player turns right and fires, FIRE still held; the test goes on at the end of the frame
   * that fired. Gives FIRE's key code.
   */
  static int fireRight() {
    Phone.hold(Phone.canvas.getKeyCode(Canvas.RIGHT), 30);
    int fire = Phone.canvas.getKeyCode(Canvas.FIRE);
    Phone.keyDown(fire);
    Phone.waitFor("the player's shot", () -> !Phone.player().shotFree);
    Phone.frameEnd();
    return fire;
  }

  @Test
  void aBulletFliesOnAsFiredWhenThePlayerTurns() {
    GameState player = Phone.player();
    GameState enemy = Phone.units()[1];
    int fire = fireRight();
    // the enemy stands just past where the bullet stops, in reach of the front of a bullet flying
    // right only; a bullet of its own, far off, keeps it still
    enemy.direction = 3;
    enemy.locY = player.locY;
    enemy.locX = player.shotEndX + 3;
    enemy.life = 2;
    enemy.shotFree = false;
    enemy.shotDirection = 0;
    enemy.shotY = -1000;
    enemy.shotEndY = -100000;
    Phone.keyUp(fire);
    Phone.hold(Phone.canvas.getKeyCode(Canvas.LEFT), 30);
    Phone.waitFor("the bullet's end", () -> player.shotFree);
    Phone.frameEnd();
    assertEquals(2, player.direction, "the player turned");
    assertEquals(1, enemy.life);
  }

  @Test
  void theMapsEdgesStopThePlayerAsAWallWould() {
    GameState player = Phone.player();
    byte[][] map = (byte[][]) Phone.get("map");
    int width = (int) Phone.get("mapPixelWidth");
    Phone.frameEnd();
    Phone.units()[1].locY = 16 * 17;
    player.life = 20;
    // the player's row opened from edge to edge
    for (int col = 0; col < map[0].length; col++) {
      map[(player.locY + 2) / 16][col] = 0;
      map[(player.locY + 14) / 16][col] = 0;
    }
    player.locX = width - 40;
    int right = Phone.canvas.getKeyCode(Canvas.RIGHT);
    Phone.keyDown(right);
    Phone.waitFor("the right edge", () -> player.locX >= width - 20 && !player.moving);
    Phone.keyUp(right);
    assertEquals(width - 16, player.locX);

    Phone.frameEnd();
    player.locX = 20;
    int left = Phone.canvas.getKeyCode(Canvas.LEFT);
    Phone.keyDown(left);
    Phone.waitFor("the left edge", () -> player.locX <= 0 && !player.moving);
    Phone.keyUp(left);
    assertEquals(-2, player.locX, "2 pixels in, as into a wall");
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
    // the player faces down, at the enemy, and fires while the enemy takes aim: unless the two
    // bullets meet, the enemy's costs the player a life and the player's kills the enemy
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("both bullets gone", () -> enemy.shotFree && player.shotFree);
    assertEquals(3, player.life);
    assertEquals(1, enemy.life);
  }

  @Test
  void contactHurtsBoth() {
    GameState player = Phone.player();
    GameState enemy = Phone.units()[1];
    Phone.frameEnd();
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
    Vector2 pickup = ((Vector2[]) Phone.get("pickups"))[0];
    Phone.frameEnd();
    Phone.units()[1].locY = 16 * 17;
    pickup.x = player.locX;
    pickup.y = player.locY;
    Phone.waitFor("the pickup", () -> pickup.taken);
    assertEquals(4, player.life);
  }
}
