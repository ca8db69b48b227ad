/*
 * Runs a small game's menus, loading screens, races, splash and language screen as one state
 * machine on a 128x160 canvas, driven one frame at a time by updateState. savedSub selects the
 * state. The two loading states (0 and 9) advance loadStep by one per call and draw a progress bar
 * between steps. State 5 routes input through handleMenuInput, and state 3 runs the race update
 * and draw. All shared data lives in static fields: currentScreen holds the pending input code (-1
 * for none), levelId the current menu, and menuInfo/menuItems the menu tables. hideNotify and
 * showNotify pause music and bring a resumed game back into the pause menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
  static int gameStatus;
  /**
   * Read as the latest input code: handleMenuInput and the language state branch on it, and -1
   * means there is nothing to handle.
   */
  public static int currentScreen;
  public static int mode = -1;
  public static short[] codeTable = {1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696, -31676, -31680,
      -31664, -31660, -1, -1};
  public static byte[] dataBytes;
  public static byte[] infoBytes;
  public static String[] stringTable;
  public static String[] nameTable;
  public static int stepCounter;
  /**
   * spriteIds[0] is the sprite that every text call here draws with; spriteIds[2] is reloaded when
   * missing during menu loading.
   */
  public static final int[] spriteIds;
  public static SpriteSet[] sprites;
  public static int firstSkin;
  public static int secondSkin;
  /**
   * Step counter for loading states 0 and 9; each state resets it to 0 on its final step, so the
   * next load starts from the beginning.
   */
  public static int loadStep;
  public static boolean reloadPending;
  public static int frameCount;
  public static boolean frozen;
  public static int tickCount;
  public static int waitCount;
  public static int[] values;
  public static int phase;
  public static int elapsed;
  public static int remaining;
  public static int goal;
  public static int limit;
  public static int margin;
  public static int resumeFlag;
  public static int offset;
  public static int raceStage;
  public static int presetFirst;
  public static int presetSecond;
  public static int delta;
  public static int total;
  public static final int[][] grid;
  public static int amount;
  public static int[] slots;
  public static int position;
  public static int extent;
  public static int span;
  public static boolean active;
  public static int baseX;
  public static int baseY;
  public static int areaWidth;
  public static int areaHeight;
  public static int stepX;
  public static int stepY;
  public static int[][] table;
  public static int[] list;
  public static int lowValue;
  public static int highValue;
  public static boolean cheatMode;
  /**
   * One row per menu, indexed by levelId; column 4 is an item index, and columns 11 and 12 are
   * passed to setScreen as the back target.
   */
  public static short[][] menuInfo;
  /**
   * One row per item, indexed by selectedItem; column 6 is the action code switched on when
   * selecting, column 7 the target of action 0, and column 8 a message index.
   */
  public static short[][] menuItems;
  public static int cupIndex;
  public static int raceCursorIndex;
  public static int raceScrollIndex;
  public static boolean raceCursorFlag;
  /**
   * Bonus track k counts as unlocked when unlockMask / 2^k is at least 2, i.e. unlockMask >=
   * 2^(k+1); for example unlockMask 4 unlocks k=0 and k=1 but not k=2.
   */
  public static int unlockMask;
  public static int listSize;
  public static int trackIndex;
  public static byte[] trackIds;
  public static int listScroll;
  public static byte[][][] cupTracks;
  public static int[][] entryStats;
  public static int courseMode;
  public static boolean[] cupStarted;
  public static boolean languageChanged;
  public static byte[] entryOrder;
  public static byte[][] bonusTracks;
  static int[] selections;
  static boolean pauseRequested;
  static String[] messages;
  static int levelId;
  static int selectedItem;
  static boolean mainMenuShown;
  static boolean dirty2;
  static boolean restartRequested;
  static int leftLabel;
  static int rightLabel;
  static int homeScrollIndex;
  static int homeCursorIndex;
  static int scrollIndex;
  static int cursorIndex;
  static boolean homeCursorFlag;
  static boolean cursorFlag;
  static boolean soundOn;
  /**
   * options[0] holds the sound flag as 1 or 0, kept in step with soundOn.
   */
  static byte[] options;
  static boolean inMenu2;
  static int creditsLine;
  static int creditsLength;
  static int selectedCup;
  public static int raceType;
  public static int pendingTarget;
  public static int pendingMenu;
  /**
   * Current state of updateState; other methods change it to start loading (0, 9), racing (3),
   * menus (5, 39) or teardown (35).
   */
  public static int savedSub;
  public static int splashEnd;
  public static Image loadingArt;
  public static Image splashImage;
  public static int languageIndex;
  /**
   * Percentage shown by drawProgressBar, clamped there to 100.
   */
  static int loadProgress;
  static Graphics gfx;
  static byte[] bufferA;
  static byte[] bufferB;
  static boolean dirty;
  static long currentTime;
  /**
   * Redraw countdown set to 1 by showNotify; the next updateState brings it to 0, redraws the menu
   * once and parks it at -1.
   */
  public static int menuFocus;

  /**
   * Draws a ranking table with five column headers and a two-row window of entries that starts at
   * listScroll; yOffset shifts the whole table vertically.
   */
  public static final void drawRanking(int yOffset)
  {
    for (int column = 0; column < 5; column++)
    {
      // Headers come from messages[49..53] at x = 55 + 14*column; the last one gets 8 more pixels
      // (x 119) so it lines up with the stats[0] column.
      drawText(spriteIds[0], gfx, messages[49 + column], 55 + column * 14 + (column == 4 ? 8 : 0), 102 + yOffset, 24, 2);
    }
    int first;
    // The window is two rows, first..last; a negative scroll starts at 0.
    if ((first = listScroll) < 0)
    {
      first = 0;
    }
    int last;
    // Clamps the window to the list end: with listSize 5 and listScroll 4, last becomes 4 and
    // first 3.
    if ((last = first + 1) > listSize - 1)
    {
      last = listSize - 1;
      first = listSize - 1 - 1;
    }
    // With one entry the window is 0..0; with none last becomes -1, so no row is drawn.
    if (listSize < 2)
    {
      first = 0;
      last = listSize - 1;
    }
    int row = 0;
    for (int index = 0; index < listSize; index++)
    {
      // Scroll arrows
      if (first != 0)
      {
        // Up and down arrows appear only when rows exist above or below the window.
        drawFrame(7, gfx, 51, 64, 100 + yOffset, 0, 0, 0);
      }
      if (last != listSize - 1)
      {
        drawFrame(7, gfx, 52, 64, 131 + yOffset, 0, 0, 0);
      }
      if (index >= first && index <= last)
      {
        row++;
        // row counts only the rows drawn, so the two visible entries land at y 112 and 122 plus
        // yOffset.
        int y = 102 + row * 10 + yOffset;
        // entryOrder maps a rank to an entry index, which picks both the stats row and the name at
        // messages[231 + entry].
        int[] stats = entryStats[entryOrder[index]];
        drawText(spriteIds[0], gfx, "" + (index + 1), 2, y, 20, 2);
        drawText(spriteIds[0], gfx, messages[231 + entryOrder[index]], 14, y, 20, 2);
        drawText(spriteIds[0], gfx, "" + stats[1], 55, y, 24, 2);
        drawText(spriteIds[0], gfx, "" + stats[2], 69, y, 24, 2);
        drawText(spriteIds[0], gfx, "" + stats[3], 83, y, 24, 2);
        drawText(spriteIds[0], gfx, "" + stats[4], 97, y, 24, 2);
        drawText(spriteIds[0], gfx, "" + stats[0], 119, y, 24, 2);
      }
    }
  }

  /**
   * Applies the pending input code to the current menu. The groups 10/2 and 15/8 move the cursor
   * or scroll the list, 11/4 and 14/6 move it the other two ways, 21 is back, and 20 (or 5/17 when
   * the soft labels are not 12/13) selects. An early return on a scroll step keeps the select
   * logic from running in the same call.
   */
  public static final void handleMenuInput()
  {
    if (currentScreen == -1)
    {
      return;
    }
    if (levelId == 2)
    {
      refreshMainMenu();
    }
    // On menu 1 any input is treated as select.
    if (levelId == 1)
    {
      currentScreen = 20;
    }
    if (currentScreen == 10 || currentScreen == 2)
    {
      moveCursor(0);
      if (listScroll > 0)
      {
        listScroll--;
        return;
      }
    }
    else if (currentScreen == 15 || currentScreen == 8)
    {
      moveCursor(1);
      if (listScroll < listSize - 2)
      {
        listScroll++;
        return;
      }
    }
    else if (currentScreen == 11 || currentScreen == 4)
    {
      moveCursor(2);
      if (levelId == 11 && selectedItem == menuInfo[levelId][4])
      {
        GloftRR08.instance.setMusic(0, 1);
        return;
      }
    }
    else if (currentScreen == 14 || currentScreen == 6)
    {
      moveCursor(3);
      if (levelId == 11 && selectedItem == menuInfo[levelId][4])
      {
        GloftRR08.instance.setMusic(0, 1);
        return;
      }
    }
    else if (currentScreen == 21)
    {
      // Back
      if (levelId == 15)
      {
        savedSub = 3;
        if (resumeFlag == 1)
        {
          setPauseState(1);
        }
        inMenu2 = false;
        return;
      }
      // A back target of -1 means back does nothing on this menu; on menu 0, back also turns sound
      // off.
      if (menuInfo[levelId][11] != -1)
      {
        creditsLine = -1;
        if (levelId == 0)
        {
          soundOn = false;
          options[0] = 0;
        }
        setScreen(menuInfo[levelId][11], menuInfo[levelId][12]);
        // When levelId is 2 at this point, state 39 makes the next frame redraw the menu and reset
        // race state.
        if (levelId == 2)
        {
          savedSub = 39;
          return;
        }
      }
    }
    else
    {
      // Cheat shortcuts on the track selection screen
      if (cheatMode && levelId == 10 && courseMode == 0 && trackIndex != regularTrackCount() - 1
          && (selectedCup != 2 || trackIndex != regularTrackCount() - 2)
          && trackIndex != regularTrackCount() + 2 && (currentScreen == 1 || currentScreen == 3 || currentScreen == 0))
      {
        if (currentScreen == 1)
        {
          presetFirst = 7;
          presetSecond = 0;
          applyPreset();
        }
        else if (currentScreen == 3 && trackIndex < regularTrackCount())
        {
          presetFirst = 0;
          presetSecond = 7;
          applyPreset();
        }
        else if (currentScreen == 0)
        {
          presetFirst = 0;
          presetSecond = 0;
          applyPreset();
        }
        dirty2 = true;
        return;
      }
      // && binds tighter than ||, so input 20 always selects, while 5 and 17 select only when
      // neither soft label is 12 or 13.
      if (currentScreen == 20 || (currentScreen == 5 || currentScreen == 17) && leftLabel != 12 && rightLabel != 13)
      {
        // On menu 0, select turns sound on, mirroring back turning it off.
        if (levelId == 0)
        {
          soundOn = true;
          options[0] = 1;
        }
        // Action 0 opens the menu in column 7; targets 3, 7 and 23 set the race type, and 8, 19,
        // 21, 24 and 26 pick cups 0 to 4.
        switch (menuItems[selectedItem][6])
        {
        case 0:
          if (menuItems[selectedItem][7] == 3)
          {
            raceType = 0;
            selectedCup = -1;
          }
          else if (menuItems[selectedItem][7] == 7)
          {
            raceType = 1;
          }
          else if (menuItems[selectedItem][7] == 23)
          {
            raceType = 1;
          }
          else if (menuItems[selectedItem][7] == 8)
          {
            selectedCup = 0;
          }
          else if (menuItems[selectedItem][7] == 19)
          {
            selectedCup = 1;
          }
          else if (menuItems[selectedItem][7] == 21)
          {
            selectedCup = 2;
          }
          else if (menuItems[selectedItem][7] == 24)
          {
            selectedCup = 3;
          }
          else if (menuItems[selectedItem][7] == 26)
          {
            selectedCup = 4;
          }
          // selectedCup keeps its earlier value for targets that do not set it, so the cup checks
          // below also apply to those targets.
          if (selectedCup != -1)
          {
            if (menuItems[selectedItem][7] == 8 || menuItems[selectedItem][7] == 19 || menuItems[selectedItem][7] == 21
                || menuItems[selectedItem][7] == 24 || menuItems[selectedItem][7] == 26)
            {
              chooseCup(selectedCup);
            }
            if (levelId == 29)
            {
              confirmCup(selectedCup);
            }
            // Leaving a started cup through targets 9, 20, 22, 25 or 27 opens confirm menu 29
            // instead. The remembered menu and target are written into the columns this method
            // uses as back target and select target.
            if (cupStarted[selectedCup] && (menuItems[selectedItem][7] == 9 || menuItems[selectedItem][7] == 20
                || menuItems[selectedItem][7] == 22 || menuItems[selectedItem][7] == 25 || menuItems[selectedItem][7] == 27))
            {
              // Ask for confirmation before leaving a started cup
              pendingTarget = menuItems[selectedItem][7];
              pendingMenu = levelId;
              setScreen(29, 0);
              menuInfo[levelId][11] = (short) pendingMenu;
              menuItems[selectedItem][7] = (short) pendingTarget;
              GloftRR08.instance.setMusic(0, 1);
              break;
            }
            // Target 10 clears the cup's records and saves at once.
            if (menuItems[selectedItem][7] == 10)
            {
              clearCup(selectedCup);
              saveRecords();
            }
          }
          setScreen(menuItems[selectedItem][7], 0);
          // Menus 1 and 2 go through state 39 to redraw; other menus except 0 call setMusic(0, 1).
          if (levelId != 1 && levelId != 2)
          {
            if (levelId != 0)
            {
              GloftRR08.instance.setMusic(0, 1);
            }
            break;
          }
          savedSub = 39;
          break;
        // Action 16 prepares a fresh game and clears the race type and menu, then falls into
        // action 1. Because raceType is -1, action 1 restores the home cursor.
        case 16:
          prepareGame(1);
          cursorIndex = 0;
          raceType = -1;
          levelId = -1;
          // falls through
        case 1:
          // For a cup race the second selection is taken from the cup's track table; the modulo
          // wraps the index, so a 4-track cup maps trackIndex 5 to entry 1.
          if (raceType == 1)
          {
            if (trackIndex < regularTrackCount())
            {
              selections[1] = trackIds[cupTracks[cupIndex][trackIndex % cupTracks[cupIndex].length][1]];
            }
            else if (courseMode == 0)
            {
              int bonus = trackIndex - regularTrackCount();
              if (unlockMask / (1 << bonus) > 1)
              {
                selections[1] = bonusTracks[bonus][1];
              }
            }
            cursorIndex = raceCursorIndex;
            scrollIndex = raceScrollIndex;
            cursorFlag = raceCursorFlag;
          }
          else
          {
            cursorIndex = homeCursorIndex;
            scrollIndex = homeScrollIndex;
            cursorFlag = homeCursorFlag;
          }
          // Starts race loading in state 0 from loadStep 0, which the previous load left at 0.
          savedSub = 0;
          if (!isMissing(7))
          {
            loadSprite(7);
          }
          System.gc();
          dirty2 = false;
          break;
        case 12:
          gameStatus = -1;
          break;
        case 13:
          if (resumeFlag == 1)
          {
            setPauseState(1);
          }
          inMenu2 = false;
          savedSub = 3;
          break;
        case 14:
          // XOR with 1 flips the sound flag 1 to 0 or 0 to 1; the item after menuInfo[levelId][4]
          // then shows message 14 when sound is on and 15 when off.
          options[0] = (byte) (options[0] ^ 1);
          menuItems[menuInfo[levelId][4] + 1][8] = (short) (options[0] == 1 ? 14 : 15);
          soundOn = options[0] == 1;
          dirty2 = true;
          GloftRR08.instance.setMusic(0, 1);
          break;
        // Quitting a race goes through state 35, which unloads race sprites and reloads the menus;
        // restartRequested makes that reload end on the main menu.
        case 15:
          setScreen(2, 0);
          setSoftLabels(-1, -1);
          dirty2 = false;
          if (resumeFlag == 1)
          {
            setPauseState(1);
          }
          inMenu2 = false;
          frozen = false;
          restartRequested = true;
          savedSub = 35;
          break;
        // Changing language reloads the text table and stores the choice, then hands control to
        // state 34.
        case 17:
          savedSub = 34;
          GloftRR08.instance.setMusic(1, 0);
          languageChanged = true;
          reloadTexts();
          System.out.println("s_icurrentLang" + languageIndex);
          LanguageScreen.saveLanguage(messages[4], languageIndex);
          setSoftLabels(-1, -1);
          break;
        case 18:
          if (cupStarted[selectedCup])
          {
            showTrackScreen();
          }
          break;
        default:
          break;
        }
        // Credits scroll
        if (levelId == 13)
        {
          dirty2 = true;
          creditsLength = 27;
          if (creditsLine < creditsLength - 1)
          {
            creditsLine++;
          }
        }
      }
    }
  }

  /**
   * -1 on either side means no label; drawSoftLabels then draws blank text there.
   */
  public static final void setSoftLabels(int left, int right)
  {
    leftLabel = left;
    rightLabel = right;
  }

  /**
   * Draws the soft key bar; during racing (state 3) the labels are cleared first, so only the
   * pause menu shows them.
   */
  public static final void drawSoftLabels()
  {
    if (savedSub == 3)
    {
      setSoftLabels(-1, -1);
    }
    // Without the text sprite nothing can be labelled, so the bar is skipped entirely.
    if (isMissing(spriteIds[0]))
    {
      return;
    }
    // The pause menu uses other frames (4 as backdrop, 1 and 3 for the keys) and draws the text
    // one pixel higher.
    if (inMenu2)
    {
      drawFrame(8, gfx, 4, 0, 160, 0, 0, 0);
    }
    if (leftLabel != -1)
    {
      drawFrame(8, gfx, inMenu2 ? 1 : 0, 0, 32, 0, 0, 0);
    }
    if (rightLabel != -1)
    {
      drawFrame(8, gfx, inMenu2 ? 3 : 2, 0, 32, 0, 0, 0);
    }
    int y = inMenu2 ? 159 : 160;
    drawText(spriteIds[0], gfx, leftLabel == -1 ? "     " : messages[leftLabel], 6, y, 36, 2);
    drawText(spriteIds[0], gfx, rightLabel == -1 ? "     " : messages[rightLabel], 121, y, 40, 2);
  }

  /**
   * During a race, input 20 or pauseRequested switches to menu state 5 and opens pause menu 15,
   * unless levelId is 17 or 18.
   */
  public static final void checkPauseMenu()
  {
    if (currentScreen == 20 || pauseRequested)
    {
      savedSub = 5;
      if (levelId != 17 && levelId != 18)
      {
        setScreen(15, 0);
      }
      setPauseState(0);
      inMenu2 = true;
      if (pauseRequested)
      {
        pauseRequested = false;
      }
    }
  }

  /**
   * Draws the loading caption and a 128x5 bar at y 144; at 55 percent the filled part is
   * 128*55/100 = 70 pixels and the rest 58.
   */
  static final void drawProgressBar()
  {
    if (!isMissing(spriteIds[0]) && messages != null)
    {
      drawText(spriteIds[0], gfx, messages[4], 64, 139, 33, 2);
    }
    gfx.setColor(16777215);
    gfx.fillRect(0, 144, 128, 5);
    gfx.setColor(6416098);
    // Needed because state 0 adds 11 ten times (110) and state 9 adds 15 seven times (105) before
    // they finish; the clamp is written back to loadProgress.
    if (loadProgress > 100)
    {
      loadProgress = 100;
    }
    gfx.fillRect(0, 144, 128 * loadProgress / 100, 5);
    gfx.setColor(291000);
    gfx.fillRect(128 * loadProgress / 100, 144, 128 - 128 * loadProgress / 100, 5);
  }

  /**
   * Runs one frame of the state machine in savedSub, after first handling a pending menuFocus
   * redraw. It then counts the frame when not paused and overlays the cheat notice.
   */
  public final void updateState() throws Exception
  {
    if (menuFocus > 0)
    {
      menuFocus--;
      if (menuFocus == 0)
      {
        // For confirm menu 29, the menu it came from is drawn first and then 29 is drawn over it.
        if (levelId == 29)
        {
          setScreen(pendingMenu, 0);
          drawMenu();
          setScreen(29, 0);
        }
        else
        {
          drawGame();
        }
        dirty2 = true;
        drawMenu();
        drawSoftLabels();
        menuFocus = -1;
      }
    }
    switch (savedSub)
    {
    case 0:
      // Loading a race, one step per frame
      switch (loadStep)
      {
      case 0:
        GloftRR08.instance.setMusic(1, GloftRR08.currentMusic);
        setSoftLabels(-1, -1);
        unloadSprite(13);
        sprites[spriteIds[0]].frames[1] = null;
        System.gc();
        break;
      case 1:
        // Skin ids are selection*2; when both players pick the same one the second gets the odd
        // neighbour, e.g. selections 3 and 3 give skins 6 and 7.
        firstSkin = selections[0] << 1;
        secondSkin = selections[1] << 1;
        if (secondSkin == firstSkin)
        {
          secondSkin++;
        }
        // The resource opened here stays open until step 5, so steps 1 to 5 must keep this order.
        openResource("/4");
        loadSpriteData(11, readResource(0), 0);
        break;
      case 2:
        buildSpriteCache(11, firstSkin, 0, -1, -1);
        break;
      case 3:
        buildSpriteCache(11, secondSkin, 0, -1, -1);
        finishSprite(11);
        break;
      case 4:
        loadSprites(0, 3);
        break;
      case 5:
        loadSprites(10, 1);
        closeResource();
        break;
      case 6:
        setupRace(selections[0], selections[1]);
        resetRace();
        break;
      case 8:
        openResource("/3");
        loadSprites(1, 0);
        closeResource();
        break;
      case 9:
        openResource("/6");
        loadSprites(2, 0);
        closeResource();
        break;
      case 10:
        // The final step returns before the counters are bumped; state 2 then starts the game and
        // enters race state 3.
        loadStep = 0;
        loadProgress = 0;
        savedSub = 2;
        return;
      default:
        break;
      }
      loadStep++;
      loadProgress += 11;
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      drawProgressBar();
      break;
    case 2:
      startGame();
      savedSub = 3;
      inMenu2 = false;
      break;
    case 3:
      // raceStage is -1 after any menu visit (state 39), so the race state is set up once on the
      // first race frame.
      if (raceStage == -1)
      {
        initRaceState();
      }
      checkPauseMenu();
      gfx.setClip(0, 0, 128, 160);
      updateInput();
      updateGame();
      updateCamera();
      drawGame();
      drawSoftLabels();
      break;
    case 5:
      handleMenuInput();
      if (levelId == 0)
      {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 160);
      }
      else if (levelId == 1)
      {
        prepareFrame(13, 0);
        drawFrame(13, gfx, 0, 0, 0, 0, 0, 0);
        drawText(spriteIds[0], gfx, messages[204], 64, 157, 33, 0);
      }
      else if (levelId == 2 || levelId == 10 || levelId == 28)
      {
        splashImage = null;
        if (!isMissing(13))
        {
          loadSprite(13);
        }
      }
      drawMenu();
      break;
    case 9:
      // Loading the menus, one step per frame
      switch (loadStep)
      {
      case 0:
        GloftRR08.beginLoading();
        break;
      case 1:
        if (loadingArt == null)
        {
          loadingArt = loadImage("/8", 3, true);
        }
        openResource("/8");
        loadSprites(8, 2);
        closeResource();
        break;
      case 2:
        openResource("/8");
        loadSprites(13, 0);
        loadSprites(7, 1);
        closeResource();
        break;
      case 3:
        if (isMissing(spriteIds[0]))
        {
          reloadSprite(0, true);
        }
        else
        {
          sprites[spriteIds[0]].buildCache(1, 0, -1, -1);
        }
        if (isMissing(spriteIds[2]))
        {
          reloadSprite(2, true);
        }
        break;
      case 4:
        loadTexts("/7", 0, true);
        break;
      case 5:
        initGame();
        resetMenus();
        break;
      case 7:
        freeResources();
        savedSub = 39;
        // After a quit-and-reload (state 35), a cup race goes back to the track screen unless a
        // restart was requested; otherwise the main menu opens.
        if (reloadPending)
        {
          if (raceType == 1 && !restartRequested)
          {
            showTrackScreen();
          }
          else
          {
            setScreen(2, 0);
          }
        }
        if (restartRequested)
        {
          GloftRR08.instance.setMusic(0, 0);
        }
        restartRequested = false;
        loadStep = 0;
        loadProgress = 0;
        splashImage = null;
        dirty2 = true;
        return;
      default:
        break;
      }
      loadStep++;
      loadProgress += 15;
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      if (splashImage != null)
      {
        gfx.drawImage(splashImage, 64, 80, 3);
      }
      drawProgressBar();
      break;
    case 24:
      // The splash stays for 3000 units of currentTime; state 31 redraws it until that passes and
      // then starts menu loading.
      splashEnd = (int) currentTime + 3000;
      splashImage = loadImage("/9", 0, true);
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      gfx.drawImage(splashImage, 64, 80, 3);
      savedSub = 31;
      break;
    case 31:
      gfx.setColor(0);
      gfx.fillRect(0, 0, 128, 160);
      gfx.drawImage(splashImage, 64, 80, 3);
      if ((int) currentTime > splashEnd)
      {
        savedSub = 9;
      }
      break;
    case 34:
      {
        // Language selection: map the key action to the screen's key index
        int key = 0;
        // Converts the input code into LanguageScreen's key index with the same groups as
        // handleMenuInput; codes 0 to 9 not matched above map to 1 to 10, e.g. 7 becomes 8.
        switch (currentScreen)
        {
        case 2:
        case 10:
          key = 21;
          break;
        case 4:
        case 11:
          key = 23;
          break;
        case 5:
        case 17:
        case 20:
          key = 25;
          break;
        case 6:
        case 14:
          key = 24;
          break;
        case 8:
        case 15:
          key = 32;
          break;
        case 19:
          key = 11;
          break;
        case 21:
          key = 26;
          break;
        default:
          if (currentScreen >= 0 && currentScreen <= 9)
          {
            key = 1 + (currentScreen - 0);
          }
          break;
        }
        System.out.println("111111111111111111111111111");
        if (LanguageScreen.handleKey(key))
        {
          leaveLanguageScreen();
          break;
        }
        // pendingUrl is cleared before the request, so later frames do not start a second thread.
        // After platformRequest the app destroys itself and notifies the platform.
        if (LanguageScreen.pendingUrl != null)
        {
          try
          {
            new Thread()
            {
              public final void run()
              {
                try
                {
                  String url = LanguageScreen.pendingUrl;
                  LanguageScreen.pendingUrl = null;
                  System.out.println("before @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                  ((MIDlet) GloftRR08.instance).platformRequest(url);
                  GloftRR08.instance.destroyApp(true);
                  ((MIDlet) GloftRR08.instance).notifyDestroyed();
                  return;
                }
                catch (Throwable e)
                {
                  System.out.println(e.toString());
                  return;
                }
              }
            }.start();
          }
          catch (Exception e) {}
        }
        LanguageScreen.paint(gfx);
        break;
      }
    // Unloads the race sprites and reloads the menus through state 9 with reloadPending set, so
    // that state picks the screen to return to.
    case 35:
      unloadSprite(7);
      unloadSprite(11);
      unloadSprite(10);
      unloadSprite(0);
      unloadSprite(1);
      unloadSprite(2);
      unloadSprite(8);
      unloadSprite(spriteIds[2]);
      System.gc();
      reloadPending = true;
      savedSub = 9;
      break;
    case 39:
      // Returns to menu state 5 and resets resumeFlag and raceStage, so the next race starts
      // fresh.
      savedSub = 5;
      resumeFlag = 0;
      raceStage = -1;
      drawMenu();
      if (levelId == 1)
      {
        GloftRR08.instance.setMusic(0, 0);
        break;
      }
      if (levelId == 2 && !mainMenuShown)
      {
        mainMenuShown = true;
      }
      break;
    default:
      break;
    }
    // frameCount advances only while outside the pause menu and not frozen.
    if (!inMenu2 && !frozen)
    {
      frameCount++;
    }
    if (cheatMode)
    {
      drawText(spriteIds[0], gfx, "CHEAT MODE", 10, 30, 20, 2);
    }
  }

  /**
   * Regular tracks go to screen 10. A bonus track k = trackIndex - regularTrackCount() goes there
   * only when courseMode is 0 and unlockMask / 2^k >= 2; for example k=1 with unlockMask 4 gives
   * 2, which opens screen 10, while unlockMask 3 gives 1 and screen 28.
   */
  public static final void showTrackScreen()
  {
    if (trackIndex >= regularTrackCount())
    {
      if (unlockMask > 0)
      {
        if (courseMode == 0 && (courseMode != 0 || unlockMask / (1 << trackIndex - regularTrackCount()) >= 2))
        {
          setScreen(10, 0);
          return;
        }
        setScreen(28, 0);
        return;
      }
      setScreen(28, 0);
      return;
    }
    setScreen(10, 0);
  }

  /**
   * Allocates the two 15-byte buffers and calls init(0) before switching to full-screen mode.
   */
  GameCanvas()
  {
    bufferA = new byte[15];
    bufferB = new byte[15];
    init(0);
    setFullScreenMode(true);
  }
  
  /**
   * Remembers the playing music so showNotify can restart it, then pauses the game, calls
   * setMusic(1, 0) and frees resources.
   */
  public final void hideNotify()
  {
    GloftRR08.resumeMusic = GloftRR08.currentMusic;
    dirty2 = true;
    setPauseState(0);
    GloftRR08.instance.setMusic(1, 0);
    releaseResources();
  }
  
  /**
   * Restarts the remembered music unless checkEof is set. A race or pause menu returns as pause
   * menu 15 in state 5, with one forced redraw through menuFocus. Clearing the input code drops
   * any key that was pending when the app was hidden.
   */
  public final void showNotify()
  {
    System.out.println("MIDLET_NAME.check_EOF::::::::::;;" + GloftRR08.checkEof);
    if (!GloftRR08.checkEof)
    {
      System.out.println("indise::;;" + GloftRR08.checkEof);
      GloftRR08.instance.setMusic(0, GloftRR08.resumeMusic);
    }
    dirty2 = true;
    dirty = false;
    
    if ((this.savedSub == 3) || (inMenu2))
    {
      menuFocus = 1;
      this.savedSub = 5;
      if (!inMenu2)
      {
        setScreen(15, 0);
        inMenu2 = true;
      }
    }
    else if (levelId == 29)
    {
      menuFocus = 1;
    }
    mode = -1;
    currentScreen = -1;
  }

  final void releaseResources()
  {
    freeResources();
  }
}
