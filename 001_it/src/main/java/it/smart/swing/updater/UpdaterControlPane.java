/*
 * Panel holding a centred status label and the updater's OK button; the dialog sets the label text
 * through setControlLabel and reaches the public button directly to enable it, relabel it and swap
 * its listeners.
 */
package it.smart.swing.updater;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * UpdaterControlPane
 */
public class UpdaterControlPane extends JPanel
{

    public JButton okButton;
    private JLabel controlLabel;

    public UpdaterControlPane()
    {
        initComponents();
    }

    private void initComponents()
    {
        controlLabel = new JLabel();
        CellConstraints cc = new CellConstraints();

        // Three 100 dlu columns that fill and share extra width, separated by gaps, over three
        // preferred-height rows; the middle row stays empty.
        setLayout(new FormLayout(
                new ColumnSpec[]
                        {
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1),
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        },
                new RowSpec[]
                        {
                                FormFactory.LINE_GAP_ROWSPEC,
                                FormFactory.PREF_ROWSPEC,
                                FormFactory.LINE_GAP_ROWSPEC,
                                FormFactory.PREF_ROWSPEC,
                                FormFactory.LINE_GAP_ROWSPEC,
                                FormFactory.PREF_ROWSPEC,
                                FormFactory.LINE_GAP_ROWSPEC,
                        }));

        controlLabel.setText("");
        // Spans columns 2 to 6, so the text is centred across all three content columns.
        add(controlLabel, cc.xywh(2, 2, 5, 1, CellConstraints.CENTER, CellConstraints.CENTER));
        okButton = new JButton(LRes.getString("UPD_OK_BUTTON"));
        okButton.setIcon(JUtil.getIcon("update_internet.gif"));

        // Column 6, row 6 puts the button in the right column of the bottom row.
        add(okButton, cc.xy(6, 6));
    }

    /**
     * Replaces any previous text; nothing is appended.
     */
    public void setControlLabel(final String txt)
    {
        controlLabel.setText(txt);
    }


}
