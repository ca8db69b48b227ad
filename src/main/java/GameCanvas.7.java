/*
 * Builds and draws the game's menu screens and the knockout bracket shown between matches. Each
 * screen is a row of actionTable chosen by levelId: column 4 gives its first row in itemTable and
 * column 5 its item count, and currentItem is an absolute itemTable row. handleInput and setScreen
 * change this shared static state and set dirty2, and paintScreen redraws from it onto the shared
 * gfx. setupBoard seeds round 0 of pathSegments, advanceRound fills each later round from the one
 * before, and paintScreen lists the pairings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable 
{
	public static short[] flagTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680,
			-31664, -31660, -1, -1};
	public static byte[] dataA;
	public static String[] fileNames;
	
	public static int frame;
	public static final int[] fontIds;
	public static boolean paused;
	public static int phase;
    public static boolean bonusFlag;
    public static int difficulty;
    public static int endY;
    public static int boostAccel;
    public static int hitCount, awayScore, homeShots, awayShots;
    
    public static int actionPoints;
    public static int asIndex;
    public static int activeUnit;
    public static boolean animating;
	
	public static int avCount;
	static final byte[] pathOffsets;
	static final byte[] textIndexes;
	public static short[][] actionTable;
	static final byte[] lineLabels;
	final static int[] rowOffsets;
	public static short[][] itemTable;
	public static int blink;
	public static int blinkDir;
	public static int currentRecord;
	public static int cardCount;
	public static int boardOffset;
	public static int columnCount;
	public static int matchIndex;
	public static byte[] cardIds;
	public static int focusIndex;
	public static byte[][] cardMap;
	public static byte[][][] levelTiles;
	public static int[][] itemStats;
	/**
	 * Zero, 1 or 2 on screen 28; it selects that screen's label and whether the item list or the
	 * bracket is drawn.
	 */
	public static int dialogState;
	
	public static boolean[] hasBonusFlags;
	public static boolean gameLoaded;
	
	public static byte[] currentHand;
	public static byte[][] pathSegments;
	
	static int[] bounds;
	static String[] messages;
	static int levelId;
	static int currentItem;
	/**
	 * Redraw request, set by every state change; paintScreen returns at once while it is clear,
	 * except on screens 0, 1, 7 and 23, which animate every frame.
	 */
	static boolean dirty2;
	static int rating;
	/**
	 * Option value kept in range 0..4 by cycleValue and mirrored into optionBits[1].
	 */
	static int difficulty2;
	static boolean savedFlag;
	static boolean flag2;
	/**
	 * Seven points of the stats chart; point 6 repeats point 0 so that six consecutive segments
	 * close the hexagon.
	 */
	static int[][] enemyPos;
	/**
	 * Horizontal scroll of the description marquee on screens 7 and 23; it restarts from -84 and
	 * is set to -20 whenever the cursor moves.
	 */
	static int offscreenY;
	static byte[] optionBits;
	static boolean inMenu2;
	static int runnerIndex;
	static int maxScroll;
	/**
	 * Used as an index after adding 1, so -1 is a valid value that selects entry 0 of pathOffsets
	 * and textIndexes.
	 */
	static int difficulty3;
	static int savedCursor;
	static int spawnIndex;
	/**
	 * Vertical scroll of the tournament pairing list; it moves by 2 * spawnIndex per paint, and
	 * spawnIndex changes sign at either end.
	 */
	static int yOffset2;
	public static int pendingCode;
	
	public static Image backImage;
	static Graphics gfx;
	static long blinkClock;
    
	
	/** Fills the first round of the bracket. */
	public static final void setupBoard() {
    	// Records 3 and 4 seed the whole first round from currentHand, while others take cardIds
    	// starting at boardOffset and place only two hand entries.
    	if (currentRecord == 3 || currentRecord == 4) {
			for (byte i = 0; i < cardCount; i++)
			{
				pathSegments[0][i] = currentHand[i];
				// The entry equal to bounds[0] is swapped into slot 0, so that side always plays
				// pairing 0, the pairing advanceRound scores from the live match.
				if (pathSegments[0][i] == bounds[0])
				{
					pathSegments[0][i] = pathSegments[0][0];
					pathSegments[0][0] = (byte) bounds[0];
				}
				// Later rounds are cleared to -1; for cardCount 8 this clears rounds 1 to 3, the
				// deepest one that advanceRound(2) writes.
				for (byte j = 1; j < cardCount / 2; j++)
					pathSegments[j][i] = -1;
			}
    	} else {
			for (byte i = 0; i < cardCount; i++)
			{
				pathSegments[0][i] = cardIds[i + boardOffset];
				for (byte j = 1; j < cardCount / 2; j++)
					pathSegments[j][i] = -1;
			} 
			// Slots 0 and 2 lie in different pairings (0-1 and 2-3), so the two hand entries
			// cannot meet in the first round.
			pathSegments[0][0] = currentHand[0];
			pathSegments[0][2] = currentHand[1];
			// Only currentHand[1] is checked, so bounds[0] is assumed to be one of the first two
			// hand entries.
			if (currentHand[1] == bounds[0]) {
				pathSegments[0][0] = currentHand[1];
				pathSegments[0][2] = currentHand[0];
			}
    	}
	}
	

	/** Puts the winner of each pairing of the given round into the next round. */
	public static final void advanceRound(int round) {
		// Round r holds cardCount >> r entries and so has cardCount / (2 << r) pairings; for
		// cardCount 8, round 0 has 4 pairings and round 2 has 1.
		for (int b = 0, bracketSize = cardCount / (2 << round); b < bracketSize; b++)
			{
				int[] a = itemStats[pathSegments[round][b * 2]];
				int[] c = itemStats[pathSegments[round][b * 2 + 1]];
				// Pairing 0 takes the shot and score totals of the match just played; every other
				// pairing gets values from assignRandomStats.
				if (b == 0)
				{
					a[7] = homeShots;
					a[5] = hitCount;
					c[7] = awayShots;
					c[5] = awayScore;
				}
				else
				{
					assignRandomStats(a);
					assignRandomStats(c);
				}
				// Column 5 decides the winner, and a tie goes to the first entry; scores 2 and 2
				// advance slot b * 2.
				pathSegments[round + 1][b] = (a[5] >= c[5]) ? pathSegments[round][b * 2] : pathSegments[round][b * 2 + 1];
			}
	}
	
	public static final int getBracketSize()
	{
		// Number of matches before the knockout stage; paintScreen treats matchIndex at or past
		// this value as bracket rounds.
		return levelTiles[currentRecord].length * columnCount;
	}
	

	// =============== INPUT ===============
	
	/** Handles a key on the current menu screen: moves the cursor or changes the focused option. */
	public static final void handleInput(int keyCode) 
	{
		dirty2 = true;
		// Columns 11 onward of an item row hold, per key code, the target item relative to the
		// screen's first item, or -1 when that key does not navigate.
		int nextIndex = itemTable[currentItem][11 + keyCode];
        // Without the full version, item 6 is not drawn, so moving from item 5 or 7 is shifted by
        // one to step over it.
        if (!Settings.fullVersion) {
	        if (currentItem == 5 && keyCode == 1)
	        	nextIndex++;
	        else if (currentItem == 7 && keyCode == 0)
	        	nextIndex--;
        }
		// The marquee restarts at -20 so the new description enters partly visible.
		if (nextIndex != -1) { currentItem = actionTable[levelId][4] + nextIndex; offscreenY = -20; return; }
		if (levelId == 6) {
			if (currentItem == actionTable[levelId][4]) {
				// On screen 6 the three items edit savedFlag, difficulty2 and rating; a
				// non-navigating key on any of them triggers saveSettings.
				savedFlag = (cycleValue(keyCode, savedFlag ? 1 : 0, 2) == 1);
			}
			else if (currentItem == actionTable[levelId][4] + 1) {
				difficulty2 = cycleValue(keyCode, difficulty2, 5);
				optionBits[1] = (byte) difficulty2;
			}
			else if (currentItem == actionTable[levelId][4] + 2) {
				rating = cycleValue(keyCode, rating, 4);
			} 
			saveSettings();
			}
			else if (levelId == 11) {
			for(int i = 0; i < 2; i++)
			{
				if (currentItem == actionTable[levelId][4] + i)
				{
					optionBits[i] = (byte) cycleValue(keyCode, optionBits[i], (i == 1 ? 5 : 2));
					// Column 8 is the value label: message 82 + level for the level option, and 14
					// or 15 for the toggle.
					itemTable[actionTable[levelId][4] + i][8] = (short) (i == 1 ? (82 + optionBits[i]) : (optionBits[i] == 1 ? 14 : 15));
				}
				// flag2 and difficulty2 are refreshed from optionBits on every key, even when the
				// cursor is on the other option.
				if (i == 0)
				flag2 = optionBits[0] == 1;
				else
				{
				difficulty2 = optionBits[1];
				saveSettings();
				} 
			}
			} else if (levelId == 12 || levelId == 16) 
			{
				maxScroll = (levelId == 12 ? 3 : 3);
				// Pages run from 0 to maxScroll - 1, and a key at either end leaves the page
				// unchanged.
				if (runnerIndex < maxScroll - 1 && keyCode == 3) { runnerIndex++; return; }
				if (runnerIndex > 0 && keyCode == Canvas.LEFT) { runnerIndex--; return; }
			}
    }
    
	/** Steps a value down (key 2) or up (key 3), wrapping around within maxValue. */
	public static final int cycleValue(int keyCode, int value, int maxValue) 
	{
		// Canvas.LEFT is 2; with maxValue 5, value 0 goes to 4 and value 4 with key 3 goes to 0,
		// and any other key returns value unchanged.
		if (keyCode == Canvas.LEFT)
			value = (value - 1 + maxValue) % maxValue;
		else if (keyCode == 3)
			value = (++value) % maxValue;
		return value;
	}
	
	/** Switches to another menu screen and puts the cursor on the given item. */
	public static final void setScreen(int newLevel, int position) 
{
	dirty2 = true;
	yOffset2 = 0;
	focusIndex = 0;
		// Screens listed in pathOffsets remember the cursor's offset in savedCursor before
		// leaving, and screen 6 later restores it through column 12.
		for(int a = 0; a < pathOffsets.length; a++)
	if (levelId  == pathOffsets[a])
		savedCursor = (currentItem - actionTable[levelId][4]);
	levelId = newLevel;
	currentItem = actionTable[levelId][4] + position;
	if (levelId == 5 || levelId == 6)
	{
		if (levelId == 6)
		{
	// With difficulty3 at -1, column 6 of the three option items is set to 1, and to 0 otherwise.
	actionTable[levelId][11] = pathOffsets[difficulty3 + 1];
				for(int w = 0; w < 3; w++)
				itemTable[actionTable[levelId][4] + w][6] = (short) (difficulty3 == -1 ? 1 : 0);
		}
		actionTable[levelId][12] = (short) (levelId == 5 ? bounds[0] : savedCursor);
		return;
	}
	else if (levelId == 10)
	{
	// Column 12 becomes 2 for difficulty3 3 or 4 and 1 otherwise.
	actionTable[10][12] = (short)(difficulty3 == 3 || difficulty3 == 4 ? 2 : 1);	
	return;
	} 
else if(levelId == 28)
{
	// Screen 28 picks its label from dialogState while entries remain, and otherwise from whether
	// bounds[0] equals currentHand[0].
	itemTable[actionTable[28][4]][8] = ( cardCount > 0 ? (short) (dialogState == 1 ? 63 : (dialogState == 2 ? 64 : 65)) : (short) (bounds[0] == currentHand[0] ? 65 : 63));
	itemTable[actionTable[28][4]][10] = (dialogState == 0 ? (short) 87 : 53);
} 
}
	
	public static final void showStartScreen()
	{
		// pendingCode 34 makes paintScreen clear both soft labels; 39 is stored here for code
		// elsewhere.
		pendingCode = 39;
		dirty2 = true;
		setScreen(2, 0);
	}

	/** Draws the active menu screen: title, background frame, and visible command items */
	public static final void paintScreen() 
	{
		if (levelId != 1 && levelId != 7 && levelId != 0 && levelId != 23 && !dirty2)
			return;
		boolean wait = false;
		// Screen 2 keeps dirty2 set so it repaints every frame for its blinking and scrolling item
		// 6.
		if (levelId != 2)
			dirty2 = false;
		// Once every listed match is played, screen 10 uses background frame 10 and draws only its
		// first item.
		boolean tournamentOver = (levelId == 10) && (matchIndex >= getBracketSize());
			
			// Background
			if (actionTable[levelId][3] != -1) 
			{
			if (levelId != 15 && levelId !=16 && levelId != 17 && levelId != 18)
			{
				setSpriteOption(13, 1);
				drawSpritePart(13, gfx, 0, 0, 0, 0, 0, 0);
			}
			drawSpritePart(7, gfx, (tournamentOver ? 10 : actionTable[levelId][3]), 0, 0, 0, 0, 0);
			}
			
			// Title text
			if (actionTable[levelId][0] != -1)
			drawSpriteText(fontIds[(actionTable[levelId][13])], gfx, messages[(levelId != 6 && levelId != 10 && levelId != 28 ? actionTable[levelId][0] : textIndexes[difficulty3 + 1])], actionTable[levelId][1], actionTable[levelId][2], (2 | (inMenu2 ? 1 : 8)), 2);
			
			// Item slots and highlight box to mark the current position
			for(int g = actionTable[levelId][4]; g < actionTable[levelId][4] + (short) (tournamentOver ? 1 : actionTable[levelId][5]); g++) 
			{
				 if (!Settings.fullVersion && g == 6) 
					continue;
					
				// On these grid screens only the page of eight items holding the cursor is drawn
				// (screens 20 and 22 draw all); with first item 40 and cursor 51, offset 11 is
				// page 1, so items 48 to 55 are drawn.
				if(levelId == 4 || levelId == 5 || levelId == 9 || levelId == 20 || levelId == 22 || levelId == 25 || levelId == 27) 
				{
					if((levelId != 20 && levelId != 22) && (g - actionTable[levelId][4]) / 8 != (currentItem - actionTable[levelId][4]) / 8)
						continue;
					else {
						itemTable[g][0] = -1;
						itemTable[currentItem][0] = (short) (levelId == 5 ? 71 : 69);
						// The selection is published in bounds while drawing; screens 20, 22, 25
						// and 27 map the offset through cardMap, and others use the raw offset.
						bounds[levelId == 5 ? 1 : 0] = ((levelId == 20 || levelId == 22 || levelId == 25 || levelId == 27) ? (int) cardMap[difficulty3][(currentItem - actionTable[levelId][4])] : (int) (currentItem - actionTable[levelId][4]));
					}
				}
				// Without the full version, items after 6 on screen 2 use the position of the item
				// before them, closing the gap left by the skipped item 6.
				if(itemTable[g][3] != -1)
				drawSpritePart(7, gfx, itemTable[g][3], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][4], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][5], 0, 0, 0);
				if(currentItem == g && actionTable[levelId][8] != -1) 
					drawSpritePart(7, gfx, actionTable[levelId][8], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][4], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][5], 0, 0, 0);
				if(itemTable[g][0] != -1) 
				{
				int offset2 = 0;
				if (currentItem == g)
				{
				if (levelId == 2 || levelId == 0)
				offset2 = -10;
				else if (levelId == 7 || levelId == 8 || levelId == 19 || levelId == 21 || levelId == 23 || levelId == 24 || levelId == 26)
				offset2 = 5;
				}
				if (g == 6)
				{
				setSpriteOption(fontIds[actionTable[levelId][9]], 1);
				if (!gameLoaded)
				{
				// With gameLoaded false, backImage is drawn on four of every five blinkClock
				// ticks, so it flickers.
				if (blinkClock % 5 != 0)
				{
				gfx.drawImage(backImage, 6, 68, 0);
				}
				}
				setSpriteLabel(fontIds[0], messages[itemTable[g][0]], 0);
				// A label measuring over 85 is scrolled: blink runs between 0 and the measure
				// minus 65, reversing at each end, drawn inside a clip 86 pixels wide.
				if (getCurrentBase(fontIds[0]) > 85)
				{
				if (blink == 0 || blink == getCurrentBase(fontIds[0]) - 65)
					blinkDir = -blinkDir;
				if (blinkDir > 0)
				++blink;
				else
				--blink;
				gfx.setClip(40, 70, 86, 13);
				drawSpriteText(fontIds[actionTable[levelId][9]], gfx, messages[itemTable[g][0]], -10 + blink + itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][1], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][2], actionTable[levelId][10], 2);	
				}
				else
				drawSpriteText(fontIds[actionTable[levelId][9]], gfx, messages[itemTable[g][0]], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][1] + offset2, itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][2], actionTable[levelId][10], 2);
				// The clip is reset to the full 128 x 160 screen so that later drawing is not cut
				// off.
				gfx.setClip(0, 0, 128, 160);
				setSpriteOption(fontIds[actionTable[levelId][9]], 0);
				}
				else
				drawSpriteText(fontIds[actionTable[levelId][9]], gfx, messages[itemTable[g][0]], itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][1] + offset2, itemTable[!Settings.fullVersion && g > 6 && levelId == 2 ? g - 1 : g][2], actionTable[levelId][10], 2);
				}
				// On screen 1 the value labels show only while blinkClock % 8 is below 5, five
				// ticks out of eight.
				if(itemTable[g][8] != -1 && ( levelId != 1 || (levelId == 1 && (blinkClock % 8 < 5)))) 
				{
				// Value labels are rebuilt from the current settings before each draw, so changes
				// made elsewhere appear without touching itemTable.
				if (levelId == 11 || levelId == 15)
				itemTable[actionTable[levelId][4] + (levelId == 15 ? 1 : 0)][8] = (short)(flag2 ? 14 : 15);
				if (runnerIndex < 0 && (levelId == 12 || levelId == 16))
				runnerIndex = 0;
				if (levelId == 11 || levelId == 6)
				itemTable[actionTable[levelId][4] + 1][8] = (short)(82 + difficulty2);
				if (levelId == 6)
				{
					itemTable[actionTable[levelId][4] + 0][8] = (short) (savedFlag ? 12 : 13);
				itemTable[actionTable[levelId][4] + 2][8] = (short) (87 + rating);
				}
		// On screens 12, 13 and 16, runnerIndex picks one of consecutive messages as the current
		// page.
		drawWrappedText(gfx, messages[itemTable[g][8] + ((levelId == 12 || levelId == 13 || levelId == 16) ? runnerIndex : 0)], itemTable[g][9], itemTable[g][10], (levelId == 10 ? 24 : 3));
				 if (levelId == 6 || levelId == 11 || levelId == 12 || levelId == 16) 
			{
				int adjustFactor = (levelId == 11 ? 24 : (levelId == 12 || levelId == 16) ? 59 : 24);
			// Frames 49 and 50 are the left and right arrows; on paged screens the left one is
			// hidden on page 0 and the right one on page 2.
			if ((!(levelId == 12 || levelId == 16)) || (runnerIndex != 0)) {
			drawSpritePart(7, gfx, 49, 
				itemTable[g][9] - adjustFactor, 
				itemTable[g][10], 
				0, 0, 0);
			}
			if ((!(levelId == 12 || levelId == 16)) || (runnerIndex != 2)) {
			drawSpritePart(7, gfx, 50, 
				itemTable[g][9] + adjustFactor,    
				itemTable[g][10], 
				0, 0, 0);
			}
			}
				
			}
					}
			// Screen-specific content
			if(levelId == 3 || levelId == 4 || levelId == 5 || levelId == 9 || levelId == 20 || levelId == 22 || levelId == 25 || levelId == 27) 
			{
			 for (int a = 0; a < ((levelId == 9 || levelId == 20 || levelId == 22 || levelId == 25 || levelId == 27) ? 1 : 2); a++) 
			 {
				// Screen 3 draws the sides 12 pixels higher; the grid screens show both sides, and
				// screens 9, 20, 22, 25 and 27 show only bounds[0].
				int y = (85), y2 = (74);
				if (levelId == 3)
				{
				y-=12;
				y2-=12;
				}
				drawSpriteText(fontIds[(2)], gfx, messages[231 + bounds[a]], (a == 0 ? 10 : 118), y, 16 | (a == 0 ? Graphics.LEFT : Graphics.RIGHT), 2);
				drawSpritePart(7, gfx, (22 + bounds[a]), (a == 0 ? 4 : 108), (y2), 0, 0, 0);
			}
			 if (levelId == 4 || levelId == 5 || levelId == 9 || levelId == 20 || levelId == 22 || levelId == 25 || levelId == 27) 
			 {
			drawSpriteText(fontIds[0], gfx, messages[67], 127, 13, 24, 2);
			int stat = bounds[(levelId == 5 ? 1 : 0)];
			// Six fields of the shown entry are scaled by 18 / 100, so a field of 100 gives a
			// radius of 18 pixels around centre (64, 50).
			int s0 = (readPackedField(stat,10) * 18) / 100;
			int s1 = (readPackedField(stat,13) * 18) / 100;
			int s2 = (readPackedField(stat,11) * 18) / 100;
			int s3 = (readPackedField(stat,12) * 18) / 100;
			int s4 = (readPackedField(stat,14) * 18) / 100;
			int s5 = (readPackedField(stat,15) * 18) / 100;

			enemyPos[0][0] = 64;
			enemyPos[0][1] = 50 - ((s0));
			// 222/256 and 128/256 split a radius into x and y parts for the slanted axes; radius
			// 18 gives 3996 >> 8 = 15 across and 2304 >> 8 = 9 up.
			enemyPos[1][0] = 64 - (222*((s3))>>8);
			enemyPos[1][1] = 50 - (128*((s3))>>8);
			
			enemyPos[2][0] = 64 - (222*((s5))>>8);
			enemyPos[2][1] = 50 + (128*((s5))>>8);
			enemyPos[3][0] = 64;
			enemyPos[3][1] = 50 + ((s2));  
			
			enemyPos[4][0] = 64 + (222*((s4))>>8);
			enemyPos[4][1] = 50 + (128*((s4))>>8);
			
			enemyPos[5][0] = 64 + (222*((s1))>>8);
			enemyPos[5][1] = 50 - (128*((s1))>>8); 
			
			enemyPos[6][0] = enemyPos[0][0];
			enemyPos[6][1] = enemyPos[0][1]; 
			gfx.setColor(0x0000FF00);
			 for (int a = 0; a < 6; a++)
			{
				// lineLabels holds four bytes per axis: the message index, x, y and anchor.
				drawSpriteText(fontIds[0], gfx, messages[lineLabels[(a << 2)]], lineLabels[(a << 2) + 1], lineLabels[(a << 2) + 2], lineLabels[(a << 2) + 3], 2);
				gfx.drawLine(enemyPos[a][0], enemyPos[a][1], enemyPos[a + 1][0], enemyPos[a + 1][1]);
			}
			 }
			 }
			 else if (levelId == 6) {
			drawSpriteText(fontIds[0], gfx, messages[68], 127, 13, 24, 2);
			 }
			 else if (levelId == 7 || levelId == 23) {
				 // Each item on screens 7 and 23 has its own description, starting at message 101
				 // or 104.
				 int msg = (levelId == 7 ? 101 : 104) + currentItem - actionTable[levelId][4];
				 
				setSpriteLabel(fontIds[0], messages[msg], 2);
				if (getCurrentBase(fontIds[0]) > 84)
				{
				offscreenY++;
				// The test holds once offscreenY exceeds the measure, when the text has left the
				// clip; it then restarts at -84, which is 44 + 84 = 128, the right screen edge.
				if (44 - offscreenY + getCurrentBase(fontIds[0]) < 44)
				offscreenY = -84;
				}
				else offscreenY = 0;
				gfx.setClip(40, 0, 128, 160);
				drawSpriteText(fontIds[0], gfx, messages[msg], 44 - offscreenY, 118, 6, 2);
				gfx.setClip(0, 0, 128, 160);
			 }
			 else if (levelId == 8 || levelId == 19 || levelId == 21 || levelId == 24 || levelId == 26) {
				 Object unused = null;
				 String text;
				 
				 if (currentItem - actionTable[levelId][4] == 1)
				 {
					 drawSpritePart(7, gfx, 59, 86, 60, 0, 0, 0);
					 drawSpriteText(fontIds[(2)], gfx, messages[40], 86, 64, 24, 2);
					 int a = 0;
					 if (hasBonusFlags[difficulty3])
					 {
					 // The side's place is its 1-based position in currentHand; places 1 to 3 use
					 // messages 41 to 43 and later places use 44.
					 while (a < currentHand.length && bounds[0] != currentHand[a])
						 a++;
					 text = messages[38] + ' ' + messages[(231 + bounds[0])] + '\n' + messages[46] + ':' + ' ' + (matchIndex + 1) + '\n' + messages[(231 + bounds[0])] + "  VS  " + messages[(231 + cardIds[levelTiles[currentRecord][matchIndex % (levelTiles[currentRecord]).length][1]])];
					 a++;
					 drawSpriteText(fontIds[(2)], gfx, "" + (a) + ' ' + messages[(a < 4 ? (41 + (a - 1)) : 44)], 125, 68, 24, 4);
					 }
					 else
					 {
						 text = messages[37];
						 // wait makes the end of this method blank the left soft label.
						 wait = true;
					 }
				 }
				 else
				 {
					 text = messages[36] + '\n' + messages[textIndexes[difficulty3 + 1]] + (hasBonusFlags[difficulty3] ? "\n" + messages[34] + "\n" + messages[35] : "");
				 }
				 drawWrappedText(gfx, text, (currentItem - actionTable[levelId][4] == 0 ? 64 : 3), 96, (currentItem - actionTable[levelId][4] == 0 ? 3 : 6));
			 }
			 else if (levelId == 10 || levelId == 28) {
				 if (matchIndex < getBracketSize()) // Tournament GUI
				 {
					 // Each row shows one pairing of the current tile row, 10 pixels apart; up to
					 // five rows are centred in the 55-pixel clip, and longer lists scroll.
					 for(int p = 0; p < (boardOffset >> 1); p++)
					 {
				        int offset2 = 24 + (p * 10) + yOffset2 + ((getSpriteIndex(fontIds[0], 0) + 1) / 2) + 0;
				        if ((boardOffset >> 1) <= 5) 
				        {
				        	int movingStart = (boardOffset >> 1) * 10 - (10 - getSpriteIndex(fontIds[0], 0));
				        	int moveMid = 55;
				            offset2 += (moveMid - movingStart) / 2;
				        }
					 // matchIndex past the last row wraps around through the modulo.
					 byte[] tileRow = levelTiles[currentRecord][matchIndex % levelTiles[currentRecord].length];
					 gfx.setClip(0, 25, 128, 55);
					 drawSpriteText(fontIds[0], gfx, messages[231 + cardIds[tileRow[(p * 2)]]], 44, offset2, 10, 2);
					 drawSpriteText(fontIds[0], gfx, "VS", 64, offset2, 3, 2);
					 drawSpriteText(fontIds[0], gfx, messages[231 + cardIds[tileRow[(p * 2) + 1]]], 84, offset2, 6, 2);
					gfx.setClip(0, 0, 128, 160);
					 }
					 // Scroll the list back and forth when it does not fit
					 if ((boardOffset >> 1) > 5)
					 {
						 // The list keeps dirty2 set so it animates; the direction flips when the
						 // last row rises to y 68 or the first row drops below y 27.
						 dirty2 = true;
						 yOffset2 += spawnIndex << 1;
						 if (24 + (((boardOffset / 2) - 1) * 10) + (yOffset2) <= 68 || 24 + yOffset2 > 27)
							 spawnIndex *= -1;
					 }
					 drawItemList(0);
					 } 
				 else if (cardCount > 0 && dialogState == 0)
				 {
				// Knockout round number; challengeSize is cardCount >> round, so cardCount 8 in
				// round 1 gives 4 entries in 2 pairings, rows 14 pixels apart, offset by
				// rowOffsets[1].
				int bracketIndex = matchIndex - getBracketSize();
				int challengeSize;
				if ((challengeSize = (cardCount) / (1 << bracketIndex)) > 1)
				{
				drawSpriteText(fontIds[(2)], gfx, messages[60 + challengeSize / 4], 64, 35, 17, 4);				 
				 for (int t = 0; t < (challengeSize / 2); t++)
				 {
					 int yOffset = 24 + 34 + (t * 14) + rowOffsets[(challengeSize / 2) - 1];
					 drawSpriteText(fontIds[0], gfx, messages[231 + pathSegments[bracketIndex][t * 2]], 24, yOffset, 10, 2);
					 drawSpritePart(7, gfx, 22 + pathSegments[bracketIndex][t * 2], 28, yOffset - 3, 0, 0, 0);
					 drawSpriteText(fontIds[0], gfx, "VS", 64, yOffset, 3, 2);
					 drawSpriteText(fontIds[0], gfx, messages[231 + pathSegments[bracketIndex][(t * 2) + 1]], 104, yOffset, 6, 2);
					 drawSpritePart(7, gfx, 22 + pathSegments[bracketIndex][(t * 2) + 1], 84, yOffset - 3, 0, 0, 0);
				 }
				}
				else
					drawSpritePart(7, gfx, 60, 64, 65, 0, 0, 0);
				 }
				 else
				 {
				 if (bounds[0] == (currentHand[0]))
				 {
				 if (cardCount == 0) 
					drawSpritePart(7, gfx, 60, 64, 65, 0, 0, 0);	
				} 
			if (dialogState == 1)
					drawItemList((byte) 0xE0);
				
				}
			
			} 
		
		setSoftLabels((actionTable[levelId][6]), (actionTable[levelId][7]));
		// The left soft label is kept unless wait is set, or a paged screen is on its last page;
		// pendingCode 34 clears both labels.
		if (!wait && (levelId != 12 && levelId != 13 && levelId != 16 || runnerIndex < maxScroll - 1)) {
			if (pendingCode == 34)
				setSoftLabels(-1, -1);
			return;
		}
		setSoftLabels(-1, (actionTable[levelId][7]));
	}
	}
