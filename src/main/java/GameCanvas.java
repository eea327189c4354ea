/*
 * Runs the whole game on one Canvas. The constructor sets up every subsystem, enters the logo
 * state and starts a thread that ticks the clock, polls keys and repaints, with each frame lasting
 * at least frameDelay milliseconds. Each paint first handles the pause screen and blocking message
 * boxes; drawState then runs the update and draw pair of the current gameState, and changeState
 * frees the old state's resources before it sets up the new one. Entering a scene goes through
 * state 2: a second thread steps loadingProgress from 0 to 100, then enterPlay restores saved
 * actor data and places the player. During gameplay the methods share the actors table, the active
 * and sorted draw lists that sortActors rebuilds each frame, the camera that clampCamera sets, the
 * effect channels and the message queues, so sortActors must run before the lists are updated or
 * drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared by the methods below. The one instance receives the Canvas
 * callbacks for painting, keys and hiding, and runs the main loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 启动类对象
    public static MIDlet midlet;
    // 当前游戏帧率——倒计时毫秒
    public static byte frameDelay = 70;
    // 对话框内图标的动画状态
    public static short[][] iconIds;
    // 游戏主线程是否正在运行
    public static boolean running;
    // 处理游戏状态时的时间计数
    public static int gameTimer;
    /**
     * Holds the state that was active before the last changeState. When the sub-game state 14 is
     * left, it is taken from Platform.returnState instead, so it names the state the sub-game was
     * entered from.
     */
    public static byte prevGameState;
    // 游戏状态
    public static byte gameState;
    /**
     * Holds the screen left by the last setScreen, and prepareArea receives it together with the
     * new screen. Both screen ids are set to -1 on the main menu.
     */
    public static byte lastScreen;
    /**
     * Id of the scene being loaded or played. It selects the script, the world, the resource sets
     * in Resources.screenSets and the snapshot key.
     */
    public static byte screen;
    public static GameWorld world = null;
    // GameCanvas 类的静态对象
    public static GameCanvas instance;
    /**
     * Start time of the previous frame; run passes the time elapsed since it to FrameClock.tick.
     */
    public static long drawFrameTime = 0L;
    // 游戏绘制对象
    public Graphics graphics = null;
    /**
     * Set by hideNotify. While it is true, paint draws only the pause screen and checkResume waits
     * for the 8192 key bit.
     */
    public static boolean paused = false;
    /**
     * Destination of the pending transition. enterTransition writes it and enterPlay applies it
     * only when loadMode is 2.
     */
    private static int targetX;
    private static int targetY;
    private static byte currentDirection;
    /**
     * Carries player actions 12 and 13 across a transition, so enterPlay can put the player back
     * into action 12.
     */
    public static boolean needsReset = false;
    /**
     * Logo frames shown in turn, 15 frames each; deleteLogoImgs clears them when the logo state is
     * left.
     */
    public static Image logoImg1;
    public static Image logoImg2;
    public static Image logoImg3;
    /**
     * Image drawn by the current simple state: the logo in state 0 and the music1 sheet in state
     * 13.
     */
    public static Image curImage;
    public static Image soundImg;
    /**
     * Shared cursor. It is the choice in the sound and death menus, and during loading the index
     * into the screen's resource set list; startLoaderThread sets it to -1 so the first
     * pre-increment gives 0.
     */
    public static byte menuCursor = 0;
    /**
     * Box as x, y, width and height used by the main menu sub-screens. openSubmenu fills it for
     * the about and help screens, and the save screen overwrites it on every frame.
     */
    public static short[] layout = new short[4];
    // 主菜单选项
    public static final String[] menuItems = {"Chơi mới", "Tiếp tục chơi", "Trò chơi khác", null, "Giới thiệu",
            "Trợ giúp", "Thoát"};
    // 主菜单选中项
    public static byte menuIndex = 0;
    // 主菜单子界面
    public static byte subState = -1;
    /**
     * Labels for the two music choices, indexed by menuCursor on sub-screen 3.
     */
    private static final String[] soundTypeStr = {"Âm nhạc mở", "Âm nhạc đóng"};
    // 主菜单动画的播放状态
    public static short[][] menuAnims = null;
    /**
     * Loaded on the first main menu visit. Unlike the other menu images, deleteMainMenuImgs does
     * not release it.
     */
    public static Image dirImg = null;
    public static Image coverImg = null;
    /**
     * 1-based save slot remembered on the save screen; backing out restores currentSlot to it.
     */
    private static byte savedSlot = 1;
    /**
     * Set when the cursor moves, so the item caption is left out for one drawn frame.
     */
    public static boolean cursorMoved = false;
    /**
     * Intro stages: movingEnd turning false ends stage -3, and isMoving turning false ends stage
     * -2.
     */
    public static boolean isMoving = true;
    public static boolean movingEnd = true;
    private static Image menuTitleImg = null;
    /**
     * Left edge of the clip that uncovers the intro animation. It starts at the right screen edge
     * and moves one pixel left per drawn frame.
     */
    private static int introX = 176;
    /**
     * Target screen for wait state 11. drawWaitState passes it, with spawnX, spawnY and spawnDir,
     * to enterTransition.
     */
    public static byte transitionMode;
    public static short spawnX;
    public static short spawnY;
    public static byte spawnDir;
    /**
     * Tells enterPlay how a load ends: 0 for a new game, 1 for a save slot, 2 for a screen
     * transition.
     */
    public static byte loadMode;
    /**
     * Shared pool of up to 60 one-shot effects, drawn last by drawWorld.
     */
    public static EffectPool effects = EffectPool.create((byte) 60);
    /**
     * Layout of the current dialog: 0 is a speech bubble over the speaker, 1 a fixed box, 2 a tall
     * paged box, 3 a fading strip and 4 a banner.
     */
    public static short menuMode;
    /**
     * dialogId selects the speaking actor, and dialogIndex selects the text and signs in Script.
     */
    public static short dialogId;
    public static short dialogIndex;
    public static Actor dialogActor;
    /**
     * Text being shown; dialogStart and dialogEnd bound the part on the current page.
     */
    private static String dialogText;
    /**
     * Number of sign triples in dialogSigns, which is its length divided by 3.
     */
    private static int dialogSignCount;
    /**
     * Flat triples of position, kind and argument. Kind 0 is a line break, 1 an icon whose
     * argument is a 1-based frame, 2 a palette colour index and 3 the default colour.
     */
    private static short[] dialogSigns;
    private static int dialogColor;
    /**
     * Colour in effect when the last page was drawn, so the next page starts in it.
     */
    private static int lastColor;
    /**
     * drawDialogText cuts dialogEnd back when the page is full, and turning a page resets it to
     * the full length.
     */
    private static int dialogStart;
    private static int dialogEnd;
    /**
     * x, y, width and height of the dialog, death or option box. layoutDialog adds the bubble tail
     * point as two more entries.
     */
    public static short[] dialogBox;
    // 文字在 18 像素高的行内的纵向偏移
    public static final byte textOffsetY = (byte) (18 - FontUtil.height >> 1);
    // 对话框图片数量
    public static byte dialogImageCount = 18;
    /**
     * Number of lines that fit in the tall mode 2 box, set by computeVisibleLines.
     */
    private static byte visibleLines = 0;
    /**
     * Once skipRequested is set, every later dialog goes straight back to the script and drawState
     * covers the frame. skipArmed lets the 2048 key bit set it.
     */
    public static boolean skipRequested = false;
    public static boolean skipArmed = false;
    /**
     * Becomes true once the box's opening animation has finished. The dialog and option updates
     * ignore keys until then.
     */
    public static boolean dialogReady = false;
    /**
     * Alpha of the mode 3 fading strip, from 0 to 255. fadeState gives its direction: 0 rising, 1
     * falling.
     */
    public static short fadeAlpha = 0;
    public static byte fadeState = 0;
    /**
     * Mode 4 banner phases: 0 opens and holds, 1 closes. holdTicks counts the hold frames.
     */
    public static byte textPhase = 0;
    public static byte holdTicks = 0;
    /**
     * Camera pan for state 9. aimX and aimY are the view centre in world coordinates; each frame
     * adds aimStepX and aimStepY, for aimSteps frames, moving toward aimTarget at aimSpeed pixels
     * per frame.
     */
    public static int aimSpeed;
    public static int aimStepX;
    public static int aimStepY;
    public static int aimTargetX;
    public static int aimTargetY;
    public static int aimX;
    public static int aimY;
    public static int aimSteps;
    // 加载进度 0~100
    private static short loadingProgress;
    /**
     * Top-left world position of the view, set by clampCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * View rectangle in world pixels, as left, top, right and bottom.
     */
    public static short[] cameraBounds = new short[4];
    /**
     * The view rectangle widened by half a screen on every side; some off-screen actors inside it
     * keep being updated.
     */
    public static short[] worldBounds = new short[4];
    /**
     * When a save is loaded with this set, enterPlay leaves the camera without a focus actor.
     */
    public static boolean pendingMove = false;
    /**
     * Actor the camera follows each gameplay frame. focusActorId names a preferred actor, which
     * enterPlay uses if it exists and is not flagged 128.
     */
    public static Actor focusActor;
    public static short focusActorId;
    /**
     * When set, keys go to it instead of KeyInput, and it is drawn over every state.
     */
    public static Overlay overlay = null;
    /**
     * Index into activeIds where updateEffects resumes after an actor's think started a script; -1
     * when there is none.
     */
    private static int resumeIndex = -1;
    /**
     * Serialized actor data per screen, keyed by the screen id as a decimal string. It is cleared
     * on each main menu visit.
     */
    public static Hashtable screenSnapshots = new Hashtable();
    public static PlayerStats player;
    /**
     * Last id returned by allocActorSlot.
     */
    public static short createdId;
    /**
     * All actors, indexed by id. Ids below world.firstDynamicId belong to the scene; higher ids
     * are spawned and freed at run time.
     */
    public static Actor[] actors;
    /**
     * Actors that are updated and drawn before every layer, outside the sorted lists.
     */
    public static Actor[] effectActors;
    /**
     * Ids of the actors that take part in this frame, rebuilt by sortActors. It holds up to 120
     * ids, and further ids are dropped.
     */
    public static short activeCount;
    public static short[] activeIds = new short[120];
    /**
     * Draw lists for the three layers. Each is sorted by descending y and drawn from its end, so
     * actors lower on screen overlap those above them.
     */
    public static byte midCount;
    public static short[] midIds = new short[60];
    public static byte frontCount;
    public static short[] frontIds = new short[30];
    public static byte backCount;
    public static short[] backIds = new short[10];
    /**
     * Ids that addNearActors forces into the active and middle lists even when sortActors left
     * them out.
     */
    private static byte nearCount;
    private static short[] nearIds = new short[120];
    /**
     * Effect channels, each holding frames remaining and a type. The methods below read channel 0
     * as shake, with the type as the pixel amplitude, 1 as flash and 2 as fade.
     */
    private static short[][] fxValues = new short[5][2];
    /**
     * Fade state: fxMode is 0 while rising and 1 while falling, fxAlpha runs from 0 to 255, and
     * fxStep is the change per frame.
     */
    private static short fxMode = 0;
    private static short fxAlpha = 0;
    private static short fxStep = 0;
    /**
     * Flips on every shaken frame, so the offset alternates between up and down.
     */
    public static boolean shakeFlip = false;
    /**
     * Counts flash frames; its parity picks the colour for flash types 4 and 5.
     */
    public static short flashTick = 0;
    /**
     * Ring buffer of up to six HUD messages. msgHead is the oldest slot, msgCount the number in
     * use, and msgTimers the frames each has left.
     */
    public static short[] msgKinds = new short[6];
    public static String[] msgTexts = new String[6];
    public static short[] msgTimers = new short[6];
    public static String[] msgSubtexts = new String[6];
    /**
     * Number of frames a HUD message stays on screen.
     */
    private static byte msgDuration = 50;
    private static byte msgCount = 0;
    private static byte msgHead = 0;
    /**
     * Two modal message slots: slot 0 is shown and slot 1 holds one queued message. msgState is -1
     * when a slot is empty and otherwise the kind; msgResults is -1, 1 for confirm or 0 for
     * cancel.
     */
    public static String[] msgLines = new String[2];
    public static byte[] msgState = new byte[]{-1, -1};
    public static byte[] msgResults = new byte[]{-1, -1};
    public static byte msgSlot = 0;
    private static byte msgTick = 0;
    /**
     * Box of the modal message as x, y, width and height.
     */
    public static short[] msgBox = new short[4];
    /**
     * Template id of the shown message, read by dismissMessage; queuedMsgId holds the id of the
     * message in slot 1.
     */
    public static byte msgId = -1;
    private static byte queuedMsgId = -1;
    /**
     * Message texts, indexed by template id.
     */
    public static String[] msgTemplates = null;
    /**
     * Title and items of the current script choice, selected by optionId; optionCursor is the
     * highlighted item.
     */
    private static String optionTitle;
    public static String[] optionItems;
    public static byte optionId;
    public static int optionCursor;
    /**
     * While this is set and not paused, each gameplay frame counts Script variable 57 down, and
     * reaching 0 clears both flags.
     */
    public static boolean timedEvent = false;
    public static boolean timedEventPaused = false;

    /**
     * Draws one dialog icon frame 8 pixels in from (x, y). drawDialogText passes the page's
     * 1-based icon count as index, so only the first four icons of a page are drawn and that
     * caller never uses iconIds[0]. An index outside iconIds draws nothing.
     */
    public static final void drawFrame(Graphics g, int imgIdx, short x, short y, byte index) {
        if(index < 5) {
            x += 8;
            y += 8;
            if(iconIds != null && index < iconIds.length) {
                Resources.sets[Resources.dialogIconSet].drawAnimated(g, imgIdx, iconIds[index], x, y, false);
            }
        }
    }

    /**
     * A negative icon id is logged and nothing is drawn.
     */
    public static final void drawIcon(Graphics g, int imgIdx, short x, short y) {
        if(imgIdx < 0) {
            Debug.log("drawPublicIcon() iconId < 0");
            return;
        }
        Resources.sets[Resources.publicIconSet].drawStill(g, imgIdx, 0, x, y, false);
    }

    /**
     * Subsystems are set up in a fixed order before any frame: resources, data, scripts, menus, UI
     * images, config, then saves. gameState starts at -1 so the first changeState frees nothing,
     * and the logo images load before the main loop thread starts. Platform.init runs after midlet
     * is stored because it receives the midlet.
     */
    public GameCanvas(MIDlet owner) {
        gameState = -1;
        prevGameState = -1;
        
        Resources.init();
        
        GameData.init();
        
        Script.init();
        Script.initVars();
        
        GameMenu.init();
        
        initRes();
        
        GameConfig.load();
        SaveManager.init();
        
        changeState((byte)0);
        
        this.setFullScreenMode(true);
        midlet = owner;
        instance = this;
        Platform.init(midlet);
        (new Thread(this)).start();
    }
    
    /**
     * Each pass ticks the frame clock with the time since the previous frame began, polls keys and
     * paints through serviceRepaints, which does not return until painting is done. It then yields
     * until frameDelay milliseconds have passed since the frame began, so the default 70 gives at
     * most about 14 frames per second, and time lost in a slow frame is not made up. When running
     * becomes false, for example when message 28 or 29 is dismissed, the loop ends and exitGame
     * runs.
     */
    public final void run() {
        running = true;
        drawFrameTime = System.currentTimeMillis();

        while(running) {
            long frameStart = System.currentTimeMillis();
            FrameClock.tick((byte)0, (int)(frameStart - drawFrameTime));
            KeyInput.update();
            
            this.repaint();
            this.serviceRepaints();
            
            while(frameStart + frameDelay > System.currentTimeMillis()) {
                Thread.yield();
            }
            
            drawFrameTime = frameStart;
        }
        if(!running) {
            exitGame();
        }
    }

    /**
     * Loads the digit and border images used by the UI helpers.
     */
    private static void initRes() {
        UiUtil.loadDigitImages();
        UiUtil.loadBorderImages();
    }
    
    /**
     * The pause screen comes first, then a blocking message box of kind 1 or 2, which is drawn in
     * place of the game. In both cases gameTimer does not advance, so timed states wait; it counts
     * only frames that reach drawState.
     */
    public final void paint(Graphics var1) {
        var1.setFont(FontUtil.font);
        
        this.graphics = var1;

        if(paused) {
            drawPausedScreen(this.graphics);
            this.checkResume();
            return;
        }
            
        if(msgState[msgSlot] > 0) {
            drawMessageBox(this.graphics);
            return;
        }

        ++gameTimer;
        this.drawState(this.graphics);
    }
    
    /**
     * Each case updates first and draws only if the update left gameState unchanged. After a
     * switch, changeState has already released the old state's images and the new state has not
     * set up its drawing yet. State 5 draws nothing and state 11 has no update. An exception is
     * printed, and the overlay and skip cover are still drawn.
     */
    private void drawState(Graphics var1) {
        try {
            switch(gameState) {
            case 0:
                processLogoState();
                if(0 == gameState) {
                    drawLogoState(var1);
                }
                break;
            case 1:
                processMainMenuState();
                if(1 == gameState) {
                    drawMainMenuState(var1);
                }
                break;
            case 2:
                processLoadingState();
                if(2 == gameState) {
                    drawLoadingState(var1);
                }
                break;
            case 3:
                processGamePlayState();
                if(3 == gameState) {
                    drawGamePlayState(var1);

                    // Auto-closing messages of kind 0 are drawn here only, over gameplay; the
                    // other kinds are handled in paint.
                    if(msgState[msgSlot] == 0) {
                        drawMessageBox(var1);
                    }
                }
                break;
            case 4:
                processMainMenuOnDeath();
                if(4 == gameState) {
                    drawImageOnDeath(var1);
                }
                break;
            case 5:
                processExitFromMenuOnDeath();
                if(5 == gameState) {
                }
                break;
            case 7:
                Script.update();
                if(7 == gameState) {
                    Script.draw(var1);
                }
                break;
            case 8:
                processDialogState();
                if(8 == gameState) {
                    drawDialogState(var1);
                }
                break;
            case 9:
                updateAim();
                if(9 == gameState) {
                    drawAim(var1);
                }
                break;
            case 10:
                GameMenu.update();
                if(10 == gameState) {
                    GameMenu.draw(var1);
                }
                break;
            case 11:
                if(11 == gameState) {
                    drawWaitState(var1);
                }
                break;
            case 12:
                processOptionState();
                if(12 == gameState) {
                    drawOptionState(var1);
                }
                break;
            case 13:
                processSoundMenuState();
                if(13 == gameState) {
                    drawSoundMenuState(var1);
                }
                break;
            case 14:
                this.processSubGame();
                if(gameState == 14) {
                    this.drawSubGame(var1);
                }
                break;
            default:
                Debug.log("undefined game state: gameState=" + gameState);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(overlay != null) {
            overlay.draw(var1);
        }
            
        // While a dialog skip is pending, the skip notice covers the whole frame.
        if(skipRequested) {
            var1.setColor(0);
            var1.fillRect(0, 0, 176, 208);
            var1.setColor(16711680);
            var1.drawString("Bỏ qua……", 0, 0, 0);
        }
    }

    /**
     * Drawn instead of the game while it is paused; nothing else is updated.
     */
    public static final void drawPausedScreen(Graphics var0) {
        fillScreen(var0, 0);
        FontUtil.drawString(var0, "Trò chơi tạm dừng...", 88, 104, 17, 16777215);
        FontUtil.drawString(var0, "Trở về", 176, 208, 40, 16777215);
    }
    
    /**
     * Only the 8192 key bit resumes. Music restarts and keys are cleared so the press does not
     * reach the game.
     */
    public final void checkResume() {
        if(KeyInput.isPressed(8192)) {
            // 继续游戏
            resumeMusic();
            paused = false;
            
            KeyInput.clear();
        }
    }

    /**
     * Called when the canvas is hidden. Outside the sub-game it pauses the game and its music.
     * Keys are cleared in every state, so no key stays held after the canvas is shown again.
     */
    public final void hideNotify() {
        if(gameState != 14) {
            paused = true;
            pauseMusic();
        }
        
        KeyInput.clear();
    }
    
    /**
     * The raw code is made positive and mapped to a key bit. Presses are ignored in the sub-game
     * state. With an overlay, keys go to it only while no GameMenu popup is open and are dropped
     * while one is; without an overlay the bit is added to the held keys.
     */
    public final void keyPressed(int keyCode) {
        keyCode = Math.abs(keyCode);
        keyCode = KeyInput.mapKey(keyCode);
        
        if(14 == gameState) {
            return;
        }
        
        if(overlay != null) {
            if(!GameMenu.popupOpen) {
                overlay.onKey(keyCode);
                return;
            }
        } else {
            KeyInput.state |= keyCode;
            KeyInput.setState(KeyInput.state);
        }
    }

    /**
     * Releases clear the bit in every state, including the sub-game, so a key pressed before the
     * sub-game started cannot stay set.
     */
    public final void keyReleased(int keyCode) {
        keyCode = Math.abs(keyCode);
        KeyInput.state &= ~KeyInput.mapKey(keyCode);
        KeyInput.setState(KeyInput.state);        
    }

    /**
     * Starts a new game on the target screen; loadMode 0 makes enterPlay reset the player and the
     * transient variables.
     */
    public static final void enterScreen(byte target) {
        loadMode = 0;
        setScreen(target);
    }
    
    /**
     * Loads both record stores for the 1-based slot. The player is taken from
     * SaveManager.slots[slot - 1], so slot must be 1 or 2.
     */
    public static final void loadSlot(byte slot) {
        // Scene data is read before role data; currentSlot is set afterwards, so later saves go to
        // the same slot.
        SaveManager.load("ARPG_SEN", slot);
        SaveManager.load("ARPG_ROL", slot);
        SaveManager.currentSlot = slot;
        player = SaveManager.slots[slot - 1];
        loadMode = 1;
        if(!player.activated && Platform.flags[4]) {
            Platform.activate();
        }
        
        // The first attachment is not restored from the save; the companion was rebuilt from its
        // template when the player was read.
        player.attachments[0] = null;
        // loadMode is 1 here, so enterPlay keeps the loaded position instead of applying a
        // transition target.
        changeState((byte)2);
    }
    
    /**
     * The current screen's flagged actors are saved before leaving, so they are restored on a
     * return. The target position and direction wait in static fields until enterPlay.
     */
    public static final void enterTransition(byte target, int x, int y, byte dir, boolean unused) {
        targetX = x;
        targetY = y;
        currentDirection = dir;
        snapshotScreen(screen);
        loadMode = 2;
        // Actions 12 and 13 are carried across the transition by needsReset, and enterPlay
        // reapplies action 12.
        if(player.state == 12 || player.state == 13) {
            needsReset = true;
        }

        setScreen(target);
    }

    /**
     * Runs on the canvas thread once loading reaches 100. Snapshot data is restored first. The
     * player is then set up by loadMode, gameState becomes 3, and world flags are mirrored: flag 1
     * into player flag 1024, flag 8 into the portals, and flag 4 freezes the world. The camera
     * focus, messages, effects and companion target are reset and the lists are sorted. The
     * companion is then placed on the player in a new slot, so it joins the lists on the next
     * sortActors.
     */
    public static final void enterPlay() {
        restoreScreen(screen);
        switch(loadMode) {
        case 0:
            player.initNew();
            resetTransient();
            break;
        case 2:
            player.setPosition((short)targetX, (short)targetY);
            player.setDirection(currentDirection);
            break;
        default:
            break;
        }
        
        changeState((byte)3);
        // needsReset is honoured only after a transition; after a new game or a loaded save the
        // player starts in action 0.
        if(needsReset && loadMode == 2) {
            needsReset = false;
            player.setAction((byte)12);
        } else {
            player.setAction((byte)0);
        }

        player.refresh();
        if(world.hasFlag((byte)1)) {
            player.setFlag(1024);
        } else {
            player.clearFlag(1024);
        }

        if(world.hasFlag((byte)8)) {
            world.portalsOn = true;
            Portal.enable();
        } else {
            world.portalsOn = false;
            Portal.disable();
        }

        // A frozen world also forces the player back to action 0, overriding the action 12 chosen
        // above.
        if(world.hasFlag((byte)4)) {
            world.frozen = true;
            player.setAction((byte)0);
        } else {
            world.frozen = false;
        }

        // Variables of kind 2 last for one visit to a screen; every entry zeroes them.
        for(int var1 = 0; var1 < Script.vars.length; ++var1) {
            if(Script.varKinds[var1] == 2) {
                Script.vars[var1] = 0;
            }
        }
        
        clearFx();
        KeyInput.clear();
        // After a save is loaded with pendingMove set, the camera has no focus and stays where it
        // is. Otherwise the preferred focus actor is used if it exists and is not flagged 128, and
        // the player is used if not.
        if(loadMode == 1 && pendingMove) {
            setFocus(null);
        } else {
            if(focusActorId != -1 && actors[focusActorId] != null && !actors[focusActorId].hasFlag(128)) {
                setFocus(actors[focusActorId]);
            } else {
                setFocus(player);
            }

            followFocus();
        }

        msgCount = 0;
        clearFx();
        Actor.targetId = -1;
        if(player.companion != null) {
            player.companion.target = null;
            player.companion.path = null;
        }

        sortActors();
        if(player.companion != null) {
            player.companion.setPosition(player.x, player.y);
            addActor(player.companion);
            player.companion.path = null;
            player.companion.target = null;
        }

        resumeMusic();
        // Script variable 129 mirrors platform flag 0 as 1 or 0, for scripts to read.
        Script.vars[129] = Platform.flags[0] ? (short)1 : (short)0;
    }

    /**
     * Role and scene data go to the current slot. The public store is a single record, slot 1,
     * shared by both save slots.
     */
    public static final void saveGame() {
        SaveManager.save("ARPG_ROL", SaveManager.currentSlot);
        SaveManager.save("ARPG_SEN", SaveManager.currentSlot);
        SaveManager.save("ARPG_PUB", 1);
    }
    
    /**
     * Clears every script variable whose kind is not 0 and every counter that exists; variables of
     * kind 0 survive a new game.
     */
    public static final void resetTransient() {
        int var0;
        for(var0 = 0; var0 < Script.vars.length; ++var0) {
            if(Script.varKinds[var0] != 0) {
                Script.vars[var0] = 0;
            }
        }
        
        for(var0 = 0; var0 < Counters.all.length; ++var0) {
            if(Counters.all[var0] != null) {
                Counters.all[var0].value = 0;
            }
        }
    }
    
    /**
     * Keeps the old screen in lastScreen and enters the loading state, which loads the new screen.
     */
    private static void setScreen(byte target) {
        lastScreen = screen;
        screen = target;
        changeState((byte)2);
    }
    
    /**
     * The game draws to a fixed 176 by 208 area; the point 88, 104 used throughout the class is
     * its centre.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Shaking moves cameraY before the map and actors are drawn, so both shift together. Flash and
     * fade go over the actors, and pooled effects are drawn last.
     */
    public static final void drawWorld(Graphics var0) {
        shakeCamera();
        world.map.draw(var0, cameraX, cameraY);
        drawActors(var0);
        drawFx(var0);
        effects.draw(var0);
    }
    
    /**
     * Drops all actors, the player and the script data. A full teardown also resets Engine and
     * releases every resource set; otherwise set 0 and its images are kept. keptSets is a bitmap
     * with set i at bit i % 64 of word i / 64.
     */
    private static void unloadActors(boolean fullTeardown) {
        player = null;
        focusActor = null;
        if(fullTeardown) {
            Engine.reset();
        }

        long[] keptSets = new long[Resources.setCount / 64 + 1];
        if(!fullTeardown) {
            // Bit 0 keeps set 0 unless this is a full teardown, in which case every
            // set is released.
            keptSets[0] |= 1L;
        }

        unloadUnused(keptSets);
        if(actors != null) {
            for(int i = actors.length - 1; i >= 0; --i) {
                actors[i] = null;
            }

            actors = null;
        }

        Script.scriptData = null;
        Script.eventData = null;
        Script.dialogTexts = null;
        if(world != null) {
            world.cache = null;
        }
    }
    
    /**
     * Shuts the engine down, stops the main loop and tells the platform that the MIDlet has
     * finished.
     */
    public static final void exitGame() {
        Engine.shutdown();
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * gameTimer restarts at 0. The first switch frees what the old state loaded and the second
     * sets up the new state. gameState is assigned last, so setup code such as initSubGame still
     * sees the old state. Calling this with the current state frees and rebuilds that state.
     */
    public static void changeState(byte state) {
        gameTimer = 0;
        switch(gameState) {
        case 0:
            deleteLogoImgs();
            break;
        case 1:
            deleteMainMenuImgs();
            break;
        case 3:
            setKeyStateIdle();
            break;
        case 4:
            deleteImageOnDeath();
            break;
        case 8:
            deleteDialogImgs();
            break;
        case 10:
            GameMenu.exit();
            break;
        case 12:
            deleteOptionImgs();
            break;
        case 13:
            deleteSoundMenuImgs();
            break;
        default:
            break;
        }

        switch(state) {
        case 0:
            initLogoImgs();
            break;
        case 1:
            initMainMenuImgs();
            break;
        case 2:
            startLoading();
            break;
        case 3:
            setKeyStateNone();
            break;
        case 4:
            initImageOnDeath();
            break;
        case 8:
            initDialogImgs();
            break;
        case 9:
            computeAim();
            break;
        case 10:
            GameMenu.enter();
            break;
        case 11:
            resetTimer();
            break;
        case 12:
            initOptionImgs();
            break;
        case 13:
            initSoundMenuImgs();
            break;
        case 14:
            initSubGame();
            break;
        default:
            break;
        }

        // Leaving the sub-game records the state the sub-game was entered from, not 14.
        prevGameState = gameState == 14 ? Platform.returnState : gameState;
        gameState = state;
    }

    private static void initLogoImgs() {
        logoImg1 = UiUtil.loadImage("logo_1");
        logoImg2 = UiUtil.loadImage("logo_2");
        logoImg3 = UiUtil.loadImage("logo_3");
    }
    
    private static void deleteLogoImgs() {
        logoImg1 = null;
        logoImg2 = null;
        logoImg3 = null;
        curImage = null;
    }
    
    /**
     * With all three images present, each logo shows for 15 frames, about one second at 70 ms per
     * frame; a missing image is skipped. After frame 45 the main menu opens at intro stage -3.
     */
    private static void processLogoState() {
        if(gameTimer < 15 && null != logoImg1) {
            curImage = logoImg1;
            return;
        }
        
        if(gameTimer < 30 && null != logoImg2) {
            curImage = logoImg2;
            return;
        }
        
        if(gameTimer < 45 && null != logoImg3) {
            curImage = logoImg3;
            return;
        }
        
        changeState((byte)1);
        subState = -3;
    }
    
    private static void drawLogoState(Graphics var0) {
        // White background with the image centred; anchor 3 is HCENTER | VCENTER.
        fillScreen(var0, 16777215);
        if(null != curImage) {
            var0.drawImage(curImage, 88, 104, 3);
        }
    }
    
    private static void initSoundMenuImgs() {
        curImage = UiUtil.loadImage("music1");
        soundImg = UiUtil.loadImage("music2");
    }
    
    private static void deleteSoundMenuImgs() {
        curImage = null;
        soundImg = null;
    }
    
    /**
     * The 4096 bit turns music on. The 8192 bit turns it off and sets the volume to 0. Both keys
     * return to the main menu.
     */
    private static void processSoundMenuState() {
        if(KeyInput.isPressed(4096)) {
            AudioPlayer.enabled = true;
            changeState((byte)1);
            return;
        }

        if(KeyInput.isPressed(8192)) {
            AudioPlayer.enabled = false;
            AudioPlayer.volume = 0;
            changeState((byte)1);
        }
    }
    
    /**
     * The music1 sheet holds a 50 by 56 picture, drawn centred, and two 26 by 20 labels placed at
     * the bottom-left and bottom-right corners by anchors 36 and 40. music2 is drawn centred below
     * the picture.
     */
    private static void drawSoundMenuState(Graphics var0) {
        fillScreen(var0, 0);
        if(null != curImage) {
            var0.drawRegion(curImage, 0, 0, 50, 56, 0, 88, 74, 3);
            var0.drawImage(soundImg, 88, 124, 3);
            var0.drawRegion(curImage, 50, 0, 26, 20, 0, 0, 208, 36);
            var0.drawRegion(curImage, 50, 20, 26, 20, 0, 176, 208, 40);
        }
    }

    public static final void setWorldMode(byte mode) {
        world.mode = mode;
    }
    
    public static final void pauseMusic() {
        AudioPlayer.pause();
    }
    
    public static final void resumeMusic() {
        AudioPlayer.resume();
    }
    
    /**
     * Resets the screen ids and snapshots and unloads the actors, keeping resource set 0. It then
     * loads menu set 10 and sizes menuAnims to that set's sequence count. When a save exists, the
     * cursor starts on the second item.
     */
    private static void initMainMenuImgs() {
        screen = -1;
        lastScreen = -1;
        screenSnapshots.clear();
        KeyInput.clear();
        unloadActors(false);
        menuIndex = SaveManager.hasSave ? (byte)1 : (byte)0;
        Resources.load((short)10);
        menuAnims = new short[Resources.sets[10].sequenceCount][2];
        MenuBackdrop.init();
        menuTitleImg = UiUtil.loadImage("xzh");
        coverImg = UiUtil.loadImage("fengmian");
        PlayerStats.questFlag = false;
        Portal.active = false;
        PlayerStats.eventFlag = false;

        if(null == dirImg) {
            dirImg = UiUtil.loadImage("dir");
        }
    }
    
    /**
     * Leaves dirImg loaded and returns subState to -1.
     */
    private static void deleteMainMenuImgs() {
        curImage = null;
        menuAnims = null;
        subState = -1;
        menuTitleImg = null;
        coverImg = null;
    }
    
    /**
     * Stages -3 and -2 play the intro and wait for it to end; -1 is the item list; values from 0
     * are the sub-screens that openSubmenu opens. Most key checks return after acting, so one key
     * is handled per frame.
     */
    private static void processMainMenuState() {
        switch(subState){
        case -3:
            // The 2048 bit skips the intro; the intro also ends on its own once introX passes -20.
            if(KeyInput.isPressed(2048)) {
                movingEnd = false;
            }
            
            if(movingEnd) {
                return;
            }
            
            subState = -2;
            return;
        case -2:
            if(isMoving) {
                return;
            }
            
            subState = -1;
            return;
        case -1:
            if(KeyInput.isPressed(20480)) {
                openSubmenu();
                return;
            }
            
            moveMenuCursor();
            return;
        case 0: // 在存档界面时
            // On the save screen the 1 and 2 bits pick slot 1 or 2, and the 16 bit asks to delete
            // the slot with confirm message 51. Confirming starts a new game in an empty slot or
            // loads a filled one.
            if(KeyInput.isPressed(1)) {
                SaveManager.currentSlot = 1;
                return;
            }
            
            if(KeyInput.isPressed(2)) {
                SaveManager.currentSlot = 2;
                return;
            }
            
            if(KeyInput.isPressed(8192)) {
                SaveManager.currentSlot = savedSlot;
                subState = -1;
                return;
            }
            
            if(KeyInput.isPressed(16)) {
                showMessage((byte)2, (byte)51, null);
                return;
            }
            
            if(KeyInput.isPressed(20480)) {
                if(SaveManager.slots[SaveManager.currentSlot - 1] == null) {
                    savedSlot = SaveManager.currentSlot;
                    enterScreen((byte)0);
                    return;
                }
                
                savedSlot = SaveManager.currentSlot;
                loadSlot(SaveManager.currentSlot);
                return;
            }
            break;
        case 2:
            if(KeyInput.isPressed(20480)) {
                Platform.open(Platform.portalId, true);
                return;
            }
            
            if(KeyInput.isPressed(8192)) {
                subState = -1;
                return;
            }
            break;
        case 3: // 背景音乐开关界面
            if(KeyInput.isPressed(8192)) {
                subState = -1;
                return;
            }
            
            if(KeyInput.isPressed(2)) {
                menuCursor = 1;
                return;
            }
            
            if(KeyInput.isPressed(1)) {
                menuCursor = 0;
                return;
            }
            
            // Confirming applies the choice only when it differs from the current music state:
            // volume 40 turns music on and volume 0 turns it off.
            if(KeyInput.isPressed(20480)) {
                subState = -1;
                switch(menuCursor) {
                case 0:
                    if(!AudioPlayer.enabled) {
                        AudioPlayer.setVolume((byte) 40);
                    }
                    break;
                case 1:
                    if(AudioPlayer.enabled) {
                        AudioPlayer.setVolume((byte)0);
                        subState = -1;
                    }
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case 4:
            if(KeyInput.isPressed(8192)) {
                subState = -1;
                return;
            }
            break;
        case 5: // 帮助界面
            // Leaving the help screen does not return here, so the page keys are still read in the
            // same frame.
            if(KeyInput.isPressed(8192)) {
                subState = -1;
            }

            if(KeyInput.isPressed(4)) {
                UiUtil.prevPage();
            }
            
            if(KeyInput.isPressed(8)) {
                UiUtil.nextPage();
                return;
            }
            break;
        case 6: // 确认是否退出游戏界面
            if(KeyInput.isPressed(8192)) {
                subState = -1;
                return;
            }
            
            // Exiting releases the menu images and every resource set before the loop is stopped.
            if(KeyInput.isPressed(20480)) {
                // 退出游戏
                deleteMainMenuImgs();
                unloadActors(true);
                exitGame();
            }
            break;
        default:
            break;
        }
    }
    
    private static void drawMainMenuState(Graphics var0) {
        switch(subState){
        case -3:
            fillScreen(var0, 14276822);
            Resources.sets[10].drawAnimated(var0, 1, menuAnims[1], 88, 104, false);
            if(isMoving) {
                // The clip starts at introX and is wider than the screen, so the picture is
                // uncovered from right to left. Starting at 176, introX takes 197 frames to pass
                // -20.
                var0.setClip(introX, 0, 196, 208);
                Resources.sets[10].drawAnimated(var0, 0, menuAnims[0], 88, 104, false);

                --introX;
                if(introX < -20) {
                    movingEnd = false;
                }
                
                var0.setClip(0, 0, 176, 208);
                FontUtil.drawString(var0, "Nhấn # để bỏ qua", 174, 206, 40, 16711935);
                MenuBackdrop.draw(var0);
                return;
            }
            break;
        case -2:
            Resources.sets[10].drawAnimated(var0, 1, menuAnims[1], 88, 104, false);
            if(isMoving) {
                Resources.sets[10].drawAnimated(var0, 2, menuAnims[2], 88, 104, false);
                // This stage ends when sequence 2's state returns to 0, 0.
                if(menuAnims[2][0] == 0 && menuAnims[2][1] == 0) {
                    isMoving = false;
                }
            }
            
            var0.setClip(0, 0, 176, 208);
            MenuBackdrop.draw(var0);
            return;
        case -1:
            fillScreen(var0, 0);
            if(coverImg != null) {
                var0.drawImage(coverImg, 0, 0, 20);
            }
            
            Resources.sets[10].drawAnimated(var0, 1, menuAnims[1], 88, 104, false);
            Resources.sets[10].drawAnimated(var0, 3, menuAnims[3], 88, 104, false);
            if(cursorMoved) {
                // 光标刚移动的这一帧不画选项文字
                cursorMoved = false;
            } else {
                // The item caption sits at the bottom centre, and item 2 has its own colour.
                FontUtil.drawString(var0, menuItems[menuIndex], 88, 208, 33, menuIndex == 2 ? 16711680 : 16777215);
            }
            
            var0.setClip(0, 0, 176, 208);
            MenuBackdrop.draw(var0);
            return;
        case 0:
            fillScreen(var0, 0);
            
            // The highlight box moves 67 pixels per slot and the title image 63, so slot 2's
            // highlight starts at y 114. layout is then moved 67 pixels down to place the second
            // slot's text.
            layout[0] = 32;
            layout[1] = 47;
            layout[2] = 109;
            layout[3] = 51;
            
            UiUtil.fillAlpha(var0, layout[0], layout[1] + 67 * (SaveManager.currentSlot - 1), layout[2], layout[3], -1593835521);
            var0.drawImage(menuTitleImg, 135, 94 + 63 * (SaveManager.currentSlot - 1), 3);
            UiUtil.drawText(var0, SaveManager.slotInfo[0], (short) 8, layout, 17, SaveManager.currentSlot == 1 ? 2820724 : 8400537);
            layout[1] += 67;
            UiUtil.drawText(var0, SaveManager.slotInfo[1], (short) 8, layout, 17, SaveManager.currentSlot == 2 ? 2820724 : 8400537);
            FontUtil.drawString(var0, "Nhấn 0 xóa lưu trữ", 1, 1, 20, 9961404);
            FontUtil.drawString(var0, "Trở về", 176, 208, 40, 9961404);
            return;
        case 2:
            fillScreen(var0, 0);
            FontUtil.drawString(var0, "Xác định phỏng vấn QQ trong trò chơi sao?", 88, 104, 33, 16777215);
            FontUtil.drawString(var0, "Xác nhận", 0, 208, 36, 16777215);
            FontUtil.drawString(var0, "Trở về", 176, 208, 40, 16777215);
            return;
        case 3:
            fillScreen(var0, 0);
            for(int var3 = 0; var3 < 2; ++var3) {
                FontUtil.drawString(var0, soundTypeStr[var3], 88, 104 + (FontUtil.height + 10) * var3, 17, var3 == menuCursor ? 16711680 : 16777215);
            }
            
            FontUtil.drawString(var0, "Xác nhận", 0, 208, 36, 16777215);
            FontUtil.drawString(var0, "Trở về", 176, 208, 40, 16777215);
            return;
        case 4:
            fillScreen(var0, 0);

            // Uses the layout that openSubmenu set for this screen.
            UiUtil.drawText(var0, GameConfig.aboutText, (short)0, layout, 17, 16777215);
            FontUtil.drawString(var0, "Trở về", 176, 208, 40, 16777215);
            return;
        case 5:
            fillScreen(var0, 0);

            // Header and footer are placed relative to layout: the title and page number 10 pixels
            // above, rules 5 above and 10 below, and the page hints 15 below.
            FontUtil.drawString(var0, "Trợ giúp", layout[0], layout[1]-10, 36, 16777215);
            FontUtil.drawString(var0, (UiUtil.pageIndex + 1) + "/" + UiUtil.pageStarts.length, layout[0] + layout[2], layout[1]-10, 40, 16777215);
            
            var0.setColor(6710886);
            var0.drawLine(layout[0], layout[1]-5, layout[0] + layout[2], layout[1]-5);
            var0.drawLine(layout[0], layout[1] + layout[3] + 10, layout[0] + layout[2], layout[1] + layout[3] + 10);
            
            if(UiUtil.pageIndex < UiUtil.pageStarts.length-1){
            	FontUtil.drawString(var0, "Trang kế tiếp", layout[0] + layout[2], layout[1] + layout[3]+15, 24, 16777215);
            }
            
            if(UiUtil.pageIndex > 0){
            	FontUtil.drawString(var0, "Trang trước", layout[0], layout[1] + layout[3]+15, 20, 16777215);
            }
            
            UiUtil.drawPage(var0, GameConfig.helpText, layout, 13421772);
            FontUtil.drawString(var0, "Trở về", 176, 208, 40, 16777215);
            return;
        case 6:
            fillScreen(var0, 0);
            FontUtil.drawString(var0, "Bạn muốn thoát khỏi trò chơi?", 88, 104, 33, 16777215);
            FontUtil.drawString(var0, "Xác nhận", 0, 208, 36, 16777215);
            FontUtil.drawString(var0, "Hủy bỏ", 176, 208, 40, 16777215);
            break;
        default:
            break;
        }
    }
 
    /**
     * Acts on the highlighted item. Item 0 opens the save screen unless a config prompt is shown
     * first. Item 1 loads the last used slot, or shows message 0 when it is empty. Item 2 opens
     * the platform link. The about and help screens get a 132 pixel wide box centred on screen, so
     * x is (176 - 132) / 2 = 22.
     */
    public static final void openSubmenu() {
        switch(menuIndex) {
        case 0: 
            if(GameConfig.promptEnabled && GameConfig.showPrompt()) {
                return;
            }
            
            subState = 0;
            return;
        case 1:
            // When called from the item list this key bit has just been checked, so the check
            // passes.
            if(KeyInput.isPressed(20480)) {
                if(SaveManager.hasSave && SaveManager.slots[SaveManager.lastSlot - 1] != null) {
                    loadSlot(SaveManager.lastSlot);
                    return;
                }
                
                showMessage((byte) 1, (byte) 0, null);
                return;
            }
            break;
        case 2:
            Platform.open(Platform.portalId, true);
            return;
        case 3: // 打开背景音乐选项界面
            menuCursor = AudioPlayer.enabled ? (byte) 0 : (byte) 1;
            subState = 3;
            return;
        case 4:
            layout[2] = 132;
            layout[3] = 168;
            layout[0] = (short) ((176 - layout[2]) >> 1);
            layout[1] = (short) ((208 - layout[3]) >> 1);
            subState = 4;
            return;
        case 5:
            subState = 5;
            
            layout[2] = 132;
            layout[3] = 104;
            layout[0] = (short) ((176 - layout[2]) >> 1);
            layout[1] = (short) ((208 - layout[3]) >> 1);
            
            // Splits the help text into pages that fit layout; the help screen turns them with
            // UiUtil.prevPage and nextPage.
            UiUtil.initPages(GameConfig.helpText, layout);
            return;
        case 6: // 打开退出游戏选项界面
            subState = 6;
            break;
        default:
            break;
        }
    }
    
    // 游戏主菜单光标移动, 跳过空选项
    public static final void moveMenuCursor() {
        // Moving up adds the item count before the modulo, so 0 wraps to 6. Null items are
        // skipped, so moving up from item 4 lands on item 2. Resetting sequence 11 restarts its
        // animation for the new item.
        if(KeyInput.isPressed(1) || KeyInput.isPressed(4)) {
            --menuIndex;
            menuIndex += menuItems.length;
            menuIndex %= menuItems.length;
            while(menuItems[menuIndex] == null) {
                --menuIndex;
                menuIndex %= menuItems.length;
            }
            cursorMoved = true;
            
            menuAnims[11][0] = 0;
            menuAnims[11][1] = 0;
        } else if(KeyInput.isPressed(2) || KeyInput.isPressed(8)) {
            ++menuIndex;
            menuIndex %= menuItems.length;
            while(menuItems[menuIndex] == null) {
                ++menuIndex;
                menuIndex %= menuItems.length;
            }
            cursorMoved = true;
            
            menuAnims[11][0] = 0;
            menuAnims[11][1] = 0;
        }
    }
    
    public static final void resetTimer() {
        gameTimer = 0;
    }
    
    /**
     * The wait state has no update step, so drawing starts the transition. gameTimer is 0 after
     * changeState and paint adds 1 before drawing, so the screen stays black for two frames and
     * the transition begins on the third.
     */
    public static final void drawWaitState(Graphics var0) {
        var0.setColor(0);
        var0.fillRect(0, 0, 176, 208);
        if(gameTimer >= 3) {
            fillScreen(var0, 0);
            enterTransition(transitionMode, spawnX, spawnY, spawnDir, true);
        }
    }

    /**
     * Music is paused during the load, progress is set to 0 before the thread runs, and the menu
     * backdrop is freed.
     */
    private static void startLoading() {
        pauseMusic();
        loadingProgress = 0;
        startLoaderThread();
        MenuBackdrop.release();
    }

    /**
     * The loader runs every step back to back on its own thread while the canvas thread keeps
     * drawing the progress. An exception stops it below 100, which leaves the game on the loading
     * screen.
     */
    private static void startLoaderThread() {
        menuCursor = -1;
        (new Thread(){
            public final void run() {
                try {
                    while(GameCanvas.getLoadProgress() < 100) {
                        GameCanvas.advanceLoad();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Play starts on the canvas thread, not on the loader thread.
     */
    private static void processLoadingState() {
        if(loadingProgress >= 100) {
            enterPlay();
        }
    }

    /**
     * The number of dots is the progress modulo 4, so 42 gives two dots.
     */
    private static void drawLoadingState(Graphics var0) {
        fillScreen(var0, 0);
        var0.drawString(loadingProgress + "%", 88, 104, 33);
        
        FontUtil.drawString(var0, "Loading", 176 - 7 * FontUtil.halfWidth, 208, 40, 16777215);
        for(int var1 = 0; var1 < loadingProgress % 4; ++var1) {
            FontUtil.drawString(var0, ".", 176 - 7 * FontUtil.halfWidth + var1 * 6, 208, 36, 16777215);
        }
                
        FontUtil.drawString(var0, loadingProgress + "%", 176, 208, 40, 16777215);
    }
    
    private static void setKeyStateNone() {
        KeyInput.clear();
    }

    private static void setKeyStateIdle() {
        KeyInput.clear();
    }
    
    /**
     * Script variable 100 is set when portals are on and one has fired. The lists are rebuilt
     * first, forced near actors are added, every listed actor is updated, active actors think, and
     * the camera follows its focus.
     */
    private static void processGamePlayState() {
        if(world.portalsOn && Portal.isTriggered()) {
            Script.vars[100] = 1;
        }

        sortActors();
        addNearActors();
        updateActors();
        updateEffects();
        followFocus();
        
        if(timedEvent) {
            tickTimedEvent();
        }

        if(player.hasFlag(128)) {
            return;
        }
    }
    
    private static void drawGamePlayState(Graphics var0) {
        drawWorld(var0);
        GameMenu.drawHud(var0);
        drawMessages(var0);
    }
    
    /**
     * The death box is 110 wide and 56 high, 18 more when revives remain; at 74 pixels high it is
     * centred at (33, 67).
     */
    private static void initImageOnDeath() {
        menuCursor = 0;
        dialogBox = new short[4];
        dialogBox[2] = 110;
        dialogBox[3] = (short)(56 + (PlayerStats.reviveCount > 0 ? 18 : 0));
        dialogBox[0] = (short) (88 - (dialogBox[2] >> 1));
        dialogBox[1] = (short) (104 - (dialogBox[3] >> 1));
    }

    private static void deleteImageOnDeath() {
        menuCursor = 0;
        dialogBox = null;
    }
    
    /**
     * The 1 and 2 bits move the cursor. Confirming the first choice uses a revive if any remain
     * and returns to play, and otherwise calls Platform.open with 8. The second choice returns to
     * the main menu.
     */
    private static void processMainMenuOnDeath() {
        if(KeyInput.isPressed(1)) {
            menuCursor = 0;
        } else if(KeyInput.isPressed(2)) {
            menuCursor = 1;
        }
        
        if(KeyInput.isPressed(20480)) {
            switch(menuCursor) {
            case 0:
                if(PlayerStats.reviveCount > 0) {
                    player.revive();
                    changeState((byte)3);
                    return;
                }
                
                Platform.open((byte)8, false);
                return;
            case 1:
                changeState((byte)1);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The map is drawn behind the box without actors. The text appears once drawBox reports the
     * box fully open, and every line after the first is one line lower when revives remain.
     */
    private static void drawImageOnDeath(Graphics var0) {
        world.map.draw(var0, cameraX, cameraY);
        
        if(UiUtil.drawBox(var0, dialogBox, -1056968771)) {
            short var1 = dialogBox[1];
            
            short var2 = (short) (var1 + 4);
            int var3 = 17;
            
            FontUtil.drawString(var0, "Nhân vật đã chết! Bạn lựa chọn ", dialogBox[0] + (dialogBox[2] >> 1), var2, var3, 0);

            var0.setColor(2820724);
            if(PlayerStats.reviveCount > 0) {
                var2 += FontUtil.height + 4;
                FontUtil.drawString(var0, "( còn thừa" + PlayerStats.reviveCount + " lần hồi sinh)", dialogBox[0] + (dialogBox[2] >> 1), var2, var3, 2717196);
            }
            
            var2 += FontUtil.height + 4;
            
            var0.drawLine(dialogBox[0] + 8, var2, dialogBox[0] + dialogBox[2] - 8, var2);
            
            var2 += 6;

            FontUtil.drawString(var0, "Hồi sinh", dialogBox[0] + (dialogBox[2] >> 1), var2, var3, menuCursor == 0 ? 16711680 : 2820724);
            
            var2 += FontUtil.height + 4;
            
            FontUtil.drawString(var0, "Về menu chính", dialogBox[0] + (dialogBox[2] >> 1), var2, var3, menuCursor == 1 ? 16711680 : 2820724);

            dialogReady = true;
        }
    }
    
    /**
     * State 5 returns to the main menu on its first update.
     */
    private static void processExitFromMenuOnDeath() {
        changeState((byte)1);
    }

    /**
     * Clears the companion's target, then looks up the speaker, text and signs, and turns a
     * Monster speaker toward the player. Unless the player has flag 512, the player is set to
     * action 0, or to action 12 during actions 12 and 13. The first page starts as the whole text,
     * and menuMode picks the box layout.
     */
    private static void initDialogImgs() {
        Actor.targetId = -1;
        if(player.companion != null) {
            player.companion.target = null;
            player.companion.path = null;
        }
            
        dialogActor = getActor(dialogId); 
        dialogText = Script.dialogTexts[dialogIndex];
        dialogSigns = Script.dialogSigns[dialogIndex];
        dialogSignCount = dialogSigns.length / 3;
        // A text has at most as many icons as signs; the bubble layout counts them exactly.
        dialogImageCount = (byte) dialogSignCount;
        
        if(Script.speaker instanceof Monster) {
            Script.speaker.setDirection(Script.speaker.directionTo(player));
        }

        if(!player.hasFlag(512)){
            if(player.state != 12 && player.state != 13) {
                player.setAction((byte)0);
            } else {
                player.setAction((byte)12);
            }
        }

        dialogStart = 0;
        dialogEnd = dialogText.length();
        dialogColor = 2820724;
        switch(menuMode) {
        case 0:
            dialogBox = null;
            dialogBox = layoutDialog(dialogActor, dialogText);
            return;
        case 1:
            dialogBox = null;
            dialogBox = new short[]{10, 80, 156, 48};
            return;
        case 2:
            dialogBox = new short[]{10, 20, 156, 168};
            computeVisibleLines();
            return;
        case 3:
            dialogBox = null;
            fadeAlpha = 0;
            fadeState = 0;
            dialogBox = new short[]{10, 80, 156, 48};
            return;
        case 4:
            dialogBox = layoutTextBox(dialogText);
            break;
        default:
            break;
        }
    }

    /**
     * The box is a single line when there are no break signs and the text plus 16 pixels per icon
     * fits in 88 pixels; otherwise it is 92 by 36. It sits 50 pixels above the speaker and is kept
     * between 6 and the far edge minus the box size minus 12. With fullWidth 12, five characters
     * and one icon, 60 + 16 = 76 fits, giving width 80 and height 18; a speaker at screen (100,
     * 120) then gives x 58 and y 52.
     */
    public static final short[] layoutDialog(Actor speaker, String text) {
        short screenX = (short) (speaker.x - cameraX);
        short screenY = (short) (speaker.y - cameraY);
        int breaks = 0;
        // This counts line-break signs, stepping by 3 over the kinds of the whole triple array.
        for(byte i = 1; i < dialogSigns.length; i += 3) {
            if(dialogSigns[i] == 0) {
                ++breaks;
            }
        }
        
        dialogImageCount = 0;
        for(byte i = 0; i < dialogSignCount; ++i) {
            if(dialogSigns[i * 3 + 1] == 1) {
                ++dialogImageCount;
            }
        }

        short width;
        int height;
        if(breaks <= 0 && text.length() * FontUtil.fullWidth + dialogImageCount * 16 <= 88) {
            width = (short)(text.length() * FontUtil.fullWidth + dialogImageCount * 16 + 4);
            height = 18;
        } else {
            width = 92;
            height = 36;
        }
        
        short left = (short) (screenX - (width >> 1) - 2);
        short top = (short) (screenY - height - 50);
        short x = (short) (left > 6 ? (left > 176 - width - 12 ? 176 - width - 12 : left) : 6);
        short y = (short) (top > 6 ? (top > 208 - height - 12 ? 208 - height - 12 : top) : 6);
        UiUtil.animStep = 1;
        return new short[]{x, y, width, (short)height, screenX, (short)(screenY - 50 + 10)};
    }
    
    /**
     * Centres a one-line box on x 88 at y 52, as wide as the text at halfWidth per character; ten
     * characters at halfWidth 6 give x 28 and width 120.
     */
    public static final short[] layoutTextBox(String text) {
        short half = (short)(text.length() * FontUtil.halfWidth);
        UiUtil.animStep = 0;
        textPhase = 0;
        return new short[]{(short)(88 - half), 52, (short)(half << 1), (short)(FontUtil.height + 4)};
    }
    
    /**
     * Mode 2 has no opening animation, so input is accepted at once. A 168 pixel box with a 12
     * pixel font fits 168 / 16 = 10 lines.
     */
    private static void computeVisibleLines() {
        dialogReady = true;
        visibleLines = (byte)(dialogBox[3] / (FontUtil.height + 4));
    }
    
    /**
     * Frees the text and signs and clears dialogReady, so the next dialog waits for its own box to
     * open.
     */
    private static void deleteDialogImgs() {
        if(dialogActor != null) {
            dialogActor = null;
        }
        
        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        UiUtil.animStep = 1;
        dialogReady = false;
    }

    /**
     * While a skip is pending, the dialog ends at once. Actors keep updating behind it. Turning a
     * page moves dialogStart to where drawDialogText cut the text, restores the full end for the
     * next draw to cut again, and carries the last colour over; on the last page the same key
     * returns to script state 7.
     */
    private static void processDialogState() {
        if(skipRequested) {
            changeState((byte)7);
            return;
        }

        updateActors();
        if(!dialogReady) {
            return;
        }

        switch(menuMode) {
        case 2:
            if(KeyInput.isPressed(16392)) {
                if(dialogEnd == dialogText.length()) {
                    changeState((byte)7);
                } else {
                    dialogStart = dialogEnd;
                    dialogEnd = dialogText.length();
                    dialogColor = lastColor;
                }
                
                KeyInput.clear();
                return;
            }
            
            if(KeyInput.isPressed(8192)) {
                changeState((byte)7);
            }
            return;
        case 3:
            // Confirming during the fade-in jumps to full alpha and starts the fade-out; later
            // presses are ignored.
            if(KeyInput.isPressed(16384)) {
                if(fadeState == 0) {
                    fadeAlpha = 255;
                    fadeState = 1;
                }
                return;
            }
            break;
        case 4:
            // The banner mode takes no input and ends on its own in drawDialogState.
            break;
        default:
            // Bubbles and fixed boxes advance on the 16384 bit. When armed, the 2048 bit pages the
            // same way, but on the last page it also sets skipRequested, so the dialogs that
            // follow are skipped too.
            if(!KeyInput.isPressed(16384) && !skipRequested) {
                if(KeyInput.isPressed(2048) && skipArmed) {
                    if(dialogEnd == dialogText.length()) {
                        skipRequested = true;
                        skipArmed = false;
                        changeState((byte)7);
                    } else {
                        dialogStart = dialogEnd;
                        dialogEnd = dialogText.length();
                        dialogColor = lastColor;
                    }
                    
                    KeyInput.clear();
                }
                return;
            }

            if(dialogEnd == dialogText.length()) {
                changeState((byte)7);
            } else {
                dialogStart = dialogEnd;
                dialogEnd = dialogText.length();
                dialogColor = lastColor;
            }
            
            KeyInput.clear();
            return;
        }
    }

    /**
     * The world is drawn behind every dialog mode, and modes 0 and 1 show text only once their box
     * is open. Mode 3 moves alpha by 15 per frame, so it takes 17 frames to fade in and 17 to fade
     * out before returning to the script; the strip behind the text uses half that alpha. Mode 4
     * opens the banner, holds it for 21 frames after it has opened, then closes it and returns to
     * the script.
     */
    private static void drawDialogState(Graphics var0) {
        drawWorld(var0);
        if(skipArmed) {
            var0.setColor(16776960);
            FontUtil.drawString(var0, "Nhấn # để bỏ qua", 174, 206, 40, 9961404);
        }

        switch(menuMode) {
        case 0:
            if(UiUtil.drawBubble(var0, dialogBox, -1056968771)) {
                drawDialogText(var0, 2, dialogBox);
                dialogReady = true;
                return;
            }
            break;
        case 1:
            if(UiUtil.drawBox(var0, dialogBox, -1056968771)) {
                drawDialogText(var0, 2, dialogBox);
                dialogReady = true;
                return;
            }
            break;
        case 2:
            drawDialogText(var0, visibleLines, dialogBox);
            if(dialogEnd < dialogText.length()) {
                return;
            }
            break;
        case 3:
            dialogReady = true;
            if(fadeState == 0) {
                fadeAlpha += 15;
                if(fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    fadeState = 1;
                }
            } else if(fadeState == 1) {
                fadeAlpha -= 15;
                if(fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    changeState((byte)7);
                    return;
                }
            }
            
            UiUtil.fillAlpha(var0, 0, dialogBox[1], 176, FontUtil.height + 4, (fadeAlpha / 2) << 24);
            drawDialogText(var0, 2, dialogBox);
            return;
        case 4:
            GameMenu.drawHud(var0);
            if(textPhase == 0) {
                if(UiUtil.drawBanner(var0, dialogText, dialogBox, -2013265920, textPhase)) {
                    dialogReady = true;
                    ++holdTicks;
                }
                
                if(holdTicks > 20) {
                    holdTicks = 0;
                    textPhase = 1;
                    return;
                }
                break;
            }

            if(UiUtil.drawBanner(var0, dialogText, dialogBox, -2013265920, textPhase)) {
                changeState((byte)7);
                return;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Walks the characters from dialogStart to dialogEnd inclusive, so signs placed just after the
     * last character still apply. Every sign triple at a character's position is applied before
     * that character. A line wraps on a break sign, when the character would pass the right edge,
     * or at a space beyond wrapLimit, which is one sample word's width from the edge; a wrapping
     * space takes no width. When the next line would start below bottom, dialogEnd is set there
     * and the page ends.
     */
    private static void drawDialogText(Graphics g, int visibleLines, short[] box) {
        int x = box[0];
        int y = box[1] + 3;
        byte iconCount = 0;
        g.setColor(dialogColor);
        int right = box[0] + box[2];
        int wrapLimit = right - FontUtil.stringWidth("nhung");
        byte fontHeight = FontUtil.height;
        int bottom = box[1] + box[3] - fontHeight + 4;
        
        for(int i = dialogStart; i <= dialogEnd; ++i) {
            boolean lineBreak = false;
            int offset = 0;
            // Sign scanning stops once more icons have been drawn than dialogImageCount.
            for(int sign = 0; sign < dialogSignCount && iconCount <= dialogImageCount; ++sign) {
                if(i == dialogSigns[offset]) {
                    switch(dialogSigns[offset + 1]) {
                    case 0:
                        lineBreak = true;
                        break;
                    case 1:
                        byte icon = (byte) (dialogSigns[offset + 2] - 1);
                        if(x + 16 > right) {
                            x = box[0] + 2;
                            y += fontHeight;
                            if(y > bottom) {
                                // The break leaves the switch, so the next sign is read from the
                                // next triple and the icon waits for the next page.
                                dialogEnd = i;
                                break;
                            }
                        }

                        ++iconCount;
                        drawFrame(g, icon, (short) x, (short) y, iconCount);
                        x += 16;
                        break;
                    case 2:
                        short colorIndex = dialogSigns[offset + 2];
                        g.setColor(UiUtil.palette[colorIndex]);
                        break;
                    case 3:
                        g.setColor(2820724);
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[offset + 1]);
                        break;
                    }
                }
                offset += 3;
            }

            if(i < dialogEnd) {
                char ch = dialogText.charAt(i);
                byte width = FontUtil.charWidth(ch);
                int nextX = x + width;
                if(lineBreak || nextX > right || (ch == ' ' && nextX > wrapLimit)) {
                    x = box[0];
                    nextX = x;
                    if(ch != ' ') {
                        nextX += width;
                    }

                    y += fontHeight;
                    if(y > bottom) {
                        // After the cut, dialogEnd equals i, so the i < dialogEnd check
                        // stops every later character.
                        dialogEnd = i;
                        continue;
                    }
                }
                
                int color = g.getColor();
                // In mode 3 the colour's alpha byte follows fadeAlpha, so the text fades with its
                // strip.
                if(menuMode == 3) {
                    color = (fadeAlpha << 24) | (color & 0xffffff);
                }
                
                FontUtil.drawString(g, String.valueOf(ch), x, y, 20, color);
                x = nextX;
                if(i == dialogText.length() - 1) {
                    dialogEnd = dialogText.length();
                }
            }
        }

        lastColor = g.getColor();
    }
        
    /**
     * Starts the pan at the view centre and splits the movement into equal steps along the angle
     * to the target. A non-positive aimSpeed is replaced by 5 before the division, so a distance
     * of 100 at speed 5 takes 20 frames.
     */
    private static void computeAim() {
        aimX = cameraX + 88;
        aimY = cameraY + 104;
        
        int targetAngle = UiUtil.angleOf(aimTargetX - aimX, aimTargetY - aimY);
        
        aimStepX = UiUtil.cosScaled(aimSpeed, targetAngle);
        aimStepY = UiUtil.sinScaled(aimSpeed, targetAngle);
        if(aimSpeed <= 0) {
            aimSpeed = 5;
        }
        
        aimSteps = UiUtil.approxDistance(Math.abs(aimX - aimTargetX), Math.abs(aimY - aimTargetY)) / aimSpeed;
    }
    
    /**
     * Each frame moves the centre one step, recentres the camera on it and keeps the actors
     * updating. After the last step, control returns to the script.
     */
    private static void updateAim() {
        if(aimSteps == 0) {
            changeState((byte)7);
            return;
        }
        
        --aimSteps;
        aimX += aimStepX;
        aimY += aimStepY;
        
        clampCamera(aimX, aimY);
        
        sortActors();
        Engine.refresh();
        updateActors();
    }
    
    private static void drawAim(Graphics var0) {
        drawWorld(var0);
    }
        
    /**
     * A negative id returns null without logging; an id out of range or an empty slot is logged
     * and returns null.
     */
    public static final Actor getActor(int id) {
        if(id < 0) {
            return null;
        }

        Actor actor = null;
        if(id < actors.length) {
            actor = actors[id];
        }

        if(actor == null) {
            Debug.log("runScript()->getObject(): nhân vật không có sáng tạo, thỉnh kiểm tra đo lường có hay không vi toàn cục kích hoạt! actorID=" + id);
        }

        return actor;
    }
    
    /**
     * Runs one load step per call, chosen by the current progress value, then increases progress
     * by one and returns the old value. Step 0 frees the sets the new screen does not need, 5
     * loads the script, 10 the world, and from 15 on one resource set loads per call. With three
     * sets, 15, 16 and 17 load them, 18 finds none left and jumps to 95, 96 loads the companion
     * set, and 99 finishes the world.
     */
    private static int updateLoadStep() throws Exception {
        if(loadingProgress == 0) {
            prepareArea(screen, lastScreen);
            System.gc();
        } else if(loadingProgress == 5) {
            Script.loadScreen(screen);
        } else if(loadingProgress == 10) {
            if(world != null) {
                world.actorData = null;
            }
            
            world = GameWorld.load(screen);
        } else if(loadingProgress >= 15 && loadingProgress <= 95) {
            if(++menuCursor < Resources.screenSets[screen].length) {
                Resources.load(Resources.screenSets[screen][menuCursor]);
                
                // With more than 81 sets, progress would pass 95, so it is held at 94 until every
                // set has loaded.
                loadingProgress = loadingProgress == 95 ? 94 : loadingProgress;
            } else {
                loadingProgress = 95;
            }
        } else if(loadingProgress == 96) {
            if(player != null) {
                if(player.companion != null) {
                    Resources.load(player.companion.animId);
                }

                // On chapters divisible by 3, message 28 or 29 may be shown depending on
                // GameConfig.flags; dismissing either one stops the main loop.
                if(player.chapter % 3 == 0) {
                    if((GameConfig.flags & 2) == 0) {
                        showMessage((byte) 1, (byte) 28, null);
                    } else if((GameConfig.flags & 1) != 0) {
                        showMessage((byte) 1, (byte) 29, null);
                    }
                }
            }
        } else if(loadingProgress == 99) {
            world.finishLoad();
        }
        
        System.gc();
        return loadingProgress++;
    }
    
    // 释放未在 keptSets 位图中标记的动画及其不再使用的图片
    private static final void unloadUnused(long[] keptSets) {
        // First, every kept set marks the images it uses; then every loaded image that no kept set
        // marked is released. Bits are addressed as word i / 64, bit i % 64, so set 70 is bit 6 of
        // word 1.
        long[] keptImages = new long[Resources.imageCount / 64 + 1];

        int i;
        for(i = 0; i < Resources.setCount; ++i) {
            if((keptSets[i / 64] & (1L << i % 64)) != 0L) {
                if(Resources.sets[i] != null) {
                    Resources.sets[i].markImages(keptImages);
                }
            } else if(Resources.sets[i] != null) {
                Resources.sets[i].release();
                Resources.sets[i] = null;
            }
        }

        for(i = 0; i < Resources.imageCount; ++i) {
            if(Resources.images[i] != null && (keptImages[i / 64] & (1L << i % 64)) == 0L) {
                Resources.images[i].release();
                Resources.images[i] = null;
            }
        }
    }
    
    /**
     * Keeps the new screen's sets, set 0 and the companion's set, and releases everything else
     * through unloadUnused. It then drops the old script data and clears the think resume point.
     */
    private static void prepareArea(int nextScreen, int prevScreen) {
        long[] keptSets = new long[Resources.setCount / 64 + 1];

        for(int i = Resources.screenSets[nextScreen].length - 1; i >= 0; --i) {
            short set = Resources.screenSets[nextScreen][i];
            keptSets[set / 64] |= 1L << set % 64;
        }

        keptSets[0] |= 1L;
        if(player != null && player.companion != null) {
            short petSet = player.companion.animId;
            keptSets[petSet / 64] |= 1L << petSet % 64;
        }

        unloadUnused(keptSets);
        Script.scriptData = null;
        Script.eventData = null;
        Script.dialogTexts = null;
        resumeIndex = -1;
    }

    public static final void followFocus() {
        if(focusActor != null) {
            clampCamera(focusActor.x, focusActor.y);
        }
    }
    
    /**
     * Engine.refresh runs only when the focus changes to another actor, not when the focus is
     * cleared.
     */
    public static final void setFocus(Actor actor) {
        if(actor != null && actor != focusActor) {
            Engine.refresh();
        }
        
        focusActor = actor;
    }

    /**
     * Takes the point the view should centre on and keeps the view inside the map. On a map 500
     * pixels wide, a centre x of 40 becomes 88 (cameraX 0) and 480 becomes 412 (cameraX 324).
     */
    private static void clampCamera(int var0, int var1) {
        if(var1 < 104) {
            var1 = 104;
        } else if(var1 > world.map.height - 104) {
            var1 = world.map.height - 104;
        }

        if(var0 < 88) {
            var0 = 88;
        } else if(var0 > world.map.width - 88) {
            var0 = world.map.width - 88;
        }

        // When the map is narrower or shorter than the view, the camera is centred on the map
        // instead.
        if(world.map.width <= 176) {
            var0 = world.map.width >> 1;
        }

        if(world.map.height <= 208) {
            var1 = world.map.height >> 1;
        }
        
        cameraX = var0 - 88;
        cameraY = var1 - 104;
        
        cameraBounds[0] = (short) (var0 - 88);
        cameraBounds[1] = (short) (var1 - 104);
        cameraBounds[2] = (short) (var0 + 88);
        cameraBounds[3] = (short) (var1 + 104);
        
        worldBounds[0] = (short) (var0 - 176);
        worldBounds[1] = (short) (var1 - 208);
        worldBounds[2] = (short) (var0 + 176);
        worldBounds[3] = (short) (var1 + 208);
    }
    
    /**
     * Lets effect actors and active actors flagged 8 think. If a think switches to script state 7,
     * the index is saved and the loop stops. The next call starts again at that actor, so the rest
     * of the list thinks on a later gameplay frame.
     */
    public static final void updateEffects() {
        int var1;
        if(effectActors != null) {
            for(var1 = 0; var1 < effectActors.length; ++var1) {
                if(effectActors[var1] != null && effectActors[var1].hasFlag(8)) {
                    effectActors[var1].think();
                }
            }
        }

        for(var1 = resumeIndex >= 0 ? resumeIndex : 0; var1 < activeCount; ++var1) {
            Actor var2;
            if((var2 = actors[activeIds[var1]]) != null && var2.hasFlag(8)) {
                var2.think();
                if(7 == gameState) {
                    // 脚本开始执行, 记下位置, 之后从这里继续
                    resumeIndex = var1;
                    return;
                }
            }
        }
        
        resumeIndex = -1;
    }
    
    /**
     * Updates the effect actors, then the back, middle and front lists from last to first. The
     * lists hold ids from the last sortActors and are read without null checks, so no actor may be
     * removed from the table between that sort and this call.
     */
    public static final void updateActors() {
        if(effectActors != null) {
            for(int var1 = 0; var1 < effectActors.length; ++var1) {
                if(effectActors[var1] != null) {
                    effectActors[var1].update();
                }
            }
        }

        Actor var3;
        int var2;
        for(var2 = backCount - 1; var2 >= 0; --var2) {
            var3 = actors[backIds[var2]];
            var3.update();
        }

        for(var2 = midCount - 1; var2 >= 0; --var2) {
            var3 = actors[midIds[var2]];
            var3.update();
        }

        for(var2 = frontCount - 1; var2 >= 0; --var2) {
            var3 = actors[frontIds[var2]];
            var3.update();
        }
    }

    /**
     * A newer snapshot of the same screen replaces the older one.
     */
    private static final void putSnapshot(int screen, byte[] data) {
        screenSnapshots.put(String.valueOf(screen), data);
    }
    
    /**
     * Only actors flagged 32 are written, in descending id order. restoreScreen reads in the same
     * order, so the flag set must not change between saving and loading.
     */
    public static final void snapshotScreen(int screen) {
        // An exception before putSnapshot is printed and leaves any earlier snapshot of this
        // screen in place.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            Actor actor;
            for(int i = actors.length - 1; i >= 0; --i) {
                if((actor = actors[i]) != null && actor.hasFlag(32)) {
                    actor.save(out);
                }
            }

            putSnapshot(screen, bytes.toByteArray());
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a snapshot for this screen, the actors keep the data the world loaded. Otherwise
     * each flagged actor reads its block in the same descending order and then reapplies its entry
     * of world.actorData; a failure is printed and the loop continues.
     */
    private static final void restoreScreen(int screen) {
        byte[] data;
        if((data = (byte[])screenSnapshots.get(String.valueOf(screen))) == null) {
            return;
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        
        Actor actor;
        for(int i = actors.length - 1; i >= 0; --i) {
            if((actor = actors[i]) != null && actor.hasFlag(32)) {
                try {
                    actor.load(in);
                    actor.applyData(world.actorData[actor.dataIndex]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
        
    /**
     * Searches from the first dynamic id for a free slot; when the table is full it logs and
     * returns -1.
     */
    public static final short allocActorSlot() {
        for(short id = world.firstDynamicId; id < actors.length; ++id) {
            if(actors[id] == null) {
                createdId = id;
                return createdId;
            }
        }
        
        Debug.log("CGame():createObject(): mở rộng nhân số đã đã vượt qua: 60");
        return -1;
    }

    /**
     * Returns false when no slot is free; otherwise the actor takes the slot and its id.
     */
    public static final boolean addActor(Actor actor) {
        short id;
        if((id = allocActorSlot()) == -1) {
            return false;
        }

        actors[id] = actor;
        actor.id = id;
        return true;
    }

    /**
     * Places a copy of the template at (x, y), facing dir, in a new slot. It returns null when the
     * table is full or the template is null; allocActorSlot has still updated createdId in that
     * case.
     */
    public static final Actor spawnActor(Actor template, short x, short y, byte dir) {
        short id;
        if((id = allocActorSlot()) != -1 && template != null) {
            actors[id] = Actor.copy(template, x, y, dir);
            actors[id].id = id;
            return actors[id];
        }
        
        return null;
    }
    
    /**
     * Without a player, only the base value is returned. In worlds with flag 2 the result adds
     * attribute 12, three times variable 54, variable 53 and a level value; otherwise it is the
     * level value plus the base. The level is attribute 12 divided by 8, plus 1, so 20 gives level
     * 3. Sums are cut to short.
     */
    public static final int getHudValue() {
        if(player == null) {
            return GameWorld.baseValue;
        }
        
        if(world.hasFlag((byte)2)) {
            short value = player.attrs[12];
            value = (short) (value + GameWorld.baseValue);
            value = (short) (value + Script.vars[54] * 3);
            value = (short) (value + Script.vars[53]);
            value = (short) (value + UiUtil.levelValue((player.attrs[12] >> 3) + 1));
            return value;
        }
        
        return UiUtil.levelValue((player.attrs[12] >> 3) + 1) + GameWorld.baseValue;
    }

    /**
     * Picks the actor class from the template's type code. Codes 0 and 8 create nothing, and
     * unknown codes give a plain Actor.
     */
    public static final Actor createActor(int template) {
        switch(Resources.actorTypes[template]) {
        case 0:
            return null;
        case 8:
            return null;
        case 9:
            return new Pickup();
        case 10:
            return new Monster();
        case 20:
        case 300:
            return new Portal();
        case 50:
        case 51:
            return new Projectile();
        case 60:
            return new Projectile();
        case 101:
        case 102:
        case 104:
            return new Overlay();
        case 120:
            return new Pet();
        default:
            return new Actor();
        }
    }
    
    /**
     * Rebuilds the active and draw lists from scratch, from the highest id down. Actors flagged
     * 128 are not listed. A dynamic one frees its slot, and in flag 2 worlds types 20 and 60
     * adjust variable 55. A scene actor with trait 1 and params[2] above 0 counts respawnTimer
     * down; at 0 it is reset to its home and stays flagged, and effect 58 is spawned there. A
     * removed actor that was the target clears the target.
     */
    public static final void sortActors() {
        activeCount = 0;
        midCount = 0;
        frontCount = 0;
        backCount = 0;

        for(int var2 = actors.length - 1; var2 >= 0; --var2) {
            Actor var1;
            if((var1 = actors[var2]) == null) {
                continue;
            }
            
            if(var1.hasFlag(128)) {
                if(var2 >= world.firstDynamicId) {
                    if(world.hasFlag((byte)2)) {
                        switch(var1.type) {
                        case 20:
                            ++Script.vars[55];
                            break;
                        case 60:
                            --Script.vars[55];
                            break;
                        default:
                            break;
                        }
                    }
                    
                    actors[var2] = null;
                } else if(var1.hasTrait(1) && var1.params[2] > 0 && --var1.respawnTimer <= 0) {
                    switch(var1.type) {
                    case 60:
                        var1.setLife((short)0);
                        var1.clearFlag(16);
                        var1.clearFlag(8);
                        var1.setFlag(128);
                        break;
                    default:
                        var1.respawn();
                        var1.setFlag(128);
                        var1.clearFlag(16);
                        var1.clearFlag(8);
                        var1.setAction((byte)0);
                        var1.setPosition(var1.homeX, var1.homeY);
                        break;
                    }

                    effects.spawn(Resources.effectSet, (short)58, var1.homeX, var1.homeY, (short)4);
                }
                
                if(Actor.targetId == var2) {
                    Actor.targetId = -1;
                    if(player.companion != null) {
                        player.companion.target = null;
                        player.companion.path = null;
                    }
                }
            } else {
                // Live actors are listed by type. Type 0 is always listed. Type 9 joins the front
                // layer once attrs[9] has reached 0, and the counter is decremented on every sort.
                // Other types are listed when on screen; off screen they stay active only with
                // flag 4, and types 20 and 120 also inside worldBounds. Types 101 and 102 become
                // active but are never put in a draw list.
                switch(var1.type) {
                case 0:
                    queueActive(var1);
                    midCount = pushSorted(var1, midIds, midCount);
                    break;
                case 9:
                    if(var1.attrs[9]-- <= 0) {
                        queueActive(var1);
                        frontCount = pushSorted(var1, frontIds, frontCount);
                    }
                    break;
                case 20:
                case 120:
                    if(UiUtil.intersects(var1.getBounds(), cameraBounds)) {
                        queueActive(var1);
                        midCount = pushSorted(var1, midIds, midCount);
                        break;
                    }

                    if(var1.hasFlag(4) || UiUtil.intersects(var1.getBounds(), worldBounds)) {
                        queueActive(var1);
                    }
                    
                    // An off-screen type 20 or 120 actor that was the target stops being the
                    // target.
                    if(Actor.targetId == var2) {
                        Actor.targetId = -1;
                        if(player.companion != null) {
                            player.companion.target = null;
                            player.companion.path = null;
                        }
                    }
                    break;
                case 50:
                    if(UiUtil.intersects(var1.bounds, cameraBounds)) {
                        queueActive(var1);
                        midCount = pushSorted(var1, midIds, midCount);
                        break;
                    }

                    if(var1.hasFlag(4)) {
                        queueActive(var1);
                    }
                    break;
                case 101:
                case 102:
                    if(var1.hasFlag(4)) {
                        queueActive(var1);
                        break;
                    }

                    if(UiUtil.intersects(var1.bounds, cameraBounds)) {
                        queueActive(var1);
                    }
                    break;
                default:
                    if(UiUtil.intersects(var1.getBounds(), cameraBounds)) {
                        queueActive(var1);
                        midCount = pushSorted(var1, midIds, midCount);
                        break;
                    }

                    if(var1.hasFlag(4)) {
                        queueActive(var1);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Ids beyond the 120th are dropped without notice.
     */
    private static void queueActive(Actor actor) {
        if(activeCount < activeIds.length) {
            activeIds[activeCount++] = actor.id;
        }
    }
    
    // 按 y 坐标有序插入绘制列表
    private static byte pushSorted(Actor actor, short[] ids, byte count) {
        // Only actors flagged 16 are drawn, and a full list drops the actor. Inserting shifts the
        // later ids up by one.
        if(!actor.hasFlag(16)) {
            return count;
        }

        if(count < ids.length) {
            if(count > 0) {
                short index;
                if((index = (short) findInsertIndex(actor.y, ids, count)) != count) {
                    for(short i = count; i > index; --i) {
                        ids[i] = ids[i - 1];
                    }
                }

                ids[index] = actor.id;
                ++count;
            } else {
                ids[count++] = actor.id;
            }
        }

        return count;
    }
    
    /**
     * Binary search in a list sorted by descending y for the index where y belongs; an equal y
     * returns that element's index. For ys 90, 60, 30 and y 50 it returns 2. An empty list returns
     * -1, which pushSorted avoids by checking the count first.
     */
    public static final int findInsertIndex(short y, short[] ids, byte count) {
        int low = 0;
        int high = count - 1;
        int mid = -1;

        while(low <= high) {
            mid = low + high >> 1;

            if(y > actors[ids[mid]].y) {
                if(mid != 0 && y >= actors[ids[mid - 1]].y) {
                    high = mid - 1;
                    continue;
                }
                return mid;
            }

            if(y >= actors[ids[mid]].y) {
                return mid;
            }

            if(mid == count - 1 || y > actors[ids[mid + 1]].y) {
                return mid + 1;
            }

            low = mid + 1;
        }

        return mid;
    }
    
    /**
     * Near actors missing from the active list are added to it and to the middle layer; the check
     * is a linear search of activeIds.
     */
    private static final void addNearActors() {
        int var0 = nearCount;
        while(--var0 >= 0) {
            boolean var1 = false;
            int var2 = activeCount;
            
            while(--var2 >= 0) {
                if(nearIds[var0] == activeIds[var2]) {
                    var1 = true;
                    break;
                }
            }

            if(!var1) {
                queueActive(actors[nearIds[var0]]);
                midCount = pushSorted(actors[nearIds[var0]], midIds, midCount);
            }
        }
    }
    
    /**
     * Effect actors go under everything, followed by the back, middle and front layers. Each list
     * is drawn from its end, lowest y first, and positions become screen positions by subtracting
     * the camera.
     */
    private static final void drawActors(Graphics var0) {
        int var1;
        if(effectActors != null) {
            for(var1 = 0; var1 < effectActors.length; ++var1) {
                if(effectActors[var1] != null) {
                    effectActors[var1].draw(var0, effectActors[var1].x - cameraX, effectActors[var1].y - cameraY);
                }
            }
        }

        Actor var2;
        for(var1 = backCount - 1; var1 >= 0; --var1) {
            var2 = actors[backIds[var1]];
            var2.draw(var0, var2.x - cameraX, var2.y - cameraY);
        }

        for(var1 = midCount - 1; var1 >= 0; --var1) {
            var2 = actors[midIds[var1]];
            var2.draw(var0, var2.x - cameraX, var2.y - cameraY);
        }

        for(var1 = frontCount - 1; var1 >= 0; --var1) {
            var2 = actors[frontIds[var1]];
            var2.draw(var0, var2.x - cameraX, var2.y - cameraY);
        }
    }

    // 通道: 0 震屏, 1 闪屏, 2 淡入淡出
    public static final void setFxValue(byte channel, short frames, short type) {
        // A zero frame count or a zero type leaves the stored value unchanged, so either one can
        // be changed on its own.
        if(type != 0) {
            fxValues[channel][1] = type;
        }

        if(frames != 0) {
            fxValues[channel][0] = frames;
            if(channel == 2) {
                // Fade channel: full in that many frames, so the step is 255/frames. For example, 10
                // frames gives a step of 25. If the screen is already fully covered, it fades out
                // instead.
                fxStep = (short) (255 / frames);
                if(fxAlpha == 255) {
                    fxAlpha -= fxStep;
                    fxMode = 1;
                    return;
                }

                fxAlpha += fxStep;
                fxMode = 0;
            }
        }
    }

    /**
     * Stops every channel and resets the fade and flash counters.
     */
    public static final void clearFx() {
        for(int channel = 0; channel < fxValues.length; ++channel) {
            clearFxChannel(channel);
        }

        fxAlpha = 0;
        fxStep = 0;
        fxMode = 0;
        flashTick = 0;
    }
    
    public static final void clearFxChannel(int channel) {
        fxValues[channel][0] = 0;
        fxValues[channel][1] = 0;
    }

    public static final void drawFx(Graphics var0) {
        drawFlash(var0);
        drawFadeFx(var0);
    }

    /**
     * At full alpha the screen is filled solid and stays that way until the fade is cleared or
     * restarted. While frames remain, a full-screen layer with the alpha in its top byte is drawn,
     * type 1 in colour 0 and type 2 in 0xffffff, and then alpha moves one step. A step of 25 rises
     * 25, 50 and so on to 250, then clamps to 255, which ends the fade.
     */
    public static final void drawFadeFx(Graphics var0) {
        if(fxAlpha == 255) {
            fillScreen(var0, fxValues[2][1] == 1 ? 0 : 16777215);
            return;
        }

        if(fxValues[2][0] <= 0) {
            return;
        }

        switch(fxValues[2][1]) {
        case 1:
            UiUtil.fillAlpha(var0, 0, 0, 176, 208, fxAlpha << 24);
            break;
        case 2:
            UiUtil.fillAlpha(var0, 0, 0, 176, 208, (fxAlpha << 24) | 0xffffff);
            break;
        default:
            break;
        }

        switch(fxMode) {
        case 0:
            fxAlpha += fxStep;
            if(fxAlpha >= 255) {
                fxAlpha = 255;
                fxValues[2][0] = 0;
                return;
            }
            break;
        case 1:
            fxAlpha -= fxStep;
            if(fxAlpha <= 0) {
                fxAlpha = 0;
                fxValues[2][0] = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Offsets cameraY by the amplitude, alternating the sign each frame, and counts the frames
     * down. Because the sign alternates, two frames cancel out even when nothing recomputes the
     * camera between them.
     */
    public static final void shakeCamera() {
        if(fxValues[0][0] <= 0) {
            return;
        }

        cameraY += shakeFlip ? -fxValues[0][1] : fxValues[0][1];
        shakeFlip = !shakeFlip;
        if(fxValues[0][0] > 0) {
            --fxValues[0][0];
            return;
        }

        clearFxChannel(0);
    }

    /**
     * Flash types 1 to 3 fill the screen with a fixed colour; types 4 and 5 alternate with colour
     * 0 each frame, by flashTick's parity. Each call uses up one frame.
     */
    public static final void drawFlash(Graphics var0) {
        if(fxValues[1][0] <= 0) {
            return;
        }

        switch(fxValues[1][1]) {
        case 1:
            fillScreen(var0, 0);
            break;
        case 2:
            fillScreen(var0, 16777215);
            break;
        case 3:
            fillScreen(var0, 16711680);
            break;
        case 4:
            fillScreen(var0, (flashTick & 1) == 0 ? 16711680 : 0);
            break;
        case 5:
            fillScreen(var0, (flashTick & 1) == 0 ? 16777215 : 0);
            break;
        default:
            break;
        }

        if(fxValues[1][0] > 0) {
            --fxValues[1][0];
            ++flashTick;
            return;
        }

        clearFxChannel(1);
    }

    /**
     * Writes to the slot after the newest. When six are queued, the count stays at 6 and the
     * newest slot, (msgHead + 5) % 6, is overwritten. With head 2 and count 3, the count becomes 4
     * and the message goes to slot 5.
     */
    public static final void pushMessage(String text, byte kind, String subtext) {
        msgCount = msgCount >= 6 ? msgCount : ++msgCount;
        int slot = (msgHead + msgCount - 1) % 6;
        msgKinds[slot] = kind;
        
        msgTexts[slot] = null;
        msgTexts[slot] = text;
        
        msgSubtexts[slot] = null;
        msgSubtexts[slot] = subtext;
        
        msgTimers[slot] = msgDuration;
    }

    /**
     * Visible messages count down and stack upward from y 153 in 17 pixel rows (13 for kind 5), so
     * row 2 sits at 119. Kinds 4 and 6 read the text as an icon id. After drawing, the oldest
     * message is retired if its timer is 0, at most one per frame.
     */
    public static final void drawMessages(Graphics var0) {
        for(int var1 = 0; var1 < msgCount; ++var1) {
            int var2 = (msgHead + var1) % 6;
            if(msgTimers[var2] > 0) {
                --msgTimers[var2];
                switch(msgKinds[var2]) {
                case 0:
                    HudIcons.drawCoin(var0, 26, 29, (short)136, (short)(153 - var1 * 17));
                    FontUtil.drawOutlined(var0, '+' + msgTexts[var2], 146, 153 - var1 * 17, 6, 15790080, 9962695);
                    break;
                case 4:
                    drawIcon(var0, Integer.parseInt(msgTexts[var2]), (short)136, (short)(153 - var1 * 17));
                    FontUtil.drawOutlined(var0, "x1", 146, 153 - var1 * 17, 6, 16777215, 9962695);
                    break;
                case 5:
                    FontUtil.drawOutlined(var0, msgTexts[var2], 176, 153 - var1 * 13, 24, 16777215, 9962695);
                    break;
                case 6:
                    drawIcon(var0, Integer.parseInt(msgTexts[var2]), (short)136, (short)(153 - var1 * 17));
                    FontUtil.drawOutlined(var0, msgSubtexts[var2], 126, 153 - var1 * 17 - 5, 24, 16777215, 9962695);
                    FontUtil.drawOutlined(var0, "x1", 146, 153 - var1 * 17, 6, 16777215, 9962695);
                    break;
                default:
                    break;
                }
            }
        }

        if(msgTimers[msgHead] == 0 && msgTexts[msgHead] != null) {
            msgTexts[msgHead] = null;
            --msgCount;
            msgHead = (byte) (++msgHead % 6);
        }
    }

    /**
     * Only actors with trait 2 collide. The middle list is searched within two tiles of y for
     * another trait 2 actor whose bounds overlap this actor's bounds at (x, y), and the first one
     * found is returned. With 16 pixel tiles and y 100, the window runs from y 132 down to 68.
     */
    public static final Actor findCollider(Actor actor, short x, short y) {
        if(!actor.hasTrait(2)) {
            return null;
        }

        // The search window is two tiles either side of y. Because the list is sorted by
        // descending y, the lower bound uses +2 tiles and the upper bound uses -2 tiles.
        int from = findInsertIndex((short) (y + (world.map.tileSize << 1)), midIds, midCount);
        int to = findInsertIndex((short) (y - (world.map.tileSize << 1)), midIds, midCount);
        short[] box = actor.boundsAt(x, y);

        for(int i = from; i < to; ++i) {
            Actor other = actors[midIds[i]];
            if(actor != other && other.hasTrait(2) && UiUtil.intersects(box, other.getBounds())) {
                return other;
            }
        }

        return null;
    }
    
    /**
     * Kinds are 0 for auto close, 1 for close on any key, and 2 for confirm or cancel. extra is
     * appended to the template text. The box spans the screen width and is centred vertically. Its
     * height is the template's width divided by 176, plus 3 lines, so a 400 pixel template gives 5
     * lines; extra is not counted.
     */
    public static final void showMessage(byte kind, byte msgId, String extra) {
        // If slot 0 is already busy, the new message is written into slot 1 so it is queued behind
        // it, and its id waits in queuedMsgId. msgSlot is reset to 0 at the end, so slot 0 is
        // always the one shown.
        if(msgState[msgSlot] != -1) {
            msgSlot = 1;
            queuedMsgId = msgId;
        } else {
            GameCanvas.msgId = msgId;
        }

        msgLines[msgSlot] = msgTemplates[msgId];
        msgState[msgSlot] = kind;
        msgResults[msgSlot] = -1;
        msgTick = 0;

        if(extra != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(msgLines[msgSlot]);
            buffer.append(extra);
            msgLines[msgSlot] = buffer.toString();
        }
        
        // 提示框总行数, 3 表示默认增加的行数
        int lineCount = FontUtil.stringWidth(msgTemplates[msgId]) / 176 + 3;
        
        // 提示框高度
        msgBox[3] = (short) (lineCount * FontUtil.height);
        // 提示框宽度
        msgBox[2] = 176;
        // 提示框坐标 y
        msgBox[1] = (short) (104 - msgBox[3] / 2);
        // 提示框坐标 x
        msgBox[0] = 0;
        msgSlot = 0;
    }
    
    /**
     * Runs the action tied to the closed message's id, using its result. Messages 28 and 29 end
     * the main loop. On confirm, 31, 37 and 46 call Platform.open, 49 decrements tickets, and 51
     * deletes the current slot if it is filled. On cancel, 37 and 49 lower counter 983040 by 2,
     * but not below 0. Slot 0 is then cleared and keys are reset.
     */
    public static final void dismissMessage() {
        switch(msgId) {
        case 28:
        case 29:
        	running = false;
            break;
        case 31:
            if(msgResults[msgSlot] == 1) {
                Platform.open((byte) 1, false);
            }
            break;
        case 37:
            if(msgResults[msgSlot] == 1) {
                Platform.open((byte) 7, false);
            } else if(GameMenu.counters.get(983040) >= 2) {
                GameMenu.counters.set(983040, GameMenu.counters.get(983040) - 2);
            } else {
                GameMenu.counters.set(983040, 0);
            }
            break;
        case 46:
            if(msgResults[msgSlot] == 1) {
                Platform.open((byte)3, false);
            }
            break;
        case 49:
            if(msgResults[msgSlot] == 1) {
                PlayerStats.tickets--;
            } else if(GameMenu.counters.get(983040) >= 2) {
                GameMenu.counters.set(983040, GameMenu.counters.get(983040) - 2);
            } else {
                GameMenu.counters.set(983040, 0);
            }
            break;
        case 51:
            if(msgResults[msgSlot] == 1 && SaveManager.slots[SaveManager.currentSlot - 1] != null) {
                SaveManager.delete(SaveManager.currentSlot);
            }
            break;
        default:
            break;
        }

        msgLines[msgSlot] = null;
        msgState[msgSlot] = -1;
        msgId = -1;
        
        KeyInput.clear();
        // The queued second message is promoted into slot 0 with its result and template id.
        if(msgState[1] != -1) {
            msgId = queuedMsgId;
            msgResults[msgSlot] = msgResults[1];
            msgLines[msgSlot] = msgLines[1];
            msgLines[1] = null;
            msgState[msgSlot] = msgState[1];
            msgState[1] = -1;
        }
    }

    // 提示框类型: 0 自动关闭, 1 任意键关闭, 2 确认/取消
    public static final void drawMessageBox(Graphics var0) {
        // Kind 0 is drawn over gameplay and closes once msgTick passes 30, after 31 frames. Kinds
        // 1 and 2 draw a panel while msgTick is at most 3, and kind 1 closes on any key. Kind 2
        // insets the text 10 pixels on each side and stores 1 on the 4096 bit or 0 on the 8192
        // bit. It clears keys every frame so presses do not reach the game.
        switch(msgState[msgSlot]) {
        case 0:
            UiUtil.drawPanel(var0, msgBox, -1056968771, 2820724);
            UiUtil.drawText(var0, msgLines[msgSlot], FontUtil.lineGap, msgBox, 17, 2820724);
            msgTick = msgTick <= 30 ? ++msgTick : msgTick;
            if(msgTick > 30) {
                dismissMessage();
            }
            return;
        case 1:
            if(msgTick <= 3) {
                UiUtil.drawPanel(var0, msgBox, -251662403, 2820724);
            }
            UiUtil.drawText(var0, msgLines[msgSlot], FontUtil.lineGap, msgBox, 17, 2820724);
            if(KeyInput.anyPressed()) {
                dismissMessage();
            }
            return;
        case 2:
            if(msgTick <= 3) {
                UiUtil.drawPanel(var0, msgBox, -251662403, 2820724);
            }
            UiUtil.drawText(var0, msgLines[msgSlot], FontUtil.lineGap,
                    new short[]{(short) (msgBox[0] + 10), msgBox[1], (short) (msgBox[2] - 20), msgBox[3]}, 17, 2820724);
            FontUtil.drawString(var0, "Hủy bỏ", msgBox[0] + msgBox[2], msgBox[1] + msgBox[3], 40, 2820724);
            FontUtil.drawString(var0, "Xác nhận", msgBox[0], msgBox[1] + msgBox[3], 36, 2820724);
            if(KeyInput.isPressed(4096)) {
                msgResults[msgSlot] = 1;
                dismissMessage();
            }
            if(KeyInput.isPressed(8192)) {
                msgResults[msgSlot] = 0;
                dismissMessage();
            }
            KeyInput.clear();
            return;
        default:
            return;
        }
    }

    /**
     * The box is as wide as the title and tall enough for the title and items at FontUtil.height +
     * 3 pixels each, plus 8, and is centred on screen. Three items with a 12 pixel font give 4 ×
     * 15 + 8 = 68, so y is 70.
     */
    private static void initOptionImgs() {
        optionTitle = Script.optionTitles[optionId];
        optionItems = Script.optionItems[optionId];
        dialogStart = 0;
        dialogEnd = optionTitle.length();
        optionCursor = 0;
        KeyInput.clear();
        short height = (short) ((optionItems.length + 1) * (FontUtil.height + 3) + 8);
        short width = FontUtil.stringWidth(optionTitle);
        dialogBox = new short[]{(short) (88 - (width >> 1)), (short) (104 - (height >> 1)), width, height};
        UiUtil.animStep = 0;
        dialogReady = false;
    }

    private static void deleteOptionImgs() {
        optionTitle = null;
        optionItems = null;
        dialogBox = null;
        UiUtil.animStep = 0;
        dialogReady = false;
    }

    /**
     * Keys are ignored until the box has opened. The cursor stops at the ends instead of wrapping.
     * The 16384 bit stores the chosen index in Script.optionResults and returns to the script.
     */
    private static void processOptionState() {
        if(!dialogReady) {
            return;
        }

        if(KeyInput.isPressed(1)) {
            optionCursor--;
            if(optionCursor < 0) {
                optionCursor = 0;
            }
        } else if(KeyInput.isPressed(2)) {
            optionCursor++;
            if(optionCursor >= optionItems.length) {
                optionCursor = optionItems.length - 1;
            }
        }

        if(KeyInput.isPressed(8)) {
            if(dialogEnd == optionTitle.length()) {
                dialogStart = 0;
                dialogEnd = optionTitle.length();
            } else {
                dialogStart = dialogEnd;
                dialogEnd = optionTitle.length();
            }
        }

        if(KeyInput.isPressed(16384)) {
            Script.optionResults[optionId] = optionCursor;
            changeState((byte)7);
            KeyInput.clear();
        }
    }

    private static void drawOptionState(Graphics var0) {
        drawWorld(var0);
        if(UiUtil.drawBox(var0, dialogBox, -1056968771)) {
            drawOptions(var0, dialogBox);
            dialogReady = true;
        }
    }

    /**
     * The title is drawn at the box's top-left. Item i is centred at box y + 9 + (FontUtil.height
     * + 3) × (i + 1), with the chosen item in its own colour.
     */
    private static void drawOptions(Graphics var0, short[] box) {
        FontUtil.drawString(var0, optionTitle, box[0], box[1] + 4, 20, 0);
        var0.setColor(2820724);
        for(int var1 = 0; var1 < optionItems.length; ++var1) {
            if(optionCursor == var1) {
                FontUtil.drawString(var0, optionItems[var1], box[0] + (box[2] >> 1), box[1] + 9 + (FontUtil.height + 3) * (var1 + 1), 17, 16711680);
            } else {
                FontUtil.drawString(var0, optionItems[var1], box[0] + (box[2] >> 1), box[1] + 9 + (FontUtil.height + 3) * (var1 + 1), 17, 2820724);
            }
        }
    }

    /**
     * Variable 57 holds the remaining time in gameplay frames.
     */
    public static final void tickTimedEvent() {
        if(timedEventPaused) {
            return;
        }

        if(--Script.vars[57] <= 0) {
            timedEvent = false;
            timedEventPaused = false;
        }
    }

    private static void initSubGame() {
        // The state it is entered from is remembered; gameState still holds it while this runs.
        Platform.returnState = gameState;
    }

    /**
     * Platform drives the sub-game; keyPressed ignores keys sent to the canvas during it.
     */
    private void processSubGame() {
        Platform.update();
    }

    /**
     * Only the map and the HUD are drawn behind the sub-game, without actors.
     */
    private void drawSubGame(Graphics var0) {
        world.map.draw(var0, cameraX, cameraY);
        GameMenu.drawHud(var0);
    }

    /**
     * Read by the loader thread to decide when to stop.
     */
    public static final short getLoadProgress() {
        return loadingProgress;
    }

    /**
     * Runs one load step and returns the progress value from before that step.
     */
    public static final int advanceLoad() throws Exception {
        return updateLoadStep();
    }
}
