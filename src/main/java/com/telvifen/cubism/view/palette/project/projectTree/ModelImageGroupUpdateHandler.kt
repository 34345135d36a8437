/*
 * Event callback that defers a project refresh through UiThreads.invokeLater.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.util.UiThreads
import jp.lanlanex.ui.event.UiEvent

private class ModelImageGroupUpdateHandler(val wrapper: PJWrapper_ModelImageGroupWrapper) : (UiEvent?) -> Unit {
    override fun invoke(e: UiEvent?) {
        // The event is ignored and may be null.
        UiThreads.invokeLater(UpdateProjectAction(wrapper))
    }
}
