package cat.game;

import cat.screen.BaseScreen;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints its screen every period milliseconds on one thread. stop() then start(), even from
 * inside a tick, keeps that one thread ticking.
 */
public class GameLoop implements Runnable
{
	private Canvas screen;
	private int period;
	private boolean running = false;
	private Thread thread = null;

	public GameLoop(Canvas screen, int period)
	{
		this.screen = screen;
		this.period = period;
	}

	public synchronized void start()
	{
		running = true;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop()
	{
		running = false;
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!running)
				{
					thread = null;
					return;
				}
			}
			BaseScreen.flushCanvas(screen);
			try
			{
				Thread.sleep(period);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
