/**
 * Holds each unit's position, animation, timers and flag bits, plus static fields that every unit
 * shares: the 30-entry nodeArray in slot order, the current target and its partner picks, and the
 * cameraX/cameraY aim point. Each frame, updateTargets2 moves units between neighbouring slots,
 * picks attackPartner and fallbackTarget, and calls updateScreenPos on all 30 units.
 * updateScreenPos runs updateState3 and projects each position to screen coordinates, which draw
 * then uses. Each kick method first puts an aim point into cameraX/cameraY, or works out arcs,
 * then hands off to Engine.kickBall or computeArc and ends with Engine.commitKick.
 */
public final class Unit extends SoundEvent {
	public Unit linkedPlayer;
	public int code;
	public static int killCount;
	public static int pendingCount;
	public static int frameTimer;
	public static int hitCount;
	public static boolean busy;
	public static int selectedIndex;
	public static int lastIndex;
	public static Unit chooseTargetUnit = null;
	public static Unit chaseActor = null;
	public int state2 = 0;
	public static int checkSpecialAttack = 0;
	public int rank;
	public static Unit selectedUnit = null;
	public static Unit hoverUnit = null;
	public static Unit lastUnit = null;
	public static byte[] homeOrder = new byte[15];
	public static byte[] awayOrder = new byte[15];
	public static int cursor;
	public static int aiMode;
	public static int aiTimer;
	public static int destX;
	public static int bombardCount;
	public static int groupId;
	public static boolean anyTeamTarget;
	public static byte[] layout;
	public static int[][] positions;
	public static int[] counters = new int[6];
	public static boolean halted;
	public Unit nextUnit;
	public int startX;
	public static int zoneLeft;
	public static int zoneRight;
	public static int zoneTop;
	public static int zoneBottom;
	public int startY;
	public static int tickCount;
	public static boolean kickoffPending;
	public static boolean halfTime;
	public static int mode;
	/**
	 * Phase of the maxHealth cycle stepped by updateState3: 0 does nothing, 1 drains, 4 waits for
	 * deathTimer to pass, and 2 or 3 refill up to 100 and then return to 0.
	 */
	public byte facing = 0;
	/**
	 * An Engine.time stamp; in phase 4 it is the time after which the unit moves on to phase 3.
	 */
	public int deathTimer = 0;
	/**
	 * Kept between 0 and 100 by updateState3.
	 */
	public int maxHealth = 100;
	/**
	 * Set by startAttack and cleared by startRecovery; while it is true, updateState3 does not
	 * decay the active unit's actionTimer.
	 */
	public boolean fleeing = false;
	public static Unit[] units = null;
	public static Unit target = null;
	public static Unit focusPlayer = null;
	public static Unit aiTarget = null;
	public int height;
	/**
	 * -1 when height is zero, and draw then uses screenY instead.
	 */
	public int liftedScreenY;
	/**
	 * Used as the magnitude in updateVelocity; for the active unit, updateState3 lowers it by 17
	 * per call but not below lastHeading.
	 */
	public int actionTimer;
	public static int spawnCounter = 0;
	public Squad team = null;
	public static SpriteSheet bodySprite = null;
	public static SpriteSheet markerSprite = null;
	public static SpriteSheet shadowSprite = null;
	public static SpriteSheet effectSprite = null;
	public int animation;
	public int animFrame;
	public int animTimer;
	public int animFlags;
	public int markerAnim;
	public int markerFrame;
	public int markerTimer;
	public int markerFlags;
	public static int nextId = 1;
	public static Unit bestTarget = null;
	/**
	 * Thirty units, indexed by slot; swapPlayers keeps each unit's slot equal to its index, and
	 * the two halves 0-14 and 15-29 are sorted separately.
	 */
	public static Unit[] nodeArray = null;
	public int slot;
	public int velocityX;
	public int velocityY;
	public int maxCooldown;
	public int lastHeading;
	public int healthStep;
	public int fuse;
	public static Unit currentUnit = null;
	public static Unit attackPartner = null;
	public static Unit fallbackTarget = null;
	/**
	 * Scaled by the kick methods as barProgress*100/31 and clamped to 1..100, so 31 gives 100 and
	 * 15 gives 48.
	 */
	public static int barProgress = 0;
	/**
	 * Aim point written by computeOffset, computeAimPoint and drawProjectile, and read back as the
	 * kick destination.
	 */
	public static int cameraX;
	public static int cameraY;
	public static Unit guardA = null;
	public static Unit dragUnit = null;
	public static Unit anchor = null;
	public static int blinkTimer;
	/**
	 * Computed once when the class is initialised; drawBeam multiplies it by 64 to ask
	 * Engine.arcDuration for a flight duration.
	 */
	public static final int baseScale = Engine.scaleValue(Engine.scaleValue(1)) / (Engine.scaleValue(5) >> 2);

	public final void draw() throws Exception {
		Engine.graphics.setColor(16711680);
		// The target marker is drawn only in these three game states, and only under the unit that
		// is the current target.
		if ((Engine.gameState() == 720 || Engine.gameState() == 2040 || Engine.gameState() == 2100) && target == this) {
			Engine.drawTargetMarker();
		}
		// The team whose first slot is 0 gets palette 0 and every other team gets palette 1.
		bodySprite.setPalette(team.firstSlot == 0 ? SpriteSheet.palettes[0] : SpriteSheet.palettes[1]);
		if (liftedScreenY == -1) {
			bodySprite.drawFrame(Engine.graphics, animation, animFrame, screenX, screenY, animFlags, 0, 0);
		} else {
			bodySprite.drawFrame(Engine.graphics, animation, animFrame, screenX, liftedScreenY, animFlags, 0, 0);
		}
		if (state == 14 && team == Engine.activeUnit.team) {
			updateMarker();
			if (markerFrame != -1) {
				// screenY - 38 - -2 works out to 36 pixels above the unit's feet.
				markerSprite.drawFrame(Engine.graphics, markerAnim, markerFrame, screenX, screenY - 38 - -2, markerFlags, 0, 0);
			}
		}
		Engine.graphics.setColor(16711680);
		if (Engine.debugMode == 1) {
			Engine.graphics.drawString(Integer.toString(number + 1), screenX, screenY, 0);
		}
	}

	/**
	 * Swaps two units in nodeArray and updates both slot fields, so that nodeArray[i].slot == i
	 * still holds afterwards; both indices must point to non-null entries.
	 */
	public static final void swapPlayers(int first, int second) {
		Unit unitA = nodeArray[first];
		Unit unitB = nodeArray[second];
		unitA.slot = second;
		unitB.slot = first;
		nodeArray[first] = unitB;
		nodeArray[second] = unitA;
	}

	/**
	 * Engine.directionVector leaves its output in resultX/resultY, so those must be read straight
	 * away, before another Engine call overwrites them.
	 */
	public final void updateVelocity() {
		Engine.directionVector(plane, actionTimer);
		velocityX = Engine.resultX;
		velocityY = Engine.resultY;
	}

	/**
	 * source and line are not used here; only the direction takes effect, through setPlane.
	 */
	public final void applyEvent(int direction, String source, int line) {
		setPlane(direction);
	}

	/**
	 * -1 means the team's own side direction; velocity is recomputed because it depends on plane.
	 */
	public final void setPlane(int plane) {
		if (plane == -1) {
			plane = team.side;
		}
		int spare = 0;
		this.plane = plane;
		updateVelocity();
	}

	/**
	 * The Y range check is skipped when Engine bounds are off and for the current target; a unit
	 * that crosses either Y limit goes back to its startX, is clamped to the limit, and has its
	 * velocity recomputed from a zeroed actionTimer.
	 */
	private void advance() {
		posX += velocityX;
		posY += velocityY;
		int minY = 39101;
		int maxY = 161773;
		if (!Engine.boundsEnabled()) return;
		if (this == target) return;
		if (posY < minY) {
			posX = startX;
			posY = minY;
			zeroHealth();
			resetAction();
			updateVelocity();
			return;
		}
		if (posY > maxY) {
			posX = startX;
			posY = maxY;
			zeroHealth();
			resetAction();
			updateVelocity();
		}
	}

	/**
	 * Looks at the last 4-byte frame record of the given animation frame, since (start + count -
	 * 1) is shifted left by 2. It builds a 10-bit value from the record's first byte and the top
	 * two bits of its fourth byte, and returns the record offset only when that value is zero,
	 * otherwise -1. For example, a first byte of 0 with flags 0x40 gives 256, so the method
	 * returns -1.
	 */
	public final int findFrameOffset(int animationId, int frame) {
		int index = bodySprite.frameIndex(animationId, frame);
		int offset = bodySprite.frameStart[index] + bodySprite.frameCount(index) - 1 << 2;
		int flags = bodySprite.frameData[offset + 3] & 0xff;
		int low;
		int value;
		if ((value = (low = bodySprite.frameData[offset] & 0xff) | (flags & 0xc0) << 2) < 1) {
			return offset;
		}
		return -1;
	}

	/**
	 * Positions are 8.8 fixed point, so the projected result is shifted right by 8 before the view
	 * offset is taken off; the on-screen check covers a 176 by 208 area.
	 */
	private void updateScreenPos() {
		updateState3();
		updateAnimation();
		Engine.project(posX, posY);
		screenX = (Engine.resultX >> 8) - Engine.viewX;
		screenY = (Engine.resultY >> 8) - Engine.viewY;
		liftedScreenY = -1;
		if (height != 0) {
			// height is taken off in fixed point before the shift, so lifted units are drawn
			// higher than their ground position.
			liftedScreenY = (Engine.resultY - height >> 8) - Engine.viewY;
		}
		if (screenX >= 0 && screenX < 176 && screenY >= 0 && screenY < 208) {
			markVisible("Player.java", 945);
			return;
		}
	}

	public static final void updateTargets2() {
		if (target != null) Engine.idleTicks = 0;
		if (target != null) {
			if (chooseTargetUnit == target) chooseTargetUnit = null;
			if (mode == 2) clearFocus();
			// Picks one team to lay out: the target's team, else currentUnit's team, else anchor's
			// team around the ball, else the active team or its partner depending on the active
			// team's pose.
			target.team.orderByPosition(target);
		} else if (currentUnit != null) currentUnit.team.orderByPosition(currentUnit);
		else if (anchor != null) anchor.team.positionUnit(Engine.ball);
		else if (Engine.activeUnit.team.pose == Squad.idlePose) Engine.activeUnit.team.positionUnit(Engine.ball);
		else Engine.activeUnit.team.partner.positionUnit(Engine.ball);
		// Counts down and reloads to 16 when it reaches zero.
		if (--blinkTimer == 0) blinkTimer = 16;
		// bestTarget is kept only while it is in state 5 or 69, while Squad.phase is nonzero, or
		// while it is also aiTarget.
		if (bestTarget != null && bestTarget.state != 5 && bestTarget.state != 69 && Squad.phase == 0 && bestTarget != aiTarget) bestTarget = null;
		if (target != null) {
			if (target.state == 3) focusPlayer = null;
			if (attackPartner != null && attackPartner.isOutOfReach()) attackPartner = null;
			if (fallbackTarget != null && fallbackTarget.isOutOfReach()) fallbackTarget = null;
			target.team.sideSign(Squad.idlePose);
			target.team.partner.sideSign(Squad.runPose);
			if (mode > 0 && target.state == 3) clearFocus();
		}
		if (Engine.activeUnit.team.pose == Squad.runPose) prepareRun();
		if (Engine.autoReassign && Squad.sequenceState == 1 && Engine.time >= frameTimer) {
			Engine.activeUnit.team.partner.reassignTarget();
			frameTimer = (int) Engine.time + hitCount;
		}
		refreshUnits();
		killCount = countKills();
		// One bubble pass over slots 0-14 moves a unit with larger posX one place to the right, so
		// the ordering settles over several frames instead of within one call; in the idle pose, a
		// swap happens only when both units have a linkedPlayer.
		for (int index = 0; index < 14; index++) {
			Unit current = nodeArray[index];
			Unit next;
			if ((next = nodeArray[index + 1]).posX < current.posX && (current.team.pose != Squad.idlePose || current.team.pose == Squad.idlePose && current.linkedPlayer != null && next.linkedPlayer != null)) {
				swapPlayers(current.slot, next.slot);
			}
		}
		int sortPass = 0;
		// Same single pass for the second half of the array, slots 15-29.
		for (int index = 15; index < 29; index++) {
			Unit current = nodeArray[index];
			Unit next;
			if ((next = nodeArray[index + 1]).posX < current.posX && (current.team.pose != Squad.idlePose || current.team.pose == Squad.idlePose && current.linkedPlayer != null && next.linkedPlayer != null)) {
				swapPlayers(current.slot, next.slot);
			}
		}
		// tickCount remembers the target's last plane, so both teams receive message 23 only when
		// that plane changes.
		if (target != null && target.plane != tickCount) {
			target.team.broadcastTo(target, 23);
			target.team.partner.broadcastTo(target, 23);
			tickCount = target.plane;
		}
		// chooseTargetUnit claims the target only if it is within 799 distance, is not in any of
		// the listed states, and both Squad phase and sequence state are 0; an active-team unit
		// qualifies only when anyTeamTarget is set.
		if (chooseTargetUnit != null && target != null && (chooseTargetUnit.team != Engine.activeUnit.team || anyTeamTarget) && chooseTargetUnit.state != 46 && chooseTargetUnit.state != 47 && Engine.distance((SoundEvent) chooseTargetUnit, (SoundEvent) target) <= 799
				&& chooseTargetUnit.state != 5 && chooseTargetUnit.state != 71 && chooseTargetUnit.state != 38 && Squad.phase == 0 && Squad.sequenceState == 0) {
			if (chooseTargetUnit.state2 == 5) chooseTargetUnit.setStateWithSource(0, "Player.java", 1147);
			chooseTargetUnit.claimTarget();
		}
		if (target != null && target.team == Engine.activeUnit.team && Engine.activeUnit.state == 3 && Engine.gameState() == 240) {
			Engine.trace("Player.java", 1157);
		}
		chaseActor = chooseTargetUnit;
		checkSpecialAttack = 0;
		if (Engine.activeUnit.team.pose == Squad.runPose) refreshLaneBounds(Engine.activeUnit.team);
		else refreshLaneBounds(Engine.activeUnit.team.partner);
		// Every one of the 30 units is projected and aged here, which also runs updateState3 for
		// each of them.
		for (int index = 0; index < 30; index++) {
			nodeArray[index].updateScreenPos();
		}
		// guardA and dragUnit are recomputed by findNearbyTargets unless Squad.swapTarget is still
		// within swapCost of the target.
		if (target != null && Engine.gameState() != 300 && target.state != 24 && !Engine.paused) {
			if (Squad.swapTarget != null) {
				if (Engine.distance((SoundEvent) Squad.swapTarget, (SoundEvent) target) > Squad.swapCost) {
					Squad.swapTarget = null;
					guardA = null;
					dragUnit = null;
					target.findNearbyTargets();
				}
			} else {
				guardA = null;
				dragUnit = null;
				target.findNearbyTargets();
			}
			// nextId picks the side: planes 3-5 give 0 (guardA preferred), planes 2 and 6 keep the
			// previous choice, and the other planes give 1 (dragUnit preferred); when the captain
			// is in state 34, nextId is left unchanged. For example, plane 4 sets nextId to 0, so
			// attackPartner = guardA.
			int captainBusy = 0;
			if (target.team.captain != null && target.team.captain.state == 34) {
				Object none = null;
				captainBusy = 1;
			} else if (target.plane > 2 && target.plane < 6) {
				nextId = 0;
			} else if (target.plane != 2 && target.plane != 6) {
				nextId = 1;
			}
			if (nextId == 0) {
				attackPartner = guardA;
				fallbackTarget = dragUnit;
				// If the preferred unit is missing, the other one is used and nextId flips; a busy
				// captain is turned to plane 1 or 5 to match.
				if (attackPartner == null && dragUnit != null) {
					attackPartner = dragUnit;
					fallbackTarget = guardA;
					nextId = 1;
					if (captainBusy != 0) target.team.captain.applyEvent(1, "Player.java", 1292);
				}
			} else {
				attackPartner = dragUnit;
				fallbackTarget = guardA;
				if (attackPartner == null && guardA != null) {
					attackPartner = guardA;
					fallbackTarget = dragUnit;
					nextId = 0;
					if (captainBusy != 0) target.team.captain.applyEvent(5, "Player.java", 1305);
				}
			}
		}
		// A target in state 1 is snapped to bestTarget's position.
		if (target != null && target.state == 1 && bestTarget != null) {
			target.posX = bestTarget.posX;
			target.posY = bestTarget.posY;
		}
	}

	/**
	 * Offsets the origin by distance in one of eight directions. Directions 1 and 5 scale the axes
	 * by 239/256 and 79/256, so a distance of 256 gives +239 in X and -79 in Y for direction 1.
	 * Directions 3 and 7 apply the full distance on both axes, and unknown directions leave
	 * cameraX/cameraY unchanged.
	 */
	public static final void computeOffset(int direction, int originX, int originY, int distance) {
		switch (direction) {
			case 0:
				cameraX = originX + distance;
				cameraY = originY;
				return;
			case 1:
				cameraX = originX + ((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
				cameraY = originY + -((distance << 6) + (distance << 4) - distance >> 8);
				return;
			case 2:
				cameraX = originX;
				cameraY = originY + -distance;
				return;
			case 3:
				cameraX = originX + -distance;
				cameraY = originY + -distance;
				return;
			case 4:
				cameraX = originX + -distance;
				cameraY = originY;
				return;
			case 5:
				cameraX = originX + -((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
				cameraY = originY + ((distance << 6) + (distance << 4) - distance >> 8);
				return;
			case 6:
				cameraX = originX;
				cameraY = originY + distance;
				return;
			case 7:
				cameraX = originX + distance;
				cameraY = originY + distance;
				break;
			default:
				break;
		}
	}

	/**
	 * With aiMode 15-17 the point is a step of distance toward (destX, bombardCount); otherwise it
	 * is a random angle within spread/2 degrees of direction*45. aiMode becomes -1 whenever there
	 * is no target or the target is on the active team.
	 */
	public static final void computeAimPoint(int direction, int originX, int originY, int distance, int spread) {
		if (target == null || target.team == Engine.activeUnit.team) aiMode = -1;
		int angle = 0;
		switch (aiMode) {
			case 15:
			case 16:
			case 17:
				Engine.stepToward(originX, originY, destX, bombardCount, distance);
				cameraX = originX + Engine.resultX;
				cameraY = originY + Engine.resultY;
				return;
			default:
				// angles are fixed point, 804 units per 180 degrees
				switch (direction) {
					case 0:
						angle = Engine.randomRange((0 - spread / 2) * 804 / 180, (0 + spread / 2) * 804 / 180);
						break;
					case 1:
						angle = Engine.randomRange((45 - spread / 2) * 804 / 180, (45 + spread / 2) * 804 / 180);
						break;
					case 2:
						angle = Engine.randomRange((90 - spread / 2) * 804 / 180, (90 + spread / 2) * 804 / 180);
						break;
					case 3:
						angle = Engine.randomRange((135 - spread / 2) * 804 / 180, (135 + spread / 2) * 804 / 180);
						break;
					case 4:
						angle = Engine.randomRange((180 - spread / 2) * 804 / 180, (180 + spread / 2) * 804 / 180);
						break;
					case 5:
						angle = Engine.randomRange((225 - spread / 2) * 804 / 180, (225 + spread / 2) * 804 / 180);
						break;
					case 6:
						angle = Engine.randomRange((270 - spread / 2) * 804 / 180, (270 + spread / 2) * 804 / 180);
						break;
					case 7:
						angle = Engine.randomRange((315 - spread / 2) * 804 / 180, (315 + spread / 2) * 804 / 180);
						break;
					default:
						break;
				}
				// Sine is subtracted, so an angle of 90 degrees lowers Y.
				cameraX = originX + (Engine.cos(angle) * distance >> 8);
				cameraY = originY - (Engine.sin(angle) * distance >> 8);
				return;
		}
	}

	/**
	 * Works out three arcs from startX, aimed at the leaders of the active team, the partner team
	 * and the kicking team; only the last computeArc stands when commitKick runs. steps grows from
	 * 10 at a distance of 4440 to 20 at 13320, and each target lies 1.25 times the distance away,
	 * on the side set by attackDirection.
	 */
	public final void drawBeam(int startX, int startY, boolean fullPower, boolean partnerFullPower) {
		int spare = 0;
		int targetY = startY;
		int distance;
		int steps = 20 - 10 * (100 - ((distance = Math.abs(startX - units[Engine.activeUnit.team.leaderIndex].posX)) - 4440) * 100 / 8880) / 100;
		int power = 10656;
		// Full power is 10656 and reduced power is 3108; which flag counts for which team depends
		// on whether the active team is kicking.
		if (Engine.kickingTeam == Engine.activeUnit.team) {
			if (!fullPower) power = 3108;
		} else {
			if (!partnerFullPower) power = 3108;
		}
		int targetX = startX - (distance + (distance >> 2));
		if (Engine.attackDirection == 1) targetX = startX + (distance + (distance >> 2));
		Engine.computeArc(startX, startY, targetX, targetY, power, 192, steps, 0, 32);
		int arcHeight = Engine.arcHeight;
		int duration;
		Engine.flightTicks = (duration = Engine.arcDuration(baseScale * 64)) / Engine.tickLength;
		Engine.interpolateArc(Engine.arcStartX, Engine.arcStartY, 11776, Engine.arcMidX, Engine.arcMidY, arcHeight + 11776, Engine.arcEndX, Engine.arcEndY, 11776, duration - Engine.tickLength);
		Unit leader;
		// The focus lies at the leader's X, halfway in Y between the leader and its paired unit.
		Engine.focusX = (leader = units[Engine.activeUnit.team.leaderIndex]).posX;
		Engine.focusY = leader.posY - (leader.posY - leader.pairedUnit().posY >> 1);
		Engine.project(Engine.focusX, Engine.focusY);
		Engine.focusScreenX = (Engine.resultX >> 8) - Engine.viewX;
		Engine.focusScreenY = (Engine.resultY - Engine.ballHeight >> 8) - Engine.viewY;
		Engine.markerHeight = Engine.ballHeight;
		Engine.markerTop = Engine.ballHeight - 9728;
		int partnerDistance;
		int partnerSteps = 20 - 10 * (100 - ((partnerDistance = Math.abs(startX - units[Engine.activeUnit.team.partner.leaderIndex].posX)) - 4440) * 100 / 8880) / 100;
		int partnerPower = 10656;
		if (Engine.kickingTeam == Engine.activeUnit.team) {
			if (!partnerFullPower) partnerPower = 3108;
		} else {
			if (!fullPower) partnerPower = 3108;
		}
		int partnerTargetX = startX - (partnerDistance + (partnerDistance >> 2));
		if (Engine.attackDirection == 1) partnerTargetX = startX + (partnerDistance + (partnerDistance >> 2));
		Engine.computeArc(startX, startY, partnerTargetX, targetY, partnerPower, 192, partnerSteps, 0, 32);
		// This overrides the earlier flightTicks; d*100/(1.25d) is about 80, so 20 partner steps
		// give 20*80/100+1 = 17 ticks.
		Engine.flightTicks = partnerSteps * (partnerDistance * 100 / Math.max(1, partnerDistance + (partnerDistance >> 2))) / 100 + 1;
		Engine.flightDuration = Engine.flightTicks * Engine.tickLength;
		int kickerDistance;
		int kickerSteps = 20 - 10 * (100 - ((kickerDistance = Math.abs(startX - units[Engine.kickingTeam.leaderIndex].posX)) - 4440) * 100 / 8880) / 100;
		int kickerPower = 10656;
		if (!fullPower) kickerPower = 3108;
		int kickerTargetX = startX - (kickerDistance + (kickerDistance >> 2));
		if (Engine.attackDirection == 1) kickerTargetX = startX + (kickerDistance + (kickerDistance >> 2));
		Engine.computeArc(startX, startY, kickerTargetX, targetY, kickerPower, 192, kickerSteps, 0, 32);
		Engine.commitKick();
	}

	/**
	 * Aims reach units along the line toward a goal point: reach runs from 8880 up to 53280, and
	 * at full charge steps is 20 + 266400/49792 = 25. The kick uses 5/8 of power, since a quarter
	 * and an eighth are taken off.
	 */
	public final void drawProjectile() {
		int percent = barProgress * 100 / 31;
		if (percent == 0) percent = 1;
		else if (percent >= 100) percent = 100;
		int reach = 8880 + 44400 * percent / 100;
		int steps = 20 + (5 * reach / 49792);
		if (steps == 0) steps = 1;
		int goalX = 1451;
		// With cursorCharge below 66, goalX moves linearly across a 1776-wide range whose start
		// depends on which side of X 402 the cursor is; at 66 or more it stays at 1451.
		if (Engine.cursorX > 402) {
			if (Engine.cursorCharge < 66) {
				int spare = 0;
				goalX = (-2811 + (Engine.cursorCharge * 1776 / 66));
			}
		} else {
			if (Engine.cursorCharge < 66) {
				int spare = 0;
				goalX = (3937 + (Engine.cursorCharge * 1776 / 66));
			}
		}
		int goalY;
		if (team.side == 2) goalY = 50645;
		else goalY = 150229;
		// Scaling by reach/length places the aim point exactly reach units from the unit toward
		// the goal.
		int scale = (reach << 8) / Engine.length(goalX - posX, goalY - posY);
		int power = 20720 + 103600 * percent / 100;
		cameraX = posX + ((goalX - posX) * scale >> 8);
		cameraY = posY + ((goalY - posY) * scale >> 8);
		Engine.kickBall(Engine.ball.posX, Engine.ball.posY, cameraX, cameraY, (power - ((power >> 2) + (power >> 3))), 192, steps);
		Engine.commitKick();
	}

	public final void drawIdle() {
		drawMoving(false);
	}

	/**
	 * Chooses between three aim methods: a random spread cone (computeAimPoint), a fixed
	 * directional offset (computeOffset), or an offset snapped to a teammate.
	 */
	public final void drawMoving(boolean longShot) {
		int spareA = 0;
		int spareB = 0;
		int percent = barProgress * 100 / 31;
		int spread = 30;
		if (percent == 0) percent = 1;
		else if (percent >= 100) percent = 100;
		// A unit facing away from its team side is turned to that side; its charge loses a third
		// (90 becomes 60) and its spread narrows to 15.
		if (((team.side == 2 && plane > 4) || (team.side == 6 && plane < 4))) {
			applyEvent(team.side, "Player.java", 1805);
			percent -= percent / 3;
			spread = 15;
		}
		int reach = 10360 + 39432 * percent / 100;
		int power = 20720 + 103600 * percent / 100;
		int steps = 20 + (5 * reach / 49792);
		if (steps == 0) steps = 1;
		if (!longShot && ((percent == 100) || (plane == team.side))) {
			computeAimPoint(plane, posX, posY, reach, spread);
		} else if (longShot) {
			int longReach = 8880 + 44400 * percent / 100;
			computeAimPoint(plane, posX, posY, longReach, spread);
		} else {
			computeOffset(plane, posX, posY, reach);
			Unit nearest = null;
			int bestDistance = 16777215;
			// Looks at the 15 slots of this unit's own team, starting at firstSlot, and picks the
			// teammate whose X is closest to the aim X.
			for (int slotIndex = team.firstSlot; slotIndex < 15 + team.firstSlot; slotIndex++) {
				Unit candidate = nodeArray[slotIndex];
				if (candidate != this) {
					int gap = Math.abs(candidate.posX - cameraX);
					if (gap < bestDistance) {
						bestDistance = gap;
						nearest = candidate;
					}
				}
			}
			if (nearest == null) computeAimPoint(plane, posX, posY, reach, spread);
			else {
				// Keeps its own Y when the nearest teammate is within reach and takes the
				// teammate's Y otherwise; power is then halved and steps cut by a quarter.
				if (!nearest.isOutOfReach()) {
					cameraY = posY;
				} else {
					cameraY = nearest.posY;
				}
				power >>= 1;
				steps -= steps >> 2;
			}
		}
		Engine.kickBall(Engine.ball.posX, Engine.ball.posY, cameraX, cameraY, power, 192, steps);
		Engine.commitKick();
	}

	/**
	 * Always aims at X 1451 on the goal line for the team's side, reach units away, with 5/8 power
	 * and 3/4 of the steps.
	 */
	public final void drawDying() {
		int spareA = 0;
		int spareB = 0;
		int percent = barProgress * 100 / 31;
		if (percent == 0) percent = 1;
		else if (percent >= 100) percent = 100;
		int reach = 10360 + 39432 * percent / 100;
		int power = 20720 + 103600 * percent / 100;
		int steps = 20 + (5 * reach / 49792);
		if (steps == 0) steps = 1;
		if (((team.side == 2 && plane > 4) || (team.side == 6 && plane < 4))) {
			applyEvent(team.side, "Player.java", 1974);
		}
		int spareC = 0;
		int goalY;
		if (team.side == 2) goalY = 50645;
		else goalY = 150229;
		int scale = (reach << 8) / Engine.length((1451 - posX), (goalY - posY));
		cameraX = posX + ((1451 - posX) * scale >> 8);
		cameraY = posY + ((goalY - posY) * scale >> 8);
		Engine.kickBall(Engine.ball.posX, Engine.ball.posY, cameraX, cameraY, (power - ((power >> 2) + (power >> 3))), 192, (steps - (steps >> 2)));
		Engine.commitKick();
	}

	public final void startAttack(int ignored) {
		// Calls made during the delayed recovery phases 3 or 4 are ignored, so draining cannot
		// restart until the unit is back in phase 0, 1 or 2.
		if (facing == 3 || facing == 4) return;
		facing = 1;
		deathTimer = (int) Engine.time;
		fleeing = true;
	}

	/**
	 * A delayed recovery waits 500 time units in phase 4 before it refills in phase 3.
	 */
	public final void startRecovery(boolean delayed) {
		deathTimer = (int) Engine.time;
		facing = 2;
		if (delayed) {
			deathTimer = (int) Engine.time + 500;
			facing = 4;
		}
		fleeing = false;
	}

	public final void updateState3() {
		if (this == Engine.activeUnit) {
			// The active unit's actionTimer decays only outside states 1, 5, 69 and 70 and while
			// it is not fleeing, and is clamped to lastHeading; it keeps moving along plane as
			// long as the timer was above lastHeading at the start of the call.
			if (state != 1 && state != 5 && state != 69 && state != 70) {
				if (actionTimer > lastHeading && !fleeing) {
					actionTimer -= 17;
					if (actionTimer < lastHeading) {
						resetHealthToMin();
					}
					moveTo(plane, "Player.java", 2067);
				}
			}
		}
		if (facing == 0) return;
		if (facing == 1) {
			// Draining takes a full 100 over 2000 time units of frameDelta and refilling takes
			// 5000; because of integer division, a frameDelta below 50 adds nothing to the refill.
			maxHealth -= 100 * (int) Engine.frameDelta / 2000;
			if (maxHealth <= 0) {
				maxHealth = 0;
				startRecovery(true);
			}
		} else if (facing == 4) {
			if (deathTimer < (int) Engine.time) {
				deathTimer = (int) Engine.time;
				facing = 3;
			}
		} else if (facing == 2 || facing == 3) {
			maxHealth += 100 * (int) Engine.frameDelta / 5000;
			if (maxHealth >= 100) {
				maxHealth = 100;
				facing = 0;
			}
		}
	}

	/**
	 * fuse is used as a bit set; bit selects the position.
	 */
	public final void setFlag(int bit) {
		fuse |= 1 << bit;
	}

	public final void clearFlag(int bit) {
		fuse &= ~(1 << bit);
	}

	public final boolean hasFlag(int bit) {
		if ((fuse & 1 << bit) > 0) return true;
		return false;
	}

	/**
	 * A relative value is offset by healthStep; an absolute value is stored as given.
	 */
	public final void setHealth(int value, boolean absolute) {
		if (absolute) actionTimer = value;
		else actionTimer = value + healthStep;
	}

	public final void setHealthScaled(int value) {
		setHealth(value, false);
	}

	/**
	 * Puts actionTimer at lastHeading, the floor that updateState3 decays toward.
	 */
	public final void resetHealthToMin() {
		actionTimer = lastHeading;
	}

	public final void zeroHealth() {
		actionTimer = 0;
	}

	public final void resetHealthToMax() {
		actionTimer = maxCooldown;
	}
}
