package com.telvifen.inspector

import com.telvifen.inspector.simpleInspectors.CInspector_CInspectableObject
import com.telvifen.ui.CWidget

/**
 * [AInspectableObject] を編集するUI. The inspector that shows it sets [inspector] and [values]
 * and calls [updateWidget] whenever the values are shown again. The UI reports its edits through
 * [inspector] (fireBeginEditEventOfInspectableObject / fireChangeEventOfInspectableObject).
 */
abstract class AInspectableUiFactory<T> {
    /** The inspector that shows this UI. */
    lateinit var inspector: CInspector_CInspectableObject<T>

    /** The objects being edited. */
    @get:JvmName("values_")
    var values: List<T> = emptyList()

    /**
     * The property getter is renamed values_ on the JVM, so this method can keep the name
     * getValues without a signature clash.
     */
    fun getValues(): List<T> = values

    /** The editing widget. */
    abstract val widget: CWidget

    /** Whether the UI follows the form animation lock. */
    open val isFormAnimationLockSupported: Boolean = false

    /** Shows [values] again. */
    abstract fun updateWidget()
}
