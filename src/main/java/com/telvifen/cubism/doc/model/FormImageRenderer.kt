/*
 * Renders the form animation view's current pose on a fresh model instance made from the view's
 * source. This leaves the view's own model untouched, and the instance is disposed even if
 * rendering fails.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.graphics.CWritableImage
import com.telvifen.type.CColor

/**
 * フォームアニメーションのビューのいまのフレームのモデルを画像にする。
 */
object FormImageRenderer {
    /**
     * [view] のモデルの、いまのパラメータとフォームアニメーションでの姿を [width] x [height] の
     * 透明な背景の画像に描く（ビューのモデルとは別のインスタンスで描く）。
     */
    fun renderImage(view: CEViewContext_FormAnimationView, width: Int, height: Int): CWritableImage? {
        val source = view.model.source
        val model = source.createModelInstance()
        try {
            // Parameter values are copied first, and the update callback then applies the view's
            // animation.
            model.parameterSet.copyFrom(view.model.parameterSet)
            return ModelImageRenderer.renderModel(model, width, height, CColor(0f, 0f, 0f, 0f), null) {
                ModelUpdater.updateModel(view, it)
            }
        } finally {
            model.dispose()
        }
    }
}
