/**
 * Unit keeps each unit's movement, targeting and attack state, while its many static fields form
 * one targeting context that all units share: the current target, the chooser, its two helpers and
 * the best claimant. Control enters through onEvent into resolveTarget, which ranks this unit
 * against the chooser around the shared target by distance and a vote, then acts or falls back to
 * updateMovement. tryAttack resets squad sequence state, rolls a chance, and then either begins a
 * squad action or plays the attack animation and may link the target and start a timed sequence.
 * canReach briefly changes the other unit's velocity in place.
 */
public final class Unit extends SoundEvent {
    public int stateCode;
    public static int sharedIndex;
    public static int sharedCount;
    public static boolean sharedFlag;
    public static int sharedMode;
    public static int sharedLimit;
    public static int sharedOffset;
    public static int sharedTimer;
    public static Unit chooseTargetUnit = null;
    public static Unit chaseActor = null;
    public int state2 = 0;
    public static Unit activeUnit = null;
    public static Unit playerUnit = null;
    public static byte[] sharedBuffer = new byte[15];
    public static int sharedX;
    public static int sharedY;
    public static int sharedStep;
    public static int sharedDelay;
    public static int sharedPhase;
    public static boolean alwaysAct;
    public int actionState;
    public static byte[] sharedData;
    public static int[][] sharedTable;
    public static int[][] sharedGrid;
    public static int[] sharedSlots = new int[6];
    public static boolean sharedEnabled;
    public static boolean sharedLocked;
    public int rowIndex;
    public int columnIndex;
    public boolean active;
    public int targetIndex;
    public int slotValue;
    public int homeX;
    public int exchangeLimit;
    public int cooldown;
    public int offsetX;
    public int offsetY;
    public static int sharedWidth;
    public static int sharedHeight;
    public static int sharedLeft;
    public static int sharedTop;
    public boolean selected;
    public static boolean ignoreDirection;
    public static boolean canFlee;
    public static boolean canRush;
    public static boolean canHold;
    public int[] actionStats = new int[3];
    public static int mode;
    public int level = 100;
    public boolean locked = false;
    public static Unit[] units = null;
    public static Unit target = null;
    public static Unit focusPlayer = null;
    public static Unit aiTarget = null;
    public int actionTimer;
    public static int successChance = 0;
    public Squad team = null;
    public int markerIndex;
    public static int stepSize = 1;
    public static Unit bestTarget = null;
    public static Unit[] nodeArray = null;
    public int nodeIndex;
    public int velocityX;
    public int velocityY;
    public static Unit anchor = null;

    public final void updateMovement() {
        // With a positive mode but no target, the unit only gets state 81 and does nothing else
        // this call.
        if (Unit.mode > 0 && Unit.target == null) {
            this.setStateDelayed(81, "player_fixes.h", 2792);
            return;
        }
        // The unit steers itself only while its team's pose table is the idle pose; otherwise
        // act() drives it. Inside, the checks are in priority order and each one returns.
        if (this.team.poseTable == Squad.idlePose) {
            // With no target, when this unit is the focus player and flag 22 is clear, it walks
            // toward the game's target point.
            if (Unit.target == null && Unit.focusPlayer == this && (!Game.isFlagSet(22))) {
                this.tryMoveWithLimit(Game.targetX, Game.targetY, 0, 2);
                return;
            }
            // The target unit itself moves under AI control, except when it is on the user's team.
            if (this == Unit.target) {
                if (Game.userUnit.team == this.team) {
                    return;
                }
                this.updateAi();
                return;
            }
            // A target whose lastTick is 20 or 22 sends this unit toward its own team side.
            if (Unit.target != null && (Unit.target.lastTick == 20 || Unit.target.lastTick == 22)) {
                this.moveTo(this.team.side, "player_fixes.h", 2825);
                return;
            }
            if (this == Unit.anchor) {
                this.tryMoveDefault(Game.targetX, Game.targetY);
                return;
            }
            // Clamps offsetX into a band: at or below -29629 it becomes -27853, at or above 32531
            // it becomes 30755, so -30000 turns into -27853.
            if (this.offsetX <= -29629) {
                this.offsetX = -27853;
            } else if (this.offsetX >= 32531) {
                this.offsetX = 30755;
            }
            // The approach range is 8, widened to 12 while a squad phase runs with a nonzero
            // blend.
            int range = 8;
            if (Squad.phase > 0 && Squad.blend != 0) {
                range = 12;
            }
            // Health and turning apply only when the slow move reports true under that same phase
            // condition; moveAndTurn gets true when the squad's teamSide differs from this team's
            // side.
            if (this.tryMoveSlow(this.offsetX, this.offsetY, range) && Squad.phase > 0 && Squad.blend != 0) {
                this.setHealth(Squad.blend, true);
                this.moveAndTurn(Squad.teamSide, Squad.teamSide != this.team.side);
            }
        } else {
            this.act();
        }
    }

    /**
     * Indexes the static units array at the partner team's baseIndex plus homeX, so units must be
     * filled and that sum must be in range.
     */
    public final Unit getSlot() {
        return Unit.units[this.team.partner.baseIndex + this.homeX];
    }

    /**
     * loopCount 0 to 6 maps to animations 37 to 39, and 4 to 6 use variant 1; for example 3 gives
     * 37/0 and 5 gives 38/1, while any other value falls back to 39/0.
     */
    public final void setStanceAnim() {
        int anim, variant;
        switch (this.loopCount) {
            case 0:
                anim = 39;
                variant = 0;
                break;
            case 1:
                anim = 38;
                variant = 0;
                break;
            case 2:
                anim = 38;
                variant = 0;
                break;
            case 3:
                anim = 37;
                variant = 0;
                break;
            case 4:
                anim = 38;
                variant = 1;
                break;
            case 5:
                anim = 38;
                variant = 1;
                break;
            case 6:
                anim = 39;
                variant = 1;
                break;
            default:
                anim = 39;
                variant = 0;
                break;
        }
        this.playAnim(anim, variant);
    }

    public final void setAttackAnim() {
        // Requires Unit.target to be non-null; stores the vector from this unit to the target,
        // scaled by actionTimer, as velocity, then turns toward the target.
        Game.computeVector(this.sortX, this.sortY, Unit.target.sortX, Unit.target.sortY, this.actionTimer);
        this.velocityX = Game.vectorX;
        this.velocityY = Game.vectorY;
        int result = Game.directionBetween(this, Unit.target);
        this.applyEvent(result, "player_fixes.h", 2923);
        int anim;
        int variant;
        // A reachable target picks animations 31 to 33 and an unreachable one picks 44 to 48; for
        // example loopCount 3 unreachable gives 44 variant 0.
        switch (this.loopCount) {
            case 0:
                anim = this.canReach(Unit.target) ? 33 : 47;
                variant = 0;
                break;
            case 1:
                anim = this.canReach(Unit.target) ? 32 : 46;
                variant = 0;
                break;
            case 2:
                anim = this.canReach(Unit.target) ? 32 : 45;
                variant = 0;
                break;
            case 3:
                anim = this.canReach(Unit.target) ? 31 : 44;
                variant = 0;
                break;
            case 4:
                anim = this.canReach(Unit.target) ? 32 : 45;
                variant = 1;
                break;
            case 5:
                anim = this.canReach(Unit.target) ? 32 : 46;
                variant = 1;
                break;
            case 6:
                anim = this.canReach(Unit.target) ? 33 : 47;
                variant = 1;
                break;
            default:
                anim = this.canReach(Unit.target) ? 33 : 48;
                variant = 0;
                break;
        }
        // Both flags are cleared on every call, so they describe only the latest setup: rush
        // whenever the target is not reachable, and flee as well for loopCount 0, 6 or 7.
        Unit.canFlee = false;
        Unit.canRush = false;
        if (!this.canReach(Unit.target)) {
            Unit.canRush = true;
            if (this.loopCount == 0 || this.loopCount == 6 || this.loopCount == 7) {
                Unit.canFlee = true;
            }
        }
        this.playAnim(anim, variant);
    }

    public final void claimTarget() {
        // lastTick 5, 41 or 90 leaves everything unchanged.
        if (this.lastTick == 5 || this.lastTick == 41) {
        } else if (this.lastTick == 90) {
        } else {
            // The do/while(false) is a block that can return early; canHold is cleared before any
            // check. The claim needs a target that is not the AI target and a unit that is not
            // already bestTarget.
            do {
                Unit.canHold = false;
                if (Unit.target == null) {
                    return;
                }
                if (Unit.aiTarget != null && Unit.aiTarget == Unit.target) {
                    return;
                }
                if (Unit.bestTarget == this) {
                    return;
                }
                Unit.bestTarget = this;
            } while (false);
            this.tryAttack(false);
        }
    }

    // Tests the side with the unit's velocity rotated by 90 degrees, then restores it.
    public final boolean canReach(Unit unit) {
        // Rotates (x, y) to (-y, x); velocity (3, 1) becomes (-1, 3) for sideOf and is restored
        // before return. The result is true when sideOf gives zero or more.
        int savedX = unit.velocityX;
        int savedY = unit.velocityY;
        unit.velocityX = -savedY;
        unit.velocityY = savedX;
        int result = this.sideOf(unit);
        unit.velocityX = savedX;
        unit.velocityY = savedY;
        return result >= 0;
    }

    public final void onEvent(String name, int param) {
        // The name and param are ignored; every event re-runs target resolution.
        this.resolveTarget();
    }

    public final void resolveTarget() {
        int dist;
        int dist2;
        // Any positive cooldown skips the whole update, movement included.
        if (this.cooldown > 0) {
            return;
        }
        this.setStateDelayed(4, "player_fixes.h", 3289);
        // While the squad is paused, or for the user's team, only plain movement runs.
        if (Squad.pauseState > 0) {
            this.updateMovement();
            return;
        }
        if (this.team == Game.userUnit.team) {
            this.updateMovement();
            return;
        }
        if (Unit.target != null) {
            dist = Game.distance((SoundEvent) Unit.target, (SoundEvent) this);
            // The sitting chooser acts by distance at once while the target's lastTick is not 1
            // and no sequence or phase is running.
            if (this == Unit.chooseTargetUnit && Unit.target.lastTick != 1
                    && Squad.sequenceState == 0 && Squad.phase == 0) {
                this.updateByDistance(dist);
                return;
            }
            // With no chooser yet, the target's slot unit becomes chooser and its helpers come
            // from nodeArray: the next two at index 0 or 15, the previous two at 14 or the last
            // index, otherwise one on each side (index 7 gives 6 and 8).
            if (Unit.chooseTargetUnit == null) {
                Unit.chooseTargetUnit = Unit.target.getSlot();
                if (Unit.chooseTargetUnit.nodeIndex == 0 || Unit.chooseTargetUnit.nodeIndex == 15) {
                    Unit.activeUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex + 1];
                    Unit.playerUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex + 2];
                } else if (Unit.chooseTargetUnit.nodeIndex == 14 || Unit.chooseTargetUnit.nodeIndex == Unit.nodeArray.length - 1) {
                    Unit.activeUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex - 1];
                    Unit.playerUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex - 2];
                } else {
                    Unit.activeUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex - 1];
                    Unit.playerUnit = Unit.nodeArray[Unit.chooseTargetUnit.nodeIndex + 1];
                }
                if (Squad.phase == 0 && Squad.sequenceState == 0) {
                    this.attack(Unit.target);
                }
            }
            if (Unit.chooseTargetUnit == null || Unit.target == null) {
                return;
            }
            int dist3 = Game.distance((SoundEvent) Unit.chooseTargetUnit, (SoundEvent) Unit.target);
            dist2 = Game.distance((SoundEvent) Unit.target, (SoundEvent) Unit.activeUnit);
            int dist4 = Game.distance((SoundEvent) Unit.target, (SoundEvent) Unit.playerUnit);
            // A unit nearer the target than activeUnit takes that role and pushes the old one down
            // to playerUnit; a unit nearer than playerUnit only takes playerUnit if it holds
            // neither role.
            if (dist < dist2) {
                if (Unit.activeUnit != this) {
                    Unit.playerUnit = Unit.activeUnit;
                    Unit.activeUnit = this;
                }
            } else if (dist < dist4) {
                if (Unit.playerUnit != this) {
                    if (Unit.activeUnit != this) {
                        Unit.playerUnit = this;
                    }
                }
            }
            // When far (over 799) or a phase or sequence is active, a vote decides whether this
            // unit replaces the chooser.
            if (dist > 799 || Squad.phase != 0 || Squad.sequenceState != 0) {
                int votes = 0;
                // Example: this reaches (+1), the chooser does not, and dist3 is over 2042 with a
                // side-2 target below 70181 (+255); dist3 over 5*dist/4 (+1) and dist at most
                // dist3 (+1) give 258. A reachable chooser gives -1 instead.
                if (this.canReach(Unit.target)) {
                    votes++;
                }
                if (Unit.chooseTargetUnit.canReach(Unit.target)) {
                    votes--;
                } else {
                    if (votes > 0 && dist3 > 2042) {
                        if (Unit.target.team.side == 2) {
                            if (Unit.target.sortY < 70181) {
                                votes += 255;
                            }
                        } else {
                            if (Unit.target.sortY > 130693) {
                                votes += 255;
                            }
                        }
                    }
                    if (dist3 > 5 * dist / 4) {
                        votes++;
                    }
                }
                if (dist <= dist3) {
                    ++votes;
                } else {
                    --votes;
                }
                // A positive vote rotates the roles: the chooser becomes activeUnit, activeUnit
                // becomes playerUnit, and this unit becomes chooser.
                if (votes > 0) {
                    Unit.playerUnit = Unit.activeUnit;
                    Unit.activeUnit = Unit.chooseTargetUnit;
                    Unit.chooseTargetUnit = this;
                }
                if (Squad.sequenceState == 0 && Squad.phase == 0 && this == Unit.chooseTargetUnit && Unit.target.lastTick == 3) {
                    this.updateByDistance(dist);
                    return;
                }
            } else {
                // Close with no phase or sequence: this unit takes the chooser role outright,
                // clears cooldown and exchangeLimit, and sends event 24 with no interval.
                Unit.chooseTargetUnit = this;
                this.cooldown = 0;
                this.exchangeLimit = -1;
                if (this.state2 == 5) {
                    this.setStateWithSource(0, "player_fixes.h", 3420);
                }
                this.handleEvent(null, 24, "player_fixes.h", 3421);
                return;
            }
        }
        // A chase actor that is not the chooser resets its targeting before moving.
        if (this == Unit.chaseActor && this != Unit.chooseTargetUnit) {
            this.resetTargeting();
        }
        this.updateMovement();
    }

    /**
     * Works in three bands: up to 799 it takes the chooser role, 800 to 2042 sends event 24 with a
     * 150/50 interval, and above 2042 it attacks; 1500 falls in the middle band.
     */
    private void updateByDistance(int distance) {
        if (distance > 799) {
            if (distance <= 2042) {
                this.cooldown = 0;

                this.exchangeLimit = -1;

                this.handleEvent(Game.makeInterval(150, 50), 24, "player_fixes.h", 3560);
            } else this.attack(Unit.target);
        } else {
            Unit.chooseTargetUnit = this;
            this.cooldown = 0;
            this.exchangeLimit = -1;
            if (this.state2 == 5) {
                this.setStateWithSource(0, "player_fixes.h", 3540);
            }
            this.handleEvent(null, 24, "player_fixes.h", 3541);
        }
    }

    public final boolean isFacingOpposite(Unit other) {
        // True only for the loopCount pair 2 and 6, in either order.
        return this.loopCount == 2 && other.loopCount == 6 || this.loopCount == 6 && other.loopCount == 2;
    }

    public final boolean isDeep() {
        return this.isDeepWithMargin(0);
    }

    // Whether the unit stands beyond its side's line, shifted by the given margin.
    public final boolean isDeepWithMargin(int margin) {
        // Side 2 is deep below 50645 - margin and other sides above 150229 + margin, so a positive
        // margin makes both harder; with margin 100, side 2 needs sortY below 50545.
        if (this.team.side == 2) {
            if (this.sortY < 50645 - margin) {
                return true;
            }
        } else if (this.sortY > 150229 + margin) {
            return true;
        }
        return false;
    }

    public final void tryAttack(boolean force) {
        // Flag 25 blocks the attempt before any shared state is reset.
        if (Game.isFlagSet(25)) {
            return;
        }
        Squad.pendingAction = 0;
        Squad.sequenceState = 0;
        this.team.partner.actionCounter = 0;
        this.team.actionCounter = 0;
        Game.sequenceCounter = 0;
        Squad.phase = 0;
        Unit.canFlee = false;
        int dist;
        int chanceA;
        int chanceB;
        // Within 799 both chances are 100. Otherwise chanceA is min(100, 135 - dist*100/2042) with
        // integer division, so 1021 gives 85 and 2042 gives 35, and chanceB is attribute 4.
        if ((dist = Game.distance((SoundEvent) this, (SoundEvent) Unit.target)) <= 799) {
            chanceA = 100;
            chanceB = 100;
        } else {
            chanceA = Math.min(100, 100 - dist * 100 / 2042 + 35);
            chanceB = this.getAttribute(4);
        }
        // The roll succeeds when a random value is at most the halved sum, for example (85+60)>>1
        // = 72; outside chance mode it always succeeds.
        int roll = Game.randomBetween(0, 100) <= (chanceA + chanceB) >> 1 ? 1 : 0;
        if (!Game.isChanceMode()) {
            roll = 1;
        }
        // A direct squad action needs: no hold, a successful roll for the user's unit, rules 6 and
        // 8 off, not deep, and both facing-opposite and a lower actionTimer than the target, each
        // of which alwaysAct or force can waive.
        if (!Unit.canHold && (this != Game.userUnit || roll != 0) && !Game.isRuleEnabled(6) && !Game.isRuleEnabled(8)
                && (this.isFacingOpposite(Unit.target) || Unit.alwaysAct || force) && !this.isDeep()
                && (this.actionTimer < Unit.target.actionTimer || Unit.alwaysAct || force)) {
            this.team.attemptCount++;
            this.actionStats[2]++;
            Squad.beginAction(this, Unit.target);
            return;
        }
        this.setAttackAnim();
        this.setStateDelayed(5, "player_fixes.h", 3719);
        // Reach is 1465 for the user's unit and 799 for others, and widens to 1687 for either when
        // the target is not reachable.
        int reach = this == Game.userUnit ? 1465 : 799;
        if (!this.canReach(Unit.target)) {
            reach = 1687;
        }
        if (Game.randomBetween(1, 100) <= Unit.successChance && (this != Game.userUnit || roll != 0) && dist <= reach
                && Unit.target != null && Unit.target.lastTick != 1) {
            // In match mode 3, a positive check returns with the attack state already set and
            // cooldown unchanged.
            if (Game.matchMode == 3 && Game.checkMatchMode()) {
                return;
            }
            if (!this.canReach(Unit.target)) {
                // An unreachable target facing opposite has its velocity and position copied into
                // the game event fields before event 136 fires.
                if (this.loopCount == 2 && Unit.target.loopCount == 6 || this.loopCount == 6 && Unit.target.loopCount == 2) {
                    Game.eventKind = 1;
                    Game.eventActive = 1;
                    Game.eventVelocityX = Unit.target.velocityX;
                    Game.eventVelocityY = Unit.target.velocityY;
                    Game.eventX = Unit.target.sortX;
                    Game.eventY = Unit.target.sortY;
                    Game.triggerEvent(136);
                }
            } else {
                Game.eventKind = 4;
            }
            // Outside -25189..28091 on x the unit faces its own side if reachable, otherwise the
            // partner side, then resets its position.
            if (this.sortX < -25189 || this.sortX > 28091) {
                if (this.canReach(Unit.target)) {
                    this.applyEvent(this.team.side, "player_fixes.h", 3775);
                } else {
                    this.applyEvent(this.team.partner.side, "player_fixes.h", 3777);
                }
                this.resetPosition();
            }
            // Success sets cooldown 90, so resolveTarget returns early while it stays positive,
            // and sequenceState 1 pushes later resolutions into the voting branch.
            this.targetIndex = -1;
            this.cooldown = 90;
            Unit.target.linkTo(this, 0, "player_fixes.h", 3787);
            Game.scheduleTimer(240, "player_fixes.h", 3789);
            Squad.sequenceState = 1;
            this.team.attemptCount++;
            this.actionStats[2]++;
            return;
        }
        // On failure, bestTarget is cleared so claimTarget can claim again, with a short cooldown
        // of 6.
        this.targetIndex = -1;
        Unit.bestTarget = null;
        this.cooldown = 6;
        if (this.team == Game.userUnit.team) {
            Game.scheduleTimer(240, "player_fixes.h", 3811);
        }
    }

    public final void turnToGoal() {
        // Runs only with no cooldown, and is skipped for a unit that is both its team's lead and
        // the target.
        if (this.cooldown <= 0 && (this != this.team.leadUnit || this != Unit.target)) {
            this.setStateDelayed(3, "player_fixes.h", 3833);
            if (Unit.target != this) {
                // Areas 5 and 6 match both tests, so they receive state 28 and then 27.
                if (this.areaIndex < 8 || this.areaIndex == 14) {
                    this.setStateDelayed(28, "player_fixes.h", 3838);
                }
                if (this.areaIndex == 5 || this.areaIndex == 6) {
                    this.setStateDelayed(27, "player_fixes.h", 3841);
                }
            }
            // The user's own target unit, within its side's half of loopCount (side 2 up to 4,
            // side 6 from 4), moves by loopCount: 0 maps to 1 or 7, 4 to 3 or 5, and other values
            // pass through.
            if (Unit.target == this && Unit.target == Game.userUnit && !Unit.ignoreDirection
                    && (this.team.side != 2 || this.loopCount <= 4) && (this.team.side != 6 || this.loopCount >= 4)) {
                if (this.loopCount == 0) {
                    if (this.team.side == 2) {
                        this.moveTo(1, "player_fixes.h", 3856);
                        return;
                    }
                    this.moveTo(7, "player_fixes.h", 3858);
                    return;
                }
                if (this.loopCount == 4) {
                    if (this.team.side == 2) {
                        this.moveTo(3, "player_fixes.h", 3863);
                        return;
                    }
                    this.moveTo(5, "player_fixes.h", 3865);
                    return;
                }
                this.moveTo(this.loopCount, "player_fixes.h", 3870);
                return;
            }
            // ignoreDirection lasts for one call; otherwise the unit turns toward its team side.
            Unit.ignoreDirection = false;
            this.moveTo(this.team.side, "player_fixes.h", 3849);
        }
    }
}
