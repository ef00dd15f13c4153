/*
 * Builds a side panel for a JFileChooser with one button per shortcut directory. Each button
 * stores its target File as the "dir" client property, and the shared listener reads it back and
 * makes it the chooser's current directory. The desktop entry is the first file-system root, and
 * the computer entry is that root's first child.
 */
package it.smart.swing.test;

import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

//Accessory component with shortcut buttons to common directories
class HomeAccessory extends JPanel
{
	JFileChooser jFileChooser;
	ActionListener al = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			JButton jb = (JButton)e.getSource();
			File dir = (File)jb.getClientProperty("dir");
			jFileChooser.setCurrentDirectory(dir);
		}
	};

	public HomeAccessory(JFileChooser _jFileChooser)
	{
		// The grid has ten single-column rows, so the four buttons added here leave the lower
		// slots empty.
		setLayout(new GridLayout(10, 1, 5, 5));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		jFileChooser = _jFileChooser;

		JButton myComputer = new JButton("myComputer");
		myComputer.setIcon(JUtil.getIcon("gotodir.gif"));
		
		FileSystemView fsv = FileSystemView.getFileSystemView();
		File[] roots = fsv.getRoots();
		for (File f : roots)
		{
			System.out.println(f);
		}
		File[] files = roots[0].listFiles();
		
		File start = files[0];
		
		addDir(LRes.getString("DESKTOP"), roots[0]);
		addDir(LRes.getString("MY_COMPUTER"), start);
		// A null directory makes JFileChooser fall back to the user's default directory when this
		// button is pressed.
		addDir(LRes.getString("MY_DOCUMENT"), null);
		// The path is relative, so it resolves against the process working directory.
		addDir(LRes.getString("Config_Repository"), new File("./resource/ConfigRepository"));
	}

	private void addDir(String tx, File dir)
	{
		JButton jb = new JButton(tx);
		jb.setHorizontalAlignment(SwingConstants.LEFT);
		jb.setIcon(JUtil.getIcon("gotodir.gif"));
		jb.addActionListener(al);
		jb.putClientProperty("dir", dir);
		add(jb);
	}
}
