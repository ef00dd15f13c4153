/*
 * Writes the XML from STREAM to the file named in FILENAME with an XML declaration put back in
 * front, and answers at once with an ACK or a NACK.
 */
package it.smart.remote.command.cfg;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.RemoteUtil;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;

import org.dom4j.Document;

public class SaveCfgCommand extends RemoteCommand
{
   private ConfigurationRW rw;

   public SaveCfgCommand(Document document)
   {
      super(document);
   }

   protected String getImmediateResponse()
   {
      RemoteUtil.puCommand(this);
      DeviceManager dm = getClientSession().getDeviceManager();
      if(dm!=null)
      {
         try
         {
            // An exception from reading either field or from the write yields a NACK with its
            // message. A connected device is required even though the write does not use it.
            String stream = getXMLValue("STREAM");
            String filenameOut = getValue("FILENAME");

            stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
            FileUtil.writeEntireFile(filenameOut, stream);
            return this.getStandardImmediateResponse();
         }
         catch (Exception ex)
         {
            rw = null;
            ex.printStackTrace();
            return this.getStandardImmediateResponseNack(ex.getMessage());
         }
      }
      return this.getStandardImmediateResponseNack("NO DEVICE CONNECTED");
   }

}
