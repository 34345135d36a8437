// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** A change of pen levels. */
public class PLevelEvent {
	public final Pen pen;

	public PLevelEvent(Pen pen) {
		this.pen = pen;
	}
}
