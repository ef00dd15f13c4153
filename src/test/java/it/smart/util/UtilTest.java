/*
 * Unit checks of small helpers: string splitting, byte-order hex, file extensions, a zip round
 * trip between Compresora and ZipUtil, and LOS, an output stream that sends complete lines to a
 * log4j logger.
 */
package it.smart.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class UtilTest {

	@Test
	public void splitAndTrimTrimsEachPartAndAcceptsNull() {
		// Padding around each part and around the separator is removed; null input gives an empty
		// array.
		assertArrayEquals(new String[] { "RS232", "/dev/ttyS0", "9600" },
				SmartUtil.splitAndTrim(" RS232 : /dev/ttyS0:9600 ", ":"));
		assertEquals(0, SmartUtil.splitAndTrim(null, ";").length);
	}

	@Test
	public void bigEndianPadsAndSwapsBytes() {
		// "12C" becomes "012C" and its two bytes are swapped to "2C01"; "12345678" has its bytes
		// 12 34 56 78 reversed to "78563412".
		assertEquals("2C01", SmartUtil.bigEndian("12C"));
		assertEquals("78563412", SmartUtil.bigEndian("12345678"));
	}

	@Test
	public void extensionWithAndWithoutDot() {
		// A dot in a folder name does not count; no dot in the last name gives null, and the case
		// is kept ("ZIP").
		assertEquals("xml", FileUtil.getExtension("dir.d/config.xml"));
		assertNull(FileUtil.getExtension("dir.d/config"));
		assertEquals("ZIP", FileUtil.getExtension(new File("a/b.c.ZIP")));
	}

	@Test
	public void zipWrittenByCompresoraIsReadBackByZipUtil() throws Exception {
		File src = Files.createTempDirectory("zipsrc").toFile();
		new File(src, "sub").mkdirs();
		FileUtil.writeEntireFile(new File(src, "config.xml"), "<a/>");
		FileUtil.writeEntireFile(new File(src, "sub/help.txt"), "help");
		File zip = File.createTempFile("cfg", ".zip");

		new Compresora().comprimirZIP(zip.getAbsolutePath(), src.getAbsolutePath(), true, true);
		// doUnzipFiles returns the folder where the entries were written; the subfolder must come
		// back as sub/help.txt.
		String dir = ZipUtil.doUnzipFiles(zip);
		assertEquals("<a/>", FileUtil.readFully(new File(dir, "config.xml")));
		assertEquals("help", FileUtil.readFully(new File(dir, "sub/help.txt")));

		// a single file becomes one entry under its own name
		new Compresora().comprimirZIP(zip.getAbsolutePath(), new File(src, "config.xml").getAbsolutePath(), false, true);
		dir = ZipUtil.doUnzipFiles(zip);
		// Zipping a single file leaves one entry in the unzipped folder.
		assertEquals(1, new File(dir).list().length);
		assertEquals("<a/>", FileUtil.readFully(new File(dir, "config.xml")));
	}

	@Test
	public void losLogsCompleteLinesOnly() {
		final List<String> logged = new ArrayList<String>();
		Logger logger = Logger.getLogger("los-test");
		// Additivity off keeps the events away from the root logger's appenders, so only this list
		// sees them.
		logger.setAdditivity(false);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getLevel() + ":" + event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// LOS logs at WARN and emits only complete lines: "first " plus "line\r\n" gives one
		// event, "first line", without the CRLF, and "second" waits until println ends it.
		PrintStream out = new PrintStream(new LOS((Category) logger, Priority.WARN), true);
		out.print("first ");
		out.print("line\r\nsecond");
		assertEquals(1, logged.size());
		assertEquals("WARN:first line", logged.get(0));
		out.println();
		assertEquals("WARN:second", logged.get(1));
	}
}
