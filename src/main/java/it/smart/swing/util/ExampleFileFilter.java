package it.smart.swing.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import it.smart.util.FileUtil;

/**
 * A file chooser filter on extensions.
 */
public class ExampleFileFilter extends FileFilter {

	private final String[] exts;
	private final String description;

	public ExampleFileFilter(String[] exts, String description) {
		this.exts = exts;
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = FileUtil.getExtension(f);
		for (String e : exts) {
			if (e.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		StringBuilder sb = new StringBuilder(description == null ? "" : description).append(" (");
		for (int i = 0; i < exts.length; i++) {
			sb.append(i > 0 ? ", " : "").append("*.").append(exts[i]);
		}
		return sb.append(")").toString();
	}
}
