/*
 * Shows the device manager's configuration report in an editable text pane, with a toolbar button
 * that saves the pane's current text, user edits included, to a chosen .txt file.
 */
package it.smart.swing.report;

import it.smart.hhr.device.DeviceManager;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class JTextReportConfig extends JPanel {

	private JEditorPane jTextAreaPreview ;
	private DeviceManager deviceManager;
	
	
	/**
	 * ACT_SAVE_REPORT is an instance initializer and is set before this body runs, but jToolBar1
	 * exists only after initComponents, so that call comes first.
	 */
	public JTextReportConfig(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
		initComponents();

		jToolBar1.add(LResAction.getJButtonToolBar(ACT_SAVE_REPORT));
		
		jTextAreaPreview = new JEditorPane("text", "");
		jTextAreaPreview.setEditable(true);
		
		JScrollPane jScrollTextPreview = new JScrollPane(jTextAreaPreview);
		this.add(jScrollTextPreview, BorderLayout.CENTER);

		jTextAreaPreview.setText(deviceManager.getCfgReport());
		// Moves the caret to the start so the view opens at the top of the report.
		jTextAreaPreview.setCaretPosition(0);
	}
	
	private LResAction ACT_SAVE_REPORT = new LResAction("ACT_SAVE_REPORT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// A null file means nothing is saved; write failures are shown in an error dialog.
			File file = JUtil.getFileSave("txt", null);
			if (file != null) {
				try {
					
					FileUtil.writeEntireFile(file,jTextAreaPreview.getText());
				} catch (IOException ex) {
					JException.showException(ex);
				}
			}
		}
	};
	
	private JToolBar jToolBar1;

	private void initComponents() {
		
		jToolBar1 = new JToolBar();
		
		this.setLayout(new BorderLayout());

		this.add(jToolBar1, BorderLayout.NORTH);

	}

}
