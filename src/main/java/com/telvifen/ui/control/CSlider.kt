/*
 * Wraps a Swing slider as a CWidget and forwards range, tick, track, label, inversion, orientation
 * and handle-shape properties to the underlying component. Each constructor builds the slider and
 * swaps in SliderRangeModel. That bounded range model corrects inconsistent range values and
 * notifies listeners only when a stored field changes. setOnChanged keeps one change listener at a
 * time: it wraps each change in an AdjustableValue, lets the callback decide through isChanged,
 * then writes the new or clamped value back to the slider. isIndeterminate switches the slider's
 * foreground between two configurable colors.
 */
package com.telvifen.ui.control

import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.Orientation
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.resolveAdjustingState
import com.telvifen.ui.swingImpl.PrefSizeSlider
import com.telvifen.util.MathUtil

import java.io.Serializable

import javax.swing.BoundedRangeModel
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.EventListenerList

/**
 *　スライダー
 */
class CSlider : CWidget {
    /**
     * Runs after the superclass constructor and before each secondary constructor body, so
     * jComponent already holds a slider while a constructor builds its replacement.
     */
    init {
        jComponent = PrefSizeSlider()
    }

    var textColorNormal: CColor = CColor.defaultTextColor()
    var textColorIndeterminate: CColor = CColor(4284525152L)
    /**
     * Holds the listener installed by setOnChanged so that a later call can remove it before
     * adding its replacement.
     */
    private var changeLister: ChangeListener? = null
    /**
     * True only while the change listener writes its result back to the slider; setOnChanged_exe
     * returns without registering anything while it is set.
     */
    private var isEventLock = false

    var isIndeterminate: Boolean = false
        set(v) {
            // The colors are read only when this flag is assigned, so changing textColorNormal or
            // textColorIndeterminate later has no visible effect until the flag is set again.
            field = v
            jSlider.foreground = if (v) {
                textColorIndeterminate.jColor
            } else {
                textColorNormal.jColor
            }
        }

    constructor() : super() {
        jComponent = PrefSizeSlider().apply {
            // Replaces the slider's model with a SliderRangeModel of zero extent, whose
            // constructor throws IllegalArgumentException unless min <= value <= max; updateUI
            // then reinstalls the look-and-feel delegate for the slider as now configured.
            model = SliderRangeModel(value, 0, min, max)
            updateUI()
        }
    }

    constructor(orientation: Int) : super() {
        jComponent = PrefSizeSlider(orientation).apply {
            model = SliderRangeModel(value, 0, min, max)
            updateUI()
        }
    }

    constructor(min: Int, max: Int) : super() {
        jComponent = PrefSizeSlider(min, max).apply {
            model = SliderRangeModel(value, 0, min, max)
            updateUI()
        }
    }

    constructor(min: Int, max: Int, value: Int) : super() {
        jComponent = PrefSizeSlider(min, max, value).apply {
            model = SliderRangeModel(value, 0, min, max)
            updateUI()
        }
    }

    constructor(orientation: Int, min: Int, max: Int, value: Int) : super() {
        jComponent = PrefSizeSlider(orientation, min, max, value).apply {
            model = SliderRangeModel(value, 0, min, max)
            updateUI()
        }
    }

    val jSlider: PrefSizeSlider
        get() {
            // Throws if jComponent is null or is not a PrefSizeSlider.
            return jComponent!! as PrefSizeSlider
        }

    override var isEnabled: Boolean
        get() = jSlider.isEnabled
        set(v) {
            jSlider.isEnabled = v
        }

    /**
     * スライダーノブを設置する
     */
    var value: Int
        /**
         * The accessors are renamed on the JVM so they do not clash with the explicit getValue and
         * setValue functions below, which give Java callers those names.
         */
        @JvmName("value_") get() = jSlider.value
        @JvmName("value_") set(v) {
            jSlider.value = v
        }

    fun getValue(): Int = value

    fun setValue(v: Int) {
        value = v
    }

    /**
     * スライダー可動範囲の上限
     */
    var max: Int
        get() = jSlider.maximum
        set(v) {
            jSlider.maximum = v
        }


    /**
     * スライダー可動範囲の下限
     */
    var min: Int
        get() = jSlider.minimum
        set(v) {
            jSlider.minimum = v
        }


    /**
     * メモリ（目盛り）を表示する
     */
    var showTicks: Boolean
        get() = jSlider.paintTicks
        set(v) {
            jSlider.paintTicks = v
        }


    /**
     * スライダーのトラックを表示する
     */
    var showTrack: Boolean
        get() = jSlider.paintTrack
        set(v) {
            jSlider.paintTrack = v
        }


    /**
     * メモリのラベルを表示する
     */
    var showLabels: Boolean
        get() = jSlider.paintLabels
        set(v) {
            jSlider.paintLabels = v
        }


    /**
     * 目盛りに合わせるかのトグル
     */
    var snapToTicks: Boolean
        get() = jSlider.snapToTicks
        set(v) {
            jSlider.snapToTicks = v
        }


    /**
     * スライダーの左右の反転状態
     */
    var inverted: Boolean
        get() = jSlider.inverted
        set(v) {
            jSlider.inverted = v
        }

    /**
     * 大目盛幅
     */
    var majorTickSpacing: Int
        get() = jSlider.majorTickSpacing
        set(v) {
            jSlider.majorTickSpacing = v
        }

    /**
     * 小目盛幅
     */
    var minorTickSpacing: Int
        get() = jSlider.minorTickSpacing
        set(v) {
            jSlider.minorTickSpacing = v
        }

    var orientation: Orientation
        get() {
            // Swing uses 0 for horizontal and 1 for vertical; any other stored value reads as
            // horizontal.
            return when (jSlider.orientation) {
                0 -> Orientation.HORIZONTAL
                1 -> Orientation.VERTICAL
                else -> Orientation.HORIZONTAL
            }
        }
        set(v) {
            // Any Orientation other than VERTICAL is stored as horizontal.
            jSlider.orientation = when (v) {
                Orientation.HORIZONTAL -> 0
                Orientation.VERTICAL -> 1
                else -> 0
            }
        }
    /**
     * スライダーノブの形
     */
    var isWideHandle: Boolean
        get() = this.jSlider.getClientProperty("Slider.paintThumbArrowShape") as? Boolean ?: false
        set(v) {
            // Stored as a client property for the look-and-feel to read; the getter reports false
            // when the property is absent or not a Boolean.
            this.jSlider.putClientProperty("Slider.paintThumbArrowShape", v)
        }

    fun setOnChanged(changedFunc: (AdjustableValue<Int>) -> Unit) {
        setOnChanged_exe(changedFunc)
    }

    private fun setOnChanged_exe(changedFunc: (AdjustableValue<Int>) -> Unit) {
        if (isEventLock) return

        // Removing the previous listener keeps at most one callback from this wrapper attached to
        // the slider.
        if (changeLister != null) {
            jSlider.removeChangeListener(changeLister)
        }
        changeLister = ChangeListener {
            // value reads jSlider.value, so oldValue and newValue are both the current value;
            // because SliderRangeModel keeps its value within [min, max], clamping leaves it
            // unchanged.
            val oldValue = value
            val newValue = jSlider.value
            val clampedValue = MathUtil.clamp(oldValue, min, max)


            // The callback receives the clamped and new values and decides through isChanged which
            // one is written back.
            val adjustableValue = AdjustableValue(this, clampedValue, newValue, resolveAdjustingState(this, false))

            changedFunc(adjustableValue)

            // Writing back a value the model already holds fires nothing, because
            // updateRangeProperties notifies only when a field differs.
            if (adjustableValue.isChanged) {
                try {
                    // The try/finally clears the lock even if the write to the slider throws.
                    isEventLock = true
                    value = newValue
                } finally {
                    isEventLock = false
                }
            } else {
                try {
                    isEventLock = true
                    value = clampedValue
                } finally {
                    isEventLock = false
                }
            }
        }
        jSlider.addChangeListener(changeLister)
    }


    /**
     * Bounded range model that keeps min <= value <= value + extent <= max and tracks the
     * adjusting flag; every setter funnels into updateRangeProperties.
     */
    class SliderRangeModel : BoundedRangeModel, Serializable {
        private val listenerList = EventListenerList()

        /**
         * Created lazily on the first notification and left out of serialization; it is rebuilt on
         * demand after deserialization.
         */
        @Transient
        private var changeEvent: ChangeEvent? = null

        private var value = 0
        private var extent = 0
        private var min = 0
        private var max = 100
        private var valueIsAdjusting = false


        constructor() {

        }

        /**
         * @param value    現在値
         * @param extent   表示範囲の幅（value + extent は max 以下）
         * @param min
         * @param max
         */
        constructor(value: Int, extent: Int, min: Int, max: Int) {
            // value + extent >= value rejects a negative extent and any sum that overflows Int;
            // for example, value 10 with extent Int.MAX_VALUE wraps negative and is refused.
            if (!(max >= min && value >= min && value + extent >= value && value + extent <= max)) {
                throw IllegalArgumentException("invalid range properties")
            }

            this.value = value
            this.extent = extent
            this.min = min
            this.max = max
        }


        override fun getValue(): Int {
            return this.value
        }

        override fun getExtent(): Int {
            return this.extent
        }

        override fun getMinimum(): Int {
            return this.min
        }

        override fun getMaximum(): Int {
            return this.max
        }

        override fun setValue(n: Int) {
            // Capping n at Int.MAX_VALUE - extent keeps newValue + extent from overflowing. The
            // value is then raised to min and lowered so the extent still fits; for example, min
            // 0, max 100, extent 10 and n 95 give 90.
            var newValue = Math.max(Math.min(n, Int.MAX_VALUE - extent), min)

            if (newValue + extent > max) {
                newValue = max - extent
            }

            setRangeProperties(newValue, extent, min, max, this.valueIsAdjusting);
        }

        override fun setExtent(n: Int) {
            // A negative extent becomes 0 and one reaching past max is trimmed; for example, value
            // 80, max 100 and n 30 give 20.
            var newExtent = Math.max(0, n)

            if (value + newExtent > max) {
                newExtent = max - value
            }

            setRangeProperties(this.value, newExtent, this.min, this.max, this.valueIsAdjusting)
        }

        override fun setMinimum(n: Int) {
            // Raising the minimum may push max and value up with it, and the extent shrinks to
            // fit; for example, max 100, value 10, extent 5 and n 150 give max 150, value 150,
            // extent 0.
            val newMax = Math.max(n, maximum)
            val newValue = Math.max(n, this.value)
            val newExtent = Math.min(newMax - newValue, this.extent)

            setRangeProperties(newValue, newExtent, n, newMax, this.valueIsAdjusting)
        }

        override fun setMaximum(n: Int) {
            // Lowering the maximum pulls min down if needed, then shrinks the extent and finally
            // the value so value + extent stays within n; for example, min 0, value 90, extent 20
            // and n 50 give extent 20, value 30.
            val newMin = Math.min(n, this.min)
            val newExtent = Math.min(n - newMin, this.extent)
            val newValue = Math.min(n - newExtent, this.value)

            setRangeProperties(newValue, newExtent, newMin, n, this.valueIsAdjusting)
        }

        override fun setValueIsAdjusting(b: Boolean) {
            setRangeProperties(this.value, this.extent, this.min, this.max, b)
        }

        override fun getValueIsAdjusting(): Boolean {
            return this.valueIsAdjusting
        }

        /**
         * 値を範囲内に補正して保持し、変化があり notify が true ならリスナーへ通知する
         */
        fun updateRangeProperties(value: Int, extent: Int, min: Int, max: Int, adjusting: Boolean, notify: Boolean) {
            // Corrections run in order: a min above max drops to max, max rises or min falls to
            // include the value, then the extent is trimmed to max - value and floored at 0; for
            // example, value 150, extent 10, min 0, max 100 become max 150, extent 0.
            var value = value
            var extent = extent
            var min = min
            var max = max

            if (min > max) {
                min = max
            }

            if (value > max) {
                max = value
            }

            if (value < min) {
                min = value
            }

            // The sum is computed as Long so a large extent cannot overflow past this check.
            if (extent.toLong() + value > max) {
                extent = max - value
            }

            if (extent < 0) {
                extent = 0
            }

            // Fields are stored, and listeners told, only when at least one differs, so a
            // redundant set fires no event.
            if (value != this.value || extent != this.extent || min != this.min || max != this.max || adjusting != this.valueIsAdjusting) {
                this.value = value
                this.extent = extent
                this.min = min
                this.max = max
                this.valueIsAdjusting = adjusting

                if (notify) {
                    fireStateChanged()
                }
            }
        }

        override fun setRangeProperties(value: Int, extent: Int, min: Int, max: Int, adjusting: Boolean) {
            updateRangeProperties(value, extent, min, max, adjusting, true)
        }

        override fun addChangeListener(x: ChangeListener) {
            listenerList.add(ChangeListener::class.java, x)
        }

        override fun removeChangeListener(x: ChangeListener) {
            listenerList.remove(ChangeListener::class.java, x)
        }

        protected fun fireStateChanged() {
            // EventListenerList keeps a flat array of class and listener pairs; walking it
            // backwards in steps of two calls listeners in reverse order of addition, all with the
            // same ChangeEvent.
            val listeners = listenerList.listenerList
            var i = listeners.size - 2

            while (0 <= i) {
                if (listeners[i] == ChangeListener::class.java) {
                    if (changeEvent == null) {
                        changeEvent = ChangeEvent(this)
                    }

                    (listeners[i + 1]!! as ChangeListener).stateChanged(changeEvent)
                }
                i -= 2
            }
        }

        override fun toString(): String {
            val modelString = "value=" + getValue() +
                    ", extent=" + getExtent() +
                    ", min=" + getMinimum() +
                    ", max=" + getMaximum() +
                    ", adj=" + getValueIsAdjusting()

            return javaClass.name + "[" + modelString + "]"
        }

    }

    /** Same as [isWideHandle]. */
    @JvmName("setWideHandleValue")
    fun setWideHandle(v: Boolean) {
        isWideHandle = v
    }
}
