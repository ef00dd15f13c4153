/*
 * Runs a remote firmware upgrade in a background thread. getImmediateResponse registers the
 * command and fixes the firmware file: FILENAME when it is not blank, otherwise the embedded
 * "project" XML written to a temporary file. The thread started by startTask reads CONNECTION,
 * BLOCK, CHECKPID and IS_USB_COM, can first switch a serially attached device over to USB-HID, and
 * then calls Upgrade.upgradeFirmware with a monitor whose isStopped reflects stopTask.
 * sendResponse builds the NACK or ACK reply from the error text and the integer result, sends it
 * and unregisters the command.
 */
package it.smart.remote.command;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.upfirmware.Upgrade;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.util.FileUtil;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class UpgradeFirmwareCommand extends RemoteCommand
{
  
    
    /**
     * Set only in getImmediateResponse; if it is still null the thread skips the upgrade and the
     * reply carries only the COMMANDID.
     */
    private String fileDFW = null;
    private boolean stop = false;
    /**
     * -1 means the upgrade did not run; sendResponse maps only 0 to 3 to a reply element.
     */
    private int endUpgrade = -1;
    /**
     * Any text here wins over endUpgrade when the reply is built.
     */
    private String error = null;
    
    public UpgradeFirmwareCommand(org.dom4j.Document document)
  {
    super(document);
  }

  public void startTask(final TaskComplete tc){
        Thread t = new Thread() {
      public void run() {
            if (fileDFW != null)
            {
                Connection connection = null;
                try{
                   
                        ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
                              public void setCurrent(String status , int current)
                              {
                               
                                  // The status text passed by the upgrader is not shown; the named
                                  // status is always "sending firmware".
                                  setNamedstatus( "sending firmware" );
                                  setPercentcomplete( current+"" );
                              }

                              public void setCurrent(String status )
                              {
                                  setNamedstatus("sending firmware");
                              }

                              public boolean isStopped()
                              {
                                  return stop;
                              }

                          
                        };
                        String port = getValue( "CONNECTION" );
                        // Defaults to application only, so a missing or unknown BLOCK behaves like
                        // APPLICATION; BOOT selects only the boot block and ALL selects both.
                        boolean withApplication = true;
                        boolean withBoot = false;
                        String block = getValue("BLOCK");
                        if (StringUtils.equalsIgnoreCase( block, "APPLICATION" ))
                        { 
                            withApplication = true;
                            withBoot = false;
                        }
                        else if (StringUtils.equalsIgnoreCase( block, "BOOT" ))
                        {
                            withApplication = false;
                            withBoot = true;
                        }  
                        else if (StringUtils.equalsIgnoreCase( block, "ALL" ))
                        {
                            withApplication = true;
                            withBoot = true;
                        }
                        // Only "false", in any case, disables the PID check; anything else,
                        // including a missing value, keeps it on.
                        boolean checkPid = true;
                        String checkPidS = getValue("CHECKPID");
                        if (StringUtils.equalsIgnoreCase( checkPidS, "false" ))
                            checkPid = false;

                      
                        boolean isUsbCom = false;
                        String isUsbComS = getValue( "IS_USB_COM" );
                        if ( StringUtils.equalsIgnoreCase( isUsbComS , "true" ))
                        {
                            isUsbCom = true;
                        }
                        if ( isUsbCom )
                        {
                            String connectionLine = "RS232:" + port + ":9600:N:8:1"; 
                            try
                            {
                                connection = Connection.get( connectionLine );
                                String id = Connection.readIdentification( connection );
                                  
                                // A null or empty identification sets the error, so the upgrade
                                // below is skipped.
                                if ( StringUtils.isEmpty( id ) )
                                {
                                    error = "DEVICE NOT FOUND ON CONNECTION " + port;
                                }
                                else
                                {
                                    // switch the device to USB-HID and upgrade over it
                                    System.out.println( "reset device to USB-HID $?#G1");
                                    // The device is sent this command, given 1000 ms, and the
                                    // upgrade then targets port "USB-HID" instead of the serial
                                    // port.
                                    connection.sendReceive( "$S,i" );
                                    Thread.sleep( 1000 );
                                    port =  "USB-HID";
                                }
                            } catch ( Exception x )
                            {
                                x.printStackTrace();
                                // port is reassigned only after a successful switch, so the
                                // message names the original serial port.
                                error = "DEVICE NOT FOUND ON CONNECTION " + port;
                            }
                        }
                        if (error == null )
                        {
                            // The result code is kept for sendResponse; COMPLETE and 100 are set
                            // whatever that code is.
                            endUpgrade= Upgrade.upgradeFirmware( port , fileDFW , withApplication , withBoot , checkPid , monitor  );
                            
                            setNamedstatus("COMPLETE");
                            setPercentcomplete("100");
                        }

                    
                }catch(Exception  ex){
                    ex.printStackTrace();
                    // An exception here makes the reply FIRMWARE_UPGRADE_ERROR, whatever
                    // endUpgrade holds.
                    error = "FIRMWARE_UPGRADE_ERROR";
                }   
            }    
         // The callback runs before the response is sent to the requester.
         if ( tc != null){
                tc.complete(UpgradeFirmwareCommand.this);
         }
         sendResponse(); // back command to requester
      }
      };
      t.start();
    }

    
    public void stopTask(TaskComplete tc) {
        stop =true;
    }

    private void sendResponse(){
     
            String rs = "<" + getCommandName() + ">\n"
                        + "<COMMANDID>\n" + this.getId() + "</COMMANDID>\n";
            // With no error and endUpgrade 2 the reply carries "<NACK>PORT_ERROR</NACK>"; a code
            // outside 0 to 3 adds no element.
            if ( error != null )
            {
                rs += "<NACK>"+error+"</NACK>";
            }
            else 
           switch (endUpgrade)
           {
                case 0:
                    rs += "<ACK/>";
                    break;
                case 1:
                    rs+= "<NACK>FIRMWARE_DATA_ERROR</NACK>";
                    break;
                case 2:
                    rs+= "<NACK>PORT_ERROR</NACK>";
                    break;

                case 3:
                    rs+= "<NACK>FIRMWARE_UPGRADE_ERROR</NACK>"; 
                    break;
           }
           
            rs += "</" + this.getCommandName() + ">";
            
           try{
                RemoteUtil.sendMessage(out, rs);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // Unregistering happens even if sending fails, pairing with puCommand in
            // getImmediateResponse.
            RemoteUtil.removeCommand(this);
    
    }
    
    @Override
    protected String getImmediateResponse() {
        // The command is registered before the file is resolved, so it stays registered even when
        // this returns a NACK.
        RemoteUtil.puCommand(this);
        try {
            String fileName = getValue("FILENAME");
            // A blank or whitespace-only FILENAME falls through to the embedded project.
            if (StringUtils.isNotBlank(fileName))
                fileDFW = fileName;
            else
            {
                String stream = getXMLValue("project");
                File tempFile = FileUtil.createTempFile("remoteDFW");
                // The embedded XML gets a UTF-8 XML declaration in front and is written to a
                // temporary file created with the "remoteDFW" name; its absolute path becomes the
                // firmware file.
                stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                FileUtil.writeEntireFile(tempFile, stream);
                fileDFW = tempFile.getAbsolutePath();
            }
            
            
            return getStandardImmediateResponse();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            return getStandardImmediateResponseNack( ex.getMessage() );
        }
        
    }
  
}
