/*
 * Creates an art path only when the caller skips the version check or the model's target version
 * supports art paths; in every other case it returns null without touching the model. The actual
 * creation, including recording the undo into the group, is left entirely to ArtPathHandler.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.undo.GroupUndo

/**
 * 新しいアートパスを作ってモデルに加える。
 */
object ArtPathFactory {
    /**
     * 名前 [name]・ID [id] のアートパスを [parent] の中（描画順 [order]）に作り、その Undo を [undo] に積む。
     *
     * @param checkVersion true なら、モデルの対象バージョンがアートパスに対応していないときは作らない
     * @return 作ったアートパス（作らなかったときは null）
     */
    fun createArtPath(
        main: CModelingEditMode_Main,
        name: String,
        modelSource: CModelSource,
        id: CDrawableId?,
        parent: ACParameterControllableSource?,
        order: Int?,
        undo: GroupUndo,
        checkVersion: Boolean
    ): CArtPathSource? {
        // With checkVersion false the version test is skipped, so such callers can create an art
        // path even in a model whose target version CArtPath does not report as supported.
        if (checkVersion && !CArtPath.isSupportedVersion(modelSource.targetVersion)) return null
        return ArtPathHandler.createArtPath(main, name, modelSource, id, parent, order, undo)
    }
}
