/*
 * Draws indexed, textured 2D triangle lists through a small GLSL program built from inline
 * sources. The program handle, attribute and uniform locations, and the copy buffers are static,
 * so all instances share them. onBegin rebuilds the program on first use or when a different GL2
 * has been set. Callers set the GL with setGl, call onBegin to set state and bind the program,
 * call draw per mesh, then call onEnd. Each draw copies its arrays into the shared buffers, picks
 * a blend function from blend_mode and issues glDrawElements with the inherited matrix and color.
 */
package jp.telvifen.glrender;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.telvifen.log.Logger2;

/**
 * Draws textured meshes with a GLSL shader program.
 */
public class ShaderDraw extends BaseDraw
{
	/**
	 * Texture names indexed by draw's no argument; setTextureId grows the array.
	 */
	private int textureIds[]=new int[32];


	GL2 gl;

	/**
	 * The GL the static program was built for; a different gl in onBegin triggers a rebuild.
	 */
	static GL2 currentGl=null;
	static FloatBuffer vertexBuffer, uvBuffer,matrixBuffer;
	static ShortBuffer indexBuffer;

	static int positionAttrib,texCoordAttrib,textureUniform;
	static int mvpUniform,colorUniform,programId;
	public ShaderDraw()
	{
		// Each construction replaces the shared static buffers with fresh ones of 256 floats, 256
		// shorts and 16 floats.
		vertexBuffer=allocFloatBuffer(256);
		uvBuffer=allocFloatBuffer(256);
		indexBuffer=allocShortBuffer(256);
		matrixBuffer=allocFloatBuffer(16);
	}

	static boolean firstRun=true;
	public void setGl(GL2 _gl)
	{
		gl=_gl;
	}

	/**
	 * Direct buffer in native byte order, 4 bytes per float.
	 */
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

	/**
	 * Reuses the buffer when its capacity holds content, else allocates twice the content length.
	 * For example, 300 floats into a 256-float buffer yields a new 600-float buffer. Position is
	 * reset to 0 so GL reads from the start, and the caller must keep the returned buffer.
	 */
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
	
	@Override
	public void onBegin()
	{
		// The program is rebuilt once at first use and again whenever gl differs from the one it
		// was built for, since GL objects belong to a context.
		if(firstRun || gl!=currentGl)
		{
			initPrograms();
			firstRun=false;
			currentGl=gl;
		}
		gl.glDisable(GL2.GL_SCISSOR_TEST);
		gl.glDisable(GL2.GL_STENCIL_TEST);
		gl.glDisable(GL.GL_DEPTH_TEST);
		// Clockwise front faces here; onEnd restores counter-clockwise.
		gl.glFrontFace(GL.GL_CW);
		gl.glEnable(GL.GL_BLEND);
		
		
		// Unbinding both buffer objects makes the Buffer arguments in draw act as client-side
		// pointers rather than offsets into a bound buffer object.
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER,0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER,0);

        gl.glUseProgram(programId);
        gl.glEnableVertexAttribArray (positionAttrib);
        gl.glEnableVertexAttribArray (texCoordAttrib);
        // The sampler reads texture unit 0, where draw binds each mesh texture.
        gl.glActiveTexture (  GL.GL_TEXTURE0);
        gl.glUniform1i (textureUniform, 0 );
        

	}
	/**
	 * Disables the attribute arrays enabled by onBegin, restores CCW winding and leaves culling
	 * disabled.
	 */
	public void onEnd()
	{
		gl.glUseProgram(programId);
        gl.glDisableVertexAttribArray(positionAttrib);
        gl.glDisableVertexAttribArray(texCoordAttrib);
		gl.glFrontFace(GL.GL_CCW);
		gl.glDisable(GL.GL_CULL_FACE);
	}

	 void initPrograms()
	 {

        // The fragment color is the texture sample multiplied component-wise by baseColor.
        String fragment =
        "precision mediump float;"
      + "varying vec2 v_texCoord;"
      + "uniform sampler2D s_texture0;"
      + "uniform vec4 baseColor;"
      + "void main(){"
      + "gl_FragColor = texture2D(s_texture0 , v_texCoord) * baseColor;"
     +"}";

      String vertex =
       "attribute vec4 a_position;"
    + "attribute vec2 a_texCoord;"
    + "varying vec2 v_texCoord;"
    + "uniform mat4 modelViewProjectionMatrix;"
    + "void main()"
    + "{"
    + "gl_Position = modelViewProjectionMatrix * a_position;"
    + "v_texCoord = a_texCoord;"
    + "}";

	 // createProgram returns 0 on failure, with the reason printed to stderr.
	 programId=createProgram(gl, vertex, fragment);
	 positionAttrib = gl.glGetAttribLocation(programId, "a_position");
	 texCoordAttrib = gl.glGetAttribLocation(programId, "a_texCoord");

     textureUniform = gl.glGetUniformLocation (programId, "s_texture0" );
     mvpUniform =gl.glGetUniformLocation (programId, "modelViewProjectionMatrix" );
     colorUniform =gl.glGetUniformLocation (programId, "baseColor");
	 }
	 
	 /**
	  * Returns 0 when either shader fails to compile or the link fails; on link failure the info
	  * log is printed and the program deleted.
	  */
	 public static int createProgram(GL2 gl,final String vsSource, final String fsSource) {
		 int vs = compileShader(gl,GL2.GL_VERTEX_SHADER, vsSource);
		 if (vs == 0) {
			 return 0;
		 }
		 int fs = compileShader(gl,GL2.GL_FRAGMENT_SHADER, fsSource);
		 if (fs == 0) {
			 return 0;
		 }

		 int program = gl.glCreateProgram();
		 if (program != 0) {
			 gl.glAttachShader(program, vs);
			 checkGlError(gl,"glAttachShader");
			 gl.glAttachShader(program, fs);
			 checkGlError(gl,"glAttachShader");
			 gl.glLinkProgram(program);
			 int[] linkStatus = new int[1];
			 gl.glGetProgramiv(program, GL2.GL_LINK_STATUS, linkStatus, 0);
			 if (linkStatus[0] != GL.GL_TRUE) {
				 Logger2.error("Could not link program: ");
				 int[] logLength = new int[1];
				 gl.glGetProgramiv(program, GL2.GL_INFO_LOG_LENGTH, logLength, 0);
				 byte[] log=new byte[logLength[0]];
				 gl.glGetProgramInfoLog(program, logLength[0], null, 0, log, 0);
				 System.err.println("Error compiling the fragment shader: " + new String(log));
				 gl.glDeleteProgram(program);
				 program = 0;
			 }
		 }
		 return program;
	 }

	 /**
	  * The whole source is passed as one string with its explicit length; on compile failure the
	  * info log is printed, the shader deleted and 0 returned.
	  */
	 public static int compileShader(GL2 gl,final int shaderType, final String source) {
		 int shader = gl.glCreateShader(shaderType);
		 if (shader != 0) {
			 String[] lines=new String[]{source};
			 int[] lengths=new int[lines.length];
			 for(int i=0;i<lines.length;i++){
				 lengths[i]=lines[i].length();
			 }
			 gl.glShaderSource(shader, lines.length, lines,lengths, 0);
			 
			 gl.glCompileShader(shader);
			 int[] compiled = new int[1];
			 gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, compiled, 0);
			 if (compiled[0]==GL.GL_FALSE) {
				 Logger2.error("Could not compile shader " + shaderType + ":");
				 
				 int[] logLength = new int[1];
				 gl.glGetShaderiv(shader, GL2.GL_INFO_LOG_LENGTH, logLength, 0);
				 byte[] log=new byte[logLength[0]];
				 gl.glGetShaderInfoLog(shader, logLength[0], null, 0, log, 0);
				 System.err.println("Error compiling the fragment shader: " + new String(log));
				 
				 
				 gl.glDeleteShader(shader);
				 shader = 0;
			 }
		 }
		
		 return shader;
	 }
	 /**
	  * Throws GLException on the first pending error, so the loop body runs at most once and any
	  * further queued errors remain.
	  */
	 public static void checkGlError(GL2 gl,String op)
	 {
		 int error;
		 while ((error = gl.glGetError()) != GL.GL_NO_ERROR) {
			 Logger2.error(op + ": glError " + error);
			 throw new GLException(op + ": glError " + error);
		 }
	 }

	@Override
	public void draw(int no, int count, short[] indices, float[] vertices,
						float[] uv, float opacity,int blend_mode)
	{
		// Meshes below 1% opacity are skipped entirely.
		if(opacity<0.01){
			return;
		}
		// Errors left by earlier calls surface here as a GLException tagged "test" before any
		// drawing.
		checkGlError(gl,"test");
		gl.glDisable(GL.GL_CULL_FACE);

		// translate blend_mode number
		int blendSrcColor = 0, blendDstColor = 0, blendSrcAlpha = 0, blendDstAlpha = 0;
		// Mode 1 adds source color weighted by its alpha and keeps destination alpha. Mode 2
		// multiplies destination color by source color, also keeping destination alpha. Any other
		// value is normal over-blending, with a source factor of ONE for premultiplied colors or
		// SRC_ALPHA otherwise.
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
			if(premultiplied){
				blendSrcColor = GL.GL_ONE;
			}else{
				blendSrcColor = GL.GL_SRC_ALPHA;
			}
			
			
			blendDstColor = GL.GL_ONE_MINUS_SRC_ALPHA;
			blendSrcAlpha = GL.GL_ONE;
			blendDstAlpha = GL.GL_ONE_MINUS_SRC_ALPHA;
			break;
		}
		gl.glBlendFuncSeparate(blendSrcColor, blendDstColor, blendSrcAlpha, blendDstAlpha);
		checkGlError(gl,"glBlendFuncSeparate");
		
		int a=(int)(255*opacity*alpha);
		if (a < 0)
		{
			a = 0;
		}else if (a > 255)
		{
			a = 255;
		}


		gl.glBindTexture(GL.GL_TEXTURE_2D, textureIds[no]);
		checkGlError(gl,"glBindTexture");

		// TODO buffer重すぎたらネイティブバッファに置き換えること
		vertexBuffer = fillFloatBuffer(vertexBuffer, uv);
		uvBuffer = fillFloatBuffer(uvBuffer, vertices);
		indexBuffer = fillShortBuffer(indexBuffer, indices);
		matrixBuffer = fillFloatBuffer(matrixBuffer,matrix);
		
		
		// a_position is a vec4 but only x and y are supplied, so GL fills z with 0 and w with 1.
		gl.glVertexAttribPointer(positionAttrib,2,GL.GL_FLOAT,false,0,uvBuffer);
		checkGlError(gl,"glVertexAttribPointer 1");
		gl.glVertexAttribPointer(texCoordAttrib,2,GL.GL_FLOAT,false,0,vertexBuffer);
		checkGlError(gl,"glVertexAttribPointer 2");
		// The matrix is uploaded untransposed, so the 16 values from setMatrix are read in
		// column-major order.
		gl.glUniformMatrix4fv(mvpUniform,1,false,matrixBuffer);
		checkGlError(gl,"glUniformMatrix4fv");
		
		// With premultiplied colors, RGB is scaled by opacity as well as alpha. For example, color
		// (1,1,1), alpha 1 and opacity 0.5 give (0.5,0.5,0.5,0.5); otherwise only alpha is scaled,
		// giving (1,1,1,0.5).
		if(premultiplied){
			gl.glUniform4f(colorUniform, colorR*opacity, colorG*opacity, colorB*opacity, alpha*opacity);
		}else{
			gl.glUniform4f(colorUniform,colorR,colorG,colorB,alpha*opacity);
		}
		
		// count is the number of indices read, not triangles, and must not exceed indices.length.
		gl.glDrawElements(GL.GL_TRIANGLES, count, GL.GL_UNSIGNED_SHORT, indexBuffer);
		checkGlError(gl,"glDrawArrays");
	}

	public void setTextureId(int no, int id)
	{
		// Grows to the larger of double the length and no + 11, e.g. no = 40 with length 32 gives
		// 64, and no = 100 gives 111; existing ids are kept.
		if (textureIds.length < no + 1)
		{
			int[] newTextures = new int[Math.max(textureIds.length * 2, no + 1 + 10)];
			System.arraycopy(textureIds, 0, newTextures, 0, textureIds.length);

			textureIds = newTextures;
		}
		textureIds[no] = id;
	}

}
