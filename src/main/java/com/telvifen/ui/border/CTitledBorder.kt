/*
 * Wraps a Swing TitledBorder as a CBorder. The title and border properties rebuild the
 * TitledBorder from the new value and the other current one. The constructors accept a CBorder, a
 * flag for an etched line, or a ready-made TitledBorder.
 */
package com.telvifen.ui.border

import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.StringDef
import javax.swing.border.TitledBorder

/**
 * タイトルを設定できる境界線を作成します。
 */
@Suppress("MemberVisibilityCanBePrivate")
class CTitledBorder : CBorder {
    /**
     * 内部 [TitledBorder] を取得します。
     */
    @HideInInspector
    val jTitledBorder: TitledBorder
        get() = jBorder!! as TitledBorder

    /**
     * この [TitledBorder] のタイトルを設定・取得します。
     */
    @StringDef(order = 100)
    open var title: String
        get() = jTitledBorder.title
        set(title) {
            // Only the inner border and title are carried over, so the new instance starts with
            // TitledBorder's default justification, position, font and color.
            jBorder = TitledBorder(jTitledBorder.border, title)
        }

    /**
     * この [TitledBorder] の境界線を設定・取得します。
     */
    @ObjectDef(order = 150)
    open var border: CBorder?
        get() = fromJBorder(jTitledBorder.border)
        set(border) {
            // When border is null, the TitledBorder gets a null inner border, and Swing then
            // paints the look-and-feel default.
            jBorder = TitledBorder(border?.jBorder, jTitledBorder.title)
        }

    /**
     * デフォルトコンストラクター。タイトルは "title" となっています。
     */
    constructor() {
        // The default title is the literal text "title", with the look-and-feel default border.
        jBorder = TitledBorder("title")

    }

    /**
     * 指定されたタイトルと境界線でこのボーダーを作成します。
     *
     * @param title       タイトル。
     * @param _border        このコンポーネントの境界線。 `null` の場合は、デフォルトの境界線が使用されます。
     */
    constructor(title: String, _border: CBorder? = null) {

        // A null _border is kept apart so that the one-argument TitledBorder is used, with its
        // default inner border.
        jBorder = if(_border == null){
            TitledBorder(title)
        }else{
            // The TitledBorder holds whatever jBorder _border has at this moment, not the CBorder
            // wrapper.
            TitledBorder(_border.jBorder,title)
        }
    }

    /**
     * タイトルと境界線を指定して、[CTitledBorder]を作成します。
     * @param title       タイトル。
     * @param etchedLine    タイトルの周りにエッチングされた境界線を使用する場合は `true`、それ以外の場合は `false`
     */
    constructor(title: String, etchedLine: Boolean) :this(
        title,
        if(etchedLine)
            CEtchedBorder()
        else
            null
    )

    /**
     * 指定された [TitledBorder] を使用して [CTitledBorder] を作成します。
     *
     * @param border タイトル付き境界線。
     */
    constructor(border: TitledBorder) {
        jBorder = border
    }


    /**
     * The border part is printed with the toString of the CBorder returned by the border getter.
     */
    override fun toString(): String {
        return "CTitledBorder(" +
                " title = $title" +
                " , border = $border" +
                " )"
    }
}
