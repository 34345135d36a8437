// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** Holds the pen of the devices found: here only the mouse. */
public class PenManager {
	public final Pen pen = new Pen();
}
