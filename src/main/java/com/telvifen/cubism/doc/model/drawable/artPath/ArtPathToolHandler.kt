/*
 * Turns art-path tool clicks and drags into edits on the selected art paths of the current model.
 * The pen adds or inserts points, creates a new path, closes an open path or selects a point. The
 * delete tool removes the point nearest the cursor or the whole path, the corner tool flips a
 * point's corner flag, and the opacity and width brushes change point values within a radius of
 * the cursor. Hit tests compare squared canvas distances with the point hit range times a
 * configured scale. The createdNewPath flag is shared state: applyToolMode sets it after a pen
 * insert, dragSelectedPoints reads it, and applyToolMode and updateInspector clear it.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.CubismIds
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ArtPathFactory
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.Line.geometry.SegmentUtil
import com.telvifen.cubism.doc.model.extension.rotate3d.Rotate3dUpdater
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.ShaderProvider
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.FormCalculator
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ModelingActionManager
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_AdjustBrushOpacity
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_AdjustBrushWidth
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_DeletePoint
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_Pen
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_ToggleCorner
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.UndoEventUtil
import com.telvifen.util.NameUtils
import com.telvifen.util.PerfTimer
import com.telvifen.util.UUOption
import kotlin.math.sqrt
import app.text.Messages
import unnamed.ArtPathToolUtil
import unnamed.BrushWidthControl

/**
 * アートパッドのツールモードに応じた選択・追加・削除などの操作をまとめたヘルパーです。
 * 各ツールでのクリック・ドラッグ処理を集約しています。
 */
object ArtPathToolHandler {
	/**
	 * Returns the object itself, so callers that use instance share the same state, createdNewPath
	 * included.
	 */
	val instance get() = this

	/**
	 * Set only after a pen click went through insertPointOrCreatePath, whichever branch that took.
	 * While it is set, dragSelectedPoints computes each selection's form with FormCalculator from
	 * the model's parameter set instead of using action.getForm.
	 */
	private var createdNewPath = false

	/**
	 * ツールモードに応じたクリック時の処理を行う
	 */
	fun applyToolMode(action: ModelingActionManager, mode: AToolMode, undo: GroupUndo, skipBrushAdjust: Boolean) {
		// Cleared at the start of every click so that a flag left by an earlier click cannot
		// change how later drags find their forms.
		createdNewPath = false
		// With skipBrushAdjust the brush tools do nothing on click. All other tools go on as
		// usual.
		if (skipBrushAdjust) {
			if (mode is ToolGroup_ArtPath_AdjustBrushOpacity || mode is ToolGroup_ArtPath_AdjustBrushWidth) {
				return
			}
		}
		when (mode) {
			is ToolGroup_ArtPath_Pen -> {
				// The hit test runs before any closing, so after a close the endpoint under the
				// cursor is the one that gets selected.
				val (hitPoint, hitArtPath) = findPointUnderCursor(action)
				// Closing comes first. When one endpoint is selected and the cursor is over the
				// opposite endpoint, the path is closed and the hovered endpoint becomes selected.
				if (canClosePath(action)) {
					closePath(action, undo)
					selectPoint(action, hitPoint, hitArtPath)
				} else {
					// Both values are null when no point is in range, and also when zero or
					// several paths are selected, because findPointUnderCursor then returns (null,
					// null).
					if (hitPoint == null && hitArtPath == null) {
						insertPointOrCreatePath(action, undo)
						createdNewPath = true
					} else {
						// A hit on an existing point only changes the selection. No geometry is
						// edited.
						selectPoint(action, hitPoint, hitArtPath)
					}
				}
			}

			is ToolGroup_ArtPath_AdjustBrushOpacity -> adjustOpacityByDrag(action)
			is ToolGroup_ArtPath_AdjustBrushWidth -> adjustWidthByDrag(action)
			is ToolGroup_ArtPath_DeletePoint -> deletePoint(action, undo)
			is ToolGroup_ArtPath_ToggleCorner -> toggleCorner(action, undo)
		}
	}

	/**
	 * 選択しているパスを取得
	 */
	private fun getSelectedArtPath(action: ModelingActionManager): CArtPath? {
		// Returns null when the current edit mode is not the main modeling mode.
		val main = action.getMainEditMode() ?: return null

		val selectedPaths = getSelectedArtPathList(action, main)
		// Only a single selected art path counts. With zero or several, the result is null, so
		// closePath and canClosePath do nothing.
		return if (selectedPaths.size == 1) selectedPaths[0] else null
	}

	/***
	 * 選択されるすべてのパスのリスト取得
	 */
	private fun getSelectedArtPathList(action: ModelingActionManager, main: CModelingEditMode_Main): List<CArtPath> {
		// Selections whose objects are not CArtPath are dropped, and the selector's order is kept.
		return main.selector.mapNotNull { selection ->
			action.getModel().getObject(selection.guid) as? CArtPath
		}
	}

	/**
	 * パスを閉じられる状態か
	 */
	fun canClosePath(action: ModelingActionManager): Boolean {
		val artPath = getSelectedArtPath(action) ?: return false
		if (artPath.source.isClosed) return false
		// The calculated form must have at least three points before the path can be closed.
		if (artPath.calculatedForm.positions.size <= 2) return false
		val selectedPoints = artPath.source.selection_2.pointSelector.selectedPoints
		if (selectedPoints.size != 1) return false
		// The closest point is measured as a squared canvas distance and must also pass the
		// edit-range test.
		val (closestPoint, closestDist) = findClosestPoint(artPath, action) ?: return false
		if (!isWithinEditRange(closestPoint, closestDist, action)) return false
		val closestPointGuid = closestPoint.ctrlPtId
		// 選択点と始点・終点の条件を整理
		val selectedPointGuid = (selectedPoints.first() as? ArtPathPointRef)?.sourcePoint?.ctrlPtId ?: return false

		// The endpoints come from the current keyform, not the calculated form. Without a current
		// keyform the answer is false.
		val startPointId = artPath.currentKeyform?.positions?.firstOrNull()?.ctrlPtId ?: return false
		val endPointId = artPath.currentKeyform?.positions?.lastOrNull()?.ctrlPtId ?: return false

		// True only for opposite endpoints, in either order. For example, start selected and end
		// hovered gives true, but start selected and start hovered gives false.
		return (startPointId == selectedPointGuid && endPointId == closestPointGuid) ||
				(startPointId == closestPointGuid && endPointId == selectedPointGuid)
	}

	/**
	 * パスを閉じる状態にする
	 */
	fun closePath(action: ModelingActionManager, undo: GroupUndo) {
		val artPath = getSelectedArtPath(action) ?: return
		// The undo for the whole edit is recorded before isClosed changes, so undoing restores the
		// open state.
		undo += (artPath.handler as ACParameterControllableHandler).createUndo_forAllEdit()
		artPath.source.isClosed = true
	}

	/**
	 * 選択していたポイントを UI に反映する
	 */
	fun selectPoint(action: ModelingActionManager, hitPoint: ArtPathPointRef?, hitArtPath: CArtPath?): Boolean? {
		// Returns false when nothing was hit and true after selecting.
		if (hitArtPath == null) return false
		if (hitPoint == null) return false // 選択していたポイントがnull だったとき処理しない
		// Without multi-select, the new point replaces this path's earlier point selection.
		if (!action.isMultiSelect()) {
			hitArtPath.source.selection_2.pointSelector.clear()
		}
		hitArtPath.source.selection_2.pointSelector.add(hitPoint)
		// The point goes into both selectors: the path source's own point selector and the edit
		// mode selector, where it is wrapped in an ArtPathPointRefEx.
		action.getEditMode().selector.addSelectedPoint(ArtPathPointRefEx(hitPoint, action.getModel()))
		return true
	}

	private fun findPointUnderCursor(action: ModelingActionManager): Pair<ArtPathPointRef?, CArtPath?> {
		val main = action.getMainEditMode() ?: return Pair(null, null)

		val selectedPaths = getSelectedArtPathList(action, main)
		return if (selectedPaths.size == 1) {
			val path = selectedPaths[0]
			// With no points, the default Float.MAX_VALUE distance leaves point null, so the check
			// below reports no hit.
			val (point, distance) = findClosestPoint(path, action) ?: Pair(null, Float.MAX_VALUE)
			if (point == null || path.calculatedForm.positions.size <= 0 || !isWithinEditRange(
					point,
					distance,
					action
				)
			) {
				return Pair(null, null)
			}
			Pair(ArtPathPointRef(point, path.source), path)
		} else if (selectedPaths.size > 1) {
			// With several paths selected, no single path can be hit-tested, so a tagged warning
			// notice is shown and no hit is reported.
			UUOption.showTaggedNotice(Messages.translate("CUB3-2274"), 3, CColor.warningColor())
			Pair(null, null)
		} else {
			Pair(null, null)
		}
	}

	/**
	 * カーソルに近い点のコーナー設定を全キーフォームで切り替える
	 */
	fun toggleCorner(action: ModelingActionManager, undo: GroupUndo) {
		val main = action.getMainEditMode() ?: return
		val selectedPaths = getSelectedArtPathList(action, main)
		if (selectedPaths.size == 1) {
			val path = selectedPaths[0]
			// Uses the same squared-distance search and range test as the pen hit test.
			val closest = findClosestPoint(path, action)
			if (closest != null && path.calculatedForm.positions.size > 0 &&
				isWithinEditRange(closest.first, closest.second, action)
			) {
				val pointRef = ArtPathPointRef(closest.first, path.source)
				for (form in path.source.keyforms) {
					// Expects every keyform to contain a point with this ctrlPtId. Otherwise first
					// throws NoSuchElementException.
					val point = form.positions.first { it.ctrlPtId == pointRef.sourcePoint.ctrlPtId }
					// Each keyform's flag is flipped on its own. Flags that agreed before still
					// agree afterwards.
					point.isCorner = !point.isCorner
				}
			}
		} else if (selectedPaths.size > 1) {
			UUOption.showTaggedNotice(Messages.translate("CUB3-2274"), 3, CColor.warningColor())
		}
	}

	/**
	 * ポイントを削除
	 */
	fun deletePoint(action: ModelingActionManager, undo: GroupUndo) {
		val main = action.getMainEditMode() ?: return

		// 全選択済みのパスからカーソルに近い点を収集し、最も近いものを選ぶ
		val nearest = main.selector.mapNotNull { selection ->
			val obj = action.getModel().getObject(selection.guid)
			if (obj !is CArtPath) return@mapNotNull null
			val artPath = obj
			val hoverPos = ArtPathPointPicker.pickPoint(artPath, action.getHoverPos()) ?: return@mapNotNull null
			val (point, dist) = findPointDistance(action, artPath, hoverPos) ?: return@mapNotNull null
			Pair(artPath, Pair(point, dist))
		}.minByOrNull { it.second.second } ?: return

		val pointDistPair = nearest.second

		// 削除対象のパスの点が1つだけならモデル上からパスごと削除、そうでないなら、その点のみ削除
		val targetPath = action.getModel().getObject(pointDistPair.first.ownerGuid) as? CArtPath ?: return
		var path_Removed = false
		// The selection is cleared first so it never refers to a removed path or point.
		main.selector.clearSelection()
		// A path that holds only one point in its current keyform is removed from the model as a
		// whole, through the model source's handler.
		if (targetPath.currentKeyform?.positions?.size == 1) {
			val handler = action.getModel().source.handler
			undo += handler.removeObjects(arrayListOf(targetPath.source), action.getModel())
			path_Removed = true
		} else {
			val ctrlPointGuid = pointDistPair.first.ctrlPtId // ctrlPointGuid を取り出す
			// The index is looked up in the current keyform by ctrlPtId, because removePoint takes
			// a position index.
			val selectedIndex = targetPath.currentKeyform?.positions?.indexOfFirst { it.ctrlPtId == ctrlPointGuid }
			if (selectedIndex != null) {
				undo += targetPath.handler.removePoint(action, selectedIndex)
			}
			// The path is selected again so it stays the target after losing a point.
			main.selector.addSelected(targetPath.source)
		}

		// Refreshes model instances, parameters, selection state and the canvas. It runs now and
		// again after every undo and redo of this group.
		fun applyUpdates() {
			action.getModel().source.updateModelInstances()
			main.completePack.updateParameter()
			main.completePack.updateManager.updateSelectionBySelectorSelected(this, true, true)
			main.completePack.repaintCanvas()
		}
		undo.addUndoRedoListener { applyUpdates() }
		applyUpdates()
		// The 3D rotation state is refreshed only when a whole path was removed. Here the listener
		// fires on undo as well as redo.
		if (path_Removed) {
			Rotate3dUpdater.refresh()
			undo.addUndoRedoListener { Rotate3dUpdater.refresh() }
		}
	}

	/**
	 * 入力イベントの値をブラシ幅の設定に反映する
	 */
	fun applyBrushWidthFromSlider(action: ModelingActionManager) {
		// Does nothing unless the action carries a value event. The raw value is passed on
		// unchanged.
		val valueEvent = action.getValueEvent() ?: return
		val newWidth = valueEvent.getValue()

		BrushWidthControl.setBrushWidth(action.getViewContext().completePack, newWidth)
	}

	/***
	 * 点をドラッグしたら位置情報を保存する
	 */
	fun dragSelectedPoints(action: ModelingActionManager, mode: AToolMode, reset: Boolean) {
		// For the brush tools, a reset drag only recalculates the brush size from the cursor
		// movement since the drag started, allowing for horizontal camera reflection, and then
		// returns. A normal drag applies the brush.
		if (mode == ToolGroup_ArtPath_AdjustBrushOpacity) {
			val setting = ToolGroup_ArtPath_AdjustBrushOpacity.AdjustBrushOpacitySetting
			if (reset) {
				val reflectH = action.getViewContext().cameraManager.reflectH
				val curPos = action.getCursorPos()
				val startPos = action.getDragStartPos()
				setting.brushSize = ArtPathToolUtil.calcBrushSize(setting.brushSize, curPos, startPos, reflectH)
				action.getEditMode().completePack.updateToolPalette()
				return
			}

			adjustOpacityByDrag(action)
		} else if (mode == ToolGroup_ArtPath_AdjustBrushWidth) {
			val setting = ToolGroup_ArtPath_AdjustBrushWidth.AdjustBrushWidthSetting
			if (reset) {
				val reflectH = action.getViewContext().cameraManager.reflectH
				val curPos = action.getCursorPos()
				val startPos = action.getDragStartPos()
				// マウスの動いた距離からブラシサイズを計算する
				setting.brushSize = ArtPathToolUtil.calcBrushSize(setting.brushSize, curPos, startPos, reflectH)
				action.getEditMode().completePack.updateToolPalette()
				return
			}

			adjustWidthByDrag(action)
		} else {
			// The drag delta is added to every selected point, scaled by each point's selector
			// weight.
			val dragDeltaData = action.getDragDelta()

			val main = action.getMainEditMode() ?: return
			// Points bound to an art mesh must not move. In that case a hint is shown and nothing
			// is dragged.
			if (!canEditPoints(action)) {
				showUnsupportedMessage(action)
				return
			}
			for (selection in main.selector) {

				val form: ACForm?
				if (createdNewPath) {
					val model = main.currentModel ?: return
					// A missing model or object ends the whole drag, not just this selection.
					val target = model.source.getObject(selection.guid) ?: return
					form = FormCalculator.calcForm(target.keyformGridSource, model.parameterSet)
				} else {
					form = action.getForm(selection.guid)
				}
				// Selections without a form or without a point selector are skipped.
				if (form == null) {
					continue
				}

				val pointSelector = selection.pointSelector
				if (pointSelector == null) {
					continue
				}

				for (pointRef in pointSelector) {
					val w = pointSelector.getWeight(pointRef)
					// Expects the form to have a point ref compatible with each selected point.
					// The !! throws otherwise.
					val compatiblePointRefEx = form.getCompatiblePointRefEx(pointRef, action.getModel())!!
					compatiblePointRefEx.setPosition(compatiblePointRefEx.getPosition().plus(dragDeltaData), w)
				}
			}
		}
	}

	/**
	 * Inspectorの情報を更新
	 */
	fun updateInspector(action: ModelingActionManager, mode: AToolMode) {
		// Clears the flag so that later drags take their forms from action.getForm.
		createdNewPath = false
		val main = action.getMainEditMode() ?: return
		PerfTimer.start("update inspector")
		// Shows the selected points when there are any, and otherwise the selected art paths.
		val list = if (main.selector.selectedPoints.isEmpty()) main.selector.selectedArtPathes else main.selector.selectedPoints
		action.getInspector().update(list)
		PerfTimer.stop("update inspector", 5L)
	}

	/**
	 * 編集可能範囲内か
	 */
	private fun isWithinEditRange(closestPoint: CArtPathPoint, closestDist: Float, action: ModelingActionManager): Boolean {
		// Both values are squared: the squared hit range times the squared scale is compared with
		// a squared distance. For example, a range of 64 and a scale of 4 give 256, so a point at
		// 200 is in range. The comparison is strict.
		val maxDistance = action.getPointHitRangeSq() * AppSetting.tool.controllerSetting.ctrlPointEditRangeScaleSq
		return (closestDist < maxDistance)
	}

	/**
	 * 不透明度を変更する
	 */
	fun adjustOpacityByDrag(action: ModelingActionManager) {
		val main = action.getMainEditMode() ?: return
		// Without a pen event the pressure is 1, so mouse drags act at full strength.
		val pressure = action.getPenEvent()?.getPressure() ?: 1f
		val s = ToolGroup_ArtPath_AdjustBrushOpacity.AdjustBrushOpacitySetting
		val effectRange = if (s.resizeByPressure) pressure * s.brushSize else s.brushSize
		// The level is treated as a percentage. Level 20 at pressure 0.5 adds 0.1 per call. Calls
		// repeat while dragging, so the effect builds up until it is clamped to 0..1.
		val effectStrength = s.brushLevel * 0.01f * pressure
		applyToPointsInRange(main, action, effectRange, effectStrength) { point, delta ->
			point.opacity = (point.opacity + delta).coerceIn(0f, 1f)
		}
	}

	/**
	 * 線の太さを調整する
	 */
	fun adjustWidthByDrag(action: ModelingActionManager) {
		val main = action.getMainEditMode() ?: return
		val pressure = action.getPenEvent()?.getPressure() ?: 1f
		val s = ToolGroup_ArtPath_AdjustBrushWidth.AdjustBrushWidthSetting
		val effectRange = if (s.resizeByPressure) pressure * s.brushSize else s.brushSize
		// Unlike opacity, there is no 0.01 factor. Level 2 at pressure 1 adds 2 per call, and the
		// result is clamped to 0..100.
		val effectStrength = s.brushLevel * pressure
		applyToPointsInRange(main, action, effectRange, effectStrength) { point, delta ->
			point.width = (point.width + delta).coerceIn(0f, 100f)
		}
	}

	/**
	 * パスのポイントに対して範囲内に作用する
	 */
	private fun applyToPointsInRange(
		main: CModelingEditMode_Main,
		action: ModelingActionManager,
		effectRange: Float,
		effectStrength: Float,
		update: (CArtPathPoint, Float) -> Unit
	) {
		// brushSize is used as a diameter, so the radius is half of it.
		val radius = effectRange / 2f
		main.selector.forEach { selection ->
			val obj = action.getModel().getObject(selection.guid) ?: return@forEach
			if (obj !is CArtPath) return@forEach
			val artPath = obj
			artPath.allPointRefEx.forEach { pRef ->
				if (isOutOfRange(pRef.getPosition(), action.getCursorPos(), radius)) return@forEach
				// Only the current keyform's point is changed. The match uses ctrlPtId against the
				// point ref's source point.
				val form = artPath.currentKeyform ?: return@forEach
				val point = form.positions.find { it.ctrlPtId == pRef.get_sourcePoint()?.ctrlPtId } ?: return@forEach
				// When the action is reversed, the delta is negated, so the same brush lowers the
				// value.
				update(point, if (action.isReversed()) -effectStrength else effectStrength)
			}
		}
	}

	/**
	 * 各ポイントが影響範囲に入っているかどうか
	 */
	private fun isOutOfRange(pointPos: GVector2, center: GVector2, radius: Float): Boolean =
		pointPos.distance(center) > radius

	/**
	 * 選択したアートパスとアートメッシュが同時に選択可能かどうか
	 */
	fun isMeshBindingAllowed(
		artPathList: List<CArtPathSource>,
		artMeshList: List<CArtMeshSource>,
		context: CEViewContext
	): Boolean {

		// Collects the guids held in the point-to-triangle maps of the first such extension on
		// each art path.
		val ctrlPtIdsInArtPaths = artPathList
			.mapNotNull { c -> c.extensions.firstOrNull { it is CArtPathPointToArtMeshExtension } as? CArtPathPointToArtMeshExtension }
			.flatMap { artPathExtension ->
				artPathExtension.artPathPointToPointInTriangle.values.map { it.guid }
			}

		val artMeshGuids = artMeshList.map { it.guid }

		// Any selected mesh whose guid appears among those values counts as an overlap. A hint is
		// then shown and false is returned. Empty lists give true.
		val isOverLapping = artMeshGuids.any { it in ctrlPtIdsInArtPaths }

		if (isOverLapping) {
			val messageKey = Messages.translate("CUB3-2487")
			context.showHint(messageKey, 5.0f)
		}

		return !isOverLapping
	}

	/**
	 * アートパッドのバインド可能かを判断する
	 */
	fun isArtPathBindingAllowed(pack: CECompletePack): Boolean {
		// Requires the main edit mode, a current model and a view context. The !! throws
		// otherwise. Every art path in the model is checked.
		val main = (pack.currentEditMode as? CModelingEditMode_Main)!!
		return isMeshBindingAllowed(
			main.currentModel!!.source.allArtPaths,
			main.selector.selectedArtMeshes,
			pack.currentViewContext!!
		)
	}

	/**
	 * メッシュエディタからの編集が可能かを判断する
	 */
	fun isMeshEditorBindingAllowed(pack: CECompletePack): Boolean {
		// The same check as above, but for the meshes being edited in the mesh editor. Requires
		// that mode and a non-null editDataList.
		val mEditor = (pack.currentEditMode as? CModelingEditMode_MeshEditor)!!

		return isMeshBindingAllowed(
			mEditor.currentModel!!.source.allArtPaths,
			mEditor.editDataList!!.map { it.getArtMeshSource() },
			pack.currentViewContext!!

		)
	}

	/**
	 * ポイント編集が可能かを判断する
	 */
	fun canEditPoints(action: ModelingActionManager): Boolean {
		// In the form animation view with an inactive form animation handler, editing is allowed
		// without checking bindings.
		if (action.getViewContext() is CEViewContext_FormAnimationView) {
			val formAnimationHandler = action.getModel().formAnimationHandler
			if (!formAnimationHandler.isActive()) {
				return true
			}
		}

		// パスのポイントを選択していた時
		val selectedPoints = action.getEditMode().selector.selectedPoints
		// Only the first point-to-mesh extension of each point's source is checked. A selected
		// point whose ctrlPtId is a key in that extension's map blocks editing.
		if (selectedPoints.isNotEmpty()) {
			selectedPoints.mapNotNull { it as? ArtPathPointRef }.forEach { artPathPointRef ->
				val targetArtPathSource = artPathPointRef.source
				target@ for (ex in targetArtPathSource.extensions) {
					if (ex is CArtPathPointToArtMeshExtension) {

						if (ex.artPathPointToPointInTriangle.containsKey(artPathPointRef.sourcePoint.ctrlPtId)) {
							return false
						} else {
							break@target
						}
					}
				}
			}
			return true
		} else if (action.getEditMode().selector.selectedArtPathes.isEmpty()) {
			return true
		}

		// パスを選択していた時
		for (targetArtPathSource in action.getEditMode().selector.selectedArtPathes) {
			for (ex in targetArtPathSource.extensions) {
				if (ex is CArtPathPointToArtMeshExtension) {
					return false
				}
			}
		}
		return true
	}

	/**
	 * 編集禁止ヒントメッセージを表示
	 */
	fun showUnsupportedMessage(action: ModelingActionManager) {
		(action.getViewContext() as CEViewContext).showHint(Messages.translate("CUB3-2488"), 5.0f)
	}

	/**
	 * カーソルに近い点を返す
	 */
	private fun findClosestPoint(
		artPath: CArtPath,
		action: ModelingActionManager
	): Pair<CArtPathPoint, Float>? {
		// Returns the squared distance with no range filter. The result is null only when the path
		// has no points.
		return artPath.calculatedForm.positions.map { point ->
			val ctrlPtId = ArtPathPointRef(point, artPath.source).getPosOnCanvas(action.getModel())!!
			val curMousePos = action.getCursorPos()
			val distance = (ctrlPtId.x - curMousePos.x) * (ctrlPtId.x - curMousePos.x) +
					(ctrlPtId.y - curMousePos.y) * (ctrlPtId.y - curMousePos.y)
			Pair(point, distance)
		}.minByOrNull { it.second }
	}

	/**
	 * カーソルに近い点と距離を返す
	 */
	fun findPointDistance(
		action: ModelingActionManager,
		path: CArtPath?,
		startPos: CArtPathPoint?
	): Pair<CArtPathPoint, Float>? {
		// A null path or a null startPos gives null.
		if (path == null || startPos == null) return null

		val nearest = path.calculatedForm.positions.map { p ->
			val pos = ArtPathPointRef(p, path.source).getPosOnCanvas(action.getModel())
			val distSq = if (pos != null) {
				val curMousePos = action.getCursorPos()
				(pos.x - curMousePos.x) * (pos.x - curMousePos.x) +
						(pos.y - curMousePos.y) * (pos.y - curMousePos.y)
			} else {
				// A point without a canvas position gets Float.MAX_VALUE, so it never passes the
				// range test.
				Float.MAX_VALUE
			}
			Pair(p, distSq)
		}.minByOrNull { it.second }

		// Uses the same squared range test as isWithinEditRange.
		if (nearest == null || !(nearest.second < action.getPointHitRangeSq() * AppSetting.tool.controllerSetting.ctrlPointEditRangeScaleSq)) return null

		// Unlike findClosestPoint, this returns the real distance, the square root of the squared
		// distance.
		return Pair(nearest.first, sqrt(nearest.second))
	}

	/**
	 * 挿入位置のインデックスを判断する
	 */
	fun getInsertIndex(
		action: ModelingActionManager,
		targetArtPath: CArtPath
	): Int {
		val cursorPos = action.getCursorPos()
		val threshold = action.getLineHitRange()
		// Uses the line hit range as the threshold, not the point hit range.
		return calcInsertIndex(cursorPos, threshold, targetArtPath)
	}

	/**
	 * マウス位置が最も近いインデックスを計算
	 */
	fun calcInsertIndex(
		cursorPos: GVector2,
		threshold: Float,
		targetArtPath: CArtPath
	): Int {

		val calculatedForm = targetArtPath.calculatedForm

		// パス上の線分のリストを取得し、カーソルに一番近いインデックスを返す。
		val segments = calculatedForm.calcLineSegmentInterpolatedPoints(true)
		// nearestSegment gives the index of the nearest segment together with its distance to the
		// cursor.
		val nearest = SegmentUtil.nearestSegment(segments, cursorPos)
		val index = nearest.first
		// A cursor within the threshold, boundary included, inserts on that segment.
		// getInsertPointIndex maps the segment index to a point index.
		if (nearest.second <= threshold) {
			return targetArtPath.getInsertPointIndex(index)
		}

		// パスから離れている場合、始点と終点のうち近い方に追加する
		val pointPositions = calculatedForm.positions
		// Needs at least one point, otherwise first() throws. insertPointOrCreatePath only calls
		// this with two or more points.
		val startPoint = pointPositions.first().curvePointPosition.point
		val endPoint = pointPositions.last().curvePointPosition.point
		val distStart = startPoint.distance(cursorPos)
		val distEnd = endPoint.distance(cursorPos)
		// The nearer end wins, and a tie goes to the end. For example, start at distance 10 and
		// end at distance 30 gives index 0, while the reverse gives positions.size.
		return if (distStart < distEnd) 0 else pointPositions.size
	}

	/**
	 * 選択されたアートパス上の点リストを返す
	 */
	fun getSelectedArtPathPoints(action: ModelingActionManager): List<CArtPathPoint>? {
		// Returns at most one picked point per target path. Paths with nothing under the hover
		// position are left out.
		val selectedPaths = action.getTargetArtPaths() ?: return null
		return selectedPaths.mapNotNull { artPath ->
			ArtPathPointPicker.pickPoint(artPath as CArtPath, action.getHoverPos())
		}
	}

	/**
	 * ペンツールで、選択済みのパスがなく、カーソル下に点もない場合に新しくパスを生成できるか
	 */
	fun canCreateNewPath(manager: ActionContext, mode: AToolMode): Boolean {
		// Requires a ModelingActionManager in the main edit mode. Otherwise it throws.
		val main = (manager as ModelingActionManager).getMainEditMode() ?: throw IllegalStateException("illegal_state : ")
		val selectedArtPathList =  main.selector.mapNotNull { selection ->
			manager.getModel().getObject(selection.guid) as? CArtPath
		}
		val (clickedPointRef, clickedArtPath) = findPointUnderCursor(manager)
		// True only for the pen with nothing selected and nothing under the cursor.
		return mode is ToolGroup_ArtPath_Pen &&
				clickedPointRef == null && clickedArtPath == null &&
				selectedArtPathList.isEmpty()
	}

	/**
	 * アートパッドを作成または点追加
	 */
	fun insertPointOrCreatePath(action: ModelingActionManager, undo: GroupUndo) {
		val main = action.getMainEditMode() ?: return
		val model = main.currentModel ?: return

		val selectedPath = getSelectedArtPathList(action, main)
		// Paths that have a point-to-mesh extension refuse new points, and a hint is shown.
		if (ArtPathHandler.anyHasPointToMeshExtension(selectedPath.map { it.source })) {
			// アートメッシュに割り当て済みのアートパッドは点追加不可
			ArtPathHandler.showUnsupportedMessage()
			return
		}

		// パスが選択されていなければ新しくパスを生成する
		val targetPath = if (selectedPath.isEmpty()) {
			// パスを追加
			val mEditMode = (main.completePack.currentViewContext as? CEViewContext_ModelingView)
				?: throw IllegalStateException("illegal_state : ")
			// The new path's parent is the source of the first selected item, or null when nothing
			// is selected.
			val newTargetParent = main.selector.selected.firstOrNull()?.source
			val newNewPathId = mEditMode.model.source.handler.createId(CDrawableId(CubismIds.artPathIdName())) as CDrawableId
			val name = ensureUniqueName("ArtPath", action.getEditMode().completePack)
			val newDrawOrder = ToolGroup_ArtPath.calcDrawOrder(model, newTargetParent)
			// The factory adds its own undo to the group. A null result aborts the insert.
			val artPath = ArtPathFactory.createArtPath(
				main, name, mEditMode.model.source, newNewPathId,
				newTargetParent, newDrawOrder, undo, true
			)
				?: return

			// アートパスブラシの選択を反映
			ArtPathToolUtil.getSelectedBrush(mEditMode.model.source.artPathBrushesSetting)?.guid?.let {
				artPath.brushGuid = it
			}

			// キャンバス再描画
			mEditMode.model.source.updateModelInstances()

			main.completePack.updateInspector()
			main.completePack.updatePartPalette()
			main.completePack.updateDeformerPalette()
			main.completePack.repaintCanvas()
			Rotate3dUpdater.refresh()

			// アンドゥ・リドゥ時にも3D回転の状態を更新する
			undo.addUndoRedoListener { e ->
				if (UndoEventUtil.isRedo(e)) {
					Rotate3dUpdater.refresh()
				}
			}
			val addedArtPath = main.currentModel?.getArtPath(newNewPathId)!!
			// The shared material is cleared. When the renderer then has no material, a new one is
			// built with a normal-color, over-alpha shader for the model's render type.
			addedArtPath.meshRenderer.setSharedMaterial(null)
			if (addedArtPath.meshRenderer.material == null) {
				val renderedPath = addedArtPath
				val meshRenderer = renderedPath.meshRenderer
				// Materialの生成
				val material = GMaterial("Material[" + artPath.localName)
				if (material.mainTexture != null) {
					material.mainTexture!!.setFilterMode(material.mainTexture!!.filterMode)
				}
				val shader = ShaderProvider.getShader(
					false,
					ColorComposition.NORMAL,
					AlphaComposition.OVER,
					false,
					model.renderType
				)
				material.setShader(shader)
				meshRenderer.setMaterial(material)
			}

			addedArtPath
		} else if (selectedPath.size > 1) {
			UUOption.showTaggedNotice(Messages.translate("CUB3-2274"), 3, CColor.warningColor())
			return
		} else {
			selectedPath[0]
		}

		// 点を追加
		val currentForm =
			targetPath.currentKeyform ?: run {
				(action.getViewContext() as CEViewContext).showHint(
					Messages.translate("CUB3-2276"), 2.0f
				)
				return
			}

		val pointCount = currentForm.positions.size
		val adjustedPos = action.getCursorPos().duplicate() as GVector2

		// With fewer than two points there is no segment, so the point is appended. An empty path
		// gets index 0 and a one-point path gets index 1.
		val index = if (pointCount >= 2) getInsertIndex(action, targetPath) else pointCount

		val handler = targetPath.handler
		// A zero-tolerance hit test tells insertPoint whether a point already sits exactly at the
		// cursor.
		val hasPoint = handler.hitTest(action, adjustedPos, 0f) != null

		// 開いたパスで端の点が1つだけ選択されているときは、その端に追加する
		val isNotClosedArtPath = !currentForm.source.isClosed
		// On an open path with exactly one endpoint selected, the path is extended at that end.
		// For example, with 5 points and the last one selected, the index is 5. Closed paths
		// always use the segment index.
		val recommendIndex = if (isNotClosedArtPath) {
			val selectedPointCount = handler.getSelectedPointCount()
			val canAddHeadPointToClosedPath = selectedPointCount == 1 && handler.isFirstPointSelected(action)
			val canAddTailPointToClosedPath = selectedPointCount == 1 && handler.isLastPointSelected(action)
			if (canAddHeadPointToClosedPath || canAddTailPointToClosedPath)
				if (canAddHeadPointToClosedPath) 0 else pointCount
			else index
		} else index

		val (pointIns, p) = handler.insertPoint(action, adjustedPos, hasPoint, recommendIndex, ArtPathToolUtil.getPointStyle())

		undo += pointIns

		// Afterwards the selection holds only the target path and the new point, so a drag that
		// follows moves that point.
		main.selector.clearSelection()

		main.selector.addSelected(targetPath.source)
		main.selector.addSelectedPoint(ArtPathPointRefEx(ArtPathPointRef(p, targetPath.source), action.getModel()))
		main.completePack.updateParameter()
		// Updates the inspector but not the palette.
		main.completePack.updateManager.updateSelectionBySelectorSelected(this, updateInspector = true, updatePalette = false)
	}

	/**
	 * 重複しない名前を返す
	 */
	fun ensureUniqueName(name: String, pack: CECompletePack): String {
		// Requires the current document to be a modeling document and throws otherwise. Names are
		// compared across every object in the model source.
		val doc = pack.currentDoc as? CModelingDocument ?: throw IllegalStateException("illegal state : " + pack.currentDoc)
		val nameSet = doc.modelSource.allObjects.map { it.localName }.toSet()

		// すでにユニークな場合そのまま名前を返す
		if (name !in nameSet) return name

		// When the base name is taken, NameUtils searches for a name that no object uses.
		return NameUtils.findUnusedNameSkippingFirst(name) { it !in nameSet }
	}

}
