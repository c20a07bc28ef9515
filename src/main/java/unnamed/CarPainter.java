package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the rider, nodes 4 to 9, as limb lines in the colour pair of the car's colour index.
 */
public final class CarPainter {

	private static int[] limbs;

	private static int[] darkColors;

	private static int[] lightColors;

	private CarPainter() {
	}

	public static final void initLimbs() {
		// Node strips separated by -1, one per limb; node 9 is the head.
		limbs = new int[] {-1,
				4, 5, -1,
				4, 9, -1,
				4, 6, -1,
				5, 8, -1,
				8, 7};

		// Blue, red, yellow, green.
		darkColors = new int[] {-14736027, -5567469, -4223232, -11550976};
		lightColors = new int[] {-13614864, -1048560, -999424, -10424320};
	}

	/**
	 * The colour index is car.colorIndex (0..3). A car has light limbs over a dark shadow one
	 * pixel lower; the ghost is drawn in the dark shade only.
	 */
	public static final void render(Graphics g, RaceCar car, boolean ghost) {
		int[] xs = car.renderX;
		int[] ys = car.renderY;
		int color = car.colorIndex & 3;
		for (int pass = ghost ? 1 : 0; pass < 2; pass++) {
			int shift = pass == 0 ? 1 : 0;
			g.setColor(pass == 0 || ghost ? darkColors[color] : lightColors[color]);
			int from = -1;
			for (int i = 0; i < limbs.length; i++) {
				int to = limbs[i];
				if (from >= 0 && to >= 0) {
					g.drawLine(xs[from] >> 10, (ys[from] >> 10) + shift, xs[to] >> 10, (ys[to] >> 10) + shift);
				}
				from = to;
			}
			g.fillArc((xs[9] >> 10) - 2, (ys[9] >> 10) - 2 + shift, 5, 5, 0, 360);
		}
	}
}
