/*
 * Tests a serial device by switching between two connection lines that differ only in baud rate.
 * After an initial "$+$!" exchange and a receive-buffer clear, each of up to 100 cycles sends "$S"
 * on the 9600 line and "$R" on the 115200 line. It then switches back and resends "$+$!". The test
 * stops as soon as that reply does not start with the expected prefix.
 */
package it.smart.test;

import it.smart.hhr.connection.Connection;

public class TestExitConfig {
    public static void main(String[] args) throws Exception {
        try {
            String startConnectionLine = "RS232:COM20:9600:N:8:1";
            String serviceConnectionLine = "RS232:COM20:115200:N:8:1";
            Connection connection = Connection.get(startConnectionLine);
            connection.setUSBCOM();

            connection.setMuseo(true);
            String tx = "$+$!";
            String respone = connection.sendReceive(tx);
            System.out.println(tx + ": " + respone);
            connection.clearRx();
    
            for (int i = 0; i < 100; i++) {
                System.out.println("ciclo " + i);
                // go command
                tx = "$S";
                respone = connection.sendReceive(tx);
                // switch to service line
                System.out.println(tx + ":" + respone);
                // The rest of the cycle runs at 115200 baud until the start line is restored
                // below.
                connection.setConnectionLine(serviceConnectionLine);
                Thread.sleep(250);
                // busy command
                tx = "$R";
                respone = connection.sendReceive(tx);
                System.out.println(tx + ":" + respone);
                // A long pause before returning to the start line for the check.
                Thread.sleep(2500);
                connection.setConnectionLine(startConnectionLine);
                tx = "$+$!";
                respone = connection.sendReceive(tx);
                System.out.println(tx + ":" + respone);
                if (respone.startsWith("HP Imager Scanne")) {
                    // tutto ok,proseguo col ciclo
                } else {
                    System.out.println("response timeout!");
                    // Leaves main early; the finally block still calls System.exit.
                    return;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            System.exit(0);
        }
    }
}
