//This class contains objects that keep game state information.
public class GameState {
  int scoreX;
  int scoreY;
  byte lives;
  byte level;
  byte stage;
  byte speed;
  byte shots;
  int enemies;
  boolean paused = false;
  boolean gameOver = false;
  boolean soundOn = false;
  boolean won = false;
  byte phase;
  int timer;
  int bonus;
  int combo;

  int kills;
  boolean running = true;
  boolean sfxOn = false;

  /**
   * Counters start at zero, and the game starts with running set to true.
   */
  int tick = 0;
  int wave = 0;
  byte flags = 0;

  public GameState() {}

}
