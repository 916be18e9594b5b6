/*
 * Runs a MIDP canvas game loop on its own thread. start wires up the MIDlet, loads the saved play
 * counter, builds the activation and trial objects, shows the canvas and launches run, which
 * handles input, logic and repaint at a fixed interval until destroy clears the running flag. Key
 * callbacks only record translated input codes in fields that run consumes, and paint raises a
 * flag that run checks so ticks don't pile up behind a slow frame. Subclasses supply isPlayingGame
 * and override the state hooks, music and sound go to StartupScreen static methods, and HTTP calls
 * go to a shared HttpThread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class XMain extends Canvas implements java.lang.Runnable
{
	/**
	 * Created lazily by getInstance; start passes whatever this field holds at that moment to the
	 * activation client and the trial form.
	 */
	private static Assets instance = null;
	public static StartupScreen rMngr = null;
	/**
	 * Target tick length in milliseconds, set to 150 by initialize; run uses it both as the sleep
	 * target and as the modulus for elapsed time, so it must be non-zero before run starts.
	 */
	protected long interval;
	private MIDlet midlet;
	public GMIDlet gMidlet;
	/**
	 * Holds a timestamp at some points of run and an elapsed duration at others; see the steps in
	 * run.
	 */
	private long timeLogic;
	/**
	 * Milliseconds by which earlier ticks overslept or were stretched to the 10 ms floor, paid
	 * back a little per tick by timeExcessCount; can go negative.
	 */
	private int timeExcess;
	private boolean isRunning;
	public boolean isPausing;
	/**
	 * True only while paint is inside its try block; run polls it to delay a tick.
	 */
	private boolean isPainting;
	private boolean isShown;
	public static ActivationClient pasClient;
	public static TrialForm trialform;
	public static Display display;
	/**
	 * These two flags are set by pause and resume and consumed by run, so music is stopped or
	 * restarted on the loop thread.
	 */
	public boolean isPauseStopMusic = false;
	public boolean isResumeLoopMusic = false;
	public String strAppVersion;
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT (16 | 4), and 24 is Graphics.TOP | Graphics.RIGHT (16 |
	 * 8).
	 */
	public static final int LEFT_TOP = 20;
	public static final int RIGHT_TOP = 24;
	public static int width;
	public static int height;
	public boolean repaint;
	public Font font;
	public int fontHeight;
	/**
	 * NONE means no pending event and UNKNOWN means a key with no mapping; NUM0 to NUM9 are
	 * contiguous (10 to 19), so getInput can compute them by offset.
	 */
	public static final int INPUT_NONE = -1;
	public static final int INPUT_UNKNOWN = 0;
	public static final int INPUT_OK = 1;
	public static final int INPUT_CANCEL = 2;
	public static final int INPUT_UP = 3;
	public static final int INPUT_DOWN = 4;
	public static final int INPUT_LEFT = 5;
	public static final int INPUT_RIGHT = 6;
	public static final int INPUT_FIRE = 7;
	public static final int INPUT_STAR = 8;
	public static final int INPUT_POUND = 9;
	public static final int INPUT_NUM0 = 10;
	public static final int INPUT_NUM1 = 11;
	public static final int INPUT_NUM2 = 12;
	public static final int INPUT_NUM3 = 13;
	public static final int INPUT_NUM4 = 14;
	public static final int INPUT_NUM5 = 15;
	public static final int INPUT_NUM6 = 16;
	public static final int INPUT_NUM7 = 17;
	public static final int INPUT_NUM8 = 18;
	public static final int INPUT_NUM9 = 19;
	public static final int INPUT_CLR = 20;
	public static final int INPUT_SEND = -99;
	/**
	 * inputPressed and inputReleased are cleared after each dispatch, while inputRepeated stays
	 * set until the held key is released.
	 */
	public int inputPressed;
	public int inputReleased;
	public int inputRepeated;
	private boolean inputIsRepeated;
	public static final int SOFTKEY_NONE = -1;
	public static final int SOFTKEY_OK = 0;
	public static final int SOFTKEY_BACK = 1;
	public static final int SOFTKEY_MENU = 2;
	/**
	 * -6 and -7 are the raw key codes that getInput treats as the left (OK) and right (cancel)
	 * soft keys.
	 */
	public static final int SOFTKEY_VALUE_LEFT = -6;
	public static final int SOFTKEY_VALUE_RIGHT = -7;
	public static final int OTHER_SOFTCANCEL = -7;
	public static final int OTHER_SOFTOK = -6;
	private int softkeyOK;
	private int softkeyCancel;
	protected boolean beGetKeyAction = true;
	public int keyCode;
	/**
	 * STATE_NONE is only placed in statePaint during a transition; gamePaint has no case for it,
	 * so nothing is drawn mid-switch.
	 */
	private static final int STATE_NONE = -3;
	public static final int STATE_INIT = -2;
	private static final int STATE_TEMP = -1;
	public static final int STATE_START = 0;
	public int state;
	public int statePaint;
	private static final int MAX_MUSIC = 10;
	private Object[] music = null;
	private final int musicId = 1;
	private boolean isMusicOn = false;
	private boolean isMusicLoop = false;
	private static final int MAX_SOUND = 10;
	private Object[] sound = null;
	private int soundId;
	private boolean isSoundOn = false;
	/**
	 * Default settings records, used when the settings store does not exist yet; element i
	 * corresponds to store record id i + 1.
	 */
	private static Vector recordDataV;
	private static final String RMS_NAME = "summerg";
	public static ImageFont imgFont = new ImageFont();
	private static HttpThread httpThread;
	private static boolean isHttpThreadDisconnection;
	/**
	 * Store holding a single record with the serialized playerCount, separate from the settings
	 * store above.
	 */
	public static final String SAVE_STORE = "MgieRs";
	public static final int PLAYER_COUNT_INIT_MAX = 3;
	/**
	 * Decremented by deductPlayerCount while the product is not activated, and persisted through
	 * putData and importData.
	 */
	public static int playerCount = PLAYER_COUNT_INIT_MAX;
	
	public static final Assets getInstance()
	{
		if ( instance == null )
			instance = new Assets();

		return instance;
	}

	public final MIDlet getMIDlet()
	{
		return this.midlet;
	}
	
	public XMain()
	{
		this.isRunning = false;
	}
	
	/**
	 * The first call does the whole setup and starts the loop thread; later calls only resume.
	 * loadGame runs first so playerCount is restored before the trial form is built, and
	 * initialize runs before setCurrent so size, font and state are ready for the first paint.
	 */
	public void start(GMIDlet gMidlet)
	{
		try
		{
			if ( !this.isRunning )
			{
				this.midlet = gMidlet;
				this.gMidlet = gMidlet;
				loadGame();
				pasClient = new ActivationClient();
				
				this.initialize();
				display = Display.getDisplay(gMidlet);
				display.setCurrent((Displayable)this);
				try
				{
					// A RuntimeException from activation setup is printed and ignored, so the
					// trial form and loop thread still start.
					pasClient.init(gMidlet, instance, null);
				}
				catch ( RuntimeException localRuntimeException )
				{
					localRuntimeException.printStackTrace();
				}
				trialform = new TrialForm(gMidlet, pasClient, display, instance);
				
				// Must be true before the thread starts; otherwise run's loop exits at once and
				// calls notifyDestroyed.
				this.isRunning = true;
				this.isPausing = false;
				this.isPainting = false;
				Thread thread = new Thread(this);
				thread.start();
			}
			else
			{
				this.resume();
			}
		}
		catch (RuntimeException e)
		{
//#if debug == "true"
			this.showError((Exception)e);
//#endif
		}
	}
	
	public abstract boolean isPlayingGame();

	/**
	 * isPausing makes run skip gameInput and gameLogic but keep repainting; outside gameplay with
	 * music on, it also asks run to stop the music.
	 */
	public void pause()
	{
		this.isPausing = true;
		
		if ( !this.isPlayingGame() )
			if ( this.isMusicOn )
				this.isPauseStopMusic = true;
	}
	
	/**
	 * Pending input is cleared so keys pressed while hidden do not fire. A repaint is forced, and
	 * when not in gameplay with music on, run is asked to restart the looping music.
	 */
	public void resume()
	{
		if ( !this.isPlayingGame() )
		if ( this.isMusicOn )
			this.isResumeLoopMusic = true;

		this.repaint = true;
		this.inputPressed = INPUT_NONE;
		this.inputReleased = INPUT_NONE;
		this.inputRepeated = INPUT_NONE;
		this.inputIsRepeated = false;
		this.isPausing = false;
	}

	/**
	 * Clearing isRunning ends run after its current tick, and run then calls notifyDestroyed.
	 */
	public void destroy()
	{
		this.isRunning = false;
		
		if ( httpThread != null )
			this.httpThread.terminate();
	}

	/**
	 * Called by the platform when the canvas leaves the screen; showNotify below is its
	 * counterpart.
	 */
	protected final void hideNotify()
	{
		this.isShown = false;
		this.pause();
	}

	protected final void showNotify()
	{
		this.isShown = true;
		this.resume();
	}
	
	/**
	 * Each tick waits for a pending paint, applies music requests, measures oversleep, dispatches
	 * input, runs logic, requests a repaint if flagged, then sleeps for the rest of the interval.
	 */
	public final void run()
	{
		int count = 0;
		
		while ( this.isRunning )
		{
			try
			{
				//上一个周期未执行完毕（在 paint 中）,休眠
				if ( this.isPainting && count < 3 )
				{
					// At most three half-interval waits happen in a row; after that the tick goes
					// ahead even if paint is still running. count is reset only once a full tick
					// proceeds.
					count++;
					Thread.sleep( this.interval / 2 );
					continue;
				}
				
				//声音控制
				if ( this.isResumeLoopMusic )
				{
					this.loopMusic();
					this.isResumeLoopMusic = false;
				}
				
				if ( this.isPauseStopMusic )
				{
					this.stopMusic();
					this.isPauseStopMusic = false;
				}
				
				//逻辑时间控制
				if ( this.timeLogic > 0 )
				{
					// Here timeLogic is the wake time planned by the previous tick, so the
					// difference is oversleep, kept under one interval. Example: interval 150,
					// woke 40 ms late, so 40 is added to timeExcess. On the first tick timeLogic
					// is 0 and nothing is added.
					this.timeLogic = System.currentTimeMillis() - this.timeLogic;
					this.timeLogic = this.timeLogic % this.interval;
				}
				
				this.timeExcess = (int)(this.timeExcess + this.timeLogic);
				// From here timeLogic marks the start of this tick's work.
				this.timeLogic = System.currentTimeMillis();
				
				//执行逻辑更新
				count = 0;

				//硬件检测多次后,是否真的达到了repeated
				if ( this.inputRepeated == INPUT_NONE )
					this.inputIsRepeated = false;

				// A press or release is dispatched once and then cleared, even while paused, so
				// events do not queue. A held key is first dispatched through the else branch,
				// which sets inputIsRepeated; after that it goes through this branch on every tick
				// until released.
				if ( this.inputIsRepeated && this.inputRepeated != INPUT_NONE ||
						this.inputPressed != INPUT_NONE || this.inputReleased != INPUT_NONE )
				{
					if ( !this.isPausing )
						this.gameInput();
					
					this.inputPressed = INPUT_NONE;
					this.inputReleased = INPUT_NONE;
				}
				else if ( this.inputRepeated != INPUT_NONE )
				{
					this.inputIsRepeated = true;
					
					if ( !this.isPausing )
						this.gameInput();
				}
				
				if ( !this.isPausing )
					this.gameLogic();
				if ( this.repaint )
				{
					this.repaint = false;
					this.repaint();
				}
	
				//系统时间
				this.timeLogic = System.currentTimeMillis() - this.timeLogic;
				this.timeLogic = this.timeLogic % this.interval;
				
				long sleepTime = timeExcessCount( this.interval - this.timeLogic );
				
				// Stores the planned wake time so the next tick can measure oversleep against it.
				this.timeLogic = System.currentTimeMillis() + sleepTime;
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
//#if debug == "true"
				this.showError(e);
//#endif
			}
			catch (RuntimeException e)
			{
//#if debug == "true"
				this.showError((Exception)e);
//#endif
			}
		}
		
		this.midlet.notifyDestroyed();
	}

	/**
	 * 计算剩余时间，防止时间挤压一起执行
	 */
	private long timeExcessCount( long tTime )
	{
		long result;
		
		if ( tTime < 10 )
		{
			this.timeExcess += 10 - tTime;
			result = 10;
		}
		else
		{
			long tExcess;
				
			if ( (tExcess = this.timeExcess) > this.interval / 5 )
				tExcess = this.interval / 5;
			
			if ( tTime - tExcess < 10 )
			{
				tExcess = tTime - 10;
				result = 10;
			}
			else
				result = tTime - tExcess;
			
			this.timeExcess = (int)(this.timeExcess - tExcess);
		}
		
		return result;
	}
	
	/**
	 * Sets a 150 ms tick, full-screen size, the default font and a font height floored at 10, and
	 * marks soft keys as -1. It ends through setState so the enter hook runs for STATE_INIT.
	 */
	protected void initialize()
	{
		this.interval = 150;
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.repaint = true;
		this.font = Font.getDefaultFont();
		this.fontHeight = DisplayUtil.getFontHeight(3);

		if ( this.fontHeight < 10 )
			this.fontHeight = 10;
		
		this.inputPressed = INPUT_NONE;
		this.inputReleased = INPUT_NONE;
		this.inputRepeated = INPUT_NONE;
		this.inputIsRepeated = false;
		this.softkeyOK = -1;
		this.softkeyCancel = -1;
		
		this.setState(XMain.STATE_INIT);
	}
	
	/**
	 * Refreshes width and height on every frame and resets clip and translation to the full screen
	 * at origin before gamePaint. The finally block clears isPainting even when gamePaint throws,
	 * so run never waits on a stale flag.
	 */
	protected final void paint(Graphics graphics)
	{
		try
		{
			this.isPainting = true;
			this.setFullScreenMode(true);
			this.width = this.getWidth();
			this.height = this.getHeight();
			
			StartupScreen.setGraphics(graphics);
			graphics.setClip(0, 0, this.width, this.height);
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setFont(this.font);
			this.gamePaint(graphics);
		}
		catch ( RuntimeException localRuntimeException )
		{
//#if debug == "true"
			this.showError(localRuntimeException);
//#endif
		}
		finally
		{
			this.isPainting = false;
		}
	}
	
	/**
	 * Stores the values that getSoftkeyLeft and getSoftkeyRight return; both are -1 after
	 * initialize.
	 */
	public final void setSoftkey(int softkeyOK, int softkeyCancel)
	{
		this.softkeyOK = softkeyOK;
		this.softkeyCancel = softkeyCancel;
	}

	public final int getSoftkeyLeft()
	{
		return this.softkeyOK;
	}
	
	public final int getSoftkeyRight()
	{
		return this.softkeyCancel;
	}

	/**
	 * The raw code is kept in keyCode. An unmapped key overwrites a pending press only when none
	 * is pending, so a mapped press is not lost before run consumes it. The key also becomes the
	 * held key for repeats.
	 */
	protected final void keyPressed(int keyCode)
	{
		try
		{
			this.keyCode = keyCode;
			int key = this.getInput(keyCode);
			
			if ( this.inputPressed == INPUT_NONE || key != INPUT_UNKNOWN )
			{
				this.inputPressed = key;
				this.inputRepeated = key;
			}
		}
		catch ( RuntimeException e ) {}
	}

	/**
	 * The held key is cleared only when the released key matches it, so releasing a different key
	 * keeps the repeat going.
	 */
	protected final void keyReleased(int keyCode)
	{
		try
		{
			this.keyCode = keyCode;
			int key = this.getInput(keyCode);
			
			if ( this.inputReleased == INPUT_NONE || key != INPUT_UNKNOWN )
			{
				this.inputReleased = key;
				
				if ( this.inputRepeated == key )
					this.inputRepeated = INPUT_NONE;
			}
		}
		catch ( RuntimeException e ) {}
	}

	/**
	 * Soft keys -6 and -7 map first, then direction codes -1 to -5 and digits 2, 4, 8, 6, 5, so
	 * those digits never reach the NUM codes. Other digits map by offset: KEY_NUM3 (51) gives 10 +
	 * 3 = 13, INPUT_NUM3. Star and pound map directly, and anything else is UNKNOWN.
	 */
	private int getInput(int key)
	{
		int result;

		switch ( key )
		{
		case OTHER_SOFTOK:
		{
			result = INPUT_OK;
			break;
		}
		case OTHER_SOFTCANCEL:
		{
			result = INPUT_CANCEL;
			break;
		}
		
		case -1:
		case KEY_NUM2:
		{
			result = INPUT_UP;
			break;
		}
		case -2:
		case KEY_NUM8:
		{
			result = INPUT_DOWN;
			break;
		}
		case -3:
		case KEY_NUM4:
		{
			result = INPUT_LEFT;
			break;
		}
		case -4:
		case KEY_NUM6:
		{
			result = INPUT_RIGHT;
			break;
		}
		case -5:
		case KEY_NUM5:
		{
			result = INPUT_FIRE;
			break;
		}
		default:
		{
			int action = getGameAction(key);
			result = INPUT_UNKNOWN;
			
			if ( key >= KEY_NUM0 && key <= KEY_NUM9 )
				result = INPUT_NUM0 + (key - KEY_NUM0);
			else if ( key == KEY_STAR )
				result = INPUT_STAR;
			else if ( key == KEY_POUND )
				result = INPUT_POUND;
		}
		}

		return result;
	}

	/**
	 * The leave hook still sees the old state and the enter hook sees the new one. statePaint
	 * stays NONE in between, so a paint during the switch draws nothing.
	 */
	public final void setState(int state)
	{
		this.statePaint = STATE_NONE;
		this.stateLeave();
		this.state = state;
		this.stateEnter();
		this.statePaint = state;
		this.repaint = true;
	}

	protected void stateEnter()
	{}
	
	protected void stateLeave()
	{}

	protected void gameInput()
	{}
	
	/**
	 * STATE_INIT builds StartupScreen once, since rMngr is checked for null, and starts loading
	 * unless a load is already under way. STATE_TEMP moves straight to STATE_START, and all other
	 * states do nothing here.
	 */
	protected void gameLogic()
	{
		switch ( this.state )
		{
		case STATE_INIT:
		{
			if ( this.rMngr == null )
			{
				this.rMngr = new StartupScreen( this.gMidlet, this );

				if ( !StartupScreen.loading )
				{
					this.rMngr.load( -1 );
				}
				
				this.fontHeight = DisplayUtil.getFontHeight(3);
		
				if ( this.fontHeight < 10 )
					this.fontHeight = 10;
			}
			break;
		}
		case STATE_TEMP:
		{
			this.setState(STATE_START);
			
			break;
		}
		}

	}
	
	/**
	 * Draws a white screen for STATE_TEMP and the startup screen for STATE_INIT; every other paint
	 * state draws nothing.
	 */
	protected void gamePaint(Graphics graphics)
	{
		switch ( this.statePaint )
		{
		case STATE_TEMP:
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, this.width, this.height);
			
			break;
		}

		case STATE_INIT:
		{
			StartupScreen.paint(graphics);
			
			break;
		}
		}
	}
	
	public final boolean getMusicOn()
	{
		return this.isMusicOn;
	}
	
	public final void setMusicOn(boolean on)
	{
		this.isMusicOn = on;
	}
	
	public final void createMusic(int id)
	{
	}

	/**
	 * The id is ignored; StartupScreen.pauseSound is called regardless.
	 */
	public final void deleteMusic( int nId )
	{
		StartupScreen.pauseSound();
	}
	
	/**
	 * 只播放，不创建
	 */
	public final void playMusic( int nSoundId )
	{
		StartupScreen.playSound( nSoundId, false );
	}
	
	/**
	 * play and loop
	 */
	public final void loopMusic()
	{
		// Fixed id 1; this overload is the one run calls when resuming.
		int nSoundId = 1;
		StartupScreen.playSound(nSoundId, true);
	}
	
	public final void loopMusic(int nSoundId)
	{
		StartupScreen.playSound( nSoundId, true );
	}
	
	/**
	 * 暂停播放
	 */
	public final void stopMusic()
	{
		StartupScreen.stopSound();
	}

	public final boolean getSoundOn()
	{
		return this.isSoundOn;
	}

	/**
	 * Turning sound off also stops the music and cancels any pending resume restart, so run does
	 * not start it again. The setting is passed to StartupScreen in both cases.
	 */
	public final void setSoundOn(boolean on)
	{
		this.isSoundOn = on;
		
		if ( !this.isSoundOn )
		{
			this.stopMusic();
			this.isResumeLoopMusic = false;
		}
		StartupScreen.setSoundEnabled(on);
	}
	
	public final void soundPlayMainMenuSnd()
	{
		this.loopMusic(1);
		this.isMusicLoop = true;
	}
	
	public final void createSound(int id)
	{
	}
	
	public final void deleteSound( int nSoundId )
	{
		StartupScreen.pauseSound();
	}
	public final void playSound(int id)
	{
		StartupScreen.playSound( id, false );
	}
	
	public final void stopSound()
	{
		StartupScreen.stopSound();
	}
	
	public final void setRecordData(Vector records)
	{
		this.recordDataV = records;
	}
	/**
	 * Fills records slots 0 to size-1 from store ids start+1 onward, since RMS record ids begin at
	 * 1; for example, start 2 and size 3 reads ids 3, 4 and 5. If the store is missing, the
	 * defaults at the same offsets are copied instead and the store is created. Other store errors
	 * leave records untouched.
	 */
	public final void recordLoad(Vector records, int start)
	{
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(this.RMS_NAME, false);
			
			for ( int counter = 0; counter < records.size(); counter++ )
				records.setElementAt(rs.getRecord(counter + start + 1), counter);
		}
		catch ( RecordStoreNotFoundException e )
		{
			for ( int counter = 0; counter < records.size(); counter++ )
				records.setElementAt(this.recordDataV.elementAt(counter + start), counter);
			
			this.recordInitialize();
		}
		catch ( RecordStoreException e )
		{
		}
		finally
		{
			try
			{
				if ( rs != null )
					rs.closeRecordStore();
			}
			catch ( Exception e )
			{
			}
		}
	}
	
	/**
	 * Writes each byte array to id counter + start + 1. If the store is missing, the arrays go
	 * into the defaults at the same offsets, and all defaults are then written so the ids line up.
	 */
	public final void recordSave(Vector records, int start)
	{
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(this.RMS_NAME, false);
			
			for ( int counter = 0; counter < records.size(); counter++ )
			{
				byte[] data = (byte[])records.elementAt(counter);
				rs.setRecord(counter + start + 1, data, 0, data.length);
			}
		}
		catch ( RecordStoreNotFoundException e )
		{
			for ( int counter = 0; counter < records.size(); counter++ )
				this.recordDataV.setElementAt((byte[])records.elementAt(counter), counter + start);
			
			this.recordInitialize();
		}
		catch ( RecordStoreException e )
		{
		}
		finally
		{
			try
			{
				if ( rs != null )
					rs.closeRecordStore();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Creates the store and adds every default in order, so in a new store element i gets record
	 * id i + 1, the layout recordLoad and recordSave expect.
	 */
	private void recordInitialize()
	{
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(RMS_NAME, true);
			
			for ( int counter = 0; counter < this.recordDataV.size(); counter++ )
			{
				byte[] data = (byte[])this.recordDataV.elementAt(counter);
				rs.addRecord(data, 0, data.length);
			}
		}
		catch ( RecordStoreException e )
		{
		}
		finally
		{
			try
			{
				if ( rs != null )
					rs.closeRecordStore();
			}
			catch ( Exception e )
			{
			}
		}
	}
	
	/**
	 * Big-endian, needs four bytes of room from start; for example 0x01020304 becomes 01 02 03 04.
	 */
	public final void intToBytes(int i, byte[] data, int start)
	{
		data[start]	   = (byte)((i&0xFF000000)>>24);
		data[start +1] = (byte)((i&0x00FF0000)>>16);
		data[start +2] = (byte)((i&0x0000FF00)>>8);
		data[start +3] = (byte)(i&0x000000FF);
	}

	public final int bytesToInt(byte[] data, int start)
	{
		// Each byte is masked with 0xFF so sign extension does not spill into the higher bits.
		return (((data[start] &0xFF) <<24) | ((data[start + 1]&0xFF) <<16)
				  | ((data[start + 2]&0xFF) <<8) | (data[start + 3]&0xFF));
	}
	
	/**
	 * Keeps only the low 16 bits, big-endian, and drops the rest.
	 */
	public final void shortToBytes(int i, byte[] data, int start)
	{
		data[start]	   = (byte)((i&0x0000FF00)>>8);
		data[start +1] = (byte)(i&0x000000FF);
	}
	
	public final short bytesToShort(byte[] data, int start)
	{
		// The short cast restores the sign, so bytes FF FF give -1.
		return (short)((((data[start] &0xFF) <<8) | (data[start + 1]&0xFF)));
	}
	
	public final void showInfo(String info)
	{
	}

	public final void showError(Exception e)
	{
	}
	
	/**
	 * The first call only creates the thread; a connection is started only by a later call once
	 * the thread exists.
	 */
	public void startHTTPConnection()
	{
		if ( this.httpThread == null )
		{
			this.httpThread = new HttpThread();
			this.isHttpThreadDisconnection = false;
		}
		else
			this.httpThread.startConnection();
	}
	
	public void stopHTTPConnection()
	{
		if ( this.httpThread != null )
			this.httpThread.stopConnection();
		
	}
	
	/**
	 * 向网页提交数据
	 */
	public void sendHTTPData()
	{
		this.httpThread.send();
	}

	public void addHTTPData(byte[] data)
	{
		this.httpThread.addData(data);
	}
	
	public void addHTTPData( byte[] data, int size )
	{
		// A size larger than the array is ignored without adding anything.
		if( size <= data.length )
			this.httpThread.addData(data, size);
	}

	public void addHTTPData(int data)
	{
		this.httpThread.addInt(data);
	}	
	
	public void addHTTPData(long data)
	{
		this.httpThread.addData(data);
	}
	
	public void addHTTPData(String data)
	{
		this.httpThread.addData(data);
	}	
	
	public byte[] getHTTPData(int size)
	{
		return this.httpThread.getData(size);
	}
	
	public int getHTTPDataSize()
	{
		return this.httpThread.getDataSize();
	}
	
	/**
	 * 得到服务器返回的字符串
	 */
	public String getHTTPString()
	{
		return this.httpThread.getString();
	}
	
	/**
	 * Stores url, prefixed with the literal token shown, in the thread's url field; the thread
	 * must already exist.
	 */
	public void setURL(String url)
	{
		this.httpThread.url = new StringBuffer().append("@PROXY_HOST@").append(url).toString();
	}
	/**
	 * 设置连接类型
	 */
	public void setConnectionType( int type )
	{
		this.httpThread.setConnectionType(type);
	}
	
	public boolean isHTTPThreadNull()
	{
		if( this.httpThread == null )
		{
			return true;
		}
		
		return false;
		
	}
	
	public void activeHTTP()
	{
		if( this.httpThread != null )
			this.httpThread.activate();
	}
	
	/**
	 * Drops the thread after terminating it, so the next startHTTPConnection builds a fresh one.
	 */
	public void killHTTP()
	{
		this.httpThread.terminate();
		this.httpThread = null;
	}
	
	public byte getHttpError()
	{
		return this.httpThread.getError();
	}
	
	public boolean isHTTPTransSucceed()
	{
		return this.httpThread.isTransSucceed();
	}
	
	/**
	 * Any exception from the activation client is swallowed.
	 */
	public static void showActivationMainMenu()
	{
		try
		{
			pasClient.showActivationMainMenu();
			
		}catch( Exception e ){}
	}
	
	public static boolean productIsActivated()
	{
		return pasClient.isActivated();
	}
	
	/**
	 * A negative counter is clamped to 0 before page 3 is shown with it, and only when the product
	 * is not activated.
	 */
	public static void showBuyPage()
	{
		try
		{
			if (playerCount < 0)
				playerCount = 0;
			
			if ( !pasClient.isActivated() )
			{
					trialform.showPage(3, playerCount);
			}
		}catch( Exception e ){}
	}
	
	/**
	 * The new count is saved right away, so it survives a restart.
	 */
	public void deductPlayerCount()
	{
		if ( !pasClient.isActivated() )
		{
			playerCount --;
			saveGame();
		}
	}
	
	/**
	 * Keeps a single record at id 1: it overwrites the record when the store has one and adds it
	 * otherwise.
	 */
	public void saveGame()
	{
		byte[] data = this.putData();
		RecordStore rs;
		
		try
		{
			rs = RecordStore.openRecordStore( SAVE_STORE, true );
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (RecordStoreFullException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called first in start. When the store does not exist, saveGame writes the current count (3
	 * at startup), so the store exists on later runs.
	 */
	public void loadGame()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( SAVE_STORE, false );

			if ( rs != null )
				if ( rs.getNumRecords() > 0 )
				{
					byte[] data = rs.getRecord(1);
					importData(data);
				}
		} 
		catch (RecordStoreNotFoundException e)
		{
			saveGame();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
				}
			}
		}
	}
		
	/**
	 * Writes playerCount as a 4-byte big-endian int; returns null if the write fails.
	 */
	private byte[] putData()
	{
		ByteArrayOutputStream bytaosm = null;
		DataOutputStream dataosm = null;
		byte[] data = null;

		bytaosm = new ByteArrayOutputStream();
		dataosm = new DataOutputStream(bytaosm);
		
		try
		{
			dataosm.writeInt(playerCount);

			data = bytaosm.toByteArray();
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				dataosm.close();
				dataosm = null;
			}
			catch (IOException e)
			{
			}

			try
			{
				bytaosm.close();
				bytaosm = null;
			}
			catch (IOException e)
			{
			}
		}
		return data;
	}

	/**
	 * Reads the first four bytes as playerCount; if the data is shorter, the exception is
	 * swallowed and the count keeps its previous value.
	 */
	private void importData(byte[] data)
	{
		ByteArrayInputStream bytaism = null;
		DataInputStream datais = null;

		bytaism = new ByteArrayInputStream(data);
		datais = new DataInputStream(bytaism);

		try
		{
			playerCount = datais.readInt();
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				datais.close();
				datais = null;
			}
			catch (IOException e)
			{
			}
			try
			{
				bytaism.close();
				bytaism = null;
			}
			catch (IOException e)
			{
			}
		}
	}
}
