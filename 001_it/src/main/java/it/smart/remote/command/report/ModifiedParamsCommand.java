/*
 * Chooses the parameters marked to be written, for the list that ParamsCommand builds.
 */
package it.smart.remote.command.report;

import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class ModifiedParamsCommand extends ParamsCommand
{
   public ModifiedParamsCommand(Document document)
   {
      super(document);
   }

   protected boolean testParam(Parameter param)
   {
      // Example: a parameter marked to write whose parent pack is not marked gives false, and with
      // both marked it gives true. Parameters without a PackParameter parent are judged only by
      // their own flag.
      boolean add = false;
      // a parameter inside a pack counts only if the pack itself is to be written
      if(param.hasParent()&&param.getParent() instanceof PackParameter)
      {
         PackParameter pack = ((PackParameter)param.getParent());
         boolean packToAdd = pack.isValueToWrite();
         if(packToAdd)
         {
            add = param.isValueToWrite();
         }
      }
      else
      {
         add = param.isValueToWrite();
      }
      return add;
   }
}
