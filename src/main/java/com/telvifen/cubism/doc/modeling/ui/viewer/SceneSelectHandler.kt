/*
 * Scene selection listener: any selection, including null, triggers the viewer's scene update.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

internal class SceneSelectHandler(
    private val viewerMain: ViewerUI_Main
) : (ViewerUI_Main.SceneItem?) -> Unit {
    override fun invoke(item: ViewerUI_Main.SceneItem?) {
        viewerMain.updateScene()
    }
}
