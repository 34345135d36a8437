package jp.lanlanex.framework.tool;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse events of a component together with their {@link ToolEvent}; it is bound
 * to the component by {@link ToolMouseBinder}. Every method does nothing here: subclasses
 * override the ones they need.
 */
public abstract class ToolMouseListener {

	/**
	 * No method is abstract. An event that is not overridden is ignored, but the binder has still
	 * updated the ToolEvent.
	 */
	public void mousePressed(MouseEvent e, ToolEvent toolEvent) {
	}

	public void mouseReleased(MouseEvent e, ToolEvent toolEvent) {
	}

	public void mouseDragged(MouseEvent e, ToolEvent toolEvent) {
	}

	public void mouseMoved(MouseEvent e, ToolEvent toolEvent) {
	}

	public void mouseEntered(MouseEvent e, ToolEvent toolEvent) {
	}

	public void mouseExited(MouseEvent e, ToolEvent toolEvent) {
	}
}
