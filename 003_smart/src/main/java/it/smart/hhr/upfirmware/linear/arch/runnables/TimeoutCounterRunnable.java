/*
 * Counts down a number of whole seconds on its own thread and flags expiry unless stop() is called
 * first. run() calls waitMillisec(1000) once per step and checks running before each step, so
 * stop() takes effect at the next step and leaves expired false. isExpiredOrStopped tells callers
 * the countdown is over either way.
 */
package it.smart.hhr.upfirmware.linear.arch.runnables;

import it.smart.hhr.upfirmware.linear.arch.Jsr80Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeoutCounterRunnable implements Runnable {

  private final Logger logger = Logger.getLogger(TimeoutCounterRunnable.class.getName());
  
  private boolean   expired = false;
  private boolean   running = false;
  private boolean   stopped = false;
  private int       seconds = 0;

  public TimeoutCounterRunnable(int timeoutInSeconds) {
	  
	  logger.setLevel(Level.OFF);
	  
    this.seconds = timeoutInSeconds;
  }
  
  public void run() {
    // Set here rather than in the constructor, so a stop() made before run() starts is undone and
    // the countdown still expires, though isStopped stays true. With 0 seconds the loop is skipped
    // and expired is set at once.
    this.running = true;

    for (int ii = 0; ii < seconds && running; ii++) {
      Jsr80Utils.waitMillisec(1000);
    }

    if (running) {
      this.expired = true;
      logger.info("TIMEOUT DI " + seconds + "sec(s) SCADUTO");
    }
  }

  public boolean isExpired() {
    return expired;
  }
  
  public boolean isStopped() {
    return stopped;
  }
  
  public boolean isExpiredOrStopped() {
    return expired || stopped;
  }
  
  public void stop() {
    stopped = true;
    running = false;
    logger.info("COUNTDOWN DI " + seconds + "sec(s) INTERROTTO PRIMA DELLO SCADERE");
  }

}
