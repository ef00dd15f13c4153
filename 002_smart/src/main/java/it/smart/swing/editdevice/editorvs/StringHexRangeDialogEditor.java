/*
 * A modal dialog for choosing an ordered list of values: a source JList on the left and a
 * JmListOrder target on the right, with ">" or a double click to copy the selected choices over
 * and "<" to remove them. create chooses the currently active window as owner, and init stores the
 * bounds, removes repeats from the initial selection when duplicates are off, and builds the
 * widgets. enableDisableButton keeps OK disabled and shows a warning while the target holds fewer
 * than min entries; it runs after each add or remove and on every target selection change. The
 * caller shows the dialog, which blocks because it is modal, and then reads cancel and getListTo.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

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
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StringHexRangeDialogEditor extends JDialog {
	JmListOrder jmListOrder;
	List selected;
	List listForView;
	JList list; 
	int max=0;
	int min=0;
	/**
	 * Starts true and becomes false only through the OK button; Cancel and closing the window both
	 * leave it true.
	 */
	public boolean cancel = true;
	String field;
	JButton okButton;
	JButton cancelButton;
	JButton ltorOne, rtolOne;
	/**
	 * When false, the same entry cannot appear twice in the target list.
	 */
	private boolean duplicate = true;
	JLabel jlWarning = new JLabel(""); 

	public static StringHexRangeDialogEditor create(Component owner, List listForView,List selected,
							int max,int min,boolean _duplicate) {
		StringHexRangeDialogEditor dialog;
		// Any active window that is not a Frame is cast to Dialog, so the active window must be
		// one of the two.
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			dialog =  new StringHexRangeDialogEditor((Frame)window,listForView,selected,max,min,_duplicate);
		} else {
			dialog =  new StringHexRangeDialogEditor((Dialog)window,listForView,selected,max,min,_duplicate);
		}
		return dialog;
	}
	

	public  StringHexRangeDialogEditor(Dialog owner, List listForView,List selected,
							int max,int min,boolean _duplicate) {
		super(owner, true);
		init(listForView,selected,max,min,_duplicate);
	}

	public  StringHexRangeDialogEditor(Frame frame, List listForView,List selected,
								int max,int min,boolean _duplicate) {
		super(frame, true);
		init(listForView,selected,max,min,_duplicate);
	}

	private void init(List _listForView,List _selected,int max,int min,boolean _duplicate) {
		listForView = _listForView;
		this.max = max;
		this.min = min;
		this.duplicate = _duplicate;
		setResizable(true);
		setTitle(" edit " + field);
		initComponents();
		// With duplicates allowed the caller's list is used as given; otherwise a new list keeps
		// the first occurrence of each element by equals, in order, so [A,B,A] becomes [A,B].
		if (duplicate)
			selected = _selected;
		else {
			selected = new ArrayList();
			for (Iterator it = _selected.iterator();it.hasNext();) {
				Object elem = it.next();
				if (!selected.contains(elem))
					selected.add(elem);
			}
		}			
		// Must exist before the layout is built and before enableDisableButton runs, since both
		// use it.
		jmListOrder = new JmListOrder(selected);
		jmListOrder.setMin(min);
		jmListOrder.setMax(max);
		list = new JList();
		list.setListData(new Vector(listForView));
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setVisibleRowCount(-1);

	    list.addMouseListener(new MouseAdapter(){
  	      public void mouseClicked(MouseEvent e) {
  	        if( e.getClickCount() == 2) {
  	          // The first click of the double click has already selected the row, so addSelected
  	          // copies the current selection, not just this index.
  	          int index = list.locationToIndex(e.getPoint());
  	          ListModel dlm = list.getModel();
  	          dlm.getElementAt(index);  	          
  	          list.ensureIndexIsVisible(index);
  	          addSelected();
  	        }
  	      }
	    });
		okButton = new JButton(LRes.getString("OK_LABEL"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction(false);				
			}
		});
		cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction(true);				
			}
		});
		// The layout needs list, jmListOrder, okButton and cancelButton, so it is built only after
		// all of them exist.
		getContentPane().add(buildDefaultFormBuilderLayout(),BorderLayout.CENTER);
			
		// Sets the initial OK state and warning for the preselected entries.
		enableDisableButton();
		
		jmListOrder.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				enableDisableButton();				
			}
		});				
	}
	/**
	 * dispose ends the modal loop, so the caller's setVisible(true) returns and can read cancel.
	 */
	private void doAction(boolean _cancel) {
		cancel = _cancel;
		dispose();
	}
	
	public List getListTo() {		
		return jmListOrder.getOrdered(); 
	}

	/**
	 * Exceptions from reading or adding to the target are shown to the user through JException
	 * instead of being thrown.
	 */
	private void addSelected() {
		try {
			List listTo = getListTo();
			Object[] ss = list.getSelectedValues();
			List addList = new ArrayList();
			for (int i=0;i<ss.length;i++) {
				// Without duplicates, selected choices already in the target are skipped, so
				// adding them again has no effect.
				if (duplicate || !listTo.contains(ss[i]))
					addList.add(ss[i]);
			}
			jmListOrder.addList(addList);
			enableDisableButton();
		} catch (Exception x) {
			JException.showException(x);
		}
	}

	private void enableDisableButton() {
		// This local boolean shadows the min field; for example, with min 1 and an empty target it
		// is false, so OK is disabled and the warning shows "1".
		boolean min = jmListOrder.getSelectedNum() >= jmListOrder.getMin();
		okButton.setEnabled(min);
		
		if (min)
			jlWarning.setText(" ");
		else {
			Object[] arguments = {"" + jmListOrder.getMin() };			
			String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"), arguments);
			jlWarning.setText(text);
		}
	}
	
	private JComponent buildDefaultFormBuilderLayout() {
		ltorOne = new JButton( ">" );
		ltorOne.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addSelected();				
			}
		});
		rtolOne = new JButton("<");
		rtolOne.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jmListOrder.removeSelected();
				enableDisableButton();
			}
		});
		// Five columns: source list, gap, centred button stack, gap, target list.
		FormLayout layout = new FormLayout(
		        "f:80dlu , 2dlu, c:50dlu, 2dlu, f:80dlu"
		        );
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout,false);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        builder.append(new JLabel(),builder.getColumnCount());        
        builder.append(new JLabel(LRes.getString("LIST_EDITOR_FROM")));
        // Skips past the button column so that the min/max caption sits above the target list.
        builder.nextColumn(2);
        Object[] arguments = {"" + min,"" + max };
        String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"), arguments);        
        builder.append(new JLabel(text));
        // This row fills and grows with the dialog, and its preferred height is at most 200
        // pixels.
        builder.appendRow(new RowSpec("f:min(p;200px):g"));		
		builder.append(new JScrollPane(list));		
		ButtonStackBuilder builderB = new ButtonStackBuilder();
		builderB.addGridded(new JLabel()); 
		builderB.addGridded(ltorOne); 
		builderB.addRelatedGap();
		builderB.addGridded(rtolOne);
		 builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));
		 // Two steps move past the gap into the target column.
		 builder.nextColumn();
		 builder.nextColumn();
        builder.add(jmListOrder,cc.xywh(builder.getColumn(), builder.getRow(), 1, 1,
        "fill, fill"));
        builder.appendRow("p");
        builder.nextRow();
        // Column 5 puts the warning under the target list.
        builder.add(jlWarning, cc.xy(5, builder.getRow()));
        builder.nextRow();        
        JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
        // The OK/Cancel bar spans every column and is right-aligned.
        builder.append(bPanel,builder.getColumnCount());
        return builder.getPanel();
      }

	private void initComponents() {
		// Closing the window disposes it without changing cancel, so it counts as a cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}
	/**
	 * A standalone demo with 25 choices "0" to "24", the first 22 preselected, bounds 0 to 25 and
	 * duplicates allowed.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
			JFrame jf  =new JFrame();
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			List listForView = new ArrayList();
			for (int i=0;i<25;i++)
				listForView.add(i+"");
			List selected = new ArrayList();
			for (int i=0;i<22;i++)
				selected.add(i+"");
			StringHexRangeDialogEditor ed = new StringHexRangeDialogEditor(jf,listForView,selected,25,0,true);
			ed.pack();
			JUtil.locateOnScreenCenter(ed);
			ed.setVisible(true);
		} catch (HeadlessException ex) {
			ex.printStackTrace();
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}
		// Runs once the modal dialog closes, or after a caught exception, and always exits with
		// status 1.
		System.exit(1);
	}

}
