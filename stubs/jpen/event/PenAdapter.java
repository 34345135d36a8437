// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen.event;

import jpen.PLevelEvent;

/** A listener that ignores every event it does not override. */
public abstract class PenAdapter implements PenListener {
	@Override
	public void penLevelEvent(PLevelEvent event) {
	}
}
