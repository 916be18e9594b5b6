/*
 * Tests later starts, the trial page and sound, all against one phone that `start` runs through
 * the language chooser once for the whole class. `startAgain` resets the start-up state to -1,
 * clears `XMain.rMngr` and sets the canvas back to `STATE_INIT`. It then waits until `rMngr` is
 * set again, so any later wait for a state sees the new start. The tests share one record store,
 * so a record one test writes is what the next test reads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norbelio.pas.test.Phone;

/** The game after its first start: later starts, the trial page, sound. */
public class GameStartTest {

	/** The suite's app properties the game reads. */
	static final String JAD = "MIDlet-Version: 1.0.0\nPAS-Product-Id: 100\n";

	static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("unnamed.GMIDlet", JAD);
		waitForState(1);
		// Confirming with the selection left on row 0 picks "en", which a later start is expected
		// to keep.
		phone.key(-6);
		waitForState(99);
	}

	static void waitForState(final int state) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return FirstStartTest.startupState() == state;
			}
		}, 10000);
	}

	/**
	 * Runs the start-up again on the canvas, as the next start of the game does. The start-up
	 * state goes back to its first value, so a wait for it sees this start's states, not the last.
	 */
	static void startAgain() throws Exception {
		Phone.set(StartupScreen.class, "state", Integer.valueOf(-1));
		// Clearing `rMngr` lets the wait below tell that the init state has run again.
		XMain.rMngr = null;
		XMain.getInstance().setState(XMain.STATE_INIT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return XMain.rMngr != null;
			}
		}, 10000);
	}

	@Test
	public void laterStartKeepsChoiceUnlessRecordDamaged() throws Exception {
		startAgain();
		waitForState(99);
		assertEquals("en", StartupScreen.langCodes[StartupScreen.language]);

		RecordStore store = RecordStore.openRecordStore("opt", false);
		// Here 0 + 0 + 2 = 2, which differs from the check byte 7. The record is therefore taken
		// as damaged, and the next start shows the chooser (state 1) again.
		store.setRecord(1, new byte[] { 0, 0, 2, 7 }, 0, 4);
		store.closeRecordStore();
		startAgain();
		waitForState(1);
		phone.key(-6);
		waitForState(99);
	}

	@Test
	public void trialPageTakesPlaysThenOffersOnlyActivation() throws Exception {
		XMain.showBuyPage();
		Form page = (Form) phone.waitForScreen(TrialForm.class);
		assertEquals("Plays left: " + XMain.playerCount, ((StringItem) page.get(0)).getText());
		int before = XMain.playerCount;
		phone.command("Play");
		// Play takes one play, and that count is saved as the first int of record 1.
		assertEquals(before - 1, XMain.playerCount);
		RecordStore store = RecordStore.openRecordStore(XMain.SAVE_STORE, false);
		DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(before - 1, saved.readInt());
		phone.waitForScreen(Assets.class);

		// With no plays left, the page offers no Play. Activate leads to a List, and Back returns
		// to the canvas.
		XMain.playerCount = 0;
		XMain.showBuyPage();
		page = (Form) phone.waitForScreen(TrialForm.class);
		assertNull(Phone.findCommand(page, "Play"));
		phone.command("Activate");
		phone.waitForScreen(List.class);
		XMain.showBuyPage();
		phone.waitForScreen(TrialForm.class);
		phone.command("Back");
		phone.waitForScreen(Assets.class);
	}

	@Test
	public void soundReachesPlayerOnlyWhenOn() throws Exception {
		DataInputStream in = new DataInputStream(GameStartTest.class.getResourceAsStream("/snd"));
		in.readByte();
		String type = null;
		// In `/snd`, a leading byte is skipped and each entry is a UTF content type followed by an
		// int length and that many bytes. After three entries, `type` holds entry 3's type, which
		// is the type sound 3 is expected to use.
		for (int id = 1; id <= 3; id++) {
			type = in.readUTF();
			in.skipBytes(in.readInt());
		}
		in.close();

		StartupScreen.setSoundEnabled(true);
		StartupScreen.playSound(3, false);
		Player player = (Player) Phone.get(SoundPlayer.class, "player");
		assertNotNull(player);
		assertEquals(type, player.getContentType());

		StartupScreen.setSoundEnabled(false);
		// With sound off, stopping clears the player, and a new play request must not create one.
		StartupScreen.stopSound();
		StartupScreen.playSound(3, false);
		assertNull(Phone.get(SoundPlayer.class, "player"));
	}
}
