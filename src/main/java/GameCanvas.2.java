/*
 * Holds the game's shared state in static fields of a Canvas that can also be run as a Runnable,
 * and fills them in one static initializer that runs once, when the class is first loaded. Most
 * fields are plain scalars set to defaults. The rest are constant lookup tables of shorts, bytes
 * and ints, built element by element or from array literals. Several tables share references
 * rather than copies: bounceTable, frictionTable and laneCounts2 are one array, levelTiles reuses
 * the groups of permutations, and probTable reuses probA and probB, so a write through one name
 * shows up through every other name.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas so the display can show and paint it, and implements Runnable so it can be handed
 * to a Thread. Every field below is static, so it belongs to the class and not to any one canvas,
 * and all instances and threads see the same values.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static short[] flagTable;
    /**
     * Starts null along with fileNames and labelTable, so indexing any of the three before it is
     * assigned throws NullPointerException.
     */
    public static byte[] buffer;
    public static String[] fileNames;
    public static String[] labelTable;
    public static int curFrame;
    public static int curFI;
    /**
     * The final modifier fixes only the reference; the four entries 3, 4, 5 and 6 can still be
     * overwritten.
     */
    public static final int[] fontIds;
    /**
     * Holds 14 slots that all start null, so a slot must be filled before any member is called on
     * it.
     */
    public static SpriteSheet[] actors;
    public static int coins;
    public static int cursorPos;
    public static int outcome;
    public static boolean paused;
    public static int phase;
    public static boolean bonusFlag;
    public static int activeMode;
    public static int phaseTimer;
    public static int cursorX3;
    /**
     * Private and created once without a seed, so every random draw made through it comes from
     * this one sequence, which differs from run to run.
     */
    private static Random random;
    /**
     * Java bytes are signed, so these 30 entries read as negatives; mask with 0xFF when an
     * unsigned 0 to 255 value is needed, for example -95 & 0xFF gives 161.
     */
    public static byte[] charMap;
    public static int hudY;
    public static int hintDelay;
    public static int bonusPoints;
    public static int cameraY;
    /**
     * Five rows of nine shorts each; the static block shows how the columns vary between rows.
     */
    public static short[][] levelTable;
    public static boolean drifting;
    public static int activeMode2;
    public static int selectedIndex;
    public static int cursorX;
    public static int cursorY;
    private static boolean fireLocked;
    public static int yOffset;
    /**
     * Final reference to two fixed ints; as with fontIds, the entries themselves can still be
     * changed.
     */
    public static final int[] checksums;
    public static int alphaLevel;
    public static int cameraY3;
    /**
     * 30 rows by 22 columns, every cell 0 at start.
     */
    public static int[][] levelGrid;
    /**
     * bounceTable, frictionTable and laneCounts2 all point to one array of three int pairs, so
     * changing an entry through one name changes it for all three.
     */
    public static final int[][] bounceTable;
    public static final int[][] frictionTable;
    public static final int[][] laneCounts2;
    public static int cursor;
    public static int activeAnimation;
    /**
     * itemX, itemY and itemState are parallel arrays of 30 entries that start at 0, and one index
     * addresses the same entry in all three.
     */
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemState;
    public static int actionPoints;
    public static int ballOwner;
    public static int activeSprite;
    public static int asIndex;
    public static int activeUnit;
    public static int animTick;
    public static int animSpeed;
    /**
     * Two rows of 15 ints, with laneSize holding one int per row; both start zeroed.
     */
    public static int[][] carsByLane;
    public static int[] laneSize;
    public static int cursorX2;
    public static int cursorY2;
    public static int[] pageTable;
    public static int itemCount;
    public static int[] groupLeaders;
    public static boolean flagRaised;
    public static boolean autoFire;
    private static int lastTouchX;
    private static int lastTouchY;
    private static boolean firstRun;
    public static final int[] cheatCode;
    public static int cheatIndex;
    public static boolean cheatEnabled;
    /**
     * pathOffsets and textIndexes both hold six bytes, so one index from 0 to 5 is valid in both;
     * pathOffsets rises from 5 to 27 and textIndexes from 26 to 31.
     */
    static final byte[] pathOffsets;
    static final byte[] textIndexes;
    public static short[][] actionTable;
    /**
     * 24 bytes laid out as six records of four, whose first bytes run 72, 73, 74, 75, 76 and 77.
     */
    static final byte[] lineLabels;
    /**
     * Four ints in descending order, 27, 15, 7 and 0.
     */
    static final int[] rowOffsets;
    public static short[][] itemTable;
    public static int itemPage;
    public static int itemSelection;
    /**
     * Five rows of unequal length, 16, 6, 3, 10 and 10, holding small non-negative bytes.
     */
    public static byte[][] cardMap;
    public static byte[][][] permutations;
    public static byte[][][] levelTiles;
    public static int[][] itemStats;
    public static boolean[] hasBonusFlags;
    /**
     * Starts null, so it must be assigned before any RecordStore call is made on it.
     */
    static RecordStore recordStore;
    public static final byte[] probA;
    public static final byte[] probB;
    public static final byte[][] probTable;
    static int[] bounds;
    static boolean inMenu;
    static boolean hasShownIntro;
    static boolean dirty2;
    static int hitIndex;
    static int lastHit;
    static int difficulty2;
    /**
     * Seven pairs of ints, all 0 at start.
     */
    static int[][] enemyPos;
    static int offscreenY;
    static byte[] optionBits;
    static int runnerIndex;
    static int spawnIndex;
    public static int cellPixels;
    public static Image backImage;
    public static Image bgImage;
    public static int languageIndex;
    static int busyFlag;
    static Graphics gfx;
    static boolean dirty;
    /**
     * blinkClock, elapsedMillis and clockMillis start at 0, while lastFrameTime2 alone starts at
     * the wall-clock time of class loading.
     */
    static long blinkClock;
    static long elapsedMillis;
    private static long lastFrameTime2;
    static long clockMillis;
    public static int menuFocus;
    static boolean initialized;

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
        // Unused local tables.
        short[] altFlags = {2048, -31724, -31728, -31708, -31712, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // These three reference fields are set to null explicitly, which is the same value they
        // would get by default.
        buffer = null;
        fileNames = null;
        labelTable = null;
        byte[] stepPattern = {0, 1, 0, 1, 0, -1, 0, 1, 0, 1};
        byte[] sizePattern = {11, 11, 30, 11, 11};
        // curFrame and curFI both start at 17.
        curFrame = 17;
        curFI = 17;
        fontIds = new int[]{3, 4, 5, 6};
        actors = new SpriteSheet[14];
        coins = 0;
        cursorPos = 0;
        outcome = 0;
        paused = false;
        phase = 0;
        bonusFlag = false;
        // activeMode starts at 256, while activeMode2 further down starts at -1.
        activeMode = 256;
        phaseTimer = 0;
        cursorX3 = 0;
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
        hintDelay = 30;
        bonusPoints = 5;
        // Derived once while the class loads, 60 - 10 = 50, so cameraY does not follow later
        // changes to hudY.
        cameraY = hudY - 10;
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
        drifting = false;
        activeMode2 = -1;
        selectedIndex = -1;
        cursorX = 0;
        cursorY = 0;
        fireLocked = false;
        yOffset = -1;
        checksums = new int[]{5671976, 4553238};
        alphaLevel = 30;
        cameraY3 = 30;
        levelGrid = new int[30][22];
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
        bounceTable = nArray5;
        // Both assignments copy only the reference, so these two names are the same three-row
        // array as bounceTable.
        frictionTable = bounceTable;
        laneCounts2 = bounceTable;
        cursor = 0;
        activeAnimation = -1;
        itemX = new int[30];
        itemY = new int[30];
        itemState = new int[30];
        actionPoints = -1;
        ballOwner = -1;
        activeSprite = -1;
        asIndex = -1;
        activeUnit = -1;
        animTick = 0;
        animSpeed = 5;
        carsByLane = new int[2][15];
        laneSize = new int[2];
        (new int[1][])[0] = new int[0];
        // cursorX2 starts at 0xFF0000, which is 16711680, and cursorY2 at 255; the two values have
        // no set bits in common.
        cursorX2 = 0xFF0000;
        cursorY2 = 255;
        pageTable = new int[2];
        itemCount = 5;
        groupLeaders = new int[2];
        flagRaised = false;
        autoFire = false;
        // lastTouchX starts at -1 but lastTouchY at 0, and firstRun starts true.
        lastTouchX = -1;
        lastTouchY = 0;
        firstRun = true;
        // Eight fixed ints, with cheatIndex starting at 0 and cheatEnabled at false.
        cheatCode = new int[]{2, 0, 0, 8, 8, 0, 0, 2};
        cheatIndex = 0;
        cheatEnabled = false;
        pathOffsets = new byte[]{5, 9, 20, 22, 25, 27};
        textIndexes = new byte[]{26, 27, 28, 29, 30, 31};
        // 30 rows of 14 shorts. The last column is 0 in row 0, -1 in row 1 and 2 in every row from
        // index 2 onward. Column 1 is 120 in most rows, 64 in rows 16 to 18, and -1 in rows 0, 1,
        // 15 and 29.
        actionTable = new short[][]{{-1, -1, -1, -1, 0, 1, 12, 13, -1, 0, 24, 1, 0, 0},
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
        // itemPage starts at 0 and itemSelection at -1.
        itemPage = 0;
        itemSelection = -1;
        // Row 0 lists 0 to 15 in order, rows 1 to 3 are subsets of those values, and row 4 holds
        // 16 to 25.
        cardMap = new byte[][]{new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, new byte[]{0, 2, 3, 4, 5, 6}, new byte[]{1, 7, 10}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 15}, new byte[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25}};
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
        // 3 again. Changing a byte in levelTiles[4] also changes levelTiles[3] and
        // permutations[3].
        byte[][][] byArray6 = new byte[5][][];
        byArray6[0] = permutations[0];
        byArray6[1] = permutations[1];
        byArray6[2] = permutations[2];
        byArray6[3] = permutations[3];
        byArray6[4] = permutations[3];
        levelTiles = byArray6;
        // 26 rows by 9 columns, and hasBonusFlags holds five booleans; both start zeroed or false.
        itemStats = new int[26][9];
        hasBonusFlags = new boolean[5];
        recordStore = null;
        // probA becomes 4, 2, 1, 1.
        byte[] byArray7 = new byte[4];
        byArray7[0] = 4;
        byArray7[1] = 2;
        byArray7[2] = 1;
        byArray7[3] = 1;
        probA = byArray7;
        // Only indexes 0 and 1 are set, and the other two keep the default 0, so probB is 2, 1, 0,
        // 0.
        byte[] byArray8 = new byte[4];
        byArray8[0] = 2;
        byArray8[1] = 1;
        probB = byArray8;
        // Index 1 is probB and every other index is probA. The four rows share one array, so
        // writing probTable[0][0] also changes probTable[2][0], probTable[3][0], probTable[4][0]
        // and probA[0].
        byte[][] byArray9 = new byte[5][];
        byArray9[0] = probA;
        byArray9[1] = probB;
        byArray9[2] = probA;
        byArray9[3] = probA;
        byArray9[4] = probA;
        probTable = byArray9;
        // Index 0 keeps its default 0, so bounds is 0, 1.
        int[] nArray10 = new int[2];
        nArray10[1] = 1;
        bounds = nArray10;
        inMenu = false;
        hasShownIntro = false;
        dirty2 = true;
        hitIndex = -1;
        lastHit = -1;
        difficulty2 = 2;
        // difficulty2 starts at 2 and offscreenY below at -20, a negative coordinate.
        enemyPos = new int[7][2];
        offscreenY = -20;
        // The local byArray7 is reused, but a fresh array is allocated before any write, so probA
        // keeps 4, 2, 1, 1. Writing into the old array would change probA and every probTable row
        // sharing it. Index 2 is left at 0, giving optionBits 1, 2, 0, 1.
        byArray7 = new byte[4];
        byArray7[0] = 1;
        byArray7[1] = 2;
        byArray7[3] = 1;
        optionBits = byArray7;
        // runnerIndex and spawnIndex both start at -1, like hitIndex and lastHit above.
        runnerIndex = -1;
        spawnIndex = -1;
        // cellPixels starts at 24, and both images start null.
        cellPixels = 24;
        backImage = null;
        bgImage = null;
        languageIndex = 0;
        // busyFlag is an int that starts at 13, not a 0 or 1 value.
        busyFlag = 13;
        gfx = null;
        dirty = false;
        blinkClock = 0L;
        elapsedMillis = 0L;
        // Only this clock field reads the system clock here, so it holds the milliseconds at class
        // loading, while the other clock fields start at 0.
        lastFrameTime2 = System.currentTimeMillis();
        clockMillis = 0L;
        // menuFocus starts at -1 and initialized at false.
        menuFocus = -1;
        initialized = false;
    }
}
