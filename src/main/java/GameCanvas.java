/*
 * Passes painting and key events from the single Canvas to GameMIDlet, which is also its command
 * listener. setMidlet must be called before the canvas is shown, since paint and the key methods
 * go through midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas of the game. Painting, keys and commands go to the MIDlet.
 */
public class GameCanvas extends Canvas {

  private GameMIDlet midlet;

  public void setMidlet(GameMIDlet g) {
    midlet = g;
    setCommandListener(g);
  }

  /**
   * Only true makes this canvas the current display; false changes nothing.
   */
  public void setActive(boolean active) {
    if (active)
      Display.getDisplay(midlet).setCurrent(this);
  }

  public void attachCommand(Command command, Image icon) {
    addCommand(command);
  }

  public void detachCommand(Command command) {
    removeCommand(command);
  }

  protected void paint(Graphics graphics) {
    midlet.paint(graphics);
  }

  protected void keyPressed(int keyCode) {
    midlet.keyPressed(keyCode);
  }

  protected void keyReleased(int keyCode) {
    midlet.keyReleased(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    midlet.keyRepeated(keyCode);
  }
}
