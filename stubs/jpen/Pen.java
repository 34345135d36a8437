// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen;

/** The one pen of the manager: without a tablet it is the mouse, of kind CURSOR, at no pressure. */
public class Pen {
	public final PLevelEmulator levelEmulator = new PLevelEmulator();
	private final PenState state = new PenState();

	public PenState getLastScheduledState() {
		return state;
	}

	public PKind getKind() {
		return state.getKind();
	}

	/**
	 * Always 0, unlike jpen's current level.
	 */
	public float getLevelValue(PLevel.Type type) {
		return 0f;
	}

	public void setFirePenTockOnSwing(boolean onSwing) {
	}

	public void setFrequencyLater(int frequency) {
	}
}
