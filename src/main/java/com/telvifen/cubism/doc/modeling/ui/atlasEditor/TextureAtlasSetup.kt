/*
 * Runs the texture atlas editing flow for the current modeling document. If the texture manager
 * has no atlas yet, an inspector dialog collects the name, size and layout settings, one atlas is
 * added, and the editor is asked to auto-fill it with the chosen layout. Next, atlas entries whose
 * model image has no users in the collected usage map are offered for removal, and Cancel at that
 * prompt ends the flow. Last, the atlas dialog opens, and only if it returns true is the edit
 * action fired, the view refreshed and the model instances updated.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.texture.CTextureManager
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.editor.Editor_Texture
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.LayoutSettings
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.DialogResult
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption

/**
 * テクスチャアトラスの結合処理を行うクラス
 * @see [setupTextureAtlas]
 */

object TextureAtlasSetup {

    /**
     * テクスチャアトラス結合ダイアログを表示して、テクスチャアトラスの結合処理を行う
     * @param mainDoc メインドキュメント
     */
    fun setupTextureAtlas(mainDoc: CECompletePack) {
        // Any other document type ends the flow silently, because every later step needs a
        // modeling document's model source.
        val doc = mainDoc.currentDoc as? CModelingDocument ?: return
        val textureManager = doc.modelSource.textureManager

        var runAutoFill = false
        var autoLayout: LayoutSettings? = null

        // The creation dialog appears only when no atlas exists; when atlases are already present,
        // the flow goes straight to cleanup and editing.
        if (textureManager.textureAtlases.size == 0) {
            // 用意されているAtlasがない場合はダイアログでサイズ、Atlas一枚にしては大きすぎないかどうか
            ViewStateGate.isOverLimit(0, null, true)

            val setting = Editor_Texture.TextureAtlasSetting_Ext.create(
                doc.modelSource
            )
            // validateTextureAtlas is passed in as the check on the entered size; a false result
            // ends the flow before any atlas is added.
            val dialog = UUOption.instance.showInspectorDialog(
                Messages.instance.translate("CUB3-0343"),
                setting,
                null,
                400,
                GuiUtils.getTopFrame(),
                BoundsKeyManager.BoundsKey.TextureAtlasEditor,
                validate = TextureAtlasSetup::validateTextureAtlas
            )
            if (!dialog) {
                return
            }

            val atlasWidth = setting.widthType.size
            val atlasHeight = setting.heightType.size
            Editor_Texture.addTextureAtlas(
                doc.modelSource,
                setting.textureName,
                atlasWidth,
                atlasHeight,
                setting.layoutSetting.insertType
            )

            // 成功すればAtlas一枚再配置が必要となる
            runAutoFill = true
            // On the path where atlases already exist this stays null, so showDialog then receives
            // no layout.
            autoLayout = setting.layoutSetting.autoLayout
            // 2回目の起動時にも1回目と同じ数字で初期化するように
            setting.saveSetting()
        }

        // This runs for new and existing atlases alike, so a Cancel here stops the flow before the
        // editor opens.
        if (!removeUnusedModelImages(textureManager)) {
            return
        }

        val textureAtlasEditor = AtlasDialog(doc, doc.modelSource, runAutoFill)
        if (textureAtlasEditor.showDialog(
                GuiUtils.getTopFrame(),
                autoLayout
            )
        ) {
            mainDoc.actionPerformed(ActionIds.atlasEditAction())
            CEAppCtrl.getInstance().mainFrameCtrl.viewCtrl.refresh(doc)
            doc.modelSource.updateModelInstances()
        }
    }

    /**
     * Returns false only when the user cancels; it returns true when nothing is unused, after
     * removal on Yes, and on any other answer, which keeps the images.
     */
    private fun removeUnusedModelImages(textureManager: CTextureManager): Boolean {
        val bundle = textureManager.handler.collectModelImageUsers()

        // 使用されていない IMG ファイルのリスト
        val unusedModelImageList = mutableListOf<RemovePair>()

        textureManager.textureAtlases.forEach { atlas ->
            atlas.modelImages.forEach { atlasModelImage ->
                try {
                    val modelImage = atlasModelImage.modelImage
                    // このアトラスに含まれているテクスチャ画像が実際に使われているアートメッシュがあるか
                    val w = bundle[modelImage.guid]
                    // A missing key and an empty user list both count as unused; for example, an
                    // image with two users is kept.
                    if ((w?.size ?: 0) == 0) {
                        unusedModelImageList.add(RemovePair(atlas, modelImage))
                    }
                } catch (e: Throwable) {
                    // A failure on one entry is printed and skipped, so the remaining images are
                    // still checked.
                    e.printStackTrace()
                }
            }
        }

        if (unusedModelImageList.isNotEmpty()) {
            // With limit = 6, at most six names are joined before the default truncation marker;
            // for example, nine unused images show six names while the count still reads 9.
            val names = unusedModelImageList.joinToString(" , ", limit = 6) { it.modelImage.name }

            val formatString = Messages.instance.translate("CUB3-1384")
            val message = String.format(formatString, unusedModelImageList.size, names)

            val dlgResult = UUOption.instance.askYesNoCancelOnFrame(message)
            when (dlgResult) {
                DialogResult.YES -> {
                    // Removal matches by GUID, so every entry of that image in the pair's atlas is
                    // dropped.
                    unusedModelImageList.forEach { pair ->
                        pair.atlas.modelImages.removeIf { it.modelImageGuid == pair.modelImage.guid }
                    }
                }

                DialogResult.CANCEL -> return false
                else -> {
                }
            }
        }

        return true
    }

    /**
     * Links an unused model image to the atlas that holds it, so removal touches only that atlas.
     */
    class RemovePair(
        val atlas: CTextureAtlas,
        val modelImage: CModelImage
    )

    /**
     * テクスチャアトラス変更ダイアログでサイズが制限を超えていないかどうかの確認を行う
     * @return バリデーションが通った場合はtrue
     */
    fun validateTextureAtlas(o: Any, label: UUOption.MessageLabel): Boolean {
        /**
         * When the limit is off, every size passes.
         */
        if (ViewStateGate.isLimitEnabled()) {
            // The larger side is the one checked; for example, a 2048 by 4096 setting is tested as
            // 4096, and any other object type is tested as 0.
            val size: Int = when (o) {
                is Editor_Texture.TextureAtlasSetting -> maxOf(o.widthType.size, o.heightType.size)
                is Editor_Texture.TextureAtlasResizeSetting -> maxOf(o.widthType.size, o.heightType.size)
                else -> 0
            }
            return !ViewStateGate.isOverLimit(size, null, false)
        }
        return true
    }
}
