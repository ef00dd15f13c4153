/*
 * A modal dialog for moving items from a source list (left) into an ordered target list (right, a
 * JmListOrder). `init` stores the min/max bounds and loads the starting selection, removing
 * repeats when duplicates are off. It then builds the source JList and wires double-click and ">"
 * to `addSelected` and "<" to `removeSelected`. After every change, `enableDisableButton` enables
 * OK only while the target holds at least `min` items. Once the modal dialog closes, callers read
 * `cancel` and `getListTo()`.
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
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StringHexRangeDialogEditor extends JDialog {

	/**
	 * Target list component; it receives `selected` as its starting content and the min/max
	 * bounds, and `getListTo` reads the final order from it.
	 */
	JmListOrder jmListOrder;
	/**
	 * Starting content of the target: the caller's list itself when duplicates are allowed,
	 * otherwise a new de-duplicated copy.
	 */
	List selected;
	List listForView;
	JList list;
	int max=0;
	int min=0;

	/**
	 * Starts true and becomes false only through the OK button; closing the window or pressing
	 * Cancel leaves it true.
	 */
	public boolean cancel = true;
	String field;
	JButton okButton;
	JButton cancelButton;
	JButton ltorOne;
	JButton rtolOne;
	/**
	 * When false, neither the starting selection nor later additions may put the same element into
	 * the target twice.
	 */
	private boolean duplicate = true;
	
	JLabel jlWarning = new JLabel("");

	/**
	 * Universal method to create a RangeDialogEditor
	 */
	public static StringHexRangeDialogEditor create(Component owner,
			List listForView,
			List selected,int max,int min,boolean _duplicate) {
		StringHexRangeDialogEditor dialog;
		
		// The parent is taken from the window ActiveWindowTracker reports, not from the owner
		// argument; any result that is not a Frame is cast to Dialog.
		Window window = ActiveWindowTracker.findActiveWindow();

		if (window instanceof Frame) {
			dialog = new StringHexRangeDialogEditor((Frame) window,
					listForView, selected,max,min,_duplicate);
		} else {
			dialog = new StringHexRangeDialogEditor((Dialog) window,
					listForView, selected,max,min,_duplicate);
		}

		return dialog;
	}

	/**
	 * Constructor
	 */
	public StringHexRangeDialogEditor(Dialog owner, List listForView,
			List selected,int max,int min,boolean _duplicate) {
		super(owner, true);
		init(listForView, selected,max,min,_duplicate);
	}

	/**
	 * Constructor
	 */
	public StringHexRangeDialogEditor(Frame frame, List listForView,
			List selected,int max,int min,boolean _duplicate) {
		super(frame, true);
		init(listForView, selected,max,min,_duplicate);
	}

	private void init(List _listForView, List _selected,int max,int min,boolean _duplicate) {
		this.listForView = _listForView;
		this.max = max;
		this.min = min;
		this.duplicate = _duplicate;
		setResizable(true);
		setTitle("edit "+field);
		initComponents();

		// With duplicates off, the first occurrence of each element is kept in order, e.g. [a, b,
		// a, c] becomes [a, b, c].
		if(duplicate)
			this.selected = _selected;
		else {
			this.selected = new ArrayList();
			for(Iterator it=_selected.iterator();it.hasNext();) {
				Object elem = it.next();
				if(!this.selected.contains(elem))
					this.selected.add(elem);
			}
		}

		jmListOrder = new JmListOrder(this.selected);
		jmListOrder.setMin(min);
		jmListOrder.setMax(max);
		list = new JList();
		list.setListData(new Vector(this.listForView));
		list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		list.setVisibleRowCount(-1);

		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The first click of a double-click has already selected the row, so `addSelected`
				// moves every selected value, including the clicked one.
				if (e.getClickCount() == 2) {
					int index = list.locationToIndex(e.getPoint());
					ListModel dlm = list.getModel();
					dlm.getElementAt(index);
					list.ensureIndexIsVisible(index);
					addSelected();
				}
			}
		});

		okButton  = new JButton(LRes.getString("OK_LABEL"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction(false);
			}
		});

		cancelButton  = new JButton(LRes.getString("CANCEL_LABEL"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAction(true);
			}
		});

		getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);
		// Sets the OK state and warning for the starting selection before any user action.
		enableDisableButton();

		// Re-checks the minimum whenever JmListOrder reports a selection change.
		jmListOrder.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				enableDisableButton();
			}
		});
	}
	/**
	 * Records which button closed the dialog and disposes it, which ends the modal wait of whoever
	 * showed it.
	 */
	private void doAction(boolean cancel) {
		this.cancel = cancel;
		dispose();
	}

	public List getListTo() {
		return this.jmListOrder.getOrdered();
	}

	private void addSelected() {
		try{
			List listTo = getListTo();
			Object[] ss = list.getSelectedValues();
			List addList = new ArrayList();
			for (int i = 0; i < ss.length; i++) {
				// With duplicates off, values already in the target are skipped, e.g. target [1,
				// 2] plus selection [2, 3] adds only [3].
				if(this.duplicate || (!listTo.contains(ss[i])))
					addList.add(ss[i]);

			}

			jmListOrder.addList(addList);
			enableDisableButton();
		}catch(Exception x) {
			// Failures are shown to the user in a dialog and not passed on, so the dialog stays
			// open.
			JException.showException(x);
		}
	}


	private void enableDisableButton() {
		// Example: with min 3 and two items in the target, OK is disabled and the warning is
		// formatted with "3".
		boolean minOk = jmListOrder.getSelectedNum()>=jmListOrder.getMin();
		okButton.setEnabled(minOk);

		if(minOk) {
			// A single space, rather than empty text, keeps the label's row height so the layout
			// does not collapse.
			jlWarning.setText(" ");
		} else {
			Object arguments[] = { ""+jmListOrder.getMin() };
			String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING") , arguments);
			jlWarning.setText(text);
		}
	}

	private JComponent buildDefaultFormBuilderLayout() {

		ltorOne = new JButton(">");
		ltorOne.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addSelected();
			}
		});

		rtolOne = new JButton("<");
		rtolOne.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jmListOrder.removeSelected();
				enableDisableButton();
			}
		});

		// Columns 1, 3 and 5 hold the source list, the button stack and the target list, separated
		// by 2dlu gaps.
		FormLayout layout = new FormLayout(
				"f:80dlu , 2dlu, c:50dlu,  2dlu, f:80dlu");  // 3 columns  


		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();

		// An empty label spanning every column fills the first row.
		builder.append(new JLabel(), builder.getColumnCount());  

		builder.append(new JLabel(LRes.getString("LIST_EDITOR_FROM")));
		// `append` leaves the cursor at column 3, so skipping two more columns puts the min/max
		// label over the target column 5.
		builder.nextColumn(2);
		{
			Object arguments[] = { ""+min, ""+max };
			String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX") , arguments);
			builder.append(new JLabel(text));
		}

		// This row grows with the dialog; its starting height is the smaller of the preferred
		// height and 200px.
		builder.appendRow(new RowSpec("f:min(p;200px):g"));

		// The source scroll pane goes into column 1, and the cursor moves on to column 3 for the
		// button stack.
		builder.append(new JScrollPane(list));

		ButtonStackBuilder builderB = new ButtonStackBuilder();
		//Label
		builderB.addGridded( new JLabel());
		builderB.addGridded( ltorOne);
		builderB.addRelatedGap();

		// The button stack is added at the cursor, column 3, in the same growing row.
		builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill" ));   

		// Two steps move the cursor from the button column past the gap to column 5 for the target
		// list.
		builder.nextColumn();
		builder.nextColumn();

		builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill" ));
		
		builder.appendRow("p");
		builder.nextRow();
		// The warning sits directly under the target list, in column 5.
		builder.add(jlWarning, cc.xy(5,builder.getRow()));
		builder.nextRow();

		JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton,cancelButton);
		// The OK/Cancel bar spans all columns and is right-aligned.
		builder.append(bPanel, builder.getColumnCount());

		return builder.getPanel();
	}

	private void initComponents() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);        
		pack();
	}

	/**
	 * To Test
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

			// Demo: 25 source items "0" to "24", 22 preselected, bounds 0 to 25, duplicates
			// allowed.
			JFrame jf = new JFrame();
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			List listForView = new ArrayList();
			for(int i=0;i<25;i++) {
				listForView.add(i+"");
			}

			List selected = new ArrayList();
			for(int i=0;i<22;i++) {
				selected.add(i+"");
			}

			StringHexRangeDialogEditor ed = new StringHexRangeDialogEditor(jf,listForView,selected,25,0,true);
			ed.pack();
			JUtil.locateOnScreenCenter(ed);
			// The dialog is modal, so this call blocks until it closes, and then the process exits
			// with status 1.
			ed.setVisible(true);

		} catch (HeadlessException ex) {
			ex.printStackTrace();
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}

		System.exit(1);
	}

}
