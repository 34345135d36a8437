package jp.telvifen.euclid.prototype.jogl.scene.camera;

import jp.telvifen.euclid.prototype.runtime.math.Matrix;

/**
 * A perspective camera looking from the eye at the target, with a 2D zoom applied to the
 * projected image (a "digital zoom" that enlarges the picture without moving the camera).
 */
public class ECameraPersp extends ECamera
{
	double fovY;
	double aspect;
	double near;
	double far;
	double scale2d = 1;
	double[] eye = { 0, 0, 1 };
	double[] target = { 0, 0, 0 };
	double[] up = { 0, 1, 0 };

	/**
	 * @param fovY the vertical field of view in degrees
	 * @param aspect width / height of the view
	 */
	public ECameraPersp(double fovY, double aspect, double near, double far)
	{
		this.fovY = fovY;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
	}

	public void setAspect(double aspect)
	{
		this.aspect = aspect;
	}

	public void lookAt(double eyeX, double eyeY, double eyeZ, double targetX, double targetY, double targetZ,
			double upX, double upY, double upZ)
	{
		eye = new double[] { eyeX, eyeY, eyeZ };
		target = new double[] { targetX, targetY, targetZ };
		up = new double[] { upX, upY, upZ };
	}

	/** The 2D zoom of the projected image (1: none). */
	public double getScale2d()
	{
		return scale2d;
	}

	public void setScale2d(double scale2d)
	{
		this.scale2d = scale2d;
	}

	@Override
	public Matrix getViewMatrix()
	{
		// With eye equal to target, f stays the zero vector and the view matrix loses its
		// rotation.
		double[] f = normalize(eye[0] - target[0], eye[1] - target[1], eye[2] - target[2]); // backwards
		// s = up x f, normalized. An up parallel to the view direction gives a zero s.
		double[] s = normalize(up[1] * f[2] - up[2] * f[1], up[2] * f[0] - up[0] * f[2], up[0] * f[1] - up[1] * f[0]);
		// u = f x s. It is already unit length because f and s are orthonormal.
		double[] u = { f[1] * s[2] - f[2] * s[1], f[2] * s[0] - f[0] * s[2], f[0] * s[1] - f[1] * s[0] };
		Matrix v = new Matrix();
		float[] m = v.getM();
		// The rotation rows are s, u and f, so the eye looks along -z.
		for (int c = 0; c < 3; c++) {
			m[c] = (float) s[c];
			m[4 + c] = (float) u[c];
			m[8 + c] = (float) f[c];
		}
		// The translation is -R * eye, which moves the eye to the origin. The default eye (0, 0,
		// 1) gives m[11] = -1.
		m[3] = (float) -(s[0] * eye[0] + s[1] * eye[1] + s[2] * eye[2]);
		m[7] = (float) -(u[0] * eye[0] + u[1] * eye[1] + u[2] * eye[2]);
		m[11] = (float) -(f[0] * eye[0] + f[1] * eye[1] + f[2] * eye[2]);
		return v;
	}

	@Override
	public Matrix getProjectionMatrix()
	{
		// t = cot(fovY / 2). A fovY of 90 gives t = 1.
		double t = 1 / Math.tan(Math.toRadians(fovY) / 2);
		Matrix p = new Matrix();
		float[] m = p.getM();
		// scale2d multiplies x and y only, so the picture enlarges without changing depth.
		m[0] = (float) (t / aspect * scale2d);
		m[5] = (float) (t * scale2d);
		// Maps eye z = -near to -1 and z = -far to +1 after the divide.
		m[10] = (float) ((far + near) / (near - far));
		m[11] = (float) (2 * far * near / (near - far));
		// w = -z_eye, which gives the perspective divide.
		m[14] = -1;
		m[15] = 0;
		return p;
	}

	private static double[] normalize(double x, double y, double z)
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		// A zero vector comes back unchanged instead of 0/0 NaNs.
		return len == 0 ? new double[] { x, y, z } : new double[] { x / len, y / len, z / len };
	}
}
