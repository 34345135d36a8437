package com.telvifen.cubism.doc.model.drawable

/**
 * 描画オブジェクトのテクスチャの状態。テクスチャが見つからない状態では、その旨が分かる色で描く。
 *
 * @property blendColor 描くときに掛ける色（RGBA）
 */
enum class TextureState(private val blendColor: FloatArray) {
    /** モデル画像を使っている */
    MODEL_IMAGE(floatArrayOf(1f, 1f, 1f, 1f)),

    /** テクスチャアトラスを使っている */
    TEXTURE_ATLAS(floatArrayOf(1f, 1f, 1f, 1f)),

    /** 入力のモデル画像が見つからない */
    NO_MODEL_IMAGE_ERROR(floatArrayOf(1f, 0.3f, 0.3f, 0.6f)),

    /** テクスチャアトラスに配置されていない */
    NO_TEXTURE_ATLAS(floatArrayOf(1f, 1f, 1f, 0.5f)),

    /** テクスチャの入力の拡張が無い */
    NO_TEXTURE_INPUT_EXTENSION_ERROR(floatArrayOf(1f, 0.3f, 0.3f, 0.6f));

    /** 描くときに掛ける色（RGBA、複製） */
    fun getBlendColor(): FloatArray = blendColor.copyOf()
}
