package jp.telvifen.cubism.ui.face.parts.rules;

import jp.telvifen.cubism.ui.face.parts.rules.PointFactory.RelativePoint;

/**
 * Where a part lies relative to another part (the target), with a margin relative to the
 * reference part of the margin's point factory (null when the relation has none).
 */
public class Relation implements Rule
{
	/** The kind of relation. */
	public enum Type
	{
		INSIDE,
		WEST_OF,
		EAST_OF,
		NORTH_OF,
		SOUTH_OF,
		OVERLAPS,
		ALIGNED_WITH,
	}

	/** Where the part is put when the relation is applied. */
	public enum Placement
	{
		/** As the relation itself says, from the target. */
		DEFAULT,
		/** North of the part's current position. */
		NORTH_OF_CURRENT,
	}

	final Type type;
	final String target;
	final RelativePoint margin;
	/**
	 * Not final: placed changes it after construction. It stays DEFAULT unless set.
	 */
	Placement placement = Placement.DEFAULT;

	/**
	 * Package-private: made outside this package only by the factory methods. inside and overlaps
	 * leave the margin null.
	 */
	Relation(Type type, String target, RelativePoint margin)
	{
		this.type = type;
		this.target = target;
		this.margin = margin;
	}

	public static Relation inside(String target)
	{
		return new Relation(Type.INSIDE, target, null);
	}

	/** Inside the target, kept from its edges by the margin. */
	public static Relation insideBy(String target, RelativePoint margin)
	{
		return new Relation(Type.INSIDE, target, margin);
	}

	public static Relation westOf(String target, RelativePoint margin)
	{
		return new Relation(Type.WEST_OF, target, margin);
	}

	public static Relation eastOf(String target, RelativePoint margin)
	{
		return new Relation(Type.EAST_OF, target, margin);
	}

	public static Relation northOf(String target, RelativePoint margin)
	{
		return new Relation(Type.NORTH_OF, target, margin);
	}

	public static Relation southOf(String target, RelativePoint margin)
	{
		return new Relation(Type.SOUTH_OF, target, margin);
	}

	public static Relation overlaps(String target)
	{
		return new Relation(Type.OVERLAPS, target, null);
	}

	/** Centred on the target within the margin. */
	public static Relation alignedWith(String target, RelativePoint margin)
	{
		return new Relation(Type.ALIGNED_WITH, target, margin);
	}

	/** Sets the placement and returns this relation. */
	public Relation placed(Placement placement)
	{
		// Changes this relation in place, so every holder of the same relation sees the new
		// placement.
		this.placement = placement;
		return this;
	}

	public Type getType()
	{
		return type;
	}

	public String getTarget()
	{
		return target;
	}

	public RelativePoint getMargin()
	{
		// Null for relations made by inside and overlaps.
		return margin;
	}

	public Placement getPlacement()
	{
		return placement;
	}
}
