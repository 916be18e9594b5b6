package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. State -2 runs the startup screen, 0 the menu (Command), 7 to 10 the four
 * events (LevelScreen, GameScreen, RunScreen, GameScreen2), and 11 returns from an event to the
 * menu's carousel. It also holds what the screens share: loading, the start-signal actor, the
 * clocks, scores and record tables, unlock flags, the retry/quit menu and the common drawing.
 */
public final class Assets extends XMain
{
	/** StartupScreen stores the brand image in slot 0. */
	public static Image[] images = new Image[1];

	/** Palette of the actor groups 29 and 16: each old colour becomes the new one at its index. */
	public static int[] swapColorsFrom = { 0xE03020 };
	public static int[] swapColorsTo = { 0x20A040 };

	private static final int STATE_MENU_RETURN = 11;

	/**
	 * Records kept in the "summerg" store: elements 0 to 7 are the record tables (slot = event + 4
	 * * variant), four entries of holder byte plus int score each; element 8 holds the four
	 * unlock flags.
	 */
	private static final int TABLE_SIZE = 4;
	private static final int FLAGS_RECORD = 8;
	private static final int[][] DEFAULT_SCORES = {
		{ 140, 120, 100, 80 },		// hurdles
		{ 140, 110, 80, 50 },		// balance
		{ 115, 95, 75, 55 },		// race
		{ 300, 220, 150, 100 },		// dive
		{ 800, 600, 400, 200 },		// hurdles, endless laps
		{ 500, 350, 200, 100 },		// balance, symbol sequences
		{ 80, 60, 40, 20 },			// time trial
		{ 200, 150, 100, 50 }		// dive, target zone
	};

	private DataStore store;
	private Command command;
	private LevelScreen levelScreen;
	private GameScreen gameScreen;
	private RunScreen runScreen;
	private GameScreen2 gameScreen2;

	private final Random rnd = new Random();
	private boolean soundSynced;
	private boolean loading;
	private boolean playing;
	private boolean flag;
	private boolean countingDown;
	private long countdownLength;
	private int overlayTick;

	// Shared with Command and the events
	public boolean switchPending;
	public boolean unlockA;
	public boolean unlockB;
	public boolean unlockC;
	public boolean unlockD;
	public int fontCharWidth;
	public int fontPad;

	public int score;
	public String scoreText = "";
	public int hardScore;
	public boolean highlightScore;
	public boolean bonusShown;
	public int resultCode = -1;
	public String[] hintTexts;
	public ListMenu menu;

	public long elapsedTime;
	public long clockTime;
	public long startTime;
	public long timeLeft;

	// The start-signal actor: it slides from (actorStartX, actorStartY) to (actorX, actorY), then
	// plays its frames; actorCueFrame is the GO frame.
	public int actorX;
	public int actorY;
	public int actorStartX;
	public int actorStartY;
	public int actorFrame;
	public int actorFrameCount;
	public int actorCueFrame;
	public int actorHeight;
	public int actorOffsetY;
	public int bannerWidth;
	public boolean actorDone;
	private int actorGroup;
	private int actorSpan;
	private int actorGroup2;
	private int actorSpan2;
	private int actorPosX;
	private int actorPosY;

	public Assets()
	{
		// The default tables; XMain's record helpers build the store from them when it is missing.
		Vector defaults = new Vector();

		for (int slot = 0; slot < DEFAULT_SCORES.length; slot++)
		{
			byte[] data = new byte[TABLE_SIZE * 5];

			for (int i = 0; i < TABLE_SIZE; i++)
			{
				data[i * 5] = (byte)((slot + i) % 7);
				this.intToBytes(DEFAULT_SCORES[slot][i], data, i * 5 + 1);
			}
			defaults.addElement(data);
		}
		defaults.addElement(new byte[4]);
		this.setRecordData(defaults);
	}

	public boolean isPlayingGame()
	{
		return this.playing;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// States

	protected void stateEnter()
	{
		switch ( this.state )
		{
		case STATE_START:
		case STATE_MENU_RETURN:
		{
			if ( this.store == null )
			{
				this.store = DataStore.getInstance();
				this.store.load();
			}

			if ( !this.soundSynced )
			{
				this.soundSynced = true;
				boolean on = StartupScreen.getSoundFlag(0) == 1;
				this.setMusicOn(on);
				this.setSoundOn(on);
			}

			this.switchPending = this.state == STATE_MENU_RETURN;
			XMain.rMngr.initTitle();
			this.command = new Command(this, this.store);

			if ( this.getMusicOn() )
				this.soundPlayMainMenuSnd();

			break;
		}
		case 7:
		case 8:
		case 9:
		case 10:
		{
			this.bonusShown = this.loadFlag(this.state - 7);
			this.hintTexts = DataStore.getStrings(9);
			this.resultCode = -1;

			if ( this.state == 7 )
				this.levelScreen = new LevelScreen(this, this.store, this.flag);
			else if ( this.state == 8 )
				this.gameScreen = new GameScreen(this, this.store, this.flag);
			else if ( this.state == 9 )
				this.runScreen = new RunScreen(this, this.store, this.flag);
			else
				this.gameScreen2 = new GameScreen2(this, this.store, this.flag);

			break;
		}
		}
	}

	protected void stateLeave()
	{
		if ( this.state >= 7 && this.state <= 10 )
			this.stopMusic();

		this.command = null;
		this.levelScreen = null;
		this.gameScreen = null;
		this.runScreen = null;
		this.gameScreen2 = null;
		this.playing = false;
	}

	protected void gameInput()
	{
		switch ( this.state )
		{
		case STATE_INIT:
			XMain.rMngr.handleKey(this.inputPressed);
			break;
		case STATE_START:
		case STATE_MENU_RETURN:
			this.command.handleInput();
			break;
		case 7:
			this.levelScreen.handleInput();
			break;
		case 8:
			this.gameScreen.handleInput();
			break;
		case 9:
			this.runScreen.handleInput();
			break;
		case 10:
			this.gameScreen2.handleInput();
			break;
		}
	}

	protected void gameLogic()
	{
		switch ( this.state )
		{
		case STATE_START:
		case STATE_MENU_RETURN:
			this.command.update();
			break;
		case 7:
			this.levelScreen.update();
			break;
		case 8:
			this.gameScreen.update();
			break;
		case 9:
			this.runScreen.update();
			break;
		case 10:
			this.gameScreen2.update();
			break;
		default:
			super.gameLogic();
		}

		// The language chooser's cursor, the carousel and the events all animate every tick.
		this.repaint = true;
	}

	protected void gamePaint(Graphics g)
	{
		if ( this.loading && this.statePaint >= 0 )
		{
			this.drawLoading(g);
			return;
		}

		switch ( this.statePaint )
		{
		case STATE_START:
		case STATE_MENU_RETURN:
			this.command.paint(g);
			break;
		case 7:
			this.levelScreen.render(g);
			break;
		case 8:
			this.gameScreen.render(g);
			break;
		case 9:
			this.runScreen.paint(g);
			break;
		case 10:
			this.gameScreen2.paint(g);
			break;
		default:
			super.gamePaint(g);
		}
	}

	/**
	 * The variant flag of the event about to start; the event's constructor gets it.
	 */
	public void setFlag(boolean on)
	{
		this.flag = on;
	}

	public void exitToMenu()
	{
		this.setState(STATE_MENU_RETURN);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Loading

	public void beginLoading()
	{
		this.loading = true;
		this.store.startTracking();
		this.repaint();
	}

	/**
	 * Marks the groups the canvas draws for the events: box frame, clock plate, score banner and
	 * false-start sign.
	 */
	public void loadResources()
	{
		this.store.markUsed(9);
		this.store.markUsed(13);
		this.store.markUsed(15);
		this.store.markUsed(32);
	}

	public void finishLoading()
	{
		this.loading = false;
		this.repaint = true;
	}

	public void setReady(boolean ready)
	{
		this.playing = ready;
	}

	public void resetHud()
	{
		this.overlayTick = 0;
		this.resultCode = -1;
	}

	private void drawLoading(Graphics g)
	{
		fillScreen(g, 0xFFFFFF);
		TextUtil.drawText(DataStore.getStrings(9)[2], XMain.width / 2, XMain.height / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER, 20);

		int w = XMain.width / 2;
		int x = XMain.width / 4;
		int y = XMain.height / 2 + 4;
		g.setColor(0x034F58);
		g.drawRect(x, y, w, 8);
		g.fillRect(x, y, w * this.store.progressCount / this.store.progressTotal, 8);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Numbers

	/** A uniform int from lo up to, not including, hi. */
	public int random(int lo, int hi)
	{
		return lo + this.rnd.nextInt(hi - lo);
	}

	/** Maps v from [inMin, inMax] onto [outMin, outMax], clamped to the out range. */
	public static int scale(int v, int inMin, int inMax, int outMin, int outMax)
	{
		int r = outMin + (v - inMin) * (outMax - outMin) / (inMax - inMin);
		int lo = Math.min(outMin, outMax);
		int hi = Math.max(outMin, outMax);

		return r < lo ? lo : r > hi ? hi : r;
	}

	/** The rank a score reaches in a table sorted best first: 0 = best, -1 = below the table. */
	public static int findRank(int[] scores, int score)
	{
		for ( int i = 0; i < scores.length; i++ )
			if ( score >= scores[i] )
				return i;

		return -1;
	}

	public static void fillScreen(Graphics g, int rgb)
	{
		g.setColor(rgb);
		g.fillRect(0, 0, XMain.width, XMain.height);
	}

	public String getText(int id)
	{
		return StartupScreen.getText(id);
	}

	public void vibrate(long ms)
	{
		Display.getDisplay(this.getMIDlet()).vibrate((int)ms);
	}

	/** Nothing on the canvas changes after a crash; the events vibrate and play the sound. */
	public void onCrash()
	{
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Records and unlock flags

	private byte[] readRecord(int index)
	{
		Vector v = new Vector(1);
		v.addElement(null);
		this.recordLoad(v, index);

		return (byte[])v.elementAt(0);
	}

	private void writeRecord(int index, byte[] data)
	{
		Vector v = new Vector(1);
		v.addElement(data);
		this.recordSave(v, index);
	}

	public int[] loadRecordScores(int slot)
	{
		byte[] data = this.readRecord(slot);
		int[] scores = new int[TABLE_SIZE];

		for ( int i = 0; i < TABLE_SIZE; i++ )
			scores[i] = this.bytesToInt(data, i * 5 + 1);

		return scores;
	}

	/** Who holds each record of the slot's table; 7 is the player. */
	public byte[] loadRecordData(int slot)
	{
		byte[] data = this.readRecord(slot);
		byte[] holders = new byte[TABLE_SIZE];

		for ( int i = 0; i < TABLE_SIZE; i++ )
			holders[i] = data[i * 5];

		return holders;
	}

	public String[] loadLabels(int slot)
	{
		byte[] holders = this.loadRecordData(slot);
		String[] names = DataStore.getStrings(5);
		String[] labels = new String[TABLE_SIZE];

		for ( int i = 0; i < TABLE_SIZE; i++ )
			labels[i] = names[holders[i]];

		return labels;
	}

	/**
	 * Puts the score into the slot's table at its rank, moving the lower entries down, and stores
	 * the table at once. The rank (or -1) is kept in resultCode.
	 */
	public void saveRecord(byte[] holders, int[] scores, byte who, int score, int slot)
	{
		int rank = findRank(scores, score);
		this.resultCode = rank;

		if ( rank < 0 )
			return;

		for ( int i = TABLE_SIZE - 1; i > rank; i-- )
		{
			scores[i] = scores[i - 1];
			holders[i] = holders[i - 1];
		}
		scores[rank] = score;
		holders[rank] = who;

		byte[] data = new byte[TABLE_SIZE * 5];

		for ( int i = 0; i < TABLE_SIZE; i++ )
		{
			data[i * 5] = holders[i];
			this.intToBytes(scores[i], data, i * 5 + 1);
		}
		this.writeRecord(slot, data);
	}

	/** The stored unlock flag of event i's variant. */
	public boolean loadFlag(int i)
	{
		return this.readRecord(FLAGS_RECORD)[i] != 0;
	}

	public void unlock(int i)
	{
		byte[] flags = this.readRecord(FLAGS_RECORD);
		flags[i] = 1;
		this.writeRecord(FLAGS_RECORD, flags);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Scores

	/** Points of the endless hurdles, shown in the score banner. */
	public void addScore(int points)
	{
		this.hardScore += points;
		this.scoreText = "" + this.hardScore;
	}

	public void initHardMode()
	{
		this.hardScore = 0;
		this.scoreText = "0";
		this.highlightScore = false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Start-signal actor

	public void initActor(int group, int span, int group2, int span2)
	{
		this.actorGroup = group;
		this.actorSpan = span;
		this.actorGroup2 = group2;
		this.actorSpan2 = span2;
		this.actorFrame = 0;
		this.actorFrameCount = this.store.getSpanLength(group, span);
		this.actorCueFrame = this.actorFrameCount - 2;

		int[] bounds = this.store.getPartBounds(group, span, 0);
		this.bannerWidth = bounds[2];
		this.actorHeight = bounds[3];
		this.actorOffsetY = bounds[1];
	}

	public void startActor()
	{
		this.actorFrame = 0;
		this.actorDone = false;
		this.actorPosX = this.actorStartX;
		this.actorPosY = this.actorStartY;
	}

	/**
	 * Slides the actor half the way left to its rest point each tick; once there, it moves on one
	 * frame a tick and stays on the last.
	 */
	public void advanceActor()
	{
		if ( this.actorPosX != this.actorX || this.actorPosY != this.actorY )
		{
			this.actorPosX += (this.actorX - this.actorPosX + (this.actorX > this.actorPosX ? 1 : -1)) / 2;
			this.actorPosY += (this.actorY - this.actorPosY + (this.actorY > this.actorPosY ? 1 : -1)) / 2;
		}
		else if ( this.actorFrame < this.actorFrameCount - 1 )
		{
			this.actorFrame++;
		}
		else
		{
			this.actorDone = true;
		}
	}

	public void drawActor(Graphics g)
	{
		this.store.draw(g, this.actorGroup2, this.actorSpan2, this.actorFrame, this.actorPosX, this.actorPosY);
		this.store.draw(g, this.actorGroup, this.actorSpan, this.actorFrame, this.actorPosX, this.actorPosY);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Clocks: both count game time, one tick (interval ms) per update

	public void startTimer()
	{
		this.countingDown = false;
		this.startTime = this.clockTime;
		this.elapsedTime = 0;
	}

	public void updateTimer()
	{
		this.clockTime += this.interval;
		this.elapsedTime = this.clockTime - this.startTime;
	}

	public void startCountdown(long ms)
	{
		this.countingDown = true;
		this.countdownLength = ms;
		this.startTime = this.clockTime;
		this.timeLeft = ms;
	}

	public void updateCountdown()
	{
		this.clockTime += this.interval;
		this.timeLeft = this.countdownLength - (this.clockTime - this.startTime);
	}

	/** Counts ms as used time: a negative value gives time back to the count-down. */
	public void addTime(long ms)
	{
		this.startTime -= ms;
		this.elapsedTime += ms;
		this.timeLeft -= ms;
	}

	/** The running clock, or the time left of a count-down, as seconds and hundredths. */
	public void drawTimer(Graphics g)
	{
		long t = this.countingDown ? this.timeLeft : this.elapsedTime;

		if ( t < 0 )
			t = 0;

		long cs = t % 1000 / 10;
		this.store.draw(g, 13, 0, 0, XMain.width - 4, 4);
		TextUtil.drawText(t / 1000 + (cs < 10 ? ".0" : ".") + cs, XMain.width - 10, 7, Graphics.TOP | Graphics.RIGHT, 13);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Results and the retry/quit menu

	public void updateMenu()
	{
		this.overlayTick++;
	}

	/**
	 * The score banner; a score that entered the record table blinks. With the menu true, the
	 * retry/quit menu too.
	 */
	public void drawScorePanel(Graphics g, boolean withMenu)
	{
		this.drawBanner(g, this.scoreText);

		if ( withMenu )
			this.drawGameOver(g);
	}

	/** The time trial's result line in the score banner. */
	public void drawDistanceResult(Graphics g, String text)
	{
		this.drawBanner(g, text);
	}

	private void drawBanner(Graphics g, String text)
	{
		int y = XMain.height / 8;
		this.store.draw(g, 15, 0, 0, XMain.width / 2, y);
		TextUtil.drawText(text, XMain.width / 2, y, Graphics.VCENTER | Graphics.HCENTER, this.resultCode >= 0 && (this.overlayTick & 2) != 0 ? 41 : 13);
	}

	/** Opens the retry/quit menu on retry. */
	public void openMenu()
	{
		String[] items = DataStore.getStrings(4);
		int pitch = DisplayUtil.getFontHeight(20) * 3 / 2;

		this.menu = new ListMenu(XMain.height / 2 + pitch, pitch * 2, pitch, 1, 41, 20, 2);
		this.menu.add(items[0], true);
		this.menu.add(items[1], true);
	}

	public void moveMenuSelection()
	{
		this.menu.moveDown();
	}

	public void drawGameOver(Graphics g)
	{
		int pad = this.menu.pitch / 2;
		this.drawBox(g, XMain.width / 6, this.menu.topY - pad, XMain.width * 2 / 3, this.menu.height + pad, 9, true);
		drawMenuItems(g, XMain.width / 2, Graphics.TOP | Graphics.HCENTER, this.menu);
	}

	public void showFalseStart()
	{
		this.playSound(5);
	}

	public void drawFalseStart(Graphics g)
	{
		this.store.draw(g, 32, 0, 0, XMain.width / 2, XMain.height / 2);
		TextUtil.drawText(this.hintTexts[1], XMain.width / 2, XMain.height / 2, Graphics.VCENTER | Graphics.HCENTER, 41);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Drawing

	/**
	 * Draws the rows whose checked flag is set, centred on x, with the selected one in the
	 * highlight font; at most four rows, or as many as the menu's height holds, around the
	 * selection.
	 */
	public static void drawMenuItems(Graphics g, int x, int anchor, ListMenu menu)
	{
		int[] shown = new int[menu.itemCount];
		int count = 0;
		int selectedRow = 0;

		for ( int i = 0; i < menu.itemCount; i++ )
			if ( menu.checked[i] )
			{
				if ( i == menu.selected )
					selectedRow = count;

				shown[count++] = i;
			}

		int rows = Math.min(4, Math.max(1, menu.height / menu.pitch));
		int first = selectedRow < rows ? 0 : selectedRow - rows + 1;

		for ( int r = 0; r < rows && first + r < count; r++ )
		{
			int i = shown[first + r];
			TextUtil.drawText(menu.items[i], x, menu.topY + r * menu.pitch, anchor, i == menu.selected ? menu.highlightFont : menu.font);
		}
	}

	/** Soft-key labels by XMain.SOFTKEY_* id, -1 for none. */
	public void drawSoftKeys(Graphics g, int left, int leftFrame, int right, int rightFrame)
	{
		String[] labels = DataStore.getStrings(6);

		if ( left >= 0 )
			TextUtil.drawText(labels[left], 3, XMain.height - 3, Graphics.BOTTOM | Graphics.LEFT, 20);

		if ( right >= 0 )
			TextUtil.drawText(labels[right], XMain.width - 3, XMain.height - 3, Graphics.BOTTOM | Graphics.RIGHT, 20);
	}

	/** The menu backdrop: the tile of group 24 over the screen and the title sliding in. */
	public void drawBackground(Graphics g)
	{
		this.drawTiled(g, 24, 0, 0, 0, 0, XMain.width, XMain.height);
		StartupScreen.drawTitle();
		g.setClip(0, 0, XMain.width, XMain.height);
	}

	/**
	 * A framed box from a nine-piece group (spans 0 to 8: corners, edges and centre in rows). With
	 * fill false the centre is left open.
	 */
	public void drawBox(Graphics g, int x, int y, int w, int h, int group, boolean fill)
	{
		int[] tl = this.store.getPartBounds(group, 0, 0);
		int[] br = this.store.getPartBounds(group, 8, 0);
		int left = tl[2];
		int top = tl[3];
		int right = br[2];
		int bottom = br[3];
		int innerW = w - left - right;
		int innerH = h - top - bottom;

		if ( fill )
			this.drawTiled(g, group, 4, 0, x + left, y + top, innerW, innerH);

		this.drawTiled(g, group, 1, 0, x + left, y, innerW, top);
		this.drawTiled(g, group, 7, 0, x + left, y + h - bottom, innerW, bottom);
		this.drawTiled(g, group, 3, 0, x, y + top, left, innerH);
		this.drawTiled(g, group, 5, 0, x + w - right, y + top, right, innerH);
		this.drawTiled(g, group, 0, 0, x, y, left, top);
		this.drawTiled(g, group, 2, 0, x + w - right, y, right, top);
		this.drawTiled(g, group, 6, 0, x, y + h - bottom, left, bottom);
		this.drawTiled(g, group, 8, 0, x + w - right, y + h - bottom, right, bottom);
	}

	/**
	 * Fills the rectangle with part of (group, span), repeated from its top-left corner and cut at
	 * the edges.
	 */
	private void drawTiled(Graphics g, int group, int span, int part, int x, int y, int w, int h)
	{
		int[] b = this.store.getPartBounds(group, span, part);

		g.setClip(x, y, w, h);

		for ( int ty = y; ty < y + h; ty += b[3] )
			for ( int tx = x; tx < x + w; tx += b[2] )
				this.store.draw(g, group, span, part, tx - b[0], ty - b[1]);

		g.setClip(0, 0, XMain.width, XMain.height);
	}

	/**
	 * A column from (x, y) down over length pixels, seen from the camera: part 0 repeated, ending
	 * with part 2 where the span has one.
	 */
	public void drawColumn(Graphics g, int x, int y, int length, int camX, int camY, int group, int span)
	{
		int[] b = this.store.getPartBounds(group, span, 0);
		int sx = x - camX;
		int sy = y - camY;
		int body = length;

		if ( this.store.getSpanLength(group, span) > 2 )
		{
			int end = this.store.getPartBounds(group, span, 2)[3];
			body -= end;
			this.drawTiled(g, group, span, 2, sx, sy + body, b[2], end);
		}

		this.drawTiled(g, group, span, 0, sx, sy, b[2], body);
	}

	/** Like drawColumn, with gap pixels between the part-0 pieces and no end piece. */
	public void drawSpacedColumn(Graphics g, int x, int y, int length, int gap, int camX, int camY, int group, int span)
	{
		int[] b = this.store.getPartBounds(group, span, 0);
		int sx = x - camX;
		int sy = y - camY;

		g.setClip(sx, sy, b[2], length);

		for ( int ty = sy; ty < sy + length; ty += b[3] + gap )
			this.store.draw(g, group, span, 0, sx - b[0], ty - b[1]);

		g.setClip(0, 0, XMain.width, XMain.height);
	}

	/**
	 * A strip of one frame of (group, span) repeated across the screen both ways from world x,
	 * seen from the camera; the frame's own offsets place it vertically.
	 */
	public void drawTiledLayer(Graphics g, int x, int y, int scrollX, int scrollY, int group, int span, int frame)
	{
		int part = frame % this.store.getSpanLength(group, span);
		int[] b = this.store.getPartBounds(group, span, part);
		int left = (x - scrollX + b[0]) % b[2];

		if ( left > 0 )
			left -= b[2];

		for ( ; left < XMain.width; left += b[2] )
			this.store.draw(g, group, span, part, left - b[0], y - scrollY);
	}

	/**
	 * Rows of (group, span) across the screen over height pixels below y; row frames repeat every
	 * step pixels.
	 */
	public void drawTiledArea(Graphics g, int x, int y, int height, int step, int camX, int camY, int group, int span)
	{
		int rowHeight = this.store.getPartBounds(group, span, 0)[3];

		for ( int dy = 0; dy < height; dy += rowHeight )
			this.drawTiledLayer(g, x, y + dy, camX, camY, group, span, dy % step / rowHeight);
	}

	/**
	 * A run from world x over width pixels: part 0 on the left, part 1 repeated, part 2 on the
	 * right.
	 */
	public void drawTiles(Graphics g, int x, int y, int width, int camX, int camY, int group, int span)
	{
		int[] l = this.store.getPartBounds(group, span, 0);
		int[] m = this.store.getPartBounds(group, span, 1);
		int[] r = this.store.getPartBounds(group, span, 2);
		int sx = x - camX;
		int sy = y - camY;
		int end = sx + width - r[2];

		this.store.draw(g, group, span, 0, sx - l[0], sy);
		g.setClip(sx + l[2], 0, end - sx - l[2], XMain.height);

		for ( int tx = sx + l[2]; tx < end; tx += m[2] )
			this.store.draw(g, group, span, 1, tx - m[0], sy);

		g.setClip(0, 0, XMain.width, XMain.height);
		this.store.draw(g, group, span, 2, end - r[0], sy);
	}

	/** The plate behind GameScreen's typed symbol sequence. */
	public void drawLabel(Graphics g, int x, int y)
	{
		this.store.draw(g, 28, 1, 0, x, y);
	}
}
