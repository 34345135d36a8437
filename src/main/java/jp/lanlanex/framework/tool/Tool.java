package jp.lanlanex.framework.tool;

import java.awt.Cursor;

/**
 * A tool that a view hands the mouse to while it is active: it is pressed, dragged and released
 * with {@link ToolEvent}s, and shows its cursor while the mouse is over the view.
 */
public abstract class Tool {

	/** The cursor shown while this tool is chosen; null leaves the view's default. */
	public Cursor getCursor() {
		return null;
	}

	/** True when the given tool does the same as this one (by default: same class). */
	public boolean isSameTool(Tool tool) {
		// Two instances of one class count as the same tool, whatever their fields hold.
		return tool != null && tool.getClass() == getClass();
	}

	/**
	 * Called once per button press. The press position is also kept in event.getState() for the
	 * whole drag.
	 */
	public abstract void onPress(ToolEvent event);

	public abstract void onDrag(ToolEvent event);

	/** The end of a drag; a tool that needs it overrides it. */
	public void onRelease(ToolEvent event) {
	}
}
