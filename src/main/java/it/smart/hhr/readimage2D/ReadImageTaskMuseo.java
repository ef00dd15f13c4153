package it.smart.hhr.readimage2D;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.swing.component.JViewImageMuseoPanel;
import it.smart.util.ProgressMonitorInterface;

import org.apache.log4j.Category;

/**
 * Image capture of the museo 2D readers: a capture command ("x" single, "y" on each trigger, "w" on each
 * decode) makes the device send "IRDY" when an image is ready; "z" then asks for it (XModem-1K on a serial
 * line, raw bytes on USB-COM). A poll thread waits for "IRDY" and calls the ImageReadyAction.
 */
public class ReadImageTaskMuseo extends Thread implements ReadImageTask {
	static Category log = Category.getInstance(ReadImageTaskMuseo.class.getName());

	public static final String HOST_CMD_CAPTURE = "x";
	public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER = "y";
	public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE = "w";
	public static final String HOST_CMD_ABORT_IMAGE_CAPTURE = "a";
	public static final String HOST_CMD_IMG_TX = "z";
	/** Sets contrast and brightness: "e" + contrast + "," + brightness. */
	public static final String HOST_CMD_EXPOSURE = "e";
	public static final String IMG_RDY_MSG = "IRDY";
	/** ms the image request waits after rendering. */
	public static final int IMG_RQ_TOUT = 2000;

	private final Connection connection;
	private final ImageReadyAction imageReadyAction;
	/**
	 * volatile, so that startRead and stopRead calls from other threads reach the poll loop.
	 */
	private volatile boolean readingImageGo = false;

	public ReadImageTaskMuseo(Connection connection, ImageReadyAction imageReadyAction) {
		super("ReadImageTaskMuseo");
		this.connection = connection;
		this.imageReadyAction = imageReadyAction;
		// This must come before start(), which also publishes the fields set above to the new
		// thread.
		setDaemon(true);
		start();
	}

	public void run() {
		while (true) {
			try {
				if (readingImageGo) {
					byte[] b = connection.receive();
					// new String(b) uses the default charset. trim lets leading whitespace or line
					// ends still match.
					if (b != null && new String(b).trim().startsWith(IMG_RDY_MSG)) {
						log.debug("IMAGE READY");
						imageReadyAction.imageReady();
					}
				}
				// The loop sleeps 250 ms on every pass, including while idle.
				Thread.sleep(250);
			} catch (Exception ex) {
				// Any failure, interrupts included, is only logged, so this loop never ends.
				log.error("poll", ex);
			}
		}
	}

	public void sendCommand(String command) {
		sendMsg(command);
	}

	public void sendMsg(String msg) {
		try {
			connection.send(msg);
		} catch (Exception ex) {
			// Failures are only logged, and the caller is not told.
			log.error("send " + msg, ex);
		}
	}

	public void setContrast(int contrast, int brightness) {
		sendMsg(HOST_CMD_EXPOSURE + contrast + "," + brightness);
	}

	public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
		connection.send(HOST_CMD_IMG_TX);
		if (!connection.isUSBCOM()) {
			// Any connection that is not USB-COM must be an HHRSerial, or this throws
			// ClassCastException.
			HHRSerial serial = (HHRSerial) connection;
			serial.startXM1KMuseo2D();
			return serial.receiveXM1K(monitor);
		}
		return JViewImageMuseoPanel.getImage(monitor, connection);
	}

	public void startRead() throws Exception {
		if (!readingImageGo) {
			// the terminal's reader pauses while this task reads the line, as for the 2D capture
			connection.suspendLog(true);
		}
		readingImageGo = true;
	}

	public void stopRead() throws Exception {
		if (readingImageGo) {
			connection.suspendLog(false);
		}
		readingImageGo = false;
	}
}
