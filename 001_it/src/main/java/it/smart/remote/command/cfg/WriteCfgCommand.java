/*
 * Writes the configuration XML from STREAM, with a declaration prepended, to a temporary file. It
 * loads that file into a new ConfigurationRW bound to the device manager and then calls
 * writeAllParam. All of this happens synchronously inside the immediate response.
 */
package it.smart.remote.command.cfg;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;

import java.io.File;

import org.dom4j.Document;

public class WriteCfgCommand extends RemoteCommand
{
   private ConfigurationRW rw;

   public WriteCfgCommand(Document document)
   {
      super(document);
   }

   protected String getImmediateResponse()
   {
      DeviceManager dm = getClientSession().getDeviceManager();
      if(dm!=null)
      {
         try
         {
            String stream = getXMLValue("STREAM");
            File tempFile = FileUtil.createTempFile("remoteConfig");
            stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
            FileUtil.writeEntireFile(tempFile, stream);
            rw = new ConfigurationRW(dm);
            rw.load(tempFile.getAbsolutePath());
            // The ACK is returned only after writeAllParam completes. An exception anywhere in the
            // sequence gives a NACK with its message and clears rw.
            dm.writeAllParam();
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
