package it.smart.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip files: a folder becomes entries relative to it, a file one entry under its name.
 */
public class Compresora {

	/** Writes the zip file zip from source; an existing zip is overwritten. */
	public void comprimirZIP(String zip, String source, boolean sourceIsDir, boolean recursive) throws IOException {
		File src = new File(source);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			if (sourceIsDir) {
				addDir(out, src, "", recursive);
			} else {
				addFile(out, src, src.getName());
			}
		} finally {
			out.close();
		}
	}

	private void addDir(ZipOutputStream out, File dir, String prefix, boolean recursive) throws IOException {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				if (recursive) {
					addDir(out, f, prefix + f.getName() + "/", recursive);
				}
			} else {
				addFile(out, f, prefix + f.getName());
			}
		}
	}

	private void addFile(ZipOutputStream out, File f, String name) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(Files.readAllBytes(f.toPath()));
		out.closeEntry();
	}
}
