package jp.lanlanex.ui.event;

/**
 * 操作の結果を伝えるイベント (passed to the callbacks run when an edit ends, a check changes or
 * an undo or redo happens).
 *
 * It tells whether a check was turned on ({@link #isSelected()}), whether the edit was confirmed
 * rather than cancelled ({@link #isConfirmed()}), and whether a handler has already consumed it.
 */
public class UiEvent {
	private final Object source;
	private boolean selected;
	private boolean confirmed;
	private boolean consumed;

	/**
	 * All flags start false: the event is not selected, confirmed or consumed.
	 */
	public UiEvent(Object source) {
		this.source = source;
	}

	/**
	 * The event starts unconsumed; a handler marks it with consume().
	 */
	public UiEvent(Object source, boolean selected, boolean confirmed) {
		this.source = source;
		this.selected = selected;
		this.confirmed = confirmed;
	}

	/** The object the event comes from. */
	public Object getSource() {
		return source;
	}

	/** True when a check was turned on. */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** True when the edit was confirmed, false when it was cancelled. */
	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/** True once a handler has taken the event; later handlers leave it alone. */
	public boolean isConsumed() {
		return consumed;
	}

	/**
	 * Consuming is final, because no method clears the flag again.
	 */
	public void consume() {
		consumed = true;
	}

	@Override
	public String toString() {
		return "UiEvent( selected=" + selected + " confirmed=" + confirmed + " consumed=" + consumed + " source=" + source + " )";
	}
}
