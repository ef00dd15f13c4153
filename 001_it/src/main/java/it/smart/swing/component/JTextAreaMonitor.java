/*
 * Progress monitor that appends each status as a new line of the text area, ignores the numeric
 * progress and never reports stopped, so callers cannot be cancelled through it.
 */
package it.smart.swing.component;

import it.smart.util.ProgressMonitorInterface;

import javax.swing.JTextArea;

/**
 * Visualizza semplicemente il monitor in un textarea
 *
 *
 */
public class JTextAreaMonitor extends JTextArea implements ProgressMonitorInterface{


    
     public void setCurrent(String status,int current){
         append(status + "\n");
    }
    public void setCurrent(String status){
        append(status + "\n");
    }

    public boolean isStopped() {
        return false;
    }

}
