/*
 * Wraps a JAI image loaded from a file name or a byte array, supplies a DisplayJAI view of it, and
 * rescales, saves or prints it. `image` always holds the image as loaded, so every zoom, scale or
 * fit rescales that original rather than a previous result. `actualZoom` is shared state:
 * `setZoom` multiplies it, `setScale` replaces it, and `resizeImage` overwrites it. `dj` is
 * created only by `getDisplay`, so that method must run before `setFit`, `setZoom` or `setScale`.
 * `formatName` is filled only on the byte-array path and stays "" for a file name.
 */
package it.smart.swing.imagevisualizer;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.widget.DisplayJAI;

import it.smart.util.FileUtil;

import java.util.Enumeration;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

public class ImageVisualizer {
	
	/**
	 * The image as loaded; never replaced by a scaled copy.
	 */
	private RenderedOp image = null;
	private String formatName = "";
	private float actualZoom = 1;
	private DisplayJAI dj;
	
    public ImageVisualizer( String fileName ) {    	
        image = getFromFile( fileName );
    }
    
    public ImageVisualizer( byte[] byteArray ) throws Exception {    	
        image = getFromStream( new ByteArraySeekableStream(byteArray) );
    }
    
    public DisplayJAI getDisplay() {
    	dj = new DisplayJAI( image );
    	return dj;
    }
    
    public String getFormat() {
    	return formatName;
    }
    
    /**
     * Save the image in JPEG format.
     *
     * @param fileName A String for the name of the JPEG file.
     */
    public void saveJpeg(String fileName) {
        JAI.create("filestore", image, fileName, "JPEG");
    }
    
    /**
     * Save the image in TIFF format.
     *
     * @param fileName A String for the name of the TIFF file.
     */
    public void saveTiff(String fileName) {
        JAI.create("filestore", image, fileName, "TIFF");
    }
    
    public void saveFile(String fileName) throws Exception {
    	// The image is first written to a fixed temporary path in `formatName`, then copied to
    	// `fileName`.
    	String ftemp = FileUtil.tmpDir( "img/" ).getAbsolutePath() + "/img";
    	JAI.create("filestore", image, ftemp, formatName);
    	FileUtil.copyFile( ftemp, fileName, true, true );
    }
    
    public void printImage() {
        ImagePrinter sp = new ImagePrinter();
        sp.loadAndPrint(image);
    }
    
    
    private RenderedOp getFromFile( String fileName ) {
    	return JAI.create( "fileload", fileName );
    }
    
    private RenderedOp getFromStream( SeekableStream stream ) {
    	formatName = getImageFormat( stream );
    	return JAI.create("stream", stream );
    }
    

    /**
     * Tries each registered codec in turn: it reads that codec's header length from the stream
     * start and checks it. `seek(0)` rewinds the stream before the next codec and before the later
     * "stream" decode. The first codec that recognizes the header supplies the name. An exception
     * skips to the next codec. The result is "" when no codec matches.
     */
    private String getImageFormat(SeekableStream stream ) {
        Enumeration codec_enum = ImageCodec.getCodecs();
 
        String format_name = "";
        boolean rec=false;
        while (codec_enum.hasMoreElements()) {
            try {
                ImageCodec codec = (ImageCodec)codec_enum.nextElement();
                int nbr_hdr_bytes = codec.getNumHeaderBytes();
                byte header[] = new byte[nbr_hdr_bytes];
                stream.read(header);
                stream.seek(0);
  
                rec = codec.isFormatRecognized(header);
                if( rec ) format_name = codec.getFormatName();
                else continue;
                
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // Reached only after a codec recognized the header, so the first match wins.
            break;
        }
 
        return format_name;
    }
    
    
    public void setFit( int w, int h ) {
    	RenderedOp resized = resizeImage( image, w, h );
    	dj.set( resized );
    }
    
    public void setZoom( float zoom ) {
    	// Zoom compounds, e.g. two zoom-ins from 1 give 1.1 then 1.21, always applied to the
    	// original image.
    	actualZoom *= zoom;
    	RenderedOp imageMod = JAI.create("scale", getJAIParameters(image,actualZoom) );
    	
    	dj.set( imageMod );
    }
    
    public void setScale( float scale ) {
    	// Absolute scale: 1 shows the image at its loaded size and resets the compounding zoom.
    	actualZoom = scale;
    	RenderedOp imageMod = JAI.create("scale", getJAIParameters(image,actualZoom) );
    	
    	dj.set( imageMod );
    }
    
    private RenderedOp resizeImage( RenderedOp img, int w, int h ) {
    	// Never enlarges: an image that already fits is returned unchanged and `actualZoom` is
    	// left as it was.
    	if( img.getWidth() <= w && img.getHeight() <= h ) return img;
    	
    	float d1 = (float)img.getWidth() / img.getHeight();
    	float d2 = (float)w / h;
    	float scale = 1;
    	
    	// The wider aspect ratio decides the limiting side, e.g. 800x600 into 400x400: 1.333 > 1,
    	// so scale 0.5 gives 400x300.
    	if( d1 > d2 ) scale = (float)w / img.getWidth();
    	else scale = (float)h / img.getHeight();
    	
    	actualZoom = scale;
    	RenderedOp imageMod = JAI.create("scale", getJAIParameters(img,scale) );
    	return imageMod;
    }
    
    private ParameterBlockJAI getJAIParameters(RenderedOp input,float scale) {
    	try {
    		ParameterBlockJAI pb = new ParameterBlockJAI("scale");
    		pb.addSource(input);
    		pb.setParameter("xScale",scale);
    		pb.setParameter("yScale",scale);
    		
    		// Bicubic interpolation is used to scale the image.
    		pb.setParameter("interpolation",Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
    		return pb;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return new ParameterBlockJAI("scale");
    	}
    }
    
}
