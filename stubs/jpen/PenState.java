// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** The state of the pen at one moment. */
public class PenState {
	private final PKind kind = new PKind(PKind.Type.CURSOR);

	public PKind getKind() {
		return kind;
	}
}
