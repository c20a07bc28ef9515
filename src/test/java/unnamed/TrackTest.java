/*
 * Puts the car by hand to check which line crossings start, lap and finish each event mode, how
 * the track path is looked up, and how the car settles, lands and respawns. RaceTest.save and
 * restore wrap every test. race starts an event and taps DOWN so the car stays waiting. cross sets
 * headX and the rear wheel's renderX[2] and then runs a frame, so each frame's move sets up
 * exactly one crossing. gap is a node's height above the track in 1 << 10 units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules races rest on: lap and finish lines per mode, the track path and the car on it. */
public class TrackTest {
	@Before
	public void boot() {
		RaceTest.save();
	}

	@After
	public void leave() {
		RaceTest.restore();
	}

	private static RaceCar player() {
		return RaceScene.player;
	}

	/** Starts the event and lets a braking key end the wait, so the car stays before the start line. */
	private static void race(int event) {
		RaceTest.start(event);
		Phone.key(Phone.DOWN);
		assertFalse(player().started);
	}

	/** One frame in which the car's rear wheel moves from one x to the next. */
	private static void cross(int from, int to) {
		player().headX = from;
		player().renderX[2] = to;
		Phone.frame();
	}

	private static int gap(int node) {
		return RaceScene.getTrackY(player().renderX[node], null) - player().renderY[node];
	}

	@Test
	public void onALapOnlyAForwardCrossingCounts() {
		race(0);
		int line = RaceScene.startLineX;
		// A move that stays before the line does not start the race.
		cross(line - 2048, line - 1024);
		assertFalse(player().started);
		cross(line + 1024, line + 2048);
		assertTrue(player().started);
		// A move past the line starts the race, and the first frame already counts 60.
		assertEquals(60, player().time);
		// A backward crossing followed by a forward one counts no lap; only the next forward
		// crossing ends event 0 and sets results pending.
		cross(line + 1024, line - 1024);
		cross(line - 1024, line + 1024);
		assertFalse(player().finished);
		assertEquals(0, player().laps);
		cross(line - 1024, line + 1024);
		assertTrue(player().finished);
		assertTrue(RaceTest.pending() > 0);
	}

	@Test
	public void sprintEndsAtTheFinishLineAndStuntShowAtTimeZero() {
		race(13);
		int line = RaceScene.startLineX;
		int finish = RaceTest.finishLine();
		cross(line + 1024, line + 2048);
		assertTrue(player().started);
		// In a sprint, crossing the start line again does nothing; only passing the finish line
		// ends it.
		cross(line - 1024, line + 1024);
		cross(finish - 2048, finish - 1024);
		assertFalse(player().finished);
		cross(finish - 1024, finish + 1024);
		assertTrue(player().finished);
		RaceTest.leaveRace();
		race(2);
		cross(line + 1024, line + 2048);
		// A stunt show starts its clock at 45000 and loses 60 a frame; a lap is counted there
		// without ending the run.
		assertEquals(45000 - 60, player().time);
		cross(line - 1024, line + 1024);
		assertEquals(1, player().laps);
		assertFalse(player().finished);
		// At 60 the next frame brings the clock to 0, and the show ends on the frame after that.
		player().time = 60;
		Phone.frame();
		assertEquals(0, player().time);
		assertFalse(player().finished);
		Phone.frame();
		assertTrue(player().finished);
		assertTrue(RaceTest.pending() > 0);
	}

	@Test
	public void trackPathIsInterpolatedAndRepeatsPastTheLapEnd() {
		race(0);
		short[] path = Storage.getShorts(180);
		// Path shorts are x, y pairs; at a node the lookup gives its y, and at the midpoint
		// between nodes the average, within 16.
		assertEquals(path[3] << 10, RaceScene.getTrackY(path[2] << 10, null));
		assertEquals(path[3] + path[5] << 9, RaceScene.getTrackY(path[2] + path[4] << 9, null), 16);
		assertEquals(path[5] + path[7] << 9, RaceScene.getTrackY(path[4] + path[6] << 9, null), 16);
		assertEquals(path[path.length - 2] << 10, RaceScene.lapLength);
		int[] segment = new int[1];
		// 100 units past the lap end, the lookup gives path[1] and reports the segment that starts
		// at lapLength.
		assertEquals(path[1] << 10, RaceScene.getTrackY(RaceScene.lapLength + (100 << 10), segment));
		assertEquals(RaceScene.lapLength, RaceScene.segmentX[segment[0]]);
	}

	@Test
	public void carRestsOnTheTrackLandsFromAboveAndRespawnsAfterACrash() throws Exception {
		race(0);
		// Braking for 20 frames lets the car settle within one unit of the track under both
		// wheels.
		GameEngine.keyPressed(Phone.DOWN);
		Phone.frames(20);
		assertTrue(player().isOnTrack());
		assertEquals(0, gap(2), 1024);
		assertEquals(0, gap(3), 1024);
		Field field = RaceCar.class.getDeclaredField("nodes");
		field.setAccessible(true);
		int[][] nodes = (int[][]) field.get(player());
		for (int i = 0; i < nodes.length; i++) {
			// Every node is lifted 48 units, columns 1 and 3 by the same amount; the car must
			// leave the track and be back on it in state 0 within 40 frames.
			nodes[i][1] -= 48 << 10;
			nodes[i][3] -= 48 << 10;
		}
		Phone.frames(10);
		assertFalse(player().isOnTrack());
		Phone.frames(40);
		assertTrue(player().isOnTrack());
		assertEquals(0, player().state);
		assertEquals(0, gap(2), 1024);
		GameEngine.keyReleased(Phone.DOWN);
		GameEngine.keyPressed(Phone.FIRE);
		GameEngine.keyPressed(Phone.LEFT);
		// Throttle with LEFT held flips the car into state 11 with a running timer.
		for (int i = 0; i < 60 && player().state != 11; i++) {
			Phone.frame();
		}
		assertEquals(11, player().state);
		assertTrue(player().timer > 0);
		int x = player().renderX[0];
		GameEngine.clearKeys();
		// State 11 lasts past 20 more frames and is back to 0 by 50, with the timer negative, the
		// car on the track and within 16 units of where it crashed.
		Phone.frames(20);
		assertEquals(11, player().state);
		Phone.frames(30);
		assertEquals(0, player().state);
		assertTrue(player().timer < 0 && player().isOnTrack());
		assertEquals(x, player().renderX[0], 16 << 10);
		assertEquals(0, gap(2), 1024);
	}
}
