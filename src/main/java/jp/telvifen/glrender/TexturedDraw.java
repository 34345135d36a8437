/*
 * Draws indexed, textured 2D triangle lists through the fixed-function pipeline and client-side
 * arrays. Each slot's texture comes either from a BufferedImage through TextureCache or from a raw
 * texture id. A static cullingEnabled flag picks the winding in onBegin, while the inherited
 * culling field decides per draw whether face culling is on. The copy buffers are static and
 * shared by all instances, and draw throws when gl is null.
 */
package jp.telvifen.glrender;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.lanlanex.design.jogl.TextureCache;

public class TexturedDraw extends BaseDraw
{
	private int textureIds[]=new int[32];
	private BufferedImage[] textures=new BufferedImage[32];

	private static FloatBuffer allocFloatBuffer(int numItems)
	{
		ByteBuffer buffer;
		buffer = ByteBuffer.allocateDirect(numItems * 4);
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asFloatBuffer();
	}

	private static ShortBuffer allocShortBuffer(int numItems)
	{
		return ShortBuffer.allocate(numItems);
	}

	private static FloatBuffer fillFloatBuffer(FloatBuffer buffer, float[] content)
	{
		if (buffer == null || buffer.capacity() < content.length)
		{
			buffer = allocFloatBuffer(content.length * 2);
			buffer.put(content);
			buffer.position(0);
			return buffer;
		}
		else
		{
			buffer.clear();
			buffer.put(content);
			buffer.position(0);
			return buffer;
		}
	}

	private static ShortBuffer fillShortBuffer(ShortBuffer buffer, short[] content)
	{
		if (buffer == null || buffer.capacity() < content.length)
		{
			buffer = allocShortBuffer(content.length * 2);
			buffer.put(content);
			buffer.position(0);
			return buffer;
		}
		else
		{
			buffer.clear();
			buffer.put(content);
			buffer.position(0);
			return buffer;
		}
	}
	/**
	 * Shared by all instances: true selects counter-clockwise front faces in onBegin, false
	 * clockwise.
	 */
	private static boolean cullingEnabled=false;
	public static void setCullingEnabled(boolean b)
	{
		cullingEnabled=b;
	}

	GL2 gl;
	static FloatBuffer vertexBuffer, uvBuffer;
	static ShortBuffer indexBuffer;


	@Override
	public void onBegin()
	{
		
		if(cullingEnabled){
			gl.glFrontFace(GL.GL_CCW);
		}else{
			gl.glFrontFace(GL.GL_CW);
		}
	}
	@Override
	public void draw(int no, int count, short[] indices, float[] vertices,
						float[] uv, float opacity,int blend_mode)
	{
		if(opacity<0.01){
			return;
		}
		
		if (gl == null)
		{
			throw new RuntimeException("gl is null");
		}

		if(culling){
			gl.glEnable(GL.GL_CULL_FACE);
		}else{
			gl.glDisable(GL.GL_CULL_FACE);
		}

		
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glEnable(GL2.GL_BLEND);

		// translate blend_mode number
		int blendSrcColor = 0, blendDstColor = 0, blendSrcAlpha = 0, blendDstAlpha = 0;
		// Mode 1 is additive and mode 2 multiplies destination color by source color. Any other
		// value uses a source factor of ONE regardless of premultiplied, so colors are treated as
		// premultiplied.
		switch (blend_mode) {
		case 1:
			blendSrcColor = GL.GL_SRC_ALPHA;
			blendDstColor = GL.GL_ONE;
			blendSrcAlpha = GL.GL_ZERO;
			blendDstAlpha = GL.GL_ONE;
			break;
		case 2:
			blendSrcColor = GL.GL_ZERO;
			blendDstColor = GL.GL_SRC_COLOR;
			blendSrcAlpha = GL.GL_ZERO;
			blendDstAlpha = GL.GL_ONE;
			break;
		default:
			blendSrcColor = GL.GL_ONE;
			blendDstColor = GL.GL_ONE_MINUS_SRC_ALPHA;
			blendSrcAlpha = GL.GL_ONE;
			blendDstAlpha = GL.GL_ONE_MINUS_SRC_ALPHA;
			break;
		}
		gl.glBlendFuncSeparate(blendSrcColor, blendDstColor, blendSrcAlpha, blendDstAlpha);

		
		int a=(int)(255*opacity*alpha);
		if (a < 0)
		{
			a = 0;
		}else if (a > 255)
		{
			a = 255;
		}

		// RGB and alpha are all scaled by opacity, matching the premultiplied blend in the default
		// mode.
		gl.glColor4f(colorR*opacity, colorG*opacity, colorB*opacity, alpha*opacity);

		// A BufferedImage in the slot takes priority and is turned into a texture id by
		// TextureCache; otherwise the raw id in textureIds is bound.
		if(textures[no]!=null)
		{
			gl.glBindTexture(GL.GL_TEXTURE_2D,
				TextureCache.getInstance().getTextureId(gl,textures[no]));
		}else
		{
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[no]);
		}

		// Client arrays stay enabled after draw; only GL_TEXTURE_2D is turned off at the end.
		gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

		// TODO buffer重すぎたらネイティブバッファに置き換えること
		vertexBuffer = fillFloatBuffer(vertexBuffer, uv);
		gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, vertexBuffer);
		uvBuffer = fillFloatBuffer(uvBuffer, vertices);
		gl.glVertexPointer(2, GL.GL_FLOAT, 0, uvBuffer);
		indexBuffer = fillShortBuffer(indexBuffer, indices);
		gl.glDrawElements(GL.GL_TRIANGLES, count, GL.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisable(GL.GL_TEXTURE_2D);

	}

}
