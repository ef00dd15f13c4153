/*
 * Emails the device configuration through ConfigurationRW.sendEmail. The recipient, subject and
 * message come from the request; the sender name, sender address and SMTP host come from
 * application preferences. getImmediateResponse stores the request fields and creates rw, so it
 * must run before startTask. startTask sends on its own thread and then replies with COMPLETE.
 */
package it.smart.remote.command.cfg;

import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;
import it.smart.swing.util.AppPreference;

import org.dom4j.Document;

public class SendCfgCommand extends RemoteCommand
{
   /**
    * These stay empty strings until getImmediateResponse copies EMAILADDRESS, SUBJECT and MESSAGE
    * into them.
    */
   private String to = "";
   private String subject = "";
   private String msg = "";
   private ConfigurationRW rw;

   public SendCfgCommand(Document document)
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
            if(dm!=null)
            {
               try
               {
                  AppPreference pref = AppPreference.get();
                  // Each preference falls back to an empty string when it is unset.
                  String fromName = pref.getProperty("sendMail.fromName", "");
                  String fromEmail = pref.getProperty("sendMail.fromEmail", "");
                  String smtp = pref.getProperty("sendMail.smtp", "");
                  // A failure while sending is only printed, and the COMPLETE reply still follows.
                  rw.sendEmail(fromEmail, fromName, subject, to, "", smtp, msg);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
            if(tc!=null)
            {
               tc.complete(SendCfgCommand.this);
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
      // The reply carries no content, only a COMPLETE marker, whether or not the mail went out.
      rs += "<COMPLETE/>\n";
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
            to = getValue("EMAILADDRESS");
            subject = getValue("SUBJECT");
            msg = getValue("MESSAGE");

            rw = new ConfigurationRW(dm);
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
