package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.view.palette.inspector.InspectorSelectionManager
import com.telvifen.type.Guid
import com.telvifen.util.UUOption

/**
 * 複数選択時の一括設定の確認: an edit of a value that is set to several selected objects at once
 * (for example one clipping mask list for all) replaces their differing values, so the user is
 * asked once per edit before it goes ahead.
 *
 * @param message the question
 * @param needsConsent whether a value is one to ask about (an empty value needs no consent)
 * @param currentValues the current values of a selected drawable
 */
class ConsentChecker<T>(
    private val message: String,
    private val needsConsent: (T) -> Boolean,
    private val currentValues: (ACDrawableSource) -> Collection<*>,
) {
    /** The edit last asked about, so that the objects of one edit are asked once. */
    private var lastAsked: Any? = null
    private var lastAnswer = true
    /** The objects already answered for [lastAsked]; one of them again means a new edit. */
    private val answeredGuids = mutableSetOf<Guid>()

    /**
     * Whether the value [value] may be set to the object [guid]: with one selected drawable, or
     * when all selected drawables have the same values, always; else the user is asked (once for
     * all objects of the edit).
     */
    fun checkConsent(guid: Guid, value: T, selection: InspectorSelectionManager): Boolean {
        // An empty value replaces nothing, so it goes ahead without a question.
        if (!needsConsent(value)) return true
        // A selected object counts if it is a drawable source itself or is an instance whose
        // source is one. Anything else is left out of the comparison.
        val drawables = selection.selectedObjects.mapNotNull {
            (it as? ACDrawableSource) ?: ((it as? com.telvifen.cubism.doc.model.ACParameterControllable)?.source as? ACDrawableSource)
        }
        // Values are compared as ordered lists, so [a, b] and [b, a] differ. With zero or one
        // drawable, or equal values, nobody is asked.
        if (drawables.size <= 1 || drawables.map { currentValues(it).toList() }.distinct().size <= 1) return true
        val key = Pair(value, drawables.map { it.guid })
        // The same value on the same selection is one edit only while each guid comes once. A
        // repeated guid fails add() and starts a new question.
        if (key == lastAsked && answeredGuids.add(guid)) return lastAnswer
        lastAsked = key
        answeredGuids.clear()
        answeredGuids.add(guid)
        // A cancel is remembered too, so the other objects of this edit are refused without asking
        // again.
        lastAnswer = UUOption.confirmYesCancelOnFrame(message)
        return lastAnswer
    }

}
