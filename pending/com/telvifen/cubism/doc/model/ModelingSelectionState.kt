package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.type.CDeformerGuid

class ModelingSelectionState(viewContext: CEViewContext?) {

  companion object {
    /** ViewContextを持たない共有インスタンス */
    val instance: ModelingSelectionState = ModelingSelectionState(null)
  }

// *********************************************************************************************
// パラメータ
// *********************************************************************************************

  /** ViewContext(モデリングビューの場合のみnon-null) */
  val viewContext: CEViewContext_ModelingView? = viewContext as? CEViewContext_ModelingView


  /** 現在の編集モード(メイン編集モードの場合のみnon-null) */
  val editMode: CModelingEditMode_Main? = (this.viewContext?.doc?.currentEditMode as? CModelingEditMode_Main)


  /** 選択状態のアイテム */
  val selectedObjects: List<ACParameterControllable> by lazy {
    // Without a main edit mode, the list is empty. With one, currentModel must be non-null or this
    // throws.
    editMode?.selector?.run { getAllSelectedObjects(editMode.currentModel!!) }
      ?: emptyList<ACParameterControllable>()
  }


  /** 選択されているアイテム内からデフォーマーのみに絞ったもの */
  val deformers: List<ACDeformer> by lazy {
    selectedObjects.filterIsInstance<ACDeformer>()
  }


  /** 選択されているデフォーマーのGUID */
  val deformerGuids: HashSet<CDeformerGuid> by lazy {
    // Collects the selected deformers' GUIDs into a set, so duplicates collapse.
    deformers.map { it.guid }.toHashSet()
  }


  /** エイリアスのリスト */
  val aliases = ArrayList<CAlias>()


  var currentIndex: Int? = null


  var pendingIndex: Int? = null


  var dirty = false


  var locked = false
    private set


  var scale = 1f


  val history = ArrayList<Int>()


  var active: Boolean = false
    private set

  var dragging: Boolean = false
    private set

  var hovered: Boolean = false
  
}
