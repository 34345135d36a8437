package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CFont

/**
 * 画像のボタン。
 *
 * @param font 文字を添えるときのフォント（画像だけのボタンでは使わない）
 * @param rect コンポーネント上の矩形（後から [setBoundsOnComponent] でも決められる）
 * @param enabled 初めの選択状態（トグルならオン、null なら選択なし）。押せるかは [setButtonEnabled] で決める
 * @param isToggle 押すたびに選択状態が変わるか
 * @param icon 状態ごとの画像（なければ buttonIcons、それもなければ画像なしの当たり判定だけのボタン）
 */
open class GIconButtonEntity(
    name: String? = null,
    val font: CFont? = null,
    rect: GRectF? = null,
    enabled: Boolean? = null,
    val isToggle: Boolean = false,
    icon: GIconSet? = null,
    sortingLayer: SortingLayer = SortingLayer.Gui,
    buttonIcons: ButtonIcons? = null
) : AGSimpleIconButtonEntity(name ?: "Icon Button", sortingLayer, icon ?: buttonIcons ?: IconButtonImages(null)) {

    init {
        // The enabled argument is the starting selection here; null means unselected. The setter
        // also picks the resting state.
        isButtonSelected = enabled ?: false
        // Without a rectangle the width stays 0, so nothing is drawn until setBoundsOnComponent is
        // called.
        rect?.let { setBoundsOnComponent(it) } ?: updateImage()
    }

    override fun isToggleButton(): Boolean = isToggle
}
