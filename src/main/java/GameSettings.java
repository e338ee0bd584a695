/*
 * All state shared between screens lives here as statics: 64 indexed int values, the menu screen
 * id, the screen state that picks the running Screen, the list selection, and one record store in
 * use at a time. openInput and openOutput each first call flushStore, which writes any pending
 * output and closes the open store. A reader must call flushStore when done, and a writer's bytes
 * reach storage only through flushStore. load uses this to fill values from record 1 of
 * "settings".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Shared game values by index, the menu screen id, which Screen runs, and record stores read and
 * written one record at a time.
 */
public class GameSettings {

  /**
   * Indexes 0..63; any other index throws ArrayIndexOutOfBoundsException in get and set.
   */
  private static int[] values = new int[64];

  public static int currentScreen = 0;

  private static int screenState = 0;

  /**
   * The list row that Dialogs highlights and Painter moves.
   */
  public static int selection = 0;

  public static boolean forceRedraw = false;

  public static boolean resumeFlag = false;

  public static boolean refreshFlag = false;

  public static boolean loadingFlag = false;

  private static RecordStore store = null;

  private static String outputName = null;

  private static int outputRecord;

  private static ByteArrayOutputStream output = null;

  public static int get(int index) {
    return values[index];
  }

  public static void set(int index, int value) {
    values[index] = value;
  }

  public static void apply(int index, int value) {
    set(index,value);
  }

  public static int getScreen() {
    return currentScreen;
  }

  public static void setScreen(int id) {
    currentScreen = id;
  }

  /**
   * 0 painter, 1 game, 2 high scores, 3 keep the current screen, 4 exit.
   */
  public static int getScreenState() {
    return screenState;
  }

  public static void setScreenState(int s) {
    screenState = s;
  }

  /**
   * Returns null when the store, the record or its bytes are missing. The store stays open until
   * flushStore.
   */
  public static DataInputStream openInput(String name, int recordId) {
    flushStore();
    try {
      // false means a missing store is not created; the exception is caught and the method returns
      // null.
      store = RecordStore.openRecordStore(name,false);
      byte[] bytes = store.getRecord(recordId);
      if (bytes != null && bytes.length > 0)
        return new DataInputStream(new ByteArrayInputStream(bytes));
    } catch(Exception exception) {}
    flushStore();
    return null;
  }

  /**
   * The bytes written reach the record only at flushStore.
   */
  public static DataOutputStream openOutput(String name, int recordId) {
    flushStore();
    outputName = name;
    outputRecord = recordId;
    output = new ByteArrayOutputStream();
    return new DataOutputStream(output);
  }

  public static void flushStore() {
    try {
      if (output != null) {
        byte[] bytes = output.toByteArray();
        // output is cleared before writing, so a failed write is dropped instead of being retried
        // at the next flush.
        output = null;
        store = RecordStore.openRecordStore(outputName,true);
        // Record ids start at 1, so empty records are added until outputRecord exists; for an
        // empty store and record 1, one record is added and then set.
        while (store.getNextRecordID() <= outputRecord)
          store.addRecord(null,0,0);
        store.setRecord(outputRecord,bytes,0,bytes.length);
      }
    } catch(Exception exception) {}
    try {
      if (store != null)
        store.closeRecordStore();
    } catch(Exception exception) {}
    store = null;
  }

  /**
   * Restores the values an earlier run stored in record store "settings".
   */
  public static void load() {
    DataInputStream in = openInput("settings",1);
    try {
      if (in != null) {
        // Reads all 64 values; a shorter record throws EOFException, which is caught, and the
        // values read so far are kept.
        for (int i = 0; i < values.length; i++)
          values[i] = in.readInt();
      }
    } catch(Exception exception) {}
    // Closes the store that openInput left open, whether or not the read succeeded.
    flushStore();
  }
}
