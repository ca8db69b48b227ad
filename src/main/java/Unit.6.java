/**
 * Runs a per-tick state machine for a unit that extends FObject. The inherited f_state picks what
 * f_ai does on each tick. Most states steer toward a computed point with moveTo or moveNear, and
 * on arrival they call setState or changeState to move into the next state. Animation and effects
 * always advance first, then a wait gate (f_waiting, f_waitUntil) may end the tick early. Many
 * fields are static and shared by every unit (f_leader, f_record, f_anchorUnit, f_followTarget,
 * the meeting point and the focus references), so one unit's step can change what other units do;
 * state 63, for example, moves both the left and right record members into state 36. Vertical
 * offsets go through the group's dirOffset before they are added to a y coordinate.
 */
public final class Unit extends FObject {
    public int f_param;
    public static int f_counter;
    public static int f_frame;
    public static int f_phase;
    public static int f_mode;
    public static int f_step;
    public static int f_round;
    public static Unit f_selected = null;
    public static Unit f_previous = null;
    public int f_pending = 0;
    public static int f_count = 0;
    public int f_targetIndex;
    public static Unit f_target = null;
    public static Unit f_source = null;
    public static byte[] f_homeFlags = new byte[15];
    public static byte[] f_awayFlags = new byte[15];
    public static int f_side;
    public static int f_total;
    public static int f_limit;
    public static int f_cursor;
    public static byte[] f_data;
    public static int[][] f_grid;
    public static int[][] f_table;
    public static int[] f_slots = new int[6];
    public static boolean f_paused;
    public int f_rank;
    /**
     * Tick that ends a wait. While f_waiting is set, f_ai returns early for as long as this value
     * is at or above Scene.f_gameTicks; state 40 also compares against it before running
     * f_nextState.
     */
    public int f_waitUntil;
    /**
     * Turns the wait gate at the top of f_ai on or off; the gate clears it once the wait has
     * passed, and state 88 clears it on every tick.
     */
    public boolean f_waiting;
    /**
     * State that state 40 switches to once its wait ends; in state 26 the value -1 chooses state
     * 41 with resetPosition instead of the leader-based exits.
     */
    public int f_nextState;
    public int f_anchorX;
    public int f_anchorY;
    /**
     * Index of a point pair: f_ai doubles it to read Squad.f_destX4, so a value of 3 reads entries
     * 6 (x offset) and 7 (y offset); -1 is stored when the unit drops off the path.
     */
    public int f_path_point;
    /**
     * Tick counter for state 26, which decrements it first and acts once it reaches zero or below.
     */
    public int f_countdown;
    /**
     * Values 0 to 3 choose the position relative to f_anchorUnit that state 39 walks to.
     */
    public int f_formationSlot;
    /**
     * Added after the slot position in state 39, so a unit can stand off its slot.
     */
    public int f_offsetX;
    public int f_offsetY;
    public static int f_rangeStart;
    public static int f_rangeEnd;
    public static int f_selection;
    public static int f_level;
    public static int f_stage;
    /**
     * Tick threshold: state 58 acts strictly after it, state 59 acts once the tick reaches it;
     * state 46 sets it to the current tick plus 2000.
     */
    public int f_actionTime;
    public boolean f_enabled;
    public static int f_variantIndex;
    public int[] f_params = new int[3];
    public static Unit f_focus;
    /**
     * Meeting point used by states 62 and 83 (and f_meetY as the y of that point).
     */
    public static int f_meetX;
    public static int f_meetY;
    /**
     * Compared with Scene.f_tick: state 61 ends at or after it, state 65 only on exactly that
     * tick.
     */
    public static int f_endTick;
    /**
     * Either 0 or 1 in the branches shown; 1 sends states 61, 62, 65 and 67 down their alternative
     * branches (end tick, meeting point, endSequence).
     */
    public static int f_sceneMode;
    /**
     * In state 56, 0 faces the opposing keeper; otherwise the unit faces the leader, or the scene
     * point when it is the leader or there is none.
     */
    public static int f_followMode;
    /**
     * Shared table of units, indexed by group left/right/active indices, by opponent formation
     * plus 9, and by Scene.f_activeUnit; it starts null, so it must be filled before those states
     * run.
     */
    public static Unit[] f_record = null;
    /**
     * Shared leader unit; many states compare this against it, and states 46 and 53 make the
     * current unit the leader.
     */
    public static Unit f_leader = null;
    public static Unit f_lastFocus = null;
    /**
     * Unit that state 39 positions around; state 14 sets it to f_record[opponent formation + 9].
     */
    public static Unit f_anchorUnit = null;
    /**
     * Compared with Scene.f_limit plus a margin in states 61 and 65, and tested for zero or below
     * in state 67 to end a sequence.
     */
    public int f_progress;
    /**
     * Countdown used by states 36, 71, 74, 79, 93, 94 and 96; state 36 lowers it by f_timerStep on
     * each tick and stops the unit once it is negative.
     */
    public int f_timer;
    public int f_timerStep;
    public static int f_unitCount = 0;
    public Squad f_group = null;
    public static Resource f_primaryResource = null;
    public static Resource f_secondaryResource = null;
    /**
     * Only decremented, once per tick, while in state 78.
     */
    public int f_delay;
    /**
     * In state 35, 0 selects pose 5 and any other value pose 1; it starts at 1.
     */
    public static int f_style = 1;
    /**
     * Unit that state 1 copies position and direction from; in state 14 it is exempt from the
     * extra 177 depth.
     */
    public static Unit f_followTarget = null;
    public int f_baseValue;
    /**
     * Direction pair copied from f_followTarget in state 1.
     */
    public int f_dirX;
    public int f_dirY;
    public int f_bonus;
    public int f_power;
    /**
     * Target point for states 39, 46, 86, 87, 88, 92 and 95; several states rewrite it on arrival
     * to start the next leg.
     */
    public int f_moveX;
    public int f_moveY;
    /**
     * States 87 sets this and the three references below to the same newly active unit.
     */
    public static Unit f_cameraTarget = null;
    /**
     * Set in state 53 to 31 percent of Scene.f_prize using integer math: a prize of 1000 gives
     * 310, a prize of 99 gives 30.
     */
    public static int f_share = 0;
    public static boolean f_eventPending = false;
    public static Unit f_highlight = null;
    public static Unit f_spotlight = null;

    /**
     * 每帧更新：按当前状态处理移动、动画与状态切换
     */
    public final void f_ai() {
        // These run before the wait gate, so animation and effects keep advancing while the unit
        // is waiting.
        updateAnimation();
        updateEffects();
        // The wait lasts while f_waitUntil >= the current tick: with f_waitUntil 1000 the unit
        // still waits on tick 1000 and resumes on tick 1001.
        if (f_waiting) {
            if (f_waitUntil >= Scene.f_gameTicks) {
                return;
            }
            f_waiting = false;
            f_waitUntil = 0;
        }
        // No code follows the switch, so break and return both end the tick; states that are not
        // listed, and those that only return, do nothing here.
        switch (f_state) {
            case 0:
                {
                    // Without a reference object the path is abandoned: the countdown is cleared,
                    // the path index is set to -1 and the unit goes back to its slot.
                    if (Squad.f_reference == null) {
                        f_countdown = 0;
                        f_path_point = -1;
                        returnToSlot();
                        return;
                    }
                    // 按队形偏移移动到参考对象附近
                    int index = f_path_point << 1;
                    FObject reference = Squad.f_reference;
                    int extra = 0;
                    // The path x offset is added unchanged, while the y offset and an extra 4096
                    // depth both go through dirOffset; with f_path_point 2 the pair read is
                    // f_destX4[4] and f_destX4[5].
                    int x = reference.f_x + Squad.f_destX4[index];
                    int y = reference.f_y + f_group.dirOffset(Squad.f_destX4[index + 1]) + f_group.dirOffset(4096);
                    // On reaching the point within tolerance 888, the unit snaps exactly onto it,
                    // waits 350 and moves to state 14, which approaches the same path point more
                    // tightly.
                    if (moveTo(x, y, 888, 6)) {
                        f_x = x;
                        f_y = y;
                        setWaitTime(350);
                        setState(14, "player_fixes.h", 4084);
                        return;
                    }
                    break;
                }
            case 1:
                // stopMoving runs even when there is no follow target, so state 1 always halts the
                // unit.
                if (f_followTarget != null) {
                    f_x = f_followTarget.f_x;
                    f_y = f_followTarget.f_y;
                    f_dirX = f_followTarget.f_dirX;
                    f_dirY = f_followTarget.f_dirY;
                }
                stopMoving();
                return;
            case 2:
                return;
            case 3:
                returnToSlot();
                return;
            case 4:
                // Only the group whose id equals Squad.f_turn goes to state 15; every other group
                // leaves.
                if (f_group.f_id == Squad.f_turn) {
                    changeState(null, 15, "player_fixes.h", 4244);
                    return;
                }
                leave("player_fixes.h", 4246);
                return;
            case 5:
                return;
            case 6:
                updateIdle();
                return;
            case 7:
                // States 7 and 8 both divert to state 102 when a special round belongs to another
                // side; state 102 sends the unit back to state 7 once the active team matches.
                if (Squad.f_special && Squad.f_activeTeam != f_group.f_side) {
                    setState(102, "player_fixes.h", 4266);
                    return;
                }
                // Focus is taken only for the player's group; other groups just enter state 8.
                if (moveNear(Squad.f_reference.f_x, Squad.f_reference.f_y + f_group.dirOffset(4096), 40)) {
                    setState(8, "player_fixes.h", 4286);
                    if (f_group == Scene.f_player.f_group) {
                        Scene.focusOn(this, "player_fixes.h", 4298);
                        return;
                    }
                }
                break;
            case 8:
                if (Squad.f_special && Squad.f_activeTeam != f_group.f_side) {
                    setState(102, "player_fixes.h", 4384);
                    return;
                }
                // While the mode is positive the unit keeps tracking the reference's y at the
                // squad speed, with its x unchanged.
                if (Squad.f_mode > 0) {
                    int y = Squad.f_reference.f_y + f_group.dirOffset(4096);
                    setSpeed(Squad.f_speed, true);
                    moveTo(f_x, y, 888, 8, 0, -1, 3);
                }
                // The unit scores only when it is this group's turn and at least one of mode 3,
                // event 5 or stage 2 holds; for example mode 3 on another group's turn breaks out.
                if (Squad.f_mode != 3 && Squad.f_event != 5 && Squad.f_stage != 2 || f_group.f_id != Squad.f_turn) {
                    break;
                }
                // Special rounds and event 5 add a bonus point; otherwise a normal point is added,
                // and the unit then moves to state 35.
                if (Squad.f_special) {
                    f_group.f_bonusPoints++;
                } else if (Squad.f_event == 5) {
                    f_group.f_bonusPoints++;
                } else {
                    f_group.f_points++;
                }
                setState(35, "player_fixes.h", 4434);
                return;
            case 9:
                // The unit holds position only once it is farther than 2048 from the reference.
                if (Scene.distance((FObject) Squad.f_reference, (FObject) this) > 2048) {
                    holdPosition();
                    return;
                }
                break;
            case 10:
                return;
            case 13:
                finishAction();
                return;
            case 14:
                {
                    int index = f_path_point << 1;
                    FObject reference = Squad.f_reference;
                    int extra = 0;
                    // The extra depth is 177 only in a positive mode for units other than the
                    // follow target; otherwise the y target is the path offset alone.
                    if (Squad.f_mode > 0 && this != f_followTarget) {
                        extra = 177;
                    }
                    int x = reference.f_x + Squad.f_destX4[index];
                    int y = reference.f_y + f_group.dirOffset(Squad.f_destX4[index + 1]) + f_group.dirOffset(extra);
                    int spare = 0;
                    // Tolerance 444 is half the 888 used by state 0, so this second approach lands
                    // closer to the path point.
                    if (moveTo(x, y, 444, 3)) {
                        // Status 2 triggers a screen change instead of settling: strength at or
                        // above 44400 picks screen 5, and anything lower picks screen 1 with a
                        // camera offset and an anchor unit.
                        if (hasStatus(2)) {
                            Scene.f_player.f_group.resetMembers();
                            if (getStrength() >= 44400) {
                                Scene.f_cutsceneMode = 0;
                                Squad.f_selected = this;
                                Scene.f_nextScreen = 5;
                            } else {
                                // Camera offset by y: below 72845 gives 22200, above 128029 gives
                                // -21312, otherwise y minus 50645, so y 100000 gives 49355.
                                if (f_y < 72845) {
                                    Scene.f_cameraOffset = 22200;
                                } else if (f_y > 128029) {
                                    Scene.f_cameraOffset = -21312;
                                } else {
                                    Scene.f_cameraOffset = f_y - 50645;
                                }
                                f_anchorUnit = f_record[f_group.f_opponent.f_formation + 9];
                                Scene.f_cutsceneMode = 1;
                                Scene.f_nextScreen = 1;
                            }
                            Scene.f_transition = 4;
                            Scene.changeScreen(false, 3);
                            // Status 2 is set and the remaining count decremented after the screen
                            // change; the unit keeps its current state.
                            setStatus(2);
                            Squad.f_remaining--;
                            return;
                        }
                        // Otherwise the unit parks in passive state 2 at the exact point and
                        // registers as an attacker in a positive mode, or as a defender when the
                        // mode is zero or below.
                        setState(2, "player_fixes.h", 4186);
                        f_x = x;
                        f_y = y;
                        if (Squad.f_mode > 0) {
                            f_group.addAttacker(this);
                        } else {
                            f_group.addDefender(this);
                        }
                        if (f_group == Scene.f_player.f_group) {
                            // For the player's group, excluding the captain, focus goes to a unit
                            // at or left of the reference when the reference x is above 1451, and
                            // at or right of it otherwise.
                            if (Squad.f_reference.f_x > 1451) {
                                if (f_x <= Squad.f_reference.f_x && Scene.f_player != f_group.f_captain) {
                                    Scene.focusOn(this, "player_fixes.h", 4203);
                                    return;
                                }
                                break;
                            }
                            if (f_x >= Squad.f_reference.f_x && Scene.f_player != f_group.f_captain) {
                                Scene.focusOn(this, "player_fixes.h", 4210);
                                return;
                            }
                        }
                    }
                    break;
                }
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 23:
                {
                    // With a leader, the target index is cleared; members of the leader's group
                    // hold position and all others leave.
                    if (f_leader != null) {
                        f_targetIndex = -1;
                        if (f_group != f_leader.f_group) {
                            leave("player_fixes.h", 5421);
                            return;
                        }
                        holdPosition();
                        return;
                    }
                    faceTowards(Scene.f_pointX, Scene.f_pointY);
                    // Without a leader the unit only turns toward the scene point; both exits end
                    // the tick.
                    if (Scene.f_leftCount >= 2 && Scene.f_rightCount < 2) {
                        return;
                    }
                    break;
                }
            case 24:
                return;
            case 26:
                // The countdown is decremented before the test, so a value of 1 fires on this tick
                // and a value of 0 or less fires at once.
                if (--f_countdown <= 0) {
                    f_path_point = -1;
                    setStatus(0);
                    // f_nextState -1 resets to state 41; otherwise there is no leader gives state
                    // 81, the leader's group holds and any other group leaves.
                    if (f_nextState == -1) {
                        setState(41, "player_fixes.h", 4529);
                        resetPosition();
                        return;
                    }
                    if (f_leader == null) {
                        setState(81, "player_fixes.h", 4534);
                        return;
                    }
                    if (f_leader.f_group == f_group) {
                        holdPosition();
                        return;
                    }
                    f_targetIndex = -1;
                    leave("player_fixes.h", 4542);
                    return;
                }
                break;
            case 27:
                updateAttack();
                return;
            case 28:
                updateDefense();
                return;
            case 29:
                // On reaching 3072 to the right of the mark, the squad event becomes 6 and the
                // unit plays animation 105 in state 30.
                if (moveNear(Squad.f_markX + 3072, Squad.f_markY, 8)) {
                    Squad.f_event = 6;
                    setState(30, "player_fixes.h", 4561);
                    playAnimation(105, 0);
                    return;
                }
                break;
            case 30:
                return;
            case 35:
                {
                    // Nothing happens while mode, stage and event are all zero or below.
                    if (Squad.f_mode <= 0 && Squad.f_stage <= 0 && Squad.f_event <= 0) {
                        break;
                    }
                    // The default depth is 2304; levels below 4 use 1280, levels 4 and 5 use 1792,
                    // and special rounds override all of them with 3072.
                    int y = Squad.f_reference.f_y + f_group.dirOffset(2304);
                    if (f_group.f_level < 4) {
                        y = Squad.f_reference.f_y + f_group.dirOffset(1280);
                    } else if (f_group.f_level < 6) {
                        y = Squad.f_reference.f_y + f_group.dirOffset(1792);
                    }
                    if (Squad.f_special) {
                        y = Squad.f_reference.f_y + f_group.dirOffset(3072);
                    }
                    // In a positive mode the unit runs at twice the squad speed, or at 350 when
                    // the squad speed is 0.
                    if (Squad.f_mode > 0) {
                        if (Squad.f_speed == 0) {
                            setSpeed(350, true);
                        } else {
                            setSpeed(Squad.f_speed << 1, true);
                        }
                        applyMovement();
                    }
                    int distance = Math.abs(f_y - y);
                    // In a positive mode with nonzero speed, being within 888 vertically counts as
                    // arrival and short-circuits past moveTo; otherwise moveTo decides, with last
                    // argument 3 in that mode and 0 otherwise.
                    if (Squad.f_mode > 0 && Squad.f_speed != 0 && distance < 888 || moveTo(f_x, y, 888, 8, 0, -1, Squad.f_mode > 0 && Squad.f_speed != 0 ? 3 : 0)) {
                        if (Squad.f_mode > 0) {
                            // When the squad end time is reached, a non-player group times out and
                            // the player's group forfeits.
                            if ((int) Scene.f_gameTicks >= Squad.f_endTime) {
                                if (f_group != Scene.f_player.f_group) {
                                    onTimeout();
                                    return;
                                }
                                f_group.forfeit("player_fixes.h", 4346);
                                return;
                            }
                            // Speed returns from double to the normal squad speed after arrival.
                            setSpeed(Squad.f_speed, true);
                            applyMovement();
                        }
                        // The player's group stays in state 35 while the mode is nonzero and the
                        // squad does not allow the next step.
                        if (Squad.f_mode != 0 && !Squad.f_allowed && f_group == Scene.f_player.f_group) {
                            break;
                        }
                        stopMoving();
                        applyMovement();
                        setState(33, "player_fixes.h", 4361);
                        if (f_style == 0) {
                            setPose(5, "player_fixes.h", 4363);
                        } else {
                            setPose(1, "player_fixes.h", 4365);
                        }
                        if (f_group.f_side == 2) {
                            playAnimation(66, 0);
                            return;
                        }
                        playAnimation(188, 0);
                        return;
                    }
                    break;
                }
            case 36:
                // The state stays 36 after the timer goes negative; only movement stops.
                f_timer -= f_timerStep;
                if (f_timer < 0) {
                    stopMoving();
                    return;
                }
                break;
            case 37:
                return;
            case 39:
                // 按队形位置确定相对锚点的目标
                if (f_formationSlot == 0) {
                    f_moveX = f_anchorUnit.f_x - 2664;
                    f_moveY = f_anchorUnit.f_y;
                } else if (f_formationSlot == 1) {
                    f_moveX = f_anchorUnit.f_x - 1332;
                    f_moveY = f_anchorUnit.f_y + f_anchorUnit.f_group.dirOffset(1332);
                } else if (f_formationSlot == 2) {
                    f_moveX = f_anchorUnit.f_x + 666;
                    f_moveY = f_anchorUnit.f_y + f_anchorUnit.f_group.dirOffset(2664);
                } else if (f_formationSlot == 3) {
                    f_moveX = f_anchorUnit.f_x + 2664;
                    f_moveY = f_anchorUnit.f_y + f_anchorUnit.f_group.dirOffset(666);
                }
                // The offsets are added after the slot position: slot 1 with anchor x 10000 and
                // f_offsetX 100 gives f_moveX 8768.
                f_moveX += f_offsetX;
                f_moveY += f_offsetY;
                if (moveTo(f_moveX, f_moveY, 222, 0)) {
                    onFormationReached();
                    return;
                }
                break;
            case 40:
                // This test uses >=, so state 40 runs f_nextState on the very tick f_waitUntil is
                // reached.
                if ((int) Scene.f_gameTicks >= f_waitUntil) {
                    f_waitUntil = 0;
                    changeState(null, f_nextState, "player_fixes.h", 4050);
                    return;
                }
                break;
            case 42:
                return;
            case 43:
                return;
            case 46:
                {
                    // Training narrows the tolerance from 888 to 310 and changes the move flags
                    // from 11 to 9.
                    int tolerance = 888;
                    int flags = 11;
                    if (Scene.f_training) {
                        tolerance = 310;
                        flags = 9;
                    }
                    // A requested skip, or a skip time that is set and has passed, moves the unit
                    // and its anchor straight to the target before moveTo runs.
                    if (Scene.f_skipEnabled && Scene.f_skipRequested || Scene.f_skipTime != -1 && (int) Scene.f_gameTicks > Scene.f_skipTime) {
                        f_x = f_moveX;
                        f_y = f_moveY;
                        f_anchorX = f_x;
                        f_anchorY = f_y;
                    }
                    if (moveTo(f_moveX, f_moveY, tolerance, flags)) {
                        // Each arrival increments Scene.f_arrivals; state 59 waits for that count
                        // to reach 30.
                        Scene.f_arrivals++;
                        setState(47, "player_fixes.h", 4691);
                        if (Scene.f_training) {
                            // Outside the zone the unit stays in state 47 with an animation that
                            // depends on its side; units whose role is not 1 go to state 59.
                            if (!isInZone(Scene.f_zone)) {
                                if (f_group.f_side == 2) {
                                    setAnimation(174, 0);
                                    return;
                                }
                                setAnimation(178, 0);
                                return;
                            }
                            if (f_role != 1) {
                                setState(59, "player_fixes.h", 4724);
                                if (Scene.f_sideIndex == 0) {
                                    setIdleAnimation(129);
                                    return;
                                }
                                setAnimation(128, 1);
                                return;
                            }
                            // The role-1 unit of the active squad becomes the leader and acts 2000
                            // ticks later: arriving on tick 5000 sets f_actionTime to 7000.
                            if (f_group == Scene.f_activeSquad) {
                                Scene.showMessage(240, "player_fixes.h", 4737);
                                f_leader = this;
                                if (f_group == Scene.f_player.f_group) {
                                    Scene.focusOn(this, "player_fixes.h", 4741);
                                }
                                f_actionTime = (int) Scene.f_gameTicks + 2000;
                                setState(59, "player_fixes.h", 4744);
                                if (Scene.f_sideIndex == 0) {
                                    setIdleAnimation(130);
                                    return;
                                }
                                setIdleAnimation(131);
                                return;
                            }
                            setState(59, "player_fixes.h", 4753);
                            if (f_group != Scene.f_player.f_group) {
                                setAnimation(129, 1);
                                return;
                            }
                            setAnimation(128, 0);
                            return;
                        }
                    }
                    break;
                }
            case 49:
                // States 49 and 50 walk two legs around the spot; state 51 then reapplies the
                // side's idle animation each tick, and state 50 sets Scene.f_spotReached.
                if (moveTo(Scene.f_spotX, Scene.f_spotY + f_group.dirOffset(3108), 888, 7, 7)) {
                    setState(50, "player_fixes.h", 4770);
                    return;
                }
                break;
            case 50:
                if (moveTo(Scene.f_spotX + f_group.dirOffset(2220), Scene.f_spotY + f_group.dirOffset(3108), 888, 7, 4)) {
                    stopMoving();
                    if (f_group.f_side == 2) {
                        setIdleAnimation(112);
                    } else {
                        setIdleAnimation(113);
                    }
                    setState(51, "player_fixes.h", 4784);
                    Scene.f_spotReached = true;
                    return;
                }
                break;
            case 51:
                if (f_group.f_side == 2) {
                    setIdleAnimation(112);
                    return;
                }
                setIdleAnimation(113);
                return;
            case 53:
                // On reaching the spot the unit becomes the leader, clears the pending flag, takes
                // its share and starts the event.
                if (moveTo(Scene.f_spotX, Scene.f_spotY, 888, 0)) {
                    f_eventPending = false;
                    f_leader = this;
                    f_share = Scene.f_prize * 31 / 100;
                    startEvent();
                    return;
                }
                break;
            case 56:
                // With no opposing keeper the unit does nothing in state 56.
                if (f_group.f_opponent.f_keeper == null) {
                    return;
                }
                if (f_followMode == 0) {
                    faceTowards(f_group.f_opponent.f_keeper.f_x, f_group.f_opponent.f_keeper.f_y + f_group.dirOffset(1332));
                } else if (f_leader != null && f_leader != this) {
                    faceTowards(f_leader.f_x, f_leader.f_y + f_group.dirOffset(1332));
                } else {
                    faceTowards(Scene.f_pointX, Scene.f_pointY);
                }
                // Only the leader ends the event from this state, then holds position.
                if (f_leader == this) {
                    Scene.endEvent("player_fixes.h", 4040);
                    holdPosition();
                    return;
                }
                break;
            case 58:
                if (f_actionTime < (int) Scene.f_gameTicks) {
                    Scene.f_cameraOffset = 22200;
                    Scene.f_scrolling = false;
                    Scene.setPhase(14);
                    return;
                }
                break;
            case 59:
                // Only role-1 units with a leader act; non-leaders return, and the leader plays
                // animation 132 or 133 once there are 30 arrivals and its action time has come.
                if (f_leader != null && f_role == 1) {
                    if (f_leader != this) {
                        return;
                    }
                    if (Scene.f_arrivals == 30 && (int) Scene.f_gameTicks >= f_actionTime) {
                        f_progress = 0;
                        if (Scene.f_sideIndex == 0) {
                            playAnimation(132, 0);
                            return;
                        }
                        playAnimation(133, 0);
                        return;
                    }
                }
                break;
            case 61:
                updateSequence();
                // In scene mode 1 the sequence ends at or after f_endTick; the margin 9728 equals
                // 38 << 8, the same margin state 65 uses in scene mode 0.
                if (f_sceneMode == 1 && Scene.f_tick >= f_endTick) {
                    f_group.f_finished = true;
                    changeState(null, 38, "player_fixes.h", 5003);
                }
                if (f_progress + 9728 >= Scene.f_limit) {
                    changeState(null, 38, "player_fixes.h", 5012);
                    return;
                }
                break;
            case 62:
                {
                    // The unit stands 133 to one side, with the side and animation chosen by
                    // Scene.f_sideIndex and mirrored again for the group's left member.
                    int offset = 133;
                    int animation = 128;
                    if (Scene.f_sideIndex == 1) {
                        offset = -133;
                        animation = 129;
                    }
                    // For example, with sideIndex 1 the left member ends with offset 133 and
                    // animation 128, the same as a non-left member with sideIndex 0.
                    if (f_group.f_leftIndex != -1 && this == f_record[f_group.f_leftIndex]) {
                        offset = -offset;
                        animation = 129;
                        if (Scene.f_sideIndex == 1) {
                            animation = 128;
                        }
                    }
                    int active = f_group.f_activeIndex;
                    // Scene mode 1 walks to the meeting point; otherwise the unit walks beside the
                    // group's active record unit, and only x is snapped on arrival.
                    if (f_sceneMode == 1) {
                        if (moveTo(f_meetX - offset, f_meetY, 222, 39)) {
                            stopMoving();
                            f_x = f_meetX - offset;
                            setIdleAnimation(animation);
                            setState(63, "player_fixes.h", 4952);
                            return;
                        }
                        break;
                    }
                    if (moveTo(f_record[active].f_x - offset, f_record[active].f_y, 222, 39)) {
                        stopMoving();
                        f_x = f_record[active].f_x - offset;
                        setIdleAnimation(animation);
                        setState(63, "player_fixes.h", 4963);
                        return;
                    }
                    break;
                }
            case 63:
                // In scene mode 0, once both the left and right members have reached state 63,
                // both are moved on to state 36 together.
                if (f_sceneMode == 0 && f_group.f_leftIndex != -1 && f_record[f_group.f_leftIndex].f_state == 63 && f_group.f_rightIndex != -1 && f_record[f_group.f_rightIndex].f_state == 63) {
                    f_record[f_group.f_leftIndex].changeState(null, 36, "player_fixes.h", 4973);
                    f_record[f_group.f_rightIndex].changeState(null, 36, "player_fixes.h", 4974);
                    return;
                }
                break;
            case 65:
                {
                    updateSequence();
                    // Margin 38 or 60 shifted by 8 gives 9728 or 15360 for the progress limit
                    // test.
                    int margin = f_sceneMode == 0 ? 38 : 60;
                    if (f_sceneMode == 1 && Scene.f_tick == f_endTick) {
                        f_group.f_finished = true;
                        changeState(null, 38, "player_fixes.h", 5033);
                    }
                    if (f_progress + (margin << 8) >= Scene.f_limit) {
                        changeState(null, 38, "player_fixes.h", 5040);
                        return;
                    }
                    break;
                }
            case 66:
                updateSequence();
                return;
            case 67:
                // Outside training this state waits, in scene mode 0, until the scene is in phase
                // 3.
                if (!Scene.f_training && f_sceneMode == 0 && !Scene.isPhase(3)) {
                    return;
                }
                if (f_group.f_finished) {
                    Unit unit;
                    // With no active index the unit treats itself as the actor and zeroes its
                    // progress; it continues only when the actor is this unit and its progress is
                    // zero or below.
                    if (f_group.f_activeIndex == -1) {
                        unit = this;
                        f_progress = 0;
                    } else {
                        unit = f_record[f_group.f_activeIndex];
                    }
                    if (unit == this && f_progress <= 0) {
                        Scene.f_pauseCount = 0;
                        Scene.notifyState(this, 0, 43);
                        changeState(null, 43, "player_fixes.h", 5110);
                        changeState(null, 43, "player_fixes.h", 5136);
                        f_group.f_activeIndex = -1;
                        if (unit == f_leader) {
                            // A score counts for side 2 past y 150229, or for side 6 below y
                            // 50645.
                            boolean scored = f_group.f_side == 2 && f_y > 150229 || f_group.f_side == 6 && f_y < 50645;
                            if (scored) {
                                f_group.score();
                                Scene.endEvent("player_fixes.h", 5159);
                                Scene.f_nextScreen = 2;
                                Scene.f_transition = 3;
                                Scene.changeScreen(false, 26);
                                return;
                            }
                            // If the leader did not score, scene mode 1 ends the sequence, and
                            // otherwise the actor's group scores and is awarded.
                            if (f_sceneMode == 1) {
                                endSequence();
                            } else {
                                unit.f_group.score();
                                Squad.award(null, unit, 1);
                            }
                        }
                        Scene.f_currentUnit = Scene.f_mainUnit;
                        Scene.resetCamera();
                        // The event ends only when the squad mode is 0.
                        if (Squad.f_mode == 0) {
                            Scene.endEvent("player_fixes.h", 5205);
                            return;
                        }
                        break;
                    }
                } else if (f_progress <= 0) {
                    // An unfinished group whose progress has run out returns to state 43; the
                    // camera is reset only when the opposing group also has no active member.
                    changeState(null, 43, "player_fixes.h", 5220);
                    Scene.notifyState(this, 0, 43);
                    Scene.f_currentUnit = Scene.f_mainUnit;
                    Scene.f_scrollX = 0;
                    Scene.f_scrollY = 0;
                    f_group.f_activeIndex = -1;
                    if (f_group.f_opponent.f_activeIndex == -1) {
                        Scene.resetCamera();
                    }
                    Scene.endEvent("player_fixes.h", 5261);
                    return;
                }
                // Otherwise the sequence keeps updating, including for finished groups whose actor
                // is another unit.
                updateSequence();
                return;
            case 69:
                updateIdle();
                return;
            case 70:
                updateIdle();
                return;
            case 71:
                tickTimer(35);
                applyMovement();
                if (f_timer <= 0) {
                    // The result animation follows the score comparison; a win always picks 142,
                    // and a loss or a tie picks 143 or 144, each with a random second argument.
                    if (f_group.f_score > f_group.f_opponent.f_score) {
                        playAnimation(Scene.random(142, 142), Scene.random(0, 1) == 1 ? 1 : 0);
                    } else if (f_group.f_score < f_group.f_opponent.f_score) {
                        playAnimation(Scene.random(143, 144), Scene.random(0, 1) == 1 ? 1 : 0);
                    } else if (f_group.f_score == f_group.f_opponent.f_score) {
                        playAnimation(Scene.random(0, 1) == 1 ? 143 : 144, Scene.random(0, 1) == 1 ? 1 : 0);
                    }
                    setState(38, "player_fixes.h", 5353);
                    return;
                }
                break;
            case 74:
                tickTimer(70);
                applyMovement();
                if (f_timer <= 0) {
                    finishAction();
                    // After finishAction the unit switches to state 47 and scene phase 17 only if
                    // it is the leader and is still in state 74.
                    if (f_leader == this && f_state == 74) {
                        setState(47, "player_fixes.h", 5408);
                        Scene.setPhase(17);
                        return;
                    }
                }
                break;
            case 75:
                return;
            case 76:
                return;
            case 78:
                f_delay--;
                return;
            case 79:
                tickTimer(70);
                applyMovement();
                if (f_timer <= 0) {
                    // The animation depends on side 2 against other sides and on whether this unit
                    // is the leader; the unit then enters state 47.
                    if (f_group.f_side == 2) {
                        if (this == f_leader) {
                            setAnimation(181, 0);
                        } else {
                            setAnimation(174, 0);
                        }
                    } else if (this == f_leader) {
                        setAnimation(182, 0);
                    } else {
                        setAnimation(178, 0);
                    }
                    setState(47, "player_fixes.h", 5391);
                    return;
                }
                break;
            case 83:
                {
                    int offset = 133;
                    int animation = 128;
                    // The left member mirrors the offset and animation; unlike state 62, both x
                    // and y are snapped on arrival.
                    if (f_group.f_leftIndex != -1 && this == f_record[f_group.f_leftIndex]) {
                        offset = -133;
                        animation = 129;
                    }
                    if (moveTo(f_meetX - offset, f_meetY, 222, 39)) {
                        stopMoving();
                        f_x = f_meetX - offset;
                        f_y = f_meetY;
                        setIdleAnimation(animation);
                        setState(82, "player_fixes.h", 4896);
                        return;
                    }
                    break;
                }
            case 85:
                // A unit in the leader's group trails 4440 below the leader in y; otherwise it
                // drops to state 3, which returns it to its slot.
                if (f_leader != null && f_leader.f_group == f_group) {
                    moveTo(f_leader.f_x, f_leader.f_y - 4440, 888, 1);
                    return;
                }
                setState(3, "player_fixes.h", 4010);
                return;
            case 86:
                // On arrival x stays fixed and the next y is 128320 when the goal distance is
                // below 8880, otherwise 150229.
                if (moveTo(f_moveX, f_moveY, 888, 128)) {
                    f_moveX = f_x;
                    if (Scene.distanceToGoal(f_y, f_group) < 8880) {
                        f_moveY = 128320;
                        return;
                    }
                    f_moveY = 150229;
                    return;
                }
                break;
            case 87:
                if (moveTo(f_moveX, f_moveY, 888, 256)) {
                    return;
                }
                // Only the leader, once its move has not finished, cycles the active unit, and
                // only after Scene.f_activateMisc has passed.
                if (this != f_leader) {
                    return;
                }
                if ((int) Scene.f_gameTicks > Scene.f_activateMisc) {
                    // 在首尾之间来回切换当前单位
                    if (Scene.f_direction) {
                        // With head 1 and guard 5 the index rises to 5, flips, falls to 1 and
                        // flips again, so it stays between head and guard.
                        Scene.f_activeUnit--;
                        if (Scene.f_activeUnit - 1 < Scene.f_headUnit) {
                            Scene.f_direction = false;
                        }
                    } else {
                        Scene.f_activeUnit++;
                        if (Scene.f_activeUnit + 1 > Scene.f_guardUnit) {
                            Scene.f_direction = true;
                        }
                    }
                    Unit unit = f_record[Scene.f_activeUnit];
                    f_cameraTarget = unit;
                    f_lastFocus = unit;
                    f_highlight = unit;
                    f_spotlight = unit;
                    showAlertMenu();
                    // The next switch comes 2000 ticks later.
                    Scene.f_activateMisc = (int) Scene.f_gameTicks + 2000;
                    return;
                }
                break;
            case 88:
                f_waiting = false;
                if (moveTo(f_moveX, f_moveY, 888, 256)) {
                    // On arrival the unit heads for -29629 when right of 1451 and for 32531
                    // otherwise, keeping its y, so it paces back and forth.
                    if (f_x > 1451) {
                        f_moveX = -29629;
                    } else {
                        f_moveX = 32531;
                    }
                    f_moveY = f_y;
                }
                break;
            case 91:
                return;
            case 92:
                if (moveTo(f_moveX, f_moveY, 532, 41)) {
                    stopMoving();
                    setPose(0, "player_fixes.h", 3950);
                    applyMovement();
                    // Scene.random(1, 1) always yields 1 here before the unit enters state 47.
                    playAnimation(Scene.random(1, 1), 0);
                    setState(47, "player_fixes.h", 3953);
                    return;
                }
                break;
            case 93:
                tickTimer(35);
                applyMovement();
                if (f_timer <= 0) {
                    return;
                }
                break;
            case 94:
                tickTimer(35);
                // Once expired, the timer is clamped to 0 and the animation is set again on every
                // tick, leader 181, others 174.
                if (f_timer <= 0) {
                    f_timer = 0;
                    if (this == f_leader) {
                        setAnimation(181, 0);
                    } else {
                        setAnimation(174, 0);
                    }
                }
                applyMovement();
                return;
            case 95:
                // Tolerance 0 requires an exact arrival before this state returns early.
                if (moveTo(f_moveX, f_moveY, 0, 3)) {
                    return;
                }
                break;
            case 96:
                // A positive timer is cleared and finishAction runs once.
                if (f_timer > 0) {
                    f_timer = 0;
                    finishAction();
                    return;
                }
                break;
            case 97:
                if (f_leader == null) {
                    return;
                }
                // States 97 and 98 both call onReachLeader: 97 moves to within 532 of the leader,
                // and 98 only waits until the distance is 2042 or less.
                if (moveTo(f_leader.f_x, f_leader.f_y, 532, 3)) {
                    onReachLeader();
                    return;
                }
                break;
            case 98:
                if (f_leader != null && Scene.distance((FObject) this, (FObject) f_leader) <= 2042) {
                    onReachLeader();
                    return;
                }
                break;
            case 102:
                {
                    // While another side is active the unit walks toward 3072 right of the main
                    // unit at the squad depth and speed, returning to state 7 when its side
                    // becomes active.
                    if (Squad.f_activeTeam == f_group.f_side) {
                        setState(7, "player_fixes.h", 3916);
                        return;
                    }
                    int x = Scene.f_mainUnit.f_x + 3072;
                    int y = Scene.f_mainUnit.f_y + f_group.dirOffset(Squad.f_depth);
                    setSpeed(Squad.f_speed, true);
                    applyMovement();
                    moveTo(x, y, 0, 527);
                    return;
                }
            default:
                break;
        }
    }
}
