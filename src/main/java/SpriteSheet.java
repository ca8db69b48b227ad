import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Represents a game sprite sheet object, with image pre-processing from palette indexes, optional compression, etc. **/
final class SpriteSheet {
	
	//==============================================================================
	//
	//	Sprite sheet info
	//
	
	/** Total number of sprite frames (i.e. sub-images). **/
	int frameCount;
	/** Size of palette in case of palette based packed data. **/
	int paletteSize;
	/** Packed palette and alpha data, if in use. **/
	byte[] paletteChunks;
	/** Spritesheet flags. Determine which optional arrays of data are used. **/
	int flags;
	/** If non-zero, specifies the offset on X of each sprite frame. **/
	byte[] offsetX;
	/** If non-zero, specifies the offset on Y of each sprite frame. **/
	byte[] offsetY;
	/** Frame width. **/
	byte[] frameWidth;
	/** Frame height. **/
	byte[] frameHeight;
	/** The number of image frames. All frames from this index onwards just draw a solid colour rectangle. **/
	int imageFrameCount;
	/** Colour of each solid colour frame. **/
	int[] solidColors;
	/** Solid colour frame width. **/
	byte[] solidWidths;
	/** Solid colour frame height. **/
	byte[] solidHeights;
	/** The number of parts for each sequence. **/
	byte[] seqPartCounts;
	/** The start index of the list of parts for each sequence. **/
	short[] seqStart;
	/** Four bytes of parameters for each sequence. **/
	byte[] seqParams;
	/** The list of parameters for each sequence part (4 bytes per part). **/
	byte[] partData;
	/** The number of frames of each action. **/
	byte[] actionFrameCounts;
	/** The start index of each action's frames in the cell data. **/
	short[] actionCellStart;
	/** The cell data for each action frame (5 bytes per frame). **/
	byte[] cellData;
	/** Palette colours, converted to ARGB. **/
	int[][] palettes;
	/** Total number of palettes. **/
	int paletteCount;
	
	/** Current palette index. **/
	private int currentPalette = 0;
	
	/** Encoding type of the frame pixel data. **/
	short compression;
	/** Image build time decompression information. Mask for image byte data splitting. **/
	int bitMask;
	/** Image build time decompression information. Bit shift amount for image byte data splitting **/
	int bitShift;
	/** Packed pixel data of all frames, or the raw image when using packed palettes. **/
	byte[] pixelData;
	/** The offset of each frame in the packed pixel data. **/
	int[] dataOffsets;
	/** Built frame images for each palette. **/
	Image[][] imageCache;
	
	//==============================================================================
	//
	//	Sheet data
	//
	
	/**
	 *  Drops the sheet's images and pixel data; the caller clears its slot next.
	 */
	final void release() {
		imageCache = null;
		flippedCache = null;
		freePixelData();
	}
	
	/**
	 *  Frees the packed pixel data.
	 */
	final void freePixelData() {
		// After this, decompressFrame returns null, so frames not yet cached can no longer be
		// built.
		pixelData = null;
		dataOffsets = null;
		System.gc();
	}
	
	/**
	 *  Returns the second parameter byte of an action frame.
	 */
	final int getActionFrameDelay(int action, int frame) {
		// Byte 1 of the 5-byte action cell.
		return cellData[(actionCellStart[action] + frame) * 5 + 1] & 0xFF;
	}
	
	/**
	 *  Returns the number of frames of the given action.
	 */
	final int getActionFrameCount(int action) {
		return actionFrameCounts[action] & 0xFF;
	}
	
	/**
	 *  Returns the number of parts of the given sequence.
	 */
	final int getSeqPartCount(int seq) {
		return seqPartCounts[seq] & 0xFF;
	}
	
	/**
	 *  Returns the horizontal advance of the given sequence.
	 */
	final int getSeqAdvance(int seq) {
		// Each sequence has four parameter bytes; byte 2 is the advance and byte 3 is the extra
		// value.
		return seqParams[seq * 4 + 2] & 0xFF;
	}
	
	/**
	 *  Returns the last parameter byte of the given sequence.
	 */
	final int getSeqExtra(int seq) {
		return seqParams[seq * 4 + 3] & 0xFF;
	}
	
	/**
	 *  Gets the width of the frame of the specified sequence part.
	 */
	final int getPartWidth(int seq, int part) {
		// Shift binds looser than addition, so this is (seqStart[seq] + part) * 4. For example,
		// start 10 and part 2 give byte 48, the first of that part's four bytes.
		int pos = seqStart[seq] + part << 2;
		int frame = partData[pos] & 0xFF | (partData[pos + 3] & 0xC0) << 2;
		return frameWidth[frame] & 0xFF;
	}
	
	/**
	 *  Gets the sequence shown by the specified action frame.
	 */
	final int getActionFrameSeq(int action, int frame) {
		int pos = (actionCellStart[action] + frame) * 5;
		int low = cellData[pos] & 0xFF;
		// Cells are 5 bytes: sequence low byte, delay, signed pivot X, signed pivot Y, and a flags
		// byte. The flags byte holds flip in its low nibble and sequence bits 8-9 in its top two
		// bits. For example, low 0x05 with flags 0x80 gives sequence 0x205.
		return low | (cellData[pos + 4] & 0xC0) << 2;
	}
	
	//==============================================================================
	//
	//	Drawing
	//
	
	/**
	 *  Draws a frame of an action. No in-built clipping performed.
	 */
	final void drawActionFrame(Graphics graphics, int action, int frame, int x, int y, int flip, int pivotX, int pivotY) {
		int pos = (actionCellStart[action] + frame) * 5;
		int low = cellData[pos] & 0xFF;
		int seq = low | (cellData[pos + 4] & 0xC0) << 2;
		int offX;
		if ((flip & 1) != 0) {
			// When the frame is mirrored, the signed pivot offset is applied in the opposite
			// direction.
			offX = pivotX + cellData[pos + 2];
		} else {
			offX = pivotX - cellData[pos + 2];
		}
		int offY;
		if ((flip & 2) != 0) {
			offY = pivotY + cellData[pos + 3];
		} else {
			offY = pivotY - cellData[pos + 3];
		}
		// & binds tighter than ^, so the caller's flip is XORed with the cell's own low-nibble
		// flip. Flipping twice on an axis cancels out.
		drawSequence(graphics, seq, x - offX, y - offY, flip ^ cellData[pos + 4] & 0xF, offX, offY);
	}
	
	/**
	 *  Draws all parts of a sequence. No in-built clipping performed.
	 */
	final void drawSequence(Graphics graphics, int seq, int x, int y, int flip, int pivotX, int pivotY) {
		int parts = seqPartCounts[seq] & 0xFF;
		for (int part = 0; part < parts; part++) {
			drawSequencePart(graphics, seq, part, x, y, flip, pivotX, pivotY);
		}
	}
	
	/**
	 *  Draws one part of a sequence. No in-built clipping performed.
	 */
	final void drawSequencePart(Graphics graphics, int seq, int part, int x, int y, int flip, int pivotX, int pivotY) {
		// Again (seqStart[seq] + part) << 2. The part's bytes are: low frame index, signed X
		// offset, signed Y offset, and attributes. The attribute bits are 0-3 flip, 4 nested
		// sequence, and 6-7 the frame index high bits.
		int pos = seqStart[seq] + part << 2;
		int attr = partData[pos + 3] & 0xFF;
		int low = partData[pos] & 0xFF;
		// The frame index is 10 bits. The low byte comes from byte 0, and attribute bits 6-7
		// become bits 8-9. For example, low 0x05 with attribute 0xC0 gives 0x305.
		int frame = low | (attr & 0xC0) << 2;
		int drawX;
		if ((flip & 1) != 0) {
			drawX = x - partData[pos + 1];
		} else {
			drawX = x + partData[pos + 1];
		}
		int drawY;
		if ((flip & 2) != 0) {
			drawY = y - partData[pos + 2];
		} else {
			drawY = y + partData[pos + 2];
		}
		// Bit 4 marks a nested sequence instead of a frame
		if ((attr & 0x10) != 0) {
			// A nested sequence keeps the outer pivot, and its flip bits combine by XOR with this
			// part's.
			drawSequence(graphics, frame, drawX, drawY, flip ^ attr & 0xF, pivotX, pivotY);
			return;
		}
		if ((flip & 1) != 0) {
			// When mirrored, the part offset marks the far edge, so the frame's size is subtracted
			// to reach its top-left corner.
			drawX -= frameWidth[frame] & 0xFF;
		}
		if ((flip & 2) != 0) {
			drawY -= frameHeight[frame] & 0xFF;
		}
		drawFrame(graphics, frame, drawX, drawY, flip ^ attr & 0xF);
	}
	
	/**
	 *  Sets the currently active palette.
	 */
	final void setPalette(int paletteIndex) {
		
		currentPalette = paletteIndex;
	}
	
	/**
	 *  Text size computed by measureText.
	 */
	static int textWidth;
	static int textHeight;
	
	/** ASCII mappings for individual sprites in the sheet. **/
	byte[] charMap;
	
	/** Extra spacing between lines of text. **/
	public int lineSpacing = 0;
	
	/**
	 *  Bounds for measuring text. 
	 */
	static int textStart = -1;
	static int textEnd = -1;
	
	/**
	 *  Draws text to the specified coordinates.
	 */
	final void drawText(Graphics graphics, String text, int x, int y, int anchor, int spacingOverride){
		// Line padding is stored with the space character: the extra byte of sequence 32 (space)
		// serves as extra line padding.
		int padding = getSeqExtra(' ');
		// Text is measured only when an anchor needs its width or height. The result lands in the
		// static textWidth and textHeight, which are shared by every sheet.
		if ((anchor & Graphics.RIGHT) != 0 || (anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.VCENTER) != 0){
			measureText(text, spacingOverride);
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= textWidth >> 1;
			}
			
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= textHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= textHeight >> 1;
			}
		}
		int posX = x;
		int posY = y;
		// Draw text
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length();
		for (int i = start; i < end; i++) {
			
			// New line
			if ((text.charAt(i) & 0xff) == '\n'){
				posX  = x;
				if (spacingOverride != -1) {
					// A spacingOverride other than -1 replaces lineSpacing for this call.
					posY += spacingOverride + padding;
				} else {
					posY += (lineSpacing) + padding;
				}
				continue;
			}
			
			// Map character to its sequence
			int code = charMap[text.charAt(i) & 0xff] & 0xFF;
			// Draw character
			drawSequence(graphics, code, posX, posY, 0, 0, 0);
			
			// Set position of next sprite
			if (code < 59) {
				// Codes below 59 advance by the sequence advance. Others advance by the width of
				// their first part's frame. One pixel of overlap is removed, except for code 0.
				posX += getSeqAdvance(code) - (code == 0 ? 0 : 1);
			} else {
				posX += getPartWidth(code, 0) - (code == 0 ? 0 : 1);
			}
		}
	}
	
	/**
	 *  Measures text into textWidth and textHeight.
	 */
	final void measureText(String text, int spacingOverride) {
		// Reset values
		textWidth = 0;
		// Height starts as one line of frame 0's height. Each newline then adds another such line
		// plus the spacing.
		textHeight = frameHeight[0] & 0xFF;
		int width = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length();
		for (int i = start; i < end; i++) {
			int code = text.charAt(i) & 0xFF;
			int ref;
			// Symbols and other characters
			if (code > ' ') {
				// Get mapping of each character
				ref = charMap[code] & 0xFF;
			}// Space
			else if (code == ' ') {
				// A space is frame 0's width plus the signed X offset of part 0. That offset is
				// also added after every glyph as letter spacing.
				width += (frameWidth[0] & 0xFF) + partData[1];
				continue;
			}
			// Go to new line
			else if (code == '\n') {
				// Reset and update values
				if (width > textWidth) {
					textWidth = width;
				}
				width = 0;
				if(spacingOverride != -1)
					textHeight += spacingOverride + (frameHeight[0] & 0xFF);
				else
					textHeight += lineSpacing + (frameHeight[0] & 0xFF);
				continue;
			}// Skip the following character
			else if (code == 1) {
				// Control code 1 consumes the next character without measuring it.
				i++;
				continue;
			} else if (code == 2) {
				// Next character is a sequence index
				i++;
				// Control code 2 makes the next character a raw sequence index instead of going
				// through charMap.
				ref = text.charAt(i) & 0xFF;
			} else
				continue;
			
			// Get frame ID
			int frame = partData[seqStart[ref] << 2] & 0xFF | (partData[(seqStart[ref] << 2) + 3] & 0xC0) << 2;
			// Get offset of current frame
			int offset = partData[(seqStart[ref] << 2) + 1];
			// Compute width of each character
			width += (frameWidth[frame] & 0xFF) - 1 - offset + partData[1];
		}
		if (width > textWidth) {
			textWidth = width;
		}
		
		if (textWidth > 0) {
			// Removes the letter spacing added after the last glyph.
			textWidth -= partData[1];
		}
		
		// Add extra pixel if only 1 character
		if (text.length() == 1) {
			// A one-character string is measured one pixel wider.
			textWidth++;
		}
	}
	
	//==============================================================================
	//
	//	Loading
	//
	
	/**
	 *  Extra data appended to the sheet.
	 */
	byte[] extraData;
	
	/**
	 *  Loads the sheet from a byte array.
	 */
	final void load(byte[] data, int offset)
	    {
		try
		{
			System.gc();
			int startPos = offset;
			// Skip two header bytes
			startPos++;
			startPos++;
			
			int flags = 0;
			// Read flags
			flags = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8) + ((data[startPos++] & 0xFF) << 16) + ((data[startPos++] & 0xFF) << 24);
			this.flags = flags;
			// Number of frames
			frameCount = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
			if (frameCount > 0) {
				// Offsets depending on flag
				if ((flags & 0x02) != 0) {
					offsetX = new byte[frameCount];// Frame offsets from top left
					offsetY = new byte[frameCount];
				}
				// Widths and heights
				frameWidth = new byte[frameCount];
				frameHeight = new byte[frameCount];
				for (int i = 0; i < frameCount; i++)
				{
					// Solid colour square
					if ((data[startPos] & 0xFF) == 0xFE) {
						if (solidColors == null) {
							// Solid arrays are sized when the first solid frame is met. They are
							// indexed from that frame. This holds only while every solid frame
							// comes after every image frame.
							solidColors = new int[frameCount - imageFrameCount];
							solidWidths = new byte[frameCount - imageFrameCount];
							solidHeights = new byte[frameCount - imageFrameCount];
						}
						int solidIndex = i - imageFrameCount;
						// Skip solid square byte
						startPos++;
						// Solid array
						solidColors[solidIndex] = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8) + ((data[startPos++] & 0xFF) << 16) + ((data[startPos++] & 0xFF) << 24);
						solidWidths[solidIndex] = (data[startPos++]);
						solidHeights[solidIndex] = (data[startPos++]);
						frameWidth[i] = solidWidths[solidIndex];
						frameHeight[i] = solidHeights[solidIndex];
					}// Normal image
					else {
						// Offsets depending on flag
						if ((flags & 0x02) != 0) {// Frame offsets from top left
							offsetX[i] = (data[startPos++]);
							offsetY[i] = (data[startPos++]);
						}
						// Widths and heights
						frameWidth[i] = (data[startPos++]);
						frameHeight[i] = (data[startPos++]);
						// imageFrameCount counts image frames. Once the loop ends it is also the index
						// of the first solid frame.
						imageFrameCount++;
					}
				}
			}
			
			// Read sequence parts
			int numAnims = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
			if (numAnims > 0) {
				// Four bytes per sequence part.
				partData = new byte[numAnims << 2];// How many entries
				System.arraycopy(data, startPos, partData, 0, partData.length);
				startPos += partData.length;
			}
			
			// How many sequences
			numAnims = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
			if (numAnims > 0) {
				seqPartCounts = new byte[numAnims];
				seqStart = new short[numAnims];
				// Get all sequences of frames combined
				for (int i = 0; i < numAnims; i++) {
					seqPartCounts[i] = (data[startPos++]);
					// One byte after each part count is skipped.
					startPos++;
					seqStart[i] = (short)((data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8));
				}
				// Four parameter bytes per sequence
				seqParams = new byte[numAnims << 2];
				for (int i = 0; i < seqParams.length; i++) {
					seqParams[i] = data[startPos++];
				}
			}
			
			// Read all 5-byte cell chunks
			numAnims = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
			if (numAnims > 0) {
				// Five bytes per action cell.
				cellData = new byte[numAnims * 5];
				System.arraycopy(data, startPos, cellData, 0, cellData.length);
				startPos += cellData.length;
			}
			
			// Number of actions
			numAnims = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
			if (numAnims > 0) {
				actionFrameCounts = new byte[numAnims];
				actionCellStart = new short[numAnims];
				// Read all actions
				for (int i = 0; i < numAnims; i++) {
					actionFrameCounts[i] = (data[startPos++]);
					// One byte after each action frame count is skipped.
					startPos++;
					// Pointer to cell data
					actionCellStart[i] = (short)((data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8));
				}
			}
			
			// If spritesheet has no actual frames, we're done
			if (frameCount <= 0)
			{
				System.gc();
				return;
			}
			
			// If spritesheet has no actual image frames, we're done
			if (imageFrameCount <= 0)
				return;
			int length = 0;
			int i_ = 0;
			// If bit 24 is set, read all palette colours to create a CLUT
			if ((flags & 0x1000000) != 0)
			{
				// Read 16 bit palette signature
				short paletteFormat = (short)((data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8));
				
				// Get total palettes.
				paletteCount = data[startPos++] & 0xFF;
				// Get number of colours in each palette
				length = data[startPos++] & 0xFF;
				// A colour count byte of 0 means 256 colours.
				if (length == 0)
					length = 256;
				palettes = new int[paletteCount][];
				
				// Read colour information and convert to ARGB
				for (int n = 0; n < paletteCount; n++) {
					// New palette
					this.palettes[n] = new int[length];
					// ARGB8888, 4 bytes per colour
					if (paletteFormat == (short)0x8888) {
						// The (short) cast on 0x8888 is needed above. signature is a sign-extended
						// short, so it would never equal the int 0x8888.
						for (i_ = 0; i_ < length; i_++) {
							int lows = data[startPos++] & 0xFF;
							// Read and calculate word
							int high = lows + ((data[startPos++] & 0xFF) << 8);
							int sim = high + ((data[startPos++] & 0xFF) << 16);
							int sima = (sim + ((data[startPos++] & 0xFF) << 24));
							palettes[n][i_] = sima;
						}
					}// ARGB4444
					else if (paletteFormat == 0x4444) {
						// Each 4-bit channel is duplicated into 8 bits. For example, 0xF0A5
						// becomes ARGB 0xFF00AA55.
						for (i_ = 0; i_ < length; i_++) {
							int low = data[startPos++] & 0xFF;
							// Read and calculate word
							int high = low + ((data[startPos++] & 0xFF) << 8);
							// Convert to normal colour
							palettes[n][i_] = (high & 0xF000) << 16 |
								(high & 0xF000) << 12 |
								(high & 0x0F00) << 12 |
								(high & 0x0F00) << 8 |
								(high & 0x00F0) << 8 |
								(high & 0x00F0) << 4 |
								(high & 0x000F) << 4 |
								(high & 0x000F);
						}
					}// ARGB1555
					else if (paletteFormat == 0x5515) {
						// Each 5-bit channel moves to the top of its byte, so 0x1F becomes 0xF8.
						// Alpha is only fully on or fully off.
						for (i_ = 0; i_ < length; i_++) {
							int low = data[startPos++] & 0xFF;
							// Read and calculate word
							int high = low + ((data[startPos++] & 0xFF) << 8);
							int alpha = 0xFF000000;
							// Transparent unless the alpha bit is set
							if ((high & 0x8000) != 0x8000)
								alpha = 0;
							// Convert to RGB
							palettes[n][i_] = alpha | (high & 0x7C00) << 9 |
								(high & 0x03E0) << 6 |
								(high & 0x001F) << 3;
						}
					}// RGB565
					else if (paletteFormat == 0x6505) {
						// 0xF81F converts to RGB(248,0,248), the colour createPngImage marks
						// transparent.
						for (i_ = 0; i_ < length; i_++) {
							int low = data[startPos++] & 0xFF;
							// Read and calculate word
							int high = low + ((data[startPos++] & 0xFF) << 8);
							int alpha = 0xFF000000;
							// Magenta is transparent
							if (high == 0xF81F)
								alpha = 0;
							// Convert to RGB
							palettes[n][i_] = alpha | (high & 0xF800) << 8 |
								(high & 0x07E0) << 5 |
								(high & 0x001F) << 3;
						}
					}
				}// All palettes
				
				// Get Data type
				compression = (short)((data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8));
				// Run length with index packed in a byte, calculate bit shifts for bitfield reading
				if (compression == 0x64F0) {
					// Computes the bits needed for a palette index. For example, 16 colours give
					// bitShift 4 and bitMask 15. Each packed byte then holds the index in its low
					// bits and the run length minus one in its high bits.
					length --;
					bitMask = 1;
					bitShift = 0;
					while (length != 0) {
						length >>= 1;
						bitMask = bitMask << 1;
						bitShift ++;
					}
					bitMask--;
				}
				
				// Store offsets and lengths
				if (frameCount > 0) {
					length = 0;// Full package length
					// First pass: walks the per-frame 2-byte sizes only to find each frame's
					// offset and the total length. The second pass copies the bytes.
					int sizePos = startPos;// Start of pixel data
					this.dataOffsets = new int[frameCount];
					// Get offsets
					for (int i = 0; i < frameCount; i++) {
						int off = (data[sizePos++] & 0xFF) + ((data[sizePos++] & 0xFF) << 8);
						dataOffsets[i] = length;
						// Add to full length value
						sizePos += off;
						length += off;
					}
					// Read pixel packages
					this.pixelData = new byte[length];
					for (int i = 0; i < frameCount; i++) {
						int off = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
						// Read pixel data
						System.arraycopy(data, startPos, pixelData, dataOffsets[i], off);
						startPos += off;
					}// All frames
				}
			}
			// If raw image with packed palettes
			else if ((flags & 0x01) != 0)
			{
				// Get length of image data
				int imageLength = (data[startPos++] & 0xFF) + ((data[startPos++] & 0xFF) << 8);
				this.pixelData = new byte[imageLength];
				System.arraycopy(data, startPos, pixelData, 0, imageLength);
				startPos += imageLength;
				
				paletteCount = data[startPos++] & 0xFF;
				// Get number of colours in each palette
				paletteSize = data[startPos++] & 0xFF;
				if (paletteSize == 0)
					paletteSize = 256;
				// Palette and transparency chunk of each palette
				int chunkLen = paletteSize * 3 + 4 + paletteSize + 4;
				paletteChunks = new byte[paletteCount * chunkLen];
				// Read data
				System.arraycopy(data, startPos, paletteChunks, 0, paletteCount * chunkLen);
				startPos += paletteCount * chunkLen;
			}
			System.gc();
			// If extra data attached
			if (startPos < data.length)
			{
				// The extra block is at most 255 bytes. Its presence also turns on the
				// flipped-frame cache.
				extraData = new byte[data[startPos++] & 0xFF];
				flippedCache = new Image[paletteCount][frameCount];
				System.arraycopy(data, startPos, extraData, 0, extraData.length);
			}
			return;
		}catch(Exception ex){
			return;
		}
	}
	
	/** Cache of horizontally flipped frame images. Only set up as required. **/
	Image[][] flippedCache;
	
	/**
	 *  Initialize the flipped image cache.
	 */
	public final void initFlippedCache()
	{
		// Must run before frames are built, or no flipped images are produced for them.
		if (paletteCount > 0 && frameCount > 0)
			flippedCache = new Image[paletteCount][frameCount];
	}
	
	/**
	 *  Draws a frame onto the graphics context, either using cached images, or building them first.
	 */
	public final void drawFrame(Graphics graphics, int frIndex, int x, int y, int flipFlags)
	{
		// Special rules for drawing as a solid colour
		if (frIndex >= imageFrameCount)
		{
			// Use index as offset
			frIndex -= imageFrameCount;
			
			// Set colour frame parameters
			graphics.setColor(solidColors[frIndex]);
			
			// Otherwise just draw solid frame and return
			graphics.fillRect(
				x,
				y,
				solidWidths[frIndex] & 0xFF,
				solidHeights[frIndex] & 0xFF);
			return;
		}// if not a solid colour
		
		Image build = null;
		// If using combined CLUT
		if ((flags & 0x1000000) != 0) {
			// Flipped frames come from the flipped cache
			if ((flipFlags & 1) != 0 && flippedCache != null && flippedCache[currentPalette] != null)
				build = flippedCache[currentPalette][frIndex];
			else if (imageCache != null && imageCache[currentPalette] != null)
				build = imageCache[currentPalette][frIndex];
			// If not already built
			if (build == null) {
				// Build single frame of image data
				buildImages(currentPalette, frIndex, frIndex, -1);
			}
			// Looked up again because buildImages has just filled the caches.
			if ((flipFlags & 1) != 0 && flippedCache != null && flippedCache[currentPalette] != null)
				build = flippedCache[currentPalette][frIndex];
			else if (imageCache != null && imageCache[currentPalette] != null)
				build = imageCache[currentPalette][frIndex];
			// If image successfully loaded, draw frame
			if (build != null) {
				graphics.drawImage(build, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
		}// Otherwise use packed image
		else {
			// Build the image of this palette if first call
			if (imageCache == null || imageCache[currentPalette] == null) {
				// Packed mode builds one image of the whole sheet per palette. A frame is drawn by
				// clipping to its rectangle and shifting the image by the frame's offset within
				// the sheet.
				buildImages(currentPalette, frIndex, frIndex, -1);
			}
			int frW = frameWidth[frIndex] & 0xFF;
			int frH = frameHeight[frIndex] & 0xFF;
			int cx = graphics.getClipX();
			int cy = graphics.getClipY();
			int cw = graphics.getClipWidth();
			int ch = graphics.getClipHeight();
			int x0 = x, y0 = y, x1 = x + frW, y1 = y + frH;
			
			if ((x + frW < cx) || (y + frH < cy) || (x >= cx + cw) || (y >= cy + ch))
				return; // Out of clip rect
			
			if (x < cx) x0 = cx;
			if (y < cy) y0 = cy;
			if (x1 > cx + cw) x1 = cx + cw;
			if (y1 > cy + ch) y1 = cy + ch;
			
			// Get the image from the cache
			if (imageCache != null && imageCache[currentPalette] != null)
				build = imageCache[currentPalette][0];
			// Fall back to the previous palette
			if (build == null && currentPalette != 0)
				build = imageCache[currentPalette - 1][0];
			
			graphics.setClip(x0, y0, x1 - x0, y1 - y0);
			graphics.drawImage(build,
				x - (offsetX[frIndex] & 0xFF),
				y - (offsetY[frIndex] & 0xFF),
				Graphics.TOP | Graphics.LEFT);
			graphics.setClip(cx, cy, cw, ch);
		}// Packed image check
		
	}// End DrawFrame()
	
	/**
	 *  State of the frame image being built.
	 */
	private int pngFrame;
	private int pngPalette;
	/** Decompressed pixel indices of the frame being built. **/
	private byte[] frameBytes;
	
	/**
	 *  Decompresses the palette indices of a frame.
	 */
	final byte[] decompressFrame(int frIndex, int palette)
	{
		
		// Don't try if no pixel data has been loaded
		if (pixelData == null || dataOffsets == null)
			return null;
		
		int frW = frameWidth[frIndex] & 0xFF;
		int frH = frameHeight[frIndex] & 0xFF;
		
		// Seven spare bytes are allocated because the 1, 2 and 4 bit modes write 8, 4 or 2 pixels
		// per input byte. The last byte can overrun the frame by up to 7.
		byte[] indices = new byte[frW * frH + 7];
		
		// Only the presence of a palette is checked. The result holds palette indices, not
		// colours.
		int[] cg = palettes[currentPalette];
		if(cg == null) return null;
			
		byte[] dat = pixelData;
		int start = dataOffsets[frIndex];
		int current = 0;
		// Indexed images
		int length = frW * frH;
		// Decompress image
		if (compression == 0x64F0) {
			while (current < length) {
				// Read byte for length and index
				int run = dat[start++] & 0xFF;
				// The low bits are the palette index and the high bits the repeat count. The loop
				// writes count + 1 pixels. For example, 0x35 with shift 4 writes index 5 four
				// times.
				int colourIndex = run & bitMask;
				run = run >> bitShift;
				// Decompress bytes
				while (run-- >= 0)
					indices[current++] = (byte)colourIndex;
			}
		}
		// RLE
		else if(compression == 0x27F1)
		{
			while (current < length) {
				// Read byte for length and index
				int encoded = dat[start++] & 0xFF;
				// RLE, multiple run lengths.	
				if (encoded > 127){
					// Repeat the following byte
					byte byteVal = dat[start++];
					// A byte above 127 is a run of (byte - 128) copies of the next byte. For
					// example, 0x83 0x05 gives three 5s. Literal indices therefore cannot exceed
					// 127.
					encoded -= 128;
					// Decompress bytes
					while (encoded-- > 0)
						indices[current++] = byteVal;
				}
				// Single byte
				else{
					indices[current++] = (byte)encoded;
				}
			}
		}
		// Mixedmode RLE.
		else if(compression == 0x56f2)
		{
			int encoded;
			while (current < length) {
				// Read byte
				encoded = dat[start++] & 0xFF;
				// Sequence of literal bytes
				if (encoded > 127){
					// Here the meanings are swapped: above 127 means (byte - 128) literal bytes
					// follow, otherwise the byte counts repeats of the next byte.
					encoded -= 128;
					while (encoded-- > 0){
						byte byteVal = dat[start++];
						indices[current++] = byteVal;	
					}
				}
				// Run of one repeated byte
				else{
					byte byteVal = dat[start++];
					while (encoded-- > 0)
						indices[current++] = byteVal;
				}
			}
		}
		// 4bpp sprite sheet.
		else if(compression == 0x1600)
		{
			// Read pixel indices as nibbles.
			while (current < length) {
				// High nibble first.
				indices[current++] = (byte)((dat[start] >> 4) & 0x0F);
				indices[current++] = (byte)(dat[start] & 0x0F);
				start++;
			}
		}
		// 2bpp sprite sheet.
		else if(compression == 0x0400)
		{
			while (current < length) {
				// Most significant pair first.
				indices[current++] = (byte)((dat[start] >> 6) & 0x03);
				indices[current++] = (byte)((dat[start] >> 4) & 0x03);
				indices[current++] = (byte)((dat[start] >> 2) & 0x03);
				indices[current++] = (byte)(dat[start] & 0x03);
				start++;
			}
		}
		// 1bpp (monochrome) sprite sheet, MSB first.
		else if(compression == 0x0200)
		{
			while (current < length) {
				indices[current++] = (byte)((dat[start] >> 7) & 0x01);
				indices[current++] = (byte)((dat[start] >> 6) & 0x01);
				indices[current++] = (byte)((dat[start] >> 5) & 0x01);
				indices[current++] = (byte)((dat[start] >> 4) & 0x01);
				indices[current++] = (byte)((dat[start] >> 3) & 0x01);
				indices[current++] = (byte)((dat[start] >> 2) & 0x01);
				indices[current++] = (byte)((dat[start] >> 1) & 0x01);
				indices[current++] = (byte)((dat[start] ) & 0x01);
				start++;
			}
		}
		// Direct copy
		else if(compression == 0x5602)
		{
			while (current < length) {
				indices[current++] = dat[start++];
			}
		}
		
		return indices;
		
	}
	
	/**
	 *  Builds and caches frame images with the given palette, or copies them from another palette.
	 */
	final void buildImages(int paletteIndex, int firstIndex, int lastIndex, int alphaPaletteIndex) {
		// If there are no frames
		if (frameCount == 0)
			return;
		
		// If last frame is negative, assume the last frame of the spritesheet
		if (lastIndex == -1)
			lastIndex = frameCount - 1;
		
		// Do not go past the image frames
		if (lastIndex >= imageFrameCount)
			lastIndex = imageFrameCount - 1;
		
		// One slot per palette, filled on demand.
		if(imageCache == null)
			imageCache = new Image[paletteCount][];
		
		if ((flags & 0x1000000) != 0) {
			if (imageCache[paletteIndex] == null) {
				imageCache[paletteIndex] = new Image[frameCount];
			}
			
			// Copy the images of another palette
			if (alphaPaletteIndex >= 0) {
				for (int i = firstIndex; i <= lastIndex; i++) {
					// Aliases the other palette's images rather than copying pixels.
					imageCache[paletteIndex][i] = imageCache[alphaPaletteIndex][i];
				}
			}
			else {
				// decompressFrame reads palettes[currentPalette], so the requested palette is made
				// current for the loop and then restored.
				int defaultPalette = currentPalette;
				// Generate each requested image
				currentPalette = paletteIndex;
				System.gc();
				byte[] indices = null;
				for (int i = firstIndex; i <= lastIndex; i++) {
					// Get dimensions of current frame
					int frW = frameWidth[i] & 0xFF;
					int frH = frameHeight[i] & 0xFF;
					
					// Zero-sized frames and frames without pixel data are left null.
					if (frW <= 0 || frH <= 0 || (indices = decompressFrame(i, 0)) == null)
						continue;
					imageCache[paletteIndex][i] = buildFrameImage(i, paletteIndex, indices);
					if (flippedCache != null) {
						// flipRows works in place, so the unflipped image must be built first.
						indices = flipRows(i, indices);
						flippedCache[paletteIndex][i] = buildFrameImage(i, paletteIndex, indices);
					}
				}
				System.gc();
				// Revert to default palette
				currentPalette = defaultPalette;
			}
			
		}
		// Raw image with packed palettes
		else
		{
			try {
				if (imageCache[paletteIndex] == null)
					imageCache[paletteIndex] = new Image[1];
				
				int plteLength = (paletteSize) * 3;
				int trnsLength = (paletteSize);
				
				// Copy the palette and transparency chunks into the image
				int plteDataOffset = 41;
				// Offset 41 is the 8-byte PNG signature, the 25-byte IHDR chunk and the PLTE
				// length and type. The palette data and its CRC overwrite that chunk's body.
				System.arraycopy(paletteChunks, paletteIndex * (plteLength + 4 + trnsLength + 4), pixelData, plteDataOffset, plteLength + 4);
				// The extra 8 bytes skip the transparency chunk's length and type fields.
				System.arraycopy(
					paletteChunks,
					(paletteIndex * (plteLength + 4 + trnsLength + 4)) + plteLength + 4,
					pixelData,
					plteDataOffset + (plteLength + 4) + 8,
					trnsLength + 4);
				
				Image build = Image.createImage(pixelData, 0, pixelData.length);
				
				imageCache[paletteIndex][0] = build;
				
				// If we have generated all the raw images, no need to keep the palette data
				boolean allDone = true;
				for (int i = 0; i < paletteCount; i++) {
					if (imageCache[i] == null) {
						allDone = false;
						break;
					}
				}
				
				// Once every palette is built, paletteChunks is dropped. Building a palette again
				// then throws inside the try and changes nothing.
				if (allDone)
					paletteChunks = null;
			}catch(Exception ex) {}
		}
		
		// Clear out any unused data
		System.gc();
	}
	
	/**
	 *  Mirrors the rows of the frame pixel indices in place.
	 */
	final byte[] flipRows(int frameIndex, byte[] indices){
		int frameWidth = this.frameWidth[frameIndex] & 0xFF;
		int frameHeight = this.frameHeight[frameIndex] & 0xFF;
		/** Current row. **/
		int row;
		/** Temp storage for swapping bytes. **/
		byte temp;
		/** Half width of the current image. **/
		int halfWidth = frameWidth >> 1;
		int counter = 0;
		// Flip all the rows
		for(row = 0; row < frameHeight; row ++){
			// Swap each half. If there's an odd row length the middle byte stays in the middle.
			int col;
			for(col = 0; col < halfWidth; col++){
				temp = indices[counter + col];
				indices[counter + col] = indices[counter + frameWidth - col - 1];
				indices[counter + frameWidth - col - 1] = temp;
			}
			counter += frameWidth;
		}
		return indices;
	}
	
	/**
	 *  Builds a PNG image of a frame from its pixel indices.
	 */
	private Image buildFrameImage(int frameIndex, int paletteIndex, byte[] data) {
		// createPngImage reads the frame through these fields via writeRows and getCrc.
		frameBytes = data;
		pngFrame = frameIndex;
		pngPalette = paletteIndex;
		Image result = createPngImage(paletteIndex, frameWidth[frameIndex] & 0xFF, frameHeight[frameIndex] & 0xFF, true);
		// Clear temporary variables and exit
		frameBytes = null;
		pngFrame = -1;
		pngPalette = -1;
		return result;
	}
	
	/**
	 *  Writes all the image rows, returning the new stream position.
	 */
	protected final int writeRows(byte[] stream, int pos, int width) {
		int frW = frameWidth[pngFrame] & 0xFF;
		int frH = frameHeight[pngFrame] & 0xFF;
		// Write each row to the stream
		for (int y = 0; y < frH; y++)
		{
			// Write filter byte (no filtering)
			stream[pos++] = 0;
			// Write Index array
			System.arraycopy(frameBytes, y * frW, stream, pos, frW);
			// Next row
			pos += frW;
		}// All rows
		// Return position
		return pos;
	}
	
	/**
	 *  Returns a stored CRC for the given chunk.
	 */
	protected final int getCrc(int chunk) {
		int toReturn = 0;
		switch (chunk) {
			case 0:
				// Each table holds one 4-byte little-endian value per frame (cases 0, 3, 4) or per
				// palette (cases 1, 2).
				toReturn = ((ihdrCrcs[(pngFrame * 4) + 3] & 0xff) << 24) | ((ihdrCrcs[(pngFrame * 4) + 2] & 0xff) << 16) | ((ihdrCrcs[(pngFrame * 4) + 1] & 0xff) << 8) | (ihdrCrcs[(pngFrame * 4) + 0] & 0xff);
				break;
			case 1:
				toReturn = ((paletteCrcs[(pngPalette * 4) + 3] & 0xff) << 24) | ((paletteCrcs[(pngPalette * 4) + 2] & 0xff) << 16) | ((paletteCrcs[(pngPalette * 4) + 1] & 0xff) << 8) | (paletteCrcs[(pngPalette * 4) + 0] & 0xff);
				break;
			case 2:
				toReturn = ((transparencyCrcs[(pngPalette * 4) + 3] & 0xff) << 24) | ((transparencyCrcs[(pngPalette * 4) + 2] & 0xff) << 16) | ((transparencyCrcs[(pngPalette * 4) + 1] & 0xff) << 8) | (transparencyCrcs[(pngPalette * 4) + 0] & 0xff);
				break;
			case 3:
				toReturn = ((idatCrcs[(pngFrame * 4) + 3] & 0xff) << 24) | ((idatCrcs[(pngFrame * 4) + 2] & 0xff) << 16) | ((idatCrcs[(pngFrame * 4) + 1] & 0xff) << 8) | (idatCrcs[(pngFrame * 4) + 0] & 0xff);
				break;
			case 4:
				toReturn = ((adlerChecksums[(pngFrame * 4) + 3] & 0xff) << 24) | ((adlerChecksums[(pngFrame * 4) + 2] & 0xff) << 16) | ((adlerChecksums[(pngFrame * 4) + 1] & 0xff) << 8) | (adlerChecksums[(pngFrame * 4) + 0] & 0xff);
				break;
			default:
				break;
		}
		return toReturn;
	}
	
	private byte[] paletteCrcs;
	private byte[] transparencyCrcs;
	private byte[] idatCrcs;
	private byte[] ihdrCrcs;
	private byte[] adlerChecksums;
	
	/**
	 *  Create an uncompressed palette based PNG image of the current frame.
	 */
	protected final Image createPngImage(int paletteIndex, int frameWidth, int frameHeight, boolean computeChecksums) {
		try {
			// Number of colours used in the palette.
			int colourCount = palettes[paletteIndex].length;
			// Allocate stream for the entire PNG
			int size = 45 + colourCount * 3 + 12 + colourCount + 23 + (frameWidth + 1) * frameHeight + 12;
			int crcStart = 0;
			byte[] dataStream = new byte[size];
			// Write PNG signature
			byte[] signature = { 
                (byte)137,
                (byte)80,     //  P
                (byte)78,     //  N
                (byte)71,     //  G
                (byte)13,     //  CR
                (byte)10,     //  LF
                (byte)26,     //  EOF
                (byte)10,     //  LF
            };
			System.arraycopy(signature, 0, dataStream, 0, 8);
			// Write main header chunk
			// Length of following data.
			dataStream[8 + 0] = 0;
			dataStream[8 + 1] = 0;
			dataStream[8 + 2] = 0;
			// IHDR data is always 13 bytes.
			dataStream[8 + 3] = 0x0D;
			// "IHDR"
			dataStream[8 + 4] = 0x49;
			dataStream[8 + 5] = 0x48;
			dataStream[8 + 6] = 0x44;
			dataStream[8 + 7] = 0x52;
			
			// Image width, 4 bytes
			dataStream[8 + 8] = (byte)((frameWidth >> 24) & 0xFF);
			dataStream[8 + 9] = (byte)((frameWidth >> 16) & 0xFF);
			dataStream[8 + 10] = (byte)((frameWidth >> 8) & 0xFF);
			dataStream[8 + 11] = (byte)(frameWidth & 0xFF);
			
			// Image height, 4 bytes
			dataStream[8 + 12] = (byte)((frameHeight >> 24) & 0xFF);
			dataStream[8 + 13] = (byte)((frameHeight >> 16) & 0xFF);
			dataStream[8 + 14] = (byte)((frameHeight >> 8) & 0xFF);
			dataStream[8 + 15] = (byte)(frameHeight & 0xFF);
			
			// imgdata bit depth, 1 byte
			dataStream[8 + 16] = (byte)(8);
			// imgdata colour type, 1 byte
			dataStream[8 + 17] = (byte)(3);
			// compression method, 1 byte
			dataStream[8 + 18] = (byte)(0);
			// filter method, 1 byte
			dataStream[8 + 19] = (byte)(0);
			// interlace method, 1 byte
			dataStream[8 + 20] = (byte)(0);
			
			// Calculate and write header crc
			crcStart = computeChecksums ? crc32(dataStream, 12, 17) : getCrc(0);
			// The CRC covers the chunk type and its 13 data bytes: 17 bytes from offset 12. The
			// 8-bit depth and colour type 3 written above make this an indexed image.
			dataStream[8 + 21] = (byte)((crcStart >> 24) & 0xFF);
			dataStream[8 + 22] = (byte)((crcStart >> 16) & 0xFF);
			dataStream[8 + 23] = (byte)((crcStart >> 8) & 0xFF);
			dataStream[8 + 24] = (byte)(crcStart & 0xFF);
			
			// Write palette length
			int paletteLen = (palettes[paletteIndex].length) * 3;
			dataStream[8 + 25] = (byte)((paletteLen >> 24) & 0xFF);
			dataStream[8 + 26] = (byte)((paletteLen >> 16) & 0xFF);
			dataStream[8 + 27] = (byte)((paletteLen >> 8) & 0xFF);
			dataStream[8 + 28] = (byte)(paletteLen & 0xFF);
			
			// Write palette data type
			dataStream[8 + 29] = 0x50;
			dataStream[8 + 30] = 0x4C;
			dataStream[8 + 31] = 0x54;
			dataStream[8 + 32] = 0x45;
			
			// Write all colour info
			int stream = 8 + 33;
			int index;
			for (index = 0; index < palettes[paletteIndex].length; index++)
			{
				// 24 bit RGB colours
				dataStream[stream++] = (byte)((palettes[paletteIndex][index] >> 16) & 0xFF);
				dataStream[stream++] = (byte)((palettes[paletteIndex][index] >> 8) & 0xFF);
				dataStream[stream++] = (byte)((palettes[paletteIndex][index] >> 0) & 0xFF);
			}
			
			// Write palette crc and calculate if necessary
			crcStart = (computeChecksums ? crc32(dataStream, 8 + 29, stream - (8 + 29)) : getCrc(1));
			// The CRC covers the PLTE type and the palette bytes.
			dataStream[stream++] = (byte)((crcStart >> 24) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 16) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 8) & 0xFF);
			dataStream[stream++] = (byte)(crcStart & 0xFF);
			
			// Write transparency length
			paletteLen = colourCount;
			dataStream[stream++] = (byte)((paletteLen >> 24) & 0xFF);
			dataStream[stream++] = (byte)((paletteLen >> 16) & 0xFF);
			dataStream[stream++] = (byte)((paletteLen >> 8) & 0xFF);
			dataStream[stream++] = (byte)(paletteLen & 0xFF);
			
			// Write transparency data type
			crcStart = stream;
			dataStream[stream++] = 0x74;
			dataStream[stream++] = 0x52;
			dataStream[stream++] = 0x4E;
			dataStream[stream++] = 0x53;
			
			// RGB(248,0,248) is transparent, all other colours are opaque
			for (index = 0; index < palettes[paletteIndex].length; index++)
			{
				int col = palettes[paletteIndex][index];
				if ((col >> 16 & 0xFF) == 0xF8 && (col >> 8 & 0xFF) == 0x0 && (col >> 0 & 0xFF) == 0xF8) {
					dataStream[stream++] = (byte)0x00;
				}
				else {
					dataStream[stream++] = (byte)0xFF;
				}
			}
			
			// Write transparency crc and calculate if necessary
			crcStart = (computeChecksums ? crc32(dataStream, crcStart, stream - crcStart) : getCrc(2));
			dataStream[stream++] = (byte)((crcStart >> 24) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 16) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 8) & 0xFF);
			dataStream[stream++] = (byte)(crcStart & 0xFF);
			
			// Write data length
			paletteLen = (frameWidth + 1) * frameHeight + 5 + 1 + 5;
			// IDAT length is the rows plus 2 zlib header bytes, 5 stored block header bytes and 4
			// Adler-32 bytes. For example, 8x8 gives 72 + 11 = 83.
			dataStream[stream++] = (byte)((paletteLen >> 24) & 0xFF);
			dataStream[stream++] = (byte)((paletteLen >> 16) & 0xFF);
			dataStream[stream++] = (byte)((paletteLen >> 8) & 0xFF);
			dataStream[stream++] = (byte)(paletteLen & 0xFF);
			
			// Write data data type
			crcStart = stream;
			dataStream[stream++] = 0x49;
			dataStream[stream++] = 0x44;
			dataStream[stream++] = 0x41;
			dataStream[stream++] = 0x54;
			
			// Write zlib header and a stored (uncompressed) final block
			dataStream[stream++] = (byte)(0x78);
			dataStream[stream++] = (byte)(0x9C);
			// 0x01 opens a final stored deflate block. Its 16-bit length and ones' complement
			// follow in little-endian order, unlike the big-endian PNG fields. The rows must total
			// at most 65535 bytes; 255x255 frames give 65280.
			dataStream[stream++] = (byte)(0x01);
			
			// Write block length
			dataStream[stream++] = (byte)(((frameWidth + 1) * frameHeight >> 0) & 0xFF);
			dataStream[stream++] = (byte)(((frameWidth + 1) * frameHeight >> 8) & 0xFF);
			
			// Write complement of block length
			dataStream[stream++] = (byte)((~((frameWidth + 1) * frameHeight) >> 0) & 0xFF);
			dataStream[stream++] = (byte)((~((frameWidth + 1) * frameHeight) >> 8) & 0xFF);
			
			// Write imgdata block
			int adler;// Store adler position
			adler = stream;
			// Each row gets a leading 0 filter byte, so the rows total (width + 1) * height bytes.
			stream = this.writeRows(dataStream, stream, frameWidth);
			// Write adler data
			adler = computeChecksums ? this.adler32(1, dataStream, adler, stream - adler) : getCrc(4);
			// Adler-32 starts at 1, covers only the uncompressed row bytes, and is stored
			// big-endian.
			dataStream[stream++] = (byte)((adler >> 24) & 0xFF);
			dataStream[stream++] = (byte)((adler >> 16) & 0xFF);
			dataStream[stream++] = (byte)((adler >> 8) & 0xFF);
			dataStream[stream++] = (byte)(adler & 0xFF);
			
			// Write imgdata crc and calculate if necessary
			crcStart = (computeChecksums ? crc32(dataStream, crcStart, stream - crcStart) : getCrc(3));
			// The CRC covers the IDAT type and everything after it, including the Adler-32.
			dataStream[stream++] = (byte)((crcStart >> 24) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 16) & 0xFF);
			dataStream[stream++] = (byte)((crcStart >> 8) & 0xFF);
			dataStream[stream++] = (byte)(crcStart & 0xFF);
			
			// Write end of image
			byte[] end = { 
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)0,
                (byte)'I',
                (byte)'E',
                (byte)'N',
                (byte)'D',
                (byte)174,
                (byte)'B',
                (byte)'`',
                (byte)130
            };
			// A fixed empty IEND chunk, with its constant CRC.
			System.arraycopy(end, 0, dataStream, stream, 12);
			stream += 12;
			
			return Image.createImage(dataStream, 0, stream);
		}catch(Throwable ex){
			// Any failure, including running out of memory, yields null. A null image is left
			// uncached, so the next draw tries again.
			return null;
		}
	}
	
	/**
	 *  Calculate CRC value for any chunks we need to generate.
	 */
	private int crc32(byte[] stream, int offset, int len) {
		// CRC-32 starts from all ones and inverts the result, as PNG requires.
		return ~updateCrc(-1, stream, offset, len);
	}
	
	/**
	 *  Computes the adler32 checksum, continuing from the given value.
	 */
	final int adler32(int start, byte[] stream, int offset, int len) {
		if (stream == null)
			return 0x00000001;
		
		int s1 = start & 0xFFFF;
		int s2 = (start >> 16) & 0xFFFF;
		int number;
		
		while (len > 0) {
			// 0x15B0 (5552) is the longest run that cannot overflow s2 before the modulo.
			number = len < 0x15B0 ? len : 0x15B0;
			len -= number;
			while (number >= 0x10) {
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				s2 += s1 += stream[offset++] & 255;
				number -= 0x10;
			}
			
			if (number != 0)
				do {
					s2 += s1 += stream[offset++] & 255;
				} while (--number != 0);
			
			// 65521 is the largest prime below 65536, the Adler-32 modulus.
			s1 %= 65521;
			s2 %= 65521;
		}
		
		return ((s2 << 16) | s1);
	}
	
	/** Lookup table for Crc32 computation. **/
	int[] crcTable;
	
	/**
	 *  Initialize the crc table.
	 */
	final void initCrcTable() {
		int polynomial = 0xEDB88320;
		// The reflected CRC-32 polynomial table used by PNG and zlib.
		crcTable = new int[256];
		// For each byte of the table
		for (int i = 0; i < 256; i++) {
			// Reset temp register
			int temp = i;
			// Each bit is used in the shift
			for (int j = 0; j < 8; j++) {
				// Extract single bit
				if ((temp & 1) != 0)
					temp = polynomial ^ (temp >>> 1);
				else
					temp = temp >>> 1;
			}// Each bit
			// Store temp value
			crcTable[i] = temp;
		}// Each byte of table
	}// Init Crc32
	
	/**
	 *  Update the crc value from new stream data
	 */
	final int updateCrc(int crc, byte[] stream, int offset, int len) {
		// Lazy initialize the crc table.
		if (crcTable == null)
			initCrcTable();
		// Add bytes to calc
		len += offset;
		for (int i = offset; i < len; i++) {
			// Masking after the XOR discards the sign extension of the byte.
			crc = crcTable[(crc ^ stream[i]) & 0xFF] ^ (crc >>> 8);
		}
		
		return crc;
	}
	
}// End sprite class
