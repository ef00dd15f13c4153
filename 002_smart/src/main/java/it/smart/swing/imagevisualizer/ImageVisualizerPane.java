/*
 * Swing panel that wraps an ImageVisualizer in a scroll pane beneath a toolbar of save, print,
 * zoom in, zoom out, fit and 100% actions. Each constructor builds the viewer, then initTools
 * installs the BorderLayout and toolbar, and then places the viewer's display in the centre. That
 * order also calls getDisplay before any zoom action can run. The actions are instance fields,
 * initialised before the constructor body, so initTools can hand them to the toolbar.
 */
package it.smart.swing.imagevisualizer;

import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ImageVisualizerPane extends JPanel
{
  private ImageVisualizer iview;
  private JScrollPane jsp;
  public ImageVisualizerPane(byte[] byteArray)  throws Exception
  {
  	this.iview = new ImageVisualizer(byteArray);
  	initTools();
  	jsp = new JScrollPane(iview.getDisplay());
    add(jsp,BorderLayout.CENTER);
  }

  public ImageVisualizerPane(String fileName)  throws Exception
  {
    this.iview = new ImageVisualizer(fileName);
    initTools();
    jsp = new JScrollPane(iview.getDisplay());
    add(jsp,BorderLayout.CENTER);
  }

  public void setFit()
  {
    SwingWorker worker = new SwingWorker()
    {
      public Object construct()
      {
        try
        {
 					// Fitting needs the scroll pane's real size, which is zero until layout has
 					// run; the worker thread waits through up to 1000 one-millisecond sleeps and
 					// then fits anyway.
 					int times = 0;
	  			while ( ( jsp.getWidth() <= 0) && (times < 1000) )
		  		{
			  		Thread.sleep(1);
				  	times++;
  				}

          // Three pixels come off each dimension, so a 803x603 scroll pane fits the image within
          // 800x600.
          iview.setFit(jsp.getWidth()-3, jsp.getHeight()-3);
        }catch(Exception ex)
        {
          JException.showException(ex);
        }
        return null;
      }
    };
    worker.start();
  }

  private void initTools()
  {
    setLayout(new BorderLayout());
    JToolBar tb = new JToolBar();
   	tb.add(LResAction.getJButtonToolBar(ACT_SAVE_SNAPSHOT));
   	tb.add(LResAction.getJButtonToolBar(ACT_PRINT_SNAPSHOT));
   	tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_IN));
   	tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_OUT));
   	tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_FIT));
   	tb.add(LResAction.getJButtonToolBar(ACT_ZOOM_100));
   	add(tb,BorderLayout.NORTH);
  }

  private LResAction ACT_ZOOM_IN = new LResAction("ACT_ZOOM_IN")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
      // Each press multiplies the current zoom by 1.1 and zoom out multiplies it by 0.9, so one of
      // each leaves 0.99, not 1.
      iview.setZoom(1.1F);
    }
  };

  private LResAction ACT_ZOOM_OUT = new LResAction("ACT_ZOOM_OUT")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
      iview.setZoom(0.9F);
    }
  };
  private LResAction ACT_ZOOM_FIT = new LResAction("ACT_ZOOM_FIT")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
      setFit();
    }
  };
  private LResAction ACT_ZOOM_100 = new LResAction("ACT_ZOOM_100")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
      // Resets to the original pixel size and discards the accumulated zoom.
      iview.setScale(1);
    }
  };

  private LResAction ACT_PRINT_SNAPSHOT = new LResAction("ACT_PRINT_IMAGE")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
      iview.printImage();
    }
  };

  public String getFormat()
  {
    return iview.getFormat();
  }

  private LResAction ACT_SAVE_SNAPSHOT = new LResAction("ACT_SAVE_IMAGE")
  {
    public void init()
    {
    }
    public void actionPerformed(ActionEvent e)
    {
    	String format = iview.getFormat();
    	// unknown format: nothing to save
    	if (format == null)
    		return;
    	format = format.toLowerCase();
    	String exts[] = {""};
      // Maps the lowercased format name to the single extension offered in the save dialog: jpeg
      // together with 2000 gives jp2, other jpeg names give jpg, exactly bmp gives bmp, and any
      // name containing tif gives tiff; for other formats, such as png, no dialog is shown.
      if (format.contains("jpeg"))
      	{
      	if (format.contains("2000"))
      		exts[0] = "jp2";
      	else
      		exts[0] = "jpg";
      	}
      else
      if (format.equals("bmp"))
      	exts[0] = "bmp";
      else
      if (format.contains("tif"))
      	exts[0] = "tiff";
      else
      	return;

      File file = JUtil.getFileSave(exts, "", null);
    	if (file != null)
      {
      	String filePath = file.getAbsolutePath();
      	// Appends the extension when the chosen name lacks it, so scan becomes scan.jpg; saveFile
      	// copies the original bytes, so the extension matches the detected format.
      	if (file.getName().indexOf("."+exts[0]) == -1)
        	filePath+="."+exts[0];
      	try
        {
	      	iview.saveFile(filePath);
        }catch(Exception ex)
        {
        	JException.showException(ex);
        }
      }
    }
  };
}
