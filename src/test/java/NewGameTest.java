/*
 * Plants level 3 at 900 points in record 1 and chooses New Game. It checks that the loading screen
 * shows, that progress resets to 0,0, and that level 0 loads as its files define it.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class NewGameTest {
  @Test
  void resetsProgressAndLoadsLevelZeroBehindTheLoadingBar() throws Exception {
    Phone.start();
    RecordStore store = RecordStore.openRecordStore("galaxywar", false);
    store.setRecord(1, "3,900".getBytes(), 0, 5);
    store.closeRecordStore();

    Phone.menu(1);
    Phone.waitFor("the loading screen", () -> Phone.on("SCREEN_NEXT_LEVEL"));
    Phone.playing("play");
    assertEquals("0,0", Phone.record(1));
    assertEquals(0, (byte) Phone.get("level"));

    // level 0 as its files give it: a 20 by 20 map walled round, the player and three enemies,
    // two pickups
    byte[][] map = (byte[][]) Phone.get("map");
    assertEquals(20, map.length);
    assertEquals(20, map[0].length);
    // Row 0 is wall (1), and the inside cell at row 1, column 1 is open (0).
    assertEquals(1, map[0][5]);
    assertEquals(0, map[1][1]);
    GameState[] units = Phone.units();
    assertEquals(4, units.length);
    GameState player = units[0];
    assertEquals(0, player.team);
    // Positions are in pixels, and 16 is one 16-pixel tile in from the map's edge.
    assertEquals(16, player.locX);
    assertEquals(16, player.locY);
    assertEquals(3, player.life);
    assertEquals(0, player.score);
    assertEquals(1, units[1].team);
    assertEquals(100, units[1].score);
    assertEquals(150, units[3].score);
    assertEquals(2, ((Vector2[]) Phone.get("pickups")).length);
    // The Pause soft key is present once play has started.
    assertNotNull(Phone.find("Pause"));
  }
}
