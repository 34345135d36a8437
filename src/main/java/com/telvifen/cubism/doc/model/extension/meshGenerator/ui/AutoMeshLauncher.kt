/*
 * Passes the pack and optional initial point unchanged to AutoMeshGenerate_DialogType.show, giving
 * callers a single entry point.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CPoint

object AutoMeshLauncher {
    fun show(completePack: CECompletePack, initialPoint: CPoint? = null) {
        AutoMeshGenerate_DialogType.show(completePack, initialPoint)
    }
}
