// Stand-in for the pen tablet library (jpen), which cannot be had: no pen is present, so the
// pointer is always the mouse cursor and no level event is ever fired.
package jpen.owner.multiAwt;

import java.awt.Component;
import jpen.PenManager;
import jpen.event.PenListener;

/** Gives the pen manager of the AWT components. No device fires events, so listeners stay silent. */
public final class AwtPenToolkit {
	private static final PenManager penManager = new PenManager();

	private AwtPenToolkit() {
	}

	public static PenManager getPenManager() {
		return penManager;
	}

	/**
	 * Dropped here; jpen registers the listener.
	 */
	public static void addPenListener(Component component, PenListener listener) {
	}
}
