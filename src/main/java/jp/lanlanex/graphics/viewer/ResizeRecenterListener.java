/*
 * Keeps a scroll view's content centered when its scroll pane is resized, by remembering the last
 * pane bounds and scrolling by half of the change.
 */
package jp.lanlanex.graphics.viewer;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRecenterListener extends ComponentAdapter {
	private final Rectangle baseSize;
	ResizeRecenterListener(ScrollView parent, Rectangle baseSize) {
		this.outer = parent;
		this.baseSize = baseSize;
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		try {
			Rectangle rc = outer.scrollPane.getBounds();
			if (outer.scrollPane.isShowing()) {
				// shift the visible area by half the size change to keep it centered
				int dx = (rc.width - baseSize.width)/2;
				int dy = (rc.height - baseSize.height)/2;

				Rectangle visibleRect = outer.content.getVisibleRect();
				visibleRect.translate(-dx, -dy);
				outer.content.scrollRectToVisible(visibleRect);
			}
			// Stored even while hidden, so the next change is measured from the current size.
			baseSize.setBounds(rc);
		}
		catch(Exception e2) {
			e2.printStackTrace();;
		}
	}
	final ScrollView outer;
}
