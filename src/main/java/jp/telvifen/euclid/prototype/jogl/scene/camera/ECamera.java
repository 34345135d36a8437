package jp.telvifen.euclid.prototype.jogl.scene.camera;

import jp.telvifen.euclid.prototype.runtime.math.Matrix;

/**
 * A camera of the prototype scene: the view matrix (world to eye) and the projection matrix.
 */
public abstract class ECamera
{
	/**
	 * Both matrices use Matrix's row-major layout, with points as column vectors on the right.
	 */
	public abstract Matrix getViewMatrix();

	public abstract Matrix getProjectionMatrix();
}
