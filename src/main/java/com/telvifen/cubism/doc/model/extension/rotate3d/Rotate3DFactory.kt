/*
 * Creates a new CRotate3DExtension with fixed rotation and perspective defaults, then chooses the
 * two parameters it maps to. It centres the camera and the centre on the current canvas and
 * finally attaches the extension to its source. applyCanvasCenter is also public, so callers can
 * re-centre existing extensions and choose which of the two point pairs are overwritten.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CParameterGuid

/**
 * [CRotate3DExtension] 新規作成用の初期値設定と対象ソースへの追加を担当する。
 */
object Rotate3DFactory {
    fun createExtension(pack: CECompletePack, source: ACParameterControllableSource): CRotate3DExtension {
        val extension = CRotate3DExtension(source)

        // These zeros are replaced straight away by applyCanvasCenter, because createExtension
        // passes both adjust flags as true.
        extension.cameraX = 0f
        extension.cameraY = 0f
        extension.centerX = 0f
        extension.centerY = 0f

        extension.rotationRangeX = 30f
        extension.rotationRangeY = 30f
        extension.perspective = 1f

        val gridSource = source.getKeyformGridSource()
        val binding0 = gridSource.getKeyformBindings().getOrNull(0)
        val binding1 = gridSource.getKeyformBindings().getOrNull(1)

        // Existing grid bindings take priority, and a missing second one falls back to a default
        // GUID. For example, a grid with one binding maps guid0 to that parameter and guid1 to
        // createDefault(). With no bindings at all, the standard angleX and angleY parameters are
        // used instead.
        if (binding0 != null || binding1 != null) {
            extension.setMappedParameterGuid0(binding0?.getParameterGuid() ?: CParameterGuid.createDefault())
            extension.setMappedParameterGuid1(binding1?.getParameterGuid() ?: CParameterGuid.createDefault())
        } else {
            val modelSource = source.modelSource
            val angleX = modelSource.parameterSourceSet[StandardParameterIds2.angleX]
            val angleY = modelSource.parameterSourceSet[StandardParameterIds2.angleY]

            extension.setMappedParameterGuid0(angleX?.guid ?: CParameterGuid.createDefault())
            extension.setMappedParameterGuid1(angleY?.guid ?: CParameterGuid.createDefault())
        }

        // The extension is centred before addExtension attaches it to the source.
        applyCanvasCenter(pack, listOf(extension))
        source.addExtension(extension)
        return extension
    }

    fun applyCanvasCenter(
        pack: CECompletePack,
        extensions: List<CRotate3DExtension>,
        adjustCamera: Boolean = true,
        adjustCenter: Boolean = true,
    ) {
        // The canvas size is taken only when the current edit mode is CModelingEditMode_Main. In
        // any other mode, width and height fall back to 0, so the centre becomes (0, 0).
        val main = pack.currentEditMode as? CModelingEditMode_Main
        val source = main?.currentModel?.source

        val width = source?.canvas?.pixelWidth?.toFloat() ?: 0f
        val height = source?.canvas?.pixelHeight?.toFloat() ?: 0f
        // For example, a 1920 by 1080 canvas gives a centre of (960, 540).
        val centerX = width / 2f
        val centerY = height / 2f

        for (extension in extensions) {
            if (adjustCamera) {
                extension.cameraX = centerX
                extension.cameraY = centerY
            }
            if (adjustCenter) {
                extension.centerX = centerX
                extension.centerY = centerY
            }
        }
    }
}
