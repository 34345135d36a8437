/*
 * Replaces linked layered images with a newly loaded PSD inside one undo group. Layers are matched
 * by their folder-name path. Each model image whose current input is one of the old images is
 * switched to the same-path layers of the new PSD, keeping each input's opacity. Non-empty layers
 * that then feed no model image are imported as new model images and meshes through
 * CEPsdImport_Import.importLayer, with every other layer excluded.
 */
package com.telvifen.cubism.process.psd

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerInputData
import com.telvifen.cubism.doc.model.extension.textureInput.inputFilter.CLayerSelectorMap
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.ACLayerEntry
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.UUUndo
import java.io.File

/**
 * 取り込んだ PSD で、すでにあるレイヤー画像（素材）を差し替える: 同じ名前の道筋（フォルダ名/レイヤー名）の
 * レイヤーを、古いレイヤー画像を入力にしていたモデル画像の新しい入力にし、いまのレイヤー画像を新しい PSD に
 * 切り替える。
 */
object PsdLayerImporter {
    val instance get() = this

    fun importLayers(
        ctrl: CEAppCtrl,
        psd: CLayeredImage,
        psdFile: File,
        document: CModelingDocument,
        linkedImages: List<CLayeredImage>,
        undo: GroupUndo
    ) {
        val source: com.telvifen.cubism.doc.model.CModelSource = document.modelSource
        val manager = source.textureManager
        // The new PSD is registered as a raw image before any model image is switched to its guid.
        undo += manager.handler.addRawImageUndo(LayeredImageWrapper(psd, System.currentTimeMillis(), psdFile.lastModified(), true))
        // Empty layers are dropped. When two layers share a path, associateBy keeps the last one.
        val newLayers = psd.allLayers.filter { !it.isEmpty }.associateBy { namePath(it) }
        val oldGuids = linkedImages.map { it.guid }.toSet()

        for (modelImage in manager.allModelImages) {
            // A model image is left alone if it has no current image, its current image is not
            // being replaced, or it has no layer inputs.
            val current = modelImage.inputFilterEnv.currentImageGuid ?: continue
            if (current !in oldGuids) continue
            val oldInputs = modelImage.currentLayerInputData ?: continue
            val inputs = oldInputs.mapNotNull { input -> newLayers[namePath(input.layer)]?.let { CLayerInputData(it).also { d -> d.opacity = input.opacity } } }
            // If none of the old inputs finds a same-path layer, the model image keeps its old
            // input.
            if (inputs.isEmpty()) continue
            undo += switchInput(modelImage, psd.guid, inputs)
        }

        // どのモデル画像の入力にもならなかった新しいレイヤーは、新しいモデル画像とアートメッシュにする
        val used = manager.allModelImages.flatMap { it.currentLayerInputData.orEmpty() }.map { it.layer }.toSet()
        // used is collected after the switches above have run, so newly assigned layers count as
        // used. unused holds the guids of the remaining non-empty plain layers.
        val unused = psd.rootLayer.iterable().filterIsInstance<CLayer>().filter { !it.isEmpty && it !in used }.map { it.guid }.toSet()
        if (unused.isNotEmpty()) {
            // An existing group found for the old images is reused. Otherwise a group named after
            // the file is created through undo.
            val group = CModelImageGroup.findGroupFor(source, linkedImages)
                ?: CModelImageGroup.create(psdFile.nameWithoutExtension, psd.guid).also { undo += manager.handler.addModelImageGroupUndo(it) }
            group.addLinkedLayeredImage(psd.guid)
            // Everything except the unused layers is excluded, so importLayer builds meshes only
            // for those.
            val excludes = psd.allLayers.map { it.guid }.filter { it !in unused }.toSet()
            CEPsdImport_Import.importLayer(source, psd, psd.name, excludes, group, source.handler.createIdRegistry(), undo)
        }
    }

    /** [modelImage] の入力を、レイヤー画像 [guid] の [inputs] に切り替える（実行済みの Undo） */
    private fun switchInput(modelImage: CModelImage, guid: CLayeredImageGuid, inputs: List<CLayerInputData>): com.telvifen.undo.ACUndoable {
        // The old guid and map are captured before the change runs, so undo can restore them.
        val oldGuid = modelImage.inputFilterEnv.currentImageGuid
        val oldMap = modelImage.inputFilterEnv.layerInputData
        return UUUndo.createUndo("Replace PSD", true, {
            // Creates the selector map if it is absent; undo sets it back to null in that case.
            val map = modelImage.inputFilterEnv.layerInputData ?: CLayerSelectorMap().also { modelImage.inputFilterEnv.layerInputData = it }
            map.put(guid, inputs)
            modelImage.inputFilterEnv.currentImageGuid = guid
            if (!modelImage.linkedRawImageGuids.contains(guid)) modelImage.linkedRawImageGuids.add(guid)
            modelImage.reset()
        }, {
            modelImage.inputFilterEnv.layerInputData?.remove(guid)
            if (oldMap == null) modelImage.inputFilterEnv.layerInputData = null
            modelImage.inputFilterEnv.currentImageGuid = oldGuid
            modelImage.linkedRawImageGuids.remove(guid)
            modelImage.reset()
        })
    }

    /** フォルダ名をたどった名前（"顔/目/左目"） */
    private fun namePath(entry: ACLayerEntry): String {
        val names = ArrayList<String>()
        var e: ACLayerEntry? = entry
        // Stops at the entry whose group is null, so the root's own name is never part of the
        // path.
        while (e != null && e.group != null) {
            names.add(e.name)
            e = e.group
        }
        return names.asReversed().joinToString("/")
    }
}
