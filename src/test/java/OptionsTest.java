/*
 * Flips three settings with Change, one per row from the first options row down, and checks the
 * three bytes of record 4. It then restarts the MIDlet to see the settings read back.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class OptionsTest {
  @Test
  void changeTogglesEachSettingSavedInRecordFourAndReadAtTheNextStart() throws Exception {
    Phone.start();
    assertFalse((boolean) Phone.get("soundOn"));
    assertTrue((boolean) Phone.get("vibrationOn"));
    assertFalse((boolean) Phone.get("autoUpload"));

    Phone.menu(4);
    Phone.waitFor("Options", () -> Phone.on("SCREEN_OPTIONS"));
    Phone.command("Change");
    Phone.pressAction(Canvas.DOWN);
    assertEquals(3, (byte) Phone.get("selectRow"));
    Phone.command("Change");
    Phone.pressAction(Canvas.DOWN);
    Phone.command("Change");
    // One byte per setting, in row order, with 1 for on: sound, vibration, auto upload.
    assertArrayEquals(new byte[] {1, 0, 1}, Phone.recordBytes(4));
    Phone.command("Back");

    Phone.restart();
    assertTrue((boolean) Phone.get("soundOn"));
    assertFalse((boolean) Phone.get("vibrationOn"));
    assertTrue((boolean) Phone.get("autoUpload"));
  }
}
