package jp.telvifen.euclid.prototype.jogl.util;

import com.jogamp.opengl.GL2ES2;

import jp.telvifen.type_editor.LDColor;

/**
 * Shader compiling and uniform helpers for the prototype drawers.
 */
public class ShaderUtil
{
	/**
	 * Compiles a vertex shader and returns its id. With check, a failed compile prints the log and
	 * throws.
	 */
	public static int compileVertexShader(GL2ES2 g, String code, boolean check)
	{
		return compile(g, GL2ES2.GL_VERTEX_SHADER, code, check);
	}

	/** As compileVertexShader, for a fragment shader. */
	public static int compileFragmentShader(GL2ES2 g, String code, boolean check)
	{
		return compile(g, GL2ES2.GL_FRAGMENT_SHADER, code, check);
	}

	private static int compile(GL2ES2 g, int type, String code, boolean check)
	{
		int shader = g.glCreateShader(type);
		// The explicit length means the source needs no terminator.
		g.glShaderSource(shader, 1, new String[] { code }, new int[] { code.length() }, 0);
		g.glCompileShader(shader);
		// Without check, a failed compile returns the id without notice.
		if (check) {
			int[] status = new int[1];
			g.glGetShaderiv(shader, GL2ES2.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				int[] len = new int[1];
				g.glGetShaderiv(shader, GL2ES2.GL_INFO_LOG_LENGTH, len, 0);
				// At least one byte, so a zero log length still gives a valid buffer.
				byte[] log = new byte[Math.max(1, len[0])];
				g.glGetShaderInfoLog(shader, log.length, len, 0, log, 0);
				// len[0] now holds the characters written, excluding the terminator, so the
				// message has no trailing NUL.
				String message = new String(log, 0, Math.max(0, len[0]));
				System.err.println(message);
				// The shader is deleted before throwing, so the caller never receives the failed
				// id.
				g.glDeleteShader(shader);
				throw new RuntimeException("shader compile error : " + message);
			}
		}
		return shader;
	}

	/** Sets a vec4 uniform to the color's r, g, b, a (0..1). */
	public static void setUniformColor(GL2ES2 g, int location, LDColor color)
	{
		// Order r, g, b, a, matching toFloats and the vec4 components.
		float[] c = color.toFloats();
		g.glUniform4f(location, c[0], c[1], c[2], c[3]);
	}
}
