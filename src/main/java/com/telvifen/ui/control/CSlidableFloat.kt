package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.DefaultedValue
import java.awt.Component
import java.awt.Dimension
import java.awt.Point

/**
 * ドラッグと直接入力で実数を変えるウィジェット.
 *
 * Dragging over the number changes it by [mouseDragScale] per pixel; a click lets the user type a
 * value. Each change, also one made in code through [value], is reported to [onChanged] with the
 * old and the new value; a drag reports START_ADJUSTING, ADJUSTING ... and ends with
 * END_ADJUSTING, a single change UPDATED_DIRECTLY.
 */
open class CSlidableFloat(
    value: Float = 0f,
    minimumValue: Float = -Float.MAX_VALUE,
    maximumValue: Float = Float.MAX_VALUE,
    digits: Int = 3,
    mouseDragScale: Float = 0.1f
) : CWidget() {

    /**
     * 値を入力で編集される数値欄 (the source that a [FloatInputDialog] edits).
     */
    interface SliderSource {
        /** 表示の書式 (null for the default) */
        fun customFormat(): String?

        fun defaultFormat(): String

        fun value(): Float

        /** 入力中の値をすぐに反映するか */
        fun isAutoApplyEnabled(): Boolean

        fun getLocationOnScreen(): Point

        fun getPreferredSize(): Dimension

        /** 値を設定する (without reporting it) */
        fun setValue(value: Float, update: Boolean)

        /** 入力された値を確定する (reported as a change) */
        fun commitValue(value: Float)

        /** 入力が終わったときに呼ばれる */
        fun onEditFinished()
    }

    /**
     * The getter is renamed so that it does not clash on the JVM with the explicit
     * getJSlidableFieldFloat() below.
     */
    @HideInInspector
    @get:JvmName("jSlidableFieldFloatValue")
    val jSlidableFieldFloat: JSlidableFieldFloat = JSlidableFieldFloat(mouseDragScale)

    fun getJSlidableFieldFloat(): JSlidableFieldFloat = jSlidableFieldFloat

    /** 値が変わったときの処理 */
    var onChanged: ((DefaultedValue<Float>) -> Unit)? = null

    /**
     * Renamed because it has the same JVM signature as the setter of the onChanged property.
     */
    @JvmName("setOnChangedFunc")
    fun setOnChanged(f: (DefaultedValue<Float>) -> Unit) {
        onChanged = f
    }

    private var onStartChangeValue: (() -> Unit)? = null

    /** ドラッグや入力で値が変わり始めるときの処理を設定する (e.g. to record an undo state) */
    fun setOnStartChangeValue(f: () -> Unit) {
        onStartChangeValue = f
    }

    /**
     * changeHandler is assigned only after the first setNumber, so the initial value never reaches
     * onChanged.
     */
    init {
        jComponent = jSlidableFieldFloat
        jSlidableFieldFloat.minimum = minimumValue.toDouble()
        jSlidableFieldFloat.maximum = maximumValue.toDouble()
        jSlidableFieldFloat.digits = digits
        jSlidableFieldFloat.setNumber(value.toDouble(), false)
        // onStartChangeValue is read when the handler runs, so a handler set after construction
        // still takes effect.
        jSlidableFieldFloat.startHandler = { onStartChangeValue?.invoke() }
        // old and new arrive as Double and are narrowed to Float. min, max and isEditable are read
        // at the moment of the change, not at construction.
        jSlidableFieldFloat.changeHandler = { old, new, phase ->
            onChanged?.invoke(
                DefaultedValue(
                    this, min, max, new.toFloat(), isEditable, phase,
                    oldValue = old.toFloat(), value = new.toFloat()
                )
            )
        }
    }

    /**
     * The widget's mouse and key handlers go to both inner parts, the label and the text field,
     * not to the outer component.
     */
    override val swingMouseEventComponents: List<Component>
        get() = listOf(jSlidableFieldFloat.label, jSlidableFieldFloat.textField)

    override val swingKeyEventComponents: List<Component?>
        get() = listOf(jSlidableFieldFloat.label, jSlidableFieldFloat.textField)

    /** 値. Setting a different value reports it to [onChanged]. */
    var value: Float
        get() = jSlidableFieldFloat.number.toFloat()
        set(v) {
            // Passes true where the constructor passes false for the same call.
            jSlidableFieldFloat.setNumber(v.toDouble(), true)
        }

    @JvmName("getValueFunc")
    fun getValue(): Float = value

    @JvmName("setValueFunc")
    fun setValue(v: Float) {
        value = v
    }

    var min: Float
        get() = jSlidableFieldFloat.minimum.toFloat()
        set(v) {
            // Changes only the lower bound; the current maximum is passed back unchanged.
            jSlidableFieldFloat.setRange(v.toDouble(), jSlidableFieldFloat.maximum)
        }

    @JvmName("setMinFunc")
    fun setMin(v: Float) {
        min = v
    }

    var max: Float
        get() = jSlidableFieldFloat.maximum.toFloat()
        set(v) {
            jSlidableFieldFloat.setRange(jSlidableFieldFloat.minimum, v.toDouble())
        }

    @JvmName("setMaxFunc")
    fun setMax(v: Float) {
        max = v
    }

    /** 小数点以下の表示桁数 */
    var keta: Int
        get() = jSlidableFieldFloat.digits
        set(v) {
            jSlidableFieldFloat.digits = v
        }

    @JvmName("setKetaFunc")
    fun setKeta(v: Int) {
        keta = v
    }

    /** 入力欄の小数点以下の桁数 */
    var textKeta: Int
        get() = jSlidableFieldFloat.textDigits ?: keta
        set(v) {
            // Once set, the text field's digit count no longer follows keta. The getter falls back
            // to keta only while textDigits is null.
            jSlidableFieldFloat.textDigits = v
        }

    /** 1ピクセルのドラッグで変わる値 */
    var mouseDragScale: Float
        get() = jSlidableFieldFloat.dragRatio
        set(v) {
            jSlidableFieldFloat.dragRatio = v
        }

    @JvmName("setMouseDragScaleFunc")
    fun setMouseDragScale(v: Float) {
        mouseDragScale = v
    }

    /** 値を変えられるか (a read-only field still shows the value) */
    var isEditable: Boolean
        get() = jSlidableFieldFloat.isEditable
        set(v) {
            jSlidableFieldFloat.isEditable = v
        }

    @JvmName("setEditableFunc")
    fun setEditable(v: Boolean) {
        isEditable = v
    }

    override fun toString(): String = "CSlidableFloat( value=$value ) "
}
