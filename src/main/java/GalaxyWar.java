/*
 * Entry point of the MIDlet: the constructor keeps the one instance and builds the game canvas,
 * startApp shows and starts it, and the static quit ends the application through that instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GalaxyWar extends MIDlet {
  private static GalaxyWar instance;
  private Display display = null;
  private GameCanvas gameCanvas = null;

  //The main MIDlet.
  public GalaxyWar() {
    instance = this;
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(display);
  }

  public void startApp () {
    if (gameCanvas != null) {
      display.setCurrent(gameCanvas);
      gameCanvas.start();
    }
  }

  public void pauseApp () {
  }

  public void destroyApp (boolean unconditional) {
  }

  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
