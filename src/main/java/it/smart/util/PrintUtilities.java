package it.smart.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a component through the platform's print dialog.
 */
public class PrintUtilities implements Printable {

	private final Component component;

	public static void printComponent(Component c) {
		new PrintUtilities(c).print();
	}

	public PrintUtilities(Component component) {
		this.component = component;
	}

	public void print() {
		print(this);
	}

	/** Prints through the platform's print dialog; nothing is printed when it is cancelled. */
	public static void print(Printable printable) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(printable);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		}
	}

	public int print(Graphics g, PageFormat pf, int page) {
		if (page > 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		double scale = Math.min(1.0, pf.getImageableWidth() / Math.max(1, component.getWidth()));
		g2.scale(scale, scale);
		component.printAll(g2);
		return PAGE_EXISTS;
	}
}
