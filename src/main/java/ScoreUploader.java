/*
 * Posts the player's score to an HTTP service on a background thread. The user id and mobile
 * number come from the canvas's saved values when both are non-empty. Otherwise they come from
 * record 3 of the "galaxywar" record store, read when the object is built, and failing that the
 * field defaults stay. An I/O failure sets the canvas's upLoadFlag, and run sets uploadDone after
 * the post returns or fails with an I/O error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class ScoreUploader implements Runnable {
  private GameCanvas game;
  private RecordStore recordStore;
  String host = "scores.games.example";
  String port = "80";
  String path = "/mgpp/UploadScore";
  String gameId = "YOUR_GAME_ID";
  String userId = "default";
  String mobile = "8613800000000";
  String url = "http://" + host + ":" + port + path;
  /**
   * Runs during field initialization, before the constructor body sets game; readSetting uses only
   * the record store.
   */
  String savedSetting = readSetting();

  public ScoreUploader(GameCanvas game) {
    this.game = game;
  }

  void start() {
    Thread t = new Thread(this);
    try {
      t.start();
    } catch (Exception ex) {}
  }

  public void run() {
    try {
      String requestBody = buildPayload();
      postScore(url, requestBody);
    } catch (IOException ex) {
      game.upLoadFlag = true;
      System.out.println("autoUpload:" + ex);
    }
    game.uploadDone = true;
  }

  private String buildPayload() {
    if (game.savedUserId.length()!=0 &&
        game.savedMobile.length()!=0) {
      userId = game.savedUserId;
      mobile = game.savedMobile;
    } else {
      // The stored text is split at its first comma: "ann,555" gives userId "ann" and mobile
      // "555".
      if (savedSetting.length() > 1) {
        userId = savedSetting.substring(0, savedSetting.indexOf(","));
        mobile = savedSetting.substring(savedSetting.indexOf(",")+1, savedSetting.length());
      }
    }
    final StringBuffer buffer = new StringBuffer();
    buffer.append("gameid=");
    buffer.append(gameId);
    buffer.append("&userid=");
    buffer.append(userId);
    buffer.append("&mobile=");
    buffer.append(mobile);
    buffer.append("&score=");
    buffer.append(game.score);
    buffer.append("&time=");
    // The time field is always sent as 0.
    buffer.append(0);
    System.out.println(buffer.toString());
    return buffer.toString();
  }

  /**
   * I/O errors inside the try are handled here by setting upLoadFlag, so run's catch only sees
   * errors thrown by the closes in finally.
   */
  void postScore(String url, String payload) throws IOException {
    HttpConnection conn = null;
    InputStream is = null;
    OutputStream os = null;
    try {
      conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      os = conn.openOutputStream();
      os.write(payload.getBytes());

      int rc = conn.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP response code: " + rc);
      }

      is = conn.openDataInputStream();
      StringBuffer sb = new StringBuffer();
      // Reads the response only to drain it, to its end when there is no Content-length (getLength
      // gives -1); the content is discarded.
      int length = (int) conn.getLength();
      for (int i = 0; length < 0 || i < length; i++) {
        int ch = is.read();
        if (ch == -1) {
          break;
        }
        sb.append((char) ch);
      }
    } catch (IOException ex) {
      game.upLoadFlag = true;
      System.out.println("auto upload: " + ex);
    } finally {
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.close();
      }
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * Reads record 3 into a 300-byte buffer. A zero first byte means nothing was saved and gives "".
   * trim also strips the trailing zero bytes, since they fall below the space character. The store
   * is opened without creating it, so a missing store or record is logged and gives "".
   */
  private String readSetting() {
    String savedSetting = "";
    try {
      recordStore = RecordStore.openRecordStore("galaxywar", false);
      byte[] buf = new byte[300];
      try {
        recordStore.getRecord(3, buf, 0);
      } finally {
        // Closed in finally so the store is released even when getRecord throws.
        recordStore.closeRecordStore();
      }
      if (buf[0] != 0) {
        savedSetting = new String(buf);
      }
    } catch (Exception ex) {
      System.out.println("readScore: " + ex);
    }
    return savedSetting.trim();
  }
}
