/*
 * Runs one jump-and-balance round as a state machine, driven from outside through update,
 * handleInput and paint, with changeState running exit and enter around every switch. State 11
 * loads sprites and measures the scene once; play then moves through an intro (0), a run-up (1),
 * takeoff (2), a fall with a timing dial (3), launch (4), balancing a slider on a bar (5), landing
 * (6), and result, fade and menu screens (7, 10, 8). The player, camera, scenery and dial share
 * position fields in world pixels, and drawing subtracts cameraX and cameraY. Scores go to
 * engine.score, each gain showing a rising popup from a five-slot ring. isAlternate switches the
 * dial to a random-target variant with its own tables, messages and record slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2
{
  /**
   * Selects the random-target dial variant, and also the score tables loaded in state 0, the
   * message set and the record slot used in state 7.
   */
  private boolean isAlternate;
  /**
   * Starts at 11 so that the first update runs the one-time loading block before any play state is
   * entered.
   */
  private int state = 11;
  /**
   * paint switches on this rather than on state; changeState holds it at -2 during a switch, so a
   * paint in between draws nothing.
   */
  private int prevState = state;
  private Assets engine;
  private DataStore sprites;
  /**
   * Colour lists passed, together with paletteSecondary, to markUsedWithMap for sprites 10, 11 and
   * 12 during loading.
   */
  private static final int[] palettePrimary   = { 2797555, 1154018, 33477, 158367,  22404 };
  private static final int[] paletteSecondary = { 8242293, 7066212, 4949048, 3893809, 2709800 };
  private boolean finished;
  private boolean loaded;

  private int floorX;
  private int floorStartY;
  private int floorY;
  private int floorWidth;
  private int wallX;
  private int wallStartY;
  private int wallY;
  private int wallHeight;
  /**
   * Lowest y the wall column may rise to during the fall; layoutScene sets it so that whole wall
   * tiles plus the end piece reach worldHeight.
   */
  private int wallMinY;
  private int playerStartX;
  private int playerStartY;
  private int worldWidth;
  private int worldHeight;
  /**
   * Depth at which the fall in state 3 may end; layoutScene recomputes it, and the alternate
   * variant pushes it deeper on each hit.
   */
  private int fallLimitY;
  private int horizonY;
  private int landingOffset;
  private int landingY;
  private int tilesX;
  private int tilesEndX;
  private int tilesY;
  private int tilesWidth;
  private int takeoffStartX;
  private int takeoffEndX;
  private int glideMaxX;
  private int diveMaxX;
  private int cliffX;
  private int cliffStartY;
  private int cliffY;
  private int cliffHeight;
  private int cliffMaxY;
  private int topX;
  private int minCameraY;
  private int topHeight;
  private int shoreX;
  private int shoreY;
  private int shoreHeight;
  private int waterX;
  private int waterY;
  private int waterRowHeight;
  private int waterDepth;
  private int seabedX;
  private int seabedY;
  private int seabedHeight;
  private int waterStep;
  private int poleX;
  private int poleStartY;
  private int poleY;
  private int poleLength;
  private int poleSegment;
  private int dialX;
  private int dialY;
  private int dialRadius;
  private int dialWidth;
  private int needleX;
  private int needleY;
  private int poleGap;
  private int trackWidth;
  private int barWidth;
  /**
   * Upper bound for barWidth; setPose caps growth at this value.
   */
  private int barMaxWidth;
  private int outerZone;
  private int middleZone;
  private int centerZone;
  /**
   * Growth that setPose picks for the zone just pressed; it is added to barWidth and zeroed within
   * the same call.
   */
  private int pendingGrowth;
  private int growth1;
  private int growth2;
  private int growth3;
  private int growth4;
  private int growth5;
  private int barX;
  private int barY;
  private int floorShift;
  private int cliffShift;
  private int playerX;
  private int playerY;
  private int cameraX;
  private int cameraY;
  private int cameraVelX;
  private int cameraVelY;
  private int playerSprite;
  private int playerAnim;
  private int frameCounter;
  private int slowFrameTicks;
  /**
   * Advances on every second tick and animates the seabed rows.
   */
  private int slowFrame;
  private int animFrame;
  private int introFrames;
  private int introTimer;
  private int popupIndex;
  private int tickCount;
  private int introDelay;
  private int flagFrame;
  private int flagX;
  private int flagY;
  private int goalFlagX;
  private int goalFlagY;
  private int resultIndex;
  private int fadeTicks;
  private int fadeFrame;
  private int fadeFrames;
  /**
   * Five-slot popup ring indexed by popupIndex; all popup arrays are allocated in the loading
   * state and must exist before enter(0) resets them.
   */
  private boolean[] popupActive;
  /**
   * Fixed-point tables scaled by 10000 and indexed by the dial position animFrame; they give the
   * needle's offset from the dial centre.
   */
  private short[] sineTable;
  private short[] cosineTable;
  /**
   * Points per press, indexed by needleStep - 2 after setPose has set the step for the zone hit.
   */
  private short[] pointsTable;
  private int[] popupValue;
  private int[] popupX;
  private int[] popupDx;
  private int[] popupY;
  private int[] popupDy;
  private int[] popupAge;
  private int[] scoreThresholds;
  private String[] popupText;
  private byte[] scoreData;
  private boolean inTakeoffZone;
  private int runTicks;
  private int runSpeed;
  private int jumpPower;
  private int runFrames;
  private int jumpFrames;
  private int verticalSpeed;
  private int needleStep;
  /**
   * Set by a dial press and cleared once the needle has passed the mark twice more; together with
   * passes it allows only one press per lap.
   */
  private boolean pressed;
  private boolean matched;
  private boolean missed;
  private boolean missHandled;
  /**
   * Number of dial positions, read from animation 3 of sprite 10; animFrame wraps modulo this
   * value during the fall.
   */
  private int dialSteps;
  private int matchCountdown;
  private int passMark;
  private int passes;
  private int tierHits1;
  private int tierHits2;
  private int tierHits3;
  private int tierHits4;
  private int tierHits5;
  private int phaseCounter;
  private int needleFrame;
  private int zoneFrame;
  private int matchedFrame;
  private int pressedZone;
  private int blinkCounter;
  /**
   * Holds first a dial position drawn at random and then the zone frame of that position;
   * targetStart and targetEnd give the accepted position range.
   */
  private int targetZone;
  private int targetStart;
  private int targetEnd;
  private int launchFrames;
  private boolean leaningRight;
  private int leftPoseCount;
  private int rightPoseCount;
  private int trackLeft;
  private int sliderX;
  private int lastOffset;
  /**
   * Raw balance offset: negative values put the slider left of trackCenter, positive values put it
   * right.
   */
  private int offset;
  private int leanAccel;
  private int smoothOffset;
  private int maxOffset;
  private int trackCenter;
  private int balanceTimer;
  private int leanTicks;
  private int push;
  /**
   * Amount push grows by on each key repeat; it is set from the dial tier hit most often and is
   * larger for the outer tiers.
   */
  private int pushStep;
  private int repeatCount;
  private int panelWidth;
  private int panelX;
  private int panelHeight;
  private int panelY;
  private int borderSize;
  private MessagePanel scorePanel;
  private String[] messages;
  private int landingFrames;
  private MessagePanel panelMessage;

  /**
   * Stores the collaborators only; all sizing waits for the loading state because it needs sprite
   * frame data.
   */
  public GameScreen2(Assets engine, DataStore dataStore, boolean isAlternate)
  {
    this.isAlternate = isAlternate;
    this.engine = engine;
    sprites = dataStore;
    loaded = false;
  }

  /**
   * Prepares the fields of the state that changeState has just set; no case here changes state
   * itself.
   */
  public final void enter()
  {
    switch (state)
    {
    case 0:
      // Lays out a fresh scene at the default depth, because an alternate round may have moved
      // fallLimitY.
      layoutScene(375);
      floorY = floorStartY;
      wallY = wallStartY;
      poleY = poleStartY;
      cliffY = cliffStartY;
      barWidth = centerZone;
      finished = false;
      playerSprite = 10;
      playerAnim = 0;
      animFrame = 0;
      fadeFrame = 0;
      cameraX = 0;
      cameraY = 0;
      cameraVelX = 0;
      cameraVelY = 0;
      playerX = playerStartX;
      playerY = playerStartY;
      introTimer = 0;
      frameCounter = 0;
      slowFrameTicks = 0;
      slowFrame = 0;
      fadeTicks = 0;
      flagFrame = 0;
      flagX = playerX;
      // Places the run flag one seventh of the way from the player down to the screen bottom; the
      // goal flag uses the same height.
      flagY = playerY + (XMain.height - playerY) / 7;
      goalFlagX = takeoffEndX;
      goalFlagY = flagY;
      cliffShift = 2;
      floorShift = 2;
      resultIndex = -1;
      popupIndex = 0;
      engine.score = 0;
      engine.scoreText = "";
      for (int i = 0; i < 5; i++)
      {
        popupActive[i] = false;
        popupValue[i] = 0;
        popupX[i] = (XMain.width / 2);
        popupDx[i] = 0;
        popupY[i] = (XMain.height / 4);
        popupDy[i] = 0;
        popupAge[i] = 0;
        popupText[i] = "";
      }
      tickCount = 0;
      // Random extra delay added to the five-tick wait before the intro actor starts to move.
      introDelay = engine.random(0, 5);
      scoreThresholds = null;
      scoreData = null;
      // Score thresholds and stored record bytes come from slot 3 or 7, the same slot recordScore
      // writes to in state 7.
      if (!isAlternate)
      {
        scoreThresholds = engine.loadRecordScores(3);
        scoreData = engine.loadRecordData(3);
      }
      else
      {
        scoreThresholds = engine.loadRecordScores(7);
        scoreData = engine.loadRecordData(7);
      }
      // Sets up the intro actor to slide from half a screen past the left edge to the top centre;
      // the music cue fires when it reaches frame 4.
      engine.initActor(29, 0, -1, -1);
      engine.actorX = XMain.width / 2;
      engine.actorY = (XMain.height / 8);
      engine.actorStartX = (-XMain.width / 2);
      engine.actorStartY = (XMain.height / 8);
      engine.actorDone = false;
      engine.startActor();
      engine.actorCueFrame = 4;
      engine.resetHud();
      break;
    case 1:
      inTakeoffZone = false;
      playerAnim = 1;
      animFrame = 0;
      runSpeed = 20;
      jumpPower = 0;
      runFrames = 0;
      // Sets the intro actor to its last frame; paint keeps drawing it for the first ten run
      // frames.
      engine.actorFrame = engine.actorFrameCount - 1;
      runTicks = 0;
      break;
    case 2:
      playerAnim = 2;
      animFrame = -1;
      // If the jump came from running past the takeoff window, the flag returns to frame 0.
      if (playerX > takeoffEndX + runSpeed - 1)
        flagFrame = 0;
      // The upward launch speed comes from jump power through Assets.scale; update then
      // subtracts 2 from it every frame.
      verticalSpeed = Assets.scale(jumpPower, 1, 5, 16, 25);
      // Spreads the remaining distance to glideMaxX over the jump animation, never below 8 per
      // frame; for example, 300 pixels over 15 frames gives 20.
      runSpeed = (glideMaxX - playerX) / jumpFrames;
      if (runSpeed < 8)
        runSpeed = 8;
      // The dial and the bar start off the left edge and slide in during state 2.
      dialX = cameraX - dialWidth;
      barX = -barWidth;
      break;
    case 3:
      missHandled = false;
      pressed = false;
      matched = false;
      missed = false;
      tierHits1 = 0;
      tierHits2 = 0;
      tierHits3 = 0;
      tierHits4 = 0;
      tierHits5 = 0;
      phaseCounter = 0;
      blinkCounter = 0;
      cliffShift = 1;
      floorShift = 3;
      matchCountdown = 1;
      zoneFrame = 5;
      needleFrame = 5;
      playerAnim = 3;
      animFrame = 0;
      needleStep = 6;
      passMark = 12;
      passes = 1;
      // The dial sits three quarters of its width right of the camera's left edge and is centred
      // vertically on screen.
      dialX = cameraX + dialWidth * 3 / 4;
      dialY = cameraY + XMain.height / 2;
      barX = XMain.width / 2;
      needleX = dialX + dialRadius * cosineTable[animFrame] / 10000;
      needleY = dialY + dialRadius * sineTable[animFrame] / 10000;
      // Applies the first fall step at once, with the same gravity, speed floor and limits as the
      // state 3 update.
      verticalSpeed -= 2;
      if (playerX < diveMaxX)
      {
        runSpeed -= 1;
        if (runSpeed < 8)
          runSpeed = 8;
        playerX += runSpeed;
        if (playerX > diveMaxX)
          playerX = diveMaxX;
      }
      if (verticalSpeed < -18)
        verticalSpeed = -18;
      playerY -= verticalSpeed;
      pressedZone = -1;
      // The alternate variant starts with the smallest needle step and a random target zone;
      // zoneFrame copies the target so it shows at once.
      if (isAlternate)
      {
        needleStep = 2;
        setPose(animFrame, true, false);
        zoneFrame = targetZone;
      }
      break;
    case 4:
      playerAnim = 14;
      animFrame = 0;
      break;
    case 5:
      trackWidth = barWidth;
      trackLeft = (XMain.width - trackWidth) / 2;
      trackCenter = trackLeft + trackWidth / 2;
      // Finds the tier hit most often during the dial phase; strict comparisons let the earlier
      // tier win ties, mapping tier 1 to bestTier 6 down to tier 5 as 2.
      int bestHits = tierHits1;
      int bestTier = 6;
      if (bestHits < tierHits2)
      {
        bestHits = tierHits2;
        bestTier = 5;
      }
      if (bestHits < tierHits3)
      {
        bestHits = tierHits3;
        bestTier = 4;
      }
      if (bestHits < tierHits4)
      {
        bestHits = tierHits4;
        bestTier = 3;
      }
      if (bestHits < tierHits5)
      {
        bestTier = 2;
      }
      leanAccel = 1;
      // pushStep is bestTier + 1, so hitting mostly tier 1 gives 7 and hitting mostly tier 5 gives
      // 3.
      pushStep = bestTier + 1;
      // A maxOffset of half the bar lets the slider reach either end at full offset.
      maxOffset = barWidth / 2;
      lastOffset = 0;
      offset = 0;
      smoothOffset = 0;
      leanTicks = 0;
      repeatCount = 0;
      push = 0;
      // The starting drift direction is random, and the sprite choice follows it.
      leaningRight = engine.random(0, 100) <= 50;
      playerSprite = leaningRight ? 12 : 11;
      playerAnim = 0;
      animFrame = 0;
      balanceTimer = 0;
      verticalSpeed = 18;
      break;
    case 6:
      playerSprite = 10;
      // Picks the landing animation by the slider's distance from centre (9 to 13 on the right, 4
      // to 8 on the left) and picks the music by whether it lies within a quarter track of centre.
      if (sliderX >= trackCenter)
      {
        playerAnim = Assets.scale(sliderX - trackCenter, 0, barMaxWidth / 2, 9, 13);
        if (sliderX < trackCenter + trackWidth / 4)
          engine.playMusic(6);
        else
          engine.playMusic(7);
      }
      else
      {
        playerAnim = Assets.scale(trackCenter - sliderX, 0, barMaxWidth / 2, 4, 8);
        if (sliderX > trackCenter - trackWidth / 4)
          engine.playMusic(6);
        else
          engine.playMusic(7);
      }
      animFrame = 0;
      break;
    case 7:
      panelMessage = null;
      scorePanel = null;
      if (!isAlternate)
        messages = DataStore.getStrings(3);
      else
        messages = DataStore.getStrings(11);
      panelWidth = XMain.width * 3 / 4;
      panelX = (XMain.width - panelWidth) / 2;
      panelHeight = engine.fontHeight * 7 / 2;
      panelY = (XMain.height - panelHeight) / 2;
      panelMessage = new MessagePanel(panelX, panelY, panelWidth, panelHeight, false);
      panelMessage.setColors(-1, 216920);
      // State 6 sets resultIndex before entering state 7, so it is 0 or above here.
      String text = messages[resultIndex];
      // The extra text is added only the first time rank 0 is shown; engine.bonusShown tracks
      // this.
      if ((resultIndex == 0) && (!engine.bonusShown))
      {
        engine.bonusShown = true;
        text = text + "|" + engine.getText(4);
      }
      panelMessage.setText(text, 0, -1);
      int recordSlot;
      if (!isAlternate)
        recordSlot = 3;
      else
        recordSlot = 7;
      // Stores the score in the same slot the threshold table came from in state 0.
      engine.saveRecord(scoreData, scoreThresholds, (byte) 7, engine.score, recordSlot);
      int scoreLeft = XMain.width / 10;
      int scoreWidth = XMain.width - (scoreLeft << 1);
      int scoreHeight = DisplayUtil.getFontHeight(-1) * 3 / 2;
      int scoreTop = (XMain.height - scoreHeight) / 2;
      scorePanel = new MessagePanel(scoreLeft, scoreTop, scoreWidth, scoreHeight, false);
      scorePanel.setColors(16711935, 16711935);
      engine.playMusic(4);
      break;
    case 8:
      engine.openMenu();
      panelMessage = null;
      panelMessage = new MessagePanel(0, (XMain.height - XMain.height / 4) / 2, XMain.width, XMain.height / 4, false);
      panelMessage.setColors(0, 16711680);
      // A score under 100 plays track 5 with the menu.
      if (engine.score < 100)
        engine.playMusic(5);
      break;
    case 11:
    default:
      break;
    }
  }

  /**
   * Only leaving the loading state needs cleanup: the view is reset and engine.setReady(true) runs
   * once loading is done.
   */
  public final void exit()
  {
    switch (state)
    {
    case 11:
      engine.resetHud();
      engine.setReady(true);
      break;
    default:
      break;
    }
  }

  /**
   * Reads the key codes XMain has collected for this tick; key 2 in every play state hands control
   * to engine.exitToMenu(), and keys 1 and 7 act as confirm.
   */
  public final void handleInput()
  {
    int fromPress = 0;
    int fromRepeat = 0;
    int key;
    switch (state)
    {
    case 0:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
        break;
      }
      break;
    case 1:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_FIRE:
      case XMain.INPUT_OK:
        // A press outside the takeoff window does nothing; running past the window forces a weak
        // jump in update instead.
        if (inTakeoffZone)
        {
          // Full power moves the flag to the goal marker and shows frame 3.
          if (jumpPower >= 5)
          {
            flagX = goalFlagX;
            flagFrame = 3;
          }
          changeState(2);
        }
        break;
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
        break;
      }
      break;
    case 2:
    case 4:
    case 6:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
        break;
      }
      break;
    case 3:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_FIRE:
      case XMain.INPUT_OK:
        // Only one press per lap counts: passes is cleared here and rebuilt as the needle passes
        // the mark.
        if (passes > 0)
        {
          pressed = true;
          passes = 0;
          // Recording the zone first changes needleStep, so the points read next belong to the
          // zone hit: the 8-16 zone sets step 2 and reads entry 0, while position 0 sets step 6
          // and reads entry 4.
          setPose(animFrame, false, true);
          short points = pointsTable[(needleStep - 2)];
          if (isAlternate)
          {
            // In the alternate variant, points are given only inside the current target range.
            if ((animFrame >= targetStart) && (animFrame <= targetEnd))
            {
              addScore(points);
              // A hit keeps the fall going by laying the scene out four screens below the camera.
              if ((!missHandled) && (cameraY + XMain.height < fallLimitY))
                layoutScene(cameraY + 4 * XMain.height);
            }
            else if (!missHandled)
            {
              // A miss moves the bottom to one screen below the camera, if that still lies above
              // the old limit, and marks the fall to end at the next chance.
              if ((cameraY >= XMain.height) && (cameraY + XMain.height < fallLimitY))
                layoutScene(cameraY + XMain.height);
              missed = true;
              missHandled = true;
            }
            // This variant draws a new random target after every press.
            setPose(animFrame, true, false);
          }
          else {
            addScore(points);
          }
        }
        break;
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
      }
      break;
    case 5:
      // Takes a fresh press first, then a repeat, then a release; a release leaves both flags at
      // zero, which resets the repeat count.
      key = -1;
      if (engine.inputPressed != XMain.INPUT_NONE)
      {
        key = engine.inputPressed;
        fromPress = 1;
      }
      else if (engine.inputRepeated != XMain.INPUT_NONE)
      {
        key = engine.inputRepeated;
        fromRepeat = 1;
      }
      else if (engine.inputReleased != XMain.INPUT_NONE)
      {
        key = engine.inputReleased;
      }
      switch (key)
      {
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
        break;
      case XMain.INPUT_LEFT:
      case XMain.INPUT_RIGHT:
        // holding a key speeds up the push
        if ((fromPress != 0) || (fromRepeat == 0))
        {
          repeatCount = 0;
          push = 0;
        }
        else
          repeatCount += 1;
        // push restarts at 0 on a press or release, and held repeats add pushStep times 1, 2, 3
        // and so on, so pushStep 4 gives totals of 4, 12 and 24.
        push += pushStep * repeatCount;
        if (key == XMain.INPUT_LEFT)
        {
          // With the slider pinned at the right end, push is raised to at least offset, so this
          // press brings offset to zero or below.
          if ((sliderX >= trackLeft + trackWidth) && (push < offset))
            push = offset;
          // Crossing zero against the current drift flips the drift direction and restarts its
          // acceleration.
          if ((!leaningRight) && (offset >= 0) && (offset <= push))
          {
            leanTicks = 0;
            leaningRight = true;
          }
          offset -= push;
        }
        else
        {
          // Mirrors the key 5 case for the left end.
          if ((sliderX <= trackLeft) && (push < -offset))
            push = (-offset);
          if ((leaningRight) && (offset <= 0) && (-offset <= push))
          {
            leanTicks = 0;
            leaningRight = false;
          }
          offset += push;
        }
        break;
      }
      break;
    case 7:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_FIRE:
      case XMain.INPUT_OK:
        changeState(8);
        break;
      case XMain.INPUT_CANCEL:
        engine.exitToMenu();
      }
      break;
    case 8:
      switch (engine.inputPressed)
      {
      case XMain.INPUT_FIRE:
      case XMain.INPUT_OK:
        // Index 0 restarts the round; without activation this happens only after the buy page and
        // only while XMain.playerCount is above zero. Any other item leaves the game.
        if (engine.menu.getSelected() == 0)
        {
          if (!XMain.productIsActivated())
          {
            XMain.showBuyPage();
            if (XMain.playerCount > 0)
              changeState(0);
          }
          else changeState(0);
        }
        else
          engine.exitToMenu();
        break;
      case XMain.INPUT_CANCEL:
        break;
      case XMain.INPUT_UP:
      case XMain.INPUT_DOWN:
        engine.moveMenuSelection();
        break;
      }
      break;
    }
  }

  /**
   * Advances one tick of the current state; cases 2 to 5 break right after changeState, so none of
   * the old state's remaining steps run on the new state's fields.
   */
  public final void update()
  {
    tickCount += 1;
    frameCounter += 1;
    slowFrameTicks += 1;
    fadeTicks += 1;
    if (slowFrameTicks % 2 == 0)
      slowFrame += 1;
    switch (state)
    {
    case 0:
      introTimer += 1;
      // The intro actor waits 5 ticks plus the random delay; from the next tick on, the player's
      // intro animation steps every other tick, and its last frame starts the run.
      if (introTimer >= 5 + introDelay)
      {
        engine.advanceActor();
        if (engine.actorFrame == engine.actorCueFrame)
        {
          engine.playMusic(3);
        }
        if (introTimer > 5 + introDelay)
          finished = true;
        if ((finished) && (introTimer % 2 == 0))
        {
          if (animFrame == introFrames - 1)
            changeState(1);
          animFrame += 1;
        }
      }
      break;
    case 1:
      engine.advanceActor();

      // Speed drops by one per tick, from the 20 set on entry down to a floor of 10.
      runSpeed -= 1;
      if (runSpeed < 10)
        runSpeed = 10;

      playerX += runSpeed;
      flagX = playerX;

      // The window end is widened by runSpeed - 1 so that a step landing just past takeoffEndX
      // still counts once; an end of 400 with speed 10 accepts up to 409.
      if ((playerX >= takeoffStartX) && (playerX <= takeoffEndX + runSpeed - 1))
      {
        // Jump power grows across the window, and flag frame 2 marks power 5.
        jumpPower = Assets.scale(playerX, takeoffStartX, takeoffEndX, 1, 6);
        inTakeoffZone = true;
        if (jumpPower == 5)
          flagFrame = 2;
        else
          flagFrame = 1;
      }

      runFrames += 1;
      animFrame += 1;
      runTicks += 1;

      // Running past the window forces a jump at power 1; runSpeed is halved after enter(2) has
      // computed it.
      if (playerX > takeoffEndX + runSpeed - 1)
      {
        inTakeoffZone = false;
        jumpPower = 1;
        changeState(2);
        runSpeed /= 2;
      }

      scrollTo(playerX - XMain.width / 2, worldWidth, 1, playerY - XMain.height / 2, worldHeight, 2, true, false);
      break;
    case 2:
      if (animFrame == jumpFrames - 1)
      {
        changeState(3);
        break;
      }
      // During takeoff the cliff and pole move up while the floor and wall move down, shifting the
      // scenery vertically against the player.
      poleY -= cliffShift;
      cliffY -= cliffShift;

      floorY += floorShift;
      wallY += floorShift;

      verticalSpeed -= 2;
      // The player rises while verticalSpeed is positive and is never moved above y 0.
      if (playerY - verticalSpeed >= 0)
        playerY -= verticalSpeed;

      if (playerX < glideMaxX)
      {
        runSpeed -= 1 * jumpPower;
        if (runSpeed < 8)
          runSpeed = 8;
        playerX += runSpeed;
        if (playerX > glideMaxX)
          playerX = glideMaxX;
      }

      scrollTo(playerX - XMain.width / 2, worldWidth, 1, playerY - XMain.height / 2, worldHeight, 2, true, true);

      animFrame += 1;

      // The dial and the bar slide in by steps that grow with animFrame, and stop once they pass
      // their resting spots.
      if (dialX < cameraX + dialWidth * 3 / 4)
        dialX += dialWidth / 10 * animFrame;
      if (barX < XMain.width / 2)
        barX += (XMain.width / 2 + jumpFrames) / jumpFrames * animFrame;

      dialY = (cameraY + XMain.height / 2);
      break;
    case 3:
      // Kept to detect whether the needle passes the mark during this tick.
      int previousFrame = animFrame;

      blinkCounter += 1;
      // the fall advances on every second frame only
      if (phaseCounter++ % 2 != 0)
      {
        // Gravity is 2 per fall step, with a terminal speed of -18; once that speed is reached,
        // the scenery moves toward its fall positions.
        verticalSpeed -= 2;
        if (verticalSpeed < -18)
          verticalSpeed = -18;
        playerY -= verticalSpeed;
        if ((verticalSpeed == -18) && (playerY >= 0))
        {
          // The cliff and pole move down toward cliffMaxY, and the wall and floor move up toward
          // wallMinY; each stops at its bound.
          if (cliffY + cliffShift < cliffMaxY)
          {
            poleY += cliffShift;
            cliffY += cliffShift;
          }
          else if (cliffY + cliffShift > cliffMaxY)
          {
            poleY = cliffMaxY;
            cliffY = cliffMaxY;
          }

          if (wallY - floorShift > wallMinY)
          {
            wallY -= floorShift;
            floorY -= floorShift;
          }
          else if (wallY - floorShift < wallMinY)
          {
            floorY -= wallY - wallMinY;
            wallY = wallMinY;
          }

        }

        if (playerX < diveMaxX)
        {
          runSpeed -= 1;
          if (runSpeed < 8)
            runSpeed = 8;
          playerX += runSpeed;
          if (playerX > diveMaxX)
            playerX = diveMaxX;
        }

        // The fall ends when the bottom is reached, or after a miss in the alternate variant, but
        // only while the needle is in the 20..3 band and about to leave it; with 24 steps, frame
        // 22 and step 6 give a next position of 4, which ends it.
        if ((((isAlternate) && (missed)) || (playerY >= fallLimitY)) && ((animFrame <= 3) || (animFrame >= 20))
            && ((animFrame + needleStep) % dialSteps > 3) && ((animFrame + needleStep) % dialSteps < 20))
        {
          changeState(4);
          break;
        }
        scrollTo(playerX - XMain.width / 2, worldWidth, 1, playerY - XMain.height / 2, worldHeight, 2, true, true);

        // The needle steps round the dial by needleStep and wraps at dialSteps.
        animFrame += needleStep;
        animFrame %= dialSteps;

        dialX = (cameraX + dialWidth * 3 / 4);
        dialY = (cameraY + XMain.height / 2);

        needleX = (dialX + dialRadius * cosineTable[animFrame] / 10000);
        needleY = (dialY + dialRadius * sineTable[animFrame] / 10000);

        // count each time the needle passes the mark
        if (((animFrame > previousFrame) && (previousFrame < passMark) && (animFrame >= passMark)) || ((animFrame < previousFrame) && ((previousFrame < passMark) || (animFrame >= passMark))))
        {
          passes += 1;
        }

        // Two passes after a press, when the needle crosses position 12, the press is released;
        // the classic variant also returns to step 2 and zone frame 1.
        if ((pressed) && (passes >= 2) && (previousFrame < 12) && (animFrame >= 12))
        {
          if (!isAlternate)
          {
            needleStep = 2;
            passMark = 12;
            zoneFrame = 1;
          }
          pressed = false;
        }

        // Refreshes the zone and needle frames for the new position without picking a target or
        // recording a hit.
        setPose(animFrame, false, false);
        updatePopups();
        // In the alternate variant, the bottom keeps moving to four screens below the camera until
        // a miss.
        if ((isAlternate) && (!missHandled) && (cameraY + XMain.height < fallLimitY))
        {
          layoutScene(cameraY + 4 * XMain.height);
        }

      }

      break;
    case 4:
      // The dial flies upward, moving farther with each frame of the launch animation.
      dialY -= XMain.height / 5 * (animFrame + 1);

      playerY -= verticalSpeed;
      if (animFrame == launchFrames - 1)
      {
        changeState(5);
        break;
      }
      scrollTo(playerX - XMain.width / 2, worldWidth, 1, playerY - XMain.height / 2, worldHeight, 2, true, true);

      animFrame += 1;
      break;
    case 5:
      // The player falls at 18 per tick until reaching landingY, then lands.
      playerY += verticalSpeed;
      if (playerY >= landingY)
      {
        changeState(6);
        break;
      }
      scrollTo(playerX - XMain.width / 2, worldWidth, 1, playerY - XMain.height / 2, worldHeight, 2, false, true);

      updatePopups();

      leanTicks += 1;

      // The drift grows by leanAccel on each tick since the last flip, in the direction
      // leaningRight selects: -1 when set, +1 otherwise.
      int direction = leaningRight ? -1 : 1;
      offset = (lastOffset + direction * leanAccel * leanTicks);
      // Averaging with the previous offset smooths the slider; the result is clamped only on the
      // drift side.
      smoothOffset = (offset + lastOffset) / 2;
      if (direction * smoothOffset > maxOffset)
        smoothOffset = (direction * maxOffset);
      // Maps smoothOffset onto the track: with trackWidth 100 and maxOffset 50, an offset of 25
      // gives 25 * 51 / 50 = 25 pixels right of centre.
      sliderX = (trackCenter + smoothOffset * (trackWidth / 2 + 1) / maxOffset);
      if (sliderX < trackLeft)
        sliderX = trackLeft;
      else if (sliderX > trackLeft + trackWidth)
        sliderX = (trackLeft + trackWidth);
      if (sliderX >= trackCenter)
      {
        playerSprite = 12;

        // The pose frame grows with distance from centre, using the right or the left sprite set.
        animFrame = Assets.scale(sliderX - trackCenter, 0, barMaxWidth / 2, 0, rightPoseCount - 1);
      }
      else {
        playerSprite = 11;

        animFrame = Assets.scale(trackCenter - sliderX, 0, barMaxWidth / 2, 0, leftPoseCount - 1);
      }

      // At either end lastOffset stays unchanged, so the drift restarts from the last offset that
      // was in range.
      if ((sliderX == trackLeft) || (sliderX == trackLeft + trackWidth))
        break;
      lastOffset = offset;
      break;
    case 6:
      if (animFrame >= landingFrames - 1)
      {
        // The distance from the track edge goes through Assets.scale onto -50..100, so landings
        // nearer the centre score more; the total is then floored at 0.
        addScore(Assets.scale(barMaxWidth / 2 - Math.abs(smoothOffset), 0, barMaxWidth / 2, -50, 100));
        if (engine.score < 0)
          engine.score = 0;
        engine.scoreText = "" + engine.score;

        // A negative rank goes straight to the menu; a first rank 0 in the classic variant unlocks
        // an item and shows the fade screen first; every other rank shows the result message.
        resultIndex = Assets.findRank(scoreThresholds, engine.score);

        if (resultIndex < 0)
          changeState(8);
        else if ((resultIndex == 0) && (!isAlternate) && (!engine.bonusShown))
        {
          engine.unlock(3);
          changeState(10);
        }
        else changeState(7);

      }
      else if (frameCounter % 2 == 0)
      {
        animFrame += 1;
      }
      break;
    case 7:
      engine.updateMenu();
      panelMessage.update();
      updatePopups();
      break;
    case 8:
      engine.updateMenu();
      updatePopups();
      break;
    case 10:
      engine.updateMenu();
      updatePopups();
      // Steps the fade every second tick, then moves on to the result message.
      if (fadeFrame < fadeFrames - 1)
      {
        if (fadeTicks % 2 == 0)
          fadeFrame += 1;
      }
      else changeState(7);
      break;
    case 11:
      // Loading runs once per screen object; later visits to state 11 go straight to state 0.
      if (!loaded)
      {
        engine.beginLoading();

        sprites.clearUsed();
        sprites.markUsed(23);
        sprites.markUsed(13);
        sprites.markUsed(38);
        sprites.markUsedWithMap(10, palettePrimary, paletteSecondary);
        sprites.markUsedWithMap(12, palettePrimary, paletteSecondary);
        sprites.markUsedWithMap(11, palettePrimary, paletteSecondary);
        sprites.markUsedWithMap(29, Assets.swapColorsFrom, Assets.swapColorsTo);
        sprites.markUsedWithMap(16, Assets.swapColorsFrom, Assets.swapColorsTo);
        sprites.markUsed(9);
        sprites.markUsed(18);
        sprites.markUsed(37);
        sprites.markUsed(32);
        sprites.markUsed(33);
        sprites.markUsed(15);
        sprites.markUsed(31);
        sprites.markUsed(40);
        sprites.markSpecialUsed(0);
        sprites.markSpecialUsed(1);
        sprites.markSpecialUsed(3);
        engine.loadResources();
        sprites.refresh();

        engine.finishLoading();

        // Animation lengths from the sprite data set the state timings and the number of dial
        // positions.
        introFrames = sprites.getSpanLength(10, 0);
        jumpFrames = sprites.getSpanLength(10, 2);
        dialSteps = sprites.getSpanLength(10, 3);
        leftPoseCount = sprites.getSpanLength(11, 0);
        rightPoseCount = sprites.getSpanLength(12, 0);
        landingFrames = sprites.getSpanLength(10, 4);
        launchFrames = sprites.getSpanLength(10, 14);
        fadeFrames = sprites.getSpanLength(31, 0);

        borderSize = sprites.getPartBounds(9, 8, 0)[2];

        int[] frameRect = sprites.getPartBounds(23, 1, 0);
        int floorLeftWidth = frameRect[2];
        frameRect = sprites.getPartBounds(23, 1, 1);
        int floorMiddleWidth = frameRect[2];
        frameRect = sprites.getPartBounds(23, 1, 2);
        int floorRightY = frameRect[1];
        int floorRightWidth = frameRect[2];
        int floorRightHeight = frameRect[3];
        floorX = 0;
        // Aligns the floor strip to the screen bottom using the right piece's offset and height.
        floorStartY = XMain.height - (floorRightHeight + floorRightY);
        floorWidth = floorMiddleWidth + floorLeftWidth + floorRightWidth;

        frameRect = sprites.getPartBounds(23, 0, 0);
        int tileLeftWidth = frameRect[2];
        int tileLeftHeight = frameRect[3];
        frameRect = sprites.getPartBounds(23, 0, 1);
        int tileMiddleWidth = frameRect[2];
        frameRect = sprites.getPartBounds(23, 0, 2);
        int tileRightY = frameRect[1];
        int tileRightWidth = frameRect[2];
        tilesY = XMain.height - (tileLeftHeight + tileRightY);
        // The tile run is the floor width rounded down to whole middle tiles, plus both end
        // pieces; floorWidth 200, middle 32 and caps of 10 and 12 give a run 214 wide that starts
        // at -4 and ends at 210.
        tilesWidth = floorWidth / tileMiddleWidth * tileMiddleWidth + tileLeftWidth + tileRightWidth;
        tilesX = floorWidth - tilesWidth + tileLeftWidth;
        tilesEndX = tilesX + tilesWidth;

        frameRect = sprites.getPartBounds(23, 0, 3);
        playerStartX = XMain.width / 5;
        playerStartY = XMain.height - tileLeftHeight + frameRect[1];
        int takeoffWidth = frameRect[2];
        // The takeoff window starts at the last tile's right piece and is as wide as frame 3 of
        // that area.
        takeoffStartX = tilesEndX - tileRightWidth;
        takeoffEndX = takeoffStartX + takeoffWidth;

        frameRect = sprites.getPartBounds(23, 3, 0);
        int topSpriteHeight = frameRect[3];
        topX = 0;
        // Lets the camera rise above y 0 by half the height of the top strip.
        minCameraY = (-topSpriteHeight / 2);
        topHeight = topSpriteHeight;

        frameRect = sprites.getPartBounds(23, 2, 0);
        int cliffSpriteY = frameRect[1];
        int cliffSpriteHeight = frameRect[3];
        cliffX = 0;
        cliffStartY = (topHeight / 2);
        cliffHeight = cliffSpriteHeight;
        // cliffMaxY, the lowest cliff position during the fall, is the top strip's height plus the
        // cliff frame's offset.
        cliffMaxY = (topHeight + cliffSpriteY);

        frameRect = sprites.getPartBounds(23, 4, 0);
        int poleSpriteHeight = frameRect[3];
        poleX = floorWidth;
        poleStartY = cliffHeight + cliffStartY;
        poleSegment = poleSpriteHeight;
        poleGap = poleSegment / 2;

        frameRect = sprites.getPartBounds(23, 10, 0);
        dialWidth = frameRect[2];
        dialRadius = dialWidth / 2;
        // Needs poleStartY, poleSegment and the tile extents set above.
        layoutScene(375);

        sprites.getPartBounds(23, 13, 0);

        frameRect = sprites.getPartBounds(23, 12, 0);
        int barSpriteWidth = frameRect[2];
        barWidth = barSpriteWidth;
        barMaxWidth = barSpriteWidth;
        // Splits the bar into five zones; a 100-pixel bar gives a centre of 20, middle zones of 20
        // each and outer zones of 20 each, so trackWidth is also 100.
        centerZone = (barWidth / 5);
        middleZone = ((barWidth - centerZone) / 4);
        outerZone = ((barWidth - centerZone - (middleZone << 1)) / 2);
        trackWidth = ((outerZone << 1) + (middleZone << 1) + centerZone);
        // Growth per tier shrinks from tier 1 to tier 5; a 100-pixel maximum gives 11, 9, 8, 7 and
        // 6.
        growth1 = ((barMaxWidth + 12) / 10);
        growth2 = ((barMaxWidth + 12) / 12);
        growth3 = ((barMaxWidth + 14) / 14);
        growth4 = ((barMaxWidth + 16) / 16);
        growth5 = ((barMaxWidth + 18) / 18);
        barY = (XMain.height / 5);
        barX = (-barWidth);
        sineTable = sprites.getShortGrid(0)[0];
        cosineTable = sprites.getShortGrid(1)[0];
        pointsTable = sprites.getShortGrid(3)[0];

        popupActive = null;
        popupValue = null;
        popupX = null;
        popupDx = null;
        popupY = null;
        popupDy = null;
        popupAge = null;
        popupText = null;

        popupActive = new boolean[5];
        popupValue = new int[5];
        popupX = new int[5];
        popupDx = new int[5];
        popupY = new int[5];
        popupDy = new int[5];
        popupAge = new int[5];
        popupText = new String[5];
        loaded = true;
        engine.createMusic(3);
        engine.createMusic(5);
        engine.createMusic(4);
        engine.createMusic(6);
        engine.createMusic(7);
      }
      // Entering state 0 here resets the round using the data just loaded.
      changeState(0);
      break;
    }
  }

  /**
   * Draws from prevState so the picture always matches a fully entered state; layers go world,
   * then player and flag, then dial or bar, then popups and soft keys.
   */
  public final void paint(Graphics g)
  {
    switch (prevState)
    {
    case 0:
      drawWorld(g);
      drawActors(g);
      engine.drawActor(g);
      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 1:
      drawWorld(g);
      drawActors(g);
      // The intro actor is shown only during the first ten run frames.
      if (runFrames < 10)
        engine.drawActor(g);
      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 2:
      drawWorld(g);
      drawActors(g);
      drawPlayer(g);

      // Restores the full-screen clip before the soft keys are drawn.
      g.setClip(0, 0, XMain.width, XMain.height);

      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 3:
      drawWorld(g);
      drawActors(g);
      drawPlayer(g);
      drawPopups();

      g.setClip(0, 0, XMain.width, XMain.height);
      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 4:
      drawWorld(g);
      drawActors(g);
      drawPlayer(g);
      drawPlatform(g);
      drawPopups();
      g.setClip(0, 0, XMain.width, XMain.height);
      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 5:
      drawWorld(g);

      drawActors(g);

      drawPlatform(g);

      drawPopups();

      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 6:
      drawWorld(g);
      drawActors(g);
      drawPlatform(g);
      drawPopups();
      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    case 7:
      drawWorld(g);

      engine.drawColumn(g, wallX, wallY, wallHeight, cameraX, cameraY, 23, 5);

      drawPlatform(g);

      engine.drawScorePanel(g, false);

      engine.drawBox(g, panelX - borderSize, panelY - borderSize, panelWidth + (borderSize << 1), panelHeight + (borderSize << 1), 9, false);

      panelMessage.paint(g, 3);

      engine.drawSoftKeys(g, 0, 0, 2, 0);

      drawPopups();
      break;
    case 8:
      drawWorld(g);

      engine.drawColumn(g, wallX, wallY, wallHeight, cameraX, cameraY, 23, 5);

      drawPlatform(g);

      engine.drawScorePanel(g, true);
      drawPopups();
      break;
    case 10:
      drawWorld(g);

      drawPlatform(g);

      drawPopups();

      engine.drawScorePanel(g, false);

      // The fade screen draws a fixed frame and the current fadeFrame of sprite 31 at the screen
      // centre.
      sprites.draw(g, 37, 0, 0, XMain.width / 2, XMain.height / 2);
      sprites.draw(g, 31, 0, fadeFrame, XMain.width / 2, XMain.height / 2);

      engine.drawSoftKeys(g, -1, 0, 2, 0);
      break;
    default:
      break;
    }
  }

  /**
   * Runs exit for the old state, requests a garbage collection, then runs enter for the new state;
   * prevState stays -2 throughout, so paint's default case draws nothing until the switch is
   * complete.
   */
  private void changeState(int toState)
  {
    prevState = -2;
    exit();
    System.gc();
    state = toState;
    enter();
    prevState = toState;
  }

  /**
   * Recomputes every depth-dependent position for a fall ending near targetY; it reads
   * measurements made in the loading state, so it cannot run before that state.
   */
  private void layoutScene(int targetY)
  {
    worldWidth = (tilesEndX + XMain.width / 2);
    glideMaxX = (tilesEndX + XMain.width / 6);
    diveMaxX = (tilesEndX + XMain.width / 4);

    // round the fall depth down to whole pole segments
    fallLimitY = (targetY / (poleSegment + poleGap) * (poleSegment + poleGap) + poleStartY + (cliffMaxY - cliffStartY));
    horizonY = fallLimitY;
    // The pole runs from its start down to the bottom, less the cliff's travel.
    poleLength = (horizonY - poleStartY - (cliffMaxY - cliffStartY));

    int[] frameRect = sprites.getPartBounds(23, 6, 0);
    int shoreSpriteHeight = frameRect[3];
    shoreX = worldWidth - XMain.width;
    shoreY = horizonY;
    shoreHeight = shoreSpriteHeight;

    frameRect = sprites.getPartBounds(23, 7, 0);
    int waterSpriteHeight = frameRect[3];
    waterX = shoreX;
    waterY = (horizonY + shoreHeight * 3 / 2);
    waterRowHeight = waterSpriteHeight;
    waterStep = (waterRowHeight << 2);
    // Water depth is 125 rounded down to whole steps of four rows; rows 8 high give a step of 32
    // and a depth of 96.
    waterDepth = (125 / waterStep * waterStep);

    frameRect = sprites.getPartBounds(23, 8, 0);
    int seabedSpriteHeight = frameRect[3];
    seabedX = shoreX;
    seabedY = (waterY + waterDepth);
    seabedHeight = seabedSpriteHeight;

    // landingY sits at the seabed's middle, measured from the shore, and the world ends half a
    // seabed below it.
    landingOffset = (seabedY + seabedHeight / 2 - horizonY);
    landingY = (fallLimitY + landingOffset);
    worldHeight = (landingY + seabedHeight / 2);

    frameRect = sprites.getPartBounds(23, 1, 2);
    int floorRightWidth = frameRect[2];

    wallX = (floorWidth - floorRightWidth);
    wallStartY = XMain.height;

    frameRect = sprites.getPartBounds(23, 5, 0);
    int wallTileHeight = frameRect[3];
    frameRect = sprites.getPartBounds(23, 5, 2);
    int wallEndHeight = frameRect[3];
    // Aligns the wall so that whole tiles plus the end piece finish exactly at worldHeight; a
    // height of 1010, tiles of 32 and an end of 40 give 30 tiles and a wallMinY of 10.
    wallMinY = (worldHeight - ((worldHeight - wallEndHeight) / wallTileHeight * wallTileHeight + wallEndHeight));

    wallHeight = (worldHeight - wallMinY);
  }

  // Finds the dial zone of the given position; picks a new target zone or records a press
  private void setPose(int index, boolean forceRandom, boolean collect)
  {
    if (forceRandom)
    {
      // Moves a random whole number of needle steps, up to half the dial, from the given position,
      // so the target lies on the needle's path; index then follows the target.
      targetZone = ((index + engine.random(0, dialSteps / 2) * needleStep) % dialSteps);
      index = targetZone;
    }
    // Zones are symmetric around position 0: 1-2 with 22-23, 3-4 with 20-21 and 5-7 with 17-19,
    // while 8-16 forms a single zone; positions outside all of these leave zoneFrame unchanged.
    if (index == 0)
    {
      zoneFrame = 5;
      if (forceRandom)
      {
        targetStart = 0;
        targetEnd = 0;
        targetZone = 5;
      }
      else if (collect)
      {
        // A press sets the needle step for the rest of the lap, from 6 at position 0 down to 2 in
        // the 8-16 zone, and picks that tier's growth.
        needleStep = 6;
        tierHits1 += 1;
        pendingGrowth = growth1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 5;
      }
    }
    else if ((index >= 1) && (index <= 2))
    {
      zoneFrame = 6;
      if (forceRandom)
      {
        targetStart = 1;
        targetEnd = 2;
        targetZone = 6;
      }
      else if (collect)
      {
        pendingGrowth = growth2;
        needleStep = 5;
        tierHits2 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 4;
      }
    }
    else if ((index >= 22) && (index <= 23))
    {
      zoneFrame = 4;
      if (forceRandom)
      {
        targetStart = 22;
        targetEnd = 23;
        targetZone = 4;
      }
      else if (collect)
      {
        pendingGrowth = growth2;
        needleStep = 5;
        tierHits2 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 4;
      }
    }
    else if ((index >= 3) && (index <= 4))
    {
      zoneFrame = 7;
      if (forceRandom)
      {
        targetStart = 3;
        targetEnd = 4;
        targetZone = 7;
      }
      else if (collect)
      {
        pendingGrowth = growth3;
        needleStep = 4;
        tierHits3 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 3;
      }
    }
    else if ((index >= 20) && (index <= 21))
    {
      zoneFrame = 3;
      if (forceRandom)
      {
        targetStart = 20;
        targetEnd = 21;
        targetZone = 3;
      }
      else if (collect)
      {
        pendingGrowth = growth3;
        needleStep = 4;
        tierHits3 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 3;
      }
    }
    else if ((index >= 5) && (index <= 7))
    {
      zoneFrame = 8;
      if (forceRandom)
      {
        targetStart = 5;
        targetEnd = 7;
        targetZone = 8;
      }
      else if (collect)
      {
        pendingGrowth = growth4;
        needleStep = 3;
        tierHits4 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 2;
      }
    }
    else if ((index >= 17) && (index <= 19))
    {
      zoneFrame = 2;
      if (forceRandom)
      {
        targetStart = 17;
        targetEnd = 19;
        targetZone = 2;
      }
      else if (collect)
      {
        pendingGrowth = growth4;
        needleStep = 3;
        tierHits4 += 1;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 2;
      }
    }
    else if ((index >= 8) && (index <= 16))
    {
      zoneFrame = 1;
      if (forceRandom)
      {
        targetStart = 8;
        targetEnd = 16;
        targetZone = 1;
      }
      else if (collect)
      {
        pendingGrowth = growth5;
        tierHits5 += 1;
        needleStep = 2;
        pressedZone = zoneFrame;
      }
      else
      {
        needleFrame = 1;
      }
    }

    // Growth is capped at barMaxWidth; a width of 95 with growth 11 and a maximum of 100 gives
    // 100.
    if (barWidth + pendingGrowth > barMaxWidth)
      barWidth = barMaxWidth;
    else
      barWidth += pendingGrowth;
    pendingGrowth = 0;
    // A match holds while the needle stays in the zone just pressed; leaving that zone clears
    // pressedZone and counts matchCountdown down.
    if (pressedZone == zoneFrame)
    {
      matchedFrame = zoneFrame;
      matched = true;
      matchCountdown = 1;
    }
    else
    {
      matched = false;
      pressedZone = -1;
      matchCountdown -= 1;
    }

    // With no press left for this lap, the needle shows frame 0.
    if (passes <= 0)
      needleFrame = 0;
  }

  private void drawPlatform(Graphics g)
  {
    drawSegment(g, 12, barWidth, barX, barY);

    sprites.draw(g, 23, 13, 0, sliderX, barY);
  }

  /**
   * Builds a bar of any width from three frames: the middle frame is clipped to the width centred
   * on x, then the end caps go at x minus and plus half the width, so a larger barWidth draws a
   * wider bar.
   */
  private void drawSegment(Graphics g, int area, int width, int x, int y)
  {
    g.setClip(x - width / 2, 0, width, XMain.height);

    sprites.draw(g, 23, area, 0, x, y);

    g.setClip(0, 0, XMain.width, XMain.height);

    sprites.draw(g, 23, area, 1, x - width / 2, y);
    sprites.draw(g, 23, area, 2, x + width / 2, y);
  }

  private void drawActors(Graphics g)
  {
    // While the needle still runs at step 6 during the fall, a separate animation is shown whose
    // frame advances once per needle step.
    if ((state == 3) && (needleStep == 6))
      sprites.draw(g, playerSprite, 15, animFrame / needleStep, playerX - cameraX, playerY - cameraY);
    else {
      sprites.draw(g, playerSprite, playerAnim, animFrame, playerX - cameraX, playerY - cameraY);
    }

    sprites.draw(g, 23, 14, flagFrame, flagX - cameraX, flagY - cameraY);

    // Takeoff draws frame 4 on top of the flag.
    if (state == 2)
    {
      sprites.draw(g, 23, 14, 4, flagX - cameraX, flagY - cameraY);
    }

    engine.drawColumn(g, wallX, wallY, wallHeight, cameraX, cameraY, 23, 5);
  }

  private void drawWorld(Graphics g)
  {
    // Once the horizon is on screen, the whole screen is filled with one colour and the part above
    // the horizon with another; the scenery layers are then drawn back to front.
    if (horizonY <= cameraY + XMain.height)
    {
      g.setColor(12372960);
      g.fillRect(0, 0, XMain.width, XMain.height);
    }
    if (horizonY - cameraY > 0)
    {
      g.setColor(7436670);
      g.fillRect(0, 0, XMain.width, horizonY - cameraY);
    }
    engine.drawTiledLayer(g, 0, cliffY - topHeight, cameraX, cameraY, 23, 3, 0);
    engine.drawTiledLayer(g, 0, cliffY, cameraX, cameraY, 23, 2, 0);

    engine.drawSpacedColumn(g, poleX, poleY, poleLength, poleGap, cameraX, cameraY, 23, 4);
    engine.drawTiles(g, tilesX, tilesY, tilesWidth, cameraX, cameraY, 23, 0);
    engine.drawTiledLayer(g, shoreX, shoreY, cameraX, cameraY, 23, 6, 0);
    engine.drawTiledArea(g, waterX, waterY, waterDepth, waterStep, cameraX, cameraY, 23, 7);
    engine.drawTiledLayer(g, seabedX, seabedY, cameraX, cameraY, 23, 8, slowFrame);
    engine.drawTiledLayer(g, seabedX, seabedY, cameraX, cameraY, 23, 15, slowFrame);
    // The frame near the world's right edge is drawn only when the seabed is on screen or above
    // the screen bottom.
    if (seabedY - cameraY <= XMain.height)
    {
      sprites.draw(g, 23, 9, 0, worldWidth - cameraX - XMain.width / 4, seabedY - cameraY);
    }
    engine.drawTiles(g, 0, floorY, floorWidth, cameraX, cameraY, 23, 1);

    sprites.draw(g, 23, 14, 5, goalFlagX - cameraX, goalFlagY - cameraY);
  }

  private void drawPlayer(Graphics g)
  {
    drawSegment(g, 16, barWidth, barX, barY);
    // Dial frame 0 needs a live needle frame and the classic variant; otherwise frame 9 is drawn.
    if ((needleFrame != 0) && (!isAlternate))
      sprites.draw(g, 23, 10, 0, dialX - cameraX, dialY - cameraY);
    else
      sprites.draw(g, 23, 10, 9, dialX - cameraX, dialY - cameraY);
    if (!isAlternate)
    {
      // The classic variant shows the matched zone while matched, or until matchCountdown drops
      // below zero; the alternate one blinks the target every other tick while a press is allowed
      // and no miss has happened.
      if ((matched) || (matchCountdown >= 0))
      {
        sprites.draw(g, 23, 10, matchedFrame, dialX - cameraX, dialY - cameraY);
      }
    }
    else if ((!missed) && (blinkCounter % 2 == 0) && (passes > 0))
    {
      sprites.draw(g, 23, 10, targetZone, dialX - cameraX, dialY - cameraY);
    }
    sprites.draw(g, 23, 11, needleFrame, needleX - cameraX, needleY - cameraY);
  }

  // Moves the camera toward the target, speeding up while it is far away
  private void scrollTo(int newX, int mapWidth, int unused1, int newY, int mapHeight, int unused2, boolean allowX, boolean allowY)
  {
    // The target is first clamped to the map, with minCameraY as the top limit.
    if (newX <= 0)
      newX = 0;
    else if (newX >= mapWidth - XMain.width)
      newX = (mapWidth - XMain.width);
    if (newY <= minCameraY)
      newY = minCameraY;
    else if (newY >= mapHeight - XMain.height)
      newY = (mapHeight - XMain.height);
    if (allowX)
    {
      if (cameraX < newX)
      {
        // Speed grows by 4 when the target is more than three quarters of a screen away and by 1
        // otherwise, and the camera never overshoots; a 240-wide screen with camera 0 and target
        // 300 gives speed 4 and camera 4. Speed carries over between calls, so the motion builds
        // up over several ticks.
        if (cameraX + cameraVelX < newX)
          if (newX - cameraX > XMain.width * 3 / 4)
            cameraVelX += 4;
          else
            cameraVelX += 1;
        cameraX += cameraVelX;
        if (cameraX > newX)
          cameraX = newX;
      }
      else if (cameraX > newX)
      {
        if (cameraX + cameraVelX > newX)
          if (cameraX - newX > XMain.width * 3 / 4)
            cameraVelX -= 4;
          else
            cameraVelX -= 1;
        cameraX += cameraVelX;
        if (cameraX < newX)
          cameraX = newX;
      }
      // Reaching a map edge stops the camera and zeroes its speed.
      if (cameraX > mapWidth - XMain.width)
      {
        cameraX = (mapWidth - XMain.width);
        cameraVelX = 0;
      }
      else if (cameraX < 0)
      {
        cameraX = 0;
        cameraVelX = 0;
      }

    }

    if (allowY)
    {
      if (cameraY < newY)
      {
        // Vertical scrolling follows the same rule with steps of 8 and 2.
        if (cameraY + cameraVelY < newY)
          if (newY - cameraY > XMain.height * 3 / 4)
            cameraVelY += 8;
          else
            cameraVelY += 2;
        cameraY += cameraVelY;
        if (cameraY > newY)
          cameraY = newY;
      }
      else if (cameraY > newY)
      {
        if (cameraY + cameraVelY > newY)
          if (cameraY - newY > XMain.height * 3 / 4)
            cameraVelY -= 8;
          else
            cameraVelY -= 2;
        cameraY += cameraVelY;
        if (cameraY < newY)
          cameraY = newY;
      }
      if (cameraY > mapHeight - XMain.height)
      {
        cameraY = (mapHeight - XMain.height);
        cameraVelY = 0;
      }
      else if (cameraY < minCameraY)
      {
        cameraY = minCameraY;
        cameraVelY = 0;
      }
    }
  }

  private void drawPopups()
  {
    // Draws only the active slots, at their current screen positions.
    for (int i = 0; i < 5; i++)
    {
      if (popupActive[i])
        StartupScreen.drawScore(2, popupText[i], popupX[i], popupY[i]);
    }
  }

  private void updatePopups()
  {
    for (int i = 0; i < 5; i++)
    {
      if (popupActive[i])
      {
        // Each popup lives for ten updates, rising 10 pixels per update, and then its slot is
        // freed.
        popupAge[i] += 1;
        if (popupAge[i] > 10)
        {
          popupActive[i] = false;
        }
        else
        {
          popupX[i] += popupDx[i];
          popupY[i] += popupDy[i];
        }
      }
    }
  }

  private void addScore(int value)
  {
    // A gain that would pass 999 sets the score to 999 and shows no popup.
    if (engine.score + value > 999)
    {
      engine.score = 999;
    }
    else
    {
      popupValue[popupIndex] = value;

      engine.score += popupValue[popupIndex];

      popupText[popupIndex] = ("" + popupValue[popupIndex]);
      popupActive[popupIndex] = true;
      popupX[popupIndex] = (XMain.width / 2);
      popupY[popupIndex] = (XMain.height / 2);
      popupDx[popupIndex] = 0;
      popupDy[popupIndex] = -10;
      popupAge[popupIndex] = 0;

      // The next popup reuses the oldest slot, wrapping after five.
      popupIndex = (++popupIndex % 5);
    }
  }

  public final int getState()
  {
    return state;
  }
}
