/*
 * Renders "$P,HA00,P" plus a carriage return as a DataMatrix image into c:/temp/label.gif, using
 * data mode 1 with tilde processing on.
 */
package it.smart.test;

import com.barcodelib.barcode.DataMatrix;

import java.io.File;

public class  TestLabel2D {

	public static void main(String[] args) throws Exception {
		String field = "$P,HA00,P\r";
		{
			
			File imgFile = new File("c:/temp/label.gif");
			DataMatrix barcode = new DataMatrix();
			barcode.setDataMode(1);
			barcode.setProcessTilde(true);
			barcode.setData(field);
			barcode.renderBarcode(imgFile.getAbsolutePath());
		}
		
	}
}
