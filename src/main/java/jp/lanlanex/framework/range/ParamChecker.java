package jp.lanlanex.framework.range;

import java.util.ArrayList;

import jp.lanlanex.framework.ID;

/**
 * RangeのtargetParamIDとそのpivotsの階層の中からIDを取得するためのインターフェース。
 *
 */
public interface ParamChecker {

	/**
	 * このインターフェースを実装するオブジェクトは、この関数を通じて自分のパラメータIDを呼び出し元に返す。
	 *
	 * @param ids
	 *            このオブジェクトが保持する{@link ID.Param Param}が列挙される。
	 */
	public void checkParam(ArrayList<ID.Param> ids);
}
