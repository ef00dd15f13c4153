/*
 * Declares native methods backed by the "usbport" library and a main routine that exercises them
 * in order: list devices, open one by name, then send command strings through parse and print each
 * returned byte array as text. The library is loaded and the native section initialized only when
 * Os.isOs reports Windows, so elsewhere the native methods have no loaded implementation behind
 * them. The static useOneShot flag is passed into the native section at construction time.
 */
package TelveRel.Hardware;

import it.smart.util.Os;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class USBport {

  public native String[] getDevicesList();

  public native byte[] parse(final String line);

  public native boolean openDevice(final String selected);

  public native boolean closeDevice();

  public synchronized native void setTimeout(final int to);

  public synchronized native int getTimeout();

  public native String getLastError();

  public native byte[] getPendingImage();

  public native byte[] getPendingText();

  public native void initializeNativeSection(final boolean useOneShot);

  public native byte[] dummy1(String cmd);

  /**
   * Read only inside the constructor, so it must be set before a USBport is created to affect that
   * instance's native section.
   */
  public static boolean useOneShot = false;

  static {

    // Runs once, when the class is initialized, before any constructor can call
    // initializeNativeSection; an Exception here is printed rather than thrown.
    try {
      if (Os.isOs("windows", null, null, null)) {
        System.loadLibrary("usbport");
      }
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes the current useOneShot value to the native side; later changes to the flag do not reach
   * an instance already built.
   */
  public USBport() {

    try {
      if (Os.isOs("windows", null, null, null)) {
        initializeNativeSection(useOneShot);
      }
    }
    catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The result of openDevice is printed but not checked, so the parse calls that follow run
   * whether or not the device opened.
   */
  public static void main(final String[] args) {

    final USBport hw = new USBport(); // creation
    final String[] devs = hw.getDevicesList();

    for (int i = 0; i < devs.length; i++) {
      System.out.println("devs: " + devs[i]);
    }
    final boolean ris = hw.openDevice("DLBulkUsb"); // apro DLBulkUsb di default

    System.out.println("rsi: " + ris);

    byte[] disconnectBuf = hw.parse("$?@DISC\r");
    System.out.println(new String(disconnectBuf));

    byte[] retBuf = hw.parse("$+$!\r");

    String devID = new String(retBuf);
    System.out.println(devID);

    byte[] read = hw.parse("$?@READDDA \r");
    System.out.println(new String(read));

    System.out.println("start write");
    byte[] write = hw.parse("$+DAA08$-");
    System.out.println(new String(write));

    System.out.println("end write");
  }

  /**
   * Bytes go one at a time into the buffered stream and reach the file at flush; any exception
   * prints only a fixed marker line, without its details.
   */
  private static void writeBufferToFile(final String filename, final byte[] buf) {

    try {
      final File dest = new File(filename);
      final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest));

      for (int i = 0; i < buf.length; i++) {
        bos.write(buf[i]);
      }
      bos.flush();
      bos.close();
    }
    catch (final Exception ex) {
      System.out.println("----FILE ERROR------------");
    }
  }
}
