/*
 * Renders a barcode both as a Swing component and as a GIF. Each size or paint request re-encodes
 * code through the strategy. The layout adds a quiet zone on both sides, a two-pixel margin above
 * and below, and the label centred under the bars. paintComponent and gifEncode both go through
 * draw, so screen and file share one layout. A strategy must be set before the first size or paint
 * request.
 */
package dalmelor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * A barcode component: draws the code encoded by its strategy at the narrowest bar width and height set,
 * with or without the text, and writes it as a two-colour GIF.
 */
public class DalmeLor extends JComponent {

	/**
	 * Blank margin in pixels to the left and right of the bars; it does not scale with the bar
	 * width.
	 */
	private static final int QUIET_ZONE = 10;
	private static final Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 12);

	private BarcodeStrategy codeType;
	private String code = "";
	private int narrowestBarWidth = 1;
	private int barcodeHeight = 50;
	private boolean showText = true;

	public DalmeLor() {
	}

	public DalmeLor(String code, BarcodeStrategy codeType) {
		this.code = code;
		this.codeType = codeType;
	}

	public void setCodeType(BarcodeStrategy codeType) {
		this.codeType = codeType;
	}

	public void setCode(String code) {
		this.code = code;
		repaint();
	}

	public String getCode() {
		return code;
	}

	public void setNarrowestBarWidth(int narrowestBarWidth) {
		this.narrowestBarWidth = Math.max(1, narrowestBarWidth);
	}

	public void setBarcodeHeight(int barcodeHeight) {
		this.barcodeHeight = barcodeHeight;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	private EncodedBarcode encoded() {
		try {
			// The check flag is false only for a NO_CHECKSUM strategy. A BarcodeException becomes
			// an unchecked IllegalArgumentException, so Swing size and paint calls can raise it.
			return codeType.encode(code, codeType.requiresChecksum() != BarcodeStrategy.NO_CHECKSUM);
		} catch (BarcodeException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private int textHeight() {
		return showText ? getFontMetrics(TEXT_FONT).getHeight() + 2 : 0;
	}

	/** The natural size of the barcode. */
	public Dimension getSize() {
		int modules = 0;
		for (BarcodeElement e : encoded().elements) {
			modules += e.width;
		}
		// Width is the total modules times the bar width plus both quiet zones, so 57 modules at
		// width 2 give 134 pixels. Height adds the text height, which is zero when the text is
		// hidden, and the 2-pixel top and bottom margins.
		return new Dimension(modules * narrowestBarWidth + 2 * QUIET_ZONE, barcodeHeight + textHeight() + 2 * 2);
	}

	public Dimension getPreferredSize() {
		return getSize();
	}

	protected void paintComponent(Graphics g) {
		draw(g);
	}

	private void draw(Graphics g) {
		EncodedBarcode enc = encoded();
		Dimension d = getSize();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(Color.BLACK);
		int x = QUIET_ZONE;
		for (BarcodeElement e : enc.elements) {
			int w = e.width * narrowestBarWidth;
			if (e.bar) {
				g.fillRect(x, 2, w, barcodeHeight);
			}
			x += w;
		}
		if (showText) {
			g.setFont(TEXT_FONT);
			FontMetrics fm = g.getFontMetrics();
			String text = enc.label.replaceAll("[\\x00-\\x1F]", " ");
			// Control characters print as spaces. The text is centred and clamped to x 0 when
			// wider than the image, with its baseline one pixel below the bars plus the font
			// ascent.
			g.drawString(text, Math.max(0, (d.width - fm.stringWidth(text)) / 2), 2 + barcodeHeight + fm.getAscent() + 1);
		}
	}

	/** Writes the barcode as a two-colour GIF. */
	public void gifEncode(OutputStream out) throws IOException {
		Dimension d = getSize();
		// Index 0 is white (byte -1 is 255) and index 1 is black, so the binary image maps the
		// white and black drawing onto these two entries.
		IndexColorModel cm = new IndexColorModel(1, 2, new byte[] { -1, 0 }, new byte[] { -1, 0 },
				new byte[] { -1, 0 });
		BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_BYTE_BINARY, cm);
		Graphics2D g = img.createGraphics();
		draw(g);
		g.dispose();
		// ImageIO.write returns false rather than throwing when no GIF writer is available.
		if (!ImageIO.write(img, "gif", out)) {
			throw new IOException("No GIF writer");
		}
	}
}
