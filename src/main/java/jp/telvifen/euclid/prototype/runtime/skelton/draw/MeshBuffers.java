package jp.telvifen.euclid.prototype.runtime.skelton.draw;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Takes the mesh to draw: vertices and normals (x, y, z each), uvs (u, v; may be null) and the
 * triangle indices with their count.
 */
public interface MeshBuffers
{
	/**
	 * indexCount counts indices, three per triangle, so two triangles give 6.
	 */
	public void setMeshData(FloatBuffer vertices, FloatBuffer normals, FloatBuffer uvs, IntBuffer indices,
			int indexCount);
}
