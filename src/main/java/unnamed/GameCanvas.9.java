package unnamed;

import game.FontDate;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable, GameEvents, Renderable {

    /**
     * MIDP constants: monospace face, plain style, small size.
     */
    public static Font font = Font.getFont(32, 0, 8);

    public static Font textFont;

    public static final int charWidth;

    public static boolean hasSaveFile;

    public static boolean loaded2;

    public static Actor player;

    public static Main game;

    public boolean fireHeld;

    public static int baseY;

    public static int bannerY;

    public static int counter3;

    public static boolean keyLocked;

    public static ObjectList audio;

    public static int gold;

    public static Image backImage;

    public static Graphics menuGraphics;

    public static boolean buttonsLocked;

    public static boolean gameOver;

    public static boolean dialogOpen;

    public static boolean buyMode;

    public int[] cardIndices;

    public final int[][] glyphCodes;

    public static String[] labels;

    public short lastInput;

    public static byte blinkTick;

    public boolean bossSpawned;

    public static boolean[] itemOwned;

    public static int[] itemTimers;

    public static int[] cooldowns;

    public static boolean isRegistered;

    public static boolean refreshNeeded;

    public static boolean[] tabSelected;

    public static boolean[] itemSelected;

    public static boolean[] pageSelected;

    public String[] wrappedLines;

    public String lastText;

    public static byte pageCount;

    public byte linesPerPage;

    public static byte currentPage;

    public static int counter2;

    public int optionCount;

    public static String cheatCode;

    public static long frameStart;

    public static long targetFps;

    public static int mapCount;

    public static int scriptId;

    public static int scriptLine;

    public static short[][][] scriptData;

    public static short[] scriptIds;

    public static boolean scriptRunning;

    public static boolean scriptDirty;

    public static Actor targetUnit;

    public static int actorIndex;

    public static byte lastScene;

    public static int introTimer;

    public boolean fadingIn;

    public static boolean canBuild;

    public static int selectedItem2;

    public static int stripCount;

    public static int transitionMaxY;

    public static int transitionY;

    public static boolean inDialog;

    public static boolean inputLocked;

    public static boolean hasQuest;

    public static final int dialogHeight;

    public static final int dialogY;

    public static final int questionY;

    public static boolean hasMissions;

    public static boolean hasAlert;

    public static int level;

    public static boolean hasCastle;

    public static boolean hasBarracks;

    public static boolean hasFarm;

    public static boolean hasRecruit;

    public static boolean cacheDirty;

    public static byte[] dataBytes;

    public static int fadeBars;

    public static int fadeSpeed;

    public static boolean hasOverlay;

    public static Actor effectSprite;

    public static boolean fadeIn;

    public static boolean busy2;

    public static int lastMenu;

    public static int[] flags2;


	/**
	 * Input is ignored while a dialog, busy state or script is active. Only the first held key in
	 * this chain is acted on, so a failed spawn does not try other slots.
	 */
	private void handleInput() {
			if (inDialog || busy2 || scriptRunning) {
				return;
			}
			if (isKeyHeld(64)) {
				enterState((byte) 20, 4, null);
				return;

			}
			if (isKeyHeld(32)) {
				enterState((byte) 12, 4, null);
				flushInput();
				return;

			}
			// Keys 4096, 8192 and 128 are consumed with no action, so the spawn keys below are not
			// checked.
			if (isKeyHeld(4096)) {
				return;

			}
			if (isKeyHeld(8192)) {
				return;

			}
			if (isKeyHeld(128)) {
				return;

			}
			if (isKeyHeld(16384)) {
				// Each spawn slot needs to be owned, its cooldown count must be below
				// stageSpeeds[slot][0], and rage must cover the cost. itemTimers entries must be
				// at least 5 to index castleStats. Example: itemTimers[0] = 7 costs
				// castleStats[2][0][3].
				if (itemOwned[0] && cooldowns[0] < GameData.stageSpeeds[0][0]) {
					if (player.rage >= GameData.castleStats[itemTimers[0] - 5][0][3]) {
						player.rage -= GameData.castleStats[itemTimers[0] - 5][0][3];
						// The y position is statValues[2] plus a random offset within plus or
						// minus statValues[3].
						createActor(itemTimers[0], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
						cooldowns[0]++;
						return;

					}

				}
			} else if (isKeyHeld(2048)) {
				if (itemOwned[1] && cooldowns[1] < GameData.stageSpeeds[1][0]) {
					if (player.rage >= GameData.castleStats[itemTimers[1] - 5][0][3]) {
						player.rage -= GameData.castleStats[itemTimers[1] - 5][0][3];
						createActor(itemTimers[1], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
						cooldowns[1]++;
						return;

					}

				}
			} else if (isKeyHeld(32768)) {
				if (itemOwned[2] && cooldowns[2] < GameData.stageSpeeds[2][0]) {
					if (player.rage >= GameData.castleStats[itemTimers[2] - 5][0][3]) {
						player.rage -= GameData.castleStats[itemTimers[2] - 5][0][3];
						createActor(itemTimers[2], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
						cooldowns[2]++;
						return;

					}

				}
			} else if (isKeyHeld(524288)) {
				if (itemOwned[3] && cooldowns[3] < GameData.stageSpeeds[3][0]) {
					if (player.rage >= GameData.castleStats[itemTimers[3] - 5][0][3]) {
						player.rage -= GameData.castleStats[itemTimers[3] - 5][0][3];
						createActor(itemTimers[3], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
						cooldowns[3]++;
						return;

					}

				}
			} else if (isKeyHeld(65536)) {
				if (itemOwned[4] && cooldowns[4] < GameData.stageSpeeds[4][0]) {
					if (player.rage >= GameData.castleStats[itemTimers[4] - 5][0][3]) {
						player.rage -= GameData.castleStats[itemTimers[4] - 5][0][3];
						createActor(itemTimers[4], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
						cooldowns[4]++;
						return;

					}

				}
			} else if (isKeyHeld(1048576) && itemOwned[5] && cooldowns[5] < GameData.stageSpeeds[5][0]) {
				if (player.rage >= GameData.castleStats[itemTimers[5] - 5][0][3]) {
					player.rage -= GameData.castleStats[itemTimers[5] - 5][0][3];
					createActor(itemTimers[5], 0, GameData.statValues[0], GameData.statValues[2] + randomOffset(-GameData.statValues[3], GameData.statValues[3]));
					cooldowns[5]++;
					return;

				}

			}

	}

	private static void clearRefresh() {
		refreshNeeded = false;
	}

	private void drawSaveDialog(Graphics graphics) {
		drawFrame(graphics, 0, dialogY, 240, dialogHeight);
		// (240 - width) >> 1 centres the text on the 240 px screen.
		drawString(graphics, "是否保存并替换原有存档？", (240 - textFont.stringWidth("是否保存并替换原有存档？")) >> 1, questionY);
		drawSoftKeys(graphics, true, true);
	}

	private static void handleSaveResult() {
		// Key mask 176 confirms: it saves, clears the refresh flag and shows a banner. Key 64 only
		// clears the flag.
		if (isKeyHeld(176)) {
			saveGame();
			clearRefresh();
			showBanner("保存成功");
			return;
		} else if (isKeyHeld(64)) {
			clearRefresh();
			return;
		} else {
			return;
		}
	}

	/**
	 * Leaves exactly the first entry of each array selected. counter2 is reset only when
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
					counter2 = 0;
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
	private static void drawSmallText(Graphics graphics, String text, int x, int y, int color, int size) {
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
				GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1, y, color);
				GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing, y, color);
			} catch (Exception ex) {
				Exception exception = ex;
				exception.printStackTrace();
				reportError(new StringBuffer().append("字库中找不到：").append(text.substring(i, i + 1)).toString());
			}
		}

	}

	private static void drawWrappedText(Graphics graphics, String text, int x, int y, int color, int size, int perLine) {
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
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1 - i / (perLine + 1) * (perLine + 1) * spacing + 1, y + 15 * ((i - i / perLine) / perLine), color);
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing - i / (perLine + 1) * (perLine + 1) * spacing + 1, y + 15 * ((i - i / perLine) / perLine), color);
				} else {
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing + 1, y, color);
					GlyphRenderer.drawBitmap(decode(text.substring(i, i + 1)), graphics, 12, x + i * spacing, y, color);
				}
			} catch (Exception ex) {
				Exception exception = ex;
				exception.printStackTrace();
				reportError(new StringBuffer().append("字库中找不到：").append(text.substring(i, i + 1)).toString());
			}
		}

	}

	private void drawPagedText(Graphics graphics, int x, int y, int width, int height, String text, boolean justify) {
		if (lastScene == 5) {
			wrappedLines = GameStrings.manualText;
		} else if (lastScene == 4) {
			wrappedLines = GameStrings.contactInfo;
		} else {
			// Rewrapping with '^' resets the page to the first one.
			if (!(lastText.equals(text) && wrappedLines.equals(text))) {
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
				if (justify) {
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
				drawNumber(graphics, getSpriteImage(70), pageText, "0123456789:/", startX, y + height, 96 / "0123456789:/".length(), 9, 0, 0, pageText.length());
				// Resetting past 100 keeps the byte below its 127 limit. The arrows switch between
				// an 8 px and a 4 px gap every 3 ticks.
				blinkTick++;
				if (blinkTick > 100) {
					blinkTick = 0;

				}
				if (blinkTick % 6 < 3) {
					drawSprite(graphics, 0, getSpriteImage(48), startX - 8 - 5, y + height, 3, 0, 5, 7);
					drawSprite(graphics, 0, getSpriteImage(48), startX + 8 + 96 / "0123456789:/".length() * pageText.length(), y + height, 0, 0, 5, 7);
				} else {
					drawSprite(graphics, 0, getSpriteImage(48), startX - 4 - 5, y + height, 3, 0, 5, 7);
					drawSprite(graphics, 0, getSpriteImage(48), startX + 4 + 96 / "0123456789:/".length() * pageText.length(), y + height, 0, 0, 5, 7);
				}

			}
		}
	}

	private void drawMainMenu(Graphics graphics) {
		for (int i = 0; i < FontDate.SYSTEM_MENU_S.length; i++) {
			graphics.drawImage(getSpriteImage(44), 53, 40 + i * 40, 0);
			drawSprite(graphics, i, getSpriteImage(24), 70, 43 + i * 40, 0, 0, 97, 20);
		}
		graphics.drawImage(getSpriteImage(75), 157, 40 + counter2 * 40, 0);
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
	 * Up (260) wraps to the last option and down (2056) wraps modulo optionCount, so optionCount
	 * must be positive.
	 */
	private void handleMenuKeys() {
		if (isKeyHeld(260)) {
			if (--counter2 < 0) {
				counter2 = optionCount - 1;
				return;
			}
		} else if (isKeyHeld(2056)) {
			counter2 = (byte) ((counter2 + 1) % optionCount);
			return;
		} else if (isKeyHeld(176)) {
			if (hasSaveFile) {
				if (loaded2) {
					switch (counter2) {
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
					switch (counter2) {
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
			} else if (loaded2) {
				switch (counter2) {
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
				switch (counter2) {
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
		} else if (isKeyHeld(64)) {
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
		fillBackground(graphics, 16748544);
		graphics.setColor(16777215);
		// The white fill covers the whole 240x320 screen drawn by the background fill.
		graphics.fillRect(0, 0, 240, 320);
		if (introTimer < 30) {
			graphics.drawImage(getSpriteImage(46), 0, 0, 0);
		} else {
			graphics.drawImage(getSpriteImage(7), 41, 121, 0);
		}
	}

	/**
	 * Each frame polls input, tracks the cheat sequence, handles input, then paints and sleeps to
	 * hold targetFps. An exception is logged and the loop goes on. After the loop ends, the menu
	 * is saved before the app exits.
	 */
	public final void run() {
		while (!fireHeld) {
			try {
				pollInput();
				// Key presses build up a cheat code; a wrong key resets it
				if (isKeyHeld(128)) {
					if (cheatCode.equals("")) {
						cheatCode = new StringBuffer().append(cheatCode).append("5").toString();
					} else {
						cheatCode = "";

					}
				} else if (isKeyHeld(256)) {
					if (cheatCode.equals("5")) {
						cheatCode = new StringBuffer().append(cheatCode).append("2").toString();
					} else {
						cheatCode = "";

					}
				} else if (isKeyHeld(65536)) {
					if (cheatCode.equals("52")) {
						cheatCode = new StringBuffer().append(cheatCode).append("0").toString();
					} else {
						cheatCode = "";

					}
				} else if (isKeyHeld(4096)) {
					if (cheatCode.equals("")) {
						cheatCode = new StringBuffer().append(cheatCode).append("1").toString();
					} else if (cheatCode.equals("13")) {
						cheatCode = new StringBuffer().append(cheatCode).append("1").toString();
					} else {
						cheatCode = "";

					}
				} else if (isKeyHeld(8192)) {
					if (cheatCode.equals("1")) {
						cheatCode = new StringBuffer().append(cheatCode).append("3").toString();
					} else {
						cheatCode = "";

					}
				} else if (isKeyHeld(512)) {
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
				handleInput2();

				// bossSpawned makes prompt 7 show at most once per canvas instance.
				if (isRegistered && flags2[7] == 0 && !bossSpawned) {
					bossSpawned = true;
					if (instance().showPrompt(7, GameStrings.levelDescriptions[7], 20)) {
						instance().setPrompt(true, 7);
					} else {
						instance().setPrompt(false, 7);

					}
				}
				frameStart = System.currentTimeMillis();
				if (!fadingIn) {
					repaint();
					serviceRepaints();
					long elapsed;
					// Example: at a targetFps of 20 the budget is 50 ms, so a 30 ms paint sleeps
					// 20 ms. targetFps must be nonzero.
					if ((elapsed = System.currentTimeMillis() - frameStart) < 1000L / targetFps) {
						try {
							Thread.sleep(1000L / targetFps - elapsed);
						} catch (Exception ex) {
							Exception exception = ex;
							exception.printStackTrace();
						}
					}
				} else
					updateTransition();
			} catch (Exception ex) {
				Exception exception = ex;
				exception.printStackTrace();
			}
		}
		saveMenu(lastMenu, true);
		game.exitApp();
	}

	private static void drawWipe(Graphics graphics, Image image, int x, int y) {
		// Each call reveals one more pixel row per strip until transitionMaxY. After that it draws
		// the whole image and sets selectedItem2 to -1.
		if (transitionY < transitionMaxY) {
			transitionY++;
			// Because of the pre-decrement, the loop visits strips stripCount-2 down to 0.
			for (int i = stripCount - 1; --i >= 0; ) {
				drawClipped(graphics, image, x, y + i * transitionMaxY, 0, i * transitionMaxY, image.getWidth(), transitionY);

			}
		} else {
			selectedItem2 = -1;
			graphics.drawImage(image, x, y, 0);

		}

	}

	/**
	 * Does nothing unless this canvas is shown, input is unlocked and audio is ready. While
	 * scriptDirty is set, a command starts its effect once and clears the flag. Later calls poll a
	 * completion flag and only then advance.
	 */
	private static void executeScript(short[] script) {
		if (Display.getDisplay(game).getCurrent() != Main.canvas || inputLocked || !audio.isReady()) {
			return;
		}
		switch (script[0]) {
			case 5:
				short type;
				if (scriptDirty) {
					switch (type = script[4]) {
						case 0:
							showDialog(readString(script[1]), readString(script[2]), script[3], 1);
							break;
						case 1:
							showBanner(readString(script[2]));
							break;
						case 2:
							showCredits(readString(script[2]));
							break;
					}
					scriptDirty = false;
				} else {
					switch (type = script[4]) {
						case 0:
							if (canBuild) {
								closeDialog();
								advanceScript();
							}
							break;
						case 1:
							if (hasQuest) {
								hideBanner();
								advanceScript();
							}
							break;
						case 2:
							if (hasMissions) {
								hideCredits();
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
					if (hasAlert) {
						advanceScript();
					}
				}
				break;
			case 7:
				short type2;
				if (scriptDirty) {
					switch (type2 = script[1]) {
						case 0:
							startWipe(script[2]);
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
					switch (type2 = script[1]) {
						case 0:
							if (hasCastle) {
								stopWipe();
							} else {
								return;
							}
							break;
						case 1:
							if (hasFarm) {
								stopShake();
							} else {
								return;
							}
							break;
						case 2:
							if (hasBarracks) {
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
					// Opcode 8 never advances here. It only sets the target once level is 8 or
					// more.
					if (level >= 8) {
						setTarget(script[1], script[2], script[3], script[4]);
					}
				}
				break;
			case 9:
				short mapIndex = script[1];
				if (script[2] == 0) {
					resetBoard();
					setSceneTimer(mapIndex, -1);
				} else {
					resetBoard();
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
					setCamera(target, script[2] == 1);
					scriptDirty = false;
					cacheDirty = true;
				} else {
					if (hasRecruit) {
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
		mapCount = readByte(dataBytes, offset);
		offset++;
		scriptData = new short[mapCount][][];
		scriptIds = new short[mapCount];
		for (int i = 0; i < scriptData.length; i++) {
			scriptIds[i] = readShort(dataBytes, offset);
			offset += 2;
			short count = readShort(dataBytes, offset);
			offset += 2;
			scriptData[i] = new short[count][];
			for (int j = 0; j < count; j++) {
				byte head = readByte(dataBytes, offset);
				offset++;
				// The length byte counts the shorts that follow, and one more slot holds the head.
				// Example: head 5 and length byte 4 give a 5-element command and consume 2 + 8
				// bytes.
				int len = readByte(dataBytes, offset) + 1;
				offset++;
				scriptData[i][j] = new short[len];
				scriptData[i][j][0] = head;
				for (int p = 1; p < len; p++) {
					scriptData[i][j][p] = readShort(dataBytes, offset);
					offset += 2;
				}
			}

		}
		return offset;

	}

	/**
	 * Setting scriptDirty lets the first command run its setup step.
	 */
	public static void startScript(int map, int actor) {
		scriptRunning = true;
		scriptId = map;
		scriptLine = 0;
		scriptDirty = true;
		actorIndex = actor;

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
		runCommand(scriptData[scriptId][scriptLine]);

	}

}
