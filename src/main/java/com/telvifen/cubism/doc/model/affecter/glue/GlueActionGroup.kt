/*
 * Defines the glue tool's left-click action for the modeling view: a single provider offers a
 * select action, created only when the context has hit meshes. On apply, the action stops if any
 * selected glue is locked in its hierarchy. Otherwise it either records a selection change inside
 * its own undo block, or commits and refreshes a movable, unfixed point. Selection first tries a
 * mesh vertex within the hit threshold, using a glue-aware path or a plain path. If no vertex is
 * taken, it falls back to the front-most art mesh by relative draw order.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionGroup
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.actionManager.ModelingActionContext
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cursor.CursorSet
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger
import app.text.Messages
import kotlin.reflect.KFunction

object GlueActionGroup : ContextActionGroup {

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun getProviders(): List<GlueSelectActionProvider> = glueActions

    private val glueActions: List<GlueSelectActionProvider> = listOf(GlueSelectActionProvider)


    object GlueSelectActionProvider : ActionProvider<ModelingActionContext> {

        // One definition in the default category, labelled (Shift)+MouseLeft and tied to
        // ToolGroup_Glue.
        override val actions: List<ActionDefinition> = listOf(ActionDefinition(ActionCategory.defaultCategory(),
                                                                               "(Shift)+MouseLeft",
                                                                               ToolGroup_Glue))

        override fun createOption(context: ModelingActionContext,
                                  definition: ActionDefinition,
                                  flag: Boolean): AbstractActionOption? {
            // When hitMeshes is null, the result comes from resolveAction with a translated
            // message instead of a new GlueSelectAction.
            context.hitMeshes ?: return resolveAction(Messages.translate("CUB3-0088"))
            return GlueSelectAction()
        }
    }

    class GlueSelectAction : AbstractActionOption() {
        private val actionType = ActionCategory.defaultCategory()

        override val title: ActionCategory get() = actionType

        override fun getDefaultSetting(context: ActionContext): CursorSet {
            return CubismSettings.defaultCursor()
        }

        override fun apply(context: ActionContext) {
            context as ModelingActionContext
            //すべてのGlueがロックされていないときのみ実行できる
            val selectedGlues = context.selectedGlues ?: return
            // A null selectedGlues also ends the action before anything is changed.
            if (selectedGlues.any { it.source.isLockedInHierarchy }) return

            // The selection change gets its own undo, committed right away. A second undo block is
            // then begun and not committed in this method.
            if (context.canCreateGlue()) {
                context.beginUndo(Messages.translate("CUB3-0089")).addSelectionEdit()
                selectHitTarget(context)
                context.commit()
                context.beginUndo(Messages.translate("CUB3-0090"))
                return
            }

            // A point that is not fixed and can move is committed, points are refreshed and the
            // view is redrawn. Any other state does nothing.
            if (!context.isPointFixed && context.isMovable) {
                context.apply {
                    commit()
                    context.refreshPoints()
                    updateView()
                }
                return
            }
        }

        /**
         * Sets mesh and point selection from the click. isHitted records whether a vertex was
         * taken, so the front-most mesh fallback at the end is skipped.
         */
        private fun selectHitTarget(context: ModelingActionContext) {
            val editMode = context.editMode ?: return
            val meshSelectionList = editMode.selector
            var isHitted = false
            Profiler.start("hitTest")
            val hitMeshes = context.hitMeshes ?: return
            val hitSrcList = hitMeshes.map { it.source }

            // A glue found for the whole hit mesh set takes priority. Otherwise every glue tied to
            // the hit mesh sources is used.
            val curGlue = GlueHelper.findGlueSource(context.model, hitMeshes)
            val hitGlueList = GlueHelper.findGlueSources(context.model, hitSrcList)
            val glues = curGlue?.let { listOf(it) } ?: hitGlueList
            //選択対象がある時、クリックされているのがメッシュ頂点であればそのポイントを選択状態にする
            if (glues.isNotEmpty()) {
                AppLogger.info("glues : $glues")
                context.distancedPoint?.let {
                    val clickedDummy = it.point
                    // The vertex counts only when it is a mesh point closer than hitThreshold. For
                    // example, distance 3 with threshold 5 is a hit, but distance 5 is not.
                    if (clickedDummy is MeshPointRef && (it.distance < context.hitThreshold)) {
                        //選択対象がありかつhitした頂点も有る時それを選択
                        val clickedMesh = (clickedDummy.owner!! as CArtMeshSource).artMeshSelection
                        // The owning mesh is selected before its vertex, and each select runs only
                        // when the item is not already selected.
                        if (!meshSelectionList.isSelected(clickedMesh)) meshSelectionList.select(
                            clickedMesh,
                            context.isAdditive
                        )
                        isHitted = true
                        if (!clickedMesh.pointSelector.isSelected(clickedDummy)) clickedMesh.pointSelector.select(
                            clickedDummy,
                            context.isAdditive
                        )
                        context.updateView()
                    }
                }

            } else if (meshSelectionList.selectedCount > 0) {//選択対象がある時、クリックされているのがメッシュ頂点であればそのポイントを選択状態にする
                val distancedPoint = context.distancedPoint
                val clickedDummy = distancedPoint?.point
                // Same hit rule as the glue path, but here the mesh is selected non-additively
                // while the point still follows isAdditive.
                if (distancedPoint != null && clickedDummy is MeshPointRef && (distancedPoint.distance < context.hitThreshold)) {
                    isHitted = true
                    //選択対象がありかつhitした頂点も有る時それを選択
                    val clickedMesh = (clickedDummy.owner!! as CArtMeshSource).artMeshSelection
                    //選択されていなければ追加が有効ではない
                    if (!meshSelectionList.isSelected(clickedMesh)) meshSelectionList.select(clickedMesh, false)
                    //すでに選んでいるポイントがなければ追加する
                    if (!clickedMesh.pointSelector.isSelected(clickedDummy)) {
                        AppLogger.info("select!!")
                        clickedMesh.pointSelector.select(clickedDummy, context.isAdditive)
                    }
                } else {
                    // A miss clears each selected mesh's sub-selection but keeps the meshes
                    // themselves selected. The fallback below then runs because isHitted is still
                    // false.
                    meshSelectionList.forEach { it.clearSubSelection() }
                }
            }
            //上の頂点選択の処理をしていないときは最前面のメッシュを選択
            if (!isHitted) {
                // Non-mesh drawables rank at -1000, so an art mesh with a higher relativeDrawOrder
                // wins. For example, meshes with orders 2 and 5 give the one with 5. If the
                // top-ranked drawable is not a CArtMesh, nothing is selected or cleared.
                val obj = context.drawables?.maxByOrNull { drawable -> if (drawable is CArtMesh) drawable.relativeDrawOrder else -1000 }
                if (obj != null) {
                    (obj as? CArtMesh)?.let {
                        val selector = it.source.artMeshSelection
                        meshSelectionList.select(selector, context.isAdditive)
                    }
                } else {
                    // Only a null or empty drawables list clears the mesh selection.
                    meshSelectionList.clearSelection()
                }
            }
            Profiler.stop("hitTest", 30)
        }
    }
}
