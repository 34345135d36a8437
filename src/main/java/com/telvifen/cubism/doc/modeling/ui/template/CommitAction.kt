/*
 * Turns the main panel's mapping import into a no-argument callback that calls
 * panel.onImportMappings.
 */
package com.telvifen.cubism.doc.modeling.ui.template

internal class CommitAction(private val panel: TemplateApplyController.MainPanel) : () -> Unit {
    override fun invoke() {
        panel.onImportMappings()
    }
}
