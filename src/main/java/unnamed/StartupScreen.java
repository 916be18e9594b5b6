/*
 * Runs a startup sequence on a 240x320 canvas. load shows a brand image, reads image, option,
 * language, text and sound resources, and waits out a minimum display time. It then either opens a
 * language list or hands control back to the main canvas. One static state value decides what
 * paint draws and whether handleKey consumes a key, so load, paint and handleKey all depend on it.
 * Language codes, texts, the text table, the portal URL and the stored options sit in static
 * fields exposed through static helpers, and the constructor must run before load because
 * loadTexts reaches resources through the stored instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StartupScreen 
{
	private static GMIDlet midlet;
	private static XMain mainCanvas;
	
	private static StartupScreen instance = null;
	public static Graphics g;
	
	/**
	 * State passed to the main canvas by exitToState once startup is done.
	 */
	private static int		 returnState;
	
	/**
	 * -1 paints a white flash, 0 the brand image, 1 the language list and 99 nothing; handleKey
	 * only consumes keys in state 1.
	 */
	private static int    state	 	 = -1;

	protected static Image background = null;
	/**
	 * Suffix of the brand image resource that loadBrandImage reads; load also uses it to time the
	 * wait.
	 */
	private byte brandIndex;
	
	public static boolean loading = false;
	
	/**
	 * Sheets read by load: indices 0 and 1 feed drawSoftKey, 2 feeds drawScore and 3 is drawn
	 * above the title.
	 */
	private static Image images[];
	
	////////////////////////////////////////////////////////////////////////////
	// Language
	
		private static String			texts[];
		/**
		 * Rows read by readTextTable; row 3 is rebuilt by loadTexts to include the version.
		 */
		private static String			textTable[][];
		protected static byte			langCount;
		/**
		 * Compacted in place by loadLanguages so that only the first langCount entries are valid
		 * codes.
		 */
		protected static String			langCodes[];
		/**
		 * One image per language, shown as the rows of the language list.
		 */
		private static Image			itemImages[];
	
		private static int				selected;
		/**
		 * Index of the first visible list row, kept by handleKey so that the selected row stays on
		 * screen.
		 */
		private static int				scrollOffset;
		
		private static int				cursorStep;
		/**
		 * Pairs of x and y offsets cycled by paint so that the selection box shifts one pixel each
		 * frame.
		 */
		private static final int		cursorOffsets[] = { -1, -1,  1, -1,  1, 1,  -1, 1 };
		
		/**
		 * Index into langCodes; -1 means no language was stored, which makes loadLanguages pick
		 * one from the locale and ask the user.
		 */
		protected static byte			language = -1;

	////////////////////////////////////////////////////////////////////////////
	// Options
		
		public static String url;
		
		/**
		 * 1 plays sounds, 0 mutes them; it stays -1 until options are loaded or setSoundEnabled
		 * runs, and playSound is silent in that case.
		 */
		private static byte		 	soundOn = -1;				
		
		/**
		 * Stored with language and soundOn in the options record and reset to 2 by resetOptions.
		 */
		private static byte			mode = -1;
		
		/**
		 * Read from the MIDlet-Version property by loadLanguages, which runs before any loadTexts,
		 * so row 3 of the text table can include it.
		 */
		private static String		version;
		

	/**
	 * Keeps the MIDlet, the canvas and this object in static fields because the static paint, text
	 * and option helpers need them.
	 */
	public StartupScreen(GMIDlet midlet, XMain mainCanvas) 
	{
		StartupScreen.midlet = midlet;
		StartupScreen.mainCanvas = mainCanvas;
		instance = this;
		
		language = -1;
		loading = false;		
	}
	
	/**
	 * Blocks the calling thread through the whole loading phase and returns only after the
	 * language list is shown or exitToState has run.
	 */
	public final void load(int returnState) 
	{
		// Set static loading screen
		loading = true;
		
		
		// Start loading time
		long time = System.currentTimeMillis();
		
		// Set state
		StartupScreen.returnState = returnState;

		// Get first image to show
		brandIndex = 0;
		loadBrandImage();
		
		state = 0;
		// serviceRepaints inside repaintNow makes the brand image appear before the slower
		// resource reading starts.
		repaintNow();

		
		// Load loading screen images
			try 
			{
				// Create input stream
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l"));
				
				// Read amount of images
				images = new Image[ dis.readByte() ];
				
				// Load images
				for (int i = 0; i < images.length; i++)
				{							
					// Any read failure skips the remaining images without an error, so later
					// entries can stay null.
					readImageAt(dis, i);
				}
				
				dis.close();
			}
		
			catch (Exception e) 
			{
			}
		
		
		// Load options and sound / language data
			resetOptions();
			// resetOptions runs first so that a missing or corrupt record leaves language at -1,
			// and a stored record then overrides those defaults.
			loadOptions();
			
			// True only when no language came from the options, meaning the user must choose one.
			boolean askLanguage = loadLanguages();
			
			try 
			{
				DataInputStream s;
				// Sound data is optional, and any failure here is ignored.
				SoundPlayer.load(s = new DataInputStream(getClass().getResourceAsStream("/snd")));
				s.close();
			}
		
			catch (Exception e) 
			{
			}
			
			// The language menu loads its item images, otherwise texts are loaded now
			if (askLanguage)
			{
				// Texts are not loaded yet in this branch; handleKey loads them once a language is
				// confirmed.
				loadItemImages();
			}
			
			else
			{
				loadTexts();
		
				DisplayUtil.loadResources(getClass());
			}
		
		
		// Wait loading screen time
			while (true)
			{
				// Polls every 100 ms until 1500 ms have passed since load began. brandIndex then
				// becomes 1, the check for a further brand image fails, and the loop ends.
				if (state == 0 && System.currentTimeMillis() - time > (brandIndex + 1) * 1500)
				{	
					brandIndex++; 
					
					if (brandIndex < 1)
					{
						loadBrandImage();
						
						// Repaint
						repaintNow();
					}
					
					break;
				}
				
				try { Thread.sleep(100); }
					catch (Exception e) { }
			}

		// Show language selection
		if (askLanguage)
		{
			state = 1;
			repaintNow();
			return;
		}
			
		// Finish now
		exitToState();
	}
	
	/**
	 * Replaces background with the image for the current brandIndex; a missing resource keeps the
	 * previous one.
	 */
	private void loadBrandImage() 
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/br" + brandIndex));
			background = readImage(dis);
			dis.close();
		}
		
		catch (Exception e)
		{ }
	}
	
  /**
   * drawSoftKey, drawFrame and drawTitle draw through this Graphics rather than the one passed to
   * paint, so it must be set first.
   */
  public static void setGraphics(Graphics g)
  {
    StartupScreen.g = g;
  }
  
	public static void clearBackground() 
	{
		background = null;
	}

	/**
	 * Prepares the language list; images are only loaded when there is more than one language, and
	 * selection, scroll and cursor restart at zero.
	 */
	private void loadItemImages() 
	{
		// Load language images
		if (langCount > 1)
		{
			itemImages = new Image[langCount];
			
			for (int i = 0; i < langCount; i++)
			{
				itemImages[i] = loadImage("lp__", langCodes[i]);
			}
		}
		
		// Default
		selected = 0;
		
		cursorStep = 0;
		
		scrollOffset = 0;
	}
	
	/**
	 * Reads a flag byte, which is ignored, then a short length and that many image bytes. A length
	 * of 0 or less leaves the slot null, and a negative ix only returns the image without storing
	 * it.
	 */
	private static Image readImageAt(DataInputStream in, int ix)
	{
		Image image = null;
		
		try
		{
			// Reject previous images
			if (ix >= 0)
				StartupScreen.images[ix] = null;
			
			// Ignore flags
			in.readByte();
			
			// Read binary image
			short size;
			if ((size = in.readShort()) > 0)
			{
				byte data[] = new byte[size];
				in.readFully(data, 0, size);
				image = Image.createImage(data, 0, size);
				
				// Wait a delay
				try 
				{ 
					Thread.sleep(50);
				} 
				catch (InterruptedException e) { }
				
								
				// Store image
				if (ix >= 0)
					StartupScreen.images[ix] = image;
			}
		} 
		
		catch (Throwable t) 
		{
			// Lets checked exceptions leave a method that declares none; writing throw tells the
			// compiler that this path ends.
			throw rethrow(t);
		}
		
		return image;
	}
	
	/**
	 * serviceRepaints blocks until the pending paint has finished, so the new state is on screen
	 * when this returns.
	 */
	private static void repaintNow()
	{
		mainCanvas.repaint();
		mainCanvas.serviceRepaints();
	}

	/**
	 * Releases the startup-only images but keeps indices 2 and 3, which drawScore and drawTitle
	 * still use, and keeps the background in Assets.images[0].
	 */
	private static void exitToState() 
	{
		mainCanvas.setState(returnState);
		
		// From here on paint draws nothing and handleKey returns every key to its caller.
		state = 99;
		
		// Dereference images
			images[0] = null;
			images[1] = null;

			if (itemImages != null)
				for (int i = 0; i < itemImages.length; i++)
					itemImages[i] = null;

			// Store static reference
			Assets.images[0] = background;
	}
	
	public final void openLink(Command command) 
	{
		if (url != null)
		{
			try 
			{
				midlet.platformRequest(url);
			} 
			catch (Exception e) { }
	
			// The app is destroyed whether or not the platform request threw.
			midlet.destroyApp(true);
		}
	}
	
	/**
	 * Returns 0 when the key was consumed and the key itself when the caller should handle it.
	 */
	public final int handleKey(int key)
	{
		if (key == 0)
			return 0;
		
		switch (state)
		{
			case 1:
			{
				switch (key)
				{
					// Confirm selected language
					case XMain.INPUT_OK: case XMain.INPUT_FIRE:
					{
						// Order matters: texts need language set, and saveOptions must store the
						// new value before exitToState.
						StartupScreen.language = (byte) selected;
						
						loadTexts();
						
						DisplayUtil.loadResources(getClass());
						
						try { saveOptions(); }
						catch (Exception e) { }
						
						exitToState();
						return 0;
					}
					
					// Up and down wrap around, so with 5 languages up from 0 goes to 4 and down
					// from 4 goes to 0.
					case XMain.INPUT_UP: selected--; if (selected < 0) selected = langCount - 1; break;
					case XMain.INPUT_DOWN: selected++;  if (selected > langCount - 1) selected = 0; break;
				}
				
				// vis is how many rows fit in the list. With 20-pixel images vis = 274 / 34 = 8,
				// so selecting index 9 from offset 0 moves scrollOffset to 9 - 8 + 1 = 2.
				int vis = 274 / (itemImages[0].getHeight() + 14);
				if (selected < scrollOffset) scrollOffset = selected; else 
				if (selected > scrollOffset + vis - 1) scrollOffset = selected - vis + 1;
				
				return 0;
			}
		}
		
		return key;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Paint
	
	public static void paint(Graphics gg) 
	{
		// state 0 centres the background on the 240x320 screen; state 1 draws the list, whose step
		// of image height plus 14 pixels matches the row count used in handleKey.
		switch (state)
		{
			// White flash
			
			case -1:
			{
				gg.setColor(0xFFFFFF);
				// The oversized rectangle covers the screen whatever the current clip or
				// translation.
				gg.fillRect(-512, -512, 1024, 1024);
				break;
			}
			
			// Loading
			
			case 0:
			{
				gg.setColor(0xFFFFFF);
				
				gg.setClip(0, 0, 240, 320);
				gg.fillRect(0, 0, 240, 320);
				
				if (background != null)
				{
					gg.drawImage(background, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				}

				break;
			}

				
			// Language
			
			case 1:
			{
				gg.setClip(0, 0, 240, 320);
				gg.setColor(0xFFFFFF);
				gg.fillRect(0, 0, 240, 320);
				
				gg.setColor(0xFF0000);
				
				int j = scrollOffset;
				int h = itemImages[0].getHeight();
				
				// Rows start at y 27 and stop before 288 minus the image height. With h = 20 that
				// gives rows at 27, 61 and so on up to 265, which is 8 rows.
				for (int i = 27; i < 288 - h; i += h + 14)
				{
					if (j >= langCount)
						break;
					
					if (j == selected)
					{		
						gg.setColor(0xFF0000);
						// The x argument reads cursorStep before the y argument does, so one frame
						// uses one pair; after 4 pairs the step returns to 0.
						gg.drawRect(10 + cursorOffsets[cursorStep++], i - 1 + cursorOffsets[cursorStep++], 220, h + 2);
						
						if (cursorStep >= cursorOffsets.length)
							cursorStep = 0;
					}
											
					gg.drawImage(itemImages[j++], 120, i, Graphics.TOP | Graphics.HCENTER);
				}
				
				if (scrollOffset > 0)
					drawSoftKey(99, 297, Graphics.TOP);
				
				if (j < langCount)
					drawSoftKey(120, 297, Graphics.BOTTOM);
				
				// Up and down indicators appear only when rows are hidden above or below; the
				// third key is always drawn.
				drawSoftKey(2, 297, Graphics.HCENTER);
				
				break;
			}
				
			//
			
			case 99:
				break;
		}
	}

	/**
	 * The anchor only selects the sheet and frame: TOP gives sheet 0 frame 0, BOTTOM sheet 0 frame
	 * 1, HCENTER sheet 1 frame 0 and VCENTER sheet 1 frame 1. key becomes the x position and y is
	 * always 297.
	 */
	private static final void drawSoftKey(int key, int y, int anchor)
	{		
		g.setColor(0xFF0000);

		switch (anchor)
		{
			case Graphics.HCENTER: drawButtonImage(1, key, 297, 2, 1, 0, 0); break;
			case Graphics.VCENTER: drawButtonImage(1, key, 297, 2, 1, 1, 0); break;

			case Graphics.LEFT: break;
			case Graphics.RIGHT: break;
			default: break;
				
			case Graphics.TOP: drawButtonImage(0, key, 297, 2, 1, 0, 0); break;
			case Graphics.BOTTOM: drawButtonImage(0, key, 297, 2, 1, 1, 0); break;
		}
	}
	
	
	private static void drawButtonImage(int image, int x, int y, int w, int h, int frame, int anchor)
	{
		drawFrame(images[image], x, y, 2, 1, frame, 0);
	}

	/**
	 * Splits img into w columns and h rows and draws one cell at x,y by its top-left corner. A
	 * 40x20 image with w = 2, h = 1 and frame 1 draws the region starting at x 20, 20 wide.
	 */
	private static void drawFrame(Image img, int x, int y, int w, int h, int frame, int row)
	{
		// Get frame size
		int width  = img.getWidth() / w;
		int height = img.getHeight() / h;
		
		// Draw frame
		g.drawRegion(img, width * frame, height * row, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws right to left from the last digit. With a 130-pixel sheet cw is 10, so "-12" puts 2 at
	 * x+20, 1 at x+10 and '-' (frame 11) at x.
	 */
	public static final void drawScore(int player, String number, int x, int y)
	{
		char[] digits = number.toCharArray();
		Image image = images[2];
		int cw = image.getWidth() / 13;
		
		x += (digits.length - 1) * cw;
		
		for (int i = digits.length - 1; i >= 0; i--)
		{
			int v;
			
			switch (digits[i])
			{
				case '-': v = 11; break;
				case '+': v = 10; break;
				default:  v = digits[i] - '0'; break;
			}
						
			drawFrame(image, x, y, 13, 1, v, 0);
			
			x -= cw;
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Big title
	
	private static 	 int	 	titleY = 1;
	private static 	 int	 	titleTick = 0;
	private static   Image		titleImage = null; 

	
	/**
	 * Needs a valid language, because the title image is chosen by its code.
	 */
	public final void initTitle()
	{
		titleY = -20;
		titleTick = 0;
		titleImage = loadImage("title__", langCodes[language]);
	}
	
	public static void clearTitle()
	{
		titleImage = null;
		images[3] = null;
	}
	
	/**
	 * Each call moves the title down 3 pixels, from -20 until it stops at 52 after 24 calls;
	 * images[3] is drawn 25 pixels above it.
	 */
	public static void drawTitle()
	{
		g.setClip(0, 0, 240, 320);
		
		if (titleImage != null)
		{
			if (++titleTick > 0)
			{
				titleTick = 0;
				
				if ((titleY += 3) > 52)
					titleY = 52;
			}
			
			g.drawImage(titleImage, 120, titleY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(images[3], 120, titleY - 25, Graphics.VCENTER | Graphics.HCENTER);

		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Text utility
	
	public static final String getTableString(int column, int id)
	{
		// Looks up entry id in row 0 of the table; column is not used.
		return textTable[0][id];
	}
	
	public static final String[] getTableRow(int id)
	{
		return textTable[id];
	}
	
	public static final String getText(int id)
	{
		return texts[id];
	}
  
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Input utility
	
	
	public static final int keyToAction(int keyCode) 
	{
		// Codes that are not listed map to -1.
		int ret = -1;
		
		switch (keyCode)
		{
			case -1:
				ret = 3;
				break;
		      
		    case 13:
		    case 26:
		      	ret = 4;
		      	break;
		   
		    case 20:
		      ret = 1;
		      break;
		      
		    case 30:
		      ret = 0;
		      break;
		      
		    case 32:
		      ret = 0;
		      break;
		      
		    case 33:
		      ret = 1;
		      break;
				
		    case 38: ret = 0; break;
		    case 39: ret = 2; break;
		    
		    case 41: ret = 0; break;
		    case 42: ret = 0; break;
		}
		
		return ret;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio utility
	
	public static final void playSound(int sound, boolean loop) 
	{
		// Sound 0 is played as sound 1
		if (sound == 0) sound = 1;
		
		// soundOn must be exactly 1; its initial -1 also keeps the game silent.
		if (soundOn == 1)
			SoundPlayer.play(sound, loop);
	}
	
	public static final void stopSound() 
	{
		SoundPlayer.stop();		
	}
		
	public static final void pauseSound()
	{
		SoundPlayer.stop();
	}

	public static final int getSoundFlag(int mode)
	{
		return soundOn;
	}
	
	public static final void setSoundEnabled(boolean on)
	{
		soundOn = on ? (byte) 1 : (byte) 0;
	}
	
	public static String[] getMenuItems() 
	{
		// With more than one language the list grows from 2 to 4 items, adding the language entry.
		int count = langCount > 1 ? 2 : 0;
				
		String menuItems[] = new String[count + 2];

		// Default items
		menuItems[0] = texts[5] + " " + texts[6];
		menuItems[1] = texts[5] + " " + texts[7];
		
		// Language item
		if (count > 0)
		{
			menuItems[2] = texts[4];
			menuItems[3] = texts[5] + " " + texts[7];
		}
		
		
		return menuItems;
	}
	
	/**
	 * Reads one image entry: a flag byte, a short length, the image bytes and, when flag bit 2 is
	 * set, a short frame count. A length of 0 returns at once and leaves framesInfo untouched.
	 */
	public static final void readFrames(DataInputStream dis, Image[] frames, byte[] framesInfo, int id, int offset, boolean flag)
	{
		try 
		{
			int frameSeen = 0;
			byte[] frameData = null;		
			
			// Read header bits
			byte flags = dis.readByte();
			
			// Get image length
			short size = dis.readShort();
			
			// Check if image holds several frames
			boolean patch = ((flags & 2) != 0) ? true : false;
					
			// Without the patch flag, offset becomes 0, so only the whole-image branch can run.
			if (!patch)
				offset = 0;
			
			// Just skip empty images
			if (size == 0) 
				return;
			
			// Read whole image
			byte[] pattern = new byte[size];
			// pattern is the base image; every patched frame starts from a fresh copy of it.
			dis.readFully(pattern);
			
			// Get frame count
			short fc = (short) (patch ? dis.readShort() : 1);
			
			// A negative offset builds every frame from the patches
			if (offset < 0)
			{
				// Create buffer
				byte[] imageData = new byte[size];
				
				// Go to next frame position in image patches
				for (int i = 0; i < fc; i++)
				{
					// Patch data is consumed even when a frame slot is already filled, so the
					// stream stays aligned for the next frame.
					frameSeen |= 1 << (i + 8);
					
					// Get a new buffer
					System.arraycopy(pattern, 0, imageData, 0, pattern.length);
					
					// Patch frame
					if (i > 0)
					{
						// Check if patch count can be read as a byte
						int cc = dis.readByte() & 0xFF;
						
						
						// A zero count means the count follows as a short
						if (cc == 0) cc = dis.readShort();
						
						// Perform patch
						for (int k = 0; k < cc; k++)
							imageData[dis.readShort()] = dis.readByte();
					}
					
					// Actually load images now
					if (frames[id + i] == null)
					{
						// Each frame is built only once; later calls keep the existing image.
						frames[id + i] = Image.createImage(imageData, 0, imageData.length); 
					
						// Wait a delay
						try 
						{ 
							Thread.sleep(50);
						}
						
						catch (InterruptedException e) { }
					}
				}
			}
			
			// Use the whole image
			else
			{
				frameSeen = 0x100;
				
				if (frames[id] == null) 
				{
					frames[id] = Image.createImage(pattern, 0, pattern.length); 
					
					// Wait a delay
					try 
					{ 
						Thread.sleep(50);
					}
					
					catch (InterruptedException e) { }
				}
			}
			
			// Store frame count and flags
		
			framesInfo[id] = (byte) fc;
			// The low bits hold the frame count, and flag bit 4 adds 0x80.
			framesInfo[id] |= frameSeen;
			
			// Header bit 4 sets flag 0x80
		
			if ((flags & 4) != 0)
				framesInfo[id] |= 0x80;
		} 
		
		catch (Throwable t) 
		{
			throw rethrow(t);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Resource loading
	
		private static Image readImage(DataInputStream dis) throws IOException
		{	
			try {
			short size;
			// A short length prefix comes first, then the bytes of one image.
			byte[] data = new byte[size = dis.readShort()];
			dis.readFully(data);
			return Image.createImage(data, 0, size);
			} 
			
			catch (Throwable t) 
			{
				throw rethrow(t);
			}
		}
		
		/**
		 * Only IOException gives a null result; other throwables from readImage pass through after
		 * the stream is closed.
		 */
		private Image loadImage(String code, String lang) 
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(code + lang));
			Image image = null;
			
			try
			{
				image = readImage(dis);
			}
			
			catch (IOException e)
			{ }
			
			finally
			{
				try { dis.close(); } catch (Exception e) { }
			}
			
			return image;
		}
		
		/**
		 * A short count n comes first, then n modified-UTF strings; a negative count makes the
		 * array creation fail.
		 */
		private static final String[] readStringArray(DataInputStream dis) throws IOException
		{
			String data[];
			short size;
			
			data = new String[size = dis.readShort()];
			
			for (int i = 0; i < size; i++)
			{
				data[i] = dis.readUTF();
			}
			
			return data;
		}
	
		/**
		 * The end of the stream is the expected way out: readUTF throws and the catch block
		 * finishes the setup and returns.
		 */
		private boolean loadLanguages()
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
			
			try
			{
				// Read language code list
				langCodes = readStringArray(dis);
				
				// Check languages to be loaded
				langCount = 0;
				
				// Valid codes are moved down over rejected ones, so with codes a, b, c where only
				// b is missing, langCodes starts a, c and langCount is 2.
				for (int i = 0; i < langCodes.length; i++)
				{
					try
					{
						DataInputStream d = new DataInputStream(getClass().getResourceAsStream
								(
								 "/text__" + langCodes[i] + ".txt"
								)
							);
						// A missing text resource wraps null, so close throws and the code is
						// dropped.
						d.close(); d = null;
						
						// Try to force GC
						System.gc();
					}
					
					catch (Exception e)
					{
						// Invalidate file
						langCodes[i] = null;
						
						continue;
					}

					// Use new name
					langCodes[langCount++] = langCodes[i];
				}
				
				// Shortcut language selection if there's only one
										
				if (langCount == 1)
				{
					// With one language this also makes the later check skip the language list.
					language = 0;
				}
				
				// Read entries until the end of the file; the portal entries hold the URL
				while (true)
				{
					String s = dis.readUTF();
					
					if ("portalJadURL".equals(s) || "portalURL".equals(s))
					{
						String newUrl;
						
						// A plain value is used as the URL as it is; a jad: value names an
						// application property instead.
						if (!(newUrl = dis.readUTF()).startsWith("jad:"))
							url = newUrl;
						
						else
						{
							url = newUrl.substring(4);
							
							// With text after the last '|', as in jad:P|Q, the URL becomes Q&url=
							// followed by the encoded value of property P.
							if ((newUrl = url).lastIndexOf('|') != -1 && newUrl.substring(newUrl.lastIndexOf('|') + 1).trim().length() != 0)
							{
								String urlProp = newUrl.substring(0, newUrl.lastIndexOf('|'));
								String extra = newUrl.substring(newUrl.lastIndexOf('|') + 1);

								newUrl = midlet.getAppProperty(urlProp);
								
								if (newUrl != null)
									{
									newUrl = extra + "&url=" + urlEncode(newUrl);
									
									// Check length
									if (newUrl.length() > 128)
									{
										// Over 128 characters the built URL falls back to the raw
										// property value.
										newUrl = midlet.getAppProperty(urlProp);
									}
									
									url = newUrl;
									}
															
								else
									url = null;
									
							}
							
							else
							{
								// Without trailing text the whole remainder, or the part before
								// '|', is the property name, and a missing property leaves url
								// null.
								String urlProp = newUrl.lastIndexOf('|') == -1 ? newUrl : newUrl.substring(0, newUrl.lastIndexOf('|'));
								newUrl = midlet.getAppProperty(urlProp);
								url = newUrl;
							}
						}
					}
				}
			}
			
			catch (Exception e)
			{
				try { dis.close(); }
					catch (Exception ex) { }
				
				// Read MIDlet version
				version = midlet.getAppProperty("MIDlet-Version");
								
				// True when no language was stored, so the user has to choose one
				boolean langLoaded = false;

				// Read current language property
				if (language < 0)
				{
					String locale = System.getProperty("microedition.locale");
					
					if (locale == null)
						language = 0;
	
					else
					{
						// Try to find a language code that matches with localization string
						language = 0;
						
						// Picks the first code the locale begins with: locale de-DE with codes en,
						// de gives language 1; no match gives 0.
						while (language < langCount && !locale.startsWith(langCodes[language]))
							language++;
						
						if (language >= langCount)
							language = 0;
					}
					
					langLoaded = true;
				}
				
				return langLoaded;
			}
		}

		/**
		 * Spaces become '+', and letters, digits, '-', '_' and '.' stay as they are; other
		 * characters become '%' plus their upper-case hex code, so '/' becomes %2F.
		 */
		private static String urlEncode(String e)
		{
			StringBuffer buffer = new StringBuffer();
			char ch;
			
			for (int i = 0; i < e.length(); i++)
			{
				ch = e.charAt(i);
				
				if (ch == ' ')
					buffer.append("+");
				
				else if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && ch != '-' && ch != '_' && ch != '.')
					buffer.append("%").append(Integer.toHexString(ch).toUpperCase());
				
				else
					buffer.append(ch);
			}
			
			return buffer.toString();
		}
	
		////////////////////////////////////////////////////////////////////////////////////////////
		// Change current language
		
		public final void setLanguage(byte langId)
		{
			// Ignores out-of-range ids and the current language; otherwise it reloads texts and
			// resources and saves the choice.
			if (langId < 0 || langId >= langCount || langId == language)
				return;
			
			byte oldLanguage = language;
			language = langId;
			
			loadTexts();
			
			if (langCodes[langId].equals("ru"))
			{					
				DisplayUtil.loadResources(getClass());
			}
			
			else if (langCodes[langId].equals("el"))
			{
				DisplayUtil.loadResources(getClass());
			}
			
			else
			{
				if (langCodes[oldLanguage].equals("el"))
				{					
				}
				
				else if (langCodes[oldLanguage].equals("ru"))
				{
				}
			}
			
			DisplayUtil.loadResources(getClass());
			
			try
			{
				saveOptions();
			}
		
			catch (Exception e) { }
		}
	
		////////////////////////////////////////////////////////////////////////////////////////////
		// Load texts
		
		private static final synchronized void loadTexts()
		{
			// Needs instance, langCodes, language and version to be set, so it can only run after
			// the constructor and loadLanguages.
			try
			{
				DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + langCodes[language] + ".txt"));
				texts = null;
				texts = readStringArray(dis);
							
				// Generate texts
				texts[0] = "i";
				// The first three entries are replaced after reading, so the file's own values for
				// them are not used.
				texts[1] = "ii";
				texts[2] = "iii";
				
				// Read text table
				readTextTable(dis);
				
				// Lower case all texts
				for (int i = 0; i < texts.length; i++)
					texts[i] = texts[i].toLowerCase();
						
				// Complete MIDlet version text
				String tableRow[] = new String[1];
				// Joins the two entries of row 3 around the version: A and B give "A " + version +
				// B.
				tableRow[0] = new String(textTable[3][0] + " " + version + textTable[3][1]);
				textTable[3] = tableRow;
				
				dis.close();
				dis = null;
			}
			
			// Fall back to the first language
			catch (Exception e)
			{
				// Retries once with language 0; when that fails as well, the recursion stops
				// because language is already 0.
				if (language != 0)
				{
					language = 0;
					loadTexts();
				}
			}
		}
				
		/**
		 * Exactly 18 arrays are read in order, and a shorter file throws, which sends loadTexts to
		 * its fallback.
		 */
		private static void readTextTable(DataInputStream dis) throws IOException
		{
			textTable = new String[18][];
			
			for (int i = 0; i < 18; i++)
			{
				textTable[i] = readStringArray(dis);
			}
		}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Options saving / loading
	
		private static void loadOptions()
		{
			// With no record stores at all the reset defaults stay.
			if (RecordStore.listRecordStores() == null)
				return;
			
			DataInputStream in = null;
			RecordStore s = null;

			
			// Read options
				try
				{	
					// Record 1 holds language, sound flag, mode and a checksum byte, as written by
					// saveOptions.
					s = RecordStore.openRecordStore("opt", false);
					in = new DataInputStream(new ByteArrayInputStream(s.getRecord(1)));
						
					language = in.readByte();
					soundOn = in.readByte();
					mode = in.readByte();
						
					// Read checksum
					byte value = in.readByte();
					
					// The checksum is the byte sum: language 1, sound 1 and mode 2 give 4.
					if ((byte) (language + soundOn + mode) != value)
					{
						resetOptions();
					}
				}
				
				catch (Exception e)
				{
					resetOptions();
				} 
				
				finally
				{
					if (in != null)
						try { in.close(); } catch (IOException e) { }
				}
						
			// Delete RMS if there's an error
				try
				{
					if (s != null)
						s.closeRecordStore();
				}
				
				catch (RecordStoreException ex) { }
				
				try
				{
					// in is still null when opening or reading the store failed, so that store is
					// deleted; it was closed just before.
					if (in == null)
						RecordStore.deleteRecordStore("opt");
				}
				
				catch (RecordStoreException ex) { }
		}
		
		/**
		 * soundOn is left as it was.
		 */
		private static final void resetOptions()
		{
			mode 			= 2;
			language		= -1;
		}
	
		private static void saveOptions()
		{
			byte data[] = new byte[4];
			data[0] = language;
			data[1] = soundOn;
			data[2] = mode;
			data[3] = (byte) (language + soundOn + mode);
				
			RecordStore s = null;
			try
			{			
				s = RecordStore.openRecordStore("opt", true);
				// In an empty store the first record is added, after that record 1 is overwritten.
				if (s.getNumRecords() == 0) s.addRecord(data, 0, data.length);
					else					s.setRecord(1, data, 0, data.length);			 
			}
		
			catch (Exception ex) { }
			
			finally
			{
				try
				{
					if (s != null) s.closeRecordStore();
				}
				
				catch (RecordStoreException ex) { }
			}
		}
		
		// Throw wrapper
		
		private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
		{
			// Generic erasure removes the cast, so any throwable, checked or not, reaches the
			// caller unchanged.
			throw (T) t;
		}
}
