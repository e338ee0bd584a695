/*
 * Keeps a five-entry high-score table for each stage id the MIDlet reports and shows it through
 * Dialogs. The table is stored in the record store "HoF" as the player name followed by a name and
 * score per rank per stage. What is shown is driven by menuState. release, submitScore, onSelect
 * or a BACK command set it, and the next update applies it by building the dialog and attaching
 * its commands, then clears it to 0 while lastState remembers what is shown. FIRE, the 5 key and
 * OK commands set actionPending, which a following update handles through onSelect, and a
 * menuState of -1 or -2 queues an effect that sendPending hands to the painter.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreScreen implements Scene, CommandListener {

  private Display display;

  /**
   * Indexed by rank, then stage. The sixth row is a spare slot that insertScore shifts the last
   * entry into, and it is never saved.
   */
  private String[][] names = null;

  private int[][] scores = null;

  private String playerName;

  private int newScore;

  private int stageIndex;

  private int newRank;

  private GameMIDlet midlet;

  private Painter painter;

  private int menuState;

  /**
   * The state last applied, which onSelect and keyPressed read.
   */
  private int lastState;

  /**
   * Where BACK and CANCEL lead from the state currently shown.
   */
  private int returnState;

  private boolean actionPending;

  private Command[] commands;

  /**
   * Effect queued by applyState for sendPending; 0 means none.
   */
  private int pendingEffect = 0;

  private static GameCanvas canvas;

  /**
   * Set by submitScore so the next score text carries a header about the new score; cleared once
   * that text is built.
   */
  private static boolean needsRefresh = false;

  private static boolean unusedFlag = false;

  private static int[] stageIds;

  private TextField nameField;

  private Form nameForm;

  private static Command okCommand = null;

  private static Command backCommand = null;

  private static Command continueCommand = null;

  /**
   * Builds empty tables sized by the stage count. When no stored table opens, defaults of a
   * one-space name and score 0 are written at once. Otherwise the probe stream is closed and
   * loadScores reads the store again. Failures are swallowed, leaving whatever was filled in.
   */
  public void attach(GameMIDlet g, Painter p, GameCanvas gameCanvas) {
    canvas = gameCanvas;
    midlet = g;
    painter = p;
    display = Display.getDisplay(g);
    stageIds = midlet.getStageIds();
    names = new String[6][stageIds.length];
    scores = new int[6][stageIds.length];
    try {
      DataInputStream datainputstream = GameSettings.openInput("HoF",1);
      if (datainputstream == null) {
        GameSettings.flushStore();
        playerName = " ";
        for (int stage = 0; stage < stageIds.length; stage++) {
          for (int rank = 0; rank < 5; rank++) {
            names[rank][stage] = " ";
            scores[rank][stage] = 0;
          }
        }
        saveScores();
      } else {
        datainputstream.close();
        datainputstream = null;
        GameSettings.flushStore();
        loadScores();
      }
    } catch(Exception exception) {
    }
  }

  /**
   * Writes the same layout loadScores reads: the player name, then for each stage, ranks 0 to 4 as
   * name and score.
   */
  private void saveScores() {
    try {
      DataOutputStream dataoutputstream = GameSettings.openOutput("HoF",1);
      dataoutputstream.writeUTF(playerName);
      for (int i = 0; i < stageIds.length; i++) {
        for (int rank = 0; rank < 5; rank++) {
          dataoutputstream.writeUTF(names[rank][i]);
          dataoutputstream.writeInt(scores[rank][i]);
        }
      }
      dataoutputstream.close();
      dataoutputstream = null;
      GameSettings.flushStore();
    } catch(Exception exception) {
    }
  }

  /**
   * The next update opens the stage list, without the new-score header.
   */
  public void release() {
    needsRefresh = false;
    menuState = 5;
  }

  /**
   * newRank starts at 6 and drops by one for each of the five stored scores beaten. With 100, 80,
   * 60, 40, 20, a score of 70 beats three and returns 3. A score not above rank 4 returns 6 and
   * changes nothing; either way the table is shown next.
   */
  public int submitScore(int stage, int score) {
    needsRefresh = true;
    newRank = 6;
    newScore = score;
    stageIndex = stage;
    if (newScore > scores[4][stage]) {
      for (int i = 4; i >= 0; i--) {
        if (score > scores[i][stageIndex])
          newRank--;
      }
      insertScore(newScore," ");
      menuState = 4;
    } else
      menuState = 4;
    return newRank;
  }

  public void reset() {}

  /**
   * Commands of the previous state are detached first, so only the new state's commands stay on
   * the canvas.
   */
  private void applyState() {
    if (commands != null) {
      for (int i = 0; i < commands.length; i++)
        canvas.detachCommand(commands[i]);
      commands = null;
    }
    if (menuState == 5) {
      // With one stage the list is skipped, and state 2 is applied directly by recursion.
      if (stageIds.length != 1) {
        painter.setLayout(0,stageIds.length);
        Dialogs.initList(stageIds.length,null,127,0,0,0,-1,-1);
        for (int index = 0; index < stageIds.length; index++)
          Dialogs.setItem(index,null,ResourceLoader.getString(stageIds[index]),0);
        returnState = -2;
        okCommand = new Command(ResourceLoader.getString(4),Command.OK,1);
        backCommand = new Command(ResourceLoader.getString(6),Command.BACK,1);
        commands = new Command[] { okCommand,backCommand };
      } else {
        stageIndex = 0;
        menuState = 2;
        applyState();
      }
    } else if (menuState == 1) {
      // State 1 asks for confirmation before clearing the table. Its OK reaches onSelect's default
      // case, and its BACK returns to state 2.
      painter.setLayout(1,1);
      Dialogs.initText(null,128,0,0,0,-1,-1);
      Dialogs.setText(ResourceLoader.getString(131));
      okCommand = new Command(ResourceLoader.getString(5),Command.OK,1);
      backCommand = new Command(ResourceLoader.getString(6),Command.BACK,1);
      commands = new Command[] { okCommand,backCommand };
      returnState = 2;
    } else if (menuState == 2) {
      // State 2 shows one stage's table; its OK-typed command leads to the confirmation state.
      returnState = -2;
      painter.setLayout(1,1);
      Dialogs.initText(null,stageIds[stageIndex],0,0,0,-1,-1);
      Dialogs.setText(buildScoreText());
      backCommand = new Command(ResourceLoader.getString(6),Command.BACK,1);
      continueCommand = new Command(ResourceLoader.getString(126),Command.OK,1);
      commands = new Command[] { continueCommand,backCommand };
    } else if (menuState == 4) {
      // State 4 shows the table after a submission. Here the command built from string 5 is typed
      // BACK, so it leaves to -2 instead of confirming.
      returnState = -2;
      painter.setLayout(1,1);
      Dialogs.initText(null,stageIds[stageIndex],0,0,0,-1,-1);
      Dialogs.setText(buildScoreText());
      continueCommand = new Command(ResourceLoader.getString(126),Command.OK,1);
      okCommand = new Command(ResourceLoader.getString(5),Command.BACK,1);
      commands = new Command[] { continueCommand,okCommand };
    } else if (menuState == 6) {
      // State 6 replaces the canvas with a native name-entry form of up to ten characters. No
      // canvas commands are attached, and the form reports to commandAction.
      nameForm = new Form(ResourceLoader.getString(129));
      nameField = new TextField(ResourceLoader.getString(130),playerName,10,TextField.ANY);
      nameForm.append(nameField);
      okCommand = new Command(ResourceLoader.getString(5),Command.OK,1);
      nameForm.addCommand(okCommand);
      nameForm.setCommandListener(this);
      canvas.setActive(false);
      display.setCurrent(nameForm);
    }
    // From a stage table, BACK returns to the stage list only when there are several stages.
    if (menuState == 2) {
      if (stageIds.length != 1)
        returnState = 5;
      else
        returnState = -2;
    }
    // -2 and -1 build no dialog and only queue an effect for sendPending.
    if (menuState == -2)
      pendingEffect = 2;
    if (menuState == -1)
      pendingEffect = 1;
    lastState = menuState;
    if (commands != null) {
      for (int i = 0; i < commands.length; i++)
        canvas.attachCommand(commands[i],null);
    } else
      return;
  }

  /**
   * From a table (2 or 4), OK asks for confirmation, and from the stage list it opens the chosen
   * stage. From any other state, such as the confirmation, it deletes the table and shows the
   * reset one.
   */
  public void onSelect() {
    switch (lastState) {
      case 2:
      case 4:
        menuState = 1;
        break;
      case 5:
        stageIndex = GameSettings.selection;
        menuState = 2;
        break;
      default:
        resetScores();
        menuState = 2;
        break;
    }
  }

  /**
   * Must match the order saveScores writes. A short or missing store leaves the rest of the table
   * as it was, since the exception is swallowed.
   */
  private void loadScores() {
    try {
      DataInputStream datainputstream = GameSettings.openInput("HoF",1);
      playerName = datainputstream.readUTF();
      for (int i = 0; i < stageIds.length; i++) {
        for (int rank = 0; rank < 5; rank++) {
          names[rank][i] = datainputstream.readUTF();
          scores[rank][i] = datainputstream.readInt();
        }
      }
      datainputstream.close();
      datainputstream = null;
      GameSettings.flushStore();
    } catch(Exception exception) {
    }
  }

  /**
   * The header line appears only once after a submission: a ranked score names its rank, otherwise
   * string 123 is followed by 5. Lines are joined with a literal backslash-n pair rather than a
   * newline character, and the last rank gets none.
   */
  private String buildScoreText() {
    StringBuffer stringbuffer = new StringBuffer();
    if (newRank <= 5 && needsRefresh)
      stringbuffer.append(ResourceLoader.getString(122)).append(newRank).append("\\n");
    else if (needsRefresh)
      stringbuffer.append(ResourceLoader.getString(123)).append(5).append("\\n");
    for (int i = 0; i < 5; i++) {
      stringbuffer.append(i + 1).append(". ").append(names[i][stageIndex]).append(" ").append(formatScore(scores[i][stageIndex]));
      if (i < 4)
        stringbuffer.append("\\n");
    }
    needsRefresh = false;
    return stringbuffer.toString();
  }

  // letters in the pattern pad with leading zeros, other characters are inserted into the digits
  private static String formatScore(int score) {
    // With the one-letter pattern "S", the single pass inserts nothing, so 1234 comes back as
    // "1234".
    char[] pattern = "S".toCharArray();
    int inserted = 0;
    String string = Integer.toString(score);
    StringBuffer stringbuffer = new StringBuffer(string);
    for (int index = pattern.length - 1; index >= 0; index--) {
      if ((pattern[index] < 'a' || pattern[index] > 'z') && (pattern[index] < 'A' || pattern[index] > 'Z')) {
        inserted++;
        stringbuffer.insert(string.length() - (pattern.length - index - 1),pattern[index]);
      } else if (pattern.length - index - 1 > stringbuffer.length()) {
        stringbuffer.insert(0,"0");
        inserted++;
      }
    }
    return stringbuffer.toString();
  }

  /**
   * Deleting the store makes the following attach find no data and write fresh defaults; a failed
   * delete is ignored.
   */
  private void resetScores() {
    try {
      RecordStore.deleteRecordStore("HoF");
    } catch(Exception exception) {
    }
    attach(midlet,painter,canvas);
  }

  /**
   * Walks from rank 4 upward, shifting each beaten entry down a row, and writes the new entry just
   * below the first one it does not beat, or at rank 0. With 100, 80, 60, 40, 20 and 70, the
   * entries 20, 40 and 60 move down, 80 stops the walk, and 70 lands at rank 2, leaving 20 in the
   * spare sixth row. A tie goes below the existing score.
   */
  private void insertScore(int score, String name) {
    boolean placed = false;
    for (int rank = 4; rank >= 0; rank--) {
      if (score > scores[rank][stageIndex] && !placed) {
        scores[rank + 1][stageIndex] = scores[rank][stageIndex];
        names[rank + 1][stageIndex] = names[rank][stageIndex];
        if (rank == 0) {
          scores[rank][stageIndex] = score;
          names[rank][stageIndex] = name;
          placed = true;
        }
      }
      if (score <= scores[rank][stageIndex] && !placed) {
        scores[rank + 1][stageIndex] = score;
        names[rank + 1][stageIndex] = name;
        placed = true;
      }
    }
    saveScores();
  }

  public void commandAction(Command command, Displayable displayable) {}

  /**
   * Hands the queued effect to the painter once and clears it.
   */
  public void sendPending() {
    if (pendingEffect != 0) {
      painter.applyEffect(pendingEffect);
      pendingEffect = 0;
    }
  }

  public void onActivate() {}

  /**
   * A new state is applied before a pending action, so a state set by onSelect shows on the next
   * update. The painter updates only on passes with no action.
   */
  public void update(int delta, int time) {
    if (menuState != 0) {
      applyState();
      menuState = 0;
    }
    if (actionPending) {
      onSelect();
      actionPending = false;
    } else
      painter.update(delta,time);
  }

  /**
   * Only the dialog is drawn; force is not used.
   */
  public void render(Graphics g, boolean force) {
    Dialogs.paint(g);
  }

  public void keyPressed(int keyCode, int action) {
    // The 5 key or FIRE selects only in the stage list.
    if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
      if (lastState == 5)
        actionPending = true;
    } else
      painter.keyPressed(keyCode,action);
  }

  public void keyReleased(int keyCode, int action) {}

  public void keyRepeated(int keyCode, int action) {}

  public void handleCommand(Command command) {
    // Only commands from the last applyState are acted on; others are ignored.
    for (int i = 0; i < commands.length; i++) {
      if (command == commands[i]) {
        // BACK and CANCEL go to returnState. OK defers the selection to the next update.
        switch (command.getCommandType()) {
          case Command.BACK:
          case Command.CANCEL:
            menuState = returnState;
            break;
          case Command.OK:
            actionPending = true;
            break;
        }
      }
    }
  }
}
