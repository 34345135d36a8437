package com.telvifen.inspector.simpleInspectors

import app.text.Messages
import com.telvifen.inspector.ICInspector
import com.telvifen.inspector.InspectorFactory
import com.telvifen.inspector.InspectorValue
import com.telvifen.inspector.LabelPlacement
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.event.AdjustmentPhase
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent

/**
 * インスペクタの共通部分: the label and the editing control side by side, the values, the
 * enabled / editable state and the edit events.
 *
 * A subclass makes its control ([createControl]), shows the values in it ([showValues]) and
 * reports the user's edits with [edit].
 */
abstract class CInspectorBase<T> : ICInspector<T> {
    override var valueName: String = ""
    override var description: String = ""
    override var hideLabel: Boolean = false
    override var formAnimationLock: Boolean = false

    /** ラベルの配置 */
    var labelPlacement: LabelPlacement = LabelPlacement.AUTO

    /** 読み取り専用 (from the definition) */
    var isConst: Boolean = false

    /**
     * Always a copy (see setValueList), so later changes to the caller's list are neither shown
     * nor edited.
     */
    protected var values: List<T> = emptyList()

    /** The handler of [setOnUpdated]. */
    protected var updatedHandler: ((InspectorValue<T>) -> Unit)? = null
    private var onBeginEdit: ((InspectorValue<T>) -> Unit)? = null

    private var enabled = true
    private var editable = true

    /** True while the values are being shown, so the control's own events are not edits. */
    protected var showing = false
        private set

    override val isEnabled: Boolean get() = enabled
    /**
     * A const definition keeps the inspector read-only whatever setEditable is given.
     */
    override val isEditable: Boolean get() = editable && !isConst

    override fun setEnabled(v: Boolean) {
        enabled = v
        applyState()
    }

    override fun setEditable(v: Boolean) {
        editable = v
        applyState()
    }

    /** The editing control, made on first use. */
    protected val control: CWidget by lazy { createControl() }

    /**
     * Built on first use from valueName, description and labelPlacement as they are then; later
     * changes do not reach the label.
     */
    override open val mainLabel: CWidget? by lazy {
        InspectorFactory.createInspectorLabel(this, valueName, description, labelPlacement)
    }

    /**
     * Building the editor shows the current values, so values set before the editor existed appear
     * in it.
     */
    override open val editor: CWidget by lazy {
        val label = mainLabel
        CHBox().also { box ->
            if (label != null) box.add(label)
            box.add(control)
            box.setHgrow(control, FillPolicy.ALWAYS)
            updateInspector()
        }
    }

    protected abstract fun createControl(): CWidget

    /** Shows [values] in the control. */
    protected abstract fun showValues(values: List<T>)

    override fun setValueList(list: List<T>) {
        values = ArrayList(list)
        updateInspector()
    }

    override val getCurValues: List<T> get() = values

    override fun updateInspector() {
        // Swing fires listeners while showValues sets the controls; this flag makes edit drop
        // those as non-edits.
        showing = true
        try {
            showValues(values)
        } finally {
            // Reset even when showValues throws, or every later edit would be dropped.
            showing = false
        }
        // Runs after showing because the enabled state depends on the new values (none keeps the
        // control disabled).
        applyState()
    }

    override fun setOnUpdated(f: (InspectorValue<T>) -> Unit) {
        updatedHandler = f
    }

    override fun setOnBeginEdit(f: (InspectorValue<T>) -> Unit) {
        onBeginEdit = f
    }

    override fun fireBeginEditEventOfInspectableObject(phase: AdjustmentPhase) {
        onBeginEdit?.invoke(InspectorValue(this, values, null, eventSource = phase))
    }

    override fun fireChangeEventOfInspectableObject(phase: AdjustmentPhase) {
        updatedHandler?.invoke(InspectorValue(this, values, null, eventSource = phase))
    }

    /**
     * The user changed the values to [newValues]: the begin event (at the start of an edit), then
     * the change event.
     */
    protected fun edit(newValues: List<T>, phase: AdjustmentPhase = AdjustmentPhase.UPDATED_DIRECTLY) {
        // Changes made while showing or while read-only are dropped without any event.
        if (showing || !isEditable) return
        // The begin event goes out before the values change, so its handler sees the old values.
        if (phase.isStartingOrUpdated()) fireBeginEditEventOfInspectableObject(phase)
        values = newValues
        // The change event carries the new values.
        fireChangeEventOfInspectableObject(phase)
    }

    /** Gives every inspected object the value [v]. */
    protected fun editAll(v: T, phase: AdjustmentPhase = AdjustmentPhase.UPDATED_DIRECTLY) = edit(values.map { v }, phase)

    /** The value all the objects share, null when they differ (or there is none). */
    protected fun commonValue(): T? {
        // An empty list gives null, the same as differing values or a shared null.
        val first = values.firstOrNull() ?: return null
        return if (values.all { it == first }) first else null
    }

    /** Enables the control while the inspector is enabled and editable. */
    protected open fun applyState() {
        // With no objects the control stays disabled even when enabled and editable.
        val on = enabled && isEditable && values.isNotEmpty()
        // Recursive, so panels with several parts (such as the insets spinners) disable every
        // child.
        setEnabledDeep(control.jComponent, on)
    }

    /** Applies the name, description and label settings of a definition. */
    protected fun applyDefinition(name: String, description: String, hideLabel: Boolean, placement: LabelPlacement, const: Boolean, formAnimationLock: Boolean) {
        // A name left at the default keeps the current valueName; a set one is looked up as a
        // message key.
        if (name != NOT_INITIALIZED) valueName = Messages.resolveKey(name)
        if (description != NOT_INITIALIZED) this.description = Messages.resolveKey(description)
        this.hideLabel = hideLabel
        this.labelPlacement = placement
        this.isConst = const
        this.formAnimationLock = formAnimationLock
    }

    companion object {
        /**
         * The default of name and description in every Def annotation.
         */
        const val NOT_INITIALIZED = "__NOT_INITIALIZED__"

        /** The text shown for values that differ between the objects. */
        const val MIXED = "--"

        /** A widget around a Swing component. */
        fun <C : JComponent> wrap(c: C): CSwingComponent<C> = CSwingComponent(c)

        fun setEnabledDeep(c: Component, on: Boolean) {
            c.isEnabled = on
            if (c is Container) for (child in c.components) setEnabledDeep(child, on)
        }
    }
}

/** この値を出したインスペクタ（[InspectorValue.target]）に値を表示し直させる */
fun InspectorValue<*>.refresh() {
    (target as? ICInspector<*>)?.updateInspector()
}
