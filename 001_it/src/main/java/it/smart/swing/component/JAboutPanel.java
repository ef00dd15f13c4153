/*
 * Renders an about page from a Velocity template into a read-only HTML editor pane. Before merging
 * resource/about.html, the constructor gathers the model: every .txt file under the relative lib
 * directory, each JVM system property as a "key: value" line, and class-path URLs for two logo
 * images. Velocity must be initialised first, as main does with VelocityHelper.init before
 * creating the panel.
 */
package it.smart.swing.component;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.swing.util.JUtil;
import it.smart.util.ARes;
import it.smart.util.FileUtil;
import it.smart.util.VelocityHelper;

import java.awt.BorderLayout;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class JAboutPanel extends JPanel
{
	private JEditorPane jTextAreaPreview;
	private JToolBar jToolBar1;

	public JAboutPanel()
	{
		// Must run first: it installs the BorderLayout that the CENTER add below relies on.
		initComponents();
		jTextAreaPreview = new JEditorPane("text/html", "");
		jTextAreaPreview.setEditable(false);
		jTextAreaPreview.setEditorKit(new HTMLEditorKit());
		jTextAreaPreview.addHyperlinkListener(new  Hyperactive(jTextAreaPreview));
		add(new JScrollPane(jTextAreaPreview),BorderLayout.CENTER);
		
		VelocityContext context = VelocityHelper.getVelocityContext();
		
		List listLincense = getLicenses("lib");	
		context.put("licenses", listLincense);
		
		List enviroment = new ArrayList();
		// Every key is cast to String. The list keeps the enumeration's order rather than sorting
		// it.
		Enumeration e = System.getProperties().keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = System.getProperty(key);
			enviroment.add(key + ": " + value);
		}		
		context.put("enviroment", enviroment);
		
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        
		URL url = loader.getResource("resource/images/logo/Logo-Aladdin24.png");
		context.put("datalogiclogo", url.toExternalForm());

		url = loader.getResource("resource/images/logo/smart.png");
		context.put("smartlogo", url.toExternalForm());
		
		String template = "resource/about.html";
	    Template velocityTemplate = null;
	    // A missing template or a merge failure is only printed, leaving the pane with its empty
	    // initial text. After a successful render, setCaretPosition(0) moves the view back to the
	    // top of the page.
	    try
	    {
	        velocityTemplate = Velocity.getTemplate(template);
            StringWriter sw = new StringWriter();
            velocityTemplate.merge(context, sw);
            jTextAreaPreview.setText(sw.toString());
            jTextAreaPreview.setCaretPosition(0);	        
	    }
	    catch ( Exception x)
	    {
	    	x.printStackTrace();
	    }
	    
	}
	
	/**
	 * Recurses into subdirectories and returns the File objects whose extension is txt in any
	 * letter case. listFiles gives null when dir is not a readable directory, which yields an
	 * empty list. Example: lib/a.txt and lib/x/LICENSE.TXT are returned, lib/x/b.jar is not. A
	 * relative path resolves against the working directory.
	 */
	static List getLicenses(String dir)
	{
		File dirLib = new File(dir);
		File[] dirList = dirLib.listFiles();
		List jarList = new ArrayList();
		
		if(dirList == null)
			return jarList;
		
		for(int f = 0; f < dirList .length; f++)
		{
			if(dirList[f].isDirectory())
			{
				jarList.addAll(getLicenses(dir + "/" + dirList[f].getName()));
			}
			else if(FileUtil.getExtension(dirList[f]).equalsIgnoreCase("txt"))
				jarList.add(dirList[f]);
		}
		return jarList;
	}

	private void initComponents()
	{
		jToolBar1 = new javax.swing.JToolBar();
		this.setLayout(new BorderLayout());
		this.add(jToolBar1, BorderLayout.NORTH);
	}
	
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());			
			VelocityHelper.init();
			
			JPanel panel = new JAboutPanel();
			String title = ARes.getApplicationNameAndVersionAndBuilNamber();
			JFrame frame = new JFrame(title);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setIconImage(JUtil.getLogo16());
			frame.getContentPane().add(panel);
			frame.setSize(600, 500);
			JUtil.locateOnScreenCenter(frame);
			frame.setVisible(true);			
		}
		catch ( Exception ex)
		{
			ex.printStackTrace();
		}				
	}	
}
