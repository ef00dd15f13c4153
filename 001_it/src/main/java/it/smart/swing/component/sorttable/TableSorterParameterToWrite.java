/*
 * Shows a four-column table of parameter name, new value, old value and default value, filled with
 * ten sample rows, where header clicks change the row order. The rows live in a DefaultTableModel
 * that a TableSorter wraps. The JTable displays the sorter rather than the model. A main method
 * builds a frame around the panel on the event-dispatch thread.
 */
package it.smart.swing.component.sorttable;

import it.smart.util.LRes;

import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class TableSorterParameterToWrite extends JPanel {

    private DefaultTableModel tableModel;

    public TableSorterParameterToWrite() {
        super(new GridLayout(1, 0));
        tableModel = new DefaultTableModel();
        TableSorter sorter = new TableSorter(tableModel);
        JTable table = new JTable(sorter);
        // Hands the table's header to the sorter, since the tooltip below tells the user to click
        // that header to sort.
        sorter.setTableHeader(table.getTableHeader());

        table.getTableHeader().setToolTipText(
                "Click to specify sorting; Control-Click to specify secondary sorting");

        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane);

        tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
        tableModel.addColumn(LRes.getString("NEW_VALUE_LABEL"));
        tableModel.addColumn(LRes.getString("OLD_VALUE_LABEL"));
        tableModel.addColumn(LRes.getString("DEFAULT_VALUE_LABEL"));

        // Ten sample rows in which i % 3 repeats the names, so sorting groups equal names: i = 4
        // gives "name1", "4new ", "old 4", "4def ".
        for (int i = 0; i < 10; i++) {
            Vector row = new Vector();
            row.add("name" + i % 3);
            row.add(i + "new ");
            row.add("old " + i);
            row.add(i + "def ");
            tableModel.addRow(row);
        }

    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    private static void createAndShowGUI() {

        JFrame frame = new JFrame("TableSorterDemo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        TableSorterParameterToWrite newContentPane = new TableSorterParameterToWrite();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
