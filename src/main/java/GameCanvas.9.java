/*
 * Runs the game loop on its own thread, renders each frame on a Canvas, and reads entries out of
 * packed resource files. run() asks for a repaint about every 100 ms until gcRequestLevel goes
 * negative, then destroys the MIDlet. paint hands off to renderFrame, which advances the clocks,
 * calls updateState, draws the soft labels and an overlay label, and then ticks the key counters.
 * The pack reader keeps one open stream in static state (resourceName, streamPosition and the part
 * tables). openPack must run before seekEntry or readEntry, and every read goes through readByte
 * or readFully so that streamPosition stays in step with the stream.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The run loop continues while this is zero or more; a negative value ends it and shuts the
	 * MIDlet down.
	 */
	static int gcRequestLevel;
	public static int currentScreen;
	/**
	 * A value other than -1 is copied into currentScreen at the start of the next rendered frame
	 * and then reset.
	 */
	public static int mode = -1;
	public static short[] flagTable = { 1028, 1044, 1060, -1, 1024, 1040, 1056, -1, -1, -1, -31692, -31696,
			-31676, -31680, -31664, -31660, -1, -1 };
	public static String[] fileNames;
	public static String[] labelTable;
	public static int frame;
	public static final int[] fontIds;
	public static int fieldState;
	public static int gameState;
	public static int lastState;
	public static boolean drifting;
	public static int activeMode;
	public static int animTick;
	public static int lastSprite;
	public static int cursorX2;
	public static int cursorY2;
	public static int pageOffset;
	public static int lastTarget;
	public static int[] pageTable;
	public static int itemCount;
	public static int[] groupLeaders;
	static String[] blink;
	static int textMode;
	static boolean altFontEnabled;
	public static int color;
	static int busyFlag;
	private static String label;
	private static int labelY;
	static Graphics gfx;
	/**
	 * Per-key values seen by the current frame, copied from keyTimers by tickCounters; indexes 0
	 * to 14 are used.
	 */
	static byte[] keyStates;
	/**
	 * Frames each key has been held, capped at 126; a negative value is cleared to zero on the
	 * next tick.
	 */
	static byte[] keyTimers;
	/**
	 * While set, run stops requesting repaints and renderFrame returns before drawing.
	 */
	static boolean dirty;
	static long frameTime;
	private boolean ready = false;
	static long blinkClock;
	static long elapsedMillis;
	private static long lastFrameTime2;
	static long clockMillis;
	static boolean initialized;
	public static long currentTime;
	public static long lastFrameTime;
	public static long lastInputTime;
	private static String resourceName;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from the current stream since it was opened; seekTo compares targets against
	 * it.
	 */
	private static int streamPosition;
	private static short entryCount;
	/**
	 * Byte offsets of the current part's entries plus one trailing offset, so the last entry's
	 * size can be computed; when entryCount is zero it holds one int per part instead.
	 */
	private static int[] entryOffsets;
	private static short partCount;
	/**
	 * Index of the first entry in each part, in ascending order.
	 */
	private static short[] partStarts;
	private static int currentPart;
	private static byte[] skipBuffer;

	public final void run() {
	    if (!GameCanvas.initialized) {
	        System.out.println("3333333333333333333333333333333333333333333333333333333");
	        Settings.init(GloftRR08.instance);
	        GameCanvas.initialized = true;
	    }
	    try {
	    	setCommandListener(null);
	        ready = true;
	        while(GameCanvas.gcRequestLevel >= 0) {
	            lastFrameTime = System.currentTimeMillis();
	            // The pending message is taken and cleared on every pass.
	            String tosend = Settings.pendingMessage;
	            System.out.println("cGame::runnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn 333333333");
	            if (Settings.pendingMessage != null) {
	                Settings.pendingMessage = null;
	            } 
	            if (tosend != null) {
	            	System.out.println("********************************************");
	            }
	            System.out.println("cGame::run 5555555555555555");
	            if (busyFlag != 0) {
	                System.currentTimeMillis();
	            }
	            System.out.println("cGame::run 6666666666666");
	            // serviceRepaints blocks until paint has run, so each pass renders at most one
	            // frame.
	            if (!dirty) {
	            	repaint();
	            	serviceRepaints();
	            }
	            // Spins with yield until 100 ms have passed since lastFrameTime; the second
	            // condition also ends the wait if the clock moves backwards.
	            do {
	                currentTime = System.currentTimeMillis();
	                Thread.yield();
	            } while (currentTime < lastFrameTime + 100 && 
	                     currentTime >= lastFrameTime);
	        }
	    } catch (Exception e) {
	    }
	    // Reached when the loop ends or an exception escapes it; either way the MIDlet is torn
	    // down.
	    GloftRR08.instance.destroyApp(true);
	    ((MIDlet)GloftRR08.instance).notifyDestroyed();
	    GloftRR08.instance = null;
	}

	public final void paint(Graphics g) {
		renderFrame(g);
	}

	final void renderFrame(Graphics g) {
		if (mode != -1) {
			currentScreen = mode;
			mode = -1;
		}

		// lastInputTime is refreshed on every drawn frame, so this fires when no frame has been
		// drawn for over 2.5 s while color is neither 9 nor 0.
		if ((color != 9)
				&& (color != 0)
				&& (System.currentTimeMillis() - lastInputTime > 2500L)) {
			dirty = true;
			setTimerState(0);
			hideNotify();
			showNotify();
		}

		// ready becomes true only once run enters its loop, so earlier paints draw nothing.
		if (!ready) {
			return;
		}

		if (dirty) {
			return;
		}

		lastInputTime = System.currentTimeMillis();
		frameTime = System.currentTimeMillis();
		elapsedMillis = frameTime - lastFrameTime2;
		// A backwards clock or a gap of 5 s or more counts as 66 ms, so a 7000 ms stall advances
		// clockMillis by only 66.
		if ((elapsedMillis < 0) || (elapsedMillis >= 5000)) {
			elapsedMillis = 66;
		}
		lastFrameTime2 = frameTime;
		clockMillis += elapsedMillis;
		blinkClock += 1;
		// Exceptions from updateState are printed so that the overlay label and the key tick still
		// happen.
		try {
			gfx = g;
			updateState();
			if (blink != null) {
				drawSoftLabels();
			}
		} catch (Exception localException2) {
			Exception error = localException2;
			error.printStackTrace();
		}
		// The label is drawn last, on a black strip one font height tall at labelY; anchor 20 is
		// TOP|LEFT.
		if ((label != null) && (label.length() > 0)) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, labelY, getWidth(), g.getFont().getHeight());
			g.setColor(0xffffff);
			g.drawString(label, 1, labelY, 20);
		}
		// Ticking after drawing means the next frame sees the timers this frame produced.
		tickCounters();
		// currentScreen holds a requested screen for one frame only.
		if (currentScreen != -1) {
			currentScreen = -1;
		}
	}

	// Copies this frame's key timers into the key states and advances them;
	// keys 13 and 14 are negated so they reset on the following frame.
	final void tickCounters() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyTimers[i];
			if (keyTimers[i] != 0) {
				if (keyTimers[i] < 0) {
					keyTimers[i] = 0;
				} else if (keyTimers[i] < 126) {
					// A held key reads 1, 2, … up to 126 and then stays there.
					keyTimers[i]++;
					if (i >= 13) {
						// For key 13 a timer of 1 becomes -2; the next tick copies -2 into
						// keyStates and resets the timer to 0.
						keyTimers[i] *= -1;
					}
				}
			}
		}
	}

	/**
	 * Clears both arrays so no key counts as held or pressed.
	 */
	static final void clearKeyStates() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			keyTimers[i] = 0;
		}
	}

	// Opens a packed resource: a header of entry count and part count, followed
	// either by the entry offsets (single part) or by the first entry of each part.
	static final void openPack(String name) throws Exception {
		// Reopening the same name does nothing and keeps the current part and position.
		if (resourceName != null && name.compareTo(resourceName) == 0) {
			return;
		}
		if (resourceStream != null) {
			closePack();
		}
		resourceName = name;
		resourceStream = "".getClass().getResourceAsStream(resourceName);
		// Header values are little-endian 16-bit counts.
		entryCount = (short) readShort();
		partCount = (short) readShort();
		// With no entries, partCount counts the ints read here, and readEntry later uses
		// entryOffsets[currentPart] as a size.
		if (entryCount == 0) {
			entryOffsets = new int[partCount];
			for (int i = 0; i < partCount; i++) {
				entryOffsets[i] = readInt();
			}
			currentPart = 0;
			return;
		}
		partStarts = new short[partCount];
		for (int i = 0; i < partCount; i++) {
			partStarts[i] = (short) readShort();
		}
		currentPart = 0;
		// Part 0's offset table directly follows the header in the main file.
		readOffsets();
	}

	private static void readOffsets() throws Exception {
		int count;
		// The last part runs to entryCount; with entryCount 10 and partStarts {0,6}, part 0 holds
		// 6 entries and part 1 holds 4, each reading count+1 offsets.
		if (currentPart == partCount - 1) {
			count = entryCount - partStarts[currentPart];
		} else {
			count = partStarts[currentPart + 1] - partStarts[currentPart];
		}
		entryOffsets = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			entryOffsets[i] = readInt();
		}
	}

	static final void closePack() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		// A new stream starts at byte zero, so the position is reset along with it.
		streamPosition = 0;
	}

	// Positions the stream at the given entry, switching part files if needed,
	// and returns the entry's size.
	static final int seekEntry(int index) throws Exception {
		int part;
		// Picks the last part whose start is at or below index; with partStarts {0,6}, index 7
		// gives part 1 and index 3 gives part 0.
		for (part = partCount - 1; part >= 0 && partStarts[part] > index; part--) {}
		if (currentPart != part) {
			currentPart = part;
			closePack();
			// Part 0 lives in the main file, so its header and part table are read and dropped to
			// reach its offsets; other parts are files named resourceName + "." + part that begin
			// with their offsets.
			if (currentPart == 0) {
				resourceStream = "".getClass().getResourceAsStream(resourceName);
				readShort();
				readShort();
				for (int i = 0; i < partCount; i++) {
					readShort();
				}
			} else {
				resourceStream = "".getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
			}
			readOffsets();
		} else if (resourceStream == null) {
			if (currentPart == 0) {
				resourceStream = "".getClass().getResourceAsStream(resourceName);
			} else {
				resourceStream = "".getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
			}
		}
		int local = index - partStarts[currentPart];
		int offset = entryOffsets[local];
		// Each entry begins with one byte that readByte skips, so offsets 100 and 120 give a
		// 19-byte entry.
		int size = entryOffsets[local + 1] - entryOffsets[local] - 1;
		seekTo(offset);
		readByte();
		return size;
	}

	static final byte[] readEntry(int index) throws Exception {
		int start = 0;
		int size;
		if (entryCount == 0) {
			size = entryOffsets[currentPart];
		} else {
			size = seekEntry(index);
		}
		byte[] data;
		readFully(data = new byte[size], 0, data.length);
		return data;
	}

	/**
	 * Streams only read forward, so a backward target reopens the current part and skips from
	 * zero, while a forward one skips only the gap; 30 to 50 skips 20.
	 */
	static final void seekTo(int position) throws Exception {
		if (streamPosition == position) {
			return;
		}
		if (streamPosition > position) {
			closePack();
			if (currentPart == 0) {
				resourceStream = "".getClass().getResourceAsStream(resourceName);
			} else {
				resourceStream = "".getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
			}
		} else {
			position -= streamPosition;
		}
		skip(position);
	}

	/**
	 * Reads through a reusable 256-byte buffer; 600 bytes are read as 256, 256 and 88.
	 */
	static final void skip(int count) throws Exception {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	/**
	 * At end of stream the -1 is returned and the position is not advanced.
	 */
	static final int readByte() throws Exception {
		int read;
		if ((read = resourceStream.read()) >= 0) {
			streamPosition++;
		}
		return read;
	}

	/**
	 * Low byte first: bytes 0x34 then 0x12 give 0x1234.
	 */
	static final int readShort() throws Exception {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	static final int readInt() throws Exception {
		return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
	}

	/**
	 * Loops because read may return fewer bytes than asked; the position then advances by the full
	 * length.
	 */
	static final int readFully(byte[] buffer, int offset, int length) throws Exception {
		int pos = offset;
		int remaining = length;
		int count = 0;
		while (remaining > 0) {
			int read = resourceStream.read(buffer, pos, remaining);
			remaining -= read;
			pos += read;
		}
		streamPosition += length;
		return length;
	}

	// Draws multi-line text; lines in some modes may start with '$' or '&'
	// to pick the font and line spacing.
	static final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		// Font index 2 is used only with altFontEnabled in textMode 15; spacing is 2, or 4 in the
		// listed modes.
		int font = altFontEnabled && textMode == 15 ? 2 : 0;
		int spacing = 2;
		if (textMode == 8 || textMode == 19 || textMode == 21 || textMode == 24 || textMode == 26 || textMode == 29 || textMode == 17) {
			spacing = 4;
		}
		int lineCount = 0;
		int length = text.length();
		// Both '\n' and '\r' count as breaks, so "\r\n" yields an empty line that the start != end
		// check skips; at most 100 breaks fit.
		int[] lineEnds = new int[100];
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				lineEnds[lineCount++] = i;
			}
		}
		lineEnds[lineCount++] = length;
		for (int i = 0; i < lineCount; i++) {
			int start = i > 0 ? lineEnds[i - 1] + 1 : 0;
			int end = lineEnds[i];
			if (start != end) {
				if (textMode == 13 || textMode == 12 || textMode == 16) {
					if (text.charAt(start) == '$') {
						font = 2;
						start++;
						spacing = 6;
					} else if (text.charAt(start) == '&') {
						font = 0;
						start++;
						spacing = 4;
					} else {
						font = 0;
						spacing = 4;
					}
				}
				// Each line's start and end indexes are handed to the font before the full text
				// string is drawn, and both are set to -1 after the loop.
				setSubstringStart(fontIds[font], start);
				setSubstringEnd(fontIds[font], end);
				int lineHeight = spacing + getFontHeight(fontIds[font], 0);
				if (i == 0) {
					// 0x20 is BOTTOM and 2 is VCENTER; with 3 lines of height 14, BOTTOM raises y
					// by 28 and VCENTER by 14, using the first line's height.
					if ((anchor & 0x20) != 0) {
						y -= lineHeight * (lineCount - 1);
					} else if ((anchor & 2) != 0) {
						y -= lineHeight * (lineCount - 1) >> 1;
					}
				}
				drawFontString(fontIds[font], graphics, text, x, y, anchor, spacing);
				y += lineHeight;
			}
		}
		setSubstringStart(fontIds[font], -1);
		setSubstringEnd(fontIds[font], -1);
	}
}
