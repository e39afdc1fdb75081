import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Bitmap sprites and fonts, with palette support and glyph image caching. */
public final class FontRenderer
{
	public byte[] charTable; // 4 bytes each:   <glyph>, <xOffset>, <yOffset>, <flags>
	/**
	 * Together with groupPartCount, names a run of charTable entries that make up one group.
	 */
	public short[] groupFirstPart;
	public byte[] groupPartCount;
	
	public byte[] glyphWidth;
	public byte[] glyphHeight;
	/** Maps character codes to entries in charTable. */
	public byte[] charLookup;
	
	public byte[] groupBounds; // 4 bytes each:   <left>, <top>, <width>, <height>
	
	public short[] animationFirstEntry;
	public byte[] animationEntries; // 5 bytes each:   <group>, <duration>, <xOffset>, <yOffset>, <flags>
	public byte[] animationEntryCount;
	
	public byte[] pixelData;
	public short[] dataOffsets;
	
	public int glyphCount;
	/** Number of additional pixels between lines. */
	public int lineSpacing = 0;
	
	public short encoding; // pixel data encoding
	
	public int paletteCount;
	public int[][] palettes;
	public boolean hasAlpha; // whether any of the palettes are translucent
	
	public int indexMask; // bit mask for the palette index in packed run-length data
	public int indexShift; // bit shift for the run length in packed run-length data
	
	public int currentPage = 0;
	
	/**
	 * -1 means no limit. These are static, so the clip is shared by all instances.
	 */
	public static int clipStart = -1;
	public static int clipEnd = -1;
	
	public Image[][] imageCache; // cached images for a page and glyph
	public int cachedPage;
	public int cachedGlyph;
	
	/** If set, glyph images are created and cached when drawn. */
	public boolean cacheImages;
	
	public int underlineColor = 0;
	
	public int underlineOffset = -1;
	public boolean underlined;
	
	/** If set, only the page of the last transformed glyph stays cached; other glyphs are drawn from pixel data. */
	public boolean deferred;
	
	/** Temporary buffer used to hold pixel data when drawing. */
	public static int[] pixelBuffer = new int[2048];
	
	private static final class ByteReader
	{
		private final InputStream in;
		private int pos;
		private final int limit;
		
		ByteReader(InputStream in, int limit)
		{
			this.in = in;
			this.limit = limit;
			pos = 0;
		}
		
		public final long readBytes(byte[] b, int off, int len) throws IOException
		{
			// pos counts the bytes requested. A read may return fewer, so it is repeated until all
			// have come or the stream ends.
			pos += len;
			int total = 0;
			int count;
			while (total < len && (count = in.read(b, off + total, len - total)) > 0)
				total += count;
			return total;
		}
		
		public final byte readByte() throws IOException
		{
			++pos;
			return (byte)in.read();
		}
		
		public final short readShort() throws IOException
		{
			pos += 2;
			// Values are little-endian: the low byte comes first.
			return (short)((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
		}
		
		public final int readInt() throws IOException
		{
			pos += 4;
			return ((in.read() & 0xFF) + ((in.read() & 0xFF) << 8) +
				((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24));
		}
		
		public final void skip(int n) throws IOException
		{
			pos += n;
			GameCanvas.skipFully(in, n);
		}
		
		public final int remaining()
		{
			return limit - pos;
		}
	}
	
	/** Loads the font data.
	 *  @param in stream to load font data from
	 *  @param off number of bytes to skip before the font data
	 *  @param len number of bytes available in the stream, including the skipped ones */
	public final void load(InputStream in, int off, int len)
	{
		// Any read or parse failure is ignored, and fields loaded before it stay as they are.
		try
		{
			final ByteReader reader = new ByteReader(in, len);
			// The skipped bytes count toward pos, which is why len includes them.
			reader.skip(off);
			
			reader.readShort(); // version
			reader.readInt(); // size
			glyphCount = reader.readShort();
			
			if (glyphCount > 0)
			{
				glyphWidth = new byte[glyphCount];
				glyphHeight = new byte[glyphCount];
				
				for (int i = 0; i < glyphCount; ++i)
				{
					glyphWidth[i] = reader.readByte();
					glyphHeight[i] = reader.readByte();
				}
			}
			
			int count = reader.readShort();
			
			if (count > 0)
			{
				charTable = new byte[count << 2];
				reader.readBytes(charTable, 0, charTable.length);
			}
			
			count = reader.readShort();
			
			if (count > 0)
			{
				groupPartCount = new byte[count];
				groupFirstPart = new short[count];
				
				for (int i = 0; i < count; ++i)
				{
					groupPartCount[i] = reader.readByte();
					reader.skip(1);
					groupFirstPart[i] = reader.readShort();
				}
				
				groupBounds = new byte[count << 2];
				
				for (int i = 0; i < groupBounds.length; ++i)
				{
					groupBounds[i] = reader.readByte();
				}
			}
			
			count = reader.readShort();
			
			if (count > 0)
			{
				animationEntries = new byte[count * 5];
				reader.readBytes(animationEntries, 0, animationEntries.length);
			}
			
			count = reader.readShort();
			
			if (count > 0)
			{
				animationEntryCount = new byte[count];
				animationFirstEntry = new short[count];
				
				for (int i = 0; i < count; ++i)
				{
					animationEntryCount[i] = reader.readByte();
					reader.skip(1);
					animationFirstEntry[i] = reader.readShort();
				}
			}
			
			// Without glyphs there are no palettes or pixel data to read.
			if (glyphCount <= 0)
				return;
			
			short pixelFormat = reader.readShort();
			paletteCount = reader.readByte() & 0xFF;
			
			int paletteIndexCount = reader.readByte() & 0xFF;
			
			// The count is stored in one byte, so 0 stands for 256.
			if (paletteIndexCount == 0)
				paletteIndexCount = 256;
			
			// Only 16 palette slots exist, so paletteCount must not exceed 16.
			palettes = new int[16][];
			
			for (int i = 0; i < paletteCount; ++i)
			{
				palettes[i] = new int[paletteIndexCount];
				
				// The cast is needed because readShort sign-extends, so 0x8888 arrives as a
				// negative short and a plain int literal would never match. The other format codes
				// are below 0x8000 and need no cast.
				if (pixelFormat == (short)0x8888) // ARGB8888
				{
					int val;
					
					for (int j = 0; j < paletteIndexCount; ++j)
					{
						val = reader.readInt();
						
						if ((val & 0xFF000000) != 0xFF000000)
							hasAlpha = true;
						
						palettes[i][j] = val;
					}
				}
				else if (pixelFormat == 0x4444) // ARGB4444
				{
					int col;
					short val;
					
					for (int j = 0; j < paletteIndexCount; ++j)
					{
						val = reader.readShort();
						
						if ((val & 0xF000) != 0xF000)
							hasAlpha = true;
						
						// Each 4-bit channel is repeated into both nibbles of its byte, so 0xF3A5
						// becomes 0xFF33AA55.
						col = (val & 0xF000) << 16;
						col += (val & 0xF000) << 12;
						col += (val & 0xF00) << 12;
						col += (val & 0xF00) << 8;
						col += (val & 0xF0) << 8;
						col += (val & 0xF0) << 4;
						col += (val & 0xF) << 4;
						col += val & 0xF;
						
						palettes[i][j] = col;
					}
				}
				else if (pixelFormat == 0x5515) // ARGB1555
				{
					int col;
					short val;
					
					for (int j = 0; j < paletteIndexCount; ++j)
					{
						val = reader.readShort();
						col = 0xFF000000;
						
						if ((val & 0x8000) != 0x8000)
						{
							col = 0x00000000;
							hasAlpha = true;
						}
						
						// 5-bit channels move to the top of each byte with the low 3 bits zero, so
						// 0x7FFF gives RGB 0xF8F8F8. Alpha is either fully opaque or fully
						// transparent.
						col += (val & 0x7C00) << 9;
						col += (val & 0x03E0) << 6;
						col += (val & 0x001F) << 3;
						
						palettes[i][j] = col;
					}
				}
				else if (pixelFormat == 0x6505) // RGB565, magenta is transparent
				{
					int col;
					short val;
					
					for (int j = 0; j < paletteIndexCount; ++j)
					{
						val = reader.readShort();
						col = 0xFF000000;
						
						// The mask is needed because val is sign-extended. Transparent magenta
						// keeps its RGB bits but gets alpha 0.
						if ((val & 0xFFFF) == 0xF81F)
						{
							col = 0x00000000;
							hasAlpha = true;
						}
						
						// Red and blue are shifted up 3 bits and green 2, so 0xFFFF gives RGB
						// 0xF8FCF8.
						col += (val & 0xF800) << 8;
						col += (val & 0x07E0) << 5;
						col += (val & 0x001F) << 3;
						
						palettes[i][j] = col;
					}
				}
			}
			
			encoding = reader.readShort();
			
			// set up index mask and shift for packed run-length encoding
			if (encoding == 0x64F0)
			{
				// indexShift becomes the number of bits in paletteIndexCount - 1, and indexMask
				// covers those bits. 16 entries give shift 4 and mask 0xF; 256 entries give shift
				// 8, so every run is a single pixel; 1 entry gives mask 0.
				int maxIndex = paletteIndexCount - 1;
				
				indexShift = 0;
				indexMask = 1;
				
				while (maxIndex != 0)
				{
					maxIndex >>= 1;
					indexMask <<= 1;
					++indexShift;
				}
				
				--indexMask;
			}
			
			if (glyphCount > 0)
			{
				dataOffsets = new short[glyphCount];
				// Each glyph's data is preceded by a 2-byte length, so the pixel bytes are
				// whatever remains minus two bytes per glyph.
				pixelData = new byte[reader.remaining() - (glyphCount << 1)];
				int dataOff = 0;
				short dataLength;
				
				for (int i = 0; i < glyphCount; ++i)
				{
					dataLength = reader.readShort();
					// Offsets are stored as shorts and read back with & 0xFFFF, so every glyph
					// must start within the first 65535 bytes of pixel data.
					dataOffsets[i] = (short)dataOff;
					reader.readBytes(pixelData, dataOffsets[i] & 0xFFFF, dataLength);
					dataOff += dataLength;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/** Creates the images associated with the specified glyphs.
	 *  @param dest page in cache to fill
	 *  @param glyphStart first glyph of range to cache
	 *  @param glyphEnd final glyph of range to cache, use -1 for final in range
	 *  @param src if >= 0, page in cache to copy the images from */
	public final void prepareImages(int dest, int glyphStart, int glyphEnd, int src)
	{
		if (glyphCount == 0)
			return;
		
		if (glyphEnd == -1)
			glyphEnd = glyphCount - 1;
		
		// One cache row per palette: a cache page is a palette index.
		if (imageCache == null)
			imageCache = new Image[paletteCount][];
		
		if (imageCache[dest] == null)
			imageCache[dest] = new Image[glyphCount];
		
		if (src >= 0)
		{
			for (int i = glyphStart; i <= glyphEnd; ++i)
			{
				// Copies references only, so both pages share the same Image objects. The src row
				// must already exist.
				imageCache[dest][i] = imageCache[src][i];
			}
		}
		else
		{
			for (int i = glyphStart; i <= glyphEnd; ++i)
			{
				createGlyphImage(dest, i);
			}
		}
	}
	
	public final void clearImageCache()
	{
		Image[] row;
		
		if (imageCache != null)
		{
			for (int i = 0; i < imageCache.length; ++i)
			{
				if ((row = imageCache[i]) != null)
				{
					for (int j = 0; j < row.length; ++j)
					{
						row[j] = null;
					}
				}
			}
			
			imageCache = null;
		}
	}
	
	private void createGlyphImage(int page, int glyph)
	{
		if (glyphCount == 0)
			return;
		
		if (imageCache == null)
			imageCache = new Image[paletteCount][];
		
		if (imageCache[page] == null)
			imageCache[page] = new Image[glyphCount];
		
		if (imageCache[page][glyph] != null)
			return;
		
		final int w = glyphWidth[glyph] & 0xFF;
		final int h = glyphHeight[glyph] & 0xFF;
		
		if (w <= 0 || h <= 0)
			return;
		
		// decodeGlyphPixels reads palettes[currentPage], so the requested page is swapped in and
		// then restored.
		final int savedPage = currentPage;
		currentPage = page;
		final int[] data = decodeGlyphPixels(glyph);
		currentPage = savedPage;
		
		if (data == null)
			return;
		
		// parse temporary image data and create an RGB image based on it
		final int pixelCount = w * h;
		boolean translucent = false;
		
		// Opaque glyphs get an image without alpha processing; a single non-opaque pixel marks the
		// whole glyph as translucent.
		for (int i = 0; i < pixelCount; ++i)
		{
			if ((data[i] & 0xFF000000) != 0xFF000000)
			{
				translucent = true;
				break;
			}
		}
		
		imageCache[page][glyph] = Image.createRGBImage(data, w, h, translucent);
	}
	
	public final void prepareGlyphs(int page, int group)
	{
		int sub;
		int attr;
		int pos;
		final int count = getGroupPartCount(group);
		
		for (int i = 0; i < count; ++i)
		{
			pos = (groupFirstPart[group] + i) << 2;
			sub = charTable[pos] & 0xFF;
			attr = charTable[pos + 3] & 0xFF;
			
			// Flag 0x10 marks a composite part whose glyph byte names another group, so the
			// recursion ends only if the tables contain no cycles.
			if ((attr & 0x10) != 0)
			{
				prepareGlyphs(page, sub);
			}
			else
			{
				createGlyphImage(page, sub);
			}
		}
	}
	
	public final void prepareAnimation(int page, int animation)
	{
		int group, pos;
		final int count = getEntryCount(animation);
		
		for (int i = 0; i < count; ++i)
		{
			pos = (animationFirstEntry[animation] + i) * 5;
			group = animationEntries[pos] & 0xFF;
			prepareGlyphs(page, group);
		}
	}
	
	public final String toString()
	{
		return "";
	}
	
	public final int getEntryDuration(int animation, int entry)
	{
		return animationEntries[(animationFirstEntry[animation] + entry) * 5 + 1] & 0xFF;
	}
	
	public final int getEntryCount(int animation)
	{
		return animationEntryCount[animation] & 0xFF;
	}
	
	private int getGroupPartCount(int group)
	{
		return groupPartCount[group] & 0xFF;
	}
	
	public final void getEntryBounds(int[] rect, int animation, int entry, int x, int y, int flags, int ox, int oy)
	{
		final int pos = (animationFirstEntry[animation] + entry) * 5;
		final int group = animationEntries[pos] & 0xFF;
		// Flag bit 0 reverses the sign of the x offset and bit 1 that of y. XOR with the entry's
		// low flag bits composes the flips.
		final int dx = (flags & 1) != 0 ? ox + animationEntries[pos + 2] : ox - animationEntries[pos + 2];
		final int dy = (flags & 2) != 0 ? oy + animationEntries[pos + 3] : oy - animationEntries[pos + 3];
		
		getGroupBounds(rect, group, x, y, flags ^ (animationEntries[pos + 4] & 0xF), dx, dy);
	}
	
	/** Stores the group bounds as left, top, right, bottom in <code>rect</code>;
	 *  <code>x</code> and <code>y</code> are fixed point with 8 fractional bits. */
	public final void getGroupBounds(int[] rect, int group, int x, int y, int flags, int ox, int oy)
	{
		int pos = group << 2;
		final byte left = groupBounds[pos++];
		final byte top = groupBounds[pos++];
		final int w = groupBounds[pos++] & 0xFF;
		final int h = groupBounds[pos] & 0xFF;
		// When flipped, the origin is measured from the far edge, left + w, instead of from left.
		final int dx = (flags & 1) != 0 ? ox + (left + w) : ox - left;
		final int dy = (flags & 2) != 0 ? oy + (top + h) : oy - top;
		
		// Shifting by 8 converts pixel offsets to the same 8-fractional-bit format as x and y.
		rect[0] = x - (dx << 8);
		rect[1] = y - (dy << 8);
		rect[2] = rect[0] + (w << 8);
		rect[3] = rect[1] + (h << 8);
	}
	
	public final void drawEntry(Graphics g, int animation, int entry, int x, int y, int flags, int ox, int oy)
	{
		final int pos = (animationFirstEntry[animation] + entry) * 5;
		final int group = animationEntries[pos] & 0xFF;
		final int dx = (flags & 1) != 0 ? ox + animationEntries[pos + 2] : ox - animationEntries[pos + 2];
		final int dy = (flags & 2) != 0 ? oy + animationEntries[pos + 3] : oy - animationEntries[pos + 3];
		
		drawGlyphs(g, group, x - dx, y - dy, flags ^ (animationEntries[pos + 4] & 0xF), dx, dy);
	}
	
	public final void drawGlyphs(Graphics g, int group, int x, int y, int flags, int ox, int oy)
	{
		final int count = groupPartCount[group] & 0xFF;
		
		for (int i = 0; i < count; ++i)
		{
			if (x <= 128 && y <= 128)
				drawPart(g, group, i, x, y, flags, ox, oy);
		}
	}
	
	private void drawPart(Graphics g, int group, int part, int x, int y, int flags, int ox, int oy)
	{
		final int pos = (groupFirstPart[group] + part) << 2;
		final int attr = charTable[pos + 3] & 0xFF;
		final int sub = charTable[pos] & 0xFF;
		int partX = (flags & 1) != 0 ? x - charTable[pos + 1] : x + charTable[pos + 1];
		int partY = (flags & 2) != 0 ? y - charTable[pos + 2] : y + charTable[pos + 2];
		
		if ((attr & 0x10) != 0)
		{
			drawGlyphs(g, sub, partX, partY, flags ^ (attr & 0xF), ox, oy);
			return;
		}
		
		// A flipped glyph is shifted back by its own size so that the mirrored image covers the
		// expected area.
		if ((flags & 1) != 0)
			partX -= glyphWidth[sub] & 0xFF;
		
		if ((flags & 2) != 0)
			partY -= glyphHeight[sub] & 0xFF;
		
		drawGlyphImage(g, sub, partX, partY, flags ^ (attr & 0xF));
	}
	
	/** Draws a single glyph; bit 0 of <code>flags</code> flips horizontally, bit 1 vertically. */
	public final void drawGlyphImage(Graphics g, int glyph, int x, int y, int flags)
	{
		// In deferred mode, moving to another glyph or page drops the whole cached row of the
		// previously cached page.
		if (deferred && (glyph != cachedGlyph || cachedPage != currentPage) && imageCache != null && imageCache[currentPage] != null)
		{
			imageCache[cachedPage] = null;
			System.gc();
		}
		
		final int w = glyphWidth[glyph] & 0xFF;
		final int h = glyphHeight[glyph] & 0xFF;
		
		if (w <= 0 || h <= 0)
			return;
		
		Image image = null;
		
		if (imageCache != null && imageCache[currentPage] != null)
			image = imageCache[currentPage][glyph];
		
		if (image == null)
		{
			// drawRGB takes no transform, so in deferred mode only flipped glyphs become images.
			// Unflipped glyphs are drawn straight from decoded pixels.
			if (deferred && (flags & 3) != 0)
			{
				prepareImages(currentPage, glyph, glyph, -1);
				image = imageCache[currentPage][glyph];
				cachedGlyph = glyph;
				cachedPage = currentPage;
			}
			else if (!cacheImages || deferred)
			{
				final int[] data = decodeGlyphPixels(glyph);
				
				if (data == null)
					return;
				
				if (x + w >= 0 && x <= 128 && y + h >= 0 && y <= 128)
					g.drawRGB(data, 0, w, x, y, w, h, hasAlpha);
				
				return;
			}
			else
			{
				prepareImages(currentPage, glyph, glyph, -1);
				image = imageCache[currentPage][glyph];
			}
		}
		
		if (image == null)
			return;
		
		final int width = image.getWidth();
		final int height = image.getHeight();
		
		if (x + width >= 0 && x <= 128 && y + height >= 0 && y <= 128)
		{
			int transform;
			
			// Maps the flip flags to Sprite transforms: the mirror flips horizontally, the mirror
			// plus a 180° rotation flips vertically, and the rotation alone flips both.
			if ((flags & 1) != 0)
				transform = (flags & 2) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
			else
				transform = (flags & 2) != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
			
			g.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
		}
	}
	
	/** Decodes the pixels of a glyph into pixelBuffer using the current page's palette. */
	private int[] decodeGlyphPixels(int glyph)
	{
		if (pixelData != null && dataOffsets != null)
		{
			final int w = glyphWidth[glyph] & 0xFF;
			final int h = glyphHeight[glyph] & 0xFF;
			final int[] out = pixelBuffer;
			final int[] palette;
			
			if ((palette = palettes[currentPage]) == null)
				return null;
			
			final byte[] data = pixelData;
			int src = dataOffsets[glyph] & 0xFFFF;
			int dst = 0;
			final int size = w * h;
			
			if (encoding == 0x64F0)
			{
				// packed run-length: palette index in the low bits, extra repeats in the high bits
				while (dst < size)
				{
					final int val = data[src++] & 0xFF;
					final int col = palette[val & indexMask];
					int run = val >> indexShift;
					
					// The post-decrement with >= writes run + 1 pixels. With 16 palette entries,
					// byte 0x35 gives index 5 drawn 4 times.
					while (run-- >= 0)
						out[dst++] = col;
				}
			}
			else if (encoding == 0x27F1)
			{
				// values above 127 repeat the following index, others are single indices
				while (dst < size)
				{
					int val = data[src++] & 0xFF;
					
					// A byte 0x85 followed by 0x03 draws palette[3] five times.
					if (val > 127)
					{
						final int col = palette[data[src++] & 0xFF];
						val -= 128;
						
						while (val-- > 0)
							out[dst++] = col;
					}
					else
					{
						out[dst++] = palette[val];
					}
				}
			}
			else if (encoding == 0x56F2)
			{
				// values above 127 are followed by literal indices, others repeat the following index
				while (dst < size)
				{
					int val = data[src++] & 0xFF;
					
					if (val > 127)
					{
						// A byte 0x83 is followed by three literal indices.
						val -= 128;
						
						while (val-- > 0)
							out[dst++] = palette[data[src++] & 0xFF];
					}
					else
					{
						// A byte 0x04 followed by 0x07 draws palette[7] four times.
						final int col = palette[data[src++] & 0xFF];
						
						while (val-- > 0)
							out[dst++] = col;
					}
				}
			}
			else if (encoding == 0x1600)
			{
				while (dst < size)
				{
					// Two indices per byte, high nibble first. An odd w*h writes one extra entry
					// past the glyph.
					out[dst++] = palette[data[src] >> 4 & 0xF];
					out[dst++] = palette[data[src] & 0xF];
					++src;
				}
			}
			else if (encoding == 0x0400)
			{
				while (dst < size)
				{
					// Four 2-bit indices per byte, most significant bits first.
					out[dst++] = palette[data[src] >> 6 & 3];
					out[dst++] = palette[data[src] >> 4 & 3];
					out[dst++] = palette[data[src] >> 2 & 3];
					out[dst++] = palette[data[src] & 3];
					++src;
				}
			}
			else if (encoding == 0x0200)
			{
				while (dst < size)
				{
					out[dst++] = palette[data[src] >> 7 & 1];
					out[dst++] = palette[data[src] >> 6 & 1];
					out[dst++] = palette[data[src] >> 5 & 1];
					out[dst++] = palette[data[src] >> 4 & 1];
					out[dst++] = palette[data[src] >> 3 & 1];
					out[dst++] = palette[data[src] >> 2 & 1];
					out[dst++] = palette[data[src] >> 1 & 1];
					out[dst++] = palette[data[src] & 1];
					++src;
				}
			}
			else if (encoding == 0x5602)
			{
				while (dst < size)
				{
					out[dst++] = palette[data[src++] & 0xFF];
				}
			}
			
			// Returns the shared static pixelBuffer, so callers must use the data before the next
			// decode on any instance. The glyph's w*h must not exceed the buffer's 2048 entries.
			return out;
		}
		
		return null;
	}
	
	private static void setClip(int start, int end)
	{
		clipStart = start;
		clipEnd = end;
	}
	
	public static int maxLineWidth, textHeight;
	
	/** Computes maxLineWidth and the text height textHeight for the text within the clip range. */
	public final void layoutText(byte[] text, boolean applyStyles)
	{
		// The xOffset byte of the first charTable entry serves as the spacing added after each
		// character.
		final int charSpacing = charTable[1];
		maxLineWidth = 0;
		textHeight = glyphHeight[0] & 0xFF;
		
		final int lastLineWidth;
		
		if ((lastLineWidth = measureText(text, clipStart >= 0 ? clipStart : 0,
			clipEnd >= 0 ? clipEnd : text.length, applyStyles, true)) > maxLineWidth)
			maxLineWidth = lastLineWidth;
			
		// measureText adds spacing after every character, so the trailing spacing is removed here.
		if (maxLineWidth > 0)
			maxLineWidth -= charSpacing;
	}
	
	/** Gets the pixel size of a section of text.
	 *  @return width of the last measured line
	 *  @param text text to measure
	 *  @param start first character in text range to measure, set to offset 0 if < 0
	 *  @param end offset after the final character to measure, set to text length if < 0
	 *  @param applyStyles if true, applies style escape codes while measuring
	 *  @param checkLines if true, newlines update the maximum line width and the text height */
	public final int measureText(byte[] text, int start, int end, boolean applyStyles, boolean checkLines)
	{
		final int charSpacing = charTable[1];
		int part;
		int lineWidth = 0;
		int ch;
		
		if (start < 0)
			start = 0;
		
		if (end < 0)
			end = text.length;
		
		for (int i = start; i < end; ++i)
		{
			// Byte 94 ('^') escapes the next byte as a style code, so '^' must never be the last
			// byte.
			if ((ch = text[i] & 0xFF) == 94)
			{
				if (applyStyles)
					applyStyleCode(text[i + 1]);
				
				++i;
			}
			else
			{
				int offset;
				byte[] table;
				
				if (ch > 32)
				{
					table = charLookup;
					offset = ch;
				}
				else if (ch == 32)
				{
					// A space uses the width of glyph 0.
					lineWidth += (glyphWidth[0] & 0xFF) + charSpacing;
					continue;
				}
				else if (ch == 10 || ch == 13)
				{
					if (checkLines)
					{
						if (lineWidth > maxLineWidth)
							maxLineWidth = lineWidth;
						
						lineWidth = 0;
						textHeight += lineSpacing + (glyphHeight[0] & 0xFF);
					}
					
					continue;
				}
				else if (ch == 1)
				{
					// Code 1 and its page byte take no width.
					++i;
					continue;	
				}
				else if (ch == 2)
				{
					// Code 2 takes the next byte as a charTable code directly instead of going
					// through charLookup.
					++i;
					table = text;
					offset = i;
				}
				else
				{
					continue;
				}
				
				final int code = table[offset] & 0xFF;
				part = code;
				
				if ((charTable[(code << 2) + 3] & 0x10) != 0)
					part = groupFirstPart[charTable[code << 2] & 0xFF];
				
				final int glyph = (charTable[part << 2] & 0xFF);
				// Advance = glyph width - xOffset + spacing; width 6, xOffset 1 and spacing 1 give
				// 6. For a composite, the first part's glyph width is used.
				lineWidth += (glyphWidth[glyph] & 0xFF) - charTable[(code << 2) + 1] + charSpacing;
			}
		}
		
		return lineWidth;
	}
	
	public final void drawText(Graphics g, byte[] text, int x, int y, int anchor)
	{
		final int charSpacing = charTable[1];
		
		y -= charTable[2];
		
		int penX = x;
		int penY = y;
		int part;
		int ch;
		
		int underlineStart = penX;
		int underlineEnd = penX;
		int underlineY = penY;
		boolean underlinePending = false;
		
		// Any anchor other than top-left needs the text size first.
		if ((anchor & (Graphics.RIGHT | Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER)) != 0)
		{
			layoutText(text, false);
			
			if ((anchor & Graphics.RIGHT) != 0)
				x -= maxLineWidth;
			else if ((anchor & Graphics.HCENTER) != 0)
				x -= (maxLineWidth >> 1);
			
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= textHeight;
			else if ((anchor & Graphics.VCENTER) != 0)
				y -= (textHeight >> 1);
			
			penX = x;
			penY = y;
			underlineStart = x;
			underlineEnd = x;
			underlineY = y;
		}
		
		// Code 1 changes currentPage while drawing; it is restored at the end.
		final int savedPage = currentPage;
		
		// Draws text and parses escape sequences
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : text.length;
		
		for (int i = start; i < end; ++i)
		{
			// A closed underline segment is drawn one iteration late, after underlineEnd has been
			// captured.
			if (underlinePending)
			{
				drawUnderline(g, underlineStart, underlineEnd, underlineY);
				underlinePending = false;
				underlineStart = penX;
				underlineEnd = penX;
			}
			
			ch = text[i] & 0xFF;
			
			if (ch > 32)
			{
				if (ch == 94)
				{
					++i;
					
					final boolean wasUnderlined = underlined;
					applyStyleCode(text[i]);
					
					if (!wasUnderlined && underlined)
						underlineStart = penX;
					
					underlinePending = wasUnderlined && !underlined;
					underlineEnd = penX;
					underlineY = penY;
					continue;
				}
				
				final int code = charLookup[ch] & 0xFF;
				part = code;
				
				if ((charTable[(code << 2) + 3] & 0x10) != 0)
						part = groupFirstPart[charTable[code << 2] & 0xFF];
				
				final int glyph = (charTable[part << 2] & 0xFF);
				drawPart(g, 0, code, penX, penY, 0, 0, 0);
				penX += (glyphWidth[glyph] & 0xFF) - charTable[(code << 2) + 1] + charSpacing;
			}
			else if (ch == 32)
			{
				penX += charAdvance(32);
			}
			else if (ch == 10 || ch == 13)
			{
				// A line break closes the open underline at the line's end. Because underlined
				// stays set, the next segment starts at x on the new line.
				underlinePending = underlined;
				underlineEnd = penX;
				underlineY = penY;
				penX = x;
				penY += lineSpacing + (glyphHeight[0] & 0xFF);
			}
			else if (ch == 1)
			{
				++i;
				currentPage = text[i] & 0xFF;
			}
			else if (ch == 2)
			{
				++i;
				final int code = text[i] & 0xFF;
				part = code;
				
				if ((charTable[(code << 2) + 3] & 0x10) != 0)
					part = groupFirstPart[charTable[code << 2] & 0xFF];
				
				final int glyph = (charTable[part << 2] & 0xFF);
				drawPart(g, 0, code, penX, penY, 0, 0, 0);
				penX += (glyphWidth[glyph] & 0xFF) - charTable[(code << 2) + 1] + charSpacing;
			}
		}
		
		// draw final underlined section
		if (underlinePending)
		{
			// A segment closed by the last byte is still pending.
			drawUnderline(g, underlineStart, underlineEnd, underlineY);
		}
		else if (underlined)
		{
			// An underline still open when the text ends runs to the final pen position. The
			// underlined state carries over into later calls.
			drawUnderline(g, underlineStart, penX, penY);
		}
		
		currentPage = savedPage;
	}
	
	private final void drawUnderline(Graphics g, int startX, int endX, int y)
	{
		g.setColor(underlineColor);
		
		// The underline sits underlineOffset pixels below the height of glyph 0.
		final int underlineY = y + (glyphHeight[0] & 0xFF) + underlineOffset;
		g.drawLine(startX, underlineY, endX, underlineY);
	}
	
	/**
	 * Returns the index of the word's last byte, or -1 when pos is past the end.
	 */
	private static int findWordEnd(byte[] text, int pos)
	{
 		if (pos >= text.length)
 			return -1;
 		
 		while (pos < text.length)
 		{
 			if (text[pos] == ' ' || text[pos] == '\n' || text[pos] == 13)
 			{
 				// A separator followed by '?', ':' or '!' is kept with the word, so "a !b" ends
 				// the word at the '!'.
 				if (pos < text.length - 1 && (text[pos + 1] == '?' || text[pos + 1] == ':' || text[pos + 1] == '!'))
 				{
 					pos += 1;
 				}
 				else
 				{
 					pos -= 1;
 				}
 				
 				break;
 			}
 			
 			++pos;
 		}
 		
 		if (pos >= text.length)
 			pos = text.length - 1;
 		
 		return pos;
 	}
	
	/** Returns text height in lines, given a maximum line width.
	 *  Replaces existing LF bytes with spaces first. */
	public final int wrapText(byte[] text, int maxWidth)
	{
		return wrapLines(text, maxWidth, true);
	}
	
	/**
	 * Wraps in place, and returns the line count, starting at 1.
	 */
	private int wrapLines(byte[] text, int maxWidth, boolean removeNewLines)
	{
		if (removeNewLines)
			replaceNewlines(text);
		
		int lineWidth = 0;
		int lines = 1;
		byte ch;
		
		for (int i = 0; i < text.length;)
		{
			ch = text[i];
			
			if (ch == '\n' || ch == 13)
			{
				lineWidth = 0;
				++lines;
				++i;
			}
			else if (ch == ' ')
			{
				lineWidth += charAdvance(ch);
				
				++i;
			}
			else
			{
				final int wordEnd = findWordEnd(text, i);
				
				int width = measureWord(text, i, wordEnd);
				
				// A word that ends the text has no spacing after it.
				if (wordEnd == text.length - 1)
					width -= charTable[1];
				
				lineWidth += width;
				
				if (lineWidth > maxWidth && i > 0)
				{
					// The line break replaces the byte just before the word, which is expected to
					// be the separating space.
					text[i - 1] = '\n';
					lineWidth = width;
					++lines;
				}
				
				i = wordEnd + 1;
			}
		}
		
		return lines;
	}
	
	private int charAdvance(int ch)
	{
		int width = 0;
		
		if (ch > 32)
		{
			final int code = charLookup[ch] & 0xFF;
			final int glyph = (charTable[code << 2] & 0xFF);
			width += (glyphWidth[glyph] & 0xFF) - charTable[(code << 2) + 1] + charTable[1];
		}
		else if (ch == 32)
		{
			width += (glyphWidth[0] & 0xFF) + charTable[1];
		}
		
		return width;
	}
	
	/** Measures the width in pixels of the word bounded by <code>start</code> and <code>end</code>. */
	private int measureWord(byte[] text, int start, int end)
	{
		final int savedClipStart = clipStart;
		final int savedClipEnd = clipEnd;
		
		final int savedMaxWidth = maxLineWidth;
		// end is inclusive here while clipEnd is exclusive. The static clip and maxLineWidth are
		// saved because setClip and layoutText overwrite them.
		setClip(start, end + 1);
		layoutText(text, true);
		final int width = maxLineWidth;
		
		clipStart = savedClipStart;
		clipEnd = savedClipEnd;
		maxLineWidth = savedMaxWidth;
		
		// Adds back the spacing that layoutText removed, so each word keeps its full advance.
		return width + charTable[1];
	}
	
	/** Replaces each LF in text with a space. */
	private static void replaceNewlines(byte[] text)
	{
		for (int i = 0; i < text.length; ++i)
		{
			// Only LF (10) is replaced; CR (13) bytes stay and still count as line breaks.
			if (text[i] == 10)
				text[i] = ' ';
		}
	}
	
	public final void applyStyleCode(byte code)
	{
		if (code >= '0' && code <= '9')
		{
			// Digits select a palette, clamped to the last one: '7' with 3 palettes selects 2,
			// which is passed as 8.
			code -= '0';
			
			if (code < paletteCount)
				GameCanvas.setSpritePalette(this, code << 2);
			else
				GameCanvas.setSpritePalette(this, (paletteCount - 1) << 2);
		}
		else if (code == 'H' || code == 'h' || code == 'U' || code == 'u')
		{
			// Uppercase turns underlining on, lowercase turns it off.
			underlined = code == 'H' || code == 'U';
		}
	}
}
