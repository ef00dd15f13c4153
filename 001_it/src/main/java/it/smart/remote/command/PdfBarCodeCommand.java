/*
 * Produces a barcode report for the session's device manager as a PDF and returns it inline. It
 * builds the report inside a dialog and renders the report's HTML file to a PDF with PDFRenderer.
 * It then reads the bytes and returns them Base64-encoded in a CDATA BIN element after an ACK.
 * With no manager, or on any exception, it replies with the standard NACK carrying the reason.
 */
package it.smart.remote.command;

import it.smart.hhr.device.DeviceManager;
import it.smart.swing.report.JBarcodeReport;
import it.smart.swing.util.JUtil;
import it.smart.util.Base64;
import it.smart.util.FileUtil;

import java.io.File;

import javax.swing.JDialog;

import org.dom4j.Document;
import org.xhtmlrenderer.simple.PDFRenderer;

public class PdfBarCodeCommand extends RemoteCommand {

    public PdfBarCodeCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                JDialog jdialog = JUtil.getJDialog("", true);
                JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, dm);
                jdialog.getContentPane().add(htmlView);

                // The PDF path is the HTML file's path plus .pdf, for example /tmp/r.html becomes
                // /tmp/r.html.pdf. It is marked for deletion when the JVM exits.
                File pdf = new File((htmlView.getHtml() + ".pdf"));
                pdf.deleteOnExit();
                PDFRenderer.renderToPDF(htmlView.getHtml().toURI().toURL().toExternalForm(), pdf.toString());
                jdialog.dispose();
                byte bytes[] = FileUtil.readByteFully(pdf);
                // Base64 text lets the binary PDF travel inside the XML reply.
                String fileBase64 = Base64.encodeBytes(bytes);
                String response = "<" + getCommandName() + ">\n"
                        + "<ACK/>\n"
                        + "<BIN><![CDATA[" + fileBase64 + "]]></BIN>\n"
                        + "</" + getCommandName() + ">";
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return this.getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return this.getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }

    }
}
