/*
 * Holds one boundary value of a range as a double and supports copying, ordering, display and XML
 * storage of it. deepClone builds an empty Bound and copies the value in through init. equals and
 * compareTo both compare the raw double with no tolerance, so two values that differ only by a
 * rounding error are neither equal nor ordered as the same.
 */
package jp.lanlanex.framework.range;

import jp.lanlanex.ui.clone.DeepCloneable;
import jp.lanlanex.util.MathUtil;
import jp.lanlanex.util.ColorText;
import jp.lanlanex.xml.serialize.SerializeException;
import jp.lanlanex.xml.serialize.SerializeReader;
import jp.lanlanex.xml.serialize.XmlSerializable;
import jp.lanlanex.xml.serialize.SerializeWriter;

import org.jdom.Element;

/**
 * レンジの境界値を表すクラス。
 */
public class Bound implements Comparable<Bound>, DeepCloneable, XmlSerializable {

	private static final long serialVersionUID = 1L;
	double value;

	public Bound() {
		this.value = 0;
	}

	public Bound(double v) {
		this.value = v;
	}

	@Override
	public Object deepClone() {
		Bound ret = new Bound();
		ret.init(this);
		return ret;
	}

	@Override
	public void init(Object from) {
		Bound src = (Bound) from;
		this.value = src.value;
	}

	@Override
	public String toString() {
		// Whole numbers print as a padded integer: 3.0 gives " [  3 ]" through the space flag and
		// width 3. Other values go through ColorText with 8 as its second argument.
		if(MathUtil.isInteger(value)) {
			return String.format(" [% 3d ]", (int) value);
		} else {
			return "[ " + ColorText.format(value, 8) + " ]";
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Bound)) return false;
		Bound otherB = (Bound) other;
		return (value == otherB.value) ? true : false;
	}

	public int compareTo(Bound item) {
		if (!(item instanceof Bound)) return 0;
		Bound other = item;

		if (this.value < other.value) return -1;
		else if (this.value > other.value) return 1;
		else return 0;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Deprecated
	public static String getTypeString(int type) {
		return "";
	}

	// ==========================================================================
	// XmlSerializable
	// ==========================================================================

	public void read(SerializeReader r, Element e) throws SerializeException {
		// Only the value is read back, and the type entry that write stores next to it is ignored.
		this.value = r.readDouble(e, "value");
	}

	public void write(SerializeWriter w, Element e) {
		w.writeDouble(e, "value", this.value);
		w.writeInt(e, "type", 7);
	}
}
