package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import naII.NRKFMX;

/**
 * Test helper: boots MicroEmulator headless once (record stores in memory), then drives the game
 * the way GameEngine's loop does, one latch, update and paint per frame, without the sleep.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The MIDlet MicroEmulator starts: it does nothing, so the game runs on the test's thread. */
	public static final class Boot extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	private static boolean booted;
	public static Image screen;
	private static Graphics g;

	private Phone() {
	}

	/** Starts the game as NRKFMX.startApp does, and runs the intro until the first menu screen. */
	public static synchronized void boot() {
		if (booted) {
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
				"unnamed.Phone$Boot", "--propertiesjad", "src/test/resources/phone.jad"});
		new NRKFMX();
		GameEngine.init(NRKFMX.instance);
		GameController.readManifest();
		screen = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
		g = screen.getGraphics();
		booted = true;
		for (int i = 0; i < 1000 && GameController.screenMode == 0; i++) {
			frame();
			sleep(20);
		}
	}

	public static void frame() {
		call(GameEngine.class, "latchKeys");
		GameController.update();
		GameEngine.paint(g);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** A key pressed for one frame and released before the next. */
	public static void key(int code) {
		GameEngine.keyPressed(code);
		frame();
		GameEngine.keyReleased(code);
		frame();
	}

	public static void keys(int code, int times) {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static Object get(Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int cursor() {
		return ((Integer) get(GameController.class, "cursor")).intValue();
	}

	/** Calls a static method by name; int and boolean arguments only. */
	public static Object call(Class c, String name, Object... args) {
		try {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Shows a menu screen as the game's own changeScreen does, then runs a frame. */
	public static void show(int screenIndex) {
		call(GameController.class, "changeScreen", Integer.valueOf(screenIndex), Boolean.FALSE);
		GameEngine.clearKeys();
		frame();
	}

	/** Moves the cursor down to the row with the given label and presses fire. */
	public static void choose(int label) {
		byte[][] rows = GameController.levelTables[GameController.currentIndex];
		for (int i = 0; i < rows.length * 2 && (rows[cursor()][0] & 255) != label; i++) {
			key(DOWN);
			rows = GameController.levelTables[GameController.currentIndex];
		}
		if ((rows[cursor()][0] & 255) != label) {
			throw new AssertionError("no enabled row " + label + " on screen " + GameController.currentIndex);
		}
		key(FIRE);
	}
}
