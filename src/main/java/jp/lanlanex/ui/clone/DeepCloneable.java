package jp.lanlanex.ui.clone;

/**
 * An object that can make a deep copy of itself.
 */
public interface DeepCloneable {

	/** A copy sharing no mutable state with this object. */
	Object deepClone() throws CloneException;

	/** Takes over the state of {@code from}, an object of the same class, as a deep copy. */
	void init(Object from);
}
