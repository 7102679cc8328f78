package unnamed;
import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels 
{
	public static Font smallFont = Font.getFont(32, 0, 8);
	public static final int charWidth;
	public static Actor player;
	public static Main midlet;
	public static int counter3;
	public static int stage;
	public static int animIndex;
	public static int fadeDirection;
	public static ObjectList actors;
	public static byte gameMode;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean useCache;
	public static short[][][] tileMap;
	public static Image[] tileImages;
	public static byte[] tilesPerRow;
	public static boolean cacheDirty;
	public static Image cacheImage;
	public static Graphics cacheGraphics;
	public static int cacheWidth;
	public static int cacheHeight;
	public static int mapCols;
	public static int tileWidth;
	public static int tileHeight;
	public static int wrapRows;
	public static int wrapCols;
	public static int dirtyLeft;
	public static int dirtyRight;
	public static int dirtyTop;
	public static int dirtyBottom;
	public static int cellSize;
	public static int cellOffset;
	public static Random random;
	public static String[] stringTable;
	public static byte[] dataBytes;
	public static int spriteCount;
	public static int shortCount;
	public static short[] levelIds;
	public static int[] spriteOffsets;
	public static Image[] animImages;
	public static AnimationData[] animations;
	public static final Object[] imageCache;
	public static Actor[] activeSprites;
	public static Actor[] pooledSprites;
	public static int activeCount;
	public static int spriteCapacity;
	public static int cameraLeft;
	public static int cameraTop;
	public static boolean paused;
	public static int baseY;
	public static ObjectList images;
	public static int mapRows;
	public static int mapWidth;
	public static int offsetY;
	public static int animationCount;
	public static int animHeaderLength;
	public static byte[] tableData;
	public static short[] spriteBoxA;
	public static short[] spriteBoxB;
	public static int blockCount;
	public static short[] blockIds;
	public static short[] blockTypes;
	public static short[][] blockParts;
	public static byte[][][] blockData;
	public static int[] animDurations;
	public static int tableSize;
	public static int pooledCount;
	public static byte[] readBuffer;
	
	private void drawMap(final Graphics g) 
	{
		if(GameCanvas.tileImages == null) 
		{
			return;
		}
		final int n = g.getClipWidth();
		final int n2 = g.getClipHeight();
		int n3 = GameCanvas.cameraLeft;
		int n4;
		if((n4 = GameCanvas.cameraTop) < 0) 
		{
			n4 = 0;
		}
		if(n3 < 0) 
		{
			n3 = 0;
		}
		// Columns come from a shift, so tileWidth must equal 1 << tileShiftX; drawTiles uses both
		// forms as well. For example, shift 4 and left 100 give columns 6 to 21. 240 by 320 is the
		// view size used throughout.
		final int n5 = n3 >> GameCanvas.tileShiftX;
		final int n6 = n3 + 240 >> GameCanvas.tileShiftX;
		// The start row divides while the end row shifts, so the two agree only when tileHeight is
		// 1 << tileShiftY. Only the end is clamped to the map; the camera clamp above keeps the
		// start at 0 or more.
		final int n7 = n4 / GameCanvas.tileHeight;
		final int n8 = n4 + 320 >> GameCanvas.tileShiftY;
		final int n9 = (n7 < 0) ? 0 : n7;
		final int n10 = (n8 >= GameCanvas.mapRows) ? (GameCanvas.mapRows - 1) : n8;
		final int n11 = (n5 < 0) ? 0 : n5;
		final int n12 = (n6 >= GameCanvas.mapCols) ? (GameCanvas.mapCols - 1) : n6;
		if(GameCanvas.useCache) 
		{
			if(GameCanvas.cacheDirty) 
			{
				// A full redraw covers the visible tile range. After that, the dirty bounds record
				// which tiles the cache holds, and later frames add only the tiles that scroll in.
				GameCanvas.dirtyLeft = n11;
				GameCanvas.dirtyRight = n12;
				GameCanvas.dirtyTop = n9;
				GameCanvas.dirtyBottom = n10;
				drawTiles(GameCanvas.cacheGraphics, GameCanvas.dirtyLeft, GameCanvas.dirtyTop, GameCanvas.dirtyRight, GameCanvas.dirtyBottom, true, 0, 0);
				GameCanvas.cacheDirty = false;
			}
			else 
			{
				// Only redraw the columns and rows that scrolled into view
				if(n11 != GameCanvas.dirtyLeft || n12 != GameCanvas.dirtyRight) 
				{
					// The view is taken to move one way per frame. A larger right column adds the
					// columns after dirtyRight; otherwise the new columns lie before dirtyLeft.
					// Columns are drawn over the new row range and rows over the new column range,
					// so a diagonal scroll is covered by both steps.
					if(n12 > GameCanvas.dirtyRight) 
					{
						drawTiles(GameCanvas.cacheGraphics, GameCanvas.dirtyRight + 1, n9, n12, n10, true, 0, 0);
					}
					else 
					{
						drawTiles(GameCanvas.cacheGraphics, n11, n9, GameCanvas.dirtyLeft - 1, n10, true, 0, 0);
					}
					GameCanvas.dirtyLeft = n11;
					GameCanvas.dirtyRight = n12;
				}
				if(n9 != GameCanvas.dirtyTop || n10 != GameCanvas.dirtyBottom) 
				{
					if(n10 > GameCanvas.dirtyBottom) 
					{
						drawTiles(GameCanvas.cacheGraphics, n11, GameCanvas.dirtyBottom + 1, n12, n10, true, 0, 0);
					}
					else 
					{
						drawTiles(GameCanvas.cacheGraphics, n11, n9, n12, GameCanvas.dirtyTop - 1, true, 0, 0);
					}
					GameCanvas.dirtyTop = n9;
					GameCanvas.dirtyBottom = n10;
				}
			}
			// The cache image wraps around, so the visible area may be split into up to four pieces
			final int n13 = n3 % GameCanvas.cacheWidth;
			final int n14 = n4 % GameCanvas.cacheHeight;
			final int n15 = (n3 + 240) % GameCanvas.cacheWidth;
			final int n16 = (n4 + 320) % GameCanvas.cacheHeight;
			// The view wraps past the cache's right edge when (left + 240) % cacheWidth is not
			// above left % cacheWidth. For example, with cacheWidth 256 and left 100, one piece
			// 156 wide is taken from cache x 100 and one piece 84 wide from cache x 0, and the
			// second is placed at screen x 156. Rows split the same way.
			if(n15 > n13) 
			{
				if(n16 > n14) 
				{
					g.drawRegion(GameCanvas.cacheImage, n13, n14, 240, 320, 0, 0, 0, 0);
				}
				else 
				{
					g.drawRegion(GameCanvas.cacheImage, n13, n14, 240, 320 - n16, 0, 0, 0, 0);
					g.drawRegion(GameCanvas.cacheImage, n13, 0, 240, n16, 0, 0, 320 - n16, 0);
				}
			}
			else if(n16 > n14) 
			{
				g.drawRegion(GameCanvas.cacheImage, n13, n14, 240 - n15, 320, 0, 0, 0, 0);
				g.drawRegion(GameCanvas.cacheImage, 0, n14, n15, 320, 0, 240 - n15, 0, 0);
			}
			else 
			{
				g.drawRegion(GameCanvas.cacheImage, n13, n14, 240 - n15, 320 - n16, 0, 0, 0, 0);
				g.drawRegion(GameCanvas.cacheImage, n13, 0, 240 - n15, n16, 0, 0, 320 - n16, 0);
				g.drawRegion(GameCanvas.cacheImage, 0, n14, n15, 320 - n16, 0, 240 - n15, 0, 0);
				g.drawRegion(GameCanvas.cacheImage, 0, 0, n15, n16, 0, 240 - n15, 320 - n16, 0);
			}
		}
		else 
		{
			drawTiles(g, n11, n9, n12, n10, false, n3, n4);
		}
		// Sets the clip back to the size read at entry, with its origin at 0,0.
		g.setClip(0, 0, n, n2);
	}
	
	// Tile values hold the tile index plus one in the low 12 bits and the transform in the high 4 bits
	private static void drawTiles(final Graphics g, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) 
	{
		// Column bounds n..n3 and row bounds n2..n4 are inclusive, and an empty range draws
		// nothing. Layer 0 is drawn before layer 1, so layer 1 covers it. A low-12-bit value of 0
		// gives index -1, and nothing is drawn on that layer. With b set, each tile goes to its
		// slot in the wrapping cache (column mod wrapCols, row mod wrapRows). Otherwise n5,n6 is
		// the camera and tiles go straight to the screen.
		if(b)
		{
			for(int i = n2; i <= n4; ++i) 
			{
				for(int j = n; j <= n3; ++j) 
				{
					short n7;
					final int n8 = ((n7 = GameCanvas.tileMap[0][i][j]) & 0xFFF) - 1;
					// The high 4 bits are passed as the drawRegion transform, so stored values
					// must be valid Sprite transform codes, 0 to 7.
					final int n9 = (n7 & 0xF000) >> 12;
					final int n10 = j % GameCanvas.wrapCols << GameCanvas.tileShiftX;
					final int n11 = i % GameCanvas.wrapRows << GameCanvas.tileShiftY;
					// This is the source position in the tileset. With 8 tiles per row, index 10
					// is column 2, row 1.
					final int n12 = n8 % GameCanvas.tilesPerRow[0] << GameCanvas.tileShiftX;
					final int n13 = n8 / GameCanvas.tilesPerRow[0] << GameCanvas.tileShiftY;
					if(n8 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[0], n12, n13, GameCanvas.tileWidth, GameCanvas.tileHeight, n9, n10, n11, 0);
					}
					short n14;
					final int n15 = ((n14 = GameCanvas.tileMap[1][i][j]) & 0xFFF) - 1;
					final int n16 = (n14 & 0xF000) >> 12;
					final int n17 = j % GameCanvas.wrapCols << GameCanvas.tileShiftX;
					final int n18 = i % GameCanvas.wrapRows << GameCanvas.tileShiftY;
					final int n19 = n15 % GameCanvas.tilesPerRow[1] << GameCanvas.tileShiftX;
					final int n20 = n15 / GameCanvas.tilesPerRow[1] << GameCanvas.tileShiftY;
					if(n15 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[1], n19, n20, GameCanvas.tileWidth, GameCanvas.tileHeight, n16, n17, n18, 0);
					}
				}
			}
		}
		else
		{
			for(int i = n2; i <= n4; ++i) 
			{
				for(int j = n; j <= n3; ++j) 
				{
					short n7;
					final int n8 = ((n7 = GameCanvas.tileMap[0][i][j]) & 0xFFF) - 1;
					final int n9 = (n7 & 0xF000) >> 12;
					final int n10 = j * GameCanvas.tileWidth - n5;
					final int n11 = i * GameCanvas.tileHeight - n6;
					final int n12 = n8 % GameCanvas.tilesPerRow[0] << GameCanvas.tileShiftX;
					final int n13 = n8 / GameCanvas.tilesPerRow[0] << GameCanvas.tileShiftY;
					if(n8 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[0], n12, n13, GameCanvas.tileWidth, GameCanvas.tileHeight, n9, n10, n11, 0);
					}
					short n14;
					final int n15 = ((n14 = GameCanvas.tileMap[1][i][j]) & 0xFFF) - 1;
					final int n16 = (n14 & 0xF000) >> 12;
					final int n17 = (j << GameCanvas.tileShiftX) - n5;
					final int n18 = (i << GameCanvas.tileShiftY) - n6;
					final int n19 = n15 % GameCanvas.tilesPerRow[1] << GameCanvas.tileShiftX;
					final int n20 = n15 / GameCanvas.tilesPerRow[1] << GameCanvas.tileShiftY;
					if(n15 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[1], n19, n20, GameCanvas.tileWidth, GameCanvas.tileHeight, n16, n17, n18, 0);
					}
				}
			}		
		}
	}
	
	// Packs the two diagonal cell coordinates of a position into one int (first one in the high 16 bits)
	private static int packCell(final int n, final int n2) 
	{
		// Both x and the cell size are halved, so the two values are (y + x/2) and (y - x/2) in
		// half-cell units, truncated toward zero. For example, shifted x 40, shifted y 60 and
		// cellSize 40 give 4 and 2, packed as 0x00040002. The low value is added rather than
		// masked, so a negative one borrows from the high half. cellSize must be at least 2.
		final int n3 = n + GameCanvas.mapWidth;
		final int n4 = n2 + (GameCanvas.offsetY + (GameCanvas.cellOffset >> 1));
		final int n5 = GameCanvas.cellSize >> 1;
		final int n6 = n3 >> 1;
		return ((n4 + n6) / n5 << 16) + (n4 - n6) / n5;
	}
	
	private static int randomRange(final int n, final int n2, final int n3) 
	{
		// Returns 0 when both bounds are 0 or less, and also for a mode outside 0 to 3. n3 - n2 is
		// the modulus, so n3 must differ from n2.
		if(n2 <= 0 & n3 <= 0) 
		{
			return 0;
		}
		int n4 = 0;
		final int n5 = n3;
		// >>> 1 clears the sign bit, so mode 0 stays in [n2, n3) and mode 1 mirrors that to (-n3,
		// -n2].
		final int n6 = GameCanvas.random.nextInt() >>> 1;
		switch(n) 
		{
			case 0: 
			{
				n4 = n6 % (n5 - n2) + n2;
				break;
			}
			case 1:
			{
				n4 = -n6 % (n5 - n2) - n2;
				break;
			}
			case 2: 
			{
				// The sign of a single draw picks the side. A negative draw gives a remainder in
				// (-(n3-n2), 0], so the result lies in (-n3, -n2]; otherwise it lies in [n2, n3).
				final int nextInt = GameCanvas.random.nextInt();
				n4 = ((nextInt < 0) ? (nextInt % (n5 - n2) - n2) : (nextInt % (n5 - n2) + n2));
				break;
			}
			case 3: 
			{
				n4 = ((GameCanvas.random.nextInt() < 0) ? (GameCanvas.random.nextInt() % (n5 - n2) - n2) : (GameCanvas.random.nextInt() % (n5 - n2) + n2));
				break;
			}
		}
		return n4;
	}
	
	public static String readString(final int n) 
	{
		// Uses the loaded table when there is one; otherwise each call reads the file up to entry
		// n. The file is an unsigned 16-bit count followed by that many UTF strings. A read
		// failure is logged and "" is returned.
		if(GameCanvas.stringTable != null) {
			return stringTable[n];
		}
		String utf = "";
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(Resources.resourcePaths[30]));
		try
		{
			dataInputStream.readUnsignedShort();
			for(int i = 0; i < n; ++i) 
			{
				dataInputStream.readUTF();
			}
			utf = dataInputStream.readUTF();
		} 
		catch(Exception ex) 
		{
			logError("s");
		}
		finally 
		{
			try 
			{
				dataInputStream.close();
				readBuffer = null;
				System.gc();
			}
			catch(IOException ex) 
			{

			}
		}
		return utf;
	}
	
	private static void loadStringTable() 
	{
		DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(Resources.resourcePaths[30]));
		try
		{
			// A failure part way through leaves the remaining entries null, and readString then
			// returns those nulls without reading the file.
			GameCanvas.stringTable = new String[dataInputStream.readUnsignedShort()];
			for(int i = 0; i < GameCanvas.stringTable.length; ++i) 
			{
				GameCanvas.stringTable[i] = dataInputStream.readUTF();
			}
		} 
		catch(Exception ex) 
		{
			logError("s");
		} 
		finally 
		{
			try 
			{
				dataInputStream.close();
				readBuffer = null;
				System.gc();
			}
			catch(IOException ex) 
			{

			}
		}
		return;
	}
	
	private static void loadScene(final int n) 
	{
		DataInputStream dataInputStream = null;
		try 
		{
			dataInputStream = openEntry(Resources.resourcePaths[3], n);
			// readFully needs exactly dataLength(n) bytes. A shorter entry throws, the error is
			// logged, and dataBytes keeps the new, partly filled array.
			GameCanvas.dataBytes = new byte[dataLength(n)];
			dataInputStream.readFully(GameCanvas.dataBytes, 0, GameCanvas.dataBytes.length);
		}
		catch(Exception ex) 
		{
			logError("scene");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					readBuffer = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
	}
	private static int parseSceneHeader() 
	{
		int n = 0;
		// Layout: a 1-byte count and that many bytes; a 2-byte count and that many 2-byte ids;
		// then a 2-byte sprite count and the sprite records. Returns the offset just past the last
		// record.
		GameCanvas.tableSize = readByteAt(GameCanvas.dataBytes, n++);
		GameCanvas.tableData = new byte[GameCanvas.tableSize];
		for(int i = 0; i < GameCanvas.tableSize; ++i) 
		{
			GameCanvas.tableData[i] = readByteAt(GameCanvas.dataBytes, n++);
		}
		GameCanvas.shortCount = readValueAt(GameCanvas.dataBytes, n, 2);
		n += 2;
		GameCanvas.levelIds = new short[GameCanvas.shortCount];
		for(int j = 0; j < GameCanvas.shortCount; ++j) 
		{
			GameCanvas.levelIds[j] = (short)readValueAt(GameCanvas.dataBytes, n, 2);
			n += 2;
		}
		GameCanvas.spriteCount = readValueAt(GameCanvas.dataBytes, n, 2);
		n += 2;
		GameCanvas.spriteOffsets = new int[GameCanvas.spriteCount];
		// Four shorts per sprite, so sprite k uses slots 4k to 4k+3.
		GameCanvas.spriteBoxA = new short[GameCanvas.spriteCount << 2];
		GameCanvas.spriteBoxB = new short[GameCanvas.spriteCount << 2];
		for(int k = 0; k < GameCanvas.spriteCount; ++k) 
		{
			GameCanvas.spriteOffsets[k] = n;
			// Each record starts with a 2-byte length of what follows its first 16 bytes. Box A is
			// the four 2-byte values at record offsets 16 to 22, and box B the four at 24 to 30.
			GameCanvas.spriteBoxA[k << 2] = (short)readValueAt(GameCanvas.dataBytes, n + 12 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 1] = (short)readValueAt(GameCanvas.dataBytes, n + 14 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 2] = (short)readValueAt(GameCanvas.dataBytes, n + 16 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 3] = (short)readValueAt(GameCanvas.dataBytes, n + 18 + 3 + 1, 2);
			GameCanvas.spriteBoxB[k << 2] = (short)readValueAt(GameCanvas.dataBytes, n + 20 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 1] = (short)readValueAt(GameCanvas.dataBytes, n + 22 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 2] = (short)readValueAt(GameCanvas.dataBytes, n + 24 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 3] = (short)readValueAt(GameCanvas.dataBytes, n + 26 + 3 + 1, 2);
			n += 16 + readValueAt(GameCanvas.dataBytes, n, 2);
		}
		GameCanvas.activeCount = GameCanvas.spriteCount;
		return n;
	}
	
	private static void clearSceneTables() 
	{
		// The player is dropped only in mode 8.
		if(GameCanvas.gameMode == 8) 
		{
			GameCanvas.player = null;
		}
		GameCanvas.tableSize = 0;
		GameCanvas.tableData = null;
		GameCanvas.spriteCount = 0;
		GameCanvas.shortCount = 0;
		GameCanvas.levelIds = null;
		GameCanvas.spriteOffsets = null;
		GameCanvas.spriteBoxA = null;
	}
	private static void clearBlocks() 
	{
		GameCanvas.blockCount = 0;
		GameCanvas.blockIds = null;
		GameCanvas.blockTypes = null;
		GameCanvas.blockParts = (short[][])null;
		GameCanvas.blockData = (byte[][][])null;
	}
	
	private static int loadBlocks(int n) 
	{
		// Layout: a count byte; then for each block a 2-byte id and a part-count byte; then for
		// each part a 2-byte value, a record-count byte and that many 10-byte records. Counts are
		// read as signed bytes, so they must stay below 128. Returns the offset after the last
		// block. With no blocks it returns n + 1, and the block arrays keep their earlier values.
		GameCanvas.blockCount = readByteAt(GameCanvas.dataBytes, n);
		if(GameCanvas.blockCount == 0) 
		{
			return n + 1;
		}
		++n;
		GameCanvas.blockIds = new short[GameCanvas.blockCount];
		GameCanvas.blockTypes = new short[GameCanvas.blockCount];
		GameCanvas.blockParts = new short[GameCanvas.blockCount][];
		GameCanvas.blockData = new byte[GameCanvas.blockCount][][];
		for(int i = 0; i < GameCanvas.blockCount; ++i) 
		{
			GameCanvas.blockIds[i] = readShortAt(GameCanvas.dataBytes, n);
			n += 2;
			final byte byteAt = readByteAt(GameCanvas.dataBytes, n);
			++n;
			GameCanvas.blockTypes[i] = byteAt;
			GameCanvas.blockParts[i] = new short[byteAt];
			GameCanvas.blockData[i] = new byte[byteAt][];
			for(int j = 0; j < byteAt; ++j) 
			{
				GameCanvas.blockParts[i][j] = readShortAt(GameCanvas.dataBytes, n);
				n += 2;
				// Each record is 10 bytes long
				GameCanvas.blockData[i][j] = new byte[readByteAt(GameCanvas.dataBytes, n) * 10];
				++n;
				readBytesAt(GameCanvas.dataBytes, n, GameCanvas.blockData[i][j]);
				n += GameCanvas.blockData[i][j].length;
			}
		}
		return n;
	}
	
	private static void clearAnimations() 
	{
		GameCanvas.animImages = null;
		GameCanvas.animations = null;
		GameCanvas.animationCount = 0;
		GameCanvas.animDurations = null;
	}
	
	private static AnimationData getAnimation(final int n) 
	{
		DataInputStream dataInputStream = null;
		// On first use the table is sized from the file's leading short. Each entry is then read
		// once and kept.
		if(GameCanvas.animations == null) 
		{
			try 
			{
				GameCanvas.animationCount = (dataInputStream = openStream(Resources.resourcePaths[0])).readShort();
				GameCanvas.animations = new AnimationData[GameCanvas.animationCount];
				GameCanvas.animDurations = new int[GameCanvas.animationCount];
			}
			catch(Exception ex) {}
			finally 
			{
				if(dataInputStream != null) 
				{
					try 
					{
						dataInputStream.close();
						readBuffer = null;
						System.gc();
						dataInputStream = null;
					}
					catch(IOException ex) {}
				}
			}
		}
		try 
		{
			if(GameCanvas.animations[n] == null) 
			{
				dataInputStream = openEntry(Resources.resourcePaths[0], n);
				dataInputStream.readUnsignedShort();
				final AnimationData animationData;
				(animationData = new AnimationData()).load(dataInputStream);
				GameCanvas.animations[n] = animationData;
				GameCanvas.animDurations[n] = animationData.version;
			}
		}
		catch(Exception ex) 
		{
			logError("anim");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					readBuffer = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
		// This is null for n when its load failed.
		return GameCanvas.animations[n];
	}
	
	private static AnimationData[] loadAnimations(final short[] array) 
	{
		DataInputStream dataInputStream = null;
		// Sorts the caller's array in place, ascending, so the entries can be read in one forward
		// pass.
		final int n = array.length - 1;
		for(int i = 0; i < array.length - 1; ++i) 
		{
			for(int j = 0; j < n - i; ++j) 
			{
				if(array[j] > array[j + 1]) 
				{
					final short n2 = array[j];
					array[j] = array[j + 1];
					array[j + 1] = n2;
				}
			}
		}
		// Number of entries to skip in the stream before each requested animation
		final int[] array2;
		(array2 = new int[array.length])[0] = array[0];
		for(int k = 0; k < array2.length - 1; ++k) 
		{
			// For example, ids 2, 5, 6 give skips 2, 2, 0. A repeated id gives -1 and is not read
			// again. The array must hold at least one id.
			array2[k + 1] = array[k + 1] - array[k] - 1;
		}
		try 
		{
			dataInputStream = openStream(Resources.resourcePaths[0]);
			if(GameCanvas.animations == null) 
			{
				GameCanvas.animationCount = dataInputStream.readShort();
				GameCanvas.animations = new AnimationData[GameCanvas.animationCount];
				GameCanvas.animDurations = new int[GameCanvas.animationCount];
				// On first use the 6-byte-per-animation header is read past, so the stream sits on
				// entry 0.
				GameCanvas.readBuffer = new byte[GameCanvas.animHeaderLength = GameCanvas.animationCount * 6];
				dataInputStream.readFully(GameCanvas.readBuffer, 0, GameCanvas.animHeaderLength);
			}
			for(int l = 0; l < array2.length; ++l) 
			{
				if(array2[l] == 0) 
				{
					if(GameCanvas.animations[array[l]] == null) 
					{
						dataInputStream.readUnsignedShort();
						final AnimationData animationData;
						(animationData = new AnimationData()).load(dataInputStream);
						GameCanvas.animations[array[l]] = animationData;
						GameCanvas.animDurations[array[l]] = animationData.version;
					}
				}
				else if(array2[l] > 0) 
				{
					for(int skipped = 0; skipped < array2[l]; ++skipped) 
					{
						// Each entry is prefixed with its unsigned 16-bit length, and that length
						// is how a whole entry is skipped.
						dataInputStream.skip(dataInputStream.readUnsignedShort());
					}
					dataInputStream.readUnsignedShort();
					final AnimationData animationData2;
					(animationData2 = new AnimationData()).load(dataInputStream);
					GameCanvas.animations[array[l]] = animationData2;
					GameCanvas.animDurations[array[l]] = animationData2.version;
				}
			}
		}
		catch(Exception ex) 
		{
			logError(String.valueOf(ex.toString()) + "anim");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					readBuffer = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
		return GameCanvas.animations;
	}
	
	private static void loadAnimImages(final int n, final boolean b) 
	{
		// animations[n] must already be loaded, as createSprite does through getAnimation. Images
		// load only when version bit 0 is clear, and each one is loaded once and shared. b chooses
		// the length-prefixed entries in /ai.bin over the per-file .dat images.
		if(GameCanvas.animImages == null) 
		{
			GameCanvas.animImages = new Image[SpriteFiles.fileNames.length];
		}
		final AnimationData animationData;
		if((((animationData = GameCanvas.animations[n]).version & 0x1) == 0x0)) 
		{
			for(int i = 0; i < animationData.tableIndices.length; ++i) 
			{
				final int n2 = animationData.tableIndices[i];
				if(GameCanvas.animImages[n2] == null) 
				{
					if(b) 
					{
						DataInputStream dataInputStream = null;
						try 
						{
							final byte[] array = new byte[(dataInputStream = openEntry("/ai.bin", n2)).readUnsignedShort()];
							dataInputStream.read(array);
							GameCanvas.animImages[n2] = Image.createImage(array, 0, array.length);
						}
						catch(Exception ex) {}
						finally 
						{
							if(dataInputStream != null) 
							{
								try 
								{
									dataInputStream.close();
									readBuffer = null;
									System.gc();
								}
								catch(IOException ex) {}
							}
						}
					}
					else 
					{
						try 
						{
							GameCanvas.animImages[n2] = loadImage(replaceSubstring("/" + SpriteFiles.fileNames[n2], ".png", ".dat"));
						}
						catch(Exception ex) 
						{
							logError("   error animation image");
						}
					}
				}
			}
			// Existing actors of this type, both active and pooled, get their frame arrays rebuilt
			// from the shared images.
			for(int j = 0; j < GameCanvas.activeCount; ++j) 
			{
				if(GameCanvas.activeSprites[j] != null && GameCanvas.activeSprites[j].animation != null && GameCanvas.activeSprites[j].typeId == n) 
				{
					GameCanvas.activeSprites[j].frameImages = new Image[animationData.tableIndices.length];
					for(int k = 0; k < animationData.tableIndices.length; ++k) 
					{
						GameCanvas.activeSprites[j].frameImages[k] = GameCanvas.animImages[animationData.tableIndices[k]];
					}
				}
			}
			for(int l = 0; l < GameCanvas.pooledCount; ++l) 
			{
				if(GameCanvas.pooledSprites[l] != null && GameCanvas.pooledSprites[l].animation != null && GameCanvas.pooledSprites[l].typeId == n) 
				{
					GameCanvas.pooledSprites[l].frameImages = new Image[animationData.tableIndices.length];
					for(int n3 = 0; n3 < animationData.tableIndices.length; ++n3) 
					{
						GameCanvas.pooledSprites[l].frameImages[n3] = GameCanvas.animImages[animationData.tableIndices[n3]];
					}
				}
			}
		}
	}
	
	private static String replaceSubstring(final String str, final String str2, final String str3) 
	{
		// Replaces every occurrence; for example, "/a.png" becomes "/a.dat".
		final ObjectList splitString = splitString(str, str2);
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < splitString.size; ++i) {
			sb.append(splitString.get(i));
			if(i != splitString.size - 1) 
			{
				sb.append(str3);
			}
		}
		return sb.toString();
	}
	
	private static ObjectList splitString(String substring, final String s) 
	{
		final ObjectList list = new ObjectList();
		String s2 = null;
		// s must not be empty: indexOf("") is 0, so the loop would never end. The result has one
		// more element than there are matches, so a trailing separator gives an empty last
		// element.
		while(substring.indexOf(s) != -1) 
		{
			s2 = substring.substring(0, substring.indexOf(s));
			substring = substring.substring(substring.indexOf(s) + s.length());
			list.add(s2);
		}
		list.add(substring);
		return list;
	}
	
	// The stored image data lacks the PNG header, which is prepended here
	private static Image loadImage(final String name2) {
		byte[] array = null;
		int n = 0;
		try 
		{
			final DataInputStream dataInputStream;
			// The file starts with a 4-byte body length, and the body is copied after the header.
			// On failure the error is logged and createImage then throws on the null or partly
			// filled array, so callers must catch.
			array = new byte[(n = (dataInputStream = new DataInputStream("".getClass().getResourceAsStream(name2))).readInt()) + GameConstants.pngHeader.length];
			for(int i = 0; i < GameConstants.pngHeader.length; ++i) 
			{
				array[i] = GameConstants.pngHeader[i];
			}
			for(int j = 0; j < n; ++j) 
			{
				array[j + GameConstants.pngHeader.length] = dataInputStream.readByte();
			}
			dataInputStream.close();
		}
		catch(Exception ex) 
		{
			logError(String.valueOf(ex.toString()) + "图片加载错误" + name2);
		}
		return Image.createImage(array, 0, array.length);
	}
	
	private static Image getSpriteImage(final int n) 
	{
		// imageCache shares its index with Resources.resourcePaths. A failed load leaves the slot
		// null and returns null.
		if(GameCanvas.imageCache[n] == null) 
		{
			try 
			{
				GameCanvas.imageCache[n] = loadImage(replaceSubstring(Resources.resourcePaths[n], ".png", ".dat"));
			}
			catch(Exception ex) 
			{
				logError("!!! " + Resources.resourcePaths[n]);
			}
		}
		return (Image)GameCanvas.imageCache[n];
	}
	
	private static void releaseImage(final Image o) 
	{
		if(o != null) 
		{
			// Clears only the first slot that holds o.
			for(int i = 0; i < GameCanvas.imageCache.length; ++i) 
			{
				if(o.equals(GameCanvas.imageCache[i])) 
				{
					GameCanvas.imageCache[i] = null;
					break;
				}
			}
		}
	}
	
	private static void releaseSpriteImage(final int n) 
	{
		GameCanvas.imageCache[n] = null;
	}
	
	private static void resetSprites() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		// Keeps the Actor objects and clears their state. activeSprites must hold spriteCapacity
		// actors, as allocSprites makes them. slot goes back to -1, the value a new actor gets.
		for(int i = 0; i < GameCanvas.spriteCapacity; ++i) 
		{
			GameCanvas.activeSprites[i].reset2();
			GameCanvas.activeSprites[i].frameImages = null;
			GameCanvas.activeSprites[i].slot = -1;
		}
	}
	
	private static void clearSpriteLists() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		GameCanvas.pooledSprites = null;
		GameCanvas.activeSprites = null;
	}
	
	private static void allocSprites() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		GameCanvas.activeSprites = new Actor[GameCanvas.spriteCapacity];
		// pooledSprites starts with every entry null; only activeSprites is filled.
		GameCanvas.pooledSprites = new Actor[GameCanvas.spriteCapacity];
		for(int i = 0; i < GameCanvas.spriteCapacity; ++i) 
		{
			GameCanvas.activeSprites[i] = new Actor();
			GameCanvas.activeSprites[i].slot = -1;
		}
	}
	
	private static Actor createSprite(final int n, final int n2, final boolean b) 
	{
		// Loads the animation and its frame images, from the .dat files, before the actor is
		// built.
		getAnimation(n);
		loadAnimImages(n, false);
		final Actor actor;
		(actor = new Actor()).init(0, n, n2);
		actor.loadStats();
		GameCanvas.actors.add(actor);
		return actor;
	}
}
