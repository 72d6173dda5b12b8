/*
 * A form where the player edits the user id and mobile number used for score uploads, pre-filled
 * from record 3 of the "galaxywar" store. Building it puts it on the canvas's display and sends
 * its OK and Back commands to the canvas as listener. startUpload saves the two fields on a new
 * thread: it copies them into the canvas and writes them to record 3 as "id,mobile".
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class UploadSettingForm extends Form implements Runnable {

  private GameCanvas game;
  private RecordStore recordStore;
  private TextField userIdField;
  private TextField mobileField;
  private StringItem infoItem;
  //default setting
  private String userId = "default";
  private String mobile = "8613800000000";

  public UploadSettingForm(GameCanvas game) {
    super("Auto Upload Setting");
    this.game = game;
    infoItem = new StringItem("", "Please make sure\n" +
                              "your JAVA setting\n" +
                              "is correct before\n" +
                              "you upload score\n" +
                              "or get top ten\n" +
                              "ranking. Please\n" +
                              "browse java.\n" +
                              "games.example\n" +
                              "or call Acme\n" +
                              "hotline 00000000\n" +
                              "if you need any\n" +
                              "help.\n");

    String savedSetting = loadSetting();
    // Same split as ScoreUploader uses: the text before the first comma is the id and the rest is
    // the mobile, so "ann,555" fills "ann" and "555".
    if (savedSetting.length() > 1) {
      userId = savedSetting.substring(0,savedSetting.indexOf(","));
      mobile = savedSetting.substring(savedSetting.indexOf(",")+1,savedSetting.length());
      System.out.println("userid:" + userId);
    }
    // Each field holds at most 20 characters; the mobile field is limited to phone-number input.
    userIdField = new TextField("User ID", userId, 20, TextField.ANY);
    mobileField = new TextField("Mobile", mobile, 20, TextField.PHONENUMBER);
    this.append(userIdField);
    this.append(mobileField);
    this.append(infoItem);
    addCommand(GameCanvas.okCommand);
    addCommand(GameCanvas.backCommand);
    setCommandListener(game);
    // Creating the form switches the screen to it straight away.
    GameCanvas.display.setCurrent(this);
  }


  void startUpload() {
    Thread t = new Thread(this);
    try {
      t.start();
    } catch (Exception ex) {}
  }

  public void run() {
    saveSetting();
  }

  private void saveSetting() {
    String settingUserid = userIdField.getString();
    String settingMobile = mobileField.getString();
    // Readers split at the first comma, so an id containing a comma would not come back as typed.
    String s = settingUserid + "," + settingMobile;
    // The canvas copies are set before the store write, so later uploads use these values even if
    // saving fails.
    game.savedUserId = userIdField.getString();
    game.savedMobile = mobileField.getString();
    try {
      recordStore = RecordStore.openRecordStore("galaxywar", false);
      byte[] buf = s.getBytes();
      try {
        // The store is opened without creating it, so it and record 3 must already exist;
        // otherwise the error is only logged.
        recordStore.setRecord(3, buf, 0, buf.length);
      } finally {
        recordStore.closeRecordStore();
      }
    } catch (Exception ex) {
      System.out.println("scoreUpload setting: " + ex);
    }
  }

  /**
   * Record 3 is read into a 300-byte buffer; a zero first byte gives "", and trim removes the
   * zero-byte padding.
   */
  private String loadSetting() {
    String savedSetting = "";
    try {
      recordStore = RecordStore.openRecordStore("galaxywar", false);
      byte[] buf = new byte[300];
      try {
        recordStore.getRecord(3, buf, 0);
      } finally {
        recordStore.closeRecordStore();
      }
      if (buf[0] != 0) {
        savedSetting = new String(buf);
      }
    } catch (Exception ex) {
      System.out.println("readUploadSetting: " + ex);
    }
    return savedSetting.trim();
  }

}
