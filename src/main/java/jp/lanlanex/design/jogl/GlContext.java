package jp.lanlanex.design.jogl;

/**
 * The OpenGL resources the legacy renderers share across their GL contexts.
 */
public class GlContext
{
	/**
	 * Forgets the resources made in the current contexts, so that they are made again in the new
	 * contexts (after the drawing method or SDK target changed).
	 */
	public static void reinit()
	{
		// Only drops the cached Texture objects; no GL call is made, so no context needs to be
		// current.
		TextureCache.getInstance().clear();
	}

	/** Releases the shared resources when the program ends. */
	public static void shutdown()
	{
		// Same as reinit: the cached textures are dropped.
		TextureCache.getInstance().clear();
	}
}
