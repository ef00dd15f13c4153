/*
 * Builds a read-only HTML about page by merging the Velocity template resource/about.html with a
 * context holding the license text files found under the lib directory, every JVM system property
 * and the URLs of two logo images. The context comes from VelocityHelper, so Velocity must be set
 * up before construction, as main does with VelocityHelper.init. Hyperlinks in the page are
 * handled by Hyperactive.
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

public class JAboutPanel extends JPanel {
	private JEditorPane jTextAreaPreview;
	private JToolBar jToolBar1;

	public JAboutPanel() {
		// Sets the BorderLayout that the CENTER constraint below depends on.
		initComponents();
		jTextAreaPreview = new JEditorPane("text/html", ""); //$NON-NLS-1$ //$NON-NLS-2$
		jTextAreaPreview.setEditable(false);
		jTextAreaPreview.setEditorKit(new HTMLEditorKit());
		jTextAreaPreview.addHyperlinkListener(new Hyperactive(jTextAreaPreview));
		add(new JScrollPane(jTextAreaPreview), BorderLayout.CENTER);
		
		VelocityContext context = VelocityHelper.getVelocityContext();
		List listLincense = getLicenses("lib");
		context.put("licenses", listLincense);
		List enviroment = new ArrayList();
		// Each property becomes one string of the form key: value; for example, os.name with value
		// Linux becomes os.name: Linux.
		Enumeration e = System.getProperties().keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = System.getProperty(key);
			enviroment.add(key + ": " + value);
		}
		context.put("enviroment", enviroment);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource("resource/images/logo/Logo-Aladdin24.png");
        context.put("datalogiclogo", url.toExternalForm());

        url = loader.getResource("resource/images/logo/smart16.gif");
        context.put("smartlogo", url.toExternalForm());

		String template = "resource/about.html";
		Template velocityTemplate = null;
		try {
			// A missing template or a merge error is printed and leaves the pane empty.
			velocityTemplate = Velocity.getTemplate(template);
			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);
			jTextAreaPreview.setText(sw.toString());
			// Moves the caret back to the start so the scroll pane shows the top of the page.
			jTextAreaPreview.setCaretPosition(0);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Walks dir recursively and returns File objects for every file whose extension is txt,
	 * ignoring case. For a lib holding a.jar and sub/LICENSE.TXT, the result is just
	 * lib/sub/LICENSE.TXT. A missing or unreadable directory makes listFiles return null, which
	 * gives an empty list.
	 */
	static List getLicenses(String dir) {
		File dirLib = new File(dir);
		File[] dirList = dirLib.listFiles();
		List jarList = new ArrayList();
		if (dirList == null)
			return jarList;
		for (int f = 0; f < dirList.length; f++) {
			if (dirList[f].isDirectory()) {
				jarList.addAll(getLicenses(dir + "/" + dirList[f].getName()));
			} else if ("txt".equalsIgnoreCase(FileUtil.getExtension(dirList[f]))) {
				jarList.add(dirList[f]);
			}
		}
		return jarList;
	}
	
    private void initComponents() {
        jToolBar1 = new JToolBar();
        setLayout(new BorderLayout());
        add(jToolBar1, BorderLayout.NORTH);
    }

    public static void main(String[] args) {
        try {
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
}
