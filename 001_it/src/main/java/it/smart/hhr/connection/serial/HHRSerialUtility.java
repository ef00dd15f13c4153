/*
 * Finds the serial ports that can actually be used through the javax.comm API and caches them in a
 * static list. On the first getPortList call after clearPortList, every connection in
 * HHRSerial.connectionInUse is force-closed and the drivers are re-enumerated by reflection. Each
 * free serial port is then probed by opening it and writing a carriage return on a timer thread,
 * and the closed connections are reopened afterwards. getPortNames, getPortByName and testCom all
 * read the cached list. A probe runs a TxTask for up to 500 ms, and that task arms a
 * WatchDogTxTask which force-closes the port if the write has not finished after 50 ms.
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

import org.apache.log4j.Category;

public class HHRSerialUtility {

    /**
     * The random suffix makes this value differ on each class load, so only ports with no owner,
     * or owned under this exact string, pass the ownership check in getPortList.
     */
    static final String aladdinOwner = "Aladdin Datalogic" + Math.random();

    /**
     * Holds the probed CommPortIdentifier objects; null means the next getPortList call rescans.
     */
    private static List                       portList;

    static Category                           log         = Category.getInstance(HHRSerialUtility.class.getName());

    /**
     * One-shot guard scheduled by TxTask: if the port still has an owner when it fires, it closes
     * the port to end a write that has not completed.
     */
    public static class WatchDogTxTask extends TimerTask {
        SerialPort        serialPort;
        CommPortIdentifier portId;

        public WatchDogTxTask(CommPortIdentifier portId, SerialPort serialPort) {
            this.portId = portId;
            this.serialPort = serialPort;
        }

        @Override
        public void run() {
            try {
                log.error(portId.getName() + ":" + "WatchDogTxTask running");
                // A null owner means TxTask already closed the port, so no action is needed.
                String owner = portId.getCurrentOwner();
                if (owner != null) {
                    log.error(portId.getName() + ":" + "WatchDogTxTask force close");
                    serialPort.close();
                    if (portId.isCurrentlyOwned()) {
                        log.error("port " + portId + " not closed! " + owner);
                    }
                } else {
                    log.error(portId.getName() + ":" + "WatchDogTxTask found port not open (is OK!)");
                }
            } catch (Exception ex) {
                log.error(portId.getName() + ":" + "WatchDogTxTask task exception " + ":" , ex);
            } finally {
                cancel();
            }
        }

    }

    /**
     * Opens the port, writes one byte and closes it. The end and ok flags are polled by
     * testVirtualCom from another thread.
     */
    public static class TxTask extends TimerTask {

        CommPortIdentifier portId;
        boolean            end = false;
        boolean            ok  = false;

        public TxTask(CommPortIdentifier portId) {
            this.portId = portId;
        }

        @Override
        public void run() {
            try {
                log.error(portId.getName() + ":" + "TxTask running");
                log.error(portId.getName() + ":" + "open ");
                // 200 ms open timeout; an open failure lands in the catch and leaves ok false.
                SerialPort serialPort = (SerialPort) portId.open("testVirtualCom", 200);
                log.error(portId.getName() + ":" + "end open");
                log.error(portId.getName() + ":" + "create WatchDogTxTask");
                Timer timerWatchDog = new Timer();
                WatchDogTxTask watchDogtask = new WatchDogTxTask(portId, serialPort);
                log.error(portId.getName() + ":" + "start WatchDogTxTask");
                timerWatchDog.schedule(watchDogtask, 50);
                log.error(portId.getName() + ":" + "TxTask write");
                serialPort.getOutputStream().write(0x0D);
                // Cancelling the timer after the write stops the watchdog from firing on a port
                // this task is about to close itself.
                timerWatchDog.cancel();
                serialPort.close();
                ok = true;
            } catch (Exception ex) {
                ok = false;
                log.error(portId.getName() + ":" + "WatchDogTxTask task exception");
            } finally {
                // Set in finally so the polling loop stops on success and on failure alike.
                end = true;
                cancel();
            }
        }

    }

    /**
     * Returns the ok flag as seen when the wait ends. For example, if the task finishes at 120 ms,
     * the next 20 ms poll sees end and returns true. A task still blocked at 500 ms yields false.
     */
    private static boolean testVirtualCom(CommPortIdentifier portId) {
        try {
            log.error(portId.getName() + ":" + "testVirtualCom");
            log.error(portId.getName() + ":" + "create TxTask");
            Timer timerTxTask = new Timer();
            TxTask txTask = new TxTask(portId);
            log.error(portId.getName() + ":" + "start TxTask");
            // Running the probe on a Timer thread means a hung open or write cannot hold the
            // caller past the 500 ms limit.
            timerTxTask.schedule(txTask, 1);
            long time = System.currentTimeMillis();
            while (System.currentTimeMillis() - time < 500) {
                if (txTask.end) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    // An interrupt stops the wait early; the current value of ok is returned.
                    break;
                }
            }
            log.error(portId.getName() + ":" + "testVirtualCom " + txTask.ok);
            return txTask.ok;
        } catch (Exception ex) {
            log.error(portId.getName() + ":" + "KO testVirtualCom");
            return false;
        }
    }

    private static List getPortList() {
        if (portList == null) {
            // close any open ports in library:
            Map connectionInUse = HHRSerial.connectionInUse;
            {
                List connectionLines = new ArrayList();
                // Each in-use connection is force-closed so its port is free to be probed like any
                // other.
                for (Iterator it = connectionInUse.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    HHRSerial s = (HHRSerial) connectionInUse.get(key);
                    String connectionLine = s.getConnectionLine();
                    connectionLines.add(connectionLine);

                    // force close
                    s.getSerialPort().close();
                    if (s.getPortId().isCurrentlyOwned()) {
                        log.error("port " + connectionLine + " not closed!");
                    }
                }
            }

            // check ownership once again:
            portList = new ArrayList();
            for(Enumeration portEnum = enumerateComPorts(); portEnum.hasMoreElements();) {
                CommPortIdentifier portId = (CommPortIdentifier) portEnum.nextElement();
                log.error("===== found port "+portId.getName());
                if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Ports held by any other owner are only logged and skipped. Unowned ones, and
                    // ones held under this class's owner string, get the write probe.
                    if(portId.isCurrentlyOwned() && !aladdinOwner.equals(portId.getCurrentOwner())){
                        String owner = portId.getCurrentOwner();
                        log.error("found serial "+portId.getName()+" owned by "+portId.getCurrentOwner());
                    } else {
                        if(testVirtualCom(portId)){
                            portList.add(portId);
                        }
                        
                    }
                }
            }
            {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Iterates a copy of the keys because entries are removed from connectionInUse
                // inside the loop.
                Set keyset = new HashSet(connectionInUse.keySet());
                for (Iterator it = keyset.iterator(); it.hasNext();) {
                    Object key = it.next();
                    HHRSerial s = (HHRSerial) connectionInUse.get(key);
                    // cancella solo se e' veramente fallita la riapertura!
                    try {
                        // Only a false return drops the connection; an exception keeps it in the
                        // map.
                        if (!s.reopen()) {
                            connectionInUse.remove(key);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // do not remove from list!
                    }
                }
            }

        }
        // Sorts on every call by plain string order, so "COM10" comes before "COM2".
        Collections.sort(portList, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                CommPortIdentifier portId1 = (CommPortIdentifier) o1;
                CommPortIdentifier portId2 = (CommPortIdentifier) o2;
                return portId1.getName().compareTo(portId2.getName());
            }
        });
        return portList;
    }

    /**
     * Clearing the private static masterIdList and calling loadDriver on
     * java.home/lib/javax.comm.properties makes getPortIdentifiers rebuild its list, so ports
     * added since the last scan appear. A reflection failure is only logged, and
     * getPortIdentifiers is still called.
     */
    public static Enumeration enumerateComPorts() {
        try {
            Field masterIdList_Field = CommPortIdentifier.class.getDeclaredField("masterIdList");
            masterIdList_Field.setAccessible(true);
            masterIdList_Field.set(null, null);
            String temp_string = System.getProperty("java.home") + File.separator + "lib" + File.separator
                    + "javax.comm.properties";
            Method loadDriver_Method = CommPortIdentifier.class.getDeclaredMethod("loadDriver", String.class);
            loadDriver_Method.setAccessible(true);
            loadDriver_Method.invoke(null, temp_string);
        } catch (Exception e) {
            HHRSerialUtility.log.error("enumerateComPorts",e);
        }
        return CommPortIdentifier.getPortIdentifiers();
    }

    /**
     * The next getPortList call will close the in-use connections, reprobe every port and reopen
     * them.
     */
    public static void clearPortList() {
        log.error("clearPortList");
        portList = null;
    }

    /**
     * Triggers a full scan when the cache is empty; names come out in the sorted order.
     */
    public static String[] getPortNames() {
        List portList = getPortList();
        String[] names = new String[portList.size()];
        int n = 0;
        for (Iterator i = portList.iterator(); i.hasNext();) {
            CommPortIdentifier portId = (CommPortIdentifier) i.next();
            names[n++] = portId.getName();
        }
        return names;
    }

    /**
     * Exact, case-sensitive match against the probed ports only; returns null when none matches.
     */
    public static CommPortIdentifier getPortByName(String name) {
        for (Iterator i = getPortList().iterator(); i.hasNext();) {
            CommPortIdentifier portId = (CommPortIdentifier) i.next();
            if (portId.getName().equals(name)) {
                return portId;
            }

        }
        return null;
    }

    /**
     * Forces a rescan and prints each working port name.
     */
    public static void testCom() {
        clearPortList();
        List coms = getPortList();
        System.out.println("COM found");
        for (Iterator i = coms.iterator(); i.hasNext();) {
            CommPortIdentifier elem = (CommPortIdentifier) i.next();
            System.out.println(elem.getName());
        }
    }

    /**
     * System.exit is needed because the probe Timer threads are non-daemon, and cancelling a task
     * does not stop its timer.
     */
    public static void main(String[] args) throws Exception {
        getPortNames();
        System.exit(0);
    }

}
