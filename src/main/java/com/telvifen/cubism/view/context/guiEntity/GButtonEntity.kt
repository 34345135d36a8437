/*
 * Text button built from three children sharing one rectangle: a flat background pane, a box
 * outline and a text label. setBounds lays all three out. The colour, enable and selection setters
 * all end in updateLook, which uses the hover colour while hovered or selected and fades every
 * part to 40% alpha while disabled. onAction is only stored here for callers to read and invoke.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GBoxLineEntity
import com.telvifen.graphics3d.geometry.GTextEntity
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets

/**
 * 文字のボタン。背景・枠・文字を [bounds]（コンポーネント座標など、置いた座標系の矩形）に描く。
 *
 * @param insets 文字の周りの余白
 * @param isToggle 押すたびに選択状態が変わるか
 */
class GButtonEntity(
    val text: String,
    val font: CFont,
    rect: GRectF,
    val insets: CInsets = CInsets(0, 0, 0, 0),
    val isToggle: Boolean = false
) : GEntity(text) {

    /** ボタンの矩形 */
    var bounds: GRectF = GRectF(rect.x, rect.y, rect.width, rect.height)
        private set

    /**
     * The pane draws at orderInLayer -1 and the label at 1 on the same Default layer, so the text
     * stays above the background.
     */
    private val background = GSimplePaneEntity("$text background", SortingLayer.Default)
    private val border = GBoxLineEntity("$text border")
    private val label = GTextEntity(text, font)

    /** 通常の背景色 */
    var normalBackgroundColor: CColor = CColor(0.25f, 0.25f, 0.25f, 1f)
        set(v) {
            field = v
            updateLook()
        }

    /** マウスが乗っているときの背景色 */
    var hoverBackgroundColor: CColor = CColor(0.35f, 0.35f, 0.35f, 1f)

    /** 枠の色 */
    var lineColor: CColor = CColor(0.6f, 0.6f, 0.6f, 1f)
        set(v) {
            field = v
            updateLook()
        }

    private var buttonEnabled: Boolean = true

    val isButtonEnabled: Boolean
        get() = buttonEnabled

    /** トグルの選択状態 */
    var isButtonSelected: Boolean = false
        set(v) {
            field = v
            updateLook()
        }

    private var hover = false
    private var pressedInside = false

    /** 押されたときの処理 */
    @set:JvmName("onAction_")
    var onAction: ((GButtonEntity) -> Unit)? = null

    fun setOnAction(action: (GButtonEntity) -> Unit) {
        onAction = action
    }

    /** 押されたときの処理 (ヒントのリンクに渡す) */
    fun getFunc(): ((GButtonEntity) -> Unit)? = onAction

    /** 文字のないボタン (処理だけを持つ) */
    constructor() : this("", com.telvifen.util.FontUtil.createFont(), GRectF(0f, 0f, 0f, 0f))

    fun setButtonEnabled(b: Boolean) {
        buttonEnabled = b
        updateLook()
    }

    /**
     * This block must follow the child properties, because Kotlin runs initializers in order and
     * setBounds needs all three children.
     */
    init {
        children.add(background)
        children.add(border)
        children.add(label)
        label.meshRenderer.sortingLayer = SortingLayer.Default
        label.meshRenderer.orderInLayer = 1
        setBounds(bounds)
    }

    fun setBounds(rect: GRectF) {
        // The rectangle is copied, so later changes to the caller's object do not move the button.
        bounds = GRectF(rect.x, rect.y, rect.width, rect.height)
        background.setBoundsOnComponent(bounds)
        border.setupBounds(bounds, 0f)
        // Only the left and top insets position the label; the right and bottom ones are not used
        // here.
        label.transform.position.set(bounds.x + insets.left, bounds.y + insets.top, 0f)
        updateLook()
    }

    private fun updateLook() {
        val bg = if (hover || isButtonSelected) hoverBackgroundColor else normalBackgroundColor
        // For example, a disabled button with an opaque background draws it at alpha 0.4.
        val alpha = if (isButtonEnabled) 1f else 0.4f
        background.setNormalColor(CColor(bg.r, bg.g, bg.b, bg.a * alpha))
        border.lineRenderer.lineColor = CColor(lineColor.r, lineColor.g, lineColor.b, lineColor.a * alpha)
        // The label colour is 1 in every channel when enabled and 0.4 in every channel when
        // disabled.
        label.meshRenderer.curMaterial.setColor("baseColor", CColor(alpha, alpha, alpha, alpha))
    }
}
