package it.smart.swing.xmlcompare;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Questa classe possiede la capacita' si renderizzare
 * le parametro sconosciuti i diversi dal default
 */
public class JCompareTableCellRenderer extends DefaultTableCellRenderer {
	/** colore utilizzato per i parametri diversi */
	static public final Color diffColor = Color.red;
	/** colore utilizzato per parametri mancanti */
	static public final Color uniqueColor = new Color(0,153,51);

	/**
	 * Runs for every cell that is painted, so every branch has to set the colours itself. The same
	 * label is reused for the next cell, and a colour left over from one row would carry into the
	 * next.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {

		JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);

		// Column 0 of the row must hold a ParameterCompare, or this cast throws. The same object
		// decides the style of every cell in that row, not only the cell in column 0.
		ParameterCompare pc = (ParameterCompare)table.getValueAt(rowIndex, 0);
		if(pc==null)
			return c;

		// This is the text the superclass has already derived from value. It is read here so the
		// tooltip can be built from it.
		String text = getText();
		String toolTip = text;
		if(pc.getParameter()!=null){
			//Se e' statto modificato lo rendo grassetto
			if(pc.getParameter().isEnableState())
				c.setFont(c.getFont().deriveFont(Font.BOLD));
			//compongo il tooltip da mostrare
			if(vColIndex>0)
				toolTip = pc.getName() + ": " + text;
		}

		//Colorazione: 0 = uguali, 1 = diversi, altrimenti mancante
		int status = pc.getStatus();
		// A status of 1 means the values differ, and any other non-zero status means the parameter
		// is missing on one side. A selected row keeps the selection colours and shows the status
		// as a coloured border. An unselected row shows it in the text colour.
		if(status!=0){
			if(isSelected){
				if(status==1)
					setBorder(BorderFactory.createLineBorder(diffColor));
				else
					setBorder(BorderFactory.createLineBorder(uniqueColor));
			}
			else{
				if(status==1)
					setForeground(diffColor);
				else
					setForeground(uniqueColor);
			}
		}
		else{
			// For equal parameters the table colours are set again explicitly. This clears the red
			// or green left on the shared label by a row painted earlier.
			if(isSelected){
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
		}

		c.setText(text);
		c.setToolTipText(toolTip);
		return c;
	} 

	/**
	 * Overridden for performance reasons.
	 */
	@Override
	public void validate() {}

	/**
	 * Overridden for performance reasons.
	 */
	@Override
	public void revalidate() {}

	/**
	 * Overridden for performance reasons.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

	/**
	 * Overridden for performance reasons.
	 */
	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}


}
