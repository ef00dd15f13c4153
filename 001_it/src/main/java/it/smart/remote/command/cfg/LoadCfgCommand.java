/*
 * Loads the configuration file named in FILENAME into a ConfigurationRW for the connected device.
 * A background thread then saves the actual values to a temporary file and returns that XML inside
 * a CONTENT element. getImmediateResponse must run before startTask because it creates the rw the
 * thread reads. If loading failed, rw is null and the reply carries an empty CONTENT.
 */
package it.smart.remote.command.cfg;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.FileUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class LoadCfgCommand extends RemoteCommand
{
   /**
    * Stays empty unless the thread reads the temp file back; sendResponse embeds it unchanged.
    */
   private String response = "";
   /**
    * Set by getImmediateResponse after a successful load and reset to null on failure; the thread
    * does its work only when this is non-null.
    */
   private ConfigurationRW rw;

   public LoadCfgCommand(Document document)
   {
      super(document);
   }

   public void startTask(TaskComplete tc)
   {
      Thread t = new Thread()
      {
         public void run()
         {
            DeviceManager dm = getClientSession().getDeviceManager();
            if(dm!=null&&rw!=null)
            {
               try
               {
                  File tempFile = FileUtil.createTempFile("remoteConfig");
                  rw.loadConfValues();
                  rw.saveAllActual(tempFile.getAbsolutePath());
                  response = FileUtil.readFully(tempFile);
                  // drop the XML declaration so the content can be embedded in the reply
                  response = StringUtils.replace(response, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
            // The callback fires before the reply is sent, even when the thread only printed an
            // exception.
            if(tc!=null)
            {
               tc.complete(LoadCfgCommand.this);
            }
            sendResponse();
         }
      };
      t.start();
   }

   private void sendResponse()
   {
      String rs = "<" + getCommandName() + ">\n";
      rs += "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
      rs += "<CONTENT>\n" + response + "</CONTENT>\n";
      rs += "</" + getCommandName() + ">";
      try
      {
         RemoteUtil.sendMessage(out, rs);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      RemoteUtil.removeCommand(this);
   }

   protected String getImmediateResponse()
   {
      RemoteUtil.puCommand(this);
      DeviceManager dm = getClientSession().getDeviceManager();
      if(dm!=null)
      {
         try
         {
            // Any exception from reading FILENAME or loading the file becomes a NACK carrying the
            // exception message.
            String filenameReq = getValue("FILENAME");

            rw = new ConfigurationRW(dm);
            rw.load(filenameReq);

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
