/*
 * Freezes and unfreezes timeline attribute rows and parameter folder rows, keeping each row's
 * model flag, its freeze button and TimelineState.editTargets in step. freezeAll, unfreezeAll and
 * applyFreezeMode set those flags, then bring the current target's own flag into line through
 * toggleFreezeMode, which does nothing while the editor is locked. Assigning freezeMode runs
 * applyFreezeMode, which starts from unfreezeAll and then freezes rows by the selection.
 * updateEditableState copies each attribute's editability into its sliders, so it runs after
 * freeze flags change.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffectDef
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.AAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParameterFolderRowPanel
import com.telvifen.ui.control.CTwoStateIconButton

object TimelineFreezeHelper {
  // 凍結対象となるパネルかどうかを判定する
  fun isFreezeTarget(panel: AAttributeRowPanel): Boolean {
    // && binds tighter than ||, so the non-freezable id only excludes default attributes;
    // parameter and combined panels are always targets.
    return panel is ParamAttributeRowPanel || // パラメーターはtrue
      panel is CombinedAttributeRowPanel || // 合成属性はtrue
      CMvEffect_VisualDefault.defaultAttrIds().contains(panel.attr.id.idString) && // 既定の属性のいずれかの時にtrue
      panel.attr.id.idString != ICMvEffectDef.nonFreezableAttrId().idString
  }

  // 凍結モードの切り替え
  fun toggleFreezeMode() {
    // While locked, nothing changes: no flag flip, no editable-state update, no refresh.
    if (TimelineState.editor.isLocked()) {
      return
    }

    TimelineState.editor.currentTarget.source.isFreezeMode =
      !TimelineState.editor.currentTarget.source.isFreezeMode
    updateEditableState()
    TimelineState.refreshState()
  }

  // 凍結モードを全てONにする
  fun freezeAll() {
    // editTargets is rebuilt from scratch, so it ends holding only the rows frozen here.
    TimelineState.editTargets.clear()

    // 凍結対象のパネルを集める
    val targets = ArrayList<AAttributeRowPanel>()
    for (attr in TimelineState.attributeRows) {
      if (isFreezeTarget(attr)) {
        targets.add(attr)
      }
    }

    for (attr in targets) {
      attr.attr.isFreezeMode = true
      ((attr as? CombinedAttributeRowPanel)?.attrSec)?.isFreezeMode = true
      attr.freezeButton.state = CTwoStateIconButton.State.on()
      TimelineState.editTargets.add(attr.editRow)
    }
    for (param in TimelineState.folderRows) {
      param.mvParameterGroup.isFreezeMode = true
      param.freezeButton.state = CTwoStateIconButton.State.on()
      TimelineState.editTargets.add(param.editPanel)
    }
    // Toggles only when the current target is unfrozen, so it ends frozen unless the editor is
    // locked.
    if (!TimelineState.editor.currentTarget.source.isFreezeMode) {
      toggleFreezeMode()
    }
    TimelineState.refreshState()
    updateEditableState()
  }

  // 凍結モードを全てOFFにする
  fun unfreezeAll() {
    TimelineState.editTargets.clear()

    // Unlike freezeAll, every attribute row is cleared, not only freeze targets.
    for (attr in TimelineState.attributeRows) {
      attr.attr.isFreezeMode = false
      ((attr as? CombinedAttributeRowPanel)?.attrSec)?.isFreezeMode = false
      attr.freezeButton.state = CTwoStateIconButton.State.off()
    }
    for (param in TimelineState.folderRows) {
      param.mvParameterGroup.isFreezeMode = false
      param.freezeButton.state = CTwoStateIconButton.State.off()
    }
    if (TimelineState.editor.currentTarget.source.isFreezeMode) {
      toggleFreezeMode()
    }
    TimelineState.refreshState()
    updateEditableState()
  }

  // 凍結モードを指定に沿う形にセットする
  fun applyFreezeMode(mode: FreezeMode) {
    unfreezeAll()

    // 凍結対象のパネルを集める
    val targets = ArrayList<AAttributeRowPanel>()
    for (attr in TimelineState.attributeRows) {
      if (isFreezeTarget(attr)) {
        targets.add(attr)
      }
    }

    for (attr in targets) {
      // 選択されたものを凍結するかどうか
      val frz = when (mode) {
        FreezeMode.FREEZE_SELECTED -> TimelineState.selectedRows.contains(attr)
        FreezeMode.FREEZE_UNSELECTED -> !TimelineState.selectedRows.contains(attr)
      }
      attr.attr.isFreezeMode = frz;
      ((attr as? CombinedAttributeRowPanel)?.attrSec)?.isFreezeMode = frz
      attr.freezeButton.state =
        if (frz) CTwoStateIconButton.State.on()
        else CTwoStateIconButton.State.off()
      if (frz) {
        TimelineState.editTargets.add(attr.editRow)
      }
    }
    for (param in TimelineState.folderRows) {
      // 選択されたものを凍結するかどうか
      val frz = when (mode) {
        FreezeMode.FREEZE_SELECTED -> TimelineState.selectedRows.contains(param)
        // A folder counts as unselected-frozen only if every attribute in its edit panel is
        // already frozen; an empty attrList gives true, so it is frozen.
        FreezeMode.FREEZE_UNSELECTED -> param.editPanel.attrList.all { it.isFreezeMode }
      }
      param.mvParameterGroup.isFreezeMode = frz;
      param.freezeButton.state =
        if (frz) CTwoStateIconButton.State.on()
        else CTwoStateIconButton.State.off()
      if (frz) {
        TimelineState.editTargets.add(param.editPanel)
      }
    }
    TimelineState.refreshState()

    updateEditableState()
    // Toggles unconditionally: unfreezeAll left the current target unfrozen, so this leaves it
    // frozen unless the editor is locked.
    toggleFreezeMode()
  }

  // 各行の編集可否を属性に合わせて更新する
  fun updateEditableState() {
    for (attr in TimelineState.attributeRows) {
      attr.slidableFloat.isEditable = attr.attr.isEditable
      attr.slidableFloatSec.isEditable = attr.attr.isEditable
    }
    TimelineState.editor.refresh()
  }

  /** The freeze mode chosen last; setting it freezes the rows by it. */
  var freezeMode: FreezeMode = FreezeMode.FREEZE_SELECTED
    /**
     * The JVM name keeps this generated setter from clashing with the explicit setFreezeMode.
     */
    @JvmName("freezeModeValueSet") set(value) {
      field = value
      // Every assignment reapplies, even of the same value.
      applyFreezeMode(value)
    }

  fun setFreezeMode(mode: FreezeMode) {
    freezeMode = mode
  }

  // 凍結モードのセレクター
  enum class FreezeMode {
    FREEZE_SELECTED,  // 選択中を凍結
    FREEZE_UNSELECTED // 未選択を凍結
  }
}
