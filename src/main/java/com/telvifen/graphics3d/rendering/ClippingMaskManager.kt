/*
 * Pools render textures for clipping masks per root GL context, guarded by one lock. acquire picks
 * the tightest-fitting free texture, reshapes or creates one when none fits, and moves it from
 * available to inUse; release moves it back. With tracking on, each acquire records the largest
 * requested size and counts calls where cached textures stay far larger, and trimCache frees the
 * whole pool once that count passes its limit while nothing is in use. clearForContext disposes
 * free textures and drops the entry only if none are in use.
 */
package com.telvifen.graphics3d.rendering

import app.text.Messages
import com.jogamp.opengl.GL
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.texture.GRenderTexture
import com.telvifen.util.log.AppLogger
import com.telvifen.util.log.LogHelper
import com.telvifen.util.MathUtil

/**
 * クリッピングマスク用の RenderTexture のキャッシュ.
 */
object ClippingMaskManager {

    /**
     * Every access to cachesByGl and the ContextCache sets happens under this lock.
     */
    private val LOCK = Any()
    private val cachesByGl = HashMap<GL, ContextCache>()

    /**
     * Added to each requested side before rounding when a texture is created or enlarged.
     */
    private const val PADDING = 100

    /**
     * キャッシュ中の最大サイズが、要求された最大サイズを超えてよい量
     */
    private val MAX_WASTE = PADDING + 412

    /**
     * 無駄が続いた回数がこれを超えるとキャッシュを破棄する
     */
    private const val MAX_SIZE = 4096

    private val loggingEnabled = RenderingSupport.isLoggingEnabled

    private var trackingEnabled = RenderingSupport.isTrackingEnabled

    /**
     * 指定サイズのテクスチャを取得する。
     * @param width 幅
     * @param height 高さ
     * @param type カラーの種類
     * @return クリッピングマスク用のバッファ
     */
    fun acquire(context: RenderContext, width: Int, height: Int, type: GRenderTexture.PresetColorType, useStencilBuffer: Boolean = false): RenderTextureHolder {
        synchronized(LOCK) {
            if (trackingEnabled) {
                trimCache(context)
            }

            // 1.再利用可能なコンテキスト配下のテクスチャを取得する
            val cache = cachesByGl.getOrPut(context.gl.rootGL) { ContextCache(context.gl.rootGL) }

            // 2.再利用可能なバッファの条件を選定
            val avaliableCandidates: MutableList<RenderTextureHolder> = ArrayList()
            // Only textures of the same color type and stencil setting, at least as large as the
            // request on both sides, qualify.
            for (b in cache.available) {
                val rb = b.texture
                if (rb.presetColorType == type
                    && rb.width >= width
                    && rb.height >= height
                    && rb.useStencilBuffer == useStencilBuffer
                ) {
                    avaliableCandidates.add(b)
                }
            }

            var inUse: RenderTextureHolder? = null
            if (avaliableCandidates.isNotEmpty()) {
                // マージンから無駄が一番少ないものを選定
                inUse = avaliableCandidates[0]
                // Waste is the unused area: for a 200x100 request a 256x128 texture scores 56*28 =
                // 1568 and a 300x100 one scores 0, so the latter wins; on a tie the earlier
                // candidate in set iteration order stays.
                var bestWaste = (inUse.texture.width - width) * (inUse.texture.height - height)
                for (i in 1 until avaliableCandidates.size) {
                    val candidate = avaliableCandidates[i]
                    val sizeWaste = (candidate.texture.width - width) * (candidate.texture.height - height)
                    if (bestWaste > sizeWaste) {
                        inUse = candidate
                        bestWaste = sizeWaste
                    }
                }
            }

            // 3.再利用バッファがない場合
            if (inUse == null) {
                // With more than 10 free textures, one is reshaped instead of growing the pool;
                // first() of a HashSet is whichever the iteration yields. Sides only grow, never
                // shrink.
                if (cache.available.size > 10) {
                    // キャッシュが多い場合は、先頭のバッファを条件に合わせて作り直して使う
                    inUse = cache.available.first()
                    val rb = inUse.texture
                    if (rb.width < width) {
                        rb.width = roundUpSize(width + PADDING)
                    }
                    if (rb.height < height) {
                        rb.height = roundUpSize(height + PADDING)
                    }
                    if (rb.presetColorType !== type) {
                        rb.presetColorType = type
                    }
                    if (rb.useStencilBuffer != useStencilBuffer) {
                        rb.useStencilBuffer = useStencilBuffer
                    }
                } else {
                    // A new texture gets padded, rounded sides, e.g. a request width of 200
                    // becomes roundUpSize(300). It is added to available only to be moved to inUse
                    // by the common step below.
                    inUse = RenderTextureHolder(context.gl.rootGL)
                    inUse.texture.width = roundUpSize(width + PADDING)
                    inUse.texture.height = roundUpSize(height + PADDING)
                    inUse.texture.presetColorType = type
                    inUse.texture.useStencilBuffer = useStencilBuffer
                    cache.available.add(inUse)
                }
            }

            // 9.利用中へカテゴリ変更
            cache.available.remove(inUse)
            cache.inUse.add(inUse)

            if (trackingEnabled) {
                updateStats(width, height, cache, inUse.texture)
            }

            // 11. 開発用のログ
            if (cache.inUse.size > 1024) {
                val logMessage = Messages.get("ClippingMaskManager : use over 1024 buffers. too much cache.")
                LogHelper.log(logMessage)
            }
            return inUse
        }
    }

    /**
     * 利用が終了した RenderTexture をプールに戻す
     */
    fun release(holder: RenderTextureHolder) {
        synchronized(LOCK) {
            val list: ContextCache? = cachesByGl[holder.gl.rootGL]
            // clearGl keeps an entry while any holder is in use, so a holder acquired before a
            // clear still finds its cache here.
            list!!.inUse.remove(holder)
            list.available.add(holder)
        }
    }

    /**
     * 指定のコンテキストに紐付いたリソースを削除する
     */
    fun clearForContext(context: RenderContext, withLock: Boolean = true) {
        val cacheKey = context.gl.rootGL
        if (withLock) {
            synchronized(LOCK) {
                clearGl(cacheKey, context)
            }
        } else {
            // The unlocked path serves trimCache, which already runs inside LOCK.
            clearGl(cacheKey, context)
        }
    }

    /**
     * 要求サイズの最大値とキャッシュ中のバッファの最大サイズを比べ、無駄が続いた回数を数える。
     */
    private fun updateStats(width: Int, height: Int, cache: ContextCache, texture: GRenderTexture) {
        cache.useCount++
        if (cache.useCount > MAX_SIZE + 128) {
            cache.maxWidth = 0
            cache.maxHeight = 0
            cache.useCount = 0
        }
        val widthTmp = Math.max(width, cache.maxWidth)
        cache.maxWidth = widthTmp
        val heightTmp = Math.max(height, cache.maxHeight)
        cache.maxHeight = heightTmp

        var wastageCandidateWidth = 0
        var wastageCandidateHeight = 0
        for (b in cache.available) {
            val rb = b.texture
            wastageCandidateWidth = Math.max(wastageCandidateWidth, rb.width)
            wastageCandidateHeight = Math.max(wastageCandidateHeight, rb.height)
        }
        for (b in cache.inUse) {
            val rb = b.texture
            wastageCandidateWidth = Math.max(wastageCandidateWidth, rb.width)
            wastageCandidateHeight = Math.max(wastageCandidateHeight, rb.height)
        }

        // Example: largest cached width 1024 against a largest request of 400 gives 624, above
        // MAX_WASTE of 512, so misses grows; any call where both sides stay within 512 resets the
        // streak.
        val wastage = wastageCandidateWidth - cache.maxWidth
        val wastageHeight = wastageCandidateHeight - cache.maxHeight
        if (wastage > MAX_WASTE || wastageHeight > MAX_WASTE) {
            cache.misses++
        } else {
            cache.misses = 0
        }
    }

    /**
     * 無駄が続いているキャッシュを、利用中のバッファがなければ破棄する。
     */
    private fun trimCache(context: RenderContext) {
        val cache = cachesByGl[context.gl.rootGL] ?: return

        // 利用中のバッファがあれば何もしない
        if (cache.inUse.isEmpty().not()) {
            return
        }

        // Only more than 4096 consecutive wasteful acquires clear the pool.
        if (cache.misses > MAX_SIZE) {
            clearForContext(context, false)
        }
    }

    private fun roundUpSize(size: Int): Int {
        return MathUtil.roundUp(size, 0x10)
    }

    private fun clearGl(key: GL, context: RenderContext) {
        val removeKeys: MutableList<GL> = ArrayList()
        val candidates = LinkedHashMap<GL, ContextCache>()
        for (entry in cachesByGl.entries) {
            // Matches by reference, so at most the entry for this exact GL object is cleared.
            if (key === entry.key) {
                candidates[entry.key] = entry.value
            }
        }
        for ((gl, cache) in candidates) {
            val set = cache.available
            // Only free textures are released; those in inUse stay with their holders and return
            // to available through release.
            for (b in set) {
                b.texture.releaseGLResource_for41(context)
                b.texture.dispose()
            }
            set.clear()
            cache.reset()
            if (loggingEnabled) {
                val msg = Messages.get("ClippingMaskManager.clear : ") + gl
                AppLogger.info(msg, RenderingSupport.isLegacyMode)
            }
            if (cache.inUse.isEmpty()) {
                removeKeys.add(gl)
            }
        }
        for (gl in removeKeys) {
            cachesByGl.remove(gl)
        }
    }

    /**
     * Per-context pool state: the two sets partition the holders, and the counters feed
     * updateStats and trimCache.
     */
    class ContextCache(private val gl: GL) {
        var misses = 0
        var useCount = 0
        var maxWidth = 0
        var maxHeight = 0

        val available: HashSet<RenderTextureHolder> = HashSet()
        val inUse: HashSet<RenderTextureHolder> = HashSet()

        fun reset() {
            misses = 0
            useCount = 0
            maxWidth = 0
            maxHeight = 0
        }
    }
}
