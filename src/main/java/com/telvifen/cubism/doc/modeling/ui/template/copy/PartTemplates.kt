/*
 * Turns a selection of art meshes and deformers into a new model document. exportTemplate splits
 * the selection by type and stops with a warning when both lists are empty. Otherwise it builds a
 * pruned copy through ModelTemplateBuilder and gives it the source's name. openAsNewDocument packs
 * the copy's objects into PartExportData and round-trips that data through serialization. It then
 * opens a blank model source with the copy's canvas size and pastes the data into it through the
 * current main edit mode.
 */
package com.telvifen.cubism.doc.modeling.ui.template.copy

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.selection.clipboard.PartExportData
import com.telvifen.cubism.doc.selection.clipboard.PartExportData.Companion.buildExportData
import com.telvifen.cubism.doc.selection.clipboard.PasteOptions
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CPartGuid
import com.telvifen.util.log.AppLogger

/**
 * モデルの中のパーツの組み合わせから、モデルとして再利用できるようなテンプレートを作成する。
 *
 * [PartExportData]のエクスポート・インポートを利用して、新規ドキュメントに貼り付ける。
 */
class PartTemplates {


    companion object Exporter {


        /**
         * 基本形モデルを作成する。ドキュメントを開く。
         */
        fun exportTemplate(
            source: CModelSource,
            selectables: List<ACParameterControllableSource>
        ) {
            // Selected objects that are neither art meshes nor deformers are ignored.
            val artMeshGuids = selectables.filterIsInstance<CArtMeshSource>().map { it.guid }
            val deformerGuids = selectables.filterIsInstance<ACDeformerSource>().map { it.guid }

            // オブジェクトが選択されていない...
            if (artMeshGuids.isEmpty() && deformerGuids.isEmpty()) {
                AppLogger.warn("no templatable object selected")
                return
            }

            // コピー
            val copy = ModelTemplateBuilder(source, artMeshGuids, deformerGuids).buildCopy()
            // The new document is created under this name.
            copy.name = source.name

            // 新規ドキュメントとして開く
            openAsNewDocument(copy)
        }

        private fun openAsNewDocument(copy: CModelSource) {

            val ctrl = CEAppCtrl.getInstance()

                // Only the root part is left out of the exported objects.
                val copiedObjects = copy.allObjects.filter {
                    it !is CPartSource || it.guid != CPartGuid.root
                }

                val exported = PartExportData(isCut = false)
                exported.buildExportData(copy, copiedObjects)


                // Deserializing the bytes yields a fresh PartExportData object graph, which is
                // what gets pasted instead of the one built from the copy.
                val sUnserialized2 =
                    UUSerialize.serializeToBytes(exported, version = -1)

                val data = UUSerialize.deserializeFromBytes(sUnserialized2)!! as PartExportData

                // ドキュメントを開く
                val newSource = CModelSource.create(copy.name, copy.canvas.pixelWidth, copy.canvas.pixelHeight)
                ctrl.openModelDocument(newSource.name, newSource, null, true, null)

                // If the current edit mode is not the main modeling mode, the new document stays
                // open but nothing is pasted.
                val main = ctrl.currentEditMode as? CModelingEditMode_Main ?: return
                // Checks that the document just opened is the one holding newSource.
                assert(main.currentModel?.source?.guid == newSource.guid)
                // The assertion expects the new document and the data's fileContentInstanceGuid
                // to differ.
                assert(main.doc.fileContentInstanceGuid != data.fileContentInstanceGuid)

                PartExportData.pasteExportData(main, newSource, data, PasteOptions())

                // Verifies the new model after the paste.
                newSource.verify(true)
        }

    }
}
