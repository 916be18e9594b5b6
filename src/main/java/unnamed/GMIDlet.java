package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game MIDlet. The canvas (XMain.getInstance()) runs the game on its own thread; this class
 * only passes the application's life cycle on to it.
 */
public class GMIDlet extends MIDlet
{
	protected void startApp()
	{
		// The first call starts the canvas, later calls resume it.
		XMain.getInstance().start(this);
	}

	protected void pauseApp()
	{
		XMain.getInstance().pause();
	}

	/**
	 * Ends the application: the canvas's run loop stops after its current tick and then calls
	 * notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional)
	{
		XMain.getInstance().destroy();
	}
}
