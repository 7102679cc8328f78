package unnamed;

import game.FontDate;
import game.Main;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas and frame thread. Nearly all state is static, so every instance shares it, and
 * the constructor starts the thread that runs this Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {
	/**
	 * Monospace face (32), plain style (0), small size (8), using the MIDP Font constants. Every
	 * text metric below is measured from this font.
	 */
	public static Font baseFont = Font.getFont(32, 0, 8);
	public static Font textFont;
	/**
	 * Width of one CJK ideograph in textFont. The dialog layout constants divide by or scale from
	 * it, so it must be set before them in the static block.
	 */
	public static final int CHAR_WIDTH;
	/** 字体高度，中文字宽与字高相同时按字宽+2处理 */
	public static final int TEXT_HEIGHT;
	public static boolean verbose;
	public static boolean active;
	public static Actor player;
	public static Main game;
	public boolean hidden;
	public boolean fireHeld;
	public static int baseY;
	public static int bannerY;
	public static int counter3;
	public static boolean keyLocked;
	public static boolean paused;
	public static int stage;
	public static int coins;
	public static boolean hasBoughtThird;
	public static boolean hasBoughtSecond;
	public static ObjectList audio;
	public static int animIndex;
	public static int selection;
	public static int gold;
	public static boolean[] unlocked;
	public static Image backImage;
	public static Graphics backGraphics;
	public static GlyphRenderer effects;
	public static byte[][] glyphRows;
	public static boolean[] hintShown;
	public static int hintCount;
	public static boolean hintShownFlag;
	public static int hintTimer;
	public static Actor targetActor;
	public static boolean targetLocked;
	public static int targetX;
	public static int targetY;
	public int count;
	public byte menuCursor;
	public boolean flag;
	public static int score;
	public static int energy;
	public static ObjectList enemies;
	public static ObjectList particles;
	public static ObjectList items;
	public static byte buttonState;
	public static boolean buttonsLocked;
	public static boolean gameOver;
	public static boolean dialogOpen;
	public static boolean buyMode;
	public int[] frameSequence;
	public final int[][] panelSizes;
	public static String[] labels;
	public static int counter;
	public byte bannerType;
	public short lastInput;
	public short scrollY;
	public short scrollX;
	public boolean downloadPrompt;
	public int posY;
	public static byte equipTab;
	public static byte shopIndexA;
	public static byte armorIndex;
	public static byte itemIndex;
	public static int arrowOffset;
	public static int animFrame3;
	public static boolean buying;
	public static boolean confirmEquip;
	public static boolean[] ownedA;
	public static boolean[] armorBought;
	public static boolean[] enemyAlive;
	public static boolean[] boughtA;
	public static boolean[] armorEquipped;
	public static boolean[] boughtC;
	public static boolean[] availableA;
	public static boolean[] armorRevealed;
	public static boolean[] armorOwned;
	public byte animStep;
	public byte direction;
	public int spacing;
	public static boolean[] slotFlags;
	public static byte slotIndex;
	public static int[] equippedLevels;
	public static boolean dialogShown;
	public boolean bannerShown;
	public boolean alertShown;
	public static boolean showRow;
	public static boolean[] rowFlags;
	public static byte rowIndex;
	public boolean hintPending;
	public boolean bossSpawned;
	public int progress;
	public boolean waitingInput;
	public static boolean[] modeUnlocked;
	public static int modeIndex;
	public static int modeTimer;
	public static int modeCounter;
	public static boolean actionRunningA;
	public static boolean actionRunningB;
	public static boolean actionRunningC;
	public short actionTimerA;
	public short actionTimerB;
	public short actionTimerC;
	public static byte[] itemCosts;
	public static byte[] itemCounts;
	public static byte[] itemIds;
	public static byte selectedSlot;
	public static int[] itemTimers;
	public static byte upgradeLevel;
	public static boolean showUpgradePrompt;
	public static boolean upgradeConfirmed;
	public static byte dialogOffset;
	public static byte upgradeType;
	public static boolean upgradeDone;
	public static int[] scores;
	public static int[] cooldowns;
	public static int progressStep;
	public static int levelStep;
	public static boolean[] bonusClaimed;
	public static byte bonusIndex;
	public static boolean bonusShown;
	public static boolean bonusPending;
	public Actor companion;
	public static boolean isRegistered;
	public static boolean menuActive;
	public static boolean hudVisible;
	public static boolean settingsChanged;
	public static int volume;
	public static boolean menuOpen;
	public static boolean submenuOpen;
	public static boolean[] tabSelected;
	public static boolean[] itemSelected;
	public static boolean[] pageSelected;
	public static String[] menuLines;
	public String[] menuItems;
	public String menuTitle;
	public static byte menuIndex;
	public byte submenuIndex;
	public static byte pageIndex;
	public static int pageCount;
	public int menuItemCount;
	public static String cheatCode;
	public static long frameStart;
	public static long targetFps;
	public static final short[] variables;
	public static int scriptPointer;
	public static int scriptId;
	public static int scriptTarget;
	public static short[][][] scriptData;
	public static short[] scriptStack;
	public static boolean scriptRunning;
	public static boolean scriptWaiting;
	public static Actor scriptActor;
	public static int scriptTimer;
	public static boolean scriptPaused;
	public static byte sceneType;
	public static byte sceneIndex;
	public static byte sceneStep;
	public static int introTimer;
	public int dialogLine;
	public boolean dialogWaiting;
	public boolean dialogSkipped;
	public boolean dialogClosed;
	public int selectedOption;
	public int optionStep;
	public static byte gameMode;
	public static Image dialogImage;
	public static boolean dialogImageShown;
	public static String speakerName;
	public static int dialogIndex;
	public static boolean dialogFirstPage;
	public static String[] dialogLines;
	public static char[][] lineChars;
	public static String dialogText;
	public static int lineCount;
	public static final int CHARS_PER_LINE;
	public static int charsShown;
	public static int linesShown;
	public static int visibleChars;
	public static int charDelay;
	public static int textScroll;
	public static boolean textComplete;
	public static int slideOffset;
	public static int slideDirection;
	public static boolean slideDone;
	public static int[] lineWidths;
	public static final int DIALOG_HEIGHT;
	public static final int DIALOG_TOP;
	public static int titleWidth;
	public static final int TITLE_HEIGHT;
	public static int titleLeft;
	public static final int TITLE_TOP;
	public static final int TITLE_TEXT_Y;
	public static final int TEXT_Y;
	public static int portraitX;
	public static Image portraitImage;
	public static int selectedItem2;
	public static int[] iconIds;
	public static int transitionMax;
	public static int stripCount;
	public static int transitionX;
	public static int transitionMaxY;
	public static int transitionY;
	public static int stepX;
	public static int stepY;
	public static int cellRows;
	public static int cellCols;
	public static int transitionStep;
	public static boolean transitionActive;
	public static String toastText;
	public static int toastTimer;
	public static final int DIALOG_WIDTH;
	public static final int DIALOG_LEFT;
	public static final int DIALOG_TEXT_X;
	public static boolean pauseShown;
	public static String[] pauseOptions;
	public static final int PAUSE_WIDTH;
	public static final int PAUSE_LEFT;
	public static boolean questionShown;
	public static String questionText;
	public static int questionAnswer;
	public static boolean confirmShown;
	public static int confirmChoice;
	public static final int CONFIRM_HEIGHT;
	/** 窗口上下居中Y */
	public static final int DIALOG_Y;
	public static final int QUESTION_Y;
	public static boolean messageShown;
	public static String messageText;
	public static int messageTimer;
	public static int messageX;
	public static boolean messageScrolling;
	public static boolean helpShown;
	public static int helpPage;
	public static String[] helpLines;
	public static int helpLineCount;
	public static int helpScroll;
	public static int helpTimer;
	public static boolean aboutShown;
	public static String[] aboutLines;
	public static int aboutScroll;
	public static boolean loadingShown;
	public static Image loadingImage;
	public static int loadingProgress;
	public static int loadingTotal;
	public static int loadingStep;
	public static boolean loadingDone;
	public static boolean firstFrame;
	public static int pendingState;
	public static int stateTimer;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static int touchX;
	public static int touchY;
	public static int dragX;
	public static int dragY;
	public static boolean touchDown;
	public static boolean touchMoved;
	public static boolean touchReleased;
	public static boolean touchHandled;
	public static int shakeX;
	public static int shakeY;
	public static final int[] shakeOffsetsX;
	public static final int[] shakeOffsetsY;
	public static boolean shaking;
	public String[] choiceTexts;
	public int choiceIndex;
	public static boolean screenFlash;
	public static short[] flashParams;
	public static int flashTimer;
	public static int flashColor;
	public static int fadeAlpha;
	public static int fadeStep;
	public static int fadeTarget;
	public static Actor focusActor;
	public static boolean cameraLocked;
	public static int cameraX;
	public static int cameraY;
	public static int cameraSpeed;
	public static boolean cameraFollow;
	public static short[][][] mapLayers;
	public static Image[] tileImages;
	public static byte[] tileFlags;
	public static boolean mapLoaded;
	public static boolean mapDirty;
	public static boolean mapScrolling;
	public static int mapId;
	public static short[] mapWidths;
	public static short[] mapHeights;
	public static byte[] collisionMap;
	public static byte[] eventMap;
	public static byte[] layerMap;
	public static Image mapBuffer;
	public static Graphics mapGraphics;
	public static int mapX;
	public static int mapY;
	public static int mapCols;
	public static int mapRows;
	public static int tileWidth;
	public static int tileHeight;
	public static int viewCols;
	public static int viewRows;
	public static int viewX;
	public static int viewY;
	public static int bufferX;
	public static int bufferY;
	public static int bufferCols;
	public static int bufferRows;
	public static int drawStartCol;
	public static int drawStartRow;
	public static int drawEndCol;
	public static int drawEndRow;
	public static int scrollSpeed;
	public static Random random;
	public static String[] npcNames;
	public static byte[] npcTypes;
	public static int npcCount;
	public static byte[] npcStates;
	public static int npcIndex;
	public static int npcTimer;
	public static short[] npcX;
	public static int[] npcFlags;
	public static short[] npcY;
	public static short[] npcDirections;
	public static int eventCount;
	public static short[] eventX;
	public static short[] eventY;
	public static short[][] eventData;
	public static byte[][][] frameData;
	public static int frameCount;
	public static int frameIndex;
	public static int frameTimer;
	public static int animCounter;
	public static boolean animPaused;
	public static Actor leaderActor;
	public static boolean battleStarted;
	public static boolean battleWon;
	public static boolean battleLost;
	public static boolean battleEnded;
	public static Image[] imageCache;
	public static SpriteSet[] animations;
	public static int animationCount;
	public static int[] imageRefs;
	public static final Object[] resourceCache;
	public static Actor[] actors;
	public static Actor[] enemyActors;
	public static int actorCount;
	public static int enemyCount;
	public static int actorLimit;
	public static byte[] soundData;
	public static int soundIndex;
	public static Player[] players;
	public static boolean soundOn;
	public static int currentSound;
	public static int queuedSound;
	public static long soundStart;
	public static int loopCount;
	public static int soundVolume;
	public static int vibrateTime;
	public static int keyState;
	public static int keyPressedState;
	public static int keyReleasedState;
	public static int lastKey;
	public static int[] keyQueue;
	public static int[] keyHistory;

	static {
		// Order matters in this block: textFont, then CHAR_WIDTH and TEXT_HEIGHT, then the layout
		// constants derived from them. ItemTables and ResourcePaths are read here too, so they
		// must be initialisable at this point.
		Font.getDefaultFont();
		textFont = baseFont;
		CHAR_WIDTH = textFont.charWidth('\u4e2d');
		textFont.charWidth('A');
		// For example, a 12-pixel-wide glyph in a 12-pixel-high font gives 14, while a font 15
		// high gives 15.
		TEXT_HEIGHT = CHAR_WIDTH == textFont.getHeight() ? CHAR_WIDTH + 2 : textFont.getHeight();
		verbose = false;
		active = true;
		baseY = 80;
		bannerY = 15;
		counter3 = 180;
		coins = 0;
		hasBoughtThird = false;
		hasBoughtSecond = false;
		new ObjectList();
		new ObjectList();
		new ObjectList();
		new ObjectList();
		new ObjectList();
		new ObjectList();
		new ObjectList();
		audio = new ObjectList();
		animIndex = -1;
		selection = -1;
		gold = 0;
		unlocked = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true };
		effects = new GlyphRenderer();
		hintShown = new boolean[] { false, false, false, false };
		score = 1;
		energy = 0;
		enemies = new ObjectList();
		particles = new ObjectList();
		items = new ObjectList();
		buttonState = 0;
		buyMode = false;
		labels = new String[] { "购买金币", "双倍经验", "双倍金币", "连发3级" };
		counter = 0;
		equipTab = 0;
		shopIndexA = 0;
		armorIndex = 0;
		itemIndex = 0;
		arrowOffset = 3;
		animFrame3 = 0;
		buying = false;
		confirmEquip = false;
		ownedA = new boolean[] { false, true, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
		armorBought = new boolean[] { false, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		enemyAlive = new boolean[] { false, true, false, false, false, false, false, false, false, false, false };
		boughtA = new boolean[] { false, true, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
		armorEquipped = new boolean[] { false, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		boughtC = new boolean[] { false, true, false, false, false, false, false, false, false, false, false };
		availableA = new boolean[] { true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		armorRevealed = new boolean[] { true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		armorOwned = new boolean[] { true, true, false, false, false, false, false, false, false, false, false };
		int[] panelXs = { 208, 56, 99, 66, 79, 80 };
		int[] panelXsLeft = { -32, 56, 99, 66, 79, 80 };
		slotFlags = new boolean[] { false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false };
		slotIndex = 0;
		equippedLevels = new int[] { 1, 1, 1 };
		// Each name is row equippedLevels[i], column 0 of its table. With every level at 1, the
		// weapon, armor and item tables each need at least two rows.
		String[] equippedNames = { ItemTables.weaponTable[equippedLevels[0]][0],
			ItemTables.armorTable[equippedLevels[1]][0], ItemTables.itemTable[equippedLevels[2]][0] };
		dialogShown = false;
		showRow = false;
		rowFlags = new boolean[] { false, false, false };
		rowIndex = 0;
		String[] unlockNames = { "", "关卡激活", "风车", "护身", "天遁" };
		modeUnlocked = new boolean[] { true, false, false, false, false, false };
		modeIndex = 0;
		modeTimer = 0;
		modeCounter = 0;
		actionRunningA = false;
		actionRunningB = false;
		actionRunningC = false;
		itemCosts = new byte[] { 5, 6, 7, 8, 9, 10 };
		itemCounts = new byte[] { 0, 0, 0, 0, 0, 0 };
		itemIds = new byte[] { 0, 0, 0 };
		selectedSlot = 0;
		itemTimers = new int[] { 5, 6, 7, 8, 9, 10 };
		upgradeLevel = 0;
		showUpgradePrompt = false;
		upgradeConfirmed = false;
		dialogOffset = 45;
		upgradeType = 0;
		upgradeDone = false;
		scores = new int[7];
		cooldowns = new int[6];
		progressStep = 1;
		levelStep = 1;
		// One claim flag per bonusTable row, so this array follows that table's length.
		bonusClaimed = new boolean[ItemTables.bonusTable.length];
		bonusIndex = 0;
		bonusShown = false;
		bonusPending = false;
		isRegistered = false;
		menuActive = true;
		hudVisible = true;
		volume = 70;
		menuOpen = false;
		submenuOpen = false;
		tabSelected = new boolean[] { false, false, false, false, false, false, false };
		itemSelected = new boolean[] { false, false, false };
		pageSelected = new boolean[] { false, false, false, false };
		boolean[] optionFlags = { false, false, false };
		cheatCode = "";
		targetFps = 15L;
		new ObjectList();
		// 400 slots, each limited to the signed 16-bit range -32768 to 32767.
		variables = new short[400];
		scriptId = -1;
		scriptTarget = -1;
		scriptRunning = false;
		gameMode = 0;
		dialogFirstPage = true;
		dialogLines = new String[4];
		lineChars = new char[2][];
		lineCount = 2;
		// Integer division rounds down, so only whole glyphs fit in the 225-pixel text width. For
		// example, CHAR_WIDTH 12 gives 18 characters per line. A zero width would throw here.
		CHARS_PER_LINE = 225 / CHAR_WIDTH;
		charDelay = 0;
		// Two text lines plus 12 pixels of padding, anchored to a bottom edge at 320. With
		// TEXT_HEIGHT 14, the box is 40 high and its top is at 280.
		DIALOG_HEIGHT = TEXT_HEIGHT * 2 + 12;
		DIALOG_TOP = 320 - DIALOG_HEIGHT;
		// Room for four characters plus 20 pixels. With CHAR_WIDTH 12, that is 68.
		titleWidth = CHAR_WIDTH * 4 + 20;
		TITLE_HEIGHT = TEXT_HEIGHT + 10;
		titleLeft = 5;
		// The title bar sits 3 pixels above the dialog box, and its text is centred vertically in
		// it. With TEXT_HEIGHT 14: TITLE_HEIGHT is 24, TITLE_TOP is 320 - 40 - 3 - 24 = 253, and
		// TITLE_TEXT_Y is 253 + 5 = 258.
		TITLE_TOP = 320 - DIALOG_HEIGHT - 3 - TITLE_HEIGHT;
		TITLE_TEXT_Y = TITLE_TOP + (TITLE_HEIGHT - TEXT_HEIGHT) / 2;
		// Text starts 5 pixels below the top edge of the dialog box.
		TEXT_Y = DIALOG_TOP + 5;
		iconIds = new int[] { 27, 22, 21 };
		int[] paletteColors = { 3226977, 8748424, 395280, 4934215, 1840962 };
		new Random();
		DIALOG_WIDTH = TEXT_HEIGHT + 10;
		// Centred on x = 160. With TEXT_HEIGHT 14, the width is 24 and the left edge is 148, with
		// text starting at 153.
		DIALOG_LEFT = 160 - DIALOG_WIDTH / 2;
		DIALOG_TEXT_X = DIALOG_LEFT + 5;
		PAUSE_WIDTH = TEXT_HEIGHT + 10;
		// Same centring about x = 160 as the dialog box.
		PAUSE_LEFT = 160 - PAUSE_WIDTH / 2;
		CONFIRM_HEIGHT = TEXT_HEIGHT + 10;
		// With CONFIRM_HEIGHT 24, this gives DIALOG_Y = 148 and QUESTION_Y = 153.
		DIALOG_Y = 160 - CONFIRM_HEIGHT / 2;
		QUESTION_Y = DIALOG_Y + 5;
		firstFrame = true;
		pendingState = -1;
		shakeOffsetsX = new int[] { -2, 0 };
		shakeOffsetsY = new int[] { 3, 0 };
		int[] bounceOffsetsX = { 1, 0 };
		int[] bounceOffsetsY = { 3, 0 };
		System.currentTimeMillis();
		shaking = false;
		screenFlash = false;
		flashParams = new short[4];
		cameraX = 160;
		cameraFollow = true;
		mapScrolling = false;
		// Seeded from the clock, so random sequences differ from run to run.
		random = new Random(System.currentTimeMillis());
		animCounter = 0;
		// One slot per resource path, so indexes into resourcePaths also index this cache.
		resourceCache = new Object[ResourcePaths.resourcePaths.length];
		actorLimit = 400;
		currentSound = 0;
		queuedSound = -1;
		keyQueue = new int[32];
		new ObjectList();
		keyHistory = new int[8];
	}

	/**
	 * Returns the instance Main holds, which need not be the one being constructed.
	 */
	public static GameCanvas getGameCanvas() {
		return Main.gameCanvas;
	}

	/**
	 * Order matters: the static game reference is set before state entry and loading, and the
	 * frame thread starts only once everything else, including any saved game, is in place.
	 */
	public GameCanvas(Main game) {
		new ObjectList();
		count = 0;
		frameSequence = new int[] { 32, 33, 34, 35, 34 };
		int[] indices = { 0, 1, 2, 3, 4 };
		panelSizes = new int[][] { { 180, 180 }, { 80, 80 }, { 60, 60 }, { 60, 60 }, { 80, 80 } };
		int[][] spawnPoints = { { 120 - panelSizes[0][0] / 2, 95 }, { 0, 55 },
				{ 120 - panelSizes[3][1], 15 }, { 120, 15 }, { 240 - panelSizes[4][0], 55 } };
		scrollX = 0;
		downloadPrompt = false;
		// Starts at 320, the same bottom edge the dialog layout measures from.
		posY = 320;
		animStep = 6;
		direction = 0;
		spacing = 4;
		bannerShown = false;
		alertShown = false;
		hintPending = false;
		bossSpawned = false;
		progress = 0;
		waitingInput = false;
		actionTimerA = 0;
		actionTimerB = 0;
		actionTimerC = 0;
		menuTitle = "";
		textFont.stringWidth(FontDate.SYSTEM_MENU_S[0]);
		// One menu entry per SYSTEM_MENU_S string.
		menuItemCount = FontDate.SYSTEM_MENU_S.length;
		selectedOption = 0;
		optionStep = 1;
		// Set before the calls below run, so they can reach the Main instance through the static
		// field.
		GameCanvas.game = game;
		enterState((byte) 1, 6, null);
		this.setFullScreenMode(true);
		loadStringTable();
		initDefaults();
		// Loads the glyph table from resource path 89. It is read synchronously, before the frame
		// thread exists.
		loadGlyphRows(ResourcePaths.resourcePaths[89]);
		// Only a present save record loads saved data and moves the menu cursor from 0 to 1.
		if (hasSaveRecord()) {
			loadGame();
			menuCursor = 1;
		}
		// Started last. Starting it earlier would let run() see fields, glyphs or save data that
		// are not yet initialised.
		new Thread(this).start();
	}

	/**
	 * Reads one 24-byte glyph row per character of charList, in list order. An exception from the
	 * first read or any later one (a missing resource or a file too short) goes to showError with
	 * the resource path. Rows already read stay in glyphRows.
	 */
	private static void loadGlyphRows(String resourcePath) {
		try {
			// The resource is resolved through String's class, the same as a class-relative
			// lookup.
			InputStream inputStream = "".getClass().getResourceAsStream(
				resourcePath);
			DataInputStream dataStream = new DataInputStream(inputStream);
			// 字库中每个字符对应一行24字节的字模
			String charList = " !#*,./0123456789:;<=>?@ABCDEGHILMNOPRSTUVWX[]_abcdefghiklmnoprstuvwxy{|}\u62a4\u8d24\u5e08\u621f\u7bad\u5f13\u4efb\u7956\u536b\u8d77\u8d1f\u80a9\u4ec5\u5408\u96c6\u9732\u827e\u5883\u8fb9\u571f\u5206\u90e8\u5360\u52bf\u987a\u6df7\u5165\u901d\u5e78\u4e2d\u6218\u4e71\u4e5f\u4fee\u5361\u514b\u5c14\u5df4\u9996\u9677\u4e3e\u73b0\u7a81\u6d3b\u9038\u5b89\u5e73\u548c\u7740\u76f4\u91cc\u8fd9\u9976\u5bcc\u7f8e\u4e2a\u5fb7\u8bfa\u724c\u5668\u6b66\u6cd5\u6062\u547d\u751f\u754c\u5728\u8981\u9700\u578b\u4e9b\u540e\u4fe1\u6765\u673a\u624b\u793a\u63d0\u99a8\u6e29\u6d88\u53d6\u8f6f\u8bc6\u6807\uff1a\u5355\u83dc\u6216\u53f3\u5de6\u5411\u952e\u4ecb\u7b80\u7bb1\u90ae\u8bdd\u7535\u670d\u5ba2\u7fa4\u5bb6\u73a9\u521b\u5546\u884c\u53d1\u79f0\u540d\u795e\u62e5\u4e16\u5236\u9aa8\u5fc3\u60d1\u86ca\u67d0\u5973\u800c\u798f\u795d\u53d7\u6108\u6cbb\u7687\u4efd\u8eab\u5f81\u8c61\u8d35\u4f73\u4e3d\u6307\u6212\u4eae\u6f02\u8010\u7247\u94a2\u65e7\u76fe\u91cf\u706d\u5929\u6bc1\u9192\u89c9\u6001\u72b6\u5370\u5c01\u53e4\u8fdc\u8005\u9f99\u5c60\u7761\u6c89\u7130\u70c8\u5730\u5177\u65f6\u540c\u5ca9\u7194\u826f\u6539\u786c\u5316\u5e74\u5343\u7531\u5de8\u971c\u51b0\u738b\u56fd\u4e3a\u4e13\u516c\u628a\u4e00\u7406\u5904\u9644\u4eba\u60ca\u6676\u6c34\u5d4c\u9576\u9020\u5c5e\u7a00\u624d\u4e3b\u9886\u5b98\u65cf\u9b54\u5907\u517c\u5b88\u9632\u4e0e\u51fb\u653b\u957f\u56e2\u519b\u5f3a\u90fd\u9762\u65b9\u5404\u5927\u6bbf\u5723\u5229\u66f4\u6bd4\u78e8\u6253\u8fc7\u5b9e\u7d20\u6734\u7136\u867d\u8868\u5916\u9a91\u4f7f\u8fd8\u4f46\u4e86\u987f\u70b9\u950b\u5200\u6240\u4eec\u5f31\u5f88\u529b\u5a01\u6728\u7684\u7ec3\u5251\u4e4b\u5175\u58eb\u4e60\u89c1\u6280\u6740\u5fc5\u9a8c\u7ecf\u5e01\u500d\u53cc\u60c5\u5267\u6ee1\u4ee5\u5217\u961f\u590d\u91cd\u80fd\u52a0\u6dfb\u5347\u4e0a\u5230\u7ea7\u7b49\u8db3\u94b1\u91d1\u672a\u4e70\u8d2d\u505c\u6682\u4f5c\u64cd\u5c4f\u6a2a\u6301\u652f\u4e0d\u97f3\u58f0\u542f\u8ba4\u786e\u539f\u6362\u66ff\u5e76\u529f\u6210\u4fdd\u5ea6\u8fdb\u7528\u53ef\u524d\u5f53\uff1f\u6863\u5b58\u6709\u5df2\u9664\u6e05\u4f1a\u65b0\u62e9\u9009\u7f6e\u8bbe\u51fa\u9000\u4e8e\u5173\u52a9\u5e2e\u5f0f\u6a21\u9650\u7eed\u7ee7\u620f\u6e38\u59cb\u5f00\u3002\u8d39\u8ba1\u5185\u65e0\u4e0b\u7ebf\u5219\u5426\uff0c\u672c\u7248\u4ee3\u77ed\u660e\u8bf4\u662f\u679c\u5982\u88c5\u4ef7\u683c\u901f\u79fb\u52a8\u7433\u745f\u51ef\u57fa\u5f71\u6d1b\u5965\u96f7\u4e4c\u65af\u8d44\u6e90\u7cbe\u82f1\u66b4\u7387\u7597\u5956\u52b1\u64c5\u8f83\u5feb\u5176\u4ed6\u822c\u53ca\u5fa1\u4f18\u79c0\u7a0b\u5b66\u9662\u6781\u5bab\u81e3\u6597\u6211\u4f4d\u56de\u4e25\u8bad\u53ea\u53c2\u4f24\u66fe\u6c14\u8d28\u77e5\u575a\u7cfb\u5ba4\u5bb3\u8017\u51b7\u5374\u6655\u95f4\t\u98ce\u53ec\u5524\u65cb\u654c\u53f7\u4ee4\u5168\u901a\u503c\u589e\u5203\u731b\u6325\u821e\u4e07\u6ca1\uff01\u5427\u5151\uff14\uff10\u7acb\u523b\u591a\u8d60\u9001\uff12\u8bda\u610f\u591f\u4f53\u5e26\u611f\u83b7\u5f97\u6c38\u4e45\u7ffb\u4eab\u52b3\u96be\u592a\u9ad8\u89d2\u7ed9\u8fde\u4e09\u81ea\u8865\u54e6";
			// A character's index in charList is its row index. Inserting, removing or reordering
			// characters changes the byte count read and shifts every glyph after that point, so
			// the list must match the file's row order exactly.
			glyphRows = new byte[charList.length()][24];
			for (int rowIndex = 0; rowIndex < glyphRows.length; rowIndex++) {
				// glyphRows[0].length is always 24, so every row reads exactly 24 bytes.
				for (int colIndex = 0; colIndex < glyphRows[0].length; colIndex++) {
					glyphRows[rowIndex][colIndex] = dataStream.readByte();
				}
			}
			dataStream.close();
		} catch (Exception e) {
			showError(e.toString() + "12字库加载错误" + resourcePath);
		}
	}
}
