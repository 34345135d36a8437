/*
 * Regenerates the art meshes of template pairs, choosing generator settings for each form by
 * blending two fixed presets according to how widely its points are spread. generateMeshes
 * refreshes the model's appearance and sends topology will-change and changed notifications around
 * the whole batch. It filters pairs by display mode and refreshes the appearance again only if
 * some mesh was regenerated. applyMesh keeps each source's last generated mesh and its setting in
 * the host's shared cache map. It reuses the cached mesh when the setting matches, and otherwise
 * rebuilds through the source's mesh generator extension.
 */
package com.telvifen.cubism.doc.modeling.ui.template.meshBake

import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.meshGenerator.CMeshGeneratorExtension
import com.telvifen.cubism.doc.model.extension.meshGenerator.MeshGenerateSetting
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.cubism.doc.modeling.ui.template.TemplateHost
import com.telvifen.cubism.doc.modeling.ui.template.settings.DisplayMode
import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePair
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorHelper
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger

/**
 * Built only through create, which takes the host from the edit context; the host supplies the
 * display mode and the shared mesh cache.
 */
internal class MeshGenerateAction private constructor(private val context: TemplateHost) {

    private val largeSetting: MeshGenerateSetting
    private val smallSetting: MeshGenerateSetting

    /**
     * The two presets are the ends of the interpolation in settingFor; their outer densities, 25
     * and 78, set the spacing range over which the weight goes from 0 to 1.
     */
    init {
        val setting = MeshGenerateSetting()
        setting.polygonOuterDensity = 78
        setting.polygonInnerDensity = 78
        setting.polygonMargin = 15
        setting.polygonInnerMargin = 8
        setting.polygonMinMargin = 5
        setting.polygonDensityScale = 1.0f
        setting.polygonMinBoundsPt = 14
        setting.thresholdAlpha = 0
        largeSetting = setting

        val smallerSetting = MeshGenerateSetting()
        smallerSetting.polygonOuterDensity = 25
        smallerSetting.polygonInnerDensity = 25
        smallerSetting.polygonMargin = 3
        smallerSetting.polygonInnerMargin = 0
        smallerSetting.polygonMinMargin = 1
        smallerSetting.polygonDensityScale = 1.0f
        smallerSetting.polygonMinBoundsPt = 5
        smallerSetting.thresholdAlpha = 0
        smallSetting = smallerSetting
    }

    companion object {
        fun create(editContext: TemplateEditContext): MeshGenerateAction {
            return MeshGenerateAction(editContext.host)
        }
    }

    /**
     * A pair is processed when the mode is ALWAYS, or when the mode is ONLY_QUAD and the pair's
     * current form has exactly 4 points; any other mode skips every pair.
     */
    fun generateMeshes(pairs: List<TemplatePair>, callback: ActionCallback, template: ModelTemplate) {
        ModelUpdater.updateAppearance(template.model, ModelingSelectionState.instance, null)
        val mode = context.settings.displayMode
        // create returns null for an empty pair list, so both notifications are skipped in that
        // case.
        val notifier = TopologyObserverNotifier.create(pairs.map { it.wrapper })
        notifier?.fireWillChange()
        var generated = false

        for (pair in pairs) {
            callback.setTotal(2)
            val size = pair.currentForm.allPointRef.size
            if (mode != DisplayMode.ALWAYS &&
                (mode != DisplayMode.ONLY_QUAD || size != 4)
            ) {
                continue
            }
            // The point-count test above reads pair.currentForm, while the generated settings are
            // derived from pair.form.
            generateMesh(pair.wrapper.source, pair.form, context.meshCache)
            generated = true
        }

        if (generated) {
            ModelUpdater.updateAppearance(template.model, ModelingSelectionState.instance, null)
        }

        notifier?.fireChanged()
    }

    private fun generateMesh(source: CArtMeshSource, form: CArtMeshForm, map: HashMap<String, Any>) {
        applyMesh(source, settingFor(form), map)
    }

    private fun settingFor(form: CArtMeshForm): MeshGenerateSetting {
        val boundsRect = form.boundsRect
        val size = form.allPointRef.size
        val area = boundsRect.width * boundsRect.height
        // Average spacing between the form's points, enlarged
        val density = Math.sqrt(area.toDouble() / size) * 1.5f

        // Weight between the small and large presets, clamped to [0, 1]
        val densityOffset = density.toInt() - smallSetting.polygonOuterDensity
        // Example: bounds of 100 by 100 with 4 points gives a density of sqrt(2500) * 1.5 = 75, so
        // the ratio is (75 - 25) / (78 - 25) ≈ 0.94.
        val ratio = densityOffset.toFloat() / (largeSetting.polygonOuterDensity - smallSetting.polygonOuterDensity)
        val min = 0.0f
        val max = 1.0f
        val weight = if (ratio < min) min else if (ratio > max) max else ratio

        // Starts from a zeroed setting and mixes in the small preset at 1 - weight and the large
        // preset at weight.
        val setting = MeshGenerateSetting()
        setting.zero()
        setting.blend(smallSetting, 1.0f - weight)
        setting.blend(largeSetting, weight)
        setting.postBlend()
        // Both densities are then overwritten with the raw density, so only the other fields come
        // from the mix; in the example both become 75.
        setting.polygonOuterDensity = density.toInt()
        setting.polygonInnerDensity = density.toInt()

        return setting
    }

    private fun applyMesh(source: CArtMeshSource, setting: MeshGenerateSetting, map: HashMap<String, Any>) {
        // Both keys append the source guid to a fixed prefix, so every source has its own pair of
        // entries in the shared map.
        val settingKey = "KEY_LAST_MESH_SETTING" + source.guid
        val meshKey = "KEY_LAST_GENERATED_MESH" + source.guid

        val previousSetting = map[settingKey] as? MeshGenerateSetting
        val mesh = map[meshKey] as? GEditableMesh2

        // Regenerates when nothing is cached or the stored setting differs from the new one;
        // otherwise the cached mesh is remapped onto the source below.
        if (mesh == null || previousSetting != setting) {
            val existingExtension = source.extensions
                .filterIsInstance<CMeshGeneratorExtension>()
                .firstOrNull()

            // Reuse the mesh generator extension or attach a new one
            val meshExtension = if (existingExtension == null) {
                val created = CMeshGeneratorExtension()
                source.addExtension(created)
                created
            } else {
                existingExtension
            }

            val editableMesh = meshExtension.owner.editableMesh
            // The copy is taken before applySetting changes the mesh so that it can be restored;
            // the !! throws if the owner has no editable mesh.
            val backupMesh = editableMesh!!.reflectCopy() as GEditableMesh2

            applySetting(meshExtension, setting)

            val newEditableMesh = meshExtension.owner.editableMesh
            val generatedMesh = newEditableMesh!!.reflectCopy() as GEditableMesh2

            if (generatedMesh.pointCount == 0) {
                AppLogger.warn(
                    "new mesh point count is 0: " + source.id + " / " + source.localName,
                    false
                )
                // Nothing was generated; put the previous mesh back
                MeshEditorHelper.remapSourceMesh(source, backupMesh)
            } else {
                // The cache is updated only for a non-empty result, so a failed generation is
                // tried again on the next call.
                map[meshKey] = generatedMesh
                map[settingKey] = setting
            }
        } else {
            MeshEditorHelper.remapSourceMesh(source, mesh)
        }

        // Set on every path, whether the mesh was rebuilt, restored or taken from the cache.
        source.setMeshUpdatedFlag__testImpl()
    }

    private fun applySetting(extension: CMeshGeneratorExtension, setting: MeshGenerateSetting) {
        extension.meshGenerateSetting.reflectCopyFrom(setting)
        rebuildMesh(extension)
    }

    /**
     * An exception from updateMesh is logged and swallowed, so the batch continues and applyMesh
     * checks the resulting point count as usual.
     */
    private fun rebuildMesh(extension: CMeshGeneratorExtension) {
        try {
            extension.updateMesh(AdjustmentPhase.UPDATED_DIRECTLY, { })
        } catch (e: Exception) {
            AppLogger.warn("failed to rebuild mesh ", false)
        }
    }
}
