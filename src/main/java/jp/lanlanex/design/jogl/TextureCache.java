package jp.lanlanex.design.jogl;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

/**
 * OpenGL textures of images, made on first use and kept while the image lives. Textures belong
 * to the GL context they were made in: {@link GlContext#reinit()} forgets them when the contexts
 * are made anew.
 */
public class TextureCache
{
	private static final TextureCache instance = new TextureCache();

	/**
	 * Weak, identity-keyed entries go when the image is collected. Pixels changed after upload are
	 * not uploaded again.
	 */
	private final Map<BufferedImage, Texture> textures = new WeakHashMap<>();

	public static TextureCache getInstance()
	{
		return instance;
	}

	/** The texture name of the image in the current context, uploading it on first use. */
	public synchronized int getTextureId(GL gl, BufferedImage image)
	{
		Texture t = textures.get(image);
		if (t == null) {
			// No mipmaps are made.
			t = AWTTextureIO.newTexture(gl.getGLProfile(), image, false);
			textures.put(image, t);
		}
		// The name is valid only in the context it was made in, until clear.
		return t.getTextureObject(gl);
	}

	/** Forgets every texture (their names are no longer valid). */
	synchronized void clear()
	{
		textures.clear();
	}
}
