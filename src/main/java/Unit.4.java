/**
 * Holds one unit's animation, timing and action fields, plus many static fields shared by every
 * unit (current targets, pass state, step counters, sprites). handleEvent takes an integer event
 * code and mostly picks a body animation (often by team side or match period), moves the unit to a
 * new state through setState, and updates shared fields such as bestTarget, chaseActor or
 * passTarget. playBodyAnim and setBodyAnim start the body animation, and advanceAnim steps it,
 * sending event 2 when a sequence runs out and event 11 when a frame carries offsets. A second
 * animation, started by setSecondAnim and stepped by advanceSecondAnim, plays once and then stops.
 * Frame deadlines are absolute times on Engine.currentTime.
 */
public final class Unit extends Entity {
    public int kind;
    public static int globalFlags;
    public static int globalMode;
    public static int roundCount;
    public static int turnCount;
    public static int scoreLeft;
    public static int scoreRight;
    /**
     * Read by event 24: only this unit may call seekEnergy while chaseActor stays within range.
     */
    public static Unit target = null;
    public static Unit previousTarget = null;
    public int flags = 0;
    public static int eventCount = 0;
    public int targetDir;
    public static Unit selectedUnit = null;
    public static Unit cursorUnit = null;
    public static int phaseTimer;
    public static int aiMode;
    public static int actionCount;
    public static int comboCount;
    public static int frameTimer;
    public static int gameState;
    public int energy;
    public static int selectedIndex;
    public static int cursorIndex;
    /**
     * Shared by all units; indexed as team.baseIndex plus a slot number.
     */
    public static byte[] levelData;
    public static int[][] lookupTable;
    public static int[] slotValues = new int[6];
    public static boolean initialized;
    public int power;
    public int speed;
    public boolean highlighted;
    public int actionTimer;
    public Unit linkedUnit;
    public int rank;
    public int cooldown;
    public int startTick;
    public int offsetX;
    public int offsetY;
    public static int targetX;
    public static int spawnCount;
    public static int waveCount;
    public static int holdCount;
    public static int passCount;
    public int deadline;
    public static boolean skipRepositioning;
    public static boolean forceSwitch;
    /**
     * Index 1 is incremented each time tryFindTarget succeeds in events 17 and 50.
     */
    public int[] cooldowns = new int[3];
    public static int throwCount;
    public static int stepOffset;
    public static int mode;
    public static int kickType;
    /**
     * Team index fields such as primaryIdx, secondaryIdx and tertiaryIdx point into this array,
     * with -1 meaning no unit; every lookup here checks for -1 before indexing.
     */
    public static Unit[] units = null;
    /**
     * Set to the unit that takes over in events 38 and 46; events 23, 24 and 21 measure from or
     * aim near it, so it must be non-null when they run.
     */
    public static Unit chaseActor = null;
    /**
     * While non-null, event 17 returns at once, so only one search runs at a time; event 50 sets
     * it to the team's slot-8 unit.
     */
    public static Unit passTarget = null;
    public int holdTime;
    public int angle;
    public int holdDuration;
    public static int eventIndex = 0;
    public Squad team = null;
    public static Sprite bodySprite = null;
    public static Sprite canvasSprites = null;
    public static Sprite shadowSprite = null;
    public static Sprite effectSprite = null;
    public int currentAnimId;
    public int currentAnimFrame;
    /**
     * Used as the absolute Engine.currentTime deadline at which the body animation moves to its
     * next frame; written only by setBodyAnim and advanceAnim.
     */
    public int defense;
    /**
     * Bit 1 mirrors Engine.outputX and bit 2 mirrors Engine.outputY in advanceAnim; the value is
     * also compared in setBodyAnim to decide whether an animation is already playing.
     */
    public int currentAnimFlags;
    /**
     * Sequence id of the second animation, drawn from canvasSprites.
     */
    public int dirY;
    /**
     * Frame of the second animation; -1 means it has finished, and advanceSecondAnim then does
     * nothing.
     */
    public int secondAnimFrame;
    /**
     * Absolute Engine.currentTime deadline for the next frame of the second animation.
     */
    public int frameDeadlineB;
    public int animFlagsB;
    public static int speedFactor = 1;
    public static Unit bestTarget = null;
    public int velocityX;
    public int velocityY;
    public int startX;
    public int startY;
    /**
     * When 1, event 37 restarts a finished step count at totalSteps - 1 instead of 0; event 38
     * resets it to 0 when a unit wins initiative.
     */
    public static int lastStepFlag = 0;
    /**
     * Set together with guardUnit and focusPlayer in event 38, always to the same unit.
     */
    public static Unit markedUnit = null;
    public static boolean ready = false;
    /**
     * Event 38 clears it when a unit wins initiative, unless pendingLocked is set.
     */
    public static Unit pendingUnit;
    public static boolean pendingLocked;
    public static int resetCounter;
    public int goalX;
    public int goalY;
    public static Unit focusPlayer = null;
    public static Unit guardUnit = null;
    public static int lastResult;
    public static final int DERIVED_CONSTANT = Engine.checkValue(Engine.checkValue(1)) / (Engine.checkValue(5) >> 2);

    /**
     * Events 0, 47 and 48 read the unit argument; event 0 reads unit.currentAnimId and
     * unit.holdDuration, so it needs a non-null unit. Codes 4, 18 and 29 return at once, and codes
     * without a case, such as 59, fall to default. A case that ends in break leaves the switch
     * with no further effect, because nothing follows it.
     */
    public final void handleEvent(Unit unit, int i) {
        switch (i) {
            case 0:
                {
                    // Event 0 needs a target to take from; without one it changes nothing, not
                    // even the sequence.
                    if (bestTarget == null) {
                        return;
                    }
                    Engine.beginSequence();
                    boolean switched = false;
                    setState(1, "player_fixes.h", 1699);
                    Squad.activeUnit = this;
                    int impulse;
                    // Normal path: impulse is the gap between the target's attribute 4 and this
                    // unit's attribute 1. The forced path (collision with chaseActor or
                    // forceSwitch) uses a fixed value.
                    if (!bestTarget.collidesWith(chaseActor) && !forceSwitch) {
                        int targetValue = bestTarget.getAttribute(4);
                        int ownValue = getAttribute(1);
                        impulse = targetValue - ownValue;
                        // The sign is flipped when the target is not on the controlled unit's
                        // team, so the impulse is always measured from the same point of view.
                        if (bestTarget.team != Engine.controlledUnit.team) {
                            impulse = ownValue - targetValue;
                        }
                        // Clamp the impulse to [-20, 20]
                        if (impulse > 20) {
                            // Example: targetValue 35 and ownValue 10 give 25, which is cut to 20;
                            // 5 and 40 give -35, which becomes -20.
                            impulse = 20;
                        } else if (impulse < -20) {
                            impulse = -20;
                        }
                        // This unit takes over the target's position and velocity, so it carries
                        // on from where the target was.
                        posX = bestTarget.posX;
                        posY = bestTarget.posY;
                        velocityX = bestTarget.velocityX;
                        velocityY = bestTarget.velocityY;
                        if (!skipRepositioning) {
                            playBodyAnim(unit.currentAnimId + 5, unit.currentAnimFlags);
                        }
                    } else {
                        // In the switch path the impulse takes the end value of the clamp range,
                        // signed by team in the same way as the normal path.
                        impulse = 20;
                        if (bestTarget.team != Engine.controlledUnit.team) {
                            impulse = -20;
                        }
                        // forceSwitch is consumed here, so one forced switch affects only a single
                        // event 0.
                        forceSwitch = false;
                        bestTarget.stopMoving();
                        bestTarget.clearMotion();
                        stopMoving();
                        clearMotion();
                        Engine.triggerEvent(175);
                        // Both units are stopped first, and then the target is moved onto this
                        // unit's spot.
                        bestTarget.posX = posX;
                        bestTarget.posY = posY;
                        // Side 6 swaps which of the two units gets animation 36 and which gets 32.
                        if (bestTarget.team.side == 6) {
                            bestTarget.playBodyAnim(36, 0);
                            playBodyAnim(32, 0);
                        } else {
                            bestTarget.playBodyAnim(32, 0);
                            playBodyAnim(36, 0);
                        }
                        switched = true;
                    }
                    Squad.impulse = impulse;
                    // Outside a running match the impulse is still computed, but Squad.impulse is
                    // forced to 0.
                    if (!Engine.isMatchRunning()) {
                        Squad.impulse = 0;
                    }
                    highlighted = false;
                    setActiveTarget(unit.holdDuration, true);
                    clearMotion();
                    // The sound differs between a switch (7) and a normal takeover (6).
                    if (switched) {
                        GloftRR07.soundPlayer.play(0, 7);
                    } else {
                        GloftRR07.soundPlayer.play(0, 6);
                    }
                    // actionTimer -1 and cooldown 90 close the takeover; event 5 checks cooldown >
                    // 0 and sends the unit to state 26.
                    actionTimer = -1;
                    cooldown = 90;
                    return;
                }
            case 1:
                Engine.endSequence();
                // Units with rank 6 or higher end the sequence but keep their current state.
                if (rank >= 6) {
                    return;
                }
                // Switches the second animation to sequence 0 at frame 0, unless it is already on
                // sequence 0 with flags 0.
                setSecondAnim(0, 0, 0);
                // Order of checks: during an active phase, a unit that is not recovering gets
                // cooldown 350 and state 14; otherwise canAct decides between 14 and 0.
                if (Squad.phase > 0 && !isRecovering()) {
                    setCooldown(350);
                    setState(14, "player_fixes.h", 1840);
                    return;
                }
                if (canAct()) {
                    setState(14, "player_fixes.h", 1848);
                    return;
                }
                setState(0, "player_fixes.h", 1852);
                return;
            case 2:
                performAction();
                return;
            case 3:
                setState(7, "player_fixes.h", 1865);
                team.captain = this;
                return;
            case 4: // does nothing
                return;
            case 5:
                Engine.beginSequence();
                // A unit still on cooldown goes to state 26; it is stopped only while Squad.phase
                // is above 0.
                if (cooldown > 0) {
                    if (Squad.phase > 0) {
                        stopMoving();
                        clearMotion();
                    }
                    setState(26, "player_fixes.h", 1902);
                    return;
                }
                // In attack pose the unit moves once, halts, and schedules state 16 after 1150
                // (the first argument of scheduleState is the delay, as in event 23).
                if (team.poseTable == Squad.attackPose) {
                    move();
                    stopMoving();
                    clearMotion();
                    scheduleState(1150, 16, "player_fixes.h", 1916);
                    return;
                }
                move();
                return;
            case 6:
                // Same shape as event 19, but the side animation plays only when rank is above 1
                // or the unit is not on the controlled team, and only if the partner squad's
                // assistLocked is positive.
                if (state == 6) {
                    setActiveTarget(0, true);
                    clearMotion();
                    if ((rank > 1 || team != Engine.controlledUnit.team) && team.partner.assistLocked > 0) {
                        if (team.side == 2) {
                            playBodyAnim(82, 0);
                        } else {
                            playBodyAnim(85, 0);
                        }
                    }
                    setState(10, "player_fixes.h", 1934);
                    return;
                }
                // Units other than the captain that are not in state 5 or 1 drop their action; the
                // captain and those states fall through with no change.
                if (this != team.captain && state != 5 && state != 1) {
                    resetAction();
                    return;
                }
                break;
            case 7:
                setState(13, "player_fixes.h", 1962);
                return;
            case 8:
                // Events 8 and 9 only act on a unit in state 15.
                if (state != 15) {
                    return;
                }
                stopMoving();
                clearMotion();
                // The active unit keeps its current animation; other units switch, passing the
                // current flags, and side 2 starts at frame 1 instead of 0.
                if (this != Squad.activeUnit) {
                    if (team.side == 2) {
                        setBodyAnim(90, currentAnimFlags, 1);
                    } else {
                        setBodyAnim(97, currentAnimFlags, 0);
                    }
                }
                setState(15, "player_fixes.h", 1976);
                return;
            case 9:
                if (state != 15) {
                    return;
                }
                if (team.side == 2) {
                    playBodyAnim(91, 0);
                } else {
                    playBodyAnim(98, 0);
                }
                setState(17, "player_fixes.h", 1985);
                return;
            case 10:
                // Engine.setBodyAnimIdAndSeqIndex hands back its result in Engine.outputX and
                // Engine.outputY, which are read at once as animation id and flags; advanceAnim
                // writes glyph offsets into the same fields, so nothing may run in between.
                Engine.setBodyAnimIdAndSeqIndex(76, plane);
                playBodyAnim(Engine.outputX, Engine.outputY);
                setState(19, "player_fixes.h", 1995);
                if (Engine.controlledUnit == this) {
                    // Only the controlled unit starts particle animation 240.
                    Engine.setParticleAnim(240, "player_fixes.h", 1997);
                    return;
                }
                break;
            case 11:
                duplicateEntity();
                return;
            case 12:
                Engine.setBodyAnimIdAndSeqIndex(76, plane);
                playBodyAnim(Engine.outputX, Engine.outputY);
                setState(21, "player_fixes.h", 2005);
                if (Engine.controlledUnit == this) {
                    Engine.setParticleAnim(240, "player_fixes.h", 2007);
                    return;
                }
                break;
            case 13:
                // When ready is set, the animation is chosen by side; otherwise it comes from the
                // Engine lookup, as in event 10.
                if (ready) {
                    if (team.side == 2) {
                        playBodyAnim(77, 0);
                    } else {
                        playBodyAnim(79, 0);
                    }
                } else {
                    Engine.setBodyAnimIdAndSeqIndex(76, plane);
                    playBodyAnim(Engine.outputX, Engine.outputY);
                }
                setState(22, "player_fixes.h", 2022);
                return;
            case 14:
                // Units held in any of the team's three index slots ignore event 14; a slot of -1
                // is skipped before units is indexed.
                if (team.primaryIdx != -1 && this == units[team.primaryIdx]) {
                    return;
                }
                if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                    return;
                }
                if (team.tertiaryIdx != -1 && this == units[team.tertiaryIdx]) {
                    return;
                }
                break;
            case 15:
                resetAction();
                move();
                return;
            case 16:
                targetDir = -1;
                clearState("player_fixes.h", 2098);
                move();
                return;
            case 17:
                // A search already in progress (passTarget set) blocks a new one.
                if (passTarget != null) {
                    return;
                }
                targetX = 0;
                passTarget = Engine.findNearestUnit();
                if (tryFindTarget(false)) {
                    cooldowns[1]++;
                    setState(24, "player_fixes.h", 2631);
                    return;
                }
                // Because && binds tighter than ||, aiMode is reset to -1 only for a team that is
                // not controlled and whose aiMode is 1 or 11; in every other case the failed
                // search just clears passTarget.
                if (aiMode != 1 && aiMode != 11 || team == Engine.controlledUnit.team) {
                    passTarget = null;
                    break;
                }
                aiMode = -1;
                passTarget = null;
                return;
            case 18:
                return;
            case 19:
                // Same as event 6, except the side animation always plays and non-captains clear
                // targetDir and their state instead of calling resetAction.
                if (state == 6) {
                    setActiveTarget(0, true);
                    clearMotion();
                    if (team.side == 2) {
                        playBodyAnim(82, 0);
                    } else {
                        playBodyAnim(85, 0);
                    }
                    setState(10, "player_fixes.h", 1952);
                    return;
                }
                if (this != team.captain && state != 5 && state != 1) {
                    targetDir = -1;
                    clearState("player_fixes.h", 1958);
                    return;
                }
                break;
            case 20:
                resetPose();
                team.captain = this;
                setState(29, "player_fixes.h", 1676);
                Engine.setParticleAnim(240, "player_fixes.h", 1677);
                return;
            case 21:
                startTick = Engine.frameCount;
                // Offsets are drawn with Engine.randomRange(-710, 711) on each axis; the goal is
                // chaseActor's position plus these offsets, shifted in Y by the team's
                // sideSign(1332).
                offsetX = Engine.randomRange(-710, 711);
                offsetY = Engine.randomRange(-710, 711);
                goalX = chaseActor.posX + offsetX;
                goalY = chaseActor.posY - chaseActor.team.sideSign(1332) + offsetY;
                setState(39, "player_fixes.h", 2132);
                return;
            case 22:
                stopMoving();
                freeze();
                setState(38, "player_fixes.h", 2141);
                return;
            case 23:
                {
                    // The random delay is drawn before the range check but used only when
                    // chaseActor is within 2042; farther away the state is scheduled with delay 0.
                    int delay = Engine.randomDelay(200, 70);
                    if (Engine.distance((Entity) this, (Entity) chaseActor) > 2042) {
                        scheduleState(0, -1, "player_fixes.h", 1667);
                        return;
                    }
                    scheduleState(delay, -1, "player_fixes.h", 1669);
                    return;
                }
            case 24:
                // Both conditions must hold: this unit is target, and chaseActor is within the
                // same 2042 range as event 23 and not in state 1.
                if (this == target && chaseActor != null && Engine.distance((Entity) this, (Entity) chaseActor) <= 2042 && chaseActor.state != 1) {
                    seekEnergy();
                    return;
                }
                // Units other than bestTarget that are not in state 4 give up their direction and
                // state; the rest are left unchanged.
                if (this != bestTarget && state != 4) {
                    targetDir = -1;
                    clearState("player_fixes.h", 1658);
                    return;
                }
                break;
            case 25:
                stopMoving();
                // The effect id is drawn from Engine.randomRange(143, 144).
                startEffect(Engine.randomRange(143, 144));
                setState(42, "player_fixes.h", 2149);
                return;
            case 26:
                Engine.setBodyAnimIdAndSeqIndex(106, plane);
                playBodyAnim(Engine.outputX, Engine.outputY);
                setState(43, "player_fixes.h", 1633);
                if (state == 3) {
                    actionTimer = 15;
                } else {
                    actionTimer = 16;
                }
                stopMoving();
                return;
            case 27:
                targetDir = -1;
                setAction(2, "player_fixes.h", 1644);
                clearState("player_fixes.h", 1645);
                return;
            case 28:
                if (team.side == 2) {
                    playBodyAnim(77, 0);
                } else {
                    playBodyAnim(79, 0);
                }
                setState(48, "player_fixes.h", 2057);
                resetCounter = 0;
                return;
            case 29:
                return;
            case 30:
                Engine.endSequence();
                if (team.side == 2) {
                    // The new position is an offset from Engine.lastX/lastY, with Y mirrored for
                    // non-side-2 teams. Example: lastX 0 and lastY 0 give (-29629, 50645) on side
                    // 2 and (-29629, 150229) otherwise.
                    setPosition(-29629 + Engine.lastX, 50645 + Engine.lastY);
                } else {
                    setPosition(-29629 + Engine.lastX, 150229 - Engine.lastY);
                }
                // The unit's own position is stored back, so the next unit placed by event 30 is
                // offset from this one and the placements chain.
                Engine.lastX = posX;
                Engine.lastY = posY;
                setFacing(team.side, "player_fixes.h", 2177);
                if (team.side == 2) {
                    playBodyAnim(111, 0);
                } else {
                    playBodyAnim(111, 1);
                }
                setState(52, "player_fixes.h", 2184);
                return;
            case 31:
                Engine.vibrate();
                if (team.side == 2) {
                    playBodyAnim(114, 0);
                } else {
                    playBodyAnim(115, 0);
                }
                setState(54, "player_fixes.h", 2039);
                return;
            case 32:
                Engine.setBodyAnimIdAndSeqIndex(76, plane);
                playBodyAnim(Engine.outputX, Engine.outputY);
                setState(55, "player_fixes.h", 1990);
                return;
            case 33:
                if (!Engine.isMatchRunning()) {
                    return;
                }
                // The deadline is 2000 ms after Engine.timeMillis, cast to int.
                deadline = (int) Engine.timeMillis + 2000;
                playBodyAnim(142, 0);
                setState(58, "player_fixes.h", 2196);
                return;
            case 34:
                // In mode 1 the facing animation depends on whether Engine.focusUnit is below this
                // unit in Y; in other modes the match period chooses it.
                if (mode == 1) {
                    Engine.setParticleAnim(240, "player_fixes.h", 2207);
                    if (Engine.focusUnit.posY > posY) {
                        playBodyAnim(149, 0);
                    } else {
                        playBodyAnim(148, 0);
                    }
                } else if (Engine.period == 0) {
                    playBodyAnim(135, 0);
                } else {
                    playBodyAnim(134, 0);
                }
                if (mode == 0) {
                    // angle is the step distance spread over the remaining steps. Example:
                    // stepDistance 300, totalSteps 5, currentStep 2 give 300 / 3 = 100. When no
                    // steps remain, the whole distance is used, which also avoids dividing by
                    // zero.
                    if (Engine.totalSteps == Engine.currentStep) {
                        this.angle = Engine.stepDistance;
                    } else {
                        this.angle = Engine.stepDistance / (Engine.totalSteps - Engine.currentStep);
                    }
                } else {
                    this.angle = 0;
                }
                setState(61, "player_fixes.h", 2237);
                return;
            case 35:
                if (mode == 0) {
                    setActiveTarget(175, true);
                } else {
                    resetPose();
                }
                setState(62, "player_fixes.h", 2455);
                return;
            case 36:
                {
                    int animation;
                    if (Engine.period == 0) {
                        animation = 123;
                        // The secondary unit gets the opposite animation, and the period swaps
                        // which of 122 and 123 each unit plays.
                        if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                            animation = 122;
                        }
                    } else {
                        animation = 122;
                        if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                            animation = 123;
                        }
                    }
                    playBodyAnim(animation, 0);
                    setState(64, "player_fixes.h", 2473);
                    return;
                }
            case 37:
                // State 67 falls to break and state 65 returns, so only other states run this
                // setup.
                if (state != 67) {
                    if (state == 65) {
                        return;
                    }
                    if (Engine.period == 0) {
                        playBodyAnim(135, 0);
                    } else {
                        playBodyAnim(134, 0);
                    }
                    // The step counter is wrapped before the angle is computed: past the total it
                    // returns to 0, and exactly at the total it returns to 0, or to totalSteps - 1
                    // when lastStepFlag is 1.
                    if (Engine.currentStep > Engine.totalSteps) {
                        Engine.currentStep = 0;
                    } else if (Engine.totalSteps == Engine.currentStep) {
                        Engine.currentStep = 0;
                        if (lastStepFlag == 1) {
                            Engine.currentStep = Engine.totalSteps - 1;
                        }
                    }
                    if (mode == 1) {
                        // Mode 1 counts steps as (stepOffset + stepSize - stepTarget) / stepSize,
                        // using integer division. Example: 50, 20 and 10 give 60 / 20 = 3, so
                        // angle = stepDistance / 3. A zero stepSize, an exact hit on the target,
                        // or a quotient of 0 all give angle 0.
                        if (stepOffset + Engine.stepSize != Engine.stepTarget && Engine.stepSize != 0) {
                            int steps;
                            if ((steps = (stepOffset + Engine.stepSize - Engine.stepTarget) / Engine.stepSize) == 0) {
                                this.angle = 0;
                            } else {
                                this.angle = Engine.stepDistance / steps;
                            }
                        } else {
                            this.angle = 0;
                        }
                    } else if (Engine.totalSteps == Engine.currentStep) {
                        this.angle = Engine.stepDistance;
                    } else {
                        this.angle = Engine.stepDistance / (Engine.totalSteps - Engine.currentStep);
                    }
                    setState(65, "player_fixes.h", 2295);
                    return;
                }
                break;
            case 38:
                {
                    // A short kick needs kickType 3 and a team that lacks either its secondary or
                    // its tertiary unit; it sets angle -1332 and plays animations relative to the
                    // current id.
                    boolean shortKick = kickType == 3 && (team.secondaryIdx == -1 || team.tertiaryIdx == -1);
                    if (shortKick) {
                        this.angle = -1332;
                    } else {
                        this.angle = 0;
                    }
                    boolean initiative;
                    // In mode 0 an AI-side team rolls for initiative (anything except result 3
                    // wins) and stores the result on the team; otherwise the stored value is
                    // reused. initiativeCount grows only in mode 0.
                    if (mode == 0 && team != Engine.controlledUnit.team) {
                        Engine.rollInitiative();
                        initiative = Engine.rollResult != 3;
                        team.hasInitiative = initiative;
                    } else {
                        initiative = team.hasInitiative;
                    }
                    if (initiative && mode == 0) {
                        team.initiativeCount++;
                    }
                    if (initiative) {
                        lastStepFlag = 0;
                        chaseActor = this;
                        if (pendingUnit != null && !pendingLocked) {
                            pendingUnit = null;
                        }
                        // In camera mode 3, when another squad has focus, the camera is reset;
                        // otherwise an existing focus moves to this team. A null focusSquad stays
                        // null.
                        if (Engine.cameraMode == 3 && Engine.focusSquad != null && Engine.focusSquad != team) {
                            Engine.resetCamera();
                        } else if (Engine.focusSquad != null) {
                            Engine.focusSquad = team;
                        }
                        Engine.replayActive = false;
                        if (team == Engine.controlledUnit.team) {
                            Engine.followUnit(this, "player_fixes.h", 2365);
                            // The team's slot-8 unit is marked, unless this unit is slot 8 itself,
                            // in which case slot 9 is used, so the marked unit is never the one
                            // taking over.
                            if (this.slotIndex != 8) {
                                Unit keeper = units[Engine.controlledUnit.team.baseIndex + 8];
                                markedUnit = keeper;
                                guardUnit = keeper;
                                focusPlayer = keeper;
                            } else {
                                Unit keeper = units[Engine.controlledUnit.team.baseIndex + 9];
                                markedUnit = keeper;
                                guardUnit = keeper;
                                focusPlayer = keeper;
                            }
                            Engine.setParticleAnim(240, "player_fixes.h", 2373);
                        }
                        // A winning short kick plays currentAnimId + 1 and a losing one
                        // currentAnimId + 2; other cases pick from 118 to 121 by initiative and
                        // period.
                        if (shortKick) {
                            playBodyAnim(currentAnimId + 1, 0);
                        } else if (Engine.period == 0) {
                            playBodyAnim(121, 0);
                        } else {
                            playBodyAnim(120, 0);
                        }
                    } else if (shortKick) {
                        playBodyAnim(currentAnimId + 2, 0);
                    } else if (Engine.period == 0) {
                        playBodyAnim(119, 0);
                    } else {
                        playBodyAnim(118, 0);
                    }
                    setState(66, "player_fixes.h", 2411);
                    Engine.showLabel(this, 0, 40);
                    return;
                }
            case 39:
                playBodyAnim(127, 0);
                // The secondary unit overrides the first choice: setBodyAnim restarts when the id
                // changes, so only the second animation plays.
                if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                    playBodyAnim(126, 0);
                }
                setState(68, "player_fixes.h", 2448);
                return;
            case 40:
                playBodyAnim(125, 0);
                if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                    playBodyAnim(124, 0);
                }
                setState(68, "player_fixes.h", 2442);
                return;
            case 41:
                {
                    // Squad.holdFlag chooses the 146/147 pair over 82/85; the side chooses within
                    // each pair.
                    if (Squad.holdFlag) {
                        if (team.side == 2) {
                            playBodyAnim(146, 0);
                        } else {
                            playBodyAnim(147, 0);
                        }
                    } else if (team.side == 2) {
                        playBodyAnim(82, 0);
                    } else {
                        playBodyAnim(85, 0);
                    }
                    setState(70, "player_fixes.h", 1600);
                    GloftRR07.soundPlayer.play(0, 7);
                    return;
                }
            case 42:
                if (team.side == 2) {
                    playBodyAnim(83, 0);
                } else {
                    playBodyAnim(85, 0);
                }
                setState(69, "player_fixes.h", 1620);
                return;
            case 43:
                // Only one slot is cleared, with secondary checked first, and only if that slot
                // refers to this unit.
                if (team.secondaryIdx != -1 && this == units[team.secondaryIdx]) {
                    team.secondaryIdx = -1;
                } else if (team.tertiaryIdx != -1 && this == units[team.tertiaryIdx]) {
                    team.tertiaryIdx = -1;
                }
                // Without keepOnField, the primary unit stays put; any other unit clears targetDir
                // and then clears the units of its own team in idle pose, or otherwise its partner
                // team's.
                if (!Engine.keepOnField) {
                    if (team.primaryIdx == this.slotIndex) {
                        return;
                    }
                    targetDir = -1;
                    if (team.poseTable == Squad.idlePose) {
                        team.clearUnits();
                        return;
                    }
                    team.partner.clearUnits();
                    return;
                }
                freeze();
                setState(47, "player_fixes.h", 2537);
                return;
            case 44:
                setState(71, "player_fixes.h", 2546);
                return;
            case 45:
                setState(74, "player_fixes.h", 2550);
                return;
            case 46:
                chaseActor = this;
                setState(3, "player_fixes.h", 1562);
                resetPose();
                if (team == Engine.controlledUnit.team) {
                    Engine.followUnit(this, "player_fixes.h", 1567);
                    Engine.focusCamera("player_fixes.h", 1568);
                }
                // Planes 3 to 5 always get stance 4; planes 2 and 6 get stance 4 only when posX is
                // below 1451; all other planes get stance 0. Example: plane 6 with posX 2000 gives
                // stance 0.
                if (plane > 2 && plane < 6) {
                    setStance(4, "player_fixes.h", 1571);
                    return;
                }
                if (plane >= 2 && plane <= 6) {
                    if (posX < 1451) {
                        setStance(4, "player_fixes.h", 1575);
                        return;
                    }
                    setStance(0, "player_fixes.h", 1577);
                    return;
                }
                setStance(0, "player_fixes.h", 1573);
                return;
            case 47:
                // Events 47 and 48 change every unit except the one passed in, which falls to
                // break and stays as it is.
                if (this != unit) {
                    setGroupState(8);
                    return;
                }
                break;
            case 48:
                if (this != unit) {
                    setGroupState(0);
                    return;
                }
                break;
            case 49:
                Engine.endSequence();
                // firstPlayer falls to break and secondPlayer returns, so neither changes state;
                // others go to state 75 in idle pose and 76 otherwise.
                if (this != Squad.firstPlayer) {
                    if (this == Squad.secondPlayer) {
                        return;
                    }
                    if (team.poseTable == Squad.idlePose) {
                        setState(75, "player_fixes.h", 1554);
                        return;
                    }
                    setState(76, "player_fixes.h", 1556);
                    return;
                }
                break;
            case 50:
                // The search aims at the team's slot-8 unit with targetX taken from holdTime. If
                // tryFindTarget fails, passTarget stays set, so later event 17 calls return early.
                targetX = holdTime;
                passTarget = units[team.baseIndex + 8];
                if (tryFindTarget(true)) {
                    Engine.passPending = false;
                    if (Engine.period == 1) {
                        playBodyAnim(140, 0);
                    } else {
                        playBodyAnim(141, 0);
                    }
                    cooldowns[1]++;
                    setState(77, "player_fixes.h", 2585);
                    Engine.showLabel(this, 1, 78);
                    return;
                }
                break;
            case 51:
                setState(79, "player_fixes.h", 2554);
                return;
            case 52:
                // Events 52 and 53 differ only in which role is taken after prepareRole.
                setState(3, "player_fixes.h", 1530);
                prepareRole();
                takeFirstRole();
                return;
            case 53:
                setState(3, "player_fixes.h", 1537);
                prepareRole();
                takeSecondRole();
                return;
            case 54:
                setState(85, "player_fixes.h", 1524);
                finishSetup();
                return;
            case 55:
                setCooldown(245);
                clearMotion();
                setState(46, "player_fixes.h", 1545);
                return;
            case 56:
                setState(91, "player_fixes.h", 2543);
                return;
            case 57:
                // holdTime is reset before resetHold runs.
                holdTime = 0;
                resetHold();
                setState(93, "player_fixes.h", 2157);
                return;
            case 58:
                holdTime = 0;
                setState(71, "player_fixes.h", 2162);
                return;
            case 60:
                if (team.side == 2) {
                    playBodyAnim(185, 0);
                } else {
                    playBodyAnim(186, 0);
                }
                setState(101, "player_fixes.h", 1519);
                return;
            default:
                break;
        }
    }

    /**
     * Always starts at frame 0; seqIndex is stored as the animation flags.
     */
    public final void playBodyAnim(int anim, int seqIndex) {
        setBodyAnim(anim, seqIndex, 0);
    }

    public final void setBodyAnim(int anim, int seqIndex, int animFrame) {
        // Asking for the animation already playing, with the same flags, is ignored, so the frame
        // and deadline are not reset; a call with only a different frame does nothing.
        if (anim == this.currentAnimId && this.currentAnimFlags == seqIndex) {
            return;
        }

        this.currentAnimId = anim;
        this.currentAnimFlags = seqIndex;
        this.currentAnimFrame = animFrame;
        // The value from bodySprite.getCellId for the new frame is added to Engine.currentTime to
        // form the next-frame deadline stored in defense.
        defense = Engine.currentTime + bodySprite.getCellId(this.currentAnimId, this.currentAnimFrame);
    }

    public final void advanceAnim() {
        // Nothing happens until the deadline passes; at most one frame is advanced per call,
        // however late the call comes.
        if (defense <= Engine.currentTime) {
            currentAnimFrame++;

            // Running past the end sends event 2 with this unit before wrapping.
            if (currentAnimFrame >= bodySprite.getSeqLength(currentAnimId)) {
                dispatchEvent(this, 2, "player_fixes.h", 2690);
            }

            // The length is checked again after the dispatch, against whatever animation is
            // current then; if the event started a new animation at frame 0 the frame is kept,
            // otherwise it wraps to 0.
            if (currentAnimFrame >= bodySprite.getSeqLength(currentAnimId)) {
                currentAnimFrame = 0;
            }

            defense = Engine.currentTime + bodySprite.getCellId(currentAnimId, currentAnimFrame);

            int animIndex;

            // Frame offsets are only applied to units that drive the action
            if ((animIndex = findSpriteIndex(currentAnimId, currentAnimFrame)) > -1
                    && (chaseActor == this || this == bestTarget || team.anchor == this || state == 64)) {
                Engine.outputX = bodySprite.glyphMetrics[animIndex + 1];
                Engine.outputY = bodySprite.glyphMetrics[animIndex + 2];
                if ((currentAnimFlags & 1) > 0) {
                    Engine.outputX = -Engine.outputX;
                }
                if ((currentAnimFlags & 2) > 0) {
                    Engine.outputY = -Engine.outputY;
                }

                dispatchEvent(null, 11, "player_fixes.h", 2750);
            }
        }
    }

    public final void setSecondAnim(int seq, int i, int frame) {
        // Same rule as setBodyAnim: asking for the current sequence with the same flags does not
        // restart it.
        if (seq == this.dirY && this.animFlagsB == i) {
            return;
        }

        this.dirY = seq;
        this.animFlagsB = i;
        this.secondAnimFrame = frame;
        // The deadline uses canvasSprites, not bodySprite, so the second animation runs on its own
        // sprite set.
        frameDeadlineB = Engine.currentTime + canvasSprites.getCellId(this.dirY, this.secondAnimFrame);
    }

    public final void advanceSecondAnim() {
        // A finished second animation stays idle until setSecondAnim starts a new one.
        if (secondAnimFrame == -1) {
            return;
        }

        if (frameDeadlineB <= Engine.currentTime) {
            secondAnimFrame++;

            // The second animation does not loop: past its last frame it marks itself finished and
            // sets no new deadline.
            if (secondAnimFrame >= canvasSprites.getSeqLength(dirY)) {
                secondAnimFrame = -1;
                return;
            }

            frameDeadlineB = Engine.currentTime + canvasSprites.getCellId(dirY, secondAnimFrame);
        }
    }
}
