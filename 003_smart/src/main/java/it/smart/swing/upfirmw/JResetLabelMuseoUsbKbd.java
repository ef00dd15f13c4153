/*
 * Shows a panel with a localized help text placed above an image, and a toolbar at the bottom
 * holding a print action. Printing paints the panel itself onto one landscape page and hides the
 * toolbar while it paints, so the toolbar is left out of the printout. main shows the panel in a
 * frame after setting the Plastic3D look and feel and calling VelocityHelper.init.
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class JResetLabelMuseoUsbKbd extends javax.swing.JPanel
{
  /**
   * Prints nothing when the user cancels the print dialog; any printing exception is swallowed.
   */
  private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT")
  {
    public void actionPerformed(ActionEvent e)
    {
        try
        {
          PrinterJob pj = PrinterJob.getPrinterJob();
          pj.setJobName("");
          pj.setCopies(1);
          PageFormat format= pj.defaultPage();
          format.setOrientation(PageFormat.LANDSCAPE);
          pj.setPrintable(new Printable()
          {
            public int print(Graphics pg, PageFormat pf, int pageNum)
            {
              // Only page 0 exists, so the job always prints a single page.
              if (pageNum > 0)
                return Printable.NO_SUCH_PAGE;
              Graphics2D g2 = (Graphics2D)pg;
              // Shifts the origin to the printable area so the panel is not clipped by the page
              // margins.
              g2.translate(pf.getImageableX(), pf.getImageableY());
              jToolBar1.setVisible(false);
              paint(g2);
              jToolBar1.setVisible(true);
              return Printable.PAGE_EXISTS;
            }
          }, format);
        if (pj.printDialog() == false)
                return;
        pj.print();
        }
        catch (Exception ex)
        {
          // printing errors are ignored
        }
    }
  };
  
  private javax.swing.JToolBar jToolBar1;

  
  /** Creates new form JResetLabelMuseoUsbKbd */
  public JResetLabelMuseoUsbKbd() throws Exception
  {
    initComponents();
    JLabel resetImage= getToUsbComLabel();
    add(resetImage, BorderLayout.CENTER);
    jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));

  }
  
  /**
   * The text sits above the icon and is centered over it, while the whole label content aligns to
   * the trailing top corner.
   */
  public JLabel getToUsbComLabel()
  {
    String helptext= LRes.getString("FIRMWARE_USB_KBD_RESET_HELP");
    JLabel jHelpResetLabel= new JLabel();
    jHelpResetLabel.setText(helptext);
    
    jHelpResetLabel.setIcon(JUtil.getIcon("../toUsbComLabel.gif"));
    jHelpResetLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    jHelpResetLabel.setVerticalAlignment(SwingConstants.TOP);
    
    jHelpResetLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    jHelpResetLabel.setVerticalTextPosition(SwingConstants.TOP);
    return jHelpResetLabel;
  }
  
    
  /**
   * Sets a BorderLayout with a non-floating toolbar in the south; the constructor then adds the
   * help label in the center.
   */
  private void initComponents() {
    jToolBar1 = new javax.swing.JToolBar();
    setLayout(new java.awt.BorderLayout());

    jToolBar1.setFloatable(false);
    add(jToolBar1, java.awt.BorderLayout.SOUTH);

  }

  
  public static void main(String[] args)
  {
    try
    {
      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
      VelocityHelper.init();
      JPanel panel= new JResetLabelMuseoUsbKbd();
      
      JFrame frame= new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.getContentPane().add(panel);
      frame.pack();
      JUtil.locateOnScreenCenter(frame);
      frame.setVisible(true);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
