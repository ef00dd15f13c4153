package it.smart.swing.report;

import it.smart.hhr.device.DeviceManager;
import it.smart.swing.util.JException;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * Preview panel for the barcode print of a device configuration; getJBarcodeReport picks the
 * concrete panel from the device kind.
 */
public abstract class JBarcodeReport extends JPanel {
   /** Flag per usare i codici barcode 2D */
   public static final boolean barcode2DRequest = true;
   /** Flag per usare i codici barcode 1D */
   public static final boolean barcodeLinearRequest = false;

   /**
    * The barcode2D flag reaches only the museo panel; the standard panel ignores it.
    */
   public static JBarcodeReport getJBarcodeReport(java.awt.Component _parent, DeviceManager deviceManager, boolean barcode2D) throws Exception {
      if (deviceManager.isMuseo()) {
         return new JBarcodeReportConfigMuseo(_parent, deviceManager, barcode2D);
      } else {
         return new JBarcodeReportConfig(_parent, deviceManager);
      }
   }

   /**
    * Defaults to linear (1D) barcodes.
    */
   public static JBarcodeReport getJBarcodeReport(java.awt.Component _parent, DeviceManager deviceManager) throws Exception {
      return JBarcodeReport.getJBarcodeReport(_parent, deviceManager, JBarcodeReport.barcodeLinearRequest);
   }

   public abstract File getHtml();

   /**
    * Shows the rendered file in the panel on the event thread, as the sheets are rendered off it.
    * The base URL is the file's, so relative resources in the template resolve next to it; a
    * failure to show the file is reported to the user.
    */
   protected static void showDocument(final XHTMLPanel panel, final File doc) throws Exception {
      final String baseURL = doc.toURI().toURL().toExternalForm();
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            try {
               panel.setDocument(doc);
            } catch (Exception x) {
               JException.showException(x);
               return;
            }
            panel.getSharedContext().getUac().setBaseURL(baseURL);
            panel.getSharedContext().setInteractive(false);
         }
      });
   }
}
