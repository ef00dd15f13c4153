/*
 * Forces a device on a serial port to start its application, working in a background thread.
 * getImmediateResponse registers the command with RemoteUtil and answers at once; startTask then
 * reads CONNECTION and DELETECONFIG and calls resetCom, which polls the device until it reports a
 * PID and then sends a start-application frame, with or without deleting the configuration.
 * Progress goes through a monitor that updates the named status and percentage, and stopTask sets
 * the flag that monitor reports so polling can end early. When the thread finishes it notifies the
 * TaskComplete callback, sends ACK or NACK from resetCom's result and unregisters the command.
 */
package it.smart.remote.command;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class ForceDeviceConnectionCommand  extends RemoteCommand{
    
    public ForceDeviceConnectionCommand(org.dom4j.Document  document) {
        super( document );
    }

    /**
     * Written by stopTask and read in the worker thread through the monitor's isStopped.
     */
    private boolean stop = false;
    /**
     * Holds resetCom's result; it stays false when resetCom throws, so the reply is then NACK.
     */
    private boolean endUpgrade = false;
   
    public void startTask(final TaskComplete tc){
        Thread t = new Thread() {
      public void run() {
          try{
              ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
                    public void setCurrent(String status , int current)
                    {
                        // Both setCurrent overloads also log the status text at error level.
                        setNamedstatus( status );
                        setPercentcomplete( current+"" );
                        log.error(status);
                    }

                    public void setCurrent(String status )
                    {
                            
                        setNamedstatus( status );
                        log.error(status);
                    }

                    public boolean isStopped()
                    {
                        return stop;
                    }

                
              };
              String port = getValue( "CONNECTION" );

              boolean deleteConfig = false;
              String deleteConfigS = getValue( "DELETECONFIG" );
              // Only "true", in any case, enables deletion; a missing value or any other text
              // keeps false.
              if ( StringUtils.equalsIgnoreCase( deleteConfigS , "true" ))
              {
                  deleteConfig = true;
              }
              endUpgrade= resetCom( port  ,deleteConfig , monitor);

              // COMPLETE and 100 are set even when resetCom returned false; only an exception
              // skips them.
              setNamedstatus("COMPLETE");
              setPercentcomplete("100");

         }catch(Exception  ex){
             ex.printStackTrace();
         }      
         // The callback runs before the response is sent to the requester.
         if ( tc != null){
               tc.complete(ForceDeviceConnectionCommand.this);
         }
         sendResponse(); 
      }
      };
      t.start();
    }
    
    /**
     * Polls the device on the given port for its PID and, once it answers,
     * sends the start-application command (optionally deleting the configuration).
     * Returns true if the device answered.
     */
    private boolean resetCom(String port , Boolean deleteConf , ProgressMonitorInterface  monitor) throws Exception
    {
        new UpgradeFirmwareLinear(port , null);
        boolean ok = false;
        String pid = null;
        monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
        
        // For port COM4 this gives "RS232:COM4:9600:N:8:1"; the connection is then given that line
        // passed through ConnectionLine.setSpeed with 115200 before any frame is sent.
        String defConnectionLine = "RS232:" + port+ ":9600:N:8:1"; 
        Connection connection = Connection.get(defConnectionLine );
        String resetConnectionLine = ConnectionLine.setSpeed( defConnectionLine, "115200");
        connection.setConnectionLine(resetConnectionLine);
        HostFrame hf = new HostFrame(connection);
        DeviceFrame df = new DeviceFrame(connection);
        long timeS = System.currentTimeMillis();
        // Polls for at most 50000 ms, ending early when a PID arrives or the stop flag is set;
        // each try waits 2 ms before reading and 50 ms after, so a full run is close to 960 tries.
        while ((System.currentTimeMillis() - timeS < 50000 ) && (pid == null) && ( !monitor.isStopped()))
        {
            log.debug("send " + new String(HostFrame.ECHO_B)); 
            hf.send(HostFrame.ECHO_B);
            Thread.sleep(2);            
            byte[] b = df.receive();
            if (b.length > 0)
            {
                byte[] pidB = DeviceFrame.getPID(b);
                // A reply without a PID leaves pid null and the loop keeps polling.
                if (pidB != null)
                {
                    pid = SmartUtil.bytesToHex(pidB); 
                }
            }
            Thread.sleep(50);
        }
        
        
        // Without a PID nothing is sent and the method returns false, so the reply is NACK.
        if (pid != null)
        {
            monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
            if (deleteConf)
            {
                log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B)); 
                hf.send( HostFrame.START_APP_AND_DELETE_B);
                // The wait comes from the named resource key with 8000 ms as default; during it
                // the stop flag is not checked.
                long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout" , 8000);
                System.out.println("force_device_connectiom_delete_conf_timeout: "+timeout);
                 
                Thread.sleep(timeout);

                monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
            }
            else 
            {
                log.debug("send start app.:" + new String(HostFrame.START_APP_B)); 
                hf.send( HostFrame.START_APP_B);
                long timeout = ARes.getInt("force_device_connectiom_rs232_timeout" , 8000);
                System.out.println("force_device_connectiom_rs232_timeout: "+timeout);
                Thread.sleep(timeout);
                monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
            }
             // ok is set once the start frame is sent and the wait has passed; no answer to that
             // frame is read.
             ok = true;
        }
        return ok;
    }
        
        
    
    
    /**
     * Only the flag is set: the thread is not interrupted and tc is not used, so any running sleep
     * finishes first.
     */
    public void stopTask(TaskComplete tc) {
        stop =true;
    }

    
    
    private void sendResponse(){
            
            // For command id 7 and a true result the reply reads
            // "<NAME>\n<COMMANDID>\n7</COMMANDID>\n<ACK/></NAME>".
            String rs = "<" + getCommandName() + ">\n"
                        + "<COMMANDID>\n" + this.getId() + "</COMMANDID>\n";
           if ( endUpgrade)
           {
                rs += "<ACK/>";
           }
           else{
               rs += "<NACK/>";
           }
            rs += "</" + this.getCommandName() + ">";
           try{
                RemoteUtil.sendMessage(out, rs);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // Unregistering happens even when sending fails, matching the registration in
            // getImmediateResponse.
            RemoteUtil.removeCommand(this);
    
    }
    
    @Override
    protected String getImmediateResponse() {
        // Registration happens before the immediate answer is built, also when that answer turns
        // out to be a NACK.
        RemoteUtil.puCommand(this);
        try {
            return getStandardImmediateResponse();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            return getStandardImmediateResponseNack( ex.getMessage() );
        }
        
    }
    
}
