/**
 * Runs a unit's per-state behaviour during a match and keeps a shared cache of recoloured
 * palettes. Palettes are built by copying row 0 of a bodySprite table and patching fixed index
 * ranges from rows picked through Engine lookups. assignPalette looks up or appends a cache entry
 * keyed by a byte triple in buffer, with matching palettes stored in collisionMap and dirGrid.
 * setup prepares a unit by choosing a first state, deriving its speed and cooldown figures, then
 * calling resetState and assignPalette in that order. onAnimationEnd and applyStateEffects branch
 * on the inherited state, changing frames, states, timers and static fields such as target,
 * currentUnit and cursorUnit, which every Unit shares.
 */
public final class Unit extends SoundEvent {
    public int index;
    public static int turnCount;
    public static int aggression;
    public static boolean enabled;
    public static int cursorX;
    public static int cursorY;
    public static Unit chooseTargetUnit = null;
    public int slot = 0;
    public int pathIndex;
    public static Unit selectedUnit = null;
    public static Unit lastUnit = null;
    public static byte[] frameBytes = new byte[15];
    public static int cameraMode;
    public static int aiMode;
    public static int boostCharge;
    public static int frameCount;
    public static int frameCount2;
    public static int ammo;
    public static int difficulty;
    public static int lastMode;
    public static int destX;
    public static int destY;
    public static boolean highlighted;
    /**
     * Index of this unit's triple in the palette cache, set by assignPalette; it is also the slot
     * of its palettes in collisionMap and dirGrid.
     */
    public int paletteIndex;
    /**
     * Number of triples in use in buffer, and so the next free slot in collisionMap and dirGrid.
     */
    public static int cacheCount;
    public static int firstCacheEntry;
    /**
     * Palette cache keys, three bytes per entry: side, lookup entry, and a flag that assignPalette
     * always writes as 1.
     */
    public static byte[] buffer;
    /**
     * Holds whole primary palettes from buildPrimaryPalette, indexed by cache slot, not collision
     * data.
     */
    public static int[][] collisionMap;
    /**
     * Holds whole secondary palettes from buildSecondaryPalette, indexed the same way as
     * collisionMap.
     */
    public static int[][] dirGrid;
    /**
     * Six team colour values filled by loadTeamColors: entries 0 to 2 for side 0, entries 3 to 5
     * for side 1.
     */
    public static int[] dirOffsets = new int[6];
    public static boolean dragging;
    public static boolean paused;
    public int baseSpeed;
    public int armor;
    public boolean active;
    public int attackRange;
    public Unit attackPartner;
    public int anchorX;
    public int anchorY;
    public int homeX;
    public int phase;
    public int cooldown;
    public int counter;
    public int offsetX;
    public int offsetY;
    public static int bombardCount;
    public static int cameraX2;
    public static int cameraY2;
    public static int fuse;
    public static int furthestX;
    public int deadline;
    public boolean attacking;
    public static int alarmTime;
    public static boolean paused2;
    public static boolean interrupted;
    /**
     * Three counters that setup zeroes (re-creating the array if it is null); case 36 of
     * onAnimationEnd adds 5 to the first.
     */
    public int[] cooldowns = new int[3];
    public static Unit cursorUnit;
    public static int dropTimer;
    public static int experience;
    public static int displayMode;
    public static int assistLevel;
    public byte facing = 0;
    public int maxHealth = 100;
    public static Unit[] units = null;
    /**
     * Static, so one target is shared by all units; several states set or clear it.
     */
    public static Unit target = null;
    public static Unit focusPlayer = null;
    public int energy;
    public int angle;
    public int actionTimer;
    public static int hitCount = 0;
    public Squad squad = null;
    public static TileMap bodySprite = null;
    public static TileMap headSprite = null;
    public int animId;
    public int animFrame;
    public int animFlags;
    public int nextAnimId;
    public int nextAnimFrame;
    public int nextAnimFlags;
    public static int turn = 1;
    public static Unit leader = null;
    public int recoverTimer;
    public int hitTimer;
    public int maxCooldown;
    public int lastHeading;
    public int velocityX;
    public int healthStep;
    public static Unit currentUnit = null;
    public static int busyFlag = 0;
    public int state2;
    public static Unit bestTarget = null;
    public static boolean ready = false;
    public static int cameraX;
    public static int cameraY;
    public static Unit guardA = null;
    public static Unit dragUnit = null;
    public static Unit anchor = null;

    public static final void initPaletteCache() {
        // Allocates room for 30 cache entries: 30 palette slots in each table and 30 × 3 = 90 key
        // bytes. Emptying the cache is just setting the count to zero; old bytes are overwritten
        // as entries are added again.
        cacheCount = 0;
        collisionMap = new int[30][];
        dirGrid = new int[30][];
        buffer = new byte[collisionMap.length * 3];
    }

    // Copies the base palette and patches in the ranges chosen for the side, kit and variant.
    public static final int[] buildPrimaryPalette(int side, int kit, int variant) {
        // Palette length comes from row 0, and every later copy writes into this fresh array, so
        // the table rows themselves are never changed. Rows need at least 28 entries, because
        // index 27 is copied last; shorter rows make arraycopy throw.
        int[] base = bodySprite.primaryPalettes[0];
        int[] palette = new int[base.length];
        System.arraycopy(base, 0, palette, 0, base.length);
        // Indices 5–8, 10–13 and 14 come from rows chosen per side, using column 0, 1 and 3 when
        // variant is 0, or 4, 5 and 7 when it is 1.
        System.arraycopy(bodySprite.primaryPalettes[Engine.lookupPalette(side, 0 + 4 * variant)], 5, palette, 5, 4);
        System.arraycopy(bodySprite.primaryPalettes[Engine.lookupPalette(side, 1 + 4 * variant)], 10, palette, 10, 4);
        System.arraycopy(bodySprite.primaryPalettes[Engine.lookupPalette(side, 3 + 4 * variant)], 14, palette, 14, 1);
        // Both entries use row 20 × side + kit; for example side 1 with kit 9 reads row 29, in
        // columns 13 and 14.
        int firstEntry = Engine.lookupEntry(20 * side + kit, 13);
        int secondEntry = Engine.lookupEntry(20 * side + kit, 14);
        // Column 13's row supplies indices 1–3, and column 14's row supplies the single entries at
        // 15 and 27.
        System.arraycopy(bodySprite.primaryPalettes[firstEntry], 1, palette, 1, 3);
        int[] second = bodySprite.primaryPalettes[secondEntry];
        System.arraycopy(second, 15, palette, 15, 1);
        System.arraycopy(second, 27, palette, 27, 1);
        return palette;
    }

    public static final int[] buildSecondaryPalette(int side, int kit, int variant) {
        // Same patch layout as buildPrimaryPalette, but read from secondaryPalettes, so the two
        // palettes of one cache slot stay aligned.
        int[] base = bodySprite.secondaryPalettes[0];
        int[] palette = new int[base.length];
        System.arraycopy(base, 0, palette, 0, base.length);
        System.arraycopy(bodySprite.secondaryPalettes[Engine.lookupPalette(side, 0 + 4 * variant)], 5, palette, 5, 4);
        System.arraycopy(bodySprite.secondaryPalettes[Engine.lookupPalette(side, 1 + 4 * variant)], 10, palette, 10, 4);
        System.arraycopy(bodySprite.secondaryPalettes[Engine.lookupPalette(side, 3 + 4 * variant)], 14, palette, 14, 1);
        int firstEntry = Engine.lookupEntry(20 * side + kit, 13);
        int secondEntry = Engine.lookupEntry(20 * side + kit, 14);
        System.arraycopy(bodySprite.secondaryPalettes[firstEntry], 1, palette, 1, 3);
        int[] second = bodySprite.secondaryPalettes[secondEntry];
        System.arraycopy(second, 15, palette, 15, 1);
        System.arraycopy(second, 27, palette, 27, 1);
        return palette;
    }

    public static final void rebuildSecondaryCache() {
        // The old rows are cleared and the array is dropped before System.gc is requested, so the
        // previous palettes can be reclaimed before the new ones are allocated.
        if (dirGrid != null) {
            for (int i = 0; i < dirGrid.length; i++) {
                dirGrid[i] = null;
            }
            dirGrid = (int[][]) null;
            System.gc();
        }
        // The new table has four slots, indexed 2 × side + variant and all built with kit 9. It
        // replaces any 30-slot array made by initPaletteCache.
        dirGrid = new int[4][];
        dirGrid[0] = buildSecondaryPalette(0, 9, 0);
        dirGrid[1] = buildSecondaryPalette(0, 9, 1);
        dirGrid[2] = buildSecondaryPalette(1, 9, 0);
        dirGrid[3] = buildSecondaryPalette(1, 9, 1);
    }

    public static final void rebuildPrimaryCache() {
        // loadPalette runs for indices 0 to 3 before any buildPrimaryPalette call below reads
        // bodySprite.primaryPalettes.
        for (int i = 0; i < 4; i++) {
            bodySprite.loadPalette(i);
        }
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; i++) {
                collisionMap[i] = null;
            }
            collisionMap = (int[][]) null;
            System.gc();
        }
        // Same four-slot layout as rebuildSecondaryCache: slot 2 × side + variant, with kit 9.
        collisionMap = new int[4][];
        collisionMap[0] = buildPrimaryPalette(0, 9, 0);
        collisionMap[1] = buildPrimaryPalette(0, 9, 1);
        collisionMap[2] = buildPrimaryPalette(1, 9, 0);
        collisionMap[3] = buildPrimaryPalette(1, 9, 1);
    }

    public static final void findFirstCacheEntry() {
        // Scans key triples by their first byte, which assignPalette writes as the side. It
        // records the index of the first side-1 entry, or leaves -1 if there is none; for example
        // key bytes 0,x,1,1,y,1 give 1.
        firstCacheEntry = -1;
        for (int i = 0; i < buffer.length; i += 3) {
            if (firstCacheEntry == -1 && buffer[i] == 1) {
                firstCacheEntry = i / 3;
                return;
            }
        }
    }

    // Looks up a cached palette for this unit's side, adding one to the cache if none matches.
    public final void assignPalette() {
        // Only colour scheme 15 selects side 1; any other scheme uses side 0.
        int side = 0;
        if (squad.colorScheme == 15) {
            side = 1;
        }
        // The lookup key uses kit 0 in row 20 × side, so units on one side whose entry value is
        // the same share one cache slot.
        int entry = Engine.lookupEntry(20 * side + 0, 13);
        int count = cacheCount * 3;
        int pos;
        // Linear search over the used triples. It stops at the first one whose side, entry and
        // flag all match, or at count if none does. Entry is compared after the same byte cast
        // used when it was stored, so values above 127 still match.
        for (pos = 0; pos < count && (buffer[pos + 0] != (byte) side || buffer[pos + 1] != (byte) entry || buffer[pos + 2] != 1); pos += 3) {}
        // A miss appends at position count. cacheCount must stay below buffer.length / 3 and the
        // lengths of collisionMap and dirGrid, or the writes throw.
        if (pos == count) {
            buffer[pos + 0] = (byte) side;
            buffer[pos + 1] = (byte) entry;
            buffer[pos + 2] = 1;
            int variant = 0;
            // Variant 1 is used when the primary-kit flag for this unit's side is off. For
            // example, side 1 with primaryKitB false gives variant 1.
            if (side == 0 && !Engine.primaryKitA || side == 1 && !Engine.primaryKitB) {
                variant = 1;
            }
            // The palettes are built from the inherited startTime as kit, while the lookup key
            // above used kit 0.
            collisionMap[cacheCount] = buildPrimaryPalette(side, startTime, variant);
            dirGrid[cacheCount] = buildSecondaryPalette(side, startTime, variant);
            cacheCount++;
        }
        // Converts the byte position to an entry index; for example pos 6 gives slot 2, whether
        // the entry was found or just added.
        paletteIndex = pos / 3;
        TileMap.paletteSlots[side] = paletteIndex;
    }

    public static final void loadTeamColors() {
        // Each side's row comes from column 0 when its primary-kit flag is set, or column 4
        // otherwise.
        int first = Engine.lookupPalette(0, Engine.primaryKitA ? 0 : 4);
        int second = Engine.lookupPalette(1, Engine.primaryKitB ? 0 : 4);
        // If the two sides resolve to the same row, side 1 tries its other column, and then falls
        // back to row 2. This keeps the colours of the two sides apart in most cases.
        if (first == second) {
            second = Engine.lookupPalette(1, !Engine.primaryKitB ? 0 : 4);
        }
        if (first == second) {
            second = 2;
        }
        // The same three colour indices are read from each side's row, so entries i and i + 3 are
        // matching roles for the two sides.
        dirOffsets[0] = bodySprite.primaryPalettes[first][Engine.teamColorA];
        dirOffsets[1] = bodySprite.primaryPalettes[first][Engine.teamColorB];
        dirOffsets[2] = bodySprite.primaryPalettes[first][Engine.teamColorC];
        dirOffsets[3] = bodySprite.primaryPalettes[second][Engine.teamColorA];
        dirOffsets[4] = bodySprite.primaryPalettes[second][Engine.teamColorB];
        dirOffsets[5] = bodySprite.primaryPalettes[second][Engine.teamColorC];
    }

    public final void resetState() {
        // Clears the squad's captain as well as this unit's own fields, so calling this affects
        // the whole squad.
        squad.captain = null;
        attacking = false;
        deadline = 0;
        baseSpeed = 80;
        armor = 0;
        active = false;
        state2 = 0;
        cooldown = 0;
        phase = -1;
        pathIndex = -1;
        setAction(0, "player_fixes.h", 113);
        // Anchor becomes the current position, so this must run after the unit has been placed.
        anchorX = posX;
        anchorY = posY;
        maxHealth = 100;
        facing = 0;
        healthStep = 0;
    }

    public final void setup() {
        Engine.highlightIndex = -1;
        attackPartner = null;
        // Reads the static target, which must be non-null here. A target in the same squad queues
        // state 3; any other target queues state 4.
        if (target.squad == squad) {
            setStateDelayed(3, "player_fixes.h", 140);
        } else {
            setStateDelayed(4, "player_fixes.h", 142);
        }
        offsetX = 0;
        state2 = 0;
        // The array is re-created only if it has been set to null; otherwise it is zeroed in
        // place.
        if (cooldowns == null) {
            cooldowns = new int[3];
        }
        cooldowns[0] = 0;
        cooldowns[1] = 0;
        cooldowns[2] = 0;
        // Integer arithmetic runs left to right. For scale(4) = 70: 3 × 20 = 60, × 256 = 15360, /
        // 100 = 153, × 35 = 5355, / 256 = 20, so lastHeading becomes 510. For scale(4) = 50 the
        // result is 0.
        velocityX = 3 * (scale(4) - 50) * 256 / 100 * 35 / 256;
        lastHeading = 490 + velocityX;
        // For scale(4) = 70: 14 × 70 / 100 = 9, so 490 × 117 / 100 = 573. For scale(4) = 50 it
        // gives 490 × 115 / 100 = 563.
        maxCooldown = 490 * (108 + 14 * scale(4) / 100) / 100;
        homeX = startTime;
        // resetState runs after setSide and assignPalette runs last. resetState copies the current
        // position into the anchor and clears the squad captain, and assignPalette reads
        // squad.colorScheme.
        setSide(squad.side, "player_fixes.h", 179);
        resetState();
        assignPalette();
    }

    public final void onAnimationEnd() {
        // Called when the current animation finishes. Depending on state, it sets animFrame to 0,
        // decrements it, switches animation, or changes state. Nothing follows the switch, so
        // break and return have the same effect here.
        switch (state) {
            case 1:
                if (interrupted) {
                    animFrame = 0;
                    return;
                }
                if (Engine.dropDir == 4) {
                    // The effect value grows with actionTimer: 64 at 0, 96 at half of maxCooldown,
                    // and 128 at maxCooldown. Resetting dropDir to 0 stops the effect from
                    // replaying on the next end.
                    Engine.playEffect(16, 64 + actionTimer * 64 / maxCooldown);
                    Engine.dropDir = 0;
                    GloftRR07.stateThread.play(0, 6);
                }
                zeroHealth();
                if (isOutsideBounds()) {
                    Engine.setPhase(2);
                    setStateFlagged(true, true, "player_fixes.h", 489);
                    Engine.startTimer(240, "player_fixes.h", 492);
                } else if (Squad.matchType == 1 && !Engine.replaying) {
                    squad.onHit(this, "player_fixes.h", 496);
                    squad.reassignTarget();
                }
                animFrame--;
                return;
            case 2:
                if (Squad.roundState <= 0 && phase <= 1) {
                    animFrame--;
                } else {
                    playAnim(animId + 2, 0);
                }
                // Counted and moved to state 6 on both branches; only the animation choice depends
                // on roundState and phase.
                squad.actionCount++;
                setStateDelayed(6, "player_fixes.h", 528);
                return;
            case 3:
            case 27:
                // The attacking flag is cleared only once actionTimer has run down to 0; until
                // then the animation restarts.
                if (actionTimer == 0) {
                    if (this.attacking) {
                        this.attacking = false;
                    }
                    animFrame--;
                    return;
                }
                animFrame = 0;
                return;
            case 5:
                chooseTargetUnit = null;
                // The static flag is consumed here, so the next end of this state takes the normal
                // path. Both follow-up animations are offsets from the current animId: +5 on the
                // active unit and +10 on this unit.
                if (interrupted) {
                    interrupted = false;
                    if (Squad.matchType == 1) {
                        Squad.activeUnit.playAnim(animId + 5, animFlags);
                    }
                    playAnim(animId + 10, animFlags);
                    return;
                }
                zeroHealth();
                animFrame--;
                // The leader in a non-zero match type only starts a timer, and only when matchType
                // is not 2 and roundState is 0. Every other unit moves to state 26.
                if (Squad.matchType != 0 && this == leader) {
                    if (Squad.matchType != 2 && Squad.roundState == 0 && (Engine.isActive() || Engine.hasOption(8))) {
                        Engine.startTimer(420, "player_fixes.h", 422);
                    }
                } else {
                    setStateDelayed(26, "player_fixes.h", 403);
                    if (squad == Engine.player.squad) {
                        selectNextTarget();
                        Engine.startTimer(540, "player_fixes.h", 408);
                    }
                }
                // With no active unit, or while replaying, the hit is not reported and the case
                // just ends.
                if (Squad.matchType == 1 && Squad.activeUnit != null && !Engine.replaying) {
                    squad.onHit(this, "player_fixes.h", 441);
                    return;
                }
                break;
            case 6:
                if (Squad.roundState == 0 && phase < 2) {
                    animFrame--;
                    return;
                }
                animFrame = 0;
                return;
            case 10:
                animFrame--;
                return;
            case 16:
                animFrame--;
                handleEvent(null, 3, "player_fixes.h", 366);
                return;
            case 17:
                {
                    // This unit is handled first and then its slot partner, each set to health 64
                    // and synced. Only the player's squad also applies motion.
                    setHealth(64, true);
                    applyEvent(squad.side, "player_fixes.h", 545);
                    syncPosition();
                    if (Engine.player.squad == squad) {
                        applyMotion();
                    }
                    playAnim(animId - 2, animFlags);
                    Unit partner;
                    (partner = getSlot()).setHealth(64, true);
                    partner.applyEvent(squad.side, "player_fixes.h", 555);
                    partner.syncPosition();
                    setStateDelayed(15, "player_fixes.h", 562);
                    return;
                }
            case 19:
            case 22:
                // States 19 and 22 share this code; the state value picks which completion flag to
                // set.
                if (state == 19) {
                    Engine.firstActionDone = true;
                } else {
                    Engine.secondActionDone = true;
                }
                applyEvent(squad.side, "player_fixes.h", 590);
                Engine.stopTimer("player_fixes.h", 594);
                applyStance();
                return;
            case 21:
                {
                    Engine.thirdActionDone = true;
                    setStateDelayed(56, "player_fixes.h", 568);
                    tryMoveDefault(Engine.defaultX, Engine.defaultY);
                    if (this == Engine.player) {
                        Engine.startTimer(240, "player_fixes.h", 571);
                        return;
                    }
                    break;
                }
            case 24:
                if (Engine.checkEvent(22)) {
                    // The state is assigned directly here rather than through setStateDelayed.
                    state = 87;
                    return;
                }
                applyStance();
                return;
            case 26:
                // The player's squad holds here until phase reaches 2. After that, a unit with an
                // attack range restarts, unless it is playing animation 73 or 74.
                if (phase < 2 && squad == Engine.player.squad) {
                    animFrame--;
                    return;
                }
                if (attackRange != -1 && animId != 73 && animId != 74) {
                    animFrame = 0;
                    return;
                }
                animFrame--;
                return;
            case 30:
                animFrame--;
                // Sets the shared target to the active unit before raising event 3 and moving the
                // round to state 2.
                target = Squad.activeUnit;
                handleEvent(null, 3, "player_fixes.h", 356);
                Squad.roundState = 2;
                Engine.startTimer(1140, "player_fixes.h", 358);
                return;
            case 33:
                animFrame--;
                Engine.focusUnit = this;
                setStateDelayed(34, "player_fixes.h", 320);
                Engine.cameraLocked = false;
                target = this;
                if (squad == Engine.player.squad) {
                    Engine.startTimer(360, "player_fixes.h", 334);
                    return;
                }
                break;
            case 34:
                applyEvent(squad.side, "player_fixes.h", 338);
                if (squad != Engine.player.squad) {
                    chooseAction();
                    Engine.startTimer(540, "player_fixes.h", 342);
                    resetHealthToMin();
                }
                // elapsedTime is cast to int before the comparison, so only whole units are
                // compared with timeLimit.
                if ((int) Engine.elapsedTime > Squad.timeLimit) {
                    squad.onLeave("player_fixes.h", 348);
                }
                animFrame--;
                return;
            case 36:
                zeroHealth();
                releaseSlots();
                startAnimation();
                // Each completion adds 1 move, 5 reserve ticks, and 5 to this unit's first
                // cooldown counter.
                squad.moveCount++;
                squad.reserveTick += 5;
                cooldowns[0] += 5;
                // When the engine is inactive, the exit is only flagged and screen 29 is recorded;
                // otherwise screen 4 is shown at once.
                if (!Engine.isActive()) {
                    Engine.pendingExit = true;
                    Engine.menuDirty = true;
                    Engine.screenId = 29;
                    return;
                }
                Engine.showScreen(4);
                return;
            case 38:
                // Returns without touching animFrame, unlike the default branch, which sets it to
                // 0.
                return;
            case 41:
                pathIndex = -1;
                if (target == null) {
                    setStateDelayed(81, "player_fixes.h", 377);
                    return;
                }
                // A null target sends the unit to state 81 before squad.pose is checked.
                if (squad.pose == Squad.idlePose) {
                    applyStance();
                    return;
                }
                finishAction("player_fixes.h", 383);
                return;
            case 43:
                animFrame--;
                resetHealthToMin();
                syncPosition();
                // attackRange is passed as the event code.
                handleEvent(null, attackRange, "player_fixes.h", 303);
                return;
            case 48:
                applyStance();
                return;
            case 52:
                // Shifting right by 2 divides by 4, so the default lastHeading of 490 gives health
                // 122.
                setHealth(lastHeading >> 2, true);
                setStateDelayed(49, "player_fixes.h", 749);
                return;
            case 54:
                zeroHealth();
                setStateDelayed(57, "player_fixes.h", 599);
                animFrame--;
                stopMoving();
                return;
            case 59:
                // Only when the target is this unit, its startTime is 1, and it plays animation
                // 132 or 133. Otherwise the case breaks with animFrame unchanged.
                if (target != null && target.startTime == 1 && target == this && (animId == 132 || animId == 133)) {
                    Engine.triggerEvent(18);
                    Engine.refreshEvents();
                    setStateDelayed(60, "player_fixes.h", 758);
                    animFrame--;
                    return;
                }
                break;
            case 60:
                animFrame--;
                return;
            case 61:
                animFrame--;
                return;
            case 64:
                animFrame--;
                return;
            case 65:
                animFrame--;
                return;
            case 66:
                {
                    // The frame is held when assist level 3 finds the squad missing a secondary or
                    // tertiary index (-1).
                    boolean holdFrame = assistLevel == 3 && (squad.secondaryIdx == -1 || squad.tertiaryIdx == -1);
                    if (!holdFrame) {
                        // Maps 118→136 and 119→137, and 120→138 and 121→139.
                        if (animId != 121 && animId != 120) {
                            playAnim(136 + (animId - 118), 0);
                        } else {
                            playAnim(138 + (animId - 120), 0);
                        }
                    } else {
                        animFrame--;
                    }
                    angle = -1332;
                    setStateDelayed(67, "player_fixes.h", 799);
                    Engine.signalUnit(this, 0, 39);
                    return;
                }
            case 67:
                animFrame--;
                return;
            case 68:
                animFrame--;
                return;
            case 70:
                // Animations 146 and 147 hand over to 87 and 86. Otherwise the round and sub-state
                // decide whether to restart or step back.
                if (animId == 146) {
                    playAnim(87, 0);
                    return;
                }
                if (animId == 147) {
                    playAnim(86, 0);
                    return;
                }
                if (Squad.roundState == 1) {
                    animFrame = 0;
                    return;
                }
                if (Squad.subState == 0) {
                    animFrame--;
                    return;
                }
                animFrame = 0;
                return;
            case 77:
                moveTowardTarget(0, 38, energy);
                busyFlag = 1;
                Engine.focusUnit = Engine.ballUnit;
                Engine.resetCamera();
                if (Engine.kickSide == 1) {
                    // kickSide 1 picks animation 136 and any other value picks 137.
                    setAnim(136, 0, 1);
                } else {
                    setAnim(137, 0, 1);
                }
                setStateDelayed(67, "player_fixes.h", 851);
                angle = -1332;
                Engine.signalUnit(this, 1, 68);
                return;
            case 101:
                setStateDelayed(3, "player_fixes.h", 219);
                // Uses the inherited plane value as the side.
                setSide(plane, "player_fixes.h", 220);
                return;
            default:
                // Any state without its own branch restarts from frame 0.
                animFrame = 0;
                break;
        }
    }

    public final void applyStateEffects() {
        // Scroll offsets are read once here. Case 52 also reads Engine.scrollOffsetX and Y again
        // after setCameraTarget.
        int scrollX = Engine.scrollOffsetX;
        int scrollY = Engine.scrollOffsetY;
        // Both timeouts go through setStateDelayed. The player's timer starts whether or not
        // either roll succeeds.
        if (state == 55) {
            if (Engine.roll(120)) {
                setStateDelayed(19, "player_fixes.h", 917);
            } else if (Engine.roll(780)) {
                setStateDelayed(21, "player_fixes.h", 923);
            }
            if (Engine.player == this) {
                Engine.startTimer(240, "player_fixes.h", 932);
            }
        }
        switch (state) {
            case 5:
                paused2 = true;
                break;
            case 19:
                {
                    Engine.firstActionDone = true;
                    // The event is applied only for side 2 with plane above 4, or side 6 with
                    // plane below 4.
                    if (squad.side == 2 && plane > 4 || squad.side == 6 && plane < 4) {
                        applyEvent(squad.side, "player_fixes.h", 1087);
                    }
                    computeOffset(plane, posX, posY, 8880);
                    Engine.startCameraPan(Engine.ballUnit.posX, Engine.ballUnit.posY, cameraX, cameraY, 7770, 192, 8);
                    Engine.stopCamera();
                    // target.squad is read before target is set to null further down, so target
                    // must be non-null when this state starts.
                    Engine.activeSquad = target.squad;
                    Engine.follow(this);
                    GloftRR07.stateThread.play(0, 5);
                    anchor = this;
                    Engine.focusUnit = this;
                    Engine.shakeX = 0;
                    Engine.shakeY = 0;
                    target = null;
                    if (Engine.player.squad.pose == Squad.runPose) {
                        selectNextTarget();
                    }
                    Engine.cutsceneType = 2;
                    break;
                }
            case 21:
                {
                    if (squad.side == 2 && plane > 4 || squad.side == 6 && plane < 4) {
                        applyEvent(squad.side, "player_fixes.h", 1126);
                    }
                    // Differs from state 19 in its offset constant, pan parameters and cutscene
                    // type, and it focuses the ball unit instead of this unit.
                    computeOffset(plane, posX, posY, 14208);
                    Engine.startCameraPan(Engine.ballUnit.posX, Engine.ballUnit.posY, cameraX, cameraY, 124320, 192, 22);
                    Engine.stopCamera();
                    Engine.activeSquad = target.squad;
                    Engine.follow(this);
                    GloftRR07.stateThread.play(0, 5);
                    anchor = this;
                    Engine.focusUnit = Engine.ballUnit;
                    Engine.shakeX = 0;
                    Engine.shakeY = 0;
                    target = null;
                    if (Engine.player.squad.pose == Squad.runPose) {
                        selectNextTarget();
                    }
                    Engine.cutsceneType = 3;
                    break;
                }
            case 22:
                {
                    anchor = this;
                    Engine.shakeX = 0;
                    Engine.shakeY = 0;
                    // ready picks between the dying draw, with scaled health 0 and a sync, and the
                    // idle draw.
                    if (ready) {
                        drawDying();
                        setHealthScaled(0);
                        syncPosition();
                    } else {
                        drawIdle();
                    }
                    Engine.activeSquad = target.squad;
                    Engine.follow(this);
                    GloftRR07.stateThread.play(0, 5);
                    target = null;
                    if (Engine.player.squad.pose == Squad.runPose) {
                        selectNextTarget();
                    }
                    Engine.cutsceneType = 1;
                    Engine.cutsceneStep = 0;
                    // anchor was set to this unit above, so the player takes its own lastHeading
                    // as health.
                    if (this == Engine.player) {
                        setHealth(anchor.lastHeading, true);
                        syncPosition();
                    }
                    break;
                }
            case 24:
                {
                    // When event 22 is set, the unit at the selected slot becomes bestTarget,
                    // focusPlayer, guardA and dragUnit together.
                    if (Engine.checkEvent(22)) {
                        Unit chosen = units[Engine.selectedSlot];
                        bestTarget = chosen;
                        focusPlayer = chosen;
                        guardA = chosen;
                        dragUnit = chosen;
                    }
                    moveTowardTarget(scrollX, scrollY, 0);
                    Engine.setZoom(0);
                    // Needs a non-null currentUnit.
                    Engine.activeSquad = currentUnit.squad;
                    Engine.follow(this);
                    squad.targetX++;
                    break;
                }
            case 48:
                {
                    anchor = this;
                    Engine.activeSquad = anchor.squad;
                    Engine.follow(this);
                    GloftRR07.stateThread.play(0, 5);
                    // The animation is saved before drawHealthBar and setStateDelayed, and put
                    // back afterwards, so the unit keeps the animation it was playing.
                    int savedAnimId = this.animId;
                    int savedAnimFrame = this.animFrame;
                    drawHealthBar();
                    target = null;
                    anchor.squad.clearUnits();
                    currentUnit = null;
                    Engine.resetReplay();
                    // Queues state 48 again.
                    setStateDelayed(48, "player_fixes.h", 1306);
                    this.animId = savedAnimId;
                    this.animFrame = savedAnimFrame;
                    break;
                }
            case 52:
                target = null;
                currentUnit = null;
                busyFlag = 0;
                // The camera target is the start-of-call scroll offset shifted left 8 bits (×
                // 256). The centre point uses the position plus the scroll offsets as read again
                // now.
                Engine.setCameraTarget(scrollX << 8, scrollY << 8);
                Engine.centerCamera(posX + Engine.scrollOffsetX, posY + Engine.scrollOffsetY);
                Engine.cameraTargetX = posX + Engine.scrollOffsetX;
                Engine.cameraTargetY = posY + Engine.scrollOffsetY;
                Engine.focusUnit = Engine.ballUnit;
                Engine.shakeX = 0;
                Engine.shakeY = 0;
                break;
            case 54:
                {
                    anchor = this;
                    busyFlag = 1;
                    GloftRR07.stateThread.play(0, 5);
                    // The first half counts in hitCount and the second half in sideCount.
                    if (!Engine.secondHalf) {
                        squad.hitCount++;
                    } else {
                        squad.sideCount++;
                    }
                    Engine.showHud = false;
                    drawProjectile();
                    target = null;
                    Engine.needsRedraw = true;
                    break;
                }
            case 60:
                target = null;
                currentUnit = this;
                busyFlag = 1;
                Engine.cutsceneTimer = 0;
                Engine.startTimer(1800, "player_fixes.h", 1344);
                // Bit 2 of the visibility mask being clear sends event 34 to the player's squad's
                // primary unit; bit 1 does the same for the partner squad. An index of -1 means
                // none, and units must exist.
                if ((Engine.visibilityMask & 2) == 0 && units != null && Engine.player.squad.primaryIdx != -1) {
                    units[Engine.player.squad.primaryIdx].handleEvent(null, 34, "player_fixes.h", 1350);
                }
                if ((Engine.visibilityMask & 1) == 0 && units != null && Engine.player.squad.partner.primaryIdx != -1) {
                    units[Engine.player.squad.partner.primaryIdx].handleEvent(null, 34, "player_fixes.h", 1356);
                }
                break;
            case 61:
                if (displayMode == 1) {
                    int step;
                    // A non-zero fixedStep wins. Otherwise getRate(1) is divided by divisor when
                    // divisor is non-zero, and the undivided rate is used if the quotient is 0.
                    if (Engine.fixedStep == 0) {
                        if (Engine.divisor == 0) {
                            step = Engine.getRate(1);
                        } else {
                            step = Engine.getRate(1) / Engine.divisor;
                        }
                        if (step == 0) {
                            step = Engine.getRate(1);
                        }
                    } else {
                        step = Engine.fixedStep;
                    }
                    int remaining;
                    // remaining is the number of ticks until dropTimer + step. With step 10 and
                    // dropTimer 100: tick 80 gives 30, so angle is maxAngle / 3; tick 95 gives 15,
                    // so angle is maxAngle; tick 105 gives 5, so angle is 0; tick 110 gives 0, so
                    // angle is maxAngle.
                    if ((remaining = dropTimer + step - Engine.currentTick) == 0) {
                        angle = Engine.maxAngle;
                    } else if (remaining / step == 0) {
                        angle = 0;
                    } else {
                        angle = Engine.maxAngle / (remaining / step);
                    }
                    // Locked only on the exact tick that equals dropTimer.
                    squad.locked = Engine.currentTick == dropTimer;
                }
                break;
            case 64:
                // Event 37 goes to the squad's primary unit unless it is already in state 61 or
                // 65.
                if (units[squad.primaryIdx].state != 61 && units[squad.primaryIdx].state != 65) {
                    units[squad.primaryIdx].handleEvent(null, 37, "player_fixes.h", 1374);
                }
                break;
            case 101:
                // Setting cursorUnit keeps the block after the switch from running even though
                // target is cleared.
                cursorUnit = this;
                sendPlayerAction();
                dragging = true;
                paused = true;
                target = null;
                break;
            default:
                break;
        }
        // Runs after every state. When neither a target nor a cursor unit remains, focus returns
        // to the ball unit. Display mode 1 is set only when currentUnit is also null and screen 3
        // is showing.
        if (target == null && cursorUnit == null) {
            Squad.sideB = null;
            Engine.focusUnit = Engine.ballUnit;
            Engine.busy = false;
            if (currentUnit == null && Engine.screenId == 3) {
                changeDisplayMode(1);
            }
        }
    }

    public final void handleEvent(Unit other, int event, String file, int line) {
        // Forwards only other and event to processEvent.
        processEvent(other, event);
    }
}
