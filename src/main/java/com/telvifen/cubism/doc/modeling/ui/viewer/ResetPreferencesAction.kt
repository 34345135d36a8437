/*
 * Saves the settings panel's preferences, resets the attribute section, selects the current scene
 * index, and then loads the preferences back into the panel.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.ui.event.ActionEventWrapper

internal class ResetPreferencesAction(private val viewerMain: ViewerUI_Main) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        viewerMain.settingsPanel.savePref()
        viewerMain.attributeSection.reset()
        viewerMain.settingsPanel.setSelectedItem(ViewerUI_Main.selectedSceneIndex())
        viewerMain.settingsPanel.loadPref()
    }
}
