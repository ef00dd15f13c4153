/*
 * Base for read-only, sortable tables listing the simple parameters of a device manager's
 * configuration, one row per parameter with its name, new, device, default and command values.
 * Subclasses decide in testParam whether a parameter belongs, calling addParam or removeParam.
 * testParam runs once for each existing parameter at construction and again whenever the
 * configuration fires PARAM_CHANGE. Double-clicking a row passes its parameter to the device
 * manager as the selected one.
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

abstract class JPanelParameter extends JPanel {
	protected DefaultTableModel tableModel = new NotEditableDefaultTableModel();
	protected Configuration conf;
	/**
	 * Kept parallel to tableModel: entry i is the parameter shown in model row i, which is why
	 * removal and update use the same index for both.
	 */
	protected List paramToWriteList = new ArrayList();
	private DeviceManager deviceManager;
	protected JTable table;

	public JPanelParameter(DeviceManager _deviceManager) {
		super(new GridLayout(1, 0));
		this.deviceManager = _deviceManager;
		conf = this.deviceManager.getConf();
		// The JTable displays the sorter, so table row numbers are view indexes that may differ
		// from tableModel rows.
		final TableSorter sorter = new TableSorter(tableModel);
		table = new JTable(sorter);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(true);
		table.setCellSelectionEnabled(true);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// The selected row is a view index; it is mapped to the model index before
					// indexing paramToWriteList.
					int row = sorter.modelIndex(table.getSelectedRow());
					SimpleParameter param = (SimpleParameter)paramToWriteList.get(row);
					if (param != null)
						JPanelParameter.this.deviceManager.setParameterSelected(param);
				}
			}
		});
		sorter.setTableHeader(table.getTableHeader());
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		table.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting"); //$NON-NLS-1$
		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane);

		tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
		tableModel.addColumn(LRes.getString("NEW_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("DEVICE_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("DEFAULT_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("CMD_VALUE_LABEL"));
		conf.addPropertyChangeListener("PARAM_CHANGE", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Parameter param = (Parameter)evt.getNewValue();
				if (param instanceof SimpleParameter)
					testParam(param);
			}
		});

		// testParam is called from this constructor, so it runs before the subclass's field
		// initializers and constructor body.
		for (Iterator it = conf.getParameterList().iterator(); it.hasNext();) {
			Parameter param = (Parameter)it.next();
			if (param instanceof SimpleParameter) {
				testParam(param);
			}
		}
	}

	protected abstract void testParam(Parameter param);

	protected void addParam(Parameter param) {
		if (param == null)
			return;
		// A parameter already listed has its row replaced at the same position; a new one is
		// appended to both the model and the list.
		int index = paramToWriteList.indexOf(param);
		Vector row = new Vector();
		row.add(param.getNameLang() + " [" + param.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		param.getActualViewValue();
		ViewValue dev = param.getDeviceViewValue();
		param.getDefaultViewValue();
		// If reading a value throws, the row keeps only the cells added before the failure.
		try {
			row.add(getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue()));
			row.add(getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue()));
			if (param.getDefaultViewValue() != null)
				row.add(getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue()));
			row.add(param.getCmdValue());
		}catch (Exception x) {
			dev = param.getDeviceViewValue();
		}
		if (index < 0) {
			tableModel.addRow(row);
			paramToWriteList.add(param);
		}else {
			tableModel.removeRow(index);
			tableModel.insertRow(index, row);
		}
	}

	/**
	 * Shows a value once when its view form matches and both otherwise: view On with value 1 gives
	 * On [1], while view 5 with value 5 gives 5.
	 */
	private String getViewValue(String viewValue, String value) {
		if (viewValue.equals(value))
			return value;
		else
			return viewValue + " [" + value + "]";
	}

	/**
	 * Parameters that are not in the list are ignored.
	 */
	protected void removeParam(Parameter param) {
		int index = paramToWriteList.indexOf(param);
		if (index >= 0) {
			tableModel.removeRow(index);
			paramToWriteList.remove(index);
		}
	}

	/**
	 * Makes every cell read-only, so the table supports only selection and sorting.
	 */
	class NotEditableDefaultTableModel extends DefaultTableModel {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
}
