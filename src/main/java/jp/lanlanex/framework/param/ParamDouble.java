/*
 * Holds one double under a parameter id. getDoubleValue ignores its index, so every index returns
 * the same value. deepClone and init copy both fields.
 */
package jp.lanlanex.framework.param;

import jp.lanlanex.framework.ID;
import jp.lanlanex.framework.IDoubleParam;

/**
 * A parameter with a single double value.
 */
public class ParamDouble implements IDoubleParam {
	ID.Param id;
	double value;

	public ParamDouble(ID.Param id, double value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public double getDoubleValue(int index) {
		return value;
	}

	@Override
	public Object deepClone() {
		return new ParamDouble(id, value);
	}

	@Override
	public void init(Object from) {
		// A from that is not a ParamDouble throws ClassCastException.
		ParamDouble src = (ParamDouble) from;
		this.id = src.id;
		this.value = src.value;
	}

	@Override
	public String toString() {
		return id + " = " + value;
	}
}
