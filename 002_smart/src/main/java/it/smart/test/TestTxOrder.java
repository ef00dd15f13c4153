/*
 * Reads two GIF barcode images from a fixed temp folder and prints the palette size of each.
 * getColorModel takes the color model straight from a BufferedImage and otherwise learns it by
 * grabbing a single pixel. main casts the result to IndexColorModel, so a non-indexed image ends
 * in a ClassCastException.
 */
package it.smart.test;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.imageio.ImageIO;

public class TestTxOrder {
	
	public static ColorModel getColorModel(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel();
		}
		// A 1x1 grab at the origin is enough because only the color model is wanted, not pixel
		// data; an interrupt is ignored.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
		ColorModel cm = pg.getColorModel();
		return cm;
	}
	public static void main(String[] args) throws Exception {
    	
		String[] images = new String[] {
			"C:\\Documents and Settings\\utente1\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_1859990923894276945.gif",
			"C:\\Documents and Settings\\utente1\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_4803029593552233481.gif"
		};
		
		for (String imageF: images) {
			Image image = ImageIO.read(new File(imageF));
			IndexColorModel colorModel = (IndexColorModel) getColorModel(image);
			int numColors = colorModel.getMapSize();
			System.out.println("numColors: " + numColors);
		}
    }
}
