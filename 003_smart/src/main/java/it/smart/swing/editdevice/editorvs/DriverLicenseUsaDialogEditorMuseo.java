/*
 * Shows a modal editor for building an ordered selection from three source lists: two keyed maps
 * of entries and one plain list of separators, with the chosen entries shown in a reorderable list
 * on the right. The constructors store the sources and bounds, then init builds the three source
 * JLists and the JmListOrder, wires mouse and button handlers, and lays everything out. A single
 * click makes a source list the active one and a double click or the ">" button copies its
 * selected values into the ordered list. The caller shows the dialog, then reads cancel and
 * getListTo once it closes.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import it.smart.hhr.configuration.ViewValue;
import it.smart.swing.component.JmListOrder;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

public class DriverLicenseUsaDialogEditorMuseo extends JDialog
{
    /**
     * Holds the chosen entries; its contents are what getListTo returns and what both renderers
     * and enableDisableButton read.
     */
    private JmListOrder jmListOrder;
    private List selected;
    private Map listForViewTop;
    private Map listForViewTop2;
    private List listForViewBotton;
    private JList jListFromTop;
    private JList jListFromTop2;
    private JList jListFromBotton;
    /**
     * The source list that addSelected copies from; it is switched by single clicks on each list
     * and starts as jListFromTop.
     */
    private JList jListFromSelected;
    int max=0;
    int min=0;
    /**
     * Stays true unless OK is pressed, so closing the window with its frame control also counts as
     * a cancel, because DISPOSE_ON_CLOSE disposes without calling doAction.
     */
    public boolean cancel=true;
    String field;
    JButton okButton;
    JButton cancelButton;
    JButton ltorOne;
    JButton rtolOne;
    /**
     * When false, init strips repeated entries from the starting selection before it reaches
     * jmListOrder.
     */
    private boolean duplicate=true;
    JLabel jlWarning=new JLabel("");

    /**
     * Picks the owner from the currently active window rather than from the owner argument; any
     * window that is not a Frame is cast to Dialog, so the dialog stays modal over whichever
     * window was active.
     */
    public static DriverLicenseUsaDialogEditorMuseo create(java.awt.Component owner,Map listForViewTop, Map listForViewTop2, List listForViewBotton,List selected, int max, int min, boolean _duplicate)
    {
        DriverLicenseUsaDialogEditorMuseo dialog;
        java.awt.Window window= ActiveWindowTracker.findActiveWindow();

        if (window instanceof java.awt.Frame) 
        {
              dialog = new DriverLicenseUsaDialogEditorMuseo((java.awt.Frame) window,listForViewTop, listForViewTop2,listForViewBotton,selected,max,min,_duplicate);
        }
        else
        {
            dialog = new DriverLicenseUsaDialogEditorMuseo((java.awt.Dialog) window,listForViewTop, listForViewTop2,listForViewBotton,selected,max,min,_duplicate);
        }
        return dialog;
    }

    public DriverLicenseUsaDialogEditorMuseo(Dialog owner, Map listForViewTop, Map listForViewTop2, List listForViewBotton,List selected, int max, int min, boolean _duplicate)
    {
        super(owner,true);
        init(listForViewTop,listForViewTop2,listForViewBotton,selected,max,min,_duplicate);
    }

    public DriverLicenseUsaDialogEditorMuseo(Frame frame, Map listForViewTop, Map listForViewTop2, List listForViewBotton,List selected, int max, int min, boolean _duplicate)
    {
        super(frame,true);
        init(listForViewTop,listForViewTop2,listForViewBotton,selected,max,min,_duplicate);
    }

    /**
     * Order matters here: the three source lists must exist before their mouse listeners can run,
     * and the buttons must exist before enableDisableButton and the layout builder use them.
     */
    private void init(Map _listForViewTop, Map _listForViewTop2, List _listForViewBotton,List _selected, int max, int min, boolean _duplicate)
    {
        this.listForViewTop=_listForViewTop;
        this.listForViewTop2=_listForViewTop2;
        this.listForViewBotton=_listForViewBotton;
        this.max=max;
        this.min=min;
        this.duplicate=_duplicate;
        setResizable(true);
        setTitle(" "+LRes.getString("EDIT_LABEL")+" "+field);
        initComponents();
        // With duplicate true the caller's own list object is handed on unchanged; otherwise a new
        // list is built in first-seen order using equals, so [A, B, A, C] becomes [A, B, C].
        if (duplicate) selected=_selected; else
        {
            // copy keeping the order, dropping repeated elements
            selected= new ArrayList();
            Iterator it=_selected.iterator();
            while (it.hasNext()) 
            {
                Object elem = it.next();
                if (!selected.contains(elem)) selected.add(elem);
            }
        }
        jmListOrder=new JmListOrder(selected);
        jmListOrder.setMin(min);
        jmListOrder.setMax(max);
        // Called with true whatever the duplicate flag is; the duplicate flag only controls the
        // clean-up of the starting list above.
        jmListOrder.setUnique(true);
        // Entries whose type is "02" are drawn bold in the chosen list; see
        // SelectedFieldListCellRenderer.
        jmListOrder.getJList().setCellRenderer(new SelectedFieldListCellRenderer());
        
        jListFromTop= new JList();
        jListFromTop.setCellRenderer(new DriverFieldListCellRenderer());
        // Only the map values are shown, in the map's iteration order, so a LinkedHashMap keeps
        // the order in which entries were put.
        jListFromTop.setListData(new Vector(listForViewTop.values()));
        jListFromTop.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromTop.setVisibleRowCount(-1);
        // The listener refers to jListFromTop2 and jListFromBotton, which are built later in init;
        // that works because no click can arrive before init returns.
        jListFromTop.addMouseListener(new java.awt.event.MouseAdapter() 
        {
            public void mouseClicked(java.awt.event.MouseEvent e) 
            {
                // A double click first delivers a click count of 1, so the active source list is
                // already this one when the count-2 branch calls addSelected.
                if (e.getClickCount() == 1) 
                {
                    jListFromSelected=jListFromTop;
                    jListFromTop2.clearSelection();
                    jListFromBotton.clearSelection();
                }
                if (e.getClickCount() == 2) 
                {
                    int index = jListFromTop.locationToIndex(e.getPoint());
                    // Scrolls to the clicked row; the values added are the list's current
                    // selection, not only the clicked row.
                    jListFromTop.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });
        
        jListFromTop2= new JList();
        jListFromTop2.setCellRenderer(new DriverFieldListCellRenderer());
        jListFromTop2.setListData(new Vector(listForViewTop2.values()));
        jListFromTop2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromTop2.setVisibleRowCount(-1);
        jListFromTop2.addMouseListener(new java.awt.event.MouseAdapter() 
        {
            public void mouseClicked(java.awt.event.MouseEvent e) 
            {
                if (e.getClickCount() == 1) 
                {
                    jListFromSelected=jListFromTop2;
                    jListFromTop.clearSelection();
                    jListFromBotton.clearSelection();
                }
                if (e.getClickCount() == 2) 
                {
                    int index = jListFromTop2.locationToIndex(e.getPoint());
                    jListFromTop2.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });
    
        
        jListFromBotton=new JList();
        // Separators get the default renderer, so they are never drawn bold even when already
        // chosen.
        jListFromBotton.setListData(new Vector(listForViewBotton));
        jListFromBotton.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromBotton.setVisibleRowCount(-1);
        jListFromBotton.addMouseListener(new java.awt.event.MouseAdapter() 
        {
            public void mouseClicked(java.awt.event.MouseEvent e) 
            {
                if (e.getClickCount() == 1) 
                {
                    System.out.println("jListFromBotton mouseClicked 1");

                    jListFromSelected=jListFromBotton;
                    jListFromTop.clearSelection();
                    jListFromTop2.clearSelection();
                }
                else if (e.getClickCount() == 2) 
                {
                    System.out.println("jListFromBotton mouseClicked 2");
                    int index = jListFromBotton.locationToIndex(e.getPoint());
                    jListFromBotton.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });

        // Default source, so pressing ">" before any click copies from the first list.
        jListFromSelected=jListFromTop;
        
        okButton=new JButton(LRes.getString("OK_LABEL"));
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                doAction(false);
            }
        });

        cancelButton=new JButton(LRes.getString("CANCEL_LABEL"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                doAction(true);
            }
        });
        getContentPane().add(buildDefaultFormBuilderLayout(),java.awt.BorderLayout.CENTER);
        enableDisableButton();
        
        // Repaints both keyed lists whenever the chosen selection settles, so their bold marks
        // follow what is currently chosen.
        jmListOrder.addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            public void valueChanged(javax.swing.event.ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting())
                {
                    enableDisableButton();
                    jListFromTop.validate();
                    jListFromTop.repaint();
                    jListFromTop2.validate();
                    jListFromTop2.repaint();
                }
            }
        });

    }
    
    /**
     * Records which button closed the dialog and disposes it, which lets a modal setVisible(true)
     * call in the caller return.
     */
    private void doAction(boolean _cancel)
    {
        cancel=_cancel;
        dispose();
    }

    /**
     * Meant to be read after the modal dialog closes; it is also called on every paint of the two
     * keyed lists.
     */
    public List getListTo() { return jmListOrder.getOrdered(); }
   
    /**
     * Copies the active list's selected values into the ordered list; any exception from that call
     * is reported through JException instead of being passed on.
     */
    private void addSelected()
    {
        try
        {
            Object[] ss=jListFromSelected.getSelectedValues();
            List addList=new ArrayList();
            for (int i=0;i<ss.length;i++) addList.add(ss[i]);
            jmListOrder.addListOnSelected(addList);
            enableDisableButton();
        }
        catch(Exception x)
        {
            JException.showException(x);
        }
    }
    
    /**
     * OK is enabled only while the chosen count is at least the minimum; for example with min 2
     * and one entry chosen, OK is disabled and the warning is formatted with "2". A single space
     * is set instead of an empty text when the minimum is met, presumably to keep the label's
     * height.
     */
    private void enableDisableButton()
    {
        boolean minOk=(jmListOrder.getSelectedNum()>=jmListOrder.getMin());
        okButton.setEnabled(minOk);
        if (minOk) jlWarning.setText(" "); else
        {
            String arguments[]={""+jmListOrder.getMin()};
            String text= java.text.MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"),arguments);
            jlWarning.setText(text);
        }
    }

    /**
     * Builds a five-column grid: source column, gap, 50dlu button column, gap, chosen column, with
     * the two outer columns sharing one pixel width.
     */
    private JComponent buildDefaultFormBuilderLayout()
    {
        ltorOne=new JButton(">");
        ltorOne.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addSelected();
            }
        });

       rtolOne=new JButton("<");
       rtolOne.addActionListener(new java.awt.event.ActionListener()
       {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jmListOrder.removeSelected();
                enableDisableButton();
            }
        });
       
        // Width is the wider preferred width of the first keyed list and the separator list plus
        // 30 px; for example 180 and 150 give 210 px. The second keyed list is not measured.
        int st=(int)jListFromTop.getPreferredSize().getWidth();
        int sb=(int)jListFromBotton.getPreferredSize().getWidth();
        int s=Math.max(st,sb)+30;
        
        FormLayout layout=new FormLayout(
        "f:"+s+"px"+","
        +" 2dlu,"
        +" c:50dlu,"
        +" 2dlu,"
        +" f:"+s+"px");

        DefaultFormBuilder builder=JUtil.getFormBuilder(layout,false);
        builder.setDefaultDialogBorder();
        CellConstraints cc=new CellConstraints();
        int numCol=builder.getColumnCount();
        // A blank label spanning every column makes the first row empty, so the headings start on
        // the next row.
        builder.append(new JLabel(),numCol);
        builder.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD")));
        // Skips the gap and button columns so the min/max label lands over the chosen list.
        builder.nextColumn(2);
        String arguments[]={""+min,""+max};
        String text= java.text.MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"),arguments);
        builder.append(new JLabel(text));

        // The main row is 600 px high and grows, holding the stacked source lists, the arrow
        // buttons and the chosen list.
        builder.appendRow(new RowSpec("f:600px:g"));
               
        // One column with five rows: the three lists are each limited to 200 px preferred height
        // and share the extra space, and the two pref rows hold the headings between them.
        FormLayout layoutS=new FormLayout(
        "f:min(p;200px):g",
        "f:min(p;200px):g, p,"+
        "f:min(p;200px):g, p,"+
        "  f:min(p;200px):g"
        );
        DefaultFormBuilder builderS=JUtil.getFormBuilder(layoutS,false);
        
        JScrollPane spT=new JScrollPane(jListFromTop);
        builderS.append(spT);
        builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD2")));
        JScrollPane spT2=new JScrollPane(jListFromTop2);
        builderS.append(spT2);
        
        builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_SEPARATOR_FIELD")));
        JScrollPane spB=new JScrollPane(jListFromBotton);
        builderS.append(spB);
        
        builder.append(builderS.getPanel());


        ButtonStackBuilder builderB = new ButtonStackBuilder();
        // The empty label takes the first slot of the stack so the arrow buttons sit below it.
        builderB.addGridded(new JLabel());
        builderB.addGridded(ltorOne);
        builderB.addRelatedGap();
        builderB.addGridded(rtolOne);
        // The button stack goes into the cell where the builder's cursor stands after appending
        // the source panel.
        builder.add(builderB.getPanel(),cc.xywh(builder.getColumn(),builder.getRow(),1,1,"fill, fill"));
        
        // Two steps past the button cell reach the chosen column.
        builder.nextColumn();
        builder.nextColumn();
       
        builder.add(jmListOrder,cc.xywh(builder.getColumn(),builder.getRow(),1,1,"fill, fill"));
            
        builder.appendRow("p");
        builder.nextRow();
        // Column 5 is the chosen column, so the minimum warning shows under the chosen list.
        builder.add(jlWarning,cc.xy(5,builder.getRow()));
        builder.nextLine();
        JPanel bPanel= ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
        builder.append(bPanel,builder.getColumnCount());
        return builder.getPanel();
    }

    /**
     * Packs before the content pane is filled, so main packs again after construction to size the
     * dialog to its content.
     */
    private void initComponents()
    {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }
    
    /**
     * Demo run: keyed entries get type "02" and separators and the preselected entries get type
     * "01", with bounds 25 and 0.
     */
    public static void main(String s[])
    {
        try
        {
            UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
            javax.swing.JFrame jf= new javax.swing.JFrame();
            jf.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

            Map listForViewTop= new LinkedHashMap();
            for (int i=0;i<25;i++)
            {
                ViewValue vv= new ViewValue();
                vv.setValue(i+"dataValue dataValue dataValue");
                vv.setView(i+"dataView dataView dataView dataView");
                vv.setType("02");
                // Entries are keyed by their value string, so two entries with the same value
                // would keep only the later one.
                listForViewTop.put(vv.getValue(),vv);
            }

            Map listForViewTop2= new LinkedHashMap();
            for (int i=0;i<25;i++)
            {
                ViewValue vv= new ViewValue();
                vv.setValue(i+"dataValue2 dataValue ");
                vv.setView(i+"dataView2 dataView ");
                vv.setType("02");
                listForViewTop2.put(vv.getValue(),vv);
            }
            
            List listForViewBotton= new ArrayList();
            for (int i=0;i<25;i++)
            {
                ViewValue vv= new ViewValue();
                vv.setValue(i+"sepValue sepValue");
                vv.setView(i+"sepView sepView ");
                vv.setType("01");
                listForViewBotton.add(vv);
            }
            List selected=new ArrayList();
            for (int i=0;i<4;i++)
            {
                ViewValue vv= new ViewValue();
                vv.setType("01");
                if (i%2==0)
                {
                    vv.setValue(i+"dataValue");
                    vv.setView(i+"dataView");
                }
                else
                {
                    vv.setValue(i+"sepValue");
                    vv.setView(i+"sepView");
                }
                selected.add(vv);
            }
            DriverLicenseUsaDialogEditorMuseo ed=new DriverLicenseUsaDialogEditorMuseo(jf,listForViewTop,listForViewTop2,listForViewBotton,selected,25,0,true);
            ed.pack();
            JUtil.locateOnScreenCenter(ed);
            ed.setVisible(true);
           
            // Read after setVisible returns, which for this modal dialog is after it has been
            // closed.
            List result=ed.getListTo();
            
            System.out.println("result: "+result);
            System.exit(1);
        }
        catch (java.awt.HeadlessException ex){
            ex.printStackTrace();
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex){
            ex.printStackTrace();
        }
        System.exit(1);
    }

    /**
     * Draws source entries that are already chosen in bold; the check uses contains, so it relies
     * on equals between source values and chosen values.
     */
    class DriverFieldListCellRenderer implements ListCellRenderer
    {
        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        /**
         * Built once from the default renderer's font, so the bold face matches the look and feel
         * set when the renderer is created.
         */
        Font boldLabelFont=new Font(defaultRenderer.getFont().getName(), Font.BOLD, defaultRenderer.getFont().getSize());

        public DriverFieldListCellRenderer()
        {
        }

        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
        {
            JLabel renderer = (JLabel)defaultRenderer.getListCellRendererComponent(list, value, index,isSelected, cellHasFocus);
            List listTo=getListTo();
            if (listTo.contains(value))
            {
                renderer.setFont(boldLabelFont);
            }
            return renderer;
        }
    }

    /**
     * Draws chosen entries of type "02" in bold; every value must be a ViewValue with a non-null
     * type, otherwise the cast or equalsIgnoreCase call throws.
     */
    class SelectedFieldListCellRenderer implements ListCellRenderer
    {
        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        Font boldLabelFont=new Font(defaultRenderer.getFont().getName(), Font.BOLD, defaultRenderer.getFont().getSize());

        public SelectedFieldListCellRenderer()
        {
        }

        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
        {
            JLabel renderer = (JLabel)defaultRenderer.getListCellRendererComponent(list, value, index,isSelected, cellHasFocus);
            ViewValue vv=(ViewValue)value;
            if (vv.getType().equalsIgnoreCase("02"))
            {
                renderer.setFont(boldLabelFont);
            }
            return renderer;
        }
    }
}
