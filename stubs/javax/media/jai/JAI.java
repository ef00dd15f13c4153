/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves. The operations
 * the project calls ("ImageRead", "scale", "filestore") are done with ImageIO and Java2D.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/** "ImageRead" of a File. */
	public static RenderedOp create(String operation, Object source) {
		// The image is read at once here, whereas JAI returns a deferred RenderedOp that reads
		// only when its pixels are first asked for.
		if ("ImageRead".equalsIgnoreCase(operation) || "fileload".equalsIgnoreCase(operation)) {
			try {
				BufferedImage img = ImageIO.read(source instanceof File ? (File) source : new File(source.toString()));
				if (img == null) {
					throw new IllegalArgumentException("Not a readable image: " + source);
				}
				return new RenderedOp(img);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("Operation not supported: " + operation);
	}

	/** "scale" with xScale, yScale and interpolation. */
	public static RenderedOp create(String operation, ParameterBlockJAI pb) {
		if (!"scale".equalsIgnoreCase(operation)) {
			throw new IllegalArgumentException("Operation not supported: " + operation);
		}
		BufferedImage src = ((RenderedOp) pb.sources.get(0)).getAsBufferedImage();
		float xs = ((Number) pb.parameters.get("xScale")).floatValue();
		float ys = ((Number) pb.parameters.get("yScale")).floatValue();
		Interpolation interp = (Interpolation) pb.parameters.get("interpolation");
		int w = Math.max(1, Math.round(src.getWidth() * xs));
		int h = Math.max(1, Math.round(src.getHeight() * ys));
		// The result is always TYPE_INT_RGB, so any alpha is lost, while JAI's scale keeps the
		// source's sample and colour layout.
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		if (interp != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp.hint);
		}
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return new RenderedOp(dst);
	}

	/** "filestore": writes the image to a file in the given format. */
	public static RenderedOp create(String operation, RenderedOp image, String fileName, String format) {
		if (!"filestore".equalsIgnoreCase(operation)) {
			throw new IllegalArgumentException("Operation not supported: " + operation);
		}
		try {
			BufferedImage img = image.getAsBufferedImage();
			if (!ImageIO.write(img, format, new File(fileName))) {
				BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(img, 0, 0, null);
				if (!ImageIO.write(rgb, format, new File(fileName))) {
					throw new IllegalArgumentException("No writer for " + format);
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return image;
	}
}
