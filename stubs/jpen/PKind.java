// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** The kind of the pointing device. */
public class PKind {
	public enum Type { CURSOR, STYLUS, ERASER, CUSTOM }

	private final Type type;

	PKind(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
