package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One body style. Its image holds frames stacked vertically: frame first + k shows the body
 * turned k * 90 / frames degrees clockwise, and Sprite transforms supply the other quarters.
 */
public final class ItemEntry {

	private static final int[] QUARTER_TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270 };

	private int id;

	private Image image;

	private int first;

	private int frames;

	public ItemEntry() {
	}

	/**
	 * A null image is loaded from id on the first draw.
	 */
	public final void setup(int id, Image image, int first, int frames) {
		this.id = id;
		this.image = image;
		this.first = first;
		this.frames = frames;
	}

	/**
	 * Draws the body along the axis from (x1, y1) to (x2, y2), in 1/1024 px, centred on its
	 * midpoint. (ox, oy) is the frame pixel put on the midpoint; a negative value means the centre.
	 * The ghost's body looks the same; CarPainter sets it apart.
	 */
	public final void draw(Graphics g, int x1, int y1, int x2, int y2, int ox, int oy, boolean ghost) {
		if (image == null) {
			image = Storage.getImage(id);
			if (image == null) {
				return;
			}
		}
		// Turn the axis into the first quarter (u > 0, v >= 0), counting quarter turns.
		int u = x2 - x1;
		int v = y2 - y1;
		int quarter = 0;
		while (u <= 0 && (u != 0 || v != 0) || v < 0) {
			int t = u;
			u = v;
			v = -t;
			quarter++;
		}
		// Angle in degrees: atan(r) ~ 45r + 16r(1 - r) for r = minor/major, with r in 1/1024.
		int major = Math.max(u, v);
		int r = major == 0 ? 0 : (int) (((long) Math.min(u, v) << 10) / major);
		int angle = (45 * r + (16 * r * (1024 - r) >> 10)) >> 10;
		if (v > u) {
			angle = 90 - angle;
		}
		int frame = (angle * frames + 45) / 90;
		if (frame == frames) {
			frame = 0;
			quarter++;
		}
		quarter &= 3;
		int w = image.getWidth();
		int h = image.getHeight() / (first + frames);
		// Offset of the chosen pixel from the frame centre, turned with the frame.
		int dx = ox < 0 ? 0 : ox - (w >> 1);
		int dy = oy < 0 ? 0 : oy - (h >> 1);
		for (int i = 0; i < quarter; i++) {
			int t = dx;
			dx = -dy;
			dy = t;
		}
		g.drawRegion(image, 0, (first + frame) * h, w, h, QUARTER_TRANSFORMS[quarter], ((x1 + x2) >> 11) - dx,
				((y1 + y2) >> 11) - dy, Graphics.HCENTER | Graphics.VCENTER);
	}
}
