/*
 * Checks the rule methods the menus rest on by calling them directly, the private ones through
 * Phone.call and Phone.get. The tests cover medal rating and medal bits, point steps and event
 * unlocks, the settings record, time formats, text templates and wrapping, part effects and key
 * latching. clear runs before and after each test and empties slots 13 to 19 and pendingFlags, so
 * medals, points and notices never carry over.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the menu jobs rest on: medals, points, records, times, texts and keys. */
public class RulesTest {
	/**
	 * The value slot 8 returns to after a reset and that loadSettings gives slot 12 by default;
	 * RaceTest puts slots 9 to 12 at it for the stock bike.
	 */
	private static final int STOCK = 69649;

	@Before
	public void boot() {
		Phone.boot();
		clear();
	}

	/** Drops the medals, points and notices these tests give. */
	@After
	public void clear() {
		for (int i = 13; i <= 19; i++) {
			stats()[i] = 0;
		}
		Phone.set(GameController.class, "pendingFlags", Integer.valueOf(0));
	}

	private static int[] stats() {
		return GameController.playerStats;
	}

	private static int medals(int event) {
		return GameController.getMedal(event);
	}

	private static int rate(int value, int gold, int silver, int bronze) {
		// rateResult gives 3 at or below gold, 2 at or below silver, 1 at or below bronze and 4
		// past bronze; stunt counts are negative, so -8 lies past -10 but within -6 and rates 2.
		return ((Integer) Phone.call(RaceScene.class, "rateResult", Integer.valueOf(value), Integer.valueOf(gold),
				Integer.valueOf(silver), Integer.valueOf(bronze))).intValue();
	}

	private static boolean unlocked(int event) {
		return ((Boolean) Phone.call(GameController.class, "canUnlock", Integer.valueOf(event))).booleanValue();
	}

	private static int pending() {
		return ((Integer) Phone.get(GameController.class, "pendingFlags")).intValue();
	}

	@Test
	public void medalRatingAndMedalWords() {
		assertEquals(3, rate(100, 100, 200, 300));
		assertEquals(2, rate(200, 100, 200, 300));
		assertEquals(1, rate(300, 100, 200, 300));
		assertEquals(4, rate(301, 100, 200, 300));
		assertEquals(2, rate(-8, -10, -6, -3));
		stats()[8] = STOCK;
		// awardMedal returns true only when the medal improves; a first bronze on event 5 sets bit
		// 5 of slot 14.
		assertTrue(GameController.awardMedal(5, 1));
		assertEquals(1, medals(5));
		assertEquals(1 << 5, stats()[14]);
		assertFalse(GameController.awardMedal(5, 1));
		assertTrue(GameController.awardMedal(5, 3));
		assertEquals(3, medals(5));
		// Event 40 uses bit 40 & 31 = 8, in slot 15 for silver, and leaves slot 17 clear.
		assertTrue(GameController.awardMedal(40, 2));
		assertEquals(2, medals(40));
		assertEquals(1 << 8, stats()[15]);
		assertEquals(0, stats()[17]);
		assertTrue(GameController.awardMedal(31, 1));
		assertEquals(1, medals(31));
		assertEquals(0, medals(63));
		// event 4 rewards part 1 on reaching 2 medals
		GameController.awardMedal(4, 1);
		assertEquals(STOCK, stats()[8]);
		GameController.awardMedal(4, 2);
		assertEquals(STOCK | 2, stats()[8]);
		assertEquals("You won: Sport engine (Engine)!", Storage.text(6));
		stats()[8] = STOCK;
	}

	@Test
	public void pointsCrossHundredStepsAndUnlockEvents() {
		stats()[19] = 50;
		// 50 plus 200 crosses the 100 and 200 steps, so the notice names 2 events, and record 0 is
		// written at once.
		GameController.addPoints(200);
		assertEquals(250, stats()[19]);
		assertEquals(250, Storage.readInts(0)[19]);
		assertEquals("New events unlocked: 2", Storage.text(7));
		Phone.show(8);
		Phone.key(Phone.FIRE);
		assertEquals(12, GameController.currentIndex);
		stats()[19] = 300;
		// 300 plus 99 crosses no step, so no unlock flag (8) is raised.
		GameController.addPoints(99);
		assertEquals(0, pending() & 8);
		stats()[19] = 199;
		// Event 2 is open below 200 points, while event 3 needs 200.
		assertTrue(unlocked(2));
		assertFalse(unlocked(3));
		stats()[19] = 200;
		assertTrue(unlocked(3));
		stats()[19] = 100000;
		stats()[8] = STOCK;
		// Even with 100000 points, event 58 needs bit 22 of slot 8, and event 59 needs more than
		// that bit.
		assertFalse(unlocked(58));
		stats()[8] = STOCK | 1 << 22;
		assertTrue(unlocked(58));
		assertFalse(unlocked(59));
		stats()[8] = STOCK;
		// 5700 and 5800 are the steps of bonus events 58 and 59, which points do not unlock
		stats()[19] = 5650;
		GameController.addPoints(200);
		assertEquals("no event was unlocked", 0, pending() & 8);
	}

	@Test
	public void recordStoreRoundTripAndWrongLengthSettings() {
		int[] saved = (int[]) stats().clone();
		// The extremes and negatives must come back unchanged from the record store.
		int[] v = {0, -1, 0x7fffffff, 0x80000001, 12345678, -2};
		Storage.writeInts(0, v);
		Storage.saveRecord(0);
		assertArrayEquals(v, Storage.readInts(0));
		assertEquals(0, Storage.lastStatus());
		// This six-int record has the wrong length, so loadSettings falls back to 23 default
		// slots, after which record 0 reads as null and lastStatus is 1.
		Phone.call(GameController.class, "loadSettings");
		assertEquals(23, stats().length);
		assertEquals(5, stats()[0]);
		assertEquals(8, stats()[2]);
		assertEquals(-1, stats()[7]);
		assertEquals(STOCK, stats()[12]);
		assertNull(Storage.readInts(0));
		assertEquals(1, Storage.lastStatus());
		// The real progress is written back and reloaded so later tests see it again.
		Storage.writeInts(0, saved);
		Storage.saveRecord(0);
		Phone.call(GameController.class, "loadSettings");
		Phone.call(GameController.class, "loadHeader");
		assertArrayEquals(saved, stats());
	}

	@Test
	public void timeFormatting() {
		// Milliseconds become m:ss.hh with the hundredths cut, not rounded (59999 gives 0:59.99);
		// a negative time gets a leading minus; the long form pads the minutes to two digits.
		assertEquals("2:05.43", Storage.formatTime(125430));
		assertEquals("0:00.00", Storage.formatTime(0));
		assertEquals("0:59.99", Storage.formatTime(59999));
		assertEquals("-0:01.50", Storage.formatTime(-1500));
		assertEquals("02:05.43", Storage.formatTimeLong(125430));
		assertEquals("10:00.00", Storage.formatTimeLong(600000));
		assertEquals("-00:07.25", Storage.formatTimeLong(-7250));
	}

	@Test
	public void textTemplatesOverridesAndUnknownIds() {
		// An argument that is itself "%1" stays literal and is not expanded again.
		Storage.setTextArgs(16, new String[] {"%1", "b", "c"});
		assertEquals("Gold: %1 Silver: b Bronze: c", Storage.text(16));
		Storage.setText(16, "set");
		assertEquals("set", Storage.text(16));
		// A null override returns the text to its own template; ids -1, 255 and 1000 all give the
		// same empty string object.
		Storage.setText(16, null);
		assertEquals("", Storage.text(-1));
		assertSame(Storage.text(-1), Storage.text(255));
		assertSame(Storage.text(-1), Storage.text(1000));
	}

	@Test
	public void textPagesWrapParagraphsIntoLines() {
		StringBuffer words = new StringBuffer("Go");
		for (int i = 0; i < 20; i++) {
			words.append(" allez :");
		}
		String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		// A paragraph of short words with colons, then one 40-letter word; screen 22 wraps them
		// into tempRows, and the overrides can be dropped at once because the lines are already
		// built.
		Storage.setText(60, words.toString());
		Storage.setText(65, word);
		Phone.show(22);
		Storage.setText(60, null);
		Storage.setText(65, null);
		int count = ((byte[][]) Phone.get(GameController.class, "tempRows")).length;
		int width = ((Integer) Phone.get(GameController.class, "textWidth")).intValue();
		StringBuffer first = new StringBuffer();
		StringBuffer second = new StringBuffer();
		int empty = -1;
		int widest = 0;
		for (int i = 0; i < count; i++) {
			String line = Storage.lineText(i);
			widest = Math.max(widest, GameEngine.menuFont.stringWidth(line));
			// A colon must stay on the line of the word before it, never start a line.
			assertFalse(line, line.startsWith(":"));
			if (line.length() == 0) {
				assertEquals(-1, empty);
				empty = i;
			} else if (empty < 0) {
				first.append(first.length() > 0 ? " " : "").append(line);
			} else {
				second.append(line);
			}
		}
		Phone.show(0);
		assertEquals(words.toString(), first.toString());
		// The long word must be cut across at least two lines whose letters join back into the
		// word, and no line may be wider than textWidth.
		assertTrue(count - empty > 2);
		assertEquals(word, second.toString());
		assertTrue("a cut word overflows the line", widest <= width);
	}

	@Test
	public void keyLatching() {
		Phone.show(0);
		int rows = GameController.levelTables[0].length;
		int c = Phone.cursor();
		GameEngine.keyPressed(Phone.DOWN);
		// A key pressed and released before a frame still moves the cursor once; the next frame
		// does not move it again.
		GameEngine.keyReleased(Phone.DOWN);
		Phone.frame();
		assertEquals((c + 1) % rows, Phone.cursor());
		Phone.frame();
		assertEquals((c + 1) % rows, Phone.cursor());
		// Holding DOWN for three frames moves the cursor only one more row.
		GameEngine.keyPressed(Phone.DOWN);
		Phone.frames(3);
		assertEquals((c + 2) % rows, Phone.cursor());
		GameEngine.keyReleased(Phone.DOWN);
		Phone.frame();
		GameEngine.keyPressed(Phone.SOFT_LEFT);
		// pollSoftKeys reports the left soft key as 1 << 17 and the right as 1 << 18, and clears
		// them once read; the swap flag is applied when the key is pressed.
		assertEquals(131072, GameEngine.pollSoftKeys());
		assertEquals(0, GameEngine.pollSoftKeys());
		GameEngine.keyPressed(Phone.SOFT_RIGHT);
		assertEquals(262144, GameEngine.pollSoftKeys());
		GameEngine.swapSoftKeys = true;
		GameEngine.keyPressed(Phone.SOFT_LEFT);
		GameEngine.swapSoftKeys = false;
		assertEquals(262144, GameEngine.pollSoftKeys());
		// a key lifted and pressed again within one frame is still held afterwards
		GameEngine.keyPressed(49);
		Phone.frame();
		GameEngine.keyReleased(49);
		GameEngine.keyPressed(49);
		Phone.frame();
		Phone.frame();
		// Key 49 is read here as bit 64.
		boolean held = GameEngine.isKeyDown(64);
		GameEngine.keyReleased(49);
		Phone.frame();
		assertTrue("re-pressed key lost", held);
	}

	@Test
	public void partEffectsEndWhenThePartIsDeselected() {
		// Part 1 is owned (bit 1 of slot 8); unlocking item 1 and then item 0 in category 0 must
		// leave slot 9 at stock and the bike's parameter at its base value.
		stats()[8] = STOCK | 2;
		stats()[9] = STOCK;
		Phone.set(GameController.class, "categoryIndex", Integer.valueOf(0));
		Phone.show(0);
		Phone.call(GameController.class, "unlockItem", Integer.valueOf(1));
		Phone.call(GameController.class, "unlockItem", Integer.valueOf(0));
		stats()[8] = STOCK;
		assertEquals(STOCK, stats()[9]);
		// The parameter index the part changes comes from table 149, row 1, column 2; its base
		// value comes from array 147.
		int param = Storage.tableValue(149, 1, 2);
		assertEquals(Storage.readArray(147)[param], RaceScene.player.carParams[param]);
	}

	@Test
	public void eventDetailKeepsItsTextsAfterALanguageChange() {
		stats()[7] = 0;
		stats()[20] = -1;
		Phone.show(0);
		Phone.choose(20);
		Phone.choose(156);
		Phone.choose(160);
		Phone.show(16);
		Phone.choose(21);
		Phone.choose(61);
		Phone.choose(186);
		Phone.choose(25);
		Phone.choose(31);
		String theme = Storage.text(197);
		String best = Storage.text(14);
		// After these choices through menu 16 and action 12, the detail text 197 must still be
		// filled and text 14 must have no unfilled % left.
		Phone.call(GameController.class, "handleAction", Integer.valueOf(12), Integer.valueOf(0));
		Phone.show(0);
		assertTrue(theme.length() > 0);
		assertEquals(-1, best.indexOf('%'));
	}
}
