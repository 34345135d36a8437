package jp.lanlanex.graphics.interpolate;

/**
 * Helpers for interpolatable values.
 */
public class InterpolateUtil {

	/** A new array holding a deep copy of each element (null stays null). */
	public static IInterpolatable[] deepCopy(IInterpolatable[] src) {
		if (src == null) return null;
		IInterpolatable[] r = new IInterpolatable[src.length];
		for (int i = 0; i < src.length; i++) {
			// Elements are cloned one by one, and a null slot stays null instead of failing.
			r[i] = src[i] == null ? null : (IInterpolatable) src[i].deepClone();
		}
		return r;
	}
}
