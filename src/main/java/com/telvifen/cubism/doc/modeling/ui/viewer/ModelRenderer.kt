/*
 * Wraps a viewer model: it uses the given model or creates one from the source, flags it as an
 * animation instance, turns each part's visibility into opacity 1 or 0, and adds a group renderer
 * component. Canvas size is read from the source on each access.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.gl_testDraw.ModelDrawWrapper
import com.telvifen.graphics3d.component.GGroupRenderer

/**
 * Viewer用のモデルインスタンスと描画ラッパーを保持する。
 */
class ModelRenderer(val modelSource: CModelSource, model: CModel?, private var name: String) {

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance and only the first
         * initializeOnce call in the program changes it.
         */
        private var initialized: Boolean = true
    }

    val model: CModel = model ?: modelSource.createModelInstance()

    /**
     * Created before the init block runs, since Kotlin runs initializers in textual order.
     */
    private val drawWrapper: ModelDrawWrapper = ModelDrawWrapper(this)

    val canvasWidth: Int
        get() = modelSource.canvas.pixelWidth

    val canvasHeight: Int
        get() = modelSource.canvas.pixelHeight

    init {
        // アニメーション用のインスタンスとしてフラグを立てておく
        this.model.modelInstanceType = CModel.ModelInstanceType.ANIMATION

        // 内部的には、パーツの透明度の設定でパーツの表示/非表示を受け持つ（描画はしない）
        for (part in this.model.getAllParts()){
            part.partsOpacity = if (part.source.isVisible()) 1f else 0f
        }

        this.model.getComponents().addComponent(GGroupRenderer())
    }

    val parameterSet: CParameterSet
        get() = model.parameterSet

    fun currentModel(): CModel = model

    fun initializeOnce() {
        // 最初の呼び出しでのみフラグを落とす
        if (!initialized) return

        initialized = false
    }

}
