/*
 * Loads an image file into a JAI operation, detects its format with ImageIO readers, and drives a
 * DisplayJAI widget whose shown image can be zoomed, set to an absolute scale or fitted to a box.
 * Every constructor ends in readImage, so image and formatName are set before any other call. A
 * byte array is first written to a temporary file, so all three constructors read from a File.
 * getDisplay must be called before setFit, setZoom or setScale, because those push a scaled copy
 * into the dj it creates. Scaling always starts from the unscaled image, while actualZoom keeps
 * the factor last applied.
 */
package it.smart.swing.imagevisualizer;

import com.sun.media.jai.widget.DisplayJAI;

import it.smart.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

public class ImageVisualizer
{
  /**
   * Source image as read from imageF; no method other than readImage reassigns it, so repeated
   * rescales never resample an already scaled copy.
   */
  private RenderedOp image = null;
  private String formatName = "";
  /**
   * Current scale relative to the original image; setZoom multiplies it, while setScale and
   * resizeImage overwrite it.
   */
  private float actualZoom = 1;
  private DisplayJAI dj;
  private File imageF;


  public ImageVisualizer(String filename) throws Exception
  {
     imageF = new File(filename);
     readImage();
  }

  public ImageVisualizer(File _imageF) throws Exception
  {
    imageF = _imageF;
    readImage();
  }

  public ImageVisualizer(byte byteArray[]) throws Exception
  {
    // The bytes are written to disk so readImage and saveFile can work from a file, as with the
    // other constructors; the millisecond timestamp varies the temporary name between captures.
    imageF = FileUtil.createTempFile("imageCapture"+System.currentTimeMillis());
    System.out.println("CaptureImage tmp file: "+imageF.getAbsolutePath());
    FileUtil.writeByteFully(imageF, byteArray);
    readImage();
  }

  private void readImage() throws Exception
  {
    image = JAI.create("ImageRead", imageF);
    formatName = getFormatInFile(imageF);
  }

  public DisplayJAI getDisplay()
  {
    // Each call builds a new DisplayJAI and replaces dj, so later zoom and fit calls update only
    // the most recently returned widget.
    dj = new DisplayJAI(image);
    return dj;
  }

  public String getFormat()
  {
    return formatName;
  }

  public void saveJpeg(String fileName )
  {
    JAI.create("filestore", image, fileName, "JPEG");
  }

  public void saveTiff(String fileName )
  {
    JAI.create("filestore", image, fileName, "TIFF");
  }

  public void saveFile(String fileName ) throws Exception
  {
    // Copies the file at imageF byte for byte, so the saved file keeps the source encoding instead
    // of re-encoding it as saveJpeg and saveTiff do.
    FileUtil.copyFile(imageF.getAbsolutePath(), fileName, true, true);
  }

  public void printImage()
  {
  	ImagePrinter sp = new ImagePrinter();
    sp.loadAndPrint(image);
  }

  public void setFit(int w, int h)
  {
    RenderedOp resized = resizeImage(image, w, h);
    dj.set(resized);
  }

  public void setZoom(float scale)
  {
      // Zoom is relative and factors multiply: starting at 1, two calls with 1.1 give 1.21, and
      // the scale operation is applied to the original image with that total.
      actualZoom *= scale;
      RenderedOp imageMod = JAI.create("scale",getJAIParameters(image,actualZoom));
      dj.set(imageMod);
  }

  public void setScale(float scale)
  {
      actualZoom = scale;
      RenderedOp imageMod = JAI.create("scale",getJAIParameters(image,actualZoom));
      dj.set(imageMod);
  }

  private RenderedOp resizeImage(RenderedOp img, int w, int h)
  {
    // An image that already fits within w by h is returned unscaled, and actualZoom is left
    // unchanged.
    if ( (img.getWidth()<=w) && (img.getHeight()<=h) )
     return img;

    float d1 = (float)img.getWidth()/(float)img.getHeight();
    float d2 = (float)w/(float)h;
    float scale = 1;
    // Comparing aspect ratios finds the limiting side; a 2000x1000 image (ratio 2) in an 800x600
    // box (ratio 1.33) is width-bound, so scale = 800/2000 = 0.4, giving 800x400.
    if (d1 > d2)
      scale = ((float)w / (float)img.getWidth());
    else
      scale = ((float)h / (float)img.getHeight());
      actualZoom = scale;
      RenderedOp imageMod = JAI.create("scale",getJAIParameters(img,scale));
      return imageMod;
  }

  private ParameterBlockJAI getJAIParameters(RenderedOp input, float scale)
  {
    try
    {
      ParameterBlockJAI pb = new ParameterBlockJAI("scale");

      pb.addSource(input);

      // Using the same factor on both axes keeps the aspect ratio, and bilinear interpolation
      // smooths the resampled pixels.
      pb.setParameter("xScale",scale);
      pb.setParameter("yScale",scale);
      pb.setParameter("interpolation",
                  Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
      return pb;
    }catch (Exception e)
    {
      e.printStackTrace();
    }
    return new ParameterBlockJAI("scale");
  }

  private String formatName(File file)
  {
    String formatName="";
    try
    {
      formatName = ImageVisualizer.getFormatName(file);
      InputStream is = new FileInputStream(file);
      formatName= ImageVisualizer.getFormatName(is);
      is.close();
    }catch(IOException e){}
        return formatName;
  }

  public static String getFormatInFile(File f)
  {
     return getFormatName(f);
  }

  public static String getFormatFromStream(InputStream is)
  {
     return getFormatName(is);
  }

  // Returns a descriptive name of the format of the given file,
  // or null if no ImageReader claims to be able to read it.

  private static String getFormatName(Object o)
  {
      // Readers are matched by the content of the stream, not by file extension, and only the
      // format name of the first matching reader is returned.
      try {
          // Create an image input stream on the image
          ImageInputStream iis = ImageIO.createImageInputStream(o);

          // Find all image readers that recognize the image format
          Iterator iter = ImageIO.getImageReaders(iis);
          if (!iter.hasNext()) {
              // No readers found
              return null;
          }

          // Use the first reader
          ImageReader reader = (ImageReader)iter.next();

          // Close stream
          iis.close();

          // Return the format name
          return reader.getFormatName();
      } catch (IOException e) {
      }
      // The image could not be read
      return null;
  }
}
