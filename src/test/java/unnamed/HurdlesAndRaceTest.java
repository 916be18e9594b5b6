package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.norbelio.pas.test.Phone;

/** The hurdles (canvas state 7) and the run (state 9), started from the carousel and played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HurdlesAndRaceTest {

	static final int OK = -6, MENU = -7, UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
	static final int CAROUSEL = 2;

	static Phone phone;
	static Assets canvas;

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) {
		Phone.waitFor(check::holds, 20000);
	}

	static void waitFor(Check check, long ms) {
		Phone.waitFor(check::holds, ms);
	}

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start("unnamed.GMIDlet", GameStartTest.JAD);
		waitFor(() -> FirstStartTest.startupState() == 1 || FirstStartTest.startupState() == 99);
		canvas = XMain.getInstance();
		if (FirstStartTest.startupState() == 1)
			phone.key(OK);
		waitFor(() -> canvas.state == 0 && screen() == 1);
		key(OK);
		waitFor(() -> screen() == CAROUSEL);
	}

	static Object command() throws Exception {
		return Phone.get(canvas, "command");
	}

	static int screen() throws Exception {
		Object command = command();
		return command == null ? -1 : ((Integer) Phone.get(command, "lastState")).intValue();
	}

	/** Presses a key and waits until the canvas has handled it. */
	static void key(int code) throws Exception {
		phone.key(code);
		waitFor(() -> canvas.inputPressed == XMain.INPUT_NONE && canvas.inputReleased == XMain.INPUT_NONE);
	}

	static int carouselEntry() throws Exception {
		waitFor(() -> !((Boolean) Phone.get(command(), "scrolling")).booleanValue()
				&& !((Boolean) Phone.get(command(), "scrollingUp")).booleanValue()
				&& !((Boolean) Phone.get(command(), "scrollingDown")).booleanValue());
		return ((ListMenu) Phone.get(command(), "listMenu")).getSelected();
	}

	/** Gives back the trial's plays (test only), as a new trial would have them. */
	static void refillPlays() {
		XMain.playerCount = 3;
		canvas.saveGame();
	}

	/** From the carousel: slides to the entry, OK, the trial page's Play; the event's state begins. */
	static Object startEvent(int entry, int canvasState, String field) throws Exception {
		refillPlays();
		while (carouselEntry() != entry)
			key(RIGHT);
		key(OK);
		trialPlay();
		assertEquals(canvasState, canvas.state);
		waitFor(() -> canvas.isPlayingGame());
		return Phone.get(canvas, field);
	}

	/** The trial page shows; its Play command takes a play and returns to the canvas. */
	static void trialPlay() throws Exception {
		int plays = XMain.playerCount;
		phone.waitForScreen(TrialForm.class);
		phone.command("Play");
		phone.waitForScreen(Assets.class);
		assertEquals(plays - 1, XMain.playerCount);
	}

	static int get(Object screen, String field) throws Exception {
		return ((Integer) Phone.get(screen, field)).intValue();
	}

	static boolean flag(Object screen, String field) throws Exception {
		return ((Boolean) Phone.get(screen, field)).booleanValue();
	}

	/** Waits until the screen has entered one of the states (its paint follows it then). */
	static void waitForState(Object screen, int... states) {
		String shown = screen instanceof LevelScreen ? "renderState" : "lastState";
		waitFor(() -> {
			int st = get(screen, shown);
			for (int s : states)
				if (st == s)
					return true;
			return false;
		}, 120000);
	}

	/** The text of a message panel, its lines joined by "|". */
	static String panelText(Object screen) throws Exception {
		// The state is set before its entry code builds the panel and sets its text.
		waitFor(() -> Phone.get(screen, "menuPanel") != null
				&& BalanceAndDiveTest.complete((String[]) Phone.get(Phone.get(screen, "menuPanel"), "lines")));
		String[] lines = (String[]) Phone.get(Phone.get(screen, "menuPanel"), "lines");
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; i++)
			text.append('|').append(lines[i]);
		return text.toString();
	}

	/** The retry/quit menu: quit (the second row) leaves for the carousel. */
	static void quit() throws Exception {
		assertEquals(0, canvas.menu.getSelected());
		key(DOWN);
		key(OK);
		waitFor(() -> canvas.state == 11 && screen() == 23);
	}

	/** MENU during play leaves for the carousel. */
	static void menuKey() throws Exception {
		key(MENU);
		waitFor(() -> canvas.state == 11 && screen() == 23);
	}

	/** The stored records table of a slot: scores and who holds them. */
	static void assertTop(int slot, int score) throws Exception {
		assertEquals(score, Phone.stored(() -> canvas.loadRecordScores(slot))[0]);
		assertEquals(7, Phone.stored(() -> canvas.loadRecordData(slot))[0]);
	}

	/**
	 * Runs the hurdles from GO, jumping each hurdle on the run-up's last safe frame (4: the
	 * player's top pose) once its run cycles are done; after jumps hurdles, a late press (frame 6)
	 * crashes. Returns at the results.
	 */
	static void runHurdles(Object level, int jumps) throws Exception {
		waitFor(() -> flag(level, "introDone"));
		key(FIRE);
		int jumped = 0;
		while (true) {
			int st = get(level, "state");
			if (st == 8 || st == 9 || st == 11)
				return;
			int idx = get(level, "obstacleIndex");
			int[] counts = (int[]) Phone.get(level, "obstacleCounts");
			if (st == 3 && idx < 20 && get(level, "hitCount") >= counts[idx] && !flag(level, "jumping")) {
				int frame = get(level, "frameIndex");
				if (frame == (jumped < jumps ? 4 : 6)) {
					key(FIRE);
					jumped++;
				}
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void a_hurdlesFalseStartJumpsFinishRecordUnlock() throws Exception {
		// MENU during play returns to the carousel.
		Object level = startEvent(0, 7, "levelScreen");
		menuKey();

		level = startEvent(0, 7, "levelScreen");
		int[] before = Phone.stored(() -> canvas.loadRecordScores(0));
		// A press before GO: the run-up, then the false-start sign; OK retries.
		assertFalse(flag(level, "introDone"));
		key(FIRE);
		waitForState(level, 1);
		key(OK);
		waitForState(level, 0);
		assertFalse(flag(level, "introDone"));

		runHurdles(level, 20);
		// Rank 0 the first time: the award, then the rank message with the unlock line.
		assertEquals(11, get(level, "state"));
		assertTrue(Phone.stored(() -> canvas.loadFlag(0)));
		waitForState(level, 8);
		assertEquals(0, Assets.findRank(before, canvas.score));
		assertEquals(DataStore.getStrings(3)[0] + "|" + canvas.getText(4), panelText(level));
		assertEquals("" + canvas.score, canvas.scoreText);
		// The record goes in at the top, the old ones move down.
		assertTop(0, canvas.score);
		assertArrayEquals(new int[] { canvas.score, before[0], before[1], before[2] }, Phone.stored(() -> canvas.loadRecordScores(0)));

		key(OK);
		waitForState(level, 9);
		quit();
		assertTrue(canvas.unlockA);
	}

	@Test
	public void b_hardHurdlesOpenAfterRestartLapsUntilCrash() throws Exception {
		int normal = Phone.stored(() -> canvas.loadRecordScores(0))[0];
		// The next start of the game reads the unlock flag back from the store.
		canvas.unlockA = false;
		GameStartTest.startAgain();
		waitFor(() -> canvas.state == 0 && screen() == 1);

		// Records: the hurdles' page holds the player's time score on top.
		ListMenu main = (ListMenu) Phone.get(command(), "mainMenu");
		while (!main.items[main.getSelected()].equals(StartupScreen.getTableRow(1)[1]))
			key(DOWN);
		key(OK);
		key(OK);
		assertEquals(8, screen());
		assertEquals(StartupScreen.getTableRow(6)[7], ((String[]) Phone.get(command(), "rowLabels"))[0]);
		assertEquals(normal, ((int[]) Phone.get(command(), "itemCounts"))[0]);
		key(MENU);
		key(MENU);
		while (main.getSelected() != 0)
			key(UP);
		key(OK);
		assertEquals(CAROUSEL, screen());
		assertTrue(canvas.unlockA);

		Object level = startEvent(1, 7, "levelScreen");
		assertTrue(flag(level, "hardMode"));
		int[] before = Phone.stored(() -> canvas.loadRecordScores(4));
		// Five jumps score points; the sixth press comes late: a crash, which ends the laps.
		runHurdles(level, 5);
		int rank = Assets.findRank(before, canvas.hardScore);
		assertTrue(canvas.hardScore + " points", rank > 0);
		waitForState(level, 8);
		assertEquals(-1, get(level, "choiceLane"));
		assertEquals(DataStore.getStrings(11)[rank], panelText(level));
		assertEquals(canvas.hardScore, Phone.stored(() -> canvas.loadRecordScores(4))[rank]);
		assertEquals(7, Phone.stored(() -> canvas.loadRecordData(4))[rank]);

		// Retry without activation goes through the trial page, then the event starts over.
		key(OK);
		waitForState(level, 9);
		key(OK);
		trialPlay();
		waitForState(level, 0);
		assertEquals(0, get(level, "obstacleIndex"));
		menuKey();
	}

	/** Plays the run from the start signal: a press on frame 0 of each stride, held to frame 7. */
	static int runRace(Object run) throws Exception {
		waitFor(() -> get(run, "countdownCount") > get(run, "targetDist") + 10);
		key(FIRE);
		int heroJumps = 0;
		int last = -1;
		while (true) {
			int st = get(run, "state");
			if (st == 4 && last != 4)
				heroJumps++;
			last = st;
			if (st == 6 || st == 7 || st == 9)
				return heroJumps;
			// No press in the time trial's last ticks: it would land on the result screen.
			if (st == 3 && !flag(run, "finished") && !(flag(run, "isTimeTrial") && canvas.timeLeft < 450)) {
				int frame = get(run, "frame");
				if (frame == 0 && !flag(run, "jumpHeld")) {
					phone.press(FIRE);
					waitFor(() -> canvas.inputPressed == XMain.INPUT_NONE);
				} else if (frame >= 7 && flag(run, "jumpHeld")) {
					phone.release(FIRE);
					waitFor(() -> canvas.inputReleased == XMain.INPUT_NONE);
				}
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void c_raceFalseStartRhythmFinishRecordUnlock() throws Exception {
		Object run = startEvent(4, 9, "runScreen");
		int[] before = Phone.stored(() -> canvas.loadRecordScores(2));
		// A press after the scroll-in but before the start signal: the foul sign; OK retries.
		waitFor(() -> get(run, "dashCount") >= 10 + get(run, "startDelay"));
		assertTrue(get(run, "countdownCount") < get(run, "targetDist") + 10);
		key(FIRE);
		waitForState(run, 1);
		key(OK);
		waitForState(run, 0);

		assertTrue(runRace(run) > 0);
		// Rank 0: the unlock animation, then the rank message with the unlock line.
		assertEquals(9, get(run, "state"));
		assertTrue(Phone.stored(() -> canvas.loadFlag(2)));
		waitForState(run, 6);
		assertEquals(0, Assets.findRank(before, canvas.score));
		assertEquals(DataStore.getStrings(3)[0] + "|" + canvas.getText(4), panelText(run));
		assertTop(2, canvas.score);

		key(OK);
		waitForState(run, 7);
		quit();
		assertTrue(canvas.unlockC);
	}

	@Test
	public void d_timeTrialHeroJumpsAddTimeDistanceRecord() throws Exception {
		Object run = startEvent(5, 9, "runScreen");
		assertTrue(flag(run, "isTimeTrial"));
		int[] before = Phone.stored(() -> canvas.loadRecordScores(6));
		int heroJumps = runRace(run);
		assertTrue(heroJumps > 0);
		assertTrue(canvas.timeLeft <= 0);
		// 30 s are 200 ticks; each hero jump gave 3 s (20 ticks) more.
		assertTrue(get(run, "elapsed") + " ticks", get(run, "elapsed") >= 200 + 20 * heroJumps - 2);

		int score = get(run, "score");
		assertEquals(score + canvas.getText(3), Phone.get(run, "messageText"));
		int rank = Assets.findRank(before, score);
		assertTrue(score + " units", rank >= 0);
		waitForState(run, 6);
		assertEquals(DataStore.getStrings(11)[rank], panelText(run));
		assertEquals(score, Phone.stored(() -> canvas.loadRecordScores(6))[rank]);
		assertEquals(7, Phone.stored(() -> canvas.loadRecordData(6))[rank]);

		// Retry through the trial page, then MENU during the run. A jump key held with repeats
		// through the run's end leaves its hold and charge; the retry starts without them.
		key(OK);
		waitForState(run, 7);
		Phone.set(run, "jumpHeld", Boolean.TRUE);
		Phone.set(run, "chargeLevel", Integer.valueOf(13));
		key(OK);
		trialPlay();
		waitForState(run, 0);
		assertFalse(flag(run, "jumpHeld"));
		assertEquals(0, get(run, "chargeLevel"));
		menuKey();
	}
}
