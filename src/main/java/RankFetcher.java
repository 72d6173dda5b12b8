/*
 * Fetches a top-score list from an HTTP service on its own thread and hands it to the game canvas.
 * run posts a form-encoded request, upper-cases the reply, reformats it with parseRanks, and then
 * stores the text, sets upLoadFlag and stores the count in the canvas fields. A network error or a
 * parse failure is turned into an empty string before anything is stored.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RankFetcher implements Runnable {
  private GameCanvas game;
  String host = "scores.games.example";
  String port = "80";
  String path = "/mgpp/RetrieveScore";
  String gameId = "YOUR_GAME_ID";
  String rankCount = "10";
  /**
   * Field initializers run in order, so url and requestBody are built once from the values above;
   * later changes to host or gameId do not reach them.
   */
  String url = "http://" + host + ":" + port + path;
  String requestBody = "gameid=" + gameId + "&recordnum=" + rankCount;
  String result = "";

  public RankFetcher(GameCanvas game) {
    this.game = game;
  }

  /**
   * Returns at once; any exception from starting the thread is swallowed, and then no result
   * reaches the canvas.
   */
  void start() {
    Thread t = new Thread(this);
    try {
      t.start();
    } catch (Exception ex) {}
  }

  public void run() {
    try {
      result = postRequest(url, requestBody);
    } catch (IOException ex) {
      result = "";
      System.out.println("readRank1:" + ex);
    }
    try {
      result = parseRanks(result);
    } catch (Exception ex) {
      result = "";
    }
    // getCounts is given the parsed text, so after any failure it receives the empty string.
    game.topRankStrings = result;
    game.upLoadFlag = true;
    game.rankCount = game.getCounts(result);
  }

  private String postRequest(String url, String requestBody) throws IOException {
    HttpConnection conn = null;
    InputStream is = null;
    OutputStream os = null;
    try {
      conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      os = conn.openOutputStream();
      os.write(requestBody.getBytes());

      // Asking for the response code sends the request; any status other than 200 becomes an
      // IOException, caught below, so the caller gets "".
      int rc = conn.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP response code: " + rc);
      }

      is = conn.openDataInputStream();
      StringBuffer sb = new StringBuffer();
      // The body is read up to the Content-length header, or to its end when the header is
      // missing (getLength gives -1).
      int length = (int) conn.getLength();
      for (int i = 0; length < 0 || i < length; i++) {
        int ch = is.read();
        if (ch == -1) {
          break;
        }
        // Each byte becomes one char, with no multi-byte decoding.
        sb.append((char) ch);
      }
      // Upper-casing lets parseRanks find RANK, SCORE and USER whatever case the server uses.
      return sb.toString().toUpperCase();
    } catch (IOException ex) {
      System.out.println("readRank2:" + ex);
      return "";
    } finally {
      // A failing close throws out of this method, and run's catch then sets the result to "".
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

  // Turns the RANK/SCORE/USER records into "score : user," entries
  private String parseRanks(String rankSource) {
    int sourceLength = rankSource.length();
    if (sourceLength == 0) {
      return "";
    }
    String sourceRemaining = "";
    String rankScore = "";
    String rankName = "";
    String ranks = "";
    int scorePos = 0;
    int namePos = 0;
    boolean finished = false;
    sourceRemaining = rankSource;
    // The length bound is only a limit; the loop ends through finished once no further RANK is
    // found.
    for ( int i = 0; i < sourceLength; i++) {
      // Searching from the end of the USER field skips the "RANK" that opens the current record
      // and any in the name, so rankPos marks the start of the next one.
      int rankPos = sourceRemaining.indexOf("RANK",
          sourceRemaining.indexOf(0x0d, sourceRemaining.indexOf("USER")));
      String rankRecord;
      // Without a further RANK, the rest of the text is the last record.
      if (rankPos == -1) {
        rankRecord = sourceRemaining;
        finished = true;
      } else {
        rankRecord = sourceRemaining.substring(0, rankPos);
        sourceRemaining = sourceRemaining.substring(rankPos, sourceRemaining.length());
      }
      scorePos = rankRecord.indexOf("SCORE");
      // If a record has no SCORE, indexOf gives -1 and substring throws; run's catch then discards
      // the whole list.
      String scoreField = rankRecord.substring(scorePos);
      int scoreEndPos = scoreField.indexOf(0x0d);
      // Skips "SCORE" and one separator and stops at the carriage return, so "SCORE=1200\r" gives
      // "1200".
      rankScore = scoreField.substring(6,scoreEndPos).trim();

      namePos = rankRecord.indexOf("USER");
      String nameField = rankRecord.substring(namePos);
      int nameEndPos = nameField.indexOf(0x0d);
      // Skips "USER" and one separator, read up to the carriage return in the same way.
      rankName = nameField.substring(5,nameEndPos).trim();
      // Names are cut to five characters: "ALEXANDER" becomes "ALEXA".
      if (rankName.length() > 5) {
        rankName = rankName.substring(0, 5);
      }
      // Each entry ends with a comma, for example "1200 : ALEXA,".
      ranks = ranks + rankScore + " : " + rankName + ",";
      if (finished)
        break;
    }
    return ranks;
  }
}
