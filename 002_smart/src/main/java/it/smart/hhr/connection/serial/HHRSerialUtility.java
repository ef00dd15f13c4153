/*
 * Finds the serial ports that can actually be opened and written to, caches them in a list sorted
 * by name, and resolves port names to CommPortIdentifier objects. Building the list first calls
 * closeDirect on every connection in HHRSerial.connectionInUse. It then reloads the javax.comm
 * driver through reflection so newly attached ports appear, probes each free serial port by
 * writing one CR on a timer thread, and finally calls reopen on the earlier connections. The cache
 * stays in a static field until clearPortList resets it. getPortNames and getPortByName both read
 * through getPortList.
 */
package it.smart.hhr.connection.serial;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class HHRSerialUtility {

    /**
     * The random suffix gives each JVM run its own owner name, so getPortList can tell ports
     * opened under this name from ports held by other owners.
     */
    final static String aladdinOwner =
        "barcode Scanner Configuration" + Math.random();

    /**
     * Runs once, 50 ms after scheduling. If the port still has an owner it closes the port, which
     * ends a write stuck in TxTask. It cancels itself in finally.
     */
    public static class WatchDogTxTask extends TimerTask {
        SerialPort serialPort;
        CommPortIdentifier portId;

        public WatchDogTxTask(CommPortIdentifier portId,
                              SerialPort serialPort) {
            this.portId = portId;
            this.serialPort = serialPort;
        }

        public void run() {
            try {
                String owner = portId.getCurrentOwner();
                if (owner != null) {
                    serialPort.close();
                    if (portId.isCurrentlyOwned()) {
                    }
                }
            } catch (Exception ex) {

            } finally {
                cancel();
            }
        }
    }

    /**
     * Opens the port under the owner "testVirtualCom", writes one CR and closes the port. ok
     * becomes true only if all of that succeeds. end signals completion to the polling loop in
     * testVirtualCom, which reads these fields from another thread.
     */
    public static class TxTask extends TimerTask {
        CommPortIdentifier portId;

        public TxTask(CommPortIdentifier portId) {
            this.portId = portId;
        }

        boolean end = false;
        boolean ok = false;

        public void run() {
            try {
                SerialPort serialPort = (SerialPort) portId.open("testVirtualCom", 200);
                Timer timerWatchDog = new Timer();
                WatchDogTxTask watchDogtask = new WatchDogTxTask(portId, serialPort);
                timerWatchDog.schedule(watchDogtask, 50);
                serialPort.getOutputStream().write('\r');
                // The watchdog is cancelled once the write returns, so it does not close the port
                // as well.
                timerWatchDog.cancel();
                serialPort.close();
                ok = true;
            } catch (Exception ex) {
                ok = false;
            } finally {
                end = true;
                cancel();
            }
        }
    }

    /**
     * Waits up to 500 ms, checking every 20 ms, for the probe to finish. A probe still running at
     * the deadline counts as a failure because ok is still false. An interrupt ends the wait
     * early.
     */
    private static boolean testVirtualCom(CommPortIdentifier portId) {
        try {
            Timer timerTxTask = new Timer();
            TxTask txTask = new TxTask(portId);
            timerTxTask.schedule(txTask, 1);
            long time = System.currentTimeMillis();
            while (System.currentTimeMillis() - time < 500 &&
                   !txTask.end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            timerTxTask.cancel();
            return txTask.ok;
        } catch (Exception ex) {
            return false;
        }
    }

    private static List portList;



    /**
     * The rebuild runs only while portList is null. Otherwise the cached list is re-sorted and
     * returned.
     */
    private static List getPortList() {
        if (portList == null) {
            Map connectionInUse = HHRSerial.connectionInUse;
            List connectionLines = new ArrayList();
            for (Iterator it = connectionInUse.keySet().iterator(); it.hasNext(); ) {
                Object key = it.next();
                HHRSerial s = (HHRSerial) connectionInUse.get(key);
                String connectionLine = s.getConnectionLine();
                connectionLines.add(connectionLine);
                s.closeDirect();
            }

            portList = new ArrayList();
            for (Enumeration portEnum = enumerateComPorts();
                  portEnum.hasMoreElements(); ) {
                CommPortIdentifier portId =
                (CommPortIdentifier) portEnum.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Ports held by another owner are left out without probing. Free ports and
                    // ports held under aladdinOwner are probed.
                    if (portId.isCurrentlyOwned() &&
                        !aladdinOwner.equals(portId.getCurrentOwner())) {
                        portId.getCurrentOwner();
                    } else {
                        if (testVirtualCom(portId)) {
                            portList.add(portId);
                        }
                    }
                }
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            	ex.printStackTrace();
            }
            // Iterates over a copy of the keys because the loop removes entries. A connection
            // whose reopen returns false is dropped. If reopen throws, the stack trace is printed
            // and the entry stays.
            Set keyset = new HashSet(connectionInUse.keySet());
            for (Iterator it = keyset.iterator(); it.hasNext(); ) {
                Object key = it.next();
                HHRSerial s = (HHRSerial) connectionInUse.get(key);
                try {
                    if (!s.reopen()) {
                        connectionInUse.remove(key);
                    }
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
         }

        // Sorted by name on every call. String order puts "COM10" before "COM2".
        Collections.sort(portList, new Comparator() {
            public int compare(Object o1, Object o2) {
                CommPortIdentifier portId1 = (CommPortIdentifier) o1;
                CommPortIdentifier portId2 = (CommPortIdentifier) o2;
                return portId1.getName().compareTo(portId2.getName());
            }
        });
        return portList;
    }

    public static Enumeration enumerateComPorts() {
        // reset the cached port list and reload the driver so that newly attached ports are found
        try {
            // Clears the private static masterIdList so getPortIdentifiers builds it again, then
            // calls the private loadDriver with javax.comm.properties from java.home/lib. If
            // loading fails the old list is put back. If the field lookup itself fails, the
            // current state is enumerated unchanged.
            Field masterIdList_Field = CommPortIdentifier.class.getDeclaredField(
                "masterIdList");
            masterIdList_Field.setAccessible(true);
            Object masterIdList = masterIdList_Field.get(null);
            masterIdList_Field.set(null, null);
            try {
                String temp_string = System.getProperty("java.home") +
                                     File.separator +
                                     "lib" + File.separator + "javax.comm.properties";
                Method loadDriver_Method = CommPortIdentifier.class.getDeclaredMethod(
                    "loadDriver", String.class);
                loadDriver_Method.setAccessible(true);
                loadDriver_Method.invoke(null, temp_string);
            } catch (Exception e) {
                masterIdList_Field.set(null, masterIdList);
            }
        } catch (Exception e) {
        }
        return CommPortIdentifier.getPortIdentifiers();
    }

    public static void clearPortList() {
        portList = null;
    }

    /**
     * Names come out in the same sorted order as getPortList.
     */
    public static String[] getPortNames() {
        List portList = getPortList();
        String[] names = new String[portList.size()];
        int n = 0;
        for (Iterator i = portList.iterator(); i.hasNext(); ) {
            CommPortIdentifier portId =
                (CommPortIdentifier) i.next();
            names[n++] = portId.getName();
        }
        return names;
    }

    /**
     * Exact, case-sensitive match, returning null when no port matches. If the cache is empty this
     * triggers a full rescan, which closes and reopens open connections.
     */
    public static CommPortIdentifier getPortByName(String name) {
        for (Iterator i = getPortList().iterator(); i.hasNext(); ) {
            CommPortIdentifier portId =
                (CommPortIdentifier) i.next();
            if (portId.getName().equals(name)) {
                return portId;
            }
        }
        return null;
    }
    /**
     * Clears the cache to force a fresh scan, then prints each port name found.
     */
    public static void testCom() {
    	HHRSerialUtility.clearPortList();
        List coms = HHRSerialUtility.getPortList();
        System.out.println("COM found");
        for (Iterator it = coms.iterator();it.hasNext(); ) {
            CommPortIdentifier elem = (CommPortIdentifier) it.next();
            System.out.println(elem.getName());
        }
    	
    }
    public static void main(String[] args) throws Exception {
    	testCom();
    	System.exit(0);
    }


}
