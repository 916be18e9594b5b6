/*
 * Runs one play screen as a state machine: a marker drifts away from the centre of a track while
 * the player pushes it back, a side slider fills or drains depending on how far the marker is from
 * the centre, and points are awarded on demand until a deadline passes or the marker reaches a
 * track edge. The owner calls handleInput, update and render once per frame, and every transition
 * goes through changeState, which runs exitState, swaps state and runs enterState. In alternate
 * mode a full slider instead spawns a random symbol sequence that must be typed on keys 11, 13, 17
 * and 19. Score, timer, menus and sounds live on the shared Assets/XMain canvas object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	/** Creates and initializes a new instance of the <code>GameScreen</code> class.
	 */
	public GameScreen(Assets canvas, DataStore gameResources, boolean isAlternate)
	{
		// The screen starts in RESOURCES_LOADING with initialized false, so the first update call
		// performs the one-time loading before any other state runs.
		this.isAlternate = isAlternate;
		this.canvas = canvas;
		this.resources = gameResources;
		this.initialized = false;
	}

	/** Enters the current state.
	 */
	public final void enterState()
	{
		// Called only from changeState after state has been set, so the switch sets up the state
		// being entered.
		switch (this.state)
		{
			case INTRO:
			{
				// Every motion, streak and counter value goes back to zero so each round starts
				// with the marker still and centred.
				this.streakA = 0;
				this.streakB = 0;
				this.streakC = 0;
				this.streakD = 0;
				this.drift = 0;
				this.animFrame = 0;
				this.offset = 0;
				this.prevOffset = 0;
				this.prevSpeed = 0;
				this.speed = 0;
				this.sliderPos = 0;
				this.stepAccel = 0;
				this.swipeCount = 0;
				this.holdCount = 0;
				this.tickCounter = 0;

				this.centerX = XMain.width / 2;
				this.centerY = (3 * XMain.height) / 4;
				this.canvas.actorX = XMain.width / 2;
				this.canvas.actorY = XMain.height / 8;
				this.canvas.actorStartX = -XMain.width / 2;
				this.canvas.actorStartY = XMain.height / 8;

				this.lineX = this.centerLineX;
				this.faceX = this.hudX - (3 * this.rowHeight) / 4;
				// sliderY is measured downward from the full position: with hudY 128, sliderLength
				// 100 and sliderPos 0 this gives 228, and a full slider gives 128.
				this.sliderY = (this.hudY + this.sliderLength) - this.sliderPos;

				this.spriteIndex = 6;
				this.lane = 0;
				this.frameCounter = 0;

				// choiceIndex stays -1 until pickIndex picks an outcome, and sequences start one
				// symbol long.
				this.choiceIndex = -1;
				this.sequenceLength = 1;
				this.sequenceRun = 0;
				if (this.isAlternate)
				{
					this.faceIndex = 1;
				}
				else
				{
					this.faceIndex = 0;
				}
				this.faceSprite = 3;

				this.popupIndex = 0;
				this.canvas.score = 0;
				this.canvas.scoreText = "";
				// The popup arrays are allocated only in RESOURCES_LOADING, so this state must
				// never be entered before loading has finished.
				for (int i = 0; i < 5; i++)
				{
					this.popupActive[i] = false;
					this.popupValue[i] = 0;
					this.popupX[i] = XMain.width / 2;
					this.popupVx[i] = 0;
					this.popupY[i] = (2 * XMain.height) / 5;
					this.popupVy[i] = 0;
					this.popupAge[i] = 0;
					this.popupText[i] = "";
				}

				this.totalTicks = 0;
				this.introCounter = 0;
				// introTicks, at most 10, is how many update calls the title waits before it
				// starts stepping the canvas.
				this.introTicks = this.canvas.random(0, 10);
				this.choiceWeights = null;
				if (this.isAlternate)
				{
					this.choiceWeights = this.canvas.loadRecordScores(5);
					this.choiceTypes = this.canvas.loadRecordData(5);
				}
				else
				{
					this.choiceWeights = this.canvas.loadRecordScores(1);
					this.choiceTypes = this.canvas.loadRecordData(1);
				}

				// Only normal mode arms the waitTime deadline; update ends the round when
				// canvas.timeLeft drops to zero or below.
				if (!this.isAlternate)
				{
					this.canvas.initActor(29, 0, 16, 0);
					this.waitTime = 60000L;
					this.canvas.startCountdown(this.waitTime);
				}
				else
				{
					this.canvas.initActor(29, 0, 16, 0);
					this.canvas.actorDone = false;
				}

				this.canvas.startActor();
				this.canvas.resetHud();

				break;
			}

			case PLAYING_MOVING:
			{
				this.msgTick = 0;
				this.accel = 1;
				// Sprite 6 is used on the left of centre or at centre, sprite 7 on the right,
				// matching the choice made each tick in update.
				if (this.offset <= 0)
				{
					this.spriteIndex = 6;
				}
				else
				{
					this.spriteIndex = 7;
				}
				this.chooseDirection();
				
				this.canvas.actorFrame = this.canvas.actorFrameCount - 1;

				break;
			}

			case AWARDING:
			{
				// pc stays -1 in normal mode, so the alternate-mode comparisons below never
				// match there.
				int pc = -1;
				int pcTemp = this.laneA + this.laneB;

				this.spriteIndex = 5;

				if (!this.isAlternate)
				{
					pcTemp = this.laneA + this.laneB;
				}
				else
				{
					pc = Assets.scale(this.sequence.length, 1, 6, 1, 3);
				}

				// Normal mode picks lane by slider band: with sliderLength 100, laneA, laneB and
				// laneC are all 25, so sliderPos 30 gives lane 0, 60 gives lane 1 and 80 gives
				// lane 2. In alternate mode the scaled sequence length pc of 1, 2 or 3 picks lane
				// 0, 1 or 2, and any other pc leaves lane unchanged.
				if ((!this.isAlternate && (this.sliderPos > this.laneA && this.sliderPos < pcTemp)) ||
					(this.isAlternate && pc == 1))
				{
					this.lane = 0;
					this.accel = 1;
				}
				else if ((!this.isAlternate && (this.sliderPos >= pcTemp && this.sliderPos < pcTemp + this.laneC)) ||
						(this.isAlternate && pc == 2))
				{
					this.lane = 1;
					this.accel = 1;
				}
				else if (!this.isAlternate || (this.isAlternate && pc == 3))
				{
					this.lane = 2;
					this.accel = 1;
				}

				// The slider is emptied once the lane is chosen, so each award starts filling from
				// zero again.
				this.sliderPos = 0;
				this.sliderY = (this.hudY + this.sliderLength) - this.sliderPos;
 
				// At exactly the centre movingRight keeps its earlier value.
				if (this.lineX < this.centerLineX)
				{
					this.movingRight = true;
				}
				else if (this.lineX > this.centerLineX)
				{
					this.movingRight = false;
				}

				this.frameCounter = 0;
				this.swipeCount = 0;

				break;
			}

			case FALLING:
			{
				// Normal mode loses 100 points; addScore accepts the negative value and shows it
				// as a popup, and updateScoreText later clamps the total at 0.
				if (!this.isAlternate)
				{
					this.addScore(-100);
				}

				this.lane = 4;
				// Sprite 7 is chosen only when offset has reached +maxOffset; the negative edge
				// uses 6.
				if (this.offset >= this.maxOffset)
				{
					this.spriteIndex = 7;
				}
				else
				{
					this.spriteIndex = 6;
				}

				this.frameCounter = 0;

				this.canvas.playMusic(5);

				break;
			}

			case SHOWING_RESULTS:
			{
				this.panel = null;
				int pColor = 0x00034F58;

				if (!this.isAlternate)
				{
					// The label table differs by mode, and the entry is later chosen by
					// choiceIndex, which every path into this state leaves at 0 or above.
					this.labels = DataStore.getStrings(3);
				}
				else
				{
					this.labels = DataStore.getStrings(11);
				}

				// With a width of 240 the panel is 180 wide and starts at x 30, and its height is
				// three and a half font lines, centred vertically.
				this.panelW = (XMain.width * 3) / 4;
				this.panelX = (XMain.width - this.panelW) / 2;
				this.panelH = this.canvas.fontHeight * 7 / 2;
				this.panelY = (XMain.height - this.panelH) / 2;
				this.panel = new MessagePanel(this.panelX,
											  this.panelY,
											  this.panelW,
											  this.panelH,
											  false);
				String startupText = this.labels[this.choiceIndex];
				// The hint is appended after a "|" separator only on the first visit with outcome
				// 0, and hintShown blocks it from then on.
				if (this.choiceIndex == 0)
				{
					if (!this.canvas.bonusShown)
					{
						this.canvas.bonusShown = true;
						startupText += "|" + this.canvas.getText(4);
					}
				}
				this.panel.setText(startupText, 0, -1);
				this.panel.setColors(-1, pColor);

				int score = this.canvas.score;
				int sound;
				int images = 7;
				if (!this.isAlternate)
				{
					sound = 1;
				}
				else
				{
					sound = 5;
				}
				this.canvas.saveRecord(this.choiceTypes,
									   this.choiceWeights,
									   (byte)images,
									   score,
									   sound);

				break;
			}

			case GAME_OVER:
			{
				// The canvas is reset and resultCode set to -1 before the red-on-black panel, a
				// quarter of the screen high and centred, is built.
				this.canvas.openMenu();
				this.canvas.resultCode = -1;
				this.panel = null;
				this.panel = new MessagePanel(0,
											  (XMain.height - XMain.height / 4) / 2,
											  XMain.width,
											  XMain.height / 4,
											  false);
				this.panel.setColors(0x00000000, 0x00FF0000);

				break;
			}

			case RESOURCES_LOADING:
			{
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/** Exits the current state.
	 */
	public final void exitState()
	{
		// Only leaving RESOURCES_LOADING needs cleanup, flushing the canvas and marking it busy.
		switch (this.state)
		{
			case RESOURCES_LOADING:
			{
				this.canvas.resetHud();
				this.canvas.setReady(true);

				break;
			}

			default:
			{
				break;
			}
		}
	}

	/** Processes input for the current state.
	 */
	public final void handleInput()
	{
		// keyDown and keyRepeated record where keyCode came from, which the hold-acceleration
		// logic below relies on.
		int keyCode = 0;
		boolean keyDown = false;
		boolean keyRepeated = false;

		switch (this.state)
		{
			case RESOURCES_LOADING:
			{
				break;
			}

			case INTRO:
			{
				switch (this.canvas.inputPressed)
				{
					case XMain.INPUT_CANCEL:
					{
						this.canvas.exitToMenu();

						break;
					}
				}

				break;
			}

			case UNLOCKING:
			{
				break;
			}

			case PLAYING_MOVING:
			{
				// A fresh press takes precedence over a repeat, and a repeat over a release; with
				// no key event the state does nothing this frame.
				if (this.canvas.inputPressed != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputPressed;
					keyDown = true;
				}
				else if (this.canvas.inputRepeated != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputRepeated;
					keyRepeated = true;
				}
				else if (this.canvas.inputReleased != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputReleased;
				}
				else
				{
					break;
				}

				switch (keyCode)
				{
					case XMain.INPUT_OK:
					case XMain.INPUT_FIRE:
					{
						// Keys 1 and 7 start an award only in normal mode and only once the
						// slider has passed the first band laneA.
						if (!this.isAlternate && this.sliderPos > this.laneA)
						{
							this.changeState(GameScreen.AWARDING);
						}

						break;
					}

					case XMain.INPUT_CANCEL:
					{
						this.canvas.exitToMenu();

						break;
					}

					case XMain.INPUT_LEFT:
					case XMain.INPUT_RIGHT:
					{
						// In alternate mode keys 5 and 6 are ignored while the slider is full,
						// because those frames belong to typing the sequence.
						if (this.isAlternate)
						{
							if (this.sliderPos >= this.sliderLength)
							{
								break;
							}
						}

						// Only repeats grow holdCount; a press or release resets it. With
						// accelBase 20 a press gives stepAccel 0, then repeats give 20, 60, 120,
						// since each adds 20 times the new holdCount.
						if (keyDown == false && keyRepeated == true)
						{
							++this.holdCount;
						}
						else
						{
							this.holdCount = 0;
							this.stepAccel = 0;
						}

						this.stepAccel += this.accelBase * this.holdCount;

						// When speed sits on the opposite side of zero by less than stepAccel,
						// movingRight flips and swipeCount restarts, so the drift builds up again
						// from nothing.
						if (keyCode == XMain.INPUT_LEFT)
						{
							if (this.movingRight == false && this.speed >= 0 && this.speed < this.stepAccel)
							{
								this.swipeCount = 0;
								this.movingRight = true;
							}

							this.speed -= this.stepAccel;
						}
						else
						{
							if (this.movingRight == true && this.speed <= 0 && -this.speed < this.stepAccel)
							{
								this.swipeCount = 0;
								this.movingRight = false;
							}

							this.speed += this.stepAccel;
						}

						break;
					}

					case XMain.INPUT_NUM1:
					case XMain.INPUT_NUM3:
					case XMain.INPUT_NUM7:
					case XMain.INPUT_NUM9:
					{
						if (this.isAlternate)
						{
							if (this.sliderPos >= this.sliderLength)
							{
								// Matching reads inputPressed directly, so only fresh presses
								// count toward the sequence and held repeats are ignored.
								switch (this.canvas.inputPressed)
								{
									case XMain.INPUT_NUM1:
									case XMain.INPUT_NUM3:
									case XMain.INPUT_NUM7:
									case XMain.INPUT_NUM9:
									{
										int i = this.sequenceIndex;
										if (i < this.sequence.length)
										{
											// A key code minus 10 must equal the expected symbol;
											// for example key 13 matches symbol 3, which advances
											// sequenceIndex and shows the next symbol as the hint.
											if (this.sequence[i] == this.canvas.inputPressed - 10)
											{
												++i;
												this.sequenceIndex = i;
												if (i < this.sequence.length)
												{
													this.sequenceHint = this.sequence[i] + "";
													this.sequenceText = "";
													for (int j = 0; j < i; j++)
													{
														this.sequenceText += this.sequence[j];
													}

													TextUtil.getTextWidth(this.sequenceText, 26);
												}
												else
												{
													// Typing the last symbol correctly starts the award,
													// where the sequence length sets the lane and
													// multiplies the points.
													this.changeState(GameScreen.AWARDING);
												}
											}
											else
											{
												// Any wrong symbol ends the round through
												// FALLING.
												this.changeState(GameScreen.FALLING);
											}
										}

										break;
									}
								}
							}
						}

						break;
					}
				}

				break;
			}

			case AWARDING:
			{
				if (this.canvas.inputPressed != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputPressed;
					keyDown = true;
				}
				else if (this.canvas.inputRepeated != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputRepeated;
					keyRepeated = true;
				}
				else if (this.canvas.inputReleased != XMain.INPUT_NONE)
				{
					keyCode = this.canvas.inputReleased;
				}
				else
				{
					break;
				}

				switch (keyCode)
				{
					case XMain.INPUT_CANCEL:
					{
						this.canvas.exitToMenu();

						break;
					}

					case XMain.INPUT_LEFT:
					case XMain.INPUT_RIGHT:
					{
						// Same hold-acceleration and flip rules as in PLAYING_MOVING, applied
						// during an award so the marker can still be steered.
						if (keyDown == false && keyRepeated == true)
						{
							++this.holdCount;
						}
						else
						{
							this.holdCount = 0;
							this.stepAccel = 0;
						}

						this.stepAccel += this.accelBase * this.holdCount;

						if (keyCode == XMain.INPUT_LEFT)
						{
							if (this.movingRight == false && this.speed >= 0 && this.speed < this.stepAccel)
							{
								this.swipeCount = 0;
								this.movingRight = true;
							}

							this.speed -= this.stepAccel;
						}
						else
						{
							if (this.movingRight == true && this.speed <= 0 && -this.speed < this.stepAccel)
							{
								this.swipeCount = 0;
								this.movingRight = false;
							}

							this.speed += this.stepAccel;
						}

						break;
					}
				}

				break;
			}

			case FALLING:
			{
				switch (this.canvas.inputPressed)
				{
					case XMain.INPUT_CANCEL:
					{
						this.canvas.exitToMenu();

						break;
					}
				}

				break;
			}

			case SHOWING_RESULTS:
			{
				switch (this.canvas.inputPressed)
				{
					case XMain.INPUT_OK:
					case XMain.INPUT_FIRE:
					{
						this.changeState(GameScreen.GAME_OVER);

						break;
					}

					case XMain.INPUT_CANCEL:
					{
						this.canvas.exitToMenu();

						break;
					}
				}

				break;
			}

			case GAME_OVER:
			{
				switch (this.canvas.inputPressed)
				{
					case XMain.INPUT_OK:
					case XMain.INPUT_FIRE:
					{
						// Option 0 restarts the round; every other option is passed on to
						// confirmOption.
						if (this.canvas.menu.getSelected() == 0)
						{
							if (!XMain.productIsActivated())
							{
								XMain.showBuyPage();
								// Without activation the restart happens only when
								// XMain.playerCount is above zero after the buy page.
								if (XMain.playerCount > 0)
								{
									this.changeState(GameScreen.INTRO);
								}

								break;
							}

							this.changeState(GameScreen.INTRO);

							break;
						}

						this.canvas.exitToMenu();

						break;
					}

					case XMain.INPUT_CANCEL:
					{
						break;
					}

					case XMain.INPUT_UP:
					case XMain.INPUT_DOWN:
					{
						this.canvas.moveMenuSelection();

						break;
					}
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	/** Updates the current state.
	 */
	public final void update()
	{
		// totalTicks counts every update call in every state and is cleared only when INTRO
		// is entered.
		this.totalTicks++;
		switch (this.state)
		{
			case RESOURCES_LOADING:
			{
				// Loading runs once per instance; later visits to this state skip straight to
				// INTRO.
				if (this.initialized == false)
				{
					// Every sprite load happens between canvas.beginLoading and canvas.finishLoading.
					this.canvas.beginLoading();

					this.resources.clearUsed();
					this.resources.markUsed(4);
					this.resources.markUsed(5);
					this.resources.markUsed(6);
					this.resources.markUsed(7);
					this.resources.markUsed(25);
					this.resources.markUsed(26);
					this.resources.markUsed(27);
					this.resources.markUsed(28);
					this.resources.markUsedWithMap(29, Assets.swapColorsFrom, Assets.swapColorsTo);
					this.resources.markUsedWithMap(16, Assets.swapColorsFrom, Assets.swapColorsTo);
					this.resources.markUsed(38);
					this.resources.markUsed(13);
					this.resources.markUsed(9);
					this.resources.markUsed(18);
					this.resources.markUsed(35);
					this.resources.markUsed(32);
					this.resources.markUsed(33);
					this.resources.markUsed(15);
					this.resources.markUsed(31);
					this.resources.markUsed(40);
					// resources.markSpecialUsed(2) must precede canvas.loadResources and resources.refresh must
					// follow it, so prepare runs while that resource is open.
					this.resources.markSpecialUsed(2);
					this.canvas.loadResources();
					this.resources.refresh();

					int i = 0;

					this.canvas.finishLoading();

					// stageLengths holds one frame count per lane 0 to 5; stageRepeats holds the
					// award duration in frames for lanes 0 to 2.
					this.stageLengths = null;
					this.stageRepeats = null;
					this.stageLengths = new int[6];
					for (i = 0; i < this.stageLengths.length; i++)
					{
						this.stageLengths[i] = this.resources.getSpanLength(6, i);
					}
					this.stageRepeats = new int[3];
					for (i = 0; i < this.stageRepeats.length; i++)
					{
						this.stageRepeats[i] = this.resources.getSpanLength(5, i);
					}
					this.animLength = this.resources.getSpanLength(31, 0);

					this.trackLength = this.resources.getPartBounds(4, 1, 0)[2] - 16;
					this.rowHeight = this.resources.getPartBounds(4, 2, 0)[2];
					int p[] = this.resources.getPartBounds(28, 0, 0);
					this.padX = p[2];
					this.padY = p[3];
					this.panelPad = this.resources.getPartBounds(9, 8, 0)[2];
					this.sliderLength = this.resources.getPartBounds(4, 2, 1)[3];

					// Worked example with trackLength 100: gapWidth 20, segWidth 20, leftPad 20,
					// trackWidth 100; on a 240 wide screen trackLeft is 70, centerLineX 121 and
					// maxOffset 50.
					this.gapWidth = this.trackLength / 5;
					this.segWidth = (this.trackLength - this.gapWidth) / 4;
					this.leftPad = (this.trackLength - this.gapWidth - (this.segWidth * 2)) / 2;
					this.trackWidth = (this.leftPad * 2) + (this.segWidth * 2) + this.gapWidth;
					this.trackLeft = (XMain.width - this.trackWidth) / 2;
					this.centerLineX = this.trackLeft + (this.trackWidth / 2) + 1;
					this.accel = 1;
					this.accelBase = 20;
					this.maxOffset = this.trackWidth / 2;

					this.hudX = (6 * (XMain.width)) / 7;
					this.hudY = (2 * (XMain.height)) / 5;

					// The slider is split into three equal bands of a quarter each plus a
					// remainder laneRest; with sliderLength 102 the bands are 25 and laneRest is
					// 27, so thresholdE, D and C sit 27, 52 and 77 pixels below hudY.
					this.laneA = this.sliderLength / 4;
					this.laneB = this.laneA;
					this.laneC = this.laneA;
					this.laneRest = this.sliderLength - (this.laneA * 3);
					this.thresholdE = this.hudY + this.laneRest;
					this.thresholdD = this.thresholdE + this.laneC;
					this.thresholdC = this.thresholdD + this.laneB;

					this.symbolSets = this.resources.getShortGrid(2);

					this.popupActive = null;
					this.popupValue = null;
					this.popupX = null;
					this.popupVx = null;
					this.popupY = null;
					this.popupVy = null;
					this.popupAge = null;
					this.popupText = null;
					this.popupActive = new boolean[5];
					this.popupValue = new int[5];
					this.popupX = new int[5];
					this.popupVx = new int[5];
					this.popupY = new int[5];
					this.popupVy = new int[5];
					this.popupAge = new int[5];
					this.popupText = new String[5];

					this.initialized = true;

					this.canvas.createMusic(3);
					this.canvas.createMusic(4);
					this.canvas.createMusic(5);
					this.canvas.createMusic(8);
				}

				// Runs every time this state updates, so loading is immediately followed by the
				// title state.
				this.changeState(GameScreen.INTRO);

				break;
			}

			case INTRO:
			{
				// Nothing advances until introCounter reaches the random introTicks; after that
				// the canvas steps every tick until its progress passes stageLimit.
				this.introCounter++;
				if (this.introCounter >= this.introTicks)
				{
					this.canvas.advanceActor();
					if (this.canvas.actorFrame >= this.canvas.actorCueFrame + 1)
					{
						this.canvas.playMusic(3);
						this.changeState(GameScreen.PLAYING_MOVING);
						if (!this.isAlternate)
						{
							this.canvas.startCountdown(waitTime);
						}
					}
				}

				break;
			}

			case UNLOCKING:
			{
				this.canvas.updateMenu();
				this.movePopups();
				this.frameCounter++;

				// animFrame advances on every other tick, so an animLength of 8 takes about 14
				// ticks before the results panel opens.
				if (this.animFrame < this.animLength - 1)
				{
					if (this.tickCounter++ % 2 == 0)
					{
						this.animFrame++;
					}

					break;
				}

				this.changeState(GameScreen.SHOWING_RESULTS);

				break;
			}

			case PLAYING_MOVING:
			{
				this.msgTick++;

				this.canvas.advanceActor();
 
				// Timeout applies only to normal mode; the clamped score chooses the outcome, a
				// negative index goes straight to GAME_OVER, and outcome 0 plays UNLOCKING once
				// before the results while the hint is still unseen.
				if (!this.isAlternate && this.canvas.timeLeft <= 0)
				{
					this.updateScoreText();
					this.choiceIndex = Assets.findRank(this.choiceWeights, this.canvas.score);
					if (this.choiceIndex < 0)
					{
						this.changeState(GameScreen.GAME_OVER);

						break;
					}

					if (this.choiceIndex == 0)
					{
						if (!this.isAlternate)
						{
							if (this.canvas.bonusShown == false)
							{
								this.canvas.unlock(1);
								this.changeState(GameScreen.UNLOCKING);

								break;
							}
						}
					}
					this.changeState(GameScreen.SHOWING_RESULTS);

					break;
				}

				// Reaching either edge, offset at or beyond maxOffset in size, ends the round
				// before any motion is applied this tick.
				if (Math.abs(this.offset) >= this.maxOffset)
				{
					this.changeState(GameScreen.FALLING);

					break;
				}

				this.movePopups();

				if (!this.isAlternate)
				{
					this.canvas.updateCountdown();
				}
				this.chooseDirection();

				// Motion runs only on every other tick; the post-increment makes ticks 1, 3, 5 the
				// moving ones, counting from 0.
				if (this.tickCounter++ % 2 != 0)
				{
					int diff = 0;

					this.swipeCount += 1;
					if (this.movingRight)
					{
						// diff grows by accel each moving tick; with accel 1, prevSpeed 0 and
						// movingRight false, speeds go 1, 3, 6 and offsets, the average of new and
						// old speed, go 0, 2, 4. movingRight true drives offset negative.
						diff = -1 * this.accel * this.swipeCount;
					}
					else
					{
						diff = 1 * this.accel * this.swipeCount;
					}

					this.speed = this.prevSpeed + diff;
					this.offset = (this.speed + this.prevSpeed) / 2;
					// The clamp only fires in the direction of travel, keeping offset within plus
					// or minus maxOffset.
					if ((diff > 0 && this.offset > this.maxOffset) ||
						(diff < 0 && -this.offset > this.maxOffset))
					{
						this.offset = (diff > 0) ? this.maxOffset : -this.maxOffset;
					}
					// offset maps linearly onto the track: with the numbers above, offset 25 gives
					// 121 + 25*51/50 = 146, and offset 50 gives 172, which the next check clamps
					// to 170.
					this.lineX = this.centerLineX + (this.offset * ((this.trackWidth / 2) + 1)) / this.maxOffset;
					if (this.lineX < this.trackLeft)
					{
						this.lineX = this.trackLeft;
					}
					else if (this.lineX > this.trackLeft + this.trackWidth)
					{
						this.lineX = this.trackLeft + this.trackWidth;
					}

					int sliderAccel = 0;
					int absOffset = 0;
					// Slider change depends on distance from centre: with gapWidth 20 and segWidth
					// 20, 0 to 10 adds 2, 11 to 30 holds, and beyond 30 subtracts 5 and increments
					// drift, which selects the header frame.
					if ((absOffset = Math.abs(this.offset)) < this.maxOffset)
					{
						if (absOffset <= this.gapWidth / 2)
						{
							sliderAccel = 2;
							this.drift = 0;
						}
						else if (absOffset <= (this.gapWidth / 2) + this.segWidth)
						{
							sliderAccel = 0;
							this.drift = 0;
						}
						else
						{
							sliderAccel = -5;
							this.drift++;
						}

						// In alternate mode a full slider is frozen here until the next award
						// empties it.
						if (!this.isAlternate || (this.isAlternate && this.sliderPos < this.sliderLength))
						{
							this.sliderPos += sliderAccel;
							if (this.sliderPos < 0)
							{
								this.sliderPos = 0;
							}
							else if (this.sliderPos > this.sliderLength)
							{
								this.sliderPos = this.sliderLength;
							}

							if (this.isAlternate && this.sliderPos >= this.sliderLength)
							{
								// Build a new key sequence
								this.sequenceStr = "";
								this.sequenceHint = "";
								this.sequenceText = "";
								this.msgTick = 0;
								int i = 0;
								int j = 0;
								int length = this.symbolSets[0].length;

								this.sequence = null;

								// A length is used one run more than its own value before growing:
								// length 1 is built twice, length 2 three times, and so on up to
								// 6.
								if (this.sequenceRun > this.sequenceLength)
								{
									if (this.sequenceLength + 1 <= 6)
									{
										this.sequenceLength += 1;
									}
									this.sequenceRun = 0;
								}
								this.sequenceRun++;

								this.sequence = new short[this.sequenceLength];
								for (i = 0; i < this.sequenceLength; i++)
								{
									// Each symbol is drawn uniformly from symbolSets[0], and
									// sequenceStr collects their decimal text for measuring.
									j = this.canvas.random(0x0, length);
									this.sequence[i] = this.symbolSets[0][j];
									this.sequenceStr += this.sequence[i];
								}
								this.sequenceWidth = TextUtil.getTextWidth(this.sequenceStr, 26);

								// Position the sequence box
								int w = this.sequenceWidth + (this.padX * 2);
								int x = (XMain.width - w) / 2;
								int y = (XMain.height * 4) / 5;
								int h = DisplayUtil.getFontHeight(26) + (this.padY * 2);
								// The box sits at four fifths of the height unless it would come
								// within 5 pixels of the bottom: with height 320 and h 70, 256
								// becomes 245.
								if (y + h + 5 > XMain.height)
								{
									y = XMain.height - h - 5;
								}

								this.textY = y;
								this.textX = x;
								this.sequenceIndex = 0;
								this.sequenceHint = this.sequence[this.sequenceIndex] + "";
								this.sequenceDrawX = x + ((w - this.sequenceWidth) / 2);
							}
						}
					}
					this.sliderY = (this.hudY + this.sliderLength) - this.sliderPos;

					int lane = 0;

					// Lane 0 is exact centre, 1 the gap band, 2 the segment band, 3 further out;
					// lanes 4 and 5 are set only by the end-of-round states.
					if ((absOffset = Math.abs(this.offset)) < this.maxOffset)
					{
						lane = 0;
						if (absOffset == 0)
						{
							lane = 0;
						}
						else if (absOffset <= this.gapWidth / 2)
						{
							lane = 1;
						}
						else if (absOffset <= (this.gapWidth / 2) + this.segWidth)
						{
							lane = 2;
						}
						else
						{
							lane = 3;
						}
						if (this.offset <= 0)
						{
							this.spriteIndex = 6;
						}
						else
						{
							this.spriteIndex = 7;
						}

						// Changing lane restarts its animation; moving further right on the right
						// side advances the frame, wrapping at stageLengths for that lane, and
						// otherwise it steps back toward frame 0.
						if (this.lane != lane)
						{
							this.lane = lane;
							this.frameCounter = 0;
						}
						else if (this.prevOffset > 0 && this.prevOffset < this.offset)
						{
							this.frameCounter++;
							this.frameCounter %= this.stageLengths[this.lane];
						}
						else if (this.frameCounter - 1 >= 0)
						{
							this.frameCounter--;
						}
					}

					// These become the base for the next moving tick, which is why key presses
					// that change speed between ticks flip direction but do not carry into the new
					// speed.
					this.prevSpeed = this.speed;
					this.prevOffset = this.offset;

					// Faces update only when swipeCount is odd, so each pair of frames alternates
					// at half the motion rate.
					if (this.swipeCount % 2 != 0)
					{
						// Larger sliderY means a lower slider, so the bands run from least filled,
						// at or below thresholdC, up to the top band above thresholdE, each with
						// its own face sprite and streak counter.
						if (!this.isAlternate && this.sliderY >= this.thresholdC)
						{
							this.streakA++;
							this.streakB = 0;
							this.streakC = 0;
							this.streakD = 0;

							if (this.streakA % 2 == 0)
							{
								this.faceIndex = 1;
							}
							else
							{
								this.faceIndex = 0;
							}
							this.faceSprite = 3;
						}
						else if (!this.isAlternate && this.sliderY >= this.thresholdD)
						{
							this.streakA = 0;
							this.streakB++;
							this.streakC = 0;
							this.streakD = 0;
							
							if (this.streakB % 2 == 0)
							{
								this.faceIndex = 3;
							}
							else
							{
								this.faceIndex = 2;
							}
							this.faceSprite = 4;
						}
						else if (!this.isAlternate && this.sliderY >= this.thresholdE)
						{
							this.streakA = 0;
							this.streakB = 0;
							this.streakC++;
							this.streakD = 0;

							if (this.streakC % 2 == 0)
							{
								this.faceIndex = 5;
							}
							else
							{
								this.faceIndex = 4;
							}
							this.faceSprite = 5;
						}
						else if (!this.isAlternate && this.sliderY >= 0)
						{
							this.streakA = 0;
							this.streakB = 0;
							this.streakC = 0;
							this.streakD++;

							if (this.streakD % 2 == 0)
							{
								this.faceIndex = 7;
							}
							else
							{
								this.faceIndex = 6;
							}
							this.faceSprite = 6;
						}
						else if (this.isAlternate && this.sliderPos >= this.sliderLength)
						{
							this.streakA = 0;
							this.streakB = 0;
							this.streakC = 0;
							this.streakD++;
							this.faceSprite = 6;

							if (this.streakD % 2 == 0)
							{
								this.faceIndex = 7;
							}
							else
							{
								this.faceIndex = 6;
							}
						}
						else if (this.isAlternate && this.sliderPos < this.sliderLength)
						{
							this.faceSprite = 3;
							this.faceIndex = 0;
						}
					}
				}

				break;
			}

			case AWARDING:
			{
				this.frameCounter++;

				// An award still ends the round if the marker reaches an edge during it.
				if (Math.abs(this.offset) >= this.maxOffset)
				{
					this.changeState(GameScreen.FALLING);

					break;
				}
				else if (this.frameCounter > this.stageRepeats[this.lane] - 1)
				{
					// points grows with closeness to centre, maxOffset minus the distance, mapped
					// onto 5 to 15, 15 to 30 or 20 to 60 by lane; alternate-mode awards are then
					// multiplied by sequence length, tripled for three symbols.
					int points = 0;
					if (this.lane == 0)
					{
						points = Assets.scale(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 5, 15);
					}
					else if (this.lane == 1)
					{
						points = Assets.scale(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 15, 30);
					}
					else if (this.lane == 2)
					{
						points = Assets.scale(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 20, 60);
					}
					if (this.isAlternate)
					{
						points *= this.sequence.length;
					}

					this.addScore(points);

					this.changeState(GameScreen.PLAYING_MOVING);

					// Only the top lane plays the extra sound after the award.
					if (this.lane == 2)
					{
						this.canvas.playMusic(4);
					}

					break;
				}
				else
				{
					this.movePopups();

					if (!this.isAlternate)
					{
						this.canvas.updateCountdown();
					}
					this.chooseDirection();

					// Same motion step as PLAYING_MOVING without the lineX clamp, slider, lane and
					// face updates.
					if (this.tickCounter++ % 2 != 0)
					{
						int diff = 0;

						this.swipeCount++;
						if (this.movingRight)
						{
							diff = -1 * this.accel * this.swipeCount;
						}
						else
						{
							diff = 1 * this.accel * this.swipeCount;
						}

						this.speed = this.prevSpeed + diff;
						this.offset = (this.speed + this.prevSpeed) / 2;
						if ((diff > 0 && this.offset > this.maxOffset) ||
							(diff < 0 && -this.offset > this.maxOffset))
						{
							this.offset = (diff > 0) ? this.maxOffset : -this.maxOffset;
						}
						this.lineX = this.centerLineX + (this.offset * ((this.trackWidth / 2) + 1)) / this.maxOffset;

						this.prevSpeed = this.speed;
						this.prevOffset = this.offset;
					}

					break;
				}
			}

			case FALLING:
			{
				this.movePopups();

				// When the lane 4 animation reaches its last frame the outcome is chosen, and lane
				// 5 with a reset counter marks that the end sequence has begun.
				if (this.frameCounter == this.stageLengths[this.lane] - 1)
				{
					this.updateScoreText();
					this.choiceIndex = Assets.findRank(this.choiceWeights, this.canvas.score);
					this.lane = 5;
					this.frameCounter = 0;

					if (this.choiceIndex >= 0)
					{
						if (this.choiceIndex == 0)
						{
							if (!this.isAlternate)
							{
								if (this.canvas.bonusShown == false)
								{
									this.canvas.unlock(1);
									this.changeState(GameScreen.UNLOCKING);

									break;
								}
							}
						}
						this.changeState(GameScreen.SHOWING_RESULTS);
					}
					else
					{
						this.changeState(GameScreen.GAME_OVER);
					}
				}

				// This also runs right after the outcome, so frameCounter is 1 on the first tick
				// of lane 5.
				this.frameCounter++;
				if (this.frameCounter == 6)
				{
					this.canvas.playMusic(8);
				}

				break;
			}

			case SHOWING_RESULTS:
			{
				this.canvas.updateMenu(); 
				this.panel.update();

				// The counter keeps running only after the lane 5 end sequence has started.
				if (this.lane == 5)
				{
					this.frameCounter++;
				}

				break;
			}

			case GAME_OVER:
			{
				if (this.lane == 5)
				{
					frameCounter++;
				}

				this.canvas.updateMenu();

				this.movePopups();

				break;
			}

			default:
			{
				break;
			}
		}
	}
	/** Renders the current state.
	 */
	public final void render(Graphics g)
	{
		// render switches on renderState, which changeState sets to -2 during a transition so the
		// default branch draws nothing while states are swapped.
		switch (this.renderState)
		{
			case RESOURCES_LOADING:
			{
				break;
			}

			case INTRO:
			{
				this.drawBackdrop(g);
				if (!this.isAlternate)
				{
					this.canvas.drawTimer(g);
				}
				this.drawHeader(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.canvas.drawActor(g);
				this.canvas.drawSoftKeys(g, -1, 0, 2, 0);

				break;
			}

			case PLAYING_MOVING:
			{
				this.drawBackdrop(g);
				if (!this.isAlternate)
				{
					this.canvas.drawTimer(g);
				}
				this.drawHeader(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();
				// The top overlay is drawn only during the first ticks after a restart, since
				// tickCounter is cleared only on entering INTRO.
				if (this.tickCounter <= 10)
				{
					this.canvas.drawActor(g);
				}
				if (this.isAlternate && this.sliderPos >= this.sliderLength)
				{
					this.drawCombo(g);
				}
				this.canvas.drawSoftKeys(g, -1, 0, 2, 0);

				break;
			}

			case AWARDING:
			{
				this.drawBackdrop(g);
				if (!this.isAlternate)
				{
					this.canvas.drawTimer(g);
				}
				this.drawHeader(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();
				this.canvas.drawSoftKeys(g, -1, 0, 2, 0);

				break;
			}

			case FALLING:
			{
				this.drawBackdrop(g);
				if (!this.isAlternate)
				{
					this.canvas.drawTimer(g);
				}
				this.drawHeader(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();
				this.canvas.drawSoftKeys(g, -1, 0, 2, 0);

				break;
			}

			case SHOWING_RESULTS:
			{
				this.drawBackdrop(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();

				this.canvas.drawScorePanel(g, false);

				// Box around the message panel
				this.canvas.drawBox(g, this.panelX - this.panelPad,
								   this.panelY - this.panelPad,
								   this.panelW + (this.panelPad << 1),
								   this.panelH + (this.panelPad << 1),
								   9,
								   false);

				this.panel.paint(g, 3);

				this.canvas.drawSoftKeys(g, 0, 0, 2, 0);

				break;
			}

			case GAME_OVER:
			{
				this.drawBackdrop(g);

				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();

				this.canvas.drawScorePanel(g, true);

				if (this.isAlternate && this.sliderPos >= this.sliderLength)
				{
					this.drawCombo(g);
				}

				break;
			}

			case UNLOCKING:
			{
				this.drawBackdrop(g);
				this.canvas.drawScorePanel(g, false);
				this.drawHeader(g);
				this.drawPlayers(g);
				this.drawCursor(g);
				this.drawPopups();
				this.canvas.drawSoftKeys(g, -1, 0, 2, 0);
				this.resources.draw(g, 35, 0, 0, (XMain.width / 2), (XMain.height / 2));
				this.resources.draw(g, 31, 0, animFrame, (XMain.width / 2), (XMain.height / 2));

				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Order matters: exit the old state, collect garbage, then set and enter the new one, and
	 * publish renderState last so render never sees a half-built state.
	 */
	private void changeState(int newState)
	{
		this.renderState = -2;

		exitState();
		Runtime.getRuntime().gc();

		this.state = newState;

		enterState();

		this.renderState = newState;
	}

	/**
	 * Leaves the direction alone while a key is held, and while both the current and the previous
	 * speed are nonzero.
	 */
	private void chooseDirection()
	{
		if (this.holdCount > 0)
		{
			return;
		}

		if (this.prevSpeed != 0 && this.speed != 0)
		{
			return;
		}

		if (this.lineX < this.centerLineX)
		{
			if (this.speed < 0)
			{
				this.movingRight = true;
			}
			else if (this.speed > 0)
			{
				this.movingRight = false;
			}
		}
		else if (this.lineX > this.centerLineX)
		{
			if (this.speed > 0)
			{
				this.movingRight = true;
			}
			else if (this.speed < 0)
			{
				this.movingRight = false;
			}
		}
		else
		{
			this.movingRight = (this.canvas.random(0, 100) < 50);
		}

		// This final step overrides the speed-based choice above: off centre the drift always
		// pushes further from centre, and at centre the side is random and swipeCount restarts.
		if (this.lineX == this.centerLineX)
		{
			this.movingRight = (this.canvas.random(0, 100) < 50);
			this.swipeCount = 0;
		}
		else
		{
			this.movingRight = (this.lineX < this.centerLineX);
		}
	}

	/**
	 * Draws the sequence box at textX plus 20 and the next expected symbol.
	 */
	private void drawCombo(Graphics g)
	{
		this.canvas.drawLabel(g, this.textX + 20, this.textY);

		// The next key of the sequence blinks
		if (this.msgTick % 2 == 0)
		{
			TextUtil.drawText(this.sequenceHint, this.sequenceDrawX, this.textY - 6, 6, 26);
		}
	}

	/**
	 * Clamps a negative total to 0 so pickIndex and the displayed text never see a score below
	 * zero.
	 */
	private void updateScoreText()
	{
		if (this.canvas.score < 0)
		{
			this.canvas.score = 0;
		}
		this.canvas.scoreText = this.canvas.score + "";
	}

	private void drawHeader(Graphics g)
	{
		this.resources.draw(g, 4, 1, 0, XMain.width / 2, XMain.height / 4);
		this.resources.draw(g, 4, 7, this.drift, this.lineX, XMain.height / 4);
	}

	private void drawPlayers(Graphics g)
	{
		this.resources.draw(g, 4, 2, 0, this.hudX, this.hudY);
		this.resources.draw(g, 4, 2, 1, this.hudX, this.hudY);
		this.resources.draw(g, 4, 2, 2, this.hudX, this.hudY + this.sliderLength);
		this.canvas.drawColumn(g, this.hudX, this.sliderY, this.sliderPos, 0, 0, 4, this.faceSprite);
		this.resources.draw(g, 4, 8, this.faceIndex, this.faceX, this.sliderY);
	}

	private void drawCursor(Graphics g)
	{
		this.resources.draw(g, this.spriteIndex, this.lane, this.frameCounter, this.centerX, this.centerY);
	}

	private void drawBackdrop(Graphics g)
	{
		Assets.fillScreen(g, 0x00);
		this.resources.draw(g, 4, 0, 0, 0, 0);
	}

	/**
	 * Records the change as a popup in a ring of 5 slots, overwriting the oldest when all are in
	 * use.
	 */
	private void addScore(int points)
	{
		// An overflowing award pins the score at 999 and shows no popup: 990 plus 20 gives 999.
		if (this.canvas.score + points > 999)
		{
			this.canvas.score = 999;

			return;
		}

		this.popupValue[this.popupIndex] = points;

		this.canvas.score += this.popupValue[this.popupIndex];
		this.popupText[this.popupIndex] = this.popupValue[this.popupIndex] + "";
		this.popupActive[this.popupIndex] = true;
		this.popupX[this.popupIndex] = XMain.width / 2;
		this.popupY[this.popupIndex] = XMain.height / 2;
		// Each popup starts at screen centre with a random step, applied on every movePopups call.
		this.popupVx[this.popupIndex] = this.canvas.random(-8, 4);
		this.popupVy[this.popupIndex] = this.canvas.random(-10, 5);
		this.popupAge[this.popupIndex] = 0;

		this.popupIndex++;
		this.popupIndex %= 5;
	}

	private void drawPopups()
	{
		for (int i = 0; i < 5; i++)
		{
			if (this.popupActive[i])
			{
				StartupScreen.drawScore(2, this.popupText[i], this.popupX[i], this.popupY[i]);
			}
		}
	}

	/**
	 * A popup moves on ten calls and is hidden on the eleventh, when its age passes 10.
	 */
	private void movePopups()
	{
		for (int i = 0; i < 5; i++)
		{
			if (this.popupActive[i])
			{
				this.popupAge[i]++;
				if (this.popupAge[i] > 10)
				{
					this.popupActive[i] = false;
				}
				else
				{
					this.popupX[i] += this.popupVx[i];
					this.popupY[i] += this.popupVy[i];
				}
			}
		}
	}

	public final int getState()
	{
		return this.state;
	}

	/**
	 * Values 6 and anything else fall to the default branches, which do nothing.
	 */
	private static final int INTRO = 0x0;
	private static final int PLAYING_MOVING = 0x1;
	private static final int AWARDING = 0x2;
	private static final int FALLING = 0x3;
	private static final int SHOWING_RESULTS = 0x4;
	private static final int GAME_OVER = 0x5;
	private static final int UNLOCKING = 0x7;
	private static final int RESOURCES_LOADING = 0x8;

	private boolean isAlternate;

	private int state = RESOURCES_LOADING;
	/**
	 * renderState trails state; it differs only during changeState.
	 */
	private int renderState = this.state;
	
	private Assets canvas; 
	private DataStore resources;
	private boolean initialized;

	private int spriteIndex;
	/**
	 * Row of the drawn animation: 0 to 3 by distance from centre, 4 while falling, 5 after the
	 * outcome.
	 */
	private int lane;
	private int frameCounter;
	private int tickCounter;
	
	private int centerX;
	private int centerY;
	private int trackLength;
	private int leftPad;
	private int segWidth;
	private int gapWidth;
	private int trackWidth;
	private int centerLineX;
	private int lineX;
	/**
	 * Signed marker displacement, kept within plus or minus maxOffset; negative values are left of
	 * centreLineX.
	 */
	private int offset;
	private int prevOffset;
	private int prevSpeed;
	private int speed;
	private int accel;
	private int trackLeft;
	private int maxOffset;
	
	private int hudX;
	private int hudY;
	private int laneA;
	private int laneB;
	private int laneC;
	private int laneRest;
	private int thresholdC;
	private int thresholdD;
	private int thresholdE;

	private int rowHeight;
	private int stepAccel;
	private int accelBase;
	private int sliderLength;
	/**
	 * Slider fill, clamped to 0 through sliderLength during play.
	 */
	private int sliderPos;
	private int drift;

	private int popupIndex;

	private int totalTicks;
	private int introTicks;
	private int introCounter;

	private int faceIndex;
	private int faceSprite;

	private int padX;
	private int padY;
	private int sequenceIndex;
	private int choiceIndex;
	private int animFrame;
	private int animLength;
	private int sequenceLength;
	private int sequenceRun;
	private int textY;
	private int textX;

	private long waitTime;

	/**
	 * Parallel arrays of five popups, indexed together and filled in turn by popupIndex.
	 */
	private boolean[] popupActive;
	private int[] popupValue;
	private int[] popupX;
	private int[] popupVx;
	private int[] popupY;
	private int[] popupVy;
	private int[] popupAge;

	private int[] stageRepeats;
	private int[] stageLengths;

	private int[] choiceWeights;
	private byte[] choiceTypes;

	private String[] popupText; 
	/**
	 * Symbols to type in alternate mode; sequenceIndex marks the next expected one.
	 */
	private short[] sequence;

	private short[][] symbolSets;

	/**
	 * True makes the drift push offset negative on each moving tick.
	 */
	private boolean movingRight;
	private int swipeCount;
	private int holdCount;
	private int streakA;
	private int streakB;
	private int streakC;
	private int streakD;

	private int faceX;
	private int sliderY;
	private int sequenceDrawX;
	private int msgTick;
	private int sequenceWidth;

	private String sequenceText,
				   sequenceHint,
				   sequenceStr;

	private int panelW;
	private int panelX;
	private int panelH;
	private int panelY;
	private int panelPad;
	private String[] labels;
	private MessagePanel panel;
}
