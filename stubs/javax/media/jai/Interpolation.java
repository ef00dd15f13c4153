/*
 * Stand-in for Java Advanced Imaging (javax.media.jai): the interpolation of a scale operation,
 * carried as the Java2D rendering hint value.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation {

	public static final int INTERP_NEAREST = 0;
	public static final int INTERP_BILINEAR = 1;
	public static final int INTERP_BICUBIC = 2;

	final Object hint;

	private Interpolation(Object hint) {
		this.hint = hint;
	}

	public static Interpolation getInstance(int type) {
		switch (type) {
		case INTERP_NEAREST:
			return new Interpolation(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		case INTERP_BICUBIC:
			return new Interpolation(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Unknown types give bilinear here, whereas JAI throws.
		default:
			return new Interpolation(RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
	}
}
