/*
 * Reaches name entry by resuming a saved level 5 at 500 points and clearing it, then types a name
 * with the number keys. A second press of the same key before its letter settles cycles the
 * letter, and settled waits for letterPending to clear before the next key. OK inserts the score
 * into record 2's list by value.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class NameEntryTest {
  @Test
  void keysTypeLettersPhoneStyleClearDeletesAtMostFiveOkWritesTheList() throws Exception {
    Phone.start();
    Phone.setRecord(2, "900 : ZED,100 : LOW,");
    Phone.setRecord(1, "5,500");
    // Going through Help and back returns to the menu, which reads record 1 again, so Continue at
    // row 0 sees the planted level.
    Phone.menu(5);
    Phone.command("Back");
    Phone.menu(0);
    Phone.playing("level 5");
    Phone.killEnemiesBut(0);
    Phone.waitFor("name entry", () -> Phone.on("SCREEN_HALL_OF_FAME"));

    Phone.press(Canvas.KEY_NUM2);
    assertEquals("A", Phone.get("currentName"));
    Phone.press(Canvas.KEY_NUM2);
    assertEquals("B", Phone.get("currentName"), "a quick second press cycles");
    settled();
    Phone.press(Canvas.KEY_NUM3);
    assertEquals("BD", Phone.get("currentName"), "after a pause a new letter");
    Phone.command("Clear");
    assertEquals("B", Phone.get("currentName"));
    for (int key : new int[] {Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9}) {
      Phone.press(key);
      settled();
    }
    assertEquals("BGPTW", Phone.get("currentName"));
    Phone.press(Canvas.KEY_NUM6);
    // A sixth letter is refused, and the name stays at five.
    assertEquals(5, ((String) Phone.get("currentName")).length());
    String name = (String) Phone.get("currentName");

    Phone.command("OK");
    Phone.waitFor("the level end", () -> Phone.on("SCREEN_LEVEL_END"));
    assertEquals("900 : ZED,500 : " + name + ",100 : LOW,", Phone.record(2));
  }

  /** Twelve frames after a letter key the letter is taken, and the next key starts a new one. */
  static void settled() {
    Phone.waitFor("the letter taken", () -> !(boolean) Phone.get("letterPending"));
  }
}
