/*
 * Tests image capture and the scanned-code terminal against two DeviceStandIn devices on serial
 * lines, and the image viewer and XModem command sending without them. start creates both devices
 * before any test and stop closes them afterwards. Each capture test starts a read task and polls
 * for images handed over by ImageReadyAction callbacks, then stops the task. The viewer test
 * drives the pane's Swing actions by reflection and answers its file chooser and print dialog
 * through the Gui helpers.
 */
package it.smart.hhr.readimage2D;

import static org.junit.Assert.*;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.DeviceStandIn;
import it.smart.hhr.connection.serial.HHRXModem1K;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageCaptureTest {

	static DeviceStandIn d2, museo;

	@BeforeClass
	public static void start() throws Exception {
		d2 = new DeviceStandIn("2d", DeviceStandIn.MODEL_2D, "/dev/ttyACM7");
		museo = new DeviceStandIn("museo", DeviceStandIn.MODEL_MUSEO, "/dev/ttyACM8");
		ConnectionLine.getConnectionLines();
	}

	@AfterClass
	public static void stop() throws Exception {
		d2.close();
		museo.close();
	}

	@Test
	public void xmodemImageOf2D() throws Exception {
		DeviceStandIn d = d2;
		{
			Connection c = Connection.get(d.line());
			// One-element arrays let the anonymous callback store the image and reach the task,
			// which is assigned only after the callback is built.
			final byte[][] img = new byte[1][];
			final ReadImageTaskXModem1k[] task = new ReadImageTaskXModem1k[1];
			task[0] = new ReadImageTaskXModem1k(c, new ImageReadyAction() {
				public void imageReady() {
					try {
						img[0] = task[0].getImage(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			task[0].startRead();
			long end = System.currentTimeMillis() + 30000;
			// Polls every 200 ms for up to 30 seconds.
			while (img[0] == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// The task is stopped whether or not an image came, before the assertions.
			task[0].stopRead();
			assertNotNull(img[0]);
			assertEquals(160, ImageIO.read(new ByteArrayInputStream(img[0])).getWidth());
		}
	}

	@Test
	public void museoCaptureModes() throws Exception {
		DeviceStandIn d = museo;
		{
			Connection c = Connection.get(d.line());
			// The connection is switched to museo mode before the task is built on it.
			c.setMuseo(true);
			final java.util.List<byte[]> images = new java.util.ArrayList<byte[]>();
			final ReadImageTaskMuseo[] task = new ReadImageTaskMuseo[1];
			task[0] = new ReadImageTaskMuseo(c, new ImageReadyAction() {
				public void imageReady() {
					try {
						images.add(task[0].getImage(null));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			task[0].startRead();
			// a single capture
			task[0].sendMsg(ReadImageTaskMuseo.HOST_CMD_CAPTURE);
			await(images, 1);
			// capture on each trigger, until aborted
			task[0].sendMsg(ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER);
			await(images, 2);
			d.trigger();
			await(images, 3);
			task[0].sendMsg(ReadImageTaskMuseo.HOST_CMD_ABORT_IMAGE_CAPTURE);
			task[0].stopRead();
			assertEquals(160, ImageIO.read(new ByteArrayInputStream(images.get(2))).getWidth());
		}
	}

	/**
	 * Polls every 200 ms for up to 30 seconds; the exact count is asserted, so an extra image
	 * fails too.
	 */
	static void await(java.util.List<byte[]> images, int n) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (images.size() < n && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(n, images.size());
	}

	static void perform(Object o, String field) throws Exception {
		// getDeclaredField only sees fields declared in the object's own class, and the field must
		// hold a javax.swing.Action.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		((javax.swing.Action) f.get(o)).actionPerformed(new java.awt.event.ActionEvent(o, 0, field));
	}

	@Test
	public void viewerZoomSaveAndPrint() throws Exception {
		byte[] bmp = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(writeImage().getPath()));
		final it.smart.swing.imagevisualizer.ImageVisualizerPane pane = new it.smart.swing.imagevisualizer.ImageVisualizerPane(bmp);
		assertEquals("bmp", pane.getFormat().toLowerCase());
		com.sun.media.jai.widget.DisplayJAI display = it.smart.swing.Gui.find(pane, com.sun.media.jai.widget.DisplayJAI.class, null);
		// Zooming in must widen the 160 px image, zooming out narrow it again, and 100% restore
		// 160 exactly.
		perform(pane, "ACT_ZOOM_IN");
		int in = display.getPreferredSize().width;
		assertTrue(in > 160);
		perform(pane, "ACT_ZOOM_OUT");
		assertTrue(display.getPreferredSize().width < in);
		perform(pane, "ACT_ZOOM_100");
		assertEquals(160, display.getPreferredSize().width);
		// saved in its own format
		final java.io.File out = java.io.File.createTempFile("image", ".bmp");
		// The file is deleted so its length stays 0 until the snapshot is saved, which the loop
		// below waits for.
		out.delete();
		// Saving runs on its own thread so this thread is free to answer the file chooser through
		// Gui.chooseFile.
		new Thread() {
			public void run() {
				try {
					perform(pane, "ACT_SAVE_SNAPSHOT");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		it.smart.swing.Gui.chooseFile(out, 10000);
		long end = System.currentTimeMillis() + 10000;
		while (out.length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(160, ImageIO.read(out).getWidth());
		// printing goes to the platform's print dialog (without a print service, a message saying so)
		Thread print = new Thread() {
			public void run() {
				try {
					perform(pane, "ACT_PRINT_SNAPSHOT");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		print.start();
		it.smart.swing.Gui.await("the print dialog", 20000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					// In any showing dialog, OK is pressed if present, otherwise Cancel.
					javax.swing.AbstractButton b = w instanceof java.awt.Dialog && w.isShowing()
							? it.smart.swing.Gui.button(w, "OK") != null ? it.smart.swing.Gui.button(w, "OK") : it.smart.swing.Gui.button(w, "Cancel")
							: null;
					if (b != null) {
						it.smart.swing.Gui.click(b);
						return true;
					}
				}
				return false;
			}
		});
		// The print thread must end within 20 seconds of the dialog being answered.
		print.join(20000);
		assertFalse(print.isAlive());
	}

	static java.io.File writeImage() throws Exception {
		// A black 160 by 120 RGB image written as BMP gives the viewer a known width.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.File f = java.io.File.createTempFile("capture", ".bmp");
		ImageIO.write(img, "bmp", f);
		return f;
	}

	@Test
	public void terminal2DPollsTheScannedCodes() throws Exception {
		// The first device found on the 2D line is used.
		it.smart.hhr.device.DeviceId id = (it.smart.hhr.device.DeviceId) Connection.searchDevice(d2.line()).get(0);
		it.smart.hhr.device.DeviceManager dm = new it.smart.hhr.device.DeviceManager(id.getDevice(), id.getXml());
		it.smart.swing.component.terminal.JPanelTerminalDevice2DUSB terminal = new it.smart.swing.component.terminal.JPanelTerminalDevice2DUSB(dm);
		final javax.swing.JTextPane pane = it.smart.swing.Gui.find(terminal, javax.swing.JTextPane.class, null);
		Thread.sleep(2000);
		d2.scan("2DCODE42");
		it.smart.swing.Gui.await("the polled code", 15000, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return pane.getText().contains("2DCODE42");
			}
		});
		terminal.stop();
	}
	/** The reader cancels the block of one command; the next command is sent in a block of its own. */
	@Test(timeout = 60000)
	public void xmodemCommandAfterAFailedOneIsSentAlone() throws Exception {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// each reply of the reader comes once it has received the number of bytes given with it
		final LinkedList<int[]> replies = new LinkedList<int[]>();
		// available reports a byte only once the sent count reaches the threshold of the reply at
		// the head of the queue, and read takes that reply off the queue.
		InputStream fromReader = new InputStream() {
			public int available() {
				return !replies.isEmpty() && sent.size() >= replies.peek()[0] ? 1 : 0;
			}

			public int read() {
				return replies.poll()[1];
			}
		};
		HHRXModem1K xm = new HHRXModem1K(fromReader, sent);
		// One XModem block is 3 header bytes, 128 data bytes and a 2-byte CRC: 133 bytes.
		int block = 3 + 128 + 2;
		// 'C' asks for CRC mode at once; two CAN bytes (0x18) after the block cancel it, so send
		// must throw an IOException.
		replies.add(new int[] { 0, 'C' });
		replies.add(new int[] { block, 0x18 });
		replies.add(new int[] { block, 0x18 });
		try {
			xm.send("$?@GETS");
			fail("the cancelled command was taken");
		} catch (IOException expected) {
		}
		// Thresholds for the second command count from the bytes already sent.
		int start = sent.size();
		replies.add(new int[] { start, 'C' });
		replies.add(new int[] { start + block, 0x06 });
		// One ACK (0x06) answers the block and a second answers the single byte after it, so
		// exactly 134 bytes must go out.
		replies.add(new int[] { start + block + 1, 0x06 });
		xm.send("$?@ENIM");
		assertEquals(block + 1, sent.size() - start);
		// The command and its carriage return, 8 bytes, must start right after the 3 header bytes
		// of the new block.
		assertEquals("$?@ENIM\r", new String(sent.toByteArray(), start + 3, 8));
	}
}
