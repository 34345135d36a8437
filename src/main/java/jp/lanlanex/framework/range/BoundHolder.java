/*
 * Pairs a Bound with an enabled flag that defaults to true. matches compares through Bound.equals,
 * so the held bound must not be null.
 */
package jp.lanlanex.framework.range;

public class BoundHolder {
	Bound bound;
	boolean enabled = true;

	public BoundHolder(Bound b) {
		this.bound = b;
		this.enabled = true;
	}

	public BoundHolder(Bound b, boolean isEnabled) {
		this.bound = b;
		this.enabled = isEnabled;
	}

	public boolean matches(Bound b) {
		return bound.equals(b);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Bound getBound() {
		return bound;
	}

	public void setEnabled(boolean en) {
		this.enabled = en;
	}
}
