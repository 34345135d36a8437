/*
 * Builds a template from a model file, strips auto-yure config and 3D-rotate extensions from every
 * object, then resets parameters, with draw width 1200 and scale 2.0.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.extension.autoYure.CAutoYureConfigExtension
import com.telvifen.cubism.doc.model.extension.rotate3d.CRotate3DExtension
import java.io.File

/**
 * モデルテンプレートVer2
 */
class ModelTemplate2 private constructor(modelSource: CModelSource) :
    ModelTemplate(
        modelSource,
        null,
        modelName = modelSource.getName(),
        drawWidth = 1200,
        drawScale = 2.0f
    ) {

    /**
     * [modelSource] を再構成する。
     */
    private fun processSource(modelSource: CModelSource) {
        removeUnsupportedExtensions(modelSource)
    }

    /**
     * サポート対象外の拡張を削除します。
     */
    private fun removeUnsupportedExtensions(modelSource: CModelSource) {
        modelSource.getAllObjects()
            .forEach {
                // filter gathers the unsupported extensions into a new list first, so
                // removeExtension loops over that list rather than the one being filtered.
                it.getExtensions()
                    .filter { extension -> !isSupported(extension) }
                    .forEach { extension -> it.removeExtension(extension) }
            }
    }

    /**
     * Only CAutoYureConfigExtension and CRotate3DExtension instances return false; every other
     * extension is kept.
     */
    private fun isSupported(extension: ACExtension): Boolean {
        return extension !is CAutoYureConfigExtension
            && extension !is CRotate3DExtension
    }

    /**
     * The superclass constructor has already received the unpruned source; pruning runs before
     * resetParameters.
     */
    init {
        processSource(modelSource)
        resetParameters()
    }

    /**
     * The constructor is private, so createFromFile is the only way to get an instance.
     */
    companion object Factory {
        /**
         * [file] からひな形プロジェクトを生成する。
         */
        fun createFromFile(file: File): ModelTemplate2 {
            val modelSource = CModelSource.fromFile(file)
            return ModelTemplate2(modelSource)
        }
    }
}
