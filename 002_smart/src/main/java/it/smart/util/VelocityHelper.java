/*
 * Sets up Velocity templates and produces barcode image files for them. init makes Velocity load
 * templates from the classpath and creates the temp folder. getVelocityContext exposes a helper
 * instance, every ARes and BRes key, and a DateTool. The getBarCodeImage methods write a GIF into
 * the temp folder and return a JmImageInfo with its URL, paths and pixel size: DataMatrix when the
 * static is2d flag is set, otherwise Code128. clear deletes the temp folder and can recreate it.
 */
package it.smart.util;

import com.barcodelib.barcode.DataMatrix;

import it.smart.swing.report.JBarcodeReportConfigMuseo;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.imageio.ImageIO;

import dalmelor.Code128;
import dalmelor.DalmeLor;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.DateTool;

public class VelocityHelper {

	/**
	 * Created lazily by getTempDir and reset by clear; shared by every image method.
	 */
	private static File tempDir = null; 
	public static boolean is2d = false;
	public static final char CR = '\r';
	public static final char TAB = '\t';
	
	public static File getTempDir() throws Exception {
		if (tempDir == null) {
			tempDir = new File(FileUtil.barcodeTempDir + "Velocity" + File.separator);
			// deleteOnExit removes a directory only if it is empty at exit; files registered later
			// are deleted first, in reverse order.
			tempDir.deleteOnExit();
			tempDir.mkdirs();
		}
		return tempDir;
	}
	
	public static void init() throws Exception {
		Velocity.setProperty(
			"file.resource.loader.class",
			"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		Velocity.init();
		getTempDir();
	}
	
	public static void clear(boolean recreateTempDir) throws Exception {
		if (tempDir != null) {
			FileUtil.delDir(tempDir);
			tempDir = null;
			if (recreateTempDir) {
				// Recreated only when a folder existed before; with tempDir null nothing happens.
				getTempDir();
			}
		}
	}

	public static VelocityContext getVelocityContext() {
		VelocityContext context = new VelocityContext();
		context.put("velocityHelper", new VelocityHelper());
		Enumeration<String> en = ARes.getResourceBundle().getKeys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Values go through ARes.getString, so local overrides replace bundle values; BRes
			// keys are put afterwards and overwrite any ARes key of the same name.
			context.put(key, ARes.getString(key));
		}
		en = BRes.getResourceBundle().getKeys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			context.put(key, BRes.getString(key));
		}
		context.put("date", new DateTool());
		return context;
	}
	
	/**
	 * Cuts text into pieces of max characters, with the last piece holding the rest: "abcdefg"
	 * with max 3 gives an array of 7/3+1 = 3 slots, filled with "abc", "def", "g". Blank text
	 * gives an empty array, and max must be positive.
	 */
	public static String[] split(String text, int max) {
		
		if (StringUtils.isBlank(text)) {
			return new String[0];
		}
		
		int len = text.length();
		String[] split = new String[ len / max +
			(len % max == 0 ? 0 : 1)];
		
		int index = 0;
		int i = 0;
		while (index + max < len) {
			
			split[i++] = text.substring(index, index + max);
			index += max;
		}
		split[i] = text.substring(index);
		
		return split;
	}

	/**
	 * Returns the Code128-encoded string with control characters rewritten as escaped text for
	 * HTML output: a carriage return becomes "&lt;CR&gt;", characters 130 and 3 become FNC3 and
	 * ETX tags, and the 2D control marker becomes "~3".
	 */
	public static String getCodeString(String field) {
		DalmeLor bb = new DalmeLor();
	    bb.setCodeType(new Code128());
	    bb.setCode(field);
	    String s = bb.getCode();
	    s = StringUtils.replace(s, JBarcodeReportConfigMuseo.PROG_CTLR_2D, "~3");
	    s = StringUtils.replace(s, "" + (char)130, "&lt;FNC3&gt;");
	    s = StringUtils.replace(s, "\r", "&lt;CR&gt;");
	    s = StringUtils.replace(s, "\t", "&lt;TAB&gt;");
	    s = StringUtils.replace(s, "" + (char)3, "&lt;ETX&gt;");
	    return s;
	}
	
	public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth) {
		// Defaults to showing the label text with a 2000-pixel width limit.
		return getBarCodeImage(field, height, narrowestBarWidth, true, 2000);
	}
	
	public static JmImageInfo getBarCodeImage(String field, int height, 
			int narrowestBarWidth, boolean withLabelText) {
		return getBarCodeImage(field, height, narrowestBarWidth, withLabelText, 2000);
	}
	
	
	public static JmImageInfo getBarCodeImage(String field, int height, 
			int narrowestBarWidth, boolean withLabelText, int maxDim) {
		
		if (VelocityHelper.is2d) {
			return getBarCodeImage2D(field, height, narrowestBarWidth, withLabelText, maxDim);
		}
		
		JmImageInfo imageInfo = new JmImageInfo();
		
		try {
			DalmeLor bb = new DalmeLor(field, new Code128());
		    bb.setNarrowestBarWidth(narrowestBarWidth);
		    
		    bb.setShowText(withLabelText);
		    bb.setCode(field);
		    bb.setBarcodeHeight(height);
		    // A reported width above 200 is set to 200, keeping the height.
		    if (bb.getSize().width > 200) {
		    	bb.setSize(200, bb.getSize().height);
		    }
		    
			File imgFile = File.createTempFile("barcode_", ".gif",
					getTempDir());
			
			OutputStream out = new FileOutputStream(imgFile);
		    bb.gifEncode(out);
		    out.close();
		
			// createTempFile returns a file or throws, so this branch is always taken.
			if (imgFile != null) {
				try {
					imgFile.deleteOnExit();
					imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
					imageInfo.setPath(imgFile.getCanonicalPath());
					imageInfo.setRelativePath(imgFile + "");
					Image image = null;
					try {
						image = ImageIO.read(imgFile);
						// Images wider than maxDim are resized by ImageUtil and read again, so X
						// and Y describe the file as written; any read or resize failure leaves X
						// and Y unset.
						if (image.getWidth(null) > maxDim) {
							ImageUtil.resize(imgFile, imgFile, maxDim, 1f);
							image = ImageIO.read(imgFile);
						}
						imageInfo.setX(image.getWidth(null));
						imageInfo.setY(image.getHeight(null));
					} catch (Exception e) {
						// ignore
					}
					
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Errors are printed and the partly filled imageInfo is still returned, never null.
			System.out.println("field: " + field);
			e.printStackTrace();
		}
		
		return imageInfo;
	}
	
	private static ColorModel getColorModel(Image image) {
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel();
		}
		// Only the color model is needed, so a one-pixel grab is enough.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
		ColorModel cm = pg.getColorModel();
		return cm;
	}
	
	public static JmImageInfo getBarCodeImage2DDemo(String field, int height, 
			int narrowestBarWidth, boolean withLabelText, int maxDim) {
		
		JmImageInfo imageInfo = new JmImageInfo();
		
		try {
			File imgFile = File.createTempFile("barcode_", ".gif",
					getTempDir());
			
			
			// rigenera finche' l'immagine non ha esattamente 2 colori (max 10 tentativi)
			for (int i = 0; i < 10; i++) {
			
				// Each attempt renders into the same file, so after ten failed checks the last
				// rendering is kept.
				DataMatrix barcode = new DataMatrix();
				barcode.setDataMode( 1 );
				barcode.setProcessTilde( true );
				// Module size is height/20 with integer division: height 100 gives 5, and any
				// height under 20 gives 0.
				barcode.setModuleSize(height / 20);
				
				barcode.setData(field);
				
				barcode.renderBarcode(imgFile.getAbsolutePath());
				
				Image image = ImageIO.read(imgFile);
				// The cast assumes an indexed GIF; any other color model throws a
				// ClassCastException, which the outer handler catches.
				IndexColorModel colorModel = (IndexColorModel) getColorModel(image);
				int numColors = colorModel.getMapSize();
				System.out.println("numColors: " + numColors);
				if (numColors == 2) {
					break;
				}
			
			}
			if (imgFile != null) {
				try {
					imgFile.deleteOnExit();
					imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
					imageInfo.setPath(imgFile.getCanonicalPath());
					imageInfo.setRelativePath(imgFile + "");
					Image image = null;
					try {
						image = ImageIO.read(imgFile);
						System.out.println("image.getWidth(null): " + image.getWidth(null));
						imageInfo.setX(image.getWidth(null));
						imageInfo.setY(image.getHeight(null));
					} catch (Exception e) {
						// ignore
					}
					
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("field: " + field);
			e.printStackTrace();
		}
		
		return imageInfo;
	}
	
	public static JmImageInfo getBarCodeImage2D(String field, int height, 
			int narrowestBarWidth, boolean withLabelText, int maxDim) {
		
		JmImageInfo imageInfo = new JmImageInfo();
		
		try {
			File imgFile = File.createTempFile("barcode_", ".gif",
					getTempDir());
			
			DataMatrix barcode = new DataMatrix();
			barcode.setDataMode( 1 );
			barcode.setProcessTilde( true );
			// Same module size rule as the demo, but rendered once with no palette check.
			barcode.setModuleSize(height / 20);
			barcode.setData(field);
			barcode.renderBarcode(imgFile.getAbsolutePath());
			if (imgFile != null) {
				try {
					imgFile.deleteOnExit();
					imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
					imageInfo.setPath(imgFile.getCanonicalPath());
					imageInfo.setRelativePath(imgFile + "");
					Image image = null;
					try {
						image = ImageIO.read(imgFile);
						System.out.println("image.getWidth(null): " + image.getWidth(null));
						imageInfo.setX(image.getWidth(null));
						imageInfo.setY(image.getHeight(null));
					} catch (Exception e) {
						// ignore
					}
					
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		} catch (Exception e) {
			System.out.println("field: " + field);
			e.printStackTrace();
		}
		
		return imageInfo;
	}
	
	/**
	 * Writes five DataMatrix samples into a fixed folder.
	 */
	public static void main(String[] args) throws Exception {
		
		for (int i = 0; i < 5; i++) {
			String field = "abcdefghi";
			File imgFile = new File("c:/temp/Aladdin_HP/Demolabel" + i + ".gif");
			
			// Appending the index makes each sample encode a different string, "abcdefghi0" to
			// "abcdefghi4".
			field = field + i;
			
			DataMatrix barcode = new DataMatrix();
			barcode.setDataMode( 1 );
			
			barcode.setData(field);
			
			barcode.renderBarcode(imgFile.getAbsolutePath());
			
		}
	}
}
