package it.smart.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * An OutputStream that logs each complete line at one priority (System.out and System.err go through it).
 */
public class LOS extends OutputStream {

	private final Category category;
	private final Priority priority;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LOS(Category category, Priority priority) {
		this.category = category;
		this.priority = priority;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			String text = line.toString();
			line.reset();
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			category.log(priority, text);
		} else {
			line.write(b);
		}
	}
}
