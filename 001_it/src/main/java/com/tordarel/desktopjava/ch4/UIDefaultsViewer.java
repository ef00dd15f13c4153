/*
 * Swing frame that groups every UIManager default into categories derived from its key name and
 * shows them in three areas: a category list on the west, a table of the selected category's keys,
 * values and a visual sample in the center, and a combo box of installed look-and-feels on the
 * north. The shared map nestedUIDefaults, from category name to a map of key to value, is cleared
 * and rebuilt in place on each look-and-feel switch, after which the category list and table are
 * refreshed. The constructor's call order matters: the map must exist before the table model reads
 * it, and both list parts must exist before the combo box setup applies its first look-and-feel.
 */
package com.tordarel.desktopjava.ch4;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class UIDefaultsViewer extends JFrame {
    /**
     * One instance for the frame's lifetime; generateNestedUIDefaultsMap empties and refills it
     * rather than replacing it.
     */
    private Map nestedUIDefaults;
    private SortedMapTableModel tableModel;
    private CategoryListModel categoryListModel;
    private JList categoryList;
    
    public UIDefaultsViewer() {
        try {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        }
        // The combo box comes last because createLookAndFeelComboBox calls
        // updateCurrentLookAndFeel, which uses categoryListModel and categoryList built by
        // createCategoryList.
        initializeUIDefaultsMap();
        createUIDefaultsTable();
        createCategoryList();
        createLookAndFeelComboBox();
    }
    
    private void createLookAndFeelComboBox() {
        JComboBox comboBox = new JComboBox(UIManager.getInstalledLookAndFeels());
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UIManager.LookAndFeelInfo lookAndFeel =
                    (UIManager.LookAndFeelInfo) ((JComboBox)e.getSource()).
                    getSelectedItem();
                updateCurrentLookAndFeel(lookAndFeel);
            }
        });
        getContentPane().add(comboBox, BorderLayout.NORTH);
        // Applies the first installed look-and-feel at once, so the defaults shown at startup are
        // its defaults and not those of the Plastic3D look set in the constructor.
        updateCurrentLookAndFeel(UIManager.getInstalledLookAndFeels()[0]);
    }
    
    /**
     * A null selection leaves everything unchanged; otherwise the look-and-feel is switched first
     * so the rebuilt map reads the new defaults, and an exception at any step stops the remaining
     * steps and is only printed.
     */
    private void updateCurrentLookAndFeel(UIManager.LookAndFeelInfo lookAndFeel) {
        if (lookAndFeel != null) {
            try {
                UIManager.setLookAndFeel(lookAndFeel.getClassName());
                generateNestedUIDefaultsMap();
                updateCategories();
                SwingUtilities.updateComponentTreeUI(this);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void createUIDefaultsTable() {
        JTable table = new JTable();
        // At first the model holds the top-level map, with category names as keys, until
        // updateCategories loads a single category's map later in the constructor.
        tableModel = new SortedMapTableModel(nestedUIDefaults);
        table.setModel(tableModel);
        // Column index 2 exists because the model reports three columns; that column is drawn by
        // the custom renderer instead of as text.
        table.getColumnModel().getColumn(2).
            setCellRenderer(new UIDefaultsTableCellRenderer());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    }
    
    private void createCategoryList() {
        categoryListModel = new CategoryListModel();
        categoryList = new JList(categoryListModel);
        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION );
        categoryList.addListSelectionListener(
            new CategoryListSelectionListener());
        getContentPane().add(new JScrollPane(categoryList), BorderLayout.WEST);
    }
    
    private void initializeUIDefaultsMap() {
        nestedUIDefaults = new HashMap();
        generateNestedUIDefaultsMap();
    }
    
    /**
     * Clearing first drops categories that exist only under the previous look-and-feel; each key
     * then goes into exactly one category map.
     */
    private void generateNestedUIDefaultsMap() {
        clearCategoryMap();
        UIDefaults uiDefaults = UIManager.getDefaults();
        
        Enumeration enumeration = uiDefaults.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            String category = findCategoryForKey(key);
        
            Map categoryMap = getMapForCategory(category);
            categoryMap.put(key, uiDefaults.get(key));
        }
    }
    
    private void updateCategories() {
        // The category names are copied into a new list, which the list model sorts in place.
        categoryListModel.updateCategories(
            new ArrayList(nestedUIDefaults.keySet()));
        // Selecting index 0 fires the selection listener only if the selection changes, so that
        // category is also loaded into the table directly.
        categoryList.setSelectedIndex(0);
        setCategoryTable((String) categoryList.getSelectedValue());
    }
    
    private void clearCategoryMap() {
        nestedUIDefaults.clear();
    }
    
    /**
     * The first rule that matches wins: "Button.background" gives "Button" (dot at index 6), "Menu
     * cancelMode" gives "Menu", "ButtonUI" gives "Button", and a key with none of these, or one
     * starting with a dot or space, ends in "Misc" unless it ends with "UI".
     */
    private String findCategoryForKey(Object keyObject) {
        String key = keyObject.toString();
        
        int dotIndex = key.indexOf(".");
        if (dotIndex > 0) return key.substring(0, dotIndex);
        
        int spaceIndex = key.indexOf(" ");
        if (spaceIndex > 0) return key.substring(0, spaceIndex);
        
        if (key.endsWith("UI")) return key.substring(0, key.length() - 2);
        return "Misc";
    }
    
    private void setCategoryTable(String category) {
        tableModel.updateModel((Map) nestedUIDefaults.get(category));
    }
    
    /**
     * Creates and registers an empty map the first time a category is seen, so later keys of that
     * category land in the same map.
     */
    private Map getMapForCategory(String category) {
        Map categoryMap = (Map) nestedUIDefaults.get(category);
        if (categoryMap == null) {
            categoryMap = new HashMap();
            nestedUIDefaults.put(category, categoryMap);
        }
        return categoryMap;
    }
    
    /**
     * Rows follow keys sorted by their string form; columns 1 and 2 both return the key's value,
     * and only the renderer on column 2 makes them look different.
     */
    private class SortedMapTableModel extends AbstractTableModel {
        private Map map;
        private List sortedKeys;
        
        public SortedMapTableModel(Map map) {
            updateModel(map);
        }
        
        public void updateModel(Map map) {
            this.map = map;
            sortedKeys = new ArrayList(map.keySet());
            // Keys are sorted by their string form.
            Collections.sort(sortedKeys, new StringComparator());
            // Tells the table that both row count and contents changed, since the new map can have
            // a different number of keys.
            fireTableDataChanged();
        }
        
        public int getRowCount() {
            return sortedKeys.size();
        }
        
        public int getColumnCount() {
            return 3;
        }
        
        public Object getValueAt(int rowIndex, int columnIndex) {
            Object key = sortedKeys.get(rowIndex);
            if (columnIndex == 0) return key;
            else return map.get(key);
        }
        
        public String getColumnName(int column) {
            if (column == 0) return "Key";
            else if (column == 1 ) return "Value";
            else return "Appearance";
        }
    }
    
    /**
     * Its categories list stays null until updateCategories runs, which the frame's constructor
     * does through the combo box setup.
     */
    private class CategoryListModel extends AbstractListModel {
        private List categories;
        
        public CategoryListModel() {
        }
        
        public int getSize() {
            return categories.size();
        }
        
        public Object getElementAt(int index) {
            return categories.get(index);
        }
        
        public void updateCategories(List categories) {
            this.categories = categories;
            // Category names are Strings, so natural ordering sorts them alphabetically.
            Collections.sort(this.categories);
            fireContentsChanged(this, 0, this.categories.size());
        }
    }
    
    private class CategoryListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Skipping events with getValueIsAdjusting set reloads the table once per finished
            // selection instead of on each intermediate change.
            if (!e.getValueIsAdjusting()) {
                JList source = (JList) e.getSource();
                setCategoryTable((String)source.getSelectedValue());
            }
        }
    }
    
    /**
     * UIDefaults keys are not all of one type, so ordering goes through toString rather than the
     * keys' own comparison.
     */
    private class StringComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String val1 = o1.toString();
            String val2 = o2.toString();
            return val1.compareTo(val2);
        }
    }
    
    /**
     * One label is reused for every cell in column 2, so each call first resets opacity,
     * background, icon and text; otherwise a previous cell's color or icon would remain on cells
     * whose value is a String or number, which are left blank.
     */
    public class UIDefaultsTableCellRenderer extends JLabel 
                          implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, 
                                    Object value, 
                                    boolean isSelected,
                                    boolean hasFocus, 
                                    int row, int column) {
            setOpaque(true);
            setBackground(null);
            setIcon(null);
            setText("");
            if (value instanceof Color) {
                setBackground((Color) value);
            }
            else if (value instanceof ColorUIResource) {
                setBackground((ColorUIResource) value);
            }
            else if (value instanceof Icon) {
                setIcon((Icon) value);
            }
            else if (value instanceof Font) {
                // A font is shown as the word "Font" drawn in that font, so its face and size are
                // visible.
                setText("Font");
                setFont((Font) value);
            }
            return this;
        }
    }
    
    /**
     * Sets the first installed look-and-feel before construction, then packs the frame to its
     * components' preferred sizes and shows it.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[0].getClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        UIDefaultsViewer uiDefaultsViewer = new UIDefaultsViewer();
        uiDefaultsViewer.pack();
        uiDefaultsViewer.setVisible(true);
    }
}
