/**
 * Holds one player's state and the routines that move it to formation spots, dribble, mark
 * opponents and choose attacking actions, with many static fields acting as match-wide state
 * shared by every unit (ball holder, pass receiver, chaser, last toucher, designated defender).
 * Formation code picks an anchor unit, and updateFormationTarget writes a spot into
 * Game.targetX/targetY, which runTo or approach then chase call by call until arrival is reported.
 * Positional helpers compare team.attackDirection with 2 or 6 so one routine serves both ends of
 * the pitch. AI routines read the shared statics, schedule orders and change aiState only through
 * setAiState, which keeps team.pressingCount consistent; updateAi dispatches each unit to outfield
 * or defensive logic.
 */
public final class Unit extends SoundEvent {
    /**
     * Unit the formation spot is measured from; null means this unit has no spot and
     * updateFormationTarget falls back to setMode(3).
     */
    public Unit anchor;
    public int formationRow;
    public int formationColumn;
    public static int globalCounter;
    /**
     * Shared by all units: stepFormation derives column as formationStep % 3 and row as
     * formationStep / 3, so step 4 gives row 1, column 1, and any unit's arrival advances it for
     * everyone.
     */
    public static int formationStep = 0;
    public static int globalTimer;
    public static int globalStep;
    public static int globalPhase;
    public static boolean restartAttack;
    public static int opponentMaxX;
    public static int opponentMinX;
    public static int occupiedCount;
    public static int excludedCount;
    public static Unit closestDefender = null;
    public static Unit secondDefender = null;
    /**
     * Change only through setAiState so the team's count of units in state 5 stays correct.
     */
    public int aiState = 0;
    public static int defenderCount = 0;
    public int aiTarget;
    public static Unit coverUnit = null;
    public static Unit supportUnit = null;
    public static Unit designatedDefender = null;
    public static byte[] slotOrder = new byte[15];
    public static byte[] slotFlags = new byte[15];
    public static int attackMode;
    public static int attackPhase;
    public static int attackTimer;
    public static int attackStep;
    public static int attackCount;
    public static int attackDelay;
    public static int supportMode;
    public static int supportTimer;
    public static int supportStep;
    public static int supportCount;
    public static boolean supportActive;
    public int energy;
    public static int lineLimitLow;
    public static int lineLimitHigh;
    public static byte[] slotTable;
    public static int[][] zoneGrid;
    public static int[][] zoneWeights;
    public static int[] roleCounts = new int[6];
    public static boolean pendingKickoff;
    public static boolean pendingRestart;
    public int homeX;
    public int homeY;
    public boolean ready;
    public int stepCount;
    public Unit markedUnit;
    public int destX;
    public int destY;
    public int lastX;
    public int lastY;
    public int inactiveTimer;
    public int waitTimer;
    public int turnTimer;
    public int kickTimer;
    public static int zoneMinX;
    public static int zoneMaxX;
    public static int zoneMinY;
    public static int zoneMaxY;
    public static int zoneCenterX;
    public static int zoneCenterY;
    public int holdTime;
    public boolean onBall;
    public static int pressTimer;
    public static boolean pressActive;
    public static boolean holdLine;
    public static boolean trapActive;
    public static boolean counterActive;
    public int[] recentStates = new int[3];
    public static Unit focusUnit;
    public static int markX;
    public static int markY;
    public static int coverX;
    public static int coverY;
    public static int spaceX;
    public static int spaceY;
    public byte flags = 0;
    public int touchCount = 0;
    public int fitness = 100;
    public boolean injured = false;
    /**
     * All players of both teams, indexed as team.baseIndex + slot with 15 slots per team, as the
     * loops here read them.
     */
    public static Unit[] units = null;
    /**
     * Set by chooseAttackAction to the unit choosing; many routines fall back to it as an anchor
     * or test its team.
     */
    public static Unit ballHolder = null;
    public static Unit passReceiver = null;
    public static Unit pendingReceiver = null;
    public int prevX;
    public int prevY;
    public int prevSpeed;
    public int speed;
    public int actionTimer;
    public int speedBonus;
    public static int matchClock = 0;
    public Team team = null;
    public static Asset primaryAsset = null;
    public static Asset secondaryAsset = null;
    public static Asset overlayAsset = null;
    public static Asset iconAsset = null;
    public int animId;
    public int animSpeed;
    public int animFrame;
    public int animFlags;
    public int nextAnimId;
    public int nextAnimSpeed;
    public int animTimer;
    public int nextAnimFlags;
    public static int globalScale = 1;
    public static Unit reservedUnit = null;
    public static Unit[] lineup = null;
    public int turnRate;
    public int dirX;
    public int dirY;
    public int maxSpeed;
    public int minSpeed;
    public int accel;
    public int decel;
    public static Unit ballChaser = null;
    public static int commandCount = 0;
    public static String lastSource = null;
    public static boolean traceEnabled;
    public int commandId;
    public static Unit lastPasser = null;
    public static Unit lastReceiver = null;
    public static boolean passPending = false;
    public static int passTimer = 0;
    public static int passTargetIndex = -1;
    public static boolean shotPending = false;
    public static Unit shooter;
    public static boolean shotTaken;
    public static int shotTimer;
    public static boolean freeKickPending = false;
    public static int freeKickTimer = 0;
    public int kickPower;
    public int kickAngle;
    public static int restartX;
    public static int restartY;
    public static Unit restartTaker = null;
    public static Unit restartReceiver = null;
    public static Unit lastToucher = null;
    public static int restartTimer;
    public static final int FIXED_BASE = Game.toFixed(Game.toFixed(1)) / (Game.toFixed(5) >> 2);

    // Stat value, shifted by the player's condition for stats 1 to 10
    public final int getAdjustedStat(int statId) {
        // Rows for the team with a non-zero baseIndex start 20 entries further into Game's stat
        // and condition tables.
        int tableOffset = 0;
        if (team.baseIndex != 0) {
            tableOffset = 20;
        }
        int value = Game.getStat(tableOffset + slot, statId);
        // Only stats 1 to 10 react to condition, with integer truncation: a value of 80 becomes 86
        // at condition 0, 82 at 1, 78 at 3 and 74 at 4; condition 2 or any other code leaves it
        // unchanged.
        if (statId >= 1 && statId <= 10) {
            switch (Game.getCondition(tableOffset + slot)) {
                case 0:
                    value += value * 8 / 100;
                    break;
                case 1:
                    value += value * 3 / 100;
                    break;
                case 3:
                    value -= value * 3 / 100;
                    break;
                case 4:
                    value -= value * 8 / 100;
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Only value decides the result: 100 or less gives true, 101 or more false, whatever kind and
     * strict are.
     */
    public final boolean isWithinLimit(int kind, int value, boolean strict) {
        int first = 0;
        int second = 0;
        if (100 >= value) {
            return true;
        }
        return false;
    }

    /**
     * Integer mean of the raw stats 1 to 10, without the condition shift of getAdjustedStat;
     * playerIndex is the full table index, so callers add any team offset themselves.
     */
    public static final int averageRating(int playerIndex) {
        int total = 0;
        for (int statId = 1; statId <= 10; statId++) {
            total += Game.getStat(playerIndex, statId);
        }
        return total / 10;
    }

    /**
     * Blends condition-adjusted stats into one rating per category; categories 6, 7 and any value
     * besides 0 to 5 and 8 return 0.
     */
    public final int getSkillRating(int category) {
        int rating = 0;
        int bonus = 0;
        int statEleven = getAdjustedStat(11);
        int statTwelve = getAdjustedStat(12);
        int statOne = getAdjustedStat(1);
        int statTwo = getAdjustedStat(2);
        int statSix = getAdjustedStat(6);
        int statSeven = getAdjustedStat(7);
        int statEight = getAdjustedStat(8);
        int statThree = getAdjustedStat(3);
        int penalty = 0;
        int extra = 0;
        if (category == 0) {
            // statTwelve is a divisor here and must be non-zero. Example: stat 11 of 150 and stat
            // 12 of 100 give 256 - 12800/100 = 128, so balance is 100; stat 11 of 200 gives ratio
            // 0 and balance 100 - 128*100/256 = 50.
            int ratio = 256 - ((statEleven - 100) << 8) / statTwelve;
            if (ratio > 128) {
                ratio = 128;
            }
            // ratio is capped at 128 so balance never exceeds 100, and a large stat 11 can push
            // ratio far negative, hence the floor at 0.
            int balance = 100 - (128 - ratio) * 100 / 256;
            if (balance < 0) {
                balance = 0;
            }
            // Weights 5:3:1 over 9, with stat 12 scaled by 100/110 and stat 11 by 100/185 before
            // weighting.
            rating = (5 * (statTwelve * 100 / 110) + 3 * (statEleven * 100 / 185) + 1 * balance) / 9;
        } else if (category == 1) {
            rating = (1 * statOne + 1 * statSix) / 2;
        } else if (category == 2) {
            rating = (1 * statOne + 1 * statSeven) / 2;
        } else if (category == 3) {
            // Stat 12 is limited to 100 before being averaged with stat 6.
            int capped = statTwelve * 100 / 100;
            if (capped > 100) {
                capped = 100;
            }
            rating = (1 * capped + 1 * statSix) / 2;
        } else if (category == 4) {
            rating = (1 * statTwo + 1 * statSix) / 2;
        } else if (category == 5) {
            rating = (4 * statEight + 2 * statThree + 1 * statOne) / 7;
        } else if (category == 8) {
            rating = (2 * statOne + 1 * statThree) / 3;
        }
        return rating;
    }

    // Places the unit on its formation spot during the setup phase
    public final void setupFormation() {
        if (team.phase != Team.setupPhase) {
            return;
        }
        // Slots 0 to 2 fill row 0 columns 0 to 2, slots 3 and 4 row 1 columns 0 and 1, slot 7 row
        // 1 column 2, slot 14 row 3 column 1, slots 5 and 6 row 0 column 1; every other slot from
        // 7 up clears its anchor and gets no spot.
        if (slot < 5) {
            if (slot < 3) {
                formationRow = 0;
                formationColumn = slot;
            } else {
                formationRow = 1;
                formationColumn = slot - 3;
            }
        } else if (slot == 7) {
            formationRow = 1;
            formationColumn = 2;
        } else if (slot == 14) {
            formationRow = 3;
            formationColumn = 1;
        } else {
            if (slot >= 7) {
                anchor = null;
                return;
            }
            formationRow = 0;
            formationColumn = 1;
        }
        setMode(27, "basic.h", 56);
        // Slots 5 and 6 anchor on the teammates in slots 12 and 11; every other placed slot
        // anchors on the current ball holder.
        if (slot == 5) {
            anchor = units[team.baseIndex + 12];
        } else if (slot == 6) {
            anchor = units[team.baseIndex + 11];
        } else {
            anchor = ballHolder;
        }
        // The target may swap the anchor for an active teammate, so the unit is placed and turned
        // only when an anchor remains.
        updateFormationTarget();
        if (anchor == null) {
            return;
        }
        posX = Game.targetX;
        posY = Game.targetY;
        setHeading(-1, "basic.h", 68);
    }

    // Computes the formation spot relative to the anchor into Game.targetX/targetY
    public final void updateFormationTarget() {
        // Slots below 6 and slot 14 refresh their anchor; slots 5 and 6 re-read their fixed
        // teammates each call.
        if (slot < 6 || slot == 14) {
            if (slot == 5) {
                anchor = units[team.baseIndex + 12];
            } else if (slot == 6) {
                anchor = units[team.baseIndex + 11];
            }
            // An anchor with inactiveTimer above zero is replaced by the first teammate among
            // ballHolder, passReceiver, ballChaser and lastToucher; if none is on this team,
            // Game.targetX/targetY keep whatever they held before.
            if (anchor != null && anchor.inactiveTimer > 0) {
                if (ballHolder != null && ballHolder.team == team) {
                    anchor = ballHolder;
                } else if (passReceiver != null && passReceiver.team == team) {
                    anchor = passReceiver;
                } else if (ballChaser != null && ballChaser.team == team) {
                    anchor = ballChaser;
                } else {
                    if (lastToucher == null || lastToucher.team != team) {
                        return;
                    }
                    anchor = lastToucher;
                }
            }
        }
        if (anchor == null) {
            setMode(3, "basic.h", 103);
            return;
        }
        // Columns sit 4440 apart around the anchor: column 0 at -6660, column 1 at -2220, column 2
        // at +2220. Rows step 7104 in the team's direction from 8880, so row 1 lies 15984 off.
        Game.targetX = anchor.posX - 6660 + formationColumn * 4440;
        Game.targetY = anchor.posY + team.directed(8880 + 7104 * formationRow);
        // x is held within -26077 to 28979; y is not bounded here.
        if (Game.targetX < -26077) {
            Game.targetX = -26077;
            return;
        }
        if (Game.targetX > 28979) {
            Game.targetX = 28979;
        }
    }

    public final void moveToFormation() {
        updateFormationTarget();
        // During a set piece the unit faces Team.setPieceSide and drops to minimum speed when its
        // y is below the anchor's while attacking in direction 2, or above it in direction 6, then
        // closes in with approach instead of runTo.
        if (Team.setPieceTimer > 0) {
            if (anchor != null) {
                face(Team.setPieceSide, true);
                if (team.attackDirection == 2 && posY < anchor.posY
                        || team.attackDirection == 6 && posY > anchor.posY) {
                    useMinSpeed();
                }
            }
            approach(Game.targetX, Game.targetY, 3);
            return;
        }
        runTo(Game.targetX, Game.targetY);
    }

    // Walks the unit through the formation spots one step at a time
    public final void stepFormation() {
        if (slot == 5) {
            anchor = units[team.baseIndex + 12];
        } else if (slot == 6) {
            anchor = units[team.baseIndex + 11];
        } else {
            anchor = ballHolder;
        }
        // True while any of the set-piece, kickoff or pause timers is still positive.
        boolean stopped = !(Team.setPieceTimer <= 0 && Team.kickoffTimer <= 0 && Game.pauseTimer <= 0);
        // During a stoppage an anchor whose action is neither 3 nor 40 is swapped for the team's
        // active unit; if that is null, the fallback chain below picks the first non-null shared
        // unit.
        if (anchor != null && stopped && (anchor.action != 3 && anchor.action != 40)) {
            anchor = team.activeUnit;
        }
        if (anchor == null) {
            if (ballHolder != null) {
                anchor = ballHolder;
            } else if (team.activeUnit != null) {
                anchor = team.activeUnit;
            } else if (passReceiver != null) {
                anchor = passReceiver;
            } else if (ballChaser != null) {
                anchor = ballChaser;
            } else if (lastToucher != null) {
                anchor = lastToucher;
            }
        }
        if (anchor == null) {
            setMode(3, "basic.h", 178);
            return;
        }
        formationColumn = formationStep % 3;
        formationRow = formationStep / 3;
        updateFormationTarget();
        boolean arrived;
        if (Team.setPieceTimer > 0) {
            useMinSpeed();
            arrived = approach(Game.targetX, Game.targetY, 3);
        } else {
            arrived = runTo(Game.targetX, Game.targetY);
        }
        // Arrival resets mode 27 and advances the shared step, so the next call targets the next
        // spot in the 3-wide grid.
        if (arrived) {
            setMode(27, "basic.h", 201);
            formationStep++;
        }
    }

    // Runs toward the point, speeding up when far and slowing down when near
    public final boolean runTo(int x, int y) {
        int dist = Game.distance(x - posX, y - posY);
        // Within 1024 counts as arrived: the unit stops, onArrived runs and true is returned;
        // every other path returns false, so callers repeat the call each tick.
        if (dist <= 1024) {
            stop();
            onArrived();
            return true;
        }
        setHeading(Game.direction(x - posX, y - posY), "basic.h", 223);
        // Beyond 14208 speed rises by 1024 per call up to maxSpeed; under 7104 it falls by 15 per
        // call down to minSpeed; in between it holds. At distance 20000 a speed of 3000 becomes
        // 4024.
        if (dist > 14208) {
            speed += 1024;
            if (speed > maxSpeed) {
                useMaxSpeed();
            }
        } else if (dist < 7104) {
            speed -= 15;
            if (speed < minSpeed) {
                useMinSpeed();
            }
        }
        updateVelocity();
        // Base animation 12 is used for the ball holder and 2 otherwise; when the current animId
        // lies in 12 to 16 or 2 to 6 the new one starts at once, any other animation is queued
        // behind it.
        int baseAnimation = ballHolder == this ? 12 : 2;
        Game.computeAnimation(baseAnimation, facing);
        if (animId >= 12 && animId <= 16 || animId >= 2 && animId <= 6) {
            startAnimation(Game.targetX, Game.targetY, animSpeed);
        } else {
            queueAnimation(Game.targetX, Game.targetY);
        }
        return false;
    }

    public final boolean dribbleToward(int x, int y) {
        return dribbleTo(x, y, 0);
    }

    public final boolean dribbleTo(int x, int y, int moveFlags) {
        boolean inRange = false;
        // In range means within 6216 on x and 710 on y while standing still or already playing
        // animation 17 or 18.
        if (Game.isWithin(x, posX, 6216) && Game.isWithin(y, posY, 710)
                && (speed == 0 || animId == 17 || animId == 18)) {
            inRange = true;
        }
        int dist = Game.distance(x - posX, y - posY);
        // A standing unit is given minSpeed first, so dribbling never sets out at zero speed;
        // unlike runTo, speed is not ramped by distance.
        if (speed == 0) {
            useMinSpeed();
        }
        if (inRange) {
            holdPosition(315);
        }
        if (dist <= 1024) {
            // Bit 4 of moveFlags keeps the unit moving through the point, yet arrival is still
            // reported as true.
            if ((moveFlags & 4) == 0) {
                stop();
                onArrived();
            }
            return true;
        }
        setHeading(Game.direction(x - posX, y - posY), "basic.h", 300);
        updateVelocity();
        if (!inRange) {
            int baseAnimation = ballHolder == this ? 12 : 2;
            Game.computeAnimation(baseAnimation, facing);
            if (animId >= 12 && animId <= 16 || animId >= 2 && animId <= 6) {
                startAnimation(Game.targetX, Game.targetY, animSpeed);
            } else {
                queueAnimation(Game.targetX, Game.targetY);
            }
        } else {
            // Close in, the unit plays animation 17 when its team attacks in direction 2 and 18
            // otherwise instead of the running set.
            queueAnimation(team.attackDirection == 2 ? 17 : 18, 0);
        }
        return false;
    }

    // Sign tells on which side of the other unit's line of movement this unit stands
    public final int sideOf(Unit other) {
        // A point one direction step ahead of other defines its line; the result is the 2D cross
        // product of that line with this unit's offset, scaled by fromFixed, and 0 means on the
        // line. For other at (0,0) with direction (0,1) the first term is 0, so the sign follows
        // posX.
        int aheadX = other.posX + other.dirX;
        int aheadY = other.posY + other.dirY;
        int lineX = other.posX - aheadX;
        int lineY = other.posY - aheadY;
        int offsetX = posX - aheadX;
        return Game.fromFixed(lineX * (posY - aheadY)) - Game.fromFixed(lineY * offsetX);
    }

    // True when the other unit lies between the two sideways offsets of this unit
    public final boolean crossesPath(Unit other, int reach) {
        int currentSpeed = this.speed;
        // Zero speed is treated as 1 so the division below cannot fail.
        if (currentSpeed == 0) {
            currentSpeed = 1;
        }
        // The step is this unit's direction turned a quarter turn, scaled so it is about reach/2
        // long when the direction vector's length equals speed.
        int scale = Game.toFixed(reach >> 1) / currentSpeed;
        int stepX = -Game.fromFixed(dirY * scale);
        int stepY = Game.fromFixed(dirX * scale);
        int savedX = this.posX;
        int savedY = this.posY;
        // This unit is shifted to each side in turn and other's sideOf is read; true needs the
        // positive side at 0 or more and the negative side below 0. Position is restored on every
        // return path.
        this.posX += stepX;
        this.posY += stepY;
        if (other.sideOf(this) < 0) {
            this.posX = savedX;
            this.posY = savedY;
            return false;
        }
        this.posX = savedX - stepX;
        this.posY = savedY - stepY;
        if (other.sideOf(this) >= 0) {
            this.posX = savedX;
            this.posY = savedY;
            return false;
        }
        this.posX = savedX;
        this.posY = savedY;
        return true;
    }

    public final void intercept(Unit other) {
        // At 799 or closer an AI unit stops pressing (state 5 back to 0) and gets order 24 without
        // a target; the player-controlled unit skips this.
        if (Game.distanceBetween(this, other) <= 799 && this != Game.controlledUnit) {
            if (aiState == 5) {
                changeAiState(0, "basic.h", 442);
            }
            issueOrder(null, 24, "basic.h", 445);
            return;
        }
        // When not goal side, the unit heads straight at other within 2042, otherwise to a point
        // 2042 back along other's team direction; flags 1042 replace 18 on the controlled unit's
        // team.
        if (!isGoalSide(other)) {
            int moveFlags = 18;
            if (team == Game.controlledUnit.team) {
                moveFlags = 1042;
            }
            if (Game.distanceBetween(this, other) <= 2042) {
                moveTo(other.posX, other.posY, 0, moveFlags);
                return;
            }
            moveTo(other.posX, other.posY - other.team.directed(2042), 0, moveFlags);
            return;
        }
        int sideX;
        int sideY;
        // The sideways direction is other's direction turned a quarter turn, to the side sideOf
        // reports.
        if (sideOf(other) >= 0) {
            sideX = -other.dirY;
            sideY = other.dirX;
        } else {
            sideX = other.dirY;
            sideY = -other.dirX;
        }
        int otherSpeed = other.speed;
        if (otherSpeed == 0) {
            otherSpeed = 1;
        }
        // The sideways vector is rescaled by this.speed / other.speed, with a zero other speed
        // treated as 1.
        int scale = Game.toFixed(this.speed) / otherSpeed;
        this.dirX = Game.fromFixed(sideX * scale);
        dirY = Game.fromFixed(sideY * scale);
        int baseAnimation = ballHolder == this ? 12 : 2;
        setHeading(Game.direction(sideX, sideY), "basic.h", 504);
        Game.computeAnimation(baseAnimation, facing);
        if (animId >= 12 && animId <= 16 || animId >= 2 && animId <= 6) {
            startAnimation(Game.targetX, Game.targetY, animSpeed);
        } else {
            queueAnimation(Game.targetX, Game.targetY);
        }
        // The controlled unit uses the wider reach of 3552, others 2664.
        if (other.crossesPath(this, this == Game.controlledUnit ? 3552 : 2664)) {
            int gap = Game.distanceBetween(this, other);
            // The controlled unit closes in with flags 10 when over 22200 away; nearer, it sets
            // actionTimer to 280 and uses flags 73.
            if (this == Game.controlledUnit) {
                if (gap > 22200) {
                    moveTo(other.posX, other.posY, 0, 10);
                    return;
                }
                actionTimer = 280;
                moveTo(other.posX, other.posY, 0, 73);
                return;
            }
            // An AI unit from 3552 to 10656 away stops where it is; farther out it closes in with
            // flags 10.
            if (gap >= 3552) {
                if (gap > 10656) {
                    moveTo(other.posX, other.posY, 0, 10);
                    return;
                }
                stop();
                onArrived();
                return;
            }
            // Inside 3552 command 47 is sent once per entry into state 7, though
            // assignDefenseState only switches the state for the ball-losing side's slots 14, 6, 7
            // or the designated defender.
            if (aiState != 7) {
                assignDefenseState(7);
                team.sendCommand(this, 47);
            }
            if (Game.distanceBetween(this, other) <= 2042) {
                moveTo(other.posX, other.posY, 0, 11);
                return;
            }
            moveTo(other.posX, other.posY - other.team.directed(2042), 0, 3);
        }
    }

    public final void chase(Unit other) {
        intercept(other);
    }

    public final boolean isAhead(int mode, Unit other) {
        // Mode 0 tests for greater x when other's team attacks in direction 2 and smaller x for 6;
        // any other mode reverses both. A direction other than 2 or 6 gives false.
        if (mode == 0) {
            if (posX > other.posX && other.team.attackDirection == 2
                    || posX < other.posX && other.team.attackDirection == 6) {
                return true;
            }
            return false;
        }
        if (posX < other.posX && other.team.attackDirection == 2
                || posX > other.posX && other.team.attackDirection == 6) {
            return true;
        }
        return false;
    }

    public final boolean isBetweenX(int low, int high) {
        // Both bounds are exclusive: posX equal to low or high gives false.
        if (posX > low && posX < high) {
            return true;
        }
        return false;
    }

    public final boolean isBeyondBallHolder(int margin) {
        // With nobody on the ball every unit counts as beyond.
        if (ballHolder == null) {
            return true;
        }
        // The holder's y is moved back by margin in the holder's own direction, then the gap is
        // measured in this team's direction; a negative result means beyond.
        if (team.directed(ballHolder.posY - ballHolder.team.directed(margin) - posY) < 0) {
            return true;
        }
        return false;
    }

    public final boolean isFacingRight() {
        return isFacing(2);
    }

    public final boolean isFacingLeft() {
        return isFacing(6);
    }

    public final boolean isFacing(int direction) {
        // Facing codes 1 to 3 count when the team attacks in the given direction, codes 5 to 7
        // otherwise; codes 0 and 4 never count.
        if (team.attackDirection == direction) {
            if (facing != 1 && facing != 2 && facing != 3) {
                return false;
            }
            return true;
        }
        if (facing != 5 && facing != 6 && facing != 7) {
            return false;
        }
        return true;
    }

    public final boolean isSlotUpTo(int limit) {
        if (slot <= limit) {
            return true;
        }
        return false;
    }

    // 1 when the position lies in the end zone and the controlled team is this team, 0 for the other team, -1 otherwise
    public final int checkEndZone(int y, boolean useOwnTeam) {
        // Without useOwnTeam the zone is judged from the ball holder's team, so no holder gives -1
        // at once.
        if (ballHolder == null && !useOwnTeam) {
            return -1;
        }
        int zone = 0;
        boolean inZone;
        if (!useOwnTeam) {
            // The zone is y below 50645 for a team attacking in direction 2 and above 150229 for
            // direction 6.
            inZone = y < 50645 && ballHolder.team.attackDirection == 2
                    || y > 150229 && ballHolder.team.attackDirection == 6;
        } else {
            inZone = y < 50645 && team.opponent.attackDirection == 2
                    || y > 150229 && team.opponent.attackDirection == 6;
        }
        if (inZone) {
            // Game.controlledUnit must be non-null whenever a position falls in the zone.
            if (team == Game.controlledUnit.team) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    public final int distanceFromOwnLine() {
        // This and distanceToGoalLine always sum to 99584 (150229 - 50645); at posY 60645
        // attacking in direction 2 they give 10000 and 89584.
        if (team.attackDirection == 2) {
            return posY - 50645;
        }
        return 150229 - posY;
    }

    public final int distanceToGoalLine() {
        if (team.attackDirection == 2) {
            return 150229 - posY;
        }
        return posY - 50645;
    }

    /**
     * Directions run 0 to 7; for teams not attacking in direction 2 they are turned by 4 with
     * wraparound, so 6 becomes 2 and 1 becomes 5.
     */
    public final int mirrorDirection(int direction) {
        if (team.attackDirection != 2) {
            direction += 4;
            if (direction > 7) {
                direction -= 8;
            }
        }
        return direction;
    }

    public final void updateAttackAi() {
        // Phase -1 forces the restart block on this call.
        if (attackPhase == -1) {
            restartAttack = true;
        }
        if (restartAttack) {
            // The flag is cleared at once so the order is scheduled a single time; order 52 when
            // the key opponent is 13320 or more away, 53 otherwise, delayed by randomSpread(200,
            // 100).
            restartAttack = false;
            Game.countNear(team.opponent, 15, posX, posY, 0, 0);
            Unit keyOpponent = units[team.opponent.baseIndex + Game.keySlots[0]];
            if (Game.distanceBetween(keyOpponent, this) >= 13320) {
                scheduleOrder(Game.randomSpread(200, 100), 52, "ai_attack.h", 91);
            } else {
                scheduleOrder(Game.randomSpread(200, 100), 53, "ai_attack.h", 97);
            }
        }
        // In phases 0 and 2, a closest defender within 4440 with greater y prompts order 53.
        if (closestDefender != null && Game.distanceBetween(this, closestDefender) < 4440
                && closestDefender.posY > posY && (attackPhase == 0 || attackPhase == 2)) {
            scheduleOrder(Game.randomSpread(200, 100), 53, "ai_attack.h", 115);
        }
        // When the closest defender is not goal side of the ball holder in phases 0 and 2, order
        // 53 follows if it is within 1243, or if opponents counted nearby exist and the key
        // opponent is under 3552 away.
        if (closestDefender != null && !closestDefender.isGoalSide(ballHolder)
                && (attackPhase == 0 || attackPhase == 2)) {
            if (Game.distanceBetween(this, closestDefender) < 1243) {
                scheduleOrder(Game.randomSpread(300, 150), 53, "ai_attack.h", 131);
            } else {
                int nearby = Game.countNear(team.opponent, 15, posX, posY, 0, 4);
                if (nearby != 0
                        && Game.distanceBetween(this, units[team.opponent.baseIndex + Game.keySlots[0]]) < 3552) {
                    scheduleOrder(Game.randomSpread(300, 150), 53, "ai_attack.h", 145);
                }
            }
        }
        // At or past the goal line the action ends and nothing further is checked.
        if (distanceToGoalLine() <= 0) {
            finishAction(false, false, "ai_attack.h", 158);
            return;
        }
        int threat = evaluateThreat();
        if (attackPhase == 10 && threat == 0) {
            turnTo(team.attackDirection, "ai_attack.h", 172);
            scheduleOrder(Game.randomSpread(200, 100), 53, "ai_attack.h", 174);
        }
        // Within 1776 of x = 0 and not facing the attack direction, the unit turns and schedules
        // order 53, then stops this update.
        if (Game.abs(posX) < 1776 && facing != team.attackDirection) {
            turnTo(team.attackDirection, "ai_attack.h", 180);
            scheduleOrder(Game.randomSpread(200, 100), 53, "ai_attack.h", 182);
            return;
        }
    }

    // Picks the next action of the ball holder by weighted chance, depending on field position
    public final void chooseAttackAction() {
        int choice = 0;
        ballHolder = this;
        byte[] weights = {0, 0, 0};
        // Three bands of distance from the own line pick weight sets: under 296, over 592, and 296
        // to 592.
        if (distanceFromOwnLine() < 296) {
            weights[0] = (byte) Game.randomSpread(58, 20);
            weights[1] = (byte) Game.randomSpread(2, 10);
            weights[2] = (byte) Game.randomSpread(40, 70);
        } else if (distanceFromOwnLine() > 592) {
            weights[0] = (byte) Game.randomSpread(70, 70);
            weights[1] = (byte) Game.randomSpread(20, 20);
            weights[2] = (byte) Game.randomSpread(10, 10);
        } else {
            weights[0] = (byte) Game.randomSpread(65, 95);
            weights[1] = (byte) Game.randomSpread(25, 0);
            weights[2] = (byte) Game.randomSpread(10, 5);
        }
        // Weights are summed cumulatively against the roll: with weights 60, 20, 10 a roll of 70
        // fails at 60 and succeeds at 80, giving a pass; a roll above the full sum leaves choice 0
        // and the attack continues.
        int roll = Game.randomBetween(0, 100);
        int total = 0;
        for (int index = 0; index < weights.length; index++) {
            total += weights[index];
            if (roll < total) {
                choice = index;
                break;
            }
        }
        switch (choice) {
            case 1:
                preparePass();
                team.startPass();
                return;
            case 2:
                team.kickLong();
                return;
            default:
                team.continueAttack("ai_attack.h", 498);
                return;
        }
    }

    public final void assignDefenseState(int state) {
        // Only applies while an opponent holds the ball, and only to slots 14, 6, 7 or the
        // designated defender.
        if (ballHolder != null && ballHolder.team != team) {
            if (slot + 1 == 15 || slot + 1 == 7 || slot + 1 == 8 || designatedDefender == this) {
                changeAiState(state, "ai_defense.h", 83);
            }
            return;
        }
    }

    public final void changeAiState(int state, String source, int line) {
        // source and line are not used; only the state is passed on.
        setAiState(state);
    }

    // Keeps the team's count of units in state 5 in step with state changes
    public final void setAiState(int newState) {
        // Leaving state 5 lowers the team's pressingCount, floored at 0, and entering it raises
        // the count; a change from 5 to 5 leaves it alone.
        if (this.aiState == 5 && newState != 5) {
            team.pressingCount--;
            if (team.pressingCount < 0) {
                team.pressingCount = 0;
            }
        } else if (this.aiState != 5 && newState == 5) {
            team.pressingCount++;
        }
        // State 8 clears aiTarget to -1 each time it is set.
        if (newState == 8) {
            aiTarget = -1;
        }
        this.aiState = newState;
    }

    // Collects the opponents' horizontal spread and counts this side's busy and excluded units
    public static final void updateTeamStats(Team side) {
        occupiedCount = 0;
        excludedCount = 0;
        // Starting values are passed by any real x, so the first opponent sets both extremes.
        opponentMaxX = -29629;
        opponentMinX = 32531;
        for (int index = 0; index < 15; index++) {
            SoundEvent opponent = units[side.opponent.baseIndex + index];
            if (opponent.posX > opponentMaxX) {
                opponentMaxX = opponent.posX;
            }
            if (opponent.posX < opponentMinX) {
                opponentMinX = opponent.posX;
            }
            Unit member = units[side.baseIndex + index];
            // Slots 14, 6 and 7 and the designated defender are counted as excluded; any other
            // unit counts as occupied if inactive, active without action 4, or reserved.
            if (member.slot + 1 != 15 && member.slot + 1 != 7 && member.slot + 1 != 8) {
                if (member == designatedDefender) {
                    excludedCount++;
                } else if (member.inactiveTimer > 0) {
                    occupiedCount++;
                } else if (member.team.activeUnit == member && member.action != 4) {
                    occupiedCount++;
                } else if (reservedUnit == member) {
                    occupiedCount++;
                }
            } else {
                excludedCount++;
            }
        }
        // The opponents' span is widened by 2664 each side and kept within -28297 to 31199; a
        // minimum of -27000 becomes -29664 and is then raised to -28297.
        int left = opponentMinX - 2664;
        int right = opponentMaxX + 2664;
        if (left < -28297) {
            left = -28297;
        }
        if (right > 31199) {
            right = 31199;
        }
        opponentMinX = left;
        opponentMaxX = right;
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
    }

    public final void updateAi() {
        // The reserved unit and the player-controlled unit get no AI update here.
        if (this == reservedUnit) {
            return;
        }
        if (this == Game.controlledUnit) {
            return;
        }
        // Slots 14, 6, 7 and the designated defender use defensive AI, every other unit outfield
        // AI, matching the split in updateTeamStats.
        if (slot + 1 != 15 && slot + 1 != 7 && slot + 1 != 8 && designatedDefender != this) {
            updateOutfieldAi();
            return;
        }
        updateDefensiveAi();
    }
}
