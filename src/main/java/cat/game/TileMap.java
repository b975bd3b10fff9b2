/*
 * Loads one level and runs its per-frame sprite pass. init fetches the images, sizes the view from
 * the screen, reads the tile-type table from /g.b, then reads /<level+1>.b for the map size, a
 * packed grid of 4-bit tile indices and the entity records, and turns each record into a Sprite or
 * Walker. Tile lookups go grid nibble, then tileIndexMap, then tileTypes. Each frame drawLevel
 * advances, culls, collides, depth-sorts and draws the live sprites. Through GameScreen's static
 * fields it publishes the player's index, position and camera, reads flags and resets
 * selectedSlot.
 */
package cat.game;

import cat.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	private int levelIndex;
	
	private int mapWidth;
	private int mapHeight;
	private int entityCount;
	
	private byte[][] tileGrid;
	private int[] entityData;
	private int[] tileIndexMap = new int[16];
	
	private byte[] tileTypes;
	/**
	 * One 4-byte record per entity type: [0] frame count or action id, [1] draw-order key, [2]
	 * frame delay or flag index, [3] kind.
	 */
	private byte[][] tileInfo;
	
	/**
	 * Scratch buffer shared by both loaders; readNibble reads the packed map from it, so the grid
	 * must be unpacked before the buffer is reused for entity records.
	 */
	private byte[] rawBytes;
	private Sprite[] sprites;
	
	private int[] entityX;
	private int[] entityY;
	private int[] entityRow;
	
	/**
	 * Half the screen size in pixels; Sprite.isInView adds these to the camera to get the view
	 * centre.
	 */
	public int centerX;
	public int centerY;
	
	public static final int tileCount = 10;
	public static final int tileSize = 10;
	
	private int rows;
	private int columns;
	
	/**
	 * Edges for Sprite.isBlocked: x is fixed at 176 by init, y is the map's pixel height minus 6.
	 */
	public int playerXLimit = 0;
	public int playerYLimit = 0;
	
	public Image[] images;
	
	private boolean hasSpawn = false;
	private int spawnFacing = 0;
	private int spawnX = 0;
	private int spawnY = 0;
	
	private byte[] header = new byte[]
	{
		4, 9, 5, 5, 10, 10, 6, 2, 2, 2
	};

	/**
	 * The extra values override the player spawn: the Walker's facing, x and y.
	 */
	public TileMap(int levelIndex, int facing, int x, int y)
	{
		this.hasSpawn = true;
		this.spawnFacing = facing;
		this.spawnX = x;
		this.spawnY = y;
		init(levelIndex);
	}

	public TileMap(int levelIndex)
	{
		init(levelIndex);
	}

	
	private void init(int levelIndex)
	{
		this.levelIndex = levelIndex;
		// computeCenter must precede the arrays sized from rows and columns; loadTiles and
		// loadEntities must precede playerYLimit and createSprites, which read tileInfo,
		// mapHeight, entityCount and entityData.
		loadImages(levelIndex);
		computeCenter();
		this.entityY = new int[this.columns];
		this.entityRow = new int[this.rows];
		this.entityX = new int[this.rows];
		for (int i = 0; i < this.entityX.length; i++)
		{
			// Each slot holds its index times tileSize, e.g. 30 for slot 3.
			this.entityX[i] = (i * tileSize);
		}
		loadTiles();
		loadEntities();
		this.playerXLimit = 176;
		this.playerYLimit = ((this.mapHeight * tileSize) - 6);
		this.sprites = createSprites();
	}

	/**
	 * -1 drops all images. 100 to 102 load into an array of four and return without setting
	 * GameScreen.running. Any other index reloads slot 0 from "/<index+1>.png" and fills slots 1 to
	 * 4 only once.
	 */
	public void loadImages(int levelIndex)
	{
		if (levelIndex == -1)
		{
			this.images = null;
			System.gc();
			return;
		}
		if (levelIndex == 100)
		{
			try
			{
				if (this.images == null)
				{
					this.images = new Image[4];
				}
				this.images[3] = Image.createImage("/a.png");
				this.images[2] = Image.createImage("/c.png");
			}
			catch (Exception e) {}
			return;
		}
		if (levelIndex == 101)
		{
			try
			{
				if (this.images == null)
				{
					this.images = new Image[4];
				}
				this.images[0] = Image.createImage("/p1.png");
			}
			catch (Exception e) {}
			return;
		}
		if (levelIndex == 102)
		{
			try
			{
				if (this.images == null)
				{
					this.images = new Image[4];
				}
				this.images[0] = Image.createImage("/p2.png");
			}
			catch (Exception e) {}
			return;
		}
		try
		{
			if (this.images == null)
			{
				this.images = new Image[5];
			}
			String path = "/" + (levelIndex + 1) + ".png";
			this.images[0] = Image.createImage(path);
			if (this.images[1] == null)
			{
				this.images[1] = Image.createImage("/b2.png");
			}
			if (this.images[2] == null)
			{
				this.images[2] = Image.createImage("/h.png");
			}
			if (this.images[4] == null)
			{
				this.images[4] = Image.createImage("/b1.png");
			}
			if (this.images[3] == null)
			{
				this.images[3] = Image.createImage("/o.png");
			}
		}
		catch (Exception e) { }
		// Set even when an image failed to load, since the catch swallows the error.
		GameScreen.running = true;
	}

	private void computeCenter()
	{
		// With a 128x160 screen this gives centre (64, 80), 16 columns and 20 rows: the tiles
		// across plus a margin of four.
		this.centerX = (gameMIDlet.screenWidth / 2);
		this.centerY = (gameMIDlet.screenHeight / 2);
		this.columns = (gameMIDlet.screenWidth / tileSize + 4);
		this.rows = (gameMIDlet.screenHeight / tileSize + 4);
	}

	private boolean loadEntities()
	{
		InputStream is = null;
		boolean success = false;
		String resourcePath = "/" + (this.levelIndex + 1) + ".b";
		try
		{
			is = getClass().getResourceAsStream(resourcePath);
			if (is == null)
			{
				// A missing level file returns false with mapWidth, mapHeight and entityCount
				// still at their default 0.
				return false;
			}
			DataInputStream in = new DataInputStream(is);
			// Header: width, height and entity count as signed bytes, then 16 bytes mapping a grid
			// nibble to a tile-type index.
			byte[] data = new byte[3 + this.tileIndexMap.length];
			in.readFully(data);
			this.mapWidth = data[0];
			this.mapHeight = data[1];
			this.entityCount = data[2];
			for (int i = 0; i < this.tileIndexMap.length; i++)
			{
				this.tileIndexMap[i] = data[i + 3];
			}
			// Two cells per byte.
			this.rawBytes = new byte[this.mapWidth * this.mapHeight / 2];
			in.readFully(this.rawBytes);
			this.tileGrid = new byte[this.mapWidth][this.mapHeight];
			for (int y = 0; y < this.mapHeight; y++)
			{
				for (int x = 0; x < this.mapWidth; x++)
				{
					this.tileGrid[x][y] = readNibble(x, y);
				}
			}
			// Each entity record is 5 bytes: type, x high, x low, y high, y low; entityData keeps
			// {type, x, y} per entity.
			this.rawBytes = new byte[this.entityCount * 5];
			this.entityData = new int[this.entityCount * 3];
			in.readFully(this.rawBytes);
			int idx = 0;
			for (int e = 0; e < this.entityCount; e++)
			{
				this.entityData[(idx++)] = this.rawBytes[(e * 5 + 0)];
				int posX = this.rawBytes[(e * 5 + 2)];
				if (posX < 0)
				{
					posX = 256 + posX;
				}
				int posY = this.rawBytes[(e * 5 + 4)];
				if (posY < 0)
				{
					posY = 256 + posY;
				}
				// Low bytes are read unsigned, high bytes signed: high 1 with low -56 gives 1 *
				// 256 + 200 = 456.
				this.entityData[(idx++)] = (this.rawBytes[(e * 5 + 1)] * 256 + posX);
				this.entityData[(idx++)] = (this.rawBytes[(e * 5 + 3)] * 256 + posY);
			}
			is.close();
			this.rawBytes = null;
			success = true;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		// Any read error is swallowed and also returns false, possibly after some fields were
		// already filled.
		return success;
	}

	private boolean loadTiles()
	{
		InputStream is = null;
		boolean success = false;
		
		try
		{
			is = getClass().getResourceAsStream("/g.b");
			if (is == null)
			{
				return false;
			}
			DataInputStream in = new DataInputStream(is);
			byte[] data = new byte[2];
			in.readFully(data);
			// Header: record count, then type count; 4 bytes per record follow, then one type byte
			// per tile-type index.
			byte infoCount = data[0];
			byte typeCount = data[1];
			
			this.rawBytes = new byte[infoCount * 4];
			in.readFully(this.rawBytes);
			this.tileInfo = new byte[infoCount][4];
			int idx = 0;
			for (int i = 0; i < infoCount; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					this.tileInfo[i][j] = this.rawBytes[(idx++)];
				}
			}
			this.tileTypes = new byte[typeCount];
			in.readFully(this.tileTypes);
			idx = 0;
			for (int i = 0; i < typeCount; i++)
			{
				this.tileTypes[i] = this.tileTypes[(idx++)];
			}
			is.close();
			this.rawBytes = null;
			success = true;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		return success;
	}

	// Each byte holds two 4-bit tile indices
	private byte readNibble(int x, int y)
	{
		// Cell i = y * mapWidth + x sits in byte i / 2; an even i takes two divide-by-16 steps and
		// ends on the high nibble, an odd i one step and gets the low nibble. Byte 0xA3 (163)
		// yields 10 for an even cell and 3 for an odd one.
		int byteIdx = (y * this.mapWidth + x) / 2;
		int nibbleShift = 2 - (y * this.mapWidth + x - byteIdx * 2);
		int rawValue = this.rawBytes[byteIdx];
		if (rawValue < 0)
		{
			rawValue = 256 + rawValue;
		}
		byte value = 0;
		
		for (int step = 0; step < nibbleShift; step++)
		{
			byte high = (byte) (rawValue / 16);
			value = (byte) (rawValue - high * 16);
			rawValue = high;
		}
		
		return value;
	}

	private Sprite[] createSprites()
	{
		Sprite[] arr = new Sprite[this.entityCount];
		for (int i = 0; i < this.entityCount; i++)
		{
			int typeIdx = this.entityData[(i * 3)];
			// Kind 1 is the player, built as a Walker from the record or from the spawn override.
			if (this.tileInfo[typeIdx][3] == 1)
			{
				int x = this.entityData[(i * 3 + 1)];
				int y = this.entityData[(i * 3 + 2)];
				short facing = 3;
				if (this.hasSpawn)
				{
					x = this.spawnX;
					y = this.spawnY;
					facing = (short) this.spawnFacing;
				}
				arr[i] = new Walker((byte) (typeIdx + 1), this.tileInfo[typeIdx][0], this.tileInfo[typeIdx][1], this.tileInfo[typeIdx][2], x, y, this, facing);
				// The camera sits 50 left of and 80 above the Walker: a Walker at (100, 200) puts
				// it at (50, 120). A second kind-1 record would overwrite all of these.
				GameScreen.spriteId = (short) i;
				GameScreen.walkerX = x;
				GameScreen.walkerY = y;
				GameScreen.cameraX = GameScreen.walkerX - 50;
				GameScreen.cameraY = GameScreen.walkerY - 80;
			}
			else if ((this.tileInfo[typeIdx][3] != 3) && (this.tileInfo[typeIdx][3] != 4) && (this.tileInfo[typeIdx][3] != 5) && (this.tileInfo[typeIdx][3] != 6) && (this.tileInfo[typeIdx][3] != 7) && (this.tileInfo[typeIdx][3] != 8) && (this.tileInfo[typeIdx][3] != 9) && (this.tileInfo[typeIdx][3] != 10) && (this.tileInfo[typeIdx][3] != 11))
			{
				int xPos = this.entityData[(i * 3 + 1)];
				// In level 0, entity 8 moves 22 pixels left once GameScreen.flags[4] is non-zero.
				if ((this.levelIndex == 0) && (i == 8) && (GameScreen.flags[4] != 0))
				{
					xPos -= 22;
				}
				// The stored id ends up typeIdx - 2, the rectangle comes from
				// GameData.frameRects[typeIdx - 10], so these types need index 10 or more, and y
				// is the record's y minus 6. Kind 2 gets a frame count of 1 because its frames
				// come from an action.
				arr[i] = new Sprite((byte) (typeIdx - 1), this.tileInfo[typeIdx][3] == 2 ? (byte) 1 : this.tileInfo[typeIdx][0], this.tileInfo[typeIdx][1], this.tileInfo[typeIdx][2], xPos, this.entityData[(i * 3 + 2)] - 6, GameData.frameRects[(typeIdx - 10)], this, this.tileInfo[typeIdx][3]);
				// A [0] of 66 always gets a looping action and a frame flag from [2]; otherwise
				// only kind 2 gets the action, plus the flag only when [2] is non-zero.
				if (this.tileInfo[typeIdx][0] != 66)
				{
					if (this.tileInfo[typeIdx][3] == 2)
					{
						arr[i].setActionWithParam(this.tileInfo[typeIdx][0], -1);
						if (this.tileInfo[typeIdx][2] != 0)
						{
							arr[i].setFrameFlag(this.tileInfo[typeIdx][2]);
						}
					}
				}
				else
				{
					arr[i].setActionWithParam(this.tileInfo[typeIdx][0], -1);
					arr[i].setFrameFlag(this.tileInfo[typeIdx][2]);
				}
				if (this.tileInfo[typeIdx][3] == 12)
				{
					// Kind 12 takes its frame flag from [0] instead.
					arr[i].setFrameFlag(this.tileInfo[typeIdx][0]);
				}
			}
			else
			{
				int xPos2 = this.entityData[(i * 3 + 1)];
				// Hidden kinds 3 to 11 use a fixed 9x9 rectangle, so their size does not depend on
				// GameData.
				arr[i] = new Sprite((byte) (typeIdx + 1), this.tileInfo[typeIdx][0], this.tileInfo[typeIdx][1], this.tileInfo[typeIdx][2], xPos2, this.entityData[(i * 3 + 2)] - 6, new short[]
				{
					10, 10, 9, 9
				}, this, this.tileInfo[typeIdx][3]);
				arr[i].width = 9;
				arr[i].height = 9;
			}
		}
		return arr;
	}

	public byte getTileType(int column, int row)
	{
		// Throws for coordinates outside the grid; Sprite.tileAt catches this and returns 0.
		return this.tileTypes[this.tileIndexMap[this.tileGrid[column][row]]];
	}
	
	public void drawLevel(Graphics g, int px, int py)
	{
		try
		{
			// Fixed buffers of 30: a 31st visible sprite or collision entry throws, and the catch
			// ends the frame with the remaining sprites undrawn.
			byte[] visibleIdx = new byte[30];
			int visibleCount = 0;
			byte[] collisionIdx = new byte[30];
			int collisionCount = 0;
			// Level 2 only: sprite 1 gets key 9, drawn behind lower keys, while sprite 0's y
			// exceeds 60, and key 0, in front, otherwise.
			if (this.levelIndex == 2)
			{
				if (this.sprites[0].getPosY() > 60)
				{
					this.sprites[1].setAnimState((byte) 9);
				}
				else
				{
					this.sprites[1].setAnimState((byte) 0);
				}
			}
			for (int i = 0; i < this.sprites.length; i++)
			{
				if (!this.sprites[i].isDead())
				{
					this.sprites[i].clearHitBoxes();
					// Index 0 is left out of the automatic step; among these methods only
					// updateSprite advances it.
					if (i != 0)
					{
						this.sprites[i].nextFrame();
					}
					if (this.sprites[i].isInView(px, py))
					{
						visibleIdx[(visibleCount++)] = (byte) i;
					}
				}
			}

			for (int j = 0; j < visibleCount; j++)
			{
				for (int k = 0; k < visibleCount; k++)
				{
					// Ordered pairs are tested, so two overlapping movable sprites each record the
					// other, and a sprite is listed once per partner; onCollide below runs once
					// per overlap.
					if ((this.sprites[visibleIdx[j]].isMovable()) && (this.sprites[visibleIdx[k]].isMovable()) && (j != k) && (this.sprites[visibleIdx[j]].collidesWith(this.sprites[visibleIdx[k]])))
					{
						this.sprites[visibleIdx[j]].addHitBox(this.sprites[visibleIdx[k]].getCollisionInfo());
						collisionIdx[(collisionCount++)] = visibleIdx[j];
					}
				}
			}
			// Reset every frame before the onCollide calls, so a value from the previous frame
			// never survives them.
			GameScreen.selectedSlot = -1;
			for (int j = 0; j < collisionCount; j++)
			{
				this.sprites[collisionIdx[j]].onCollide();
			}
			for (int j = 0; j < visibleCount; j++)
			{
				// Bubble sort by getAnimState, highest first, so lower values are drawn on top.
				for (int k = visibleCount - 1; k > j; k--)
				{
					if (this.sprites[visibleIdx[(k - 1)]].getAnimState() < this.sprites[visibleIdx[k]].getAnimState())
					{
						byte temp = visibleIdx[(k - 1)];
						visibleIdx[(k - 1)] = visibleIdx[k];
						visibleIdx[k] = temp;
					}
				}
			}
			for (int j = 0; j < visibleCount; j++)
			{
				Sprite s = this.sprites[visibleIdx[j]];
				// Screen position is world position minus the camera offset (px, py).
				s.draw(g, s.getPosX() - px, s.getPosY() - py);
			}
		}
		catch (Exception ex)
		{

		}
	}

	public void updateSprite(short spriteIndex)
	{
		this.sprites[spriteIndex].nextFrame();
	}

	public void setSpriteAction(short spriteIndex, byte actionId)
	{
		this.sprites[spriteIndex].setAction(actionId);
	}

	public void setSpritePosition(short spriteIndex, int x, int y)
	{
		this.sprites[spriteIndex].setPosition(x, y);
	}
}
