package jp.telvifen.cubism.ui.face.parts.rules;

/**
 * Makes the value rules of a part, measured relative to the part named by the reference.
 */
public class ValueFactory
{
	/** What a value rule measures. */
	public enum Kind
	{
		/** The area, as a fraction of the reference part's area. */
		AREA,
		/** The size, as a fraction of the reference part's size. */
		SIZE,
		/** How far the part may differ from the reference part (0: identical). */
		SIMILARITY,
	}

	/**
	 * The part name that every Value made by this factory refers to. It is stored as given, null
	 * included.
	 */
	final String reference;

	public ValueFactory(String reference)
	{
		this.reference = reference;
	}

	/**
	 * Each call returns a new Value that shares this factory's reference. value is not
	 * range-checked for any kind.
	 */
	public Value area(double value)
	{
		return new Value(Kind.AREA, reference, value);
	}

	public Value size(double value)
	{
		return new Value(Kind.SIZE, reference, value);
	}

	public Value similarity(double value)
	{
		return new Value(Kind.SIMILARITY, reference, value);
	}

	/** A value rule: the kind of measure, the reference part and the value. */
	public static class Value implements Rule
	{
		final Kind kind;
		final String reference;
		final double value;

		/**
		 * Kind, reference and value are fixed once built; the fields have no setters.
		 */
		Value(Kind kind, String reference, double value)
		{
			this.kind = kind;
			this.reference = reference;
			this.value = value;
		}

		public Kind getKind()
		{
			return kind;
		}

		public String getReference()
		{
			return reference;
		}

		public double getValue()
		{
			return value;
		}
	}
}
