package jp.lanlanex.graphics.color;

import jp.telvifen.type_editor.LDColor;

/**
 * Operations on colors.
 */
public class ColorNames
{
	/**
	 * Mixes two colors channel by channel (alpha too): {@code ratio} is the share of {@code a},
	 * so 1 gives {@code a} and 0 gives {@code b}.
	 */
	public static LDColor mix(LDColor a, LDColor b, double ratio)
	{
		int ca = a.getARGB(), cb = b.getARGB(), r = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int va = (ca >>> shift) & 0xff, vb = (cb >>> shift) & 0xff;
			// Example: va 0, vb 255 and ratio 0.25 give 191. Ratios outside 0..1 are clamped per
			// channel.
			int v = (int) Math.round(va * ratio + vb * (1 - ratio));
			r |= Math.max(0, Math.min(255, v)) << shift;
		}
		return new LDColor(r);
	}
}
