/*
 * Disables a non-null target parameter when the condition holds and enables it otherwise.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class Disable extends ActionRule {

	 
     public void action(Parameter target, boolean condition) {
        if( target != null) target.setEnableState(!condition);
     }
}
