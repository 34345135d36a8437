package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.DefaultedValue
import java.awt.Component

/**
 * ドラッグと直接入力で整数を変えるウィジェット.
 *
 * Dragging over the number changes it by [mouseDragScale] per pixel; a click lets the user type a
 * value. Each change, also one made in code through [value], is reported to [onChanged] with the
 * old and the new value (see [CSlidableFloat]).
 */
open class CSlidableInt(
    value: Int = 0,
    minimumValue: Int = Int.MIN_VALUE,
    maximumValue: Int = Int.MAX_VALUE,
    mouseDragScale: Float = 1f
) : CWidget() {

    @HideInInspector
    @get:JvmName("jSlidableFieldIntValue")
    val jSlidableFieldInt: JSlidableFieldInt = JSlidableFieldInt(mouseDragScale)

    fun getJSlidableFieldInt(): JSlidableFieldInt = jSlidableFieldInt

    /** 値が変わったときの処理 */
    var onChanged: ((DefaultedValue<Int>) -> Unit)? = null

    @JvmName("setOnChangedFunc")
    fun setOnChanged(f: (DefaultedValue<Int>) -> Unit) {
        onChanged = f
    }

    private var onStartChangeValue: (() -> Unit)? = null

    /** ドラッグや入力で値が変わり始めるときの処理を設定する (e.g. to record an undo state) */
    fun setOnStartChangeValue(f: () -> Unit) {
        onStartChangeValue = f
    }

    init {
        jComponent = jSlidableFieldInt
        // Every Int converts to Double exactly, so the default range reads back through min and
        // max unchanged.
        jSlidableFieldInt.minimum = minimumValue.toDouble()
        jSlidableFieldInt.maximum = maximumValue.toDouble()
        jSlidableFieldInt.setNumber(value.toDouble(), false)
        jSlidableFieldInt.startHandler = { onStartChangeValue?.invoke() }
        // old and new arrive as Double; toInt() drops any fraction toward zero, for example 2.7
        // becomes 2 and -2.7 becomes -2.
        jSlidableFieldInt.changeHandler = { old, new, phase ->
            onChanged?.invoke(
                DefaultedValue(
                    this, min, max, new.toInt(), isEditable, phase,
                    oldValue = old.toInt(), value = new.toInt()
                )
            )
        }
    }

    /**
     * Handlers go to both the label and the text field, not to the outer component.
     */
    override val swingMouseEventComponents: List<Component>
        get() = listOf(jSlidableFieldInt.label, jSlidableFieldInt.textField)

    override val swingKeyEventComponents: List<Component?>
        get() = listOf(jSlidableFieldInt.label, jSlidableFieldInt.textField)

    /** 値. Setting a different value reports it to [onChanged]. */
    var value: Int
        get() = jSlidableFieldInt.number.toInt()
        set(v) {
            // Int to Double is exact, so no value changes on the way in.
            jSlidableFieldInt.setNumber(v.toDouble(), true)
        }

    @JvmName("getValueFunc")
    fun getValue(): Int = value

    @JvmName("setValueFunc")
    fun setValue(v: Int) {
        value = v
    }

    var min: Int
        get() = jSlidableFieldInt.minimum.toInt()
        set(v) {
            // Changes only the lower bound; the current maximum is passed back unchanged.
            jSlidableFieldInt.setRange(v.toDouble(), jSlidableFieldInt.maximum)
        }

    @JvmName("setMinFunc")
    fun setMin(v: Int) {
        min = v
    }

    var max: Int
        get() = jSlidableFieldInt.maximum.toInt()
        set(v) {
            // Changes only the upper bound; the current minimum is passed back unchanged.
            jSlidableFieldInt.setRange(jSlidableFieldInt.minimum, v.toDouble())
        }

    @JvmName("setMaxFunc")
    fun setMax(v: Int) {
        max = v
    }

    /** 1ピクセルのドラッグで変わる値 */
    var mouseDragScale: Float
        get() = jSlidableFieldInt.dragRatio
        set(v) {
            jSlidableFieldInt.dragRatio = v
        }

    @JvmName("setMouseDragScaleFunc")
    fun setMouseDragScale(v: Float) {
        mouseDragScale = v
    }

    /** 値を変えられるか (a read-only field still shows the value) */
    var isEditable: Boolean
        get() = jSlidableFieldInt.isEditable
        set(v) {
            jSlidableFieldInt.isEditable = v
        }

    @JvmName("setEditableFunc")
    fun setEditable(v: Boolean) {
        isEditable = v
    }

    override fun toString(): String = "CSlidableInt( value=$value ) "
}
