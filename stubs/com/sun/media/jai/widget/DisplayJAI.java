/*
 * Stand-in for the JAI display widget (com.sun.media.jai.widget.DisplayJAI), which no package registry
 * serves: a panel that paints an image at its size.
 */
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

public class DisplayJAI extends JPanel {

	private RenderedOp image;

	public DisplayJAI(RenderedOp image) {
		set(image);
	}

	public void set(RenderedOp image) {
		this.image = image;
		setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image.getAsBufferedImage(), 0, 0, null);
	}
}
