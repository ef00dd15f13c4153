package it.smart.swing.report;

import static org.junit.Assert.*;

import it.smart.hhr.device.DeviceManager;
import it.smart.swing.ConfigurationEditorFixture;
import it.smart.swing.Gui;
import it.smart.swing.component.JAboutPanel;
import it.smart.swing.util.AppPreference;
import it.smart.util.FileUtil;
import it.smart.util.VelocityHelper;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JEditorPane;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.Code128Reader;
import com.lowagie.text.pdf.PdfReader;

/** Programming-barcode sheets, their PDF, and the About page. */
public class ReportJobsTest {

	static File dir;

	@BeforeClass
	public static void init() throws Exception {
		VelocityHelper.init();
		dir = Files.createTempDirectory("report").toFile();
	}

	/** The decoded labels of the sheet, in order. */
	static java.util.List<String> decodeLabels(String html, boolean dataMatrix) throws Exception {
		java.util.List<String> labels = new java.util.ArrayList<String>();
		Matcher m = Pattern.compile("<img src=\"(file:[^\"]+)\"").matcher(html);
		while (m.find()) {
			BufferedImage src = ImageIO.read(new File(new URI(m.group(1))));
			// scaled up 4 times, as a scanner sees a printed label
			BufferedImage img = new BufferedImage(src.getWidth() * 4, src.getHeight() * 4, BufferedImage.TYPE_INT_RGB);
			img.createGraphics().drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
			int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
			BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
			Result r = dataMatrix ? new DataMatrixReader().decode(bmp) : new Code128Reader().decode(bmp);
			labels.add(r.getText());
		}
		return labels;
	}

	static Action privateAction(Object report, String name) throws Exception {
		java.lang.reflect.Field f = report.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Action) f.get(report);
	}

	/** Runs the report's PDF export with the file chosen and returns the text of its first page. */
	static String exportPdf(final Object report, File pdf) throws Exception {
		new Thread() {
			public void run() {
				try {
					privateAction(report, "ACT_PDF_REPORT").actionPerformed(new ActionEvent(report, 0, "pdf"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		Gui.chooseFile(pdf, 20000);
		Thread.sleep(3000);
		assertTrue(pdf.length() > 0);
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		return new String(reader.getPageContent(1), "ISO-8859-1");
	}

	@Test
	public void sheetOfA2DModelAndItsPdf() throws Exception {
		DeviceManager dm = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
		dm.getConf().getParameterByName("Gain").setActualValue("3F");
		JBarcodeReport report = JBarcodeReport.getJBarcodeReport(null, dm, false);
		String html = FileUtil.readFully(report.getHtml());
		assertTrue(html, html.contains("Gain"));
		java.util.List<String> labels = decodeLabels(html, false);
		assertTrue(labels.toString(), labels.contains("GN3F"));
		String pdf = exportPdf(report, new File(dir, "sheet2d.pdf"));
		assertTrue(pdf.contains("Gain"));
		assertTrue(pdf.contains("Do"));
		// printing renders the PDF beside the sheet and hands it to the platform's reader
		privateAction(report, "ACT_PRINT_REPORT").actionPerformed(new ActionEvent(report, 0, "print"));
		assertTrue(new File(report.getHtml() + ".pdf").length() > 0);
	}

	@Test
	public void concatenatedSheetWithoutTextIsTheSameOnEveryRender() throws Exception {
		AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT", true);
		try {
			DeviceManager dm = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
			dm.getConf().getParameterByName("Gain").setActualValue("3F");
			dm.getConf().getParameterByName("ReadTimeout").setActualValue("077");
			JBarcodeReportConfig report = (JBarcodeReportConfig) JBarcodeReport.getJBarcodeReport(null, dm, false);
			java.util.List<String> labels = decodeLabels(report.getText(), false);
			assertTrue(labels.toString(), labels.contains("RT077,GN3F"));
			assertEquals(labels, decodeLabels(report.getText(), false));
		} finally {
			AppPreference.getPreferences().remove("BARCODE_HIDETEXT");
		}
	}

	@Test
	public void sheetOfTheMuseoModel() throws Exception {
		DeviceManager dm = ConfigurationEditorFixture.offline("MX300 STD", "3.00");
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("077");
		JBarcodeReport report = JBarcodeReport.getJBarcodeReport(null, dm, false);
		String html = FileUtil.readFully(report.getHtml());
		assertTrue(html, html.contains("Read timeout (100 ms): 077"));
		// each label starts with FNC3, which the reader takes as programming and does not pass on
		java.util.List<String> labels = decodeLabels(html, false);
		assertTrue(labels.toString(), labels.contains("$C0102077\r"));
		assertTrue(exportPdf(report, new File(dir, "sheetmuseo.pdf")).contains("077"));
	}

	@Test
	public void dataMatrixSheetOfTheMuseo2DModel() throws Exception {
		DeviceManager dm = ConfigurationEditorFixture.offline("MX300 STD", "3.00");
		assertTrue(dm.isMuseo2D());
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("077");
		// a prefix ends with ETX, which the sheet's text shows as a marker
		dm.getConf().getParameterByName("Prefix").setActualValue("AB\u0003");
		JBarcodeReport report = JBarcodeReport.getJBarcodeReport(null, dm, true);
		String html = FileUtil.readFully(report.getHtml());
		assertTrue(html, html.contains("$C0201AB&lt;ETX&gt;"));
		java.util.List<String> labels = decodeLabels(html, true);
		// "~rp" (reader programming) is carried as text: ZXing has no reader-programming codeword
		assertTrue(labels.toString(), labels.contains("~rp$C0102077\r") && labels.contains("~rp$C0201AB\u0003\r"));
		// a Code 128 sheet after it
		DeviceManager d2 = ConfigurationEditorFixture.offline("HR100 STD", "1.0.0");
		d2.getConf().getParameterByName("Gain").setActualValue("3F");
		report = JBarcodeReport.getJBarcodeReport(null, d2, false);
		assertTrue(decodeLabels(FileUtil.readFully(report.getHtml()), false).contains("GN3F"));
	}

	@Test
	public void code128SetChanges() throws Exception {
		// digits in set C, lower case in B, control characters in A, each checked by decoding
		for (String text : new String[] { "123456", "ab123456cd", "$+RT\t050\r$-", "x1234567", "\r\t1\r" }) {
			dalmelor.DalmeLor bb = new dalmelor.DalmeLor(text, new dalmelor.Code128());
			bb.setNarrowestBarWidth(2);
			bb.setBarcodeHeight(40);
			bb.setShowText(false);
			File gif = new File(dir, "c128.gif");
			java.io.FileOutputStream out = new java.io.FileOutputStream(gif);
			bb.gifEncode(out);
			out.close();
			String html = "<img src=\"" + gif.toURI() + "\"";
			assertEquals(text, decodeLabels(html, false).get(0));
		}
	}

	@Test
	public void aboutPage() throws Exception {
		JAboutPanel about = new JAboutPanel();
		JEditorPane pane = Gui.find(about, JEditorPane.class, null);
		assertTrue(pane.getText(), pane.getText().contains("HHR Configurator 1.0.0"));
		assertTrue(pane.getText().contains("java.version"));
	}
}
