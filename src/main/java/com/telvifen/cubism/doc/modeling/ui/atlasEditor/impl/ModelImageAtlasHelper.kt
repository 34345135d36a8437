/*
 * Stateless helper routines used by the atlas editor to link model images to texture atlases.
 * Lookups search an atlas's modelImages entries by model image GUID and use first, which throws
 * NoSuchElementException when nothing matches, so callers must pass images already placed in that
 * atlas. The reuse and visibility checks read the atlas roots and the drawable map of
 * TAE_DataModel. The undo builder swaps GUIDs on an entry in place and then refreshes the atlas
 * view and the model image list.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.editor.Editor_Texture
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList.TAE_ModelImageList
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CModelImageGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.UUUndo

internal object ModelImageAtlasHelper {

    fun findAtlasTransform(
        atlas: CTextureAtlas,
        modelImage: CModelImage
    ): CAffine {
        // Takes the first entry whose GUID matches, so if the same image is placed more than once,
        // later entries are ignored.
        return atlas.modelImages.first {
            it.modelImageGuid==modelImage.guid
        }.calcModelImageLocalToAtlasTransform()
    }


    /**
     * 指定ｔIが属しているモデルイメージと同じモデルイメージを他のテクスチャアトラスも使用しているか
     * 　※イメージの使い回し
     */
    fun containsModelImage(
        dataModel: TAE_DataModel,
        t: TAE_ModelImageList.TreeItem
    ) : Boolean {

        // 指定したTreeItemがデータに含まれているか(他のイメージリストもすべて検索)
        for (s in dataModel.atlasRoots) {
            // Only the direct children of each root layer are scanned, so layers nested deeper are
            // not examined.
            for (editNode in s.rootLayer.children) {
                val editLayer = editNode.layer

                if (editLayer is TAE__EditLayer_ModelImage) {
                    // レイヤが持つモデルイメージと、指定されたアイテムのモデルイメージが同じか？
                    val layerMI = editLayer.modelImage
                    // No atlas root is skipped, so a layer in the same atlas as t also counts as a
                    // match. The search returns on the first layer whose model image equals the
                    // item's.
                    if (layerMI==t.modelImage) {
                        // 同じモデルイメージを使用しているレイヤーがある(使いまわされている)
                        return true
                    }
                }
            }
        }

        return false
    }

    fun hasVisibleDrawable(
        dataModel: TAE_DataModel,
        t: TAE_ModelImageList.TreeItem
    ) : Boolean {
        // 指定したTreeItemを使用しているDrawableを取得して、それがVisibleかを取得する
        try {
            // A GUID missing from the map yields null, which is handled below. Any exception
            // during the lookup or the loop is printed and treated as not visible.
            val drawbles : HashSet<ACDrawableSource>? =
                dataModel.drawablesByModelImage[t.modelImage.guid]
            // nullならDrawableがないのでそもそも表示されているDrawableもない
            if (drawbles==null) {
                return false
            }

            for (drawable in drawbles) {
                if (drawable.isVisibleInHierarchy) {
                    // 一つでも表示状態なら表示されている
                    return true
                }
            }
            return false

        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }

    fun createReplaceModelImageUndo(
        dataModel: TAE_DataModel,
        atlas: CTextureAtlas,
        oldM: CModelImage, newM: CModelImage
    ): ACUndoable {
        // Exec rewrites the matching entry's GUID from oldM to newM, and undo rewrites it back.
        // Both change the same entry in place and throw if the expected GUID is absent, so exec
        // and undo must alternate.
        return UUUndo.createUndo(
            "Replace Model Image",
            true,
            {   // Exec
                atlas.modelImages.first {
                    it.modelImageGuid==oldM.guid
                }.modelImageGuid = newM.guid
            },
            {   // Undo
                atlas.modelImages.first {
                    it.modelImageGuid==newM.guid
                }.modelImageGuid = oldM.guid
            },
            {   // Post
                dataModel.atlasView?.repaint()
                dataModel.modelImageList?.apply { updateList() }
            }
        )
    }

    /**
     * モデルイメージごとに変形されたメッシュ(ArtMesh)のリストを生成する。
     *
     * アトラスに入れるモデルイメージはレンダリングされるartMeshのリストから
     * 選ばれるため、そのリストを取得する必要がある。
     */
    fun collectModelImageDrawables(
        document: CModelSource
    ) : HashMap<CModelImageGuid, CArrayList<ACDrawableSource>> {
        return Editor_Texture.collectModelImageDrawables(document)
    }
}
