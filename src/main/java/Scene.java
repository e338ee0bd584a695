/**
 * A Screen extended with attach, release and reset hooks and stage score submission.
 */
public interface Scene extends Screen {

  public abstract void attach(GameMIDlet gamemidlet, Painter painter, GameCanvas gamecanvas);

  public abstract void release();

  public abstract int submitScore(int stage, int score);

  public abstract void reset();
}
