/*
 * Side panel for a JFileChooser with one left-aligned button per shortcut folder; every button
 * shares a single listener that reads the File stored under the "dir" client property of the
 * pressed button and moves the chooser to it.
 */
package it.smart.swing.util;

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

/**
 * Accessory che permette di selezionare le cartelle di default della macchina<br>
 * 
 */
public class HomeAccessory extends JPanel {
    JFileChooser jFileChooser;
    /**
     * Shared by every button made in addDir; it depends on jFileChooser having been set in the
     * constructor before any button can be clicked.
     */
    ActionListener al = new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            JButton jb = (JButton) e.getSource();
            File dir = (File) jb.getClientProperty("dir");
            jFileChooser.setCurrentDirectory(dir);
        }
    };

    public HomeAccessory(JFileChooser _jFileChooser) {
        // Ten rows with 5-pixel gaps leave room for more shortcuts than the four added below.
        setLayout(new GridLayout(10, 1, 5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jFileChooser = _jFileChooser;

        JButton myComputer = new JButton("myComputer");
        myComputer.setIcon(JUtil.getIcon("gotodir.gif"));
        FileSystemView fsv = FileSystemView.getFileSystemView();
        File[] roots = fsv.getRoots();

        // The first child of the first file-system root becomes the target of the second shortcut.
        File[] files = roots[0].listFiles();
        File start = files[0];
        addDir(LRes.getString("DESKTOP"), roots[0]);
        addDir(LRes.getString("MY_COMPUTER"), start);
        // A null directory is stored here, so JFileChooser.setCurrentDirectory receives null,
        // which sends the chooser to the user's default directory.
        addDir(LRes.getString("MY_DOCUMENT"), null);
        addDir(LRes.getString("Config_Repository"), new File("./resource/ConfigRepository"));

    }

    private void addDir(String text, File dir) {
        JButton jb = new JButton(text);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setIcon(JUtil.getIcon("gotodir.gif"));
        jb.addActionListener(al);
        // The folder travels with the button as a client property, which lets one listener serve
        // all of them.
        jb.putClientProperty("dir", dir);
        add(jb);
    }
}
