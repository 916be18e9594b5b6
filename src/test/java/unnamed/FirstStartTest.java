/*
 * Drives the game's first start on a simulated phone and checks three things in order. First, the
 * splash (start-up state 0, with its background loaded) lasts at least a second before the
 * language chooser (state 1) shows. Second, the up and down keys wrap the chooser's selection over
 * its two rows. Third, confirming row 1 selects Portuguese texts and writes the options record.
 * The helpers read the start-up screen's private fields by name, and `text` reads a language
 * resource so the test can compare it with what the game returns.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.norbelio.pas.test.Phone;

/** The game's first start, with no records stored yet. */
public class FirstStartTest {

	static int startupState() throws Exception {
		return ((Integer) Phone.get(StartupScreen.class, "state")).intValue();
	}

	static int selectedRow() throws Exception {
		return ((Integer) Phone.get(StartupScreen.class, "selected")).intValue();
	}

	/** Text i of a language's text resource, as the game shows it (lower case). */
	static String text(String code, int i) throws Exception {
		DataInputStream in = new DataInputStream(FirstStartTest.class.getResourceAsStream("/text__" + code + ".txt"));
		// The leading short is skipped unused, and the texts follow as UTF strings.
		in.readShort();
		String s = null;
		// The loop reads i + 1 strings and keeps the last one, so i = 9 returns the tenth string.
		// A resource with fewer strings throws EOFException instead.
		for (int k = 0; k <= i; k++)
			s = in.readUTF();
		in.close();
		return s.toLowerCase();
	}

	@Test
	public void brandThenLanguageChooserThenChoiceSaved() throws Exception {
		final Phone phone = Phone.start("unnamed.GMIDlet", GameStartTest.JAD);

		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return startupState() == 0 && StartupScreen.background != null;
			}
		}, 10000);
		long splash = System.currentTimeMillis();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return startupState() == 1;
			}
		}, 10000);
		// The splash time is counted from when state 0 with a background was first seen.
		assertTrue(System.currentTimeMillis() - splash >= 1000);
		assertEquals(2, StartupScreen.langCount);
		assertEquals(0, selectedRow());

		// Up from the first row wraps to the last, down from the last to the first.
		phone.key(-1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return selectedRow() == 1;
			}
		}, 5000);
		phone.key(-2);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return selectedRow() == 0;
			}
		}, 5000);
		phone.key(-2);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return selectedRow() == 1;
			}
		}, 5000);

		// Key -6 confirms the selected row, which is row 1 after the moves above, and start-up
		// then ends in state 99.
		phone.key(-6);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return startupState() == 99;
			}
		}, 5000);
		assertEquals("pt", StartupScreen.langCodes[StartupScreen.language]);
		assertEquals(text("pt", 9), StartupScreen.getText(9));

		RecordStore store = RecordStore.openRecordStore("opt", false);
		byte[] options = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, options[0]);
		// The fourth byte must equal the byte-truncated sum of the first three. Byte 0 holds the
		// chosen row.
		assertEquals((byte) (options[0] + options[1] + options[2]), options[3]);
	}
}
