/*
 * Walker is a sprite driven each frame by GameScreen.move. It steps 3 px sideways or 2 px
 * vertically, cycles walk frames from the path table, undoes moves onto blocked spots, and
 * publishes its position and facing to GameScreen statics. When onCollide finds a matching type 8
 * tile entry it sets pendingTurn, which the next nextFrame call consumes by pushing the walker
 * back and setting GameScreen.vibrating.
 */
package cat.game;

import javax.microedition.lcdui.Graphics;

import cat.screen.BaseScreen;

public class Walker extends Sprite {
	private static short[] defaultRect = { 0, 0, 24, 29 };
	private static short[] leftRect = { 479, 0, 21, 7 };
	private static short[] rightRect = { 479, 7, 21, 7 };

	private int dir;// right:0, left:1, down:2, up:3;
	private short[] offsets = { 1, 10, 12, 15 };
	private int[] xOffsets = { 2, 0, 1, 1 };
	private int lastAction = 1000;
	private boolean pendingTurn = false;
	private byte[][] path = {
			// right, left, down, up
			{ 0, 1, 2, 3, 4, 5 }, { 11, 10, 9, 8, 7, 6 }, { 13, 12, 14, 12 },
			{ 16, 15, 17, 15 } };
	private int pathIndex;

	public Walker(byte id, byte frameCount, byte animState, byte frameDelay, int posX,
			int posY, TileMap level, short dir) {
		super(id, frameCount, animState, frameDelay, posX, posY, defaultRect, level,
				(byte) 1);
		this.dir = dir;

		movable = true;
	}

	public void nextFrame() {
		GameScreen.backLocked = false;

		int oX = posX;
		int oY = posY;

		// While an action runs, the superclass animates and moves the sprite. Facing is then read
		// back from GameScreen.facing instead of being written, and backLocked stays true only on
		// this path.
		if (hasActiveAction()) {
			super.nextFrame();
			GameScreen.walkerX = posX;
			GameScreen.walkerY = posY;
			dir = GameScreen.facing;
			GameScreen.backLocked = true;
			return;
		}

		int action = GameScreen.move;

		// Reset pathIndex if the action changed
		if (lastAction != action) {
			pathIndex = 0;
		}

		// move 0:stand; 1:left; 2:right; 3:up; 4:down;
		if (action == 0) {
			// Standing frame comes from offsets by facing, e.g. dir 1 (left) shows frame 10.
			this.frame = (byte) offsets[dir];
			pathIndex = 0;
		} else if (action == 1) {
			// move left
			dir = 1;
			this.posX -= 3;
			this.frame = path[dir][pathIndex++];
			// Horizontal paths hold six frames, so the index wraps after 5; e.g. pathIndex 5 shows
			// path[1][5]=6, then becomes 0. Vertical paths hold four and wrap after 3.
			if (pathIndex > 5) {
				pathIndex = 0;
			}
		} else if (action == 2) {
			// move right
			dir = 0;
			this.posX += 3;
			this.frame = path[dir][pathIndex++];
			if (pathIndex > 5) {
				pathIndex = 0;
			}
		} else if (action == 3) {
			// move up
			dir = 3;
			this.posY -= 2;
			this.frame = path[dir][pathIndex++];
			if (pathIndex > 3) {
				pathIndex = 0;
			}
		} else if (action == 4) {
			// move down
			dir = 2;
			this.posY += 2;
			this.frame = path[dir][pathIndex++];
			if (pathIndex > 3) {
				pathIndex = 0;
			}
		}

		// Both axes are restored, so a blocked step is dropped entirely rather than slid along.
		if (this.isBlocked(posX, posY)) {
			posX = oX;
			posY = oY;
		}

		// A pending turn set by onCollide pushes the walker 3 px against its facing. It returns
		// before lastAction and the cached walker position are updated.
		if (pendingTurn) {
			if (dir == 1) {
				this.posX = oX + 3;
			} else {
				this.posX = oX - 3;
			}
			this.posY = oY;

			GameScreen.vibrating = true;
			pendingTurn = false;
			return;
		}

		lastAction = action;

		// cache control info
		GameScreen.walkerX = posX;
		GameScreen.walkerY = posY;
		GameScreen.facing = dir;
	}

	public int[] getCollisionInfo() {
		// Values in order: id, the constant 1, facing, posY, height.
		return new int[] { id, 1, dir, posY, height };
	}

	public void onCollide() {
		for (int i = 0; i < getHitBoxCount(); i++) {
			int[] rect = getHitBox(i);
			// Only hit-box ids 3 to 11 become the selected slot; with several, the last one wins.
			if (rect != null && rect[1] >= 3 && rect[1] <= 11) {
				GameScreen.selectedSlot = rect[1];
			}
		}

		short[] info;
		for (int i = 0; i < GameData.tiles.length; i++) {
			info = GameData.tiles[i];

			// type 8 entries of the current stage matching the selected slot
			// whose flag is still unset
			if (info[0] == 8 && info[3] == GameScreen.stageId
					&& info[2] == -1
					&& info[1] == GameScreen.selectedSlot
					&& GameScreen.flags[info[4]] == 0) {
				// Any one matching entry is enough; nextFrame clears the flag.
				pendingTurn = true;
			}
		}
	}

	public void draw(Graphics g, int translateX, int translateY) {
		if (this.frame != -1) {
			if (GameScreen.musicOn) {
				// Frame 20 uses the right strip, the others the left, drawn 24 px lower and
				// shifted by xOffsets for the facing.
				if (this.frame != 20) {
					BaseScreen.drawFrameOffset(g, this.level.images[2], 0,
							translateX + this.xOffsets[this.dir], translateY
									+ 24, leftRect);
				} else {
					BaseScreen.drawFrameOffset(g, this.level.images[2], 0,
							translateX + this.xOffsets[this.dir], translateY
									+ 24, rightRect);
				}
			}

			int yOffset = 0;
			byte finalFrame = this.frame;
			// Frame 20 reuses image 19 raised 5 px.
			if (this.frame == 20) {
				finalFrame = 19;
				yOffset = -5;
			}
			BaseScreen.drawFrameOffset(g, this.level.images[2], finalFrame,
					translateX, translateY + yOffset, defaultRect);
		}
	}

	public void setDirection(int dir) {
		this.dir = dir;
	}
}
