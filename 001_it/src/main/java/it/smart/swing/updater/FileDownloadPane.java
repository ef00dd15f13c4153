/*
 * Panel with a file-name label above a progress bar, laid out with JGoodies FormLayout; the
 * updater dialog works on the public fields directly and hands the whole pane to the updater so it
 * can show download progress.
 */
package it.smart.swing.updater;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * File download pane.
 */

public class FileDownloadPane extends JPanel
{
    /**
     * Public so the owning dialog can switch indeterminate mode and string painting, and the
     * download code can report progress.
     */
    public JProgressBar downloadProgress;
    public JLabel fileNameLabel;

    public FileDownloadPane()
    {
        initComponents();
    }

    private void initComponents()
    {
        fileNameLabel = new JLabel();
        downloadProgress = new JProgressBar();
        CellConstraints cc = new CellConstraints();

        // The grid is three columns by five rows: a 300 dlu column that fills and takes all extra
        // width sits between two gap columns, and content rows 2 and 4 sit between line gaps.
        setLayout(new FormLayout(
                new ColumnSpec[]
                        {
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                                new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(300), 1),
                                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        },
                new RowSpec[]
                        {
                                FormFactory.LINE_GAP_ROWSPEC,
                                new RowSpec(RowSpec.CENTER, Sizes.dluX(14), 0),
                                FormFactory.LINE_GAP_ROWSPEC,
                                FormFactory.PREF_ROWSPEC,
                                FormFactory.LINE_GAP_ROWSPEC,
                        }));

        fileNameLabel.setText("");
        // Cell (2,2) is the fixed 14 dlu row, so the label keeps its height even while it shows no
        // text.
        add(fileNameLabel, cc.xy(2, 2));
        // Cell (2,4) is a preferred-height row, so the bar takes its own natural height.
        add(downloadProgress, cc.xy(2, 4));
    }

}
