package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import com.norbelio.pas.test.Phone;

/** The game's menu, played with the keys from the main menu; the link and exit tests end the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static final String JAD = GameStartTest.JAD + "Portal-URL: http://localhost:18080/buy\n";
	static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** Command's screens (its lastState, set once a screen is built). */
	static final int MAIN = 1, CAROUSEL = 2, RECORDS_PAGE = 8, RECORDS = 21, OPTIONS = 5, HELP = 9, ABOUT = 7, EXIT = 10, LINK = 99;

	static Phone phone;
	static Assets canvas;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("unnamed.GMIDlet", JAD);
		// The language chooser shows while no choice is stored. The MIDlet makes the canvas first.
		waitFor(() -> FirstStartTest.startupState() == 1 || FirstStartTest.startupState() == 99);
		canvas = XMain.getInstance();
		if (FirstStartTest.startupState() == 1)
			phone.key(OK);
		waitFor(() -> canvas.state == 0 && Phone.get(canvas, "command") != null && screen() == MAIN);
	}

	static void waitFor(Phone.Condition condition) {
		Phone.waitFor(condition, 10000);
	}

	static Object command() throws Exception {
		return Phone.get(canvas, "command");
	}

	static Object get(String field) throws Exception {
		return Phone.get(command(), field);
	}

	static int screen() throws Exception {
		return ((Integer) get("lastState")).intValue();
	}

	static ListMenu list(String field) throws Exception {
		return (ListMenu) get(field);
	}

	/** Presses a key and waits until the canvas has handled it. */
	static void key(int code) throws Exception {
		phone.key(code);
		waitFor(() -> canvas.inputPressed == XMain.INPUT_NONE && canvas.inputReleased == XMain.INPUT_NONE);
	}

	/** From the main menu, moves down to row and opens it. */
	static void open(int row, int screen) throws Exception {
		while (list("mainMenu").getSelected() != row)
			key(DOWN);
		key(OK);
		assertEquals(screen, screen());
	}

	static void backToMain() throws Exception {
		key(BACK);
		assertEquals(MAIN, screen());
	}

	static String[] table(int n) {
		return StartupScreen.getTableRow(n + 1);
	}

	/** Pixels of colour rgb on the phone's screen (the emulator's display image). */
	static int shown(int rgb) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		int n = 0;
		for (int p : ((J2SEMutableImage) display.getDisplayImage()).getData())
			if ((p & 0xFFFFFF) == rgb)
				n++;
		return n;
	}

	@Test
	public void a_mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
		ListMenu menu = list("mainMenu");
		String[] rows = table(0);
		assertEquals(6, rows.length);
		assertArrayEquals(new String[] { rows[0], StartupScreen.getText(10), rows[1], rows[2], rows[3], rows[4], rows[5] }, menu.items);
		assertEquals(table(15)[0], get("currentLabel"));
		// The canvas draws it, the selected row in red.
		waitFor(() -> shown(0xFF0000) > 0);

		key(UP);
		assertEquals(6, menu.getSelected());
		key(DOWN);
		assertEquals(0, menu.getSelected());

		int[] screens = { CAROUSEL, LINK, RECORDS, OPTIONS, HELP, ABOUT, EXIT };
		for (int row = 0; row < screens.length; row++) {
			open(row, screens[row]);
			backToMain();
		}
	}

	@Test
	public void b_optionsSwitchSoundAndLanguage() throws Exception {
		open(3, OPTIONS);
		ListMenu options = list("optionsMenu");
		assertEquals(StartupScreen.getText(9), get("currentLabel"));
		// The first start stored no sound choice: the canvas starts with sound off.
		assertFalse(canvas.getMusicOn());
		assertEquals(1, options.selected);

		// Left and right on the sound row switch it on (the menu music plays) and off.
		key(RIGHT);
		assertEquals(0, options.selected);
		assertTrue(canvas.getMusicOn());
		Player player = (Player) Phone.get(SoundPlayer.class, "player");
		assertEquals(((String[]) Phone.get(SoundPlayer.class, "types"))[1], player.getContentType());
		key(LEFT);
		assertEquals(1, options.selected);
		assertFalse(canvas.getMusicOn());
		assertNull(Phone.get(SoundPlayer.class, "player"));

		key(DOWN);
		assertEquals(2, options.selected);
		key(RIGHT);
		assertEquals("pt", StartupScreen.langCodes[StartupScreen.language]);
		assertEquals(FirstStartTest.text("pt", 9), get("currentLabel"));
		assertEquals(FirstStartTest.text("pt", 4), options.items[2]);
		assertEquals(1, storedLanguage());
		backToMain();
		assertEquals(table(0)[0], list("mainMenu").items[0]);
		assertEquals("jogar", table(0)[0]);

		open(3, OPTIONS);
		key(DOWN);
		key(LEFT);
		assertEquals("en", StartupScreen.langCodes[StartupScreen.language]);
		assertEquals(FirstStartTest.text("en", 9), get("currentLabel"));
		assertEquals(0, storedLanguage());
		backToMain();
	}

	static int storedLanguage() throws Exception {
		RecordStore store = RecordStore.openRecordStore("opt", false);
		byte[] options = store.getRecord(1);
		store.closeRecordStore();
		return options[0];
	}

	/** The names and scores of a records table as the "summerg" store holds them. */
	static Object[] storedTable(int slot) throws Exception {
		RecordStore store = RecordStore.openRecordStore("summerg", false);
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(slot + 1)));
		store.closeRecordStore();
		String[] names = new String[4];
		int[] scores = new int[4];
		for (int i = 0; i < 4; i++) {
			names[i] = table(5)[in.readByte()];
			scores[i] = in.readInt();
		}
		return new Object[] { names, scores };
	}

	static void assertPage(int slot, int event) throws Exception {
		assertEquals(RECORDS_PAGE, screen());
		assertEquals(table(7)[event], get("currentLabel"));
		Object[] stored = storedTable(slot);
		assertArrayEquals((String[]) stored[0], (String[]) get("rowLabels"));
		assertArrayEquals((int[]) stored[1], (int[]) get("itemCounts"));
	}

	@Test
	public void c_recordsShowTheStoredTablesPerEvent() throws Exception {
		// The balance table with the player's record on top.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] scores = { 999, 400, 300, 200 };
		for (int i = 0; i < 4; i++) {
			out.writeByte(i == 0 ? 7 : i);
			out.writeInt(scores[i]);
		}
		RecordStore store = RecordStore.openRecordStore("summerg", false);
		store.setRecord(2, bytes.toByteArray(), 0, 20);
		store.closeRecordStore();

		open(2, RECORDS);
		assertArrayEquals(table(8), list("subMenu").items);
		key(OK);
		assertPage(0, 0);
		key(RIGHT);
		assertPage(1, 1);
		assertEquals(table(5)[7], ((String[]) get("rowLabels"))[0]);
		assertEquals(999, ((int[]) get("itemCounts"))[0]);
		key(LEFT);
		key(LEFT);
		assertPage(3, 3);

		key(BACK);
		assertEquals(RECORDS, screen());
		key(DOWN);
		key(OK);
		assertPage(4, 0);
		key(BACK);
		backToMain();
	}

	static String dialogText() throws Exception {
		String[] lines = (String[]) Phone.get(get("dialog"), "lines");
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; i++)
			text.append(' ').append(lines[i]);
		return text.toString();
	}

	@Test
	public void d_helpPagesScrollAndTurn() throws Exception {
		open(4, HELP);
		assertEquals(table(7)[0], get("currentLabel"));
		assertEquals(table(1)[0].replace('|', ' '), dialogText());
		// Each page fits its panel, so down has nothing to scroll to.
		key(DOWN);
		assertEquals(0, Phone.get(get("dialog"), "top"));

		key(RIGHT);
		assertEquals(table(7)[1], get("currentLabel"));
		assertEquals(table(1)[1].replace('|', ' '), dialogText());
		key(LEFT);
		key(LEFT);
		assertEquals(table(7)[3], get("currentLabel"));
		assertEquals(table(1)[3].replace('|', ' '), dialogText());
		backToMain();
	}

	@Test
	public void e_aboutShowsTheVersion() throws Exception {
		open(5, ABOUT);
		assertEquals(table(0)[4], get("currentLabel"));
		assertTrue(dialogText(), dialogText().indexOf(" 1.0.0") > 0);
		backToMain();
	}

	/** Waits until the carousel has finished its slide. */
	static void carouselAt(int entry) throws Exception {
		waitFor(() -> !((Boolean) get("scrolling")).booleanValue() && !((Boolean) get("scrollingUp")).booleanValue()
				&& !((Boolean) get("scrollingDown")).booleanValue());
		assertEquals(entry, list("listMenu").getSelected());
	}

	@Test
	public void f_carouselStartsEventsThroughTheTrial() throws Exception {
		open(0, CAROUSEL);
		carouselAt(0);
		key(RIGHT);
		carouselAt(1);
		assertEquals(2 * ((Integer) get("itemWidth")).intValue(), get("scrollPosition"));
		key(LEFT);
		carouselAt(0);
		// A step the slide lands on exactly (item width 24: positions 8, 24, 48) ends it too.
		Object width = get("itemWidth");
		Phone.set(command(), "itemWidth", Integer.valueOf(24));
		key(RIGHT);
		carouselAt(1);
		assertEquals(48, get("scrollPosition"));
		key(LEFT);
		carouselAt(0);
		Phone.set(command(), "itemWidth", width);
		key(LEFT);
		carouselAt(7);
		key(RIGHT);
		carouselAt(0);

		// The hurdles' variant is locked: the trial page comes first (Command asks before it checks
		// the lock), then nothing starts.
		assertFalse(canvas.unlockA);
		key(RIGHT);
		carouselAt(1);
		key(OK);
		phone.waitForScreen(TrialForm.class);
		phone.command("Play");
		phone.waitForScreen(Assets.class);
		assertEquals(0, canvas.state);
		assertEquals(CAROUSEL, screen());
		key(LEFT);
		carouselAt(0);

		// Each start takes a play; the hurdles (canvas state 7) begin, and back is the carousel.
		while (XMain.playerCount > 0) {
			int plays = XMain.playerCount;
			key(OK);
			Form page = (Form) phone.waitForScreen(TrialForm.class);
			assertEquals("Plays left: " + plays, ((StringItem) page.get(0)).getText());
			phone.command("Play");
			phone.waitForScreen(Assets.class);
			assertEquals(plays - 1, XMain.playerCount);
			RecordStore store = RecordStore.openRecordStore(XMain.SAVE_STORE, false);
			assertEquals(plays - 1, new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
			store.closeRecordStore();
			assertEquals(7, canvas.state);
			waitFor(() -> canvas.isPlayingGame());
			key(BACK);
			waitFor(() -> canvas.state == 11 && command() != null && screen() == 23);
			carouselAt(0);
		}

		// No plays left: the activation menu, and nothing starts.
		key(OK);
		phone.waitForTitle("Activation");
		assertTrue(phone.current() instanceof List);
		assertEquals(11, canvas.state);
		phone.command("Back");
		phone.waitForScreen(Assets.class);
		backToMain();
	}

	@Test
	public void g_linkPageOpensTheLinkAndEnds() throws Exception {
		open(1, LINK);
		assertEquals(StartupScreen.getText(10), get("currentLabel"));
		assertEquals(StartupScreen.getText(11).replace('|', ' '), dialogText());
		key(OK);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		waitFor(() -> Phone.printed().indexOf("handle the following URL: http://localhost:18080/buy") >= 0);
	}

	@Test
	public void h_exitAsksThenEnds() throws Exception {
		// The game's next start, as a new run of the MIDlet (the JVM keeps the statics).
		if (MIDletBridge.getCurrentMIDlet() != phone.midlet) {
			XMain.rMngr = null;
			Phone.set(StartupScreen.class, "state", Integer.valueOf(-1));
			start();
		}
		open(6, EXIT);
		assertEquals(table(15)[1], get("currentLabel"));
		assertArrayEquals(table(14), list("exitMenu").items);
		key(OK);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
