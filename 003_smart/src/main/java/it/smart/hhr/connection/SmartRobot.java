/*
 * Drives a java.awt.Robot singleton that types fixed patterns of Num Lock and Caps Lock presses,
 * then sends DeviceMuseo.serviceModeExtit to serial ports over RS232. The worker methods run these
 * key sequences, or end, on SwingWorker background threads, so the caller's thread is not blocked
 * by the delays. end either uses the port names it is given or rebuilds the list through
 * HHRSerial.clearPortList and ConnectionLine.readParamList. main compares port lists taken before
 * and after the sequences to see whether a new port has appeared.
 */
package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.util.SwingWorker;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.JTextComponent;

import org.apache.log4j.Category;

public class SmartRobot extends Robot {

    /**
     * Shared log4j category; every caught exception in this class is sent to it at error level.
     */
    static Category log = Category.getInstance(SmartRobot.class.getName());
    /**
     * Created lazily by get() and shared by all callers, including the worker threads.
     */
    private static SmartRobot singleton;


    /**
     * Returns the shared instance, building it on first use. If the Robot constructor throws
     * AWTException, the error is logged and null is returned, and the next call tries again.
     */
    public static SmartRobot get() {
        if (singleton == null) {
            try {
                singleton = new SmartRobot();
            } catch (AWTException ex) {
                Logger.getLogger(SmartRobot.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return singleton;
    }
    /**
     * Only read and written through its accessors; no method in this class checks it.
     */
    private boolean onEnd;
    /**
     * Milliseconds a key is held down between press and release in keyType.
     */
    private int DELAY_TYPE;
    /**
     * Milliseconds of pause between successive keyType calls in the lock-key sequences.
     */
    private int keyboardRobotDelay;

    private SmartRobot() throws AWTException {
        onEnd = false;
        DELAY_TYPE = 35;
        keyboardRobotDelay = 35;
    }

    /**
     * Sleeps in 10 ms steps until more than ms milliseconds have passed, so the real wait is at
     * least ms and can run one step over; for example, 35 ms takes about four sleeps. An interrupt
     * ends the wait early. Because the method is synchronized, concurrent callers on this instance
     * wait in turn.
     */
    public synchronized void mydelay(int ms) {
        long timeStart = System.currentTimeMillis();
        long time = 0L;
        do {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ite) {

                ite.printStackTrace();
                return;
            }
            time = System.currentTimeMillis();
        } while (time - timeStart <= ms);
    }

    /**
     * Presses, holds for DELAY_TYPE and releases; the lock keys change state on this press/release
     * cycle.
     */
    public void keyType(int keyCode) {
        keyPress(keyCode);

        mydelay(DELAY_TYPE);

        keyRelease(keyCode);
    }

    /**
     * Runs enterBootMode on a background thread. A non-null component has its text set to its own
     * value and requests focus before the keys are sent. Exceptions are logged, any other
     * Throwable is swallowed, and the worker result is always null.
     */
    public void enterBootModeWork(final JTextComponent text) {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        if (text != null) {
                            text.setText(text.getText());
                            text.requestFocus();
                        }

                        SmartRobot.get().enterBootMode();
                    } catch (Exception x) {
                        log.error(x);
                    }
                } catch (Throwable e) {
                    return null;
                }
                return null;
            }

        };
        worker.start();

    }

    /**
     * Same as enterBootModeWork, but runs the service-mode key sequence.
     */
    public void enterServiceModeWork(final JTextComponent text) {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        if (text != null) {
                            text.setText(text.getText());
                            text.requestFocus();
                        }
                        SmartRobot.get().enterServiceMode();
                    } catch (Exception x) {
                        log.error(x);
                    }
                    
                } catch (Throwable e) {
                    return null;
                }
                return null;
            }

        };
        worker.start();

    }

    /**
     * Runs end(newPorts) on a background thread; passing null makes end rebuild the port list
     * itself.
     */
    public void endServiceModeWork(final List<String> newPorts) {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        end(newPorts);
                    } catch (Exception x) {
                        log.error(x);
                    }
                    
                } catch (Throwable e) {
                    return null;
                }
                return null;
            }

        };
        worker.start();

    }

    /**
     * Sends NUM, CAPS, NUM, NUM, CAPS, NUM, CAPS, CAPS with keyboardRobotDelay between them. Each
     * lock key is toggled four times, so both lock states end as they started.
     */
    public void enterBootMode() {
        try {
            keyType(KeyEvent.VK_NUM_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);

            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);

        } catch (Exception x) {
            log.error(x);
        }

    }

    /**
     * Sends CAPS, NUM, CAPS, CAPS, NUM, NUM, CAPS, NUM. Each lock key is toggled four times, so
     * the visible lock state is left unchanged.
     */
    public void enterServiceMode() {

        try {
            keyType(KeyEvent.VK_CAPS_LOCK);

            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);

            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);

            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);


            mydelay(keyboardRobotDelay);

            keyType(KeyEvent.VK_NUM_LOCK);

            mydelay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);


            mydelay(keyboardRobotDelay);

            keyType(KeyEvent.VK_NUM_LOCK);

        } catch (Exception x) {
            log.error(x);
        }

    }

    public static void end(List<String> newPorts) {
        try {

            // With no list given, the cached serial ports are cleared and the configured names are
            // reloaded before the loop.
            if (newPorts == null) {
                newPorts = new ArrayList();
                HHRSerial.clearPortList();
                ConnectionLine.readParamList();
                newPorts.addAll(Arrays.asList(ConnectionLine.portNames));
            }
            
            for (String _portName : newPorts) {
                // Each port has its own try, so one failing port is logged and the remaining ports
                // are still processed.
                try {
                    System.out.println("end robot for " + _portName);
                    // For example, port COM3 gives "RS232:COM3:115200:N:8:1".
                    String connectionLine = "RS232:" + _portName + ":115200:N:8:1";
                    Connection connection = Connection.get(connectionLine);
                    // Museo mode is set before sending; HHRSerial.getCmdElab checks it to add only
                    // a trailing carriage return to a command.
                    connection.setMuseo(true);
                    connection.sendReceive(DeviceMuseo.serviceModeExtit);
                    connection.close();

                } catch (Exception x) {
                    log.error(x);
                }
            }

        } catch (Exception x) {
            log.error(x);
        }

    }

    public boolean isOnEnd() {
        return onEnd;
    }

    public void setOnEnd(boolean onEnd) {
        this.onEnd = onEnd;
    }

    /**
     * Returns a fresh snapshot of the configured port names after clearing the serial port cache.
     */
    public static Vector getPorts() {
        HHRSerial.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        return ports;
    }

    /**
     * Manual check: shows a frame, then repeats the service-mode sequence up to ten times,
     * stopping as soon as more ports are listed than at the start. It then waits 5 s, sends the
     * exit command to every configured port and exits. The outer loop runs once.
     */
    public static void main(String[] args) throws Exception {
        new Frame().setVisible(true);

        for (int i = 0; i < 1; i++) {
            Vector startPorts = getPorts();
            for (int j = 0; j < 10; j++) {
                System.out.println("---------------------");
                SmartRobot.get().enterServiceMode();
                Vector endPorts = getPorts();
                System.out.println(endPorts);
                if (endPorts.size() > startPorts.size()) {
                    break;
                }
            }
            Thread.sleep(5000);
        }

        SmartRobot.get();
        SmartRobot.end(null);
        System.exit(0);
    }

}
