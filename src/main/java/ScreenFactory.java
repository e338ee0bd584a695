/**
 * Creates the canvas and the scene that GameMIDlet's constructor wires together.
 */
public class ScreenFactory {

  /**
   * The canvas has no MIDlet until setMidlet is called.
   */
  public static GameCanvas createCanvas() {
    return new GameCanvas();
  }

  /**
   * The scene handed out is a HighScoreScreen.
   */
  public static Scene createScene() {
    return new HighScoreScreen();
  }
}
