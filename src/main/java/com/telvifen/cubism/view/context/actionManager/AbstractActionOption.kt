package com.telvifen.cubism.view.context.actionManager

import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cursor.CursorSet
import com.telvifen.ui.IAbstractOption

/**
 * Base for actions; the hook methods default to doing nothing, so subclasses override only what
 * they need.
 */
abstract class AbstractActionOption : IAbstractOption {
    /** サブクラスで上書きされるフラグ（既定値は false） */
    open val isFlag1 = false

    open val isContinuousGesture = false

    open val isWheelAccepted = false
    open val isFlag4 = false

    /** 有効或いは無効であるか */
    var isEnabled = true
        /**
         * Only subclasses can switch an action on or off.
         */
        protected set

    /** コマンドのカテゴリー  */
    abstract val title: ActionCategory

    /** The action goes on taking the drags of its gesture ([isContinuousGesture] unless overridden). */
    open val isDragAction: Boolean
        get() = isContinuousGesture

    /** The action goes on taking the drags of its gesture (the same as [isDragAction]). */
    open fun isDragEnabled(): Boolean = isDragAction

    /** The action takes every event of its gesture, from press to release (the same as [isContinuousGesture]). */
    open fun isContinuous(): Boolean = isContinuousGesture

    /** The action also takes wheel turns while it runs (the same as [isWheelAccepted]). */
    open fun isWheelEnabled(): Boolean = isWheelAccepted

    /** 上限値  */
    open val upperLimit: Float
        get() = Float.MAX_VALUE


    /** アクションを適用させます  */
    abstract fun apply(context: ActionContext)


    open fun onBegin(context: ActionContext) {
        // 何もしない
    }

    open fun onEnd(context: ActionContext) {
        // 何もしない
    }

    /**
     * Falls back to the global default cursor set; overrides may return null for no cursor.
     */
    open fun getDefaultSetting(context: ActionContext): CursorSet? =
        CubismSettings.instance.getDefaultCursorSet()

    override fun toString(): String = "$title : ${javaClass.simpleName}"

    /**
     * Reading always throws and writing is silently ignored, so this option map must never be
     * read.
     */
    override var _optionOfIOption: HashMap<Any, Any?>?
        get() = throw UnsupportedOperationException()
        set(value) = Unit
}
