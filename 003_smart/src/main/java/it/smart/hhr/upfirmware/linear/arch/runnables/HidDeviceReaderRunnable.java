/*
 * Performs one blocking read from a USB pipe on its own thread and records whether a response
 * arrived. run() sets ready, then hands responseBuffer to syncSubmit, which returns only when the
 * device answers or the submit fails. On success while still running, it clears noResponse.
 * Callers poll isReady, isNoResponse and isRunning, and stop() makes a later failure end the
 * thread quietly with noResponse still true.
 */
package it.smart.hhr.upfirmware.linear.arch.runnables;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.usb.UsbException;
import javax.usb.UsbPipe;

public class HidDeviceReaderRunnable implements Runnable {
  
  private final Logger logger = Logger.getLogger(HidDeviceReaderRunnable.class.getName());
  
  private boolean   running = true;
  private UsbPipe   readPipe = null;
  private byte[]    responseBuffer;
  private boolean   noResponse = true;
  
  private boolean ready = false;
  
  public HidDeviceReaderRunnable(UsbPipe readPipe, byte[] responseBuffer) {

	  // Loggers are shared by name, so this silences the logger for every instance of this class,
	  // not only this one.
	  logger.setLevel(Level.OFF);

    this.readPipe = readPipe;
    this.responseBuffer = responseBuffer;
    
  }

  public void run() {
    // The body runs at most once: success or an error while running breaks out, and after stop()
    // the loop condition fails.
    while (running) {

      // Invio il buffer per la lettura dal dispositivo, la funzione a seguito
      // rimane in wait fino all'invio della risposta ed alla fine memorizza il
      // valore di terminazione
      try {
        logger.info("Invio il buffer di lettura alla pipe");
        ready = true;
        readPipe.syncSubmit(responseBuffer);
      } catch (UsbException uE) {
        // An error raised after stop() is not reported; control falls through and, with running
        // false, the loop ends with noResponse still true.
        if(running) {
          System.out.println("Unable to submit data buffer to HID device : " + uE.getMessage());
          break;
        }
        
      }
      
      if(running) {
        noResponse = false;
        logger.info("Lettura avvenuta con successo!");
        break;
      }
    }
    logger.info("Termine del thread di lettura");
  }
  
  public void stop() {
    running = false;
  }
  
  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }
  
  public UsbPipe getUsbPipe() {
    return readPipe;
  }
  
  public void setUsbPipe(UsbPipe usbPipe) {
    this.readPipe = usbPipe;
  }
  
  public boolean isNoResponse() {
    return noResponse;
  }
  
  public boolean isReady() {
    return ready;
  }
  
}
