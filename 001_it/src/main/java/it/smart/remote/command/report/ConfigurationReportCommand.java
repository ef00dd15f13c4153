/*
 * Answers at once with an ACK and the device manager's configuration report in a REPORT element.
 * It returns a NACK when no device is connected or when building the report fails.
 */
package it.smart.remote.command.report;

import it.smart.hhr.device.DeviceManager;
import it.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public class ConfigurationReportCommand extends RemoteCommand
{
   public ConfigurationReportCommand(Document document)
   {
      super(document);
   }

   public String getImmediateResponse()
   {
      DeviceManager dm = getClientSession().getDeviceManager();
      if(dm!=null)
      {
         try
         {
            // The report text goes into REPORT unchanged, with no CDATA wrapper or escaping.
            String text = dm.getCfgReport();
            String rs = "<" + getCommandName() + ">\n";
            rs += "<ACK/>\n";
            rs += "<REPORT>\n" + text + "</REPORT>\n";
            rs += "</" + getCommandName() + ">";
            return rs;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            return this.getStandardImmediateResponseNack(ex.getMessage());
         }
      }
      return this.getStandardImmediateResponseNack("NO DEVICE CONNECTED");
   }
}
