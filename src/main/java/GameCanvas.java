/*
 * A full-screen MIDP display canvas that can also be handed to a thread as a Runnable, with the
 * game's state held almost entirely in static fields. Because those fields are static, every
 * instance and every other class that can see them works on the same single copy, with no object
 * reference needed. Public fields can be read or changed from any class. Package-private fields
 * are limited to this package, and private fields to this class alone. Apart from the fields given
 * explicit values, ints start at 0, booleans at false, longs at 0 and references at null until
 * something assigns them.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Being final, the class cannot be subclassed. As a Canvas it can be made current on a Display and
 * receive key and paint callbacks. As a Runnable it can be passed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gcRequestLevel;
    public static int currentScreen;
    /**
     * Of all the int fields, only mode gets a non-zero initial value, -1. Any test of whether mode
     * has been set must compare against -1, not 0.
     */
    public static int mode = -1;
    /**
     * Every literal is within the short range of -32768 to 32767, so the initializer needs no
     * casts. The field is public and not final, so any class may replace the array or overwrite
     * its entries.
     */
    public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680,
            -31664, -31660, -1, -1};
    public static byte[] dataA;
    public static byte[] buffer;
    public static String[] fileNames;
    public static String[] labelTable;
    public static int frame;
    public static int frameIndex;
    /**
     * Java requires a static final field without an initializer to be assigned exactly once while
     * the class initializes. The reference can never change afterwards, but the array's elements
     * can still be written.
     */
    public static final int[] fontIds;
    public static SpriteSheet[] actors;
    public static int coins;
    public static int cursorPos;
    public static int outcome;
    public static boolean paused;
    public static int phase;
    public static boolean bonusFlag;
    public static int phaseTimer;
    public static int cursorX3;
    public static int cursorY3;
    /**
     * The generator is private, so only this class can draw values from it. It is null until
     * assigned.
     */
    private static Random random;
    public static byte[] charMap;
    public static int baseOffset;
    public static int[] scores;
    public static byte[] dataD;
    public static int hudY;
    public static int hintDelay;
    public static int bonusPoints;
    public static int cameraY;
    public static short[][] levelTable;
    public static int catchDistX;
    public static int fieldState;
    public static int levelIndex;
    public static int bottomBound;
    public static int ballCount;
    public static int cameraY2;
    public static int difficulty;
    public static int endY;
    public static int boostAccel;
    public static int gameState;
    public static int lastState;
    public static boolean drifting;
    public static int activeMode;
    public static int pendingRow;
    public static int cursorX;
    public static int cursorY;
    public static int hitCount;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    private static int shotTimer;
    private static int aimAngle;
    private static int aimDirection;
    private static int lastDelay;
    private static boolean fireLocked;
    public static int yOffset;
    /**
     * Like the other final arrays, only the reference is fixed; the stored elements can still be
     * modified.
     */
    public static final int[] checksums;
    public static int alphaLevel;
    public static int cameraY3;
    public static int markerSize;
    public static int markerOffset;
    public static int maxX;
    public static int kickTimer;
    public static int[][] levelGrid;
    /**
     * The final modifier fixes only the outer array. Both the inner row arrays and their values
     * stay writable.
     */
    public static final int[][] bounceTable;
    public static final int[][] frictionTable;
    public static final int[][] laneCounts2;
    public static int cursor;
    public static int activeAnimation;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemState;
    public static int actionPoints;
    public static int ballOwner;
    public static int activeSprite;
    public static int asIndex;
    public static int activeUnit;
    public static boolean animating;
    public static int avCount;
    public static int selectionMode;
    public static int animTick;
    public static int animSpeed;
    public static int decoyIndex;
    public static int lastSprite;
    public static int[][] carsByLane;
    public static int[] laneSize;
    public static int cursorX2;
    public static int cursorY2;
    public static int pageOffset;
    public static int lastTarget;
    public static int[] pageTable;
    public static int itemCount;
    public static int[] groupLeaders;
    public static boolean flagRaised;
    public static int delayTicks;
    public static boolean autoFire;
    public static int limitA;
    public static int groupSize;
    public static int laneCount;
    public static int laneSpacing;
    public static int groupStart;
    public static int groupEnd;
    public static int retargetCooldown;
    public static int limitB;
    public static int groupSize2;
    public static int laneCount2;
    public static int laneSpacing2;
    public static int groupStart2;
    public static int groupEnd2;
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
    public static int lagFactor;
    private static int touchStartX;
    private static int touchStartY;
    private static boolean wasDragging;
    public static int timeLimit;
    /**
     * A final array, so only the reference is fixed; the code values stored in it can still
     * change.
     */
    public static final int[] cheatCode;
    public static int cheatIndex;
    public static boolean cheatEnabled;
    static final byte[] pathOffsets;
    static final byte[] textIndexes;
    public static short[][] actionTable;
    static final byte[] lineLabels;
    static final int[] rowOffsets;
    public static short[][] itemTable;
    public static int blink;
    public static int blinkDir;
    public static int currentRecord;
    public static int mapSeedA;
    public static int mapSeedB;
    public static boolean mapFlagA;
    public static boolean savedVibrate;
    public static int maxTurns;
    public static int cardCount;
    public static int boardOffset;
    public static int rowCount;
    public static int columnCount;
    public static int matchIndex;
    public static byte[] cardIds;
    public static int focusIndex;
    public static byte[][] cardMap;
    public static byte[][][] permutations;
    public static byte[][][] levelTiles;
    public static int[][] itemStats;
    public static int dialogState;
    public static byte[] saveBuffer;
    public static boolean[] hasBonusFlags;
    public static byte[] settingsBuffer;
    public static boolean gameLoaded;
    /**
     * One RecordStore reference is shared by all code in the package. Any open or close through
     * this field affects every user of it.
     */
    static RecordStore recordStore;
    public static final byte[] probA;
    public static final byte[] probB;
    public static final byte[][] probTable;
    public static byte[] currentHand;
    public static byte[][] pathSegments;
    static int[] bounds;
    static boolean inMenu;
    static String[] messages;
    static int levelId;
    static int currentItem;
    static boolean hasShownIntro;
    static boolean dirty2;
    static boolean quitRequested;
    static int hitIndex;
    static int lastHit;
    static int rating;
    static int difficulty2;
    static int levelCount;
    static int levelIndex2;
    static boolean savedFlag;
    static boolean canResume;
    static boolean flag2;
    static int[][] enemyPos;
    static int offscreenY;
    static byte[] optionBits;
    static boolean inMenu2;
    static int runnerIndex;
    static int maxScroll;
    static int difficulty3;
    static int savedCursor;
    static int spawnIndex;
    static int yOffset2;
    public static int autoPlay;
    public static int savedItem;
    public static int savedSub;
    public static int cellPixels;
    public static int introDeadline;
    /**
     * The two Image fields are static, so a single decoded image of each is kept for the whole
     * program rather than one per canvas.
     */
    public static Image backImage;
    public static Image bgImage;
    public static int languageIndex;
    static int progressPercent;
    static int busyFlag;
    private static String statusText;
    private static int statusY;
    /**
     * A single static Graphics reference, shared across instances.
     */
    static Graphics gfx;
    static byte[] bufferA;
    static byte[] bufferB;
    static boolean dirty;
    static long frameTime;
    /**
     * The only per-instance field, and it starts as false. Every other field here is shared by all
     * GameCanvas objects.
     */
    private boolean ready = false;
    static long blinkClock;
    static long elapsedMillis;
    private static long lastFrameTime2;
    static long clockMillis;
    public static int menuFocus;
    static boolean initialized;
    public static long currentTime;
    public static long lastFrameTime;
    public static long lastInputTime;
    /**
     * The fields from here to the end are private. They are the only state in this block that no
     * code outside this class can reach, so changes to them stay local to the class.
     */
    private static String currentPath;
    private static InputStream inputStream;
    private static int streamPosition;
    private static short headerSize;
    private static int[] recordOffsets;
    private static short recordCount;
    private static short[] recordStarts;
    private static int currentRecord2;
    private static byte[] copyBuffer;
}
