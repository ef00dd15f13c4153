/*
 * Sets a non-null target parameter's enable state to the condition, so true enables it and false
 * disables it.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class Enable  extends ActionRule {
    
    public void action(Parameter target,boolean condition) {
        if( target != null)target.setEnableState(condition);
     }
}
