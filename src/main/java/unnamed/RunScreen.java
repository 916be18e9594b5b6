/*
 * Runs one running-and-jumping event as a state machine, where update() advances a tick,
 * handleInput() reacts to the key fields on XMain and paint() draws according to lastState. Every
 * transition goes through changeState, which runs leaveState for the old state and then enterState
 * for the new one. Control goes from LOAD (a one-time resource load) to READY (countdown), then to
 * JUMP1 (run-up), then to JUMP2 (repeated timed jumps). Three hits lead to HEROJUMP, and the run
 * finishes in RUNEND. tickCountdown then routes to UNLOCK, OVERVIEW or GAMEOVER. Position,
 * camera, power and speed fields are shared by all of these and are reset in enterState(READY), so
 * a retry replays from a clean run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RunScreen {
	
	public static final int STATE_RUN_READY = 0;
	
	public static final int STATE_RUN_FOUL = 1;
	
	public static final int STATE_RUN_JUMP1 = 2;
	
	public static final int STATE_RUN_JUMP2 = 3;
	
	public static final int STATE_RUN_HEROJUMP = 4;
	
	public static final int STATE_RUN_RUNEND = 5;
	
	public static final int STATE_RUN_OVERVIEW = 6;
	
	public static final int STATE_RUN_GAMEOVER = 7;
	
	public static final int STATE_RUN_UNLOCK = 9;
	
	public static final int STATE_RUN_LOAD = 10;
	
	/**
	 * Passed as the two color lists to tileMap.markUsedWithMap for resource 8, in the same argument
	 * positions that Assets.swapColorsFrom and swapColorsTo take for resources 16 and 29.
	 */
	private static final int[] bgAnimStartColor = new int[] {
	
		0xff4141, 0xff0000, 0xd40000, 0xb6001a, 0x8a0014, 0x770011
	};
	
	private static final int[] bgAnimEndColor = new int[] {
	
		0xe78935, 0xdb662b, 0xca572a, 0xaa3c17, 0x8f341c, 0x732110 
	};
	
	/**
	 * The state whose logic update() and handleInput() run; it starts at LOAD so the first update
	 * performs the resource load.
	 */
	private int state = STATE_RUN_LOAD;
	
	/**
	 * The state paint() draws; changeState holds it at -2 while switching, so nothing is drawn from
	 * a half-initialised state.
	 */
	private int lastState = state;
	
	private boolean isTimeTrial;
	
	private Assets host;
	
	private DataStore tileMap;
	
	/**
	 * Set when the player presses before the start signal; JUMP1 then ends in FOUL (the foul
	 * screen) instead of JUMP2.
	 */
	private boolean jumpQueued;
	
	private boolean initialized;
	
	private int frameCount;
	
	/**
	 * Line the runner may not pass, gapOffset beyond goalX; stopAtFinish and RUNEND pin posX
	 * against it.
	 */
	private int finishX;
	
	private int animTick;
	
	private int clipX;
	
	private int gapOffset;
	
	/**
	 * World x of the goal scenery; in time trial it doubles whenever posX passes cameraLimit, so
	 * the track keeps extending.
	 */
	private int goalX;
	
	/**
	 * Ticks counted from the start signal through the end of the run; the race score is derived
	 * from it in tickCountdown.
	 */
	private int elapsed;
	
	/**
	 * Position past which the race ends its jump phase, or the time-trial goal is pushed further
	 * out.
	 */
	private int cameraLimit;
	
	/**
	 * Random extra wait (0..10 by host.random) added to the countdown before the start signal in
	 * READY.
	 */
	private int targetDist;
	
	private int stepTicks;
	
	private int tickCounter;
	
	/**
	 * READY ticks spent scrolling the camera in; the start countdown begins once it reaches 10 +
	 * startDelay.
	 */
	private int dashCount;
	
	/**
	 * Counts READY ticks after the scroll-in; the start signal fires when it equals targetDist +
	 * 10, and a press before that is a false start.
	 */
	private int countdownCount;
	
	/**
	 * Ticks since the start signal without a press; after 30 the run starts by itself.
	 */
	private int retryCount;
	
	/**
	 * Charge built by holding the jump key in JUMP2 (see updateProgress); resetJump turns it into
	 * speed.
	 */
	private int power;
	
	private int powerBarWidth;
	
	private int playerSprite;
	
	private int animState;
	
	private int frame;
	
	private int posX;
	
	private int groundY;
	
	private int markerX;
	
	private int markerSpan;
	
	private int trackHeight;
	
	private int markerStep;
	
	private int markerY;
	
	private int speed;
	
	private int barSpeed;
	
	private int cameraX;
	
	/**
	 * Camera speed accumulated by scrollTo; it carries over between calls, so the camera eases in
	 * rather than jumping.
	 */
	private int cameraVel;
	
	/**
	 * Horizontal phase of the repeating background, kept in step with cameraX by scrollTo.
	 */
	private int bgOffset;
	
	private int startX;
	
	private int gaugeX;
	
	private int gaugeY;
	
	private int gaugeWidth;
	
	private int gaugeRange;
	
	private int gaugeInner;
	
	private int gaugeHeight;
	
	private int gaugeBaseX;
	
	private int gaugeBaseY;
	
	private int gaugeBase;
	
	private int gaugeBaseWidth;
	
	private int tileW;
	
	private int tileStep;
	
	private int sceneW;
	
	private int sceneH;
	
	private int segmentLen;
	
	private int trackEnd;
	
	/**
	 * Right edge of the scrollable world; scrollTo never lets the camera show past it.
	 */
	private int viewRight;
	
	private int startDelay;
	
	private int slot0X;
	
	private int slot0Y;
	
	private int slot1X;
	
	private int slot1Y;
	
	private int slot2X;
	
	private int slot2Y;
	
	private int markA;
	
	private int markB;
	
	private int markC;
	
	/**
	 * Blink counter for the hit marks; above 0 it makes blinkMarks toggle them, and outside
	 * HEROJUMP it drops back to 0 after 10.
	 */
	private int hitStreak;
	
	/**
	 * Horizontal gap between shadowX and drawX at the start of a fall; READY keeps it an exact
	 * multiple of stepDelta.
	 */
	private int spacing;
	
	private int stepDelta;
	
	/**
	 * Distance the drawn companion has fallen back so far; it grows by stepDelta per tick and is
	 * subtracted from drawX.
	 */
	private int gravityAcc;
	
	private int drawX;
	
	/**
	 * Screen x of the runner (posX - cameraX); drawX is measured from it.
	 */
	private int shadowX;
	
	private int drawY;
	
	private int pose;
	
	/**
	 * World units per score point in time trial, fixed at load from the distance between clipX and
	 * finishX.
	 */
	private int scorePerUnit;
	
	/**
	 * Rank from Assets.findRank; -1 means no rank, which leads to GAMEOVER rather than OVERVIEW.
	 */
	private int resultIndex;
	
	private int score;

	private int enterCount;

	private int sceneFrame;
	
	private int sceneFrames;
	
	private int jumpPower;

	private int jumpDecay;
	
	private int segmentCount;
	
	private int hudFrames;
	
	private int[] resultScores;
	
	private String messageText;
	
	private byte[] soundData;
	
	private int trackSegs;
	
	/**
	 * Zero while the run is live; stopAtFinish sets it to 1 at the finish, and tickCountdown then
	 * counts it to 3 before showing results.
	 */
	private int waitTicks;
	
	/**
	 * Ticks frame 7 has been held in JUMP2: one extra tick normally, up to 15 while bonusArmed.
	 */
	private int holdCount;
	
	/**
	 * Number of press and repeat events in the current hold; it drives power in updateProgress and
	 * extra decay in advanceJump.
	 */
	private int chargeLevel;
	
	/**
	 * Reference position for the hero-jump speed; it starts at 85 and is set to posX each time
	 * HEROJUMP returns to JUMP2.
	 */
	private int resetX;
	
	private int hitCount;
	
	private int centerX;
	
	private int centerY;
	
	/**
	 * Hint blink step: -2 means hidden, -1 means armed by a hit, and 0..flashFrames-1 are drawn
	 * steps.
	 */
	private int flashIndex;
	
	private int flashFrames;
	
	private int fanimTick;
	
	private int airTicks;
	
	private int powerStep;
	
	private int limitX;
	
	private int poseCount;
	
	private int poseDistance;
	
	private int hurdleCount;
	
	private int endTick;
	
	private int panelW;
	
	private int panelX;
	
	private int panelH;
	
	private int panelY;
	
	private int borderW;

	/**
	 * True while a press that began inside the jumping frames (0..7) is held.
	 */
	private boolean jumpHeld;	
	
	/**
	 * Set each time the JUMP2 cycle wraps to frame 0 and cleared by a hit; while set, frames after
	 * 7 wipe the hit marks.
	 */
	private boolean spinning;
	
	/**
	 * Set by key repeats during a held jump; it lets frame 7 hold longer and prevents the reset at
	 * frame 8.
	 */
	private boolean bonusArmed;
	
	/**
	 * Set when the remaining run-out would reach the finish; after that, jump keys are ignored.
	 */
	private boolean finished;
	
	/**
	 * Per-frame offsets (element 0 plus element 2 of each frame rect), read at load so the finish
	 * clamp is a table lookup per tick.
	 */
	private int[] segmentYs;

	private int[] segmentHeights;

	private int[] poseYs;

	private int[] poseHeights;
	
	private String fanfareText;
	
	private int[] hurdleYs;
	
	private int[] hurdleHeights;
	
	private MessagePanel resultPanel;
	
	private String[] resultLabels;
	
	private MessagePanel menuPanel;

	public RunScreen(Assets assets, DataStore tileMap, 
			boolean isTimeTrial) {
		this.isTimeTrial = isTimeTrial;
		host = assets;
		this.tileMap = tileMap;
		initialized = false;
	}
	
	/**
	 * Initialises the state just stored in state; it must only be called from changeState, after
	 * leaveState has run for the previous state.
	 */
	public final void enterState() {
		switch (state) {
			case STATE_RUN_READY:
				elapsed = 0;
				stepTicks = 0;
				dashCount = 0;
				countdownCount = 0;
				retryCount = 0;
				tickCounter = 0;
				frameCount = 0;
				cameraX = 0;
				cameraVel = 0;
				score = 0;
				messageText = "";
				enterCount++;
				playerSprite = 8;
				animState = 0;
				frame = 0;
				// Starts the runner at two thirds of the start scenery width; for example, sceneW
				// 240 puts posX at 160.
				posX = (sceneW << 1) / 3;
				groundY = XMain.height - (sceneH / 2);
				bgOffset = sceneW;
				sceneFrame = 0;
				markerX = posX;
				markerY = XMain.height - (trackHeight / 2);
				drawY = groundY + ((XMain.height - groundY) << 1) / 3;
				pose = 0;
				powerBarWidth = 0;
				speed = 0;
				barSpeed = 0;
				power = 0;
				// Picks a new random start wait for every attempt, so the signal timing cannot be
				// learned.
				targetDist = host.random(0, 10);
				resetX = ((102 * 5) / 6);
				jumpQueued = false;
				jumpHeld = false;
				chargeLevel = 0;

				host.initActor(29, 0, 16, 0);
				host.actorX = XMain.width / 2;
				host.actorY = XMain.height / 8;
				host.actorStartX = -XMain.width / 2;
				host.actorStartY = XMain.height / 8;
				slot0X = host.actorX - tileW;
				slot0Y = (host.actorY + host.actorHeight) + host.actorOffsetY;
				slot1X = host.actorX;
				slot1Y = (host.actorY + host.actorHeight) + host.actorOffsetY;
				slot2X = host.actorX + tileW;
				slot2Y = (host.actorY + host.actorHeight) + host.actorOffsetY;
				// The double tile width is rounded down to a multiple of 3, so three steps of
				// stepDelta close the gap exactly; for example, tileW 16 gives 32, then stepDelta
				// 10 and spacing 30.
				spacing = tileW << 1;
				stepDelta = spacing / 3;
				spacing = stepDelta * 3;
				gravityAcc = 0;
				shadowX = posX - cameraX;
				drawX = shadowX + spacing;
				resetMarks();
				animTick = 0;
				startX = XMain.width / 2;
				centerX = XMain.width / 2;
				centerY = XMain.height / 2;
				flashIndex = -2;
				fanimTick = 0;
				startDelay = host.random(0, 10);
				resultScores = null;
				soundData = null;
				resultIndex = -1;
				// Race and time trial keep separate record tables (2 and 6), and only time trial
				// runs on a 30-second countdown.
				if (!isTimeTrial) {
					resultScores = host.loadRecordScores(2);
					soundData = host.loadRecordData(2);
					host.startActor();
					host.startTimer();
				} else {
					resultScores = host.loadRecordScores(6);
					soundData = host.loadRecordData(6);
					host.startActor();
					host.startCountdown(30000L);
				}
				host.resetHud();
				break;
			case STATE_RUN_FOUL:
				host.showFalseStart();
				break;
			case STATE_RUN_JUMP1:
				animState = 2;
				frame = 0;
				hudFrames = 0;
				// The run-up always starts at speed 12; jumpDecay is derived from the power left
				// over from READY, which enterState(READY) set to 0.
				speed = 12;
				posX += speed;
				cameraVel = 0;
				jumpPower = Assets.scale(speed, 8, 16, 0, 48);
				jumpDecay = Assets.scale(100 - power, 0, 100, 2, 8);
				advanceJump();
				break;
			case STATE_RUN_JUMP2:
				jumpHeld = false;
				bonusArmed = false;
				finished = false;
				spinning = false;
				animState = 3;
				frame = 0;
				waitTicks = 0;
				jumpDecay = 2;
				power = 0;
				powerStep = 0;
				holdCount = 0;
				chargeLevel = 0;
				airTicks = 0;
				resetMarks();
				flashIndex = -2;
				powerBarWidth = Assets.scale(power, 0, 100, 0, gaugeHeight);
				posX += speed;
				// Position after which the finish check in update() may stop jumps; for example,
				// hurdleCount 6 and trackSegs 12 give finishX - 192 - 176.
				limitX = finishX - ((hurdleCount << 1) << 4) - ((trackSegs - 1) << 4);
				break;
			case STATE_RUN_HEROJUMP:
				animState = 4;
				frame = 0;
				posX += speed;
				// Halves the camera speed here so the camera lags behind the faster hero jump.
				cameraVel = speed / 2;
				poseDistance = speed;
				fanimTick = 0;
				pose = 3;
				hitStreak = 1;
				if (isTimeTrial) {
					// Builds the "+3" fanfare text and calls host.addTime(-3000L) for time trial
					// only.
					fanfareText = new StringBuffer().append("+").append(3).toString();
					fanfareText = new StringBuffer().append(fanfareText).append(host.getText(0)).toString();
					host.addTime(-3000L);
				}
				host.playMusic(4);
				break;
			case STATE_RUN_RUNEND:
				animState = 5;
				frame = 0;
				// Splits the remaining distance over two ticks per hurdle frame; for example, 240
				// units and 6 frames give speed 20 per tick.
				speed = (finishX - posX) / (hurdleCount << 1);
				barSpeed = Assets.scale(speed, 0, 16, 0, gaugeRange);
				posX += speed;
				endTick = 0;
				break;
			case STATE_RUN_OVERVIEW:
				menuPanel = null;
				resultPanel = null;

				// Restarts the result animation only if it is not already showing, so UNLOCK
				// can hand over without a visible restart.
				if (animState != 6) {
					animState = 6;
					frame = 0;
				}
				if (!isTimeTrial) {
					resultLabels = DataStore.getStrings(3);
				} else {
					resultLabels = DataStore.getStrings(11);
				}
				panelW = (XMain.width * 3) / 4;
				panelX = (XMain.width - panelW) / 2;
				panelH = (host.fontHeight * 7) / 2;
				panelY = (XMain.height - panelH) / 2;
				menuPanel = new MessagePanel(panelX, panelY, panelW, panelH, false);
				menuPanel.setColors(-1, 0x034f58);
				// Reached only with resultIndex 0 or higher, because tickCountdown enters this
				// state only for a ranked result.
				String message = resultLabels[resultIndex];
				if (resultIndex == 0 && !host.bonusShown) {
					host.bonusShown = true;
					message = new StringBuffer().append(message).append("|").append(host.getText(4)).toString();
				}
				menuPanel.setText(message, 0, -1);
				int mode;
				int value;
				if (!isTimeTrial) {
					mode = 2;
					value = host.score;
				} else {
					mode = 6;
					value = score;
				}
				// Saves the race score or the time-trial score under that mode's record table,
				// using the data loaded in READY.
				host.saveRecord(soundData, resultScores, (byte) 7, value, mode);
                int panelW = XMain.width / 10;
				int panelX = XMain.width - (panelW << 1);
				int panelY = DisplayUtil.getFontHeight(3) * 3 / 2;
				int panelH = (XMain.height - panelY) / 2;
				resultPanel = new MessagePanel(panelW, panelH, panelX, panelY, false);
				resultPanel.setColors(0xff00ff, 0xff00ff);
				host.playMusic(4);
				break;
			case STATE_RUN_GAMEOVER:
				host.openMenu();
				if (animState != 6) {
					animState = 6;
					frame = 0;
				}
				host.beGetKeyAction = true;
				menuPanel = null;
				menuPanel = new MessagePanel(0, (XMain.height - (XMain.height / 4)) / 2, 
						XMain.width, XMain.height / 4, false);
				menuPanel.setColors(0, 16711680);
				if (host.score < 125) {
					host.playMusic(5);
				}
				break;
			case STATE_RUN_LOAD:
				break;
		}
	}
	
	/**
	 * Runs for the state being left; leaving LOAD resets the HUD and marks the host ready.
	 */
	public final void leaveState() {
		switch (state) {
			case STATE_RUN_LOAD:
				host.resetHud();
				host.setReady(true);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reads the one key event XMain reports for this tick and drives transitions; key 2 calls
	 * host.exitToMenu() in most states.
	 */
	public final void handleInput() {
		boolean bl = false;
		boolean bl2 = false;
		boolean bl3 = false;
		int key = XMain.INPUT_NONE;
		switch (state) {
			case STATE_RUN_READY:
				// Keys are ignored during the scroll-in, except key 2, which is always accepted.
				if (dashCount >= (10 + startDelay) 
						|| host.inputPressed == XMain.INPUT_CANCEL) {
					switch (host.inputPressed) {
						case XMain.INPUT_CANCEL:
							host.exitToMenu();
							return;
						case XMain.INPUT_FIRE:
						case XMain.INPUT_OK:
							// pressing before the start signal counts as a false start
							if (countdownCount < (targetDist + 10)) {
								jumpQueued = true;
							}
							changeState(STATE_RUN_JUMP1);
							break;
					}
					return;
				}
				break;
			case STATE_RUN_FOUL:
				switch (host.inputPressed) {
					case XMain.INPUT_FIRE:
					case XMain.INPUT_OK:
						// After a false start, a press restarts the whole attempt through
						// enterState(READY).
						changeState(STATE_RUN_READY);
						break;
				}
				return;
			case STATE_RUN_RUNEND:
			case STATE_RUN_HEROJUMP:
			case STATE_RUN_JUMP1:
				switch (host.inputPressed) {
					case XMain.INPUT_CANCEL:
						host.exitToMenu();
						break;
				}
				return;
			case STATE_RUN_JUMP2:
				// Only one event is handled per tick, with press taking priority over release and
				// release over repeat.
				if (-1 != host.inputPressed) {
					bl = true;
					key = host.inputPressed;
				} else if (-1 != host.inputReleased) {
					bl2 = true;
					key = host.inputReleased;
				} else if (-1 != host.inputRepeated) {
					bl3 = true;
					key = host.inputRepeated;
				}
				switch (key) {
					case XMain.INPUT_CANCEL:
						host.exitToMenu();
						return;
					case XMain.INPUT_OK:
					case XMain.INPUT_FIRE:
						if (!finished) {
							final boolean flag = isJumping();
							// A fresh press counts only if no hold is active and the frame is a
							// jumping one (0..7); repeats while held arm the bonus, and a release
							// ends the hold.
							if (!bl || jumpHeld || !flag) {
								if (!bl3 || !jumpHeld || !flag) {
									if (bl2) {
										bonusArmed = (jumpHeld = false);
									}
									break;
								}
								bonusArmed = true;
								chargeLevel++;
								updateProgress();
								return;
							}
							jumpHeld = true;
							chargeLevel++;
							// Only a press landing exactly on frame 0 scores a hit; a press on any
							// other frame clears all marks.
							if ((frame >= 0) && (frame <= 0)) {
								hitCount++;
								hitStreak++;
								flashIndex = -1;
								updateMarks();
								spinning = false;
							} else {
								resetMarks();
							}
							updateProgress();
							return;
						}
						break;
				}
				break;
			case STATE_RUN_GAMEOVER:
				switch (host.inputPressed) {
					case XMain.INPUT_CANCEL:
						return;
					case XMain.INPUT_OK:
					case XMain.INPUT_FIRE:
						// Menu entry 0 retries; without activation the buy page is shown, and the
						// retry happens only if XMain.playerCount is then above 0.
						if (host.menu.getSelected() == 0) {
							if (XMain.productIsActivated()) {
								changeState(STATE_RUN_READY);
								return;
							}
							XMain.showBuyPage();
							if (XMain.playerCount > 0) {
								changeState(STATE_RUN_READY);
								return;
							}
						} else {
							host.exitToMenu();
							return;
						}
						break;
					case XMain.INPUT_UP:
					case XMain.INPUT_DOWN:
						host.moveMenuSelection();
						break;
				}
				break;
			case STATE_RUN_OVERVIEW:
				switch (host.inputPressed) {
					case XMain.INPUT_CANCEL:
						host.exitToMenu();
						return;
					case XMain.INPUT_FIRE:
					case XMain.INPUT_OK:
						changeState(STATE_RUN_GAMEOVER);
						break;
				}
				break;
		}
	}
	
	public final int getState() {
		return state;
	}
	
	/**
	 * Advances the current state by one tick; many branches end by calling changeState, so later
	 * code in the same call must not rely on the old state.
	 */
	public final void update() {
		int offset;
    	frameCount++;
    	// The scenery animates at one third of the tick rate.
    	if ((tickCounter++) % 3 == 0) {
    		animTick++;
    	}
    	switch (state) {
    		case STATE_RUN_READY:
    			// The first 10 ticks are idle, then the camera scrolls in, then the countdown runs
    			// to the start signal.
    			if ((++stepTicks) >= 10) {
    				animState = 1;
    				if ((++dashCount) < (10 + startDelay)) {
    					scrollTo(posX - XMain.width / 4, viewRight, 1, false);
    				} else {
    					countdownCount++;
    					// After the signal, the clock advances each tick; 30 ticks without a press
    					// start the run automatically.
    					if (countdownCount > targetDist + 10) {
    						host.advanceActor();
    						if ((++retryCount) > 30) {
    							changeState(STATE_RUN_JUMP1);
    						} else {
    							elapsed++;
    							if (isTimeTrial) {
    								host.updateCountdown();
    							} else {
    								host.updateTimer();
    							}
    						}
    					} else if (countdownCount == targetDist + 10) {
    						// The clock restarts on the signal itself, so time spent before it
    						// does not count.
    						if (!isTimeTrial) {
    							host.startTimer();
    						} else {
    							host.startCountdown(30000L);
    						}
    						host.startTime = host.clockTime;
    						host.playSound(3);
    					}
    				}
    			}
    			return;
    		case STATE_RUN_JUMP1:
    			hudFrames++;
    			elapsed++;
    			// The run-up plays segmentCount frames once, then branches on whether the start
    			// was false.
    			if (frame == segmentCount - 1) {
    				if (jumpQueued) {
    					changeState(STATE_RUN_FOUL);
    				} else {
    					changeState(STATE_RUN_JUMP2);
    				}
    			} else {
    				frame = (frame + 1) % segmentCount;
    				shadowX = posX - cameraX;
    				drawX = shadowX + spacing;
    				// From frame 10 the companion falls back toward the runner, stepDelta more per
    				// tick.
    				if (frame >= 10) {
    					gravityAcc += stepDelta;
    					drawX -= gravityAcc;
    				}
    				if (frame == 6) {
    					host.playMusic(6);
    				}
    				// Frames 6..9 use advanceJump, so speed decays from jumpPower; the other
    				// frames keep a constant speed.
    				if (frame >= 6 && frame <= 9) {
    					advanceJump();
    				} else {
    					posX += speed;
    				}
    				scrollTo(posX - XMain.width / 4, viewRight, 1, false);
    				blinkMarks();
    				if (!isTimeTrial) {
    					host.updateTimer();
    				} else {
    					host.updateCountdown();
    				}
    			}
    			return;
    		case STATE_RUN_JUMP2:
    			airTicks++;
    			elapsed++;
    			// An armed hint (-1) steps through flashFrames ticks and then hides again at -2.
    			if (flashIndex >= -1 && flashIndex < flashFrames - 1) {
    				flashIndex++;
    			} else {
    				flashIndex = -2;
    			}
    			// Once tickCountdown reports the run has ended or is waiting, none of the movement
    			// below runs.
    			if (!tickCountdown()) {
    				// In the race, passing cameraLimit turns the stored power into speed and ends
    				// in RUNEND.
    				if (!isTimeTrial && posX > cameraLimit) {
    					resetJump();
    					changeState(STATE_RUN_RUNEND);
    				} else {
    					if (!bonusArmed) {
    						boolean flag = false;
    						if (hitCount >= 3) {
    							// Speed is the average advance per air tick times 7/4; for
    							// example, posX 600, resetX 85 and airTicks 40 give 515/40 = 12,
    							// then 12*7/4 = 21.
    							speed = (posX - resetX) / airTicks * 7 / 4;
    							barSpeed = Assets.scale(speed, 0, 16, 0, gaugeRange);
    							flag = true;
    						}
    						
    						if (flag && frame == 8) {
    							changeState(STATE_RUN_HEROJUMP);
    							return;
    						}
    					}
    					
    					// Unless the bonus is armed, frame 8 converts the charge into speed;
    					// frames 2..7 decay speed through advanceJump.
    					if (!bonusArmed && frame >= 8 && frame <= 8) {
    						resetJump();
    					} else if (frame >= 2 && frame <= 7) {
    						advanceJump();
    					} else {
    						posX += speed;
    					}
    					shadowX = posX - cameraX;
    					drawX = shadowX + spacing;
    					// While jumping, a held key stops gravityAcc from growing, so the
    					// companion stays put; outside the jump frames it always falls back.
    					if (isJumping()) {
    						if (!jumpHeld) {
    							gravityAcc += stepDelta;
    						}
    						drawX -= gravityAcc;
    						if (frame >= 0 && frame <= 0) {
    							if (!jumpHeld) {
    								pose = 2;
    							} else {
    								pose = 3;
    							}
    						} else if (!jumpHeld) {
    							pose = 1;
    						}
    					} else {
    						gravityAcc += stepDelta;
    						drawX -= gravityAcc;
    						pose = 0;
    					}
    					
    					// Time trial has no finish, so the goal and its limits move out instead;
    					// the race clamps against the frame offset.
    					if (isTimeTrial) {
    						if (posX > cameraLimit) {
    							goalX += goalX;
    							finishX = goalX + gapOffset;
    							viewRight = goalX + trackEnd;
    							cameraLimit = goalX - (XMain.width / 2);
    						}
    					} else if (!isTimeTrial) {
    						// The frame offset is added to posX before comparing with finishX, so
    						// the sprite, not its origin, stops at the line.
    						offset = segmentYs[frame] + segmentHeights[frame];
    						stopAtFinish(offset);
    					}
    					
    					if (waitTicks <= 0) {
    						// stop jumping once the remaining run-out would reach the finish line
    						if (!isTimeTrial && limitX < posX 
    								&& posX + (speed * hurdleCount << 1) + hurdleYs[hurdleCount - 1] + 
    								hurdleHeights[hurdleCount - 1] + (trackSegs * speed) >= finishX) {
    							// The switch to RUNEND happens only on frame 5; on other frames
    							// jumping stops and the check repeats later.
    							if (frame != 5) {
    								finished = true;
    								jumpHeld = false;
    								bonusArmed = false;
    							} else {
    								changeState(STATE_RUN_RUNEND);
    								return;
    							}
    						}
    						
    						blinkMarks();
        					if (!isTimeTrial) {
    							host.updateTimer();
    						} else {
    							host.updateCountdown();
    						}
        					scrollTo(posX - XMain.width / 4, viewRight, 1, false);
        					
        					// Frame 7 is held one extra tick, or up to 15 while the bonus is
        					// armed, before the cycle moves on.
        					if (frame == 7 && (holdCount < 1 || (bonusArmed && holdCount < 15))) {
        						holdCount++;
        						return;
        					}
        					holdCount = 0;
        					// JUMP2 frames loop over trackSegs; the wrap to 0 starts a new jump
        					// and arms the mark reset.
        					frame = (frame + 1) % trackSegs;
        					if (frame == 0) {
        						spinning = true;
        					}
        					// A cycle with no hit on frame 0 loses its marks once it passes frame
        					// 7.
        					if (spinning && frame > 7) {
        						resetMarks();
        					}
        					if (frame == 8) {
        						host.playMusic(7);
        					}
        					// Frame 8 puts the companion back at full spacing with no fall.
        					if (frame == 8) {
        						drawX = shadowX + spacing;
        						gravityAcc = 0;
        					}
    					}
    				}
    			}
    			return;
    		case STATE_RUN_HEROJUMP:
    			elapsed++;
    			fanimTick++;
    			if (!tickCountdown()) {
    				// The pose frames loop over frames 1..2 until 150 units are covered, then play
    				// to the last frame and return to JUMP2.
    				if (poseDistance >= 150 && frame == poseCount - 1) {
    					changeState(STATE_RUN_JUMP2);
    					resetX = posX;
    				} else {
    					frame = (frame + 1) % poseCount;
    					// Example: speed 20 needs about 7 ticks, starting from poseDistance 20,
    					// before the loop releases.
    					if (poseDistance < 150 && frame > 2) {
    						frame = 1;
    					}
    					posX += speed;
    					poseDistance += speed;
    					shadowX = posX - cameraX;
    					
    					// Only the last three pose frames let the companion fall back; earlier
    					// frames keep it on the runner.
    					if (frame >= poseCount - 3) {
    						drawX = shadowX + spacing;
    						gravityAcc += stepDelta;
    						drawX -= gravityAcc;
    					} else {
    						drawX = shadowX;
    					}
    					if (isTimeTrial) {
    						if (posX > cameraLimit) {
    							goalX += goalX;
    							finishX = goalX + gapOffset;
    							viewRight = goalX + trackEnd;
    							cameraLimit = goalX - (XMain.width / 2);
    						}
    					} else {
    						offset = poseYs[frame] + poseHeights[frame];
    						stopAtFinish(offset);
    					}
    					scrollTo(posX - XMain.width / 4, viewRight, 1, false);
    					blinkMarks();
    					if (!isTimeTrial) {
    						host.updateTimer();
    					} else {
    						host.updateCountdown();
    					}
    				}
    			}
	    		return;
		    case STATE_RUN_RUNEND:
		    	elapsed++;
	    		if (!tickCountdown()) {
	    			// Hurdle frames advance every second tick and stop on the last one, which
	    			// keeps stepping posX by speed.
	    			if ((++endTick) % 2 == 0) {
	    				frame++;
	    				if (frame > hurdleCount - 1) {
	    					frame = hurdleCount - 1;
	    				}
	    			}
	    			posX += speed;
	    			shadowX = posX - cameraX;
	    			drawX = shadowX + spacing;
	    			
	    			offset = hurdleYs[frame] + hurdleHeights[frame];
	    			
	    			// The full clamp, which starts the result wait, runs only on the last frame;
	    			// earlier frames just keep the sprite behind finishX.
	    			if (frame == hurdleCount - 1 && endTick % 2 == 0) {
	    				stopAtFinish(offset);
	    			} else {
	    				if (posX + offset >= finishX) {
	    					posX = finishX - offset;
	    				}
	    			}
	    			
	    			scrollTo(posX - XMain.width / 4, viewRight, 1, false);
	    			blinkMarks();
	    			if (!isTimeTrial) {
						host.updateTimer();
					} else {
						host.updateCountdown();
					}
	    		}
	    		return;
		    case STATE_RUN_OVERVIEW:
		    	// The result screens only animate; input moves them on.
		    	host.updateMenu();
		    	menuPanel.update();
		    	frame++;
		    	return;
    		case STATE_RUN_GAMEOVER:
    			host.updateMenu();
    			frame++;
    			return;
    		case STATE_RUN_UNLOCK:
    			host.updateMenu();
				frame++;
				// The unlock animation advances every second tick, then hands over to OVERVIEW.
				if (sceneFrame < sceneFrames - 1) {
					if (frameCount % 2 == 0) {
						sceneFrame++;
					}
				} else {
					changeState(STATE_RUN_OVERVIEW);
				}
    			return;
    		case STATE_RUN_LOAD:
    			// The guard makes loading happen once per RunScreen; later entries into LOAD go
    			// straight to READY.
    			if (!initialized) {
    				host.beginLoading();
    				tileMap.clearUsed();
    				tileMap.markUsedWithMap(8, bgAnimStartColor, bgAnimEndColor);
    				tileMap.markUsed(43);
    				tileMap.markUsedWithMap(16, Assets.swapColorsFrom, Assets.swapColorsTo);
    				tileMap.markUsedWithMap(29, Assets.swapColorsFrom, Assets.swapColorsTo);
    				tileMap.markUsed(13);
    				tileMap.markUsed(9);
    				tileMap.markUsed(14);
    				tileMap.markUsed(38);
    				tileMap.markUsed(40);
    				tileMap.markUsed(18);
    				tileMap.markUsed(22);
    				tileMap.markUsed(36);
    				tileMap.markUsed(30);
    				tileMap.markUsed(32);
    				tileMap.markUsed(33);
    				tileMap.markUsed(15);
    				tileMap.markUsed(31);
    				
    				host.loadResources();
    				
    				tileMap.refresh();
    				host.finishLoading();
    				
    				// Frame counts for the four runner animations size the loops and lookup tables
    				// used by update().
    				segmentCount = tileMap.getSpanLength(8,  2);
    				trackSegs = tileMap.getSpanLength(8,  3);
    				poseCount = tileMap.getSpanLength(8,  4);
    				hurdleCount = tileMap.getSpanLength(8, 5);
    				flashFrames = 5;
    				sceneFrames = tileMap.getSpanLength(31, 0);
    				
    				final int[] fits_0 = tileMap.getPartBounds(9, 8, 0);
    				borderW = fits_0[2];
    				final int[] fits_1 = tileMap.getPartBounds(43, 11, 0);
    				markerSpan = fits_1[2];
    				trackHeight = fits_1[3];
    				final int[] fits_2 = tileMap.getPartBounds(43, 5, 2);
    				gaugeBase = fits_2[3];
    				gaugeBaseWidth = fits_2[2];
    				final int[] fits_3 = tileMap.getPartBounds(43, 5, 0);
    				gaugeWidth = fits_3[2];
    				final int[] fits_4 = tileMap.getPartBounds(22, 0, 0);
    				tileStep = fits_4[2];
    				final int[] fits_5 = tileMap.getPartBounds(43, 7, 0);
    				tileW = fits_5[2];
    				final int[] fits_6 = tileMap.getPartBounds(43, 0, 0);
    				sceneW = fits_6[2];
    				sceneH = fits_6[3];
    				final int[] fits_7 = tileMap.getPartBounds(43, 1, 0);
    				segmentLen = fits_7[2];
    				final int[] fits_8 = tileMap.getPartBounds(43, 2, 0);
    				trackEnd = fits_8[2];
    				segmentYs = null;
    				segmentHeights = null;
    				segmentYs = new int[trackSegs];
    				segmentHeights = new int[trackSegs];
    				final int[] fits_9 = tileMap.getPartBounds(43, 5, 0);
    				gaugeInner = fits_9[2];
    				gaugeHeight = XMain.height / 2;
    				gaugeBaseX = (4 * XMain.width) / 5;
    				gaugeBaseY = (XMain.height - gaugeHeight) / 2;
    				gaugeRange = (gaugeHeight - gaugeBase) - 2;
    				gaugeX = gaugeBaseX + ((gaugeInner - gaugeWidth) / 2);
    				gaugeY = gaugeBaseY + 2;
    				// Precomputes each JUMP2 frame's offset from its frame rect.
    				for (int x = 0; x < trackSegs; x++) {
    					int[] varEights_0 = tileMap.getPartBounds(8, 3, x);
    					segmentYs[x] = varEights_0[0];
    					segmentHeights[x] = varEights_0[2];
    				}
    				poseYs = null;
    				poseHeights = null;
    				poseYs = new int[poseCount];
    				poseHeights = new int[poseCount];
    				for (int i = 0; i < poseCount; i++) {
    					int[] varEights_1 = tileMap.getPartBounds(8, 4, i);
    					poseYs[i] = varEights_1[0];
    					poseHeights[i] = varEights_1[2];
    				}
    				hurdleYs = null;
    				hurdleHeights = null;
    				hurdleYs = new int[hurdleCount];
    				hurdleHeights = new int[hurdleCount];
    				for (int i = 0; i < hurdleCount; i++) {
    					int[] varEights_2 = tileMap.getPartBounds(8, 5, i);
    					hurdleYs[i] = varEights_2[0];
    					hurdleHeights[i] = varEights_2[2];
    				}
    				// The race measures distance from clipX, the edge drawCharacter clips the
    				// runner at.
    				clipX = 96;
    				gapOffset = 20;
    				// The goal sits at the largest multiple of segmentLen not above 5000, plus
    				// sceneW; for example, segmentLen 176 and sceneW 240 give 4928 + 240 = 5168
    				// and finishX 5188.
    				goalX = (5000 / segmentLen * segmentLen) + sceneW;
    				finishX = goalX + gapOffset;
    				viewRight = goalX + trackEnd;
    				cameraLimit = goalX - XMain.width / 2;
    				// Example: finishX 5188 gives 5092/100 = 50 units per point and markers every
    				// 5092/11 = 462 units.
    				scorePerUnit = (finishX - clipX) / 100;
    				markerStep = (finishX - clipX) / 11;
    				
    				initialized = true;
    				
    				(host).createMusic(3);
                    (host).createMusic(5);
                    (host).createMusic(4);
                    (host).createMusic(6);
                    (host).createMusic(7);
    			}
    			// Runs after the guard on every LOAD tick, so the first update both loads and
    			// starts the run.
    			changeState(STATE_RUN_READY);
    			break;
		}
	}
	
	/**
	 * Draws by lastState, which changeState sets only after enterState finishes; -2 matches no case,
	 * so nothing is drawn.
	 */
	public final void paint(final Graphics g) {
		switch (lastState) {
			case STATE_RUN_READY:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				host.drawActor(g);
				host.drawSoftKeys(g, -1, 0, 2, 0);
				break;
			case STATE_RUN_FOUL:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				host.drawFalseStart(g);
				host.drawSoftKeys(g, 0, 0, -1, 0);
				break;
			case STATE_RUN_JUMP1:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				// The start sign stays up for the first 10 run-up frames, except after a false
				// start.
				if (hudFrames < 10 && !jumpQueued) {
					host.drawActor(g);
				}
				host.drawSoftKeys(g, -1, 0, 2, 0);
				break;
			case STATE_RUN_JUMP2:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				// Even steps and odd steps use different text styles, so the hint flashes.
				if (flashIndex >= 0 && flashIndex < flashFrames) {
					if (flashIndex % 2 == 0) {
						TextUtil.drawText(host.hintTexts[0], centerX, centerY, 3, 33);
					} else {
						TextUtil.drawText(host.hintTexts[0], centerX, centerY, 3, 32);
					}
				}
				
				drawGates(g);
				host.drawSoftKeys(g, -1, 0, 2, 0);
				break;
			case STATE_RUN_HEROJUMP:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				tileMap.draw(g, 14, 1, fanimTick, centerX, centerY);
				drawGates(g);
				if (isTimeTrial) {
					TextUtil.drawText(fanfareText, XMain.width / 2, (3 * XMain.height) / 7, 3, 38);
				}
				host.drawSoftKeys(g, -1, 0, 2, 0);
				break;
			case STATE_RUN_RUNEND:
				drawScenery(g);
				host.drawTimer(g);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				host.drawSoftKeys(g, -1, 0, 2, 0);
				break;
			case STATE_RUN_OVERVIEW:
				drawScenery(g);
				if (isTimeTrial) {
					host.drawDistanceResult(g, messageText);
				} else {
					host.drawScorePanel(g, false);
				}
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				host.drawBox(g, panelX - borderW, panelY - borderW, 
						panelW + (borderW << 1), 
						panelH + (borderW << 1), 
						9, false);
				menuPanel.paint(g, 3);
				host.drawSoftKeys(g, 0, 0, 2, 0);
				break;
			case STATE_RUN_GAMEOVER:
				drawScenery(g);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				if (isTimeTrial == true) {
					host.drawDistanceResult(g, messageText);
					host.drawGameOver(g);
				} else {
					host.drawScorePanel(g, true);
				}
				break;
			case STATE_RUN_UNLOCK:
				drawScenery(g);
				host.drawScorePanel(g, false);
				drawTrail(g);
				drawCharacter(g);
				drawGates(g);
				host.drawSoftKeys(g, -1, 0, 2, 0);
				tileMap.draw(g, 36, 0, 0, XMain.width / 2, XMain.height / 2);
				tileMap.draw(g, 31, 0, sceneFrame, XMain.width / 2, XMain.height / 2);
				break;
		}
	}
	
	/**
	 * The order matters: leaveState sees the old state, enterState sees the new one, and lastState
	 * is restored only at the end so paint never uses a half-set state.
	 */
	private void changeState(final int state) {
		lastState = -2;
		leaveState();
		System.gc();
		this.state = state;
		enterState();
		lastState = state;
	}

	/**
	 * Draws the three hit marks at positions fixed in READY from the actor's location.
	 */
	private void drawTrail(Graphics g) {
		tileMap.draw(g, 43, 7, markA, slot0X, slot0Y);
		tileMap.draw(g, 43, 7, markB, slot1X, slot1Y);
		tileMap.draw(g, 43, 7, markC, slot2X, slot2Y);
	}
	
	// After the finish (or when the time runs out) waits a few frames, then computes the result and leaves the run
	private boolean tickCountdown() {
		// While the run is live (waitTicks 0 and, in time trial, time left) it returns false and
		// movement continues.
		if (waitTicks <= 0 && (!isTimeTrial || host.timeLeft > 0L)) {
			return false;
		}
		// Results come after three ticks of waiting, or at once when the time-trial clock runs
		// out.
		if ((++waitTicks) >= 3 || (isTimeTrial && host.timeLeft <= 0L)) {
			if (isTimeTrial) {
				score = (posX - clipX) / scorePerUnit;
				if (score > 999999) {
					score = 999999;
				}
				messageText = "" + score + host.getText(3);
			} else {
				// Race score is 699 minus elapsed ticks, floored at 0; for example, elapsed 449
				// gives 250 and elapsed 500 gives 199.
				host.score = 250 - (elapsed - 449);
				if (host.score < 0) {
					host.score = 0;
				}
				host.scoreText = "" + host.score;
			}
			if (!isTimeTrial) {
				resultIndex = Assets.findRank(resultScores, host.score);
			} else {
				resultIndex = Assets.findRank(resultScores, score);
			}
			animState = 6;
			frame = 0;
			// A first-place race result before the bonus is unlocked plays UNLOCK before
			// OVERVIEW.
			if (resultIndex >= 0) {
				if (resultIndex == 0 && !isTimeTrial && !host.bonusShown) {
					host.unlock(2);
					changeState(STATE_RUN_UNLOCK);
					return true;
				}
				changeState(STATE_RUN_OVERVIEW);
			} else {
				changeState(STATE_RUN_GAMEOVER);
			}
		}
		return true;
	}
	
	/**
	 * Frames 0..7 of the JUMP2 cycle count as in the air for input and pose logic.
	 */
	private boolean isJumping() {
		boolean bl;
		return bl = frame >= 0 && frame <= 7;
	}
	
	/**
	 * Lights one mark per hit so far and sets the full pose at three hits.
	 */
	private void updateMarks() {
		if (hitCount >= 1) {
			markA = 3;
		}
		if (hitCount >= 2) {
			markB = 3;
		}
		if (hitCount >= 3) {
			markC = 3;
		}
		if (hitCount >= 3) {
			pose = 3;
		}
	}
	
	/**
	 * In HEROJUMP all marks blink every second tick; otherwise only the mark for the latest hit
	 * blinks, every fifth tick.
	 */
	private void blinkMarks() {
		int modulus;
		if (state == 4) {
			modulus = 2;
		} else {
			modulus = 5;
		}
		// Outside HEROJUMP, blinking stops after 10 ticks and the lit marks stay on.
		if (state != 4 && hitStreak > 10) {
			hitStreak = 0;
		}
		
		if (hitStreak > 0) {
			if (hitStreak % modulus == 0) {
				if (hitCount == 1 || state == 4) {
					markA = 0;
				}
				if (hitCount == 2 || state == 4) {
					markB = 0;
				}
				if (hitCount == 3 || state == 4) {
					markC = 0;
					pose = 0;
				}
			} else {
				updateMarks();
			}
			hitStreak++;
		} else {
			updateMarks();
		}
	}
	
	/**
	 * Clears the hits and stops blinking; it is called at run start, on a mistimed press and when
	 * a cycle passes frame 7.
	 */
	private void resetMarks() {
		hitCount = 0;
		hitStreak = 0;
		markA = 0;
		markB = 0;
		markC = 0;
	}
	
	/**
	 * Layers are drawn back to front: fill, repeating layers, start or goal scenery, distant layer
	 * at 1/10 camera speed, ground at 3/4 speed, then repeating props.
	 */
	private void drawScenery(Graphics g) {
		Assets.fillScreen(g, 0);
		host.drawTiledLayer(g, bgOffset, XMain.height, 0, 0, 43, 1, animTick);
		host.drawTiledLayer(g, sceneW, XMain.height, cameraX, 0, 43, 10, animTick);
		
		// The start scenery appears only in the first screen; goal scenery appears only in the
		// race within two screens of the finish.
		if (cameraX < XMain.width) {
			tileMap.draw(g, 43, 0, animTick, -cameraX, XMain.height);
		} else if (!isTimeTrial && cameraX > finishX - 2 * XMain.width) {
			tileMap.draw(g, 43, 2, animTick, goalX - cameraX, XMain.height);
		}
		
		int n = XMain.height - sceneH;
		// Layer 3 moves at one tenth of the camera speed for parallax.
		host.drawTiledLayer(g, 0, n, cameraX / 10, 0, 43, 3, 0);
		host.drawTiledLayer(g, 0, n, cameraX / 10, 0, 43, 3, 1);
		
		// Ground tiles scroll at 3/4 camera speed; n6 still counts tiles skipped off the left so
		// each tile keeps its own frame index.
		int n7 = -(cameraX * 3 / 4);
		int n6;
		for (n6 = 0; n7 < XMain.width; n7 += tileStep) {
			if (n7 + tileStep < 0) {
				n6++;
			} else {
				tileMap.draw(g, 22, 0, 0, n7, n);
				tileMap.draw(g, 22, 1, n6++, n7, n);
			}
		}
		
		// Prop frame 4 repeats every two screen widths, offset from startX.
		int n9 = (startX - cameraX) % (XMain.width << 1);

		for (int n10 = n; n9 < cameraX + XMain.width; n9 += XMain.width << 1) {
			tileMap.draw(g, 43, 4, 0, n9, n10);
		}
	}
	
	/**
	 * Draws two vertical gauges: power on the left and speed to its right.
	 */
	private void drawGates(Graphics g) {
		int n = 0;
		int n2 = 0;
		int n5 = gaugeX;
		// The fill is drawn from the bottom up: its top sits powerBarWidth above the base of the
		// range.
		int n7 = gaugeY + gaugeRange - powerBarWidth;
		
		host.drawColumn(g, n5, gaugeBaseY, gaugeHeight, n, n2, 43, 5);
		host.drawColumn(g, n5, n7, powerBarWidth, n, n2, 43, 6);
		tileMap.draw(g, 43, 5, 2, n5, gaugeBaseY + gaugeHeight - gaugeBase);
		
		// The speed gauge sits 5/4 of the gauge base width to the right of the power gauge.
		int x = gaugeX + gaugeBaseWidth * 5 / 4;
		int y = gaugeY + gaugeRange - barSpeed;
		
		host.drawColumn(g, x, gaugeBaseY, gaugeHeight, n, n2, 43, 9);
		host.drawColumn(g, x, y, barSpeed, n, n2, 43, 8);
		tileMap.draw(g, 43, 9, 2, x, gaugeBaseY + gaugeHeight - gaugeBase);
	}
	
	/**
	 * Draws the runner, the race distance markers and the companion sprites.
	 */
	private void drawCharacter(Graphics g) {
		// During the late run-up frames, and while the start line clipX is still on screen in
		// JUMP2, the runner is clipped so nothing shows left of that line.
		if ((state == 2 && frame >= 6) || (state == 3 && clipX - cameraX > 0)) {
			g.setClip(clipX - cameraX, 0, XMain.width, XMain.height);
		}
		
		tileMap.draw(g, playerSprite, animState, frame, posX - cameraX, groundY);
		if ((state == 2 && frame >= 6) || (state == 3 && clipX - cameraX > 0)) {
			g.setClip(0, 0, XMain.width, XMain.height);
		}
		
		if (!isTimeTrial) {
			// Race markers are labelled 100, 90, ... at markerStep intervals from markerX; the
			// eleventh is moved onto goalX.
			int seg1 = markerX;
			int seg2 = 100;
			String str = new StringBuffer().append("").append(seg2).toString();
			int mark = 1;
			
			// distance markers counting down to the goal, the eleventh one placed on the goal itself
			while (seg1 < viewRight || mark <= 11) {
				if (mark == 11) {
					seg1 = goalX;
				}
				// A marker is drawn only if it overlaps the visible span from cameraX to cameraX +
				// width.
				if (seg1 <= cameraX + XMain.width && seg1 + markerSpan >= cameraX) {
					tileMap.draw(g, 43, 11, 0, seg1 - cameraX, markerY);
					TextUtil.drawText(str, seg1 - cameraX - 4, markerY, 3, 30);
				}
				seg1 += markerStep;
				mark++;
				str = "" + ( seg2 -= 10);
			}
		}
		// The companion shows from the run-up on; frame 4 is also drawn on the runner while a jump
		// is held or during the hero jump.
		if (state != 0 && state != 7) {
			tileMap.draw(g, 43, 7, 4, drawX, drawY);
			tileMap.draw(g, 43, 7, 5, drawX, drawY);
			tileMap.draw(g, 43, 7, pose, shadowX, drawY);
		}
		if (jumpHeld || state == 4) {
			tileMap.draw(g, 43, 7, 4, shadowX, drawY);
		}
	}
	
	// Moves the camera toward targetX, snapping at the track bounds or when snap is set
	private void scrollTo(int targetX, final int mapWidth, final int unused, final boolean snap) {
		int scrolled = 0;
		// The target is clamped to 0..mapWidth - width; a clamped target or snap puts the camera
		// there without easing.
		if (targetX <= 0) {
			targetX = 0;
			scrolled = 1;
		} else if (targetX >= mapWidth - XMain.width) {
			targetX = mapWidth - XMain.width;
			scrolled = 1;
		} else if (snap) {
			scrolled = 1;
		}
		if (scrolled != 0) {
			cameraX = targetX;
			// Java's % keeps the sign of cameraX - sceneW; for example, cameraX 0, sceneW 240 and
			// segmentLen 176 give bgOffset 64, while cameraX 500 gives -84.
			bgOffset = -((cameraX - sceneW) % segmentLen);
			return;
		}
		// The camera accelerates by 4 when more than 3/4 of a screen behind and by 1 otherwise,
		// and never overshoots the target.
		if (cameraX < targetX) {
			if (targetX - cameraX > (XMain.width * 3) / 4) {
				cameraVel += 4;
			} else {
				cameraVel += 1;
			}
			cameraX += cameraVel;
			if (cameraX > targetX) {
				cameraX = targetX;
			}
		}
		if (cameraX > targetX) {
			if (cameraX - targetX > (XMain.width * 3) / 4) {
				cameraVel -= 4;
			} else {
				cameraVel -= 1;
			}
			cameraX += cameraVel;
			if (cameraX < targetX) {
				cameraX = targetX;
			}
		}
		bgOffset = -((cameraX - sceneW) % segmentLen);
	}
	
	/**
	 * Power rises quadratically as chargeLevel squared until it reaches 50, then climbs by steps
	 * to 75, then by 5 per event.
	 */
	private void updateProgress() {
		if (power < 50) {
			powerStep += 2;
			// Example: charge 7 gives 49 and charge 8 gives 64, so with one increment per event
			// powerStep becomes 25/(15-8) = 3.
			power = 2 * chargeLevel * chargeLevel / 2;
			if (power >= 50) {
				powerStep = 25 / (15 - chargeLevel);
			}
		} else if (power < 75) {
			power += powerStep;
			if (power >= 75) {
				powerStep = 5;
				power = 75;
			}
		} else {
			power += powerStep;
		}
		powerBarWidth = Assets.scale(power, 0, 100, 0, gaugeRange);
	}
	
	/**
	 * Each call lowers jumpPower by jumpDecay, twice while it stays above 36, and more when the
	 * charge exceeds 10; speed and the speed gauge follow jumpPower.
	 */
	private void advanceJump() {
		jumpPower -= jumpDecay;
		if (jumpPower > 36) {
			jumpPower -= jumpDecay;
		} else if (chargeLevel > 10) {
			// Example: jumpDecay 2 and charge 13 remove 2 + 6 = 8 in one call.
			jumpPower -= jumpDecay * (chargeLevel - 10);
		}
		speed = Assets.scale(jumpPower, 0, 48, 4, 16);
		barSpeed = Assets.scale(speed, 0, 16, 0, gaugeRange);
		posX += speed;
	}
	
	/**
	 * Turns any stored power into speed at frame 8 or at the race limit, then clears all charge
	 * state for the next jump.
	 */
	private void resetJump() {
		if (power > 0) {
			speed = Assets.scale(power, 0, 100, 4, 16);
			jumpPower = Assets.scale(speed, 4, 16, 0, 48);
			barSpeed = Assets.scale(speed, 0, 16, 0, gaugeRange);
		}
		power = 0;
		powerStep = 0;
		powerBarWidth = Assets.scale(power, 0, 100, 0, gaugeRange);
		jumpHeld = false;
		bonusArmed = false;
		holdCount = 0;
		chargeLevel = 0;
		posX += speed;
	}
	
	/**
	 * The first crossing pins posX so the sprite edge sits on finishX, snaps the camera and starts
	 * the tickCountdown wait; later calls do nothing because waitTicks is no longer 0.
	 */
	private void stopAtFinish(final int width) {
		if (posX + width > finishX && waitTicks == 0) {
			posX = finishX - width;
			scrollTo(posX - XMain.width / 4, viewRight, 1, true);
			waitTicks++;
		}
	}
}
