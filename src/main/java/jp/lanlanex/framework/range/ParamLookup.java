/*
 * Resolves a parameter ID to its current parameter object for range interpolation.
 */
package jp.lanlanex.framework.range;

import jp.lanlanex.framework.ID;
import jp.lanlanex.framework.IParam;

public interface ParamLookup {
	/**
	 * 指定されたIDを持つパラメータを返す。 該当するパラメータが存在しない場合はnullを返す。
	 */
	public IParam getParam(ID.Param id);

	public void dump();
}
