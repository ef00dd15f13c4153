/*
 * Builds a synchronous ACK reply holding a PARAMETERLIST of the device configuration's parameters.
 * Only SimpleParameter entries are offered to the subclass's testParam. Each accepted parameter
 * adds CDATA elements for its name, its URL-encoded actual, device and default values, and its
 * command value.
 */
package it.smart.remote.command.report;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.device.DeviceManager;
import it.smart.remote.command.RemoteCommand;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.dom4j.Document;

abstract public class ParamsCommand extends RemoteCommand
{
   public ParamsCommand(Document document)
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
            String rs = "<" + getCommandName() + ">\n";
            rs += "<ACK/>\n";
            rs += "<PARAMETERLIST>\n";
            // Parameters appear in the order the configuration list iterates. A NACK comes only
            // when building the list itself fails.
            Iterator it1 = dm.getConf().getParameterList().iterator();
            while(it1.hasNext())
            {
               Parameter param = (Parameter)it1.next();
               if(param instanceof SimpleParameter)
               {
                  if(testParam(param))
                  {
                     // All values are computed before anything is appended. A failure on one
                     // parameter therefore leaves it out entirely, and the loop moves on.
                     try
                     {
                        String name = param.getNameLang() + " [" + param.getName() + "]";
                        String act = getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue());
                        String dev = getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue());
                        String df = "";
                        // Without a default view value, the default is sent as an empty string.
                        if(param.getDefaultViewValue()!=null)
                           df = getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue());
                        String cmd = param.getCmdValue();
                        rs += "<PARAMETER><![CDATA[" + name + "]]></PARAMETER>\n";
                        rs += "<CURRENTVALUE><![CDATA[" + act + "]]></CURRENTVALUE>\n";
                        rs += "<DEVICEVALUE><![CDATA[" + dev + "]]></DEVICEVALUE>\n";
                        rs += "<DEVICEVALUE><![CDATA[" + df + "]]></DEVICEVALUE>\n";
                        rs += "<COMMAND><![CDATA[" + cmd + "]]></COMMAND>\n";
                     }
                     catch (Exception x)
                     {
                        x.printStackTrace();
                     }
                  }
               }
            }
            rs += "</PARAMETERLIST>\n</" + getCommandName() + ">";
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

   /**
    * Example: view "On" with value "1" gives "On [1]", which is encoded as "On+%5B1%5D". View and
    * value both "5" give "5". viewValue must not be null, since equals is called on it.
    */
   private String getViewValue(String viewValue, String value)
   {
      String v;
      // show the raw value next to the view text only when they differ
      if(viewValue.equals(value))
         v = value;
      else
         v = viewValue + " [" + value + "]";
      try
      {
         // Java always supports UTF-8, so the catch is not expected to run.
         v = URLEncoder.encode(v, "UTF-8");
      }
      catch (UnsupportedEncodingException ex)
      {
         ex.printStackTrace();
      }
      return v;
   }

   /**
    * Called once for each SimpleParameter; returning true includes that parameter in the list.
    */
   abstract protected boolean testParam(Parameter param);
}
