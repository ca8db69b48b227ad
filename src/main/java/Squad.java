/**
 * Runs a tug-of-war contest between two teams of fifteen units and lays those teams out on the
 * field. Each team owns fifteen consecutive entries of Unit.units starting at baseSlot, and charm
 * points to the opposing team. A single contest at a time lives in the static fields.
 * startBattleWithFlags sets phase to 1, tick or positionUnit move it to 2, beginCapture or
 * beginRetreat move it to 3, and resetState returns it to 0. Each frame, tick steps Engine.barX
 * toward barTargetX and derives blend and activeSide from where the bar sits. The instance methods
 * sort units by posX into Unit.sortBuffer, rank them by distance to choose a captain, and give
 * offsetX/offsetY targets to the units on either side of a central unit.
 */
public final class Squad {

	/**
	 * Zero means no contest is running. startBattleWithFlags skips its setup while this is above
	 * zero.
	 */
	public static int phase;
	/**
	 * Passed to setHealth by positionUnit. It starts at 128 with no target unit and 64 with one.
	 * In phase 2, tick recomputes it from the bar balance.
	 */
	public static int blend;
	/**
	 * Player number of the side the bar currently favours. positionUnit copies it onto each unit
	 * it positions.
	 */
	public static int activeSide;
	public static int supportMode;
	public static int savedBlend;
	/**
	 * Counts units passed to positionUnit other than Unit.bestTarget, and the fourth one forces
	 * phase 2. tick draws the bar only once this reaches 2, and layoutFormation sets it to 8
	 * directly.
	 */
	public static int joinedCount;
	public static boolean free;
	public static boolean primaryFlag;
	public static int idleFlag;
	public static int readyTime;
	public int strength;
	public static int squadStrength;
	public static int phaseTimer;
	public static int keeperOffset = 888;
	public static Unit leader;
	public static Unit reserveUnit;
	public static Unit backupUnit;
	public static Unit swapUnit;
	public static int swapDistance;
	public static int swapSide;
	public static final int[] wideFormation = { -512, 512, 512, 512, 0, 1536, -1024, 1536, 1024, 1536, 0, 2560, -1536, 1536, 1536,
			1536 };
	// x/y offset pairs for the eight formation places
	public static final int[] formation = { 0, 512, -1024, 512, 1024, 512, -512, 1536, 512, 1536, -1536, 1536, 1536, 1536, 0,
			2560 };
	/**
	 * Role given to each of the first eight units in layoutFormation, where role*2 indexes
	 * formation. For example, unit 0 gets role 2, so it reads formation[4] and formation[5], which
	 * are 1024 and 512.
	 */
	public static final byte[] formationOrder = { 2, 0, 1, 3, 4, 7, 6, 5 };
	/**
	 * setPose and prepareRound compare against this array by reference, so only this exact array
	 * counts as the idle pose.
	 */
	public static final int[] idlePose = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -6319, 0, 1451, 4096, 24761, 16384,
			9221, 8192, 16991, 12288, -21859, 8192, -14089, 20480 };
	public static int joinTime;
	public static final int[] runPose = null;
	/**
	 * Unit numbers used as offsets from baseSlot. prepareRound allocates it with fifteen entries,
	 * and it must exist before arrangeFormation or pickFreeUnit runs.
	 */
	public byte[] order = null;
	public int pending;
	public int selectCount;
	public int placedCount;
	public int scanIndex;
	public int auxValue;
	public int[] pose;
	/**
	 * Set to 1 when pose is idlePose and 0 otherwise. setPose uses it to decide when to restart
	 * poseTicks.
	 */
	public int poseIndex;
	public static int rangeBonus;
	/**
	 * Set in phase 0 by updateMorale when the opposing team has not settled yet. The second team
	 * to arrive clears the first team's flag instead.
	 */
	public boolean settled;
	/**
	 * The unit passed as playerUnit to startBattleWithFlags. Unit.bestTarget holds the targetUnit
	 * side of the same contest.
	 */
	public static Unit bestTarget = null;
	public static int pauseState;
	/**
	 * Starting wait that setCooldown hands to the next unit before lowering it. arrangeFormation
	 * resets it to 64 during a contest and to 80 otherwise.
	 */
	public int initiative;
	public static int sequenceState;
	/**
	 * The pivot, left and right indices are absolute indices into Unit.units, and each is -1 when
	 * unset. clearUnitsFor uses them to spare busy units.
	 */
	public int pivotIndex;
	public int auxCount;
	public int leftIndex;
	public int rightIndex;
	public boolean auxFlag;
	public int turnCount;
	public Unit auxUnit;
	public static int resumeTime;
	public int poseTicks;
	public static boolean eightMan;
	public int missCount;
	public static int reserveCount;
	public static int reserveTime;
	public static int reserveSide;
	public static int reserveIndex;
	public static boolean interrupted;
	public static final int[] wideSpread = { -2048, 4096, 0, 4096, 2048, 4096, -3072, 6144, -1024, 6144, 1024, 6144, 3072, 6144,
			0, 8192, -6319, 0, 1451, 4096, 24761, 16384, 9221, 8192, 16991, 12288, -21859, 8192, -14089, 20480 };
	public int baseSlot;
	/**
	 * Player 2 makes sideSign keep the sign of its argument, and any other value negates it.
	 * Several animation choices also depend on it.
	 */
	public int player;
	/**
	 * The opposing team. Most pose and broadcast changes are applied to this team and to charm
	 * together.
	 */
	public Squad charm;
	public Unit captain;
	public int spareCounter;
	public int moveCount;
	public int pushCount;
	public int hitCount;
	public int fleeCount;
	public int sideCount;
	public int lostCount;
	public int winCount;
	public int bonusCount;
	public int clearCount;
	public int cooldownCount;
	public static int roundCount;
	public static int resetCount;

	public static final void startBattle(Unit targetUnit, Unit playerUnit) {
		startBattleWithFlags(targetUnit, playerUnit, 0);
	}

	/**
	 * Bit 0 of flags sets primaryFlag. Bit 1 makes the selected unit the first unit in
	 * Engine.slotOrder instead of playerUnit.getSlot(). Passing any unit turns eightMan off. With
	 * eightMan on, both units are taken from the previous contest's bestTarget fields after
	 * resetBattle lays the field out again.
	 */
	public static final void startBattleWithFlags(Unit targetUnit, Unit playerUnit, int flags) {
		if(targetUnit != null || playerUnit != null) {
			eightMan = false;
		}

		interrupted = false;
		joinedCount = 0;
		if(eightMan) {
			resetBattle();
			playerUnit = Squad.bestTarget;
			targetUnit = Unit.bestTarget;
		} else {
			++roundCount;
		}

		Engine.resetScreen();
		Unit.alerted = false;
		// The counters, screen reset and alert clear above run even when a contest is already in
		// progress. Only the setup below is skipped.
		if(phase > 0) {
			return;
		}

		sequenceState = 0;
		primaryFlag = (flags & 1) > 0;
		Unit.selected = null;
		idleFlag = 1;
		free = false;
		Engine.rotating = false;
		Engine.blinkPhase = 0;
		phase = 1;
		if(targetUnit == null) {
			blend = 128;
		} else {
			blend = 64;
		}

		activeSide = playerUnit.team.player;
		supportMode = 1;
		Unit.bestTarget = targetUnit;
		Squad.bestTarget = playerUnit;
		// With no targetUnit, the opposing team's strength is measured and one of its units
		// becomes both Unit.selected and Unit.bestTarget.
		if(targetUnit == null) {
			playerUnit.team.charm.strength = playerUnit.team.charm.lastHit(playerUnit.team.charm.order);
			if((flags & 2) > 0) {
				Unit.selected = Unit.bestTarget = Unit.units[playerUnit.team.charm.baseSlot + Engine.slotOrder[0]];
			} else {
				Unit.selected = Unit.bestTarget = playerUnit.getSlot();
			}

			playerUnit.team.charm.onHit(playerUnit, "maul.h", 134);
			Unit.bestTarget.speed = 0;
			Unit.bestTarget.role = 0;
			Unit.bestTarget.signal(null, 1, "maul.h", 138);
		} else {
			// Places the target 888 away from the player along the target team's side direction,
			// at rest.
			targetUnit.posX = playerUnit.posX;
			targetUnit.posY = playerUnit.posY + targetUnit.team.sideSign(888);
			targetUnit.velX = 0;
			targetUnit.velY = 0;
			if(targetUnit.team != Engine.user.team) {
				Unit.canFlee = true;
			}

			targetUnit.signal(null, 42, "maul.h", 161);
			targetUnit.team.onHit(targetUnit, "maul.h", 162);
			targetUnit.waitTicks = 72;
			targetUnit.team.strength = targetUnit.team.lastHit(targetUnit.team.order);
		}

		playerUnit.signal(null, 41, "maul.h", 171);
		playerUnit.team.onHit(playerUnit, "maul.h", 172);
		playerUnit.team.strength = playerUnit.team.lastHit(playerUnit.team.order);
		playerUnit.waitTicks = 72;
		Engine.wait(240, "maul.h", 197);
		Engine.barStart = 0;
		Engine.focusOffset = 0;
		Engine.focusVelocity = 200;
		Engine.barLocked = false;
		Engine.hidden = false;
		Engine.frozen = false;
		Engine.barTicks = 0;
		// After this many milliseconds of phase 1, tick can move on to phase 2.
		readyTime = (int)Engine.clock + 8000;
		// Width of the bar segment. It is 10 when the user team is stronger than its opponent.
		// Otherwise it shrinks with the strength gap d, capped at 30: d=0 gives 2+240/30=10, d=15
		// gives 6, d=30 gives 2, and d=10 gives 2+160/30=7.
		if(Engine.user.team.strength > Engine.user.team.charm.strength) {
			squadStrength = 10;
		} else {
			squadStrength = 2 + (30 - Math.min(Engine.user.team.charm.strength - Engine.user.team.strength, 30)) * 8 / 30;
		}

		// Odd widths drop by one, so d=10 ends at 6. The result stays even, which keeps the
		// halving below exact.
		if(squadStrength % 2 == 1) {
			--squadStrength;
			if(squadStrength == 0) {
				squadStrength = 2;
			}
		}

		// Centres the segment, whose width is squadStrength+6, on position 40. For example, a
		// width of 16 gives barTargetX 32, and a width of 8 gives 36.
		Engine.barTargetX = 40 - (squadStrength + 6 >> 1);
		Engine.barX = Engine.barTargetX;

		if(Unit.target != null) {
			if(Unit.target.team == Engine.user.team) {
				Engine.focusOffset = 0;
				Engine.focusVelocity = 200;
			} else {
				Engine.focusOffset = Engine.pickOffset(79);
				Engine.focusVelocity = -200;
			}
		}

		if(eightMan) {
			blend = 0;
		}

		// tick moves phase 1 to phase 2 once this timer passes, even if readyTime has not been
		// reached.
		phaseTimer = (int)Engine.clock + 4000;
	}

	/**
	 * While pauseState is above zero, only Engine.loadFlag is set. Otherwise the contest ends,
	 * keeping the user team idle and setting the opponent to runPose.
	 */
	public static final void beginRetreat() {
		if(pauseState > 0) {
			markLoaded();
		} else {
			Unit.selected = null;
			readyTime = (int)Engine.clock + 3000;
			// tick restores this value once a swap dialog closes.
			savedBlend = blend;
			if(Unit.receiver != null) {
				if(Unit.nextId == 0) {
					supportMode = 5;
				} else {
					supportMode = 1;
				}
			}

			phase = 3;
			Engine.user.team.setPose(idlePose);
			Engine.user.team.charm.setPose(runPose);
			// Only when the player-side unit belongs to the other team does the target unit switch
			// to mode 5 and the user team run joinTeam.
			if(Squad.bestTarget.team != Engine.user.team) {
				free = true;
				blend = 0;
				sequenceState = 2;
				Unit.bestTarget.setAttackAnim();
				Unit.bestTarget.setMode(5, "maul.h", 299);
				Unit.bestTarget.linkIndex = -1;
				Unit.bestTarget.waitTicks = 90;
				Squad.bestTarget.signal(Unit.bestTarget, 0, "maul.h", 304);
				Engine.user.team.onJoinNotice("maul.h", 306);
			}

			Engine.wait(360, "maul.h", 309);
			Engine.rotating = true;
		}
	}

	/**
	 * Mirror of beginRetreat with the poses swapped. The joining step runs for the opposing team
	 * when the player-side unit is on the user team.
	 */
	public static final void beginCapture() {
		Unit.selected = null;
		phase = 3;
		Engine.user.team.setPose(runPose);
		Engine.user.team.charm.setPose(idlePose);
		if(Squad.bestTarget.team == Engine.user.team) {
			free = true;
			blend = 0;
			sequenceState = 2;
			Unit.target = Unit.bestTarget;
			Unit.bestTarget.setAttackAnim();
			Unit.bestTarget.setMode(5, "maul.h", 347);
			Unit.bestTarget.linkIndex = -1;
			Unit.bestTarget.waitTicks = 90;
			Unit.target.signal(Unit.bestTarget, 0, "maul.h", 352);
			Engine.user.team.charm.onJoinNotice("maul.h", 354);
		}

		Engine.wait(240, "maul.h", 357);
	}

	public static final void tick() {
		if(phase != 0) {
			// The timer set at start can end phase 1 on its own, independently of the readyTime
			// check further down.
			if(phase == 1 && (int)Engine.clock > phaseTimer) {
				phase = 2;
				Engine.wait(1140, "maul.h", 368);
			}

			int centerX = Squad.bestTarget.screenX;
			int centerY = Squad.bestTarget.screenY - 50;
			if(phase != 3 && !Engine.swapping) {
				// Signed distance of the segment centre from position 40. For example, with width
				// 16 and barX 24, balance is 24+8-40=-8, so the opponent becomes activeSide and,
				// in phase 2, blend becomes 8*256/40+64=115. A balance of zero hands the side to
				// the player-side unit's team.
				int balance = Engine.barX + ((squadStrength + 6 >> 1) - (squadStrength & 1)) - 40;
				if(balance < 0) {
					activeSide = Engine.user.team.charm.player;
					balance = -balance;
				} else if(balance > 0) {
					activeSide = Engine.user.team.player;
				} else {
					activeSide = Squad.bestTarget.team.player;
				}

				if(phase > 1) {
					blend = balance * 256 / 40;
					blend += 64;
				}
			}

			if(!Engine.swapping) {
				// The bar moves 4 per frame and snaps onto its target. Reaching a target of 3 or
				// less ends the contest through beginCapture. Reaching a target of
				// 77-(squadStrength+6) or more ends it through beginRetreat; with width 16 that
				// threshold is 61.
				if(Engine.barX > Engine.barTargetX) {
					Engine.barX -= 4;
					if(Engine.barX <= Engine.barTargetX) {
						Engine.barX = Engine.barTargetX;
						if(Engine.barTargetX <= 3) {
							beginCapture();
						}
					}
				} else if(Engine.barX < Engine.barTargetX) {
					Engine.barX += 4;
					if(Engine.barX >= Engine.barTargetX) {
						Engine.barX = Engine.barTargetX;
						if(Engine.barTargetX >= 77 - (squadStrength + 6)) {
							beginRetreat();
						}
					}
				}
			} else if(!Engine.isDialogOpen()) {
				// The bar stays frozen while swapping. Once the dialog closes, the blend saved
				// before the swap comes back.
				Engine.swapping = false;
				blend = savedBlend;
				Engine.wait(1320, "maul.h", 504);
			}

			if(Engine.isDialogOpen() && !Engine.frozen && !Engine.hidden) {
				Engine.drawIcon(5, centerX, centerY - 18);
				// Any exception while building or drawing the label is swallowed so that the rest
				// of the frame still draws.
				try {
					Engine.fonts[0].drawText(Engine.image, Engine.buildLabel(0, Engine.fonts[0], Engine.textCode(53), 80, 2, 0), centerX, centerY - 11 - 4 - 17, 65, 2);
				} catch (Exception ignored) {
					;
				}
			}

			if(phase == 2) {
				Engine.refreshHud();
			}

			// Screen x of the segment, measured from the left edge 40 pixels left of centreX.
			int barLeft = -40 + centerX + Engine.barX + (squadStrength + 6 >> 1);
			int focusX = centerX + -40 + Engine.lateralOffset(Engine.focusOffset);
			// Toggling every frame while rotating makes the bar visible only on alternate frames.
			if(Engine.rotating) {
				Engine.blinkPhase ^= 1;
			}

			if(Engine.blinkPhase == 0 && joinedCount >= 2) {
				Engine.drawBackdrop(centerX, centerY, barLeft);
				Engine.drawBars(barLeft, centerY);
				// In phase 2 the crowd draws on every visible frame. In phase 1 idleFlag flips
				// between 1 and 0, so the crowd draws on every other visible frame. In phase 3
				// idleFlag is just held at 1.
				if(phase != 2 && (phase != 1 || idleFlag != 1)) {
					idleFlag = 1;
				} else {
					// Phase 1 also ends here once readyTime passes, and the focus is re-aimed the
					// same way as at start.
					if(phase == 1 && (int)Engine.clock >= readyTime) {
						phase = 2;
						readyTime = 0;
						if(Unit.target != null) {
							if(Unit.target.team == Engine.user.team) {
								Engine.focusOffset = 0;
								Engine.focusVelocity = 200;
							} else {
								Engine.focusOffset = Engine.pickOffset(79);
								Engine.focusVelocity = -200;
							}
						}
					}

					idleFlag = 0;
					if(Engine.swapping) {
						Engine.drawCrowd(focusX, centerY, true);
					} else {
						Engine.drawCrowd(focusX, centerY, false);
					}
				}
			}

			Engine.drawMarkers(centerX, centerY);
			Engine.drawLines(centerX, centerY);
			if(phase == 1 && joinedCount >= 2) {
				try {
					Engine.fonts[0].drawText(Engine.image, Engine.buildLabel(0, Engine.fonts[0], Engine.textCode(52), 80, 2, 0), centerX, centerY - 11 - 4,
							65, 2);
				} catch (Exception ignored) {
					;
				}
			}

		}
	}

	/**
	 * Gives a unit the current blend and side, then its cooldown and animation. This also advances
	 * the contest once four non-target units have joined.
	 */
	public final void positionUnit(Unit unit) {
		unit.setHealth(blend, true);
		unit.side = activeSide;
		unit.refresh();
		this.setCooldown(unit);
		if (unit != Unit.bestTarget && ++joinedCount == 4) {
			phase = 2;
			Engine.wait(1140, "maul.h", 653);
		}

	}

	public final void playCue(Unit unit) {
		if (this.player == 2) {
			unit.playAnim(81, 0);
		} else {
			unit.playAnim(84, 0);
		}

	}

	/**
	 * Average of hero.lastHit(3) over the first count entries of slots, each taken as an offset
	 * from baseSlot. slots must hold at least count entries.
	 */
	public final int lastHit(byte[] slots, int count) {
		int total = 0;

		for (int i = 0; i < count; ++i) {
			Unit hero = Unit.units[this.baseSlot + slots[i]];
			total += hero.lastHit(3);
		}

		return total / count;
	}

	public final int lastHit(byte[] slots) {
		// Eight units are averaged in eight-man play, and three otherwise.
		return eightMan ? lastHit(slots, 8) : lastHit(slots, 3);
	}

	/**
	 * Places the first eight units around the leader's position, clamping its y to the range 55085
	 * to 145789. Each unit stands at formation offsets on this team's side, 512 further back. Unit
	 * 0, for example, goes to x+1024 and y+sideSign(1024).
	 */
	public final void layoutFormation() {
		int baseX = leader.posX;
		int baseY = leader.posY;
		if(baseY > 145789) {
			baseY = 145789;
		} else if(baseY < 55085) {
			baseY = 55085;
		}

		for(int i = 0; i < 8; ++i) {
			Unit unit;
			(unit = Unit.units[this.baseSlot + i]).setMode(6, "scrum_fixes.h", 24);
			unit.role = formationOrder[i];
			int index = unit.role * 2;
			unit.speed = 0;
			unit.posX = baseX + formation[index];
			unit.posY = baseY + sideSign(formation[index + 1] + 512);
			unit.zeroHealth();
			if(this.player == 2) {
				if(unit.number == 5) {
					unit.playAnim(93, 0);
				} else {
					unit.playAnim(92, 0);
				}
			} else if(unit.number == 5) {
				unit.playAnim(100, 0);
			} else {
				unit.playAnim(99, 0);
			}

			// Lower numbers wait longer: number 0 waits 90 ticks and number 7 waits 20.
			unit.waitTicks = (8 - unit.number) * 10 + 10;
		}

		// On the team that is not the leader's, the second unit becomes Squad.bestTarget and
		// joinedCount jumps to 8. On the leader's own team, it becomes Unit.bestTarget instead.
		if(this != leader.team) {
			pauseState = 0;
			joinedCount = 8;
			Squad.bestTarget = Unit.units[this.baseSlot + 1];
		} else {
			Unit.bestTarget = Unit.units[this.baseSlot + 1];
		}

		// The ninth unit stands 3072 ahead in x. On the non-leader team it stays level with baseY
		// and becomes Unit.target. On the leader's team it is set back by keeperOffset.
		this.captain = Unit.units[this.baseSlot + 8];
		if(this != leader.team) {
			this.captain.posX = this.captain.targetX = baseX + 3072;
			SoundEvent keeper = this.captain;
			this.captain.anchorY = baseY;
			keeper.posY = baseY;
			this.captain.playAnim(105, 0);
			this.captain.setMode(30, "scrum_fixes.h", 75);
			Unit.target = this.captain;
		} else {
			this.captain.posX = this.captain.targetX = baseX + 3072;
			this.captain.posY = this.captain.anchorY = baseY + sideSign(keeperOffset);
			this.captain.setMode(102, "scrum_fixes.h", 83);
		}

	}

	/**
	 * Requires leader to be set. Unit.target is nulled here and only set again by the
	 * layoutFormation call on the team that is not leader.team, so the lines after the two layout
	 * calls depend on one of them differing from it.
	 */
	public static final void resetBattle() {
		Unit.target = null;
		leader.team.clearUnits();
		++resetCount;
		Unit.clearFocus();
		Engine.user.team.layoutFormation();
		Engine.user.team.charm.layoutFormation();
		Unit.target.zeroHealth();
		Unit.target.refresh();
		Unit.target.team.sortSlots();
		Unit.target.team.charm.sortSlots();
		Engine.cameraUnit = Unit.target = Unit.units[leader.team.charm.baseSlot + 1];
		Engine.cursor.posX = Engine.cameraUnit.posX;
		Engine.cursor.posY = Engine.cameraUnit.posY;
		Engine.centerOn(Engine.cameraUnit.posX, Engine.cameraUnit.posY);
		// The camera is offset from the centred position by fixed amounts. The panel coordinates
		// are the camera position divided by 256.
		Engine.targetCameraX = Engine.cameraX = Engine.actualCamX - 22528;
		Engine.targetCameraY = Engine.cameraY = Engine.actualCamY - 26624;
		Engine.targetPanelX = Engine.panelX = Engine.cameraX >> 8;
		Engine.targetPanelY = Engine.panelY = Engine.cameraY >> 8;
		Engine.battleScrollX = 0;
		Engine.battleScrollY = 0;
		Engine.zoomX = 16;
		Engine.zoomY = 16;
		Engine.zoomTarget = 16;
		Engine.zoomX = 16;
		Engine.panning = false;
		Unit.focusLocked = false;

		// Every unit numbered above 8 stops and is lined up 13320 behind the player-side unit's y,
		// on its own team's side.
		for(int i = 0; i < Unit.units.length; ++i) {
			Unit unit;
			if((unit = Unit.units[i]).number > 8) {
				unit.speed = 0;
				unit.posY = Squad.bestTarget.posY + unit.team.sideSign(13320);
			}
		}

	}

	/**
	 * Orders the team's fifteen units by ascending posX into Unit.sortBuffer at
	 * baseSlot..baseSlot+14, keeping each unit's slot equal to its index there. A swap happens
	 * only on strictly smaller posX.
	 */
	public final void sortSlots() {
		for(int i = 0; i < 15; ++i) {
			Unit.sortBuffer[this.baseSlot + i] = Unit.units[this.baseSlot + i];
			Unit.sortBuffer[this.baseSlot + i].slot = this.baseSlot + i;
		}

		for(int i = 0; i < 15; ++i) {
			Unit current = Unit.sortBuffer[this.baseSlot + i];

			for(int j = i + 1; j < 15; ++j) {
				Unit other;
				if((other = Unit.sortBuffer[this.baseSlot + j]).posX < current.posX) {
					Unit.sortBuffer[this.baseSlot + i] = other;
					Unit.sortBuffer[this.baseSlot + j] = current;
					other.slot = this.baseSlot + i;
					current.slot = this.baseSlot + j;
					current = Unit.sortBuffer[this.baseSlot + i];
				}
			}
		}

	}

	/**
	 * Resets the team for a new round. When the pose is not idlePose, it spreads the team across
	 * the opponent's posX span, so the opponent must already have been sorted.
	 */
	public final void prepareRound() {
		this.resetCounters();
		this.poseTicks = 0;
		this.settled = false;
		this.turnCount = 0;
		this.captain = null;
		if(this.order == null) {
			this.order = new byte[15];
		}

		pauseState = 0;
		this.pivotIndex = -1;
		this.leftIndex = -1;
		this.rightIndex = -1;

		for(int i = 0; i < 15; ++i) {
			Unit.units[this.baseSlot + i].reset();
		}

		this.sortSlots();
		Object scratch = null;
		Unit.selected = null;
		Unit.guardUnit = null;
		if(this.pose == idlePose) {
			;
		} else {
			// line the team up evenly across the span of the opposing team
			SoundEvent first = Unit.sortBuffer[this.charm.baseSlot];
			Unit last = Unit.sortBuffer[this.charm.baseSlot + 15 - 1];
			// For example, if the opponent spans -20000 to 22000, the spacing is 42000/14=3000.
			// Unit 14 is skipped while the others take successive x values.
			int spacing = (last.posX - first.posX) / (15 - 1);
			int nextX = first.posX;

			for(int i = 0; i < 15; ++i) {
				SoundEvent unit = Unit.sortBuffer[this.baseSlot + i];
				if(this.player == 2) {
					unit.posY = 130693;
				} else {
					unit.posY = 70181;
				}

				if(unit.number != 14) {
					unit.posX = nextX;
					nextX += spacing;
				}
			}

			// Unit 14 copies the x of the opponent's unit 14 and stands 13320 further back on this
			// team's side.
			SoundEvent fullback;
			(fullback = Unit.units[this.baseSlot + 14]).posX = Unit.units[this.charm.baseSlot + 14].posX;
			fullback.posY += this.sideSign(13320);
		}
	}

	/**
	 * Rebuilds Unit.sortBuffer exactly the same way as sortSlots.
	 */
	public final void resortSlots() {
		for(int i = 0; i < 15; ++i) {
			Unit.sortBuffer[this.baseSlot + i] = Unit.units[this.baseSlot + i];
			Unit.sortBuffer[this.baseSlot + i].slot = this.baseSlot + i;
		}

		for(int i = 0; i < 15; ++i) {
			Unit current = Unit.sortBuffer[this.baseSlot + i];

			for(int j = i + 1; j < 15; ++j) {
				Unit other;
				if((other = Unit.sortBuffer[this.baseSlot + j]).posX < current.posX) {
					Unit.sortBuffer[this.baseSlot + i] = other;
					Unit.sortBuffer[this.baseSlot + j] = current;
					other.slot = this.baseSlot + i;
					current.slot = this.baseSlot + j;
					current = Unit.sortBuffer[this.baseSlot + i];
				}
			}
		}

	}

	public final void assignCaptain(Unit unit, int rank) {
		this.captain = unit;
		unit.signal(null, 3, "team_fixes.h", 380);
	}

	public final void onHit(Unit unit, String source, int line) {
		this.updateMorale(unit);
	}

	/**
	 * Does nothing once settled. In eight-man play it only resets order to the identity 0..7.
	 */
	public final void updateMorale(Unit unit) {
		if(this.settled) {
			return;
		}

		if(eightMan) {
			for(int i = 0; i < 8; ++i) {
				this.order[i] = (byte)i;
			}
			return;
		}

		Unit.frameTimer = 0;
		int depth;
		// depth is capped at 99584. The result interpolates between two random draws: it equals
		// the first draw when posY is 50645 or less, and the second draw when posY is 150229.
		// Larger posY values give a negative depth and push the result past the second draw.
		if((depth = 150229 - unit.posY) > 99584) {
			depth = 99584;
		}

		int low = Engine.randomRange(500, 100);
		Unit.morale = low + (99584 - depth) * (Engine.randomRange(1000, 500) - low) / 99584;

		this.arrangeFormation(unit, 1);
		// In phase 0, the first team to arrive is marked settled. The second clears the other
		// team's flag and schedules a resume 8000 ms ahead without settling itself.
		if(phase == 0) {
			if(this.charm.settled) {
				Engine.resetPending = true;
				++roundCount;
				resumeTime = (int)Engine.clock + 8000;
				this.charm.settled = false;
				return;
			}

			this.settled = true;
		}
	}

	/**
	 * Ranks the team by distance to nearTo and picks a captain from that ranking. Mode 21 also
	 * spawns reinforcements.
	 */
	public final void arrangeFormation(Unit nearTo, int mode) {
		this.missCount = 0;
		int capdist = 15;
		int adist = 15;
		this.selectCount = 0;
		Engine.spacingPhase = 0;
		this.captain = null;
		this.pending = 0;
		this.scanIndex = 0;
		this.placedCount = 0;
		if (phase > 0) {
			this.initiative = 64;
		} else {
			this.initiative = 80;
		}

		Engine.spacingX = 50;
		Engine.spacingY = 50;
		Engine.spacingX += rangeBonus;
		Engine.spacingY += rangeBonus;
		Engine.spacingPhase = 0;
		Engine.rotating = false;

		int slot = this.baseSlot;
		int end = slot + 15;

		// fill order with the team's shirt numbers
		for(int index = 0; slot < end && index < 15; ++slot) {
			this.order[index] = (byte)Unit.units[slot].number;
			++index;
		}

		// Selection sort by distance. capdist and adist record where numbers 8 and 9 land, and
		// they stay 15 if a number only reaches the last index, which the loop never checks.
		for(int index = 0; index < 14; ++index) {
			SoundEvent nearest = Unit.units[this.baseSlot + this.order[index]];
			int nearestDist = Engine.distance(nearest, nearTo);

			for(int next = index + 1; next < 15; ++next) {
				SoundEvent other;
				int dist;
				if((dist = Engine.distance(other = Unit.units[this.baseSlot + this.order[next]], nearTo)) < nearestDist) //if lower dist, swap
				{
					nearestDist = dist;
					this.order[index] = (byte)other.number;
					this.order[next] = (byte)nearest.number;
					nearest = other;
				}
			}

			if(this.order[index] == 8) {
				capdist = index;
			} else if(this.order[index] == 9) {
				adist = index;
			}
		}

		// numbers 8 and 9 only lead when they are not among the three nearest units
		if(capdist <= adist) {
			// The earlier-ranked of 8 and 9 becomes captain unless it is in the top three, in
			// which case the other is used if it ranks from 3 to 14. For example, with 8 at rank 1
			// and 9 at rank 5, number 9 is chosen.
			if(capdist < 3) {
				if(adist >= 3 && adist < 15) {
					this.assignCaptain(Unit.units[9 + this.baseSlot], adist);
				}
			} else if(capdist < 15) {
				this.assignCaptain(Unit.units[8 + this.baseSlot], capdist);
			}
		} else if(adist < 3) {
			if(capdist >= 3 && capdist < 15) {
				this.assignCaptain(Unit.units[8 + this.baseSlot], capdist);
			}
		} else if(adist < 15) {
			this.assignCaptain(Unit.units[9 + this.baseSlot], adist);
		}

		// Falls back to the seventh-nearest unit.
		if(this.captain == null) {
			this.assignCaptain(Unit.units[this.baseSlot + this.order[6]], 6);
		}

		this.captain.waitTicks = 0;
		this.captain.role = -1;
		this.captain.speed = 0;
		Object scratch = null;
		if(mode == 21) {
			this.spawnReinforcements();
		}
	}

	/**
	 * For example, sideSign(888) is 888 for player 2 and -888 otherwise.
	 */
	public final int sideSign(int value) {
		return this.player == 2 ? value : -value;
	}

	/**
	 * Signals every team unit except the excluded one, passing it as the sender. Passing null
	 * reaches all fifteen.
	 */
	public final void broadcastTo(Unit except, int event) {
		int slot = this.baseSlot;

		for(int end = slot + 15; slot < end; ++slot) {
			Unit target = Unit.units[slot];
			if(target != except) {
				target.signal(except, event, "team_fixes.h", 615);
			}
		}

	}

	public final void playVictoryCue(Unit unit) {
		// Units with role below 2 play a win or loss animation depending on whether they are on
		// the user team. Others get the same animation as playCue.
		if (unit.role < 2) {
			if (unit.team == Engine.user.team) {
				unit.playAnim(62, 1);
			} else {
				unit.playAnim(74, 0);
			}
		} else if (this.player == 2) {
			unit.playAnim(81, 0);
		} else {
			unit.playAnim(84, 0);
		}

	}

	/**
	 * Each call gives the unit the current initiative, then lowers it by 8 during a contest and by
	 * 10 otherwise. Starting from 64, successive units wait 64, 56, 48 and so on.
	 */
	public final void setCooldown(Unit unit) {
		unit.waitTicks = this.initiative;
		if (phase > 0) {
			this.initiative -= 8;
		} else {
			this.initiative -= 10;
		}

		unit.setFlag(0);
		if (phase > 0) {
			this.playCue(unit);
		} else {
			this.playVictoryCue(unit);
		}

	}

	public final void reassignTarget() {
		Unit replacement;
		if ((replacement = this.pickFreeUnit(6, 1)) != null) {
			// role becomes the zero-based order in which the unit was placed.
			replacement.role = this.placedCount - 1;
		}

	}

	public final void spawnReinforcements() {
		if (!Engine.canPlay()) {
			;
		} else {
			// Engine.reinforcements counts every attempt, including those where pickFreeUnit
			// returns null.
			for (int i = 0; i < 4; ++i) {
				this.pickFreeUnit(4, 21);
				++Engine.reinforcements;
			}

		}
	}

	/**
	 * Scans order from the start for the first idle unit with no role that is outside state 39 and
	 * is none of the special units. It signals that unit with event and counts it in placedCount.
	 * It returns null once maxUnits have been placed, or, after bumping missCount, when no unit
	 * qualifies.
	 */
	public final Unit pickFreeUnit(int maxUnits, int event) {
		if (this.placedCount >= maxUnits) {
			return null;
		} else {
			Unit candidate = null;
			this.scanIndex = 0;

			while (this.scanIndex < this.order.length) {
				candidate = Unit.units[this.baseSlot + this.order[this.scanIndex]];
				if (
					candidate.waitTicks <= 0
					&& candidate.role == -1
					&& candidate.state != 39
					&& candidate != Unit.bestTarget
					&& candidate != Squad.bestTarget
					&& candidate != this.captain
					&& candidate != Unit.heldUnit
				) {
					candidate.speed = 0;
					break;
				}

				++this.scanIndex;
			}

			if (this.scanIndex == this.order.length) {
				this.scanIndex = 0;
				++this.missCount;
				return null;
			} else {
				candidate.signal(null, event, "team_fixes.h", 850);
				if (candidate != Unit.bestTarget) {
					++this.placedCount;
				}

				return candidate;
			}
		}
	}

	public final void onLeave(String source, int line) {
		this.leaveTeam();
	}

	/**
	 * Ends the contest. It clears the shared statics and both captains, and sends event 5 to the
	 * opponent's whole team and to this team except its captain.
	 */
	public final void resetState() {
		this.settled = false;
		eightMan = false;
		Unit.paused = false;
		Unit.cursorUnit = null;
		leader = null;
		blend = 0;
		this.broadcastTo(this.captain, 5);
		this.charm.broadcastTo((Unit)null, 5);
		sequenceState = 0;
		Engine.resetPending = false;
		Engine.loadFlag = 0;
		sequenceState = 0;
		pauseState = 0;
		phase = 0;
		this.captain = null;
		this.charm.captain = null;
		Engine.logEvent("team_fixes.h", 916);
	}

	/**
	 * Acts only when a captain exists. The captain's health is zeroed, and event 46 is sent unless
	 * it is in state 24, before resetState clears it.
	 */
	public final void leaveTeam() {
		if (this.captain == null) {
			;
		} else {
			this.captain.setHealth(0, true);
			this.captain.refresh();
			Unit.focusUnit = null;
			this.captain.findNearbyTargets();
			this.captain.showAlertMenu();
			if (this.captain.state != 24) {
				this.captain.signal(null, 46, "team_fixes.h", 942);
			}

			this.resetState();
		}
	}

	public final void onJoinNotice(String source, int line) {
		this.joinTeam();
	}

	/**
	 * Unit.target becomes whichever best target belongs to this team. This team idles and receives
	 * event 6, while the opponent runs and receives event 19, with Engine.user excluded from both.
	 */
	public final void joinTeam() {
		sequenceState = 2;
		this.placedCount = 0;
		Engine.wait(240, "team_fixes.h", 972);
		if (this == Unit.bestTarget.team) {
			Unit.target = Unit.bestTarget;
		} else {
			Unit.target = Squad.bestTarget;
		}

		this.setPose(idlePose);
		this.broadcastTo(Engine.user, 6);
		this.charm.setPose(runPose);
		this.charm.broadcastTo(Engine.user, 19);
		Unit.target.findNearbyTargets();
		joinTime = (int)Engine.clock + 4000;
	}

	public static final void resumeIfReady() {
		if (pauseState == 4 || pauseState == 3 || pauseState == 6) {
			Engine.closeMenu();
		}

	}

	public static final void markLoaded() {
		Engine.loadFlag = 1;
	}

	public final void clearUnits() {
		this.clearUnitsFor(true);
	}

	/**
	 * With all true, every unit of both teams is released. Otherwise only units whose wait has run
	 * out and which are not the pivot, left or right unit are released. This team's units get
	 * event 15, and the opponent's get event 16.
	 */
	public final void clearUnitsFor(boolean all) {
		this.setPose(idlePose);
		this.charm.setPose(runPose);
		Engine.logEvent("team_fixes.h", 1257);

		Unit unit;
		boolean busy;
		for (int i = 0; i < 15; ++i) {
			unit = Unit.units[this.baseSlot + i];
			busy = this.pivotIndex != -1 && Unit.units[this.pivotIndex] == unit || this.leftIndex != -1 && Unit.units[this.leftIndex] == unit || this.rightIndex != -1 && Unit.units[this.rightIndex] == unit;
			if (all || unit.waitTicks <= 0 && !busy) {
				unit.waitTicks = 0;
				unit.role = -1;
				unit.signal((Unit) null, 15, "team_fixes.h", 1283);
			}

			unit = Unit.units[this.charm.baseSlot + i];
			busy = this.charm.pivotIndex != -1 && Unit.units[this.charm.pivotIndex] == unit || this.charm.leftIndex != -1 && Unit.units[this.charm.leftIndex] == unit || this.charm.rightIndex != -1 && Unit.units[this.charm.rightIndex] == unit;
			if (all || unit.waitTicks <= 0 && !busy) {
				unit.waitTicks = 0;
				unit.role = -1;
				unit.signal((Unit) null, 16, "team_fixes.h", 1304);
			}
		}

		Unit.formationIndex = 0;
		this.broadcastTo((Unit) null, 18);
	}

	/**
	 * Gives target offsets to free units, meaning those with no linkedPlayer and in state 3, that
	 * are not the pivot. Units at the pivot's x or beyond count as right.
	 */
	public final void spreadAroundPivot(SoundEvent pivot) {
		int leftCount = 0;
		int rightCount = 0;

		Unit unit;
		for (int i = 0; i < 15; ++i) {
			unit = Unit.sortBuffer[this.baseSlot + i];
			if (unit != pivot && unit.linkedPlayer == null && unit.state == 3) {
				if (unit.posX < pivot.posX) {
					++leftCount;
				} else {
					++rightCount;
				}
			}
		}

		int leftPlaced = 0;
		int rightPlaced = 0;
		// Left units start leftCount*2664 back and step toward the pivot. Right units start 2664
		// back and step away from it.
		int depth = leftCount * 2664;

		for (int i = 0; i < 15; ++i) {
			unit = Unit.sortBuffer[this.baseSlot + i];
			if (unit != pivot && unit.linkedPlayer == null && unit.state == 3) {
				int spacing;
				if (unit.posX < pivot.posX) {
					unit.offsetY = pivot.posY + this.sideSign(depth);
					depth -= 2664;
					// For example, with pivot.posX 0 and three left units, spacing is
					// (29629-7104)/3=7508. The sorted left units get x -22120, -14612 and -7104,
					// so the leftmost goes farthest.
					if ((spacing = (pivot.posX - -29629 - 7104) / leftCount) > 8880) {
						spacing = 8880;
					}

					unit.offsetX = pivot.posX - 7104 + leftPlaced * spacing - (leftCount - 1) * spacing;
					++leftPlaced;
				} else {
					depth += 2664;
					unit.offsetY = pivot.posY + this.sideSign(depth);
					// Right units start 7104 beyond the pivot, with spacing taken from the room up
					// to 32531 and capped at 8880.
					if ((spacing = (32531 - pivot.posX - 7104) / rightCount) > 8880) {
						spacing = 8880;
					}

					unit.offsetX = pivot.posX + 7104 + rightPlaced * spacing;
					++rightPlaced;
				}
			}
		}

	}

	/**
	 * Fills Engine.slotOrder with unit numbers and partly sorts them by posX. Units with a
	 * followTarget are never moved forward in the order.
	 */
	public final void fillSlots() {
		for(int i = 0; i < 15; ++i) {
			Engine.slotOrder[i] = (byte)Unit.units[this.baseSlot + i].number;
		}

		for(int i = 0; i < 14; ++i) {
			Unit current = Unit.units[this.baseSlot + Engine.slotOrder[i]];
			if(current.followTarget != null) {
				Unit followed = current.followTarget;
				// A follow link is kept, and the unit is left in place, unless the followed unit
				// lies strictly on the same side of it in both posX and slot. In that case the
				// link is cleared and the unit is sorted.
				if((followed.posX >= current.posX || followed.slot >= current.slot) && (followed.posX <= current.posX || followed.slot <= current.slot)) {
					continue;
				}

				current.followTarget = null;
			}

			for(int j = i + 1; j < 15; ++j) {
				Unit unit = Unit.units[this.baseSlot + Engine.slotOrder[j]];
				if(unit.posX < current.posX && unit.followTarget == null) {
					Engine.slotOrder[i] = (byte)unit.number;
					Engine.slotOrder[j] = (byte)current.number;
					current = unit;
				}
			}
		}

	}

	/**
	 * Lays out free teammates on either side of a central unit, split by slot. The captain
	 * replaces the passed unit during a contest or sequence.
	 */
	public final void orderByPosition(Unit unit) {
		if(phase > 0 && this.captain != null) {
			unit = this.captain;
		}

		if(sequenceState > 0 && this.captain != null) {
			unit = this.captain;
		}

		if(unit == this.captain) {
			unit.team.sortSlots();
		}

		int leftCount = 0;
		int rightCount = 0;

		Unit other;
		for (int i = 0; i < 15; ++i) {
			other = Unit.sortBuffer[this.baseSlot + i];
			if (other != unit && other.linkedPlayer == null && other.state == 3) {
				if (other.slot < unit.slot) {
					++leftCount;
				} else {
					++rightCount;
				}
			}
		}

		int leftPlaced = 0;
		int rightPlaced = 0;
		int crowded = 0;
		// Rows are 2664 apart, or 6216 apart while a sequence runs.
		int yd = 2664;
		if (sequenceState > 0) {
			yd = 6216;
		}

		int depth = leftCount * yd;

		for (int i = 0; i < 15; ++i) {
			other = Unit.sortBuffer[this.baseSlot + i];
			if (other != unit && other.linkedPlayer == null && other.state == 3) {
				int room;
				int spacing;
				if (other.slot < unit.slot) {
					// A unit that can retreat up and has a running action timer leaves closer
					// teammates at their current y.
					if (unit.canRetreatUp() && unit.actionTimer > 0 && this.sideSign(other.posY - unit.posY) < depth) {
						other.offsetY = other.posY;
					} else {
						other.offsetY = unit.posY + this.sideSign(depth);
					}

					depth -= yd;
					room = unit.posX - -29629 - 7104;
					if (leftCount == 0) {
						spacing = room;
					} else {
						spacing = room / leftCount;
					}

					// Spacing is capped at 8880. Anything below 5328 marks that side as crowded.
					// The right side is handled later in sortBuffer order, so when both sides are
					// crowded, crowded ends at 2.
					if (spacing > 8880) {
						spacing = 8880;
					} else if (spacing < 5328) {
						crowded = 1;
					}

					other.offsetX = unit.posX - 7104 + leftPlaced * spacing - (leftCount - 1) * spacing;
					++leftPlaced;
				} else if (other.slot > unit.slot) {
					depth += yd;
					if (unit.canRetreatUp() && unit.actionTimer > 0 && this.sideSign(other.posY - unit.posY) < depth) {
						other.offsetY = other.posY;
					} else {
						other.offsetY = unit.posY + this.sideSign(depth);
					}

					room = 32531 - unit.posX - 7104;
					if (rightCount == 0) {
						spacing = room;
					} else {
						spacing = room / rightCount;
					}

					if (spacing > 8880) {
						spacing = 8880;
					} else if (spacing < 5328) {
						crowded = 2;
					}

					other.offsetX = unit.posX + 7104 + rightPlaced * spacing;
					++rightPlaced;
				}
			}
		}

		// too little room on one side: swap places with the unit waiting there
		if (crowded == 1) {
			if (Unit.guardA == null) {
				;
			} else {
				swapUnit = Unit.guardA;
				swapDistance = Engine.distance((SoundEvent) unit, (SoundEvent) Unit.guardA);
				if (this.player == 2) {
					swapSide = 1;
				}

				// Slots are swapped only when guardA is still on the left of the unit. The two
				// health values are swapped either way.
				if (Unit.guardA.slot < unit.slot) {
					Unit.swapPlayers(Unit.guardA.slot, unit.slot);
				}

				int health = Unit.guardA.health;
				Unit.guardA.health = unit.health;
				unit.health = health;
				Unit.guardA.followTarget = unit;
			}
		} else if (crowded == 2) {
			if (Unit.dragUnit == null) {
				;
			} else {
				swapUnit = Unit.dragUnit;
				swapDistance = Engine.distance((SoundEvent) unit, (SoundEvent) Unit.dragUnit);
				if (this.player == 2) {
					swapSide = 3;
				}

				if (Unit.dragUnit.slot > unit.slot) {
					Unit.swapPlayers(Unit.dragUnit.slot, unit.slot);
				}

				int health = Unit.dragUnit.health;
				Unit.dragUnit.health = unit.health;
				unit.health = health;
				Unit.dragUnit.followTarget = unit;
			}
		}
	}

	/**
	 * Uses the first three entries of Engine.slotOrder: the pivot and two partners. Partners on
	 * opposite sides split by slot. When both are below the pivot, the lower slot goes left. When
	 * both are above, the higher slot goes left.
	 */
	public final void pickSwapPair() {
		Engine.pairTimer = 0;
		this.pivotIndex = this.baseSlot + Engine.slotOrder[0];
		if(Unit.units[this.baseSlot + Engine.slotOrder[1]].slot < Unit.units[this.baseSlot + Engine.slotOrder[0]].slot && Unit.units[this.baseSlot + Engine.slotOrder[2]].slot > Unit.units[this.baseSlot + Engine.slotOrder[0]].slot) {
			this.leftIndex = this.baseSlot + Engine.slotOrder[1];
			this.rightIndex = this.baseSlot + Engine.slotOrder[2];
		} else if(Unit.units[this.baseSlot + Engine.slotOrder[1]].slot > Unit.units[this.baseSlot + Engine.slotOrder[0]].slot && Unit.units[this.baseSlot + Engine.slotOrder[2]].slot < Unit.units[this.baseSlot + Engine.slotOrder[0]].slot) {
			this.leftIndex = this.baseSlot + Engine.slotOrder[2];
			this.rightIndex = this.baseSlot + Engine.slotOrder[1];
		} else if(Unit.units[this.baseSlot + Engine.slotOrder[1]].slot < Unit.units[this.baseSlot + Engine.slotOrder[0]].slot) {
			if(Unit.units[this.baseSlot + Engine.slotOrder[1]].slot < Unit.units[this.baseSlot + Engine.slotOrder[2]].slot) {
				this.leftIndex = this.baseSlot + Engine.slotOrder[1];
				this.rightIndex = this.baseSlot + Engine.slotOrder[2];
			} else {
				this.leftIndex = this.baseSlot + Engine.slotOrder[2];
				this.rightIndex = this.baseSlot + Engine.slotOrder[1];
			}
		} else if(Unit.units[this.baseSlot + Engine.slotOrder[1]].slot > Unit.units[this.baseSlot + Engine.slotOrder[2]].slot) {
			this.leftIndex = this.baseSlot + Engine.slotOrder[1];
			this.rightIndex = this.baseSlot + Engine.slotOrder[2];
		} else {
			this.leftIndex = this.baseSlot + Engine.slotOrder[2];
			this.rightIndex = this.baseSlot + Engine.slotOrder[1];
		}

		// Both partners enter mode 83 with health 700.
		Unit.units[this.leftIndex].setMode(83, "team_fixes.h", 1680);
		Unit.units[this.rightIndex].setMode(83, "team_fixes.h", 1681);
		Unit.units[this.leftIndex].setHealth(700, true);
		Unit.units[this.rightIndex].setHealth(700, true);
		Unit.units[this.leftIndex].refresh();
		Unit.units[this.rightIndex].refresh();
	}

	/**
	 * Returns true only when both partners are set and have reached state 82. At that point they
	 * get event 36 and the pivot's health is zeroed, so pivotIndex must be valid.
	 */
	public final boolean checkPairReady() {
		Unit charm1 = null;
		Unit charm2 = null;
		if(this.leftIndex != -1 && this.rightIndex != -1) {
			charm1 = Unit.units[this.leftIndex];
			charm2 = Unit.units[this.rightIndex];
			if(charm1.state == 82 && charm2.state == 82) {
				charm1.signal((Unit)null, 36, "team_fixes.h", 1723);
				charm2.signal((Unit)null, 36, "team_fixes.h", 1724);
				Unit.units[this.pivotIndex].zeroHealth();
				Unit.units[this.pivotIndex].refresh();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * poseTicks restarts only when switching between idle and non-idle. Changing from one non-idle
	 * array to another keeps the count.
	 */
	public final void setPose(int[] pose) {
		int previous = this.poseIndex;
		this.pose = pose;
		this.poseIndex = pose == idlePose ? 1 : 0;
		if(this.poseIndex != previous) {
			this.poseTicks = 0;
		}

	}

	/**
	 * The mask depends on player. When no nearby slot is found, nothing happens.
	 */
	public final void findAttacker() {
		int mask = this.player == 2 ? 1028 : 1026;
		int found = Engine.pickNearbySlot(this, 15, this.captain.posX, this.captain.posY, 0, mask);
		if(found == 0) {
			;
		} else {
			Unit receiver = null;
			// Holds the captain because onLeave below clears this.captain.
			SoundEvent holder = this.captain;

			int index;
			// Takes the first unit in slotOrder that has no wait and is not the captain.
			for(index = 0; index < 15; ++index) {
				receiver = Unit.units[this.baseSlot + Engine.slotOrder[index]];
				if(receiver.waitTicks == 0 && receiver != holder) {
					break;
				}
			}

			if(index == 15) {
				receiver = null;
			}

			// With no receiver, the captain keeps the ball. Its health depends on which side of x
			// 1451 it stands, it becomes Engine.user and Unit.target, and the contest ends.
			if(receiver == null) {
				this.captain.resetHealthToMin();
				if(this.captain.posX > 1451) {
					this.captain.setHealth(0, "team_fixes.h", 1778);
				} else {
					this.captain.setHealth(4, "team_fixes.h", 1780);
				}

				this.captain.state = 3;
				Engine.user = Unit.target = this.captain;
				this.resetState();
			} else {
				// onLeave runs first, because it resets the shared state. The receiver fields are
				// set afterwards so they survive. A receiver at or left of the holder becomes
				// guardA with nextId 0, and one to the right becomes dragUnit with nextId 1.
				this.onLeave("team_fixes.h", 1790);
				Unit.receiver = receiver;
				if(receiver.posX <= holder.posX) {
					Unit.nextId = 0;
					Unit.guardA = Unit.receiver;
				} else {
					Unit.nextId = 1;
					Unit.dragUnit = Unit.receiver;
				}

				receiver.state = 3;
			}
		}
	}

	/**
	 * Clears this team's counters. It also clears the static resetCount and roundCount, which both
	 * teams share.
	 */
	public final void resetCounters() {
		this.moveCount = 0;
		this.hitCount = 0;
		this.pushCount = 0;
		this.sideCount = 0;
		this.fleeCount = 0;
		this.lostCount = 0;
		this.winCount = 0;
		this.bonusCount = 0;
		this.cooldownCount = 0;
		this.clearCount = 0;
		resetCount = 0;
		roundCount = 0;
	}
}
