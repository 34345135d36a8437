/*
 * Implements a deform brush that pushes selected points away from the cursor, or pulls them toward
 * it, while the deform brush tool is active. The provider offers the action only when an object is
 * selected and that tool is current. On start, the action opens or reuses an undo group, selects
 * the points under the brush, and snapshots them into PointCache along with the cursor position. A
 * UI timer then computes new positions through DeformPointsFunction, writes them back, refreshes
 * the model and view, and calls cancel. PointCache is shared singleton state: capture must run
 * before any read or write, and clear or cancel empties it.
 */
package com.telvifen.cubism.view.context.action

import app.text.Messages
import com.telvifen.core.CoreCheck
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathCurveBinder
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionOption
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.DeformBrushTool
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CFormGuid
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UiThreads
import com.telvifen.util.listOrNullIfEmpty
import com.telvifen.util.log.AppLogger
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.reflect.KFunction

@NotSerializableClass
object DeformBrushAction : IContextAction {

	private val initActionFunction: KFunction<Unit> = CEViewContext_ModelingView::initAction

	private val mode = DeformBrushTool

	private val actionProviders = listOf(Provider)

	override fun providers(): List<Provider> = actionProviders

	object Provider : ActionProvider<ActionContext2> {
		/**
		 * All three bindings map to the same tool; only the last one carries the extra "resize"
		 * argument.
		 */
		private val defs: List<CActionDef> = listOf(
			CActionDef(
				ActionCategory.toolCategory(),
				"(Shift)+MouseLeft",
				DeformBrushTool),
			CActionDef(
				ActionCategory.toolCategory(),
				"Ctrl+Shift+MouseLeft",
				DeformBrushTool
			),
			CActionDef(
				ActionCategory.toolCategory(),
				"B+MouseLeft",
				DeformBrushTool,
				"resize"
			)

		)

		override fun actionDefs(): List<CActionDef> = defs

		/**
		 * Rejects with a reason when nothing is selected or another tool is current. Otherwise
		 * each call builds a fresh ExpansionBrushAction, so only PointCache carries state between
		 * strokes.
		 */
		override fun createAction(context: ActionContext2, def: CActionDef, isInMenu: Boolean): ActionOption? {
			val target = context.selectedObject()
			return when {
				target == null ->
					reject("No Selected Object")
				context.toolPalette().currentTool != DeformBrushTool ->
					reject("Deform Brush Not Selected")
				else ->
					ExpansionBrushAction(def.category, def)
			}
		}
	}

	class ExpansionBrushAction(override val category: ActionCategory, def: CActionDef)
		: BrushAction(def) {

		override var isActive = false
			private set

		override val brushSetting = AppSetting.tool.expansionBrushSetting


		override fun showShortcutHints() {
			ResourceUtils.setStatusTextForOperation(
				"Shift",
				Messages.translate("CUB3-4284"), BrushAction.primaryHint(),
				BrushAction.secondaryHint()
			)
		}

		/**
		 * Does nothing unless the view is in modeling edit mode. When editing is not allowed it
		 * only empties PointCache, and no timer is started.
		 */
		override fun start(g1: ActionContext2) {
			val tgt = g1.modelingEditMode() ?: return
			if (g1.canEdit()) {
				// A drag adds to the group its press opened, so the stroke is one undo step.
				val undo = g1.undoManager()?.currentUndo?.takeUnless { g1.isBegin } ?: g1.createUndo("Deform Brush")
				undo.addSelectionEdit()
				// Keyform undo entries for every selected controllable join the group before any
				// point moves.
				g1.selectedControllables()?.forEach {
					undo += it.source.handler.createUndo_forKeyformEdit()
				}
				ArtPathCurveBinder.begin(g1, undo)


				if (g1.viewContext() is CEViewContext_FormAnimationView) {
					FormAnimationSupport.prepare(g1)
				}
				g1.editMode().selector.clearSubSelection()
				BrushEditor.applyBrushSelection(
					brushSetting
					,
					g1
				)
				// Capture must follow applyBrushSelection, because it snapshots the points the
				// brush just selected and the cursor that becomes the deform center. The timer's
				// last lambda reads the enabled flag that is set false here.
				PointCache.capture(g1)
				PointCache.enabled = false

				// Each 50 ms tick works from the snapshot. It computes and writes new positions,
				// marks parameters updated, refreshes interpolation and curve binding, and
				// repaints. It then calls cancel, which re-enables and clears the cache; a tick
				// that finds no cached context also cancels.
				UiThreads.startTimer(50, true, {
					val cachedContext = PointCache.cachedContext ?: run {
						cancel(g1)
						return@startTimer
					}

					PointCache.cacheWithFunction(g1, false, DeformPointsFunction(this))
					cachedContext.model().parameterSet.setUpdated()
					tgt.selector.forEach {
						ExtendedInterpolationActions.refresh(it.source, true)
					}

					ArtPathCurveBinder.update(g1)
					cachedContext.repaintView()
					cancel(cachedContext)
				},
					{ PointCache.enabled })
				return
			}

			PointCache.clear()
		}

		/**
		 * Reselects the points under the brush and captures again, so the next deform centers on
		 * the cursor at this moment rather than the earlier center.
		 */
		override fun finish(g1: ActionContext2) {
			g1.selector().clearSubSelection()
			BrushEditor.applyBrushSelection(
				brushSetting
				,
				g1
			)
			PointCache.capture(g1)
		}

		/**
		 * Ends curve binding and resets the cache so a later capture starts empty. It also marks
		 * bounds and parameters dirty so the view redraws with the final positions.
		 */
		override fun cancel(g1: ActionContext2) {
			ArtPathCurveBinder.end()
			PointCache.enabled = true
			PointCache.clear()
			g1.selector().clearSubSelection()
			g1.updateView()
			g1.editMode().selector.boundingBox_2.setDirty()
			g1.model().parameterSet.setUpdated()
		}

		fun computeDeformedPoints(g1: ActionContext2): FloatArray =
			deformPoints(this, g1, ::expansionDeform)

		companion object {
			private fun expansionDeform(dx: Float, dy: Float, radius: Float, expansionRatio: Float): GVector2 {
				return computeExpansionVector(dx, dy, radius, expansionRatio)
			}

			// Scales the offset by (distance / radius) ^ (1 - ratio)
			private fun computeExpansionVector(dx: Float, dy: Float, radius: Float, ratio: Float): GVector2 {
				// Distance is normalized so a point on the brush rim gives 1, and 1 raised to any
				// power stays 1, so rim points never move; a point exactly at the center gives 0
				// and always stays put.
				val distance = sqrt(dx * dx + dy * dy) / radius
				// The offset is returned unscaled here, which at zero distance is the zero offset;
				// this keeps pow from raising 0 to a negative exponent.
				if (distance == 0f) return GVector2(dx, dy)
				// Worked numbers: brushLevel 5 gives ratio 1.3 and exponent -0.3, so a point
				// halfway to the rim gets factor 0.5^-0.3 ≈ 1.23 and moves outward. Inverted, the
				// ratio is 0.7 and the factor is 0.5^0.3 ≈ 0.81, so the point moves inward. Level
				// 0 gives factor 1. Beyond the rim the effect flips, for example 2^-0.3 ≈ 0.81.
				val scaleFactor = distance.toDouble().pow((1f - ratio).toDouble()).toFloat()
				return GVector2(dx * scaleFactor, dy * scaleFactor)
			}

			private fun deformPoints(
				brush: ExpansionBrushAction,
				g1: ActionContext2,
				transform: (dx: Float, dy: Float, radius: Float, ratio: Float) -> GVector2
			): FloatArray {

				// The center is the cursor at the last capture, not the live cursor, and it
				// changes only when capture runs again.
				val centerX = PointCache.lastPosition.x
				val centerY = PointCache.lastPosition.y
				val points = PointCache.getPointPositions(g1)
				// Cloning keeps the output in the input's [x0, y0, x1, y1, ...] layout and length,
				// one pair per cached point.
				val result = points.clone()
				val radius = brush.brushSetting.brushSize / 2f

				val strength = 0.06f


				// The ratio is 1 plus 0.06 per brush level, mirrored below 1 when the context is
				// inverted; that choice decides expansion versus contraction.
				val expansionRatio = 1f + ((if (!g1.isInverted())
					strength * brush.brushSetting.brushLevel
				else
					-strength * brush.brushSetting.brushLevel))


				// Integer division drops any unpaired trailing value.
				val pointCount = points.size / 2

				for (i in 0 until pointCount) {
					val px = points[i * 2]
					val py = points[i * 2 + 1]
					val ts = transform(px - centerX, py - centerY, radius, expansionRatio)
					result[i * 2] = centerX + ts.x
					result[i * 2 + 1] = centerY + ts.y

				}

				return result
			}
		}
	}


	private object PointCache {
		var enabled = true
		var lastPosition = GVector2(0f, 0f)
			private set
		var cachedContext: ActionContext2? = null
			private set
		private var points: List<PointCacheData>? = null

		/**
		 * Only logs when capture has not filled the cache; otherwise the function's array is
		 * written back point by point.
		 */
		fun cacheWithFunction(g1: ActionContext2, isMoveActionApplied: Boolean, function: (g1: ActionContext2) -> FloatArray?) {
			if (points == null) {
				if (DebugUtil.getDeveloperMode()) {
					AppLogger.error("Point Cache is null")
				}
				return
			}
			applyPositions(g1, function(g1), isMoveActionApplied)
		}

		private var formGuids: List<CFormGuid> = emptyList()

		/**
		 * Always clears first, so when no controllables are selected the cache stays empty and
		 * later reads return an empty array.
		 */
		fun capture(formEditCxt: ActionContext2) {
			clear()

			val formParams = formEditCxt.selectedControllables()?.listOrNullIfEmpty()
				?: return

			points = buildPointEntries(formEditCxt, formParams)
			lastPosition = formEditCxt.cursorPosition()
			cachedContext = formEditCxt
		}

		private fun buildPointEntries(
			formEditCxt: ActionContext2,
			formParams: List<ACParameterControllable>
		): List<PointCacheData> {
			val allReferences = mutableListOf<PointCacheData>()

			// Only selected points are cached, each with its selection weight. Forms that cannot
			// be found, and refs with no compatible point in the form, add nothing.
			formParams.forEach { param ->
				val form = formEditCxt.findForm(param.guid)
				val entries = form?.let { currentForm ->
					val pointSelector = param.source.selection_2.pointSelector
					pointSelector.mapNotNull { ref ->
						val weight = pointSelector.getWeight(ref)
						currentForm.getCompatiblePointRefEx(
							ref, formEditCxt.model()
						)?.let { point ->
							PointCacheData(
								point,
								weight,
								point.posOnCanvas.reflectClone(),
								currentForm
							)
						}
					}
				} ?: emptyList()

				allReferences.addAll(entries)
			}
			return allReferences
		}

		fun clear() {
			points = null
			cachedContext = null
		}

		/**
		 * Resolves each cached ref again, so the positions reflect edits already written. The !!
		 * throws if a cached ref no longer resolves.
		 */
		fun getPointPositions(formEditCxt: ActionContext2): FloatArray {
			val cachedPoints = points ?: return emptyPositions()
			val positions = mutableListOf<GVector2>().apply {
				cachedPoints.forEach { cacheEntry ->
					val currentPoint = cacheEntry.keyform.getCompatiblePointRefEx(
						cacheEntry.pointRefEx,
						formEditCxt.model()
					)!!
					currentPoint.posOnCanvas?.let { add(it) }
				}
			}
			val flattened = positions.flattenVectors()
			CoreCheck.verify()
			return flattened.copyOf()
		}


		private fun emptyPositions(): FloatArray {
			if (DebugUtil.getDeveloperMode()) {
				AppLogger.error("Invalid Point Cache")
			}
			return emptyList<Float>().toFloatArray()
		}

		private fun applyPositions(
			formEditCxt: ActionContext2,
			positions: FloatArray?,
			useWeight: Boolean
		) {
			// A null array from the function, or an uncaptured cache, ends the write with nothing
			// moved.
			if (points == null || positions == null) {
				if (DebugUtil.getDeveloperMode()) {
					AppLogger.error("Invalid data: null")
				}
				return
			}

			if (points!!.size * 2 != positions.size) {
				if (DebugUtil.getDeveloperMode()) {
					AppLogger.error("Invalid data: point size diff ")
				}
			}

			val tempPos = GVector2(0f, 0f)

			points!!.forEachIndexed { index, cacheEntry ->
				val pointRef = cacheEntry.keyform.getCompatiblePointRefEx(
					cacheEntry.pointRefEx,
					formEditCxt.model()
				)
				pointRef ?: run {
					if (DebugUtil.getDeveloperMode()) {
						AppLogger.error("invalid point")
					}
					return@forEachIndexed
				}

				// With useWeight false, as the timer passes it, every point moves fully to its new
				// position; true scales each move by the selection weight.
				val weight = if (useWeight) cacheEntry.weight else 1f

				tempPos.x = positions[index * 2]
				tempPos.y = positions[index * 2 + 1]
				pointRef.moveToOnCanvas(tempPos, weight)
			}
		}

		/**
		 * Flattens to x, y pairs in list order, matching the indexing used by deformPoints and
		 * applyPositions.
		 */
		private fun List<GVector2>.flattenVectors(): FloatArray {
			val flatList = mutableListOf<Float>()
			forEach { vector ->
				flatList.addAll(listOf(vector.x, vector.y))
			}
			return flatList.toFloatArray()
		}


		/**
		 * One selected point: its ref, its selection weight, its position at capture, and the
		 * keyform used to resolve the ref again.
		 */
		data class PointCacheData(
			val pointRefEx: IPointRefEx,
			val weight: Float,
			private val cachedPosOnCanvas: GVector2,
			val keyform: ACForm
		)
	}
}
