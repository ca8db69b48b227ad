/*
 * Holds the whole game's state as static fields and drives it one tick at a time: updatePlay
 * dispatches on gameState (0 to 7) to a per-state handler, and drawFrame picks overlays from the
 * same gameState. Packed binary resources are decoded here: team and player records from dataA,
 * and a string table into messages. Sprite sheets live in actors and are reached through
 * index-based wrapper methods. Units are rows of levelGrid, with indices 0-14 on one side and
 * 15-29 on the other. Resource reads follow the order openResource, then readRecord/readInt, then
 * closeResource.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Written only by requestGc, right after the collector is asked to run.
     */
    static int gcRequestLevel;
    public static int currentScreen;
    /**
     * Starts at -1, which is outside the 0-21 range of codes that keyPressed stores.
     */
    public static int mode = -1;

    // packed field descriptors: bit 15 = scaled, bits 8-11 = bit count, bits 4-7 = byte offset, bits 0-3 = shift
    public static short[] flagTable = new short[]{1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680, -31664, -31660, -1, -1};

    /**
     * Main record filled by loadMainData. Team records of 12 bytes start at offset 26, player
     * records of 6 bytes start at 338, and name text starts at 2678.
     */
    public static byte[] dataA;
    /**
     * Bytes 0-23 hold the two chosen 12-byte team records, and bytes 24-203 hold 30 six-byte
     * player records copied by loadPairNames.
     */
    public static byte buffer[];
    public static String[] fileNames;
    /**
     * Uppercased player names: entries 0-14 belong to team idxA and entries 15-29 to team idxB.
     */
    public static String[] labelTable;
    public static int stateIndex;
    public static int stateCount;
    /**
     * Maps a font number to the actors slot that holds its sheet.
     */
    public static final int[] fontIds;
    /**
     * Most helpers below index this array directly, so an empty slot throws NullPointerException;
     * isSpriteEmpty tests for that.
     */
    public static SpriteSheet[] actors;
    public static int matchTime;
    public static int matchPeriod;
    public static int periodTimer;
    public static boolean soundOn;
    public static int phase;
    public static boolean bonusFlag;
    public static int frameCount;
    public static int tickCount;
    private static Random random;
    public static byte[] charMap;
    public static int baseOffset;
    /**
     * Offset table from loadStringTable with baseOffset+1 entries. Entry 0 stays 0 and the last
     * entry is the total text length.
     */
    public static int[] scores;
    public static byte[] dataD;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Rows are chosen by levelIndex2, and resetLevel copies columns 0-8 into the level fields.
     */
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
    /**
     * Selects the handler that updatePlay runs and the overlay that drawFrame draws. State 7 is
     * the level-name transition set by enterLevel.
     */
    public static int gameState;
    public static int previousState;
    public static int activeMode;
    public static int nextMode;
    public static int phaseTimer;
    public static int cursorY;
    public static int hitCount;
    public static int homeShots;
    public static int awayShots;
    public static int awayScore;
    private static int shotTimer;
    private static int aimAngle;
    private static int aimDirection;
    private static int lastDelay;
    private static boolean fireLocked;
    public static int yOffset;
    public static final int[] stateTable;
    public static int menuIndex;
    public static int menuCount;
    /**
     * One row per unit (0-29). Columns 0 and 1 are copied into ballX and ballY, column 7 is
     * compared against 16 and 256, and column 12 feeds lastDelay.
     */
    public static int levelGrid[][];
    public static final int[][] frictionTable;
    public static final int[][] laneCounts2;
    public static int cursor;
    public static int actionPoints;
    public static int ballOwner;
    public static int activeSprite;
    public static int asIndex;
    public static int activeUnit;
    public static boolean animating;
    public static int avCount;
    public static int decoyIndex;
    public static int lastSprite;
    public static int pageOffset;
    public static int lastTarget;
    public static int passCount;
    public static int[] groupLeaders;
    public static boolean flagRaised;
    public static int delayTicks;
    public static boolean autoFire;
    public static int limitA;
    public static int groupSize;
    public static int laneCount;
    public static int laneSpacing;
    public static int limitB;
    public static int groupSize2;
    public static int laneCount2;
    public static int laneSpacing2;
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
    private static boolean firstRun;
    static String[] messages;
    static boolean dirty2;
    static int levelIndex2;
    static boolean inMenu2;
    public static int cellPixels;
    static Graphics gfx;
    static long blinkClock;
    static long clockMillis;
    private static String currentPath;

    /**
     * Runs the collector first, then records the requested level.
     */
    final void requestGc(int i) {
        System.gc();
        gcRequestLevel = i;
    }

    /**
     * Locking on the class means every write to mode from key callbacks passes through a single
     * lock.
     */
    public static synchronized final void setPendingKey(int iKey)
    {
        mode = iKey;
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
        // -6 becomes 20 and -7 becomes 21. Any other code leaves mode unchanged.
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
        // A held key is treated as repeated presses, so mode keeps being rewritten while the key
        // is down.
        keyPressed(keyCode);
    }

    /**
     * Must run before loadPairNames or decodeField, which both read dataA.
     */
    public final void loadMainData() throws Exception
    {
        GameCanvas.openResource("/2");
        GameCanvas.dataA = GameCanvas.readRecord(0);
        GameCanvas.closeResource();
    }

    public final void releaseMainData()
    {
        dataA = null;
        System.gc();
    }

    /**
     * Copies the records and names of two teams out of dataA into buffer, fileNames and
     * labelTable. Needs dataA and messages to be loaded first.
     */
    public static final void loadPairNames(int idxA, int idxB)
    {
        if (buffer == null)
            buffer = new byte[234];
        // Scans all 26 team records at 26+12*i and copies only the two chosen ones: idxA to bytes
        // 0-11 and idxB to bytes 12-23. For example, idxA=3 reads from offset 62. If both indices
        // are equal, only bytes 12-23 are filled.
        for (int i = 0; i < 26; i++)
        {
            int j = 26 + 0xC * i;
            if (i == idxA || i == idxB)
            {
                int k = 0;
                if (i == idxB)
                    k += 0xC;
                for (int m = 0; m < 12; m++)
                {
                    buffer[k + m] = dataA[j + m];
                }
            }
        }
        if (fileNames == null)
        	fileNames = new String[2];
        // Team names sit at messages 231 onward, one per team index.
        fileNames[0] = messages[231 + idxA];
        fileNames[1] = messages[231 + idxB];
        if (labelTable == null)
        	labelTable = new String[30];
        for (int l = 0; l < 15; l++)
        {
            // Player l of team t sits at 338+6*(t*15+l). For example, t=2 and l=1 give offset 524,
            // which is copied to buffer 30-35.
            int recordOffset = 6 * (idxA * 15 + l);
            for (int b = 0; b < 6; b++)
            {
                buffer[24 + l * 6 + b] = dataA[338 + recordOffset + b];
            }
            recordOffset = 6 * (idxA * 15 + l);
            // Each player record begins with a big-endian name offset into the text at 2678,
            // followed by a one-byte name length.
            int nameOffset = GameCanvas.readU16(338 + recordOffset);
            byte nameLength = dataA[338 + recordOffset + 2];
            String name = new String(dataA, 2678 + nameOffset, nameLength);
            labelTable[l] = name.toUpperCase();
            // Same steps for team idxB, which fills buffer from byte 114 and labelTable from entry
            // 15.
            recordOffset = 6 * (idxB * 15 + l);
            for (int b = 0; b < 6; b++)
            {
                buffer[24 + (l + 15) * 6 + b] = dataA[338 + recordOffset + b];
            }
            recordOffset = 6 * (idxB * 15 + l);
            nameOffset = GameCanvas.readU16(338 + recordOffset);
            nameLength = dataA[338 + recordOffset + 2];
            String otherName = new String(dataA, 2678 + nameOffset, nameLength);
            labelTable[l + 15] = otherName.toUpperCase();
        }
    }

    /**
     * Reads from the default field position, byte 6 of the team record.
     */
    private static int readPackedField(int param_idx, int param_fieldId)
    {
    	return decodeField(param_idx, param_fieldId, -1);
    }

    /**
     * Reads one bit field of team idx's record. flagTable[fieldId] gives the byte, shift and
     * width, and -1 entries return -1. A switchValue other than -1 moves the base to byte
     * switchValue-1.
     */
    private static int decodeField(int param_idx, int param_fieldId, int param_switchValue)
    {
        int fieldOffset = 6;
        if (param_switchValue != -1)
            fieldOffset = param_switchValue - 1;
        int recordOffset = 26 + 12 * param_idx + fieldOffset;
        short packed;
        packed = flagTable[param_fieldId];
        if (packed == -1) {
            return -1;
        }
        byte byteIndex = (byte)(packed >> 4 & 0xf);
        byte bitShift = (byte)(packed & 0xf);
        // Entries with bit 15 set are negative shorts, but shifting right by 15 and masking with 1
        // still yields 1.
        byte scaled = (byte)(packed >> 15 & 1);
        int bitCount = (byte)(packed >> 8 & 0xf);
        // The shift is applied before the mask, and the mask clears the sign-extended bits of the
        // signed byte. For example, shift 4 and width 4 on byte 0xA7 give 10.
        int value = GameCanvas.dataA[recordOffset + byteIndex] >> bitShift & (1 << bitCount) - 1;
        if (scaled == 1) {
            value = GameCanvas.scaleValue(value);
        }
        return value;
    }

    private static int scaleValue(int param1) {
        // Maps a 4-bit value 0..15 onto 1..94. For example, 8 → 800/16+1 = 51 and 15 → 1500/16+1 =
        // 94.
        return param1 * 100 / 16 + 1;
    }

    private static int readU16(int param_seek) {
        // Big-endian unsigned 16-bit read from two consecutive bytes.
        return (dataA[param_seek] & 0xff) << 8 | dataA[param_seek + 1] & 0xff;
    }

    public static final void setLevelData(int param_idx, byte dataA[], int i) throws Exception
    {
        GameCanvas.actors[param_idx] = new SpriteSheet();
        GameCanvas.actors[param_idx].load(dataA, i);
    }

    /**
     * Reads a record from the currently open resource into a new sheet. It then caches images for
     * every palette, except when currentPath refers to the "/4" literal and record 0 is loaded.
     */
    public static final void loadLevelResource(int param_idx, int param_fileId) throws Exception
    {
        byte dataA[] = readRecord(param_fileId);
        GameCanvas.actors[param_idx] = new SpriteSheet();
        GameCanvas.actors[param_idx].load(dataA, 0);
        if (GameCanvas.currentPath != "/4" || param_fileId != 0)
        {
            for (int param1 = 0; param1 < GameCanvas.actors[param_idx].paletteCount; param1++)
            {
                GameCanvas.updateSprite(param_idx, param1, 0, -1, -1);
            }
        }
    }

    /**
     * This method and the one-line wrappers that follow forward their arguments unchanged to the
     * sheet in actors[param_idx].
     */
    public static final void updateSprite(int param_idx, int i, int param_7, int param_pitchIdx, int param_blocksPerPass)
    {
        GameCanvas.actors[param_idx].cacheImages(i, param_7, param_pitchIdx, param_blocksPerPass);
    }

    public static final void resetSprite(int param_idx)
    {
        GameCanvas.actors[param_idx].trimMemory();
    }

    public static final void drawSpriteText(int param_idx, Graphics graphics, String string, int j, int k, int param_15, int l)
    {
        GameCanvas.actors[param_idx].drawText( graphics, string, j, k, param_15, l);
    }

    public static final int getSpriteValue(int param_idx, int param_fileIdx)
    {
        return GameCanvas.actors[param_idx].getModuleCount(param_fileIdx);
    }

    public static final int querySprite(int param_idx, int param_fileIdx, int param_partIdx)
    {
        return GameCanvas.actors[param_idx].getCellFlag(param_fileIdx, param_partIdx);
    }

    public static final int querySpriteCell(int param_idx, int param_fileIdx, int param_partIdx)
    {
        return GameCanvas.actors[param_idx].getCellIndex(param_fileIdx, param_partIdx);
    }

    public static final int getSpriteStat(int param_SpriteIdx, int param_fileIdx)
    {
        return GameCanvas.actors[param_SpriteIdx].getPartCount( param_fileIdx);
    }

    public static final void drawSpriteFrame(int param_idx, Graphics graphics, int param_objectIdx, int param_baseLayer, int param_spriteFrameX, int param_spriteFrameY, int param_fileIdx, int param_moduleIdx, int param_partIdx)
    {
        GameCanvas.actors[param_idx].drawCell(graphics, param_objectIdx, param_baseLayer, param_spriteFrameX, param_spriteFrameY, param_fileIdx, param_moduleIdx, param_partIdx);
    }

    public static final void drawSpritePart(int param_idx, Graphics graphics, int param_objectIdx,
												int param_baseLayer, int param_spriteFrameX,
												int param_spriteFrameY, int param_fileIdx,
												int param_moduleIdx)
    {
        GameCanvas.actors[ param_idx].drawModule(graphics,  param_objectIdx,  param_baseLayer, param_spriteFrameX, param_spriteFrameY,  param_fileIdx,  param_moduleIdx);
    }

    public static final void drawSpriteSimple(int param_idx, Graphics graphics, int param_objectIdx, int param_baseLayer, int param_spriteFrameX, int param_spriteFrameY)
    {
        GameCanvas.actors[param_idx].drawFrame(graphics, param_objectIdx, param_baseLayer, param_spriteFrameX, param_spriteFrameY);
    }

    public static final void setSpriteOption(int param_idx, int param_fontId)
    {
        GameCanvas.actors[param_idx].setPalette(param_fontId);
    }

    public static final void setSpriteLabel(int param_idx, String string, int i)
    {
       GameCanvas.actors[param_idx].measureText( string, i);
    }

    /**
     * Reports whether the slot holds no sheet, for example after freeSprite.
     */
    public static final boolean isSpriteEmpty(int param_idx)
    {
    	boolean isEmpty = false;
            if ( GameCanvas.actors[param_idx] != null)
                isEmpty = false;
            else
                isEmpty = true;
            return isEmpty;
    }

    public static final int getSpriteColor(int param_spriteIdx, int param_spriteImgIdx)
    {
        int res1;
        int res2;

            // The shift binds after the addition, so this is (last part of the frame) × 4: the
            // entry of its 4-byte regionData record.
            res2 = GameCanvas.actors[param_spriteIdx].partIndex[param_spriteImgIdx] + getSpriteStat(param_spriteIdx, param_spriteImgIdx) - 1 << 2;
            res1 = GameCanvas.actors[ param_spriteIdx].regionData[res2 + 3] & 0xff;
            res2 = GameCanvas.actors[ param_spriteIdx].regionData[res2] & 0xff;
        // Returns byte 0 with the top two bits of byte 3 placed in bits 8-9. For example, bytes
        // 0x12 and 0xC5 give 0x312.
        return res2 | (res1 & 0xc0) << 2;
    }

    public static final int getCurrentBase(int param_idx)
    {
        // Returns the static SpriteSheet.textWidth, which all sheets share; param_idx is not used.
        return SpriteSheet.textWidth;
    }

    public static final void allocSpriteBuffer(int param_idx)
    {
       // One entry per byte value, filled by setSpriteByte to map characters to glyph indices.
       GameCanvas.actors[ param_idx].charIndex = new byte[256];
    }

    public static final void setSpriteByte(int param_idx, int index, int value)
    {
       GameCanvas.actors[ param_idx].charIndex[index] = (byte)value;
    }

    public static final void setLimitX(int param_idx, int param_limit)
    {
        // Clip bounds are static on SpriteSheet, so they apply to every sheet, and param_idx is
        // not used.
        SpriteSheet.clipStart = param_limit;
    }

    public static final void setLimitY(int param_idx, int param_limit)
    {
        SpriteSheet.clipEnd = param_limit;
    }

    public static final int getSpriteIndex(int param_idx, int index)
    {
        // Masked so the stored byte reads as 0-255.
        return GameCanvas.actors[param_idx].heights[index] & 0xff;
    }

    public static final void freeSprite(int param_idx)
    {
        GameCanvas.actors[param_idx].release();
        // The slot is cleared after release, so isSpriteEmpty returns true afterwards.
        GameCanvas.actors[ param_idx] = null;
    }

    public static final void clearSpriteRows(int param_idx)
    {
        // Only row 0 of images is cleared.
        for(int i=0;i<GameCanvas.actors[param_idx].imageCount;i++)
        	GameCanvas.actors[param_idx].images[0][i] = null;
    }

    /**
     * Returns a value in the inclusive range between the two bounds, in either order. For example,
     * (7,3) becomes (3,7) and gives nextInt mod 5 plus 3, so 3..7.
     */
    public static final int randomRange(int param_a, int param_b)
    {
        if (param_b == param_a)
            return param_a;
        if (param_b < param_a) {
            int mutualValue = param_a;
            param_a = param_b;
            param_b = mutualValue;
        }
        return Math.abs(random.nextInt()) % (param_b - param_a + 1) + param_a;
    }

    // approximate distance without a square root
    public static final int approxMagnitude(int param_a, int param_b)
    {
        if (param_a < 0)
            param_a = -param_a;
        if (param_b < 0)
            param_b = -param_b;
        int k = param_a <= param_b ? param_a : param_b;
        // Works out to max plus about 3/8 of min. For example, (300,400) gives 700-150-75+37 =
        // 512, where the true length is 500.
        return param_a + param_b - (k >> 1) - (k >> 2) + (k >> 3);
    }

    /**
     * Builds a font sheet from record fontId of "/1". Its character map sends ' '..'Z' to 0..58,
     * 'a'..'z' to 33..58 (the same glyphs as 'A'..'Z'), and each charMap byte k to 59+k. The
     * resource stays open unless closeAfter is set.
     */
    public static final void loadFontSprite(int param_fontId, boolean param_closeAfter) throws Exception
    {
        GameCanvas.openResource("/1");
        GameCanvas.loadLevelResource(GameCanvas.fontIds[param_fontId], param_fontId);
        GameCanvas.allocSpriteBuffer(GameCanvas.fontIds[param_fontId]);
        for (int i = 32; i <= 90; i++)
            GameCanvas.setSpriteByte(GameCanvas.fontIds[param_fontId], i, i - 32);

        for (int j = 97; j <= 122; j++)
            GameCanvas.setSpriteByte(GameCanvas.fontIds[param_fontId], j, j - 97 + 33);

        for (int k = 0; k < GameCanvas.charMap.length; k++) {
        	GameCanvas.setSpriteByte(GameCanvas.fontIds[param_fontId], GameCanvas.charMap[k] & 0xff, 59 + k);
        }

        if (param_closeAfter)
            GameCanvas.closeResource();
    }

    public static final Image loadImageResource(String param_filePath, int param_fileIdx, boolean param_closeAfter) throws Exception
    {
        Image image = null;
        GameCanvas.openResource(param_filePath);
        byte dataB[] = GameCanvas.readRecord(param_fileIdx);
        // Decodes the raw record bytes with Image.createImage, which throws if they are not an
        // image format the device supports.
        image = Image.createImage( dataB, 0, dataB.length);
        System.gc();
        if (param_closeAfter)
            GameCanvas.closeResource();
        return image;
    }

    /**
     * Reads a count and count offsets, then the text bytes. String i spans bytes
     * scores[i]..scores[i+1]. For example, offsets {0,5,9,14} give a 14-byte dataD, and message 1
     * is bytes 5-8.
     */
    public static final void loadStringTable(String str, int idx, boolean flag) throws Exception
    {
        GameCanvas.openResource(str);
        GameCanvas.recordLength(idx);
        baseOffset = GameCanvas.readInt();
        scores = new int[baseOffset + 1];
        for (int param1 = 1; param1 < baseOffset + 1; param1++)
            scores[param1] = GameCanvas.readInt();

        // The last offset equals the total text length.
        GameCanvas.dataD = new byte[scores[baseOffset]];
        GameCanvas.readFully(GameCanvas.dataD, 0, GameCanvas.dataD.length);
        if (flag)
            GameCanvas.closeResource();
        messages = new String[baseOffset];
        for (int param1 = 0; param1 < baseOffset; param1++)
        {
            int size = (scores[param1 + 1] & 0xffff) - (scores[param1] & 0xffff);
            // Stops at the first empty string, so it and every later entry stay null.
            if (size == 0)
                break;
            messages[param1] = new String(dataD, scores[param1] & 0xffff, size);
            // Only the first "%VERSION%" in a string is replaced, with the MIDlet-Version
            // application property.
            int param = messages[param1].indexOf("%VERSION%");
            if (param >= 0)
            {
                String s = ((MIDlet)GloftRR08.instance).getAppProperty("MIDlet-Version");
                messages[param1] = messages[param1].substring(0, param) + s + messages[param1].substring(param + "%VERSION%".length(), messages[param1].length());
            }
        }
    }

    /**
     * Fills sheet slot 2, which drawCursorBox draws the aim bar from.
     */
    public static final void loadMenuData() throws Exception
    {
        GameCanvas.openResource("/6");
        GameCanvas.loadLevelResource(2, 0);
        GameCanvas.closeResource();
    }

    public static final void checkBounds()
    {
    	// Runs only while the ball is in play (state 1) and not in mode 4.
    	if(gameState!=1||activeMode==4)return;
        if (ballY < 0 || ballY > 151296 || ballX < -34816 || ballX > 268288) {
            // In mode 8, zeroing cursorY makes updatePlay re-enter mode 8 on the next tick instead
            // of stopping the ball.
            if (activeMode == 8) {
                cursorY= 0;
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
            // Stops the ball, regroups the units through resetTimers, then switches to state 2 and
            // starts phase 0.
            GloftRR08.instance.setMusic(0, 4);
            ballVelX= 0;
            ballVelY= 0;
            ballVelZ= 0;
            ballHeight= 0;
            computeHudPos();
            resetTimers();
            gameState= 2;
            beginPhase(0);
        }
        // With no mode active, the holder on side cursor (actionPoints/15) gets state 2048 once
        // its x passes 250880.
        if (activeMode == -1 && actionPoints != -1 && actionPoints / 15 == cursor && levelGrid[actionPoints][0] > 250880) {
           setState(actionPoints, 2048);
        }
    }

    public static final void resetLevel()
    {
		startPeriod(true);
		awayShots= 0;
		awayScore= 0;
		hitCount= 0;
		homeShots= 0;
		firstRun= true;
		// Copies columns 0-8 of row levelIndex2 into the level parameters.
		catchDistX= GameCanvas.levelTable[levelIndex2][0];
		fieldState= GameCanvas.levelTable[levelIndex2][1];
		levelIndex= GameCanvas.levelTable[levelIndex2][2];
		bottomBound= GameCanvas.levelTable[levelIndex2][3];
		ballCount= GameCanvas.levelTable[levelIndex2][4];
		cameraY2= GameCanvas.levelTable[levelIndex2][5];
		difficulty= GameCanvas.levelTable[levelIndex2][6];
		endY= GameCanvas.levelTable[levelIndex2][7];
		boostAccel= GameCanvas.levelTable[levelIndex2][8];
		// For example, limitA=20 gives groupSize 5, laneCount 15 and laneSpacing 151296/14 =
		// 10806. limitA=1 gives laneCount 1, and the division throws ArithmeticException.
		limitA= frictionTable[0][0];
		groupSize= limitA / 4;
		laneCount= limitA - groupSize;
		laneSpacing= 151296 / (laneCount - 1);
		// For example, limitB=12 gives groupSize2 4, laneCount2 8 and laneSpacing2 151296/9 =
		// 16810.
		limitB= laneCounts2[0][0];
		groupSize2= limitB / 3;
		laneCount2= limitB - groupSize2;
		laneSpacing2= 151296 / (laneCount2 + 1);
		initLevel(true);
    }

    /**
     * Returns to state 0 with every selection index cleared. Unit 5 or unit 20 is placed 2560 to
     * one side of x 116736, at y 75648.
     */
    public static final void initLevel(boolean param_homeSide)
    {
        GameCanvas.gameState = 0;
        GameCanvas.layoutSlots();
        GameCanvas.resetCamera();
        GameCanvas.actionPoints = -1;
        GameCanvas.ballOwner = -1;
        GameCanvas.lastSprite = -1;
        groupLeaders[0] = -1;
        groupLeaders[1] = -1;
        GameCanvas.pageOffset = -1;
        GameCanvas.lastTarget = -1;
        GameCanvas.activeSprite = -1;
        GameCanvas.asIndex = param_homeSide ? 5 : 20;
        setTarget( GameCanvas.asIndex, 116736 + (param_homeSide ? -2560 : 2560), 75648);
        GameCanvas.animating = false;
    }

    public static final void updatePlay() throws Exception
    {
        // A pending nextMode counts phaseTimer down, and the mode is entered when it reaches 0;
        // requestNextLevel sets 20 ticks. Short-circuit evaluation means each counter only
        // decrements while its other conditions hold. Neither counter runs in state 7.
        if (activeMode > -1 && nextMode > -1 && gameState != 7 && --phaseTimer <= 0)
        {
            GameCanvas.enterLevel(GameCanvas.nextMode);
            GameCanvas.nextMode = -1;
        }
        else if (activeMode != 9 && activeMode > 1 && gameState != 7 && --cursorY <= 0)
        {
            GameCanvas.enterLevel(GameCanvas.activeMode);
        }
        // enterLevel sets state 7 before this switch, so updateTransition runs in the same tick.
        // Unknown states do nothing.
        switch (GameCanvas.gameState) {
            case 0: // '\0'
                GameCanvas.updateMenu();
                return;

            case 1: // '\001'
                updatePlay2();
                return;

            case 2: // '\002'
                GameCanvas.cycleSelection();
                return;

            case 3: // '\003'
                GameCanvas.updateAim();
                return;

            case 4: // '\004'
                GameCanvas.commitPhase();
                return;

            case 5: // '\005'
                GameCanvas.handleMenuInput();
                return;

            case 6: // '\006'
                GameCanvas.handlePauseInput();
                return;

            case 7: // '\007'
                GameCanvas.updateTransition();
                return;
        }
    }

    public static final void drawFrame()
    {
        GameCanvas.drawGrid();
        GameCanvas.drawBall();
        GameCanvas.updateVisibility();
        GameCanvas.drawScoreboard();
        if (GameCanvas.gameState == 0 && GameCanvas.asIndex != -1 && isAlly(GameCanvas.asIndex))
        {
            // Hidden one frame in ten, which makes the prompt blink.
            if (GameCanvas.phase % 10 != 0)
                if (isAlly(GameCanvas.asIndex))
                    GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[188], 64, 40, 3, 0);
        }
        if (GameCanvas.flagRaised && GameCanvas.gameState == 1)
        {
            GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[18], 64, 40, 3, 0);
            // Cleared once drawn, so each raise shows the message for a single frame.
            GameCanvas.flagRaised = false;
        }
        if (GameCanvas.animating && GameCanvas.avCount == 0 && GameCanvas.decoyIndex == -1)
            GameCanvas.drawMeter();
        if (GameCanvas.gameState == 3 && shotTimer == -1)
            GameCanvas.drawCursorBox();
        if (GameCanvas.gameState == 4)
            GameCanvas.drawHud();
        if (GameCanvas.gameState == 5 || GameCanvas.gameState == 6)
            GameCanvas.drawTeamInfo();
        if (GameCanvas.gameState == 7 && !inMenu2)
        {
            GameCanvas.drawLevelName(GameCanvas.activeMode);
        }
    }

    public static final void updateMenu()
    {
        GameCanvas.updateUnits();
        // Nothing happens until a kick-off unit exists and its column 7 is not yet 256.
        if (GameCanvas.asIndex == -1 || GameCanvas.levelGrid[GameCanvas.asIndex][7] == 256)
        {
            return;
        }
        // An enemy kicker acts at once. An ally acts only when currentScreen is 5. Left-side units
        // face +1 and the others face -1.
        if (isEnemy(GameCanvas.asIndex))
        {
            GameCanvas.setState(GameCanvas.asIndex, 256);
            GameCanvas.setFacing(GameCanvas.asIndex, isLeftSide(GameCanvas.asIndex) ? 1 : -1, 0);
            return;
        }
        switch (GameCanvas.currentScreen) {
            case 5: // '\005'
                GameCanvas.setState(GameCanvas.asIndex, 256);
                GameCanvas.setFacing(GameCanvas.asIndex, isLeftSide(GameCanvas.asIndex) ? 1 : -1, 0);
                return;

        }
    }

    public static final boolean isValidIndex(int param_index)
    {
        // True only for 0-4.
        return param_index > -1 && param_index < 5;
    }

    public static final void requestNextLevel()
    {
        // Ignored while a countdown is running, so repeated calls do not stack or skip modes.
        if (GameCanvas.phaseTimer > 0)
        {
            return;
        }
        GameCanvas.nextMode = GameCanvas.activeMode + 1;
        GameCanvas.phaseTimer = 20;
        GameCanvas.cursorY = 60;
        // Reaching mode 6 sets bonusFlag, which updateTransition clears.
        if (GameCanvas.nextMode == 6)
            GameCanvas.bonusFlag = true;
    }

    public static final void enterLevel(int param_index)
    {
        GameCanvas.activeMode = param_index;
        GameCanvas.gameState = 7;
    }

    public static final void drawLevelName(int param_index)
    {
        GameCanvas.drawSpritePart(7,GameCanvas.gfx, 15, 0, 10, 0, 0, 0);
        // Mode n takes its title from messages[176+n], so mode 1 uses 177.
        GameCanvas.drawWrappedText(GameCanvas.gfx, GameCanvas.messages[177 + param_index - 1], 64, 73, 3);
        // The prompt is visible for 5 of every 8 blink ticks.
        if (GameCanvas.blinkClock % 8L < 5L)
            GameCanvas.drawWrappedText(GameCanvas.gfx, GameCanvas.messages[153], 64, 103, 3);
    }

    public static final void handleAction(int param_action) throws Exception
    {
        // With no holder yet, unit 5 is used.
        if (GameCanvas.actionPoints == -1)
            GameCanvas.actionPoints = 5;

        GameCanvas.delayTicks = 2;
        GameCanvas.cursorY = 60;
        switch (param_action) {
            case 2: // '\002'
                GameCanvas.setTarget( GameCanvas.actionPoints, 116736, 75648);
                break;

            case 3: // '\003'
                GameCanvas.setTarget( GameCanvas.actionPoints, 116736, 75648);
                break;

            case 4: // '\004'
                GameCanvas.setTarget( GameCanvas.actionPoints, 116736, 75648);
                break;

            case 5: // '\005'
                // Moves to the matching unit on the other half. For example, 7 becomes 22, and
                // unit 7 is placed at x 116736 while unit 22 is placed at 124416.
                GameCanvas.actionPoints = GameCanvas.actionPoints % 15 + 15;
                GameCanvas.setTarget( GameCanvas.actionPoints % 15, 116736, 75648);
                GameCanvas.setTarget( GameCanvas.actionPoints, 124416, 75648);
                break;

            case 6: // '\006'
            default:
                break;

            case 7: // '\007'
                GameCanvas.actionPoints = GameCanvas.actionPoints % 15 + 15;
                GameCanvas.setTarget( GameCanvas.actionPoints, 116736, -2560);
                break;

            case 8: // '\b'
                // Maps the holder back into 0-14.
                GameCanvas.actionPoints %= 15;
                GameCanvas.setTarget( GameCanvas.actionPoints, 233472, 75648);
                break;

            case 9: // '\t'
                GameCanvas.actionPoints %= 15;
                // Enters the aim state with this unit as the shooter. setupRound sets up positions
                // and the aim bar.
                GameCanvas.gameState = 3;
                GameCanvas.activeSprite = GameCanvas.actionPoints;
                GameCanvas.setupRound();
                break;

            case 10: // '\n'
                // Clears the active mode and its flags and resets cellPixels to 35.
                GameCanvas.activeMode = -1;
                GameCanvas.flagRaised = false;
                GameCanvas.dirty2 = false;
                GameCanvas.inMenu2 = false;
                GameCanvas.fireLocked = false;
                softLabels(-1, -1);
                GameCanvas.cellPixels = 35;
                break;
        }
    }

    public static final void updateTransition() throws Exception
    {
        switch (GameCanvas.currentScreen) {
            case 5: // '\005'
               // gameState is set before handleAction, so modes that choose their own state (such
               // as 9, which sets 3) overwrite this 1.
               GameCanvas.gameState = 1;
           		GameCanvas.bonusFlag = false;
                GameCanvas.handleAction(GameCanvas.activeMode);
                return;
        }
    }

    public static final void updatePlay2() throws Exception
    {
    	GameCanvas.updateGame();
        GameCanvas.updateUnits();
        // While someone holds the ball, its position follows that unit's row before the HUD is
        // recomputed.
        if (GameCanvas.hasPlayer())
        {
            GameCanvas.ballX = GameCanvas.levelGrid[GameCanvas.actionPoints][0];
            GameCanvas.ballY = GameCanvas.levelGrid[GameCanvas.actionPoints][1];
            GameCanvas.computeHudPos();
        }
        if (GameCanvas.actionPoints == -1)
        {
            GameCanvas.chooseCar();
        }
        else if (!GameCanvas.animating)
            if (GameCanvas.ballOwner == -1)
            {
                // A loose ball is chased by allies always, and by enemies only when autoFire is
                // set.
                if (isAlly(GameCanvas.actionPoints) || isEnemy(GameCanvas.actionPoints) && autoFire)
                    GameCanvas.findTarget();
            }
            else
            {
                GameCanvas.attemptCapture();
            }
        // Runs last, so the bounds test sees the positions updated in this tick.
        GameCanvas.checkBounds();
    }

    public static final void setupRound() throws Exception{
    	GameCanvas.animating = false;
    	// A left-side shooter puts the ball at 177920; a shooter on the other side puts it at
    	// 55552.
    	GameCanvas.ballX = isLeftSide(GameCanvas.activeSprite) ? 177920 : 55552;
    	 GameCanvas.ballY = 75648;

		for (int i = 0; i < 30; i++) {
			// Every unit moves to its side's edge x (0 or 233472) and keeps its y. Enemies are
			// left in place while activeMode is 0-4.
			if(!(isValidIndex(GameCanvas.activeMode)&&isEnemy(i))){
		GameCanvas.setTarget( i, isLeftSide(i)?0:233472, GameCanvas.levelGrid[i][1]);
			}
		}

		// The shooter stands 2560 off the ball, for example at 180480 for a left-side shooter.
		GameCanvas.setTarget(GameCanvas.activeSprite,GameCanvas.ballX+(isLeftSide(GameCanvas.activeSprite)?2560:-2560), GameCanvas.ballY);

		GameCanvas.setFacing( GameCanvas.activeSprite, (isLeftSide(GameCanvas.activeSprite)?2560:-2560), 0);

		GameCanvas.setState(GameCanvas.activeSprite,8);
		GameCanvas.computeHudPos();
		GameCanvas.loadMenuData();
		// The marker starts at 10 moving down, and shotTimer -1 means no shot has been taken yet.
		GameCanvas.aimDirection = -1;
		GameCanvas.aimAngle = 10;
		GameCanvas.shotTimer = -1;
		if(GameCanvas.activeSprite/15!=GameCanvas.cursor)
		GameCanvas.lastDelay = 2 + GameCanvas.levelGrid[GameCanvas.activeSprite][12] * GameCanvas.levelGrid[GameCanvas.activeSprite][12] % 10 / 2;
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
        if (GameCanvas.levelGrid[GameCanvas.activeSprite][7] != 16)
        return;
    	if (isEnemy(GameCanvas.activeSprite))
        {
            // An enemy fires when the swinging marker equals its precomputed lastDelay.
            if (shotTimer == -1 && lastDelay == aimAngle)
            {
            	 fireLocked = false;
            	 shotTimer= (int) clockMillis;
            }
        }
        else
        {
            switch (GameCanvas.currentScreen) {
                case 5: // '\005'
                    if (GameCanvas.shotTimer == -1)
                    {
                    	 fireLocked = false;
                        // An ally fires on screen 5, and the marker position at that moment is
                        // stored in lastDelay for drawCursorBox.
                        GameCanvas.shotTimer = (int)clockMillis;
                        GameCanvas.lastDelay = GameCanvas.aimAngle;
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
        if (GameCanvas.actionPoints != -1)
        {
            // State 32 is applied again on every tick after the shot.
            if (GameCanvas.shotTimer != -1)
                GameCanvas.setState(GameCanvas.activeSprite, 32);
        }
    }

    public static final void drawCursorBox()
    {
        // Red, used by the line that marks where the shot was taken.
        GameCanvas.gfx.setColor(16711680);
        GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 0, 0, 100, 125, 0, 0, 0);
        GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 1, 0, 100, 125, 0, 0, 0);
        if (GameCanvas.shotTimer != -1)
            GameCanvas.gfx.drawLine(75 + GameCanvas.lastDelay * 5, 123, 75 + GameCanvas.lastDelay * 5, 127);
        if (GameCanvas.levelGrid[GameCanvas.activeSprite][7] == 16 && GameCanvas.actionPoints != -1)
        {
            GameCanvas.drawSpriteFrame(2, GameCanvas.gfx, 2, 0, 75 + GameCanvas.aimAngle * 5, 125, 0, 0, 0);
            // The prompt blinks off one frame in ten and is shown only for an ally shooter.
            if (GameCanvas.phase % 10 != 0)
                if (isAlly(GameCanvas.activeSprite))
                    GameCanvas.drawSpriteText(GameCanvas.fontIds[0], GameCanvas.gfx, GameCanvas.messages[18], 85, 110, 3, 0);
            return;
        }
    }

    public static final void resetTimers()
    {
        GameCanvas.activeUnit = 7;
        // Every unit gets state 2 and a reset. Units with y outside 0..151296 return to y 75648
        // and keep their x.
        for (int i = 0; i < 30; i++)
        {
            GameCanvas.setState(i, 2);
            resetUnit(i);
            if (GameCanvas.levelGrid[i][1] < 0 || GameCanvas.levelGrid[i][1] > 151296)
                GameCanvas.setTarget( i, GameCanvas.levelGrid[i][0], 75648);
        }

        int j = -1;
        if (GameCanvas.actionPoints != -1)
            j = GameCanvas.actionPoints;
        else
        if (GameCanvas.lastTarget != -1)
            j = GameCanvas.lastTarget;
        // The group leader is unit 7, or unit 22 when the last holder (actionPoints, else
        // lastTarget) is an ally.
        if (isAlly(j))
            GameCanvas.activeUnit += 15;
        GameCanvas.setState(GameCanvas.activeUnit, 512);
        // The leader stands 2000 from the ball in y, on the side toward the sign of ballY, and
        // faces back toward it.
        GameCanvas.setTarget(GameCanvas.activeUnit, GameCanvas.ballX, GameCanvas.ballY + (GameCanvas.ballY > 0 ? 2000 : -2000));
        GameCanvas.setFacing(GameCanvas.activeUnit, 0, GameCanvas.ballY > 0 ? -1 : 1);
        // Four teammates below the leader and their counterparts 15 apart line up in rows
        // 2000*(k+1) from the ball. For example, leader 22 with k=1 moves units 21 and 6.
        for (int k = 1; k < 5; k++)
        {
            GameCanvas.setState(GameCanvas.activeUnit - k, 512);
            GameCanvas.setState((GameCanvas.activeUnit - k + 15) % 30, 512);
            GameCanvas.setTarget(GameCanvas.activeUnit - k, GameCanvas.ballX + (!isLeftSide(GameCanvas.activeUnit - k) ? 2000 : -2000), GameCanvas.ballY - (GameCanvas.ballY > 0 ? 2000 * (k + 1) : -2000 * (k + 1)));
            GameCanvas.setFacing(GameCanvas.activeUnit - k, 0, GameCanvas.ballY > 0 ? 1 : -1);
            GameCanvas.setTarget((GameCanvas.activeUnit - k + 15) % 30, GameCanvas.ballX - (isLeftSide((GameCanvas.activeUnit - k + 15) % 30) ? 2000 : -2000), GameCanvas.ballY - (GameCanvas.ballY > 0 ? 2000 * (k + 1) : -2000 * (k + 1)));
            GameCanvas.setFacing((GameCanvas.activeUnit - k + 15) % 30, 0, GameCanvas.ballY > 0 ? 1 : -1);
        }

        // The leader becomes the holder and the ball is marked free.
        GameCanvas.actionPoints = GameCanvas.activeUnit;
        GameCanvas.animating = false;
        GameCanvas.ballOwner = -1;
        GameCanvas.yOffset = 2;
    }

}
