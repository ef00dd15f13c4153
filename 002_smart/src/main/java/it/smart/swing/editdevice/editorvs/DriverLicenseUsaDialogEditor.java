/*
 * Modal dialog that builds an ordered result list from two source lists. The top list shows a
 * map's values and the bottom list shows a plain list. The user selects rows in one source list
 * and adds them by double-click or ">" to a JmListOrder holding the result; "<" removes the
 * result's selected rows. OK is enabled only while the result holds at least min entries. cancel
 * stays true unless OK is pressed. Callers show the dialog, then read cancel and getListTo after
 * it closes. With duplicates off, the initial list is de-duplicated and additions skip values
 * already present.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.ViewValue;
import it.smart.swing.component.JmListOrder;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DriverLicenseUsaDialogEditor extends JDialog {

    /**
     * Result list component; getListTo reads its order, and its min and max drive the warning and
     * OK button.
     */
    private JmListOrder jmListOrder;
    private List selected;
    private Map listForViewTop;
    private List listForViewBotton;
    private JList jListFromTop;
    private JList jListFromBotton;
    /**
     * Source list that addSelected reads from, switched by a single click on either source list
     * and starting as the top one.
     */
    private JList jListFromSelected;
    int max = 0;
    int min = 0;
    /**
     * Set only by doAction: OK makes it false. Cancel or closing the window leaves it true.
     */
    public boolean cancel = true;
    String field;
    JButton okButton;
    JButton cancelButton;
    JButton ltorOne;
    JButton rtolOne;
    /**
     * When false the result may hold each value only once, compared with equals through
     * List.contains.
     */
    private boolean duplicate = true;
    JLabel jlWarning = new JLabel(""); 

    /**
     * The owner is the active window: a Frame uses the frame constructor and anything else is cast
     * to Dialog. A null window passes the cast as a null owner, but a window that is neither Frame
     * nor Dialog throws ClassCastException. The parent argument is not read.
     */
    static public DriverLicenseUsaDialogEditor create(Component parent, Map listForViewTop, List listForViewBotton, List selected, int max, int min, boolean _duplicate) {
        Window window = ActiveWindowTracker.findActiveWindow();

        DriverLicenseUsaDialogEditor dieditor;
        if (window instanceof Frame) {
            dieditor = new DriverLicenseUsaDialogEditor((Frame) window, listForViewTop, listForViewBotton, selected, max, min, _duplicate);
        } else {
            dieditor = new DriverLicenseUsaDialogEditor((Dialog) window, listForViewTop, listForViewBotton, selected, max, min, _duplicate);
        }
        return dieditor;
    }

    

    public DriverLicenseUsaDialogEditor(Dialog dialog, Map listForViewTop, List listForViewBotton, List selected, int max, int min, boolean _duplicate) {
        super(dialog, true);
        init(listForViewTop, listForViewBotton, selected,  max, min, _duplicate);
    }

    public DriverLicenseUsaDialogEditor(Frame frame, Map listForViewTop, List listForViewBotton, List selected, int max, int min, boolean _duplicate) {
        super(frame, true);
        init(listForViewTop, listForViewBotton, selected,  max, min, _duplicate);
    }
        
    private void init(Map _listForViewTop, List _listForViewBotton, List _selected, int max, int min, boolean _duplicate) {
        this.listForViewTop = _listForViewTop;
        this.listForViewBotton = _listForViewBotton;
        this.max = max;
        this.min = min;
        duplicate = _duplicate;
        this.setResizable( true);
        setTitle(" edit " + field);

        // Sets DISPOSE_ON_CLOSE, so closing the window ends the modal wait like Cancel does, with
        // cancel still true.
        initComponents();  
        // With duplicates allowed, the caller's list object is handed on as is. Otherwise a new
        // list keeps first occurrences in order, so [A, B, A, C] becomes [A, B, C].
        if(duplicate){
            selected = _selected;
        }else{
            // keep only the first occurrence of each value
            selected = new ArrayList();
            Iterator iterator = _selected.iterator();
            while (iterator.hasNext()) {
                Object elem = iterator.next();
                if (!selected.contains(elem)) {
                    selected.add(elem);
                }
            }
        }
        jmListOrder = new JmListOrder(selected);
        jmListOrder.setMin(min);
        jmListOrder.setMax(max);

        jListFromTop = new JList();
        // The top list shows the map's values in the map's iteration order; the keys are not used
        // here.
        jListFromTop.setListData(new Vector(listForViewTop.values()));
        jListFromTop.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromTop.setVisibleRowCount(-1);
        jListFromTop.addMouseListener(new MouseAdapter(){
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // A single click makes this list the source and clears the other list's
                        // selection, so addSelected never mixes rows from both. A double-click
                        // also delivers a first click with count 1, so the source is already set
                        // when addSelected runs.
                        if (e.getClickCount() == 1) {
                            jListFromSelected = jListFromTop;
                            jListFromBotton.clearSelection();
                        }
                        if (e.getClickCount() == 2) {
                            int index = jListFromTop.locationToIndex(e.getPoint());
                            jListFromTop.ensureIndexIsVisible(index);
                            addSelected();
                        }
                    }
            
        });

        jListFromBotton = new JList();

        jListFromBotton.setListData(new Vector(listForViewBotton));
        jListFromBotton.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromBotton.setVisibleRowCount(-1);
        jListFromBotton.addMouseListener(new MouseAdapter(){
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() == 1) {
                            jListFromSelected = jListFromBotton;
                            jListFromTop.clearSelection();
                        }
                        if (e.getClickCount() == 2) {
                            int index = jListFromBotton.locationToIndex(e.getPoint());
                            jListFromBotton.ensureIndexIsVisible(index);
                            addSelected();
                        }
                    }
            
        });

        // Default source before the user clicks either list.
        jListFromSelected= jListFromTop;

        okButton = new JButton(LRes.getString("OK_LABEL"));
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e1) {
                doAction(false);
            }
        });

        cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e1) {
                doAction(true);
            }
        });

        getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);

        // Sets the OK button and warning from the initial result size before the dialog is shown.
        enableDisableButton();
        
        // Re-checks the minimum whenever JmListOrder fires a selection event.
        jmListOrder.addListSelectionListener(new ListSelectionListener(){

            public void valueChanged(ListSelectionEvent e) {
                enableDisableButton();
            }
        
        });
        
    }

    /**
     * dispose closes the modal dialog, which returns control to the code that called
     * setVisible(true).
     */
    private void doAction(boolean _cancel){
        cancel = _cancel;
        dispose();
    }
    
    public List getListTo() {
        return jmListOrder.getOrdered();
    }

    /**
     * Collects the source list's selected values and filters them against the current result. For
     * example, with result [A], selection [A, B] and duplicates off, only [B] is added; with
     * duplicates on, both are added. Any exception from the list component is shown in a dialog.
     */
    private void addSelected() {
        try {
            List listTo = getListTo();
            Object[] selectedValues = jListFromSelected.getSelectedValues();
            List addList = new ArrayList(); 
            for(int i=0; i<selectedValues.length; i++){
                if(duplicate || (listTo.contains(selectedValues[i])==false)){
                    addList.add(selectedValues[i]);
                }
            }
            jmListOrder.addList(addList);
            enableDisableButton();            
        } catch (Exception x) {
            JException.showException(x);
        }
    }

    /**
     * For example, min 2 with one entry disables OK and formats the warning with "2". Reaching the
     * minimum enables OK and blanks the warning to a single space.
     */
    private void enableDisableButton(){
        boolean minOk = jmListOrder.getSelectedNum() >= jmListOrder.getMin();
        okButton.setEnabled(minOk);
        if(minOk){
            jlWarning.setText(" ");
        }else{
            Object[] arguments = new Object[] { "" + jmListOrder.getMin() };
            String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"), arguments);
                    
            jlWarning.setText(text);
        }
    }
    
    /**
     * Five columns: sources (80dlu), gap, button stack (50dlu), gap, result (80dlu). The first row
     * holds the header labels and the second row grows from 400px with the lists. A warning row
     * follows under the result, then the OK and Cancel bar across all columns.
     */
    private JComponent buildDefaultFormBuilderLayout() {
        ltorOne = new JButton(">");
        ltorOne.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                addSelected();
            }
        });

        rtolOne = new JButton("<");
        rtolOne.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                jmListOrder.removeSelected();
                enableDisableButton();
            }
        });
    
        FormLayout layout = new FormLayout(
                "f:80dlu , 2dlu, c:50dlu, 2dlu, f:80dlu");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        // An empty label spanning every column fills the first row, so the header labels start on
        // the next row.
        builder.append(new JLabel(), builder.getColumnCount());
        builder.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD")));
        builder.nextColumn(2);
        // The min and max bounds are passed as strings into the LIST_EDITOR_MIN_MAX message.
        Object[] arguments = new Object[] { "" + min, "" + max };
        String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"), arguments);
        builder.append(new JLabel(text));
        builder.appendRow(new RowSpec("f:400px:g"));
        // top and bottom source lists stacked in one column
        FormLayout layoutS = new FormLayout("f:min(p;200px):g","f:min(p;200px):g, p, f:min(p;200px):g");
        DefaultFormBuilder builderS = JUtil.getFormBuilder(layoutS, false);

        JScrollPane spT = new JScrollPane(jListFromTop);
        builderS.append(spT);
        builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_SEPARATOR_FIELD")));
        JScrollPane spB = new JScrollPane(jListFromBotton);
        builderS.append(spB);
        builder.append(builderS.getPanel());
        ButtonStackBuilder builderB = new ButtonStackBuilder();
        builderB.addGridded(new JLabel());
        builderB.addGridded(ltorOne);
        builderB.addRelatedGap();
        builderB.addGridded(rtolOne);
        
        // The button stack fills the current middle cell. The two nextColumn calls skip the gap so
        // the result lands in column 5.
        builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(),1,1,"fill,fill"));
        builder.nextColumn();
        builder.nextColumn();
        builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(),1,1,"fill,fill"));
        builder.appendRow("p");
        builder.nextRow();
        // Column 5 puts the warning directly under the result list.
        builder.add(jlWarning, cc.xy(5, builder.getRow()));
        builder.nextRow();
        JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
        builder.append(bPanel, builder.getColumnCount());
        return builder.getPanel();
    }
    
    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }
    
    /**
     * Demo with 25 top and 25 bottom items and an initial list alternating 0dataValue, 1sepValue,
     * 2dataValue, 3sepValue. It allows duplicates, with min 0 and max 25. setVisible blocks
     * because the dialog is modal, then the result is printed and the process exits with status 1
     * on every path.
     */
    public static void main(String args[]) {
        try {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

            JFrame jf = new JFrame();
            jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            Map listForViewTop = new LinkedHashMap();
            for(int i=0; i<25; i++){
                ViewValue vv = new ViewValue();
                vv.setValue(i + "dataValue");
                vv.setView(i + "dataView");
                listForViewTop.put(vv.getValue(), vv);
            }
            List listForViewBotton = new ArrayList();
            for(int i=0; i<25; i++){
                ViewValue vv = new ViewValue();
                vv.setValue(i + "sepValue");
                vv.setView(i + "sepView");
                listForViewBotton.add(vv);
            }
            
            List selected = new ArrayList(); 
            for(int i=0; i<4; i++){
                ViewValue vv = new ViewValue();
                if(i%2 == 0){
                    vv.setValue(i + "dataValue");
                    vv.setView(i + "dataView");
                }else{
                    vv.setValue(i + "sepValue");
                    vv.setView(i + "sepView");
                }
                selected.add(vv);
            }
            
            DriverLicenseUsaDialogEditor ed = new DriverLicenseUsaDialogEditor(jf, listForViewTop, listForViewBotton, selected, 25, 0, true);
            ed.pack();
            JUtil.locateOnScreenCenter(ed);
            ed.setVisible(true);
            List result = ed.getListTo();
            System.out.println("result: " + result);
            System.exit(1);
        } catch(HeadlessException ex) {
            ex.printStackTrace();
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        }
        System.exit(1);
    }
    
}
