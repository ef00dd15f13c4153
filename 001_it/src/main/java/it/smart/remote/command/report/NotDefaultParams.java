/*
 * Picks parameters whose actual value differs from the default and whose enable state is set.
 */
package it.smart.remote.command.report;

import it.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class NotDefaultParams extends ParamsCommand
{
   public NotDefaultParams(Document document)
   {
      super(document);
   }

   protected boolean testParam(Parameter param)
   {
      return param.isActualValueNotDefault()&&param.isEnableState();
   }
}
