import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GalaxyWar in MicroEmulator's headless host the way the README does, then
 * plays it as a user would, with key presses and soft-key commands, and reads what the game keeps.
 * Each test class runs in its own JVM (see pom.xml), so each gets a fresh host and record store.
 */
final class Phone {
  static GameCanvas canvas;

  /** Starts the MIDlet and waits for the menu. */
  static GameCanvas start() {
    launch();
    waitFor("the menu", () -> GameCanvas.display != null
        && GameCanvas.display.getCurrent() instanceof GameCanvas && on("SCREEN_MENU"));
    canvas = (GameCanvas) GameCanvas.display.getCurrent();
    menuReady();
    return canvas;
  }

  /** Starts the MIDlet as the README's headless start does, without waiting. */
  static void launch() {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GalaxyWar"});
  }

  /** Paints the current screen into an image, as the host does, and reads one pixel (0xRRGGBB). */
  static int pixel(int x, int y) {
    javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 176);
    canvas.paint(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Exit Game from the menu, then the host starts GalaxyWar again on the same record store. */
  static void restart() {
    GameCanvas old = canvas;
    menu(7);
    waitFor("the launcher", () -> !(access().getCurrent() instanceof GameCanvas));
    ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("the new menu", () -> GameCanvas.display.getCurrent() instanceof GameCanvas
        && GameCanvas.display.getCurrent() != old);
    canvas = (GameCanvas) GameCanvas.display.getCurrent();
    menuReady();
  }

  /**
   * toMenu shows the menu before it reads record 1 for Continue, and the frame's end adds Select:
   * from then on the game leaves the record store alone.
   */
  static void menuReady() {
    waitFor("the menu", () -> on("SCREEN_MENU") && find("Select") != null);
  }

  /** Starts the score server stand-in and points the JVM's HTTP proxy setting at it. */
  static ScoreServer serve() throws Exception {
    ScoreServer server = new ScoreServer(0);
    proxy(server.port());
    return server;
  }

  /** A server that answers every request with this text and no Content-Length: it is chunked. */
  static HttpServer serveWithoutLength(String text) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(text.getBytes());
      }
    });
    server.start();
    proxy(server.getAddress().getPort());
    return server;
  }

  static void proxy(int port) {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  /** Another player's upload, sent to the game's own URL through the same setting. */
  static void upload(String user, int score) throws Exception {
    java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
        new java.net.URL("http://scores.games.example:80/mgpp/UploadScore").openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.getOutputStream().write(("gameid=YOUR_GAME_ID&userid=" + user + "&mobile=1&score=" + score
        + "&time=0").getBytes());
    assertEquals(200, conn.getResponseCode());
    conn.disconnect();
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, holding it for a few frames. */
  static void press(int keyCode) {
    hold(keyCode, 120);
  }

  static void hold(int keyCode, long millis) {
    keyDown(keyCode);
    sleep(millis);
    keyUp(keyCode);
    sleep(80);
  }

  /**
   * A key event that lands while a frame is being updated is cleared with that frame's input, as
   * on a phone, so key events wait for the end of a frame and are read by the next one.
   */
  static void keyDown(int keyCode) {
    frameEnd();
    access().keyPressed(keyCode);
  }

  static void keyUp(int keyCode) {
    frameEnd();
    access().keyReleased(keyCode);
  }

  /**
   * Waits for the end of a frame: flashBlink steps once per frame, after the update has read the
   * input and moved the units and after the paint. Key events and writes to units go in here, so
   * the game thread neither clears nor overwrites them.
   */
  static void frameEnd() {
    byte blink = (byte) get("flashBlink");
    long end = System.currentTimeMillis() + 15000;
    while ((byte) get("flashBlink") == blink && System.currentTimeMillis() < end) {
      sleep(1);
    }
  }

  static void pressAction(int gameAction) {
    press(canvas.getKeyCode(gameAction));
  }

  /** Runs the soft-key command with this label on the current screen, as the host's soft key does. */
  static void command(String label) {
    waitFor("command " + label, () -> find(label) != null);
    // the frame that adds a screen's commands sets the listener right after them
    sleep(50);
    Displayable current = access().getCurrent();
    access().commandAction(find(label), current);
    sleep(120);
  }

  static Command find(String label) {
    Displayable current = access().getCurrent();
    if (current == null) {
      return null;
    }
    Vector commands = (Vector) call(current, Displayable.class, "getCommands");
    for (Object c : commands) {
      if (((Command) c).getLabel().equals(label)) {
        return (Command) c;
      }
    }
    return null;
  }

  /** Runs a menu row, by its index (0 Continue ... 7 Exit Game), reached with UP and DOWN. */
  static void menu(int row) {
    waitFor("the menu", () -> on("SCREEN_MENU"));
    moveTo(row);
    command("Select");
  }

  /** Moves the highlight of a list screen to a row with UP and DOWN. */
  static void moveTo(int row) {
    while ((byte) get("selectRow") > row) {
      pressAction(GameCanvas.UP);
    }
    while ((byte) get("selectRow") < row) {
      pressAction(GameCanvas.DOWN);
    }
  }

  /** New Game from the menu, waiting until play starts. */
  static void newGame() {
    menu(1);
    playing("play");
  }

  /**
   * Waits for play; the frame that starts it adds the carried score to the player after it shows
   * the level, so the test goes on at that frame's end.
   */
  static void playing(String what) {
    waitFor(what, () -> on("SCREEN_GAME"));
    frameEnd();
  }

  static boolean on(String screen) {
    GameCanvas c = canvas != null ? canvas : (GameCanvas) GameCanvas.display.getCurrent();
    return (byte) get(c, "screenState") == (byte) get(c, screen);
  }

  static GameState[] units() {
    return (GameState[]) get("units");
  }

  static GameState player() {
    return units()[0];
  }

  /** Puts every enemy but the given ones out of play, as if shot. */
  static void killEnemiesBut(int keep) {
    frameEnd();
    GameState[] units = units();
    for (int i = 1 + keep; i < units.length; i++) {
      units[i].life = 0;
      units[i].dead = true;
    }
  }

  /** Puts the first enemy below the player, facing it, in range of its bullet. */
  static GameState enemyInLine() {
    frameEnd();
    GameState enemy = units()[1];
    enemy.direction = 0;
    enemy.locX = player().locX;
    enemy.locY = player().locY + 56;
    return enemy;
  }

  /** The player of a running level loses its last life to the bullet of an enemy in line. */
  static void loseLastLife() {
    killEnemiesBut(1);
    player().life = 1;
    enemyInLine();
    waitFor("game over", () -> on("SCREEN_GAME_OVER"));
  }

  static void setRecord(int id, String text) throws Exception {
    RecordStore store = RecordStore.openRecordStore("galaxywar", false);
    store.setRecord(id, text.getBytes(), 0, text.length());
    store.closeRecordStore();
  }

  static String record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("galaxywar", false);
    try {
      return new String(store.getRecord(id)).trim();
    } finally {
      store.closeRecordStore();
    }
  }

  static byte[] recordBytes(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("galaxywar", false);
    try {
      return store.getRecord(id);
    } finally {
      store.closeRecordStore();
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      throw new AssertionError(ex);
    }
  }

  static Object get(String name) {
    return get(canvas, name);
  }

  static Object get(Object target, String name) {
    try {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  static void set(String name, Object value) {
    try {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(canvas, value);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  /** Calls a private method of the canvas. */
  static Object call(String name, Object... args) {
    for (Method m : GameCanvas.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        try {
          m.setAccessible(true);
          return m.invoke(canvas, args);
        } catch (ReflectiveOperationException ex) {
          throw new AssertionError(ex);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  static Object call(Object target, Class<?> type, String name) {
    try {
      Method m = type.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  private Phone() {}
}
