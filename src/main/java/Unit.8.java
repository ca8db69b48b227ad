/**
 * Unit holds one player's own state (position, animation, timers, cooldowns, team) next to many
 * static fields that all instances share, such as the shared target, the conquest mode and the
 * kick aim point. The four aim methods write a target point into destX and bombardCount, turn its
 * distance into a power percent in frameCount2, then call Game.prepareKick and issue team order
 * 29. The conquest methods are linked: setConquestMode picks anchors and a plan, findArc simulates
 * the ball's flight to fill the landing point and timing window, and updateConquest and
 * moveForConquest act on those values later, so setConquestMode must run first. The last group
 * draws off-screen markers and arrows for units, placed by projecting from the shared target
 * toward the unit.
 */
public final class Unit extends SoundEvent {
    public int index;
    /**
     * Kick power as a percent, written by the aim methods; only the top is clamped, at 100.
     */
    public static int frameCount2;
    public static int turnCount;
    public static boolean paused2;
    public static int hitCount;
    public static int difficulty;
    public static Unit focusPlayer = null;
    public static Unit cursorUnit = null;
    public int state2 = 0;
    public int animId;
    public static Unit chaseActor = null;
    public static Unit activeUnit = null;
    public static Unit guardUnit = null;
    public static byte[] buffer = new byte[15];
    public static int ammo;
    public static int boostCharge;
    /**
     * X of the kick aim point written by the aim methods.
     */
    public static int destX;
    /**
     * Y of the kick aim point written by the aim methods, which pair it with destX.
     */
    public static int bombardCount;
    public static int dirX;
    public static int dirY;
    public int unsortedIndex;
    public static int cameraMode;
    public static byte[] packedData;
    public static int[] dirOffsets = new int[6];
    public static boolean paused;
    public static boolean engage;
    public int energy;
    public boolean active;
    public int animFrame;
    public int energy3;
    public int phase;
    public int cooldown;
    /**
     * Added to the 11776 base launch height in findArc, so a larger value tries higher arcs.
     */
    public static int reachBonus;
    public static int frameCount;
    public static int mode2;
    public static int bestPlan;
    /**
     * Shared rating written by storeRating; -1 makes rollSkillCheck fail at once, and because it
     * is static, one value serves every unit.
     */
    public static int experience;
    public boolean attacking;
    public static boolean playerAction;
    public static boolean dragging;
    public static boolean canFlee2;
    public static boolean autoPlay;
    public int[] cooldowns = new int[3];
    public static Unit bestTarget;
    /**
     * Conquest aim point: set to the ball in setConquestMode, then replaced by the simulated
     * landing point when findArc succeeds.
     */
    public static int anchorX2;
    public static int anchorY2;
    /**
     * Flight step at which findArc's arc reached the wanted height; flight times at or past it end
     * the reception window.
     */
    public static int dropTimer;
    /**
     * Start of the reception window, four flight steps before dropTimer.
     */
    public static int minY;
    /**
     * Conquest mode: 0 off (resetConquest), 1 the arc and assist plan, 2 both teams close on the
     * ball.
     */
    public static int mode;
    /**
     * Stage of the mode-1 anchor: 0 pass play, 1 running to the landing point, 2 chasing the ball,
     * 3 done, so no further move order in updateConquest.
     */
    public static int assistLevel;
    public byte facing = 0;
    public int deathTimer = 0;
    public int maxHealth = 100;
    public boolean fleeing = false;
    /**
     * Global unit table addressed as baseIndex plus slot, with 15 slots per team in the loops
     * here.
     */
    public static Unit[] units = null;
    public static Unit target = null;
    public static Unit playerUnit = null;
    public int energy2;
    public int actionTimer;
    public static int aggression = 0;
    public Squad team = null;
    public static Sprite bodySprite = null;
    public static Sprite markerSprite = null;
    public int animIdB;
    public int animFrameB;
    public static int nextId = 1;
    public static Unit kickoffPartner = null;
    public int lastHeading;
    public int energy4;
    public static Unit currentUnit = null;
    public static Unit attackPartner = null;
    /**
     * When true, drawUnitMarker draws only Game.player's marker.
     */
    public static boolean hintDisabled = false;
    /**
     * Static anchor tested in updatePlayerControl and preferred over currentUnit in
     * updateConquest; it is apart from the Squad anchor fields.
     */
    public static Unit anchor = null;

    /**
     * Drives Game.player for one update: with no target and the game not halted it heads for the
     * ball if anchor is set; with a target it acts only while the player is in state 4.
     */
    public static final void updatePlayerControl() {
        if (target == null && !Game.halted) {
            if (anchor != null) {
                Game.player.tryMoveDefault(Game.ballX, Game.ballY);
            }
        } else if (target != null && Game.player.state == 4) {
            if (Game.player.fleeing) {
                Game.player.moveToward(target.posX, target.posY, 0, 3);
            }
            // Without the ball the player switches to the nearest unit, and that switch can change
            // the shared target.
            if (!Game.player.hasBall()) {
                selectNearest();
            }
            // target is tested again because selectNearest runs in between and target is shared
            // static state.
            if (target != null && Game.player.posY <= target.posY) {
                int dx = Game.player.posX - target.posX;
                int dy = Game.player.posY - target.posY;
                int dist = Game.distance(dx, dy);
                // Only when the player is level with or behind the target in y and farther than
                // 6216 away is a new target order chosen.
                if (dist > 6216) {
                    chooseTargetOrder(true, false);
                }
            }
            if (Game.player.actionTimer < Game.player.lastHeading) {
                Game.player.restoreTimer();
            }
        }
    }

    /**
     * Aims at one rival: the partner team's 15 units are sorted from this unit's position into
     * sortedIndices from offset 0, and the entry at count - 1 is the one aimed at.
     */
    public final void aimAtFarthest() {
        int sortMode = 2;
        // Side 6 uses sort mode 4 in place of 2.
        if (team.side == 6) {
            sortMode = 4;
        }
        int count = Game.sortByDistance(team.partner, 15, posX, posY,
                0, sortMode);
        int dist = Game.distanceBetween(this,
                units[team.partner.baseIndex
                        + Game.sortedIndices[count - 1]]);
        // Power rises from 0 at a distance of 10360 to 100 at 49792; for example 29076 gives 18716
        // * 100 / 39432 = 47, and distances under 10360 give a negative value, since only the top
        // is clamped.
        frameCount2 = (dist - 10360) * 100 / 39432;
        if (frameCount2 > 100) {
            frameCount2 = 100;
        }
        // prepareKick comes before order 29 in all four aim methods, so the order follows the
        // prepared kick.
        Game.prepareKick();
        team.setOrder(this, 29);
    }

    /**
     * Aims at a fixed point whose x is picked by boostCharge (-14089 when zero, else 16991) and
     * whose y is always 134689, then uses the same power formula as aimAtFarthest.
     */
    public final void aimAtGoal() {
        plane = team.side;
        if (boostCharge == 0) {
            destX = -14089;
            bombardCount = 134689;
        } else {
            destX = 16991;
            bombardCount = 134689;
        }
        int dist = Game.distance(destX - posX, bombardCount - posY);
        frameCount2 = (dist - 10360) * 100 / 39432;
        if (frameCount2 > 100) {
            frameCount2 = 100;
        }
        Game.prepareKick();
        team.setOrder(this, 29);
    }

    /**
     * Aims wide and far: y is moved ahead of the unit by 44400 times the rating percent, and x
     * goes to an outer line picked by the unit's band.
     */
    public final void aimWideFar() {
        int rating = scaledStat(8);
        if (rating < 10) {
            rating = 10;
        }
        // With a rating of 50, for example, the aim lies 22200 ahead in y; ratings under 10 count
        // as 10, so the step is never under 4440.
        bombardCount = posY + 44400 * rating / 100;
        if (bombardCount > 150229) {
            bombardCount = 150229;
        }
        // Bands: right of 16991 stays right, left of -14089 stays left, from -14089 to 1451
        // crosses to the right, and from 1451 to 16991 crosses to the left.
        if (posX > 16991) {
            destX = 36971;
        } else if (posX < -14089) {
            destX = -34069;
        } else if (posX < 1451) {
            destX = 36971;
        } else {
            destX = -34069;
        }
        int dist = Game.distance(destX - posX, bombardCount - posY);
        frameCount2 = (dist - 10360) * 100 / 39432;
        if (frameCount2 > 100) {
            frameCount2 = 100;
        }
        Game.prepareKick();
        team.setOrder(this, 29);
    }

    /**
     * Same as aimWideFar but with x targets closer to the centre: 28091 and -25189 in place of
     * 36971 and -34069.
     */
    public final void aimWideNear() {
        int rating = scaledStat(8);
        if (rating < 10) {
            rating = 10;
        }
        bombardCount = posY + 44400 * rating / 100;
        if (bombardCount > 150229) {
            bombardCount = 150229;
        }
        if (posX > 16991) {
            destX = 28091;
        } else if (posX < -14089) {
            destX = -25189;
        } else if (posX < 1451) {
            destX = 28091;
        } else {
            destX = -25189;
        }
        int dist = Game.distance(destX - posX, bombardCount - posY);
        frameCount2 = (dist - 10360) * 100 / 39432;
        if (frameCount2 > 100) {
            frameCount2 = 100;
        }
        Game.prepareKick();
        team.setOrder(this, 29);
    }

    /**
     * Uses the same four x bands as the wide aims to choose moveTo argument 5 (right) or 7 (left).
     */
    public final void moveToFlank() {
        if (posX > 16991) {
            moveTo(5, "player_fixes.h", 8382);
        } else if (posX < -14089) {
            moveTo(7, "player_fixes.h", 8384);
        } else if (posX < 1451) {
            moveTo(5, "player_fixes.h", 8386);
        } else {
            moveTo(7, "player_fixes.h", 8388);
        }
    }

    /**
     * Runs only while a set piece is on (Squad.phase not 0); it ends the set piece when the active
     * unit leaves the area, and otherwise poses and places units around Squad.activeTarget.
     */
    public final void updateSetPiece() {
        if (Squad.phase != 0) {
            // State 69 locks this unit to the active unit, shifted in y by the team-scaled 888.
            if (state == 69) {
                posX = Squad.activeTarget.posX;
                posY = (Squad.activeTarget.posY + team.scaledStat(888));
            }
            // Leaving by more than 1776 bumps secondaryIdx with eightMan or pauseState 5, else
            // bonusCount, then resets the action, starts a 240 timer and clears the phase.
            if (this == Squad.activeTarget && isOutsideBy(1776)) {
                if (Squad.eightMan) {
                    team.secondaryIdx++;
                } else if (Squad.pauseState == 5) {
                    team.secondaryIdx++;
                } else {
                    team.bonusCount++;
                }
                paused = false;
                resetAction(true, false, "player_fixes.h", 8415);
                Game.startTimer(240, "player_fixes.h", 8418);
                Squad.phase = 0;
            } else {
                // In phase 2 the active unit's pose depends on eightMan, side and squadIndex 5;
                // without eightMan, animIdB 82 becomes 146 and 85 becomes 147.
                if (Squad.phase == 2 && this == Squad.activeTarget) {
                    if (Squad.eightMan) {
                        if (team.side == 2) {
                            if (squadIndex == 5) {
                                playAnim(93, 0);
                            } else {
                                playAnim(92, 0);
                            }
                        } else if (squadIndex == 5) {
                            playAnim(100, 0);
                        } else {
                            playAnim(99, 0);
                        }
                    } else if (Squad.eightMan) {
                        if (team.side == 2) {
                            if (squadIndex == 5) {
                                playAnim(90, 0);
                            } else {
                                playAnim(96, 0);
                            }
                        }
                    } else if (animIdB == 82) {
                        playAnim(146, 0);
                    } else if (animIdB == 85) {
                        playAnim(147, 0);
                    }
                }
                setHealth(Squad.blend, true);
                applyEvent(Squad.teamSide, "player_fixes.h", 8465);
                syncPosition();
                if (state == 6) {
                    // Formation offsets are stored as x, y pairs per slot.
                    int slot = phase << 1;
                    int[] offsets = Squad.formationDx;
                    if (Squad.eightMan) {
                        offsets = Squad.formationDy;
                    }
                    posX = Squad.activeTarget.posX + offsets[slot];
                    // Only the y offset is scaled by the team's scaledStat, with a further scaled
                    // 177 added; x is used as stored.
                    posY = Squad.activeTarget.posY + team.scaledStat(offsets[slot + 1]) + team.scaledStat(177);
                }
                if (this != Squad.activeTarget) {
                    // The kickoff partner is moved to state 69, which ties it to the active unit
                    // on the next update, until pushCount reaches 3.
                    if (this == kickoffPartner && team.pushCount < 3) {
                        setStateDelayed(69, "player_fixes.h", 8485);
                    }
                    // actionTimer 0 picks the first pose set; a running timer picks the second,
                    // both split by eightMan and side 2.
                    if (actionTimer == 0) {
                        if (Squad.eightMan) {
                            if (team.side == 2) {
                                if (squadIndex == 5) {
                                    playAnim(93, 0);
                                } else {
                                    playAnim(92, 0);
                                }
                            } else if (squadIndex == 5) {
                                playAnim(100, 0);
                            } else {
                                playAnim(99, 0);
                            }
                        } else if (team.side == 2) {
                            playAnim(83, 0);
                        } else {
                            playAnim(85, 0);
                        }
                    } else if (Squad.eightMan) {
                        if (team.side == 2) {
                            playAnim(90, 0);
                        } else {
                            playAnim(96, 0);
                        }
                    } else if (team.side == 2) {
                        playAnim(82, 0);
                    } else {
                        playAnim(85, 0);
                    }
                }
                // Outside eightMan mode the target is reassigned each update while pushCount stays
                // below 3.
                if (!Squad.eightMan && Squad.phase >= 1) {
                    if (team.pushCount < 3) {
                        team.reassignTarget();
                    }
                }
            }
        }
    }

    /**
     * Passes when a roll beats a chance drawn from a range moved by how far the unit's skill (the
     * mean of scaledStat 10 and 2) sits above experience.
     */
    public final boolean rollSkillCheck() {
        if (experience == -1) {
            return false;
        }
        int rating = experience;
        int skill = (scaledStat(10) + scaledStat(2)) >> 1;
        // With skill 70 and experience 50 the gap is 20, so the range runs from 18 + 3 = 21 to 45
        // + 9 = 54; a negative gap lowers both ends.
        int chance = Game.pickInRange(18 + (skill - rating) * 18 / 100,
                45 + (skill - rating) * 45 / 100);
        int roll = Game.random(0, 100);
        if (roll < chance) {
            return true;
        }
        return false;
    }

    /**
     * Returns a constant false.
     */
    public final boolean hasSpecialMove() {
        return false;
    }

    public final void storeRating() {
        experience = computeRating(8);
    }

    /**
     * Returns a constant false.
     */
    public final boolean hasSpecialPass() {
        return false;
    }

    /**
     * Picks one of four animations by side 2 and by whether this unit is the shared target.
     */
    public final void playRoleAnimation() {
        if (team.side == 2) {
            if (this == target) {
                updateAnimation(181, 0);
            } else {
                updateAnimation(174, 0);
            }
        } else if (this == target) {
            updateAnimation(182, 0);
        } else {
            updateAnimation(178, 0);
        }
    }

    /**
     * Announces this unit's order: the team is arranged around it, then its teammates (except this
     * unit and units in state 39) get event 22, and all 15 partner units get event 25.
     */
    public final void broadcastOrder() {
        team.arrangeFormation(this, 21);
        for (int i = 0; i < 15; i++) {
            if (units[team.baseIndex + i] != this
                    && (units[team.baseIndex + i]).state != 39) {
                units[team.baseIndex + i].handleEvent(this, 22,
                        "player_fixes.h", 8832);
                // Cooldown 0 and phase -1 are set with each event, so the receivers start from a
                // cleared action.
                units[team.baseIndex + i].cooldown = 0;
                (units[team.baseIndex + i]).phase = -1;
            }
            units[team.partner.baseIndex + i].handleEvent(this, 25,
                    "player_fixes.h", 8842);
            units[team.partner.baseIndex + i].cooldown = 0;
            (units[team.partner.baseIndex + i]).phase = -1;
        }
        if (Game.isSoundOn()) {
            Game.playSound(135);
        }
    }

    public static final void stopConquest() {
        resetConquest();
    }

    /**
     * Uses 21504 as the lowest peak height.
     */
    public static final boolean findDefaultArc() {
        return findArc(21504);
    }

    /**
     * Tries flight steps 64 and lower while above 51, falling by Game.flightStep each time, and
     * keeps the first arc whose peak reaches minHeight; flightStep must be positive for the loop
     * to end.
     */
    public static final boolean findArc(int minHeight) {
        int height = 11776 + reachBonus;
        // Try flight steps from high to low until one reaches the wanted height.
        for (int step = 64; step > 51; step -= Game.flightStep) {
            // The height argument is ballZ plus a value halfway between 4864 and the launch
            // height.
            Game.simulateFlight(Game.kickX, Game.kickY, height, Game.kickVelX, Game.kickVelY,
                    Game.ballZ + (4864 + (height - 4864 >> 1)), Game.ballX, Game.ballY, 4864, step);
            if (Game.peakHeight >= minHeight) {
                anchorX2 = Game.landX;
                anchorY2 = Game.landY;
                dropTimer = step;
                // With step 60 and flightStep 4, for example, the window runs from 44 up to 60.
                minY = step - 4 * Game.flightStep;
                Game.arcExcess = Game.peakHeight - 15360;
                Game.arcSteps = step / Game.flightStep;
                Game.arcPeak = Game.peakHeight;
                return true;
            }
        }
        // On failure no shared field is changed, so the earlier anchor point remains.
        return false;
    }

    /**
     * Returns 0 for a high ball near goal with few rivals near, 1 when more than three rivals are
     * near the ball, and 2 otherwise.
     */
    public final int choosePlan() {
        // Rival units are sorted by distance to the ball into sortedIndices from offset 45.
        int count = Game.sortByDistance(team.partner, 15, Game.ballX, Game.ballY, 45, 0);
        int nearby = 0;
        for (int k = 0; k < count; k++) {
            SoundEvent other = units[team.partner.baseIndex + Game.sortedIndices[45 + k]];
            // Counting stops at the first unit at or past 17760, so only the leading run of the
            // list is counted.
            if (Game.distance(Game.ballX - other.posX, Game.ballY - other.posY) >= 17760) {
                break;
            }
            nearby++;
        }
        // The height percent is 0 at ballZ 20720 and 100 at 124320; for example 93240 gives 70.
        int heightPercent = (Game.ballZ - 20720) * 100 / 103600;
        if (heightPercent > 60 && nearby <= 3 && Game.distanceToGoal(Game.ballY, team) < 44400) {
            return 0;
        }
        if (nearby > 3) {
            return 1;
        }
        return 2;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it resets the aim point to the ball and
     * sets up the mode's anchors.
     */
    public static final void setConquestMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        anchorX2 = Game.ballX;
        anchorY2 = Game.ballY;
        if (mode == 2) {
            Squad ownTeam = Game.player.team;
            Squad rivalTeam = ownTeam.partner;
            // Both teams take their nearest four units, the own team at sortedIndices 0 and the
            // rival team at 15, so the two lists do not overlap.
            ownTeam.nearCount = Game.sortByDistance(ownTeam, 4, Game.ball.posX, Game.ball.posY, 0, 0);
            rivalTeam.nearCount = Game.sortByDistance(rivalTeam, 4, Game.ball.posX, Game.ball.posY, 15, 0);
            for (int k = 0; k < ownTeam.nearCount; k++) {
                // Only units with no cooldown left are sent to state 80.
                if (units[ownTeam.baseIndex + Game.sortedIndices[k]].cooldown <= 0) {
                    units[ownTeam.baseIndex + Game.sortedIndices[k]].setStateDelayed(80, "conquest.h", 149);
                }
            }
            int end = 15 + rivalTeam.nearCount;
            for (int k = 15; k < end; k++) {
                if (units[rivalTeam.baseIndex + Game.sortedIndices[k]].cooldown <= 0) {
                    units[rivalTeam.baseIndex + Game.sortedIndices[k]].setStateDelayed(80, "conquest.h", 157);
                }
            }
            ownTeam.anchor = units[ownTeam.baseIndex + Game.sortedIndices[0]];
            rivalTeam.anchor = units[rivalTeam.baseIndex + Game.sortedIndices[15]];
            return;
        }
        Squad ownTeam = Game.player.team;
        Squad rivalTeam = ownTeam.partner;
        focusPlayer = null;
        Squad actingTeam;
        // The rival team acts when the own team faces Squad.attackDir; otherwise the own team
        // does.
        if (ownTeam.direction == Squad.attackDir) {
            actingTeam = rivalTeam;
        } else {
            actingTeam = ownTeam;
        }
        actingTeam.nearCount = Game.sortByDistance(actingTeam, 3, Game.ballX, Game.ballY, 0, 0);
        actingTeam.anchor = units[actingTeam.baseIndex + Game.sortedIndices[0]];
        for (int k = 0; k < actingTeam.nearCount; k++) {
            Unit unit = units[actingTeam.baseIndex + Game.sortedIndices[k]];
            if (unit.cooldown <= 0) {
                unit.setStateDelayed(80, "conquest.h", 210);
            }
        }
        int plan = actingTeam.anchor.choosePlan();
        // The arc search runs only when plan 0 and three units are near, because && stops early;
        // success overwrites the aim point with the landing point.
        if (plan == 0 && actingTeam.nearCount == 3 && findDefaultArc()) {
            assistLevel = 0;
            actingTeam.startPassPlay();
            return;
        }
        if (plan == 1 && findArc(21504)) {
            // targetIndex becomes the anchor's index in the global units table.
            actingTeam.targetIndex = actingTeam.baseIndex + actingTeam.anchor.squadIndex;
            assistLevel = 1;
            return;
        }
        assistLevel = 2;
    }

    /**
     * Mode 2 sends the unit straight at the ball; otherwise it runs to the aim point or waits a
     * gap short of the ball on its own side in y.
     */
    public final void moveForConquest(boolean toAnchor, int speed) {
        if (mode == 2) {
            approach(Game.ball.posX, Game.ball.posY, 0, 2664, 3552, -1, 40);
            return;
        }
        // The gap grows with ball speed; speed 1600, for example, gives 512 + 100 = 612.
        int gap = 512 + (Game.ballSpeed >> 4);
        if (toAnchor) {
            moveToward(anchorX2, anchorY2, speed, 0);
            return;
        }
        if (posY < Game.ballY) {
            tryMoveDefault(Game.ballX, Game.ballY - gap);
            return;
        }
        tryMoveDefault(Game.ballX, Game.ballY + gap);
    }

    /**
     * Per-update conquest step: in mode 0 only units in state 81 react; non-anchor units follow
     * the ball; the anchor advances the assistLevel stages in mode 1 or closes on the ball in
     * other modes.
     */
    public final void updateConquest() {
        if (mode == 0) {
            if (state == 81 && target != null) {
                // Event 15 when the target is a teammate, 16 when it is a rival.
                if (target.team == team) {
                    handleEvent(null, 15, "conquest.h", 316);
                } else {
                    handleEvent(null, 16, "conquest.h", 318);
                }
            } else {
                return;
            }
        } else if (team.anchor != this) {
            if (state == 80) {
                moveForConquest(false, 310);
            } else if (state == 81) {
                // The static anchor is preferred over currentUnit; with neither set the unit stays
                // put.
                Unit unit = anchor == null ? currentUnit : anchor;
                if (unit == null) {
                    return;
                }
                // The unit keeps its x and matches the ball's y, with a team-scaled 4440 shift
                // when the reference unit is a rival.
                if (unit.team == team) {
                    tryMoveDefault(posX,
                            Game.ballY);
                } else {
                    tryMoveDefault(posX,
                            (Game.ballY
                                    + team.scaledStat(4440)));
                }
            }
        } else {
            if (mode == 1) {
                if (assistLevel == 0) {
                    // Pass play needs both pair indices; inside the window the stage ends only
                    // once the pair is ready, and after dropTimer the pair is cleared and a fresh
                    // arc decides between stages 1 and 2.
                    if (team.primaryIdx != -1 && team.partnerIdx != -1) {
                        if (Game.flightTime >= minY
                                && Game.flightTime < dropTimer) {
                            if (team.checkPairReady()) {
                                assistLevel = 3;
                            }
                        } else if (Game.flightTime >= dropTimer) {
                            team.targetIndex = -1;
                            team.primaryIdx = -1;
                            team.partnerIdx = -1;
                            if (findArc(21504)) {
                                assistLevel = 1;
                            } else {
                                assistLevel = 2;
                            }
                        }
                    } else if (findArc(21504)) {
                        assistLevel = 1;
                    } else {
                        assistLevel = 2;
                    }
                }
                // The stage blocks are not exclusive, so a change from 0 to 1 or 2 is acted on in
                // the same update.
                if (assistLevel == 1) {
                    if (Game.flightTime >= minY
                            && Game.flightTime < dropTimer) {
                        // When moveToward reports true inside the window, event 34 is sent and the
                        // anchor stops at stage 3.
                        if (moveToward(anchorX2, anchorY2, 310, 0)) {
                            handleEvent(null, 34, "conquest.h", 384);
                            assistLevel = 3;
                        }
                    } else if (Game.flightTime >= dropTimer) {
                        assistLevel = 2;
                    }
                }
                if (assistLevel == 2) {
                    // Near the end of flight the anchor targets the ball itself; with flightStep 4
                    // that starts at flight time 40.
                    if (Game.flightTime >= 64 - Game.flightStep * 6) {
                        anchorX2 = Game.ballX;
                        anchorY2 = Game.ballY;
                    } else {
                        int gap = 512 + (Game.ballSpeed >> 4);
                        anchorX2 = Game.ballX;
                        if (posY < Game.ballY) {
                            anchorY2 = (Game.ballY - gap);
                        } else {
                            anchorY2 = (Game.ballY + gap);
                        }
                    }
                }
                switch (assistLevel) {
                    case 0:
                        tryMoveDefault(anchorX2, anchorY2);
                        break;
                    case 1:
                        moveForConquest(true, 310);
                        break;
                    case 2:
                        moveToward(anchorX2, anchorY2, 0, 18);
                        break;
                }
            } else if (findEnemyLane(posY, false) == -1) {
                if (Game.distanceBetween(team.partner.anchor, Game.ball) >= Game
                        .distanceBetween(this, Game.ball)) {
                    int nearCount = Game.sortByDistance(team.partner, 15, posX, posY, 30,
                            2);
                    int closeCount = Game.sortByDistance(team.partner, 15, posX, posY, 45,
                            4);
                    // On side 2, with at most one rival in the first sort, the anchor holds if
                    // that rival is within 8880 or the first in the second sort is within 4440.
                    if (team.side == 2) {
                        if (nearCount <= 1) {
                            if (nearCount == 1
                                    && Game.distanceBetween(this,
                                            units[team.partner.baseIndex + Game.sortedIndices[30]]) < 8880) {
                                return;
                            }
                            if (closeCount > 0
                                    && Game.distanceBetween(this,
                                            units[team.partner.baseIndex + Game.sortedIndices[45]]) < 4440) {
                                return;
                            }
                        }
                    }
                    moveForConquest(false, 310);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Clears the mode and both teams' anchors, and ends control for the shared target's team.
     */
    public static final void resetConquest() {
        mode = 0;
        Squad ownTeam = Game.player.team;
        ownTeam.partner.anchor = null;
        ownTeam.anchor = null;
        if (target != null) {
            target.team.setControl(false);
        }
    }

    /**
     * Starts a set piece at once when the nearest rival is within 4440; otherwise it moves by side
     * and sets paused2.
     */
    public final void beginConquestPlay() {
        resetConquest();
        Game.sortByDistance(team.partner, 15, posX, posY, 0, 0);
        if (Game.distanceBetween(this,
                units[team.partner.baseIndex + Game.sortedIndices[0]]) < 4440) {
            Squad.triggerSetPiece(null, this, 2);
        } else {
            moveTo(team.side, "conquest.h", 635);
            paused2 = true;
        }
    }

    // Edges: 0 left, 1 right, 2 top, 3 bottom of the 176 x 208 screen.
    public static final int drawEdgeMarker(int edge, SoundEvent senum, int x,
                       int y, int frameBase,
                       boolean drawArrow) {
        // Returns -1 with no unit; otherwise it returns the marker's coordinate along its edge (y
        // on side edges, x on top and bottom), which drawUnitMarker uses to place text.
        if (senum == null) {
            return -1;
        }
        int offset = 0;
        int result = x;
        if (edge == 0 || edge == 1) {
            result = y;
        }
        if (edge == 0 || edge == 1) {
            // The clamp sends y past the bottom to 200, not 207; when a target exists the
            // projection below replaces y anyway.
            if (y < 0) {
                y = 0;
            } else if (y >= 208) {
                y = 200;
            }
        }
        if (target != null) {
            int dx = senum.tileX - target.tileX;
            int dy = senum.tileY - target.tileY;
            // Zero deltas become 1 so that neither slope divides by zero.
            if (dx == 0) {
                dx = 1;
            }
            if (dy == 0) {
                dy = 1;
            }
            // Project the line from the target to the unit onto the screen edge (8.8 fixed point).
            if (edge == 0) {
                // With the target at (88, 104) and the unit at (-40, 40), for example, the slope
                // is -64 * 256 / -128 = 128, so y = 104 - (88 * 128 >> 8) = 60.
                int scaled = dy << 8;
                int slope = scaled / dx;
                y = target.tileY
                        - (target.tileX * slope
                        >> 8);
                result = y;
            } else if (edge == 1) {
                int scaled = dy << 8;
                int slope = scaled / dx;
                y = target.tileY
                        + ((176 - target.tileX)
                        * slope
                        >> 8);
                result = y;
            } else if (edge == 2) {
                int scaled = dx << 8;
                int slope = scaled / dy;
                x = target.tileX
                        - (target.tileY * slope
                        >> 8);
                result = x;
            } else if (edge == 3) {
                int scaled = dx << 8;
                int slope = scaled / dy;
                x = target.tileX
                        + ((208 - target.tileY)
                        * slope
                        >> 8);
                result = x;
            }
        }
        // Without an arrow a sprite frame is drawn: frameBase + 2 left, + 3 right, + 1 top, + 0
        // bottom.
        if (!drawArrow) {
            if (edge == 0) {
                markerSprite.drawFrame(Game.graphics, frameBase + 2, x,
                        y, 0, 0, 0);
            } else if (edge == 1) {
                markerSprite.drawFrame(Game.graphics, frameBase + 3, x,
                        y, 0, 0, 0);
            } else if (edge == 2) {
                markerSprite.drawFrame(Game.graphics, frameBase + 1, x,
                        y, 0, 0, 0);
            } else if (edge == 3) {
                markerSprite.drawFrame(Game.graphics, frameBase, x,
                        y, 0, 0, 0);
            }
        } else {
            // An arrow needs a target to measure distance, so without one nothing is drawn and -1
            // is returned.
            if (target == null) {
                return -1;
            }
            drawEdgeArrow(edge, x, y, Game.distanceBetween(target, senum));
        }
        return result;
    }

    // Arrow size grows as the distance shrinks.
    private static void drawEdgeArrow(int edge, int x, int y, int dist) {
        // After clamping to 8880..35520, closeness runs from 0 at the far end to 256 at the near
        // end; 22200, for example, gives 128, so length 6 and width 11.
        if (dist > 35520) {
            dist = 35520;
        } else if (dist < 8880) {
            dist = 8880;
        }
        int closeness = (35520 - dist << 8) / 26640;
        int length = 4 + (5 * closeness >> 8);
        int width = 5 + (12 * closeness >> 8);
        if (edge == 0) {
            drawHorizontalArrow(x, y, length, width, x + length);
            return;
        }
        if (edge == 1) {
            drawHorizontalArrow(x, y, length, width, x - length);
            return;
        }
        if (edge == 2) {
            drawVerticalArrow(x, y, length, width, y + length);
            return;
        }
        if (edge == 3) {
            drawVerticalArrow(x, y, length, width, y - length);
        }
    }

    /**
     * Draws a triangle with its point at (x, y + width / 2) and a vertical base at tipX from y to
     * y + width, plus two lines one pixel lower in other colours, the last in black.
     */
    private static void drawHorizontalArrow(int x, int y, int length, int width, int tipX) {
        Game.graphics.setColor(11152644);
        Game.graphics.drawLine(x, y + (width >> 1) + 1, tipX, y + 1);
        Game.graphics.setColor(16724736);
        Game.graphics.drawLine(x, y + (width >> 1), tipX, y);
        Game.graphics.drawLine(x, y + (width >> 1), tipX, y + width);
        Game.graphics.drawLine(tipX, y, tipX, y + width);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x, y + (width >> 1) + 1, tipX, y + width + 1);
    }

    /**
     * The same triangle turned: the point is at (x + width / 2, y) and the base is horizontal at
     * tipY, with one-pixel-lower lines in other colours.
     */
    private static void drawVerticalArrow(int x, int y, int length, int width, int tipY) {
        Game.graphics.setColor(11152644);
        Game.graphics.drawLine(x + (width >> 1), y + 1, x, tipY + 1);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x, tipY + 1, x + width, tipY + 1);
        Game.graphics.setColor(16724736);
        Game.graphics.drawLine(x + (width >> 1), y, x, tipY);
        Game.graphics.drawLine(x + (width >> 1), y, x + width, tipY);
        Game.graphics.drawLine(x, tipY, x + width, tipY);
    }

    private static void drawUnitMarker(Unit unit, int frame, int frameBase,
                          boolean drawArrow) throws Exception {
        // When hints are off, only Game.player still gets a marker; units in state 65 or 66 get
        // none.
        if (!hintDisabled || unit == Game.player) {
            int base = frameBase;
            int textX = 0;
            int textY = 0;
            int textWidth = 36;
            if (unit.state == 65 || unit.state == 66) {
                return;
            }
            // Each off-screen side uses drawEdgeMarker and puts the text beside the returned edge
            // coordinate; an on-screen unit gets a sprite only when no arrow is asked for.
            if (unit.tileX < 0) {
                int edgeY = drawEdgeMarker(0, unit, 0, unit.tileY,
                        base, drawArrow);
                textX = 9;
                textY = edgeY + 4;
                textWidth = 36;
            } else if (unit.tileX >= 176) {
                int edgeY = drawEdgeMarker(1, unit, 176, unit.tileY,
                        base, drawArrow);
                textX = 169;
                textY = edgeY;
                textWidth = 40;
            } else if (unit.tileY < 0) {
                textX = drawEdgeMarker(2, unit, unit.tileX, 0, base,
                        drawArrow) - 9;
                textY = 11;
                textWidth = 20;
            } else if (unit.tileY >= 208) {
                textX = drawEdgeMarker(3, unit, unit.tileX, 204, base,
                        drawArrow) + 7;
                textY = 208 - 5;
                textWidth = 36;
            } else if (!drawArrow) {
                int markerY = unit.tileY;
                // When energy2 is not -1 it replaces tileY as the marker's y; the text still uses
                // tileY.
                if (unit.energy2 != -1) {
                    markerY = unit.energy2;
                }
                markerSprite.drawFrame(Game.graphics, frame, unit.tileX,
                        markerY - 38 + 2,
                        0, 0, 0);
                textX = unit.tileX + 15 - 8;
                textY = unit.tileY - 38 + 2;
                textWidth = 36;
            }
            if (target == null) {
                return;
            }
            // The text is drawn only beside attackPartner while the target is in state 34.
            if (target.state == 34 && unit == attackPartner) {
                Game.fonts[0].drawString(Game.graphics,
                        Game.text(37 + Game.languageOffset), textX,
                        textY, textWidth, 2);
            }
        }
    }

}
