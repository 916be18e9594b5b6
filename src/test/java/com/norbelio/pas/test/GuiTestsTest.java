/*
 * Drives the GuiTests MIDlet through Phone, with one MIDlet started in start and shared by every
 * test. Each test waits for the "Test Components" list, picks a row, checks the screen that row
 * opens, and goes back to the list with that screen's command. Each test therefore needs the
 * MIDlet still running. zzExitEndsTheMidlet is the one test that ends it.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class GuiTestsTest {
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		// A null JAD gives the MIDlet no application properties.
		phone = Phone.start("com.norbelio.pas.test.GuiTests", null);
	}

	private List menu() {
		// This waits up to ten seconds for the title and fails with the screen shown at that
		// moment.
		return (List) phone.waitForTitle("Test Components");
	}

	@Test
	public void textBoxTakesTextAndBackReturns() throws Exception {
		menu();
		// select sets the row and fires List.SELECT_COMMAND on the list's own listener, as the
		// select key would.
		phone.select(0);
		TextBox box = (TextBox) phone.waitForTitle("Enter Some Text:");
		// The equality below holds only if the box starts empty.
		box.insert("hello", 0);
		assertEquals("hello", box.getString());
		phone.command("Back");
		menu();
	}

	@Test
	public void listMarksItemsAndBackReturns() throws Exception {
		menu();
		phone.select(1);
		List items = (List) phone.waitForTitle("Choose Items");
		items.setSelectedIndex(0, true);
		items.setSelectedIndex(2, true);
		// getSelectedFlags needs an array at least as long as the list, so this also holds the
		// list to at most three rows.
		boolean[] marks = new boolean[3];
		assertEquals(2, items.getSelectedFlags(marks));
		phone.command("Back");
		menu();
	}

	@Test
	public void alertShowsErrorThenMenu() throws Exception {
		menu();
		phone.select(2);
		Alert alert = (Alert) phone.waitForTitle("sound Alert");
		assertEquals(AlertType.ERROR, alert.getType());
		assertEquals("** ERROR **", alert.getString());
		phone.command("OK");
		menu();
	}

	@Test
	public void dateFormShowsToday() throws Exception {
		menu();
		// The time is taken before the form opens, so the field's date may only be later, by up to
		// 60000 ms.
		long before = System.currentTimeMillis();
		phone.select(3);
		Form form = (Form) phone.waitForTitle("Today's date");
		DateField field = (DateField) form.get(0);
		assertTrue(Math.abs(field.getDate().getTime() - before) < 60000);
		phone.command("Back");
		menu();
	}

	@Test
	public void formHoldsGaugeAndTextField() throws Exception {
		menu();
		phone.select(4);
		Form form = (Form) phone.waitForTitle("Form for Stuff");
		assertEquals(9, ((Gauge) form.get(0)).getValue());
		assertEquals("abc", ((TextField) form.get(1)).getString());
		phone.command("Back");
		menu();
	}

	@Test
	public void pauseThenResumeKeepsTheMenuAndForm() throws Exception {
		menu();
		// Pause and resume go straight through MicroEmulator's MIDletAccess. After the resume, the
		// menu and the form's two items must still be there.
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		access.startApp();
		menu();
		phone.select(4);
		assertEquals(2, ((Form) phone.waitForTitle("Form for Stuff")).size());
		phone.command("Back");
		menu();
	}

	@Test
	public void zzExitEndsTheMidlet() throws Exception {
		menu();
		phone.command("Exit");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Ending the MIDlet either changes the bridge's current MIDlet or removes its
				// access. The test waits up to 5000 ms for one of these.
				return org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet
						|| org.microemu.MIDletBridge.getMIDletAccess(phone.midlet) == null;
			}
		}, 5000);
	}
}
