package jp.lanlanex.framework.tool;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * The mouse input that tools work with, for one component: the latest mouse event
 * ({@link #getSource()}), the press that began the current drag ({@link #getState()}), and the
 * movement since the previous event ({@link #getDx()}, {@link #getDy()}).
 */
public class ToolEvent {

	/**
	 * One mouse event as tools see it: the event, its button, its position in the component and
	 * on the screen, and where the current drag began.
	 */
	public static class State {
		private final MouseEvent mouseEvent;
		private final int button;
		private final Point position;
		private final Point screenPoint;
		private final Point2D dragPoint;

		State(MouseEvent mouseEvent, int button, Point position, Point screenPoint, Point2D dragPoint) {
			this.mouseEvent = mouseEvent;
			this.button = button;
			this.position = position;
			this.screenPoint = screenPoint;
			this.dragPoint = dragPoint;
		}

		/** The mouse event, or null for the state before the first event. */
		public MouseEvent getMouseEvent() {
			return mouseEvent;
		}

		/** The button of the event (MouseEvent.BUTTON1 ...), NOBUTTON when none changed. */
		public int getButton() {
			return button;
		}

		/** The position in the component. */
		public Point getPosition() {
			return new Point(position);
		}

		/** The position on the screen. */
		public Point getScreenPoint() {
			return new Point(screenPoint);
		}

		/** The component position where the current drag began. */
		public Point2D getDragPoint() {
			return (Point2D) dragPoint.clone();
		}
	}

	/**
	 * Shared start value before any press: no event, no button, origin points. Getters hand out
	 * copies, so its points are never changed through them.
	 */
	private static final State NONE = new State(null, MouseEvent.NOBUTTON, new Point(), new Point(), new Point2D.Double());

	private final Component component;

	private State source = NONE;

	private State state = NONE;

	/** The previous position, from which the movement is measured. */
	private final Point last = new Point();

	private int dx;

	private int dy;

	public ToolEvent(Component component) {
		this.component = component;
	}

	/** The component the events come from. */
	public Component getComponent() {
		return component;
	}

	/** The latest mouse event. */
	public State getSource() {
		return source;
	}

	/** The press that began the current drag. */
	public State getState() {
		return state;
	}

	/** The latest position in editor (component) coordinates. */
	public Point2D getEditorPoint() {
		Point p = source.position;
		return new Point2D.Double(p.x, p.y);
	}

	/** True when a listener before this one consumed the latest mouse event. */
	public boolean isConsumed() {
		// False for the start state, which has no event.
		return source.mouseEvent != null && source.mouseEvent.isConsumed();
	}

	/** Horizontal movement between the two latest events. */
	public int getDx() {
		return dx;
	}

	/** Vertical movement between the two latest events. */
	public int getDy() {
		return dy;
	}

	/**
	 * Moves the point the next movement is measured from, for a component that scrolled under
	 * the mouse.
	 */
	public void translate(int x, int y) {
		// Example: last at (40,40), translate(0,-10), then an event at (40,35) gives dy 5 instead
		// of -5.
		last.translate(x, y);
	}

	/** A button was pressed: a drag begins here. */
	public void pressed(MouseEvent e) {
		Point p = e.getPoint();
		// The press starts both the latest event and the drag. Its position stays the drag point
		// until the next press.
		source = new State(e, e.getButton(), p, screenPointOf(e), new Point2D.Double(p.x, p.y));
		state = source;
		last.setLocation(p);
		// No movement is reported for the press itself.
		dx = 0;
		dy = 0;
	}

	/** The mouse moved with a button held. */
	public void dragged(MouseEvent e) {
		moved(e);
	}

	/** Any other mouse event (move, release, enter, exit). */
	public void moved(MouseEvent e) {
		Point p = e.getPoint();
		// Keeps the drag point of the last press. Before any press that is the origin.
		source = new State(e, e.getButton(), p, screenPointOf(e), state.dragPoint);
		// Before the first press last is (0,0), so the first move reports its whole position as
		// movement.
		dx = p.x - last.x;
		dy = p.y - last.y;
		last.setLocation(p);
	}

	private static Point screenPointOf(MouseEvent e) {
		return new Point(e.getXOnScreen(), e.getYOnScreen());
	}
}
