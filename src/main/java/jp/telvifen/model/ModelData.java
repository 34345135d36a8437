package jp.telvifen.model;

/**
 * A model shown in a model layer (jp.telvifen.base.ModelLayer): its name and the file it was read
 * from.
 */
public class ModelData
{
	final String name;
	final java.io.File file;

	public ModelData(String name, java.io.File file)
	{
		this.name = name;
		this.file = file;
	}

	public String getName()
	{
		return name;
	}

	public java.io.File getFile()
	{
		return file;
	}

	@Override
	public String toString()
	{
		// Gives only the name, so two models with the same name show the same text.
		return name;
	}
}
