/*
 * Imports one image as a new art mesh in a single undoable edit. The image is registered as a raw
 * layered image, linked to a model image group found or created by name, turned into a model image
 * placed on the canvas, and bound to a new art mesh added to a part. Each step adds its undo to
 * the edit begun at the start, and the links, model instances and views are refreshed when the
 * edit ends.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.model.texture.TextureInputUtil
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.CImageResource
import com.telvifen.type.CAffine
import java.io.File

/**
 * 画像ひとつからアートメッシュを作る: 画像をレイヤー画像（素材）としてモデルに加え、そのモデル画像を
 * グループ [groupName] に作り、それを貼るアートメッシュを選んだパーツ（無ければルートパーツ）の先頭に置く。
 */
object ArtMeshTexture {
    /**
     * @param keepRatio 縦横比を保ってキャンバスに収める（false ならキャンバスいっぱいに伸ばす。
     *  画像がキャンバスより小さく縦横比を保つときは等倍で中央に置く）
     */
    fun applyTexture(
        ctrl: CEAppCtrl,
        source: CModelSource,
        image: CImageResource,
        file: File?,
        name: String,
        groupName: String,
        keepRatio: Boolean,
        editMode: IEditMode
    ): CArtMeshSource {
        val undo = editMode.beginEdit("Import Image")
        val manager = source.textureManager
        val layered = CLayeredImage(image, file)
        layered.name = name
        undo += manager.handler.addRawImageUndo(LayeredImageWrapper(layered, System.currentTimeMillis(), file?.lastModified() ?: -1L, false))

        val group = manager.modelImageGroups.firstOrNull { it.groupName == groupName }
            ?: CModelImageGroup.create(groupName, layered.guid).also { undo += manager.handler.addModelImageGroupUndo(it) }
        group.addLinkedLayeredImage(layered.guid)

        val modelImage = CModelImage.createFromLayers(name, layered, layered.allLayers, fitToCanvas(source, image.width, image.height, keepRatio))
        undo += manager.handler.addModelImageUndo(group, modelImage)

        val artMesh = CEPsdImport_Import.createArtMesh(source, modelImage)
        val selected = (editMode.selector.getSelected().firstOrNull() as? ACParameterControllableSelection)?.source
        // The selected object is used if it is a part, and its parent otherwise; with no
        // selection, the root part takes the mesh.
        val part = selected as? CPartSource ?: selected?.parent ?: source.rootPart
        // Index 0 puts the mesh first among the part's children.
        undo += part.handler.addPartChild(artMesh, 0)
        undo += source.handler.addObjectUndo(artMesh)
        TextureInputUtil.bindArtMesh(artMesh, source, !manager.isTextureInputModelImageMode)

        editMode.endEdit {
            manager.handler.relinkLinkedRawImages()
            source.updateModelInstances()
            ctrl.completePack.updateProject()
            ctrl.completePack.updatePartPalette()
            ctrl.completePack.repaintCanvas()
        }
        return artMesh
    }

    /** 画像（[w] x [h]）のピクセルからキャンバスへの変換 */
    private fun fitToCanvas(source: CModelSource, w: Int, h: Int, keepRatio: Boolean): CAffine {
        val cw = source.canvas.pixelWidth.toDouble()
        val ch = source.canvas.pixelHeight.toDouble()
        // Any size that is zero or negative gives the identity transform.
        if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) return CAffine()
        return if (keepRatio) {
            // With keepRatio, a 1000 x 800 canvas and a 2000 x 1000 image give s = min(1, 0.5,
            // 0.8) = 0.5 and an offset of (0, 150). A 400 x 200 image keeps s = 1 and gets an
            // offset of (300, 300).
            val s = minOf(1.0, cw / w, ch / h)
            CAffine().apply {
                translate((cw - w * s) / 2, (ch - h * s) / 2)
                scale(s, s)
            }
        } else {
            CAffine().apply { scale(cw / w, ch / h) }
        }
    }
}
