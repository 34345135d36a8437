/*
 * Creates an art mesh from an image by passing every argument unchanged to
 * ArtMeshTexture.applyTexture, so the import, model image, undo and part placement all happen
 * there.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.CImageResource
import java.io.File

/**
 * 画像（スナップショットなど）からアートメッシュを作る（[ArtMeshTexture.applyTexture] と同じ）。
 */
object ArtMeshImageFactory {
    fun createFromImage(
        ctrl: CEAppCtrl,
        source: CModelSource,
        image: CImageResource,
        file: File?,
        name: String,
        groupName: String,
        keepRatio: Boolean,
        editMode: IEditMode
    ): CArtMeshSource = ArtMeshTexture.applyTexture(ctrl, source, image, file, name, groupName, keepRatio, editMode)
}
