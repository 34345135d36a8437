/*
 * Frees per-context rendering resources by handing the context to the rendering support and its GL
 * to the buffer helper.
 */
package com.telvifen.graphics3d.rendering

import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.shader.BufferHelper

/**
 * コンテキストに結びついた描画資源（クリッピングマスクのテクスチャ、頂点配列）の後始末。
 */
object RenderResourceCache {
    /**
     * GLコンポーネントが破棄されるときに、そのコンテキストの資源を解放する。
     */
    fun release(context: RenderContext) {
        RenderingSupport.releaseContext(context)
        BufferHelper.release(context.gl)
    }
}
