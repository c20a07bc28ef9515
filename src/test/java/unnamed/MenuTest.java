/*
 * Drives the booted game through the Phone helper, pressing keys and choosing rows by label, then
 * checks the screen index, the saved settings and texts. label and point find rows by the first
 * byte of the current screen's row table, so tests name rows by label rather than by cursor
 * position. Tests that quit restore the stores, sprites and menu afterwards, so later tests start
 * from a running menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Start, language, menu navigation, the app properties and the exit. */
public class MenuTest {
	@Before
	public void boot() {
		Phone.boot();
	}

	static int label() {
		// Masked to 0..255 because table bytes are signed.
		return GameController.levelTables[GameController.currentIndex][Phone.cursor()][0] & 255;
	}

	/** Moves the cursor down to the row labelled label, without firing. */
	static void point(int label) {
		// Gives up after 30 presses, and the assertion then fails.
		for (int i = 0; i < 30 && label() != label; i++) {
			Phone.key(Phone.DOWN);
		}
		assertEquals(label, label());
	}

	/** Runs intro step 7 again, as after the loading steps. */
	private static void finishIntro() {
		GameController.screenMode = 0;
		// With the counter at 6, the next frame runs the step that follows it.
		Phone.set(GameController.class, "stepCounter", Integer.valueOf(6));
		Phone.frame();
	}

	@Test
	public void startOpensLanguageScreenOnFirstRunThenMainMenu() {
		// Without record 0 the intro goes to screen 28; once 189 is chosen and saved, the same
		// intro goes to menu 0.
		Storage.deleteRecord(0);
		Phone.call(GameController.class, "loadSettings");
		finishIntro();
		assertEquals(28, GameController.currentIndex);
		Phone.choose(189);
		assertEquals(0, GameController.currentIndex);
		Phone.call(GameController.class, "loadSettings");
		assertEquals(0, GameController.playerStats[0]);
		finishIntro();
		assertEquals(0, GameController.currentIndex);
	}

	@Test
	public void languageChoiceIsSavedAndSwitchesTexts() {
		Phone.show(0);
		Phone.choose(21);
		Phone.choose(61);
		assertEquals(28, GameController.currentIndex);
		Phone.choose(186);
		assertEquals(18, GameController.currentIndex);
		// Setting 0 holds the language index, and 1 is "fr" in languageCodes.
		assertEquals(1, Storage.readInts(0)[0]);
		assertEquals("Retour", Storage.text(25));
		assertEquals("Stunt Racer version 1.0.0 par unnamed", Storage.text(0));
		Phone.choose(61);
		assertEquals(1, Phone.cursor());
		Phone.choose(189);
		assertEquals("Back", Storage.text(25));
	}

	@Test
	public void softKeysAndBackRowsReturnToParentScreens() {
		Phone.show(0);
		point(22);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(21, GameController.currentIndex);
		Phone.choose(57);
		assertEquals(23, GameController.currentIndex);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(21, GameController.currentIndex);
		// Going back puts the cursor on the row that opened the screen, 57 here and 22 below.
		assertEquals(57, label());
		Phone.choose(25);
		assertEquals(0, GameController.currentIndex);
		assertEquals(22, label());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(27, GameController.currentIndex);
		Phone.choose(36);
		assertEquals(0, GameController.currentIndex);
	}

	@Test
	public void manifestFillsAboutTextAndExitLink() {
		assertEquals("Stunt Racer version 1.0.0 by unnamed", Storage.text(0));
		Phone.show(0);
		Phone.choose(24);
		point(19);
		// the test jad's UNITYEXITLINK labels the row, which is kept because UNITYEXITURL is set
		assertEquals("More games", Storage.text(19));
		Phone.show(0);
	}

	@Test
	public void exitQuitsAndExitLinkOpensTheUrl() {
		final Vector urls = new Vector();
		// The emulator reports the platform request as a message whose text ends with the URL; row
		// 35 quits without one, row 19 quits and opens it.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				urls.addElement(text);
			}
		});
		Phone.show(0);
		Phone.choose(24);
		assertEquals(27, GameController.currentIndex);
		quitWith(35);
		assertTrue(urls.isEmpty());
		Phone.show(0);
		Phone.choose(24);
		quitWith(19);
		// The request may arrive late, so this waits up to about a second.
		for (int i = 0; i < 100 && urls.isEmpty(); i++) {
			Phone.sleep(10);
		}
		assertTrue(urls.toString(), urls.size() == 1 && ((String) urls.elementAt(0)).endsWith(" http://localhost/more"));
	}

	/** Chooses the row, checks the game quit, then reopens what quit closed. */
	private static void quitWith(int label) {
		// Set first so that quit clearing it can be seen; the finally block reopens what quit
		// closed.
		GameEngine.running = true;
		try {
			Phone.choose(label);
			assertFalse(GameEngine.running);
		} finally {
			GameEngine.running = false;
			Storage.openStores(new String[] {"nrkopt", "nrkhis"});
			GameEngine.initSprites();
			GameController.hideLoading();
			Phone.show(0);
		}
	}
}
