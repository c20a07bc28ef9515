/*
 * Drives the menus through the Phone helper to check that events unlock by points, that the event
 * detail page fills its texts, and that the progress reset drops progress but keeps settings. Each
 * test edits GameController.playerStats directly, then moves with Phone.show and Phone.choose and
 * checks currentIndex and the enabled flag kept in column 5 of the current screen's rows. Slot 19
 * holds the points, as addPoints raises it. After each test the points and pendingFlags are zeroed
 * so no unlocks or notices carry into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Event groups, unlocking, the event detail page and the progress reset. */
public class ProgressTest {
	@Before
	public void boot() {
		Phone.boot();
	}

	@After
	public void clear() {
		// Zeroing the points and the pending notice flags keeps one test's unlocks from showing
		// notices in the next.
		stats()[19] = 0;
		Phone.set(GameController.class, "pendingFlags", Integer.valueOf(0));
	}

	private static int[] stats() {
		return GameController.playerStats;
	}

	private static byte[][] rows() {
		return GameController.levelTables[GameController.currentIndex];
	}

	/**
	 * Returns column 5 of the first row whose label matches, or -1 when no row has it; the label
	 * byte is masked with 255 so labels above 127, such as 156 stored as -100, still compare
	 * equal.
	 */
	private static int enabled(int label) {
		for (int i = 0; i < rows().length; i++) {
			if ((rows()[i][0] & 255) == label) {
				return rows()[i][5];
			}
		}
		return -1;
	}

	@Test
	public void eventsUnlockByPointsAndShowTheirDetail() {
		stats()[7] = 0;
		stats()[19] = 0;
		// Slot 20 is set to -1 here just as RaceTest.start does before it opens an event.
		stats()[20] = -1;
		Phone.show(0);
		Phone.choose(20);
		assertEquals(1, GameController.currentIndex);
		// With zero points only the first row of screen 1 is enabled.
		assertEquals(1, rows()[0][5]);
		assertEquals(0, rows()[1][5]);
		Phone.choose(156);
		assertEquals(1, rows()[1][5]);
		assertEquals(0, rows()[2][5]);
		Phone.choose(25);
		// 100 more points enable one more row: after coming back in, row 2 is on and row 3 is
		// still off.
		GameController.addPoints(100);
		Phone.choose(156);
		assertEquals(1, rows()[2][5]);
		assertEquals(0, rows()[3][5]);
		Phone.choose(162);
		assertEquals(2, GameController.currentIndex);
		assertEquals(Storage.text(156), Storage.text(197));
		assertEquals(Storage.text(116), Storage.text(198));
		assertEquals(Storage.text(144), Storage.text(199));
		// The detail page fills its medal line from a template, here with the counts 3, 2 and 1.
		assertEquals("Gold: 3 Silver: 2 Bronze: 1", Storage.text(200));
		assertEquals("Bike: Sport engine, Sport handlebars, Sand tyres, Sport frame", Storage.text(201));
		assertEquals(Storage.text(196), Storage.text(202));
		Phone.show(0);
	}

	@Test
	public void resetClearsProgressButKeepsSettings() {
		// Slots 1 and 7 are settings that must survive the reset; slot 8 gets an extra part bit,
		// slot 19 gets points, and event 40 gets a medal and a score, all of which the reset must
		// undo.
		stats()[1] = 75;
		stats()[7] = 2;
		stats()[8] |= 2;
		stats()[19] = 300;
		GameController.awardMedal(40, 3);
		GameController.recordScore(40, 30000, true);
		Phone.show(16);
		Phone.choose(21);
		// Reached through screen 16, the reset row 37 is disabled; it is only offered from the
		// main menu path below.
		assertEquals(0, enabled(37));
		Phone.show(0);
		Phone.choose(21);
		Phone.choose(37);
		Phone.choose(72);
		assertEquals(18, GameController.currentIndex);
		// Slots 13 to 19, the medal bits and the points, are all cleared.
		for (int i = 13; i <= 19; i++) {
			assertEquals(0, stats()[i]);
		}
		// Slot 8 returns to the stock value, so the part bit added above is gone.
		assertEquals(69649, stats()[8]);
		assertEquals(0, ((int[]) Phone.get(GameController.class, "scores"))[40]);
		assertNull(Storage.readRecord(1, false));
		assertEquals(75, stats()[1]);
		assertEquals(2, stats()[7]);
		Phone.choose(25);
		// Afterwards record 0 holds zero points and still keeps setting 7.
		assertEquals(0, Storage.readInts(0)[19]);
		assertEquals(2, Storage.readInts(0)[7]);
	}
}
