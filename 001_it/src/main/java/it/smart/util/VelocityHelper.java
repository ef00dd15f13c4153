/*
 * Sets up Velocity with classpath template loading and gives templates a context holding this
 * helper, both resource bundles and a date tool. Templates then call split, getCodeString and
 * getBarCodeImage. Barcode GIFs go into a shared, lazily created temp directory that clear
 * removes.
 */
package it.smart.util;

import java.awt.Image;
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

	private static File tempDir = null;

    public static File getTempDir() throws Exception {
        // Creates ".temp" under the working directory once and reuses it. Clear nulls the field so
        // that the next call creates it again.
        if (tempDir==null) {
            tempDir = new File(".temp");
            tempDir.deleteOnExit();
            tempDir.mkdir();
        }
        return tempDir;
    }

    /**
     * Inizializza Velocity
     */
    public static void init() throws Exception {
        Velocity.setProperty("file.resource.loader.class","org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        Velocity.init();
        getTempDir();
    }

    
    /**
     * pulisce i file temporanei
     */
    public static void clear(boolean recreateTempDir) throws Exception {
        // Does nothing if the directory was never created.
        if (tempDir!=null) {
            FileUtil.delDir(tempDir);
            tempDir=null;
            if (recreateTempDir) getTempDir();
        }
    }
    
    /**
     * crea un VelocityContext popolato con alcuni tool di utilità
     */
    public static VelocityContext getVelocityContext() {
		VelocityContext context = new VelocityContext();
		context.put("velocityHelper",new VelocityHelper());
		Enumeration<String> en = ARes.getResourceBundle().getKeys();
		while(en.hasMoreElements()) {
			String key = en.nextElement();
			context.put(key, ARes.getString(key));
		}
		// BRes entries are put after ARes entries, so a key found in both ends up with the BRes
		// value.
		en = BRes.getResourceBundle().getKeys();
		while(en.hasMoreElements()) {
			String key = en.nextElement();
			context.put(key, BRes.getString(key));
		}
		context.put("date", new DateTool());
    	return context;
    }
	
	/**
	 * Cuts text into chunks of at most max characters, and max must be positive. For example, 10
	 * characters with max 4 give an array of 10/4+1 = 3 chunks of lengths 4, 4 and 2. Blank text
	 * gives an empty array.
	 */
	public static String[] split(String text, int max) {
		if (StringUtils.isBlank(text)) return new String[0];
		int len = text.length();
		String[] split = new String[len/max + (len%max==0?0:1)];
		int index = 0;
		int i=0;
		for (;index+max<len;index+=max) {
			split[i++] = text.substring(index, index+max);
		}
		split[i] = text.substring(index);
		return split;
	}
	
	/**
	 * Returns the Code128 code text from DalmeLor, with three control characters replaced by
	 * HTML-escaped FNC3, CR and TAB markers so they display in output.
	 */
	public static String getCodeString(String field) {
		DalmeLor bb = new DalmeLor();
		bb.setCodeType(new Code128());
		bb.setCode(field);
		String s = bb.getCode();
		s = StringUtils.replace(s, "\u0082", "&lt;FNC3&gt;");
		s = StringUtils.replace(s, "\r", "&lt;CR&gt;");
		s = StringUtils.replace(s, "\t", "&lt;TAB&gt;");
		return s;
	}
	
	/**
	 * Defaults are: label text shown and a 2000-pixel width limit.
	 */
	public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth) {
		return getBarCodeImage(field,height,narrowestBarWidth,true,2000);
	}
	
	public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth, boolean withLabelText) {
		return getBarCodeImage(field,height,narrowestBarWidth,withLabelText,2000);
	}
	
    public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth, boolean withLabelText, int maxDim) {
    	JmImageInfo imageInfo = new JmImageInfo();
        try {
	        //Objetto de barcode para crearlo
    		DalmeLor bb = new DalmeLor(field,new Code128());
	        bb.setNarrowestBarWidth(narrowestBarWidth);
	        bb.setShowText(withLabelText);
	        bb.setCode(field);
	        bb.setBarcodeHeight(height);
	        // Caps the barcode at 200 pixels wide before it is encoded.
	        if (bb.getSize().width>200) {
        		bb.setSize(200,bb.getSize().height);
	        }
	        // Each call writes a new, uniquely named GIF file.
	        File imgFile = File.createTempFile("barcode_",".gif",getTempDir());
	        OutputStream out = new FileOutputStream(imgFile);
	        bb.gifEncode(out);
			out.close();
	        if (imgFile!=null) {
		        try {
		        	// registra il file perchè venga eliminato all'uscita
		        	imgFile.deleteOnExit();
		        	imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
		        	imageInfo.setPath(imgFile.getCanonicalPath());
		        	imageInfo.setRelativePath(imgFile + "");
		        	Image image = null;
		        	try {
		        		// An image wider than maxDim is resized in place and read again so that X
		        		// and Y match the file. A failure here leaves X and Y unset while the URL
		        		// and paths are already filled.
		        		image = ImageIO.read(imgFile);
		        		if (image.getWidth(null)>maxDim) {
		        			ImageUtil.resize(imgFile, imgFile, maxDim, 1f);
		        			image = ImageIO.read(imgFile);
		        		}
		        		imageInfo.setX(image.getWidth(null));
		        		imageInfo.setY(image.getHeight(null));
		        	} catch (Exception x) {
		        	}
		        } catch (Exception x) {
		        	x.printStackTrace();
		        }
	        }
        } catch (Exception e) {
        	// Failures are only printed, and the empty or partly filled info is still returned.
        	System.out.println("field: " + field);
        	e.printStackTrace();
        }
        return imageInfo;

    }
	
    public static final char CR		= 0x000D;
    public static final char TAB	= 0x0009;

    
    public static void main(String[] args) throws Exception {
    	String preprocessed = "";
    	char c1 = CR;
    	// A char plus an int gives an int, so this appends the number 109 (13 + 96) as digits, not
    	// as a character.
    	preprocessed += (c1 + 96);
    	System.out.println(preprocessed);
    }
    
}
