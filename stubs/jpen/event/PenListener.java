// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen.event;

import jpen.PLevelEvent;

/** Receives pen events. */
public interface PenListener {
	void penLevelEvent(PLevelEvent event);
}
