/**
 * Holds per-unit movement and animation state for a roster of thirty units split between two
 * squads, plus static selection, shot-bar and marker state shared by the whole match. initGame
 * builds the roster once and then calls resetWorld, which leads to resetRound placing every unit
 * at a staggered start position and picking the target, partner and guard units. During play,
 * tryMoveFull steers one unit toward a destination by adjusting its actionTimer speed value,
 * turning that into velocityX/velocityY and choosing an animation through chooseState. The static
 * drawing methods read the shared fields such as target, attackPartner and units, so initGame must
 * run before them, and releaseResources drops the roster and sprite maps again.
 */
public final class Unit extends SoundEvent {

    public int slot;
    public static int frameCount2;
    public static int frameTimer;
    public static int hitCount;
    public static boolean paused2;
    public static int cacheCount;
    public static int frameCounter;
    public static int turnCount;
    /**
     * Candidate unit for the target markers; resetTargets only marks it when it is on a different
     * squad than the controlled unit.
     */
    public static Unit chooseTargetUnit = null;
    public int state2 = 0;
    public static int pausedCount = 0;
    public int pathIndex;
    public static Unit activeUnit = null;
    public static Unit playerUnit = null;
    public static Unit guardUnit = null;
    public static int cameraX2;
    public static int aiMode;
    public static int cursorY;
    public static int lastMode;
    public static int destX;
    public static int frameCount;
    public static int bestPlan;
    public static boolean done;
    public static byte[] buffer;
    public static int[][] collisionMap;
    public static int[][] dirGrid;
    public static boolean dragging;
    public static boolean paused;
    public int attackRange;
    public int anchorX;
    public int anchorY;
    public static int dirX;
    public static int difficulty;
    public static int regionType;
    public static int ammo;
    public static int experience;
    public int deadline;
    public boolean attacking;
    public static int tickCount;
    public static boolean fastMode;
    public byte facing = 0;
    public int deathTimer = 0;
    /**
     * Thirty entries after initGame: indexes 0 to 14 belong to the first squad and 15 to 29 to its
     * partner. releaseResources sets this back to null.
     */
    public static Unit[] units = null;
    public static Unit target = null;
    public static Unit focusPlayer = null;
    public static Unit aiTarget = null;
    public int energy;
    public int energy2;
    public int angle;
    /**
     * Used as the unit's current speed: tryMoveFull ramps it and passes it to
     * GameCanvas.computeVelocity.
     */
    public int actionTimer;
    public int freezeTicks;
    public int fleeStep;
    public static int aggression = 0;
    public Squad team = null;
    public static TileMap bodySprite = null;
    public static TileMap canvasSprites = null;
    public static TileMap bounceTable = null;
    public static TileMap ai = null;
    public int animId;
    public int animFrame;
    public int dirY;
    public int animFlagsB;
    public static int nextId = 1;
    public static Unit bestTarget = null;
    /**
     * resetRound fills this so that nodeArray[u.nodeIndex] == u for every unit; drawMiniMap
     * highlights slots 0 and 14.
     */
    public static Unit[] nodeArray = null;
    public int nodeIndex;
    public int velocityX;
    public int velocityY;
    /**
     * Upper bound for actionTimer during normal acceleration in tryMoveFull, and the full-speed
     * value in its slow-down near the destination.
     */
    public int maxCooldown;
    public int lastHeading;
    public static Unit currentUnit = null;
    public static boolean initialized;
    public static Unit attackPartner = null;
    public static Unit fallbackTarget = null;
    /**
     * Fill of the shot bar, from 0 up to 31 in steps of 2 per updateShootBar call.
     */
    public static int barProgress = 0;
    /**
     * -1 means the bar follows barProgress; any other value freezes the drawn width and the ready
     * test at this value.
     */
    public static int barLimit = -1;
    /**
     * Set by drawShootBar when the bar's end lies inside the marked window.
     */
    public static boolean ready = false;
    public static int barMaxWidth;
    /**
     * Raised once when barProgress first reaches 31 and cleared by updateShootBar after it opens
     * the menu.
     */
    public static boolean barFull = false;
    public static int blinkPhase = 0;
    /**
     * bodyWidth and bodyHeight hold the last destination passed to tryMoveFull.
     */
    public int bodyWidth;
    public int bodyHeight;
    public static Unit guardA = null;
    public static Unit dragUnit = null;

    /**
     * Draws the selection markers for the controlled unit, its captain and the attack partner,
     * choosing marker styles from the pause, phase and sequence state.
     */
    public static final void updateTargets() throws Exception {
        // Under any pause state the controlled unit gets the style 1/12 marker before the checks
        // below.
        if (Squad.pauseState > 0) {
            drawUnitMarker(GameCanvas.controlledUnit, 1, 12, false);
        }

        // Pause state 5 is the only paused state that still lets the partner and own markers
        // through.
        if (GameCanvas.controlledUnit == null || (Squad.pauseState > 0 && Squad.pauseState != 5)) {
            return;
        }

        // Captain and partner markers appear only while a target exists and the controlled unit is
        // not in state 20.
        if (target != null && GameCanvas.controlledUnit.state != 20) {

            if ((Squad.phase == 0 || Squad.phase == 3) && (Squad.sequenceState == 0 || Squad.sequenceState == 2)) {
                if (GameCanvas.controlledUnit.team.captain != null) {
                    drawUnitMarker(GameCanvas.controlledUnit.team.captain, 1, 4, false);
                }

                if (attackPartner != null && attackPartner.team == GameCanvas.controlledUnit.team) {
                    drawUnitMarker(attackPartner, 2, 4, false);

                    // A markerValue of -1 means no number; otherwise it is printed 63 pixels above
                    // the partner's tile position.
                    if (GameCanvas.markerValue != -1) {
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, new StringBuffer().append("").append(GameCanvas.markerValue).toString(), attackPartner.tileX, attackPartner.tileY - 38 - 25, 3, 2);
                    }
                }
            }
        }

        if (GameCanvas.getState() == 2040) {
            return;
        }

        // The controlled unit is not given the default style 2/4 marker when it is the target, the
        // current unit, or the phase is 3; only the target case still draws the 1/12 marker.
        if (target == GameCanvas.controlledUnit || currentUnit == GameCanvas.controlledUnit || Squad.phase == 3) {
            if (target == GameCanvas.controlledUnit) {
                drawUnitMarker(GameCanvas.controlledUnit, 1, 12, false);
            }
            return;
        }

        drawUnitMarker(GameCanvas.controlledUnit, 2, 4, false);
    }

    /**
     * Marks chooseTargetUnit, activeUnit and playerUnit, skipping the three listed canvas states,
     * hidden markers and targets on the controlled unit's own squad.
     */
    public static final void resetTargets() throws Exception {
        if (GameCanvas.getState() == 2040 || GameCanvas.getState() == 720 || GameCanvas.getState() == 2100) {
            return;
        }
        if (chooseTargetUnit == null || GameCanvas.hideMarkers) {
            return;
        }
        if (chooseTargetUnit.team == GameCanvas.controlledUnit.team) {
            return;
        }

        drawUnitMarker(chooseTargetUnit, 1, 12, true);
        drawUnitMarker(activeUnit, 1, 12, true);
        drawUnitMarker(playerUnit, 1, 12, true);
    }

    /**
     * Advances the shot-power bar while the target is in state 20, slows the target in proportion
     * to the power, and opens the target's magic menu when the bar fills.
     */
    public static final void updateShootBar() {
        if (target == null || target.state != 20) {
            return;
        }

        // From 0 the bar takes 16 calls to fill: 15 steps reach 30, and the 16th gives 32, which
        // is clamped to 31.
        if (barProgress < 31) {
            barProgress += 2;
            if (barProgress >= 31) {
                barProgress = 31;
                barFull = true;
            }
        }

        // Power as a percentage of the full bar, clamped to 1..100; for example barProgress 16
        // gives 1600 / 31 = 51.
        int activeForce = barProgress * 100 / 31;
        if (activeForce == 0) {
            activeForce = 1;
        } else if (activeForce >= 100) {
            activeForce = 100;
        }
        // Only a moving target is slowed: with barMaxWidth 200 and power 51 the new speed is 200 -
        // 102 = 98.
        if (target.actionTimer != 0) {
            int activeHealth = barMaxWidth - (activeForce * barMaxWidth) / 100;
            target.setHealth(activeHealth, true);
            target.syncPosition();
        }
        // A full bar fires the menu once, because barFull is cleared and barProgress then stays at
        // 31; an opposing target can also fire early whenever frameCount2 does not exceed the
        // power.
        if (barFull || (target.team != GameCanvas.controlledUnit.team && frameCount2 <= activeForce)) {
            barFull = false;
            target.showMagicMenu();
            // The shot event is posted only when the target belongs to the controlled unit's
            // squad.
            if (target.team == GameCanvas.controlledUnit.team) {
                GameCanvas.postEvent(240, "shoot.h", 119);
            }
        }
    }

    /**
     * Returns the bar to empty and unfrozen; nothing changes when there is no target.
     */
    public static final void resetShootBar() {
        if (target == null) {
            return;
        }
        barLimit = -1;
        int activeForce = 0;
        barProgress = 0;
    }

    /**
     * Draws the shot bar under the target in state 20 or 22; while it fills it also draws a timing
     * window whose place and width come from the target's field position, and sets ready when the
     * bar's end lies inside it.
     */
    public static final void drawShootBar() {
        if (target == null) {
            return;
        }

        if (target.state != 20 && target.state != 22) {
            return;
        }

        // The bar is anchored at the target's tile position, 8 pixels lower.
        int activeHealth = target.tileX;
        int activeArmor = target.tileY + 8;

        int baseWidth = 15;

        ready = false;
        int activeForce = 0;
        // The position is shifted and scaled into a row value and a column value; for example
        // activeDamage 31080 gives topRows 31080 * 70 / 62160 = 35, and activeDef 49792 gives
        // leftCols 50.
        int activeDamage = target.posX - 1451 + 31080;
        int activeDef = target.posY - 50645;

        int topRows = (activeDamage * 70) / 62160;
        int leftCols = (activeDef * 100) / 99584;

        // the target zone depends on the side the shot is taken from
        if ((leftCols <= 40 && leftCols >= 10)
                && ((target.plane == 2 && topRows >= 15 && topRows <= 55)
                || (target.plane == 1 && topRows <= 35)
                || (target.plane == 3 && topRows >= 35))) {
            activeForce = 1;
        }

        // The bar and window are drawn only for an own-squad target while the bar is still
        // filling; otherwise an own-squad target gets a blinking full frame.
        if (barProgress < 31 && target.team == GameCanvas.controlledUnit.team) {

            bounceTable.drawFrame(GameCanvas.graphics, 0, 0, activeHealth, activeArmor, 0, 0, 0);
            if (activeForce != 0) {
                GameCanvas.graphics.setClip(0, 0, 176, 208);
                GameCanvas.graphics.clipRect(0, 0, 176, 208);
                // Outer and inner bounds for the distance percentage are both computed with
                // GameCanvas.distance; planes other than 2 use a wider outer bound.
                int activeFlags3 = 17760;
                activeFlags3 = GameCanvas.distance(activeFlags3, 39833);

                int avgHit = 0;
                avgHit = GameCanvas.distance(avgHit, 19916);

                if (target.plane != 2) {
                    activeFlags3 = 31080;
                    activeFlags3 = GameCanvas.distance(activeFlags3, 39833);
                }

                // Distance from the horizontal centre, raised to at least the inner bound so that
                // UID is never negative.
                int uid = GameCanvas.distance(Math.abs(31080 - activeDamage), activeDef);

                if (uid < avgHit) {
                    uid = avgHit;
                }

                int activeAlpha = 0;
                int activeCount2 = 0;

                int baseWidth2 = baseWidth - 15;
                int barOffset = 0;

                int topRows2 = (topRows * 100) / 70;
                // UID is where uid lies between the inner and outer bounds, as a percentage, and
                // relies on the two bounds differing.
                int UID = ((uid - avgHit) * 100) / (activeFlags3 - avgHit);

                // Plane 2 narrows the window as UID grows, while planes 1 and 3 favour rows near
                // 25 and 75, losing 4 for each unit away; topRows 35 gives topRows2 50, so plane 1
                // gets 100 - 25 * 4 = 0.
                if (target.plane == 2) {
                    activeAlpha = 100 - UID;
                } else if (target.plane == 1) {
                    activeAlpha = 100 - (Math.abs(topRows2 - 25) * 4);
                } else if (target.plane == 3) {
                    activeAlpha = 100 - (Math.abs(topRows2 - 75) * 4);
                }

                // An alpha of 0 gives a 4-pixel window and 100 gives 12; for example alpha 50
                // gives 4 + 4 = 8.
                int activeLength = 4 + (8 * activeAlpha) / 100;

                // The window moves right by up to 8 pixels as UID goes from 0 to 100.
                baseWidth2 += ((8 * UID) / 100);

                // Frames 3 and 4 mark the two window ends, and the white line joins them.
                bounceTable.drawFrame(GameCanvas.graphics, 3, 0, activeHealth + baseWidth2, activeArmor, 0, 0, 0);

                bounceTable.drawFrame(GameCanvas.graphics, 4, 0, (activeHealth + baseWidth2) + activeLength, activeArmor, 0, 0, 0);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawLine(activeHealth + baseWidth2, activeArmor + 5, ((activeHealth + baseWidth2) + activeLength) + 1, activeArmor + 5);

                int activeSet;

                // A frozen barLimit overrides the live progress in the hit test.
                activeSet = barProgress;
                if (barLimit != -1) {
                    activeSet = barLimit;
                }

                // The test adds baseWidth because the bar starts 15 pixels left of the anchor;
                // with baseWidth2 4 and length 8, progress 19 to 28 sets ready.
                if (activeSet >= baseWidth2 + baseWidth && activeSet <= (baseWidth2 + baseWidth + activeLength) + 1) {
                    ready = true;
                }
            }

            // The clip shows only the filled width of frame 1, starting at the bar's left edge.
            if (barLimit == -1) {
                GameCanvas.graphics.setClip(activeHealth - baseWidth, activeArmor - 4, barProgress, 42);
                GameCanvas.graphics.clipRect(activeHealth - baseWidth, activeArmor - 4, barProgress, 42);
            } else {
                GameCanvas.graphics.setClip(activeHealth - baseWidth, activeArmor - 4, barLimit, 42);
                GameCanvas.graphics.clipRect(activeHealth - baseWidth, activeArmor - 4, barLimit, 42);
            }
            bounceTable.drawFrame(GameCanvas.graphics, 1, 0, activeHealth, activeArmor, 0, 0, 0);
        } else {
            if (target.team == GameCanvas.controlledUnit.team) {
                bounceTable.drawFrame(GameCanvas.graphics, 2, blinkPhase, activeHealth, activeArmor, 0, 0, 0);
                // Switches between blink frames 0 and 1 on each draw.
                blinkPhase ^= 1;
            }
        }
    }

    /**
     * Forwards only the direction to moveWithDelay; the other two arguments are not used.
     */
    public final void moveTo(int activeType1, String beginAudioFile, int activeLangType) {
        moveWithDelay(activeType1);
    }

    public final void moveWithDelay(int activeType1) {
        moveAndTurn(activeType1, false);
    }

    /**
     * Turns the unit toward the given direction and refreshes its animation without moving it
     * toward a point.
     */
    public final void moveAndTurn(int activeType1, boolean activeType2) {
        // A stationary unit first has its speed reset through resetHealthToMin.
        if (actionTimer == 0) {
            resetHealthToMin();
        }

        applyEvent(activeType1, "move_fixes.h", 51);

        int activeAttacked = chooseState(false, activeType2);
        int activeVal = this.plane;

        // State 7 is the running case, which plays with the flipped plane.
        if (activeAttacked == 7) {
            activeVal = GameCanvas.flipDirection(this.plane);
        }

        GameCanvas.lookupAnim(activeAttacked, activeVal);
        // Animations 2 to 6 and 12 to 16 keep the current animFrame through setAnim, while any
        // other animation is restarted through playAnim with the looked-up values.
        if (this.animId >= 12 && this.animId <= 16 ||
                this.animId >= 2 && this.animId <= 6) {
            setAnim(GameCanvas.outX, GameCanvas.outY, this.animFrame);
        } else {
            playAnim(GameCanvas.outX, GameCanvas.outY);
        }
    }

    /**
     * Flag 0x10 halves the divisor, which doubles the acceleration step that tryMoveFull adds to
     * actionTimer on each call.
     */
    public final boolean tryMoveTo(int x, int y, int pixDist, int direction, int textureFlag) {
        int divisor = 2664;
        if ((textureFlag & 0x10) != 0) {
            divisor = 1332;
        }
        return this.tryMoveFull(x, y, pixDist, divisor, 3552, direction, textureFlag);
    }

    public final boolean tryMoveDefault(int x, int y) {
        return this.tryMoveFull(x, y, 0, 2664, 3552, -1, 0);
    }

    public final boolean tryMoveWithLimit(int x, int y, int pixDist, int textureFlag) {
        return tryMoveTo(x, y, pixDist, -1, textureFlag);
    }

    // Returns true once the destination is reached (or passed), false while still moving.
    public final boolean tryMoveFull(int newDestX, int newDestY, int pixDist, int divisor, int unselectable, int preferredDir, int textureFlag) {
        int distance;
        // Arrival means being within pixDist, being exactly on the destination, or having passed
        // it: the remaining offset and the offset from the anchor differ in sign on both axes, or
        // on one axis while the other is already aligned. For example, with anchorX 0, destination
        // 100 and posX 120, the signs of -20 and 100 differ.
        if ((distance = GameCanvas.distance(newDestX - this.posX, newDestY - this.posY)) < pixDist || this.posX == newDestX && this.posY == newDestY ||
                !GameCanvas.sameSign(newDestX - this.posX, newDestX - this.anchorX) &&
                        !GameCanvas.sameSign(newDestY - this.posY, newDestY - this.anchorY) ||
                !GameCanvas.sameSign(newDestX - this.posX, newDestX - this.anchorX) && this.posY == newDestY ||
                !GameCanvas.sameSign(newDestY - this.posY, newDestY - this.anchorY) && this.posX == newDestX) {
            // Flag 4 leaves the velocity and animation running on arrival.
            if ((textureFlag & 4) == 0) {
                velocityY = 0;
                velocityX = 0;
                zeroHealth();
                stopMoving();
            }
            return true;
        }
        if (newDestX != this.bodyWidth || newDestY != this.bodyHeight) {
            this.bodyWidth = newDestX;
            this.bodyHeight = newDestY;
        }
        boolean goalReached = false;
        // goalReached marks a close approach, within 6216 in x and 710 in y, taken only while
        // stopped or already playing animation 17 or 18.
        if (GameCanvas.isNear(newDestX, this.posX, 6216) && GameCanvas.isNear(newDestY, this.posY, 710) && (actionTimer == 0 || animId == 17 || animId == 18)) {
            goalReached = true;
        }
        boolean running = false;
        // Running needs the destination on the squad's forward side per team.sideSign, x within
        // 1776, speed no higher than 350, and flag 0x20 clear; flag 0x80 forces it.
        if (!goalReached &&
                (textureFlag & 0x20) == 0 && team.sideSign(posY - newDestY) < 0 &&
                GameCanvas.isNear(newDestX, this.posX, 1776) && actionTimer <= 350) {
            running = true;
        }
        if ((textureFlag & 0x80) != 0) {
            running = true;
        }

        if ((textureFlag & 0x10) != 0) {
            divisor = 1332;
        }
        // Each call raises the speed by scaleStep(maxCooldown) / divisor, capped at maxCooldown,
        // or at lastHeading under flag 0x400; flag 1 with 0x400 clear skips this.
        if ((textureFlag & 1) == 0 && (textureFlag & 0x400) == 0) {
            setHealth(Math.min(maxCooldown, actionTimer + (GameCanvas.scaleStep(maxCooldown) / divisor)), true);
        }
        if ((textureFlag & 0x400) > 0) {
            setHealth(Math.min(lastHeading, actionTimer + (GameCanvas.scaleStep(maxCooldown) / divisor)), true);
        }

        // Within the slow-down radius (3552 from these callers) the speed is limited in proportion
        // to distance: with maxCooldown 490 and distance 1776 the cap is 245.
        if (distance < unselectable && (textureFlag & 2) == 0) {
            setHealth(Math.min(actionTimer, distance * maxCooldown / unselectable), true);
        }

        // The later steps override the earlier ones, so flag 0x100 setting freezeTicks wins over
        // all ramps and caps.
        if ((textureFlag & 0x40) != 0 && actionTimer > freezeTicks) {
            actionTimer -= 17;
        }

        applyEvent(GameCanvas.direction(newDestX - this.posX, newDestY - this.posY), "move_fixes.h", 225);

        if (goalReached) {
            setHealthScaled(315);
        }

        if ((textureFlag & 0x200) != 0 && actionTimer > 245) {
            actionTimer -= 17;
        }

        if (running && actionTimer > 350) {
            setHealthScaled(350);
        }

        if ((textureFlag & 0x100) != 0) {
            setHealth(freezeTicks, true);
        }

        // Velocity comes from the final speed and is read back from GameCanvas.outX and outY.
        GameCanvas.computeVelocity(this.posX, this.posY, newDestX, newDestY, actionTimer);

        velocityX = GameCanvas.outX;
        velocityY = GameCanvas.outY;

        // A close approach without flag 8 plays animation 17 or 18, chosen by squad side.
        if (goalReached && (textureFlag & 8) == 0) {
            playAnim(this.team.side == 2 ? 17 : 18, 0);
        } else {
            int anim = chooseState(goalReached, running);
            int dirY = this.plane;
            // A preferredDir other than -1 replaces the chosen state, and state 7 again uses the
            // flipped plane.
            if (preferredDir != -1) {
                anim = preferredDir;
            }
            if (anim == 7) {
                dirY = GameCanvas.flipDirection(this.plane);
            }
            GameCanvas.lookupAnim(anim, dirY);
            setAnim(GameCanvas.outX, GameCanvas.outY, this.animFrame);
        }

        return false;
    }

    /**
     * Arrives within 1024 units of the destination.
     */
    public final boolean tryMoveSlow(int x, int y, int flags) {
        return this.tryMoveWithLimit(x, y, 1024, flags);
    }

    /**
     * Returns 12 when this unit is the target, 7 when running, and 2 on every other path.
     */
    public final int chooseState(boolean waiting, boolean running) {
        int base1;
        base1 = 2;

        if (target == this) {
            base1 = 12;
            if (actionTimer > lastHeading || (GameCanvas.controlledUnit == this && facing == 1)) {
                base1 = 12;
            }
        } else if (running) {
            base1 = 7;
        } else if (!waiting && actionTimer > 245) {
            if (actionTimer > 490) {
                base1 = 2;
            }
        } else {
            base1 = 2;
        }
        return base1;
    }

    /**
     * Debug overlay: each position is shifted and divided by 1024 with >> 10, so posX -29629 maps
     * to column 0; the first squad is drawn white and the second blue.
     */
    public static final void drawMiniMap() {
        if (GameCanvas.debugMode == 0) {
            return;
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(0, 0, 60, 97);

        for (int i = 0; i < units.length; i++) {
            Unit unit = units[i];

            int x = unit.posX - -29629 >> 10;
            int y = unit.posY - 50645 >> 10;

            if (unit.team.baseIndex == 0) {
                GameCanvas.graphics.setColor(0xffffff);
            } else {
                GameCanvas.graphics.setColor(0x0000ff);
            }

            GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);

            // Debug mode 1 also labels own-squad units in state 2 with their 1-based roster index.
            if (GameCanvas.debugMode == 1) {
                if (unit.state == 2 && unit.team == GameCanvas.controlledUnit.team) {
                    GameCanvas.graphics.setColor(0xffffff);
                    GameCanvas.graphics.drawString(Integer.toString(unit.rosterIndex + 1), unit.tileX, unit.tileY, 0);
                }
            }

            if (nodeArray[0] == unit) {
                GameCanvas.graphics.setColor(0xcccc);
                GameCanvas.graphics.drawRect(x - 1 - 1, y - 1 - 1, 4, 4);
            }

            if (nodeArray[14] == unit) {
                GameCanvas.graphics.setColor(0xcccc00);
                GameCanvas.graphics.drawRect(x - 1 - 1, y - 1 - 1, 4, 4);
            }

            // Units in state 80 get a box, magenta when they are their squad's anchor.
            if (unit.state == 80) {
                if (unit.team.anchor == unit) {
                    GameCanvas.graphics.setColor(0xff00ff);
                } else {
                    GameCanvas.graphics.setColor(0xffffff);
                }

                GameCanvas.graphics.drawRect(x - 1 - 1, y - 1 - 1, 4, 4);
            }
        }

        int x = GameCanvas.ball.posX - -29629 >> 10;
        int y = GameCanvas.ball.posY - 50645 >> 10;
        GameCanvas.graphics.setColor(0xff0000);
        GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);

        if (guardA != null) {
            x = guardA.posX - -29629 >> 10;
            y = guardA.posY - 50645 >> 10;
            GameCanvas.graphics.setColor(0xffff00);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);
        }

        if (dragUnit != null) {
            x = dragUnit.posX - -29629 >> 10;
            y = dragUnit.posY - 50645 >> 10;
            GameCanvas.graphics.setColor(0xffff00);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);
        }

        if (attackPartner != null) {
            x = attackPartner.posX - -29629 >> 10;
            y = attackPartner.posY - 50645 >> 10;
            GameCanvas.graphics.setColor(0x00ff00);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);
        }

        // units[14] is marked on every call, whatever its state.
        x = units[14].posX - -29629 >> 10;
        y = units[14].posY - 50645 >> 10;
        GameCanvas.graphics.setColor(0xff00ff);
        GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);

        if (chooseTargetUnit != null) {
            x = chooseTargetUnit.posX - -29629 >> 10;
            y = chooseTargetUnit.posY - 50645 >> 10;
            GameCanvas.graphics.setColor(0x000000);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 2, 2);
        }

        // The controlled unit's red outline is drawn last, so it lies over the other marks.
        if (GameCanvas.controlledUnit != null) {
            x = GameCanvas.controlledUnit.posX - -29629 >> 10;
            y = GameCanvas.controlledUnit.posY - 50645 >> 10;
            GameCanvas.graphics.setColor(0xff0000);
            GameCanvas.graphics.drawRect(x - 1 - 1, y - 1 - 1, 4, 4);
        }
    }

    /**
     * Drops the roster and sprite maps and asks the VM to collect; only bodySprite is
     * null-checked, so the other three maps must still be loaded.
     */
    public static final void releaseResources() {
        units = null;

        if (bodySprite != null) {
            bodySprite.clearCache(TileMap.scratch[0]);
            bodySprite.clearCache(TileMap.scratch[1]);
            bodySprite.releasePixels();
        }

        bodySprite = null;
        canvasSprites.clearCache(0);
        canvasSprites = null;
        bounceTable.clearCache(0);
        bounceTable = null;
        ai.clearCache(0);
        ai = null;

        nodeArray = null;

        System.gc();
    }

    /**
     * The four maps are read from pack "/5" at indexes 0 to 3, and finishLoading runs after the
     * last one.
     */
    public static final void loadAssets() throws Exception {
        GameCanvas.openPack("/5");

        canvasSprites = GameCanvas.loadTileMap(0, "Player.java", 186);
        bounceTable = GameCanvas.loadTileMap(1, "Player.java", 188);
        ai = GameCanvas.loadTileMap(2, "Player.java", 194);
        GameCanvas.overlaySprites = GameCanvas.loadTileMap(3, "Player.java", 196);
        GameCanvas.overlaySprites.setFrame(1);

        GameCanvas.finishLoading();
    }

    public static final void loadSprites() throws Exception {
        // Both scratch buffers get frames; pixel data is released only when bodySprite has no
        // extraData.
        bodySprite.loadFrames(TileMap.scratch[0], 0, -1, -1);
        bodySprite.loadFrames(TileMap.scratch[1], 0, -1, -1);
        if (bodySprite.extraData == null) {
            bodySprite.releasePixels();
        }
    }

    /**
     * Runs once: builds the buffers, the thirty units and the two partner squads, places them
     * through resetWorld, then swaps bodySprite's palettes for collisionMap and dirGrid.
     */
    public static final void initGame() throws Exception {
        if (initialized) {
            return;
        }

        initialized = true;

        SoundEvent.stateBuffer = new byte[8192];

        units = new Unit[30];

        nodeArray = new Unit[30];

        resetCaches();

        int activeUnits2 = 0;

        // The first squad takes side 2 and the second side 6, the values isInFrontOf and
        // updateAnimation test.
        Squad leftParty, rightParty;
        leftParty = new Squad();
        leftParty.baseIndex = 0;
        leftParty.setPose(Squad.runPose);
        leftParty.side = 2;

        rightParty = new Squad();
        rightParty.baseIndex = 15;
        rightParty.setPose(Squad.idlePose);
        rightParty.side = 6;

        for (int i = 0; i < units.length; i++) {
            Unit unit = new Unit();

            if (i < 15) {
                unit.team = leftParty;
            } else {
                unit.team = rightParty;
            }

            units[i] = unit;
        }

        leftParty.partner = rightParty;
        rightParty.partner = leftParty;

        // The state table must be loaded before the palette swap below.
        Unit.resetWorld(true);

        // The old palette entries are cleared and collected before the shared grids replace them;
        // bodySprite must already be set.
        for (int i = 0; i < bodySprite.palettesAlt.length; i++) {
            bodySprite.palettesAlt[i] = null;
        }

        bodySprite.palettesAlt = null;
        System.gc();
        bodySprite.palettesAlt = Unit.collisionMap;

        for (int i = 0; i < bodySprite.palettes.length; i++) {
            bodySprite.palettes[i] = null;
        }

        bodySprite.palettes = null;
        System.gc();

        bodySprite.palettes = Unit.dirGrid;

        findFirstFlagged();
    }

    public static final void resetWorld(boolean reset) {
        SoundEvent.selected = null;
        GameCanvas.worldReady = false;
        int activeUnits = 0;
        // Places both squads between the fixed top and bottom y bounds and reloads the state table
        // when reset is true.
        Unit.resetRound(133632, 67242, reset);
    }

    public static final void selectPlayer(int index, int group) {
        // The slot is index + group - 1; for example index 3 in group 1 selects units[3].
        Unit.target = Unit.units[(index + (group - 1))];
    }

    public static final void resetAllUnits() {
        Squad.sequenceState = 0;
        Squad.phase = 0;

        for (int i = 0; i < units.length; ++i) {
            Unit unit = units[i];
            unit.resetState();
        }
    }

    /**
     * Clears the round flags, lines up all thirty units, chooses the guard, partner and controlled
     * units, and sets each squad's pose by which side the controlled squad is on.
     */
    public static final void resetRound(int topY, int bottomY, boolean reset) {
        GameCanvas.roundPaused = false;

        Squad.eightMan = false;

        Unit.dragging = false;
        Unit.paused = false;
        Squad.swapTarget = null;
        Squad.swapSlot = 0;
        Unit.done = false;
        paused2 = false;

        fastMode = false;

        aiTarget = null;

        Squad.phase = 0;
        Squad.sequenceState = 0;

        // Unit 8 becomes the default target when none is set yet.
        if (target == null) {
            target = units[8];
            GameCanvas.selectUnit(target, "Player.java", 400);
        }

        GameCanvas.hideMarkers = false;
        GameCanvas.roundEnded = false;
        GameCanvas.restartPending = false;

        int nodeSlot = 0;
        if (reset) {
            loadStateTable();
        }

        for (int i = 0; i < 30; i++) {
            Unit unit = units[i];

            // nodeSlot counts up with i, so each unit's nodeIndex equals its roster index.
            unit.nodeIndex = nodeSlot++;
            nodeArray[unit.nodeIndex] = unit;
            unit.setHealthScaled(490);
            unit.animFrame = 0;
            unit.energy = 0;

            unit.setStateWithSource(0, "Player.java", 429);
            unit.applyEvent(unit.team.side, "Player.java", 432);
            unit.stopMoving();

            // the first 15 units line up from the top, the rest mirrored from the bottom
            if (i < 15) {
                int row = i;
                unit.rosterIndex = row;
                unit.posX = Squad.staggeredOffsets[row << 1];
                unit.posY = topY + Squad.staggeredOffsets[(row << 1) + 1];
            } else {
                int row = i - 15;
                unit.rosterIndex = row;
                unit.posX = Squad.staggeredOffsets[row << 1];
                unit.posY = bottomY - Squad.staggeredOffsets[(row << 1) + 1];
            }
            unit.initForTurn();
        }

        focusPlayer = null;
        bestTarget = null;
        currentUnit = null;

        guardA = null;

        dragUnit = null;

        // The state buffer is cleared after the units are placed.
        for (int i = 0; i < SoundEvent.stateBuffer.length; i++) {
            SoundEvent.stateBuffer[i] = 0;
        }

        Squad.pauseState = 0;

        // Unit 13 becomes the guard and fallback target, and unit 9 becomes both the drag unit and
        // the attack partner.
        guardA = units[13];

        dragUnit = units[9];
        attackPartner = dragUnit;
        fallbackTarget = guardA;

        nextId = 1;

        GameCanvas.selectUnit(units[9], "Player.java", 490);

        // A controlled squad holding the idle pose switches to the run pose, its partner goes
        // idle, and the target becomes units[24]; otherwise the controlled unit itself is the
        // target.
        if (GameCanvas.controlledUnit.team.poseTable == Squad.idlePose) {
            GameCanvas.controlledUnit.team.setPose(Squad.runPose);
            GameCanvas.controlledUnit.team.partner.setPose(Squad.idlePose);

            target = units[0x18];

            GameCanvas.controlledUnit.team.partner.resetFormation();
            GameCanvas.controlledUnit.team.resetFormation();

            GameCanvas.controlledUnit.team.partner.clearUnits();
        } else {
            GameCanvas.controlledUnit.team.setPose(Squad.idlePose);
            GameCanvas.controlledUnit.team.partner.setPose(Squad.runPose);

            target = GameCanvas.controlledUnit;

            GameCanvas.controlledUnit.team.resetFormation();
            GameCanvas.controlledUnit.team.partner.resetFormation();
            GameCanvas.controlledUnit.team.clearUnits();
        }

        GameCanvas.resetCamera();
        // tickCount starts from the target's plane.
        tickCount = target.plane;

        resetFocus();
    }

    /**
     * Side 2 must have a larger posY than the object and side 6 a smaller one; any other side
     * counts as in front.
     */
    public final boolean isInFrontOf(SoundEvent obj) {
        if (team.side == 2 && posY <= obj.posY) return false;
        if (team.side == 6 && posY >= obj.posY) return false;
        return true;
    }

    public final boolean isOutOfReach() {
        if (!isInFrontOf(GameCanvas.ball)) return true;
        return false;
    }

    public final void stopMoving() {
        updateAnimation(-1, 0);
    }

    public final void animate(int newAnim) {
        updateAnimation(newAnim, 0);
    }

    /**
     * A newAnim of -1 chooses an idle animation: side 2 uses 66 or 67, picked by ball position
     * until the deadline passes and at random after that, other sides use 68, and animations 174
     * and 178 are kept in either case.
     */
    public final void updateAnimation(int newAnim, int frame) {
        int animToPlay;

        if (newAnim != -1) {
            animToPlay = newAnim;
        } else if (team.side == 2) {
            if (deadline < GameCanvas.frameTime) {
                attacking = true;
                if (GameCanvas.randomInt(0, 1) == 0) {
                    animToPlay = 67;
                } else if (animId == 67) {
                    animToPlay = 66;
                } else {
                    animToPlay = 67;
                }
            } else if (posX > GameCanvas.ball.posX && !attacking) {
                animToPlay = 67;
            } else if (!attacking) {
                animToPlay = 66;
            } else {
                animToPlay = 66;
            }
            if (animId == 174 || animId == 178) {
                animToPlay = animId;
            }
        } else {
            animToPlay = animId;
            if (animId != 174 && animId != 178) {
                animToPlay = 68;
            }
        }
        // The unit is turned to its squad's side again after the animation starts.
        playAnim(animToPlay, frame);
        applyEvent(team.side, "Player.java", 670);
    }
}
