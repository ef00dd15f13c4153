/*
 * Variant of SmartRobot that uses Robot.delay and shorter timings, and skips its lock-key
 * sequences while onEnd is set. It can also type text by turning each character into a key code,
 * adding Shift for the shifted symbols of a US-style layout. end always reloads the port
 * configuration and sends DeviceMuseo.serviceModeExtit to every name from HHRSerial.getPortNames;
 * main runs three rounds of sequence plus end.
 */
package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.util.SwingWorker;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.Category;

public class SmartRobot1 extends Robot {

    static Category log = Category.getInstance(SmartRobot1.class.getName());
    private static SmartRobot1 singleton;


    /**
     * Lazy singleton; if AWTException is logged, null is returned and the next call retries.
     */
    public static SmartRobot1 get() {
        if (singleton == null) {
            try {
                singleton = new SmartRobot1();
            } catch (AWTException ex) {
                Logger.getLogger(SmartRobot1.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return singleton;
    }
    /**
     * When true, enterBootMode and enterServiceMode return at once without sending keys.
     */
    private boolean onEnd;
    private int DELAY_TYPE;
    private int keyboardRobotDelay;

    private SmartRobot1() throws AWTException {
        onEnd = false;
        // Milliseconds each key is held: 10 here, 30 between keys in the sequences.
        DELAY_TYPE = 10;
        keyboardRobotDelay = 30;
    }

    public void keyType(int keyCode) {
        keyPress(keyCode);

        delay(DELAY_TYPE);

        keyRelease(keyCode);
    }

    /**
     * The modifier is pressed first and released last so it is held around the key; for example,
     * VK_SHIFT with VK_1 produces '!'.
     */
    public void keyType(int keyCode, int keyCodeModifier) {
        keyPress(keyCodeModifier);
        keyPress(keyCode);

        delay(DELAY_TYPE);

        keyRelease(keyCode);
        keyRelease(keyCodeModifier);
    }

    /**
     * Uppercases first, because the key codes for letters match the uppercase character values
     * (VK_A is 'A'). A null text throws NullPointerException.
     */
    public void type(String text) {
        String textUpper = text.toUpperCase();
        for (int i = 0; i < text.length(); i++) {
            typeChar(textUpper.charAt(i));
        }
    }

    /**
     * Symbols that need Shift are mapped to their unshifted key and typed with VK_SHIFT held down;
     * for example, '?' becomes Shift plus VK_SLASH.
     */
    private void typeChar(char c) {
        int keyCode;
        switch (c) {
            case '~':
                keyCode = 96;
                break;
            case '!':
                keyCode = KeyEvent.VK_1;
                break;
            case '@':
                keyCode = KeyEvent.VK_2;
                break;
            case '#':
                keyCode = KeyEvent.VK_3;
                break;
            case '$':
                keyCode = KeyEvent.VK_4;
                break;
            case '%':
                keyCode = KeyEvent.VK_5;
                break;
            case '^':
                keyCode = KeyEvent.VK_6;
                break;
            case '&':
                keyCode = KeyEvent.VK_7;
                break;
            case '*':
                keyCode = KeyEvent.VK_8;
                break;
            case '(':
                keyCode = KeyEvent.VK_9;
                break;
            case ')':
                keyCode = KeyEvent.VK_0;
                break;
            case '_':
                keyCode = KeyEvent.VK_MINUS;
                break;
            case '+':
                keyCode = KeyEvent.VK_EQUALS;
                break;
            case '{':
                keyCode = KeyEvent.VK_OPEN_BRACKET;
                break;
            case '}':
                keyCode = KeyEvent.VK_CLOSE_BRACKET;
                break;
            case '|':
                keyCode = KeyEvent.VK_BACK_SLASH;
                break;
            case ':':
                keyCode = KeyEvent.VK_SEMICOLON;
                break;
            case '<':
                keyCode = KeyEvent.VK_COMMA;
                break;
            case '>':
                keyCode = KeyEvent.VK_PERIOD;
                break;
            case '?':
                keyCode = KeyEvent.VK_SLASH;
                break;
            default:
                // Digits, uppercase letters and space have character values equal to VK_0..VK_9,
                // VK_A..VK_Z and VK_SPACE, so they are typed without Shift.
                keyCode = charToKeyCode(c);
                keyType(keyCode);
                return;
        }
        keyType(keyCode, KeyEvent.VK_SHIFT);
    }

    /**
     * Returns the character's own value as the key code, except that ':' maps to VK_SEMICOLON.
     */
    private int charToKeyCode(char c) {
        switch (c) {
            case ':':
                return KeyEvent.VK_SEMICOLON;
            default:
                return (int) c;
        }
    }

    /**
     * Runs enterBootMode on a background thread, logging exceptions and swallowing other
     * Throwables.
     */
    public void enterBootModeWork() {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        SmartRobot1.get().enterBootMode();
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

    public void enterServiceModeWork() {
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        SmartRobot1.get().enterServiceMode();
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
     * Four Caps Lock toggles followed by four Num Lock toggles, so both lock states end as they
     * started.
     */
    public void enterBootMode() {
        if (onEnd) {
            return;
        }
        try {
            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);
        } catch (Exception x) {
            log.error(x);
        }
    }

    /**
     * Sends CAPS, NUM, CAPS, CAPS, NUM, NUM, CAPS, NUM; each key is toggled four times, so the
     * lock states end unchanged.
     */
    public void enterServiceMode() {
        if (onEnd) {
            return;
        }
        try {
            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);

            keyType(KeyEvent.VK_CAPS_LOCK);
            delay(keyboardRobotDelay);
            keyType(KeyEvent.VK_NUM_LOCK);
            delay(keyboardRobotDelay);
        } catch (Exception x) {
            log.error(x);
        }
    }

    /**
     * Reloads the port configuration, then sends the exit command to each name
     * HHRSerial.getPortNames returns. Each port's failure is logged separately, and the loop goes
     * on.
     */
    public static void end() {
        log.error("end");
        try {
            HHRSerial.clearPortList();
            ConnectionLine.readParamList();
            Vector ports = new Vector();
            ports.addAll(Arrays.asList(ConnectionLine.portNames));
            for (String _portName : HHRSerial.getPortNames()) {
                try {
                    System.out.println("end robot for " + _portName);
                    String connectionLine = "RS232:" + _portName + ":115200:N:8:1";
                    Connection connection = Connection.get(connectionLine);
                    connection.setMuseo(true);
                    connection.sendReceive(DeviceMuseo.serviceModeExtit);
                    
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
     * Sends the exit command once, then runs three rounds of service sequence plus exit, 3 s
     * apart, and a final exit before quitting.
     */
    public static void main(String[] args) throws Exception {
        SmartRobot1.get();
        SmartRobot1.end();
        for (int i = 0; i < 3; i++) {
            System.out.println("---------------------");
            SmartRobot1.get().enterServiceMode();
            get();
            end();
            get().setOnEnd(false);
            
            Thread.sleep(3000);
        }

        get();
        end();
        System.exit(0);
    }

}
