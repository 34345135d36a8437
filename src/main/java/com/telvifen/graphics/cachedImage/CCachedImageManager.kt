/*
 * Keeps one source image and a list of downscaled copies, each keyed by an integer scale, and
 * builds copies on demand. A request resolves its type to a scale and returns any cached entry
 * with that scale. On a miss, scale 1 wraps the source resource directly. A larger scale draws the
 * copy for half that scale into a new ARGB image at half size, so copies come from repeated
 * halving. Assigning a different source releases and drops every cached copy.
 */
package com.telvifen.graphics.cachedImage

import com.telvifen.graphics.CImage
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.ImageType
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CAffine
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.util.MathUtil
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState
import java.awt.Graphics
import jp.lanlanex.graphics.GraphicsHelper
import kotlin.math.ceil

@SerializableClass
class CCachedImageManager : IVerifiable {
    @Serialize
    private var defaultCacheType = CachedImageType.SCALE_1

    /**
     * Stores the type without checking it; a DEFAULT value would trip the assertion at the next
     * getCachedImage call.
     */
    fun setDefaultCacheType(defaultCacheType: CachedImageType) {
        this.defaultCacheType = defaultCacheType
    }

    /** Makes [type] the one DEFAULT requests resolve to. */
    fun useImageType(type: CachedImageType) {
        setDefaultCacheType(type)
    }

    /**
     * Read from the current source each time; throws while rawImage is null.
     */
    @DontSerialize
    val rawImageSize: CSize
        get() = CSize(rawImage!!.width, rawImage!!.height)

    @Serialize
    var rawImage: CImageResource? = null
        set(rawImage) {
            // Copies built from the old source are released and dropped when a different resource
            // (by equals) is assigned.
            if (field != rawImage) clearCachedImages()
            field = rawImage
        }

    @Serialize
    private val cachedImages = ArrayList<CCachedImage>()

    /**
     * Divided by each scale to get that copy's rounding step: 64 gives 32 at scale 2.
     */
    @Serialize
    private var requiredMipmapLevel = 64


    override fun verify(verbose: Boolean, state: VerifyState) {
        assert(rawImage != null)
        assert(rawImageSize.width > 0 && rawImageSize.height > 0)

        for (image in cachedImages) {
            image.verify(verbose, state)
        }
    }

    /**
     * Copies only the level and default type, not the source or cached copies.
     */
    fun copySettingsFrom(manager: CCachedImageManager) {
        requiredMipmapLevel = manager.requiredMipmapLevel
        setDefaultCacheType(manager.defaultCacheType)
    }

    fun clearCachedImages() {
        for (image in cachedImages) {
            image.release()
        }
        cachedImages.clear()
    }

    fun getCachedImage(param: CachedImageParam): CCachedImage {
        assert(defaultCacheType !== CachedImageType.DEFAULT)

        val cacheType = if ((param.getType() === CachedImageType.DEFAULT)) defaultCacheType else param.getType()
        cacheType.checkValid()
        val scale = cacheType.getScale()

        // search
        var cachedImage = cachedImages.firstOrNull { it.getScale() == scale }

        // Entries match by scale alone, so types with the same scale share one copy.
        if (cachedImage == null) {
            cachedImage = createScaledImage(rawImage!!, scale, requiredMipmapLevel)
        }
        return cachedImage
    }

    private fun createScaledImage(resource: CImageResource, scale: Int, mipmapLevel: Int): CCachedImage {
        val requiredMipmapLevelOfScale = mipmapLevel / scale
        // Ceil keeps odd sizes whole: a 101-pixel width at scale 2 gives 51.
        val scaledW = ceil(rawImageSize.width.toDouble() / scale).toInt()
        val scaledH = ceil(rawImageSize.height.toDouble() / scale).toInt()
        // Unless the level is -1, the texture width is the scaled width rounded up to a multiple
        // of the level; 51 and 32 give 64.
        val tw =
            if (requiredMipmapLevelOfScale == -1) MathUtil.roundUpByDoubling(scaledW, 1) else MathUtil.roundUp(
                scaledW,
                requiredMipmapLevelOfScale
            )
        val th =
            if (requiredMipmapLevelOfScale == -1) MathUtil.roundUpByDoubling(scaledH, 1) else MathUtil.roundUp(
                scaledH,
                requiredMipmapLevelOfScale
            )
        val image = CCachedImage()
        image.setScale(scale)
        image.setMipmapLevel(requiredMipmapLevelOfScale)
        image.setDirty(false)
        image.getRawSize().set(rawImageSize)
        // 倍率1 => そのまま
        if (scale == 1) {
            image.setImageResource(resource, true)
            image.setScaled(false)

            val transform = image.getTransform()
            transform.setToIdentity()
            // A 100-wide source with level 64 gets a 128-wide texture, so the x factor is 100 /
            // 128 = 0.78125.
            transform.setToScale(rawImageSize.width / tw.toDouble(), rawImageSize.height / th.toDouble())
        } else {
            run {
                var parentImage = image.getTransform()
                parentImage.setToIdentity()
                parentImage.setToScale(1 / scale.toDouble(), 1 / scale.toDouble())

                // Draws from the copy requested for scale / 2, which getCachedImage may build
                // first, and halves it again so the result sits at 1/scale of the source.
                assert(scale >= 2)
                // キャッシュ作成
                val cache: CCachedImage = getCachedImage(CachedImageParam(scale / 2))
                run {
                    // 画像読み込み
                    val img = cache.getImageResource().image

                    // 画像生成
                    image.setImageResource(CImageResource(tw, th, ImageType.INT_ARGB), false)
                    val imgt: CWritableImage = image.getImageResource().image
                    val g = imgt.graphics
                    g.setBackground(CColor(255, 255, 255, 0))
                    g.clearRect(0, 0, img.width, img.height)

                    // アンチエイリアシングをONにする.
                    GraphicsHelper.enableAntialiasing(g.graphics as Graphics)
                    val t = CAffine.createScale(0.5f, 0.5f)

                    // 変換を設定する.
                    g.setTransform(t)

                    // キャッシュ画像を描画.
                    g.drawImage(img as CImage, 0, 0)
                    g.dispose()
                }
            }
        }

        // すでに小さいキャッシュがあれば不要のため削除
        cachedImages.removeIf { it.getScale() > scale }
        // The removeIf just before this drops entries with a larger scale; the smaller scales
        // built along the way stay listed.
        cachedImages.add(image)
        return image
    }

    /**
     * Unlike clearCachedImages, this leaves the released entries in the list, and getCachedImage
     * still returns them.
     */
    fun releaseCachedImages() {
        for (image in cachedImages) {
            image.release()
        }
    }
}
