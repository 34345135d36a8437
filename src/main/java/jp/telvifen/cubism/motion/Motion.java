package jp.telvifen.cubism.motion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.telvifen.cubism.CubismEditor;
import jp.lanlanex.framework.ID;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.ui.edit.LoadException;

/**
 * A motion: the values of parameters of a model, frame by frame, at a frame rate, with fade-in
 * and fade-out times.
 * <p>
 * The text form has one entry a line: "# ..." is a comment, "$fps=30", "$fadein=1000" and
 * "$fadeout=1000" (milliseconds) are settings, and "PARAM_ID=v0,v1,v2,..." gives the values of a
 * parameter per frame.
 */
public class Motion
{
	int fps = 30;
	int fadeIn;
	int fadeOut;
	/**
	 * Keeps the order in which parameters first appear. A repeated parameter replaces its values
	 * but keeps its first place.
	 */
	final LinkedHashMap<ID.Param, float[]> values = new LinkedHashMap<ID.Param, float[]>();

	/**
	 * Reads the motion in the text for the model of the editor; a malformed line or a parameter
	 * the model does not have throws LoadException.
	 */
	public static Motion load(String text, CubismEditor editor, Model model) throws LoadException
	{
		if (model == null) throw new LoadException("no model");
		Motion motion = new Motion();
		String[] lines = text.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			// eq <= 0 rejects a line with no '=' (-1) and a line starting with '=' (empty key).
			if (eq <= 0) throw new LoadException("line " + (i + 1) + " : " + line);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			try {
				// "$" settings other than the three known ones are ignored, not errors.
				if (key.startsWith("$")) {
					if (key.equals("$fps")) motion.fps = Integer.parseInt(value);
					else if (key.equals("$fadein")) motion.fadeIn = Integer.parseInt(value);
					else if (key.equals("$fadeout")) motion.fadeOut = Integer.parseInt(value);
					continue;
				}
				ID.Param id = new ID.Param(key);
				if (model.getParamDef(id) == null) throw new LoadException("unknown parameter : " + key);
				// Tracks may differ in length. Trailing commas are dropped by split, so "0,0.5,1,"
				// gives three frames. "1,,2" fails because the empty item does not parse.
				String[] items = value.split(",");
				float[] frames = new float[items.length];
				for (int f = 0; f < items.length; f++) {
					frames[f] = Float.parseFloat(items[f].trim());
				}
				motion.values.put(id, frames);
			} catch (NumberFormatException e) {
				throw new LoadException("line " + (i + 1) + " : " + line, e);
			}
		}
		// Checked after all lines, so "$fps" may appear anywhere and the last one counts. It must
		// end up positive.
		if (motion.fps <= 0) throw new LoadException("illegal fps : " + motion.fps);
		return motion;
	}

	public int getFps()
	{
		return fps;
	}

	public int getFadeIn()
	{
		return fadeIn;
	}

	public int getFadeOut()
	{
		return fadeOut;
	}

	public List<ID.Param> getParamIds()
	{
		// A copy in text order. Changing it does not change the motion.
		return new ArrayList<ID.Param>(values.keySet());
	}

	/** The values of the parameter per frame, or null when the motion does not move it. */
	public float[] getValues(ID.Param id)
	{
		return values.get(id);
	}

	/** The number of frames: that of the longest parameter track. */
	public int getFrameCount()
	{
		// Stays 0 when the motion moves no parameter.
		int n = 0;
		for (float[] v : values.values()) {
			n = Math.max(n, v.length);
		}
		return n;
	}
}
