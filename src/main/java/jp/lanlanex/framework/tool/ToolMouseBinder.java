/*
 * Feeds each mouse and motion event of one component into a single shared ToolEvent, then calls
 * the listener with that same ToolEvent. This way the listener always sees the updated state.
 */
package jp.lanlanex.framework.tool;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Binds a {@link ToolMouseListener} to a component: the component's mouse events update one
 * {@link ToolEvent} and are passed on with it.
 */
public class ToolMouseBinder {

	private final ToolEvent toolEvent;

	public ToolMouseBinder(Component component, final ToolMouseListener listener) {
		this.toolEvent = new ToolEvent(component);
		MouseAdapter adapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// pressed sets the drag origin and zeroes dx and dy. Every other event goes
				// through moved, which measures movement from the previous point.
				toolEvent.pressed(e);
				listener.mousePressed(e, toolEvent);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release is recorded as a move, so its position and last movement are stored
				// while the press state of the drag is kept.
				toolEvent.moved(e);
				listener.mouseReleased(e, toolEvent);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				toolEvent.dragged(e);
				listener.mouseDragged(e, toolEvent);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				toolEvent.moved(e);
				listener.mouseMoved(e, toolEvent);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				toolEvent.moved(e);
				listener.mouseEntered(e, toolEvent);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				toolEvent.moved(e);
				listener.mouseExited(e, toolEvent);
			}
		};
		// Registering the same adapter for both kinds of event lets one ToolEvent see presses,
		// drags and releases in order.
		component.addMouseListener(adapter);
		component.addMouseMotionListener(adapter);
	}
}
