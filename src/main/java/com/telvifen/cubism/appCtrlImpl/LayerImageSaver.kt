/*
 * Saves one layer image into a folder held through a Ref.ObjectRef, so the folder's element is
 * read only when saving runs and may be set after the saver is built.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.util.FileUtil
import com.telvifen.util.async.ActionCallback
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * レイヤー画像を保存するクロージャー
 *
 * @param targetFolder 保存フォルダ
 * @param ex 拡張子（".png"など）
 */
internal class LayerImageSaver(
    private val layerImage: LayeredImageWrapper,
    private val targetFolder: Ref.ObjectRef<File>,
    private val ex: String
) : (ActionCallback) -> Unit {
    /**
     * ファイルに保存
     */
    override fun invoke(cb: ActionCallback) {
        saveLayer(cb)
    }

    /**
     * ファイルに保存
     */
    fun saveLayer(cb: ActionCallback) {
        // ファイル名作成（拡張子は大文字小文字を区別せずに取り除く）
        val name = layerImage.image.name
        // The extension is stripped case-insensitively: with ex ".png", "face.PNG" becomes "face",
        // while "face.jpg" is kept whole.
        val baseName = if (name.endsWith(ex, true)) name.dropLast(ex.length) else name
        val fileName: String =
            FileUtil.makeFileName(targetFolder.element, baseName,
                ex, overwrite = false)

        // ファイル保存
        val file = File(targetFolder.element, fileName)
        FileUtil.ensureDirectory(file)

        // The same callback handed to invoke is passed to the image save.
        layerImage.image.save(file, cb)

        // The total is set only after save has been called with this callback.
        cb.setTotal(1)
    }
}
