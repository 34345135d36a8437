// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** Emulates levels from mouse buttons. */
public class PLevelEmulator {
	private float pressureTrigger;

	public void setPressureTriggerForLeftCursorButton(float trigger) {
		pressureTrigger = trigger;
	}
}
