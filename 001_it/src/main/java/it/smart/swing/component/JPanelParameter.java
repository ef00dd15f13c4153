/*
 * Shows a sortable, read-only table of configuration parameters and lets subclasses decide which
 * ones belong in it through testParam. The constructor builds the table and its five columns. It
 * then registers for PARAM_CHANGE events on the configuration and runs every existing
 * SimpleParameter through testParam, so both paths use the same check. Subclasses answer by
 * calling addParam or removeParam, which keep the model rows and paramToWriteList in the same
 * order, so model row i describes list entry i. Double-clicking a row passes its parameter to the
 * device manager as the selected one.
 */
package it.smart.swing.component;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.component.sorttable.TableSorter;
import it.smart.util.LRes;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Panello Parameter
 *
 *
 */
abstract class JPanelParameter extends JPanel {

    /**
     * Backing model kept in model order; the table shows it through a TableSorter, so the view
     * order may differ from this one.
     */
    protected DefaultTableModel tableModel = new NotEditableDefaultTableModel();

    protected Configuration conf;

    /**
     * Parameters currently shown, in the same order as the model rows; a parameter's index here is
     * its row index in tableModel.
     */
    protected List paramToWriteList = new ArrayList();

    private DeviceManager deviceManager;

    protected JTable table;

    public JPanelParameter(DeviceManager _deviceManager) {
        // One row with as many columns as there are components, so the single scroll pane fills
        // the whole panel.
        super(new GridLayout(1, 0));

        deviceManager = _deviceManager;
        conf = deviceManager.getConf();

        final TableSorter sorter = new TableSorter(tableModel);
        table = new JTable(sorter);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(true);
        table.setCellSelectionEnabled(true);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selected row is a view index of the sorter and is mapped to the model
                // index before use in paramToWriteList, which follows model order.
                if (e.getClickCount() == 2) {
                    int row = sorter.modelIndex(table.getSelectedRow());
                    SimpleParameter param = (SimpleParameter) paramToWriteList.get(row);
                    if (param != null) {
                        deviceManager.setParameterSelected(param);
                    }
                }
            }
        });

        sorter.setTableHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        table.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting");

        //Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(table);

        //Add the scroll pane to this panel.
        add(scrollPane);

        // Column order matches the cells addParam builds: name, new (actual) value, device value,
        // default value, command value.
        tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
        tableModel.addColumn(LRes.getString("NEW_VALUE_LABEL"));
        tableModel.addColumn(LRes.getString("DEVICE_VALUE_LABEL"));
        tableModel.addColumn(LRes.getString("DEFAULT_VALUE_LABEL"));
        tableModel.addColumn(LRes.getString("CMD_VALUE_LABEL"));

        // The listener is registered before the initial pass below, so later changes are tracked
        // too; events carrying anything other than a SimpleParameter are ignored.
        conf.addPropertyChangeListener("PARAM_CHANGE", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                Parameter param = (Parameter) evt.getNewValue();
                if (param instanceof SimpleParameter) {
                    testParam(param);
                }
            }
        }
        );
        Iterator it = conf.getParameterList().iterator();
        while (it.hasNext()) {
            Parameter param = (Parameter) it.next();
            if (param instanceof SimpleParameter) {
                testParam(param);
            }
        }
    }

    protected abstract void testParam(Parameter param);

    protected void addParam(Parameter param) {
        if (param == null) {
            return;
        }
        // A parameter already shown keeps its row: its index is found here and its row is replaced
        // in place further down, while a new one is appended to both the model and the list.
        int index = paramToWriteList.indexOf(param);
        Vector row = new Vector();
        // The name cell holds the translated name followed by the internal name in brackets.
        row.add(param.getNameLang() + " [" + param.getName() + "]");
        param.getActualViewValue();
        ViewValue dev = param.getDeviceViewValue();
        param.getDefaultViewValue();
        // The default cell is added only when a default value exists; if any value lookup throws,
        // the exception is swallowed and the row keeps only the cells added before it.
        try {
            row.add(this.getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue()));
            row.add(this.getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue()));
            if (param.getDefaultViewValue() != null) {
                row.add(this.getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue()));
            }

            row.add(param.getCmdValue());
        } catch (Exception x) {
            dev = param.getDeviceViewValue();
        }
        if (index < 0) {
            tableModel.addRow(row);
            paramToWriteList.add(param);
        } else {
            // Removing and then inserting at the same index replaces the row without shifting the
            // rows after it.
            tableModel.removeRow(index);
            tableModel.insertRow(index, row);
        }
    }

    /**
     * Returns the value alone when the displayed form equals it, otherwise both forms: view "On"
     * with value "1" gives "On [1]", while view "5" with value "5" gives "5". viewValue must not
     * be null.
     */
    private String getViewValue(String viewValue, String value) {
        if (viewValue.equals(value)) {
            return value;
        }
        return viewValue + " [" + value + "]";
    }

    /**
     * Removes the model row and the list entry at the same index so the two stay aligned; a
     * parameter that is not shown is ignored.
     */
    protected void removeParam(Parameter param) {
        int index = paramToWriteList.indexOf(param);
        if (index >= 0) {
            tableModel.removeRow(index);
            paramToWriteList.remove(index);
        }

    }

    /**
     * Every cell is read-only, so a double-click reaches the mouse listener instead of starting a
     * cell edit.
     */
    class NotEditableDefaultTableModel extends DefaultTableModel {

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
