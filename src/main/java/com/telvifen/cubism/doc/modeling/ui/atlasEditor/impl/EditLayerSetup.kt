/*
 * Declares a single setup hook that implementers use to build their layers.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

internal interface EditLayerSetup {

    /**
     * セットアップ
     *
     * 入力データ・設定項目から各種レイヤーを作成する
     */
    fun setupEditLayer()
}
