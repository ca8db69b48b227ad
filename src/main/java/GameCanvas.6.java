/*
 * Runs a ball match and the tournament that surrounds it, with all state held in static fields.
 * Each frame, updateBall moves the ball in 8.8 fixed point and checks for scoring, drawBall and
 * drawScoreboard render it, and updateTimer advances the match clock until onHalfTimeExpired or
 * onTimeExpired ends a period. Between matches, advanceMoves uses resolveMatch and sortedHand to
 * play out the other fixtures and rank the teams, then calls saveGame. The save routines serialize
 * the tournament into a fixed 332-byte buffer, and readRecord and writeRecord keep it in a
 * per-slot RecordStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Fields ---
    public static int currentScreen;
    public static int mode = -1;
    public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680, -31664, -31660, -1, -1};
    public static byte[] dataA;
    public static String[] fileNames;
    public static String[] labelTable;
    public static int frame;
    public static int frameIndex;
    public static final int[] fontIds;
    public static SpriteSheet[] actors;
    public static int coins;
    public static int outcome;
    public static int phase;
    public static int phaseTimer;
    public static int cursorX3;
    public static int cursorY3;
    public static int[] scores;
    public static int fieldState;
    public static int levelIndex;
    public static int bottomBound;
    public static int ballCount;
    public static int cameraY2;
    public static int difficulty;
    public static int gameState;
    public static boolean drifting;
    public static int activeMode;
    public static int cursorX;
    public static int hitCount;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    /**
     * Set once a shot has been judged, so a ball that is still past the line cannot score again on
     * later frames; cleared when the play ends.
     */
    private static boolean fireLocked;
    public static int yOffset;
    public static final int[] checksums;
    public static int alphaLevel;
    public static int cameraY3;
    public static int markerSize;
    public static int markerOffset;
    public static int maxX;
    public static int kickTimer;
    public static int[][] levelGrid;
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
    public static int pageOffset;
    public static int ballX;
    public static int ballY;
    public static int ballHeight;
    public static int ballVelX;
    public static int ballVelY;
    public static int ballVelZ;
    public static int focusX;
    public static int focusY;
    /**
     * Acts as the clock state: 1 means running and anything else means stopped. It is set only
     * through setTimerState.
     */
    private static int lastTouchX;
    /**
     * Elapsed match milliseconds in the current period. It is compared against timeLimit and
     * scaled for display by drawScoreboard.
     */
    private static int lastTouchY;
    /**
     * True while the mid-period stop has not yet fired in the current period.
     */
    private static boolean firstRun;
    public static int timeLimit;
    public static final int[] cheatCode;
    public static int cheatIndex;
    public static boolean cheatEnabled;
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
    public static byte[][] cardMap;
    public static byte[][][] levelTiles;
    public static int[][] itemStats;
    public static int dialogState;
    /**
     * Scratch buffer that exists only during a save, load or clear; each of those allocates it and
     * then sets it back to null.
     */
    public static byte[] saveBuffer;
    /**
     * One entry per save slot, true when that slot holds tournament data.
     */
    public static boolean[] hasBonusFlags;
    public static byte[] settingsBuffer;
    public static boolean gameLoaded;
    static RecordStore recordStore;
    public static final byte[][] probTable;
    public static byte[] currentHand;
    public static byte[][] pathSegments;
    static int[] bounds;
    static String[] messages;
    static int rating;
    static int difficulty2;
    static int levelCount;
    static boolean savedFlag;
    static boolean canResume;
    static byte[] optionBits;
    public static int autoPlay;
    public static int cellPixels;
    static Graphics gfx;
    static long elapsedMillis;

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
        // computeHudPos runs after the position update, so it sees this frame's coordinates.
        computeHudPos();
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
            // 1000. Clearing pageOffset also ends any homing toward a grid point.
            ballVelZ = -(ballVelZ / 2);
            ballHeight = 0;
            pageOffset = -1;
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
        // Homing toward levelGrid[pageOffset]. The axis with the larger distance keeps its speed,
        // and the other axis is scaled so the ball travels along the straight line to the point.
        if (pageOffset != -1) {
            int dx = levelGrid[pageOffset][0] - ballX;
            int dy = levelGrid[pageOffset][1] - ballY;
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                ballVelY = ballVelX * dy / dx;
            } else {
                ballVelX = ballVelY * dx / dy;
            }
        }
        // State 3 is a shot in flight. activeSprite / 15 compared with cursor decides which end
        // line counts: past 233472 on one side or below 0 on the other.
        if (gameState == 3) {
            int hit = 0;
            if (!fireLocked && (activeSprite / 15 == cursor && ballX > 233472 || activeSprite / 15 != cursor && ballX < 0)) {
                // A score needs the ball between 270 and 320 pixels in Y and higher than 6400 (25
                // pixels) when it crosses. It adds 2 to hitCount or to awayScore, depending on the
                // side.
                if (ballY >> 8 > 270 && ballY >> 8 < 320 && ballHeight > 6400) {
                    if (activeSprite / 15 == cursor) {
                        hitCount += 2;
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
                runPhase(3);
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
                cursorX = 0;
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
            int tx = cursorX3;
            int ty = cursorY3;
            int screenX = tx - alphaLevel + 0;
            int screenY = ty - cameraY3 + 0;
            drawSpriteFrame(0, gfx, 8, 0, screenX, screenY, 0, 0, 0);
            drawSpriteFrame(0, gfx, 2, 0, screenX, screenY - (ballHeight >> 8), 0, 0, 0);
        }
    }

    /**
     * Sets the period length in milliseconds: 5 minutes per step of levelCount + 1, and a quarter
     * of that when full is false. For example, levelCount 0 gives 300000, or 75000 for the short
     * period. It also leaves the clock stopped and at zero.
     */
    public static final void startPeriod(boolean full) {
        if (full) {
            timeLimit = (levelCount + 1) * 5 * 60 * 1000;
        } else {
            timeLimit = (levelCount + 1) * 5 * 60 * 1000 / 4;
        }
        lastTouchX = 0;
        lastTouchY = 0;
    }

    /**
     * Adds the frame time only while the state is 1. Frames longer than 500 ms are skipped, so a
     * pause or stall does not eat clock time.
     */
    public static final void updateTimer() {
        switch (lastTouchX) {
            case 1:
                if (elapsedMillis < 500L) {
                    lastTouchY = (int) (lastTouchY + elapsedMillis);
                }
                // The first time elapsed passes half the limit, it is clamped there and the clock
                // stops for the mid-period stop. The return makes sure the end-of-period check
                // cannot also fire on the same frame.
                if (firstRun && lastTouchY > timeLimit / 2) {
                    lastTouchY = timeLimit / 2;
                    setTimerState(0);
                    onHalfTimeExpired();
                    firstRun = false;
                    return;
                }
                if (lastTouchY > timeLimit) {
                    lastTouchY = timeLimit;
                    setTimerState(0);
                    onTimeExpired();
                }
                break;
            default:
                break;
        }
    }

    public static final void setTimerState(int timerState) {
        lastTouchX = timerState;
    }

    public static final void onHalfTimeExpired() {
        resetPlay();
    }

    /**
     * A tie at full time, when resuming is allowed and no extra period has been played, leads to a
     * quarter-length extra period. Any other result ends the match and clears drifting.
     */
    public static final void onTimeExpired() {
        if (canResume && !drifting && hitCount == awayScore) {
            enterHalfTime();
            return;
        }
        startPlayPhase();
        drifting = false;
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
            if (hitCount > 99) {
                hitCount = 99;
            }
            if (awayScore > 99) {
                awayScore = 99;
            }
            drawSpritePart(7, gfx, 62, 43, 8, 0, 0, 0);
            drawSpriteText(fontIds[0], gfx, "-", 43, 8, 3, 2);
            drawSpriteText(fontIds[0], gfx, "" + hitCount, 38, 8, 10, 2);
            drawSpriteText(fontIds[0], gfx, "" + awayScore, 49, 8, 6, 2);
            drawSpriteText(fontIds[0], gfx, messages[231 + bounds[0]], 23, 8, 10, 2);
            drawSpriteText(fontIds[0], gfx, messages[231 + bounds[1]], 63, 8, 6, 2);
        }
        int elapsed;
        // Scales real elapsed time to a displayed match clock that always reaches 4800 seconds at
        // the limit. For example, with timeLimit 300000 the factor is 16, so 150000 ms shows
        // 40:00. In the extra period the display is divided by 4, so a 75000 ms limit ends at
        // 20:00.
        int totalSeconds = (elapsed = lastTouchY) * (4800000 / timeLimit) / 1000;
        if (drifting) {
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
        drawSpriteText(fontIds[0], gfx, labelTable[activeAnimation], 33, 146, 3, 2);
        drawSpriteSimple(8, gfx, 2, 1, 155, 0);
    }

    /**
     * Draws the result panel: team names, goals, badges selected by bounds, and the two shot
     * counts.
     */
    public static final void drawTeamInfo() {
        drawSpriteText(fontIds[0], gfx, fileNames[0], 52, 50, 10, 2);
        drawSpriteText(fontIds[0], gfx, fileNames[1], 76, 50, 6, 2);
        drawSpriteText(fontIds[0], gfx, "" + hitCount, 52, 60, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + awayScore, 76, 60, 3, 2);
        drawSpritePart(7, gfx, 22 + bounds[0], 19, 60, 0, 0, 0);
        drawSpritePart(7, gfx, 22 + bounds[1], 94, 60, 0, 0, 0);
        drawSpriteText(fontIds[0], gfx, messages[154], 64, 100, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + homeShots, 34, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, messages[187], 64, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, "" + awayShots, 94, 80, 3, 2);
    }

    /**
     * Ends the first half. It sets state 5 and resets all 30 units (indices 0..29) with the same
     * setCurrent and setState values that startPlayPhase uses.
     */
    public static final void resetPlay() {
        GloftRR08.instance.setMusic(0, 4);
        gameState = 5;
        animating = false;
        for (int i = 0; i < 30; i++) {
            setCurrent(i, 0, 25);
            setState(i, 1);
        }
    }

    /**
     * currentScreen holds the last key here. Key 0 resumes play after the stop by rebuilding the
     * level, restarting the clock and returning to state 0.
     */
    public static final void handleMenuInput() {
        updateUnits();
        switch (currentScreen) {
            case 0:
                initLevel(false);
                setTimerState(1);
                gameState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the quarter-length extra period. firstRun is set again, so the halfway stop also
     * applies inside it.
     */
    public static final void enterHalfTime() {
        startPeriod(false);
        drifting = true;
        gameState = 6;
        firstRun = true;
    }

    /**
     * Moves the tournament forward after a match and saves after each step. While matchIndex is
     * inside the group stage, it resolves fixtures until the next fixture whose first pairing
     * starts at position 0, which is the player's team. After that, it runs knockout rounds.
     */
    public static final void advanceMoves() {
        if (matchIndex < getBracketSize()) {
            do {
                resolveMatch(currentRecord, matchIndex);
                currentHand = sortedHand();
                ++matchIndex;
            } while (matchIndex < getBracketSize() && levelTiles[currentRecord][matchIndex % levelTiles[currentRecord].length][0] != 0);
            // At the end of the group stage, dialogState becomes 1 unless the player's team
            // (bounds[0]) ranks within the top rowCount of currentHand. If it does, the knockout
            // board is set up when cardCount > 0 and dialogState stays 0.
            if (matchIndex == getBracketSize()) {
                dialogState = 1;
                for (int i = 0; i < rowCount; i++) {
                    if (currentHand[i] != bounds[0]) continue;
                    if (cardCount > 0) {
                        setupBoard();
                    }
                    dialogState = 0;
                    break;
                }
            }
            saveGame();
            return;
        }
        if (dialogState == 0) {
            // Knockout round number. cardCount >> round teams remain, for example 8, 4, 2, and
            // rounds continue while more than one team is left.
            int round = matchIndex - getBracketSize();
            int share;
            if ((share = cardCount / (1 << round)) > 1) {
                advanceRound(round);
                ++matchIndex;
                // If the player's team is not the first entry of the next round's row, dialogState
                // becomes 2.
                if (pathSegments[round + 1][0] != bounds[0]) {
                    dialogState = 2;
                }
                saveGame();
            }
        }
    }

    public static final void startPlayPhase() {
        GloftRR08.instance.setMusic(0, 4);
        if (autoPlay == 1) {
            advanceMoves();
        }
        gameState = 6;
        animating = false;
        for (int i = 0; i < 30; i++) {
            setCurrent(i, 0, 25);
            setState(i, 1);
        }
    }

    /**
     * Key 0 after full time replays the level when the extra period ended level. Otherwise it
     * clears the soft keys and sets cellPixels to 35.
     */
    public static final void handlePauseInput() {
        updateUnits();
        switch (currentScreen) {
            case 0:
                if (drifting && hitCount == awayScore) {
                    initLevel(true);
                    gameState = 0;
                    return;
                }
                setSoftLabels(-1, -1);
                cellPixels = 35;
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
        if (currentScreen >= 0 && currentScreen <= 9) {
            if (cheatCode[cheatIndex] == currentScreen) {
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
            switch (currentScreen) {
                case 0:
                    if (firstRun) {
                        lastTouchY = timeLimit / 2;
                        return;
                    }
                    lastTouchY = timeLimit;
                    break;
                case 1:
                    actionPoints = 0;
                    setTarget(actionPoints, 250880, 75648);
                    setState(actionPoints, 2048);
                    return;
                case 3:
                    actionPoints = 15;
                    setTarget(actionPoints, -17408, 75648);
                    setState(actionPoints, 2048);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Layout: 14 header bytes, then 26 rows of 9 stats, then cardIds, then pathSegments. It must
     * stay in step with unpackSaveData. Header values are stored as signed bytes, so anything
     * above 127 reads back negative.
     */
    public static final void packSaveData() {
        int pos = 0;
        byte[] buffer = saveBuffer;
        int index = pos;
        pos = index + 1;
        buffer[index] = (byte) (hasBonusFlags[currentRecord] ? 1 : 0);
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) currentRecord;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) bounds[0];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) mapSeedA;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) mapSeedB;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) (mapFlagA ? 1 : 0);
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
        buffer[index] = (byte) dialogState;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) maxTurns;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) boardOffset;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) rowCount;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) columnCount;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        buffer[index] = (byte) cardCount;
        // Each stat takes one byte except column 5, which takes two bytes, low byte first. That
        // makes 26*10 = 260 bytes, and other columns above 255 lose their high bits.
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 9; col++) {
                saveBuffer[pos++] = (byte) (itemStats[row][col] & 0xFF);
                if (col != 5) continue;
                saveBuffer[pos++] = (byte) (itemStats[row][col] >> 8 & 0xFF);
            }
        }
        for (int k = 0; k < cardIds.length; k++) {
            saveBuffer[pos++] = cardIds[k];
        }
        for (int row = 0; row < pathSegments.length; row++) {
            for (int col = 0; col < pathSegments[row].length; col++) {
                saveBuffer[pos++] = pathSegments[row][col];
            }
        }
    }

    /**
     * Reads the layout written by packSaveData. It stops after the first byte when the slot is
     * empty, which is how a slot cleared by clearSave is recognized.
     */
    public static final void unpackSaveData(int slot) {
        int pos = 0;
        boolean[] flags = hasBonusFlags;
        byte[] buffer = saveBuffer;
        int index = pos;
        pos = index + 1;
        flags[slot] = buffer[index] == 1;
        if (!hasBonusFlags[slot]) {
            return;
        }
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        currentRecord = buffer[index];
        int[] boundArray = bounds;
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        boundArray[0] = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        mapSeedA = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        mapSeedB = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        mapFlagA = buffer[index] == 1;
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
        dialogState = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        maxTurns = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        boardOffset = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        rowCount = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        columnCount = buffer[index];
        buffer = saveBuffer;
        index = pos;
        pos = index + 1;
        cardCount = buffer[index];
        for (int row = 0; row < 26; row++) {
            for (int col = 0; col < 9; col++) {
                itemStats[row][col] = saveBuffer[pos++] & 0xFF;
                if (col != 5) continue;
                int[] stats = itemStats[row];
                int statIndex = col;
                stats[statIndex] = stats[statIndex] | (saveBuffer[pos++] & 0xFF) << 8;
            }
        }
        // The cardIds length comes from cardMap of the restored currentRecord, and the
        // pathSegments size comes from the restored cardCount. Both must be read before these
        // arrays are sized. For example, cardCount 8 gives a 4x8 array, or 32 bytes.
        cardIds = new byte[cardMap[currentRecord].length];
        for (int k = 0; k < cardIds.length; k++) {
            cardIds[k] = saveBuffer[pos++];
        }
        pathSegments = new byte[cardCount / 2][cardCount];
        for (int row = 0; row < pathSegments.length; row++) {
            for (int col = 0; col < pathSegments[row].length; col++) {
                pathSegments[row][col] = saveBuffer[pos++];
            }
        }
        // The ranking is rebuilt from the restored stats rather than stored.
        currentHand = sortedHand();
    }

    /**
     * The slot is marked empty first, so a missing record or a failed read leaves it empty. A
     * negative slot is ignored.
     */
    public static final void loadGame(int slot) {
        if (slot < 0) {
            return;
        }
        hasBonusFlags[slot] = false;
        saveBuffer = new byte[332];
        // readRecord copies into the buffer, which is fixed at 332 bytes. The packed data is 274 +
        // cardIds.length + pathSegments bytes and must fit inside it.
        if (GameCanvas.readRecord(saveBuffer, slot)) {
            GameCanvas.unpackSaveData(slot);
        }
        saveBuffer = null;
    }

    /**
     * Saves the active tournament into the slot numbered currentRecord and marks that slot as
     * used.
     */
    public static final void saveGame() {
        saveBuffer = new byte[332];
        hasBonusFlags[currentRecord] = true;
        GameCanvas.packSaveData();
        GameCanvas.writeRecord(saveBuffer, currentRecord);
        saveBuffer = null;
    }

    /**
     * Writes a full-size record whose first byte is 0, so a later load sees the slot as empty.
     */
    public static final void clearSave(int slot) {
        hasBonusFlags[slot] = false;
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
        int pos = 0;
        settingsBuffer[0] = gameLoaded ? (byte) 1 : (byte) 0;
        settingsBuffer[1] = (byte) difficulty2;
        settingsBuffer[2] = (byte) (savedFlag ? 1 : 0);
        settingsBuffer[3] = (byte) rating;
        GameCanvas.writeRecord(settingsBuffer, 5);
        settingsBuffer = null;
    }

    public static final void loadSettings() {
        settingsBuffer = new byte[4];
        if (GameCanvas.readRecord(settingsBuffer, 5)) {
            int pos = 0;
            gameLoaded = settingsBuffer[0] == 1;
            difficulty2 = settingsBuffer[1];
            // The loaded difficulty is also copied into optionBits[1].
            optionBits[1] = (byte) difficulty2;
            savedFlag = settingsBuffer[2] == 1;
            rating = settingsBuffer[3];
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
            Exception err = e;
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
            Exception err = e;
            e.printStackTrace();
        }
    }

    /**
     * Starts a new tournament in the given slot. It copies the current settings and sets the size
     * of the table per record type (0..4), then builds the team order.
     */
    public static final void initSlot(int record) {
        currentRecord = record;
        mapSeedA = difficulty2;
        mapSeedB = rating;
        mapFlagA = savedFlag;
        matchIndex = 0;
        dialogState = 0;
        switch (record) {
            case 0: {
                maxTurns = 16;
                boardOffset = 4;
                rowCount = 2;
                columnCount = 1;
                cardCount = 8;
                break;
            }
            case 1: {
                maxTurns = 6;
                boardOffset = 6;
                rowCount = 1;
                columnCount = 1;
                cardCount = 0;
                break;
            }
            case 2: {
                maxTurns = 3;
                boardOffset = 3;
                rowCount = 1;
                columnCount = 3;
                cardCount = 0;
                break;
            }
            case 3: {
                maxTurns = 10;
                boardOffset = 10;
                rowCount = 8;
                columnCount = 2;
                cardCount = 8;
                break;
            }
            case 4: {
                maxTurns = 10;
                boardOffset = 10;
                rowCount = 8;
                columnCount = 2;
                cardCount = 8;
                break;
            }
        }
        itemStats = new int[26][9];
        cardIds = new byte[cardMap[currentRecord].length];
        System.arraycopy(cardMap[currentRecord], 0, cardIds, 0, cardIds.length);
        // Moves the player's team (bounds[0]) to index 0, which is the position that resolveMatch
        // treats as the player.
        for (int i = 0; i < cardIds.length; i++) {
            if (cardIds[i] != bounds[0]) continue;
            cardIds[i] = cardIds[0];
            cardIds[0] = (byte) bounds[0];
            break;
        }
        // Shuffles indices 1 and up by swapping each with a random position of at least 1, so
        // index 0 keeps the player.
        for (int i = 1; i < cardIds.length; i++) {
            byte swapIndex = (byte) GameCanvas.randomRange(1, cardIds.length - 1);
            byte swapValue = cardIds[swapIndex];
            cardIds[swapIndex] = cardIds[i];
            cardIds[i] = swapValue;
        }
        currentHand = sortedHand();
        // One row per knockout round, half of cardCount, with one column per team. For records
        // with cardCount 0 the array is empty.
        pathSegments = new byte[cardCount / 2][cardCount];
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
        byte[] path = levelTiles[table][matchRound % levelTiles[currentRecord].length];
        int pairCount = boardOffset / 2;
        for (int p = 0; p < pairCount; p++) {
            int[] first = itemStats[cardIds[path[p * 2]]];
            int[] second = itemStats[cardIds[path[p * 2 + 1]]];
            if (path[p * 2] == 0) {
                first[7] = homeShots;
                first[5] = hitCount;
                second[7] = awayShots;
                second[5] = awayScore;
            } else {
                GameCanvas.assignRandomStats(first);
                GameCanvas.assignRandomStats(second);
            }
            // A draw adds 1 to column 2 and probTable[table][1] to column 0 for both teams.
            if (first[5] == second[5]) {
                first[2]++;
                first[0] += probTable[table][1];
                second[2]++;
                second[0] += probTable[table][1];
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
            // The winner adds 1 to column 1 and probTable[table][0] to column 0. It also gets the
            // column 4 bonus when its stats[7] is at least 4 or the loser's stats[5] is 7 or less.
            // The loser adds 1 to column 3 and probTable[table][2].
            winner[1]++;
            winner[0] += probTable[table][0];
            if (winner[7] >= 4 || loser[5] <= 7) {
                winner[4] += probTable[table][3];
            }
            loser[3]++;
            loser[0] += probTable[table][2];
        }
    }

    /**
     * Returns a new array holding the first boardOffset team ids, sorted by column 0 of itemStats
     * with the highest first. It swaps whenever a later team has strictly more, so teams with
     * equal points may change places.
     */
    public static final byte[] sortedHand() {
        byte[] hand = new byte[boardOffset];
        System.arraycopy(cardIds, 0, hand, 0, boardOffset);
        for (int i = 0; i < boardOffset; i++) {
            for (int j = i + 1; j < boardOffset; j++) {
                if (itemStats[hand[i]][0] >= itemStats[hand[j]][0]) continue;
                byte tmp = hand[i];
                hand[i] = hand[j];
                hand[j] = tmp;
            }
        }
        return hand;
    }
}
