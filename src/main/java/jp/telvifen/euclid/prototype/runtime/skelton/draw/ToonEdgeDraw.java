/*
 * Renders an indexed triangle mesh with a toon shader loaded from the toonA shader resources,
 * drawing it twice per call: first with back faces culled and u_isEdge set to 1, then with front
 * faces culled and u_isEdge set to 0. Mesh buffers arrive through setMeshData and setEdgeNormals
 * and are only read during draw. The first draw builds the GL program. Each draw then uploads the
 * MVP matrix, inverse model-view, a fixed light direction, three colors and the line width before
 * issuing both passes.
 */
package jp.telvifen.euclid.prototype.runtime.skelton.draw;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.telvifen.graphics3d.shader.BufferHelper;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import jp.telvifen.euclid.prototype.RenderFlags;
import jp.telvifen.euclid.prototype.settings.ToonColors;
import jp.telvifen.euclid.prototype.jogl.GLContext;
import jp.telvifen.euclid.prototype.jogl.scene.camera.ECameraPersp;
import jp.telvifen.euclid.prototype.jogl.util.ShaderUtil;
import jp.telvifen.euclid.prototype.runtime.math.Matrix;
import jp.telvifen.euclid.prototype.runtime.math.Transform;
import jp.telvifen.type_editor.LDColor;
import jp.lanlanex.util.ColorText;
import jp.lanlanex.util.UtURL;

/**
 * エッジ付きですが該当メッシュをトゥーンレンダリングします。
 */
public class ToonEdgeDraw implements EdgeDrawable, MeshBuffers {
	/**
	 * Program and shader handles are created by init and deleted by release, and both must run on
	 * the same GL context.
	 */
	private int program;
	private int vertexShader;
	private int fragmentShader;
	/**
	 * Uniform locations are looked up after linking. A location of -1, meaning the name is absent
	 * from the shader, makes the matching glUniform call a no-op.
	 */
	private int matrixMVPLoc, isEdgeLoc, lineWidthLoc, digitalZoomInvLoc, matrixInvLoc, lightDirLoc, mainColorLoc,
			shadowColorLoc, edgeColorLoc;
	private LDColor mainColor, shadowColor, edgeColor;

	FloatBuffer vertices;
	FloatBuffer normals;
	/**
	 * Optional replacement for attribute 1 during the second pass; when null, the second pass
	 * reuses the vertex normals.
	 */
	FloatBuffer edgeNormals;
	@Override
	public void setEdgeNormals(FloatBuffer edgeNormals) {
		this.edgeNormals=edgeNormals;
	}
	FloatBuffer uvs;
	ShortBuffer shortIndices;
	IntBuffer intIndices;
	int indexCount = -1;//using buffer , so unknown at this time.
	/**
	 * The default is 0.0015, passed unchanged as u_lineWidth; RenderFlags.overrideToonColors
	 * replaces it on each draw.
	 */
	float lineWidth = 1.5f * 0.001f;

	/**
	 * Stays 0 until the first draw, which calls init and sets it to 2 so later draws skip shader
	 * creation.
	 */
	int shaderState = 0;
	public ToonEdgeDraw(LDColor mainColor, LDColor shadowColor, LDColor edgeColor) {
		super();
		this.mainColor = mainColor;
		this.shadowColor = shadowColor;
		this.edgeColor = edgeColor;
	}
	public void setLineWidth(float w) {
		lineWidth = w;
	}
	@Override
	public void init(GLContext context) {
		GL2ES2 g = context.getGL();

		// Both shader sources are resolved relative to EMeshDraw's class resources, not this
		// class.
		String vertexCode = ColorText.readText(UtURL.getResource(EMeshDraw.class, "shader/toonA.vsh"));
		String fragCode = ColorText.readText(UtURL.getResource(EMeshDraw.class, "shader/toonA.fsh"));

		vertexShader = ShaderUtil.compileVertexShader(g, vertexCode, true);
		fragmentShader = ShaderUtil.compileFragmentShader(g, fragCode, true);

		// プログラムを作成する
		program = g.glCreateProgram();
		// シェーダーを登録
		g.glAttachShader(program, vertexShader);
		g.glAttachShader(program, fragmentShader);
		// シェーダ内のアトリビュート変数 "a_position" を 0に、"a_normal" を 1に
		g.glBindAttribLocation(program, 0, "a_position");
		// Attribute bindings only take effect at link time, so they must precede glLinkProgram for
		// attributes 0 and 1 set in draw to reach a_position and a_normal.
		g.glBindAttribLocation(program, 1, "a_normal");
		// シェーダのリンク
		g.glLinkProgram(program);
		// uniform の位置を取得
		this.matrixMVPLoc = g.glGetUniformLocation(program, "u_matrixMVP");
		this.isEdgeLoc = g.glGetUniformLocation(program, "u_isEdge");
		this.lineWidthLoc = g.glGetUniformLocation(program, "u_lineWidth");
		this.digitalZoomInvLoc = g.glGetUniformLocation(program, "u_digitalZoomInv");
		this.matrixInvLoc = g.glGetUniformLocation(program, "u_matrixInv");
		this.lightDirLoc = g.glGetUniformLocation(program, "u_lightDir");
		this.mainColorLoc = g.glGetUniformLocation(program, "u_mainColor");
		this.shadowColorLoc = g.glGetUniformLocation(program, "u_shadowColor");
		this.edgeColorLoc = g.glGetUniformLocation(program, "u_edgeColor");

	}
	@Override
	public void release(GLContext context) {
		GL2ES2 g = context.getGL();
		// Unbinding the program first lets glDeleteProgram free it at once instead of deferring
		// deletion while it is current.
		g.glUseProgram(0);
		g.glDetachShader(program, vertexShader);
		g.glDeleteShader(vertexShader);
		g.glDetachShader(program, fragmentShader);
		g.glDeleteShader(fragmentShader);
		g.glDeleteProgram(program);
	}

	@Override
	public void setMeshData(FloatBuffer vertices, FloatBuffer normals, FloatBuffer uvs,
			IntBuffer indices, int indexCount) {
		// Buffers are kept by reference and read at draw time; indexCount must match the number of
		// indices in the buffer.
		this.vertices = vertices;
		this.normals = normals;
		this.uvs = uvs;
		this.intIndices = indices;
		this.indexCount = indexCount;
	}

	/**
	 * Scratch matrix reused by every draw to hold the inverted model-view matrix.
	 */
	Matrix mat = new Matrix();
	@Override
	public void draw(GLContext context) {
		// Lazy init happens here because draw is the call that receives a GL context; setMeshData
		// does not.
		if (shaderState != 2) {
			init(context);
			shaderState = 2;
		}
		float digitalZoomInv = 1;

		// TODO GLContextはいい感じにCameraを隠蔽しよう
		if (context.getCamera() instanceof ECameraPersp) {
			ECameraPersp cp = (ECameraPersp) context.getCamera();

			// u_digitalZoomInv is the reciprocal of the camera's 2D scale, e.g. a scale of 2 gives
			// 0.5; any camera other than ECameraPersp throws.
			digitalZoomInv = (float) (1 / cp.getScale2d());

		} else {
			throw new RuntimeException("Not impl _" + context.getCamera());
		}

		assert this.vertices != null;
		assert this.intIndices != null || this.shortIndices != null;

		GL2ES2 g = context.getGL();

		// The program must be current before the glUniform calls below, since they write to the
		// active program.
		g.glUseProgram(program); //モードレンダリングするシェーダ指定

		{// mvp
			Matrix mvp = context.getMatrixMVP();
			g.glUniformMatrix4fv(matrixMVPLoc, 1, false, mvp.toFloatArray(), 0);
		}

		// When the flag is set, the shared ToonColors values overwrite this instance's fields, so
		// they stay in effect after the flag is cleared.
		if (RenderFlags.overrideToonColors) {
			mainColor = ToonColors.mainColor;
			shadowColor = ToonColors.shadowColor;
			edgeColor = ToonColors.edgeColor;
			lineWidth = ToonColors.lineWidth;
		}
		ShaderUtil.setUniformColor(g, mainColorLoc, mainColor);
		ShaderUtil.setUniformColor(g, shadowColorLoc, shadowColor);
		ShaderUtil.setUniformColor(g, edgeColorLoc, edgeColor);
		g.glUniform1f(lineWidthLoc, lineWidth);
		context.getModelViewMatrix().copyTo(mat).invertTo(mat);
		g.glUniformMatrix4fv(matrixInvLoc, 1, false, mat.toFloatArray(), 0);
		// Fixed light direction (-1, 1, 1), normalized to about (-0.577, 0.577, 0.577).
		Transform v = new Transform(-1, +1, +1);
		v = v.normalize();
		g.glUniform3f(lightDirLoc, (float) v.x, (float) v.y, (float) v.z);

		BufferHelper.INSTANCE.attribute(g, 0 /* attr */, 3, GL.GL_FLOAT, false/*norma*/, 0,
				vertices/*bytebuffer*/);
		g.glEnableVertexAttribArray(0);
		if (normals != null) {
			BufferHelper.INSTANCE.attribute(g, 1 /* attr */, 3, GL.GL_FLOAT, false/*norma*/, 0,
					normals/*bytebuffer*/);
			g.glEnableVertexAttribArray(1);
		}

		// draw
		g.glEnable(GL.GL_CULL_FACE);
		// First pass: back faces culled, u_isEdge = 1; the index type follows whichever index
		// buffer is set, preferring the int buffer.
		g.glCullFace(GL.GL_BACK);
		g.glUniform1i(isEdgeLoc, 1);
		g.glUniform1f(digitalZoomInvLoc, digitalZoomInv);
		if (this.intIndices != null) {
			BufferHelper.INSTANCE.drawElements(g, GL.GL_TRIANGLES, indexCount, GL.GL_UNSIGNED_INT,
					this.intIndices);
		} else {
			BufferHelper.INSTANCE.drawElements(g, GL.GL_TRIANGLES, indexCount, GL.GL_UNSIGNED_SHORT,
					shortIndices);
		}
		// Attribute 1 is rebound to the edge normals, if any, so the second pass's vertex shader
		// reads them in place of the normals.
		if (edgeNormals != null) {
			BufferHelper.INSTANCE.attribute(g, 1 /* attr */, 3, GL.GL_FLOAT, false/*norma*/, 0,
					edgeNormals/*bytebuffer*/);
			g.glEnableVertexAttribArray(1);
		}
		// Second pass culls front faces with u_isEdge = 0 and draws the same indices again.
		g.glCullFace(GL.GL_FRONT);
		g.glUniform1i(isEdgeLoc, 0);

		if (this.intIndices != null) {
			BufferHelper.INSTANCE.drawElements(g, GL.GL_TRIANGLES, indexCount, GL.GL_UNSIGNED_INT,
					this.intIndices);
		} else {
			BufferHelper.INSTANCE.drawElements(g, GL.GL_TRIANGLES, indexCount, GL.GL_UNSIGNED_SHORT,
					shortIndices);
		}

		g.glDisable(GL.GL_CULL_FACE);

		// gl error?
		if (g.glGetError() != 0) {
			// A pending GL error is only reported to stderr, not thrown.
			System.err.printf("err" +
					"\t\t\t\t\t@@" +
					"EDrawAxis" + "\n");
		}
		// Only attribute 0 is disabled here; attribute 1 stays enabled after a draw with normals.
		g.glDisableVertexAttribArray(0);

	}
}
