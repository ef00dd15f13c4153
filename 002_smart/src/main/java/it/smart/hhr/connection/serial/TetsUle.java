/*
 * Exercises a serial Connection from the command line: opens it at 9600 baud, sends two commands
 * and prints their replies, switches the line to 115200, then sends a third command three times,
 * printing each reply and its length.
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;

public class TetsUle {
   
    public static void main(String[] args) throws Exception {        
        try {
            Connection connection = Connection.get("RS232:COM1:9600:N:8:1");

            connection.setMuseo(true);
           
            
            String tx="$*$!";
            String respone=connection.sendReceive(tx);
            System.out.println(tx+": "+respone);
            connection.clearRx();
    
            String tx2="$S";
            String respone2=connection.sendReceive(tx2);                
            System.out.println(tx2+": "+respone2);
            
            // setSpeed returns a new line string, and applying it through setConnectionLine is
            // what changes the speed.
            String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(),"115200");
            connection.setConnectionLine(newConLine);
            String ule;     
       
           for (int i=0;i<3;i++){
                 ule= connection.sendReceive("$u");
                System.out.println(ule.length());
                System.out.println("\n"+ule);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            System.exit(0);
        }
                        
    }
}
