package it.smart.swing.imagevisualizer;

import it.smart.util.PrintUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.media.jai.RenderedOp;

/**
 * Prints an image on one page, scaled down to fit.
 */
public class ImagePrinter implements Printable {

	private BufferedImage image;

	public void loadAndPrint(RenderedOp op) {
		image = op.getAsBufferedImage();
		PrintUtilities.print(this);
	}

	public int print(Graphics g, PageFormat pf, int page) {
		if (page > 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / image.getWidth(),
				pf.getImageableHeight() / image.getHeight()));
		g2.scale(scale, scale);
		g2.drawImage(image, 0, 0, null);
		return PAGE_EXISTS;
	}
}
