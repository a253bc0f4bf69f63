package de.evmerel.airfoilfinder;

public class DrawingUtils {

	/**
	 * resets the image buffer used and cleans up all mess left by drawing functions
	 * @param imageBuffer the image buffer to restore
	 */
	static void cleanupBitmap(final int[] imageBuffer) {
		// Call before each drawProfile on a reused buffer, because drawing only ORs bits in.
		for (int i = 0; i < imageBuffer.length; i++) {
			// clear the lower two bytes (green and blue),
			// keeping only the alpha and red bytes
			imageBuffer[i] &= 0xffff0000;
		}
	}

	/**
	 * x maps onto left..right, y runs upward from leadingEdgeY scaled by bottom-top. E.g. left 10,
	 * right 210, top 50, bottom 90, leadingEdgeY 70: (0.5, 0.1) becomes (110, 66).
	 */
	static void drawProfile(final int[] img, final Profile p, final ProfileCoreValues cv) {
		int px = -1;
		int py = 0;
		for (Double[] pt : p.getPoints()) {

			double xFact = cv.right-cv.left;
			double yFact = cv.bottom-cv.top;

			int cx = (int)(pt[0]*xFact+0.5+cv.left);
			int cy = (int)(cv.leadingEdgeY-pt[1]*yFact + 0.5);
			if (px != -1) {
				try {
					// The outline goes into the blue byte, so the red image byte stays untouched.
					drawLine(img, cx, cy, px, py, 1, 0xff, cv.width, cv.height);
				} catch (IndexOutOfBoundsException aioobe) {
					// ignoring this might result in some missing pixels, but doesn't break the program.
				}
			}
			px = cx;
			py = cy;
		}

		// fill
		// in each column, fill the whole range between the topmost and the bottommost outline pixel
		for (int x=0; x < cv.width; x++) {
			int top, bottom;
			int y = 0;
			// A column without outline pixels gets top = height, so nothing is filled in it.
			while (y < cv.height && (img[cv.width*(y)+x] & 0xff) == 0) {
				y++;
			}
			top = y;
			y = cv.height-1;
			while (y >= top && (img[cv.width*(y)+x] & 0xff) == 0) {
				y--;
			}
			bottom = y;
			for (y = top; y <= bottom; y++) {
				img[cv.width*y+x] |= 0xff;
			}

		}
	}

	/**
	 * draws a line from (x1,y1) to (x2,y2) using the specified thickness, color and clipping bounds
	 * @param img the image buffer
	 * @param x1 the x-coordinate of the first point of the line
	 * @param y1 the y-coordinate of the first point of the line
	 * @param x2 the x-coordinate of the second point of the line
	 * @param y2 the y-coordinate of the second point of the line
	 * @param thickness the thickness of the line to be drawn
	 * @param color the color value combined into the pixels of this line
	 * @param clipx the x-coordinate clipping area, only pixels with x < clipx are drawn
	 * @param clipy the y-coordinate clipping area, only pixels with y < clipy are drawn
	 */
	static void drawLine(
			final int[] img, final int x1, final int y1, final int x2, final int y2,
			final int thickness, final int color, final int clipx, final int clipy) {
		// Stepping along the longer axis leaves no gaps. Endpoints are swapped so the loop counts
		// upward.
		if (Math.abs(x1-x2) > Math.abs(y1-y2)) {
			if (x2 < x1)
				drawLineLR(img, y2, x1, y1, x2, thickness, color, clipx, clipy);
			else
				drawLineLR(img, y1, x2, y2, x1, thickness, color, clipx, clipy);
		} else {
			if (y2 < y1)
				drawLineTB(img, y2, x1, y1, x2, thickness, color, clipx);
			else
				drawLineTB(img, y1, x2, y2, x1, thickness, color, clipx);
		}

	}

	/**
	 * draws a line from (left,top) to (right,bottom)
	 * additional parameters see {@link #drawLine(int[], int, int, int, int, int, int, int, int)}
	 * @see #drawLine(int[], int, int, int, int, int, int, int, int)
	 */
	private static void drawLineLR(
			final int[] img, final int top, final int right, final int bottom, final int left,
			final int thickness, final int color, final int clipx, final int clipy) {
		// top and bottom are the y-values of the left and right endpoints and are not ordered. x
		// is not clipped.
		for (int x = left; x <= right; x++) {
			int y = (int)((double)(x-left)/(right-left)*(bottom-top)+0.5)+top;
			// Thickness 3 draws y-1..y+1, and thickness 2 also draws three pixels.
			for (int px = -thickness/2; px <= thickness/2; px++)
				if (y+px >= 0 && y+px < clipy)
					img[(y+px)*clipx+x] |= (0xff << 24) | color;
		}
	}

	/**
	 * draws a line from (left,top) to (right,bottom)
	 * additional parameters see {@link #drawLine(int[], int, int, int, int, int, int, int, int)}
	 * @see #drawLine(int[], int, int, int, int, int, int, int, int)
	 */
	private static void drawLineTB(
			final int[] img, final int top, final int right, final int bottom, final int left,
			final int thickness, final int color, final int clipx) {
		for (int y = top; y <= bottom; y++) {
			// A zero-length line gives 0.0/0.0 = NaN, which casts to 0.
			int x = (int)((double)(y-top)/(bottom-top)*(right-left)+0.5)+left;
			for (int px = -thickness/2; px <= thickness/2; px++)
				if (x+px >= 0 && x+px < clipx)
					img[y*clipx+x+px] |= (0xff << 24) | color;
		}
	}
}
