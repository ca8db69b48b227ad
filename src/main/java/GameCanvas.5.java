/*
 * Runs one tick of on-field play: updateGame either regroups both sides around the ball when
 * nobody is controlled, plays out the tackle sequence while animating is set, or steers the
 * controlled player and then lays out both teams relative to that player. All state is shared
 * through static fields: sprites holds one int row per player, actionPoints is the controlled
 * index, ballOwner the player committed against it, and ballX, ballY and ballHeight with their
 * velocities describe the ball. startChase must run before updateCutscene, which moves through
 * avCount stages 0, 2 and 3 until endChase clears the joined flags. selectNextTarget launches the
 * ball, and chooseCar hands control to whoever reaches it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * Gameplay canvas: controlled player steering, team positioning, the tackle
 * sequence with its power meter, and ball flight.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int currentScreen;
    public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676,
            -31680, -31664, -31660, -1, -1};
    public static byte[] resourceBytes;
    public static byte[] levelBytes;
    public static int loadProgress;
    public static final int[] fontIds;
    public static int gameMode;
    public static int subMode;
    public static boolean soundEnabled;
    public static int phase;
    public static boolean vibrationEnabled;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuCount;
    public static byte[] saveData;
    public static int saveSize;
    public static int[] scores;
    public static byte[] textData;
    public static int hudY;
    /**
     * Width of the power meter in pixels; meterValue is clamped to 0..meterWidth and startChase
     * sets it to half.
     */
    public static int meterWidth;
    public static int meterHeight;
    public static int meterTextY;
    public static short[][] levelEntities;
    public static int catchDistX;
    public static int fieldState;
    public static int levelIndex;
    public static int sidestepThreshold;
    public static int ballCount;
    public static int cameraY2;
    public static int difficulty;
    public static int timeLeft;
    public static int meterBoost;
    public static int state;
    public static int matchTime;
    public static boolean matchOver;
    public static int activeMode;
    public static int homeScore;
    public static int cursorX;
    public static int awayScore;
    public static int clockMinutes;
    public static int clockSeconds;
    public static int periodIndex;
    public static int pauseTimer;
    public static int[][] sprites;
    public static final int[][] frictionTable;
    public static final int[][] laneCounts2;
    public static int[] markerX;
    /**
     * Index of the controlled player in sprites, or -1 when nobody is controlled; hasPlayer,
     * releaseTarget and chooseCar all treat -1 as "none".
     */
    public static int actionPoints;
    /**
     * Player that findTarget committed against the controlled one, or -1; stage 2 of
     * updateCutscene resets it to -1.
     */
    public static int ballOwner;
    public static boolean animating;
    /**
     * Tackle-sequence stage: 0 while pursuers gather, 2 once the decoy has settled, 3 while
     * waiting for enemySprite to be cleared.
     */
    public static int avCount;
    /**
     * Value of phase when startChase ran; phase minus animTick counts the ticks spent in the
     * sequence, with 30 as the cutoff for both the boost window and the decoy choice.
     */
    public static int animTick;
    public static int meterValue;
    public static int settleDelay;
    public static int decoyIndex;
    public static int enemySprite;
    /**
     * Per row, the players that joined the tackle, in join order; laneSize[row] is the fill count,
     * and startChase resets both counts to 0.
     */
    public static int[][] carsByLane;
    public static int[] laneSize;
    public static int meterFillColor;
    public static int meterEmptyColor;
    /**
     * Receiver picked by selectNextTarget, or -1; chooseCar gives it control once the ball has
     * passed it.
     */
    public static int lastSprite;
    /**
     * Player that last launched the ball; chooseCar skips it so the launcher cannot take the ball
     * straight back.
     */
    public static int lastTarget;
    /**
     * Per-side countdown before arrangeGroup re-picks a leader; it is reloaded with itemCount.
     */
    public static int[] pageTable;
    public static int itemCount;
    /**
     * Per-side leader: the player arrangeGroup sends straight at the anchor, or the one
     * updateChaser sends after the controlled player; -1 forces a new pick.
     */
    public static int[] groupLeaders;
    public static boolean flagRaised;
    /**
     * Direction 0..7 that steerPlayer turns into a far-off steering point.
     */
    public static int delayTicks;
    public static boolean autoFire;
    public static int limitA;
    public static int groupSize;
    public static int laneCount;
    public static int laneSpacing;
    /**
     * groupStart..groupEnd is a band of indices on the controlled player's side, set by
     * layoutAhead from its y; updatePursuers only lets players in this band (or the second band)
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
     * Tick multiplier used by computeCamera to project the ball ahead; arrangeGroup aims at the
     * projected point while the ball is high.
     */
    public static int lagFactor;
    static String[] messages;
    static Graphics gfx;

    /**
     * With no controlled player, the left group is arranged, and the right one too unless
     * isValidIndex(activeMode) holds. During the tackle, only the cutscene runs. Otherwise the
     * order matters: layoutAhead sets groupStart/groupEnd, and layoutOpponents runs updateChaser
     * before reading groupLeaders.
     */
    public static final void updateGame() {
        if (!hasPlayer()) {
            arrangeLeft();
            if (isValidIndex(activeMode)) {
                return;
            }
            arrangeRight();
            return;
        }
        if (animating) {
            updateCutscene();
            return;
        }
        updatePlayer();
        layoutAhead();
        layoutOpponents();
        applyCheat();
    }

    /**
     * Acts only when state is 1, nobody is committed yet and isValidIndex(activeMode) is false. It
     * scans the 15 players of the mirrored row within 7680 of the ball on both axes.
     */
    public static final void findTarget() {
        if (state == 1 && ballOwner == -1 && !isValidIndex(activeMode)) {
            int bestDist = 233472;
            int rowBase;
            for (int idx = rowBase = rowStart(mirrorIndex(rowOf(actionPoints))); idx < rowBase + 15; idx++) {
                int[] other;
                int dx = (other = sprites[idx])[0] - ballX;
                int dy = other[1] - ballY;
                int absDx = dx < 0 ? -dx : dx;
                int absDy = dy < 0 ? -dy : dy;
                if (isAvailable(idx) && absDx < 7680 && absDy < 7680) {
                    if (isEnemy(idx)) {
                        // An enemy-flagged candidate wins at once if it is within 3840 on either
                        // axis or its slot 12 reaches fieldState. For example, dx=4000 and dy=2000
                        // passes the 7680 box, and since 2000 <= 3840 the enemy is taken and the
                        // scan stops.
                        if (absDx <= 3840 || absDy <= 3840 || other[12] >= fieldState) {
                            ballOwner = idx;
                            setFacing(ballOwner, -dx, -dy);
                            break;
                        }
                    } else {
                        // Other candidates must also lie inside levelIndex on both axes; the
                        // nearest by approxMagnitude is kept, and the 233472 start value acts only
                        // as a ceiling.
                        int dist;
                        if (absDx < levelIndex && absDy < levelIndex
                                && (dist = approxMagnitude(absDx, absDy)) < bestDist) {
                            bestDist = dist;
                            ballOwner = idx;
                            setFacing(ballOwner, -dx, -dy);
                        }
                    }
                }
            }
            if (ballOwner != -1) {
                // The committed player is aimed at the ball offset by four times slots 4 and 5 of
                // the controlled player, then given state 128 and speed 1536.
                setCurrent(ballOwner, ballX + sprites[actionPoints][4] * 4,
                        ballY + sprites[actionPoints][5] * 4);
                setState(ballOwner, 128);
                setSpeed(ballOwner, 1536);
            }
        }
    }

    /**
     * Requires ballOwner to be set, since it indexes sprites. It fires when the committed player
     * is within 1280 of the ball on both axes, the controlled player's slot 7 is not 2048, and,
     * for an enemy-flagged committer, its slot 12 reaches catchDistX. It then calls setMusic(0, 3)
     * and starts the tackle sequence.
     */
    public static final void attemptCapture() {
        if (Math.abs(sprites[ballOwner][0] - ballX) < 1280 && Math.abs(sprites[ballOwner][1] - ballY) < 1280
                && sprites[actionPoints][7] != 2048
                && (!isEnemy(ballOwner) || sprites[ballOwner][12] >= catchDistX)) {
            GloftRR08.instance.setMusic(0, 3);
            startChase();
            if (activeMode == 5) {
                requestNextLevel();
                cursorX = 1;
            }
        }
    }

    /**
     * Handles the handoff after a launch. It first checks the pending receiver, then falls back to
     * any player near the ball, and finally resets targeting for whoever took control.
     */
    public static final void chooseCar() {
        if (lastSprite != -1) {
            int[] receiver = sprites[lastSprite];
            // The receiver takes over only when the ball has passed it on both axes, meaning
            // ball-minus-receiver has the same sign as the velocity. For example, ballVelX=4096
            // and ball x 10000 against receiver x 9000 gives 1000*4096 > 0.
            if ((ballX - receiver[0]) * ballVelX > 0 && (ballY - receiver[1]) * ballVelY > 0) {
                actionPoints = lastSprite;
                if (activeMode == 4) {
                    requestNextLevel();
                }
            }
        }
        // With nobody controlled, the first of the 30 players within 2560 of the ball on both axes
        // takes control. The launcher, the committer, enemies when isValidIndex(activeMode) holds,
        // and everyone while ballHeight is 6400 or more are skipped.
        if (actionPoints == -1) {
            int idx = 0;
            while (idx < 30) {
                if (isValidIndex(activeMode) && isEnemy(idx) || idx == lastTarget || idx == ballOwner
                        || ballHeight >= 6400 || Math.abs(sprites[idx][0] - ballX) >= 2560
                        || Math.abs(sprites[idx][1] - ballY) >= 2560) {
                    idx++;
                    continue;
                }
                actionPoints = idx;
                // Only modes 1, 4 and 7 also request the next level on pickup; mode 7 additionally
                // sets cursorX.
                if (activeMode != 1 && activeMode != 4 && activeMode != 7) {
                    break;
                }
                requestNextLevel();
                if (activeMode == 7) {
                    cursorX = 1;
                }
                break;
            }
        }
        if (actionPoints != -1) {
            // Direction 2 steers toward +x and 6 toward -x in steerPlayer. Clearing both leaders
            // makes arrangeGroup and updateChaser pick fresh ones around the new player.
            delayTicks = isLeftSide(actionPoints) ? 2 : 6;
            lastSprite = -1;
            lastTarget = -1;
            groupLeaders[0] = -1;
            groupLeaders[1] = -1;
            setSpeedTimed(actionPoints, 1280);
        }
    }

    /**
     * Stage 1 is never handled here, so it falls through to default and nothing moves.
     */
    public static final void updateCutscene() {
        switch (avCount) {
            case 0:
                updatePursuers();
                return;
            case 2:
                // Both tackle participants return to state 1, and control passes to the decoy. The
                // decoy is moved 2560 further from y 75648: down when it is below that line, up
                // otherwise.
                setState(ballOwner, 1);
                setState(actionPoints, 1);
                setSpeed(decoyIndex, 1024);
                actionPoints = decoyIndex;
                decoyIndex = -1;
                ballOwner = -1;
                moveTo(actionPoints, sprites[actionPoints][0],
                        sprites[actionPoints][1] + 1280 * (sprites[actionPoints][1] < 75648 ? -2 : 2));
                setState(actionPoints, 64);
                avCount = 3;
                return;
            case 3:
                // enemySprite is cleared by selectNextTarget, so the sequence ends only after the
                // ball has been launched.
                if (enemySprite == -1) {
                    endChase();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the committer and the controlled player into state 4 and empties both join lists. Only
     * these two are marked with slot 14 = 1, which makes updatePursuers skip them as joiners.
     */
    public static final void startChase() {
        animating = true;
        avCount = 0;
        decoyIndex = -1;
        enemySprite = -1;
        settleDelay = 5;
        resetPosition(ballOwner);
        resetPosition(actionPoints);
        setState(ballOwner, 4);
        setState(actionPoints, 4);
        laneSize[0] = 0;
        laneSize[1] = 0;
        animTick = phase;
        meterValue = meterWidth / 2;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][14] = 0;
        }
        sprites[ballOwner][14] = 1;
        sprites[actionPoints][14] = 1;
    }

    /**
     * Returns every joined player to state 1; it only checks the first 30 rows, while startChase
     * clears all of sprites.
     */
    public static final void endChase() {
        animating = false;
        for (int i = 0; i < 30; i++) {
            if (sprites[i][14] == 1) {
                sprites[i][14] = 0;
                setState(i, 1);
            }
        }
    }

    /**
     * The gathering point is 2560 beyond the controlled player's y. Each tick, free band players
     * near it join, and the meter moves by side.
     */
    public static final void updatePursuers() {
        int targetPX = sprites[actionPoints][0];
        int targetPY = sprites[actionPoints][1] + 2560;
        for (int idx = 0; idx < sprites.length; idx++) {
            if (idx != actionPoints && idx != ballOwner) {
                int row = rowOf(idx);
                if (idx >= groupStart && idx <= groupEnd || idx >= groupStart2 && idx <= groupEnd2) {
                    if (sprites[idx][14] == 0) {
                        // A player joins when within 5120 of the gathering point on both axes.
                        // Each enemy joiner costs 5 meter and each other joiner adds 2, clamped to
                        // 0..meterWidth.
                        if (Math.abs(sprites[idx][0] - targetPX) < 5120
                                && Math.abs(sprites[idx][1] - targetPY) < 5120) {
                            carsByLane[row][laneSize[row]++] = idx;
                            if (isEnemy(idx)) {
                                meterValue -= 5;
                                if (meterValue < 0) {
                                    meterValue = 0;
                                }
                            } else {
                                meterValue += 2;
                                if (meterValue > meterWidth) {
                                    meterValue = meterWidth;
                                }
                            }
                            sprites[idx][14] = 1;
                            setState(idx, 2);
                            // joined players form up in two columns beside the tackle
                            int slots = 2;
                            if (laneSize[row] > 2) {
                                // Example with laneSize 5: slots=(5-3)/2+2=3 and rest=2. The first
                                // three stand 1280 to the side at targetPY-3840, -1280 and +1280;
                                // the other two stand 3840 to the side, centred the same way.
                                slots = (laneSize[row] - 3) / 2 + 2;
                            }
                            int rest = laneSize[row] - slots;
                            for (int k = 0; k < laneSize[row]; k++) {
                                if (k < slots) {
                                    moveTo(carsByLane[row][k], targetPX + (isZero(row) ? -1280 : 1280),
                                            targetPY - slots * 2560 / 2 + 2560 * k);
                                } else {
                                    moveTo(carsByLane[row][k], targetPX + (isZero(row) ? -3840 : 3840),
                                            targetPY - rest * 2560 / 2 + 2560 * (k - slots));
                                }
                            }
                        } else {
                            setCurrent(idx, targetPX, targetPY);
                        }
                    }
                } else if (rowOf(idx) == rowOf(groupStart) && idx < limitA
                        || rowOf(idx) == rowOf(groupStart2) && idx < limitB) {
                    setCurrent(idx, targetPX + (isZero(row) ? -7680 : 7680), sprites[idx][1]);
                }
            }
        }
        // Only once both rows have joiners do all of them switch to state 4.
        if (laneSize[0] != 0 && laneSize[1] != 0) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < laneSize[i]; j++) {
                    setState(carsByLane[i][j], 4);
                }
            }
        }
        switch (currentScreen) {
            case 5:
                // While currentScreen is 5 during the first 30 ticks, meterBoost is added each
                // tick, capped at meterWidth.
                if (phase - animTick < 30) {
                    meterValue += meterBoost;
                    if (meterValue > meterWidth) {
                        meterValue = meterWidth;
                    }
                }
                break;
            default:
                break;
        }
        if (phase - animTick > 30) {
            // After 30 ticks, the first band's neighbours are chosen when the meter favours that
            // band's side: above half for an ally, below half for an enemy. Otherwise, including
            // an exact half, the second band's neighbours are used. This repeats every tick until
            // stage 2.
            if (meterValue > meterWidth / 2 && isAlly(groupStart)
                    || meterValue < meterWidth / 2 && isEnemy(groupStart)) {
                decoyIndex = groupStart - 1;
                enemySprite = groupEnd + 1;
            } else {
                decoyIndex = groupStart2 - 1;
                enemySprite = groupEnd2 + 1;
            }
            // The neighbour indices are nudged outward so neither can be one of the two tackle
            // participants.
            if (decoyIndex == actionPoints || decoyIndex == ballOwner) {
                decoyIndex--;
            }
            if (enemySprite == actionPoints || enemySprite == ballOwner) {
                enemySprite++;
            }
            setSpeed(decoyIndex, 1280);
            setCurrent(decoyIndex, targetPX + (isFirstHalf(decoyIndex) ? -6400 : 6400), targetPY);
        }
        // The decoy must sit with slots 0,1 equal to slots 2,3 for six resting ticks when
        // settleDelay starts at 5 (5 down to -1) before stage 2 begins.
        if (decoyIndex != -1
                && sprites[decoyIndex][0] == sprites[decoyIndex][2]
                && sprites[decoyIndex][1] == sprites[decoyIndex][3]) {
            if (--settleDelay < 0) {
                avCount = 2;
                if (activeMode == 6) {
                    requestNextLevel();
                }
            }
        }
    }

    /**
     * Draws the meter centred on x 64. Example with meterWidth 40: the white frame spans x 44..84,
     * the fill starts at 45 and is meterValue wide, and the empty colour covers the rest minus one
     * pixel. Text 18 blinks on even phase.
     */
    public static final void drawMeter() {
        gfx.setColor(meterFillColor);
        gfx.fillRect(64 - meterWidth / 2 + 1, hudY + 1, meterValue, meterHeight - 1);
        if (meterValue < meterWidth) {
            gfx.setColor(meterEmptyColor);
            gfx.fillRect(64 - meterWidth / 2 + 1 + meterValue, hudY + 1, meterWidth - meterValue - 1,
                    meterHeight - 1);
        }
        gfx.setColor(16777215);
        gfx.drawRect(64 - meterWidth / 2, hudY, meterWidth, meterHeight);
        if (phase % 2 == 0) {
            drawSpriteText(fontIds[0], gfx, messages[18], 64, meterTextY, 3, 0);
        }
    }

    /**
     * Does nothing when nobody is controlled. Otherwise it drops control and both leaders so the
     * next pickup starts fresh.
     */
    public static final void releaseTarget() {
        if (actionPoints == -1) {
            return;
        }
        clearSpeed(actionPoints);
        actionPoints = -1;
        groupLeaders[0] = -1;
        groupLeaders[1] = -1;
    }

    /**
     * Requires a controlled player, since findRivalAhead indexes sprites with actionPoints. If no
     * rival is ahead, it falls back to the sequence's enemySprite; either way enemySprite is
     * cleared.
     */
    public static final void selectNextTarget() {
        lastSprite = findRivalAhead();
        if (enemySprite != -1) {
            if (lastSprite == -1) {
                lastSprite = enemySprite;
            }
            enemySprite = -1;
        }
        if (lastSprite != -1) {
            int dx = sprites[lastSprite][0] - sprites[actionPoints][0];
            int dy = sprites[lastSprite][1] - sprites[actionPoints][1];
            // The dominant axis gets speed 4096 and the other is scaled. For example, dx=8000 and
            // dy=-2000 give ballVelX=4096 and ballVelY=4096*-2000/8000=-1024.
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                ballVelX = dx > 0 ? 4096 : -4096;
                ballVelY = ballVelX * dy / dx;
            } else {
                ballVelY = dy > 0 ? 4096 : -4096;
                ballVelX = ballVelY * dx / dy;
            }
            // Height 6400 keeps chooseCar from handing the ball to anyone until it drops below
            // that; the launcher is recorded and then released.
            ballHeight = 6400;
            ballVelZ = 1024;
            lastTarget = actionPoints;
            releaseTarget();
        }
    }

    /**
     * Searches the controlled player's row for a teammate ahead. It skips the player's own slot
     * range, which is derived from its y.
     */
    public static final int findRivalAhead() {
        int result = -1;
        int[] cur = sprites[actionPoints];
        int sideBase = rowStart(rowOf(actionPoints));
        int count;
        int quarter = (count = frictionTable[0][0]) / 4;
        // Example with count 8: quarter=2 and step=151296/7=21613. A y of 50000 gives
        // rangeStart=sideBase+2 and rangeEnd=sideBase+3.
        int step = 151296 / (count - quarter + 1);
        int rangeStart = cur[1] / step + sideBase;
        int rangeEnd = rangeStart + quarter - 1;
        int searchDir = 0;
        // Slot 6 values 3..5 search higher indices. Values 6 and 2 search higher only when slot 12
        // is 50 or more; everything else searches lower. A hit must be ahead and more than 12800
        // away in y.
        if (cur[6] >= 3 && cur[6] <= 5) {
            searchDir = 4;
        } else if (cur[6] == 6 || cur[6] == 2) {
            searchDir = cur[12] < 50 ? 0 : 4;
        }
        if (searchDir == 0) {
            for (int j = rangeStart - 1; j >= sideBase; j--) {
                if (j != actionPoints && isAheadOfPlayer(j) && Math.abs(sprites[j][1] - cur[1]) > 12800) {
                    result = j;
                    break;
                }
            }
        } else {
            for (int j = rangeEnd + 1; j < sideBase + count; j++) {
                if (j != actionPoints && isAheadOfPlayer(j) && Math.abs(sprites[j][1] - cur[1]) > 12800) {
                    result = j;
                    break;
                }
            }
        }
        // When nothing is found and slot 12 is below 20, the indices past the first count are
        // tried. Here any player ahead qualifies, with no y gap required.
        if (result == -1 && cur[12] < 20) {
            for (int j = sideBase + count; j < sideBase + 15; j++) {
                if (j != actionPoints && isAheadOfPlayer(j)) {
                    return j;
                }
            }
            return result;
        }
        return result;
    }

    public static final void arrangeLeft() {
        arrangeGroup(getSide());
    }

    public static final void arrangeRight() {
        arrangeGroup(getOppositeSide());
    }

    /**
     * Aims the side at the ball, or at the projected point from computeCamera while ballHeight
     * exceeds 6400.
     */
    public static final void arrangeGroup(int side) {
        int baseIdx = rowStart(side);
        int anchorX = ballX;
        int anchorY = ballY;
        if (ballHeight > 6400) {
            anchorX = targetX;
            anchorY = targetY;
        }
        // A new leader is picked when none is set or the countdown has run out, so a re-pick
        // happens every itemCount calls. The pick is the nearest free player that is neither the
        // receiver nor enemySprite, defaulting to the first index if none is under 384768.
        if (groupLeaders[side] == -1 || pageTable[side] <= 0) {
            int bestDist = 384768;
            int best = baseIdx;
            for (int idx = baseIdx; idx < baseIdx + 15; idx++) {
                int dist;
                if (!isBusy(idx) && idx != lastSprite && idx != enemySprite
                        && (dist = approxMagnitude(sprites[idx][0] - anchorX, sprites[idx][1] - anchorY)) < bestDist) {
                    best = idx;
                    bestDist = dist;
                }
            }
            groupLeaders[side] = best;
            pageTable[side] = itemCount;
        }
        pageTable[side]--;
        for (int idx = baseIdx; idx < baseIdx + 15; idx++) {
            if (!isBusy(idx)) {
                if (idx != groupLeaders[side] && idx != lastSprite) {
                    // Non-leaders only match the anchor's x and keep their slot-3 y, so the line
                    // slides sideways without collapsing.
                    setCurrent(idx, anchorX, sprites[idx][3]);
                } else {
                    setCurrent(idx, anchorX, anchorY);
                }
            }
        }
    }

    public static final void updatePlayer() {
        if (isAlly(actionPoints)) {
            // flagRaised marks an index below 15 whose x is past 233472; steerPlayer turns it into
            // state 2048 while currentScreen is 5.
            flagRaised = actionPoints < 15 && sprites[actionPoints][0] > 233472;
            steerPlayer();
            return;
        }
        updateAiSteering();
        updateBoost();
    }

    /**
     * currentScreen 4 or 11 turns the direction one step down and 6 or 14 one step up, wrapping
     * via modulo 8 so 0 goes to 7. 2 or 10 resets it to 2.
     */
    public static final void steerPlayer() {
        switch (currentScreen) {
            case 2:
            case 10:
                delayTicks = 2;
                break;
            case 4:
            case 11:
                delayTicks = (delayTicks - 1 + 8) % 8;
                if (activeMode == 2) {
                    requestNextLevel();
                }
                break;
            case 5:
                if (activeMode != 2 && activeMode != 3) {
                    if (findRivalAhead() != -1) {
                        setState(actionPoints, 64);
                    }
                    if (flagRaised) {
                        setState(actionPoints, 2048);
                    }
                }
                break;
            case 6:
            case 14:
                delayTicks = (delayTicks + 1) % 8;
                if (activeMode == 3) {
                    requestNextLevel();
                }
                break;
            default:
                break;
        }
        // delayTicks holds one of eight directions
        setCurrent(actionPoints,
                sprites[actionPoints][0] + (delayTicks % 4 != 0 ? 65280 : 0)
                * (delayTicks < 4 ? 1 : -1),
                sprites[actionPoints][1] + ((delayTicks + 2) % 4 != 0 ? 65280
                        : 0) * ((delayTicks + 2) % 8 < 4 ? -1 : 1));
    }

    /**
     * autoFire is set only for a tick where currentScreen is 5, and is cleared on every other
     * call.
     */
    public static final void updateBoost() {
        autoFire = false;
        switch (currentScreen) {
            case 5:
                autoFire = true;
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
        int[] cS = sprites[actionPoints];
        setCurrent(actionPoints, isFirstHalf(actionPoints) ? 268288 : -34816, cS[1]);
        if (actionPoints >= 15 && cS[0] < 0) {
            setState(actionPoints, 2048);
            return;
        }
        int pad1 = 0;
        int pad2 = 0;
        int rowBase = rowStart(mirrorIndex(rowOf(actionPoints)));
        int count = 0;
        int nearestIdx = -1;
        int bestDist = 5120;
        for (int i = rowBase; i < rowBase + 15; i++) {
            int eX;
            int back = -(eX = sprites[i][0] - cS[0]);
            int eY;
            int adY;
            // Counts mirrored-row players whose x offset has the same sign as their index
            // difference, that are less than 12800 behind, and that are within 5120 in y. The one
            // nearest in y is kept.
            if (eX * (i - actionPoints) > 0 && back < 12800
                    && (adY = (eY = sprites[i][1] - cS[1]) < 0 ? -eY : eY) < 5120) {
                count++;
                if (adY < bestDist) {
                    bestDist = adY;
                    nearestIdx = i;
                }
            }
        }
        if (count == 1) {
            // With a single blocker, a slot 12 above sidestepThreshold steps 5120 away from the
            // committer's y. Otherwise, below ballCount, it cuts 5120 to the side and 10240 past
            // the blocker.
            if (ballOwner != -1 && cS[12] > sidestepThreshold) {
                setCurrent(actionPoints, cS[0], cS[1] + 5120 * (sprites[ballOwner][1] < cS[1] ? 1 : -1));
                return;
            }
            if (cS[12] < ballCount) {
                setCurrent(actionPoints,
                        sprites[nearestIdx][0] + (isFirstHalf(actionPoints) ? -5120 : 5120),
                        sprites[nearestIdx][1] + 10240 * (sprites[nearestIdx][1] < cS[1] ? 1 : -1));
                return;
            }
        } else if (count > 1) {
            // With more than two blockers and slot 12 above cameraY2, the player goes to state 64.
            // Otherwise the same cut-past move applies below difficulty.
            if (count > 2 && cS[12] > cameraY2) {
                setState(actionPoints, 64);
                return;
            }
            if (cS[12] < difficulty) {
                setCurrent(actionPoints,
                        sprites[nearestIdx][0] + (isFirstHalf(actionPoints) ? -5120 : 5120),
                        sprites[nearestIdx][1] + 10240 * (sprites[nearestIdx][1] < cS[1] ? 1 : -1));
            }
        }
    }

    /**
     * Positions the controlled player's own row. The band start is y/laneSpacing+1, clamped to
     * 2..laneCount-2; for example, laneSpacing 20000 and y 50000 give 3.
     */
    public static final void layoutAhead() {
        int[] cS = sprites[actionPoints];
        int ox = (isSecondHalf(actionPoints) ? 233472 : 0) - cS[0];
        int liftX = rowStart(rowOf(actionPoints));
        int offsetIdx;
        if ((offsetIdx = cS[1] / laneSpacing + 1) < 2) {
            offsetIdx = 2;
        }
        if (offsetIdx > laneCount - 2) {
            offsetIdx = laneCount - 2;
        }
        groupStart = offsetIdx + liftX;
        groupEnd = groupStart + groupSize - 1;
        int si = 0;
        for (int li = 0; li < frictionTable.length; li++) {
            for (int slot = 0; slot < frictionTable[li][0]; slot++) {
                if (liftX != actionPoints) {
                    int aX = cS[0] + ox * (frictionTable[0][1] - frictionTable[li][1] >> 8)
                            / (frictionTable[0][1] >> 8);
                    int aY;
                    if (li == 0) {
                        if (liftX >= groupStart && liftX <= groupEnd) {
                            aY = sprites[liftX][1];
                        } else {
                            // Line-0 players outside the band are stacked at laneSpacing*0, *1 and
                            // so on, in order.
                            aY = laneSpacing * si++;
                        }
                    } else {
                        // Other lines spread evenly over 151296; for example, three slots give
                        // 37824, 75648 and 113472.
                        aY = 151296 * (slot + 1) / (frictionTable[li][0] + 1);
                    }
                    if (isAvailable(liftX)) {
                        updateOffset(liftX, aX, aY);
                    }
                }
                liftX++;
            }
        }
    }

    /**
     * For a player in neither half, this is always false.
     */
    public static final boolean isAheadOfPlayer(int idx) {
        if (isFirstHalf(actionPoints) && sprites[idx][0] < sprites[actionPoints][0]
                || isSecondHalf(actionPoints) && sprites[idx][0] > sprites[actionPoints][0]) {
            return true;
        }
        return false;
    }

    public static final void updateChaser() {
        int tX = sprites[actionPoints][0];
        int tY = sprites[actionPoints][1];
        int row = mirrorIndex(rowOf(actionPoints));
        // The chaser is re-picked every 5 calls or when none is set. A candidate must be on the
        // index-matching side, and its horizontal gap must be more than half its vertical gap.
        if (groupLeaders[row] == -1 || retargetCooldown <= 0) {
            int bestDist = 384768;
            int baseIdx;
            int best = baseIdx = rowStart(row);
            for (int li = baseIdx; li < baseIdx + 15; li++) {
                if (!isBusy(li)) {
                    int[] other;
                    int aX = (other = sprites[li])[0] - tX;
                    int aY = other[1] - tY;
                    int dist;
                    if (aX * (li - actionPoints) > 0 && Math.abs(aX) << 1 > Math.abs(aY)
                            && (dist = approxMagnitude(sprites[li][0] - tX, sprites[li][1] - tY)) < bestDist) {
                        best = li;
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
            int aX = (chaser = sprites[groupLeaders[row]])[0] - tX;
            int aY = chaser[1] - tY;
            int adX = aX < 0 ? -aX : aX;
            int adY = aY < 0 ? -aY : aY;
            // Within 2560 in x, the chaser goes straight at the player. With a wider x gap, it
            // only matches y. Otherwise it shifts half the y gap sideways; for example, adY 8000
            // moves it 4000.
            if (adX < 2560) {
                setCurrent(groupLeaders[row], tX, tY);
                return;
            }
            if (adX > adY) {
                setCurrent(groupLeaders[row], chaser[0], tY);
                return;
            }
            setCurrent(groupLeaders[row], chaser[0] + (adY >> 1) * (isZero(row) ? -1 : 1), tY);
        }
    }

    public static final void layoutOpponents() {
        // updateChaser must run first, since groupLeaders[row] is read below.
        updateChaser();
        int[] cS = sprites[actionPoints];
        int row = mirrorIndex(rowOf(actionPoints));
        int[] tS = sprites[groupLeaders[row]];
        int ox = (isZero(row) ? 0 : 233472) - tS[0];
        int liftX = rowStart(mirrorIndex(rowOf(actionPoints)));
        int offsetIdx;
        if ((offsetIdx = cS[1] / laneSpacing2 + 1) < 2) {
            offsetIdx = 2;
        }
        if (offsetIdx > laneCount2 - 2) {
            offsetIdx = laneCount2 - 2;
        }
        groupStart2 = offsetIdx + liftX;
        groupEnd2 = groupStart2 + groupSize2 - 1;
        int si = 0;
        for (int li = 0; li < laneCounts2.length; li++) {
            for (int slot = 0; slot < laneCounts2[li][0]; slot++) {
                if (liftX != groupLeaders[row]) {
                    int aX = tS[0] + ox * (frictionTable[0][1] - frictionTable[li][1] >> 8)
                            / (frictionTable[0][1] >> 8);
                    int aY;
                    if (li == 0) {
                        if (liftX >= groupStart2 && liftX <= groupEnd2) {
                            // Band members stack 2560 apart centred on the controlled player's y;
                            // for example, band 5..7 gives -2560, 0 and +2560.
                            aY = cS[1] + 2560 * (liftX - (groupStart2 + groupEnd2) / 2);
                        } else {
                            aX += 2560 * (isZero(row) ? -2 : 2);
                            aY = laneSpacing2 * ++si;
                        }
                        // When the leader index exceeds the first line's count, line-0 players are
                        // instead placed 7680 beside the controlled player.
                        if (groupLeaders[row] > laneCounts2[0][0]) {
                            aX = cS[0] + 2560 * (isZero(row) ? -3 : 3);
                        }
                    } else {
                        // The spread is halved around 75648; for example, 37824 becomes
                        // (37824-75648)*2/4+75648 = 56736.
                        aY = (151296 * (slot + 1) / (frictionTable[li][0] + 1) - 75648) * 2 / 4 + 75648;
                    }
                    if (isAvailable(liftX)) {
                        updateOffset(liftX, aX, aY);
                    }
                }
                liftX++;
            }
        }
    }

    public static final void resetCamera() {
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
    public static final void computeCamera() {
        lagFactor = ballVelZ / 384 * 2 + ballHeight / (ballVelZ + 384);
        targetX = ballX + ballVelX * lagFactor;
        targetY = ballY + ballVelY * lagFactor;
    }

    public static final boolean hasPlayer() {
        if (actionPoints != -1) {
            return true;
        }
        return false;
    }

    public static final void computeHudPos() {
        // Example with the reset ball: 75520>>8=295 gives skew 295000/1414=208, so
        // focusX=50+456+208=714 and focusY=258.
        int skew = (ballY >> 8) * 1000 / 1414;
        focusX = 50 + (ballX >> 8) + skew;
        focusY = 50 + skew;
    }
}
