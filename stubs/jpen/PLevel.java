// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** A level (axis) of the pen. */
public class PLevel {
	public enum Type { X, Y, PRESSURE, TILT_X, TILT_Y, SIDE_PRESSURE, ROTATION }
}
