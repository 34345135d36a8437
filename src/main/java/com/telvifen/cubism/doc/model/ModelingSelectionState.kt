/*
 * Gathers per-update drawing state from an optional view context. The selection, the selected
 * deformers and their GUIDs are read lazily from the main edit mode, while mutable fields carry
 * the alias chain and the render target in use. A context that is not a modeling view counts as
 * none, which suppresses highlighting and subdivision. The companion keeps last update times per
 * view so that getDeltaTime can measure the time between updates.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.type.CDeformerGuid
import java.util.WeakHashMap

class ModelingSelectionState(viewContext: CEViewContext?) {

  /**
   * The time map lives in the companion so every instance for the same view, including ones built
   * per update, shares the same last-update times.
   */
  companion object {
    /** ViewContextを持たない共有インスタンス */
    val instance: ModelingSelectionState = ModelingSelectionState(null)

    /** ViewContextを持たない新しいインスタンス */
    fun createDefault(): ModelingSelectionState = ModelingSelectionState(null)

    /** ビューごとの前回の更新時刻 (ms) */
    private val lastUpdateTimes = WeakHashMap<CEViewContext, Long>()
  }

// *********************************************************************************************
// パラメータ
// *********************************************************************************************

  /** ViewContext(モデリングビューの場合のみnon-null) */
  val viewContext: CEViewContext_ModelingView? = viewContext as? CEViewContext_ModelingView


  /** 現在の編集モード(メイン編集モードの場合のみnon-null) */
  val editMode: CModelingEditMode_Main? = (this.viewContext?.doc?.currentEditMode as? CModelingEditMode_Main)


  /** 選択状態のアイテム */
  @get:JvmName("selectedObjects_")
  val selectedObjects: List<ACParameterControllable> by lazy {
    // The selection is read once, on first access. The !! throws if a selector exists but
    // currentModel is null. Without a main edit mode or a selector, the list is empty.
    editMode?.selector?.run { getAllSelectedObjects(editMode.currentModel!!) }
      ?: emptyList<ACParameterControllable>()
  }


  /** 選択されているアイテム内からデフォーマーのみに絞ったもの */
  val deformers: List<ACDeformer> by lazy {
    selectedObjects.filterIsInstance<ACDeformer>()
  }


  /** 選択されているデフォーマーのGUID */
  val deformerGuids: HashSet<CDeformerGuid> by lazy {
    // Derived from the lazily read deformers, so it is a snapshot and later selection changes are
    // not reflected.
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

  /** 描画中のレンダーターゲット(エイリアスの描画先)。null は通常の描画 */
  private var renderTargetIndex: Int? = null

  /** この更新で使ったレンダーターゲット */
  private val usedRenderTargetIndices = HashSet<Int>()

  fun getModelingView(): CEViewContext_ModelingView? = viewContext

  fun getMainEditMode(): CModelingEditMode_Main? = editMode

  fun getSelectedObjects(): List<ACParameterControllable> = selectedObjects

  fun getSelectedDeformers(): List<ACDeformer> = deformers

  /** 強調表示するデフォーマ(選択中のデフォーマ)のGUID */
  fun getHighlightDeformerGuids(): Set<CDeformerGuid> = deformerGuids

  /** 描画中のエイリアスの連なり(外側から順に) */
  fun getAliasChain(): ArrayList<CAlias> = aliases

  fun getRenderTargetIndex(): Int? = renderTargetIndex

  fun setRenderTargetIndex(index: Int?) {
    renderTargetIndex = index
  }

  fun getUsedRenderTargetIndices(): MutableSet<Int> = usedRenderTargetIndices

  /** ビューを持たない描画(書き出しやサムネイル)では選択の強調表示をしない */
  fun isHighlightSuppressed(): Boolean = viewContext == null

  /** モデル更新の処理時間を計測するか */
  fun isProfiling(): Boolean = ModelUpdater.getPerfLogEnabled()

  /** 形状の整合性のアサーションを確認するか(JVMのアサーションが有効なとき) */
  fun isAssertionCheckEnabled(): Boolean = ModelingSelectionState::class.java.desiredAssertionStatus()

  /** 細分化を計算するか: ビューに表示する描画のときだけ */
  fun isSubdivisionEnabled(): Boolean = viewContext != null

  /** 選択中のアートメッシュの細分化をプレビュー表示するか: メイン編集モードのとき */
  fun isPreviewSelectedSubdivision(): Boolean = editMode != null

  /**
   * 同じビューの前回の更新からの経過時間(秒)。ビューがないとき、最初の更新では 0。
   */
  fun getDeltaTime(): Float {
    // Without a modeling view there is nothing to key the timing on, so the delta is 0.
    val view = viewContext ?: return 0f
    val now = System.currentTimeMillis()
    // put records now and returns the previous time in one synchronized step; a null previous
    // value marks the first update for this view, giving 0.
    val last = synchronized(lastUpdateTimes) { lastUpdateTimes.put(view, now) } ?: return 0f
    // Negative differences, as when the system clock goes back, become 0; for example, 1500 ms
    // since the last update yields 1.5 seconds.
    return (now - last).coerceAtLeast(0L) / 1000f
  }
}
