package unnamed

import com.telvifen.graphics3d.texture.GTexture2D

/**
 * アートパス用スプライトデータ
 * @param atlas	アトラステクスチャ
 * @param size	サイズ
 * @param uvs	UV
 * @param position	位置
 */
data class SpriteDataForArtPath(
    val atlas : GTexture2D,
    val size: IntArray,
    val uvs: FloatArray,
    val position: FloatArray
)
