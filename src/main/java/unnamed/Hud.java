package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. Every media call may fail on a phone without sound, so each one is guarded
 * and the game goes on silently.
 */
public final class Hud {

	private Player player;

	private InputStream source;

	private int track = -1;

	private boolean loop;

	private int volume;

	public Hud() {
	}

	public final void update() {
		// A looping track that has stopped on its own (a player without loop support, or a device
		// interruption) starts again.
		if (player != null && loop) {
			try {
				if (player.getState() == Player.PREFETCHED) {
					player.start();
				}
			} catch (Throwable t) {
				stop();
			}
		}
	}

	/**
	 * Volumes run from 0 to 100; music volume 0 stops the music. There are no other sounds, so
	 * the second volume is not used.
	 */
	public final void setVolume(int music, int other) {
		volume = music;
		if (volume <= 0) {
			stop();
		} else {
			applyVolume();
		}
	}

	/**
	 * Plays /music/&lt;track&gt;.mid. In the menus a track that is already playing goes on; a
	 * race starts it from the beginning.
	 */
	public final void play(int track, boolean loop, boolean inRace) {
		try {
			if (!inRace && track == this.track && loop == this.loop && player != null
					&& player.getState() == Player.STARTED) {
				return;
			}
			stop();
			this.track = track;
			this.loop = loop;
			if (volume <= 0) {
				return;
			}
			source = getClass().getResourceAsStream("/music/" + track + ".mid");
			if (source != null) {
				player = Manager.createPlayer(source, "audio/midi");
			}
			if (player != null) {
				player.realize();
				if (loop) {
					player.setLoopCount(-1);
				}
				applyVolume();
				player.start();
			}
		} catch (Throwable t) {
			stop();
		}
	}

	public final void stop() {
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
		Storage.closeQuietly(source);
		source = null;
	}

	private final void applyVolume() {
		if (player != null) {
			try {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
			} catch (Throwable t) {
			}
		}
	}
}
