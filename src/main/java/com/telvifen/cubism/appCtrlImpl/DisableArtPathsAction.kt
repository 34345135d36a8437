/*
 * Provides a stateless function that sets isEnabled to false on every art path of a model;
 * PsdExporter passes it into PSD rendering.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.CModel

/**
 * 全ArtPathsのisEnabledをfalseに設定
 */
internal object DisableArtPathsAction : (CModel) -> Unit {
    override fun invoke(model: CModel) {
        disableArtPaths(model)
    }

    fun disableArtPaths(model: CModel) {
        for (artPath in model.allArtPaths) {
            artPath.isEnabled = false
        }
    }
}
