/*
 * Builds the model settings page: a deformer section with two naming flags and an art mesh section
 * with the point display flag. Each box flips its flag in the app settings immediately, and
 * revertSettings restores the three values captured at construction.
 */
package com.telvifen.cubism.appCtrlImpl.ui.settings.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.display.BaseSettingsPanel
import com.telvifen.cubism.setting.AppSetting

/**
 * モデル設定: how new deformers are named, and whether the points of art meshes are drawn.
 */
class ModelSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
    /**
     * Read once when the page is created; later changes to the settings do not update these
     * snapshots.
     */
    private val nameBasedOnSelectedParts: Boolean = AppSetting.deformer.defaultNameBasedOnSelectedParts
    private val avoidDuplicateNames: Boolean = AppSetting.deformer.adjustNameDeformerTypeAvoidDuplication
    private val showArtMeshPoint: Boolean = AppSetting.artMesh.showArtMeshPoint

    override val pageTitle: String
        get() = Messages.identity("Model")

    override fun buildPage() {
        val deformers = section(Messages.identity("Deformer"))
        deformers.add(checkBox(Messages.identity("Name new deformers after the selected parts"), nameBasedOnSelectedParts) {
            AppSetting.deformer.defaultNameBasedOnSelectedParts = !AppSetting.deformer.defaultNameBasedOnSelectedParts
        })
        deformers.add(checkBox(Messages.identity("Avoid duplicate deformer names"), avoidDuplicateNames) {
            AppSetting.deformer.adjustNameDeformerTypeAvoidDuplication = !AppSetting.deformer.adjustNameDeformerTypeAvoidDuplication
        })
        val artMeshes = section(Messages.identity("ArtMesh"))
        artMeshes.add(checkBox(Messages.identity("Show ArtMesh Point"), showArtMeshPoint) {
            AppSetting.artMesh.showArtMeshPoint = !AppSetting.artMesh.showArtMeshPoint
            // The point display is drawn on the canvas, so the canvas is repainted for the toggle
            // to show at once.
            appCtrl.completePack.repaintCanvas()
        })
        contentContainer().add(deformers)
        contentContainer().add(artMeshes)
    }

    override fun revertSettings() {
        AppSetting.deformer.defaultNameBasedOnSelectedParts = nameBasedOnSelectedParts
        AppSetting.deformer.adjustNameDeformerTypeAvoidDuplication = avoidDuplicateNames
        AppSetting.artMesh.showArtMeshPoint = showArtMeshPoint
        // Repaints as the toggle does, so the canvas shows the restored point flag.
        appCtrl.completePack.repaintCanvas()
    }
}
