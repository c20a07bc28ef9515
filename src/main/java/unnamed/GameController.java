/*
 * Runs the game's startup sequence, its menu screens and the switch into and out of races, as one
 * static controller driven by update and paint each frame. During the intro (screenMode 0),
 * stepCounter walks through loading settings, Storage loading, sprite and layout setup and
 * RaceScene.init, while tickPhase times the splash images. Menu screens are data: itemTable holds
 * per-screen metadata and levelTables holds per-screen rows whose action codes handleAction
 * carries out, changing screens, starting races or editing playerStats. changeScreen rebuilds a
 * screen through enterScreen, layoutRows, moveTo and layoutList, in that order, and drawMenu then
 * paints it. Settings and progress are kept in playerStats (Storage record 0) and best results in
 * scores (record 1).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import naII.NRKFMX;

public final class GameController {
	/**
	 * Two-letter code from the UNITYFORCELANGUAGE property, or null; when set it overrides the
	 * stored language and entry 61 is removed from screen 18.
	 */
	private static String languageCode;

	/**
	 * Taken from UNITYEXITURL and passed to AppLinker.requestUrl by action 23.
	 */
	private static String exitUrl;

	/**
	 * Shown as text arg 19 when exitUrl is also set; otherwise loadHeader removes entry 19 from
	 * screen 27.
	 */
	private static String exitLink;

	/**
	 * True only when SOUNDDEFAULTOFF reads as 0; on a settings reset initPlayer gives volumes 50
	 * instead of 0.
	 */
	private static boolean soundOn;

	/**
	 * True only when VIBRADEFAULTOFF reads as 0; it is the reset default of playerStats[4].
	 */
	private static boolean vibraOn;

	/**
	 * False when SOUNDNOTPRESENT is nonzero, which makes enterGame remove entries 43, 3 and 4 from
	 * screen 18.
	 */
	private static boolean soundPresent;

	/**
	 * Name, vendor and version from readManifest, handed to Storage as text args from slot 0.
	 */
	private static String[] midletInfo;

	/**
	 * Per-screen metadata: [0] title text id (-1 for none), [1] screen type, [2] header icon, [3]
	 * and [4] the soft key label indexes used by moveTo and handleSelect.
	 */
	public static byte[][] itemTable;

	/**
	 * Rows of each screen. Row bytes: [0] label, [1] kind index into slotInfo or negative for
	 * none, [2] footer message text id, [3] action code, [4] action argument, [5] enabled flag
	 * written by enterScreen, [6] condition code for checkCondition.
	 */
	public static byte[][][] levelTables;

	public static byte[] kindCodes;

	/**
	 * Indexed by kind: [0] index into kindCodes for the sprite, [1] the extra value passed to
	 * GameEngine.drawSprite.
	 */
	public static byte[][] slotInfo;

	/**
	 * Set when pause arrives during the intro, so that step 7 of update does not start music.
	 */
	private static boolean resumePending;

	/**
	 * Play time at which the current splash phase began; while it is 0, tickPhase does nothing, so
	 * the splash timer starts only after finishLoad(1).
	 */
	private static long startTime;

	/**
	 * Splash image shown by drawIntro; -1 before timing starts, then 0 to 2.
	 */
	private static int introPhase;

	/**
	 * 0 intro, 1 menu, 2 race; written only by setMode apart from its initial 0.
	 */
	public static int screenMode;

	/**
	 * Startup step for the intro branch of update; step 2 is left only through nextStep and step 5
	 * only through tickPhase.
	 */
	private static int stepCounter;

	/**
	 * Screen shown in menu mode, an index into itemTable and levelTables; starts at 25 so the
	 * first changeScreen has a screen to leave.
	 */
	public static int currentIndex;

	private static int cursor;

	/**
	 * Target list offset in pixels; positive when short content is centred, otherwise between
	 * -maxScroll and 0.
	 */
	private static int scrollY;

	/**
	 * Drawn list offset in 10-bit fixed point, eased toward scrollY << 10 by layoutList.
	 */
	private static int scrollPixels;

	/**
	 * Screen that action 3 returns to, per screen; entry 0 is 27, and entry 20 being 0 marks the
	 * first-run vehicle choice.
	 */
	public static byte[] parentScreens;

	/**
	 * Cursor restored when a screen is re-entered; changeScreen writes it on the way out.
	 */
	private static byte[] savedCursors;

	/**
	 * Per row of the current screen, full label width plus icon offset, read by initRowMarquee to
	 * decide whether the selected row scrolls.
	 */
	private static int[] rowWidths;

	private static boolean paused;

	/**
	 * Values computed by layoutList for the list band between headerHeight and footerTop.
	 */
	private static int viewHeight;

	private static int contentHeight;

	private static int contentTop;

	private static int listHeight;

	private static int maxScroll;

	private static boolean showUpArrow;

	private static boolean showDownArrow;

	/**
	 * Whether the soft key in itemTable column 3 is offered and accepted by handleSelect.
	 */
	private static boolean hasFocusItem;

	/**
	 * Whether the soft key in itemTable column 4 is offered and accepted by handleSelect.
	 */
	private static boolean hasAction;

	/**
	 * Wrapped text lines built by buildLines for type 1 screens; changeScreen clears it to null
	 * first.
	 */
	private static byte[][] tempRows;

	/**
	 * Full row list of screen 17; enterScreen swaps in a filtered copy on entry and puts this back
	 * on exit.
	 */
	private static byte[][] cardTable;

	/**
	 * Metadata of screen 17 as loaded, copied back into itemTable[17] each time that screen is
	 * entered.
	 */
	private static byte[] cardItem;

	/**
	 * Unfiltered row lists of screens 2, 1 and 7, copied before entries are removed so that
	 * removals do not pile up across visits.
	 */
	private static byte[][] menuTable;

	private static byte[][] listTable;

	private static byte[][] shopTable;

	/**
	 * Category of the selected event from table 153; selects which of playerStats[9..12] holds
	 * unlocks, and a value above 3 would reach the medal words at 13.
	 */
	private static int categoryIndex;

	/**
	 * Screen to show when the race countdown set by scheduleScreen runs out.
	 */
	private static int pendingScreen;

	/**
	 * Race frames left before pendingScreen; negative means no countdown and RaceScene.update
	 * runs, and a value of 0 costs one race frame as it is decremented to -1.
	 */
	private static int pendingFrames;

	/**
	 * Five lines drawn by drawPlayerStats on type 5 screens, next to menuValues; action 15 sets
	 * both to null.
	 */
	private static String[] menuLabels;

	private static String[] menuValues;

	/**
	 * Best result per event, 60 entries; 0 means none, recordScore keeps the smaller value, and
	 * showScore prints a negative value as a plain number and a positive one as a time.
	 */
	private static int[] scores;

	/**
	 * Condition 1 in checkCondition requires this to be above 0; loadScores resets it to 0.
	 */
	private static int availableCount;

	/**
	 * Event chosen by action 7; its table 156 row feeds the event screen texts and race start.
	 */
	public static int selectedItem;

	/**
	 * Starts at -1; action 8 with a negative argument compares it with selectedItem.
	 */
	public static int startedEvent;

	/**
	 * Vertical bands computed by computeLayout: top line, list area from headerHeight to
	 * footerTop, footer text under separatorY and bottom bar.
	 */
	private static int headerHeight;

	private static int footerTop;

	private static int separatorY;

	private static int bottomBarY;

	private static int topLineY;

	private static int midLineY;

	private static int rowHeight;

	private static int textWidth;

	/**
	 * Footer text of menu screens, or the loading text while loading is set.
	 */
	private static String message;

	/**
	 * Footer scroll in 10-bit fixed point; the text is drawn at screenWidth - (msgScroll >> 10).
	 */
	private static int msgScroll;

	/**
	 * (screenWidth + msgWidth) << 10, where the footer scroll wraps back.
	 */
	private static int msgScrollLimit;

	private static int msgWidth;

	/**
	 * Frames before the footer starts scrolling; Integer.MAX_VALUE leaves short texts still.
	 */
	private static int msgTicks;

	/**
	 * Marquee state, [0] for the title and [1] for the selected row: [0] active flag, [1] position
	 * << 10, [2] upper bound, [3] lower bound and start, [4] delay frames, [5] direction +1 or -1.
	 */
	private static final int[][] hintBuffers;

	/**
	 * 23 persisted ints: [0] language index (5 means not chosen), [1] and [3] volumes 0 to 100,
	 * [2] music track, [4] vibra flag, [5] and [6] option toggles, [7] vehicle (-1 none), [8]
	 * achievement bits, [9..12] unlock masks per category, [13..18] three 64-bit medal words as
	 * high/low pairs, [19] points.
	 */
	public static int[] playerStats;

	public static int debugMode;

	/**
	 * Per category from column 1 of table 149, a bit mask of the table's item indexes; five
	 * categories fit.
	 */
	private static int[] flagMasks;

	/**
	 * Read by paint and update and written by showLoading and hideLoading; while true, update does
	 * nothing and paint draws only the loading screen.
	 */
	private static volatile boolean loading;

	private static int frames;

	/**
	 * Bit 1 new best score, bit 4 achievement granted, bit 8 events unlocked by points; nextAction
	 * consumes them in the order 4, 1, 8.
	 */
	private static int pendingFlags;

	/**
	 * Sound player created by enterGame; null before that, which playMusic, clearHud and syncHud
	 * check.
	 */
	private static Hud hud;

	/**
	 * Key hint per flag index, appended after flag texts by selectItem and describeFlags; set by
	 * initHints.
	 */
	private static final String[] hintTexts;

	/**
	 * Sprite from image 158 covering the list band, blurred and drawn every menu frame and stamped
	 * by drawScrollingBg.
	 */
	private static IndexedSprite background;

	private GameController() {
	}

	/**
	 * Runs a new GameEngine on its own thread.
	 */
	public static void startThread() {
		Thread thread = new Thread(new GameEngine());
		thread.start();
	}

	/**
	 * Shows loading text 154, shuts Storage down, stops sound and clears GameEngine.running.
	 */
	public static void quit() {
		showLoading(154);
		Storage.shutdown();
		clearHud();
		GameEngine.running = false;
	}

	/**
	 * The loading overlay takes over every mode; the race case falls through to default after
	 * RaceScene paints.
	 */
	public static final void paint(Graphics g) {
		if (loading) {
			drawLoading(g);
			return;
		}
		switch (screenMode) {
			case 0:
				drawIntro(g);
				return;
			case 1:
				drawMenu(g, currentIndex);
				break;
			case 2:
				RaceScene.paint(g);
			default:
				break;
		}
	}

	/**
	 * In the intro, each call runs at most one startup step: 0 to 1, 1 loads settings, 2 starts
	 * Storage loading once and waits for nextStep, 3 sets up sprites and screens, 4 inits the race
	 * scene, 5 waits for the last splash. Step 7 calls changeScreen, which sets mode 1, so the
	 * next call takes the menu branch. In menu mode, type 2 screens ignore navigation, and rows
	 * with action 18 also take left and right to change a value.
	 */
	public static final void update() {
		if (loading) {
			return;
		}
		if (screenMode == 0) {
			if (stepCounter == 0) {
				stepCounter++;
			}
			if (stepCounter == 1) {
				loadSettings();
				stepCounter++;
				tickPhase(false);
				return;
			}
			// loadState 0 guards against starting the load again on each frame of step 2.
			if (stepCounter == 2 && Storage.loadState == 0) {
				Storage.startLoading();
			}
			if (stepCounter == 3) {
				GameEngine.initSprites();
				enterGame();
				stepCounter++;
				tickPhase(false);
				return;
			}
			if (stepCounter == 4) {
				RaceScene.init();
				stepCounter++;
				tickPhase(false);
				return;
			}
			if (stepCounter == 5) {
				tickPhase(false);
				return;
			}
			if (stepCounter == 6) {
				stepCounter++;
			}
			if (stepCounter == 7) {
				// A language index of 5 means none was chosen yet, so the first screen is the
				// language list 28, with parent 0.
				if (playerStats[0] == 5) {
					parentScreens[28] = 0;
					changeScreen(28, false);
				} else {
					changeScreen(0, false);
				}
				// If a pause came during the intro, the step-7 playSelectedTrack call is skipped.
				if (resumePending) {
					resumePending = false;
				} else {
					playSelectedTrack(false);
				}
			}
			tickPhase(false);
			return;
		}
		if (hud != null) {
			hud.update();
		}
		if (handleSelect()) {
			return;
		}
		if (screenMode == 2) {
			if (pendingFrames < 0) {
				RaceScene.update();
			} else if (--pendingFrames == 0) {
				changeScreen(pendingScreen, false);
			}
		}
		if (screenMode == 1) {
			int type = itemType(currentIndex);
			if (type != 2) {
				if (GameEngine.consumeUp()) {
					moveTo(currentIndex, cursor - 1, -1, false);
				}
				if (GameEngine.consumeDown()) {
					moveTo(currentIndex, cursor + 1, 1, false);
				}
				if (GameEngine.consumeFire()) {
					activateCursor();
				}
				// moveTo can leave cursor at -1 on an empty list, hence the range check.
				if (cursor >= 0 && cursor < levelTables[currentIndex].length) {
					byte[] row = levelTables[currentIndex][cursor];
					if (row[3] == 18) {
						if (GameEngine.consumeLeft()) {
							scrollSelection(-1);
						}
						if (GameEngine.consumeRight()) {
							scrollSelection(1);
						}
					}
				}
			}
		}
	}

	/**
	 * With reset, timing restarts at phase 0. Otherwise each phase lasts 2000 ms of play time:
	 * e.g. startTime 1000 and now 3100 gives elapsed 2100, so phase 0 becomes 1,
	 * Storage.splashFinished(0) runs and startTime becomes 3100. Phase 2 is the last; at step 5 it
	 * is held for its full 2000 ms, then reported and step 6 begins.
	 */
	private static final void tickPhase(boolean reset) {
		if (reset) {
			startTime = GameEngine.getPlayTime();
			introPhase = 0;
			return;
		}
		if (startTime > 0L) {
			int elapsed = (int) (GameEngine.getPlayTime() - startTime);
			if (stepCounter == 5 && introPhase == 2) {
				int remaining = 2000 - elapsed;
				if (remaining <= 0) {
					Storage.splashFinished(introPhase);
					stepCounter++;
					return;
				}
			} else if (elapsed > 2000) {
				introPhase++;
				if (introPhase > 2) {
					introPhase = 2;
				} else {
					Storage.splashFinished(introPhase - 1);
				}
				// Adding elapsed moves startTime to the current time, so the next phase is
				// measured from here.
				startTime += elapsed;
			}
		}
	}

	/**
	 * Without reset, settings 0 to 7 are kept and only progress fields 8 to 21 return to their
	 * start values, which action 15 relies on.
	 */
	private static final void initPlayer(boolean reset) {
		if (playerStats == null) {
			playerStats = new int[23];
		}
		if (reset) {
			playerStats[0] = 5;
		}
		if (reset) {
			playerStats[1] = soundOn ? 50 : 0;
			playerStats[3] = soundOn ? 50 : 0;
			playerStats[2] = 8;
			playerStats[4] = vibraOn ? 1 : 0;
			playerStats[5] = 1;
			playerStats[6] = 0;
			playerStats[7] = -1;
		}
		playerStats[19] = 0;
		playerStats[8] = 69649;
		playerStats[9] = 69649;
		playerStats[10] = 69649;
		playerStats[11] = 69649;
		playerStats[12] = 69649;
		playerStats[13] = 0;
		playerStats[14] = 0;
		playerStats[15] = 0;
		playerStats[16] = 0;
		playerStats[17] = 0;
		playerStats[18] = 0;
		playerStats[20] = -1;
		playerStats[21] = 0;
	}

	/**
	 * Opens two stores and reads settings from record 0; status 1 means no record, so defaults are
	 * made, and a record of the wrong length is deleted and created again. A forced language
	 * overrides the stored one and is saved to index 0; otherwise the stored index is used, with 5
	 * (not yet chosen) falling back to index 0 for texts until screen 28 sets one.
	 */
	private static final void loadSettings() {
		String[] names = new String[2];
		names[0] = "nrkopt";
		names[1] = "nrkhis";
		Storage.openStores(names);
		playerStats = Storage.readInts(0);
		if (Storage.lastStatus() == 1) {
			initPlayer(true);
		} else if (playerStats.length != 23) {
			Storage.deleteRecord(0);
			playerStats = null;
			initPlayer(true);
			Storage.createRecord(0);
		}
		loadScores();
		int index = playerStats[0];
		if (languageCode != null) {
			Storage.setLanguage(languageCode);
			playerStats[0] = Storage.languageIndex;
		} else {
			if (index == 5) {
				index = 0;
			}
			Storage.setLanguage(Storage.languageCodes[index]);
		}
	}

	/**
	 * Always leaves 60 entries: all zero when record 1 is missing, and zero after the point where
	 * a short record stops the reads, since the exception is swallowed.
	 */
	private static final void loadScores() {
		availableCount = 0;
		scores = new int[60];
		byte[] data = Storage.readRecord(1, false);
		if (Storage.lastStatus() == 1) {
			return;
		}
		DataInputStream in = Storage.openInput(data);
		try {
			for (int i = 0; i < 60; i++) {
				scores[i] = in.readInt();
			}
		} catch (Exception e) {
		} finally {
			Storage.closeQuietly(in);
		}
	}

	/**
	 * Acts once until setMode(2) clears paused. During the intro it only marks resumePending;
	 * otherwise it stops sound, and exitScreen acts only in race mode.
	 */
	public static final void pause() {
		if (!paused) {
			paused = true;
			GameEngine.clearKeys();
			if (screenMode != 0) {
				clearHud();
				if (screenMode == 2 || itemType(currentIndex) != 4) {
					exitScreen();
				}
			} else {
				resumePending = true;
			}
		}
	}

	/**
	 * In a race, a running countdown is cut short and its screen shown now; otherwise screen 16 is
	 * shown.
	 */
	private static void exitScreen() {
		if (screenMode == 2) {
			if (pendingFrames > 0) {
				pendingFrames = -1;
				changeScreen(pendingScreen, false);
			} else {
				changeScreen(16, false);
			}
		}
	}

	private static int itemType(int index) {
		return itemTable[index][1];
	}

	/**
	 * The title id is read unsigned, so ids 0 to 254 can be stored and byte -1 means no title.
	 */
	private static final int screenTitle(int index) {
		byte code = itemTable[index][0];
		if (code != -1) {
			return code & 255;
		}
		return -1;
	}

	/**
	 * On type 1 screens cursor is only a scroll position, and every line row is a copy of row 0,
	 * so row 0's action is used.
	 */
	private static final void activateCursor() {
		if (cursor >= 0) {
			int row = itemType(currentIndex) == 1 ? 0 : cursor;
			byte[] selected = levelTables[currentIndex][row];
			handleAction(selected[3] & 255, selected[4] & 255);
		}
	}

	/**
	 * Only screens 18 and 19 carry adjustable values; the labels are relaid afterwards because
	 * their texts change with the value.
	 */
	private static final void scrollSelection(int direction) {
		if (currentIndex == 18 || currentIndex == 19) {
			adjustStat(direction, levelTables[currentIndex][cursor][4]);
		}
		layoutRows(currentIndex);
	}

	/**
	 * Moves the stat by 25 per step within 0 to 100: 50 with direction -1 gives 25, 100 with +1
	 * stays 100. Volumes go to hud at once, and a change to index 1 restarts the track so the new
	 * level is heard.
	 */
	private static final void adjustStat(int direction, int statIndex) {
		int index = statIndex;
		boolean volume = index == 1;
		int step = 25;
		int value = playerStats[index];
		value += direction * step;
		value = Math.max(0, Math.min(value, 100));
		playerStats[index] = value;
		hud.setVolume(playerStats[1], playerStats[3]);
		if (volume) {
			playSelectedTrack(false);
		}
		refreshMenu();
	}

	/**
	 * Text arg 1 becomes text 64 for volume 0, or for example "75%" otherwise.
	 */
	private static void showVolume() {
		String text = null;
		int volume = playerStats[1];
		if (volume == 0) {
			text = Storage.text(64);
		} else {
			text = new StringBuffer().append(String.valueOf(volume)).append("%").toString();
		}
		Storage.setTextArg(1, text);
	}

	/**
	 * Action codes from rows and soft keys: 2 and 3 go back to the parent screen, 5 moves forward
	 * recording the parent, 6 moves without it, 7 to 10 start or resume races, 13 unlocks, 14
	 * picks the vehicle, 15 resets progress, 16 asks nextAction for the follow-up screen; 12, 17,
	 * 19, 21 and 23 change language, track, vibra, option and exit link. Unknown codes do nothing.
	 */
	private static void handleAction(int action, int arg) {
		switch (action) {
			case 1:
				activateCursor();
				return;
			case 2:
				handleAction(3, -1);
				return;
			case 3:
				changeScreen(parentScreens[currentIndex], false);
				return;
			case 4:
				setMode(2);
				return;
			case 5:
				changeScreen(arg, true);
				return;
			case 6:
				changeScreen(arg, false);
				return;
			case 7:
				selectItem(arg);
				changeScreen(2, true);
				return;
			case 8:
				// The argument is read as a signed byte, so values 128 to 255 count as negative
				// here.
				if (((byte) arg) < 0 && selectedItem != startedEvent) {
					changeScreen(14, true);
					return;
				} else {
					RaceScene.startEvent(selectedItem, 0, true);
					setMode(2);
					return;
				}
			case 9:
				RaceScene.startEvent(selectedItem, 128, true);
				setMode(2);
				return;
			case 10:
				RaceScene.resetRace();
				setMode(2);
				return;
			case 11:
				quit();
				return;
			case 13:
				unlockItem(arg);
				return;
			case 14:
				if (playerStats[7] != arg) {
					playerStats[7] = arg;
					RaceScene.applyPlayerVehicle(true);
					saveSettings();
				}
				// parentScreens[20] is 0 only on the first-run path set up in changeScreen, which
				// continues to screen 1 with parent 0 instead of going back.
				if (parentScreens[20] == 0) {
					parentScreens[1] = 0;
					handleAction(6, 1);
				} else {
					handleAction(3, -1);
				}
				return;
			case 15:
				showLoading(155);
				Storage.resetData();
				initPlayer(false);
				menuLabels = null;
				menuValues = null;
				scores = null;
				loadScores();
				hideLoading();
				handleAction(3, -1);
				return;
			case 16:
				changeScreen(nextAction(), false);
				return;
			case 20:
				int old = playerStats[6];
				int next = old == 0 ? 1 : 0;
				playerStats[6] = next;
				refreshMenu();
				return;
			default:
				if (action == 12) {
					Storage.setLanguage(Storage.languageCodes[arg]);
					playerStats[0] = Storage.languageIndex;
					saveSettings();
					loadHeader();
					handleAction(3, -1);
				} else if (action == 17) {
					playerStats[2] = arg;
					// Reselecting the same row refreshes the soft keys, since hasFocusItem depends
					// on playerStats[2].
					moveTo(currentIndex, cursor, 0, false);
					playSelectedTrack(false);
				} else if (action == 19) {
					toggleVibra();
				} else if (action == 21) {
					toggleOption();
				} else if (action == 23) {
					openExitUrl(arg);
				}
		}
	}

	/**
	 * Quits only when requestUrl returned without throwing; any other argument does nothing.
	 */
	private static final void openExitUrl(int arg) {
		if (arg == 1) {
			try {
				AppLinker.requestUrl(NRKFMX.instance, exitUrl);
				quit();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Unlock mask for the selected event's category, one bit per item of table 149.
	 */
	public static final int getUnlocks() {
		return playerStats[9 + categoryIndex];
	}

	/**
	 * At most one item per category stays unlocked: the other bits of that category are cleared
	 * first. Example: flagMasks[cat] 0b0110 and mask 0b0010, item 2 gives (0b0010 & ~0b0110) |
	 * 0b0100 = 0b0100. An item already unlocked changes nothing.
	 */
	private static final void unlockItem(int item) {
		int mask = getUnlocks();
		int bit = 1 << item;
		if ((mask & bit) == 0) {
			int category = Storage.tableValue(149, item, 1);
			int unlocks = mask & ~flagMasks[category];
			unlocks |= bit;
			playerStats[9 + categoryIndex] = unlocks;
			RaceScene.applyPlayerVehicle(false);
			saveSettings();
			moveTo(currentIndex, cursor, 0, false);
		}
	}

	/**
	 * Rebuilds the current menu screen and puts the cursor back when that row is still enabled, or
	 * always on type 1 and 5 screens, where moveTo clamps it.
	 */
	public static final void refreshMenu() {
		if (screenMode == 1) {
			int old = cursor;
			changeScreen(currentIndex, false);
			boolean valid = false;
			int type;
			if ((type = itemType(currentIndex)) == 1 || type == 5) {
				valid = true;
			} else {
				valid = old < levelTables[currentIndex].length && levelTables[currentIndex][old][5] != 0;
			}
			if (valid) {
				moveTo(currentIndex, old, 0, false);
			}
		}
	}

	private static final void toggleVibra() {
		int old = playerStats[4];
		int next = old == 0 ? 1 : 0;
		playerStats[4] = next;
		GameEngine.vibrate(550);
		refreshMenu();
	}

	private static final void toggleOption() {
		int old = playerStats[5];
		int next = old == 0 ? 1 : 0;
		playerStats[5] = next;
		refreshMenu();
	}

	/**
	 * Phase 2 gets a different background from phases 0 and 1. During steps 2 to 4 a progress bar
	 * is drawn: for screenWidth 176 the inner width 164 becomes (164 << 10) / 160 = 1049, and
	 * loadProgress 80 gives (1049 * 80) >> 10 = 81 pixels, so progress runs from 0 to 160.
	 */
	private static final void drawIntro(Graphics g) {
		int bg = -1;
		if (introPhase == 2) {
			bg = -5957872;
		}
		g.setColor(bg);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if (introPhase >= 0 && introPhase <= 2) {
			Image img = Storage.getImage(introPhase);
			if (img != null) {
				g.drawImage(img, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		if (stepCounter >= 2 && stepCounter < 5) {
			int x = 5;
			int y = GameEngine.screenHeight - 9;
			int w = GameEngine.screenWidth - 10;
			int h = 7;
			g.setColor(-4144960);
			g.fillRect(x, y, w, h);
			y++;
			x++;
			h -= 2;
			w = ((GameEngine.screenWidth - 12) << 10) / 160;
			w = (w * Storage.loadProgress) >> 10;
			g.setColor(-11521155);
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * With menu font height 14, topLineY is 2 + 14 + 1 = 17 and headerHeight adds one rowHeight.
	 * bottomBarY is screenHeight minus the size of table 109 minus 3, separatorY lies the small
	 * font height plus 3 above it, and footerTop and midLineY lie one rowHeight above that.
	 */
	private static final void computeLayout() {
		rowHeight = GameEngine.getSpriteHeight(15) + 3;
		int y = 2;
		y += GameEngine.menuFontHeight;
		y++;
		y += Math.abs(0);
		topLineY = y;
		headerHeight = y + rowHeight;
		bottomBarY = GameEngine.screenHeight;
		bottomBarY -= Storage.tableSize(109);
		bottomBarY -= 2;
		bottomBarY--;
		separatorY = bottomBarY;
		separatorY -= GameEngine.smallFontHeight + 2;
		separatorY--;
		footerTop = separatorY | 0;
		footerTop -= rowHeight;
		midLineY = footerTop;
		textWidth = GameEngine.screenWidth - 8;
		initHints();
	}

	/**
	 * Layout comes first because the background sprite is sized from headerHeight and footerTop.
	 * The master copies of screens 17, 2, 1 and 7 are taken before any entry is removed; the
	 * removals below change screens 18 and 27 for the whole session.
	 */
	private static final void enterGame() {
		computeLayout();
		parentScreens = new byte[itemTable.length];
		parentScreens[0] = 27;
		savedCursors = new byte[itemTable.length];
		rowWidths = new int[24];
		cardTable = levelTables[17];
		cardItem = itemTable[17];
		menuTable = levelTables[2];
		listTable = levelTables[1];
		shopTable = levelTables[7];
		flagMasks = new int[5];
		int itemCount = Storage.tableSize(149);
		for (int i = 0; i < itemCount; i++) {
			int cat = Storage.tableValue(149, i, 1);
			flagMasks[cat] |= 1 << i;
		}
		if (languageCode != null) {
			removeEntry(18, 61);
		}
		if (!soundPresent) {
			removeEntry(18, 43);
			removeEntry(18, 3);
			removeEntry(18, 4);
		}
		loadHeader();
		createHud();
		background = new IndexedSprite(Storage.getImageWidth(158), footerTop - headerHeight + 3, Storage.imageData(158), false);
	}

	/**
	 * Also run after a language change so the header, exit link and item names use the new texts.
	 */
	private static final void loadHeader() {
		Storage.setTextArgs(0, midletInfo);
		if (exitUrl != null && exitLink != null) {
			Storage.setTextArg(19, exitLink);
		} else {
			removeEntry(27, 19);
		}
		RaceScene.loadItemNames();
	}

	private static final void initHints() {
		hintTexts[2] = "(9)";
		hintTexts[3] = "(3)";
		hintTexts[4] = "(7)";
		hintTexts[7] = "(3)";
		hintTexts[8] = "(9)";
		hintTexts[9] = "(7)";
		hintTexts[10] = "(1)";
		hintTexts[11] = "(0)";
		hintTexts[12] = "(#)";
		hintTexts[13] = "(*)";
	}

	/**
	 * Removes only the first row whose label matches; -1 matches an unlabelled row, and no match
	 * leaves the screen as it was. A new array is stored, so copies taken earlier keep the row.
	 */
	private static final void removeEntry(int heap, int icon) {
		byte[][] rows = levelTables[heap];
		int count = rows.length;
		int index = -1;
		for (int i = 0; i < count; i++) {
			if (getLabel(rows[i]) == icon) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			byte[][] next = new byte[count - 1][];
			int j = 0;
			for (int i = 0; i < count; i++) {
				if (i != index) {
					next[j++] = rows[i];
				}
			}
			levelTables[heap] = next;
		}
	}

	private static final void createHud() {
		hud = new Hud();
	}

	private static void playSelectedTrack(boolean inRace) {
		playMusic(playerStats[2], true, inRace);
	}

	/**
	 * Volumes are pushed even when a negative track starts nothing.
	 */
	private static final void playMusic(int track, boolean loop, boolean inRace) {
		if (hud != null) {
			syncHud();
			if (track >= 0) {
				hud.play(track, loop, inRace);
			}
		}
	}

	private static void clearHud() {
		if (hud != null) {
			hud.stop();
		}
	}

	private static void syncHud() {
		if (hud != null) {
			hud.setVolume(playerStats[1], playerStats[3]);
		}
	}

	/**
	 * Each pair (13,14), (15,16), (17,18) forms one 64-bit word, high int first, and the result
	 * counts in how many of the three words the bit is set, 0 to 3. Cheats override it, checked in
	 * the order 7, 6, 5, so cheat 5 wins with 3.
	 */
	public static final int getMedal(int bit) {
		long mask = 1L << bit;
		long sum = 0L;
		sum += ((((long) ((long) (playerStats[13]) << 32) | ((long) playerStats[14] & 4294967295L)) & mask) >>> bit);
		sum += ((((long) ((long) (playerStats[15]) << 32) | ((long) playerStats[16] & 4294967295L)) & mask) >>> bit);
		sum += ((((long) ((long) (playerStats[17]) << 32) | ((long) playerStats[18] & 4294967295L)) & mask) >>> bit);
		if (GameEngine.isCheatEnabled(7)) {
			sum = 1L;
		}
		if (GameEngine.isCheatEnabled(6)) {
			sum = 2L;
		}
		if (GameEngine.isCheatEnabled(5)) {
			sum = 3L;
		}
		return (int) sum;
	}

	/**
	 * Returns false when the event already holds at least times medals. Events below 32 use the
	 * low ints 14, 16, 18 and the rest the high ints: item 40 with times 2 sets bit 8 of
	 * playerStats[13] and [15], and getMedal(40) then reads bit 40 of two words, giving 2.
	 */
	public static final boolean awardMedal(int item, int times) {
		int owned = getMedal(item);
		if (owned != 0 && owned >= times) {
			return false;
		}
		int word = (item < 32) ? 1 : 0;
		int flag = item < 32 ? (1 << item) : (1 << (item - 32));
		int offset = 13 + word;
		// This marks the bit in the first `times` words. Example: times 2 sets it in slots offset
		// and offset+2, so getMedal then returns 2.
		int end = offset + times * 2;
		for (int i = offset; i < end; i += 2) {
			playerStats[i] |= flag;
		}
		int category = Storage.tableValue(156, item, 9);
		if (category >= 0 && (playerStats[8] & (1 << category)) == 0) {
			int required = Storage.tableValue(156, item, 10);
			// The achievement is granted only on the award that crosses the required count, not on
			// later ones.
			if (owned < required && times >= required) {
				grantAchievement(category);
			}
		}
		return true;
	}

	/**
	 * Lower results are better, and any result beats an empty 0. Only beating an existing record
	 * raises pendingFlags bit 1, so a first result shows no record screen.
	 */
	public static void recordScore(int item, int value, boolean save) {
		int old = scores[item];
		if (old == 0 || value < old) {
			scores[item] = value;
			showScore();
			if (old != 0) {
				pendingFlags |= 1;
			}
			if (save) {
				saveScores();
			}
		}
	}

	/**
	 * Text arg 14 shows text 192 when no result exists.
	 */
	private static final void showScore() {
		int score = scores[selectedItem];
		if (score == 0) {
			Storage.setTextArg(14, Storage.text(192));
		} else {
			String text = score < 0 ? String.valueOf(Math.abs(score)) : (Storage.formatTime(score));
			Storage.setTextArg(14, text);
		}
	}

	/**
	 * The count of newly unlocked events goes to text arg 7 for screen 12, and the new total is
	 * saved at once.
	 */
	public static final void addPoints(int points) {
		if (points > 0) {
			int old = playerStats[19];
			int next = old + points;
			int earned = 0;
			for (int i = 0; i < 60; i++) {
				// The threshold for index i is max(0, i-1)*100, the same scale canUnlock uses.
				// Example: old 50 plus 200 points crosses 100 and 200, so earned is 2. Threshold 0
				// never counts.
				// The bonus events (type 6) are unlocked by medals, not by points, as in canUnlock.
				int threshold = Math.max(0, i - 1) * 100;
				if (threshold > old && threshold <= next && Storage.tableValue(156, i, 0) != 6) {
					earned++;
				}
			}
			if (earned > 0) {
				Storage.setTextArg(7, String.valueOf(earned));
				pendingFlags |= 8;
			}
			playerStats[19] += points;
			saveSettings();
		}
	}

	/**
	 * Sets the item's bit in playerStats[8], fills text arg 6 with the item name and its category
	 * name, and raises flag 4 for nextAction.
	 */
	private static final void grantAchievement(int item) {
		int title = Storage.tableValue(149, item, 0);
		int category = Storage.tableValue(151, Storage.tableValue(149, item, 1), 0);
		Storage.setTextArgs(6, new String[]{Storage.text(title), Storage.text(category)});
		Storage.setText(202, Storage.text(203));
		pendingFlags |= 4;
		playerStats[8] |= 1 << item;
		saveSettings();
	}

	private static final int lowestMedalIn(int row) {
		byte heap = levelTables[1][row][4];
		int cost = 4;
		byte[][] options = levelTables[heap];
		// The last row is left out, and counts start at 4, above the highest count getMedal can
		// give.
		for (int i = 0, n = options.length - 1; i < n; i++) {
			byte[] option = options[i];
			int current = getMedal(option[4]);
			cost = Math.min(cost, current);
		}
		return cost;
	}

	/**
	 * Screen 1 is rebuilt from its master copy each visit. Entry 188 stays only when bit 22 or 23
	 * of playerStats[8] is set or cheat 8 is on; the last row is left without a medal kind.
	 */
	private static final void updateItemTypes() {
		levelTables[1] = copyRows(listTable);
		int flags = playerStats[8];
		if ((flags & 4194304) == 0 && (flags & 8388608) == 0 && !GameEngine.isCheatEnabled(8)) {
			removeEntry(1, 188);
		}
		for (int i = 0, n = levelTables[1].length - 1; i < n; i++) {
			byte[] row = levelTables[1][i];
			if (getLabel(row) != 188) {
				// Kind indexes from 20 up show the lowest medal among each entry's options.
				row[1] = (byte) (20 + lowestMedalIn(i));
			}
		}
	}

	/**
	 * Screen 7 loses entries 190 and 191 while bits 22 and 23 are unset, unless cheat 8 is on.
	 * Other type 3 screens show each event's medal count as kind 20 + getMedal, with the last row
	 * left out. Writes to row[1] reach the master copies too, since copyRows shares the row
	 * arrays.
	 */
	private static final void updateCardType(int index) {
		if (index == 7) {
			if (!GameEngine.isCheatEnabled(8)) {
				levelTables[index] = copyRows(shopTable);
				int flags = playerStats[8];
				if ((flags & 4194304) == 0) {
					removeEntry(index, 190);
				}
				if ((flags & 8388608) == 0) {
					removeEntry(index, 191);
				}
			}
		} else {
			for (int i = 0, n = levelTables[index].length - 1; i < n; i++) {
				byte[] row = levelTables[index][i];
				row[1] = (byte) (20 + getMedal(row[4]));
			}
		}
	}

	/**
	 * Picks the screen shown after a finished race, one pending notice per call: 10 for an
	 * achievement, 11 for a new record, 12 for points unlocks, 13 when the lowest medal over
	 * events 0 to 57 first reaches 1 or 2, else 2. Reaching 3 everywhere grants achievement 20 and
	 * shows 10 at once, so its flag 4 is cleared here.
	 */
	private static final int nextAction() {
		int flags;
		int max;
		if ((pendingFlags & 4) != 0) {
			pendingFlags &= ~4;
			return 10;
		}
		if ((pendingFlags & 1) != 0) {
			pendingFlags &= ~1;
			return 11;
		}
		if ((pendingFlags & 8) != 0) {
			pendingFlags &= ~8;
			return 12;
		}
		flags = playerStats[8];
		max = lowestMedal();
		if (max != 4) {
			if ((flags & 4194304) == 0 && max >= 1) {
				playerStats[8] |= 4194304;
				saveSettings();
				return 13;
			}
			if ((flags & 8388608) == 0 && max >= 2) {
				playerStats[8] |= 8388608;
				saveSettings();
				return 13;
			}
			if (max == 3 && (flags & 1048576) == 0) {
				grantAchievement(20);
				pendingFlags &= ~4;
				return 10;
			}
		}
		return 2;
	}

	/**
	 * Lowest medal count over events 0 to 57; 58 and 59 are left out of it.
	 */
	private static final int lowestMedal() {
		int min = 4;
		for (int i = 0; i < 58; i++) {
			min = Math.min(min, getMedal(i));
		}
		return min;
	}

	/**
	 * True when any row but the last of that screen holds an event canUnlock allows.
	 */
	private static final boolean hasAvailable(int icon) {
		byte[][] rows = levelTables[icon];
		for (int i = 0, n = rows.length - 1; i < n; i++) {
			if (canUnlock(rows[i][4])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Events not of type 6 need max(0, item - 1) * 100 points, so item 5 needs 400 and items 0 and
	 * 1 need none; cheat 3 waives this. Of type 6, only 58 (bit 22) and 59 (bit 23) open, or any
	 * with cheat 8.
	 */
	private static final boolean canUnlock(int item) {
		boolean achievement = false;
		int category = Storage.tableValue(156, item, 0);
		achievement = category == 6;
		if (!achievement) {
			int required = Math.max(0, item - 1) * 100;
			if (playerStats[19] < required && !GameEngine.isCheatEnabled(3)) {
				return false;
			}
			return true;
		}
		int flags = playerStats[8];
		if ((item == 58 && (flags & 4194304) != 0) || (item == 59 && (flags & 8388608) != 0) || GameEngine.isCheatEnabled(8)) {
			return true;
		}
		return false;
	}

	private static final void selectItem(int item) {
		String desc3;
		String desc2;
		String desc1;
		selectedItem = item;
		int category = Storage.tableValue(156, item, 0);
		int price1 = Storage.tableValue(156, item, 5);
		int price2 = Storage.tableValue(156, item, 6);
		int price3 = Storage.tableValue(156, item, 7);
		int achievement = Storage.tableValue(156, item, 9);
		int name = Storage.tableValue(155, category, 0);
		int detail = Storage.tableValue(155, category, 1);
		int mode = Storage.tableValue(155, category, 2);
		int metaIcon = Storage.tableValue(155, category, 3);
		desc1 = null;
		desc2 = null;
		desc3 = null;
		switch (mode) {
			case 2:
				desc1 = String.valueOf(price1);
				desc2 = String.valueOf(price2);
				desc3 = String.valueOf(price3);
				break;
			case 1:
				desc1 = Storage.formatTime(price1 * 60);
				desc2 = Storage.formatTime(price2 * 60);
				desc3 = Storage.formatTime(price3 * 60);
				break;
			case 4:
				desc1 = Storage.formatTimeLong(price1 * 60);
				desc2 = Storage.formatTimeLong(price2 * 60);
				desc3 = Storage.formatTimeLong(price3 * 60);
				break;
			case 3:
				desc3 = new StringBuffer().append('\n').append(Storage.text(price3 + 127)).toString();
				if (hintTexts[price3] != null) {
					desc3 = new StringBuffer().append(desc3).append(hintTexts[price3]).toString();
				}
				desc2 = new StringBuffer().append('\n').append(Storage.text(price2 + 127)).toString();
				if (hintTexts[price2] != null) {
					desc2 = new StringBuffer().append(desc2).append(hintTexts[price2]).toString();
				}
				desc1 = new StringBuffer().append('\n').append(Storage.text(price1 + 127)).toString();
				if (hintTexts[price1] != null) {
					desc1 = new StringBuffer().append(desc1).append(hintTexts[price1]).toString();
				}
				desc3 = new StringBuffer().append(desc1).append(desc2).append(desc3).append('\n').toString();
				desc2 = new StringBuffer().append(desc1).append(desc2).append('\n').toString();
				desc1 = new StringBuffer().append(desc1).append('\n').toString();
				break;
		}
		// Icon 205 also names the item from each category that the event's vehicle code includes.
		if (metaIcon == 205) {
			int mask = RaceScene.getVehicleCode(Storage.tableValue(156, item, 3), Storage.tableValue(153, Storage.tableValue(156, item, 1), 0));
			// Index of the lowest set bit within each category mask.
			int bits1 = mask & flagMasks[0];
			// Example: bits 0b10100 gives (b & -b) - 1 = 0b11, so the index is 2. An empty mask
			// gives -1, so all bits are counted.
			int slot1 = GameEngine.bitCount((bits1 & -bits1) - 1);
			int bits2 = mask & flagMasks[1];
			int slot2 = GameEngine.bitCount((bits2 & -bits2) - 1);
			int bits3 = mask & flagMasks[2];
			int slot3 = GameEngine.bitCount((bits3 & -bits3) - 1);
			int bits4 = mask & flagMasks[3];
			int slot4 = GameEngine.bitCount((bits4 & -bits4) - 1);
			// A fourth slot at 21 or above, including an empty mask, uses text 88 instead.
			Storage.setTextArgs(17, new String[]{Storage.text(Storage.tableValue(149, slot1, 0)),
					Storage.text(Storage.tableValue(149, slot2, 0)), Storage.text(Storage.tableValue(149, slot3, 0)),
					Storage.text(slot4 < 21 ? Storage.tableValue(149, slot4, 0) : 88)});
			Storage.setText(205, Storage.text(17));
		}
		int summaryId = 203;
		if (desc1 != null) {
			Storage.setTextArgs(16, new String[]{desc3, desc2, desc1});
			summaryId = 16;
		}
		// Category 5 events show their flags as well; describeFlags writes text 200, so summaryId
		// 200 keeps that text in place.
		if (category == 5) {
			Storage.setText(204, Storage.text(summaryId));
			describeFlags(item, null, true);
			summaryId = 200;
		}
		boolean flag = false;
		if (achievement >= 0 && (playerStats[8] & (1 << achievement)) == 0) {
			flag = true;
		}
		Storage.setText(198, Storage.text(name));
		Storage.setText(200, Storage.text(summaryId));
		Storage.setText(199, Storage.text(detail));
		Storage.setText(201, Storage.text(metaIcon));
		Storage.setText(202, Storage.text(flag ? 196 : 203));
		levelTables[2] = copyRows(menuTable);
		if (category == 2 || category == 3) {
			if (category == 6) {
				removeEntry(2, -1);
			}
		} else {
			removeEntry(2, 182);
		}
		selectCategory(item);
		showScore();
	}

	/**
	 * Must run before getUnlocks is used for this event, since it sets categoryIndex.
	 */
	private static final void selectCategory(int item) {
		int category = Storage.tableValue(153, Storage.tableValue(156, item, 1), 0);
		categoryIndex = category;
		Storage.setText(197, Storage.text(156 + categoryIndex));
	}

	/**
	 * Only the outer array is new; the row arrays are shared with source, so writes to row bytes
	 * reach the master tables.
	 */
	private static final byte[][] copyRows(byte[][] source) {
		byte[][] copy = new byte[source.length][];
		System.arraycopy(source, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Bits 0 to 13 of column 8 of table 156 each give text i + 127; a nonzero hints[i] hides bit
	 * i. Bits 0 to 4 are grouped under heading 193 and the rest under heading 194, which is
	 * written once before the first of them. The result also goes to text 200.
	 */
	public static final String describeFlags(int item, int[] hints, boolean showKind) {
		StringBuffer text = new StringBuffer();
		int flags = Storage.tableValue(156, item, 8);
		boolean pending = false;
		boolean has2 = false;
		for (int i = 0; i < 14; i++) {
			if ((flags & (1 << i)) != 0 && (hints == null || hints[i] == 0)) {
				if (i <= 4) {
					pending = true;
				} else {
					has2 = true;
				}
			}
		}
		if (pending) {
			text.append(Storage.text(193));
		}
		for (int i = 0; i < 14; i++) {
			if ((flags & (1 << i)) != 0 && (hints == null || hints[i] == 0)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				if (i > 4 && has2) {
					if (pending) {
						text.append('\n');
					}
					text.append(Storage.text(194));
					text.append('\n');
					has2 = false;
				}
				text.append(Storage.text(i + 127));
				if (showKind && hintTexts[i] != null) {
					text.append(' ');
					text.append(hintTexts[i]);
				}
			}
		}
		String result = text.toString();
		Storage.setText(200, result);
		return result;
	}

	private static final void drawLoading(Graphics g) {
		int bg = -5957872;
		g.setColor(bg);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		frames++;
		if (message != null) {
			drawShadowText(g, GameEngine.smallFont, 0xffffffff, message, 5, GameEngine.screenHeight - GameEngine.smallFontHeight - 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the background bands, the header with icon and title, then the list clipped to the
	 * list band, then the scroll arrows and the footer message. Type 2 screens draw no list, type
	 * 5 draws player stats, and the rest draw icon rows when row 0 has a kind, else plain text
	 * rows.
	 */
	private static final void drawMenu(Graphics g, int index) {
		int bg = -5957872;
		g.setColor(bg);
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		int type = itemType(index);
		byte[] meta = itemTable[index];
		byte[][] rows = type != 1 ? levelTables[index] : tempRows;
		if (rows == null) {
			return;
		}
		int rowCount = rows.length;
		int textY = 0;
		drawScrollingBg(g, Storage.getImage(114), 0, midLineY);
		g.setColor(-7597042);
		g.fillRect(0, topLineY, GameEngine.screenWidth, rowHeight);
		g.fillRect(0, midLineY, GameEngine.screenWidth, rowHeight);
		g.fillRect(0, bottomBarY, GameEngine.screenWidth, GameEngine.screenHeight - bottomBarY);
		g.setColor(-13883095);
		g.drawLine(0, topLineY, GameEngine.screenWidth, topLineY);
		g.drawLine(0, headerHeight, GameEngine.screenWidth, headerHeight);
		g.drawLine(0, midLineY, GameEngine.screenWidth, midLineY);
		g.drawLine(0, separatorY, GameEngine.screenWidth, separatorY);
		g.drawLine(0, bottomBarY, GameEngine.screenWidth, bottomBarY);
		int title = screenTitle(index);
		int headerY = 2;
		int headerX = 2;
		int icon = meta[2];
		if (icon > 0) {
			headerX += Storage.getImageWidth(icon) + 1;
			drawKind(icon, 2, 2);
		}
		if (title != -1) {
			int hintOffset = 0;
			boolean scrolling = hintBuffers[0][0] != 0;
			if (scrolling) {
				hintOffset = nextScrollPos(hintBuffers[0]);
				headerX = GameEngine.screenWidth - hintOffset;
			}
			drawShadowText(g, GameEngine.menuFont, -217033, Storage.text(title), headerX, headerY, Graphics.TOP | Graphics.LEFT);
		}
		layoutList(currentIndex, true, false);
		// Adding 512 before the shift rounds the fixed-point offset to the nearest pixel.
		int listY = (scrollPixels + 512) >> 10;
		listY += contentTop;
		g.setClip(4, contentTop, textWidth, listHeight);
		switch (type) {
			case 2:
				break;
			case 5:
				drawPlayerStats(g, listY);
				break;
			default:
				if (rows[0][1] >= 0) {
					drawList(g, rows, rowCount, listY);
				} else {
					drawRows(g, type, rows, rowCount, listY);
				}
				break;
		}
		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		if (showUpArrow) {
			int arrowY = topLineY + 2;
			GameEngine.drawSprite(15, GameEngine.screenWidth >> 1, arrowY, 0);
		}
		if (showDownArrow) {
			int arrowY = midLineY + 2;
			GameEngine.drawSprite(15, GameEngine.screenWidth >> 1, arrowY, 1);
		}
		if (message != null) {
			int scrollX = GameEngine.screenWidth - (msgScroll >> 10);
			int msgY = separatorY + 1 + textY;
			drawShadowText(g, GameEngine.smallFont, 0xffffffff, message, scrollX, msgY, Graphics.TOP | Graphics.LEFT);
			// After msgTicks runs out, the footer moves 1.5 pixels (1536 / 1024) per frame and
			// wraps at msgScrollLimit.
			if (--msgTicks < 0) {
				msgScroll += 1536;
				if (msgScroll >= msgScrollLimit) {
					msgScroll -= msgScrollLimit;
				}
			}
		}
	}

	private static final void drawBackground(Graphics g) {
		background.blur();
		background.draw(g, 0, headerHeight);
	}

	/**
	 * The image is cut into as many horizontal strips as table 157 has rows; each strip is shifted
	 * by that row's offset (10-bit fixed point), starting at frameCount % cycle so the offsets
	 * rotate over frames. When randomRange(0, 3) returns 0 the strip is also stamped into the
	 * background sprite, which the next blur spreads.
	 */
	private static final void drawScrollingBg(Graphics g, Image image, int xPos, int yPos) {
		drawBackground(g);
		int cycle = Storage.tableSize(157);
		int index = GameEngine.frameCount % cycle;
		int chunk = image.getHeight() / cycle;
		xPos -= 5;
		yPos -= image.getHeight();
		GameEngine.saveClip();
		for (int i = 0; i < cycle; i++) {
			int offset = Storage.tableValue(157, index, 0) >> 10;
			int y = yPos + i * chunk;
			GameEngine.clipTo(0, y, GameEngine.screenWidth, chunk);
			g.drawImage(image, xPos + offset, yPos, Graphics.TOP | Graphics.LEFT);
			if (GameEngine.randomRange(0, 3) == 0) {
				int gx = xPos + offset;
				int gy = y - headerHeight;
				gy -= 2;
				background.drawMasked(gx, gy, Storage.imageSource(158), 0, i * chunk, Storage.getImageWidth(158), chunk);
			}
			index++;
			if (index >= cycle) {
				index = 0;
			}
		}
		GameEngine.restoreClip();
	}

	/**
	 * Puts the cursor row at the top, within -maxScroll to 0: cursor 5, row size 16 and maxScroll
	 * 48 give -80, clamped to -48.
	 */
	private static final void clampScroll(int rowSize) {
		scrollY = -cursor * rowSize;
		if (scrollY < -maxScroll) {
			scrollY = -maxScroll;
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
	}

	/**
	 * Content that fits is centred; the shift applies to the difference, so scrollY is (viewHeight
	 * - contentHeight) / 2. Otherwise the list band is cut to whole rows and centred: 100 pixels
	 * with 16-pixel rows gives 6 rows (96) and contentTop moves down 2. flag1 eases scrollPixels a
	 * quarter of the gap per frame; otherwise it jumps.
	 */
	private static final void layoutList(int index, boolean flag1, boolean flag2) {
		showUpArrow = false;
		showDownArrow = false;
		int type = itemType(index);
		byte[][] rows = type != 1 ? levelTables[index] : tempRows;
		if (rows == null) {
			return;
		}
		int rowCount = rows.length;
		viewHeight = footerTop - headerHeight;
		viewHeight -= 4;
		contentHeight = totalHeight(rows);
		contentTop = headerHeight + 2;
		listHeight = footerTop;
		listHeight -= 2;
		listHeight -= contentTop;
		if (viewHeight >= contentHeight) {
			scrollY = viewHeight - contentHeight >> 1;
			scrollPixels = scrollY << 10;
			maxScroll = contentHeight - listHeight;
			return;
		}
		int size = getRowHeight(rows[0]);
		int oldHeight = listHeight;
		int visibleRows = listHeight / size;
		listHeight = visibleRows * size;
		oldHeight -= listHeight;
		oldHeight /= 2;
		contentTop += oldHeight;
		maxScroll = contentHeight - listHeight;
		// On type 1 and 5 screens the cursor is the first visible row, kept so the last page stays
		// full.
		if (type == 1 || type == 5) {
			if (cursor > rowCount - visibleRows) {
				cursor = rowCount - visibleRows;
			}
			clampScroll(size);
		} else {
			if (flag2) {
				clampScroll(size);
			}
			int offset = -scrollY;
			int first = offset / size;
			int last = first + visibleRows;
			// With more than two rows visible the list scrolls one row early, so the cursor is not
			// left on the edge row; with fewer it scrolls only when the cursor leaves the view.
			if (visibleRows > 2) {
				if (cursor <= first) {
					offset -= size;
				}
				if (cursor >= last - 1) {
					offset += size;
				}
			} else {
				if (cursor < first) {
					offset -= size;
				}
				if (cursor > last - 1) {
					offset += size;
				}
			}
			if (offset > maxScroll) {
				offset = maxScroll;
			}
			if (offset < 0) {
				offset = 0;
			}
			scrollY = -offset;
		}
		if (flag1) {
			int diff = (scrollY << 10) - scrollPixels;
			if (diff < -3 || diff > 3) {
				scrollPixels += diff / 4;
			} else {
				scrollPixels += diff;
			}
		} else {
			scrollPixels = scrollY << 10;
		}
		showUpArrow = scrollY < 0;
		showDownArrow = scrollY > -maxScroll;
	}

	/**
	 * Each row is centred and stepped by the menu font height plus 2; drawing stops below the
	 * clip. Type 1 lines come from Storage.lineText; other rows use their fitted labels unless the
	 * selected row's marquee is active, which draws the full text at its scroll position.
	 */
	private static final void drawRows(Graphics g, final int type, final byte[][] rows, final int rowCount, int yPos) {
		int half = GameEngine.screenWidth >> 1;
		for (int i = 0, n = rowCount; i < n; i++) {
			if (yPos > 0) {
				byte[] row = rows[i];
				int label = getLabel(row);
				if (label != -1) {
					int color = -217033;
					if (i == cursor && type != 1 && type != 5) {
						color = -1;
					}
					if (row[5] == 0) {
						color = -13883095;
					}
					if (type != 1) {
						if (i == cursor && hintBuffers[1][0] != 0) {
							int pos = nextScrollPos(hintBuffers[1]);
							int strX = GameEngine.screenWidth - pos;
							drawShadowText(g, GameEngine.menuFont, color, Storage.text(label), strX, yPos, Graphics.TOP | Graphics.LEFT);
						} else {
							int cost = Storage.measure(Storage.rowLabel(i), GameEngine.menuFont);
							cost >>= 1;
							int strX = half - cost;
							drawShadowText(g, GameEngine.menuFont, color, Storage.rowLabel(i), strX, yPos, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						g.setColor(color);
						g.setFont(GameEngine.menuFont);
						g.drawString(Storage.lineText(label), half, yPos, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			int rowHeight = GameEngine.menuFont.getHeight();
			yPos += rowHeight;
			yPos += 2;
			if (yPos > g.getClipY() + g.getClipHeight()) {
				break;
			}
		}
	}

	/**
	 * Returns the current position and then, once the delay in buffer[4] has run out, steps it by
	 * 1.5 pixels in buffer[5]'s direction, turning at the bounds. For width 200, affix 6 and
	 * screenWidth 176, the text's x goes back and forth between 10 and -26.
	 */
	private static final int nextScrollPos(int[] buffer) {
		int pos = buffer[1];
		int result = pos >> 10;
		if (--buffer[4] < 0) {
			int left = buffer[2];
			int right = buffer[3];
			int next = pos + 1536 * buffer[5];
			buffer[1] = next;
			if (next >= left || next < right) {
				buffer[5] *= -1;
			}
		}
		return result;
	}

	/**
	 * One x is used for every row: for screenWidth 176, widest label 100 and icon width 16, it is
	 * (176 - (100 - 16 - 4)) / 2 = 48, and never less than icon width + 8. Icons and labels are
	 * centred vertically within the row height of row 0.
	 */
	private static final void drawList(Graphics g, final byte[][] rows, final int rowCount, int yPos) {
		int rowHeight = getRowHeight(rows[0]);
		int labelYOffset = rowHeight - GameEngine.menuFontHeight;
		labelYOffset >>= 1;
		int kind = rows[0][1];
		int kindCode = getKind(kind);
		int iconW = GameEngine.getSpriteWidth(kindCode);
		int iconH = GameEngine.getSpriteHeight(kindCode);
		int iconYOffset = 0;
		if (iconH < rowHeight) {
			iconYOffset = rowHeight - iconH;
			iconYOffset >>= 1;
		}
		int labelXOffset = maxTextWidth(rows);
		labelXOffset -= iconW;
		labelXOffset -= 4;
		labelXOffset = GameEngine.screenWidth - labelXOffset;
		labelXOffset >>= 1;
		int minLabelXOffset = iconW + 8;
		if (labelXOffset < minLabelXOffset) {
			labelXOffset = minLabelXOffset;
		}
		int x = labelXOffset;
		for (int i = 0; i < rowCount; i++) {
			if (yPos > 0) {
				byte[] row = rows[i];
				int label = getLabel(row);
				int typeIndex = row[1];
				if (typeIndex >= 0) {
					drawKind(typeIndex, x - 4, yPos + iconYOffset);
					drawRowHint(g, row, x - 4, yPos + iconYOffset);
				}
				int color = -217033;
				if (i == cursor) {
					color = -1;
				}
				if (rows[i][5] == 0) {
					color = -13883095;
				}
				int textX = x;
				if (i == cursor && hintBuffers[1][0] != 0) {
					int pos = nextScrollPos(hintBuffers[1]);
					textX = GameEngine.screenWidth - pos;
					drawShadowText(g, GameEngine.menuFont, color, Storage.text(label), textX, yPos + labelYOffset, Graphics.TOP | Graphics.LEFT);
				} else {
					drawShadowText(g, GameEngine.menuFont, color, Storage.rowLabel(i), textX, yPos + labelYOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (yPos > g.getClipY() + g.getClipHeight()) {
				break;
			}
			yPos += rowHeight;
		}
	}

	/**
	 * Two dark copies at +2 and +1 pixels are drawn under the text.
	 */
	private static final void drawShadowText(Graphics g, Font font, int color, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(-7597042);
		g.drawString(text, x + 2, y + 2, anchor);
		g.setColor(-16119286);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	private static void setLabel(byte[] row, int value) {
		row[0] = (byte) value;
	}

	/**
	 * Labels are read unsigned, so byte -1 alone means no label.
	 */
	private static int getLabel(byte[] row) {
		byte value = row[0];
		if (value != -1) {
			return value & 255;
		} else {
			return -1;
		}
	}

	private static final int getKind(int row) {
		int index = slotInfo[row][0];
		int value = kindCodes[index];
		return value;
	}

	private static final void drawKind(int row, int x, int y) {
		int index = slotInfo[row][0];
		int code = kindCodes[index];
		int arg0 = slotInfo[row][1 + 0];
		GameEngine.drawSprite(code, x, y, arg0);
	}

	/**
	 * Rows with a kind are as tall as the taller of sprite and font, or the sprite alone when
	 * unlabelled; plain rows are the font height. Two pixels of spacing are added.
	 */
	private static final int getRowHeight(byte[] row) {
		int label = getLabel(row);
		int maxHeight = 0;
		int value = row[1];
		if (value >= 0) {
			int k = getKind(value);
			maxHeight = GameEngine.getSpriteHeight(k);
			if (label != -1) {
				maxHeight = Math.max(GameEngine.menuFontHeight, maxHeight);
			}
		} else {
			maxHeight = GameEngine.menuFontHeight;
		}
		maxHeight += 2;
		return maxHeight;
	}

	/**
	 * Assumes every row is as tall as row 0, which must exist.
	 */
	private static final int totalHeight(byte[][] rows) {
		int height = getRowHeight(rows[0]) * rows.length;
		return height;
	}

	private static final int maxTextWidth(byte[][] rows) {
		int max = 0;
		for (int i = 0, n = rows.length; i < n; i++) {
			byte[] row = rows[i];
			int label = getLabel(row);
			if (label != -1) {
				int w = Storage.measureText(label, GameEngine.menuFont);
				if (w > max) {
					max = w;
				}
			}
		}
		return max;
	}

	/**
	 * All rows use row 0's kind for the icon offset. Each label is fitted into Storage's row label
	 * i, which drawRows and drawList read, while the full width goes to rowWidths for the marquee.
	 */
	private static final void layoutRows(int index) {
		byte[][] rows = levelTables[index];
		for (int i = 0, n = rows.length; i < n; i++) {
			byte[] row = rows[i];
			int label = getLabel(row);
			int kindCode = -1;
			kindCode = rows[0][1];
			int offset = 0;
			int affix = 0;
			offset = 4;
			if (kindCode >= 0) {
				kindCode = getKind(kindCode);
				affix = GameEngine.getSpriteWidth(kindCode);
				affix += 4;
				offset = affix;
			}
			String fullText = Storage.text(label);
			Storage.fitLabel(fullText, i, textWidth - offset, GameEngine.menuFont);
			int width = Storage.measure(fullText, GameEngine.menuFont);
			width += offset;
			rowWidths[i] = width;
		}
	}

	/**
	 * Returns true when a soft key was handled, so update skips the rest of the frame. In menus
	 * 131072 uses itemTable column 3 and 262144 or 524288 column 4, matching the labels moveTo
	 * passed to setSoftKeys, and the label row's action runs with argument -1.
	 */
	private static final boolean handleSelect() {
		int keys = GameEngine.pollSoftKeys();
		if (keys != 0) {
			switch (screenMode) {
				case 1: {
					int action = -1;
					if (keys == 131072 && hasFocusItem) {
						action = 3;
					}
					if (keys == 262144 && hasAction) {
						action = 4;
					}
					if (keys == 524288 && hasAction) {
						action = 4;
					}
					if (action >= 0) {
						int keyMap = itemTable[currentIndex][action];
						if (keyMap >= 0) {
							byte[] item = GameEngine.softKeyLabels[keyMap];
							handleAction(item[3], -1);
						}
					}
					break;
				}
				case 2:
					// In a race, 131072 or 524288 leaves the race, and 262144 goes to screen 15.
					if (keys == 131072 || keys == 524288) {
						GameEngine.clearKeys();
						exitScreen();
					}
					if (keys == 262144) {
						GameEngine.clearKeys();
						// A finished category 5 race records RaceScene.player.score, the score its
						// results recorded, and saves it; before the finish it is 0 and nothing is
						// recorded.
						int action = Storage.tableValue(156, selectedItem, 0);
						if (action == 5 && RaceScene.player.score != 0) {
							recordScore(selectedItem, RaceScene.player.score, true);
							Storage.setText(201, Storage.text(204));
						}
						changeScreen(15, false);
					}
					break;
				default:
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Entering a race ends a pause, starts the track in race mode, and offers both soft keys;
	 * leaving a race for a menu stops sound. Soft keys are hidden during races.
	 */
	private static void setMode(int mode) {
		if (mode == 2) {
			if (paused) {
				paused = false;
				GameEngine.clearKeys();
			}
			playSelectedTrack(true);
			hasFocusItem = true;
			hasAction = true;
			RaceScene.invalidateHud(true);
		} else {
			if (mode == 1 && screenMode == 2) {
				clearHud();
				RaceScene.invalidateHud(false);
			}
		}
		GameEngine.hideSoftKeys = mode == 2;
		screenMode = mode;
	}

	/**
	 * update counts these 30 frames down in race mode and then shows the screen.
	 */
	public static final void scheduleScreen(int screen) {
		pendingScreen = screen;
		pendingFrames = 30;
	}

	/**
	 * Screen 29 is a message box whose two soft keys are rewritten with btn1 and btn2 each time.
	 */
	private static final void showMessagePair(String title, String msg, int btn1, int btn2, int screen) {
		Storage.setText(211, title);
		Storage.setText(212, msg);
		itemTable[29][3] = (byte) btn1;
		itemTable[29][4] = (byte) btn2;
		setState(29, screen);
	}

	/**
	 * The parent is written after changeScreen, since a non-forward changeScreen records none.
	 */
	private static void setState(int index, int arg) {
		changeScreen(index, false);
		parentScreens[index] = (byte) arg;
	}

	/**
	 * Going back, the cursor of the screen left is saved as 0 unless the same screen is rebuilt
	 * (refreshMenu), and always as 0 on type 4 screens. enterScreen runs before setMode(1), so it
	 * still sees race mode when a race is left. currentIndex changes only after layout and cursor
	 * are set.
	 */
	private static void changeScreen(int index, boolean forward) {
		if (forward) {
			// A forward move saves the cursor and records the current screen as the new screen's
			// parent in parentScreens; action 3 returns to that parent.
			if (itemType(currentIndex) != 1) {
				savedCursors[currentIndex] = (byte) cursor;
			}
			if (index != currentIndex) {
				parentScreens[index] = (byte) currentIndex;
			}
		} else {
			byte savedCursor = (byte) (currentIndex != index ? 0 : cursor);
			if (itemTable[currentIndex][1] == 4) {
				savedCursor = 0;
			}
			savedCursors[currentIndex] = savedCursor;
		}
		if (currentIndex == 27) {
			savedCursors[0] = 0;
		}
		enterScreen(currentIndex, index);
		if (screenMode != 1) {
			setMode(1);
		}
		tempRows = (byte[][]) null;
		Storage.resetDynamicTexts(0);
		int type = itemType(index);
		if (type == 1) {
			buildLines(index, GameEngine.menuFont, textWidth);
		}
		// rowWidths must be filled before moveTo, because initRowMarquee reads rowWidths[cursor].
		// The array holds 24 entries, so no screen may have more rows than that.
		layoutRows(index);
		moveTo(index, savedCursors[index], 1, index != currentIndex);
		layoutList(index, false, false);
		initTitleMarquee(index);
		currentIndex = index;
		// First run with no vehicle leads to screen 20, with parent 0 marking that path for action
		// 14.
		if (index == 1 && playerStats[7] == -1) {
			parentScreens[20] = 0;
			changeScreen(20, false);
		} else if (type == 3 || index == 2) {
			// When a different slot was visited last, the message box 29 appears, returning to
			// this screen; the new slot is saved either way.
			int previous = playerStats[20];
			int slot = -1;
			slot = mapSlot(index);
			if (slot >= 0) {
				if (previous >= 0 && previous != slot) {
					showMessagePair(Storage.text(74), Storage.text(195), 5, -1, index);
				}
				playerStats[20] = slot;
				saveSettings();
			}
		}
	}

	/**
	 * Screen 2 maps to the event's category only when entered from screen 7; screens 3 to 6 map to
	 * slots 0 to 3; others give -1.
	 */
	private static final int mapSlot(int screen) {
		int slot = -1;
		switch (screen) {
			case 2:
				if (parentScreens[screen] == 7) {
					slot = categoryIndex;
				}
				break;
			case 4:
				slot = 1;
				break;
			case 5:
				slot = 2;
				break;
			case 6:
				slot = 3;
				break;
			default:
				if (screen == 3) {
					slot = 0;
				}
				break;
		}
		return slot;
	}

	/**
	 * Prepares screen next as screen index is left: preselects the current language on screen 28,
	 * fills the option texts of screen 18, refreshes volume, medal and unlock rows, and puts back
	 * the full card list when 17 is left. Every row's enabled flag is then computed from its
	 * condition. Screen 17 is replaced by a copy holding only enabled rows, so its cursor indexes
	 * that copy.
	 */
	private static final void enterScreen(final int index, int next) {
		int i;
		if (languageCode == null && next == 28 && Storage.languageIndex != 5) {
			savedCursors[28] = (byte) Storage.languageIndex;
		}
		if (next == 18) {
			setHintText(18, 6);
			setHintText(2, 4);
			setHintText(5, 5);
		}
		int type = itemType(next);
		if (screenMode == 2 && type == 4 && !paused) {
			clearHud();
		}
		// Settings are saved when screen 18 returns to its parent.
		if (index == 18 && next == parentScreens[18]) {
			saveSettings();
		}
		if (next == 19) {
			showVolume();
		}
		if (type == 3) {
			updateCardType(next);
		}
		if (next == 1) {
			updateItemTypes();
		}
		if (index == 17) {
			levelTables[index] = cardTable;
		}
		byte[][] rows = levelTables[next];
		int valid = 0;
		for (i = 0; i < rows.length; i++) {
			byte[] row = rows[i];
			byte value = row[6];
			boolean valid1 = checkCondition(value, row[4] & 255);
			row[5] = valid1 ? (byte) 1 : 0;
			valid += valid1 ? 1 : 0;
		}
		if (next == 17) {
			itemTable[17] = new byte[cardItem.length];
			System.arraycopy(cardItem, 0, itemTable[17], 0, itemTable[17].length);
			rows = new byte[valid][];
			int j = 0;
			for (i = 0; i < cardTable.length; i++) {
				if (cardTable[i][5] != 0) {
					rows[j] = new byte[7];
					System.arraycopy(cardTable[i], 0, rows[j], 0, 7);
					j++;
				}
			}
			levelTables[next] = rows;
		}
	}

	/**
	 * Writes Storage record id.
	 */
	private static void persist(final int id) {
		Storage.saveRecord(id);
	}

	private static void saveSettings() {
		Storage.writeInts(0, playerStats);
		persist(0);
	}

	/**
	 * Writes all 60 scores as ints to record 1; a failure is swallowed and nothing is saved.
	 */
	private static void saveScores() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			for (int i = 0; i < 60; i++) {
				out.writeInt(scores[i]);
			}
			out.close();
			Storage.writeRecord(1, buffer.toByteArray());
			persist(1);
		} catch (Exception e) {
		} finally {
			Storage.closeQuietly(out);
		}
	}

	/**
	 * Condition codes: 1 available count, 2 a result exists, 3 achievement bit type set (or cheat
	 * 2), 4 an unlockable event on screen type, 5 event type unlockable, 6 column 3 of the event
	 * negative, 7 screen 18 reached with parent 0. Code 0 and unknown codes allow the row.
	 */
	private static final boolean checkCondition(final int condition, final int type) {
		boolean allow = true;
		switch (condition) {
			case 1:
				allow = availableCount > 0;
				break;
			case 2:
				allow = scores[selectedItem] != 0;
				break;
			case 3:
				int flags = playerStats[8];
				int bit = 1 << type;
				if ((flags & bit) == 0 && !GameEngine.isCheatEnabled(2)) {
					allow = false;
				}
				break;
			case 4:
				allow = hasAvailable(type);
				break;
			case 5:
				allow = canUnlock(type);
				break;
			case 6:
				int save = Storage.tableValue(156, selectedItem, 3);
				allow = save < 0;
				break;
			case 7:
				allow = parentScreens[18] == 0;
				break;
		}
		return allow;
	}

	/**
	 * On screens other than types 1 and 5 an index outside the list wraps: -1 on 4 rows gives 3;
	 * those two types clamp instead. Disabled rows are skipped in the move's direction; running
	 * off an end returns to the old row, or with forceWrap restarts from row 0 in the other
	 * direction. Soft keys and the footer message follow the new row.
	 */
	private static void moveTo(final int index, int next, int direction, boolean forceWrap) {
		byte[][] rows = levelTables[index];
		boolean wrap = false;
		int old = -1;
		if (!forceWrap) {
			old = cursor;
		}
		int type = itemType(index);
		if (type == 1) {
			rows = tempRows;
		}
		int count = rows.length;
		wrap = type == 1 || type == 5 || next >= 0 && next < count ? false : true;
		if (wrap) {
			if (next < 0) {
				next = count - 1;
			}
			if (next >= count) {
				next = 0;
			}
		} else {
			if (next < 0) {
				next = 0;
			}
			if (next >= count) {
				next = count - 1;
			}
		}
		if (type != 1 && next >= 0) {
			while (rows[next][5] == 0) {
				if (direction == 0) {
					direction = 1;
				}
				next += direction;
				if (next < 0) {
					if (!forceWrap) {
						next = old;
						break;
					}
					next = 0;
					direction = -direction;
				}
				if (next >= count) {
					if (forceWrap) {
						next = 0;
						direction = -direction;
					} else {
						next = old;
						break;
					}
				}
			}
		}
		cursor = next;
		if (wrap || forceWrap) {
			layoutList(index, false, true);
		}
		hasFocusItem = true;
		hasAction = true;
		switch (index) {
			case 17: {
				int type2 = rows[cursor][3];
				if (type2 == 13) {
					int kind = rows[cursor][4];
					hasFocusItem = (getUnlocks() & (1 << kind)) == 0;
				}
				break;
			}
			default:
				if (index == 18 || index == 19) {
					int type2 = levelTables[index][cursor][3];
					if (type2 == 18) {
						hasFocusItem = false;
						break;
					}
					if (type2 == 17) {
						hasFocusItem = playerStats[2] != levelTables[index][cursor][4];
						break;
					}
				}
				// Screen 28 offers its action key only when reached from screen 18, so the first
				// language choice cannot be left without choosing.
				if (index == 28 && parentScreens[index] != 18) {
					hasAction = false;
				}
				break;
		}
		byte[] meta = itemTable[index];
		GameEngine.setSoftKeys(hasFocusItem ? meta[3] : -1, hasAction ? meta[4] : -1);
		if (old != cursor) {
			if (type != 1 || forceWrap) {
				int item = rows[cursor][2];
				String text = Storage.text(item);
				setMessage(text);
			}
		}
		initRowMarquee(index);
	}

	/**
	 * The selected row scrolls only when its width, including the icon offset, exceeds textWidth;
	 * type 1 screens have no row marquee.
	 */
	private static final void initRowMarquee(int index) {
		int type = itemType(index);
		if (type != 1) {
			int offset = 4;
			byte[][] rows = levelTables[index];
			int kind = rows[0][1];
			if (kind >= 0) {
				offset += GameEngine.getSpriteWidth(getKind(kind));
			}
			initMarquee(hintBuffers[1], rowWidths[cursor], offset);
		} else {
			hintBuffers[1][0] = 0;
		}
	}

	private static final void initTitleMarquee(int index) {
		int title = screenTitle(index);
		if (title != -1) {
			int offset = 2;
			int affix = itemTable[index][2];
			if (affix >= 0) {
				offset += Storage.getImageWidth(affix);
				offset += 1;
			}
			int width = Storage.measureText(title, GameEngine.menuFont);
			initMarquee(hintBuffers[0], width, offset);
		} else {
			hintBuffers[0][0] = 0;
		}
	}

	/**
	 * buffer[3] is the start and lower bound, (screenWidth - 4 - affix) << 10, and buffer[2] the
	 * upper bound, (width + 8 - affix) << 10; the first step waits 20 calls.
	 */
	private static final void initMarquee(int[] buffer, int width, int affix) {
		buffer[0] = 0;
		if (width > textWidth) {
			buffer[0] = 1;
			buffer[2] = width + 8;
			buffer[2] -= affix;
			buffer[2] <<= 10;
			buffer[3] = GameEngine.screenWidth;
			buffer[3] -= 4;
			buffer[3] -= affix;
			buffer[3] <<= 10;
			buffer[4] = 20;
			buffer[1] = buffer[3];
			buffer[5] = 1;
		}
	}

	/**
	 * Compared by reference, so only a different String object resets the scroll. Text wider than
	 * textWidth scrolls after 20 frames; shorter text keeps msgTicks at Integer.MAX_VALUE and
	 * stays at x = 4.
	 */
	private static final void setMessage(String text) {
		if (text != message) {
			msgScroll = 0;
			msgTicks = Integer.MAX_VALUE;
		}
		if (text != null) {
			msgWidth = Storage.measure(text, GameEngine.smallFont);
			msgScrollLimit = GameEngine.screenWidth + msgWidth;
			msgScrollLimit <<= 10;
			if (msgWidth > textWidth) {
				msgTicks = 20;
			} else {
				msgScroll = 4;
			}
			msgScroll = GameEngine.screenWidth - 4;
			msgScroll <<= 10;
		}
		message = text;
	}

	/**
	 * The 50 ms sleep gives the repaint a chance to draw the loading text before the caller
	 * continues with its work.
	 */
	public static final void showLoading(int messageIndex) {
		loading = true;
		message = Storage.text(messageIndex);
		GameEngine.setSoftKeys(-1, -1);
		GameEngine.hideSoftKeys = true;
		frames = 0;
		GameEngine.repaint();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the current menu, whose texts may have changed while loading.
	 */
	public static final void hideLoading() {
		loading = false;
		message = null;
		GameEngine.hideSoftKeys = screenMode == 2;
		refreshMenu();
	}

	public static final void refreshRender() {
		GameEngine.repaint();
	}

	/**
	 * Advances the startup step; step 2 moves on only through this.
	 */
	public static final void nextStep() {
		stepCounter++;
	}

	/**
	 * Appending to a StringBuffer turns a missing property into the text "null". The forced
	 * language is kept only when exactly two characters long. Screen size overrides default to the
	 * current size.
	 */
	public static final void readManifest() {
		String name = null;
		String version = null;
		name = readAppProperty("MIDlet-Name");
		name = new StringBuffer().append(name).append("").toString();
		midletInfo[0] = name;
		version = readAppProperty("MIDlet-Vendor");
		version = new StringBuffer().append(version).append("").toString();
		midletInfo[1] = version;
		version = readAppProperty("MIDlet-Version");
		version = new StringBuffer().append(version).append("").toString();
		midletInfo[2] = version;
		languageCode = readAppProperty("UNITYFORCELANGUAGE");
		if (languageCode == null || languageCode.length() != 2) {
			languageCode = null;
		}
		exitUrl = readAppProperty("UNITYEXITURL");
		exitLink = readAppProperty("UNITYEXITLINK");
		soundOn = getIntProperty("SOUNDDEFAULTOFF", 1) == 0;
		soundPresent = getIntProperty("SOUNDNOTPRESENT", 0) == 0;
		vibraOn = getIntProperty("VIBRADEFAULTOFF", 1) == 0;
		GameEngine.setScreenSize(getIntProperty("FORCEDSCREENWIDTH", GameEngine.screenWidth), getIntProperty("FORCEDSCREENHEIGHT", GameEngine.screenHeight));
		GameEngine.swapSoftKeys = getIntProperty("SOFTKEYSWAP", 0) != 0;
	}

	private static String readAppProperty(String key) {
		String value = null;
		value = ((MIDlet) NRKFMX.instance).getAppProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	/**
	 * Integers parse as such, "Y" gives 1 and "N" gives 0; anything else or a missing key gives
	 * fallback.
	 */
	private static int getIntProperty(String key, int fallback) {
		String value = readAppProperty(key);
		int result = fallback;
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				if (value.equals("Y")) {
					result = 1;
				} else if (value.equals("N")) {
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Each row's text is wrapped to width, with one blank line between paragraphs; runs of blank
	 * lines collapse to one and trailing blanks are dropped. Each line becomes a copy of row 0
	 * labelled with a new dynamic text id, so every line carries row 0's kind and action.
	 */
	private static final void buildLines(int menu, Font f, int width) {
		Vector<String> lines = new Vector<String>();
		byte[][] rows = levelTables[menu];
		int lastWidth = 0;
		for (int i = 0, count = rows.length; i < count; i++) {
			byte[] row = rows[i];
			int label = getLabel(row);
			String text = Storage.text(label);
			int start = 0;
			int end;
			while (start >= 0 && (end = wrapText(start, text, f, width)) >= 0) {
				String s = text.substring(start, end);
				s = s.trim();
				int len = s.length();
				if (len > 0 || lastWidth > 0) {
					lines.addElement(s);
				}
				lastWidth = len;
				start = end;
			}
			if (lastWidth > 0) {
				lines.addElement("");
				lastWidth = 0;
			}
		}
		byte[] model = levelTables[menu][0];
		int len = model.length;
		int lineCount = lines.size();
		for (int i = lineCount - 1; i >= 0; i--) {
			String s = (String) lines.elementAt(i);
			int length = s.length();
			if (length > 0) {
				lineCount = i + 1;
				break;
			}
		}
		byte[][] result = new byte[lineCount][len];
		Storage.resetDynamicTexts(result.length);
		for (int i = 0; i < result.length; i++) {
			byte[] row = result[i];
			System.arraycopy(model, 0, row, 0, len);
			String text = (String) lines.elementAt(i);
			int label = Storage.addText(text);
			setLabel(row, label);
		}
		tempRows = result;
	}

	// Returns where the next line starts, or -1 once the text is used up.
	private static final int wrapText(int start, String text, Font f, int width) {
		int pos = start;
		int len = text.length();
		if (start >= len) {
			return -1;
		}
		int lineStart = start;
		int end = start;
		while (true) {
			if (pos < len) {
				if (text.charAt(pos) > ' ') {
					pos++;
					continue;
				}
				// A space followed by '!', '?' or ':' does not end the word.
				char next;
				if (pos < len - 1 && ((next = text.charAt(pos + 1)) == '!' || next == '?' || next == ':')) {
					pos += 2;
					continue;
				}
			}
			int lineWidth = f.stringWidth(text.substring(lineStart, pos));
			if (end == lineStart && lineWidth > width) {
				do {
					pos--;
				} while (f.stringWidth(text.substring(lineStart, pos)) > width);
				// The cut point starts the next line; there is no space to skip.
				return pos;
			}
			if (lineWidth <= width) {
				end = pos;
			}
			if (lineWidth > width || pos >= len || text.charAt(pos) == '\n') {
				break;
			}
			pos++;
		}
		if (end >= len) {
			return end;
		}
		// Skips the space or newline that ended the line.
		end++;
		return end;
	}

	/**
	 * A label that is the very object returned by Storage.text(-1) is drawn centred as a heading
	 * with no value.
	 */
	private static final void drawPlayerStats(Graphics g, int y) {
		Font f = GameEngine.menuFont;
		String selected = Storage.text(-1);
		for (int i = 0; i < 5; i++) {
			String label = menuLabels[i];
			boolean sel = label == selected;
			if (sel) {
				drawShadowText(g, f, -217033, label, GameEngine.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawShadowText(g, f, -217033, label, 8, y, Graphics.TOP | Graphics.LEFT);
				drawShadowText(g, f, -217033, menuValues[i], GameEngine.screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
			}
			y += f.getHeight();
			y += 2;
		}
	}

	/**
	 * Marks unlocked items on screen 17, the current track on screen 19 and the current vehicle
	 * among action 14 rows on screen 20.
	 */
	private static void drawRowHint(Graphics g, byte[] row, int x, int y) {
		if (currentIndex == 17) {
			byte kind = row[4];
			int mask = getUnlocks();
			if ((mask & (1 << kind)) != 0) {
				drawKind(14, x, y);
			}
		}
		if (currentIndex == 19) {
			int value = playerStats[2];
			if (row[4] == value) {
				drawKind(26, x, y);
			}
		}
		if (currentIndex == 20 && row[3] == 14) {
			int value = playerStats[7];
			if (value == row[4]) {
				drawKind(6, x, y);
			}
		}
	}

	/**
	 * Text arg menu becomes text 62 when stat index is nonzero, else text 63.
	 */
	private static void setHintText(int menu, int index) {
		int value = playerStats[index];
		int key = 63;
		if (value != 0) {
			key = 62;
		}
		String text = Storage.text(key);
		Storage.setTextArg(menu, text);
	}

	/**
	 * Argument 1 restarts the splash timer at phase 0; any other value just advances it. A repaint
	 * follows in both cases.
	 */
	public static final void finishLoad(int arg) {
		boolean valid = false;
		if (arg == 1) {
			valid = true;
		}
		tickPhase(valid);
		GameEngine.repaint();
	}

	static {
		midletInfo = new String[3];
		introPhase = -1;
		currentIndex = 25;
		startedEvent = -1;
		hintBuffers = new int[2][6];
		hintTexts = new String[14];
	}

}
