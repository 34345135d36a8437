package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.SelectedIdsOfComboBox

/**
 * モーションシンクの選択コンボ (設定・種類・プリセット・音声) が選択IDを受け取る口
 */
interface ComboSelectionSink {
    /**
     * アンドゥ・リドゥで戻った選択IDをコンボに反映する
     */
    fun applySelectedIds(ids: SelectedIdsOfComboBox)

    /**
     * 選択の変更を求める。プリセットIDが null のときは、編集されてプリセットから外れたことを表す
     */
    fun applySelection(ids: SelectedIdsOfComboBox)

    /**
     * 選択はそのままにコンボの内容を作り直す
     */
    fun refreshSelection(ids: SelectedIdsOfComboBox)
}
