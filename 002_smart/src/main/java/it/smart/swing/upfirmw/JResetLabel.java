/*
 * Shows the USB reset help text above a reset illustration, with a toolbar whose print action
 * prints the panel in landscape. The action's Printable hides the toolbar while it paints, so only
 * the text and the image reach the page. main shows the panel in its own frame.
 */
package it.smart.swing.upfirmw;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.LRes;
import it.smart.util.VelocityHelper;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class JResetLabel extends javax.swing.JPanel {
       
    /** Creates new JResetLabel */
    public JResetLabel() {
        // Must run first: it sets the BorderLayout and creates jToolBar1, which the constructor
        // fills.
        initComponents();
        
        String helptext = LRes.getString("FIRMWARE_USB_RESET_HELP");
        
        final JLabel jHelpResetLabel = new JLabel();
        jHelpResetLabel.setText(helptext);
        add(jHelpResetLabel, BorderLayout.NORTH);
        
        final JLabel resetImage = new JLabel(JUtil.getIcon("../reset_label.gif"));
        add(resetImage, BorderLayout.CENTER);
        
        jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
    }
    
    /**
     * Uses the default page turned to landscape and shows the print dialog; it prints only if the
     * user confirms. Any exception ends the action without a message.
     */
    private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {
        public void actionPerformed(ActionEvent evt) {
            // Create a printer job
            try {
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setJobName("");

                pj.setCopies(1);

                // Set the print Orientation
                PageFormat format = pj.defaultPage();

                // The landscape format is handed to the job with the printable.
                format.setOrientation(PageFormat.LANDSCAPE);

                // Update the job's set up
                pj.setPrintable(new Printable() {
                    public int print(Graphics pg, PageFormat pf, int pageNum) {
                        // Only page 0 exists, so the panel always prints as a single page.
                        if (pageNum>0)
                            return Printable.NO_SUCH_PAGE;

                        Graphics2D g2 = (Graphics2D) pg;
                        // Moves the origin to the imageable area so that painting starts inside
                        // the printer margins.
                        g2.translate(pf.getImageableX(),pf.getImageableY());
                        
                        // The toolbar is hidden only for this paint call and then shown again.
                        jToolBar1.setVisible(false);
                        paint(g2);
                        jToolBar1.setVisible(true);
                        
                        return Printable.PAGE_EXISTS;
                    }
                }, format);
 
                // Put up the dialog box
                if (!pj.printDialog()) return;

                // Print the job if the user didn't cancel printing
                pj.print();
            } catch (Exception ex) {
                // nop
            }
        }
    };
    
    private void initComponents() {
        jToolBar1 = new javax.swing.JToolBar();

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setFloatable(false);
        add(jToolBar1, java.awt.BorderLayout.SOUTH);
    }
    
    private JToolBar jToolBar1;

    /**
     * Sets the Plastic3D look and feel and initialises VelocityHelper before building the panel,
     * then shows the panel centred in a frame that exits on close.
     */
    public static void main(String args[]) {
        try {
            UIManager.setLookAndFeel(
                new Plastic3DLookAndFeel());
            VelocityHelper.init();
            
            JPanel panel = new JResetLabel();
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            JUtil.locateOnScreenCenter(frame);
            frame.setVisible(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
