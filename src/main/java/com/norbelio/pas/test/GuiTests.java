/*
 * A MIDlet offering a main list of five component tests: a text box, a multi-select list, an error
 * alert, a date form and a form with a gauge and a text field. commandAction dispatches first on
 * the command label and then on the main list's selected index. It stores the opened screen's name
 * in the currentScreen field so Back can return to the menu. Forms, fields, ticker and alert live
 * in fields and are reused, while the text box and item list are rebuilt on each selection.
 */
package com.norbelio.pas.test;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class GuiTests extends MIDlet implements CommandListener {
	private Display display;
	private List menuList, itemList;
	private TextBox textBox;
   private Ticker ticker = new Ticker("Test GUI Components");
   private Alert alert = new Alert("sound Alert");
   private DateField dateField = new DateField("Today's date: ", DateField.DATE);
   private Form  form = new Form("Form for Stuff"), dateForm = new Form("Today's date");
   private Gauge gauge = new Gauge("Progress Bar", false, 20, 9);
   /**
    * Starts as "abc" and holds at most 50 characters.
    */
   private TextField textField = new TextField("TextField Label", "abc", 50, TextField.ANY);
   
	/**
	 * Shared by every screen that uses it; commandAction matches commands by label, so renaming
	 * "Back" or "Exit" would stop them working.
	 */
	private static Command backCommand = new Command("Back", Command.BACK, 0);
	private static Command exitCommand = new Command("Exit", Command.STOP, 2);
	private static Command mainCommand = new Command("Main", Command.SCREEN, 1);

   // Application variables
	private String currentScreen;


	public GuiTests() {}/** startApp */
	public void startApp() {
		display = Display.getDisplay(this);

		// Create list of test items
		menuList = new List("Test Components", List.IMPLICIT);
		// The order of these appends sets the indexes 0 to 4 that the switch in commandAction
		// relies on.
		menuList.append("Test TextBox", null);
		menuList.append("Test List", null);
		menuList.append("Test Alert", null);
		menuList.append("Test Date", null);
		menuList.append("Test Form", null);
      
      //Set Menu for already created form to test; a resumed MIDlet's forms hold them already
      if (form.size() == 0) {
      form.append(gauge); 
      form.append(textField); 
      dateForm.append(dateField);
      }

      menuList.addCommand(exitCommand);
		menuList.setCommandListener(this);

		// Create main menu ticker to display test message
      menuList.setTicker(ticker);

		// Display main menu
		showMainMenu();
	}   
	/** pauseApp */
	public void pauseApp() {    
	}   
	/** destroyApp 
	*	
	* @param unconditional 
	*/     
   public void destroyApp(boolean unconditional) {	
		// Drops the screen references before notifyDestroyed tells the platform the MIDlet has
		// finished.
		display = null;
		itemList = null;
		menuList = null;
		textBox = null;
		ticker = null;
		form = dateForm = null;
		textBox = null;
		gauge = null;
		textField = null;
	   this.notifyDestroyed();
	}
	// Show main menu
	private void showMainMenu() {
		display.setCurrent(menuList);
		currentScreen = "Main";
	} 	
   public void commandAction(Command c, Displayable s) {
       String label = c.getLabel();
	    int index; 
	    // This local List hides the currentScreen field, so the field is reached through
	    // this.currentScreen below.
	    List currentScreen;
       
	    if (label.equals("Exit")) {destroyApp(true); } 
	    else if (label.equals("Back")) {
	  	    // Any other screen name, including "Main", leaves the display as it is.
	  	    if (this.currentScreen.equals("list") || 
	   		    this.currentScreen.equals("input") || this.currentScreen.equals("date") || 
	   		    this.currentScreen.equals("form"))showMainMenu();        
	    } 
	    else {
			// Every screen except the main menu adds only Back, so any other command comes from
			// menuList and the current displayable is that List.
			currentScreen = (List) display.getCurrent();
	      index = currentScreen.getSelectedIndex();

	      switch (index){
	   	    case 0: //user input 
                   // Holds at most 10 characters, and a fresh box is built on each selection.
                   textBox = new TextBox("Enter Some Text:", 
                                         "", 10, TextField.ANY); 
                   textBox.setTicker(new Ticker("Testing TextBox"));
						 textBox.addCommand(backCommand);
	           	    textBox.setCommandListener(this);
                   textBox.setString("");
	               display.setCurrent(textBox);
	           	    this.currentScreen = "input";
                   break;
	   	    case 1: //display items
                   itemList = new List("Choose Items", List.MULTIPLE);
						 itemList.setTicker(new Ticker("Testing List"));
						 itemList.addCommand(backCommand);
	           	    itemList.setCommandListener(this);
                   itemList.append("Item 1", null);
                   itemList.append("Item 2", null);
                   itemList.append("Item 3", null);
						 display.setCurrent(itemList);
						 this.currentScreen = "list";
                   break;                           
		      case 2:  //display Alert
                 // currentScreen is not changed here; showing an Alert with setCurrent returns the
                 // display to the previous screen once the alert is dismissed or times out.
                 alert.setType(AlertType.ERROR);
                 alert.setString("** ERROR **");
                 display.setCurrent(alert);
                 break;                               
		      case 3:  //display DateField
                 Date today = new Date();
                 dateField.setDate(today);
		           // Adding a command the screen already holds has no effect, so repeated visits
		           // do not duplicate Back.
		           dateForm.addCommand(backCommand);
	           	 dateForm.setCommandListener(this);
	              display.setCurrent(dateForm);
                 this.currentScreen = "date";
                 break;
		      case 4:  //display Form
		           form.addCommand(backCommand);
	           	 form.setCommandListener(this);
	             display.setCurrent(form);
                 this.currentScreen = "form";
                 break;
	       }
	        
	    }        
	}

}
