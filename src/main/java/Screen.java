/*
 * The set of calls through which GameMIDlet drives whichever screen runs: activation, per-frame
 * pending actions, update and render, and the key and soft-key events passed on from the canvas. A
 * screen can record input in the event methods and act on it in sendPending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One thing GameMIDlet.run can show: the painter's menus, the game or the high scores.
 */
public interface Screen {

  /**
   * Acts on what was chosen since the last frame. A screen change made here reaches the next
   * screen's onActivate.
   */
  public abstract void sendPending();

  public abstract void onActivate();

  /**
   * delta is the time passed since the previous update.
   */
  public abstract void update(int delta, int time);

  /**
   * force asks for a full redraw.
   */
  public abstract void render(Graphics graphics, boolean force);

  public abstract void keyPressed(int keyCode, int gameAction);

  public abstract void keyReleased(int keyCode, int gameAction);

  public abstract void keyRepeated(int keyCode, int gameAction);

  public abstract void handleCommand(Command command);
}
