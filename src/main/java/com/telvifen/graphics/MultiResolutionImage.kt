/*
 * Holds one image per scale factor behind the AWT multi-resolution interface, reading each file on
 * demand unless lazy loading is off or developer mode is on. addImage appends entries, the first
 * of which must be the 1x image, and clears every cache; getBaseImage loads and keeps entry 0's
 * image. getResolutionVariant picks the first entry whose scale covers the requested size and
 * memoises it against that width and height. Each loaded entry passes once through a size check
 * that logs mismatches, and flush drops every entry's image so it is read again on next use.
 */
package com.telvifen.graphics

import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import jp.lanlanex.graphics.UtImage
import app.text.Messages
import java.awt.Image
import java.awt.Toolkit
import java.awt.image.AbstractMultiResolutionImage
import java.awt.image.FilteredImageSource
import java.awt.image.ImageFilter
import java.net.URL

/**
 * MultiResolutionImageEx クラスは、複数の解像度の画像を同時にあつかうものです。
 * 解像度数が 1 の MultiResolutionImageEx オブジェクトの利用時は、 通常の Image オブジェクトと同じ用途で扱うことができます。
 * 複数の画像を扱う場合に [addImage] を用いて追加してください。
 */
@NotSerializableClass
class MultiResolutionImage
/**
 * @param lazyLoading 遅延ロードを使用するか
 * @param imageFilter 読み込み時のイメージフィルター
 */
constructor(private val lazyLoading: Boolean = true,
            private val imageFilter: ImageFilter? = null) : AbstractMultiResolutionImage() {

    /** 画像の実体(解像度毎)  */
    private val entries = ArrayList<ImageEntry>()
    // The requested size for which cachedVariant was chosen.
    private var lastWidth = 0.0
    private var lastHeight = 0.0

    /** 直近の画像  */
    private var cachedVariant: Image? = null

    /** 固定の画像(baseImage)  */
    private var baseImage: Image? = null

    override fun getBaseImage(): Image {
        // Entry 0 is the 1x image; if there are no entries or its load failed (load logs and
        // leaves image null), this throws IllegalStateException on every call until an image
        // loads.
        if (baseImage == null) {
            // 初回のみ取得
            val entry = entries.getOrNull(0)
            if (entry != null) {
                // 読み込みを行う
                entry.load()

                val image = entry.image
                if (image != null) {
                    baseImage = image
                    return baseImage!!
                }
            }
            val message = Messages.identity("MultiResolutionImageEx : empty base image.")
            AppLogger.error(message)
            throw IllegalStateException(message)
        }
        return baseImage!!
    }

    /**
     * 指定されたサイズ領域に描画すべき画像を返します。
     * 要求倍率以上の倍率を持つ最初の画像を返し、該当する画像がなければベースイメージを返します。
     */
    override fun getResolutionVariant(destImageWidth: Double, destImageHeight: Double): Image {
        // When the base image is returned, the cache is left untouched, so the same request
        // searches again next time.
        if (cachedVariant == null || destImageWidth != lastWidth || destImageHeight != lastHeight) {
            // サイズ指定検査
            validateSize(destImageWidth, destImageHeight)

            val baseImage = getBaseImage()

            val srcImageWidth = baseImage.getWidth(null).toDouble()
            val srcImageHeight = baseImage.getHeight(null).toDouble()

            // ベースに対する比率(拡大の場合は1以上)
            if (srcImageWidth >= 0.1 && srcImageHeight >= 0.1) {
                // Takes the larger of the two axis ratios so the variant covers both: base 32x32
                // and dest 48x40 give 1.5.
                val ratio = Math.max(destImageWidth / srcImageWidth,
                        destImageHeight / srcImageHeight)

                // 要求倍率以上の最初の画像を使う
                run {
                    for (entry in entries) {
                        // Entries are scanned in insertion order, not sorted, so with scales 1, 2,
                        // 1.5 a ratio of 1.2 picks 2.
                        if (ratio <= entry.scale) {

                            // 読み込みを行う
                            entry.load()

                            // 読み込み後にサイズチェックを行う
                            loadImage(entry)

                            // 選択成功
                            val image = entry.image
                            // An entry that failed to load is passed over and the scan continues.
                            if (image != null) {
                                lastWidth = destImageWidth
                                lastHeight = destImageHeight
                                this.cachedVariant = image

                                return image
                            }
                        }
                    }
                }
            }

            // 該当する画像がない場合はベースイメージを返す
            return baseImage
        }

        // キャッシュ済みで条件が変わっていなければ直前のものを返す
        return cachedVariant!!
    }

    /**
     * すべての解像度の画像を読み込んで返します。
     * 画像のメモリ使用量が増加します。
     */
    @Deprecated("#-# HiDPI倍率すべての画像ロードが行われ、パフォーマンス低下につながるため可能な限り使用しないでください。どうしても必要な際はresolutionImageプロパティにアクセスしてください。")
    override fun getResolutionVariants(): List<Image> {
        AppLogger.warn(Messages.identity("getResolutionVariants : all resolution images loaded."))

        val images = ArrayList<Image>()
        for (entry in entries) {

            // 読み込みを行う
            entry.load()

            // 読み込み後にサイズチェックを行う
            loadImage(entry)

            // 倍率をひとつずつ確認
            val image = entry.image
            // Entries whose load fails are left out, so the list can be shorter than the number of
            // scales.
            if (image != null) {
                images.add(image)
            }
        }
        return images
    }

    /**
     * このイメージが不要になったときに呼び出されます。このイメージのリソースが解放されます。
     */
    override fun flush() {
        // Only entry images are released; baseImage and cachedVariant keep their references, and
        // each entry's loaded flag stays set, so a reload skips the size check.
        for (entry in entries) {
            entry.unload()
        }
    }

    /**
     * キャッシュしているベースイメージと直近の画像を破棄します。
     */
    private fun reset() {
        // ベースイメージの更新
        cachedVariant = null
        baseImage = null

        // サイズの再測更新を促す
        lastWidth = 0.0
        // 0.0 never passes validateSize, so no later request can match these values.
        lastHeight = 0.0
    }

    /**
     * 指定されたイメージの画像サイズが有効であるかを検証します。
     * 無効な場合には IllegalArgumentException をスローします。
     *
     */
    private fun validateSize(width: Double, height: Double) {
        // NaN fails every comparison, so it passes this check and is caught by the next one.
        if (width <= 0.0 || height <= 0.0) {
            val message = Messages.identity(String.format("Width (%s) or height (%s) cannot be <= 0",
                    width, height))
            AppLogger.error(message)
            throw IllegalArgumentException(message)
        }

        if (width.isInfinite() || width.isNaN()
                || height.isInfinite() || height.isNaN()) {
            val message = Messages.identity(String.format("Width (%s) or height (%s) is not finite",
                    width, height))
            AppLogger.error(message)
            throw IllegalArgumentException(message)
        }
    }

    /**
     * 指定された倍率のイメージを追加します。
     */
    fun addImage(scale: Float, url: URL) {
        // The first entry must be scale 1 because getBaseImage and checkSizeRatio use entry 0 as
        // the 1x reference; later scales are not checked.
        if (entries.isEmpty() && scale != 1f) {
            val message = Messages.identity("Index 0 should be a 100% Image.")
            AppLogger.error(message)
            throw IllegalArgumentException("Index 0 should be a 100% Image.")
        }

        // 画像エントリを作成
        val newEntry = ImageEntry(scale, url, imageFilter)
        // Eager loading also runs the size check now, so a mismatch is logged when the entry is
        // added rather than at first draw.
        if (!lazyLoading || debugEnabled) {

            // 読み込みを行う
            newEntry.load()

            // 読み込み後にサイズチェックを行う
            loadImage(newEntry)
        }

        // 追加
        entries.add(newEntry)

        // Clears the caches so the next request considers the new entry and re-reads baseImage
        // from entry 0.
        reset()
    }

    /**
     * 解像度ごとの画像セットを追加します。
     */
    fun addImages(resolutionSet: ResolutionImageSet) {
        for (set in resolutionSet.resolutions) {
            // Each pair is (scale, URL); the first pair must have scale 1 or addImage throws.
            addImage(set.first.toFloat(), set.second)
        }
    }

    private fun loadImage(entry: ImageEntry) {
        // The flag makes the size check run at most once per entry; a null image leaves it unset,
        // so a later successful load is still checked.
        if (entry.loaded) {
            return
        }

        val image = entry.image ?: return

        // サイズ比較
        checkSizeRatio(entry.scale, image, entry, this)

        entry.loaded = true
    }


    /**
     * 画像データを保持するクラスです。
     */
    @NotSerializableClass
    class ImageEntry(val scale: Float, val url: URL,
                     private val filter: ImageFilter?) {
        /**
         * Only load and unload set this; null means the entry is not loaded or its load failed.
         */
        var image: Image? = null
            private set
        var loaded = false

        fun load() {
            if (image != null) {
                return // 読み込み済み
            }

            try {
                image = if (filter == null) {
                    // ファイルから直接Imageとしてロード
                    UtImage.getImage(url)
                } else {
                    // フィルタを適用する場合、まずBufferedImageにロードしたのちにフィルタ処理を行う
                    val source = FilteredImageSource(UtImage.getBufferedImage(url).source, filter)
                    // The filter runs through a FilteredImageSource over the BufferedImage's
                    // producer, so the stored result is a Toolkit image rather than a
                    // BufferedImage.
                    Toolkit.getDefaultToolkit().createImage(source).apply { this.flush() }
                }
            } catch (e: Throwable) {
                // Any Throwable, errors included, is logged and swallowed; image stays null and
                // callers see the failure only as a null image.
                val message = Messages.identity("ImageData : can not load file : " + url)
                AppLogger.error(message)
            }

        }

        fun unload() {
            // After unload, load reads the file again on the next request.
            image?.flush()
            image = null
        }
    }

    companion object {
        /**
         * This is read once when the class is initialised and forces eager loading in addImage.
         */
        private val debugEnabled = DebugUtil.isDeveloperMode

        /**
         * 指定された画像のサイズが、baseImageに対して倍率 resItemSize の正確な比率であるかを検証します。
         * 正確な比率でない場合は警告をログに出力します。
         */
        private fun checkSizeRatio(resItemSize: Float, image: Image,
                                   entry: ImageEntry, owner: MultiResolutionImage) {
            val imageWidth: Float
            val imageHeight: Float
            // The 1x image only needs a width and height divisible by 4, so a 30x32 image warns.
            if (resItemSize == 1.0f) {
                if (image.getWidth(null) % 4 != 0 || image.getHeight(null) % 4 != 0) {
                    val message = Messages.identity("MultiResolutionImageEx : Size must be a multiple of 4. (" + entry.url + ")")
                    AppLogger.warn(message, true)
                }
            } else {
                // This loads entry 0 if needed and throws if the base image is unavailable.
                val base = owner.getBaseImage()
                // The expected size is base times scale, compared exactly as floats: base 32x32 at
                // scale 1.5 expects 48x48, so a 47x48 image warns, and a scale that gives a
                // fractional size always warns.
                imageWidth = base.getWidth(null) * resItemSize
                imageHeight = base.getHeight(null) * resItemSize

                if (imageWidth != image.getWidth(null).toFloat()
                        || imageHeight != image.getHeight(null).toFloat()) {
                    val message = Messages.identity("MultiResolutionImageEx : Different size ratio("
                            + resItemSize + "%). image:" + image.getWidth(null) + "x"
                            + image.getHeight(null) + ". request:" + imageWidth + "x"
                            + imageHeight + ". (" + entry.url + ")")
                    AppLogger.warn(message, true)
                }
            }
        }
    }
}
