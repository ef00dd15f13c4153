/*
 * Shows a dialog that compares the parameters of two configurations side by side in a sortable,
 * read-only table. The constructor gets two index-aligned vectors from ParameterCompareList.
 * refreshViewList then runs compareWith on each pair, counts equal, differing and one-sided
 * entries, and copies into pv1/pv2 and the table only the pairs whose category toggle is selected.
 * The previous/next buttons walk the table rows in view order looking for entries that are not
 * equal. The save action writes the pv1/pv2 pairs to a tab-separated file.
 */
package it.smart.swing.xmlcompare;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.ConfigurationRW;
import it.smart.swing.component.sorttable.TableSorter;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JXMLCompare 
	extends JDialog
{
	/**
	 * Full index-aligned lists from ParameterCompareList: entry i of each belongs to the same
	 * name-and-type key, with an empty ParameterCompare on the side that lacks it.
	 */
	Vector	pcList1 = new Vector();
	Vector	pcList2 = new Vector();
	ParameterCompareList pcList;
	
	/**
	 * Headers for the two value columns: file name, model and release, e.g. "a.xml: M1 2.0".
	 */
	String t1, t2;
	DefaultTableModel tableModel;
	Vector columnIdentifiers;
	
	/**
	 * Filter state read back from the toggle buttons on each refresh; by default differing and
	 * one-sided parameters are shown and equal ones hidden.
	 */
	boolean	viewDiff = true, viewUnique = true, viewEqual = false;
	/**
	 * Base toggle captions saved once, so each refresh appends fresh counts instead of stacking
	 * them, e.g. "<> (3)" rather than "<> (2) (3)".
	 */
	private String jtbDiffS, jtbEqualS, jtbUniqueS;
	int	countDiff = 0, countUnique = 0, countEqual = 0;
	/**
	 * Filtered subset of pcList1/pcList2, kept parallel and in model order; their size bounds the
	 * row loops of the diff search, and the report writes their pairs.
	 */
	Vector	pv1;
	Vector	pv2;
	/**
	 * Start row and then found row of the last diff search, in view (possibly sorted) coordinates.
	 */
	int indexDiff = -1;
	
	/**
	 * The order of steps matters: widgets first, then the saved captions and the new table model,
	 * and only then refreshViewList, which fills both.
	 */
	public JXMLCompare(Frame parent, boolean modal, Configuration _conf1, Configuration _conf2) {
		super(parent, modal);
		initComponents();
		setTitle(" " + LRes.getString("COMPARE_CONF.LABEL"));
		
		// Setto le immagini anzichè le stringhe
		jButtonPrint.setText("");
		
		jbNextDiff.setText("");
		jbNextDiff.setIcon(JUtil.getIcon(LRes.getString("COMPARE_CONF_NETX_DIFF.IMAGE")));
		jbNextDiff.setToolTipText(LRes.getString("COMPARE_CONF_NETX_DIFF.LABEL"));
		jbPrevDiff.setText("");
		jbPrevDiff.setIcon(JUtil.getIcon(LRes.getString("COMPARE_CONF_PREV_DIFF.IMAGE")));
		jbPrevDiff.setToolTipText(LRes.getString("COMPARE_CONF_PREV_DIFF.LABEL"));
		
		// Setto le label della legenda
		jtbDiff.setToolTipText(LRes.getString("COMPARE_CONF_DIFF"));
		jtbUnique.setToolTipText(LRes.getString("COMPARE_CONF_UNIQUE"));
		jtbEqual.setToolTipText(LRes.getString("COMPARE_CONF_EQUAL"));
		
		// Coloro le label della legenda
		jtbDiff.setForeground(JCompareTableCellRenderer.diffColor);
		jtbUnique.setForeground(JCompareTableCellRenderer.uniqueColor);
		
		// Toggles take the field defaults here so that the first refreshViewList reads the same
		// values back.
		jtbDiff.setSelected(viewDiff);
		jtbUnique.setSelected(viewUnique);
		jtbEqual.setSelected(viewEqual);
		
		// Read after initComponents set "<>", "=" and "!" and before the first refresh adds counts
		// to them.
		jtbDiffS = jtbDiff.getText();
		jtbEqualS = jtbEqual.getText();
		jtbUniqueS = jtbUnique.getText();
		
		t1 = new File(_conf1.getXml()).getName() + ": " + _conf1.model + " " + _conf1.releaseSW;
		t2 = new File(_conf2.getXml()).getName() + ": " + _conf2.model + " " + _conf2.releaseSW;
		
		// Column 0 holds the ParameterCompare object itself, so the diff search can read its
		// status back from any row.
		tableModel = new DefaultTableModel() {
			@Override 
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		
		tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
		tableModel.addColumn(t1);
		tableModel.addColumn(t2);
		// The JTable shows the sorter rather than the model, so after a header click view rows no
		// longer match pv1 indexes.
		TableSorter sorter = new TableSorter(tableModel);
		// Replaces the table built in initComponents; it is only shown once it is put back into
		// the scroll pane below.
		jTable1 = new JTable(sorter);
		sorter.setTableHeader(jTable1.getTableHeader());
		
		// Coloro le righe
		for(int j=0;j<jTable1.getColumnCount();j++){
			TableColumn col = jTable1.getColumnModel().getColumn(j);
	    	col.setCellRenderer(new JCompareTableCellRenderer());
	    }
		// Overrides the single-selection mode set in initComponents.
		jTable1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jTable1.setRowSelectionAllowed(true);
		jTable1.setColumnSelectionAllowed(true);
		jScrollPaneTable.setViewportView(jTable1);
		
		///  comparo le due Lists
		pcList = new ParameterCompareList(_conf1, _conf2);
		pcList.makeParameterCompareList();
		pcList1 = pcList.getPcList1();
		pcList2 = pcList.getPcList2();
		
		// refresco la lista
		refreshViewList();
		
		setSize(800, 600);
	}
	
	/**
	 * Selects view row i and scrolls so its second cell, spacing included, becomes visible; i must
	 * be a valid view row.
	 */
	private void selectAndViewIndex(int i) {
		Rectangle	r;
		
		r = jTable1.getCellRect(i, 1, true);
		jTable1.setRowSelectionInterval(i, i);
		jTable1.scrollRectToVisible(r);
	}
	
	/**
	 * Looks for the first row after the selection whose status is not EQUALS, wrapping to the top;
	 * if every row is equal or the table is empty, the selection is left as it was.
	 */
	private void searchNextDiff() {
		// Cerco il prossimo parametro non uguale
		indexDiff = jTable1.getSelectedRow() + 1;
		if (indexDiff < 0) {
			indexDiff = 0;
		}
		
		// With the last row selected, e.g. row 9 of 10, the start becomes 10 and is reset to 0.
		if (indexDiff>=pv1.size()) {
			indexDiff = 0;
		}
		
		// Reads each ParameterCompare from the view row, so the order follows any sorting of the table.
		for(int i=indexDiff; i<pv1.size(); i++) {
			ParameterCompare	pc;
			
			pc = (ParameterCompare) jTable1.getValueAt(i, 0);
			if (pc.getStatus() != ParameterCompare.EQUALS) {
				indexDiff = i;
				selectAndViewIndex(i);
				return;
			}
		}
		
		// Circular search
		for(int i=0; i<indexDiff; i++) {
			ParameterCompare	pc;
			
			pc = (ParameterCompare) jTable1.getValueAt(i, 0);
			if (pc.getStatus() != ParameterCompare.EQUALS) {
				indexDiff = i;
				selectAndViewIndex(i);
				return;
			}
		}
	}
	
	/**
	 * Mirrors searchNextDiff, moving upward and wrapping to the bottom.
	 */
	private void searchPrevDiff() {
		// Cerco il precedente parametro non uguale
		indexDiff = jTable1.getSelectedRow() - 1;
		// With row 0 selected (-1) or no selection (-2) the search starts at the last row; on an
		// empty table this gives -1 and neither loop runs.
		if (indexDiff < 0) {
			indexDiff = pv1.size() - 1;
		}
		
		if (indexDiff>=pv1.size()) {
			indexDiff = pv1.size() - 1;
		}
		
		for(int i=indexDiff; i>=0; i--) {
			ParameterCompare	pc;
			
			pc = (ParameterCompare) jTable1.getValueAt(i, 0);
			if (pc.getStatus() != ParameterCompare.EQUALS) {
				indexDiff = i;
				selectAndViewIndex(i);
				return;
			}
		}
		
		// Circular search
		for(int i=pv1.size()-1; i>indexDiff; i--) {
			ParameterCompare	pc;
			
			pc = (ParameterCompare) jTable1.getValueAt(i, 0);
			if (pc.getStatus() != ParameterCompare.EQUALS) {
				indexDiff = i;
				selectAndViewIndex(i);
				return;
			}
		}
	}
	
	/**
	 * Counts the three categories over all pairs, whatever the filter, and rebuilds the table from
	 * the pairs whose category is selected. The constructor and each of the three toggles call it.
	 */
	private void refreshViewList(){
		ParameterCompare pc1, pc2;
		
		countDiff = 0;
		countUnique = 0;
		countEqual = 0;

		// Refresh the JToggleButton
		viewDiff = jtbDiff.isSelected();
		viewUnique = jtbUnique.isSelected();
		viewEqual = jtbEqual.isSelected();
		
		pv1 = new Vector();
		pv2 = new Vector();
		// pcList2 is read at the same index, so both lists must have the same length.
		for(int i=0;i<pcList1.size();i++){
			pc1 = (ParameterCompare)pcList1.get(i);
			pc2 = (ParameterCompare)pcList2.get(i);
			// compareWith stores the status on both entries of the pair.
			pc1.compareWith(pc2);
			int status = pc1.getStatus();
			boolean add = false;
			// The literals match ParameterCompare's UNIQUE, EQUALS and DIFF; any other status is
			// neither counted nor shown.
			switch(status){
			case -1:	// NON Trovato!
				countUnique++;
				add = viewUnique;
			break;
			case 0:		// Uguale
				countEqual++;
				add = viewEqual;
			break;
			case 1:		// Differente
				countDiff++;
				add = viewDiff;
			break;
			}
			if(add){
				pv1.add(pc1);
				pv2.add(pc2);
			}
		}
		
		jlCountDiff.setText(countDiff + "");
		jlCountEqual.setText(countEqual + "");
		jlCountUnique.setText(countUnique + "");
		
		jtbDiff.setText(jtbDiffS + " ("+countDiff+")");
		jtbEqual.setText(jtbEqualS + " ("+countEqual+")");
		jtbUnique.setText(jtbUniqueS + " ("+countUnique+")");
		
		// Integro la List
		int c = tableModel.getRowCount();
		for(int j=0;j<c;j++){
			tableModel.removeRow(0);
		}
		for(int j=0;j<pv1.size();j++){
			pc1 = (ParameterCompare)pv1.get(j);
			pc2 = (ParameterCompare)pv2.get(j);
			// Row layout: the first entry as the name cell, then each side's formatted value; an
			// absent side shows "---".
			Vector row = new Vector();
			row.add(pc1);
			row.add(pc1.getValue());
			row.add(pc2.getValue());
			tableModel.addRow(row);
		}
		
		jScrollPaneTable.setViewportView(jTable1);
	}
	
	/**
	 * Creates and lays out the widgets; the counts, captions, table model and selection mode set
	 * here are later overwritten by the constructor and refreshViewList.
	 */
	private void initComponents() {
		jlCountEqual = new JLabel();
		jlCountDiff = new JLabel();
		jlCountUnique = new JLabel();
		jtbDiff = new JToggleButton();
		jtbUnique = new JToggleButton();
		jtbEqual = new JToggleButton();
		jbPrevDiff = new JButton();
		jbNextDiff = new JButton();
		// ACT_SAVE_REPORT already holds its value here, because field initializers run before the
		// constructor body calls this method.
		jButtonPrint = new JButton(ACT_SAVE_REPORT);
		jScrollPaneTable = new JScrollPane();
		jTable1 = new JTable();
		cancelButton = new JButton();

		jlCountEqual.setHorizontalAlignment(SwingConstants.CENTER);
		jlCountEqual.setText("567");

		jlCountDiff.setHorizontalAlignment(SwingConstants.CENTER);
		jlCountDiff.setText("23");

		jlCountUnique.setHorizontalAlignment(SwingConstants.CENTER);
		jlCountUnique.setText("345");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jtbDiff.setText("<>");
		jtbDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbDiffActionPerformed(evt);
			}
		});

		jtbUnique.setText("!");
		jtbUnique.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbUniqueActionPerformed(evt);
			}
		});

		jtbEqual.setText("=");
		jtbEqual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbEqualActionPerformed(evt);
			}
		});

		jbPrevDiff.setText("pd");
		jbPrevDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbPrevDiffActionPerformed(evt);
			}
		});

		jbNextDiff.setText("nd");
		jbNextDiff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbNextDiffActionPerformed(evt);
			}
		});

		jButtonPrint.setText("...");
		jButtonPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonPrintActionPerformed(evt);
			}
		});

		jTable1.setModel(new DefaultTableModel(new Object[][] { { null, null,
				null, null }, { null, null, null, null },
				{ null, null, null, null }, { null, null, null, null }},
				new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		jTable1.setCellSelectionEnabled(true);
		jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPaneTable.setViewportView(jTable1);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING)
								.add(
										layout.createSequentialGroup().add(
												jtbDiff,
												GroupLayout.PREFERRED_SIZE, 76,
												GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(
														LayoutStyle.RELATED)
												.add(jtbUnique,
														GroupLayout.PREFERRED_SIZE,
														73,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(
														LayoutStyle.RELATED)
												.add(jtbEqual,
														GroupLayout.PREFERRED_SIZE,
														70,
														GroupLayout.PREFERRED_SIZE)
												.add(26, 26, 26).add(
														jbPrevDiff).addPreferredGap(
														LayoutStyle.RELATED)
												.add(jbNextDiff).add(51, 51, 51)
												.add(jButtonPrint))															
								.add(jScrollPaneTable,
										GroupLayout.DEFAULT_SIZE, 803,
										Short.MAX_VALUE)																												
								.add(GroupLayout.TRAILING,
										cancelButton)).addContainerGap()));
		// Gives the three action buttons one shared width, and the three toggles another.
		layout.linkSize(new Component[] { jButtonPrint, jbNextDiff, jbPrevDiff }, GroupLayout.HORIZONTAL);
		layout.linkSize(new Component[] { jtbDiff, jtbEqual, jtbUnique }, GroupLayout.HORIZONTAL);
		
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().add(20, 20, 20).add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								layout.createParallelGroup(GroupLayout.TRAILING)																
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE)												
														.add(jtbEqual)
														.add(jtbUnique))
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE).add(jButtonPrint)										
														.add(jbPrevDiff)
														.add(jbNextDiff))
														)
								.add(jtbDiff))
						.addPreferredGap(LayoutStyle.RELATED).add(
								jScrollPaneTable, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE).addPreferredGap(
								LayoutStyle.RELATED).add(cancelButton).add(
								22, 22, 22)));
		pack();
	}

	private void jButtonPrintActionPerformed(ActionEvent evt) {
	}
	
	private void jbPrevDiffActionPerformed(ActionEvent evt) {
		searchPrevDiff();
	}

	private void jtbEqualActionPerformed(ActionEvent evt) {
		refreshViewList();
	}

	private void jtbUniqueActionPerformed(ActionEvent evt) {
		refreshViewList();
	}

	private void jtbDiffActionPerformed(ActionEvent evt) {
		refreshViewList();
	}

	/**
	 * Hides and releases the dialog; for a modal dialog this returns control to whoever called
	 * setVisible(true).
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}

	private void jbNextDiffActionPerformed(ActionEvent evt) {
		searchNextDiff();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Demo launcher: loads two configuration files, opens the dialog modally over an empty
		// frame, and exits the JVM afterwards, including when loading fails.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
		            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		        } catch (UnsupportedLookAndFeelException ex) {
		            ex.printStackTrace();
		        }
				String xml1 = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\config_DRAGON D131_1.0.0-03_b06.xml";
				String xml2 = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\heron3.xml";
				
				try {
					Configuration conf1 = ConfigurationFactory.elabConfig(xml1);
					ConfigurationRW confrw1 = new ConfigurationRW(conf1);
					confrw1.load(conf1.getXml());
					
					Configuration conf2 = ConfigurationFactory.elabConfig(xml2);
					ConfigurationRW confrw2 = new ConfigurationRW(conf2);
					confrw2.load(conf2.getXml());
					
					JFrame jf = new JFrame();
					jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					jf.setVisible(true);
					
					JXMLCompare jxml = new JXMLCompare(jf, true, conf1, conf2);
					jxml.pack();
					// A modal setVisible blocks until the dialog is closed, so the System.exit
					// below runs only after that.
					jxml.setVisible(true);
				} catch (HeadlessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});
	}
	
	/**
	 * Writes a header with the parameter-name label and both XML paths, then one tab-separated
	 * line per pv1 pair with name and both values. The lines follow pv1 (model) order, not the
	 * table's sorted order. A null file from the chooser writes nothing, and an IOException is
	 * shown to the user.
	 */
	private LResAction ACT_SAVE_REPORT = new LResAction("ACT_SAVE_REPORT") {
		@Override
		public void actionPerformed(ActionEvent e){
			File file = JUtil.getFileSave("xls", null);
			if(file != null){
				try{
					StringBuilder sb = new StringBuilder(1024);
					sb.append(LRes.getString("PARAMETER_NAME_LABEL"));
					sb.append("\t");
					sb.append(pcList.getXml1());
					sb.append("\t");
					sb.append(pcList.getXml2());
					ParameterCompare pc1, pc2;
					for(int i=0;i<pv1.size();i++){
						pc1 = (ParameterCompare) pv1.get(i);
						pc2 = (ParameterCompare) pv2.get(i);
						sb.append("\n");
						sb.append(pc1.getName());
						sb.append("\t");
						sb.append(pc1.getValue());
						sb.append("\t");
						sb.append(pc2.getValue());
					}
					FileUtil.writeEntireFile(file, sb.toString());
				}
				catch (IOException ex)
				{
					JException.showException(ex);
				}
			}
		}
	};
	
	// Variables declaration - do not modify                     
	private JButton cancelButton;
	private JButton jButtonPrint;
	private JScrollPane jScrollPaneTable;
	private JTable jTable1;
	private JButton jbNextDiff;
	private JButton jbPrevDiff;
	private JLabel jlCountDiff;
	private JLabel jlCountEqual;
	private JLabel jlCountUnique;
	private JToggleButton jtbDiff;
	private JToggleButton jtbEqual;
	private JToggleButton jtbUnique;	               
}
