/*
 * Lays out a label and a slider side by side along the X axis: initComponents builds the label and
 * the constructor appends a horizontal slider.
 */
package it.smart.swing.test;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class NewJPanel extends JPanel
{
  private JLabel jLabel1;  
  
  /** Creates new form NewJPanel */
  public NewJPanel()
  {
    initComponents();
    // The range is -100 to 100 and the slider starts at 0. It sits after the label because it is
    // added once initComponents has run.
    JSlider jSlider = new JSlider(javax.swing.JSlider.HORIZONTAL, -100, 100, 0);
    
    add(jSlider);
  }
  
  private void initComponents()
  {
    jLabel1 = new JLabel();
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    
    // Style 0 is Font.PLAIN.
    jLabel1.setFont(new Font("Courier New", 0, 13));
    jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel1.setIcon(new javax.swing.ImageIcon("C:\\j\\ExampleVendor\\A_HPImagingScannerConfiguration\\src\\resource\\images\\acrobat.gif")); // NOI18N
    jLabel1.setText("jLabel1");
    jLabel1.setVerticalAlignment(SwingConstants.TOP);
    // The text is centred horizontally over the icon, and both are aligned to the top.
    jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setVerticalTextPosition(SwingConstants.TOP);
    add(jLabel1);
  }
}
