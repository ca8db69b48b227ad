/*
 * Runs a field game's unit simulation and isometric drawing as static state and static methods on
 * a Canvas. Thirty units live in levelGrid rows, indices 0-14 in one half and 15-29 in the other.
 * updateUnits moves each unit toward its destination with moveUnit, picks its sprite with
 * drawUnit, fires the action of its state through spawnEvent, and advances its state through
 * handleArrival when an animation ends. For drawing, centerView sets the camera and cull bounds,
 * and updateVisibility then culls, depth-sorts and draws the units. toScreen and the layout
 * helpers return results through cursorX3/cursorY3, so callers copy those fields before the next
 * such call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Selects the branch taken by cycleSelection and commitPhase.
     */
    public static int currentScreen;
    public static int mode = -1;
    public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1,
            -31692, -31696, -31676, -31680, -31664, -31660, -1, -1};
    public static byte[] dataA;
    public static byte[] buffer;
    public static int frame;
    public static int frameIndex;
    public static final int[] fontIds;
    public static SpriteSheet[] actors;
    public static int coins;
    public static int cursorPos;
    public static int outcome;
    public static boolean paused;
    public static int phase;
    public static boolean bonusFlag;
    public static int phaseTimer;
    /**
     * Scratch outputs written by toScreen, layoutOffset, layoutAlt and drawUnit; each caller reads
     * them right after the call that set them.
     */
    public static int cursorX3;
    public static int cursorY3;
    public static byte[] charMap;
    public static int baseOffset;
    public static int[] scores;
    public static byte[] dataD;
    public static int hudY;
    public static int hintDelay;
    public static int bonusPoints;
    public static int cameraY;
    public static int catchDistX;
    public static int fieldState;
    public static int ballCount;
    public static int cameraY2;
    public static int endY;
    public static int gameState;
    public static int lastState;
    public static int activeMode;
    public static int cursorX;
    public static int cursorY;
    public static int hitCount;
    public static int awayScore;
    public static int homeShots;
    public static int awayShots;
    private static int lastDelay;
    public static int yOffset;
    /**
     * The two colors drawBackdrop alternates between.
     */
    public static final int[] checksums;
    /**
     * alphaLevel and cameraY3 are the camera origin subtracted from every projected point;
     * centerView sets them and the four cull bounds after them.
     */
    public static int alphaLevel;
    public static int cameraY3;
    public static int markerSize;
    public static int markerOffset;
    public static int maxX;
    public static int kickTimer;
    /**
     * One row per unit: columns 0/1 hold the current position, 2/3 the destination, 4/5 the last
     * step, 6 the facing 0-7, 7 a single-bit state, 8 the base animation, 9 the flip flag, 10 the
     * frame, 11 the phase when the frame may advance, 12/13 values from resetTimers, 15 the
     * off-screen flag, 16/17 straight and diagonal speed, 20 a speed countdown and 21 the drawn
     * animation.
     */
    public static int[][] levelGrid;
    /**
     * Each row gives a unit count and an x offset for layoutSlots.
     */
    public static final int[][] bounceTable;
    public static int cursor;
    public static int activeAnimation;
    /**
     * itemX is the draw order built by updateVisibility; itemY and itemState hold each unit's
     * projected field coordinates for drawUnitSprite.
     */
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemState;
    public static int actionPoints;
    public static int ballOwner;
    public static int activeSprite;
    public static int asIndex;
    public static int activeUnit;
    public static boolean animating;
    public static int lastSprite;
    public static int pageOffset;
    public static int lastTarget;
    public static int[] groupLeaders;
    public static boolean flagRaised;
    public static int ballX;
    public static int ballY;
    public static int ballHeight;
    public static int ballVelX;
    public static int ballVelY;
    public static int ballVelZ;
    public static int focusX;
    public static int focusY;
    static int[] bounds;
    static String[] messages;
    static Graphics gfx;

    public static final void cycleSelection()
    {
        // Units move before the selection changes, so the check below sees the states left by this
        // tick's arrivals.
        updateUnits();
        if (activeUnit == -1) {
            return;
        }
        // An enemy active unit not yet in state 1024 gets a yOffset of 1 to 4 from column 12, e.g.
        // 57 gives 57 % 4 + 1 = 2, and enters 1024, whose arrival in handleArrival releases it.
        if (isEnemy(activeUnit) && levelGrid[activeUnit][7] != 1024)
        {
            yOffset = levelGrid[activeUnit][12] % 4 + 1;
            setState(activeUnit, 1024);
            return;
        }
        switch (currentScreen)
        {
        case 4: // '\004'
            // The increment happens before the modulo, so the value steps by two within 1..4: 1
            // becomes 3, 2 becomes 4, 3 becomes 1.
            yOffset = ++yOffset % 4 + 1;
            return;

        case 5: // '\005'
            setState(activeUnit, 1024);
            return;

        case 6: // '\006'
            yOffset = (--yOffset + 4) % 4 + 1;
            return;
        }
    }

    public static final void runPhase(int phase) throws Exception
    {
        switch (phase)
        {
        default:
            break;

        case 1: // '\001'
            // Phase 1 stores 3 as the state commitPhase will apply and remembers the acting unit
            // from actionPoints before setupRound runs.
            lastState = 3;
            activeSprite = actionPoints;
            setupRound();
            return;

        case 3: // '\003'
            // The argument is true when the remembered unit is in the second half, index 15 or
            // more.
            initLevel(activeSprite >= 15);
            lastState = 0;
            break;
        }
    }

    public static final void commitPhase()
    {
        switch (currentScreen)
        {
        case 0: // '\0'
            // Only screen 0 applies the state stored by runPhase.
            gameState = lastState;
            flagRaised = false;
            break;
        }
    }

    public static final void drawHud()
    {
        // Clears a 20-pixel band, then centers the score line at x 64, the middle of a 128-pixel
        // width; the two labels come from messages at 231 plus each entry of bounds.
        gfx.setColor(10125567);
        gfx.fillRect(0, 70, 128, 20);
        drawSpriteText(fontIds[0], gfx, (new StringBuffer()).append(messages[231 + bounds[0]]).append(" ").append(hitCount).append(" -- ").append(awayScore).append(" ").append(messages[231 + bounds[1]]).toString(), 64, 80, 3, 2);
        drawSpriteText(fontIds[0], gfx, messages[154], 64, 105, 3, 2);
    }

    public static final void drawWorldLine(int x1, int y1, int x2, int y2, int type)
    {
        // toScreen overwrites cursorX3/cursorY3, so the first endpoint is copied out before the
        // second projection.
        toScreen(x1, y1);
        int sx1 = cursorX3;
        int sy1 = cursorY3;
        toScreen(x2, y2);
        int sx2 = cursorX3;
        int sy2 = cursorY3;
        if (type == 0) {
            gfx.drawLine(sx1 - alphaLevel + 0, sy1 - cameraY3 + 0, sx2 - alphaLevel + 0, sy2 - cameraY3 + 0);
        } else {
            drawDashedLine(sx1 - alphaLevel + 0, sy1 - cameraY3 + 0, sx2 - alphaLevel + 0, sy2 - cameraY3 + 0);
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

    // Projects field coordinates to isometric screen coordinates in cursorX3/cursorY3
    public static final void toScreen(int x, int y)
    {
        // Scales y by 1414/1000 in integer math, then both axes by 4/16 and x by a further 3.
        // Worked: (50, 50) gives i 70, x 3*70*4/16 = 52 and y 70*4/16 + 295 = 312.
        cursorX3 = x - y;
        int i = 1414 * y / 1000;
        cursorY3 = i - (x - y);
        cursorX3 = cursorX3 + i;
        cursorX3 *= 3;
        cursorX3 = 4 * cursorX3 / 16;
        cursorY3 = 4 * cursorY3 / 16;
        cursorY3 += 295;
    }

    public static final void drawBackdrop(int scroll)
    {
        // Band parity comes from the scroll; adding 2 before the modulo keeps it 0 or 1 when
        // scroll is negative, since Java's remainder keeps the sign, e.g. -1 becomes 1.
        int i = (scroll / 41) % 2;
        i = ((i + 2) % 2);
        // The first band edge moves up by the scroll remainder, e.g. scroll 50 puts it at 32, and
        // bands repeat every 41 pixels until y reaches 201.
        int y = 41 - (scroll % 41);
        while (y < 201)
        {
            gfx.setColor(checksums[i]);
            gfx.fillRect(0, y <= 41 ? 0 : y - 41, 128, y);
            y += 41;
            i = (i + 1) % 2;
        }
    }

    public static final void drawGrid()
    {
        // The backdrop scrolls with the camera's vertical origin; the lines are in field
        // coordinates and the last four use the dashed style.
        drawBackdrop(cameraY3);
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

    public static final void drawCursor(boolean ally)
    {
        // The cursor sits at field x 1170 or 258, depending on whether ballX has reached 116736;
        // ally and enemy cursors differ only in frame 0 or 1 of sprite 1.
        int x = ballX >= 116736 ? 1170 : 258;
        if (ally)
        {
            toScreen(x, 258);
            int sx = cursorX3;
            int sy = cursorY3;
            drawSpriteFrame(1, gfx, 1, 0, sx - alphaLevel + 0, sy - cameraY3 + 0, 0, 0, 0);
            return;
        } else
        {
            toScreen(x, 258);
            int sx = cursorX3;
            int sy = cursorY3;
            drawSpriteFrame(1, gfx, 1, 1, sx - alphaLevel + 0, sy - cameraY3 + 0, 0, 0, 0);
            return;
        }
    }

    public static final void centerView()
    {
        // Puts the focus point at (64, 80), the middle of a 128 by 160 view, and widens the cull
        // box by 5 pixels left and right, 2 above and 25 below; updateVisibility culls with these
        // bounds, so this runs before it.
        toScreen(focusX, focusY);
        int i = cursorX3;
        int j = cursorY3;
        alphaLevel = i - 64;
        cameraY3 = j - 80;
        markerSize = alphaLevel - 5;
        markerOffset = cameraY3 - 2;
        maxX = alphaLevel + 128 + 5;
        kickTimer = cameraY3 + 160 + 25;
    }

    public static final void layoutSlots()
    {
        // i walks units 0-14 and j walks units 15-29 in step, so both halves get the same layout,
        // mirrored in x against 233472.
        int i = 0;
        int j = 15;
        for (int k = 0; k < bounceTable.length; k++)
        {
            for (int l = 0; l < bounceTable[k][0]; l++)
            {
                // Spreads n units evenly over 0..151296, e.g. for n 3 the y values are 37824,
                // 75648 and 113472; setTarget places them at once instead of walking them.
                setTarget(i, 0 + bounceTable[k][1], 151296 * (l + 1) / (bounceTable[k][0] + 1));
                setTarget(j, 233472 - bounceTable[k][1], 151296 * (l + 1) / (bounceTable[k][0] + 1));
                setState(i, 2);
                setSpeed(i, 1024);
                setState(j, 2);
                setSpeed(j, 1024);
                i++;
                j++;
            }

        }

    }

    public static final void resetTimers(int idx)
    {
        // Column 12 feeds updateOffset, spawnEvent and the catch check; column 13 is the countdown
        // moveUnit decrements until these are rerolled.
        levelGrid[idx][12] = randomRange(0, 100);
        levelGrid[idx][13] = randomRange(5, 15);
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
        return cursor;
    }

    public static final int getOppositeSide()
    {
        return 1 - cursor;
    }

    public static final boolean isEnemy(int idx)
    {
        // cursor holds the controlled row, so a unit is an enemy when its row differs.
        return rowOf(idx) != cursor;
    }

    public static final boolean isAlly(int idx)
    {
        return rowOf(idx) == cursor;
    }

    public static final int rowStart(int row)
    {
        return row * 15;
    }

    public static final void setTarget(int idx, int x, int y)
    {
        // Writing both the destination and the current position places the unit there at once,
        // with no walk.
        levelGrid[idx][2] = x;
        levelGrid[idx][0] = x;
        levelGrid[idx][3] = y;
        levelGrid[idx][1] = y;
    }

    public static final void setCurrent(int idx, int x, int y)
    {
        // Only the destination changes, so moveUnit walks the unit there over later ticks.
        levelGrid[idx][2] = x;
        levelGrid[idx][3] = y;
    }

    public static final void updateOffset(int idx, int baseX, int baseY)
    {
        // Column 12 picks the offset: 75 gives x 7680*25/50 = 3840, negated for first-half units,
        // and y 5120*25/50 = 2560; values 0-100 keep y within -5120..5120.
        levelGrid[idx][2] = baseX + (7680 * (levelGrid[idx][12] % 50)) / 50 * (isSecondHalf(idx) ? 1 : -1);
        levelGrid[idx][3] = baseY + (5120 * (levelGrid[idx][12] - 50)) / 50;
    }

    public static final void resetPosition(int idx)
    {
        // Setting the destination to the current position makes moveUnit treat the unit as arrived
        // on its next step.
        levelGrid[idx][2] = levelGrid[idx][0];
        levelGrid[idx][3] = levelGrid[idx][1];
    }

    public static final void setSpeed(int idx, int speed)
    {
        levelGrid[idx][16] = speed;
        // Column 17 is speed divided by the square root of two; 1024 gives 724, the default
        // diagonal step in moveUnit.
        levelGrid[idx][17] = (speed * 1000) / 1414;
    }

    public static final void setSpeedTimed(int idx, int speed)
    {
        setSpeed(idx, speed);
        // moveUnit counts column 20 down on each step and calls clearSpeed when it reaches zero.
        levelGrid[idx][20] = endY;
    }

    public static final void clearSpeed(int idx)
    {
        setSpeed(idx, 1024);
        levelGrid[idx][20] = 0;
    }

    public static final boolean hasFlags(int idx)
    {
        // Mask 0x1dfc covers every state bit from 4 to 4096 except 512, so hasNoFlags holds for
        // states 1, 2 and 512.
        return (levelGrid[idx][7] & 0x1dfc) != 0;
    }

    public static final boolean hasNoFlags(int idx)
    {
        return (levelGrid[idx][7] & 0x1dfc) == 0;
    }

    public static final void updateUnits()
    {
        for (int i = 0; i < 30; i++)
        {
            // While isValidIndex(activeMode) holds, enemy units neither move nor fire actions.
            if (isValidIndex(activeMode) && isEnemy(i))
            {
                continue;
            }
            // A zero color at the unit's current frame triggers the action tied to its state
            // before it moves.
            int d = querySpriteCell(11, levelGrid[i][21], levelGrid[i][10]);
            int c = getSpriteColor(11, d);
            if (c == 0)
            {
                spawnEvent(i, levelGrid[i][7]);
            }
            moveUnit(i);
        }

        for (int i = 0; i < 30; i++)
        {
            // This second pass runs after every unit has moved; a unit on the last frame of its
            // animation whose frame deadline has passed arrives.
            if (levelGrid[i][10] == getSpriteValue(11, levelGrid[i][21]) - 1 && levelGrid[i][11] <= phase)
            {
                handleArrival(i, levelGrid[i][21]);
            }
        }

    }

    public static final void moveUnit(int idx)
    {
        int[] p = levelGrid[idx];
        // Off-screen units update only on ticks whose parity matches their index, so each updates
        // every other tick; enemies freeze as in updateUnits.
        if (p[15] == 1 && idx % 2 == phase % 2 || isValidIndex(activeMode) && isEnemy(idx))
        {
            return;
        }
        // A timed speed ends when column 20 counts down to zero.
        if (p[20] > 0 && --p[20] <= 0)
        {
            clearSpeed(idx);
        }
        int dx = p[2] - p[0];
        int dy = p[3] - p[1];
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
        if (p[16] > 1024)
        {
            speed = p[16];
            diag = p[17];
        }
        // Within one step on both axes the unit snaps to its destination and faces the ball; state
        // 1 becomes 2 on arrival, and state 2 becomes 1 while moving.
        if (dx < speed && dy < speed)
        {
            p[0] = p[2];
            p[1] = p[3];
            if (hasNoFlags(idx))
            {
                setFacing(idx, ballX - p[0], ballY - p[1]);
            }
            if (levelGrid[idx][7] == 1)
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
                p[4] = negX ? -speed : speed;
                p[5] = 0;
            } else
            if (dy >> 1 > dx)
            {
                p[5] = negY ? -speed : speed;
                p[4] = 0;
            } else
            {
                p[4] = negX ? -diag : diag;
                p[5] = negY ? -diag : diag;
            }
            if (hasNoFlags(idx))
            {
                setFacing(idx, p[4], p[5]);
            }
            p[0] += p[4];
            p[1] += p[5];
            if (levelGrid[idx][7] == 2)
            {
                setState(idx, 1);
            }
        }
        // Only on-screen units pick a new sprite frame.
        if (p[15] == 0)
        {
            drawUnit(idx);
        }
        // The post-decrement tests the old value, so the reroll comes on the call that finds the
        // count already at -1.
        if (levelGrid[idx][13]-- < 0)
        {
            resetTimers(idx);
        }
    }

    private static void setFacing(int idx, int dx, int dy)
    {
        // State 512 ignores horizontal motion, and states 2 and 256 ignore vertical motion.
        if (levelGrid[idx][7] == 512)
        {
            dx = 0;
        }
        if (levelGrid[idx][7] == 2 || levelGrid[idx][7] == 256)
        {
            dy = 0;
        }
        // Facing runs clockwise from 0 for negative y: 2 is positive x, 4 positive y, 6 negative
        // x, and odd values are the diagonals; a zero vector gives 2.
        if (dy == 0)
        {
            levelGrid[idx][6] = dx >= 0 ? 2 : 6;
            return;
        }
        if (dx == 0)
        {
            levelGrid[idx][6] = dy >= 0 ? 4 : 0;
            return;
        }
        levelGrid[idx][6] = dx >= 0 ? (dy >= 0 ? 3 : 1) : (dy >= 0 ? 5 : 7);
    }

    private static void setState(int idx, int flags)
    {
        levelGrid[idx][7] = flags;
    }

    private static int typeCode(int flags)
    {
        // Maps a single-bit state to its base animation; unknown values get 0 like state 1, and
        // states 128 and 2048 share 17.
        int code = 0;
        switch (flags)
        {
        case 1: // '\001'
            code = 0;
            break;

        case 2: // '\002'
            code = 10;
            break;

        case 4: // '\004'
            code = 32;
            break;

        case 8: // '\b'
            code = 34;
            break;

        case 16: // '\020'
            code = 35;
            break;

        case 32: // ' '
            code = 37;
            break;

        case 64: // '@'
            code = 12;
            break;

        case 128: // '\200'
            code = 17;
            break;

        case 256: // '\u0100'
            code = 27;
            break;

        case 512: // '\u0200'
            code = 43;
            break;

        case 1024: // '\u0400'
            code = 39;
            break;

        case 2048: // '\u0800'
            code = 17;
            break;

        case 4096: // '\u1000'
            code = 22;
            break;
        }
        return code;
    }

    private static void layoutOffset(int baseX, int direction)
    {
        // Directions 1 to 5 use base plus 0 to 4, unflipped; 6, 7 and 0 reuse the animations of 4,
        // 3 and 2 with the flip flag in cursorY3 set.
        switch (direction)
        {
        case 0: // '\0'
            cursorX3 = baseX + 1;
            cursorY3 = 1;
            return;

        case 1: // '\001'
            cursorX3 = baseX;
            cursorY3 = 0;
            return;

        case 2: // '\002'
            cursorX3 = baseX + 1;
            cursorY3 = 0;
            return;

        case 3: // '\003'
            cursorX3 = baseX + 2;
            cursorY3 = 0;
            return;

        case 4: // '\004'
            cursorX3 = baseX + 3;
            cursorY3 = 0;
            return;

        case 5: // '\005'
            cursorX3 = baseX + 4;
            cursorY3 = 0;
            return;

        case 6: // '\006'
            cursorX3 = baseX + 3;
            cursorY3 = 1;
            return;

        case 7: // '\007'
            cursorX3 = baseX + 2;
            cursorY3 = 1;
            break;
        }
    }

    private static void layoutAlt(int baseX, int direction)
    {
        // Only the four even directions have entries, none flipped; odd directions keep the values
        // drawUnit preset.
        switch (direction)
        {
        case 0: // '\0'
            cursorX3 = baseX;
            cursorY3 = 0;
            return;

        case 2: // '\002'
            cursorX3 = baseX;
            cursorY3 = 0;
            return;

        case 4: // '\004'
            cursorX3 = baseX + 1;
            cursorY3 = 0;
            break;

        case 6: // '\006'
            cursorX3 = baseX + 1;
            cursorY3 = 0;
            break;
        }
    }

    private static void drawUnit(int idx)
    {
        int[] p = levelGrid[idx];
        int t = typeCode(p[7]);
        // The active unit in state 512, the actionPoints unit in state 1, and the actionPoints or
        // ballOwner unit in state 4 use fixed animations instead of their state's base.
        if (idx == activeUnit && p[7] == 512)
        {
            t = 41;
        } else
        if (idx == actionPoints && p[7] == 1)
        {
            t = 5;
        } else
        if (idx == actionPoints && p[7] == 4 || idx == ballOwner && p[7] == 4)
        {
            t = 22;
        }
        cursorX3 = t;
        cursorY3 = 0;
        int flipX = 0;
        // Mask 0x19c1 selects states 1, 64, 128, 256, 2048 and 4096 for the eight-way layout, and
        // 0x622 selects 2, 32, 512 and 1024 for the four-way one; states 8 and 16 flip by side.
        if ((p[7] & 0x19c1) != 0 || idx == actionPoints && p[7] == 4 || idx == ballOwner && p[7] == 4)
        {
            layoutOffset(t, p[6]);
        } else
        if ((p[7] & 0x622) != 0)
        {
            layoutAlt(t, p[6]);
        } else
        if (p[7] == 8 || p[7] == 16)
        {
            cursorX3 = t;
            cursorY3 = isLeftSide(idx) ? 0 : 1;
        } else
        if (p[7] == 4)
        {
            cursorX3 = t;
            cursorY3 = 0;
            if (!isLeftSide(idx))
            {
                cursorX3 = 33;
            }
        }
        flipX = cursorY3;
        // With the same base as before, the frame advances, never past the last, once the phase
        // reaches column 11, and the next deadline adds querySprite's value to the phase; a new
        // base restarts at frame 0.
        if (t == p[8])
        {
            if (p[10] < getSpriteValue(11, p[21]) - 1 && p[11] <= phase)
            {
                p[10]++;
                p[11] = phase + querySprite(11, p[21], p[10]);
            }
        } else
        {
            p[10] = 0;
            p[11] = phase + querySprite(11, t, p[10]);
        }
        // Column 8 keeps the base for the comparison above, column 21 the laid-out animation and
        // column 9 the flip.
        storeUnitFields(idx, t, flipX, cursorX3);
    }

    private static void spawnEvent(int idx, int cmd)
    {
        int[] p = levelGrid[idx];
        switch (cmd)
        {
        case 64: // '@'
            selectNextTarget();
            return;

        case 32: // ' '
            // Worked: lastDelay 7 gives ballVelY (7 - 5) * 4032 / 8 = 1008; x is negated when the
            // acting unit is in the second half.
            ballVelX = 4032;
            ballVelY = ((lastDelay - 5) * ballVelX) / 8;
            ballVelZ = ballVelX;
            if (isSecondHalf(activeSprite))
            {
                ballVelX = -ballVelX;
            }
            actionPoints = -1;
            GloftRR08.instance.setMusic(0, 2);
            break;

        case 256: // '\u0100'
            if (asIndex == -1)
            {
                return;
            }
            // ballVelX ranges 2688..3360 over column 12 values 0..100, e.g. 50 gives 3024;
            // ballVelY runs from -ballVelX to 29/30 of it, picked from phase and column 12.
            ballVelX = 2688 + (672 * p[12]) / 100;
            ballVelY = ((phase * p[12]) % 60 - 30) * ballVelX / 30;
            ballHeight = 6400;
            ballVelZ = ballVelX;
            if (isSecondHalf(idx))
            {
                ballVelX = -ballVelX;
            }
            // asIndex is cleared after being copied, so a later zero-color frame in this state
            // returns early.
            lastTarget = asIndex;
            asIndex = -1;
            computeCamera();
            setTimerState(1);
            gameState = 1;
            if (activeMode == 1)
            {
                requestNextLevel();
            }
            GloftRR08.instance.setMusic(0, 2);
            return;

        case 1024: // '\u0400'
            if (actionPoints == -1)
            {
                return;
            }
            releaseTarget();
            ballHeight = 9600;
            ballVelZ = 1024;
            ballVelX = 0;
            // The ball is pinned to y 0 or 151296 and sent inward; the speed scales by (yOffset +
            // 2)/6, so yOffset 4 gives 1536 and yOffset 1 gives 768.
            if (ballY < 0)
            {
                ballY = 0;
                ballVelY = 1536;
            } else
            {
                ballY = 151296;
                ballVelY = -1536;
            }
            ballVelY = (ballVelY * (yOffset + 2)) / 6;
            setTimerState(1);
            gameState = 1;
            return;
        }
    }

    private static void handleArrival(int idx, int type)
    {
        int[] p = levelGrid[idx];
        // The active unit, an actionPoints or ballOwner unit in state 4, and a state-128 unit hold
        // their last frame; others restart at 0.
        if (idx == activeUnit || idx == actionPoints && p[7] == 4 || idx == ballOwner && p[7] == 4 || p[7] == 128)
        {
            p[10] = getSpriteValue(11, p[21]) - 1;
        } else
        {
            p[10] = 0;
        }
        if (p[7] == 8)
        {
            setState(idx, 16);
            return;
        }
        if (p[7] == 32)
        {
            setState(idx, 16);
            return;
        }
        if (p[7] == 64)
        {
            setState(idx, 1);
            return;
        }
        if (p[7] == 128)
        {
tryChase:
            {
                // A chase needs a live actionPoints unit not in state 2048, this unit within 1280
                // of the ball on both axes, and no enemy ballOwner whose column 12 is below
                // catchDistX; any failure breaks out.
                setSpeed(idx, 1024);
                if (actionPoints == -1 || levelGrid[actionPoints][7] == 2048)
                {
                    break tryChase;
                }
                if (Math.abs(p[0] - ballX) >= 1280 || Math.abs(p[1] - ballY) >= 1280)
                {
                    break tryChase;
                }
                if (isEnemy(ballOwner) && levelGrid[ballOwner][12] < catchDistX)
                {
                    break tryChase;
                }
                startChase();
                if (activeMode == 5)
                {
                    requestNextLevel();
                    cursorX = 1;
                }
                return;
            }
            // After a failed chase, ownership is cleared and the unit stops where it is in state
            // 4096, which a later arrival returns to 2.
            ballOwner = -1;
            setState(idx, 4096);
            resetPosition(idx);
            return;
        }
        if (p[7] == 256)
        {
            setState(idx, 2);
            return;
        }
        if (idx == activeUnit && p[7] == 1024)
        {
            setState(idx, 2);
            // Also sets the four units before the active one and their counterparts in the other
            // half, e.g. active 20 covers 19-16 and 4-1.
            for (int i = 1; i < 5; i++)
            {
                setState(activeUnit - i, 2);
                setState((activeUnit - i + 15) % 30, 2);
            }

            activeUnit = -1;
            return;
        }
        if (p[7] == 2048)
        {
            try
            {
                // Any exception from runPhase is swallowed, so the scoring below still runs.
                runPhase(1);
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
            if (actionPoints < 15)
            {
                hitCount += 5;
            } else
            {
                awayScore += 5;
            }
            setTimerState(0);
            if (activeMode == 8)
            {
                requestNextLevel();
                cursorX = 1;
            }
            GloftRR08.instance.setMusic(0, 4);
            return;
        }
        if (p[7] == 4096)
        {
            setState(idx, 2);
        }
    }

    private static void storeUnitFields(int idx, int baseTile, int flipX, int anim)
    {
        levelGrid[idx][8] = baseTile;
        levelGrid[idx][21] = anim;
        levelGrid[idx][9] = flipX;
    }

    public static final void drawUnitSprite(int unit)
    {
        // itemY and itemState must already hold this unit's coordinates from updateVisibility.
        if (isValidIndex(activeMode) && isEnemy(unit))
        {
            return;
        }
        toScreen(itemY[unit], itemState[unit]);
        int x = cursorX3;
        int y = cursorY3;
        int srcX = x - alphaLevel + 0;
        int srcY = y - cameraY3 + 0;
        drawSpriteFrame(11, gfx, levelGrid[unit][21], levelGrid[unit][10], srcX, srcY, levelGrid[unit][9], 0, 0);
        // A marker 25 pixels above is drawn for allied units that are asIndex, actionPoints or
        // their row's groupLeaders entry; activeAnimation records the last such unit.
        if ((asIndex == unit || actionPoints == unit || groupLeaders[unit / 15] == unit) && isAlly(unit))
        {
            activeAnimation = unit;
            drawSpritePart(10, gfx, 1, srcX, srcY - 25, 0, 0, 0);
        }
        if ((lastSprite == unit || pageOffset == unit) && isAlly(unit))
        {
            drawSpritePart(10, gfx, 2, srcX, srcY - 25, 0, 0, 0);
        }
    }

    // Collects the on-screen units, sorts them by depth and draws them with both cursors
    public static final void updateVisibility()
    {
        // Positions drop eight fractional bits with >> 8, y is divided by 1414/1000, and both are
        // shifted by 50. Worked: columns 25600 and 14140 give 100 and 55, and 55000/1414 = 38, so
        // itemY is 188 and itemState is 88.
        int count = 0;
        int skipAlly = 0;
        int skipEnemy = 0;
        activeAnimation = 5;
        for (int i = 0; i < 30; i++)
        {
            if (isValidIndex(activeMode) && isEnemy(i))
            {
                continue;
            }
            itemState[i] = ((levelGrid[i][1] >> 8) * 1000) / 1414;
            itemY[i] = 50 + (levelGrid[i][0] >> 8) + itemState[i];
            itemState[i] = 50 + itemState[i];
            toScreen(itemY[i], itemState[i]);
            int x = cursorX3;
            int y = cursorY3;
            // Units outside centerView's box are flagged off-screen in column 15, which moveUnit
            // uses to skip drawing and to halve updates.
            if (x <= markerSize || x >= maxX || y <= markerOffset || y >= kickTimer)
            {
                levelGrid[i][15] = 1;
            } else
            {
                itemX[count] = i;
                // While animating, the actionPoints unit is swapped into slot 0 and the ballOwner
                // unit into slot 1; the sort starts at 2, so those two are drawn first.
                if (animating)
                {
                    if (i == actionPoints)
                    {
                        itemX[count] = itemX[0];
                        itemX[0] = actionPoints;
                    } else
                    if (i == ballOwner)
                    {
                        itemX[count] = itemX[1];
                        itemX[1] = ballOwner;
                    }
                }
                count++;
                levelGrid[i][15] = 0;
            }
        }

        for (int i = !animating ? 0 : 2; i < count; i++)
        {
            for (int j = i + 1; j < count; j++)
            {
                // Exchange sort ascending on 2y - x, so units with smaller keys are drawn first
                // and later ones cover them.
                if ((levelGrid[itemX[j]][1] << 1) - levelGrid[itemX[j]][0] < (levelGrid[itemX[i]][1] << 1) - levelGrid[itemX[i]][0])
                {
                    int t = itemX[i];
                    itemX[i] = itemX[j];
                    itemX[j] = t;
                }
            }

        }

        for (int i = 0; i < count; i++)
        {
            // Row 0 draws with coins as the sprite option and row 1 with cursorPos.
            setSpriteOption(11, rowOf(itemX[i]) != 0 ? cursorPos : coins);
            drawUnitSprite(itemX[i]);
            // Each cursor is drawn once, after the first unit whose successor's key passes its
            // threshold, or after the last unit, so it sits between units in depth order; the
            // thresholds shift by 233472 in step with drawCursor's choice of x.
            if (((levelGrid[itemX[i + 1]][1] << 1) - levelGrid[itemX[i + 1]][0] > 166424 - (ballX >= 116736 ? 233472 : 0) && i < count - 1 || i == count - 1) && skipAlly == 0)
            {
                drawCursor(true);
                skipAlly = 1;
            }
            if (((levelGrid[itemX[i + 1]][1] << 1) - levelGrid[itemX[i + 1]][0] > 136166 - (ballX >= 116736 ? 233472 : 0) && i < count - 1 || i == count - 1) && skipEnemy == 0)
            {
                drawCursor(false);
                skipEnemy = 1;
            }
        }

    }
}
