/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves: the result of
 * an operation, held as a BufferedImage. Only the members the project calls.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

	private final BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
