package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.window.AppDialog
import java.util.EnumMap
import javax.swing.JComboBox

/**
 * Entry point of the face slider dialog, which [AutoFaceDialogManager] keeps.
 */
object AutoFaceDialog {
    /**
     * Opens the slider dialog for [partMap]; [primary] picks the alternate nose labels of the
     * primary side.
     */
    fun open(
        parentDialog: AppDialog?,
        pack: CECompletePack,
        model: CModel,
        partMap: Map<FaceSliderPart, FaceContext>,
        primary: Boolean
    ) = AutoFaceDialogManager.open(parentDialog, pack, model, partMap, primary)

    /**
     * 顔の部位ごとに、その部位のデフォーマの親にするデフォーマを選ぶコンボボックス。設定の画面が
     * 部位の行を作るときに加える。何も選んでいないものは親を変えない。
     */
    val comboBoxes: MutableMap<ExtendedFacePart, JComboBox<ClippingMaskPool>> = EnumMap(ExtendedFacePart::class.java)

    /** 適用の前に、編集できるコンボボックスに打ち込まれた名前をその項目の選択として確定する */
    fun beforeApply() {
        // Only editable boxes can hold typed text. Text that matches no item leaves the selection
        // as it is, and with duplicate labels the first item wins.
        comboBoxes.values.filter { it.isEditable }.forEach { box ->
            val text = box.editor.item?.toString() ?: return@forEach
            (0 until box.itemCount).map { box.getItemAt(it) }.firstOrNull { it.toString() == text }
                ?.let { box.selectedItem = it }
        }
    }

    /** コンボボックスの項目：親にするデフォーマ [value] と、その表示名 */
    class ClippingMaskPool(val value: CDeformerGuid, private val label: String) {
        /**
         * The box shows items by this label and beforeApply matches typed text against it.
         */
        override fun toString(): String = label
    }

    /** 顔の部位のデフォーマ（[source]）。適用でコンボボックスで選んだ親の下へ移る */
    class MotionSyncPresetDialog(val source: ACDeformerSource)
}
