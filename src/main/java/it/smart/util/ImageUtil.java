package it.smart.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image resizing.
 */
public class ImageUtil {

	/** Scales in down to maxWidth (keeping the aspect) and writes it to out in the format of in's name. */
	public static void resize(File in, File out, int maxWidth, float quality) throws IOException {
		BufferedImage src = ImageIO.read(in);
		if (src == null) {
			throw new IOException("Not an image: " + in);
		}
		int w = Math.min(maxWidth, src.getWidth());
		int h = Math.max(1, src.getHeight() * w / src.getWidth());
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				quality >= 1f ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		String format = FileUtil.getExtension(in);
		if (format == null) {
			format = "gif";
		}
		if (!ImageIO.write(dst, format, out)) {
			throw new IOException("Cannot write " + format + ": " + out);
		}
	}
}
