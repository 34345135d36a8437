/*
 * Formats any value with its class's simple name, e.g. "abc (String)"; null gives "null (null)".
 */
package com.telvifen.cubism.view

internal object CEMainFrameCtrlDescribe : (Any?) -> CharSequence {
    fun describe(o: Any?): CharSequence = "$o (${o?.javaClass?.simpleName})"

    override fun invoke(o: Any?) = describe(o)
}
