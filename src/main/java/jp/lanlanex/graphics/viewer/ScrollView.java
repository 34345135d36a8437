package jp.lanlanex.graphics.viewer;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows a content component in a scroll pane that keeps the view centred when it is resized.
 */
public class ScrollView extends JPanel {
	final JComponent content;
	final JScrollPane scrollPane;

	public ScrollView(JComponent content) {
		super(new BorderLayout());
		this.content = content;
		this.scrollPane = new JScrollPane(content);
		add(scrollPane, BorderLayout.CENTER);
		// The listener sits on the scroll pane, not on the content, so resizing the visible area
		// triggers the recentring.
		scrollPane.addComponentListener(new ResizeRecenterListener(this, new Rectangle()));
	}
}
