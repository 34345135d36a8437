package jp.lanlanex.graphics.interpolate;

import jp.lanlanex.ui.clone.DeepCloneable;

/**
 * A value that can be blended with another value of its kind.
 */
public interface IInterpolatable extends DeepCloneable {

	/** The value at {@code t} between this value (t = 0) and {@code other} (t = 1). */
	IInterpolatable interpolate(IInterpolatable other, double t);
}
