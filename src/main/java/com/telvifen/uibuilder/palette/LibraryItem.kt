/*
 * Palette entry that shows its display name and, when placed, produces a new object: a deep copy
 * of its stored widget when one is set, otherwise a new instance of the class named by className,
 * created by reflection.
 */
package com.telvifen.uibuilder.palette

import com.telvifen.core.ICopyable
import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import java.awt.datatransfer.DataFlavor

/**
 * ライブラリブラウザに表示されるアイテムクラス
 */
class LibraryItem {
    /** 表示名称 */
    var displayName = ""
        private set

    /** 作成するクラス名 */
    var className = ""
        private set

    /** 指定時はWidgetをコピーして使う */
    private var widget: CWidget? = null

    /** アイコン画像 */
    var icon: CIcon? = null
        private set


    override fun toString(): String {
        return this.displayName
    }

    /**
     * このアイテムからインスタンスを生成する
     */
    fun createInstance(): Any {
        // The widget path goes through ICopyable.deepCopy and then revalidates the copy before
        // returning it.
        return if (widget != null) {
            val instance = (widget!! as ICopyable).deepCopy() as CWidget
            instance.revalidate()
            instance
        } else {
            Class.forName(this.className).newInstance()
        }
    }

    companion object {
        /** このアイテムクラスオブジェクトをDrag&Dropで送る際に指定するタイプ */
        private val dataFlavor = DataFlavor(LibraryItem::class.java, "UBLibraryItem flavor")
    }

}
