/*
 * Binds the client session to a device found on one connection line built from the request values,
 * and answers with ACK or NACK. getImmediateResponse first calls searchDevice, which scans that
 * line unless its port is already held by a registered manager, and stores the found device ids in
 * the session. If the session has no manager yet and CONFIGFILE is present, a new DeviceManager is
 * registered for a found device, its configuration and parameters are read, and it is attached to
 * the session. getResponse wraps the result in the command name.
 */
package it.smart.remote.command;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.Device;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceManagerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectConnectionCommand extends RemoteCommand {
    
    /*
    connect direct to di the device
    */

    
    
  
    
  public DirectConnectionCommand( org.dom4j.Document document ) {
    super( document );
  }

  /**
   * Method called when server is in request of immediate response.
   */
  protected String getImmediateResponse() {
      // ok becomes true only after a new manager is registered and read without error; every other
      // path, including a caught exception, answers NACK.
      boolean ok = false;
      //se non ha già un device manager associato prova ad associare
      try{
        searchDevice();
        // searchDevice has already refreshed the device list, but only a session without a manager
        // tries to associate one; otherwise the answer is NACK.
        if(getClientSession().getDeviceManager() == null){
            Iterator it = getClientSession().getListDeviceId().iterator();
            while(it.hasNext()){
                DeviceId deviceId = (DeviceId)it.next();
                String xml = this.getValue("CONFIGFILE");
                if(xml != null){
                   Device device = deviceId.getDevice();
                // cerco per dispositivi già associati
                    Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator();
                    while(itl.hasNext()){
                        DeviceManager   vsdm = (DeviceManager)itl.next();
                        DeviceId did =  vsdm.getDeviceId();
                        // Keys are compared ignoring case; a match with any registered manager
                        // ends the whole method with NACK, without trying the remaining devices.
                        if(did.getKey().equalsIgnoreCase(deviceId.getKey())){
                            // already associated !
                            return getResponse(ok);
                        }  
                    }
                    // non già associato
                    DeviceManager vsdm = new DeviceManager(device,xml);   
                     try{
                        // When addDeviceManager returns false, the loop goes on to the next found
                        // device.
                        boolean insert = DeviceManagerList.get().addDeviceManager(vsdm);
                        if(insert){
                            vsdm.readConfiguration();
                            vsdm.readAllParam();
                            getClientSession().setDeviceManager(vsdm);
                            ok = true;
                            return getResponse(ok);
                        }
                     }catch(Exception ex){
                         // Unregistering on failure keeps a half-initialised manager out of the
                         // shared list; the loop then tries the next device.
                         DeviceManagerList.get().removeDeviceManger(vsdm);
                         ex.printStackTrace();
                     }
                }
            }
        }
      }catch(Exception x){
          x.printStackTrace();
      }
    return getResponse(ok);
  }
  
  
  private void searchDevice() throws Exception{
      
      List  lines = getConnectionLines();
      List   listDevice = new ArrayList();
      List comUsed = new ArrayList();
      // lista device manager già in uso
      List   deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
      
      Iterator it = deviceManagersList.iterator();
      while(it.hasNext()){
          DeviceManager _deviceManager = (DeviceManager)it.next();
          String port = _deviceManager.getDevice().getDeviceId().getPortName();
          // Ports of managers marked OFFLINE (any case) are not counted as busy, so they may be
          // scanned again.
          if(!port.equalsIgnoreCase("OFFLINE"))
            comUsed.add(port);
      }
      
      // ciclo su tutte le connection line
      it = lines.iterator();
      while (it.hasNext()) {
          try{
              // Each connection line is preceded by a 250 ms pause.
              Thread.sleep(250);
          }catch(InterruptedException ex){
              ex.printStackTrace();
          }
          String connectionLine = (String) it.next();
          String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
          // contains uses equals, so a port is skipped only when its name matches a busy one
          // exactly, case included.
          if (comUsed.contains(com)){
              continue;
              
          }
          List listDeviceId = Connection.searchDevice(connectionLine);
          if (listDeviceId.size() > 0) {
              // Recording the port stops any later line on the same port from being scanned in
              // this pass.
              comUsed.add(com);
              listDevice.addAll(listDeviceId);
          }
      }
      // The session list is replaced even when empty; getImmediateResponse then has nothing to
      // iterate and answers NACK.
      getClientSession().setListDeviceId(listDevice);
  }

   
  private String getResponse(boolean ok){
        // For command name X and ok true this builds "<X>\n <ACK/>\n </X>".
        String response = "<" + getCommandName() + ">\n <";
        response +=  ((ok) ? "ACK" : "NACK"); 
        response += "/>\n </" + getCommandName() + ">";
        return response;
  }
    
  
  protected List getConnectionLines() {
    List lines = new ArrayList();
    //COM,DATABITS,BAUD,PARITY,STOPBIT,connection type,
    String conn = this.getValue("CONNECTION"); 
    String line;
    // Serial fields are joined in the order baud, parity, data bits, stop bits; e.g. COM3, 9600,
    // N, 8, 1 gives "RS232:COM3:9600:N:8:1". A missing CONNECTION throws here, which
    // getImmediateResponse catches and turns into NACK.
    if (conn.startsWith("COM")) {
      line = "RS232:" + conn + ':' + getValue("BAUD") + ':' + getValue(
          "PARITY") + ':' +
          getValue("DATABITS") + ':' + getValue("STOPBITS");
    }
    else line = conn; 
    // The list always holds exactly one connection line.
    lines.add(line);
    return lines;
  }

}
