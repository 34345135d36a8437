package jp.telvifen.euclid.prototype.runtime.skelton.draw;

import java.nio.FloatBuffer;

/**
 * A mesh drawer that also draws the outline, pushing the vertices out along the edge normals
 * (x, y, z per vertex; the plain normals are used when none are set).
 */
public interface EdgeDrawable extends EMeshDraw
{
	/**
	 * Three floats per vertex, in vertex order. The plain normals are used until this is set.
	 */
	public void setEdgeNormals(FloatBuffer edgeNormals);
}
