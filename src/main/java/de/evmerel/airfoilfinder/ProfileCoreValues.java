package de.evmerel.airfoilfinder;

/**
 * The silhouette's bounds and edge heights within the width x height image buffer.
 */
public class ProfileCoreValues {
	public final int width, height, top, right, bottom, left;
	public final double leadingEdgeY, trailingEdgeY;

	public ProfileCoreValues(int width, int height, int top, int right, int bottom, int left,
			double leadingEdgeY, double trailingEdgeY) {
		this.width = width;
		this.height = height;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.leadingEdgeY = leadingEdgeY;
		this.trailingEdgeY = trailingEdgeY;
	}
}
