/*
 * Event callback that refreshes the project through the wrapper's control pack, ignoring the
 * event.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import jp.lanlanex.ui.event.UiEvent

internal class ProjectUpdateHandler(
        private val wrapper: PJWrapper_ModelImageGroupWrapper
) : (UiEvent?) -> Unit {
    override fun invoke(e: UiEvent?) {
        wrapper.ctrl.updateProject()
    }
}
