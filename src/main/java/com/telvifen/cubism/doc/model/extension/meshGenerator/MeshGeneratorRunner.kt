/*
 * Regenerates an art mesh's automatic mesh during mesh editing. The generator extension is created
 * on first use. Once generation finishes, the resulting editable mesh is copied into the caller's
 * working copy, and then the canvas is repainted.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.event.AdjustmentPhase

/**
 * メッシュの編集中の自動生成: アートメッシュの生成の設定（無ければ作る）でメッシュを作り、作ったメッシュを
 * 編集中の写し（[run] の copyable）にも写す。
 */
object MeshGeneratorRunner {
    fun run(completePack: CECompletePack, source: CArtMeshSource, copyable: ICopyable?, phase: AdjustmentPhase, onFinish: () -> Unit) {
        // Uses the first mesh generator extension on the source. If there is none, one is created
        // and added before it is used.
        val generator = source.extensions.firstNotNullOfOrNull { it as? CMeshGeneratorExtension }
            ?: CMeshGeneratorExtension(source).also { source.addExtension(it) }
        generator.updateMesh(phase) {
            val mesh = source.extensions.firstNotNullOfOrNull { it as? CEditableMeshExtension }?.editableMesh
            // The working copy is updated before onFinish runs, so the callback sees the new mesh.
            // No copy is made when there is no editable mesh, no copyable, or when the copyable is
            // the mesh itself.
            if (mesh != null && copyable != null && copyable !== mesh) copyable.reinit(mesh, CopyParam.backupParam)
            onFinish()
            completePack.repaintCanvas()
        }
    }
}
