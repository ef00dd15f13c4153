/*
 * Stand-in for the JGoodies "uif_lite" SimpleInternalFrame, which no package registry serves: a panel
 * with a title bar (icon, title, tool bar) above its content. Only the members the project calls.
 */
package com.jgoodies.uif_lite.panel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * The header is one flat colour here, while JGoodies paints a gradient title bar that follows the
 * selected state.
 */
public class SimpleInternalFrame extends JPanel {

	private final JLabel titleLabel;
	private final JPanel header;
	private Component content;
	private JToolBar toolBar;

	public SimpleInternalFrame(String title) {
		super(new BorderLayout());
		titleLabel = new JLabel(title);
		header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		header.setBackground(UIManager.getColor("InternalFrame.activeTitleBackground"));
		header.add(titleLabel, BorderLayout.WEST);
		setBorder(BorderFactory.createEtchedBorder());
		add(header, BorderLayout.NORTH);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setFrameIcon(Icon icon) {
		titleLabel.setIcon(icon);
	}

	public void setContent(Component newContent) {
		if (content != null) {
			remove(content);
		}
		content = newContent;
		add(content, BorderLayout.CENTER);
		revalidate();
	}

	public void setToolBar(JToolBar newToolBar) {
		if (toolBar != null) {
			header.remove(toolBar);
		}
		toolBar = newToolBar;
		if (toolBar != null) {
			toolBar.setFloatable(false);
			header.add(toolBar, BorderLayout.EAST);
		}
		header.revalidate();
	}
}
