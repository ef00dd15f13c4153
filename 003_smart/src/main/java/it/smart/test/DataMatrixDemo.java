/*
 * Builds a Data Matrix barcode from a fixed data string with the barcode library, renders it as a
 * GIF at a fixed path and then prints a message.
 */
package it.smart.test;

import com.barcodelib.barcode.DataMatrix;

public class DataMatrixDemo {
    private static int uom = 0;
    private static int resolution = 72;
    private static float leftMargin = 80;
    private static float rightMargin = 80;
    private static float topMargin = 80;
    private static float bottomMargin = 80;
    private static int rotate = 0;
    private static float moduleSize = 3f;

    public static void main(String[] args) throws Exception {
        DataMatrix barcode = new DataMatrix();
        barcode.setDataMode(0);
        barcode.setProcessTilde(true);
        barcode.setData("~rp$P\r");
        String file = "c://temp/Aladdin_HP/datamatrix.gif";
        // Any exception from rendering leaves main unhandled, because main declares throws
        // Exception, so the message below prints only after a successful render.
        barcode.renderBarcode(file);

        System.out.println("After creating barcode image.");
    }
}
