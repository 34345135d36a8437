package com.telvifen.cubism

/**
 * 既定のオブジェクト ID の元になる名前 (the model makes each one unique).
 */
object DefaultIds {
    /** The deformer that wraps pasted objects. */
    fun wrapperDeformerId(): String = "Warp"
}
