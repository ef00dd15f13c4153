package it.smart.swing.component;

import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.device.DeviceManager;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Panello Parametri da scrivere
 *
 *
 */

public class JPanelParameterToWrite extends JPanelParameter {

    /**
     *
     * @param _deviceManager DeviceManager
     */
    public JPanelParameterToWrite(DeviceManager _deviceManager) {
        super(_deviceManager);
    }

    @java.lang.Override
    protected void testParam(Parameter param) {
        boolean add = false;
        // A parameter inside a PackParameter is listed only when the pack itself is also marked to
        // be written.
        if (param.hasParent() && param.getParent() instanceof PackParameter) {
            PackParameter pack = (PackParameter) param.getParent();
            boolean packToAdd = pack.isValueToWrite();
            if (packToAdd) {
                add = param.isValueToWrite();
            }

        } else {
            add = param.isValueToWrite();
        };
        if (add) {
            addParam(param);
        } else {
            removeParam(param);
        }

    }

    /*
     * Create and show GUI. Should be invoked on the event-dispatching thread.
     */
    private static void createAndShowGUI() {
        // Opens an empty frame only; no panel of this class is added to it.
        JFrame frame = new JFrame("TableSorterDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }


    public static void main(String[] args) {
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createAndShowGUI();
            }
        });
    }


}
