package naII;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;
import unnamed.GameEngine;

/**
 * The MIDlet: starts the engine, reads the application properties and runs the game thread once;
 * a later startApp only shows the canvas again if it is not current (showing it again would hide it
 * first, and hiding quits).
 */
public final class NRKFMX extends MIDlet {
	public static NRKFMX instance;
	private boolean started;

	public NRKFMX() {
		instance = this;
	}

	protected void startApp() {
		if (!started) {
			started = true;
			GameEngine.init(this);
			GameController.readManifest();
			GameController.startThread();
		} else if (Display.getDisplay(this).getCurrent() != GameEngine.canvas) {
			Display.getDisplay(this).setCurrent(GameEngine.canvas);
		}
	}

	protected void pauseApp() {
		GameController.pause();
	}

	protected void destroyApp(boolean unconditional) {
		GameEngine.quit();
	}
}
