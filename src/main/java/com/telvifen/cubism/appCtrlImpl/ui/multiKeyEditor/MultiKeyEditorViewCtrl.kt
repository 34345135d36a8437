/*
 * Drives the value panel of the multi-key editor. setSelection shows an AtlasResult: its names,
 * its form count, and the first opacity, draw order and colors. applyEdits writes each checked
 * value into the selected keyforms. setTargets stores which objects may be edited and fires
 * onAtlasSelectionChanged. canApply stays false until setSelection has been given a result with
 * forms.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm
import com.telvifen.cubism.doc.model.parts.CPartForm
import com.telvifen.type.CColor
import com.telvifen.type.CFloatColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat

/**
 * 複数キー編集の値の欄。選ばれているキーフォーム ([AtlasResult]) の不透明度・描画順・乗算色・スクリーン色を示し、
 * チェックした項目の値をまとめて書き込む。
 */
class MultiKeyEditorViewCtrl(private val keyParameterPanel: KeyParameterPanel) {

    /** 対象が変わったときに呼ばれる */
    var onAtlasSelectionChanged: (() -> Unit)? = null

    private var targets: List<ACParameterControllableSource> = emptyList()
    /**
     * Set only by setSelection and read only by canApply. applyEdits builds its own AtlasResult
     * instead of using this one.
     */
    private var result: AtlasResult? = null

    private val namesLabel = CLabel("")
    private val formCountLabel = CLabel("")

    private val opacityCheck = CCheckBox(Messages.identity("不透明度"))
    private val opacitySlider = CSlidableFloat(1f, 0f, 1f)
    private val drawOrderCheck = CCheckBox(Messages.identity("描画順"))
    private val drawOrderSlider = CSlidableFloat(500f, 0f, 1000f, 0)
    private val multiplyColorCheck = CCheckBox(Messages.identity("乗算色"))
    private val multiplyColorButton = CColorChooserButton(CColor(1f, 1f, 1f, 1f))
    private val screenColorCheck = CCheckBox(Messages.identity("スクリーン色"))
    private val screenColorButton = CColorChooserButton(CColor(0f, 0f, 0f, 1f))

    val container: CWidget = CVBox().apply {
        setMarginInt(8)
        +namesLabel
        +formCountLabel
        +CHBox().apply { +opacityCheck; +opacitySlider }
        +CHBox().apply { +drawOrderCheck; +drawOrderSlider }
        +CHBox().apply { +multiplyColorCheck; +multiplyColorButton }
        +CHBox().apply { +screenColorCheck; +screenColorButton }
    }

    /** 編集の対象のオブジェクトを決め、選択を作り直させる */
    fun setTargets(objects: List<ACParameterControllableSource>) {
        // Stored before the callback runs; applyEdits later uses it to filter the objects it may
        // write.
        targets = objects
        onAtlasSelectionChanged?.invoke()
    }

    /** 選ばれているキーフォームを示す。値がそろっている項目はその値を、そろっていなければ先頭の値を示す */
    fun setSelection(selection: AtlasResult) {
        result = selection
        namesLabel.text = selection.names
        formCountLabel.text = Messages.identity("キーフォーム数 : ") + selection.forms.size
        // Only the first value of each list is shown, whether or not the forms agree. An empty
        // list leaves that control at its previous value.
        selection.opacities.firstOrNull()?.let { opacitySlider.value = it }
        selection.drawOrders.firstOrNull()?.let { drawOrderSlider.value = it.toFloat() }
        // The float colors are copied into CColor for the chooser buttons, and applyEdits converts
        // them back to CFloatColor.
        selection.multiplyColors.firstOrNull()?.let { multiplyColorButton.color = CColor(it.r, it.g, it.b, it.a) }
        selection.screenColors.firstOrNull()?.let { screenColorButton.color = CColor(it.r, it.g, it.b, it.a) }
    }

    /** 選ばれているキーフォームがあり、書き込む項目がチェックされているとき true */
    fun canApply(): Boolean =
        result?.forms?.isNotEmpty() == true &&
                (opacityCheck.isSelected || drawOrderCheck.isSelected || multiplyColorCheck.isSelected || screenColorCheck.isSelected)

    /** チェックした項目の値を、[objects] の選ばれているキーフォームに書き込む */
    fun applyEdits(objects: List<ACParameterControllableSource>) {
        // The forms are recomputed from the current key selection, so key changes made after
        // setSelection take effect. Objects outside targets are never written.
        val selection = AtlasResult.create(objects.filter { it in targets }, keyParameterPanel)
        val multiply = multiplyColorButton.color.let { CFloatColor(it.r, it.g, it.b, it.a) }
        val screen = screenColorButton.color.let { CFloatColor(it.r, it.g, it.b, it.a) }
        for (form in selection.forms) {
            if (opacityCheck.isSelected) form.opacity = opacitySlider.value
            // Draw order is written only to part, art mesh and art path forms; other form types
            // keep theirs. Math.round turns a slider value of 499.6 into 500.
            if (drawOrderCheck.isSelected && (form is CPartForm || form is CArtMeshForm || form is CArtPathForm)) {
                form.drawOrder = Math.round(drawOrderSlider.value)
            }
            // A new CFloatColor is built for every form, so no two forms are handed the same color
            // instance.
            if (multiplyColorCheck.isSelected) form.multiplyColor = CFloatColor(multiply.r, multiply.g, multiply.b, multiply.a)
            if (screenColorCheck.isSelected) form.screenColor = CFloatColor(screen.r, screen.g, screen.b, screen.a)
        }
    }
}
