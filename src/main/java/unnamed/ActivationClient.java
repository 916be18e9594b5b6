package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Product activation. An activation code, typed in the activation menu's text box or spelled out
 * by key entries, is posted with HttpThread to the activation server at the suite's
 * PAS-Activation-URL: the product number on the first line, the code on the second. The server
 * answers ACCEPTED to activate the product; any other answer refuses the code. Only an accepted
 * code marks the product activated: it is kept in a record store of the product's own.
 */
public final class ActivationClient implements CommandListener, Runnable
{
	private static final String ACCEPTED = "ACCEPTED";

	/** A code spelled out with enterKey is sent once it has this many digits. */
	private static final int KEY_CODE_LENGTH = 13;

	private static final Command backCommand = new Command("Back", Command.BACK, 1);
	private static final Command sendCommand = new Command("Send", Command.OK, 1);

	private int product;
	private MIDlet midlet;
	private Display display;
	/**
	 * Where the activation menu's Back goes: the screen it was opened from (the menu list, the
	 * game's canvas, or the trial page, which takes its play on the way back into the game).
	 */
	private Displayable returnScreen;
	private List menu;
	private TextBox codeBox;

	/** Key code to the digit value it enters. */
	private final Hashtable keyValues = new Hashtable();
	private final StringBuffer keyCode = new StringBuffer();

	/** The code being sent, and the screen shown after the answer. */
	private String code;
	private Displayable next;

	/** The game's client: init takes the product number from PAS-Product-Id. */
	public ActivationClient()
	{
	}

	public ActivationClient(int product)
	{
		this.product = product;
	}

	public void setMidlet(MIDlet midlet)
	{
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	public void setMenuList(List menuList)
	{
		this.returnScreen = menuList;
	}

	/**
	 * The game's way in: its product number comes from the PAS-Product-Id app property, and the
	 * activation screens return to canvas. The third argument is not used.
	 */
	public void init(MIDlet midlet, Displayable canvas, Object unused)
	{
		this.setMidlet(midlet);
		this.returnScreen = canvas;
		this.product = Integer.parseInt(midlet.getAppProperty("PAS-Product-Id"));
	}

	private String storeName()
	{
		return "PAS" + this.product;
	}

	/** True once the server has accepted a code for this product (and deactivate has not run since). */
	public boolean isActivated()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(this.storeName(), false);
			boolean activated = store.getNumRecords() > 0;
			store.closeRecordStore();
			return activated;
		}
		catch ( RecordStoreException e )
		{
			return false;
		}
	}

	public void deactivate()
	{
		try
		{
			RecordStore.deleteRecordStore(this.storeName());
		}
		catch ( RecordStoreException e )
		{
		}
	}

	/** The activation menu: enter a code, information, buy; Back returns. */
	public void showActivationMainMenu()
	{
		if ( this.menu == null )
		{
			this.menu = new List("Activation", List.IMPLICIT);
			this.menu.append("Enter activation code", null);
			this.menu.append("Information", null);
			this.menu.append("Buy", null);
			this.menu.addCommand(backCommand);
			this.menu.setCommandListener(this);
			this.codeBox = new TextBox("Activation code", "", 32, TextField.ANY);
			this.codeBox.addCommand(sendCommand);
			this.codeBox.addCommand(backCommand);
			this.codeBox.setCommandListener(this);
		}
		if ( this.display.getCurrent() != null )
			this.returnScreen = this.display.getCurrent();
		this.display.setCurrent(this.menu);
	}

	public void commandAction(Command c, Displayable s)
	{
		if ( c == backCommand )
		{
			if ( s == this.codeBox )
				this.display.setCurrent(this.menu);
			else
				this.display.setCurrent(this.returnScreen);
		}
		else if ( c == sendCommand )
			this.send(this.codeBox.getString(), this.menu);
		else
		{
			switch ( this.menu.getSelectedIndex() )
			{
			case 0:
				this.codeBox.setString("");
				this.display.setCurrent(this.codeBox);
				break;
			case 1:
				this.showInformation();
				break;
			case 2:
				this.goToUrl();
				break;
			}
		}
	}

	/** Maps a key to the digit value (0 to 15) that enterKey adds for it. */
	public void addKeyEntry(int key, int value)
	{
		this.keyValues.put(new Integer(key), new Integer(value));
	}

	/**
	 * Adds the key's value to the key code as a hex digit; keys without an entry add nothing. The
	 * code is sent once it has KEY_CODE_LENGTH digits, and the next key starts a new one.
	 */
	public void enterKey(int key)
	{
		Integer value = (Integer)this.keyValues.get(new Integer(key));
		if ( value == null )
			return;
		this.keyCode.append(Integer.toString(value.intValue(), 16).toUpperCase());
		if ( this.keyCode.length() == KEY_CODE_LENGTH )
		{
			String entered = this.keyCode.toString();
			this.keyCode.setLength(0);
			this.send(entered, this.display.getCurrent());
		}
	}

	/** Shows the product number and whether it is activated, over the current screen. */
	public void showInformation()
	{
		this.showAlert("Information", "Product number: " + this.product + "\n"
				+ ( this.isActivated() ? "Activated" : "Not activated" ), AlertType.INFO,
				this.display.getCurrent());
	}

	/** Asks the platform to open the buy page, the PAS-Buy-URL app property. */
	public void goToUrl()
	{
		try
		{
			this.midlet.platformRequest(this.midlet.getAppProperty("PAS-Buy-URL"));
		}
		catch ( ConnectionNotFoundException e )
		{
			this.showAlert("Buy", "The buy page could not be opened.", AlertType.ERROR,
					this.display.getCurrent());
		}
	}

	private void send(String code, Displayable next)
	{
		this.code = code;
		this.next = next;
		Form wait = new Form("Please wait");
		wait.append("Sending the code to the activation server...");
		this.display.setCurrent(wait);
		new Thread(this).start();
	}

	/** Posts the code and shows the server's answer. */
	public void run()
	{
		HttpThread http = new HttpThread();
		http.url = this.midlet.getAppProperty("PAS-Activation-URL");
		http.setConnectionType(HttpThread.TYPE_POST);
		http.addData(this.product + "\n" + this.code + "\n");
		http.send();
		while ( !http.isTransSucceed() && http.getError() == HttpThread.ERROR_NONE )
		{
			try
			{
				Thread.sleep(100);
			}
			catch ( InterruptedException e )
			{
			}
		}
		http.terminate();
		if ( !http.isTransSucceed() )
			this.showAlert("Activation failed", "The activation server could not be reached. "
					+ "The product is not activated.", AlertType.ERROR, this.next);
		else if ( http.getString().trim().equals(ACCEPTED) )
		{
			this.store(this.code);
			this.showAlert("Product activated", "The product is activated.",
					AlertType.CONFIRMATION, this.next);
		}
		else
			this.showAlert("Activation refused", "The activation server refused the code. "
					+ "The product is not activated.", AlertType.ERROR, this.next);
	}

	/** Keeps the accepted code. */
	private void store(String code)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(this.storeName(), true);
			byte[] data = code.getBytes();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
			e.printStackTrace();
		}
	}

	private void showAlert(String title, String text, AlertType type, Displayable next)
	{
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(Alert.FOREVER);
		this.display.setCurrent(alert, next);
	}
}
