/*
 * Stand-in for the commercial barcode library's DataMatrix class (com.barcodelib.barcode), which no
 * package registry serves. Only the members the project calls; the encoding is handed to ZXing and the
 * symbol is written as a two-colour GIF.
 */
package com.barcodelib.barcode;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

public class DataMatrix {

	private static final int QUIET_ZONE = 2;

	private String data = "";
	private boolean processTilde = false;
	private int moduleSize = 4;

	/** Only the ASCII data mode is used. */
	public void setDataMode(int mode) {
	}

	/** With tilde processing, "~dNNN" stands for the character of decimal code NNN and "~~" for "~". */
	public void setProcessTilde(boolean processTilde) {
		this.processTilde = processTilde;
	}

	public void setModuleSize(int moduleSize) {
		this.moduleSize = Math.max(1, moduleSize);
	}

	public void setData(String data) {
		this.data = data;
	}

	public void renderBarcode(String gifPath) throws Exception {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		String text = processTilde ? tilde(data) : data;
		BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
		int w = (m.getWidth() + 2 * QUIET_ZONE) * moduleSize;
		int h = (m.getHeight() + 2 * QUIET_ZONE) * moduleSize;
		IndexColorModel cm = new IndexColorModel(1, 2, new byte[] { -1, 0 }, new byte[] { -1, 0 },
				new byte[] { -1, 0 });
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y)) {
					for (int dy = 0; dy < moduleSize; dy++) {
						for (int dx = 0; dx < moduleSize; dx++) {
							img.getRaster().setSample((x + QUIET_ZONE) * moduleSize + dx,
									(y + QUIET_ZONE) * moduleSize + dy, 0, 1);
						}
					}
				}
			}
		}
		ImageIO.write(img, "gif", new File(gifPath));
	}

	private static String tilde(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '~' && i + 1 < s.length() && s.charAt(i + 1) == '~') {
				sb.append('~');
				i++;
			} else if (c == '~' && i + 4 < s.length() && s.charAt(i + 1) == 'd'
					&& s.substring(i + 2, i + 5).matches("\\d{3}")) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 5)));
				i += 4;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
