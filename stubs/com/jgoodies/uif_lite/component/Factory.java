/*
 * Stand-in for the JGoodies "uif_lite" demo helper classes, which no package registry serves.
 * Only the members the project calls: scroll and split panes without borders.
 */
package com.jgoodies.uif_lite.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class Factory {

	private Factory() {
	}

	public static JScrollPane createStrippedScrollPane(Component component) {
		JScrollPane pane = new JScrollPane(component);
		pane.setBorder(BorderFactory.createEmptyBorder());
		return pane;
	}

	public static JSplitPane createStrippedSplitPane(int orientation, Component left, Component right,
			double resizeWeight) {
		JSplitPane split = new JSplitPane(orientation, true, left, right);
		split.setBorder(BorderFactory.createEmptyBorder());
		split.setOneTouchExpandable(false);
		split.setResizeWeight(resizeWeight);
		return split;
	}
}
