package jp.telvifen.euclid.prototype.runtime.skelton.draw;

import jp.telvifen.euclid.prototype.jogl.GLContext;

/**
 * Draws a mesh in a GL context: its GL resources are made in init (or on the first draw) and
 * freed in release. The drawers' shader sources lie beside this type (shader/...).
 */
public interface EMeshDraw
{
	public void init(GLContext context);

	public void release(GLContext context);

	/**
	 * Take the GL from context on each call, since GLContext.setGL may replace it between frames.
	 */
	public void draw(GLContext context);
}
