package it.smart.swing.component.sorttable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows another one sorted on a column; a click on a header sorts on that column,
 * a second click reverses the order.
 */
public class TableSorter extends AbstractTableModel {

	private final TableModel model;
	private Integer[] view = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				sort();
				// the columns (and their renderers) are rebuilt only when the model's columns change
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					fireTableStructureChanged();
				} else {
					fireTableDataChanged();
				}
			}
		});
		sort();
	}

	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if (column < 0) {
					return;
				}
				column = header.getTable().convertColumnIndexToModel(column);
				setSortingColumn(column, column == sortColumn ? !ascending : true);
			}
		});
	}

	public void setSortingColumn(int column, boolean ascending) {
		this.sortColumn = column;
		this.ascending = ascending;
		sort();
		fireTableDataChanged();
	}

	private void sort() {
		Integer[] rows = new Integer[model.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		if (sortColumn >= 0) {
			Arrays.sort(rows, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					Object va = model.getValueAt(a, sortColumn);
					Object vb = model.getValueAt(b, sortColumn);
					int c;
					if (va == null || vb == null) {
						c = va == vb ? 0 : va == null ? -1 : 1;
					} else if (va instanceof Comparable && va.getClass() == vb.getClass()) {
						c = ((Comparable) va).compareTo(vb);
					} else {
						c = va.toString().compareToIgnoreCase(vb.toString());
					}
					return ascending ? c : -c;
				}
			});
		}
		view = rows;
	}

	public int modelIndex(int row) {
		return view[row];
	}

	public int getRowCount() {
		return view.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(view[row], column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(view[row], column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, view[row], column);
	}
}
