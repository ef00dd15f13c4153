/*
 * Sets the Caps Lock key state on through the AWT toolkit, then waits one second.
 */
package it.smart.test;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

public class TestLed {
    public static void main(String[] args) throws InterruptedException {
        int keyCode = KeyEvent.VK_SCROLL_LOCK;
        keyCode = KeyEvent.VK_NUM_LOCK;
        keyCode = KeyEvent.VK_SCROLL_LOCK;
        // Only this last assignment counts, so Caps Lock is the key set.
        keyCode = KeyEvent.VK_CAPS_LOCK;

        Toolkit toolkit = null;
        toolkit = Toolkit.getDefaultToolkit();
        boolean state = true;
        // The loop runs once, so the toggled false state is never applied.
        for (int i =0; i<1; i++){
            toolkit.setLockingKeyState(keyCode, state);
            state = !state;
            Thread.sleep(1000);
        }
    }
}
