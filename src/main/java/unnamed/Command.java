/*
 * Runs the menu front end as a state machine over the screen codes below. The public handleInput,
 * update and paint methods each dispatch on the current screen code. changeState moves between
 * screens by running leaveState for the old screen and enterState for the new one. The object
 * starts in LOADING, where the first update loads images, frames and metrics once and then
 * enters MAIN_MENU, or RETURN_TO_CAROUSEL if the canvas has a switch pending. Each enter step
 * fills shared layout fields (menu block, panel box, title and spinner positions) that the paint
 * helpers read later, so metrics must be loaded before any menu screen is entered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Command {

    // ── Screen state codes ───────────────────────────────────────────────────
    private static final int MAIN_MENU             = 1;
    private static final int EVENT_CAROUSEL        = 2;
    private static final int ABOUT_SCREEN          = 7;
    private static final int HELP_PAGES            = 9;
    private static final int OPTIONS_MENU          = 5;
    private static final int EXIT_DIALOG           = 10;
    private static final int RECORDS_PAGE          = 8;
    private static final int RECORDS_MENU          = 21;
    private static final int LOADING               = 22;
    private static final int RETURN_TO_CAROUSEL    = 23;
    private static final int LINK_SCREEN           = 99;

    /**
     * Screen whose input and update logic runs; after construction it changes only through
     * changeState.
     */
    private int state;
    /**
     * Screen that paint draws. It equals state except inside changeState, where it is -2 so paint
     * matches no case while enterState rebuilds the layout.
     */
    private int lastState;

    /**
     * Many calls cast this to XMain, so at runtime it must be an XMain or those casts throw
     * ClassCastException.
     */
    private Assets canvas;
    /**
     * Image and frame store; loadResources fills it, and loadMetrics and the paint helpers read
     * sprite bounds and frames from it.
     */
    private DataStore sprites;

    /** State entered once loading in {@link #LOADING} is done. */
    private int startState;

    // ── Menu text styles ──────────────────────────────────────────────────────
    private int cellHeight;
    private int cellPadding;
    /**
     * Set to 1 by loadResources and passed as the gap to every ListMenu built here.
     */
    private int gap;

    /**
     * True once LOADING has loaded resources and metrics; markLoaded sets it so that load is
     * skipped.
     */
    private boolean drawn;
    /**
     * When true, LOADING calls canvas.beginLoading before loading; it starts true and only
     * markLoaded can change it.
     */
    private boolean refreshOnEnter;
    /**
     * Tells ensureInitialized whether enterMainMenu has already run. A main-menu selection and
     * leaving the exit dialog clear it, so the next main-menu visit rebuilds the menu text.
     */
    private boolean initialized;

    // ── General layout ─────────────────────────────────────────────────────────
    private int menuX;
    private int centerX;
    private int listOffset;
    /**
     * Line height from DisplayUtil in loadMetrics; halfLineHeight is derived from it there, and
     * menu rows are lineHeight + halfLineHeight tall.
     */
    private int lineHeight;
    private int menuHeight;
    private int halfLineHeight;
    /**
     * Height of a sprite frame read in loadMetrics; initListMenu uses it to keep the carousel
     * centre row above the bottom of the screen.
     */
    private int topMargin;
    /**
     * Row count given to layoutMenu. Its meaning varies by screen: menu rows (at most four), the
     * eight carousel entries, or dialog text lines.
     */
    private int visibleCount;
    /**
     * headerHeight and footerHeight are sprite heights from loadMetrics; every layout places
     * titleY relative to boxY using them.
     */
    private int headerHeight;
    private int footerHeight;
    /**
     * Font metric for the cellHeight style, set in enterMainMenu. layoutList adds it to boxHeight,
     * and it is also copied into canvas.fontCharWidth.
     */
    private int charWidth;
    /**
     * Horizontal padding per side (16), added twice to item widths in layoutList and taken twice
     * from the dialog panel width.
     */
    private int padding;

    // ── Panel layout ───────────────────────────────────────────────────────────
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    // ── Arrows and spinners ────────────────────────────────────────────────────
    private int leftArrowX, arrowY;
    /**
     * Side markers that paintFrame draws beside the title, but only on the help, records and
     * options screens.
     */
    private int leftSpinnerX, leftSpinnerY;
    private int rightArrowX, rightArrowY;
    private int rightSpinnerX, rightSpinnerY;
    private int arrowWidth, arrowHeight;
    /**
     * Width of a sprite frame; computeTitlePosition and the options layout use it to push the side
     * markers outward.
     */
    private int spinnerWidth;

    // ── Cursor ─────────────────────────────────────────────────────────────────
    private int cursorFrame;
    private int cursorDirection;

    // ── Title position ─────────────────────────────────────────────────────────
    private int titleX;
    private int titleY;
    /**
     * Title text drawn by paintFrame; its width also sizes the marker spacing and can widen the
     * panel in layoutList.
     */
    private String currentLabel;

    // ── Main menu ──────────────────────────────────────────────────────────────
    private String[] menuItems;
    /**
     * Built once by enterMainMenu and then reused; later calls only replace its items, so its
     * selection survives.
     */
    private ListMenu mainMenu;
    /**
     * Width of a sprite frame, read in loadMetrics. It narrows the carousel grid and places the
     * two bottom corner frames.
     */
    private int sideMargin;

    // ── Game selection carousel ────────────────────────────────────────────────
    private boolean scrollingDown, scrollingUp;
    /**
     * True while scrollPosition is still moving toward scrollTarget; updateAnimation clears it
     * once the position passes the target.
     */
    private boolean scrolling;
    /**
     * Per-direction overlay flags. Each pair shows the two extra animations of one direction while
     * its entries are selected and its frames have finished.
     */
    private boolean leftBlinking, leftBlinkTick;
    private boolean upBlinking, upBlinkTick;
    private boolean rightBlinking, rightBlinkTick;
    private boolean downBlinking, downBlinkTick;
    private boolean musicChecked;
    private boolean soundChecked;

    /**
     * The frame counters start the overlays on multiples of 39 and 69. blinkCounter and blinkPhase
     * are the overlay frame indexes, shared by all four directions.
     */
    private int frameCounter, secondCounter, blinkCounter, blinkPhase;
    private int blinkOnTicks, blinkOffTicks;
    /**
     * Frame counts come from sprites.getSpanLength in loadMetrics; each position steps by one per frame
     * toward the last frame or back toward 0.
     */
    private int leftFrameCount, rightFrameCount, upFrameCount, downFrameCount;
    private int leftPos, rightPos, upPos, downPos;

    /**
     * Height of a sprite frame; initListMenu doubles it for the strip height and uses half of it
     * in the bottom check.
     */
    private int bannerHeight;
    private int listTop;
    private int listSpacing;
    /**
     * Horizontal strip motion: each frame the velocity grows by scrollDamping toward scrollTarget,
     * and each move shifts scrollTarget by two item widths.
     */
    private int scrollVelocity;
    private int scrollDamping;
    private int scrollPosition;
    private int scrollTarget;
    /**
     * Vertical row motion for one move: the velocity grows by bounceAccel until bounceOffset
     * reaches bounceLimit, which is half an item width.
     */
    private int bounceVelocity;
    private int bounceAccel;
    private int bounceOffset;
    private int bounceLimit;
    /**
     * itemWidth is one sixth of the width left after both side margins; pageWidth is eight of
     * them, the period at which paintList repeats the columns.
     */
    private int itemWidth;
    private int pageWidth;
    private int gridLeft;
    /**
     * Column centres sit at odd multiples of itemWidth from gridLeft (1, 3, 5 and 7 widths); the
     * row fields give each column its own y.
     */
    private int col1X, col2X, col3X, col4X;
    private int row1Y, row2Y, row3Y, row4Y;
    private int centerRow, bottomY;
    /**
     * Sprite ids for the four columns; handleListInput rewrites one of them on each move.
     */
    private int sprite1, sprite2, sprite3, sprite4;
    /**
     * Eight entries named "0" to "7"; only its selection index is used, and the entries form pairs
     * 0-1, 2-3, 4-5 and 6-7.
     */
    private ListMenu listMenu;

    // ── Sub menu and table ─────────────────────────────────────────────────────
    private boolean inSubmenu;
    /**
     * Survives the trip from RECORDS_MENU to RECORDS_PAGE and back, so its selection is kept.
     * It is cleared only when leaving to the main menu.
     */
    private ListMenu subMenu;
    private String[] subItems;
    private String[] subLabels;
    /**
     * rowHeight and rowWidthHint are the size of a sprite frame from loadMetrics; rowHeight sets
     * the row pitch of the records panel.
     */
    private int rowHeight;
    private int rowWidthHint;
    private int rowSpacing;
    private int listY;
    private int textHeight;
    /**
     * Current records page, an index into subLabels that wraps at both ends.
     */
    private int selectedIndex;
    /**
     * itemCounts and rowLabels are parallel per-row arrays for the current records page.
     */
    private int[] itemCounts;
    private String[] rowLabels;
    /**
     * One colour per records row, indexed by row number. Paint reads it for every label, so a
     * page may have at most four rows.
     */
    private static final int[] rowColors = {
        0xECCF6C,
        0xB35406,
        0x3E3E3E,
        0x8D5524
    };

    // ── Options ────────────────────────────────────────────────────────────────
    private ListMenu optionsMenu;

    // ── Text dialog ────────────────────────────────────────────────────────────
    private boolean pagedDialog;
    /**
     * Page index for the help pages; it wraps over dialogTexts and is reset to 0 by
     * enterMainMenu.
     */
    private int helpPage;
    /**
     * Text handed to the dialog panel by showDialog.
     */
    private String dialogText;
    private MessagePanel dialog;
    /**
     * Reused for several screens: the dialog pages, the single text of the link screen, or the
     * exit dialog entries.
     */
    private String[] dialogTexts;
    private ListMenu exitMenu;

    /**
     * Starts in LOADING, so the first update loads resources and metrics before any menu lays
     * itself out. paint draws nothing until then, because LOADING has no paint case.
     */
    public Command(Assets canvas, DataStore sprites) {
        this.canvas = canvas;
        this.sprites = sprites;
        state = LOADING;
        startState = MAIN_MENU;
        lastState = state;
        drawn = false;
        refreshOnEnter = true;
        initialized = false;
    }

    /**
     * Builds the widgets and layout for the current state and is called by changeState after
     * leaveState. Several cases read mainMenu and menuItems, so those screens must be reached from
     * the main menu after enterMainMenu has run.
     */
    public final void enterState() {
        switch (state) {
            case MAIN_MENU:
                ensureInitialized();
                break;
            case EVENT_CAROUSEL:
                initListMenu();
                break;
            case OPTIONS_MENU: {
                // The flag given to add marks the current sound choice. With more than one
                // language, a language entry follows whose flag is true, and then one whose flag
                // is false.
                String[] options = StartupScreen.getMenuItems();
                currentLabel = StartupScreen.getText(9);
                int musicIndex;
                if (canvas.getMusicOn()) {
                    musicIndex = 0;
                } else {
                    musicIndex = 1;
                }
                listOffset = 0;
                // Two visible rows when a language choice exists, otherwise only the sound row.
                visibleCount = StartupScreen.langCount > 1 ? 2 : 1;
                layoutMenu(visibleCount, 0, lineHeight, halfLineHeight);
                cursorFrame = -1;
                cursorDirection = 1;
                optionsMenu = null;
                optionsMenu = new ListMenu(menuX, menuHeight, lineHeight + halfLineHeight, gap, cellHeight, cellPadding, options.length);
                optionsMenu.add(options[0], musicIndex == 0);
                optionsMenu.add(options[1], musicIndex == 1);
                // The cursor starts on the active sound choice: index 0 when music is on, 1 when
                // it is off.
                optionsMenu.selected = musicIndex;
                if (StartupScreen.langCount > 1) {
                    optionsMenu.add(options[2], true);
                    optionsMenu.add(options[3], false);
                }
                layoutList(options);
                // Setting arrowY to -1 after layoutList makes paintMenu's arrowY > 0 test fail, so
                // the options screen never shows scroll arrows.
                arrowY = -1;
                // Markers flank the panel instead of the title: each sits half a panel width plus
                // one marker width from the centre, at the panel's vertical middle.
                leftSpinnerX = XMain.width / 2 - spinnerWidth - boxWidth / 2;
                rightSpinnerX = XMain.width / 2 + spinnerWidth + boxWidth / 2;
                leftSpinnerY = boxY + boxHeight / 2;
                rightSpinnerY = leftSpinnerY;
                break;
            }
            case ABOUT_SCREEN: {
                pagedDialog = false;
                // Single-page dialog that shows the first string of table 2, titled with the
                // selected main menu text.
                dialogTexts = DataStore.getStrings(2);
                int sel = mainMenu.getSelected();
                dialogText = dialogTexts[0];
                currentLabel = menuItems[sel];
                showDialog();
                break;
            }
            case EXIT_DIALOG: {
                // Entries come from table 14 and the title from the second string of table 15;
                // every entry is added enabled.
                dialogTexts = DataStore.getStrings(14);
                currentLabel = DataStore.getStrings(15)[1];

                visibleCount = 1;
                layoutMenu(visibleCount, 0, lineHeight, halfLineHeight);
                cursorFrame = 0;
                cursorDirection = 1;

                exitMenu = null;
                exitMenu = new ListMenu(menuX, menuHeight, lineHeight + halfLineHeight, gap, cellPadding, cellPadding, dialogTexts.length);

                for (int i = 0; i < dialogTexts.length; i++) {
                    String itemName = dialogTexts[i];
                    exitMenu.add(itemName, true);
                }
                layoutList(dialogTexts);
                break;
            }
            case RECORDS_PAGE:
                loadSubmenu();
                break;
            case HELP_PAGES:
                enterHelpPage();
                break;
            case RECORDS_MENU: {
                // Reset to the first page of the first half each time the records list is entered.
                selectedIndex = 0;
                inSubmenu = false;
                subItems = DataStore.getStrings(8);
                int n = subItems.length;
                listOffset = 0;
                subLabels = DataStore.getStrings(7);
                currentLabel = menuItems[mainMenu.getSelected()];

                visibleCount = clampVisibleCount(n);
                layoutMenu(visibleCount, 0, lineHeight, halfLineHeight);
                cursorFrame = 0;
                cursorDirection = 1;

                // Rebuilt only after leaving for the main menu clears subMenu, so returning from
                // a records page keeps the highlighted entry.
                if (subMenu == null) {
                    subMenu = new ListMenu(menuX, menuHeight, lineHeight + halfLineHeight, gap, cellHeight, cellPadding, n);
                    for (int i = 0; i < n; i++) subMenu.add(subItems[i], true);
                }

                layoutList(subItems);

                // Must follow layoutList, because computeTitlePosition reads the titleY that
                // layoutList just set.
                computeTitlePosition();
                break;
            }
            case LINK_SCREEN: {
                pagedDialog = false;
                // One-page dialog whose only text is StartupScreen.getText(11).
                dialogTexts = new String[] { StartupScreen.getText(11) };
                int sel = mainMenu.getSelected();
                dialogText = dialogTexts[0];
                currentLabel = menuItems[sel];

                showDialog();
                cursorFrame = 0;
                cursorDirection = 1;
                break;
            }
            case LOADING:
                startState = MAIN_MENU;
                break;
            case RETURN_TO_CAROUSEL:
                // This state is entered straight from loading without passing through the main
                // menu, so the main-menu data is built here (if needed) before the carousel.
                ensureInitialized();
                initListMenu();
                break;
        }
    }

    /**
     * Only LOADING has cleanup. update reads switchPending before calling changeState, so
     * clearing it here cannot change which screen follows loading.
     */
    public final void leaveState() {
        switch (state) {
            case LOADING:
                canvas.finishLoading();
                canvas.switchPending = false;
                break;
        }
    }

    /**
     * Reacts to the key code in XMain.inputPressed. The codes mean different things per screen:
     * for example, 2 leads back to the main menu on most screens, and 1 or 7 select.
     */
    public final void handleInput() {
        switch (state) {
            case MAIN_MENU: {
                int action = -1;
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        int sel = mainMenu.getSelected();
                        // With the extra entry present, later entries shift down by one
                        boolean hasLink = StartupScreen.url != null;
                        // Example: with the extra entry, index 1 opens LINK_SCREEN and index 2
                        // opens RECORDS_MENU; without it, index 1 opens RECORDS_MENU and every later
                        // index maps one screen earlier.
                        if (hasLink) {
                            switch (sel) {
                                case 0: action = EVENT_CAROUSEL; break;
                                case 1: action = LINK_SCREEN; break;
                                case 2: action = RECORDS_MENU; break;
                                case 3: action = OPTIONS_MENU; break;
                                case 4: action = HELP_PAGES; break;
                                case 5: action = ABOUT_SCREEN; break;
                                case 6: action = EXIT_DIALOG; break;
                            }
                        } else {
                            switch (sel) {
                                case 0: action = EVENT_CAROUSEL; break;
                                case 1: action = RECORDS_MENU; break;
                                case 2: action = OPTIONS_MENU; break;
                                case 3: action = HELP_PAGES; break;
                                case 4: action = ABOUT_SCREEN; break;
                                case 5: action = EXIT_DIALOG; break;
                            }
                        }
                        // Cleared before leaving, so the next visit to MAIN_MENU runs
                        // enterMainMenu again and reloads the menu strings.
                        initialized = false;
                        changeState(action);
                        break;
                    }
                    case XMain.INPUT_UP:
                        mainMenu.moveUp();
                        break;
                    case XMain.INPUT_DOWN:
                        mainMenu.moveDown();
                        break;
                }
                break;
            }
            case EVENT_CAROUSEL:
                handleListInput();
                break;
            case RECORDS_MENU:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // Choosing the second records entry selects the second half of the tables
                        // (offset 4); any other entry selects the first half.
                        inSubmenu = subMenu.getSelected() == 1;
                        changeState(RECORDS_PAGE);
                        break;
                    case XMain.INPUT_CANCEL:
                        // Dropping the list makes RECORDS_MENU rebuild it on the next visit, so its
                        // cursor starts fresh.
                        subMenu = null;
                        changeState(MAIN_MENU);
                        break;
                    case XMain.INPUT_UP:
                        subMenu.moveUp();
                        break;
                    case XMain.INPUT_DOWN:
                        subMenu.moveDown();
                        break;
                }
                break;
            case RECORDS_PAGE:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        changeState(RECORDS_MENU);
                        break;
                    case XMain.INPUT_LEFT:
                        // Wraps backward: with four labels, page 0 becomes (0 - 1 + 4) % 4 = 3.
                        selectedIndex = (selectedIndex - 1 + subLabels.length) % subLabels.length;
                        loadSubmenu();
                        break;
                    case XMain.INPUT_RIGHT:
                        selectedIndex = (selectedIndex + 1) % subLabels.length;
                        loadSubmenu();
                        break;
                }
                break;
            case LINK_SCREEN:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                        // Hands this object to XMain.rMngr.openLink; the screen itself does not
                        // change here.
                        XMain.rMngr.openLink(this);
                        break;
                    case XMain.INPUT_CANCEL:
                        dialog = null;
                        changeState(MAIN_MENU);
                        canvas.inputPressed = XMain.INPUT_NONE;
                        break;
                    case XMain.INPUT_UP:
                        dialog.scroll(-1);
                        break;
                    case XMain.INPUT_DOWN:
                        dialog.scroll(1);
                        break;
                }
                break;
            case OPTIONS_MENU: {
                int dir = 1;
                switch (canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        changeState(MAIN_MENU);
                        break;
                    case XMain.INPUT_UP: {
                        // Move to the previous enabled item, wrapping around
                        int i = optionsMenu.selected - 1;
                        if (i < 0) {
                            i = optionsMenu.checked.length - 1;
                        }
                        while (!optionsMenu.checked[i]) {
                            i--;
                            if (i < 0) {
                                i = optionsMenu.checked.length - 1;
                            }
                        }
                        optionsMenu.selected = i;
                        break;
                    }
                    case XMain.INPUT_DOWN: {
                        // Move to the next enabled item, wrapping around
                        int i = optionsMenu.selected + 1;
                        if (i >= optionsMenu.checked.length) {
                            i = 0;
                        }
                        while (!optionsMenu.checked[i]) {
                            i++;
                            if (i >= optionsMenu.checked.length) {
                                i = 0;
                            }
                        }
                        optionsMenu.selected = i;
                        break;
                    }
                    case XMain.INPUT_LEFT:
                        dir = -1;
                        // fall through
                    case XMain.INPUT_RIGHT:
                        // With one language, left and right always toggle the sound row. With
                        // more, they toggle it only while the cursor is above the last two
                        // entries. Example: selected 0 with dir -1 gives -1, which wraps to 1;
                        // only the new choice stays checked.
                        if (StartupScreen.langCount <= 1 || (StartupScreen.langCount > 1 && optionsMenu.selected < optionsMenu.items.length - 2)) {
                            optionsMenu.selected += dir;

                            if (optionsMenu.selected < 0) {
                                optionsMenu.selected = 1;
                            } else if (optionsMenu.selected > 1) {
                                optionsMenu.selected = 0;
                            }

                            for (int i = 0; i < 2; i++) {
                                optionsMenu.checked[i] = i == optionsMenu.selected;
                            }
                        }

                        // Applies the setting under the cursor: 0 turns music and sound on and
                        // plays the menu sound, 1 turns both off, and any other row steps the
                        // language.
                        switch (optionsMenu.selected) {
                            case 0:
                                canvas.setMusicOn(true);
                                canvas.setSoundOn(true);
                                canvas.soundPlayMainMenuSnd();
                                break;
                            case 1:
                                canvas.setMusicOn(false);
                                canvas.setSoundOn(false);
                                break;
                            default: {
                                // Wraps at both ends. Example: with three languages, language 2
                                // plus 1 gives 3, which becomes 0; language 0 minus 1 becomes 2.
                                int lang = StartupScreen.language + dir;
                                if (lang < 0) {
                                    lang = StartupScreen.langCount - 1;
                                }
                                if (lang >= StartupScreen.langCount) {
                                    lang = 0;
                                }
                                XMain.rMngr.setLanguage((byte) lang);
                                // Reloads the entries and title in the new language and keeps the
                                // cursor on the language row, which is the second to last entry.
                                optionsMenu.items = StartupScreen.getMenuItems();
                                currentLabel = StartupScreen.getText(9);
                                optionsMenu.selected = optionsMenu.items.length - 2;
                                break;
                            }
                        }
                        break;
                }
                break;
            }
            case ABOUT_SCREEN:
                handleDialogInput();
                break;
            case EXIT_DIALOG: {
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // Any selection on this screen stops sound and destroys the canvas.
                        StartupScreen.stopSound();
                        canvas.destroy();
                        break;
                    case XMain.INPUT_CANCEL:
                        initialized = false;
                        changeState(MAIN_MENU);
                        break;
                }
                break;
            }
            case HELP_PAGES:
                handleDialogInput();
                break;
            case RETURN_TO_CAROUSEL:
                handleListInput();
                break;
        }
    }

    public final void update() {
        switch (state) {
            case MAIN_MENU:
                // A pending switch from the canvas sends the main menu straight to the carousel;
                // the flag is cleared so it fires only once.
                if (canvas.switchPending) {
                    changeState(EVENT_CAROUSEL);
                    canvas.switchPending = false;
                }
                break;
            case EVENT_CAROUSEL:
                updateAnimation();
                break;
            case LOADING:
                // startState is always MAIN_MENU in the code shown, so loading is skipped only
                // when drawn is already true, for example after markLoaded.
                if (startState == MAIN_MENU) {
                    if (!drawn) {
                        if (refreshOnEnter) {
                            canvas.beginLoading();
                        }
                        loadResources();
                        loadMetrics();
                        drawn = true;
                    }
                }
                // The next screen is chosen before changeState runs leaveState, which clears
                // switchPending.
                if (!canvas.switchPending) {
                    changeState(startState);
                } else {
                    changeState(RETURN_TO_CAROUSEL);
                }
                break;
            case RETURN_TO_CAROUSEL:
                updateAnimation();
                break;
        }
    }

    /**
     * Dispatches on lastState rather than state, so nothing is painted while changeState is
     * between screens.
     */
    public final void paint(Graphics g) {
        switch (lastState) {
            case EVENT_CAROUSEL:
                paintList(g);
                break;
            case RECORDS_PAGE: {
                canvas.drawBackground(g);
                this.paintTitle(g);
                this.paintFrame(g);
                canvas.drawSoftKeys(g, cursorFrame, 0, cursorDirection, 0);
                // panelX is the left edge inset by 20, while panelW is the right edge x (also
                // inset by 20), not a width.
                int panelX = boxX + 20;
                int panelW = boxX + boxWidth - 20;
                int yPos = listY;
                for (int z = 0; z < rowLabels.length; z++) {
                    g.setColor(0xB6D5FF);
                    g.drawLine(panelX + 25, yPos + 26, panelW, yPos + 26);
                    g.setColor(rowColors[z]);
                    g.drawLine(panelX + 25, yPos + 1 + 26, panelW, yPos + 1 + 26);
                    g.setColor(0x000000);
                    g.drawLine(panelX + 25, yPos + 2 + 26, panelW, yPos + 2 + 26);
                    this.sprites.draw(g, 17, 21, z, panelX, yPos);
                    TextUtil.drawText(rowLabels[z], XMain.width / 2, yPos - 2 + (rowHeight - textHeight) / 2, 17, 42);
                    TextUtil.drawText("" + itemCounts[z], panelW, yPos + (rowHeight - textHeight) / 2, 24, 42);
                    // Moves down by the same rowHeight + rowSpacing step that loadSubmenu used to
                    // size boxHeight, so the rows fill the panel.
                    yPos = yPos + rowHeight + rowSpacing;
                }
                break;
            }
            case MAIN_MENU:
                paintMenu(g, mainMenu);
                break;
            case RECORDS_MENU:
                paintMenu(g, subMenu);
                break;
            case RETURN_TO_CAROUSEL:
                paintList(g);
                break;
            case LINK_SCREEN:
                paintDialog(g);
                break;
            case ABOUT_SCREEN:
                paintDialog(g);
                break;
            case HELP_PAGES:
                paintDialog(g);
                break;
            case EXIT_DIALOG:
                paintMenu(g, exitMenu);
                break;
            case OPTIONS_MENU:
                paintMenu(g, optionsMenu);
                break;
        }
    }

    private void changeState(int newState) {
        // Marks the painted screen as none until enterState has rebuilt the layout fields.
        lastState = -2;
        leaveState();
        // Requests a garbage collection after the old screen's cleanup, before the new screen
        // allocates its widgets.
        System.gc();
        state = newState;
        enterState();
        lastState = newState;
    }

    /** Ensures the main menu is initialised if it has not been entered yet. */
    private void ensureInitialized() {
        if (!initialized) {
            enterMainMenu();
        }
    }

    // ── State handlers ────────────────────────────────────────────────────

    private void initListMenu() {
        // Resets all carousel motion and overlays and builds the eight-entry selector. Pairs of
        // entries share a direction: 0-1 left, 2-3 up, 4-5 right, 6-7 down.
        visibleCount = 8;
        scrolling = false;
        leftBlinking = false;
        upBlinking = false;
        rightBlinking = false;
        downBlinking = false;
        leftBlinkTick = false;
        upBlinkTick = false;
        rightBlinkTick = false;
        downBlinkTick = false;
        scrollingDown = false;
        scrollingUp = false;
        frameCounter = 0;
        secondCounter = 0;
        leftPos = 0;
        rightPos = 0;
        upPos = 0;
        downPos = 0;
        blinkCounter = 0;
        blinkPhase = 0;
        scrollVelocity = 0;
        scrollPosition = 0;
        scrollTarget = 0;
        cursorFrame = 0;
        cursorDirection = 1;
        listMenu = null;
        listMenu = new ListMenu(0, lineHeight, lineHeight, gap, -1, -1, visibleCount);
        String itemName = null;
        for (int i = 0; i < visibleCount; i++) {
            itemName = i + "";
            listMenu.add(itemName, true);
        }
        // The strip is twice the banner height tall, and this height is also the clip height in
        // paintList.
        listSpacing = bannerHeight << 1;
        listTop = XMain.height / 20 + (listSpacing - listSpacing) / 2;
        // Example: with width 240 and sideMargin 12, itemWidth is 36 and pageWidth 288, gridLeft
        // is 12, and the columns are at 48, 120, 192 and 264. The clip ends at 228, so column 4
        // shows only as the strip scrolls.
        int width = (XMain.width - 2 * sideMargin) / 6;
        itemWidth = width;
        pageWidth = width << 3;
        gridLeft = (XMain.width - width * 6) / 2;
        col1X = gridLeft + width;
        col2X = gridLeft + width * 3;
        col3X = gridLeft + width * 5;
        col4X = gridLeft + width * 7;
        sprite1 = 0;
        sprite2 = 0;
        sprite3 = 3;
        sprite4 = 3;
        // The check overlays start from unlock flags A (column 1) and D (column 3).
        musicChecked = canvas.unlockA;
        soundChecked = canvas.unlockD;
        centerRow = listTop + listSpacing / 2;

        // If the centre row would fall within topMargin plus half a banner of the bottom, the
        // strip is recentred in the height above topMargin.
        if ((XMain.height - topMargin - bannerHeight / 2) <= centerRow) {
            centerRow = (XMain.height - topMargin) / 2;
            listTop = centerRow - listSpacing / 2;
        }

        // The rows start staggered: rows 1 and 3 sit half an item below row 2, and row 4 a full
        // item below it.
        row1Y = centerRow + width / 2;
        row2Y = centerRow;
        row3Y = centerRow + width / 2;
        row4Y = centerRow + width;
        bottomY = row3Y + width / 2;
        // Restored to 8 because updateAnimation sets scrollDamping to 0 whenever a scroll ends.
        scrollDamping = 8;
        bounceLimit = width / 2;
        bounceOffset = 0;
        bounceVelocity = 0;
        bounceAccel = 2;
    }

    private void handleListInput() {
        // Keys are ignored until both the slide and the row bounce of the last move have finished,
        // so moves never overlap.
        if (scrolling) {
            return;
        }
        if (scrollingUp || scrollingDown) {
            return;
        }
        int sel = listMenu.getSelected();
        switch (canvas.inputPressed) {
            case XMain.INPUT_OK:
            case XMain.INPUT_FIRE:
                // The flag is cleared first and set only when an odd entry passes its unlock
                // check.
                canvas.setFlag(false);
                // Without activation: with playerCount at or below zero, the activation screen is
                // shown and nothing starts. Otherwise the buy page is shown, the game is saved,
                // and the selection continues.
                if (!XMain.productIsActivated()) {
                    if (XMain.playerCount <= 0) {
                        XMain.showActivationMainMenu();
                        return;
                    }
                    XMain.showBuyPage();
                    canvas.saveGame();
                }
                // Odd entries need their matching unlock flag; a locked one returns without
                // starting anything. Even entries always continue, with the flag left false.
                switch (sel) {
                    case 1:
                        if (!canvas.unlockA) {
                            return;
                        }
                        canvas.setFlag(true);
                        break;
                    case 3:
                        if (!canvas.unlockB) {
                            return;
                        }
                        canvas.setFlag(true);
                        break;
                    case 5:
                        if (!canvas.unlockC) {
                            return;
                        }
                        canvas.setFlag(true);
                        break;
                    case 7:
                        if (!canvas.unlockD) {
                            return;
                        }
                        canvas.setFlag(true);
                        break;
                }
                canvas.deleteMusic(1);
                // Each pair of entries starts the same canvas state, 7 to 10 in order.
                switch (sel) {
                    case 0:
                    case 1:
                        canvas.setState(7);
                        break;
                    case 2:
                    case 3:
                        canvas.setState(8);
                        break;
                    case 4:
                    case 5:
                        canvas.setState(9);
                        break;
                    case 6:
                    case 7:
                        canvas.setState(10);
                        break;
                }
                break;
            case XMain.INPUT_CANCEL:
                changeState(MAIN_MENU);
                break;
            case XMain.INPUT_UP:
            // Codes 3 and 5 slide the strip one step left. Each step is two item widths, a quarter
            // of pageWidth, so four steps bring the column pattern back to where it started.
            case XMain.INPUT_LEFT:
                listMenu.moveUp();
                scrollVelocity = 0;
                scrollDamping = 8;
                scrollTarget -= itemWidth << 1;
                scrolling = true;
                scrollingDown = true;
                sel = listMenu.getSelected();
                // Each new selection rewrites one column's sprite id and, for columns 1 and 3,
                // that column's check overlay from the matching unlock flag. The column chosen
                // differs from the other direction.
                if (sel == 0) {
                    sprite3 = 3;
                    soundChecked = canvas.unlockD;
                }
                if (sel == 1) {
                    sprite2 = 0;
                }
                if (sel == 2) {
                    sprite1 = 0;
                    musicChecked = canvas.unlockA;
                }
                if (sel == 3) {
                    sprite4 = 2;
                }
                if (sel == 4) {
                    sprite3 = 2;
                    soundChecked = canvas.unlockB;
                }
                if (sel == 5) {
                    sprite2 = 1;
                }
                if (sel == 6) {
                    sprite1 = 1;
                    musicChecked = canvas.unlockC;
                }
                if (sel == 7) {
                    sprite4 = 3;
                }
                break;
            case XMain.INPUT_DOWN:
            case XMain.INPUT_RIGHT:
                listMenu.moveDown();
                scrollVelocity = 0;
                scrollDamping = 8;
                scrollTarget += itemWidth << 1;
                scrolling = true;
                scrollingUp = true;
                sel = listMenu.getSelected();
                if (sel == 0) {
                    sprite1 = 0;
                    musicChecked = canvas.unlockA;
                }
                if (sel == 1) {
                    sprite4 = 2;
                }
                if (sel == 2) {
                    sprite3 = 2;
                    soundChecked = canvas.unlockB;
                }
                if (sel == 3) {
                    sprite2 = 1;
                }
                if (sel == 4) {
                    sprite1 = 1;
                    musicChecked = canvas.unlockC;
                }
                if (sel == 5) {
                    sprite4 = 3;
                }
                if (sel == 6) {
                    sprite3 = 3;
                    soundChecked = canvas.unlockD;
                }
                if (sel == 7) {
                    sprite2 = 0;
                }
                break;
        }
    }

    private void updateAnimation() {
        frameCounter++;
        secondCounter++;
        // Accelerates toward the target and stops once it reaches or passes it. Example: target 72
        // from 0 with damping 8 gives velocities 8, 16, 24, 32 and positions 8, 24, 48, 80; 80
        // passes 72, so scrolling ends.
        if (scrollTarget < scrollPosition) {
            scrollVelocity -= scrollDamping;
            scrollPosition += scrollVelocity;
            if (scrollTarget >= scrollPosition) {
                scrolling = false;
            }
        }
        if (scrollTarget > scrollPosition) {
            scrollVelocity += scrollDamping;
            scrollPosition += scrollVelocity;
            if (scrollTarget <= scrollPosition) {
                scrolling = false;
            }
        }
        // Snaps to the exact target and clears motion; scrollDamping is set to 0 here and restored
        // by the next move.
        if (!scrolling) {
            scrollPosition = scrollTarget;
            scrollVelocity = 0;
            scrollVelocity = 0;
            scrollDamping = 0;
        }
        // Clamps the bounce so the total distance equals bounceLimit. Example: limit 18, accel 2
        // gives velocities 2, 4, 6 (offset 12), then 8 overshoots to 20, so the velocity becomes 6
        // and the offset 18. The next frame stops the bounce.
        if (scrollingUp || scrollingDown) {
            if (bounceOffset == bounceLimit) {
                scrollingUp = false;
                scrollingDown = false;
                bounceOffset = 0;
                bounceVelocity = 0;
            } else {
                if (bounceOffset < bounceLimit) {
                    bounceVelocity += bounceAccel;
                    bounceOffset += bounceVelocity;
                }
                if (bounceOffset > bounceLimit) {
                    bounceOffset -= bounceVelocity;
                    bounceVelocity = bounceLimit - bounceOffset;
                    bounceOffset = bounceLimit;
                }
            }
        }
        // selected % 4 and the direction pick which two rows move up and which two move down, each
        // by the current bounce velocity.
        int selected = listMenu.getSelected();
        if (scrollingUp) {
            if (selected % 4 == 1) {
                row1Y -= bounceVelocity;
                row2Y += bounceVelocity;
                row3Y += bounceVelocity;
                row4Y -= bounceVelocity;
            }
            if (selected % 4 == 2) {
                row1Y += bounceVelocity;
                row2Y += bounceVelocity;
                row3Y -= bounceVelocity;
                row4Y -= bounceVelocity;
            }
            if (selected % 4 == 3) {
                row1Y += bounceVelocity;
                row2Y -= bounceVelocity;
                row3Y -= bounceVelocity;
                row4Y += bounceVelocity;
            }
            if (selected % 4 == 0) {
                row1Y -= bounceVelocity;
                row2Y -= bounceVelocity;
                row3Y += bounceVelocity;
                row4Y += bounceVelocity;
            }
        }
        if (scrollingDown) {
            if (selected % 4 == 1) {
                row1Y -= bounceVelocity;
                row2Y -= bounceVelocity;
                row3Y += bounceVelocity;
                row4Y += bounceVelocity;
            }
            if (selected % 4 == 2) {
                row1Y -= bounceVelocity;
                row2Y += bounceVelocity;
                row3Y += bounceVelocity;
                row4Y -= bounceVelocity;
            }
            if (selected % 4 == 3) {
                row1Y += bounceVelocity;
                row2Y += bounceVelocity;
                row3Y -= bounceVelocity;
                row4Y -= bounceVelocity;
            }
            if (selected % 4 == 0) {
                row1Y += bounceVelocity;
                row2Y -= bounceVelocity;
                row3Y -= bounceVelocity;
                row4Y += bounceVelocity;
            }
        }
        // While its pair is selected, a direction plays its frames up to the last one and then
        // starts overlays every 39 and 69 frames. Each overlay lasts blinkOnTicks or blinkOffTicks
        // frames; when the pair is deselected, the frames rewind one per frame.
        if ((selected == 6) || (selected == 7)) {
            if (downPos < downFrameCount - 1) {
                downPos += 1;
                downBlinking = false;
                downBlinkTick = false;
            } else {
                if (downBlinking == false && frameCounter % 39 == 0) {
                    downBlinking = true;
                    blinkCounter = 0;
                } else if (downBlinking == true && ++blinkCounter == blinkOnTicks) {
                    downBlinking = false;
                    blinkCounter = 0;
                }
                if (downBlinkTick == false && frameCounter % 69 == 0) {
                    downBlinkTick = true;
                    blinkPhase = 0;
                } else if (downBlinkTick == true && ++blinkPhase == blinkOffTicks) {
                    downBlinkTick = false;
                    blinkPhase = 0;
                }
            }
        } else if (downPos > 0) {
            downPos -= 1;
            downBlinking = false;
            downBlinkTick = false;
        }
        if ((selected == 4) || (selected == 5)) {
            if (rightPos < rightFrameCount - 1) {
                rightPos += 1;
                rightBlinking = false;
                rightBlinkTick = false;
            } else {
                if (rightBlinking == false && frameCounter % 39 == 0) {
                    rightBlinking = true;
                    blinkCounter = 0;
                } else if (rightBlinking == true && ++blinkCounter == blinkOnTicks) {
                    rightBlinking = false;
                    blinkCounter = 0;
                }
                if (rightBlinkTick == false && secondCounter % 69 == 0) {
                    rightBlinkTick = true;
                    blinkPhase = 0;
                } else if (rightBlinkTick == true && ++blinkPhase == blinkOffTicks) {
                    rightBlinkTick = false;
                    blinkPhase = 0;
                }
            }
        } else if (rightPos > 0) {
            rightPos -= 1;
            rightBlinking = false;
            rightBlinkTick = false;
        }
        if ((selected == 2) || (selected == 3)) {
            if (upPos < upFrameCount - 1) {
                upPos += 1;
                upBlinking = false;
                upBlinkTick = false;
            } else {
                if (upBlinking == false && frameCounter % 39 == 0) {
                    upBlinking = true;
                    blinkCounter = 0;
                } else if (upBlinking == true && ++blinkCounter == blinkOnTicks) {
                    upBlinking = false;
                    blinkCounter = 0;
                }
                if (upBlinkTick == false && secondCounter % 69 == 0) {
                    upBlinkTick = true;
                    blinkPhase = 0;
                } else if (upBlinkTick == true && ++blinkPhase == blinkOffTicks) {
                    upBlinkTick = false;
                    blinkPhase = 0;
                }
            }
        } else if (upPos > 0) {
            upPos -= 1;
            upBlinking = false;
            upBlinkTick = false;
        }

        if ((selected == 0) || (selected == 1)) {
            if (leftPos < leftFrameCount - 1) {
                leftPos += 1;
                leftBlinking = false;
                leftBlinkTick = false;
            } else {
                if (leftBlinking == false && frameCounter % 39 == 0) {
                    leftBlinking = true;
                    blinkCounter = 0;
                } else if (leftBlinking == true && ++blinkCounter == blinkOnTicks) {
                    leftBlinking = false;
                    blinkCounter = 0;
                }
                if (leftBlinkTick == false && secondCounter % 69 == 0) {
                    leftBlinkTick = true;
                    blinkPhase = 0;
                } else if (leftBlinkTick == true && ++blinkPhase == blinkOffTicks) {
                    leftBlinkTick = false;
                    blinkPhase = 0;
                }
            }
        } else if (leftPos > 0) {
            leftPos -= 1;
            leftBlinking = false;
            leftBlinkTick = false;
        }
    }

    private void paintList(Graphics g) {
        // Draws the four direction animations and any active overlays anchored at the bottom
        // centre, then the scrolling strip, then the corner frames and the cursor.
        this.canvas.drawBackground(g);
        this.sprites.draw(g, 17, 7, downPos, XMain.width / 2, XMain.height);
        this.sprites.draw(g, 17, 5, rightPos, XMain.width / 2, XMain.height);
        this.sprites.draw(g, 17, 6, upPos, XMain.width / 2, XMain.height);
        this.sprites.draw(g, 17, 4, leftPos, XMain.width / 2, XMain.height);
        if (leftBlinking) {
            this.sprites.draw(g, 17, 9, blinkCounter, XMain.width / 2, XMain.height);
        }
        if (leftBlinkTick) {
            this.sprites.draw(g, 17, 13, blinkPhase, XMain.width / 2, XMain.height);
        }
        if (upBlinking) {
            this.sprites.draw(g, 17, 10, blinkCounter, XMain.width / 2, XMain.height);
        }
        if (upBlinkTick) {
            this.sprites.draw(g, 17, 14, blinkPhase, XMain.width / 2, XMain.height);
        }
        if (rightBlinking) {
            this.sprites.draw(g, 17, 11, blinkCounter, XMain.width / 2, XMain.height);
        }
        if (rightBlinkTick) {
            this.sprites.draw(g, 17, 15, blinkPhase, XMain.width / 2, XMain.height);
        }
        if (downBlinking) {
            this.sprites.draw(g, 17, 12, blinkCounter, XMain.width / 2, XMain.height);
        }
        if (downBlinkTick) {
            this.sprites.draw(g, 17, 16, blinkPhase, XMain.width / 2, XMain.height);
        }
        // Clips to the grid (six item widths by listSpacing), so columns outside the window are
        // cut off while they slide.
        g.setClip(gridLeft, listTop, itemWidth * 6, listSpacing);
        // Java's % keeps the sign, so the start is always left of the screen. Example:
        // scrollPosition -72 with pageWidth 288 gives -72 - 288 = -360, and copies are drawn at
        // -360, -72 and 216 until x passes the screen width.
        for (int i = (scrollPosition % pageWidth) - pageWidth; i < XMain.width; i += pageWidth) {
            int x = i;
            int selected = listMenu.getSelected();
            // Once scrolling has stopped, frame 1 highlights one column: column 2 for selected % 4
            // of 0, column 1 for 1, column 4 for 2, and column 3 for 3.
            this.sprites.draw(g, 17, sprite1, ((selected % 4 == 1) && (scrolling == false)) ? (1) : (0), x + col1X, row1Y);
            this.sprites.draw(g, 17, 18, (musicChecked == true) ? (1) : (0), x + col1X, row1Y);
            this.sprites.draw(g, 17, sprite2, ((selected % 4 == 0) && (scrolling == false)) ? (1) : (0), x + col2X, row2Y);
            this.sprites.draw(g, 17, sprite3, ((selected % 4 == 3) && (scrolling == false)) ? (1) : (0), x + col3X, row3Y);
            this.sprites.draw(g, 17, 18, (soundChecked == true) ? (1) : (0), x + col3X, row3Y);
            this.sprites.draw(g, 17, sprite4, ((selected % 4 == 2) && (scrolling == false)) ? (1) : (0), x + col4X, row4Y);
        }
        // Restores the full-screen clip before the corner frames and cursor are drawn.
        g.setClip(0, 0, XMain.width, XMain.height);
        this.sprites.draw(g, 17, 8, 4, sideMargin, bottomY);
        this.sprites.draw(g, 17, 8, 5, XMain.width - sideMargin, bottomY);
        this.canvas.drawSoftKeys(g, cursorFrame, 0, cursorDirection, 0);
    }

    private void loadSubmenu() {
        String labs = "";
        // Loads the counts and labels of page base + selectedIndex and sizes the panel to its
        // rows, so loadMetrics must have set rowHeight first.
        textHeight = DisplayUtil.getFontHeight(42);
        rowSpacing = textHeight / 2;

        int base = !inSubmenu ? 0 : 4;
        itemCounts = canvas.loadRecordScores(base + selectedIndex);
        rowLabels = canvas.loadLabels(base + selectedIndex);
        listOffset = 0;
        currentLabel = subLabels[selectedIndex];

        cursorFrame = -1;
        cursorDirection = 1;

        boxWidth = (XMain.width * 9) / 10;
        // Example: rowHeight 30 and textHeight 12 give rowSpacing 6; four rows give 36 × 4 + 6 =
        // 150.
        boxHeight = (rowHeight + rowSpacing) * rowLabels.length + rowSpacing;
        boxX = (XMain.width - boxWidth) / 2;
        // Centres the panel in the space below one and a half line heights. Example: height 320,
        // lineHeight 20, boxHeight 150 gives 30 + (320 - 30 - 150) / 2 = 100.
        boxY = lineHeight * 3 / 2 + (XMain.height - lineHeight * 3 / 2 - boxHeight) / 2;

        for (int i = 0; i < rowLabels.length; i++) {
            labs = labs + rowLabels[i] + "|";
        }

        // The first row starts one spacing below the panel top, matching the extra rowSpacing in
        // boxHeight.
        listY = boxY + rowSpacing;

        titleY = boxY - headerHeight / 2 + footerHeight / 2;
        computeTitlePosition();
    }

    private void computeTitlePosition() {
        // Places each marker one marker width beyond half the title width from the centre, so
        // titleY must already be set.
        int textWidth = TextUtil.getTextWidth(currentLabel, 39);

        leftSpinnerX = XMain.width / 2 - spinnerWidth - textWidth / 2;
        leftSpinnerY = titleY;
        rightSpinnerX = XMain.width / 2 + spinnerWidth + textWidth / 2;
        rightSpinnerY = titleY;
    }

    /** Shows the text dialog for the currently selected page. */
    private void enterHelpPage() {
        pagedDialog = true;
        // The page text and the title come from tables 1 and 7 at the same index, so table 7 needs
        // at least as many entries as table 1.
        dialogTexts = DataStore.getStrings(1);
        dialogText = dialogTexts[helpPage];
        subLabels = DataStore.getStrings(7);
        currentLabel = subLabels[helpPage];
        showDialog();
    }

    private void showDialog() {
        // Sizes a text panel to about two thirds of the screen height, built from font lines, and
        // replaces any previous dialog.
        cursorFrame = -1;
        cursorDirection = 1;

        // Example: fontHeight 16 gives a line gap of 4. With height 320, (640 / 3) / 20 = 10
        // lines, so layoutMenu gives menuHeight 200 and a top of 16 + (320 - 16 - 200) / 2 + 2 =
        // 70.
        int minFontSize = canvas.fontHeight / 4;
        int minFontSpace = canvas.fontHeight;
        visibleCount = (XMain.height << 1) / 3 / (canvas.fontHeight + minFontSize);
        layoutMenu(visibleCount, minFontSpace, canvas.fontHeight, minFontSize);

        boxWidth = (XMain.width * 9) / 10;
        boxHeight = menuHeight;
        boxX = (XMain.width - boxWidth) / 2;
        // The panel top is the block top that layoutMenu stored in menuX.
        boxY = menuX;
        titleY = boxY - headerHeight / 2 + footerHeight / 2;
        // The text area is inset by padding on each side and is one lineHeight shorter than the
        // block, centred below the minFontSpace offset.
        int panelWidth = boxWidth - (padding << 1);
        int panelHeight = menuHeight - lineHeight;
        int panelX = (XMain.width - panelWidth) / 2;
        int panelY = minFontSpace + (XMain.height - panelHeight - minFontSpace) / 2;
        dialog = null;
        dialog = new MessagePanel(panelX, panelY, panelWidth, panelHeight, true, 40);
        dialog.setText(dialogText, minFontSize, -1);
        dialog.setColors(-1, 0x034F58);

        computeTitlePosition();
    }

    /** Handles key input while on the text dialog screen. */
    private void handleDialogInput() {
        // Code 2 returns to the main menu and codes 3 and 4 scroll the text. Codes 5 and 6 change
        // pages only in pagedDialog, wrapping over dialogTexts.
        switch (canvas.inputPressed) {
            case XMain.INPUT_CANCEL:
                dialog = null;
                changeState(MAIN_MENU);
                return;
            case XMain.INPUT_UP:
                dialog.scroll(-1);
                return;
            case XMain.INPUT_DOWN:
                dialog.scroll(1);
                return;
            case XMain.INPUT_LEFT:
                if (pagedDialog) {
                    // Example: with three pages, page 0 moves back to (0 - 1 + 3) % 3 = 2.
                    helpPage = (helpPage - 1 + dialogTexts.length) % dialogTexts.length;
                    enterHelpPage();
                    return;
                }
                break;
            case XMain.INPUT_RIGHT:
                if (pagedDialog) {
                    helpPage = (helpPage + 1) % dialogTexts.length;
                    enterHelpPage();
                }
                break;
        }
    }

    /** Paints the modal panel widget. */
    private void paintDialog(Graphics g) {
        // Draws the background, panel, markers and title, then the dialog text on top.
        canvas.drawBackground(g);
        this.paintTitle(g);
        this.paintFrame(g);
        canvas.drawSoftKeys(g, cursorFrame, 0, cursorDirection, 0);
        dialog.paint(g, 20);
    }

    /**
     * Marks loading and main-menu setup as done, so the next LOADING update skips
     * loadResources and loadMetrics. refresh decides whether canvas.beginLoading still runs there.
     */
    public final void markLoaded(boolean refresh) {
        this.refreshOnEnter = refresh;
        this.drawn = true;
        this.initialized = true;
    }

    /**
     * Rebuilds the main menu strings and layout and resets both page indexes. It reads cellHeight
     * and the metrics, so loadResources and loadMetrics must run first.
     */
    public final void enterMainMenu() {
        int length;
        helpPage = 0;
        selectedIndex = 0;

        // Shares the character width and padding with the canvas so its drawing uses the same text
        // spacing.
        charWidth = DisplayUtil.getFontHeight(cellHeight);
        padding = 16;
        canvas.fontCharWidth = charWidth;
        canvas.fontPad = padding;

        listOffset = 0;
        currentLabel = DataStore.getStrings(15)[0];

        // Inserts the extra entry at index 1. Example: entries A, B, C become A, extra, B, C,
        // which is the shifted layout handleInput maps.
        if (StartupScreen.url != null) {
            String[] oldText = DataStore.getStrings(0);

            // Insert the extra entry right after the first one
            String[] newText = new String[oldText.length + 1];

            System.arraycopy(oldText, 0, newText, 0, 1);
            newText[1] = StartupScreen.getText(10);
            System.arraycopy(oldText, 1, newText, 2, oldText.length - 1);

            menuItems = newText;
        } else {
            menuItems = DataStore.getStrings(0);
        }

        length = menuItems.length;
        // At most four rows are laid out, even when there are more entries.
        visibleCount = clampVisibleCount(length);
        layoutMenu(visibleCount, 0, lineHeight, halfLineHeight);
        cursorFrame = 0;
        cursorDirection = -1;
        // An existing menu keeps its selection; only its items are replaced, for example after a
        // language change.
        if (mainMenu == null) {
            mainMenu = new ListMenu(menuX, menuHeight, lineHeight + halfLineHeight, gap, cellHeight, cellPadding, length);
            for (int i = 0; i < length; i++) mainMenu.add(menuItems[i], true);
        } else {
            mainMenu.items = menuItems;
        }
        layoutList(menuItems);
        // Clears the canvas busy flag once the menu is ready.
        canvas.setReady(false);
    }

    /**
     * Reads sizes and frame counts from the loaded sprites; the getBounds results are read at
     * index 2 for widths and index 3 for heights. It also copies the four stored unlock flags into
     * the canvas.
     */
    public final void loadMetrics() {
        int[] frameBounds = this.sprites.getPartBounds(17, 21, 0);
        rowWidthHint = frameBounds[2];
        rowHeight = frameBounds[3];

        headerHeight = this.sprites.getPartBounds(19, 0, 0)[3];
        footerHeight = this.sprites.getPartBounds(19, 6, 0)[3];

        int[] arrowBounds = this.sprites.getPartBounds(17, 8, 2);
        arrowWidth = arrowBounds[2];
        arrowHeight = arrowBounds[3];

        spinnerWidth = this.sprites.getPartBounds(17, 8, 0)[2];

        leftFrameCount = this.sprites.getSpanLength(17, 4);
        rightFrameCount = this.sprites.getSpanLength(17, 5);
        upFrameCount = this.sprites.getSpanLength(17, 6);
        downFrameCount = this.sprites.getSpanLength(17, 7);

        blinkOnTicks = this.sprites.getSpanLength(17, 9);
        blinkOffTicks = this.sprites.getSpanLength(17, 13);

        bannerHeight = this.sprites.getPartBounds(17, 0, 0)[3];
        topMargin = this.sprites.getPartBounds(17, 4, 0)[3];
        lineHeight = DisplayUtil.getFontHeight(0);
        sideMargin = this.sprites.getPartBounds(17, 8, 0)[2];

        // Stored flags 0 to 3 become unlockA, unlockB, unlockC and unlockD; the carousel checks
        // them before starting an odd entry.
        canvas.unlockD = canvas.loadFlag(3);
        canvas.unlockA = canvas.loadFlag(0);
        canvas.unlockB = canvas.loadFlag(1);
        canvas.unlockC = canvas.loadFlag(2);

        halfLineHeight = lineHeight / 2;
        centerX = XMain.width / 2;
        titleX = XMain.width / 2;
    }

    /**
     * Lays out i rows, each minFontSpace + minRowSpace tall, centred below a top offset of
     * minFontSize. Example: four rows with lineHeight 20 and halfLineHeight 10 on a 320-high
     * screen give menuHeight 120 and menuX (320 - 120) / 2 + 5 = 105.
     */
    private void layoutMenu(int i, int minFontSize, int minFontSpace, int minRowSpace) {
        menuHeight = (minFontSpace + minRowSpace) * i;
        menuX = minFontSize + (XMain.height - minFontSize - menuHeight) / 2 + minRowSpace / 2;
    }

    private void paintTitle(Graphics g) {
        // Draws the panel over the current box rectangle using sprite set 19.
        canvas.drawBox(g, boxX, boxY, boxWidth, boxHeight, 19, true);
    }

    private static int clampVisibleCount(int total) {
        // Caps the visible rows at four; smaller counts pass through unchanged.
        return total > 4 ? 4 : total;
    }

    /** Shared paint for all list-based menu screens.
     *  Draws background, panel, title, scroll arrows, cursor and item labels. */
    private void paintMenu(Graphics g, ListMenu menu) {
        canvas.drawBackground(g);
        this.paintTitle(g);
        this.paintFrame(g);
        // Arrows appear only for menus with more than four items, and only when arrowY is
        // positive, which the options screen prevents by setting it to -1.
        if ((menu.itemCount > 4) && (arrowY > 0)) {
            this.sprites.draw(g, 17, 8, 2, leftArrowX, arrowY);
            this.sprites.draw(g, 17, 8, 3, rightArrowX, rightArrowY);
        }
        canvas.drawSoftKeys(g, cursorFrame, 0, cursorDirection, 0);
        Assets.drawMenuItems(g, centerX, 17, menu);
    }

    private void paintFrame(Graphics g) {
        // The markers belong only to the paged or adjustable screens; the title is drawn on every
        // screen that calls this.
        if ((state == HELP_PAGES) || (state == RECORDS_PAGE) || (state == OPTIONS_MENU)) {
            this.sprites.draw(g, 17, 8, 0, leftSpinnerX, leftSpinnerY);
            this.sprites.draw(g, 17, 8, 1, rightSpinnerX, rightSpinnerY);
        }
        TextUtil.drawText(currentLabel, titleX, titleY, 3, 39);
    }

    private void layoutList(String[] list) {
        // Example: on a 240-wide screen the width starts at 160 and grows to fit the widest entry
        // plus padding on both sides. It also grows to fit the title with room for two extra
        // characters, then is raised to at least 192, giving boxX 24.
        boxWidth = (2 * XMain.width) / 3;
        boxHeight = menuHeight + charWidth;

        for (int i = 0; i < list.length; i++) {
            int needed = TextUtil.getTextWidth(list[i], cellPadding) + (padding << 1);
            if (needed > boxWidth) {
                boxWidth = needed;
            }
        }
        int titleWidth;
        if (currentLabel != null
                && (titleWidth = TextUtil.getTextWidth(currentLabel + "XX", 39)) > boxWidth) {
            boxWidth = titleWidth;
        }
        if (boxWidth < 192) {
            boxWidth = 192;
        }
        boxX = (XMain.width - boxWidth) / 2;
        boxY = (XMain.height - boxHeight) / 2;
        // Unlike loadSubmenu and showDialog, this layout offsets the title by a quarter of
        // footerHeight instead of half.
        titleY = boxY - headerHeight / 2 + footerHeight / 4;
        leftArrowX = XMain.width / 2 - arrowWidth / 2;
        // The arrows sit below the panel, one footer and one arrow height down, each half an arrow
        // width from the centre.
        arrowY = boxY + boxHeight + footerHeight + arrowHeight;
        rightArrowX = XMain.width / 2 + arrowWidth / 2;
        rightArrowY = arrowY;
    }

    public final void loadResources() {
        // Clears the store, sets the style ids used by all later text and menu layout, then loads
        // images and frame sets. finishLoading is called last, after every load call.
        this.sprites.clearUsed();
        gap = 1;
        cellHeight = 41;
        cellPadding = 20;
        this.sprites.markUsed(21);
        this.sprites.markUsed(42);
        this.sprites.markUsed(39);
        this.sprites.markUsed(20);
        this.sprites.markUsed(41);
        this.sprites.markUsed(17);
        this.sprites.markUsed(19);
        this.sprites.markUsed(24);
        this.sprites.markUsed(40);
        this.sprites.markUsed(18);
        this.sprites.markLastUsed(2);
        this.sprites.markLastUsed(14);
        this.sprites.markLastUsed(6);
        this.sprites.markLastUsed(15);
        this.sprites.markLastUsed(1);
        this.sprites.markLastUsed(0);
        this.sprites.markLastUsed(7);
        this.sprites.markLastUsed(8);
        this.sprites.refresh();
    }
}
