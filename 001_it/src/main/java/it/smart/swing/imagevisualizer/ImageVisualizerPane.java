/*
 * A panel showing an ImageVisualizer's DisplayJAI in a scroll pane, with a toolbar of save, print,
 * zoom in/out, fit and 100% actions. Each action delegates to the shared `iview`. Zoom in/out
 * multiply the current zoom by 1.1 or 0.9. Fit runs off the event thread, because the scroll pane
 * has no size until it is laid out.
 */
package it.smart.swing.imagevisualizer;

import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ImageVisualizerPane extends JPanel {
	
	private ImageVisualizer iview;
	private JScrollPane jsp;
	
	public ImageVisualizerPane( byte[] byteArray ) throws Exception {
		iview = new ImageVisualizer( byteArray );
		// `initTools` sets the BorderLayout before the scroll pane is added; `getDisplay` creates
		// the view that every zoom action later updates.
		initTools();
		jsp = new JScrollPane( (Component)iview.getDisplay() );
		add( jsp, BorderLayout.CENTER );
	}
	
	public ImageVisualizerPane( String fileName ) {
		iview = new ImageVisualizer( fileName );
		initTools();
		jsp = new JScrollPane( (Component)iview.getDisplay() );
		add( jsp, BorderLayout.CENTER );
	}
	
    
    /**
     * Polls in 1 ms sleeps, up to 1000 times, until the scroll pane has a width. It then fits the
     * image to the viewport size minus 3 px on each side.
     */
    public void setFit() {      
    	
    	
    	SwingWorker worker = new SwingWorker() {
	        public Object construct() {
	        	int times = 0;
	        	try {
	        		while( jsp.getWidth() <= 0 && times < 1000 ) { 
		        		Thread.sleep( 1 );
		        		times++;
		        	}
		        	
		        	iview.setFit( jsp.getWidth()-3, jsp.getHeight()-3 );
	        	} catch( Exception ex ) {
	        		JException.showException(ex);
	        	}
	        	return null;
	        }
	    };
	    
	    // Starts the worker so the polling does not block the caller.
	    worker.start();
    }
    
    private void initTools() {
    	
    	setLayout( new BorderLayout() );
    	JToolBar tb = new JToolBar();
    	
    	// The action fields below are instance initializers, so they already hold their values
    	// when the constructor calls this method.
    	tb.add( LResAction.getJButtonToolBar( ACT_SAVE_SNAPSHOT ) );
        tb.add( LResAction.getJButtonToolBar( ACT_PRINT_SNAPSHOT ) );
        tb.add( LResAction.getJButtonToolBar( ACT_ZOOM_IN ) );
		tb.add( LResAction.getJButtonToolBar( ACT_ZOOM_OUT ) );
		tb.add( LResAction.getJButtonToolBar( ACT_ZOOM_FIT ) );
		tb.add( LResAction.getJButtonToolBar( ACT_ZOOM_100 ) );
		
		add( tb, BorderLayout.NORTH );
    }
    
    
    
    private LResAction ACT_ZOOM_IN = new LResAction("ACT_ZOOM_IN") {
    	
    	public void init() {		
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		// Each press multiplies the current zoom by 1.1; zoom out uses 0.9.
    		iview.setZoom( 1.1f );
    	}   	
    };
    
    private LResAction ACT_ZOOM_OUT = new LResAction("ACT_ZOOM_OUT") {
		
		public void init() {		
		}
		
		public void actionPerformed(ActionEvent e) {
			iview.setZoom( 0.9f );
		}		
	};
	
	private LResAction ACT_ZOOM_FIT = new LResAction("ACT_ZOOM_FIT") {
		
		public void init() {}
		
		public void actionPerformed(ActionEvent e) {
			setFit();
		}		
	};
	
	private LResAction ACT_ZOOM_100 = new LResAction("ACT_ZOOM_100") {
		
		public void init() {}
		
		public void actionPerformed(ActionEvent e) {
			// Resets to the loaded size, dropping any compounded zoom or fit.
			iview.setScale( 1 );
		}		
	};
	
	private LResAction ACT_PRINT_SNAPSHOT = new LResAction("ACT_PRINT_IMAGE") {
		
		public void init() {
		}
	
		public void actionPerformed(ActionEvent e) {
			iview.printImage();
			
		}		
	};
	
	public String getFormat() {
		return iview.getFormat();
	}
	
	private LResAction ACT_SAVE_SNAPSHOT = new LResAction( "ACT_SAVE_IMAGE" ) {
		
		public void init() {		
		}
		
		public void actionPerformed(ActionEvent e) {
			
			String format = iview.getFormat();
			String exts[] = { "" };
			
			// Maps the detected format to a file extension, e.g. "jpeg" to "jpg". Any other
			// format, including the empty one from the file-name constructor, returns without
			// asking for a file.
			if( format.equals( "jpeg" ) )      exts[0] = "jpg";
			else if( format.equals( "bmp" ) )  exts[0] = "bmp";
			else if( format.equals( "tiff" ) ) exts[0] = "tiff";
			else return;
			
			File file = JUtil.getFileSave( exts,"",null );
			if( file != null ) {
                String filePath = file.getAbsolutePath();
                // The extension is added only when ".ext" appears nowhere in the name, e.g.
                // "photo" becomes "photo.jpg", but "a.jpg.bak" is left as is.
                if( file.getName().indexOf( "."+exts[0] ) == -1 ) filePath += ( "."+exts[0] );

                try {
                	iview.saveFile( filePath );
                }catch( Exception ex ) {
                	JException.showException(ex);
                }
            }
		}		
	};

}
