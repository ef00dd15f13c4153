/*
 * Shows a panel with a localized help text on top, a reset label image in the centre, and a
 * toolbar at the bottom. The toolbar holds a print action that prints the panel as a single
 * landscape page. initComponents must run first, because it sets the BorderLayout that the
 * constructor adds to and creates the toolbar that receives the print button.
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

public class JResetLabel extends JPanel{
  
  /**
   * Prints one copy with an empty job name on the printer's default page turned to landscape.
   * Nothing is printed if the user cancels the print dialog.
   */
  private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT")
  {
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        PrinterJob pj = PrinterJob.getPrinterJob();
        String jobName = "";
        pj.setJobName(jobName);
        pj.setCopies(1);
        PageFormat format = pj.defaultPage();

        format.setOrientation(PageFormat.LANDSCAPE);
        pj.setPrintable(new Printable() {
          public int print(Graphics pg, PageFormat pf, int pageNum){
             // The whole panel fits on page 0, so any later page index ends the job.
             if (pageNum > 0)
             {
               return Printable.NO_SUCH_PAGE;
             }

             // the toolbar is hidden so that it does not appear on the printout
             Graphics2D g2 = (Graphics2D)pg;
             // Moves the origin into the printable area so the panel is not clipped by the page
             // margins.
             g2.translate(pf.getImageableX(), pf.getImageableY());
             jToolBar1.setVisible( false);
             paint(g2);
             // The toolbar is shown again right after painting, so the panel on screen keeps its
             // print button.
             jToolBar1.setVisible( true);
             return Printable.PAGE_EXISTS;

          }
        }, format);
        if (!pj.printDialog()) return;
        pj.print();
      }
      catch(Exception ex)
      {

      }
    }
  };
  
  
  public JResetLabel() {

    initComponents();

    String helptext = LRes.getString( "UPGRADE_FIRMWARE_RESET_LABEL");
    
    JLabel jHelpResetLabel = new JLabel();
    jHelpResetLabel.setText(helptext);
    add( jHelpResetLabel, BorderLayout.NORTH);
    
    // The image sits in the centre region between the help text and the toolbar.
    JLabel resetImage = new JLabel( JUtil.getIcon("../help/reset_label.gif"));
    add( resetImage, BorderLayout.CENTER);
    
    jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
  }
  
  private void initComponents() {
    jToolBar1 = new javax.swing.JToolBar();

    setLayout(new java.awt.BorderLayout());

    jToolBar1.setFloatable(false);

    add(jToolBar1, java.awt.BorderLayout.SOUTH);

  }
  
  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    try {
        UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        VelocityHelper.init();
        JPanel panel=new JResetLabel();
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(panel);
        frame.pack();
        JUtil.locateOnScreenCenter(frame);
        frame.setVisible(true);
    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }
  
  private javax.swing.JToolBar jToolBar1;
}
