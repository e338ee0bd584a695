/*
 * Runs a cannon-launch flight game: the player times a swinging cannon, fires, steers with thrust,
 * hits obstacles for stunt bonuses and lands on targets for points. update copies nextState into
 * state, spends the press counters that keyPressed fills, and through updateWorld moves the ball,
 * camera and visible-sprite windows and resolves collisions; render draws whatever the current
 * state shows. Each flight is recorded as path points every 256 ms plus a ring of collision
 * events, which a replay follows with a Hermite spline. Career stars, passed levels and found
 * stunts persist in the GameSettings records "career" and "general".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cannonball extends GameMIDlet implements Screen {

    /**
     * Intro step driven by isStateActive: -1 idle (key presses go to the game), 0 splash image, 1
     * note and tip pages, 2 instruction image.
     */
    private int mode = -1;
    /**
     * Deadline for the current intro step, in the totalTime units isStateActive receives.
     */
    private int nextTime;
    /**
     * Set by keyPressed while the intro runs; it cuts the current step short and is cleared
     * whenever the step changes.
     */
    private boolean skipPressed = false;
    private Image introImage = null;
    /**
     * Index of the tips page drawn in intro step 1; reaching tips.length moves the intro on to
     * step 2.
     */
    private int stageCounter;
    private Image instructionImage = null;
    private Image introImage2 = null;
    /**
     * Deferred action picked up by sendPending: 1 drops the level arrays and applies effect 1, 2
     * detaches every command and applies effect 2; sendPending then resets it to 0.
     */
    private int pendingAction = 0;
    private Command menuCommand = null;
    private Image commandIcon = null;

    private Command backCommand;
    private Command selectCommand;
    private Command okCommand;

    /**
     * Becomes true once loadGameImages has loaded all game images, so later level starts only load
     * level data.
     */
    private boolean launched;
    /**
     * Set by loadLevel and cleared when a new start is requested; render draws the game scene only
     * while both this and launched are true.
     */
    private boolean started;
    /**
     * Current state as the code uses it: 0 loading, 1 aiming, 3 flying, 4 stunt popup, 5 landed, 6
     * building stunt pages, 7 stunt pages, 8 menus and text screens, 9 level intro text, 10 result
     * text, 11 hint text, -1 nothing. Most code sets nextState instead, and update copies it here
     * at the start of its next call.
     */
    private int state;
    /**
     * Requested state. keyPressed and handleCommand ignore input while it differs from state, so
     * presses made during a switch do not reach the wrong screen.
     */
    private int nextState;
    /**
     * Press counters filled by keyPressed and drained one at a time in update, so presses that
     * arrive between frames are not lost.
     */
    private int firePresses;
    private int upPresses;
    private int downPresses;
    /**
     * True between a fire press and its release during flight; update turns it into thrust (ball
     * state 1) while fuel lasts.
     */
    private boolean fireHeld;
    private Image hillsImage = null;
    private Image hillTopImage = null;
    private Image midgroundImage = null;
    private Image groundImage = null;
    private Image cannonTopImage = null;
    private Image brickImage = null;
    private Image brickAltImage = null;
    private Image wheelImage = null;
    /**
     * Camera position in world units. World y grows upwards, so a sprite at y is drawn at
     * screenHeight - y + cameraY.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Sky colours from the level data, split into red, green and blue: low at the horizon, mid
     * above it, high at the top.
     */
    private int[] skyLow;
    private int[] skyMid;
    private int[] skyHigh;
    private Sprite ball;
    /**
     * Ball frames indexed 0 to 6 by flight slope in drawBall; while thrusting, thrust frames
     * alternate with flight frames every 200 ms.
     */
    private Image[] thrustFrames = new Image[7];
    private Image[] flightFrames = new Image[7];
    private Image aimingImage = null;
    private Image rollingImage = null;
    private Image sittingImage = null;
    private Image netImage = null;
    /**
     * Milliseconds left of the spinner stunt; while positive, steer rocks the velocity direction
     * up and down.
     */
    private int spinTimer;
    /**
     * Milliseconds left of the balloon stunt; while positive, steer removes gravity and the
     * balloon sprite is held at the ball.
     */
    private int balloonTimer;
    private Sprite balloon;
    /**
     * Level obstacles, clouds and birds included, kept sorted by left edge so updateWorld can
     * track the visible ones as a sliding window.
     */
    private Sprite[] obstacles = null;
    /**
     * Rotor thrown off a copter hit; updated and drawn only while active.
     */
    private Sprite rotor;
    private Image cloudImage = null;
    private Image thunderCloudImage = null;
    private Image birdImage = null;
    private Image birdFlapImage = null;
    private Image birdHitImage = null;
    private Image spinnerImage = null;
    private Image extraImage = null;
    private Image copterImage = null;
    private Image balloonImage = null;
    private Image flameImage = null;
    private Image flameAltImage = null;
    private Image cargoImage = null;
    private Image parachuteImage = null;
    /**
     * Half-open window [firstObstacle, lastObstacle) of obstacles that are updated, collided and
     * drawn; both indexes only grow during a flight and startLevel resets them to 0.
     */
    private int firstObstacle;
    private int lastObstacle;
    private Sprite[] landings = null;
    private Image haystackImage = null;
    private Image smallNetImage = null;
    private Image bigNetImage = null;
    private Image boxImage = null;
    private Image fenceImage = null;
    private Image brokenFenceImage = null;
    private Image cartImage = null;
    /**
     * Half-open visible window over landings, kept the same way as the obstacle window.
     */
    private int firstLanding;
    private int lastLanding;
    /**
     * Milliseconds of state 5 left before finishLevel runs; land sets 3000 when the ball comes
     * down from flight.
     */
    private int endTimer;
    /**
     * Milliseconds of screen shake left after a landing.
     */
    private int shakeTimer;
    /**
     * Quarter sine wave, 1024 entries scaled by 65536, filled by the constructor and shared by sin
     * and cos.
     */
    private static int[] sineTable = new int[1024];
    /**
     * Thrust time left in ms, 4000 at each level start; the HUD bar shows it as a share of 4000.
     */
    private int fuel;
    private int distanceScore;
    private int bonusScore;
    private int landingScore;
    private int totalScore;
    /**
     * Flight time in ms since firing, counted in states 3 and 5. Event records store it as their
     * time stamp, and a stored time of 0 marks the end of the list.
     */
    private int replayClock;
    private int pickupCount;
    /**
     * Cannon elevation with 262144 per full turn, kept between 1024 and 64512, about 1.4 to 88.6
     * degrees. Example: 32768 becomes 32768 * 4096 / 262144 = 512 in sin and cos units, a 45
     * degree shot.
     */
    private int cannonAngle;
    /**
     * Change of cannonAngle per ms, +20 or -20; the sign flips at either limit.
     */
    private int angleSpeed;
    private Image sparkImage = null;
    private Image puffImage = null;
    private Image puffAltImage = null;
    /**
     * Number of sparks scattered around the ball while any puff is alive.
     */
    private int sparkCount;
    /**
     * Ring of ten smoke puffs. puffY holds world y shifted left by 10 so slow rising stays smooth;
     * a slot whose life is 0 or less is free.
     */
    private int[] puffX = new int[10];
    private int[] puffY = new int[10];
    private int[] puffLife = new int[10];
    /**
     * Puffs still to emit, one every 100 ms as timed by puffDelay.
     */
    private int puffsPending;
    private int puffDelay;
    /**
     * Lightning bolt started by flying into a thunder cloud's trigger zone; it lasts 1000 ms and
     * can be collected once, tracked by lightningHit.
     */
    private boolean lightningActive = false;
    private int lightningX;
    private int lightningY;
    private int lightningTimer;
    private boolean lightningHit;
    /**
     * Stunt icons indexed by stunt number 0 to 5, loaded on demand.
     */
    private Image[] stuntImages = new Image[6];
    /**
     * Resource ids of the six stunt icons, in stunt number order.
     */
    private static final int[] STUNT_IMAGE_IDS = {-2147483642, -2147483640, -2147483639, -2147483638, -2147483641, -2147483637};
    /**
     * String ids of the six stunt descriptions, in stunt number order.
     */
    private static final int[] STUNT_TEXT_IDS = {72, 73, 74, 75, 76, 77};
    /**
     * Rank text wrapped into screen pages; these pages form section 0 of the stunt viewer.
     */
    private String[][] rankPages;
    private String[][] stuntTexts = new String[6][];
    private String[] lockedStuntText;
    /**
     * Stunts seen in this career, saved in the first byte of the "career" record; they choose
     * between a stunt's own text and the locked text on the stunt pages.
     */
    private boolean[] stuntFound = new boolean[6];
    /**
     * Stunts ever seen, saved in the "general" record. In level set 0 an obstacle whose stunt is
     * not unlocked is loaded as type 0, which no case in collide or drawObstacles handles.
     */
    private boolean[] stuntUnlocked = new boolean[6];
    private String lockedLabel;
    /**
     * Stunt viewer section: 0 for rank pages, 1 for stunt boxes; pageIndex counts pages inside the
     * section.
     */
    private int pageSection;
    private int pageIndex;
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * For each stunt page, the last stunt on it and the height its boxes use; a page's first stunt
     * is one past the previous page's last.
     */
    private int[] pageLastStunt = new int[6];
    private int[] pageHeight = new int[6];
    private int stuntPageCount;
    /**
     * Height left for page content after 36 pixels for the arrows and margins.
     */
    private final int pageAreaHeight = GameMIDlet.screenHeight - 36;
    private Image arrowImage;
    /**
     * Set by render in state 4, so the popup timing in update only moves on after the current
     * phase has been drawn at least once.
     */
    private boolean stuntShown;
    private int stuntId;
    private int stuntTimer;
    /**
     * Popup phase: 0 scene shown, 1 white flash, 2 box requested, 3 box with its icon loaded. The
     * popup timer stands still in phase 2.
     */
    private int stuntPhase;
    private int stuntPoints;
    /**
     * When true and not replaying, an awarded stunt shows the full popup; otherwise only a short
     * flash.
     */
    private boolean showStuntPopup = true;
    private Image[] digitImages = new Image[10];
    private Image perfectImage;
    // cubic Hermite basis used to replay the recorded flight path
    private static final int[][] SPLINE_BASIS = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};
    /**
     * Scratch arrays for the replay spline, reused every frame.
     */
    private long[] splinePoints = new long[4];
    private long[] timePowers = new long[4];
    private long[] timeSlopes = new long[4];
    private long[] timeCurves = new long[4];
    private long[] positionWeights = new long[4];
    private long[] velocityWeights = new long[4];
    private long[] accelWeights = new long[4];
    /**
     * Ring of 256 recorded path points in world units, one per 256 ms of flight, indexed with &
     * 0xff.
     */
    private short[] pathX = new short[256];
    private short[] pathY = new short[256];
    /**
     * Milliseconds into the current 256 ms path segment, used both while recording and while
     * replaying.
     */
    private int pathPhase;
    private int pathIndex;
    /**
     * First path point a replay may use. It starts at 1 and moves up with each point recorded once
     * pathIndex reaches 252, staying 250 behind the write index so the points a replay reads have
     * not been overwritten.
     */
    private int pathBase;
    /**
     * Cannon angle of the last shot, restored when replaying.
     */
    private int replayAngle;
    /**
     * Replay run time in ms for the clock in the replay frame; it stands still during the stunt
     * popup.
     */
    private int replayTime;
    private String replayLabel;
    private Font fontSm;
    private Font fontLrg;
    private Font fontInfo;
    private Font fontMed;
    private Font fontTitle;
    private String[] note;
    private String[][] tips;
    /**
     * Ring of 128 ints holding event records: time, event id, then eventArgCount(id) values. A 0
     * written after each record marks the end of the list.
     */
    private int[] replayEvents = new int[128];
    /**
     * Unmasked event position, written while playing and read while replaying; each access masks
     * it with 0x7f.
     */
    private int replayPos;
    /**
     * Unmasked position of the oldest kept event record; trimReplay moves it forward.
     */
    private int replayStart;
    private boolean replaying;
    /**
     * Progress count and total for the loading bar; advanceLoading adds one per loaded item.
     */
    private int loadCounter;
    private int totalWork;
    /**
     * One flag per menu item; a true flag makes selecting that item do nothing.
     */
    private boolean[] menuDisabled;
    /**
     * Set when the level's own goal is met; finishLevel uses it to cap the grade, add 3 stars and
     * open the next level.
     */
    private boolean goalReached;
    /**
     * True when the last finishLevel raised levelsPassed; the career menu then keeps its first
     * item selected.
     */
    private boolean levelUnlocked;
    /**
     * Shown-once flags for the two end texts, saved with the career.
     */
    private boolean careerEndShown = false;
    private boolean allStarsShown = false;
    /**
     * Rank name string ids indexed by rank().
     */
    private static final int[] RANK_NAME_IDS = {81, 82, 83, 84, 85, 86};
    /**
     * Level description and name string ids indexed by level 0 to 11.
     */
    private static final int[] LEVEL_INFO_IDS = {89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static final int[] LEVEL_NAME_IDS = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * Score for full marks per level; index 12 is the extra level, which earns no career stars.
     */
    private static final int[] TARGET_SCORES = {2500, 5000, 5500, 6000, 7500, 8000, 9000, 9500, 11000, 10000, 10000, 14000, 10000};
    /**
     * Stars earned from score per level; a met goal adds 3, so a level's perfect count is
     * MAX_STARS + 3. The twelve values add up to 64, and 64 + 12 * 3 = 100 is the total
     * checkAllStars looks for.
     */
    private static final int[] MAX_STARS = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    /**
     * Best stars per level; finishLevel never lowers them.
     */
    private int[] levelStars = new int[12];
    /**
     * Number of career levels passed; levels 0 to levelsPassed can be chosen in the level list.
     */
    private int levelsPassed;
    /**
     * Set per level to 81 to 87 in startLevel, to 88 on the score, menu and stunt screens, and to
     * -1 for replays, met goals and the end texts.
     */
    private int pendingTrack = -1;
    private int playerIndex;
    /**
     * Turn scores of up to four players; bestScore and bestPlayer follow the highest turn so far.
     */
    private int[] playerScores = new int[4];
    private int bestScore;
    private int bestPlayer;
    /**
     * Floating score: popupY is a screen y shifted left by 8 and drops by 10 per ms, so the number
     * rises about 39 pixels a second while popupTimer counts down from 1000.
     */
    private int popupScore;
    private int popupY;
    private int popupTimer;
    /**
     * Times of the last three fire presses in flight, oldest first; three presses within one
     * second bring up a hint on the first career level.
     */
    private long[] tapTimes = new long[3];
    /**
     * When the hint text opened; state 11 throws presses away for one second after it.
     */
    private long hintShownAt;
    /**
     * Five sparks thrown out on each landing, each moved by its own Sprite.
     */
    private Sprite[] sparks = new Sprite[5];
    private Image[] gradeImages = new Image[4];
    private Image gradeImage;
    /**
     * True once an end screen's picture has been loaded, so the next select moves on.
     */
    private boolean showingEndImage;
    private Image careerEndImage;
    private Image perfectEndImage;
    private boolean firstStartDone = false;
    /**
     * Millisecond balance for steer: update adds elapsed time and calls steer once per 100 ms.
     * Example: from 0, a 30 ms frame gives 30, one call, -70; three more 30 ms frames reach 20 and
     * call steer again.
     */
    private int stepTime;
    /**
     * Time gathered across update calls; the game step runs only once 10 ms or more have built up.
     */
    private int frameTime = 0;
    /**
     * Count of sprites processed in the current frame.
     */
    private int visibleCount;
    /**
     * Set when finishing a level raises rank(), or on first passing level 0; the career menu then
     * shows the stunt pages first.
     */
    private boolean rankUp;
    /**
     * Characters for the replay clock; index 10 is the colon.
     */
    private String clockChars = "0123456789:";
    /**
     * State of the generator behind random; setSeed replaces it.
     */
    private int randomSeed = 0;
    /**
     * Set by keyPressed in state 8 so the menu selection runs inside update rather than in the key
     * handler.
     */
    private boolean selectPending = false;
    /**
     * The last command handled; sendPending checks it against the menu command.
     */
    private Command lastCommand;

    /**
     * Loads the command icon, builds the commands, the 10 by 10 ball sprite and the sine table,
     * and wraps the intro note and tips to the screen width.
     */
    public Cannonball() {
        commandIcon = ResourceLoader.loadImage(2, "r");
        menuCommand = new Command(ResourceLoader.getString(27), Command.BACK, 1);
        backCommand = new Command(ResourceLoader.getString(6), Command.BACK, 1);
        selectCommand = new Command(ResourceLoader.getString(4), Command.OK, 1);
        okCommand = new Command(ResourceLoader.getString(5), Command.OK, 1);
        ball = new Sprite(1);
        ball.width = 10;
        ball.height = 10;
        // quarter sine wave built by rotating a vector in small steps
        int sine = 0;
        int cosine = 0x010000;
        int step = 100;
        // Each step turns the vector by 100/65536 radians, so 1024 steps cover 102400/65536 =
        // 1.5625 radians, close to a quarter turn. The cosine is updated first and the sine then
        // uses the new cosine.
        for (int i = 0; i < 1024; i++) {
            sineTable[i] = sine;
            cosine -= sine * step >> 16;
            sine += cosine * step >> 16;
        }
        state = -1;
        nextState = -1;
        fontSm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontInfo = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontLrg = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontMed = fontInfo;
        fontTitle = fontLrg;
        note = Dialogs.wrap(ResourceLoader.getString(64), GameMIDlet.screenWidth - 20, fontLrg);
        // Tip lines per page: screen height less 30 pixels and the note's height, counted in
        // info-font lines.
        int height = (GameMIDlet.screenHeight - 30 - fontLrg.getHeight() * note.length) / fontInfo.getHeight();
        tips = Dialogs.wrapPages(ResourceLoader.getString(65), height, GameMIDlet.screenWidth - 20, fontInfo);
        stageCounter = 0;
        GameSettings.apply(35, 1);
        replayLabel = ResourceLoader.getString(101);
        for (int id = 0; id < 5; id++) {
            // Five spark sprites, reused by every landing.
            sparks[id] = new Sprite(31);
        }
    }

    protected void loadAssets() {
    }

    protected void initGame() {
        // Reading the career here fills stars, passed levels and stunt flags before any menu shows
        // them.
        loadCareer();
    }

    protected void initUi() {
    }

    protected void updateState() {
    }

    protected void releaseResources() {
    }

    protected void initSession() {
        Dialogs.scroll(0);
    }

    protected void onPause() {
        // Outside the stunt pages and menus, pausing queues pendingAction 2, which sendPending
        // turns into applyEffect(2).
        if (state != 8 && state != 7) {
            pendingAction = 2;
            GameSettings.apply(35, 0);
        }
    }

    private void startCareer() {
        GameSettings.openOutput("career", 1);
        GameSettings.flushStore();
        loadCareer();
        GameSettings.apply(35, 1);
    }

    /**
     * Reads the career record: one byte of stunt bits, twelve star counts, levelsPassed and the
     * two shown flags. An exception resets all of these and sets setting 26 to 1, which stops
     * saveState from writing; a good read sets it to 0. The "general" record is read separately,
     * so failing there only clears stuntUnlocked.
     */
    protected void loadCareer() {
        try {
            DataInputStream dis = GameSettings.openInput("career", 1);
            int done = dis.read();
            for (int i = 0; i < 12; i++) {
                levelStars[i] = dis.read();
            }
            levelsPassed = dis.read();
            careerEndShown = dis.read() == 1;
            allStarsShown = dis.read() == 1;
            GameSettings.flushStore();
            for (int i = 0; i < 6; i++) {
                // Bit i of the first byte stands for stunt i. Example: a byte of 5 (binary 101)
                // marks stunts 0 and 2 as found.
                stuntFound[i] = (done & 1 << i) > 0;
            }
            GameSettings.set(26, 0);
        } catch (Exception exception) {
            GameSettings.set(26, 1);
            for (int i = 0; i < 12; i++) {
                levelStars[i] = 0;
            }
            levelsPassed = 0;
            for (int i = 0; i < 6; i++) {
                stuntFound[i] = false;
            }
            careerEndShown = false;
            allStarsShown = false;
        }
        try {
            int bits = GameSettings.openInput("general", 1).read();
            GameSettings.flushStore();
            for (int i = 0; i < 6; i++) {
                stuntUnlocked[i] = (bits & 1 << i) > 0;
            }
        } catch (Exception exception) {
            for (int i = 0; i < 6; i++) {
                stuntUnlocked[i] = false;
            }
        }
    }

    protected void saveState() {
        try {
            // This writes only while setting 26 is 0, and loadCareer sets it to 1 when the career
            // record cannot be read. The order must match loadCareer: stunt bits, 12 star counts,
            // levelsPassed, careerEndShown, allStarsShown, then one byte of stunt bits in
            // "general". Each value is written as a single byte, so it must stay below 256.
            if (GameSettings.get(26) == 0) {
                int bits = 0;
                for (int i = 0; i < 6; i++) {
                    bits |= (stuntFound[i] ? 1 : 0) << i;
                }
                DataOutputStream dos = GameSettings.openOutput("career", 1);
                dos.write(bits);
                for (int i = 0; i < 12; i++) {
                    dos.write(levelStars[i]);
                }
                dos.write(levelsPassed);
                dos.write(careerEndShown ? 1 : 0);
                dos.write(allStarsShown ? 1 : 0);
                dos = null;
                GameSettings.flushStore();
                dos = GameSettings.openOutput("general", 1);
                bits = 0;
                for (int i = 0; i < 6; i++) {
                    bits |= (stuntUnlocked[i] ? 1 : 0) << i;
                }
                dos.write(bits);
                dos = null;
                GameSettings.flushStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the two intro images and closes the loader; onExitState drops them again.
     */
    protected void onEnterState() {
        introImage = ResourceLoader.loadImage(3, "r");
        instructionImage = ResourceLoader.loadImage(4, "r");
        ResourceLoader.close();
    }

    protected void onExitState() {
        introImage = null;
        instructionImage = null;
    }

    /**
     * Advances the intro: 2000 ms splash, then the note with the first tips page for 4000 ms, each
     * further page for 5000 ms, then the instruction image for 5000 ms. skipPressed ends the
     * current step early. Returns false, resetting mode to -1, when the sequence ends or no
     * instruction image was loaded.
     */
    protected boolean isStateActive(int elapsedTime, int totalTime) {
        if (mode == -1) {
            nextTime = totalTime + 2000;
            mode = 0;
        }
        if (mode == 0 && (nextTime < totalTime || skipPressed)) {
            nextTime = totalTime + 4000;
            mode = 1;
            skipPressed = false;
        }
        if (mode == 1 && (nextTime < totalTime || skipPressed)) {
            nextTime = totalTime + 5000;
            // Each expiry moves to the next tips page; after the last page mode 2 starts, and the
            // 5000 ms just set becomes the instruction image's time.
            stageCounter++;
            if (stageCounter >= tips.length) {
                mode = 2;
            }
            skipPressed = false;
        }
        if (mode == 2) {
            if (instructionImage == null) {
                mode = -1;
                skipPressed = false;
                return false;
            }
            if (nextTime < totalTime || skipPressed) {
                mode = -1;
                skipPressed = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the current intro step; mode -1 draws nothing.
     */
    protected void renderState(Graphics g) {
        if (mode == 0) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (introImage != null) {
                g.drawImage(introImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (mode == 1) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0x6D6666);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0xFF0000);
            g.setFont(fontLrg);
            int y = 10;
            for (int i = 0; i < note.length; i++) {
                g.drawString(note[i], GameMIDlet.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += fontLrg.getHeight();
            }
            y += 10;
            g.setColor(0xFFFFFF);
            g.setFont(fontInfo);
            for (int j = 0; j < tips[stageCounter].length; j++) {
                g.drawString(tips[stageCounter][j], GameMIDlet.screenWidth / 2, y,
                        Graphics.TOP | Graphics.HCENTER);
                y += fontInfo.getHeight();
            }
        } else if (mode == 2) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0x6D6666);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (instructionImage != null) {
                g.drawImage(instructionImage, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Counts only in the loading states 0 and 6, the only states whose render draws the progress
     * bar.
     */
    private void advanceLoading() {
        if (state == 0 || state == 6) {
            loadCounter++;
            repaintNow();
        }
    }

    private Image loadImage(int id) {
        Image image = ResourceLoader.loadImage(id, "r");
        advanceLoading();
        return image;
    }

    /**
     * Loads only the icons not yet present, so repeated calls cost nothing.
     */
    private void loadStuntImages() {
        for (int i = 0; i < 6; i++) {
            if (stuntImages[i] == null) {
                stuntImages[i] = loadImage(STUNT_IMAGE_IDS[i]);
            }
        }
    }

    /**
     * Drops the wrapped stunt page texts on leaving the pages; state 6 wraps them again next time.
     */
    private void clearStuntTexts() {
        for (int i = 0; i < 6; i++) {
            stuntTexts[i] = null;
        }
        lockedStuntText = null;
        lockedLabel = null;
        rankPages = null;
    }

    private void markStarted() {
        if (firstStartDone) {
            return;
        }
        firstStartDone = true;
    }

    // flags: 1 = game images, 2 = level data, 4 = stunt images
    private void beginLoading(int flags) {
        totalWork = 0;
        if ((flags & 1) > 0 && !launched) {
            totalWork += 62;
        }
        if ((flags & 4) > 0 && stuntImages[0] == null) {
            totalWork += 6;
        }
        if ((flags & 2) > 0) {
            totalWork += 3;
        }
        loadCounter = 0;
        repaintNow();
    }

    /**
     * Loads every game image, counting each in the loading bar, then marks the game as launched so
     * startLevel and update do not call this again.
     */
    private void loadGameImages() {
        loadStuntImages();
        cloudImage = loadImage(12);
        thunderCloudImage = loadImage(13);
        hillsImage = loadImage(14);
        hillTopImage = loadImage(15);
        midgroundImage = loadImage(16);
        groundImage = loadImage(17);
        for (int i = 0; i < 7; i++) {
            thrustFrames[i] = loadImage(18 + i);
        }
        for (int i = 0; i < 7; i++) {
            flightFrames[i] = loadImage(25 + i);
        }
        aimingImage = loadImage(32);
        rollingImage = loadImage(33);
        sittingImage = loadImage(34);
        netImage = loadImage(35);
        cannonTopImage = loadImage(36);
        brickImage = loadImage(37);
        brickAltImage = loadImage(38);
        wheelImage = loadImage(39);
        birdImage = loadImage(40);
        birdFlapImage = loadImage(41);
        birdHitImage = loadImage(42);
        haystackImage = loadImage(43);
        smallNetImage = loadImage(44);
        bigNetImage = loadImage(45);
        boxImage = loadImage(46);
        fenceImage = loadImage(47);
        brokenFenceImage = loadImage(48);
        cartImage = loadImage(49);
        spinnerImage = loadImage(50);
        sparkImage = loadImage(51);
        puffImage = loadImage(52);
        puffAltImage = loadImage(53);
        copterImage = loadImage(55);
        balloonImage = loadImage(56);
        flameImage = loadImage(57);
        flameAltImage = loadImage(58);
        cargoImage = loadImage(59);
        parachuteImage = loadImage(60);
        for (int i = 0; i < 10; i++) {
            digitImages[i] = loadImage(62 + i);
        }
        gradeImages[0] = loadImage(72);
        gradeImages[1] = loadImage(73);
        gradeImages[2] = loadImage(74);
        gradeImages[3] = loadImage(75);
        launched = true;
        ResourceLoader.close();
    }

    private void leaveGame() {
    }

    /**
     * Builds the level from a resource stream. After one skipped byte comes a table of shorts, one
     * per set; a set's entry says how many bytes to skip after it to reach the set's data: three
     * RGB sky ints, a random seed, cloud count, cloud spacing, bird chance in percent and object
     * count, then the objects, then the landings. Coordinates are stored divided by 4.
     */
    private void loadLevel(int set, int level) {
        boolean firstSet = set == 0;
        // As && binds tighter than ||, each flag is (set 0 and stunt not unlocked) or level below
        // a limit. Example: level 3 in set 2 hides balloons, since 3 < 4, but not flocks.
        boolean hideThunder = firstSet && !stuntUnlocked[0];
        boolean hideFlock = firstSet && !stuntUnlocked[1] || level < 2;
        boolean hideBalloon = firstSet && !stuntUnlocked[2] || level < 4;
        boolean hideSpinner = firstSet && !stuntUnlocked[3] || level < 5;
        boolean hideCopter = firstSet && !stuntUnlocked[4] || level < 6;
        boolean hideParachute = firstSet && !stuntUnlocked[5] || level < 9;
        try {
            DataInputStream stream = ResourceLoader.openStream(-2147483559, "r");
            stream.read();
            stream.skip(2 * set);
            stream.skip(stream.readShort());
            int lowColor = stream.readInt();
            int midColor = stream.readInt();
            int highColor = stream.readInt();
            skyLow = new int[]{lowColor >> 16 & 0xff, lowColor >> 8 & 0xff, lowColor & 0xff};
            skyMid = new int[]{midColor >> 16 & 0xff, midColor >> 8 & 0xff, midColor & 0xff};
            skyHigh = new int[]{highColor >> 16 & 0xff, highColor >> 8 & 0xff, highColor & 0xff};
            // Seeding from the level data makes the generated clouds and birds the same on every
            // play of a set.
            setSeed(stream.readShort() & 0xffff);
            int cloudCount = stream.read();
            int cloudSpacing = stream.read();
            int birdChance = stream.read();
            int objectCount = stream.read();
            obstacles = new Sprite[objectCount + cloudCount];
            int cloudX = 0;
            int index;
            // Clouds and single birds fill the first cloudCount slots at steadily growing x, so
            // they start out sorted.
            for (index = 0; index < cloudCount; index++) {
                cloudX += cloudSpacing;
                boolean isBird = random(100) < birdChance;
                int vx = 0;
                int vy = 0;
                boolean active = false;
                boolean background = false;
                int y;
                int type;
                int width;
                int height;
                if (isBird) {
                    y = random(200) + 50;
                    type = 3;
                    width = birdImage.getWidth();
                    height = birdImage.getHeight();
                    vx = -512000;
                    active = true;
                } else {
                    y = random(150) + 150;
                    type = 2;
                    width = cloudImage.getWidth();
                    height = cloudImage.getHeight();
                    background = true;
                }
                Sprite sprite = new Sprite(type);
                sprite.setWorldPosition(cloudX + width / 2, y);
                sprite.width = width;
                sprite.height = height;
                sprite.vx = vx;
                sprite.vy = vy;
                sprite.active = active;
                sprite.background = background;
                obstacles[index] = sprite;
            }
            advanceLoading();
            int insertAt = 0;
            int count = index;
            // Each object is a type byte, an x short and a y byte. A hidden type becomes 0, which
            // keeps the slot and size but is neither drawn nor collided.
            for (int n = 0; n < objectCount; n++) {
                int type = stream.read();
                int x = stream.readShort() * 4;
                int y = stream.read() * 4;
                int width = 0;
                int height = 0;
                int vx = 0;
                int vy = 0;
                boolean active = false;
                boolean background = false;
                switch (type) {
                    case 11:
                        width = birdImage.getWidth() * 2;
                        height = birdImage.getHeight() * 2;
                        vx = -512000;
                        active = true;
                        if (hideFlock) {
                            type = 0;
                        }
                        break;
                    case 12:
                        width = thunderCloudImage.getWidth();
                        height = thunderCloudImage.getHeight();
                        active = true;
                        if (hideThunder) {
                            type = 0;
                        }
                        break;
                    case 13:
                        width = balloonImage.getWidth() + 50;
                        height = balloonImage.getHeight();
                        active = true;
                        if (hideBalloon) {
                            type = 0;
                        }
                        break;
                    case 14:
                        width = cargoImage.getWidth();
                        height = cargoImage.getHeight();
                        vy = -512000;
                        active = true;
                        if (hideParachute) {
                            type = 0;
                        }
                        break;
                    case 15:
                        width = spinnerImage.getWidth();
                        height = spinnerImage.getHeight();
                        active = true;
                        if (hideSpinner) {
                            type = 0;
                        }
                        break;
                    case 16:
                        width = copterImage.getWidth();
                        height = copterImage.getHeight();
                        vy = 512000;
                        active = true;
                        if (hideCopter) {
                            type = 0;
                        }
                        break;
                    default:
                        break;
                }
                Sprite sprite = new Sprite(type);
                sprite.setWorldPosition(x + width / 2, y);
                sprite.width = width;
                sprite.height = height;
                sprite.vx = vx;
                sprite.vy = vy;
                sprite.active = active;
                // A random timer start gives each obstacle its own animation phase.
                sprite.timer = random(65536);
                sprite.background = background;
                // keep obstacles sorted by their left edge
                while (obstacles[insertAt] != null) {
                    if (obstacles[insertAt].getWorldX() - obstacles[insertAt].width / 2 < x - width / 2) {
                        insertAt++;
                        continue;
                    }
                    // insertAt is not reset between objects: the scan resumes after the previous
                    // insert, so the order holds when the stream lists objects by growing x. The
                    // shift moves filled slots one place right and leaves insertAt empty, which
                    // ends the while loop.
                    for (int k = count; k > insertAt; k--) {
                        obstacles[k] = obstacles[k - 1];
                        obstacles[k - 1] = null;
                    }
                }
                obstacles[insertAt++] = sprite;
                count++;
            }
            advanceLoading();
            // Landings are a type byte and an x short; their y is fixed at 5 plus a per-type lift.
            int landingCount = stream.read();
            landings = new Sprite[landingCount];
            for (int n = 0; n < landingCount; n++) {
                int y = 5;
                int width = 0;
                int height = 0;
                int spriteState = 0;
                boolean active = false;
                boolean background = true;
                int type = stream.read();
                int x = stream.readShort() * 4;
                switch (type) {
                    case 21:
                        width = haystackImage.getWidth();
                        height = haystackImage.getHeight();
                        active = true;
                        break;
                    case 22:
                        width = smallNetImage.getWidth();
                        height = smallNetImage.getHeight();
                        y += 15;
                        active = true;
                        break;
                    case 23:
                        width = bigNetImage.getWidth();
                        height = bigNetImage.getHeight();
                        y += 20;
                        active = true;
                        break;
                    case 24:
                        // A fence spans four boards 14 pixels apart, so it is 3 * 14 = 42 pixels
                        // wider than one board image.
                        width = fenceImage.getWidth() + 42;
                        height = fenceImage.getHeight();
                        spriteState = 0;
                        active = true;
                        break;
                    case 25: {
                        width = boxImage.getWidth();
                        height = boxImage.getHeight();
                        active = true;
                        // A box entry fills three slots: a lower and an upper box written here
                        // with n++, then the one written after the switch, and the landing count
                        // in the data must include them. Example: a box read at n = 4 writes slots
                        // 4 and 5, then 6, and the loop goes on at 7.
                        Sprite lower = new Sprite(type);
                        lower.setWorldPosition(x - width / 2 - 5, y + 8);
                        lower.width = width;
                        lower.height = height;
                        lower.active = active;
                        landings[n++] = lower;
                        Sprite upper = new Sprite(type);
                        upper.setWorldPosition(x - width / 2 - 10, y);
                        upper.width = width;
                        upper.height = height;
                        upper.active = active;
                        landings[n++] = upper;
                        break;
                    }
                    case 26:
                        width = cartImage.getWidth();
                        height = cartImage.getHeight();
                        active = true;
                        background = false;
                        break;
                    default:
                        break;
                }
                Sprite sprite = new Sprite(type);
                sprite.setWorldPosition(x - width / 2, y);
                sprite.width = width;
                sprite.height = height;
                sprite.active = active;
                sprite.state = spriteState;
                sprite.background = background;
                landings[n] = sprite;
            }
            advanceLoading();
        } catch (IOException e) {
        }
        // Rotor and balloon sprites are made fresh per level and start inactive.
        rotor = new Sprite(4);
        rotor.active = false;
        balloon = new Sprite(13);
        balloon.active = false;
        balloon.width = balloonImage.getWidth();
        started = true;
    }

    /**
     * Starts a level or a replay of the last shot. It sets state 0 for a while so loads feed the
     * progress bar, picks the data set from the level in setting 39, queues the intro text (state
     * 9), and resets aim, effects, camera and press counters. A replay restores the recorded
     * angle, seeks the first event after the replay start and fires at once.
     */
    private void startLevel(boolean replay) {
        int previousState = state;
        state = 0;
        int flags = 2;
        if (!launched) {
            beginLoading(flags | 1 | 4);
            loadGameImages();
        } else {
            beginLoading(flags);
        }
        GameSettings.apply(35, 0);
        int set = 0;
        // Levels map to sets: 0 to set 1, 1 to 3 to set 2, 4 and 5 to set 3, 6 to 8 to set 4, 9 to
        // 11 to set 5, and the extra level 12 to set 0.
        switch (GameSettings.get(39)) {
            case 0:
                set = 1;
                break;
            case 1:
            case 2:
            case 3:
                set = 2;
                break;
            case 4:
            case 5:
                set = 3;
                break;
            case 6:
            case 7:
            case 8:
                set = 4;
                break;
            case 9:
            case 10:
            case 11:
                set = 5;
                break;
            case 12:
                set = 0;
                break;
            default:
                break;
        }
        loadLevel(set, GameSettings.get(39));
        // The previous state comes back here, and update then moves on to nextState.
        state = previousState;
        replaying = replay;
        ball.state = 3;
        // Career levels show their name and description; replays and level 12 show a player number
        // line instead.
        if (!replaying && GameSettings.get(39) != 12) {
            nextState = 9;
            String text = ResourceLoader.getString(LEVEL_NAME_IDS[GameSettings.get(39)]).toUpperCase() + "\\n\\n"
                    + ResourceLoader.getString(LEVEL_INFO_IDS[GameSettings.get(39)]);
            int margin = 10;
            int top = margin * 2;
            Dialogs.setTextArea(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1,
                    -1);
            Dialogs.setText(text);
        } else {
            nextState = 9;
            String[] args = {String.valueOf(playerIndex + 1)};
            String text = ResourceLoader.getString(50).toUpperCase() + "\\n\\n" + ResourceLoader.getFormattedString(109, args);
            int margin = 10;
            int top = margin * 2;
            Dialogs.setTextArea(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2, 255, 1,
                    -1);
            Dialogs.setText(text);
        }
        firePresses = 0;
        fuel = 4000;
        firstObstacle = 0;
        lastObstacle = 0;
        firstLanding = 0;
        lastLanding = 0;
        // Reseeding from the clock after loadLevel keeps the level layout fixed but varies the
        // starting aim.
        setSeed((int) System.currentTimeMillis());
        // The start angle lies in 1024 to 64511, inside the limits the aiming code keeps.
        cannonAngle = 1024 + random(63488);
        angleSpeed = random(2) == 0 ? 20 : -20;
        lightningActive = false;
        spinTimer = 0;
        sparkCount = 0;
        for (int i = 0; i < 10; i++) {
            puffLife[i] = 0;
        }
        puffsPending = 0;
        puffDelay = 0;
        cameraX = 0;
        cameraY = 0;
        goalReached = false;
        // The replay begins at path point pathBase with replayClock at its time, (pathBase - 1) *
        // 256, since point 1 was taken at firing time 0.
        if (replaying) {
            cannonAngle = replayAngle;
            replayTime = 0;
            pathIndex = pathBase & 0xff;
            replayClock = (pathBase - 1) * 256;
            pathPhase = 0;
            // find the first recorded event after the replay start time
            int earliestTime = 0;
            int earliestPos = -1;
            // The scan steps over whole records from replayStart, 2 plus the argument count each,
            // and stops at the 0 end mark; earliestPos stays -1 when no later event exists.
            for (int pos = replayStart; pos < replayStart + 128;
                    pos += 2 + eventArgCount(replayEvents[pos + 1 & 0x7f])) {
                int time = replayEvents[pos & 0x7f];
                if (time == 0) {
                    break;
                }
                if (time > replayClock && (earliestPos == -1 || time < earliestTime)) {
                    earliestPos = pos;
                    earliestTime = time;
                }
            }
            replayPos = earliestPos;
            // With replaying set, fireCannon only gives the ball its launch velocity and effects;
            // the recorded path is kept.
            fireCannon();
            pendingTrack = -1;
        } else {
            distanceScore = 0;
            int track = -1;
            // Track numbers repeat every six career levels; level 12 gets its own.
            switch (GameSettings.get(39)) {
                case 0:
                case 6:
                    track = 81;
                    break;
                case 1:
                case 7:
                    track = 82;
                    break;
                case 2:
                case 8:
                    track = 83;
                    break;
                case 3:
                case 9:
                    track = 84;
                    break;
                case 4:
                case 10:
                    track = 85;
                    break;
                case 5:
                case 11:
                    track = 86;
                    break;
                case 12:
                    track = 87;
                    break;
                default:
                    break;
            }
            pendingTrack = track;
            distanceScore = 0;
            bonusScore = 0;
            landingScore = 0;
            totalScore = 0;
        }
        stepTime = 0;
        firePresses = 0;
        upPresses = 0;
        downPresses = 0;
        fireHeld = false;
        for (int i = 0; i < 5; i++) {
            sparks[i].active = false;
        }
    }

    /**
     * Launches the ball along cannonAngle at speed 2000000 using the 65536-scaled sin and cos.
     * Example: cannonAngle 32768 gives angle 512, where sin and cos are both about 0.7 of 65536,
     * so vx and vy are each near 1.4 million. Outside a replay it also resets the recording and
     * stores the first two path points.
     */
    private void fireCannon() {
        ball.state = 2;
        nextState = 3;
        int angle = cannonAngle * 4096 / 262144;
        int speed = 2000000;
        int vx = (int) ((long) cos(angle) * speed / 65536L);
        int vy = (int) ((long) sin(angle) * speed / 65536L);
        ball.vx = vx;
        ball.vy = vy;
        replayAngle = cannonAngle;
        if (!replaying) {
            replayClock = 0;
            pathPhase = 0;
            replayPos = 0;
            replayStart = 0;
            pathIndex = 0;
            pathBase = 1;
            int startX = ball.getWorldX();
            int startY = ball.getWorldY();
            // record a point behind the muzzle so the spline has a lead-in
            ball.vx = -vx;
            ball.vy = -vy;
            // The ball is run back 256 ms with reversed velocity and stored as point 0, then put
            // back and stored as point 1, so the first replay segment has a point before it.
            ball.update(256);
            pathX[pathIndex] = (short) ball.getWorldX();
            pathY[pathIndex] = (short) ball.getWorldY();
            ball.setWorldPosition(startX, startY);
            ball.vx = vx;
            ball.vy = vy;
            pathIndex++;
            pathX[pathIndex] = (short) startX;
            pathY[pathIndex] = (short) startY;
            pathIndex++;
        }
        stepTime = 0;
        fireHeld = false;
        // Five smoke puffs leave the muzzle at 100 ms spacing.
        puffsPending = 5;
        puffDelay = 0;
        for (int i = 0; i < tapTimes.length; i++) {
            tapTimes[i] = 0L;
        }
    }

    /**
     * Switches to state 4, either with the full popup from phase 0 or, when popups are off or
     * replaying, a flash from phase 1 with the timer already at 300. Outside level 12 the stunt is
     * marked found and unlocked, which saveState later stores.
     */
    private void awardStunt(int stunt, int points) {
        nextState = 4;
        if (showStuntPopup && !replaying) {
            this.stuntId = stunt;
            stuntPhase = 0;
            stuntTimer = 0;
            stuntShown = false;
        } else {
            stuntPhase = 1;
            stuntTimer = 300;
        }
        this.stuntPoints = points;
        if (GameSettings.get(39) != 12) {
            stuntFound[stunt] = true;
            stuntUnlocked[stunt] = true;
        }
    }

    private void startPuffs() {
        sparkCount = 3;
        puffsPending = 5;
        puffDelay = 0;
    }

    /**
     * Ends the flight: switches to state 5, sets the ball's landing look, adds the landing score
     * once, records an event 1 with the ball's full motion, and throws out puffs and sparks. With
     * stop true the ball halts; otherwise it keeps moving, as on the ground or after knocking a
     * box.
     */
    private void land(int points, int ballState, boolean stop) {
        // Only a landing from flight starts the 3000 ms end countdown and the shake; later
        // contacts in state 5 leave them running.
        if (state == 3) {
            endTimer = 3000;
            shakeTimer = 400;
        }
        nextState = 5;
        ball.state = ballState;
        // The first scoring landing wins; a second one in the same flight adds nothing. popupY
        // holds the ball's screen y shifted left by 8.
        if (points > 0 && landingScore == 0) {
            landingScore += points;
            popupScore = points;
            popupY = GameMIDlet.screenHeight - (ball.getY() - cameraY) << 8;
            popupTimer = 1000;
        }
        if (stop) {
            ball.vx = 0;
            ball.vy = 0;
            ball.ax = 0;
            ball.ay = 0;
        }
        // Event 1 takes nine slots: time, id 1, ball state, position, velocity and acceleration.
        // trimReplay frees room first and the trailing 0 marks the end of the list.
        if (!replaying && (stop || state != 5)) {
            trimReplay();
            replayEvents[replayPos++ & 0x7f] = replayClock;
            replayEvents[replayPos++ & 0x7f] = 1;
            replayEvents[replayPos++ & 0x7f] = ball.state;
            replayEvents[replayPos++ & 0x7f] = ball.posX;
            replayEvents[replayPos++ & 0x7f] = ball.posY;
            replayEvents[replayPos++ & 0x7f] = ball.vx;
            replayEvents[replayPos++ & 0x7f] = ball.vy;
            replayEvents[replayPos++ & 0x7f] = ball.ax;
            replayEvents[replayPos++ & 0x7f] = ball.ay;
            replayEvents[replayPos & 0x7f] = 0;
        }
        for (int i = 0; i < 10; i++) {
            puffLife[i] = 0;
        }
        puffsPending = 0;
        // Landing puffs get lives of 1000 to 1450, so the later ones hold still for up to 450 ms
        // before they rise.
        for (int i = 0; i < 10; i++) {
            puffX[i] = ball.getX() + ball.width + random(31) - 15;
            puffY[i] = ball.getY() - 5 + random(10) << 10;
            puffLife[i] = 1000 + 1000 * i / 20;
        }
        sparkCount = 3;
        for (int i = 0; i < 5; i++) {
            sparks[i].active = true;
            sparks[i].timer = random(1000) / 2;
            sparks[i].posX = ball.posX;
            sparks[i].posY = ball.posY;
            // Sparks leave with the ball's horizontal speed plus a random spread of ±3000 shifted
            // left by 8, an upward speed of 2000 to 4000 shifted left by 8, and gravity -700.
            sparks[i].vx = ball.vx + (random(6001) - 3000 << 8);
            sparks[i].vy = random(2001) + 2000 << 8;
            sparks[i].ay = -700;
        }
        fireHeld = false;
    }

    /**
     * Per-frame step. It applies the requested state, hands menus to painter, and otherwise runs
     * at most once per 10 ms with the time gathered since the last step: it spends queued fire
     * presses, turns holding fire into thrust during flight, then runs the current state.
     */
    public void update(int delta, int time) {
        if (state != nextState) {
            firePresses = 0;
            state = nextState;
        }
        if (state == 8) {
            if (selectPending) {
                selectMenuItem();
                selectPending = false;
            }
            painter.update(delta, time);
            return;
        }
        this.frameTime += delta;
        if (this.frameTime < 10) {
            return;
        }
        int elapsed = this.frameTime;
        this.frameTime = 0;
        // Dialog states 9 to 11 read the press counters themselves, so presses are left for them.
        if (state != 9 && state != 10 && state != 11) {
            while (firePresses > 0) {
                firePresses--;
                onFire();
            }
            if (state == 3) {
                // Releasing fire drops from thrust (1) to coasting (2) and restarts the ball timer
                // behind the thrust flicker; holding fire again resumes thrust while fuel is left.
                if (!fireHeld && ball.state == 1) {
                    ball.state = 2;
                    ball.timer = 0;
                }
                if (fireHeld && ball.state == 2 && fuel > 0) {
                    ball.state = 1;
                }
            }
        }
        switch (state) {
            case 0:
                // The first pass only loads images and returns; the next update, still in state 0,
                // starts the level.
                if (!launched) {
                    beginLoading(1 | 4);
                    loadGameImages();
                    return;
                }
                markStarted();
                startLevel(false);
                canvas.attachCommand(menuCommand, commandIcon);
                break;
            case 1:
            case 3:
            case 5:
                stepTime += elapsed;
                // steer runs once per 100 ms of game time rather than once per frame; see
                // stepTime.
                while (stepTime >= 0) {
                    steer();
                    stepTime -= 100;
                }
                updateWorld(elapsed, time);
                break;
            // Popup timing; render sets stuntShown after each drawn phase. With the popup: about
            // 300 ms of scene, a white flash to 500 ms, then the box, whose icon is loaded in
            // phase 2 before the timer runs on, until 1500 ms returns to flight. Without it: a
            // flash from 300 to 500 ms, then back to flight.
            case 4:
                if (stuntPhase != 2) {
                    stuntTimer += elapsed;
                }
                if (stuntShown && stuntTimer >= 1500) {
                    nextState = 3;
                    break;
                }
                if (stuntShown && stuntTimer >= 500) {
                    if (stuntPhase == 2) {
                        if (stuntImages[stuntId] == null) {
                            stuntImages[stuntId] = loadImage(STUNT_IMAGE_IDS[stuntId]);
                            ResourceLoader.close();
                        }
                        stuntPhase = 3;
                    }
                    if (stuntPhase == 1) {
                        stuntPhase = 2;
                    }
                    stuntShown = false;
                    if (showStuntPopup && !replaying) {
                        break;
                    }
                    nextState = 3;
                    stuntPhase = 1;
                    break;
                }
                if (stuntShown && stuntTimer >= 300) {
                    stuntPhase = 1;
                    stuntShown = false;
                }
                break;
            // Loads the arrow and stunt icons, wraps the texts, and splits the rank text and the
            // stunt boxes into pages before switching to the page viewer, state 7.
            case 6: {
                beginLoading(4);
                if (arrowImage == null) {
                    totalWork++;
                    arrowImage = loadImage(0);
                }
                loadStuntImages();
                ResourceLoader.close();
                nextState = 7;
                Dialogs.initList(0, null, 66, 0, 0, 0, -1, -1);
                int iconWidth = stuntImages[0].getWidth();
                int iconHeight = stuntImages[0].getHeight();
                // Text beside each icon gets the screen width less 20 pixels of margins, the icon
                // and a 4 pixel gap.
                int textWidth = GameMIDlet.screenWidth - (20 + iconWidth + 4);
                for (int i = 0; i < 6; i++) {
                    stuntTexts[i] = Dialogs.wrap(ResourceLoader.getString(STUNT_TEXT_IDS[i]), textWidth, fontMed);
                }
                lockedStuntText = Dialogs.wrap(ResourceLoader.getString(78), textWidth, fontMed);
                lockedLabel = ResourceLoader.getString(79);
                // Rank page lines fit in the screen less 36 pixels for arrows and margins.
                int linesPerPage = (GameMIDlet.screenHeight - 6 - 14 - 16) / fontMed.getHeight();
                rankPages = Dialogs.wrapPages(ResourceLoader.getFormattedString(80,
                        new String[]{String.valueOf(totalStars()), ResourceLoader.getString(RANK_NAME_IDS[rank()])}),
                        linesPerPage, GameMIDlet.screenWidth - 10, fontMed);
                pageSection = 0;
                pageIndex = 0;
                stuntPageCount = 0;
                // split the stunt boxes into pages that fit the screen
                int used = 0;
                int stunt;
                for (stunt = 0; stunt < 6; stunt++) {
                    String[] lines;
                    if (stuntFound[stunt]) {
                        lines = stuntTexts[stunt];
                    } else {
                        lines = lockedStuntText;
                    }
                    // A box is as tall as the larger of icon plus 7 and its text plus 6, with 3
                    // pixels between boxes. A box that overflows opens a new page and is tried
                    // again there (stunt--). Example: with pageAreaHeight 172 and 40 pixel boxes,
                    // stunts 0 to 3 reach 40, 83, 126 and 169; stunt 4 would need 212 and starts
                    // page 1.
                    used += Math.max(iconHeight + 7, 6 + fontMed.getHeight() * lines.length);
                    if (used <= pageAreaHeight) {
                        pageLastStunt[stuntPageCount] = stunt;
                        pageHeight[stuntPageCount] = used;
                        used += 3;
                    } else {
                        stuntPageCount++;
                        stunt--;
                        used = 0;
                    }
                }
                // After the loop stunt is 6; stepping back gives the last stunt, and the final 3
                // pixel gap is taken off the last page's height.
                stunt--;
                pageLastStunt[stuntPageCount] = stunt;
                used -= 3;
                pageHeight[stuntPageCount] = used;
                stuntPageCount++;
                break;
            }
            // Page viewer: up and down step through the rank pages, on into the stunt pages, and
            // back. The arrow flags stop movement at the first rank page and the last stunt page.
            // The do-while runs once, as repeat stays 0.
            case 7: {
                int repeat = 0;
                do {
                    canScrollDown = true;
                    canScrollUp = true;
                    if (pageSection == 0 && pageIndex == 0) {
                        canScrollUp = false;
                    }
                    if (pageSection == 1 && pageIndex == stuntPageCount - 1) {
                        canScrollDown = false;
                    }
                    if (upPresses > 0) {
                        upPresses--;
                        if (canScrollUp) {
                            pageIndex--;
                            if (pageIndex < 0) {
                                pageSection--;
                                pageIndex = rankPages.length - 1;
                            }
                        }
                    }
                    if (downPresses > 0) {
                        downPresses--;
                        if (canScrollDown) {
                            pageIndex++;
                            if (pageSection == 0 && pageIndex >= rankPages.length) {
                                pageSection++;
                                pageIndex = 0;
                            }
                        }
                    }
                } while (repeat != 0);
                break;
            }
            case 9:
            case 10:
            case 11:
                // For one second after a hint opens, every press is thrown away, so presses made
                // just before it opened cannot close it at once.
                if (state == 11 && System.currentTimeMillis() < hintShownAt + 1000L) {
                    upPresses = 0;
                    downPresses = 0;
                    firePresses = 0;
                    break;
                }
                if (upPresses > 0) {
                    upPresses--;
                    Dialogs.scroll(-1);
                }
                // Down and fire scroll the text and close it at the end: the level intro leads to
                // aiming, the result text to the score screen, a hint back to flight.
                if (downPresses > 0) {
                    downPresses--;
                    if (Dialogs.isAtEnd()) {
                        Dialogs.close();
                        if (state == 9) {
                            nextState = 1;
                        } else if (state == 10) {
                            showResults();
                        } else if (state == 11) {
                            nextState = 3;
                        }
                    } else {
                        Dialogs.scroll(1);
                    }
                }
                if (firePresses > 0) {
                    firePresses--;
                    if (Dialogs.isAtEnd()) {
                        Dialogs.close();
                        for (int i = 0; i < tapTimes.length; i++) {
                            tapTimes[i] = 0L;
                        }
                        if (state == 9) {
                            nextState = 1;
                            break;
                        }
                        if (state == 10) {
                            showResults();
                            break;
                        }
                        if (state == 11) {
                            nextState = 3;
                        }
                        break;
                    }
                    Dialogs.scroll(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies forces every 100 ms: gravity -700 while flying, none while the balloon lasts, and a
     * turn of the velocity when thrust can lift or the spinner stunt runs. The turn becomes
     * acceleration equal to the velocity change divided by 100, the steer interval in ms.
     */
    private void steer() {
        if (state == 3 || state == 5) {
            if (ball.state == 1 || ball.state == 2) {
                ball.ay = -700;
                if (balloonTimer > 0) {
                    ball.ay = 0;
                }
                ball.ax = 0;
            }
            if (state == 3 && ball.state == 1 || spinTimer > 0) {
                int vx = ball.vx;
                int vy = ball.vy;
                int vxPixels = vx >> 8;
                int vyPixels = vy >> 8;
                int turn = 0;
                // Thrust lifts only when the ball is not already steep (vy below 5 times vx) and
                // fast: (vx>>8)² + (vy>>8)² must exceed 9830400, a speed of about 3135 in those
                // units. Each lift turns the velocity about 9 degrees upwards.
                if (ball.state == 1 && vx * 5 > vy && vxPixels * vxPixels + vyPixels * vyPixels > 9830400) {
                    turn++;
                } else if (fireHeld) {
                    ball.state = 2;
                    fireHeld = false;
                    if (levelsPassed < 3 && GameSettings.get(39) != 12) {
                        nextState = 11;
                        String text = ResourceLoader.getString(113);
                        int margin = 10;
                        int top = margin * 2;
                        Dialogs.setTextArea(margin, top, GameMIDlet.screenWidth - margin * 2,
                                GameMIDlet.screenHeight - top * 2, 255, 1, -1);
                        Dialogs.setText(text);
                        firePresses = 0;
                        hintShownAt = System.currentTimeMillis();
                    }
                }
                // The spinner alternates every 256 ms: up while the low 9 bits of spinTimer are
                // under 256, down otherwise.
                if (spinTimer > 0) {
                    if ((spinTimer & 0x1ff) < 256) {
                        turn++;
                    } else {
                        turn--;
                    }
                }
                int newVx;
                int newVy;
                if (turn != 0) {
                    // cosine and sine scaled by 10000 for small rotation steps
                    long cosine = 10000L;
                    long sine = 0L;
                    // The table covers turns -2 to 3: about 9 degrees for ±1, 20 degrees for ±2
                    // and 30 degrees for 3; a turn of 0 leaves the velocity as it is.
                    if (turn == -2) {
                        cosine = 9397L;
                        sine = -3420L;
                    } else if (turn == -1) {
                        cosine = 9877L;
                        sine = -1564L;
                    } else if (turn == 1) {
                        cosine = 9877L;
                        sine = 1564L;
                    } else if (turn == 2) {
                        cosine = 9397L;
                        sine = 3420L;
                    } else if (turn == 3) {
                        cosine = 8660L;
                        sine = 5000L;
                    }
                    // Rotation by the table angle; the long factors keep products like vx * 9877
                    // from overflowing int.
                    newVx = (int) ((vx * cosine - vy * sine) / 10000L);
                    newVy = (int) ((vy * cosine + vx * sine) / 10000L);
                } else {
                    newVx = vx;
                    newVy = vy;
                }
                ball.ax += (newVx - vx) / 100;
                ball.ay += (newVy - vy) / 100;
            }
        }
    }

    /**
     * Moves the world by delta ms: steps the ball, follows the recorded path and events in a
     * replay, handles ground contact, moves camera and aim, slides the visible windows, updates
     * and collides visible sprites, runs lightning, balloon, puffs, sparks and timers, records
     * path points, and updates score and level goals. An exception is printed with the window
     * bounds.
     */
    private void updateWorld(int delta, int time) {
        try {
            if (replaying && state != 4) {
                replayTime += delta;
            }
            if (state == 3) {
                replayClock += delta;
            }
            ball.update(delta);
            if (replaying) {
                if (state == 3) {
                    // follow the recorded path with a Hermite spline
                    pathPhase += delta;
                    if (pathPhase >= 256) {
                        pathPhase -= 256;
                        pathIndex++;
                    }
                    // pathPhase 0 to 255 is the segment fraction t times 256. The powers become
                    // t³, t², t and 1, each scaled by 65536: p³ >> 8, p², p << 8 and 1 << 16. The
                    // slope and curve arrays hold their first and second derivatives with respect
                    // to p at the same scale.
                    timePowers[3] = 1L;
                    timePowers[2] = timePowers[3] * pathPhase;
                    timePowers[1] = timePowers[2] * pathPhase;
                    timePowers[0] = timePowers[1] * pathPhase;
                    timeSlopes[3] = 0L;
                    timeSlopes[2] = 1L;
                    timeSlopes[1] = 2 * pathPhase;
                    timeSlopes[0] = 3 * pathPhase * pathPhase;
                    timeCurves[3] = 0L;
                    timeCurves[2] = 0L;
                    timeCurves[1] = 2L;
                    timeCurves[0] = 6 * pathPhase;
                    timePowers[0] >>= 8;
                    timeSlopes[0] >>= 8;
                    timeCurves[0] >>= 8;
                    timePowers[1] <<= 0;
                    timeSlopes[1] <<= 0;
                    timeCurves[1] <<= 0;
                    timePowers[2] <<= 8;
                    timeSlopes[2] <<= 8;
                    timeCurves[2] <<= 8;
                    timePowers[3] <<= 16;
                    timeSlopes[3] <<= 16;
                    timeCurves[3] <<= 16;
                    // Multiplying by SPLINE_BASIS gives the Hermite weights: 2t³−3t²+1 for x0,
                    // −2t³+3t² for x1, t³−2t²+t for the start tangent and t³−t² for the end
                    // tangent. Example: p = 128 gives powers 8192, 16384, 32768 and 65536 and a
                    // first weight of 32768, one half.
                    for (int i = 0; i < 4; i++) {
                        positionWeights[i] = timePowers[0] * SPLINE_BASIS[0][i] + timePowers[1] * SPLINE_BASIS[1][i]
                                + timePowers[2] * SPLINE_BASIS[2][i] + timePowers[3] * SPLINE_BASIS[3][i];
                        velocityWeights[i] = timeSlopes[0] * SPLINE_BASIS[0][i] + timeSlopes[1] * SPLINE_BASIS[1][i]
                                + timeSlopes[2] * SPLINE_BASIS[2][i] + timeSlopes[3] * SPLINE_BASIS[3][i];
                        accelWeights[i] = timeCurves[0] * SPLINE_BASIS[0][i] + timeCurves[1] * SPLINE_BASIS[1][i]
                                + timeCurves[2] * SPLINE_BASIS[2][i] + timeCurves[3] * SPLINE_BASIS[3][i];
                    }
                    short x0 = pathX[pathIndex & 0xff];
                    short y0 = pathY[pathIndex & 0xff];
                    short x1 = pathX[pathIndex + 1 & 0xff];
                    short y1 = pathY[pathIndex + 1 & 0xff];
                    short xPrev = 0;
                    short yPrev = 0;
                    if (pathIndex > 0) {
                        xPrev = pathX[pathIndex - 1 & 0xff];
                        yPrev = pathY[pathIndex - 1 & 0xff];
                    }
                    short xNext = pathX[pathIndex + 2 & 0xff];
                    short yNext = pathY[pathIndex + 2 & 0xff];
                    // Each end's tangent is half the distance between that end's neighbours, so
                    // segments join smoothly. Position returns to world units after >> 16;
                    // velocity keeps the 65536 scale until the >> 6 before storing.
                    splinePoints[0] = x0;
                    splinePoints[1] = x1;
                    splinePoints[2] = x1 - xPrev >> 1;
                    splinePoints[3] = xNext - x0 >> 1;
                    int x = (int) (splinePoints[0] * positionWeights[0] + splinePoints[1] * positionWeights[1]
                            + splinePoints[2] * positionWeights[2] + splinePoints[3] * positionWeights[3] >> 16);
                    int vx = (int) (splinePoints[0] * velocityWeights[0] + splinePoints[1] * velocityWeights[1]
                            + splinePoints[2] * velocityWeights[2] + splinePoints[3] * velocityWeights[3]);
                    splinePoints[0] = y0;
                    splinePoints[1] = y1;
                    splinePoints[2] = y1 - yPrev >> 1;
                    splinePoints[3] = yNext - y0 >> 1;
                    int y = (int) (splinePoints[0] * positionWeights[0] + splinePoints[1] * positionWeights[1]
                            + splinePoints[2] * positionWeights[2] + splinePoints[3] * positionWeights[3] >> 16);
                    int vy = (int) (splinePoints[0] * velocityWeights[0] + splinePoints[1] * velocityWeights[1]
                            + splinePoints[2] * velocityWeights[2] + splinePoints[3] * velocityWeights[3]);
                    int ay = (int) (splinePoints[0] * accelWeights[0] + splinePoints[1] * accelWeights[1]
                            + splinePoints[2] * accelWeights[2] + splinePoints[3] * accelWeights[3]);
                    ball.setWorldPosition(x, y);
                    ball.vx = vx >> 6;
                    ball.vy = vy >> 6;
                    // The sign of the second derivative picks the look: bending downward shows
                    // coasting (2), otherwise thrust (1).
                    if (ay < 0) {
                        ball.state = 2;
                    } else {
                        ball.state = 1;
                    }
                }
                // At most one event is replayed per frame, once replayClock reaches its time; the
                // arguments are read in the order collide and land wrote them.
                int eventTime = replayEvents[replayPos & 0x7f];
                if (eventTime != 0 && replayClock >= eventTime) {
                    replayPos++;
                    switch (replayEvents[replayPos++ & 0x7f]) {
                        case 1: {
                            ball.state = replayEvents[replayPos++ & 0x7f];
                            ball.posX = replayEvents[replayPos++ & 0x7f];
                            ball.posY = replayEvents[replayPos++ & 0x7f];
                            ball.vx = replayEvents[replayPos++ & 0x7f];
                            ball.vy = replayEvents[replayPos++ & 0x7f];
                            ball.ax = replayEvents[replayPos++ & 0x7f];
                            ball.ay = replayEvents[replayPos++ & 0x7f];
                            nextState = 5;
                            endTimer = 3000;
                            break;
                        }
                        case 2:
                            ball.vx = 0;
                            ball.vy = 0;
                            ball.ax = 0;
                            ball.ay = 0;
                            break;
                        case 3: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite fence = landings[index];
                            fence.state = replayEvents[replayPos++ & 0x7f];
                            fence.active = false;
                            break;
                        }
                        case 4: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite cart = landings[index];
                            cart.vx = replayEvents[replayPos++ & 0x7f];
                            cart.ax = replayEvents[replayPos++ & 0x7f];
                            cart.active = false;
                            // Mirrors collide's cart case: a ball that is not rolling rides the
                            // cart (state 7); a rolling ball keeps two fifths of its speed and
                            // rolls on.
                            if (ball.state != 4) {
                                ball.vx = cart.vx;
                                ball.ax = cart.ax;
                                ball.vy = 0;
                                ball.ay = 0;
                                ball.setPosition(cart.getX() + 3, cart.getY() + cart.height - cart.height / 2 + ball.height + 1);
                                ball.state = 7;
                                break;
                            }
                            ball.vx = ball.vx * 2 / 5;
                            ball.vy = 0;
                            ball.ay = 0;
                            ball.state = 4;
                            break;
                        }
                        case 5: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite box = landings[index];
                            box.vx = replayEvents[replayPos++ & 0x7f];
                            box.vy = replayEvents[replayPos++ & 0x7f];
                            box.ay = -1400;
                            box.active = false;
                            ball.vx /= 2;
                            ball.setPosition(ball.getX(), 10);
                            ball.vy = 0;
                            ball.ay = 0;
                            ball.state = 4;
                            break;
                        }
                        case 6: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            obstacles[index].active = false;
                            startPuffs();
                            awardStunt(1, 0);
                            break;
                        }
                        case 7:
                            startPuffs();
                            awardStunt(0, 0);
                            break;
                        case 8: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite hit = obstacles[index];
                            hit.active = false;
                            hit.ay = -1400;
                            balloonTimer = 1500;
                            balloon.active = true;
                            startPuffs();
                            awardStunt(2, 0);
                            break;
                        }
                        case 9: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite hit = obstacles[index];
                            hit.active = false;
                            hit.timer = 0;
                            startPuffs();
                            awardStunt(5, 0);
                            break;
                        }
                        case 10: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            obstacles[index].active = false;
                            startPuffs();
                            awardStunt(3, 0);
                            break;
                        }
                        case 11: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite hit = obstacles[index];
                            hit.vy = 0;
                            hit.ay = -1000;
                            hit.active = false;
                            rotor.active = true;
                            rotor.posX = hit.posX;
                            rotor.posY = hit.posY;
                            rotor.vx = ball.vx * 4 / 3;
                            rotor.vy = 0;
                            rotor.ay = -700;
                            startPuffs();
                            awardStunt(4, 0);
                            break;
                        }
                        case 12: {
                            int index = replayEvents[replayPos++ & 0x7f];
                            Sprite hit = obstacles[index];
                            hit.active = false;
                            hit.vx = ball.vx * 3 / 4;
                            hit.ay = -800;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // vx is kept at least 1 so flight always moves forward; for a ball on the ground the
            // check below then turns a speed of 1 or less into 0.
            if (ball.vx < 1) {
                ball.vx = 1;
            }
            if (!replaying) {
                // Three fire presses within 1000 ms on the first career level bring up a hint text
                // (state 11).
                if (levelsPassed == 0 && tapTimes[0] != 0L && tapTimes[2] - tapTimes[0] < 1000L && GameSettings.get(39) != 12) {
                    for (int i = 0; i < 3; i++) {
                        tapTimes[i] = 0L;
                    }
                    nextState = 11;
                    String text = ResourceLoader.getString(112);
                    int margin = 10;
                    int top = margin * 2;
                    Dialogs.setTextArea(margin, top, GameMIDlet.screenWidth - margin * 2, GameMIDlet.screenHeight - top * 2,
                            255, 1, -1);
                    Dialogs.setText(text);
                    firePresses = 0;
                    hintShownAt = System.currentTimeMillis();
                }
                if (state == 3) {
                    distanceScore = ball.getWorldX();
                }
                // Reaching world y 10 in the air counts as hitting the ground: the ball rolls
                // (state 4) with friction -1000, keeps its speed and gets no landing points.
                if ((ball.state == 1 || ball.state == 2) && ball.getWorldY() <= 10) {
                    storeLandingPath();
                    ball.setWorldPosition(ball.getWorldX(), 10);
                    ball.ax = -1000;
                    ball.vy = 0;
                    ball.ay = 0;
                    land(0, 4, false);
                }
                if (ball.state == 4 || ball.state == 5 || ball.state == 6 || ball.state == 7) {
                    ball.vy = 0;
                    ball.ay = 0;
                    if (ball.vx <= 1) {
                        ball.vx = 0;
                        ball.ax = 0;
                    }
                }
            }
            // Camera x keeps the ball at least 30 pixels from the left edge, starting at half the
            // screen and moving left 1 pixel per 10 ms of flight, plus a lead of vx >> 17 pixels.
            // Example: screen width 176 gives a margin of 88 at launch and 30 after 580 ms; vx
            // 1414000 adds 10 pixels.
            int leftMargin = Math.max(30, (GameMIDlet.screenWidth >> 1) - replayClock / 10);
            cameraX = ball.getX() - leftMargin + ((ball.vx >> 8 << 8) / 256 >> 9);
            cameraX = Math.max(0, cameraX);
            cameraY = ball.getY() - (GameMIDlet.screenHeight >> 1) + ((ball.vy >> 8 << 8) / 256 >> 9);
            int minCameraY = 0;
            // A replay lets the camera go 14 pixels lower, the height of the replay frame's bottom
            // bar.
            if (replaying) {
                minCameraY = -14;
            }
            cameraY = Math.max(minCameraY, cameraY);
            switch (state) {
                case 1: {
                    // At 20 per ms the cannon sweeps its whole 63488 range in about 3.2 seconds
                    // before turning back.
                    cannonAngle += angleSpeed * delta;
                    if (cannonAngle < 1024) {
                        cannonAngle = 1024;
                        angleSpeed = 20;
                    }
                    if (cannonAngle > 64512) {
                        cannonAngle = 64512;
                        angleSpeed = -20;
                    }
                    // The ball sits at the muzzle, 33 pixels from the pivot along the barrel; the
                    // pivot is 15 pixels in and 16 above four brick rows and the cannon top.
                    int pivotX = 15;
                    int pivotY = brickImage.getHeight() * 4 + cannonTopImage.getHeight() + 16;
                    int angle = cannonAngle * 4096 / 262144;
                    int muzzleX = pivotX + cos(angle) * 33 / 65536;
                    int muzzleY = pivotY + sin(angle) * 33 / 65536;
                    ball.setPosition(muzzleX, muzzleY);
                    cameraX = ball.getX() - (GameMIDlet.screenWidth >> 1);
                    cameraY = ball.getY() - (GameMIDlet.screenHeight >> 1);
                    cameraX = Math.max(cameraX, 0);
                    cameraY = Math.max(cameraY, 0);
                    break;
                }
                case 3:
                    if (ball.state == 1) {
                        fuel -= delta;
                        if (fuel <= 0) {
                            fuel = 0;
                            ball.state = 2;
                        }
                    }
                    break;
                case 5:
                    replayClock += delta;
                    break;
                default:
                    break;
            }
            // The windows rely on sorting by left edge. The first index skips sprites wholly left
            // of the camera or fallen below y -10, but never past the last sprite; the last index
            // takes in sprites whose left edge is before the screen's right edge.
            boolean advanced;
            do {
                advanced = false;
                if (firstObstacle < obstacles.length) {
                    Sprite sprite = obstacles[firstObstacle];
                    int width = sprite.width;
                    int left = sprite.getX() - width / 2;
                    if (sprite.getWorldY() < -10 || left + width < cameraX && firstObstacle < obstacles.length - 1) {
                        firstObstacle++;
                        advanced = true;
                    }
                }
            } while (advanced);
            do {
                advanced = false;
                if (lastObstacle < obstacles.length) {
                    Sprite sprite = obstacles[lastObstacle];
                    int width = sprite.width;
                    if (sprite.getX() - width / 2 < cameraX + GameMIDlet.screenWidth && lastObstacle < obstacles.length) {
                        lastObstacle++;
                        advanced = true;
                    }
                }
            } while (advanced);
            visibleCount = 0;
            int collisionChecks = 0;
            for (int n = firstObstacle; n < lastObstacle; n++) {
                Sprite sprite = obstacles[n];
                sprite.update(delta);
                // A replay collides only thunder clouds, since no event records the start of the
                // lightning; every other outcome comes from the event list.
                if (sprite.active && (!replaying || sprite.type == 12)) {
                    collide(sprite, n);
                    collisionChecks++;
                }
                visibleCount++;
            }
            if (rotor.active) {
                rotor.update(delta);
            }
            if (balloon.active) {
                balloon.update(delta);
                // After its time ends the balloon floats on until it passes the screen's left
                // edge.
                if (balloonTimer <= 0 && balloon.getX() - cameraX + balloon.width / 2 < 0) {
                    balloon.active = false;
                }
            }
            do {
                advanced = false;
                if (firstLanding < landings.length) {
                    Sprite sprite = landings[firstLanding];
                    int width = sprite.width;
                    if (sprite.getX() - width / 2 + width < cameraX && firstLanding < landings.length - 1) {
                        firstLanding++;
                        advanced = true;
                    }
                }
            } while (advanced);
            do {
                advanced = false;
                if (lastLanding < landings.length) {
                    Sprite sprite = landings[lastLanding];
                    int width = sprite.width;
                    if (sprite.getX() - width / 2 < cameraX + GameMIDlet.screenWidth && lastLanding < landings.length) {
                        lastLanding++;
                        advanced = true;
                    }
                }
            } while (advanced);
            for (int n = firstLanding; n < lastLanding; n++) {
                Sprite sprite = landings[n];
                sprite.update(delta);
                if (!replaying && sprite.active) {
                    collide(sprite, n);
                    collisionChecks++;
                }
                visibleCount++;
            }
            // The ball collects the bolt by touching a 1 by 20 strip from 30 units below the
            // cloud; the prize is stunt 0, 500 points, a 10 percent speed boost and an event 7.
            // Level 1's goal is met here.
            if (lightningActive) {
                int left = ball.getX() - ball.width / 2;
                int top = ball.getY() - ball.height / 2;
                int width = ball.width;
                int height = ball.height;
                if (!replaying && !lightningHit && overlaps(left, top, width, height, lightningX, lightningY - 30, 1, 20)) {
                    pickupCount++;
                    awardStunt(0, 500);
                    bonusScore += 500;
                    lightningHit = true;
                    startPuffs();
                    ball.vx = ball.vx * 11 / 10;
                    ball.vy = ball.vy * 11 / 10;
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 7;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 1) {
                        goalReached = true;
                    }
                }
                lightningTimer += delta;
                if (lightningTimer >= 1000) {
                    lightningActive = false;
                }
                visibleCount++;
            }
            if (spinTimer > 0) {
                spinTimer -= delta;
            }
            // While the balloon stunt runs, the balloon is held at the ball with half its speed,
            // so when the timer ends it drifts off at that speed under gravity.
            if (balloonTimer > 0) {
                balloonTimer -= delta;
                balloon.posX = ball.posX;
                balloon.posY = ball.posY;
                balloon.vx = ball.vx / 2;
                balloon.vy = ball.vy / 2;
                balloon.ax = 0;
                balloon.ay = -700;
            }
            // One puff is placed at the ball's right side every 100 ms in the first free slot;
            // with no free slot the puff is skipped but still counted.
            if (puffsPending > 0) {
                puffDelay -= delta;
                if (puffDelay <= 0) {
                    for (int i = 0; i < 10; i++) {
                        if (puffLife[i] <= 0) {
                            puffX[i] = ball.getX() + ball.width;
                            puffY[i] = ball.getY() << 10;
                            puffLife[i] = 1000;
                            break;
                        }
                    }
                    puffsPending--;
                    puffDelay = 100;
                }
            }
            for (int i = 0; i < 10; i++) {
                if (puffLife[i] > 0) {
                    puffLife[i] -= delta;
                    // Once its life drops below 1000, a puff rises 15 units of its shifted y per
                    // ms, about 15 pixels a second.
                    if (puffLife[i] < 1000) {
                        puffY[i] += 15 * delta;
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                if (sparks[i].active) {
                    sparks[i].update(delta);
                    if (sparks[i].timer >= 1000) {
                        sparks[i].active = false;
                    }
                }
            }
            if (shakeTimer > 0) {
                shakeTimer -= delta;
            }
            if (state == 5) {
                endTimer -= delta;
                if (endTimer <= 0) {
                    finishLevel();
                }
            }
            if (popupTimer > 0) {
                popupTimer -= delta;
                popupY -= 10 * delta;
            }
            if (!replaying && state == 3) {
                // record one path point every 256 ms for the replay
                pathPhase += delta;
                if (pathPhase >= 256) {
                    pathPhase -= 256;
                    pathX[pathIndex & 0xff] = (short) ball.getWorldX();
                    pathY[pathIndex & 0xff] = (short) ball.getWorldY();
                    pathIndex++;
                    // When the ring is full, pathBase follows each new point so a replay starts
                    // late enough that every point it reads is from this flight.
                    if (pathIndex >= 252) {
                        pathBase++;
                    }
                }
            }
            // As && binds tighter than ||, the score updates while flying outside a replay, and in
            // state 5 in any case. Levels 0, 8 and 11 have score goals: 1500 distance, 3500
            // distance and 12000 total.
            if (!replaying && state == 3 || state == 5) {
                totalScore = distanceScore + bonusScore + landingScore;
                if (GameSettings.get(39) == 0 && distanceScore >= 1500) {
                    goalReached = true;
                }
                if (GameSettings.get(39) == 8 && distanceScore >= 3500) {
                    goalReached = true;
                }
                if (GameSettings.get(39) == 11 && totalScore >= 12000) {
                    goalReached = true;
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("obstacles: " + obstacles.length + ", " + firstObstacle + ", " + lastObstacle);
            System.out.println("landings: " + landings.length + ", " + firstLanding + ", " + lastLanding);
        }
    }

    /**
     * Ends a level after the landing countdown: frees the level arrays, then either shows results
     * for a replay or prepares the result text (state 10) with a grade picture, updates stars and
     * levelsPassed and saves. Grade is totalScore * 3 / target; without the goal a career grade
     * stops at 2. Example: level 0 with 2000 points gives 6000 / 2500 = 2.
     */
    private void finishLevel() {
        obstacles = null;
        landings = null;
        // Setting state to -1 keeps the rest of this update step from treating the level as still
        // running; update applies nextState on its next call.
        state = -1;
        System.gc();
        if (replaying) {
            showResults();
            return;
        }
        nextState = 10;
        int target = TARGET_SCORES[GameSettings.get(39)];
        int grade = totalScore * 3 / target;
        String text;
        if (GameSettings.get(39) == 12) {
            int textId;
            if (!stuntUnlocked[5]) {
                textId = 119;
            } else if (grade == 0) {
                textId = 115;
            } else if (grade == 1) {
                textId = 116;
            } else if (grade == 2) {
                textId = 117;
            } else {
                textId = 118;
            }
            text = ResourceLoader.getString(textId);
        } else {
            if (grade > 2 && !goalReached) {
                grade = 2;
            }
            int textId;
            if (grade == 0) {
                textId = 102;
            } else if (grade == 1) {
                textId = 103;
            } else if (grade == 2) {
                textId = 104;
            } else {
                textId = 105;
            }
            String gradeText = ResourceLoader.getString(textId);
            if (!goalReached) {
                text = gradeText + "\\n" + ResourceLoader.getString(108);
            } else if (GameSettings.get(39) == levelsPassed && levelsPassed < 11) {
                text = gradeText + "\\n" + ResourceLoader.getString(106) + "\\n" + ResourceLoader.getString(107);
            } else {
                text = gradeText + "\\n" + ResourceLoader.getString(106);
            }
            if (goalReached) {
                pendingTrack = -1;
            }
        }
        int margin = 10;
        int gradeIndex = grade;
        if (gradeIndex > 3) {
            gradeIndex = 3;
        }
        gradeImage = gradeImages[gradeIndex];
        int width = gradeImage.getWidth();
        Dialogs.setTextArea(margin * 2 + width, margin * 2, GameMIDlet.screenWidth - margin * 3 - width,
                GameMIDlet.screenHeight - margin * 4, 255, 1, -1);
        Dialogs.setText(text);
        firePresses = 0;
        rankUp = false;
        if (GameSettings.get(39) != 12) {
            // Stars are the score's share of MAX_STARS, capped, plus 3 for the goal, and never
            // below the saved best. Example: level 1 with 4200 points gives 4200 * 5 / 5000 = 4,
            // and 7 with the goal.
            int stars = Math.max(Math.min(totalScore * MAX_STARS[GameSettings.get(39)] / target,
                    MAX_STARS[GameSettings.get(39)]) + (goalReached ? 3 : 0), levelStars[GameSettings.get(39)]);
            int oldRank = rank();
            levelStars[GameSettings.get(39)] = stars;
            if (rank() > oldRank) {
                rankUp = true;
            }
            levelUnlocked = false;
            // Only meeting the goal on the newest open level opens another; passing level 0 also
            // counts as a rank up so the stunt pages appear.
            if (goalReached && GameSettings.get(39) == levelsPassed && levelsPassed < 12) {
                levelsPassed++;
                levelUnlocked = true;
                if (GameSettings.get(39) == 0) {
                    rankUp = true;
                }
            }
            saveState();
        }
    }

    /**
     * Shows the score screen: kind 2 for the extra level 12, kind 1 for career levels.
     */
    private void showResults() {
        GameSettings.apply(35, 1);
        state = -1;
        if (GameSettings.get(39) == 12) {
            showScore(2);
        } else {
            showScore(1);
        }
    }

    private int totalStars() {
        int total = 0;
        for (int i = 0; i < 12; i++) {
            total += levelStars[i];
        }
        return total;
    }

    /**
     * Rank from total stars: below 20, 40, 60, 80 and 95 give 0 to 4; 95 and above give 5.
     */
    private int rank() {
        int stars = totalStars();
        if (stars < 20) {
            return 0;
        }
        if (stars < 40) {
            return 1;
        }
        if (stars < 60) {
            return 2;
        }
        if (stars < 80) {
            return 3;
        }
        if (stars < 95) {
            return 4;
        }
        return 5;
    }

    // number of values stored after the time and id of a replay event
    private int eventArgCount(int event) {
        // Must match what collide and land write, since trimReplay and the replay seek step over
        // records by this count. Example: event 3, a fence, carries an index and board bits, so
        // its record takes 4 slots.
        switch (event) {
            case 1:
                return 7;
            case 2:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 3;
            case 6:
                return 1;
            case 7:
                return 0;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            default:
                return 0;
        }
    }

    // drops the oldest replay events so a new one fits in the ring buffer
    private void trimReplay() {
        // Keeps at least 10 free slots ahead of replayPos, enough for the largest record (event 1,
        // nine slots) plus its end mark, by dropping whole records from replayStart. A time of 0
        // is an end mark and is dropped as a single slot.
        while (replayStart + 128 - 10 < replayPos) {
            int time = replayEvents[replayStart & 0x7f];
            int size = 1;
            if (time != 0) {
                size = 2 + eventArgCount(replayEvents[replayStart + 1 & 0x7f]);
            }
            replayStart += size;
        }
    }

    /**
     * On a landing during flight, writes two more path points by running the ball 256 − pathPhase
     * ms and then 256 ms further, then restores it; the replay spline needs the next point and the
     * one after it to draw the last segment.
     */
    private void storeLandingPath() {
        if (state == 3) {
            int posX = ball.posX;
            int posY = ball.posY;
            int vx = ball.vx;
            int vy = ball.vy;
            int ax = ball.ax;
            int ay = ball.ay;
            ball.update(256 - pathPhase);
            pathX[pathIndex & 0xff] = (short) ball.getWorldX();
            pathY[pathIndex & 0xff] = (short) ball.getWorldY();
            ball.update(256);
            pathX[pathIndex + 1 & 0xff] = (short) ball.getWorldX();
            pathY[pathIndex + 1 & 0xff] = (short) ball.getWorldY();
            ball.posX = posX;
            ball.posY = posY;
            ball.vx = vx;
            ball.vy = vy;
            ball.ax = ax;
            ball.ay = ay;
        }
    }

    /**
     * A fire press ends a replay and opens the end menu. While aiming it fires; while flying or in
     * a popup it resets pickupCount.
     */
    private void onFire() {
        if (replaying) {
            replaying = false;
            if (GameSettings.get(39) == 12) {
                showLevelEndMenu(2);
            } else {
                showLevelEndMenu(1);
            }
            return;
        }
        switch (state) {
            case 1:
                fireCannon();
                break;
            case 3:
            case 4:
                pickupCount = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Tests the ball against one active sprite and applies the result: obstacles give bonus points
     * and stunts, landings end the flight with landing points. Outside a replay each hit writes an
     * event with the sprite's index so the replay can repeat it, and some hits meet a level's
     * goal. Hit boxes are centred on the sprite position.
     */
    private void collide(Sprite sprite, int index) {
        int ballLeft = ball.getX() - ball.width / 2;
        int ballTop = ball.getY() - ball.height / 2;
        int ballWidth = ball.width;
        int ballHeight = ball.height;
        int left = sprite.getX() - sprite.width / 2;
        int top = sprite.getY() - sprite.height / 2;
        int width = sprite.width;
        int height = sprite.height;
        switch (sprite.type) {
            case 3:
                // A bird is knocked off at three quarters of the ball's speed and falls; it gives
                // 100 points and writes event 12.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    sprite.vx = ball.vx * 3 / 4;
                    sprite.ay = -800;
                    sprite.active = false;
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 12;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    bonusScore += 100;
                    popupScore = 100;
                    popupY = GameMIDlet.screenHeight - (sprite.getY() - cameraY) << 8;
                    popupTimer = 1000;
                }
                break;
            case 11:
                // A flock is hit only in the middle three quarters of its box.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left + width / 8, top + height / 8, width * 3 / 4,
                        height * 3 / 4)) {
                    pickupCount++;
                    sprite.active = false;
                    awardStunt(1, 600);
                    bonusScore += 600;
                    startPuffs();
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 6;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 2) {
                        goalReached = true;
                    }
                }
                break;
            case 12:
                // A thunder cloud's trigger zone starts two thirds of its width to the left and
                // reaches two heights beyond it, three heights tall; entering it starts the bolt
                // and turns the cloud off.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left - width * 2 / 3, top - height * 2, width,
                        height * 3)) {
                    lightningX = sprite.getX();
                    lightningY = sprite.getY();
                    lightningActive = true;
                    lightningTimer = 0;
                    lightningHit = false;
                    sprite.active = false;
                }
                break;
            case 13: {
                int balloonWidth = balloonImage.getWidth();
                // The balloon sprite's width includes its rope, so the hit box uses the bare
                // balloon image's width.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, sprite.getX() - balloonWidth / 2, top, balloonWidth,
                        height)) {
                    pickupCount++;
                    sprite.active = false;
                    sprite.ay = -1400;
                    balloonTimer = 1500;
                    balloon.active = true;
                    awardStunt(2, 700);
                    bonusScore += 700;
                    startPuffs();
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 8;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 4) {
                        goalReached = true;
                    }
                }
                break;
            }
            case 14:
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left + width / 8, top + height / 8, width * 3 / 4,
                        height * 3 / 4)) {
                    pickupCount++;
                    sprite.active = false;
                    awardStunt(5, 1000);
                    bonusScore += 1000;
                    sprite.timer = 0;
                    startPuffs();
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 9;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 9) {
                        goalReached = true;
                    }
                }
                break;
            case 15:
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    pickupCount++;
                    sprite.active = false;
                    spinTimer = 1500;
                    awardStunt(3, 800);
                    bonusScore += 800;
                    startPuffs();
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 10;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 5) {
                        goalReached = true;
                    }
                }
                break;
            case 16:
                // Only the bottom third of a copter can be hit; the hit adds 204800 to vx and
                // throws the rotor forward at four thirds of the ball's speed.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top + height * 2 / 3, width, height / 3)) {
                    pickupCount++;
                    ball.vx += 204800;
                    sprite.vy = 0;
                    sprite.ay = -1000;
                    sprite.active = false;
                    rotor.active = true;
                    rotor.posX = sprite.posX;
                    rotor.posY = sprite.posY;
                    rotor.vx = ball.vx * 4 / 3;
                    rotor.vy = 0;
                    rotor.ay = -700;
                    awardStunt(4, 900);
                    bonusScore += 900;
                    startPuffs();
                    trimReplay();
                    replayEvents[replayPos++ & 0x7f] = replayClock;
                    replayEvents[replayPos++ & 0x7f] = 11;
                    replayEvents[replayPos++ & 0x7f] = index;
                    replayEvents[replayPos & 0x7f] = 0;
                    if (GameSettings.get(39) == 6) {
                        goalReached = true;
                    }
                }
                break;
            case 21:
                // From flight the ball settles into the haystack (state 5, drawn sunk in), placed
                // between a quarter and a half of its width, for 600 points. A ball rolling in is
                // stopped with 250 landing points and writes event 2.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    if (state == 3) {
                        storeLandingPath();
                        int landX = Math.max(Math.min(ballLeft, left + width / 2), left + width / 4);
                        int landY = height * 9 / 10;
                        ball.setPosition(landX, landY);
                        land(600, 5, true);
                    } else {
                        startPuffs();
                        ball.vx = 0;
                        ball.vy = 0;
                        ball.ax = 0;
                        ball.ay = 0;
                        landingScore = 250;
                        if (!replaying) {
                            trimReplay();
                            replayEvents[replayPos++ & 0x7f] = replayClock;
                            replayEvents[replayPos++ & 0x7f] = 2;
                            replayEvents[replayPos & 0x7f] = 0;
                        }
                        shakeTimer = 400;
                        fireHeld = false;
                        ball.state = 4;
                        if (landingScore == 0) {
                            landingScore += 600;
                            popupScore = 600;
                            popupY = GameMIDlet.screenHeight - (ball.getY() - cameraY) << 8;
                            popupTimer = 1000;
                        }
                    }
                    sprite.active = false;
                }
                break;
            case 22: {
                int spriteY = sprite.getY();
                // Only the right half of the ball is tested, against a band starting 15 units plus
                // a third of the ball's height from the net's y; the ball hangs in the net (state
                // 6) for 300 points.
                if (overlaps(ballLeft + ballWidth / 2, ballTop, ballWidth / 2, ballHeight, left,
                        spriteY + 15 + ballHeight / 3, width, height - 15 - ballHeight * 2 / 3)) {
                    storeLandingPath();
                    int landX = left - 5;
                    int landY = spriteY + height * 9 / 14;
                    ball.setPosition(landX, landY);
                    sprite.active = false;
                    land(300, 6, true);
                }
                break;
            }
            case 23: {
                int spriteY = sprite.getY();
                // Same catch rule as the small net with an 11 unit band; 500 points and level 7's
                // goal.
                if (overlaps(ballLeft + ballWidth / 2, ballTop, ballWidth / 2, ballHeight, left, spriteY + 11, width,
                        height - 22)) {
                    storeLandingPath();
                    int landX = left;
                    int landY = spriteY + height / 2;
                    ball.setPosition(landX, landY);
                    sprite.active = false;
                    land(500, 6, true);
                    if (GameSettings.get(39) == 7) {
                        goalReached = true;
                    }
                }
                break;
            }
            case 24:
                // Breaks every board the ball overlaps, keeps the board bits in the sprite state
                // and in event 3, and lands the ball rolling for 200 points.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    storeLandingPath();
                    // mark each broken board of the fence
                    for (int board = 0; board < 4; board++) {
                        if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left + board * 14, top,
                                fenceImage.getWidth(), height)) {
                            sprite.state |= 1 << board;
                        }
                    }
                    sprite.active = false;
                    land(200, 4, true);
                    if (!replaying) {
                        trimReplay();
                        replayEvents[replayPos++ & 0x7f] = replayClock;
                        replayEvents[replayPos++ & 0x7f] = 3;
                        replayEvents[replayPos++ & 0x7f] = index;
                        replayEvents[replayPos++ & 0x7f] = sprite.state;
                        replayEvents[replayPos & 0x7f] = 0;
                    }
                }
                break;
            case 25:
                // The box flies off with a random push, the ball keeps half its speed and no
                // upward speed, and land runs with ball state 2 and no stop, so the ball keeps
                // flying; 400 points, event 5 and level 3's goal.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    storeLandingPath();
                    sprite.ay = -1400;
                    int push = Math.max(ball.vx, -ball.vy);
                    sprite.vy = Math.min((4 + random(4) + top) * 51200, push) - ball.vy / 5;
                    sprite.active = false;
                    ball.vx /= 2;
                    ball.vy = Math.min(ball.vy, 0);
                    sprite.vx = (random(10) + 5) * ball.vx / 8;
                    land(400, 2, false);
                    if (!replaying) {
                        trimReplay();
                        replayEvents[replayPos++ & 0x7f] = replayClock;
                        replayEvents[replayPos++ & 0x7f] = 5;
                        replayEvents[replayPos++ & 0x7f] = index;
                        replayEvents[replayPos++ & 0x7f] = sprite.vx;
                        replayEvents[replayPos++ & 0x7f] = sprite.vy;
                        replayEvents[replayPos & 0x7f] = 0;
                    }
                    if (GameSettings.get(39) == 3) {
                        goalReached = true;
                    }
                }
                break;
            case 26:
                // From flight the ball rides the cart (state 7) at half speed with friction -500
                // and the cart moves with it, for 700 points. Otherwise the cart is pushed off
                // with three fifths of the speed and the ball rolls on with two fifths. Event 4
                // records the cart's speed and friction.
                if (overlaps(ballLeft, ballTop, ballWidth, ballHeight, left, top, width, height)) {
                    if (state == 3) {
                        storeLandingPath();
                        ball.vx = ball.vx / 2;
                        ball.ax = -500;
                        ball.vy = 0;
                        ball.ay = 0;
                        sprite.vx = ball.vx;
                        sprite.ax = ball.ax;
                        ball.setPosition(left + sprite.width / 2 + 3, top + sprite.height + ball.height + 1);
                        land(700, 7, false);
                        if (GameSettings.get(39) == 10) {
                            goalReached = true;
                        }
                    } else {
                        sprite.vx = ball.vx * 3 / 5;
                        sprite.ax = -300;
                        ball.vx = ball.vx * 2 / 5;
                        ball.vy = Math.min(ball.vy, 0);
                        ball.state = 4;
                    }
                    sprite.active = false;
                    if (!replaying) {
                        trimReplay();
                        replayEvents[replayPos++ & 0x7f] = replayClock;
                        replayEvents[replayPos++ & 0x7f] = 4;
                        replayEvents[replayPos++ & 0x7f] = index;
                        replayEvents[replayPos++ & 0x7f] = sprite.vx;
                        replayEvents[replayPos++ & 0x7f] = sprite.ax;
                        replayEvents[replayPos & 0x7f] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Strict comparisons, so boxes that only touch do not overlap. Example: a 10 wide box at x 0
     * and a box at x 10 give 0 > 10 − 10, which is false.
     */
    private static boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x1 > x2 - width1 && x1 < x2 + width2 && y1 > y2 - height1 && y1 < y2 + height2) {
            return true;
        }
        return false;
    }

    protected void onResume() {
    }

    /**
     * Builds the level list in state 0 so the bar counts its 14 steps: item 0 opens the stunt
     * pages and items 1 to 12 are the levels. A level with all its stars gets the perfect icon.
     */
    private void showLevelMenu() {
        int previousState = state;
        state = 0;
        int itemCount = 13;
        beginLoading(0);
        totalWork = itemCount + 1;
        painter.setLayout(0, itemCount);
        Dialogs.initList(itemCount, null, 29, 0, 0, 0, -1, -1);
        menuDisabled = new boolean[itemCount];
        advanceLoading();
        Dialogs.setItem(0, null, ResourceLoader.getString(66), 0);
        advanceLoading();
        menuDisabled[0] = false;
        for (int level = 0; level < 12; level++) {
            int flags = 0;
            menuDisabled[level + 1] = false;
            // Levels past levelsPassed are shown greyed and cannot be chosen.
            if (level > levelsPassed) {
                flags = 2;
                menuDisabled[level + 1] = true;
            }
            Image image = null;
            if (levelStars[level] == MAX_STARS[level] + 3) {
                if (perfectImage == null) {
                    perfectImage = ResourceLoader.loadImage(61, "r");
                }
                image = perfectImage;
            }
            Dialogs.setItem(level + 1, image, ResourceLoader.getString(LEVEL_NAME_IDS[level]), flags);
            ResourceLoader.close();
            advanceLoading();
        }
        nextState = 8;
        GameSettings.setScreen(10);
        canvas.attachCommand(selectCommand, null);
        canvas.attachCommand(menuCommand, null);
        state = previousState;
        Dialogs.scroll(0);
    }

    // kind: 1 = level score, 2 = multiplayer turn score, 3 = multiplayer ranking
    private void showScore(int kind) {
        // Every kind sets the text and screen id and leaves the menu state 8 with OK and menu
        // commands.
        canvas.detachCommand(menuCommand);
        canvas.detachCommand(backCommand);
        canvas.detachCommand(okCommand);
        if (kind == 1) {
            painter.setLayout(1, 0);
            Dialogs.initText(null, 41, 1, 0, 0, -1, -1);
            totalScore = distanceScore + bonusScore + landingScore;
            int target = TARGET_SCORES[GameSettings.get(39)];
            String scores = ResourceLoader.getFormattedString(87, new String[]{String.valueOf(distanceScore),
                    String.valueOf(bonusScore), String.valueOf(landingScore), String.valueOf(totalScore)});
            String[] args = {String.valueOf(target)};
            Dialogs.setText(scores + "\\n\\n" + ResourceLoader.getFormattedString(88, args));
            GameSettings.setScreen(13);
        }
        if (kind == 2) {
            painter.setLayout(1, 0);
            Dialogs.initText(null, 41, 1, 0, 0, -1, -1);
            totalScore = distanceScore + bonusScore + landingScore;
            // A replay shows a turn again after playerIndex has moved on to the next player, so
            // it records no score: after the fourth player's turn the index is past the table.
            if (!replaying) {
                playerScores[playerIndex] = totalScore;
                if (totalScore > bestScore) {
                    bestScore = totalScore;
                    bestPlayer = playerIndex;
                }
            }
            Dialogs.setText(ResourceLoader.getFormattedString(87, new String[]{String.valueOf(distanceScore),
                    String.valueOf(bonusScore), String.valueOf(landingScore), String.valueOf(totalScore)}));
            GameSettings.setScreen(18);
        }
        if (kind == 3) {
            if (GameSettings.get(41) == 1) {
                showLevelEndMenu(2);
                return;
            }
            painter.setLayout(1, 0);
            Dialogs.initText(null, 46, 1, 0, 0, -1, -1);
            // Sorts player numbers by score, highest first, swapping each with any lower earlier
            // entry; the XOR swap works because the two entries always hold different players.
            int[] order = {0, 1, 2, 3};
            for (int i = 1; i < GameSettings.get(41); i++) {
                for (int j = 0; j < i; j++) {
                    if (playerScores[order[i]] > playerScores[order[j]]) {
                        order[i] ^= order[j];
                        order[j] ^= order[i];
                        order[i] ^= order[j];
                    }
                }
            }
            String text = ResourceLoader.getString(120).toUpperCase() + "\\n";
            for (int i = 0; i < GameSettings.get(41); i++) {
                if (i != 0) {
                    text = text + "\\n";
                }
                int player = order[i];
                int score = playerScores[player];
                String[] args = {String.valueOf(player + 1), String.valueOf(score)};
                text = text + ResourceLoader.getFormattedString(110, args);
            }
            String[] args = {String.valueOf(bestPlayer + 1), String.valueOf(bestScore)};
            Dialogs.setText(text + "\\n\\n" + ResourceLoader.getFormattedString(111, args));
            GameSettings.setScreen(19);
        }
        nextState = 8;
        canvas.attachCommand(okCommand, null);
        canvas.attachCommand(menuCommand, null);
        pendingTrack = 88;
    }

    // kind: 1 = career menu, 2 = single round menu, 3 = multiplayer menu
    private void showLevelEndMenu(int kind) {
        // A rank up first shows the stunt pages; selecting there (screen 15) comes back to the
        // career menu.
        if (rankUp) {
            showStunts(3);
            rankUp = false;
            return;
        }
        // Career menu items: next level (left out on level 11, greyed while the level is not
        // passed), retry, replay, stunts and level list; selectMenuItem shifts the index on level
        // 11 to keep this mapping.
        if (kind == 1) {
            boolean hasNext = true;
            if (GameSettings.get(39) == 11) {
                hasNext = false;
            }
            int itemCount = hasNext ? 5 : 4;
            Dialogs.initList(itemCount, null, 42, 0, 0, 0, -1, -1);
            menuDisabled = new boolean[itemCount];
            painter.setLayout(0, itemCount);
            int item = 0;
            if (hasNext) {
                int flags = 0;
                if (GameSettings.get(39) == levelsPassed) {
                    flags = 2;
                    menuDisabled[0] = true;
                }
                Dialogs.setItem(item++, null, ResourceLoader.getString(67), flags);
                // Without a newly opened level the cursor starts on retry.
                if (!levelUnlocked) {
                    GameSettings.selection = 1;
                    Dialogs.scroll(0);
                }
            }
            Dialogs.setItem(item++, null, ResourceLoader.getString(68), 0);
            Dialogs.setItem(item++, null, ResourceLoader.getString(69), 0);
            Dialogs.setItem(item++, null, ResourceLoader.getString(63), 0);
            Dialogs.setItem(item++, null, ResourceLoader.getString(70), 0);
            nextState = 8;
            GameSettings.setScreen(14);
        }
        if (kind == 2) {
            int itemCount = 2;
            Dialogs.initList(itemCount, null, 42, 0, 0, 0, -1, -1);
            painter.setLayout(0, itemCount);
            menuDisabled = new boolean[itemCount];
            Dialogs.setItem(0, null, ResourceLoader.getString(68), 0);
            Dialogs.setItem(1, null, ResourceLoader.getString(69), 0);
            nextState = 8;
            GameSettings.setScreen(20);
        }
        canvas.attachCommand(selectCommand, null);
        canvas.attachCommand(menuCommand, null);
        pendingTrack = 88;
        if (kind == 3) {
            int itemCount = 2;
            Dialogs.initList(itemCount, null, 42, 0, 0, 0, -1, -1);
            painter.setLayout(0, itemCount);
            menuDisabled = new boolean[itemCount];
            int textId = 71;
            // Once every player has had a turn the first item changes to the ranking text.
            if (playerIndex >= GameSettings.get(41)) {
                textId = 114;
            }
            Dialogs.setItem(0, null, ResourceLoader.getString(textId), 0);
            Dialogs.setItem(1, null, ResourceLoader.getString(69), 0);
            nextState = 8;
            GameSettings.setScreen(20);
        }
        pendingTrack = 88;
    }

    /**
     * Opens the stunt pages, which state 6 builds on the next update. Kind 1 comes from the level
     * list and 2 from the career menu, both with Back; kind 3 follows a rank up and uses OK.
     */
    private void showStunts(int kind) {
        leaveGame();
        state = -1;
        nextState = 6;
        if (kind == 1) {
            GameSettings.setScreen(11);
            canvas.attachCommand(backCommand, null);
        }
        if (kind == 2) {
            GameSettings.setScreen(15);
            canvas.attachCommand(backCommand, null);
        }
        if (kind == 3) {
            GameSettings.setScreen(15);
            canvas.attachCommand(okCommand, null);
        }
        pendingTrack = 88;
    }

    /**
     * After a career result, the career end text shows once all 12 levels are passed, then the
     * all-stars text once 100 stars are reached; otherwise, or after them, the career menu
     * appears.
     */
    private void checkCareerEnd() {
        canvas.detachCommand(menuCommand);
        canvas.detachCommand(backCommand);
        // Each end text is shown once. careerEndShown and allStarsShown persist through saveState.
        if (levelsPassed == 12 && !careerEndShown) {
            leaveGame();
            careerEndShown = true;
            painter.setLayout(1, 0);
            Dialogs.initText(null, 43, 1, 0, 0, -1, -1);
            Dialogs.setText(ResourceLoader.getString(47));
            nextState = 8;
            GameSettings.setScreen(16);
            canvas.attachCommand(okCommand, null);
            pendingTrack = -1;
            showingEndImage = false;
        } else {
            checkAllStars();
        }
    }

    private void checkAllStars() {
        if (totalStars() == 100 && !allStarsShown) {
            leaveGame();
            allStarsShown = true;
            painter.setLayout(1, 0);
            Dialogs.initText(null, 44, 1, 0, 0, -1, -1);
            Dialogs.setText(ResourceLoader.getString(48));
            nextState = 8;
            GameSettings.setScreen(17);
            canvas.attachCommand(okCommand, null);
            pendingTrack = -1;
            showingEndImage = false;
        } else {
            showLevelEndMenu(1);
        }
    }

    /**
     * Called when the game screen becomes active. When setting 36 is 2 it restores the saved
     * dialog and loads images if needed. Screen 7 starts a new career and 10 shows the level list;
     * on screen 12, setting 36 of 3 saves and reloads the level, and 4 reloads it without saving
     * and resets bestScore and playerIndex.
     */
    public void onActivate() {
        pendingAction = 0;
        if (GameSettings.get(36) == 2) {
            if (Dialogs.textAreaSet) {
                Dialogs.setTextArea(Dialogs.areaX, Dialogs.areaY, Dialogs.areaWidth, Dialogs.areaHeight,
                        Dialogs.areaColor, Dialogs.areaStyle, Dialogs.areaFlags);
                Dialogs.setText(Dialogs.text);
            } else {
                Dialogs.close();
            }
            if (!launched) {
                beginLoading(1 | 4);
                int previousState = state;
                state = 0;
                loadGameImages();
                state = previousState;
            }
        }
        switch (GameSettings.getScreen()) {
            case 7:
                startCareer();
                state = -1;
                nextState = -1;
                pendingAction = 1;
                break;
            case 10:
                showLevelMenu();
                break;
            case 12:
                switch (GameSettings.get(36)) {
                    case 2:
                        canvas.attachCommand(menuCommand, commandIcon);
                        return;
                    case 3:
                        state = -1;
                        nextState = 0;
                        started = false;
                        saveState();
                        canvas.attachCommand(menuCommand, commandIcon);
                        GameSettings.set(26, 0);
                        return;
                    case 4:
                        state = -1;
                        nextState = 0;
                        started = false;
                        bestScore = 0;
                        canvas.attachCommand(menuCommand, commandIcon);
                        playerIndex = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public void sendPending() {
        switch (pendingAction) {
            case 1:
                canvas.detachCommand(menuCommand);
                canvas.detachCommand(backCommand);
                painter.applyEffect(1);
                obstacles = null;
                landings = null;
                System.gc();
                break;
            case 2:
                if (lastCommand == menuCommand) {
                    leaveGame();
                }
                canvas.detachCommand(menuCommand);
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                painter.applyEffect(2);
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    /**
     * Draws the current state. States 1, 3, 4, 5 and 11 draw the scene only once images and level
     * are loaded, with background sprites behind the ball and foreground sprites in front.
     */
    public void render(Graphics graphics, boolean force) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        switch (state) {
            case 0:
            case 6: {
                // With no work counted the bar would divide by zero, so nothing is drawn.
                if (totalWork == 0) {
                    return;
                }
                graphics.setColor(0x6D6666);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // Fill width is the loaded share of the bar's inner width. Example: screen width
                // 176 and 31 of 62 items give 31 * 164 / 62 = 82 pixels.
                int percent = loadCounter * (GameMIDlet.screenWidth - 10 - 2) / totalWork;
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(5, GameMIDlet.screenHeight - 5 - 4, GameMIDlet.screenWidth - 10 - 1, 4);
                graphics.setColor(0xFFEB46);
                graphics.fillRect(6, GameMIDlet.screenHeight - 5 - 3, percent, 3);
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 11:
                if (launched && started) {
                    if (state == 4 && stuntPhase == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    } else {
                        if (shakeTimer > 0) {
                            // Shake moves the whole frame by −2, 0 or 2 pixels on each axis.
                            graphics.translate((random(3) - 1) * 2, (random(3) - 1) * 2);
                        }
                        drawBackground(graphics);
                        drawObstacles(graphics, true);
                        drawLandings(graphics, true);
                        drawBall(graphics);
                        if (cameraX < 60) {
                            drawCannon(graphics);
                        }
                        drawObstacles(graphics, false);
                        drawLandings(graphics, false);
                        if (!replaying) {
                            drawHud(graphics);
                        }
                    }
                    if (state == 4) {
                        if (stuntPhase == 2 || stuntPhase == 3) {
                            // The stunt box is 51 by 56 pixels, centred across and 56 pixels above
                            // four fifths of the screen height but never above y 15; the points
                            // are drawn right above it.
                            int boxX = (GameMIDlet.screenWidth - 51) / 2;
                            int boxY = GameMIDlet.screenHeight * 4 / 5 - 56;
                            if (boxY < 15) {
                                boxY = 15;
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(boxX + 1, boxY + 1, 49, 54);
                            graphics.setColor(6579300);
                            graphics.drawRect(boxX, boxY, 50, 55);
                            Image image = stuntImages[stuntId];
                            if (image != null) {
                                int inset = (51 - image.getWidth()) / 2;
                                graphics.drawImage(image, boxX + inset, boxY + inset, Graphics.TOP | Graphics.LEFT);
                            }
                            drawNumber(graphics, stuntPoints, GameMIDlet.screenWidth / 2, boxY - 1,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        stuntShown = true;
                    }
                    if (state == 11) {
                        GameSettings.forceRedraw = true;
                        Dialogs.scroll(0);
                        Dialogs.paint(graphics);
                    }
                    if (replaying) {
                        drawReplayFrame(graphics);
                    }
                    break;
                }
                return;
            case 7: {
                graphics.setColor(7169638);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                int top = 11;
                if (pageSection == 0) {
                    String[] lines = rankPages[pageIndex];
                    graphics.setColor(16777215);
                    graphics.setFont(fontMed);
                    // Rank lines are centred vertically in the page area.
                    int y = 11 + (pageAreaHeight - lines.length * fontMed.getHeight()) / 2;
                    int centerX = GameMIDlet.screenWidth / 2;
                    for (int n = 0; n < lines.length; n++) {
                        graphics.drawString(lines[n], centerX, y, Graphics.TOP | Graphics.HCENTER);
                        y += fontMed.getHeight();
                    }
                } else {
                    int y = top + (pageAreaHeight - pageHeight[pageIndex]) / 2;
                    int first = 0;
                    if (pageIndex > 0) {
                        first = pageLastStunt[pageIndex - 1] + 1;
                    }
                    int last = pageLastStunt[pageIndex];
                    for (int stunt = first; stunt <= last; stunt++) {
                        boolean found = stuntFound[stunt];
                        String[] lines;
                        if (found) {
                            lines = stuntTexts[stunt];
                        } else {
                            lines = lockedStuntText;
                        }
                        int left = 5;
                        int boxWidth = GameMIDlet.screenWidth - 10;
                        int iconWidth = stuntImages[0].getWidth();
                        int iconHeight = stuntImages[0].getHeight();
                        int boxHeight = Math.max(iconHeight + 7, 6 + fontMed.getHeight() * lines.length);
                        graphics.setColor(16777215);
                        graphics.drawRoundRect(left, y, boxWidth - 1, boxHeight - 1, 2, 2);
                        graphics.fillRect(left + 1, y + 1, iconWidth + 3, boxHeight - 2);
                        if (found) {
                            graphics.drawImage(stuntImages[stunt], left + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(9868950);
                            graphics.fillRect(left + 2, y + 2, iconWidth, iconHeight);
                            graphics.setColor(0);
                            graphics.setFont(fontTitle);
                            graphics.drawString(lockedLabel, left + 2 + iconWidth / 2,
                                    y + 2 + (iconHeight - fontTitle.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        graphics.setColor(11291207);
                        int textLeft = iconWidth + 4;
                        graphics.fillRect(left + textLeft, y + 1, boxWidth - textLeft - 1, boxHeight - 2);
                        graphics.setColor(16777215);
                        graphics.setFont(fontMed);
                        int lineY = y + 1 + 3;
                        for (int n = 0; n < lines.length; n++) {
                            graphics.drawString(lines[n], left + textLeft + 5, lineY, Graphics.TOP | Graphics.LEFT);
                            lineY += fontMed.getHeight();
                        }
                        y += boxHeight + 3;
                    }
                }
                if (canScrollUp) {
                    int arrowX = GameMIDlet.screenWidth / 2 - 4;
                    int arrowY = 3;
                    // The arrow image is drawn through an 8 by 8 clip: the up arrow shows its top
                    // 8 rows, and the down arrow is drawn 8 pixels higher to show the next 8.
                    graphics.setClip(arrowX, arrowY, 8, 8);
                    graphics.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                }
                if (canScrollDown) {
                    int arrowX = GameMIDlet.screenWidth / 2 - 4;
                    int arrowY = GameMIDlet.screenHeight - 14 - 3 - 8;
                    graphics.setClip(arrowX, arrowY, 8, 8);
                    graphics.drawImage(arrowImage, arrowX, arrowY - 8, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                break;
            }
            case 8:
                Dialogs.paint(graphics);
                if (showingEndImage) {
                    Image image = null;
                    if (GameSettings.currentScreen == 16) {
                        image = careerEndImage;
                    } else if (GameSettings.currentScreen == 17) {
                        image = perfectEndImage;
                    }
                    if (image != null) {
                        graphics.drawImage(image, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                break;
            case 9:
                drawBackground(graphics);
                drawCannon(graphics);
                GameSettings.forceRedraw = true;
                Dialogs.scroll(0);
                Dialogs.paint(graphics);
                break;
            case 10: {
                drawBackground(graphics);
                GameSettings.forceRedraw = true;
                Dialogs.scroll(0);
                Dialogs.paint(graphics);
                int x = 10;
                int y = GameMIDlet.screenHeight - 5;
                graphics.drawImage(gradeImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the sky in 4 pixel bands going up from the horizon: 48 bands from low to mid colour,
     * 48 from mid to high, and flat high colour above. Hills stay fixed, the midground scrolls at
     * a seventh of the camera speed and the ground at full speed.
     */
    private void drawBackground(Graphics graphics) {
        int groundTop = GameMIDlet.screenHeight + cameraY;
        int midTop = groundTop - groundImage.getHeight();
        int horizon = midTop - midgroundImage.getHeight();
        // sky gradient in 4 pixel bands from the horizon upwards
        int color = (skyLow[0] << 16) + (skyLow[1] << 8) + skyLow[2];
        int colorStep = ((skyLow[0] - skyMid[0]) / 48 << 16) + ((skyLow[1] - skyMid[1]) / 48 << 8)
                + (skyLow[2] - skyMid[2]) / 48;
        // Bands below the screen bottom are skipped, with the colour stepped forward by as many
        // bands so the visible bands keep their colours.
        int firstVisible = (horizon - GameMIDlet.screenHeight) / 4 * 4;
        int offset = 0;
        if (offset < firstVisible) {
            offset = firstVisible;
            color -= colorStep * (firstVisible / 4);
        }
        for (; offset < 192 && horizon - offset > 0; offset += 4) {
            int y = horizon - offset;
            graphics.setColor(color);
            graphics.fillRect(0, y - 4, GameMIDlet.screenWidth, 4);
            color -= colorStep;
        }
        int upperColor = (skyMid[0] << 16) + (skyMid[1] << 8) + skyMid[2];
        int upperStep = ((skyMid[0] - skyHigh[0]) / 48 << 16) + ((skyMid[1] - skyHigh[1]) / 48 << 8)
                + (skyMid[2] - skyHigh[2]) / 48;
        int upperOffset = 192;
        if (upperOffset < firstVisible) {
            upperOffset = firstVisible;
            upperColor -= upperStep * ((firstVisible - 192) / 4);
        }
        for (; upperOffset < 384 && horizon - upperOffset > 0; upperOffset += 4) {
            int y = horizon - upperOffset;
            graphics.setColor(upperColor);
            graphics.fillRect(0, y - 4, GameMIDlet.screenWidth, 4);
            upperColor -= upperStep;
        }
        int skyTop = horizon - 384;
        if (skyTop > 0) {
            graphics.setColor(skyHigh[0], skyHigh[1], skyHigh[2]);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, skyTop);
        }
        int midWidth = midgroundImage.getWidth();
        int groundWidth = groundImage.getWidth();
        int midX = -(cameraX / 7 % midWidth);
        int groundX = -(cameraX % groundWidth);
        for (int x = 0; x < GameMIDlet.screenWidth; x += hillsImage.getWidth()) {
            graphics.drawImage(hillsImage, x, horizon, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(hillTopImage, x + 33, horizon - hillsImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        for (; midX < GameMIDlet.screenWidth; midX += midWidth) {
            graphics.drawImage(midgroundImage, midX, midTop, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (; groundX < GameMIDlet.screenWidth; groundX += groundWidth) {
            graphics.drawImage(groundImage, groundX, groundTop, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the ball by its state, then the smoke and sparks. The frame follows slope = 100 * vy /
     * vx: above 200, 60 and 30 pick frames 0, 1 and 2; below -10, -60 and -200 frames 4, 5 and 6;
     * otherwise 3. Example: equal vx and vy give 100, frame 1.
     */
    private void drawBall(Graphics graphics) {
        int x = ball.getX();
        int y = GameMIDlet.screenHeight - ball.getY();
        int slope = 0;
        if (ball.vx != 0) {
            slope = 100 * ball.vy / ball.vx;
        }
        int frame = 3;
        if (slope > 30) {
            frame = 2;
        }
        if (slope > 60) {
            frame = 1;
        }
        if (slope > 200) {
            frame = 0;
        }
        if (slope < -10) {
            frame = 4;
        }
        if (slope < -60) {
            frame = 5;
        }
        if (slope < -200) {
            frame = 6;
        }
        Image image = null;
        if (ball.state == 1 || ball.state == 2) {
            image = flightFrames[frame];
            if (ball.state == 1 && (ball.timer / 200 & 1) == 0) {
                image = thrustFrames[frame];
            }
        }
        if (ball.state == 3) {
            image = aimingImage;
        } else if (ball.state == 4) {
            image = rollingImage;
        } else if (ball.state == 7) {
            image = this.sittingImage;
        }
        if (image != null) {
            graphics.drawImage(image, x - cameraX, y + cameraY, Graphics.VCENTER | Graphics.HCENTER);
        }
        // In the haystack the sitting image is clipped 10 pixels short at the bottom so the ball
        // looks sunk in.
        if (ball.state == 5) {
            Image sitting = this.sittingImage;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x - cameraX + 4;
            int drawY = y + cameraY;
            graphics.setClip(drawX - sitting.getWidth() / 2, drawY - sitting.getHeight() / 2, sitting.getWidth(),
                    sitting.getHeight() - 10);
            graphics.drawImage(sitting, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (ball.state == 6) {
            Image caught;
            if ((ball.timer / 200 & 1) == 0) {
                caught = thrustFrames[4];
            } else {
                caught = flightFrames[4];
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x - cameraX;
            int drawY = y + cameraY;
            graphics.setClip(drawX - caught.getWidth() / 2, drawY - caught.getHeight() / 2, caught.getWidth(),
                    caught.getHeight());
            graphics.drawImage(caught, drawX + 6, drawY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(netImage, drawX + 11, drawY, Graphics.VCENTER | Graphics.HCENTER);
        }
        boolean anyPuff = false;
        for (int i = 0; i < 10; i++) {
            if (puffLife[i] > 0) {
                // A puff's look comes from its remaining life in thirds: 667 to 999 and 1 to 333
                // show the plain image, 334 to 666 the other; a life of 1000 or more shows nothing
                // yet.
                int phase = puffLife[i] * 3 / 1000;
                Image puff = null;
                if (phase == 1) {
                    puff = puffAltImage;
                } else if (phase == 0 || phase == 2) {
                    puff = puffImage;
                }
                if (puff != null) {
                    graphics.drawImage(puff, puffX[i] - cameraX, GameMIDlet.screenHeight - (puffY[i] >> 10) + cameraY,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                anyPuff = true;
            }
        }
        if (anyPuff) {
            for (int i = 0; i < sparkCount; i++) {
                int sparkX = ball.getX() + ball.width / 2 + random(15) - 7;
                int sparkY = ball.getY() + random(15) - 7;
                int screenX = sparkX - cameraX;
                int screenY = GameMIDlet.screenHeight - sparkY + cameraY;
                graphics.drawImage(sparkImage, screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (sparks[i].active) {
                int screenX = sparks[i].getX() - cameraX;
                int screenY = GameMIDlet.screenHeight - sparks[i].getY() + cameraY;
                graphics.drawImage(sparkImage, screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the lightning bolt, then the visible obstacles of one layer from right to left with
     * their animations, then the rotor and balloon.
     */
    private void drawObstacles(Graphics graphics, boolean background) {
        if (lightningActive && !background) {
            // keep the bolt shape still while the game waits on a stunt
            int savedSeed = randomSeed;
            if (state == 4) {
                setSeed(ball.posY);
            }
            int startX = lightningX - cameraX;
            int startY = GameMIDlet.screenHeight - lightningY + cameraY;
            graphics.setColor(16776960);
            int endX = startX + random(9);
            int endY = startY + 30;
            int bendX = (startX + endX >> 1) + random(9) - 4;
            int bendY = (startY + endY >> 1) + random(9) - 4;
            int forkX = endX + bendX >> 1;
            int forkY = endY + bendY >> 1;
            int forkEndX = forkX + random(15) - 7;
            int forkEndY = forkY + random(15) - 7;
            graphics.drawLine(startX, startY, bendX, bendY);
            graphics.drawLine(bendX, bendY, endX, endY);
            graphics.drawLine(forkX, forkY, forkEndX, forkEndY);
            graphics.drawLine(startX + 1, startY, bendX + 1, bendY);
            graphics.drawLine(bendX + 1, bendY, endX + 1, endY);
            graphics.drawLine(forkX + 1, forkY, forkEndX + 1, forkEndY);
            // Restoring the seed keeps the game's random sequence unchanged by drawing.
            if (state == 4) {
                setSeed(savedSeed);
            }
        }
        for (int n = lastObstacle - 1; n >= firstObstacle; n--) {
            Sprite sprite = obstacles[n];
            if (sprite.background == background) {
                int x = sprite.getX() - cameraX;
                int y = GameMIDlet.screenHeight - sprite.getY() + cameraY;
                int type = sprite.type;
                int timer = sprite.timer;
                Image image = null;
                switch (type) {
                    case 2:
                        image = cloudImage;
                        break;
                    case 3:
                        image = (timer / 400 & 1) == 0 ? birdImage : birdFlapImage;
                        if (sprite.ay != 0) {
                            image = birdHitImage;
                        }
                        break;
                    case 11: {
                        x -= birdImage.getWidth();
                        y -= birdImage.getHeight();
                        int scale = 1000;
                        // The three flock birds bob on triangle waves of different speeds: |50000
                        // − (timer * 13 mod 100000)| runs from 0 to 50000, and times the bird
                        // height over 25000 gives 0 to 2 heights.
                        int bob1 = Math.abs(50000 - (timer & 0xffffff) * 13 % 100000) * birdImage.getHeight() * scale
                                / 1000 / 25000;
                        int bob2 = Math.abs(50000 - (timer & 0xffffff) * 15 % 100000) * birdImage.getHeight() * scale
                                / 1000 / 25000;
                        int bob3 = Math.abs(50000 - (timer & 0xffffff) * 17 % 100000) * birdImage.getHeight() * scale
                                / 1000 / 25000;
                        Image bird1 = (timer / 400 & 1) == 0 ? birdImage : birdFlapImage;
                        Image bird2 = (timer / 450 & 1) == 0 ? birdImage : birdFlapImage;
                        Image bird3 = (timer / 490 & 1) == 0 ? birdImage : birdFlapImage;
                        graphics.drawImage(bird1, x, y + bob1, Graphics.VCENTER | Graphics.LEFT);
                        graphics.drawImage(bird2, x + birdImage.getWidth() / 2, y + bob2,
                                Graphics.VCENTER | Graphics.LEFT);
                        graphics.drawImage(bird3, x + birdImage.getWidth(), y + bob3, Graphics.VCENTER | Graphics.LEFT);
                        break;
                    }
                    case 12:
                        image = thunderCloudImage;
                        break;
                    case 13: {
                        if (sprite.active) {
                            image = balloonImage;
                            graphics.drawImage((timer / 400 & 1) == 0 ? flameImage : flameAltImage, x - 3, y + 7,
                                    Graphics.TOP | Graphics.RIGHT);
                        }
                        graphics.setColor(8355711);
                        graphics.drawLine(x, y, x + 50, GameMIDlet.screenHeight + 10 + cameraY);
                        break;
                    }
                    case 14: {
                        image = cargoImage;
                        int chuteY = y - sprite.height / 2 - parachuteImage.getHeight() + 2;
                        graphics.drawImage(parachuteImage, x, chuteY, Graphics.BOTTOM | Graphics.HCENTER);
                        int leftRope = x - parachuteImage.getWidth() / 2 + 1;
                        int middleRope = x;
                        int rightRope = x + parachuteImage.getWidth() / 2 - 1;
                        graphics.setColor(6246207);
                        // The cargo sways by up to a quarter of its width on a triangle wave; the
                        // ropes are drawn to the swung position.
                        x += (Math.abs(5000 - (timer & 0xffffff) * 7 % 10000) - 2500) * image.getWidth() / 10000;
                        graphics.drawLine(leftRope, chuteY, x, y + sprite.height / 2);
                        graphics.drawLine(middleRope, chuteY, x, y + sprite.height / 2);
                        graphics.drawLine(rightRope, chuteY, x, y + sprite.height / 2);
                        if (!sprite.active) {
                            // After a hit the timer restarts at 0 and the cargo drops
                            // t(t+100)/10000 pixels. Example: timer 1000 gives 110 pixels.
                            y += timer * (timer + 100) / 10000;
                        }
                        break;
                    }
                    case 15:
                        image = spinnerImage;
                        break;
                    case 16:
                        image = copterImage;
                        if (sprite.active) {
                            int leftBlade = x - copterImage.getWidth() / 2 + 9;
                            int rightBlade = leftBlade + 4;
                            int bladeY = y - copterImage.getHeight() / 2 + 1;
                            // Blades stretch 0 to 12 pixels on a triangle wave with a period of
                            // 500.
                            int bladeLength = Math.abs(250 - (timer & 0xffffff) % 500) / 20;
                            graphics.setColor(4144959);
                            graphics.drawLine(leftBlade, bladeY, leftBlade - bladeLength, bladeY);
                            graphics.drawLine(rightBlade, bladeY, rightBlade + bladeLength, bladeY);
                        }
                        break;
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        if (rotor != null && rotor.active) {
            int x = rotor.getX() - cameraX;
            int y = GameMIDlet.screenHeight - rotor.getY() + cameraY;
            int timer = rotor.timer;
            int leftBlade = x - copterImage.getWidth() / 2 + 10;
            int rightBlade = leftBlade + 1;
            int bladeY = y - copterImage.getHeight() / 2 + 1;
            int bladeLength = Math.abs(250 - (timer & 0xffffff) % 500) / 20 + 1;
            graphics.setColor(4144959);
            graphics.drawLine(leftBlade, bladeY, leftBlade - bladeLength, bladeY);
            graphics.drawLine(rightBlade, bladeY, rightBlade + bladeLength, bladeY);
        }
        if (balloon != null && balloon.active) {
            int x = balloon.getX() - cameraX;
            int y = GameMIDlet.screenHeight - balloon.getY() + cameraY;
            graphics.drawImage((ball.timer / 400 & 1) == 0 ? flameImage : flameAltImage, x - 3, y + 7,
                    Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(balloonImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the visible landings of one layer from right to left; a fence draws four boards, the
     * broken ones chosen by its state bits.
     */
    private void drawLandings(Graphics graphics, boolean background) {
        for (int n = lastLanding - 1; n >= firstLanding; n--) {
            Sprite sprite = landings[n];
            if (sprite.background == background) {
                int x = sprite.getX() - cameraX;
                int y = GameMIDlet.screenHeight - sprite.getY() + cameraY;
                int type = sprite.type;
                Image image = null;
                switch (type) {
                    case 21:
                        image = haystackImage;
                        break;
                    case 22: {
                        image = this.smallNetImage;
                        int poleX = x - 1;
                        int poleY = y;
                        graphics.setColor(8092539);
                        graphics.drawLine(poleX, poleY, poleX, poleY + 15);
                        graphics.setColor(5921370);
                        graphics.drawLine(poleX + 1, poleY, poleX + 1, poleY + 15);
                        break;
                    }
                    case 23: {
                        image = bigNetImage;
                        int poleX = x + (image.getWidth() + 1) / 2 - 1;
                        int poleY = y;
                        graphics.setColor(8092539);
                        graphics.drawLine(poleX, poleY, poleX, poleY + 20 + 5);
                        graphics.setColor(5921370);
                        graphics.drawLine(poleX + 1, poleY, poleX + 1, poleY + 20 + 5);
                        int otherPoleX = poleX - (image.getWidth() - 3);
                        poleY -= 11;
                        graphics.setColor(8092539);
                        graphics.drawLine(otherPoleX, poleY, otherPoleX, poleY + 20 + 5);
                        graphics.setColor(5921370);
                        graphics.drawLine(otherPoleX + 1, poleY, otherPoleX + 1, poleY + 20 + 5);
                        break;
                    }
                    case 24: {
                        int width = sprite.width;
                        for (int board = 3; board >= 0; board--) {
                            Image boardImage = fenceImage;
                            if ((sprite.state & 1 << board) > 0) {
                                boardImage = brokenFenceImage;
                            }
                            graphics.drawImage(boardImage, x - width / 2 + board * 14, y,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    }
                    case 25:
                        image = boxImage;
                        break;
                    case 26:
                        image = cartImage;
                        break;
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws four rows of three bricks overlapping by 2 pixels, the cannon top, then the barrel as
     * a quad 30 long and 10 wide around the pivot, filled with lines shaded from white to black,
     * and finally the wheel.
     */
    private void drawCannon(Graphics graphics) {
        int x = -cameraX;
        int y = GameMIDlet.screenHeight + cameraY;
        int row = 0;
        while (row < 4) {
            int brickX = x;
            int column = 0;
            while (column < 3) {
                Image image = brickImage;
                if (column % 3 == (row + row * 2 / 3) % 3) {
                    image = brickAltImage;
                }
                graphics.drawImage(image, brickX, y, Graphics.BOTTOM | Graphics.LEFT);
                column++;
                brickX += brickImage.getWidth() - 2;
            }
            row++;
            y -= brickImage.getHeight();
        }
        graphics.drawImage(cannonTopImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
        int pivotX = 15;
        int pivotY = brickImage.getHeight() * 4 + cannonTopImage.getHeight() + 16;
        int angle = cannonAngle * 4096 / 262144;
        int lengthX = cos(angle) * 30;
        int lengthY = sin(angle) * 30;
        int halfWidthX = sin(angle) * 5;
        int halfWidthY = cos(angle) * 5;
        int baseX = pivotX - cameraX;
        int baseY = GameMIDlet.screenHeight - pivotY + cameraY;
        int tailX = baseX - halfWidthX / 65536;
        int tailY = baseY - halfWidthY / 65536;
        int startX = baseX + (lengthX - halfWidthX) / 65536;
        int startY = baseY - (lengthY + halfWidthY) / 65536;
        int endX = baseX + (lengthX + halfWidthX) / 65536;
        int endY = baseY - (lengthY - halfWidthY) / 65536;
        int spanX = endX - startX;
        int spanY = endY - startY;
        int lineX = startX;
        int lineY = startY;
        int lineTailX = tailX;
        int lineTailY = tailY;
        int red = 255;
        int green = 255;
        int blue = 255;
        int targetRed = 0;
        int targetGreen = 0;
        int targetBlue = 0;
        // barrel drawn as parallel lines shaded from white to black
        int steps = Math.abs(spanX) + Math.abs(spanY);
        int redStep = (targetRed - red) / steps;
        int greenStep = (targetGreen - green) / steps;
        int blueStep = (targetBlue - blue) / steps;
        for (int n = 0; n < steps; n++) {
            graphics.setColor(red, green, blue);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            graphics.drawLine(lineX, lineY, lineTailX, lineTailY);
            // Each step moves the line one pixel in x or y, picking the axis by the cross product
            // so its front end follows the straight path to the far corner, like a line raster.
            int remainingX = endX - lineX;
            int remainingY = endY - lineY;
            int crossA = spanX * remainingY;
            int crossB = remainingX * spanY;
            if (crossA < crossB) {
                lineX++;
                lineTailX++;
            } else if (crossA > crossB) {
                lineY++;
                lineTailY++;
            } else if (remainingX > remainingY) {
                lineX++;
                lineTailX++;
            } else {
                lineY++;
                lineTailY++;
            }
        }
        graphics.drawImage(wheelImage, baseX, baseY + 6, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws value with digit images, without leading zeros and with 0 as a single digit, at x and
     * y placed by the Graphics anchor bits.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        int divisor = 1;
        boolean drawing = false;
        // A left anchor needs no width, and the drawing loop then finds the top digit itself.
        if ((anchor & Graphics.LEFT) == 0) {
            // measure the width first unless the number is left aligned
            int width = 0;
            int place = 1;
            int rest = value;
            // The loop raises place until value / place is a single digit, leaving divisor at the
            // top place, then adds each digit's width plus 1. Example: 305 sets divisor 100 and
            // sums three widths.
            while (place > 0) {
                int digit = rest / place;
                if (digit >= 10) {
                    place *= 10;
                    divisor = place;
                    continue;
                }
                if (digit > 0 || place == 1) {
                    drawing = true;
                }
                if (drawing) {
                    width += digitImages[digit].getWidth() + 1;
                    rest -= digit * place;
                }
                place /= 10;
            }
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= width;
            }
            if ((anchor & Graphics.HCENTER) > 0) {
                x -= width / 2;
            }
        }
        int height = digitImages[0].getHeight();
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }
        while (divisor > 0) {
            int digit = value / divisor;
            if (digit >= 10) {
                divisor *= 10;
                continue;
            }
            if (digit > 0 || divisor == 1) {
                drawing = true;
            }
            if (drawing) {
                graphics.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
                x += digitImages[digit].getWidth() + 1;
                value -= digit * divisor;
            }
            divisor /= 10;
        }
    }

    /**
     * Draws the score at the top right, the fuel bar beside it with room left for five digits, red
     * while thrusting, and the rising popup score.
     */
    private void drawHud(Graphics graphics) {
        int barWidth = GameMIDlet.screenWidth - 5 - 3 - (digitImages[0].getWidth() + 1) * 5 - 5;
        drawNumber(graphics, totalScore, GameMIDlet.screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0);
        graphics.drawRect(5, 5, barWidth, 5);
        int fill = fuel * barWidth / 4000;
        graphics.setColor(16777215);
        if (ball.state == 1) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(7, 7, fill - 4 + 1, 2);
        if (popupTimer > 0) {
            int popupX = 30;
            int y = popupY >> 8;
            drawNumber(graphics, popupScore, popupX, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws the replay frame: 14 pixel black bars at top and bottom, thin side lines, corner
     * marks, the blinking label and an mm:ss:hh clock.
     */
    private void drawReplayFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(0, 14, 1, GameMIDlet.screenHeight - 28 - 1);
        graphics.drawRect(GameMIDlet.screenWidth - 2, 14, 1, GameMIDlet.screenHeight - 28 - 1);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, 14);
        graphics.fillRect(0, GameMIDlet.screenHeight - 14, GameMIDlet.screenWidth, 14);
        graphics.drawLine(2, 14, 5, 14);
        graphics.drawLine(2, 15, 2, 17);
        graphics.drawLine(GameMIDlet.screenWidth - 3, 14, GameMIDlet.screenWidth - 6, 14);
        graphics.drawLine(GameMIDlet.screenWidth - 3, 15, GameMIDlet.screenWidth - 3, 17);
        graphics.drawLine(2, GameMIDlet.screenHeight - 14 - 1, 5, GameMIDlet.screenHeight - 14 - 1);
        graphics.drawLine(2, GameMIDlet.screenHeight - 14 - 2, 2, GameMIDlet.screenHeight - 14 - 4);
        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 14 - 1, GameMIDlet.screenWidth - 6,
                GameMIDlet.screenHeight - 14 - 1);
        graphics.drawLine(GameMIDlet.screenWidth - 3, GameMIDlet.screenHeight - 14 - 2, GameMIDlet.screenWidth - 3,
                GameMIDlet.screenHeight - 14 - 4);
        graphics.setFont(fontSm);
        // blinking label
        if ((replayTime & 0x400) == 0) {
            graphics.drawString(replayLabel, 8, 20, Graphics.TOP | Graphics.LEFT);
        }
        // Example: replayTime 83450 gives 1 minute, 23 seconds and 45 hundredths, shown as
        // 01:23:45.
        int minutes = replayTime / 60000;
        int seconds = replayTime % 60000 / 1000;
        int hundredths = replayTime % 1000 / 10;
        int minuteTens = minutes / 10;
        int minuteOnes = minutes % 10;
        int secondTens = seconds / 10;
        int secondOnes = seconds % 10;
        int hundredthTens = hundredths / 10;
        int hundredthOnes = hundredths % 10;
        int digitWidth = fontSm.substringWidth(clockChars, 0, 1);
        int colonWidth = fontSm.substringWidth(clockChars, 10, 1);
        // The clock is right-aligned on the width of '0' for every digit.
        int x = GameMIDlet.screenWidth - 2 - 6 - (digitWidth * 6 + colonWidth * 2);
        int y = 20;
        graphics.drawSubstring(clockChars, minuteTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockChars, minuteOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockChars, 10, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += colonWidth;
        graphics.drawSubstring(clockChars, secondTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockChars, secondOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockChars, 10, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += colonWidth;
        graphics.drawSubstring(clockChars, hundredthTens, 1, x, y, Graphics.TOP | Graphics.LEFT);
        x += digitWidth;
        graphics.drawSubstring(clockChars, hundredthOnes, 1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Linear congruential step; the low 16 bits scaled by range give a value from 0 to range − 1.
     * Example: low bits 32768 and range 10 give 5.
     */
    private int random(int range) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    private void setSeed(int seed) {
        randomSeed = seed;
    }

    // angle unit: 4096 per full turn, result scaled by 65536
    public static int sin(int angle) {
        // The quadrant is angle / 1024 taken mod 4, after adding 4096 so angles down to −4096 stay
        // positive. Example: angle 1500 gives quadrant 1 and index 476, so sineTable[547].
        int quadrant = (4096 + angle) * 4 / 4096 & 3;
        int index = angle & 0x3ff;
        switch (quadrant) {
            case 0:
                return sineTable[index];
            case 1:
                return sineTable[1023 - index];
            case 2:
                return -sineTable[index];
            case 3:
                return -sineTable[1023 - index];
            default:
                return 0;
        }
    }

    /**
     * cos is sin a quarter turn (1024) later.
     */
    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    /**
     * Runs the selected item for the current screen: 10 level list, 13 career score, 14 career
     * menu, 15 stunt pages, 16 and 17 end texts, 18 turn score, 19 ranking, 20 single-round or
     * turn menu. Disabled items do nothing.
     */
    private void selectMenuItem() {
        switch (GameSettings.getScreen()) {
            case 10: {
                int selected = GameSettings.selection;
                if (menuDisabled[selected]) {
                    return;
                }
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                if (selected == 0) {
                    showStunts(1);
                    break;
                }
                // Choosing a level queues action 1 and sets nextState 0, so update loads it.
                pendingAction = 1;
                GameSettings.setScreen(12);
                state = -1;
                nextState = 0;
                started = false;
                GameSettings.set(39, selected - 1);
                canvas.attachCommand(menuCommand, commandIcon);
                break;
            }
            case 13:
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                checkCareerEnd();
                break;
            case 14: {
                int selected = GameSettings.selection;
                if (menuDisabled[selected]) {
                    return;
                }
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                // On level 11 the next-level item is missing, so the index moves up by one to keep
                // the same meaning.
                if (GameSettings.get(39) == 11) {
                    selected++;
                }
                if (selected == 0) {
                    GameSettings.set(39, Math.min(11, GameSettings.get(39) + 1));
                    state = -1;
                    startLevel(false);
                    GameSettings.setScreen(12);
                    canvas.attachCommand(menuCommand, commandIcon);
                    break;
                }
                if (selected == 1) {
                    startLevel(false);
                    GameSettings.setScreen(12);
                    canvas.attachCommand(menuCommand, commandIcon);
                    break;
                }
                if (selected == 2) {
                    startLevel(true);
                    GameSettings.setScreen(12);
                    canvas.attachCommand(menuCommand, commandIcon);
                    break;
                }
                if (selected == 3) {
                    showStunts(2);
                    break;
                }
                if (selected == 4) {
                    painter.setReturnScreen(10);
                    showLevelMenu();
                }
                break;
            }
            case 15:
                clearStuntTexts();
                showLevelEndMenu(1);
                state = -1;
                break;
            case 16:
                // The first select swaps the end text for its picture; the second moves on.
                if (!showingEndImage) {
                    careerEndImage = loadImage(76);
                    showingEndImage = true;
                    painter.setLayout(1, 0);
                    Dialogs.initText(null, 43, 1, 0, 0, -1, -1);
                    Dialogs.setText("");
                    return;
                }
                careerEndImage = null;
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                checkAllStars();
                break;
            case 17:
                if (!showingEndImage) {
                    perfectEndImage = loadImage(77);
                    showingEndImage = true;
                    painter.setLayout(1, 0);
                    Dialogs.initText(null, 44, 1, 0, 0, -1, -1);
                    Dialogs.setText("");
                    return;
                }
                perfectEndImage = null;
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                pendingAction = 2;
                break;
            case 18:
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                // Outside a replay the turn's score is submitted and the next player takes over.
                if (!replaying) {
                    scene.submitScore(0, totalScore);
                    playerIndex++;
                }
                if (GameSettings.get(41) == 1) {
                    showLevelEndMenu(2);
                    break;
                }
                showLevelEndMenu(3);
                break;
            case 19:
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                startLevel(false);
                GameSettings.setScreen(12);
                canvas.attachCommand(menuCommand, commandIcon);
                break;
            case 20: {
                int selected = GameSettings.selection;
                canvas.detachCommand(backCommand);
                canvas.detachCommand(selectCommand);
                canvas.detachCommand(okCommand);
                if (selected == 0) {
                    // With one player the index stays 0; with more, once all have played, the
                    // ranking shows and the index restarts.
                    if (GameSettings.get(41) == 1) {
                        playerIndex = 0;
                    } else if (playerIndex >= GameSettings.get(41)) {
                        showScore(3);
                        playerIndex = 0;
                        return;
                    }
                    startLevel(false);
                    GameSettings.setScreen(12);
                    canvas.attachCommand(menuCommand, commandIcon);
                    break;
                }
                if (selected == 1) {
                    startLevel(true);
                    GameSettings.setScreen(12);
                    canvas.attachCommand(menuCommand, commandIcon);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back leaves screens 10, 13, 14, 16 and 17 through action 2, returns from the level list's
     * stunt pages to the list, and from the career's stunt pages to the career menu.
     */
    private void goBack() {
        canvas.detachCommand(backCommand);
        canvas.detachCommand(selectCommand);
        canvas.detachCommand(okCommand);
        switch (GameSettings.getScreen()) {
            case 10:
            case 13:
            case 14:
            case 16:
            case 17:
                pendingAction = 2;
                break;
            case 11:
                clearStuntTexts();
                showLevelMenu();
                state = -1;
                break;
            case 15:
                clearStuntTexts();
                state = -1;
                nextState = -1;
                showLevelEndMenu(1);
                break;
            default:
                break;
        }
    }

    /**
     * Turns key presses into input. In menus, fire selects through update or scrolls unfinished
     * text, and other keys go to painter. While the intro runs any key skips a step; otherwise
     * presses are counted, and fire in flight also marks the key held and records the press time.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (state != nextState) {
            return;
        }
        int action = getAction(keyCode, gameAction);
        if (state == 8) {
            if (action == 1) {
                boolean textScreen;
                switch (GameSettings.getScreen()) {
                    case 9:
                    case 13:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        textScreen = true;
                        break;
                    default:
                        textScreen = false;
                        break;
                }
                if (textScreen && !Dialogs.isAtEnd()) {
                    // Fire on an unfinished text screen scrolls it like the down key. Screens 16
                    // and 17 move on only through their soft key.
                    painter.keyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
                } else if (GameSettings.getScreen() != 16 && GameSettings.getScreen() != 17) {
                    selectPending = true;
                }
            } else {
                painter.keyPressed(keyCode, gameAction);
            }
            return;
        }
        if (mode == -1) {
            if (action == 1) {
                firePresses++;
                if (state == 3 || state == 4) {
                    fireHeld = true;
                    int n;
                    // Shifts the three press times left so the newest is last.
                    for (n = 0; n < tapTimes.length - 1; n++) {
                        tapTimes[n] = tapTimes[n + 1];
                    }
                    tapTimes[n] = System.currentTimeMillis();
                }
            }
            if (action == 2) {
                upPresses++;
            }
            if (action == 3) {
                downPresses++;
            }
        } else {
            skipPressed = true;
        }
    }

    public void keyRepeated(int keyCode, int gameAction) {
        if (state == 8) {
            painter.keyRepeated(keyCode, gameAction);
        }
    }

    /**
     * Releasing fire ends thrust; in menus the release goes to painter instead.
     */
    public void keyReleased(int keyCode, int gameAction) {
        int action = getAction(keyCode, gameAction);
        if (state == 8) {
            painter.keyReleased(keyCode, gameAction);
            return;
        }
        if (action == 1) {
            fireHeld = false;
        }
    }

    /**
     * Commands are ignored during loading and while a state change is pending.
     */
    public void handleCommand(Command command) {
        if (state != 0 && state != 6) {
            if (state != nextState) {
                return;
            }
            if (command == menuCommand) {
                pendingAction = 2;
            }
            if (command == backCommand) {
                goBack();
            }
            if (command == selectCommand || command == okCommand) {
                selectMenuItem();
            }
            lastCommand = command;
        }
    }

    public int[] getStageIds() {
        return new int[]{3};
    }

    // 1 = fire, 2 = up, 3 = down
    private int getAction(int keyCode, int gameAction) {
        int action = -1;
        // A later match wins.
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            action = 1;
        }
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            action = 2;
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            action = 3;
        }
        return action;
    }
}
