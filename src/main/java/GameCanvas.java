/*
 * Runs the whole game on one fixed 240x320 MIDP canvas. startGame loads configuration and purchase
 * data, then starts a thread whose run loop updates the screen chosen by currentScreen about every
 * 50 ms, while paint draws that same screen under the canvas lock. Key events only set bit masks,
 * and run latches them once per frame for isKeyTapped and isKeyHeld. Menus, shops, dialogs, the
 * opening and ending scenes, battle transitions, the chest board and the paid-option panel each
 * keep their state in fields here and switch screens through setScene. The static entities,
 * gameData and camera are shared with the script interpreter, the NPC helpers and the loader
 * thread, which calls loadGame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas游戏 
 * 
 */
public abstract class GameCanvas extends Canvas implements Runnable {


	/** 当前使用的Canvas实例 */
	public static GameCanvas instance;
	/**
	 * Kept for two calls: platformRequest on the exit and more-games paths, and notifyDestroyed
	 * once the run loop has ended.
	 */
	public MIDlet midlet;
	/**
	 * Counts only the frames that run while the canvas is neither suspended nor inside paint.
	 * paintScene's red flash and the chest prompt blink on its value modulo 4, so a change in
	 * frame pacing changes their blink rate too.
	 */
	private static long frameCount;
	private static boolean hasPendingTasks = false;
	
	/**
	 * Static so the NPC helpers and the loader can reach it without a canvas reference. loadGame
	 * adds gameData before the map loads, and sortSprites rebuilds the vector every map frame:
	 * on-screen actors sorted by rising y first, the rest after them. sortSprites casts every
	 * element to Walker, so only Walker instances may be put here.
	 */
	public static Vector entities = new Vector();
	/**
	 * CellSprites drawn between the actors by depth. sortSprites writes each one's layer number,
	 * and drawLayer draws the items whose layer equals the index of the actor about to be drawn.
	 */
	public Vector items = new Vector();
	/**
	 * Actors drawn under every entity in paintScene, whatever the map mode. loadGame and
	 * startEnding empty this vector.
	 */
	public Vector effects = new Vector();
    /**
     * updateHints empties and refills this list whenever the map or the plot stage changes.
     * paintScene draws each Hint after the actors and before the darkness mask.
     */
    private Vector hints = new Vector(); // 帮助列表
	/**
	 * Ends the while loop in run, after which notifyDestroyed is called. The exit and more-games
	 * choices on the main menu and both keys on screen 20 set it.
	 */
	private boolean quitRequested = false;
	/**
	 * run checks this together with suspended at the top of each frame, before latching keys or
	 * updating anything. paint clears it while drawing the screen and its overlays and sets it
	 * again at the end.
	 */
	private boolean active = true;

	/** 菜单字体 */
	// Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
	// fontHeight is read once from this font and is used for all list row spacing.
	public static final Font font = Font.getFont(0, 0, 8);

	/** 菜单字体高度 */
	public static final int fontHeight = font.getHeight();
	/**
	 * Width of a single CJK glyph, used as a fixed advance everywhere text is revealed or boxed.
	 * For example charsPerLine is 220 / charWidth, and the picker and forge box widths are whole
	 * multiples of it, so every character is assumed to be this wide.
	 */
	private static  int charWidth = font.stringWidth("一");
	/**
	 * keysDownMask, keysPressedMask and keysReleasedMask are written from the event thread. run
	 * copies the pressed and down masks into frameTappedMask and frameHeldMask once per frame, so
	 * every handler within one frame sees the same keys.
	 */
	private static  int keysDownMask = 0;
	private static int keysPressedMask = 0;
	private static int keysReleasedMask = 0;
	private static int frameHeldMask = 0;
	/**
	 * isKeyTapped reads this copy. A key pressed and released between two frames therefore still
	 * counts as tapped for exactly one frame, because keysPressedMask keeps the bit until run
	 * clears it.
	 */
	private static int frameTappedMask = 0;
	private static int fadeSpeed = 2;
	/**
	 * Y of the heading on the volume and text-page screens, 30 px from the top. The volume labels
	 * start 50 px below this line.
	 */
	private static int titleY = 0x1e;
	/**
	 * Two main-menu strips. Index 0 is the plain button backing. Index 1 is a label sheet cut into
	 * one equal-width column per main menu item, so the sheet width must divide evenly by the item
	 * count.
	 */
	private Image[] barImages;
    /** 游戏数据对象 */
	public static GameProgress gameData;
	/**
	 * Static map shared with the NPC helpers. loadGame creates it once and loads every map into
	 * it. The camera pan in run changes its cameraX and cameraY directly, four pixels at a time.
	 */
	protected static TileMap camera;
	/**
	 * Created near the end of the loading sequence in run case 1. Handlers across this class clear
	 * controller.paused to hand control back to the running script; its registers 5, 9, 10, 11 and
	 * 12 are read or written here.
	 */
	ScriptInterpreter controller;
	/**
	 * True until the sound prompt on screen 1 is answered. The back mask 524288 stores phase 0,
	 * and 262144 or 32768 stores phase 1. Either answer also closes any music already playing.
	 */
	private boolean soundPromptPending = true;

	/** 菜单是否显示 */
	public boolean battleWon;
	/**
	 * formationLevel, mode, attackKeyCount and mode2 are saved by saveData right after the twelve
	 * counts. attackKeyCount above 0 makes the strategy free of charge, mode2 above 0 allows
	 * saving from the system menu, and formationLevel above 0 shortens the battle 6 dialog and
	 * changes its lesson.
	 */
	public byte formationLevel;
	public byte mode;
	public byte attackKeyCount;
	public byte mode2;
	/**
	 * Which openMenu layout is showing. 1 is the list of paid options; 2 to 8 are single-offer
	 * pages whose description text comes from a resource named in menuNames.
	 */
	private int screenKind = 0;
	/**
	 * Wrapped rows of the open panel. panelHeight is derived from its length and drawMenu reads it
	 * every frame, so it must be filled before battleWon is raised.
	 */
	private String[] textLines;
	private int panelHeight;
	private int panelY;
	/**
	 * Row spacing of the panel, never below 16 px even when the font is shorter.
	 */
	private int lineHeight;
	public int selectedValue;
	/**
	 * Portrait sheet of the hero chosen in loadHero, picked by roleId. The hero and equipment
	 * menus cut a 63 or 64 px wide window out of it at an x offset that depends on the role.
	 */
	private Image backgroundImage;
    Image overlayImage;
	public Animation titleSprite;
	public Animation menuSprite;
	public Animation mapSprite;
	public Animation iconSprite;
	public Animation hudSprite;
	private Animation scriptAnim;
	public int spriteFrame;
	public boolean ready = false;
	public boolean started = false;
	private boolean introShown = false;
	private boolean introDone = false;
	private boolean waitingInput = false;

	/** 菜单名字 */
	private String[] menuNames;

	/** 游戏标题 */
	private String appTitle;

	/** 游戏简介文字 */
	private String sceneText;
	private String title;
	private Image anyKeyHint;
	private Image bannerImage;
	private Image backImage;
	private Image mainMenuBackImage;
	private Image endBackImage;
	private Image wordImage;
	private Image leafImage;
	private Image arrowImage;
	private Image[] girlImages;
	private Image[] sideImages;
	private Image[] shineImages;
	private int wordX;
	private int wordY;
	/**
	 * sceneOffsetX and sceneOffsetY are step counters for the intro screens 1, 25 and 26, not map
	 * offsets. Screen 1 stops both at 240, screen 25 at 320, and screen 26 counts sceneOffsetX up
	 * to 240 to time the title glyphs.
	 */
	private int sceneOffsetX = 0;
	private int sceneOffsetY = 0;
	private int layerY1 = 0;
	private int layerY2 = 0;
	private int layerY3 = 0;
	private int blinkTick = 0;
	private int blinkCount = 0;
	private int blinkTick2 = 0;
	private int blinkCount2 = 0;
	/**
	 * Toggles between 0 and 1 every frame once a sliding panel has arrived, selecting which 102 px
	 * wide frame of shineImages[0] is drawn.
	 */
	private int frameIndex = 0;
	/**
	 * Toggles between 0 and 1 to pick the 10 px source column of shineImages[1] for the random
	 * sparkles on screens 1 and 25.
	 */
	private int flashPhase = 0;
	private int fadeStep = 0;
	private int fadeDelay = 0;
	private int fadeAlpha = 0;
    public static int offsetY = 0;
	private int[] scratchInts;
	private boolean skipIntro = false;
	/**
	 * Vertical scroll of the backgrounds in the opening (22) and ending (31). Both scenes clamp it
	 * at endBackImage's height minus 240.
	 */
	private int scrollY = 0;
	/**
	 * Step of whichever scripted sequence is running. The opening scene 22 uses -2, -1 and 1 to
	 * 10; stepScript reuses the same field for the battle dialogs of battles 52 and 6 and for the
	 * single-line dialog of other battles.
	 */
	int cutsceneStep = 1;
	private int textX = 0;
	private int textOffsetY = 0;
	/**
	 * lineLengths, lines and lineChars hold the typewriter caption of scene 22. wrapText(String)
	 * fills them only where they are null, and run nulls all three when a caption finishes, so the
	 * next caption is built from scratch.
	 */
	private int[] lineLengths;
	private String[] lines;
	private char[][] lineChars;
	private int wrapWidth;
	/**
	 * Top y of the caption text. run moves it up by one font height whenever the next caption line
	 * would pass the 48 px bottom strip.
	 */
	private int textY;
	/**
	 * Y of the moving sprite layer in scenes 22 and 31; run steps it each frame and clamps it at
	 * the limit of the current phase.
	 */
	private int bottomY;
	private boolean needRedraw;
	/**
	 * Lines revealed one after another in step -2 of scene 22. The widest one sets revealLimit
	 * and, with the line count, the centred position of the whole block.
	 */
	private final String[] introLines = {"\u5728\u8fd9\u5bc2\u9759\u7684\u9ece\u660e\uff0c", "\u9ed1\u4e91\u5bc6\u5e03\uff0c",
			"\u9e70\u51fb\u957f\u7a7a\uff0c",
			"\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6b7b\u4ea1\u7684\u6c14\u606f\uff0c",
			"\u4ee4\u4eba\u7a92\u606f\u2026\u2026"};
	private int introLineIndex;
	private int introCharIndex;
	private int introTimer;
	private int introX;
	private int introY;
	private int introAlpha;
	private boolean introFinished;
	private Animation bannerSprite;
	private Animation characterSprite;
	private Animation openingSprite;
	private Animation leafSprite;
	private Animation logoSprite;
	private int bannerFrame;
	private int characterFrame;
	private int openingFrame;
	private int leafFrame;
	private int heroX;
	private int heroY;
	/**
	 * Selects both the update branch in run and the drawing branch in paint. Going through
	 * setScene also frees the old screen's images and clears keys; a few paths assign this field
	 * directly and so skip both.
	 */
	public int currentScreen = 0;
	/**
	 * Loading progress in tenths. drawLoading prints it followed by a literal "0%", and reveals
	 * the filled images loadPercent * 14 px upward from y 220, so 10 shows 100% and fills 140 px.
	 */
	public int loadPercent = 0;
	public boolean loadScriptDone = false;
	/**
	 * True when the "hero" record store exists, which lets screen 26 be left early with the back
	 * key. run clears it when the glyph animation ends, so the skip label disappears at the same
	 * time.
	 */
	private boolean canSkip;
	private Image leftPanel;
	private Image leftFigure;
	private Image loadingTop;
	private Image loadingBottom;
	/**
	 * Text of the last exception caught while drawing, prefixed with "draw:" and the screen
	 * number.
	 */
	private String errorMessage;
	private boolean helpVisible;
	private int mainMenuCursor;
	private String[] mainMenuItems;
	private int helpScroll = 0;
	private int helpPage;
	private String[] dialogLines;
	private String speakerName;
	/**
	 * True while a dialog box is up. updateDialog advances its pages and drawDialog draws it on
	 * screens 3, 17, 22 and 31.
	 */
	private boolean awaitingInput;
	private Image dialogImage;
	private int dialogY;
	/**
	 * Expression parsed from a "faceId" tag. Values 0 to 4 draw the portrait above the bottom box
	 * with that expression; above 4 the portrait is centred on its own with expression faceId - 5
	 * and no text box.
	 */
	private int faceId;
	private boolean dialogFlag = false;
	/**
	 * textProgress counts half-characters. textLength is twice the character count of the visible
	 * page, so one new character appears every second frame.
	 */
	private int textProgress;
	private int charsPerLine;
	private int textLength;
	/**
	 * shakeIndex walks this table backwards from 7 to 0, one entry per frame, and the same value
	 * moves the map in x and in y, so one shake lasts eight frames.
	 */
	private final int[] shakeOffsets = {-1, -2, 1, 2, -1, -2, 1, 2};
	private int shakeIndex = 0;
	private boolean shaking;
	public boolean paused;
	private boolean screenLocked;
	private int shakeX;
	private int shakeY;
	private boolean flashOn;
	private boolean flashEnabled = false;
	/**
	 * The four volume labels. phase indexes them on screen 5, and the chosen index is later passed
	 * to SoundPlayer.setVolume.
	 */
	private final String[] volumeNames = {"\u65e0", "\u5f31", "\u4e2d", "\u5f3a"};
	public static int worldIndex = 0;
	public static int areaIndex = 0;
	private boolean mapLoaded = false;
	private int mapTick = 0;
	private Image mapImage;
	private int[] mapData;
	private int mapWidth;
	private boolean mapDirty;
	private Image miniMapImage;
	private int miniMapScale;
	/**
	 * Source of the paid-option records, opened on "/game.png". readAll supplies the default
	 * prices; select, getCount, getType, getText, getPrice and getValue supply the numbers that
	 * fill the panel text.
	 */
	public ResourceReader audio;
	public boolean inBattle;
	public boolean inDialog;
	private boolean menuOpen;
	private int menuCursor;
	private String[] menuItems;
	public static int currentMap;
	private int menuTop;
	private boolean menuChanged;
	/**
	 * Battle screen while a fight is running. enterBattle(int, int) creates it unless strategy
	 * mode settles the fight, and updateEffect drops it at the end of the closing transition after
	 * freeing its images.
	 */
	public FightScreen assets;
	private Image menuBackground;
	private Image menuCursorImage;
	private int menuCount;
	private String[] optionNames;
	private int optionIndex;
	private int optionTop;
	private Vector messageQueue;
	private Vector eventQueue;
	private int messageTimer;
	private int eventTimer;
	private Image shadowImage;
	private Image[] heroFrames;
	private Image[] enemyFrames;
	private Image[] skillFrames;
	private Image[] itemIcons;
	private Image[] statusIcons;
	private Image[] numberImages;
	private Image[] faceImages;
	private Image[] weaponImages;
	private Image battleBackground;
	private int battleState;
	private int battleTurn;
	private int battleTimer;
	private int battleCursor;
	int targetIndex;
	private int actionIndex;
	private int[] damageValues;
	private int[] damageTimers;
	private String battleMessage;
	private int battleMessageTimer;
	private int rewardExp;
	private int rewardMoney;
	private short[] rewardItems;
	/**
	 * Current music player. releaseMusic stops, closes and nulls it, which is why every play call
	 * here checks for null first.
	 */
	public SoundPlayer scene;
	private String musicName;
	private int musicId;
	private int volume;
	private String tipText;
	private String[] tipLines;
	private int tipIndex;
	private int tipTimer;
	private boolean tipVisible;
	private int revealTick;
	private boolean saving;
	private int saveProgress;
	private int saveTimer;
	private String[] saveNames;
	private String[] saveInfos;
	private int shopIndex;
	private int shopTop;
	private boolean shopOpen;
	private int choiceSelection;
	public int shopMode;
	private String shopTitle;
	private int itemIndex;
	private int itemTop;
	private int itemCount;
	private String itemDescription;
	private short[] itemIds;
	private Image[] itemImages;
	private Image[] equipImages;
	private int equipIndex;
	private int equipTop;
	private int equipCount;
	private int equipSlot;
	private int[] equipStats;
	private boolean equipChanged;
	private boolean skillOpen;
	private boolean skillChanged;
	private int skillIndex;
	private boolean questOpen;
	private boolean questChanged;
	private int questIndex;
	private int questTop;
	private boolean statusOpen;
	private boolean statusChanged;
	private int statusIndex;
	private int statusPage;
	private boolean teamOpen;
	private boolean teamChanged;
	private long lastKeyTime;
	private String[] teamNames;
	private int teamIndex;
	private int teamTop;
    /**
     * Chest contents as (kind, id) pairs, with kind 1 for equipment, 2 for goods and 0 for an
     * empty slot. openChest allocates 32 shorts (16 slots) for the board and just 2 for a direct
     * reward.
     */
    private short[] slots;
	private Vector pendingEvents;
	private Vector finishedEvents;
	private int eventIndex;
	private int[] eventParams;
	private int eventX;
	private int eventY;
	private int eventWidth;
	private int eventHeight;
	private int eventType;
	private Animation eventSprite;
	Image hudImage;
	Image hudImageAlt;
	int hudFrame;
	private long textStartTime;

	// arguments handed to releaseMusic()
	protected int[] pendingArgs;
	public boolean showingHud;
	/**
	 * Set by markFinished. checkScripts clears it and releases the script once no type 0 NPC is
	 * still in state 1.
	 */
	public boolean finished;
	private Image cornerImage;
	private Image cornerImageAlt;
	int scriptAnimType;
	private int scriptAnimId;
	private int scriptAnimLoops;
	private int scriptAnimX;
	private int scriptAnimY;
	/**
	 * While true, run plays scriptAnim before the screen update and paint draws it over every
	 * screen. Each animation type has its own end condition in run, which also clears redFlash.
	 */
	boolean scriptAnimPlaying;
	private int scriptAnimHold;
	private int scriptAnimSteps;
	private int savedX;
	private int savedY;
	/**
	 * moveRequested and moveMode drive the camera pan in run case 3. startMove sets targetX,
	 * targetY, stepX and stepY once, and run then moves the camera toward the target every frame.
	 */
	private boolean moveRequested;
	private int moveMode;
	private int targetX;
	private int targetY;
	private int stepX;
	private int stepY;
	/**
	 * One price per paid option. The defaults come from audio.readAll, and loadPrices replaces the
	 * whole array with the "price" record when one is stored.
	 */
	private byte[] prices;
	/**
	 * Messages already counted per paid option, sized to prices. saveData and loadSettings always
	 * handle the first twelve entries, so at least twelve options are expected.
	 */
	private byte[] counts;
	/**
	 * Position inside the current option's message sequence. Selecting an option resets it to 0;
	 * getCursor and setCursor let code outside this class read and move it.
	 */
	private int cursor2;
	private int sendTotal;
	/**
	 * Used as the state of the two-step confirm in the paid panel: 0 shows the offer's description
	 * and the first confirm raises it, after which the panel shows the message text instead. Being
	 * static, it is reset explicitly on every back path and in closeMessage.
	 */
	private static  int  gcTimer = 0;
	private Image loadingImage;
	private int splashTimer;
	private Image dialogBar;
	private Image[] tBarImages;
	private Image eBarImage;
	private Image[] buttonImages;
	/**
	 * Visible height of each of the eight title glyphs on screen 26. run grows one entry per
	 * 30-step window up to its own cap, and paint reads them in reverse order from left to right.
	 */
	private int[] digitSteps;
	/**
	 * Height of the logo reveal clip. The main menu accepts keys only when it reaches 114, the
	 * title screen only when it reaches 119.
	 */
	private int clipHeight;
	/**
	 * Text read from bm.bin at start-up and handed to platformRequest on the exit and more-games
	 * paths. setScene(20) drops it when leaving screen 20.
	 */
	private String currentText;
	/**
	 * xA, xB, xC, counterA and counterB are reused animation counters whose meaning depends on the
	 * screen: slide offsets on screen 1, leaf paths on screen 2, and figure positions on screen
	 * 25.
	 */
	private int xA = 0;
	private int xB = 0;
	private int xC = 0;
	private int counterA = 0;
	private int counterB = 0;
	public Animation mainSprite;
	public Animation sideSprite;
	public Animation extraSprite;
	public boolean busy = false;
	private int introIndex;
	private int revealIndex;
	public boolean loadingFinished = false;
	private boolean scrollActive;
	private int revealLimit;
	private boolean textDone;
	private int revealWidth;
	private boolean resume;
	private int pageStart = 0;
	private int introTextY;
	private int nameWidth;
	/**
	 * Holds showDialog's skippable flag. When the last page is passed, updateDialog sets
	 * awaitingInput to its negation.
	 */
	private boolean skipFrame = false;
	public boolean jumpFlag;
	private boolean waitScene;
	private int[] introShakeOffsets;
	public boolean overlayShown;
	/**
	 * Frame set whose loops or frameIndex trigger events: the caption and scroll start in the
	 * opening, the shake from frame 21, and the progress text in strategy battles. Leaving scene
	 * 22 nulls it.
	 */
	private AnimationFrameSet activeFrameSet;
	private int[] equipSlots;

    // cursor animation frames: size and source position in the sheet
	private final int[] frameSizes;
	private final int[] frameSrcX;
	private final int[] frameSrcY;
	private int listType;
	private boolean dialogVisible;
	private int dialogTicks2;
	private boolean saveSucceeded;
	private boolean suspended;
	private boolean loaded;
	private int endingStage;
	private boolean fadeFinished;
	private boolean flagA;
	private int fightFrame;
	private boolean tasksAfterLoad;
	/**
	 * Time the map name was first shown, or -1 to hide it. loadGame sets it after every map load
	 * and run case 3 resets it after 5000 ms.
	 */
	private long mapNameShownAt;
	/**
	 * Scratch lists used only inside sortSprites and emptied at the end of every call.
	 */
	private Vector frontSprites;
	private Vector backSprites;
	/**
	 * Soft-key layout. Value 1 uses different raw codes in keyToMask and swaps the sides on which
	 * drawPair places its two commands; 0 and 2 share the other mapping.
	 */
	private static int keyLayout = 2;
    public boolean chestPrompt = false;
    public boolean redFlash = false; // 红白闪屏状态
    public boolean raining; // 地图 5、6 的雨线特效状态
    private boolean titleShowing; // 显示标题对话框状态
    private int titleTimer; // 标题对话框停留时间
    private int titleStep; // 标题对话框动画变量
    public static int actorIndex = 0;
    public static int letterbox = 0; // 上下黑边高度
    private boolean showFlash = false; // 显示闪烁图片状态
    private int flashTimer = 0; // 闪烁计时
    private Image compassImage;
    private boolean maskSwap;
    private Image maskImage;
    private int maskTimer;
    private int menuHeight; // 菜单高度
    public int lastScreenId;
    private String pageTitle; // 对话标题
    private String[] pageLines; // 对话内容
    private int textPage; // 页面索引
    private int pageCount;
    /**
     * Number of on-screen actors left by sortSprites. Items are drawn in layers 0 up to this
     * value, the last layer after all actors.
     */
    private int actorDrawLimit;
	/**
	 * Volume index chosen on screen 5, from 0 to 3. The sound prompt also writes 0 or 1 here.
	 */
	public int phase;
	private Image rightButtonImage;
	public Animation faceSprite;
	public Animation monsterSprite;
	public Animation hintSprite;
	public int heroFrame;
	private boolean autoSaving = false;
	private boolean transitioning = false;
	private int yA = 0;
	private int yB = 0;
	private int yC = 0;
	private int introShakeIndex;
	/**
	 * True while strategy mode settles a battle without a FightScreen. Screen 17 then keeps the
	 * map and plays the finjure animation at the hero.
	 */
	private boolean finjureMode;


	private int animFrame;
	private boolean choiceVisible;
	private boolean redraw;
	/**
	 * Shared by the battle transitions, the fade bars, the face-title curtain and the text
	 * screens' fades. Each user sets it before starting, so only one of these can run at a time.
	 */
	private int curtainHeight;
   public Vector localObjects = new Vector();
   private static int sharedIndex = 0;
   private static int sharedOffset = 0;
   /**
    * Current caption line in scene 22's typewriter. For battle 6 it also serves as a first-call
    * flag in enterBattle().
    */
   private int dialogIndex = 0;
   public boolean dialogActive;
   private String[] battleDialogLines;
   private int effectType;
   private boolean effectActive;
   private Image menuBarImage;
   private Image menuBackImage;
   /**
    * Page of the 7x4 item grid; each page holds 28 cells and shifts the drawing up four rows of 23
    * px.
    */
   private int pageIndex;
   private String[] listItems;
   private int menuSelection;
   /**
    * Index of the selected cell in itemList. Its row is cursor / 7 and its column cursor % 7, both
    * before the page shift.
    */
   private int cursor;
   /**
    * itemList holds Integer ids, short[] (kind, id, count) entries or slot names depending on the
    * screen. itemIconList holds the matching icons, so the two must always have the same length.
    */
   private Vector itemList;
   private Vector itemIconList;
   private Image[] barrayImages;
   private Image[] listImages;
   private Image[] goodsImages;
   private Image[] numImages;
   private int page;
   private int subIndex;
   private int cursorIndex;
   /**
    * Indices into Role.statNames that loadHero copies into heroStats, in the same order.
    */
   private int[] cachedIds;
   private String categoryName;
   private int listScroll;
   private String barrayName;
   /**
    * Formation shown in the barracks. It is rebuilt from barrayName every time the selection
    * changes or an upgrade is bought.
    */
   private PositionData barrayView;
   private boolean effectForward;
   private int formationSize;
    public Actor currentObject;
    public static int offsetX = 0;
    public boolean locked = false;
    private int shopTab;
    /**
     * Party member highlighted in the shop's page 6 picker; it wraps at both ends of listItems.
     */
    int charIndex;
    /**
     * Screen the shop returns to when it is closed from its front page.
     */
    private int shopReturnScreen;
    private String hintText;
    /**
     * 2 when the party picker was opened for a piece of equipment, 3 for goods. Page 6 checks
     * canEquip only when it is 2.
     */
    private int actionMode;
    private int frameTick;
    /**
     * Frame 0 or 1 of the animated grid cursor, advanced every five frames. It also offsets the
     * cursor by one pixel, so the smaller frame sits inset.
     */
    private int cursorFrame;
    private short[] selectedItem;
    private EquipData equipInfo;
    private EquipData compareEquip;
    private GoodsItem itemInfo;
    /**
     * Stats copied by loadHero in the order given by cachedIds.
     */
    private int[] heroStats;
    Image bgImage;
    private static int tickCounter = 0;
    private boolean loading;
    public boolean soundOn;
    public boolean keyLocked;
    public boolean repaintNeeded;
    Image bufferImage;
    /**
     * Stops a second GameLoader from being started by repeated taps. loadGame clears it once the
     * map is in place.
     */
    private boolean loaderStarted = false;
    public static int pressCount;
    private int arrowPhase;
    private String[] messageLines;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * 0 keeps the box open, 1 waits for confirm, 2 asks yes or no, and 3 closes itself after a
     * fixed delay.
     */
    private int messageType;
    private boolean yesSelected;
    private int messageTicks;
    private int dialogLine;
    private String[] choiceLines;
    private String[] promptLines;
    private int choiceHeight;
    private int choiceY;
    private int topBarIndex;
    private boolean autoBattle;
    private int selectedIndex;
    /** 滚动条顶部 */
    private int scrollTop;
    private String detailText;
    private Image[] boxImages;
    private Image[] slotImages;
    /**
     * Chest slot the cursor is on. While countdown runs it moves one slot per frame around the
     * ring.
     */
    private int selectedSlot;
    /**
     * -1 when the chest board is idle, otherwise the frames left in the current spin.
     */
    private int countdown;
    private int originX;
    private int originY;
    /**
     * Sixteen (x, y) pairs tracing the outer ring of the 5x5 grid clockwise from the top-left
     * cell.
     */
    private int[] slotCoords;
    private boolean rewardShown;
    int pendingCount;
	public Animation taskSprite;
	public Animation rockSprite;
	private int lineTicks = 0;
	public static int sceneParam;
	int storyStep;
	private boolean exitPending;
	private int menuSubMode;
	int scrollOffset;
	public boolean isReady;
	public boolean isLoaded;
	private Image[] stateImages;
	private int fadeAction;
	private Actor[] orderedSprites;
	private int textMode;
	private int textOffset;
	private int textEnd;
	private int textBase;
	private Animation textAnim;
	public boolean animating;
  public int state;

	/**
	 * 读取 /bm.bin 中按位取反存储的文本
	 */
	private void loadDecodedText() {
		// The first short gives the byte count, so the text can be at most 32767 bytes long.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bm.bin"));
		try {
			byte[] bytes = new byte[stream.readShort()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) ~stream.readByte();
			}
			// new String(byte[]) uses the platform default encoding, so the stored bytes only read
			// correctly when they match it.
			currentText = new String(bytes);
		} catch (IOException e) {
			// On a read error currentText keeps whatever value it had, and that value is what gets
			// printed below.
			e.printStackTrace();
		}
		System.out.println(new StringBuffer().append(currentText).toString());
	}

	/**
	 * 保存
	 */
	public final synchronized void saveData() {
		// The record always has sixteen bytes in the order loadSettings reads them: counts[0] to
		// counts[11], then the four flag bytes. It goes to record 1 of the "sms" store.
		GraphicsUtil.saveRecord(new byte[] { counts[0], counts[1], counts[2],
				counts[3], counts[4], counts[5], counts[6], counts[7],
				counts[8], counts[9], counts[10], counts[11], formationLevel,
				mode, attackKeyCount, mode2 }, "sms", 1);

	}

	/**
	 * 打开菜单
	 * @param menudata
	 * @param index
	 */
	public final void openMenu(int menudata, int index) {
		// Clearing first means a panel reopened for a new kind never shows the previous title or
		// rows.
		clearMenu();
		screenKind = menudata;
		choiceSelection = index;

		// appTitle names the resource that holds the panel title as one UTF string. A read error
		// only prints the trace and leaves title null.
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/" + appTitle));

		try {
			title = stream.readUTF();
			stream.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		// Cases 2 to 8 read their description from a resource named in menuNames. Case 2 uses the
		// passed index; the others use fixed entries 6, 8, 9, 10, 7 and 11. Each case passes the
		// same number to wrapText or buildSmsText and later to PurchaseThread.
		switch (screenKind) {
		case 1:
			// The option rows come from this fixed string. choiceSelection selects a row and
			// handleMenuKeys also uses it as the index into prices and counts, so the row order
			// must match the option order.
			textLines = GraphicsUtil
					.wrapText(
							font,"连升10级|双倍经验|自动打怪|"+"金钱加6万|"+"精元加1万|"+"即时存盘", 220);
			break;
		case 2:
			DataInputStream astream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[index])));
			try {
				sceneText = astream.readUTF();
				astream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				// wrapText(String, int, int) also selects the option in audio and resets cursor2
				// before it replaces the %1 to %5 placeholders and wraps the text.
				textLines = wrapText(sceneText, 220, index);
			} else {
				buildSmsText(index);
			}
			break;
		case 3:
			DataInputStream bstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[6])));
			try {
				sceneText = bstream.readUTF();
				bstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 6);
			} else {
				buildSmsText(6);
			}
			break;
		case 4:
			DataInputStream cstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[8])));
			try {
				sceneText = cstream.readUTF();
				cstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 8);
			} else {
				buildSmsText(8);
			}
			break;
		case 5:
			DataInputStream dstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[9])));
			try {
				sceneText = dstream.readUTF();
				dstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 9);
			} else {
				buildSmsText(9);
			}
			break;
		case 6:
			DataInputStream estream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[10])));
			try {
				sceneText = estream.readUTF();
				estream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 10);
			} else {
				buildSmsText(10);
			}
			break;
		case 7:
			DataInputStream fstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[7])));
			try {
				sceneText = fstream.readUTF();
				fstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 7);
			} else {
				buildSmsText(7);
			}
			break;
		case 8:
			DataInputStream xstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[11])));
			try {
				sceneText = xstream.readUTF();
				xstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 11);
			} else {
				buildSmsText(11);
			}
			break;
		}
		// The 16 px floor keeps rows apart even with a short font.
		if (fontHeight < 16) {
			lineHeight = 16;
		} else {
			lineHeight = fontHeight;
		}
		// One spare row plus 10 px of padding. With 6 rows at 16 px the panel is (6 + 1) * 16 + 10
		// = 122 px tall, so panelY is 320 - 122 = 198.
		panelHeight = (textLines.length  + 1) * lineHeight + 10;//文本框高度
		panelY = 320 - panelHeight;//文本框 坐标
		// Raised only after textLines exists, because drawMenu reads textLines.length on the very
		// next paint.
		battleWon = true;
	}

	/**
	 * 清理菜单
	 */
	private void clearMenu() {
		textLines = null;
		title = null;
	}

	/**
	 * 绘制菜单
	 * @param g
	 */
	public final void drawMenu(Graphics g) {

		// A full clip first, since the screen drawn underneath may have left a smaller one.
		g.setClip(0, 0, 240, 320);
		drawFrame(g, 0, panelY, 240, panelHeight, 0x000000);
		// Kind 1 centres each option and outlines only the selected row; every other kind
		// left-aligns all rows with an outline at x 10.
		switch (screenKind) {
		case 1:
			//字体绘制
			for (int i = 0; i < textLines.length; i++) {
				if (i == choiceSelection)//边框
					GraphicsUtil.drawOutlinedString(g, textLines[i], 120, panelY + i * lineHeight + 5,Graphics.TOP|Graphics.HCENTER, 0xFFFFFF,0x421501 );
				else {
					g.setColor(0xFFFFFF);
					g.drawString(textLines[i], 120, panelY + i * lineHeight + 5, Graphics.TOP|Graphics.HCENTER);
				}
			}
			break;
		default:
			for (int i = 0; i < textLines.length; i++) {
				GraphicsUtil.drawOutlinedString(g, textLines[i], 10, panelY + i * lineHeight + 5, 0, 0xFFFFFF,0x421501 );
			}
			break;
		}
		g.setColor(0xFFFFFF);
		// The left label differs only on an offer page before its first confirm; the option list
		// and the message view share the other label.
		if (gcTimer == 0 && screenKind != 1) {
			drawPair(g, "下一页", "返回",0);
		} else {
			drawPair(g, "确定", "返回",0);
		}

	}

	/**
	 * 处理菜单按键
	 */
	public final void handleMenuKeys() {
		switch (screenKind) {
		case 1:
			// 0x1000 and 0x200 step down, 0x800 and 0x8 step up, each wrapping around the ends of
			// textLines so the selection never leaves the list.
			if (isKeyTapped(0x1000)|| isKeyTapped(0x200)) {
				choiceSelection++;
				if (choiceSelection > textLines.length - 1)
					choiceSelection = 0;
				return;
			} else if (isKeyTapped(0x800)
					|| isKeyTapped(0x8)) {
				choiceSelection--;
				if (choiceSelection < 0)
					choiceSelection = textLines.length - 1;
				return;
			} else if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				// The selected row doubles as the option index into counts, prices and the audio
				// records.
				int index=choiceSelection;
				gcTimer=0;
				// select is told false once any message for this option has been counted, and true
				// before the first.
				if (counts[index]>0) {
					audio.select(prices[index], false);
				}else {
					audio.select(prices[index], true);
				}
				cursor2 = 0;
				sendTotal = audio.getCount();
				boolean flag=false;
				// A price of zero or less means the option is already enabled. The audio has
				// still been prepared with that price above.
				if (prices[index]>0) {
					flag=false;
				}else {
					flag=true;
				}
				if (flag) {
					showMessage("该功能已开启", 1);
					return;
				}
				// The first option is refused only when every party member has reached maxLevel; a
				// single member below it lets the offer page open.
				if (choiceSelection == 0) {
					boolean isAllMax = true;
					for (int i = 0; i < gameData.characters.size(); i++) {
						Role p = (Role) gameData.characters.elementAt(i);
						if (p.currentStats[0] < p.maxLevel) {
							isAllMax = false;
							break;
						}
					}
					if (isAllMax == false) {
						// Reopening as kind 2 keeps choiceSelection, which now names the offer
						// whose description resource is menuNames[choiceSelection].
						openMenu(2, choiceSelection);
					} else {
						battleWon = false;
						clearMenu();
						showMessage("已达到最高等级", 1);
					}
				} else {
					openMenu(2, choiceSelection);
				}
				return;
			}
			break;
		case 2:
			if (isKeyTapped(0x80000)) {
				openMenu(1, 0);
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				// While waitingInput is set, every confirm press on these screens is ignored, so
				// at most one PurchaseThread is started per wait.
				if (waitingInput)
					return;

				// Confirming is two-step. With gcTimer at 0 the first press only raises it and
				// reopens this screen, which then builds the SMS text instead of the description.
				// The second press starts PurchaseThread. Cases 3 to 8 repeat the same pattern.
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(2, choiceSelection);
					return;
				}
				// PurchaseThread receives the option index. waitingInput then blocks further
				// confirms until clearWaitingInput is called.
				PurchaseThread send = new PurchaseThread(this, choiceSelection);
				send.start();
				waitingInput = true;
				return;
			}
			break;
		case 3:
			if (isKeyTapped(0x80000)) {
				// Each back path closes the menu and then runs the follow-up for its screen. This
				// one sets FightScreen.resultKind to 4; the others disable the controller, call
				// promptGiveUp or call enterBattle.
				battleWon = false;
				clearMenu();
				FightScreen.resultKind=4;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(3, choiceSelection);
					return;
				}
				waitingInput = true;
				// Kinds 3 to 8 each buy one fixed option, the same index their description was
				// read with in openMenu.
				PurchaseThread send = new PurchaseThread(this, 6);
				send.start();
				return;
			}
			break;
		case 4:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				controller.paused = false;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(4, choiceSelection);
					return;
				}
				waitingInput = true;

				PurchaseThread send = new PurchaseThread(this, 8);
				send.start();
				return;
			}
			break;
		case 5:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				controller.paused = false;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput) {
					return;
				}
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(5, choiceSelection);
					return;
				}
				waitingInput = true;
				PurchaseThread send = new PurchaseThread(this, 9);
				send.start();

				return;
			}
			break;
		case 6:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				assets.promptGiveUp();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(6, choiceSelection);
					return;
				}
				waitingInput = true;
				PurchaseThread send = new PurchaseThread(this, 10);
				send.start();
				return;
			}
			break;
		case 7:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				enterBattle();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {

				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(7, choiceSelection);
					return;
				}
				waitingInput = true;
				PurchaseThread send = new PurchaseThread(this, 7);
				send.start();
				return;
			}
			break;
		case 8:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(8, choiceSelection);
					return;
				}
				waitingInput = true;

				PurchaseThread send = new PurchaseThread(this, 11);
				send.start();
				return;
			}
			break;
		}
	}

	/**
	 * 按 '|' 分割字符串
	 * 
	 * @param m
	 *            内容
	 * @return 分割后的字符串数组
	 */
	private static String[] splitItems(String m) {
		// Empty fields are kept: "a||b" yields "a", "" and "b", and a trailing '|' adds a final
		// empty string, which startGame's index arithmetic depends on.
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m.length(); i++) {
			if (m.charAt(i) == '|') {
				v.addElement(sb.toString());
				String tt = sb.toString();
				sb.delete(0, tt.length());
			}

			if (m.charAt(i) != '|') {
				sb.append(m.charAt(i));
			}
		}
		v.addElement(sb.toString());
		String[] str = new String[v.size()];
		v.copyInto(str);
		return str;
	}

	public GameCanvas() {
		// Shake offsets for the opening, cycled from index 0 once the watched frame set passes
		// frame 21. Every shift is undone after drawing because the table sums to zero per pass.
		introShakeOffsets = new int[]{0, -3, 0, 3, 0, -3, 0};
		overlayShown = false;
		waitScene = false;
		inBattle = false;
		// equipSlots only fixes how many equipment slots are listed (four); refreshEquipList and
		// the equipment menu read equips by position, not through these values.
		equipSlots = new int[]{0, 2, 1, 3};
		// Two cursor frames: 23 px square from (0, 0) and 21 px square from (23, 1) of the sheet.
		// Drawing also adds cursorFrame to x and y, so the smaller frame lands one pixel inside.
		frameSizes = new int[]{23, 21};
		frameSrcX = new int[]{0, 23};
		frameSrcY = new int[]{0, 1};
		listType = 0;
		dialogVisible = false;
		dialogTicks2 = 0;
		saveSucceeded = false;
		suspended = false;
		loaded = false;
		endingStage = 0;
		fadeFinished = false;
		flagA = false;
		tasksAfterLoad = false;
		mapNameShownAt = -1L;
		fightFrame = 0;
		frontSprites = new Vector();
		backSprites = new Vector();
		// Default map load: map 2, camera at pixel (16, 0), hero at tile (18, 28) facing 0. The
		// end of the opening writes the same values before starting the loader.
		pendingArgs = new int[]{2, 16, 0, 18, 28, 0};
		finished = false;
		jumpFlag = false;
		scriptAnimType = 1;
		dialogFlag = false;
		splashTimer = 0;
		// Full screen so the fixed 240x320 play area begins at the display's top-left corner;
		// paint greys whatever lies beyond it on larger displays.
		setFullScreenMode(true);
		// The loading images are needed from the first frames of screen 1, before any of the
		// resource loading in run.
		leftPanel = GraphicsUtil.loadImage("/other/name0");
		leftFigure = GraphicsUtil.loadImage("/other/name1");
		loadingTop = GraphicsUtil.loadImage("/other/name2.png");
		loadingBottom = GraphicsUtil.loadImage("/other/name3.png");
	}

	protected final void startGame(int menuType, MIDlet midlet, int color) {
		// instance is set before the thread starts, since run and updateEffect reach the canvas
		// through it.
		instance = this;

		this.midlet = midlet;
		audio = new ResourceReader(midlet, "/game.png");
		// prices starts from the resource defaults and counts gets the same length. loadSettings
		// then restores counts and the four flag bytes, and loadPrices replaces prices from the
		// record store if it holds one.
		prices = audio.readAll();
		counts = new byte[prices.length];
		loadSettings();
		loadPrices();
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/config.bin"));
		try {
			// config.bin is one UTF string split on '|': a count N, then N menu resource names,
			// then the title resource name at position N + 1. For example "2|a|b|t" gives
			// menuNames a and b and appTitle t.
			String[] strs = splitItems(dis.readUTF());
			int i = 0;
			// 菜单数
			int count = Integer.parseInt(strs[i++]);
			menuNames = new String[count];
			for (i = 0; i < menuNames.length; i++) {
				menuNames[i] = strs[i + 1];
			}
			// appTitle
			appTitle = strs[1 + count];
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 更多游戏的地址（主菜单第5项、场景20）
		loadDecodedText();
		// Layout 2 is forced here whatever value the static held before.
		keyLayout = 2;
		currentScreen = 0;

		logoSprite = new Animation("logo.bin");
		// 加载塞那个240
		try {
			loadingImage = Image.createImage("/240.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		currentScreen = 0;
		// The loop thread starts last, after every field that screen 0 reads is set.
		new Thread(this).start();
	}

	private void drawLoading(Graphics g) {
		if (!loadingFinished) {
			g.setColor(0xffffff);
			// loadPercent runs from 0 to 10 and is printed with a literal "0" after it, giving 0%
			// to 100%.
			g.drawString(loadPercent + "0%", 120, 220, 17);

			g.setClip(0, 0, 240, 320);
			g.drawImage(loadingTop, 81, 80, 0);

			g.drawImage(loadingBottom, 91, 125, 0);
			// The clip's bottom stays at y 220 while its top rises 14 px per step, revealing the
			// filled copies from the bottom; at 10 the clip spans y 80 to 220.
			g.setClip(0, 220 - loadPercent * 14, 240, loadPercent * 14);
			g.drawImage(leftPanel, 81, 80, 0);
			g.drawImage(leftFigure, 91, 125, 0);
		}
	}

	/**
	 * keysDownMask holds the keys currently down. It is set here and cleared in keyReleased, while the
	 * two accumulating masks keep their bits until clearKeys.
	 */
	protected final void keyPressed(int key) {
		int k = keyToMask(key);
		GameCanvas.keysPressedMask |= k;
		GameCanvas.keysDownMask |= k;
	}

	protected final void keyReleased(int key) {
		int keyMask = GameCanvas.keyToMask(key);
		// Only keysDownMask loses the bit, so a key pressed and released within one frame is still
		// reported as tapped on the next frame.
		GameCanvas.keysReleasedMask |= keyMask;
		GameCanvas.keysDownMask &= ~keyMask;
	}

	public static final boolean isKeyTapped(int key) {
		// Any bit of the argument matches, so passing several masks ORed together tests for any
		// one of those keys.
		return (GameCanvas.frameTappedMask & key) != 0x0;
	}

	public static final boolean isKeyHeld(int key) {
		return (GameCanvas.frameHeldMask & key) != 0x0;
	}

	// 检查是否有任何键处于按下状态
	private static boolean anyKeyHeld() {
		// Reads the live mask, not the per-frame copy, so it also sees a key that went down after
		// the current frame started.
		if (GameCanvas.keysDownMask != 0) {
			return true;
		}
		return false;
	}

	public final void setScene(int currentScreen) {
		// 释放上一个场景的资源
		switch (this.currentScreen){
			case 1:
				// sideImages[2] is kept on purpose: screen 25, which follows screen 1, draws it.
				sideImages[0] = sideImages[1] = null;
				System.gc();
				break;
			case 22:
				// Leaving the opening drops its sprites, frame set and background so the first map
				// load has the memory.
				cutsceneStep = 0;
				bannerFrame = 0; characterFrame = 0; openingFrame = 0; leafFrame = 0; heroX = 0; heroY = 0;
				bannerSprite = null; characterSprite = null; openingSprite = null; leafSprite = null;
				endBackImage = null; activeFrameSet = null; System.gc();
				break;
			case 25:
				anyKeyHint = null; bannerImage = null; backImage = null;
				// sideImages is nulled here, so the menu scene reloads it through the null check in
				// loadMenuImages.
				girlImages = null; sideImages = null; shineImages = null; System.gc();
				break;
			case 20:
				// Leaving the more-games screen drops the text it would have opened.
				currentText = null;
				break;
			default:
				break;
		}

		// 进入新场景
		switch (currentScreen) {
			case 25: {
				resetCounters();
				// The null checks let a return to the title reuse images that are still held.
				if (anyKeyHint == null) {
					anyKeyHint = GraphicsUtil.loadImage("/other/logo.png");
				}
				if (bannerImage == null) {
					bannerImage = GraphicsUtil.loadImage("/other/boy.png");
				}
				if (backImage == null) {
					backImage = GraphicsUtil.loadImage("/other/back0.png");
				}
				break;
			}
			case 22: {
				fadeFinished = true;
				if (endBackImage == null) {
					endBackImage = GraphicsUtil.loadImage("/other/back2.png");
				}
				// New sprites on every entry; loadGame reaches this screen for each new game.
				bannerSprite = new Animation("title.bin");
				Animation animation = openingSprite = new Animation("piantou.bin");
				int uniqueHash = 300;
				// The frame set of animation 300 is watched in run to start the first caption and,
				// later, the scroll phase.
				activeFrameSet = animation.findFrame(uniqueHash);
				leafSprite = new Animation("leaf.bin");
				// Banner frame 265 loops until the dialog steps switch it to 266.
				bannerFrame = 265;
				bottomY = 90;
				scrollActive = false;
				cutsceneStep = 0;
				scrollY = 0;
				introIndex = 0;
				// The caption starts at y 272, the top edge of the bottom black strip.
				textY = 272;
				int widest = 0;
				for (int k = 0; k < introLines.length; ++k) {
					int lineWidth;
					if ((lineWidth = GameCanvas.font.stringWidth(introLines[k])) > widest) {
						widest = lineWidth;
					}
				}
				// revealLimit is the widest line's width in glyphs; a 120 px line with 12 px
				// glyphs gives 10, and every line is revealed for that many steps.
				revealLimit = widest / charWidth;
				revealIndex = 0;
				revealTick = 0;
				revealWidth = 0;
				int blockHeight = introLines.length * GameCanvas.fontHeight;
				// The subtraction happens before the shift, so this is (240 - widest) / 2 and the
				// block is centred horizontally. The next line centres it vertically the same way.
				textX = 240 - widest >> 1;
				introTextY = 320 - blockHeight >> 1;
				textDone = false;
				// Any earlier music is closed before the opening track is created and started.
				releaseMusic();
				scene = new SoundPlayer("0");
				if (scene != null) {
					scene.play();
				}
				break;
			}
			case 26: {
				resetCounters();
				loadMenuImages();
				break;
			}
			default:
				break;
		}
		this.currentScreen = currentScreen;
		// Keys are cleared so the press that caused the change cannot also act on the new screen.
		clearKeys();
	}

	private void loadBars() {
		// Top bar, money bar and eight button images are shared by all in-game menus. The null
		// checks let the menus chain into each other without reloading, and clearTopBarImages
		// frees them together.
		if (tBarImages == null) {
			tBarImages = new Image[2];
			for (int i = 0; i < tBarImages.length; ++i) {
				tBarImages[i] = GraphicsUtil.loadImage("/other/tbar" + i + ".png");
			}
		}
		if (eBarImage == null) {
			eBarImage = GraphicsUtil.loadImage("/other/ebar.png");
		}
		if (buttonImages == null) {
			buttonImages = new Image[8];
			for (int i = 0; i < buttonImages.length; ++i) {
				buttonImages[i] = GraphicsUtil.loadImage("/other/button" + i + ".png");
			}
		}
	}

	private void loadMenuImages() {
		// clipHeight restarts at 0 so the logo panel is revealed again each time the menu opens.
		clipHeight = 0;
		if (digitSteps == null) {
			digitSteps = new int[8];
		}
		if (mainMenuBackImage == null) {
			mainMenuBackImage = GraphicsUtil.loadImage("/other/back1.png");
		}
		if (wordImage == null) {
			wordImage = GraphicsUtil.loadImage("/other/word.png");
		}
		if (leafImage == null) {
			leafImage = GraphicsUtil.loadImage("/other/leaf0.png");
		}
		if (arrowImage == null) {
			arrowImage = GraphicsUtil.loadImage("/other/arrow.png");
		}
		if (sideImages == null) {
			sideImages = new Image[2];
			for (int i = 0; i < sideImages.length; ++i) {
				sideImages[i] = GraphicsUtil.loadImage("/other/side" + i + ".png");
			}
		}
		if (barImages == null) {
			barImages = new Image[2];
			for (int i = 0; i < barImages.length; ++i) {
				barImages[i] = GraphicsUtil.loadImage("/other/mainmenu" + i + ".png");
			}
		}
		// A "hero" record store means there is a save to continue, so the title intro may be
		// skipped.
		canSkip = GraphicsUtil.hasRecordStore("hero");
	}

	public static final void clearKeys() {
		// Both the raw and the latched masks are cleared, so even a press already latched for this
		// frame stops being seen by later handlers.
		GameCanvas.keysDownMask = GameCanvas.keysPressedMask = GameCanvas.keysReleasedMask = (GameCanvas.frameHeldMask = (GameCanvas.frameTappedMask = 0));
	}

	// 将按键码转换为按键位掩码
	private static int keyToMask(int keyCode) {
		// Soft and navigation keys arrive as negative codes on many devices, so the sign is
		// dropped first. Both the raw fire code 5 and the digit '5' end up as 32768.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		int mask = 0;
		// 35 and 42 are the '#' and '*' character codes; their masks sit above the digit range.
		if (keyCode == 35) {
			mask = 131072;
		} else if (keyCode == 42) {
			mask = 65536;
		} else if (keyCode == 53) {
			mask = 32768;
		} else if (keyCode >= 48 && keyCode <= 57) {
			// Digits map to 1 << (digit + 1): '0' is 2, '2' is 8, '4' is 32, '6' is 128 and '8' is
			// 512. '5' was matched above and gets 32768 instead.
			mask = 1 << keyCode - 47;
		} else {
			// In layouts 0 and 2, codes 1 to 4 become 2048, 4096, 8192 and 16384, code 5 becomes
			// 32768, 6 becomes 262144 and 7 becomes 524288. Layout 1 maps 1, 6, 2 and 5 to the
			// first four and 20, 22 and 21 to the last three.
			switch (GameCanvas.keyLayout) {
				case 1: {
					if (keyCode == 20) {
						mask = 32768;
						break;
					}
					if (keyCode == 22) {
						mask = 262144;
						break;
					}
					if (keyCode == 21) {
						mask = 524288;
						break;
					}
					if (keyCode == 1) {
						mask = 2048;
						break;
					}
					if (keyCode == 6) {
						mask = 4096;
						break;
					}
					if (keyCode == 2) {
						mask = 8192;
						break;
					}
					if (keyCode == 5) {
						mask = 16384;
						break;
					}
					break;
				}
				case 0:
				case 2: {
					if (keyCode == 5) {
						mask = 32768;
						break;
					}
					if (keyCode == 6) {
						mask = 262144;
						break;
					}
					if (keyCode == 7) {
						mask = 524288;
						break;
					}
					if (keyCode == 1) {
						mask = 2048;
						break;
					}
					if (keyCode == 2) {
						mask = 4096;
						break;
					}
					if (keyCode == 3) {
						mask = 8192;
						break;
					}
					if (keyCode == 4) {
						mask = 16384;
						break;
					}
					break;
				}
			}
		}
		// Unmatched codes return 0, so the event sets no bit at all.
		return mask;
	}

	private void showMainMenu(boolean show) {
		resetCounters();
		// xA starts at 240 here, so the first leaf begins low and wraps back to 0 after eight
		// steps of 4 px.
		xA = 240;
		loadMenuImages();
		resume = show;
		// Returning from a game puts the cursor on the second entry, the one that loads a save.
		mainMenuCursor = resume ? 1 : 0;
		mainMenuItems = new String[]{"新的游戏", "载入进度", "游戏设置", "帮助说明", "退出游戏", "进入论坛",};
		// Assigned directly rather than through setScene, so no release switch runs and keys are
		// not cleared.
		currentScreen = 2;
		releaseMusic();
	}

	private void resetCounters() {
		// Only the intro counters are reset; yA, yB, yC and clipHeight keep their values.
		blinkTick = 0;
		blinkTick2 = 0;
		flashPhase = 0;
		frameIndex = 0;
		sceneOffsetY = 0;
		counterA = 0;
		counterB = 0;
		xA = 0;
		xB = 0;
		xC = 0;
		sceneOffsetX = 0;
	}

	protected static void drawPair(Graphics g, Object cmd1, Object cmd2, int a) {
		int x1, y1, x2, y2;
		// a == 1 places the commands inside the menu frame at y 264; otherwise they go at the
		// screen corners at y 312.
		if (a == 1) {
			x1 = 37;
			y1 = 264;
			x2 = 201;
			y2 = 264;
		} else {
			x1 = 8;
			y1 = 312;
			x2 = 232;
			y2 = 312;
		}
		g.setClip(0, 0, 240, 320);
		// Layout 1 puts cmd1 on the right and cmd2 on the left; the other layouts do the reverse.
		// Anchors 40 and 36 are RIGHT|BOTTOM and LEFT|BOTTOM, and both Strings and Images are
		// accepted.
		if (GameCanvas.keyLayout == 1) {
			if (cmd1 != null) {
				if (cmd1 instanceof String) {
					g.drawString(cmd1.toString(), x2, y2, 40);
				} else if (cmd1 instanceof Image) {
					g.drawImage((Image) cmd1, x2, y2, 40);
				}
			}
			if (cmd2 != null) {
				if (cmd2 instanceof String) {
					g.drawString(cmd2.toString(), x1, y1, 36);
				} else if (cmd2 instanceof Image) {
					g.drawImage((Image) cmd2, x1, y1, 36);
				}
			}
		} else {
			if (cmd2 != null) {
				if (cmd2 instanceof String) {
					g.drawString(cmd2.toString(), x2, y2, 40);
				} else if (cmd2 instanceof Image) {
					g.drawImage((Image) cmd2, x2, y2, 40);
				}
			}
			if (cmd1 != null) {
				if (cmd1 instanceof String) {
					g.drawString(cmd1.toString(), x1, y1, 36);
				} else if (cmd1 instanceof Image) {
					g.drawImage((Image) cmd1, x1, y1, 36);
				}
			}
		}
	}

	private static void clearScreen(int color, Graphics g) {
		// Always fills with black, whatever color is passed, and only the 240x320 play area.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public final void showDialog(String text, boolean skippable) {
		int colon;
		// A speaker name is the text before the full-width colon. Without it, colon stays -1
		// and substring(colon + 1) takes the whole text.
		if ((colon = text.indexOf("\uff1a")) != -1) {
			speakerName = text.substring(0, colon);
			nameWidth = GameCanvas.font.stringWidth(speakerName);
		} else {
			speakerName = null;
		}
		if (speakerName != null) {
			dialogImage = Npc.loadImage(speakerName);
		} else {
			dialogImage = null;
		}
		int faceIndex;
		// A "faceId" tag must be followed by one digit. Only the text after that digit becomes the
		// dialog, so the speaker prefix before the tag is not shown again.
		if ((faceIndex = text.indexOf("faceId")) != -1) {
			faceId = Integer.parseInt(text.substring(faceIndex + 6, faceIndex + 7));
			dialogLines = GraphicsUtil.wrapText(GameCanvas.font, text.substring(faceIndex + 7), 220);
		} else {
			faceId = 0;
			dialogLines = GraphicsUtil.wrapText(GameCanvas.font, text.substring(colon + 1), 220);
		}
		pageStart = 0;
		textProgress = 0;
		textLength = 0;
		// A page holds at most two lines; textLength counts two ticks per character.
		for (int k = pageStart; k < pageStart + 2 && k < dialogLines.length; ++k) {
			textLength += dialogLines[k].length() << 1;
		}
		// Assumes fixed-width glyphs over the 220 px text area, the same width drawDialog uses for
		// its reveal clip.
		charsPerLine = 220 / GameCanvas.charWidth;
		// dialogBar must already be loaded, which run case 1 does during start-up.
		dialogY = 320 - dialogBar.getHeight();
		awaitingInput = true;
		skipFrame = skippable;
	}

	private void drawFace(Graphics g, int x, int y, int n) {
		// Each known portrait is a sheet whose right column holds four expression cells. The body
		// is drawn with that column clipped off, then cell n (1 to 4) is pasted at a
		// portrait-specific spot; n 0 shows the body alone. For this sheet, cell n comes from y 35
		// * (n - 1) and lands at (x + 26, y + 27).
		if (speakerName.equals("龙扬")) {
			g.setClip(x, y, dialogImage.getWidth() - 33, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 26, y + 27, 33, 35);
					g.drawImage(dialogImage, x + 26 - (dialogImage.getWidth() - 33), y + 27 - 35 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("灵云")) {
			g.setClip(x, y, dialogImage.getWidth() - 33, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 10, y + 27, 33, 34);
					g.drawImage(dialogImage, x + 10 - (dialogImage.getWidth() - 33), y + 27 - 34 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("慕凝")) {
			g.setClip(x, y, dialogImage.getWidth() - 29, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 15, y + 30, 29, 31);
					g.drawImage(dialogImage, x + 15 - (dialogImage.getWidth() - 29), y + 30 - 31 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("晴儿")) {
			g.setClip(x, y, dialogImage.getWidth() - 35, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 25, y + 38, 35, 33);
					g.drawImage(dialogImage, x + 25 - (dialogImage.getWidth() - 35), y + 38 - 33 * (n - 1), 0);
					break;
				}
			}
		} else {
			// Other speakers draw the whole image without any clip.
			g.drawImage(dialogImage, x, y, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	private final void drawDialog(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Above 4 only the centred portrait is drawn, with no box or text.
		if (faceId > 4) {
			if (dialogImage != null) {
				drawFace(g, (240 - dialogImage.getWidth()) / 2, (320 - dialogImage.getHeight()) / 2, faceId - 5);
			}
			return;
		}
		if (dialogImage != null) {
			// The portrait overlaps the top of the box by 5 px.
			drawFace(g, 0, dialogY - dialogImage.getHeight() + 5, faceId);
		}
		g.drawImage(dialogBar, 0, dialogY, 0);
		g.setColor(16705716);
		g.setClip(0, 0, 240, 320);
		if (dialogLines != null) {
			int row = 0;
			for (int k = pageStart; k < pageStart + 2 && k < dialogLines.length; ++row, ++k) {
				// 逐字显示：已显示完的行整行可见，当前行按进度裁剪
				int revealLine = (textProgress >> 1) / charsPerLine;
				int shownWidth;
				if (row < revealLine) {
					shownWidth = 240;
				} else if (row == revealLine) {
					shownWidth = (textProgress >> 1) % charsPerLine * GameCanvas.charWidth;
				} else {
					shownWidth = 0;
				}
				g.setClip(10, dialogY + row * GameCanvas.fontHeight + 12, shownWidth, GameCanvas.fontHeight);
				g.drawString(dialogLines[pageStart + row], 10, dialogY + 12 + row * GameCanvas.fontHeight, 0);
			}
			if (speakerName != null) {
				// The name tag sits right-aligned just above the box, with 8 px of padding on each
				// side of the name.
				drawFrame(g, 240 - nameWidth - 16, dialogY - GameCanvas.fontHeight - 6, nameWidth + 16, GameCanvas.fontHeight + 6, 1);
				g.setColor(16705716);
				g.drawString(speakerName, 240 - nameWidth - 8, dialogY - GameCanvas.fontHeight - 3 + 1, 0);
			}
		}
	}

	/**
	 * A first key press completes the page. After that, a key press or 50 idle ticks turns to the
	 * next two lines. When no page is left, the dialog is released and controller.paused is
	 * cleared.
	 */
	private final void updateDialog() {
		if (textProgress < textLength) {
			// A held key jumps straight to the end of the page and clears keys, so the same press
			// cannot also turn the page.
			++textProgress;
			if (anyKeyHeld()) {
				textProgress = textLength;
				clearKeys();
				return;
			}
		} else {
			++textProgress;
			// textProgress keeps counting past textLength as an idle timer; 50 extra ticks is
			// about 2.5 s at 50 ms per frame.
			if (anyKeyHeld() || textProgress > textLength + 50) {
				textProgress = 0;
				clearKeys();
				if (pageStart + 2 < dialogLines.length) {
					pageStart += 2;
					textLength = 0;
					// When the next page has only one line the loop returns early, leaving
					// textLength at that single line.
					for (int k = pageStart; k < pageStart + 2; ++k) {
						if (k >= dialogLines.length) {
							return;
						}
						textLength += dialogLines[k].length() << 1;
					}
					return;
				}
				awaitingInput = !skipFrame;
				dialogLines = null;
				dialogImage = null;
				System.gc();
				controller.paused = false;
			}
		}
	}

    public final void endDialog() {
        // Closes a dialog from outside without waiting for its pages; dialogLines is left as it
        // is.
        this.awaitingInput = false;
        this.controller.paused = false;
        System.gc();
    }

    public final void startShake() {
        // run case 3 counts shakeIndex down to 0 and then releases the script. While shaking, the
        // normal map updates do not run.
        this.shakeIndex = 7;
        this.shaking = true;
    }

    public final void showFaceTitle() {
        // The escaped name picks the portrait. Screen 3 draws it centred with its expression
        // column clipped off, and run animates the curtain through titleStep 0 to 11.
        this.dialogImage = Npc.loadImage("\u7075\u4e91");
        this.titleTimer = 50;
        this.titleStep = 0;
        this.titleShowing = true;
    }

    public final void setTextPages(String text, int screenId, String title) {
        this.pageLines = GraphicsUtil.wrapText(font, text, 210);
        lastScreenId = screenId;
        this.pageTitle = title;
        // 每页 10 行
        if (this.pageLines.length % 10 == 0) {
            // pageCount is the last page index: 20 lines give 1 (pages 0 and 1), 21 lines give 2.
            this.pageCount = this.pageLines.length / 10 - 1;
        } else {
            this.pageCount = this.pageLines.length / 10;
        }
        this.textPage = 0;
        // Screen 6 later returns to screenId through lastScreenId when confirmed.
        setScene(6);
    }

    private void paintScene(Graphics graphics) {
        // A nonzero register 11 skips the whole map layer; only the compass flash below can still
        // appear.
        if (controller.registers[11] == 0) {
            if (this.shaking) {
                graphics.translate(this.shakeOffsets[shakeIndex], this.shakeOffsets[shakeIndex]); // 屏幕震动
            }
            if (this.redFlash) {
                // frameCount values 2 and 3 of each group of four give white, and 0 and 1 give
                // flashPhase.
                if (frameCount % 4 > 1) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.fillRect(0, 0,
                        240,
                        320);
            }
            // Order: map, effects, then actors with item layers between them; mapMode 0 adds the
            // map overlay after all sprites.
            camera.paintMap(graphics);
            if (camera.mapMode == 0) {
                for (int i = 0; i < effects.size(); i++) {
                    ((Actor) effects.elementAt(i)).draw(graphics);
                }
                // actorIndex is a static field rather than a local, so removeSprite can step it
                // back when an entity is removed during a loop.
                for (actorIndex = 0; actorIndex < entities.size(); actorIndex++) {
                    Actor actor = (Actor) entities.elementAt(actorIndex);
                    // Items of layer i are drawn just before actor i; the call after the loop
                    // draws those in layer actorDrawLimit on top of all actors.
                    if (actorIndex < actorDrawLimit) {
                        drawLayer(graphics, actorIndex);
                    }
                    actor.draw(graphics);
                }
                drawLayer(graphics, actorDrawLimit);
                camera.paintOverlay(graphics);
            } else {
                for (int i = 0; i < effects.size(); i++) {
                    ((Actor) effects.elementAt(i)).draw(graphics);
                }
                for (actorIndex = 0; actorIndex < entities.size(); actorIndex++) {
                    Actor actor = (Actor) entities.elementAt(actorIndex);
                    if (actorIndex < actorDrawLimit) {
                        drawLayer(graphics, actorIndex);
                    }
                    actor.draw(graphics);
                }
                drawLayer(graphics, actorDrawLimit);
            }
            for (int i = 0; i < hints.size(); i++) {
                ((Hint) hints.elementAt(i)).draw(graphics);
            }
            // A register 12 value of 1 turns on the darkness mask. The first frame only loads
            // cl.png; after that the two 135 px halves of the image alternate every three frames.
            if (controller.registers[12] == 1) {
                if (this.maskImage != null) {
                    // 以玩家为中心的 135x135 视窗，其余部分涂黑
                    int x = gameData.x - 60 - camera.cameraX;
                    int y = gameData.y - 81 - camera.cameraY;
                    graphics.setGrayScale(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, y);
                    graphics.fillRect(0, 0, x, 320);
                    graphics.fillRect(x + 135, 0, 240 - (x + 135), 320);
                    graphics.fillRect(0, y + 135, 240, 320 - (y + 135));
                    graphics.setClip(x, y, 135, 135);
                    if (this.maskSwap) {
                        graphics.drawImage(this.maskImage, x, y, 0);
                    } else {
                        graphics.drawImage(this.maskImage, x - 135, y, 0);
                    }
                    if (this.maskTimer++ >= 2) {
                        this.maskSwap = !this.maskSwap;
                        this.maskTimer = 0;
                    }
                } else {
                    this.maskImage = GraphicsUtil.loadImage("/cl.png");
                }
            }
            // The shake is undone before the weather and letterbox, which stay fixed while the map
            // moves.
            if (this.shaking) {
                graphics.translate(-this.shakeOffsets[shakeIndex], -this.shakeOffsets[shakeIndex]);
            }
            if (this.raining) {
                Graphics gfx = graphics;
                // Rain only on maps 5 and 6: ten random 5 by 10 px streaks per frame.
                if (camera.mapId == 5 || camera.mapId == 6) {
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(16777215);
                    for (int i = 0; i < 10; i++) {
                        int rx = GraphicsUtil.randomInt(5, 240);
                        int ry = GraphicsUtil.randomInt(0, 310);
                        gfx.drawLine(rx, ry, rx - 5, ry + 10);
                    }
                }
            }
            // Map 3 draws one random full-height black or white line each frame.
            if (camera.mapId == 3) {
                Graphics gfx = graphics;
                graphics.setClip(0, 0, 240, 320);
                int coin;
                if ((coin = GraphicsUtil.randomInt(1, 2)) == 1) {
                    gfx.setColor(0);
                } else {
                    gfx.setColor(16777215);
                }
                int x = GraphicsUtil.randomInt(0, 240);
                gfx.drawLine(x, 0, x, 320);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            // The letterbox bars are drawn last in the map layer, so no sprite shows over them.
            graphics.fillRect(0, 0, 240, letterbox);
            graphics.fillRect(0, 320 - letterbox, 240, letterbox);
        }
        if (this.showFlash) {
            if (this.flashTimer % 5 < 3) {
                graphics.setClip(0, 0, 240, 320);
                // Anchor 33 is HCENTER | BOTTOM, so the image is centred over the gameData with its
                // bottom edge 40 px above the gameData point.
                graphics.drawImage(this.compassImage, gameData.x - camera.cameraX, gameData.y - camera.cameraY - 40, 33);
            }
        }
    }

    // 按当前地图与剧情进度添加提示
    public final void updateHints() {
        // Rebuilt from empty each call; each map adds at most one Hint, chosen by the plot stage
        // in stats[1].
        hints.removeAllElements();
        switch (camera.mapId) {
            case 2:
                switch (gameData.stats[1]) {
                    case 6:
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 25));
                        return;
                }
                return;
            case 3:
                return;
            case 4:
                switch (gameData.stats[1]) {
                    case 6:
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(18, 1));
                        return;
                }
                return;
            case 5:
                switch (gameData.stats[1]) {
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(1, 5));
                        return;
                }
                return;
            case 6:
                switch (gameData.stats[1]) {
                    case 9:
                        hints.addElement(new Hint(21, 14));
                        return;
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(1, 3));
                        return;
                }
                return;
            case 7:
                switch (gameData.stats[1]) {
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 19));
                        return;
                }
                return;
            case 8:
                switch (gameData.stats[1]) {
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(0, 7));
                        return;
                }
                return;
            case 9:
                switch (gameData.stats[1]) {
                    case 14:
                        hints.addElement(new Hint(11, 9));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(16, 1));
                        return;
                    case 26:
                        hints.addElement(new Hint(0, 7));
                        return;
                }
                return;
            case 10:
                switch (gameData.stats[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(11, 29));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(19, 1));
                        return;
                }
                return;
            case 11:
                switch (gameData.stats[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(18, 29));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(19, 1));
                        return;
                }
                return;
            case 12:
                switch (gameData.stats[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(5, 29));
                        return;
                }
                return;
            case 13:
                return;
            case 14:
                switch (gameData.stats[1]) {
                    case 26:
                        hints.addElement(new Hint(0, 17));
                        return;
                }
                return;
            case 15:
                return;
            case 16:
                // Maps 16 and 17 show their hint at stages 29, 30 and 33 upward; stages 31 and 32
                // show nothing.
                if (gameData.stats[1] != 29 && gameData.stats[1] != 30 && gameData.stats[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(7, 19));
                return;
            case 17:
                if (gameData.stats[1] != 29 && gameData.stats[1] != 30 && gameData.stats[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(0, 14));
                return;
            case 18:
                if (gameData.stats[1] != 30 && gameData.stats[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(0, 12));
                return;
            case 19:
                if (gameData.stats[1] >= 33) {
                    hints.addElement(new Hint(0, 18));
                }
                return;
            case 20:
                if (gameData.stats[1] >= 33) {
                    hints.addElement(new Hint(7, 19));
                }
                return;
            case 21:
                if (gameData.stats[1] >= 33) {
                    hints.addElement(new Hint(0, 7));
                }
                return;
            case 22:
                if (gameData.stats[1] >= 34) {
                    hints.addElement(new Hint(0, 10));
                }
                return;
            case 23:
                if (gameData.stats[1] >= 35) {
                    hints.addElement(new Hint(8, 4));
                }
                return;
            case 24:
                if (gameData.stats[1] >= 35) {
                    hints.addElement(new Hint(29, 17));
                }
                return;
            case 25:
                if (gameData.stats[1] >= 35) {
                    hints.addElement(new Hint(14, 29));
                }
                return;
            case 26:
                if (gameData.stats[1] >= 36) {
                    hints.addElement(new Hint(7, 1));
                }
                return;
            case 27:
                if (gameData.stats[1] >= 38) {
                    hints.addElement(new Hint(3, 3));
                }
                return;
            case 28:
                if (gameData.stats[1] >= 38) {
                    hints.addElement(new Hint(16, 1));
                }
                return;
            case 29:
                if (gameData.stats[1] >= 40) {
                    hints.addElement(new Hint(10, 1));
                }
                return;
            case 30:
                if (gameData.stats[1] >= 40) {
                    hints.addElement(new Hint(5, 1));
                }
                return;
            case 31:
                return;
            case 101:
                switch (gameData.stats[1]) {
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 25));
                        return;

                }
                return;
            case 104:
                // Map 104 always gets its hint, whatever the stage.
                hints.addElement(new Hint(5, 1));
                return;
        }
    }

    public static void setLetterbox(int value) {
        if (value == 0) {
            letterbox = 0;
        } else {
            // value is the visible height: 240 gives 40 px bars at the top and bottom, and 0
            // removes them.
            letterbox = (320 - value) / 2;
        }
    }

    private void clearFlash() {
        showFlash = false;
        compassImage = null;
    }

    public final void showTaskList(int id) {
        lastScreenId = 3;
        pageLines = TaskTable.getActiveTasks();
        // The panel is sized to its lines and centred: 5 lines at 16 px make it 90 px tall at y
        // 115.
        menuHeight = fontHeight * pageLines.length + 10;
        menuTop = (320 - menuHeight) / 2;
        setScene(23);
    }

    private void drawTaskList(Graphics graphics) {
        drawFrame(graphics, 3, menuTop, 234, menuHeight, 0);
        // The clip is inset 3 px so a long list is cut inside the frame.
        graphics.setClip(0, menuTop + 3, 240, menuHeight - 6);
        for (int i = 0; i < pageLines.length; i++) {
            GraphicsUtil.drawOutlinedString(graphics, pageLines[i], 12, menuTop + 5 + i * fontHeight, 0, 4330753, 16777215);
        }
    }


	/**
	 * Runs under the canvas lock; active stays false until the mode drawing and overlays are
	 * done, and goes back to true just before the outer border is filled.
	 */
	protected synchronized final void paint(Graphics gc) {
		active = false;
		gc.setFont(font);
		// clearScreen blanks only the 240x320 play area; the rest of the display is greyed at the
		// end of paint.
		clearScreen(0x000000, gc);
		// An exception from any mode is caught and saved in errorMessage with the mode number, so
		// the message, choice and script animation overlays below are still drawn on that frame.
		try {
			// currentScreen selects the screen. Each case paints into the fixed 240x320 area, and
			// anchors are MIDP Graphics flags, e.g. 17 = HCENTER|TOP, 33 = HCENTER|BOTTOM, 36 =
			// LEFT|BOTTOM.
			switch (currentScreen) {
			// Screen 1 is first the sound prompt, then the loading bar, then the sliding intro
			// panels once transitioning is set.
			case 1:
				if (soundPromptPending) {
					gc.setColor(0xffffff);
					gc.drawString("开启游戏声音？", 120, 160, 1 | 64);
					
					drawPair(gc,"是","否",0);
			

					break;
				}
				if (transitioning == false) {
					drawLoading(gc);
					break;
				}
				// The two banners slide in from opposite sides as sceneOffsetX grows to 240; the
				// bottom copy of sideImages[0] is drawn with transform 3.
				gc.drawImage(sideImages[0], sceneOffsetX-240, 0, 0);
				gc.drawImage(sideImages[1], 240-sceneOffsetX, 38, 0);
				GraphicsUtil.drawRegion(gc, sideImages[0], sceneOffsetX-240, 282, 0, 0, 240, 38, 3);
				gc.drawImage(sideImages[1], 240-sceneOffsetX, 282, 36);
				if(sceneOffsetX==240){
					// One shine strip appears per 5 steps of sceneOffsetY, each 52 px further
					// left.
					for (int i = 0; i < sceneOffsetY / 5; i++) {
						GraphicsUtil.drawRegion(gc, shineImages[0], i * -52+sceneOffsetY, 112, (frameIndex * 102), 0, 102,	52, 5);
					}
				}
				if(sceneOffsetY==240){
					if (xB > 60) {
						for (int i = 0; i < 15; i++) {
							GraphicsUtil.drawRegion(gc, shineImages[1], GraphicsUtil.randomInt(0, 230), GraphicsUtil.randomInt(48, 257), flashPhase == 0 ? 0 : 10, 0, 10, 15, 0);
						}
					}
					
					gc.drawImage(girlImages[0], xA + xB, 214, 40);
					gc.drawImage(girlImages[2], 240 - xB , 219, 36);
				}
				break;

			// Main menu: clipHeight reveals the logo panel, the leaves move with the counters
			// advanced in run case 2, and the button row appears once clipHeight is 114.
			case 2:

				gc.drawImage(mainMenuBackImage, -240, 160, 6);
				gc.drawImage(sideImages[0], 0, 0, 0);
				gc.drawImage(sideImages[1], 0, 38, 0);
				gc.setClip(15,53,80, clipHeight);
				gc.drawImage(leftPanel, 15,53, 0);
				
				gc.drawImage(leftFigure, 27,98, 0);
				gc.setClip(0,0,240,320);
				if (counterB > 5) {
					GraphicsUtil.drawRegion(gc, leafImage, 80, 48 + xA, 9, 0, 19, 15, 0);
					GraphicsUtil.drawRegion(gc, leafImage, (100 + counterA), 48 + xB, 0, 0, 9, 15, 0);
					GraphicsUtil.drawRegion(gc, leafImage, (190 + blinkTick2), 48 + xC, 9, 0, 19, 15, 0);
				}

				if (counterB > 35) {
					GraphicsUtil.drawRegion(gc, leafImage, 125, 48 + yA, 9, 0, 19, 15, 0);
				}

				
				
				
				
				if (clipHeight == 114) {
					// Each label is one column of barImages[1]. A 210 px sheet with six items
					// gives subWidth 35, spacing 37 and a row starting at (240 - 222) / 2 = 9.
					int subWidth = barImages[1].getWidth() / mainMenuItems.length;
					int spacing = subWidth + 2;
					int startX = (240 - spacing * mainMenuItems.length) >> 1;
					// The selected label is drawn 2 px lower and without its backing, with the
					// arrow under its centre.
					GraphicsUtil.drawRegion(gc, barImages[1], spacing * mainMenuCursor + startX, 177, subWidth * mainMenuCursor, 0, subWidth, 88, 0);
					for (int i = 0; i < mainMenuItems.length; i++) {
						if (i != mainMenuCursor) {
							gc.drawImage(barImages[0], spacing * i + startX,175, 0);
							GraphicsUtil.drawRegion(gc, barImages[1],spacing * i + startX,175,subWidth * i,0,subWidth, 88, 0);
						}
					}
					gc.drawImage(arrowImage,spacing * mainMenuCursor + startX + (subWidth >> 1),220, 0);
				}
				
				GraphicsUtil.drawRegion(gc, sideImages[0], 0, 282, 0, 0, 240, 38, 3);
				gc.drawImage(sideImages[1], 0, 282, 36);
				
				

				break;
			// Splash: a white screen with the 240 image for 50 frames, then the logo animation.
			case 0:
				if (splashTimer < 50) {
					gc.setColor(0xffffff);
					gc.fillRect(0, 0, 240, 320);
					gc.drawImage(loadingImage,120-(loadingImage.getWidth()>>1),160-(loadingImage.getHeight()>>1), 0);
				} else  {
					logoSprite.draw(689, gc, 120, 160);
				}
				break;

			

			case 3:
				
				// Map screen. While the face title shows it replaces the map, with black bars
				// closing toward the centre line to curtainHeight.
				if(titleShowing){
					gc.setClip(	(240 - dialogImage.getWidth())/2, (320 - dialogImage.getHeight())/2,
								 dialogImage.getWidth()-33, dialogImage.getHeight());
					gc.drawImage(dialogImage, (240 - dialogImage.getWidth())/2, (320 - dialogImage.getHeight())/2, 0);
					gc.setClip(0,0,240,320);
					gc.setColor(0x000000);
					gc.fillRect(0, 0, 240, 160-curtainHeight);
					gc.fillRect(0, 160+curtainHeight, 240, 160-curtainHeight);
				}else{
					paintScene(gc);
				}
				
				// The command label and the strategy hint appear only without letterbox bars. The
				// hint blinks on animFrame % 5 > 1 and needs the strategy owned or plot stage 34.
				if(letterbox==0){
					drawPair(gc, null, rightButtonImage,0);
					if ((attackKeyCount > 0 || gameData.stats[1] >= 34) && (this.animFrame % 5) > 1) {
						if ( this.busy ) {
							GraphicsUtil.drawOutlinedString(gc, "按0键切换手动打怪", 120,320,33,0xff, 0xffffff);
						} else {
							GraphicsUtil.drawOutlinedString(gc, "按0键切换自动打怪", 120,320,33,0xff0000, 0xffffff);
						}
					}
				}
				
				
				// Until the opening fade ends only the fade bars are added; the map name, chest
				// prompt, dialog and save box come after it.
				if(fadeFinished==false){
					drawFadeBars(gc);
				}else{
					if(mapNameShownAt!=-1){
						gc.setClip(0, 0, 240, 320);
						GraphicsUtil.drawOutlinedString(gc, camera.mapName,120,160,65, 0x000000, 0xffffff);
					}
					
					if(chestPrompt){
						if ((GameCanvas.frameCount)%4>1) {
							gc.setClip(0, 0, 240, 320);
							GraphicsUtil.drawOutlinedString(gc, "按5键开启宝箱",120,320-fontHeight, 1 | 64, 0x000000,0xffffff);
						}
					}
				
					if(awaitingInput){
						drawDialog(gc);
					}
					
					
					if(autoSaving){
						gc.setClip(70, 140, 100, 40);
						gc.setColor(0);
						gc.fillRect(70,140,100,40);
						gc.setColor(0xffffff);
						gc.drawRect(70,140,99,39);
							
						if(saveSucceeded){
							gc.drawString("保存成功", 120,165, 1 | 64);
						}else{
							gc.drawString("正在保存", 120,165, 1 | 64);
						}
						
					}
					
				}
				
				
				
				if(battleWon) {
					drawMenu(gc);
				}
				
				break;
			case 5:
				clearScreen(0x000000,gc);
				drawFrame(gc, 0, 0, 240,320, 0);
				gc.setColor(0xffffff);
				gc.drawString("音量", 120, titleY, 1 | 64);
				gc.setColor(0xffffff);
				for (int i = 0; i < volumeNames.length; i++) {
					gc.drawString(volumeNames[i], 120,
							(titleY + 50) + (fontHeight * i), 1 | 16);
				}
				gc.setColor(0x00ffff00);
				// phase indexes volumeNames, so it must stay in 0..3; the chosen entry is
				// drawn a second time over its plain copy.
				GraphicsUtil.drawOutlinedString(gc, volumeNames[phase], 120,(titleY + 50) + (fontHeight * phase), 1 | 16, 0xffffff, 0x421501);
				
				gc.setColor(0xffffff);
				drawPair(gc, "确定", null, 0);
				break;
				
			// Ten lines per page from y 35; the right command shows "page/total" as textPage + 1
			// over pageCount + 1.
			case 6:
					drawFrame(gc, 0, 0, 240,320, 0);
				gc.setColor(0xffffff);
				if(pageTitle !=null){
					gc.drawString(pageTitle , 120, titleY, 1 | 64);
				}
				gc.setColor(0xffffff);
				int begin = this.textPage * 10;
				for (int i = 0; i < 10 && begin+i < pageLines.length; i++) {
						GraphicsUtil.drawOutlinedString(gc, pageLines[begin+i], 15, 35+fontHeight*i,0, 0xffffff,0x421501);

				}
				drawPair(gc, "确定", new StringBuffer().append(textPage+1).append("/").append(pageCount+1).toString(), 0);
				break;

			case 8:
				drawLoading(gc);
				break;
			// Menu screens 9, 12, 13, 27 and 28 draw the map or the open battle beneath the top
			// bar.
			case 9:
				paintScene(gc);
				drawTopBar(gc);
				drawHeroMenu(gc);
				break;
			case 10:
				drawText(gc);
				break;
	        case 11:
				drawTitle(gc);
				break;
			case 12:
				if ( assets != null ) {
					assets.paint(gc);
				} else { 
					paintScene(gc);
				}
				drawTopBar(gc);
				drawShop(gc);
				break;
			case 13:
				paintScene(gc);
				drawTopBar(gc);
				drawEquipMenu(gc);
				break;
			case 14:
			case 15:		
				paintScene(gc);
				drawShop(gc);
				break;
			case 16:
				if ( assets != null ) {
					assets.paint(gc);
				}  
				drawSkillList(gc);
				break;
			case 17:
				// Strategy battle: the map stays, a blinking banner and a progress line are drawn,
				// and the finjure animation plays 30 px above the hero.
				if ( finjureMode ) {
					paintScene(gc);
					if ( (this.animFrame % 2) == 0 ) {
						GraphicsUtil.drawOutlinedString(gc, "战略施展中", 120,(320-fontHeight)>>1,17,0xff0000,0xffffff );
					}
					if ( this.activeFrameSet.loops != 0 ) {
						// Progress is 10 minus the loops left, printed with a "0%" suffix: 7 loops
						// left shows 30%.
						GraphicsUtil.drawOutlinedString(gc, "战略完成度"+(10-this.activeFrameSet.loops)+"0%", 120,(fontHeight+320)>>1,17,0xff0000,0xffffff );
					}
					this.characterSprite.draw(characterFrame, gc,gameData.x - camera.cameraX,gameData.y - camera.cameraY+letterbox-30);
					if ( FightScreen.resultPending == true && FightScreen.resultKind == -1 ) {
						FightScreen.drawSettlement(gc);
					}
				} else {
					if ( assets != null ) {
						assets.paint(gc);
					}  
					if (awaitingInput) {
						drawDialog(gc);
					}
				}
				break;
			case 18:
				drawOverlay(gc);
				break;
			case 20:
				drawFrame(gc,0,0,240,320,0);
				gc.setClip(0,0,240,320);
				GraphicsUtil.drawOutlinedString(gc,"获取更多精彩游戏",120,160,65,0xffffff,0x000000);	
				gc.setColor(0xffffff);	
				drawPair(gc,"是","否",0);
				break;
			// Opening: background and sprites move with scrollY, black strips cover y 0-48 and
			// 272-320, and the text drawn depends on cutsceneStep.
			case 22:
				// screen shake offset
				if(cutsceneStep==10 && activeFrameSet!=null && activeFrameSet.frameIndex>=21){
					gc.translate(introShakeOffsets[introShakeIndex],introShakeOffsets[introShakeIndex]);
				}
				
				
				gc.drawImage(endBackImage,120,48-this.scrollY,17);
				openingSprite.draw(300, gc, 80,80-this.scrollY);
				bannerSprite.draw(bannerFrame, gc,120,688-this.scrollY);
				openingSprite.draw(openingFrame, gc,120,bottomY);
			
				leafSprite.draw(leafFrame, gc,120,220);
				faceSprite.draw(heroFrame,gc,heroX,heroY);
				
				
				
				gc.setColor(0x000000);
				gc.fillRect(0,0,240,48);
				
				gc.setColor(0x000000);
				gc.fillRect(0,272,240,48);
				
				if( cutsceneStep ==-1){
					gc.setColor(0xffffff);
					gc.setFont(font);
					gc.drawString("二十年前，黑木崖",0,272,0);
				}else if(cutsceneStep==-2){
					if(textDone==false){
						gc.setColor(0xffffff);
						gc.setFont(font);
						// lines before revealIndex are shown whole, the current one up to revealWidth characters
						for(int i=0;i<this.introLines.length;i++){
							int w;
							if(i<revealIndex){
								w=240;
							}else if(i==revealIndex){
								w=revealWidth*this.charWidth;
							}else{
								w=0;
							}
							gc.setClip(textX,introTextY+i*fontHeight,w,fontHeight);
							gc.drawString(this.introLines[i],textX,introTextY+i*fontHeight,20);
						}
					}
				}else if(cutsceneStep==1){
					drawDialogText(gc,0,272);
				}else if(cutsceneStep==2){
					drawDialogText(gc,0,272);
				}else if(this.awaitingInput ){
						this.drawDialog(gc);
				}
	
				if (fadeFinished == false ) {
					drawFadeBars(gc);
				}
				
				if(cutsceneStep==10 && activeFrameSet!=null  && activeFrameSet.frameIndex>=21){
					gc.translate(-introShakeOffsets[introShakeIndex],-introShakeOffsets[introShakeIndex]);
				}	
				break;
			case 23:
				paintScene(gc);
				drawTaskList(gc);
				break;
			case 24:
				drawTaskList(gc);
				break;
			// Title sequence: shine column, side frame sliding up, figures entering, then the logo
			// panel and a blinking prompt once clipHeight reaches 119.
			case 25:
				if ( sceneOffsetX == 320 ) {
					for ( int i = 0; i < (sceneOffsetY / 7);  i++ ) {
						GraphicsUtil.drawRegion(gc, shineImages[0],72, (320-sceneOffsetY) + i * 52,frameIndex * 102, 0, 102, 52, 0);
					}
				}
				
				// The background appears only when all three figures have reached their final
				// positions.
				if ( xA == 135 && xC == 115 && xB == 134 ) {
					gc.drawImage(backImage,120,160,3);
				}
				
				// The right edge reuses the left 48 px of sideImages[2] drawn with transform 2.
				gc.drawImage(sideImages[2], 0, 320 - sceneOffsetX, 0);
				GraphicsUtil.drawRegion(gc, sideImages[2], 192, 320 - sceneOffsetX, 0, 0, 48, 320, 2);
				if ( (sceneOffsetY == 320) && ( ( xA != 135 || xC != 115 || xB != 134 ) ) ) {
					for ( int i = 0; i < 15;  i++ ) {
						GraphicsUtil.drawRegion(gc, shineImages[1], GraphicsUtil.randomInt( 48,192),GraphicsUtil.randomInt(0,310), flashPhase == 0 ? 0 : 10, 0, 10, 15, 0);
					}
				}
				
				if ( (sceneOffsetY == 320) && (counterA < 12) ) {
					gc.drawImage(girlImages[1],120,320-yB, 17);
				}
				
				if ( ( yC == 510 ) ) {
					gc.drawImage(girlImages[0],xA,0, 17);
					gc.drawImage(girlImages[2],240 - xC ,150, 3);
					gc.drawImage(girlImages[1],xB ,390, 33);
				}
				
				if ( counterA > 12 ) {
					gc.drawImage(bannerImage,105,yC, 33);
				}
				
				gc.setClip(161,5,79, clipHeight);
				gc.drawImage(leftPanel, 161,5, 0);
				gc.drawImage(leftFigure, 171,55, 0);
				gc.setClip(0,0,240,320);
				
					
						if (clipHeight == 119) {
							gc.drawImage(anyKeyHint,6,310, 36);
							gc.setFont(font);
							if (blinkTick2 % 4 > 2) {
								GraphicsUtil.drawOutlinedString(gc, "按任意键继续", 120,320, 33, 16711680, 16777215);
							}
						}
				
				break;
			case 26:
				gc.drawImage(mainMenuBackImage,-sceneOffsetX,160,6);
				
				gc.drawImage(sideImages[0], 0, 0, 0);
				gc.drawImage(sideImages[1], 0, 38, 0);
				
				if(sceneOffsetX<=240 && skipIntro==false){
					
					// The digit sheet holds 8 equal glyphs spaced 10px apart, and the row is
					// centred over 8 cells minus the trailing gap. A 160px sheet gives num 20,
					// distX 30 and wordX (240-240+10)/2 = 5.
					int num = wordImage.getWidth() / 8;
					int height = wordImage.getHeight();
					int distX=num+10;
					
					wordX=(240-(distX<<3)+10)/2;
					wordY=(320-height)/2;
					
				    // The leftmost glyph uses digitSteps[7] and the rightmost digitSteps[0], so
				    // the glyph grown first is the rightmost.
				    GraphicsUtil.drawRegion(gc,wordImage,wordX,wordY,0,0,num ,digitSteps[7],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX,wordY,num	 , 0,num ,digitSteps[6],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*2,wordY,num*2,0,num, digitSteps[5],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*3,wordY,num*3, 0,num, digitSteps[4],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*4,wordY,num*4, 0,num, digitSteps[3],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*5,wordY,num*5, 0,num, digitSteps[2],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*6,wordY,num*6, 0,num, digitSteps[1],0);
				    GraphicsUtil.drawRegion(gc,wordImage,wordX+distX*7,wordY,num*7, 0,num, digitSteps[0],0);
					
					
				}
		
				
				
				GraphicsUtil.drawRegion(gc,sideImages[0], 0, 282, 0, 0, 240, 38, 3);
				gc.drawImage( sideImages[1],0, 282, 36);
				
				
				gc.setFont(font);
				// The continue prompt blinks only after the animation ends; before that, a skip
				// label shows when a save exists.
				if(sceneOffsetX>=240 && skipIntro==false && blinkTick%4>2){
					GraphicsUtil.drawOutlinedString(gc, "按任意键继续", 120,320, 33, 16711680, 16777215);
				}
				if(sceneOffsetX<240 && skipIntro==false && canSkip && blinkTick%4>2){
					GraphicsUtil.drawOutlinedString(gc, "跳过", 240,320, 40, 16711680, 16777215);
				}
				
				break;
				
			case 27:
				paintScene(gc);
				drawTopBar(gc);
				
				
				drawSystemMenu(gc);
				// This draws the same saving box as the one in mode 3, but here it depends on
				// redraw and not on autoSaving.
				if(redraw){
					int startX=0;
					gc.setClip(70, 140, 100, 40);
					gc.setColor(0);
					gc.fillRect(70,140,100,40);
					gc.setColor(0xffffff);
					gc.drawRect(70,140,99,39);
					
					if(saveSucceeded){
						gc.drawString("保存成功", 120,165, 1 | 64);
					}else{
						gc.drawString("正在保存", 120,165, 1 | 64);
					}
				}
				if(battleWon) {
					drawMenu(gc);
				}
				
				break;
			case 28:
				if ( assets != null ) {
					assets.paint(gc);
				}  else {
					paintScene(gc);
				}
				drawTopBar(gc);
				drawBarracks(gc);
				break;
			// Chest board, with the paid panel on top when it was opened for lack of keys.
			case 29:
				paintScene(gc);
				drawChestBoard(gc);
				if ( battleWon ) {
					drawMenu(gc);
				}
				break;
			case 30:
				if ( assets != null ) {
					assets.paint(gc);
				} else{
					paintScene(gc);
				}
				drawGoodsMenu(gc);
				break;
			case 31:
				gc.drawImage(endBackImage,120,272+this.scrollY,33);
				
				characterSprite.draw(characterFrame, gc,130,180+scrollY);
				
				leafSprite.draw(leafFrame, gc,120,220);
				
				// endingStage: 0 shows the pending dialog, 1 the banner
				// sprite at bottomY, and 2 the closing caption.
				if(endingStage==1){
					bannerSprite.draw(bannerFrame, gc,120,bottomY);
				}
				
				
				
				
				gc.setColor(0x000000);
				gc.fillRect(0,0,240,48);
				
				gc.setColor(0x000000);
				gc.fillRect(0,272,240,48);
				
				if( endingStage == 0 ){
					if (this.awaitingInput ) {
						this.drawDialog(gc);
					}
				}else if(endingStage==2){
					
					gc.setFont(font);
					gc.setColor(255,255,255);
						gc.drawString("本作终  待续……",120,280,17);
				}
			
				break;
		
			}
			
		} catch (Exception e) {
			// For example a failure on screen 12 is stored as "draw:12" followed by the exception
			// text.
			errorMessage="draw:"+currentScreen+e.toString();
			e.printStackTrace();
		}
		// Overlays go over whatever screen was drawn: the message box, then the choice list, then
		// the script animation.
		if (dialogVisible) {
			drawMessage(gc);
		}

		if (choiceVisible) {
			drawChoice(gc);
		}
		
		if(scriptAnimPlaying){
			// The script animation is drawn after every mode. Type 0 blanks the screen so only the
			// animation remains, and type 104 adds a 60px black strip centred on the sprite
			// with one random white line.
			if(scriptAnimType == 0){
				clearScreen(0x000000, gc);
			}else{
				if (scriptAnimType == 104) {
					gc.setClip(0,0,240,320);
					
					gc.setColor(0x000000);
					gc.fillRect(0,scriptAnimY+letterbox-30,240,60);
					gc.setColor(0xffffff);
					int y2=scriptAnimY+letterbox-30+GraphicsUtil.randomInt(0,60);
					gc.drawLine(0,y2,240,y2);
					
				}
				
			}
			
			scriptAnim.draw(scriptAnimId, gc,scriptAnimX,scriptAnimY+letterbox);
		}

		active = true;
		// grey out whatever lies outside the 240x320 play area
		gc.setClip(0, 0, getWidth(), getHeight());
		gc.setColor(0xaaaaaa);
		// Grey fills below and to the right of the 240x320 area on larger displays.
		gc.fillRect(0, 320, getWidth(), getHeight() - 320);
		gc.fillRect(240, 0, getWidth() - 240, 320);
		
	}

   private void wrapText(String text) {
      // Only null fields are built, so a second call before run clears them keeps the first
      // caption's lines.
      if (lines == null) {
         lines = GraphicsUtil.wrapText(font, text, 220);
      }

      if (lineChars == null) {
         // lineLengths starts at zero for every line; run raises one entry by a character every
         // three frames.
         lineChars = new char[lines.length][];
      }

      if (lineLengths == null) {
         lineLengths = new int[lines.length];
      }

      for(int i = 0; i < lines.length; ++i) {
         lineChars[i] = lines[i].toCharArray();
      }

   }

   private void drawDialogText(Graphics g, int startX, int startY) {
      // The clip covers only the bottom strip, so lines pushed above y 272 vanish as textY moves
      // up.
      g.setClip(startX, 272, 240, 48);
      g.setColor(16777215);
      g.setFont(font);

      for(int row = 0; row < lineChars.length; ++row) {
         for(int col = 0; col < lineLengths[row]; ++col) {
            // Glyphs are placed at fixed charWidth steps from x 0, whatever startX is.
            g.drawChar(lineChars[row][col], 0 + col * charWidth, textY + row * fontHeight, 0);
         }
      }

   }

   public final void toggleStrategy() {
      // Without purchased strategy, turning it on needs plot stage 34 and at least 100 money; with
      // less money it is forced off and no question is asked.
      if (attackKeyCount <= 0) {
         if (gameData.stats[1] < 34) {
            return;
         }

         if (gameData.stats[0] < 100) {
            busy = false;
            return;
         }
      }

      // The answer comes back through the type 2 message: yes on screen 3 flips busy in run.
      if (busy) {
         showMessage("是否关闭战略", 2);
      } else {
         showMessage("开启战略后打怪变得轻松", 2);
      }

   }

   public final void enterBattle(int battleType, int backgroundType) {
      // Caches are emptied before the battle so its sprites load into free memory.
      Animation.cache.clear();
      Animation.frameTableCache.clear();
      CellSprite.imageCache.clear();
      // A random one of the seven transitions, run forward: the screen starts covered and the
      // cover shrinks, and updateEffect sets the battle state when it reaches 0.
      setEffect(GraphicsUtil.randomInt(0, 6), true);
      // these battles are always fought out, even with the strategy switched on
      boolean specialScenario = false;
      if (battleType == 6 || battleType == 13 || battleType == 14 || battleType == 20 || battleType == 24 || battleType == 28 || battleType == 29 || battleType == 30 || battleType == 39 || battleType == 44 || battleType == 49 || battleType == 50 || battleType == 35 || battleType == 53 || battleType == 54 || battleType == 52) {
         specialScenario = true;
      }

      finjureMode = false;
      // Strategy mode skips the FightScreen entirely: the result is settled at once and only the
      // finjure animation plays.
      if (!specialScenario && busy) {
         finjureMode = true;
         animFrame = 0;
         characterSprite = new Animation("finjure.bin");
         characterFrame = 296;
         activeFrameSet = characterSprite.findFrame(characterFrame);
         // Owners of the strategy pay nothing; everyone else loses 100 money, floored at 0.
         if (attackKeyCount <= 0) {
            gameData.stats[0] -= 100;
            if (gameData.stats[0] <= 0) {
               gameData.stats[0] = 0;
            }
         }

         FightScreen.settleAuto();
      } else {
         if (numImages == null) {
            numImages = new Image[4];

            for (int i = 0; i < numImages.length; ++i) {
               numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
            }
         }

         assets = new FightScreen(battleType);
         // Battles 52 and 6 open with scripted dialog; battle 6 has five extra lines when
         // formationLevel is 0 or less.
         if (battleType == 52) {
            dialogActive = true;
            battleDialogLines = new String[]{"元朝军官：你们这群汉人，不好好做我们蒙古人的狗，出来造反。纯粹找死。", "老板娘：狗官，老娘也忍够了，每天看你们耀武扬威的欺负汉人，今天就来个清算。", "老板娘：龙扬，你看好了，现在我们使用的是雁阵，不过这个阵法攻击威力不够，现在变换阵型，我们用全攻的虎阵来对付他们！！", "老板娘：使用阵法后会出现对应的群攻招数，下面我们一起进攻！", "老板娘：龙扬，非常好，不过你要注意，这种阵法注重进攻，大家的防御比较弱，你以后要按照能力，随时调整战斗阵法，下面你可以选择攻击方式了，把娘平时交给你的武艺全使出来。杀死这个狗官。"};
         } else if (battleType == 6) {
            cutsceneStep = 0;
            dialogIndex = 0;
            dialogActive = true;
            if (formationLevel <= 0) {
               battleDialogLines = new String[]{"三王子：汉人天生就是奴隶！你们不认命，就去死吧！", "龙扬：元朝天子无道，早晚会被推翻，我看是你们的死期快到了！", "慕凝：哥哥，姐姐，谢谢你们出手相救，我从小也学了些武艺，让我也加入战斗吧。", "灵云：龙扬，让这个姑娘加入战斗，正好可以施展阵法，只有我们两个是无法使用阵法的。", "龙扬：有我们两个就够了。", "灵云：哎，固执的家伙，这样战斗会变得很困难。", "慕凝：哥哥，你嫌弃我吗？", "慕凝：龙哥哥，你嫌弃我吗，为什么不让我加入"};
            } else {
               battleDialogLines = new String[]{"三王子：汉人天生就是奴隶！你们不认命，就去死吧！", "龙扬：元朝天子无道，早晚会被推翻，我看是你们的死期快到了！", "慕凝：哥哥，姐姐，谢谢你们出手相救，我从小也学了些武艺，让我也加入战斗吧。"};
            }
         } else if (formationLevel <= 0) {
            cutsceneStep = 0;
            battleDialogLines = new String[]{"慕凝：龙哥哥，你嫌弃我吗，为什么不让我加入"};
         }
      }

      // The fight track is created here but not started in this method.
      setScene(17);
      releaseMusic();
      scene = new SoundPlayer("fight");
   }

   public final void setEffect(int effectType, boolean show) {
      // Forward effects start fully covered (160 for top and bottom bars, 120 for side bars, 20
      // for cells and stripes, 60 degrees for the radial wipe) and shrink; backward effects start
      // at 0 and grow.
      this.effectType = effectType;
      effectActive = true;
      effectForward = show;
      switch(this.effectType) {
      case 0:
         if (effectForward) {
            curtainHeight = 160;
         } else {
            curtainHeight = 0;
         }
         break;
      case 1:
         if (effectForward) {
            curtainHeight = 120;
         } else {
            curtainHeight = 0;
         }
         break;
      case 2:
      case 3:
         if (effectForward) {
            curtainHeight = 20;
         } else {
            curtainHeight = 0;
         }
         break;
      case 4:
      case 5:
         if (effectForward) {
            curtainHeight = 20;
         } else {
            curtainHeight = 0;
         }
         break;
      case 6:
         if (effectForward) {
            curtainHeight = 60;
         } else {
            curtainHeight = 0;
         }
      }

   }

   public final void updateEffect() {
      // Forward steps: bars 13 px, cells and stripes 1 px, radial 3 degrees per call; 160 px bars
      // take 13 calls to reach 0.
      if (effectForward) {
         switch(effectType) {
         case 0:
         case 1:
            curtainHeight -= 13;
            break;
         case 2:
         case 3:
            --curtainHeight;
            break;
         case 4:
         case 5:
            --curtainHeight;
            break;
         case 6:
            curtainHeight -= 3;
         }

         if (curtainHeight <= 0) {
            effectActive = false;
            // Battles 52 and 6 enter state 11, their dialog, instead of state 8.
            if (assets.battleId == 52 || assets.battleId == 6) {
               assets.state = 11;
            } else {
               assets.state = 8;
            }
         }
      } else {
         // Backward steps grow the cover by the same amounts until it passes its full size.
         switch(effectType) {
         case 0:
            curtainHeight += 13;
            if (curtainHeight > 160) {
               effectActive = false;
            }
            break;
         case 1:
            curtainHeight += 13;
            if (curtainHeight > 120) {
               effectActive = false;
            }
            break;
         case 2:
         case 3:
            ++curtainHeight;
            if (curtainHeight > 20) {
               effectActive = false;
            }
            break;
         case 4:
         case 5:
            ++curtainHeight;
            if (curtainHeight > 20) {
               effectActive = false;
            }
            break;
         case 6:
            curtainHeight += 3;
            if (curtainHeight > 60) {
               effectActive = false;
            }
         }

         // Teardown runs only after the closing transition ends. clearBattleArray runs while members
         // still exist, and releaseImages runs before assets is dropped.
         if (!effectActive) {
            FightScreen fight = assets;
            instance.lastScreenId = -1;
            fight.clearBattleArray();

            for(int i = 0; i < fight.heroes.length; ++i) {
               fight.heroes[i] = null;
            }

            fight.enemies = null;
            fight.heroes = null;
            System.gc();
            releaseMusic();
            boolean won = assets.won;
            GameCanvas self = this;
            controller.paused = false;
            // A lost battle goes to the main menu; a won one returns to the map, and updateScene
            // chooses its music before it plays.
            if (!won) {
               self.numImages = null;
               self.assets.releaseImages();
               self.showMainMenu(false);
            } else {
               self.numImages = null;
               self.assets.releaseImages();
               self.setScene(3);
               self.updateScene();
               if (self.scene != null) {
                  self.scene.play();
               }
            }

            self.assets = null;
            Animation.cache.clear();
            Animation.frameTableCache.clear();
            System.gc();
            System.gc();
         }
      }

   }

   public final void paintEffect(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      switch(effectType) {
      case 0:
         // Type 0 closes from the top and bottom edges; type 1 from the left and right.
         g.fillRect(0, 0, 240, curtainHeight);
         g.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
         break;
      case 1:
         g.fillRect(0, 0, curtainHeight, 320);
         g.fillRect(240 - curtainHeight, 0, curtainHeight, 320);
         break;
      case 2:
         // Type 2 grows each 20 px cell from its bottom-right corner; the 13 by 17 grid covers 260
         // by 340 px, past the screen on both axes.
         for(int w = 0; w < 13; ++w) {
            for(int h = 0; h < 17; ++h) {
               g.fillRect(w * 20 - curtainHeight, h * 20 - curtainHeight, curtainHeight, curtainHeight);
            }
         }

         return;
      case 3:
         // Type 3 grows each square from the centre of its cell.
         for(int w = 0; w < 13; ++w) {
            for(int h = 0; h < 17; ++h) {
               g.fillRect(10 + w * 20 - (curtainHeight >> 1), 10 + h * 20 - (curtainHeight >> 1), curtainHeight, curtainHeight);
            }
         }

         return;
      case 4:
         for(int h = 0; h < 17; ++h) {
            // Types 4 and 5 are horizontal and vertical stripes, one per 20 px row or column.
            g.fillRect(0, h * 20, 240, curtainHeight);
         }

         return;
      case 5:
         for(int w = 0; w < 13; ++w) {
            g.fillRect(w * 20, 0, curtainHeight, 320);
         }

         return;
      case 6:
         for(int i = 0; i < 6; ++i) {
            // Six wedges at 60 degree steps on an ellipse twice the screen size, each
            // curtainHeight degrees wide.
            g.fillArc(-120, -160, 480, 640, i * 60, curtainHeight);
         }
      default:
      }

   }

   private void openEquipMenu() {
      animFrame = 0;
      loadBars();
      if (equipImages == null) {
         equipImages = new Image[2];

         for(int i = 0; i < equipImages.length; ++i) {
            equipImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/equip").append(i).append(".png").toString());
         }
      }

      if (numImages == null) {
         numImages = new Image[2];

         for(int i = 0; i < numImages.length; ++i) {
            numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
         }
      }

      if (arrowImage == null) {
         // goods4 is loaded as the cursor only when arrowImage is null; an arrow left by another
         // menu is used as it is.
         arrowImage = GraphicsUtil.loadImage("/other/goods4.png");
      }

      listItems = new String[gameData.characters.size()];

      for(int i = 0; i < listItems.length; ++i) {
         listItems[i] = ((Role)gameData.characters.elementAt(i)).roleName;
      }

      // Four stats for the summary numbers under the list: heroStats[0] to [3] follow these
      // indices.
      cachedIds = new int[]{3, 5, 7, 8};
      cursor = 0;
      listScroll = 0;
      itemList = new Vector();
      itemIconList = new Vector();
      refreshEquipList();
      // formationSize keeps loadHero's roleId, which selects the portrait crop.
      formationSize = loadHero(cursorIndex);
      setScene(13);
   }

   public final void openBarracks() {
      loadBars();
      if (barrayImages == null) {
         barrayImages = new Image[7];

         for(int i = 0; i < barrayImages.length; ++i) {
            barrayImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/barray").append(i).append(".png").toString());
         }
      }

      menuSelection = 0;
      // Opens on the first owned formation, so gameData.tactics must hold at least one entry.
      barrayName = (String)gameData.tactics.elementAt(menuSelection);
      barrayView = new PositionData(GameData.getPositionIdByName(barrayName));
      setScene(28);
   }

   private void openSystemMenu() {
      loadBars();
      if (menuBackImage == null) {
         menuBackImage = GraphicsUtil.loadImage("/other/sysback.png");
      }

      if (menuBarImage == null) {
         menuBarImage = GraphicsUtil.loadImage("/other/sysbar.png");
      }

      if (arrowImage == null) {
         arrowImage = GraphicsUtil.loadImage("/other/sysarrow.png");
      }

      if (listImages == null) {
         listImages = new Image[2];

         for(int i = 0; i < listImages.length; ++i) {
            listImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/sysmenu").append(i).append(".png").toString());
         }
      }

      // Seven entries, matched by index in updateSystemMenu's confirm switch.
      listItems = new String[]{"继续游戏", "任务提示", "即时存盘", "读取进度", "声音控制", "游戏帮助", "返回主菜单"};
      menuSelection = 0;
      setScene(27);
   }

   private static void sellGoods(int type, int id, int count) {
      gameData.removeItem(type, id, count);
      // Type 1 sells equipment at sellPrice, anything else at its full goods price, times count;
      // money is capped at 99999.
      gameData.stats[0] += (type == 1 ? new EquipData((short)id).sellPrice : new GoodsItem((short)id).price) * count;
      if (gameData.stats[0] > 99999) {
         gameData.stats[0] = 99999;
      }

   }

   private void buyItem(int type, int id, int count) {
      // Always adds and charges for one item. The money is taken only if enough remains, and
      // callers check the balance before calling.
      gameData.addItem(type, id, 1);
      StringBuffer sb = new StringBuffer();
      EquipData equipData;
      if (type == 1) {
         equipData = new EquipData((short)id);
         if (gameData.stats[0] >= equipData.price) {
            gameData.stats[0] -= equipData.price;
         }

         sb.append("您购买了");
         sb.append(1);
         sb.append("个");
         sb.append(equipData.name);
         sb.append("，现在拥有");
         sb.append(gameData.findItemCount(type, id));
         sb.append("个");
         sb.append(equipData.name);
      } else {
         GoodsItem goodsData = new GoodsItem((short)id);
         if (gameData.stats[0] >= goodsData.price) {
            gameData.stats[0] -= goodsData.price;
         }

         sb.append("您购买了");
         sb.append(1);
         sb.append("个");
         sb.append(goodsData.name);
         sb.append("，现在拥有");
         sb.append(gameData.findItemCount(type, id));
         sb.append("个");
         sb.append(goodsData.name);
      }

      showMessage(sb.toString(), 1);
   }

   private void loadCategoryList(int categoryIndex) {
      itemList.removeAllElements();
      itemIconList.removeAllElements();
      categoryName = null;
      int i;
      // Category 1 lists only equipment whose name contains 初级; other categories list every goods
      // entry except the last eight.
      if (categoryIndex == 1) {
         for(i = 0; i < GameData.equipNames.length; ++i) {
            if (GameData.equipNames[i].indexOf("初级") >= 0) {
               // Both vectors grow together, keeping each icon at its item's index.
               itemList.addElement(new Integer(GameData.equipIds[i]));
               itemIconList.addElement(GameData.getEquipImage(GameData.equipIds[i]));
            }
         }
      } else {
         for(i = 0; i < GameData.goodsNames.length - 8; ++i) {
            itemList.addElement(new Integer(GameData.goodsIds[i]));
            itemIconList.addElement(GameData.getGoodsImage(GameData.goodsIds[i]));
         }
      }

   }

   public final void openGoodsMenu(int sceneId) {
      loadBars();
      if (goodsImages == null) {
         goodsImages = new Image[7];

         for(int i = 0; i < goodsImages.length; ++i) {
            goodsImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/goods").append(i).append(".png").toString());
         }
      }

      itemList = new Vector();
      itemIconList = new Vector();
      listItems = new String[]{"装备", "道具"};
      menuSelection = 0;
      cursor = 0;
      pageIndex = 0;
      subIndex = 0;
      page = 0;
      // From battle (17) the menu opens straight on the goods grid, and lastScreenId 17 later
      // makes confirm buy goods and back return to the battle.
      if (sceneId == 17) {
         menuSelection = 1;
         page = 1;
         lastScreenId = sceneId;
         loadCategoryList(menuSelection + 1);
         loadItem(menuSelection, 1);
      }

      setScene(30);
   }

    private void drawGoodsMenu(Graphics g) {
        g.drawImage(this.goodsImages[0], 32, 82, 0);
        g.drawImage(this.goodsImages[1], 32, 186, 0);
        g.drawImage(this.eBarImage, 32, 246, 0);
        g.setFont(font);
        g.setColor(16432428);
        g.drawString("金钱：" + gameData.stats[0] + "", 120, 247, 17);

        drawPair(g, this.buttonImages[0], this.buttonImages[6], 1);

        if (page == 0) {
            // The tab sheet has two columns, one per tab, and two rows; the selected tab is cut
            // from the lower row.
            int menuX = (240 - this.goodsImages[6].getWidth() / 2) / 2;
            int menuY = 100;
            int itemHeight = this.goodsImages[6].getHeight() / 2 + 18;

            GraphicsUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + menuSelection * itemHeight, menuSelection * (this.goodsImages[6].getWidth() / 2),
                    this.goodsImages[6].getHeight() / 2, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2,
                    0);

            int i = 0;
            while (i < 2) {
                if (i != menuSelection) {
                    GraphicsUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + i * itemHeight, i * (this.goodsImages[6].getWidth() / 2), 0,
                                    this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
                }
                i++;
            }
        } else {
            // cursorRow positions the scroll thumb.
            int cursorRow = cursor / 7;
            int cursorX = cursor % 7 * 23;
            int cursorY = cursor / 7 * 23 - (this.pageIndex << 2) * 23;
            g.drawImage(this.goodsImages[2], 193, 86, 0);
            g.setClip(32, 86, 176, 96);
            int i = 0;
            while (i < 7) {
                for (int j = 0; j < 4; ++j) {
                    g.drawImage(this.goodsImages[3], 35 + i * 23, 91 + j * 23, 0);
                }
                ++i;
            }
            // The thumb track is 72 px: a list of 56 items gives 8 rows, so cursor row 4 puts the
            // thumb 36 px down; short lists assume 3 rows.
            int scrollRows = this.itemList.size() > 28 ? this.itemList.size() / 7 : 3;
            g.drawImage(this.goodsImages[5], 194, 98 + cursorRow * 72 / scrollRows - 5, 0);
            i = this.pageIndex * 28;
            // Only the current page's cells are drawn, at most 28.
            while (i < ((this.pageIndex + 1) * 28 < this.itemList.size() ? (this.pageIndex + 1) * 28 : this.itemList.size())) {
                Image image;
                // itemIconList holds icons parallel to itemList, so both vectors must be filled and
                // cleared together to keep indices aligned.
                if ((image = (Image) this.itemIconList.elementAt(i)) != null) {
                    g.drawImage(image, 36 + i % 7 * 23, 92 + i / 7 * 23 - (this.pageIndex << 2) * 23, 0);
                }
                ++i;
            }
            GraphicsUtil.drawRegion(g, this.goodsImages[4], cursorX + 33 + this.cursorFrame, cursorY + 89 + this.cursorFrame, this.frameSrcX[this.cursorFrame], this.frameSrcY[this.cursorFrame],
                            this.frameSizes[this.cursorFrame], this.frameSizes[this.cursorFrame], 0);
            if (this.categoryName != null) {
                drawScrollingText(g, 16777215, this.categoryName, 32, 186, 176, this.goodsImages[1].getHeight());
            }
        }
    }

    private void updateGoodsMenu() {
        // cursorFrame steps every five frames and wraps at the number of cursor frames.
        ++this.frameTick;
        if (this.frameTick % 5 == 0) {
            ++this.cursorFrame;
            if (this.cursorFrame >= this.frameSizes.length) {
                this.cursorFrame = 0;
                this.frameTick = 0;
            }
        }
        if (this.page == 0) {
            // Back on the tab page closes the menu and releases the script.
            if (isKeyTapped(524288)) {
                this.clearTopBarImages();
                this.clearShopData();
                this.setScene(3);
                controller.paused = false;
                System.gc();
                return;
            }
            // The first keys step the selection up and the next ones step it down, each wrapping
            // around listItems.length. Confirm opens the grid for category menuSelection+1.
            if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                    if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                        this.page = 1;
                        this.cursor = 0;
                        this.pageIndex = 0;
                        this.loadCategoryList(this.menuSelection + 1);
                        this.loadItem(this.menuSelection, 1);
                        return;
                    }
                } else {
                    ++this.menuSelection;
                    if (this.menuSelection >= this.listItems.length) {
                        this.menuSelection = 0;
                        return;
                    }
                }
            } else {
                --this.menuSelection;
                if (this.menuSelection < 0) {
                    this.menuSelection = this.listItems.length - 1;
                    return;
                }
            }
        } else {
            // Opened from battle, back returns to screen 17; otherwise it returns to the tabs.
            if (isKeyTapped(524288)) {
                if (this.lastScreenId == 17) {
                    this.clearTopBarImages();
                    this.clearShopData();
                    this.setScene(this.lastScreenId);
                    this.lastScreenId = -1;
                    System.gc();
                    return;
                }
                this.page = 0;
                return;
            }
            if (isKeyTapped(8192) || isKeyTapped(32)) {
                this.listScroll = 0;
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                // Stepping back onto cell 27 of the previous page turns pageIndex back one page.
                if (this.cursor % 28 == 27) {
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(16384) || isKeyTapped(128)) {
                this.listScroll = 0;
                ++this.cursor;
                if (this.cursor >= this.itemList.size()) {
                    this.cursor = this.itemList.size() - 1;
                }
                // Stepping forward onto cell 0 of a page turns pageIndex forward, capped by the
                // item count.
                if (this.cursor % 28 == 0) {
                    ++this.pageIndex;
                    if (this.pageIndex > this.itemList.size() / 28) {
                        this.pageIndex = this.itemList.size() / 28;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(2048) || isKeyTapped(8)) {
                this.listScroll = 0;
                this.cursor -= 7;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                // Moving up into the last row of a page (cells 21 to 27) turns back a page.
                if (this.cursor % 28 >= 21 && this.cursor % 28 <= 27) {
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(4096) || isKeyTapped(512)) {
                this.listScroll = 0;
                this.cursor += 7;
                if (this.cursor >= this.itemList.size()) {
                    this.cursor = this.itemList.size() - 1;
                }
                // Moving down into the first row of a page turns forward a page.
                if (this.cursor % 28 >= 0 && this.cursor % 28 <= 6) {
                    ++this.pageIndex;
                    if (this.pageIndex > this.itemList.size() / 28) {
                        this.pageIndex = this.itemList.size() / 28;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            // Confirm buys one item: goods when opened from battle, otherwise by tab, with the
            // price checked here before buyItem.
            if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                if (this.lastScreenId == 17) {
                    if (gameData.stats[0] >= this.itemInfo.price) {
                        this.buyItem(2, this.itemInfo.goodsId, 1);
                        return;
                    }
                    showMessage("金币不够", 1);
                    return;
                } else {
                    if (this.menuSelection == 0) {
                        if (gameData.stats[0] >= this.equipInfo.price) {
                            this.buyItem(1, this.equipInfo.id, 1);
                            return;
                        }
                        showMessage("金币不够", 1);
                        return;
                    }
                    if (gameData.stats[0] >= this.itemInfo.price) {
                        this.buyItem(2, this.itemInfo.goodsId, 1);
                        return;
                    }
                    showMessage("金币不够", 1);
                    return;
                }
            }
        }
    }

    private void clearShopData() {
        // Drops the lists and images but keeps the indices; openGoodsMenu resets them on the next
        // open.
        this.selectedItem = (null);
        this.equipInfo = (null);
        this.itemInfo = (null);
        this.categoryName = (null);
        this.goodsImages = (null);
        this.itemList = (null);
        this.itemIconList = (null);
    }

    private void loadShopGoods(int category) {
        this.itemList.removeAllElements();
        this.itemIconList.removeAllElements();
        this.categoryName = null;
        int i = 0;
        while (i < gameData.items.size()) {
            short[] itemData;
            // Goods entries with the 金匣 id are left out; every other entry of the category is
            // listed.
            if (((itemData = (short[]) gameData.items.elementAt(i))[1] != GameData.getGoodsIdByName("金匣")
                            || itemData[0] != 2)
                            && itemData[0] == category) {
                int remaining = itemData[2];
                if (category == 1) {
                    // equipment is listed one piece per slot
                    if (itemData[2] > 1) {
                        // All copies share one duplicate array, so a change made through one grid
                        // entry shows in every copy.
                        short[] duplicate;
                        (duplicate = new short[itemData.length])[0] = itemData[0];
                        duplicate[1] = itemData[1];
                        duplicate[2] = 1;
                        for (int j = 0; j < itemData[2]; ++j) {
                            this.itemList.addElement(duplicate);
                            this.itemIconList.addElement(GameData.getEquipImage(itemData[1]));
                        }
                    } else {
                        this.itemList.addElement(itemData);
                        this.itemIconList.addElement(GameData.getEquipImage(itemData[1]));
                    }
                } else {
                    // other goods are stacked up to 9 per slot
                    while (remaining > 9) {
                        short[] duplicate;
                        (duplicate = new short[itemData.length])[0] = itemData[0];
                        duplicate[1] = itemData[1];
                        duplicate[2] = 9;
                        this.itemList.addElement(duplicate);
                        remaining -= 9;
                        this.itemIconList.addElement(GameData.getGoodsImage(itemData[1]));
                    }
                    // The remainder cell always follows: 23 becomes 9, 9 and 5, and 18 becomes 9
                    // and 9.
                    short[] remainder;
                    (remainder = new short[itemData.length])[0] = itemData[0];
                    remainder[1] = itemData[1];
                    remainder[2] = (short) remaining;
                    this.itemList.addElement(remainder);
                    this.itemIconList.addElement(GameData.getGoodsImage(itemData[1]));
                }
            }
            ++i;
        }
    }

    public final void enterShop(int source) {
        loadBars();
        if (this.numImages == null) {
            this.numImages = new Image[2];
            int j = 0;
            while (j < this.numImages.length) {
                this.numImages[j] = GraphicsUtil.loadImage("/other/num" + j + ".png");
                ++j;
            }
        }
        if (this.goodsImages == null) {
            this.goodsImages = new Image[7];
            int i = 0;
            while (i < this.goodsImages.length) {
                this.goodsImages[i] = GraphicsUtil.loadImage("/other/goods" + i + ".png");
                ++i;
            }
        }
        this.listItems = new String[gameData.characters.size()];
        int i = 0;
        while (i < this.listItems.length) {
            this.listItems[i] = ((Role) gameData.characters.elementAt(i)).roleName;
            ++i;
        }
        this.shopTab = 0;
        this.cursor = 0;
        this.pageIndex = 0;
        this.subIndex = 0;
        this.actionMode = 0;
        this.listScroll = 0;
        this.itemList = new Vector();
        this.itemIconList = new Vector();
        // From the equipment screen (lastScreenId 13) the shop opens on owned equipment; from
        // battle (source 17) it opens on owned goods.
        if (this.lastScreenId == 13) {
            this.shopTab = 0;
            this.page = 1;
            this.loadShopGoods(1);
            this.loadItem(this.shopTab, 0);
        } else {
            this.page = 0;
        }
        if (source == 17) {
            this.shopTab = 1;
            this.page = 1;
            this.loadShopGoods(this.shopTab + 1);
            this.loadItem(this.shopTab, 0);
        }
        this.shopReturnScreen = source;
        this.setScene(12);
    }

    private void leaveShop() {
        // numImages is kept when lastScreenId is 17, because enterBattle loaded it for the battle
        // screen.
        if (this.lastScreenId != 17) {
            this.numImages = (null);
        }
        this.backgroundImage = (null);
        this.cachedIds = null;
        this.listItems = null;
        this.heroStats = null;
        this.hintText = null;
        this.itemList = (null);
        this.itemIconList = (null);
        this.goodsImages = (null);
        this.categoryName = (null);
        this.selectedItem = (null);
        this.equipInfo = (null);
        this.compareEquip = (null);
        this.itemInfo = null;
    }

    public final void drawNumber(Graphics g, int value, int x, int y, int digitIndex) {
        g.setClip(0, 0, 240, 320);
        int digitCount = 0;
        int remaining = value;
        int place = 0;
        int digitWidth = 0;
        int digitHeight = 0;
        // digitIndex picks the strip in numImages and its cell size: 7x10, 7x7 or 12x12.
        switch (digitIndex) {
            case 0: {
                digitWidth = 7;
                digitHeight = 10;
                break;
            }
            case 1: {
                digitWidth = 7;
                digitHeight = 7;
                break;
            }
            case 2:
            case 3: {
                digitWidth = 12;
                digitHeight = 12;
            }
        }
        // digits are drawn right to left, each clipped out of the digit strip
        do {
            final int digit = remaining % 10;
            remaining /= 10;
            g.setClip(x - place * digitWidth, y, digitWidth, digitHeight);
            // x is where the last digit goes: 407 draws 7 at x, 0 at x minus one width and 4 at x
            // minus two. The strip is shifted left by digit * width so only that digit shows in
            // the clip.
            g.drawImage(this.numImages[digitIndex], x - place * digitWidth - digit * digitWidth, y, 0);
            ++place;
        } while (remaining > 0);
        g.setClip(0, 0, 240, 320);
    }

    private static void drawObjectAt(Graphics g, Object obj, int x, int y) {
        // Null draws nothing, and objects of other types are ignored.
        if (obj != null) {
            if (obj instanceof String) {
                g.drawString(obj.toString(), x, y, 0);
                return;
            }
            if (obj instanceof Image) {
                g.drawImage((Image) obj, x, y, 0);
            }
        }
    }

    private void drawShop(Graphics g) {
        g.drawImage(this.goodsImages[0], 32, 82, 0);
        g.drawImage(this.goodsImages[1], 32, 186, 0);
        if (this.page == 0) {
            int menuX = (240 - this.goodsImages[6].getWidth() / 2) / 2;
            int menuY = 100;
            int itemHeight = this.goodsImages[6].getHeight() / 2 + 18;

            GraphicsUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + this.shopTab * itemHeight, this.shopTab * (this.goodsImages[6].getWidth() / 2), this.goodsImages[6].getHeight() / 2, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
            int i = 0;
            while (i < 2) {
                if (i != this.shopTab) {
                    GraphicsUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + i * itemHeight, i * (this.goodsImages[6].getWidth() / 2), 0, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
                }
                ++i;
            }
        } else {
            int cursorRow = this.cursor / 7;
            int cursorX = this.cursor % 7 * 23;
            int cursorY = this.cursor / 7 * 23 - (this.pageIndex << 2) * 23;
            g.drawImage(this.goodsImages[2], 193, 86, 0);
            g.setClip(32, 86, 176, 96);
            int i = 0;
            while (i < 7) {
                for (int j = 0; j < 4; ++j) {
                    g.drawImage(this.goodsImages[3], 35 + i * 23, 91 + j * 23, 0);
                }
                ++i;
            }
            g.setFont(font);
            final int scrollRows = (this.itemList.size() > 28) ? (this.itemList.size() / 7) : 3;
            g.drawImage(this.goodsImages[5], 194, 98 + cursorRow * 72 / scrollRows - 5, 0);
            i = this.pageIndex * 28;
            while (i < ((this.pageIndex + 1) * 28 < this.itemList.size() ? (this.pageIndex + 1) * 28 : this.itemList.size())) {
                final short[] array = (short[]) this.itemList.elementAt(i);
                Image image;
                if ((image = (Image) this.itemIconList.elementAt(i)) != null) {
                    g.drawImage(image, 36 + i % 7 * 23, 92 + i / 7 * 23 - (this.pageIndex << 2) * 23, 0);
                    // The stack count goes at the cell's bottom-right in the small digits.
                    this.drawNumber(g, array[2], 46 + i % 7 * 23, 102 + i / 7 * 23 - (this.pageIndex << 2) * 23, 1);
                }
                ++i;
            }
            GraphicsUtil.drawRegion(g, this.goodsImages[4], cursorX + 33 + this.cursorFrame, cursorY + 89 + this.cursorFrame, this.frameSrcX[this.cursorFrame], this.frameSrcY[this.cursorFrame], this.frameSizes[this.cursorFrame], this.frameSizes[this.cursorFrame], 0);
            // The scrolling description is hidden on the hint page, which uses the same box.
            if (this.page != 4 && this.categoryName != null) {
                drawScrollingText(g, 16777215, this.categoryName, 32, 186, 176, this.goodsImages[1].getHeight());
            }
            // Pages 2 to 6 are overlays drawn on top of the grid: an option audio, a two-option
            // audio, a hint line, a forge or compare panel, and the party picker.
            switch (this.page) {
                case 2: {
                    drawFrame(g, cursorX + 33 + 11, cursorY + 89 + 11, 50, 70, 0);
                    for (int j = 0; j < 3; ++j) {
                        drawObjectAt(g, this.buttonImages[j + 2], cursorX + 50 + 11, cursorY + 98 + 11 + j * 19);
                    }
                    g.drawImage(this.goodsImages[5], cursorX + 38 + 11, cursorY + 99 + 11 + this.subIndex * 19, 0);
                    break;
                }
                case 3: {
                    drawFrame(g, cursorX + 33 + 11, cursorY + 89 + 11, 50, 50, 0);
                    drawObjectAt(g, this.buttonImages[1], cursorX + 50 + 11, cursorY + 98 + 11);
                    drawObjectAt(g, this.buttonImages[4], cursorX + 50 + 11, cursorY + 98 + 11 + 18);
                    g.drawImage(this.goodsImages[5], cursorX + 38 + 11, cursorY + 99 + 11 + this.subIndex * 18, 0);
                    break;
                }
                case 4: {
                    g.setClip(32, 186, 176, this.goodsImages[1].getHeight());
                    g.setFont(font);
                    // Hints wider than the 176 px box wrap and start near its top; shorter ones
                    // are centred lower, at y 200.
                    if (font.stringWidth(this.hintText) >= 176) {
                        final String[] splitText = GraphicsUtil.wrapText(font, this.hintText, 176 - 6);
                        int j = 0;
                        while (j < splitText.length) {
                            GraphicsUtil.drawOutlinedString(g, splitText[j], 120, 186 + 4 + j * GameCanvas.fontHeight, 17, 16711680, 16777215);
                            ++j;
                        }
                        break;
                    }
                    GraphicsUtil.drawOutlinedString(g, this.hintText, 120, 186 + 14, 17, 16711680, 16777215);
                    break;
                }
                case 5: {
                    if (this.subIndex == 0) {
                        // The forge panel is drawn only for equipment with a nonzero upgradeId;
                        // otherwise page 5 shows nothing here.
                        if (this.equipInfo.upgradeId != 0) {
                            // A box eight glyphs wide plus 10 px, centred, with eight rows for
                            // title, name, upgrade path, four stats and cost.
                            final int boxWidth = (GameCanvas.charWidth << 3) + 10;
                            final int rowHeight = 0 + GameCanvas.fontHeight + 5;
                            final int boxX = 240 - boxWidth >> 1;
                            final int height = 320 - (rowHeight * 8 + 20) >> 1;
                            drawFrame(g, boxX, height, boxWidth, rowHeight * 8 + 20, 0);
                            GraphicsUtil.drawOutlinedString(g, "装备锻造", 120, height + 10, 17, 0, 12851226);
                            GraphicsUtil.drawOutlinedString(g, this.equipInfo.name, 120, height + 10 + rowHeight, 17, 0, 186935);
                            // Only the first two characters of each name are shown for the upgrade
                            // path.
                            GraphicsUtil.drawOutlinedString(g, this.equipInfo.name.substring(0, 2) + "-->" + this.compareEquip.name.substring(0, 2), 120, height + 10 + rowHeight * 2, 17, 0, 166874);
                            GraphicsUtil.drawOutlinedString(g, "攻击增加:" + (this.compareEquip.stats[0] - this.equipInfo.stats[0]), 120, height + 10 + rowHeight * 3, 17, 0, 12851226);
                            GraphicsUtil.drawOutlinedString(g, "防御增加:" + (this.compareEquip.stats[1] - this.equipInfo.stats[1]), 120, height + 10 + rowHeight * 4, 17, 0, 186935);
                            GraphicsUtil.drawOutlinedString(g, "生命增加:" + (this.compareEquip.stats[4] - this.equipInfo.stats[4]), 120, height + 10 + rowHeight * 5, 17, 0, 166874);
                            GraphicsUtil.drawOutlinedString(g, "内力增加:" + (this.compareEquip.stats[6] - this.equipInfo.stats[6]), 120, height + 10 + rowHeight * 6, 17, 0, 187096);
                            // The cost shown is the last costAmounts entry.
                            GraphicsUtil.drawOutlinedString(g, "消耗精元:" + this.equipInfo.costAmounts[this.equipInfo.costAmounts.length - 1], 120, height + 10 + rowHeight * 7, 17, 0, 14287365);
                            break;
                        }
                    } else if (this.subIndex == 1) {
                        Role hero = null;
                        if (this.lastScreenId == 13) {
                            hero = (Role) gameData.characters.elementAt(this.cursorIndex);
                        } else {
                            hero = (Role) gameData.characters.elementAt(this.charIndex);
                        }
                        final int boxWidth = (GameCanvas.charWidth << 3) + 10;
                        final int boxX = (240 - boxWidth) / 2;
                        final int boxY = 94;
                        drawFrame(g, boxX, boxY, boxWidth, 4 * (GameCanvas.fontHeight + 8) + 40, 0);
                        // stat changes against the piece currently worn in that slot
                        int compareIndex = GameData.indexOfSlot(this.equipInfo.slotType);
                        // With the slot empty, the item's whole stat counts as the gain.
                        int attack = 0;
                        if (hero.equips[compareIndex] == null) {
                            attack = this.equipInfo.stats[0];
                        } else {
                            attack = this.equipInfo.stats[0] - hero.equips[compareIndex].stats[0];
                        }
                        // A negative gain keeps its own minus sign after the label.
                        if (attack < 0) {
                            GraphicsUtil.drawOutlinedString(g, "攻击减少" + attack, 120, 114, 17, 0, 12851226);
                        } else if (attack >= 0) {
                            GraphicsUtil.drawOutlinedString(g, "攻击增加" + attack, 120, 114, 17, 0, 12851226);
                        }
                        int defense = 0;
                        if (hero.equips[compareIndex] == null) {
                            defense = this.equipInfo.stats[1];
                        } else {
                            defense = this.equipInfo.stats[1] - hero.equips[compareIndex].stats[1];
                        }
                        if (defense < 0) {
                            GraphicsUtil.drawOutlinedString(g, "防御减少" + defense, 120, 114 + (GameCanvas.fontHeight + 8), 17, 0, 186935);
                        } else if (defense >= 0) {
                            GraphicsUtil.drawOutlinedString(g, "防御增加" + defense, 120, 114 + (GameCanvas.fontHeight + 8), 17, 0, 186935);
                        }
                        int hp = 0;
                        if (hero.equips[compareIndex] == null) {
                            hp = this.equipInfo.stats[4];
                        } else {
                            hp = this.equipInfo.stats[4] - hero.equips[compareIndex].stats[4];
                        }
                        if (hp < 0) {
                            GraphicsUtil.drawOutlinedString(g, "生命减少" + hp, 120, 114 + 2 * (GameCanvas.fontHeight + 8), 17, 0, 166874);
                        } else if (hp >= 0) {
                            GraphicsUtil.drawOutlinedString(g, "生命增加" + hp, 120, 114 + 2 * (GameCanvas.fontHeight + 8), 17, 0, 166874);
                        }
                        int mp = 0;
                        if (hero.equips[compareIndex] == null) {
                            mp = this.equipInfo.stats[6];
                        } else {
                            mp = this.equipInfo.stats[6] - hero.equips[compareIndex].stats[6];
                        }
                        if (mp < 0) {
                            GraphicsUtil.drawOutlinedString(g, "内力减少" + mp, 120, 114 + 3 * (GameCanvas.fontHeight + 8), 17, 0, 187096);
                            break;
                        } else if (mp >= 0) {
                            GraphicsUtil.drawOutlinedString(g, "内力增加" + mp, 120, 114 + 3 * (GameCanvas.fontHeight + 8), 17, 0, 187096);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    // A picker box four glyphs wide plus 20 px; the highlighted member uses a
                    // different fill colour.
                    final int boxWidth = (GameCanvas.charWidth << 2) + 20;
                    final int boxHeight = 0 + this.listItems.length * (GameCanvas.fontHeight + 3) + 9;
                    drawFrame(g, (240 - boxWidth) / 2, 100, boxWidth, boxHeight, 0);
                    int j = 0;
                    while (j < this.listItems.length) {
                        if (j == this.charIndex) {
                            GraphicsUtil.drawOutlinedString(g, this.listItems[j], 120, 100 + 6 + j * (GameCanvas.fontHeight + 3), 17, 0, 1048575);
                        } else {
                            GraphicsUtil.drawOutlinedString(g, this.listItems[j], 120, 100 + 6 + j * (GameCanvas.fontHeight + 3), 17, 0, 13594667);
                        }
                        ++j;
                    }
                    break;
                }
            }
        }
    }

    //在裁剪区域内循环向上滚动显示文本
    private void drawScrollingText(Graphics graphics, int color, String text, int x, int y, int width, int height) {
        // The clip x stays at 32 whatever x is passed. The text starts just below the box and
        // rises one pixel per call; a 40 px box with three 16 px lines restarts after 89 calls.
        graphics.setClip(32, y, width, height);
        graphics.setColor(color);
        String[] lines = GraphicsUtil.wrapText(font, text, width - 10);
        ++listScroll;
        if (listScroll > height + lines.length * GameCanvas.fontHeight) {
            listScroll = 0;
        }

        for (int i = 0; i < lines.length; ++i) {
            // Text x is (240 - width + 10) / 2, which is 37 for a 176 px box.
            graphics.drawString(lines[i], (240 - width + 10) / 2, y + height + i * GameCanvas.fontHeight - listScroll, 0);
        }

    }

    private void buildEquipDescription() {
        // Builds one line: name, price, required level, an optional title, each nonzero stat with
        // commas only between present ones, the first status effect, a modifier clause, and the
        // party members whose career can use it.
        StringBuffer buffer = new StringBuffer();
        buffer.append(equipInfo.name);
        buffer.append("：");
        buffer.append("价格");
        buffer.append(equipInfo.price);
        buffer.append("，");
        buffer.append("需要等级");
        buffer.append(equipInfo.rank);
        buffer.append("，");
        if (equipInfo.grade != 0) {
            buffer.append("需要称号：");
            // grade is 1-based into titleNames.
            buffer.append(GameData.titleNames[equipInfo.grade - 1]);
            buffer.append("，");
        }

        if (equipInfo.stats[0] != 0) {
            buffer.append("攻击加 ");
            buffer.append(equipInfo.stats[0]);
        }

        if (equipInfo.stats[1] != 0) {
            if (equipInfo.stats[0] != 0) {
                buffer.append("，");
            }

            buffer.append("防御加");
            buffer.append(equipInfo.stats[1]);
        }

        if (equipInfo.stats[4] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0) {
                buffer.append("，");
            }

            buffer.append("生命加");
            buffer.append(equipInfo.stats[4]);
        }

        if (equipInfo.stats[6] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0) {
                buffer.append("，");
            }

            buffer.append("内力加");
            buffer.append(equipInfo.stats[6]);
        }

        if (equipInfo.stats[8] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0 || equipInfo.stats[6] != 0) {
                buffer.append("，");
            }

            buffer.append("暴击率加");
            buffer.append(equipInfo.stats[8]);
        }

        if (equipInfo.stats[10] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0 || equipInfo.stats[6] != 0 || equipInfo.stats[8] != 0) {
                buffer.append("，");
            }

            buffer.append("闪避加");
            buffer.append(equipInfo.stats[10]);
        }

        // Only the first status is described, and only kinds 1 and 3.
        if (equipInfo.statusIds.length != 0) {
            StateData buff = new StateData(equipInfo.statusIds[0]);
            switch (buff.kind) {
                case 1:
                    buffer.append("，");
                    buffer.append(equipInfo.statusChances[0]);
                    buffer.append("%几率使目标石化，持续");
                    buffer.append(equipInfo.statusTurns[0]);
                    buffer.append("回合");
                    break;
                case 3:
                    buffer.append("，");
                    buffer.append(equipInfo.statusChances[0]);
                    buffer.append("%几率出现");
                    buffer.append(buff.values[4]);
                    buffer.append("点中毒伤害，持续");
                    buffer.append(equipInfo.statusTurns[0]);
                    buffer.append("回合");
            }
        }

        // A modifier with valueMode 1 on attribute 4 adds its value as a percentage clause.
        if (equipInfo.modifiers.length != 0 && equipInfo.modifiers[0].valueMode == 1 && equipInfo.modifiers[0].attribute == 4) {
            buffer.append("，附带");
            buffer.append(equipInfo.modifiers[0].value);
            buffer.append("%吸血效果");
        }

        int userCount = 0;
        Role hero = null;

        for (int i = 0; i < gameData.characters.size(); ++i) {
            hero = (Role) gameData.characters.elementAt(i);
            // The first user follows a label and later ones are joined with '、'.
            if (hero.career.containsId(equipInfo.id)) {
                if (userCount == 0) {
                    buffer.append("，使用者：");
                    buffer.append(hero.roleName);
                }

                ++userCount;

                if (userCount > 1) {
                    buffer.append("、");
                    buffer.append(hero.roleName);
                }
            }
        }

        categoryName = buffer.toString();
    }

    private void buildItemDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(itemInfo.name);
        buffer.append("：");
        // The entry named 金钥匙 shows only its description; every other item shows price and its
        // first effect.
        if (!itemInfo.name.equals("金钥匙")) {
            buffer.append("价格");
            buffer.append(itemInfo.price);
            buffer.append("，");
            if (itemInfo.effectKinds != null) {
                // Every part reads index 0, so multi-effect items describe only their first
                // effect.
                switch (itemInfo.effectKinds[0]) {
                    case 0:
                        buffer.append("永久提升");
                        break;
                    case 1:
                        buffer.append("恢复");
                }
            }

            if (itemInfo.effectTargets != null) {
                switch (itemInfo.effectTargets[0]) {
                    case 4:
                        buffer.append("生命");
                        break;
                    case 5:
                        buffer.append("声望");
                        break;
                    case 6:
                        buffer.append("内力");
                        break;
                    case 7:
                        buffer.append("怒气");
                }
            }

            if (itemInfo.effectValues != null) {
                buffer.append(itemInfo.effectValues[0]);
            }

            if (itemInfo.effectPercent != null) {
                switch (itemInfo.effectPercent[0]) {
                    case 0:
                        buffer.append("点");
                        break;
                    case 1:
                        buffer.append("%");
                }
            }

            if (itemInfo.name.equals("老君丹")) {
                StringBuffer extra = new StringBuffer("，");
                extra.append(itemInfo.description);
                buffer.append(extra.toString());
            }
        } else {
            buffer.append(itemInfo.description);
        }

        categoryName = buffer.toString();
    }

    private void loadItem(int kind, int source) {
        // An out-of-range cursor leaves the previous selection and text untouched.
        if (this.itemList != null && this.cursor >= 0 && this.cursor < this.itemList.size()) {
            // Source 0 reads owned entries (short[] kind, id, count); otherwise itemList holds
            // Integer ids from loadCategoryList.
            if (source == 0) {
                this.selectedItem = (short[]) this.itemList.elementAt(this.cursor);
                if (kind == 0) {
                    this.equipInfo = new EquipData(this.selectedItem[1]);
                    this.buildEquipDescription();
                } else {
                    this.itemInfo = new GoodsItem(this.selectedItem[1]);
                    this.buildItemDescription();
                }
            } else {
                short itemId = ((Integer) this.itemList.elementAt(this.cursor)).shortValue();
                if (kind == 0) {
                    this.equipInfo = new EquipData(itemId);
                    this.buildEquipDescription();
                } else {
                    this.itemInfo = new GoodsItem(itemId);
                    this.buildItemDescription();
                }
            }

        }
    }

    private void updateShop() {

        // The cursor animates only off the front page.
        if (page != 0) {
            ++frameTick;
            if (frameTick % 5 == 0) {
                ++cursorFrame;
                if (cursorFrame >= frameSizes.length) {
                    cursorFrame = 0;
                    frameTick = 0;
                }
            }
        }
        switch (page) {
            // Front page: right goes to the barracks, left to the equipment screen, up and down
            // switch tab, confirm opens the grid.
            case 0: //店铺
                if (isKeyTapped(524288)) {
                    leaveShop();
                    clearTopBarImages();
                    setScene(shopReturnScreen);
                    System.gc();
                } else if (!isKeyTapped(16384) && !isKeyTapped(128)) {
                    if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                        if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                            if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                                    loadShopGoods(shopTab + 1);
                                    cursor = 0;
                                    pageIndex = 0;
                                    page = 1;
                                    loadItem(shopTab, 0);
                                }
                            } else {
                                ++shopTab;
                                if (shopTab > 1) {
                                    shopTab = 0;
                                }
                            }
                        } else {
                            --shopTab;
                            if (shopTab < 0) {
                                shopTab = 1;
                            }
                        }
                    } else {
                        leaveShop();
                        openEquipMenu();
                    }
                } else {
                    leaveShop();
                    openBarracks();
                }
                break;
            case 1: //交易页面
                if (isKeyTapped(524288)) {
                    // lastScreenId 13 and 17 mean the shop was opened from another screen. Backing
                    // out sends the gameData there, with lastScreenId rewritten to 12 or 3. Any
                    // other value just returns to the shop front.
                    if (lastScreenId == 13) { //判断是是等于13/17
                        lastScreenId = 12;
                        leaveShop();
                        clearTopBarImages();
                        System.gc();
                        openEquipMenu();
                    } else if (lastScreenId == 17) {
                        leaveShop();
                        clearTopBarImages();
                        lastScreenId = 3;
                        setScene(shopReturnScreen);
                        System.gc();
                    } else {
                        page = 0;
                    }
                } else if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                    if (!isKeyTapped(16384) && !isKeyTapped(128)) {
                        if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                            if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                                    // An empty grid ignores every key but back.
                                    if (itemList.size() == 0) {
                                        return;
                                    }
                                    listScroll = 0;
                                    subIndex = 0;
                                    // Tab 0 opens the equipment actions, tab 1 the goods actions,
                                    // and actionMode records which.
                                    if (shopTab == 0) {
                                        page = 2;
                                        actionMode = 2;
                                        //装备
                                    } else {
                                        page = 3;
                                        actionMode = 3;
                                        //道具

                                    }
                                }
                            } else {
                                if (itemList.size() == 0) {
                                    return;
                                }
                                listScroll = 0;
                                cursor += 7;
                                if (cursor >= itemList.size()) {
                                    cursor = itemList.size() - 1;
                                }

                                if (cursor % 28 >= 0 && cursor % 28 <= 6) {
                                    ++pageIndex;
                                    if (pageIndex > itemList.size() / 28) {
                                        pageIndex = itemList.size() / 28;
                                    }
                                }

                                loadItem(shopTab, 0);
                            }
                        } else {
                            if (itemList.size() == 0) {
                                return;
                            }
                            listScroll = 0;
                            cursor -= 7;
                            if (cursor < 0) {
                                cursor = 0;
                            }

                            if (cursor % 28 >= 21 && cursor % 28 <= 27) {
                                --pageIndex;
                                if (pageIndex < 0) {
                                    pageIndex = 0;
                                }
                            }

                            loadItem(shopTab, 0);
                        }
                    } else {
                        if (itemList.size() == 0) {
                            return;
                        }
                        listScroll = 0;
                        ++cursor;
                        if (cursor >= itemList.size()) {
                            cursor = itemList.size() - 1;
                        }

                        if (cursor % 28 == 0) {
                            ++pageIndex;
                            if (pageIndex > itemList.size() / 28) {
                                pageIndex = itemList.size() / 28;
                            }
                        }

                        loadItem(shopTab, 0);
                    }
                } else {
                    if (itemList.size() == 0) {
                        return;
                    }
                    listScroll = 0;
                    --cursor;
                    if (cursor < 0) {
                        cursor = 0;
                    }

                    if (cursor % 28 == 27) {
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                    }

                    loadItem(shopTab, 0);
                }
                break;


            case 2: //装备：强化，装备，出售
                if (isKeyTapped(524288)) {
                    subIndex = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (subIndex) {
                                case 0:
                                    // Only pieces with an upgradeId can be forged; page 5 with
                                    // subIndex 0 then shows the forge panel.
                                    if (equipInfo.upgradeId != 0) {
                                        page = 5;
                                        compareEquip = new EquipData(equipInfo.upgradeId);
                                    } else {
                                        showMessage("高级装备无法升级", 3);
                                    }
                                    break;
                                case 1:
                                    // From the equipment screen the hero is already chosen, so
                                    // canEquip runs now; otherwise the page 6 picker comes first.
                                    if (lastScreenId == 13) {
                                        Role hero = (Role) gameData.characters.elementAt(cursorIndex);
                                        switch (hero.canEquip(selectedItem[1])) {
                                            case 0:
                                                page = 5; //比较页
                                                return;
                                            case 1:
                                                hintText = "该装备不适合此人物";
                                                page = 4;
                                                return;
                                            case 2:
                                                hintText = "等级不足，此装备该人不能使用";
                                                page = 4;
                                                return;
                                            case 3:
                                                hintText = "未达到称号";
                                                page = 4;
                                                return;
                                            case 4:
                                                hintText = "属性不足";
                                                page = 4;
                                            default:
                                                return;
                                        }
                                    }

                                    page = 6;
                                    break;
                                case 2:
                                    // The entry is removed from both parallel vectors at the same
                                    // index before selling, keeping itemList and itemIconList the
                                    // same length.
                                    itemList.removeElementAt(cursor);
                                    itemIconList.removeElementAt(cursor);
                                    categoryName = null;
                                    // selectedItem still holds the removed entry, so its kind, id
                                    // and count are sold before the grid is rebuilt.
                                    sellGoods(selectedItem[0], selectedItem[1], selectedItem[2]);
                                    resetCursor();
                                    loadShopGoods(1);
                                    loadItem(shopTab, 0);
                                    showMessage("已卖出", 3);
                            }
                        }
                    } else {
                        ++subIndex;
                        if (subIndex > 2) {
                            subIndex = 0;
                        }
                    }
                } else {
                    --subIndex;
                    if (subIndex < 0) {
                        subIndex = 2;
                    }
                }
                break;


            case 3://道具商店页面
                if (isKeyTapped(524288)) {
                    subIndex = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (subIndex) {
                                case 0:
                                    // The 金钥匙 entry does nothing on use.
                                    if (selectedItem[1] != GameData.getGoodsIdByName("金钥匙")) {
                                        if (lastScreenId == 17) {
                                            // In battle the four named items are refused; any
                                            // other goes to the battle as pendingItem with state
                                            // 12 and the shop closes.
                                            if (selectedItem[1] == GameData.getGoodsIdByName("绿林贴") || selectedItem[1] == GameData.getGoodsIdByName("江湖贴") ||
                                                    selectedItem[1] == GameData.getGoodsIdByName("盟主令") || selectedItem[1] == GameData.getGoodsIdByName("江湖宝典")) {
                                                showMessage("该物品战斗中无法使用", 3);
                                            } else {
                                                assets.pendingItem = itemInfo; //战斗中交易中心界面可以是用的道具
                                                assets.state = 12;
                                                leaveShop();
                                                clearTopBarImages();
                                                lastScreenId = 3;
                                                setScene(shopReturnScreen);
                                                System.gc();
                                            }
                                        } else {
                                            page = 6;
                                        }
                                    } else {
                                        return;
                                    }
                                    break;
                                case 1:
                                    itemList.removeElementAt(cursor);
                                    itemIconList.removeElementAt(cursor);
                                    categoryName = null;
                                    sellGoods(selectedItem[0], selectedItem[1], selectedItem[2]);
                                    resetCursor();
                                    loadShopGoods(shopTab + 1);
                                    loadItem(shopTab, 0);
                                    showMessage("已卖出", 3);
                            }
                        }
                    } else {
                        ++subIndex;
                        if (subIndex > 1) {
                            subIndex = 0;
                        }
                    }
                } else {
                    --subIndex;
                    if (subIndex < 0) {
                        subIndex = 1;
                    }
                }
                break;
            case 4: //提示信息
                if (isKeyTapped(524288)) {
                    page = 1;
                } else if (!isKeyTapped(262144) && !isKeyTapped(32768)) {
                    return;
                }
                break;
            case 5: //比较页
                if (isKeyTapped(524288)) {
                    page = 1;
                    break;
                } else if (!isKeyTapped(262144) && !isKeyTapped(32768) && !isKeyTapped(64)) {
                    break;
                }
                switch (subIndex) {
                    case 0:
                        // The upgrade price is the last element of costAmounts, compared against
                        // resources[2]; the same element is then subtracted, so the balance never
                        // goes below zero here.
                        if (gameData.stats[2] >= equipInfo.costAmounts[equipInfo.costAmounts.length - 1]) {
                            gameData.stats[2] -= equipInfo.costAmounts[equipInfo.costAmounts.length - 1];
                            int i = 0;
                            for (; i < itemList.size(); i++) {
                                short[] entry = (short[]) itemList.elementAt(i);
                                // Finds the first grid entry with the same kind and id, swaps one
                                // inventory copy for the upgraded piece and rebuilds the grid.
                                if (entry[0] == selectedItem[0] && entry[1] == selectedItem[1]) {
                                    gameData.removeItem(1, entry[1], 1);
                                    entry[1] = equipInfo.upgradeId;
                                    gameData.addItem(1, entry[1], 1);
                                    resetCursor();
                                    loadShopGoods(1);
                                    loadItem(shopTab, 0);
                                    break;
                                }
                            }
                            showMessage("锻造成功", 3);
                        } else {
                            showMessage("精元不足", 1);
                        }
                        break;
                    case 1:
                        // Equips the hero chosen by the screen or the picker, then rebuilds the
                        // grid from the inventory.
                        if (lastScreenId == 13) {
                            ((Role) gameData.characters.elementAt(cursorIndex)).equipItem(selectedItem[1]);
                        } else {
                            ((Role) gameData.characters.elementAt(charIndex)).equipItem(selectedItem[1]);
                        }

                        resetCursor();
                        loadShopGoods(1);
                        loadItem(shopTab, 0);
                }
                break;
            case 6:
                if (isKeyTapped(524288)) {
                    charIndex = 0;
                    subIndex = 0;
                    actionMode = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            Role hero = (Role) gameData.characters.elementAt(charIndex);
                            // actionMode 2 means equipment: it is checked with canEquip and, if
                            // allowed, compared on page 5.
                            if (actionMode == 2) {
                                switch (hero.canEquip(selectedItem[1])) {
                                    case 0:
                                        page = 5;
                                        return;
                                    case 1:
                                        page = 4;
                                        hintText = "该装备不适合此人物";
                                        return;
                                    case 2:
                                        page = 4;
                                        hintText = "等级不足，此装备该人不能使用";
                                        return;
                                    case 3:
                                        page = 4;
                                        hintText = "未达到称号";
                                        return;
                                    case 4:
                                        page = 4;
                                        hintText = "属性不足";
                                    default:
                                        return;
                                }
                            }

                            // The four special goods work only on a member whose roleName contains
                            // the lead's name.
                            if (hero.roleName.indexOf("龙扬") < 0 && (selectedItem[1] == GameData.getGoodsIdByName("绿林贴") || selectedItem[1] == GameData.getGoodsIdByName("江湖贴") || selectedItem[1] == GameData.getGoodsIdByName("盟主令") || selectedItem[1] == GameData.getGoodsIdByName("江湖宝典"))) {
                                showMessage("此物品为龙扬专属道具", 3);
                                break;
                            }

                            if (hero.useItem(selectedItem[1])) {
                                // If the last one was used, the cursor resets because that cell
                                // disappears.
                                if (gameData.findItemCount(2, selectedItem[1]) == 0) {
                                    resetCursor();
                                }

                                // Using one of the four special items (they raise 声望) also updates the title.
                                if (selectedItem[1] == GameData.getGoodsIdByName("绿林贴") || selectedItem[1] == GameData.getGoodsIdByName("江湖贴") || selectedItem[1] == GameData.getGoodsIdByName("盟主令") || selectedItem[1] == GameData.getGoodsIdByName("江湖宝典"))
                                    gameData.updateLevel();
                                loadShopGoods(shopTab + 1);
                                loadItem(shopTab, 0);
                                showMessage("使用", 1);
                            }
                        }
                        break;
                    } else {
                        ++charIndex;
                        // charIndex cycles over listItems, wrapping at both ends.
                        if (charIndex >= listItems.length) {
                            charIndex = 0;
                        }
                        break;
                    }
                } else {
                    --charIndex;
                    if (charIndex < 0) {
                        charIndex = listItems.length - 1;
                    }
                }
        }

    }

    private void resetCursor() {
        // Back to the grid with the first cell selected and no sub-menu open.
        pageIndex = 0;
        cursor = 0;
        subIndex = 0;
        page = 1;
    }

    private void refreshEquipList() {
        itemList.removeAllElements();
        itemIconList.removeAllElements();
        Role hero = (Role) gameData.characters.elementAt(cursorIndex);

        // One entry per slot; an empty slot gets a placeholder name and a null icon so positions
        // keep matching the slot index.
        for (int i = 0; i < equipSlots.length; ++i) {
            if (hero.equips[i] != null) {
                itemList.addElement(hero.equips[i].name);
                itemIconList.addElement(GameData.getEquipImage(hero.equips[i].id));
            } else {
                itemList.addElement("未装备");
                itemIconList.addElement(null);
            }
        }

    }

    // ==================== List menu ====================

    private void drawEquipMenu(Graphics g) {
        g.drawImage(equipImages[0], 32, 82, 0);
        g.drawImage(equipImages[1], 32, 199, 0);
        g.setFont(font);
        g.setColor(16774062);

        String selectedItem = (String) itemList.elementAt(cursor);
        for (int i = 0; i < equipSlots.length; i++) {
            selectedItem = (String) itemList.elementAt(i);
            if (selectedItem != null) {
                g.setClip(0, 0, 240, 320);
                if (itemIconList.elementAt(i) != null) {
                    g.drawImage((Image) itemIconList.elementAt(i), 111, 94 + i * 25, 0);
                }
                g.setClip(131, 94, 72, 105);
                if (i == cursor) {
                    // Scroll long names of the selected entry
                    if (selectedItem.length() - 4 > 0) {
                        listScroll += 2;
                        // The scroll stops once the part beyond four glyphs has passed, the number
                        // the 72 px column is assumed to fit.
                        if (listScroll >= charWidth * (selectedItem.length() - 4)) {
                            listScroll = charWidth * (selectedItem.length() - 4);
                        }
                    }
                    g.drawString(selectedItem, 131 - listScroll, 94 + i * 25, 0);
                } else {
                    g.drawString(selectedItem, 131, 94 + i * 25, 0);
                }
            }
        }
        selectedItem = (String) itemList.elementAt(cursor);

        if (selectedItem != null) {
            // cursorFrame picks both the offset and the source rectangle. frameSrcX and frameSrcY
            // must be at least as long as frameSizes, because the index wraps on
            // frameSizes.length.
            GraphicsUtil.drawRegion(g, arrowImage, 108 + cursorFrame, 91 + cursor * 25 + cursorFrame, frameSrcX[cursorFrame], frameSrcY[cursorFrame], frameSizes[cursorFrame], frameSizes[cursorFrame], 0);
        }

        // formationSize holds the roleId here; each role's portrait is cropped from its own x
        // offset.
        switch (formationSize) {
        case 1:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 18, 0, 63, 109, 0);
            break;
        case 2:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 4, 0, 63, 109, 0);
            break;
        case 3:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 9, 0, 63, 109, 0);
            break;
        case 4:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 15, 0, 63, 109, 0);
            break;
        }

        // heroStats follows cachedIds {3, 5, 7, 8} set by openEquipMenu.
        drawNumber(g, heroStats[0], 105, 212, 1);
        drawNumber(g, heroStats[1], 105, 229, 1);
        drawNumber(g, heroStats[2], 194, 212, 1);
        drawNumber(g, heroStats[3], 194, 229, 1);

        if (animFrame % 4 > 2) {
            GraphicsUtil.drawOutlinedString(g, "\u63090\u952e\u5207\u6362\u89d2\u8272", 120, 247, 17, 16711680, 16777215);
        }
    }

    private void updateEquipMenu() {
        frameTick++;
        if (frameTick % 5 == 0) {
            cursorFrame++;
            if (cursorFrame >= frameSizes.length) {
                cursorFrame = 0;
                frameTick = 0;
            }
        }
        animFrame++;
        if (animFrame > 10) {
            animFrame = 0;
        }
        if (isKeyTapped(524288)) {
            clearMenuImages();
            leaveShop();
            clearTopBarImages();
            setScene(3);
            System.gc();
            return;
        }
        if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        // Key 0 (mask 2) cycles heroes and reloads their slots and portrait.
                        if (isKeyTapped(2)) {
                            listScroll = 0;
                            cursorIndex++;
                            if (cursorIndex >= listItems.length) {
                                cursorIndex = 0;
                            }
                            refreshEquipList();
                            formationSize = loadHero(cursorIndex);
                            cursor = 0;
                            return;
                        }
                        // Confirm on a slot opens the shop on owned equipment for this hero;
                        // lastScreenId 13 tells enterShop so.
                        if ((isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) &&
                            cursor >= 0 && cursor <= 3) {
                            lastScreenId = 13;
                            clearMenuImages();
                            leaveShop();
                            clearTopBarImages();
                            System.gc();
                            enterShop(12);
                        }
                    } else {
                        listScroll = 0;
                        cursor++;
                        if (cursor >= equipSlots.length) {
                            cursor = 0;
                            return;
                        }
                    }
                } else {
                    listScroll = 0;
                    cursor--;
                    if (cursor < 0) {
                        cursor = equipSlots.length - 1;
                        return;
                    }
                }
            } else {
                // Left goes to the hero status screen, right to the shop.
                clearMenuImages();
                leaveShop();
                loadHeroMenu();
            }
        } else {
            clearMenuImages();
            leaveShop();
            enterShop(3);
        }
    }

    /** Free list menu images */
    private void clearMenuImages() {
        equipImages = null;
        numImages = null;
        arrowImage = null;
    }

    private static void drawOutlinedChar(Graphics g, char ch, int x, int y, int anchor, int outlineColor, int fillColor) {
        // anchor is ignored. The glyph is drawn four times offset by one pixel in the outline
        // colour, then once on top in the fill colour.
        g.setColor(outlineColor);
        g.drawChar(ch, x - 1, y, 0);
        g.drawChar(ch, x + 1, y, 0);
        g.drawChar(ch, x, y - 1, 0);
        g.drawChar(ch, x, y + 1, 0);
        g.setColor(fillColor);
        g.drawChar(ch, x, y, 0);
    }

    /** Detail panel (array details) */
    private void drawBarracks(Graphics g) {
        g.setFont(font);
        g.drawImage(barrayImages[0], 32, 82, 0);
        g.drawImage(barrayImages[1], 99, 82, 0);
        g.drawImage(barrayImages[2], 32, 197, 0);
        g.drawImage(barrayImages[3], 32, 221, 0);
        g.drawImage(barrayImages[4], 35, 102, 0);

        // The arrows bob by arrowPhase, 0 to 3 px.
        GraphicsUtil.drawRegion(g, barrayImages[5], 39, 87 - arrowPhase, 0, 0, 21, 12, 0);
        GraphicsUtil.drawRegion(g, barrayImages[5], 39, 180 + arrowPhase, 0, 12, 21, 12, 0);

        g.setColor(16432428);
        g.drawString("\u7cbe\u5143\uff1a" + gameData.stats[2], 120, 247, 17);

        String arrayName;
        String arrayType;

        // A name containing the first escaped marker is shown whole; any other splits its first
        // two characters off as a type label.
        if (barrayName.indexOf("\u957f\u86c7\u9635") >= 0) {
            arrayName = barrayName;
            arrayType = "";
        } else {
            arrayName = barrayName.substring(2);
            arrayType = barrayName.substring(0, 2);
        }

        int lineHeight = fontHeight + 4;

        // Characters are stacked vertically, one per lineHeight.
        for (int i = 0; i < arrayName.length(); ++i) {
            drawOutlinedChar(g, arrayName.charAt(i), 40, 105 + i * lineHeight, 0, 16777215, 0);
        }

        if (arrayName.indexOf("\u957f\u86c7\u9635") < 0) {
            drawOutlinedChar(g, arrayType.charAt(0), 71, 105, 0, 16777215, 16711680);
            drawOutlinedChar(g, arrayType.charAt(1), 71, lineHeight + 105, 0, 16777215, 16711680);
        }

        // Grid cells 31 px apart across and 27 px apart down.
        for (int row = 0; row < barrayView.columns; ++row) {
            for (int col = 0; col < barrayView.rows; ++col) {
                GraphicsUtil.drawRegion(g, barrayImages[6], 112 + row * 31, 103 + col * 27, 62, 0, 18, 18, 0);
            }
        }

        // Member slots are column-major: slot / rows is the column and slot % rows the row, so
        // with 3 rows slot 7 is column 2, row 1.
        GraphicsUtil.drawRegion(g, barrayImages[6], 112 + barrayView.memberSlots[0] / barrayView.rows * 31, 87 + barrayView.memberSlots[0] % barrayView.rows * 27, 43, 0, 19, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 114 + barrayView.memberSlots[1] / barrayView.rows * 31, 87 + barrayView.memberSlots[1] % barrayView.rows * 27, 15, 0, 14, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 114 + barrayView.memberSlots[2] / barrayView.rows * 31, 87 + barrayView.memberSlots[2] % barrayView.rows * 27, 29, 0, 14, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 113 + barrayView.memberSlots[3] / barrayView.rows * 31, 87 + barrayView.memberSlots[3] % barrayView.rows * 27, 0, 0, 15, 18, 0);

        g.setColor(0);
        String skillData = GameData.getSkillName(barrayView.skillIds[0]);

        if (barrayName.equals("\u957f\u86c7\u9635") || barrayName.indexOf("\u864e\u9635") >= 0 || barrayName.indexOf("\u4e7e\u5764\u9635") >= 0) {
            g.drawString("\u7fa4\u653b\u7279\u6280:" + skillData, 120, 197, 17);
        } else if (barrayName.indexOf("\u718a\u9635") >= 0 || barrayName.indexOf("\u9e70\u9635") >= 0 || barrayName.indexOf("\u96c1\u9635") >= 0) {
            g.drawString("\u5355\u653b\u7279\u6280:" + skillData, 120, 197, 17);
        }

        String advancedDesc = "";

        // The upgrade-cost prefix is added unless the name equals the first marker or contains the
        // advanced marker.
        if (!barrayName.equals("\u957f\u86c7\u9635") && barrayName.indexOf("\u9ad8\u7ea7") < 0) {
            advancedDesc = barrayName + "\uff1a\u5347\u7ea7\u9700\u8981100\u7cbe\u5143\uff0c";
        }

        drawScrollingText(g, 0, advancedDesc + barrayView.description, 32, 221, barrayImages[3].getWidth(), barrayImages[3].getHeight());
    }

    private void updateBarracks() {
        ++arrowPhase;
        if (arrowPhase > 3) {
            arrowPhase = 0;
        }

        if (isKeyTapped(524288)) {
            barrayImages = null;
            leaveShop();
            clearTopBarImages();
            // Opened from battle it returns to screen 17 and leaves lastScreenId 28 behind.
            if (lastScreenId == 17) {
                setScene(lastScreenId);
                lastScreenId = 28;
            } else {
                setScene(3);
            }
            System.gc();
            return;
        }
        if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (isKeyTapped(2048) || isKeyTapped(8)) {
                    listScroll = 0;
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = gameData.tactics.size() - 1;
                    }
                    barrayName = (String) gameData.tactics.elementAt(menuSelection);
                    barrayView = new PositionData(GameData.getPositionIdByName(barrayName));
                    return;
                }
                if (isKeyTapped(4096) || isKeyTapped(512)) {
                    listScroll = 0;
                    ++menuSelection;
                    if (menuSelection >= gameData.tactics.size()) {
                        menuSelection = 0;
                    }
                    barrayName = (String) gameData.tactics.elementAt(menuSelection);
                    barrayView = new PositionData(GameData.getPositionIdByName(barrayName));
                    return;
                }
                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                    // In battle, confirm applies the formation instead of upgrading it.
                    if (lastScreenId == 17) {
                        FightScreen.instance.setBattleArray(barrayView.id);
                        barrayImages = null;
                        leaveShop();
                        clearTopBarImages();
                        setScene(lastScreenId);
                        lastScreenId = 28;
                        System.gc();
                        return;
                    }
                    if (barrayView.upgradeId != 0) {
                        // An upgrade costs 100 from stats[2] and adds the upgraded formation by
                        // name.
                        if (gameData.stats[2] >= 100) {
                            gameData.stats[2] -= 100;
                            gameData.addTactic(GameData.getPositionName(barrayView.upgradeId), true);
                            showMessage(barrayName + "已升级，消耗100精元", 3);
                            // The entry at the same index is reread so the view reflects the list
                            // after addTactic.
                            barrayName = (String) gameData.tactics.elementAt(menuSelection);
                            barrayView = new PositionData(GameData.getPositionIdByName(barrayName));
                            return;
                        }
                        showMessage("\u7cbe\u5143\u4e0d\u8db3", 1);
                        return;
                    }
                    if (barrayName.indexOf("\u957f\u86c7\u9635") >= 0) {
                        showMessage("\u8fd9\u4e2a\u9635\u6cd5\u6ca1\u6709\u9ad8\u7b49\u7ea7", 1);
                        return;
                    }
                    showMessage("\u9ad8\u7ea7\u9635\u6cd5无法升级", 1);
                }
            } else if (lastScreenId != 17) {
                barrayImages = null;
                leaveShop();
                clearTopBarImages();
                System.gc();
                enterShop(3);
            }
        } else if (lastScreenId != 17) {
            barrayImages = null;
            leaveShop();
            clearTopBarImages();
            System.gc();
            openSystemMenu();
        }
    }

    /** Main menu list */
    private void drawSystemMenu(Graphics g) {
        g.drawImage(menuBackImage, 120, 82, 17);
        // Label sheets stack all entries; each row is sheet height / entry count tall, spaced 7 px
        // apart.
        int itemHeight = listImages[0].getHeight() / listItems.length + 7;

        int listX = 240 - listImages[0].getWidth() >> 1;
        int listY = (320 - itemHeight * listItems.length >> 1) + 12;
        int barX = 240 - menuBarImage.getWidth() >> 1;
        int rowHeight = listImages[0].getHeight() / listItems.length;

        for (int i = 0; i < listItems.length; i++) {
            if (i != menuSelection) {
                GraphicsUtil.drawRegion(g, listImages[0], listX, itemHeight * i + listY, 0, i * rowHeight, listImages[0].getWidth(), rowHeight, 0);
            }
        }

        g.drawImage(menuBarImage, barX, itemHeight * menuSelection + listY - 4, 0);

        // The highlighted label comes from the second sheet at the same row.
        GraphicsUtil.drawRegion(g, listImages[1], listX, itemHeight * menuSelection + listY, 0, menuSelection * (itemHeight - 7), listImages[0].getWidth(), itemHeight - 7, 0);
        // Anchor 24 is RIGHT|TOP, so the arrow ends at barX.
        g.drawImage(arrowImage, barX, itemHeight * menuSelection + listY, 24);
    }

    private void updateSystemMenu() {
        if (battleWon) {
            handleMenuKeys();
            return;
        }
        // After a save reports success the box stays for about 20 more frames and keys are ignored
        // until then.
        if (saveSucceeded) {
            if (saveTimer++ > 20) {
                saveTimer = 0;
                redraw = false;
                saveSucceeded = false;
            }
        }
        if (saveSucceeded) {
            return;
        }
        if (isKeyTapped(524288)) {
            clearOptionImages();
            leaveShop();
            clearTopBarImages();
            setScene(3);
            System.gc();
        } else if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (menuSelection) {
                            case 0:
                                clearOptionImages();
                                leaveShop();
                                clearTopBarImages();
                                setScene(3);
                                System.gc();
                                return;
                            case 1:
                                showTaskList(3);
                                return;
                            case 2:
                                // Saving needs mode2; without it the paid panel opens on offer 5.
                                if (mode2 > 0) {
                                    if (saveSucceeded) {
                                        redraw = false;
                                        saveSucceeded = false;
                                        saveTimer = 0;
                                        return;
                                    }
                                    // startBattle runs only while redraw is clear, so one box
                                    // means one save.
                                    if (!redraw) {
                                        startBattle(1);
                                        return;
                                    }
                                } else {
                                    openMenu(2, 5);
                                }
                                return;
                            case 3:
                                // Loading needs a save; tasksAfterLoad makes the task list appear
                                // after the load.
                                if (!GraphicsUtil.hasRecordStore("hero")) {
                                    showMessage("没有存档", 3);
                                    return;
                                }
                                releaseImages();
                                loaderStarted = true;
                                loading = false;
                                autoBattle = false;
                                tasksAfterLoad = true;
                                setScene(8);
                                new GameLoader(this).start();
                                return;
                            case 4:
                                lastScreenId = 27;
                                setScene(5);
                                return;
                            case 5:
                                DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
                                try {
                                    setTextPages(dataIn.readUTF(), 27, "\u5e2e\u52a9");
                                    dataIn.close();
                                } catch (IOException e1) {
                                }
                                return;
                            case 6:
                                clearOptionImages();
                                leaveShop();
                                clearTopBarImages();
                                System.gc();
                                resetCounters();
                                // The main menu opens with its cursor on the load entry.
                                showMainMenu(true);
                                return;
                            }
                        }
                        return;
                    } else {
                        menuSelection++;
                        if (menuSelection >= listItems.length) {
                            menuSelection = 0;
                            return;
                        }
                    }
                } else {
                    --menuSelection;
                    if (menuSelection < 0) {
                        menuSelection = listItems.length - 1;
                        return;
                    }
                }
            } else {
                clearOptionImages();
                leaveShop();
                openBarracks();
            }
        } else {
            clearOptionImages();
            leaveShop();
            loadHeroMenu();
        }
    }

    private void clearOptionImages() {
        menuBarImage = null;
        menuBackImage = null;
        arrowImage = null;
        listImages = null;
    }

    public final void showMessage(String message, int type) {
        messageLines = null;
        pageStart = 0;
        messageTicks = 0;
        dialogLine = 0;
        this.messageType = type;
        // Lines wrap at 162 px; two show at a time and run rotates them every 20 frames once open.
        messageLines = GraphicsUtil.wrapText(font, message, 162);
        // The box starts small; run grows it over six frames to 178 x 56.
        dialogWidth = 83;
        dialogHeight = 22;
        yesSelected = true;
        dialogVisible = true;
    }

    private void drawMessage(Graphics g) {
        int panelX = 240 - dialogWidth >> 1;
        int panelY = 320 - dialogHeight >> 1;
        drawFrame(g, panelX, panelY, dialogWidth, dialogHeight, 0);

        // No text until the box has finished growing.
        if (messageTicks < 6) return;

        int textX = panelX + 8;
        int textY = panelY + 5;
        int endIdx = pageStart + 2;
        int lineStart = pageStart;

        // Draws up to two lines from pageStart.
        for (int i = 0; lineStart < endIdx && lineStart < messageLines.length; i++) {
            GraphicsUtil.drawOutlinedString(g, messageLines[pageStart + i], textX, textY + i * fontHeight, 0, 16777215, 4330753);
            lineStart++;
        }

        // Type 2 shows the yes/no pair with the chosen one in white and the other grey.
        if (messageType == 2) {
            // Yes/No prompt
            if (!yesSelected) {
                g.setColor(11184810);
                g.drawString("\u662f", 100, textY + fontHeight, 17);
                g.setColor(16777215);
                g.drawString("\u5426", 140, textY + fontHeight, 17);
            } else {
                g.setColor(16777215);
                g.drawString("\u662f", 100, textY + fontHeight, 17);
                g.setColor(11184810);
                g.drawString("\u5426", 140, textY + fontHeight, 17);
            }
        }
    }

    public final void showChoice(String prompt, String options) {
        promptLines = GraphicsUtil.wrapText(font, prompt, 200);
        choiceLines = GraphicsUtil.wrapText(font, options, 200);
        // Options are wrapped like text, so each wrapped line is one choice; the panel rests on
        // the bottom edge.
        choiceHeight = (choiceLines.length + promptLines.length) * fontHeight + 15;
        choiceY = 320 - choiceHeight;
        choiceVisible = true;
        // choiceSelection is shared with the paid panel, so the two never show at once.
        choiceSelection = 0;
    }

    private void drawChoice(Graphics g) {
        drawFrame(g, 0, choiceY, 240, choiceHeight, 0);
        g.setColor(255, 255, 255);

        int lineY = choiceY;
        int textX = 20;
        int i = 0;

        while (i < promptLines.length) {
            g.drawString(promptLines[i], textX, lineY + 8 + i * fontHeight, 0);
            i++;
        }

        i = 0;
        while (i < choiceLines.length) {
            if (i != choiceSelection) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(16771590);
            }
            // Options follow the prompt lines; the highlighted one uses a light yellow.
            g.drawString(choiceLines[i], textX, lineY + 8 + (i + promptLines.length) * fontHeight, 0);
            i++;
        }
    }

    private void drawTopBar(Graphics g) {
        // Hidden in battle; the highlighted tab is cut from the second image, 35 px per tab.
        if (lastScreenId != 17) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(tBarImages[0], 32, 61, 0);
            g.setClip(32 + topBarIndex * 35, 61, 35, 21);
            g.drawImage(tBarImages[1], 32, 61, 0);
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(eBarImage, 32, 246, 0);

        // topBarIndex is updated while drawing, so the tab always follows currentScreen.
        switch (currentScreen) {
            case 9:
                topBarIndex = 0;
                drawPair(g, null, buttonImages[6], 1);
                break;
            case 12:
                topBarIndex = 2;
                switch (page) {
                    case 0:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 1:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 2:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 3:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 4:
                        drawPair(g, null, buttonImages[6], 1);
                        break;
                    case 5:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 6:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                topBarIndex = 1;
                drawPair(g, buttonImages[3], buttonImages[6], 1);
                break;
            case 27:
                topBarIndex = 4;
                drawPair(g, buttonImages[0], buttonImages[6], 1);
                break;
            case 28:
                topBarIndex = 3;
                if (lastScreenId == 17) {
                    drawPair(g, buttonImages[0], buttonImages[6], 1);
                } else {
                    drawPair(g, buttonImages[5], buttonImages[6], 1);
                }
                break;
            default:
                break;
        }
    }

    private void clearTopBarImages() {
        tBarImages = null;
        eBarImage = null;
        buttonImages = null;
    }

    public final void startBattle(int battleId) {
        // The saving box is flushed to the screen first, then the game, map, NPC flags and task
        // states go to record 1.
        redraw = true;
        repaint();
        serviceRepaints();
        try {
            gameData.save(1);
            camera.saveMap(1);
            GraphicsUtil.saveRecord(Npc.flags, "npc", 1);
            GraphicsUtil.saveRecord(TaskTable.states, "task", 1);
            saveSucceeded = true;
        } catch (Exception e) {
            saveSucceeded = false;
            // A failed save clears redraw, so the saving box closes and a later save can start.
            redraw = false;
            e.printStackTrace();
        }
    }

    public final void markFinished() {
        finished = true;
    }
    public final void openSkillList(int n) {
        Role heroData = (Role)gameData.characters.elementAt(assets.heroIndex);
        // Filters the hero's skills by the battle menu cursor: entry 0 keeps only the skill
        // matching the career's marker, entry 1 keeps all others except the current formation's
        // skill.
        for (int i = 0; i < heroData.skills.size(); ++i) {
            String s = (String)heroData.skills.elementAt(i);
            switch (heroData.career.careerId) {
                case 1:
                case 5: {
                    switch (assets.menuCursor) {
                        case 0: {
                            if (s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) {
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.battleArray != null) {
                                if (s.equals(GameData.getSkillName(assets.battleArray.skillIds[0])) || s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) break;
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) break;
                            assets.skillChoices.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (assets.menuCursor) {
                        case 0: {
                            if (s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) {
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.battleArray != null) {
                                if (s.equals(GameData.getSkillName(assets.battleArray.skillIds[0])) || s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) break;
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) break;
                            assets.skillChoices.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (assets.menuCursor) {
                        case 0: {
                            if (s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) {
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.battleArray != null) {
                                if (s.equals(GameData.getSkillName(assets.battleArray.skillIds[0])) || s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) break;
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) break;
                            assets.skillChoices.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 4:
                case 6: {
                    switch (assets.menuCursor) {
                        case 0: {
                            if (s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) {
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.battleArray != null) {
                                if (s.equals(GameData.getSkillName(assets.battleArray.skillIds[0])) || s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) break;
                                assets.skillChoices.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) break;
                            assets.skillChoices.addElement(s);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        this.selectedIndex = 0;
        this.scrollTop = 0;
        this.listScroll = 0;
        // Screen 17 is the return target, and it is also what lets the extra confirm key in
        // updateSkillList act.
        this.lastScreenId = 17;
        // The list must not be empty, since element 0 is read at once.
        String skillName = (String)assets.skillChoices.elementAt(this.selectedIndex);
        this.detailText = new SkillData(GameData.getSkillIdByName(skillName)).text;
        this.setScene(16);
    }
    private void drawSkillList(final Graphics graphics) {
        drawFrame(graphics, 32, 56, 176, 208, 0);
        graphics.setColor(5906435);
        graphics.drawLine(35, 175, 205, 175);
        graphics.setColor(15122792);
        graphics.drawLine(35, 176, 205, 176);
        graphics.setColor(5906435);
        graphics.drawLine(35, 177, 205, 177);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(5579264);
        drawPair(graphics, this.assets.buttons[0], this.assets.buttons[1], 0);
        for (int i = 0; i < this.assets.skillChoices.size(); ++i) {
            if (i == this.selectedIndex) {
                graphics.setColor(13574656);
            }
            else {
                graphics.setColor(5579264);
            }
            // Five rows are visible; scrollTop shifts the list by whole rows.
            graphics.setClip(32, 64, 176, GameCanvas.fontHeight * 5);
            graphics.drawString((String)this.assets.skillChoices.elementAt(i), 40, 64 + i * GameCanvas.fontHeight - this.scrollTop * GameCanvas.fontHeight, 0);
        }
        // Detail box three rows tall, below the divider lines.
        this.drawScrollingText(graphics, 5579264, this.detailText, 32, 180, 176, GameCanvas.fontHeight * 3);
    }
    private void updateSkillList() {
        // While a battle dialog is active only confirm works, using the selected skill.
        if (this.dialogActive) {
            if (isKeyTapped(32768) || isKeyTapped(64)) {
                this.assets.useSkill((String)this.assets.skillChoices.elementAt(this.selectedIndex));
                // The options list is shared and is emptied on every exit, so the next
                // openSkillList call starts clean.
                this.assets.skillChoices.removeAllElements();
                this.setScene(this.lastScreenId);
                System.gc();
            }
            return;
        }
        if (isKeyTapped(524288)) {
            this.assets.skillChoices.removeAllElements();
            this.setScene(this.lastScreenId);
            System.gc();
            return;
        }
        // Selection wraps at both ends. The list window is 5 rows tall, so indices 0 to 4 show
        // from the top, and any later index scrolls the window to end on the selected row.
        if (isKeyTapped(2048) || isKeyTapped(8)) {
            --this.selectedIndex;
            this.listScroll = 0;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.assets.skillChoices.size() - 1;
            }
            if (this.selectedIndex <= 4) {
                this.scrollTop = 0;
            }
            else {
                this.scrollTop = this.selectedIndex - 4;
            }
            final String s = (String)this.assets.skillChoices.elementAt(this.selectedIndex);
            this.detailText = new SkillData(GameData.getSkillIdByName(s)).text;
        }
        else if (isKeyTapped(4096) || isKeyTapped(512)) {
            ++this.selectedIndex;
            this.listScroll = 0;
            if (this.selectedIndex >= this.assets.skillChoices.size()) {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex <= 4) {
                this.scrollTop = 0;
            }
            else {
                this.scrollTop = this.selectedIndex - 4;
            }
            final String s = (String)this.assets.skillChoices.elementAt(this.selectedIndex);
            this.detailText = new SkillData(GameData.getSkillIdByName(s)).text;
        }
        else if ((this.lastScreenId == 17 && isKeyTapped(262144)) || isKeyTapped(32768) || isKeyTapped(64)) {
            this.assets.useSkill((String)this.assets.skillChoices.elementAt(this.selectedIndex));
            this.assets.skillChoices.removeAllElements();
            this.setScene(this.lastScreenId);
            System.gc();
        }
    }
    private void assignSlots(int category) {
        if (category == 1) {
            short[] equipIds = null;
            // The equipment pool depends on the first stat, in bands of 5 from 1 to 44 and one
            // band for 45 and above.
            if (this.heroStats[0] >= 1 && this.heroStats[0] < 5) {
                equipIds = new short[] { 4, 7, 40, 43, 73, 148, 151, 184, 187, 229, 232, 265, 268, 307, 310, 313, 343, 346, 349 };
            }
            else if (this.heroStats[0] >= 5 && this.heroStats[0] < 10) {
                equipIds = new short[] { 7, 10, 43, 46, 73, 76, 151, 154, 187, 190, 232, 235, 268, 271, 313, 316, 349, 352 };
            }
            else if (this.heroStats[0] >= 10 && this.heroStats[0] < 15) {
                equipIds = new short[] { 10, 13, 46, 49, 76, 109, 154, 157, 190, 193, 235, 238, 271, 274, 316, 319, 352, 355 };
            }
            else if (this.heroStats[0] >= 15 && this.heroStats[0] < 20) {
                equipIds = new short[] { 13, 16, 49, 52, 79, 109, 112, 157, 190, 193, 196, 238, 241, 274, 277, 319, 322, 355, 358 };
            }
            else if (this.heroStats[0] >= 20 && this.heroStats[0] < 25) {
                equipIds = new short[] { 16, 19, 52, 55, 79, 82, 112, 115, 160, 163, 196, 199, 241, 244, 277, 280, 322, 325, 358, 361 };
            }
            else if (this.heroStats[0] >= 25 && this.heroStats[0] < 30) {
                equipIds = new short[] { 19, 55, 82, 85, 115, 118, 163, 199, 202, 244, 280, 283, 325, 361, 364 };
            }
            else if (this.heroStats[0] >= 30 && this.heroStats[0] < 35) {
                equipIds = new short[] { 22, 58, 85, 88, 91, 118, 121, 124, 166, 202, 205, 247, 283, 286, 328, 364, 367 };
            }
            else if (this.heroStats[0] >= 35 && this.heroStats[0] < 40) {
                equipIds = new short[] { 22, 58, 88, 91, 121, 124, 127, 130, 166, 205, 208, 247, 286, 289, 328, 367, 370 };
            }
            else if (this.heroStats[0] >= 40 && this.heroStats[0] < 45) {
                equipIds = new short[] { 25, 61, 94, 97, 127, 130, 133, 169, 208, 211, 250, 289, 292, 331, 370, 373 };
            }
            else if (this.heroStats[0] >= 45) {
                equipIds = new short[] { 25, 61, 94, 97, 100, 127, 130, 133, 136, 169, 208, 211, 214, 250, 289, 292, 295, 331, 370, 373, 376 };
            }
            // 随机放入6件装备、6件道具，再放一件特殊道具，其余空格填充默认道具
            int j = 0;
            while (true) {
                // Random slots are tried until an empty one turns up. With 16 slots, 6 equipment
                // and 6 goods plus one special leave three slots for goods 22.
                final int n = GraphicsUtil.randomInt(0, this.slots.length / 2 - 1);
                if (this.slots[n << 1] == 0) {
                    final short equipId = equipIds[GraphicsUtil.randomInt(0, equipIds.length - 1)];
                    this.slots[n << 1] = 1;
                    this.slots[(n << 1) + 1] = equipId;
                    this.slotImages[n] = GameData.getEquipImage(equipId);
                    if (++j >= 6) {
                        int k = 0;
                        final short[] goodsIds = { 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 14 };
                        while (true) {
                            final int goodsSlot = GraphicsUtil.randomInt(0, this.slots.length / 2 - 1);
                            if (this.slots[goodsSlot << 1] == 0) {
                                final short goodsId = goodsIds[GraphicsUtil.randomInt(0, goodsIds.length - 1)];
                                this.slots[goodsSlot << 1] = 2;
                                this.slots[(goodsSlot << 1) + 1] = goodsId;
                                this.slotImages[goodsSlot] = GameData.getGoodsImage(goodsId);
                                if (++k >= 6) {
                                    int firstEmpty = 0;
                                    while (firstEmpty < this.slots.length / 2) {
                                        if (this.slots[firstEmpty << 1] != 0) {
                                            ++firstEmpty;
                                            continue;
                                        }
                                        // The special goods id is 18 or 19, placed in the first
                                        // empty slot.
                                        final short fillerId = (short)GraphicsUtil.randomInt(18, 19);
                                        this.slots[firstEmpty << 1] = 2;
                                        this.slots[(firstEmpty << 1) + 1] = fillerId;
                                        this.slotImages[firstEmpty] = GameData.getGoodsImage(fillerId);
                                        break;
                                    }
                                    for (int slot = 0; slot < this.slots.length / 2; ++slot) {
                                        if (this.slots[slot << 1] == 0) {
                                            this.slots[slot << 1] = 2;
                                            this.slots[(slot << 1) + 1] = 22;
                                            this.slotImages[slot] = GameData.getGoodsImage((short)22);
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any category but 1: a direct reward of 2 or 3 goods from a pool chosen by the first
        // stat, added straight to the inventory.
        short[] rewardIds = null;
        if (this.heroStats[0] == 1) {
            rewardIds = new short[] { 1, 8 };
        }
        else if (this.heroStats[0] > 1 && this.heroStats[0] < 10) {
            rewardIds = new short[] { 1, 2, 8, 9 };
        }
        else if (this.heroStats[0] >= 10 && this.heroStats[0] < 20) {
            rewardIds = new short[] { 1, 2, 3, 8, 9, 10 };
        }
        else if (this.heroStats[0] >= 20) {
            rewardIds = new short[] { 1, 2, 3, 4, 8, 9, 10, 11, 14 };
        }
        this.slots[0] = rewardIds[GraphicsUtil.randomInt(0, rewardIds.length - 1)];
        this.slots[1] = (short)GraphicsUtil.randomInt(2, 3);
        GameCanvas.gameData.addItem(2, this.slots[0], this.slots[1]);
    }
    public static void activateTriggeredNpc() {
        // Only the first active Npc in entity order is activated.
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            if (GameCanvas.entities.elementAt(i) instanceof Npc) {
                final Npc npc = (Npc)GameCanvas.entities.elementAt(i);
                if (npc.triggered) {
                    npc.onInteract();
                    break;
                }
            }
        }
    }
    private static void closeOpenedChest() {
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            if (GameCanvas.entities.elementAt(i) instanceof Npc) {
                final Npc npc = (Npc)GameCanvas.entities.elementAt(i);
                // Only the first Npc with state 4 and status 2 is reset to status 0, and
                // the search stops there.
                if (npc.type == 4 && npc.state == 2) {
                    npc.state = 0;
                    break;
                }
            }
        }
    }
    public final void openChest(int n) {
        if (n == 1) {
            if (this.slots == null) {
                this.slots = new short[32];
            }
            // Slot images are always fresh; boxImages and slots are kept if present.
            this.slotImages = new Image[16];
            if (this.boxImages == null) {
                this.boxImages = new Image[7];
                for (int i = 0; i < this.boxImages.length; ++i) {
                    // The last box image is the goods cursor sheet.
                    if (i == this.boxImages.length - 1) {
                        this.boxImages[i] = GraphicsUtil.loadImage("/other/goods4.png");
                    }
                    else {
                        this.boxImages[i] = GraphicsUtil.loadImage("/other/box" + i + ".png");
                    }
                }
            }
            this.originX = 40;
            this.originY = 56;
            final int[] columnX = new int[5];
            final int[] rowY = new int[5];
            for (int j = 0; j < 5; ++j) {
                // Cells of a 5x5 grid with 4 px gaps, starting 20 px right and 18 px down from the
                // origin.
                columnX[j] = this.originX + 16 + (this.boxImages[2].getWidth() + 4) * j + 4;
                rowY[j] = this.originY + 16 + (this.boxImages[2].getHeight() + 4) * j + 2;
            }
            this.slotCoords = new int[] { columnX[0], rowY[0], columnX[1], rowY[0], columnX[2], rowY[0], columnX[3], rowY[0], columnX[4], rowY[0], columnX[4], rowY[1], columnX[4], rowY[2], columnX[4], rowY[3], columnX[4], rowY[4], columnX[3], rowY[4], columnX[2], rowY[4], columnX[1], rowY[4], columnX[0], rowY[4], columnX[0], rowY[3], columnX[0], rowY[2], columnX[0], rowY[1] };
            // loadHero needs cachedIds; its one entry fills heroStats[0], the stat assignSlots
            // bands on.
            this.cachedIds = new int[1];
            this.listItems = new String[] { "\u5f00\u542f\u5b9d\u7bb1", "\u518d\u6765\u4e00\u6b21" };
            this.menuSelection = 0;
            this.rewardShown = false;
            this.countdown = -1;
            this.loadHero(0);
            this.assignSlots(n);
            this.selectedSlot = GraphicsUtil.randomInt(0, 15);
            this.setScene(29);
            // loadHero's portrait is not needed on this screen.
            this.backgroundImage = null;
            System.gc();
            return;
        }
        if (this.slots == null) {
            this.slots = new short[2];
        }
        this.cachedIds = new int[1];
        this.loadHero(0);
        this.assignSlots(n);
        // Direct reward message: the count, then the goods name.
        String string = "";
        string = String.valueOf(string) + "\u83b7\u5f97";
        string = String.valueOf(string) + (String.valueOf(this.slots[1]) + "\u4e2a");
        string = String.valueOf(string) + GameData.getGoodsName(this.slots[0]);
        this.showMessage(string, 3);
        this.releaseResources();
        this.backgroundImage = null;
        System.gc();
    }
    /**
     * Every per-screen array is dropped, so the next openChest reallocates slots at the size its
     * category needs.
     */
    private void releaseResources() {
        this.slots = null;
        this.cachedIds = null;
        this.heroStats = null;
        this.slotImages = null;
        this.boxImages = null;
        this.slotCoords = null;
        this.listItems = null;
    }
    private void drawChestBoard(final Graphics graphics) {
        // n is half a frame tile; the frame is 10 n square with a 2 n menu strip below, drawn from
        // one tile sheet with transforms.
        final int n = this.boxImages[0].getWidth() >> 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2301462);
        graphics.fillRect(this.originX + n, this.originY + n, n << 3, n << 3);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY, 0, 0, n, n << 1, 0);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY + (n << 3), 0, 0, n, n << 1, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY, 0, 0, n, n << 1, 2);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY + (n << 3), 0, 0, n, n << 1, 3);
        for (int i = 1; i < 9; ++i) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * i, this.originY, 0, n, n, n, 5);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * i, this.originY + n * 9, 0, n, n, n, 6);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY + n * i, 0, n, n, n, 0);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY + n * i, 0, n, n, n, 3);
        }
        graphics.fillRect(this.originX + (n << 1), this.originY + n * 10, n * 6, n << 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n, this.originY + n * 10, 0, n, n, n, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + (n << 3), this.originY + n * 10, 0, n, n, n, 2);
        for (int i = 1; i < 7; ++i) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * (i + 1), this.originY + n * 12, 0, n, n, n, 6);
        }
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n, this.originY + n * 11, 0, 0, n, n << 1, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + (n << 3), this.originY + n * 11, 0, 0, n, n << 1, 3);
        final int optionHeight = this.boxImages[3].getHeight() / 2;
        // The option cursor moves optionHeight + 4 per entry.
        graphics.drawImage(this.boxImages[4], this.originX + (n << 1) + 15, this.originY + n * 10 + 4 - 2 + this.menuSelection * (optionHeight + 4), 0);
        for (int j = 0; j < this.listItems.length; ++j) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[3], this.originX + (n << 1) + 21, this.originY + n * 10 + 4 + j * (optionHeight + 4), 0, j * optionHeight, this.boxImages[3].getWidth(), optionHeight, 0);
        }
        graphics.drawImage(this.boxImages[5], 240 - this.boxImages[5].getWidth(), 320 - this.boxImages[5].getHeight(), 0);
        graphics.drawImage(this.boxImages[1], this.originX + n + this.boxImages[2].getWidth() + 8 + 4, this.originY + n + this.boxImages[2].getHeight() + 6 + 4, 0);
        if (this.rewardShown) {
            // The won item is shown in the centre cell once rewardShown.
            graphics.drawImage(this.slotImages[this.selectedSlot], this.originX + n + this.boxImages[2].getWidth() + 8 + 4 + 23, this.originY + n + this.boxImages[2].getHeight() + 6 + 4 + 23, 0);
        }
        for (int k = 0; k < this.slots.length / 2; ++k) {
            // Icons first, then the slot frames over them.
            graphics.drawImage(this.slotImages[k], this.slotCoords[k << 1] + 2, this.slotCoords[(k << 1) + 1] + 2, 0);
        }
        for (int l = 0; l < this.slots.length / 2; ++l) {
            graphics.drawImage(this.boxImages[2], this.slotCoords[l << 1], this.slotCoords[(l << 1) + 1], 0);
        }
        GraphicsUtil.drawRegion(graphics, this.boxImages[6], this.slotCoords[this.selectedSlot << 1] - 1 + this.cursorFrame, this.slotCoords[(this.selectedSlot << 1) + 1] - 1 + this.cursorFrame, this.frameSrcX[this.cursorFrame], this.frameSrcY[this.cursorFrame], this.frameSizes[this.cursorFrame], this.frameSizes[this.cursorFrame], 0);
    }
    private void updateChestBoard() {
        ++this.frameTick;
        if (this.frameTick % 5 == 0) {
            ++this.cursorFrame;
            if (this.cursorFrame >= this.frameSizes.length) {
                this.cursorFrame = 0;
                this.frameTick = 0;
            }
        }
        if (this.countdown > 0) {
            // Spinning moves one slot per frame around the ring; when it ends, the slot it stopped
            // on is granted.
            ++this.selectedSlot;
            if (this.selectedSlot >= this.slots.length / 2) {
                this.selectedSlot = 0;
            }
            --this.countdown;
            if (this.countdown <= 0) {
                this.rewardShown = true;
                this.menuSelection = 1;
                GameCanvas.gameData.addItem(this.slots[this.selectedSlot << 1], this.slots[(this.selectedSlot << 1) + 1], 1);
                this.countdown = -1;
                if (this.slots[this.selectedSlot << 1] == 1) {
                    String a = "\u60a8\u5f97\u5230\u4e86" + GameData.getEquipName(this.slots[(this.selectedSlot << 1) + 1]) + "\uff0c\u8017\u8d39\u4e00\u628a\u91d1\u94a5\u5319";
                    this.showMessage(a, 1);
                }
                else {
                    String a = "\u60a8\u5f97\u5230\u4e86" + GameData.getGoodsName(this.slots[(this.selectedSlot << 1) + 1]) + "\uff0c\u8017\u8d39\u4e00\u628a\u91d1\u94a5\u5319";
                    this.showMessage(a, 1);
                }
            }
        }
        if (isKeyTapped(524288)) {
            // Back is ignored while spinning.
            if (this.countdown != -1) {
                return;
            }
            this.releaseResources();
            closeOpenedChest();
            this.setScene(3);
            System.gc();
        }
        else if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
            final short b = GameData.getGoodsIdByName("\u91d1\u94a5\u5319");
            final int keyCount;
            // With a key in stock the key is removed after the switch, for either entry.
            if ((keyCount = GameCanvas.gameData.findItemCount(2, b)) > 0) {
                switch (this.menuSelection) {
                    case 0: {
                        if (this.countdown != -1) {
                            return;
                        }
                        if (!this.rewardShown) {
                            this.countdown = GraphicsUtil.randomInt(30, 50);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.countdown != -1) {
                            return;
                        }
                        if (this.rewardShown) {
                            // A new round empties and refills the board, then spins at once.
                            this.rewardShown = false;
                            for (int i = 0; i < this.slots.length; ++i) {
                                this.slots[i] = 0;
                            }
                            this.selectedSlot = GraphicsUtil.randomInt(0, 15);
                            this.assignSlots(1);
                            this.countdown = GraphicsUtil.randomInt(30, 50);
                            break;
                        }
                        break;
                    }
                }
                GameCanvas.gameData.removeItem(2, b, 1);
            }
            else {
                if (this.countdown != -1) {
                    return;
                }
                // With no key left the paid panel opens on kind 8.
                this.openMenu(8, 0);
            }
        }
    }

	// Game loop: updates the current screen each frame and paces frames to 50 ms.
	public final void run() {
		while (!quitRequested) {
			long currentTime = System.currentTimeMillis();
			if (!suspended && active) {
				++frameCount;
				// Copy the input gathered since the last frame into frameTappedMask and frameHeldMask,
				// then clear keysPressedMask and keysReleasedMask so the next frame collects afresh. The
				// copies must come before the clears, or this frame would see nothing.
				frameTappedMask = keysPressedMask;
				frameHeldMask = keysDownMask;
				keysPressedMask = 0;
				keysReleasedMask = 0;
				// Message box, choice list and normal updates are exclusive: while a message or
				// choice is up, neither the script nor the screen update runs.
				if (dialogVisible) {
					if (messageTicks < 6) {
						// The box grows 16 x 6 px per frame from 82 x 20.
						dialogWidth = 82 + 16 * messageTicks;
						dialogHeight = 20 + 6 * messageTicks;
						messageTicks++;
					} else {
						dialogWidth = 178;
						dialogHeight = 56;
						// Once fully open, every 20 frames (about 1 s) the text advances two
						// lines, then wraps to the start once past messageLines.
						dialogLine++;
						if (dialogLine % 20 == 0) {
							pageStart += 2;
							if (pageStart >= messageLines.length) {
								pageStart = 0;
							}
						}
						if (messageType != 0) {
							if (messageType == 3) {
								messageTicks++;
								// messageTicks keeps counting from 6, so a type 3 dialog closes
								// after 24 more frames, about 1.2 s.
								if (messageTicks == 30) {
									closeMessage();
									// After a timed message in battle, states 14 and 15 continue
									// the formation lesson or open the give-up panel.
									if (currentScreen == 17) {
										if (assets != null) {
											switch (assets.state) {
											case 14:
												if (formationLevel > 0) {
													switch (menuSubMode) {
													case 0:
														showMessage("龙扬领悟:蛇阵、虎阵、熊阵、鹰阵、雁阵的奥妙", 1);
														break;
													case 1:
														assets.setBattleArray(GameData.getPositionIdByName("长蛇阵"));
														assets.state = 8;
														dialogActive = false;
														break;
													default:
														break;
													}
												}
												break;
											case 15:
												instance.openMenu(6, 0);
												break;
											default:
												break;
											}
										}
									} else if (currentScreen == 3 && tasksAfterLoad) {
										tasksAfterLoad = false;
										showTaskList(3);
									}
								}
							} else if (isKeyTapped(16384)) {
								yesSelected = !yesSelected;
							} else if (isKeyTapped(8192)) {
								yesSelected = !yesSelected;
							} else if (isKeyTapped(32768) || isKeyTapped(262144)) {
								// Type 1 closes on confirm and then continues the battle flow by
								// state.
								if (messageType == 1) {
									closeMessage();
									if (currentScreen == 17) {
										if (finjureMode) {
											if (FightScreen.resultKind == -2) {
												FightScreen.resultKind = -1;
											} else {
												FightScreen.showAutoLevelUp();
											}
										} else if (assets != null) {
											if (assets.state == 5) {
												assets.showLevelUp();
											} else if (assets.state == 14) {
												if (formationLevel > 0) {
													menuSubMode = 1;
													showMessage("\u5728\u6218\u6597\u83dc\u5355\u4e2d\u66f4\u6362\u9635\u6cd5", 3);
												} else {
													enterBattle();
												}
											} else if (assets.state == 15) {
												assets.promptGiveUp();
											}
										}
									}
								} else if (!yesSelected) {
									// No in battle continues the scripted battle; yes on the map
									// toggles strategy.
									closeMessage();
									switch (currentScreen) {
									case 17:
										if (assets != null) {
											enterBattle();
										}
										break;
									default:
										break;
									}
								} else {
									closeMessage();
									switch (currentScreen) {
									case 3:
										busy = !busy;
										break;
									default:
										break;
									}
								}
							}
						}
					}
				} else if (choiceVisible) {
					if (isKeyTapped(2048)||isKeyTapped(8)) {
						choiceSelection--;
						if (choiceSelection < 0) {
							choiceSelection = choiceLines.length - 1;
						}
					} else if (isKeyTapped(4096)||isKeyTapped(512)) {
						choiceSelection++;
						if (choiceSelection >= choiceLines.length) {
							choiceSelection = 0;
						}
					} else if (isKeyTapped(32768)||isKeyTapped(64)||isKeyTapped(262144) ) {
						// The choice returns to the script in register 9, counting from 1.
						controller.registers[9] = choiceSelection + 1;
						choiceVisible = false;
						controller.paused = false;
					}
				} else {
					try {
						// Script animations update before the screen update.
						if (scriptAnimPlaying) {
							scriptAnim.play(scriptAnimId, scriptAnimLoops);
							// Slide left 5 px per frame. Between 125 and 115 it holds for
							// scriptAnimHold frames, then continues until x reaches -35 or less, and
							// then the script is released.
							if (scriptAnimType == 104) {
								if (scriptAnimX > 125) {
									scriptAnimX -= 5;
								} else if (scriptAnimX > 115) {
									if (scriptAnimHold > 0) {
										scriptAnimHold--;
									} else {
										scriptAnimX -= 5;
									}
								} else if (scriptAnimX > -35) {
									scriptAnimX -= 5;
								} else {
									redFlash = false;
									scriptAnimPlaying = false;
									controller.paused = false;

								}
							} else {
								// Each step moves 16 px left and 4 px down, for scriptAnimSteps frames
								// in total.
								if (scriptAnimType == 105) {
									if (scriptAnimSteps > 0) {
										scriptAnimX -= 16;
										scriptAnimY += 4;
										scriptAnimSteps--;
									} else {
										redFlash = false;
										scriptAnimPlaying = false;
										controller.paused = false;

									}
								} else {
									// Endless loops end on any held key; finite ones when the
									// animation reports done.
									if ((scriptAnimLoops == -1 && anyKeyHeld())
											|| (scriptAnimLoops != -1 && scriptAnim
													.isDone(scriptAnimId))) {
										redFlash = false;
										scriptAnimPlaying = false;
										controller.paused = false;

									}
								}
							}
						}

						switch (currentScreen) {
						case 0:
							// Any key cuts the 50-frame splash short.
							if (splashTimer < 50) {
								splashTimer++;
								if (anyKeyHeld()) {
									splashTimer = 50;
								}
								break;
							}
							logoSprite.play(689, 1);
							// When the logo finishes, title images load and the screen is switched
							// directly to 1.
							if (logoSprite.isDone(689)) {
								loadingImage = null;
								logoSprite = null;
								resetCounters();
								if (girlImages == null) {
									girlImages = new Image[3];
									for (int fi = 0; fi < girlImages.length; fi++) {
										girlImages[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "girl" + fi
														+ ".png");
									}
								}
								if (sideImages == null) {
									sideImages = new Image[3];
									for (int fi = 0; fi < sideImages.length; fi++) {
										sideImages[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "side" + fi
														+ ".png");
									}
								}
								if (shineImages == null) {
									shineImages = new Image[2];
									for (int fi = 0; fi < shineImages.length; fi++) {
										shineImages[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "shine" + fi
														+ ".png");
									}
								}
								currentScreen = 1;
								System.gc();
							}
							break;

						case 1:
							if (soundPromptPending) {
								if (isKeyTapped(524288)) {
									releaseMusic();
									soundPromptPending = false;
									phase = 0;
								} else if (isKeyTapped(262144) || isKeyTapped(32768)) {
									releaseMusic();
									soundPromptPending = false;
									phase = 1;
								}
							} else {
								// The pass that finds loadPercent at 0 loads shared images,
								// sprites, game data, NPC tables and tasks, and creates the
								// controller; a pass that finds it at 10 sets transitioning.
								if (!transitioning) {
									if (loadPercent == 10) {
										transitioning = true;
										loadPercent = 0;
									}

									cornerImage = GraphicsUtil.loadImage("/other/angle0");
									cornerImageAlt = GraphicsUtil.loadImage("/other/angle1");
									dialogBar = GraphicsUtil.loadImage("/other/diabox");
									rightButtonImage = GraphicsUtil.loadImage("/other/rightbutton.png");
									loadPercent = 2;
									repaint();

									taskSprite = new Animation("task");
									faceSprite = new Animation("face.bin");
									monsterSprite = new Animation("monster");
									mapSprite = new Animation("map");
									hintSprite = new Animation("tishi");
									rockSprite = new Animation("rock");
									loadPercent = 3;
									repaint();

									GameData.loadAll();
									loadPercent = 4;
									repaint();

									byte npcCount;
									DataInputStream mDataIs = new DataInputStream(GameCanvas.class.getResourceAsStream(
											"/npc/npc.bin"));
									try {
										// npc.bin: a count byte, then four strings per NPC for
										// name, animation, image and script.
										Npc.flags = new byte[npcCount = mDataIs.readByte()];
										Npc.npcNames = new String[npcCount];
										Npc.animationSpecs = new String[npcCount];
										Npc.npcImageNames = new String[npcCount];
										Npc.scriptFiles = new String[npcCount];
										for (int i = 0; i < npcCount; i++) {
											Npc.npcNames[i] = GraphicsUtil.readString(mDataIs);
											Npc.animationSpecs[i] = GraphicsUtil.readString(mDataIs);
											Npc.npcImageNames[i] = GraphicsUtil.readString(mDataIs);
											Npc.scriptFiles[i] = GraphicsUtil.readString(mDataIs);
										}
									} catch (Exception e) {
									}
									try {
										mDataIs.close();
									} catch (Exception e) {
									}

									loadPercent = 6;
									repaint();

									TaskTable.load();

									loadPercent = 8;
									repaint();

									controller = new ScriptInterpreter(this);

									loadPercent = 10;
									repaint();
								} else {
									// After loading, the panels slide in 50 per frame; xA and xB
									// then bring in the figures, and 13 frames later screen 25
									// starts.
									sceneOffsetX += 50;
									if (sceneOffsetX >= 240) {
										sceneOffsetX = 240;
									}
									if (sceneOffsetX == 240) {
										frameIndex++;
										if (frameIndex >= 2) {
											frameIndex = 0;
										}
										sceneOffsetY += 50;
										if (sceneOffsetY >= 240) {
											sceneOffsetY = 240;
										}
									}
									if (sceneOffsetY == 240) {
										flashPhase++;
										if (flashPhase > 1) {
											flashPhase = 0;
										}
										xA += 50;
										if (xA >= 52) {
											xA = 52;
											xB += 50;
											if (xB >= 240) {
												xB = 240;
											}
										}
									}
									if (xB == 240) {
										blinkTick++;
										if (blinkTick > 12) {
											setScene(25);
											blinkTick = 0;
										}
									}
								}
							}
							break;

						case 2:
							// Main menu animation: leaf offsets xA, xB, xC and yA cycle to 272
							// while counterA and blinkTick2 swing the leaves sideways.
							counterB++;
							if (xA >= 0) {
								clipHeight += 4;
								if (clipHeight >= 114) {
									clipHeight = 114;
								}
							}
							if (counterB > 5) {
								xA += 4;

								if (xA >= 272) {
									xA = 0;
								}
								xB += 2;
								if (xB > 0 && xB <= 15) {
									counterA -= 2;
								} else if (xB > 15 && xB <= 60) {
									counterA += 3;
								} else if (xB > 60 && xB <= 140) {
									counterA -= 2;
								} else if (xB > 140 && xB < 272) {
									counterA += 2;
								} else if (xB >= 272) {
									counterA = 0;
									xB = 0;
								}
								xC += 3;

								if (xC > 0 && xC <= 40) {
									blinkTick2 += 2;
								} else if (xC > 40 && xC <= 75) {
									blinkTick2 -= 4;
								} else if (xC > 75 && xC <= 105) {
									blinkTick2 += 4;
								} else if (xC > 105 && xC <= 272) {
									blinkTick2 -= 3;
								} else if (xC >= 272) {
									blinkTick2 = 0;
									xC = 0;
								}
							}
							if (counterB > 35) {

								yA += 3;

								if (yA >= 272) {
									yA = 0;
								}
							}
							// Keys work only after the logo is fully shown; up/left and down/right
							// both move the cursor.
							if (clipHeight == 114) {
								if (isKeyTapped(4096) || isKeyTapped(16384) || isKeyTapped(128) || isKeyTapped(512)) {
									mainMenuCursor++;
									if (mainMenuCursor == mainMenuItems.length) {
										mainMenuCursor = 0;
									}
								} else if (isKeyTapped(2048) || isKeyTapped(8192) || isKeyTapped(8) || isKeyTapped(32)) {
									mainMenuCursor--;
									if (mainMenuCursor < 0) {
										mainMenuCursor = mainMenuItems.length - 1;
									}

								} else if (isKeyTapped(32768) || isKeyTapped(64)) {
									switch (mainMenuCursor) {
									case 0:
										// loaderStarted guards against starting a second GameLoader
										// on repeated taps. loading is true for the first entry
										// and false for the second.
										if (!loaderStarted) {
											releaseImages();
											loaderStarted = true;
											loading = true;
											autoBattle = false;
											setScene(8);
											new GameLoader(this).start();
										}
										break;
									case 1:
										if (!loaderStarted) {
											releaseImages();
											loaderStarted = true;
											loading = false;
											autoBattle = false;
											// tasksAfterLoad is set only when a "hero" record exists.
											if (GraphicsUtil.hasRecordStore("hero")) {
												tasksAfterLoad = true;
											}
											setScene(8);
											new GameLoader(this).start();
										}
										break;
									case 2:
										setScene(5);
										break;
									case 3:
										DataInputStream dis = new DataInputStream(this
												.getClass()
												.getResourceAsStream(
														"/help.bin"));
										try {
											String helpText = dis.readUTF();
											setTextPages(helpText, 2, "帮助");
											dis.close();
										} catch (IOException e) {
										}
										break;
									case 4:
										// Opens currentText, then quits.
										releaseResources();
										try {
											midlet.platformRequest(currentText);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										quitRequested = true;
										exitPending = true;
										break;
									case 5:
										quitRequested = true;
										break;
									default:
										break;
									}
								}
							}
							break;

						case 3:
							// animFrame cycles 0 to 50 for the blinking hints.
							animFrame++;
							if (animFrame > 50) {
								animFrame = 0;
							}
							// During the opening fade only the fade and sorting run; the script
							// does not step.
							if (!fadeFinished) {
								updateFade();
								sortSprites();
								break;
							}
							// Shown once: while the message is up run skips this branch, and its
							// close clears tasksAfterLoad.
							if (tasksAfterLoad) {
								showMessage("您读取了进度", 3);
							}
							// Only one of these branches runs per frame, in this order: auto-save,
							// audio, camera move, dialog input, dialog countdown, normal play,
							// curtain.
							if (autoSaving) {
								if (saveSucceeded && saveTimer++ > 20) {
									saveTimer = 0;
									redraw = false;
									saveSucceeded = false;
									autoSaving = false;
									controller.paused = false;
								}
								// autoSaving is clear here only when the hold above has just
								// ended; the flags stay clear and no second save starts.
								if (!autoSaving) {
									autoSaving = false;
									controller.paused = false;
									redraw = false;
									saveSucceeded = false;
									saveTimer = 0;
								} else if (!redraw) {
									// The save starts once. It is not started again while
									// redraw is set, and the flags reset 20 frames after
									// saveSucceeded is reported.
									startBattle(1);
								}
							} else if (battleWon) {
								handleMenuKeys();
							} else if (moveRequested) {
								// moveMode above 0 is a wait after arrival. At 0 the move
								// ends and the script is released, but the axes are still stepped
								// once more in that same frame. -1 means moving, and -2 asks for
								// release with no wait.
								if (moveMode > 0) {
									moveMode--;
								} else {
									if (moveMode == 0) {
										moveMode = -1;
										moveRequested = false;
										controller.paused = false;
									}
									boolean endTop = false;
									boolean endLeft = false;
									if (stepX > 0) {
										if (camera.cameraX < targetX) {
											camera.cameraX += stepX;
										} else {
											endTop = true;
										}
									} else if (stepX < 0) {
										if (camera.cameraX > targetX) {
											camera.cameraX += stepX;
										} else {
											endTop = true;
										}
									} else {
										endTop = true;
									}

									if (stepY > 0) {
										if (camera.cameraY < targetY) {
											camera.cameraY += stepY;
										} else {
											endLeft = true;
										}
									} else if (stepY < 0) {
										if (camera.cameraY > targetY) {
											camera.cameraY += stepY;
										} else {
											endLeft = true;
										}
									} else {
										endLeft = true;
									}
									if (endTop && endLeft) {
										if (moveMode == -2) {
											moveMode = 0;
										} else {
											moveMode = 20;
										}
									}
								}
							} else if (awaitingInput) {
								updateDialog();
							} else if (shaking) {
								shakeIndex--;
								if (shakeIndex < 0) {
									shakeIndex = 0;
									shaking = false;
									controller.paused = false;
								}
							} else if (!titleShowing) {
								if (showFlash) {
									flashTimer--;
									if (flashTimer < 0) {
										clearFlash();
									}
								}
								// Normal play: story triggers, entity updates, looping map
								// animations, then the interpreter below.
								checkScripts();
								chestPrompt = false;
								actorIndex = 0;
								while (actorIndex < entities.size()) {
									Actor go = ((Actor) entities
											.elementAt(actorIndex));
									go.update();
									go.tickTimer();
									actorIndex++;
								}

								monsterSprite.play(299, -1);
								mapSprite.play(305, -1);
								rockSprite.play(310, -1);
								hintSprite.play(306, -1);
								if (controller.registers[5] != 0) {
									countObstacles(-1);
								}
							} else {
								// Face title curtain: opens and closes to 50, 80, three times 50
								// and finally 160 px, then releases the script.
								switch (titleStep) {
								case 0:
									titleTimer = 50;
									if (curtainHeight < titleTimer) {
										curtainHeight += 5;
									} else {
										titleStep = 1;
									}
									break;
								case 1:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep = 2;
									}
									break;
								case 2:
									titleTimer = 80;
									if (curtainHeight < titleTimer) {
										curtainHeight += 8;
									} else {
										titleStep = 3;
									}
									break;
								case 3:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep = 4;
									}
									break;
								case 4:
								case 6:
								case 8:
									titleTimer = 50;
									if (curtainHeight < titleTimer) {
										curtainHeight += 10;
									} else {
										titleStep++;
									}
									break;
								case 5:
								case 7:
								case 9:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep++;
									}
									break;
								case 10:
									titleTimer = 160;
									if (curtainHeight < titleTimer) {
										curtainHeight += 20;
									} else {
										titleStep++;
									}
									break;
								case 11:
									dialogImage = null;
									titleShowing = false;
									controller.paused = false;
									break;
								default:
									break;
								}
							}
							if (mapNameShownAt != -1L && System.currentTimeMillis() - mapNameShownAt >= 5000L) {
								mapNameShownAt = -1L;
							}
							// The interpreter steps every frame here, whichever branch ran above.
							controller.step();
							sortSprites();
							break;

						case 5:
							if (isKeyTapped(2048) || isKeyTapped(8)) {
								// phase wraps within 0..3, one per entry in volumeNames.
								phase--;
								if (phase < 0) {
									phase = volumeNames.length - 1;
								}
							}
							if (isKeyTapped(4096) || isKeyTapped(512)) {
								phase++;
								if (phase > volumeNames.length - 1) {
									phase = 0;
								}
							} else if (isKeyTapped(32768) || isKeyTapped(262144)) {
								// From the system menu, the volume goes to the music player,
								// created via updateScene if none exists.
								if (lastScreenId == 27) {
									lastScreenId = -1;
									setScene(27);
									if (scene == null) {
										updateScene();
									}
									scene.setVolume(phase);
								} else {
									// From the main menu it returns without applying phase.
									setScene(2);
								}
							}
							break;
						case 6:
							if (isKeyTapped(4096) || isKeyTapped(512)) {
								textPage++;
								// textPage stays within 0 to pageCount.
								if (textPage >= pageCount + 1) {
									textPage = pageCount;
								}
							} else if (isKeyTapped(2048) || isKeyTapped(8)) {
								textPage--;
								if (textPage <= 0) {
									textPage = 0;
								}
							} else if (isKeyTapped(32768) || isKeyTapped(64) || isKeyTapped(262144)) {
								setScene(lastScreenId);
								pageLines = null;
								textPage = 0;
								controller.paused = false;
								System.gc();
							}
							break;
						case 8:
							// When the loader finishes, the map fades in except for stage 10 on
							// map 7; mapinit.scr runs either way.
							if (loadScriptDone) {
								loadScriptDone = false;
								setScene(3);
								loadPercent = 0;
								if (gameData.stats[1] != 10 || camera.mapId != 7) {
									setScene(3);
									effectForward = true;
									curtainHeight = 160;
									fadeFinished = false;
								}

								controller.runScript("/script/mapinit.scr");
							}
							if (!loadScriptDone) {
								controller.step();
							}
							break;
						case 9:
							animFrame++;
							if (animFrame > 10) {
								animFrame = 0;
							}
							if (isKeyTapped(524288)) {
								releaseHeroImages();
								leaveShop();
								clearTopBarImages();
								setScene(3);
								System.gc();
								break;
							}
							if (isKeyTapped(16384) || isKeyTapped(128)) {
								releaseHeroImages();
								leaveShop();
								openEquipMenu();
							} else if (isKeyTapped(8192) || isKeyTapped(32)) {
								releaseHeroImages();
								leaveShop();
								openSystemMenu();
							} else if (isKeyTapped(2)) {
								// Key 0 cycles the hero shown.
								cursorIndex++;
								if (cursorIndex >= listItems.length) {
									cursorIndex = 0;
								}
								formationSize = loadHero(cursorIndex);
							}
							break;
						case 10:
							updateText();
							break;

						case 11:
							// The title stays three seconds.
							if (System.currentTimeMillis()
									- textStartTime > 3000L) {
								controller.paused = false;
								setScene(lastScreenId);
							}
							break;
						case 12:
							updateShop();
							break;
						case 13:
							updateEquipMenu();
							break;
						case 14:
						case 15:
							updateShop();
							break;
						case 16:
							updateSkillList();
							break;

						case 17:
							// Strategy battle: once the animation has played 10 loops the result
							// is pending; resultKind then picks messages, and 4 closes the battle.
							if (finjureMode) {
								animFrame++;
								if (animFrame > 10) {
									animFrame = 0;
								}
								characterSprite.play(characterFrame, 10);
								if (characterSprite.isDone(characterFrame)) {
									characterFrame = 0;
									if (attackKeyCount <= 0) {
										if (FightScreen.resultKind == -2) {
											showMessage("金钱减少100", 1);
										}
									} else {
										if (FightScreen.resultKind == -2) {
											FightScreen.resultKind = -1;
										}
									}
									FightScreen.resultPending = true;
								}

								switch (FightScreen.resultKind) {
								case 0:
								case 1:
								case 2:
								case 3:
									showMessage(FightScreen.levelUpText, 1);
									break;
								case 4:
									characterSprite = null;
									FightScreen.resultLines = null;
									FightScreen.settleWidth = 0;
									FightScreen.settleHeight = 0;
									activeFrameSet = null;
									animFrame = 0;
									System.gc();
									if (attackKeyCount <= 0 && gameData.stats[0] < 100) {
										finjureMode = false;
										busy = false;
										showMessage("金钱不足，战略已关闭", 3);
									}
									finjureMode = false;
									setScene(3);
									break;
								default:
									break;
								}
								if (FightScreen.resultPending && (isKeyTapped(32768) || isKeyTapped(64))
										&& FightScreen.resultKind == -1) {
									FightScreen.showAutoLevelUp();
								}
							} else {
								if (assets != null) {
									assets.update();
									if (dialogActive) {
										stepScript();
									}
								}
							}
							break;
						case 18:
							// The picture rises one pixel per frame until its full height has
							// passed.
							scrollOffset--;
							if (scrollOffset <= -bgImage.getHeight()) {
								setScene(lastScreenId);
								controller.paused = false;
							}
							break;
						case 20:
							// Confirm opens currentText and quits; back just quits.
							if (isKeyTapped(262144)) {
								midlet.platformRequest(currentText);
								quitRequested = true;
							} else if (isKeyTapped(524288)) {
								quitRequested = true;
							}
							break;
						case 22:
							// Opening cutscene, after its fade has finished.
							if (!fadeFinished) {
								updateFade();
								break;
							}
							if (awaitingInput) {
								updateDialog();
								// Closing a dialog advances the step; steps without dialog are
								// driven by the sprite checks below.
								if (!awaitingInput) {
									switch (cutsceneStep) {
									case 3:
										cutsceneStep = 4;
										break;
									case 4:
										cutsceneStep = 5;
										showMessage("剑客默默转过身", 1);
										break;
									case 6:
										cutsceneStep = 7;
										break;
									case 7:
										cutsceneStep = 8;
										break;
									case 9:
										cutsceneStep = 10;
										break;
									default:
										break;
									}
								}
							} else {
								switch (cutsceneStep) {
								case 3:
									showDialog("黑衣人：国都亡了，留着有什么用，交出来吧！", true);
									break;
								case 4:
									showDialog("剑客：交什么？……", true);
									break;
								case 5:
									bannerFrame = 266;
									break;
								case 6:
									showDialog("剑客：既然国都亡了，你还想得到什么？", true);
									heroFrame = 275;
									heroX = 115;
									heroY = 170;
									break;
								case 7:
									showDialog("黑衣人：对于你已经结束了，对我来说却刚刚开始！！", true);
									heroFrame = 277;
									heroX = 80;
									heroY = 195;
									break;
								case 8:
									bannerFrame = 267;
									break;
								case 9:
									showDialog("\u9ed1\u8863\u4eba\uff1a\u600e\u4e48\u4e0d\u8eb2\uff0c\u653e\u5f03\u4e86\u5417\uff1f\uff01", true);
									bannerFrame = 268;
									break;
								case 10:
									bannerFrame = 269;
									activeFrameSet = bannerSprite.findFrame(bannerFrame);
									break;
								default:
									break;
								}
							}
							// The shake offsets cycle only from frame 21 of the activeFrameSet state
							// onward.
							if (activeFrameSet != null && activeFrameSet.frameIndex >= 21) {
								introShakeIndex++;
								if (introShakeIndex >= introShakeOffsets.length) {
									introShakeIndex = 0;
								}
							}
							// Scroll phase: the layer moves down 2 px per frame to 160, then the
							// background scrolls; at the end the layer moves on to 230.
							if (scrollActive) {
								if (scrollY >= endBackImage.getHeight() - 240) {
									scrollY = endBackImage.getHeight() - 240;
									bottomY++;
									if (bottomY >= 230) {
										bottomY = 230;
									}
								} else if (scrollY < endBackImage.getHeight() - 240) {
									bottomY += 2;
									if (bottomY >= 160) {
										bottomY = 160;
										if (scrollY % 3 == 0) {
											scrollY++;
										} else {
											scrollY += 2;
										}
									}
								}
							}
							if (cutsceneStep == 1 || cutsceneStep == 2) {
								// Caption typewriter: one character every three frames; lines push
								// the text up once the next would pass 48 px.
								lineTicks++;
								if (lineTicks % 3 == 0) {
									lineLengths[dialogIndex]++;
									if (lineLengths[dialogIndex] > lineChars[dialogIndex].length) {
										lineLengths[dialogIndex] = lineChars[dialogIndex].length;

										dialogIndex++;
										if ((dialogIndex + 1) * fontHeight >= 48) {
											textY -= fontHeight;
										}
										if (dialogIndex >= (lines.length)) {
											lineTicks = 0;
											dialogIndex = 0;
											lineLengths = null;
											lines = null;
											lineChars = null;
											if (cutsceneStep == 2) {
												// The 2 s sleep keeps the finished caption on
												// screen, since no frames run meanwhile.
												Thread.sleep(2000L);
												cutsceneStep = 3;
											} else {
												cutsceneStep = -1;
											}
										}
									}
								}
							} else if (cutsceneStep == -2) {
								// reveal the text step by step
								if (revealWidth < revealLimit) {
									// revealTick counts frames: the reveal widens
									// by 1 every 4 frames. The last item stays fully shown and
									// textDone is set.
									revealTick++;
									if (revealTick % 4 == 0) {
										revealWidth++;
									}
								} else if (revealWidth >= revealLimit) {
									revealWidth = 0;
									revealIndex++;
									if (revealIndex >= introLines.length) {
										revealIndex = introLines.length - 1;
										revealWidth = revealLimit;
										textDone = true;
									}
								}
							}
							openingSprite.play(300, 2);
							// The caption and the scroll start are tied to specific frames of the
							// activeFrameSet state. The scrollActive check keeps them from starting the
							// scroll phase twice.
							if (activeFrameSet.loops == 2 && activeFrameSet.frameIndex == 3) {
								if (!scrollActive) {
									wrapText("二十年前，黑木崖");

									cutsceneStep = 1;
								}
							} else if (activeFrameSet.loops == 1 && activeFrameSet.frameIndex == 13) {
								if (!scrollActive) {
									openingFrame = 302;
									scrollActive = true;

									cutsceneStep = -2;
								}
							}

							openingSprite.play(openingFrame, 1);
							leafSprite.play(leafFrame, 1);
							if (leafSprite.isDone(leafFrame)) {
								leafFrame = 0;
							}
							// Frame 302, then 303, then 0; after both, the second caption starts.
							if (openingFrame == 302) {
								if (openingSprite.isDone(openingFrame)) {
									openingFrame = 303;
									leafFrame = 301;
								}
							} else if (openingFrame == 303) {
								if (openingSprite.isDone(openingFrame)) {
									openingFrame = 0;
									wrapText("杀气沉沉的两个高手，彼此凝视对方许久，终于，黑衣人打破了沉默");

									cutsceneStep = 2;
								}
							}
							faceSprite.play(heroFrame, 1);
							if (faceSprite.isDone(heroFrame)) {
								heroFrame = 0;
							}
							// bannerFrame doubles as the scene's state: 266 waits for step 5, 267
							// ends at step 9, and 269 ends the opening.
							switch (bannerFrame) {
							case 265:
								bannerSprite.play(bannerFrame, -1);
								break;
							case 266:
								if (cutsceneStep == 5) {
									bannerSprite.play(bannerFrame, 1);
									if (bannerSprite.isDone(bannerFrame)) {
										bannerSprite.setFrameIndex(
												bannerFrame, 4);
										cutsceneStep = 6;
									}
								}
								break;
							case 267:
								bannerSprite.play(bannerFrame, 1);
								if (bannerSprite.isDone(bannerFrame)) {
									cutsceneStep = 9;
								}
								break;
							case 268:
								bannerSprite.play(bannerFrame, -1);
								break;
							case 269:
								bannerSprite.play(bannerFrame, 1);
								if (bannerSprite.isDone(bannerFrame)) {
									// Starts the new game's first map load through resetFade(3)
									// with the default arguments.
									pendingArgs = new int[] {
											2, 16, 0, 18, 28, 0 };
									releaseMusic();
									resetFade(3);
								}
								break;
							default:
								break;
							}
							break;

						case 23:
							// Any key closes the task list; on the map a compass flash marks the
							// hero for 60 frames.
							if (anyKeyHeld()) {
								pageLines = null;
								controller.paused = false;
								if (lastScreenId == 3) {
									compassImage = GraphicsUtil.loadImage("/other/compass.png");
									flashTimer = 60;
									showFlash = true;
								}
								setScene(lastScreenId);
							}
							break;
						case 25:
							// 第一个动画
							sceneOffsetX += 50;
							// Reaches 320 in 7 frames (300, then 350 clamped). yB then grows by 45
							// per frame to the height of girlImages[1], and counterA counts 13
							// frames before the next stage.
							if (sceneOffsetX >= 320) {
								sceneOffsetX = 320;
							}
							if (sceneOffsetX == 320) {
								frameIndex++;
								if (frameIndex >= 2) {
									frameIndex = 0;
								}
								sceneOffsetY += 50;
								if (sceneOffsetY >= 320) {
									sceneOffsetY = 320;
								}
							}
							if (sceneOffsetY == 320) {
								yB += 45;
								if (yB >= girlImages[1].getHeight()) {
									yB = girlImages[1].getHeight();
									counterA++;
									if (counterA > 12) {
										counterA = 13;
									}
								}
							}

							// 第二个动画
							if (counterA > 12) {
								yC += 50;
								if (yC >= 510) {
									yC = 510;
								}
							}

							if (yC == 510) {
								// 第三个动画
								xA += 50;
								if (xA >= 135) {
									xA = 135;
								}

								xC += 50;
								if (xC >= 115) {
									xC = 115;
								}

								xB += 50;
								if (xB >= 134) {
									xB = 134;
								}

							}
							// Once the figures settle, the logo clip grows 10 px per frame to 119,
							// and any key then goes to screen 26.
							if (xA == 135&&xC==115&&xB==134) {
								blinkTick2++;
								if(blinkTick2>0){
									clipHeight+=10;
									if(clipHeight>=119){
										clipHeight=119;
									}
								}
								if(clipHeight==119){
									if (anyKeyHeld()) {
										setScene(26);
										blinkTick2=0;
									}
								}
							}
							break;

						case 26:
							// With a save present, back skips straight to the main menu.
							if (canSkip) {
								blinkTick++;
								if (blinkTick >= 10) {
									blinkTick = 0;
								}
								if (isKeyTapped(524288)) {
									showMainMenu(false);
									skipIntro = true;
								}
							}
							sceneOffsetX++;
							// Each 30-step window grows one glyph: steps 0 to 29 raise
							// digitSteps[0] by 4, capped at 76.
							if (sceneOffsetX >= 0 && sceneOffsetX < 30) {
								digitSteps[0] += 4;
								if (digitSteps[0] > 76) {
									digitSteps[0] = 76;
								}
							} else if (sceneOffsetX >= 30 && sceneOffsetX < 60) {
								digitSteps[1] += 8;
								if (digitSteps[1] > 173) {
									digitSteps[1] = 173;
								}
							} else if (sceneOffsetX >= 60 && sceneOffsetX < 90) {
								digitSteps[2] += 8;
								if (digitSteps[2] > 173) {
									digitSteps[2] = 173;
								}
							} else if (sceneOffsetX >= 90 && sceneOffsetX < 120) {
								digitSteps[3] += 2;
								if (digitSteps[3] > 28) {
									digitSteps[3] = 28;
								}
							} else if (sceneOffsetX >= 120 && sceneOffsetX < 150) {
								digitSteps[4] += 5;
								if (digitSteps[4] > 109) {
									digitSteps[4] = 109;
								}
							} else if (sceneOffsetX >= 150 && sceneOffsetX < 180) {
								digitSteps[5] += 6;
								if (digitSteps[5] > 125) {
									digitSteps[5] = 125;
								}
							} else if (sceneOffsetX >= 180 && sceneOffsetX < 210) {
								digitSteps[6] += 7;
								if (digitSteps[6] > 140) {
									digitSteps[6] = 140;
								}
							} else if (sceneOffsetX >= 210 && sceneOffsetX < 240) {
								digitSteps[7] += 3;
								if (digitSteps[7] > 92) {
									digitSteps[7] = 92;
								}
							}
							if (sceneOffsetX >= 240) {
								sceneOffsetX = 240;
								canSkip = false;
								blinkTick++;
								if (blinkTick >= 10) {
									blinkTick = 0;
								}
							}
							if (sceneOffsetX >= 240 && !skipIntro && anyKeyHeld()) {
								showMainMenu(false);
								// skipIntro keeps showMainMenu from running on every later frame.
								skipIntro = true;
							}
							break;
						case 27:
							updateSystemMenu();
							break;
						case 28:
							updateBarracks();
							break;
						case 29:
							if (battleWon) {
								handleMenuKeys();
								break;
							}
							updateChestBoard();
							break;
						case 30:
							updateGoodsMenu();
							break;
						case 31:
							// Ending: leaves play, the pending dialog, then the banner rises with
							// the background, then the caption waits for confirm.
							leafSprite.play(leafFrame, 2);
							if (awaitingInput) {
								updateDialog();
								if (!awaitingInput && endingStage == 0) {
									endingStage = 1;
								}
								break;
							}
							if (leafSprite.isDone(leafFrame)) {
								leafFrame = 0;
								if (endingStage == 0) {
									showDialog("\u6155\u51dd\uff1a\u9f99\u54e5\u54e5\uff0c\u4f60\u7684\u8eab\u4f53\u597d\u4e86\u5417\uff0c\u51dd\u513f\u5728\u6b64\u4e3a\u4f60\u7948\u798f\uff0c\u613f\u6211\u7684\u4e08\u592b\u548c\u513f\u5b50\u5929\u5929\u5e73\u5b89\uff0c\u8ba9\u98ce\u5c06\u6211\u7684\u795d\u798f\u5e26\u5230\u4f60\u8eab\u8fb9\u5427\u2026\u2026",
											true);
									break;
								}
								if (endingStage == 1) {
									// The banner moves to 160, then the background scrolls 2 px
									// per frame; at the end the banner continues to 106.
									if (scrollY >= endBackImage.getHeight() - 240) {
										scrollY = endBackImage.getHeight() - 240;
										bottomY--;
										if (bottomY <= 106) {
											bottomY = 106;
										}
									} else if (scrollY < endBackImage.getHeight() - 240) {
										bottomY--;
										if (bottomY <= 160) {
											bottomY = 160;
											scrollY += 2;
										}
									}
									bannerSprite.play(bannerFrame, 1);
									if (bannerSprite.isDone(bannerFrame)) {
										bannerFrame = 0;
										endingStage = 2;
									}
									break;
								}
								// Drop the ending images before showMainMenu so the gc call can
								// reclaim them.
								if (endingStage == 2 && (isKeyTapped(32768) || isKeyTapped(64))) {
									endBackImage = null;
									bannerSprite = null;
									characterSprite = null;
									leafSprite = null;
									scrollY = 0;
									bottomY = 0;
									endingStage = 0;
									showMainMenu(false);
									System.gc();
								}
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// serviceRepaints waits for paint to finish before the frame is timed.
				repaint();
				serviceRepaints();

				long updateTime = System.currentTimeMillis() - currentTime;
				// Frames are padded to 50 ms; slow frames run back to back.
				if (updateTime < 50L) {
					long sleepTime = 50L - updateTime;
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
				}
			}
		}

		boolean exitFlag = this.exitPending;
		// Called from the game thread once the loop has ended.
		midlet.notifyDestroyed();
	}

	public abstract void updateScene();

    /**
     * Works in two halves. While a line is on screen it waits for the dialog to close and then
     * advances cutsceneStep; otherwise it shows the line for the current cutsceneStep. Battles 52 and
     * 6 have multi-step scripts, and any other battle has only step 0.
     */
    private void stepScript() {
        if (awaitingInput) {
            updateDialog();
            if (!awaitingInput) {
                if (assets.battleId == 52) {
                    switch (cutsceneStep) {
                        case 0:
                            cutsceneStep = 1;
                            break;
                        case 1:
                            cutsceneStep = 2;
                            break;
                        case 2:
                            // Battle 52 lesson: after the third line the formation changes, then
                            // the battle menu is forced to entry 4.
                            assets.setBattleArray(GameData.getPositionIdByName("初级虎阵"));
                            showMessage("阵法变更为虎阵", 3);
                            cutsceneStep = 3;
                            break;
                        case 3:
                            assets.menuCursor = 4;
                            assets.setTabPosition(assets.menuCursor);
                            assets.state = 0;
                            cutsceneStep = 4;
                            break;
                        // Closing step 5 resets the turn and ends the scripted dialog.
                        case 5:
                            assets.resetTurn();
                            dialogActive = false;
                            showMessage("亲自操作战斗", 3);
                            break;
                    }
                } else if (assets.battleId == 6) {
                    if (formationLevel <= 0) {
                        switch (cutsceneStep) {
                            case 0:
                                cutsceneStep = 1;
                                break;
                            case 1:
                                cutsceneStep = 2;
                                break;
                            case 2:
                                cutsceneStep = 3;
                                break;
                            case 3:
                                // Without a formation, step 3 opens the paid panel kind 7 and sets
                                // state 14; its back key runs enterBattle() to continue at step 4.
                                cutsceneStep = 8;
                                openMenu(7, 0);
                                assets.state = 14;
                                break;
                            case 4:
                                cutsceneStep = 5;
                                break;
                            case 5:
                                cutsceneStep = 6;
                                break;
                            case 6:
                                cutsceneStep = 8;
                                assets.resetTurn();
                                dialogActive = false;
                                break;
                            case 7:
                                assets.state = 10;
                                dialogActive = false;
                                break;
                        }
                    } else {
                        switch (cutsceneStep) {
                            case 0:
                                cutsceneStep = 1;
                                break;
                            case 1:
                                cutsceneStep = 2;
                                break;
                            case 2:
                                cutsceneStep = 8;
                                assets.resetTurn();
                                dialogActive = false;
                                break;
                        }
                    }
                } else if (cutsceneStep == 0) {
                    // Other battles: closing the single line sets state 10.
                    assets.state = 10;
                    dialogActive = false;
                }
            }
        } else {
            if (assets.battleId == 52) {
                switch (cutsceneStep) {
                    case 0:
                        showDialog(battleDialogLines[0], true);
                        break;
                    case 1:
                        showDialog(battleDialogLines[1], true);
                        break;
                    case 2:
                        showDialog(battleDialogLines[2], true);
                        break;
                    case 3:
                        showDialog(battleDialogLines[3], true);
                        break;
                    // Step 5 shows the fifth line, battleDialogLines[4]. Step 4 has no case in this
                    // battle.
                    case 5:
                        showDialog(battleDialogLines[4], true);
                        break;
                }
            } else if (assets.battleId == 6) {
                switch (cutsceneStep) {
                    case 0:
                        showDialog(battleDialogLines[0], true);
                        break;
                    case 1:
                        showDialog(battleDialogLines[1], true);
                        break;
                    case 2:
                        showDialog(battleDialogLines[2], true);
                        break;
                    case 3:
                        showDialog(battleDialogLines[3], true);
                        break;
                    case 4:
                        showDialog(battleDialogLines[4], true);
                        break;
                    case 5:
                        showDialog(battleDialogLines[5], true);
                        break;
                    case 6:
                        showDialog(battleDialogLines[6], true);
                        break;
                    case 7:
                        showDialog(battleDialogLines[7], true);
                        break;
                }
            } else if (cutsceneStep == 0) {
                showDialog(battleDialogLines[0], true);
            }
        }
    }

    private void enterBattle() {
        // Battle 6: the first call resumes at step 4 and marks dialogIndex; a later call jumps to
        // step 7. Other battles restart their one line at step 0 with state 11.
        if (assets.battleId == 6) {
            if (dialogIndex == 0) {
                dialogIndex = 1;
                cutsceneStep = 4;
            } else {
                dialogActive = true;
                assets.state = 11;
                cutsceneStep = 7;
            }
        } else {
            dialogActive = true;
            assets.state = 11;
            cutsceneStep = 0;
        }
    }

    public final void startEnding() {
        // Clears the world and caches before loading the ending assets.
        entities.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        hints.removeAllElements();
        CellSprite.imageCache.clear();
        Animation.cache.clear();
        Animation.frameTableCache.clear();
        camera.clearMap();
        System.gc();
        if (endBackImage == null) {
            endBackImage = GraphicsUtil.loadImage("/other/endback.png");
        }
        bannerSprite = new Animation("end.bin");
        bannerFrame = 298;
        characterSprite = new Animation("muning.bin");
        characterFrame = 9;
        leafSprite = new Animation("leaf.bin");
        leafFrame = 301;
        scrollY = 0;
        // The banner starts at y 248 on screen 31.
        bottomY = 248;
        endingStage = 0;
        releaseMusic();
        scene = new SoundPlayer("0");
        setScene(31);
        if (scene != null) {
            scene.play();
        }
    }

    private void resetFade(int mode) {
        // The mode argument is not read; fadeAction is always 3, so the fade ends in a map load.
        effectForward = false;
        curtainHeight = 0;
        fadeFinished = false;
        fadeAction = 3;
    }

    private final void updateFade() {
        // Forward removes bars 13 px per frame and starts music at the end; backward adds bars to
        // 160 and then runs fadeAction.
        if (effectForward) {
            if (curtainHeight <= 0) {
                fadeFinished = true;
                clearKeys();
                if (scene != null) {
                    scene.play();
                }
            } else {
                curtainHeight -= 13;
            }
        } else if (curtainHeight >= 160) {
            fadeFinished = true;
            clearKeys();
        } else {
            curtainHeight += 13;
        }
        if (fadeFinished && !effectForward) {
            if (fadeAction == 2) {
                showMainMenu(true);
            } else if (fadeAction == 3) {
                // With autoBattle set, loadGame skips the save and loads the map from pendingArgs.
                autoBattle = true;
                setScene(8);
                new GameLoader(this).start();
            }
        }
    }

    // Black bars closing in from the top and bottom edges.
    private void drawFadeBars(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, curtainHeight);
        graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
    }

    private void releaseImages() {
        // Frees the main menu images before a game starts; loadMenuImages reloads them on return.
        mainMenuBackImage = null;
        wordImage = null;
        leafImage = null;
        arrowImage = null;
        sideImages = null;
        barImages = null;
        releaseMusic();
        System.gc();
    }

    private void drawLayer(Graphics graphics, int layer) {
        // Layer numbers come from sortSprites. Nothing is drawn while redFlash is set.
        if (redFlash) {
            return;
        }
        for (int index = 0; index < items.size(); index++) {
            CellSprite sprite;
            if ((sprite = (CellSprite) items.elementAt(index)).layer == layer) {
                sprite.draw(graphics);
            }
        }
    }

    // Sorts depth-sorted actors by their Y and assigns each item the layer it is drawn in.
    private void sortSprites() {
        // Synchronized on entities while the vector is emptied and refilled.
        synchronized (entities) {
            if ((actorDrawLimit = entities.size()) == 0) {
                return;
            }
            for (int index = 0; index < actorDrawLimit; index++) {
                Walker actor;
                // onScreen decides which actors are depth sorted; the others keep their order.
                if ((actor = (Walker) entities.elementAt(index)).onScreen) {
                    frontSprites.addElement(actor);
                } else {
                    backSprites.addElement(actor);
                }
            }
            actorDrawLimit = frontSprites.size();
            orderedSprites = new Actor[actorDrawLimit];
            frontSprites.copyInto(orderedSprites);
            for (int index = 0; index < orderedSprites.length - 1; index++) {
                for (int next = index + 1; next < orderedSprites.length; next++) {
                    if (orderedSprites[index].y > orderedSprites[next].y) {
                        Actor swap = orderedSprites[index];
                        orderedSprites[index] = orderedSprites[next];
                        orderedSprites[next] = swap;
                    }
                }
            }
            entities.removeAllElements();
            for (int index = 0; index < orderedSprites.length; index++) {
                // Each item ends with the number of sorted actors above it: actors at y 100 and
                // 200 give an item at y 150 layer 1, drawn after the first actor and before the
                // second.
                int rank = orderedSprites[index].y;
                int next = index + 1;
                GameCanvas self = this;
                for (int k = 0; k < self.items.size(); k++) {
                    CellSprite sprite;
                    if ((sprite = (CellSprite) self.items.elementAt(k)).y > rank) {
                        sprite.layer = next;
                    } else if (next == 1) {
                        sprite.layer = next - 1;
                    }
                }
                entities.addElement(orderedSprites[index]);
            }
            // Off-screen actors follow the sorted ones, unsorted.
            for (int index = 0; index < backSprites.size(); index++) {
                entities.addElement(backSprites.elementAt(index));
            }
            frontSprites.removeAllElements();
            backSprites.removeAllElements();
            orderedSprites = null;
            return;
        }
    }

    private int loadHero(int heroIndex) {
        heroStats = new int[cachedIds.length];
        Role hero = (Role) gameData.characters.elementAt(heroIndex);
        for (int i = 0; i < cachedIds.length; i++) {
            // Each cachedIds entry names a stat through Role.statNames, whose slot index is then
            // looked up.
            int slot = Role.indexOfStatName(Role.statNames[cachedIds[i]]);
            heroStats[i] = hero.currentStats[slot];
        }
        backgroundImage = null;
        switch (hero.roleId) {
            case 1:
                backgroundImage = GraphicsUtil.loadImage("/npc/hero1.png");
                break;
            case 2:
                backgroundImage = GraphicsUtil.loadImage("/npc/lingyun.png");
                break;
            case 3:
                backgroundImage = GraphicsUtil.loadImage("/npc/muning.png");
                break;
            case 4:
                backgroundImage = GraphicsUtil.loadImage("/npc/qinger.png");
                break;
        }
        // Returns roleId, which callers keep as formationSize.
        return hero.roleId;
    }

    public final void loadHeroMenu() {
        animFrame = 0;
        loadBars();
        if (stateImages == null) {
            stateImages = new Image[4];
            for (int i = 0; i < stateImages.length; i++) {
                stateImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/state").append(i).append(".png").toString());
            }
        }
        if (numImages == null) {
            numImages = new Image[2];
            for (int i = 0; i < numImages.length; i++) {
                numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
            }
        }
        listItems = new String[gameData.characters.size()];
        for (int i = 0; i < listItems.length; i++) {
            listItems[i] = ((Role) gameData.characters.elementAt(i)).roleName;
        }
        // Seven stats: index 11 first, shown only for role 1, then 0, 1, 3, 5, 7 and 8 for the six
        // rows.
        int[] ids = new int[7];
        ids[0] = 11;
        ids[2] = 1;
        ids[3] = 3;
        ids[4] = 5;
        ids[5] = 7;
        ids[6] = 8;
        cachedIds = ids;
        // currentScreen 3 always opens on the first hero; otherwise the last cursor position is kept.
        if (currentScreen == 3) {
            cursorIndex = 0;
        }
        formationSize = loadHero(cursorIndex);
        setScene(9);
    }

    private void drawHeroMenu(Graphics graphics) {
        graphics.drawImage(stateImages[0], 32, 82, 0);
        graphics.drawImage(stateImages[1], 32, 112, 0);
        graphics.drawImage(stateImages[2], 105, 112, 0);
        graphics.drawImage(stateImages[3], 32, 217, 0);
        switch (formationSize) {
            case 1:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 18, 0, 64, 100, 0);
                // Only role 1 shows the title and heroStats[0].
                GraphicsUtil.drawOutlinedString(graphics, GameData.titleNames[gameData.stats[3] - 1], 85, 89, 0, 0, 16098127);
                drawNumber(graphics, heroStats[0], 194, 94, 0);
                break;
            case 2:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 4, 0, 64, 100, 0);
                break;
            case 3:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 9, 0, 64, 100, 0);
                break;
            case 4:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 15, 0, 64, 100, 0);
                break;
        }
        graphics.setFont(font);
        for (int i = 0; i < 6; i++) {
            // Six rows 17 px apart from heroStats[1] to [6].
            drawNumber(graphics, heroStats[i + 1], 186, 118 + i * 17, 1);
        }
        drawNumber(graphics, gameData.stats[2], 95, 230, 0);
        drawNumber(graphics, gameData.stats[0], 188, 230, 0);
        // animFrame % 4 > 2 holds only at 3, so the hint shows one frame in four. Anchor 17 is
        // HCENTER|TOP, with flashPhase text on white.
        if (animFrame % 4 > 2) {
            GraphicsUtil.drawOutlinedString(graphics, "按0键切换角色", 120, 247, 17, 16711680, 16777215);
        }
    }

    private void releaseHeroImages() {
        stateImages = null;
        numImages = null;
    }

    public final void showText(String text, int screenId, int mode, String imageName) {
        lastScreenId = screenId;
        this.textMode = mode;
        // Mode 0 types centred text, mode 1 shows an animation between fades, and mode 2 scrolls
        // vertical text columns over an animation.
        switch (this.textMode) {
            case 0: {
                pageLines = GraphicsUtil.wrapText(font, text, 210);
                textOffset = 0;
                textEnd = text.length();
                int height;
                if ((height = pageLines.length * fontHeight) <= 320) {
                    textBase = (320 - height) / 2;
                } else {
                    textBase = 0;
                }
                charsPerLine = 210 / charWidth;
                textAnim = null;
                break;
            }
            case 1: {
                pageLines = null;
                textAnim = new Animation(imageName);
                effectForward = true;
                curtainHeight = 160;
                fadeFinished = false;
                break;
            }
            case 2: {
                pageLines = GraphicsUtil.wrapText(font, text, 240);
                textAnim = new Animation(imageName);
                int height;
                // Mode 2 lays lines as columns one glyph wide, so lines times charWidth is the
                // block width.
                if ((height = pageLines.length * charWidth) <= 240) {
                    textBase = 240 - (240 - height) / 2 - charWidth;
                    textOffset = textBase + charWidth;
                    textEnd = 0;
                    effectForward = true;
                    curtainHeight = 160;
                    fadeFinished = false;
                    break;
                }
                textBase = 240 - charWidth;
                textOffset = 240;
                textEnd = 240 - height;
                effectForward = true;
                curtainHeight = 160;
                fadeFinished = false;
                break;
            }
        }
        setScene(10);
    }

    private void drawText(Graphics graphics) {
        clearScreen(0, graphics);
        switch (textMode) {
            case 0:
                graphics.setClip(0, 0, 240, 320);
                for (int line = 0; line < pageLines.length; line++) {
                    // textOffset characters are visible: full lines before it, part of the current
                    // one, nothing after.
                    int visibleLines = textOffset / charsPerLine;
                    int clipWidth;
                    if (line < visibleLines) {
                        clipWidth = 240;
                    } else if (line == visibleLines) {
                        clipWidth = textOffset % charsPerLine * charWidth;
                    } else {
                        clipWidth = 0;
                    }
                    graphics.setClip(15, textBase + line * fontHeight, clipWidth, fontHeight);
                    GraphicsUtil.drawOutlinedString(graphics, pageLines[line], 15, textBase + line * fontHeight, 0, 0, 16777215);
                }
                return;
            case 1:
                graphics.setClip(0, 40, 240, 240);
                if (textAnim != null) {
                    textAnim.draw(153, graphics, 120, 160);
                }
                if (!fadeFinished) {
                    drawFadeBars(graphics);
                    return;
                }
                break;
            case 2:
                graphics.setClip(0, 40, 240, 240);
                if (textAnim != null) {
                    textAnim.draw(152, graphics, 120, 160);
                }
                // Vertical text, one character per row, columns running right to left.
                if (textEnd >= 0) {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < pageLines.length; line++) {
                        for (int col = 0; col < pageLines[line].length(); col++) {
                            GraphicsUtil.drawOutlinedString(graphics, pageLines[line].substring(col, col + 1), textBase - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                } else if (textOffset >= 0) {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < pageLines.length; line++) {
                        for (int col = 0; col < pageLines[line].length(); col++) {
                            GraphicsUtil.drawOutlinedString(graphics, pageLines[line].substring(col, col + 1), textBase - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                } else {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < pageLines.length; line++) {
                        for (int col = 0; col < pageLines[line].length(); col++) {
                            GraphicsUtil.drawOutlinedString(graphics, pageLines[line].substring(col, col + 1), textBase + textOffset - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                }
                if (!fadeFinished) {
                    drawFadeBars(graphics);
                }
                break;
        }
    }

    private void updateText() {
        switch (textMode) {
            case 0:
                // One character per frame; when the next line would pass the bottom, the block
                // moves up a line.
                if (textOffset < textEnd) {
                    textOffset++;
                    if (((textOffset - 1) / charsPerLine + 1) * fontHeight + textBase > 320) {
                        textBase -= fontHeight;
                        return;
                    }
                    break;
                }
                if (anyKeyHeld()) {
                    clearKeys();
                    setScene(lastScreenId);
                    controller.paused = false;
                    textAnim = null;
                    System.gc();
                    return;
                }
                break;
            case 1:
                textAnim.play(153, -1);
                if (!fadeFinished) {
                    if (effectForward) {
                        if (curtainHeight <= 0) {
                            fadeFinished = true;
                            clearKeys();
                            return;
                        }
                        curtainHeight -= 13;
                        return;
                    }
                    if (curtainHeight >= 160) {
                        fadeFinished = true;
                        clearKeys();
                        setScene(lastScreenId);
                        controller.paused = false;
                        textAnim = null;
                        System.gc();
                        return;
                    }
                    curtainHeight += 13;
                    return;
                }
                if (anyKeyHeld()) {
                    clearKeys();
                    effectForward = false;
                    curtainHeight = 0;
                    fadeFinished = false;
                    return;
                }
                break;
            case 2:
                textAnim.play(152, -1);
                if (!fadeFinished) {
                    if (effectForward) {
                        if (curtainHeight <= 0) {
                            fadeFinished = true;
                            clearKeys();
                            return;
                        }
                        curtainHeight -= 13;
                        return;
                    }
                    if (curtainHeight >= 160) {
                        fadeFinished = true;
                        clearKeys();
                        setScene(lastScreenId);
                        controller.paused = false;
                        textAnim = null;
                        System.gc();
                        return;
                    }
                    curtainHeight += 13;
                    return;
                }
                // Mode 2 slides textOffset left one pixel per frame to textEnd, then fades out.
                if (textOffset-- <= textEnd) {
                    effectForward = false;
                    curtainHeight = 0;
                    fadeFinished = false;
                }
                break;
        }
    }

    public abstract void drawOverlay(Graphics graphics);

    public final void showTitle(String text, int screenId) {
        lastScreenId = screenId;
        pageLines = GraphicsUtil.wrapText(font, text, 210);
        // Centred vertically: 3 lines of 16 px start at y 136.
        textOffset = 320 - pageLines.length * fontHeight >> 1;
        textStartTime = System.currentTimeMillis();
        setScene(11);
    }

    private void drawTitle(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);
        for (int line = 0; line < pageLines.length; line++) {
            // Anchor 65 is HCENTER|BASELINE.
            graphics.drawString(pageLines[line], 120, textOffset + line * fontHeight, 65);
        }
    }

    public final synchronized void switchMap(int mapId, int cameraTileX, int cameraTileY, int heroTileX, int heroTileY, int heroFacing) {
        // Tile coordinates are stored as pixels (tile * tileSize). pendingArgs holds mapId,
        // cameraTileX, cameraTileY, then the hero's tile position and direction.
        pendingArgs = new int[]{mapId, cameraTileX * camera.tileSize, cameraTileY * camera.tileSize, heroTileX, heroTileY, heroFacing};
        // Fades out first; the loader reads pendingArgs when the fade ends.
        releaseMusic();
        resetFade(3);
    }

    public final void placeSprite(String name, int x, int y, int state) {
        // Tiles off the map and unknown names are ignored; only the first NPC with that id moves.
        if (x >= 0 && y >= 0 && x < camera.tileCols && y < camera.tileRows) {
            int faceId;
            if ((faceId = Npc.findIndex(name)) >= 0 && faceId < Npc.npcNames.length) {
                int pos = 0;
                while (pos < entities.size()) {
                    Npc sprite;
                    if (!(entities.elementAt(pos) instanceof Npc) || (sprite = (Npc) entities.elementAt(pos)).id != faceId) {
                        pos++;
                        continue;
                    }
                    // Only sprites of type 0 block tiles. Their old cells are released
                    // before the move and the new ones blocked after it, so the saved values
                    // belong to each position.
                    if (sprite.type == 0) {
                        markSpriteTiles(false, sprite);
                    }
                    sprite.placeAt(x, y, state);
                    if (sprite.type == 0) {
                        markSpriteTiles(true, sprite);
                        return;
                    }
                    break;
                }
            }
        }
    }

    public final void setSpriteText(String name, String text) {
        int faceId;
        if ((faceId = Npc.findIndex(name)) >= 0 && faceId < Npc.npcNames.length) {
            for (int i = 0; i < entities.size(); i++) {
                Npc sprite;
                if (entities.elementAt(i) instanceof Npc && (sprite = (Npc) entities.elementAt(i)).id == faceId) {
                    // Frees its tiles and gives it a route with state 1; the tiles stay free while
                    // it moves.
                    markSpriteTiles(false, sprite);
                    sprite.route = text;
                    sprite.state = 1;
                    return;
                }
            }
        }
    }

    public static void setSpritePosition(String name, int x, int y) {
        // Same bounds and lookup as placeSprite, but the NPC walks there through startMove.
        if (x >= 0 && y >= 0 && x < camera.tileCols && y < camera.tileRows) {
            int faceId;
            if ((faceId = Npc.findIndex(name)) >= 0 && faceId < Npc.npcNames.length) {
                for (int index = 0; index < entities.size(); index++) {
                    Npc sprite;
                    if (entities.elementAt(index) instanceof Npc && (sprite = (Npc) entities.elementAt(index)).id == faceId) {
                        sprite.startMove(x, y);
                        return;
                    }
                }
            }
        }
    }

    public final void removeSprite(String name) {
        int faceId;
        if ((faceId = Npc.findIndex(name)) >= 0 && faceId < Npc.npcNames.length) {
            for (int index = 0; index < entities.size(); index++) {
                Npc sprite;
                if (entities.elementAt(index) instanceof Npc && (sprite = (Npc) entities.elementAt(index)).id == faceId) {
                    markSpriteTiles(false, sprite);
                    Npc removed = sprite;
                    entities.removeElement(removed);
                    // actorIndex steps back so the update loop in run does not skip the next
                    // entity.
                    actorIndex--;
                    removed.sprite = null;
                    return;
                }
            }
        }
    }

    // Marks the grid cells under the sprite as blocked (saving their old values), or restores them.
    public static void markSpriteTiles(boolean occupy, Npc sprite) {
        for (int index = 0; index < sprite.buffer.length; index++) {
            // buffer holds one value per fine cell covered: tileRatio x tileRatio cells per tile,
            // row by row.
            int row = sprite.getTileY() * camera.tileRatio + index / camera.tileRatio;
            int col;
            // Stops at the first cell off the grid, leaving later cells untouched.
            if ((col = sprite.getTileX() * camera.tileRatio + index % camera.tileRatio) < 0 || col >= camera.flagCols || row < 0 || row >= camera.flagRows) {
                return;
            }
            if (occupy) {
                sprite.buffer[index] = camera.tileFlags[row][col];
                camera.tileFlags[row][col] = 1;
            } else {
                camera.tileFlags[row][col] = sprite.buffer[index];
            }
        }
    }

	/**
	 * Without placeFollowers, NPCs in state 3 fall back to state 0 with empty text and value 0.
	 * Other states are left as they are.
	 */
	public static void setFollowers(boolean placeFollowers) {
		if (placeFollowers) {
			gameData.refreshHeroes();
		} else {
			for (int i = 0; i < entities.size(); ++i) {
				if (entities.elementAt(i) instanceof Npc) {
					Npc npc;
					if ((npc = (Npc)entities.elementAt(i)).type == 3) {
						npc.type = 0;
						npc.route = "";
						npc.state = 0;
					}
				}
			}
		}

	}

	/**
	 * Unlike showEmote, this updates every NPC that shares the id, not just the first.
	 */
	public static void setActionByName(String name, int action)
	{
		int index;
		if ((index = Npc.findIndex(name)) >= 0 && index < Npc.npcNames.length)
		{
			for(int i = 0; i < entities.size(); i++)
			{
				Npc actor;
				if(entities.elementAt(i) instanceof Npc && (actor = (Npc)entities.elementAt(i)).id == index)
				{
					actor.state = action;

				}
			}

		}
	}

	public final void showEmote(String npcName, int type)
	{
		if (npcName.equals("龙扬"))
		{
			// heroFrame selects the emote animation 275 + type for either target.
			this.heroFrame = 275 + type;
			gameData.startEmote();
			// checkScripts plays the emote once, then gives the state back and releases the script
			animating = true;
			return;
		}
		int index;
		if ((index = Npc.findIndex(npcName)) >= 0 && index < Npc.npcNames.length)
		{
			for(int i = 0; i < entities.size(); i++)
			{
				Npc npc;
				if (entities.elementAt(i) instanceof Npc && (npc = (Npc)entities.elementAt(i)).id == index) {
					this.heroFrame = 275 + type;
					// The NPC's state is parked in savedState and replaced by 7 until checkScripts
					// restores it.
					npc.savedState = npc.state;
					npc.state = 7;
					animating = true;
					return;
				}
			}

		}
	}

	/**
	 * Only NPCs in state 3 are affected. Params 0 to 3 shift them by half of stepLength, so a step
	 * of 8 moves them 4 pixels. Param 9 swaps the frame set and keeps value 1 by skipping the
	 * reset below. Any other param only resets value.
	 */
	public static void nudgeEntities(int param) {
		for (int i = 0; i < entities.size(); i++) {
			Npc npc;
			if (entities.elementAt(i) instanceof Npc && (npc = (Npc)entities.elementAt(i)).type == 3) {
				switch (param) {
				case 0:
					npc.y -= gameData.stepLength / 2;
					break;
				case 1:
					npc.y += gameData.stepLength / 2;
					break;
				case 2:
					npc.x -= gameData.stepLength / 2;
					break;
				case 3:
					npc.x += gameData.stepLength / 2;
					break;
				case 9:
					npc.shape = gameData.shape;
					npc.state = 1;
					continue;
				}

				npc.state = 0;
			}
		}

	}

	public final void addEntity(String name, int x, int y, int typeCode, String type)
	{
		// Tiles off the map add nothing.
		if (x < 0 || y < 0 || x >= camera.tileCols || y >= camera.tileRows) return;

		int dir;
		// The tens give the face id and the units give the direction. For example, 24 gives face 2
		// and direction 4, and that pair also sets controller.paused.
		int faceId = typeCode / 10;
		dir = typeCode % 10;
		Npc newNpc = Npc.create(name, x, y, dir, type, faceId);

		// Types shorter than two characters block their tiles.
		if (type.length() < 2) {
			markSpriteTiles(true, newNpc);
		}
		entities.addElement(newNpc);

		// Adding the entity named 老板娘被杀 removes 老板娘.
		if (name.equals("老板娘被杀")) {
			removeSprite("老板娘");
		}
		if (faceId == 2 && dir == 4)
		{
			controller.paused = true;
		}
	}

	public static void addEntityDirect(String name, int x, int y, int dir, String type)
	{
		// Unlike addEntity, no bounds check and no tile blocking.
		Npc npc = Npc.createWithRoute(name, x, y, dir, type);
		entities.addElement(npc);
	}


	public static void placeHero(int tileX, int tileY, int dir) {
		gameData.placeAt(tileX, tileY, dir);
	}

	private static int countObstacles(int x)
	{
		// Counts the Walker2 entities; x is not read.
		int i = 0;
		for (int j = 0; j < entities.size(); j++)
		{
			if (entities.elementAt(j) instanceof Walker2)
			{
				entities.elementAt(j);

				i++;
			}
		}
		return i;
	}

	public final void drawFrame(Graphics g, int i, int j, int k, int l, int style)
	{
		// A frame of lines and 9 px corner images, style 0 brown, any other blue-green, filled
		// from 4 px in.
		g.setClip(0, 0, 240, 320);
		if (style == 0)
			g.setColor(0x5a2003);
		else
			g.setColor(0x4550);
		g.drawLine(i + 9, j, (i + k) - 9, j);
		g.drawLine(i, j + 9, i, (j + l) - 9);
		g.drawLine(i + k - 1, j + 9, i + k - 1, (j + l) - 9);
		g.drawLine(i + 9, (j + l) - 1, (i + k) - 9, (j + l) - 1);
		if (style == 0)
			g.setColor(0xe6c168);
		else
			g.setColor(0xea8624);
		g.drawRect(i + 9, j + 1, k - 18, 1);
		g.drawRect(i + 1, j + 9, 1, l - 18);
		g.drawRect((i + k) - 3, j + 9, 1, l - 18);
		g.drawRect(i + 9, (j + l) - 3, k - 18, 1);
		if (style == 0)
			g.setColor(0x5a2003);
		else
			g.setColor(0x4550);
		g.drawLine(i + 9, j + 3, (i + k) - 9, j + 3);
		g.drawLine(i + 3, j + 9, i + 3, (j + l) - 9);
		g.drawLine((i + k) - 4, j + 9, (i + k) - 4, (j + l) - 9);
		g.drawLine(i + 9, (j + l) - 4, (i + k) - 9, (j + l) - 4);
		if (style == 0)
			g.setColor(0xe9a523);
		else
			g.setColor(0x98595);
		g.fillRect(i + 4, j + 4, k - 8, l - 8);
		if (style == 0)
		{
			// All four corners come from one 9 px image with transform codes 0, 5, 1 and 7.
			GraphicsUtil.drawRegion(g, cornerImage, i, j, 0, 0, 9, 9, 0);
			GraphicsUtil.drawRegion(g, cornerImage, (i + k) - 9, j, 0, 0, 9, 9, 5);
			GraphicsUtil.drawRegion(g, cornerImage, i, (j + l) - 9, 0, 0, 9, 9, 1);
			GraphicsUtil.drawRegion(g, cornerImage, (i + k) - 9, (j + l) - 9, 0, 0, 9, 9, 7);
		}
		else
		{
			GraphicsUtil.drawRegion(g, cornerImageAlt, i, j, 0, 0, 9, 9, 0);
			GraphicsUtil.drawRegion(g, cornerImageAlt, (i + k) - 9, j, 0, 0, 9, 9, 5);
			GraphicsUtil.drawRegion(g, cornerImageAlt, i, (j + l) - 9, 0, 0, 9, 9, 1);
			GraphicsUtil.drawRegion(g, cornerImageAlt, (i + k) - 9, (j + l) - 9, 0, 0, 9, 9, 7);
		}
		g.setClip(0, 0, 240, 320);
	}

	private void focusEntity(String name)
	{
		int index;
		if ((index = Npc.findIndex(name)) >= 0 && index < Npc.npcNames.length) {
			for(int i = 0; i < entities.size(); i++) {
				Actor item;
				if (entities.elementAt(i) instanceof Npc && (item = (Npc)entities.elementAt(i)).id == index) {
					// Screen position of the NPC, so the animation starts where it stands.
					this.scriptAnimX = item.x - camera.cameraX;
					this.scriptAnimY = item.y - camera.cameraY;
					return;
				}
			}
		}
	}

	/**
	 * Types 101 and 102 also set redFlash. Type 104 uses a fixed position, sets scriptAnimLoops to -1 and
	 * adds a 20-tick delay. Unknown types centre the dialog on the 240x320 screen.
	 */
	public final void playScriptAnim(int type, int loops, int animId, String content) {
		this.scriptAnim = new Animation(content);
		this.scriptAnimType = type;
		this.scriptAnimId = animId;
		this.scriptAnimLoops = loops;
		this.scriptAnimPlaying = true;
		switch (type) {
		case 100:
			this.focusEntity("灵云");
			break;
		case 101:
			this.focusEntity("教主");
			this.redFlash = true;
			break;
		case 102:
			this.focusEntity("老乞丐");
			this.redFlash = true;
			break;
		case 103:
			this.focusEntity("门");
			break;
		case 104:
			this.scriptAnimX = 275;
			this.scriptAnimY = 160;
			this.scriptAnimLoops = -1;
			this.scriptAnimHold = 20;
			break;
		case 105:
			this.focusEntity("老乞丐");
			this.scriptAnimSteps = 4;
			break;
		default:
			this.scriptAnimX = 120;
			this.scriptAnimY = 160;
		}

	}

	public final void startMove(int eventX, int eventY, int actionType) {
		this.moveRequested = true;
		// actionType 0 remembers the camera and pans to a tile, 1 pans without remembering, 2
		// returns to the remembered spot and ends without the wait.
		this.moveMode = -1;
		switch(actionType) {
		case 0:
			this.savedX = camera.cameraX;
			this.savedY = camera.cameraY;
			this.targetX = eventX * camera.tileSize;
			this.targetY = eventY * camera.tileSize;
			break;
		case 1:
			this.targetX = eventX * camera.tileSize;
			this.targetY = eventY * camera.tileSize;
			break;
		case 2:
			this.moveMode = -2;
			this.targetX = this.savedX;
			this.targetY = this.savedY;
		}

		// Targets are clamped 4 px inside the map; a map no larger than the screen keeps the
		// camera still on that axis.
		if (this.targetX < 4) {
			this.targetX = 4;
		}

		if (this.targetY < 4) {
			this.targetY = 4;
		}

		if (camera.mapPixelWidth > 240) {
			if (this.targetX > camera.mapPixelWidth - 240 - 4) {
				this.targetX = camera.mapPixelWidth - 240 - 4;
			}
		} else {
			this.targetX = camera.cameraX;
			this.stepX = 0;
		}

		if (camera.mapPixelHeight > 320) {
			if (this.targetY > camera.mapPixelHeight - camera.viewHeight - 4) {
				this.targetY = camera.mapPixelHeight - camera.viewHeight - 4;
			}
		} else {
			this.targetY = camera.cameraY;
			this.stepY = 0;
		}

		// 4 px per frame; run stops each axis once it reaches or passes its target, so a target
		// off the 4 px grid can be passed by up to 3 px.
		if (this.targetX > camera.cameraX) {
			this.stepX = 4;
		} else if (this.targetX < camera.cameraX) {
			this.stepX = -4;
		} else {
			this.stepX = 0;
		}

		if (this.targetY > camera.cameraY) {
			this.stepY = 4;
		} else if (this.targetY < camera.cameraY) {
			this.stepY = -4;
		} else {
			this.stepY = 0;
		}

	}

	/**
	 * Exactly the matching NPCs end up visible, and the hero is hidden. When none match, the hero
	 * is shown instead.
	 */
	public static void showOnlyEntity(String name)
	{
		boolean done = false;
		for(int i = 0; i < entities.size(); i++)
		{
			if(entities.elementAt(i) instanceof Npc)
			{
				Npc actor;
				if((actor = (Npc)entities.elementAt(i)).id == Npc.findIndex(name))
				{
					gameData.cameraTarget = false;
					actor.cameraTarget = true;
					done = true;
				}
				else
				{
					actor.cameraTarget = false;
				}
			}
		}

		if (!done)
		{
			gameData.cameraTarget = true;
		}
	}

	private void checkScripts()
	{
		// While finished is set, the script waits until no type 0 NPC is still walking in state 1.
		if(finished)
		{
			boolean allReady = true;
			for(int i = 0; i < entities.size(); i++)
			{
				if(entities.elementAt(i) instanceof Npc)
				{
					Npc npc = (Npc)entities.elementAt(i);
					if(npc.type == 0 && npc.state == 1)
					{
						allReady = false;
						break;
					}
				}
			}
			if(allReady)
			{
				finished = false;
				controller.paused = false;
			}
		}

		// Emote playback from showEmote: when the face animation finishes it rewinds, the hero's
		// state is restored and the script released.
		if(animating)
		{
			faceSprite.play(heroFrame, 1);
			if(faceSprite.isDone(heroFrame))
			{
				faceSprite.setFrameIndex(heroFrame, 0);
				if (gameData.state == 4)
				{
					gameData.state = gameData.prevState;
				}
				// This undoes showEmote by giving back each NPC's value that was parked in
				// savedValue while it held 7.
				for(int i = 0; i < entities.size(); i++)
				{
					Npc npc;
					if(entities.elementAt(i) instanceof Npc && (npc = (Npc)entities.elementAt(i)).type == 0 && npc.state == 7)
					{
						npc.state = npc.savedState;
					}
				}

				animating = false;
				controller.paused = false;
			}
		}

		// 事件触发检查
		switch(camera.mapId)
		{
		// Each trigger runs once: an NPC flag moves to its next value, or stats[1] advances, so
		// the condition fails next frame.
		case 2:
			if(gameData.stats[1] == 0 && Npc.flags[Npc.findIndex("农民被打")] == 0)
			{
				controller.runScript("/script/mandead.scr");
				Npc.flags[Npc.findIndex("农民被打")] = 1;
			}
			else if(gameData.stats[1] == 2 && Npc.flags[Npc.findIndex("老板娘")] == 0)
			{
				controller.runScript("/script/landlady.scr");
				Npc.flags[Npc.findIndex("老板娘")] = 1;
			}
			else if(gameData.stats[1] == 4 && Npc.flags[Npc.findIndex("老板娘")] == 2)
			{
				controller.runScript("/script/landlady.scr");
				Npc.flags[Npc.findIndex("老板娘")] = 3;
			}
			break;
		case 3:
			if(gameData.stats[1] == 3 && Npc.flags[Npc.findIndex("少妇")] == 0)
			{
				controller.runScript("/script/queen.scr");
				Npc.flags[Npc.findIndex("少妇")] = 1;
			}
			break;
		case 5:
			if(gameData.stats[1] == 6 && Npc.flags[Npc.findIndex("三王子")] == 0)
			{
				controller.runScript("/script/wangziC.scr");
				Npc.flags[Npc.findIndex("三王子")] = 1;
			}
			else if(gameData.stats[1] == 6 && Npc.flags[Npc.findIndex("三王子")] == 2 && gameData.getTileX() < 10 && gameData.getTileY() < 10)
			{
				// The second trigger needs flag value 2 and the hero within tiles below 10 on both
				// axes.
				controller.runScript("/script/wangziC.scr");
				Npc.flags[Npc.findIndex("三王子")] = 3;
			}
			else if(gameData.stats[1] == 7)
			{
				controller.runScript("/script/rain.scr");
				gameData.stats[1] = 8;
				updateHints();
			}
			break;
		case 7:
			if(gameData.stats[1] == 9 && Npc.flags[Npc.findIndex("老乞丐")] == 0)
			{
				controller.runScript("/script/qigaiDown.scr");
				Npc.flags[Npc.findIndex("老乞丐")] = 1;
			}
			else if(gameData.stats[1] == 11)
			{
				controller.runScript("/script/waken.scr");
				gameData.stats[1] = 12;
				updateHints();
			}
			break;
		case 9:
			if(gameData.stats[1] == 19 && Npc.flags[Npc.findIndex("老板")] == 1)
			{
				controller.runScript("/script/rest.scr");
				Npc.flags[Npc.findIndex("老板")] = 2;
			}
			break;
		case 13:
			if(gameData.stats[1] == 21 && Npc.flags[Npc.findIndex("慕凝")] == 2)
			{
				controller.runScript("/script/muning.scr");
				Npc.flags[Npc.findIndex("慕凝")] = 3;
			}
			break;
		case 15:
			if(gameData.stats[1] == 26 && gameData.getTileX() < 12 && gameData.getTileY() == 8 && Npc.flags[Npc.findIndex("大王子")] == 0)
			{
				controller.runScript("/script/wangziA.scr");
				Npc.flags[Npc.findIndex("大王子")] = 1;
			}
			break;
		case 16:
			if(gameData.stats[1] == 27)
			{
				controller.runScript("/script/injure.scr");
				gameData.stats[1] = 28;
				updateHints();
			}
			break;
		case 18:
			if(gameData.stats[1] == 29)
			{
				controller.runScript("/script/event29.scr");
				gameData.stats[1] = 30;
				updateHints();
			}
			break;
		case 19:
			if(gameData.stats[1] == 30 && Npc.flags[Npc.findIndex("晴儿")] == 1)
			{
				controller.runScript("/script/qinger.scr");
				Npc.flags[Npc.findIndex("晴儿")] = 2;
			}
			else if(gameData.stats[1] == 32)
			{
				controller.runScript("/script/event32.scr");
				gameData.stats[1] = 33;
				updateHints();
			}
			break;
		case 20:
			if(gameData.stats[1] == 31)
			{
				controller.runScript("/script/cure.scr");
				gameData.stats[1] = 32;
				updateHints();
			}
			break;
		case 23:
			if(gameData.stats[1] == 34)
			{
				controller.runScript("/script/event34.scr");
				gameData.stats[1] = 35;
				updateHints();
			}
			break;
		case 27:
			if(gameData.stats[1] == 37 && Npc.flags[Npc.findIndex("剑客")] == 0)
			{
				controller.runScript("/script/sword.scr");
				Npc.flags[Npc.findIndex("剑客")] = 1;
			}
			break;
		case 29:
			if(gameData.stats[1] == 39 && gameData.getTileY() < 12 && Npc.flags[Npc.findIndex("圣母")] == 0)
			{
				controller.runScript("/script/shengmu.scr");
				Npc.flags[Npc.findIndex("圣母")] = 1;
			}
			break;
		case 31:
			if(gameData.stats[1] == 40 && Npc.flags[Npc.findIndex("亲王")] == 0)
			{
				controller.runScript("/script/king.scr");
				Npc.flags[Npc.findIndex("亲王")] = 1;
			}
			break;
		case 101:
			if(gameData.stats[1] == 15 && Npc.flags[Npc.findIndex("二王子")] == 0)
			{
				controller.runScript("/script/wangziB.scr");
				Npc.flags[Npc.findIndex("二王子")] = 1;
			}
			else if(gameData.stats[1] == 25 && Npc.flags[Npc.findIndex("常遇春")] == 0)
			{
				controller.runScript("/script/yuchun.scr");
				Npc.flags[Npc.findIndex("常遇春")] = 1;
			}
			break;
		case 102:
			if(gameData.stats[1] == 20 && Npc.flags[Npc.findIndex("慕凝")] == 0)
			{
				controller.runScript("/script/muning.scr");
				Npc.flags[Npc.findIndex("慕凝")] = 1;
			}
			else if(gameData.stats[1] == 22)
			{
				controller.runScript("/script/sex.scr");
				gameData.stats[1] = 23;
				updateHints();
			}
			break;
		case 103:
			if(gameData.stats[1] == 41)
			{
				// Stage 41 on map 103 runs the ending script; no hint update follows.
				controller.runScript("/script/end.scr");
				gameData.stats[1] = 42;
			}
			break;
		case 104:
			if(gameData.stats[1] == 10 && Npc.flags[Npc.findIndex("灵云")] == 0)
			{
				controller.runScript("/script/dream.scr");
				Npc.flags[Npc.findIndex("灵云")] = 1;
			}
			break;
		case 105:
			if(gameData.stats[1] == 10 && Npc.flags[Npc.findIndex("灵云")] == 2 && gameData.getTileY() < 14)
			{
				controller.runScript("/script/dream.scr");
				Npc.flags[Npc.findIndex("灵云")] = 3;
			}
		}

	}

	private void releaseMusic()
	{
		// A null scene makes this do nothing, so it can run before any music exists.
		if (scene != null)
		{
			scene.stop();
			scene.close();
			scene = null;
		}
	}

	protected void hideNotify()
	{
		// The splash, prompt/loading and loader screens keep running when hidden; others stop
		// music and frames.
		if (currentScreen != 0 && currentScreen != 1 && currentScreen != 8)
		{
			if (scene != null)
			{
				scene.stop();
			}
			suspended = true;
		}
	}

	protected void showNotify()
	{
		// Resumes music on the same screens hideNotify paused.
		if (currentScreen != 0 && currentScreen != 1 && currentScreen != 8)
		{
			if (scene != null)
			{
				scene.play();
			}
			suspended = false;
		}
	}

	private void loadPrices()
	{
		byte[] data;
		// A missing record keeps the defaults from the resource.
		if ((data = accessRecordStore(true, null, "price")) != null) this.prices = data;
	}

	private static byte[] accessRecordStore(boolean read, byte[] payload, String storeName)
	{
		byte[] result = null;
		// Writes need a payload. A write deletes the store first, so it always reaches the
		// empty-store addRecord path.
		if (payload != null || read) {
			if (!read) {
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception ignored) {
				}
			}

			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
					if (!read) {
						store.addRecord(payload, 0, payload.length);
					}
				} else if (read) {
					// Reads take record 1; an empty store returns null.
					result = store.getRecord(1);
				} else {
					store.setRecord(1, payload, 0, payload.length);
				}

				store.closeRecordStore();
			} catch (Exception ignored) {
				// A failed read or write still closes the store it opened.
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception alsoIgnored) {
				}
			}

		}
		return result;
	}

	private void buildSmsText(int index)
	{
		if (this.counts[index] > 0) {
			this.audio.select(this.prices[index], false);
		} else {
			this.audio.select(this.prices[index], true);
		}

		this.cursor2 = 0;
		this.sendTotal = this.audio.getCount();
		StringBuffer buffer = new StringBuffer();
		// When entry 0 has type 2, the text of entry 1 is used and a note line is added.
		if (this.audio.getType(this.cursor2) == 2) {
			buffer.append(this.audio.getText(this.cursor2 + 1));
		} else {
			buffer.append(this.audio.getText(this.cursor2));
		}

		buffer.append("|");
		buffer.append("您已经发送");
		buffer.append(this.counts[index]);
		buffer.append("条短信，还需发送");
		// cursor2 was just reset to 0, so this reports the full count from the audio.
		buffer.append(this.sendTotal - this.cursor2);
		buffer.append("条短信。");
		if (this.audio.getType(this.cursor2) == 2) {
			buffer.append("第一条免费短信是用来接收免费游戏信息。");
		}

		// wrapText(String, int, int) selects the option and resets cursor2 again before wrapping.
		this.textLines = wrapText(buffer.toString(), 220, index);
	}

  public final synchronized void loadSettings()
  {
    byte[] price;
    // The loop copies counts.length bytes, so the record must be at least counts.length + 4 long.
    if ((price = GraphicsUtil.loadRecord("sms", 1)) != null)
    {
      int k = 0;
      while (k < this.counts.length)
      {
        this.counts[k] = price[k];
        k++;
      }
      this.formationLevel = price[this.counts.length];
      this.mode = price[this.counts.length + 1];
      
      k = this.counts.length + 2;
      this.attackKeyCount = price[k];
      this.mode2 = price[(k + 1)];
    }
  }
  
  // Replaces the %1..%5 placeholders and breaks the text into lines no wider than 220 pixels; '|' forces a line break.
  private String[] wrapText(String text, int row, int itemIndex)
  {
    if (this.counts[itemIndex] > 0) {
      this.audio.select(this.prices[itemIndex], false);
    } else {
      this.audio.select(this.prices[itemIndex], true);
    }
    this.cursor2 = 0;
    this.sendTotal = this.audio.getCount();
    
    Object pending = null;
    Vector lines = new Vector();
    StringBuffer buffer = new StringBuffer();
    String str = text;
    int k;
    for (k = text.indexOf("%1"); k != -1; k = str.indexOf("%1"))
    {
      buffer.append(str.substring(0, k));
      // %1 is the option's price divided by 10.
      buffer.append(this.audio.getPrice(itemIndex) / 10);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%2"); k != -1; k = str.indexOf("%2"))
    {
      buffer.append(str.substring(0, k));
      if (this.audio.getType(this.cursor2) != 1) {
        // %2 is sendTotal plus counts minus cursor2, less one unless entry 0 has type 1.
        buffer.append(this.sendTotal + this.counts[itemIndex] - this.cursor2 - 1);
      } else {
        buffer.append(this.sendTotal + this.counts[itemIndex] - this.cursor2);
      }
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%3"); k != -1; k = str.indexOf("%3"))
    {
      buffer.append(str.substring(0, k));
      // %3 is how many were already sent.
      buffer.append(this.counts[itemIndex]);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%4"); k != -1; k = str.indexOf("%4"))
    {
      buffer.append(str.substring(0, k));
      if (this.audio.getType(this.cursor2) == 2) {
        // %4 is the entry value / 10, using entry 1 when entry 0 is type 2.
        buffer.append(this.audio.getValue(this.cursor2 + 1) / 10);
      } else {
        buffer.append(this.audio.getValue(this.cursor2) / 10);
      }
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%5"); k != -1; k = str.indexOf("%5"))
    {
      buffer.append(str.substring(0, k));
      // %5 is the count left from cursor2.
      buffer.append(this.sendTotal - this.cursor2);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = 0; k < str.length(); k++) {
      // Greedy wrap: a character that would push the line past 220 px flushes it first; '|'
      // flushes and is dropped. The row argument is not read.
      if ((font.stringWidth(new StringBuffer(String.valueOf(buffer.toString())).append(str.charAt(k)).toString()) > 220) || (str.charAt(k) == '|'))
      {
        lines.addElement(buffer.toString());
        buffer.delete(0, buffer.toString().length());
        if (str.charAt(k) != '|') {
          buffer.append(str.charAt(k));
        }
      }
      else
      {
        buffer.append(str.charAt(k));
      }
    }
    // The last line is added even if empty, so text ending in '|' ends with a blank row.
    lines.addElement(buffer.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    
    return result;
  }
  
  private void closeMessage()
  {
    this.messageLines = null;
    this.dialogVisible = false;
    this.controller.paused = false;
    // Closing any message also closes the paid panel and resets its confirm state.
    if (this.battleWon)
    {
      this.battleWon = false;
      clearMenu();
    }
    gcTimer = 0;
    System.gc();
  }

  static void loadGame(GameCanvas canvas)
  {
    // Runs on the loader thread: clears the world, then starts a new game, loads the save, or with
    // autoBattle loads pendingArgs' map.
    canvas.clearFlash();
    entities.removeAllElements();
    canvas.items.removeAllElements();
    canvas.effects.removeAllElements();
    canvas.hints.removeAllElements();
    CellSprite.imageCache.clear();
    canvas.controller.registers[10] = 0;
    canvas.controller.paused = true;
    canvas.awaitingInput = false;
    
    System.gc();
    if (camera == null) {
      camera = new TileMap();
    }
    canvas.loadPercent = 1;
    if (!canvas.autoBattle)
    {
      // New game: data, flags and tasks reset and the opening shows; the map loads later when the
      // opening calls resetFade(3).
      if (canvas.loading)
      {
        if (gameData == null) {
          gameData = new PlotTrigger();
        }
        gameData.resetData();
        
        canvas.loadPercent = 4;
        canvas.controller.registers[12] = 0;
        canvas.controller.registers[11] = 0;
        canvas.awaitingInput = false;
        
        canvas.controller.registers[10] = 0;
        canvas.controller.paused = true;
        
        Npc.initFlags();
        canvas.loadPercent = 8;
        TaskTable.resetStates();
        canvas.loadPercent = 10;
        
        canvas.setScene(22);
        
        Animation.cache.clear();
        
        return;
      }
      if (gameData == null) {
        gameData = new PlotTrigger();
      }
      try
      {
        // Save load: game, map state, NPC flags and task states from record 1; a longer record is
        // cut to the table size.
        gameData.load(1);
        
        TileMap.loadState(1);
        
        int npcCount = 1;
        byte[] npc = GraphicsUtil.loadRecord("npc", 1);
        if (npc != null)
        {
          int k = 0;
          while (k < npc.length)
          {
            if (k >= Npc.flags.length) {
              break;
            }
            Npc.flags[k] = npc[k];
            k++;
          }
        }
        else
        {
          Npc.initFlags();
        }
        int taskDialogCount = 1;
        // Unlike the "npc" record, a missing "task" record leaves TaskTable flags as they were.
        byte[] taskDialog = GraphicsUtil.loadRecord("task", 1);
        if (taskDialog != null)
        {
          int k = 0;
          while (k < taskDialog.length)
          {
            if (k >= TaskTable.states.length) {
              break;
            }
            TaskTable.states[k] = taskDialog[k];
            k++;
          }
        }
      }
      catch (Exception localException)
      {
        // Any failure falls back to a new game, exactly as above.
        entities.removeAllElements();
        canvas.items.removeAllElements();
        canvas.effects.removeAllElements();
        canvas.hints.removeAllElements();
        
        CellSprite.imageCache.clear();
        
        canvas.controller.registers[10] = 0;
        canvas.controller.paused = true;
        canvas.awaitingInput = false;
        
        canvas.loaderStarted = true;
        canvas.loading = true;
        canvas.autoBattle = false;
        gameData.resetData();
        
        canvas.loadPercent = 4;
        canvas.controller.registers[12] = 0;
        canvas.controller.registers[11] = 0;
        canvas.awaitingInput = false;
        
        canvas.controller.registers[10] = 0;
        canvas.controller.paused = true;
        
        Npc.initFlags();
        canvas.loadPercent = 8;
        TaskTable.resetStates();
        canvas.loadPercent = 10;
        
        canvas.setScene(22);
        
        Animation.cache.clear();
        return;
      }
    }
    canvas.loadPercent = 2;
    entities.removeAllElements();
    System.gc();
    
    // The hero goes in first, before camera.loadMap.
    entities.addElement(gameData);
    canvas.loadPercent = 3;
    
    // pendingArgs[0] is the map, [1] and [2] the camera pixels, [3] to [5] the hero tile and
    // facing.
    camera.loadMap(canvas.pendingArgs[0]);
    canvas.loadPercent = 9;
    
    camera.cameraX = canvas.pendingArgs[1];
    camera.cameraY = canvas.pendingArgs[2];
    gameData.placeAt(canvas.pendingArgs[3], canvas.pendingArgs[4], canvas.pendingArgs[5]);
    gameData.refreshHeroes();
    
    canvas.loaderStarted = false;
    // Starts the 5-second map name display.
    canvas.mapNameShownAt = System.currentTimeMillis();
    canvas.updateScene();
    canvas.updateHints();
    Animation.cache.clear();
    canvas.loadPercent = 10;
  }
  
  static void runLoadPrices(GameCanvas canvas)
  {
    canvas.loadPrices();
  }
  
  static String getTitle(GameCanvas canvas)
  {
    return canvas.title;
  }
  
  static byte[] getPrices(GameCanvas canvas)
  {
    return canvas.prices;
  }
  
  static int getCursor(GameCanvas canvas)
  {
    return canvas.cursor2;
  }
  
  static byte[] getCounts(GameCanvas canvas)
  {
    return canvas.counts;
  }
  
  static void setCursor(GameCanvas canvas, int cursor)
  {
    canvas.cursor2 = cursor;
  }
  
  static void savePrices(GameCanvas canvas)
  {
    accessRecordStore(false, canvas.prices, "price");
  }

  static void clearWaitingInput(GameCanvas canvas, boolean value)
  {
    // value is not read; this always clears the flag.
    canvas.waitingInput = false;
  }

  static void clearRedraw(GameCanvas canvas, boolean value)
  {
    canvas.redraw = false;
  }

	// Caller: ScriptInterpreter.step, op 32 code 93 (the script pauses after it). Starts the save
	// box on the map: run() case 3 saves once (startBattle(1)) while autoSaving is set and clears
	// it 20 frames after saveSucceeded is reported.
	public final void openSaveMenu() {
		autoSaving = true;
	}

	// Caller: ScriptInterpreter.step, op 32 code 94 (the script pauses after it; end.scr, before the
	// ending). Shows screen 18, the game-end picture that GameOverScreen paints in drawOverlay: its
	// title image starts at the top (scrollOffset) and rises until run() case 18 returns to this
	// screen and releases the script.
	public final void gameOver() {
		lastScreenId = currentScreen;
		scrollOffset = 0;
		setScene(18);
	}
}
