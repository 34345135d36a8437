/*
 * No-argument callback that refreshes the project through the wrapper's control pack, fit for
 * deferred execution.
 */
package com.telvifen.cubism.view.palette.project.projectTree

internal class UpdateProjectAction(
        private val wrapper: PJWrapper_ModelImageGroupWrapper
) : Function0<Unit> {
    override fun invoke() {
        wrapper.ctrl.updateProject()
    }
}
