package jp.lanlanex.framework;

import jp.lanlanex.ui.clone.DeepCloneable;

/**
 * The value of a parameter (looked up by its id, see ParamLookup).
 */
public interface IParam extends DeepCloneable {
}
