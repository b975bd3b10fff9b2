/*
 * Holds one level entity's position, size and animation state, and answers the geometry questions
 * the level loop asks of it. Each tick nextFrame either steps a scripted action from
 * GameData.actionFrames, moving the sprite by that action's per-tick offsets, or cycles the plain
 * animation every frameDelay ticks. getFrameIndex then picks the frame that draw blits from
 * level.images[0]. Collision runs in stages: collidesWith tests box overlap, the level records the
 * partner's {id, kind} with addHitBox, and clearHitBoxes empties the list before the next tick.
 */
package cat.game;

import cat.screen.BaseScreen;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	public byte id;
	protected byte frameCount;
	/**
	 * Draw-order key: the level draws higher values first, so lower values end up on top.
	 */
	private byte animState;
	protected byte frameDelay;
	protected int posX;
	protected int posY;
	public int width;
	public int height;
	public int halfWidth;
	public int halfHeight;
	public boolean movable;
	protected byte frame;
	protected byte tickCount;
	public TileMap level;
	/**
	 * Six rows of six ints filled at row hitBoxCount, so a seventh box in one tick, or a row
	 * longer than six, throws ArrayIndexOutOfBoundsException.
	 */
	private int[][] hitBoxes;
	private int hitBoxCount;
	private int hitBoxStride;
	private int savedX;
	private int savedY;
	protected boolean dead;
	public int actionId;
	private int actionLength;
	private int actionTick;
	private boolean hasAction;
	/**
	 * -1 makes an action loop in nextFrame; any other value ends it after its last tick.
	 */
	private int actionParam;
	/**
	 * Index into GameScreen.flags that overrides the drawn frame, or -1 for none.
	 */
	private int frameFlag;
	private short[] frameSizes;
	private byte kind;
	private boolean visible;

	public Sprite(byte id, byte frameCount, byte animState, byte frameDelay, int posX, int posY, short[] frameSizes, TileMap level, byte kind)
	{
		this.id = 0;
		this.frameCount = 1;
		this.animState = 9;
		this.frameDelay = 1;
		this.posX = 0;
		this.posY = 0;
		this.width = 0;
		this.height = 0;
		this.halfWidth = 0;
		this.halfHeight = 0;
		this.movable = false;
		this.frame = 0;
		this.tickCount = 0;
		this.hitBoxCount = 0;
		this.hitBoxStride = 0;
		this.dead = false;
		this.actionId = -1;
		this.actionLength = -1;
		this.actionTick = 0;
		this.hasAction = false;
		this.actionParam = 0;
		this.frameFlag = -1;
		this.visible = true;

		this.hitBoxes = new int[6][6];

		// Stored one lower than passed; TileMap passes typeIdx + 1 for hidden sprites, so their id
		// equals typeIdx.
		this.id = (byte) (id - 1);
		this.frameCount = frameCount;
		this.animState = animState;
		this.frameDelay = frameDelay;
		this.posX = posX;
		this.posY = posY;
		this.frameSizes = frameSizes;
		this.kind = kind;
		this.movable = false;
		// Kinds 3 to 11 never draw, yet still take part in collision checks because they are
		// movable.
		if ((kind >= 3) && (kind <= 11))
		{
			this.visible = false;
			this.movable = true;
		}
		this.level = level;
		updateSize();
	}

	public void updateSize()
	{
		try
		{
			// A null or too-short frameSizes lands in the catch and leaves width and height
			// unchanged, 0 when called from the constructor.
			this.width = this.frameSizes[2];
			this.height = this.frameSizes[3];
		}
		catch (Exception e)
		{
		}
		this.halfWidth = (this.width / 2);
		this.halfHeight = (this.height / 2);
	}

	public int getId()
	{
		return this.id;
	}

	public int getPosX()
	{
		return this.posX;
	}

	public int getPosY()
	{
		return this.posY;
	}

	public int getHalfWidth()
	{
		return this.halfWidth;
	}

	public int getHalfHeight()
	{
		return this.halfHeight;
	}

	public byte getAnimState()
	{
		return this.animState;
	}

	public void setAnimState(byte value)
	{
		this.animState = value;
	}

	public boolean isInView(int px, int py)
	{
		// Compares the sprite centre with the view centre (camera plus half the screen). Example:
		// px 0, centerX 64, posX 120, halfWidth 10 gives |64 - 130| = 66, below 64 + 10 = 74, so x
		// is in view.
		int dx = px + this.level.centerX - (this.posX + this.halfWidth);
		if (dx < 0)
		{
			dx *= -1;
		}
		if (this.level.centerX + this.halfWidth <= dx)
		{
			return false;
		}
		int dy = py + this.level.centerY - (this.posY + this.halfHeight);
		if (dy < 0)
		{
			dy *= -1;
		}
		if (this.level.centerY + this.halfHeight <= dy)
		{
			return false;
		}
		return true;
	}

	public void nextFrame()
	{
		if (hasActiveAction())
		{
			// At the end of the clip the tick wraps to 0; a one-shot action then clears actionId
			// and keeps its last frame, while a looping one replays tick 0 in this same call.
			if (this.actionTick >= this.actionLength)
			{
				this.actionTick = 0;
				if (this.actionParam != -1)
				{
					this.actionId = -1;
					return;
				}
			}
			// Each action tick is {frame, dx, dy}; the offsets accumulate into the position, so an
			// action both animates and moves the sprite.
			this.frame = GameData.actionFrames[this.actionId][this.actionTick][0];
			this.posX += GameData.actionFrames[this.actionId][this.actionTick][1];
			this.posY += GameData.actionFrames[this.actionId][this.actionTick][2];

			this.actionTick += 1;
		}
		else
		{
			// With hasAction set and no action running, the idle animation stays on its current
			// frame.
			if (!this.hasAction)
			{
				this.tickCount = ((byte) (this.tickCount + 1));
				if (this.tickCount >= this.frameDelay)
				{
					this.frame = ((byte) (this.frame + 1));
					this.tickCount = 0;
				}
				// Checked on every tick, so a frame left beyond frameCount by an action also wraps
				// to 0.
				if (this.frame >= this.frameCount)
				{
					this.frame = 0;
				}
			}
		}
	}

	
	/**
	 * With frameFlag set, the frame comes from GameScreen.flags[frameFlag]. Kind 2 reads it raw at
	 * an action boundary. Otherwise a value of 2 or more becomes 100, which draws nothing.
	 */
	public byte getFrameIndex()
	{
		if ((2 == this.kind) && (this.frameFlag != -1) && 
				((this.actionTick >= this.actionLength) || (this.actionTick == 0)))
		{
			return GameScreen.flags[this.frameFlag];
		}
		// For kind 2 mid-action, the flag wins only while the action loops and the flag is
		// non-zero; otherwise the action's frame is drawn.
		if ((this.frameFlag != -1) && ((this.frameFlag == -1) || (2 != this.kind) || ((this.actionParam == -1) && (GameScreen.flags[this.frameFlag] != 0))))
		{
			return GameScreen.flags[this.frameFlag] < 2 ? GameScreen.flags[this.frameFlag] : (byte) 100;
		}
		return this.frame;
	}
	
	public void addHitBox(int[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			this.hitBoxes[this.hitBoxCount][i] = data[i];
		}
		this.hitBoxCount += 1;
	}

	public void clearHitBoxes()
	{
		this.hitBoxCount = 0;
	}

	/**
	 * Non-movable sprites yield null, which addHitBox cannot take, so callers check isMovable
	 * first, as drawLevel does.
	 */
	public int[] getCollisionInfo()
	{
		if (isMovable())
		{
			return new int[]
			{
				this.id, this.kind
			};
		}
		return null;
	}

	public boolean isDead()
	{
		return this.dead;
	}

	public void kill()
	{
		this.dead = true;
	}

	public boolean isMovable()
	{
		return this.movable;
	}

	public boolean collidesWith(Sprite other)
	{
		// Centre distance against the sum of half sizes on each axis; edges that only touch do not
		// collide. Half widths 5 and 5 with centres 10 apart give 10 <= 10, no hit.
		int dx = getPosX() + getHalfWidth() - (other.getPosX() + other.getHalfWidth());
		if (dx < 0)
		{
			dx *= -1;
		}
		if (getHalfWidth() + other.getHalfWidth() <= dx)
		{
			return false;
		}
		int dy = getPosY() + getHalfHeight() - (other.getPosY() + other.getHalfHeight());
		if (dy < 0)
		{
			dy *= -1;
		}
		if (getHalfHeight() + other.getHalfHeight() <= dy)
		{
			return false;
		}
		return true;
	}

	public void onCollide()
	{
	}

	public int getHitBoxCount()
	{
		return this.hitBoxCount;
	}

	public int[] getHitBox(int index)
	{
		return this.hitBoxes[index];
	}

	/**
	 * Besides keeping the position for restoreBox, this empties the hit-box list.
	 */
	public void saveBox()
	{
		this.savedX = this.posX;
		this.savedY = this.posY;
		this.hitBoxCount = 0;
	}

	public void restoreBox()
	{
		this.posX = this.savedX;
		this.posY = this.savedY;
	}

	/**
	 * Any failure, such as an index outside the grid, returns 0, which isBlocked treats as open.
	 * Division truncates toward zero, so px from -9 to 9 all map to column 0.
	 */
	public int tileAt(int px, int py)
	{
		try
		{
			int[] tileIndex = toTileCoords(px, py);
			return this.level.getTileType(tileIndex[0], tileIndex[1]);
		}
		catch (Exception e) {}
		return 0;
	}

	private int[] toTileCoords(int px, int py)
	{
		int tileX = px / TileMap.tileSize;
		int tileY = py / TileMap.tileSize;
		
		return new int[]
		{
			tileX, tileY
		};
	}

	/**
	 * Probes the corners of a 21x7 box near the sprite's feet. With height 30 it probes rows py+19
	 * and py+25. Tile type 1 blocks, as does passing playerYLimit at the bottom, x below 0, or the
	 * right edge passing level.playerXLimit.
	 */
	public boolean isBlocked(int px, int py)
	{
		int x1 = px + 1;
		int y1 = py + this.height - 6 - 5;
		int x2 = x1 + 20;
		int y2 = y1 + 6;
		
		if (tileAt(x1, y1) == 1)
		{
			return true;
		}
		
		if (tileAt(x2, y1) == 1)
		{
			return true;
		}
		
		if (tileAt(x1, y2) == 1)
		{
			return true;
		}
		
		if (tileAt(x2, y2) == 1)
		{
			return true;
		}
		
		// With mapHeight 16, playerYLimit is 154; a sprite of height 30 is blocked once py exceeds
		// 121.
		if (this.level.playerYLimit < py + this.height + 3)
		{
			return true;
		}
		
		if (px < 0)
		{
			return true;
		}
		
		return this.level.playerXLimit < px + this.width;
	}

	public void setHitBoxStride(int value)
	{
		this.hitBoxStride = value;
	}

	public void draw(Graphics g, int screenX, int screenY)
	{
		if (!this.visible)
		{
			return;
		}
		// The index shifts the frame rectangle one frame width per step across images[0].
		BaseScreen.drawFrameOffset(g, this.level.images[0], getFrameIndex(), screenX, screenY, this.frameSizes);
	}

	public void setAction(byte actionId)
	{
		this.actionId = actionId;
		// Starts a one-shot action from tick 0.
		this.actionLength = GameData.actionFrames[actionId].length;
		this.actionParam = 0;
		this.actionTick = 0;
	}

	public void setActionWithParam(byte actionId, int param)
	{
		this.actionId = actionId;
		// Unlike setAction this keeps the current actionTick, so the new action starts at the old
		// tick; param -1 makes it loop.
		this.actionLength = GameData.actionFrames[actionId].length;
		this.actionParam = param;
	}

	public boolean hasActiveAction()
	{
		if (this.actionId == -1)
		{
			return false;
		}
		return true;
	}

	public void setHasAction(boolean active)
	{
		this.hasAction = active;
	}

	public void setFrameFlag(int flag)
	{
		this.frameFlag = flag;
	}

	public void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
}
