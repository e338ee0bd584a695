/*
 * Runs a MIDlet game on one loop thread. On each pass the thread averages the frame time, picks
 * the active Screen from the settings' screen state, lets it send pending work, switches screens
 * with onActivate and a timing reset, then updates and repaints synchronously. While launched is
 * set, no Screen is picked and the MIDlet instead steps its own state machine (-1, 2, 3) through
 * the abstract hooks until isStateActive reports false. Paints, keys and commands go to the
 * current screen, or to those hooks while launched. startApp initializes and starts the thread
 * once and resumes on later calls; pauseApp and destroyApp set flags and join the thread before
 * their own work.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet
  implements Runnable, CommandListener, Screen {

  /**
   * Milliseconds summed from every unclamped frame since the last resetTiming, passed alongside
   * the averaged delta to updates.
   */
  private int gameTime = -1;

  private long lastFrameTime = -1L;

  private int sampleIndex = -1;

  /**
   * Ring of the last eight clamped frame durations; frameTimeSum holds their sum, so the average
   * needs no loop.
   */
  private int[] frameTimes = null;

  private int frameTimeSum = -1;

  private Screen currentScreen = null;

  protected GameCanvas canvas = null;

  protected SumeaSound sound = null;

  protected SumeaVibra vibra = null;

  protected Painter painter = null;

  protected Scene scene = null;

  /**
   * Ends the loop; set by destroyApp or by screen state 4.
   */
  private boolean destroying = false;

  private boolean started = false;

  /**
   * Set only in destroyApp, so run knows the platform is already tearing down and skips its own
   * save and notifyDestroyed.
   */
  private boolean exiting = false;

  private boolean paused = false;

  private boolean cleanedUp = false;

  private boolean forcePaint = false;

  /**
   * True only inside repaintNow, so paint draws only for repaints the loop itself requested.
   */
  private boolean repainting = false;

  /**
   * Set by paint and cleared after an update, so game logic advances once per drawn frame.
   */
  private boolean needsRender = false;

  /**
   * While true, selectScreen returns null and the loop runs updateFrame instead of a Screen.
   */
  private boolean launched = false;

  /**
   * State of the launch sequence run by updateFrame: -1 before entry, then 2, then 3 while
   * isStateActive holds.
   */
  public int gameState = -1;

  private Command mainCommand = null;

  private boolean commandsReady = false;

  private Command exitCommand = null;

  private Command helpCommand = null;

  String[] labels = null;

  private boolean dirty = false;

  private Thread gameThread = null;

  public static int screenWidth;

  public static int screenHeight;

  private static GameMIDlet instance;

  /**
   * Order matters here. frameTimes must exist before resetTiming writes into it, and the canvas
   * must exist before its size is read and the painter is built. ResourceLoader.open must also run
   * before loadStringNames, which needs the loader's instance and string count. Any throwable is
   * swallowed, leaving later fields unset.
   */
  public GameMIDlet() {
    instance = this;
    try {
      frameTimes = new int[8];
      resetTiming();
      canvas = ScreenFactory.createCanvas();
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      GameSettings.set(29,1);
      GameSettings.set(30,1);
      painter = new Painter(canvas);
      GameSettings.load();
      ResourceLoader.open();
      // A string file that declares exactly one name sets setting 32.
      if (ResourceLoader.loadStringNames().length == 1)
        GameSettings.set(32,1);
      Dialogs.init(painter.getStyle());
      GameSettings.set(33,1);
      scene = ScreenFactory.createScene();
      scene.attach(this,painter,canvas);
    } catch(Throwable throwable) {}
  }

  public static GameMIDlet getInstance() {
    return instance;
  }

  /**
   * Loads assets and closes the resource loader at most once, guarded by cleanedUp.
   */
  private void initOnce() {
    if (!cleanedUp) {
      loadAssets();
      ResourceLoader.close();
      cleanedUp = true;
    }
  }

  protected void startApp() {
    try {
      // Calls after the first one resume. The first call sets launched, so the loop starts with
      // the MIDlet's own state machine.
      if (started) {
        resumeGame();
      } else {
        launched = true;
        GameSettings.set(31,1);
        initGame();
        initUi();
        canvas.setMidlet(this);
        canvas.setActive(true);
        if (gameThread == null) {
          gameThread = new Thread(this);
          gameThread.start();
        }
        started = true;
      }
    } catch(Throwable throwable) {}
  }

  protected void pauseApp() {
    try {
      // Setting paused ends the loop after its current pass, and joining waits for it, so onPause
      // runs after the thread has stopped unless the join is interrupted.
      paused = true;
      if (gameThread != null) {
        try {
          gameThread.join();
          gameThread = null;
        } catch(InterruptedException interruptedexception) {}
      }
      onPause();
    } catch(Throwable throwable) {}
  }

  protected void resumeGame() {
    try {
      // Sets up a session only when no launch state is in progress.
      if (gameState == -1)
        initSession();
      GameSettings.resumeFlag = true;
      GameSettings.refreshFlag = true;
      // Restarting the clock here keeps the paused time out of the first frame's delta.
      lastFrameTime = System.currentTimeMillis();
      paused = false;
      // pauseApp cleared the thread, so a new one is started.
      if (gameThread == null) {
        gameThread = new Thread(this);
        gameThread.start();
      }
      if (gameState != -1)
        Dialogs.init(0);
    } catch(Throwable throwable) {}
  }

  protected void destroyApp(boolean unconditional) {
    try {
      // exiting tells run not to save and notify on its own, since this method saves and releases
      // after the join.
      exiting = true;
      destroying = true;
      if (gameThread != null) {
        try {
          gameThread.join();
          gameThread = null;
        } catch(InterruptedException interruptedexception) {}
      }
      saveState();
      releaseResources();
      scene.reset();
      initOnce();
    } catch(Throwable throwable) {}
  }

  public void run() {
    try {
      while (!destroying && !paused) {
        int delta = sampleFrameTime();
        currentScreen = selectScreen();
        if (currentScreen != null) {
          currentScreen.sendPending();
          // The screen is picked again after sendPending because sending can change the screen
          // state. A change activates the new screen and restarts the timing.
          Screen screen = selectScreen();
          if (currentScreen != screen) {
            if (screen != null) {
              screen.onActivate();
              resetTiming();
              // Leaving the painter for the scene also releases the scene after it is activated;
              // for HighScoreScreen that reopens the stage list.
              if (screen == scene && currentScreen == painter) {
                scene.release();
              }
            }
            currentScreen = screen;
          } else if (currentScreen == painter) {
            // The state hook runs only on passes where the screen stays the painter.
            updateState();
          }
          if (!destroying && !paused) {
            // Updates only after paint has drawn since the last update.
            if (needsRender) {
              currentScreen.update(delta,gameTime);
              needsRender = false;
            }
            repaintNow();
          }
        } else if (launched) {
          // With no screen, the launch state machine decides whether to repaint.
          boolean repaint = updateFrame(delta,gameTime);
          if (!destroying && !paused && repaint) {
            repaintNow();
          }
        }
        // A frame lasts at least 20 ms, so that on a fast host the averaged frame time does not
        // round down to 0 and stop the game's clock.
        Thread.sleep(20);
      }
      // Only a destroy requested from inside (screen state 4) makes the MIDlet save, release and
      // notify the platform itself, as destroyApp does not run then.
      if (destroying && !exiting) {
        saveState();
        releaseResources();
        notifyDestroyed();
      }
    } catch(Throwable throwable) {}
  }

  /**
   * serviceRepaints blocks until paint has run, so the repainting flag covers exactly that paint
   * call.
   */
  public void repaintNow() {
    repainting = true;
    canvas.repaint();
    canvas.serviceRepaints();
    repainting = false;
  }

  /**
   * Passes true as render's force argument for this one repaint.
   */
  public void repaintOverlay() {
    forcePaint = true;
    repaintNow();
    forcePaint = false;
  }

  public void paint(Graphics graphics) {
    if (!repainting)
      return;
    if (currentScreen != null) {
      currentScreen.render(graphics,forcePaint);
    } else if (launched) {
      renderFrame(graphics);
    }
    // Marks that a frame was drawn, so the next loop pass runs an update.
    needsRender = true;
  }

  public void keyPressed(int keyCode) {
    // Raw key codes are passed together with the canvas's game action; while launched, dispatchKey
    // decides.
    if (currentScreen != null) {
      currentScreen.keyPressed(keyCode,canvas.getGameAction(keyCode));
    } else if (launched) {
      dispatchKey(keyCode,canvas.getGameAction(keyCode));
    }
  }

  public void keyReleased(int keyCode) {
    if (currentScreen != null) {
      currentScreen.keyReleased(keyCode,canvas.getGameAction(keyCode));
    } else if (launched) {}
  }

  public void keyRepeated(int keyCode) {
    if (currentScreen != null) {
      currentScreen.keyRepeated(keyCode,canvas.getGameAction(keyCode));
    } else if (launched) {}
  }

  public void commandAction(Command command, Displayable displayable) {
    if (currentScreen != null) {
      currentScreen.handleCommand(command);
    } else if (launched) {}
  }

  protected abstract void loadAssets();

  protected abstract void initGame();

  protected abstract void initSession();

  protected abstract void onPause();

  protected abstract void releaseResources();

  protected abstract void initUi();

  protected abstract void saveState();

  protected abstract void onEnterState();

  protected abstract void onExitState();

  protected abstract boolean isStateActive(int elapsedTime, int totalTime);

  protected abstract void renderState(Graphics graphics);

  protected abstract void updateState();

  public abstract int[] getStageIds();

  public abstract void keyPressed(int keyCode, int gameAction);

  private void enterState() {
    onEnterState();
  }

  private void exitState() {
    onExitState();
  }

  /**
   * Only in state 3 are keys forwarded to the subclass's two-argument keyPressed.
   */
  private void dispatchKey(int keyCode, int gameAction) {
    switch (gameState) {
      case 3:
        keyPressed(keyCode,gameAction);
        break;
    }
  }

  /**
   * From -1, one call enters the state, sets 2 and recurses, so the same pass moves on to 3 and
   * clears the loading flag. In 3, once isStateActive is false, it exits, returns to -1, clears
   * launched and sets screen state 0, so the next pass picks the painter. It returns false then,
   * skipping that repaint.
   */
  private boolean updateFrame(int delta, int time) {
    boolean repaint = true;
    switch (gameState) {
      case -1:
        enterState();
        gameState = 2;
        repaint = updateFrame(delta,time);
        break;
      case 2:
        gameState = 3;
        GameSettings.loadingFlag = false;
        break;
      case 3:
        if (!isStateActive(delta,time)) {
          exitState();
          gameState = -1;
          launched = false;
          repaint = false;
          GameSettings.setScreenState(0);
        }
        break;
    }
    return repaint;
  }

  private void renderFrame(Graphics graphics) {
    switch (gameState) {
      case 3:
        renderState(graphics);
        break;
    }
  }

  /**
   * Seeds all eight samples with 40 ms (sum 320), so the average starts at 40 instead of climbing
   * from 0.
   */
  protected void resetTiming() {
    gameTime = 0;
    lastFrameTime = System.currentTimeMillis();
    sampleIndex = 0;
    for (int i = 0; i < 8; i++)
      frameTimes[i] = 40;
    frameTimeSum = 320;
  }

  // rolling average over the last eight frames, each capped at 500 ms
  private int sampleFrameTime() {
    long currentTimeMillis = System.currentTimeMillis();
    // gameTime gets the raw delta before the clamp: a 900 ms stall adds 900 to gameTime but only
    // 500 to the average.
    int delta = (int)(currentTimeMillis - lastFrameTime);
    gameTime += delta;
    lastFrameTime = currentTimeMillis;
    if (delta > 500)
      delta = 500;
    frameTimeSum -= frameTimes[sampleIndex];
    frameTimeSum += delta;
    frameTimes[sampleIndex] = delta;
    // The & 7 wraps index 7 back to 0.
    sampleIndex = sampleIndex + 1 & 7;
    // Shifting by 3 divides by eight: a sum of 320 gives 40.
    return frameTimeSum >> 3;
  }

  private Screen selectScreen() {
    // While launched, no screen is used.
    if (launched)
      return null;
    switch (GameSettings.getScreenState()) {
      case 0:
        return painter;
      case 1:
        return this;
      case 2:
        return scene;
      // State 3 and unknown states keep the current screen; state 4 requests the in-loop destroy.
      case 3:
        return currentScreen;
      case 4:
        destroying = true;
        return null;
    }
    return currentScreen;
  }
}
