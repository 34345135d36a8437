package jp.telvifen.cubism.ui.faceparts;

import java.util.ArrayList;
import java.util.List;

import jp.telvifen.cubism.ui.face.parts.rules.Rule;

/**
 * The definition of a face part: its name, whether a face must have it, and the rules that say
 * where it lies and how it looks, in the order they were added.
 */
public class Part2
{
	final String name;
	final boolean required;
	final ArrayList<Rule> rules = new ArrayList<Rule>();

	public Part2(String name)
	{
		// A part is required unless the two-argument constructor says otherwise.
		this(name, true);
	}

	public Part2(String name, boolean required)
	{
		this.name = name;
		this.required = required;
	}

	/**
	 * Null and duplicate rules are kept, in the order added.
	 */
	public void add(Rule rule)
	{
		rules.add(rule);
	}

	public String getName()
	{
		return name;
	}

	public boolean isRequired()
	{
		return required;
	}

	public List<Rule> getRules()
	{
		// Returns the live list, so changes made through it change this part's rules.
		return rules;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
