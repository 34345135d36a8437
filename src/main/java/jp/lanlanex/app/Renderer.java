/*
 * Paints content and an overlay layer for the ViewHost it is attached to.
 */
package jp.lanlanex.app;

import java.awt.Graphics2D;

public interface Renderer{
	public void attach(ViewHost host);
	public void detach();

	public void paintOverlay(Graphics2D g);
	public void paintContent(Graphics2D g);
	public void repaintAll();

}
