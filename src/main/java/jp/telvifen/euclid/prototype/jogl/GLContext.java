package jp.telvifen.euclid.prototype.jogl;

import com.jogamp.opengl.GL2ES2;

import jp.telvifen.euclid.prototype.jogl.scene.camera.ECamera;
import jp.telvifen.euclid.prototype.runtime.math.Matrix;

/**
 * What a drawer of the prototype scene draws with: the GL of the current frame, the camera and
 * the model matrix of the object being drawn.
 */
public class GLContext
{
	GL2ES2 gl;
	ECamera camera;
	/**
	 * Starts as identity, so an object with no matrix set is drawn in world coordinates.
	 */
	Matrix modelMatrix = new Matrix();

	public GLContext(GL2ES2 gl, ECamera camera)
	{
		this.gl = gl;
		this.camera = camera;
	}

	public GL2ES2 getGL()
	{
		return gl;
	}

	/** Sets the GL of the frame being drawn (a drawable may hand out a new one each frame). */
	public void setGL(GL2ES2 gl)
	{
		this.gl = gl;
	}

	public ECamera getCamera()
	{
		return camera;
	}

	public void setCamera(ECamera camera)
	{
		this.camera = camera;
	}

	/** The model matrix of the object being drawn (identity by default); changed in place. */
	public Matrix getModelMatrix()
	{
		// Callers change this instance in place, and every matrix derived later sees the change.
		return modelMatrix;
	}

	/** view x model */
	public Matrix getModelViewMatrix()
	{
		// The camera must be set. A new matrix is built on each call.
		return multiply(camera.getViewMatrix(), modelMatrix);
	}

	/** projection x view x model */
	public Matrix getMatrixMVP()
	{
		// Recomputes both products on each call, so camera changes apply immediately.
		return multiply(camera.getProjectionMatrix(), getModelViewMatrix());
	}

	/**
	 * Row-major product: r[i][j] = sum over k of a[i][k] * b[k][j]. Returns a new matrix and
	 * leaves a and b unchanged.
	 */
	private static Matrix multiply(Matrix a, Matrix b)
	{
		Matrix ret = new Matrix();
		float[] x = a.getM(), y = b.getM(), r = ret.getM();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += x[i * 4 + k] * y[k * 4 + j];
				}
				r[i * 4 + j] = s;
			}
		}
		return ret;
	}
}
