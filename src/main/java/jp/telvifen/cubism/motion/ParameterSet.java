package jp.telvifen.cubism.motion;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.telvifen.cubism.CubismEditor;
import jp.lanlanex.framework.ID;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.ui.edit.LoadException;

/**
 * A set of parameter values of a model (a pose). The text form has one "PARAM_ID=value" a line;
 * lines starting with "#" are comments.
 */
public class ParameterSet
{
	/**
	 * Keeps text order. A repeated parameter replaces its value but keeps its first place.
	 */
	final LinkedHashMap<ID.Param, Double> values = new LinkedHashMap<ID.Param, Double>();

	/**
	 * Reads the set in the text for the model of the editor; a malformed line or a parameter the
	 * model does not have throws LoadException.
	 */
	public static ParameterSet load(String text, CubismEditor editor, Model model) throws LoadException
	{
		if (model == null) throw new LoadException("no model");
		ParameterSet set = new ParameterSet();
		String[] lines = text.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			// eq <= 0 rejects a line with no '=' and a line with an empty key.
			if (eq <= 0) throw new LoadException("line " + (i + 1) + " : " + line);
			ID.Param id = new ID.Param(line.substring(0, eq).trim());
			// Checked before the value is parsed, so an unknown parameter is reported even when
			// its value is malformed.
			if (model.getParamDef(id) == null) throw new LoadException("unknown parameter : " + id);
			try {
				set.values.put(id, Double.parseDouble(line.substring(eq + 1).trim()));
			} catch (NumberFormatException e) {
				throw new LoadException("line " + (i + 1) + " : " + line, e);
			}
		}
		return set;
	}

	/** The value of the parameter in the set, or null when the set has none. */
	public Double get(ID.Param id)
	{
		return values.get(id);
	}

	public Map<ID.Param, Double> getValues()
	{
		// The live map, not a copy: changes made through it change the set.
		return values;
	}
}
