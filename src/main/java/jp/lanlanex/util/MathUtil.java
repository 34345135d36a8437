/*
 * Static numeric helpers with no shared state: Euclid's greatest common divisor, a decimal digit
 * count, an integer test within EPSILON and a radian-to-degree conversion.
 */
package jp.lanlanex.util;

/**
 * 旧フレームワークの数値ユーティリティ
 */
public final class MathUtil {

	/** 度からラジアンへの係数 */
	public static final double DEG_TO_RAD = Math.PI / 180.0;

	/** 浮動小数点の比較で同じとみなす誤差 */
	public static final double EPSILON = 0.000001;

	private MathUtil() {
	}

	/**
	 * 最大公約数を返します。
	 */
	public static int gcd(int a, int b) {
		a = Math.abs(a);
		b = Math.abs(b);
		// Euclid's loop: gcd(12, 18) goes (12,18), (18,12), (12,6), (6,0) and gives 6; gcd(0, 0)
		// gives 0.
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return a;
	}

	/**
	 * 10進数での桁数を返します(符号は数えません)。
	 */
	public static int digits(int n) {
		// Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative, so it
		// counts 10 digits.
		return Long.toString(Math.abs((long) n)).length();
	}

	/**
	 * 誤差の範囲で整数とみなせるかを返します。
	 */
	public static boolean isInteger(double value) {
		return Math.abs(value - Math.rint(value)) < EPSILON;
	}

	/**
	 * 旧形式(ラジアン)の角度を度に変換します。
	 */
	public static double convertAngle(double radian) {
		return radian / DEG_TO_RAD;
	}
}
