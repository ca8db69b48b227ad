/**
 * 作战单位及其战术AI。
 */
public final class Unit extends SoundEvent {
	public int phase;
	public static int killCount;
	public static int tally;
	public static int total;
	public static int bound;
	public static boolean enabled;
	public static int cacheCount;
	public static int frameCounter;
	public static int turnCount;
	public static int engage;
	public static Unit previous=null;
	public static Unit selected=null;
	public int state2=0;
	public static int checkSpecialAttack=0;
	public int pathIndex;
	public static Unit leader=null;
	public static Unit follower=null;
	public static Unit guardUnit=null;
	/**
	 * Plan IDs for the current decision, filled from index 0 by addPlan; slot 14, the last, is
	 * kept for the fallback plan and is never drawn from directly.
	 */
	public static byte[] commandBuffer=new byte[15];
	public static byte[] commandWeights=new byte[15];
	/**
	 * Next free index in commandBuffer; resetCommands sets it to 0 and each addPlan advances it by
	 * one, so at most 14 plans fit before the fallback slot.
	 */
	public static int cameraX2;
	public static int aiMode;
	public static int cursorY;
	public static int lastMode;
	public static int alarmTime;
	public static int boostCharge;
	/**
	 * Highest weight added since the last reset; resetCommands sets it to -1 so that the first
	 * plan with any non-negative weight becomes bestPlan.
	 */
	public static int frameCount;
	public static int bestPlan;
	public static boolean done;
	public int offsetY;
	public static int count;
	public static int[][] grid;
	public int index;
	public int slot;
	public static int timer;
	public static int step;
	public static int mark;
	public static int level;
	public static boolean holding;
	public static boolean pressing;
	public static boolean rushing;
	/**
	 * cooldowns[] has three entries per unit.
	 */
	public int cooldowns[]=new int[3];
	public static Unit anchor;
	public static Unit[] units=null;
	/**
	 * Shared current target; most planning methods return early or fall back when it is null.
	 */
	public static Unit target=null;
	public int actionTimer;
	public static int serial=0;
	public Squad team=null;
	public static Planner planner=null;
	public int delay;
	/**
	 * Squads occupy 15 consecutive entries, and the code here reads bases 0, 15 and
	 * team.baseIndex.
	 */
	public static Unit[] nodeArray=null;
	public static Unit attackPartner=null;
	public static Unit fallbackTarget=null;
	public static Unit dragUnit=null;
	public static Unit guardA=null;
	
	/**
	 * 向目标（无目标时向焦点单位）接近，视状态攻击、撤回或移动。
	 */
	public final void approachTarget()
	{
		Unit friend;
		// Without a slot unit there is no reference point, so nothing happens; friend is later
		// replaced by the target when one exists.
		if((friend=getSlot())==null) return;
		boolean allySquadClose=Squad.sequenceState>0||Squad.phase>0;
		int moveDir=0;
		// Types 7 and 8 (startTime+1) stand 4440 to the right or left of the focus X rather than
		// on it.
		if(startTime+1==7) moveDir=4440;else if(startTime+1==8) moveDir=-4440;
		int AttackPosX=Engine.focusUnit.posX+moveDir;
		int AttackPosY=this.posY;
		if(guardUnit==this) AttackPosX=this.posX;
		int scratch=Engine.focusUnit.posY;
		int facing=Engine.focusUnit.posX;
		// A target replaces the focus unit as the reference point, but the guard unit still keeps
		// its own X.
		if(target!=null) {scratch=target.posY;facing=target.posX;friend=target;if(guardUnit!=this) AttackPosX=target.posX+moveDir;}
		// Only the vertical gap is measured; the X difference plays no part in the range checks
		// below.
		int extent=Math.abs(scratch-this.posY);
		if(allySquadClose&&state2!=0) retreatIfNeeded(0);
		// In state 7, a unit with no free lane that is more than 1776 away retreats and broadcasts
		// 48 to its squad; otherwise it attacks the target and stops.
		if(state2==7) {if(!hasFreeLane(0)&&extent>1776){retreatIfNeeded(0);team.broadcastTo(this,48);}else if(target!=null){attack(target);return;}}
		// A direct attack needs killCount at most 5 and not -1, plus either a free lane or a
		// vertical gap under 8880.
		if(state2!=8&&!allySquadClose&&target!=null&&killCount!=-1&&killCount<=5&&(hasFreeLane(0)||extent<8880)){attack(target);return;}
		int range=35520;
		// Types 7 and 8 work at half range, 17760 instead of 35520.
		if(startTime+1==7||startTime+1==8) range=17760;
		boolean atEdge=friend.distanceToEnd()<=8880;
		boolean closeIn=allySquadClose&&extent<=range;
		if(guardUnit==this) closeIn=false;
		// Units that are vertically close (under 13320) or closing in with the squad move to the
		// opposite side, unless they are near the end or in state 1, 8 or 9.
		if(state2!=1&&state2!=8&&state2!=9&&(extent<13320||closeIn)&&!atEdge){
			moveTo(Engine.oppositeSide(team.side),"ai_defense.h",413);return;
		}
		// State 9 moves toward the target and stays there while within 13320; beyond that it
		// retreats and continues with the remaining steps.
		if(state2==9){tryMoveWithLimit(facing,scratch,0,18);if(extent<=13320) return;retreatIfNeeded(0);}
		if(state2==8){
			// Side 2 passes pathIndex moving up and side 6 moving down; once past it, the unit
			// calls retreatIfNeeded(1).
			if(team.side==2&&posY>pathIndex||team.side==6&&posY<pathIndex) retreatIfNeeded(1);
			// -1 marks pathIndex as unset; it is then fixed 13320 beyond the reference Y on the
			// team's side.
			if(pathIndex==-1) pathIndex=scratch+team.sideSign(13320);
			AttackPosX=facing;AttackPosY=scratch+team.sideSign(range>>1);
			setHealthScaled(514);
			if(target!=null) setHealth(target.actionTimer+35,true);
			syncPosition();
		}
		// A unit farther than range is aimed at exactly range from the reference Y. For example,
		// with range 35520 and a gap of 50000, it heads to the point 35520 away.
		if(extent>range) AttackPosY=scratch+team.sideSign(range);
		// State 1 holds its current Y; it gives way only when the target cannot be reached.
		if(state2==1){AttackPosY=this.posY;if(target!=null&&!canReach(target)) {retreatIfNeeded(0);AttackPosY=scratch+team.sideSign(range);}}
		// When findEnemyLane finds a lane at the chosen Y, a fixed side-dependent Y is used
		// instead: 150229 for side 2, otherwise 50645.
		if(findEnemyLane(AttackPosY,true)!=-1) {AttackPosY=50645;if(team.side==2) AttackPosY=150229;}
		if(actionTimer<490){setHealthScaled(490);syncPosition();}
		tryMoveTo(AttackPosX,AttackPosY);
	}

	/**
	 * 为进攻选取站位，并按当前状态切换状态或移动。
	 */
	public final void positionForAttack()
	{
		Unit friend;
		if((friend=getSlot())==null) return;
		// Same squad-wide flag as allySquadClose in approachTarget: true while either Squad
		// counter is positive.
		boolean moveDirX=Squad.sequenceState>0||Squad.phase>0;
		// The distance is 2664 normally, 5328 with the squad flag, and 10656 with a target but no
		// flag.
		int range=2664;if(moveDirX) range=5328;
		if(moveDirX) friend=Squad.activeTarget;
		else if(target!=null){range=10656;friend=target;}
		if(moveDirX&&state2!=1&&state2!=4) setStateWithSource(1,"ai_defense.h",584);
		if(friend==target&&state2==5){attack(friend);return;}
		if(friend==target&&state2!=5&&team.tempCount<1)
		{
			Unit leftFrontUnit=null,rightFrontUnit=null;
			// Walks from both ends of the squad at once to find the first unit from each end that
			// is not type 15, 7 or 8 and is not the guard.
			for(int j=0;j<15;j++)
			{
				Unit front=nodeArray[team.baseIndex+j];
				if(leftFrontUnit==null&&front.startTime+1!=15&&front.startTime+1!=7&&front.startTime+1!=8&&front!=guardUnit) leftFrontUnit=front;
				Unit back=nodeArray[team.baseIndex+15-1-j];
				if(rightFrontUnit==null&&back.startTime+1!=15&&back.startTime+1!=7&&back.startTime+1!=8&&back!=guardUnit) rightFrontUnit=back;
				if(leftFrontUnit!=null&&rightFrontUnit!=null) break;
			}
			// Only those outermost eligible units switch to state 5, and only when the reference X
			// lies more than 2664 beyond them on their own side.
			if((leftFrontUnit==this||rightFrontUnit==this)&&(friend.posX<leftFrontUnit.posX-2664&&leftFrontUnit==this||friend.posX>rightFrontUnit.posX+2664&&rightFrontUnit==this)) setStateWithSource(5,"ai_defense.h",652);
		}
		// A positive team.tempCount sends units not in states 5, 6 or 10 to state 6, with a
		// checkpoint 13320 past the reference Y.
		if(state2!=10&&state2!=5&&state2!=6&&team.tempCount>0){setStateWithSource(6,"ai_defense.h",673);pathIndex=friend.posY+team.sideSign(13320);}
		// Crossing that checkpoint (upward for side 2, downward for side 6) advances state 6 to
		// 10.
		if(state2==6&&(team.side==2&&posY>pathIndex||team.side==6&&posY<pathIndex)){setStateWithSource(10,"ai_defense.h",688);}
		int dy=friend.posY;
		int limit=dy+team.sideSign(range);
		if(state2==2&&target!=null) limit=target.posY+team.sideSign(2664);
		int gap;
		// gap is assigned here and also passed to pickPosition below; falling within range while
		// in state 0 promotes the unit to state 1.
		if((gap=Math.abs(dy-this.posY))<range&&state2==0) setStateWithSource(1,"ai_defense.h",744);
		if(target!=null&&(state2==1||state2==4)&&(!hasFreeLane(3552)&&target.canRetreatUp()||target.canRetreatDown())) setStateWithSource(0,"ai_defense.h",760);
		if(target!=null&&!moveDirX){if(state2!=2){if(!hasFreeLane(0)){limit=target.posY+team.sideSign(2664);setMoveTargetDelayed(200,27,"ai_defense.h",792);setStateWithSource(0,"ai_defense.h",794);}}else if(hasFreeLane(2664)&&state2==2) setStateWithSource(1,"ai_defense.h",805);}
		// In states 1, 4 and 10, a free lane lets the unit hold its current Y.
		if((state2==1||state2==4||state2==10)&&!moveDirX&&hasFreeLane(0)) limit=this.posY;
		if(state2==6) limit=dy+team.sideSign(13320);
		if(findEnemyLane(limit,true)!=-1)limit=team.side==2?150229:50645;
		// The returned X comes only from the shared counters and each call advances
		// checkSpecialAttack.
		int posX=pickPosition(gap,range,moveDirX);
		int allyDir=0;if(Squad.phase>0&&Squad.blend!=0)allyDir=4;
		// While a squad phase with a nonzero blend runs, the unit moves slowly with flag 4; on
		// arrival it takes the blend as health and turns toward Squad.teamSide.
		if(Squad.phase>0&&Squad.blend!=0)
		{
			if(tryMoveSlow(posX,dy+team.sideSign(range),4)){setHealth(Squad.blend,true);moveAndTurn(Squad.teamSide,Squad.teamSide!=team.side);return;}
		}
		else if(moveWithFlags(posX,limit,allyDir)&&state2!=10)
		{
			setStateWithSource(1,"ai_defense.h",866);
		}
	}

	/**
	 * 在 frameCounter 与 cacheCount 之间按顺序等分出下一个横向位置。
	 */
	public final int pickPosition(int range,int facingX,boolean allySquadClose)
	{
		int slot=engage+turnCount;
		int targetX,minX=frameCounter,maxX=cacheCount;
		int tempCount;
		// There are 14 minus engage+turnCount divisions, never fewer than 1, so the division below
		// cannot be by zero.
		if((tempCount=15-slot-1)<=0) tempCount=1;
		// Example: frameCounter 0, cacheCount 1400 and engage+turnCount 0 give 14 divisions and a
		// step of 100, so the third call (counter 2) returns 200.
		int stepX=(maxX-minX)/tempCount;
		targetX=minX+checkSpecialAttack*stepX;
		checkSpecialAttack++;
		int diff=Math.abs(targetX-this.posX);
		return targetX;
	}

	/**
	 * 根据目标所在的位置更新守护单位。
	 */
	public static final void updateGuardUnit()
	{
		Unit unit;
		boolean allySquadClose=Squad.sequenceState>0||Squad.phase>0;
		if(target==null) return;
		if(allySquadClose) {guardUnit=null;return;}
		// Candidate guards come from squad base 15 when the target is on the local player's team,
		// otherwise from base 0.
		int slot=15;
		if(target.team!=Engine.localPlayer.team) slot=0;
		// A guard is considered only when the target cannot retreat down and either is off its
		// side's plane or lies outside -16309..19211.
		if(!target.canRetreatDown()&&(target.plane!=target.team.side||!target.isBetween(-16309,19211)))
		{
			if(target.plane!=target.adjustBonus(0)&&target.plane!=target.adjustBonus(1)
				&&(target.team.side!=2||!target.isBetween(19211,32531))
				&&(target.team.side!=6||!target.isBetween(-29629,-16309)))
			{
				// Planes adjustBonus(3) and (4), or the side's far band, call for a guard from the
				// back of the squad.
				if(target.plane==target.adjustBonus(3)||target.plane==target.adjustBonus(4)
					||target.team.side==2&&target.isBetween(-29629,-16309)
					||target.team.side==6&&target.isBetween(19211,32531))
				{
					// A guard that isFacing(1) the target is dropped; then slots 14 and 13 are
					// tried in order.
					if(guardUnit!=null&&guardUnit.isFacing(1,target)) guardUnit=null;
					if(guardUnit==null){
						for(int j=0;j<2;j++)
						{
							//只有 startTime+1 为11或14的单位才能担任守护
							if((unit=nodeArray[slot+14-j]).startTime+1==11||unit.startTime+1==14){
								guardUnit=unit;
								return;
							}
						}
					}
				}
			}
			else
			{
				// This branch covers planes adjustBonus(0) and (1) and the side's near band, and
				// it tries slots 0 and 1 instead.
				if(guardUnit!=null&&guardUnit.isFacing(0,target)) guardUnit=null;
				if(guardUnit==null){
					for(int j=0;j<2;j++)
					{
						if((unit=nodeArray[slot+j]).startTime+1==11||unit.startTime+1==14){
							guardUnit=unit;
							return;
						}
					}
				}
			}
			// If no eligible unit is found, guardUnit keeps whatever it held, which may be null.
			return;
		}
		// When the outer condition fails, any guard is released.
		guardUnit=null;
	}

	/**
	 * 队伍处于序列状态且本单位状态为84时停止移动并重置计时。
	 */
	public final void finishCharge()
	{
		if (Squad.sequenceState==0) return;
		// state here is the inherited field, which is separate from state2.
		if (state==84)
		{
			stopMoving();
			actionTimer=0;
			syncPosition();
		}
	}

	/**
	 * 统计 nodeArray 中一队15个单位里 hasFreeLane(888) 成立的数量；无目标时返回 -1。
	 */
	public static final int infantryXferCheck()
	{
		if(target==null) return -1;
		// Uses the same squad base choice as updateGuardUnit, so the result ranges from 0 to 15.
		int stance=15;
		if(target.team!=Engine.localPlayer.team) stance=0;
		int free=0;
		for(int j=0;j<15;j++){
			if(nodeArray[stance+j].hasFreeLane(888)) free++;
		}
		return free;
	}

	/**
	 * 按与目标的距离及能否到达目标选择下一个状态。
	 */
	public final void decideStance()
	{
		if(target==null){retreatIfNeeded(0);return;}
		// Types 15, 8 and 7 and the guard change stance through retreatIfNeeded codes; all other
		// units set states directly.
		boolean isAbility=(startTime+1)==15||(startTime+1)==8||(startTime+1)==7||guardUnit==this;
		int scaledrange=Engine.distanceBetween(this,target);
		// Outcomes: unreachable and at least 10656 away gives 8 or 5; unreachable and nearer gives
		// 9 or 5; reachable and far gives 0 or 0; reachable and near gives 9 or 5.
		if(!canReach(target)){
			if(scaledrange>=10656){if(isAbility){retreatIfNeeded(8);}else{setStateWithSource(5,"ai_defense.h",1206);}}
			else{if(isAbility){retreatIfNeeded(9);}else{setStateWithSource(5,"ai_defense.h",1220);}}
		}
		else{
			if((scaledrange>=10656)){if(isAbility){retreatIfNeeded(0);}else{setStateWithSource(0,"ai_defense.h",1238);}}
			else{if(isAbility){retreatIfNeeded(9);}else{setStateWithSource(5,"ai_defense.h",1252);}}
		}
	}

	/**
	 * Append a weighted plan to the command buffer. The plan with the
	 * highest weight so far is remembered in {@link #bestPlan}.
	 *
	 * @param plan the plan ID
	 * @param promotion the selection weight
	 */
	public static final void addPlan(int plan,int promotion)
	{
		commandBuffer[cameraX2]= (byte) plan;
		commandWeights[cameraX2]= (byte) promotion;
		// The comparison is strict, so among equal weights the earliest plan stays best.
		if(promotion>frameCount){frameCount=promotion;bestPlan=plan;}
		cameraX2++;
	}

	/**
	 * Set the fallback plan, stored in the last slot of the buffer.
	 *
	 * @param plan the fallback plan
	 */
	public static final void setFallbackPlan(int plan)
	{
		commandBuffer[commandBuffer.length-1]=(byte) plan;
	}

	/**
	 * Clear the command buffer (-1 marks an empty slot).
	 */
	public static final void resetCommands()
	{
		cameraX2=0;
		// (byte)0xff is -1, which marks an empty slot, including the fallback slot until
		// setFallbackPlan is called.
		for(int j=0;j<commandBuffer.length;j++) {commandBuffer[j]=(byte) 0xff;commandWeights[j]=0;}
		frameCount=0xffffffff;
		bestPlan=0;
	}

	/**
	 * Weighted random selection from the command buffer: draws a number in
	 * 0-100 and returns the first plan whose cumulative weight exceeds it.
	 *
	 * @return selected plan ID, or the fallback plan if none was hit
	 */
	public static final int pickCommand()
	{
		// Example: weights 30 and 20. A draw of 35 passes 30 and stops at 50, selecting the second
		// plan; a draw of 60 hits nothing and returns the fallback slot.
		int curY=Engine.randomBetween(0,100);
		int randomX=0;
		byte cmd=(byte) 0xff;
		for(int j=0;j<commandBuffer.length-1;j++)
		{
			// The scan stops at the first empty slot, so plans must sit contiguously from index 0.
			if(commandBuffer[j]==(byte) 0xff) break;
			randomX+=(int)commandWeights[j];
			if(curY<randomX){cmd=commandBuffer[j];break;}
		}
		// If no fallback was set either, -1 is returned, which runPlan treats as a no-op.
		if(cmd==(byte) 0xff) cmd=commandBuffer[commandBuffer.length-1];
		return (int) cmd;
	}

	/**
	 * Compute the ratios {@code cursorY}, {@code lastMode} and
	 * {@code alarmTime} from squad scans around the target.
	 */
	public static final void evaluateThreat()
	{
		// Without a target only alarmTime is set, to 256; cursorY and lastMode keep their previous
		// values.
		if (target==null) {alarmTime=256;return;}
		int alCount,alSum;
		alCount = Engine.scanSquad(target.team,15,target.posX,target.posY,0,8);
		alSum = Engine.scanSquad(target.team.partner,15,target.posX,target.posY,15,8);
		// The count is decremented and clamped to at least 1, so each ratio divides by a positive
		// number.
		if(--alCount<=0) alCount=1;
		cursorY=Engine.sumSlots(alSum)/alCount;
		// This repeats the first ratio with a scan radius of 16 instead of 8.
		alCount = Engine.scanSquad(target.team,15,target.posX,target.posY,0,16);
		alSum = Engine.scanSquad(target.team.partner,15,target.posX,target.posY,15,16);
		if(--alCount<=0) alCount=1;
		lastMode=Engine.sumSlots(alSum)/alCount;

		int x,rowY;
		// The third scan shifts its row: 13320 ahead with radius 64 for side 6, otherwise 31080
		// back with radius 32.
		if(target.team.side==6) {x=64;rowY=target.posY+13320;}
		else {x=32;rowY=target.posY-31080;}
		alCount = Engine.scanSquad(target.team,15,target.posX,rowY,0,x);
		alSum = Engine.scanSquad(target.team.partner,15,target.posX,rowY,15,x);
		if(--alCount<=0) alCount=1;
		alarmTime=Engine.sumSlots(alSum)/alCount;
	}

	/**
	 * Scan the target's partner squad around the target, in a direction
	 * that depends on this unit's side.
	 *
	 * @return the scan result, or 0 without a target
	 */
	public final int countNearbyFoes()
	{
		if(target==null) return 0;
		int faceReq=66;
		int sweepY=-7104;
		// The side decides both the facing flag and the sweep direction, +7104 for side 6 and
		// -7104 otherwise; 0x80 is always ORed into the flag.
		if(team.side==6) {faceReq=36;sweepY=7104;}
		return Engine.scanSquadRange(target.team.partner,15,target.posX,target.posY,0,faceReq|0x80,sweepY);
	}

	/**
	 * Scan both flanks and return the smaller result; {@code boostCharge}
	 * is 0 when the first flank was chosen, else 1.
	 */
	public final int rangeToFlank()
	{
		int faceReq;
		int sweepY;
		if(team.side==6) {faceReq=64;sweepY=119149;}
		else {faceReq=32;sweepY=81725;}
		// Dereferences target, so callers must ensure it is non-null, as planTactic does; the two
		// scans differ only in flag 0x200 versus 0x100.
		int range1=Engine.scanSquad(target.team.partner,15,1451,sweepY,0,faceReq|0x200);
		int range2=Engine.scanSquad(target.team.partner,15,1451,sweepY,0,faceReq|0x100);

		boostCharge=1;
		// On a tie range2 is returned and boostCharge stays 1.
		if(range1<range2) {boostCharge=0;return range1;}
		return range2;
	}

	/**
	 * Count the other units of this unit's squad for which
	 * {@code isInFrontOf(this)} holds.
	 */
	public final int countAdjacentEnemies()
	{
		// Reads the units array over this squad's 15 entries and skips itself, so the count is at
		// most 14.
		int k=0,j=this.team.baseIndex,l=j+15;
		for(;j<l;j++)
		{
			Unit other;
			if((other=units[j])!=this&&other.isInFrontOf(this)) k++;
		}
		return k;
	}

	/**
	 * Fill the command buffer from the threat evaluation, pick a plan and run it.
	 */
	public final void planTactic()
	{
		// The row distance is taken before planning; the plans use thresholds of 44400 and 19536.
		int curY=Engine.rowDistance(this.posY,team);
		resetCommands();
		// Refreshes cursorY, lastMode and alarmTime for the tests that follow.
		evaluateThreat();
		if(cursorY<=512) addPlan(0x1,Engine.randomRange(45,0x32));
		if(lastMode<256) addPlan(0xb,Engine.randomRange(0xf,0x1e));
		if(curY<44400&&target!=null){
			if(rangeToFlank()<=2){
				if(isWithinRange(5,80,true)) addPlan(0xf,Engine.randomRange(0xa,0x14));
				else addPlan(0x10,Engine.randomRange(5,0x1e));
			}
		}
		if(curY<=19536){
			if(isWithinRange(5,75,true)) addPlan(0x11,Engine.randomRange(15,25));
		}
		setFallbackPlan(1);
		aiMode=pickCommand();
		runPlan();
	}
 
	/**
	 * Fill the command buffer according to this unit's type
	 * ({@code startTime+1}), pick a plan and run it.
	 */
	public final void planCombatRound()
	{
		Unit l;
		int d,b,bb,dd;
		Engine.scanSquad(team.partner,15,posX,posY,0,0);
		// l is the partner-squad unit at offset Engine.laneOffsets[0], read after the scan.
		l=units[team.partner.baseIndex+Engine.laneOffsets[0]];
		d=Engine.distanceBetween(this,attackPartner);
		b=Engine.rowDistance(posY,team);
		bb=Engine.columnOf(posX);
		dd=countAdjacentEnemies();
		resetCommands();
		// The type brackets are 1-5, 6-8, 9-10, 11 or 14, 12-13 and 15; other types leave the
		// buffer empty, so pickCommand returns -1.
		if((startTime+1)>=1&&(startTime+1)<=5)
		{
			if(countNearbyFoes()==0) addPlan(2,Engine.randomRange(8,10));
			if(attackPartner!=null){if(d<=3552){addPlan(1,Engine.randomRange(35,40));}
			else if(d<=5328){if(isWithinRange(3,65,false)){addPlan(1,Engine.randomRange(20,20));}}}
			if(l!=null&&l.isWithinRange(3,80,true)){if(isWithinRange(3,80,true)){addPlan(3,Engine.randomRange(3,8));}
				else addPlan(3,Engine.randomRange(10,15));}
			if(l!=null&&!l.isWithinRange(3,75,true)&&b<44400){addPlan(4,Engine.randomRange(5,12));}
			// For types 1-8 the fallback is set only when no foes are near; otherwise an unmatched
			// draw yields -1.
			if(countNearbyFoes()==0)
			setFallbackPlan(0);
			}
		else if((startTime+1)>=6&&(startTime+1)<=8)
		{
			if(countNearbyFoes()==0) addPlan(2,Engine.randomRange(30,35));
			if(attackPartner!=null){if(d<=3552){addPlan(1,Engine.randomRange(35,40));}
			else if(d<=5328){if(isWithinRange(3,65,false)){addPlan(1,Engine.randomRange(20,17));}}}
			if(l!=null&&l.isWithinRange(3,80,true)){if(isWithinRange(3,80,true)){addPlan(3,Engine.randomRange(10,5));}
				else addPlan(3,Engine.randomRange(15,8));}
			if(l!=null&&!l.isWithinRange(3,75,true)&&b<44400){addPlan(4,Engine.randomRange(10,30));}
			if(countNearbyFoes()==0)
			setFallbackPlan(0);
			}
		else if((startTime+1)>=9&&(startTime+1)<=10){
			// Needed here because this bracket reads lastMode, alarmTime and cursorY.
			evaluateThreat();
			if(countNearbyFoes()==0) addPlan(2,Engine.randomRange(15,35));
			if(attackPartner!=null&&countNearbyFoes()==2){if(isWithinRange(3,75,false)&&isWithinRange(9,80,false)){addPlan(12,Engine.randomRange(5,8));}}
			if(fallbackTarget!=null&&isWithinRange(9,75,false)&&lastMode<=512)addPlan(0xb,Engine.randomRange(10,25));
			if(b<=19536){if(isWithinRange(9,80,false)){addPlan(7,Engine.randomRange(50,30));}else addPlan(7,Engine.randomRange(20,10));}
			if(alarmTime<2&&isWithinRange(9,75,false)){addPlan(8,Engine.randomRange(25,15));}
			if(cursorY<204&&isWithinRange(9,80,false)){if(isWithinRange(8,85,false))addPlan(14,Engine.randomRange(10,15));}
			if(l!=null&&!l.isWithinRange(3,75,true)&&b>44400) addPlan(4,Engine.randomRange(10,20));
			// Without an attack partner this bracket falls back to plan 4 instead of plan 1.
			if(attackPartner!=null) setFallbackPlan(1); else setFallbackPlan(4);}
		else if((startTime+1)==11||(startTime+1)==14){
			if(attackPartner!=null&&d<4440&&attackPartner.countNearbyFoes()<=1)addPlan(0x1,Engine.randomRange(8,20));
			if(fallbackTarget!=null&&bb<=4440) addPlan(0xb,Engine.randomRange(10,10));
			if(b<=19536){if(isWithinRange(9,80,false)){addPlan(7,Engine.randomRange(40,15));}else addPlan(7,Engine.randomRange(25,10));}
			if(countNearbyFoes()==1&&bb>=1776) addPlan(9,Engine.randomRange(10,15));
			if(b>19536&&dd<=2&&isWithinRange(8,85,false)) addPlan(8,Engine.randomRange(20,5));
			if(countNearbyFoes()==1&&bb<=4440) addPlan(4,Engine.randomRange(25,40));
			// With no nearby foes the fallback is plan 2, otherwise plan 10.
			if(countNearbyFoes()==0)setFallbackPlan(2);else setFallbackPlan(10);}
		else if((startTime+1)>=12&&(startTime+1)<=13){
			if(attackPartner!=null){if(countNearbyFoes()>2) addPlan(1,Engine.randomRange(8,15));
				if(attackPartner.countNearbyFoes()<=1) addPlan(1,Engine.randomRange(20,25));}
			if(b<=19536){if(isWithinRange(9,80,false)){addPlan(7,Engine.randomRange(40,15));}else addPlan(7,Engine.randomRange(25,10));}
			if(countNearbyFoes()==3) addPlan(9,Engine.randomRange(5,0));
			if(countNearbyFoes()>3) addPlan(8,Engine.randomRange(15,15));
			if(countNearbyFoes()==1) addPlan(4,Engine.randomRange(15,35));
			if(countNearbyFoes()==0) setFallbackPlan(2);else setFallbackPlan(1);}
		else if((startTime+1)==15){
			if(attackPartner!=null){if(countNearbyFoes()>2) addPlan(1,Engine.randomRange(8,15));
				if(attackPartner.countNearbyFoes()<=1) addPlan(1,Engine.randomRange(25,30));}
			if(b<=19536){if(isWithinRange(9,80,false)){addPlan(7,Engine.randomRange(50,50));}else addPlan(7,Engine.randomRange(25,25));}
			if(countNearbyFoes()>2) addPlan(8,Engine.randomRange(20,25));
			if(countNearbyFoes()==1) addPlan(4,Engine.randomRange(15,22));
			if(countNearbyFoes()==0) setFallbackPlan(2);else setFallbackPlan(1);}
		aiMode=pickCommand();
		runPlan();
	}

	/**
	 * If {@link #bestPlan} differs from the given plan, make it the current
	 * AI mode.
	 *
	 * @param newPlan the plan ID to compare with
	 * @return true if aiMode was updated
	 */
	public final boolean switchPlanIfChanged(int newPlan)
	{
		if(bestPlan!=newPlan){aiMode=bestPlan;return true;}
		else return false;
	}

	/**
	 * Execute the plan in {@link #aiMode}; some plans ask for another pass.
	 */
	public final void runPlan()
	{
		// The loop repeats only when plan 12 or 14 hands over to a different bestPlan. Example:
		// with aiMode 12 and bestPlan 7, the second pass runs retreatToward; with bestPlan 12,
		// aiMode ends at 0 and no plan runs.
		boolean changed=true;
		while(changed)
		{
		changed=false;
		switch(aiMode)
		{
		case 0:tryMoveDefault(1451,154669);break;
		case 1:showAlertMenu();break;
		case 2:moveTo(team.side,"ai_attack_fixes.h",929);break;
		// Plan 3 only raises the shared done flag.
		case 3:done=true;break;
		case 7:retreatToward();break;
		case 8:showDefenseMenu();break;
		case 9:showCombatMenu();break;
		case 10:checkEdgeRoute();break;
		// Plan 11 swaps attackPartner between dragUnit and guardA before showing the alert menu.
		case 11:if(attackPartner==dragUnit) attackPartner=guardA;else attackPartner=dragUnit;showAlertMenu();break;
		case 12:aiMode=0;changed=switchPlanIfChanged(12);break;
		case 14:aiMode=0;changed=switchPlanIfChanged(14);break;
		case 15:aimAtSideAlt();break;
		case 16:aimAtCorner();break;
		case 17:aimAtSide();break;
		default:break;
		}
		}
	}
}
