/*
 * A full-screen MIDP display canvas that can also be handed to a thread as a Runnable, with the
 * game's state held almost entirely in static fields.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * As a Canvas it receives key and paint callbacks; as a Runnable it runs the frame loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set to 0 by requestGc, right after the collector is asked to run, and to -1 by the exit action.
     *
     * The run loop continues while this is zero or more; a negative value ends it and shuts the
     * MIDlet down.
     */
    static int runState;
    /**
     * Selects the branch taken by updateLineout and updateScoreScreen.
     *
     * Read as the latest input code: handleMenuInput and the language state branch on it, and -1
     * means there is nothing to handle.
     */
    public static int currentKey;
    /**
     * Starts at -1, which is outside the 0-21 range of codes that keyPressed stores.
     *
     * A value other than -1 is copied into currentKey at the start of the next rendered frame
     * and then reset.
     */
    public static int pendingKey = -1;
    // packed field descriptors: bit 15 = scaled, bits 8-11 = bit count, bits 4-7 = byte offset, bits 0-3 = shift
    public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680,
            -31664, -31660, -1, -1};
    /**
     * Main record filled by loadMainData. Team records of 12 bytes start at offset 26, player
     * records of 6 bytes start at 338, and name text starts at 2678.
     */
    public static byte[] mainData;
    /**
     * Bytes 0-23 hold the two chosen 12-byte team records, and bytes 24-203 hold 30 six-byte
     * player records copied by loadPairNames.
     */
    public static byte[] teamData;
    public static String[] teamNames;
    /**
     * Uppercased player names: entries 0-14 belong to team idxA and entries 15-29 to team idxB.
     */
    public static String[] playerNames;
    public static int frame;
    public static int frameIndex;
    /**
     * Maps a font number to the actors slot that holds its sheet.
     *
     * fontIds[0] is the sprite that every text call here draws with; fontIds[2] is reloaded when
     * missing during menu loading.
     */
    public static final int[] fontIds;
    /**
     * Holds 14 slots that all start null, so a slot must be filled before any member is called on
     * it.
     *
     * Most helpers below index this array directly, so an empty slot throws NullPointerException;
     * isSpriteEmpty tests for that.
     */
    public static SpriteSheet[] actors;
    public static int homeKit;
    public static int awayKit;
    /**
     * Step counter for loading states 0 and 9; each state resets it to 0 on its final step, so the
     * next load starts from the beginning.
     */
    public static int loadStep;
    public static boolean returningFromMatch;
    public static int phase;
    public static boolean phaseFrozen;
    public static int phaseTimer;
    /**
     * Scratch outputs written by toScreen, pickEightWayAnim, pickFourWayAnim and updateUnitAnim; each caller reads
     * them right after the call that set them.
     */
    public static int scratchX;
    public static int scratchY;
    /**
     * Created once without a seed, so every random draw comes from this one sequence, which
     * differs from run to run.
     */
    private static Random random;
    /**
     * Java bytes are signed, so these 30 entries read as negatives; mask with 0xFF when an
     * unsigned 0 to 255 value is needed, for example -95 & 0xFF gives 161.
     */
    public static byte[] charMap;
    public static int messageCount;
    /**
     * Offset table from loadStringTable with messageCount+1 entries. Entry 0 stays 0 and the last
     * entry is the total text length.
     */
    public static int[] messageOffsets;
    public static byte[] messageBytes;
    public static int hudY;
    /**
     * Width of the power meter in pixels; meterLevel is clamped to 0..meterWidth and startTackle
     * sets it to half.
     */
    public static int meterWidth;
    public static int meterHeight;
    public static int meterPromptY;
    /**
     * Five rows of nine shorts each; the static block shows how the columns vary between rows.
     *
     * Rows are chosen by matchDifficulty, and resetLevel copies columns 0-8 into the level fields.
     */
    public static short[][] levelTable;
    public static int enemyTackleRoll;
    public static int enemyCommitRoll;
    public static int allyCommitRange;
    public static int sidestepRoll;
    public static int loneCutRoll;
    public static int crowdedPassRoll;
    public static int crowdedCutRoll;
    public static int timedSpeedTicks;
    public static int boostAccel;
    /**
     * Selects the handler that updatePlay runs and the overlay that drawFrame draws. State 7 is
     * the level-name transition set by enterLevel.
     */
    public static int gameState;
    public static int lastState;
    public static boolean inExtraTime;
    public static int activeMode;
    public static int pendingMode;
    public static int advanceCountdown;
    public static int restartCountdown;
    public static int homeScore;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    private static int shotTimer;
    private static int aimAngle;
    private static int aimDirection;
    private static int shotAim;
    /**
     * Set once a shot has been judged, so a ball that is still past the line cannot score again on
     * later frames; cleared when the play ends.
     */
    private static boolean fireLocked;
    public static int throwLength;
    /**
     * The two colors drawBackdrop alternates between.
     */
    public static final int[] backdropColors;
    /**
     * viewX and viewY are the camera origin subtracted from every projected point;
     * centerView sets them and the four cull bounds after them.
     */
    public static int viewX;
    public static int viewY;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /**
     * 30 rows by 22 columns, every cell 0 at start.
     *
     * One row per unit (0-29). Columns 0 and 1 are copied into ballX and ballY, column 7 is
     * compared against 16 and 256, and column 12 feeds shotAim.
     *
     * One row per unit: columns 0/1 hold the current position, 2/3 the destination, 4/5 the last
     * step, 6 the facing 0-7, 7 a single-bit state, 8 the base animation, 9 the flip flag, 10 the
     * frame, 11 the phase when the frame may advance, 12/13 values from rerollUnitRandom, 15 the
     * off-screen flag, 16/17 straight and diagonal speed, 20 a speed countdown and 21 the drawn
     * animation.
     */
    public static int[][] unitData;
    /**
     * kickoffFormation, attackFormation and defenceFormation all point to one array of three int pairs, so
     * changing an entry through one name changes it for all three.
     *
     * Each row gives a unit count and an x offset for layoutSlots.
     */
    public static final int[][] kickoffFormation;
    public static final int[][] attackFormation;
    public static final int[][] defenceFormation;
    public static int humanSide;
    public static int namedPlayer;
    /**
     * drawOrder, isoX and isoY are parallel arrays of 30 entries that start at 0, and one index
     * addresses the same entry in all three.
     *
     * drawOrder is the draw order built by drawUnits; isoX and isoY hold each unit's
     * projected field coordinates for drawUnitSprite.
     */
    public static int[] drawOrder;
    public static int[] isoX;
    public static int[] isoY;
    /**
     * Index of the controlled player in sprites, or -1 when nobody is controlled; hasPlayer,
     * releaseBallCarrier and assignBallCarrier all treat -1 as "none".
     */
    public static int controlledPlayer;
    /**
     * Player that pickTackler committed against the controlled one, or -1; stage 2 of
     * updateTackle resets it to -1.
     */
    public static int tacklerIndex;
    public static int kickerIndex;
    public static int kickoffTaker;
    public static int throwerIndex;
    public static boolean inTackle;
    /**
     * Tackle-sequence stage: 0 while pursuers gather, 2 once the decoy has settled, 3 while
     * waiting for fallbackReceiver to be cleared.
     */
    public static int tackleStage;
    /**
     * Value of phase when startTackle ran; phase minus tackleStartPhase counts the ticks spent in the
     * sequence, with 30 as the cutoff for both the boost window and the decoy choice.
     */
    public static int tackleStartPhase;
    public static int meterLevel;
    public static int decoyRestTicks;
    public static int decoyIndex;
    public static int fallbackReceiver;
    /**
     * Two rows of 15 ints, with tackleJoinerCounts holding one int per row; both start zeroed.
     *
     * Per row, the players that joined the tackle, in join order; tackleJoinerCounts[row] is the fill count,
     * and startTackle resets both counts to 0.
     */
    public static int[][] tackleJoiners;
    public static int[] tackleJoinerCounts;
    public static int meterFillColor;
    public static int meterEmptyColor;
    /**
     * Receiver picked by passBall, or -1; assignBallCarrier gives it control once the ball has
     * passed it.
     */
    public static int receiverIndex;
    /**
     * Player that last launched the ball; assignBallCarrier skips it so the launcher cannot take the ball
     * straight back.
     */
    public static int lastLauncher;
    /**
     * Per-side countdown before chaseLooseBall re-picks a leader; it is reloaded with leaderRepickDelay.
     */
    public static int[] leaderRepickTimers;
    public static int leaderRepickDelay;
    /**
     * Per-side leader: the player chaseLooseBall sends straight at the anchor, or the one
     * updateChaser sends after the controlled player; -1 forces a new pick.
     */
    public static int[] groupLeaders;
    public static boolean pastTryLine;
    /**
     * Direction 0..7 that steerPlayer turns into a far-off steering point.
     */
    public static int steerDirection;
    public static boolean firePressed;
    public static int limitA;
    public static int groupSize;
    public static int laneCount;
    public static int laneSpacing;
    /**
     * groupStart..groupEnd is a band of indices on the controlled player's side, set by
     * layoutTeammates from its y; updateTackleContest only lets players in this band (or the second band)
     * join the tackle.
     */
    public static int groupStart;
    public static int groupEnd;
    public static int retargetCooldown;
    public static int limitB;
    public static int groupSize2;
    public static int laneCount2;
    public static int laneSpacing2;
    public static int groupStart2;
    public static int groupEnd2;
    /**
     * checkBounds keeps ballY within 0..151296 and ballX within -34816..268288 while play is
     * running.
     */
    public static int ballX;
    public static int ballY;
    public static int ballHeight;
    public static int ballVelX;
    public static int ballVelY;
    public static int ballVelZ;
    public static int focusX;
    public static int focusY;
    public static int targetX;
    public static int targetY;
    /**
     * Tick multiplier used by projectBallTarget to project the ball ahead; chaseLooseBall aims at the
     * projected point while the ball is high.
     */
    public static int lagFactor;
    /**
     * Acts as the clock state: 1 means running and anything else means stopped. It is set only
     * through setTimerState.
     */
    private static int clockState;
    /**
     * Elapsed match milliseconds in the current period. It is compared against timeLimit and
     * scaled for display by drawScoreboard.
     */
    private static int periodElapsed;
    /**
     * True while the mid-period stop has not yet fired in the current period.
     */
    private static boolean halfStopPending;
    public static int timeLimit;
    public static final int[] cheatCode;
    public static int cheatIndex;
    public static boolean cheatEnabled;
    /**
     * teamScreens and textIndexes both hold six bytes, so one index from 0 to 5 is valid in both;
     * teamScreens rises from 5 to 27 and textIndexes from 26 to 31.
     */
    static final byte[] teamScreens;
    static final byte[] textIndexes;
    /**
     * One row per menu, indexed by menuId; column 4 is an item index, and columns 11 and 12 are
     * passed to setScreen as the back target.
     */
    public static short[][] menuTable;
    /**
     * 24 bytes laid out as six records of four, whose first bytes run 72, 73, 74, 75, 76 and 77.
     */
    static final byte[] lineLabels;
    /**
     * Four ints in descending order, 27, 15, 7 and 0.
     */
    static final int[] rowOffsets;
    /**
     * One row per item, indexed by currentItem; column 6 is the action code switched on when
     * selecting, column 7 the target of action 0, and column 8 a message index.
     */
    public static short[][] itemTable;
    public static int labelScroll;
    public static int labelScrollDir;
    public static int activeCup;
    public static int cupDifficulty;
    public static int cupMatchLength;
    public static boolean cupExtraTime;
    public static boolean savedVibrate;
    public static int cupTeamCount;
    /**
     * Teams that enter the cup's knockout stage (8), or 0 for a cup without one; knockout round k
     * still has knockoutSize >> k teams, for example 8, 4 and 2.
     */
    public static int knockoutSize;
    public static int tableSize;
    public static int qualifierCount;
    public static int legCount;
    public static int matchIndex;
    public static byte[] cupTeams;
    public static int focusIndex;
    /**
     * Five rows of unequal length, 16, 6, 3, 10 and 10, holding small non-negative bytes.
     */
    public static byte[][] cupTeamLists;
    public static byte[][][] permutations;
    public static byte[][][] fixtureSchedules;
    public static int[][] teamStats;
    /**
     * Zero, 1 or 2 on screen 28; it selects that screen's label and whether the item list or the
     * bracket is drawn.
     */
    public static int cupOutcome;
    /**
     * Scratch buffer that exists only during a save, load or clear; each of those allocates it and
     * then sets it back to null.
     */
    public static byte[] saveBuffer;
    /**
     * One entry per save slot, true when that slot holds tournament data.
     */
    public static boolean[] cupStarted;
    public static byte[] settingsBuffer;
    public static boolean gameLoaded;
    static RecordStore recordStore;
    public static final byte[] pointsWithBonus;
    public static final byte[] pointsNoBonus;
    public static final byte[][] pointsTable;
    public static byte[] standings;
    public static byte[][] knockoutBracket;
    static int[] selectedTeams;
    static boolean pauseRequested;
    static String[] messages;
    static int menuId;
    static int currentItem;
    static boolean hasShownIntro;
    /**
     * Redraw request, set by every state change; paintScreen returns at once while it is clear,
     * except on screens 0, 1, 7 and 23, which animate every frame.
     */
    static boolean menuDirty;
    static boolean quitRequested;
    static int leftSoftLabel;
    static int rightSoftLabel;
    static int matchLengthOption;
    /**
     * Option value kept in range 0..4 by cycleValue and mirrored into optionBits[1].
     */
    static int difficultyOption;
    static int matchLength;
    static int matchDifficulty;
    static boolean extraTimeOption;
    static boolean extraTimeAllowed;
    static boolean soundOn;
    /**
     * Seven pairs of ints, all 0 at start.
     *
     * Seven points of the stats chart; point 6 repeats point 0 so that six consecutive segments
     * close the hexagon.
     */
    static int[][] chartPoints;
    /**
     * Horizontal scroll of the description marquee on screens 7 and 23; it restarts from -84 and
     * is set to -20 whenever the cursor moves.
     */
    static int marqueeX;
    /**
     * options[0] holds the sound flag as 1 or 0, kept in step with soundOn.
     */
    static byte[] optionBits;
    static boolean pauseMenuOpen;
    static int pageIndex;
    static int pageCount;
    /**
     * Used as an index after adding 1, so -1 is a valid value that selects entry 0 of teamScreens
     * and textIndexes.
     */
    static int selectedCup;
    static int savedCursor;
    static int pairingScrollDir;
    /**
     * Vertical scroll of the tournament pairing list; it moves by 2 * pairingScrollDir per paint, and
     * pairingScrollDir changes sign at either end.
     */
    static int pairingScrollY;
    public static int matchType;
    public static int savedItem;
    public static int savedMenu;
    /**
     * Current state of updateState; other methods change it to start loading (0, 9), a match (3),
     * menus (5, 39) or teardown (35).
     */
    public static int appState;
    public static int introDeadline;
    public static Image backImage;
    public static Image bgImage;
    public static int languageIndex;
    static int progressPercent;
    /**
     * Percentage shown by drawProgressBar, clamped there to 100.
     */
    static int loadProgress;
    private static String statusText;
    private static int statusY;
    static Graphics gfx;
    /**
     * Per-key values seen by the current frame, copied from keyTimers by tickCounters; indexes 0
     * to 14 are used.
     */
    static byte[] keyStates;
    /**
     * Frames each key has been held, capped at 126; a negative value is cleared to zero on the
     * next tick.
     */
    static byte[] keyTimers;
    /**
     * While set, run stops requesting repaints and renderFrame returns before drawing.
     */
    static boolean renderSuspended;
    static long frameTime;
    private boolean ready = false;
    /**
     * blinkClock, elapsedMillis and clockMillis start at 0, while prevFrameTime alone starts at
     * the wall-clock time of class loading.
     */
    static long blinkClock;
    static long elapsedMillis;
    private static long prevFrameTime;
    static long clockMillis;
    /**
     * Redraw countdown set to 1 by showNotify; the next updateState brings it to 0, redraws the menu
     * once and parks it at -1.
     */
    public static int redrawCountdown;
    static boolean initialized;
    public static long currentTime;
    public static long lastFrameTime;
    public static long lastPaintTime;
    private static String currentPath;
    private static InputStream inputStream;
    /**
     * Bytes consumed from the current stream since it was opened; seekTo compares targets against
     * it.
     */
    private static int streamPosition;
    private static short entryCount;
    /**
     * Byte offsets of the current part's entries plus one trailing offset, so the last entry's
     * size can be computed; when entryCount is zero it holds one int per part instead.
     */
    private static int[] recordOffsets;
    private static short partCount;
    /**
     * Index of the first entry in each part, in ascending order.
     */
    private static short[] partStarts;
    private static int currentPart;
    private static byte[] copyBuffer;

    /*
     * Holds the game's shared state in static fields of a Canvas that can also be run as a Runnable,
     * and fills them in one static initializer that runs once, when the class is first loaded. Most
     * fields are plain scalars set to defaults. The rest are constant lookup tables of shorts, bytes
     * and ints, built element by element or from array literals. Several tables share references
     * rather than copies: kickoffFormation, attackFormation and defenceFormation are one array, fixtureSchedules reuses
     * the groups of permutations, and pointsTable reuses pointsWithBonus and pointsNoBonus, so a write through one name
     * shows up through every other name.
     */

    // Static lookup tables and default game state.
    static {
        // Filled one element at a time; of the 18 shorts, those at indexes 3, 7, 8, 9, 16 and 17
        // are -1.
        short[] arrs = new short[18];
        arrs[0] = 1028;
        arrs[1] = 1044;
        arrs[2] = 1060;
        arrs[3] = -1;
        arrs[4] = 1024;
        arrs[5] = 1040;
        arrs[6] = 1056;
        arrs[7] = -1;
        arrs[8] = -1;
        arrs[9] = -1;
        arrs[10] = -31692;
        arrs[11] = -31696;
        arrs[12] = -31676;
        arrs[13] = -31680;
        arrs[14] = -31664;
        arrs[15] = -31660;
        arrs[16] = -1;
        arrs[17] = -1;
        flagTable = arrs;
        // These three reference fields are set to null explicitly, which is the same value they
        // would get by default.
        teamData = null;
        teamNames = null;
        playerNames = null;
        // frame and frameIndex both start at 17.
        frame = 17;
        frameIndex = 17;
        fontIds = new int[]{3, 4, 5, 6};
        actors = new SpriteSheet[14];
        homeKit = 0;
        awayKit = 0;
        loadStep = 0;
        returningFromMatch = false;
        phase = 0;
        phaseFrozen = false;
        // phaseTimer starts at 256, while activeMode further down starts at -1.
        phaseTimer = 256;
        scratchX = 0;
        scratchY = 0;
        random = new Random();
        // The 30 bytes are filled into a local before being published as charMap; they are not in
        // numeric order, for example index 5 is -60 and index 6 is -61, so the table must not be
        // sorted.
        byte[] byArray3 = new byte[30];
        byArray3[0] = -95;
        byArray3[1] = -65;
        byArray3[2] = -64;
        byArray3[3] = -63;
        byArray3[4] = -62;
        byArray3[5] = -60;
        byArray3[6] = -61;
        byArray3[7] = -56;
        byArray3[8] = -55;
        byArray3[9] = -54;
        byArray3[10] = -53;
        byArray3[11] = -52;
        byArray3[12] = -51;
        byArray3[13] = -50;
        byArray3[14] = -49;
        byArray3[15] = -46;
        byArray3[16] = -45;
        byArray3[17] = -44;
        byArray3[18] = -42;
        byArray3[19] = -43;
        byArray3[20] = -39;
        byArray3[21] = -38;
        byArray3[22] = -37;
        byArray3[23] = -36;
        byArray3[24] = -57;
        byArray3[25] = -33;
        byArray3[26] = -47;
        byArray3[27] = -87;
        byArray3[28] = -80;
        byArray3[29] = -70;
        charMap = byArray3;
        hudY = 60;
        meterWidth = 30;
        meterHeight = 5;
        // Derived once while the class loads, 60 - 10 = 50, so meterPromptY does not follow later
        // changes to hudY.
        meterPromptY = hudY - 10;
        // Across the five rows of levelTable, column 1 rises 30, 40, 50, 70, 101, column 2 is 3840
        // in the first three rows and twice that, 7680, in the last two, and column 8 drops from 2
        // to 1 after the second row.
        short[] sArray = new short[9];
        sArray[0] = 50;
        sArray[1] = 30;
        sArray[2] = 3840;
        sArray[3] = 95;
        sArray[4] = 10;
        sArray[5] = 90;
        sArray[6] = 30;
        sArray[7] = 80;
        sArray[8] = 2;
        short[] sArray2 = new short[9];
        sArray2[0] = 40;
        sArray2[1] = 40;
        sArray2[2] = 3840;
        sArray2[3] = 70;
        sArray2[4] = 30;
        sArray2[5] = 90;
        sArray2[6] = 40;
        sArray2[7] = 70;
        sArray2[8] = 2;
        short[] sArray3 = new short[9];
        sArray3[0] = 20;
        sArray3[1] = 50;
        sArray3[2] = 3840;
        sArray3[3] = 50;
        sArray3[4] = 50;
        sArray3[5] = 70;
        sArray3[6] = 50;
        sArray3[7] = 60;
        sArray3[8] = 1;
        short[] sArray4 = new short[9];
        // Rows 3 and 4 start with -1, and row 4 also has -1 in column 3, so code reading these
        // columns must expect -1 next to positive values.
        sArray4[0] = -1;
        sArray4[1] = 70;
        sArray4[2] = 7680;
        sArray4[3] = 20;
        sArray4[4] = 30;
        sArray4[5] = 30;
        sArray4[6] = 70;
        sArray4[7] = 50;
        sArray4[8] = 1;
        short[] sArray5 = new short[9];
        sArray5[0] = -1;
        sArray5[1] = 101;
        sArray5[2] = 7680;
        sArray5[3] = -1;
        sArray5[4] = 10;
        sArray5[5] = 10;
        sArray5[6] = 90;
        sArray5[7] = 40;
        sArray5[8] = 1;
        levelTable = new short[][]{sArray, sArray2, sArray3, sArray4, sArray5};
        inExtraTime = false;
        activeMode = -1;
        pendingMode = -1;
        advanceCountdown = 0;
        restartCountdown = 0;
        fireLocked = false;
        throwLength = -1;
        backdropColors = new int[]{5671976, 4553238};
        viewX = 30;
        viewY = 30;
        unitData = new int[30][22];
        // Three pairs are built, each a small int followed by a larger one, and then collected
        // into the table.
        int[] nArray2 = new int[2];
        nArray2[0] = 11;
        nArray2[1] = 46694;
        int[] nArray3 = new int[2];
        nArray3[0] = 2;
        nArray3[1] = 27238;
        int[] nArray4 = new int[2];
        nArray4[0] = 2;
        nArray4[1] = 16676;
        int[][] nArray5 = new int[3][];
        nArray5[0] = nArray2;
        nArray5[1] = nArray3;
        nArray5[2] = nArray4;
        kickoffFormation = nArray5;
        // Both assignments copy only the reference, so these two names are the same three-row
        // array as kickoffFormation.
        attackFormation = kickoffFormation;
        defenceFormation = kickoffFormation;
        humanSide = 0;
        namedPlayer = -1;
        drawOrder = new int[30];
        isoX = new int[30];
        isoY = new int[30];
        controlledPlayer = -1;
        tacklerIndex = -1;
        kickerIndex = -1;
        kickoffTaker = -1;
        throwerIndex = -1;
        meterLevel = 0;
        decoyRestTicks = 5;
        tackleJoiners = new int[2][15];
        tackleJoinerCounts = new int[2];
        (new int[1][])[0] = new int[0];
        // meterFillColor starts at 0xFF0000, which is 16711680, and meterEmptyColor at 255; the two values have
        // no set bits in common.
        meterFillColor = 0xFF0000;
        meterEmptyColor = 255;
        leaderRepickTimers = new int[2];
        leaderRepickDelay = 5;
        groupLeaders = new int[2];
        pastTryLine = false;
        firePressed = false;
        // clockState starts at -1 but periodElapsed at 0, and halfStopPending starts true.
        clockState = -1;
        periodElapsed = 0;
        halfStopPending = true;
        // Eight fixed ints, with cheatIndex starting at 0 and cheatEnabled at false.
        cheatCode = new int[]{2, 0, 0, 8, 8, 0, 0, 2};
        cheatIndex = 0;
        cheatEnabled = false;
        teamScreens = new byte[]{5, 9, 20, 22, 25, 27};
        textIndexes = new byte[]{26, 27, 28, 29, 30, 31};
        // 30 rows of 14 shorts. The last column is 0 in row 0, -1 in row 1 and 2 in every row from
        // index 2 onward. Column 1 is 120 in most rows, 64 in rows 16 to 18, and -1 in rows 0, 1,
        // 15 and 29.
        menuTable = new short[][]{{-1, -1, -1, -1, 0, 1, 12, 13, -1, 0, 24, 1, 0, 0},
                {-1, -1, -1, -1, 1, 1, -1, -1, -1, 0, 17, -1, -1, -1},
                {16, 120, 6, 4, 2, 9, 5, -1, 1, 0, 24, -1, -1, 2}, {26, 120, 6, 5, 11, 2, 5, 6, 20, 0, 17, 2, 0, 2},
                {26, 120, 6, 6, 13, 16, 5, 6, 48, 0, 17, 3, 1, 2}, {26, 120, 6, 6, 29, 16, 5, 6, 48, 0, 17, 4, 0, 2},
                {26, 120, 6, 12, 45, 3, 5, 6, 56, 0, 20, 5, 0, 2}, {19, 120, 6, 14, 48, 3, 5, 6, 54, 2, 20, 2, 1, 2},
                {27, 120, 6, 19, 51, 2, 5, 6, 58, 2, 20, 7, 0, 2}, {27, 120, 6, 7, 53, 16, 5, 6, 48, 0, 17, 8, 0, 2},
                {27, 120, 6, 9, 69, 2, 8, 10, -1, 2, 20, 2, 0, 2}, {22, 120, 6, 13, 71, 2, -1, 6, 56, 0, 20, 2, 5, 2},
                {23, 120, 6, 13, 73, 1, -1, 10, -1, 0, 20, 2, 6, 2}, {24, 120, 6, 13, 74, 1, 7, 10, -1, 0, 20, 2, 7, 2},
                {25, 120, 6, 13, 75, 1, 12, 13, -1, 0, 20, 2, 8, 2}, {-1, -1, -1, 18, 76, 5, 5, 6, 3, 2, 20, -1, -1, 2},
                {23, 64, 30, 17, 81, 1, -1, 10, -1, 0, 20, 15, 2, 2},
                {16, 64, 30, 17, 82, 1, 12, 13, -1, 0, 24, 15, 3, 2},
                {25, 64, 30, 17, 83, 1, 12, 13, -1, 0, 24, 15, 4, 2}, {28, 120, 6, 19, 84, 2, 5, 6, 58, 2, 20, 7, 1, 2},
                {28, 120, 6, 8, 86, 6, 5, 6, 48, 0, 17, 19, 0, 2}, {29, 120, 6, 19, 92, 2, 5, 6, 58, 2, 20, 7, 2, 2},
                {29, 120, 6, 8, 94, 3, 5, 6, 48, 0, 17, 21, 0, 2}, {20, 120, 6, 14, 97, 2, 5, 6, 54, 2, 20, 2, 2, 2},
                {30, 120, 6, 19, 99, 2, 5, 6, 58, 2, 20, 23, 0, 2}, {30, 120, 6, 7, 101, 10, 5, 6, 48, 0, 17, 24, 0, 2},
                {31, 120, 6, 19, 111, 2, 5, 6, 58, 2, 20, 23, 1, 2},
                {31, 120, 6, 7, 113, 10, 5, 6, 48, 0, 17, 26, 0, 2},
                {27, 120, 6, 11, 123, 1, -1, 10, -1, 2, 20, 2, 0, 2},
                {-1, -1, -1, 18, 124, 1, 12, 13, -1, 2, 20, -1, 0, 2}};
        // Built element by element into a local; it is then published as lineLabels, the six
        // four-byte records.
        byte[] byArray4 = new byte[24];
        byArray4[0] = 72;
        byArray4[1] = 64;
        byArray4[2] = 29;
        byArray4[3] = 33;
        byArray4[4] = 73;
        byArray4[5] = 80;
        byArray4[6] = 39;
        byArray4[7] = 36;
        byArray4[8] = 74;
        byArray4[9] = 80;
        byArray4[10] = 60;
        byArray4[11] = 20;
        byArray4[12] = 75;
        byArray4[13] = 64;
        byArray4[14] = 70;
        byArray4[15] = 17;
        byArray4[16] = 76;
        byArray4[17] = 47;
        byArray4[18] = 60;
        byArray4[19] = 24;
        byArray4[20] = 77;
        byArray4[21] = 47;
        byArray4[22] = 39;
        byArray4[23] = 40;
        lineLabels = byArray4;
        rowOffsets = new int[]{27, 15, 7, 0};
        // 125 rows of 15 shorts. Runs of rows such as those starting at indexes 13 and 29 form
        // blocks in which columns 13 and 14 equal the row's position in the block minus one and
        // plus one, wrapping at the block's length. In the 16-row block starting at index 13,
        // position 0 gives 15 and 1, and position 15 (row 28) gives 14 and 0. In these blocks,
        // columns 4 and 5 repeat columns 1 and 2.
        itemTable = new short[][]{{-1, -1, -1, -1, -1, -1, 0, 1, 0, 64, 80, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 0, 2, 3, 64, 120, -1, -1, -1, -1},
                {26, 125, 18, 0, 0, 18, 0, 3, -1, -1, -1, 8, 1, -1, -1},
                {19, 125, 31, 0, 0, 31, 0, 7, -1, -1, -1, 0, 2, -1, -1},
                {20, 125, 44, 0, 0, 44, 0, 23, -1, -1, -1, 1, 3, -1, -1},
                {21, 125, 57, 0, 0, 57, 16, -1, -1, -1, -1, 2, 4, -1, -1},
                {190, 125, 70, 0, 0, 70, 17, -1, -1, -1, -1, 3, 5, -1, -1},
                {22, 125, 83, 0, 0, 83, 0, 11, -1, -1, -1, 4, 6, -1, -1},
                {23, 125, 96, 0, 0, 96, 0, 12, -1, -1, -1, 5, 7, -1, -1},
                {24, 125, 109, 0, 0, 109, 0, 13, -1, -1, -1, 6, 8, -1, -1},
                {25, 125, 122, 0, 0, 122, 0, 14, -1, -1, -1, 7, 0, -1, -1},
                {17, 64, 93, 21, 0, 93, 1, -1, 69, 18, 53, 1, 1, -1, -1},
                {66, 64, 110, 21, 0, 110, 0, 4, 71, 110, 53, 0, 0, -1, -1},
                {69, 17, 100, 22, 17, 100, 0, 5, 69, 18, 65, 4, 4, 15, 1},
                {-1, 43, 100, 23, 43, 100, 0, 5, 71, 110, 65, 5, 5, 0, 2},
                {-1, 69, 100, 24, 69, 100, 0, 5, -1, -1, -1, 6, 6, 1, 3},
                {-1, 95, 100, 25, 95, 100, 0, 5, -1, -1, -1, 7, 7, 2, 4},
                {-1, 17, 115, 26, 17, 115, 0, 5, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 27, 43, 115, 0, 5, -1, -1, -1, 1, 1, 4, 6},
                {-1, 69, 115, 28, 69, 115, 0, 5, -1, -1, -1, 2, 2, 5, 7},
                {-1, 95, 115, 29, 95, 115, 0, 5, -1, -1, -1, 3, 3, 6, 8},
                {69, 17, 100, 30, 17, 100, 0, 5, 69, 18, 65, 12, 12, 7, 9},
                {-1, 43, 100, 31, 43, 100, 0, 5, 71, 110, 65, 13, 13, 8, 10},
                {-1, 69, 100, 32, 69, 100, 0, 5, -1, -1, -1, 14, 14, 9, 11},
                {-1, 95, 100, 33, 95, 100, 0, 5, -1, -1, -1, 15, 15, 10, 12},
                {-1, 17, 115, 34, 17, 115, 0, 5, -1, -1, -1, 8, 8, 11, 13},
                {-1, 43, 115, 35, 43, 115, 0, 5, -1, -1, -1, 9, 9, 12, 14},
                {-1, 69, 115, 36, 69, 115, 0, 5, -1, -1, -1, 10, 10, 13, 15},
                {-1, 95, 115, 37, 95, 115, 0, 5, -1, -1, -1, 11, 11, 14, 0},
                {69, 17, 100, 22, 17, 100, 0, 6, 69, 18, 65, 4, 4, 15, 1},
                {-1, 43, 100, 23, 43, 100, 0, 6, 71, 110, 65, 5, 5, 0, 2},
                {-1, 69, 100, 24, 69, 100, 0, 6, -1, -1, -1, 6, 6, 1, 3},
                {-1, 95, 100, 25, 95, 100, 0, 6, -1, -1, -1, 7, 7, 2, 4},
                {-1, 17, 115, 26, 17, 115, 0, 6, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 27, 43, 115, 0, 6, -1, -1, -1, 1, 1, 4, 6},
                {-1, 69, 115, 28, 69, 115, 0, 6, -1, -1, -1, 2, 2, 5, 7},
                {-1, 95, 115, 29, 95, 115, 0, 6, -1, -1, -1, 3, 3, 6, 8},
                {69, 17, 100, 30, 17, 100, 0, 6, 69, 18, 65, 12, 12, 7, 9},
                {-1, 43, 100, 31, 43, 100, 0, 6, 71, 110, 65, 13, 13, 8, 10},
                {-1, 69, 100, 32, 69, 100, 0, 6, -1, -1, -1, 14, 14, 9, 11},
                {-1, 95, 100, 33, 95, 100, 0, 6, -1, -1, -1, 15, 15, 10, 12},
                {-1, 17, 115, 34, 17, 115, 0, 6, -1, -1, -1, 8, 8, 11, 13},
                {-1, 43, 115, 35, 43, 115, 0, 6, -1, -1, -1, 9, 9, 12, 14},
                {-1, 69, 115, 36, 69, 115, 0, 6, -1, -1, -1, 10, 10, 13, 15},
                {-1, 95, 115, 37, 95, 115, 0, 6, -1, -1, -1, 11, 11, 14, 0},
                {80, 3, 50, 55, 0, 50, 0, 10, 13, 97, 53, 2, 1, -1, -1},
                {79, 3, 70, 55, 0, 70, 0, 10, 82, 97, 73, 0, 2, -1, -1},
                {78, 3, 90, 55, 0, 90, 0, 10, 87, 97, 93, 1, 0, -1, -1},
                {27, 4, 32, 53, 0, 32, 0, 8, 81, 17, 118, 2, 1, -1, -1},
                {28, 4, 50, 53, 0, 50, 0, 19, -1, -1, -1, 0, 2, -1, -1},
                {29, 4, 68, 53, 0, 68, 0, 21, -1, -1, -1, 1, 0, -1, -1},
                {32, 8, 32, 57, 0, 32, 0, 9, -1, -1, -1, 1, 1, -1, -1},
                {33, 8, 50, 57, 0, 50, 18, -1, -1, -1, -1, 0, 0, -1, -1},
                {69, 17, 100, 22, 17, 100, 0, 6, 69, 18, 65, 4, 4, 15, 1},
                {-1, 43, 100, 23, 43, 100, 0, 6, -1, -1, -1, 5, 5, 0, 2},
                {-1, 69, 100, 24, 69, 100, 0, 6, -1, -1, -1, 6, 6, 1, 3},
                {-1, 95, 100, 25, 95, 100, 0, 6, -1, -1, -1, 7, 7, 2, 4},
                {-1, 17, 115, 26, 17, 115, 0, 6, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 27, 43, 115, 0, 6, -1, -1, -1, 1, 1, 4, 6},
                {-1, 69, 115, 28, 69, 115, 0, 6, -1, -1, -1, 2, 2, 5, 7},
                {-1, 95, 115, 29, 95, 115, 0, 6, -1, -1, -1, 3, 3, 6, 8},
                {69, 17, 100, 30, 17, 100, 0, 6, 69, 18, 65, 12, 12, 7, 9},
                {-1, 43, 100, 31, 43, 100, 0, 6, -1, -1, -1, 13, 13, 8, 10},
                {-1, 69, 100, 32, 69, 100, 0, 6, -1, -1, -1, 14, 14, 9, 11},
                {-1, 95, 100, 33, 95, 100, 0, 6, -1, -1, -1, 15, 15, 10, 12},
                {-1, 17, 115, 34, 17, 115, 0, 6, -1, -1, -1, 8, 8, 11, 13},
                {-1, 43, 115, 35, 43, 115, 0, 6, -1, -1, -1, 9, 9, 12, 14},
                {-1, 69, 115, 36, 69, 115, 0, 6, -1, -1, -1, 10, 10, 13, 15},
                {-1, 95, 115, 37, 95, 115, 0, 6, -1, -1, -1, 11, 11, 14, 0},
                {45, 4, 15, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1},
                {47, 4, 84, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {56, 3, 50, 55, 0, 50, -1, -1, 14, 97, 53, 1, 1, -1, -1},
                {79, 3, 70, 55, 0, 70, -1, -1, 82, 97, 73, 0, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 106, 64, 80, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 110, 64, 80, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 12, -1, 1, 64, 80, -1, -1, -1, -1},
                {92, 12, 39, 2, 0, 39, 13, -1, -1, -1, -1, 4, 1, -1, -1},
                {56, 12, 52, 2, 0, 52, 14, -1, 14, 70, 55, 0, 2, -1, -1},
                {23, 12, 65, 2, 0, 65, 0, 16, -1, -1, -1, 1, 3, -1, -1},
                {94, 12, 78, 2, 0, 78, 0, 17, -1, -1, -1, 2, 4, -1, -1},
                {95, 12, 91, 2, 0, 91, 0, 18, -1, -1, -1, 3, 0, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, 106, 64, 83, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 15, -1, 2, 64, 80, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 12, -1, 1, 64, 80, -1, -1, -1, -1},
                {32, 8, 32, 57, 0, 32, 0, 20, -1, -1, -1, 1, 1, -1, -1},
                {33, 8, 50, 57, 0, 50, 18, -1, -1, -1, -1, 0, 0, -1, -1},
                {69, 17, 100, 22, 17, 100, 0, 6, 69, 18, 65, 4, 4, 5, 1},
                {-1, 43, 100, 24, 43, 100, 0, 6, -1, -1, -1, 5, 5, 0, 2},
                {-1, 69, 100, 25, 69, 100, 0, 6, -1, -1, -1, -1, -1, 1, 3},
                {-1, 95, 100, 26, 95, 100, 0, 6, -1, -1, -1, -1, -1, 2, 4},
                {-1, 17, 115, 27, 17, 115, 0, 6, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 28, 43, 115, 0, 6, -1, -1, -1, 1, 1, 4, 0},
                {32, 8, 32, 57, 0, 32, 0, 22, -1, -1, -1, 1, 1, -1, -1},
                {33, 8, 50, 57, 0, 50, 18, -1, -1, -1, -1, 0, 0, -1, -1},
                {69, 17, 100, 23, 17, 100, 0, 6, 69, 18, 65, -1, -1, 2, 1},
                {-1, 43, 100, 29, 43, 100, 0, 6, -1, -1, -1, -1, -1, 0, 2},
                {-1, 69, 100, 32, 69, 100, 0, 6, -1, -1, -1, -1, -1, 1, 0},
                {30, 4, 32, 53, 0, 32, 0, 24, 81, 17, 118, 1, 1, -1, -1},
                {31, 4, 50, 53, 0, 50, 0, 26, -1, -1, -1, 0, 0, -1, -1},
                {32, 8, 32, 57, 0, 32, 0, 25, -1, -1, -1, 1, 1, -1, -1},
                {33, 8, 50, 57, 0, 50, 18, -1, -1, -1, -1, 0, 0, -1, -1},
                {69, 17, 100, 22, 17, 100, 0, 6, 69, 18, 65, 4, 4, 9, 1},
                {-1, 43, 100, 23, 43, 100, 0, 6, -1, -1, -1, 5, 5, 0, 2},
                {-1, 69, 100, 24, 69, 100, 0, 6, -1, -1, -1, 6, 6, 1, 3},
                {-1, 95, 100, 25, 95, 100, 0, 6, -1, -1, -1, 7, 7, 2, 4},
                {-1, 17, 115, 26, 17, 115, 0, 6, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 27, 43, 115, 0, 6, -1, -1, -1, 1, 1, 4, 6},
                {-1, 69, 115, 28, 69, 115, 0, 6, -1, -1, -1, 2, 2, 5, 7},
                {-1, 95, 115, 29, 95, 115, 0, 6, -1, -1, -1, 3, 3, 6, 8},
                {69, 17, 100, 32, 17, 100, 0, 6, 69, 18, 65, -1, -1, 7, 9},
                {-1, 43, 100, 37, 43, 100, 0, 6, -1, -1, -1, -1, -1, 8, 0},
                {32, 8, 32, 57, 0, 32, 0, 27, -1, -1, -1, 1, 1, -1, -1},
                {33, 8, 50, 57, 0, 50, 18, -1, -1, -1, -1, 0, 0, -1, -1},
                {69, 17, 100, 38, 17, 100, 0, 6, 69, 18, 65, 4, 4, 9, 1},
                {-1, 43, 100, 39, 43, 100, 0, 6, -1, -1, -1, 5, 5, 0, 2},
                {-1, 69, 100, 40, 69, 100, 0, 6, -1, -1, -1, 6, 6, 1, 3},
                {-1, 95, 100, 41, 95, 100, 0, 6, -1, -1, -1, 7, 7, 2, 4},
                {-1, 17, 115, 42, 17, 115, 0, 6, -1, -1, -1, 0, 0, 3, 5},
                {-1, 43, 115, 43, 43, 115, 0, 6, -1, -1, -1, 1, 1, 4, 6},
                {-1, 69, 115, 44, 69, 115, 0, 6, -1, -1, -1, 2, 2, 5, 7},
                {-1, 95, 115, 45, 95, 115, 0, 6, -1, -1, -1, 3, 3, 6, 8},
                {69, 17, 100, 46, 17, 100, 0, 6, 69, 18, 65, -1, -1, 7, 9},
                {-1, 43, 100, 47, 43, 100, 0, 6, -1, -1, -1, -1, -1, 8, 0},
                {-1, -1, -1, -1, -1, -1, -1, -1, 63, 64, 87, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, 0, -1, 39, 64, 80, -1, -1, -1, -1}};
        // labelScroll starts at 0 and labelScrollDir at -1.
        labelScroll = 0;
        labelScrollDir = -1;
        // Row 0 lists 0 to 15 in order, rows 1 to 3 are subsets of those values, and row 4 holds
        // 16 to 25.
        cupTeamLists = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, new byte[]{0, 2, 3, 4, 5, 6}, new byte[]{1, 7, 10}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 15}, new byte[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25}};
        // Four groups with 3, 5, 3 and 9 rows. In groups 0, 1 and 3, every row is a reordering of
        // 0 to n-1 that starts with 0, where n is 4, 6 and 10. Group 2 instead holds the three
        // pairs drawn from 0, 1 and 2.
        permutations = new byte[][][]{{{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}},
                {{0, 1, 2, 3, 4, 5}, {0, 2, 1, 5, 3, 4}, {0, 3, 1, 4, 2, 5}, {0, 4, 1, 2, 3, 5}, {0, 5, 1, 3, 2, 4}},
                {{0, 1}, {0, 2}, {1, 2}},
                {{0, 9, 1, 8, 2, 7, 3, 6, 4, 5}, {0, 1, 5, 9, 6, 4, 7, 3, 8, 2}, {0, 2, 9, 1, 3, 8, 4, 7, 5, 6},
                {0, 3, 6, 9, 7, 5, 8, 4, 1, 2}, {0, 4, 9, 2, 3, 1, 5, 8, 6, 7}, {0, 5, 7, 9, 8, 6, 1, 4, 2, 3},
                {0, 6, 9, 3, 4, 2, 5, 1, 7, 8}, {0, 7, 8, 9, 1, 6, 2, 5, 3, 4}, {0, 8, 9, 4, 5, 3, 6, 2, 7, 1}}};
        // No rows are copied: entries 0 to 3 are the groups of permutations, and entry 4 is group
        // 3 again. Changing a byte in fixtureSchedules[4] also changes fixtureSchedules[3] and
        // permutations[3].
        byte[][][] byArray6 = new byte[5][][];
        byArray6[0] = permutations[0];
        byArray6[1] = permutations[1];
        byArray6[2] = permutations[2];
        byArray6[3] = permutations[3];
        byArray6[4] = permutations[3];
        fixtureSchedules = byArray6;
        // 26 rows by 9 columns, and cupStarted holds five booleans; both start zeroed or false.
        teamStats = new int[26][9];
        cupStarted = new boolean[5];
        recordStore = null;
        // pointsWithBonus becomes 4, 2, 1, 1.
        byte[] byArray7 = new byte[4];
        byArray7[0] = 4;
        byArray7[1] = 2;
        byArray7[2] = 1;
        byArray7[3] = 1;
        pointsWithBonus = byArray7;
        // Only indexes 0 and 1 are set, and the other two keep the default 0, so pointsNoBonus is 2, 1, 0,
        // 0.
        byte[] byArray8 = new byte[4];
        byArray8[0] = 2;
        byArray8[1] = 1;
        pointsNoBonus = byArray8;
        // Index 1 is pointsNoBonus and every other index is pointsWithBonus. The four rows share one array, so
        // writing pointsTable[0][0] also changes pointsTable[2][0], pointsTable[3][0], pointsTable[4][0]
        // and pointsWithBonus[0].
        byte[][] byArray9 = new byte[5][];
        byArray9[0] = pointsWithBonus;
        byArray9[1] = pointsNoBonus;
        byArray9[2] = pointsWithBonus;
        byArray9[3] = pointsWithBonus;
        byArray9[4] = pointsWithBonus;
        pointsTable = byArray9;
        // Index 0 keeps its default 0, so selectedTeams is 0, 1.
        int[] nArray10 = new int[2];
        nArray10[1] = 1;
        selectedTeams = nArray10;
        pauseRequested = false;
        hasShownIntro = false;
        menuDirty = true;
        leftSoftLabel = -1;
        rightSoftLabel = -1;
        difficultyOption = 2;
        // difficultyOption starts at 2 and marqueeX below at -20, a negative coordinate.
        chartPoints = new int[7][2];
        marqueeX = -20;
        // The local byArray7 is reused, but a fresh array is allocated before any write, so pointsWithBonus
        // keeps 4, 2, 1, 1. Writing into the old array would change pointsWithBonus and every pointsTable row
        // sharing it. Index 2 is left at 0, giving optionBits 1, 2, 0, 1.
        byArray7 = new byte[4];
        byArray7[0] = 1;
        byArray7[1] = 2;
        byArray7[3] = 1;
        optionBits = byArray7;
        // pageIndex and pairingScrollDir both start at -1, like leftSoftLabel and rightSoftLabel above.
        pageIndex = -1;
        pairingScrollDir = -1;
        // appState starts at 24, and both images start null.
        appState = 24;
        backImage = null;
        bgImage = null;
        languageIndex = 0;
        // loadProgress is an int that starts at 13, not a 0 or 1 value.
        loadProgress = 13;
        gfx = null;
        renderSuspended = false;
        blinkClock = 0L;
        elapsedMillis = 0L;
        // Only this clock field reads the system clock here, so it holds the milliseconds at class
        // loading, while the other clock fields start at 0.
        prevFrameTime = System.currentTimeMillis();
        clockMillis = 0L;
        // redrawCountdown starts at -1 and initialized at false.
        redrawCountdown = -1;
        initialized = false;
    }


    /*
     * Holds the whole game's state as static fields and drives it one tick at a time: updatePlay
     * dispatches on gameState (0 to 7) to a per-state handler, and drawFrame picks overlays from the
     * same gameState. Packed binary resources are decoded here: team and player records from mainData,
     * and a string table into messages. Sprite sheets live in actors and are reached through
     * index-based wrapper methods. Units are rows of unitData, with indices 0-14 on one side and
     * 15-29 on the other. Resource reads follow the order openResource, then readRecord/readInt, then
     * closeResource.
     */

    /**
     * Runs the collector first, then records the requested level.
     */
    final void requestGc(int newRunState) {
        System.gc();
        runState = newRunState;
    }

    /**
     * Locking on the class means every write to pendingKey from key callbacks passes through a single
     * lock.
     */
    public static synchronized final void setPendingKey(int iKey)
    {
        pendingKey = iKey;
    }

    // maps digits to 0-9, game actions to 10-17, '*' to 18, '#' to 19 and the soft keys to 20/21
    protected final void keyPressed(int keyCode)
    {
        new StringBuffer().append(keyCode).append("").toString();
        // Key code -10 is ignored here and in keyReleased.
        if (keyCode == -10)
            return;
        int gameAction = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for codes it does not recognise.
            // Catching it lets the digit and soft-key mapping below still run, with gameAction
            // left at 0.
            gameAction = getGameAction(keyCode);
            // FIRE is rewritten to the code for '5', so it reaches the digit branch and is stored
            // as 5, never as 17.
            if (gameAction == FIRE)
                keyCode = 53;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (keyCode >= 48 && keyCode <= 57)
        {
            // For example, '7' (code 55) is stored as 7.
            setPendingKey(keyCode - 48 + 0);
            return;
        }
        if (keyCode == 42)
        {
            setPendingKey(18);
            return;
        }
        if (keyCode == 35)
        {
            setPendingKey(19);
            return;
        }
        // MIDP actions map as UP 1→10, LEFT 2→11, RIGHT 5→14 and DOWN 6→15. Actions above 8 are
        // dropped.
        if (gameAction >= 1 && gameAction <= 8)
        {
            setPendingKey(gameAction - 1 + 10);
            return;
        }
        if (keyCode == -6)
        {
            setPendingKey(20);
            return;
        }
        // -6 becomes 20 and -7 becomes 21. Any other code leaves pendingKey unchanged.
        if (keyCode == -7)
            setPendingKey(21);
    }

    protected final void keyReleased(int keyCode)
    {
        if (keyCode == -10)
            return;
    }

    protected final void keyRepeated(int keyCode)
    {
        // A held key is treated as repeated presses, so pendingKey keeps being rewritten while the key
        // is down.
        keyPressed(keyCode);
    }

    /**
     * Must run before loadPairNames or decodeField, which both read mainData.
     */
    public final void loadMainData() throws Exception
    {
        GameCanvas.openPack("/2");
        GameCanvas.mainData = GameCanvas.readEntry(0);
        GameCanvas.closePack();
    }

    public final void releaseMainData()
    {
        mainData = null;
        System.gc();
    }

    /**
     * Copies the records and names of two teams out of mainData into teamData, teamNames and
     * playerNames. Needs mainData and messages to be loaded first.
     */
    public static final void loadPairNames(int idxA, int idxB)
    {
        if (teamData == null)
            teamData = new byte[234];
        // Scans all 26 team records at 26+12*i and copies only the two chosen ones: idxA to bytes
        // 0-11 and idxB to bytes 12-23. For example, idxA=3 reads from offset 62. If both indices
        // are equal, only bytes 12-23 are filled.
        for (int i = 0; i < 26; i++)
        {
            int teamOffset = 26 + 0xC * i;
            if (i == idxA || i == idxB)
            {
                int destOffset = 0;
                if (i == idxB)
                    destOffset += 0xC;
                for (int m = 0; m < 12; m++)
                {
                    teamData[destOffset + m] = mainData[teamOffset + m];
                }
            }
        }
        if (teamNames == null)
        	teamNames = new String[2];
        // Team names sit at messages 231 onward, one per team index.
        teamNames[0] = messages[231 + idxA];
        teamNames[1] = messages[231 + idxB];
        if (playerNames == null)
        	playerNames = new String[30];
        for (int l = 0; l < 15; l++)
        {
            // Player l of team t sits at 338+6*(t*15+l). For example, t=2 and l=1 give offset 524,
            // which is copied to teamData 30-35.
            int recordOffset = 6 * (idxA * 15 + l);
            for (int b = 0; b < 6; b++)
            {
                teamData[24 + l * 6 + b] = mainData[338 + recordOffset + b];
            }
            recordOffset = 6 * (idxA * 15 + l);
            // Each player record begins with a big-endian name offset into the text at 2678,
            // followed by a one-byte name length.
            int nameOffset = GameCanvas.readU16(338 + recordOffset);
            byte nameLength = mainData[338 + recordOffset + 2];
            playerNames[l] = new String(mainData, 2678 + nameOffset, nameLength).toUpperCase();
            // Same steps for team idxB, which fills teamData from byte 114 and playerNames from entry
            // 15.
            recordOffset = 6 * (idxB * 15 + l);
            for (int b = 0; b < 6; b++)
            {
                teamData[24 + (l + 15) * 6 + b] = mainData[338 + recordOffset + b];
            }
            recordOffset = 6 * (idxB * 15 + l);
            nameOffset = GameCanvas.readU16(338 + recordOffset);
            nameLength = mainData[338 + recordOffset + 2];
            playerNames[l + 15] = new String(mainData, 2678 + nameOffset, nameLength).toUpperCase();
        }
    }

    /**
     * Reads from the default field position, byte 6 of the team record.
     */
    private static int readPackedField(int idx, int fieldId)
    {
    	return decodeField(idx, fieldId, -1);
    }

    /**
     * Reads one bit field of team idx's record. flagTable[fieldId] gives the byte, shift and
     * width, and -1 entries return -1. A switchValue other than -1 moves the base to byte
     * switchValue-1.
     */
    private static int decodeField(int idx, int fieldId, int switchValue)
    {
        int fieldOffset = 6;
        if (switchValue != -1)
            fieldOffset = switchValue - 1;
        int recordOffset = 26 + 12 * idx + fieldOffset;
        short packed;
        packed = flagTable[fieldId];
        if (packed == -1) {
            return -1;
        }
        byte byteIndex = (byte)(packed >> 4 & 0xf);
        byte bitShift = (byte)(packed & 0xf);
        // Entries with bit 15 set are negative shorts, but shifting right by 15 and masking with 1
        // still yields 1.
        byte scaled = (byte)(packed >> 15 & 1);
        int bitCount = packed >> 8 & 0xf;
        // The shift is applied before the mask, and the mask clears the sign-extended bits of the
        // signed byte. For example, shift 4 and width 4 on byte 0xA7 give 10.
        int value = GameCanvas.mainData[recordOffset + byteIndex] >> bitShift & (1 << bitCount) - 1;
        if (scaled == 1) {
            value = GameCanvas.scaleValue(value);
        }
        return value;
    }

    private static int scaleValue(int value) {
        // Maps a 4-bit value 0..15 onto 1..94. For example, 8 → 800/16+1 = 51 and 15 → 1500/16+1 =
        // 94.
        return value * 100 / 16 + 1;
    }

    private static int readU16(int seek) {
        // Big-endian unsigned 16-bit read from two consecutive bytes.
        return (mainData[seek] & 0xff) << 8 | mainData[seek + 1] & 0xff;
    }

    public static final void loadSheetData(int idx, byte data[], int offset) throws Exception
    {
        GameCanvas.actors[idx] = new SpriteSheet();
        GameCanvas.actors[idx].load(data, offset);
    }

    /**
     * Reads a record from the currently open resource into a new sheet. It then caches images for
     * every palette, except when currentPath refers to the "/4" literal and record 0 is loaded.
     */
    public static final void loadSheet(int idx, int fileId) throws Exception
    {
        byte data[] = readEntry(fileId);
        GameCanvas.actors[idx] = new SpriteSheet();
        GameCanvas.actors[idx].load(data, 0);
        if (GameCanvas.currentPath != "/4" || fileId != 0)
        {
            for (int palette = 0; palette < GameCanvas.actors[idx].paletteCount; palette++)
            {
                GameCanvas.buildSheetImages(idx, palette, 0, -1, -1);
            }
        }
    }

    /**
     * This method and the one-line wrappers that follow forward their arguments unchanged to the
     * sheet in actors[idx].
     */
    public static final void buildSheetImages(int idx, int paletteIndex, int firstIndex, int lastIndex, int alphaPaletteIndex)
    {
        GameCanvas.actors[idx].buildImages(paletteIndex, firstIndex, lastIndex, alphaPaletteIndex);
    }

    public static final void freeSheetPixels(int idx)
    {
        GameCanvas.actors[idx].freePixelData();
    }

    public static final void drawSpriteText(int idx, Graphics graphics, String text, int x, int y, int anchor, int spacingOverride)
    {
        GameCanvas.actors[idx].drawText( graphics, text, x, y, anchor, spacingOverride);
    }

    public static final int getAnimLength(int idx, int action)
    {
        return GameCanvas.actors[idx].getActionFrameCount(action);
    }

    public static final int getAnimFrameDelay(int idx, int action, int frame)
    {
        return GameCanvas.actors[idx].getActionFrameDelay(action, frame);
    }

    public static final int getAnimFrameSeq(int idx, int action, int frame)
    {
        return GameCanvas.actors[idx].getActionFrameSeq(action, frame);
    }

    public static final int countSeqParts(int idx, int seq)
    {
        return GameCanvas.actors[idx].getSeqPartCount( seq);
    }

    public static final void drawSpriteFrame(int idx, Graphics graphics, int action, int frame, int x, int y, int flip, int pivotX, int pivotY)
    {
        GameCanvas.actors[idx].drawActionFrame(graphics, action, frame, x, y, flip, pivotX, pivotY);
    }

    public static final void drawSpritePart(int idx, Graphics graphics, int seq,
												int x, int y,
												int flip, int pivotX,
												int pivotY)
    {
        GameCanvas.actors[ idx].drawSequence(graphics,  seq,  x, y, flip,  pivotX,  pivotY);
    }

    public static final void drawSpriteSimple(int idx, Graphics graphics, int frame, int x, int y, int flipFlags)
    {
        GameCanvas.actors[idx].drawFrame(graphics, frame, x, y, flipFlags);
    }

    public static final void setSpritePalette(int idx, int palette)
    {
        GameCanvas.actors[idx].setPalette(palette);
    }

    public static final void measureSpriteText(int idx, String text, int spacingOverride)
    {
       GameCanvas.actors[idx].measureText( text, spacingOverride);
    }

    /**
     * Reports whether the slot holds no sheet, for example after freeSprite.
     */
    public static final boolean isSpriteEmpty(int idx)
    {
    	boolean isEmpty = false;
            if ( GameCanvas.actors[idx] != null)
                isEmpty = false;
            else
                isEmpty = true;
            return isEmpty;
    }

    public static final int getLastPartModule(int idx, int seq)
    {
        int byte3;
        int res2;

            // The shift binds after the addition, so this is (last part of the frame) × 4: the
            // entry of its 4-byte regionData record.
            res2 = GameCanvas.actors[idx].seqStart[seq] + countSeqParts(idx, seq) - 1 << 2;
            byte3 = GameCanvas.actors[ idx].partData[res2 + 3] & 0xff;
            res2 = GameCanvas.actors[ idx].partData[res2] & 0xff;
        // Returns byte 0 with the top two bits of byte 3 placed in bits 8-9. For example, bytes
        // 0x12 and 0xC5 give 0x312.
        return res2 | (byte3 & 0xc0) << 2;
    }

    public static final int getTextWidth(int idx)
    {
        // Returns the static SpriteSheet.textWidth, which all sheets share; idx is not used.
        return SpriteSheet.textWidth;
    }

    public static final void allocCharMap(int idx)
    {
       // One entry per byte value, filled by mapCharToGlyph to map characters to glyph indices.
       GameCanvas.actors[ idx].charMap = new byte[256];
    }

    public static final void mapCharToGlyph(int idx, int index, int value)
    {
       GameCanvas.actors[ idx].charMap[index] = (byte)value;
    }

    public static final void setTextStart(int idx, int limit)
    {
        // Clip bounds are static on SpriteSheet, so they apply to every sheet, and idx is
        // not used.
        SpriteSheet.textStart = limit;
    }

    public static final void setTextEnd(int idx, int limit)
    {
        SpriteSheet.textEnd = limit;
    }

    public static final int getFrameHeight(int idx, int index)
    {
        // Masked so the stored byte reads as 0-255.
        return GameCanvas.actors[idx].frameHeight[index] & 0xff;
    }

    public static final void freeSprite(int idx)
    {
        GameCanvas.actors[idx].release();
        // The slot is cleared after release, so isSpriteEmpty returns true afterwards.
        GameCanvas.actors[ idx] = null;
    }

    public static final void clearImageCache(int idx)
    {
        // Only row 0 of images is cleared.
        for(int i=0;i<GameCanvas.actors[idx].frameCount;i++)
        	GameCanvas.actors[idx].imageCache[0][i] = null;
    }

    /**
     * Returns a value in the inclusive range between the two bounds, in either order. For example,
     * (7,3) becomes (3,7) and gives nextInt mod 5 plus 3, so 3..7.
     */
    public static final int randomRange(int a, int b)
    {
        if (b == a)
            return a;
        if (b < a) {
            int swapTemp = a;
            a = b;
            b = swapTemp;
        }
        return Math.abs(random.nextInt()) % (b - a + 1) + a;
    }

    // approximate distance without a square root
    public static final int approxMagnitude(int a, int b)
    {
        if (a < 0)
            a = -a;
        if (b < 0)
            b = -b;
        int smaller = a <= b ? a : b;
        // Works out to max plus about 3/8 of min. For example, (300,400) gives 700-150-75+37 =
        // 512, where the true length is 500.
        return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Builds a font sheet from record fontId of "/1". Its character map sends ' '..'Z' to 0..58,
     * 'a'..'z' to 33..58 (the same glyphs as 'A'..'Z'), and each charMap byte k to 59+k. The
     * resource stays open unless closeAfter is set.
     */
    public static final void loadFontSprite(int fontId, boolean closeAfter) throws Exception
    {
        GameCanvas.openPack("/1");
        GameCanvas.loadSheet(GameCanvas.fontIds[fontId], fontId);
        GameCanvas.allocCharMap(GameCanvas.fontIds[fontId]);
        for (int i = 32; i <= 90; i++)
            GameCanvas.mapCharToGlyph(GameCanvas.fontIds[fontId], i, i - 32);

        for (int j = 97; j <= 122; j++)
            GameCanvas.mapCharToGlyph(GameCanvas.fontIds[fontId], j, j - 97 + 33);

        for (int k = 0; k < GameCanvas.charMap.length; k++) {
        	GameCanvas.mapCharToGlyph(GameCanvas.fontIds[fontId], GameCanvas.charMap[k] & 0xff, 59 + k);
        }

        if (closeAfter)
            GameCanvas.closePack();
    }

    public static final Image loadImageResource(String filePath, int fileIdx, boolean closeAfter) throws Exception
    {
        Image image = null;
        GameCanvas.openPack(filePath);
        byte dataB[] = GameCanvas.readEntry(fileIdx);
        // Decodes the raw record bytes with Image.createImage, which throws if they are not an
        // image format the device supports.
        image = Image.createImage( dataB, 0, dataB.length);
        System.gc();
        if (closeAfter)
            GameCanvas.closePack();
        return image;
    }

    /**
     * Reads a count and count offsets, then the text bytes. String i spans bytes
     * messageOffsets[i]..messageOffsets[i+1]. For example, offsets {0,5,9,14} give a 14-byte messageBytes, and message 1
     * is bytes 5-8.
     */
    public static final void loadStringTable(String packPath, int entryIndex, boolean closeAfter) throws Exception
    {
        GameCanvas.openPack(packPath);
        GameCanvas.seekEntry(entryIndex);
        messageCount = GameCanvas.readInt();
        messageOffsets = new int[messageCount + 1];
        for (int msgIndex = 1; msgIndex < messageCount + 1; msgIndex++)
            messageOffsets[msgIndex] = GameCanvas.readInt();

        // The last offset equals the total text length.
        GameCanvas.messageBytes = new byte[messageOffsets[messageCount]];
        GameCanvas.readFully(GameCanvas.messageBytes, 0, GameCanvas.messageBytes.length);
        if (closeAfter)
            GameCanvas.closePack();
        messages = new String[messageCount];
        for (int msgIndex = 0; msgIndex < messageCount; msgIndex++)
        {
            int size = (messageOffsets[msgIndex + 1] & 0xffff) - (messageOffsets[msgIndex] & 0xffff);
            // Stops at the first empty string, so it and every later entry stay null.
            if (size == 0)
                break;
            messages[msgIndex] = new String(messageBytes, messageOffsets[msgIndex] & 0xffff, size);
            // Only the first "%VERSION%" in a string is replaced, with the MIDlet-Version
            // application property.
            int versionPos = messages[msgIndex].indexOf("%VERSION%");
            if (versionPos >= 0)
            {
                String s = GloftRR08.instance.getAppProperty("MIDlet-Version");
                messages[msgIndex] = messages[msgIndex].substring(0, versionPos) + s + messages[msgIndex].substring(versionPos + "%VERSION%".length(), messages[msgIndex].length());
            }
        }
    }

    /**
     * Fills sheet slot 2, which drawAimBar draws the aim bar from.
     */
    public static final void loadAimBar() throws Exception
    {
        GameCanvas.openPack("/6");
        GameCanvas.loadSheet(2, 0);
        GameCanvas.closePack();
    }

    public static final void checkBounds()
    {
    	// Runs only while the ball is in play (state 1) and not in mode 4.
    	if(gameState!=1||activeMode==4)return;
        if (ballY < 0 || ballY > 151296 || ballX < -34816 || ballX > 268288) {
            // In mode 8, zeroing restartCountdown makes updatePlay re-enter mode 8 on the next tick instead
            // of stopping the ball.
            if (activeMode == 8) {
                restartCountdown= 0;
                return;
            }
            // Only when ballY is positive is y clamped to 151296 and an out-of-range x pulled back
            // to 0 or 233472.
            if (ballY > 0) {
                ballY= 151296;
                if (ballX < -34816)
                    ballX= 0;
                else if (ballX > 268288)
                    ballX= 233472;
            }
            // Stops the ball, regroups the units through setupLineout, then switches to state 2 and
            // starts phase 0.
            GloftRR08.instance.setMusic(0, 4);
            ballVelX= 0;
            ballVelY= 0;
            ballVelZ= 0;
            ballHeight= 0;
            computeBallFocus();
            setupLineout();
            gameState= 2;
            setTimerState(0);
        }
        // With no mode active, the holder on side humanSide (controlledPlayer/15) gets state 2048 once
        // its x passes 250880.
        if (activeMode == -1 && controlledPlayer != -1 && controlledPlayer / 15 == humanSide && unitData[controlledPlayer][0] > 250880) {
           setState(controlledPlayer, 2048);
        }
    }

    public static final void resetLevel()
    {
		startPeriod(true);
		homeShots= 0;
		awayShots= 0;
		homeScore= 0;
		awayScore= 0;
		halfStopPending= true;
		// Copies columns 0-8 of row matchDifficulty into the level parameters.
		enemyTackleRoll= GameCanvas.levelTable[matchDifficulty][0];
		enemyCommitRoll= GameCanvas.levelTable[matchDifficulty][1];
		allyCommitRange= GameCanvas.levelTable[matchDifficulty][2];
		sidestepRoll= GameCanvas.levelTable[matchDifficulty][3];
		loneCutRoll= GameCanvas.levelTable[matchDifficulty][4];
		crowdedPassRoll= GameCanvas.levelTable[matchDifficulty][5];
		crowdedCutRoll= GameCanvas.levelTable[matchDifficulty][6];
		timedSpeedTicks= GameCanvas.levelTable[matchDifficulty][7];
		boostAccel= GameCanvas.levelTable[matchDifficulty][8];
		// For example, limitA=20 gives groupSize 5, laneCount 15 and laneSpacing 151296/14 =
		// 10806. limitA=1 gives laneCount 1, and the division throws ArithmeticException.
		limitA= attackFormation[0][0];
		groupSize= limitA / 4;
		laneCount= limitA - groupSize;
		laneSpacing= 151296 / (laneCount - 1);
		// For example, limitB=12 gives groupSize2 4, laneCount2 8 and laneSpacing2 151296/9 =
		// 16810.
		limitB= defenceFormation[0][0];
		groupSize2= limitB / 3;
		laneCount2= limitB - groupSize2;
		laneSpacing2= 151296 / (laneCount2 + 1);
		setupKickOff(true);
    }

    /**
     * Returns to state 0 with every selection index cleared. Unit 5 or unit 20 is placed 2560 to
     * one side of x 116736, at y 75648.
     */
    public static final void setupKickOff(boolean homeSide)
    {
        GameCanvas.gameState = 0;
        GameCanvas.layoutSlots();
        GameCanvas.resetBall();
        GameCanvas.controlledPlayer = -1;
        GameCanvas.tacklerIndex = -1;
        GameCanvas.fallbackReceiver = -1;
        groupLeaders[0] = -1;
        groupLeaders[1] = -1;
        GameCanvas.receiverIndex = -1;
        GameCanvas.lastLauncher = -1;
        GameCanvas.kickerIndex = -1;
        GameCanvas.kickoffTaker = homeSide ? 5 : 20;
        placeUnit( GameCanvas.kickoffTaker, 116736 + (homeSide ? -2560 : 2560), 75648);
        GameCanvas.inTackle = false;
    }

    public static final void updatePlay() throws Exception
    {
        // A pending pendingMode counts advanceCountdown down, and the mode is entered when it reaches 0;
        // requestNextLevel sets 20 ticks. Short-circuit evaluation means each counter only
        // decrements while its other conditions hold. Neither counter runs in state 7.
        if (activeMode > -1 && pendingMode > -1 && gameState != 7 && --advanceCountdown <= 0)
        {
            GameCanvas.enterLevel(GameCanvas.pendingMode);
            GameCanvas.pendingMode = -1;
        }
        else if (activeMode != 9 && activeMode > 1 && gameState != 7 && --restartCountdown <= 0)
        {
            GameCanvas.enterLevel(GameCanvas.activeMode);
        }
        // enterLevel sets state 7 before this switch, so updateDrillTitle runs in the same tick.
        // Unknown states do nothing.
        switch (GameCanvas.gameState) {
            case 0:
                GameCanvas.updateKickOff();
                return;

            case 1:
                updateOpenPlay();
                return;

            case 2:
                GameCanvas.updateLineout();
                return;

            case 3:
                GameCanvas.updateAim();
                return;

            case 4:
                GameCanvas.updateScoreScreen();
                return;

            case 5:
                GameCanvas.handleHalfTimeInput();
                return;

            case 6:
                GameCanvas.handleFullTimeInput();
                return;

            case 7:
                GameCanvas.updateDrillTitle();
                return;
        }
    }

    public static final void drawFrame()
    {
        GameCanvas.drawPitch();
        GameCanvas.drawBall();
        GameCanvas.drawUnits();
        GameCanvas.drawScoreboard();
        if (GameCanvas.gameState == 0 && GameCanvas.kickoffTaker != -1 && isAlly(GameCanvas.kickoffTaker))
        {
            // Hidden one frame in ten, which makes the prompt blink.
            if (GameCanvas.phase % 10 != 0)
                if (isAlly(GameCanvas.kickoffTaker))
                    GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[188], 64, 40, 3, 0);
        }
        if (GameCanvas.pastTryLine && GameCanvas.gameState == 1)
        {
            GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[18], 64, 40, 3, 0);
            // Cleared once drawn, so each raise shows the message for a single frame.
            GameCanvas.pastTryLine = false;
        }
        if (GameCanvas.inTackle && GameCanvas.tackleStage == 0 && GameCanvas.decoyIndex == -1)
            GameCanvas.drawMeter();
        if (GameCanvas.gameState == 3 && shotTimer == -1)
            GameCanvas.drawAimBar();
        if (GameCanvas.gameState == 4)
            GameCanvas.drawScoreScreen();
        if (GameCanvas.gameState == 5 || GameCanvas.gameState == 6)
            GameCanvas.drawTeamInfo();
        if (GameCanvas.gameState == 7 && !pauseMenuOpen)
        {
            GameCanvas.drawLevelName(GameCanvas.activeMode);
        }
    }

    public static final void updateKickOff()
    {
        GameCanvas.updateUnits();
        // Nothing happens until a kick-off unit exists and its column 7 is not yet 256.
        if (GameCanvas.kickoffTaker == -1 || GameCanvas.unitData[GameCanvas.kickoffTaker][7] == 256)
        {
            return;
        }
        // An enemy kicker acts at once. An ally acts only when currentKey is 5. Left-side units
        // face +1 and the others face -1.
        if (isEnemy(GameCanvas.kickoffTaker))
        {
            GameCanvas.setState(GameCanvas.kickoffTaker, 256);
            GameCanvas.setFacing(GameCanvas.kickoffTaker, isLeftSide(GameCanvas.kickoffTaker) ? 1 : -1, 0);
            return;
        }
        switch (GameCanvas.currentKey) {
            case 5:
                GameCanvas.setState(GameCanvas.kickoffTaker, 256);
                GameCanvas.setFacing(GameCanvas.kickoffTaker, isLeftSide(GameCanvas.kickoffTaker) ? 1 : -1, 0);
                return;

        }
    }

    public static final boolean isSoloDrill(int mode)
    {
        // True only for 0-4.
        return mode > -1 && mode < 5;
    }

    public static final void requestNextLevel()
    {
        // Ignored while a countdown is running, so repeated calls do not stack or skip modes.
        if (GameCanvas.advanceCountdown > 0)
        {
            return;
        }
        GameCanvas.pendingMode = GameCanvas.activeMode + 1;
        GameCanvas.advanceCountdown = 20;
        GameCanvas.restartCountdown = 60;
        // Reaching mode 6 sets phaseFrozen, which updateDrillTitle clears.
        if (GameCanvas.pendingMode == 6)
            GameCanvas.phaseFrozen = true;
    }

    public static final void enterLevel(int mode)
    {
        GameCanvas.activeMode = mode;
        GameCanvas.gameState = 7;
    }

    public static final void drawLevelName(int drillMode)
    {
        GameCanvas.drawSpritePart(7,GameCanvas.gfx, 15, 0, 10, 0, 0, 0);
        // Mode n takes its title from messages[176+n], so mode 1 uses 177.
        GameCanvas.drawText(GameCanvas.gfx, GameCanvas.messages[177 + drillMode - 1], 64, 73, 3);
        // The prompt is visible for 5 of every 8 blink ticks.
        if (GameCanvas.blinkClock % 8L < 5L)
            GameCanvas.drawText(GameCanvas.gfx, GameCanvas.messages[153], 64, 103, 3);
    }

    public static final void setupDrill(int drillMode) throws Exception
    {
        // With no holder yet, unit 5 is used.
        if (GameCanvas.controlledPlayer == -1)
            GameCanvas.controlledPlayer = 5;

        GameCanvas.steerDirection = 2;
        GameCanvas.restartCountdown = 60;
        switch (drillMode) {
            case 2:
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 116736, 75648);
                break;

            case 3:
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 116736, 75648);
                break;

            case 4:
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 116736, 75648);
                break;

            case 5:
                // Moves to the matching unit on the other half. For example, 7 becomes 22, and
                // unit 7 is placed at x 116736 while unit 22 is placed at 124416.
                GameCanvas.controlledPlayer = GameCanvas.controlledPlayer % 15 + 15;
                GameCanvas.placeUnit( GameCanvas.controlledPlayer % 15, 116736, 75648);
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 124416, 75648);
                break;

            case 6:
            default:
                break;

            case 7:
                GameCanvas.controlledPlayer = GameCanvas.controlledPlayer % 15 + 15;
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 116736, -2560);
                break;

            case 8:
                // Maps the holder back into 0-14.
                GameCanvas.controlledPlayer %= 15;
                GameCanvas.placeUnit( GameCanvas.controlledPlayer, 233472, 75648);
                break;

            case 9:
                GameCanvas.controlledPlayer %= 15;
                // Enters the aim state with this unit as the shooter. setupConversion sets up positions
                // and the aim bar.
                GameCanvas.gameState = 3;
                GameCanvas.kickerIndex = GameCanvas.controlledPlayer;
                GameCanvas.setupConversion();
                break;

            case 10:
                // Clears the active mode and its flags and resets appState to 35.
                GameCanvas.activeMode = -1;
                GameCanvas.pastTryLine = false;
                GameCanvas.menuDirty = false;
                GameCanvas.pauseMenuOpen = false;
                GameCanvas.fireLocked = false;
                setSoftLabels(-1, -1);
                GameCanvas.appState = 35;
                break;
        }
    }

    public static final void updateDrillTitle() throws Exception
    {
        switch (GameCanvas.currentKey) {
            case 5:
               // gameState is set before setupDrill, so modes that choose their own state (such
               // as 9, which sets 3) overwrite this 1.
               GameCanvas.gameState = 1;
           		GameCanvas.phaseFrozen = false;
                GameCanvas.setupDrill(GameCanvas.activeMode);
                return;
        }
    }

    public static final void updateOpenPlay() throws Exception
    {
    	GameCanvas.updateGame();
        GameCanvas.updateUnits();
        // While someone holds the ball, its position follows that unit's row before the HUD is
        // recomputed.
        if (GameCanvas.hasPlayer())
        {
            GameCanvas.ballX = GameCanvas.unitData[GameCanvas.controlledPlayer][0];
            GameCanvas.ballY = GameCanvas.unitData[GameCanvas.controlledPlayer][1];
            GameCanvas.computeBallFocus();
        }
        if (GameCanvas.controlledPlayer == -1)
        {
            GameCanvas.assignBallCarrier();
        }
        else if (!GameCanvas.inTackle)
            if (GameCanvas.tacklerIndex == -1)
            {
                // A loose ball is chased by allies always, and by enemies only when firePressed is
                // set.
                if (isAlly(GameCanvas.controlledPlayer) || isEnemy(GameCanvas.controlledPlayer) && firePressed)
                    GameCanvas.pickTackler();
            }
            else
            {
                GameCanvas.attemptTackle();
            }
        // Runs last, so the bounds test sees the positions updated in this tick.
        GameCanvas.checkBounds();
    }

    public static final void setupConversion() throws Exception{
    	GameCanvas.inTackle = false;
    	// A left-side shooter puts the ball at 177920; a shooter on the other side puts it at
    	// 55552.
    	GameCanvas.ballX = isLeftSide(GameCanvas.kickerIndex) ? 177920 : 55552;
    	 GameCanvas.ballY = 75648;

		for (int i = 0; i < 30; i++) {
			// Every unit moves to its side's edge x (0 or 233472) and keeps its y. Enemies are
			// left in place while activeMode is 0-4.
			if(!(isSoloDrill(GameCanvas.activeMode)&&isEnemy(i))){
		GameCanvas.placeUnit( i, isLeftSide(i)?0:233472, GameCanvas.unitData[i][1]);
			}
		}

		// The shooter stands 2560 off the ball, for example at 180480 for a left-side shooter.
		GameCanvas.placeUnit(GameCanvas.kickerIndex,GameCanvas.ballX+(isLeftSide(GameCanvas.kickerIndex)?2560:-2560), GameCanvas.ballY);

		GameCanvas.setFacing( GameCanvas.kickerIndex, (isLeftSide(GameCanvas.kickerIndex)?2560:-2560), 0);

		GameCanvas.setState(GameCanvas.kickerIndex,8);
		GameCanvas.computeBallFocus();
		GameCanvas.loadAimBar();
		// The marker starts at 10 moving down, and shotTimer -1 means no shot has been taken yet.
		GameCanvas.aimDirection = -1;
		GameCanvas.aimAngle = 10;
		GameCanvas.shotTimer = -1;
		if(GameCanvas.kickerIndex/15!=GameCanvas.humanSide)
		GameCanvas.shotAim = 2 + GameCanvas.unitData[GameCanvas.kickerIndex][12] * GameCanvas.unitData[GameCanvas.kickerIndex][12] % 10 / 2;
	}

    private static boolean isLeftSide(int index){
    	if(index<15)return true;
    	return false;
    }

    // swings the aim marker between 0 and 10 until a shot is taken
    public static final void updateAim()
    {
    	GameCanvas.updateUnits();
        // Nothing happens until the shooter's column 7 reaches 16.
        if (GameCanvas.unitData[GameCanvas.kickerIndex][7] != 16)
        return;
    	if (isEnemy(GameCanvas.kickerIndex))
        {
            // An enemy fires when the swinging marker equals its precomputed shotAim.
            if (shotTimer == -1 && shotAim == aimAngle)
            {
            	 fireLocked = false;
            	 shotTimer= (int) clockMillis;
            }
        }
        else
        {
            switch (GameCanvas.currentKey) {
                case 5:
                    if (GameCanvas.shotTimer == -1)
                    {
                    	 fireLocked = false;
                        // An ally fires on screen 5, and the marker position at that moment is
                        // stored in shotAim for drawAimBar.
                        GameCanvas.shotTimer = (int)clockMillis;
                        GameCanvas.shotAim = GameCanvas.aimAngle;
                    }
                    break;

            }
        }
        // The direction flips at each end, so the marker runs 10,9,…,0,1,…,10 and repeats.
        if (GameCanvas.aimDirection < 0 && GameCanvas.aimAngle <= 0)
            GameCanvas.aimDirection = 1;
        else
        if (GameCanvas.aimDirection > 0 && GameCanvas.aimAngle >= 10)
        	GameCanvas.aimDirection = -1;
        GameCanvas.aimAngle += GameCanvas.aimDirection;
        if (GameCanvas.controlledPlayer != -1)
        {
            // State 32 is applied again on every tick after the shot.
            if (GameCanvas.shotTimer != -1)
                GameCanvas.setState(GameCanvas.kickerIndex, 32);
        }
    }

    public static final void drawAimBar()
    {
        // Red, used by the line that marks where the shot was taken.
        GameCanvas.gfx.setColor(16711680);
        GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 0, 0, 100, 125, 0, 0, 0);
        GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 1, 0, 100, 125, 0, 0, 0);
        if (GameCanvas.shotTimer != -1)
            GameCanvas.gfx.drawLine(75 + GameCanvas.shotAim * 5, 123, 75 + GameCanvas.shotAim * 5, 127);
        if (GameCanvas.unitData[GameCanvas.kickerIndex][7] == 16 && GameCanvas.controlledPlayer != -1)
        {
            GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 2, 0, 75 + GameCanvas.aimAngle * 5, 125, 0, 0, 0);
            // The prompt blinks off one frame in ten and is shown only for an ally shooter.
            if (GameCanvas.phase % 10 != 0)
                if (isAlly(GameCanvas.kickerIndex))
                    GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[18], 85, 110, 3, 0);
            return;
        }
    }

    public static final void setupLineout()
    {
        GameCanvas.throwerIndex = 7;
        // Every unit gets state 2 and a reset. Units with y outside 0..151296 return to y 75648
        // and keep their x.
        for (int i = 0; i < 30; i++)
        {
            GameCanvas.setState(i, 2);
            stopUnit(i);
            if (GameCanvas.unitData[i][1] < 0 || GameCanvas.unitData[i][1] > 151296)
                GameCanvas.placeUnit( i, GameCanvas.unitData[i][0], 75648);
        }

        int lastHolder = -1;
        if (GameCanvas.controlledPlayer != -1)
            lastHolder = GameCanvas.controlledPlayer;
        else
        if (GameCanvas.lastLauncher != -1)
            lastHolder = GameCanvas.lastLauncher;
        // The group leader is unit 7, or unit 22 when the last holder (controlledPlayer, else
        // lastLauncher) is an ally.
        if (isAlly(lastHolder))
            GameCanvas.throwerIndex += 15;
        GameCanvas.setState(GameCanvas.throwerIndex, 512);
        // The leader stands 2000 from the ball in y, on the side toward the sign of ballY, and
        // faces back toward it.
        GameCanvas.placeUnit(GameCanvas.throwerIndex, GameCanvas.ballX, GameCanvas.ballY + (GameCanvas.ballY > 0 ? 2000 : -2000));
        GameCanvas.setFacing(GameCanvas.throwerIndex, 0, GameCanvas.ballY > 0 ? -1 : 1);
        // Four teammates below the leader and their counterparts 15 apart line up in rows
        // 2000*(k+1) from the ball. For example, leader 22 with k=1 moves units 21 and 6.
        for (int k = 1; k < 5; k++)
        {
            GameCanvas.setState(GameCanvas.throwerIndex - k, 512);
            GameCanvas.setState((GameCanvas.throwerIndex - k + 15) % 30, 512);
            GameCanvas.placeUnit(GameCanvas.throwerIndex - k, GameCanvas.ballX + (!isLeftSide(GameCanvas.throwerIndex - k) ? 2000 : -2000), GameCanvas.ballY - (GameCanvas.ballY > 0 ? 2000 * (k + 1) : -2000 * (k + 1)));
            GameCanvas.setFacing(GameCanvas.throwerIndex - k, 0, GameCanvas.ballY > 0 ? 1 : -1);
            GameCanvas.placeUnit((GameCanvas.throwerIndex - k + 15) % 30, GameCanvas.ballX - (isLeftSide((GameCanvas.throwerIndex - k + 15) % 30) ? 2000 : -2000), GameCanvas.ballY - (GameCanvas.ballY > 0 ? 2000 * (k + 1) : -2000 * (k + 1)));
            GameCanvas.setFacing((GameCanvas.throwerIndex - k + 15) % 30, 0, GameCanvas.ballY > 0 ? 1 : -1);
        }

        // The leader becomes the holder and the ball is marked free.
        GameCanvas.controlledPlayer = GameCanvas.throwerIndex;
        GameCanvas.inTackle = false;
        GameCanvas.tacklerIndex = -1;
        GameCanvas.throwLength = 2;
    }


    /*
     * Runs a field game's unit simulation and isometric drawing as static state and static methods on
     * a Canvas. Thirty units live in unitData rows, indices 0-14 in one half and 15-29 in the other.
     * updateUnits moves each unit toward its destination with moveUnit, picks its sprite with
     * updateUnitAnim, fires the action of its state through spawnEvent, and advances its state through
     * handleAnimationEnd when an animation ends. For drawing, centerView sets the camera and cull bounds,
     * and drawUnits then culls, depth-sorts and draws the units. toScreen and the layout
     * helpers return results through scratchX/scratchY, so callers copy those fields before the next
     * such call.
     */

    public static final void updateLineout()
    {
        // Units move before the selection changes, so the check below sees the states left by this
        // tick's arrivals.
        updateUnits();
        if (throwerIndex == -1) {
            return;
        }
        // An enemy active unit not yet in state 1024 gets a throwLength of 1 to 4 from column 12, e.g.
        // 57 gives 57 % 4 + 1 = 2, and enters 1024, whose arrival in handleAnimationEnd releases it.
        if (isEnemy(throwerIndex) && unitData[throwerIndex][7] != 1024)
        {
            throwLength = unitData[throwerIndex][12] % 4 + 1;
            setState(throwerIndex, 1024);
            return;
        }
        switch (currentKey)
        {
        case 4:
            // Steps up within 1..4: 1 becomes 2, 4 becomes 1.
            throwLength = throwLength % 4 + 1;
            return;

        case 5:
            setState(throwerIndex, 1024);
            return;

        case 6:
            throwLength = (throwLength + 2) % 4 + 1;
            return;
        }
    }

    public static final void prepareNextPlay(int phase) throws Exception
    {
        switch (phase)
        {
        default:
            break;

        case 1:
            // Phase 1 stores 3 as the state updateScoreScreen will apply and remembers the acting unit
            // from controlledPlayer before setupConversion runs.
            lastState = 3;
            kickerIndex = controlledPlayer;
            setupConversion();
            return;

        case 3:
            // The argument is true when the remembered unit is in the second half, index 15 or
            // more.
            setupKickOff(kickerIndex >= 15);
            lastState = 0;
            break;
        }
    }

    public static final void updateScoreScreen()
    {
        switch (currentKey)
        {
        case 0:
            // Only screen 0 applies the state stored by prepareNextPlay.
            gameState = lastState;
            pastTryLine = false;
            break;
        }
    }

    public static final void drawScoreScreen()
    {
        // Clears a 20-pixel band, then centers the score line at x 64, the middle of a 128-pixel
        // width; the two labels come from messages at 231 plus each entry of selectedTeams.
        gfx.setColor(10125567);
        gfx.fillRect(0, 70, 128, 20);
        drawSpriteText(fontIds[0], gfx, (new StringBuffer()).append(messages[231 + selectedTeams[0]]).append(" ").append(homeScore).append(" -- ").append(awayScore).append(" ").append(messages[231 + selectedTeams[1]]).toString(), 64, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, messages[154], 64, 105, 3, 2);
    }

    public static final void drawWorldLine(int x1, int y1, int x2, int y2, int type)
    {
        // toScreen overwrites scratchX/scratchY, so the first endpoint is copied out before the
        // second projection.
        toScreen(x1, y1);
        int sx1 = scratchX;
        int sy1 = scratchY;
        toScreen(x2, y2);
        int sx2 = scratchX;
        int sy2 = scratchY;
        if (type == 0) {
            gfx.drawLine(sx1 - viewX + 0, sy1 - viewY + 0, sx2 - viewX + 0, sy2 - viewY + 0);
        } else {
            drawDashedLine(sx1 - viewX + 0, sy1 - viewY + 0, sx2 - viewX + 0, sy2 - viewY + 0);
        }
    }

    // Draws 20-pixel dashes separated by 20-pixel gaps along the x axis
    public static final void drawDashedLine(int x1, int y1, int x2, int y2)
    {
        // len counts whole 40-pixel dash-plus-gap periods, e.g. x1 0 and x2 100 give 2 dashes
        // starting at 0 and 40, leaving the last 20 pixels bare; yStep is the rise over one dash.
        // Both divide by x2 - x1, so the endpoints need different x.
        int len = Math.abs(x2 - x1) / 40;
        int step = x2 < x1 ? -20 : 20;
        int yStep = step * (y2 - y1) / (x2 - x1);
        for (int i = 0; i < len; i++)
        {
            int px = x1 + step * i * 2;
            int py = (px - x1) * (y2 - y1) / (x2 - x1) + y1;
            gfx.drawLine(px, py, px + step, py + yStep);
        }

    }

    // Projects field coordinates to isometric screen coordinates in scratchX/scratchY
    public static final void toScreen(int x, int y)
    {
        // Scales y by 1414/1000 in integer math, then both axes by 4/16 and x by a further 3.
        // Worked: (50, 50) gives i 70, x 3*70*4/16 = 52 and y 70*4/16 + 295 = 312.
        scratchX = x - y;
        int i = 1414 * y / 1000;
        scratchY = i - (x - y);
        scratchX = scratchX + i;
        scratchX *= 3;
        scratchX = 4 * scratchX / 16;
        scratchY = 4 * scratchY / 16;
        scratchY += 295;
    }

    public static final void drawBackdrop(int scroll)
    {
        // Band parity comes from the scroll; adding 2 before the modulo keeps it 0 or 1 when
        // scroll is negative, since Java's remainder keeps the sign, e.g. -1 becomes 1.
        int colorIndex = (scroll / 41) % 2;
        colorIndex = ((colorIndex + 2) % 2);
        // The first band edge moves up by the scroll remainder, e.g. scroll 50 puts it at 32, and
        // bands repeat every 41 pixels until y reaches 201.
        int y = 41 - (scroll % 41);
        while (y < 201)
        {
            gfx.setColor(backdropColors[colorIndex]);
            gfx.fillRect(0, y <= 41 ? 0 : y - 41, 128, y);
            y += 41;
            colorIndex = (colorIndex + 1) % 2;
        }
    }

    public static final void drawPitch()
    {
        // The backdrop scrolls with the camera's vertical origin; the lines are in field
        // coordinates and the last four use the dashed style.
        drawBackdrop(viewY);
        gfx.setColor(16777215);
        drawWorldLine(-86, 50, 1098, 50, 0);
        drawWorldLine(331, 467, 1515, 467, 0);
        drawWorldLine(50, 50, 467, 467, 0);
        drawWorldLine(962, 50, 1379, 467, 0);
        drawWorldLine(-86, 50, 331, 467, 0);
        drawWorldLine(1098, 50, 1515, 467, 0);
        drawWorldLine(506, 50, 923, 467, 0);
        drawWorldLine(258, 50, 675, 467, 0);
        drawWorldLine(754, 50, 1171, 467, 0);
        drawWorldLine(418, 50, 835, 467, 1);
        drawWorldLine(594, 50, 1011, 467, 1);
        drawWorldLine(85, 85, 997, 85, 1);
        drawWorldLine(432, 432, 1344, 432, 1);
    }

    public static final void drawGoalPosts(boolean ally)
    {
        // The cursor sits at field x 1170 or 258, depending on whether ballX has reached 116736;
        // ally and enemy cursors differ only in frame 0 or 1 of sprite 1.
        int x = ballX >= 116736 ? 1170 : 258;
        if (ally)
        {
            toScreen(x, 258);
            drawSpriteFrame(1, gfx, 1, 0, scratchX - viewX + 0, scratchY - viewY + 0, 0, 0, 0);
            return;
        } else
        {
            toScreen(x, 258);
            drawSpriteFrame(1, gfx, 1, 1, scratchX - viewX + 0, scratchY - viewY + 0, 0, 0, 0);
            return;
        }
    }

    public static final void centerView()
    {
        // Puts the focus point at (64, 80), the middle of a 128 by 160 view, and widens the cull
        // box by 5 pixels left and right, 2 above and 25 below; drawUnits culls with these
        // bounds, so this runs before it.
        toScreen(focusX, focusY);
        viewX = scratchX - 64;
        viewY = scratchY - 80;
        minX = viewX - 5;
        minY = viewY - 2;
        maxX = viewX + 128 + 5;
        maxY = viewY + 160 + 25;
    }

    public static final void layoutSlots()
    {
        // i walks units 0-14 and j walks units 15-29 in step, so both halves get the same layout,
        // mirrored in x against 233472.
        int i = 0;
        int j = 15;
        for (int k = 0; k < kickoffFormation.length; k++)
        {
            for (int l = 0; l < kickoffFormation[k][0]; l++)
            {
                // Spreads n units evenly over 0..151296, e.g. for n 3 the y values are 37824,
                // 75648 and 113472; placeUnit places them at once instead of walking them.
                placeUnit(i, 0 + kickoffFormation[k][1], 151296 * (l + 1) / (kickoffFormation[k][0] + 1));
                placeUnit(j, 233472 - kickoffFormation[k][1], 151296 * (l + 1) / (kickoffFormation[k][0] + 1));
                setState(i, 2);
                setSpeed(i, 1024);
                setState(j, 2);
                setSpeed(j, 1024);
                i++;
                j++;
            }

        }

    }

    public static final void rerollUnitRandom(int idx)
    {
        // Column 12 feeds updateOffset, spawnEvent and the catch check; column 13 is the countdown
        // moveUnit decrements until these are rerolled.
        unitData[idx][12] = randomRange(0, 100);
        unitData[idx][13] = randomRange(5, 15);
    }

    public static final int rowOf(int idx)
    {
        // Indices 0-14 give row 0 and 15-29 give row 1.
        return idx / 15;
    }

    public static final int mirrorIndex(int idx)
    {
        return 1 - idx;
    }

    public static final boolean isZero(int x)
    {
        return x == 0;
    }

    public static final boolean isSecondHalf(int idx)
    {
        return idx >= 15;
    }

    public static final boolean isFirstHalf(int idx)
    {
        return idx < 15;
    }

    public static final int getSide()
    {
        return humanSide;
    }

    public static final int getOppositeSide()
    {
        return 1 - humanSide;
    }

    public static final boolean isEnemy(int idx)
    {
        // humanSide holds the controlled row, so a unit is an enemy when its row differs.
        return rowOf(idx) != humanSide;
    }

    public static final boolean isAlly(int idx)
    {
        return rowOf(idx) == humanSide;
    }

    public static final int rowStart(int row)
    {
        return row * 15;
    }

    public static final void placeUnit(int idx, int x, int y)
    {
        // Writing both the destination and the current position places the unit there at once,
        // with no walk.
        unitData[idx][2] = x;
        unitData[idx][0] = x;
        unitData[idx][3] = y;
        unitData[idx][1] = y;
    }

    public static final void setDestination(int idx, int x, int y)
    {
        // Only the destination changes, so moveUnit walks the unit there over later ticks.
        unitData[idx][2] = x;
        unitData[idx][3] = y;
    }

    public static final void updateOffset(int idx, int baseX, int baseY)
    {
        // Column 12 picks the offset: 75 gives x 7680*25/50 = 3840, negated for first-half units,
        // and y 5120*25/50 = 2560; values 0-100 keep y within -5120..5120.
        unitData[idx][2] = baseX + (7680 * (unitData[idx][12] % 50)) / 50 * (isSecondHalf(idx) ? 1 : -1);
        unitData[idx][3] = baseY + (5120 * (unitData[idx][12] - 50)) / 50;
    }

    public static final void stopUnit(int idx)
    {
        // Setting the destination to the current position makes moveUnit treat the unit as arrived
        // on its next step.
        unitData[idx][2] = unitData[idx][0];
        unitData[idx][3] = unitData[idx][1];
    }

    public static final void setSpeed(int idx, int speed)
    {
        unitData[idx][16] = speed;
        // Column 17 is speed divided by the square root of two; 1024 gives 724, the default
        // diagonal step in moveUnit.
        unitData[idx][17] = (speed * 1000) / 1414;
    }

    public static final void setSpeedTimed(int idx, int speed)
    {
        setSpeed(idx, speed);
        // moveUnit counts column 20 down on each step and calls clearSpeed when it reaches zero.
        unitData[idx][20] = timedSpeedTicks;
    }

    public static final void clearSpeed(int idx)
    {
        setSpeed(idx, 1024);
        unitData[idx][20] = 0;
    }

    public static final boolean isBusy(int idx)
    {
        // Mask 0x1dfc covers every state bit from 4 to 4096 except 512, so isAvailable holds for
        // states 1, 2 and 512.
        return (unitData[idx][7] & 0x1dfc) != 0;
    }

    public static final boolean isAvailable(int idx)
    {
        return (unitData[idx][7] & 0x1dfc) == 0;
    }

    public static final void updateUnits()
    {
        for (int i = 0; i < 30; i++)
        {
            // While isSoloDrill(activeMode) holds, enemy units neither move nor fire actions.
            if (isSoloDrill(activeMode) && isEnemy(i))
            {
                continue;
            }
            // A zero color at the unit's current frame triggers the action tied to its state
            // before it moves.
            int c = getLastPartModule(11, getAnimFrameSeq(11, unitData[i][21], unitData[i][10]));
            if (c == 0)
            {
                spawnEvent(i, unitData[i][7]);
            }
            moveUnit(i);
        }

        for (int i = 0; i < 30; i++)
        {
            // This second pass runs after every unit has moved; a unit on the last frame of its
            // animation whose frame deadline has passed arrives.
            if (unitData[i][10] == getAnimLength(11, unitData[i][21]) - 1 && unitData[i][11] <= phase)
            {
                handleAnimationEnd(i, unitData[i][21]);
            }
        }

    }

    public static final void moveUnit(int idx)
    {
        int[] unitRow = unitData[idx];
        // Off-screen units update only on ticks whose parity matches their index, so each updates
        // every other tick; enemies freeze as in updateUnits.
        if (unitRow[15] == 1 && idx % 2 == phase % 2 || isSoloDrill(activeMode) && isEnemy(idx))
        {
            return;
        }
        // A timed speed ends when column 20 counts down to zero.
        if (unitRow[20] > 0 && --unitRow[20] <= 0)
        {
            clearSpeed(idx);
        }
        int dx = unitRow[2] - unitRow[0];
        int dy = unitRow[3] - unitRow[1];
        boolean negX = dx < 0;
        if (negX)
        {
            dx = -dx;
        }
        boolean negY = dy < 0;
        if (negY)
        {
            dy = -dy;
        }
        // Speeds at or below 1024 fall back to 1024 straight and 724 diagonal.
        int speed = 1024;
        int diag = 724;
        if (unitRow[16] > 1024)
        {
            speed = unitRow[16];
            diag = unitRow[17];
        }
        // Within one step on both axes the unit snaps to its destination and faces the ball; state
        // 1 becomes 2 on arrival, and state 2 becomes 1 while moving.
        if (dx < speed && dy < speed)
        {
            unitRow[0] = unitRow[2];
            unitRow[1] = unitRow[3];
            if (isAvailable(idx))
            {
                setFacing(idx, ballX - unitRow[0], ballY - unitRow[1]);
            }
            if (unitData[idx][7] == 1)
            {
                setState(idx, 2);
            }
        } else
        {
            // Moves along one axis when its distance is more than twice the other, else
            // diagonally: dx 3000, dy 1000 steps x only; dx 3000, dy 2000 steps both by the
            // diagonal speed.
            if (dx >> 1 > dy)
            {
                unitRow[4] = negX ? -speed : speed;
                unitRow[5] = 0;
            } else
            if (dy >> 1 > dx)
            {
                unitRow[5] = negY ? -speed : speed;
                unitRow[4] = 0;
            } else
            {
                unitRow[4] = negX ? -diag : diag;
                unitRow[5] = negY ? -diag : diag;
            }
            if (isAvailable(idx))
            {
                setFacing(idx, unitRow[4], unitRow[5]);
            }
            unitRow[0] += unitRow[4];
            unitRow[1] += unitRow[5];
            if (unitData[idx][7] == 2)
            {
                setState(idx, 1);
            }
        }
        // Only on-screen units pick a new sprite frame.
        if (unitRow[15] == 0)
        {
            updateUnitAnim(idx);
        }
        // The post-decrement tests the old value, so the reroll comes on the call that finds the
        // count already at -1.
        if (unitData[idx][13]-- < 0)
        {
            rerollUnitRandom(idx);
        }
    }

    private static void setFacing(int idx, int dx, int dy)
    {
        // State 512 ignores horizontal motion, and states 2 and 256 ignore vertical motion.
        if (unitData[idx][7] == 512)
        {
            dx = 0;
        }
        if (unitData[idx][7] == 2 || unitData[idx][7] == 256)
        {
            dy = 0;
        }
        // Facing runs clockwise from 0 for negative y: 2 is positive x, 4 positive y, 6 negative
        // x, and odd values are the diagonals; a zero vector gives 2.
        if (dy == 0)
        {
            unitData[idx][6] = dx >= 0 ? 2 : 6;
            return;
        }
        if (dx == 0)
        {
            unitData[idx][6] = dy >= 0 ? 4 : 0;
            return;
        }
        unitData[idx][6] = dx >= 0 ? (dy >= 0 ? 3 : 1) : (dy >= 0 ? 5 : 7);
    }

    private static void setState(int idx, int flags)
    {
        unitData[idx][7] = flags;
    }

    private static int baseAnimForState(int flags)
    {
        // Maps a single-bit state to its base animation; unknown values get 0 like state 1, and
        // states 128 and 2048 share 17.
        int code = 0;
        switch (flags)
        {
        case 1:
            code = 0;
            break;

        case 2:
            code = 10;
            break;

        case 4:
            code = 32;
            break;

        case 8:
            code = 34;
            break;

        case 16:
            code = 35;
            break;

        case 32:
            code = 37;
            break;

        case 64:
            code = 12;
            break;

        case 128:
            code = 17;
            break;

        case 256:
            code = 27;
            break;

        case 512:
            code = 43;
            break;

        case 1024:
            code = 39;
            break;

        case 2048:
            code = 17;
            break;

        case 4096:
            code = 22;
            break;
        }
        return code;
    }

    private static void pickEightWayAnim(int baseAnim, int direction)
    {
        // Directions 1 to 5 use base plus 0 to 4, unflipped; 6, 7 and 0 reuse the animations of 4,
        // 3 and 2 with the flip flag in scratchY set.
        switch (direction)
        {
        case 0:
            scratchX = baseAnim + 1;
            scratchY = 1;
            return;

        case 1:
            scratchX = baseAnim;
            scratchY = 0;
            return;

        case 2:
            scratchX = baseAnim + 1;
            scratchY = 0;
            return;

        case 3:
            scratchX = baseAnim + 2;
            scratchY = 0;
            return;

        case 4:
            scratchX = baseAnim + 3;
            scratchY = 0;
            return;

        case 5:
            scratchX = baseAnim + 4;
            scratchY = 0;
            return;

        case 6:
            scratchX = baseAnim + 3;
            scratchY = 1;
            return;

        case 7:
            scratchX = baseAnim + 2;
            scratchY = 1;
            break;
        }
    }

    private static void pickFourWayAnim(int baseAnim, int direction)
    {
        // Only the four even directions have entries, none flipped; odd directions keep the values
        // updateUnitAnim preset.
        switch (direction)
        {
        case 0:
            scratchX = baseAnim;
            scratchY = 0;
            return;

        case 2:
            scratchX = baseAnim;
            scratchY = 0;
            return;

        case 4:
            scratchX = baseAnim + 1;
            scratchY = 0;
            break;

        case 6:
            scratchX = baseAnim + 1;
            scratchY = 0;
            break;
        }
    }

    private static void updateUnitAnim(int idx)
    {
        int[] unitRow = unitData[idx];
        int baseAnim = baseAnimForState(unitRow[7]);
        // The active unit in state 512, the controlledPlayer unit in state 1, and the controlledPlayer or
        // tacklerIndex unit in state 4 use fixed animations instead of their state's base.
        if (idx == throwerIndex && unitRow[7] == 512)
        {
            baseAnim = 41;
        } else
        if (idx == controlledPlayer && unitRow[7] == 1)
        {
            baseAnim = 5;
        } else
        if (idx == controlledPlayer && unitRow[7] == 4 || idx == tacklerIndex && unitRow[7] == 4)
        {
            baseAnim = 22;
        }
        scratchX = baseAnim;
        scratchY = 0;
        int flipX = 0;
        // Mask 0x19c1 selects states 1, 64, 128, 256, 2048 and 4096 for the eight-way layout, and
        // 0x622 selects 2, 32, 512 and 1024 for the four-way one; states 8 and 16 flip by side.
        if ((unitRow[7] & 0x19c1) != 0 || idx == controlledPlayer && unitRow[7] == 4 || idx == tacklerIndex && unitRow[7] == 4)
        {
            pickEightWayAnim(baseAnim, unitRow[6]);
        } else
        if ((unitRow[7] & 0x622) != 0)
        {
            pickFourWayAnim(baseAnim, unitRow[6]);
        } else
        if (unitRow[7] == 8 || unitRow[7] == 16)
        {
            scratchX = baseAnim;
            scratchY = isLeftSide(idx) ? 0 : 1;
        } else
        if (unitRow[7] == 4)
        {
            scratchX = baseAnim;
            scratchY = 0;
            if (!isLeftSide(idx))
            {
                scratchX = 33;
            }
        }
        flipX = scratchY;
        // With the same base as before, the frame advances, never past the last, once the phase
        // reaches column 11, and the next deadline adds getAnimFrameDelay's value to the phase; a new
        // base restarts at frame 0.
        if (baseAnim == unitRow[8])
        {
            if (unitRow[10] < getAnimLength(11, unitRow[21]) - 1 && unitRow[11] <= phase)
            {
                unitRow[10]++;
                unitRow[11] = phase + getAnimFrameDelay(11, unitRow[21], unitRow[10]);
            }
        } else
        {
            unitRow[10] = 0;
            unitRow[11] = phase + getAnimFrameDelay(11, baseAnim, unitRow[10]);
        }
        // Column 8 keeps the base for the comparison above, column 21 the laid-out animation and
        // column 9 the flip.
        storeUnitFields(idx, baseAnim, flipX, scratchX);
    }

    private static void spawnEvent(int idx, int unitState)
    {
        int[] unitRow = unitData[idx];
        switch (unitState)
        {
        case 64:
            passBall();
            return;

        case 32:
            // Worked: shotAim 7 gives ballVelY (7 - 5) * 4032 / 8 = 1008; x is negated when the
            // acting unit is in the second half.
            ballVelX = 4032;
            ballVelY = ((shotAim - 5) * ballVelX) / 8;
            ballVelZ = ballVelX;
            if (isSecondHalf(kickerIndex))
            {
                ballVelX = -ballVelX;
            }
            controlledPlayer = -1;
            GloftRR08.instance.setMusic(0, 2);
            break;

        case 256:
            if (kickoffTaker == -1)
            {
                return;
            }
            // ballVelX ranges 2688..3360 over column 12 values 0..100, e.g. 50 gives 3024;
            // ballVelY runs from -ballVelX to 29/30 of it, picked from phase and column 12.
            ballVelX = 2688 + (672 * unitRow[12]) / 100;
            ballVelY = ((phase * unitRow[12]) % 60 - 30) * ballVelX / 30;
            ballHeight = 6400;
            ballVelZ = ballVelX;
            if (isSecondHalf(idx))
            {
                ballVelX = -ballVelX;
            }
            // kickoffTaker is cleared after being copied, so a later zero-color frame in this state
            // returns early.
            lastLauncher = kickoffTaker;
            kickoffTaker = -1;
            projectBallTarget();
            setTimerState(1);
            gameState = 1;
            if (activeMode == 1)
            {
                requestNextLevel();
            }
            GloftRR08.instance.setMusic(0, 2);
            return;

        case 1024:
            if (controlledPlayer == -1)
            {
                return;
            }
            releaseBallCarrier();
            ballHeight = 9600;
            ballVelZ = 1024;
            ballVelX = 0;
            // The ball is pinned to y 0 or 151296 and sent inward; the speed scales by (throwLength +
            // 2)/6, so throwLength 4 gives 1536 and throwLength 1 gives 768.
            if (ballY < 0)
            {
                ballY = 0;
                ballVelY = 1536;
            } else
            {
                ballY = 151296;
                ballVelY = -1536;
            }
            ballVelY = (ballVelY * (throwLength + 2)) / 6;
            setTimerState(1);
            gameState = 1;
            return;
        }
    }

    private static void handleAnimationEnd(int idx, int anim)
    {
        int[] unitRow = unitData[idx];
        // The active unit, an controlledPlayer or tacklerIndex unit in state 4, and a state-128 unit hold
        // their last frame; others restart at 0.
        if (idx == throwerIndex || idx == controlledPlayer && unitRow[7] == 4 || idx == tacklerIndex && unitRow[7] == 4 || unitRow[7] == 128)
        {
            unitRow[10] = getAnimLength(11, unitRow[21]) - 1;
        } else
        {
            unitRow[10] = 0;
        }
        if (unitRow[7] == 8)
        {
            setState(idx, 16);
            return;
        }
        if (unitRow[7] == 32)
        {
            setState(idx, 16);
            return;
        }
        if (unitRow[7] == 64)
        {
            setState(idx, 1);
            return;
        }
        if (unitRow[7] == 128)
        {
tryChase:
            {
                // A chase needs a live controlledPlayer unit not in state 2048, this unit within 1280
                // of the ball on both axes, and no enemy tacklerIndex whose column 12 is below
                // enemyTackleRoll; any failure breaks out.
                setSpeed(idx, 1024);
                if (controlledPlayer == -1 || unitData[controlledPlayer][7] == 2048)
                {
                    break tryChase;
                }
                if (Math.abs(unitRow[0] - ballX) >= 1280 || Math.abs(unitRow[1] - ballY) >= 1280)
                {
                    break tryChase;
                }
                if (tacklerIndex != -1 && isEnemy(tacklerIndex) && unitData[tacklerIndex][12] < enemyTackleRoll)
                {
                    break tryChase;
                }
                startTackle();
                if (activeMode == 5)
                {
                    requestNextLevel();
                    advanceCountdown = 1;
                }
                return;
            }
            // After a failed chase, ownership is cleared and the unit stops where it is in state
            // 4096, which a later arrival returns to 2.
            tacklerIndex = -1;
            setState(idx, 4096);
            stopUnit(idx);
            return;
        }
        if (unitRow[7] == 256)
        {
            setState(idx, 2);
            return;
        }
        if (idx == throwerIndex && unitRow[7] == 1024)
        {
            setState(idx, 2);
            // Also sets the four units before the active one and their counterparts in the other
            // half, e.g. active 20 covers 19-16 and 4-1.
            for (int i = 1; i < 5; i++)
            {
                setState(throwerIndex - i, 2);
                setState((throwerIndex - i + 15) % 30, 2);
            }

            throwerIndex = -1;
            return;
        }
        if (unitRow[7] == 2048)
        {
            try
            {
                // Any exception from prepareNextPlay is swallowed, so the scoring below still runs.
                prepareNextPlay(1);
            }
            catch (Exception ex) { }
            if (isAlly(idx))
            {
                homeShots++;
            } else
            {
                awayShots++;
            }
            gameState = 4;
            // The points go by the acting unit's half, while the shot counters go by whether this
            // unit is an ally.
            if (controlledPlayer < 15)
            {
                homeScore += 5;
            } else
            {
                awayScore += 5;
            }
            setTimerState(0);
            if (activeMode == 8)
            {
                requestNextLevel();
                advanceCountdown = 1;
            }
            GloftRR08.instance.setMusic(0, 4);
            return;
        }
        if (unitRow[7] == 4096)
        {
            setState(idx, 2);
        }
    }

    private static void storeUnitFields(int idx, int baseAnim, int flipX, int anim)
    {
        unitData[idx][8] = baseAnim;
        unitData[idx][21] = anim;
        unitData[idx][9] = flipX;
    }

    public static final void drawUnitSprite(int unit)
    {
        // isoX and isoY must already hold this unit's coordinates from drawUnits.
        if (isSoloDrill(activeMode) && isEnemy(unit))
        {
            return;
        }
        toScreen(isoX[unit], isoY[unit]);
        int screenX = scratchX - viewX + 0;
        int screenY = scratchY - viewY + 0;
        drawSpriteFrame(11, gfx, unitData[unit][21], unitData[unit][10], screenX, screenY, unitData[unit][9], 0, 0);
        // A marker 25 pixels above is drawn for allied units that are kickoffTaker, controlledPlayer or
        // their row's groupLeaders entry; namedPlayer records the last such unit.
        if ((kickoffTaker == unit || controlledPlayer == unit || groupLeaders[unit / 15] == unit) && isAlly(unit))
        {
            namedPlayer = unit;
            drawSpritePart(10, gfx, 1, screenX, screenY - 25, 0, 0, 0);
        }
        if ((fallbackReceiver == unit || receiverIndex == unit) && isAlly(unit))
        {
            drawSpritePart(10, gfx, 2, screenX, screenY - 25, 0, 0, 0);
        }
    }

    // Collects the on-screen units, sorts them by depth and draws them with both cursors
    public static final void drawUnits()
    {
        // Positions drop eight fractional bits with >> 8, y is divided by 1414/1000, and both are
        // shifted by 50. Worked: columns 25600 and 14140 give 100 and 55, and 55000/1414 = 38, so
        // isoX is 188 and isoY is 88.
        int count = 0;
        int allyPostsDrawn = 0;
        int enemyPostsDrawn = 0;
        namedPlayer = 5;
        for (int i = 0; i < 30; i++)
        {
            if (isSoloDrill(activeMode) && isEnemy(i))
            {
                continue;
            }
            isoY[i] = ((unitData[i][1] >> 8) * 1000) / 1414;
            isoX[i] = 50 + (unitData[i][0] >> 8) + isoY[i];
            isoY[i] = 50 + isoY[i];
            toScreen(isoX[i], isoY[i]);
            int x = scratchX;
            int y = scratchY;
            // Units outside centerView's box are flagged off-screen in column 15, which moveUnit
            // uses to skip drawing and to halve updates.
            if (x <= minX || x >= maxX || y <= minY || y >= maxY)
            {
                unitData[i][15] = 1;
            } else
            {
                drawOrder[count] = i;
                // While inTackle, the controlledPlayer unit is swapped into slot 0 and the tacklerIndex
                // unit into slot 1; the sort starts at 2, so those two are drawn first.
                if (inTackle)
                {
                    if (i == controlledPlayer)
                    {
                        drawOrder[count] = drawOrder[0];
                        drawOrder[0] = controlledPlayer;
                    } else
                    if (i == tacklerIndex)
                    {
                        drawOrder[count] = drawOrder[1];
                        drawOrder[1] = tacklerIndex;
                    }
                }
                count++;
                unitData[i][15] = 0;
            }
        }

        for (int i = !inTackle ? 0 : 2; i < count; i++)
        {
            for (int j = i + 1; j < count; j++)
            {
                // Exchange sort ascending on 2y - x, so units with smaller keys are drawn first
                // and later ones cover them.
                if ((unitData[drawOrder[j]][1] << 1) - unitData[drawOrder[j]][0] < (unitData[drawOrder[i]][1] << 1) - unitData[drawOrder[i]][0])
                {
                    int t = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = t;
                }
            }

        }

        for (int i = 0; i < count; i++)
        {
            // Row 0 draws with homeKit as the sprite option and row 1 with awayKit.
            setSpritePalette(11, rowOf(drawOrder[i]) != 0 ? awayKit : homeKit);
            drawUnitSprite(drawOrder[i]);
            // Each cursor is drawn once, after the first unit whose successor's key passes its
            // threshold, or after the last unit, so it sits between units in depth order; the
            // thresholds shift by 233472 in step with drawGoalPosts's choice of x.
            if (((unitData[drawOrder[i + 1]][1] << 1) - unitData[drawOrder[i + 1]][0] > 166424 - (ballX >= 116736 ? 233472 : 0) && i < count - 1 || i == count - 1) && allyPostsDrawn == 0)
            {
                drawGoalPosts(true);
                allyPostsDrawn = 1;
            }
            if (((unitData[drawOrder[i + 1]][1] << 1) - unitData[drawOrder[i + 1]][0] > 136166 - (ballX >= 116736 ? 233472 : 0) && i < count - 1 || i == count - 1) && enemyPostsDrawn == 0)
            {
                drawGoalPosts(false);
                enemyPostsDrawn = 1;
            }
        }

    }


    /*
     * Runs one tick of on-field play: updateGame either regroups both sides around the ball when
     * nobody is controlled, plays out the tackle sequence while inTackle is set, or steers the
     * controlled player and then lays out both teams relative to that player. All state is shared
     * through static fields: sprites holds one int row per player, controlledPlayer is the controlled
     * index, tacklerIndex the player committed against it, and ballX, ballY and ballHeight with their
     * velocities describe the ball. startTackle must run before updateTackle, which moves through
     * tackleStage stages 0, 2 and 3 until endTackle clears the joined flags. passBall launches the
     * ball, and assignBallCarrier hands control to whoever reaches it.
     */

    /**
     * With no controlled player, the left group is arranged, and the right one too unless
     * isSoloDrill(activeMode) holds. During the tackle, only the tackle sequence runs. Otherwise the
     * order matters: layoutTeammates sets groupStart/groupEnd, and layoutOpponents runs updateChaser
     * before reading groupLeaders.
     */
    public static final void updateGame() {
        if (!hasPlayer()) {
            chaseLooseBallAllies();
            if (isSoloDrill(activeMode)) {
                return;
            }
            chaseLooseBallEnemies();
            return;
        }
        if (inTackle) {
            updateTackle();
            return;
        }
        updatePlayer();
        layoutTeammates();
        layoutOpponents();
        applyCheat();
    }

    /**
     * Acts only when state is 1, nobody is committed yet and isSoloDrill(activeMode) is false. It
     * scans the 15 players of the mirrored row within 7680 of the ball on both axes.
     */
    public static final void pickTackler() {
        if (gameState == 1 && tacklerIndex == -1 && !isSoloDrill(activeMode)) {
            int bestDist = 233472;
            int rowBase;
            for (int idx = rowBase = rowStart(mirrorIndex(rowOf(controlledPlayer))); idx < rowBase + 15; idx++) {
                int[] candRow;
                int dx = (candRow = unitData[idx])[0] - ballX;
                int dy = candRow[1] - ballY;
                int absDx = dx < 0 ? -dx : dx;
                int absDy = dy < 0 ? -dy : dy;
                if (isAvailable(idx) && absDx < 7680 && absDy < 7680) {
                    if (isEnemy(idx)) {
                        // An enemy-flagged candidate wins at once if it is within 3840 on either
                        // axis or its slot 12 reaches enemyCommitRoll. For example, dx=4000 and dy=2000
                        // passes the 7680 box, and since 2000 <= 3840 the enemy is taken and the
                        // scan stops.
                        if (absDx <= 3840 || absDy <= 3840 || candRow[12] >= enemyCommitRoll) {
                            tacklerIndex = idx;
                            setFacing(tacklerIndex, -dx, -dy);
                            break;
                        }
                    } else {
                        // Other candidates must also lie inside allyCommitRange on both axes; the
                        // nearest by approxMagnitude is kept, and the 233472 start value acts only
                        // as a ceiling.
                        int dist;
                        if (absDx < allyCommitRange && absDy < allyCommitRange
                                && (dist = approxMagnitude(absDx, absDy)) < bestDist) {
                            bestDist = dist;
                            tacklerIndex = idx;
                            setFacing(tacklerIndex, -dx, -dy);
                        }
                    }
                }
            }
            if (tacklerIndex != -1) {
                // The committed player is aimed at the ball offset by four times slots 4 and 5 of
                // the controlled player, then given state 128 and speed 1536.
                setDestination(tacklerIndex, ballX + unitData[controlledPlayer][4] * 4,
                        ballY + unitData[controlledPlayer][5] * 4);
                setState(tacklerIndex, 128);
                setSpeed(tacklerIndex, 1536);
            }
        }
    }

    /**
     * Requires tacklerIndex to be set, since it indexes sprites. It fires when the committed player
     * is within 1280 of the ball on both axes, the controlled player's slot 7 is not 2048, and,
     * for an enemy-flagged committer, its slot 12 reaches enemyTackleRoll. It then calls setMusic(0, 3)
     * and starts the tackle sequence.
     */
    public static final void attemptTackle() {
        if (Math.abs(unitData[tacklerIndex][0] - ballX) < 1280 && Math.abs(unitData[tacklerIndex][1] - ballY) < 1280
                && unitData[controlledPlayer][7] != 2048
                && (!isEnemy(tacklerIndex) || unitData[tacklerIndex][12] >= enemyTackleRoll)) {
            GloftRR08.instance.setMusic(0, 3);
            startTackle();
            if (activeMode == 5) {
                requestNextLevel();
                advanceCountdown = 1;
            }
        }
    }

    /**
     * Handles the handoff after a launch. It first checks the pending receiver, then falls back to
     * any player near the ball, and finally resets targeting for whoever took control.
     */
    public static final void assignBallCarrier() {
        if (receiverIndex != -1) {
            int[] receiver = unitData[receiverIndex];
            // The receiver takes over only when the ball has passed it on both axes, meaning
            // ball-minus-receiver has the same sign as the velocity. For example, ballVelX=4096
            // and ball x 10000 against receiver x 9000 gives 1000*4096 > 0.
            if ((ballX - receiver[0]) * ballVelX > 0 && (ballY - receiver[1]) * ballVelY > 0) {
                controlledPlayer = receiverIndex;
                if (activeMode == 4) {
                    requestNextLevel();
                }
            }
        }
        // With nobody controlled, the first of the 30 players within 2560 of the ball on both axes
        // takes control. The launcher, the committer, enemies when isSoloDrill(activeMode) holds,
        // and everyone while ballHeight is 6400 or more are skipped.
        if (controlledPlayer == -1) {
            int idx = 0;
            while (idx < 30) {
                if (isSoloDrill(activeMode) && isEnemy(idx) || idx == lastLauncher || idx == tacklerIndex
                        || ballHeight >= 6400 || Math.abs(unitData[idx][0] - ballX) >= 2560
                        || Math.abs(unitData[idx][1] - ballY) >= 2560) {
                    idx++;
                    continue;
                }
                controlledPlayer = idx;
                // Only modes 1, 4 and 7 also request the next level on pickup; mode 7 additionally
                // sets advanceCountdown.
                if (activeMode != 1 && activeMode != 4 && activeMode != 7) {
                    break;
                }
                requestNextLevel();
                if (activeMode == 7) {
                    advanceCountdown = 1;
                }
                break;
            }
        }
        if (controlledPlayer != -1) {
            // Direction 2 steers toward +x and 6 toward -x in steerPlayer. Clearing both leaders
            // makes chaseLooseBall and updateChaser pick fresh ones around the new player.
            steerDirection = isLeftSide(controlledPlayer) ? 2 : 6;
            receiverIndex = -1;
            lastLauncher = -1;
            groupLeaders[0] = -1;
            groupLeaders[1] = -1;
            setSpeedTimed(controlledPlayer, 1280);
        }
    }

    /**
     * Stage 1 is never handled here, so it falls through to default and nothing moves.
     */
    public static final void updateTackle() {
        switch (tackleStage) {
            case 0:
                updateTackleContest();
                return;
            case 2:
                // Both tackle participants return to state 1, and control passes to the decoy. The
                // decoy is moved 2560 further from y 75648: down when it is below that line, up
                // otherwise.
                setState(tacklerIndex, 1);
                setState(controlledPlayer, 1);
                setSpeed(decoyIndex, 1024);
                controlledPlayer = decoyIndex;
                decoyIndex = -1;
                tacklerIndex = -1;
                placeUnit(controlledPlayer, unitData[controlledPlayer][0],
                        unitData[controlledPlayer][1] + 1280 * (unitData[controlledPlayer][1] < 75648 ? -2 : 2));
                setState(controlledPlayer, 64);
                tackleStage = 3;
                return;
            case 3:
                // fallbackReceiver is cleared by passBall, so the sequence ends only after the
                // ball has been launched.
                if (fallbackReceiver == -1) {
                    endTackle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the committer and the controlled player into state 4 and empties both join lists. Only
     * these two are marked with slot 14 = 1, which makes updateTackleContest skip them as joiners.
     */
    public static final void startTackle() {
        inTackle = true;
        tackleStage = 0;
        decoyIndex = -1;
        fallbackReceiver = -1;
        decoyRestTicks = 5;
        stopUnit(tacklerIndex);
        stopUnit(controlledPlayer);
        setState(tacklerIndex, 4);
        setState(controlledPlayer, 4);
        tackleJoinerCounts[0] = 0;
        tackleJoinerCounts[1] = 0;
        tackleStartPhase = phase;
        meterLevel = meterWidth / 2;
        for (int i = 0; i < unitData.length; i++) {
            unitData[i][14] = 0;
        }
        unitData[tacklerIndex][14] = 1;
        unitData[controlledPlayer][14] = 1;
    }

    /**
     * Returns every joined player to state 1; it only checks the first 30 rows, while startTackle
     * clears all of sprites.
     */
    public static final void endTackle() {
        inTackle = false;
        for (int i = 0; i < 30; i++) {
            if (unitData[i][14] == 1) {
                unitData[i][14] = 0;
                setState(i, 1);
            }
        }
    }

    /**
     * The gathering point is 2560 beyond the controlled player's y. Each tick, free band players
     * near it join, and the meter moves by side.
     */
    public static final void updateTackleContest() {
        int gatherX = unitData[controlledPlayer][0];
        int gatherY = unitData[controlledPlayer][1] + 2560;
        for (int idx = 0; idx < unitData.length; idx++) {
            if (idx != controlledPlayer && idx != tacklerIndex) {
                int row = rowOf(idx);
                if (idx >= groupStart && idx <= groupEnd || idx >= groupStart2 && idx <= groupEnd2) {
                    if (unitData[idx][14] == 0) {
                        // A player joins when within 5120 of the gathering point on both axes.
                        // Each enemy joiner costs 5 meter and each other joiner adds 2, clamped to
                        // 0..meterWidth.
                        if (Math.abs(unitData[idx][0] - gatherX) < 5120
                                && Math.abs(unitData[idx][1] - gatherY) < 5120) {
                            tackleJoiners[row][tackleJoinerCounts[row]++] = idx;
                            if (isEnemy(idx)) {
                                meterLevel -= 5;
                                if (meterLevel < 0) {
                                    meterLevel = 0;
                                }
                            } else {
                                meterLevel += 2;
                                if (meterLevel > meterWidth) {
                                    meterLevel = meterWidth;
                                }
                            }
                            unitData[idx][14] = 1;
                            setState(idx, 2);
                            // joined players form up in two columns beside the tackle
                            int slots = 2;
                            if (tackleJoinerCounts[row] > 2) {
                                // Example with tackleJoinerCounts 5: slots=(5-3)/2+2=3 and rest=2. The first
                                // three stand 1280 to the side at gatherY-3840, -1280 and +1280;
                                // the other two stand 3840 to the side, centred the same way.
                                slots = (tackleJoinerCounts[row] - 3) / 2 + 2;
                            }
                            int rest = tackleJoinerCounts[row] - slots;
                            for (int k = 0; k < tackleJoinerCounts[row]; k++) {
                                if (k < slots) {
                                    placeUnit(tackleJoiners[row][k], gatherX + (isZero(row) ? -1280 : 1280),
                                            gatherY - slots * 2560 / 2 + 2560 * k);
                                } else {
                                    placeUnit(tackleJoiners[row][k], gatherX + (isZero(row) ? -3840 : 3840),
                                            gatherY - rest * 2560 / 2 + 2560 * (k - slots));
                                }
                            }
                        } else {
                            setDestination(idx, gatherX, gatherY);
                        }
                    }
                } else if (rowOf(idx) == rowOf(groupStart) && idx < limitA
                        || rowOf(idx) == rowOf(groupStart2) && idx < limitB) {
                    setDestination(idx, gatherX + (isZero(row) ? -7680 : 7680), unitData[idx][1]);
                }
            }
        }
        // Only once both rows have joiners do all of them switch to state 4.
        if (tackleJoinerCounts[0] != 0 && tackleJoinerCounts[1] != 0) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < tackleJoinerCounts[i]; j++) {
                    setState(tackleJoiners[i][j], 4);
                }
            }
        }
        switch (currentKey) {
            case 5:
                // While currentKey is 5 during the first 30 ticks, boostAccel is added each
                // tick, capped at meterWidth.
                if (phase - tackleStartPhase < 30) {
                    meterLevel += boostAccel;
                    if (meterLevel > meterWidth) {
                        meterLevel = meterWidth;
                    }
                }
                break;
            default:
                break;
        }
        if (phase - tackleStartPhase > 30) {
            // After 30 ticks, the first band's neighbours are chosen when the meter favours that
            // band's side: above half for an ally, below half for an enemy. Otherwise, including
            // an exact half, the second band's neighbours are used. This repeats every tick until
            // stage 2.
            if (meterLevel > meterWidth / 2 && isAlly(groupStart)
                    || meterLevel < meterWidth / 2 && isEnemy(groupStart)) {
                decoyIndex = groupStart - 1;
                fallbackReceiver = groupEnd + 1;
            } else {
                decoyIndex = groupStart2 - 1;
                fallbackReceiver = groupEnd2 + 1;
            }
            // The neighbour indices are nudged outward so neither can be one of the two tackle
            // participants.
            if (decoyIndex == controlledPlayer || decoyIndex == tacklerIndex) {
                decoyIndex--;
            }
            if (fallbackReceiver == controlledPlayer || fallbackReceiver == tacklerIndex) {
                fallbackReceiver++;
            }
            setSpeed(decoyIndex, 1280);
            setDestination(decoyIndex, gatherX + (isFirstHalf(decoyIndex) ? -6400 : 6400), gatherY);
        }
        // The decoy must sit with slots 0,1 equal to slots 2,3 for six resting ticks when
        // decoyRestTicks starts at 5 (5 down to -1) before stage 2 begins.
        if (decoyIndex != -1
                && unitData[decoyIndex][0] == unitData[decoyIndex][2]
                && unitData[decoyIndex][1] == unitData[decoyIndex][3]) {
            if (--decoyRestTicks < 0) {
                tackleStage = 2;
                if (activeMode == 6) {
                    requestNextLevel();
                }
            }
        }
    }

    /**
     * Draws the meter centred on x 64. Example with meterWidth 40: the white frame spans x 44..84,
     * the fill starts at 45 and is meterLevel wide, and the empty colour covers the rest minus one
     * pixel. Text 18 blinks on even phase.
     */
    public static final void drawMeter() {
        gfx.setColor(meterFillColor);
        gfx.fillRect(64 - meterWidth / 2 + 1, hudY + 1, meterLevel, meterHeight - 1);
        if (meterLevel < meterWidth) {
            gfx.setColor(meterEmptyColor);
            gfx.fillRect(64 - meterWidth / 2 + 1 + meterLevel, hudY + 1, meterWidth - meterLevel - 1,
                    meterHeight - 1);
        }
        gfx.setColor(16777215);
        gfx.drawRect(64 - meterWidth / 2, hudY, meterWidth, meterHeight);
        if (phase % 2 == 0) {
            drawSpriteText(fontIds[0], gfx, messages[18], 64, meterPromptY, 3, 0);
        }
    }

    /**
     * Does nothing when nobody is controlled. Otherwise it drops control and both leaders so the
     * next pickup starts fresh.
     */
    public static final void releaseBallCarrier() {
        if (controlledPlayer == -1) {
            return;
        }
        clearSpeed(controlledPlayer);
        controlledPlayer = -1;
        groupLeaders[0] = -1;
        groupLeaders[1] = -1;
    }

    /**
     * Requires a controlled player, since findPassReceiver indexes sprites with controlledPlayer. If no
     * rival is ahead, it falls back to the sequence's fallbackReceiver; either way fallbackReceiver is
     * cleared.
     */
    public static final void passBall() {
        receiverIndex = findPassReceiver();
        if (fallbackReceiver != -1) {
            if (receiverIndex == -1) {
                receiverIndex = fallbackReceiver;
            }
            fallbackReceiver = -1;
        }
        if (receiverIndex != -1) {
            int dx = unitData[receiverIndex][0] - unitData[controlledPlayer][0];
            int dy = unitData[receiverIndex][1] - unitData[controlledPlayer][1];
            // The dominant axis gets speed 4096 and the other is scaled. For example, dx=8000 and
            // dy=-2000 give ballVelX=4096 and ballVelY=4096*-2000/8000=-1024.
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                ballVelX = dx > 0 ? 4096 : -4096;
                ballVelY = ballVelX * dy / dx;
            } else {
                ballVelY = dy > 0 ? 4096 : -4096;
                ballVelX = ballVelY * dx / dy;
            }
            // Height 6400 keeps assignBallCarrier from handing the ball to anyone until it drops below
            // that; the launcher is recorded and then released.
            ballHeight = 6400;
            ballVelZ = 1024;
            lastLauncher = controlledPlayer;
            releaseBallCarrier();
        }
    }

    /**
     * Searches the controlled player's row for a teammate ahead. It skips the player's own slot
     * range, which is derived from its y.
     */
    public static final int findPassReceiver() {
        int result = -1;
        int[] carrier = unitData[controlledPlayer];
        int sideBase = rowStart(rowOf(controlledPlayer));
        int count;
        int quarter = (count = attackFormation[0][0]) / 4;
        // Example with count 8: quarter=2 and step=151296/7=21613. A y of 50000 gives
        // rangeStart=sideBase+2 and rangeEnd=sideBase+3.
        int step = 151296 / (count - quarter + 1);
        int rangeStart = carrier[1] / step + sideBase;
        int rangeEnd = rangeStart + quarter - 1;
        int searchDir = 0;
        // Slot 6 values 3..5 search higher indices. Values 6 and 2 search higher only when slot 12
        // is 50 or more; everything else searches lower. A hit must be ahead and more than 12800
        // away in y.
        if (carrier[6] >= 3 && carrier[6] <= 5) {
            searchDir = 4;
        } else if (carrier[6] == 6 || carrier[6] == 2) {
            searchDir = carrier[12] < 50 ? 0 : 4;
        }
        if (searchDir == 0) {
            for (int j = rangeStart - 1; j >= sideBase; j--) {
                if (j != controlledPlayer && isBehindCarrier(j) && Math.abs(unitData[j][1] - carrier[1]) > 12800) {
                    result = j;
                    break;
                }
            }
        } else {
            for (int j = rangeEnd + 1; j < sideBase + count; j++) {
                if (j != controlledPlayer && isBehindCarrier(j) && Math.abs(unitData[j][1] - carrier[1]) > 12800) {
                    result = j;
                    break;
                }
            }
        }
        // When nothing is found and slot 12 is below 20, the indices past the first count are
        // tried. Here any player ahead qualifies, with no y gap required.
        if (result == -1 && carrier[12] < 20) {
            for (int j = sideBase + count; j < sideBase + 15; j++) {
                if (j != controlledPlayer && isBehindCarrier(j)) {
                    return j;
                }
            }
            return result;
        }
        return result;
    }

    public static final void chaseLooseBallAllies() {
        chaseLooseBall(getSide());
    }

    public static final void chaseLooseBallEnemies() {
        chaseLooseBall(getOppositeSide());
    }

    /**
     * Aims the side at the ball, or at the projected point from projectBallTarget while ballHeight
     * exceeds 6400.
     */
    public static final void chaseLooseBall(int side) {
        int baseIdx = rowStart(side);
        int anchorX = ballX;
        int anchorY = ballY;
        if (ballHeight > 6400) {
            anchorX = targetX;
            anchorY = targetY;
        }
        // A new leader is picked when none is set or the countdown has run out, so a re-pick
        // happens every leaderRepickDelay calls. The pick is the nearest free player that is neither the
        // receiver nor fallbackReceiver, defaulting to the first index if none is under 384768.
        if (groupLeaders[side] == -1 || leaderRepickTimers[side] <= 0) {
            int bestDist = 384768;
            int best = baseIdx;
            for (int idx = baseIdx; idx < baseIdx + 15; idx++) {
                int dist;
                if (!isBusy(idx) && idx != receiverIndex && idx != fallbackReceiver
                        && (dist = approxMagnitude(unitData[idx][0] - anchorX, unitData[idx][1] - anchorY)) < bestDist) {
                    best = idx;
                    bestDist = dist;
                }
            }
            groupLeaders[side] = best;
            leaderRepickTimers[side] = leaderRepickDelay;
        }
        leaderRepickTimers[side]--;
        for (int idx = baseIdx; idx < baseIdx + 15; idx++) {
            if (!isBusy(idx)) {
                if (idx != groupLeaders[side] && idx != receiverIndex) {
                    // Non-leaders only match the anchor's x and keep their slot-3 y, so the line
                    // slides sideways without collapsing.
                    setDestination(idx, anchorX, unitData[idx][3]);
                } else {
                    setDestination(idx, anchorX, anchorY);
                }
            }
        }
    }

    public static final void updatePlayer() {
        if (isAlly(controlledPlayer)) {
            // pastTryLine marks an index below 15 whose x is past 233472; steerPlayer turns it into
            // state 2048 while currentKey is 5.
            pastTryLine = controlledPlayer < 15 && unitData[controlledPlayer][0] > 233472;
            steerPlayer();
            return;
        }
        updateAiSteering();
        pollTackleKey();
    }

    /**
     * currentKey 4 or 11 turns the direction one step down and 6 or 14 one step up, wrapping
     * via modulo 8 so 0 goes to 7. 2 or 10 resets it to 2.
     */
    public static final void steerPlayer() {
        switch (currentKey) {
            case 2:
            case 10:
                steerDirection = 2;
                break;
            case 4:
            case 11:
                steerDirection = (steerDirection - 1 + 8) % 8;
                if (activeMode == 2) {
                    requestNextLevel();
                }
                break;
            case 5:
                if (activeMode != 2 && activeMode != 3) {
                    if (findPassReceiver() != -1) {
                        setState(controlledPlayer, 64);
                    }
                    if (pastTryLine) {
                        setState(controlledPlayer, 2048);
                    }
                }
                break;
            case 6:
            case 14:
                steerDirection = (steerDirection + 1) % 8;
                if (activeMode == 3) {
                    requestNextLevel();
                }
                break;
            default:
                break;
        }
        // steerDirection holds one of eight directions
        setDestination(controlledPlayer,
                unitData[controlledPlayer][0] + (steerDirection % 4 != 0 ? 65280 : 0)
                * (steerDirection < 4 ? 1 : -1),
                unitData[controlledPlayer][1] + ((steerDirection + 2) % 4 != 0 ? 65280
                        : 0) * ((steerDirection + 2) % 8 < 4 ? -1 : 1));
    }

    /**
     * firePressed is set only for a tick where currentKey is 5, and is cleared on every other
     * call.
     */
    public static final void pollTackleKey() {
        firePressed = false;
        switch (currentKey) {
            case 5:
                firePressed = true;
                break;
            default:
                break;
        }
    }

    /**
     * A non-ally controlled player heads for x 268288 or -34816 depending on its half, keeping its
     * y. An index of 15 or more that has crossed x 0 gets state 2048 instead.
     */
    public static final void updateAiSteering() {
        int[] carrier = unitData[controlledPlayer];
        setDestination(controlledPlayer, isFirstHalf(controlledPlayer) ? 268288 : -34816, carrier[1]);
        if (controlledPlayer >= 15 && carrier[0] < 0) {
            setState(controlledPlayer, 2048);
            return;
        }
        int rowBase = rowStart(mirrorIndex(rowOf(controlledPlayer)));
        int count = 0;
        int nearestIdx = -1;
        int bestDist = 5120;
        for (int i = rowBase; i < rowBase + 15; i++) {
            int dx;
            int back = -(dx = unitData[i][0] - carrier[0]);
            int dy;
            int absDy;
            // Counts mirrored-row players whose x offset has the same sign as their index
            // difference, that are less than 12800 behind, and that are within 5120 in y. The one
            // nearest in y is kept.
            if (dx * (i - controlledPlayer) > 0 && back < 12800
                    && (absDy = (dy = unitData[i][1] - carrier[1]) < 0 ? -dy : dy) < 5120) {
                count++;
                if (absDy < bestDist) {
                    bestDist = absDy;
                    nearestIdx = i;
                }
            }
        }
        if (count == 1) {
            // With a single blocker, a slot 12 above sidestepRoll steps 5120 away from the
            // committer's y. Otherwise, below loneCutRoll, it cuts 5120 to the side and 10240 past
            // the blocker.
            if (tacklerIndex != -1 && carrier[12] > sidestepRoll) {
                setDestination(controlledPlayer, carrier[0], carrier[1] + 5120 * (unitData[tacklerIndex][1] < carrier[1] ? 1 : -1));
                return;
            }
            if (carrier[12] < loneCutRoll) {
                setDestination(controlledPlayer,
                        unitData[nearestIdx][0] + (isFirstHalf(controlledPlayer) ? -5120 : 5120),
                        unitData[nearestIdx][1] + 10240 * (unitData[nearestIdx][1] < carrier[1] ? 1 : -1));
                return;
            }
        } else if (count > 1) {
            // With more than two blockers and slot 12 above crowdedPassRoll, the player goes to state 64.
            // Otherwise the same cut-past move applies below crowdedCutRoll.
            if (count > 2 && carrier[12] > crowdedPassRoll) {
                setState(controlledPlayer, 64);
                return;
            }
            if (carrier[12] < crowdedCutRoll) {
                setDestination(controlledPlayer,
                        unitData[nearestIdx][0] + (isFirstHalf(controlledPlayer) ? -5120 : 5120),
                        unitData[nearestIdx][1] + 10240 * (unitData[nearestIdx][1] < carrier[1] ? 1 : -1));
            }
        }
    }

    /**
     * Positions the controlled player's own row. The band start is y/laneSpacing+1, clamped to
     * 2..laneCount-2; for example, laneSpacing 20000 and y 50000 give 3.
     */
    public static final void layoutTeammates() {
        int[] carrier = unitData[controlledPlayer];
        int ox = (isSecondHalf(controlledPlayer) ? 233472 : 0) - carrier[0];
        int unit = rowStart(rowOf(controlledPlayer));
        int bandOffset;
        if ((bandOffset = carrier[1] / laneSpacing + 1) < 2) {
            bandOffset = 2;
        }
        if (bandOffset > laneCount - 2) {
            bandOffset = laneCount - 2;
        }
        groupStart = bandOffset + unit;
        groupEnd = groupStart + groupSize - 1;
        int stackedCount = 0;
        for (int lineIdx = 0; lineIdx < attackFormation.length; lineIdx++) {
            for (int slot = 0; slot < attackFormation[lineIdx][0]; slot++) {
                if (unit != controlledPlayer) {
                    int slotX = carrier[0] + ox * (attackFormation[0][1] - attackFormation[lineIdx][1] >> 8)
                            / (attackFormation[0][1] >> 8);
                    int slotY;
                    if (lineIdx == 0) {
                        if (unit >= groupStart && unit <= groupEnd) {
                            slotY = unitData[unit][1];
                        } else {
                            // Line-0 players outside the band are stacked at laneSpacing*0, *1 and
                            // so on, in order.
                            slotY = laneSpacing * stackedCount++;
                        }
                    } else {
                        // Other lines spread evenly over 151296; for example, three slots give
                        // 37824, 75648 and 113472.
                        slotY = 151296 * (slot + 1) / (attackFormation[lineIdx][0] + 1);
                    }
                    if (isAvailable(unit)) {
                        updateOffset(unit, slotX, slotY);
                    }
                }
                unit++;
            }
        }
    }

    /**
     * For a player in neither half, this is always false.
     */
    public static final boolean isBehindCarrier(int idx) {
        if (isFirstHalf(controlledPlayer) && unitData[idx][0] < unitData[controlledPlayer][0]
                || isSecondHalf(controlledPlayer) && unitData[idx][0] > unitData[controlledPlayer][0]) {
            return true;
        }
        return false;
    }

    public static final void updateChaser() {
        int carrierX = unitData[controlledPlayer][0];
        int carrierY = unitData[controlledPlayer][1];
        int row = mirrorIndex(rowOf(controlledPlayer));
        // The chaser is re-picked every 5 calls or when none is set. A candidate must be on the
        // index-matching side, and its horizontal gap must be more than half its vertical gap.
        if (groupLeaders[row] == -1 || retargetCooldown <= 0) {
            int bestDist = 384768;
            int baseIdx;
            int best = baseIdx = rowStart(row);
            for (int candIdx = baseIdx; candIdx < baseIdx + 15; candIdx++) {
                if (!isBusy(candIdx)) {
                    int[] candRow;
                    int gapX = (candRow = unitData[candIdx])[0] - carrierX;
                    int gapY = candRow[1] - carrierY;
                    int dist;
                    if (gapX * (candIdx - controlledPlayer) > 0 && Math.abs(gapX) << 1 > Math.abs(gapY)
                            && (dist = approxMagnitude(unitData[candIdx][0] - carrierX, unitData[candIdx][1] - carrierY)) < bestDist) {
                        best = candIdx;
                        bestDist = dist;
                    }
                }
            }
            groupLeaders[row] = best;
            retargetCooldown = 5;
        }
        retargetCooldown--;
        if (isAvailable(groupLeaders[row])) {
            int[] chaser;
            int gapX = (chaser = unitData[groupLeaders[row]])[0] - carrierX;
            int gapY = chaser[1] - carrierY;
            int adX = gapX < 0 ? -gapX : gapX;
            int adY = gapY < 0 ? -gapY : gapY;
            // Within 2560 in x, the chaser goes straight at the player. With a wider x gap, it
            // only matches y. Otherwise it shifts half the y gap sideways; for example, adY 8000
            // moves it 4000.
            if (adX < 2560) {
                setDestination(groupLeaders[row], carrierX, carrierY);
                return;
            }
            if (adX > adY) {
                setDestination(groupLeaders[row], chaser[0], carrierY);
                return;
            }
            setDestination(groupLeaders[row], chaser[0] + (adY >> 1) * (isZero(row) ? -1 : 1), carrierY);
        }
    }

    public static final void layoutOpponents() {
        // updateChaser must run first, since groupLeaders[row] is read below.
        updateChaser();
        int[] carrier = unitData[controlledPlayer];
        int row = mirrorIndex(rowOf(controlledPlayer));
        int[] leaderRow = unitData[groupLeaders[row]];
        int ox = (isZero(row) ? 0 : 233472) - leaderRow[0];
        int unit = rowStart(mirrorIndex(rowOf(controlledPlayer)));
        int bandOffset;
        if ((bandOffset = carrier[1] / laneSpacing2 + 1) < 2) {
            bandOffset = 2;
        }
        if (bandOffset > laneCount2 - 2) {
            bandOffset = laneCount2 - 2;
        }
        groupStart2 = bandOffset + unit;
        groupEnd2 = groupStart2 + groupSize2 - 1;
        int stackedCount = 0;
        for (int lineIdx = 0; lineIdx < defenceFormation.length; lineIdx++) {
            for (int slot = 0; slot < defenceFormation[lineIdx][0]; slot++) {
                if (unit != groupLeaders[row]) {
                    int slotX = leaderRow[0] + ox * (attackFormation[0][1] - attackFormation[lineIdx][1] >> 8)
                            / (attackFormation[0][1] >> 8);
                    int slotY;
                    if (lineIdx == 0) {
                        if (unit >= groupStart2 && unit <= groupEnd2) {
                            // Band members stack 2560 apart centred on the controlled player's y;
                            // for example, band 5..7 gives -2560, 0 and +2560.
                            slotY = carrier[1] + 2560 * (unit - (groupStart2 + groupEnd2) / 2);
                        } else {
                            slotX += 2560 * (isZero(row) ? -2 : 2);
                            slotY = laneSpacing2 * ++stackedCount;
                        }
                        // When the leader index exceeds the first line's count, line-0 players are
                        // instead placed 7680 beside the controlled player.
                        if (groupLeaders[row] > defenceFormation[0][0]) {
                            slotX = carrier[0] + 2560 * (isZero(row) ? -3 : 3);
                        }
                    } else {
                        // The spread is halved around 75648; for example, 37824 becomes
                        // (37824-75648)*2/4+75648 = 56736.
                        slotY = (151296 * (slot + 1) / (attackFormation[lineIdx][0] + 1) - 75648) * 2 / 4 + 75648;
                    }
                    if (isAvailable(unit)) {
                        updateOffset(unit, slotX, slotY);
                    }
                }
                unit++;
            }
        }
    }

    public static final void resetBall() {
        ballX = 116736;
        ballY = 75520;
        ballHeight = 0;
        ballVelX = 0;
        ballVelY = 0;
        ballVelZ = 0;
    }

    /**
     * Example with ballVelZ 1024 and ballHeight 6400: 1024/384*2=4 and 6400/1408=4, so lagFactor
     * is 8 and the target is 8 velocity steps ahead.
     */
    public static final void projectBallTarget() {
        lagFactor = ballVelZ / 384 * 2 + ballHeight / (ballVelZ + 384);
        targetX = ballX + ballVelX * lagFactor;
        targetY = ballY + ballVelY * lagFactor;
    }

    public static final boolean hasPlayer() {
        if (controlledPlayer != -1) {
            return true;
        }
        return false;
    }

    public static final void computeBallFocus() {
        // Example with the reset ball: 75520>>8=295 gives skew 295000/1414=208, so
        // focusX=50+456+208=714 and focusY=258.
        int skew = (ballY >> 8) * 1000 / 1414;
        focusX = 50 + (ballX >> 8) + skew;
        focusY = 50 + skew;
    }


    /*
     * Runs a ball match and the tournament that surrounds it, with all state held in static fields.
     * Each frame, updateBall moves the ball in 8.8 fixed point and checks for scoring, drawBall and
     * drawScoreboard render it, and updateTimer advances the match clock until onHalfTimeExpired or
     * onTimeExpired ends a period. Between matches, advanceTournament uses resolveMatch and rankTeams to
     * play out the other fixtures and rank the teams, then calls saveGame. The save routines serialize
     * the tournament into a fixed 332-byte buffer, and readRecord and writeRecord keep it in a
     * per-slot RecordStore.
     */

    /**
     * Advances the ball one frame. Positions and velocities are 8.8 fixed point, so a value
     * shifted right by 8 gives whole pixels; ballHeight is the vertical axis. The method returns
     * at once when hasPlayer() is true.
     */
    public static final void updateBall() throws Exception {
        if (hasPlayer()) {
            return;
        }
        ballX += ballVelX;
        ballY += ballVelY;
        ballHeight += ballVelZ;
        // computeBallFocus runs after the position update, so it sees this frame's coordinates.
        computeBallFocus();
        int speedX = Math.abs(ballVelX);
        int speedY = Math.abs(ballVelY);
        int zone;
        // zone is the height in whole pixels. Above 0 the ball is airborne, below 0 it has passed
        // the ground this frame, and 0 means rolling.
        if ((zone = ballHeight >> 8) > 0) {
            // In the air the ball loses 48 horizontal units per frame and gains 384 downward units
            // of ballVelZ, which acts as gravity.
            speedX -= 48;
            speedY -= 48;
            ballVelZ -= 384;
        } else if (zone < 0) {
            // On a bounce the horizontal velocity is deflected by a random share of the vertical
            // speed. For example, with ballVelZ = -2000 and randA = 25, ballVelX changes by
            // -2000*25/50 = -1000.
            int randA = randomRange(-30, 30);
            int randB = randomRange(-30, 30);
            ballVelX += ballVelZ * randA / 50;
            ballVelY += ballVelZ * randB / 50;
            speedX = Math.abs(ballVelX);
            speedY = Math.abs(ballVelY);
            // The bounce halves the vertical speed and reverses it, for example -2000 becomes
            // 1000. Clearing receiverIndex also ends any homing toward a grid point.
            ballVelZ = -(ballVelZ / 2);
            ballHeight = 0;
            receiverIndex = -1;
            if (gameState == 3) {
                fireLocked = true;
            }
        } else {
            // While rolling, a vertical speed under one pixel per frame is zeroed so the ball
            // stops hopping.
            if (Math.abs(ballVelZ >> 8) < 1) {
                ballVelZ = 0;
            }
            // Rolling friction of 1280 per frame is much stronger than the air drag. For example,
            // ballVelX = -1000 becomes speed -280, which is clamped to 0 below.
            speedX -= 1280;
            speedY -= 1280;
        }
        if (speedX < 0) {
            speedX = 0;
        }
        if (speedY < 0) {
            speedY = 0;
        }
        // Friction was applied to magnitudes, so the original sign is restored here; friction can
        // stop the ball but never reverse it.
        ballVelX = ballVelX >= 0 ? speedX : -speedX;
        ballVelY = ballVelY >= 0 ? speedY : -speedY;
        // Homing toward unitData[receiverIndex]. The axis with the larger distance keeps its speed,
        // and the other axis is scaled so the ball travels along the straight line to the point.
        if (receiverIndex != -1) {
            int dx = unitData[receiverIndex][0] - ballX;
            int dy = unitData[receiverIndex][1] - ballY;
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                ballVelY = ballVelX * dy / dx;
            } else {
                ballVelX = ballVelY * dx / dy;
            }
        }
        // State 3 is a shot in flight. kickerIndex / 15 compared with humanSide decides which end
        // line counts: past 233472 on one side or below 0 on the other.
        if (gameState == 3) {
            int hit = 0;
            if (!fireLocked && (kickerIndex / 15 == humanSide && ballX > 233472 || kickerIndex / 15 != humanSide && ballX < 0)) {
                // A score needs the ball between 270 and 320 pixels in Y and higher than 6400 (25
                // pixels) when it crosses. It adds 2 to homeScore or to awayScore, depending on the
                // side.
                if (ballY >> 8 > 270 && ballY >> 8 < 320 && ballHeight > 6400) {
                    if (kickerIndex / 15 == humanSide) {
                        homeScore += 2;
                    } else {
                        awayScore += 2;
                    }
                    hit = 2;
                }
                fireLocked = true;
            }
            // The play ends when the ball stops or leaves a wider margin beyond either end line.
            // It then moves to state 4 and unlocks fireLocked for the next shot.
            if (ballVelX == 0 && ballVelY == 0 || ballX > 268288 || ballX < -34816) {
                prepareNextPlay(3);
                gameState = 4;
                fireLocked = false;
                hit = 1;
                GloftRR08.instance.setMusic(0, 4);
            }
            // In mode 9 a score (hit 2) goes on to the next level, and any other ending (hit 1)
            // replays the same level.
            if (hit > 0 && activeMode == 9) {
                if (hit > 1) {
                    requestNextLevel();
                } else {
                    enterLevel(activeMode);
                    fireLocked = false;
                }
                advanceCountdown = 0;
            }
        }
    }

    /**
     * Draws the ball as two frames at the position that toScreen just converted: frame 8 at ground
     * level, and frame 2 raised by the height in whole pixels.
     */
    public static final void drawBall() {
        if (!hasPlayer()) {
            toScreen(focusX, focusY);
            int screenX = scratchX - viewX + 0;
            int screenY = scratchY - viewY + 0;
            drawSpriteFrame(0, gfx, 8, 0, screenX, screenY, 0, 0, 0);
            drawSpriteFrame(0, gfx, 2, 0, screenX, screenY - (ballHeight >> 8), 0, 0, 0);
        }
    }

    /**
     * Sets the period length in milliseconds: 5 minutes per step of matchLength + 1, and a quarter
     * of that when full is false. For example, matchLength 0 gives 300000, or 75000 for the short
     * period. It also leaves the clock stopped and at zero.
     */
    public static final void startPeriod(boolean full) {
        if (full) {
            timeLimit = (matchLength + 1) * 5 * 60 * 1000;
        } else {
            timeLimit = (matchLength + 1) * 5 * 60 * 1000 / 4;
        }
        clockState = 0;
        periodElapsed = 0;
    }

    /**
     * Adds the frame time only while the state is 1. Frames longer than 500 ms are skipped, so a
     * pause or stall does not eat clock time.
     */
    public static final void updateTimer() {
        switch (clockState) {
            case 1:
                if (elapsedMillis < 500L) {
                    periodElapsed = (int) (periodElapsed + elapsedMillis);
                }
                // The first time elapsed passes half the limit, it is clamped there and the clock
                // stops for the mid-period stop. The return makes sure the end-of-period check
                // cannot also fire on the same frame.
                if (halfStopPending && periodElapsed > timeLimit / 2) {
                    periodElapsed = timeLimit / 2;
                    setTimerState(0);
                    onHalfTimeExpired();
                    halfStopPending = false;
                    return;
                }
                if (periodElapsed > timeLimit) {
                    periodElapsed = timeLimit;
                    setTimerState(0);
                    onTimeExpired();
                }
                break;
            default:
                break;
        }
    }

    public static final void setTimerState(int timerState) {
        clockState = timerState;
    }

    public static final void onHalfTimeExpired() {
        beginHalfTime();
    }

    /**
     * A tie at full time, when resuming is allowed and no extra period has been played, leads to a
     * quarter-length extra period. Any other result ends the match and clears inExtraTime.
     */
    public static final void onTimeExpired() {
        if (extraTimeAllowed && !inExtraTime && homeScore == awayScore) {
            startExtraTime();
            return;
        }
        endMatch();
        inExtraTime = false;
    }

    /**
     * Draws the score and clock HUD inside a full 128x160 clip. The score and team badges appear
     * only when activeMode is -1.
     */
    public static final void drawScoreboard() {
        gfx.setClip(0, 0, 128, 160);
        if (activeMode == -1) {
            // Scores are capped at 99 so they fit the two-digit slots; the cap changes the stored
            // values, not only what is drawn.
            if (homeScore > 99) {
                homeScore = 99;
            }
            if (awayScore > 99) {
                awayScore = 99;
            }
            drawSpritePart(7, gfx, 62, 43, 8, 0, 0, 0);
            drawSpriteText(fontIds[0], gfx, "-", 43, 8, 3, 2);
            drawSpriteText(fontIds[0], gfx, "" + homeScore, 38, 8, 10, 2);
            drawSpriteText(fontIds[0], gfx, "" + awayScore, 49, 8, 6, 2);
            drawSpriteText(fontIds[0], gfx, messages[231 + selectedTeams[0]], 23, 8, 10, 2);
            drawSpriteText(fontIds[0], gfx, messages[231 + selectedTeams[1]], 63, 8, 6, 2);
        }
        int elapsed;
        // Scales real elapsed time to a displayed match clock that always reaches 4800 seconds at
        // the limit. For example, with timeLimit 300000 the factor is 16, so 150000 ms shows
        // 40:00. In the extra period the display is divided by 4, so a 75000 ms limit ends at
        // 20:00.
        int totalSeconds = (elapsed = periodElapsed) * (4800000 / timeLimit) / 1000;
        if (inExtraTime) {
            totalSeconds /= 4;
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String minuteText = "" + minutes;
        String secondText = "" + seconds;
        if (minutes < 10) {
            minuteText = "0" + minutes;
        }
        if (seconds < 10) {
            secondText = "0" + seconds;
        }
        if (activeMode == -1) {
            drawSpritePart(7, gfx, 61, 105, 8, 0, 0, 0);
            drawSpriteText(fontIds[0], gfx, ":", 105, 8, 3, 2);
            drawSpriteText(fontIds[0], gfx, "" + minuteText, 102, 8, 10, 2);
            drawSpriteText(fontIds[0], gfx, "" + secondText, 108, 8, 6, 2);
        }
        gfx.drawRect(3, 141, 60, 11);
        drawSpriteText(fontIds[0], gfx, playerNames[namedPlayer], 33, 146, 3, 2);
        drawSpriteSimple(8, gfx, 2, 1, 155, 0);
    }

    /**
     * Draws the result panel: team names, goals, badges selected by bounds, and the two shot
     * counts.
     */
    public static final void drawTeamInfo() {
        drawSpriteText(fontIds[0], gfx, teamNames[0], 52, 50, 10, 2);
        drawSpriteText(fontIds[0], gfx, teamNames[1], 76, 50, 6, 2);
        drawSpriteText(fontIds[0], gfx, "" + homeScore, 52, 60, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + awayScore, 76, 60, 3, 2);
        drawSpritePart(7, gfx, 22 + selectedTeams[0], 19, 60, 0, 0, 0);
        drawSpritePart(7, gfx, 22 + selectedTeams[1], 94, 60, 0, 0, 0);
        drawSpriteText(fontIds[0], gfx, messages[154], 64, 100, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + homeShots, 34, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, messages[187], 64, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + awayShots, 94, 80, 3, 2);
    }

    /**
     * Ends the first half. It sets state 5 and resets all 30 units (indices 0..29) with the same
     * setDestination and setState values that endMatch uses.
     */
    public static final void beginHalfTime() {
        GloftRR08.instance.setMusic(0, 4);
        gameState = 5;
        inTackle = false;
        for (int i = 0; i < 30; i++) {
            setDestination(i, 0, 25);
            setState(i, 1);
        }
    }

    /**
     * currentKey holds the last key here. Key 0 resumes play after the stop by rebuilding the
     * level, restarting the clock and returning to state 0.
     */
    public static final void handleHalfTimeInput() {
        updateUnits();
        switch (currentKey) {
            case 0:
                setupKickOff(false);
                setTimerState(1);
                gameState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the quarter-length extra period. halfStopPending is set again, so the halfway stop also
     * applies inside it.
     */
    public static final void startExtraTime() {
        startPeriod(false);
        inExtraTime = true;
        gameState = 6;
        halfStopPending = true;
    }

    /**
     * Moves the tournament forward after a match and saves after each step. While matchIndex is
     * inside the group stage, it resolves fixtures until the next fixture whose first pairing
     * starts at position 0, which is the player's team. After that, it runs knockout rounds.
     */
    public static final void advanceTournament() {
        if (matchIndex < getGroupMatchCount()) {
            do {
                resolveMatch(activeCup, matchIndex);
                standings = rankTeams();
                ++matchIndex;
            } while (matchIndex < getGroupMatchCount() && fixtureSchedules[activeCup][matchIndex % fixtureSchedules[activeCup].length][0] != 0);
            // At the end of the group stage, cupOutcome becomes 1 unless the player's team
            // (selectedTeams[0]) ranks within the top qualifierCount of standings. If it does, the knockout
            // board is set up when knockoutSize > 0 and cupOutcome stays 0.
            if (matchIndex == getGroupMatchCount()) {
                cupOutcome = 1;
                for (int i = 0; i < qualifierCount; i++) {
                    if (standings[i] != selectedTeams[0]) continue;
                    if (knockoutSize > 0) {
                        seedBracket();
                    }
                    cupOutcome = 0;
                    break;
                }
            }
            saveGame();
            return;
        }
        if (cupOutcome == 0) {
            // Knockout round number. knockoutSize >> round teams remain, for example 8, 4, 2, and
            // rounds continue while more than one team is left.
            int round = matchIndex - getGroupMatchCount();
            int teamsLeft;
            if ((teamsLeft = knockoutSize / (1 << round)) > 1) {
                advanceRound(round);
                ++matchIndex;
                // If the player's team is not the first entry of the next round's row, cupOutcome
                // becomes 2.
                if (knockoutBracket[round + 1][0] != selectedTeams[0]) {
                    cupOutcome = 2;
                }
                saveGame();
            }
        }
    }

    public static final void endMatch() {
        GloftRR08.instance.setMusic(0, 4);
        if (matchType == 1) {
            advanceTournament();
        }
        gameState = 6;
        inTackle = false;
        for (int i = 0; i < 30; i++) {
            setDestination(i, 0, 25);
            setState(i, 1);
        }
    }

    /**
     * Key 0 after full time replays the level when the extra period ended level. Otherwise it
     * clears the soft keys and sets appState to 35.
     */
    public static final void handleFullTimeInput() {
        updateUnits();
        switch (currentKey) {
            case 0:
                if (inExtraTime && homeScore == awayScore) {
                    setupKickOff(true);
                    gameState = 0;
                    return;
                }
                setSoftLabels(-1, -1);
                appState = 35;
                break;
            default:
                break;
        }
    }

    /**
     * Compares digit keys 0..9 with cheatCode one at a time. A wrong digit resets progress to the
     * start without rechecking that digit, and the full sequence toggles cheatEnabled.
     */
    public static final void checkCheatCode() {
        if (currentKey >= 0 && currentKey <= 9) {
            if (cheatCode[cheatIndex] == currentKey) {
                ++cheatIndex;
                if (cheatIndex >= cheatCode.length) {
                    cheatEnabled = !cheatEnabled;
                    System.out.println("Lina:::::Activated::::::::::::::::::::::::::::::;cheat");
                    cheatIndex = 0;
                    return;
                }
            } else {
                cheatIndex = 0;
            }
        }
    }

    /**
     * With cheats on, key 0 jumps the clock to the halfway point or the end of the period. Keys 1
     * and 3 move unit 0 or unit 15, the first of each group of 15, to a fixed target with state
     * 2048.
     */
    public static final void applyCheat() {
        if (cheatEnabled) {
            switch (currentKey) {
                case 0:
                    if (halfStopPending) {
                        periodElapsed = timeLimit / 2;
                        return;
                    }
                    periodElapsed = timeLimit;
                    break;
                case 1:
                    controlledPlayer = 0;
                    placeUnit(controlledPlayer, 250880, 75648);
                    setState(controlledPlayer, 2048);
                    return;
                case 3:
                    controlledPlayer = 15;
                    placeUnit(controlledPlayer, -17408, 75648);
                    setState(controlledPlayer, 2048);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Layout: 14 header bytes, then 26 rows of 9 stats, then cupTeams, then knockoutBracket. It must
     * stay in step with unpackSaveData. Header values are stored as signed bytes, so anything
     * above 127 reads back negative.
     */
    public static final void packSaveData() {
        int pos = 0;
        byte[] buffer = saveBuffer;
        int index = pos;
        pos = index + 1;
        buffer[index] = (byte) (cupStarted[activeCup] ? 1 : 0);
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) activeCup;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) selectedTeams[0];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) cupDifficulty;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) cupMatchLength;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) (cupExtraTime ? 1 : 0);
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) (savedVibrate ? 1 : 0);
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) matchIndex;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) cupOutcome;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) cupTeamCount;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) tableSize;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) qualifierCount;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) legCount;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) knockoutSize;
        // Each stat takes one byte except column 5, which takes two bytes, low byte first. That
        // makes 26*10 = 260 bytes, and other columns above 255 lose their high bits.
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 9; col++) {
                saveBuffer[pos++] = (byte) (teamStats[row][col] & 0xFF);
                if (col != 5) continue;
                saveBuffer[pos++] = (byte) (teamStats[row][col] >> 8 & 0xFF);
            }
        }
        for (int k = 0; k < cupTeams.length; k++) {
            saveBuffer[pos++] = cupTeams[k];
        }
        for (int row = 0; row < knockoutBracket.length; row++) {
            for (int col = 0; col < knockoutBracket[row].length; col++) {
                saveBuffer[pos++] = knockoutBracket[row][col];
            }
        }
    }

    /**
     * Reads the layout written by packSaveData. It stops after the first byte when the slot is
     * empty, which is how a slot cleared by clearSave is recognized.
     */
    public static final void unpackSaveData(int slot) {
        int pos = 0;
        byte[] buffer = saveBuffer;
        int index = pos;
        pos = index + 1;
        cupStarted[slot] = buffer[index] == 1;
        if (!cupStarted[slot]) {
            return;
        }
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        activeCup = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        selectedTeams[0] = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cupDifficulty = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cupMatchLength = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cupExtraTime = buffer[index] == 1;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        savedVibrate = buffer[index] == 1;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        matchIndex = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cupOutcome = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cupTeamCount = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        tableSize = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        qualifierCount = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        legCount = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        knockoutSize = buffer[index];
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 9; col++) {
                teamStats[row][col] = saveBuffer[pos++] & 0xFF;
                if (col != 5) continue;
                int[] stats = teamStats[row];
                stats[col] = stats[col] | (saveBuffer[pos++] & 0xFF) << 8;
            }
        }
        // The cupTeams length comes from cupTeamLists of the restored activeCup, and the
        // knockoutBracket size comes from the restored knockoutSize. Both must be read before these
        // arrays are sized. For example, knockoutSize 8 gives a 4x8 array, or 32 bytes.
        cupTeams = new byte[cupTeamLists[activeCup].length];
        for (int k = 0; k < cupTeams.length; k++) {
            cupTeams[k] = saveBuffer[pos++];
        }
        knockoutBracket = new byte[knockoutSize / 2][knockoutSize];
        for (int row = 0; row < knockoutBracket.length; row++) {
            for (int col = 0; col < knockoutBracket[row].length; col++) {
                knockoutBracket[row][col] = saveBuffer[pos++];
            }
        }
        // The ranking is rebuilt from the restored stats rather than stored.
        standings = rankTeams();
    }

    /**
     * The slot is marked empty first, so a missing record or a failed read leaves it empty. A
     * negative slot is ignored.
     */
    public static final void loadGame(int slot) {
        if (slot < 0) {
            return;
        }
        cupStarted[slot] = false;
        saveBuffer = new byte[332];
        // readRecord copies into the buffer, which is fixed at 332 bytes. The packed data is 274 +
        // cupTeams.length + knockoutBracket bytes and must fit inside it.
        if (GameCanvas.readRecord(saveBuffer, slot)) {
            GameCanvas.unpackSaveData(slot);
        }
        saveBuffer = null;
    }

    /**
     * Saves the active tournament into the slot numbered activeCup and marks that slot as
     * used.
     */
    public static final void saveGame() {
        saveBuffer = new byte[332];
        cupStarted[activeCup] = true;
        GameCanvas.packSaveData();
        GameCanvas.writeRecord(saveBuffer, activeCup);
        saveBuffer = null;
    }

    /**
     * Writes a full-size record whose first byte is 0, so a later load sees the slot as empty.
     */
    public static final void clearSave(int slot) {
        cupStarted[slot] = false;
        saveBuffer = new byte[332];
        saveBuffer[0] = 0;
        GameCanvas.writeRecord(saveBuffer, slot);
        saveBuffer = null;
    }

    /**
     * Settings live in record store 5, apart from the tournament slots, as four single bytes.
     */
    public static final void saveSettings() {
        settingsBuffer = new byte[4];
        settingsBuffer[0] = gameLoaded ? (byte) 1 : (byte) 0;
        settingsBuffer[1] = (byte) difficultyOption;
        settingsBuffer[2] = (byte) (extraTimeOption ? 1 : 0);
        settingsBuffer[3] = (byte) matchLengthOption;
        GameCanvas.writeRecord(settingsBuffer, 5);
        settingsBuffer = null;
    }

    public static final void loadSettings() {
        settingsBuffer = new byte[4];
        if (GameCanvas.readRecord(settingsBuffer, 5)) {
            gameLoaded = settingsBuffer[0] == 1;
            difficultyOption = settingsBuffer[1];
            // The loaded difficulty is also copied into optionBits[1].
            optionBits[1] = (byte) difficultyOption;
            extraTimeOption = settingsBuffer[2] == 1;
            matchLengthOption = settingsBuffer[3];
        }
        settingsBuffer = null;
    }

    /**
     * Each slot is its own record store named "s" plus the slot number, created if it is missing;
     * data is always in record 1. Any exception is printed and the method returns false, so
     * callers treat it like an empty slot.
     */
    public static final boolean readRecord(byte[] buf, int slot) {
        boolean found = false;
        try {
            recordStore = RecordStore.openRecordStore("s" + slot, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, buf, 0);
                found = true;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise, so a store never holds more than
     * one record through this path. Exceptions are printed and otherwise ignored.
     */
    public static final void writeRecord(byte[] buf, int slot) {
        try {
            recordStore = RecordStore.openRecordStore("s" + slot, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, buf.length);
            } else {
                recordStore.addRecord(buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception closeError) {
            }
        }
    }

    /**
     * Starts a new tournament in the given slot. It copies the current settings and sets the size
     * of the table per record type (0..4), then builds the team order.
     */
    public static final void initSlot(int cup) {
        activeCup = cup;
        cupDifficulty = difficultyOption;
        cupMatchLength = matchLengthOption;
        cupExtraTime = extraTimeOption;
        matchIndex = 0;
        cupOutcome = 0;
        switch (cup) {
            case 0: {
                cupTeamCount = 16;
                tableSize = 4;
                qualifierCount = 2;
                legCount = 1;
                knockoutSize = 8;
                break;
            }
            case 1: {
                cupTeamCount = 6;
                tableSize = 6;
                qualifierCount = 1;
                legCount = 1;
                knockoutSize = 0;
                break;
            }
            case 2: {
                cupTeamCount = 3;
                tableSize = 3;
                qualifierCount = 1;
                legCount = 3;
                knockoutSize = 0;
                break;
            }
            case 3: {
                cupTeamCount = 10;
                tableSize = 10;
                qualifierCount = 8;
                legCount = 2;
                knockoutSize = 8;
                break;
            }
            case 4: {
                cupTeamCount = 10;
                tableSize = 10;
                qualifierCount = 8;
                legCount = 2;
                knockoutSize = 8;
                break;
            }
        }
        teamStats = new int[26][9];
        cupTeams = new byte[cupTeamLists[activeCup].length];
        System.arraycopy(cupTeamLists[activeCup], 0, cupTeams, 0, cupTeams.length);
        // Moves the player's team (selectedTeams[0]) to index 0, which is the position that resolveMatch
        // treats as the player.
        for (int i = 0; i < cupTeams.length; i++) {
            if (cupTeams[i] != selectedTeams[0]) continue;
            cupTeams[i] = cupTeams[0];
            cupTeams[0] = (byte) selectedTeams[0];
            break;
        }
        // Shuffles indices 1 and up by swapping each with a random position of at least 1, so
        // index 0 keeps the player.
        for (int i = 1; i < cupTeams.length; i++) {
            byte swapIndex = (byte) GameCanvas.randomRange(1, cupTeams.length - 1);
            byte swapValue = cupTeams[swapIndex];
            cupTeams[swapIndex] = cupTeams[i];
            cupTeams[i] = swapValue;
        }
        standings = rankTeams();
        // One row per knockout round, half of knockoutSize, with one column per team. For records
        // with knockoutSize 0 the array is empty.
        knockoutBracket = new byte[knockoutSize / 2][knockoutSize];
    }

    /**
     * Simulates a team's result for a match: stats[7] is drawn first, stats[8] is at most
     * stats[7], and stats[5] = 5*stats[7] + 2*stats[8]. For example, 3 and 1 give 17.
     */
    public static final void assignRandomStats(int[] stats) {
        stats[7] = GameCanvas.randomRange(0, 8);
        stats[8] = GameCanvas.randomRange(0, stats[7]);
        stats[5] = stats[7] * 5 + stats[8] * 2;
    }

    /**
     * Plays every pairing in one fixture. When the pairing's first position is 0, the live match's
     * shots and scores are used; otherwise both teams are simulated. Then the table is updated
     * from the stats[5] values.
     */
    public static final void resolveMatch(int table, int matchRound) {
        byte[] fixture = fixtureSchedules[table][matchRound % fixtureSchedules[activeCup].length];
        int pairCount = tableSize / 2;
        for (int p = 0; p < pairCount; p++) {
            int[] first = teamStats[cupTeams[fixture[p * 2]]];
            int[] second = teamStats[cupTeams[fixture[p * 2 + 1]]];
            if (fixture[p * 2] == 0) {
                first[7] = homeShots;
                first[5] = homeScore;
                second[7] = awayShots;
                second[5] = awayScore;
            } else {
                GameCanvas.assignRandomStats(first);
                GameCanvas.assignRandomStats(second);
            }
            // A draw adds 1 to column 2 and pointsTable[table][1] to column 0 for both teams.
            if (first[5] == second[5]) {
                first[2]++;
                first[0] += pointsTable[table][1];
                second[2]++;
                second[0] += pointsTable[table][1];
                continue;
            }
            int[] winner;
            int[] loser;
            if (second[5] > first[5]) {
                loser = first;
                winner = second;
            } else {
                winner = first;
                loser = second;
            }
            // The winner adds 1 to column 1 and pointsTable[table][0] to column 0. It also gets the
            // column 4 bonus when its stats[7] is at least 4 or the loser's stats[5] is 7 or less.
            // The loser adds 1 to column 3 and pointsTable[table][2].
            winner[1]++;
            winner[0] += pointsTable[table][0];
            if (winner[7] >= 4 || loser[5] <= 7) {
                winner[4] += pointsTable[table][3];
            }
            loser[3]++;
            loser[0] += pointsTable[table][2];
        }
    }

    /**
     * Returns a new array holding the first tableSize team ids, sorted by column 0 of teamStats
     * with the highest first. It swaps whenever a later team has strictly more, so teams with
     * equal points may change places.
     */
    public static final byte[] rankTeams() {
        byte[] ranking = new byte[tableSize];
        System.arraycopy(cupTeams, 0, ranking, 0, tableSize);
        for (int i = 0; i < tableSize; i++) {
            for (int j = i + 1; j < tableSize; j++) {
                if (teamStats[ranking[i]][0] >= teamStats[ranking[j]][0]) continue;
                byte tmp = ranking[i];
                ranking[i] = ranking[j];
                ranking[j] = tmp;
            }
        }
        return ranking;
    }


    /*
     * Builds and draws the game's menu screens and the knockout bracket shown between matches. Each
     * screen is a row of menuTable chosen by menuId: column 4 gives its first row in itemTable and
     * column 5 its item count, and currentItem is an absolute itemTable row. handleInput and setScreen
     * change this shared static state and set menuDirty, and paintScreen redraws from it onto the shared
     * gfx. seedBracket seeds round 0 of knockoutBracket, advanceRound fills each later round from the one
     * before, and paintScreen lists the pairings.
     */
    
	
	/** Fills the first round of the bracket. */
	public static final void seedBracket() {
    	// Records 3 and 4 seed the whole first round from standings, while others take cupTeams
    	// starting at tableSize and place only two standings entries.
    	if (activeCup == 3 || activeCup == 4) {
			for (byte i = 0; i < knockoutSize; i++)
			{
				knockoutBracket[0][i] = standings[i];
				// The entry equal to selectedTeams[0] is swapped into slot 0, so that side always plays
				// pairing 0, the pairing advanceRound scores from the live match.
				if (knockoutBracket[0][i] == selectedTeams[0])
				{
					knockoutBracket[0][i] = knockoutBracket[0][0];
					knockoutBracket[0][0] = (byte) selectedTeams[0];
				}
				// Later rounds are cleared to -1; for knockoutSize 8 this clears rounds 1 to 3, the
				// deepest one that advanceRound(2) writes.
				for (byte j = 1; j < knockoutSize / 2; j++)
					knockoutBracket[j][i] = -1;
			}
    	} else {
			for (byte i = 0; i < knockoutSize; i++)
			{
				knockoutBracket[0][i] = cupTeams[i + tableSize];
				for (byte j = 1; j < knockoutSize / 2; j++)
					knockoutBracket[j][i] = -1;
			} 
			// Slots 0 and 2 lie in different pairings (0-1 and 2-3), so the two standings entries
			// cannot meet in the first round.
			knockoutBracket[0][0] = standings[0];
			knockoutBracket[0][2] = standings[1];
			// Only standings[1] is checked, so selectedTeams[0] is assumed to be one of the first two
			// standings entries.
			if (standings[1] == selectedTeams[0]) {
				knockoutBracket[0][0] = standings[1];
				knockoutBracket[0][2] = standings[0];
			}
    	}
	}
	

	/** Puts the winner of each pairing of the given round into the next round. */
	public static final void advanceRound(int round) {
		// Round r holds knockoutSize >> r entries and so has knockoutSize / (2 << r) pairings; for
		// knockoutSize 8, round 0 has 4 pairings and round 2 has 1.
		for (int b = 0, pairCount = knockoutSize / (2 << round); b < pairCount; b++)
			{
				int[] firstStats = teamStats[knockoutBracket[round][b * 2]];
				int[] secondStats = teamStats[knockoutBracket[round][b * 2 + 1]];
				// Pairing 0 takes the shot and score totals of the match just played; every other
				// pairing gets values from assignRandomStats.
				if (b == 0)
				{
					firstStats[7] = homeShots;
					firstStats[5] = homeScore;
					secondStats[7] = awayShots;
					secondStats[5] = awayScore;
				}
				else
				{
					assignRandomStats(firstStats);
					assignRandomStats(secondStats);
				}
				// Column 5 decides the winner, and a tie goes to the first entry; scores 2 and 2
				// advance slot b * 2.
				knockoutBracket[round + 1][b] = (firstStats[5] >= secondStats[5]) ? knockoutBracket[round][b * 2] : knockoutBracket[round][b * 2 + 1];
			}
	}
	
	public static final int getGroupMatchCount()
	{
		// Number of matches before the knockout stage; paintScreen treats matchIndex at or past
		// this value as bracket rounds.
		return fixtureSchedules[activeCup].length * legCount;
	}


	/** Handles a key on the current menu screen: moves the cursor or changes the focused option. */
	public static final void handleInput(int keyCode) 
	{
		menuDirty = true;
		// Columns 11 onward of an item row hold, per key code, the target item relative to the
		// screen's first item, or -1 when that key does not navigate.
		int nextIndex = itemTable[currentItem][11 + keyCode];
        // Without the full version, item 6 is not drawn, so moving from item 5 or 7 is shifted by
        // one to step over it.
        if (!Settings.fullVersion) {
	        if (currentItem == 5 && keyCode == 1)
	        	nextIndex++;
	        else if (currentItem == 7 && keyCode == 0)
	        	nextIndex--;
        }
		// The marquee restarts at -20 so the new description enters partly visible.
		if (nextIndex != -1) { currentItem = menuTable[menuId][4] + nextIndex; marqueeX = -20; return; }
		if (menuId == 6) {
			if (currentItem == menuTable[menuId][4]) {
				// On screen 6 the three items edit extraTimeOption, difficultyOption and matchLengthOption; a
				// non-navigating key on any of them triggers saveSettings.
				extraTimeOption = (cycleValue(keyCode, extraTimeOption ? 1 : 0, 2) == 1);
			}
			else if (currentItem == menuTable[menuId][4] + 1) {
				difficultyOption = cycleValue(keyCode, difficultyOption, 5);
				optionBits[1] = (byte) difficultyOption;
			}
			else if (currentItem == menuTable[menuId][4] + 2) {
				matchLengthOption = cycleValue(keyCode, matchLengthOption, 4);
			} 
			saveSettings();
			}
			else if (menuId == 11) {
			for(int i = 0; i < 2; i++)
			{
				if (currentItem == menuTable[menuId][4] + i)
				{
					optionBits[i] = (byte) cycleValue(keyCode, optionBits[i], (i == 1 ? 5 : 2));
					// Column 8 is the value label: message 82 + level for the level option, and 14
					// or 15 for the toggle.
					itemTable[menuTable[menuId][4] + i][8] = (short) (i == 1 ? (82 + optionBits[i]) : (optionBits[i] == 1 ? 14 : 15));
				}
				// soundOn and difficultyOption are refreshed from optionBits on every key, even when the
				// cursor is on the other option.
				if (i == 0)
				soundOn = optionBits[0] == 1;
				else
				{
				difficultyOption = optionBits[1];
				saveSettings();
				} 
			}
			} else if (menuId == 12 || menuId == 16) 
			{
				pageCount = (menuId == 12 ? 3 : 3);
				// Pages run from 0 to pageCount - 1, and a key at either end leaves the page
				// unchanged.
				if (pageIndex < pageCount - 1 && keyCode == 3) { pageIndex++; return; }
				if (pageIndex > 0 && keyCode == Canvas.LEFT) { pageIndex--; return; }
			}
    }
    
	/** Steps a value down (key 2) or up (key 3), wrapping around within maxValue. */
	public static final int cycleValue(int keyCode, int value, int maxValue) 
	{
		// Canvas.LEFT is 2; with maxValue 5, value 0 goes to 4 and value 4 with key 3 goes to 0,
		// and any other key returns value unchanged.
		if (keyCode == Canvas.LEFT)
			value = (value - 1 + maxValue) % maxValue;
		else if (keyCode == 3)
			value = (++value) % maxValue;
		return value;
	}
	
	/** Switches to another menu screen and puts the cursor on the given item. */
	public static final void setScreen(int newMenu, int position) 
{
	menuDirty = true;
	pairingScrollY = 0;
	focusIndex = 0;
		// Screens listed in teamScreens remember the cursor's offset in savedCursor before
		// leaving, and screen 6 later restores it through column 12.
		for(int a = 0; a < teamScreens.length; a++)
	if (menuId  == teamScreens[a])
		savedCursor = (currentItem - menuTable[menuId][4]);
	menuId = newMenu;
	currentItem = menuTable[menuId][4] + position;
	if (menuId == 5 || menuId == 6)
	{
		if (menuId == 6)
		{
	// With selectedCup at -1, column 6 of the three option items is set to 1, and to 0 otherwise.
	menuTable[menuId][11] = teamScreens[selectedCup + 1];
				for(int w = 0; w < 3; w++)
				itemTable[menuTable[menuId][4] + w][6] = (short) (selectedCup == -1 ? 1 : 0);
		}
		menuTable[menuId][12] = (short) (menuId == 5 ? selectedTeams[0] : savedCursor);
		return;
	}
	else if (menuId == 10)
	{
	// Column 12 becomes 2 for selectedCup 3 or 4 and 1 otherwise.
	menuTable[10][12] = (short)(selectedCup == 3 || selectedCup == 4 ? 2 : 1);	
	return;
	} 
else if(menuId == 28)
{
	// Screen 28 picks its label from cupOutcome while entries remain, and otherwise from whether
	// selectedTeams[0] equals standings[0].
	itemTable[menuTable[28][4]][8] = ( knockoutSize > 0 ? (short) (cupOutcome == 1 ? 63 : (cupOutcome == 2 ? 64 : 65)) : (short) (selectedTeams[0] == standings[0] ? 65 : 63));
	itemTable[menuTable[28][4]][10] = (cupOutcome == 0 ? (short) 87 : 53);
} 
}
	
	public static final void showStartScreen()
	{
		// appState 34 makes paintScreen clear both soft labels; 39 is stored here for code
		// elsewhere.
		appState = 39;
		menuDirty = true;
		setScreen(2, 0);
	}

	/** Draws the active menu screen: title, background frame, and visible command items */
	public static final void paintScreen() 
	{
		if (menuId != 1 && menuId != 7 && menuId != 0 && menuId != 23 && !menuDirty)
			return;
		boolean wait = false;
		// Screen 2 keeps menuDirty set so it repaints every frame for its blinking and scrolling item
		// 6.
		if (menuId != 2)
			menuDirty = false;
		// Once every listed match is played, screen 10 uses background frame 10 and draws only its
		// first item.
		boolean tournamentOver = (menuId == 10) && (matchIndex >= getGroupMatchCount());
			
			// Background
			if (menuTable[menuId][3] != -1) 
			{
			if (menuId != 15 && menuId !=16 && menuId != 17 && menuId != 18)
			{
				setSpritePalette(13, 1);
				drawSpritePart(13, gfx, 0, 0, 0, 0, 0, 0);
			}
			drawSpritePart(7, gfx, (tournamentOver ? 10 : menuTable[menuId][3]), 0, 0, 0, 0, 0);
			}
			
			// Title text
			if (menuTable[menuId][0] != -1)
			drawSpriteText(fontIds[(menuTable[menuId][13])], gfx, messages[(menuId != 6 && menuId != 10 && menuId != 28 ? menuTable[menuId][0] : textIndexes[selectedCup + 1])], menuTable[menuId][1], menuTable[menuId][2], (2 | (pauseMenuOpen ? 1 : 8)), 2);
			
			// Item slots and highlight box to mark the current position
			for(int g = menuTable[menuId][4]; g < menuTable[menuId][4] + (tournamentOver ? 1 : menuTable[menuId][5]); g++)
			{
				 if (!Settings.fullVersion && g == 6) 
					continue;
					
				// On these grid screens only the page of eight items holding the cursor is drawn
				// (screens 20 and 22 draw all); with first item 40 and cursor 51, offset 11 is
				// page 1, so items 48 to 55 are drawn.
				if(menuId == 4 || menuId == 5 || menuId == 9 || menuId == 20 || menuId == 22 || menuId == 25 || menuId == 27) 
				{
					if((menuId != 20 && menuId != 22) && (g - menuTable[menuId][4]) / 8 != (currentItem - menuTable[menuId][4]) / 8)
						continue;
					else {
						itemTable[g][0] = -1;
						itemTable[currentItem][0] = (short) (menuId == 5 ? 71 : 69);
						// The selection is published in bounds while drawing; screens 20, 22, 25
						// and 27 map the offset through cupTeamLists, and others use the raw offset.
						selectedTeams[menuId == 5 ? 1 : 0] = ((menuId == 20 || menuId == 22 || menuId == 25 || menuId == 27) ? cupTeamLists[selectedCup][(currentItem - menuTable[menuId][4])] : (currentItem - menuTable[menuId][4]));
					}
				}
				// Without the full version, items after 6 on screen 2 use the position of the item
				// before them, closing the gap left by the skipped item 6.
				if(itemTable[g][3] != -1)
				drawSpritePart(7, gfx, itemTable[g][3], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][4], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][5], 0, 0, 0);
				if(currentItem == g && menuTable[menuId][8] != -1) 
					drawSpritePart(7, gfx, menuTable[menuId][8], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][4], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][5], 0, 0, 0);
				if(itemTable[g][0] != -1) 
				{
				int offset2 = 0;
				if (currentItem == g)
				{
				if (menuId == 2 || menuId == 0)
				offset2 = -10;
				else if (menuId == 7 || menuId == 8 || menuId == 19 || menuId == 21 || menuId == 23 || menuId == 24 || menuId == 26)
				offset2 = 5;
				}
				if (g == 6)
				{
				setSpritePalette(fontIds[menuTable[menuId][9]], 1);
				if (!gameLoaded)
				{
				// With gameLoaded false, backImage is drawn on four of every five blinkClock
				// ticks, so it flickers.
				if (blinkClock % 5 != 0)
				{
				gfx.drawImage(backImage, 6, 68, 0);
				}
				}
				measureSpriteText(fontIds[0], messages[itemTable[g][0]], 0);
				// A label measuring over 85 is scrolled: labelScroll runs between 0 and the measure
				// minus 65, reversing at each end, drawn inside a clip 86 pixels wide.
				if (getTextWidth(fontIds[0]) > 85)
				{
				if (labelScroll == 0 || labelScroll == getTextWidth(fontIds[0]) - 65)
					labelScrollDir = -labelScrollDir;
				if (labelScrollDir > 0)
				++labelScroll;
				else
				--labelScroll;
				gfx.setClip(40, 70, 86, 13);
				drawSpriteText(fontIds[menuTable[menuId][9]], gfx, messages[itemTable[g][0]], -10 + labelScroll + itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][1], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][2], menuTable[menuId][10], 2);	
				}
				else
				drawSpriteText(fontIds[menuTable[menuId][9]], gfx, messages[itemTable[g][0]], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][1] + offset2, itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][2], menuTable[menuId][10], 2);
				// The clip is reset to the full 128 x 160 screen so that later drawing is not cut
				// off.
				gfx.setClip(0, 0, 128, 160);
				setSpritePalette(fontIds[menuTable[menuId][9]], 0);
				}
				else
				drawSpriteText(fontIds[menuTable[menuId][9]], gfx, messages[itemTable[g][0]], itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][1] + offset2, itemTable[!Settings.fullVersion && g > 6 && menuId == 2 ? g - 1 : g][2], menuTable[menuId][10], 2);
				}
				// On screen 1 the value labels show only while blinkClock % 8 is below 5, five
				// ticks out of eight.
				if(itemTable[g][8] != -1 && ( menuId != 1 || (menuId == 1 && (blinkClock % 8 < 5)))) 
				{
				// Value labels are rebuilt from the current settings before each draw, so changes
				// made elsewhere appear without touching itemTable.
				if (menuId == 11 || menuId == 15)
				itemTable[menuTable[menuId][4] + (menuId == 15 ? 1 : 0)][8] = (short)(soundOn ? 14 : 15);
				if (pageIndex < 0 && (menuId == 12 || menuId == 16))
				pageIndex = 0;
				if (menuId == 11 || menuId == 6)
				itemTable[menuTable[menuId][4] + 1][8] = (short)(82 + difficultyOption);
				if (menuId == 6)
				{
					itemTable[menuTable[menuId][4] + 0][8] = (short) (extraTimeOption ? 12 : 13);
				itemTable[menuTable[menuId][4] + 2][8] = (short) (87 + matchLengthOption);
				}
		// On screens 12, 13 and 16, pageIndex picks one of consecutive messages as the current
		// page.
		drawText(gfx, messages[itemTable[g][8] + ((menuId == 12 || menuId == 13 || menuId == 16) ? pageIndex : 0)], itemTable[g][9], itemTable[g][10], (menuId == 10 ? 24 : 3));
				 if (menuId == 6 || menuId == 11 || menuId == 12 || menuId == 16) 
			{
				int arrowOffset = (menuId == 11 ? 24 : (menuId == 12 || menuId == 16) ? 59 : 24);
			// Frames 49 and 50 are the left and right arrows; on paged screens the left one is
			// hidden on page 0 and the right one on page 2.
			if ((!(menuId == 12 || menuId == 16)) || (pageIndex != 0)) {
			drawSpritePart(7, gfx, 49, 
				itemTable[g][9] - arrowOffset, 
				itemTable[g][10], 
				0, 0, 0);
			}
			if ((!(menuId == 12 || menuId == 16)) || (pageIndex != 2)) {
			drawSpritePart(7, gfx, 50, 
				itemTable[g][9] + arrowOffset,    
				itemTable[g][10], 
				0, 0, 0);
			}
			}
				
			}
					}
			// Screen-specific content
			if(menuId == 3 || menuId == 4 || menuId == 5 || menuId == 9 || menuId == 20 || menuId == 22 || menuId == 25 || menuId == 27) 
			{
			 for (int a = 0; a < ((menuId == 9 || menuId == 20 || menuId == 22 || menuId == 25 || menuId == 27) ? 1 : 2); a++) 
			 {
				// Screen 3 draws the sides 12 pixels higher; the grid screens show both sides, and
				// screens 9, 20, 22, 25 and 27 show only selectedTeams[0].
				int y = (85), badgeY = (74);
				if (menuId == 3)
				{
				y-=12;
				badgeY-=12;
				}
				drawSpriteText(fontIds[(2)], gfx, messages[231 + selectedTeams[a]], (a == 0 ? 10 : 118), y, 16 | (a == 0 ? Graphics.LEFT : Graphics.RIGHT), 2);
				drawSpritePart(7, gfx, (22 + selectedTeams[a]), (a == 0 ? 4 : 108), (badgeY), 0, 0, 0);
			}
			 if (menuId == 4 || menuId == 5 || menuId == 9 || menuId == 20 || menuId == 22 || menuId == 25 || menuId == 27) 
			 {
			drawSpriteText(fontIds[0], gfx, messages[67], 127, 13, 24, 2);
			int shownTeam = selectedTeams[(menuId == 5 ? 1 : 0)];
			// Six fields of the shown entry are scaled by 18 / 100, so a field of 100 gives a
			// radius of 18 pixels around centre (64, 50).
			int s0 = (readPackedField(shownTeam,10) * 18) / 100;
			int s1 = (readPackedField(shownTeam,13) * 18) / 100;
			int s2 = (readPackedField(shownTeam,11) * 18) / 100;
			int s3 = (readPackedField(shownTeam,12) * 18) / 100;
			int s4 = (readPackedField(shownTeam,14) * 18) / 100;
			int s5 = (readPackedField(shownTeam,15) * 18) / 100;

			chartPoints[0][0] = 64;
			chartPoints[0][1] = 50 - ((s0));
			// 222/256 and 128/256 split a radius into x and y parts for the slanted axes; radius
			// 18 gives 3996 >> 8 = 15 across and 2304 >> 8 = 9 up.
			chartPoints[1][0] = 64 - (222*((s3))>>8);
			chartPoints[1][1] = 50 - (128*((s3))>>8);
			
			chartPoints[2][0] = 64 - (222*((s5))>>8);
			chartPoints[2][1] = 50 + (128*((s5))>>8);
			chartPoints[3][0] = 64;
			chartPoints[3][1] = 50 + ((s2));  
			
			chartPoints[4][0] = 64 + (222*((s4))>>8);
			chartPoints[4][1] = 50 + (128*((s4))>>8);
			
			chartPoints[5][0] = 64 + (222*((s1))>>8);
			chartPoints[5][1] = 50 - (128*((s1))>>8); 
			
			chartPoints[6][0] = chartPoints[0][0];
			chartPoints[6][1] = chartPoints[0][1]; 
			gfx.setColor(0x0000FF00);
			 for (int a = 0; a < 6; a++)
			{
				// lineLabels holds four bytes per axis: the message index, x, y and anchor.
				drawSpriteText(fontIds[0], gfx, messages[lineLabels[(a << 2)]], lineLabels[(a << 2) + 1], lineLabels[(a << 2) + 2], lineLabels[(a << 2) + 3], 2);
				gfx.drawLine(chartPoints[a][0], chartPoints[a][1], chartPoints[a + 1][0], chartPoints[a + 1][1]);
			}
			 }
			 }
			 else if (menuId == 6) {
			drawSpriteText(fontIds[0], gfx, messages[68], 127, 13, 24, 2);
			 }
			 else if (menuId == 7 || menuId == 23) {
				 // Each item on screens 7 and 23 has its own description, starting at message 101
				 // or 104.
				 int msg = (menuId == 7 ? 101 : 104) + currentItem - menuTable[menuId][4];
				 
				measureSpriteText(fontIds[0], messages[msg], 2);
				if (getTextWidth(fontIds[0]) > 84)
				{
				marqueeX++;
				// The test holds once marqueeX exceeds the measure, when the text has left the
				// clip; it then restarts at -84, which is 44 + 84 = 128, the right screen edge.
				if (44 - marqueeX + getTextWidth(fontIds[0]) < 44)
				marqueeX = -84;
				}
				else marqueeX = 0;
				gfx.setClip(40, 0, 128, 160);
				drawSpriteText(fontIds[0], gfx, messages[msg], 44 - marqueeX, 118, 6, 2);
				gfx.setClip(0, 0, 128, 160);
			 }
			 else if (menuId == 8 || menuId == 19 || menuId == 21 || menuId == 24 || menuId == 26) {
				 String text;
				 
				 if (currentItem - menuTable[menuId][4] == 1)
				 {
					 drawSpritePart(7, gfx, 59, 86, 60, 0, 0, 0);
					 drawSpriteText(fontIds[(2)], gfx, messages[40], 86, 64, 24, 2);
					 int a = 0;
					 if (cupStarted[selectedCup])
					 {
					 // The side's place is its 1-based position in standings; places 1 to 3 use
					 // messages 41 to 43 and later places use 44.
					 while (a < standings.length && selectedTeams[0] != standings[a])
						 a++;
					 text = messages[38] + ' ' + messages[(231 + selectedTeams[0])] + '\n' + messages[46] + ':' + ' ' + (matchIndex + 1) + '\n' + messages[(231 + selectedTeams[0])] + "  VS  " + messages[(231 + cupTeams[fixtureSchedules[activeCup][matchIndex % (fixtureSchedules[activeCup]).length][1]])];
					 a++;
					 drawSpriteText(fontIds[(2)], gfx, "" + (a) + ' ' + messages[(a < 4 ? (41 + (a - 1)) : 44)], 125, 68, 24, 4);
					 }
					 else
					 {
						 text = messages[37];
						 // wait makes the end of this method blank the left soft label.
						 wait = true;
					 }
				 }
				 else
				 {
					 text = messages[36] + '\n' + messages[textIndexes[selectedCup + 1]] + (cupStarted[selectedCup] ? "\n" + messages[34] + "\n" + messages[35] : "");
				 }
				 drawText(gfx, text, (currentItem - menuTable[menuId][4] == 0 ? 64 : 3), 96, (currentItem - menuTable[menuId][4] == 0 ? 3 : 6));
			 }
			 else if (menuId == 10 || menuId == 28) {
				 if (matchIndex < getGroupMatchCount()) // Tournament GUI
				 {
					 // Each row shows one pairing of the current tile row, 10 pixels apart; up to
					 // five rows are centred in the 55-pixel clip, and longer lists scroll.
					 for(int p = 0; p < (tableSize >> 1); p++)
					 {
				        int offset2 = 24 + (p * 10) + pairingScrollY + ((getFrameHeight(fontIds[0], 0) + 1) / 2) + 0;
				        if ((tableSize >> 1) <= 5) 
				        {
				        	int listHeight = (tableSize >> 1) * 10 - (10 - getFrameHeight(fontIds[0], 0));
				        	int clipHeight = 55;
				            offset2 += (clipHeight - listHeight) / 2;
				        }
					 // matchIndex past the last row wraps around through the modulo.
					 byte[] fixture = fixtureSchedules[activeCup][matchIndex % fixtureSchedules[activeCup].length];
					 gfx.setClip(0, 25, 128, 55);
					 drawSpriteText(fontIds[0], gfx, messages[231 + cupTeams[fixture[(p * 2)]]], 44, offset2, 10, 2);
					 drawSpriteText(fontIds[0], gfx, "VS", 64, offset2, 3, 2);
					 drawSpriteText(fontIds[0], gfx, messages[231 + cupTeams[fixture[(p * 2) + 1]]], 84, offset2, 6, 2);
					gfx.setClip(0, 0, 128, 160);
					 }
					 // Scroll the list back and forth when it does not fit
					 if ((tableSize >> 1) > 5)
					 {
						 // The list keeps menuDirty set so it animates; the direction flips when the
						 // last row rises to y 68 or the first row drops below y 27.
						 menuDirty = true;
						 pairingScrollY += pairingScrollDir << 1;
						 if (24 + (((tableSize / 2) - 1) * 10) + (pairingScrollY) <= 68 || 24 + pairingScrollY > 27)
							 pairingScrollDir *= -1;
					 }
					 drawRanking(0);
					 } 
				 else if (knockoutSize > 0 && cupOutcome == 0)
				 {
				// Knockout round number; teamsLeft is knockoutSize >> round, so knockoutSize 8 in
				// round 1 gives 4 entries in 2 pairings, rows 14 pixels apart, offset by
				// rowOffsets[1].
				int knockoutRound = matchIndex - getGroupMatchCount();
				int teamsLeft;
				if ((teamsLeft = (knockoutSize) / (1 << knockoutRound)) > 1)
				{
				drawSpriteText(fontIds[(2)], gfx, messages[60 + teamsLeft / 4], 64, 35, 17, 4);				 
				 for (int t = 0; t < (teamsLeft / 2); t++)
				 {
					 int yOffset = 24 + 34 + (t * 14) + rowOffsets[(teamsLeft / 2) - 1];
					 drawSpriteText(fontIds[0], gfx, messages[231 + knockoutBracket[knockoutRound][t * 2]], 24, yOffset, 10, 2);
					 drawSpritePart(7, gfx, 22 + knockoutBracket[knockoutRound][t * 2], 28, yOffset - 3, 0, 0, 0);
					 drawSpriteText(fontIds[0], gfx, "VS", 64, yOffset, 3, 2);
					 drawSpriteText(fontIds[0], gfx, messages[231 + knockoutBracket[knockoutRound][(t * 2) + 1]], 104, yOffset, 6, 2);
					 drawSpritePart(7, gfx, 22 + knockoutBracket[knockoutRound][(t * 2) + 1], 84, yOffset - 3, 0, 0, 0);
				 }
				}
				else
					drawSpritePart(7, gfx, 60, 64, 65, 0, 0, 0);
				 }
				 else
				 {
				 if (selectedTeams[0] == (standings[0]))
				 {
				 if (knockoutSize == 0) 
					drawSpritePart(7, gfx, 60, 64, 65, 0, 0, 0);	
				} 
			if (cupOutcome == 1)
					drawRanking((byte) 0xE0);
				
				}
			
			} 
		
		setSoftLabels((menuTable[menuId][6]), (menuTable[menuId][7]));
		// The left soft label is kept unless wait is set, or a paged screen is on its last page;
		// appState 34 clears both labels.
		if (!wait && (menuId != 12 && menuId != 13 && menuId != 16 || pageIndex < pageCount - 1)) {
			if (appState == 34)
				setSoftLabels(-1, -1);
			return;
		}
		setSoftLabels(-1, (menuTable[menuId][7]));
	}


    /*
     * Runs a small game's menus, loading screens, matches, splash and language screen as one state
     * machine on a 128x160 canvas, driven one frame at a time by updateState. appState selects the
     * state. The two loading states (0 and 9) advance loadStep by one per call and draw a progress bar
     * between steps. State 5 routes input through handleMenuInput, and state 3 runs the match update
     * and draw. All shared data lives in static fields: currentKey holds the pending input code (-1
     * for none), menuId the current menu, and menuTable/itemTable the menu tables. hideNotify and
     * showNotify pause music and bring a resumed game back into the pause menu.
     */

  /**
   * Draws a ranking table with five column headers and a two-row window of entries that starts at
   * focusIndex; throwLength shifts the whole table vertically.
   */
  public static final void drawRanking(int yOffset)
  {
    for (int column = 0; column < 5; column++)
    {
      // Headers come from messages[49..53] at x = 55 + 14*column; the last one gets 8 more pixels
      // (x 119) so it lines up with the stats[0] column.
      drawSpriteText(fontIds[0], gfx, messages[49 + column], 55 + column * 14 + (column == 4 ? 8 : 0), 102 + yOffset, 24, 2);
    }
    int first;
    // The window is two rows, first..last; a negative scroll starts at 0.
    if ((first = focusIndex) < 0)
    {
      first = 0;
    }
    int last;
    // Clamps the window to the list end: with tableSize 5 and focusIndex 4, last becomes 4 and
    // first 3.
    if ((last = first + 1) > tableSize - 1)
    {
      last = tableSize - 1;
      first = tableSize - 1 - 1;
    }
    // With one entry the window is 0..0; with none last becomes -1, so no row is drawn.
    if (tableSize < 2)
    {
      first = 0;
      last = tableSize - 1;
    }
    int row = 0;
    for (int index = 0; index < tableSize; index++)
    {
      // Scroll arrows
      if (first != 0)
      {
        // Up and down arrows appear only when rows exist above or below the window.
        drawSpritePart(7, gfx, 51, 64, 100 + yOffset, 0, 0, 0);
      }
      if (last != tableSize - 1)
      {
        drawSpritePart(7, gfx, 52, 64, 131 + yOffset, 0, 0, 0);
      }
      if (index >= first && index <= last)
      {
        row++;
        // row counts only the rows drawn, so the two visible entries land at y 112 and 122 plus
        // yOffset.
        int y = 102 + row * 10 + yOffset;
        // standings maps a rank to an entry index, which picks both the stats row and the name at
        // messages[231 + entry].
        int[] stats = teamStats[standings[index]];
        drawSpriteText(fontIds[0], gfx, "" + (index + 1), 2, y, 20, 2);
        drawSpriteText(fontIds[0], gfx, messages[231 + standings[index]], 14, y, 20, 2);
        drawSpriteText(fontIds[0], gfx, "" + stats[1], 55, y, 24, 2);
        drawSpriteText(fontIds[0], gfx, "" + stats[2], 69, y, 24, 2);
        drawSpriteText(fontIds[0], gfx, "" + stats[3], 83, y, 24, 2);
        drawSpriteText(fontIds[0], gfx, "" + stats[4], 97, y, 24, 2);
        drawSpriteText(fontIds[0], gfx, "" + stats[0], 119, y, 24, 2);
      }
    }
  }

  /**
   * Applies the pending input code to the current menu. The groups 10/2 and 15/8 move the cursor
   * or scroll the list, 11/4 and 14/6 move it the other two ways, 21 is back, and 20 (or 5/17 when
   * the soft labels are not 12/13) selects. An early return on a scroll step keeps the select
   * logic from running in the same call.
   */
  public static final void handleMenuInput()
  {
    if (currentKey == -1)
    {
      return;
    }
    if (menuId == 2)
    {
      checkCheatCode();
    }
    // On menu 1 any input is treated as select.
    if (menuId == 1)
    {
      currentKey = 20;
    }
    if (currentKey == 10 || currentKey == 2)
    {
      handleInput(0);
      if (focusIndex > 0)
      {
        focusIndex--;
        return;
      }
    }
    else if (currentKey == 15 || currentKey == 8)
    {
      handleInput(1);
      if (focusIndex < tableSize - 2)
      {
        focusIndex++;
        return;
      }
    }
    else if (currentKey == 11 || currentKey == 4)
    {
      handleInput(2);
      if (menuId == 11 && currentItem == menuTable[menuId][4])
      {
        GloftRR08.instance.setMusic(0, 1);
        return;
      }
    }
    else if (currentKey == 14 || currentKey == 6)
    {
      handleInput(3);
      if (menuId == 11 && currentItem == menuTable[menuId][4])
      {
        GloftRR08.instance.setMusic(0, 1);
        return;
      }
    }
    else if (currentKey == 21)
    {
      // Back
      if (menuId == 15)
      {
        appState = 3;
        if (gameState == 1)
        {
          setTimerState(1);
        }
        pauseMenuOpen = false;
        return;
      }
      // A back target of -1 means back does nothing on this menu; on menu 0, back also turns sound
      // off.
      if (menuTable[menuId][11] != -1)
      {
        pageIndex = -1;
        if (menuId == 0)
        {
          soundOn = false;
          optionBits[0] = 0;
        }
        setScreen(menuTable[menuId][11], menuTable[menuId][12]);
        // When menuId is 2 at this point, state 39 makes the next frame redraw the menu and reset
        // match state.
        if (menuId == 2)
        {
          appState = 39;
          return;
        }
      }
    }
    else
    {
      // Cheat shortcuts on the cup screen
      if (cheatEnabled && menuId == 10 && cupOutcome == 0 && matchIndex != getGroupMatchCount() - 1
          && (selectedCup != 2 || matchIndex != getGroupMatchCount() - 2)
          && matchIndex != getGroupMatchCount() + 2 && (currentKey == 1 || currentKey == 3 || currentKey == 0))
      {
        if (currentKey == 1)
        {
          homeScore = 7;
          awayScore = 0;
          advanceTournament();
        }
        else if (currentKey == 3 && matchIndex < getGroupMatchCount())
        {
          homeScore = 0;
          awayScore = 7;
          advanceTournament();
        }
        else if (currentKey == 0)
        {
          homeScore = 0;
          awayScore = 0;
          advanceTournament();
        }
        menuDirty = true;
        return;
      }
      // && binds tighter than ||, so input 20 always selects, while 5 and 17 select only when
      // neither soft label is 12 or 13.
      if (currentKey == 20 || (currentKey == 5 || currentKey == 17) && leftSoftLabel != 12 && rightSoftLabel != 13)
      {
        // On menu 0, select turns sound on, mirroring back turning it off.
        if (menuId == 0)
        {
          soundOn = true;
          optionBits[0] = 1;
        }
        // Action 0 opens the menu in column 7; targets 3, 7 and 23 set the match type, and 8, 19,
        // 21, 24 and 26 pick cups 0 to 4.
        switch (itemTable[currentItem][6])
        {
        case 0:
          if (itemTable[currentItem][7] == 3)
          {
            matchType = 0;
            selectedCup = -1;
          }
          else if (itemTable[currentItem][7] == 7)
          {
            matchType = 1;
          }
          else if (itemTable[currentItem][7] == 23)
          {
            matchType = 1;
          }
          else if (itemTable[currentItem][7] == 8)
          {
            selectedCup = 0;
          }
          else if (itemTable[currentItem][7] == 19)
          {
            selectedCup = 1;
          }
          else if (itemTable[currentItem][7] == 21)
          {
            selectedCup = 2;
          }
          else if (itemTable[currentItem][7] == 24)
          {
            selectedCup = 3;
          }
          else if (itemTable[currentItem][7] == 26)
          {
            selectedCup = 4;
          }
          // selectedCup keeps its earlier value for targets that do not set it, so the cup checks
          // below also apply to those targets.
          if (selectedCup != -1)
          {
            if (itemTable[currentItem][7] == 8 || itemTable[currentItem][7] == 19 || itemTable[currentItem][7] == 21
                || itemTable[currentItem][7] == 24 || itemTable[currentItem][7] == 26)
            {
              loadGame(selectedCup);
            }
            if (menuId == 29)
            {
              clearSave(selectedCup);
            }
            // Leaving a started cup through targets 9, 20, 22, 25 or 27 opens confirm menu 29
            // instead. The remembered menu and target are written into the columns this method
            // uses as back target and select target.
            if (cupStarted[selectedCup] && (itemTable[currentItem][7] == 9 || itemTable[currentItem][7] == 20
                || itemTable[currentItem][7] == 22 || itemTable[currentItem][7] == 25 || itemTable[currentItem][7] == 27))
            {
              // Ask for confirmation before leaving a started cup
              savedItem = itemTable[currentItem][7];
              savedMenu = menuId;
              setScreen(29, 0);
              menuTable[menuId][11] = (short) savedMenu;
              itemTable[currentItem][7] = (short) savedItem;
              GloftRR08.instance.setMusic(0, 1);
              break;
            }
            // Target 10 clears the cup's records and saves at once.
            if (itemTable[currentItem][7] == 10)
            {
              initSlot(selectedCup);
              saveGame();
            }
          }
          setScreen(itemTable[currentItem][7], 0);
          // Menus 1 and 2 go through state 39 to redraw; other menus except 0 call setMusic(0, 1).
          if (menuId != 1 && menuId != 2)
          {
            if (menuId != 0)
            {
              GloftRR08.instance.setMusic(0, 1);
            }
            break;
          }
          appState = 39;
          break;
        // Action 16 prepares a fresh game and clears the match type and menu, then falls into
        // action 1. Because matchType is -1, action 1 restores the home cursor.
        case 16:
          enterLevel(1);
          matchDifficulty = 0;
          matchType = -1;
          menuId = -1;
          // falls through
        case 1:
          // For a cup match the second selection is taken from the cup's fixture table; the modulo
          // wraps the index, so a cup of 4 fixtures maps matchIndex 5 to entry 1.
          if (matchType == 1)
          {
            if (matchIndex < getGroupMatchCount())
            {
              selectedTeams[1] = cupTeams[fixtureSchedules[activeCup][matchIndex % fixtureSchedules[activeCup].length][1]];
            }
            else if (cupOutcome == 0)
            {
              int round = matchIndex - getGroupMatchCount();
              if (knockoutSize / (1 << round) > 1)
              {
                selectedTeams[1] = knockoutBracket[round][1];
              }
            }
            matchDifficulty = cupDifficulty;
            matchLength = cupMatchLength;
            extraTimeAllowed = cupExtraTime;
          }
          else
          {
            matchDifficulty = difficultyOption;
            matchLength = matchLengthOption;
            extraTimeAllowed = extraTimeOption;
          }
          // Starts match loading in state 0 from loadStep 0, which the previous load left at 0.
          appState = 0;
          if (!isSpriteEmpty(7))
          {
            clearImageCache(7);
          }
          System.gc();
          menuDirty = false;
          break;
        case 12:
          runState = -1;
          break;
        case 13:
          if (gameState == 1)
          {
            setTimerState(1);
          }
          pauseMenuOpen = false;
          appState = 3;
          break;
        case 14:
          // XOR with 1 flips the sound flag 1 to 0 or 0 to 1; the item after menuTable[menuId][4]
          // then shows message 14 when sound is on and 15 when off.
          optionBits[0] = (byte) (optionBits[0] ^ 1);
          itemTable[menuTable[menuId][4] + 1][8] = (short) (optionBits[0] == 1 ? 14 : 15);
          soundOn = optionBits[0] == 1;
          menuDirty = true;
          GloftRR08.instance.setMusic(0, 1);
          break;
        // Quitting a match goes through state 35, which unloads match sprites and reloads the menus;
        // quitRequested makes that reload end on the main menu.
        case 15:
          setScreen(2, 0);
          setSoftLabels(-1, -1);
          menuDirty = false;
          if (gameState == 1)
          {
            setTimerState(1);
          }
          pauseMenuOpen = false;
          phaseFrozen = false;
          quitRequested = true;
          appState = 35;
          break;
        // Changing language reloads the text table and stores the choice, then hands control to
        // state 34.
        case 17:
          appState = 34;
          GloftRR08.instance.setMusic(1, 0);
          gameLoaded = true;
          saveSettings();
          System.out.println("s_icurrentLang" + languageIndex);
          LanguageScreen.saveLanguage(messages[4], languageIndex);
          setSoftLabels(-1, -1);
          break;
        case 18:
          if (cupStarted[selectedCup])
          {
            showCupScreen();
          }
          break;
        default:
          break;
        }
        // Credits scroll
        if (menuId == 13)
        {
          menuDirty = true;
          pageCount = 27;
          if (pageIndex < pageCount - 1)
          {
            pageIndex++;
          }
        }
      }
    }
  }

  /**
   * -1 on either side means no label; drawSoftLabels then draws blank text there.
   */
  public static final void setSoftLabels(int left, int right)
  {
    leftSoftLabel = left;
    rightSoftLabel = right;
  }

  /**
   * Draws the soft key bar; during a match (state 3) the labels are cleared first, so only the
   * pause menu shows them.
   */
  public static final void drawSoftLabels()
  {
    if (appState == 3)
    {
      setSoftLabels(-1, -1);
    }
    // Without the text sprite nothing can be labelled, so the bar is skipped entirely.
    if (isSpriteEmpty(fontIds[0]))
    {
      return;
    }
    // The pause menu uses other frames (4 as backdrop, 1 and 3 for the keys) and draws the text
    // one pixel higher.
    if (pauseMenuOpen)
    {
      drawSpritePart(8, gfx, 4, 0, 160, 0, 0, 0);
    }
    if (leftSoftLabel != -1)
    {
      drawSpritePart(8, gfx, pauseMenuOpen ? 1 : 0, 0, 32, 0, 0, 0);
    }
    if (rightSoftLabel != -1)
    {
      drawSpritePart(8, gfx, pauseMenuOpen ? 3 : 2, 0, 32, 0, 0, 0);
    }
    int y = pauseMenuOpen ? 159 : 160;
    drawSpriteText(fontIds[0], gfx, leftSoftLabel == -1 ? "     " : messages[leftSoftLabel], 6, y, 36, 2);
    drawSpriteText(fontIds[0], gfx, rightSoftLabel == -1 ? "     " : messages[rightSoftLabel], 121, y, 40, 2);
  }

  /**
   * During a match, input 20 or pauseRequested switches to menu state 5 and opens pause menu 15,
   * unless menuId is 17 or 18.
   */
  public static final void checkPauseMenu()
  {
    if (currentKey == 20 || pauseRequested)
    {
      appState = 5;
      if (menuId != 17 && menuId != 18)
      {
        setScreen(15, 0);
      }
      setTimerState(0);
      pauseMenuOpen = true;
      if (pauseRequested)
      {
        pauseRequested = false;
      }
    }
  }

  /**
   * Draws the loading caption and a 128x5 bar at y 144; at 55 percent the filled part is
   * 128*55/100 = 70 pixels and the rest 58.
   */
  static final void drawProgressBar()
  {
    if (!isSpriteEmpty(fontIds[0]) && messages != null)
    {
      drawSpriteText(fontIds[0], gfx, messages[4], 64, 139, 33, 2);
    }
    gfx.setColor(16777215);
    gfx.fillRect(0, 144, 128, 5);
    gfx.setColor(6416098);
    // Needed because state 0 adds 11 ten times (110) and state 9 adds 15 seven times (105) before
    // they finish; the clamp is written back to loadProgress.
    if (loadProgress > 100)
    {
      loadProgress = 100;
    }
    gfx.fillRect(0, 144, 128 * loadProgress / 100, 5);
    gfx.setColor(291000);
    gfx.fillRect(128 * loadProgress / 100, 144, 128 - 128 * loadProgress / 100, 5);
  }

  /**
   * Runs one frame of the state machine in appState, after first handling a pending redrawCountdown
   * redraw. It then counts the frame when not paused and overlays the cheat notice.
   */
  public final void updateState() throws Exception
  {
    if (redrawCountdown > 0)
    {
      redrawCountdown--;
      if (redrawCountdown == 0)
      {
        // For confirm menu 29, the menu it came from is drawn first and then 29 is drawn over it.
        if (menuId == 29)
        {
          setScreen(savedMenu, 0);
          paintScreen();
          setScreen(29, 0);
        }
        else
        {
          drawFrame();
        }
        menuDirty = true;
        paintScreen();
        drawSoftLabels();
        redrawCountdown = -1;
      }
    }
    switch (appState)
    {
    case 0:
      // Loading a match, one step per frame
      switch (loadStep)
      {
      case 0:
        GloftRR08.instance.setMusic(1, GloftRR08.currentMusic);
        setSoftLabels(-1, -1);
        freeSprite(13);
        actors[fontIds[0]].imageCache[1] = null;
        System.gc();
        break;
      case 1:
        // Kit ids are selection*2; when both players pick the same one the second gets the odd
        // neighbour, e.g. selections 3 and 3 give kits 6 and 7.
        homeKit = selectedTeams[0] << 1;
        awayKit = selectedTeams[1] << 1;
        if (awayKit == homeKit)
        {
          awayKit++;
        }
        // The resource opened here stays open until step 5, so steps 1 to 5 must keep this order.
        openPack("/4");
        loadSheetData(11, readEntry(0), 0);
        break;
      case 2:
        buildSheetImages(11, homeKit, 0, -1, -1);
        break;
      case 3:
        buildSheetImages(11, awayKit, 0, -1, -1);
        freeSheetPixels(11);
        break;
      case 4:
        loadSheet(0, 3);
        break;
      case 5:
        loadSheet(10, 1);
        closePack();
        break;
      case 6:
        loadPairNames(selectedTeams[0], selectedTeams[1]);
        releaseMainData();
        break;
      case 8:
        openPack("/3");
        loadSheet(1, 0);
        closePack();
        break;
      case 9:
        openPack("/6");
        loadSheet(2, 0);
        closePack();
        break;
      case 10:
        // The final step returns before the counters are bumped; state 2 then starts the game and
        // enters match state 3.
        loadStep = 0;
        loadProgress = 0;
        appState = 2;
        return;
      default:
        break;
      }
      loadStep++;
      loadProgress += 11;
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      drawProgressBar();
      break;
    case 2:
      resetLevel();
      appState = 3;
      pauseMenuOpen = false;
      break;
    case 3:
      // activeMode is -1 in a match (state 39 resets it after any menu visit), so the clock runs
      // there and not in a training drill.
      if (activeMode == -1)
      {
        updateTimer();
      }
      checkPauseMenu();
      gfx.setClip(0, 0, 128, 160);
      updatePlay();
      updateBall();
      centerView();
      drawFrame();
      drawSoftLabels();
      break;
    case 5:
      handleMenuInput();
      if (menuId == 0)
      {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 160);
      }
      else if (menuId == 1)
      {
        setSpritePalette(13, 0);
        drawSpritePart(13, gfx, 0, 0, 0, 0, 0, 0);
        drawSpriteText(fontIds[0], gfx, messages[204], 64, 157, 33, 0);
      }
      else if (menuId == 2 || menuId == 10 || menuId == 28)
      {
        bgImage = null;
        if (!isSpriteEmpty(13))
        {
          clearImageCache(13);
        }
      }
      paintScreen();
      break;
    case 9:
      // Loading the menus, one step per frame
      switch (loadStep)
      {
      case 0:
        GloftRR08.loadMusic();
        break;
      case 1:
        if (backImage == null)
        {
          backImage = loadImageResource("/8", 3, true);
        }
        openPack("/8");
        loadSheet(8, 2);
        closePack();
        break;
      case 2:
        openPack("/8");
        loadSheet(13, 0);
        loadSheet(7, 1);
        closePack();
        break;
      case 3:
        if (isSpriteEmpty(fontIds[0]))
        {
          loadFontSprite(0, true);
        }
        else
        {
          actors[fontIds[0]].buildImages(1, 0, -1, -1);
        }
        if (isSpriteEmpty(fontIds[2]))
        {
          loadFontSprite(2, true);
        }
        break;
      case 4:
        loadStringTable("/7", 0, true);
        break;
      case 5:
        loadMainData();
        loadSettings();
        break;
      case 7:
        clearKeyStates();
        appState = 39;
        // After a quit-and-reload (state 35), a cup match goes back to the cup screen unless a
        // restart was requested; otherwise the main menu opens.
        if (returningFromMatch)
        {
          if (matchType == 1 && !quitRequested)
          {
            showCupScreen();
          }
          else
          {
            setScreen(2, 0);
          }
        }
        if (quitRequested)
        {
          GloftRR08.instance.setMusic(0, 0);
        }
        quitRequested = false;
        loadStep = 0;
        loadProgress = 0;
        bgImage = null;
        menuDirty = true;
        return;
      default:
        break;
      }
      loadStep++;
      loadProgress += 15;
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      if (bgImage != null)
      {
        gfx.drawImage(bgImage, 64, 80, 3);
      }
      drawProgressBar();
      break;
    case 24:
      // The splash stays for 3000 units of clockMillis; state 31 redraws it until that passes and
      // then starts menu loading.
      introDeadline = (int) clockMillis + 3000;
      bgImage = loadImageResource("/9", 0, true);
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      gfx.drawImage(bgImage, 64, 80, 3);
      appState = 31;
      break;
    case 31:
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      gfx.drawImage(bgImage, 64, 80, 3);
      if ((int) clockMillis > introDeadline)
      {
        appState = 9;
      }
      break;
    case 34:
      {
        // Language selection: map the key action to the screen's key index
        int key = 0;
        // Converts the input code into LanguageScreen's key index with the same groups as
        // handleMenuInput; codes 0 to 9 not matched above map to 1 to 10, e.g. 7 becomes 8.
        switch (currentKey)
        {
        case 2:
        case 10:
          key = 21;
          break;
        case 4:
        case 11:
          key = 23;
          break;
        case 5:
        case 17:
        case 20:
          key = 25;
          break;
        case 6:
        case 14:
          key = 24;
          break;
        case 8:
        case 15:
          key = 32;
          break;
        case 19:
          key = 11;
          break;
        case 21:
          key = 26;
          break;
        default:
          if (currentKey >= 0 && currentKey <= 9)
          {
            key = 1 + (currentKey - 0);
          }
          break;
        }
        System.out.println("111111111111111111111111111");
        if (LanguageScreen.handleKey(key))
        {
          showStartScreen();
          break;
        }
        // pendingUrl is cleared before the request, so later frames do not start a second thread.
        // After platformRequest the app destroys itself and notifies the platform.
        if (LanguageScreen.pendingUrl != null)
        {
          try
          {
            new Thread()
            {
              public final void run()
              {
                try
                {
                  String url = LanguageScreen.pendingUrl;
                  LanguageScreen.pendingUrl = null;
                  System.out.println("before @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                  GloftRR08.instance.platformRequest(url);
                  GloftRR08.instance.destroyApp(true);
                  GloftRR08.instance.notifyDestroyed();
                  return;
                }
                catch (Throwable e)
                {
                  System.out.println(e.toString());
                  return;
                }
              }
            }.start();
          }
          catch (Exception e) {}
        }
        LanguageScreen.paint(gfx);
        break;
      }
    // Unloads the match sprites and reloads the menus through state 9 with returningFromMatch set, so
    // that state picks the screen to return to.
    case 35:
      freeSprite(7);
      freeSprite(11);
      freeSprite(10);
      freeSprite(0);
      freeSprite(1);
      freeSprite(2);
      freeSprite(8);
      freeSprite(fontIds[2]);
      System.gc();
      returningFromMatch = true;
      appState = 9;
      break;
    case 39:
      // Returns to menu state 5 and resets gameState and activeMode, so the next match starts
      // fresh.
      appState = 5;
      gameState = 0;
      activeMode = -1;
      paintScreen();
      if (menuId == 1)
      {
        GloftRR08.instance.setMusic(0, 0);
        break;
      }
      if (menuId == 2 && !hasShownIntro)
      {
        hasShownIntro = true;
      }
      break;
    default:
      break;
    }
    // phase advances only while outside the pause menu and not frozen.
    if (!pauseMenuOpen && !phaseFrozen)
    {
      phase++;
    }
    if (cheatEnabled)
    {
      drawSpriteText(fontIds[0], gfx, "CHEAT MODE", 10, 30, 20, 2);
    }
  }

  /**
   * Group matches go to cup screen 10. Knockout round k = matchIndex - getGroupMatchCount() goes
   * there only while cupOutcome is 0 and knockoutSize >> k >= 2 teams remain; otherwise, and in a
   * cup without a knockout stage, the result screen 28 opens.
   */
  public static final void showCupScreen()
  {
    if (matchIndex >= getGroupMatchCount())
    {
      if (knockoutSize > 0)
      {
        if (cupOutcome == 0 && (cupOutcome != 0 || knockoutSize / (1 << matchIndex - getGroupMatchCount()) >= 2))
        {
          setScreen(10, 0);
          return;
        }
        setScreen(28, 0);
        return;
      }
      setScreen(28, 0);
      return;
    }
    setScreen(10, 0);
  }

  /**
   * Allocates the two 15-byte buffers and calls init(0) before switching to full-screen mode.
   */
  GameCanvas()
  {
    keyStates = new byte[15];
    keyTimers = new byte[15];
    requestGc(0);
    setFullScreenMode(true);
  }
  
  /**
   * Remembers the playing music so showNotify can restart it, then pauses the game, calls
   * setMusic(1, 0) and frees resources.
   */
  public final void hideNotify()
  {
    GloftRR08.lastMusic = GloftRR08.currentMusic;
    menuDirty = true;
    setTimerState(0);
    GloftRR08.instance.setMusic(1, 0);
    releaseResources();
  }
  
  /**
   * Restarts the remembered music unless checkEof is set. A race or pause menu returns as pause
   * menu 15 in state 5, with one forced redraw through redrawCountdown. Clearing the input code drops
   * any key that was pending when the app was hidden.
   */
  public final void showNotify()
  {
    System.out.println("MIDLET_NAME.check_EOF::::::::::;;" + GloftRR08.musicEnded);
    if (!GloftRR08.musicEnded)
    {
      System.out.println("indise::;;" + GloftRR08.musicEnded);
      GloftRR08.instance.setMusic(0, GloftRR08.lastMusic);
    }
    menuDirty = true;
    renderSuspended = false;
    
    if ((this.appState == 3) || (pauseMenuOpen))
    {
      redrawCountdown = 1;
      this.appState = 5;
      if (!pauseMenuOpen)
      {
        setScreen(15, 0);
        pauseMenuOpen = true;
      }
    }
    else if (menuId == 29)
    {
      redrawCountdown = 1;
    }
    pendingKey = -1;
    currentKey = -1;
  }

  final void releaseResources()
  {
    clearKeyStates();
  }


    /*
     * Runs the game loop on its own thread, renders each frame on a Canvas, and reads entries out of
     * packed resource files. run() asks for a repaint about every 100 ms until runState goes
     * negative, then destroys the MIDlet. paint hands off to renderFrame, which advances the clocks,
     * calls updateState, draws the soft labels and an overlay label, and then ticks the key counters.
     * The pack reader keeps one open stream in static state (currentPath, streamPosition and the part
     * tables). openPack must run before seekEntry or readEntry, and every read goes through readByte
     * or readFully so that streamPosition stays in step with the stream.
     */

	public final void run() {
	    if (!GameCanvas.initialized) {
	        System.out.println("3333333333333333333333333333333333333333333333333333333");
	        Settings.init(GloftRR08.instance);
	        GameCanvas.initialized = true;
	    }
	    try {
	    	setCommandListener(null);
	        ready = true;
	        while(GameCanvas.runState >= 0) {
	            lastFrameTime = System.currentTimeMillis();
	            // The pending message is taken and cleared on every pass.
	            String tosend = Settings.pendingMessage;
	            System.out.println("cGame::runnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn 333333333");
	            if (Settings.pendingMessage != null) {
	                Settings.pendingMessage = null;
	            } 
	            if (tosend != null) {
	            	System.out.println("********************************************");
	            }
	            System.out.println("cGame::run 5555555555555555");
	            if (loadProgress != 0) {
	                System.currentTimeMillis();
	            }
	            System.out.println("cGame::run 6666666666666");
	            // serviceRepaints blocks until paint has run, so each pass renders at most one
	            // frame.
	            if (!renderSuspended) {
	            	repaint();
	            	serviceRepaints();
	            }
	            // Spins with yield until 100 ms have passed since lastFrameTime; the second
	            // condition also ends the wait if the clock moves backwards.
	            do {
	                currentTime = System.currentTimeMillis();
	                Thread.yield();
	            } while (currentTime < lastFrameTime + 100 && 
	                     currentTime >= lastFrameTime);
	        }
	    } catch (Exception e) {
	    }
	    // Reached when the loop ends or an exception escapes it; either way the MIDlet is torn
	    // down.
	    GloftRR08.instance.destroyApp(true);
	    GloftRR08.instance.notifyDestroyed();
	    GloftRR08.instance = null;
	}

	public final void paint(Graphics g) {
		renderFrame(g);
	}

	final void renderFrame(Graphics g) {
		if (pendingKey != -1) {
			currentKey = pendingKey;
			pendingKey = -1;
		}

		// lastPaintTime is refreshed on every drawn frame, so this fires when no frame has been
		// drawn for over 2.5 s while color is neither 9 nor 0.
		if ((appState != 9)
				&& (appState != 0)
				&& (System.currentTimeMillis() - lastPaintTime > 2500L)) {
			renderSuspended = true;
			setTimerState(0);
			hideNotify();
			showNotify();
		}

		// ready becomes true only once run enters its loop, so earlier paints draw nothing.
		if (!ready) {
			return;
		}

		if (renderSuspended) {
			return;
		}

		lastPaintTime = System.currentTimeMillis();
		frameTime = System.currentTimeMillis();
		elapsedMillis = frameTime - prevFrameTime;
		// A backwards clock or a gap of 5 s or more counts as 66 ms, so a 7000 ms stall advances
		// clockMillis by only 66.
		if ((elapsedMillis < 0) || (elapsedMillis >= 5000)) {
			elapsedMillis = 66;
		}
		prevFrameTime = frameTime;
		clockMillis += elapsedMillis;
		blinkClock += 1;
		// Exceptions from updateState are printed so that the overlay label and the key tick still
		// happen.
		try {
			gfx = g;
			updateState();
			if (messages != null) {
				drawSoftLabels();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The label is drawn last, on a black strip one font height tall at statusY; anchor 20 is
		// TOP|LEFT.
		if ((statusText != null) && (statusText.length() > 0)) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, statusY, getWidth(), g.getFont().getHeight());
			g.setColor(0xffffff);
			g.drawString(statusText, 1, statusY, 20);
		}
		// Ticking after drawing means the next frame sees the timers this frame produced.
		tickCounters();
		// currentKey holds a requested screen for one frame only.
		if (currentKey != -1) {
			currentKey = -1;
		}
	}

	// Copies this frame's key timers into the key states and advances them;
	// keys 13 and 14 are negated so they reset on the following frame.
	final void tickCounters() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyTimers[i];
			if (keyTimers[i] != 0) {
				if (keyTimers[i] < 0) {
					keyTimers[i] = 0;
				} else if (keyTimers[i] < 126) {
					// A held key reads 1, 2, … up to 126 and then stays there.
					keyTimers[i]++;
					if (i >= 13) {
						// For key 13 a timer of 1 becomes -2; the next tick copies -2 into
						// keyStates and resets the timer to 0.
						keyTimers[i] *= -1;
					}
				}
			}
		}
	}

	/**
	 * Clears both arrays so no key counts as held or pressed.
	 */
	static final void clearKeyStates() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			keyTimers[i] = 0;
		}
	}

	// Opens a packed resource: a header of entry count and part count, followed
	// either by the entry offsets (single part) or by the first entry of each part.
	static final void openPack(String name) throws Exception {
		// Reopening the same name does nothing and keeps the current part and position.
		if (currentPath != null && name.compareTo(currentPath) == 0) {
			return;
		}
		if (inputStream != null) {
			closePack();
		}
		currentPath = name;
		inputStream = "".getClass().getResourceAsStream(currentPath);
		// Header values are little-endian 16-bit counts.
		entryCount = (short) readShort();
		partCount = (short) readShort();
		// With no entries, partCount counts the ints read here, and readEntry later uses
		// recordOffsets[currentPart] as a size.
		if (entryCount == 0) {
			recordOffsets = new int[partCount];
			for (int i = 0; i < partCount; i++) {
				recordOffsets[i] = readInt();
			}
			currentPart = 0;
			return;
		}
		partStarts = new short[partCount];
		for (int i = 0; i < partCount; i++) {
			partStarts[i] = (short) readShort();
		}
		currentPart = 0;
		// Part 0's offset table directly follows the header in the main file.
		readOffsets();
	}

	private static void readOffsets() throws Exception {
		int count;
		// The last part runs to entryCount; with entryCount 10 and partStarts {0,6}, part 0 holds
		// 6 entries and part 1 holds 4, each reading count+1 offsets.
		if (currentPart == partCount - 1) {
			count = entryCount - partStarts[currentPart];
		} else {
			count = partStarts[currentPart + 1] - partStarts[currentPart];
		}
		recordOffsets = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			recordOffsets[i] = readInt();
		}
	}

	static final void closePack() throws Exception {
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
		// A new stream starts at byte zero, so the position is reset along with it.
		streamPosition = 0;
	}

	// Positions the stream at the given entry, switching part files if needed,
	// and returns the entry's size.
	static final int seekEntry(int index) throws Exception {
		int part;
		// Picks the last part whose start is at or below index; with partStarts {0,6}, index 7
		// gives part 1 and index 3 gives part 0.
		for (part = partCount - 1; part >= 0 && partStarts[part] > index; part--) {}
		if (currentPart != part) {
			currentPart = part;
			closePack();
			// Part 0 lives in the main file, so its header and part table are read and dropped to
			// reach its offsets; other parts are files named currentPath + "." + part that begin
			// with their offsets.
			if (currentPart == 0) {
				inputStream = "".getClass().getResourceAsStream(currentPath);
				readShort();
				readShort();
				for (int i = 0; i < partCount; i++) {
					readShort();
				}
			} else {
				inputStream = "".getClass().getResourceAsStream(new StringBuffer().append(currentPath).append(".").append(currentPart).toString());
			}
			readOffsets();
		} else if (inputStream == null) {
			if (currentPart == 0) {
				inputStream = "".getClass().getResourceAsStream(currentPath);
			} else {
				inputStream = "".getClass().getResourceAsStream(new StringBuffer().append(currentPath).append(".").append(currentPart).toString());
			}
		}
		int partEntry = index - partStarts[currentPart];
		int offset = recordOffsets[partEntry];
		// Each entry begins with one byte that readByte skips, so offsets 100 and 120 give a
		// 19-byte entry.
		int size = recordOffsets[partEntry + 1] - recordOffsets[partEntry] - 1;
		seekTo(offset);
		readByte();
		return size;
	}

	static final byte[] readEntry(int index) throws Exception {
		int size;
		if (entryCount == 0) {
			size = recordOffsets[currentPart];
		} else {
			size = seekEntry(index);
		}
		byte[] data;
		readFully(data = new byte[size], 0, data.length);
		return data;
	}

	/**
	 * Streams only read forward, so a backward target reopens the current part and skips from
	 * zero, while a forward one skips only the gap; 30 to 50 skips 20.
	 */
	static final void seekTo(int position) throws Exception {
		if (streamPosition == position) {
			return;
		}
		if (streamPosition > position) {
			closePack();
			if (currentPart == 0) {
				inputStream = "".getClass().getResourceAsStream(currentPath);
			} else {
				inputStream = "".getClass().getResourceAsStream(new StringBuffer().append(currentPath).append(".").append(currentPart).toString());
			}
		} else {
			position -= streamPosition;
		}
		skip(position);
	}

	/**
	 * Reads through a reusable 256-byte buffer; 600 bytes are read as 256, 256 and 88.
	 */
	static final void skip(int count) throws Exception {
		if (count == 0) {
			return;
		}
		if (copyBuffer == null) {
			copyBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(copyBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(copyBuffer, 0, count);
		}
	}

	/**
	 * At end of stream the -1 is returned and the position is not advanced.
	 */
	static final int readByte() throws Exception {
		int read;
		if ((read = inputStream.read()) >= 0) {
			streamPosition++;
		}
		return read;
	}

	/**
	 * Low byte first: bytes 0x34 then 0x12 give 0x1234.
	 */
	static final int readShort() throws Exception {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	static final int readInt() throws Exception {
		return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
	}

	/**
	 * Loops because read may return fewer bytes than asked; the position then advances by the full
	 * length.
	 */
	static final int readFully(byte[] buffer, int offset, int length) throws Exception {
		int pos = offset;
		int remaining = length;
		while (remaining > 0) {
			int read = inputStream.read(buffer, pos, remaining);
			remaining -= read;
			pos += read;
		}
		streamPosition += length;
		return length;
	}

	// Draws multi-line text; lines in some modes may start with '$' or '&'
	// to pick the font and line spacing.
	static final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		// Font index 2 is used only with pauseMenuOpen in menuId 15; spacing is 2, or 4 in the
		// listed modes.
		int font = pauseMenuOpen && menuId == 15 ? 2 : 0;
		int spacing = 2;
		if (menuId == 8 || menuId == 19 || menuId == 21 || menuId == 24 || menuId == 26 || menuId == 29 || menuId == 17) {
			spacing = 4;
		}
		int lineCount = 0;
		int length = text.length();
		// Both '\n' and '\r' count as breaks, so "\r\n" yields an empty line that the start != end
		// check skips; at most 100 breaks fit.
		int[] lineEnds = new int[100];
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				lineEnds[lineCount++] = i;
			}
		}
		lineEnds[lineCount++] = length;
		for (int i = 0; i < lineCount; i++) {
			int start = i > 0 ? lineEnds[i - 1] + 1 : 0;
			int end = lineEnds[i];
			if (start != end) {
				if (menuId == 13 || menuId == 12 || menuId == 16) {
					if (text.charAt(start) == '$') {
						font = 2;
						start++;
						spacing = 6;
					} else if (text.charAt(start) == '&') {
						font = 0;
						start++;
						spacing = 4;
					} else {
						font = 0;
						spacing = 4;
					}
				}
				// Each line's start and end indexes are handed to the font before the full text
				// string is drawn, and both are set to -1 after the loop.
				setTextStart(fontIds[font], start);
				setTextEnd(fontIds[font], end);
				int lineHeight = spacing + getFrameHeight(fontIds[font], 0);
				if (i == 0) {
					// 0x20 is BOTTOM and 2 is VCENTER; with 3 lines of height 14, BOTTOM raises y
					// by 28 and VCENTER by 14, using the first line's height.
					if ((anchor & 0x20) != 0) {
						y -= lineHeight * (lineCount - 1);
					} else if ((anchor & 2) != 0) {
						y -= lineHeight * (lineCount - 1) >> 1;
					}
				}
				drawSpriteText(fontIds[font], graphics, text, x, y, anchor, spacing);
				y += lineHeight;
			}
		}
		setTextStart(fontIds[font], -1);
		setTextEnd(fontIds[font], -1);
	}
}
