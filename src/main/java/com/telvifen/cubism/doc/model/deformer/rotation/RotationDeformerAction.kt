/*
 * Scales a selected rotation deformer when the user drags near the edge of its circle.
 * ScaleActionProvider looks at every selected rotation deformer and picks the one whose scaled
 * circle edge lies closest to the cursor. It offers a ScaleAction only when that edge is within
 * the handle hit radius. ScaleAction.apply is then driven by mouse state: a press opens an undo
 * group and captures the forms, each drag multiplies a form's scale, and the release ends the
 * transform. In transform mode the scaling goes into a copy, which endTransform turns into a new
 * circle radius and onEnd hands to RotationDeformerFactory.applyTransform, provided the press's
 * undo group is still current.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.cubism.doc.animation.formAnimation.FormAnimationHelper
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.DeformerSourceUpdater
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionB
import com.telvifen.cubism.view.context.action.FormActionSupport
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.cursor.CursorSet
import com.telvifen.undo.ACUndoable
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger

/**
 * 回転デフォーマの拡大縮小アクション処理
 */
object RotationDeformerAction : ContextActionB {

    private val providers: List<ScaleActionProvider> = listOf(ScaleActionProvider)

    private fun onReset() {}

    private fun onFormChanged(context: ActionContext2, form: CRotationDeformerForm) {}

    override fun providers(): List<ScaleActionProvider> {
        return providers
    }

    /**
     * Radius as currently drawn: the source radius times the calculated scale, e.g. radius 50 at
     * scale 1.5 gives 75. Hit testing and the candidate radius both use this value.
     */
    fun scaledRadius(deformer: CRotationDeformer): Float {
        return deformer.source.circleRadiusOnCanvas * deformer.calculatedForm.scale
    }

    /**
     * The angle in degrees between the positive x axis and the vector from the deformer origin to
     * the cursor picks the rotated cursor, so the cursor lines up with the drag direction.
     */
    private fun cursorFor(actionContext: ActionContext, deformer: CRotationDeformer): CursorSet {
        val origin = deformer.calculatedForm.origin
        val angle = MathUtil.degreesPerRadian() *
                MathUtil.angleBetween(GVector2(1.0f, 0.0f), GVector2(origin, actionContext.currentCanvasPoint()))
        return CubismSettings.rotationCursor(angle)
    }

    /**
     * distance is how far the cursor is from the scaled circle edge, not from the origin.
     */
    data class ScaleCandidate(val rotationDeformer: CRotationDeformer,
                              val scaleCircleR: Float,
                              val distance: Float) {
        override fun toString(): String {
            return "TmpSet(rotationDeformer=$rotationDeformer, scaleCircleR=$scaleCircleR, distance=$distance)"
        }
    }

    object ScaleActionProvider : ActionProvider<ActionContext2> {
        /**
         * The second definition is for tools other than the arrow tool; ScaleAction checks its
         * "NOT_ARROW_MODE" key to show the default cursor and ignore input.
         */
        private val definitions = listOf(ActionDefinition(ActionCategory.rotationDeformerScale(),
                "(Ctrl)+(Alt)+MouseLeft", ToolMode_Arrow),
                ActionDefinition(ActionCategory.rotationDeformerScaleFromOtherTool(),
                        "Ctrl+(Alt)+MouseLeft", "NOT_ARROW_MODE"))

        override fun actionDefinitions(): List<ActionDefinition> {
            return definitions
        }

        override fun createAction(context: ActionContext2, definition: ActionDefinition, flag: Boolean): AbstractActionOption? {
            if (!context.isDeformerEditable()) {
                return rejection(app.text.Messages.translate("デフォーマが編集できません"))
            }
            val deformers = context.selectedRotationDeformers()
            if (deformers == null) {
                return rejection(app.text.Messages.translate("回転デフォーマが未選択"))
            } else {
                // Example: a scaled radius of 75 with the cursor 80 from the origin gives a
                // distance of 5.
                val vect = arrayListOf<ScaleCandidate>()
                for (rotationDeformer in deformers) {
                    val f = RotationDeformerAction.scaledRadius(rotationDeformer)
                    vect += ScaleCandidate(rotationDeformer, f,
                            Math.abs(f - rotationDeformer.calculatedForm.origin.distance(context.currentCanvasPoint())))
                }
                // A selection that is non-null but empty makes minByOrNull return null, and the !!
                // then throws.
                val scaleCandidate = vect.minByOrNull { it.distance }!!
                // Only the nearest edge counts; if even that one is beyond the handle hit radius,
                // no action is offered.
                return if (scaleCandidate.distance > context.handleHitRadius()) {
                    rejection(app.text.Messages.translate("拡大縮小ハンドルから離れている"))
                } else {
                    ScaleAction(definition, scaleCandidate)
                }
            }
        }
    }

    class ScaleAction(
            private val definition: ActionDefinition,
            scaleCandidate: ScaleCandidate) : AbstractActionOption() {
        private val notArrowMode = definition.modeKey() == "NOT_ARROW_MODE"
        override val title = ActionCategory.rotationDeformerScale()
        /**
         * The limit is the cursor's distance to the chosen edge.
         */
        override val upperLimit: Float = scaleCandidate.distance
        val deformer = scaleCandidate.rotationDeformer
        private val scaleCircleR = scaleCandidate.scaleCircleR
        /**
         * The form found or created at press; in transform mode it stays unscaled until onEnd
         * copies the working scale into it.
         */
        private var originalForm: CRotationDeformerForm? = null
        /**
         * The form that drags scale: a copy in transform mode, otherwise the original form itself.
         */
        private var workingForm: CRotationDeformerForm? = null
        /**
         * A snapshot of the form at press, taken only when editing in place, so its press-time
         * scale can be restored if transform mode starts mid-drag.
         */
        private var pressForm: CRotationDeformerForm? = null
        private var pivotOffset: GVector2? = null
        private var transforming = false
        /**
         * The undo group opened at press; onEnd acts only while this group is still the current
         * undo.
         */
        private var undoable: ACUndoable? = null

        override fun getDefaultSetting(actionContext: ActionContext): CursorSet {
            if (this.notArrowMode) {
                return CubismSettings.defaultCursor()
            }
            return cursorFor(actionContext, this.deformer)
        }

        /**
         * The guards run in order: deformer lock, non-local form animation, a missing edit mode,
         * the non-arrow tool and editing permission. Only after all of them does the mouse state
         * choose press, drag or release handling.
         */
        override fun apply(actionContext: ActionContext) {
            val _actionContext = actionContext as ActionContext2
            if (_actionContext.isDeformerLocked()) {
                AppLogger.error(app.text.Messages.translate("デフォーマがロックされています"))
                return
            }
            val view = actionContext.modelingViewContext()
            val formAnimationView = if (view is CEViewContext_FormAnimationView) view else null
            val formAnimationHandler = formAnimationView?.model?.formAnimationHandler
            if (formAnimationHandler != null && !formAnimationHandler.isLocalFormAnimation()) {
                FormAnimationHelper.showNotEditableWarning(context = actionContext)
                return
            }
            val main = actionContext.modelingEditMode() ?: return
            if (this.notArrowMode) {
                return
            }
            if (!actionContext.isEditingAllowed()) {
                return
            }
            var isEditing = false
            val currentInstance = actionContext.modelDocument().modelSource.currentInstance
            val isModelingEditMode = currentInstance?.formAnimationHandler?.isModelingEditMode()
            // Scene editing on the timeline counts only while the form animation handler is in
            // modeling edit mode.
            if (if (isModelingEditMode == null) false else isModelingEditMode) {
                val timelineDocument = TimelineState.currentSceneSource()
                isEditing = timelineDocument?.document?.sceneEditMode?.isEditing() ?: false
            }
            // The keyform and basic-setting undos for each selected rotation deformer go into the
            // group before beginTransform changes anything, so the whole drag undoes as one step.
            if (actionContext.isMousePressed()) {
                val _undo = actionContext.beginGroupUndo(app.text.Messages.message("CUB3-0142"))
                val deformers = actionContext.selectedRotationDeformers()
                if (deformers != null) {
                    for (rotationDeformer in deformers) {
                        _undo += rotationDeformer.handler.createUndo_forKeyformEdit()
                        _undo += rotationDeformer.handler.createUndo_forBasicSetting()
                    }
                }
                beginTransform(_actionContext)
                this.undoable = _undo
                return
            } else if (main.isEditing() || isEditing) {
                if (actionContext.isMouseDragged()) {
                    updateTransform(_actionContext)
                    DeformerSourceUpdater.update(this.deformer.source)
                    return
                } else if (!actionContext.isMouseReleased()) {
                    return
                } else {
                    // The source update is queued on the UI thread inside the refresh callback, so
                    // it runs after the view refresh.
                    endTransform(_actionContext)
                    actionContext.refreshView {
                        UiThreads.invokeLater {
                            DeformerSourceUpdater.update(deformer.source)
                        }
                    }
                    actionContext.requestRedraw()
                    return
                }
            } else {
                return
            }
        }

        /**
         * findForm's second argument is the negation of transforming; a null result gets a freshly
         * created form for the deformer.
         */
        fun beginTransform(context: ActionContext2) {
            this.transforming = context.isTransformMode()
            var form = context.findForm(this.deformer.guid, !this.transforming)
            if (form == null) {
                form = RotationDeformerFactory.createForm(this.deformer.guid, context)
            }
            val rotationForm = form!! as CRotationDeformerForm
            this.originalForm = rotationForm
            this.pressForm = null
            // For an interpolated form outside transform mode neither form is set here, so
            // workingForm keeps its earlier value (null on the first press).
            if (this.transforming) {
                this.workingForm = rotationForm.createCopy() as CRotationDeformerForm
            } else if (!context.isInterpolatedForm()) {
                this.pressForm = rotationForm.createCopy() as CRotationDeformerForm
                this.workingForm = rotationForm
            }
            // Origin of the deformer in canvas coordinates, the pivot for all scaling.
            val origin = this.deformer.localToCanvas(GVector2(0.0f, 0.0f))
            this.pivotOffset = GVector2(origin, context.currentCanvasPoint())
            onFormChanged(context, rotationForm)
        }

        fun updateTransform(context: ActionContext2) {
            // Transform mode can be entered mid-drag. The copy then keeps the scaling done so far,
            // and the form captured at press is restored to its scale at press.
            if (!this.transforming && context.isTransformMode()) {
                this.transforming = true
                this.workingForm = this.originalForm!!.createCopy() as CRotationDeformerForm
                val pressForm = this.pressForm
                if (pressForm != null) {
                    this.originalForm!!.scale = pressForm.scale
                    this.originalForm!!.setUpdated()
                }
            }
            // In the form animation view, transform mode shows only a hint and scales nothing.
            if (this.transforming && (context.modelingViewContext() is CEViewContext_FormAnimationView)) {
                context.modelingViewContext().showHint("" + "Ctrl(Alt) + Drag : " + app.text.Messages.message("CUB3-2246"),
                        2.0f, "please_select_modeling_view")
                return
            }
            val rotationDeformer = this.deformer
            // In the form animation view the form is looked up anew on each drag instead of using
            // workingForm.
            val deformerForm = if ((context.modelingViewContext() is CEViewContext_FormAnimationView))
                    context.findForm(rotationDeformer.guid, !this.transforming) as? CRotationDeformerForm
                    else this.workingForm
            if (deformerForm == null) {
                return
            }
            val origin = rotationDeformer.localToCanvas(GVector2(0.0f, 0.0f))
            var transfertovtr1 = context.pressCanvasPoint()
            transfertovtr1 = transfertovtr1.minus(origin)
            var transfertovtr2 = context.previousCanvasPoint()
            transfertovtr2 = transfertovtr2.minus(origin)
            var currentVector = context.currentCanvasPoint()
            currentVector = currentVector.minus(origin)
            // 押下位置方向への射影の比から、前回からの拡大率を求める
            val width = Math.max(transfertovtr1.dotProduct(transfertovtr2), 1.0f)
            var scale = Math.max(Math.max(transfertovtr1.dotProduct(currentVector), 1.0f) / width, 0.1f)
            // Each drag step is clamped to 0.1–2.0. Steps multiply into the form's scale, so the
            // total can still go beyond these bounds over many events.
            if (scale < 0.1f) {
                scale = 0.1f
            } else if (scale > 2.0f) {
                scale = 2.0f
            }
            deformerForm.scale = deformerForm.scale * scale
            deformerForm.setUpdated()
            onFormChanged(context, deformerForm)
            context.requestRedraw(10)
        }

        fun endTransform(context: ActionContext2) {
            if (context.modelingEditMode() == null) {
                return
            }
            // Only transform mode outside the form animation view converts the scale ratio into
            // the source radius.
            if (isTransformingInModelingView(context)) {
                try {
                    val rDeformerRadiusSnap = this.deformer.source.circleRadiusOnCanvas
                    val orignalForm = this.originalForm ?: return
                    val originalScale = orignalForm.scale
                    // An original scale within epsilon of zero returns early, which avoids
                    // dividing by zero below.
                    if (originalScale - MathUtil.epsilon() <= 0.0f && 0.0f <= originalScale + MathUtil.epsilon()) {
                        return
                    }
                    val workingForm = this.workingForm ?: return
                    val workingScale = workingForm.scale
                    // Example: radius 50, original scale 1.0, working scale 1.5 gives a new radius
                    // of 75.
                    this.deformer.source.circleRadiusOnCanvas = rDeformerRadiusSnap * workingScale / originalScale
                } catch (e: Exception) {
                    AppLogger.error("failed to transform")
                    if (DebugUtil.getDeveloperMode()) {
                        e.printStackTrace()
                    }
                }
                // transforming is cleared only on this path; the early returns inside the try skip
                // the reset as well.
                this.transforming = false
            }
            onReset()
        }

        private fun isTransformingInModelingView(context: ActionContext): Boolean {
            return this.transforming && context.viewContext() !is CEViewContext_FormAnimationView
        }

        /**
         * With the left button down, the working form, if any, is applied through
         * FormActionSupport.Applier.
         */
        override fun onBegin(actionContext: ActionContext) {
            val mouseEvent = actionContext.lastMouseEvent()
            if (mouseEvent != null) {
                val desc = mouseEvent
                if (desc != null) {
                    if (desc.isLeftButtonDown) {
                        val form = this.workingForm
                        if (form != null) {
                            FormActionSupport.Applier.apply(actionContext, form, false)
                        }
                    }
                    return
                }
            }
        }

        override fun onEnd(actionContext: ActionContext) {
            if (actionContext !is ActionContext2) {
                return
            }
            // Compares the group opened at press with the current undo, so nothing is committed
            // after another undo has started.
            if (this.undoable != null && this.undoable == actionContext.undoManager().currentUndo) {
                if (this.transforming) {
                    try {
                        val model = actionContext.model()
                        val originalForm = this.originalForm!!
                        val workingForm = this.workingForm!!
                        val currentUndo = actionContext.undoManager().currentUndo!!
                        // The transform goes into the current undo group, and the original form
                        // then takes the working scale, so both forms agree afterwards.
                        RotationDeformerFactory.applyTransform(model, originalForm, workingForm, currentUndo)
                        if (this.workingForm != null) {
                            this.originalForm!!.scale = this.workingForm!!.scale
                        }
                    } catch (e: Exception) {
                        AppLogger.error("failed to transform")
                        if (DebugUtil.getDeveloperMode()) {
                            e.printStackTrace()
                        }
                    }
                    this.transforming = false
                }
                onReset()
                // This defers the source update the same way as the release path in apply.
                actionContext.refreshView {
                    UiThreads.invokeLater {
                        DeformerSourceUpdater.update(deformer.source)
                    }
                }
                actionContext.requestRedraw()
            }
        }
    }
}
