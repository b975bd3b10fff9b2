/*
 * Base canvas for the game's screens: it switches to full screen, fixes the shared screen size at
 * 128x160 and routes paint to drawContent, an empty hook here. The static draw helpers blit one
 * frame from a sprite sheet by setting the clip to the frame's on-screen rectangle and drawing the
 * whole image shifted by the frame's sheet offset, so only that part shows. A table of sound
 * players is filled by loadPlayer and driven by controlPlayer.
 */
package cat.screen;

import cat.gameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class BaseScreen extends Canvas
{
	// Tuşlar
	public static final int KEY_UP = -1; // Yukarı yön tuşu
	public static final int KEY_DOWN = -2; // Aşağı yön tuşu
	public static final int KEY_LEFT = -3; // Sol yön tuşu
	public static final int KEY_RIGHT = -4; // Sağ yön tuşu
	public static final int KEY_FIRE = -5; // Orta tuş
	public static final int KEY_SOFT_LEFT = -6; // Sol soft tuşu
	public static final int KEY_SOFT_RIGHT = -7; // Sağ soft tuşu
	/**
	 * Eight slots; loadPlayer and controlPlayer take an index from 0 to 7.
	 */
	private static Player[] players = new Player[8];

	public BaseScreen()
	{
		setFullScreenMode(true);
		// Overwrites any stored size; TileMap.computeCenter and the fill and repaint helpers read
		// these values.
		gameMIDlet.screenHeight = 160;
		gameMIDlet.screenWidth = 128;
	}

	public void paint(Graphics g)
	{
		drawContent(g);
	}

	public void drawContent(Graphics g)
	{

	}

	/**
	 * data is {srcX, srcY, width, height}. The clip shows only that rectangle of the sheet, placed
	 * at (x, y). A fillColor of -1 skips the fill.
	 */
	public static void drawFrameFilled(Graphics g, Image img, int x, int y, short[] data, int fillColor)
	{
		g.setClip(x, y, data[2], data[3]);
		if (fillColor != -1)
		{
			g.setColor(fillColor);
			g.fillRect(x, y, data[2], data[3]);
		}
		g.drawImage(img, x - data[0], y - data[1], Graphics.TOP | Graphics.LEFT);
	}

	// Frame index 100 means nothing is drawn
	public static void drawFrameOffset(Graphics g, Image img, int frameIndex, int x, int y, short[] data)
	{
		if (frameIndex == 100)
		{
			return;
		}
		g.setClip(x, y, data[2], data[3]);
		int offset = 0;
		if (frameIndex != 0)
		{
			// Frames sit side by side, one width apart: with data {20, 0, 16, 16}, frame 2 shifts
			// the sheet 32 more pixels left, showing sheet x 52 to 67.
			offset = frameIndex * data[2];
		}
		g.drawImage(img, x - data[0] - offset, y - data[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawFrame(Graphics g, Image img, int x, int y, short[] data)
	{
		g.setClip(x, y, data[2], data[3]);
		g.drawImage(img, x - data[0], y - data[1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only clipRect's x and width are used: a frame fully outside that span is skipped, and one
	 * crossing its left or right edge gets a narrowed clip. Span x 10 width 100 with a frame at x
	 * 5, width 20 clips to x 10, width 15.
	 */
	public static void drawFrameClipped(Graphics g, short[] clipRect, Image img, int x, int y, short[] data)
	{
		if (x + data[2] < clipRect[0])
		{
			return;
		}
		if (x > clipRect[0] + clipRect[2])
		{
			return;
		}
		if (x < clipRect[0])
		{
			g.setClip(clipRect[0], y, data[2] - (clipRect[0] - x), data[3]);
		}
		else if (x + data[2] > clipRect[0] + clipRect[2])
		{
			g.setClip(x, y, (clipRect[0] + clipRect[2]) - x, data[3]);
		}
		else
		{
			g.setClip(x, y, data[2], data[3]);
		}
		g.drawImage(img, x - data[0], y - data[1], Graphics.TOP | Graphics.LEFT);
	}

	public static void fillBackground(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
	}

	public static void flushCanvas(Canvas c)
	{
		c.repaint(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
		// serviceRepaints blocks until the pending paint has run.
		c.serviceRepaints();
	}

	public void loadPlayer(int index, String path, String extension)
	{
		players[index] = createPlayer(path, extension);
	}

	public void controlPlayer(int index, boolean start)
	{
		startPlayer(players[index], start);
	}

	private void startPlayer(Player player, boolean start)
	{
		if (player != null)
		{
			try
			{
				// Stops first in both cases; with start it then realizes and starts the player,
				// and media errors are ignored.
				player.stop();
				if (start)
				{
					player.realize();
					player.stop();
					player.start();
				}
			}
			catch (MediaException mediaException)
			{
			}
		}
	}

	private Player createPlayer(String file, String type)
	{
		// Stays null when the stream or player cannot be created; startPlayer does nothing for a
		// null slot.
		Player player = null;
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream(file);
			player = Manager.createPlayer(is, type);
			is = null;
		}
		catch (IOException ioe)
		{
		}
		catch (MediaException me)
		{
		}
		finally
		{
			// A stream that no player took is closed here.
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
		return player;
	}
}
