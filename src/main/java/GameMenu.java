/*
 * Runs a MIDP game's startup: it shows a brand splash, loads the shared images and sounds, the
 * language list and that language's strings, and restores saved options from a record store. If
 * the language was not restored, it shows a language menu before handing control to the canvas.
 * The static state field drives both painting and key handling: -1 is blank, 0 is the splash, 1 is
 * the language menu and 99 is finished. After finish, the class serves the game as a static helper
 * for strings, digit and sprite drawing, the title slide-in, sound and portal/demo URL launching.
 * Options are kept as a four-byte record with a checksum, written by saveOptions and read back in
 * start.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameMenu {

    private static GMIDlet midlet;

    private static XMain canvas;

    private static Callback callback;

    /**
     * Set by the constructor; the static loadStrings uses it to find resources, so a GameMenu must
     * be constructed before any strings load.
     */
    private static GameMenu instance = null;

    public static Graphics graphics;

    /**
     * Passed to canvas.setState in finish; start sets it to -1.
     */
    private static int nextState;

    public static boolean demoMode = false;

    private static int state = -1;

    protected static Image brandImage;

    /**
     * Selects resource "/br" plus this index; the splash loop stops once it reaches 1, so only the
     * first brand image is shown.
     */
    private byte brandIndex;

    public static boolean started;

    /**
     * Filled from "/l". Slots 0 and 1 are two-frame arrow sheets, 2 is a 13-frame digit strip, 3
     * is the title overlay and 6 is the demo badge.
     */
    private static Image[] images;

    private static String[] strings;

    /**
     * Eighteen rows read after the flat string list; row 3 is replaced by a one-entry version
     * line.
     */
    private static String[][] stringTable;

    protected static byte langCount;

    /**
     * loadLanguages compacts this array so that the first langCount entries are the languages
     * whose text resource exists.
     */
    protected static String[] langCodes;

    private static Image[] menuImages;

    private static int selected;

    private static int scrollTop;

    private static int blinkIndex;

    /**
     * Consumed two at a time (x then y) on each menu paint, so the selection rectangle jitters
     * through four positions.
     */
    private static final int[] blinkOffsets = {-1, -1, 1, -1, 1, 1, -1, 1};

    /**
     * -1 means no language has been chosen or restored yet.
     */
    protected static byte langIndex = -1;

    /**
     * Only the value 1 lets playSound play; -1 until a saved record is read.
     */
    private static byte soundOn = -1;

    private static byte savedFlag = -1;

    public static String portalUrl;

    private static String version;

    public GameMenu(GMIDlet gameMidlet, XMain gameCanvas) {
        midlet = gameMidlet;
        canvas = gameCanvas;
        instance = this;
        langIndex = -1;
        started = false;
    }

    /**
     * Blocks the calling thread for at least 1.5 seconds while the splash shows, then either
     * enters the menu state or finishes immediately.
     */
    public final void start(int unusedArg) {
        started = true;
        long startTime = System.currentTimeMillis();
        nextState = -1;
        brandIndex = 0;
        this.loadBrand();
        state = 0;
        repaintCanvas();

        try {
            // The resource holds a count byte followed by the frames; a failure leaves the
            // remaining slots null.
            DataInputStream frameStream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            byte frameCount;
            images = new Image[frameCount = frameStream.readByte()];

            for (int index = 0; index < frameCount; ++index) {
                readFrame(frameStream, index);
            }
            frameStream.close();
        } catch (Exception e) {
        }

        // Defaults are set first so they stand when there is no saved record or it cannot be read.
        resetSave();

        DataInputStream optionStream = null;
        RecordStore store = null;

        // listRecordStores returns null when this MIDlet owns no stores, so opening is skipped.
        if (RecordStore.listRecordStores() != null) {
            try {
                // Opened without create; if the store is missing or record 1 cannot be read, the
                // catch deletes the store.
                store = RecordStore.openRecordStore("opt", false);
                optionStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException closeError) {
                    }
                }

                // already closed here, so the finally block skips it
                store = null;

                // Discarding an unreadable store lets saveOptions create a fresh one later.
                try {
                    RecordStore.deleteRecordStore("opt");
                } catch (RecordStoreException deleteError) {
                }
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException closeError) {
                    }
                }

            }
        }

        // record layout: language, sound, flag, checksum of the three
        if (optionStream != null) {
            try {
                langIndex = optionStream.readByte();
                soundOn = optionStream.readByte();
                savedFlag = optionStream.readByte();
                byte checksum = optionStream.readByte();
                // The byte cast wraps the sum; for example, language 1, sound 1 and flag 2 need
                // checksum 4.
                if ((byte) (langIndex + soundOn + savedFlag) != checksum) {
                    resetSave();
                }
            } catch (Exception e) {
                // A truncated record also falls back to defaults.
                resetSave();
            } finally {
                try {
                    optionStream.close();
                } catch (IOException e) {
                }

            }
        }

        // Returns true only when no language was restored and more than one is available, which
        // means the menu must be shown.
        boolean chooseLanguage = loadLanguages();
        try {
            DataInputStream soundStream = new DataInputStream(this.getClass().getResourceAsStream("/snd"));
            SoundPlayer.load(soundStream);
            soundStream.close();
        } catch (Exception e) {
        }

        // With the menu pending, strings are loaded only after a language is picked in handleKey.
        if (chooseLanguage) {
            initMenu();
        } else {
            loadStrings();
            ScreenHelper.reload(this.getClass());
        }

        boolean done;

        // Polls every 100 ms. With brandIndex 0 the loop ends on the first poll past 1500 ms, when
        // brandIndex becomes 1.
        do {
            long elapsed = System.currentTimeMillis() - startTime;
            done = false;
            if (state == 0 && elapsed > (long) ((this.brandIndex + 1) * 1500)) {
                ++this.brandIndex;
                if (this.brandIndex >= 1) {
                    done = true;
                } else {
                    this.loadBrand();
                    repaintCanvas();
                    done = true;
                }
            }

            if (done) {
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        } while (true);

        // In the menu case, finish is deferred until a confirming key arrives.
        if (chooseLanguage) {
            state = 1;
            repaintCanvas();
        } else {
            finish();
        }

    }

    /**
     * Reads one length-prefixed image; on failure the previous brandImage is kept.
     */
    private void loadBrand() {
        try {
            DataInputStream brandStream = new DataInputStream(this.getClass().getResourceAsStream("/br" + this.brandIndex));
            brandImage = readImage(brandStream);
            brandStream.close();
        } catch (Exception e) {
        }
    }

    public static void releaseBrand() {
        brandImage = null;
    }

    /**
     * menuImages is built only when there are several languages.
     */
    private void initMenu() {
        int index;
        if (langCount > 1) {
            menuImages = new Image[langCount];

            for (index = 0; index < langCount; ++index) {
                menuImages[index] = loadResourceImage("lp__", langCodes[index]);
            }
        }

        selected = 0;
        blinkIndex = scrollTop = 0;
    }

    /**
     * Clears the slot first so that a zero-length entry leaves it null; a negative index reads an
     * image without storing it. The leading byte is skipped.
     */
    private static Image readFrame(DataInputStream stream, int index) throws IOException {
        Image image = null;
        if (index >= 0) {
            images[index] = null;
        }

        short length;
        stream.readByte();
        if ((length = stream.readShort()) > 0) {
            byte[] data = new byte[length];
            stream.readFully(data, 0, length);
            image = Image.createImage(data, 0, length);

            try {
                // Pauses 50 ms after each decode.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }

            if (index >= 0) {
                images[index] = image;
            }
        }

        return image;
    }

    /**
     * serviceRepaints waits for the paint to finish, so the splash is visible before the slow
     * loading that follows.
     */
    private static void repaintCanvas() {
        ((FullCn) canvas).repaint();
        ((FullCn) canvas).serviceRepaints();
    }

    /**
     * Hands the canvas its next state and frees the arrow sheets and language images. The brand
     * image moves into ImageCache slot 0 rather than being dropped.
     */
    private static void finish() {
        canvas.setState(nextState);
        state = 99;
        images[0] = null;
        images[1] = null;
        int index;
        if (menuImages != null) {
            for (index = 0; index < menuImages.length; ++index) {
                menuImages[index] = null;
            }
        }

        ImageCache.images[0] = brandImage;
    }

    /**
     * A langIndex of -1 forces locale detection and the language menu on the next start.
     */
    private static final void resetSave() {
        savedFlag = 2;
        langIndex = -1;
    }

    /**
     * The callback must be stored first because openUrl calls it after the platform request.
     */
    public final void setCallback(Callback newCallback) {
        callback = newCallback;
        openUrl(portalUrl);
    }

    /**
     * A null url does nothing and does not call the callback; a failed platform request still
     * calls it.
     */
    private static void openUrl(String url) {
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
            }

            callback.afterPlatformRequest();
        }
    }

    public static void setGraphics(Graphics target) {
        graphics = target;
    }

    /**
     * Returns 0 when the key is consumed; outside the menu state the key is passed back unchanged.
     */
    public final int handleKey(int key) {
        if (key == 0) {
            return 0;
        } else {
            switch (state) {
                default:
                    return key;
                case 1:
                    switch (key) {
                        case 1:
                        case 7:
                            // Confirming loads the chosen language, saves options and ends the
                            // menu.
                            langIndex = (byte) selected;
                            loadStrings();
                            ScreenHelper.reload(getClass());

                            try {
                                saveOptions();
                            } catch (Exception e) {
                            }

                            finish();
                            return 0;
                        default:
                            break;
                        case 3:
                            // Selection wraps: with three languages, moving up from 0 gives 2.
                            --selected;
                            if (selected < 0) {
                                selected = langCount - 1;
                            }
                            break;
                        case 4:
                            ++selected;
                            if (selected > langCount - 1) {
                                selected = 0;
                            }
                    }

                    // Rows that fit in 124 pixels; with 20-pixel images that is 124 / 23 = 5.
                    // scrollTop shifts just enough to keep the selection visible.
                    int visibleRows = 124 / (menuImages[0].getHeight() + 3);
                    if (selected < scrollTop) {
                        scrollTop = selected;
                    } else if (selected > scrollTop + visibleRows - 1) {
                        scrollTop = selected - visibleRows + 1;
                    }

                    return 0;
            }
        }
    }

    public static void paintMenu(Graphics g) {
        switch (state) {
            case -1:
                g.setColor(16777215);
                // The oversized fill covers the screen whatever the current translation.
                g.fillRect(-512, -512, 1024, 1024);
                break;
            case 0:
                g.setColor(16777215);
                g.setClip(0, 0, 128, 149);
                g.fillRect(0, 0, 128, 149);
                if (brandImage != null) {
                    // Anchor 3 centres the image at the middle of the 128x149 area.
                    g.drawImage(brandImage, 64, 74, 3);
                }
                break;
            case 1:
                g.setClip(0, 0, 128, 149);
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 149);
                g.setColor(16711680);
                int row = scrollTop;
                int rowHeight = menuImages[0].getHeight();
                int y = 11;

                // Rows start at y 11 with a pitch of image height plus 3. The loop stops when the
                // next row would pass 134 minus the row height or no languages remain, and row is
                // left as the first undrawn index.
                while (y < 134 - rowHeight && row < langCount) {
                    if (row == selected) {
                        g.setColor(16711680);
                        // blinkIndex advances twice here, once for x and once for y, and wraps
                        // after the eighth value.
                        g.drawRect(blinkOffsets[blinkIndex++] + 10, y - 1 + blinkOffsets[blinkIndex++], 108, rowHeight + 2);
                        if (blinkIndex >= blinkOffsets.length) {
                            blinkIndex = 0;
                        }
                    }

                    g.drawImage(menuImages[row++], 64, y, 17);
                    y += rowHeight + 3;
                }

                // The up arrow shows only when scrolled and the down arrow only when rows remain
                // below; kind 1 is always drawn at the left.
                if (scrollTop > 0) {
                    drawScrollArrow(54, 137, 16);
                }

                if (row < langCount) {
                    drawScrollArrow(64, 137, 32);
                }

                drawScrollArrow(2, 137, 1);
                break;
            case 99:
        }

    }

    public static void paintOverlay(Graphics g) {
        // The badge is anchored at the top-right corner and is shown only after the splash state.
        if (demoMode && state > 0) {
            g.setClip(0, 0, 128, 149);
            Image badge;
            if ((badge = images[6]) != null) {
                g.drawImage(images[6], 128, 0, 24);
            }
        }

    }

    /**
     * kind picks the sheet and the frame. Every arrow is drawn at y 137.
     */
    private static final void drawScrollArrow(int x, int y, int kind) {
        graphics.setColor(16711680);
        switch (kind) {
            case 1:
                drawSprite(1, x, 137, 2, 1, 0, 0);
                break;
            case 2:
                drawSprite(1, x, 137, 2, 1, 1, 0);
            case 4:
            case 8:
            default:
                break;
            case 16:
                drawSprite(0, x, 137, 2, 1, 0, 0);
                break;
            case 32:
                drawSprite(0, x, 137, 2, 1, 1, 0);
        }

    }

    /**
     * Draws the given column of a two-frame horizontal sheet from the images slot.
     */
    private static void drawSprite(int imageIndex, int x, int y, int columns, int rows, int column, int row) {
        Image sprite;
        drawFrame(sprite = images[imageIndex], x, y, 2, 1, column, 0);
    }

    /**
     * Clips to one cell, then shifts the whole sheet so that cell lands at x, y. For example, a
     * 26-pixel sheet with 2 columns at column 1 draws at x - 13. The clip is left set for the
     * caller.
     */
    private static void drawFrame(Image sheet, int x, int y, int columns, int rows, int column, int row) {
        int frameWidth = sheet.getWidth() / columns;
        int frameHeight = sheet.getHeight() / rows;
        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(sheet, x - column * frameWidth, y - row * frameHeight, 20);
    }

    /**
     * The first character lands at x. With 6-pixel digits, "-5" draws '5' at x + 6 and then '-' at
     * x.
     */
    public static final void drawDigits(int reserved, String text, int x, int y) {
        char[] chars = text.toCharArray();
        Image digits;
        int digitWidth = (digits = images[2]).getWidth() / 13;
        int digitX = x + (chars.length - 1) * digitWidth;

        // drawn right to left; frames 0-9 are digits, 10 is '+', 11 is '-'
        for (int index = chars.length - 1; index >= 0; --index) {
            int frame;
            switch (chars[index]) {
                case '+':
                    frame = 10;
                    break;
                case '-':
                    frame = 11;
                    break;
                default:
                    // Other characters use their code minus '0', so only digits, '+' and '-' map
                    // to valid frames.
                    frame = chars[index] - 48;
            }

            drawFrame(digits, digitX, y, 13, 1, frame, 0);
            digitX -= digitWidth;
        }

    }

    private static int titleY = 1;

    private static int titleTick = 0;

    private static Image titleImage = null;

    /**
     * langIndex must already be valid.
     */
    public final void loadTitle() {
        titleY = -9;
        titleTick = 0;
        titleImage = this.loadResourceImage("title__", langCodes[langIndex]);
    }

    public static void releaseTitle() {
        titleImage = null;
        images[3] = null;
    }

    /**
     * Each call moves the title down 3 pixels. From -9 it reaches the clamp at 41 on the 17th
     * call, with the overlay drawn 22 pixels above it.
     */
    public static void paintTitle() {
        graphics.setClip(0, 0, 128, 149);
        if (titleImage != null) {
            if (++titleTick > 0) {
                titleTick = 0;
                if ((titleY += 3) > 41) {
                    titleY = 41;
                }
            }

            graphics.drawImage(titleImage, 64, titleY, 3);
            graphics.drawImage(images[3], 64, titleY - 22, 3);
        }

    }

    public static final String getTableString(int reserved, int index) {
        // The first argument is ignored and row 0 is always used.
        return stringTable[0][index];
    }

    public static final String[] getStringRow(int row) {
        return stringTable[row];
    }

    public static final String getString(int index) {
        return strings[index];
    }

    /**
     * Maps the listed codes to 0–3 and anything else to -1.
     */
    public static final int mapKey(int key) {
        switch (key) {
            case -1:
                return 2;
            case 13:
            case 26:
                return 3;
            case 20:
                return 1;
            case 30:
                return 0;
            case 32:
                return 0;
            case 33:
                return 1;
            case 38:
                return 0;
            case 39:
                return 1;
            case 41:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Sound 0 is replaced by 1. An unset soundOn (-1) counts as off.
     */
    public static final void playSound(int sound, boolean loop) {
        if (sound == 0) {
            sound = 1;
        }

        if (soundOn == 1) {
            SoundPlayer.play(sound, loop);
        }

    }

    public static final void stopSound() {
        SoundPlayer.stop();
    }

    public static final void pauseSound() {
        SoundPlayer.stop();
    }

    public static final int getSoundOn(int unusedArg) {
        return soundOn;
    }

    public static final void setSoundOn(boolean on) {
        soundOn = (byte) (on ? 1 : 0);
    }

    /**
     * Two entries join strings 5 and 6, and 5 and 7; with several languages two more follow.
     */
    public static String[] getMenuItems() {
        int extra = langCount > 1 ? 2 : 0;
        String[] items;
        (items = new String[extra + 2])[0] = strings[5] + " " + strings[6];
        items[1] = strings[5] + " " + strings[7];
        if (extra > 0) {
            items[2] = strings[4];
            items[3] = strings[5] + " " + strings[7];
        }

        return items;
    }

    /**
     * Length is a signed short prefix followed by exactly that many bytes.
     */
    private static Image readImage(DataInputStream stream) throws IOException {
        int length;
        byte[] data = new byte[length = stream.readShort()];
        stream.readFully(data);
        return Image.createImage(data, 0, length);
    }

    /**
     * The resource name is prefix plus code as given. An IOException yields null.
     */
    private Image loadResourceImage(String prefix, String code) {
        Image image = null;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(prefix + code));

        try {
            image = readImage(stream);
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }

        }

        return image;
    }

    /**
     * Layout: a flags byte, a short length and the image bytes, then, if flag 2 is set, a short
     * frame count and per-frame patches. A negative frameMode expands every frame into consecutive
     * slots starting at slot.
     */
    public static final void readSprite(DataInputStream stream, Image[] frames, byte[] frameInfo, int slot, int frameMode, boolean flag) throws IOException {
        short frameBits = 0;
        byte flags = stream.readByte();
        short length = stream.readShort();
        int singleFrame = 0;
        // Without flag 2 the entry is a single frame, stored in mode 0.
        if ((flags & 2) == 0) {
            singleFrame = 1;
            frameMode = 0;
        }

        // A zero length returns before any frame count is read, leaving frames and frameInfo
        // untouched.
        if (length == 0) {
            return;
        }

        byte[] data = new byte[length];
        stream.readFully(data);
        short frameCount = 1;
        if (singleFrame == 0) {
            frameCount = stream.readShort();
        }

        if (frameMode < 0) {
            int target = slot;
            byte[] frameData = new byte[length];

            for (int frame = 0; frame < frameCount; ++frame) {
                frameBits |= 1 << frame + 8;
                System.arraycopy(data, 0, frameData, 0, data.length);
                // Patches apply to a fresh copy of the first frame, so they never build on each
                // other. A count byte of 0 means a short count follows, and each patch is a short
                // offset and a byte value.
                if (frame > 0) {
                    // later frames are the first frame with some bytes replaced
                    int patchCount;
                    if ((patchCount = stream.readByte() & 255) == 0) {
                        patchCount = stream.readShort();
                    }

                    for (int patch = 0; patch < patchCount; ++patch) {
                        frameData[stream.readShort()] = stream.readByte();
                    }
                }

                // Filled slots are not replaced, but their patches were already read, so the
                // stream stays aligned.
                if (frames[target] == null) {
                    frames[target] = Image.createImage(frameData, 0, frameData.length);

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }

                ++target;
            }
        } else {
            frameBits = 256;
            if (frames[slot] == null) {
                Image image = Image.createImage(data, 0, data.length);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                frames[slot] = image;
            }
        }

        frameInfo[slot] = (byte) frameCount;
        frameInfo[slot] |= frameBits;
        if ((flags & 4) != 0) {
            // Flag 4 sets the high bit of the slot's info byte.
            frameInfo[slot] |= 128;
        }

    }

    /**
     * A short count followed by that many UTF strings.
     */
    private static final String[] readStrings(DataInputStream stream) throws IOException {
        short count;
        String[] result = new String[count = stream.readShort()];

        for (int index = 0; index < count; ++index) {
            result[index] = stream.readUTF();
        }

        return result;
    }

    /**
     * "/lang" holds the language codes followed by keys read until the stream ends. That
     * end-of-stream exception is the normal way into the catch, which is the method's only return.
     */
    private boolean loadLanguages() {
        DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

        try {
            langCodes = readStrings(langStream);
            langCount = 0;

            // keep only languages whose text resource exists
            for (int index = 0; index < langCodes.length; ++index) {
                try {
                    // getResourceAsStream gives null for a missing file, so close throws and the
                    // language is dropped.
                    new DataInputStream(this.getClass().getResourceAsStream("/text__" + langCodes[index] + ".txt")).close();
                    System.gc();
                } catch (Exception e) {
                    langCodes[index] = null;
                    continue;
                }

                // Compacts in place: codes [en, xx, de] with xx missing become [en, de, de] with
                // langCount 2.
                langCodes[langCount++] = langCodes[index];
            }

            // A single language is chosen automatically, so no menu is shown.
            if (langCount == 1) {
                langIndex = 0;
            }

            // key entries are read until the end of the resource throws
            while (true) {
                String key = langStream.readUTF();
                if ("portalJadURL".equals(key) || "portalURL".equals(key)) {
                    String value = langStream.readUTF();
                    String url;
                    if (!value.startsWith("jad:")) {
                        url = value;
                    } else {
                        // "jad:<property>|<base url>" appends the encoded property, "jad:<property>" uses it as is
                        String spec = value.substring(4);
                        int separator;
                        if ((separator = spec.lastIndexOf(124)) != -1 && spec.substring(separator + 1).trim().length() != 0) {
                            String propertyName = spec.substring(0, separator);
                            String baseUrl = spec.substring(separator + 1);
                            String property;
                            String fullUrl;
                            url = (property = midlet.getAppProperty(propertyName)) == null ? null : (
                                    fullUrl = baseUrl + "&url=" + urlEncode(property)).length() > 128 ? property : fullUrl;
                        } else {
                            // Without a base after '|', the property value itself is the URL.
                            String propertyName = separator == -1 ? spec : spec.substring(0, separator);
                            url = midlet.getAppProperty(propertyName);
                        }
                    }

                    portalUrl = url;
                }

                if ("demo".equals(key)) {
                    demoMode = true;
                }
            }
        } catch (Exception e) {
            try {
                langStream.close();
            } catch (Exception closeError) {
            }
            version = midlet.getAppProperty("MIDlet-Version");
            boolean chooseLanguage = false;
            // A restored index is kept. Otherwise the locale is matched by prefix, so "de-DE"
            // selects "de", and no match selects 0.
            if (langIndex < 0) {
                String locale = System.getProperty("microedition.locale");
                if (locale == null) {
                    langIndex = 0;
                } else {
                    langIndex = 0;

                    while (langIndex < langCount && !locale.startsWith(langCodes[langIndex])) {
                        ++langIndex;
                    }

                    if (langIndex >= langCount) {
                        langIndex = 0;
                    }
                }

                chooseLanguage = true;
            }

            return chooseLanguage;
        }

    }

    /**
     * Spaces become '+' and letters, digits, '-', '_' and '.' pass through. Other characters
     * become '%' plus their uppercase hex code, so '/' becomes "%2F".
     */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < text.length(); ++index) {
            char ch;
            if ((ch = text.charAt(index)) == 32) {
                buffer.append("+");
            } else if (ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) {
                buffer.append(ch);
            } else if (ch != 45 && ch != 95 && ch != 46) {
                buffer.append("%");
                buffer.append(Integer.toHexString(ch).toUpperCase());
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    public final void setLanguage(byte newIndex) {
        // Out-of-range or unchanged indexes are ignored. Otherwise strings and screen resources
        // are reloaded and the choice is saved.
        if (newIndex >= 0 && newIndex < langCount && newIndex != langIndex) {
            byte oldIndex = langIndex;
            langIndex = newIndex;
            loadStrings();
            if (langCodes[newIndex].equals("ru")) {
                ScreenHelper.reload(this.getClass());
            } else if (langCodes[newIndex].equals("el")) {
                ScreenHelper.reload(this.getClass());
            } else if (!langCodes[oldIndex].equals("el")) {
                langCodes[oldIndex].equals("ru");
            }

            ScreenHelper.reload(this.getClass());

            try {
                saveOptions();
            } catch (Exception e) {
            }

        }
    }

    /**
     * The text resource is a flat string list followed by 18 table rows. On failure it retries
     * once with language 0; if that also fails, the fields stay as the failed read left them.
     */
    private static final synchronized void loadStrings() {
        try {
            DataInputStream textStream = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + langCodes[langIndex] + ".txt"));
            strings = null;
            strings = readStrings(textStream);
            // These entries are overwritten before lowercasing; the table rows are not lowercased.
            strings[0] = "i";
            strings[1] = "ii";
            strings[2] = "iii";
            readStringTable(textStream);

            int index;
            for (index = 0; index < strings.length; ++index) {
                strings[index] = strings[index].toLowerCase();
            }

            String[] versionRow = new String[1];
            if (demoMode) {
                // Row 3's two parts are joined around the version, with "DEMO|" added in demo
                // mode.
                versionRow[0] = new String("DEMO|" + stringTable[3][0] + " " + version + stringTable[3][1]);
            } else {
                versionRow[0] = new String(stringTable[3][0] + " " + version + stringTable[3][1]);
            }

            stringTable[3] = versionRow;
            textStream.close();
        } catch (Exception e) {
            if (langIndex != 0) {
                langIndex = 0;
                loadStrings();
            }

        }
    }

    private static void readStringTable(DataInputStream stream) throws IOException {
        stringTable = new String[18][];

        for (int row = 0; row < 18; ++row) {
            stringTable[row] = readStrings(stream);
        }

    }

    /**
     * Rescans "/lang" for message and URL keys ending in the current language code. As a side
     * effect it sets demoUrl, which is cleared first so that a missing key leaves it null. The
     * loop ends by exception.
     */
    public final String readDemoMessage() {
        InputStream resource = this.getClass().getResourceAsStream("/lang");
        String message = null;

        try {
            DataInputStream langStream = new DataInputStream(resource);
            readStrings(langStream);
            String messageKey = "demoMsg__" + langCodes[langIndex].toLowerCase();
            String urlKey = "demoURL__" + langCodes[langIndex].toLowerCase();
            demoUrl = null;

            while (true) {
                String key = langStream.readUTF();
                if (messageKey.equals(key)) {
                    message = langStream.readUTF();
                }

                if (urlKey.equals(key)) {
                    demoUrl = langStream.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception e) {
            }

        }

        return message;
    }

    public static String demoUrl;

    public final void openDemo(Callback newCallback) {
        callback = newCallback;
        if (demoUrl != null) {
            openUrl(demoUrl);
        }

    }

    /**
     * Writes the record that start reads back. The first save adds record 1, and later saves
     * overwrite it; errors are ignored.
     */
    private static void saveOptions() {
        byte[] record;
        (record = new byte[4])[0] = langIndex;
        record[1] = soundOn;
        record[2] = savedFlag;
        record[3] = (byte) (langIndex + soundOn + savedFlag);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("opt", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }

        }

    }
}
