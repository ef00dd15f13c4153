/*
 * Stand-in for Sun's Java Communications API (javax.comm): a serial port, handed on to gnu.io.
 */
package javax.comm;

/**
 * Unlike javax.comm, where SerialPort is abstract and a driver supplies it, this class is concrete
 * and forwards each call to the gnu.io port it wraps.
 */
public class SerialPort extends CommPort {

	public static final int DATABITS_5 = gnu.io.SerialPort.DATABITS_5;
	public static final int DATABITS_6 = gnu.io.SerialPort.DATABITS_6;
	public static final int DATABITS_7 = gnu.io.SerialPort.DATABITS_7;
	public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
	public static final int STOPBITS_2 = gnu.io.SerialPort.STOPBITS_2;
	public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;
	public static final int PARITY_ODD = gnu.io.SerialPort.PARITY_ODD;
	public static final int PARITY_EVEN = gnu.io.SerialPort.PARITY_EVEN;
	public static final int FLOWCONTROL_NONE = gnu.io.SerialPort.FLOWCONTROL_NONE;

	SerialPort(gnu.io.SerialPort port) {
		super(port);
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		try {
			((gnu.io.SerialPort) port).setSerialPortParams(baud, dataBits, stopBits, parity);
		} catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		try {
			((gnu.io.SerialPort) port).setFlowControlMode(mode);
		} catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public void setInputBufferSize(int size) {
		port.setInputBufferSize(size);
	}
}
