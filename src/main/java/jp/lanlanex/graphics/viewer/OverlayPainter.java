/*
 * Callback that ImagePanel calls to draw extra content behind or over the image.
 */
package jp.lanlanex.graphics.viewer;

import java.awt.Graphics2D;
import java.util.Map;

public interface OverlayPainter {
	void paintOverlay(ImagePanel panel, final Graphics2D g2, Map context);
}
