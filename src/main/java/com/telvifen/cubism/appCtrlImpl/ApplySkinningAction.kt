/*
 * Wraps the skinning step as a function of an ActionCallback; invoking an instance forwards to
 * ArtMeshItem.applySkinning with the controller given at construction.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.affecter.glue.deformPathSkinning.ArtMeshItem
import com.telvifen.util.async.ActionCallback

internal class ApplySkinningAction(
    private val appCtrl: CEAppCtrl
) : (ActionCallback) -> Unit {
    override fun invoke(cb: ActionCallback) {
        applySkinning(cb)
    }

    fun applySkinning(cb: ActionCallback) {
        ArtMeshItem.applySkinning(appCtrl)
    }
}
