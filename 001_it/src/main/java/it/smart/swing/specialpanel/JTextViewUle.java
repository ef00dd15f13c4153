/*
 * Shows a given text read-only in a scroll pane under a toolbar. The toolbar's save action writes
 * the current text to a text file the user picks. JEditUleADV uses it to preview the filled-in
 * template.
 */
package it.smart.swing.specialpanel;

import it.smart.hhr.device.DeviceManager;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JTextViewUle extends javax.swing.JPanel {

    private JTextArea jTextAreaPreview;
    private DeviceManager deviceManager;
    
    
    private LResAction ACT_SAVE_REPORT = new LResAction("ACT_SAVE_REPORT") {		
   		public void actionPerformed(ActionEvent e) {	
           // A null result means the user picked no file, and nothing is written; write errors are
           // shown in an error dialog.
           File file = JUtil.getFileSave("txt", null);
           if (file != null)
               try {
                   FileUtil.writeEntireFile(file, jTextAreaPreview.getText());
               } catch (IOException ex) {
                   JException.showException(ex);
               }
   		}
   	};  
    
    
    public JTextViewUle(String text) {
        this.deviceManager = deviceManager;
        // initComponents must run first, because it creates the toolbar that gets the save button.
        initComponents();
        jToolBar1.add(LResAction.getJButtonToolBar(ACT_SAVE_REPORT));

        jTextAreaPreview = new JTextArea();
        jTextAreaPreview.setEditable(false);
    	jTextAreaPreview.setLineWrap(false);
        this.add(new JScrollPane(jTextAreaPreview), BorderLayout.CENTER);
        jTextAreaPreview.setText(text);
        // Moving the caret to the start makes the view open at the top of long text instead of its
        // end.
        jTextAreaPreview.setCaretPosition(0);
     }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jToolBar1 = new javax.swing.JToolBar();

        setLayout(new java.awt.BorderLayout());

        add(jToolBar1, java.awt.BorderLayout.NORTH);

    }
    
    
    private javax.swing.JToolBar jToolBar1;
    
}
