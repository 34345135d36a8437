/*
 * Draws one parameter row of the multi-key editor: an all-keys check box, plus a strip where the
 * distinct key values the given objects hold are laid out across the parameter range as circles.
 * Hovering enlarges the key under the mouse, and clicking toggles that key in keySelector. A click
 * and the check box both end in changed, which syncs the check box, repaints and calls onChange.
 * Morph target parameters are drawn by MorphTargetWidgetPainter instead.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor.parameterWidget

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetWidgetPainter
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.graphics.CImage
import com.telvifen.type.CColor
import com.telvifen.ui.CPainter
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CCustomPaintComponent
import java.util.TreeSet
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 複数キー編集の、ひとつのパラメータの行。
 * 「全キー」のチェックボックスと、パラメータの範囲にキーの印を並べた帯を持ち、印をクリックするとそのキーの選択が切り替わる。
 *
 * @param modelForCreatePaintInfo キーの印を作るモデル
 * @param selectedObjects 編集の対象のオブジェクト
 */
class MultiKeySingleParameterRowWidget(
    val parameter: CParameterSource,
    val modelForCreatePaintInfo: CModel,
    val selectedObjects: List<ACParameterControllableSource>
) : CHBox() {

    /** 対象のオブジェクトがこのパラメータに持つキーの値 (昇順) */
    val keyValues: List<Float> = selectedObjects
        .flatMap { it.keyformGridSource.findKeyformBinding(parameter.guid)?.keys.orEmpty() }
        .distinct().sorted()

    /** 選ばれているキー */
    val keySelector = KeySelector()

    /** マウスが重なっているキーの値 (なければ null) */
    var mouseHoveredKeyValue: Float? = null
        /**
         * Readable from outside but changed only by the mouse handlers. It is null while the mouse
         * is over no key.
         */
        private set

    /** キーの選択が変わったときに呼ばれる */
    var onChange: (() -> Unit)? = null

    private val checkAllKey = CCheckBox(parameter.nameOrShortIdString)
    private val keyStrip = CCustomPaintComponent()

    init {
        checkAllKey.setPrefWidth(CHECK_WIDTH)
        // Checking selects every key of the row and unchecking clears all; changed then notifies
        // the listener.
        checkAllKey.addOnAction {
            setAllKeySelected(checkAllKey.isSelected)
            changed()
        }
        keyStrip.setPrefHeight(ROW_HEIGHT)
        keyStrip.setOnRepaint { g -> paintKeys(g) }
        keyStrip.setOnMouseMoved { e ->
            val hovered = keyAt(e.localPoint.x)
            // Repaints only when the hovered key actually changes, not on every mouse move.
            if (hovered != mouseHoveredKeyValue) {
                mouseHoveredKeyValue = hovered
                keyStrip.repaint()
            }
        }
        keyStrip.setOnMouseExited {
            mouseHoveredKeyValue = null
            keyStrip.repaint()
        }
        // A click farther than KEY_SIZE pixels from every key does nothing.
        keyStrip.setOnMouseClicked { e ->
            val key = keyAt(e.localPoint.x) ?: return@setOnMouseClicked
            keySelector.toggle(key)
            changed()
        }
        +checkAllKey
        +keyStrip
        setHgrow(keyStrip, FillPolicy.ALWAYS)
    }

    /**
     * Returns true for a row with no keys, which is why updateCheckAllKey also requires keyValues
     * to be non-empty.
     */
    fun isAllKeySelected(): Boolean = keyValues.all { keySelector.isSelected(it) }

    fun setAllKeySelected(selected: Boolean) {
        if (selected) keySelector.selectAll(keyValues) else keySelector.clear()
    }

    /** 「全キー」のチェックを選択に合わせる */
    fun updateCheckAllKey() {
        checkAllKey.isSelected = keyValues.isNotEmpty() && isAllKeySelected()
    }

    /**
     * Also repaints the strip so that selection and hover changes show in the key circles.
     */
    override fun repaint() {
        super.repaint()
        keyStrip.repaint()
    }

    /** [keyValue] の位置を中心に [image] を描く */
    fun drawCenteringImage(g: CPainter, image: CImage, keyValue: Float) {
        val x = xOf(keyValue) - image.width / 2
        val y = (keyStrip.height - image.height) / 2
        g.drawImage(image, x, y)
    }

    private fun changed() {
        updateCheckAllKey()
        repaint()
        onChange?.invoke()
    }

    private fun paintKeys(g: CPainter) {
        val centerY = keyStrip.height / 2
        g.setColor(LINE_COLOR)
        g.drawLine(MARGIN, centerY, keyStrip.width - MARGIN, centerY)
        // Morph target rows stop after the center line, and the painter draws the rest.
        if (parameter.isMorphTarget) {
            MorphTargetWidgetPainter.paint(this, g)
            return
        }
        for (key in keyValues) {
            val x = xOf(key)
            // A hovered circle is 2 px larger. Selected keys are filled in the selection color;
            // the others are outlined in the line color.
            val size = if (key == mouseHoveredKeyValue) KEY_SIZE + 2 else KEY_SIZE
            g.setColor(if (keySelector.isSelected(key)) SELECTED_COLOR else LINE_COLOR)
            if (keySelector.isSelected(key)) {
                g.fillOval(x - size / 2, centerY - size / 2, size, size)
            } else {
                g.drawOval(x - size / 2, centerY - size / 2, size, size)
            }
        }
    }

    /** キーの値の横位置 (パラメータの範囲を帯の幅に割り当てる) */
    private fun xOf(value: Float): Int {
        // For example, a range of -30..30 on a 220 px strip puts 0 at ratio 0.5, so x = 10 +
        // 0.5*200 = 110. A zero range puts every key in the middle instead of dividing by zero.
        val range = parameter.maxValue - parameter.minValue
        val ratio = if (range == 0f) 0.5f else (value - parameter.minValue) / range
        return MARGIN + (ratio * (keyStrip.width - MARGIN * 2)).roundToInt()
    }

    /** 横位置 [x] にあるキー (なければ null) */
    private fun keyAt(x: Int): Float? =
        keyValues.filter { abs(xOf(it) - x) <= KEY_SIZE }.minByOrNull { abs(xOf(it) - x) }

    /** 選ばれているキーの値 */
    class KeySelector {
        /**
         * The TreeSet keeps the selected values sorted and free of duplicates, and selectedKeys
         * hands out a sorted copy. Values compare exactly, so a key must equal the float in
         * keyValues.
         */
        private val selected = TreeSet<Float>()

        val selectedKeys: List<Float> get() = selected.toList()

        fun isSelected(key: Float): Boolean = key in selected

        fun toggle(key: Float) {
            // remove returns false when the key was absent, and then the key is added, so one call
            // flips its state.
            if (!selected.remove(key)) selected.add(key)
        }

        fun selectAll(keys: Collection<Float>) {
            // Adds to the current selection without clearing it first.
            selected.addAll(keys)
        }

        fun clear() = selected.clear()
    }

    companion object {
        private const val ROW_HEIGHT = 24
        private const val CHECK_WIDTH = 140
        private const val MARGIN = 10
        private const val KEY_SIZE = 8
        private val LINE_COLOR = CColor(0x808080)
        private val SELECTED_COLOR = CColor(0x3c8cdc)
    }
}
