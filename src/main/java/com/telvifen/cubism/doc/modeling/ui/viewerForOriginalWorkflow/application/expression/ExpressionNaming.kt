/*
 * Checks a proposed expression name and renames the entry only when it passes; the rename marks
 * the entry dirty unless the name is unchanged.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression

/**
 * 表情の名前を変える。空の名前と、ほかの表情と重なる名前は断る。
 */
class ExpressionNaming(private val entry: OWExpressionMotionEditableEntry) {
    enum class NameResult { ACCEPTABLE, REFUSED_BLANK, REFUSED_DUPLICATED }

    /** [newName] を確かめ、受け入れたら表情の名前にする */
    fun validateName(newName: String): NameResult {
        if (newName.isBlank()) return NameResult.REFUSED_BLANK
        // The identity check skips this entry's own item, so re-entering its current name is
        // accepted rather than reported as a duplicate.
        if (entry.project.expressions.any { it.entry !== entry && it.info.name == newName }) return NameResult.REFUSED_DUPLICATED
        entry.rename(newName)
        return NameResult.ACCEPTABLE
    }
}
