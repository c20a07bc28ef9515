/*
 * Walks the options, colour and parts screens through the Phone helper and checks playerStats,
 * settings record 0, RaceScene.player and the private fields of the game's Hud. Each test restores
 * the stats it changed and returns to menu 0, so later tests start from known values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The options screens, the rider's colour and the parts of the bike. */
public class OptionsTest {
	@Before
	public void boot() {
		Phone.boot();
	}

	private static int[] stats() {
		return GameController.playerStats;
	}

	@Test
	public void togglesAreSavedOnLeavingOptions() {
		Phone.show(0);
		Phone.choose(21);
		// Slots 4 to 6 hold the three toggles, and each choice flips a slot between 0 and 1.
		int[] before = {stats()[4], stats()[5], stats()[6]};
		Phone.choose(2);
		Phone.choose(5);
		Phone.choose(18);
		assertEquals(1 - before[0], stats()[4]);
		assertEquals(1 - before[1], stats()[5]);
		assertEquals(1 - before[2], stats()[6]);
		// The row text ends with text 62 when the toggle is now 1 and with text 63 when it is now
		// 0.
		assertTrue(Storage.text(18).endsWith(Storage.text(before[2] == 0 ? 62 : 63)));
		// Nothing is saved yet; the record changes only when row 25 leaves the options.
		assertEquals(before[0], Storage.readInts(0)[4]);
		Phone.choose(25);
		assertEquals(0, GameController.currentIndex);
		int[] saved = Storage.readInts(0);
		assertEquals(1 - before[0], saved[4]);
		assertEquals(1 - before[1], saved[5]);
		assertEquals(1 - before[2], saved[6]);
	}

	@Test
	public void volumeStepsBy25WithinRangeAndTrackChoice() {
		stats()[1] = 50;
		Phone.show(0);
		Phone.choose(21);
		Phone.choose(43);
		Phone.choose(1);
		// From 50 the three presses give 75, 100 and again 100; the four LEFT presses from 75 stop
		// at 0.
		Phone.keys(Phone.RIGHT, 3);
		assertEquals(100, stats()[1]);
		assertEquals("Volume: 100%", Storage.text(1));
		Phone.key(Phone.LEFT);
		assertEquals(75, stats()[1]);
		Phone.keys(Phone.LEFT, 4);
		assertEquals(0, stats()[1]);
		assertEquals("Volume: Off", Storage.text(1));
		Phone.choose(41);
		assertEquals(9, stats()[2]);
		Phone.choose(40);
		assertEquals(8, stats()[2]);
		Phone.show(0);
	}

	@Test
	public void colourChoiceColoursTheRider() {
		// Both slots start at -1, so the values asserted can only come from the choices.
		stats()[7] = -1;
		stats()[20] = -1;
		Phone.show(0);
		Phone.choose(20);
		assertEquals(20, GameController.currentIndex);
		Phone.choose(46);
		assertEquals(1, GameController.currentIndex);
		assertEquals(2, stats()[7]);
		assertEquals(2, Storage.readInts(0)[7]);
		assertEquals(2, RaceScene.player.colorIndex);
		Phone.show(0);
		Phone.choose(21);
		Phone.choose(34);
		Phone.choose(45);
		assertEquals(18, GameController.currentIndex);
		assertEquals(1, RaceScene.player.colorIndex);
		Phone.show(0);
	}

	@Test
	public void partsChoiceChangesTheBike() {
		// stock is odd, so stock & ~1 | 2 is 69648 | 2 = 69650: the choice clears bit 0 of slot 9
		// and sets bit 1.
		int stock = 69649;
		stats()[7] = 0;
		stats()[20] = -1;
		stats()[8] = stock | 2;
		stats()[9] = stock;
		GameController.startedEvent = -1;
		Phone.show(0);
		Phone.choose(20);
		Phone.choose(156);
		Phone.choose(160);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(14, GameController.currentIndex);
		Phone.choose(28);
		assertEquals(17, GameController.currentIndex);
		Phone.choose(90);
		assertEquals(stock & ~1 | 2, stats()[9]);
		assertEquals(stats()[9], Storage.readInts(0)[9]);
		// Column 2 of row 1 of table 149 is used as an index into carParams and column 3 as the
		// value expected there.
		int param = Storage.tableValue(149, 1, 2);
		assertEquals(Storage.tableValue(149, 1, 3), RaceScene.player.carParams[param]);
		// Restores the stock parts and applies them again, so later tests start with the stock
		// bike.
		stats()[8] = stock;
		stats()[9] = stock;
		RaceScene.applyPlayerVehicle(false);
		Phone.show(0);
	}

	/** The music player's field, read from GameController's Hud. */
	private static Object music(String name) throws Exception {
		// Reads a private Hud field by reflection from the Hud held by GameController.
		Field f = Hud.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Phone.get(GameController.class, "hud"));
	}

	@Test
	public void musicFollowsVolumeTrackAndPause() throws Exception {
		// With volume 0 there is no player; one RIGHT press starts track 8, row 42 switches to
		// track 10, pause closes the player, and LEFT back to 0 keeps it closed.
		stats()[1] = 0;
		stats()[2] = 8;
		Phone.show(0);
		Phone.choose(21);
		Phone.choose(43);
		Phone.choose(1);
		assertNull(music("player"));
		Phone.key(Phone.RIGHT);
		assertEquals(Integer.valueOf(8), music("track"));
		assertEquals(Player.STARTED, ((Player) music("player")).getState());
		Phone.choose(42);
		assertEquals(Integer.valueOf(10), music("track"));
		assertEquals(Player.STARTED, ((Player) music("player")).getState());
		GameController.pause();
		assertNull(music("player"));
		Phone.choose(1);
		Phone.key(Phone.LEFT);
		assertNull(music("player"));
		stats()[2] = 8;
		// Clears the paused flag left by pause, after track 8 is restored above, for later tests.
		Phone.set(GameController.class, "paused", Boolean.FALSE);
		Phone.show(0);
	}
}
