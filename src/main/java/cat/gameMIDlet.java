package cat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the title menu once and shows whatever screen it is handed. The screen size
 * is set by the base canvas.
 */
public class gameMIDlet extends MIDlet
{
	public static int screenWidth;
	public static int screenHeight;
	private MenuScreen menu;

	protected void startApp()
	{
		if (menu == null)
		{
			menu = new MenuScreen(this);
		}
		show(menu);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void show(Displayable screen)
	{
		Display.getDisplay(this).setCurrent(screen);
	}
}
