/*
 * Copies the model image guid of a copied entry onto a target entry, run as a no-argument
 * callback. A non-null guid is swapped for its value in copiedValues when that value is a
 * CModelImageGuid, else kept as is; a null guid stays null. For example, with copiedValues mapping
 * G1 to G2 the entry gets G2, and with no mapping it keeps G1.
 */
package com.telvifen.cubism.doc.model.texture.textureAtlas

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.type.CModelImageGuid

/**
 * アップデータ
 */
private class ModelImageGuidUpdater(
        private val copyable: ICopyable,
        private val entry: CTextureAtlas.ModelImageEntry,
        private val source: CopyParam) : () -> Unit {

    override fun invoke() {
        applyModelImageGuid()
    }

    private fun applyModelImageGuid() {
        //コピー前にnullでないか
        val nullable = (copyable as CTextureAtlas.ModelImageEntry).modelImageGuid != null

        //コピー処理
        val value =
            (copyable as CTextureAtlas.ModelImageEntry).modelImageGuid?.let { nonNullValue ->
                if((source.isDuplicate && !source.isPostProcessing)) {
                    // Copying a non-null guid is refused while a duplicate is being made outside
                    // post-processing.
                    throw IllegalStateException(source.guideMessage)
                }

                (source.copiedValues?.get(nonNullValue) as? CModelImageGuid) ?: nonNullValue
            }

        //セット
        entry.modelImageGuid = value as CModelImageGuid?

        assert((entry.modelImageGuid!=null) == nullable)
    }

}
