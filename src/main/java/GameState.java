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

  // One unit of a level, as GameCanvas keeps it in units[]; units[0] is the player.
  int locX;
  int locY;
  byte team;
  byte type;
  byte skin;
  byte direction;
  byte life;
  int score;
  boolean dead = false;
  boolean exploding = false;
  byte blastFrame = 0;
  boolean moving = false;
  boolean waited = false;
  int waitTicks = 0;
  int contactTicks = 0;
  // True while no bullet of this unit is in flight.
  boolean shotFree = true;
  int shotX;
  int shotY;
  int shotEndX;
  int shotEndY;
  byte shotDirection;

  public GameState() {}

}
