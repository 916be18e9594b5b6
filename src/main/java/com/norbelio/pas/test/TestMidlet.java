/*
 * A MIDlet that drives an ActivationClient from a five-entry menu whose first entry activates or
 * deactivates according to the cached activated flag. startApp builds the menu and starts an
 * ActivationPoller, which reads the package-private running, activated and activation fields and
 * calls refreshMenuOf whenever the client's state differs from that flag. commandAction dispatches
 * on the command label, then on the selected index; destroyApp clears running to end the poller
 * loop.
 */
package com.norbelio.pas.test;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActivationClient;

public class TestMidlet extends MIDlet implements
		javax.microedition.lcdui.CommandListener {
	/**
	 * Last activation state seen; written by startApp and by the poller thread, read by
	 * refreshMenu and the first menu case.
	 */
	boolean activated;
	boolean running;

	ActivationClient activation;
	private Display display;
	private List menuList;
	private Ticker ticker;
	private Form pasForm;
	private DateField dateField = new DateField("Today's date: ",
			DateField.DATE);
	private Form dateForm = new Form("Today");
	private static Command backCommand = new Command("Back", Command.BACK, 0);
	private static Command exitCommand = new Command("Exit", Command.STOP, 2);
	private static Command mainCommand = new Command("Main", Command.SCREEN, 1);
	private static Command submitCommand = new Command("Submit", Command.OK,
			3);

	private StringItem item1 = new StringItem("test", "content", StringItem.HYPERLINK);
	private StringItem item2 = new StringItem("test2", "content2", StringItem.HYPERLINK);
	
	// Application variables
	private String currentScreen;

	/**
	 * Creating the client here means it exists before startApp wires it up and before any poller
	 * reads it.
	 */
	public TestMidlet() {
		running = true;
		activation = new ActivationClient(100);
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		// setMidlet is called before the first isActivated query, and the ticker text is chosen
		// from that answer.
		activation.setMidlet(this);
		this.activated = activation.isActivated();
		if (activated)
			ticker = new Ticker("Product was activated sucessfully");
		else
			ticker = new Ticker("Product was not activated");
		// Create the form
		pasForm = new Form("PASClient test");
		// Creates instance of display and present MIDlet
		display = Display.getDisplay(this);
		// Creates list of test items
		menuList = new List("Product", List.IMPLICIT);
		if (!activated)
			menuList.append("Activate product", null);
		else
			menuList.append("Deactivate", null);
		menuList.append("Magic key function", null);
		menuList.append("Enter activation code", null);
		menuList.append("ShowActivationMainMenu", null);
		menuList.append("Go to URL", null);
		menuList.setTicker(ticker);
		menuList.addCommand(exitCommand);
		menuList.setCommandListener(this);
		activation.setMenuList(menuList);
		// refreshMenu clears the list and appends its own entries, so the ones above are replaced
		// and the third entry becomes "Information".
		this.refreshMenu();
		// the poller rebuilds the menu when the activation state changes
		ActivationPoller ap = new ActivationPoller(this);
		ap.start();
	}

	/**
	 * Both branches rebuild the same five entries in the same order, differing only in title and
	 * first label, so the indexes in commandAction stay valid. It is also called from the poller
	 * thread through refreshMenuOf.
	 */
	private void refreshMenu() {
		if (activated) {
			menuList.deleteAll();
			menuList.setTitle("Product Activated");
			menuList.append("Deactivate", null);
			menuList.append("Magic key function", null);
			menuList.append("Information", null);
			menuList.append("ShowActivationMainMenu", null);
			menuList.append("Go to URL", null);
		} else {
			menuList.deleteAll();
			menuList.setTitle("Product Not Activated");
			menuList.append("Activate Product", null);
			menuList.append("Magic key function", null);
			menuList.append("Information", null);
			menuList.append("ShowActivationMainMenu", null);
			menuList.append("Go to URL", null);
		}
		display.setCurrent(menuList);
		this.currentScreen = "MAIN";
	}

	protected void pauseApp() {
		display = null;
		menuList = null;
		ticker = null;
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {

		// The poller checks this flag once per loop, so it stops after its current sleep, within
		// about two seconds.
		running = false;
		this.notifyDestroyed();

	}

	public void commandAction(Command c, Displayable s) {
		String label = c.getLabel();
		System.out.println(c.getLabel());
		if (label.equals("Exit")) {
			try {
				destroyApp(true);
			} catch (MIDletStateChangeException e2) {
				e2.printStackTrace();
			}
		} else if (label.equals("Back")) {
			// refreshMenu sets the screen name to "MAIN", which is not listed, so Back on the main
			// menu does nothing.
			if (currentScreen.equals("list")
					|| currentScreen.equals("input")
					|| currentScreen.equals("date")
					|| currentScreen.equals("PAS")
					|| currentScreen.equals("SMS"))
				refreshMenu();
		} else if (label.equals("Submit")) {

		} else {
			List currentScreen = (List) display.getCurrent();
			int index = currentScreen.getSelectedIndex();
			// Check which menu item was selected
			switch (index) {

			case 0: // activation
				if (activated) {// it is activated...do a deactivation...
					activation.deactivate();
				} else {
					activation.showActivationMainMenu();
					// Only the ticker is updated here; the menu itself is rebuilt by the poller
					// once it sees the changed state.
					boolean nowActivated = activation.isActivated();
					if (nowActivated)
						ticker.setString("Product was activated sucessfully");
					else
						ticker.setString("Product was not activated");
				}

				break;

			case 1: // function key test
				// create entry
				activation.addKeyEntry(10, 0);
				activation.addKeyEntry(11, 1);
				activation.addKeyEntry(12, 2);
				activation.addKeyEntry(13, 3);
				activation.addKeyEntry(14, 4);
				activation.addKeyEntry(15, 5);
				activation.addKeyEntry(16, 6);
				activation.addKeyEntry(17, 7);
				activation.addKeyEntry(18, 8);
				activation.addKeyEntry(19, 9);
				activation.addKeyEntry(20, 10);
				activation.addKeyEntry(21, 11);
				activation.addKeyEntry(22, 12);
				activation.addKeyEntry(23, 13);
				activation.addKeyEntry(24, 14);
				activation.addKeyEntry(25, 15);

				// make it function key
				activation.enterKey(12);
				activation.enterKey(11);
				activation.enterKey(11);
				activation.enterKey(11);
				activation.enterKey(10);
				activation.enterKey(12);
				activation.enterKey(11);
				activation.enterKey(20);
				activation.enterKey(21);
				activation.enterKey(22);
				activation.enterKey(23);
				activation.enterKey(24);
				activation.enterKey(25);
				break;

			case 2: // information
				activation.showInformation();

				break;

			case 3:
				activation.showActivationMainMenu();
				break;

			case 4:
				activation.goToUrl();
				break;

			}

		}
	}



	/**
	 * Static package-level route into the private refreshMenu, used by ActivationPoller.
	 */
	static void refreshMenuOf(TestMidlet o) {
		o.refreshMenu();
	}
}
