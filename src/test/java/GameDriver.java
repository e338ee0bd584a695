/*
 * Test helper that plays the game headless in MicroEmulator. start clears the statics left by an
 * earlier run, boots Cannonball on the given record stores and waits for its canvas. The play
 * methods send keys to the canvas or commands to the MIDlet. Waits poll Dialogs, GameSettings,
 * game state and screen pixels through waitFor, which fails after 30 s. saveCareer and put seed
 * stores before start(stores), to stand in for a saved career found after a restart.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game headless in MicroEmulator and plays it through its canvas, as a player would:
 * keys, soft-key commands, and what the screen and the record stores show.
 */
class GameDriver {

  /**
   * Codes passed straight to canvas.keyPressed; KEY_0 is the character code of '0', the same as
   * Canvas.KEY_NUM0.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int FIRE = -5;
  static final int KEY_0 = 48;

  /**
   * holds may throw, so a condition can read the screen or a record store directly.
   */
  interface Condition {
    boolean holds() throws Exception;
  }

  final RecordStoreManager stores;
  Cannonball game;
  GameCanvas canvas;

  private GameDriver(RecordStoreManager stores) {
    this.stores = stores;
  }

  /** A new game with empty record stores. */
  static GameDriver start() throws Exception {
    return start(new MemoryRecordStoreManager());
  }

  /** A new game on the given record stores, as after a restart of the phone. */
  static GameDriver start(RecordStoreManager stores) throws Exception {
    GameDriver driver = new GameDriver(stores);
    // A previous game that still has a MIDlet context is ended first, so two runs never share the
    // emulator.
    GameMIDlet previous = GameMIDlet.getInstance();
    if (previous != null && MIDletBridge.getMIDletContext(previous) != null)
      close(previous);
    // A phone starts each run in a new VM; here the static values of the last run are cleared.
    for (int i = 0; i < 64; i++)
      GameSettings.set(i, 0);
    GameSettings.setScreen(0);
    GameSettings.setScreenState(0);
    GameSettings.selection = 0;
    Dialogs.close();
    Dialogs.title = "";
    new Headless();
    Common common = (Common) MIDletBridge.getMicroEmulator();
    // Set before initMIDlet, so the game reads the seeded stores from its first frame.
    common.setRecordStoreManager(stores);
    ArrayList<String> args = new ArrayList<String>();
    args.add("--appclassloader");
    args.add("system");
    args.add("Cannonball");
    // The MIDlet class is loaded from the system class loader and runs on the default device
    // description.
    common.initParams(args, new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    common.initMIDlet(true);
    driver.game = (Cannonball) GameMIDlet.getInstance();
    driver.canvas = driver.game.canvas;
    driver.waitFor("the canvas on screen",
        () -> Display.getDisplay(driver.game).getCurrent() == driver.canvas);
    return driver;
  }

  void waitFor(String what, Condition condition) throws Exception {
    // Polls every 20 ms; fail throws AssertionError, which ends the loop after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Gives the game a few frames to take up the screen it has just built. */
  static void settle() throws InterruptedException {
    Thread.sleep(150);
  }

  void key(int code) {
    // Press and release go out back to back, with no time held in between.
    canvas.keyPressed(code);
    canvas.keyReleased(code);
  }

  /**
   * The key stays down for ms, which counts as a held key such as thrust.
   */
  void hold(int code, long ms) throws InterruptedException {
    canvas.keyPressed(code);
    Thread.sleep(ms);
    canvas.keyReleased(code);
  }

  static String string(int id) {
    return ResourceLoader.getString(id);
  }

  /**
   * Skips the intro and waits for the main menu. Any key skips a step of the intro; the 0 key is
   * used because the main menu ignores it, should a press arrive just as the intro ends.
   */
  void toMainMenu() throws Exception {
    // Keeps pressing until the game leaves state 3, since each press skips only one step of the
    // intro.
    waitFor("the intro", () -> game.gameState == 3);
    while (game.gameState == 3) {
      key(KEY_0);
      Thread.sleep(250);
    }
    // Screen state 0 with title string 0 is the painter's main menu.
    waitFor("the main menu", () -> GameSettings.getScreenState() == 0 && string(0).equals(Dialogs.title));
  }

  /** A list with this title is on screen, all its items set. */
  boolean showsList(int titleId) {
    String[] items = Dialogs.items;
    // Rows are filled in order, so a set last row means the list is complete; an empty list counts
    // as complete.
    return Dialogs.mode == 1 && string(titleId).equals(Dialogs.title)
        && (items.length == 0 || items[items.length - 1] != null);
  }

  /** Waits for the list with this title, then a little longer: the game may still be writing it. */
  void waitForList(int titleId) throws Exception {
    waitFor("the list " + string(titleId), () -> showsList(titleId));
    settle();
  }

  int indexOf(String item) {
    for (int i = 0; i < Dialogs.items.length; i++) {
      if (item.equals(Dialogs.items[i]))
        return i;
    }
    return -1;
  }

  /** Moves the selection of the list on screen to the item and presses fire. */
  void choose(int itemId) throws Exception {
    String item = string(itemId);
    waitFor("item " + item, () -> Dialogs.mode == 1 && indexOf(item) >= 0);
    settle();
    int index = indexOf(item);
    // Steps one key at a time, since each press moves the selection by one.
    while (GameSettings.selection < index)
      key(DOWN);
    while (GameSettings.selection > index)
      key(UP);
    key(FIRE);
  }

  private Command findCommand(String label) {
    DisplayAccess access = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    for (Object ui : access.getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label))
        return command;
    }
    return null;
  }

  /** Presses the soft key that carries the command with this string. */
  void command(int labelId) throws Exception {
    String label = string(labelId);
    waitFor("soft key " + label, () -> findCommand(label) != null);
    settle();
    // Calls commandAction directly with the canvas as the displayable, as a soft-key press would.
    game.commandAction(findCommand(label), canvas);
  }

  /** Ends the game as the phone does: destroyApp, then the MIDlet is gone. */
  static void close(GameMIDlet midlet) {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  boolean destroyed() {
    return MIDletBridge.getMIDletContext(game) == null;
  }

  /** The canvas as drawn, 176 x 176 ARGB pixels. */
  int[] screen() {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    MutableImage image = display.getDisplayImage();
    int[] pixels = new int[176 * 176];
    // The paintable's y offset skips the area above the canvas, so row 0 is the top of the 176 x
    // 176 canvas.
    image.getRGB(pixels, 0, 176, 0, display.getDisplayPaintable().y, 176, 176);
    return pixels;
  }

  /** Centre of the pixels of one colour, or null when none shows. */
  int[] find(int rgb) {
    int[] pixels = screen();
    int count = 0;
    int x = 0;
    int y = 0;
    for (int i = 0; i < pixels.length; i++) {
      // The alpha byte is masked off before comparing.
      if ((pixels[i] & 0xffffff) == rgb) {
        count++;
        x += i % 176;
        y += i / 176;
      }
    }
    // The integer mean of the matching pixels, so pixels at (10,5) and (12,7) give (11,6).
    return count == 0 ? null : new int[] {x / count, y / count};
  }

  /** Opens a level from the level list, closes its text and waits for the cannon. */
  void startLevel(int level) throws Exception {
    waitForList(29);
    // The row for level n carries string id 51 + n.
    choose(51 + level);
    waitFor("the level text", () -> Dialogs.textAreaSet);
    settle();
    key(FIRE);
    waitFor("the cannon", () -> !Dialogs.textAreaSet && find(AIMING) != null);
  }

  /**
   * AIMING is looked for as the ball's position and WHEEL as the wheel's; the barrel angle is
   * taken from the two.
   */
  static final int AIMING = 0xC02020;
  static final int WHEEL = 0x5A3A1A;

  /** Fires once the barrel points between the two angles, in degrees up, as read off the screen. */
  void fireBetween(int low, int high) throws Exception {
    waitFor("a barrel at " + low + " to " + high + " degrees", () -> {
      int[] ball = find(AIMING);
      int[] wheel = find(WHEEL);
      if (ball == null || wheel == null)
        return false;
      // Screen y grows downward, so the ball's height above a point 6 px above the wheel centre is
      // taken as wheel y - 6 - ball y. With the ball at (100,50) and the wheel at (90,66), both
      // differences are 10, which gives 45 degrees.
      double degrees = Math.toDegrees(Math.atan2(wheel[1] - 6 - ball[1], ball[0] - wheel[0]));
      return degrees > low && degrees < high;
    });
    key(FIRE);
  }

  void fireAt45() throws Exception {
    // 45 degrees give or take 10.
    fireBetween(35, 55);
  }

  /** Short bursts of thrust on the way down, which carry the flight far. */
  void glide() throws InterruptedException {
    // Thrust starts after 2.3 s, then six 150 ms bursts 500 ms apart, 3.9 s in all.
    Thread.sleep(2300);
    for (int i = 0; i < 6; i++) {
      hold(FIRE, 150);
      Thread.sleep(500);
    }
  }

  /** Waits for the result text after a landing, which stands right of the grade picture. */
  void waitForResult() throws Exception {
    // A text box starting more than 10 px from the left is taken as the result box; the level text
    // box does not pass this test.
    waitFor("the result text", () -> Dialogs.textAreaSet && Dialogs.areaX > 10);
    settle();
  }

  /** Fires at whatever angle the cannon has, waits for the landing and opens the score screen. */
  void flyToScore() throws Exception {
    settle();
    key(FIRE);
    waitForResult();
    // Fire closes the result text and leads to the full-screen score panel, titled with string 41.
    key(FIRE);
    waitFor("the score screen", () -> Dialogs.mode == 2 && string(41).equals(Dialogs.title));
  }

  /** Record 1 of a store, as the game left it. */
  byte[] record(String name) throws Exception {
    RecordStore store = stores.openRecordStore(name, false);
    try {
      // Record 1 is read and the store is closed in finally, so a missing record does not leave it
      // open.
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  /** A saved career: stunt bits, 12 star counts, levels open, both end screens seen or not. */
  static void saveCareer(RecordStoreManager stores, int stunts, int[] stars, int open,
      boolean endSeen, boolean allStarsSeen) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // 16 bytes in order: stunt bits, 12 star counts, levels open, then the two end-screen flags as
    // 1 or 0; write keeps only the low byte of each.
    out.write(stunts);
    for (int i = 0; i < 12; i++)
      out.write(stars[i]);
    out.write(open);
    out.write(endSeen ? 1 : 0);
    out.write(allStarsSeen ? 1 : 0);
    put(stores, "career", bytes.toByteArray());
  }

  static void put(RecordStoreManager stores, String name, byte[] bytes) throws Exception {
    RecordStore store = stores.openRecordStore(name, true);
    // In an empty store the added record gets id 1; otherwise record 1 is overwritten.
    if (store.getNumRecords() == 0)
      store.addRecord(bytes, 0, bytes.length);
    else
      store.setRecord(1, bytes, 0, bytes.length);
    store.closeRecordStore();
  }
}
