/*
 * An action that writes a stored string into a non-null target's actual value, but only when the
 * condition is true.
 */
package it.smart.hhr.configuration.rules.Actions;

import it.smart.hhr.configuration.Parameter;

public class SetActualValueTo  extends ActionRule{
    /**
     * Stays null until setActualValueTo is called, and action passes on whatever is held at that
     * moment.
     */
    String setActualValueTo=null;
    public void setActualValueTo(String setActualValueTo){
        this.setActualValueTo=setActualValueTo;
    }
     public void action(Parameter target,boolean condition) {
         if(condition && target != null)target.setActualValue(setActualValueTo);
    }
}
