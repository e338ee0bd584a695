/*
 * Shows the main menu and the players list through Dialogs, with a Select soft key and, on the
 * players list, a Back soft key. Fire and the commands only record the chosen row. sendPending
 * acts on it in the next frame: it shows another menu, or sets game values and the screen id and
 * then a screen state that tells GameMIDlet which Screen runs next. applyEffect(1) sets handBack,
 * so that the next sendPending returns to the game without showing a menu. move steps the shared
 * selection for lists or scrolls text, including lists and texts that other screens set up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu and the players list, and the list and text navigation that Cannonball and
 * HighScoreScreen hand over. A choice is kept and acted on in sendPending, so that the next
 * screen's onActivate runs.
 */
public class Painter implements Screen {

  // string ids of the main menu: Continue, Career, New career, Party, High scores, Exit
  private static final int[] MAIN_ITEMS = {1, 2, 7, 8, 9, 10};

  /**
   * -2 can never be a row index, so it cannot clash with a real choice.
   */
  private static final int BACK = -2;

  private GameCanvas canvas;

  // 0 a list, 1 a text panel
  private int layout = 0;

  /**
   * Rows in the current list; move clamps the selection to 0..count-1.
   */
  private int count = 0;

  // the painter's own menu on show: 0 none, 1 main menu, 2 players list
  private int menu = 0;

  /**
   * String ids of the rows on show, so a row index maps to an action in the switch of sendPending.
   */
  private int[] shown;

  /**
   * -1 means no choice is pending.
   */
  private int chosen = -1;

  private boolean handBack = false;

  /**
   * The screen id the Career item enters; setReturnScreen changes it, and it starts at 10.
   */
  private int returnScreen = 10;

  private Command selectCommand = null;

  private Command backCommand = null;

  public Painter(GameCanvas gameCanvas) {
    canvas = gameCanvas;
  }

  public int getStyle() {
    return Font.STYLE_PLAIN;
  }

  /**
   * layout 0 is a list of count items with the selection back on the first, 1 a text panel.
   */
  public void setLayout(int l, int n) {
    layout = l;
    count = n;
    if (l == 0)
      GameSettings.selection = 0;
  }

  public void setReturnScreen(int id) {
    returnScreen = id;
  }

  /**
   * 2 shows the main menu. 1 starts play: the game gets the screen back at once with setting 36
   * at 3, on the level list after a new career.
   */
  public void applyEffect(int effect) {
    if (effect == 1) {
      // The game reads setting 36 for how to resume; 3 is the value used when play starts here.
      GameSettings.set(36,3);
      if (GameSettings.getScreen() == 7)
        GameSettings.setScreen(returnScreen);
      handBack = true;
    }
    GameSettings.setScreenState(0);
  }

  private void showMenu(int which) {
    // The commands are created once, on first use, since their labels come from ResourceLoader.
    if (selectCommand == null) {
      selectCommand = new Command(ResourceLoader.getString(4),Command.OK,1);
      backCommand = new Command(ResourceLoader.getString(6),Command.BACK,1);
    }
    // Back is removed on every switch and re-added only for the players list.
    canvas.detachCommand(backCommand);
    menu = which;
    if (which == 1) {
      // Continue is offered only while a level is left unfinished.
      int n = GameSettings.get(35) == 0 ? 6 : 5;
      shown = new int[n];
      System.arraycopy(MAIN_ITEMS,6 - n,shown,0,n);
      Dialogs.initList(n,null,0,0,0,0,-1,-1);
    } else {
      // Players list rows are string ids 12..15, under title id 11.
      shown = new int[] {12, 13, 14, 15};
      Dialogs.initList(4,null,11,0,0,0,-1,-1);
      canvas.attachCommand(backCommand,null);
    }
    setLayout(0,shown.length);
    for (int i = 0; i < shown.length; i++)
      Dialogs.setItem(i,null,ResourceLoader.getString(shown[i]),0);
    canvas.attachCommand(selectCommand,null);
  }

  private void enter(int screen) {
    GameSettings.setScreen(screen);
    leave(1);
  }

  private void leave(int screenState) {
    canvas.detachCommand(selectCommand);
    canvas.detachCommand(backCommand);
    menu = 0;
    GameSettings.setScreenState(screenState);
  }

  public void sendPending() {
    // The game gets the screen back directly, with no menu built in between.
    if (handBack) {
      handBack = false;
      GameSettings.setScreenState(1);
      return;
    }
    // The intro ends by setting screen state 0 directly, with no onActivate.
    if (menu == 0)
      showMenu(1);
    int item = chosen;
    chosen = -1;
    if (item == BACK) {
      showMenu(1);
    } else if (item >= 0 && menu == 2) {
      // The row number counting from 1 goes into setting 41, and screen 12 is entered with 36 at 4
      // and 39 at 12.
      GameSettings.set(39,12);
      GameSettings.set(41,item + 1);
      GameSettings.set(36,4);
      enter(12);
    } else if (item >= 0) {
      // Dispatch is on the row's string id, not its position, so hiding Continue does not shift
      // the actions.
      switch (shown[item]) {
        case 1:
          // Continue leaves to screen state 1 without changing the screen id, with setting 36 at
          // 2.
          GameSettings.set(36,2);
          leave(1);
          break;
        case 2:
          enter(returnScreen);
          break;
        case 7:
          enter(7);
          break;
        case 8:
          showMenu(2);
          break;
        case 9:
          // High scores and Exit change only the screen state: 2 and 4.
          leave(2);
          break;
        case 10:
          leave(4);
          break;
      }
    }
  }

  public void onActivate() {
    if (!handBack)
      showMenu(1);
  }

  public void update(int delta, int time) {}

  private void move(int step) {
    // In a list the selection is clamped before Dialogs scrolls to it; in a text panel only the
    // scroll applies.
    if (layout == 0)
      GameSettings.selection = Math.max(0,Math.min(count - 1,GameSettings.selection + step));
    Dialogs.scroll(step);
  }

  public void render(Graphics g, boolean force) {
    Dialogs.paint(g);
  }

  /**
   * UP and DOWN move the list selection or scroll the text.
   */
  public void keyPressed(int keyCode, int action) {
    if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
      move(-1);
    else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
      move(1);
    else if (menu != 0 && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE))
      chosen = GameSettings.selection;
  }

  public void keyReleased(int keyCode, int action) {}

  /**
   * A held key steps again, as a fresh press would.
   */
  public void keyRepeated(int keyCode, int action) {
    keyPressed(keyCode,action);
  }

  public void handleCommand(Command command) {
    if (command == selectCommand)
      chosen = GameSettings.selection;
    else if (command == backCommand)
      chosen = BACK;
  }
}
