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
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Display;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;


/**
 * Main game canvas and frame thread. Nearly all state is static, so every instance shares it, and
 * the constructor starts the thread that runs this Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {
	/**
	 * Monospace face (32), plain style (0), small size (8), using the MIDP Font constants. Every
	 * text metric below is measured from this font.
	 */
	public static Font baseFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
	public boolean quitRequested;
	public static int baseY;
	public static int bannerY;
	public static int advertBoxWidth;
	public static boolean keyLocked;
	public static boolean paused;
	public static int stage;
	public static int furthestStage;
	public static boolean hasBoughtThird;
	public static boolean hasBoughtSecond;
	public static ObjectList messageQueue;
	public static int entryX;
	public static int entryY;
	public static int gold;
	public static boolean[] firstClearPending;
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
	public static int playerLevel;
	public static int playerExperience;
	public static ObjectList gainPopups;
	public static ObjectList damagePopups;
	public static ObjectList actorList;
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
	public short tileOffsetX;
	public short tileOffsetY;
	public short marqueeOffset;
	public boolean downloadPrompt;
	public int posY;
	public static byte equipTab;
	public static byte swordIndex;
	public static byte shieldIndex;
	public static byte ringIndex;
	public static int arrowOffset;
	public static int arrowPulseFrame;
	public static boolean buying;
	public static boolean confirmEquip;
	public static boolean[] swordOwned;
	public static boolean[] shieldOwned;
	public static boolean[] ringOwned;
	public static boolean[] swordEquipped;
	public static boolean[] shieldEquipped;
	public static boolean[] ringEquipped;
	public static boolean[] swordRevealed;
	public static boolean[] shieldRevealed;
	public static boolean[] ringRevealed;
	public byte slideStep;
	public byte direction;
	public int spacing;
	public static boolean[] unlockAnnounced;
	public static byte slotIndex;
	public static int[] equippedLevels;
	public static boolean dialogShown;
	public boolean bannerShown;
	public boolean alertShown;
	public static boolean soldierShopTutorial;
	public static boolean[] tutorialsSeen;
	public static byte rowIndex;
	public boolean equipTutorial;
	public boolean bossSpawned;
	public int tutorialPanX;
	public boolean waitingInput;
	public static boolean[] soldierUnlocked;
	public static int rageRegenTick;
	public static int manaRegenTick;
	public static int hpRegenTick;
	public static boolean skill1Cooling;
	public static boolean skill2Cooling;
	public static boolean skill3Cooling;
	public short skill1CooldownTimer;
	public short skill2CooldownTimer;
	public short skill3CooldownTimer;
	public static byte[] itemCosts;
	public static byte[] soldierLevels;
	public static byte[] skillLevels;
	public static byte selectedSkill;
	public static int[] soldierTypeIds;
	public static byte upgradeLevel;
	public static boolean showUpgradePrompt;
	public static boolean upgradeConfirmed;
	public static byte dialogOffset;
	public static byte upgradeType;
	public static boolean upgradeDone;
	public static int[] enemyCounts;
	public static int[] soldierCounts;
	public static int waveCounter;
	public static int type17WaveCounter;
	public static boolean[] storyPlayed;
	public static byte storyStep;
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
	public static int pageStart;
	public static int pageEnd;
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
	public static boolean cameraBounded;
	public static short[] cameraBounds;
	public static int flashTimer;
	public static int flashColor;
	public static int fadeAlpha;
	public static int fadeStep;
	public static int fadeTarget;
	public static Actor focusActor;
	public static boolean cameraLocked;
	public static int cameraOffsetY;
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
	public static Image[] animImages;
	public static AnimationData[] animations;
	public static int animationCount;
	public static int[] imageRefs;
	public static final Object[] resourceCache;
	public static Actor[] activeSprites;
	public static Actor[] enemyActors;
	public static int actorCount;
	public static int enemyCount;
	public static int actorLimit;
	public static byte[] soundData;
	public static int soundIndex;
	public static Player[] players;
	public static boolean soundOn;
	public static int currentTrack;
	public static int currentLoops;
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
		// constants derived from them. GameStrings and ResourcePaths are read here too, so they
		// must be initialisable at this point.
		textFont = baseFont;
		CHAR_WIDTH = textFont.charWidth('\u4e2d');
		// For example, a 12-pixel-wide glyph in a 12-pixel-high font gives 14, while a font 15
		// high gives 15.
		TEXT_HEIGHT = CHAR_WIDTH == textFont.getHeight() ? CHAR_WIDTH + 2 : textFont.getHeight();
		verbose = false;
		active = true;
		baseY = 80;
		bannerY = 15;
		advertBoxWidth = 180;
		furthestStage = 0;
		hasBoughtThird = false;
		hasBoughtSecond = false;
		eventQueue = new ObjectList();
		moveQueue = new ObjectList();
		messageQueue = new ObjectList();
		entryX = -1;
		entryY = -1;
		gold = 0;
		firstClearPending = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true };
		effects = new GlyphRenderer();
		hintShown = new boolean[] { false, false, false, false };
		playerLevel = 1;
		playerExperience = 0;
		gainPopups = new ObjectList();
		damagePopups = new ObjectList();
		actorList = new ObjectList();
		buttonState = 0;
		buyMode = false;
		labels = new String[] { "购买金币", "双倍经验", "双倍金币", "连发3级" };
		counter = 0;
		equipTab = 0;
		swordIndex = 0;
		shieldIndex = 0;
		ringIndex = 0;
		arrowOffset = 3;
		arrowPulseFrame = 0;
		buying = false;
		confirmEquip = false;
		swordOwned = new boolean[] { false, true, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
		shieldOwned = new boolean[] { false, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		ringOwned = new boolean[] { false, true, false, false, false, false, false, false, false, false, false };
		swordEquipped = new boolean[] { false, true, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
		shieldEquipped = new boolean[] { false, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		ringEquipped = new boolean[] { false, true, false, false, false, false, false, false, false, false, false };
		swordRevealed = new boolean[] { true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		shieldRevealed = new boolean[] { true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false };
		ringRevealed = new boolean[] { true, true, false, false, false, false, false, false, false, false, false };
		unlockAnnounced = new boolean[] { false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false };
		slotIndex = 0;
		equippedLevels = new int[] { 1, 1, 1 };
		dialogShown = false;
		soldierShopTutorial = false;
		tutorialsSeen = new boolean[] { false, false, false };
		rowIndex = 0;
		soldierUnlocked = new boolean[] { true, false, false, false, false, false };
		rageRegenTick = 0;
		manaRegenTick = 0;
		hpRegenTick = 0;
		skill1Cooling = false;
		skill2Cooling = false;
		skill3Cooling = false;
		itemCosts = new byte[] { 5, 6, 7, 8, 9, 10 };
		soldierLevels = new byte[] { 0, 0, 0, 0, 0, 0 };
		skillLevels = new byte[] { 0, 0, 0 };
		selectedSkill = 0;
		soldierTypeIds = new int[] { 5, 6, 7, 8, 9, 10 };
		upgradeLevel = 0;
		showUpgradePrompt = false;
		upgradeConfirmed = false;
		dialogOffset = 45;
		upgradeType = 0;
		upgradeDone = false;
		// Live enemies per type 11..20; bosses 18-20 only count down, at their death.
		enemyCounts = new int[10];
		soldierCounts = new int[6];
		waveCounter = 1;
		type17WaveCounter = 1;
		// One claim flag per storyStages entry, so this array follows that table's length.
		storyPlayed = new boolean[GameStrings.storyStages.length];
		storyStep = 0;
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
		cheatCode = "";
		targetFps = 15L;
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
		shaking = false;
		cameraBounded = false;
		cameraBounds = new short[4];
		cameraOffsetY = 160;
		cameraFollow = true;
		mapScrolling = false;
		// Seeded from the clock, so random sequences differ from run to run.
		random = new Random(System.currentTimeMillis());
		animCounter = 0;
		// One slot per resource path, so indexes into resourcePaths also index this cache.
		resourceCache = new Object[ResourcePaths.resourcePaths.length];
		actorLimit = 400;
		currentTrack = 0;
		currentLoops = -1;
		keyQueue = new int[32];
		keyHistory = new int[8];
	}

	/**
	 * Returns the instance Main holds, which need not be the one being constructed.
	 */
	public static GameCanvas getGameCanvas() {
		return Main.canvas;
	}

	/**
	 * Order matters: the static game reference is set before state entry and loading, and the
	 * frame thread starts only once everything else, including any saved game, is in place.
	 */
	public GameCanvas(Main game) {
		count = 0;
		frameSequence = new int[] { 32, 33, 34, 35, 34 };
		panelSizes = new int[][] { { 180, 180 }, { 80, 80 }, { 60, 60 }, { 60, 60 }, { 80, 80 } };
		marqueeOffset = 0;
		downloadPrompt = false;
		// Starts at 320, the same bottom edge the dialog layout measures from.
		posY = 320;
		slideStep = 6;
		direction = 0;
		spacing = 4;
		bannerShown = false;
		alertShown = false;
		equipTutorial = false;
		bossSpawned = false;
		tutorialPanX = 0;
		waitingInput = false;
		skill1CooldownTimer = 0;
		skill2CooldownTimer = 0;
		skill3CooldownTimer = 0;
		menuTitle = "";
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
		loadProgress();
		// Loads the glyph table from resource path 89. It is read synchronously, before the frame
		// thread exists.
		loadGlyphRows(ResourcePaths.resourcePaths[89]);
		defaultProgress = writeProgress();
		// Only a present save record loads saved data and moves the menu cursor from 0 to 1.
		if (hasSaveRecord()) {
			loadGame();
			menuCursor = 1;
		}
		// Started last. Starting it earlier would let run() see fields, glyphs or save data that
		// are not yet initialised.
		new Thread(this).start();
	}

	// 字库中每个字符对应一行24字节的字模
	static final String charList = " !#*,./0123456789:;<=>?@ABCDEGHILMNOPRSTUVWX[]_abcdefghiklmnoprstuvwxy{|}\u62a4\u8d24\u5e08\u621f\u7bad\u5f13\u4efb\u7956\u536b\u8d77\u8d1f\u80a9\u4ec5\u5408\u96c6\u9732\u827e\u5883\u8fb9\u571f\u5206\u90e8\u5360\u52bf\u987a\u6df7\u5165\u901d\u5e78\u4e2d\u6218\u4e71\u4e5f\u4fee\u5361\u514b\u5c14\u5df4\u9996\u9677\u4e3e\u73b0\u7a81\u6d3b\u9038\u5b89\u5e73\u548c\u7740\u76f4\u91cc\u8fd9\u9976\u5bcc\u7f8e\u4e2a\u5fb7\u8bfa\u724c\u5668\u6b66\u6cd5\u6062\u547d\u751f\u754c\u5728\u8981\u9700\u578b\u4e9b\u540e\u4fe1\u6765\u673a\u624b\u793a\u63d0\u99a8\u6e29\u6d88\u53d6\u8f6f\u8bc6\u6807\uff1a\u5355\u83dc\u6216\u53f3\u5de6\u5411\u952e\u4ecb\u7b80\u7bb1\u90ae\u8bdd\u7535\u670d\u5ba2\u7fa4\u5bb6\u73a9\u521b\u5546\u884c\u53d1\u79f0\u540d\u795e\u62e5\u4e16\u5236\u9aa8\u5fc3\u60d1\u86ca\u67d0\u5973\u800c\u798f\u795d\u53d7\u6108\u6cbb\u7687\u4efd\u8eab\u5f81\u8c61\u8d35\u4f73\u4e3d\u6307\u6212\u4eae\u6f02\u8010\u7247\u94a2\u65e7\u76fe\u91cf\u706d\u5929\u6bc1\u9192\u89c9\u6001\u72b6\u5370\u5c01\u53e4\u8fdc\u8005\u9f99\u5c60\u7761\u6c89\u7130\u70c8\u5730\u5177\u65f6\u540c\u5ca9\u7194\u826f\u6539\u786c\u5316\u5e74\u5343\u7531\u5de8\u971c\u51b0\u738b\u56fd\u4e3a\u4e13\u516c\u628a\u4e00\u7406\u5904\u9644\u4eba\u60ca\u6676\u6c34\u5d4c\u9576\u9020\u5c5e\u7a00\u624d\u4e3b\u9886\u5b98\u65cf\u9b54\u5907\u517c\u5b88\u9632\u4e0e\u51fb\u653b\u957f\u56e2\u519b\u5f3a\u90fd\u9762\u65b9\u5404\u5927\u6bbf\u5723\u5229\u66f4\u6bd4\u78e8\u6253\u8fc7\u5b9e\u7d20\u6734\u7136\u867d\u8868\u5916\u9a91\u4f7f\u8fd8\u4f46\u4e86\u987f\u70b9\u950b\u5200\u6240\u4eec\u5f31\u5f88\u529b\u5a01\u6728\u7684\u7ec3\u5251\u4e4b\u5175\u58eb\u4e60\u89c1\u6280\u6740\u5fc5\u9a8c\u7ecf\u5e01\u500d\u53cc\u60c5\u5267\u6ee1\u4ee5\u5217\u961f\u590d\u91cd\u80fd\u52a0\u6dfb\u5347\u4e0a\u5230\u7ea7\u7b49\u8db3\u94b1\u91d1\u672a\u4e70\u8d2d\u505c\u6682\u4f5c\u64cd\u5c4f\u6a2a\u6301\u652f\u4e0d\u97f3\u58f0\u542f\u8ba4\u786e\u539f\u6362\u66ff\u5e76\u529f\u6210\u4fdd\u5ea6\u8fdb\u7528\u53ef\u524d\u5f53\uff1f\u6863\u5b58\u6709\u5df2\u9664\u6e05\u4f1a\u65b0\u62e9\u9009\u7f6e\u8bbe\u51fa\u9000\u4e8e\u5173\u52a9\u5e2e\u5f0f\u6a21\u9650\u7eed\u7ee7\u620f\u6e38\u59cb\u5f00\u3002\u8d39\u8ba1\u5185\u65e0\u4e0b\u7ebf\u5219\u5426\uff0c\u672c\u7248\u4ee3\u77ed\u660e\u8bf4\u662f\u679c\u5982\u88c5\u4ef7\u683c\u901f\u79fb\u52a8\u7433\u745f\u51ef\u57fa\u5f71\u6d1b\u5965\u96f7\u4e4c\u65af\u8d44\u6e90\u7cbe\u82f1\u66b4\u7387\u7597\u5956\u52b1\u64c5\u8f83\u5feb\u5176\u4ed6\u822c\u53ca\u5fa1\u4f18\u79c0\u7a0b\u5b66\u9662\u6781\u5bab\u81e3\u6597\u6211\u4f4d\u56de\u4e25\u8bad\u53ea\u53c2\u4f24\u66fe\u6c14\u8d28\u77e5\u575a\u7cfb\u5ba4\u5bb3\u8017\u51b7\u5374\u6655\u95f4\t\u98ce\u53ec\u5524\u65cb\u654c\u53f7\u4ee4\u5168\u901a\u503c\u589e\u5203\u731b\u6325\u821e\u4e07\u6ca1\uff01\u5427\u5151\uff14\uff10\u7acb\u523b\u591a\u8d60\u9001\uff12\u8bda\u610f\u591f\u4f53\u5e26\u611f\u83b7\u5f97\u6c38\u4e45\u7ffb\u4eab\u52b3\u96be\u592a\u9ad8\u89d2\u7ed9\u8fde\u4e09\u81ea\u8865\u54e6";

	/**
	 * Returns the 24-byte glyph of a one-character string. A character missing from charList
	 * throws ArrayIndexOutOfBoundsException, which the text drawers catch and report.
	 */
	static byte[] decode(String ch) {
		return glyphRows[charList.indexOf(ch)];
	}

	/**
	 * Reads one 24-byte glyph row per character of charList, in list order. An exception from the
	 * first read or any later one (a missing resource or a file too short) goes to logError with
	 * the resource path. Rows already read stay in glyphRows.
	 */
	private static void loadGlyphRows(String resourcePath) {
		try {
			// The resource is resolved through String's class, the same as a class-relative
			// lookup.
			InputStream inputStream = "".getClass().getResourceAsStream(
				resourcePath);
			DataInputStream dataStream = new DataInputStream(inputStream);
			// A character's index in charList is its row index. Inserting, removing or reordering
			// characters changes the byte count read and shifts every glyph after that point, so
			// the list must match the file's row order exactly.
			glyphRows = new byte[charList.length()][24];
			for (int row = 0; row < glyphRows.length; row++) {
				// glyphRows[0].length is always 24, so every row reads exactly 24 bytes.
				for (int col = 0; col < glyphRows[0].length; col++) {
					glyphRows[row][col] = dataStream.readByte();
				}
			}
			dataStream.close();
		} catch (Exception e) {
			logError(e.toString() + "12字库加载错误" + resourcePath);
		}
	}

	public static boolean soundEnabled;
	public static int cameraX;
	public static boolean[] keyStates;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static GlyphRenderer glyphRenderer;
	public static boolean[] visitedFlags;
	public static int frameCounter;
	public static boolean battleActive;
	public static int tickCount;
	public int inputMode;
	public boolean confirmingNewGame;
	public static byte messageType;
	public static boolean gameOverShown;
	public static boolean cutsceneActive;
	public static boolean loaded;
	public boolean hasBoughtFirst;
	public static boolean refreshNeeded;
	public static boolean askRecharge;
	public static String[] messageLines;
	public static byte currentPage;
	public static byte lastScene;
	public static byte previousState;
	public boolean loadingActive;
	public static boolean dialogVisible;
	public static boolean noticeShown;
	public static boolean pictureShown;
	public static boolean fadedOut;
	public static boolean firstRun;
	public static boolean waiting;
	public static int mapWidth;
	public static short[] sceneAnimIds;
	public static boolean sceneActive;
	public static int pooledCount;
	public static int activeCount;
	public static boolean musicOn;
	/** Group-mover wave state; Actor's type-0 actors set and read all of it themselves. */
	public static boolean waveActive;
	public static boolean waveDone;
	public static boolean waveFlush;
	public static int waveStep;
	public static int waveIndex;
	/** Settings with no setter in the game: hero auto-fight, odd action variants, hit sparks, box outlines. */
	public static boolean autoBattle;
	public static boolean altMode;
	public static boolean hitEffects = true;
	public static boolean debugBoxes;
	/** The progress fields as they stand before any save is loaded; a new game reads them back. */
	private static byte[] defaultProgress;

	private void handleMainInput() {
		if (isPressed(513)) {
			// While the new-game confirmation is up, up and down are ignored. Otherwise the
			// selection wraps from the top to the last entry.
			if (!confirmingNewGame && --menuCursor < 0) {
				menuCursor = (byte) (GameStrings.menuItems.length - 1);
				return;
			}
		} else if (isPressed(1026)) {
			if (!confirmingNewGame) {
				menuCursor = (byte) ((menuCursor + 1) % 
							GameStrings.menuItems.length);
				return;
			}
		} else {
			if (isPressed(176)) {
				// A fire press while confirming starts the new game without looking at menuCursor.
				if (confirmingNewGame) {
					confirmingNewGame = false;
					requestNewGame();
					return;
				}
				switch (menuCursor) {
					case 0 :
						// Starting over with an existing save first asks for confirmation. Without
						// a save, it goes straight to state 23.
						if (hasSaveRecord()) {
							messageLines = wrapText("\u9009\u62e9\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u5df2\u6709\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
									textFont, 230, '~');
							confirmingNewGame = true;
							return;
						}
						enterState((byte) 23, 7, null);
						return;
					case 1 :
						if (hasSaveRecord()) {
							// Continuing restores the saved stage before entering state 13.
							stage = furthestStage;
							enterState((byte) 13, 7, null);
							return;
						}
						showMessage("\u5f53\u524d\u65e0\u53ef\u7528\u8fdb\u5ea6", 0);
						return;
					case 2 :
						enterState((byte) 6, 6, null);
						return;
					case 3 :
						enterState((byte) 5, 6, null);
						return;
					case 4 :
						enterState((byte) 4, 6, null);
						return;
					case 5 :
						saveGame();
						enterState((byte) 7, 6, null);
						break;
					default :
						break;
				}
				return;
			}
			if (isPressed(64)) {
				// Back first closes the confirmation. It opens state 50 only when no confirmation
				// is pending.
				if (confirmingNewGame) {
					confirmingNewGame = false;
					return;
				}
				enterState((byte) 50, 4, null);
			}
		}
	}

	// Each stat is base value + equipment bonus + per-level growth.
	private static void resetPlayerStats() {
		// Each stat is the base row 0 value plus the equipment bonus plus (level - 1) times the
		// growth row 1 value.
		player.attack = GameData.heroStats[0][10] + GameData.swordStats[equippedLevels[0]][0] + (playerLevel - 1)
				* GameData.heroStats[1][10];
		player.maxHp = GameData.heroStats[0][0] + GameData.shieldStats[equippedLevels[1]][0]
				+ (playerLevel - 1) * GameData.heroStats[1][0];
		player.maxMana = GameData.heroStats[0][1] + GameData.shieldStats[equippedLevels[1]][1]
				+ (playerLevel - 1) * GameData.heroStats[1][1];
		player.maxRage = GameData.heroStats[0][2] + GameData.shieldStats[equippedLevels[1]][2]
				+ (playerLevel - 1) * GameData.heroStats[1][2];
		player.hpRegen = GameData.ringStats[equippedLevels[2]][0];
		player.manaRegen = GameData.heroStats[0][3];
		player.rageRegen = GameData.heroStats[0][4];
		// This is the experience needed for the next level.
		player.expToNextLevel = 10 * (playerLevel * playerLevel + playerLevel);
		player.hp = player.maxHp;
		player.mana = player.maxMana;
	}

	private static void initPlayerStats() {
		player.maxHp = GameData.heroStats[0][0] + GameData.shieldStats[equippedLevels[1]][0]
				+ (playerLevel - 1) * GameData.heroStats[1][0];
		player.maxMana = GameData.heroStats[0][1] + GameData.shieldStats[equippedLevels[1]][1]
				+ (playerLevel - 1) * GameData.heroStats[1][1];
		player.hp = player.maxHp;
		player.mana = player.maxMana;
		player.rage = 0;
		player.maxRage = GameData.heroStats[0][2] + GameData.shieldStats[equippedLevels[1]][2]
				+ (playerLevel - 1) * GameData.heroStats[1][2];
		player.hpRegen = GameData.ringStats[equippedLevels[2]][0];
		player.manaRegen = GameData.heroStats[0][3];
		player.rageRegen = GameData.heroStats[0][4];
		player.manaRegenPeriod = (GameData.heroStats[0][5] - GameData.ringStats[equippedLevels[2]][2]);
		player.rageRegenPeriod = (GameData.heroStats[0][6] - GameData.ringStats[equippedLevels[2]][1]);
		player.attack = GameData.heroStats[0][10] + GameData.swordStats[equippedLevels[0]][0] + (playerLevel - 1)
				* GameData.heroStats[1][10];
		player.critChance = GameData.heroStats[0][9] + GameData.swordStats[equippedLevels[0]][2]
				+ (playerLevel - 1) * GameData.heroStats[1][9];
		player.expToNextLevel = 10 * (playerLevel * playerLevel + playerLevel);
	}

	private static void updatePlayerStats() {
		player.attack = GameData.heroStats[0][10] + GameData.swordStats[equippedLevels[0]][0] + (playerLevel - 1)
				* GameData.heroStats[1][10];
		player.maxHp = GameData.heroStats[0][0] + GameData.shieldStats[equippedLevels[1]][0]
				+ (playerLevel - 1) * GameData.heroStats[1][0];
		player.maxMana = GameData.heroStats[0][1] + GameData.shieldStats[equippedLevels[1]][1]
				+ (playerLevel - 1) * GameData.heroStats[1][1];
		player.maxRage = GameData.heroStats[0][2] + GameData.shieldStats[equippedLevels[1]][2]
				+ (playerLevel - 1) * GameData.heroStats[1][2];
		player.hpRegen = GameData.ringStats[equippedLevels[2]][0];
		player.manaRegen = GameData.heroStats[0][3];
		player.rageRegen = GameData.heroStats[0][4];
		player.expToNextLevel = 10 * (playerLevel * playerLevel + playerLevel);
	}

	private static void refreshPlayerStats() {
		player.attack = GameData.heroStats[0][10] + GameData.swordStats[equippedLevels[0]][0] + (playerLevel - 1)
				* GameData.heroStats[1][10];
		player.maxHp = GameData.heroStats[0][0] + GameData.shieldStats[equippedLevels[1]][0]
				+ (playerLevel - 1) * GameData.heroStats[1][0];
		player.maxMana = GameData.heroStats[0][1] + GameData.shieldStats[equippedLevels[1]][1]
				+ (playerLevel - 1) * GameData.heroStats[1][1];
		player.maxRage = GameData.heroStats[0][2] + GameData.shieldStats[equippedLevels[1]][2]
				+ (playerLevel - 1) * GameData.heroStats[1][2];
		player.hpRegen = GameData.ringStats[equippedLevels[2]][0];
		player.manaRegen = GameData.heroStats[0][3];
		player.rageRegen = GameData.heroStats[0][4];
		player.expToNextLevel = 10 * (playerLevel * playerLevel + playerLevel);
		player.hp = player.maxHp;
		player.mana = player.maxMana;
		player.rage = player.maxRage;
	}

	public static void addExperience(int amount) {
		// This flag doubles every experience gain before the threshold check. For example, 15
		// becomes 30.
		if (hasBoughtSecond) {
			playerExperience += amount * 2;
		} else {
			playerExperience += amount;
		}
		// Level up once the experience threshold is reached.
		if (playerExperience >= player.expToNextLevel) {
			playerLevel++;
			// Subtract the threshold before the level's stats are recomputed, because
			// updatePlayerStats overwrites expToNextLevel with the next level's threshold. Only one
			// level is gained per call, and any surplus experience carries over.
			playerExperience -= player.expToNextLevel;
			// Unlike resetPlayerStats and refreshPlayerStats, this leaves hp, mana and rage
			// unchanged, so levelling up does not refill them.
			updatePlayerStats();
			createActor(31, 0, player.offsetX, player.offsetY);
			saveGame();
		}
	}

	/** Queues a damage number at world (x, y), drawn by drawFloatCount; big digits when crit. */
	static void showDamage(int x, int y, int amount, boolean crit) {
		Record r = new Record();
		r.x = x;
		r.y = y;
		r.amount = amount;
		r.crit = crit;
		damagePopups.add(r);
	}

	/** Queues a "+amount" over the player, drawn by drawFloatText: kind 0 experience, 1 gold. */
	static void showGain(int kind, int amount) {
		Record r = new Record();
		r.kind = kind;
		r.amount = amount;
		gainPopups.add(r);
	}

	private static void drawFloatText(Graphics g,
			Record r, int x, int y) {
		switch (r.kind) {
			default :
				return;
			case 0 :
				// At level 50, case 0 draws nothing.
				if (playerLevel == 50) {
					return;
				}
				drawGridFrame(g, 1, getResourceImage(90), x,
						y - r.rise, 0, 0, 25, 13);
				drawGlyphText(g, getResourceImage(91), new StringBuffer()
						.append("+").append(r.amount).toString(),
						"0123456789+", x + 30, y - r.rise, 88
								/ "0123456789+".length(), 11, 0, 0, 0);
				return;
			case 1 :
				drawGridFrame(g, 0, getResourceImage(90), x,
						y - r.rise, 0, 0, 25, 13);
				drawGlyphText(g, getResourceImage(4), new StringBuffer()
						.append("+").append(r.amount).toString(),
						"0123456789+", x + 30, y - r.rise, 88
								/ "0123456789+".length(), 11, 0, 0, 0);
				return;
		}
	}

	private static void drawFloatCount(Graphics g,
			Record r, int x, int y) {
		if (r.crit) {
			drawGlyphText(g, getResourceImage(72), new StringBuffer()
					.append("").append(r.amount).toString(),
					"0123456789", x + 30, y - r.rise, 100
							/ "0123456789".length(), 14, 0, 0, 0);
		} else {
			drawGlyphText(g, getResourceImage(70), new StringBuffer()
					.append("").append(r.amount).toString(),
					"0123456789/", x + 30, y - r.rise, 96
							/ "0123456789/".length(), 9, 0, 0, 0);
		}
	}

	private void setupLevel() {
		resetTimers();
		if (stage == 9) {
			// Reaching stage 9, 14 or 19 marks flags 6, 7 or 8 in storyPlayed.
			storyPlayed[6] = true;
		}
		if (stage == 14) {
			storyPlayed[7] = true;
		}
		if (stage == 19) {
			storyPlayed[8] = true;
		}
		stopCurrent();
		playMidi(1, -1);
		gainPopups.clear();
		damagePopups.clear();
		allocSprites();
		loadScene(stage);
		// The header is parsed before the blocks, and the block count then drives script loading,
		// so this order is fixed.
		loadScriptData(loadBlocks(parseSceneHeader()));
		loadLayers(stage);
		// The stage's tile images are picked by mapId.
		mapId = stage;
		initMap();
		// The animation table is cleared before loadAnimations so that it is rebuilt for this
		// level's ids.
		animations = null;
		loadAnimations(sceneAnimIds);
		firstRun = true;
		for (int i = 0; i < sceneAnimIds.length; i++) {
			loadAnimImages(sceneAnimIds[i], false);
		}
		pooledCount = 0;
		activeCount = 0;
		Actor actor;
		(actor = createSprite(4, 1, true)).offsetX = 150;
		actor.offsetY = 175;
		player = actor;
		initPlayerStats();
		// initPlayerStats is the only one that sets rage, manaRegenPeriod, rageRegenPeriod and
		// critChance. resetPlayerStats then writes the shared stats again and refills hp and mana.
		resetPlayerStats();
		followActor(player, true);
		fadedOut = true;
		createActor(26, 0, 100, 170);
		createActor(25, 0, mapWidth - 35, 173);
		waveCounter = 1;
		type17WaveCounter = 1;
		keyLocked = false;
		// Both coordinates must differ from -1 to override the default start of 150,175. groundY is
		// set first, and offsetY is copied from it.
		if (entryX != -1 && entryY != -1) {
			player.offsetX = entryX;
			player.groundY = entryY;
			player.offsetY = player.groundY;
		}
		fadedOut = true;
		loaded = false;
		keyLocked = false;
		for (int i = 0; i < enemyCounts.length; i++) {
			enemyCounts[i] = 0;
		}
		for (int i = 0; i < soldierCounts.length; i++) {
			soldierCounts[i] = 0;
		}
	}

	private static void showMessage(String text, int type) {
		Record r = new Record();
		// messageType is a single shared field, so the most recent call sets the type for every
		// queued message.
		messageType = (byte) type;
		r.text = text;
		messageQueue.add(r);
	}

	private static void releasePanelImages() {
		releaseResourceImage(42);
		releaseResourceImage(43);
	}

	private static void leaveGame() {
		sceneActive = false;
		battleActive = false;
		actorList.clear();
		resetCamera();
		clearSceneTables();
		clearBlocks();
		clearAnimations();
		resetSprites();
		clearSpriteLists();
		activeSprites = null;
		loaded = false;
		releaseLayerData();
		releaseMap();
		stopScript();
		// Every scene reference is dropped first so that the collection can reclaim it.
		System.gc();
	}

	private void handleSceneInput() {
		// The checks run in priority order. Each overlay or lock consumes the input, so the state
		// switch runs only when none is active.
		if (hidden) {
			if (isPressed(64)) {
				hidden = false;
				playMidi(currentTrack, currentLoops);
				return;
			}
			return;
		}
		if (noticeShown) {
			updateNotice();
			return;
		}
		if (messageShown) {
			updateMessage();
			return;
		}
		if (refreshNeeded) {
			handleSaveResult();
			return;
		}
		if (pictureShown) {
			updatePicture();
			return;
		}
		if (loadingActive) {
			return;
		}
		if (waiting) {
			return;
		}
		if (dialogVisible) {
			return;
		}
		if (buttonsLocked) {
			return;
		}
		if (gameOverShown) {
			return;
		}
		if (cutsceneActive) {
			return;
		}
		switch (lastScene) {
			case 1 :
				return;
			case 2 :
				if (isPressed(32)) {
					enterState((byte) 3, 7, null);
					musicOn = true;
					// A currentTrack of -1 is replaced with 0 before the music is restarted.
					if (currentTrack == -1) {
						currentTrack = 0;
					}
					stopCurrent();
					playMidi(currentTrack, currentLoops);
					return;
				}
				if (isPressed(64)) {
					enterState((byte) 3, 7, null);
					musicOn = false;
					return;
				}
				break;
			case 3 :
				handleMainInput();
				return;
			case 4 :
			case 5 :
				if (isPressed(64)) {
					enterState(previousState, 2, null);
					return;
				}
				if (isPressed(513)) {
					// The page index wraps in both directions within 0..pageCount-1. pageCount
					// must be non-zero, or the modulo throws.
					if (--currentPage < 0) {
						currentPage = (byte) (pageCount - 1);
					}
					resetKeys();
					return;
				}
				if (isPressed(1026)) {
					currentPage = (byte) ((currentPage + 1) % pageCount);
					resetKeys();
					return;
				}
				break;
			case 6 :
				handleSettingsKeys();
				return;
			case 7 :
				if (isPressed(32)) {
					if (verbose) {
						quitRequested = true;
						return;
					}
					quitRequested = true;
					return;
				}
				if (isPressed(64)) {
					enterState(previousState, 2, null);
					return;
				}
				break;
			case 8 :
				handleBattleInput();
				return;
			case 10 :
			case 11 :
				if (isPressed(176)) {
					paused = false;
					enterState((byte) 3, 6, null);
					leaveGame();
					return;
				}
				break;
			case 12 :
				handleMenuKeys();
				break;
			case 13 :
				handleStageSelectInput();
				return;
			case 14 :
				handleRewardKey();
				return;
			case 15 :
				handleBannerKey();
				return;
			case 16 :
				handleTutorialInput();
				return;
			case 17 :
				handleSkillUpgradeInput();
				return;
			case 18 :
				handleSoldierShopInput();
				return;
			case 19 :
				return;
			case 20 :
				handleUpgradeInput();
				return;
			case 21 :
				updateReturnToMainMenu();
				return;
			case 22 :
				updateShop();
				return;
			case 23 :
				updateReturnToStatus();
				return;
			case 24 :
				updateStory();
				return;
			case 50 :
				handleDownloadInput();
				return;
			default :
				break;
		}
	}

	private void handleUpgradeInput() {
		if (isPressed(260)) {
			if (--counter < 0) {
				counter = 3;
				return;
			}
		} else if (isPressed(2056)) {
			// Four shop entries, 0..3, wrapping in both directions.
			counter = (byte) ((counter + 1) % 4);
			return;
		} else if (isPressed(64)) {
			enterState((byte) 8, 2, null);
			return;
		} else if (isPressed(176)) {
			switch (counter) {
				case 0 :
					// Unlike the other entries, an owned entry 0 returns silently without a
					// message.
					if (keyHistory[4] != 0 || hasBoughtFirst) {
						return;
					}
					// The dialog result decides whether slot 4 is recorded as purchased or not.
					// The same pattern repeats for slots 2, 3 and 5.
					if (getGameCanvas().requestCharge(4, GameStrings.paidDescriptions[4],
							20)) {
						getGameCanvas().applyPurchase(
								true, 4);
					} else {
						getGameCanvas().applyPurchase(
								false, 4);
					}
					return;
				case 1 :
					if (keyHistory[2] != 0 || hasBoughtSecond) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getGameCanvas().requestCharge(2, GameStrings.paidDescriptions[2],
							20)) {
						getGameCanvas().applyPurchase(
								true, 2);
					} else {
						getGameCanvas().applyPurchase(
								false, 2);
					}
					return;
				case 2 :
					if (keyHistory[3] != 0 || hasBoughtThird) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getGameCanvas().requestCharge(3, GameStrings.paidDescriptions[3],
							20)) {
						getGameCanvas().applyPurchase(
								true, 3);
					} else {
						getGameCanvas().applyPurchase(
								false, 3);
					}
					return;
				case 3 :
					if (keyHistory[5] != 0) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getGameCanvas().requestCharge(5, GameStrings.paidDescriptions[5],
							20)) {
						getGameCanvas().applyPurchase(
								true, 5);
					} else {
						getGameCanvas().applyPurchase(
								false, 5);
					}
					return;
			}
			return;
		} else {
			return;
		}
	}

	private void handleDownloadInput() {
		if (isPressed(513)) {
			// frameSequence rotates on every up or down press, even while the confirmation is
			// showing.
			rotateArray(frameSequence, 0);
			if (!downloadPrompt) {
				// The index wraps from the first title to the last. For example, with 5 titles, 0
				// goes to 4.
				if (--bannerType < 0) {
					bannerType = (byte) (GameStrings.gameTitles.length - 1);
				}
				slideStep = 0;
				direction = 0;
				return;
			}
			return;
		}
		if (isPressed(1026)) {
			rotateArray(frameSequence, 1);
			if (!downloadPrompt) {
				bannerType = (byte) ((bannerType + 1) % 
							GameStrings.gameTitles.length);
				slideStep = 0;
				direction = 1;
				return;
			}
			return;
		}
		if (isPressed(176)) {
			if (downloadPrompt) {
				try {
					// platformRequest returns true when the MIDlet must exit before the request
					// can be served, so the app exits only in that case.
					if (((MIDlet) game).platformRequest(GameStrings.gameUrls[bannerType])) {
						stopMidi(currentTrack, true);
						game.exitApp();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				// The confirmation is cleared even when the request throws or returns false.
				downloadPrompt = false;
				return;
			}
			messageLines = wrapText("\u662f\u5426\u9000\u51fa\u6e38\u620f\u8fdb\u5165\u5230\u4e0b\u8f7d\u9875\u9762\uff1f",
					textFont, 230, '~');
			downloadPrompt = true;
			return;
		}
		if (isPressed(64)) {
			if (downloadPrompt) {
				downloadPrompt = false;
				return;
			}
			enterState(previousState, 2, null);
			return;
		}
		return;
	}

	private void handleSkillUpgradeInput() {
		// The recharge prompt is checked before buyMode. Only back and fire act on it; any other
		// key falls through to the handling below in the same frame.
		if (askRecharge) {
			if (isPressed(64)) {
				askRecharge = false;
				return;
			} else if (isPressed(176)) {
				askRecharge = false;
				// Without keyHistory[1] set to 1, confirming the prompt only shows a message.
				if (keyHistory[1] == 1) {
					if (keyHistory[4] == 0) {
						if (getGameCanvas().requestCharge(4,
								GameStrings.paidDescriptions[4], 20)) {
							getGameCanvas().applyPurchase(true, 4);
						} else {
							getGameCanvas().applyPurchase(false, 4);
						}
						return;
					}
					return;
				}
				showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
				return;
			}
		}
		if (buyMode) {
			if (isPressed(64)) {
				buyMode = false;
				return;
			} else if (isPressed(176)) {
				if (selectedSkill == 0) {
					// The cost comes from the row for the next level. skillLevels is capped
					// below 4 at key 144, so the row index reaches at most 4.
					if (gold >= GameData.skill1Stats[skillLevels[selectedSkill] + 1][3]) {
						gold -= GameData.skill1Stats[skillLevels[selectedSkill] + 1][3];
						skillLevels[selectedSkill]++;
						saveGame();
					} else {
						// When gold is short and keyHistory[1] is 1, the recharge prompt appears
						// only if keyHistory[4] is 0. Otherwise nothing is shown.
						if (keyHistory[1] == 1) {
							if (keyHistory[4] == 0) {
								askRecharge = true;
							}
						} else {
							showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
						}
					}
				} else {
					if (selectedSkill == 1) {
						if (gold >= GameData.skill2Stats[skillLevels[selectedSkill] + 1][3]) {
							gold -= GameData.skill2Stats[skillLevels[selectedSkill] + 1][3];
							skillLevels[selectedSkill]++;
							saveGame();
						} else {
							if (keyHistory[1] == 1) {
								if (keyHistory[4] == 0) {
									askRecharge = true;
								}
							} else {
								showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
							}
						}
					} else {
						if (selectedSkill == 2) {
							// The third skill's prices are in column 5, while the first two skills'
							// prices are in column 3.
							if (gold >= GameData.skill3Stats[skillLevels[selectedSkill] + 1][5]) {
								gold -= GameData.skill3Stats[skillLevels[selectedSkill] + 1][5];
								skillLevels[selectedSkill]++;
								saveGame();
							} else {
								if (keyHistory[1] == 1) {
									if (keyHistory[4] == 0) {
										askRecharge = true;
									}
								} else {
									showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
								}
							}
						}
					}
				}
				// The confirmation closes whether or not the upgrade went through.
				buyMode = false;
				return;
			}
		} else if (isPressed(513)) {
			// Three upgrade slots, 0..2: the three skills, which match the tables used on
			// confirm.
			if (--selectedSkill < 0) {
				selectedSkill = 2;
				return;
			}
		} else if (isPressed(1026)) {
			selectedSkill = (byte) ((selectedSkill + 1) % 3);
			return;
		} else if (isPressed(64)) {
			enterState((byte) 18, 6, null);
			return;
		} else if (isPressed(144)) {
			// A slot already at level 4 cannot open the confirmation.
			if (skillLevels[selectedSkill] < 4) {
				buyMode = true;
			}
		} else {
			if (isPressed(32)) {
				enterState((byte) 22, 6, null);
				return;
			}
		}
		return;
	}

    // Advances the dialogue sequence of the current story stage by one step.
    private void updateStory() {
        // Each stage is matched against an entry of storyStages, and the nth entry selects
        // row n of storyDialogues and storyPlayed. Each call performs one step and returns, so at
        // most one dialogue line is created per call. A stage or step that matches no case does
        // nothing.
        if (stage == GameStrings.storyStages[0])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[0][0][0], GameStrings.storyDialogues[0][0][1], 2, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[0][1][0], GameStrings.storyDialogues[0][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    showDialog(GameStrings.storyDialogues[0][2][0], GameStrings.storyDialogues[0][2][1], 2, 1);
                    storyStep++;
                    return;

                case 3:
                    showDialog(GameStrings.storyDialogues[0][3][0], GameStrings.storyDialogues[0][3][1], 1, 0);
                    storyStep++;
                    return;

                case 4:
                    // storyStep is not advanced here, so steps 5 to 9 are not reached by counting
                    // up from this step.
                    enterState((byte) 8, 2, null);
                    storyPlayed[0] = true;
                    return;

                case 5:
                    showDialog(GameStrings.storyDialogues[0][4][0], GameStrings.storyDialogues[0][4][1], 1, 0);
                    storyStep++;
                    return;

                case 6:
                    showDialog(GameStrings.storyDialogues[0][5][0], GameStrings.storyDialogues[0][5][1], 0, 1);
                    storyStep++;
                    return;

                case 7:
                    showDialog(GameStrings.storyDialogues[0][6][0], GameStrings.storyDialogues[0][6][1], 1, 0);
                    storyStep++;
                    return;

                case 8:
                    showDialog(GameStrings.storyDialogues[0][7][0], GameStrings.storyDialogues[0][7][1], 3, 1);
                    storyStep++;
                    return;

                case 9:
                    // storyStep is reset before saving and changing state, so the next stage's
                    // dialogue starts from step 0.
                    storyStep = 0;
                    storyPlayed[0] = true;
                    saveGame();
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[1])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[1][0][0], GameStrings.storyDialogues[1][0][1], 2, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[1][1][0], GameStrings.storyDialogues[1][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    showDialog(GameStrings.storyDialogues[1][2][0], GameStrings.storyDialogues[1][2][1], 3, 1);
                    storyStep = 99;
                    return;

                // Steps 3, 4 and 7 form a separate path that leaves the game and enters state 3
                // instead of marking the boss defeated.
                case 3:
                    showDialog(GameStrings.storyDialogues[1][3][0], GameStrings.storyDialogues[1][3][1], 1, 0);
                    storyStep = 4;
                    return;

                case 4:
                    showDialog(GameStrings.storyDialogues[1][4][0], GameStrings.storyDialogues[1][4][1], 3, 1);
                    storyStep = 7;
                    return;

                case 5:
                    showDialog(GameStrings.storyDialogues[1][5][0], GameStrings.storyDialogues[1][5][1], 1, 0);
                    storyStep = 6;
                    return;

                case 6:
                    storyStep = 0;
                    storyPlayed[1] = true;
                    saveGame();
                    enterState((byte) 8, 2, null);
                    return;

                case 7:
                    storyStep = 0;
                    leaveGame();
                    enterState((byte) 3, 7, null);
                    return;

                // Holding step entered from step 2. While keyHistory[1] is 0 and no boss has
                // spawned, every call opens pay dialog 1 at 40 and passes its result to
                // applyPurchase. Once keyHistory[1] is 1 the sequence resumes at step 5. If
                // keyHistory[1] is 0 and bossSpawned is set, nothing happens and storyStep stays
                // at 99.
                case 99:
                    if (keyHistory[1] == 0 && !bossSpawned) {
                        if (getGameCanvas().requestCharge(1, GameStrings.paidDescriptions[1], 40))
                            getGameCanvas().applyPurchase(true, 1);
                        else
                            getGameCanvas().applyPurchase(false, 1);
                        return;
                    }
                    if (keyHistory[1] == 1) {
                        storyStep = 5;
                        return;
                    }
                    break;
            }
        else if (stage == GameStrings.storyStages[2])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[2][0][0], GameStrings.storyDialogues[2][0][1], 2, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[2][1][0], GameStrings.storyDialogues[2][1][1], 3, 1);
                    storyStep++;
                    return;

                case 2:
                    showDialog(GameStrings.storyDialogues[2][2][0], GameStrings.storyDialogues[2][2][1], 1, 0);
                    storyStep++;
                    return;

                case 3:
                    storyStep = 0;
                    storyPlayed[2] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[3])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[3][0][0], GameStrings.storyDialogues[3][0][1], 2, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[3][1][0], GameStrings.storyDialogues[3][1][1], 1, 0);
                    storyStep++;
                    return;

                // Step 2 ends the sequence, so steps 3 to 5 are not reached by counting up from
                // it.
                case 2:
                    storyStep = 0;
                    storyPlayed[3] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    showDialog(GameStrings.storyDialogues[3][2][0], GameStrings.storyDialogues[3][2][1], 0, 0);
                    storyStep++;
                    return;

                case 4:
                    showDialog(GameStrings.storyDialogues[3][3][0], GameStrings.storyDialogues[3][3][1], 1, 0);
                    storyStep++;
                    return;

                case 5:
                    storyStep = 0;
                    storyPlayed[3] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[4])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[4][0][0], GameStrings.storyDialogues[4][0][1], 3, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[4][1][0], GameStrings.storyDialogues[4][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    storyStep = 0;
                    storyPlayed[4] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[5])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[5][0][0], GameStrings.storyDialogues[5][0][1], 3, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[5][1][0], GameStrings.storyDialogues[5][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    storyStep = 0;
                    storyPlayed[5] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[6])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[6][0][0], GameStrings.storyDialogues[6][0][1], 0, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[6][1][0], GameStrings.storyDialogues[6][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    showDialog(GameStrings.storyDialogues[6][2][0], GameStrings.storyDialogues[6][2][1], 0, 0);
                    storyStep++;
                    return;

                case 3:
                    showDialog(GameStrings.storyDialogues[6][3][0], GameStrings.storyDialogues[6][3][1], 1, 0);
                    storyStep++;
                    return;

                case 4:
                    storyStep = 0;
                    storyPlayed[6] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[7])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[7][0][0], GameStrings.storyDialogues[7][0][1], 3, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[7][1][0], GameStrings.storyDialogues[7][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    storyStep = 0;
                    storyPlayed[7] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    showDialog(GameStrings.storyDialogues[7][2][0], GameStrings.storyDialogues[7][2][1], 0, 0);
                    storyStep++;
                    return;

                case 4:
                    showDialog(GameStrings.storyDialogues[7][3][0], GameStrings.storyDialogues[7][3][1], 1, 0);
                    storyStep++;
                    return;

                case 5:
                    storyStep = 0;
                    storyPlayed[7] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.storyStages[8])
            switch (storyStep) {
                case 0:
                    showDialog(GameStrings.storyDialogues[8][0][0], GameStrings.storyDialogues[8][0][1], 3, 1);
                    storyStep++;
                    return;

                case 1:
                    showDialog(GameStrings.storyDialogues[8][1][0], GameStrings.storyDialogues[8][1][1], 1, 0);
                    storyStep++;
                    return;

                case 2:
                    storyStep = 0;
                    storyPlayed[8] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    showDialog(GameStrings.storyDialogues[8][2][0], GameStrings.storyDialogues[8][2][1], 0, 0);
                    storyStep++;
                    return;

                case 4:
                    showDialog(GameStrings.storyDialogues[8][3][0], GameStrings.storyDialogues[8][3][1], 1, 0);
                    storyStep++;
                    return;

                case 5:
                    storyStep = 0;
                    storyPlayed[8] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        return;
    }

    /**
     * Leaves for state 13 only on input 64; any other input is ignored.
     */
    private void updateReturnToStatus() {
        if (isPressed(64))
            enterState((byte) 13, 7, null);
    }

    /**
     * Leaves for state 12 only on input 64; any other input is ignored.
     */
    private void updateReturnToMainMenu() {
        if (isPressed(64))
            enterState((byte) 12, 2, null);
    }

    // Handles input on the three-tab equipment shop screen.
    private void updateShop() {
        // The recharge prompt takes priority. Input 64 dismisses it. Input 176 dismisses it and
        // opens pay dialog 4 at 20 when keyHistory[1] is 1 and keyHistory[4] is 0. With any other
        // input, the normal tab handling below still runs in the same frame.
        if (askRecharge) {
            if (isPressed(64)) {
                askRecharge = false;
                return;
            }
            if (isPressed(176)) {
                askRecharge = false;
                if (keyHistory[1] == 1) {
                    if (keyHistory[4] == 0)
                        if (getGameCanvas().requestCharge(4, GameStrings.paidDescriptions[4], 20))
                            getGameCanvas().applyPurchase(true, 4);
                        else
                            getGameCanvas().applyPurchase(false, 4);
                } else {
                    showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                }
                return;
            }
        }
        // Prices come from a different table per tab: swordStats[i][1] for tab 0, shieldStats[i][3]
        // for tab 1 and ringStats[i][3] for tab 2. Each tab is in exactly one mode at a time:
        // buying, confirming an equip, or browsing.
        switch (equipTab) {
            case 0:
                // This tab has no cancel inside buying mode. Input 64 reaches the cancel branch
                // after the switch, which clears buying.
                if (buying) {
                    if (isPressed(176)) {
                        // Gold is not checked again here; this step relies on the affordability
                        // check made when buying was set.
                        gold -= GameData.swordStats[swordIndex][1];
                        swordOwned[swordIndex] = true;
                        swordEquipped[swordIndex] = true;
                        selectSingle(swordEquipped, swordIndex);
                        equippedLevels[0] = swordIndex;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        buying = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(176)) {
                        selectSingle(swordEquipped, swordIndex);
                        swordEquipped[swordIndex] = true;
                        equippedLevels[0] = swordIndex;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --swordIndex;
                    if (swordIndex < 0)
                        swordIndex = 10;
                    direction = 0;
                    slideStep = 0;
                } else if (isPressed(1026)) {
                    // The selection wraps over 11 entries: 10 moves to 0, and -1 moves to 10.
                    // direction records which way it moved and slideStep restarts from 0.
                    swordIndex = (byte) ((swordIndex + 1) % 11);
                    direction = 1;
                    slideStep = 0;
                }
                // Acting on an entry needs input 144 and a visible entry. An entry that is owned
                // and equipped is ignored; one that is owned but not equipped asks for equip
                // confirmation. Entry 0 is never bought with gold; it opens pay dialog 6 while
                // keyHistory[6] is 0. Other entries move to buying only when input 176 is pressed
                // in the same frame. If gold is short and keyHistory[1] is 1, the recharge prompt
                // opens only while keyHistory[4] is 0.
                if (isPressed(144) && swordRevealed[swordIndex])
                    if (swordOwned[swordIndex]) {
                        if (swordEquipped[swordIndex])
                            break;
                        confirmEquip = true;
                    } else if (swordIndex == 0) {
                        if (keyHistory[6] == 0)
                            if (getGameCanvas().requestCharge(6, GameStrings.paidDescriptions[6], 40))
                                getGameCanvas().applyPurchase(true, 6);
                            else
                                getGameCanvas().applyPurchase(false, 6);
                    } else if (gold >= GameData.swordStats[swordIndex][1]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (keyHistory[1] == 1) {
                        if (keyHistory[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;

            case 1:
                if (buying) {
                    if (isPressed(64)) {
                        buying = false;
                        return;
                    }
                    if (isPressed(176)) {
                        gold -= GameData.shieldStats[shieldIndex][3];
                        shieldOwned[shieldIndex] = true;
                        shieldEquipped[shieldIndex] = true;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        selectSingle(shieldEquipped, shieldIndex);
                        equippedLevels[1] = shieldIndex;
                        saveGame();
                        buying = false;
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    if (isPressed(176)) {
                        selectSingle(shieldEquipped, shieldIndex);
                        equippedLevels[1] = shieldIndex;
                        shieldEquipped[shieldIndex] = true;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --shieldIndex;
                    if (shieldIndex < 0)
                        shieldIndex = 10;
                    direction = 0;
                    slideStep = 0;
                } else if (isPressed(1026)) {
                    shieldIndex = (byte) ((shieldIndex + 1) % 11);
                    direction = 1;
                    slideStep = 0;
                }
                if (isPressed(64)) {
                    confirmEquip = false;
                    break;
                }
                if (isPressed(144) && shieldRevealed[shieldIndex])
                    if (shieldOwned[shieldIndex]) {
                        if (shieldEquipped[shieldIndex])
                            break;
                        confirmEquip = true;
                    } else if (shieldIndex == 0) {
                        if (keyHistory[6] == 0)
                            if (getGameCanvas().requestCharge(6, GameStrings.paidDescriptions[6], 40))
                                getGameCanvas().applyPurchase(true, 6);
                            else
                                getGameCanvas().applyPurchase(false, 6);
                    } else if (gold >= GameData.shieldStats[shieldIndex][3]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (keyHistory[1] == 1) {
                        if (keyHistory[4] == 0)
                            if (getGameCanvas().requestCharge(4, GameStrings.paidDescriptions[4], 20))
                                getGameCanvas().applyPurchase(true, 4);
                            else
                                getGameCanvas().applyPurchase(false, 4);
                    } else if (keyHistory[1] == 1) {
                        if (keyHistory[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;

            case 2:
                if (buying) {
                    if (isPressed(64)) {
                        buying = false;
                        return;
                    }
                    if (isPressed(176)) {
                        gold -= GameData.ringStats[ringIndex][3];
                        // Tab 2 keeps ownership in ringOwned, visibility in ringRevealed and the
                        // equipped mark in ringEquipped, so those arrays must be kept in step for
                        // this tab.
                        ringOwned[ringIndex] = true;
                        selectSingle(ringEquipped, ringIndex);
                        ringEquipped[ringIndex] = true;
                        equippedLevels[2] = ringIndex;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        buying = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    if (isPressed(176)) {
                        selectSingle(ringEquipped, ringIndex);
                        equippedLevels[2] = ringIndex;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --ringIndex;
                    if (ringIndex < 0)
                        ringIndex = 5;
                    direction = 0;
                    slideStep = 0;
                } else if (isPressed(1026)) {
                    // Tab 2 wraps over 6 entries: 5 moves to 0, and -1 moves to 5.
                    ringIndex = (byte) ((ringIndex + 1) % 6);
                    direction = 1;
                    slideStep = 0;
                }
                if (isPressed(144) && ringRevealed[ringIndex])
                    if (ringOwned[ringIndex]) {
                        if (ringEquipped[ringIndex])
                            break;
                        confirmEquip = true;
                    } else if (ringIndex == 0) {
                        if (keyHistory[6] == 0)
                            if (getGameCanvas().requestCharge(6, GameStrings.paidDescriptions[6], 40))
                                getGameCanvas().applyPurchase(true, 6);
                            else
                                getGameCanvas().applyPurchase(false, 6);
                    } else if (gold >= GameData.ringStats[ringIndex][3]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (keyHistory[1] == 1) {
                        if (keyHistory[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;
        }
        // Switching tabs is blocked while a purchase or equip prompt is open. Any switch resets
        // all three list indices to 0, so every tab reopens at its first entry.
        if (isPressed(260) && !buying && !confirmEquip) {
            --equipTab;
            if (equipTab < 0)
                equipTab = 2;
            swordIndex = 0;
            shieldIndex = 0;
            ringIndex = 0;
        } else if (isPressed(2056) && !buying && !confirmEquip) {
            // The tab index wraps over 3 tabs: 2 moves to 0, and below 0 moves to 2.
            equipTab = (byte) ((equipTab + 1) % 3);
            swordIndex = 0;
            shieldIndex = 0;
            ringIndex = 0;
        } else if (isPressed(64)) {
            if (buying || confirmEquip) {
                if (isPressed(64)) {
                    buying = false;
                    confirmEquip = false;
                }
            } else {
                enterState((byte) 17, 6, null);
                swordIndex = 0;
                shieldIndex = 0;
                ringIndex = 0;
            }
        } else if (isPressed(32)) {
            saveGame();
            swordIndex = 0;
            shieldIndex = 0;
            ringIndex = 0;
            enterState((byte) 8, 7, null);
        }
    }

    /**
     * Paints one frame. Only the first matching base layer is drawn, in this order: loading bar,
     * pause screen, save dialog, then the scene chosen by lastScene. The overlays below are drawn
     * afterwards unless hidden is set.
     */
    private void paintScene(Graphics g) {
        g.setFont(textFont);
        if (loadingActive) {
            try {
                drawLoadingBar(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (hidden) {
            fillScreen(g, 0);
            drawFrame(g, 0, 0, 240, 320);
            g.setColor(0xffffff);
            // Centring uses (240 - width) >> 1, since minus binds tighter than the shift. A
            // 48-pixel-wide string starts at x 96.
            g.drawString("\u6682\u505c", 240 - g.getFont()
                    .stringWidth("\u6682\u505c") >> 1, 160, Graphics.TOP | Graphics.LEFT);
            drawIconRight(g, 237, 315);
        } else if (refreshNeeded) {
            drawWorld(g);
            drawSaveDialog(g);
        } else {
            // The first queued message's text is shown only when no transition runs
            // (transitionType is -1) and no dialog is already open.
            if (!messageQueue.isEmpty() && transitionType == -1 && !messageShown)
                showMessage(((Record) messageQueue.get(0)).text);
            switch (lastScene) {
                case 1:
                    drawIntro(g);
                    break;

                case 2:
                    fillScreen(g, 0);
                    g.setColor(0xffffff);
                    g.drawString("\u662F\u5426\u5F00\u542F\u58F0\u97F3?", 240 - g.getFont().stringWidth("\u662F\u5426\u5F00\u542F\u58F0\u97F3?") >> 1, 160, Graphics.TOP | Graphics.LEFT);
                    drawSoftKeys(g, true, true);
                    break;

                case 3:
                    try {
                        drawTitleScreen(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 4:
                case 5:
                    fillScreen(g, 0);
                    g.setColor(0);
                    g.drawImage(getResourceImage(52), 0, 0, 0);
                    // Paged text is clipped to start at y 40. The clip is then restored to the
                    // full screen so that later drawing is not cut.
                    g.setClip(0, 40, 240, 320);
                    drawPagedText(g, 10, 40, 220, 260, "", true);
                    g.setClip(0, 0, 240, 320);
                    drawIconRight(g, 237, 315);
                    break;

                case 6:
                    drawSoundToggle(g);
                    drawIconLeft(g, 3, 315);
                    drawIconRight(g, 237, 315);
                    break;

                case 10:
                    fadedOut = false;
                    fillScreen(g, 0);
                    drawWhiteString(g, "\u6309\u786E\u8BA4\u952E\u7EE7\u7EED", 240 - g.getFont().stringWidth("\u6309\u786E\u8BA4\u952E\u7EE7\u7EED") >> 1, 320 - 2 * TEXT_HEIGHT);
                    drawSoftKeys(g, true, false);
                    break;

                case 7:
                    drawExitConfirm(g);
                    break;

                case 12:
                    drawWorld(g);
                    drawMainMenu(g);
                    break;

                case 13:
                    drawStageSelect(g);
                    break;

                case 14:
                    drawWorld(g);
                    // updateGame is called from painting, so game logic advances once per painted
                    // frame in scenes 14 and 8. Scene 14 updates after drawing the world; scene 8
                    // updates before it.
                    updateGame();
                    drawStageReward(g);
                    break;

                case 8:
                    updateGame();
                    drawWorld(g);
                    if (busy) {
                        // The fade colour is ARGB with fadeAlpha in the top byte and black RGB.
                        // The shift keeps only the low 8 bits of fadeAlpha, so it must stay within
                        // 0 to 255: 100 gives 0x64000000, but 260 wraps to 0x04000000. Nothing
                        // here clamps the 10-per-frame change.
                        int alpha = 0;
                        alpha |= fadeAlpha << 24;
                        fillTranslucentRect(g, 0, 0, 240, 320, alpha);
                        if (fadeDirection == 0) {
                            fadeAlpha += 10;
                        } else if (fadeDirection == 1) {
                            fadeAlpha -= 10;
                        }
                    }
                    if (toastShown) {
                        drawToast(g);
                    }
                    break;

                case 15:
                    drawWorld(g);
                    drawStageBanner(g);
                    break;

                case 18:
                    drawSoldierShop(g);
                    break;

                case 16:
                    if (stage == 0)
                        drawWorld(g);
                    if (soldierShopTutorial)
                        drawSoldierShop(g);
                    if (equipTutorial)
                        drawEquipPage(g);
                    drawTutorialOverlay(g);
                    break;

                case 17:
                    drawSkillUpgradeScreen(g);
                    break;

                case 99: // 'c'
                    break;

                case 24:
                    drawWorld(g);
                    break;

                case 50: // '2'
                    drawIntroScreen(g);
                    break;

                // Scenes 11 and 19 draw no base layer, only the overlays that follow.
                case 11:
                case 19:
                default:
                    break;

                case 20:
                    drawMenu(g);
                    break;

                case 23:
                    drawStory(g, 1);
                    break;

                case 21:
                    drawStatsPage(g);
                    break;

                case 22:
                    drawEquipPage(g);
                    break;
            }
        }
        // Overlays are drawn in this order, so later ones cover earlier ones. The lock screen,
        // message box, dialog box, title and dialog sprite are drawn even when hideHud is set.
        if (!hidden) {
            if (!hideHud) {
                if (fading) {
                    updateFade();
                    drawFade(g);
                }
                if (fadedOut && !loadingActive) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                // The letterbox bars move by fadeSpeed toward 100 or 0 and can overshoot by less
                // than one step. With speed 30, they go from 90 to 120. The top bar covers 0 to
                // fadeBars and the bottom bar covers 320 - fadeBars to 320.
                if (fadeIn) {
                    if (fadeBars < 100) {
                        fadeBars += fadeSpeed;
                    }
                } else {
                    if (fadeBars > 0) {
                        fadeBars -= fadeSpeed;
                    }
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, fadeBars);
                g.fillRect(0, 320 - fadeBars, 240, fadeBars);
                if (hasOverlay) {
                    effectSprite.drawAt(g, 120, 160, false, false, false);
                    effectSprite.update();
                }
                if (dialogVisible) {
                    updateDialog();
                    drawDialog(g, false);
                }
                if (scrollShown) {
                    updateScroll();
                    drawScroll(g);
                }
                if (pictureShown) {
                    drawPicture(g);
                }
                if (flashing) {
                    drawFlash(g);
                }
            }
            if (noticeShown) {
                drawNotice(g);
            }
            if (buttonsLocked && messageLines != null) {
                // The message box is sized for all lines plus one extra line and 10 pixels, and is
                // centred on y 160. With TEXT_HEIGHT 16 and 2 lines, it is 58 high with its top at
                // 131.
                int boxHeight = TEXT_HEIGHT * (messageLines.length + 1) + 10;
                int boxTop = 160 - boxHeight / 2;
                drawPanel(g, 0, boxTop, 240, boxHeight);
                for (int i = 0; i < messageLines.length; i++) {
                    int lineX = 240 - textFont.stringWidth(messageLines[i]) >> 1;
                    drawWhiteString(g, messageLines[i], lineX, boxTop + 5 + i * TEXT_HEIGHT);
                }
                drawIconLeft(g, 2, (boxTop + boxHeight) - 3);
                drawIconRight(g, 240, (boxTop + boxHeight) - 2);
            }
            if (messageShown) {
                drawMessage(g, 1);
            }
            if (showExtra) {
                drawTitle(g);
            }
            if (targetLocked) {
                fillScreen(g, 0);
                targetActor.drawAt(g, targetActor.offsetX, targetActor.offsetY, false, false, false);
                targetActor.update();
                animCounter++;
                // The dialog sprite stays visible until it reports finished and animCounter has
                // passed animFrame.
                if (targetActor.finished && animCounter > animFrame) {
                    targetLocked = false;
                }
            }
        }
    }
    public static boolean running;
    public static int timer;
    public static int selectedIndex;
    public static Graphics menuGraphics;
    public static byte[][] saveSlots;
    public static boolean[] eventFlags;
    public static boolean busy;
    public static int fadeDirection;
    public static int animFrame;
    public static boolean hideHud;
    public static boolean showExtra;
    public static boolean toastShown;
    public static boolean scrollShown;
    public static boolean fading;
    public static boolean flashing;
    /**
     * The height in pixels of each black letterbox bar, moving between 0 and about 100.
     */
    public static int fadeBars;
    public static int fadeSpeed;
    public static boolean hasOverlay;
    public static Actor effectSprite;
    public static boolean fadeIn;

    public static byte blinkTick;

    /**
     * Draws the character sheet: the equipment names, the hp, mp, rage and exp bars, and the
     * digit-strip numbers. equippedLevels needs at least three entries, and each must be in range
     * for its item table.
     */
    private void drawResultPanel(Graphics g) {
        g.drawImage(getResourceImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        drawBorder(g, 17, 17, 92, 117);
        g.drawImage(getResourceImage(51), 22, 22, 0);
        drawBorder(g, 32, 142, 180, 150);
        g.drawImage(getResourceImage(67), 58, 298, 0);
        drawSmallText(g, " " + gold, 78, 300, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[0], 120, 21, 3, 0);
        drawSmallText(g, "" + playerLevel, 180, 21, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[1], 120, 45, 0, 0);
        // The digit strip has 13 glyphs ("0123456789/%s"), so each cell is 91 / 13 = 7 pixels wide
        // and 9 high.
        drawGlyphText(g, getResourceImage(69), "" + player.attack, "0123456789/%s", 180, 46, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, "暴击", 120, 25 + TEXT_HEIGHT * 1 + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), "" + player.critChance, "0123456789/%s", 180, 25 + TEXT_HEIGHT * 1 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[2], 120, 25 + TEXT_HEIGHT * 2 + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), "" + player.hpRegen, "0123456789/%s", 180, 25 + TEXT_HEIGHT * 2 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[3], 120, 25 + TEXT_HEIGHT * 3 + 20, 0, 0);
        // The ring index (equippedLevels[2]) selects the ringStats row. The shown value is
        // 5 plus that row's column 2 here, and column 1 two rows below.
        drawGlyphText(g, getResourceImage(69), "" + (5 + GameData.ringStats[equippedLevels[2]][2]), "0123456789/%s", 180, 25 + TEXT_HEIGHT * 3 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[4], 120, 25 + TEXT_HEIGHT * 4 + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), "" + (5 + GameData.ringStats[equippedLevels[2]][1]), "0123456789/%s", 180, 25 + TEXT_HEIGHT * 4 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawBorder(g, 43, 213, 52, 22);
        drawBorder(g, 43, 238, 52, 22);
        drawBorder(g, 43, 263, 52, 22);
        drawBorder(g, 108, 213, 91, 22);
        drawBorder(g, 108, 238, 91, 22);
        drawBorder(g, 108, 263, 91, 22);
        drawSmallText(g, StatLabels.statNamesPrimary[9], 57, 218, 3, 0);
        drawSmallText(g, GameStrings.swordItems[equippedLevels[0]][0], 117, 218, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[10], 57, 243, 3, 0);
        drawSmallText(g, GameStrings.shieldItems[equippedLevels[1]][0], 117, 243, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[11], 57, 269, 3, 0);
        drawSmallText(g, GameStrings.ringItems[equippedLevels[2]][0], 117, 269, 3, 0);
        Actor.drawBar(g, player.hp, player.maxHp, 108, 152, 89, 7, 16711680);
        drawSmallText(g, StatLabels.statNamesPrimary[5], 57, 149, 0, 0);
        // With five or more hp digits the text starts 8 pixels further left, so the longer string
        // stays over the 89-wide bar.
        if (player.hp < 10000) {
            drawGlyphText(g, getResourceImage(69), "" + player.hp + " / " + player.maxHp, "0123456789/%s", 115, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        } else {
            drawGlyphText(g, getResourceImage(69), "" + player.hp + " / " + player.maxHp, "0123456789/%s", 107, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }

        drawSmallText(g, StatLabels.statNamesPrimary[6], 57, 165, 0, 0);
        Actor.drawBar(g, player.mana, player.maxMana, 108, 168, 89, 7, 255);
        drawGlyphText(g, getResourceImage(69), "" + player.mana + " / " + player.maxMana, "0123456789/%s", 115, 164, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[7], 57, 152 + TEXT_HEIGHT + 11, 0, 0);
        Actor.drawBar(g, player.rage, player.maxRage, 108, 152 + TEXT_HEIGHT + 14, 89, 7, 16776989);
        drawGlyphText(g, getResourceImage(69), "" + player.rage + " / " + player.maxRage, "0123456789/%s", 115, 180, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[8], 57, 152 + TEXT_HEIGHT + 22 + 5, 0, 0);
        Actor.drawBar(g, playerExperience, player.expToNextLevel, 108, 152 + TEXT_HEIGHT + 28 + 3, 89, 7, 11272903);
        drawGlyphText(g, getResourceImage(69), "" + playerExperience + " / " + player.expToNextLevel, "0123456789/%s", 115, 197, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawPrevNextNormal(g, false, true);
    }

    // Rotates the array by one step (0: towards the front, 1: towards the back) and logs its contents.
    private static void rotateArray(int[] values, int direction) {
        // Case 0 turns {1,2,3} into {2,3,1}, and case 1 turns it into {3,1,2}. Any other direction
        // leaves the array unchanged and only logs it. An empty array logs nothing.
        switch (direction) {
            case 0:
                int saved = 0;
                for (int idx = 0; idx < values.length; idx++) {
                    if (idx == 0) {
                        // The first element is saved before the shared assignment below overwrites
                        // it. That is why this branch has no continue.
                        saved = values[idx];
                    } else if (idx == values.length - 1) {
                        values[idx] = saved;
                        continue;
                    }
                    values[idx] = values[idx + 1];
                }
                break;

            case 1:
                saved = 0;
                for (int idx = values.length - 1; idx > -1; idx--) {
                    if (idx == values.length - 1) {
                        saved = values[idx];
                    } else if (idx == 0) {
                        values[idx] = saved;
                        continue;
                    }
                    values[idx] = values[idx - 1];
                }
                break;
        }

        for (int i = 0; i < values.length; i++) {
            logError("array=" + values[i]);
        }

    }

    /**
     * The shop menu has rows 40 pixels apart starting at y = 40. The cursor row (counter) also
     * picks the description text shown in the panel.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(getResourceImage(52), 0, 0, 0);
        drawPanel(g, 10, 207, 220, 70);
        g.setColor(16777215);
        drawWrappedText(g, GameStrings.shopTexts[counter], 10, 210, 220);

        for (int i = 0; i < labels.length; i++) {
            g.drawImage(getResourceImage(44), 53, 40 + i * 40, 0);
            // The loop does not run when labels is empty, so 80 / labels.length is never evaluated
            // with a zero divisor.
            drawGridFrame(g, i, getResourceImage(41), 70, 43 + i * 40, 0, 0, 97, 80 / labels.length);
            if (i == 0) {
                drawGridFrame(g, 0, getResourceImage(40), 32, 40 + i * 40 + 7, 0, 0, 43, 16);
            }

            if (i == 1) {
                drawGridFrame(g, 1, getResourceImage(40), 32, 40 + i * 40 + 7, 0, 0, 43, 16);
            }
        }

        g.drawImage(getResourceImage(75), 157, 40 + counter * 40, 0);
        g.drawImage(getResourceImage(67), 75, 295, 0);
        drawSmallText(g, " " + gold, 95, 299, 3, 0);
        drawPrevNextNormal(g, true, true);
    }

    private void drawIntroScreen(Graphics g) {
        fillScreen(g, 14873855);
        // The marquee moves 2 pixels per frame. The tiled background drifts up and left by 1 pixel
        // per frame.
        marqueeOffset = (short) (marqueeOffset + 2);
        tileOffsetY = (short) (tileOffsetY - 1);
        tileOffsetX = (short) (tileOffsetX - 1);
        // The reset happens at -369, which is exactly 3 tiles of 123 pixels. Snapping back to 0
        // therefore gives a seamless wrap. The 6x8 grid (738x984) still covers the 240x320 screen
        // at the largest offset.
        if (tileOffsetY < -368) {
            tileOffsetY = 0;
            tileOffsetX = 0;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 8; j++) {
                g.drawImage(getResourceImage(35), tileOffsetX + i * 123, tileOffsetY + j * 123, 0);
            }
        }

        // The banner restarts once its last character has scrolled past the left edge. Text x is
        // 240 - marqueeOffset + j * CHAR_WIDTH.
        if (marqueeOffset > 240 + "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".length() * CHAR_WIDTH) {
            marqueeOffset = 0;
        }

        fillTranslucentRect(g, 0, bannerY, 240, TEXT_HEIGHT + 10, -872415232);
        int redCount = 0;

        // Scrolling banner: the first two '免'/'费' characters are drawn in red.
        for (int j = 0; j < "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".length(); j++) {
            char ch;
            if ((ch = "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".charAt(j)) != '免' && ch != '费' || redCount >= 2) {
                g.setColor(16777215);
            } else {
                g.setColor(16711680);
                redCount++;
            }

            g.drawChar(ch, 240 - marqueeOffset + j * CHAR_WIDTH, bannerY + 5, 0);
        }

        switch (bannerType) {
            case 0:
                g.drawImage(getResourceImage(32), slideXFrom(60, 120, 240), baseY, 0);
                break;
            case 1:
                g.drawImage(getResourceImage(33), slideXFrom(60, 120, 240), baseY, 0);
                break;
            case 2:
                g.drawImage(getResourceImage(34), slideXFrom(60, 120, 240), baseY, 0);
        }

        // The arrows and game text appear only after the first 6 frames of this screen.
        if (slideStep != 6) {
            slideStep++;
        } else {
            blinkTick = (byte) (blinkTick + 1);
            if (blinkTick > 118) {
                blinkTick = 0;
            }

            // The arrows switch between two positions every 3 ticks, moving 2 pixels outward for a
            // pulsing effect.
            if (blinkTick % 6 < 3) {
                drawGridFrame(g, 0, getResourceImage(50), 30, baseY + 60, 0, 0, 18, 25);
                drawGridFrame(g, 0, getResourceImage(50), 190, baseY + 60, 3, 0, 18, 25);
            } else {
                drawGridFrame(g, 0, getResourceImage(50), 28, baseY + 60, 0, 0, 18, 25);
                drawGridFrame(g, 0, getResourceImage(50), 192, baseY + 60, 3, 0, 18, 25);
            }

            // The text is wrapped to advertBoxWidth - 10, which leaves 5 pixels of padding on each
            // side of the advertBoxWidth-wide box. Each line is centred inside that inner width.
            String[] lines = wrapText(GameStrings.gameAdverts[bannerType], textFont, advertBoxWidth - 10, '^');
            g.setColor(16777091);
            g.fillRect((240 - (textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10)) / 2, baseY + 120 + 10, textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10, textFont.getHeight());
            g.setColor(0);
            g.drawRect((240 - (textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10)) / 2, baseY + 120 + 10, textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10, textFont.getHeight());
            g.drawString(GameStrings.gameTitles[bannerType], (240 - textFont.stringWidth(GameStrings.gameTitles[bannerType])) / 2, baseY + 120 + 10, 0);
            g.setColor(41181);
            g.fillRect((240 - advertBoxWidth) / 2, baseY + 120 + 20 + textFont.getHeight(), advertBoxWidth, lines.length * textFont.getHeight());
            g.setColor(0);
            g.drawRect((240 - advertBoxWidth) / 2, baseY + 120 + 20 + textFont.getHeight(), advertBoxWidth, lines.length * textFont.getHeight());

            for (int j = 0; j < lines.length; j++) {
                if (j < lines.length) {
                    g.drawString(lines[j], (240 - advertBoxWidth) / 2 + (advertBoxWidth - 10 - textFont.stringWidth(lines[j])) / 2 + 5, baseY + 120 + 20 + textFont.getHeight() + j * textFont.getHeight(), 0);
                }
            }
        }

        if (downloadPrompt) {
            // A null messageLines draws no box and no soft keys.
            if (messageLines != null) {
                drawMessageLines(g);
                drawSoftKeys(g, true, true);
            }
        } else {
            g.setColor(16711680);
            // Both labels sit one font height above the bottom edge with a 3-pixel side margin.
            g.drawString("下载", 3, 320 - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawString("返回", 240 - textFont.stringWidth("返回") - 3, 320 - textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

	public static boolean townEntered;

	private static void drawMessageLines(Graphics g) {
		// The message box is centred on y = 160, half the 320 screen. It has 5 pixels of
		// padding above the first line.
		int boxHeight = TEXT_HEIGHT * messageLines.length + 10;
		int boxY = 160 - boxHeight / 2;
		drawPanel(g, 0, boxY, 240, boxHeight);
		for (int line = 0; line < messageLines.length; line++) {
			// Subtraction binds tighter than the shift, so this is (240 - width) / 2,
			// which centres the line.
			int textX = 240 - textFont.stringWidth(messageLines[line]) >> 1;
			drawWhiteString(g, messageLines[line], textX, boxY + 5 + line * TEXT_HEIGHT);
		}
	}

	/**
	 * Draws the skill upgrade screen for the skill in selectedSkill (0, 1 or 2), each skill
	 * reading its own stat table: skill1Stats, skill2Stats or skill3Stats.
	 */
	private void drawSkillUpgradeScreen(Graphics g) {
		g.drawImage(getResourceImage(52), 0, 0, 0);
		drawBorder(g, 0, 0, 240, 320);
		drawGridFrame(g, 1, getResourceImage(60), 79, 7, 0, 0, 83, 24);
		drawGridFrame(g, 0, getResourceImage(76), 56, 35, 0, 0, 32, 32);
		drawGridFrame(g, 1, getResourceImage(76), 104, 35, 0, 0, 32, 32);
		drawGridFrame(g, 2, getResourceImage(76), 152, 35, 0, 0, 32, 32);
		drawGridFrame(g, 3, getResourceImage(76), 56 + GameCanvas.selectedSkill * 48, 35, 0, 0, 32, 32);
		// The right-hand "next level" column reads the row at skillLevels + 1, so the side-by-side
		// view is only drawn while the level index is below 4. Otherwise a single centred panel
		// shows the current level alone.
		if (GameCanvas.skillLevels[GameCanvas.selectedSkill] < 4) {
			drawBorder(g, 15, 85, 95, 115);
			drawBorder(g, 130, 85, 95, 115);
			drawSmallText(g, statNamesSecondary[0], 25, 95, 0, 0);
			if (GameCanvas.selectedSkill == 0) {
				drawSmallText(g, statNamesSecondary[1], 25, 116, 0, 0);
				// The digit strip holds the 13 glyphs "0123456789/%s", so every drawn string may
				// use only those characters. Each glyph is 91 / 13 = 7 px wide.
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0]
						+ "0%", "0123456789/%s", 65, 118, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 85, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				// Column 1 is shown after integer division by 15 with an "s" suffix, so 45 and 50
				// both show as "3s".
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 1) {
				drawSmallText(g, statNamesSecondary[3], 25, 116, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0],
						"0123456789/%s", 85, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 85, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 2) {
				drawSmallText(g, statNamesSecondary[5], 25, 116, 0, 0);
				drawSmallText(g, statNamesSecondary[1], 25, 164, 0, 0);
				// For slot 2 the "s" value comes from column 3 and the "0%" value from column 0,
				// which needs an extra label row at y = 164.
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][3] / 15
						+ "s", "0123456789/%s", 85, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 85, 135, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0]
						+ "0%", "0123456789/%s", 65, 165, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[2], 25, 132, 0, 0);
			drawSmallText(g, statNamesSecondary[4], 25, 148, 0, 0);
			// The level is stored zero-based and shown one-based; the next-level column shows
			// index + 2.
			drawGlyphText(g, getResourceImage(69), "" + (GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1), "0123456789/%s", 60, 96,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
			for (int i = 0; i < 3; i++) {
				g.drawImage(getResourceImage(49), 115, 118 + i * 15, 0);
			}
			drawSmallText(g, "下一级", 140, 95, 2, 0);
			if (GameCanvas.selectedSkill == 0) {
				drawSmallText(g, statNamesSecondary[1], 140, 116, 2, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][0]
						+ "0%", "0123456789/%s", 180, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][2],
						"0123456789/%s", 200, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 1) {
				drawSmallText(g, statNamesSecondary[3], 140, 116, 2, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][0],
						"0123456789/%s", 200, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][2],
						"0123456789/%s", 200, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 2) {
				drawSmallText(g, statNamesSecondary[5], 140, 116, 2, 0);
				drawSmallText(g, statNamesSecondary[1], 140, 164, 2, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][3] / 15
						+ "s", "0123456789/%s", 200, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][2],
						"0123456789/%s", 200, 135, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][0]
						+ "0%", "0123456789/%s", 180, 165, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[4], 140, 148, 2, 0);
			drawSmallText(g, statNamesSecondary[2], 140, 132, 2, 0);
			drawGlyphText(g, getResourceImage(69), "" + (GameCanvas.skillLevels[GameCanvas.selectedSkill] + 2), "0123456789/%s", 187, 96,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
			drawGridFrame(g, 0, getResourceImage(73), 81, 210, 0, 0, 78, 14);
		} else {
			drawBorder(g, 73, 85, 95, 115);
			drawSmallText(g, statNamesSecondary[0], 81, 95, 0, 0);
			if (GameCanvas.selectedSkill == 0) {
				drawSmallText(g, statNamesSecondary[1], 81, 116, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0]
						+ "0%", "0123456789/%s", 121, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 1) {
				drawSmallText(g, statNamesSecondary[3], 81, 116, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0],
						"0123456789/%s", 141, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSkill == 2) {
				drawSmallText(g, statNamesSecondary[5], 81, 116, 0, 0);
				drawSmallText(g, statNamesSecondary[1], 81, 164, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][3] / 15
						+ "s", "0123456789/%s", 141, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawGlyphText(g, getResourceImage(69), "" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill]][0]
						+ "0%", "0123456789/%s", 121, 160, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[2], 81, 132, 0, 0);
			drawSmallText(g, statNamesSecondary[4], 81, 148, 0, 0);
			drawGlyphText(g, getResourceImage(69), "" + (GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1), "0123456789/%s", 116, 95,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
		}
		// The name box is one 12 px cell wider than the name, so a 4-character name gets a 60 px
		// box.
		drawBorder(g, 15, 210, (GameStrings.skillTypes[GameCanvas.selectedSkill][0].length() + 1) * 12, GameCanvas.TEXT_HEIGHT + 4);
		drawSmallText(g, GameStrings.skillTypes[GameCanvas.selectedSkill][0], 20, 216, 3, 0);
		drawBorder(g, 15, 230, 210, 50);
		drawWrappedText(g, GameStrings.skillTypes[GameCanvas.selectedSkill][1], 25, 242, 3, 0, 14);
		g.drawImage(getResourceImage(67), 75, 295, 0);
		drawSmallText(g, " " + gold, 95, 299, 3, 0);
		// Confirm dialog for buying the next level. Its vertical position shifts with
		// dialogOffset.
		if (buyMode) {
			drawPanel(g, 20, 160 - dialogOffset + 2, 200, GameCanvas.TEXT_HEIGHT + 5);
			g.setColor(0);
			if (selectedSkill == 0) {
				// The cost is read from the next level's row: column 3 for slots 0 and 1, column 5
				// for slot 2.
				drawSmallText(g, "需要金钱" + GameData.skill1Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][3] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			if (selectedSkill == 1) {
				drawSmallText(g, "需要金钱" + GameData.skill2Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][3] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			if (selectedSkill == 2) {
				drawSmallText(g, "需要金钱" + GameData.skill3Stats[GameCanvas.skillLevels[GameCanvas.selectedSkill] + 1][5] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			drawSoftKeys(g, true, true);
		} else {
			drawPrevNextHighlight(g, true, true);
		}
		// The frame counter advances once per draw. Arrows sit at one offset for 3 of every 5
		// frames and 4 px further out for the other 2; drawItemTitle reads this counter without
		// advancing it.
		GameCanvas.arrowPulseFrame++;
		if (GameCanvas.arrowPulseFrame % 5 < 3) {
			g.drawImage(getResourceImage(48), 228, 48, 0);
			drawGridFrame(g, 0, getResourceImage(48), 8, 48, 2, 0, 5, 7);
		} else {
			g.drawImage(getResourceImage(48), 232, 48, 0);
			drawGridFrame(g, 0, getResourceImage(48), 4, 48, 2, 0, 5, 7);
		}
		// Drawn last so the low-gold prompt covers everything else on screen.
		if (GameCanvas.askRecharge) {
			drawPanel(g, 0, 160 - GameCanvas.TEXT_HEIGHT / 2, 240, GameCanvas.CHAR_WIDTH + 8);
			g.setColor(16777215);
			// Moving 5 character widths left of 120 centres the 10-character prompt.
			g.drawString("金钱不足,是否购买?", 120 - GameCanvas.CHAR_WIDTH * 5, 160 - GameCanvas.TEXT_HEIGHT / 2, 0);
			drawSoftKeys(g, true, true);
		}
	}

	/**
	 * Each call moves the story text up by scrollStep pixels until posY is no longer above 177.
	 * The last step can go past 177 by up to scrollStep - 1.
	 */
	private void drawStory(Graphics g, int scrollStep) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(getResourceImage(20), 0, 0, 0);
		// The clip keeps the scrolling text inside the band below y = 204, so it never draws over
		// the picture above.
		g.setClip(0, 204, 240, 125 - GameCanvas.TEXT_HEIGHT * 2 + 10);
		drawWrappedText(g,
				"诺德王国是个美丽而富饶的国度，这里的人们一直过着和平安逸的生活。直到有一天，一支魔族军队突然出现并一举攻陷了王国首都巴尔克，国王卡修也在乱战中不幸逝世了，之后王国陷入一片混乱之中，魔军顺势占领了王国大部分领土。本在王国边境游玩的艾露公主，集合了当地的仅存的战力，肩负起了保卫祖国的重任。",
				15, posY, 1, 0, 15);
		// Scroll the story text upward until it reaches its resting position
		if (posY > 177) {
			posY -= scrollStep;
		}
		// The clip is reset so the skip label can draw outside the text band.
		g.setClip(0, 0, 240, 320);
		// Right-aligned by the width of two wide characters, one line above the bottom edge.
		g.drawString("跳过", 240 - GameCanvas.textFont.charWidth('中') * 2, 320 - GameCanvas.TEXT_HEIGHT, 0);
	}

	/**
	 * Shows the item-type title plus arrows above and below it that bob on the same 5-frame cycle
	 * as the upgrade screen.
	 */
	private static void drawItemTitle(Graphics g, int type) {
		if (type == 0) {
			drawSmallText(g, "武器", 108, 49, 0, 0);
		}
		if (type == 1) {
			drawSmallText(g, "盾牌", 108, 49, 0, 0);
		}
		if (type == 2) {
			drawSmallText(g, "戒指", 108, 49, 0, 0);
		}
		if (GameCanvas.arrowPulseFrame % 5 < 3) {
			drawGridFrame(g, 0, getResourceImage(48), 118, 41, 7, 0, 5, 7);
			drawGridFrame(g, 0, getResourceImage(48), 118, 65, 4, 0, 5, 7);
		} else {
			drawGridFrame(g, 0, getResourceImage(48), 118, 37, 7, 0, 5, 7);
			drawGridFrame(g, 0, getResourceImage(48), 118, 69, 4, 0, 5, 7);
		}
	}

	/**
	 * Clears every flag, then sets one. If index is out of range, all flags are already
	 * false when the array index exception is thrown.
	 */
	private static void selectSingle(boolean[] flags, int index) {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		flags[index] = true;
	}

	// X position of a sliding element for the current slide step; step 6 means it has settled
	private int slideX(int restX, int width) {
		int x = 0;
		if (slideStep == 6) {
			x = restX;
		} else if (slideStep != 0) {
			// The offset shrinks with each step and flips side on alternate steps, giving a damped
			// wobble. For a width of 80 the offsets are 20, 10, 6, 5, 4, then 0 at step 6.
			int offset = width / 4 / slideStep;
			if (slideStep % 2 == direction) {
				x = restX - offset;
			} else {
				x = restX + offset;
			}
		} else if (direction == 1) {
			x = 240 - width / 2;
		} else if (direction == 0) {
			x = -width / 2;
		}
		return x;
	}

	/**
	 * Same motion as slideX, but the step offset is width / spacing and direction 1 starts
	 * centred on right. A spacing of 0 throws ArithmeticException on any step from 1 to 5.
	 */
	private int slideXFrom(int restX, int width, int right) {
		int x = 0;
		if (slideStep == 6) {
			x = restX;
		} else if (slideStep != 0) {
			int offset = width / spacing / slideStep;
			if (slideStep % 2 == direction) {
				x = restX - offset;
			} else {
				x = restX + offset;
			}
		} else if (direction == 1) {
			x = (right) - width / 2;
		} else if (direction == 0) {
			x = -width / 2;
		}
		return x;
	}

	// Unlocks new equipment once progress reaches each threshold, announcing it once per threshold
	private static void checkUnlocks() {
		// Each threshold covers a half-open playerLevel range, and the ranges do not overlap, so
		// one call fires at most one unlock. Setting the unlockAnnounced flag keeps the message
		// from repeating. Levels 4, 11 and 12 fall in no range.
		if (playerLevel >= 2 && (!unlockAnnounced[0] && playerLevel < 3)) {
			unlockAnnounced[0] = true;
			swordRevealed[2] = true;
			shieldRevealed[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 3 && (!unlockAnnounced[1] && playerLevel < 4)) {
			unlockAnnounced[1] = true;
			ringRevealed[2] = true;
			swordRevealed[2] = true;
			shieldRevealed[2] = true;
			showMessage("已开启新装备", 1);
		}
		// Later ranges set all the earlier swordRevealed and shieldRevealed entries again. A level
		// that jumps past a range still ends with those entries set, but that range's
		// unlockAnnounced flag stays false.
		if (playerLevel >= 5 && (!unlockAnnounced[2] && playerLevel < 9)) {
			unlockAnnounced[2] = true;
			for (int i = 0; i < 2; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 9 && (!unlockAnnounced[3] && playerLevel < 10)) {
			unlockAnnounced[3] = true;
			for (int i = 0; i < 3; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 10 && (!unlockAnnounced[4] && playerLevel < 11)) {
			unlockAnnounced[4] = true;
			for (int i = 0; i < 3; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 13 && (!unlockAnnounced[5] && playerLevel < 17)) {
			unlockAnnounced[5] = true;
			for (int i = 0; i < 4; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 17 && (!unlockAnnounced[6] && playerLevel < 20)) {
			unlockAnnounced[6] = true;
			for (int i = 0; i < 5; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 20 && (!unlockAnnounced[7] && playerLevel < 22)) {
			unlockAnnounced[7] = true;
			for (int i = 0; i < 5; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 22 && (!unlockAnnounced[8] && playerLevel < 27)) {
			unlockAnnounced[8] = true;
			for (int i = 0; i < 6; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 27 && (!unlockAnnounced[9] && playerLevel < 30)) {
			unlockAnnounced[9] = true;
			for (int i = 0; i < 7; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 30 && (!unlockAnnounced[10] && playerLevel < 32)) {
			unlockAnnounced[10] = true;
			for (int i = 0; i < 7; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			ringRevealed[5] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 32 && (!unlockAnnounced[11] && playerLevel < 37)) {
			unlockAnnounced[11] = true;
			for (int i = 0; i < 8; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			ringRevealed[5] = true;
			showMessage("已开启新装备", 1);
		}
		if (playerLevel >= 37 && (!unlockAnnounced[12] && playerLevel < 99999)) {
			unlockAnnounced[12] = true;
			for (int i = 0; i < 9; i++) {
				swordRevealed[i + 2] = true;
				shieldRevealed[i + 2] = true;
			}
			ringRevealed[2] = true;
			ringRevealed[3] = true;
			ringRevealed[4] = true;
			ringRevealed[5] = true;
			showMessage("已开启新装备", 1);
		}
	}

    public static boolean started;
    public static int animFrame2;
    public static boolean hintActive;

    // =========================================================================
    //  Equipment page
    // =========================================================================

    private void drawEquipPage(Graphics g) {
        g.drawImage(getResourceImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        // Runs before any per-tab flag is read, so this frame already shows items unlocked since
        // the last one.
        checkUnlocks();
        drawItemTitle(g, equipTab);

        // The page-turn buttons are hidden while a buy or equip prompt is up, so only that
        // prompt's soft keys show.
        if (!buying && !confirmEquip) {
            drawPrevNextHighlight(g, true, true);
        }

        drawBorder(g, slideX(10, 220), 217 + TEXT_HEIGHT + 5, 220, 45);
        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", -50, 140 + TEXT_HEIGHT, 0, 0);

        // ---- per-category content ----
        switch (equipTab) {
            case 0: {
                // The border width follows the name length, e.g. a 4-character name gives
                // (4+1)*12+2 = 62 px.
                drawBorder(g, slideX(10, 220), 214,
                        (GameStrings.swordItems[swordIndex][0].length() + 1) * 12 + 2, TEXT_HEIGHT + 6);
                // Counts up once per frame and stops at 6.
                if (slideStep != 6) slideStep++;
                drawSmallText(g, GameStrings.swordItems[swordIndex][0], slideX(16, 220), 220, 3, 0);
                drawGridFrame(g, swordIndex, getResourceImage(88), slideX(45, 100), 85, 0, 0, 100, 100);
                if (swordRevealed[swordIndex]) {
                    drawSmallText(g, new StringBuffer().append("\u653b\u51fb:").append(GameData.swordStats[swordIndex][0]).toString(),
                            slideX(130, 100), 130 - TEXT_HEIGHT, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u66b4\u51fb:").append(GameData.swordStats[swordIndex][2]).toString(),
                            slideX(130, 100), 135, 0, 0);
                } else {
                    drawSmallText(g, "\u653b\u51fb:???", slideX(130, 100), 130 - TEXT_HEIGHT, 0, 0);
                    drawSmallText(g, "\u66b4\u51fb:???", slideX(130, 100), 135, 0, 0);
                }
                drawWrappedText(g, GameStrings.swordItems[swordIndex][1],
                        slideX(18, 220), 216 + TEXT_HEIGHT * 2, 3, 0, 14);

                // The checks run in order: owned (equipped, equip prompt, or owned label); then
                // the buy prompt; then revealed (buy button, plus a price except at index 0); then
                // locked ("???" price and an unlock level, skipped at index 0).
                if (swordOwned[swordIndex]) {
                    if (swordEquipped[swordIndex]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", slideX(130, 100), 140 + TEXT_HEIGHT, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2 - 5, 180 + TEXT_HEIGHT, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2, 185 + TEXT_HEIGHT, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", slideX(130, 100), 140 + TEXT_HEIGHT, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - TEXT_HEIGHT / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - TEXT_HEIGHT / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (swordRevealed[swordIndex]) {
                    drawGridFrame(g, 1, getResourceImage(73), slideX(130, 100), 140 + TEXT_HEIGHT * 2, 0, 0, 78, 14);
                    if (swordIndex != 0)
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.swordStats[swordIndex][1]).toString(),
                                slideX(130, 100), 140 + TEXT_HEIGHT, 0, 0);
                } else if (swordIndex != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", slideX(130, 100), 140 + TEXT_HEIGHT, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.equipUnlockLevels[swordIndex - 2]).toString(),
                            slideX(130, 100), 195, 0, 0);
                }
                break;
            }
            // Same layout as tab 0, but uses shieldRevealed/shieldOwned/shieldEquipped and the
            // columns of GameData.shieldStats. Column 3 is the price.
            case 1: {
                if (slideStep != 6) slideStep++;
                drawBorder(g, slideX(10, 220), 214,
                        (GameStrings.shieldItems[shieldIndex][0].length() + 1) * 12 + 2, TEXT_HEIGHT + 6);
                drawSmallText(g, GameStrings.shieldItems[shieldIndex][0], slideX(16, 220), 220, 3, 0);
                drawGridFrame(g, shieldIndex, getResourceImage(38), slideX(45, 75), 95, 0, 0, 75, 75);
                if (shieldRevealed[shieldIndex]) {
                    drawSmallText(g, new StringBuffer().append("\u751f\u547d:").append(GameData.shieldStats[shieldIndex][0]).toString(),
                            slideX(130, 75), 110, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u9b54\u6cd5:").append(GameData.shieldStats[shieldIndex][1]).toString(),
                            slideX(130, 75), 126, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u80fd\u91cf:").append(GameData.shieldStats[shieldIndex][2]).toString(),
                            slideX(130, 75), 142, 0, 0);
                } else {
                    drawSmallText(g, "\u751f\u547d:???", slideX(130, 75), 110, 0, 0);
                    drawSmallText(g, "\u9b54\u6cd5:???", slideX(130, 75), 126, 0, 0);
                    drawSmallText(g, "\u80fd\u91cf:???", slideX(130, 75), 142, 0, 0);
                }
                drawWrappedText(g, GameStrings.shieldItems[shieldIndex][1],
                        slideX(18, 220), 216 + TEXT_HEIGHT * 2, 3, 0, 14);

                if (shieldOwned[shieldIndex]) {
                    if (shieldEquipped[shieldIndex]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2 - 5, 180 + TEXT_HEIGHT, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2, 185 + TEXT_HEIGHT, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", slideX(130, 75), 163 + TEXT_HEIGHT, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - TEXT_HEIGHT / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - TEXT_HEIGHT / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (shieldRevealed[shieldIndex]) {
                    if (shieldIndex != 0) {
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.shieldStats[shieldIndex][3]).toString(),
                                slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    }
                    drawGridFrame(g, 1, getResourceImage(73), slideX(130, 100), 140 + TEXT_HEIGHT * 2, 0, 0, 78, 14);
                } else if (shieldIndex != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.equipUnlockLevels[shieldIndex - 2]).toString(),
                            slideX(130, 100), 195, 0, 0);
                }
                break;
            }
            // Same layout again, using ringRevealed/ringOwned/ringEquipped and GameData.ringStats.
            // The unlock level comes from ringUnlockLevels instead of equipUnlockLevels.
            case 2: {
                if (slideStep != 6) slideStep++;
                drawBorder(g, slideX(10, 220), 214,
                        (GameStrings.ringItems[ringIndex][0].length() + 1) * 12 + 2, TEXT_HEIGHT + 6);
                drawSmallText(g, GameStrings.ringItems[ringIndex][0], slideX(16, 220), 220, 3, 0);
                drawGridFrame(g, ringIndex, getResourceImage(29), slideX(45, 60), 120, 0, 0, 60, 60);
                if (ringRevealed[ringIndex]) {
                    drawSmallText(g, new StringBuffer().append("\u751f\u547d\u6062\u590d:").append(GameData.ringStats[ringIndex][0]).toString(),
                            slideX(130, 75), 110, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u80fd\u91cf\u6062\u590d:").append(GameData.ringStats[ringIndex][1]).toString(),
                            slideX(130, 75), 126, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u9b54\u6cd5\u6062\u590d:").append(GameData.ringStats[ringIndex][2]).toString(),
                            slideX(130, 75), 142, 0, 0);
                } else {
                    drawSmallText(g, "\u751f\u547d\u6062\u590d:???", slideX(130, 75), 110, 0, 0);
                    drawSmallText(g, "\u80fd\u91cf\u6062\u590d:???", slideX(130, 75), 126, 0, 0);
                    drawSmallText(g, "\u9b54\u6cd5\u6062\u590d:???", slideX(130, 75), 142, 0, 0);
                }
                drawWrappedText(g, GameStrings.ringItems[ringIndex][1],
                        slideX(20, 220), 216 + TEXT_HEIGHT * 2, 3, 0, 14);

                if (ringOwned[ringIndex]) {
                    if (ringEquipped[ringIndex]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2 - 5, 180 + TEXT_HEIGHT, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - CHAR_WIDTH * 2 + CHAR_WIDTH / 2, 185 + TEXT_HEIGHT, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", 130, 180, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - TEXT_HEIGHT / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - TEXT_HEIGHT / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (ringRevealed[ringIndex]) {
                    drawGridFrame(g, 1, getResourceImage(73), slideX(130, 100), 140 + TEXT_HEIGHT * 2, 0, 0, 78, 14);
                    if (ringIndex != 0) {
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.ringStats[ringIndex][3]).toString(),
                                slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    }
                } else if (ringIndex != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", slideX(130, 75), 140 + TEXT_HEIGHT, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.ringUnlockLevels[ringIndex - 2]).toString(),
                            slideX(130, 100), 195, 0, 0);
                }
                break;
            }
        } // end switch

        // ---- title and left/right arrows ----
        drawGridFrame(g, 2, getResourceImage(60), 79, 7, 0, 0, 83, 24);
        // Advances once per paint. The two arrows step inward for 3 of every 5 frames and outward
        // for the other 2, so they pulse.
        arrowPulseFrame++;
        if (arrowPulseFrame % 5 < 3) {
            g.drawImage(getResourceImage(50), 15 + arrowOffset, 135, 0);
            drawGridFrame(g, 0, getResourceImage(50), 207 - arrowOffset, 135, 2, 0, 18, 25);
        } else {
            g.drawImage(getResourceImage(50), 15 - arrowOffset, 135, 0);
            drawGridFrame(g, 0, getResourceImage(50), 207 + arrowOffset, 135, 2, 0, 18, 25);
        }

        // ---- gold display ----
        g.drawImage(getResourceImage(67), 75, 295, 0);
        drawSmallText(g, new StringBuffer().append(" ").append(gold).toString(), 95, 299, 3, 0);

        // Drawn after everything else so the recharge prompt covers the page.
        // drawPrevNextHighlight also returns early while it is set.
        if (askRecharge) {
            drawPanel(g, 0, 160 - TEXT_HEIGHT / 2, 240, CHAR_WIDTH + 8);
            g.setColor(0xFFFFFF);
            g.drawString("\u91d1\u94b1\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70?", 120 - CHAR_WIDTH * 5, 160 - TEXT_HEIGHT / 2, 0);
            drawSoftKeys(g, true, true);
        }

        // one-time hint on this page for the given stage
        if (stage == GameConstants.indices[1] && !hintActive && !tutorialsSeen[2]) {
            tutorialsSeen[2] = true;
            hintActive = true;
            equipTutorial = true;
            enterState((byte) 16, 4, null);
        }
    }

    // =========================================================================
    //  Stats page
    // =========================================================================

    private void drawStatsPage(Graphics g) {
        g.drawImage(getResourceImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        drawBorder(g, 17, 17, 92, 117);
        g.drawImage(getResourceImage(51), 22, 22, 0);
        drawBorder(g, 32, 142, 180, 150);
        g.drawImage(getResourceImage(67), 58, 298, 0);
        drawSmallText(g, new StringBuffer().append(" ").append(gold).toString(), 78, 300, 3, 0);

        // ---- stats ----
        drawSmallText(g, StatLabels.statNamesPrimary[0], 120, 21, 3, 0);
        drawSmallText(g, new StringBuffer().append("").append(playerLevel).toString(), 180, 21, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[1], 120, 45, 0, 0);
        // Glyph width is 91 / 13 characters = 7 px per character of the digit strip (integer
        // division).
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.attack).toString(), "0123456789/%s",
                180, 46, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, "\u66b4\u51fb", 120, 25 + TEXT_HEIGHT + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.critChance).toString(), "0123456789/%s",
                180, 25 + TEXT_HEIGHT + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[2], 120, 25 + TEXT_HEIGHT * 2 + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.hpRegen).toString(), "0123456789/%s",
                180, 25 + TEXT_HEIGHT * 2 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[3], 120, 25 + TEXT_HEIGHT * 3 + 20, 0, 0);
        // These two values are 5 plus a column of the equipped slot-2 entry in ringStats, not
        // fields of player.
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(5 + GameData.ringStats[equippedLevels[2]][2]).toString(),
                "0123456789/%s", 180, 25 + TEXT_HEIGHT * 3 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[4], 120, 25 + TEXT_HEIGHT * 4 + 20, 0, 0);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(5 + GameData.ringStats[equippedLevels[2]][1]).toString(),
                "0123456789/%s", 180, 25 + TEXT_HEIGHT * 4 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        // ---- equipment slots ----
        drawBorder(g, 43, 213, 52, 22);
        drawBorder(g, 43, 238, 52, 22);
        drawBorder(g, 43, 263, 52, 22);
        drawBorder(g, 108, 213, 91, 22);
        drawBorder(g, 108, 238, 91, 22);
        drawBorder(g, 108, 263, 91, 22);
        drawSmallText(g, StatLabels.statNamesPrimary[9], 57, 218, 3, 0);
        drawSmallText(g, GameStrings.swordItems[equippedLevels[0]][0], 117, 218, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[10], 57, 243, 3, 0);
        drawSmallText(g, GameStrings.shieldItems[equippedLevels[1]][0], 117, 243, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[11], 57, 269, 3, 0);
        drawSmallText(g, GameStrings.ringItems[equippedLevels[2]][0], 117, 269, 3, 0);

        // ---- bars ----
        Actor.drawBar(g, player.hp, player.maxHp, 108, 152, 89, 7, 0xFF0000);
        drawSmallText(g, StatLabels.statNamesPrimary[5], 57, 149, 0, 0);
        // From 10000 up the text starts 8 px further left, so the wider number still fits over the
        // bar.
        if (player.hp < 10000) {
            drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.hp).append(" / ").append(player.maxHp).toString(),
                    "0123456789/%s", 115, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        } else {
            drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.hp).append(" / ").append(player.maxHp).toString(),
                    "0123456789/%s", 107, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }

        drawSmallText(g, StatLabels.statNamesPrimary[6], 57, 165, 0, 0);
        Actor.drawBar(g, player.mana, player.maxMana, 108, 168, 89, 7, 255);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.mana).append(" / ").append(player.maxMana).toString(),
                "0123456789/%s", 115, 164, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawSmallText(g, StatLabels.statNamesPrimary[7], 57, 152 + TEXT_HEIGHT + 11, 0, 0);
        Actor.drawBar(g, player.rage, player.maxRage, 108, 152 + TEXT_HEIGHT + 14, 89, 7, 0xFFFF1D);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(player.rage).append(" / ").append(player.maxRage).toString(),
                "0123456789/%s", 115, 180, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawSmallText(g, StatLabels.statNamesPrimary[8], 57, 152 + TEXT_HEIGHT + 22 + 5, 0, 0);
        // This bar uses the static playerExperience with player.expToNextLevel, unlike the other
        // bars, which read both values from player.
        Actor.drawBar(g, playerExperience, player.expToNextLevel, 108, 152 + TEXT_HEIGHT + 28 + 3, 89, 7, 0xAC02C7);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(playerExperience).append(" / ").append(player.expToNextLevel).toString(),
                "0123456789/%s", 115, 197, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawPrevNextNormal(g, false, true);
    }

    // =========================================================================
    //  Soft keys and page buttons
    // =========================================================================
    private void drawSoftKeys(Graphics g, boolean hasLeft, boolean hasRight) {
        if (messageQueue.isEmpty()) {
            if (!noticeShown && !buttonsLocked) {
                if (hasLeft) drawIconLeft(g, 4, 316);
                if (hasRight) drawIconRight(g, 236, 316);
            }
        }
    }

    /**
     * Frame 0 is the left button at x 5 and frame 1 the right button at x 185. Each frame is
     * 50x25.
     */
    private static void drawPrevNextButtons(Graphics g, boolean hasLeft, boolean hasRight) {
        if (hasLeft) drawGridFrame(g, 0, getResourceImage(85), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawGridFrame(g, 1, getResourceImage(85), 185, 292, 0, 0, 50, 25);
    }

    private static void drawPrevNextHighlight(Graphics g, boolean hasLeft, boolean hasRight) {
        if (askRecharge) return;
        if (hasLeft) drawGridFrame(g, 0, getResourceImage(86), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawGridFrame(g, 1, getResourceImage(86), 185, 292, 0, 0, 50, 25);
    }

    private static void drawPrevNextNormal(Graphics g, boolean hasLeft, boolean hasRight) {
        if (askRecharge) return;
        if (hasLeft) drawGridFrame(g, 0, getResourceImage(84), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawGridFrame(g, 1, getResourceImage(84), 185, 292, 0, 0, 50, 25);
    }

    /**
     * Order matters: the shake draws first, then the flash state advances, then the transition
     * draws on top.
     */
    public final void paint(Graphics g) {
        if (shaking) applyShake(g);
        if (waiting) updateWait();
        drawTransition(g);
    }

    /**
     * The value shown after the label depends on musicOn. Its x is the centred label's start plus
     * the label width.
     */
    private static void drawSoundToggle(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u58f0\u97f3:", (240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1, 160, Graphics.TOP | Graphics.LEFT);
        if (musicOn) {
            g.drawString("\u5f00", ((240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1) + textFont.stringWidth("\u58f0\u97f3:"), 160, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("\u5173", ((240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1) + textFont.stringWidth("\u58f0\u97f3:"), 160, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keys are checked in a fixed order and the first match returns. The first four codes are
     * taken with no effect, so they never reach the later checks.
     */
    private void handleSettingsKeys() {
        if (isPressed(260))  return;
        if (isPressed(2056)) return;
        if (isPressed(513))  return;
        if (isPressed(1026)) return;
        // Leaves the settings page for whatever state previousState holds.
        if (isPressed(64))   {
            enterState(previousState, 2, null);
            return;
        }
        // Toggles musicOn. When it turns on, a currentTrack of -1 (nothing chosen yet) falls back
        // to entry 0 before the item is selected again.
        if (isPressed(176)) {
            musicOn = !musicOn;
            if (musicOn) {
                if (currentTrack == -1) currentTrack = 0;
                stopCurrent();
                playMidi(currentTrack, currentLoops);
            } else {
                stopCurrent();
            }
        }
    }

    /**
     * Main menu (state 3): the cover, the entry under menuCursor between the arrows that LEFT and
     * RIGHT turn, and the new-game confirmation over it.
     */
    private void drawTitleScreen(Graphics g) {
        g.drawImage(getResourceImage(5), 0, 0, 0);
        g.drawImage(getResourceImage(6), 120, 40, Graphics.HCENTER | Graphics.TOP);
        String item = GameStrings.menuItems[menuCursor];
        g.drawImage(getResourceImage(50), 47, 228, 0);
        drawGridFrame(g, 0, getResourceImage(50), 175, 228, 2, 0, 18, 25);
        drawWhiteString(g, item, 240 - textFont.stringWidth(item) >> 1, 234);
        if (confirmingNewGame) {
            drawMessageLines(g);
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * Centred single-line confirm prompt over the backdrop. Its answer comes from the soft keys.
     */
    private void drawExitConfirm(Graphics g) {
        fillScreen(g, 0);
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f",
                (240 - g.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f")) >> 1, 160, Graphics.TOP | Graphics.LEFT);
        drawSoftKeys(g, true, true);
    }

    /**
     * Shows stageReward, the amount paid when the stage was won.
     */
    private void drawStageReward(Graphics g) {
        drawPanel(g, 55, 91, 130, 110);
        drawGridFrame(g, 0, getResourceImage(42), 66, 75, 0, 0, 108, 33);
        g.drawImage(getResourceImage(43), 78, 170, 0);
        drawSmallText(g, "\u8fc7\u5173\u5956\u52b1", 94, 118, 3, 0);
        g.drawImage(getResourceImage(67), 92, 140, 0);
        g.setColor(0xFFFFFF);
        drawGlyphText(g, getResourceImage(69), new StringBuffer().append("").append(stageReward).toString(), "0123456789/%s",
                122, 146, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawPrevNextHighlight(g, true, false);
    }

    /**
     * Order: change state, clear dialogShown so the reward can show again later, save, then leave.
     * Saving happens before leaveGame.
     */
    private void handleRewardKey() {
        if (isPressed(32)) {
            enterState((byte) 13, 7, null);
            dialogShown = false;
            saveGame();
            leaveGame();
        }
    }

    /**
     * Same panel as the reward screen, but uses frame 1 of the header sprite and shows no amount.
     */
    private void drawStageBanner(Graphics g) {
        drawPanel(g, 55, 91, 130, 110);
        drawGridFrame(g, 1, getResourceImage(42), 66, 75, 0, 0, 108, 33);
        g.drawImage(getResourceImage(43), 78, 175, 0);
        drawPrevNextHighlight(g, true, false);
    }

    /**
     * Unlike handleRewardKey, this path does not call saveGame before leaving.
     */
    private void handleBannerKey() {
        if (isPressed(32)) {
            enterState((byte) 13, 7, null);
            bannerShown = false;
            leaveGame();
        }
    }


    public static byte tutorialStep;

    public static byte selectedSoldier;

    public static boolean editingLevel;

    /**
     * Stage select screen. Stage runs from 0 to 19 in chapters of five.
     */
    private void drawStageSelect(Graphics g)
    {
        g.drawImage(getResourceImage(1), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        drawPanel(g, slideX(70, 110), 110, 100, 100);
        // The extra marker appears on stage 0 and on the last stage of each chapter, since
        // (stage+1)%5 is 0 for 4, 9, 14 and 19.
        if ((stage + 1) % 5 == 0 || stage == 0)
        {
            g.drawImage(getResourceImage(62), slideX(110, 94), 94, 0);
        }
        // Stages above furthestStage are locked. They draw the same badge and label plus image 65,
        // and handleStageSelectInput will not confirm them.
        if (stage <= furthestStage)
        {
            drawGridFrame(g, stage / 5, getResourceImage(63), slideX(80, 125), 125, 0, 0, 81, 20);
            // The label reads chapter-index, so stage 7 gives "2-3". Glyph width is 102/6 = 17,
            // and the x argument is 120 - 13*3/2 - 6 = 95 with integer division.
            drawGlyphText(g, getResourceImage(64), (new StringBuffer().append(stage / 5 + 1).append("-").append(stage + 1 - stage / 5 * 5)).toString(), "12345-", slideX(120 - 81 / "12345-".length() * 3 / 2 - 6, 175), 165, 102 / "12345-".length(), 25, 0, 0, 0);
        }
        else
        {
            drawGridFrame(g, stage / 5, getResourceImage(63), slideX(80, 125), 125, 0, 0, 81, 20);
            g.drawImage(getResourceImage(65), slideX(102, 160), 160, 0);
            drawGlyphText(g, getResourceImage(64), (new StringBuffer().append(stage / 5 + 1).append("-").append(stage + 1 - stage / 5 * 5)).toString(), "12345-", slideX(120 - 81 / "12345-".length() * 3 / 2 - 6, 175), 165, 102 / "12345-".length(), 25, 0, 0, 0);
        }
        // The arrows swing outward for three frames out of every five and inward for the other
        // two.
        arrowPulseFrame++;
        if (arrowPulseFrame % 5 < 3)
        {
            g.drawImage(getResourceImage(50), 47 + arrowOffset, 148, 0);
            drawGridFrame(g, 0, getResourceImage(50), 175 - arrowOffset, 148, 2, 0, 18, 25);
        }
        else
        {
            g.drawImage(getResourceImage(50), 47 - arrowOffset, 148, 0);
            drawGridFrame(g, 0, getResourceImage(50), 175 + arrowOffset, 148, 2, 0, 18, 25);
        }
        drawPrevNextHighlight(g, true, true);
        // After a page change slideStep counts up to 6 and then holds. handleStageSelectInput sets
        // it back to 0.
        if (slideStep != 6)
        {
            slideStep++;
        }
    }

    /**
     * This frees the images used by the stage select screen and loads nothing.
     */
    private static void releaseStageSelectImages()
    {
        releaseResourceImage(1);
        releaseResourceImage(65);
        releaseResourceImage(64);
        releaseResourceImage(63);
    }

    /**
     * Only the first matching key acts on each call.
     */
    private void handleStageSelectInput()
    {
        if (isPressed(513))
        {
            slideStep = 0;
            direction = 0;
            stage--;
            // Stepping back from 0 wraps to 19. Stepping forward wraps 19 to 0 through the modulo.
            if (stage < 0)
            {
                stage = 19;
            }
        }
        else if (isPressed(1026))
        {
            slideStep = 0;
            direction = 1;
            stage++;
            // The value is already below 20 after the modulo, so the byte cast does not change it.
            stage = (byte) (stage % 20);
        }
        else if (isPressed(64))
        {
            enterState((byte) 3, 7, null);
        }
        else if (isPressed(176) && stage <= furthestStage)
        {
            enterState((byte) 18, 7, null);
        }
    }

    /**
     * Upgrade screen input. The layers take priority in this order: recharge question, upgrade
     * prompt, level editing, then list navigation. A key reaches the list only when no layer is
     * open.
     */
    private void handleSoldierShopInput()
    {
        if (askRecharge)
        {
            if (isPressed(64))
            {
                askRecharge = false;
            }
            else if (isPressed(176))
            {
                askRecharge = false;
                // A charge is offered only when flags2[1] is 1 and flags2[4] is 0. Any other
                // flags2[1] shows a message instead. Whatever requestCharge returns is stored
                // through applyPurchase for index 4.
                if (keyHistory[1] == 1)
                {
                    if (keyHistory[4] == 0)
                    {
                        if (getGameCanvas().requestCharge(4, GameStrings.paidDescriptions[4], 20))
                        {
                            getGameCanvas().applyPurchase(true, 4);
                        }
                        else
                        {
                            getGameCanvas().applyPurchase(false, 4);
                        }
                    }
                }
                else
                {
                    showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                }
                // The upgrade prompt closes whether or not the charge went through.
                showUpgradePrompt = false;
            }
        }
        else if (showUpgradePrompt)
        {
            if (isPressed(64))
            {
                showUpgradePrompt = false;
            }
            else if (isPressed(176))
            {
                // The cost is the soldierUpgradePrices entry at the soldier's current level. Levels
                // stay below 19, so each price row needs at least 19 entries.
                if (gold >= GameData.soldierUpgradePrices[selectedSoldier][soldierLevels[selectedSoldier]])
                {
                    gold -= GameData.soldierUpgradePrices[selectedSoldier][soldierLevels[selectedSoldier]];
                    soldierLevels[selectedSoldier]++;
                    showUpgradePrompt = false;
                    editingLevel = false;
                    // The game is saved right after spending, so gold and level are stored
                    // together.
                    saveGame();
                    showMessage("\u5347\u7ea7\u6210\u529f", 0);
                }
                else
                {
                    // When gold is short, this either raises the recharge question or shows a
                    // message, and the prompt closes in both cases.
                    if (keyHistory[1] == 1)
                    {
                        if (keyHistory[4] == 0)
                        {
                            askRecharge = true;
                        }
                    }
                    else
                    {
                        showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                    }
                    showUpgradePrompt = false;
                }
            }
        }
        else if (editingLevel)
        {
            if (isPressed(64))
            {
                editingLevel = false;
            }
            else if (isPressed(176))
            {
                switch (upgradeType)
                {
                case 0:
                    // Only upgradeType 0 is handled. Any other value leaves every flag as it was.
                    if (soldierLevels[selectedSoldier] < 19)
                    {
                        showUpgradePrompt = true;
                    }
                    else
                    {
                        showUpgradePrompt = false;
                        editingLevel = false;
                        showMessage("\u7b49\u7ea7\u5df2\u5230\u4e0a\u9650", 0);
                    }
                    break;
                }
            }
        }
        else if (isPressed(513))
        {
            selectedSoldier--;
            if (selectedSoldier < 0)
            {
                selectedSoldier = 5;
            }
        }
        else if (isPressed(1026))
        {
            // There are six soldiers, and both directions wrap within 0..5.
            selectedSoldier = (byte) ((selectedSoldier + 1) % 6);
        }
        else if (isPressed(144))
        {
            // The prompt opens only for unlocked soldiers that are still below the level cap.
            if (soldierLevels[selectedSoldier] < 19 && soldierUnlocked[selectedSoldier])
            {
                showUpgradePrompt = true;
            }
        }
        else if (isPressed(64))
        {
            enterState((byte) 13, 7, null);
        }
        else if (isPressed(176))
        {
            enterState((byte) 17, 6, null);
        }
    }

    /**
     * Tutorial overlays, chosen by stage and the current tutorialStep.
     */
    private void drawTutorialOverlay(Graphics g)
    {
        switch (stage)
        {
        case 0:
            switch (tutorialStep)
            {
            case 0:
                g.drawImage(getResourceImage(14), player.offsetX - 130, player.offsetY - 30, 0);
                g.drawImage(getResourceImage(15), player.offsetX + 15, player.offsetY - 30, 0);
                break;
            case 1:
                g.drawImage(getResourceImage(13), 155, 40, 0);
                break;
            case 2:
                g.drawImage(getResourceImage(17), 10, 170, 0);
                g.drawImage(getResourceImage(16), 167, 170, 0);
                break;
            case 3:
                // The camera pans 50 units per frame up to 1000, so it arrives after 20 frames and
                // then holds there.
                if (tutorialPanX < 1000)
                {
                    tutorialPanX += 50;
                    if (tutorialPanX > 1000)
                    {
                        tutorialPanX = 1000;
                    }
                }
                focusCamera(tutorialPanX, 0, true);
                break;
            }
            break;
        case 1:
            if (soldierShopTutorial)
            {
                switch (tutorialStep)
                {
                case 0:
                    for (int i = 0; i < 6; i++)
                    {
                        g.drawImage(getResourceImage(12), 25 + i * 35, 75, 0);
                    }
                    break;
                }
            }
            if (equipTutorial)
            {
                switch (tutorialStep)
                {
                case 0:
                    g.drawImage(getResourceImage(11), 70, 45, 0);
                    break;
                }
            }
            break;
        }
    }

    /**
     * Each tutorialStep shows its help text. The final step of each sequence moves to another state
     * and clears the hint flags.
     */
    private void handleTutorialInput()
    {
        switch (stage)
        {
        case 0:
            switch (tutorialStep)
            {
            case 4:
                followActor(player, true);
                enterState((byte) 8, 2, null);
                tutorialStep = 0;
                hintActive = false;
                break;
            case 0:
                showDialog("提示", GameStrings.helpTexts[0][0], 0, 0);
                break;
            case 1:
                showDialog("提示", GameStrings.helpTexts[0][1], 0, 0);
                break;
            case 2:
                showDialog("提示", GameStrings.helpTexts[0][2], 0, 0);
                break;
            case 3:
                showDialog("提示", GameStrings.helpTexts[0][3], 0, 0);
                break;
            }
            break;
        case 1:
            if (soldierShopTutorial)
            {
                switch (tutorialStep)
                {
                case 0:
                    showDialog("提示", GameStrings.helpTexts[1][0], 0, 0);
                    break;
                case 1:
                    enterState((byte) 18, 2, null);
                    tutorialStep = 0;
                    soldierShopTutorial = false;
                    hintActive = false;
                    break;
                }
            }
            if (equipTutorial)
            {
                switch (tutorialStep)
                {
                case 0:
                    showDialog("提示", GameStrings.helpTexts[2][0], 0, 0);
                    break;
                case 1:
                    showDialog("提示", GameStrings.helpTexts[2][1], 0, 0);
                    break;
                case 2:
                    enterState((byte) 22, 2, null);
                    tutorialStep = 0;
                    equipTutorial = false;
                    hintActive = false;
                    break;
                }
            }
            break;
        }
    }

    private static void formatTwoDigits(int index)
    {
        if (String.valueOf(index).length() == 1)
        {
            (new StringBuffer().append("0").append(String.valueOf(index))).toString();
        }
        else
        {
            String.valueOf(index);
        }
    }

    // Sends a billing request; the index is passed zero-padded to two digits.
    private boolean requestCharge(int index, String description, int price)
    {
        String code;
        // Index 4 becomes "04". Indexes with two or more digits pass through unchanged.
        if (String.valueOf(index).length() == 1)
        {
            code = (new StringBuffer().append("0").append(String.valueOf(index))).toString();
        }
        else
        {
            code = String.valueOf(index);
        }
        return Billing.charge(game, this, description, "240", "07", code, "01", price);
    }

    /**
     * rageRegenTick is static, so every actor passed here shares it. Rage gains rageRegen once
     * every rageRegenPeriod calls and is clamped to maxRage. A rageRegenPeriod of 0 throws
     * ArithmeticException.
     */
    private static void regenRage(Actor actor)
    {
        if (actor.rage < actor.maxRage)
        {
            rageRegenTick++;
            if (rageRegenTick % actor.rageRegenPeriod == 0)
            {
                actor.rage += actor.rageRegen;
                if (actor.rage > actor.maxRage)
                {
                    actor.rage = actor.maxRage;
                }
            }
        }
        else
        {
            // The counter restarts only once rage is full, so the next gain waits a full period.
            rageRegenTick = 0;
        }
    }

    /**
     * This follows the same pattern for mana: the period is manaRegenPeriod, each step adds
     * manaRegen, and the cap is maxMana. manaRegenTick is not reset when the bar is full.
     */
    private static void regenMana(Actor actor)
    {
        if (actor.mana < actor.maxMana)
        {
            manaRegenTick++;
            if (manaRegenTick % actor.manaRegenPeriod == 0)
            {
                actor.mana += actor.manaRegen;
                if (actor.mana > actor.maxMana)
                {
                    actor.mana = actor.maxMana;
                }
            }
        }
    }

    /**
     * Hp regains hpRegen every heroStats[0][5] calls, capped at maxHp.
     */
    private static void regenHp(Actor actor)
    {
        if (actor.hp < actor.maxHp)
        {
            hpRegenTick++;
            if (hpRegenTick % GameData.heroStats[0][5] == 0)
            {
                actor.hp += actor.hpRegen;
                if (actor.hp > actor.maxHp)
                {
                    actor.hp = actor.maxHp;
                }
            }
        }
    }

    /**
     * Bar width is value*width/max, so hp 30 of 100 with width 65 gives 19 px. Nothing is drawn
     * for a value of 0 or below. A max of 0 with a positive value throws.
     */
    private static void fillBar(Graphics g, int value, int max, int x, int y, int width, int height, int colorValue)
    {
        if (value <= 0)
        {
            return;
        }
        else
        {
            g.setColor(colorValue);
            g.fillRect(x + 1, y - 1, value * width / max, height - 1);
            return;
        }
    }

    /**
     * Minimap. Positions shrink by a factor of scale+1, where scale = mapWidth/minimapWidth, and
     * the +1 keeps the divisor nonzero when mapWidth < minimapWidth. With mapWidth 1000 and
     * minimapWidth 125, scale is 8, so offsetX 450 lands at 120 - 62 + 50 = 108. A minimapWidth
     * of 0 throws.
     */
    private static void drawMapMarkers(Graphics g, int minimapWidth, int y)
    {
        int scale = mapWidth / minimapWidth;
        g.setColor(GameData.mapMarkerColors[1][1]);
        for (int i = 0; i < actorList.size; i++)
        {
            Actor actor;
            if (((actor = (Actor) actorList.get(i)).typeId == 11 || actor.typeId == 12 || actor.typeId == 13 || actor.typeId == 14 || actor.typeId == 15 || actor.typeId == 16 || actor.typeId == 18 || actor.typeId == 19 || actor.typeId == 20 || actor.typeId == 17))
            {
                g.fillRect(120 - minimapWidth / 2 + actor.offsetX / (scale + 1), y + 5, 5, 5);
            }
        }

        // Groups are drawn in sequence, so a later group covers any earlier marker at the same
        // spot.
        g.setColor(GameData.mapMarkerColors[0][1]);
        for (int i = 0; i < actorList.size; i++)
        {
            Actor actor;
            if (((actor = (Actor) actorList.get(i)).typeId == 5 || actor.typeId == 6 || actor.typeId == 7 || actor.typeId == 8 || actor.typeId == 9 || actor.typeId == 10))
            {
                g.fillRect(120 - minimapWidth / 2 + actor.offsetX / (scale + 1), y + 5, 5, 5);
            }
        }

        g.setColor(GameData.mapMarkerColors[0][2]);
        for (int i = 0; i < actorList.size; i++)
        {
            Actor actor = (Actor) actorList.get(i);
            if (actor.typeId == 26)
            {
                g.fillRect(120 - minimapWidth / 2 + actor.offsetX / (scale + 1), y + 5, 5, 5);
            }
        }

        g.setColor(GameData.mapMarkerColors[1][2]);
        for (int i = 0; i < actorList.size; i++)
        {
            Actor actor = (Actor) actorList.get(i);
            if (actor.typeId == 25)
            {
                g.fillRect(120 - minimapWidth / 2 + actor.offsetX / (scale + 1), y + 5, 5, 5);
            }
        }

        // The player marker is mirrored for facing 1, drawn plain for facing 2, and left out for
        // any other value.
        if (player == null)
        {
            return;
        }
        if (player.facing == 1)
        {
            drawGridFrame(g, 0, getResourceImage(23), 120 - minimapWidth / 2 + player.offsetX / (scale + 1), y, 2, 0, 10, 15);
        }
        else if (player.facing == 2)
        {
            g.drawImage(getResourceImage(23), 120 - minimapWidth / 2 + player.offsetX / (scale + 1), y, 0);
        }
    }

    /**
     * Each skill cooldown counts up to the duration in column 1 of its table, then clears.
     * skillLevels[0..2] pick the rows.
     */
    private void updateTimers()
    {
        if (skill1Cooling)
        {
            if (skill1CooldownTimer < GameData.skill1Stats[skillLevels[0]][1])
            {
                skill1CooldownTimer++;
            }
            else
            {
                skill1Cooling = false;
                skill1CooldownTimer = 0;
            }
        }
        if (skill2Cooling)
        {
            if (skill2CooldownTimer < GameData.skill2Stats[skillLevels[1]][1])
            {
                skill2CooldownTimer++;
            }
            else
            {
                skill2Cooling = false;
                skill2CooldownTimer = 0;
            }
        }
        if (skill3Cooling)
        {
            if (skill3CooldownTimer < GameData.skill3Stats[skillLevels[2]][1])
            {
                skill3CooldownTimer++;
            }
            else
            {
                skill3Cooling = false;
                skill3CooldownTimer = 0;
            }
        }
    }

    private void resetTimers()
    {
        skill1Cooling = false;
        skill1CooldownTimer = 0;
        skill2Cooling = false;
        skill2CooldownTimer = 0;
        skill3Cooling = false;
        skill3CooldownTimer = 0;
    }

    private void drawBattleHud(Graphics g)
    {
        g.drawImage(getResourceImage(28), 0, 240, 0);
        g.drawImage(getResourceImage(18), 0, 0, 0);
        int rageOffsetX;
        int manaOffsetX;
        rageOffsetX = manaOffsetX = 0;
        // rageOffsetX and manaOffsetX right-align the rage and mana numbers. Glyphs are 96/12 = 8
        // px wide, so the x offset is 43 for one digit, 35 for two, 27 for three and 19 for four or
        // more.
        if (player.rage < 10)
        {
            rageOffsetX = 43;
        }
        else if (player.rage >= 10 && player.rage < 100)
        {
            rageOffsetX = 43 - 96 / "0123456789:/".length();
        }
        else if (player.rage >= 100 && player.rage < 1000)
        {
            rageOffsetX = 43 - 96 / "0123456789:/".length() * 2;
        }
        else if (player.rage >= 1000)
        {
            rageOffsetX = 43 - 96 / "0123456789:/".length() * 3;
        }
        if (player.mana < 10)
        {
            manaOffsetX = 43;
        }
        else if (player.mana >= 10 && player.mana < 100)
        {
            manaOffsetX = 43 - 96 / "0123456789:/".length();
        }
        else if (player.mana >= 100 && player.mana < 1000)
        {
            manaOffsetX = 43 - 96 / "0123456789:/".length() * 2;
        }
        else if (player.mana >= 1000)
        {
            manaOffsetX = 43 - 96 / "0123456789:/".length() * 3;
        }
        // Level glyphs are 91/13 = 7 px wide. Levels from 10 to 99 fall to the else branch at 41,
        // so x steps through 45, 41, 37 and 33 as digits are added.
        if (playerLevel < 10)
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(playerLevel)).toString(), "0123456789/%s", 45, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else if (playerLevel > 99 && playerLevel <= 999)
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(playerLevel)).toString(), "0123456789/%s", 37, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else if (playerLevel > 999)
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(playerLevel)).toString(), "0123456789/%s", 33, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(playerLevel)).toString(), "0123456789/%s", 41, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        g.drawImage(getResourceImage(54), 5, 205, 0);
        if (player.rage != 0)
        {
            // Bar width is rage*90/maxRage. Any exception, such as a maxRage of 0, skips the bar
            // without stopping the frame.
            try
            {
                drawGridFrame(g, 0, getResourceImage(55), 25, 222, 0, 0, player.rage * 90 / player.maxRage, 9);
            }
            catch (Exception e) { }
        }
        drawGlyphText(g, getResourceImage(70), (new StringBuffer().append("/").append(player.maxRage)).toString(), "0123456789:/", 64, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        drawGlyphText(g, getResourceImage(70), (new StringBuffer().append("").append(player.rage)).toString(), "0123456789:/", 10 + rageOffsetX, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        if (player.mana != 0)
        {
            try
            {
                // The mana bar grows leftward from x 214. Mana 45 of maxMana 90 gives width 45
                // drawn at x 169.
                drawGridFrame(g, 0, getResourceImage(58), 104 + 20 + (90 - player.mana * 90 / player.maxMana), 222, 0, 0, player.mana * 90 / player.maxMana, 9);
            }
            catch (Exception e) { }
        }
        g.drawImage(getResourceImage(57), 122, 206, 0);
        drawGlyphText(g, getResourceImage(70), (new StringBuffer().append("/").append(player.maxMana)).toString(), "0123456789:/", 170, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        drawGlyphText(g, getResourceImage(70), (new StringBuffer().append("").append(player.mana)).toString(), "0123456789:/", (240 - 120 - 11) + manaOffsetX, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        fillBar(g, player.hp, player.maxHp, 60, 11, 65, 7, 65280);
        // The second bar compares the static playerExperience against player.expToNextLevel.
        fillBar(g, playerExperience, player.expToNextLevel, 60, 18, 65, 4, 11272903);
        drawMapMarkers(g, 125, 295);
        // Slots are spaced 37 px apart. Unowned slots draw image 66 instead of their numbers.
        for (int i = 0; i < itemCosts.length; i++)
        {
            if (soldierUnlocked[i])
            {
                drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("/").append(GameData.soldierLimits[i][0])).toString(), "0123456789/%s", 25 + i * 37, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                g.drawImage(getResourceImage(56), 12 + i * 37, 277, 0);
                drawGlyphText(g, getResourceImage(68), (new StringBuffer().append("").append(GameData.soldierStats[i][0][3])).toString(), "0123456789", 26 + i * 37, 280, 50 / "0123456789".length(), 8, 0, 0, 0);
            }
            else
            {
                g.drawImage(getResourceImage(66), 12 + i * 37 + 5, 240 + 10, 0);
            }
        }

        if (soldierUnlocked[0])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[0])).toString(), "0123456789/%s", 25 - 8, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (soldierUnlocked[1])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[1])).toString(), "0123456789/%s", 62 - 6, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (soldierUnlocked[2])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[2])).toString(), "0123456789/%s", 99 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (soldierUnlocked[3])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[3])).toString(), "0123456789/%s", 136 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (soldierUnlocked[4])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[4])).toString(), "0123456789/%s", 173 - 8, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (soldierUnlocked[5])
        {
            drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(soldierCounts[5])).toString(), "0123456789/%s", 210 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        // A skill icon switches to the alternate image, 3 px lower, while mana is below the cost
        // in column 2.
        if (player.mana >= GameData.skill1Stats[skillLevels[0]][2])
        {
            g.drawImage(getResourceImage(77), 240 - 38 - 54, 3, 0);
        }
        else
        {
            g.drawImage(getResourceImage(78), 240 - 38 - 54, 3 + 3, 0);
        }
        if (player.mana >= GameData.skill2Stats[skillLevels[1]][2])
        {
            g.drawImage(getResourceImage(79), 178, 3, 0);
        }
        else
        {
            g.drawImage(getResourceImage(80), 178, 3 + 3, 0);
        }

        if (player.mana >= GameData.skill3Stats[skillLevels[2]][2])
        {
            g.drawImage(getResourceImage(81), 208, 3, 0);
        }
        else
        {
            g.drawImage(getResourceImage(82), 208, 3 + 3, 0);
        }

        if (skill1Cooling)
        {
            // The cooldown cover shrinks as the timer runs, so halfway through 28 - 14 = 14 px
            // remain. A duration of 0 in column 1 throws here.
            drawGridFrame(g, 0, getResourceImage(39), 240 - 38 - 54, 3 + 3, 0, 0, 28, 28 - skill1CooldownTimer * 28 / GameData.skill1Stats[skillLevels[0]][1]);
        }

        if (skill2Cooling)
        {
            drawGridFrame(g, 0, getResourceImage(39), 178, 3 + 3, 0, 0, 28, 28 - skill2CooldownTimer * 28 / GameData.skill2Stats[skillLevels[1]][1]);
        }

        if (skill3Cooling)
        {
            drawGridFrame(g, 0, getResourceImage(39), 208, 3 + 3, 0, 0, 28, 28 - skill3CooldownTimer * 28 / GameData.skill3Stats[skillLevels[2]][1]);
        }

        g.drawImage(getResourceImage(59), 150, 3 + 23, 0);
        drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(GameData.skill1Stats[skillLevels[0]][2])).toString(), "0123456789/%s", 164, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        g.drawImage(getResourceImage(59), 180, 3 + 23, 0);
        drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(GameData.skill2Stats[skillLevels[1]][2])).toString(), "0123456789/%s", 194, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        g.drawImage(getResourceImage(59), 210, 3 + 23, 0);
        drawGlyphText(g, getResourceImage(69), (new StringBuffer().append("").append(GameData.skill3Stats[skillLevels[2]][2])).toString(), "0123456789/%s", 224, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        // The prev/next buttons stay hidden while a dialog or banner is up.
        if (!dialogShown && !bannerShown)
        {
            drawPrevNextButtons(g, true, true);
        }
    }

    public static boolean waveResetPending;
    public static boolean stageWon;
    /** The gold paid for the stage just won, shown on the stage-end panel. */
    public static int stageReward;
    public static boolean fadeDone;
    private void drawSoldierShop(Graphics g) {
        g.drawImage(getResourceImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        for (int i = 0; i < soldierUnlocked.length; i++) {
            // Slot pitch is 180 / itemCosts.length + 5, centred on x = 120 for six slots. With 6
            // slots the pitch is 35 and the first slot sits at 120 - 105 = 15, which matches the
            // cursor at 16 + selectedSoldier * 35 below.
            drawBorder(g, 120 - (180 / itemCosts.length + 5) * 3 + i * (180 / itemCosts.length + 5), 35, 34, 34);
            if (soldierTypeIds[i] != 0) {
                if (!soldierUnlocked[i]) {
                    drawGridFrame(g, soldierTypeIds[i] - 5, getResourceImage(87), 120 - (180 / itemCosts.length + 5) * 3 + i * (180 / itemCosts.length + 5) + 3, 35, 0, 0, 180 / itemCosts.length, 32);
                    g.drawImage(getResourceImage(66), 120 - (180 / itemCosts.length + 5) * 3 + i * (180 / itemCosts.length + 5) + 8, 40, 0);
                } else {
                    drawGridFrame(g, soldierTypeIds[i] - 5, getResourceImage(87), 120 - (180 / itemCosts.length + 5) * 3 + i * (180 / itemCosts.length + 5) + 3, 35, 0, 0, 180 / itemCosts.length, 32);
                }
            }
        }
        drawGridFrame(g, 0, getResourceImage(60), 79, 7, 0, 0, 83, 24);
        g.drawImage(getResourceImage(74), 16 + selectedSoldier * 35, 36, 0);
        // Below level 19 both the current and the next-level column are drawn; at 19 only one box
        // is drawn, centred at (240 - 95) / 2.
        if (soldierLevels[selectedSoldier] < 19) {
            drawBorder(g, 15, 85, 95, 115);
            drawBorder(g, 130, 85, 95, 115);
            if (soldierUnlocked[selectedSoldier]) {
                drawSmallText(g, "等级:", 25, 95, 0, 0);
                drawSmallText(g, "生命:", 25, 100 + TEXT_HEIGHT, 0, 0);
                if (selectedSoldier == 4) {
                    drawSmallText(g, "治疗:", 25, 100 + TEXT_HEIGHT * 2, 0, 0);
                } else {
                    drawSmallText(g, "攻击:", 25, 100 + TEXT_HEIGHT * 2, 0, 0);
                }
                drawSmallText(g, "攻击速度:", 25, 100 + TEXT_HEIGHT * 3, 0, 0);
                drawSmallText(g, "移动速度:", 25, 100 + TEXT_HEIGHT * 4, 0, 0);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(getResourceImage(49), 115, 118 + i * 15, 0);
                }
                // The digit strip holds the 13 glyphs of "0123456789/%s", so each glyph is 91 / 13
                // = 7 pixels wide. The level shown is the zero-based level plus one.
                drawGlyphText(g, getResourceImage(69), "" + (soldierLevels[selectedSoldier] + 1), "0123456789/%s", 60, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                // A stat at a level is base + level * growth: row 0 of soldierStats holds the
                // bases, row 1 the growth per level.
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][0] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][0]), "0123456789/%s", 60, 101 + TEXT_HEIGHT, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][1] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][1]), "0123456789/%s", 60, 101 + TEXT_HEIGHT * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + GameData.cooldowns[selectedSoldier], "0123456789/%s", 85, 101 + TEXT_HEIGHT * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][2] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][2]), "0123456789/%s", 85, 101 + TEXT_HEIGHT * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawSmallText(g, "下一级:", 140, 95, 2, 0);
                drawSmallText(g, "生命:", 140, 100 + TEXT_HEIGHT, 2, 0);
                if (selectedSoldier == 4) {
                    drawSmallText(g, "治疗:", 140, 100 + TEXT_HEIGHT * 2, 2, 0);
                } else {
                    drawSmallText(g, "攻击:", 140, 100 + TEXT_HEIGHT * 2, 2, 0);
                }
                drawSmallText(g, "攻击速度:", 140, 100 + TEXT_HEIGHT * 3, 2, 0);
                drawSmallText(g, "移动速度:", 140, 100 + TEXT_HEIGHT * 4, 2, 0);
                drawGlyphText(g, getResourceImage(69), "" + (soldierLevels[selectedSoldier] + 2), "0123456789/%s", 187, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][0] + (soldierLevels[selectedSoldier] + 1) * GameData.soldierStats[selectedSoldier][1][0]), "0123456789/%s", 175, 101 + TEXT_HEIGHT, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][1] + (soldierLevels[selectedSoldier] + 1) * GameData.soldierStats[selectedSoldier][1][1]), "0123456789/%s", 175, 101 + TEXT_HEIGHT * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + GameData.cooldowns[selectedSoldier], "0123456789/%s", 200, 101 + TEXT_HEIGHT * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][2] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][2]), "0123456789/%s", 200, 101 + TEXT_HEIGHT * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawGridFrame(g, 0, getResourceImage(73), 240 / 2 - 78 / 2, 210, 0, 0, 78, 14);
            } else {
                drawSmallText(g, "等级:" + " ??", 25, 95, 0, 0);
                drawSmallText(g, "生命:" + "???", 25, 100 + TEXT_HEIGHT, 0, 0);
                if (selectedSoldier == 4) {
                    drawSmallText(g, "治疗:" + "???", 25, 100 + TEXT_HEIGHT * 2, 0, 0);
                } else {
                    drawSmallText(g, "攻击:" + "???", 25, 100 + TEXT_HEIGHT * 2, 0, 0);
                }
                drawSmallText(g, "攻击速度:" + "?", 25, 100 + TEXT_HEIGHT * 3, 0, 0);
                drawSmallText(g, "移动速度:" + "?", 25, 100 + TEXT_HEIGHT * 4, 0, 0);
                drawSmallText(g, "攻击速度:" + "?", 140, 100 + TEXT_HEIGHT * 3, 0, 0);
                drawSmallText(g, "移动速度:" + "?", 140, 100 + TEXT_HEIGHT * 4, 0, 0);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(getResourceImage(49), 115, 118 + i * 15, 0);
                }
                drawSmallText(g, "下一级:" + "??", 140, 95, 2, 0);
                drawSmallText(g, "生命:" + "???", 140, 100 + TEXT_HEIGHT, 2, 0);
                if (selectedSoldier == 4) {
                    drawSmallText(g, "治疗:" + "???", 140, 100 + TEXT_HEIGHT * 2, 2, 0);
                } else {
                    drawSmallText(g, "攻击:" + "???", 140, 100 + TEXT_HEIGHT * 2, 2, 0);
                }
                drawSmallText(g, "攻击速度:" + "?", 140, 100 + TEXT_HEIGHT * 3, 2, 0);
                drawSmallText(g, "移动速度:" + "?", 140, 100 + TEXT_HEIGHT * 4, 2, 0);
            }
        } else {
            drawBorder(g, 73, 85, 95, 115);
            drawSmallText(g, "攻击速度:", 81, 100 + TEXT_HEIGHT * 3, 0, 0);
            drawSmallText(g, "移动速度:", 81, 100 + TEXT_HEIGHT * 4, 0, 0);
            drawSmallText(g, "等级:", 81, 95, 0, 0);
            drawSmallText(g, "生命:", 81, 100 + TEXT_HEIGHT, 0, 0);
            if (selectedSoldier == 4) {
                drawSmallText(g, "治疗:", 81, 100 + TEXT_HEIGHT * 2, 0, 0);
            } else {
                drawSmallText(g, "攻击:", 81, 100 + TEXT_HEIGHT * 2, 0, 0);
            }
            drawGlyphText(g, getResourceImage(69), "" + (soldierLevels[selectedSoldier] + 1), "0123456789/%s", 116, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][0] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][0]), "0123456789/%s", 116, 101 + TEXT_HEIGHT, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][1] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][1]), "0123456789/%s", 116, 101 + TEXT_HEIGHT * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawGlyphText(g, getResourceImage(69), "" + (GameData.cooldowns[selectedSoldier]), "0123456789/%s", 141, 101 + TEXT_HEIGHT * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawGlyphText(g, getResourceImage(69), "" + (GameData.soldierStats[selectedSoldier][0][2] + soldierLevels[selectedSoldier] * GameData.soldierStats[selectedSoldier][1][2]), "0123456789/%s", 141, 101 + TEXT_HEIGHT * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        drawBorder(g, 15, 210, (GameStrings.soldierTypes[selectedSoldier][0].length() + 1) * 12, TEXT_HEIGHT + 4);
        drawBorder(g, 15, 230, 210, 50);
        drawSmallText(g, GameStrings.soldierTypes[selectedSoldier][0], 20, 216, 3, 0);
        drawWrappedText(g, GameStrings.soldierTypes[selectedSoldier][1], 25, 242, 3, 0, 14);
        g.drawImage(getResourceImage(67), 75, 295, 0);
        drawSmallText(g, " " + gold, 95, 299, 3, 0);
        if (showUpgradePrompt) {
            drawPanel(g, 20, 160 - dialogOffset + 2, 200, TEXT_HEIGHT + 5);
            g.setColor(0);
            // The price is looked up by the current level, so soldierUpgradePrices needs an entry
            // for every level this prompt can show.
            drawSmallText(g, "需要金钱" + GameData.soldierUpgradePrices[selectedSoldier][soldierLevels[selectedSoldier]] + "是否升级?", 36, 160 - dialogOffset + 8, 3, 0);
            drawSoftKeys(g, true, true);
        } else {
            drawPrevNextHighlight(g, true, true);
        }
        arrowPulseFrame++;
        // The side arrows sit 4 pixels inward for 3 of every 5 frames, which makes them pulse.
        if (arrowPulseFrame % 5 < 3) {
            g.drawImage(getResourceImage(48), 228, 48, 0);
            drawGridFrame(g, 0, getResourceImage(48), 8, 48, 2, 0, 5, 7);
        } else {
            g.drawImage(getResourceImage(48), 232, 48, 0);
            drawGridFrame(g, 0, getResourceImage(48), 4, 48, 2, 0, 5, 7);
        }
        if (askRecharge) {
            drawPanel(g, 0, 160 - TEXT_HEIGHT / 2, 240, CHAR_WIDTH + 4 + 4);
            g.setColor(0xffffff);
            // The prompt is 10 characters, so starting 5 character widths left of 120 centres it.
            g.drawString("金钱不足,是否购买?", 120 - CHAR_WIDTH * 5, 160 - TEXT_HEIGHT / 2, 0);
            drawSoftKeys(g, true, true);
        }
        if (stage == GameConstants.indices[1] && !hintActive && !tutorialsSeen[1]) {
            // The shown flag is set before entering state 16, so this hint opens only once.
            tutorialsSeen[1] = true;
            hintActive = true;
            soldierShopTutorial = true;
            enterState((byte) 16, 4, null);
        }
    }

    /**
     * The sprite is placed after creation, so the position passed in overrides any position
     * createSprite sets.
     */
    public static Actor createActor(int spriteIndex, int ability, int posX, int posY) {
        Actor spr = createSprite(spriteIndex, ability, true);
        spr.offsetX = posX;
        spr.offsetY = posY;
        return spr;
    }

    private static void resetWaveState() {
        // Both wave counters restart at 1 so the first spawnForStage call sees 2.
        waveCounter = 1;
        type17WaveCounter = 1;
        for (int i = 0; i < enemyCounts.length; i++) {
            enemyCounts[i] = 0;
        }
        for (int i = 0; i < soldierCounts.length; i++) {
            soldierCounts[i] = 0;
        }
        damagePopups.clear();
        gainPopups.clear();
        for (int i = 0; i < actorList.size; i++) {
            Actor spr = (Actor) actorList.get(i);
            switch (spr.typeId) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30:
                    // type 17 on the first stage stops the reset here
                    if (spr.typeId == 17 && stage == 0) {
                        // Sprites after this one keep their flag unset, but the counters,
                        // enemyCounts, soldierCounts and both popup lists are already cleared.
                        return;
                    }
                    // Flag 0x40 marks the sprite for removal; drawWorld drops flagged sprites on
                    // the next frame.
                    spr.setFlag(0x40, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void spawnForStage(int stageIndex) {
        waveCounter++;
        if (enemyCounts[6] < GameData.enemyLimits[6]) {
            // type17WaveCounter only climbs while the type-17 count is under its cap; at the cap it
            // drops back to 1, so type 17 then spawns only from groups whose period is 1.
            type17WaveCounter++;
        } else {
            type17WaveCounter = 1;
        }
        for (int typeGroup = 0; typeGroup < GameData.stageWaves[stageIndex].length; typeGroup++) {
            // Each stageWaves row reads as {type, period, units per wave}; a group spawns on every
            // call where the counter is a multiple of its period, so the period must never be 0.
            if (waveCounter % GameData.stageWaves[stageIndex][typeGroup][1] == 0) {
                for (int i = 0; i < GameData.stageWaves[stageIndex][typeGroup][2]; i++) {
                    int typeIndex = GameData.stageWaves[stageIndex][typeGroup][0];
                    // Spawn types index enemyCounts and enemyLimits at typeIndex - 11, so every
                    // spawnable type must be at least 11 and map inside both arrays; type 17 lands
                    // on slot 6, the same slot that drives type17WaveCounter above.
                    if (enemyCounts[typeIndex - 11] < GameData.enemyLimits[typeIndex - 11] && typeIndex != 17) {
                        // The cap is checked against enemyCounts as they stand, and this loop never
                        // raises them, so every unit of a group spawns in the same call if the cap
                        // has room. Spawns start at x = spawnPoint[1] and y = spawnPoint[2] plus a
                        // random spread of up to spawnPoint[3] either way.
                        createActor(typeIndex, 0, GameData.spawnPoint[1], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
                    }
                }
            }
            // type 17 follows its own counter
            if (type17WaveCounter % GameData.stageWaves[stageIndex][typeGroup][1] == 0) {
                for (int i = 0; i < GameData.stageWaves[stageIndex][typeGroup][2]; i++) {
                    int typeIndex = GameData.stageWaves[stageIndex][typeGroup][0];
                    if (typeIndex == 17) {
                        createActor(typeIndex, 0, GameData.spawnPoint[1], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
                    }
                }
            }
        }
    }

    private void drawWorld(Graphics g) {
        fillScreen(g, 0);
        if (waveResetPending) {
            // The reset runs before the removal loop, so the sprites it flags are dropped in this
            // same frame.
            resetWaveState();
            waveResetPending = false;
        }
        // drop sprites flagged 0x40
        for (int i = 0; i < actorList.size; i++) {
            Actor spr = (Actor) actorList.get(i);
            if (spr.hasFlag(0x40)) {
                actorList.removeElement(spr);
            }
        }
        // A copy is sorted so that depth order drives drawing without reordering the live list.
        Actor[] sortedSprites = new Actor[actorList.size];
        for (int i = 0; i < actorList.size; i++) {
            sortedSprites[i] = (Actor) actorList.get(i);
        }
        sortActors(sortedSprites, actorList.size);
        if (lastScene == 8) {
            updateCamera(false);
        }
        drawMap(g);
        // three passes, so later types are drawn over earlier ones
        for (int i = 0; i < actorList.size; i++) {
            // A sprite with no image is never drawn and logs a warning once in each pass, three
            // times per frame.
            if (sortedSprites[i].frames != null) {
                switch (sortedSprites[i].typeId) {
                    case 23:
                    case 24:
                    case 30:
                    case 21:
                    case 22:
                    case 29:
                    case 28:
                    case 33:
                    case 32:
                        continue;
                }
                sortedSprites[i].draw(g);
            } else {
                logError(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        for (int i = 0; i < actorList.size; i++) {
            if (sortedSprites[i].frames != null) {
                switch (sortedSprites[i].typeId) {
                    case 21:
                    case 22:
                    case 29:
                    case 28:
                    case 33:
                    case 32:
                        sortedSprites[i].draw(g);
                        continue;
                    case 23:
                    case 24:
                    case 30:
                        continue;
                }
            } else {
                logError(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        for (int i = 0; i < actorList.size; i++) {
            if (sortedSprites[i].frames != null) {
                switch (sortedSprites[i].typeId) {
                    case 23:
                    case 24:
                    case 30:
                        sortedSprites[i].draw(g);
                        continue;
                }
            } else {
                logError(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        drawBattleHud(g);
        if (!gainPopups.isEmpty()) {
            for (int i = 0; i < gainPopups.size; i++) {
                Record rec = (Record) gainPopups.get(i);
                // Gain popups float at a fixed offset from the player, not from their own
                // position.
                int x = player.offsetX - cameraX - 17;
                int y = player.offsetY - cameraY - 70;
                drawFloatText(g, rec, x, y);
            }
        }
        if (!damagePopups.isEmpty()) {
            for (int i = 0; i < damagePopups.size; i++) {
                Record rec = (Record) damagePopups.get(i);
                // Damage popups keep their own world position in x and y.
                int x = ((Record) damagePopups.get(i)).x + -cameraX - 35;
                int y = ((Record) damagePopups.get(i)).y - cameraY - 70;
                drawFloatCount(g, rec, x, y);
            }
        }
    }

    private void updateGame() {
        if (firstRun) {
            startFade(0);
            firstRun = false;
        }
        if (!fadeDone) {
            // While fadeDone is false nothing below runs: no intro, spawning, updates or stage
            // advance.
            return;
        }
        // The first intro stage ignores dialogShown; the others wait until it is cleared. Each one
        // re-enters state 24 on every tick until its boss is marked defeated.
        if (stage == GameStrings.storyStages[0] && !storyPlayed[0]) {
            if (stage == GameStrings.storyStages[0]) {
                enterState((byte) 24 , 4, null);
            }
        } else if (stage == GameStrings.storyStages[1] && !storyPlayed[1] && !dialogShown) { 
            if (stage == GameStrings.storyStages[1]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[2] && !storyPlayed[2] && !dialogShown) {
            if (stage == GameStrings.storyStages[2]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[3] && !storyPlayed[3] && !dialogShown) {
            if (stage == GameStrings.storyStages[3]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[4] && !storyPlayed[4] && !dialogShown) {
            if (stage == GameStrings.storyStages[4]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[5] && !storyPlayed[5] && !dialogShown) {
            if (stage == GameStrings.storyStages[5]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[6] && !storyPlayed[6] && !dialogShown) {
            if (stage == GameStrings.storyStages[6]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[7] && !storyPlayed[7] && !dialogShown) {
            if (stage == GameStrings.storyStages[7]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.storyStages[8] && !storyPlayed[8] && !dialogShown) {
            if (stage == GameStrings.storyStages[8]) {
                enterState((byte) 24, 4, null);
            }
        } else
        {
            if (stage == GameConstants.indices[0] && !hintActive && !tutorialsSeen[0]) {
                tutorialsSeen[0] = true;
                hintActive = true;
                enterState((byte) 16, 4, null);
                // Returning here skips spawning and updates for this tick.
                return;
            }
            regenHp(player);
            regenMana(player);
            regenRage(player);
            if (!dialogShown) {
                // Spawning pauses while a dialog is up, but timers and sprites still update.
                spawnForStage(stage);
            }
            updateTimers();
            for (int i = 0; i < actorList.size; i++) {
                Actor spr = (Actor) actorList.get(i);
                if (spr != null) {
                    try {
                        // A uid of -1 skips the update. An exception from one sprite is swallowed
                        // so the rest still update this tick.
                        if (spr.uid != -1) {
                            spr.updateActor();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (!gainPopups.isEmpty()) {
                for (int i = 0; i < gainPopups.size; i++) {
                    // The rise field works as an age. Gain popups last 15 ticks, and damage popups,
                    // aging by 2 from 0, reach 16 after 8 ticks.
                    if (((Record) gainPopups.get(i)).rise < 15) {
                        ((Record) gainPopups.get(i)).rise++;
                    } else {
                        // Removal takes index 0, the oldest record, as records are only ever
                        // appended.
                        gainPopups.removeAt(0);
                    }
                }
            }
            if (!damagePopups.isEmpty()) {
                for (int i = 0; i < damagePopups.size; i++) {
                    if (((Record) damagePopups.get(i)).rise < 15) {
                        ((Record) damagePopups.get(i)).rise += 2;
                    } else {
                        damagePopups.removeAt(0);
                    }
                }
            }
            if (stageWon) {
                for (int i = 0; i < actorList.size; i++) {
                    Actor spr = (Actor) actorList.get(i);
                    switch (spr.typeId) {
                        case 17:
                        case 18:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 19:
                        case 20:
                        case 25:
                            // Listed types go to state 3 when the stage ends.
                            spr.state = 3;
                            break;
                    }
                }
                stageWon = false;
                // furthestStage moves only when the stage just cleared is the furthest one, and it
                // stops at 19.
                if (stage == furthestStage) {
                    furthestStage++;
                    if (furthestStage > 19) {
                        furthestStage = 19;
                    }
                }
                // The firstClearPending flag pays the stageRewards[0] reward once and is then
                // cleared, so later clears of the same stage pay stageRewards[1]. The reward uses
                // the stage before it is advanced.
                if (firstClearPending[stage]) {
                    stageReward = GameData.stageRewards[0][stage];
                    firstClearPending[stage] = false;
                } else {
                    stageReward = GameData.stageRewards[1][stage];
                }
                gold += stageReward;
                // Stage stops at 19, the last index of the 20-entry stage tables this code reads.
                if (stage < 19) {
                    stage++;
                }
                // This blocks spawning until the dialog is dismissed.
                dialogShown = true;
                // Saving comes after stage, furthestStage and gold change, so the save holds the
                // new values.
                saveGame();
                player.state = 0;
                enterState((byte) 14 , 4, null);
            }
        }
    }


    public int[] cardIndices;

    public String[] wrappedLines;

    public String lastText;

    public byte linesPerPage;

    public static int systemMenuCursor;

    public static int scriptCount;

    public static int scriptLine;

    public static short[] scriptIds;

    public static boolean scriptDirty;

    public static Actor targetUnit;

    public static int actorIndex;

    public static boolean noticeDone;

    public static boolean scrollDone;

    public static boolean waitDone;

    public static boolean flashDone;

    public static boolean shakeDone;

    public static boolean cameraSettled;

    public static boolean cacheDirty;

    public static byte[] sceneData;

    public static boolean busy2;


	/**
	 * Input is ignored while a dialog, busy state or script is active. Only the first held key in
	 * this chain is acted on, so a failed spawn does not try other slots.
	 */
	private void handleBattleInput() {
			if (messageShown || busy2 || scriptRunning) {
				return;
			}
			if (isPressed(64)) {
				enterState((byte) 20, 4, null);
				return;

			}
			if (isPressed(32)) {
				enterState((byte) 12, 4, null);
				resetKeys();
				return;

			}
			// Keys 4096, 8192 and 128 are consumed with no action, so the spawn keys below are not
			// checked.
			if (isPressed(4096)) {
				return;

			}
			if (isPressed(8192)) {
				return;

			}
			if (isPressed(128)) {
				return;

			}
			if (isPressed(16384)) {
				// Each spawn slot needs to be unlocked, its soldierCounts entry must be below
				// soldierLimits[slot][0], and rage must cover the cost. soldierTypeIds entries must
				// be at least 5 to index soldierStats. Example: soldierTypeIds[0] = 7 costs
				// soldierStats[2][0][3].
				if (soldierUnlocked[0] && soldierCounts[0] < GameData.soldierLimits[0][0]) {
					if (player.rage >= GameData.soldierStats[soldierTypeIds[0] - 5][0][3]) {
						player.rage -= GameData.soldierStats[soldierTypeIds[0] - 5][0][3];
						// The y position is spawnPoint[2] plus a random offset within plus or
						// minus spawnPoint[3].
						createActor(soldierTypeIds[0], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
						soldierCounts[0]++;
						return;

					}

				}
			} else if (isPressed(2048)) {
				if (soldierUnlocked[1] && soldierCounts[1] < GameData.soldierLimits[1][0]) {
					if (player.rage >= GameData.soldierStats[soldierTypeIds[1] - 5][0][3]) {
						player.rage -= GameData.soldierStats[soldierTypeIds[1] - 5][0][3];
						createActor(soldierTypeIds[1], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
						soldierCounts[1]++;
						return;

					}

				}
			} else if (isPressed(32768)) {
				if (soldierUnlocked[2] && soldierCounts[2] < GameData.soldierLimits[2][0]) {
					if (player.rage >= GameData.soldierStats[soldierTypeIds[2] - 5][0][3]) {
						player.rage -= GameData.soldierStats[soldierTypeIds[2] - 5][0][3];
						createActor(soldierTypeIds[2], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
						soldierCounts[2]++;
						return;

					}

				}
			} else if (isPressed(524288)) {
				if (soldierUnlocked[3] && soldierCounts[3] < GameData.soldierLimits[3][0]) {
					if (player.rage >= GameData.soldierStats[soldierTypeIds[3] - 5][0][3]) {
						player.rage -= GameData.soldierStats[soldierTypeIds[3] - 5][0][3];
						createActor(soldierTypeIds[3], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
						soldierCounts[3]++;
						return;

					}

				}
			} else if (isPressed(65536)) {
				if (soldierUnlocked[4] && soldierCounts[4] < GameData.soldierLimits[4][0]) {
					if (player.rage >= GameData.soldierStats[soldierTypeIds[4] - 5][0][3]) {
						player.rage -= GameData.soldierStats[soldierTypeIds[4] - 5][0][3];
						createActor(soldierTypeIds[4], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
						soldierCounts[4]++;
						return;

					}

				}
			} else if (isPressed(1048576) && soldierUnlocked[5] && soldierCounts[5] < GameData.soldierLimits[5][0]) {
				if (player.rage >= GameData.soldierStats[soldierTypeIds[5] - 5][0][3]) {
					player.rage -= GameData.soldierStats[soldierTypeIds[5] - 5][0][3];
					createActor(soldierTypeIds[5], 0, GameData.spawnPoint[0], GameData.spawnPoint[2] + nextInRange(-GameData.spawnPoint[3], GameData.spawnPoint[3]));
					soldierCounts[5]++;
					return;

				}

			}

	}

	private static void clearRefresh() {
		refreshNeeded = false;
	}

	private void drawSaveDialog(Graphics graphics) {
		drawFrame(graphics, 0, DIALOG_Y, 240, CONFIRM_HEIGHT);
		// (240 - width) >> 1 centres the text on the 240 px screen.
		drawWhiteString(graphics, "是否保存并替换原有存档？", (240 - textFont.stringWidth("是否保存并替换原有存档？")) >> 1, QUESTION_Y);
		drawSoftKeys(graphics, true, true);
	}

	private static void handleSaveResult() {
		// Key mask 176 confirms: it saves, clears the refresh flag and shows a banner. Key 64 only
		// clears the flag.
		if (isPressed(176)) {
			saveGame();
			clearRefresh();
			showNotice("保存成功");
			return;
		} else if (isPressed(64)) {
			clearRefresh();
			return;
		} else {
			return;
		}
	}

	/**
	 * Leaves exactly the first entry of each array selected. systemMenuCursor is reset only when
	 * pageSelected is non-empty.
	 */
	private static void resetSelection() {

			for (int i = 0; i < tabSelected.length; i++) {
				if (i == 0) {
					tabSelected[i] = true;
				} else {
					tabSelected[i] = false;
				}

			}
			for (int i = 0; i < itemSelected.length; i++) {
				if (i == 0) {
					itemSelected[i] = true;
				} else {
					itemSelected[i] = false;
				}

			}
			for (int i = 0; i < pageSelected.length; i++) {
				if (i == 0) {
					pageSelected[i] = true;
					systemMenuCursor = 0;
				} else {
					pageSelected[i] = false;
				}
			}

	}

	/**
	 * Each glyph is drawn twice, 1 px apart, for a bolder stroke. Sizes other than 0 to 2 leave a
	 * spacing of 0, so every glyph overlaps at x. A missing glyph is reported and the loop goes on
	 * to the next character.
	 */
	private static void drawSmallText(Graphics graphics, String text, int x, int y, int colorMode, int size) {
		int spacing = 0;
		switch (size) {
			case 0:
				spacing = 13;
				break;
			case 1:
				spacing = 25;
				break;
			case 2:
				spacing = 13;
				break;
		}
		for (int i = 0; i < text.length(); i++) {
			try {
				GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1, y, colorMode);
				GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing, y, colorMode);
			} catch (Exception ex) {
				ex.printStackTrace();
				logError(new StringBuffer().append("字库中找不到：").append(text.substring(i, i + 1)).toString());
			}
		}

	}

	private static void drawWrappedText(Graphics graphics, String text, int x, int y, int colorMode, int size, int perLine) {
		int spacing = 0;
		switch (size) {
			case 0:
				spacing = 13;
				break;
			case 1:
				spacing = 25;
				break;
			case 2:
				spacing = 13;
				break;
		}
		for (int i = 0; i < text.length(); i++) {
			try {
				if (i * spacing + 1 > perLine * spacing + 1) {
					// Past the first line, x folds back by whole lines of perLine+1 glyphs and the
					// row is 15 px lower per line. Example: perLine 4, spacing 13, i 6 gives x
					// offset 78 - 65 = 13 and row (6 - 1) / 4 = 1. perLine must be positive.
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1 - i / (perLine + 1) * (perLine + 1) * spacing + 1, y + 15 * ((i - i / perLine) / perLine), colorMode);
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing - i / (perLine + 1) * (perLine + 1) * spacing + 1, y + 15 * ((i - i / perLine) / perLine), colorMode);
				} else {
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1, y, colorMode);
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing, y, colorMode);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logError(new StringBuffer().append("字库中找不到：").append(text.substring(i, i + 1)).toString());
			}
		}

	}

	private void drawPagedText(Graphics graphics, int x, int y, int width, int height, String text, boolean centered) {
		if (lastScene == 5) {
			wrappedLines = GameStrings.manualText;
		} else if (lastScene == 4) {
			wrappedLines = GameStrings.aboutText;
		} else {
			// Rewrapping with '^' resets the page to the first one.
			if (!text.equals(lastText)) {
				lastText = text;
				wrappedLines = wrapText(text, textFont, width, '^');
				currentPage = 0;

			}
		}
		// height must be at least one font line, or the page count divides by zero.
		linesPerPage = (byte) (height / textFont.getHeight());
		// Rounds up. Example: 11 lines at 4 per page give 2 pages, and the remainder of 3 bumps it
		// to 3.
		pageCount = (byte) (wrappedLines.length / linesPerPage);
		if (wrappedLines.length % linesPerPage != 0) {
			pageCount++;
		}
		graphics.setColor(16777215);
		// Only the current page's lines are drawn. i % linesPerPage gives the row within the page.
		for (int i = currentPage * linesPerPage; i < (currentPage + 1) * linesPerPage; i++) {
			if (i < wrappedLines.length) {
				if (centered) {
					graphics.drawString(wrappedLines[i], x + (width - textFont.stringWidth(wrappedLines[i])) / 2, y + i % linesPerPage * textFont.getHeight(), 0);
				} else {
					graphics.drawString(wrappedLines[i], x, y + i % linesPerPage * textFont.getHeight(), 0);
				}
			}
		}
		// The full 240x320 clip is restored before the page indicator is drawn.
		graphics.setClip(0, 0, 240, 320);
		if (pageCount > 1) {
			if (lastScene == 5 || lastScene == 4) {
				String pageText = new StringBuffer().append(String.valueOf(currentPage + 1)).append("/").append(String.valueOf(pageCount)).toString();
				// Each digit cell is 96 / 12 = 8 px wide. Example: "2/3" is 24 px wide, so startX
				// = (240 - 24) / 2 = 108.
				int startX = (240 - 96 / "0123456789:/".length() * pageText.length()) / 2;
				drawGlyphText(graphics, getResourceImage(70), pageText, "0123456789:/", startX, y + height, 96 / "0123456789:/".length(), 9, 0, 0, pageText.length());
				// Resetting past 100 keeps the byte below its 127 limit. The arrows switch between
				// an 8 px and a 4 px gap every 3 ticks.
				blinkTick++;
				if (blinkTick > 100) {
					blinkTick = 0;

				}
				if (blinkTick % 6 < 3) {
					drawGridFrame(graphics, 0, getResourceImage(48), startX - 8 - 5, y + height, 3, 0, 5, 7);
					drawGridFrame(graphics, 0, getResourceImage(48), startX + 8 + 96 / "0123456789:/".length() * pageText.length(), y + height, 0, 0, 5, 7);
				} else {
					drawGridFrame(graphics, 0, getResourceImage(48), startX - 4 - 5, y + height, 3, 0, 5, 7);
					drawGridFrame(graphics, 0, getResourceImage(48), startX + 4 + 96 / "0123456789:/".length() * pageText.length(), y + height, 0, 0, 5, 7);
				}

			}
		}
	}

	private void drawMainMenu(Graphics graphics) {
		for (int i = 0; i < FontDate.SYSTEM_MENU_S.length; i++) {
			graphics.drawImage(getResourceImage(44), 53, 40 + i * 40, 0);
			drawGridFrame(graphics, i, getResourceImage(24), 70, 43 + i * 40, 0, 0, 97, 20);
		}
		graphics.drawImage(getResourceImage(75), 157, 40 + systemMenuCursor * 40, 0);
		drawPrevNextNormal(graphics, true, true);
	}

	/**
	 * Shows only the clipW x clipH region at the destination, shifting the image so that (clipX,
	 * clipY) lands on (destX, destY). Afterwards the clip is reset to the full screen.
	 */
	private static void drawClipped(Graphics graphics, Image image, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
		graphics.setClip(destX, destY, clipW, clipH);
		graphics.drawImage(image, destX - clipX, destY - clipY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Up (260) wraps to the last option and down (2056) wraps modulo menuItemCount, so menuItemCount
	 * must be positive.
	 */
	private void handleMenuKeys() {
		if (isPressed(260)) {
			if (--systemMenuCursor < 0) {
				systemMenuCursor = menuItemCount - 1;
				return;
			}
		} else if (isPressed(2056)) {
			systemMenuCursor = (byte) ((systemMenuCursor + 1) % menuItemCount);
			return;
		} else if (isPressed(176)) {
			if (verbose) {
				if (active) {
					switch (systemMenuCursor) {
						case 0:
							enterState((byte) 8, 2, null);
							return;
						case 1:
							enterState((byte) 21, 6, null);
							return;
						case 2:
							enterState((byte) 6, 4, null);
							return;
						case 3:
							enterState((byte) 5, 4, null);
							return;
						case 4:
							enterState((byte) 3, 7, null);
					}
				} else {
					switch (systemMenuCursor) {
						case 0:
							enterState((byte) 8, 2, null);
							return;
						case 1:
							enterState((byte) 21, 6, null);
							return;
						case 2:
							enterState((byte) 6, 4, null);
							return;
						case 3:
							enterState((byte) 5, 4, null);
							return;
						case 4:
							enterState((byte) 3, 7, null);
					}
				}

				return;
			} else if (active) {
				switch (systemMenuCursor) {
					case 0:
						enterState((byte) 8, 2, null);
						return;
					case 1:
						enterState((byte) 21, 6, null);
						return;
					case 2:
						enterState((byte) 6, 4, null);
						return;
					case 3:
						enterState((byte) 5, 4, null);
						return;
					case 4:
						leaveGame();
						enterState((byte) 3, 7, null);
				}
				return;
			} else {
				// With no save file and nothing loaded there are four options, and the last one
				// saves before leaving.
				switch (systemMenuCursor) {
					case 0:
						enterState((byte) 8, 2, null);
						return;
					case 1:
						enterState((byte) 6, 4, null);
						return;
					case 2:
						enterState((byte) 5, 4, null);
						return;
					case 3:
						saveGame();
						leaveGame();
						enterState((byte) 3, 7, null);
				}
			}
		} else if (isPressed(64)) {
			resetSelection();
			enterState((byte) 8, 2, null);
			return;
		}
	}

	/**
	 * The counter rises before the check, so frame 61 switches to state 2. Frames below 30 show
	 * image 46, and later frames show image 7.
	 */
	private void drawIntro(Graphics graphics) {
		introTimer++;
		if (introTimer > 60) {
			enterState((byte) 2, 6, null);
			return;
		}
		fillScreen(graphics, 16748544);
		graphics.setColor(16777215);
		// The white fill covers the whole 240x320 screen drawn by the background fill.
		graphics.fillRect(0, 0, 240, 320);
		if (introTimer < 30) {
			graphics.drawImage(getResourceImage(46), 0, 0, 0);
		} else {
			graphics.drawImage(getResourceImage(7), 41, 121, 0);
		}
	}

	/**
	 * Each frame polls input, tracks the cheat sequence, handles input, then paints and sleeps to
	 * hold targetFps. An exception is logged and the loop goes on. After the loop ends, the
	 * current track is stopped and closed before the app exits.
	 */
	public final void run() {
		while (!quitRequested) {
			try {
				updateKeys();
				// Key presses build up a cheat code; a wrong key resets it
				if (isPressed(128)) {
					if (cheatCode.equals("")) {
						cheatCode = new StringBuffer().append(cheatCode).append("5").toString();
					} else {
						cheatCode = "";

					}
				} else if (isPressed(256)) {
					if (cheatCode.equals("5")) {
						cheatCode = new StringBuffer().append(cheatCode).append("2").toString();
					} else {
						cheatCode = "";

					}
				} else if (isPressed(65536)) {
					if (cheatCode.equals("52")) {
						cheatCode = new StringBuffer().append(cheatCode).append("0").toString();
					} else {
						cheatCode = "";

					}
				} else if (isPressed(4096)) {
					if (cheatCode.equals("")) {
						cheatCode = new StringBuffer().append(cheatCode).append("1").toString();
					} else if (cheatCode.equals("13")) {
						cheatCode = new StringBuffer().append(cheatCode).append("1").toString();
					} else {
						cheatCode = "";

					}
				} else if (isPressed(8192)) {
					if (cheatCode.equals("1")) {
						cheatCode = new StringBuffer().append(cheatCode).append("3").toString();
					} else {
						cheatCode = "";

					}
				} else if (isPressed(512)) {
					if (cheatCode.equals("131")) {
						cheatCode = new StringBuffer().append(cheatCode).append("4").toString();
					} else {
						cheatCode = "";

					}

				}
				// Completed sequences are cleared. "1314" needs 4096, 8192, 4096, 512, and "520"
				// needs 128, 256, 65536.
				if (cheatCode.equals("520")) {
					cheatCode = "";
				} else if (cheatCode.equals("1314")) {
					cheatCode = "";

				}
				handleSceneInput();

				// bossSpawned makes prompt 7 show at most once per canvas instance.
				if (isRegistered && keyHistory[7] == 0 && !bossSpawned) {
					bossSpawned = true;
					if (getGameCanvas().requestCharge(7, GameStrings.paidDescriptions[7], 20)) {
						getGameCanvas().applyPurchase(true, 7);
					} else {
						getGameCanvas().applyPurchase(false, 7);

					}
				}
				frameStart = System.currentTimeMillis();
				if (!loadingActive) {
					repaint();
					serviceRepaints();
					long elapsed;
					// Example: at a targetFps of 20 the budget is 50 ms, so a 30 ms paint sleeps
					// 20 ms. targetFps must be nonzero.
					if ((elapsed = System.currentTimeMillis() - frameStart) < 1000L / targetFps) {
						try {
							Thread.sleep(1000L / targetFps - elapsed);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else
					updateTransition();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		stopMidi(currentTrack, true);
		game.exitApp();
	}

	private static void drawWipe(Graphics graphics, Image image, int x, int y) {
		// Each call reveals one more pixel row per strip until transitionMaxY. After that it draws
		// the whole image and sets transitionType to -1.
		if (transitionY < transitionMaxY) {
			transitionY++;
			for (int i = stripCount; --i >= 0; ) {
				drawClipped(graphics, image, x, y + i * transitionMaxY, 0, i * transitionMaxY, image.getWidth(), transitionY);

			}
		} else {
			transitionType = -1;
			graphics.drawImage(image, x, y, 0);

		}

	}

	/**
	 * Does nothing unless this canvas is shown, input is unlocked and messageQueue is empty. While
	 * scriptDirty is set, a command starts its effect once and clears the flag. Later calls poll a
	 * completion flag and only then advance.
	 */
	private static void executeScript(short[] script) {
		if (Display.getDisplay(game).getCurrent() != Main.canvas || noticeShown || !messageQueue.isEmpty()) {
			return;
		}
		switch (script[0]) {
			case 5:
				if (scriptDirty) {
					switch (script[4]) {
						case 0:
							showDialog(readString(script[1]), readString(script[2]), script[3], 1);
							break;
						case 1:
							showNotice(readString(script[2]));
							break;
						case 2:
							showScroll(readString(script[2]));
							break;
					}
					scriptDirty = false;
				} else {
					switch (script[4]) {
						case 0:
							if (dialogFirstPage) {
								closeDialog();
								advanceScript();
							}
							break;
						case 1:
							if (noticeDone) {
								hideNotice();
								advanceScript();
							}
							break;
						case 2:
							if (scrollDone) {
								hideScroll();
								advanceScript();
							}
							break;
					}
				}
				break;
			case 6:
				if (scriptDirty) {
					startFade(script[1]);
					showNotice("1111111111111111111111111");
					scriptDirty = false;
				} else {
					if (fadeDone) {
						advanceScript();
					}
				}
				break;
			case 7:
				if (scriptDirty) {
					switch (script[1]) {
						case 0:
							startWait(script[2]);
							break;
						case 1:
							startShake(script[2]);
							break;
						case 2:
							startFlash(script[2]);
							break;
						case 3:
							fadeBars = 0;
							fadeIn = true;
							// Example: script[2] of 4 gives steps of 25 toward 100. A zero
							// script[2] throws.
							fadeSpeed = 100 / script[2];
							break;
						case 4:
							fadeIn = false;
							break;
						case 5:
							hasOverlay = true;
							effectSprite = createSprite(script[2], 0, false);
							break;
						case 6:
							hasOverlay = false;
					}
					scriptDirty = false;
				} else {
					switch (script[1]) {
						case 0:
							if (waitDone) {
								stopWait();
							} else {
								return;
							}
							break;
						case 1:
							if (shakeDone) {
								stopShake();
							} else {
								return;
							}
							break;
						case 2:
							if (flashDone) {
								stopFlash();
							} else {
								return;
							}
							break;
						case 3:
							// Fade-in counts as done only once fadeBars reaches 100. Fade-out is
							// done once it reaches 0.
							if (fadeIn && fadeBars >= 100) {
								break;
							} else {
								return;
							}
						case 4:
							if (!fadeIn && fadeBars <= 0) {
								break;
							} else {
								return;
							}
						case 5:
							// Opcode 7 type 5 advances at once without waiting.
							advanceScript();
							return;
						case 6:
							break;
						default:
							return;
					}
					advanceScript();
				}
				break;
			case 8:
				if (scriptDirty) {
					startFade(1);
					scriptDirty = false;
				} else {
					// Opcode 8 never advances here. It only changes the map once fadeStep is 8
					// or more.
					if (fadeStep >= 8) {
						changeMap(script[1], script[2], script[3], script[4]);
					}
				}
				break;
			case 9:
				short musicTrack = script[1];
				if (script[2] == 0) {
					stopCurrent();
					playMidi(musicTrack, -1);
				} else {
					stopCurrent();
				}
				advanceScript();
				break;
			case 10:
				targetUnit = findActor(script[1]);
				// A typeId of -1 or 4 falls back to the player.
				if (targetUnit.typeId == -1 || targetUnit.typeId == 4) {
					targetUnit = player;
				}
				targetUnit.setFlag(8, script[2] != 0);
				targetUnit.setFlag(16, script[3] == 0);
				advanceScript();
				break;
			case 11:
				if (scriptDirty) {
					Actor target;
					if ((target = findActor(script[1])).typeId == -1 || target.typeId == 4) {
						target = player;

					}
					followActor(target, script[2] == 1);
					scriptDirty = false;
					cacheDirty = true;
				} else {
					if (cameraSettled) {
						advanceScript();
					}
				}
				break;
		}

	}

	// Reads the script table: per script an id and a list of commands (head byte, then shorts)
	private static int loadScriptData(int offset) {
		// An offset of 0 means there is no table. It returns 1 without reading anything.
		if (offset == 0) {
			return offset + 1;
		}
		scriptCount = readByte(sceneData, offset);
		offset++;
		scriptData = new short[scriptCount][][];
		scriptIds = new short[scriptCount];
		for (int i = 0; i < scriptData.length; i++) {
			scriptIds[i] = readShort(sceneData, offset);
			offset += 2;
			short count = readShort(sceneData, offset);
			offset += 2;
			scriptData[i] = new short[count][];
			for (int j = 0; j < count; j++) {
				byte head = readByte(sceneData, offset);
				offset++;
				// The length byte counts the shorts that follow, and one more slot holds the head.
				// Example: head 5 and length byte 4 give a 5-element command and consume 2 + 8
				// bytes.
				int len = readByte(sceneData, offset) + 1;
				offset++;
				scriptData[i][j] = new short[len];
				scriptData[i][j][0] = head;
				for (int p = 1; p < len; p++) {
					scriptData[i][j][p] = readShort(sceneData, offset);
					offset += 2;
				}
			}

		}
		return offset;

	}

	/**
	 * Setting scriptDirty lets the first command run its setup step.
	 */
	public static void startScript(int scriptIndex, int actorSlot) {
		scriptRunning = true;
		scriptId = scriptIndex;
		scriptLine = 0;
		scriptDirty = true;
		actorIndex = actorSlot;

	}

	/**
	 * -1 marks that no script or actor is active.
	 */
	private static void stopScript() {
		scriptRunning = false;
		scriptLine = -1;
		scriptId = -1;
		scriptDirty = false;
		actorIndex = -1;

	}

	public static void runScript() {
		if (!scriptRunning) {
			return;
		}
		// scriptId and scriptLine must index into scriptData.
		runScript(scriptData[scriptId][scriptLine]);

	}

    public static String[] messages;
    public Actor overlay;
    public static boolean backgrounded;
    public int transitionFlags;
    public boolean transitionDone;
    public boolean hasLoading;
    public int loadBarProgress;
    public int progressStep;
    public static byte tipIndex;
    public static Image backBuffer;

    /**
     * 执行一行脚本所对应的操作
     *
     * @param script 脚本行
     */
    private static void runScript(short[] script) {
        // script[0] is the opcode. Codes -1 and 3 do nothing but advance.
        switch (script[0]) {
            case -1: {
                advanceScript(); // 继续执行下一行脚本
                return;
            }
            // 执行算术表达式
            case 0: {
                // Row layout: [1] is the variable index and [2] the operator for calc. [3] is the
                // operand source: 0 takes the literal in [4], 1 takes the variable named by [5].
                // Any other source leaves the variable unchanged and still advances.
                int index = script[1];
                short operator = script[2];
                switch (script[3]) {
                    case 0: {
                        variables[index] = calc(variables[index], operator, script[4]);
                        break;
                    }

                    case 1: {
                        variables[index] = calc(variables[index], operator, variables[script[5]]);
                        break;
                    }
                }
                advanceScript(); // 继续执行下一行脚本
                return;
            }
            // 条件判断，不成立时跳到该行最后一个值指定的行
            case 1: {
                boolean passed = false;
                int index = script[1];
                short operator = script[2];
                // Same layout as arithmetic rows, with [2] passed to compare. The jump target is
                // always the row's last element.
                switch (script[3]) {
                    case 0: {
                        passed = compare(variables[index], operator, script[4]);
                        break;
                    }

                    case 1: {
                        passed = compare(variables[index], operator, variables[script[5]]);
                        break;
                    }
                }
                if (passed) {
                    advanceScript(); // 继续执行下一行脚本
                } else {
                    // The stored target is one less than the row that runs, because advanceScript
                    // increments first; a stored 7 resumes at row 8.
                    scriptLine = script[script.length - 1];
                    advanceScript();
                }
                return;
            }
            // 跳转
            case 2: {
                // As with a failed condition, the row actually run next is script[1] + 1.
                scriptLine = script[1]; // 跳到指定行
                advanceScript();
                return;
            }
            case 3: {
                advanceScript();
                return;
            }
            // 播放角色动画
            case 4: {
                // This opcode returns without calling advanceScript, so the script does not
                // continue from this call.
                findActor(actorIndex).setActionWithMotion(script[1], true);
                return;
            }
            // 其他类型的脚本
            default: {
                executeScript(script);
            }
        }
    }

    /** 执行下一行脚本，脚本结束时停止 */
    private static void advanceScript() {
        scriptDirty = true;
        scriptLine++;
        // The last row of each script is never run: execution stops once scriptLine reaches length
        // - 1. Each row that advances calls back into runScript, so a chain of such rows runs
        // inside one call and adds one stack level per row.
        if (scriptLine < scriptData[scriptId].length - 1) {
            runScript(scriptData[scriptId][scriptLine]);
        } else {
            stopScript();
        }
    }

    /**
     * 比较两数大小
     *
     * @param left  左数值
     * @param op    比较方式
     * @param right 右数值
     * @return 判断结果
     */
    private static boolean compare(int left, int op, int right) {
        // An unknown comparison code yields false, which makes a condition row take its jump.
        switch (op) {
            case 0: {
                return left < right;
            }

            case 1: {
                return left <= right;
            }

            case 2: {
                return left > right;
            }

            case 3: {
                return left >= right;
            }

            case 4: {
                return left == right;
            }

            case 5: {
                return left != right;
            }
        }
        return false;
    }

    /**
     * 根据算法计算结果
     *
     * @param left  左数值
     * @param alg   算法
     * @param right 右数值
     * @return 运算结果
     */
    private static short calc(int left, int alg, int right) {
        // Unknown operator codes return left unchanged.
        int result = left;
        switch (alg) {
            case 0: {
                result = right;
                break;
            }

            case 1: {
                result = left + right;
                break;
            }

            case 2: {
                result = left - right;
                break;
            }

            case 3: {
                result = left * right;
                break;
            }

            case 4: {
                // Division and remainder both throw ArithmeticException when right is 0.
                result = left / right;
                break;
            }

            case 5: {
                result = left % right;
                break;
            }

            case 6: {
                // Behaves the same as code 1.
                result = left + right;
                break;
            }

            case 7: {
                // Codes 7 and 11 ignore left and depend only on right.
                result = Math.abs(right);
                break;
            }

            case 8: {
                result = left & right;
                break;
            }

            case 9: {
                result = left | right;
                break;
            }

            case 10: {
                result = left ^ right;
                break;
            }

            case 11: {
                result = ~right;
                break;
            }

            case 12: {
                // Java uses only the low five bits of the shift count, so a count of 33 shifts by
                // 1.
                result = left << right;
                break;
            }

            case 13: {
                result = left >> right;
                break;
            }
        }
        // Results outside the short range, above 32767 or below -32768, throw.
        if (result > Short.MAX_VALUE || result < Short.MIN_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    // === 状态切换 === //
    public final void hideNotify() {
        backgrounded = true;
        // hidden makes repeated hide notifications request a refresh only once.
        if (!hidden) {
            hidden = true;
            resetKeys();
        }
        stopMidi(currentTrack, false);
    }

    public final void showNotify() {
        backgrounded = false;
    }

    /**
     * 转换到指定的状态
     *
     * @param newState 指定的状态
     * @param flags    切换标志
     * @param param    可选参数
     */
    private void enterState(byte newState, int flags, Object[] param) {
        resetKeys(); // 请求刷新
        this.transitionFlags = flags;

        // 保存当前状态
        if ((flags & 8) != 0) {
            saveState();
        }

        introTimer = 0;
        gameMode = newState;
        // lastScene changes only when a transition completes, so this records the mode being left.
        previousState = lastScene;
        hasLoading = (flags & 1) != 0;
        resetTransition();
    }

    /** Work on leaving a state: frees the images that only that screen used. */
    private void onLeaveState(byte leftState) {
        switch (leftState) {
            case 13:
                releaseStageSelectImages();
                break;
            case 14:
            case 15:
                releasePanelImages();
                break;
        }
    }

    /** Work on entering a state: a battle start builds the level; help and about open on page 1. */
    private void onEnterState(byte newState) {
        if (newState == 8) {
            setupLevel();
        } else if (newState == 4 || newState == 5) {
            currentPage = 0;
        }
    }

    /** 重置状态切换过渡 */
    private void resetTransition() {
        tipIndex = (byte) nextInRange(0, GameStrings.loadingTips.length - 1);
        transitionDone = false;
        loadingActive = true;
        loadBarProgress = 0;
        progressStep = 1;
        // loadBarProgress was just set to 0, so this test depends only on loading being on and no
        // overlay being set.
        if (hasLoading && overlay == null && loadBarProgress == 0) {
            // 创建推进加载进度的线程
            new Thread() {
                private final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                }

                public final void run() {
                    // The loop ends only when loadBarProgress is exactly 256, which the clamp below
                    // guarantees once it passes.
                    while (canvas.loadBarProgress != 256) {
                        canvas.loadBarProgress += canvas.progressStep;
                        if (canvas.transitionDone) {
                            if (canvas.hasLoading) {
                                // Adding 20 and then capping at 10 makes the step jump straight to
                                // 10 once the fade work is done: a step of 1 becomes 21 and is cut
                                // to 10. Until then it stays at 1, about 33 units per second at
                                // the 30 ms sleep.
                                canvas.progressStep += 20;
                                if (canvas.progressStep > 10) {
                                    canvas.progressStep = 10;
                                }
                            } else {
                                canvas.loadBarProgress = 256;
                            }
                        }
                        if (canvas.loadBarProgress > 256) {
                            canvas.loadBarProgress = 256;
                        }
                        // 请求刷新视图并休眠30ms
                        try {
                            // serviceRepaints waits for the paint to finish, so each step is drawn
                            // before the sleep.
                            canvas.repaint();
                            canvas.serviceRepaints();
                            sleep(30);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /** 释放过渡页面用到的图片 */
    private void releaseLoadingImages() {
        overlay = null;
        releaseResourceImage(52);
        releaseResourceImage(8);
        releaseResourceImage(9);
    }

    /** 更新状态切换过渡 */
    private void updateTransition() {
        // transitionDone limits the action and event to one run per transition, even though this is
        // called every frame.
        if (!transitionDone) {
            // 执行指定的动作
            if ((transitionFlags & 2) != 0) {
                onLeaveState(previousState);
            }

            // 处理指定的事件
            if ((transitionFlags & 4) != 0) {
                onEnterState(gameMode);
            }

            if (!hasLoading) {
                // Without loading, completion happens in this same call, because the check below
                // also accepts !hasLoading.
                loadBarProgress = 254;
            }
            transitionDone = true;
        }
        
        // 完成
        if ((transitionDone && loadBarProgress >= 256) || !hasLoading) {
            loadingActive = false;
            resetKeys(); // 请求刷新
            // This becomes previousState on the next enterState.
            lastScene = gameMode;
            loadBarProgress = 256;
            releaseLoadingImages();
            if ((transitionFlags & 0x10) != 0) {
                playMidi(currentTrack, currentLoops);
            }
        }
    }

    /** 绘制过渡加载条 */
    private void drawLoadingBar(Graphics g) {
        if (!hasLoading) {
            return;
        }
        g.drawImage(getResourceImage(52), 0, 0, 0);
        g.drawImage(getResourceImage(8), 56, 240, 0);
        // loadBarProgress * 4 / 10 spans 0 to 102 as it goes from 0 to 256.
        drawClipped(g, getResourceImage(9), 0 + 73 + loadBarProgress * 4 / 10, 0 + 265, 0 + loadBarProgress * 4 / 10, 0, 94, 21);
        drawPagedText(g, 20, 136, 200, 100, GameStrings.loadingTips[tipIndex], true);
    }

    /** 释放背景缓存 */
    private static void releaseBackBuffer() {
        releaseImage(backBuffer);
        backBuffer = null;
    }
    /** 对话框标题文字 */
    public static String dialogTitle;
    /** 对话框头像图标 */
    public static int iconIndex;
    public static String charColorIndices;
    /** 滚动动画计数器 */
    public static int charTick;
    /** 文字滚动效果 */
    public static boolean lastPage;
    /** 文字颜色列表 */
    public static int[] dialogColors;
    public static int titleX;
    /** 对话框头像 */
    public static Image portrait;
    /** 头像位置：0 - 左，1 - 右 */
    public static int iconSide;

    // === 画面切换过渡 === //
    public static int transitionType;
    
    /** 打开对话框 */
    private static void showDialog(String title, String content, int icon, int side) {
        // icon indexes iconIds from 1, and 0 means no portrait. In that case portrait keeps
        // its previous value, which is null after closeDialog.
        if (icon != 0) 
            portrait = getResourceImage(iconIds[icon - 1]);
        iconSide = side;
        if (player != null && player.getAction() >= 4) {
            player.setActionWithMotion(player.getAction() - 4, true);
        }

        lineCount = 2;
        slideOffset = 0;
        slideDirection = randomRange(0, 1, 2);
        slideDone = false;

        // 设置过渡动画的参数
        if (portrait != null) {
            // Sets up the strip wipe (type 1) over the portrait in six-pixel strips. With stepY
            // starting at 1, the strips open 1, 3, then 6 pixels over three frames. drawTransition
            // holds this type still while dialogVisible is true.
            transitionType = 1;
            transitionMaxY = 6;
            stripCount = portrait.getHeight() / 6;
            transitionY = 0;
            transitionX = 0;
            transitionMax = 0;
            stepY = 1;
        }

        // 初始化对话框显示参数
        dialogVisible = true;
        dialogFirstPage = false;

        dialogTitle = title;
        iconIndex = icon;
        // For example, a 4-character title with a CHAR_WIDTH of 6 gives a 44-pixel box.
        titleWidth = CHAR_WIDTH * title.length() + 20; // 根据标题长度自动计算框宽

        // iconSide 1 puts the title box at the left and 0 at the right. Any other value leaves
        // titleLeft and titleX from the previous dialog.
        if (iconSide == 1) {
            titleLeft = 5; // 出现在左侧
            titleX = titleLeft + (titleWidth - textFont.stringWidth(title)) / 2;
        } else if (iconSide == 0) {
            titleLeft = (240 - titleWidth) - 5; // 出现在右侧
            titleX = 240 - titleWidth - 3 + (titleWidth - textFont.stringWidth(title)) / 2;
        }

        dialogLines = new String[4];
        lineChars = new char[2][];
        pageStart = 0;
        pageEnd = 0;
        lastPage = false;

        // parseDialog must fill dialogLines before index 2 is read below, where it is
        // dereferenced without a null check.
        parseDialog(content);
        nextDialogPage();

        // 检测文字颜色
        if (!dialogLines[2].equals("")) {
            // Colors come in 8-character blocks. The first two characters of each block are
            // skipped and the other six are parsed as hex RGB, so a 16-character field yields two
            // colors from characters 2–7 and 10–15. Characters past the last full block are
            // ignored. An empty field leaves the previous dialog's colors in place.
            dialogColors = new int[dialogLines[2].length() / 8];
            for (int i = 0; i < dialogColors.length; i++) {
                dialogColors[i] = Integer.parseInt(dialogLines[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetKeys(); // 请求更新画面
    }

    private static void closeDialog() {
        dialogVisible = false;
        dialogFirstPage = true;
        dialogTitle = null;
        portrait = null;
        // Releases the same iconIds entry that showDialog loaded, using the 1-based
        // iconIndex.
        if (iconIndex != 0) {
            releaseResourceImage(iconIds[iconIndex - 1]);
        }

        dialogLines = null;
        lineChars = null;
        charColorIndices = null;
    }

    /**
     * 绘制半透明矩形
     *
     * @param g     指定的画笔
     * @param x     半透明矩形左顶点x坐标
     * @param y     半透明矩形左顶点y坐标
     * @param w     半透明矩形宽度
     * @param h     半透明矩形高度
     * @param color 半透明矩形颜色
     */
    private static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color) {
        // Cut to the clip first: MicroEmulator's drawRGB does not clip and throws off-screen.
        w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - Math.max(x, g.getClipX());
        h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - Math.max(y, g.getClipY());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        if (w <= 0 || h <= 0) {
            return;
        }

        // 直接绘制纯色
        if ((color & 0xff000000) == 0xff000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else if ((color & 0xff000000) == 0x00000000) {
        } else {
            // A new w * h buffer is allocated on every call.
            int pixels[] = new int[w * h]; // 新建一个和指定矩形一样大小的数组
            pixels[0] = color;
            // Each pass copies the filled prefix onto the next block, doubling it. For 10 pixels
            // the copies are 1, 2 and 4, then 3 clipped to fit, so w * h entries fill in about
            // log2 passes.
            for (int i = 1; i < pixels.length; i += i) {
                int chunk;
                chunk = i;
                if (i + chunk > pixels.length) {
                    chunk = pixels.length - i;
                }
                System.arraycopy(pixels, 0, pixels, i, chunk); // 将已填充部分复制一倍，以此类推
            }
            g.drawRGB(pixels, 0, w, x, y, w, h, true); // 将数组中的像素绘制到屏幕
        }
    }

    /**
     * 绘制对话框背景
     *
     * @param g 指定的画笔
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h);
    }


    /**
     * 描边矩形框
     *
     * @param g 指定的画笔
     * @param x 矩形左顶点x坐标
     * @param y 矩形左顶点y坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     */
    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        // Draws one outline per color in GameData.panelColors except the last, each inset one
        // pixel further.
        for (int i = 0; i < GameData.panelColors.length - 1; i++) {
            g.setColor(GameData.panelColors[i]);
            g.drawRect(x + i, y + i, w - i * 2, h - i * 2);
        }
    }

    /**
     * 绘制对话框背景
     *
     * @param g 指定的画笔
     * @param x 对话框左顶点x坐标
     * @param y 对话框左顶点y坐标
     * @param w 对话框宽度
     * @param h 对话框高度
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < GameData.panelColors.length - 1; i++) {
            g.setColor(GameData.panelColors[i]);
            g.drawRect(x + i, y + i, w - i * 2, h - i * 2);
        }
        g.setColor(GameData.panelColors[GameData.panelColors.length - 1]);
        // drawRect covers w + 1 by h + 1 pixels. The +1 makes the fill reach exactly the inner
        // edge of the innermost outline.
        fillTranslucentRect(g,
                x + GameData.panelColors.length - 1,
                y + GameData.panelColors.length - 1,
                w - (GameData.panelColors.length - 1) * 2 + 1,
                h - (GameData.panelColors.length - 1) * 2 + 1,
                0xCC313D61);
    }

    /**
     * 绘制文字对话框
     *
     * @param g        指定的画笔
     * @param animated 是否使用滑入动画样式
     */
    private static void drawDialog(Graphics g, boolean animated) {
        if (dialogVisible) {
            if (animated) {
                if (slideDirection == 0) {
                    // 左右运动
                    fillTranslucentRect(g, 0, DIALOG_TOP, slideOffset, DIALOG_HEIGHT, 0x500C5AFA);
                    // The horizontal slide grows 40 pixels per frame and reaches 240 after six
                    // frames. The vertical slide grows 10 per frame up to DIALOG_HEIGHT. Text and
                    // portrait appear only after slideDone.
                    if (slideOffset < 240) {
                        slideOffset += 40;
                    } else if (slideOffset >= 240) {
                        slideDone = true;
                    }
                } else if (slideDirection == 1) {
                    // 上下运动
                    fillTranslucentRect(g, 0, (0 + 320) - slideOffset, 240, slideOffset, 0x500C5AFA);
                    if (slideOffset < DIALOG_HEIGHT) {
                        slideOffset += 10;
                    } else if (slideOffset >= DIALOG_HEIGHT) {
                        slideDone = true;
                    }
                }

                // 绘制角色头像
                if (slideDone) {
                    if (iconIndex != 0) {
                        switch (iconSide) {
                            case 0: {
                                drawWipe(g, portrait, 0, DIALOG_TOP - portrait.getHeight() + 5); // 左边
                                break;
                            }

                            case 1: {
                                drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), DIALOG_TOP - portrait.getHeight() + 5); // 右边
                                break;
                            }

                            // Case 2 draws at the right like case 1. The unanimated branch below
                            // has no case 2 and draws no portrait for it.
                            case 2: {
                                drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), DIALOG_TOP - portrait.getHeight() + 5);
                                break;
                            }
                        }
                    }
                    // 绘制标题
                    drawWhiteString(g, dialogTitle, titleX, TITLE_TEXT_Y);

                    // 打文字
                    for (int i = 0; i < visibleChars; i++) {
                        // Character i goes at column i % CHARS_PER_LINE and row i / CHARS_PER_LINE;
                        // there is no other wrapping.
                        char c = lineChars[0][i];
                        // '&' marks a colored character. The glyph is in lineChars[1] at the same
                        // index, and the digit at the same position in charColorIndices picks the
                        // dialogColors entry, so at most ten colors are reachable.
                        if (c == '&') { // 检测字符特殊属性
                            drawColoredChar(g, lineChars[1][i],
                                    10 + i % CHARS_PER_LINE * CHAR_WIDTH, TEXT_Y + i / CHARS_PER_LINE * TEXT_HEIGHT + 2,
                                    dialogColors[Integer.parseInt(charColorIndices.substring(i, i + 1))]);
                        } else {
                            drawColoredChar(g, lineChars[0][i],
                                    10 + i % CHARS_PER_LINE * CHAR_WIDTH, TEXT_Y + i / CHARS_PER_LINE * TEXT_HEIGHT + 2,
                                    0xFFFFFF);
                        }
                    }
                    // 文字滚动动画
                    if (charTick++ > charDelay && visibleChars < lineChars[0].length) {
                        visibleChars++;
                        charTick = 0;
                    }
                }
            } else {
                if (iconIndex != 0) {
                    switch (iconSide) {
                        case 0: {
                            drawWipe(g, portrait, 0, DIALOG_TOP - portrait.getHeight() + 5); // 左边
                            break;
                        }

                        case 1: {
                            drawWipe(g, portrait, 0 + 240 - portrait.getWidth(), DIALOG_TOP - portrait.getHeight() + 5); // 右边
                            break;
                        }
                    }
                }
                drawPanel(g, 0, DIALOG_TOP, 240, DIALOG_HEIGHT);
                // Dialogs with this fixed title skip the title box.
                if (!dialogTitle.equals("提示")) {
                    // 绘制标题
                    drawPanel(g, titleLeft, TITLE_TOP, titleWidth, TITLE_HEIGHT); // 背景
                    drawSmallText(g, dialogTitle, titleX, TITLE_TEXT_Y + 2, 3, 0);
                }
                // 绘制文字
                for (int i = 0; i < visibleChars; i++) {
                    char c = lineChars[0][i];
                    if (c == '&') { // 检测字符特殊属性
                        drawColoredChar(g, lineChars[1][i],
                                10 + i % CHARS_PER_LINE * CHAR_WIDTH, TEXT_Y + i / CHARS_PER_LINE * TEXT_HEIGHT + 2,
                                dialogColors[Integer.parseInt(charColorIndices.substring(i, i + 1))]);
                    } else {
                        drawColoredChar(g, lineChars[0][i],
                                10 + i % CHARS_PER_LINE * CHAR_WIDTH, TEXT_Y + i / CHARS_PER_LINE * TEXT_HEIGHT + 2,
                                0xFDF967);
                    }
                }
                // 文字滚动动画
                if (charTick++ > charDelay && visibleChars < lineChars[0].length) {
                    visibleChars++;
                    charTick = 0;
                }
            }
        }
    }

    /**
     * 绘制换行文字
     *
     * @param g     指定的画笔
     * @param str   欲绘制的文字
     * @param x     文字绘制区域左侧x坐标
     * @param y     文字绘制区域顶部y坐标
     * @param width 文字绘制区域宽度
     */
    private static void drawWrappedText(Graphics g, String str, int x, int y, int width) {
        int lineWidth = 0;
        int lineOffset = 0;
        // 用数组保存字符串拆分得到的所有字符对象
        char[] chars = str.toCharArray();
        // 遍历全部字符对象，并描绘到屏幕上
        for (int i = 0; i < chars.length; i++) {
            // The width includes the current character before it is drawn, so each character's x
            // is x - 5 plus the line width up to and including it.
            lineWidth += textFont.charWidth(chars[i]); // 记录当前行长度
            // Wraps once the line reaches width - 13. The wrapping character starts the new line,
            // and lines are 20 pixels apart.
            if (lineWidth >= width - 13) {
                lineWidth = textFont.charWidth(chars[i]); // 重定位字符信息
                lineOffset += 20; // 重定位行信息
            }
            g.setColor(0xffffff);
            g.drawChar(chars[i], x + lineWidth - 5, (y + 5) + lineOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制游戏画面
     *
     * @param g 指定的画笔
     */
    private void drawScene(Graphics g) {
        paintScene(g);
    }

    /**
     * 绘制画面切换过渡
     *
     * @param g 指定的画笔
     */
    private void drawTransition(Graphics g) {
        // All wipes assume a 240 x 320 screen. Steps grow by one each frame, so progress
        // accelerates: with a step starting at 1 the extent goes 1, 3, 6, 10. Reaching the limit
        // sets type -1, after which the scene is drawn whole.
        g.setClip(0, 0, 240, 320);
        switch (transitionType) {
            // 过渡结束，直接绘制
            case -1: {
                paintScene(g);
                return;
            }
            // 百叶窗
            case 0: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    int i = stripCount;
                    while (--i >= 0) {
                        // Every strip shares the same growing width and starts at a multiple of
                        // transitionMax.
                        g.setClip(i * transitionMax, 0, transitionX, 0 + 320);
                        drawScene(g);
                        // Restores the full-screen clip so the next region and any later drawing
                        // are not cut off.
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 百叶窗
            case 1: {
                // While the dialog is open, this type draws the scene whole and does not advance.
                if (!dialogVisible) {
                    if (transitionY < transitionMaxY) {
                        transitionY += stepY++;
                        int i = stripCount;
                        while (--i >= 0) {
                            g.setClip(0, i * transitionMaxY, 240, transitionY);
                            drawScene(g);
                            g.setClip(0, 0, 240, 320);
                        }
                    } else {
                        transitionType = -1;
                    }
                } else {
                    drawScene(g);
                }
                return;
            }
            // 马赛克效果
            case 2: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    int i = stripCount;
                    while (--i >= 0) {
                        int j = stripCount;
                        while (--j >= 0) {
                            g.setClip(j * transitionMax, i * transitionMaxY, transitionX, transitionY);
                            drawScene(g);
                            g.setClip(0, 0, 240, 320);
                        }
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中心展开
            case 3: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(120 - transitionX, (0 + 320) / 2 - transitionY, transitionX << 1, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从四边向内
            case 4: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, 240, transitionY);
                    drawScene(g); //上
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY);
                    drawScene(g); //下
                    g.setClip(0, 0, 240, 320);
                    // Shift binds more loosely than minus, so the height is (160 - transitionY) *
                    // 2, the band between the top and bottom strips; a transitionY of 10 gives
                    // 300.
                    g.setClip(0, transitionY, transitionX, (0 + 320) / 2 - transitionY << 1);
                    drawScene(g); //左
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - transitionX, transitionY, transitionX, (0 + 320) / 2 - transitionY << 1);
                    drawScene(g); //右
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左边展开
            case 5: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从右边展开
            case 6: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(240 - transitionX, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从上边展开
            case 7: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0, 240, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从下边展开
            case 8: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 上下两边同时展开
            case 9: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    g.setClip(0, 0, 240, transitionY); // 上
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, 240, transitionY); // 下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中间上下展开
            case 10: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    // The band is centered on transitionMaxY and grows by transitionY in both
                    // directions.
                    g.setClip(0, transitionMaxY - transitionY, 240, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 左右合闭
            case 11: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(240 - transitionX, 0, transitionX, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从中间左右展开
            case 12: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    g.setClip(transitionMax - transitionX, 0, transitionX << 1, 0 + 320);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 叠合
            case 13: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, transitionMaxY - transitionY, 240, transitionY << 1);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(transitionMax - transitionX, 0, transitionX << 1, transitionMaxY - transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(transitionMax - transitionX, transitionMaxY + transitionY, transitionX << 1, transitionMaxY - transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 四角合闭
            case 14: {
                // Only the horizontal extent ends this wipe.
                if (transitionX < transitionMax) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, transitionY); // 左上
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0, 0 + 320 - transitionY, transitionX, transitionY); // 左下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                    g.setClip(0 + 240 - transitionX, 0, transitionX, transitionY); // 右上
                    drawScene(g);
                    g.setClip(0, 0, 240, 240);
                    g.setClip(0 + 240 - transitionX, 0 + 320 - transitionY, transitionX, transitionY); // 右下
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左下角展开
            case 15: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0 + 320 - transitionY, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 向左上方展开
            case 16: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(transitionMax - transitionX, transitionMaxY - transitionY, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从左上角展开
            case 17: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0, 0, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 从右上角展开
            case 18: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    transitionX += stepX++;
                    g.setClip(0 + 240 - transitionX, 0, transitionX, transitionY);
                    drawScene(g);
                    g.setClip(0, 0, 240, 320);
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 锯齿
            case 19: {
                if (transitionX < transitionMax) {
                    transitionX += stepX++;
                    int i = cellRows;
                    while (--i >= 0) {
                        // Even rows grow from the left edge and odd rows from the right.
                        if ((i & 1) == 0) {
                            g.setClip(0, i * transitionMaxY, transitionX, transitionMaxY);
                        } else {
                            g.setClip(0 + 240 - transitionX, i * transitionMaxY, transitionX, transitionMaxY);
                        }
                        drawScene(g);
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                }
                return;
            }
            // 交错的列
            case 20: {
                if (transitionY < transitionMaxY) {
                    transitionY += stepY++;
                    int i = cellCols;
                    while (--i >= 0) {
                        // Even columns grow down from the top, and odd columns grow up from
                        // transitionMaxY.
                        if ((i & 1) == 0) {
                            g.setClip(i * transitionMax, 0, transitionMax, transitionY);
                        } else {
                            g.setClip(i * transitionMax, 0 + transitionMaxY - transitionY, transitionMax, transitionY);
                        }
                        drawScene(g);
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    transitionType = -1;
                }
                break;
            }
        }
    }

    public static boolean[] keyFlags;
    public static byte[][] levelData;
    public static boolean[] switches;
    public static boolean ready;
    public static ObjectList eventQueue;
    public static ObjectList moveQueue;
    public static byte dialogStyle;
    public static byte bannerOffset;
    public static boolean[] storyFlags;
    public static byte chapter;
    public static int speakerIndex;
    public static String noticeText;
    public static int noticeTimer;
    public static int noticeX;
    public static int toastX;
    public static int scrollHeight;
    public static String[] scrollLines;
    public static int scrollLineCount;
    public static int scrollFullHeight;
    public static int scrollTop;
    public static String[] pictureLines;
    public static int pictureTimer;
    public static boolean pictureTextShown;
    public static Image pictureImage;
    public static int pictureTextY;
    public static int pictureX;
    public static int pictureY;
    public static int fadeType;
    public static int flashFrame;
    public static int flashLength;
    public static int waitFrame;
    public static int waitLength;
    public static int shakeFrame;
    public static int shakeLength;
    public static boolean menuShown;
    public static int cameraQuake;
    public static Actor cameraTarget;
    public static int baseLayers;
    public static int topLayers;
    public static short[][][] layerTiles;
    public static byte[] tileColumns;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static byte[] layerTypes;
    public static Graphics mapBufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapHeight;
    public static int upperRows;
    public static int upperCols;
    public static int upperTileWidth;
    public static int upperTileHeight;
    public static int upperWidth;

    private static void updateDialog() {
        if (isPressed(208)) {
            if (speakerIndex != -1) {
                speakerIndex = -1;
            }
            // The first press while the page is still appearing shows it whole. Only a later press
            // turns the page or ends the dialog.
            if (visibleChars < lineChars[0].length) {
                visibleChars = lineChars[0].length;
            } else if (lastPage) {
                dialogFirstPage = true;
                if (hintActive) {
                    tutorialStep++;
                    logError("over ....");
                }
                if (mapId == GameStrings.storyStages[1] && chapter == 3 && !storyFlags[1]) {
                    logError("aaaaaaaaaaa");
                }
                // While a script runs, the dialog stays open and closing it is left to the script.
                if (!scriptRunning) {
                    closeDialog();
                }
            } else {
                nextDialogPage();
            }
            resetKeys();
        }
    }

    // Text between a pair of '@' is highlighted; a highlight starting with '0' carries its own
    // 8-character color code, otherwise red is used.
    private static void parseDialog(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer plain = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        StringBuffer colors = new StringBuffer();
        StringBuffer indices = new StringBuffer();
        int segment = 0;
        int inMarkup = 0;
        int colorSet = 0;
        // This builds four strings of equal length except colors. plain holds the text with '&'
        // for each highlighted character. marks holds a fixed placeholder for plain characters and
        // the real character for highlighted ones. indices holds the plain character or the
        // segment number. colors holds 8 characters per segment, with segment n starting at offset
        // n*8.
        for (int pos = 0; pos < source.length(); pos++) {
            char c = source.charAt(pos);
            if (inMarkup == 0) {
                if (c == '@') {
                    inMarkup = 1;
                    continue;
                }
            } else if (c == '@') {
                inMarkup = 0;
                colorSet = 0;
                segment++;
                continue;
            }
            if (inMarkup == 0) {
                plain.append(c);
                indices.append(c);
                marks.append('\u6211');
            } else {
                if (c == '0') {
                    colorSet = 1;
                }
                if (colorSet != 0) {
                    // Each segment owns 8 characters of colors, so while its code is incomplete
                    // the character joins the code, not the text. Example: "@0x00ff00Hi@" stores
                    // "0x00ff00" (the leading '0' included) as segment 0's color and shows "Hi" as
                    // two '&' placeholders.
                    if (colors.length() / 8 == segment) {
                        colors.append(c);
                    } else {
                        indices.append(segment);
                        plain.append('&');
                        marks.append(c);
                    }
                } else {
                    // A segment whose first character is not '0' gets red, and that first
                    // character is shown as text.
                    colors.append("0xff0000");
                    indices.append(segment);
                    plain.append('&');
                    marks.append(c);
                    colorSet = 1;
                }
            }
        }
        dialogLines[0] = plain.toString();
        dialogLines[1] = marks.toString();
        dialogLines[2] = colors.toString();
        dialogLines[3] = indices.toString();
    }

    private static void nextDialogPage() {
        visibleChars = 0;
        lineChars[0] = new char[CHARS_PER_LINE * lineCount];
        // This relies on pageEnd still holding the end of the previous page, so the first page
        // needs pageEnd at 0 and lastPage false.
        pageStart = pageEnd;
        pageEnd += lineChars[0].length;
        if (pageEnd >= dialogLines[0].length()) {
            pageEnd = dialogLines[0].length();
            lastPage = true;
        }
        // All parts except colors line up by position, so one pageStart..pageEnd range cuts each of
        // them. The array built above only sets the page size.
        lineChars[0] = dialogLines[0].substring(pageStart, pageEnd).toCharArray();
        lineChars[1] = dialogLines[1].substring(pageStart, pageEnd).toCharArray();
        charColorIndices = dialogLines[3].substring(pageStart, pageEnd);
    }

    private static void drawColoredChar(Graphics graphics, char character, int x, int y, int color) {
        graphics.setColor(color);
        // With the TOP | LEFT anchor, x and y give the top-left corner of the glyph.
        graphics.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawWhiteString(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTitle(Graphics graphics) {
        drawWhiteString(graphics, dialogTitle, titleX, TITLE_TEXT_Y);
    }

    private static void showMessage(String text) {
        messageShown = true;
        messageLines = wrapText(text, textFont, 230, '~');
        resetKeys();
    }

    private static void hideMessage() {
        messageShown = false;
        messageLines = null;
        // Drops the first queued message, if there is one.
        if (!messageQueue.isEmpty()) {
            messageQueue.removeAt(0);
        }
    }

    private static void drawMessage(Graphics graphics, int style) {
        int height = 0;
        int top = 0;
        switch (style) {
            case 0:
                // Style 0 centres the box around y 160 with one spare line plus 10 pixels.
                // Example: 2 lines at TEXT_HEIGHT 16 give height 58 and top 131.
                height = TEXT_HEIGHT * (messageLines.length + 1) + 10;
                top = 160 - height / 2;
                if (dialogStyle == 1) {
                    drawPanel(graphics, 20, top, 240, 200);
                }
                break;
            case 1:
                height = TEXT_HEIGHT + 4;
                top = 160 - bannerOffset + 2;
                break;
            default:
                break;
        }
        drawPanel(graphics, 0, top + 2, 240, height);
        for (int line = 0; line < messageLines.length; line++) {
            // (240 - width) >> 1 centres each line. Subtraction binds before the shift.
            int x = (240 - textFont.stringWidth(messageLines[line]) >> 1) + 1;
            drawWhiteString(graphics, messageLines[line], x, top + 5 + line * TEXT_HEIGHT);
        }
    }

    private static void updateMessage() {
        if (isPressed(144)) {
            hideMessage();
            resetKeys();
        }
    }

    private static void showNotice(String text) {
        noticeShown = true;
        noticeText = text;
        noticeDone = false;
        noticeTimer = 0;
        noticeX = (240 - textFont.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideNotice() {
        noticeShown = false;
        noticeText = null;
        noticeDone = true;
        noticeTimer = 0;
    }

    private static void drawNotice(Graphics graphics) {
        drawPanel(graphics, 0, DIALOG_Y, 240, CONFIRM_HEIGHT);
        drawWhiteString(graphics, noticeText, noticeX, QUESTION_Y);
    }

    private static void updateNotice() {
        if (isPressed(208)) {
            resetKeys();
            hideNotice();
            return;
        }
        // The timer is read before it is incremented, so the notice closes on the 32nd update
        // unless a key closes it first.
        if (noticeTimer++ > 30) {
            hideNotice();
        }
    }

    private static void hideToast() {
        toastShown = false;
        toastText = null;
        toastTimer = 0;
    }

    private static void drawToast(Graphics graphics) {
        drawPanel(graphics, toastX - 10, 0, textFont.stringWidth(toastText) + 20, DIALOG_WIDTH);
        drawWhiteString(graphics, toastText, toastX, 5);
        // The timer counts draws, not updates, so the toast lasts 47 painted frames.
        if (toastTimer++ > 45) {
            hideToast();
        }
    }

    private static void showScroll(String text) {
        scrollLines = wrapText(text, textFont, 214, '^');
        // This centres the text block on the 320-pixel screen. Example: 5 lines at TEXT_HEIGHT 16
        // give (320-90)>>1 = 115. Text taller than the screen gives a negative top.
        scrollTop = 320 - scrollLines.length * (TEXT_HEIGHT + 2) >> 1;
        scrollFullHeight = scrollLines.length * (TEXT_HEIGHT + 2);
        scrollLineCount = scrollLines.length;
        scrollHeight = 0;
        scrollShown = true;
        scrollDone = false;
        resetKeys();
    }

    private static void hideScroll() {
        scrollShown = false;
        scrollDone = true;
        scrollHeight = 0;
        scrollLines = null;
        scrollTop = 0;
    }

    private static void drawScroll(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        // The clip grows each frame to reveal the text line by line
        graphics.setClip(0, scrollTop, 240, scrollHeight);
        for (int line = 0; line < scrollLineCount; line++) {
            graphics.drawString(scrollLines[line], 12, scrollTop + (TEXT_HEIGHT + 2) * line, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateScroll() {
        if (isPressed(144)) {
            if (scrollHeight < scrollFullHeight) {
                scrollHeight = scrollFullHeight;
            } else {
                scrollDone = true;
            }
            resetKeys();
            return;
        }
        if (scrollHeight < scrollFullHeight) {
            // The reveal grows one pixel per update. A key press first completes it, and a second
            // press only sets scrollDone.
            scrollHeight++;
        }
    }

    private static void hidePicture() {
        // A fully faded step is reset here so the picture does not leave the screen black.
        if (fadeStep >= 10) {
            fadeStep = 0;
        }
        pictureImage = null;
        pictureTextY = 0;
        pictureX = 0;
        pictureY = 0;
        pictureLines = null;
        pictureShown = false;
        if (gameMode == 11) {
            busy = false;
            getGameCanvas().enterState((byte) 3, 6, null);
        }
    }

    private static void drawPicture(Graphics graphics) {
        fillScreen(graphics, 0);
        if (pictureImage != null) {
            graphics.drawImage(pictureImage, pictureX, pictureY, Graphics.TOP | Graphics.LEFT);
        }
        if (pictureTextShown) {
            graphics.setColor(16777215);
            for (int line = 0; line < pictureLines.length; line++) {
                graphics.drawString(pictureLines[line], 10, pictureTextY + (TEXT_HEIGHT + 2) * line, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The timer also advances in drawing, so the picture closes itself after 61 draws. A key
        // can close it only after 20.
        pictureTimer++;
        if (pictureTimer > 60) {
            hidePicture();
        }
    }

    private static void updatePicture() {
        if (pictureTimer > 20 && isPressed(144)) {
            hidePicture();
        }
    }

    // Odd fade types fade out to black, even ones fade back in
    private static void startFade(int type) {
        if (type == 0) {
            fadedOut = false;
        }
        fadeType = type;
        fadeStep = 10;
        // A fade-out counts fadeStep up from 0 and a fade-in counts down from 10.
        if (type % 2 == 1) {
            fadeStep = 0;
        }
        fading = true;
        fadeDone = false;
    }

    private static void updateFade() {
        if (fading) {
            // A fade-out ends after 10 updates, with fadedOut set. A fade-in needs 11 updates (10
            // down to -1) and then clamps to 0.
            if (fadeType % 2 == 1) {
                fadeStep++;
                if (fadeStep >= 10) {
                    fadeDone = true;
                    fading = false;
                    fadeStep = 10;
                    fadedOut = true;
                    return;
                }
            } else {
                fadeStep--;
                if (fadeStep < 0) {
                    fadeDone = true;
                    fading = false;
                    fadeStep = 0;
                }
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        if (fadeType == -1) {
            return;
        }
        graphics.setColor(0);
        // Progress is 16.16 fixed point: fadeStep 5 gives 32768, half of a full cell.
        int progress = Math.min(fadeStep * 65536 / 10, 65536);
        if (!fadeDone) {
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 20; col++) {
                    // Integer division spreads the remainder, so cell heights alternate between 21
                    // and 22 pixels and still cover all 320 rows.
                    int cellX = col * 240 / 20;
                    int cellY = row * 320 / 15;
                    int cellWidth = (col + 1) * 240 / 20 - cellX;
                    int cellHeight = (row + 1) * 320 / 15 - cellY;
                    // Cells further right and down grow faster, so the dark sweeps in from the
                    // lower right. Example: at progress 32768, cell row 7, column 9 gives 32768 +
                    // 2*32768*63/64 = 97280, clamped to full.
                    int scale = Math.min(progress + 2 * progress * (row * col) / 64, 65536);
                    graphics.fillRect(cellX + 0, cellY + 0, cellWidth * scale / 65536, cellHeight * scale / 65536);
                }
            }
        } else if (fadeType % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    private static void startFlash(int length) {
        flashing = true;
        flashDone = false;
        flashFrame = 0;
        flashLength = length;
    }

    private static void stopFlash() {
        flashing = false;
        flashDone = true;
        flashFrame = -1;
        flashLength = -1;
    }

    private static void drawFlash(Graphics graphics) {
        // Odd frames are white, so the screen blinks every other frame.
        if (flashFrame % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        // flashDone is set after flashLength + 2 draws. The other flash fields are reset only by
        // stopFlash.
        if (flashFrame++ > flashLength) {
            flashDone = true;
        }
    }

    private static void startWait(int length) {
        waiting = true;
        waitDone = false;
        waitFrame = 0;
        waitLength = length;
    }

    private static void stopWait() {
        waiting = false;
        waitDone = true;
        waitFrame = -1;
        waitLength = -1;
    }

    private static void updateWait() {
        // Example: waitLength 10 sets waitDone on the 12th call.
        if (waitFrame++ > waitLength) {
            waitDone = true;
        }
    }

    public static void startShake(int length) {
        shaking = true;
        shakeDone = false;
        shakeFrame = 0;
        shakeLength = length;
    }

    public static void stopShake() {
        shaking = false;
        shakeDone = true;
        shakeFrame = -1;
        shakeLength = -1;
    }

    private static void applyShake(Graphics graphics) {
        // The offsets alternate between entries 0 and 1 each frame, so both arrays need at least
        // two entries.
        graphics.translate(shakeOffsetsX[shakeFrame % 2], shakeOffsetsY[shakeFrame % 2]);
        if (shakeFrame++ > shakeLength) {
            shakeDone = true;
            shaking = false;
            graphics.translate(0, 0);
        }
    }

    private static void changeMap(int map, int x, int y, int entryDirection) {
        mapId = map;
        entryX = x;
        entryY = y;
        Main.canvas.enterState((byte) 8, 7, null);
    }

    public static void addEvent(int id, int time) {
        Task task;
        (task = new Task()).id = id;
        task.time = time;
        eventQueue.add(task);
    }

    public static void addMove(int x, int y, int time, boolean repeat) {
        Task task;
        (task = new Task()).time = time;
        task.x = x;
        task.y = y;
        task.repeat = repeat;
        moveQueue.add(task);
    }

    public final void setMenu(int count, String title, String first, String second, String third, String fourth) {
        choiceTexts = new String[count];
        if (first != null && !first.equals("") && count >= 1) {
            choiceTexts[0] = first;
        }
        if (second != null && !second.equals("") && count >= 2) {
            choiceTexts[1] = second;
        }
        if (third != null && !third.equals("") && count >= 3) {
            choiceTexts[2] = third;
        }
        if (fourth != null && !fourth.equals("") && count >= 4) {
            choiceTexts[3] = fourth;
        }
        choiceIndex = 0;
        menuShown = true;
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
    }

    public static void followActor(Actor actor, boolean snap) {
        // While mapScrolling is set the followed actor stays unchanged, but the snap and redraw
        // still apply.
        if (!mapScrolling) {
            cameraTarget = actor;
        }
        cacheDirty = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    private static void focusCamera(int x, int y, boolean snap) {
        // Dropping the actor makes updateCamera use targetX and targetY as given.
        if (cameraTarget != null) {
            cameraTarget = null;
        }
        targetX = x;
        targetY = y;
        cacheDirty = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    private static void updateCamera(boolean snap) {
        if (cameraTarget != null) {
            targetX = cameraTarget.offsetX;
            targetY = cameraTarget.offsetY;
        }
        // 120 is half the 240-pixel screen width, so the target sits horizontally centred.
        // Vertically it sits cameraOffsetY below the top.
        int x = targetX - 120;
        short minX = cameraBounded ? cameraBounds[0] : 0;
        int maxX = cameraBounded ? cameraBounds[2] : mapWidth - 240;
        // The result is clamped to [min, max - 1]. Without bounds the maximum is the last
        // full-screen scroll position.
        if (x < minX) {
            x = minX;
        } else if (x >= maxX) {
            x = maxX - 1;
        }
        int y = targetY - cameraOffsetY;
        short minY = cameraBounded ? cameraBounds[1] : 0;
        int maxY = cameraBounded ? cameraBounds[3] : mapHeight - 320;
        if (y < minY) {
            y = minY;
        } else if (y >= maxY) {
            y = maxY - 1;
            if (y < 0) {
                y = 0;
            }
        }
        // Each call nudges cameraY by 4 pixels, alternating the sign, and counts the quake down. A
        // snap below overwrites cameraY.
        if (cameraQuake > 0) {
            cameraY += cameraQuake % 2 == 1 ? 4 : -4;
            cameraQuake--;
        }
        // A snap also rewrites the target to the clamped position, so later updates with no actor
        // start from where the camera actually is.
        if (snap) {
            cameraX = x;
            cameraY = y;
            targetX = x + 120;
            targetY = y + cameraOffsetY;
        } else {
            int dx = x - cameraX;
            int dy = y - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // Move at most 30 pixels per frame along the major axis, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    // The slope is kept in 8-bit fixed point, so the minor axis keeps the
                    // direction. Example: dx 90, dy 45 gives slope 128, then dx 30 and dy
                    // 30*128>>8 = 15.
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            cameraX += dx;
            cameraY += dy;
        }
        // This compares positions in 4-pixel blocks, and blocks at most one apart count as
        // settled. Only the horizontal axis is checked.
        if (x >> 2 == cameraX >> 2 || (x >> 2) - 1 == cameraX >> 2 || x >> 2 == (cameraX >> 2) - 1) {
            cameraSettled = true;
        }
    }

    /**
     * Tile images and layer types are kept; only the per-layer tile data is dropped.
     */
    private static void releaseLayerData() {
        tileColumns = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        layerTiles = null;
    }

    private static void loadLayers(int mapIndex) {
        DataInputStream stream = null;
        try {
            stream = openEntry(ResourcePaths.resourcePaths[26], mapIndex);
            layerCount = stream.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            layerTiles = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerTypes[layer] = stream.readByte();
                layerCols[layer] = stream.readShort();
                layerRows[layer] = stream.readShort();
                tileWidths[layer] = stream.readByte();
                tileHeights[layer] = stream.readByte();
                layerTiles[layer] = new short[layerRows[layer]][layerCols[layer]];
                // The last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            layerTiles[layer][row][col] = stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            layerTiles[layer][row][col] = stream.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logError("plfd");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
    }

    private static void loadTileImages(boolean fromPack) {
        // Images load only when tileImages is null, so releaseMap must clear it before another
        // map's tiles can load.
        if (tileImages == null) {
            tileImages = new Image[Resources.frameTable[mapId].length];
            tileColumns = new byte[tileImages.length];
            for (int index = 0; index < tileImages.length; index++) {
                try {
                    int imageId = Resources.frameTable[mapId][index];
                    // Neighbouring entries with the same image id share one Image rather than
                    // loading it twice.
                    if (index > 0 && Resources.frameTable[mapId][index - 1] == imageId) {
                        tileImages[index] = tileImages[index - 1];
                    } else if (fromPack) {
                        DataInputStream stream = null;
                        try {
                            stream = openEntry(ResourcePaths.resourcePaths[2], imageId);
                            // A packed image is an unsigned-short byte length followed by that
                            // many bytes of image data.
                            int length = stream.readUnsignedShort();
                            byte[] data = new byte[length];
                            stream.readFully(data);
                            tileImages[index] = Image.createImage(data, 0, length);
                        } catch (Exception e) {} finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {}
                            }
                        }
                    } else if (mapId >= 43 && mapId <= 47 || mapId == 50 || mapId == 51 || mapId == 53 || mapId == 59 || mapId == 62 || mapId == 68) {
                        tileImages[index] = invertImage(Image.createImage(new StringBuffer().append("/").append(Resources.backgroundFileNames[imageId]).toString()));
                    } else {
                        tileImages[index] = Image.createImage(new StringBuffer().append("/").append(Resources.backgroundFileNames[imageId]).toString());
                    }
                } catch (IOException e) {
                    logError(new StringBuffer().append("!!! /").append(Resources.backgroundFileNames[Resources.frameTable[mapId][index]]).toString());
                }
                // The tile image index doubles as the layer index for the tile width, so image i
                // must match layer i.
                tileColumns[index] = (byte) (tileImages[index].getWidth() / tileWidths[index]);
            }
        }
    }

    private static void initMap() {
        // This needs loadLayers to have run and at least three layers, since layer 0 sets the map
        // size and layer 2 the upper layer.
        mapDirty = layerTypes[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = tileWidths[0];
        tileHeight = tileHeights[0];
        // drawMap and drawTiles turn pixels into tiles by shifting, so tiles are powers of two.
        tileShiftX = 0;
        while (1 << tileShiftX < tileWidth) {
            tileShiftX++;
        }
        tileShiftY = 0;
        while (1 << tileShiftY < tileHeight) {
            tileShiftY++;
        }
        mapWidth = mapCols * tileWidth;
        mapHeight = mapRows * tileHeight;
        upperRows = layerRows[2];
        upperCols = layerCols[2];
        upperTileWidth = tileWidths[2];
        upperTileHeight = tileHeights[2];
        upperWidth = upperCols * upperTileWidth;
        // The buffer is the screen rounded to whole tiles plus one extra tile. Example: 16-pixel
        // tiles give 256 wide, and 32-pixel tiles give (240+16)/32*32+32 = 288.
        bufferWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        bufferHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        bufferRows = bufferHeight / tileHeight;
        bufferCols = bufferWidth / tileWidth;
        if (cameraFollow) {
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
        }
        // This comes after the sizes because loadTileImages reads tileWidths.
        loadTileImages(true);
        if (mapDirty) {
            baseLayers = 4;
            topLayers = 3;
        } else {
            baseLayers = 4;
            topLayers = 4;
        }
        cacheDirty = true;
    }

    private static void releaseMap() {
        layerTiles = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        mapBuffer = null;
        mapBufferGraphics = null;
        System.gc();
    }

	public static int tileShiftX;
	public static int tileShiftY;
	public static int cachedLeft;
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	public static int cellSize;
	public static int cellOffset;
	public static String[] stringTable;
	public static int spriteCount;
	public static int sceneAnimCount;
	public static int[] spriteOffsets;
	public static Actor[] pooledSprites;
	public static ObjectList images;
	public static int offsetY;
	public static int animHeaderLength;
	public static byte[] tableData;
	public static short[] spriteBoxA;
	public static short[] spriteBoxB;
	public static int blockCount;
	public static short[] blockIds;
	public static short[] blockTypes;
	public static short[][] blockParts;
	public static byte[][][] blockData;
	public static int[] animDurations;
	public static int tableSize;
	public static byte[] entryTable;
	
	private void drawMap(final Graphics g) 
	{
		if(GameCanvas.tileImages == null) 
		{
			return;
		}
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int left = GameCanvas.cameraX;
		int top;
		if((top = GameCanvas.cameraY) < 0) 
		{
			top = 0;
		}
		if(left < 0) 
		{
			left = 0;
		}
		// Columns come from a shift, so tileWidth must equal 1 << tileShiftX; drawTiles uses both
		// forms as well. For example, shift 4 and left 100 give columns 6 to 21. 240 by 320 is the
		// view size used throughout.
		final int rawFirstCol = left >> GameCanvas.tileShiftX;
		final int rawLastCol = left + 240 >> GameCanvas.tileShiftX;
		// The start row divides while the end row shifts, so the two agree only when tileHeight is
		// 1 << tileShiftY. Only the end is clamped to the map; the camera clamp above keeps the
		// start at 0 or more.
		final int rawFirstRow = top / GameCanvas.tileHeight;
		final int rawLastRow = top + 320 >> GameCanvas.tileShiftY;
		final int firstRow = (rawFirstRow < 0) ? 0 : rawFirstRow;
		final int lastRow = (rawLastRow >= GameCanvas.mapRows) ? (GameCanvas.mapRows - 1) : rawLastRow;
		final int firstCol = (rawFirstCol < 0) ? 0 : rawFirstCol;
		final int lastCol = (rawLastCol >= GameCanvas.mapCols) ? (GameCanvas.mapCols - 1) : rawLastCol;
		if(GameCanvas.cameraFollow) 
		{
			if(GameCanvas.cacheDirty) 
			{
				// A full redraw covers the visible tile range. After that, the cached bounds record
				// which tiles the cache holds, and later frames add only the tiles that scroll in.
				GameCanvas.cachedLeft = firstCol;
				GameCanvas.cachedRight = lastCol;
				GameCanvas.cachedTop = firstRow;
				GameCanvas.cachedBottom = lastRow;
				drawTiles(GameCanvas.mapBufferGraphics, GameCanvas.cachedLeft, GameCanvas.cachedTop, GameCanvas.cachedRight, GameCanvas.cachedBottom, true, 0, 0);
				GameCanvas.cacheDirty = false;
			}
			else 
			{
				// Only redraw the columns and rows that scrolled into view
				if(firstCol != GameCanvas.cachedLeft || lastCol != GameCanvas.cachedRight) 
				{
					// The view is taken to move one way per frame. A larger right column adds the
					// columns after cachedRight; otherwise the new columns lie before cachedLeft.
					// Columns are drawn over the new row range and rows over the new column range,
					// so a diagonal scroll is covered by both steps.
					if(lastCol > GameCanvas.cachedRight) 
					{
						drawTiles(GameCanvas.mapBufferGraphics, GameCanvas.cachedRight + 1, firstRow, lastCol, lastRow, true, 0, 0);
					}
					else 
					{
						drawTiles(GameCanvas.mapBufferGraphics, firstCol, firstRow, GameCanvas.cachedLeft - 1, lastRow, true, 0, 0);
					}
					GameCanvas.cachedLeft = firstCol;
					GameCanvas.cachedRight = lastCol;
				}
				if(firstRow != GameCanvas.cachedTop || lastRow != GameCanvas.cachedBottom) 
				{
					if(lastRow > GameCanvas.cachedBottom) 
					{
						drawTiles(GameCanvas.mapBufferGraphics, firstCol, GameCanvas.cachedBottom + 1, lastCol, lastRow, true, 0, 0);
					}
					else 
					{
						drawTiles(GameCanvas.mapBufferGraphics, firstCol, firstRow, lastCol, GameCanvas.cachedTop - 1, true, 0, 0);
					}
					GameCanvas.cachedTop = firstRow;
					GameCanvas.cachedBottom = lastRow;
				}
			}
			// The cache image wraps around, so the visible area may be split into up to four pieces
			final int cacheLeft = left % GameCanvas.bufferWidth;
			final int cacheTop = top % GameCanvas.bufferHeight;
			final int cacheRight = (left + 240) % GameCanvas.bufferWidth;
			final int cacheBottom = (top + 320) % GameCanvas.bufferHeight;
			// The view wraps past the cache's right edge when (left + 240) % bufferWidth is not
			// above left % bufferWidth. For example, with bufferWidth 256 and left 100, one piece
			// 156 wide is taken from cache x 100 and one piece 84 wide from cache x 0, and the
			// second is placed at screen x 156. Rows split the same way.
			if(cacheRight > cacheLeft) 
			{
				if(cacheBottom > cacheTop) 
				{
					g.drawRegion(GameCanvas.mapBuffer, cacheLeft, cacheTop, 240, 320, 0, 0, 0, 0);
				}
				else 
				{
					g.drawRegion(GameCanvas.mapBuffer, cacheLeft, cacheTop, 240, 320 - cacheBottom, 0, 0, 0, 0);
					g.drawRegion(GameCanvas.mapBuffer, cacheLeft, 0, 240, cacheBottom, 0, 0, 320 - cacheBottom, 0);
				}
			}
			else if(cacheBottom > cacheTop) 
			{
				g.drawRegion(GameCanvas.mapBuffer, cacheLeft, cacheTop, 240 - cacheRight, 320, 0, 0, 0, 0);
				g.drawRegion(GameCanvas.mapBuffer, 0, cacheTop, cacheRight, 320, 0, 240 - cacheRight, 0, 0);
			}
			else 
			{
				g.drawRegion(GameCanvas.mapBuffer, cacheLeft, cacheTop, 240 - cacheRight, 320 - cacheBottom, 0, 0, 0, 0);
				g.drawRegion(GameCanvas.mapBuffer, cacheLeft, 0, 240 - cacheRight, cacheBottom, 0, 0, 320 - cacheBottom, 0);
				g.drawRegion(GameCanvas.mapBuffer, 0, cacheTop, cacheRight, 320 - cacheBottom, 0, 240 - cacheRight, 0, 0);
				g.drawRegion(GameCanvas.mapBuffer, 0, 0, cacheRight, cacheBottom, 0, 240 - cacheRight, 320 - cacheBottom, 0);
			}
		}
		else 
		{
			drawTiles(g, firstCol, firstRow, lastCol, lastRow, false, left, top);
		}
		// Sets the clip back to the size read at entry, with its origin at 0,0.
		g.setClip(0, 0, clipWidth, clipHeight);
	}
	
	// Tile values hold the tile index plus one in the low 12 bits and the transform in the high 4 bits
	private static void drawTiles(final Graphics g, final int firstCol, final int firstRow, final int lastCol, final int lastRow, final boolean toCache, final int viewLeft, final int viewTop) 
	{
		// Column bounds firstCol..lastCol and row bounds firstRow..lastRow are inclusive, and an
		// empty range draws nothing. Layer 0 is drawn before layer 1, so layer 1 covers it. A
		// low-12-bit value of 0 gives index -1, and nothing is drawn on that layer. With toCache
		// set, each tile goes to its slot in the wrapping cache (column mod bufferCols, row mod
		// bufferRows). Otherwise viewLeft,viewTop is the camera and tiles go straight to the screen.
		if(toCache)
		{
			for(int i = firstRow; i <= lastRow; ++i) 
			{
				for(int j = firstCol; j <= lastCol; ++j) 
				{
					short tile0;
					final int index0 = ((tile0 = GameCanvas.layerTiles[0][i][j]) & 0xFFF) - 1;
					// The high 4 bits are passed as the drawRegion transform, so stored values
					// must be valid Sprite transform codes, 0 to 7.
					final int transform0 = (tile0 & 0xF000) >> 12;
					final int destX0 = j % GameCanvas.bufferCols << GameCanvas.tileShiftX;
					final int destY0 = i % GameCanvas.bufferRows << GameCanvas.tileShiftY;
					// This is the source position in the tileset. With 8 tiles per row, index 10
					// is column 2, row 1.
					final int srcX0 = index0 % GameCanvas.tileColumns[0] << GameCanvas.tileShiftX;
					final int srcY0 = index0 / GameCanvas.tileColumns[0] << GameCanvas.tileShiftY;
					if(index0 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[0], srcX0, srcY0, GameCanvas.tileWidth, GameCanvas.tileHeight, transform0, destX0, destY0, 0);
					}
					short tile1;
					final int index1 = ((tile1 = GameCanvas.layerTiles[1][i][j]) & 0xFFF) - 1;
					final int transform1 = (tile1 & 0xF000) >> 12;
					final int destX1 = j % GameCanvas.bufferCols << GameCanvas.tileShiftX;
					final int destY1 = i % GameCanvas.bufferRows << GameCanvas.tileShiftY;
					final int srcX1 = index1 % GameCanvas.tileColumns[1] << GameCanvas.tileShiftX;
					final int srcY1 = index1 / GameCanvas.tileColumns[1] << GameCanvas.tileShiftY;
					if(index1 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[1], srcX1, srcY1, GameCanvas.tileWidth, GameCanvas.tileHeight, transform1, destX1, destY1, 0);
					}
				}
			}
		}
		else
		{
			for(int i = firstRow; i <= lastRow; ++i) 
			{
				for(int j = firstCol; j <= lastCol; ++j) 
				{
					short tile0;
					final int index0 = ((tile0 = GameCanvas.layerTiles[0][i][j]) & 0xFFF) - 1;
					final int transform0 = (tile0 & 0xF000) >> 12;
					final int destX0 = j * GameCanvas.tileWidth - viewLeft;
					final int destY0 = i * GameCanvas.tileHeight - viewTop;
					final int srcX0 = index0 % GameCanvas.tileColumns[0] << GameCanvas.tileShiftX;
					final int srcY0 = index0 / GameCanvas.tileColumns[0] << GameCanvas.tileShiftY;
					if(index0 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[0], srcX0, srcY0, GameCanvas.tileWidth, GameCanvas.tileHeight, transform0, destX0, destY0, 0);
					}
					short tile1;
					final int index1 = ((tile1 = GameCanvas.layerTiles[1][i][j]) & 0xFFF) - 1;
					final int transform1 = (tile1 & 0xF000) >> 12;
					final int destX1 = (j << GameCanvas.tileShiftX) - viewLeft;
					final int destY1 = (i << GameCanvas.tileShiftY) - viewTop;
					final int srcX1 = index1 % GameCanvas.tileColumns[1] << GameCanvas.tileShiftX;
					final int srcY1 = index1 / GameCanvas.tileColumns[1] << GameCanvas.tileShiftY;
					if(index1 >= 0) 
					{
						g.drawRegion(GameCanvas.tileImages[1], srcX1, srcY1, GameCanvas.tileWidth, GameCanvas.tileHeight, transform1, destX1, destY1, 0);
					}
				}
			}		
		}
	}
	
	// Packs the two diagonal cell coordinates of a position into one int (first one in the high 16 bits)
	private static int packCell(final int x, final int y) 
	{
		// Both x and the cell size are halved, so the two values are (y + x/2) and (y - x/2) in
		// half-cell units, truncated toward zero. For example, shifted x 40, shifted y 60 and
		// cellSize 40 give 4 and 2, packed as 0x00040002. The low value is added rather than
		// masked, so a negative one borrows from the high half. cellSize must be at least 2.
		final int shiftedX = x + GameCanvas.mapWidth;
		final int shiftedY = y + (GameCanvas.offsetY + (GameCanvas.cellOffset >> 1));
		final int halfCell = GameCanvas.cellSize >> 1;
		final int halfX = shiftedX >> 1;
		return ((shiftedY + halfX) / halfCell << 16) + (shiftedY - halfX) / halfCell;
	}
	
	private static int randomRange(final int signMode, final int low, final int high) 
	{
		// Returns 0 when both bounds are 0 or less, and also for a mode outside 0 to 3. high - low is
		// the modulus, so high must differ from low.
		if(low <= 0 & high <= 0) 
		{
			return 0;
		}
		int result = 0;
		// >>> 1 clears the sign bit, so mode 0 stays in [low, high) and mode 1 mirrors that to (-high,
		// -low].
		final int draw = GameCanvas.random.nextInt() >>> 1;
		switch(signMode) 
		{
			case 0: 
			{
				result = draw % (high - low) + low;
				break;
			}
			case 1:
			{
				result = -draw % (high - low) - low;
				break;
			}
			case 2: 
			{
				// The sign of a single draw picks the side. A negative draw gives a remainder in
				// (-(high-low), 0], so the result lies in (-high, -low]; otherwise it lies in [low, high).
				final int nextInt = GameCanvas.random.nextInt();
				result = ((nextInt < 0) ? (nextInt % (high - low) - low) : (nextInt % (high - low) + low));
				break;
			}
			case 3: 
			{
				result = ((GameCanvas.random.nextInt() < 0) ? (GameCanvas.random.nextInt() % (high - low) - low) : (GameCanvas.random.nextInt() % (high - low) + low));
				break;
			}
		}
		return result;
	}
	
	public static String readString(final int index) 
	{
		// Uses the loaded table when there is one; otherwise each call reads the file up to entry
		// index. The file is an unsigned 16-bit count followed by that many UTF strings. A read
		// failure is logged and "" is returned.
		if(GameCanvas.stringTable != null) {
			return stringTable[index];
		}
		String text = "";
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.resourcePaths[30]));
		try
		{
			dataInputStream.readUnsignedShort();
			for(int i = 0; i < index; ++i) 
			{
				dataInputStream.readUTF();
			}
			text = dataInputStream.readUTF();
		} 
		catch(Exception ex) 
		{
			logError("s");
		}
		finally 
		{
			try 
			{
				dataInputStream.close();
				entryTable = null;
				System.gc();
			}
			catch(IOException ex) 
			{

			}
		}
		return text;
	}
	
	private static void loadStringTable() 
	{
		DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.resourcePaths[30]));
		try
		{
			// A failure part way through leaves the remaining entries null, and readString then
			// returns those nulls without reading the file.
			GameCanvas.stringTable = new String[dataInputStream.readUnsignedShort()];
			for(int i = 0; i < GameCanvas.stringTable.length; ++i) 
			{
				GameCanvas.stringTable[i] = dataInputStream.readUTF();
			}
		} 
		catch(Exception ex) 
		{
			logError("s");
		} 
		finally 
		{
			try 
			{
				dataInputStream.close();
				entryTable = null;
				System.gc();
			}
			catch(IOException ex) 
			{

			}
		}
	}
	
	private static void loadScene(final int sceneId) 
	{
		DataInputStream dataInputStream = null;
		try 
		{
			dataInputStream = openEntry(ResourcePaths.resourcePaths[3], sceneId);
			// readFully needs exactly entryLength(sceneId) bytes. A shorter entry throws, the error is
			// logged, and sceneData keeps the new, partly filled array.
			GameCanvas.sceneData = new byte[entryLength(sceneId)];
			dataInputStream.readFully(GameCanvas.sceneData, 0, GameCanvas.sceneData.length);
		}
		catch(Exception ex) 
		{
			logError("scene");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					entryTable = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
	}
	private static int parseSceneHeader() 
	{
		int offset = 0;
		// Layout: a 1-byte count and that many bytes; a 2-byte count and that many 2-byte ids;
		// then a 2-byte sprite count and the sprite records. Returns the offset just past the last
		// record.
		GameCanvas.tableSize = readByte(GameCanvas.sceneData, offset++);
		GameCanvas.tableData = new byte[GameCanvas.tableSize];
		for(int i = 0; i < GameCanvas.tableSize; ++i) 
		{
			GameCanvas.tableData[i] = readByte(GameCanvas.sceneData, offset++);
		}
		GameCanvas.sceneAnimCount = readBigEndian(GameCanvas.sceneData, offset, 2);
		offset += 2;
		GameCanvas.sceneAnimIds = new short[GameCanvas.sceneAnimCount];
		for(int j = 0; j < GameCanvas.sceneAnimCount; ++j) 
		{
			GameCanvas.sceneAnimIds[j] = (short)readBigEndian(GameCanvas.sceneData, offset, 2);
			offset += 2;
		}
		GameCanvas.spriteCount = readBigEndian(GameCanvas.sceneData, offset, 2);
		offset += 2;
		GameCanvas.spriteOffsets = new int[GameCanvas.spriteCount];
		// Four shorts per sprite, so sprite k uses slots 4k to 4k+3.
		GameCanvas.spriteBoxA = new short[GameCanvas.spriteCount << 2];
		GameCanvas.spriteBoxB = new short[GameCanvas.spriteCount << 2];
		for(int k = 0; k < GameCanvas.spriteCount; ++k) 
		{
			GameCanvas.spriteOffsets[k] = offset;
			// Each record starts with a 2-byte length of what follows its first 16 bytes. Box A is
			// the four 2-byte values at record offsets 16 to 22, and box B the four at 24 to 30.
			GameCanvas.spriteBoxA[k << 2] = (short)readBigEndian(GameCanvas.sceneData, offset + 12 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 1] = (short)readBigEndian(GameCanvas.sceneData, offset + 14 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 2] = (short)readBigEndian(GameCanvas.sceneData, offset + 16 + 3 + 1, 2);
			GameCanvas.spriteBoxA[(k << 2) + 3] = (short)readBigEndian(GameCanvas.sceneData, offset + 18 + 3 + 1, 2);
			GameCanvas.spriteBoxB[k << 2] = (short)readBigEndian(GameCanvas.sceneData, offset + 20 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 1] = (short)readBigEndian(GameCanvas.sceneData, offset + 22 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 2] = (short)readBigEndian(GameCanvas.sceneData, offset + 24 + 3 + 1, 2);
			GameCanvas.spriteBoxB[(k << 2) + 3] = (short)readBigEndian(GameCanvas.sceneData, offset + 26 + 3 + 1, 2);
			offset += 16 + readBigEndian(GameCanvas.sceneData, offset, 2);
		}
		GameCanvas.activeCount = GameCanvas.spriteCount;
		return offset;
	}
	
	private static void clearSceneTables() 
	{
		// The player is dropped only in mode 8.
		if(GameCanvas.gameMode == 8) 
		{
			GameCanvas.player = null;
		}
		GameCanvas.tableSize = 0;
		GameCanvas.tableData = null;
		GameCanvas.spriteCount = 0;
		GameCanvas.sceneAnimCount = 0;
		GameCanvas.sceneAnimIds = null;
		GameCanvas.spriteOffsets = null;
		GameCanvas.spriteBoxA = null;
	}
	private static void clearBlocks() 
	{
		GameCanvas.blockCount = 0;
		GameCanvas.blockIds = null;
		GameCanvas.blockTypes = null;
		GameCanvas.blockParts = null;
		GameCanvas.blockData = null;
	}
	
	private static int loadBlocks(int offset) 
	{
		// Layout: a count byte; then for each block a 2-byte id and a part-count byte; then for
		// each part a 2-byte value, a record-count byte and that many 10-byte records. Counts are
		// read as signed bytes, so they must stay below 128. Returns the offset after the last
		// block. With no blocks it returns offset + 1, and the block arrays keep their earlier values.
		GameCanvas.blockCount = readByte(GameCanvas.sceneData, offset);
		if(GameCanvas.blockCount == 0) 
		{
			return offset + 1;
		}
		++offset;
		GameCanvas.blockIds = new short[GameCanvas.blockCount];
		GameCanvas.blockTypes = new short[GameCanvas.blockCount];
		GameCanvas.blockParts = new short[GameCanvas.blockCount][];
		GameCanvas.blockData = new byte[GameCanvas.blockCount][][];
		for(int i = 0; i < GameCanvas.blockCount; ++i) 
		{
			GameCanvas.blockIds[i] = readShort(GameCanvas.sceneData, offset);
			offset += 2;
			final byte partCount = readByte(GameCanvas.sceneData, offset);
			++offset;
			GameCanvas.blockTypes[i] = partCount;
			GameCanvas.blockParts[i] = new short[partCount];
			GameCanvas.blockData[i] = new byte[partCount][];
			for(int j = 0; j < partCount; ++j) 
			{
				GameCanvas.blockParts[i][j] = readShort(GameCanvas.sceneData, offset);
				offset += 2;
				// Each record is 10 bytes long
				GameCanvas.blockData[i][j] = new byte[readByte(GameCanvas.sceneData, offset) * 10];
				++offset;
				copyBytes(GameCanvas.sceneData, offset, GameCanvas.blockData[i][j]);
				offset += GameCanvas.blockData[i][j].length;
			}
		}
		return offset;
	}
	
	private static void clearAnimations() 
	{
		GameCanvas.animImages = null;
		GameCanvas.animations = null;
		GameCanvas.animationCount = 0;
		GameCanvas.animDurations = null;
	}
	
	private static AnimationData getAnimation(final int animId) 
	{
		DataInputStream dataInputStream = null;
		// On first use the table is sized from the file's leading short. Each entry is then read
		// once and kept.
		if(GameCanvas.animations == null) 
		{
			try 
			{
				GameCanvas.animationCount = (dataInputStream = openResource(ResourcePaths.resourcePaths[0])).readShort();
				GameCanvas.animations = new AnimationData[GameCanvas.animationCount];
				GameCanvas.animDurations = new int[GameCanvas.animationCount];
			}
			catch(Exception ex) {}
			finally 
			{
				if(dataInputStream != null) 
				{
					try 
					{
						dataInputStream.close();
						entryTable = null;
						System.gc();
						dataInputStream = null;
					}
					catch(IOException ex) {}
				}
			}
		}
		try 
		{
			if(GameCanvas.animations[animId] == null) 
			{
				dataInputStream = openEntry(ResourcePaths.resourcePaths[0], animId);
				dataInputStream.readUnsignedShort();
				final AnimationData animationData;
				(animationData = new AnimationData()).load(dataInputStream);
				GameCanvas.animations[animId] = animationData;
				GameCanvas.animDurations[animId] = animationData.version;
			}
		}
		catch(Exception ex) 
		{
			logError("anim");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					entryTable = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
		// This is null for animId when its load failed.
		return GameCanvas.animations[animId];
	}
	
	private static AnimationData[] loadAnimations(final short[] ids) 
	{
		DataInputStream dataInputStream = null;
		// Sorts the caller's ids in place, ascending, so the entries can be read in one forward
		// pass.
		final int last = ids.length - 1;
		for(int i = 0; i < ids.length - 1; ++i) 
		{
			for(int j = 0; j < last - i; ++j) 
			{
				if(ids[j] > ids[j + 1]) 
				{
					final short swap = ids[j];
					ids[j] = ids[j + 1];
					ids[j + 1] = swap;
				}
			}
		}
		// Number of entries to skip in the stream before each requested animation
		final int[] skips;
		(skips = new int[ids.length])[0] = ids[0];
		for(int k = 0; k < skips.length - 1; ++k) 
		{
			// For example, ids 2, 5, 6 give skips 2, 2, 0. A repeated id gives -1 and is not read
			// again. The array must hold at least one id.
			skips[k + 1] = ids[k + 1] - ids[k] - 1;
		}
		try 
		{
			dataInputStream = openResource(ResourcePaths.resourcePaths[0]);
			GameCanvas.animationCount = dataInputStream.readShort();
			if(GameCanvas.animations == null) 
			{
				GameCanvas.animations = new AnimationData[GameCanvas.animationCount];
				GameCanvas.animDurations = new int[GameCanvas.animationCount];
			}
			// The 6-byte-per-animation header is read past, so the stream sits on entry 0.
			GameCanvas.entryTable = new byte[GameCanvas.animHeaderLength = GameCanvas.animationCount * 6];
			dataInputStream.readFully(GameCanvas.entryTable, 0, GameCanvas.animHeaderLength);
			for(int l = 0; l < skips.length; ++l) 
			{
				if(skips[l] == 0) 
				{
					if(GameCanvas.animations[ids[l]] == null) 
					{
						dataInputStream.readUnsignedShort();
						final AnimationData animationData;
						(animationData = new AnimationData()).load(dataInputStream);
						GameCanvas.animations[ids[l]] = animationData;
						GameCanvas.animDurations[ids[l]] = animationData.version;
					}
					else
					{
						// An entry loaded earlier is passed over, so the next skip starts after it.
						dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
					}
				}
				else if(skips[l] > 0) 
				{
					for(int skipped = 0; skipped < skips[l]; ++skipped) 
					{
						// Each entry is prefixed with its unsigned 16-bit length, and that length
						// is how a whole entry is skipped.
						dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
					}
					dataInputStream.readUnsignedShort();
					final AnimationData animationData;
					(animationData = new AnimationData()).load(dataInputStream);
					GameCanvas.animations[ids[l]] = animationData;
					GameCanvas.animDurations[ids[l]] = animationData.version;
				}
			}
		}
		catch(Exception ex) 
		{
			logError(String.valueOf(ex.toString()) + "anim");
		} 
		finally 
		{
			if(dataInputStream != null) 
			{
				try 
				{
					dataInputStream.close();
					entryTable = null;
					System.gc();
				}
				catch(IOException ex) 
				{

				}
			}
		}
		return GameCanvas.animations;
	}
	
	private static void loadAnimImages(final int animId, final boolean fromArchive) 
	{
		// animations[animId] must already be loaded, as createSprite does through getAnimation.
		// Images load only when version bit 0 is clear, and each one is loaded once and shared.
		// fromArchive chooses the length-prefixed entries in /ai.bin over the per-file .dat images.
		if(GameCanvas.animImages == null) 
		{
			GameCanvas.animImages = new Image[Resources.spriteFileNames.length];
		}
		final AnimationData animationData;
		if((((animationData = GameCanvas.animations[animId]).version & 0x1) == 0x0)) 
		{
			for(int i = 0; i < animationData.imageIds.length; ++i) 
			{
				final int imageId = animationData.imageIds[i];
				if(GameCanvas.animImages[imageId] == null) 
				{
					if(fromArchive) 
					{
						DataInputStream dataInputStream = null;
						try 
						{
							final byte[] bytes = new byte[(dataInputStream = openEntry("/ai.bin", imageId)).readUnsignedShort()];
							dataInputStream.readFully(bytes);
							GameCanvas.animImages[imageId] = Image.createImage(bytes, 0, bytes.length);
						}
						catch(Exception ex) {}
						finally 
						{
							if(dataInputStream != null) 
							{
								try 
								{
									dataInputStream.close();
									entryTable = null;
									System.gc();
								}
								catch(IOException ex) {}
							}
						}
					}
					else 
					{
						try 
						{
							GameCanvas.animImages[imageId] = loadImage(replaceSubstring("/" + Resources.spriteFileNames[imageId], ".png", ".dat"));
						}
						catch(Exception ex) 
						{
							logError("   error animation image");
						}
					}
				}
			}
			// Existing actors of this type, both active and pooled, get their frame arrays rebuilt
			// from the shared images.
			for(int j = 0; j < GameCanvas.activeCount; ++j) 
			{
				if(GameCanvas.activeSprites[j] != null && GameCanvas.activeSprites[j].renderer != null && GameCanvas.activeSprites[j].typeId == animId) 
				{
					GameCanvas.activeSprites[j].frames = new Image[animationData.imageIds.length];
					for(int k = 0; k < animationData.imageIds.length; ++k) 
					{
						GameCanvas.activeSprites[j].frames[k] = GameCanvas.animImages[animationData.imageIds[k]];
					}
				}
			}
			for(int l = 0; l < GameCanvas.pooledCount; ++l) 
			{
				if(GameCanvas.pooledSprites[l] != null && GameCanvas.pooledSprites[l].renderer != null && GameCanvas.pooledSprites[l].typeId == animId) 
				{
					GameCanvas.pooledSprites[l].frames = new Image[animationData.imageIds.length];
					for(int k = 0; k < animationData.imageIds.length; ++k) 
					{
						GameCanvas.pooledSprites[l].frames[k] = GameCanvas.animImages[animationData.imageIds[k]];
					}
				}
			}
		}
	}
	
	private static String replaceSubstring(final String text, final String target, final String replacement) 
	{
		// Replaces every occurrence; for example, "/a.png" becomes "/a.dat".
		final ObjectList parts = splitString(text, target);
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < parts.size; ++i) {
			sb.append(parts.get(i));
			if(i != parts.size - 1) 
			{
				sb.append(replacement);
			}
		}
		return sb.toString();
	}
	
	private static ObjectList splitString(String text, final String separator) 
	{
		final ObjectList list = new ObjectList();
		String part = null;
		// separator must not be empty: indexOf("") is 0, so the loop would never end. The result
		// has one more element than there are matches, so a trailing separator gives an empty last
		// element.
		while(text.indexOf(separator) != -1) 
		{
			part = text.substring(0, text.indexOf(separator));
			text = text.substring(text.indexOf(separator) + separator.length());
			list.add(part);
		}
		list.add(text);
		return list;
	}
	
	// The stored image data lacks the PNG header, which is prepended here
	private static Image loadImage(final String path) {
		byte[] data = null;
		int bodyLength = 0;
		try 
		{
			final DataInputStream dataInputStream;
			// The file starts with a 4-byte body length, and the body is copied after the header.
			// On failure the error is logged and createImage then throws on the null or partly
			// filled array, so callers must catch.
			data = new byte[(bodyLength = (dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path))).readInt()) + GameConstants.pngHeader.length];
			for(int i = 0; i < GameConstants.pngHeader.length; ++i) 
			{
				data[i] = GameConstants.pngHeader[i];
			}
			for(int j = 0; j < bodyLength; ++j) 
			{
				data[j + GameConstants.pngHeader.length] = dataInputStream.readByte();
			}
			dataInputStream.close();
		}
		catch(Exception ex) 
		{
			logError(String.valueOf(ex.toString()) + "图片加载错误" + path);
		}
		return Image.createImage(data, 0, data.length);
	}
	
	private static Image getResourceImage(final int resourceId) 
	{
		// resourceCache shares its index with ResourcePaths.resourcePaths. A failed load leaves the slot
		// null and returns null.
		if(GameCanvas.resourceCache[resourceId] == null) 
		{
			try 
			{
				GameCanvas.resourceCache[resourceId] = loadImage(replaceSubstring(ResourcePaths.resourcePaths[resourceId], ".png", ".dat"));
			}
			catch(Exception ex) 
			{
				logError("!!! " + ResourcePaths.resourcePaths[resourceId]);
			}
		}
		return (Image)GameCanvas.resourceCache[resourceId];
	}
	
	private static void releaseImage(final Image image) 
	{
		if(image != null) 
		{
			// Clears only the first slot that holds image.
			for(int i = 0; i < GameCanvas.resourceCache.length; ++i) 
			{
				if(image.equals(GameCanvas.resourceCache[i])) 
				{
					GameCanvas.resourceCache[i] = null;
					break;
				}
			}
		}
	}
	
	private static void releaseResourceImage(final int resourceId) 
	{
		GameCanvas.resourceCache[resourceId] = null;
	}
	
	private static void resetSprites() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		// Keeps the Actor objects and clears their state. activeSprites must hold actorLimit
		// actors, as allocSprites makes them. slot goes back to -1, the value a new actor gets.
		for(int i = 0; i < GameCanvas.actorLimit; ++i) 
		{
			GameCanvas.activeSprites[i].clearForReuse();
			GameCanvas.activeSprites[i].frames = null;
			GameCanvas.activeSprites[i].slotId = -1;
		}
	}
	
	private static void clearSpriteLists() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		GameCanvas.pooledSprites = null;
		GameCanvas.activeSprites = null;
	}
	
	private static void allocSprites() 
	{
		GameCanvas.activeCount = (GameCanvas.pooledCount = 0);
		GameCanvas.activeSprites = new Actor[GameCanvas.actorLimit];
		// pooledSprites starts with every entry null; only activeSprites is filled.
		GameCanvas.pooledSprites = new Actor[GameCanvas.actorLimit];
		for(int i = 0; i < GameCanvas.actorLimit; ++i) 
		{
			GameCanvas.activeSprites[i] = new Actor();
			GameCanvas.activeSprites[i].slotId = -1;
		}
	}
	
	private static Actor createSprite(final int typeId, final int startAction, final boolean unusedFlag) 
	{
		// Loads the animation and its frame images, from the .dat files, before the actor is
		// built.
		getAnimation(typeId);
		loadAnimImages(typeId, false);
		final Actor actor;
		(actor = new Actor()).init(0, typeId, startAction);
		actor.loadStats();
		GameCanvas.actorList.add(actor);
		return actor;
	}

    public static boolean useSimpleSort;
    public static Player[] midiPlayers;
    public static long lastPlayTime;
    public static int prevKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int doubleTapKeys;
    public static int lastTapKeys;
    public static int tapFrames;

    public static Actor findActor(final int slotId) {
        // Every slot must be non-null. Returns null when no actor has the given slotId.
        for (int i = 0; i < GameCanvas.activeSprites.length; ++i) {
            if (slotId == GameCanvas.activeSprites[i].slotId) {
                return GameCanvas.activeSprites[i];
            }
        }
        return null;
    }

    static void logError(final String message) {
        System.out.println(message);
    }

    public static void print(final String text) {
        System.out.println(text);
    }

    public static void printNumber(final int value) {
        System.out.println(value);
    }

    private static DataInputStream openResource(final String path) {
        // The path is resolved against String's class, so it needs a leading '/' to reach the jar
        // root.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Opens a packed resource and positions the stream at the data of entry {@code entry}.
     * Each 6-byte table entry holds a 4-byte end offset and a 2-byte index of the
     * entry whose data it shares (-1: its own data).
     */
    private static DataInputStream openEntry(final String path, int entry) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // The entry count is left in animHeaderLength, and the table is left in entryTable, for
        // entryLength and for sizing midiPlayers.
        GameCanvas.animHeaderLength = dataInputStream.readUnsignedShort();
        GameCanvas.entryTable = new byte[GameCanvas.animHeaderLength * 6];
        dataInputStream.readFully(GameCanvas.entryTable, 0, GameCanvas.animHeaderLength * 6);
        int offset;
        int sharedEntry;
        // The last two bytes of the entry are read as a signed short, so 0xFFFF gives -1 and marks
        // an entry that has its own data.
        if ((sharedEntry = (short) readBigEndian(GameCanvas.entryTable, entry * 6 + 4, 2)) == -1) {
            if (entry > 0) {
                // The data starts where the previous entry ends. Offsets count from the end of the
                // table, which the stream has already passed.
                offset = readBigEndian(GameCanvas.entryTable, (entry - 1) * 6, 4);
            }
            else {
                offset = 0;
            }
            // Walks back past earlier entries whose end offset is -1 until a real end offset is
            // found.
            for (entry = entry - 1; offset == -1; offset = readBigEndian(GameCanvas.entryTable, entry * 6, 4), --entry) {}
        }
        else {
            // A shared entry starts where the entry before the one it points to ends.
            if (sharedEntry > 0) {
                offset = readBigEndian(GameCanvas.entryTable, (sharedEntry - 1) * 6, 4);
            }
            else {
                offset = 0;
            }
            for (entry = sharedEntry - 1; offset == -1; offset = readBigEndian(GameCanvas.entryTable, entry * 6, 4), --entry) {}
        }
        dataInputStream.skipBytes(offset);
        return dataInputStream;
    }

    private static int entryLength(final int entry) {
        int start = 0;
        if (entry > 0) {
            start = readBigEndian(GameCanvas.entryTable, (entry - 1) * 6, 4);
        }
        // Uses the table left in entryTable by the last openEntry call. For example, end(2)=500
        // and end(1)=320 give 180 bytes. Entry 0 starts at 0.
        return readBigEndian(GameCanvas.entryTable, entry * 6, 4) - start;
    }

    /**
     * Reads length bytes high byte first. For example, 0x01 0x02 gives 258. Four bytes can give a
     * negative value.
     */
    private static int readBigEndian(final byte[] data, final int offset, final int length) {
        int value = 0;
        for (int i = 0; i < length; ++i) {
            value = (value << 8 | (data[offset + i] & 0xFF));
        }
        return value;
    }

    public static short readShort(final byte[] data, final int offset) {
        // Signed, so for example 0xFF 0xFE gives -2.
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    public static byte readByte(final byte[] data, final int offset) {
        return data[offset];
    }

    private static byte[] copyBytes(final byte[] source, final int offset, final byte[] target) {
        // Copies target.length bytes from source, starting at offset.
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    private static void loadPlayer(final int track) {
        // Players are created and realized once per track, and later calls reuse them.
        if (GameCanvas.midiPlayers[track] == null) {
            DataInputStream stream = null;
            try {
                stream = openEntry(ResourcePaths.resourcePaths[37], track);
                final byte[] data = new byte[entryLength(track)];
                stream.readFully(data);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                GameCanvas.midiPlayers[track] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                GameCanvas.midiPlayers[track].realize();
                byteArrayInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                        // Drops the offset table once the track bytes are read.
                        GameCanvas.entryTable = null;
                        System.gc();
                    }
                    catch (IOException ex2) {}
                }
            }
            // Set even when loading failed.
            GameCanvas.lastPlayTime = System.currentTimeMillis();
        }
    }

    static void playMidi(final int track, final int loops) {
        if (track < 0) {
            return;
        }
        // The requested track and loop count are recorded even when nothing is played because
        // sound is off. When it plays, they are recorded after the current track is stopped.
        if (!GameCanvas.musicOn || backgrounded) {
            GameCanvas.currentLoops = loops;
            GameCanvas.currentTrack = track;
            return;
        }
        if (GameCanvas.midiPlayers == null) {
            try {
                openEntry(ResourcePaths.resourcePaths[37], 0).close();
                // Entry 0 is opened only to read the entry count, which sizes the player cache.
                GameCanvas.midiPlayers = new Player[GameCanvas.animHeaderLength];
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loadPlayer(track);
        // In the STARTED state, or when no player exists, the current track is stopped first.
        if (GameCanvas.midiPlayers[track] == null || GameCanvas.midiPlayers[track].getState() == Player.STARTED) {
            stopCurrent();
        }
        try {
            // Keeps at least 100 ms between player changes.
            if (System.currentTimeMillis() - GameCanvas.lastPlayTime < 100L) {
                Thread.sleep(100L);
            }
            GameCanvas.currentLoops = loops;
            GameCanvas.currentTrack = track;
            // loops is the MMAPI loop count, where -1 means loop forever.
            GameCanvas.midiPlayers[track].setLoopCount(loops);
            GameCanvas.midiPlayers[track].start();
        }
        catch (Exception ex2) {
            logError("pSd");
        }
    }

    private static void stopMidi(final int track, final boolean release) {
        if (track >= 0 && GameCanvas.midiPlayers != null && GameCanvas.midiPlayers[track] != null) {
            try {
                GameCanvas.midiPlayers[track].stop();
                if (release) {
                    // Closing frees the player. The current track and loop count are then reset to
                    // -1.
                    GameCanvas.midiPlayers[track].close();
                    GameCanvas.midiPlayers[track] = null;
                    GameCanvas.currentLoops = (GameCanvas.currentTrack = -1);
                    System.gc();
                }
                GameCanvas.lastPlayTime = System.currentTimeMillis();
            }
            catch (Exception ex) {
                logError("sSd");
            }
        }
    }

    static void stopCurrent() {
        stopMidi(GameCanvas.currentTrack, false);
    }

    private static void closeAllPlayers() {
        if (GameCanvas.midiPlayers == null) {
            return;
        }
        for (int i = 0; i < GameCanvas.midiPlayers.length; ++i) {
            stopMidi(i, true);
        }
    }

    public static void resetKeys() {
        // Keys held at reset are reported as released. keyQueue must have at least 32
        // entries.
        releasedKeys |= pressedKeys;
        lastTapKeys = 0;
        doubleTapKeys = 0;
        pressedKeys = 0;
        prevKeys = 0;
        GameCanvas.tapFrames = 0;
        keyState = 0;
        for (int i = 0; i < 32; ++i) {
            GameCanvas.keyQueue[i] = 0;
        }
    }

    private static int readKeys() {
        return keyState;
    }

    private static void updateKeys() {
        final int keys = readKeys();
        // Edge detection: pressedKeys holds bits that went down since the last frame, and
        // releasedKeys holds bits that went up.
        pressedKeys = (~prevKeys & keys);
        releasedKeys = (prevKeys & ~keys);
        prevKeys = keys;
        ++GameCanvas.tapFrames;
        if (pressedKeys != 0) {
            // The same key set pressed again within fewer than 4 frames counts as a double tap.
            // lastTapKeys is cleared so a third quick press starts a new pair.
            if (lastTapKeys != 0 && GameCanvas.tapFrames < 4 && lastTapKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                lastTapKeys = 0;
                return;
            }
            GameCanvas.tapFrames = 0;
            doubleTapKeys = 0;
            lastTapKeys = pressedKeys;
        }
        else if (doubleTapKeys != 0) {
            // A double tap is reported for one frame only.
            doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(final int keys) {
        return (prevKeys & keys) != 0;
    }

    public static boolean isPressed(final int keys) {
        return (pressedKeys & keys) != 0x0;
    }

    /**
     * Key events only set or clear bits in keyState. updateKeys samples keyState once per frame.
     */
    public final void keyPressed(final int keyCode) {
        pressKey(this.mapKey(keyCode));
    }

    public final void keyReleased(final int keyCode) {
        releaseKey(this.mapKey(keyCode));
    }

    private static void pressKey(final int bits) {
        keyState |= bits;
    }

    private static void releaseKey(final int bits) {
        keyState &= ~bits;
    }

    private int mapKey(int keyCode) {
        switch (keyCode) {
            // Digit keys 0 to 9, '*' (42) and '#' (35) each map to their own bit.
            case Canvas.KEY_NUM0: {
                return 65536;
            }
            case Canvas.KEY_NUM1: {
                return 4096;
            }
            case Canvas.KEY_NUM2: {
                return 256;
            }
            case Canvas.KEY_NUM3: {
                return 8192;
            }
            case Canvas.KEY_NUM4: {
                return 512;
            }
            case Canvas.KEY_NUM5: {
                return 128;
            }
            case Canvas.KEY_NUM6: {
                return 1024;
            }
            case Canvas.KEY_NUM7: {
                return 16384;
            }
            case Canvas.KEY_NUM8: {
                return 2048;
            }
            case Canvas.KEY_NUM9: {
                return 32768;
            }
            case Canvas.KEY_STAR: {
                return 524288;
            }
            case Canvas.KEY_POUND: {
                return 1048576;
            }
            default: {
                try {
                    // getGameAction may throw for a code it doesn't recognise. In that case the
                    // raw codes below are tried.
                    switch (this.getGameAction(keyCode)) {
                        case Canvas.UP: {
                            return 4;
                        }
                        case Canvas.DOWN: {
                            return 8;
                        }
                        case Canvas.LEFT: {
                            return 1;
                        }
                        case Canvas.RIGHT: {
                            return 2;
                        }
                    }
                }
                catch (Exception ex) {}
                // Raw codes are matched by absolute value, so a code and its negative map alike.
                // Unmapped keys give 0 and have no effect.
                switch (Math.abs(keyCode)) {
                    case 5:
                    case 20: {
                        return 16;
                    }
                    case 6:
                    case 21: {
                        return 32;
                    }
                    case 7:
                    case 22: {
                        return 64;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    public static void drawAnchored(Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor, final boolean toBackImage, final int originX, final int originY) {
        final int packed;
        // anchorOffset packs the anchor point as x << 16 | y.
        final int anchorX = (packed = anchorOffset(anchor, transform, width, height)) >> 16 & 0xFFFF;
        final int anchorY = (short) (packed & 0xFFFF);
        x -= anchorX;
        y -= anchorY;
        if (toBackImage) {
            graphics = GameCanvas.menuGraphics;
            // The position is made relative to backImage, so that (originX, originY) lands at its
            // bottom centre. For example, with a 100x80 backImage and originX = originY = 0, this adds
            // 50 to x and 80 to y.
            x = x - originX + backImage.getWidth() / 2;
            y = y - originY + backImage.getHeight();
        }
        // Drawn at TOP | LEFT, because the anchor has already been applied to the position.
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a uniform-grid sprite sheet by auto-computing the per-frame source
     * region from the image width.
     */
    private static void drawGridFrame(Graphics g, int frame, Image img, int dx, int dy,
                              int flip, int anchor, int frameW, int frameH) {
        if (frame == -1) return;
        // Frames run row by row. For example, a 66-wide sheet of 22-wide frames has 3 columns, and
        // frame 4 is taken from (22, frameH).
        int cols = img.getWidth() / frameW;
        drawAnchored(g, img, (frame % cols) * frameW, (frame / cols) * frameH,
                     frameW, frameH, flip, dx, dy, anchor, false, dx, dy);
    }

    /**
     * Draw text from a single-row glyph strip: {@code text} is left padded with
     * '0's to {@code textLen} characters, placed at (dx, dy) by the anchor bits in
     * {@code anchor}, and each character advances fontW + {@code letterSpacing} px.
     * {@code map} lists the characters in strip order; glyph height = fontH.
     */
    private static void drawGlyphText(Graphics g, Image src, String text, String map,
                              int dx, int dy, int fontW, int fontH,
                              int anchor, int letterSpacing, int textLen) {
        StringBuffer sb = new StringBuffer();
        sb.append(text);
        // Text longer than textLen is not cut.
        for (int i = sb.length(); i < textLen; i++) sb.insert(0, "0");
        String full = sb.toString();
        int count = full.length();
        // The block width adds the spacing once, not once per gap.
        int offset = anchorOffset(anchor, 0, count * fontW + letterSpacing, fontH);
        int ax = dx - ((offset & 0xFFFF0000) >> 16);
        int ay = dy - (offset & 0xFFFF);
        for (int i = 0; i < count; i++) {
            int idx = map.indexOf(full.charAt(i));
            // A character missing from the map leaves a blank cell but still advances.
            if (idx != -1) {
                drawAnchored(g, src, idx * fontW, 0, fontW, fontH, 0, ax, ay, 0, false, 0, 0);
            }
            ax += fontW + letterSpacing;
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Always fills a fixed 240x320 area, whatever the canvas size.
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Offset of the anchor point inside a width x height region (sides swapped when
     * transform bit 4 is set), packed as x << 16 | y.
     */
    private static int anchorOffset(final int anchor, final int transform, int width, int height) {
        int x = 0;
        int y = 0;
        if ((transform & 0x4) != 0x0) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // BASELINE has no meaning for an image region.
        if ((anchor & Graphics.BASELINE) != 0x0) {
            throw new IllegalArgumentException();
        }
        // HCENTER (1) takes half the width, and RIGHT (8) takes all of it. For example, HCENTER |
        // BOTTOM on 22x21 gives x 11 and y 21.
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x = width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x = width;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y = height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y = height;
        }
        return x << 16 | y;
    }

    private static String[] wrapText(String text, final Font font, final int maxWidth, final char terminator) {
        final Vector vector = new Vector();
        try {
            // Appending the terminator makes the last line flush on its final character.
            text = text + terminator;
            int breakAt = 0;
            int lineStart = 0;
            for (int i = 0; i < text.length(); ++i) {
                final char ch = text.charAt(i);
                final boolean isEnd = ch == terminator;
                // a break is allowed at a space or comma, at the terminator and at any wide character
                if ((ch == ' ' || ch == ',') && isNarrow(ch) || isEnd || !isNarrow(ch)) {
                    breakAt = i;
                }
                final boolean tooWide = font.stringWidth(text.substring(lineStart, i + 1)) > maxWidth;
                // A line that overflows ends just before character i, and that character starts
                // the next line. A line ended by the terminator drops the terminator itself.
                if (tooWide || isEnd) {
                    if (tooWide) {
                        breakAt = i;
                    }
                    vector.addElement(text.substring(lineStart, breakAt));
                    if (isEnd) {
                        // A terminator inside the text forces a line break. For example, "ab" with
                        // '\n' yields one line "ab", and empty text yields one empty line.
                        lineStart = breakAt + 1;
                    }
                    else {
                        lineStart = breakAt;
                    }
                }
            }
        }
        catch (Exception ex) {
            // If an exception is thrown, the lines collected so far are still returned.
            logError("subS");
        }
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    private static boolean isNarrow(final char c) {
        return (short)c < 255;
    }

    /** Draws frame 0 of the 22x21 icon sheet with its bottom-left corner at (dx, dy). */
    private static void drawIconLeft(Graphics g, int dx, int dy) {
        Image sheet = getResourceImage(83);
        drawGridFrame(g, 0, sheet, dx, dy - 21, 0, Graphics.TOP | Graphics.LEFT, 22, 21);
    }

    /** Draws frame 1 of the 22x21 icon sheet with its bottom-right corner at (dx, dy). */
    private static void drawIconRight(Graphics g, int dx, int dy) {
        Image sheet = getResourceImage(83);
        drawGridFrame(g, 1, sheet, dx - 22, dy - 21, 0, Graphics.TOP | Graphics.LEFT, 22, 21);
    }

    private void sortActors(final Actor[] actors, final int size) {
        if (size > 1) {
            final Actor[] leftHalf = new Actor[size >> 1];
            final Actor[] rightHalf = new Actor[size - (size >> 1)];
            for (int i = 0; i < size >> 1; ++i) {
                leftHalf[i] = actors[i];
            }
            for (int j = size >> 1; j < size; ++j) {
                rightHalf[j - (size >> 1)] = actors[j];
            }
            sortActors(leftHalf, size >> 1);
            sortActors(rightHalf, size - (size >> 1));
            if (GameCanvas.useSimpleSort) {
                for (int k = 0; k < size; ++k) {
                    for (int l = k + 1; l < size; ++l) {
                        final int packedK;
                        // packCell's low 16 bits are used as y, with sortBox[3] as height, and its
                        // high 16 bits as x, with sortBox[2] as width.
                        final short kTop = (short)((packedK = packCell(actors[k].offsetX, actors[k].offsetY * actors[k].sortYFactor)) & 0xFFFF);
                        final short kLeft = (short)(packedK >> 16 & 0xFFFF);
                        final int kRight = kLeft + actors[k].sortBox[2];
                        final int kBottom = kTop + actors[k].sortBox[3];
                        final int packedL;
                        final short lTop = (short)((packedL = packCell(actors[l].offsetX, actors[l].offsetY * actors[l].sortYFactor)) & 0xFFFF);
                        final short lLeft = (short)(packedL >> 16 & 0xFFFF);
                        final int lRight = lLeft + actors[l].sortBox[2];
                        final int lBottom = lTop + actors[l].sortBox[3];
                        // Swaps when actor k lies wholly below or to the right of actor l but
                        // still reaches past l's top and left edges. Each pair is tested once in
                        // index order, with no repeat pass.
                        if (kBottom > lTop && kRight > lLeft && (kTop >= lBottom || kLeft >= lRight)) {
                            final Actor actor = actors[l];
                            actors[l] = actors[k];
                            actors[k] = actor;
                        }
                    }
                }
            }
            else {
                // Otherwise this is a merge sort, ascending by offsetY * sortYFactor.
                mergeActors(actors, leftHalf, rightHalf, size >> 1, size - (size >> 1));
            }
        }
    }

    private void mergeActors(final Actor[] actors, final Actor[] leftHalf, final Actor[] rightHalf, final int leftCount, final int rightCount) {
        int leftIndex = 0;
        int rightIndex = 0;
        for (int i = 0; i < leftCount + rightCount; ++i) {
            // Ties take the left half first, which keeps equal actors in their original order.
            if (leftIndex < leftCount && rightIndex < rightCount && isSmallerOrEqual(leftHalf[leftIndex], rightHalf[rightIndex])) {
                actors[i] = leftHalf[leftIndex++];
            }
            else if (leftIndex < leftCount && rightIndex < rightCount && !isSmallerOrEqual(leftHalf[leftIndex], rightHalf[rightIndex])) {
                actors[i] = rightHalf[rightIndex++];
            }
            else if (leftIndex >= leftCount) {
                actors[i] = rightHalf[rightIndex++];
            }
            else if (rightIndex >= rightCount) {
                actors[i] = leftHalf[leftIndex++];
            }
        }
    }

    private static int[] readPixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Image createImage(final int[] pixels, final int width, final int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static Image invertImage(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = readPixels(image);
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // opaque white becomes fully transparent before inverting
                if (pixels[i * width + j] == -1) {
                    pixels[i * width + j] = 16777215;
                }
                // For example, 0xFF102030 becomes 0xFFEFDFCF, and opaque white ends up as
                // 0x00000000.
                final int pixel = pixels[i * width + j];
                // keep the alpha, invert each colour channel
                pixels[i * width + j] = (pixel & 0xFF000000) >> 24 << 24
                        | 255 - ((pixel & 0xFF0000) >> 16) << 16 | 255 - ((pixel & 0xFF00) >> 8) << 8 | 255 - (pixel & 0xFF);
            }
        }
        return createImage(pixels, width, height);
    }

    private static boolean isSmallerOrEqual(final Actor actor, final Actor other) {
        boolean result = false;
        if (actor.offsetY * actor.sortYFactor <= other.offsetY * other.sortYFactor) {
            result = true;
        }
        return result;
    }

    public static int nextInRange(final int min, final int max) {
        // >>> 1 makes the value non-negative. The result lies in [min, max], both ends included. For
        // example, (3, 5) gives 3, 4 or 5.
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    private static void saveProgress() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("DiabloAlliance_SMS", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The record is always 7 ints, which is 28 bytes, in keyHistory order.
            for (int i = 0; i < 7; ++i) {
                dataOutputStream.writeInt(GameCanvas.keyHistory[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store's first added record gets ID 1, so later saves overwrite it.
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void loadProgress() {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore openRecordStore;
            // A missing store throws, because it is opened without create. In that case keyHistory
            // stays as it was.
            if ((openRecordStore = RecordStore.openRecordStore("DiabloAlliance_SMS", false)).getNumRecords() > 0) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(openRecordStore.getRecord(1));
                dataInputStream = new DataInputStream((InputStream)byteArrayInputStream);
                for (int i = 0; i < 7; ++i) {
                    // A short record stops at EOF and keeps the ints already read.
                    GameCanvas.keyHistory[i] = dataInputStream.readInt();
                }
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            logError("无短信存档");
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex2) {
                    logError("无短信存档");
                }
            }
        }
    }

    /** The game's own save, apart from the purchase store: record 1 holds writeProgress(). */
    private static final String SAVE_STORE = "GameSave";

    /** Writes the progress into record 1 of the save store, overwriting the previous save. */
    static void saveGame() {
        try {
            final byte[] data = writeProgress();
            final RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            logError("存档失败");
        }
    }

    /** Reads record 1 of the save store back, then the bought doublers from the purchase flags. */
    static void loadGame() {
        try {
            final RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            readProgress(store.getRecord(1));
            store.closeRecordStore();
        }
        catch (Exception ex) {
            logError("读档失败");
        }
        hasBoughtSecond = keyHistory[2] == 1;
        hasBoughtThird = keyHistory[3] == 1;
    }

    /** True when the save store exists and holds a record; opened without create. */
    static boolean hasSaveRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            final boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /** Erases the save, puts the progress back to its start values and opens the story intro. */
    private void requestNewGame() {
        try {
            RecordStore.deleteRecordStore(SAVE_STORE);
        }
        catch (Exception ex) {
            logError("无存档");
        }
        readProgress(defaultProgress);
        enterState((byte) 23, 7, null);
    }

    /** No transition passes flag 8, so there is no state to keep. */
    private void saveState() {
    }

    private static byte[] writeProgress() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stage);
            out.writeInt(furthestStage);
            out.writeInt(gold);
            out.writeInt(playerLevel);
            out.writeInt(playerExperience);
            out.writeByte(storyStep);
            out.write(skillLevels);
            out.write(soldierLevels);
            out.writeInt(equippedLevels[0]);
            out.writeInt(equippedLevels[1]);
            out.writeInt(equippedLevels[2]);
            final boolean[][] flags = progressFlags();
            for (int i = 0; i < flags.length; ++i) {
                for (int j = 0; j < flags[i].length; ++j) {
                    out.writeBoolean(flags[i][j]);
                }
            }
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }

    private static void readProgress(final byte[] data) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            stage = in.readInt();
            furthestStage = in.readInt();
            gold = in.readInt();
            playerLevel = in.readInt();
            playerExperience = in.readInt();
            storyStep = in.readByte();
            in.readFully(skillLevels);
            in.readFully(soldierLevels);
            equippedLevels[0] = in.readInt();
            equippedLevels[1] = in.readInt();
            equippedLevels[2] = in.readInt();
            final boolean[][] flags = progressFlags();
            for (int i = 0; i < flags.length; ++i) {
                for (int j = 0; j < flags[i].length; ++j) {
                    flags[i][j] = in.readBoolean();
                }
            }
            in.close();
        }
        catch (IOException ex) {
            logError("存档损坏");
        }
    }

    /** Every flag array a save carries, in record order. */
    private static boolean[][] progressFlags() {
        return new boolean[][] { firstClearPending, storyPlayed, soldierUnlocked, swordOwned, shieldOwned, ringOwned, swordEquipped,
                shieldEquipped, ringEquipped, swordRevealed, shieldRevealed, ringRevealed, unlockAnnounced, tutorialsSeen };
    }

    private void applyPurchase(final boolean b, final int n) {
        // b is false: only these cases react, and nothing is saved.
        if (!b) {
            switch (n) {
                case 1: {
                    GameCanvas.keyHistory[1] = 0;
                    GameCanvas.storyStep = 3;
                    return;
                }
                case 7: {
                    this.bossSpawned = false;
                    GameCanvas.isRegistered = false;
                    this.bannerShown = true;
                    enterState((byte)15, 4, null);
                    return;
                }
                case 4: {
                    resetKeys();
                    return;
                }
            }
        }
        else if (b) {
            switch (n) {
                case 7: {
                    resetKeys();
                    this.bossSpawned = false;
                    GameCanvas.isRegistered = false;
                    this.bannerShown = false;
                    GameCanvas.player.state = 0;
                    playerLevel += 3;
                    refreshPlayerStats();
                    break;
                }
                case 1: {
                    this.bossSpawned = false;
                    GameCanvas.keyHistory[1] = 1;
                    gold += 1500;
                    GameCanvas.storyStep = 5;
                    break;
                }
                case 2: {
                    GameCanvas.keyHistory[2] = 1;
                    GameCanvas.hasBoughtSecond = true;
                    break;
                }
                case 3: {
                    GameCanvas.keyHistory[3] = 1;
                    GameCanvas.hasBoughtThird = true;
                    break;
                }
                case 5: {
                    playerLevel += 3;
                    refreshPlayerStats();
                    break;
                }
                case 4: {
                    gold += 6000;
                    break;
                }
                case 6: {
                    GameCanvas.keyHistory[6] = 1;
                    // Resets all three equipped slots to item 0, and marks item 0 as owned in each
                    // list.
                    GameCanvas.equippedLevels[0] = (GameCanvas.equippedLevels[1] = (GameCanvas.equippedLevels[2] = 0));
                    GameCanvas.swordOwned[0] = (GameCanvas.shieldOwned[0] = (GameCanvas.ringOwned[0] = true));
                    selectSingle(GameCanvas.swordEquipped, 0);
                    selectSingle(GameCanvas.shieldEquipped, 0);
                    selectSingle(GameCanvas.ringEquipped, 0);
                    break;
                }
            }
            // Every successful case is persisted before returning.
            saveProgress();
            saveGame();
            formatTwoDigits(n);
        }
    }
}
