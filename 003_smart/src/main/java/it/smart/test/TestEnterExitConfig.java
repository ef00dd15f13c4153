/*
 * Opens a serial connection and sends two commands alternately for ten cycles, printing each
 * response.
 */
package it.smart.test;

import it.smart.hhr.connection.Connection;

public class TestEnterExitConfig {

    public static void main(String[] args) throws Exception {
        Connection connection = Connection.get("RS232:COM20:9600:N:8:1");
        connection.setMuseo(true);

        String tx = "$+$!";

        try {
            // Each cycle sends "$S" and then "$R", pausing 500 ms after each reply.
            for (int i=0; i<10; i++) {
                System.out.println("ciclo " + i);
                tx = "$S";
                String respone = connection.sendReceive(tx);
                System.out.println(tx + ": " + respone);
                Thread.sleep(500);
                // ExitConfiguration
                tx = "$R";
                respone = connection.sendReceive(tx);
                System.out.println(tx + ": " + respone);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the JVM even if the connection left other threads running.
        System.exit(0);
    }
}
