/*
 * Action handler that writes a tab-separated dump of every art mesh in the current modeling view's
 * model to the application log. invoke hands off to dumpArtMeshes. That method reads the view
 * context through AppSetting.appCtrl, builds one row per mesh in a StringBuilder and logs all of
 * the text in a single info call.
 */
package com.telvifen.cubism.setting

import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.log.AppLogger

/**
 * As a function object from ActionEventWrapper to Unit, it can be passed wherever such a handler
 * is expected.
 */
internal object DrawOrderDumpHandler : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        dumpArtMeshes(event)
    }

    // Logs source name, id, draw orders and base color alpha of every art mesh in the current model
    private fun dumpArtMeshes(event: ActionEventWrapper) {
        val viewContext = AppSetting.appCtrl?.completePack?.currentViewContext
        // A null from either safe call also fails this type check, so nothing is logged outside a
        // modeling view.
        if (viewContext !is CEViewContext_ModelingView) return
        // With no model loaded, the method returns before anything is built or logged.
        val curModel = viewContext.model ?: return
        // The text begins with a newline and ends with an extra blank line, so the rows stand
        // apart in the log.
        val sb = StringBuilder().apply { appendLine() }

        for (artMesh in curModel.allArtMeshes) {
            val material: GMaterial = artMesh.meshRenderer.curMaterial
            // A missing baseColor vector gives an alpha of 0f.
            val alpha: Float = material.getVector4("baseColor")?.a ?: 0f

            // The columns are source name, id, draw order, relative draw order, whether alpha is
            // non-zero, and alpha. For example, alpha 0.5 gives true then 0.5, and a missing color
            // gives false then 0.0.
            sb.append(artMesh.source.localName).append("\t")
                .append(artMesh.id).append("\t")
                .append(artMesh.drawOrder).append("\t")
                .append(artMesh.relativeDrawOrder).append("\t")
                .append(alpha != 0f).append("\t")
                .append(alpha).appendLine()
        }

        sb.appendLine()

        AppLogger.instance.info(sb.toString())
    }
}
