package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas: main menu input, player stat setup, experience gain,
// floating text, and the shop and purchase handlers.
public final class GameCanvas extends Canvas implements Runnable, GameEvents, Renderable {

	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font menuFont;
	public static final int SCREEN_WIDTH;
	public static boolean hasSaveFile;
	public static boolean soundEnabled;
	public static Actor player;
	public static Main midlet;
	public boolean hidden;
	public boolean quitRequested;
	public static int cameraX;
	public static int cameraY;
	public static boolean keyLocked;
	public static boolean paused;
	public static int stage;
	public static int savedStage;
	public static boolean hasBoughtThird;
	public static boolean hasBoughtSecond;
	public static EventQueue messageQueue;
	public static int spawnX;
	public static int spawnY;
	public static int gold;
	public static boolean[] keyStates;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static GlyphRenderer glyphRenderer;
	public static byte[][] tileMap;
	public static boolean[] visitedFlags;
	public static int frameCounter;
	public static boolean battleActive;
	public static int tickCount;
	public static Actor focusActor;
	public static int shakeX;
	public static int shakeY;
	public int inputMode;
	public byte menuIndex;
	public boolean confirmingNewGame;
	public static int level;
	public static int experience;
	public static EventQueue enemyQueue;
	public static EventQueue panelQueue;
	public static EventQueue battleQueue;
	public static byte messageType;
	public static boolean gameOverShown;
	public static boolean buttonsLocked;
	public static boolean cutsceneActive;
	public static boolean upgradeConfirm;
	public int[] arrowOffsets;
	public final int[][] menuLayout;
	public static int shopIndex;
	public byte gameIndex;
	public boolean downloadConfirm;
	public byte arrowFrame;
	public byte arrowDirection;
	public static int[] equipment;
	public static boolean loaded;
	public boolean hasBoughtFirst;
	public static byte[] upgradeLevels;
	public static byte upgradeSlot;
	public static int[] scores;
	public static int[] cooldowns;
	public static int currentWave;
	public static int currentRound;
	public static boolean[] bossDefeated;
	public static boolean refreshNeeded;
	public static boolean rechargePrompt;
	public static String[] promptLines;
	public static byte pageCount;
	public static byte currentPage;
	public static byte state;
	public static byte previousState;
	public boolean fadingIn;
	public static boolean transitionActive;
	public static boolean promptVisible;
	public static boolean dialogOpen;
	public static boolean overlayVisible;
	public static boolean blackout;
	public static boolean firstRun;
	public static boolean showAlert;
	public static int mapWidth;
	public static short[] levelIds;
	public static boolean sceneActive;
	public static Animation[] animations;
	public static Actor[] actors;
	public static int pooledCount;
	public static int activeCount;
	public static boolean inBattle;
	public static int lastMenu;
	public static int menuOffset;
	public static int[] purchases;

	private void handleMainInput() {
		if (isKeyDown(513)) {
			// While the new-game confirmation is up, up and down are ignored. Otherwise the
			// selection wraps from the top to the last entry.
			if (!confirmingNewGame && --menuIndex < 0) {
				menuIndex = (byte) (GameStrings.menuItems.length - 1);
				return;
			}
		} else if (isKeyDown(1026)) {
			if (!confirmingNewGame) {
				menuIndex = (byte) ((menuIndex + 1) % 
							GameStrings.menuItems.length);
				return;
			}
		} else {
			if (isKeyDown(176)) {
				// A fire press while confirming starts the new game without looking at menuIndex.
				if (confirmingNewGame) {
					confirmingNewGame = false;
					requestNewGame();
					return;
				}
				switch (menuIndex) {
					case 0 :
						// Starting over with an existing save first asks for confirmation. Without
						// a save, it goes straight to state 23.
						if (hasSaveRecord()) {
							promptLines = wrapText("\u9009\u62e9\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u5df2\u6709\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
									menuFont, 230, '~');
							confirmingNewGame = true;
							return;
						}
						enterState((byte) 23, 7, null);
						return;
					case 1 :
						if (hasSaveRecord()) {
							// Continuing restores the saved stage before entering state 13.
							stage = savedStage;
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
			if (isKeyDown(64)) {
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
		player.attack = StatTables.levelStats[0][10] + StatTables.weaponStats[equipment[0]][0] + (level - 1)
				* StatTables.levelStats[1][10];
		player.maxHp = StatTables.levelStats[0][0] + StatTables.armorStats[equipment[1]][0]
				+ (level - 1) * StatTables.levelStats[1][0];
		player.maxRage = StatTables.levelStats[0][1] + StatTables.armorStats[equipment[1]][1]
				+ (level - 1) * StatTables.levelStats[1][1];
		player.energy = StatTables.levelStats[0][2] + StatTables.armorStats[equipment[1]][2]
				+ (level - 1) * StatTables.levelStats[1][2];
		player.shield = StatTables.accessoryStats[equipment[2]][0];
		player.extraRange = StatTables.levelStats[0][3];
		player.stunTime = StatTables.levelStats[0][4];
		// This is the experience needed for the next level.
		player.cooldownTimer = 10 * (level * level + level);
		player.hp = player.maxHp;
		player.mana = player.maxRage;
	}

	private static void initPlayerStats() {
		player.maxHp = StatTables.levelStats[0][0] + StatTables.armorStats[equipment[1]][0]
				+ (level - 1) * StatTables.levelStats[1][0];
		player.maxRage = StatTables.levelStats[0][1] + StatTables.armorStats[equipment[1]][1]
				+ (level - 1) * StatTables.levelStats[1][1];
		player.hp = player.maxHp;
		player.mana = player.maxRage;
		player.rage = 0;
		player.energy = StatTables.levelStats[0][2] + StatTables.armorStats[equipment[1]][2]
				+ (level - 1) * StatTables.levelStats[1][2];
		player.shield = StatTables.accessoryStats[equipment[2]][0];
		player.extraRange = StatTables.levelStats[0][3];
		player.stunTime = StatTables.levelStats[0][4];
		player.buffTimer = (StatTables.levelStats[0][5] - StatTables.accessoryStats[equipment[2]][2]);
		player.pathIndex = (StatTables.levelStats[0][6] - StatTables.accessoryStats[equipment[2]][1]);
		player.attack = StatTables.levelStats[0][10] + StatTables.weaponStats[equipment[0]][0] + (level - 1)
				* StatTables.levelStats[1][10];
		player.critChance = StatTables.levelStats[0][9] + StatTables.weaponStats[equipment[0]][2]
				+ (level - 1) * StatTables.levelStats[1][9];
		player.cooldownTimer = 10 * (level * level + level);
	}

	private static void updatePlayerStats() {
		player.attack = StatTables.levelStats[0][10] + StatTables.weaponStats[equipment[0]][0] + (level - 1)
				* StatTables.levelStats[1][10];
		player.maxHp = StatTables.levelStats[0][0] + StatTables.armorStats[equipment[1]][0]
				+ (level - 1) * StatTables.levelStats[1][0];
		player.maxRage = StatTables.levelStats[0][1] + StatTables.armorStats[equipment[1]][1]
				+ (level - 1) * StatTables.levelStats[1][1];
		player.energy = StatTables.levelStats[0][2] + StatTables.armorStats[equipment[1]][2]
				+ (level - 1) * StatTables.levelStats[1][2];
		player.shield = StatTables.accessoryStats[equipment[2]][0];
		player.extraRange = StatTables.levelStats[0][3];
		player.stunTime = StatTables.levelStats[0][4];
		player.cooldownTimer = 10 * (level * level + level);
	}

	private static void refreshPlayerStats() {
		player.attack = StatTables.levelStats[0][10] + StatTables.weaponStats[equipment[0]][0] + (level - 1)
				* StatTables.levelStats[1][10];
		player.maxHp = StatTables.levelStats[0][0] + StatTables.armorStats[equipment[1]][0]
				+ (level - 1) * StatTables.levelStats[1][0];
		player.maxRage = StatTables.levelStats[0][1] + StatTables.armorStats[equipment[1]][1]
				+ (level - 1) * StatTables.levelStats[1][1];
		player.energy = StatTables.levelStats[0][2] + StatTables.armorStats[equipment[1]][2]
				+ (level - 1) * StatTables.levelStats[1][2];
		player.shield = StatTables.accessoryStats[equipment[2]][0];
		player.extraRange = StatTables.levelStats[0][3];
		player.stunTime = StatTables.levelStats[0][4];
		player.cooldownTimer = 10 * (level * level + level);
		player.hp = player.maxHp;
		player.mana = player.maxRage;
		player.rage = player.energy;
	}

	public static void addExperience(int amount) {
		// This flag doubles every experience gain before the threshold check. For example, 15
		// becomes 30.
		if (hasBoughtSecond) {
			experience += amount * 2;
		} else {
			experience += amount;
		}
		// Level up once the experience threshold is reached.
		if (experience >= player.cooldownTimer) {
			level++;
			// Subtract the threshold before the level's stats are recomputed, because
			// updatePlayerStats overwrites cooldownTimer with the next level's threshold. Only one
			// level is gained per call, and any surplus experience carries over.
			experience -= player.cooldownTimer;
			// Unlike resetPlayerStats and refreshPlayerStats, this leaves hp, mana and rage
			// unchanged, so levelling up does not refill them.
			updatePlayerStats();
			createActor(31, 0, player.startX, player.startY);
			saveGame();
		}
	}

	private static void drawFloatText(Graphics g,
			Record r, int x, int y) {
		switch (r.defense) {
			default :
				return;
			case 0 :
				// At level 50, case 0 draws nothing.
				if (level == 50) {
					return;
				}
				drawFloatFrame(g, 1, getSpriteImage(90), x,
						y - r.attack, 0, 0, 25, 13);
				drawFloatDigits(g, getSpriteImage(91), new StringBuffer()
						.append("+").append(r.speed).toString(),
						"0123456789+", x + 30, y - r.attack, 88
								/ "0123456789+".length(), 11, 0, 0, 0);
				return;
			case 1 :
				drawFloatFrame(g, 0, getSpriteImage(90), x,
						y - r.attack, 0, 0, 25, 13);
				drawFloatDigits(g, getSpriteImage(4), new StringBuffer()
						.append("+").append(r.speed).toString(),
						"0123456789+", x + 30, y - r.attack, 88
								/ "0123456789+".length(), 11, 0, 0, 0);
				return;
		}
	}

	private static void drawFloatCount(Graphics g,
			Record r, int x, int y) {
		if (r.dead) {
			drawFloatDigits(g, getSpriteImage(72), new StringBuffer()
					.append("").append(r.speed).toString(),
					"0123456789", x + 30, y - r.attack, 100
							/ "0123456789".length(), 14, 0, 0, 0);
		} else {
			drawFloatDigits(g, getSpriteImage(70), new StringBuffer()
					.append("").append(r.speed).toString(),
					"0123456789/", x + 30, y - r.attack, 96
							/ "0123456789/".length(), 9, 0, 0, 0);
		}
	}

	private void setupLevel() {
		resetTimers();
		if (stage == 9) {
			// Reaching stage 9, 14 or 19 marks flags 6, 7 or 8 in bossDefeated.
			bossDefeated[6] = true;
		}
		if (stage == 14) {
			bossDefeated[7] = true;
		}
		if (stage == 19) {
			bossDefeated[8] = true;
		}
		resetSceneState();
		openMenu(1, -1);
		enemyQueue.reset();
		panelQueue.reset();
		allocSprites();
		loadScene(stage);
		int headerValue;
		int blockCount;
		// The header is parsed before the blocks, and the block count then drives script loading,
		// so this order is fixed.
		loadScriptData(blockCount = loadBlocks(headerValue = parseSceneHeader()));
		loadMapData(stage);
		initMap();
		// The animation table is cleared before loadAnimations so that it is rebuilt for this
		// level's ids.
		animations = null;
		loadAnimations(levelIds);
		firstRun = true;
		for (int i = 0; i < levelIds.length; i++) {
			loadAnimImages(levelIds[i], false);
		}
		pooledCount = 0;
		activeCount = 0;
		Actor actor;
		(actor = createSprite(4, 1, true)).startX = 150;
		actor.startY = 175;
		player = actor;
		initPlayerStats();
		// initPlayerStats is the only one that sets rage, buffTimer, pathIndex and critChance.
		// resetPlayerStats then writes the shared stats again and refills hp and mana.
		resetPlayerStats();
		setCamera(player, true);
		blackout = true;
		createActor(26, 0, 100, 170);
		createActor(25, 0, mapWidth - 35, 173);
		currentWave = 1;
		currentRound = 1;
		keyLocked = false;
		// Both coordinates must differ from -1 to override the default start of 150,175. savedY is
		// set first, and startY is copied from it.
		if (spawnX != -1 && spawnY != -1) {
			player.startX = spawnX;
			player.savedY = spawnY;
			player.startY = player.savedY;
		}
		blackout = true;
		loaded = false;
		keyLocked = false;
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
		}
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = 0;
		}
	}

	private static void showMessage(String text, int e) {
		Record r = new Record();
		// messageType is a single shared field, so the most recent call sets the type for every
		// queued message.
		messageType = (byte) e;
		r.name = text;
		messageQueue.push(r);
	}

	private static void showDefaultPanels() {
		releaseSpriteImage(42);
		releaseSpriteImage(43);
	}

	private static void leaveGame() {
		sceneActive = false;
		battleActive = false;
		battleQueue.reset();
		resetCamera();
		clearSceneTables();
		clearBlocks();
		clearAnimations();
		resetSprites();
		clearSpriteLists();
		actors = null;
		loaded = false;
		releaseMapData();
		unloadMap();
		stopScript();
		// Every scene reference is dropped first so that the collection can reclaim it.
		System.gc();
	}

	private void handleInput2() {
		// The checks run in priority order. Each overlay or lock consumes the input, so the state
		// switch runs only when none is active.
		if (hidden) {
			if (isKeyDown(64)) {
				hidden = false;
				openMenu(lastMenu, menuOffset);
				return;
			}
			return;
		}
		if (dialogOpen) {
			updateBanner();
			return;
		}
		if (promptVisible) {
			updateDialogInput();
			return;
		}
		if (refreshNeeded) {
			handleSaveResult();
			return;
		}
		if (overlayVisible) {
			updateOverlay();
			return;
		}
		if (fadingIn) {
			return;
		}
		if (showAlert) {
			return;
		}
		if (transitionActive) {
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
		switch (state) {
			case 1 :
				return;
			case 2 :
				if (isKeyDown(32)) {
					enterState((byte) 3, 7, null);
					inBattle = true;
					// A menu index of -1 is replaced with 0 before the menu is reopened.
					if (lastMenu == -1) {
						lastMenu = 0;
					}
					beginBattle();
					openMenu(lastMenu, menuOffset);
					return;
				}
				if (isKeyDown(64)) {
					enterState((byte) 3, 7, null);
					inBattle = false;
					return;
				}
				break;
			case 3 :
				handleMainInput();
				return;
			case 4 :
			case 5 :
				if (isKeyDown(64)) {
					enterState(previousState, 2, null);
					return;
				}
				if (isKeyDown(513)) {
					// The page index wraps in both directions within 0..pageCount-1. pageCount
					// must be non-zero, or the modulo throws.
					if (--currentPage < 0) {
						currentPage = (byte) (pageCount - 1);
					}
					refreshPage();
					return;
				}
				if (isKeyDown(1026)) {
					currentPage = (byte) ((currentPage + 1) % pageCount);
					refreshPage();
					return;
				}
				break;
			case 6 :
				handleSettingsKeys();
				return;
			case 7 :
				if (isKeyDown(32)) {
					if (hasSaveFile) {
						quitRequested = true;
						return;
					}
					quitRequested = true;
					return;
				}
				if (isKeyDown(64)) {
					enterState(previousState, 2, null);
					return;
				}
				break;
			case 8 :
				handleInput();
				return;
			case 10 :
			case 11 :
				if (isKeyDown(176)) {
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
				handlePageInput();
				return;
			case 14 :
				handleRewardKey();
				return;
			case 15 :
				handleBannerKey();
				return;
			case 16 :
				handleSelectInput();
				return;
			case 17 :
				handleBuyInput();
				return;
			case 18 :
				handleUpgradeInput2();
				return;
			case 19 :
				return;
			case 20 :
				handleUpgradeInput();
				return;
			case 21 :
				handleBack();
				return;
			case 22 :
				handleShop();
				return;
			case 23 :
				handleCancel();
				return;
			case 24 :
				runStage();
				return;
			case 50 :
				handleDownloadInput();
				return;
			default :
				break;
		}
	}

	private void handleUpgradeInput() {
		if (isKeyDown(260)) {
			if (--shopIndex < 0) {
				shopIndex = 3;
				return;
			}
		} else if (isKeyDown(2056)) {
			// Four shop entries, 0..3, wrapping in both directions.
			shopIndex = (byte) ((shopIndex + 1) % 4);
			return;
		} else if (isKeyDown(64)) {
			enterState((byte) 8, 2, null);
			return;
		} else if (isKeyDown(176)) {
			switch (shopIndex) {
				case 0 :
					// Unlike the other entries, an owned entry 0 returns silently without a
					// message.
					if (purchases[4] != 0 || hasBoughtFirst) {
						return;
					}
					// The dialog result decides whether slot 4 is recorded as purchased or not.
					// The same pattern repeats for slots 2, 3 and 5.
					if (getInstance().showDialog(4, GameStrings.paidDescriptions[4],
							20)) {
						getInstance().setPurchased(
								true, 4);
					} else {
						getInstance().setPurchased(
								false, 4);
					}
					return;
				case 1 :
					if (purchases[2] != 0 || hasBoughtSecond) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getInstance().showDialog(2, GameStrings.paidDescriptions[2],
							20)) {
						getInstance().setPurchased(
								true, 2);
					} else {
						getInstance().setPurchased(
								false, 2);
					}
					return;
				case 2 :
					if (purchases[3] != 0 || hasBoughtThird) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getInstance().showDialog(3, GameStrings.paidDescriptions[3],
							20)) {
						getInstance().setPurchased(
								true, 3);
					} else {
						getInstance().setPurchased(
								false, 3);
					}
					return;
				case 3 :
					if (purchases[5] != 0) {
						showMessage("\u8be5\u529f\u80fd\u5df2\u5f00\u542f,\u65e0\u9700\u91cd\u590d\u8d2d\u4e70",
								0);
						return;
					}
					if (getInstance().showDialog(5, GameStrings.paidDescriptions[5],
							20)) {
						getInstance().setPurchased(
								true, 5);
					} else {
						getInstance().setPurchased(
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
		if (isKeyDown(513)) {
			// The arrow offsets rotate on every up or down press, even while the confirmation is
			// showing.
			rotateArray(arrowOffsets, 0);
			if (!downloadConfirm) {
				// The index wraps from the first title to the last. For example, with 5 titles, 0
				// goes to 4.
				if (--gameIndex < 0) {
					gameIndex = (byte) (GameStrings.gameTitles.length - 1);
				}
				arrowFrame = 0;
				arrowDirection = 0;
				return;
			}
			return;
		}
		if (isKeyDown(1026)) {
			rotateArray(arrowOffsets, 1);
			if (!downloadConfirm) {
				gameIndex = (byte) ((gameIndex + 1) % 
							GameStrings.gameTitles.length);
				arrowFrame = 0;
				arrowDirection = 1;
				return;
			}
			return;
		}
		if (isKeyDown(176)) {
			if (downloadConfirm) {
				try {
					// platformRequest returns true when the MIDlet must exit before the request
					// can be served, so the app exits only in that case.
					if (((MIDlet) midlet).platformRequest(GameStrings.gameUrls[gameIndex])) {
						markDownloaded(lastMenu, true);
						midlet.exitApp();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				// The confirmation is cleared even when the request throws or returns false.
				downloadConfirm = false;
				return;
			}
			promptLines = wrapText("\u662f\u5426\u9000\u51fa\u6e38\u620f\u8fdb\u5165\u5230\u4e0b\u8f7d\u9875\u9762\uff1f",
					menuFont, 230, '~');
			downloadConfirm = true;
			return;
		}
		if (isKeyDown(64)) {
			if (downloadConfirm) {
				downloadConfirm = false;
				return;
			}
			enterState(previousState, 2, null);
			return;
		}
		return;
	}

	private void handleBuyInput() {
		// The recharge prompt is checked before upgradeConfirm, so it takes every key until it is
		// dismissed.
		if (rechargePrompt) {
			if (isKeyDown(64)) {
				rechargePrompt = false;
				return;
			} else if (isKeyDown(176)) {
				rechargePrompt = false;
				// Without purchases[1] set to 1, confirming the prompt only shows a message.
				if (purchases[1] == 1) {
					if (purchases[4] == 0) {
						if (getInstance().showDialog(4,
								GameStrings.paidDescriptions[4], 20)) {
							getInstance().setPurchased(true, 4);
						} else {
							getInstance().setPurchased(false, 4);
						}
						return;
					}
					return;
				}
				showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
				return;
			}
		}
		if (upgradeConfirm) {
			if (isKeyDown(64)) {
				upgradeConfirm = false;
				return;
			} else if (isKeyDown(176)) {
				if (upgradeSlot == 0) {
					// The cost comes from the row for the next level. upgradeLevels is capped
					// below 4 at key 144, so the row index reaches at most 4.
					if (gold >= StatTables.weaponUpgrades[upgradeLevels[upgradeSlot] + 1][3]) {
						gold -= StatTables.weaponUpgrades[upgradeLevels[upgradeSlot] + 1][3];
						upgradeLevels[upgradeSlot]++;
						saveGame();
					} else {
						// When gold is short and purchases[1] is 1, the recharge prompt appears
						// only if purchases[4] is 0. Otherwise nothing is shown.
						if (purchases[1] == 1) {
							if (purchases[4] == 0) {
								rechargePrompt = true;
							}
						} else {
							showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
						}
					}
				} else {
					if (upgradeSlot == 1) {
						if (gold >= StatTables.armorUpgrades[upgradeLevels[upgradeSlot] + 1][3]) {
							gold -= StatTables.armorUpgrades[upgradeLevels[upgradeSlot] + 1][3];
							upgradeLevels[upgradeSlot]++;
							saveGame();
						} else {
							if (purchases[1] == 1) {
								if (purchases[4] == 0) {
									rechargePrompt = true;
								}
							} else {
								showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
							}
						}
					} else {
						if (upgradeSlot == 2) {
							// Accessory prices are in column 5, while weapon and armour prices are
							// in column 3.
							if (gold >= StatTables.accessoryUpgrades[upgradeLevels[upgradeSlot] + 1][5]) {
								gold -= StatTables.accessoryUpgrades[upgradeLevels[upgradeSlot] + 1][5];
								upgradeLevels[upgradeSlot]++;
								saveGame();
							} else {
								if (purchases[1] == 1) {
									if (purchases[4] == 0) {
										rechargePrompt = true;
									}
								} else {
									showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
								}
							}
						}
					}
				}
				// The confirmation closes whether or not the upgrade went through.
				upgradeConfirm = false;
				return;
			}
		} else if (isKeyDown(513)) {
			// Three upgrade slots, 0..2: weapon, armour and accessory, which match the tables used
			// on confirm.
			if (--upgradeSlot < 0) {
				upgradeSlot = 2;
				return;
			}
		} else if (isKeyDown(1026)) {
			upgradeSlot = (byte) ((upgradeSlot + 1) % 3);
			return;
		} else if (isKeyDown(64)) {
			enterState((byte) 18, 6, null);
			return;
		} else if (isKeyDown(144)) {
			// A slot already at level 4 cannot open the confirmation.
			if (upgradeLevels[upgradeSlot] < 4) {
				upgradeConfirm = true;
			}
		} else {
			if (isKeyDown(32)) {
				enterState((byte) 22, 6, null);
				return;
			}
		}
		return;
	}
}
