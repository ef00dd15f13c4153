package it.smart.swing.component;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows the links clicked in an editor pane: the pane shows the linked page.
 */
public class Hyperactive implements HyperlinkListener {

	private final JEditorPane pane;

	public Hyperactive(JEditorPane pane) {
		this.pane = pane;
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks (ACTIVATED) are followed. Hover events and links without a URL are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
			try {
				// A page that fails to load is only printed to stderr.
				pane.setPage(e.getURL());
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
}
