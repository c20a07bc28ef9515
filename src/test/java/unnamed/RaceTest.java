/*
 * Plays whole races through simulated keys and checks how each event type ends, which result and
 * notice screens follow, and what gets saved. save and restore wrap every test here and in
 * TrackTest: they copy playerStats and scores and clear pendingFlags, so no progress leaks between
 * tests. start opens an event's detail page through handleAction and starts the race from it. step
 * is a small lean controller that holds the throttle, reads the track slope ahead and taps LEFT or
 * RIGHT against the heading error. drive repeats step until results are pending, then runs frames
 * until the menu is shown. screenMode 2 is the race and 1 the menus; positions carry 10 fraction
 * bits, so 1 << 10 is one track unit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import naII.NRKFMX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Races of every event type driven through keys to their end, results, notices, pause and replays. */
public class RaceTest {
	private static int[] savedStats;
	private static int[] savedScores;
	/**
	 * Heading seen in the previous frame; step and the wheelie test use its change as a damping
	 * term, and start resets it to 0.
	 */
	private static int prevHeading;

	@Before
	public void boot() {
		save();
	}

	@After
	public void leave() {
		restore();
	}

	/** Boots the game once, keeps the progress for restore, and sets the stock bike and a held throttle. */
	static void save() {
		Phone.boot();
		savedStats = (int[]) GameController.playerStats.clone();
		savedScores = (int[]) scores().clone();
		// No pending notices, slot 6 at 0, and slots 9 to 12 at the stock value 69649, so every
		// race starts on the same bike.
		Phone.set(GameController.class, "pendingFlags", Integer.valueOf(0));
		GameController.playerStats[6] = 0;
		for (int i = 9; i <= 12; i++) {
			GameController.playerStats[i] = 69649;
		}
		Phone.set(RaceScene.class, "currentEvent", Integer.valueOf(-1));
	}

	static void restore() {
		// The race is left first, so the copied progress is not overwritten by a results screen
		// that arrives later.
		leaveRace();
		System.arraycopy(savedStats, 0, GameController.playerStats, 0, savedStats.length);
		System.arraycopy(savedScores, 0, scores(), 0, savedScores.length);
		Phone.set(GameController.class, "pendingFlags", Integer.valueOf(0));
		Phone.show(0);
	}

	static void leaveRace() {
		GameEngine.clearKeys();
		// While results are pending, frames run until the countdown ends or the screen changes; if
		// still racing, SOFT_LEFT opens the race menu so restore can move to screen 0.
		while (GameController.screenMode == 2 && pending() >= 0) {
			Phone.frame();
		}
		if (GameController.screenMode == 2) {
			Phone.key(Phone.SOFT_LEFT);
		}
	}

	static int[] scores() {
		return (int[]) Phone.get(GameController.class, "scores");
	}

	static int pending() {
		return ((Integer) Phone.get(GameController.class, "pendingFrames")).intValue();
	}

	static RaceCar player() {
		return RaceScene.player;
	}

	static int finishLine() {
		return ((Integer) Phone.get(RaceScene.class, "finishLineX")).intValue();
	}

	/** Opens the event's detail page as its list row does and starts it from there, without medals or best score. */
	static void start(int event) {
		// Clears the event's medal bits: events below 32 use bit event & 31 of slots 14, 16 and
		// 18, later ones slots 13, 15 and 17; event 40, for example, clears bit 8 of slots 13, 15
		// and 17.
		for (int i = event < 32 ? 14 : 13; i <= 18; i += 2) {
			GameController.playerStats[i] &= ~(1 << (event & 31));
		}
		// A zero score means the detail page has no best run to show.
		scores()[event] = 0;
		GameController.playerStats[20] = -1;
		// Action 7 with an event opens that event's detail page, screen 2, as its list row does.
		Phone.call(GameController.class, "handleAction", Integer.valueOf(7), Integer.valueOf(event));
		assertEquals(2, GameController.currentIndex);
		Phone.choose(198);
		// Some events pass through screen 14 first, where row 26 goes on to the race.
		if (GameController.screenMode == 1) {
			assertEquals(14, GameController.currentIndex);
			Phone.choose(26);
		}
		assertEquals(2, GameController.screenMode);
		prevHeading = 0;
	}

	/**
	 * Press and release before the frame; the latch still reports the key for that frame, as
	 * RulesTest.keyLatching checks.
	 */
	private static void tap(int key) {
		GameEngine.keyPressed(key);
		GameEngine.keyReleased(key);
	}

	/** One frame of driving: throttle unless coasting, a stunt key just after take-off, else lean to follow the track. */
	static void step(boolean coast, int stunt) {
		RaceCar p = player();
		if (coast) {
			GameEngine.keyReleased(Phone.FIRE);
		} else {
			GameEngine.keyPressed(Phone.FIRE);
		}
		boolean onTrack = p.isOnTrack();
		int x = p.renderX[2];
		// On the track the controller looks 24 units ahead of the rear wheel (node 2); in the air
		// it looks 8 times the gap between rear wheel and headX ahead, never less than 16 units.
		int ahead = x + (onTrack ? 24 << 10 : Math.max(16 << 10, (x - p.headX) * 8));
		long dy = RaceScene.getTrackY(ahead + (24 << 10), null) - RaceScene.getTrackY(ahead, null);
		// Sine of the track angle over a 24-unit run, scaled to 1024: dy = 0 gives 0, and dy = 24
		// << 10 gives 24576 * 1024 / 34756, about 724.
		int slope = (int) (dy * 1024 / (long) Math.sqrt(dy * dy + (24L << 10) * (24 << 10)));
		// Heading away from the slope, plus 6 times the heading change as damping, plus half the
		// steer angle.
		int error = p.headingY - slope + 6 * (p.headingY - prevHeading) + p.steerAngle / 2;
		prevHeading = p.headingY;
		// Height of node 0 above the track; y grows downward, so a positive value means it is
		// above.
		int height = RaceScene.getTrackY(p.renderX[0], null) - p.renderY[0];
		// A stunt key is tapped only when airborne, in state 0 and more than 8 units up.
		if (stunt != 0 && !onTrack && p.state == 0 && height > 8 << 10) {
			tap(stunt);
		} else if (!onTrack || Math.abs(p.headingY - slope) > 250) {
			if (error < -80) {
				tap(Phone.RIGHT);
			} else if (error > 80) {
				tap(Phone.LEFT);
			}
		}
		Phone.frame();
	}

	/** Drives until the results are due (then shows them) or the frames run out; coasts the first frames of the run; returns the frames raced. */
	static int drive(int frames, int coast, int stunt) {
		int run = 0;
		for (int i = 0; i < frames && GameController.screenMode == 2 && pending() < 0; i++) {
			// run counts the frames since the start and stays 0 while waiting, so coasting covers
			// frames 1 to coast of the actual run.
			run = player().started ? run + 1 : 0;
			step(run > 0 && run <= coast, stunt);
		}
		// Once results are pending, 31 frames are enough to reach the menu.
		if (pending() >= 0) {
			GameEngine.clearKeys();
			Phone.frames(31);
			assertEquals(1, GameController.screenMode);
		}
		return run;
	}

	private static int medals(int event) {
		return GameController.getMedal(event);
	}

	/**
	 * Counts pixels of exactly this RGB, with alpha ignored.
	 */
	private static int count(int rgb) {
		int w = Phone.screen.getWidth();
		int h = Phone.screen.getHeight();
		int[] pixels = new int[w * h];
		Phone.screen.getRGB(pixels, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) == rgb) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void raceDrawsTheBikeAndTheRiderInTheChosenColour() {
		// Slot 7 picks the colour; with 1 the red shades appear and the blue one does not.
		GameController.playerStats[7] = 1;
		start(6);
		Phone.frame();
		assertTrue(count(0xff4040) > 20);
		assertTrue(count(0xf00010) > 10);
		assertEquals(0, count(0x3040f0));
		// a bike just past the lap end, not yet moved back, is drawn across the wrap for a camera at the start
		RaceCar p = player();
		// Moves every node so the bike sits 120 units before the track's end; the cull bounds are
		// in whole units, hence the shift by 10.
		int shift = RaceScene.trackLength - (120 << 10);
		for (int i = 0; i < p.renderX.length; i++) {
			p.renderX[i] += shift;
		}
		p.cullMinX += shift >> 10;
		p.cullMaxX += shift >> 10;
		Graphics g = Phone.screen.getGraphics();
		g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		// The screen is moved up by cameraY just as the race paint does, so render draws at race
		// coordinates.
		g.translate(0, -((Integer) Phone.get(RaceScene.class, "cameraY")).intValue());
		p.render(g, 0, GameEngine.screenWidth);
		assertTrue(count(0xff4040) > 20);
		// a frame-cycling particle (mode 1, on screen) moves on a frame each update and wraps at its count
		int[] spark = GameEngine.spawnParticle(0, 0, 8, 10);
		GameEngine.setParticleAnimation(spark, 0x81, 3, 0, 0);
		Phone.frames(2);
		assertEquals(0x03000281, spark[6]);
		Phone.frame();
		assertEquals(0x03000081, spark[6]);
	}

	@Test
	public void timedLapEndsWithAMedalAndAWorseRunKeepsTheBestTime() {
		// 1000 points before a gold (3) on event 0 become 1200.
		GameController.playerStats[19] = 1000;
		start(0);
		drive(1500, 0, 0);
		int best = player().time;
		assertEquals(8, GameController.currentIndex);
		// The time must be within the limit from table 156, row 0, column 7, times 60.
		assertTrue(best > 0 && best <= Storage.tableValue(156, 0, 7) * 60);
		assertEquals(best, scores()[0]);
		assertEquals(3, medals(0));
		assertEquals(1200, GameController.playerStats[19]);
		// SOFT_RIGHT on the results restarts the same race, waiting for the start.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, GameController.screenMode);
		assertFalse(player().started);
		// Coasting the first 120 frames makes a slower run, which leaves both best time and points
		// unchanged.
		drive(1500, 120, 0);
		assertTrue(player().time > best);
		assertEquals(best, scores()[0]);
		assertEquals(1200, GameController.playerStats[19]);
		// the first run's unlock notice, and no record notice
		Phone.key(Phone.FIRE);
		assertEquals(12, GameController.currentIndex);
		Phone.key(Phone.FIRE);
		assertEquals(2, GameController.currentIndex);
	}

	@Test
	public void stuntShowEndsWhenTheClockRunsOutAndShowsTheNotices() {
		// Bit 8 of slot 8 is cleared so the part this show rewards can be seen being set.
		GameController.playerStats[8] &= ~(1 << 8);
		GameController.playerStats[19] = 50;
		start(2);
		// Key 49 is the stunt key; the show's 45000 clock loses 60 a frame, so it runs out after
		// about 750 frames.
		assertEquals(750, drive(1500, 0, 49), 1);
		assertTrue(player().finished);
		assertEquals(0, player().time);
		assertEquals(8, GameController.currentIndex);
		int medal = medals(2);
		// A stunt show stores its stunt count negated as the score.
		int stunts = -scores()[2];
		assertTrue(stunts >= Storage.tableValue(156, 2, 4 + medal));
		// From 50 points the show gave 50 plus 50 per medal step.
		assertEquals(50 + 50 + 50 * medal, GameController.playerStats[19]);
		assertTrue((GameController.playerStats[8] & 1 << 8) != 0);
		Phone.key(Phone.FIRE);
		// The notices come in order: screen 10, then the unlock notice 12, then the detail page.
		assertEquals(10, GameController.currentIndex);
		Phone.key(Phone.FIRE);
		assertEquals(12, GameController.currentIndex);
		assertTrue(Storage.text(7).endsWith(" " + (medal + 1 >> 1)));
		Phone.key(Phone.FIRE);
		assertEquals(2, GameController.currentIndex);
	}

	@Test
	public void sprintEndsAtTheFinishLine() {
		start(13);
		drive(1500, 0, 0);
		int finish = finishLine();
		assertTrue(player().finished);
		// The finish counts when headX is still at or before the line and the rear wheel is past
		// it.
		assertTrue(player().headX <= finish && player().renderX[2] > finish);
		assertEquals(player().time, scores()[13]);
		// Screen 8 follows a time within table 156, row 13, column 5, times 60; screen 9 follows a
		// slower one.
		assertEquals(player().time <= Storage.tableValue(156, 13, 5) * 60 ? 8 : 9, GameController.currentIndex);
	}

	@Test
	public void stuntTrialEndsAtTheFinishLineAndNamesTheMissingStunt() {
		start(4);
		drive(1500, 0, 0);
		assertTrue(player().finished);
		assertTrue(player().renderX[2] > finishLine());
		assertTrue(player().time > 0);
		// With no stunts done the trial fails on screen 9, whose text ends with the name of the
		// missing stunt, text 128.
		assertEquals(9, GameController.currentIndex);
		assertTrue(Storage.text(9).endsWith(" " + Storage.text(128)));
		Phone.key(Phone.FIRE);
		assertEquals(2, GameController.screenMode);
		// FIRE on a failed result restarts the race.
		assertFalse(player().started);
	}

	@Test
	public void duelWaitsForTheRivalAndRatesTheMargin() {
		start(3);
		drive(1500, 0, 0);
		RaceCar rival = RaceScene.ghost;
		assertTrue(rival.finished);
		assertTrue(rival.time > 0);
		// A player time no greater than the rival's wins, screen 8, and the text shows the rival's
		// time.
		assertEquals(rival.time >= player().time ? 8 : 9, GameController.currentIndex);
		assertTrue(Storage.text(rival.time >= player().time ? 10 : 11).endsWith(Storage.formatTime(rival.time)));
		assertEquals(player().time, scores()[3]);
	}

	@Test
	public void requiredStuntsMissingFailAFastLap() {
		start(5);
		drive(1500, 0, 0);
		assertTrue(player().finished);
		// The lap beats the time limit, yet the missing stunts 128 and 132 still fail it and give
		// no medal.
		assertTrue(player().time < Storage.tableValue(156, 5, 5) * 60);
		assertEquals(9, GameController.currentIndex);
		assertTrue(Storage.text(9).indexOf(Storage.text(128)) > 0 && Storage.text(9).indexOf(Storage.text(132)) > 0);
		assertEquals(0, medals(5));
	}

	@Test
	public void freeLapsRecordEachLapTimeAndGoOn() {
		start(58);
		int lap = 0;
		for (int i = 0; i < 1500 && lap == 0; i++) {
			int time = player().time;
			step(false, 0);
			// A drop in time marks a new lap; the time before the drop is the lap just ended.
			if (player().time < time) {
				lap = time;
			}
		}
		assertTrue(lap > 0);
		assertEquals(lap, scores()[58]);
		drive(30, 0, 0);
		assertEquals(2, GameController.screenMode);
		assertTrue(player().started && !player().finished && pending() < 0);
		// The time restarts at 60 on the crossing frame, so after 30 more frames it is 31 times
		// 60.
		assertEquals(31 * 60, player().time);
	}

	@Test
	public void pauseResumeRestartAndLeave() {
		start(0);
		drive(60, 0, 0);
		GameEngine.clearKeys();
		GameController.pause();
		assertEquals(1, GameController.screenMode);
		assertEquals(16, GameController.currentIndex);
		int time = player().time;
		Phone.frames(10);
		// While the pause menu (screen 16) is open, the race time does not move.
		assertEquals(time, player().time);
		// Row 29 resumes; ten frames of driving then add more than 10 times 60.
		Phone.choose(29);
		drive(10, 0, 0);
		assertTrue(player().time > time + 600);
		GameEngine.clearKeys();
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(16, GameController.currentIndex);
		// Row 30 restarts: the car waits before the start line and its time stays 0.
		Phone.choose(30);
		assertEquals(2, GameController.screenMode);
		assertFalse(player().started);
		assertEquals(0, player().time);
		assertTrue(player().renderX[2] < RaceScene.startLineX);
		Phone.frames(10);
		assertEquals(0, player().time);
		Phone.key(Phone.SOFT_LEFT);
		// Row 31 leaves the race for the event detail page.
		Phone.choose(31);
		assertEquals(1, GameController.screenMode);
		assertEquals(2, GameController.currentIndex);
	}

	@Test
	public void theMidletPausedAndStartedAgainShowsPausedAndResumeGoesOn() throws Exception {
		start(0);
		drive(60, 0, 0);
		java.lang.reflect.Field started = NRKFMX.class.getDeclaredField("started");
		started.setAccessible(true);
		// Marking the MIDlet as started makes startApp after pauseApp act as a resume, which opens
		// the pause menu.
		started.setBoolean(NRKFMX.instance, true);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(NRKFMX.instance);
		midlet.pauseApp();
		midlet.startApp();
		Phone.sleep(300);
		Phone.frame();
		assertFalse(((Boolean) Phone.get(GameController.class, "loading")).booleanValue());
		assertEquals(16, GameController.currentIndex);
		Phone.choose(29);
		assertEquals(2, GameController.screenMode);
	}

	@Test
	public void softKeysWithARaceKeyHeldOpenTheirMenuAndWait() {
		start(0);
		drive(60, 0, 0);
		// With UP held, SOFT_LEFT still opens the pause menu, and the cursor stays on the first
		// row.
		GameEngine.keyPressed(Phone.UP);
		Phone.key(Phone.SOFT_LEFT);
		Phone.frames(5);
		assertEquals(16, GameController.currentIndex);
		assertEquals(0, Phone.cursor());
		Phone.choose(29);
		// With FIRE held, SOFT_RIGHT opens race menu 15 and leaves the race.
		GameEngine.keyPressed(Phone.FIRE);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.frames(5);
		assertEquals(1, GameController.screenMode);
		assertEquals(15, GameController.currentIndex);
	}

	@Test
	public void theRaceMenuOfAStuntRaceKeepsTheBestScore() {
		start(5);
		int best = Storage.tableValue(156, 5, 5) * 60;
		// A stored best equal to the limit must not be replaced when the menu opens mid-race.
		scores()[5] = best;
		drive(60, 0, 0);
		GameEngine.clearKeys();
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(15, GameController.currentIndex);
		assertEquals(best, scores()[5]);
	}

	@Test
	public void leaningBackWithThrottleRidesTheRearWheelAndAnnouncesAWheelie() {
		start(0);
		RaceCar p = player();
		for (int i = 0; i < 400 && p.sessionStats[0] == 0; i++) {
			GameEngine.keyPressed(Phone.FIRE);
			// Steers toward a heading of -400, leaning back, while holding throttle until the
			// first wheelie is counted.
			int error = p.headingY + 400 + 6 * (p.headingY - prevHeading);
			prevHeading = p.headingY;
			if (error > 80) {
				tap(Phone.LEFT);
			} else if (error < -80) {
				tap(Phone.RIGHT);
			}
			Phone.frame();
		}
		assertEquals(1, p.sessionStats[0]);
		// Node 3 ends up ahead of node 2 and higher, since y grows downward.
		assertTrue(p.renderX[2] < p.renderX[3] && p.renderY[3] < p.renderY[2]);
		assertEquals("WHEELIE", Storage.text(127));
	}

	@Test
	public void watchingARecordedRunShowsOnlyTheGhostAndReturnsToTheDetail() {
		// A score of 60000 gives event 0 a recorded run to watch; row 27 plays it.
		scores()[0] = 60000;
		GameController.startedEvent = -1;
		Phone.call(GameController.class, "handleAction", Integer.valueOf(7), Integer.valueOf(0));
		Phone.choose(198);
		Phone.choose(27);
		assertEquals(2, GameController.screenMode);
		assertTrue((RaceScene.modeFlags & 128) != 0);
		int ghostX = RaceScene.ghost.renderX[2];
		int playerX = player().renderX[2];
		Phone.frames(100);
		// The ghost moves more than 100 units in 100 frames while the player's car stays still.
		assertTrue(RaceScene.ghost.renderX[2] > ghostX + (100 << 10));
		assertEquals(playerX, player().renderX[2]);
		for (int i = 0; i < 2000 && GameController.screenMode == 2; i++) {
			Phone.frame();
		}
		assertTrue(RaceScene.ghost.finished);
		assertEquals(2, GameController.currentIndex);
		// When the replay ends, the detail page returns and the stored score is unchanged.
		assertEquals(60000, scores()[0]);
	}
}
