import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void titleAndLoadingBarWhileLoadingThenMenu() {
    Phone.launch();
    Phone.waitFor("the canvas", () -> GameCanvas.display.getCurrent() instanceof GameCanvas);
    Phone.canvas = (GameCanvas) GameCanvas.display.getCurrent();
    Phone.waitFor("the loading bar", () -> (byte) Phone.get("phase") >= 2);
    assertTrue(Phone.on("SCREEN_INIT"));
    // the title image fills the screen, the bar's white frame sits a quarter above the bottom
    assertEquals(0x101840, Phone.pixel(2, 2));
    assertEquals(0xFFFFFF, Phone.pixel(44, 176 - 44 - 16));

    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    for (String image : new String[] {"panelFigure", "upPanelFigure", "mapFigure", "robotFigure",
        "bossFigure", "cheese", "numFigure", "rankFigure", "dirFigure"}) {
      assertNotNull(Phone.get(image), image);
    }
    assertNull(Phone.get("titleFigure"));
    assertEquals(1, (byte) Phone.get("selectRow"));
    assertNotNull(Phone.find("Select"));
  }
}
