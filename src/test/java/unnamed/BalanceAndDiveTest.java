package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.norbelio.pas.test.Phone;

/** The balance (carousel entries 2, 3) and the dive (6, 7), played from the carousel with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BalanceAndDiveTest {

	static final int OK = -6, MENU = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY_NUM0 = 48;
	/** GameScreen's states. */
	static final int INTRO = 0, MOVING = 1, AWARD = 2, FALL = 3, RESULTS = 4, GAME_OVER = 5, FINALE = 7;

	static Phone phone;
	static Assets canvas;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("unnamed.GMIDlet", GameStartTest.JAD);
		waitFor(() -> FirstStartTest.startupState() == 1);
		canvas = XMain.getInstance();
		phone.key(OK);
		waitFor(() -> canvas.state == 0 && command() != null && screen() == 1);
		key(OK);
		assertEquals(2, screen());
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) {
		waitFor(check, 10000);
	}

	static void waitFor(Check check, long ms) {
		Phone.waitFor(check::holds, ms);
	}

	static Object command() throws Exception {
		return Phone.get(canvas, "command");
	}

	static int screen() throws Exception {
		return ((Integer) Phone.get(command(), "lastState")).intValue();
	}

	/** Presses a key and waits until the canvas has handled it. */
	static void key(int code) throws Exception {
		phone.key(code);
		waitFor(() -> canvas.inputPressed == XMain.INPUT_NONE && canvas.inputReleased == XMain.INPUT_NONE);
	}

	static Object event() throws Exception {
		return Phone.get(canvas, canvas.state == 8 ? "gameScreen" : "gameScreen2");
	}

	static int get(String field) throws Exception {
		Object v = Phone.get(event(), field);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
	}

	/** The event is in state and its entry code has run (the entered state is set after it). */
	static boolean entered(int state) throws Exception {
		return (canvas.state == 8 || canvas.state == 10) && event() != null && get("state") == state
				&& get(canvas.state == 8 ? "renderState" : "prevState") == state;
	}

	static void waitForEventState(int state, long ms) throws Exception {
		waitFor(() -> entered(state), ms);
	}

	static void carouselStill() {
		waitFor(() -> !((Boolean) Phone.get(command(), "scrolling")).booleanValue()
				&& !((Boolean) Phone.get(command(), "scrollingUp")).booleanValue()
				&& !((Boolean) Phone.get(command(), "scrollingDown")).booleanValue());
	}

	/** Slides the carousel to entry and starts it through the trial page, with plays put back. */
	static void startEntry(int entry, int canvasState) throws Exception {
		ListMenu carousel = (ListMenu) Phone.get(command(), "listMenu");
		carouselStill();
		while (carousel.getSelected() != entry) {
			key(RIGHT);
			carouselStill();
		}
		XMain.playerCount = 3;
		canvas.saveGame();
		key(OK);
		phone.waitForScreen(TrialForm.class);
		phone.command("Play");
		phone.waitForScreen(Assets.class);
		assertEquals(canvasState, canvas.state);
	}

	/** Stores a records table for slot, best first, the player holding none of it. */
	static void storeTable(int slot, int[] scores) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 4; i++) {
			out.writeByte(i + 1);
			out.writeInt(scores[i]);
		}
		Phone.stored(() -> {
			RecordStore store = RecordStore.openRecordStore("summerg", false);
			store.setRecord(slot + 1, bytes.toByteArray(), 0, 20);
			store.closeRecordStore();
			return null;
		});
	}

	static int held;

	/** Keeps code held down (0: none), releasing the key held before. */
	static void hold(int code) throws Exception {
		if (held == code)
			return;
		if (held != 0)
			phone.release(held);
		held = code;
		if (code != 0)
			phone.press(code);
	}

	/**
	 * Watches the marker (the balance's, or the diver's slider on the bar): while it moves away from
	 * the centre more than 3 pixels off it, holds the key against it, until until holds. Returns the
	 * largest distance from the centre seen.
	 */
	static int steer(String towardsLeftField, Check until, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		int max = 0;
		while (!until.holds()) {
			assertTrue("timed out steering", System.currentTimeMillis() < end);
			int offset = get("offset");
			boolean towardsLeft = get(towardsLeftField) == 1;
			max = Math.max(max, Math.abs(offset));
			hold(!towardsLeft && offset > 3 ? LEFT : towardsLeft && offset < -3 ? RIGHT : 0);
			Thread.sleep(10);
		}
		hold(0);
		return max;
	}

	static int balance(Check until, long ms) throws Exception {
		return steer("movingRight", until, ms);
	}

	/** The start-signal actor slides in from the left; the event begins on its GO frame. */
	static void introThenGo(int playState) throws Exception {
		int[] minX = { Integer.MAX_VALUE };
		waitFor(() -> {
			minX[0] = Math.min(minX[0], ((Integer) Phone.get(canvas, "actorPosX")).intValue());
			// Once the state's entry code has run: the dive's sets the actor's last frame.
			return entered(playState);
		});
		assertTrue(minX[0] <= 0);
		assertEquals(XMain.width / 2, ((Integer) Phone.get(canvas, "actorPosX")).intValue());
		assertTrue(canvas.actorFrame > canvas.actorCueFrame);
	}

	static int lastPopup() throws Exception {
		int i = (get("popupIndex") + 4) % 5;
		assertTrue(((boolean[]) Phone.get(event(), "popupActive"))[i]);
		return ((int[]) Phone.get(event(), "popupValue"))[i];
	}

	/** Whether a panel's lines are all set: its text is copied in after the array is made. */
	static boolean complete(String[] lines) {
		return lines != null && lines[lines.length - 1] != null;
	}

	static String panelText() throws Exception {
		String field = canvas.state == 8 ? "panel" : "panelMessage";
		// The state is set before its entry code builds the panel and sets its text.
		waitFor(() -> Phone.get(event(), field) != null && complete((String[]) Phone.get(Phone.get(event(), field), "lines")));
		String[] lines = (String[]) Phone.get(Phone.get(event(), field), "lines");
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; i++)
			text.append(' ').append(lines[i]);
		return text.toString();
	}

	/** The four scores of a records table as stored, then how many of them the player (7) holds. */
	static int[] storedScores(int slot) throws Exception {
		int[] scores = new int[5];
		System.arraycopy(Phone.stored(() -> canvas.loadRecordScores(slot)), 0, scores, 0, 4);
		byte[] holders = Phone.stored(() -> canvas.loadRecordData(slot));
		for (int i = 0; i < 4; i++)
			if (holders[i] == 7)
				scores[4]++;
		return scores;
	}

	static boolean storedFlag(int event) throws Exception {
		return Phone.stored(() -> canvas.loadFlag(event));
	}

	/** The retry/quit menu: down moves to quit, OK leaves for the carousel. */
	static void quit() throws Exception {
		assertEquals(0, canvas.menu.getSelected());
		key(DOWN);
		assertEquals(1, canvas.menu.getSelected());
		key(OK);
		waitFor(() -> canvas.state == 11 && command() != null && screen() == 23);
	}

	/** Retry: not activated, the trial page takes a play and the round starts again. */
	static void retry(int introState) throws Exception {
		XMain.playerCount = 3;
		canvas.saveGame();
		assertEquals(0, canvas.menu.getSelected());
		key(OK);
		phone.waitForScreen(TrialForm.class);
		phone.command("Play");
		phone.waitForScreen(Assets.class);
		assertEquals(2, XMain.playerCount);
		assertEquals(introState, get("state"));
	}

	static void menuDuringPlay() throws Exception {
		key(MENU);
		waitFor(() -> canvas.state == 11 && command() != null && screen() == 23);
		assertFalse(canvas.isPlayingGame());
	}

	@Test
	public void a_balanceNormal() throws Exception {
		startEntry(2, 8);
		introThenGo(MOVING);
		assertTrue(canvas.timeLeft > 59000);

		// Cash in the gauge each time it reaches its top band, until the deadline ends the round.
		int laneA = get("laneA");
		int points = 0;
		while (true) {
			int max = balance(() -> get("state") != MOVING || get("sliderPos") >= 3 * laneA + 1, 30000);
			assertTrue(max <= get("gapWidth") / 2 + get("segWidth"));
			if (get("state") != MOVING)
				break;
			key(OK);
			assertEquals(AWARD, get("state"));
			assertEquals(0, get("sliderPos"));
			int before = canvas.score;
			balance(() -> get("state") != AWARD, 5000);
			if (get("state") != MOVING)
				break;
			int maxOffset = get("maxOffset");
			assertEquals(Assets.scale(maxOffset - Math.abs(get("offset")), 0, maxOffset, 20, 60), lastPopup());
			assertEquals(before + lastPopup(), canvas.score);
			points = canvas.score;
		}
		assertTrue(canvas.timeLeft <= 0);

		// Rank 0: the variant is unlocked, with its sign, before the rank message.
		waitForEventState(FINALE, 2000);
		assertTrue(storedFlag(1));
		waitForEventState(RESULTS, 10000);
		assertEquals(String.valueOf(points), canvas.scoreText);
		assertEquals(StartupScreen.getTableRow(4)[0] + " " + StartupScreen.getText(4), panelText());
		int[] stored = storedScores(1);
		assertEquals(points, stored[0]);
		assertEquals(140, stored[1]);
		assertEquals(1, stored[4]);

		key(OK);
		assertEquals(GAME_OVER, get("state"));
		quit();

		// The record under Records: the balance's page of the normal table.
		assertTrue(canvas.unlockB);
		key(MENU);
		assertEquals(1, screen());
		ListMenu main = (ListMenu) Phone.get(command(), "mainMenu");
		while (!main.items[main.getSelected()].equals(StartupScreen.getTableRow(1)[1]))
			key(DOWN);
		key(OK);
		key(OK);
		key(RIGHT);
		assertEquals(StartupScreen.getTableRow(8)[1], Phone.get(command(), "currentLabel"));
		assertEquals(points, ((int[]) Phone.get(command(), "itemCounts"))[0]);
		assertEquals(StartupScreen.getTableRow(6)[7], ((String[]) Phone.get(command(), "rowLabels"))[0]);
		key(MENU);
		key(MENU);
		while (main.getSelected() != 0)
			key(UP);
		key(OK);
		assertEquals(2, screen());
	}

	@Test
	public void b_balanceVariant() throws Exception {
		startEntry(3, 8);
		introThenGo(MOVING);
		long stale = canvas.timeLeft;
		int length = get("sliderLength");
		int score = 0;
		for (int round = 1; round <= 4; round++) {
			// The tick that tops the slider builds a new sequence, then sets its hint.
			Object last = Phone.get(event(), "sequence");
			balance(() -> get("sliderPos") >= length && Phone.get(event(), "sequence") != last
					&& ((String) Phone.get(event(), "sequenceHint")).length() > 0, 30000);
			assertEquals(MOVING, get("state"));
			short[] sequence = (short[]) Phone.get(event(), "sequence");
			assertEquals(round < 3 ? 1 : 2, sequence.length);
			if (round == 4) {
				// A wrong symbol is a fall, without the edge's cost.
				key(KEY_NUM0 + (sequence[0] == 1 ? 3 : 1));
				assertEquals(FALL, get("state"));
				assertEquals(score, canvas.score);
				break;
			}
			for (int i = 0; i < sequence.length; i++) {
				assertEquals(String.valueOf(sequence[i]), Phone.get(event(), "sequenceHint"));
				key(KEY_NUM0 + sequence[i]);
			}
			assertEquals(AWARD, get("state"));
			balance(() -> get("state") != AWARD, 5000);
			assertEquals(MOVING, get("state"));
			int maxOffset = get("maxOffset");
			int points = Assets.scale(maxOffset - Math.abs(get("offset")), 0, maxOffset, 5, 15) * sequence.length;
			assertEquals(points, lastPopup());
			score += points;
			assertEquals(score, canvas.score);
		}
		// No deadline runs in the variant.
		assertEquals(stale, canvas.timeLeft);

		// Below the table: the retry/quit menu at once.
		waitForEventState(GAME_OVER, 5000);
		assertArrayEquals(new int[] { 500, 350, 200, 100, 0 }, storedScores(5));
		quit();
	}

	@Test
	public void c_diveClassic() throws Exception {
		storeTable(3, new int[] { 100, 80, 60, 40 });
		startEntry(6, 10);
		introThenGo(1);

		// Run-up: the flag shows the power; jump when it shows the best.
		waitFor(() -> get("flagFrame") == 2 || get("state") != 1);
		key(OK);
		assertEquals(2, get("state"));
		assertEquals(5, get("jumpPower"));
		assertEquals(3, get("flagFrame"));

		// The fall: a press scores by the dial zone the needle is in, once a lap; the top scores most.
		waitFor(() -> get("state") == 3 && get("animFrame") == 6);
		key(OK);
		assertEquals(20, canvas.score);
		assertEquals(20, lastPopup());
		int score = 20;
		while (true) {
			waitFor(() -> get("state") != 3 || get("animFrame") == 0 && get("passes") > 0);
			if (get("state") != 3)
				break;
			key(OK);
			if (get("passes") == 0)
				score += 50;
			assertEquals(score, canvas.score);
		}
		assertTrue(score >= 70);

		// The balance on the bar: left/right turn the slider's drift.
		waitFor(() -> get("state") >= 5);
		assertEquals(5, get("state"));
		int[] turns = { 0 };
		int[] lean = { get("leaningRight") };
		steer("leaningRight", () -> {
			if (get("leaningRight") != lean[0]) {
				lean[0] = get("leaningRight");
				turns[0]++;
			}
			return get("state") != 5;
		}, 5000);
		assertTrue(turns[0] > 0);

		// The landing scores by the slider's distance from the centre.
		assertEquals(6, get("state"));
		int half = get("barMaxWidth") / 2;
		int landing = Assets.scale(half - Math.abs(get("smoothOffset")), 0, half, -50, 100);
		waitFor(() -> get("state") == 10);
		assertEquals(score + landing, canvas.score);
		assertEquals(String.valueOf(score + landing), canvas.scoreText);
		assertTrue(storedFlag(3));
		waitFor(() -> get("state") == 7);
		assertEquals(StartupScreen.getTableRow(4)[0] + " " + StartupScreen.getText(4), panelText());
		int[] stored = storedScores(3);
		assertEquals(score + landing, stored[0]);
		assertEquals(1, stored[4]);
		key(OK);
		assertEquals(8, get("state"));
		quit();
		assertTrue(canvas.unlockD);
	}

	/** The points of a press at dial position p: most at the top (0), least in the wide zone. */
	static int dialPoints(int p) {
		int fromTop = Math.min(p, 24 - p);
		return fromTop == 0 ? 50 : fromTop <= 2 ? 40 : fromTop <= 4 ? 30 : fromTop <= 7 ? 20 : 10;
	}

	@Test
	public void d_diveVariant() throws Exception {
		startEntry(7, 10);
		introThenGo(1);

		// No press in the window: past it the jump is forced, at the lowest power.
		waitFor(() -> get("state") == 2);
		assertEquals(1, get("jumpPower"));

		// Only a press inside the dial's random target scores; a miss ends the fall.
		waitFor(() -> get("state") == 3);
		waitFor(() -> get("passes") > 0 && get("animFrame") >= get("targetStart") && get("animFrame") <= get("targetEnd"));
		int points = dialPoints(get("animFrame"));
		key(OK);
		assertEquals(points, canvas.score);
		waitFor(() -> get("passes") > 0 && (get("animFrame") < get("targetStart") || get("animFrame") > get("targetEnd")));
		key(OK);
		assertEquals(points, canvas.score);
		assertEquals(1, get("missed"));

		waitFor(() -> get("state") == 8 || get("state") == 7, 20000);
		if (get("state") == 7)
			key(OK);
		assertEquals(8, get("state"));
		retry(0);
		introThenGo(1);
		menuDuringPlay();
	}

	@Test
	public void e_balanceMenuKeyEdgeAndRetry() throws Exception {
		startEntry(2, 8);
		introThenGo(MOVING);
		menuDuringPlay();

		startEntry(2, 8);
		introThenGo(MOVING);
		// Left alone, the marker drifts to the track's edge: a fall that costs 100 points.
		waitForEventState(FALL, 10000);
		// The state is set before its entry code takes the points.
		waitFor(() -> canvas.score == -100, 2000);
		assertEquals(-100, lastPopup());
		// Below the table: the retry/quit menu, and retry plays the round again.
		waitForEventState(GAME_OVER, 5000);
		assertEquals("0", canvas.scoreText);
		retry(INTRO);
		introThenGo(MOVING);
		assertEquals(0, canvas.score);
		menuDuringPlay();
	}
}
