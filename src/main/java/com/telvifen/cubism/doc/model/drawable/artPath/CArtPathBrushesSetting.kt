/*
 * Serialized list of the model's art-path brushes, with lookups by guid and by name plus curve
 * type. When an art path is pasted in, its brush reference is kept if that guid exists here.
 * Otherwise it is remapped, through the exported brush data, to a local brush with the same
 * structure, or cleared when none matches. Deep copies copy every brush.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.type.CModelImageGuid
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.Guid

/**
 * モデルが持つアートパスのブラシの一覧。
 */
@SerializableClass
class CArtPathBrushesSetting : ICopyable {

    @Serialize
    @get:JvmName("brushes_")
    val brushes: CArrayList<CArtPathBrush> = CArrayList()

    fun getBrushes(): CArrayList<CArtPathBrush> = brushes

    /** [guid] のブラシ（無ければ null） */
    fun getBrush(guid: Guid?): CArtPathBrush? = brushes.firstOrNull { it.guid == guid }

    /** [data] と同じ構造（名前・線の貼り方）のブラシ。無ければ null */
    fun searchSameStructBrushId(data: CArtPathBrush.BrushExportData): CArtPathBrush? =
        brushes.firstOrNull { it.name == data.name && it.drawingCurveType == data.drawingCurveType }

    /**
     * 貼り付けた [artPath] のブラシの参照を、このモデルの同じ構造のブラシに付け替える。このモデルに
     * 同じ GUID のブラシがあればそのまま
     */
    fun replaceCopyPastedBrushGuid(exportDatas: List<CArtPathBrush.BrushExportData>, artPath: CArtPathSource) {
        // A brush with this guid already exists in this model, so the path keeps its reference.
        if (getBrush(artPath.brushGuid) != null) return
        // When no export data has the path's guid, brushGuid is left unchanged.
        val data = exportDatas.firstOrNull { it.guid != null && it.guid == artPath.brushGuid } ?: return
        // Becomes null when no local brush matches both the name and the curve type.
        artPath.brushGuid = searchSameStructBrushId(data)?.guid
    }

    /** どれかのブラシがモデル画像 [guid] を入力にしているとき true */
    fun isUsedModelImage(guid: CModelImageGuid): Boolean =
        brushes.any { brush -> brush.textureInputs.any { (it as? CTextureInput_ModelImage)?.modelImageGuid == guid } }

    override fun deepCopy(param: CopyParam): CArtPathBrushesSetting {
        val ret = CArtPathBrushesSetting()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Copying from any other type throws IllegalStateException.
        val src = source as? CArtPathBrushesSetting ?: throw IllegalStateException("reinit type mismatch : $source")
        // The list is cleared first, so reinit replaces the brushes rather than appending to them.
        brushes.clear()
        src.brushes.mapTo(brushes) { it.deepCopy(param) as CArtPathBrush }
    }
}
