/*
 * Runs one gameplay session as a tick-driven state machine, where the state number selects
 * behaviour in four switches. enterCurrentState sets a state up, handleInput reacts to keys,
 * update advances one tick and render draws from a separate renderState copy. Every transition
 * goes through changeState, which calls leaveState on the old state before enterCurrentState on
 * the new one. A run starts in loading state 12 and moves through intro 0 and run-up 2 into lane
 * cycle 3; well-timed presses lead from there to jump stage 4 and bonus states 6 and 7, missed
 * ones to crash state 5, and results end in states 8, 9 or 11. Positions are shared world
 * coordinates held in playerX, cameraX and the obstacle arrays, while the Assets and DataStore
 * objects supply the timer, score, music, menus and sprite drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay screen: state machine for the run, the jumps and the results,
 * together with its rendering and input handling.
 */
public final class LevelScreen {

    /**
     * Fixed at construction. With it set, only frame 4 is accepted for a jump, the score grows
     * every step, obstacles are laid out again ahead of the player, and only a crash ends the run;
     * without it the run ends on crossing finishX.
     */
    private boolean hardMode;
    /**
     * Logic state: 12 loading, 0 intro, 1 false start, 2 run-up, 3 lane cycle, 4 jump stage, 5
     * crash, 6 and 7 bonus, 8 results panel, 9 end menu, 11 unlock animation.
     */
    private int state;
    /**
     * Read only by render(). changeState sets it to -2, which no render case matches, while a
     * switch is in progress.
     */
    private int renderState;
    private Assets world;
    private DataStore data;
    private boolean introDone;
    private boolean loaded;
    private int worldStep;
    private int scrollSpeed;
    private int playerSprite;
    private int frameIndex;
    /**
     * World x of the screen's left edge; every world position is drawn at x - cameraX.
     */
    private int cameraX;
    private int bonusCount;
    /**
     * Always -(cameraX % tileWidth), so 0 or negative, which lets drawGround start its tile row at
     * or just left of the screen edge.
     */
    private int parallaxOffset;
    private int startOffset;

    private int tileWidth;
    private int groundHeight;
    private boolean firePressed;
    private int bgScrollLimit;
    private int bgTileStep;
    private int startX;
    private int groundY;
    private int obstacleWidth;
    private int markerWidth;
    private int markerHeight;
    private int distanceStep;
    private int labelY;
    private int cloudX;
    private int playerX;
    private int playerY;
    private int originX;
    private int startY;
    private int stepCount;
    private int slot1X;
    private int slot1Y;
    private int slot2X;
    private int slot2Y;
    private int slot3X;
    private int slot3Y;
    private int slotSpacing;
    /**
     * Frame drawn for each of the three slots: 0 when dark, 4 when lit by unlockSlots;
     * tickSlotAnimation toggles them to make them blink.
     */
    private int slot1State;
    private int slot2State;
    private int slot3State;
    /**
     * Ticks of slot blinking since a frame-4 jump; 0 means no blinking.
     */
    private int comboTimer;
    /**
     * Where the lane marker is drawn. It follows playerX each step until a press in state 3, then
     * stays at the press point until state 3 is entered again.
     */
    private int targetX;
    private int laneY;
    private int playerPose;
    private int jumpSpeed;
    private int cameraVelocity;
    private int decorCount;
    private int finishX;
    private int levelEndX;
    private int obstacleIndex;
    /**
     * Consecutive jumps pressed on frame 4. A positive multiple of 3 sends state 4 into the bonus
     * states, and resetSlots sets it back to 0.
     */
    private int streak;
    private int tickCount;
    private int introTimer;
    private int blinkCounter;
    private int animTick;
    private int introDelay;
    private int menuChoice;
    /**
     * Lowest lane frame at which a press is accepted: 0 in normal mode, 4 in hard mode, where the
     * later increment is capped at 4.
     */
    private int safeIndex;
    private int fadeStep;
    private int fadeMax;
    private int laneCount;
    private int laneSize;
    /**
     * Outcome of the press in the current state-3 visit: 0 no press yet, 1 to 5 for a press on
     * frames 0 to 4, -1 for a press outside the accepted range.
     */
    private int choiceLane;
    
    /**
     * Passes through lane frame 5 without a press since state 3 was entered; hasClearedLane
     * compares it with the current obstacle's required count.
     */
    private int hitCount;
    private int consecutiveHits;
    private int stepProgress;
    private int maxSteps;
    /**
     * Stays 0 until stopAtEnd sets it to 1. isPausing then counts it up to 12, skipping the
     * state's update meanwhile, and the timer stays frozen because it never returns to 0 in that
     * state visit.
     */
    private int pauseTimer;
    private int stageLength;
    private int scrollPerStep;
    private int phaseAEnd;
    private int phaseBEnd;
    private int flashCount;
    private int bonusLength;
    private int bonusProgress;
    private int bonusSegments;
    private int bonusHits;
    private int menuBoxWidth;
    private int menuBoxX;
    private int menuBoxHeight;
    private int menuBoxY;
    private int menuBorder;
    /**
     * Per obstacle, 0 until it is crashed into or passed in the bonus run, then 1; the value is
     * used as the draw row and starts obstacleFrame advancing.
     */
    private int[] obstacleVisible;
    private int[] obstacleFrame;
    private int[] decorOffsets;
    private int[] decorWidths;
    private int[] obstacleX;
    /**
     * Record codes and bytes from slot 0 (normal) or 4 (hard), used for ranking with
     * Assets.findRank and passed back to saveRecord.
     */
    private int[] levelCodes;
    /**
     * Lane-frame-5 passes needed before a press is accepted at each obstacle: 2 each in normal
     * mode, 1 to 3 each summing to 41 in hard mode.
     */
    private int[] obstacleCounts;
    /**
     * Lane marker positions, 50 units left of the matching obstacleX in every layout.
     */
    private int[] obstacleScreenX;
    
    private byte[] levelBytes;
    private boolean jumping;
    private boolean holdingJump;
    /**
     * Four values of each frame's bounds of span (0, 2), read once at load and indexed by
     * frameIndex in state 3; widths plus gaps give the step width used in the finish and obstacle
     * tests.
     */
    private int[] segmentWidths;
    private int[] segmentOffsets;
    private int[] segmentGaps;
    private int[] segmentHeights;
    /**
     * Same four values for span (0, 4), indexed by frameIndex during the bonus run in state 7.
     */
    private int[] bonusWidths;
    private int[] bonusHeights;
    private int[] bonusGaps;
    private int[] bonusItemHeights;
    /**
     * Results texts; menuChoice from the ranking picks one of them.
     */
    private String[] menuLabels;
    private MessagePanel menuPanel;

    /**
     * Starts in state 12, so the first update() loads the level; nothing is loaded here.
     */
    public LevelScreen(Assets world, DataStore data, boolean hardMode) {
        this.world = world;
        this.data = data;
        this.hardMode = hardMode;
        this.state = 12;
        // render() switches on renderState, not state, so the two are kept in step here and by
        // changeState.
        this.renderState = state;
        this.loaded = false;
    }

    /**
     * Sets up the initial values of the current state.
     */
    public final void enterCurrentState() {
        // Only the states listed have set-up. State 11 has none and relies on fadeStep having been
        // zeroed when state 0 was entered.
        switch (state) {
            case 0: {
                introDone = false;
                scrollSpeed = 0;
                playerSprite = 0;
                frameIndex = 0;
                tickCount = 0;
                cameraX = 0;
                fadeStep = 0;
                cloudX = 0;
                parallaxOffset = 0;
                bonusCount = 0;
                safeIndex = 0;
                // A safeIndex of 4 narrows the frames state 3 accepts for a press down to frame 4
                // alone.
                if (hardMode) {
                    safeIndex = 4;
                }
                stepProgress = 0;
                stepCount = 0;
                cameraVelocity = 0;
                jumpSpeed = 0;
                // 10 units per tick is the walking pace in states 2 and 3; a crash uses 15 and the
                // bonus run 20.
                jumpSpeed = 10;
                resetSlots();
                introTimer = 0;
                blinkCounter = 0;
                menuChoice = -1;
                // The player goes back to the origin derived at load, and targetX matches it so
                // the lane marker starts under the player.
                playerX = originX;
                playerY = startY;
                targetX = playerX;
                // Lane markers sit one ninth of the way from the player's y to the bottom of the
                // screen. For example, height 320 and playerY 250 give 250 + 70/9 = 257.
                laneY = playerY + (XMain.height - playerY) / 9;
                playerPose = 0;
                firePressed = false;
                // The actor is placed at half width and a seventh of the height, with its start
                // half a screen to the left. The three slots hang just below it, slotSpacing
                // apart.
                world.initActor(29, 0, 16, 0);
                world.actorX = XMain.width / 2;
                world.actorY = XMain.height / 7;
                world.actorStartX = -XMain.width / 2;
                world.actorStartY = XMain.height / 7;
                slot1X = world.actorX - slotSpacing;
                slot1Y = world.actorY + world.actorHeight + world.actorOffsetY;
                slot2X = world.actorX;
                slot2Y = world.actorY + world.actorHeight + world.actorOffsetY;
                slot3X = world.actorX + slotSpacing;
                slot3Y = world.actorY + world.actorHeight + world.actorOffsetY;
                animTick = 0;
                // A random extra delay, so the wait before the actor starts in state 0 changes
                // from run to run.
                introDelay = world.random(0, 10);
                // layoutObstacles also zeroes obstacleIndex and hitCount, and it reads originX and
                // laneSize, so it must run after loading.
                layoutObstacles();
                levelCodes = null;
                levelBytes = null;
                // Normal and hard mode keep separate records, slots 0 and 4, and the same slot is
                // used later when ranking and saving.
                if (!hardMode) {
                    levelCodes = world.loadRecordScores(0);
                    levelBytes = world.loadRecordData(0);
                } else {
                    levelCodes = world.loadRecordScores(4);
                    levelBytes = world.loadRecordData(4);
                }
                if (hardMode) {
                    world.initHardMode();
                }
                world.startActor();
                world.startTimer();
                return;
            }
            case 1: {
                world.showFalseStart();
                return;
            }
            case 2: {
                playerSprite = 2; // 跑步
                frameIndex = 0;
                jumpSpeed = 10;
                // The run-up begins one step ahead of the origin, and the actor jumps to its last
                // frame.
                playerX += jumpSpeed;
                targetX = playerX;
                world.actorFrame = world.actorFrameCount - 1;
                return;
            }
            // Entered after the run-up, after a jump stage, after a crash in normal mode and after
            // the bonus run. Clearing the jump flags and hitCount makes each obstacle again need
            // its full count of lane passes and allows one new press.
            case 3: {
                playerSprite = 2;
                frameIndex = 0;
                jumping = false;
                holdingJump = false;
                choiceLane = 0;
                hitCount = 0;
                pauseTimer = 0;
                consecutiveHits = -1;
                jumpSpeed = 10;
                playerX += jumpSpeed;
                targetX = playerX;
                playerPose = 0;
                return;
            }
            case 4: {
                // The jump sprite follows the pressed frame: choiceLane 1 to 5 gives sprites 10
                // down to 6.
                playerSprite = 11 - choiceLane;
                frameIndex = 0;
                stepProgress = 0;
                stageLength = data.getSpanLength(0, playerSprite);
                // Spreads 100 units of camera travel over the stage, matching the 100 added to
                // playerX when the stage ends. For example, stageLength 20 gives 5 per tick; the
                // division is integer, so the remainder is dropped.
                scrollPerStep = 100 / stageLength;
                // choiceLane 5 means the press came on frame 4, which shows pose 4 on the marker.
                if (choiceLane == 5) {
                    playerPose = 4;
                }
                return;
            }
            case 5: {
                // A crash clears the streak, moves the player at 15 per tick and marks the current
                // obstacle as hit so drawObstacles animates it. A press outside the accepted
                // frames (choiceLane -1) uses sprite 5, any other crash sprite 11.
                resetSlots();
                jumpSpeed = 15;
                playerX += jumpSpeed;
                obstacleVisible[obstacleIndex] = 1;
                if (choiceLane == -1) {
                    playerSprite = 5;
                } else {
                    playerSprite = 11;
                }
                frameIndex = 0;
                flashCount = 0;
                world.playMusic(5);
                return;
            }
            case 6: {
                playerSprite = 3;
                frameIndex = 0;
                // Reset only here, so the bonus overlay frame keeps counting on through state 7.
                bonusProgress = 0;
                return;
            }
            case 7: {
                playerSprite = 4;
                frameIndex = 0;
                bonusHits = 0;
                // The bonus run moves at 20 per tick, and bonusHits counts obstacles passed during
                // it.
                jumpSpeed = 20;
                world.playMusic(4);
                return;
            }
            case 8: {
                menuPanel = null;
                if (!hardMode) {
                    menuLabels = DataStore.getStrings(3);
                } else {
                    menuLabels = DataStore.getStrings(11);
                }
                // The box is three quarters of the screen wide and 3.5 font lines high, centred.
                // For example, a 240x320 screen and 14-pixel font give a 180x49 box at (30, 135).
                menuBoxWidth = XMain.width * 3 / 4;
                menuBoxX = (XMain.width - menuBoxWidth) / 2;
                menuBoxHeight = world.fontHeight * 7 / 2;
                menuBoxY = (XMain.height - menuBoxHeight) / 2;
                menuPanel = new MessagePanel(menuBoxX, menuBoxY, menuBoxWidth,
                        menuBoxHeight, false);
                menuPanel.setColors(-1, 216920);
                // menuChoice comes from the ranking in update() and indexes menuLabels. The first
                // time rank 0 is shown, getText(4) is appended after a "|" and bonusShown is set
                // so it appears only once.
                String menuText = menuLabels[menuChoice];
                if (menuChoice == 0 && !world.bonusShown) {
                    world.bonusShown = true;
                    menuText = menuText + "|" + world.getText(4);
                }
                menuPanel.setText(menuText, 0, -1);
                int horizontalLabelIndex = 0;
                int horizontalScore = 0;
                // The normal or hard score is saved under index 0 or 4, matching the slot the
                // codes were loaded from.
                if (!hardMode) {
                    horizontalLabelIndex = 0;
                    horizontalScore = world.score;
                } else {
                    horizontalLabelIndex = 4;
                    horizontalScore = world.hardScore;
                }
                world.saveRecord(levelBytes, levelCodes, (byte) 7, horizontalScore,
                        horizontalLabelIndex);
                world.playMusic(4);
                return;
            }
            case 9: {
                menuPanel = null;
                // Full-width panel, a quarter of the screen high, centred vertically; the world
                // menu opened after it is driven by handleInput.
                menuPanel = new MessagePanel(0, (XMain.height - XMain.height / 4)
                        / 2, XMain.width, XMain.height / 4, false);
                menuPanel.setColors(0, 16711680);
                if (world.score < 134) {
                    world.playMusic(5);
                }
                world.openMenu();
                break;
            }
            case 12: {
                return;
            }
        }
    }


    /**
     * Runs before state changes, so it sees the old state. Only leaving the loading state does
     * work here.
     */
    public final void leaveState() {
        switch (state) {
            case 12: {
                this.world.resetHud();
                this.world.setReady(true);
                break;
            }
        }
    }

    /**
     * Handles input for the current state.
     */
    public final void handleInput() {
        // Keys come from world.inputPressed, and in state 3 also from inputReleased; states not
        // listed ignore input.
        switch (state) {
            case 0: {
                switch (world.inputPressed) {
                    case XMain.INPUT_CANCEL: {
                        world.exitToMenu();
                        break;
                    }
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // A press before the cue (introDone still false) is remembered in
                        // firePressed. The run-up still plays, then ends in state 1 instead of
                        // state 3.
                        if (!introDone) {
                            firePressed = true;
                            world.startTimer();
                        }
                        changeState( 2);
                        break;
                    }
                }
                return;
            }
            // From the false start, a press restarts the whole run through state 0's set-up.
            case 1: {
                switch (world.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        changeState( 0);
                        break;
                    }
                }
                return;
            }
            // During the automatic phases only cancel is handled.
            case 2:
            case 4:
            case 5:
            case 6:
            case 7: {
                switch (world.inputPressed) {
                    case XMain.INPUT_CANCEL: {
                        world.exitToMenu();
                        break;
                    }
                }
                return;
            }
            case 3: {
                // A press takes priority over a release in the same tick.
                boolean inputJustPressed = false;
                boolean inputJustReleased = false;
                int keyCode = XMain.INPUT_NONE;
                if (world.inputPressed != XMain.INPUT_NONE) {
                    keyCode = world.inputPressed;
                    inputJustPressed = true;
                } else if (world.inputReleased != XMain.INPUT_NONE) {
                    keyCode = world.inputReleased;
                    inputJustReleased = true;
                }
                switch (keyCode) {
                    case XMain.INPUT_CANCEL: {
                        world.exitToMenu();
                        break;
                    }
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // Presses count only once the current obstacle's lane passes are done and
                        // the player is not beyond the last obstacle.
                        if (!hasClearedLane()) {
                            break;
                        }
                        if (inputJustPressed) {
                        	// One press per state-3 visit: jumping stays set until state 3 is
                        	// entered again, and holdingJump records that the key was let go while
                        	// jumping.
                        	if(jumping||holdingJump)
                        	{
                        		
                        	break;
                        	}
                            jumping = true;
                            targetX = playerX;
                            // Accepted frames run from safeIndex to 4. For example, in normal mode
                            // a press on frame 2 gives choiceLane 3 and makes the next obstacle
                            // current, while a press on frame 5 or later gives -1, which crashes
                            // the next time frame 5 is reached.
                            if (frameIndex >= 0 + safeIndex && frameIndex <= 4) {
                                choiceLane = frameIndex + 1;
                                obstacleIndex++;
                                // Only a frame-4 press extends the streak and lights slots; any
                                // other accepted press clears the streak.
                                if (frameIndex >= 4 && frameIndex <= 4) { // 跳到更高
                                    streak++;
                                    comboTimer++;
                                    unlockSlots();
                                } else {
                                    resetSlots();
                                }
                            } else {
                                choiceLane = -1;
                            }
                        } else if (inputJustReleased && jumping) {
                            holdingJump = true;
                        }
                        break;
                    }
                }
                return;
            }
            case 8: {
                switch (world.inputPressed) {
                    case XMain.INPUT_CANCEL: {
                        world.exitToMenu();
                        break;
                    }
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        changeState(9);
                        break;
                    }
                }
                return;
            }
            // Cancel is ignored here. OK on entry 0 restarts if the product is activated;
            // otherwise it shows the buy page and restarts only if XMain.playerCount is then
            // positive. Any other entry exits.
            case 9: {
                switch (world.inputPressed) {
                    case XMain.INPUT_CANCEL: {
                        return;
                    }
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        if (world.menu.getSelected() == 0) {
                            if (!XMain.productIsActivated()) {
                                XMain.showBuyPage();
                                if (XMain.playerCount > 0) {
                                    changeState( 0);
                                }
                            } else {
                                changeState( 0);
                            }
                        } else {
                            world.exitToMenu();
                        }
                        return;
                    }
                    case XMain.INPUT_UP:
                    case XMain.INPUT_DOWN: {
                        world.moveMenuSelection();
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Advances the current state by one tick.
     */
    public final void update() {
        // per-tick counters
        animTick++;
        // blinkCounter paces state 11's fade, and cloudX drifts the cloud layer one unit per tick
        // in every state.
        blinkCounter++;
        cloudX++;

        switch (state) {
            case 0: {
                introTimer++;
                // The first 10 + introDelay ticks do nothing. For the next 9 ticks the player
                // shows sprite 1 and the camera follows; after that the actor advances each tick.
                // At the cue frame the timer starts, introDone is set and music 3 plays; after the
                // cue, state 2 is forced once elapsedTime exceeds 5000.
                if (introTimer > 10 + introDelay) {
                    if (introTimer < 20 + introDelay) {
                        playerSprite = 1;
                        moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                    } else {
                        world.advanceActor();
                    }
                    if (world.actorFrame == world.actorCueFrame) {
                        world.startTimer();
                        introDone = true;
                        world.playMusic(3);
                        tickCount++;
                    } else if (world.actorFrame > world.actorCueFrame) {
                        tickCount++;
                        world.updateTimer();
                        if (world.elapsedTime > 5000) {
                            changeState( 2);
                        }
                    }
                }
                return;
            }
            case 2: {
                // The run-up lasts until frameIndex reaches laneCount - 1, moving 10 units per
                // tick. The early press remembered from state 0 then chooses between false start 1
                // and lane cycle 3.
                tickCount++;
                if (frameIndex == laneCount - 1) {
                    if (firePressed) {
                        changeState( 1);
                    } else {
                        changeState( 3);
                    }
                } else {
                    frameIndex++;
                    playerX += jumpSpeed;
                    targetX = playerX;
                    if (hardMode) {
                        world.addScore(1);
                    }
                    moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                    world.updateTimer();
                    stepCount++;
                }
                return;
            }
            case 3: { // 跳跃
                // isPausing returns true for the ticks after the end clamp, which skips the whole
                // step.
                if (!isPausing()) {
                    // Normal mode ends when the next step would cross finishX. The score is then
                    // computed from tickCount and ranked: a negative rank goes to state 9, a first
                    // rank-0 result unlocks and shows state 11, and anything else goes to state 8.
                    if (!hardMode
                            && playerX + segmentWidths[frameIndex] > finishX) {
                        updateScoreDisplay();
                        menuChoice = Assets.findRank(levelCodes, world.score);
                        if (menuChoice < 0) {
                            changeState( 9);
                        } else if (menuChoice == 0 && !hardMode && !world.bonusShown) {
                            world.unlock(0);
                            changeState( 11);
                        } else {
                            changeState( 8);
                        }
                    } else if (jumping && frameIndex == 5 && choiceLane > 0) {
                        changeState( 4);
                    } else if ((frameIndex == 5 && choiceLane == -1)
                            || (obstacleIndex < 20 && playerX
                                    + segmentWidths[frameIndex]
                                    + segmentGaps[frameIndex] > obstacleX[obstacleIndex])) {
                        changeState( 5);
                    } else {
                        // hitCount grows only on frame-5 passes without a press; the modulo then
                        // loops the lane frames.
                        if (frameIndex == 5) {
                            hitCount++;
                        }
                        frameIndex++;
                        frameIndex %= laneSize;
                        playerX += jumpSpeed;
                        tickCount++;
                        stepProgress++;
                        boolean hasCleared = hasClearedLane();
                        // consecutiveHits counts ticks on which a press would be accepted, and
                        // falls back to -1 otherwise.
                        boolean heightSafe = frameIndex % laneSize >= (0 + safeIndex) && frameIndex % laneSize <= 4;
                        if (hasCleared && heightSafe) {
                            consecutiveHits++;
                        } else {
                            consecutiveHits = -1;
                        }
                        // Until a press, the marker follows the player and its pose shows whether
                        // a press now would succeed: 3 on frame 4, 2 inside the accepted range, 1
                        // cleared but outside it, 0 not cleared yet.
                        if (!jumping) {
                            targetX = playerX;
                            if (hasCleared && frameIndex == 4) {
                                playerPose = 3;
                                targetX = playerX;
                            } else if (hasCleared && heightSafe) {
                                playerPose = 2;
                            } else if (hasCleared && !heightSafe) {
                                playerPose = 1;
                            } else {
                                playerPose = 0;
                            }
                        }
                        tickSlotAnimation();
                        // Normal mode clamps at levelEndX and starts the end pause; hard mode adds
                        // one point per step instead.
                        if (!hardMode) {
                            int stepWidth = segmentWidths[frameIndex] + segmentGaps[frameIndex];
                            stopAtEnd(stepWidth);
                        } else {
                            world.addScore(1);
                        }
                        moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                        // In hard mode, once the camera passes the last obstacle, a new set of 20
                        // is laid out ahead of the player and bonusCount is raised.
                        if (hardMode && cameraX > obstacleX[19]) {
                            bonusCount++;
                            layoutObstacles();
                            if (safeIndex + 1 <= 4) {
                                safeIndex++;
                            }
                        }
                        // The timer stops advancing from the moment stopAtEnd fires.
                        if (pauseTimer <= 0) {
                            world.updateTimer();
                        }
                    }
                }
                return;
            }
            case 4: {
                // On the last stage frame the player lands 100 units ahead. A streak that is a
                // positive multiple of 3 (3, 6, ...) leads to the bonus; otherwise play returns to
                // state 3.
                if (frameIndex == stageLength - 1) {
                    playerX += 100;
                    if (streak <= 0 || streak % 3 != 0) {
                        changeState( 3);
                    } else {
                        changeState( 6);
                    }
                } else {
                    frameIndex++;
                    frameIndex %= stageLength;
                    tickCount++;
                    // Capped at maxSteps - 1, so the blinking hint in drawOverlay stays up through
                    // the jump; in state 3 it grows uncapped and the hint ends maxSteps ticks
                    // after the jump.
                    if (stepProgress < maxSteps - 1) {
                        stepProgress++;
                    }
                    this.tickSlotAnimation();
                    if (hardMode) {
                        int ratio = Assets.scale(frameIndex, 0, stageLength, 0, 10);
                        world.addScore(ratio);
                    }
                    world.updateTimer();
                    // cameraVelocity is reset before every move, so the camera does not build
                    // speed. For example, scrollPerStep 5 gives 2, raised to 3 by moveCamera, so
                    // the camera moves 3 units that tick.
                    cameraVelocity = scrollPerStep / 2;
                    moveCamera(cameraX + scrollPerStep, finishX, 1, false);
                }
                return;
            }
            case 5: { // 撞击砖块
                tickCount++;
                // First phase: the crash sprite plays once through phaseAEnd frames while the
                // player keeps moving. Then sprite 12 plays through once to its last frame, where
                // frameIndex is no longer advanced, so flashCount rises once per tick there.
                if (playerSprite != 12 && frameIndex == phaseAEnd - 1) {
                    world.playMusic(8);
                    playerSprite = 12;
                    frameIndex = 0;
                } else if (playerSprite == 12 && frameIndex == phaseBEnd - 1) {
                    flashCount++;
                    // After four ticks on sprite 12's last frame, the player is placed 60 units
                    // past the obstacle, the next obstacle becomes current and the camera snaps.
                    if (flashCount >= 4) {
                        playerX = obstacleX[obstacleIndex] + 100 - 40;
                        obstacleIndex++;
                        world.vibrate(1000L);
                        world.onCrash();
                        moveCamera(playerX - XMain.width / 3, finishX, 1, true);
                        // Normal mode resumes walking; in hard mode a crash ends the run and the
                        // hard score is ranked.
                        if (!hardMode) {
                            changeState( 3);
                        } else {
                            menuChoice = Assets.findRank(levelCodes, world.hardScore);
                            if (menuChoice < 0) {
                                changeState( 9);
                            } else {
                                changeState( 8);
                            }
                        }
                    }
                } else {
                    if (playerSprite != 12) {
                        frameIndex++;
                        frameIndex %= phaseAEnd;
                        playerX += jumpSpeed;
                        moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                    } else {
                        frameIndex++;
                        frameIndex %= phaseBEnd;
                    }
                    world.updateTimer();
                }
                return;
            }
            case 6: {
                // The bonus intro plays bonusLength frames while walking at the speed left from
                // the jump, then the bonus run starts.
                if (frameIndex == bonusLength - 1) {
                    changeState( 7);
                } else {
                    if (frameIndex + 1 < bonusLength) {
                        frameIndex++;
                        tickCount++;
                    }
                    bonusProgress++;
                    this.tickSlotAnimation();
                    playerX += jumpSpeed;
                    if (hardMode) {
                        world.addScore(1);
                    }
                    moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                    world.updateTimer();
                }
                return;
            }
            case 7: {
                // The bonus run moves at 20 per tick. Obstacles the step reaches are marked hit
                // and counted instead of causing a crash, and after two hits, once the player
                // reaches 60 past the last hit obstacle, it is placed there and state 3 resumes
                // with the streak cleared.
                if (!isPausing()) {
                    if (!hardMode
                            && playerX + bonusWidths[frameIndex] > finishX) {
                        updateScoreDisplay();
                        menuChoice = Assets.findRank(levelCodes, world.score);
                        if (menuChoice < 0) {
                            changeState( 9);
                        } else {
                            if (menuChoice == 0 && !hardMode && !world.bonusShown) {
                                world.unlock(0);
                                changeState( 11);
                                break;
                            }
                            changeState( 8);
                        }
                    } else {
                        frameIndex++;
                        frameIndex %= bonusSegments;
                        playerX += jumpSpeed;
                        tickCount++;
                        bonusProgress++;
                        if (bonusHits >= 2 && obstacleIndex > 0
                                && obstacleIndex < 20
                                && playerX >= obstacleX[obstacleIndex - 1] + 100
                                        - 40) {
                            resetSlots();
                            playerX = obstacleX[obstacleIndex - 1] + 100 - 40;
                            changeState( 3);
                        } else {
                            tickSlotAnimation();
                            int stepWidth = bonusWidths[frameIndex]
                                    + bonusGaps[frameIndex];
                            if (obstacleIndex < 20
                                    && playerX + stepWidth > obstacleX[obstacleIndex]) {
                                obstacleVisible[obstacleIndex] = 1;
                                obstacleIndex++;
                                bonusHits++;
                            }
                            if (!hardMode) {
                                stopAtEnd(stepWidth);
                            } else {
                                world.addScore(2);
                            }
                            moveCamera(playerX - XMain.width / 3, finishX, 1, false);
                            // In hard mode, passing the last obstacle lays out a new set. If two
                            // hits were made and the set is used up, state 3 is entered first, so
                            // the layout sees the frameIndex of 0 that state 3 set.
                            if (hardMode && cameraX > obstacleX[19]) {
                                bonusCount++;
                                if (bonusHits >= 2 && obstacleIndex == 20) {
                                    resetSlots();
                                    changeState( 3);
                                    layoutObstacles();
                                    break;
                                }
                                layoutObstacles();
                            }
                            if (pauseTimer <= 0) {
                                world.updateTimer();
                            }
                        }
                    }
                }
                return;
            }
            case 8: {
                // In hard mode the player's frames keep cycling after the crash, wrapping to 4
                // instead of 0, so frames 0 to 3 are skipped.
                world.updateMenu();
                menuPanel.update();
                if (hardMode) {
                    frameIndex++;
                    frameIndex %= phaseBEnd;
                    if (frameIndex < 4) {
                        frameIndex = 4;
                    }
                }
                return;
            }
            case 9: {
                world.updateMenu();
                if (hardMode) {
                    frameIndex++;
                    frameIndex %= phaseBEnd;
                    if (frameIndex < 4) {
                        frameIndex = 4;
                    }
                }
                return;
            }
            case 11: {
                world.updateMenu();
                // fadeStep advances on even blinkCounter ticks, every second tick. For example,
                // fadeMax 6 takes about 10 ticks before state 8.
                if (fadeStep < fadeMax - 1) {
                    if (blinkCounter % 2 == 0) {
                        fadeStep++;
                    }
                } else {
                    changeState( 8);
                }
                return;
            }
            case 12: {
                // Load the level resources once and read the sprite metrics
                if (!loaded) {
                    // Spans and part bounds are read only after loadResources and refresh, and
                    // each bounds array is used with index 2 as a width and index 3 as a height.
                    world.beginLoading();
                    data.clearUsed();
                    data.markUsed(0);
                    data.markUsed(1);
                    data.markUsed(2);
                    data.markUsed(3);
                    data.markUsed(18);
                    data.markUsed(34);
                    data.markUsed(32);
                    data.markUsed(33);
                    data.markUsed(15);
                    data.markUsed(31);
                    data.markUsed(22);
                    data.markUsed(13);
                    data.markUsed(16);
                    data.markUsed(29);
                    data.markUsed(9);
                    data.markUsed(40);
                    data.markUsed(14);
                    data.markUsed(13);
                    data.markUsed(30);
                    world.loadResources();
                    data.refresh();
                    // laneCount (run-up length) and laneSize (lane cycle modulus) both come from
                    // span (0, 2).
                    this.laneCount = data.getSpanLength(0, 2);
                    this.laneSize = data.getSpanLength(0, 2);
                    this.phaseAEnd = data.getSpanLength(0, 5);
                    this.phaseBEnd = data.getSpanLength(0, 12);
                    this.bonusLength = data.getSpanLength(0, 3);
                    this.bonusSegments = data.getSpanLength(0, 4);
                    this.decorCount = data.getSpanLength(2, 1);
                    this.maxSteps = data.getSpanLength(14, 0);
                    this.fadeMax = data.getSpanLength(31, 0);
                    this.menuBorder = data.getPartBounds(9, 8, 0)[2];
                    int rect[];
                    this.startOffset = (rect = data.getPartBounds(1, 0, 0))[2];
                    this.tileWidth = (rect = data.getPartBounds(1, 1, 0))[2];
                    this.groundHeight = rect[3];
                    data.getPartBounds(3, 1, 0);
                    this.bgTileStep = data.getPartBounds(22, 0, 0)[2];
                    this.bgScrollLimit = data.getPartBounds(3, 2, 0)[2];
                    this.slotSpacing = data.getPartBounds(3, 5, 0)[2];
                    this.obstacleWidth = data.getPartBounds(3, 4, 0)[2];
                    this.markerWidth = (rect = data.getPartBounds(3, 6, 0))[2];
                    this.markerHeight = rect[3];
                    this.segmentHeights = null;
                    this.segmentGaps = null;
                    this.segmentWidths = null;
                    this.segmentOffsets = null;
                    this.segmentHeights = new int[this.laneSize];
                    this.segmentGaps = new int[this.laneSize];
                    this.segmentWidths = new int[this.laneSize];
                    this.segmentOffsets = new int[this.laneSize];
                    // One entry per lane frame, so frameIndex in state 3 indexes these arrays
                    // directly.
                    for (int i = 0; i < this.laneSize; i++) {
                    	int[] segmentData = data.getPartBounds(0, 2, i);
                        this.segmentWidths[i] = segmentData[0];
                        this.segmentOffsets[i] = segmentData[1];
                        this.segmentGaps[i] = segmentData[2];
                        this.segmentHeights[i] = segmentData[3];

                    }
                    this.bonusWidths = null;
                    this.bonusHeights = null;
                    this.bonusGaps = null;
                    this.bonusItemHeights = null;
                    this.bonusWidths = new int[this.bonusSegments];
                    this.bonusHeights = new int[this.bonusSegments];
                    this.bonusGaps = new int[this.bonusSegments];
                    this.bonusItemHeights = new int[this.bonusSegments];
                    // Likewise, one entry per bonus frame, indexed by frameIndex in state 7 after
                    // its modulo.
                    for (int i = 0; i < this.bonusSegments; i++) {
                    	int[] segmentData = data.getPartBounds(0, 4, i);
                        this.bonusWidths[i] = segmentData[0];
                        this.bonusHeights[i] = segmentData[1];
                        this.bonusGaps[i] = segmentData[2];
                        this.bonusItemHeights[i] = segmentData[3];
                    }
                    this.decorOffsets = null;
                    this.decorWidths = null;
                    this.decorOffsets = new int[this.decorCount];
                    this.decorWidths = new int[this.decorCount];
                    // Offsets and widths of the obstacle decor frames, used by drawObstacles to
                    // skip obstacles outside the view.
                    for (int i = 0; i < this.decorCount; i++) {
                        int[] segmentData = data.getPartBounds(2, 1, i);
                        this.decorOffsets[i] = segmentData[0];
                        this.decorWidths[i] = segmentData[2];
                    }
                    int startRect[] = this.data.getPartBounds(1, 0, 1);
                    // originX sits six sevenths across the start piece; for example, x 0 and width
                    // 70 give 60. startY is measured from the bottom of the screen: height + y +
                    // 4*h/5.
                    this.originX = startRect[0] + startRect[2] * 6 / 7;
                    this.startY = XMain.height + startRect[1] + (startRect[3] << 2) / 5;
                    // Repeating ground pieces are two screen widths apart, starting just inside
                    // the right edge of the screen.
                    this.worldStep = XMain.width << 1;
                    this.startX = XMain.width - this.obstacleWidth - 10;
                    this.groundY = XMain.height - this.groundHeight;
                    // Labels sit two ninths of the ground band above the bottom, raised by half a
                    // marker. For example, height 320, groundHeight 90 and markerHeight 10 give
                    // 320 - 20 - 5 = 295.
                    this.labelY = XMain.height - (this.groundHeight << 1) / 9 - this.markerHeight / 2;
                    this.world.finishLoading();
                    loaded = true;
                    world.createMusic(3);
                    world.createMusic(5);
                    world.createMusic(2);
                    world.createMusic(4);
                }
                // State 12 hands over to state 0 on its first tick whether or not loading ran.
                changeState(0);
                return;
            }
        }
    }

    /**
     * Renders the current state.
     */
    public final void render(Graphics g) {
        // Draws from renderState, so nothing is drawn while changeState is mid-switch (-2) or in
        // loading state 12. Later calls paint over earlier ones: sky, ground, obstacles, HUD,
        // slots, player, then overlays.
        switch (renderState) {
            case 0: {
                drawSky(g, 7589375);
                drawGround(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                world.drawActor(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 1: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                world.drawFalseStart(g);
                world.drawSoftKeys(g, 0, 0, -1, 0);
                return;
            }
            case 2: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                world.drawActor(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 3: {
                // While pauseTimer is 1, the tick on which stopAtEnd fired, a plain white frame is
                // shown instead of the scene.
                if (pauseTimer > 0 && pauseTimer < 2) {
                    Assets.fillScreen(g, 16777215);
                    return;
                }
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                drawOverlay(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 4: {
                drawSky(g , 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                drawOverlay(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 5: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                // On the last frame of sprite 12 in normal mode the whole screen is filled, in
                // black while flashCount is below 4.
                if (playerSprite == 12 && frameIndex == phaseBEnd - 1 && !hardMode) {
                    if (flashCount < 4) {
                        g.setColor(0);
                    }
                    
                    g.fillRect(0, 0, XMain.width, XMain.height);
                }
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 6: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                drawOverlay(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }
            case 7: {
                if (pauseTimer > 0 && pauseTimer < 2) {
                    Assets.fillScreen(g, 16777215);
                    return;
                }
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (!hardMode) {
                    world.drawTimer(g);
                } else {
                    world.drawScorePanel(g, world.highlightScore);
                }
                drawSlots(g);
                drawPlayer(g);
                drawOverlay(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                return;
            }

            case 8: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                drawSlots(g);
                drawPlayer(g);
                if (hardMode) {
                    world.drawScorePanel(g, world.highlightScore);
                } else {
                    world.drawScorePanel(g, false);
                }
                // draw menu background box
                world.drawBox(g, menuBoxX - menuBorder,
                        menuBoxY - menuBorder,
                        menuBoxWidth + (menuBorder << 1),
                        menuBoxHeight + (menuBorder << 1), 9, false);
                menuPanel.paint(g, 3);
                world.drawSoftKeys(g, 0, 0, 2, 0);
                return;

            }
            // Normal mode shows only the score panel over the scene; hard mode adds the player and
            // the game-over drawing.
            case 9: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                if (hardMode) {
                    world.drawScorePanel(g, world.highlightScore);
                    drawPlayer(g);
                    world.drawGameOver(g);
                } else {
                    world.drawScorePanel(g, true);
                }
                return;
            }
            // The unlock animation draws two pieces centred on screen, the second on frame
            // fadeStep.
            case 11: {
                drawSky(g, 7589375);
                drawGround(g);
                drawObstacles(g);
                world.drawScorePanel(g, false);
                drawSlots(g);
                drawPlayer(g);
                drawOverlay(g);
                world.drawSoftKeys(g, -1, 0, 2, 0);
                data.draw(g, 34, 0, 0, XMain.width / 2, XMain.height / 2);
                data.draw(g, 31, 0, fadeStep, XMain.width / 2, XMain.height / 2);

                return;
            }
        }
    }


    /**
     * Order matters: leaveState sees the old state and enterCurrentState the new one. renderState
     * is -2 in between, so render() draws nothing from half-set fields.
     */
    private void changeState( int newState) {
        renderState = -2;
        leaveState();
        System.gc();
        state = newState;
        enterCurrentState();
        renderState = newState;
    }

    /**
     * Rebuilds all 20 obstacles: required pass counts, world positions, marker positions, the end
     * positions levelEndX and finishX, and cleared hit flags. Obstacle i lies (laneSize * count_i
     * + 6) steps of 10 plus 100 units after obstacle i-1; for example, laneSize 8 and count 2 give
     * 320.
     */
    private void layoutObstacles() {
        obstacleIndex = 0;
        hitCount = 0;
        obstacleX = null;
        obstacleCounts = null;
        obstacleScreenX = null;
        obstacleX = new int[20];
        obstacleCounts = new int[20];
        obstacleScreenX = new int[20];
        int total = 0;
        if (hardMode) {
            for (int i = 0; i < obstacleCounts.length; ++i) {
                obstacleCounts[i] = 1;
                ++total;
            }
            // spread the remaining steps randomly, at most 3 per obstacle and 41 in all
            while (total < 41) {
                // Random picks are retried until one fits. Every obstacle starts at 1, so 21 more
                // passes are spread over the 20 obstacles.
                final int index = world.random(0, 20);
                final int amount = world.random(1, 3);
                if (obstacleCounts[index] + amount <= 3 && total + amount <= 41) {
                    total += amount;
                    final int[] counts = obstacleCounts;
                    counts[index] += amount;
                }
            }
        } else {
            for (int i = 0; i < obstacleCounts.length; ++i) {
                obstacleCounts[i] = 2;
            }
        }
        if (hardMode && bonusCount != 0) {
            // A hard-mode re-layout starts from the player's current position and adds the frames
            // left in the current lane cycle. If five or more remain, the first obstacle needs one
            // more pass; for example, laneSize 8 at frameIndex 2 leaves 5.
            int remainingFrames = laneSize - frameIndex - 1;
            obstacleX[0] = 40 + playerX + (
            		laneSize * obstacleCounts[0] + 5 + 1 + remainingFrames) * 10;
            obstacleScreenX[0] = playerX + (
            		laneSize * obstacleCounts[0] + 4 + 1 + remainingFrames) * 10;
            for (int i = 1; i < 20; i++) {

                final int spacing = (laneSize * obstacleCounts[i] + 5 + 1) * 10 + 100;
                obstacleX[i] = obstacleX[i - 1] + spacing;
                obstacleScreenX[i] = obstacleScreenX[i - 1] + spacing;
            }
            if (remainingFrames>=5) {
                obstacleCounts[0]++;
            }
            levelEndX = obstacleX[19] + 6 * 20;
            finishX = levelEndX;
        } else {
            // The first layout measures from originX and also allows the laneCount run-up steps.
            // For example, originX 60, laneCount = laneSize = 8 and counts of 2 give obstacleX[0]
            // = 40 + 60 + 300 = 400, with its marker at 350.
            obstacleX[0] = 40 + originX + (laneCount
            		+ laneSize * obstacleCounts[0] + 5 + 1) * 10;
            obstacleScreenX[0] = originX + (laneCount
            		+ laneSize * obstacleCounts[0] + 4 + 1) * 10;
            for (int i = 1; i < 20; i++) {

                final int spacing = (laneSize * obstacleCounts[i] + 5 + 1) * 10 + 100;
                obstacleX[i] = obstacleX[i - 1] + spacing;
                obstacleScreenX[i] = obstacleScreenX[i - 1] + spacing;
            }
            if (!hardMode) {
                // Normal mode adds a tail of three lane cycles after the last obstacle to get
                // levelEndX and puts finishX 150 beyond it. distanceStep splits the run into ten
                // marker intervals.
                int tailLength = (laneSize * 3 + 5 + 1) * 10 + 60;
                levelEndX = obstacleX[19] + tailLength;
                finishX = levelEndX + 15 * 10;
                distanceStep = (levelEndX - originX - 6 * 4) / 10;
            } else {
                levelEndX = obstacleX[19] + 2 * 60;
                finishX = levelEndX;
            }
        }
        // The hit and frame arrays are allocated once and cleared on every layout.
        if (obstacleVisible == null) {
            obstacleVisible = new int[obstacleX.length];
            obstacleFrame = new int[obstacleX.length];
        }
        for (int i = 0; i < obstacleX.length; i++) {

            obstacleVisible[i] = (0);
            obstacleFrame[i] = (0);
        }
    }

    /**
     * True only when the current obstacle's required lane passes are done, or no obstacle remains,
     * and the player has not gone beyond the last obstacle.
     */
    private boolean hasClearedLane() {
        if (obstacleIndex < 20 && hitCount < obstacleCounts[obstacleIndex]) {
            return false;
        }
        if (playerX > obstacleX[19]) {
            return false;
        }
        return true;
    }

    /**
     * Counts pauseTimer from 1 up to 12, returning true for those 11 calls; 0 and values of 12 or
     * more return false without changing it.
     */
    private boolean isPausing() {
        if (pauseTimer > 0 && pauseTimer < 12) {
            pauseTimer++;
            return true;
        }
        return false;
    }

    /**
     * Lights the first streak slots (frame 4) and never darkens any; for example, streak 2 lights
     * slots 1 and 2.
     */
    private void unlockSlots() {
        if (streak >= 1) {
            slot1State = 4;
        }
        if (streak >= 2) {
            slot2State = 4;
        }
        if (streak >= 3) {
            slot3State = 4;
        }
    }


    private void resetSlots() {
        streak = 0;
        slot1State = 0;
        slot2State = 0;
        slot3State = 0;
        comboTimer = 0;
    }


    /**
     * Makes the slots blink: every blinkPeriod-th tick of comboTimer darkens a slot, and other
     * ticks relight the first streak slots. Outside state 7 only the slot matching the streak
     * blinks, for example slot 2 at comboTimer 5 and 10 with streak 2; in state 7 all three blink
     * every second tick.
     */
    private void tickSlotAnimation() {
        int blinkPeriod;
        if (state == 7) {
            blinkPeriod = 2;
        } else {
            blinkPeriod = 5;
        }

        // Outside the bonus run the blinking stops after 10 ticks; in state 7 it runs on.
        if (state != 7 && comboTimer > 10) {
            comboTimer = 0;
        }
        if (comboTimer > 0) {
            if (comboTimer % blinkPeriod == 0) {
                if (streak == 1 || state == 7) {
                    slot1State = 0;
                }
                if (streak == 2 || state == 7) {
                    slot2State = 0;
                }
                if (streak == 3 || state == 7) {
                    slot3State = 0;
                }
            } else {
                unlockSlots();
            }
            comboTimer++;
        } else {
            unlockSlots();
        }
    }


    private void updateScoreDisplay() { // 计算分数
        // Works out to 676 - tickCount, floored at 0. For example, tickCount 500 gives 176, and
        // 676 or more gives 0.
        world.score = 220 - (tickCount - 456);
        if (world.score < 0) {
            world.score = 0;
        }
        world.scoreText = "" + world.score;
        world.actorX = XMain.width / 2;
        world.actorY = XMain.height / 8;
        // Re-centres the actor banner around the new score text, using its measured width.
        world.actorStartX = -(XMain.width / 2) + (world.bannerWidth - TextUtil.getTextWidth(world.scoreText, 13)) / 2;
        world.actorStartY = XMain.height / 8;
    }

    private void moveCamera( int target, int levelWidth, int speed,
                            boolean forceSnap) { // 跟随

        boolean snap = false;

        // The target is clamped to 0 and, in normal mode only, to levelWidth less one screen
        // width; either clamp snaps. Otherwise cameraVelocity grows by 4 per call when more than
        // three quarters of a screen away, else by 1, and the camera stops at the target instead
        // of passing it.
        if (target <= 0) {
            target = 0;
            snap = true;
        } else if (!hardMode && target >= levelWidth - XMain.width) {
            target = levelWidth - XMain.width;
            snap = true;
        } else if (forceSnap) {
            snap = true;
        }
        if (snap) {
            cameraX = target;
            // For example, tileWidth 16 and cameraX 37 give -5.
            parallaxOffset = -(cameraX % tileWidth);
        } else {
            if (cameraX < target) {
                if (target - cameraX > XMain.width * 3 / 4) {
                    cameraVelocity += 4;
                } else {
                    cameraVelocity++;
                }
                cameraX += cameraVelocity;
                if (cameraX > target) {
                    cameraX = target;
                }
            } else if (cameraX > target) {
                if (cameraX - target > XMain.width * 3 / 4) {
                    cameraVelocity -= 4;
                } else {
                    cameraVelocity--;
                }
                cameraX += cameraVelocity;
                if (cameraX < target) {
                    cameraX = target;
                }
            }
            parallaxOffset = -(cameraX % tileWidth);
        }
    }

    /**
     * Fires only while pauseTimer is 0. When the step would pass levelEndX, the player is pulled
     * back so the step ends exactly there, the pause starts and the camera snaps.
     */
    private void stopAtEnd( int width) {
        if (playerX + width > levelEndX && pauseTimer == 0) {
            playerX = levelEndX - width;
            pauseTimer++;
            moveCamera(playerX - XMain.width / 3, finishX, 1, true);
        }
    }

    /**
     * Layers from back to front: fill colour, a layer at camera speed, a cloud layer moved by
     * cloudX, a layer at a tenth of camera speed, then a strip at half camera speed. The strip is
     * made of a first piece followed by repeating tiles.
     */
    private void drawSky( Graphics g, int color) {
        int groundTop = XMain.height - groundHeight;
        Assets.fillScreen(g, color);
        world.drawTiledLayer(g, 0, 0,  cameraX, 0, 3, 0, 0);
        world.drawTiledLayer(g, 0, 0, cloudX, 0, 3, 3, 0);
        world.drawTiledLayer(g, 0, groundTop,  cameraX / 10, 0, 3, 1, 0);
        int tileIndex = 0;
        if (cameraX / 2 < bgScrollLimit) {
            data.draw(g, 3, 2, 0, -cameraX / 2, groundTop);
        }
        int x = bgScrollLimit - cameraX / 2;
        while (x < XMain.width) {
            // Tiles left of the screen are skipped but still counted, so each tile keeps the same
            // index as the view scrolls.
            if (x + bgTileStep < 0) {
                tileIndex++;
            } else {
                data.draw(g, 22, 0, 0, x, groundTop);
                data.draw(g, 22, 1, tileIndex++, x, groundTop);
            }
            x += bgTileStep;
        }
    }

    private void drawGround( Graphics g) {
        int i = 0;
        // Two more tiles than fit across the screen, so the row shifted left by parallaxOffset
        // still reaches the right edge.
        while (i < XMain.width / tileWidth + 2) {
            data.draw(g, 1, 1, 0, parallaxOffset + i * tileWidth, XMain.height);
            ++i;
        }
        // The start piece shows until the camera is past twice its width. In normal mode the end
        // piece shows within two screens of levelEndX, 24 units before it.
        if (cameraX <= startOffset << 1) {
            data.draw(g, 1, 0, 0, -cameraX, XMain.height);
            data.draw(g, 1, 0, 1, -cameraX, XMain.height);
        } else if (!hardMode && cameraX > levelEndX - 2 * XMain.width) {
            data.draw(g, 1, 2, 0, levelEndX - cameraX - 6 * 4, XMain.height);
        }
        i = startX;
        while (i < finishX - obstacleWidth) {
            if (i <= cameraX + XMain.width && i + obstacleWidth >= cameraX) {
                data.draw(g, 3, 4,  0, i - cameraX, groundY);
            }
            i += worldStep;
        }
        // Normal-mode distance markers every distanceStep, labelled 400, 360, 320 and so on down
        // by 40.
        if (!hardMode) {
            int markerX = originX + markerWidth / 2;
            int distance = 400;
            String label = "" + distance;
            while (markerX < finishX - markerWidth) {
                if (markerX <= cameraX + XMain.width && markerX + obstacleWidth >= cameraX) {
                    data.draw(g, 3, 6, 0, markerX - cameraX, labelY);
                    TextUtil.drawText(label, markerX - cameraX - 4, labelY, 3, 30);
                }
                markerX += distanceStep;
                distance -= 40;
                label = "" + distance;
            }
        }
        i = 0;
        // Lane markers are drawn only within half a screen either side of the view.
        while (i < obstacleScreenX.length) {
            if (obstacleScreenX[i] - cameraX > -XMain.width / 2 && 
    				obstacleScreenX[i] - cameraX < XMain.width * 3 / 2) {
    			
    			data.draw(g, 3, 5, 6, obstacleScreenX[i] - cameraX, laneY);
    		}
            ++i;
        }
    }

    private void drawPlayer( Graphics graphics) {
        // Camera-relative player sprite, plus its lane marker in the current pose, with frame 5
        // drawn over it while a press is held.
        data.draw(graphics, 0, playerSprite, frameIndex, playerX - cameraX, playerY);
        data.draw(graphics, 3, 5, playerPose, targetX - cameraX, laneY);
        if (jumping) {
            data.draw(graphics, 3, 5, 5, targetX - cameraX, laneY);
        }
    }

    private void drawSlots(Graphics g) {
        // Slots use fixed screen positions and do not scroll with the camera.
        data.draw(g, 3, 5, slot1State, slot1X, slot1Y);
        data.draw(g, 3, 5, slot2State, slot2X, slot2Y);
        data.draw(g, 3, 5, slot3State, slot3X, slot3Y);
    }

	// 障碍物
    private void drawObstacles(Graphics g) {
        // Obstacles outside the view, judged by their current decor frame's bounds, are skipped. A
        // hit obstacle advances obstacleFrame once per render call, not per tick, then holds the
        // last decor frame.
        for (int i = 0; i < obstacleX.length; ++i) {
            int left = obstacleX[i] + decorOffsets[obstacleFrame[i]];
            int screenX = obstacleX[i] - cameraX;
            if (left + decorWidths[obstacleFrame[i]] < cameraX  || left > 
    		cameraX + XMain.width) {
    			continue;
    		}
    		if ( obstacleVisible[i] == 0) {
    			data.draw(g, 2,  obstacleVisible[i],	obstacleFrame[i], screenX, XMain.height);
    		} else {
    			int frame = 0;
    			if (obstacleFrame[i] + 1 < decorCount) {
    				// draw the current frame, then advance to the next one
    				frame = obstacleFrame[i];
    				obstacleFrame[i] = frame + 1;
    			} else {
    				frame = decorCount - 1;
    			}
    			data.draw(g, 2,  obstacleVisible[i], frame, screenX, XMain.height);
    		}
        }
    }

    private void drawOverlay(Graphics g) {
        int centerX = XMain.width / 2;
        int centerY = (XMain.height << 1) / 5;
        // In states 3 and 4 the hint text blinks while stepProgress is within maxSteps and a
        // streak is running, switching style on odd and even steps. States 6 and 7 show the bonus
        // frame picked by bonusProgress.
        switch (state) {
            case 4:
            case 3: {
				// 闪烁起来
                if (stepProgress <= maxSteps - 1 && streak > 0) {
                    if (stepProgress % 2 == 0) {
                        TextUtil.drawText(world.hintTexts[0], centerX, centerY, 3, 33);
                    } else {
                        TextUtil.drawText(world.hintTexts[0], centerX, centerY, 3, 32);
                    }
                }
                break;
            }
            case 7:
            case 6: {
                data.draw(g, 14, 1, bonusProgress, centerX, centerY);
                break;
            }
        }
    }

    /**
     * Returns the current state.
     */
    public final int getState() {
        return state;
    }
}
