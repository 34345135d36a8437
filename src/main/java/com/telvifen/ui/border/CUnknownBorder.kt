/*
 * Holds any Swing Border that has no specific CBorder wrapper, either a given one or the one from
 * CBorder.createDefaultJBorder.
 */
package com.telvifen.ui.border

import javax.swing.border.Border

/**
 * 未知のボーダーを表します。
 */
class CUnknownBorder : CBorder {
    /**
     * デフォルトコンストラクタ
     */
    constructor(){
        jBorder = CBorder.createDefaultJBorder()
    }

    /**
     * 指定された [Border] を使用してこのオブジェクトを作成します。
     *
     * @param jBorder ベースボーダー。
     */
    constructor(jBorder: Border) {
        // The given Border is stored without change.
        this.jBorder = jBorder
    }

    override fun toString(): String {
        // The runtime class name is included because it is the only way to tell which kind of
        // border is wrapped.
        return "CUnknownBorder(" +
                " jBorder = $jBorder" +
                " , jBorder.javaClass = ${jBorder::class.java.name}" +
                ")"
    }
}
