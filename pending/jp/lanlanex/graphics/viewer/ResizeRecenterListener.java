package jp.lanlanex.graphics.viewer;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the view centred when the scroll pane is resized by scrolling the content by half the size
 * change.
 */
class ResizeRecenterListener extends ComponentAdapter {
	private final Rectangle baseSize;
	ResizeRecenterListener(ScrollView$6 parent, Rectangle baseSize) {
		this.outer = parent;
		this.baseSize = baseSize;
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		try {
			Rectangle rc = outer.this$0.scrollPane.getBounds();
			if (outer.this$0.scrollPane.isShowing()) {
				// shift the visible area by half the size change to keep it centered
				int dx = (rc.width - baseSize.width)/2;
				int dy = (rc.height - baseSize.height)/2;

				Rectangle visibleRect = outer.this$0.content.getVisibleRect();
				visibleRect.translate(-dx, -dy);
				outer.this$0.content.scrollRectToVisible(visibleRect);
			}
			// The baseline is updated even when not showing, so the next resize measures from the
			// current size.
			baseSize.setBounds(rc);
		}
		catch(Exception e2) {
			e2.printStackTrace();;
		}
	}
	final ScrollView$6 outer;
}
