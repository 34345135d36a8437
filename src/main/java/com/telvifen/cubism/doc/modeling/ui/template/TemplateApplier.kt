package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext

/**
 * テンプレートを適用する: pairs the art meshes of a fresh destination copy with the template's, with
 * the user's pairs first, then runs the application and calls [onApplied].
 */
object TemplateApplier {
    /**
     * Does nothing when there is no template or while an application is running.
     */
    fun apply(session: TemplateSession, onApplied: () -> Unit) {
        val template = session.template() ?: return
        if (session.isBusy) return

        // The application rewrites the destination copy, so every run starts from a fresh one.
        session.restoreState()
        val destination = session.destination()
        template.applyParameters()
        destination.applyParameters()

        // The pairs are rebuilt against the fresh copy before the run.
        session.updatePairs(TemplateEditContext(session))
        TemplateUtil.runWithFlag(session) {
            session.markApplied()
            destination.applyParameters()
            onApplied()
        }
    }
}
