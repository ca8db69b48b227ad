/*
 * A MIDlet that on first start creates the display, a sound thread and the game screen, and
 * forwards pause and destroy calls to that screen. The act flag pairs initialize with saveState:
 * initialize stores the sound mode and state and stops playback, and saveState puts them back,
 * restarts playback and may open the pause menu. It also loads a string table from one entry of a
 * resource into an array of ISO-8859-1 strings. loadArchive must run before getString can return
 * anything.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftRR07 extends MIDlet implements Runnable
{
	static public boolean act = false;
	static public int savedState = 0;
	static public int savedMode = 1;
	static public GloftRR07 instance = null;
	static GameScreen gameScreen = null;
	static SoundThread stateThread = null;
	static Display display = null;
	static int stringCount;
	static byte[] stringData;
	static int[] stringOffsets;
	static String[] stringCache;

	public final void run()
	{
	}

	/**
	 * Runs only when act is false, so a second call before saveState does not store the sound
	 * state again.
	 */
	public static final void initialize()
	{
		if ( act )
			return;
		act = true;
		restoreState();
		GameScreen.resetTimer();
		if ( GameScreen.initStep == 0 )
		{
			GameScreen.startLoading();
		}
	}

	// Remembers the current sound mode and state, then stops playback
	public static final void restoreState()
	{
		System.currentTimeMillis();
		if ( SoundThread.mode != 1 )
		{
			savedState = SoundThread.state;
			savedMode = SoundThread.mode;
			stateThread.stopAll();
			return;
		}
		else
		{
			// The value -1 tells saveState to leave SoundThread.state alone; the mode is still put
			// back.
			savedState = -1;
		}
	}

	/**
	 * Does nothing unless initialize has run since the last call, then clears act so the pair can
	 * run again.
	 */
	public static final void saveState()
	{
		if ( act == false )
			return;
		act = false;
		GameScreen.redrawAll = true;
		if ( savedState != -1 )
		{
			SoundThread.state = savedState;
		}
		SoundThread.mode = savedMode;
		// Because && binds tighter than ||, the subState tests apply only to gameState 29. State
		// 17 opens the pause menu only once frameCounter has reached 30.
		if ( GameScreen.gameState == 3 || GameScreen.gameState == 12 || GameScreen.gameState == 0x17 || GameScreen.gameState == 25
				|| GameScreen.gameState == 29 && GameScreen.subState != -1 && GameScreen.subState != 18 && GameScreen.subState != 20
				&& GameScreen.subState != 19 && GameScreen.subState != 22 && GameScreen.gameState != 13 && GameScreen.gameState != 22
				|| GameScreen.gameState == 15 || GameScreen.gameState == 14 || GameScreen.gameState == 18
				|| GameScreen.gameState == 17 && GameScreen.frameCounter >= 30 || GameScreen.gameState == 11 || GameScreen.gameState == 5 )
		{
			GameScreen.pauseFlag = false;
			GameScreen.openPauseMenu();
		}
		if ( GameScreen.gameState == 0 || GameScreen.gameState == 1 || GameScreen.gameState == 2 || GameScreen.gameState == 27 )
		{
			GameScreen.resumeMode = 2;
		}
		if ( GameScreen.gameState == 32 || GameScreen.menuState == 7 || GameScreen.dialogState == 11
				|| GameScreen.gameState == 5 && ( GameScreen.subMode == 3 || GameScreen.subMode == 4 || GameScreen.subMode == 6 ) )
		{
			GameScreen.redrawAll = true;
			GameScreen.resumeFlag = 1;
		}
		GameScreen.resetTimer();
		stateThread.play( SoundThread.mode, SoundThread.state );
	}

	public GloftRR07()
	{
		instance = this;
	}

	/**
	 * The first call builds everything and starts two threads, one of which runs the empty run
	 * method. Later calls show the existing screen again and call onResume.
	 */
	public final void startApp()
	{
		if ( display == null )
		{
			display = Display.getDisplay( this );
		}
		if ( stateThread == null )
		{
			stateThread = new SoundThread();
			stateThread.start();
		}
		if ( gameScreen == null )
		{
			gameScreen = new GameScreen();
			display.setCurrent( gameScreen );
			new Thread( this ).start();
			new Thread( gameScreen ).start();
			return;
		}
		display.setCurrent( gameScreen );
		gameScreen.onResume();
	}

	public final void pauseApp()
	{
		gameScreen.onPause();
	}

	public final void destroyApp( boolean unconditional )
	{
		if ( gameScreen != null )
		{
			gameScreen.onDestroy();
		}
		notifyDestroyed();
	}

	/**
	 * The entry holds a string count, then that many end offsets, then the string bytes. Slot 0 of
	 * the offsets stays 0, so string i spans offsets[i] to offsets[i+1]. For example, a count of 2
	 * with offsets 3 and 5 gives {0,3,5}: string 0 is bytes 0 to 2 and string 1 is bytes 3 and 4.
	 * Pass closeAfter as false to keep the resource open for further reads.
	 */
	final static void loadArchive( String fileName, int entryIndex, boolean closeAfter )
			throws Exception
	{
		int idx;

		GameScreen.openResource( fileName );
		GameScreen.seekEntry( entryIndex );
		stringOffsets = null;
		stringData = null;
		stringCount = GameScreen.readInt();
		if ( stringOffsets != null )
		{
			stringOffsets = null;
		}
		stringOffsets = new int[stringCount + 1];
		for ( idx = 1; idx < ( stringCount + 1 ); idx++ )
			stringOffsets[idx] = GameScreen.readInt();
		if ( stringData != null )
		{
			stringData = null;
		}
		stringData = new byte[stringOffsets[stringCount]];
		GameScreen.readBytes( stringData, 0, stringData.length );
		if ( closeAfter )
		{
			GameScreen.closeResource();
		}
		stringCache = null;
		System.gc();
		if ( stringCache != null )
		{
			stringCache = null;
		}
		stringCache = new String[stringCount];
		decodeAllStrings();
	}

	/**
	 * Returns the cached string if the id is within the cache. Otherwise it cuts the string from
	 * the raw bytes. It returns null for a zero-length entry or an id past the offsets, where the
	 * exception is caught.
	 */
	final static String getString( int stringToGetId )
	{
		if ( stringCache != null && stringToGetId < stringCache.length )
		{
			return stringCache[stringToGetId];
		}
		try
		{
			int stringSize;
			if ( ( stringSize = stringOffsets[stringToGetId + 1] - stringOffsets[stringToGetId] ) == 0 )
				return null;
			return new String( stringData, stringOffsets[stringToGetId], stringSize, "ISO-8859-1" );
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	final static void decodeAllStrings()
			throws Exception
	{
		int idx;

		for ( idx = 0; idx < stringCount; idx++ )
		{
			stringCache[idx] = null;
			decodeString( idx );
		}
		System.gc();
	}

	final static void decodeString( int index )
			throws Exception
	{
		final String[] cache = stringCache;
		final int[] Off = stringOffsets;
		final byte[] StrData = stringData;

		int len;
		if ( index < Off.length && cache[index] == null )
		{
			// Offsets are masked to 16 bits here, unlike getString. A zero length leaves the cache
			// slot null.
			if ( ( len = ( Off[index + 1] & 0xFFFF ) - ( Off[index] & 0xFFFF ) ) == 0 )
				return;
			cache[index] = new String( StrData, Off[index] & 0xFFFF, len,
					"ISO-8859-1" );
		}
	}
}
