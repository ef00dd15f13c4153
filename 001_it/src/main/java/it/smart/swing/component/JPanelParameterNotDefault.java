/*
 * Lists parameters that are enabled and whose actual value differs from the default; each
 * parameter passed to testParam is added or removed according to that test.
 */
package it.smart.swing.component;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Panello Parametri diversi dal default
 *
 *
 */

public class JPanelParameterNotDefault extends JPanelParameter {

    private DefaultTableModel tableModel = new NotEditableDefaultTableModel();

    private Configuration conf;

    private List  paramToWriteList = new ArrayList();

    private DeviceManager deviceManager;

    private JTable table;
    /**
     *
     * @param _deviceManager DeviceManager
     */
    public JPanelParameterNotDefault(DeviceManager _deviceManager) {
        super(_deviceManager);
    }

    @java.lang.Override
    protected void testParam(Parameter param) {

        // Both conditions are needed to show a row; a parameter that fails either one, including
        // one shown earlier, is removed, which does nothing when it was not shown.
        if(param.isActualValueNotDefault() && param.isEnableState())
            addParam(param);
        else
            removeParam(param);
    }


}
