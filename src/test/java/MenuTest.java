import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class MenuTest {
  @Test
  void upDownMoveAndScrollTheRowFireRunsItContinueOnlyWithASavedLevel() throws Exception {
    Phone.start();
    // without saved progress Continue is hidden: the first row is New Game
    assertEquals(1, (byte) Phone.get("firstRow"));
    Phone.pressAction(Canvas.UP);
    assertEquals(1, (byte) Phone.get("selectRow"));
    Phone.moveTo(7);
    Phone.pressAction(Canvas.DOWN);
    assertEquals(7, (byte) Phone.get("selectRow"));

    Phone.moveTo(2);
    Phone.pressAction(Canvas.FIRE);
    Phone.waitFor("High Score", () -> Phone.on("SCREEN_SCORE_LIST"));

    // a level above the first saved meanwhile: back in the menu Continue is offered
    RecordStore store = RecordStore.openRecordStore("galaxywar", false);
    store.setRecord(1, "1,50".getBytes(), 0, 4);
    store.closeRecordStore();
    Phone.command("Back");
    Phone.waitFor("the menu", () -> Phone.on("SCREEN_MENU"));
    assertEquals(2, (byte) Phone.get("selectRow"));
    assertEquals(0, (byte) Phone.get("firstRow"));
    // eight rows, seven shown: the window follows the highlight
    Phone.moveTo(0);
    assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, (byte[]) Phone.get("displayRows"));
    Phone.moveTo(7);
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) Phone.get("displayRows"));
  }
}
