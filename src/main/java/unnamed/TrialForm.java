package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The trial page shown while the game is not activated: the plays left, a way to take one and
 * play, and the way to the activation menu.
 */
public final class TrialForm extends Form implements CommandListener
{
	private final ActivationClient client;
	private final Display display;
	private final Assets canvas;

	private final Command playCommand = new Command("Play", Command.OK, 1);
	private final Command activateCommand = new Command("Activate", Command.SCREEN, 2);
	private final Command backCommand = new Command("Back", Command.BACK, 3);

	public TrialForm(GMIDlet midlet, ActivationClient client, Display display, Assets canvas)
	{
		super("Trial");
		this.client = client;
		this.display = display;
		this.canvas = canvas;
		addCommand(activateCommand);
		setCommandListener(this);
	}

	/**
	 * Shows the page with playsLeft. With plays left, Play takes one; with none, only activation
	 * and Back to the game remain.
	 */
	public void showPage(int page, int playsLeft)
	{
		deleteAll();
		removeCommand(playCommand);
		removeCommand(backCommand);

		if (playsLeft > 0)
		{
			append("Plays left: " + playsLeft);
			addCommand(playCommand);
		}
		else
		{
			append("No plays left. Activate the game to play on.");
			addCommand(backCommand);
		}

		display.setCurrent(this);
	}

	public void commandAction(Command command, Displayable screen)
	{
		if (command == playCommand)
		{
			// Taking the play saves the new count.
			canvas.deductPlayerCount();
			display.setCurrent(canvas);
		}
		else if (command == activateCommand)
		{
			client.showActivationMainMenu();
		}
		else
		{
			display.setCurrent(canvas);
		}
	}
}
