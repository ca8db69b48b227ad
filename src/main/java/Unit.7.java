/**
 * Models one squad member and, through its many static fields, the match state shared by every
 * Unit: the current holder (target), the pass receiver (focusPlayer) and the aim point
 * (difficulty, regionType, ammo, lastTurn). When called for a unit, updateTick lets it claim the
 * target slot if Engine.ball is close and no unit holds it, then resets camera, input and pass
 * bookkeeping, and advances state, animation and actionTimer. tryFollowTarget and moveTowardTarget
 * fill the aim statics and launch through Engine.launchBall, and drawHealthBar and
 * sendPlayerAction do the same through Engine.kickBall; each launch is followed by
 * Engine.commitFlight. findNearestEnemy and chooseTargetOrder pass Engine.controlled to another
 * unit among the 15 slots that start at team.baseIndex.
 */
public final class Unit extends SoundEvent {
    /**
     * findNearbyTargets skips any unit whose linkedPlayer is non-null.
     */
    public Unit linkedPlayer;

    public int slot;

    public static boolean paused2;

    public static int cameraX2;
    public static int cameraY2;

    public static boolean cheatMode;

    public static int frameCount2;
    public static int frameTimer;
    public static int frameCounter;
    public static int engage;

    /**
     * Holds the unit last picked by findNearestEnemy or chooseTargetOrder; updateTick picks again
     * when this is null or belongs to a team other than Engine.controlled's.
     */
    public static Unit chooseTargetUnit = null;

    public static Unit playerUnit = null;
    public static byte[] commandBuffer = new byte[15];
    public static byte[] countAdjacentEnemies = new byte[15];

    public static Unit previousUnit = null;
    public static Unit pendingUnit = null;

    /**
     * updateTick drains a non-controlled holder's actionTimer only while this is 0.
     */
    public static int aiMode;

    public static int frameCount;
    public static int[][] dirGrid;

    /**
     * Indexed from team.baseIndex across 15 consecutive slots, so it must hold at least baseIndex
     * + 15 entries for every team used.
     */
    public static Unit[] units = null;

    /**
     * Set to the capturing unit by performCapture. While it is non-null, updateTick skips its
     * capture checks, and startAnimation falls back to it when target is null.
     */
    public static Unit aiTarget = null;

    public static boolean paused;

    /**
     * The test is strict, so a distance of exactly 1024 between (x, y) and (otherX, otherY) counts
     * as out of range.
     */
    public final boolean isInRange(int pad1, int pad2, int x, int y, int boundX, int boundY, int otherX, int otherY) {
        if (Engine.distance(x - otherX, y - otherY) < 1024) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Written by setMoveTarget only when its range argument is not -1.
     */
    public int attackRange;

    public Unit pairedUnit;

    public int homeX;

    /**
     * updateTick claims the target slot only while this is 0, and it sets it back to 0 after a
     * claim.
     */
    public int cooldown;
    public int offsetX;
    public int offsetY;
    public static Unit bestTarget = null;
    public static int regionType;
    public static int lastTurn;
    public int level;
    public boolean attacking;

    public int cooldowns[] = new int[3];

    /**
     * Scans the 15 slots of this unit's team in nodeArray for unlinked units in state 3 other than
     * this one. guardA ends as the last such unit left of posX in slot order, because later
     * matches overwrite earlier ones. dragUnit is the first match right of posX, and the scan
     * stops there, so slots after it are never checked even as guardA candidates. Units with the
     * same posX are ignored. Both statics are cleared first so that results from an earlier call
     * never survive.
     */
    public final void findNearbyTargets() {
        dragUnit = null;
        guardA = null;
        Unit unit;
        int j = team.baseIndex + 15;
        for (int i = team.baseIndex; i < j; i++) {
            if ((unit = nodeArray[i]).linkedPlayer == null && unit != this && unit.state == 3 && isValidTarget(unit)) {
                if (unit.posX < posX) {
                    guardA = unit;
                    continue;
                }
                if (unit.posX > posX) {
                    dragUnit = unit;
                    return;
                }
            }
        }
    }

    public final void updateTick() {
        // A claim needs all of these: no holder, stage 17 or later, not paused, cooldown 0, no
        // popup, this unit not currentUnit, and transitionTime at most 9728. The unit must also be
        // either within isInRange of Engine.ball or at most 10 tiles away from it. If an opposing
        // unit is currentUnit, rollChance() must also succeed.
        if (target == null && Engine.stage >= 17 && !paused && cooldown == 0 && !Engine.isBusy() && Engine.activePopup == null &&
                currentUnit != this && Engine.transitionTime <= 9728 &&
        (isInRange(posX - velocityX, posY - velocityY, posX, posY, Engine.lastBallX, Engine.lastBallY, Engine.ball.posX, Engine.ball.posY) ||
                Engine.distance(Engine.ball.tileX - tileX, Engine.ball.tileY - tileY) <= 10)
        && (currentUnit == null || currentUnit.team == team || rollChance())) {
            Engine.focusOn(posX, posY);
            Engine.scrollTo(22528 - Engine.resultX + Engine.viewOffsetX, 26624 - Engine.resultY + Engine.viewOffsetY, "player_fixes.h", 5665);
            // Doubles plane, so plane 3 gives 6 for the aim, move and look directions.
            int i = plane << 1;
            Engine.aimDir = Engine.moveDir = Engine.lookDir = i;
            Engine.cameraTarget = this;
            Engine.cameraLocked = false;
            if (Engine.isHumanControl()) {
                clearFocus();
            }
            (target = this).resetHealthToMin();
            // Evaluated before the resets that follow; its result decides whether event 60 is
            // raised at the end of the claim.
            boolean flag = canRetreat();
            // A pending Squad.swapSlot is used only when currentUnit, this unit and the controlled
            // unit are all on one team. The slot is then consumed by setting it back to 0.
            if (currentUnit != null && team == Engine.controlled.team && team == currentUnit.team && Squad.swapSlot != 0) {
                target.moveTo(Squad.swapSlot, "player_fixes.h", 5690);
                Squad.swapSlot = 0;
            } else {
                target.moveTo(team.side, "player_fixes.h", 5695);
            }
            if (Engine.attackingTeam != null && Engine.attackingTeam != team) {
                Engine.switchAttack();
            }
            Engine.updateCamera();
            if (currentUnit != null && Engine.restartType == 1) {
                Engine.setEvent(false, 26);
            }
            // Clears the pass bookkeeping so the later kick methods start fresh; focusUnit is kept
            // only in cheatMode.
            currentUnit = null;
            anchor = null;
            if (focusUnit != null && !cheatMode) {
                focusUnit = null;
            }
            focusPlayer = null;
            attackPartner = null;
            dragUnit = null;
            guardA = null;
            Engine.statDistance = distanceToEnd();
            paused2 = true;
            // Applies with human control and option 22 off. If this unit is on the controlled
            // team, control moves to it. Otherwise the partner squad's units are cleared and a new
            // unit is picked by selectNextTarget, unless chooseTargetUnit is already on the
            // controlled team.
            if (!Engine.isOptionSet(22) && Engine.isHumanControl()) {
                if (team == Engine.controlled.team) {
                    chooseTargetUnit = null;
                    Engine.setControlled(this, "player_fixes.h", 5774);
                    Engine.controlled.team.clearUnitsFor(false);
                } else {
                    Engine.controlled.team.partner.clearUnitsFor(false);
                    Engine.resetInput("player_fixes.h", 5788);
                    if (chooseTargetUnit == null || chooseTargetUnit.team != Engine.controlled.team) {
                        selectNextTarget();
                    }
                }
            }
            // Without human control, a claimer on the controlled team always takes control.
            if (!Engine.isHumanControl() && team == Engine.controlled.team) {
                Engine.setControlled(this, "player_fixes.h", 5804);
                Engine.resetInput("player_fixes.h", 5805);
            }
            // A claim ends any replay and unlocks both squads.
            if (Engine.replayMode) {
                Engine.endReplay();
                team.locked = team.partner.locked = false;
            }
            resetHealthToMin();
            cooldown = 0;
            phase = -1;
            dirX = 0;
            energy = 0;
            if (!Engine.isOptionSet(22) && Engine.isHumanControl()) {
                Engine.resetInput("player_fixes.h", 5852);
            }
            if (flag) {
                handleEvent(null, 60, "player_fixes.h", 5856);
            }
        }
        // Every unit except the controlled one runs updateState2 here. The controlled unit runs it
        // only at matchTime 240, 1440, 1800 or 1980, in state 66 or 67, or while Squad.phase is
        // positive.
        if (this != Engine.controlled || Engine.matchTime() == 240 || Engine.matchTime() == 1440 || Engine.matchTime() == 1800 || Engine.matchTime() == 1980 ||
                state == 67 || state == 66 || Squad.phase > 0) {
            updateState2();
        }
        // anchorX and anchorY record the position from before applyMotion moves the unit.
        if (actionTimer > 0) {
            anchorX = posX;
            anchorY = posY;
            applyMotion();
        }
        // The holder checks for a capture only when aiTarget is unset, findEnemyLane finds a lane
        // at posY, and it is not already in the capture state 36.
        if (this == target && aiTarget == null && findEnemyLane(posY, false) != -1 && state != 36) {
            // Reference y is 50645, or 150229 for side 6. For example, side 2 at posY 60000
            // differs by 9355, which is above 8880, so a forward capture starts unless option 29
            // is set.
            int j = 50645;
            if (team.side == 6) j = 150229;
            if (Math.abs(posY - j) > 8880 && !Engine.isOptionSet(29)) {
                if (Squad.sequenceState > 0) {
                    team.resetState();
                }
                performCapture(true, false, "player_fixes.h", 5915);
                Engine.delay(240, "player_fixes.h", 5916);
            } else {
                // posX - -29629 < 4440 means posX < -25189, and 32531 - posX < 4440 means posX >
                // 28091. Near either edge, the plane ranges for side 2 or side 6 decide whether a
                // flank capture starts.
                if (team.side == 2 && ((posX - -29629 < 4440 && plane > 2) || (32531 - posX < 4440 && (plane < 2 || plane > 6))) ||
                        team.side == 6 && ((posX - -29629 < 4440 && plane < 6) || (32531 - posX < 4440 && (plane > 6 || plane < 2)))) {
                    performCapture(false, true, "player_fixes.h", 5936);
                    Engine.delay(240, "player_fixes.h", 5937);
                }
            }
        }
        // A controlled holder in animation 150 or 151 whose actionTimer has fallen to lastHeading
        // or below is sent back to its team side.
        if (target == Engine.controlled && Engine.controlled == this && (animId == 150 || animId == 151) &&
                target.actionTimer <= target.lastHeading) {
            moveTo(team.side, "player_fixes.h", 5964);
        }
        advanceAnim();

        int k;
        // Recovers 35 per call toward lastHeading without passing it. For example, actionTimer 100
        // with lastHeading 120 gives k 135, which is capped to 120.
        if (target == this && actionTimer < lastHeading && actionTimer != 0 && (state == 3 || state == 40)) {
            if ((k = actionTimer + 35) > lastHeading) {
                k = lastHeading;
            }
            setHealth(k, true);
        }
        // For a holder outside the controlled team, actionTimer above lastHeading drops by 35 per
        // call. If it undershoots, resetHealthToMin is called; for example, 150 with lastHeading
        // 130 drops to 115.
        if (target != null && target == this && target.team != Engine.controlled.team &&
                aiMode == 0 && actionTimer > lastHeading) {
            actionTimer -= 35;
            if (actionTimer < lastHeading) {
                resetHealthToMin();
            }
        }
    }

    public int energy;
    public static int aggression = 0;
    public Squad team = null;
    public static TileMap bodySprite = null;
    public static int nextId = 1;
    public static Unit damageTarget = null;
    public static Unit[] nodeArray = null;
    public static Unit currentUnit = null;
    public static Unit attackPartner = null;
    public static int barProgress = 0;
    public static int barLimit = -1;
    public static Unit focusUnit;
    public static Unit guardA = null, dragUnit = null, anchor = null;

    public static int lastTurn2;

    /**
     * angle may be negative, and the result is clamped to 0 through 3552. For example, energy 3500
     * with angle 100 ends at 3552.
     */
    public final void regenEnergy() {
        energy += angle;
        if (energy < 0) energy = 0;
        if (energy > 3552) energy = 3552;
    }

    /**
     * Floors at 0, so actionTimer 20 minus 50 calls setHealth(0, true).
     */
    public final void reduceHealth(int amount) {
        setHealth(Math.max(0, actionTimer - amount), true);
    }

    public final void showSkillMenu() {
        handleEvent(null, 50, "player_fixes.h", 6025);
    }

    public final void showAlertMenu() {
        handleEvent(null, 17, "player_fixes.h", 6030);
    }

    public static int tickCount;
    public int animId, animFrame, animFlagsB, blinkTimer2;
    /**
     * A distanceToEnd of 888 or less always allows the attack, and more than 4440 never does. In
     * between, for example at 2000, plane must equal team.side and pendingCount() must be 0.
     */
    public final boolean canStartAttack() {
        if (distanceToEnd() <= 888) return true;
        if (distanceToEnd() > 4440) return false;
        if (plane != team.side) return false;
        if (pendingCount() > 0) return false;
        return true;
    }

    /**
     * file and line are ignored; this only forwards to the two-argument overload.
     */
    public final void performCapture(boolean forward, boolean flank, String file, int line) {
        performCapture(forward, flank);
    }

    /**
     * Requires human control or mode 2. The Squad counters are reset before the holder check, so
     * they are cleared even when this unit turns out not to be target. Outside state 1, plane
     * picks an initial event and sets whether the animation variant is 0 or 1. The lane and edge
     * checks that follow can apply a second event that overrides that choice.
     */
    public final void performCapture(boolean forward, boolean flank) {
        if (!Engine.isHumanControl() && !Engine.hasMode(2)) return;

        Squad.sequenceState = 0;
        Squad.phase = 0;
        Squad.pauseState = 0;
        if (target != this) return;
        Engine.idleTimer = 0;
        // Leaves a capture that is already running (state 36) untouched apart from resetting
        // idleTimer.
        if (state == 36) return;

        boolean flag = true;
        if (state != 1) {
            if (plane == 3 || plane == 7 || forward) {
                applyEvent(4, "player_fixes.h", 6110);
            } else {
                if (plane == 1 || plane == 5) {
                    flag = false;
                    applyEvent(0, "player_fixes.h", 6114);
                } else {
                    if (plane == 0) {
                        flag = false;
                    } else {
                        if (plane == 2) {
                            flag = false;
                        } else {
                            if (flank) {
                                applyEvent(2, "player_fixes.h", 6127);
                                flag = false;
                            }
                        }
                    }
                }
            }
            // No enemy lane at posY sends the unit toward its own side with variant 1.
            if (findEnemyLane(posY, false) == -1) {
                applyEvent(team.side, "player_fixes.h", 6137);
                flag = false;
            } else {
                if (posX - -29629 < 4440 && plane > 2) {
                    if (forward) {
                        applyEvent(0, "player_fixes.h", 6147);
                        flag = false;
                    } else {
                        applyEvent(2, "player_fixes.h", 6152);
                        flag = false;
                    }
                } else {
                    if (32531 - posX < 4440 && (plane < 2 || plane > 6)) {
                        if (forward) {
                            applyEvent(4, "player_fixes.h", 6160);
                        } else {
                            applyEvent(2, "player_fixes.h", 6166);
                            flag = false;
                        }
                    }
                }
            }
        }
        // Spreads actionTimer over the length of sequence 154 plus 2. For example, actionTimer 120
        // with a length of 10 gives fleeStep 10.
        fleeStep = actionTimer / (bodySprite.getSeqLength(154) + 2);
        // Entering state 36 makes later calls from updateTick return early instead of restarting
        // the capture.
        setStateDelayed(36, "player_fixes.h", 6177);
        aiTarget = this;
        syncPosition();
        playAnim(154, flag ? 0 : 1);
        // Increments blinkTimer2 and publishes the new count along with this team's targetX.
        Engine.statCount = ++blinkTimer2;
        Engine.statTeam = this.team.targetX;
        mode = 0;
        this.team.anchor = team.partner.anchor = null;
    }

    /**
     * Does nothing while already in state 38. When this unit is not target, at least one of target
     * or aiTarget must be non-null, because unit.posX is read.
     */
    public final void startAnimation() {
        if (state == 38) return;
        SoundEvent unit = target;
        if (unit == null) unit = aiTarget;
        setStateDelayed(38, "player_fixes.h", 6660);
        if (this == unit && unit == target) {
            playAnim(142, 0);
        } else if (posX < unit.posX) {
            playAnim(142, 0);
        } else {
            playAnim(142, 0);
        }
    }

    public final void showHitMenu() {
        handleEvent(null, 32, "player_fixes.h", 6759);
    }

    public final void showCombatMenu() {
        handleEvent(null, 10, "player_fixes.h", 6764);
    }

    public final void showDefenseMenu() {
        handleEvent(null, 12, "player_fixes.h", 6769);
    }

    /**
     * Sets the shared anchor to this unit before raising event 31; updateTick clears it again on
     * the next claim.
     */
    public final void showAttackMenu() {
        anchor = this;
        handleEvent(null, 31, "player_fixes.h", 6779);
    }

    public final void showMagicMenu() {
        anchor = this;
        handleEvent(null, 13, "player_fixes.h", 6785);
    }

    public final void showRangeMenu() {
        anchor = this;
        handleEvent(null, 28, "player_fixes.h", 6791);
    }

    /**
     * Accepts every unit, so the filtering done by its callers rests on their other conditions.
     */
    public final boolean isValidTarget(Unit unit) {
        return true;
    }

    /**
     * Returns false and clears Squad.swapTarget when there is no focusPlayer. Unless skipOrders is
     * set, this unit turns to face the receiver: the captain plays a fixed animation, and other
     * units use the swap target or a direction lookup. The receiver's position and velocity are
     * then copied into the shared aim statics that the kick code reads, and this unit becomes
     * currentUnit.
     */
    public final boolean tryFollowTarget(boolean skipOrders) {
        if (focusPlayer == null) {
            Squad.swapTarget = null;
            return false;
        }
        if (!isValidTarget(focusPlayer)) {
            Squad.swapTarget = null;
            return false;
        }
        if (!skipOrders) {
            if (team.captain == this) {
                target = this;
                if (focusPlayer.posX < posX) {
                    if (team.side == 2) {
                        playAnim(104, 0);
                    } else {
                        playAnim(21, 1);
                    }
                } else {
                    if (team.side == 2) {
                        playAnim(103, 0);
                    } else {
                        playAnim(27, 1);
                    }
                }
            } else {
                // Side 2 with plane at most 4, or side 6 with plane at least 4, turns toward a
                // pending swap target instead of toward focusPlayer.
                if (((team.side == 2 && plane <= 4) || (team.side == 6 && plane >= 4)) && Squad.swapTarget != null) {
                    applyEvent(team.side, "player_fixes.h", 6903);
                    syncPosition();
                    Engine.resultY = 0;
                    if (team == Engine.controlled.team) {
                        // Animation 23 or 29 for the controlled team, 24 or 30 otherwise,
                        // depending on whether the swap target is to the left.
                        if (posX > Squad.swapTarget.posX) {
                            Engine.resultX = 23;
                        } else {
                            Engine.resultX = 29;
                        }
                    } else {
                        if (posX > Squad.swapTarget.posX) {
                            Engine.resultX = 24;
                        } else {
                            Engine.resultX = 30;
                        }
                    }
                } else {
                    // The lookup starts from 19 when the receiver is to the left, otherwise 25.
                    // The chain below then swaps resultX 20 and 26 when resultY is 1.
                    int i = focusPlayer.posX < posX ? 19 : 25;
                    Engine.lookupDirection(i, plane);
                    if (Engine.resultX == 20 && Engine.resultY == 1) {
                        Engine.resultX = 26;
                    } else if (Engine.resultX == 20 && Engine.resultY == 1) {
                        Engine.resultX = 26;
                    } else if (Engine.resultX == 21 && Engine.resultY == 0) {
                        Engine.resultX = 21;
                    } else if (Engine.resultX == 26 && Engine.resultY == 1) {
                        Engine.resultX = 20;
                    } else if (Engine.resultX == 26 && Engine.resultY == 1) {
                        Engine.resultX = 20;
                    } else if (Engine.resultX == 21 && Engine.resultY == 0) {
                        Engine.resultX = 21;
                    }
                }
                playAnim(Engine.resultX, Engine.resultY);
            }
        }
        focusPlayer.resetHealthToMin();
        focusPlayer.moveTo(focusPlayer.team.side, "player_fixes.h", 6972);
        // These four statics are the aim point and receiver velocity that moveTowardTarget uses to
        // lead its launch.
        difficulty = focusPlayer.posX;
        regionType = focusPlayer.posY;
        ammo = focusPlayer.velocityX;
        lastTurn = focusPlayer.velocityY;
        currentUnit = this;
        Engine.cameraTarget = Engine.ball;
        Engine.cameraVelX = Engine.cameraVelY = 0;
        Squad.swapTarget = null;
        if (!skipOrders) {
            resetRallyTime();
        }
        return true;
    }

    public static int ammo, power;

    public final void moveTowardTarget(int action, int strength, int style) {
        if (!Engine.isOptionSet(22)) {
            Engine.resetInput("player_fixes.h", 7046);
        }
        int startX = posX;
        int startY = posY;
        // Strength is made non-negative and then shifted by 8, so -5 becomes 1280.
        if (strength < 0) {
            strength = 0 - strength;
        }
        strength = strength << 8;
        // With no partner chosen yet, nextId 0 prefers guardA and nextId 1 prefers dragUnit.
        // nextId is updated at the end, becoming 0 when focusPlayer equals guardA (including when
        // both are null) and 1 otherwise.
        if (attackPartner == null) {
            findNearbyTargets();
            attackPartner = null;
            if ((nextId == 0 ? 1 : 0) != 0 && guardA != null) {
                attackPartner = guardA;
            } else if (nextId == 1 && dragUnit != null) {
                attackPartner = dragUnit;
            }
        }
        focusPlayer = attackPartner;
        if (focusPlayer != null) {
            focusPlayer.resetHealthToMin();
            if (!Engine.isOptionSet(22)) {
                if (team == Engine.controlled.team && Squad.swapSlot != 0) {
                    focusPlayer.moveTo(Squad.swapSlot, "player_fixes.h", 7128);
                } else {
                    focusPlayer.moveTo(team.side, "player_fixes.h", 7133);
                }
            }
            focusPlayer.syncPosition();
            difficulty = focusPlayer.posX;
            regionType = focusPlayer.posY;
            ammo = focusPlayer.velocityX;
            lastTurn = focusPlayer.velocityY;
        }
        // minY is the limit along the team's forward axis that the aim point may not fall short
        // of.
        int minY = startY + team.forwardOffset(266);
        int i = Engine.distance(posX - difficulty, posY - regionType);
        if (Engine.isOptionSet(22)) {
            i = Engine.distance(posX - difficulty, posY - regionType);
        }
        // The distance is clamped to 15540, so nodeSpeed runs from 0 to 15; for example, 7770
        // gives 7. Without option 22 it is raised to at least 6.
        if (i > 15540) {
            i = 15540;
        }
        int nodeSpeed = i * 15 / 15540;
        if (nodeSpeed < 6 && !Engine.isOptionSet(22)) {
            nodeSpeed = 6;
        }
        // lead the receiver by its velocity over the flight time
        int x1 = difficulty + ammo * nodeSpeed;
        int y1 = regionType + lastTurn * nodeSpeed;
        int j = Engine.distance(posX - x1, posY - y1);
        int k;
        // Flag 1 is consumed once. With a rating of 80 or less, k is 1554000 divided by the
        // rating, so a rating of 50 gives 31080, and the aim is rebuilt along the normalized
        // direction scaled by k over j. A higher rating leaves the led point unchanged.
        if (hasFlag(1)) {
            clearFlag(1);
            if (computeRating(8) <= 80) {
                k = 1554000 / computeRating(8);
                Engine.normalize(posX, posY, x1, y1, Engine.distance(posX - x1, posY - y1));
                int i1;
                if (j == 0) i1 = 1;
                else {
                    i1 = Engine.toFixed(k) / j;
                }
                x1 = posX + Engine.fromFixed(Engine.resultX * i1);
                y1 = posY + Engine.fromFixed(Engine.resultY * i1);
            }
        } else {
            // k scales the distance by the rating as a percentage, so j 10000 with rating 90 gives
            // 9000. j equal to 0 uses a factor of 1 to avoid dividing by zero.
            k = j * computeRating(8) / 100;
            Engine.normalize(posX, posY, x1, y1, Engine.distance(posX - x1, posY - y1));
            int i1;
            if (j == 0) i1 = 1;
            else {
                i1 = Engine.toFixed(k) / j;
            }
            x1 = posX + Engine.fromFixed(Engine.resultX * i1);
            y1 = posY + Engine.fromFixed(Engine.resultY * i1);
        }
        int i1;
        // Side 2 may not aim below minY, and side 6 may not aim above it. When the aim is clamped,
        // the receiver's actionTimer is scaled in fixed point by minY / y1, with y1 of 0 guarded.
        if ((team.side == 2 && y1 < minY) || (team.side == 6 && y1 > minY)) {
            if (focusPlayer != null) {
                if (y1 == 0) i1 = 1;
                else {
                    i1 = Engine.toFixed(minY) / y1;
                }
                focusPlayer.setHealth(Engine.fromFixed(focusPlayer.actionTimer * i1), true);
                focusPlayer.syncPosition();
            }
            y1 = minY;
        }
        // Option 22 doubles nodeSpeed, with a minimum of 1, and halves the 7770 bonus. A non-zero
        // dirX drops the bonus entirely, so strength 1280 launches at either 9050 or 1280.
        if (nodeSpeed == 0 && Engine.isOptionSet(22)) nodeSpeed = 1;
        if (Engine.isOptionSet(22)) nodeSpeed = nodeSpeed << 1;
        int i2 = 7770;
        if (dirX != 0) i2 = 0;
        if (Engine.isOptionSet(22)) i2 = i2 >> 1;
        Engine.launchBall(startX, startY, x1, y1, strength + i2, Engine.toFixed(1) / 2, nodeSpeed, 3, 1);
        // Moves the stored aim point to 9/10 of the normalized step from this unit toward the
        // launch target.
        Engine.normalize(posX, posY, x1, y1, Engine.distance(posX - x1, posY - y1));
        difficulty = posX + Engine.fromFixed(Engine.resultX * Engine.toFixed(9) / 10);
        regionType = posY + Engine.fromFixed(Engine.resultY * Engine.toFixed(9) / 10);
        Engine.commitFlight();
        if (focusPlayer == guardA) {
            nextId = 0;
        } else {
            nextId = 1;
        }
        team.broadcastTo(this, 18);
        // Leaves no holder until updateTick's next claim.
        target = null;
    }

    public int velocityX, velocityY;
    public static int cursorY;

    /**
     * file and line are ignored, and the state changes immediately.
     */
    public final void setStateDelayed(int newState, String file, int line) {
        setState2(newState);
    }

    public final void setState2(int state) {
        this.state = state;
    }

    public int anchorX, anchorY, fleeStep;
    public int armor;
    public int baseValue;

    public boolean active;

    public final void setMoveTargetDelayed(int delay, int range, String file, int line) {
        setMoveTarget(delay, range);
    }

    public int lastHeading;

    /**
     * A range of -1 keeps the current state and attackRange. armor is set from Engine.time,
     * truncated to int, plus baseValue and delay.
     */
    public final void setMoveTarget(int delay, int range) {
        if (range != -1) {
            setStateDelayed(40, "player_fixes.h", 7448);
            attackRange = range;
        }
        active = true;
        armor = (int) Engine.time + baseValue + delay;
    }

    /**
     * Also resets plane to the team side and calls zeroHealth after placing the unit.
     */
    public final void setPosition(int x, int y) {
       Engine.placeAt(x, y);
       posX = x;
       posY = y;
       plane = team.side;
       zeroHealth();
    }

    public int phase;
    public int chargeLevel;

    public static int dirX;

    public static int cameraX;
    public static int cameraY;

    public static int distance;

    /**
     * Kicks from Engine.ball's position toward cameraX and cameraY with power 888, after
     * computeOffset runs for the team side, then sets kickMode to 2.
     */
    public final void sendPlayerAction() {
        computeOffset(team.side, posX, posY, 5328);
        Engine.kickBall(Engine.ball.posX, Engine.ball.posY, cameraX, cameraY, 888, 192, 6);
        Engine.commitFlight();
        Engine.kickMode = 2;
    }

    public static int difficulty;

    public static int dirY;

    /**
     * barProgress is turned into a percentage of 31, where 0 becomes 1 and 100 or more caps at
     * 100. For example, 15 gives 48, so i1 is 70448 and j1 is 29287. The kick target is j1 along
     * aimAngle from posX and posY, and k1 grows by 5 for every 49792 of distance above a base of
     * 20.
     */
    public final void drawHealthBar() {
        int i = 0, j = 0, k = 0;
        int l;
        if ((l = (barProgress * 100) / 31) == 0) l = 1;
        else {
            if (l >= 100) {
                l = 100;
            }
        }
        int i1 = 20720 + (103600 * l / 100);
        int j1 = 10360 + (39432 * l / 100);
        cameraX = posX + ((j1 * Engine.cos(Engine.aimAngle)) >> 8);
        cameraY = posY + ((j1 * Engine.sin(Engine.aimAngle)) >> 8);
        int k1 = 20 + ((5 * Engine.distance(posX - cameraX, posY - cameraY)) / 49792);
        if (k1 == 0) k1 = 1;
        Engine.kickBall(Engine.ball.posX, Engine.ball.posY, cameraX, cameraY, i1, 192,
                k1);
        Engine.commitFlight();
    }

    public static Unit target = null, focusPlayer = null;
    public int angle;
    public int actionTimer;

    /**
     * Among the controlled team's 15 slots, each unit in state 4 that is closer to Engine.targetX
     * and targetY than the best so far takes control at once. Control therefore ends on the
     * closest such unit, or stays put if none beats the controlled unit.
     */
    public static final void findNearestEnemy() {
        int i = Engine.distance(Engine.controlled.posX - Engine.targetX, Engine.controlled.posY - Engine.targetY);
        Unit unit;
        int j2 = Engine.controlled.team.baseIndex;
        for (int j = Engine.controlled.team.baseIndex + 15; j2 < j; j2++) {
            int l1;
            if ((unit = (units[j2])) != Engine.controlled && unit.state == 4 && (l1 = Engine.distance(unit.posX - Engine.targetX, unit.posY -
                    Engine.targetY)) < i) {
                i = l1;
                Engine.setControlled(unit, "player_fixes.h", 7705);
            }
        }

        chooseTargetUnit = Engine.controlled;
    }

    public static int mode;

    public static final boolean selectNextTarget() {
        return chooseTargetOrder(false, false);
    }

    /**
     * With no target, control falls back to findNearestEnemy. Within 2042 of target, control is
     * kept. With grabNearest set, the first teammate in slot order within 2042 of target takes
     * control and claims the target; that is the only path that returns true.
     */
    public static final boolean chooseTargetOrder(boolean keepCurrent, boolean grabNearest)
    {
        if (target == null) {
            findNearestEnemy();
            return false;
        }
        int j = Engine.distance(Engine.controlled.posX - target.posX, Engine.controlled.posY -
                target.posY);
        if (j <= 2042) {
            chooseTargetUnit = Engine.controlled;
            return false;
        }
        // Controlled unit at or above target's y: the priority is the nearest teammate past target
        // within 17760, then one at distance 0 or less, then, unless keepCurrent is set, the
        // teammate nearer than the controlled unit.
        if (Engine.controlled.posY <= target.posY) {
            // 16777215 starts both minimum searches above any smaller distance.
            int k = 16777215;
            int k1 = 16777215;
            int k2 = j;

            Unit unit = null;
            Unit unit1 = Engine.controlled;
            Unit unit2 = null;
            int j2 = Engine.controlled.team.baseIndex;
            for (int end = Engine.controlled.team.baseIndex + 15; j2 < end; j2++) {
                Unit unit3;
                if ((unit3 = (units[j2])) != Engine.controlled && unit3.state == 4) {
                    int l2 = Engine.distance(unit3.posX - target.posX, unit3.posY - target.posY);
                    if (grabNearest && l2 < 2042 && unit3 != null) {
                        Engine.controlled = unit3;
                        chooseTargetUnit = unit3;
                        unit3.claimTarget();
                        return true;
                    }
                    if (unit3.posY > target.posY && l2 <= 17760) {
                        if (unit3.posY > target.posY) {
                            if (l2 <= 0) {
                                if (l2 > k1) {
                                    continue;
                                }
                                k1 = l2;
                                unit2 = unit3;
                            } else {
                                if (l2 >= k) {
                                    continue;
                                }
                                k = l2;
                                unit = unit3;
                            }
                        }
                    } else {
                        if (l2 < k2) {
                            unit1 = unit3;
                            k2 = l2;
                        }
                    }
                }
            }

            if (unit == null) {
                if (unit2 == null && unit1 != null && !keepCurrent) {
                    Engine.controlled = unit1;
                } else if (unit2 != null) {
                    Engine.controlled = unit2;
                }
            } else {
                Engine.controlled = unit;
            }
            chooseTargetUnit = Engine.controlled;
            return false;
        }
        // Controlled unit past target's y: control goes to the nearest teammate at or past
        // target.posY with a positive distance below the controlled unit's own distance, otherwise
        // it stays.
        if (Engine.controlled.posY > target.posY) {
            int l = 16777215;
            int l1 = 16777215;
            int l2 = j;
            Unit unit4 = Engine.controlled;
            Unit unit5 = null;
            Unit unit6 = null;
            int j2 = Engine.controlled.team.baseIndex;
            for (int end = Engine.controlled.team.baseIndex + 15; j2 < end; j2++) {
                Unit unit7;
                if ((unit7 = (units[j2])) != Engine.controlled && unit7.state == 4) {
                    int i3 = Engine.distance(unit7.posX - target.posX, unit7.posY - target.posY);
                    if (grabNearest && i3 < 2042 && unit7 != null) {
                        Engine.controlled = unit7;
                        chooseTargetUnit = unit7;
                        unit7.claimTarget();
                        return true;
                    }
                    if (unit7.posY < target.posY) {
                        if (i3 >= l) continue;
                        l = i3;
                        unit6 = unit7;
                        continue;
                    }
                    if (i3 <= 0) {
                        if (i3 > l1) {
                            continue;
                        }
                        l1 = i3;
                        continue;
                    }
                    if (i3 >= l2) {
                        continue;
                    }
                    l2 = i3;
                    unit4 = unit7;
                }
            }

            if (unit4 == null && unit6 != null) {
                Engine.controlled = unit6;
            } else if (unit4 != null) {
                Engine.controlled = unit4;
            }
            chooseTargetUnit = Engine.controlled;
        }
        return false;
    }

    /**
     * Bounds are inclusive, so tileX 176 is inside and 177 is outside; tileY runs from 0 to 208.
     */
    public final boolean inBounds() {
        if (tileX >= 0 && tileX <= 176 && tileY >= 0 && tileY <= 208) {
            return true;
        }
        return false;
    }

    public static int damagePercent;
}
