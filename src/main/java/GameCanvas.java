/*
 * Runs the game on a full-screen MIDP canvas: run() loops every 50 ms through processInput, tick
 * and a synchronous repaint, while paint draws whatever the current state needs. Game flow is a
 * numbered state machine driven through setState, which clears stateChanged and parks state at -1
 * until enterState finishes, so tick and paint skip a state that is only half set up. A level is
 * read from the "/data" resource into four column-major tile maps and a row of buildings, then
 * played as a timed build phase, where a cursor and a slot bar place units and towers for gold. A
 * wave of cars then crosses the level and fails wherever a column has no building. A small
 * byte-code interpreter in runScript drives each level's timer, gold, popups and tutorial waits,
 * and progress is kept in record 2 through GameMidlet.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so game, input and effect state is shared by every instance, and each
 * constructor call overwrites the static midlet reference and screen size.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameMidlet midlet;
    /**
     * run() keeps looping while this is true; once it is false, run() turns any still-fresh key
     * presses into held ones and returns.
     */
    public static boolean running = true;
    /**
     * While set, run skips tick and paint draws only the pause screen; hideNotify and the pause
     * action (90) set it, and resume clears it.
     */
    public static boolean paused = false;
    /**
     * Set when action 50 opens the in-game confirmation menu; like paused it stops tick, and
     * resume clears it together with GameMidlet.menuActive.
     */
    public static boolean confirming = false;
    /**
     * Wall-clock time at the end of the previous frame; run sleeps only for whatever is left of 50
     * ms since then.
     */
    public static long lastFrameTime;
    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    /**
     * Game time at which the current splash image was shown. Integer.MIN_VALUE makes the next
     * state-3 tick load an image at once, because any elapsedMillis is at least MIN_VALUE + 3000.
     */
    public static int imageStartTime = Integer.MIN_VALUE;
    /**
     * Image shown by the splash (state 3) and loading (state -2) screens; null means none is
     * loaded yet.
     */
    public static Image currentImage = null;
    /**
     * Fill colour behind currentImage, taken from palette entry 26 plus the image's index.
     */
    public static int imageBackground = 0;
    /**
     * Index of the next splash image; it forms the resource name as two digits, so 7 loads
     * "/s07.png" and 12 loads "/s12.png".
     */
    public static int imageIndex = 0;
    /**
     * Most recent loader started by startLoader; paint reads its progress field for the loading
     * bar and loadResources raises it.
     */
    public static LoadingThread loadingThread;
    /**
     * Current game state; setState sets it to -1 for the length of a transition, and paint draws
     * nothing for -1.
     */
    public int state = -1;
    /**
     * Value of elapsedMillis when the current state was entered; several states wait 500 or 1000
     * ms counted from it before reacting.
     */
    public int stateStartTick = 0;
    /**
     * False from the start of leaveState until enterState has finished; tick and paint do nothing
     * while it is false, which keeps them off a state whose fields are still being set.
     */
    public boolean stateChanged = false;

    // Each entry: {action code, 15 if the action also fires while held, key indices...}
    // Key indices: 0 up, 1 left, 2 right, 3 down, 4 fire, 5..14 digits 0..9, 15 '#', 16 '*',
    // 17 soft key -7, 18 soft key -6.
    public static final byte[][] keyTable = {{15, 15, 0, 7}, {20, 15, 3, 13}, {25, 15, 1, 9}, {30, 15, 2, 11},
            {35, 0, 4, 10}, {36, 0, 1, 9}, {37, 0, 2, 11}, {38, 0, 8}, {39, 0, 6}, {40, 0, 15, 16}, {50, 0, 17},
            {45, 0, 18}, {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 1, 9}, {70, 0, 2, 11}, {75, 0, 4, 10}, {85, 0, 17},
            {80, 0, 18}, {90, 0, 5}};
    /**
     * keyStates has one slot per keyTable row. The action codes in the table are all distinct, so
     * findKeyIndex(row[0]) returns the row itself; for example action 90 is row 19, whose only key
     * is index 5, digit 0.
     */
    public static int keyTableSize = keyTable.length;
    /**
     * Indexed by keyTable row, not by key index; rebuilt from keyDown at the end of every
     * processInput.
     */
    public static byte[] keyStates = new byte[keyTableSize];
    /**
     * Indexed by the key indices 0..19 listed above keyTable; keyPressed writes 20 and
     * updateKeyStates ages it to 30 and then 10.
     */
    public static byte[] keyDown = new byte[20];
    /**
     * A value of 10 (or 40) tells the next updateKeyStates to mark that key released and reset the
     * timer to 0.
     */
    public static byte[] keyReleaseTimers = new byte[20];
    /**
     * Ten shorts per text handle, so handles 0..9: [0..3] box x, y, width and height, [4] flag
     * bits, [5] visible, [6..9] clip rectangle.
     */
    public short[] spriteData = new short[100];
    /**
     * Five shorts per handle: [0] horizontal speed, [1] vertical speed, [2] current offset, [3]
     * start delay, [4] delay countdown.
     */
    public short[] textScroll = new short[50];
    /**
     * Per handle; bounded scrolling sets it to 1 when the offset was pulled up to the lower limit,
     * 2 when it was pulled back to 0, otherwise 0.
     */
    public short[] textScrollDir = new short[10];
    /**
     * Reused one-element array for unwrapped text; each drawTextSprite overwrites its single entry
     * instead of allocating.
     */
    public String[] singleLine = new String[1];
    /**
     * Game clock advanced by exactly 50 ms per tick rather than read from the system, so it stands
     * still while paused or confirming.
     */
    public static int elapsedMillis = 0;
    /**
     * Ticks since start; many animations and spawns run on frameCount modulo a period.
     */
    public static int frameCount = 0;
    /**
     * True until the main menu (state 5) has started its music once; entering a level (101) sets
     * it again.
     */
    public boolean firstEntry = true;
    /**
     * Set by loadLevel and cleared at the end of each level tick; paint skips drawWorld in states
     * 101 and 102 while it is set.
     */
    public boolean drawBusy = false;
    /**
     * Counts presses of the '*' key while menu 6 is open; the tenth one opens menu 11.
     */
    public short starPresses = 0;
    /**
     * Camera behaviour for updateScroll: 0 follows the cursor near the edges, 1 and 4 ease to
     * scrollTarget, 2 follows the wave, 3 sweeps back and forth by scrollStep.
     */
    public static int scrollMode;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    /**
     * Horizontal camera goal in pixels for scrollMode 1 and 4, and the cap on each step in mode 2
     * once a car has fallen.
     */
    public static int scrollTarget;
    /**
     * Vertical camera goal; setScreenMode(0) sets it to scrollMaxY and initLevelView to 0.
     */
    public static int scrollTargetY;
    /**
     * Per-tick step for scrollMode 3, negated whenever scrollX leaves 0..scrollMaxX.
     */
    public static int scrollStep;
    /**
     * Wrapped lines of the centre-screen message; drawMessage shows them while messageElapsed is
     * below messageDuration.
     */
    private String[] messageLines;
    /**
     * Message lifetime and age in ms; updateMessageTimer ages it by 50 per tick and zeroes both
     * fields when it is done.
     */
    private int messageDuration;
    private int messageElapsed;
    private int messageColor;
    /**
     * Vertical shift of the message from the screen centre; every assignment in this class stores
     * 0.
     */
    private int messageOffsetY;
    /**
     * Easing weights in 1/65536 units, falling from 65536 to 0 over 33 entries; drawTitleScene
     * multiplies a distance by one entry and divides by 65536 to get how much of it is still left.
     */
    private static final int[] easingTable = {65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555,
            50972, 48214, 45307, 42280, 39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597,
            7437, 5522, 3869, 2494, 1410, 629, 157, 0};
    /**
     * flickerToggle flips on every painted frame and flickerPhase flips each time it turns true,
     * so flickerPhase changes every second frame; blinking icons and the time bar read it.
     */
    private boolean flickerToggle = false;
    private boolean flickerPhase = false;
    /**
     * Tile maps indexed [column][row], each cell a tile number or -1 for none; readMaps replaces
     * all four and releaseMaps nulls them.
     */
    public static byte[][] groundMap;
    public static byte[][] lowerMap;
    public static byte[][] middleMap;
    public static byte[][] upperMap;
    /**
     * One slot per upper-map column, holding the row building standing there; a null slot is a gap
     * where a wave car falls.
     */
    public static Unit[] buildings;
    /**
     * Random wind from GameMidlet.randomRange(-20, 20), forced non-zero; its sign gives the
     * direction of every cloud.
     */
    public short windDir;
    /**
     * Clouds, one per 32-px band of sky; cloudX is in hundredths of a pixel so small speeds still
     * move, and drawClouds divides by 100.
     */
    public static short[] cloudTypes;
    public static short[] cloudX;
    public static byte[] cloudSpeed;
    /**
     * Sprite ids of each layer's tileset, read with the maps; -1 before any level is loaded.
     */
    public static short groundTileset = -1;
    public static short lowerTileset = -1;
    public static short middleTileset = -1;
    public static short upperTileset = -1;
    /**
     * Map sizes from the level data; readMaps replaces each height by the number of rows actually
     * kept.
     */
    public static int groundMapWidth;
    public static int lowerMapWidth;
    public static int middleMapWidth;
    public static int upperMapWidth;
    public static int groundMapHeight;
    public static int lowerMapHeight;
    public static int middleMapHeight;
    public static int upperMapHeight;
    /**
     * Stream over the "/data" resource while a level is being read.
     */
    public DataInputStream levelStream;
    /**
     * Build-bar slots, up to 64: sprite, frame, state, index (a Unit.types row, or -2 / -3 for the
     * two towers) and cost.
     */
    public short[] slotSprites = new short[64];
    public short[] slotFrames = new short[64];
    /**
     * Slot state: 0 when gold does not cover the cost (drawn with overlay sprites 133 and 134), -1
     * for an affordable unit, -2 or -3 for an affordable tower.
     */
    public byte[] slotStates = new byte[64];
    public short[] slotIndices = new short[64];
    public short[] slotCosts = new short[64];
    public int slotCount = 0;
    /**
     * Selected slot of the current list; savedSelectedSlot holds the other list's selection and
     * the two swap when setBuildKind changes lists.
     */
    public int selectedSlot = 0;
    public int savedSelectedSlot = 0;
    /**
     * Pixel offset of the slot strip while it slides; it changes by 52 per slot moved and shrinks
     * to 80% each tick.
     */
    public int menuOffset = 0;
    /**
     * HUD and input mode: 0 camera only, 1 slot bar, 2 free cursor, 3 placing, 4 popup, 5 cursor
     * on the time bar, 6 end-of-build popup, 7 result panel.
     */
    public int screenMode = 0;
    /**
     * Mode before the last setScreenMode; a popup whose nextMode is negative returns here.
     */
    public int previousMode = 0;
    /**
     * Which list the slot bar shows: 1 buildable unit types, 2 the two towers; 0 before the first
     * level.
     */
    public int buildKind = 0;
    /**
     * Cursor position in screen pixels; world x is cursorX + scrollX and world y is cursorY -
     * (screenHeight - 54 - 192).
     */
    public int cursorX = 80;
    public int cursorY = 80;
    /**
     * Unit type being placed in mode 3, or -2 / -3 for the 200 and 350 gold towers.
     */
    public int selectedTower = -1;
    /**
     * Slide offsets of the left and right HUD icons; each decays to 80% per tick.
     */
    public int iconSlide = 0;
    public short leftIcon = 0;
    public int previousIconSlide = 0;
    public short previousLeftIcon = 0;
    /**
     * Glide speed of the cursor, ±8 once a direction has been held for more than four frames.
     */
    public int cursorVelX = 0;
    public int cursorVelY = 0;
    /**
     * Signed count of frames a direction has been held (negative for left or up); moveCursor turns
     * counts of 1..4 into one-tile hops on release and larger counts into gliding.
     */
    public int stepX = 0;
    public int stepY = 0;
    /**
     * Set by updateCursorMotion for a frame in which a direction action is active.
     */
    public boolean movingX = false;
    public boolean movingY = false;
    /**
     * Coin animation frame 0..3, stepped every fourth tick while the gold counter moves.
     */
    public short animFrame = 0;
    /**
     * Display and input switches set by script opcodes 29 to 32.
     */
    public boolean showCursor = true;
    public boolean showStatus = true;
    public boolean showTopBar = true;
    public boolean inputEnabled = true;
    /**
     * Whether the mode-3 preview can be placed at the cursor; moveCursor recomputes it every tick
     * and the fire handler before building.
     */
    public boolean canPlace = false;
    /**
     * Current popup text box as built by addTextBox; every show*Popup call replaces it.
     */
    public Object[] menuList;
    /**
     * Item styles for popups, rebuilt by resetHud; addTextItem writes each item's measured width
     * and height into the array it is given.
     */
    public int[] menuItemNormal;
    public int[] menuItemHover;
    public int[] menuItemSelected;
    public int[] menuItemTitle;
    /**
     * Visible height of the popup box in pixels, computed by the show*Popup methods.
     */
    public int menuHeight;
    /**
     * Screen mode to enter when a popup closes; a negative value means previousMode.
     */
    public int nextMode = 0;
    /**
     * Sprite 127 frames for the soft-key labels; -1 hides a label.
     */
    public short leftSoftKey = -1;
    public short rightSoftKey = -1;
    /**
     * Last popup answer: true for confirm, false for action 50; scripts read it as value 6.
     */
    public boolean popupConfirmed = false;
    /**
     * Top edge of the result panel; set to screenHeight to slide in from the bottom and shrunk to
     * 80% each tick, and state 103 waits for it to reach 0.
     */
    public int fadeY = screenHeight;
    /**
     * Name ticker shown beneath the slot bar; statusX is its x position, moving 3 px left per
     * frame.
     */
    public String statusText = null;
    public int statusX = 0;
    /**
     * elapsedMillis of the last cursor or slot action; the ticker waits 1000 ms after it.
     */
    public int lastActionTick = 0;
    /**
     * Damage budget of the current wave; a car hits a building for waveBudget / (car count - car
     * index) per tick.
     */
    public static int waveBudget;
    /**
     * 0 while every car has found a building, 1 once a car has fallen into a gap.
     */
    public static int waveState;
    /**
     * Pixels the wave moves per tick.
     */
    public static int waveStep;
    /**
     * World x of the lead car; it starts negative, left of the level.
     */
    public static int waveX;
    /**
     * World x of the column where the first car fell, for the camera to move to.
     */
    public static int waveTargetX;
    /**
     * Cars that have not yet fallen.
     */
    public static int unitsToSpawn;
    /**
     * Frame per car, lead car first; -1 marks a car that has already fallen.
     */
    public static short[] waveUnits;
    /**
     * True once the build time has run out and the building row is full, so the cars are moving.
     */
    public static boolean waveActive = false;
    /**
     * Whether the arrival sound has played for this wave.
     */
    public static boolean waveAnnounced = false;
    /**
     * Byte code of the level's scripts, one array per script; script 0 runs at level start and
     * script 1 after a won wave.
     */
    public byte[][] scriptData = null;
    public int[] scriptState = new int[20];
    // Tutorial wait flag (script opcodes 48..55), cleared when the player does the awaited action
    public int scriptFlag = 0;
    /**
     * Extra string ids that showHelpPopup appends for each help index; index 0 adds none.
     */
    public int[][] helpTextIds = {new int[0], {31, 41}, {48}, {37, 39}, {35, 33, 34, 32}, {38, 40, 42, 44}, {36},
            {49}, {46, 47}};
    /**
     * Effects ring buffer of 50 slots: animation, position, type, velocity and remaining life in
     * ms; type 0 marks a free slot.
     */
    public static short[][] effectFrames = new short[50][];
    public static short[] effectX = new short[50];
    public static short[] effectY = new short[50];
    public static byte[] effectTypes = new byte[50];
    public static byte[] effectVelX = new byte[50];
    public static byte[] effectVelY = new byte[50];
    public static short[] effectLife = new short[50];
    /**
     * Slot the next spawn writes, cycling through 0..49 whether or not that slot is still alive.
     */
    public static int effectIndex = 0;
    /**
     * Shake strength; while positive, shakeX and shakeY are random offsets within ±shakeTimer.
     */
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    /**
     * Dust ring buffer of 8 slots: dustActive holds type + 1 (0 is free), with an animation and a
     * map column each.
     */
    public static byte[] dustActive = new byte[8];
    public static short[][] dustFrames = new short[8][];
    public static short[] dustColumns = new short[8];
    public static int dustIndex = 0;
    /**
     * Middle title strip as (sprite, frame) pairs with -1 for a gap, one pair per 40 px.
     */
    public short[] sceneryMid = {161, 0, -1, -1, 161, 0, 160, 0, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1,
            -1, 161, 0, 161, 0, 161, 0, -1, -1, 159, 0, -1, -1, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1,
            -1, 161, 0, -1, -1, 161, 0, 159, 0, 160, 0, 159, 0, -1, -1, 161, 0, -1, -1, -1, -1, 159, 0, 161, 0, -1,
            -1, -1, -1, -1, -1, 161, 1, -1, -1};
    /**
     * Front title strip, one pair per 16 px; sprite 25 items are drawn 16 px higher and also as
     * sprite 24 behind the train.
     */
    public short[] sceneryFront = {157, 0, -1, -1, -1, -1, -1, -1, 161, 1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1,
            157, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, -1,
            -1, 157, 0, 161, 1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1,
            25, 0, -1, -1, 161, 1, -1, -1, 158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1,
            -1, -1, -1, -1, -1, -1, 158, 0, -1, -1, -1, -1, -1, -1, -1, -1, 157, 0, -1, -1, -1, -1, -1, -1, -1, -1,
            161, 1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1,
            25, 0, -1, -1, 161, 1, -1, -1, 158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1,
            -1, -1, -1, -1};
    /**
     * Back title strip, one pair per width of sprite 9.
     */
    public short[] sceneryBack = {9, 0, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 0, 9, 1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 1, 9, 0, 9, 1, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Scroll positions of the three title strips; they advance 6, 4 and 2 px per frame.
     */
    public int frontScroll = 32;
    public int midScroll = 32;
    public int backScroll = 32;
    /**
     * Title train easing from trainStartX to trainTargetX through easingTable; trainStep advances
     * every fourth frame.
     */
    public int trainStartX = 0;
    public int trainTargetX = screenWidth / 3;
    public int trainStep = 0;
    /**
     * Five decorative sprites inside a panel area of sparkleAreaWidth by sparkleAreaHeight; type
     * -1 marks a free slot.
     */
    public short[] sparkleTypes = new short[5];
    public short[] sparkleX = new short[5];
    public short[] sparkleY = new short[5];
    public short sparkleAreaWidth;
    public short sparkleAreaHeight;
    /**
     * Three background banners scattered over bannerWidth and drawn at half the camera speed.
     */
    public short[] bannerImages = new short[3];
    public short[] bannerX = new short[3];
    public short bannerWidth;
    /**
     * Times in ms: playTime counts up, timeLeft counts down from timeLimit, and timeSaved keeps
     * what was left when building was ended early.
     */
    public int playTime = 0;
    public int timeLimit = 0;
    public int timeLeft = 0;
    public int timeSaved = 0;
    /**
     * Gold spent on units and towers; goldAtLevelStart restores it on a retry, and displayedGold
     * trails it for the counter.
     */
    public int gold = 0;
    public int goldAtLevelStart = 0;
    /**
     * Bonuses set by scripts and added to gold on the result screens 110 to 112.
     */
    public int noLossBonus = 0;
    public int smoothRideBonus = 0;
    public int timeBonus = 0;
    /**
     * Minimum gold set through script value 2; raising it above gold tops gold up.
     */
    public int goldFloor = 0;
    public int displayedGold = 0;
    /**
     * Zero-based level; 29 is the last regular level and reaching 30 leads to the final screens
     * 120 to 123.
     */
    public int levelNumber = 0;
    /**
     * Result of the last wave: true when no car fell.
     */
    public boolean waveCompleted = false;
    /**
     * Saved progress: highest level reached, best gold total, and one unlock flag set after a win
     * on level 29.
     */
    public int maxLevel = 0;
    public int bestScore = 0;
    public boolean[] unlockedFlags = {false};

    /**
     * Leaves the current state and enters newState; stateStartTick is stamped before enterState,
     * so delays measured by the new state start now.
     */
    public final void setState(int newState) {
        int oldState = state;
        // Parked at -1 first so paint, called separately by the platform, sees no state while
        // fields change.
        state = -1;
        leaveState(oldState);
        stateStartTick = elapsedMillis;
        enterState(newState);
        state = newState;
    }

    /**
     * Starts a new LoadingThread for the given stage; the static field points at the latest one.
     */
    public final void startLoader(int stage) {
        loadingThread = new LoadingThread(this, stage);
        loadingThread.start();
    }

    /**
     * Prepares newState; each case sets the fields that the matching tick and paint branches read,
     * and stateChanged turns true only at the very end.
     */
    public final void enterState(int newState) {
        stateChanged = false;
        switch (newState) {
            // Loading screen: drop any leftover message.
            case -2:
                messageLines = null;
                break;
            // Menu states open a GameMidlet menu, and paint then draws the menu instead of the
            // game.
            case 2:
                GameMidlet.openMenu(7);
                GameMidlet.menuActive = true;
                break;
            // Splash screen: forget keys pressed earlier and force the first image to load on the
            // next tick.
            case 3:
                clearKeyStates();
                clearKeyTimers();
                currentImage = null;
                imageStartTime = Integer.MIN_VALUE;
                GameMidlet.menuActive = false;
                break;
            // Main menu: the menu music starts only when firstEntry is set, so later entries leave
            // the current sound alone.
            case 5:
                GameMidlet.openMenu(0);
                GameMidlet.menuActive = true;
                if (firstEntry) {
                    GameMidlet.stopSound();
                    GameMidlet.flushSound();
                    if (GameMidlet.isSoundOn(1)) {
                        GameMidlet.playSound(0);
                    } else if (GameMidlet.isSoundOn(2)) {
                        GameMidlet.playSound(5);
                    }
                    firstEntry = false;
                }
                break;
            // Level start: resetLevelState loads per-level values and runs script 0, and the menu
            // music flag is rearmed.
            case 101:
                GameMidlet.stopSound();
                resetLevelState();
                firstEntry = true;
                if (GameMidlet.isSoundOn(1)) {
                    GameMidlet.playSound(1);
                }
                break;
            // Wave over: the camera sweeps (scrollMode 3) while a win or loss message shows for 3
            // s; a win on level 29 sets the unlock flag and saves.
            case 102:
                scrollMode = 3;
                if (waveCompleted) {
                    GameMidlet.stopSound();
                    GameMidlet.playSound(5);
                    showMessage(61, palette[10], 3);
                    if (levelNumber == 29) {
                        unlockedFlags[0] = true;
                        saveState();
                    }
                    // Script 1 is the level's after-win script; it is started and given its first
                    // run at once.
                    if (scriptData != null && scriptData.length > 1) {
                        initScript(scriptState, 1);
                        runScript(scriptState);
                    }
                } else {
                    GameMidlet.stopSound();
                    GameMidlet.playSound(6);
                    showMessage(58, palette[11], 3);
                }
                break;
            // Panel slides up from the bottom; tick waits for fadeY to reach 0.
            case 103:
                fadeY = screenHeight;
                screenMode = 7;
                break;
            // Result screens 110, 111 and 112 each add one bonus to gold and name it for 3 s; a
            // zero bonus shows nothing, and the zeroed timer lets tick move on immediately.
            case 110:
                fadeY = 0;
                screenMode = 7;
                gold += timeBonus;
                if (timeBonus > 0) {
                    showMessage(4, palette[13], 3);
                } else {
                    messageDuration = 0;
                    messageElapsed = 0;
                }
                break;
            case 111:
                fadeY = 0;
                screenMode = 7;
                gold += noLossBonus;
                if (noLossBonus > 0) {
                    showMessage(1, palette[13], 3);
                } else {
                    messageDuration = 0;
                    messageElapsed = 0;
                }
                break;
            case 112:
                fadeY = 0;
                screenMode = 7;
                gold += smoothRideBonus;
                if (smoothRideBonus > 0) {
                    showMessage(2, palette[13], 3);
                } else {
                    messageDuration = 0;
                    messageElapsed = 0;
                }
                break;
            // Final result: a win updates and saves the best score, with an extra popup after
            // level 29; a loss shows popup 60 with both soft-key labels, and processInput retries
            // on a skip key or quits on action 50.
            case 113:
                fadeY = 0;
                screenMode = 7;
                if (waveCompleted) {
                    showMessage(62, palette[10], 1);
                    leftSoftKey = 16384;
                    rightSoftKey = -1;
                    if (levelNumber == 29) {
                        showPopup(6);
                    }
                    bestScore = Math.max(bestScore, gold);
                    saveState();
                } else {
                    showMessage(59, palette[11], 1);
                    showPopup(60);
                    messageOffsetY = 0;
                    leftSoftKey = 16384;
                    rightSoftKey = 16385;
                }
                break;
            // Final sequence screens 120 to 123 each show a popup; 120 also sets gold to 0 and
            // saves it.
            case 120:
                inputEnabled = true;
                showPopup(99);
                if (waveCompleted) {
                    showMessage(61, palette[10], 3);
                } else {
                    showMessage(58, palette[11], 3);
                }
                messageOffsetY = 0;
                leftSoftKey = 16384;
                rightSoftKey = 16388;
                gold = 0;
                saveState();
                break;
            case 121:
                inputEnabled = true;
                showPopup(100);
                messageOffsetY = 0;
                leftSoftKey = 16384;
                rightSoftKey = 16388;
                break;
            case 122:
                inputEnabled = true;
                showPopup(101);
                messageOffsetY = 0;
                leftSoftKey = 16384;
                rightSoftKey = 16388;
                break;
            case 123:
                showMessage(62, palette[10], 3);
                showPopup(102);
                messageOffsetY = 0;
                leftSoftKey = 16384;
                rightSoftKey = 16388;
                break;
            default:
                break;
        }
        // Set last so tick and paint resume only once the state is fully prepared.
        stateChanged = true;
    }

    /**
     * Holds no per-state teardown; it only clears stateChanged.
     */
    public final void leaveState(int oldState) {
        stateChanged = false;
    }

    /**
     * Advances one 50 ms frame of the current state; nothing runs while a transition is in
     * progress.
     */
    public final void tick() {
        if (stateChanged) {
            // The clock assumes run's 50 ms frame, so a slow frame still adds only 50.
            elapsedMillis += 50;
            frameCount++;
            switch (state) {
                // State 1 only forwards to state 2, resetting the splash index on the way.
                case 1:
                    imageIndex = 0;
                    setState(2);
                    break;
                case 3:
                    // Shows the next "/sNN.png" every 3 s; when the next image cannot be created
                    // the splash ends and loader stage 1 starts.
                    if (elapsedMillis >= imageStartTime + 3000) {
                        imageStartTime = elapsedMillis;
                        try {
                            currentImage = Image.createImage("/s" + (imageIndex / 10) + (imageIndex % 10) + ".png");
                            imageBackground = palette[26 + imageIndex];
                            imageIndex++;
                        } catch (Exception ex) {
                            startLoader(1);
                        }
                    }
                    break;
                // Exit state: save progress, then ask the midlet to destroy itself.
                case 4:
                    saveState();
                    GameMidlet.instance.destroyApp(false);
                    break;
                // Level play. The building row is topped up, two gaps at a time, every 10 ticks
                // while no wave runs; drawBusy is cleared at the end so paint may draw the world
                // again.
                case 101:
                    updateScript();
                    if (!waveActive && frameCount % 10 == 0) {
                        fillBuildingSlots();
                    }
                    updateWave();
                    updateMessageTimer();
                    updateScroll();
                    updateTimer();
                    updateEffects();
                    updateDust();
                    updateCursorPosition();
                    updateClouds();
                    updateShake();
                    drawBusy = false;
                    break;
                // Waits for the win or loss message: updateMessageTimer zeroes both message fields
                // when time is up, so 0 == 0 means finished and the panel opens.
                case 102:
                    if (messageElapsed == messageDuration) {
                        setScreenMode(7);
                        setState(103);
                    }
                    updateScript();
                    updateMessageTimer();
                    updateScroll();
                    updateEffects();
                    updateCursorPosition();
                    updateClouds();
                    updateShake();
                    drawBusy = false;
                    break;
                // Panel slide-in; when it reaches the top a win goes to the bonus screens and a
                // loss straight to 113.
                case 103:
                    updateCursorPosition();
                    updateShake();
                    if (fadeY == 0) {
                        if (waveCompleted) {
                            setState(110);
                        } else {
                            setState(113);
                        }
                    }
                    break;
                // Bonus screens move on when the message expires or the counter has caught up with
                // gold; a zero bonus leaves displayedGold equal to gold, so the screen passes
                // after one tick.
                case 110:
                case 111:
                case 112:
                    updateScript();
                    updateMessageTimer();
                    updateCursorPosition();
                    if (messageElapsed == messageDuration || displayedGold == gold) {
                        messageDuration = 0;
                        messageElapsed = 0;
                        setState(state + 1);
                    }
                    break;
                case 113:
                    updateCursorPosition();
                    break;
                // Final screens only animate here; keys move them on in processInput.
                case 120:
                case 121:
                case 122:
                case 123:
                    updateEffects();
                    updateClouds();
                    updateShake();
                    updateMessageTimer();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a key code to a key index and marks it pressed. clearKeyTimers first schedules every
     * key for release, so holding one key and pressing another drops the first on the next
     * updateKeyStates. Codes 35, 42 and 48..57 are the MIDP '#', '*' and digit keys.
     */
    public final void keyPressed(int keyCode) {
        clearKeyTimers();
        int index = -1;
        switch (keyCode) {
            case -7:
                index = 17;
                break;
            case -6:
                index = 18;
                break;
            case -5:
                index = 4;
                break;
            case -4:
                index = 2;
                break;
            case -3:
                index = 1;
                break;
            case -2:
                index = 3;
                break;
            case -1:
                index = 0;
                break;
            case 35:
                index = 15;
                break;
            case 42:
                index = 16;
                break;
            case 48:
                index = 5;
                break;
            case 49:
                index = 6;
                break;
            case 50:
                index = 7;
                break;
            case 51:
                index = 8;
                break;
            case 52:
                index = 9;
                break;
            case 53:
                index = 10;
                break;
            case 54:
                index = 11;
                break;
            case 55:
                index = 12;
                break;
            case 56:
                index = 13;
                break;
            case 57:
                index = 14;
                break;
            default:
                break;
        }
        if (index >= 0) {
            keyDown[index] = 20;
            // Cancels the release that clearKeyTimers just scheduled for this key.
            keyReleaseTimers[index] = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Schedules release for the next updateKeyStates instead of clearing keyDown, so a press and
     * release within one frame is still seen once as pressed.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                keyReleaseTimers[17] = 10;
                return;
            case -6:
                keyReleaseTimers[18] = 10;
                break;
            case -5:
                keyReleaseTimers[4] = 10;
                return;
            case -4:
                keyReleaseTimers[2] = 10;
                return;
            case -3:
                keyReleaseTimers[1] = 10;
                return;
            case -2:
                keyReleaseTimers[3] = 10;
                return;
            case -1:
                keyReleaseTimers[0] = 10;
                return;
            case 35:
                keyReleaseTimers[15] = 10;
                return;
            case 42:
                keyReleaseTimers[16] = 10;
                return;
            case 48:
                keyReleaseTimers[5] = 10;
                return;
            case 49:
                keyReleaseTimers[6] = 10;
                return;
            case 50:
                keyReleaseTimers[7] = 10;
                return;
            case 51:
                keyReleaseTimers[8] = 10;
                return;
            case 52:
                keyReleaseTimers[9] = 10;
                return;
            case 53:
                keyReleaseTimers[10] = 10;
                return;
            case 54:
                keyReleaseTimers[11] = 10;
                return;
            case 55:
                keyReleaseTimers[12] = 10;
                return;
            case 56:
                keyReleaseTimers[13] = 10;
                return;
            case 57:
                keyReleaseTimers[14] = 10;
                return;
            default:
                break;
        }
    }

    /**
     * Schedules every key index for release on the next updateKeyStates.
     */
    public static final void clearKeyTimers() {
        for (int k = 0; k < 20; k++) {
            keyReleaseTimers[k] = 10;
        }
    }

    // keyDown: 20 = pressed this frame, 30 = held, 10 = released.
    // keyStates: 5 = action pressed this frame, 10 = action held.
    public static final void updateKeyStates() {
        // Each action takes the strongest state of its keys, a fresh press (20) over a hold (30);
        // holding key 4 while key 10 is pressed this frame gives action 35 state 5.
        for (int i = 0; i < keyTableSize; i++) {
            byte[] entry = keyTable[i];
            int index = findKeyIndex(entry[0]);
            int entryLength = entry.length;
            boolean isHeld = false;
            boolean isDown = false;
            for (int k = 2; k < entryLength; k++) {
                byte key = entry[k];
                if (keyDown[key] == 20) {
                    isDown = true;
                } else if (keyDown[key] == 30) {
                    isHeld = true;
                }
            }
            if (isDown) {
                keyStates[index] = 5;
            } else if (isHeld) {
                keyStates[index] = 10;
            } else {
                keyStates[index] = 0;
            }
        }
        // Ages keys after the actions are computed, so a press is reported as 5 for exactly one
        // frame. A press and release inside one frame goes 20 (action 5 this pass), then 30, then
        // 10 at once because its release timer is 10.
        for (int i = 0; i < 20; i++) {
            if (keyDown[i] == 20) {
                keyDown[i] = 30;
            }
            if (keyReleaseTimers[i] == 10 || keyReleaseTimers[i] == 40) {
                keyDown[i] = 10;
                keyReleaseTimers[i] = 0;
            }
        }
    }

    /**
     * Returns the keyTable row with this action code, searching from the end, or -1 when no row
     * has it.
     */
    public static final int findKeyIndex(int actionCode) {
        int key = -1;
        for (int i = keyTableSize - 1; i >= 0; i--) {
            if (actionCode == keyTable[i][0]) {
                key = i;
                break;
            }
        }
        return key;
    }

    /**
     * True when the action was pressed this frame, or is held and its row marks it repeating (15);
     * holding up keeps action 15 true every frame, while action 55 on the same keys fires once.
     */
    public static final boolean isKeyTapped(int actionCode) {
        boolean result = false;
        int keyIndex;
        if ((keyIndex = findKeyIndex(actionCode)) >= 0 && !(result = keyStates[keyIndex] == 5)) {
            byte[] entry = keyTable[keyIndex];
            // a held key counts only for actions marked as repeating
            if (keyStates[keyIndex] == 10) {
                result = entry[1] == 15;
            }
        }
        return result;
    }

    /**
     * Forgets all action states but not keyDown, so a key still held shows up as held after the
     * next update.
     */
    public static final void clearKeyStates() {
        int keyStatesLen = keyStates.length;
        for (int i = 0; i < keyStatesLen; i++) {
            keyStates[i] = 0;
        }
    }

    /**
     * Draws one line clipped to the handle's box, intersected with its clip rectangle when flag
     * 0x100 is set. Flag 0x80 draws an eight-way outline and 0x200 a one-pixel drop shadow; the
     * outline uses palette 15 instead of 14 when 0x200 is also set. The graphics clip is left set
     * to the box.
     */
    public final void drawText(String text, int horizontal, int vertical, int handle, Graphics g) {
        int textFlags = spriteData[handle * 10 + 4];
        int textX = spriteData[handle * 10 + 0];
        int textY = spriteData[handle * 10 + 1];
        int textWidth = spriteData[handle * 10 + 2];
        int textHeight = spriteData[handle * 10 + 3];
        boolean isClipped = (textFlags & 0x100) == 0x100;
        boolean hasBorder = (textFlags & 0x80) == 0x80;
        boolean hasShadow = (textFlags & 0x200) == 0x200;
        if (isClipped) {
            int clipX = spriteData[handle * 10 + 6];
            int clipY = spriteData[handle * 10 + 7];
            int clipRight = clipX + spriteData[handle * 10 + 8];
            int clipBottom = clipY + spriteData[handle * 10 + 9];
            int textRight = textX + textWidth;
            int textBottom = textY + textHeight;
            // Trims the box to the clip rectangle on each side; a box wholly outside it ends with
            // a zero or negative size.
            if (textX < clipX) {
                textWidth -= clipX - textX;
                textX = clipX;
            }
            if (textY < clipY) {
                textHeight -= clipY - textY;
                textY = clipY;
            }
            if (textRight > clipRight) {
                textWidth -= textRight - clipRight;
            }
            if (textBottom > clipBottom) {
                textHeight -= textBottom - clipBottom;
            }
        }
        g.setClip(textX, textY, textWidth, textHeight);
        // The colour set by the caller is the text colour; outline and shadow borrow a palette
        // colour and then restore it.
        int oldColor = g.getColor();
        int borderColor = palette[14];
        if (hasShadow) {
            borderColor = palette[15];
        }
        if (hasBorder) {
            g.setColor(borderColor);
            g.drawString(text, horizontal + 1, vertical + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal + 1, vertical, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal + 1, vertical - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal, vertical + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal, vertical - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal - 1, vertical + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal - 1, vertical, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, horizontal - 1, vertical - 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldColor);
            g.drawString(text, horizontal, vertical, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (hasShadow) {
            g.setColor(borderColor);
            g.drawString(text, horizontal + 1, vertical + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldColor);
            g.drawString(text, horizontal, vertical, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(oldColor);
        g.drawString(text, horizontal, vertical, Graphics.TOP | Graphics.LEFT);
    }

    public final void setSpriteVisible(int handle, boolean flag) {
        if (flag) {
            spriteData[handle * 10 + 5] = 1;
            return;
        }
        spriteData[handle * 10 + 5] = 0;
    }

    /**
     * Clip rectangle that drawText applies when the handle has flag 0x100.
     */
    public final void setSpriteBounds(int handle, int clipX, int clipY, int clipWidth, int clipHeight) {
        spriteData[handle * 10 + 6] = (short) clipX;
        spriteData[handle * 10 + 7] = (short) clipY;
        spriteData[handle * 10 + 8] = (short) clipWidth;
        spriteData[handle * 10 + 9] = (short) clipHeight;
    }

    /**
     * Places a text box on a handle and makes it visible.
     */
    public final void setSprite(int handle, int x, int y, int width, int height, int flags) {
        spriteData[handle * 10 + 0] = (short) x;
        spriteData[handle * 10 + 1] = (short) y;
        spriteData[handle * 10 + 2] = (short) width;
        spriteData[handle * 10 + 3] = (short) height;
        spriteData[handle * 10 + 4] = (short) flags;
        setSpriteVisible(handle, true);
    }

    /**
     * Sets both scroll speeds and restarts the offset at 0.
     */
    public final void setTextScroll(int handle, int speedX, int speedY) {
        textScroll[handle * 5 + 0] = (short) speedX;
        textScroll[handle * 5 + 1] = (short) speedY;
        textScroll[handle * 5 + 2] = 0;
    }

    /**
     * Number of draws before scrolling starts; [4] is the countdown that drawWrappedText
     * decrements.
     */
    public final void setTextScrollDelay(int handle, int delay) {
        textScroll[handle * 5 + 3] = (short) delay;
        textScroll[handle * 5 + 4] = (short) delay;
    }

    /**
     * Draws text on a handle if it is visible; flag 0x20 wraps it to the box width, otherwise the
     * shared singleLine array carries it as one line.
     */
    public final void drawTextSprite(String text, int handle, int fontIndex, Graphics g) {
        if (spriteData[handle * 10 + 5] == 1) {
            short textFlags = spriteData[handle * 10 + 4];
            Font font = fonts[fontIndex];
            String[] lines;
            if ((textFlags & 0x20) == 0x20) {
                lines = GameMidlet.wrapText(text, font, spriteData[handle * 10 + 2], 0);
            } else {
                lines = singleLine;
                lines[0] = text;
            }
            drawWrappedText(lines, handle, fontIndex, g);
        }
    }

    /**
     * Lays out lines inside the handle's box and advances its scroll. Flags: 1 left, 2 right, 4
     * centre, 8 vertical centring by one line, 0x10 scroll when the text overflows, 0x40 bounded
     * scroll. A non-zero horizontal speed makes the offset move x; otherwise it moves y.
     */
    public final void drawWrappedText(String[] lines, int handle, int fontIndex, Graphics g) {
        if (spriteData[handle * 10 + 5] == 1) {
            short textFlags = spriteData[handle * 10 + 4];
            short textX = spriteData[handle * 10 + 0];
            int textY = spriteData[handle * 10 + 1];
            short textWidth = spriteData[handle * 10 + 2];
            short textHeight = spriteData[handle * 10 + 3];
            Font currentFont = fonts[fontIndex];
            int lineHeight = GameMidlet.getFontHeight(fontIndex);
            if ((textFlags & 8) == 8) {
                // Centres one line height, not the whole block, inside the box.
                textY += (textHeight - lineHeight) / 2;
            }
            int lineTextHeight = lines.length * lineHeight;
            // Horizontal overflow is judged by the first line only.
            int stringWidth = currentFont.stringWidth(lines[0]);
            boolean alignLeft = (textFlags & 1) == 1;
            boolean alignRight = (textFlags & 2) == 2;
            boolean alignCentered = (textFlags & 4) == 4;
            boolean scrollEnabled = (textFlags & 0x10) == 0x10;
            boolean scrollBounded = (textFlags & 0x40) == 0x40;
            int textDrawX = 0;
            boolean hasTextScroll = textScroll[handle * 5 + 0] != 0;
            short textScrollX = textScroll[handle * 5 + 0];
            short textScrollY = textScroll[handle * 5 + 1];
            boolean textScrolling = false;
            int textScrollWidth = -1;
            // Unbounded scrolling loops. A horizontally overflowing line gets a second copy drawn
            // textScrollWidth further right once the offset reaches the overflow plus a 20 px gap;
            // vertical scrolling restarts from the box height once all lines have passed.
            if (!scrollBounded) {
                if (scrollEnabled) {
                    // Example: a 150 px line in a 100 px box gives overflow 70; at offset -70 a
                    // second copy appears 170 px to the right, and once the first copy has left
                    // the box the offset returns to 0 so the copy's place is taken seamlessly.
                    int overflow = stringWidth - textWidth + 20;
                    int absOffset;
                    if ((absOffset = textScroll[handle * 5 + 2]) < 0) {
                        absOffset = -absOffset;
                    }
                    if (stringWidth > textWidth) {
                        textScrolling = true;
                        // Counts the start delay down once per draw; scrolling advances only when
                        // it has reached 0.
                        if (textScroll[handle * 5 + 3] > 0 && textScroll[handle * 5 + 4] >= 0) {
                            textScroll[handle * 5 + 4]--;
                        }
                        if (absOffset >= overflow) {
                            textScrollWidth = stringWidth + 20;
                        }
                    } else if (textScrollY == 0) {
                        textScroll[handle * 5 + 2] = 0;
                    }
                    if (lineTextHeight > textHeight) {
                        textScrolling = true;
                        if (textScroll[handle * 5 + 3] > 0 && textScroll[handle * 5 + 4] >= 0) {
                            textScroll[handle * 5 + 4]--;
                        }
                        if (lineTextHeight <= absOffset) {
                            textScroll[handle * 5 + 2] = (short) textHeight;
                        }
                    } else if (textScrollX == 0) {
                        textScroll[handle * 5 + 2] = 0;
                    }
                }
            } else if (scrollEnabled) {
                if (stringWidth > textWidth) {
                    textScrolling = true;
                } else if (textScrollY == 0) {
                    textScroll[handle * 5 + 2] = 0;
                }
                if (lineTextHeight > textHeight) {
                    textScrolling = true;
                } else if (textScrollX == 0) {
                    textScroll[handle * 5 + 2] = 0;
                }
            }
            // Holds the offset between textHeight - lineTextHeight and 0, recording in
            // textScrollDir which limit it was pulled back to.
            if (scrollBounded && textScrolling) {
                short scroll = textScroll[handle * 5 + 2];
                int maxYOffset = textHeight - lineTextHeight;
                textScrollDir[handle] = 0;
                if (scroll < maxYOffset) {
                    textScroll[handle * 5 + 2] = (short) maxYOffset;
                    textScrollDir[handle] = 1;
                }
                if (scroll > 0) {
                    textScroll[handle * 5 + 2] = 0;
                    textScrollDir[handle] = 2;
                }
            }
            g.setFont(currentFont);
            for (int i = 0; i < lines.length; i++) {
                int lineWidth = currentFont.stringWidth(lines[i]);
                if (alignLeft) {
                    textDrawX = textX + 1;
                } else if (alignRight) {
                    textDrawX = textX + (textWidth - lineWidth);
                } else if (alignCentered && (textDrawX = textX + (textWidth - lineWidth >> 1)) < spriteData[handle * 10 + 0]) {
                    textDrawX = spriteData[handle * 10 + 0];
                }
                int textDrawY = textY;
                // Horizontal scrolling shifts x; otherwise the offset, possibly 0, shifts y.
                if (hasTextScroll) {
                    if ((textScrollX = textScroll[handle * 5 + 0]) != 0) {
                        textDrawX += textScroll[handle * 5 + 2];
                        // Once the first copy and its gap have passed the box's left edge, the
                        // offset restarts at 0.
                        if (lineWidth > textWidth && textDrawX + textScrollWidth <= spriteData[handle * 10 + 0]
                                && textScrollWidth != -1) {
                            textScroll[handle * 5 + 2] = 0;
                        }
                    }
                } else {
                    textDrawY += textScroll[handle * 5 + 2];
                }
                drawText(lines[i], textDrawX, textDrawY + i * lineHeight, handle, g);
                if (textScrollWidth > 0) {
                    drawText(lines[i], textDrawX + textScrollWidth, textDrawY + i * lineHeight, handle, g);
                }
            }
            // Advances after drawing, by the horizontal speed when set, else by the vertical one.
            if (textScrolling) {
                if (!scrollBounded && textScroll[handle * 5 + 4] <= 0) {
                    if (textScrollX != 0) {
                        textScroll[handle * 5 + 2] += textScrollX;
                        return;
                    }
                    textScroll[handle * 5 + 2] += textScrollY;
                }
            }
        }
    }

    /**
     * Switches to full-screen first so the stored size covers the whole display.
     */
    public GameCanvas(GameMidlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Paints the pause screen, the menu, or the current state; nothing game-related is drawn while
     * stateChanged is false.
     */
    public final void paint(Graphics g) {
        if (paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[3]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // When the pause strings are not available the pause flag is simply dropped.
            if (GameMidlet.getString(213) != null) {
                String string = GameMidlet.getString(213) + ' ' + GameMidlet.getString(36);
                g.setFont(fonts[3]);
                g.setColor(palette[0]);
                int textHeight = GameMidlet.getFontHeight(3);
                // Flags 28 are 4 | 8 | 16: centred horizontally and vertically, with scrolling if
                // the text is too wide.
                setSprite(0, 0, screenHeight / 2 - 3 - textHeight, screenWidth, textHeight, 28);
                drawTextSprite(GameMidlet.getString(212), 0, 3, g);
                setSprite(1, 0, screenHeight / 2 + 3 + 15, screenWidth, textHeight, 28);
                drawTextSprite(string, 1, 3, g);
                return;
            }
            paused = false;
            return;
        }
        // Menus cover the whole screen and replace state drawing.
        if (stateChanged) {
            if (GameMidlet.menuActive) {
                GameMidlet.paintMenu(g);
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Drives the blink timing used by drawIcons and drawTimeBar.
            flickerToggle = !flickerToggle;
            if (flickerToggle) {
                flickerPhase = !flickerPhase;
            }
            switch (state) {
                case -2:
                    try {
                        // The loading screen needs the loader and its caption string; exceptions
                        // while fonts or strings are still loading are swallowed.
                        if (GameMidlet.loadingReady && loadingThread != null && GameMidlet.getString(196) != null) {
                            int loaderProgress;
                            // Progress above 100 is capped so the bar stays inside its frame.
                            if ((loaderProgress = loadingThread.progress) > 100) {
                                loaderProgress = 100;
                            }
                            if (currentImage != null) {
                                g.setColor(imageBackground);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                                g.setColor(palette[3]);
                                int textX = screenWidth / 2;
                                int textY = screenHeight / 2 + currentImage.getHeight() + (screenHeight >> 4 >> 1);
                                try {
                                    if (fonts != null) {
                                        int lineHeight = GameMidlet.getFontHeight(1);
                                        g.setFont(fonts[1]);
                                        g.drawString(GameMidlet.getString(196), textX, textY - lineHeight, Graphics.HCENTER | Graphics.TOP);
                                    }
                                } catch (Exception ex) {
                                }
                                // The bar is half the screen wide and a sixteenth high, a
                                // thirty-second of the height below the caption; on 240 by 320 the
                                // frame is 120 by 20 and the fill reaches 117 px, 58 px at 50%.
                                int barY = textY + (screenHeight >> 4 >> 1);
                                g.drawRect(textX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                g.fillRect(textX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                        ((screenWidth >> 1) - 3) * loaderProgress / 100, (screenHeight >> 4) - 3);
                            } else {
                                g.setColor(palette[3]);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                // Without an image the caption and bar appear only after 500 ms in
                                // this state.
                                if (elapsedMillis - stateStartTick > 500) {
                                    g.setColor(palette[0]);
                                    int textX = screenWidth / 2;
                                    int textY = screenHeight / 2;
                                    try {
                                        if (fonts != null) {
                                            int lineHeight = GameMidlet.getFontHeight(1);
                                            g.setFont(fonts[1]);
                                            g.drawString(GameMidlet.getString(196), textX, textY - lineHeight, Graphics.HCENTER | Graphics.TOP);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    int barY = textY + (screenHeight >> 4 >> 1);
                                    g.drawRect(textX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                    g.fillRect(textX + 2 - (screenWidth >> 1) / 2, barY + 2,
                                            ((screenWidth >> 1) - 3) * loaderProgress / 100, (screenHeight >> 4) - 3);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case -1:
                    break;
                case 3:
                    if (currentImage != null) {
                        g.setColor(imageBackground);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 101:
                    // drawBusy is set while loadLevel replaces the maps, so a half-loaded world is
                    // not drawn.
                    if (!drawBusy) {
                        drawWorld(g);
                    }
                    break;
                case 102:
                    if (!drawBusy) {
                        drawWorld(g);
                    }
                    break;
                case 103:
                    drawHud(g);
                    break;
                case 110:
                case 111:
                case 112:
                    drawHud(g);
                    drawGoldCounter(g);
                    drawMessage(g);
                    break;
                case 113:
                    drawHud(g);
                    // A won level shows the gold total, plus a popup after level 29; a lost level
                    // shows the retry popup.
                    if (waveCompleted) {
                        drawGoldCounter(g);
                        if (levelNumber == 29) {
                            drawPopup(g);
                        }
                    } else {
                        drawPopup(g);
                    }
                    drawMessage(g);
                    break;
                case 120:
                case 121:
                case 122:
                case 123:
                    drawWorld(g);
                    drawHud(g);
                    drawPopup(g);
                    drawMessage(g);
                    break;
                default:
                    // Any other state just clears the screen to palette colour 3.
                    g.setColor(palette[3]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
            }
        }
    }

    /**
     * Handles input for one frame; updateKeyStates runs last and computes the states the next call
     * reads. Pause is checked first, then the menu, then in-game keys.
     */
    public final void processInput() {
        if (paused) {
            // While paused, action 90 resumes; action 50 inside a level swaps the pause for the
            // confirmation menu.
            if (isKeyTapped(90)) {
                resume();
            }
            if (isKeyTapped(50) && state >= 101) {
                paused = false;
                confirming = true;
                handlePause();
            }
        } else if (GameMidlet.menuActive) {
            // Menu navigation: 60 and 55 move, 75 selects, and soft actions 80 and 85 jump to the
            // menu's soft-key target when it has one, else select or go back.
            if (isKeyTapped(90)) {
                paused = true;
                handlePause();
            }
            if (isKeyTapped(60)) {
                GameMidlet.menuDown();
            }
            if (isKeyTapped(55)) {
                GameMidlet.menuUp();
            }
            if (isKeyTapped(80)) {
                if (GameMidlet.leftSoftTarget >= 0) {
                    GameMidlet.gotoMenu(GameMidlet.leftSoftTarget);
                } else {
                    GameMidlet.menuSelect();
                }
            }
            if (isKeyTapped(75)) {
                GameMidlet.menuSelect();
            }
            if (isKeyTapped(85)) {
                if (GameMidlet.rightSoftTarget >= 0) {
                    GameMidlet.gotoMenu(GameMidlet.rightSoftTarget);
                } else {
                    GameMidlet.menuBack();
                }
            }
            // keyDown is still 20 here because updateKeyStates runs after this, so each '*' press
            // counts once; menu 11 opens when the count reaches exactly 10.
            if (GameMidlet.currentMenu == 6 && keyDown[16] == 20 && ++starPresses == 10) {
                GameMidlet.gotoMenu(11);
            }
        } else if (state != -2) {
            // The splash screen has neither pause nor confirmation.
            if (state != 3) {
                if (isKeyTapped(90)) {
                    paused = true;
                    handlePause();
                }
                // Action 50 opens the confirmation menu except in mode 6, and except on the loss
                // panel (113 without a win), where action 50 quits instead.
                switch (screenMode) {
                    case 6:
                        break;
                    case 7:
                        if (state == 113 && !waveCompleted || !isKeyTapped(50)) {
                            break;
                        }
                        confirming = true;
                        handlePause();
                        clearKeyStates();
                        clearKeyTimers();
                        break;
                    default:
                        if (isKeyTapped(50)) {
                            confirming = true;
                            handlePause();
                            clearKeyStates();
                            clearKeyTimers();
                        }
                        break;
                }
            }
            switch (state) {
                case 3:
                    // On the splash screen fire shows the next image at once.
                    if (isKeyTapped(35)) {
                        imageStartTime = Integer.MIN_VALUE;
                    }
                    break;
                case 101:
                    handleMenuInput();
                    break;
                case 102:
                    // A skip key cuts the message short: with duration 1 the timer reaches 50 on
                    // the next tick and is zeroed on the one after, so the third tick sees 0 == 0
                    // and opens the panel.
                    if (isKeyTapped(45) || isKeyTapped(50) || isKeyTapped(35)) {
                        messageElapsed = 0;
                        messageDuration = 1;
                    }
                    break;
                // Skipping from 110 jumps to 113 and bypasses enterState of 111 and 112, so the
                // bonuses they would add are added here; 110's own bonus was added on entry.
                case 110:
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        gold += noLossBonus;
                    }
                    // fall through: skipping adds the remaining bonuses
                case 111:
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        gold += smoothRideBonus;
                    }
                    // fall through
                case 112:
                    // From 112 a skip only jumps to 113, since every bonus has already been added.
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        setState(113);
                    }
                    break;
                case 113:
                    handleMenuInput();
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        if (waveCompleted) {
                            // A skip within a second of entering only finishes the gold count; a
                            // later one moves to the next level, or to loader stage 5 after the
                            // last.
                            if (elapsedMillis - stateStartTick < 1000) {
                                displayedGold = gold;
                            } else {
                                // The new level is saved before loading, and maxLevel keeps the
                                // highest reached.
                                levelNumber++;
                                maxLevel = Math.max(levelNumber, maxLevel);
                                saveState();
                                if (levelNumber < 30) {
                                    startLoader(101);
                                } else {
                                    startLoader(5);
                                }
                            }
                        } else {
                            // Retry after a loss: gold returns to its level-start value and the
                            // same level reloads.
                            gold = goldAtLevelStart;
                            startLoader(101);
                        }
                    }
                    // On the loss panel action 50 quits to loader stage 5, also restoring gold.
                    if (isKeyTapped(50) && !waveCompleted) {
                        gold = goldAtLevelStart;
                        startLoader(5);
                    }
                    break;
                case 120:
                case 121:
                case 122:
                    handleMenuInput();
                    // Skip keys step from 120, 121 or 122 to the next screen.
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        setState(state + 1);
                    }
                    break;
                // End of the final sequence: start again at level 0.
                case 123:
                    handleMenuInput();
                    if (isKeyTapped(45) || isKeyTapped(35)) {
                        levelNumber = 0;
                        startLoader(101);
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs last so the reads above used the states computed by the previous call.
        updateKeyStates();
    }

    /**
     * The canvas was hidden, e.g. by another screen: pause the game and its sound.
     */
    public final void hideNotify() {
        paused = true;
        handlePause();
    }

    public final void showNotify() {
    }

    /**
     * Clears all key state first so the key that resumed is not also taken as game input.
     */
    public final void resume() {
        clearKeyStates();
        clearKeyTimers();
        if (paused) {
            paused = false;
            GameMidlet.resumeSound();
            return;
        }
        if (confirming) {
            confirming = false;
            GameMidlet.menuActive = false;
        }
    }

    /**
     * Pausing stops sound outright when GameMidlet.isSoundOn is false for 1, 2 and 5, otherwise
     * pauses it; confirming empties the menu history and opens menu 6.
     */
    public final void handlePause() {
        if (paused) {
            if (!GameMidlet.isSoundOn(1) && !GameMidlet.isSoundOn(2) && !GameMidlet.isSoundOn(5)) {
                GameMidlet.stopSound();
                return;
            }
            GameMidlet.pauseSound();
            return;
        }
        if (confirming) {
            GameMidlet.menuHistory.removeAllElements();
            GameMidlet.openMenu(6);
            GameMidlet.menuActive = true;
        }
    }

    /**
     * Game loop: input, a tick unless paused or confirming, any pending sound, then a synchronous
     * repaint, padded to at least 50 ms per frame.
     */
    public final void run() {
        while (running) {
            processInput();
            // Paused or confirming freezes the game clock, since only tick advances elapsedMillis.
            if (!paused && !confirming) {
                tick();
            }
            if (GameMidlet.soundPending) {
                GameMidlet.flushSound();
            }
            repaint();
            serviceRepaints();
            long elapsed;
            // A frame that took 30 ms sleeps 20; one over 50 ms does not sleep. lastFrameTime
            // starts at 0, so the first frame never sleeps.
            if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // After the loop ends, fresh presses are downgraded to held.
        for (int i = 0; i < keyTableSize; i++) {
            int index = findKeyIndex(keyTable[i][0]);
            if (keyStates[index] == 5) {
                keyStates[index] = 10;
            }
        }
    }

    /**
     * Keeps the stored screen size in step with the canvas.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Chooses which sprites a loading stage needs and loads them. Entry 9 of each sprite's
     * ten-entry row in GameMidlet.spriteTable is a flag this method clears for every sprite and
     * then sets for the wanted ones, chosen mostly by the group id in entry 8; the result is that
     * of GameMidlet.loadSprites.
     */
    public final boolean loadResources(int stage) {
        int n = GameMidlet.spriteImages.length;
        while (--n >= 0) {
            GameMidlet.spriteTable[n * 10 + 9] = 0;
        }
        // Group 11 is wanted by every stage.
        n = GameMidlet.spriteImages.length;
        while (--n >= 0) {
            if (GameMidlet.spriteTable[n * 10 + 8] == 11) {
                GameMidlet.spriteTable[n * 10 + 9] = 1;
            }
        }
        switch (stage) {
            // Stage 1 first loads fonts, locale text and common resources, raising progress to 20,
            // then falls through to the menu stages.
            case 1:
                loadingThread.progress = 0;
                loadingThread.progress += 5;
                GameMidlet.loadFonts();
                String locale;
                // The locale property may be missing, in which case null is passed on.
                if ((locale = System.getProperty("microedition.locale")) != null) {
                    locale = locale.toUpperCase();
                }
                GameMidlet.setLocale(locale);
                loadingThread.progress += 5;
                loadingThread.progress += 5;
                GameMidlet.loadCommonResources();
                loadingThread.progress += 5;
                // fall through
            case 2:
            // Menu stages release any level, then mark groups 14, 1, 8 and 5 and a fixed list of
            // single sprites; a flag index is sprite * 10 + 9, so 789 is sprite 78.
            case 5:
                releaseMaps();
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 14) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                // Flag of sprite 9, which the title scenery draws.
                GameMidlet.spriteTable[99] = 1;
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 1) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 8) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 5) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                GameMidlet.spriteTable[789] = 1;
                GameMidlet.spriteTable[779] = 1;
                GameMidlet.spriteTable[259] = 1;
                GameMidlet.spriteTable[249] = 1;
                GameMidlet.spriteTable[439] = 1;
                GameMidlet.spriteTable[429] = 1;
                GameMidlet.spriteTable[949] = 1;
                GameMidlet.spriteTable[1029] = 1;
                GameMidlet.spriteTable[309] = 1;
                GameMidlet.spriteTable[499] = 1;
                GameMidlet.spriteTable[489] = 1;
                GameMidlet.spriteTable[519] = 1;
                GameMidlet.spriteTable[509] = 1;
                GameMidlet.spriteTable[869] = 1;
                GameMidlet.spriteTable[859] = 1;
                GameMidlet.spriteTable[579] = 1;
                GameMidlet.spriteTable[569] = 1;
                GameMidlet.spriteTable[909] = 1;
                GameMidlet.spriteTable[899] = 1;
                GameMidlet.spriteTable[279] = 1;
                GameMidlet.spriteTable[269] = 1;
                GameMidlet.spriteTable[729] = 1;
                GameMidlet.spriteTable[719] = 1;
                GameMidlet.spriteTable[359] = 1;
                GameMidlet.spriteTable[349] = 1;
                GameMidlet.spriteTable[729] = 1;
                GameMidlet.spriteTable[719] = 1;
                GameMidlet.spriteTable[689] = 1;
                GameMidlet.spriteTable[679] = 1;
                GameMidlet.spriteTable[709] = 1;
                GameMidlet.spriteTable[699] = 1;
                GameMidlet.spriteTable[689] = 1;
                GameMidlet.spriteTable[679] = 1;
                GameMidlet.spriteTable[989] = 1;
                GameMidlet.spriteTable[979] = 1;
                GameMidlet.spriteTable[989] = 1;
                GameMidlet.spriteTable[979] = 1;
                break;
            // The level stage marks groups 1, 3, 8, 10, 12, 4, 5, 6 and 7.
            case 101:
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 1) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 3) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 8) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 10) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 10) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 12) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 4) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 5) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 6) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                n = GameMidlet.spriteImages.length;
                while (--n >= 0) {
                    if (GameMidlet.spriteTable[n * 10 + 8] == 7) {
                        GameMidlet.spriteTable[n * 10 + 9] = 1;
                    }
                }
                break;
            default:
                break;
        }
        switch (stage) {
            // The level's four tilesets are known only after loadLevel has read the maps, so their
            // flags are set afterwards.
            case 101:
                loadLevel(levelNumber);
                GameMidlet.spriteTable[upperTileset * 10 + 9] = 1;
                GameMidlet.spriteTable[lowerTileset * 10 + 9] = 1;
                GameMidlet.spriteTable[middleTileset * 10 + 9] = 1;
                GameMidlet.spriteTable[groundTileset * 10 + 9] = 1;
                break;
            default:
                break;
        }
        // Lets other threads run before the sprite loading.
        Thread.yield();
        if (!GameMidlet.loadSprites()) {
            return false;
        }
        return true;
    }

    // Text box layout: [0] style, [1] arrow sprite, [2] width, [3] height, [4] scroll x, [5] scroll y,
    // [6] scroll speed x, [7] scroll speed y, [8] content width, [9] content height
    public final Object[] addTextBox(int width, int height, int style, int arrowSprite) {
        // One list object holds everything so it can be locked while drawn or filled: the style
        // array, the item objects, and one params array per item.
        Object[] list = new Object[3];
        int[] textBoxStyle = new int[10];
        textBoxStyle[0] = style;
        textBoxStyle[2] = width;
        textBoxStyle[3] = height;
        textBoxStyle[1] = arrowSprite;
        Vector textItems = new Vector();
        Vector itemParams = new Vector();
        list[0] = textBoxStyle;
        list[1] = textItems;
        list[2] = itemParams;
        return list;
    }

    /**
     * Appends a String item, measuring it with params[3] as font index and writing width and
     * height into params[1] and params[2]. Style bit 1 keeps it on one line; otherwise it wraps to
     * the box width minus the arrow sprite's width, one item per line sharing the same params.
     * Items that are not Strings are ignored.
     */
    public final void addTextItem(Object[] list, Object obj, int[] params) {
        synchronized (list) {
            int[] textBoxStyle = (int[]) list[0];
            Vector textItems = (Vector) list[1];
            Vector itemParams = (Vector) list[2];
            if (obj instanceof String) {
                int lineHeight = GameMidlet.getFontHeight(params[3]);
                if ((textBoxStyle[0] & 1) == 1) {
                    textItems.addElement(obj);
                    itemParams.addElement(params);
                    int textWidth = GameMidlet.textWidth((String) obj, fonts[params[3]]);
                    params[1] = textWidth;
                    params[2] = lineHeight;
                    // Style bits 1 and 4 together lay items side by side, adding widths and
                    // keeping the tallest height; otherwise items stack.
                    if ((textBoxStyle[0] & 5) == 5) {
                        textBoxStyle[8] += textWidth;
                        textBoxStyle[9] = Math.max(textBoxStyle[9], lineHeight);
                    } else {
                        textBoxStyle[8] = Math.max(textBoxStyle[8], textWidth);
                        textBoxStyle[9] += lineHeight;
                    }
                } else {
                    short arrowWidth = GameMidlet.spriteTable[textBoxStyle[1] * 10 + 4];
                    String[] strings = GameMidlet.wrapText((String) obj, fonts[params[3]], textBoxStyle[2] - arrowWidth, 0);
                    int boxWidth;
                    params[1] = boxWidth = textBoxStyle[2];
                    params[2] = lineHeight;
                    for (int i = 0; i < strings.length; i++) {
                        textItems.addElement(strings[i]);
                        itemParams.addElement(params);
                        textBoxStyle[9] += lineHeight;
                    }
                    textBoxStyle[8] = Math.max(textBoxStyle[8], boxWidth);
                }
            }
        }
    }

    /**
     * Draws the visible part of a text box at an anchored position, advancing its scroll first.
     * Nothing is drawn while the content size is 0 in either direction, which also keeps the
     * modulo below from dividing by zero.
     */
    public final void drawTextBox(Graphics g, Object[] list, int horizontal, int vertical, int anchor) {
        synchronized (list) {
            int[] textBoxStyle;
            if ((textBoxStyle = (int[]) list[0])[8] != 0 && textBoxStyle[9] != 0) {
                Vector textItems = (Vector) list[1];
                Vector itemParams = (Vector) list[2];
                if (anchor != 0) {
                    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                        horizontal -= textBoxStyle[2] / 2;
                    } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                        horizontal -= textBoxStyle[2];
                    }
                    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                        vertical -= textBoxStyle[3] / 2;
                    } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                        vertical -= textBoxStyle[3];
                    }
                }
                textBoxStyle[4] += textBoxStyle[6];
                textBoxStyle[5] += textBoxStyle[7];
                // Style bit 2 wraps the scroll around the content; otherwise it stays between 0
                // and content minus box, and clampRange gives 0 when the content fits: 30 px of
                // content in a 40 px box has range 0..-10, so 0.
                if ((textBoxStyle[0] & 2) == 2) {
                    textBoxStyle[4] %= textBoxStyle[8];
                    textBoxStyle[5] %= textBoxStyle[9];
                    if (textBoxStyle[4] < 0) {
                        textBoxStyle[4] += textBoxStyle[8];
                    }
                    if (textBoxStyle[5] < 0) {
                        textBoxStyle[5] += textBoxStyle[9];
                    }
                } else {
                    textBoxStyle[4] = clampRange(textBoxStyle[4], 0, textBoxStyle[8] - textBoxStyle[2]);
                    textBoxStyle[5] = clampRange(textBoxStyle[5], 0, textBoxStyle[9] - textBoxStyle[3]);
                }
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int clipWidth = g.getClipWidth();
                // Intersects the box with the caller's clip, which is restored at the end.
                int areaX = Math.max(clipX, horizontal);
                int areaY = Math.max(clipY, vertical);
                int areaWidth = Math.min(clipX - horizontal + clipWidth, textBoxStyle[2]);
                int areaHeight = Math.min(clipY - vertical + clipHeight, textBoxStyle[3]);
                if (areaWidth > 0 && areaHeight > 0) {
                    g.setClip(areaX, areaY, areaWidth, areaHeight);
                    int boxTop;
                    int boxBottom = (boxTop = textBoxStyle[5]) + textBoxStyle[3];
                    int offsetY = -boxTop;
                    short arrowWidth = GameMidlet.spriteTable[textBoxStyle[1] * 10 + 4];
                    short arrowHeight = GameMidlet.spriteTable[textBoxStyle[1] * 10 + 5];
                    for (int i = 0; i < textItems.size(); i++) {
                        Object item = textItems.elementAt(i);
                        int[] params = (int[]) itemParams.elementAt(i);
                        // Items wholly above the scroll position are skipped; drawing stops after
                        // the first item past the box bottom.
                        if (offsetY + params[2] < 0) {
                            offsetY += params[2];
                        } else {
                            int labelY = offsetY + areaY;
                            if (item instanceof String) {
                                int labelX;
                                int textAnchor;
                                // params[0] & 0xd: 1 centres, 8 right-aligns, anything else
                                // left-aligns; while the box can scroll, the arrow's width is kept
                                // free on the right.
                                switch (params[0] & 0xd) {
                                    case 1:
                                        if (textBoxStyle[5] <= 0 && textBoxStyle[3] >= textBoxStyle[9] - textBoxStyle[5]) {
                                            labelX = areaX + areaWidth / 2;
                                        } else {
                                            labelX = areaX + (areaWidth - arrowWidth) / 2;
                                        }
                                        textAnchor = Graphics.HCENTER | Graphics.TOP;
                                        break;
                                    case 8:
                                        if (textBoxStyle[5] <= 0 && textBoxStyle[3] >= textBoxStyle[9] - textBoxStyle[5]) {
                                            labelX = areaX + areaWidth;
                                        } else {
                                            labelX = areaX + areaWidth - arrowWidth;
                                        }
                                        textAnchor = Graphics.RIGHT | Graphics.TOP;
                                        break;
                                    default:
                                        labelX = areaX;
                                        textAnchor = Graphics.TOP | Graphics.LEFT;
                                        break;
                                }
                                GameMidlet.drawText(g, labelX, labelY, (String) item, params[3], textAnchor, params[4], params[5], params[6]);
                            }
                            if ((offsetY += params[2]) > boxBottom) {
                                break;
                            }
                        }
                    }
                    // Up arrow when scrolled down, down arrow when more content lies below.
                    if (textBoxStyle[5] > 0) {
                        GameMidlet.drawSprite(g, areaX + areaWidth - arrowWidth, areaY + arrowHeight, textBoxStyle[1], 16391);
                    }
                    if (textBoxStyle[3] < textBoxStyle[9] - textBoxStyle[5]) {
                        GameMidlet.drawSprite(g, areaX + areaWidth - arrowWidth, areaY + areaHeight, textBoxStyle[1], 16390);
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * Scroll speeds in pixels per draw; the input handlers set ±2 while a key is held and 0
     * otherwise.
     */
    public final void setTextBoxScroll(Object[] list, int speedX, int speedY) {
        synchronized (list) {
            int[] textBoxStyle = (int[]) list[0];
            textBoxStyle[6] = speedX;
            textBoxStyle[7] = speedY;
        }
    }

    /**
     * Limits n to -limit..limit.
     */
    public static final int clampSymmetric(int n, int limit) {
        if (n < -limit) {
            return -limit;
        }
        if (n > limit) {
            return limit;
        }
        return n;
    }

    /**
     * Limits n to min..max; when min is not below max the result is min, so an empty range pins to
     * its lower end.
     */
    public static final int clampRange(int n, int min, int max) {
        if (min < max) {
            if (n < min) {
                return min;
            }
            if (n > max) {
                return max;
            }
            return n;
        }
        return min;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Moves the camera one tick for scrollMode, then eases vertically and clamps both axes.
     * Horizontal steps are a twentieth of the distance, at least 3 and at most 15 px, never
     * overshooting in modes 1 and 4: 100 px away steps 5, 2 px away steps 2, 400 px away steps 15.
     */
    private final synchronized void updateScroll() {
        switch (scrollMode) {
            case 0:
                clampCamera();
                break;
            case 1:
            case 4: {
                int dx;
                if ((dx = scrollTarget - scrollX) > 0) {
                    dx = clampRange(dx / 20, 3, 15);
                }
                if (dx < 0) {
                    dx = clampRange(dx / 20, -15, -3);
                }
                if (Math.abs(dx) > Math.abs(scrollTarget - scrollX)) {
                    dx = scrollTarget - scrollX;
                }
                scrollX += dx;
                // Arrival returns to cursor-following and releases a tutorial wait on opcode 48.
                if (dx == 0) {
                    scrollMode = 0;
                    if (scriptFlag == 48) {
                        scriptFlag = 0;
                    }
                }
                break;
            }
            case 2: {
                // Until a car falls the camera keeps the lead car centred within the scroll range;
                // afterwards it heads for the column where the car fell.
                if (waveState == 0) {
                    int dx;
                    if ((dx = clampRange(waveX - screenWidth / 2, scrollMinX, scrollMaxX) - scrollX) > 0) {
                        dx = clampRange(dx / 20, 3, 15);
                    }
                    if (dx < 0) {
                        dx = clampRange(dx / 20, -15, -3);
                    }
                    scrollX += dx;
                    break;
                }
                int dx;
                if ((dx = waveTargetX - screenWidth / 2 - scrollX) > 0) {
                    dx = clampRange(dx / 20, 3, 15);
                }
                if (dx < 0) {
                    dx = clampRange(dx / 20, -15, -3);
                }
                if (Math.abs(dx) > Math.abs(scrollTarget - scrollX)) {
                    dx = scrollTarget - scrollX;
                }
                scrollX += dx;
                break;
            }
            case 3:
                // Sweeps back and forth; the clamp below pulls an overshoot back into range.
                scrollX += scrollStep;
                if (scrollX <= scrollMaxX && scrollX >= 0) {
                    break;
                }
                scrollStep *= -1;
                break;
            default:
                break;
        }
        // Vertical easing uses the same steps; the clamp to scrollMinY..scrollMaxY stops it at a
        // bound.
        int dy;
        if ((dy = scrollTargetY - scrollY) > 0) {
            dy = clampRange(dy / 20, 3, 15);
        }
        if (dy < 0) {
            dy = clampRange(dy / 20, -15, -3);
        }
        if (Math.abs(dy) < 3) {
            dy = scrollTargetY - scrollY;
        }
        scrollY += dy;
        scrollX = clampRange(scrollX, scrollMinX, scrollMaxX);
        scrollY = clampRange(scrollY, scrollMinY, scrollMaxY);
    }

    /**
     * Ages the message by one frame; when it reaches its duration both fields drop to 0, which
     * state 102 and the bonus screens test for.
     */
    private final synchronized void updateMessageTimer() {
        if (messageElapsed < messageDuration) {
            messageElapsed += 50;
            return;
        }
        messageElapsed = 0;
        messageDuration = 0;
    }

    /**
     * Shows a string centred on screen for a number of seconds, wrapped to screen width in font 7;
     * a negative duration means 3 s.
     */
    private final synchronized void showMessage(int textId, int color, int seconds) {
        messageColor = color;
        messageLines = GameMidlet.wrapText(GameMidlet.getString(textId), fonts[7], screenWidth, 0);
        messageElapsed = 0;
        if (seconds >= 0) {
            messageDuration = seconds * 1000;
            return;
        }
        messageDuration = 3000;
    }

    /**
     * Resets the camera for a new level, centred on the middle map: 40 columns on a 240 px screen
     * give scrollMaxX 640 - 240 - 9 = 391 and a start at 320 - 120 = 200.
     */
    private final synchronized void initLevelView() {
        scrollMinX = 0;
        scrollMaxX = Math.max(middleMap.length * 16 - screenWidth - 1 - 8, scrollMinX);
        scrollX = scrollTarget = middleMap.length * 16 / 2 - screenWidth / 2;
        scrollMode = 0;
        scrollX = clampRange(scrollX, scrollMinX, scrollMaxX);
        scrollStep = 3;
        scrollTargetY = 0;
        scrollY = 0;
        scrollMinY = 0;
        scrollMaxY = 27;
        messageOffsetY = 0;
        shakeTimer = 0;
        shakeY = 0;
        shakeX = 0;
    }

    /**
     * Moves each cloud by its speed; one that leaves the sky band respawns as a new random cloud
     * on the upwind side, moving with the wind.
     */
    public final void updateClouds() {
        for (int i = 0; i < cloudTypes.length; i++) {
            cloudX[i] += cloudSpeed[i];
            if (cloudX[i] < -GameMidlet.spriteTable[cloudTypes[i] * 10 + 4] * 100
                    || cloudX[i] > (screenWidth + screenWidth / 8 + GameMidlet.spriteTable[cloudTypes[i] * 10 + 4]) * 100) {
                cloudTypes[i] = (short) (15 + GameMidlet.randomInt(3));
                cloudSpeed[i] = (byte) (GameMidlet.randomRange(-30, 30) + windDir);
                // A zero speed would keep the cloud in place, so it becomes 50 before the wind's
                // sign is applied.
                if (cloudSpeed[i] == 0) {
                    cloudSpeed[i] = 50;
                }
                cloudSpeed[i] = (byte) (Math.abs(cloudSpeed[i]) * sign(windDir));
                if (cloudSpeed[i] > 0) {
                    cloudX[i] = (short) (-GameMidlet.spriteTable[cloudTypes[i] * 10 + 4] * 100);
                } else {
                    cloudX[i] = (short) ((screenWidth + screenWidth / 8 + GameMidlet.spriteTable[cloudTypes[i] * 10 + 4]) * 100);
                }
            }
        }
    }

    /**
     * Each tick picks a random offset within ±shakeTimer; the timer drops every second frame, so a
     * shake of 4 lasts about 8 ticks.
     */
    public final void updateShake() {
        if (shakeTimer > 0) {
            shakeX = GameMidlet.randomRange(-shakeTimer, shakeTimer);
            shakeY = GameMidlet.randomRange(-shakeTimer, shakeTimer);
            if (frameCount % 2 == 0) {
                shakeTimer--;
                return;
            }
        } else {
            shakeY = 0;
            shakeX = 0;
        }
    }

    /**
     * Fills the sky with sprite 0 tiles and ends with one row of sprite 1 above the ground band;
     * spriteTable[14], [15] and [5] are the width and height entries of sprites 1 and 0.
     */
    public final void drawGroundTiles(Graphics g) {
        short width = GameMidlet.spriteTable[14];
        for (int i = 0; i < screenWidth; i += width) {
            for (int j = 0; j < screenHeight - 54 - GameMidlet.spriteTable[15] - 32; j += GameMidlet.spriteTable[5]) {
                GameMidlet.drawSprite(g, i, j, 0, 0);
            }
            GameMidlet.drawSprite(g, i, screenHeight - 54 - GameMidlet.spriteTable[15] - 32, 1, 0);
        }
    }

    /**
     * Distant strip drawn from row 0 of the ground map, 32 px above the world's bottom line.
     */
    public final void drawGroundMap(Graphics g) {
        for (int i = 0; i < groundMap.length; i++) {
            if (i * 16 < scrollX + screenWidth) {
                GameMidlet.drawSprite(g, i * 16, screenHeight - 54 - 32, groundTileset, groundMap[i][0]);
            }
        }
    }

    /**
     * One cloud per 32-px band starting 10 px down; x is stored in hundredths.
     */
    public final void drawClouds(Graphics g) {
        for (int i = 0; i < cloudTypes.length; i++) {
            GameMidlet.drawSprite(g, cloudX[i] / 100, i * 16 * 2 + 10, cloudTypes[i], 0);
        }
    }

    /**
     * Animated strip: cells that are not -1 draw from tileset column 1 (lower row) or 0 (upper
     * row), moving down a tile row every 500 or 400 ms; column 5 at 1000 ms uses row (5 + 2) % 3 =
     * 1, frame 1 + 16 = 17.
     */
    public final void drawLowerTiles(Graphics g) {
        for (int i = scrollX / 16; i <= (scrollX + screenWidth) / 16; i++) {
            if (lowerMap[i][1] != -1) {
                GameMidlet.drawSprite(g, i * 16, screenHeight - 54 - 16, lowerTileset, 1 + (i + elapsedMillis / 500) % 3 * 16);
            }
            if (lowerMap[i][0] != -1) {
                GameMidlet.drawSprite(g, i * 16, screenHeight - 54 - 32, lowerTileset, 0 + (i + elapsedMillis / 400) % 3 * 16);
            }
        }
    }

    /**
     * Draws the two middle rows bottom up, row 1 on the base line and row 0 above it, over the
     * visible columns only.
     */
    public final void drawMiddleTiles(Graphics g) {
        for (int i = scrollX / 16; i <= (scrollX + screenWidth) / 16; i++) {
            for (int j = 0; j < 2; j++) {
                short tileId;
                if ((tileId = middleMap[i][1 - j]) != -1) {
                    GameMidlet.drawSprite(g, i * 16, screenHeight - 54 - 16 * (j + 1), middleTileset, tileId);
                }
            }
        }
    }

    /**
     * Stacks each column's upper tiles upward from the base line, the last row lowest.
     */
    public final void drawUpperTiles(Graphics g) {
        for (int i = scrollX / 16; i <= (scrollX + screenWidth) / 16; i++) {
            for (int j = upperMap[i].length - 1; j >= 0; j--) {
                GameMidlet.drawSprite(g, i * 16, screenHeight - 54 - (upperMap[i].length - j - 1) * 16, upperTileset, upperMap[i][j]);
            }
        }
    }

    /**
     * Composes the world: sky, parallax ground and clouds, then the scrolled layers with units and
     * effects from back to front, then the HUD. Each layer has its own try so one failing layer
     * does not stop the others, and every translate is undone before the HUD.
     */
    public final void drawWorld(Graphics g) {
        g.translate(shakeX, scrollY + shakeY);
        try {
            try {
                drawGroundTiles(g);
            } catch (Exception e) {
            }
            try {
                // Parallax: the ground strip moves groundMap.length / upperMap.length times as far
                // as the camera.
                g.translate(-scrollX * groundMap.length / upperMap.length, 0);
                drawGroundMap(g);
                g.translate(scrollX * groundMap.length / upperMap.length, 0);
            } catch (Exception ex) {
            }
            try {
                // Clouds span screenWidth * 9/8 while the camera crosses the level width, so they
                // move by that ratio.
                g.translate(-scrollX * (screenWidth + screenWidth / 8) / (upperMap.length * 16), 0);
                drawClouds(g);
                g.translate(scrollX * (screenWidth + screenWidth / 8) / (upperMap.length * 16), 0);
            } catch (Exception ex) {
            }
            g.translate(-scrollX, 0);
            try {
                drawLowerTiles(g);
            } catch (Exception e) {
            }
            try {
                drawMiddleTiles(g);
            } catch (Exception ex) {
            }
            // Unit drawing is split into layers around the tiles; the indices returned by drawBack
            // and drawMiddle are passed to the next layer call.
            Unit.prepareDraw();
        } catch (Exception e) {
        }
        try {
            Unit.drawShadows(g, scrollX, scrollX + screenWidth);
            int backIndex = Unit.drawBack(g, scrollX, scrollX + screenWidth);
            // During a wave the cars and back-layer effects take the dust's place.
            if (waveActive) {
                drawWave(g);
                drawEffects(g, false);
            } else {
                drawDust(g);
            }
            int middleIndex = Unit.drawMiddle(g, scrollX, scrollX + screenWidth, backIndex);
            drawUpperTiles(g);
            Unit.drawFront(g, scrollX, scrollX + screenWidth, middleIndex);
            // Towers are drawn by TowerManager only while placing (mode 3).
            if (screenMode == 3) {
                TowerManager.draw(g, scrollX, scrollX + screenWidth + 32);
            }
        } catch (Exception e) {
        }
        try {
            drawEffects(g, true);
        } catch (Exception e) {
        }
        try {
            drawBanners(g);
        } catch (Exception e) {
        }
        // Undoes scrollX and then the shake and vertical offsets so the HUD is drawn in screen
        // coordinates.
        g.translate(scrollX, 0);
        g.translate(-shakeX, -scrollY - shakeY);
        try {
            drawHud(g);
            drawMessage(g);
        } catch (Exception e) {
        }
    }

    /**
     * Covers the rectangle with copies of a sprite, stepped by its width and height entries.
     */
    public static final void drawTiledRegion(Graphics g, int tileId, int x, int y, int right, int bottom) {
        for (int i = y; i < bottom; i += GameMidlet.spriteTable[tileId * 10 + 5]) {
            for (int j = x; j < right; j += GameMidlet.spriteTable[tileId * 10 + 4]) {
                GameMidlet.drawSprite(g, j, i, tileId, 0);
            }
        }
    }

    /**
     * Reads level from "/data": two length-prefixed shared tables, read once and skipped later, a
     * header short, the level count, then one length-prefixed block per level skipped until the
     * wanted one. Any failure, an out-of-range level included, is caught and leaves the maps
     * released.
     */
    private final void loadLevel(int level) {
        drawBusy = true;
        releaseMaps();
        try {
            levelStream = new DataInputStream(getClass().getResourceAsStream("/data"));
            if (Unit.types == null) {
                readBuildingTable(levelStream);
            } else {
                short sk = levelStream.readShort();
                levelStream.skip(sk);
            }
            if (Unit.stats == null) {
                readUnitTable(levelStream);
            } else {
                short sk = levelStream.readShort();
                levelStream.skip(sk);
            }
            levelStream.readShort();
            short levelCount = levelStream.readShort();
            if (levelCount - 1 < level) {
                throw new Exception("Invalid Level Selected!");
            }
            for (int i = 0; i < level; i++) {
                short sk = levelStream.readShort();
                levelStream.skip(sk);
            }
            readMaps(levelStream);
            readBuildings(levelStream);
            readScript(levelStream);
            levelStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the unit type table: per type nine shorts into slots 0..3 and 5..9, slot 4 staying 0,
     * then two (x, y) byte lists for shapes and baseShapes.
     */
    private final void readBuildingTable(DataInputStream stream) {
        try {
            stream.readShort();
            short count = stream.readShort();
            Unit.types = new short[count][];
            Unit.shapes = new byte[count][];
            Unit.baseShapes = new byte[count][];
            for (int i = 0; i < count; i++) {
                Unit.types[i] = new short[10];
                Unit.types[i][0] = stream.readShort();
                Unit.types[i][1] = stream.readShort();
                Unit.types[i][2] = stream.readShort();
                Unit.types[i][3] = stream.readShort();
                Unit.types[i][5] = stream.readShort();
                Unit.types[i][6] = stream.readShort();
                Unit.types[i][7] = stream.readShort();
                Unit.types[i][8] = stream.readShort();
                Unit.types[i][9] = stream.readShort();
                byte b = stream.readByte();
                Unit.shapes[i] = new byte[b * 2];
                stream.readFully(Unit.shapes[i]);
                b = stream.readByte();
                Unit.baseShapes[i] = new byte[b * 2];
                stream.readFully(Unit.baseShapes[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads per-unit stats, 14 shorts each, and a name string id; stats[n][0] is what setBuildKind
     * charges.
     */
    private final void readUnitTable(DataInputStream stream) {
        try {
            stream.readShort();
            short count = stream.readShort();
            Unit.stats = new short[count][];
            Unit.nameIds = new int[count];
            for (int i = 0; i < count; i++) {
                Unit.stats[i] = new short[14];
                Unit.stats[i][0] = stream.readShort();
                Unit.stats[i][1] = stream.readShort();
                Unit.stats[i][2] = stream.readShort();
                Unit.stats[i][3] = stream.readShort();
                Unit.stats[i][4] = stream.readShort();
                Unit.stats[i][5] = stream.readShort();
                Unit.stats[i][6] = stream.readShort();
                Unit.stats[i][7] = stream.readShort();
                Unit.stats[i][8] = stream.readShort();
                Unit.stats[i][9] = stream.readShort();
                Unit.stats[i][10] = stream.readShort();
                Unit.stats[i][11] = stream.readShort();
                Unit.stats[i][12] = stream.readShort();
                Unit.stats[i][13] = stream.readShort();
                Unit.nameIds[i] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the four maps in the order ground, lower, middle, upper, each as width, height,
     * tileset and run-length data, then seeds the clouds and sizes buildings to the upper map's
     * columns.
     */
    private final void readMaps(DataInputStream stream) {
        try {
            stream.readShort();
            stream.readByte();
            groundMapWidth = stream.readShort();
            groundMapHeight = stream.readShort();
            groundTileset = stream.readShort();
            groundMap = readMap(stream, groundMapWidth, groundMapHeight);
            groundMapHeight = groundMap[0].length;
            lowerMapWidth = stream.readShort();
            lowerMapHeight = stream.readShort();
            lowerTileset = stream.readShort();
            lowerMap = readMap(stream, lowerMapWidth, lowerMapHeight);
            lowerMapHeight = lowerMap[0].length;
            middleMapWidth = stream.readShort();
            middleMapHeight = stream.readShort();
            middleTileset = stream.readShort();
            middleMap = readMap(stream, middleMapWidth, middleMapHeight);
            middleMapHeight = middleMap[0].length;
            // tile indices become (column | row << 4) within the tileset
            short width = GameMidlet.spriteTable[middleTileset * 10 + 1];
            // With a tileset 5 tiles wide (entry 1), tile 12 becomes 12 % 5 | 12 / 5 << 4 = 2 | 32
            // = 34.
            for (int i = 0; i < middleMap.length; i++) {
                for (int j = 0; j < middleMap[i].length; j++) {
                    if (middleMap[i][j] != -1) {
                        middleMap[i][j] = (byte) (middleMap[i][j] % width << 0 | middleMap[i][j] / width << 4);
                    }
                }
            }
            upperMapWidth = stream.readShort();
            upperMapHeight = stream.readShort();
            upperTileset = stream.readShort();
            upperMap = readMap(stream, upperMapWidth, upperMapHeight);
            upperMapHeight = upperMap[0].length;
            // Upper tiles get the same column | row << 4 form.
            short upperWidth = GameMidlet.spriteTable[upperTileset * 10 + 1];
            for (int i = 0; i < upperMap.length; i++) {
                for (int j = 0; j < upperMap[i].length; j++) {
                    if (upperMap[i][j] != -1) {
                        upperMap[i][j] = (byte) (upperMap[i][j] % upperWidth << 0 | upperMap[i][j] / upperWidth << 4);
                    }
                }
            }
        } catch (Exception ex) {
        }
        try {
            // Cloud arrays are sized once from the screen height, one per 32 px of sky: a 320 px
            // screen gets (320 - 112) / 32 = 6.
            if (cloudTypes == null) {
                int count;
                cloudTypes = new short[count = (screenHeight - 54 - 48 - 10) / 32];
                cloudX = new short[count];
                cloudSpeed = new byte[count];
            }
            // New wind each level; clouds start spread across the sky width with speeds of the
            // wind's sign.
            windDir = (short) GameMidlet.randomRange(-20, 20);
            if (windDir == 0) {
                windDir = 1;
            }
            for (int i = 0; i < cloudTypes.length; i++) {
                cloudTypes[i] = (short) (15 + GameMidlet.randomInt(3));
                cloudSpeed[i] = (byte) (GameMidlet.randomRange(-30, 30) + windDir);
                if (cloudSpeed[i] == 0) {
                    cloudSpeed[i] = 1;
                }
                cloudSpeed[i] = (byte) (Math.abs(cloudSpeed[i]) * sign(windDir));
                cloudX[i] = (short) (GameMidlet.randomInt(screenWidth + screenWidth / 8) * 100);
            }
        } catch (Exception e) {
        }
        try {
            // One building slot per upper-map column.
            buildings = new Unit[upperMap.length];
        } catch (Exception e) {
        }
    }

    // Run-length encoded map: values <= 1 are stored negated, larger values are a repeat count followed by the tile
    private final byte[][] readMap(DataInputStream stream, int columns, int rows) {
        // Expects marker byte 5, then the number of rows to drop from rows; a wrong marker returns
        // null.
        byte[][] map = null;
        try {
            if (stream.readByte() != 5) {
                return null;
            }
            int rowCount = rows - stream.readByte();
            map = new byte[columns][rowCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columns; col++) {
                    byte b;
                    // Single cells are stored negated: 1 reads as -1 (empty) and -3 as tile 3.
                    if ((b = stream.readByte()) <= 1) {
                        map[col][row] = (byte) -b;
                    } else {
                        // A run continues across the row end: with 10 columns, a run of 4 at
                        // column 8 fills columns 8 and 9 of this row and 0 and 1 of the next, and
                        // reading resumes at column 2.
                        byte tile = stream.readByte();
                        int row2 = row;
                        int col2 = col;
                        for (int n = 0; n < b; n++) {
                            row2 = row + (col + n) / columns;
                            col2 = (col + n) % columns;
                            map[col2][row2] = tile;
                        }
                        row = row2;
                        col = col2;
                    }
                }
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Spawns each listed building at its tile position; buildings of kind 5 (low three flag bits)
     * set the ground row and filler type and claim their column in buildings.
     */
    private final void readBuildings(DataInputStream stream) {
        try {
            short n = stream.readShort();
            for (int i = 0; i < n; i++) {
                byte bID = stream.readByte();
                byte bX = stream.readByte();
                byte bY = stream.readByte();
                // Positions are tiles converted to pixels; every building is spawned, but only
                // kind 5 ones enter the buildings row.
                Unit u = new Unit(bID, bX * 16, bY * 16, false);
                u.spawn();
                if ((Unit.types[bID][0] & 7) == 5) {
                    Unit.groundRow = bY;
                    Unit.fillerType = bID;
                    buildings[bX] = u;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the number of scripts, then each as a length-prefixed byte array; a count of 0 or less
     * leaves no scripts.
     */
    private final void readScript(DataInputStream stream) {
        try {
            byte b = stream.readByte();
            if (b > 0) {
                scriptData = new byte[b][];
                for (int i = 0; i < b; i++) {
                    short len = stream.readShort();
                    scriptData[i] = new byte[len];
                    stream.readFully(scriptData[i]);
                }
            } else {
                scriptData = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the level and clears units and towers before new maps are read.
     */
    public final void releaseMaps() {
        groundMap = null;
        lowerMap = null;
        middleMap = null;
        upperMap = null;
        buildings = null;
        Unit.clearAll();
        TowerManager.clear();
    }

    /**
     * Fills at most two gaps per call with the filler type, the leftmost and the rightmost beyond
     * it; true only when no gap was found. Slots [A, -, B, -, -] get 1 and 4 filled, then 3, and
     * the third call returns true. Without a filler type it returns false.
     */
    public final boolean fillBuildingSlots() {
        if (Unit.fillerType == -1) {
            return false;
        }
        boolean filled = true;
        int i;
        for (i = 0; i < buildings.length; i++) {
            if (buildings[i] == null) {
                buildings[i] = new Unit(Unit.fillerType, i * 16, Unit.groundRow * 16, false);
                buildings[i].spawn();
                filled = false;
                break;
            }
        }
        for (int j = buildings.length - 1; j > i; j--) {
            if (buildings[j] == null) {
                buildings[j] = new Unit(Unit.fillerType, j * 16, Unit.groundRow * 16, false);
                buildings[j].spawn();
                filled = false;
                break;
            }
        }
        return filled;
    }

    /**
     * Draws the HUD for screenMode: mode 0 letterboxes the world, mode 7 shows the result panel,
     * and the rest show the slot bar, corner pieces, icons, gold and time bar.
     */
    public final void drawHud(Graphics g) {
        switch (screenMode) {
            case 0:
                g.setColor(0);
                // Black bands above the world and over the 54 px bar area, following the vertical
                // scroll.
                g.fillRect(0, 0, screenWidth, scrollY + shakeY);
                g.fillRect(0, screenHeight - 54 + scrollY + shakeY, screenWidth, 54 - scrollY);
                return;
            case 7:
                initSparkles(screenWidth, screenHeight);
                // Panel body from fadeY down, a one-pixel top line, sparkles just below it, and
                // the bottom bar.
                drawTiledRegion(g, 129, 0, fadeY, screenWidth, screenHeight);
                drawTiledRegion(g, 128, 0, fadeY, screenWidth, fadeY + 1);
                drawSparkles(g, 0, fadeY + 5);
                drawTiledRegion(g, 128, 0, screenHeight - GameMidlet.spriteTable[1285], screenWidth, screenHeight);
                // Soft-key labels are held back for the first second of states 103 and 113.
                if (state != 113 && state != 103 || elapsedMillis - stateStartTick > 1000) {
                    if (leftSoftKey != -1) {
                        GameMidlet.drawSprite(g, GameMidlet.spriteTable[1274], screenHeight, 127, leftSoftKey);
                    }
                    if (rightSoftKey != -1) {
                        GameMidlet.drawSprite(g, screenWidth - GameMidlet.spriteTable[1274] * 2, screenHeight, 127, rightSoftKey);
                        return;
                    }
                }
                break;
            default:
                initSparkles(screenWidth, 49);
                // Icons, gold and time bar are drawn over the strip.
                drawSlots(g);
                GameMidlet.drawSprite(g, 0, 0, 130, 1);
                GameMidlet.drawSprite(g, screenWidth - GameMidlet.spriteTable[1304], 0, 130, 0);
                drawIcons(g);
                drawGoldCounter(g);
                drawTimeBar(g);
                if (screenMode != 4) {
                    drawCursorSprite(g);
                }
                break;
        }
    }

    /**
     * Per-tick HUD animation: strip, icons and panel ease toward rest, the gold counter closes in
     * on gold, and outside mode 0 the cursor moves and its bounds are checked.
     */
    public final void updateCursorPosition() {
        // Sparkles drift by half of this tick's strip movement.
        moveSparkles(-(menuOffset - menuOffset * 80 / 100) / 2, 0);
        respawnSparkles();
        menuOffset = menuOffset * 80 / 100;
        iconSlide = iconSlide * 8 / 10;
        previousIconSlide = previousIconSlide * 8 / 10;
        fadeY = fadeY * 80 / 100;
        int diff;
        if ((diff = gold - displayedGold) != 0) {
            if (frameCount % 4 == 0) {
                animFrame++;
                animFrame %= 4;
            }
            // The counter keeps 95% of the gap each tick, rounding toward zero, so it lands
            // exactly on gold: a gap of 1000 becomes 950, and once under 20 it shrinks by exactly
            // 1 per tick.
            int step = diff * 95 / 100;
            displayedGold = gold - step;
        } else if (animFrame != 0 && frameCount % 4 == 0) {
            animFrame++;
            animFrame %= 4;
        }
        if (screenMode != 0) {
            moveCursor();
            checkCursorBounds();
        }
    }

    /**
     * Fills the slot bar with list kind 1 or 2 and marks each slot affordable or not against
     * current gold.
     */
    public final void setBuildKind(int kind) {
        if (kind == buildKind) {
            return;
        }
        // a negated kind rebuilds the current list without switching
        if (kind != -buildKind) {
            buildKind = kind;
            int tmp = selectedSlot;
            selectedSlot = savedSelectedSlot;
            savedSelectedSlot = tmp;
        }
        switch (buildKind) {
            case 1:
                slotCount = 0;
                for (int i = 0; i < Unit.types.length; i++) {
                    // Listed unit types need both flag 0x400, set by script opcode 19, and 0x800.
                    if ((Unit.types[i][0] & 0xc00) == 0xc00) {
                        slotSprites[slotCount] = Unit.types[i][1];
                        slotFrames[slotCount] = (short) Math.max(0, Unit.types[i][3]);
                        // Cost from the type's stats row, or 200 when it has none.
                        slotCosts[slotCount] = Unit.types[i][8] >= 0 ? Unit.stats[Unit.types[i][8]][0] : 200;
                        if (gold >= slotCosts[slotCount]) {
                            slotStates[slotCount] = -1;
                        } else {
                            slotStates[slotCount] = 0;
                        }
                        slotIndices[slotCount] = (short) i;
                        slotCount++;
                    }
                }
                break;
            case 2:
                // Tower list: two fixed entries at 200 and 350 gold whose affordable state equals
                // their selectedTower value.
                for (int i = 0; i < 64; i++) {
                    slotSprites[i] = -1;
                    slotStates[i] = 0;
                }
                slotCount = 2;
                slotSprites[0] = 135;
                slotFrames[0] = 0;
                slotStates[0] = (byte) (gold >= 200 ? -2 : 0);
                slotIndices[0] = -2;
                slotCosts[0] = 200;
                slotSprites[1] = 136;
                slotFrames[1] = 0;
                slotStates[1] = (byte) (gold >= 350 ? -3 : 0);
                slotIndices[1] = -3;
                slotCosts[1] = 350;
                break;
            default:
                break;
        }
        // With an empty list the selection returns to the first slot.
        if (slotCount == 0) {
            selectedSlot = 0;
        }
    }

    /**
     * Starts the icon swap: the old icon slides out by sprite 132's height and the new one in from
     * its width plus 3.
     */
    private final void setLeftIcon(int icon) {
        if (leftIcon == icon) {
            return;
        }
        previousLeftIcon = leftIcon;
        previousIconSlide = GameMidlet.spriteTable[1325];
        leftIcon = (short) icon;
        iconSlide = GameMidlet.spriteTable[1324] + 3;
    }

    /**
     * Switches HUD mode: picks the left icon, remembers the old mode and does per-mode setup;
     * lastActionTick is stamped so the name ticker waits another second.
     */
    private final void setScreenMode(int mode) {
        lastActionTick = elapsedMillis;
        switch (mode) {
            case 3:
                Unit.clearHighlight();
                // fall through
            case 1:
                setLeftIcon(16384);
                break;
            case 2:
                setLeftIcon(16385);
                break;
            case 4:
            case 5:
            case 6:
                setLeftIcon(-1);
                break;
            default:
                break;
        }
        // previousMode is recorded before switching, so a popup knows where to return.
        previousMode = screenMode;
        screenMode = mode;
        switch (screenMode) {
            case 0:
                scrollTargetY = scrollMaxY;
                break;
            case 1:
                // Entering the slot bar releases a tutorial wait on opcode 49.
                if (scriptFlag == 49) {
                    scriptFlag = 0;
                    return;
                }
                break;
            case 2:
            case 3:
                // Coming up from the bar, the cursor starts one tile above it, over the selected
                // slot.
                if (cursorY > screenHeight - 54) {
                    cursorX = screenWidth / 2 + menuOffset;
                    cursorY -= 16;
                }
                snapCursor();
                return;
            case 4:
                leftSoftKey = 16384;
                rightSoftKey = -1;
                return;
            case 6:
                // Shows popup text 7; confirming in this mode empties the timer so the wave
                // starts.
                showPopup(7);
                leftSoftKey = 16384;
                rightSoftKey = 16385;
                snapCursor();
                return;
            case 7:
                // The panel starts below the screen and slides up.
                fadeY = screenHeight;
                leftSoftKey = 16384;
                rightSoftKey = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Routes keys by screenMode; nothing happens while scripts have disabled input.
     */
    public final void handleMenuInput() {
        if (!inputEnabled) {
            return;
        }
        switch (screenMode) {
            case 0:
                // Mode 0: repeating left and right pan 15 px per frame, and up and down scroll any
                // popup text.
                if (isKeyTapped(25)) {
                    scrollX -= 15;
                }
                if (isKeyTapped(30)) {
                    scrollX += 15;
                }
                if (menuList != null) {
                    if (isKeyTapped(20)) {
                        setTextBoxScroll(menuList, 0, 2);
                    } else if (isKeyTapped(15)) {
                        setTextBoxScroll(menuList, 0, -2);
                    } else {
                        setTextBoxScroll(menuList, 0, 0);
                    }
                }
                scrollX = clampRange(scrollX, scrollMinX, scrollMaxX);
                return;
            case 1:
                if (!inputEnabled) {
                    return;
                }
                // Action 40 asks to end the build phase; 45 or up leaves the bar for the free
                // cursor.
                if (isKeyTapped(40)) {
                    setScreenMode(6);
                }
                if (isKeyTapped(45)) {
                    setBuildKind(1);
                    setScreenMode(2);
                }
                if (isKeyTapped(15)) {
                    // Integer.MAX_VALUE puts the cursor below the bar, so setScreenMode lifts it
                    // and snapCursor's clamp leaves it exactly at the bar's top edge, screenHeight
                    // - 54.
                    cursorY = Integer.MAX_VALUE;
                    setBuildKind(1);
                    setScreenMode(2);
                }
                // Left and right step the selection one slot and start the strip sliding 52 px.
                if (isKeyTapped(36) && selectedSlot > 0) {
                    menuOffset -= 52;
                    selectedSlot--;
                    lastActionTick = elapsedMillis;
                }
                if (isKeyTapped(37) && selectedSlot < slotCount - 1) {
                    menuOffset += 52;
                    selectedSlot++;
                    lastActionTick = elapsedMillis;
                }
                if (isKeyTapped(35) && slotCount > 0) {
                    // Fire on an affordable slot: a tower switches the bar back to units and keeps
                    // the tower kind in selectedTower; a unit enters placement. State 0 slots do
                    // nothing.
                    switch (slotStates[selectedSlot]) {
                        case -3:
                        case -2:
                            selectedTower = slotIndices[selectedSlot];
                            setScreenMode(3);
                            setBuildKind(1);
                            if (scriptFlag == 52) {
                                scriptFlag = 0;
                            }
                            break;
                        case -1:
                            setScreenMode(3);
                            selectedTower = slotIndices[selectedSlot];
                            if (scriptFlag == 50) {
                                scriptFlag = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (!inputEnabled) {
                    return;
                }
                // Free cursor: 45 switches to the tower list and opens the bar; fire returns to
                // the bar.
                if (isKeyTapped(40)) {
                    setScreenMode(6);
                }
                if (isKeyTapped(45)) {
                    setBuildKind(2);
                    setScreenMode(1);
                }
                updateCursorMotion();
                if (isKeyTapped(35) && slotCount > 0) {
                    setScreenMode(1);
                }
                break;
            case 3:
                if (!inputEnabled) {
                    return;
                }
                if (isKeyTapped(40)) {
                    setScreenMode(6);
                }
                if (isKeyTapped(45)) {
                    setBuildKind(1);
                    setScreenMode(2);
                }
                if (selectedTower >= 0) {
                    // Actions 38 and 39 cycle the unit being placed through Unit.nextType.
                    if (isKeyTapped(38)) {
                        selectedTower = Unit.nextType(selectedTower, true);
                    } else if (isKeyTapped(39)) {
                        selectedTower = Unit.nextType(selectedTower, false);
                    }
                }
                updateCursorMotion();
                if (isKeyTapped(35)) {
                    // Fire builds at the cursor for the selection's cost, then refreshes
                    // affordability with setBuildKind(-buildKind); sound 7 marks a spot where
                    // canPlace is false.
                    switch (selectedTower) {
                        case -3:
                            // The 350-gold tower needs no spot check; moveCursor always reports it
                            // placeable.
                            if (gold >= 350) {
                                Unit.clearHighlight();
                                TowerManager.place(cursorX + scrollX, cursorY, true);
                                setScreenMode(2);
                                if (scriptFlag == 53) {
                                    scriptFlag = 0;
                                }
                                gold -= 350;
                                setBuildKind(-buildKind);
                                return;
                            }
                            break;
                        case -2:
                            canPlace = TowerManager.canPlace(cursorX + scrollX, cursorY);
                            if (canPlace) {
                                if (gold >= 200) {
                                    TowerManager.place(cursorX + scrollX, cursorY, false);
                                    setScreenMode(2);
                                    if (scriptFlag == 53) {
                                        scriptFlag = 0;
                                    }
                                    gold -= 200;
                                    setBuildKind(-buildKind);
                                }
                                if (GameMidlet.isSoundOn(2)) {
                                    GameMidlet.playSound(13);
                                    return;
                                }
                                break;
                            }
                            if (GameMidlet.isSoundOn(2)) {
                                GameMidlet.playSound(7);
                                return;
                            }
                            break;
                        default:
                            // Units are tested and spawned in world coordinates: x plus the
                            // camera, y relative to the 192 px world (12 rows of 16) standing on
                            // the bar.
                            canPlace = Unit.canPlace(selectedTower, cursorX + scrollX, cursorY - (screenHeight - 54 - 192));
                            if (canPlace) {
                                if (gold >= (Unit.types[selectedTower][8] >= 0 ? Unit.stats[Unit.types[selectedTower][8]][0] : 200)) {
                                    Unit unit = new Unit(selectedTower, cursorX + scrollX, cursorY - (screenHeight - 54 - 192), true);
                                    unit.spawn();
                                    // After a unit is placed the cursor moves one tile right and
                                    // the bar returns.
                                    cursorX += 16;
                                    setScreenMode(1);
                                    if (scriptFlag == 51) {
                                        scriptFlag = 0;
                                    }
                                    // Cost by the same rule as setBuildKind: the stats row's first
                                    // value, or 200.
                                    gold -= Unit.types[selectedTower][8] >= 0 ? Unit.stats[Unit.types[selectedTower][8]][0] : 200;
                                    setBuildKind(-buildKind);
                                    if (GameMidlet.isSoundOn(2)) {
                                        GameMidlet.playSound(13);
                                        return;
                                    }
                                }
                                break;
                            }
                            if (GameMidlet.isSoundOn(2)) {
                                GameMidlet.playSound(7);
                                return;
                            }
                            break;
                    }
                }
                break;
            case 4:
                // Popup: confirm or cancel records the answer, releases a wait on opcode 55, and
                // leaves for nextMode, or previousMode when negative.
                if (isKeyTapped(45) || isKeyTapped(35)) {
                    if (scriptFlag == 55) {
                        scriptFlag = 0;
                    }
                    popupConfirmed = true;
                    if (nextMode >= 0) {
                        setScreenMode(nextMode);
                    } else {
                        setScreenMode(previousMode);
                    }
                }
                if (isKeyTapped(50)) {
                    if (scriptFlag == 55) {
                        scriptFlag = 0;
                    }
                    popupConfirmed = false;
                    if (nextMode >= 0) {
                        setScreenMode(nextMode);
                    } else {
                        setScreenMode(previousMode);
                    }
                }
                if (isKeyTapped(20)) {
                    setTextBoxScroll(menuList, 0, 2);
                    return;
                }
                if (isKeyTapped(15)) {
                    setTextBoxScroll(menuList, 0, -2);
                    return;
                }
                setTextBoxScroll(menuList, 0, 0);
                return;
            case 5:
                // Cursor on the time bar: fire asks to end building; down or right leave the
                // region, placing the cursor just below or just right of the three bar sprites.
                if (isKeyTapped(35)) {
                    setScreenMode(6);
                }
                if (isKeyTapped(20)) {
                    setScreenMode(2);
                    cursorX = 21;
                    cursorY = 37 + GameMidlet.spriteTable[1455];
                    snapCursor();
                }
                if (isKeyTapped(30)) {
                    setScreenMode(2);
                    cursorX = 5 + (GameMidlet.spriteTable[1464] + GameMidlet.spriteTable[1454] + GameMidlet.spriteTable[1474]);
                    cursorY = 21;
                    snapCursor();
                    return;
                }
                break;
            case 6:
                // End-of-build popup: confirm moves the remaining time into timeSaved and empties
                // the timer so updateWave starts; cancel returns the cursor to screen centre.
                if (isKeyTapped(45) || isKeyTapped(35)) {
                    timeSaved = timeLeft;
                    timeLeft = 0;
                }
                if (isKeyTapped(50)) {
                    // Cancelling clears both icons before returning to the free cursor.
                    leftIcon = -1;
                    previousLeftIcon = -1;
                    setScreenMode(2);
                    cursorY = screenHeight / 2;
                    cursorX = screenWidth / 2;
                    snapCursor();
                }
                if (isKeyTapped(20)) {
                    setTextBoxScroll(menuList, 0, 2);
                    return;
                }
                if (isKeyTapped(15)) {
                    setTextBoxScroll(menuList, 0, -2);
                    return;
                }
                setTextBoxScroll(menuList, 0, 0);
                return;
            case 7:
                if (menuList != null) {
                    if (isKeyTapped(20)) {
                        setTextBoxScroll(menuList, 0, 2);
                        return;
                    }
                    if (isKeyTapped(15)) {
                        setTextBoxScroll(menuList, 0, -2);
                        return;
                    }
                    setTextBoxScroll(menuList, 0, 0);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Counts frames per held direction in stepX and stepY, restarting from the other sign when the
     * direction reverses; holding right for six frames leaves stepX at 6.
     */
    private final void updateCursorMotion() {
        movingY = false;
        movingX = false;
        if (isKeyTapped(25)) {
            if (stepX > 0) {
                stepX *= -1;
            }
            stepX--;
            movingX = true;
        }
        if (isKeyTapped(30)) {
            if (stepX < 0) {
                stepX *= -1;
            }
            stepX++;
            movingX = true;
        }
        if (isKeyTapped(15)) {
            if (stepY > 0) {
                stepY *= -1;
            }
            stepY--;
            movingY = true;
        }
        if (isKeyTapped(20)) {
            if (stepY < 0) {
                stepY *= -1;
            }
            stepY++;
            movingY = true;
        }
    }

    // Short presses move the cursor one tile; longer holds glide and then settle on the tile grid
    private final void moveCursor() {
        // Grid lines are world tile edges seen on screen: gridX = floor((cursorX + scrollX % 16) /
        // 16) * 16 - scrollX % 16. With scrollX 37 and cursorX 50 that is 43 (world 80), and a
        // short right press moves to 59 (world 96).
        if (!movingX) {
            if (stepX <= 4 && stepX > 0) {
                cursorX = (cursorX + scrollX % 16) / 16 * 16 - scrollX % 16 + 16;
                stepX = 0;
            } else if (stepX >= -4 && stepX < 0) {
                cursorX = (cursorX + scrollX % 16) / 16 * 16 - scrollX % 16 - 16;
                stepX = 0;
            } else {
                // After a longer hold the cursor glides on at cursorVelX to the next grid line in
                // its direction of travel, then velocity stops.
                stepX = 0;
                int gridX = (cursorX + scrollX % 16) / 16 * 16 - scrollX % 16;
                if (cursorX != gridX) {
                    if (cursorX < gridX) {
                        cursorX += cursorVelX;
                        if (cursorVelX > 0) {
                            if (cursorX > gridX) {
                                cursorX = gridX;
                            }
                        } else {
                            gridX -= 16;
                            if (cursorX < gridX) {
                                cursorX = gridX;
                            }
                        }
                    } else {
                        cursorX += cursorVelX;
                        if (cursorVelX > 0) {
                            gridX += 16;
                            if (cursorX > gridX) {
                                cursorX = gridX;
                            }
                        } else if (cursorX < gridX) {
                            cursorX = gridX;
                        }
                    }
                } else {
                    cursorVelX = 0;
                }
            }
        } else {
            // Held for more than four frames, the cursor moves 8 px per tick; shorter holds wait
            // for release.
            if (stepX > 4) {
                cursorVelX = 8;
            }
            if (stepX < -4) {
                cursorVelX = -8;
            }
            cursorX += cursorVelX;
        }
        // Rows line up with the top of the bar: gridY = floor(cursorY / 16) * 16 + (screenHeight -
        // 54) % 16, so on a 320 px screen the offset is 10 and cursorY 100 snaps to 106.
        if (!movingY) {
            if (stepY <= 4 && stepY > 0) {
                cursorY = cursorY / 16 * 16 + (screenHeight - 54) % 16 + 16;
                stepY = 0;
            } else if (stepY >= -4 && stepY < 0) {
                cursorY = cursorY / 16 * 16 + (screenHeight - 54) % 16 - 16;
                stepY = 0;
            } else {
                stepY = 0;
                int gridY = cursorY / 16 * 16 + (screenHeight - 54) % 16;
                if (cursorY != gridY) {
                    if (cursorY < gridY) {
                        cursorY += cursorVelY;
                        if (cursorVelY > 0) {
                            if (cursorY > gridY) {
                                cursorY = gridY;
                            }
                        } else {
                            gridY -= 16;
                            if (cursorY < gridY) {
                                cursorY = gridY;
                            }
                        }
                    } else {
                        cursorY += cursorVelY;
                        if (cursorVelY > 0) {
                            gridY += 16;
                            if (cursorY > gridY) {
                                cursorY = gridY;
                            }
                        } else if (cursorY < gridY) {
                            cursorY = gridY;
                        }
                    }
                } else {
                    cursorVelY = 0;
                }
            }
        } else {
            if (stepY > 4) {
                cursorVelY = 8;
            }
            if (stepY < -4) {
                cursorVelY = -8;
            }
            cursorY += cursorVelY;
        }
        // Keeps the cursor on screen, then refreshes canPlace for the item being placed.
        cursorX = clampRange(cursorX, 0, screenWidth);
        cursorY = clampRange(cursorY, 0, screenHeight);
        if (screenMode == 3) {
            if (selectedTower == -2) {
                canPlace = TowerManager.canPlace(cursorX + scrollX, cursorY);
                return;
            }
            if (selectedTower != -3) {
                canPlace = Unit.canPlace(selectedTower, cursorX + scrollX, cursorY - (screenHeight - 54 - 192));
                return;
            }
            canPlace = true;
        }
    }

    // Scrolls the view when the cursor gets close to a screen edge
    private final void clampCamera() {
        // Within 20 px of an edge the view and cursor move together by half the remaining margin,
        // at most 5 px, so the cursor stays over the same world spot; cursorX 4 gives 8, capped to
        // 5.
        if (scrollMode == 0) {
            if (scrollX > scrollMinX && cursorX < 20) {
                int shift = clampSymmetric((20 - cursorX) / 2, 5);
                scrollX -= shift;
                cursorX += shift;
            }
            if (scrollX < scrollMaxX && cursorX > screenWidth - 20) {
                int shift = clampSymmetric((screenWidth - 20 - cursorX) / 2, 5);
                scrollX -= shift;
                cursorX += shift;
            }
            scrollX = clampRange(scrollX, scrollMinX, scrollMaxX);
        }
    }

    /**
     * Below the bar's top edge the cursor enters the slot bar and selects the slot under it,
     * rounding by half a slot (21 px) at 52 px spacing; with no slots it stops at the edge. On 240
     * px, cursorX 20 gives dx 100 and (100 + 21) / 52 = 2 slots left of the current one.
     */
    private final void checkCursorBounds() {
        if (screenMode != 0 && screenMode != 7) {
            if (screenMode != 1 && cursorY > screenHeight - 54) {
                if (slotCount > 0) {
                    setScreenMode(1);
                    int dx = screenWidth / 2 - cursorX;
                    int slots = (dx + sign(dx) * 21) / 52;
                    int slot;
                    if ((slot = clampRange(selectedSlot - slots, 0, slotCount - 1)) != selectedSlot) {
                        menuOffset -= slots * 52;
                    }
                    selectedSlot = slot;
                    stepY = 0;
                    stepX = 0;
                    cursorVelY = 0;
                    cursorVelX = 0;
                } else {
                    cursorY = screenHeight - 54;
                }
            }
            // In free mode the cursor over the time-bar sprites switches to mode 5.
            if (screenMode == 2 && 5 < cursorX
                    && 5 + (GameMidlet.spriteTable[1464] + GameMidlet.spriteTable[1454] + GameMidlet.spriteTable[1474]) - 2 > cursorX
                    && 5 < cursorY && 5 + GameMidlet.spriteTable[1455] - 2 > cursorY) {
                setScreenMode(5);
            }
        }
    }

    /**
     * After a second without action, draws the selected slot's name as a ticker between the
     * quarter marks, moving 3 px left per call until it has passed out; an action resets it to
     * start at the three-quarter mark.
     */
    private final void drawSlotInfo(Graphics g) {
        if (slotSprites.length == 0) {
            return;
        }
        if (elapsedMillis - lastActionTick > 1000) {
            switch (buildKind) {
                case 1: {
                    // Units with stats use their name string; others use a string picked by type
                    // kind and by the middle tileset.
                    short type = slotIndices[selectedSlot];
                    if (Unit.types[type][8] >= 0) {
                        statusText = GameMidlet.getString(Unit.nameIds[Unit.types[type][8]]);
                        break;
                    }
                    if ((Unit.types[type][0] & 7) == 2) {
                        statusText = GameMidlet.getString(131);
                        break;
                    }
                    switch (middleTileset) {
                        case 10:
                            statusText = GameMidlet.getString(128);
                            break;
                        case 13:
                            statusText = GameMidlet.getString(129);
                            break;
                        default:
                            statusText = GameMidlet.getString(130);
                            break;
                    }
                    break;
                }
                case 2:
                    if (slotSprites.length > 0) {
                        if (selectedSlot == 0) {
                            statusText = GameMidlet.getString(122);
                            break;
                        }
                        statusText = GameMidlet.getString(121);
                    }
                    break;
                default:
                    break;
            }
            // Drawn twice, one pixel apart in palette 3 and 12, as a shadow.
            Font font = fonts[3];
            int lineHeight = GameMidlet.getFontHeight(3);
            if (statusX > screenWidth / 4 - font.stringWidth(statusText)) {
                g.setColor(palette[5]);
                g.drawLine(screenWidth / 4 - 1, screenHeight - lineHeight - 2, screenWidth / 4 - 1, screenHeight);
                g.drawLine(screenWidth / 4 * 3, screenHeight - lineHeight - 2, screenWidth / 4 * 3, screenHeight);
                g.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4), screenHeight);
                g.setFont(font);
                g.setColor(palette[3]);
                g.drawString(statusText, statusX + 1, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                g.setColor(palette[12]);
                g.drawString(statusText, statusX, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                statusX -= 3;
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
        } else {
            statusX = screenWidth / 4 * 3;
        }
    }

    /**
     * Draws the slot strip: a background panel in modes 1, 2, 3 and 5, then the slots fanned out
     * from the selected one until they leave the screen, or the popup in modes 4 and 6.
     */
    private final void drawSlots(Graphics g) {
        switch (screenMode) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
            case 5:
                drawTiledRegion(g, 129, 0, screenHeight - 54 + GameMidlet.spriteTable[1285], screenWidth, screenHeight);
                drawTiledRegion(g, 128, 0, screenHeight - 54, screenWidth, screenHeight - 54 + 1);
                drawSparkles(g, 0, screenHeight - 54 + 5);
                break;
            default:
                break;
        }
        g.setColor(palette[5]);
        int top = screenHeight - 42 - 4;
        switch (screenMode) {
            case 1:
                if (slotCount > 0) {
                    // Highlight behind the selected 42 px box, only while the bar has focus.
                    g.fillRect(screenWidth / 2 - 21 + menuOffset + 2, top + 2, 38, 38);
                }
                // fall through
            default:
                for (int slot = selectedSlot; slot < slotCount; slot++) {
                    int offset = slot - selectedSlot;
                    int x;
                    // Slots are 52 px apart, the selected one at screenWidth / 2 - 21 plus the
                    // sliding offset.
                    if ((x = screenWidth / 2 - 21 + menuOffset + offset * 52) > screenWidth) {
                        break;
                    }
                    g.drawRect(x, top, 41, 41);
                    GameMidlet.drawSprite(g, x + (42 - GameMidlet.spriteTable[slotSprites[slot] * 10 + 4]) / 2,
                            top + (42 - GameMidlet.spriteTable[slotSprites[slot] * 10 + 5]) / 2, slotSprites[slot], slotFrames[slot]);
                    // Unaffordable slots get overlay sprites 133 and 134 at opposite corners.
                    if (slotStates[slot] == 0) {
                        GameMidlet.drawSprite(g, x, top, 133, 0);
                        GameMidlet.drawSprite(g, x + 42, top + 42, 134, 0);
                    }
                }
                for (int slot = selectedSlot - 1; slot >= 0; slot--) {
                    int offset = selectedSlot - slot;
                    int x;
                    if ((x = screenWidth / 2 - 21 + menuOffset - offset * 52) < -42) {
                        break;
                    }
                    g.drawRect(x, top, 41, 41);
                    GameMidlet.drawSprite(g, x + (42 - GameMidlet.spriteTable[slotSprites[slot] * 10 + 4]) / 2,
                            top + (42 - GameMidlet.spriteTable[slotSprites[slot] * 10 + 5]) / 2, slotSprites[slot], slotFrames[slot]);
                    if (slotStates[slot] == 0) {
                        GameMidlet.drawSprite(g, x, top, 133, 0);
                        GameMidlet.drawSprite(g, x + 42, top + 42, 134, 0);
                    }
                }
                break;
            case 4:
            case 6:
                drawPopup(g);
                break;
        }
        // The arrows beside the selection change frame while the strip is more than 10 px from
        // rest; the name ticker and cost badge follow.
        if (screenMode == 1) {
            if (selectedSlot > 0) {
                int x = screenWidth / 2 + menuOffset - 21;
                if (menuOffset < -10) {
                    GameMidlet.drawSprite(g, x, top + 21, 139, 16388);
                } else {
                    GameMidlet.drawSprite(g, x, top + 21, 139, 16385);
                }
            }
            if (selectedSlot < slotCount - 1) {
                int x = screenWidth / 2 + menuOffset + 21;
                if (menuOffset > 10) {
                    GameMidlet.drawSprite(g, x, top + 21, 139, 16396);
                } else {
                    GameMidlet.drawSprite(g, x, top + 21, 139, 16395);
                }
            }
            drawSlotInfo(g);
            drawSlotCost(g);
        }
    }

    /**
     * Draws the left icon and the fixed right icon, sliding by the offsets set in setLeftIcon; the
     * build icon (16385) blinks while a script waits on opcode 53.
     */
    private final void drawIcons(Graphics g) {
        if (previousLeftIcon != -1) {
            GameMidlet.drawSprite(g, 3 + GameMidlet.spriteTable[1324] - iconSlide,
                    screenHeight + GameMidlet.spriteTable[1325] - previousIconSlide, 132, previousLeftIcon);
            if (leftIcon == -1) {
                GameMidlet.drawSprite(g, screenWidth - 3 - 2 * GameMidlet.spriteTable[1324] + iconSlide,
                        screenHeight + GameMidlet.spriteTable[1325] - previousIconSlide, 132, 16388);
            }
        }
        if (leftIcon != -1) {
            if (leftIcon != 16385 || scriptFlag != 53 || !flickerPhase) {
                GameMidlet.drawSprite(g, 3 - iconSlide, screenHeight + iconSlide, 132, leftIcon);
            }
            if (previousLeftIcon == -1) {
                GameMidlet.drawSprite(g, screenWidth - 3 - GameMidlet.spriteTable[1324] + iconSlide,
                        screenHeight + iconSlide, 132, 16388);
                return;
            }
            GameMidlet.drawSprite(g, screenWidth - 3 - GameMidlet.spriteTable[1324], screenHeight, 132, 16388);
        }
    }

    /**
     * Draws the cursor for the current mode; while placing a unit, its preview sprite and, on a
     * valid spot, an outline flashing white for 3 of every 20 frames.
     */
    private final void drawCursorSprite(Graphics g) {
        if (!showCursor) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        if (screenMode == 3) {
            switch (selectedTower) {
                case -3:
                    offsetX = GameMidlet.spriteTable[1384] / 2;
                    offsetY = GameMidlet.spriteTable[1385] / 2;
                    GameMidlet.drawSprite(g, cursorX - offsetX, cursorY - offsetY, 138, 0);
                    break;
                case -2:
                    offsetX = GameMidlet.spriteTable[1374] / 2;
                    offsetY = GameMidlet.spriteTable[1375] / 2;
                    GameMidlet.drawSprite(g, cursorX - offsetX, cursorY - offsetY, 137, 0);
                    break;
                default: {
                    short anchorX = Unit.types[selectedTower][5];
                    short anchorY = Unit.types[selectedTower][6];
                    if (Unit.types[selectedTower][3] != -32768) {
                        GameMidlet.drawSprite(g, cursorX - anchorX, cursorY - anchorY, Unit.types[selectedTower][1], Unit.types[selectedTower][3]);
                    } else {
                        GameMidlet.drawSprite(g, cursorX - anchorX, cursorY - anchorY, Unit.types[selectedTower][1], 0);
                    }
                    if (canPlace) {
                        Unit.drawOutline(g, selectedTower, cursorX, cursorY, frameCount % 20 < 3 ? 0xffffff : 0x900000);
                    }
                    // the cursor marks the rightmost cell of the lowest row of the shape
                    int maxX = 0;
                    // Shape cells (0,0), (1,1) and (0,1) give maxY 1 and maxX 1, so the marker
                    // sits 16 px right.
                    int maxY = Integer.MIN_VALUE;
                    for (int i = 0; i < Unit.shapes[selectedTower].length; i += 2) {
                        if (maxY < Unit.shapes[selectedTower][i + 1]) {
                            maxX = Unit.shapes[selectedTower][i + 0];
                            maxY = Unit.shapes[selectedTower][i + 1];
                        } else if (maxY == Unit.shapes[selectedTower][i + 1]) {
                            maxX = Math.max(maxX, Unit.shapes[selectedTower][i + 0]);
                        }
                    }
                    offsetX = maxX * 16;
                    offsetY = 0;
                    break;
                }
            }
        }
        // Placing shows one marker frame on a valid spot and another on an invalid one; modes 5
        // and 6 draw it fixed at the top left over sprite 148.
        switch (screenMode) {
            case 2:
                GameMidlet.drawSprite(g, cursorX, cursorY, 131, 16392);
                return;
            case 3:
                if (canPlace) {
                    GameMidlet.drawSprite(g, cursorX + offsetX, cursorY + offsetY, 131, 16393);
                    return;
                }
                GameMidlet.drawSprite(g, cursorX + offsetX, cursorY + offsetY, 131, 16394);
                return;
            case 5:
            case 6:
                GameMidlet.drawSprite(g, 15, 13, 131, 16393);
                GameMidlet.drawSprite(g, 11, 12, 148, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Rounds the cursor to the nearest tile corner of moveCursor's grid, keeps it above the bar
     * and at least 20 px from the side edges where clampCamera would scroll, and stops any motion.
     */
    private final void snapCursor() {
        cursorX = (cursorX + 8) / 16 * 16 - scrollX % 16;
        cursorY = (cursorY + 8) / 16 * 16 + (screenHeight - 54) % 16;
        if (scrollX % 16 > 8) {
            cursorX += 16;
        }
        if ((screenHeight - 54) % 16 > 8) {
            cursorY -= 16;
        }
        cursorY = clampRange(cursorY, 0, screenHeight - 54);
        while (cursorX < 20) {
            cursorX += 16;
        }
        while (cursorX > screenWidth - 20) {
            cursorX -= 16;
        }
        stepY = 0;
        stepX = 0;
        cursorVelY = 0;
        cursorVelX = 0;
    }

    /**
     * Draws the popup panel above the bottom bar, menuHeight + 14 px tall, with its soft-key
     * labels and text box.
     */
    public final void drawPopup(Graphics g) {
        drawTiledRegion(g, 129, 0, screenHeight - GameMidlet.spriteTable[1285] - menuHeight - 10 - 4, screenWidth,
                screenHeight - GameMidlet.spriteTable[1285]);
        if (screenMode != 7) {
            drawTiledRegion(g, 128, 0, screenHeight - GameMidlet.spriteTable[1285] - menuHeight - 10 - 4, screenWidth,
                    screenHeight - GameMidlet.spriteTable[1285] - menuHeight - 10 - 4 + 1);
        }
        drawTiledRegion(g, 128, 0, screenHeight - GameMidlet.spriteTable[1285], screenWidth, screenHeight);
        if (leftSoftKey != -1) {
            GameMidlet.drawSprite(g, GameMidlet.spriteTable[1274], screenHeight, 127, leftSoftKey);
        }
        if (rightSoftKey != -1) {
            GameMidlet.drawSprite(g, screenWidth - GameMidlet.spriteTable[1274] * 2, screenHeight, 127, rightSoftKey);
        }
        drawTextBox(g, menuList, 2, screenHeight - GameMidlet.spriteTable[1285] - menuHeight - 4, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the value without its last digit, right-aligned at x
    private final void drawNumber(Graphics g, int x, int y, int value) {
        // 1234 draws 3, 2 and 1 leftward from x, each one digit-sprite width plus 1 apart; values
        // under 10 draw a single 0, negatives nothing.
        if (value < 0) {
            return;
        }
        int digits = value / 10;
        int step = GameMidlet.spriteTable[1434] + 1;
        int offset = 1;
        do {
            GameMidlet.drawSprite(g, x - offset, y, 143, digits % 10);
            digits /= 10;
            offset += step;
        } while (digits > 0);
    }

    /**
     * Shows displayedGold beside the coin, top right, or centred on the result panel.
     */
    private final void drawGoldCounter(Graphics g) {
        if (!showStatus) {
            return;
        }
        if (screenMode != 7) {
            GameMidlet.drawSprite(g, screenWidth - 5, 5, 141, 0);
            GameMidlet.drawSprite(g, screenWidth - 5, 5, 142, animFrame);
            drawNumber(g, screenWidth - 5 - GameMidlet.spriteTable[1424], 5, displayedGold);
            return;
        }
        GameMidlet.drawSprite(g, screenWidth / 2 + GameMidlet.spriteTable[1414] / 2, screenHeight / 2 + 6, 141, 0);
        GameMidlet.drawSprite(g, screenWidth / 2 + GameMidlet.spriteTable[1414] / 2, screenHeight / 2 + 6, 142, animFrame);
        drawNumber(g, screenWidth / 2 + GameMidlet.spriteTable[1414] / 2 - GameMidlet.spriteTable[1424], screenHeight / 2 + 6, displayedGold);
    }

    /**
     * Cost badge of the selected slot, shown only once the strip has stopped sliding.
     */
    private final void drawSlotCost(Graphics g) {
        if (menuOffset != 0) {
            return;
        }
        GameMidlet.drawSprite(g, screenWidth / 2 + GameMidlet.spriteTable[1404] / 2 - 2,
                screenHeight - 54 - GameMidlet.spriteTable[1405] / 2, 140, 0);
        drawNumber(g, screenWidth / 2 + GameMidlet.spriteTable[1404] / 2 - GameMidlet.spriteTable[1434] / 4 - 2,
                screenHeight - 54 - GameMidlet.spriteTable[1405] / 2, slotCosts[selectedSlot]);
    }

    /**
     * Time bar frame, then a fill growing with elapsed time: a 60 px middle piece, 30 s limit and
     * 15 s left give (60 + 10) * 15000 / 30000 = 35 px. During the first second the fill shows
     * only on alternate flicker phases.
     */
    private final void drawTimeBar(Graphics g) {
        if (!showTopBar) {
            return;
        }
        GameMidlet.drawSprite(g, 5, 5, 145, 0);
        GameMidlet.drawSprite(g, 5 + GameMidlet.spriteTable[1454], 5, 146, 0);
        GameMidlet.drawSprite(g, 5 + GameMidlet.spriteTable[1454] + GameMidlet.spriteTable[1464], 5, 147, 0);
        int elapsed;
        if (timeLimit != 0 && ((elapsed = timeLimit - timeLeft) > 1000 || flickerPhase)) {
            int barWidth = (GameMidlet.spriteTable[1464] + 10) * elapsed / timeLimit;
            GameMidlet.drawSprite(g, 5, 5, 149, 0);
            for (int x = 0; x < barWidth; x += GameMidlet.spriteTable[1504]) {
                GameMidlet.drawSprite(g, 5 + x, 5, 150, 0);
            }
            GameMidlet.drawSprite(g, 5 + barWidth, 5, 151, 0);
        }
    }

    /**
     * One line sits centred on the middle; more lines stack upward so the last one ends there.
     */
    private final void drawMessage(Graphics g) {
        if (messageLines != null && messageElapsed < messageDuration) {
            if (messageLines.length == 1) {
                GameMidlet.drawText(g, screenWidth / 2, screenHeight / 2 + messageOffsetY, messageLines[0], 7,
                        Graphics.HCENTER | Graphics.BOTTOM, 3, messageColor, 0);
                return;
            }
            for (int i = 0; i < messageLines.length; i++) {
                GameMidlet.drawText(g, screenWidth / 2,
                        screenHeight / 2 + messageOffsetY + (i - (messageLines.length - 1)) * GameMidlet.getFontHeight(7),
                        messageLines[i], 7, Graphics.HCENTER | Graphics.BOTTOM, 3, messageColor, 0);
            }
        }
    }

    /**
     * Builds a one-text popup whose height is the content height, at least 54 minus the bar
     * sprite's height (27 minus it on the result panel) and at most half the screen less a font-7
     * line and two bar heights.
     */
    public final synchronized void showPopup(int textId) {
        menuList = addTextBox(screenWidth - 4, 40, 0, 127);
        addTextItem(menuList, GameMidlet.getString(textId), menuItemNormal);
        int[] textBoxStyle = (int[]) menuList[0];
        if (screenMode != 7) {
            menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                    Math.max(54 - GameMidlet.spriteTable[1285], textBoxStyle[9]));
        } else {
            menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                    Math.max(27 - GameMidlet.spriteTable[1285], textBoxStyle[9]));
        }
        textBoxStyle[3] = menuHeight;
    }

    /**
     * Like showPopup, with title string 63 above the text.
     */
    public final synchronized void showPopupWithItems(int textId) {
        menuList = addTextBox(screenWidth - 4, 40, 0, 127);
        addTextItem(menuList, GameMidlet.getString(63), menuItemTitle);
        addTextItem(menuList, GameMidlet.getString(textId), menuItemNormal);
        int[] textBoxStyle = (int[]) menuList[0];
        if (screenMode != 7) {
            menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                    Math.max(54 - GameMidlet.spriteTable[1285], textBoxStyle[9]));
        } else {
            menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                    Math.max(27 - GameMidlet.spriteTable[1285], textBoxStyle[9]));
        }
        textBoxStyle[3] = menuHeight;
    }

    /**
     * Popup with the text and the help lines of helpIndex, 14 px taller than its content.
     */
    public final synchronized void showHelpPopup(int textId, int helpIndex) {
        menuList = addTextBox(screenWidth - 4, 40, 0, 127);
        addTextItem(menuList, GameMidlet.getString(textId), menuItemNormal);
        for (int i = 0; i < helpTextIds[helpIndex].length; i++) {
            addTextItem(menuList, GameMidlet.getString(helpTextIds[helpIndex][i]), menuItemSelected);
        }
        int[] textBoxStyle = (int[]) menuList[0];
        menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                Math.max(54 - GameMidlet.spriteTable[1285], textBoxStyle[9] + 4 + 10));
        textBoxStyle[3] = menuHeight;
    }

    /**
     * Popup with a title and a text, sized like showHelpPopup.
     */
    public final synchronized void showDualPopup(int titleId, int textId) {
        menuList = addTextBox(screenWidth - 4, 40, 0, 127);
        addTextItem(menuList, GameMidlet.getString(titleId), menuItemHover);
        addTextItem(menuList, GameMidlet.getString(textId), menuItemNormal);
        int[] textBoxStyle = (int[]) menuList[0];
        menuHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - GameMidlet.spriteTable[1285] * 2,
                Math.max(54 - GameMidlet.spriteTable[1285], textBoxStyle[9] + 4 + 10));
        textBoxStyle[3] = menuHeight;
    }

    /**
     * Puts the HUD back to its level-start defaults and rebuilds the four item styles from the
     * palette.
     */
    public final void resetHud() {
        inputEnabled = true;
        showTopBar = true;
        showCursor = true;
        showStatus = true;
        messageDuration = 0;
        messageOffsetY = 0;
        inputEnabled = true;
        setLeftIcon(-1);
        leftIcon = -1;
        previousLeftIcon = -1;
        screenMode = 0;
        selectedSlot = 0;
        savedSelectedSlot = 0;
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
        snapCursor();
        for (int i = 0; i < 64; i++) {
            slotFrames[i] = -1;
            slotSprites[i] = -1;
            slotStates[i] = 0;
            slotIndices[i] = 0;
        }
        // text style: [0] alignment, [3] font, [4..6] drawing colors
        menuItemNormal = new int[7];
        menuItemNormal[0] = 1;
        menuItemNormal[4] = 0;
        menuItemNormal[3] = 4;
        menuItemNormal[5] = palette[6];
        menuItemNormal[6] = 0;
        menuItemHover = new int[7];
        menuItemHover[0] = 1;
        menuItemHover[4] = 0;
        menuItemHover[3] = 5;
        menuItemHover[5] = palette[7];
        menuItemHover[6] = 0;
        menuItemSelected = new int[7];
        menuItemSelected[0] = 1;
        menuItemSelected[4] = 0;
        menuItemSelected[3] = 6;
        menuItemSelected[5] = palette[8];
        menuItemSelected[6] = 0;
        menuItemTitle = new int[7];
        menuItemTitle[0] = 1;
        menuItemTitle[4] = 0;
        menuItemTitle[3] = 5;
        menuItemTitle[5] = palette[9];
        menuItemTitle[6] = 0;
    }

    /**
     * Prepares a wave of length cars starting four car lengths left of the level, a car length
     * being sprite 106's width; the lead car uses frame 16384 and the others 16385 or 16386, with
     * a distinct last car in two patterns.
     */
    public final void startWave(int length, int budget) {
        waveState = 0;
        waveStep = 4;
        waveX = -4 * GameMidlet.spriteTable[1064];
        waveBudget = budget;
        waveActive = false;
        // GameMidlet.randomInt(3) selects the pattern.
        switch (GameMidlet.randomInt(3)) {
            case 0:
                waveUnits = new short[length];
                for (int i = 1; i < length - 1; i++) {
                    waveUnits[i] = 16385;
                }
                waveUnits[0] = 16384;
                return;
            case 1:
                waveUnits = new short[length];
                for (int i = 1; i < length - 1; i++) {
                    waveUnits[i] = 16386;
                }
                waveUnits[0] = 16384;
                if (length > 1) {
                    waveUnits[length - 1] = 16385;
                    return;
                }
                break;
            case 2:
                waveUnits = new short[length];
                for (int i = 1; i < length - 1; i++) {
                    waveUnits[i] = 16386;
                }
                waveUnits[0] = 16384;
                if (length > 1) {
                    waveUnits[length - 1] = 16387;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One wave tick. While build time remains it resets Unit.attackCount and returns; once time is
     * up it waits in mode 0 until fillBuildingSlots reports a full row, then moves the cars 4 px
     * per tick, dropping a car where its column has no building and hitting the building
     * otherwise.
     */
    public final void updateWave() {
        if (timeLeft > 0) {
            Unit.attackCount = 0;
            return;
        }
        if (waveUnits == null) {
            return;
        }
        if (!waveActive) {
            setScreenMode(0);
            if (!fillBuildingSlots()) {
                return;
            }
            waveActive = true;
            unitsToSpawn = waveUnits.length;
            waveAnnounced = false;
            scrollMode = 4;
            if (GameMidlet.isSoundOn(1)) {
                GameMidlet.playSound(4);
            }
            if (scriptFlag == 54) {
                scriptFlag = 0;
            }
        }
        TowerManager.update();
        // Drawing y of the ground row: the world's 192 px stand on the bar.
        int groundY = screenHeight - 54 - 192 + Unit.groundRow * 16;
        waveX += waveStep;
        // Once the lead car's x passes minus two car lengths, the camera follows the wave and the
        // arrival sound plays once.
        if (waveX > -2 * GameMidlet.spriteTable[1064]) {
            scrollMode = 2;
            if (!waveAnnounced) {
                if (GameMidlet.isSoundOn(2)) {
                    GameMidlet.playSound(10);
                }
                waveAnnounced = true;
            }
        }
        if (waveX < (waveUnits.length + 2) * GameMidlet.spriteTable[1064] + screenWidth && unitsToSpawn > 0) {
            for (int i = 0; i < waveUnits.length; i++) {
                int column;
                if (waveUnits[i] != -1
                        && (column = (waveX - i * GameMidlet.spriteTable[1064] + GameMidlet.spriteTable[1064] / 2) / 16) >= 0
                        && column < buildings.length) {
                    if (buildings[column] == null) {
                        // A falling car becomes a type 9 projectile; the first fall marks the wave
                        // failed and fixes the camera's target column.
                        spawnProjectile(9, waveX - i * GameMidlet.spriteTable[1064], groundY, (short) 106, waveUnits[i]);
                        if (waveState != 1) {
                            waveState = 1;
                            waveTargetX = column * 16;
                        }
                        waveUnits[i] = -1;
                        unitsToSpawn--;
                    } else {
                        // Rear cars hit harder: with budget 100 and 5 cars the lead car deals 20
                        // and the last 100 per tick.
                        buildings[column].hit(waveBudget / (waveUnits.length - i));
                    }
                }
            }
        } else {
            // When the cars have passed or fallen, the result is a win only if none fell; the
            // state change waits for TowerManager.finished.
            waveCompleted = waveState != 1;
            switch (levelNumber) {
                case 30:
                    // Level 30 leads to the final screens instead of the result panel.
                    if (TowerManager.finished) {
                        setState(120);
                        return;
                    }
                    break;
                default:
                    if (TowerManager.finished) {
                        setState(102);
                    }
                    break;
            }
        }
    }

    /**
     * Draws the cars that have not fallen and puffs effect 4 from the lead car every fifth frame.
     */
    public final void drawWave(Graphics g) {
        if (waveUnits != null && waveX >= -GameMidlet.spriteTable[1064]) {
            int groundY = screenHeight - 54 - 192 + Unit.groundRow * 16;
            for (int i = 0; i < waveUnits.length; i++) {
                if (waveUnits[i] != -1) {
                    GameMidlet.drawSprite(g, waveX - i * GameMidlet.spriteTable[1064], groundY, 106, waveUnits[i]);
                    if (i == 0 && frameCount % 5 == 0) {
                        spawnEffect(4, waveX + GameMidlet.spriteTable[1064] / 4 * 3, groundY - GameMidlet.spriteTable[1065]);
                    }
                }
            }
        }
    }

    /**
     * Gives the level script one run per tick.
     */
    public final void updateScript() {
        runScript(scriptState);
    }

    // Script state: [0] running, [1] script index, [2] program counter, [3] pending opcode,
    // [4..6] operands, [10] return address, [11] stack pointer, [12..] value stack
    public final void initScript(int[] vm, int script) {
        // Also drops any tutorial wait; a negative script leaves the machine stopped. The stack
        // starts at slot 12, and a return address of -1 means no call is pending.
        if (vm == null) {
            return;
        }
        scriptFlag = 0;
        for (int i = 0; i < vm.length; i++) {
            vm[i] = 0;
        }
        if (script < 0) {
            return;
        }
        vm[0] = 1;
        vm[1] = script;
        vm[11] = 12;
        vm[10] = -1;
    }

    /**
     * Runs the script until it yields or halts. An instruction is decoded only when no opcode is
     * pending, so an opcode that leaves consumed false is run again next frame with its operands
     * restored from the state array. A halt stops the machine without saving registers.
     */
    public final void runScript(int[] vm) {
        if (vm == null) {
            return;
        }
        if (vm[0] == 0) {
            return;
        }
        // Registers are copied into locals and written back only while the script stays live.
        byte[] code = scriptData[vm[1]];
        int pc = vm[2];
        int op = vm[3];
        int arg1 = vm[4];
        int arg2 = vm[5];
        int arg3 = vm[6];
        int reg7 = vm[7];
        int reg8 = vm[8];
        int sp = vm[11];
        boolean halted = false;
        boolean yielded = false;
        do {
            // Decode: opcode byte then operands, big-endian; two-byte operands are sign-extended,
            // one-byte ones read unsigned with & 0xff or signed.
            if (op == 0) {
                if (pc >= code.length) {
                    halted = true;
                    break;
                }
                switch (op = code[pc++]) {
                    case 2:
                        arg1 = (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 4:
                    case 5:
                        arg1 = code[pc++] & 0xff;
                        break;
                    case 18:
                        arg1 = code[pc++] & 0xff;
                        break;
                    case 19:
                    case 20:
                        arg1 = code[pc++];
                        arg2 = code[pc++];
                        break;
                    case 21:
                        arg1 = code[pc++];
                        arg2 = (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 22:
                        arg1 = (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg2 = code[pc++];
                        break;
                    case 24:
                        arg1 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg2 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg3 = code[pc++];
                        break;
                    case 25:
                        arg1 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        // Stored mode bytes are one higher, so 0 becomes -1, meaning return to
                        // previousMode.
                        arg2 = code[pc++] - 1;
                        break;
                    case 26:
                        arg1 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg2 = code[pc++];
                        arg3 = code[pc++] - 1;
                        break;
                    case 27:
                    case 28:
                        arg1 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg2 = (code[pc++] & 0xff) << 16 | (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        arg3 = code[pc++] - 1;
                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                        arg1 = code[pc++];
                        break;
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 86:
                    case 87:
                    case 88:
                        arg1 = (code[pc++] & 0xff) << 8 | code[pc++] & 0xff;
                        break;
                    case 90:
                        arg1 = ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff) << 16
                                | ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 97:
                        arg1 = code[pc++] & 0xff;
                        break;
                    case 98:
                        sp--;
                        arg2 = vm[sp];
                        arg1 = code[pc++] & 0xff;
                        break;
                    case 99:
                        arg1 = code[pc++] & 0xff;
                        arg2 = ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff) << 16
                                | ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 100:
                        arg1 = ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff) << 16
                                | ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 113:
                        arg1 = (short) ((code[pc++] & 0xff) << 8 | code[pc++] & 0xff);
                        break;
                    case 127:
                        pc++;
                        break;
                    default:
                        break;
                }
            }
            boolean consumed = true;
            switch (op) {
                case 0:
                    break;
                case 1:
                    halted = true;
                    break;
                case 2:
                    // wait: counts the operand down by one frame each run
                    if (arg1 >= 0) {
                        consumed = false;
                        arg1 -= 50;
                    }
                    yielded = true;
                    break;
                case 3:
                    yielded = true;
                    break;
                // Restart with another script: the state is cleared and decoding starts at its
                // beginning within this same run.
                case 4:
                    try {
                        initScript(vm, arg1);
                        op = 0;
                        pc = 0;
                        sp = 12;
                        code = scriptData[vm[1]];
                        break;
                    } catch (Exception e) {
                        break;
                    }
                // Call, one level deep: the return point is packed as script << 16 | pc, and a
                // call while one is pending halts.
                case 5:
                    if (vm[10] == -1) {
                        vm[10] = pc + (vm[1] << 16);
                        vm[1] = arg1;
                        code = scriptData[vm[1]];
                        pc = 0;
                        break;
                    }
                    halted = true;
                    break;
                // Return to the packed point, or halt if no call is pending.
                case 6:
                    if (vm[10] != -1) {
                        vm[1] = vm[10] >> 16 & 0xff;
                        code = scriptData[vm[1]];
                        pc = vm[10] & 0xffff;
                        vm[10] = -1;
                        break;
                    }
                    halted = true;
                    break;
                // Pans to a tile column, its pixel x clamped to the scroll range; column 10
                // targets 160.
                case 18:
                    scrollMode = 1;
                    scrollTarget = clampRange(arg1 * 16, scrollMinX, scrollMaxX);
                    break;
                // Enables (19) or disables (20) every unit type whose group, types[t][9], lies in
                // arg1..arg2, then refreshes the bar.
                case 19:
                    for (int group = arg1; group <= arg2; group++) {
                        for (int t = 0; t < Unit.types.length; t++) {
                            if (Unit.types[t][9] == group) {
                                Unit.types[t][0] |= 0x400;
                            }
                        }
                    }
                    setBuildKind(-buildKind);
                    break;
                case 20:
                    for (int group = arg1; group <= arg2; group++) {
                        for (int t = 0; t < Unit.types.length; t++) {
                            if (Unit.types[t][9] == group) {
                                Unit.types[t][0] &= ~0x400;
                            }
                        }
                    }
                    setBuildKind(-buildKind);
                    break;
                // Starts a wave of arg1 cars with damage budget arg2.
                case 21:
                    startWave(arg1, arg2);
                    break;
                case 22:
                    Unit.fillerType = (short) arg1;
                    Unit.groundRow = (short) arg2;
                    break;
                // Message with string id, colour and seconds.
                case 24:
                    showMessage(arg1, arg2, arg3);
                    break;
                // Popup opcodes enter popup mode 4 and store the mode to enter when it closes; 28
                // picks a random string id between arg1 and arg2.
                case 25:
                    showPopup(arg1);
                    setScreenMode(4);
                    nextMode = arg2;
                    break;
                case 26:
                    showHelpPopup(arg1, arg2);
                    setScreenMode(4);
                    nextMode = arg3;
                    break;
                case 27:
                    showDualPopup(arg1, arg2);
                    setScreenMode(4);
                    nextMode = arg3;
                    break;
                case 28:
                    showPopupWithItems(GameMidlet.randomRange(arg1, arg2));
                    setScreenMode(4);
                    nextMode = arg3;
                    break;
                // Flag opcodes: operand 1 turns the feature on, anything else off.
                case 29:
                    showStatus = arg1 == 1;
                    break;
                case 30:
                    showTopBar = arg1 == 1;
                    break;
                case 31:
                    showCursor = arg1 == 1;
                    break;
                case 32:
                    inputEnabled = arg1 == 1;
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                    // waits until the game clears the tutorial flag
                    if (scriptFlag == op) {
                        consumed = false;
                        yielded = true;
                        break;
                    }
                    if (arg1 != Integer.MAX_VALUE) {
                        scriptFlag = op;
                        consumed = false;
                        yielded = true;
                        arg1 = Integer.MAX_VALUE;
                        break;
                    }
                    arg1 = 0;
                    break;
                // Jumps use absolute byte offsets in the current script; conditional ones pop the
                // tested value: 82 and 88 jump on non-zero, 83 and 87 on zero, 84 on negative, 86
                // on positive.
                case 81:
                    pc = arg1;
                    break;
                case 82:
                    sp--;
                    if (vm[sp] != 0) {
                        pc = arg1;
                    }
                    break;
                case 83:
                    sp--;
                    if (vm[sp] == 0) {
                        pc = arg1;
                    }
                    break;
                case 84:
                    sp--;
                    if (vm[sp] < 0) {
                        pc = arg1;
                    }
                    break;
                case 86:
                    sp--;
                    if (vm[sp] > 0) {
                        pc = arg1;
                    }
                    break;
                case 87:
                    sp--;
                    if (vm[sp] == 0) {
                        pc = arg1;
                    }
                    break;
                case 88:
                    sp--;
                    if (vm[sp] != 0) {
                        pc = arg1;
                    }
                    break;
                // Compare: 89 pops both operands, 90 takes the right one inline; pushes 1, 0 or -1
                // for left greater, equal or less. Pushing 5 then running 90 with 3 leaves 1.
                case 89:
                    sp--;
                    arg1 = vm[sp];
                    // fall through
                case 90:
                    sp--;
                    arg2 = vm[sp];
                    arg3 = 0;
                    if (arg2 > arg1) {
                        arg3 = 1;
                    } else if (arg2 < arg1) {
                        arg3 = -1;
                    }
                    vm[sp++] = arg3;
                    break;
                // Game values: 97 pushes one, 98 pops into one (the pop happened during decode),
                // 99 adds an inline amount.
                case 97:
                    arg2 = getScriptValue(arg1);
                    vm[sp++] = arg2;
                    break;
                case 98:
                    setScriptValue(arg1, arg2);
                    break;
                case 99:
                    addScriptValue(arg1, arg2);
                    break;
                // Stack: 100 pushes a constant, 101 drops, 102 swaps, 103 duplicates, 104 copies
                // the second item onto the top.
                case 100:
                    vm[sp++] = arg1;
                    break;
                case 101:
                    sp--;
                    break;
                case 102:
                    sp--;
                    arg1 = vm[sp];
                    sp--;
                    arg2 = vm[sp];
                    vm[sp++] = arg2;
                    vm[sp++] = arg1;
                    break;
                case 103:
                    sp--;
                    arg1 = vm[sp];
                    vm[sp++] = arg1;
                    vm[sp++] = arg1;
                    break;
                case 104:
                    sp--;
                    arg1 = vm[sp];
                    sp--;
                    arg2 = vm[sp];
                    vm[sp++] = arg2;
                    vm[sp++] = arg1;
                    vm[sp++] = arg2;
                    break;
                // A non-negative arg1 pushes GameMidlet.randomInt(arg1), a negative one
                // randomRange(arg1, -arg1).
                case 113:
                    if (arg1 >= 0) {
                        vm[sp++] = GameMidlet.randomInt(arg1);
                        break;
                    }
                    vm[sp++] = GameMidlet.randomRange(arg1, -arg1);
                    break;
                // Arithmetic pops the right operand first, so 115 computes second minus top and
                // 117 second divided by top.
                case 114:
                    sp--;
                    arg2 = vm[sp];
                    sp--;
                    arg1 = vm[sp];
                    vm[sp++] = arg1 + arg2;
                    break;
                case 115:
                    sp--;
                    arg2 = vm[sp];
                    sp--;
                    arg1 = vm[sp];
                    vm[sp++] = arg1 - arg2;
                    break;
                case 116:
                    sp--;
                    arg2 = vm[sp];
                    sp--;
                    arg1 = vm[sp];
                    vm[sp++] = arg1 * arg2;
                    break;
                case 117:
                    sp--;
                    arg2 = vm[sp];
                    sp--;
                    arg1 = vm[sp];
                    vm[sp++] = arg1 / arg2;
                    break;
                case 127: {
                    // stack dump; the text is built but not used
                    StringBuffer buffer = new StringBuffer();
                    if (12 < sp) {
                        buffer.append("(bottom) ");
                        for (int i = sp - 1; i >= 12; i--) {
                            buffer.append(vm[i]);
                            if (i > 12) {
                                buffer.append(", ");
                            }
                        }
                        buffer.append(" (top)");
                        break;
                    }
                    buffer.append("(empty)");
                    break;
                }
                default:
                    halted = true;
                    break;
            }
            // Popping below slot 12 halts the script.
            if (sp < 12) {
                halted = true;
            }
            if (consumed) {
                op = 0;
            }
        } while (!yielded && !halted);
        // Only a live script saves its registers back.
        if (halted) {
            vm[0] = 0;
            return;
        }
        vm[2] = pc;
        vm[3] = op;
        vm[11] = sp;
        vm[4] = arg1;
        vm[5] = arg2;
        vm[6] = arg3;
        vm[7] = reg7;
        vm[8] = reg8;
    }

    /**
     * Read-only values for scripts: times rounded up to whole seconds (1500 ms and 2000 ms both
     * read 2), gold, losses, attacks and the popup answer.
     */
    private final int getScriptValue(int id) {
        switch (id) {
            case 0:
                return playTime / 1000 + (playTime % 1000 > 0 ? 1 : 0);
            case 1:
                return timeLeft / 1000 + (timeLeft % 1000 > 0 ? 1 : 0);
            case 2:
                return timeSaved / 1000 + (timeSaved % 1000 > 0 ? 1 : 0);
            case 3:
                return gold;
            case 4:
                return Unit.lostCount;
            case 5:
                return Unit.attackCount;
            case 6:
                if (popupConfirmed) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Script writes: 0 sets the time limit and remaining time in seconds, 1 gold, 2 a gold floor
     * of value + 250 that tops gold up, 3 to 5 the result bonuses.
     */
    private final void setScriptValue(int id, int value) {
        switch (id) {
            case 0:
                timeLimit = timeLeft = value * 1000;
                if (GameMidlet.isSoundOn(2)) {
                    GameMidlet.playSound(9);
                    return;
                }
                break;
            case 1:
                gold = value;
                setBuildKind(-buildKind);
                return;
            case 2:
                goldFloor = value + 250;
                if (goldFloor > gold) {
                    showMessage(3, palette[13], 3);
                    gold = goldFloor;
                    return;
                }
                break;
            case 3:
                timeBonus = value;
                return;
            case 4:
                smoothRideBonus = value;
                return;
            case 5:
                noLossBonus = value;
                break;
            default:
                break;
        }
    }

    /**
     * Script additions: the time case adds seconds to timeLeft only, and the floor case adds value
     * + 250 to the current floor.
     */
    private final void addScriptValue(int id, int value) {
        switch (id) {
            case 0:
                timeLeft += value * 1000;
                return;
            case 1:
                gold += value;
                setBuildKind(-buildKind);
                return;
            case 2:
                goldFloor += value + 250;
                if (goldFloor > gold) {
                    showMessage(3, palette[13], 3);
                    gold = goldFloor;
                    setBuildKind(-buildKind);
                    return;
                }
                break;
            case 3:
                timeBonus += value;
                return;
            case 4:
                smoothRideBonus += value;
                return;
            case 5:
                noLossBonus += value;
                break;
            default:
                break;
        }
    }

    /**
     * Writes an effect into the next ring slot, reusing its animation array, and sets animation
     * and life in ms by type; type 0 is ignored. Locks effectTypes as the update and draw methods
     * do, so paint never meets a half-written slot.
     */
    public static final void spawnEffect(int type, int x, int y) {
        if (type == 0) {
            return;
        }
        try {
            synchronized (effectTypes) {
                effectTypes[effectIndex] = (byte) type;
                effectX[effectIndex] = (short) x;
                effectY[effectIndex] = (short) y;
                if (effectFrames[effectIndex] == null) {
                    effectFrames[effectIndex] = GameMidlet.createAnimation(-1);
                }
                switch (type) {
                    case 4:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 3);
                        effectLife[effectIndex] = 1000;
                        effectVelX[effectIndex] = 2;
                        break;
                    case 5:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 4);
                        effectLife[effectIndex] = 500;
                        break;
                    case 6:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 7);
                        effectLife[effectIndex] = 500;
                        break;
                    case 10:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 5);
                        effectLife[effectIndex] = 500;
                        break;
                    case 11:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 6);
                        effectLife[effectIndex] = 500;
                        break;
                    case 12:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 8);
                        effectLife[effectIndex] = 500;
                        break;
                    case 13:
                        GameMidlet.setAnimation(effectFrames[effectIndex], 5);
                        effectLife[effectIndex] = 500;
                        break;
                    default:
                        break;
                }
                effectIndex = (effectIndex + 1) % effectTypes.length;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Like spawnEffect for falling sprites: type 7 is stored as 8 with a random toss, and type 9,
     * used by updateWave for a fallen car, drifts right 4 px per tick.
     */
    public static final void spawnProjectile(int type, int x, int y, short sprite, short frame) {
        if (type == 0) {
            return;
        }
        try {
            synchronized (effectTypes) {
                effectTypes[effectIndex] = (byte) type;
                effectX[effectIndex] = (short) x;
                effectY[effectIndex] = (short) y;
                if (effectFrames[effectIndex] == null) {
                    effectFrames[effectIndex] = GameMidlet.createAnimation(sprite);
                }
                switch (type) {
                    case 7:
                        effectTypes[effectIndex] = 8;
                        GameMidlet.setAnimation(effectFrames[effectIndex], 2);
                        effectFrames[effectIndex][2] = sprite;
                        effectFrames[effectIndex][3] = frame;
                        effectLife[effectIndex] = 32767;
                        effectVelX[effectIndex] = (byte) GameMidlet.randomRange(-5, 5);
                        effectVelY[effectIndex] = (byte) -GameMidlet.randomInt(10);
                        break;
                    case 9:
                        effectFrames[effectIndex][2] = sprite;
                        effectFrames[effectIndex][3] = frame;
                        GameMidlet.setAnimation(effectFrames[effectIndex], -1);
                        effectLife[effectIndex] = 32767;
                        effectVelX[effectIndex] = 4;
                        effectVelY[effectIndex] = (byte) GameMidlet.randomRange(-2, 0);
                        // Shakes never shorten; a stronger running shake is kept.
                        shakeTimer = Math.max(shakeTimer, 4);
                        break;
                    default:
                        break;
                }
                effectIndex = (effectIndex + 1) % effectTypes.length;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ages each live effect by 50 ms, freeing it below 0, and moves the moving types; falling ones
     * speed up by 1 px per tick every third frame, or every frame while still rising, and vanish
     * on a Unit.hitTest hit.
     */
    public static final void updateEffects() {
        try {
            synchronized (effectTypes) {
                for (int i = 0; i < effectTypes.length; i++) {
                    if (effectTypes[i] != 0) {
                        effectLife[i] -= 50;
                        if (effectLife[i] < 0) {
                            effectLife[i] = 0;
                            effectTypes[i] = 0;
                        } else {
                            GameMidlet.updateAnimation(effectFrames[i]);
                            switch (effectTypes[i]) {
                                case 4:
                                    effectX[i] += effectVelX[i];
                                    if (GameMidlet.randomInt(5) == 0) {
                                        effectX[i] += GameMidlet.randomRange(-1, 1);
                                        // Smoke drifts a twentieth of the way toward two
                                        // sprite-106 heights above the ground row, with random
                                        // jitter.
                                        effectY[i] += (screenHeight - 54 - 192 + Unit.groundRow * 16
                                                - GameMidlet.spriteTable[1065] * 2 - effectY[i]) / 20;
                                        effectY[i] += GameMidlet.randomRange(-1, 1);
                                    }
                                    break;
                                case 7:
                                case 8:
                                    effectX[i] += effectVelX[i];
                                    effectY[i] += effectVelY[i];
                                    if (frameCount % 3 == 0 || effectVelY[i] < 0) {
                                        effectVelY[i]++;
                                    }
                                    if (Unit.hitTest(effectX[i] + 8, effectY[i], false)) {
                                        effectTypes[i] = 0;
                                    }
                                    break;
                                case 9:
                                    effectX[i] += effectVelX[i];
                                    effectY[i] += effectVelY[i];
                                    if (frameCount % 3 == 0 || effectVelY[i] < 0) {
                                        effectVelY[i]++;
                                    }
                                    if (Unit.hitTest(effectX[i] + GameMidlet.spriteTable[1064] / 2, effectY[i], true)) {
                                        effectTypes[i] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The back pass, before the middle unit layer, draws types 4, 9 and 13; the front pass every
     * other live type.
     */
    public final void drawEffects(Graphics g, boolean frontLayer) {
        try {
            synchronized (effectTypes) {
                for (int i = 0; i < effectTypes.length; i++) {
                    if (frontLayer) {
                        switch (effectTypes[i]) {
                            case 0:
                            case 4:
                            case 9:
                            case 13:
                                break;
                            default:
                                GameMidlet.drawAnimation(g, effectFrames[i], effectX[i], effectY[i]);
                                break;
                        }
                    } else {
                        switch (effectTypes[i]) {
                            case 4:
                            case 9:
                            case 13:
                                GameMidlet.drawAnimation(g, effectFrames[i], effectX[i], effectY[i]);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds dust to a column, or removes it instead if the column has some; both make a puff
     * (effect 5). The type is stored plus 1 so that 0 marks a free slot.
     */
    public static final void spawnDust(int type, int column) {
        if (type <= 0) {
            return;
        }
        try {
            synchronized (dustActive) {
                if (!removeDust(column)) {
                    dustActive[dustIndex] = (byte) (type + 1);
                    dustColumns[dustIndex] = (short) column;
                    if (dustFrames[dustIndex] == null) {
                        dustFrames[dustIndex] = GameMidlet.createAnimation(-1);
                    }
                    GameMidlet.setAnimation(dustFrames[dustIndex], 15 + type);
                    spawnEffect(5, column * 16, screenHeight - 54 - 192 + Unit.groundRow * 16);
                    dustIndex = (dustIndex + 1) % dustActive.length;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears every dust entry on the column with a puff and reports whether any existed.
     */
    public static final boolean removeDust(int column) {
        boolean removed = false;
        for (int i = 0; i < dustActive.length; i++) {
            if (dustActive[i] != 0 && dustColumns[i] == column) {
                dustActive[i] = 0;
                spawnEffect(5, column * 16, screenHeight - 54 - 192 + Unit.groundRow * 16);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Clears all dust, each with a puff at its column.
     */
    public static final void clearDust() {
        for (int i = 0; i < dustActive.length; i++) {
            if (dustActive[i] != 0) {
                dustActive[i] = 0;
                spawnEffect(5, dustColumns[i] * 16, screenHeight - 54 - 192 + Unit.groundRow * 16);
            }
        }
    }

    /**
     * Dust exists only while building with the unit list: wave scrolling, the tower list, tower
     * placement, the end popup or the last second of build time clear it. Otherwise every 70 ticks
     * a random column with a building and an empty upper cell gets its dust toggled.
     */
    public final void updateDust() {
        if (scrollMode != 4 && scrollMode != 2 && buildKind != 2) {
            if (screenMode == 3 && (selectedTower == -2 || selectedTower == -3)) {
                clearDust();
                return;
            }
            if (screenMode == 6) {
                clearDust();
                return;
            }
            if (timeLeft < 1000) {
                clearDust();
                return;
            }
            for (int i = 0; i < dustActive.length; i++) {
                if (dustActive[i] != 0) {
                    GameMidlet.updateAnimation(dustFrames[i]);
                }
            }
            if (frameCount % 70 != 0) {
                return;
            }
            int column = GameMidlet.randomInt(upperMap.length);
            if (buildings[column] != null && upperMap[column][12 - Unit.groundRow - 2] == -1) {
                spawnDust(GameMidlet.randomInt(8), column);
            }
            return;
        }
        clearDust();
    }

    public final void drawDust(Graphics g) {
        try {
            synchronized (dustActive) {
                for (int i = 0; i < dustActive.length; i++) {
                    if (dustActive[i] != 0) {
                        GameMidlet.drawAnimation(g, dustFrames[i], dustColumns[i] * 16, screenHeight - 54 - 192 + Unit.groundRow * 16);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Scrolling scenery with a train easing between random positions
    public final void drawTitleScene(Graphics g) {
        // The train's remaining distance blends two neighbouring easing entries over the four
        // frames of a step: start 0, target 100, step 16 and phase 0 leave 100 * 32768 / 65536 =
        // 50, so x is 50. At the table's end nothing is left and a new target is drawn.
        int phase;
        if ((phase = frameCount % 4) == 0) {
            trainStep++;
        }
        int travel = ((trainTargetX - trainStartX) * easingTable[clampRange(trainStep, 0, easingTable.length - 1)] * (4 - phase) / 4
                + (trainTargetX - trainStartX) * easingTable[clampRange(trainStep + 1, 0, easingTable.length - 1)] * phase / 4) / 65536;
        int trainX;
        if ((trainX = trainTargetX - travel) == trainTargetX) {
            trainStartX = trainTargetX;
            // New targets fall between half a car length and half the screen width.
            trainTargetX = GameMidlet.randomRange(GameMidlet.spriteTable[1064] / 2, screenWidth / 2);
            trainStep = 0;
        }
        // Strips scroll 2, 4 and 6 px per frame for depth.
        frontScroll += 6;
        midScroll += 4;
        backScroll += 2;
        for (int x = 0; x < screenWidth + GameMidlet.spriteTable[94]; x += GameMidlet.spriteTable[94]) {
            // The pattern index wraps over the strip length, and x is shifted back by the scroll
            // remainder for smooth movement.
            int index = (backScroll + x) / GameMidlet.spriteTable[94] % (sceneryBack.length / 2);
            short sprite = sceneryBack[index * 2];
            short frame = sceneryBack[index * 2 + 1];
            if (sprite != -1 && frame != -1) {
                GameMidlet.drawSprite(g, x - backScroll % GameMidlet.spriteTable[94], screenHeight - GameMidlet.spriteTable[1285], sprite, frame);
            }
        }
        // Middle and front strips are clipped above the bottom bar sprite.
        g.setClip(0, 0, screenWidth, screenHeight - GameMidlet.spriteTable[1285]);
        for (int x = 0; x < screenWidth + 40; x += 40) {
            int index = (midScroll + x) / 40 % (sceneryMid.length / 2);
            short sprite = sceneryMid[index * 2];
            short frame = sceneryMid[index * 2 + 1];
            if (sprite != -1 && frame != -1) {
                GameMidlet.drawSprite(g, x - midScroll % 40, screenHeight - GameMidlet.spriteTable[1285], sprite, frame);
            }
        }
        // First front pass: sprite 24 behind the train for each sprite 25 item, 5 px to the right.
        for (int x = -32; x < screenWidth + 16; x += 16) {
            int index = (frontScroll + x) / 16 % (sceneryFront.length / 2);
            short sprite = sceneryFront[index * 2];
            short frame = sceneryFront[index * 2 + 1];
            switch (sprite) {
                case 25:
                    GameMidlet.drawSprite(g, x - frontScroll % 16 + 5, screenHeight - 16 - GameMidlet.spriteTable[1285], sprite - 1, frame);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Train: lead car at trainX, cars repeating leftward past the edge.
        GameMidlet.drawSprite(g, trainX, screenHeight - GameMidlet.spriteTable[1285], 106, 16384);
        for (int x = trainX - GameMidlet.spriteTable[1064]; x >= -GameMidlet.spriteTable[1064]; x -= GameMidlet.spriteTable[1064]) {
            GameMidlet.drawSprite(g, x, screenHeight - GameMidlet.spriteTable[1285], 106, 16386);
        }
        // Second front pass draws the strip over the train.
        for (int x = -32; x < screenWidth + 16; x += 16) {
            int index = (frontScroll + x) / 16 % (sceneryFront.length / 2);
            short sprite = sceneryFront[index * 2];
            short frame = sceneryFront[index * 2 + 1];
            switch (sprite) {
                case -1:
                    break;
                case 25:
                    GameMidlet.drawSprite(g, x - frontScroll % 16, screenHeight - 16 - GameMidlet.spriteTable[1285], sprite, frame);
                    break;
                default:
                    GameMidlet.drawSprite(g, x - frontScroll % 16, screenHeight - GameMidlet.spriteTable[1285], sprite, frame);
                    break;
            }
        }
    }

    /**
     * Shifts the sparkles, freeing those that leave the area sideways.
     */
    public final void moveSparkles(int dx, int dy) {
        for (int i = 0; i < 5; i++) {
            if (sparkleTypes[i] != -1) {
                sparkleX[i] += dx;
                sparkleY[i] += dy;
                if (sparkleX[i] < -GameMidlet.spriteTable[sparkleTypes[i] * 10 + 4]) {
                    sparkleTypes[i] = -1;
                } else if (sparkleX[i] > sparkleAreaWidth) {
                    sparkleTypes[i] = -1;
                }
            }
        }
    }

    /**
     * Draws the sparkles clipped to their area at (x, y), restoring the caller's clip.
     */
    public final void drawSparkles(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, sparkleAreaWidth, sparkleAreaHeight);
        for (int i = 0; i < 5; i++) {
            if (sparkleTypes[i] != -1) {
                GameMidlet.drawSprite(g, sparkleX[i] + x, sparkleY[i] + y, sparkleTypes[i], 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Refills free slots with a random sparkle entering from a random side.
     */
    public final void respawnSparkles() {
        for (int i = 0; i < 5; i++) {
            if (sparkleTypes[i] == -1) {
                sparkleTypes[i] = (short) (152 + GameMidlet.randomInt(5));
                sparkleX[i] = (short) (GameMidlet.randomBool() ? -GameMidlet.spriteTable[sparkleTypes[i] * 10 + 4] : sparkleAreaWidth);
                sparkleY[i] = (short) GameMidlet.randomRange(-GameMidlet.spriteTable[sparkleTypes[i] * 10 + 5], sparkleAreaHeight);
            }
        }
    }

    /**
     * drawHud calls this every frame, so the early return keeps sparkles from being reseeded until
     * the area size changes.
     */
    public final void initSparkles(int width, int height) {
        if (sparkleAreaWidth == width && sparkleAreaHeight == height) {
            return;
        }
        sparkleAreaWidth = (short) width;
        sparkleAreaHeight = (short) height;
        for (int i = 0; i < 5; i++) {
            sparkleTypes[i] = (short) (152 + GameMidlet.randomInt(5));
            sparkleX[i] = (short) GameMidlet.randomRange(-GameMidlet.spriteTable[sparkleTypes[i] * 10 + 4], sparkleAreaWidth);
            sparkleY[i] = (short) GameMidlet.randomRange(0, sparkleAreaHeight - GameMidlet.spriteTable[sparkleTypes[i] * 10 + 5]);
        }
    }

    /**
     * Banners move at half the camera speed along the bar's top edge.
     */
    public final void drawBanners(Graphics g) {
        for (int i = 0; i < 3; i++) {
            GameMidlet.drawSprite(g, bannerX[i] - scrollX / 2, screenHeight - 54, bannerImages[i], 0);
        }
    }

    /**
     * Picks three banner sprites from 116 onward and places one at random in each third of width.
     */
    public final void initBanners(int width) {
        bannerWidth = (short) width;
        int seed = GameMidlet.rng.nextInt();
        for (int i = 0; i < 3; i++) {
            bannerImages[i] = (short) (116 + Math.abs((seed + i) % 3));
            bannerX[i] = (short) GameMidlet.randomRange(i * bannerWidth / 3, (i + 1) * bannerWidth / 3);
        }
    }

    /**
     * Frees every effect and dust slot without puffs.
     */
    private final void clearEffectsAndDust() {
        for (int i = 0; i < effectTypes.length; i++) {
            effectTypes[i] = 0;
        }
        for (int i = 0; i < dustActive.length; i++) {
            dustActive[i] = 0;
        }
    }

    /**
     * Zeroes gold and bonuses and saves.
     */
    public final void resetGold() {
        noLossBonus = 0;
        goldFloor = 0;
        smoothRideBonus = 0;
        timeBonus = 0;
        timeSaved = 0;
        gold = 0;
        waveCompleted = false;
        saveState();
    }

    /**
     * Prepares a freshly loaded level: progress is saved and gold kept as the retry value, limits
     * and wave cleared, every type disabled, then script 0 takes its first step before the slot
     * bar is filled, so gold and unlocks it sets are counted.
     */
    public final void resetLevelState() {
        saveState();
        goldAtLevelStart = gold;
        timeLeft = 0;
        timeLimit = 0;
        noLossBonus = 0;
        goldFloor = 0;
        smoothRideBonus = 0;
        timeBonus = 0;
        timeSaved = 0;
        waveUnits = null;
        waveActive = false;
        for (int i = 0; i < Unit.types.length; i++) {
            Unit.types[i][0] &= ~0x400;
        }
        resetHud();
        clearEffectsAndDust();
        initLevelView();
        if (scriptData != null) {
            initScript(scriptState, 0);
            runScript(scriptState);
        }
        setBuildKind(1);
        leftIcon = -1;
        previousLeftIcon = -1;
        displayedGold = gold;
        initBanners(upperMap.length * 16 * 3 / 2);
        clearKeyTimers();
        clearKeyStates();
    }

    /**
     * Build time runs only while the camera is free (scrollMode 0); the warning fires on the tick
     * crossing 10 s, e.g. 10040 to 9990.
     */
    private final void updateTimer() {
        if (scrollMode == 0) {
            playTime += 50;
            timeLeft -= 50;
            if (timeLeft + 50 > 10000 && timeLeft <= 10000) {
                if (GameMidlet.isSoundOn(2)) {
                    GameMidlet.playSound(9);
                }
                showMessage(8, palette[12], 3);
            }
        }
        if (timeLeft < 0) {
            timeLeft = 0;
        }
    }

    /**
     * Loads first so the other saved fields are written back as stored, with only the score
     * changed.
     */
    public final void setBestScore(int score) {
        loadState();
        bestScore = score;
        saveState();
    }

    /**
     * Reads record 2 in the order saveState writes it; without the record the fields stay as they
     * are, and read errors are swallowed.
     */
    public final void loadState() {
        try {
            if (GameMidlet.hasRecord(2)) {
                GameMidlet.openRecord(2);
                maxLevel = GameMidlet.recordInput.readInt();
                bestScore = GameMidlet.recordInput.readInt();
                gold = GameMidlet.recordInput.readInt();
                for (int i = 0; i < unlockedFlags.length; i++) {
                    unlockedFlags[i] = GameMidlet.recordInput.readByte() == 1;
                }
                levelNumber = GameMidlet.recordInput.readInt();
                GameMidlet.recordByteOutput = null;
                GameMidlet.recordOutput = null;
                GameMidlet.recordByteInput = null;
                GameMidlet.recordInput = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes maxLevel, bestScore, gold, the unlock flags as bytes and levelNumber to record 2;
     * nothing is saved from level 30 on.
     */
    public final void saveState() {
        if (levelNumber >= 30) {
            return;
        }
        try {
            GameMidlet.beginRecord();
            GameMidlet.recordOutput.writeInt(maxLevel);
            GameMidlet.recordOutput.writeInt(bestScore);
            GameMidlet.recordOutput.writeInt(gold);
            for (int i = 0; i < unlockedFlags.length; i++) {
                GameMidlet.recordOutput.writeByte(unlockedFlags[i] ? 1 : 0);
            }
            GameMidlet.recordOutput.writeInt(levelNumber);
            GameMidlet.writeRecord(2);
            // Drops the stream references once the record is written.
            GameMidlet.recordByteOutput = null;
            GameMidlet.recordOutput = null;
            GameMidlet.recordByteInput = null;
            GameMidlet.recordInput = null;
        } catch (Exception e) {
        }
    }
}
