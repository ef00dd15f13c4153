package it.smart.swing.report;

import it.smart.hhr.device.DeviceManager;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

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
}
