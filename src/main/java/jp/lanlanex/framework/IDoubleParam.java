package jp.lanlanex.framework;

/**
 * A parameter holding one or more double values.
 */
public interface IDoubleParam extends IParam {

	/** The value at the index (0 for a single value). */
	double getDoubleValue(int index);
}
