/*
 * Implements a single tool that selects ArtPaths and their points, closes an open path into a
 * loop, and joins two open paths end to end. firstAction reads the hovered point and two pieces of
 * shared state, selectedPath and firstEndPoint, to choose an action. getCursor and performAction
 * both go through firstAction, so the cursor previews what a click will do. updateSelection
 * refreshes the shared state from the editor's selection and hit test. A link or join runs through
 * joinPaths, which appends the clicked path's points onto the first path, copies positions into
 * every keyform, deletes the clicked path and records everything into the GroupUndo.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRefEx
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.util.DeformerTargetSwitch
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.doc.selection.posOnCanvas
import com.telvifen.cursor.CursorSet
import com.telvifen.type.CParameterGuid
import com.telvifen.type.setAll
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathHandler

/**
 * ArtPathの選択・ループ化・連結を行うツール
 */
object ArtPathTool : ArtPathToolMode(Messages.translate("CUB3-2404")) {

    /**
     * End point of an open path, kept between clicks as the first half of a loop or link.
     * updateSelection sets it, and so does SELECT_FIRST_END_POINT; every other performAction
     * branch except NONE's reset path clears it, and firstAction drops it once it is no longer in
     * its path's point selection.
     */
    private var firstEndPoint: ArtPathPointRef? = null
    /**
     * Path the tool is working on; updateSelection keeps it while ArtPathEditor.filterEditablePath
     * accepts it and otherwise takes the first hit CArtPath.
     */
    private var selectedPath: CArtPath? = null

    /**
     * Calls firstAction, which may reset firstEndPoint, so even a cursor query can change the
     * tool's state.
     */
    override fun getCursor(g: ActionContext2): CursorSet {
        return when (firstAction(g)) {
            ArtPathAction.SELECT_INTER_POINT -> CubismSettings.pointSelectCursor()
            ArtPathAction.SELECT_FIRST_END_POINT -> CubismSettings.pointSelectCursor()
            ArtPathAction.MAKE_A_LOOP -> CubismSettings.loopCursor()
            ArtPathAction.LINK_SECOND_PATH -> CubismSettings.linkCursor()
            ArtPathAction.JOIN_SECOND_PATH -> CubismSettings.joinCursor()
            ArtPathAction.SELECT_PATH_SEGMENT -> CubismSettings.pathSelectCursor()// ArtPath全体に対する選択操作
            else -> CubismSettings.pathSelectCursor()
        }
    }

    /**
     * ユーザの行おうとしている操作を表す enum
     */
    private enum class ArtPathAction {
        /**
         * No selected path; clicking clears the selection.
         */
        NONE,
        /**
         * The pointer is over the path but not on one of its points.
         */
        SELECT_PATH_SEGMENT,
        SELECT_INTER_POINT,
        /**
         * An end point is hovered and no valid first end point is held yet.
         */
        SELECT_FIRST_END_POINT,
        /**
         * The other end of the same open path as firstEndPoint is hovered.
         */
        MAKE_A_LOOP,
        /**
         * An end point of a different path is hovered; JOIN_SECOND_PATH differs only in merging
         * the two seam points into one.
         */
        LINK_SECOND_PATH,
        JOIN_SECOND_PATH
    }

    /**
     * 現在の状態からユーザの行おうとしている操作を表す enum を返す
     */
    private fun firstAction(g: ActionContext2): ArtPathAction {
        val path = selectedPath ?: return ArtPathAction.NONE

        // Hit testing only looks at selectedPath, so points of other paths count only after
        // updateSelection switches selectedPath to them.
        val ref = ArtPathEditor.hitTestPoint(path, g)
                ?: return ArtPathAction.SELECT_PATH_SEGMENT

        when {
            !isEndPoint(ref) -> return ArtPathAction.SELECT_INTER_POINT
            else -> {
                // The labelled return skips the check when no first end point is held.
                run<Unit> {
                    val first = firstEndPoint ?: return@run
                    val firstEx = ArtPathPointRefEx(first, g.currentModel())
                    // The first end point stays valid only while an equal ArtPathPointRefEx is
                    // still selected in its own path's point selector.
                    val sameFirst = firstEx.owner.selection.pointSelector.selectedPoints.firstOrNull { it == firstEx }
                    if (sameFirst == null) {
                        //選択している始点が無効な場合、firstEndPointをリセット
                        firstEndPoint = null
                    }
                }
                when {
                    firstEndPoint == null -> return ArtPathAction.SELECT_FIRST_END_POINT
                    ref.owner != firstEndPoint?.owner -> {
                        return when {
                            g.isJoinModifierDown() -> ArtPathAction.JOIN_SECOND_PATH
                            else -> ArtPathAction.LINK_SECOND_PATH
                        }
                    }
                    // Reaching this means ref is an end of the same open path, and isEndPoint
                    // allows only the first or last point, so ref must be the opposite end.
                    firstEndPoint != ref -> return ArtPathAction.MAKE_A_LOOP
                    else -> return ArtPathAction.SELECT_INTER_POINT // 同じ端点に対する操作
                }
            }
        }
    }

    override fun updateSelection(g: ActionContext2) {
        if (firstEndPoint == null) {
            // Adopts a first end point only when exactly one ArtPath point is selected and it is
            // an end point; two selected points, or a single inner point, leave it null.
            g.selector().selectedPoints.filterIsInstance<ArtPathPointRefEx>().run {
                if (size == 1) {
                    val point = first()
                    if (isEndPoint(point)) {
                        firstEndPoint = point
                    }
                }
            }

        }
        when {
        //選択済みのArtPathがまだ選択中のArtPathである場合は変更しない
            ArtPathEditor.filterEditablePath(selectedPath, g) != null -> return
            else -> {
                //選択中のArtPathを取り直す
                selectedPath = null
                // Null when no CArtPath is among the hit controllables, which makes firstAction
                // return NONE.
                selectedPath = g.hitControllables()?.filter { it.controllable is CArtPath }
                        ?.map { it.controllable as CArtPath }?.firstOrNull()
            }
        }
    }

    override fun performAction(g: ActionContext2, undo: GroupUndo) {
        // The action is decided again at click time from the current hover and state.
        val action = firstAction(g)
        when (action) {
            ArtPathAction.NONE -> {
                g.selector().clearSelection()
                firstEndPoint = null
            }
            ArtPathAction.SELECT_FIRST_END_POINT -> {
                // This branch is only chosen when the hit test found a point, so
                // selectFirstEndPoint returns that point here.
                val point = selectFirstEndPoint(g, undo)

                assert(point != null)
                firstEndPoint = point
            }
            ArtPathAction.SELECT_PATH_SEGMENT -> {
                // Replaces the selection with the whole path's point selection; with no source or
                // selection nothing is selected, but firstEndPoint is still cleared.
                selectedPath?.source?.selection?.run {
                    g.selector().clearSelection()
                    g.selector().addSelectedDefault(this)
                }
                firstEndPoint = null
            }
            ArtPathAction.SELECT_INTER_POINT -> {
                // Selects the clicked point without keeping it as a loop or link start.
                selectFirstEndPoint(g, undo)
                firstEndPoint = null
            }
            ArtPathAction.MAKE_A_LOOP -> {
                firstEndPoint?.run {
                    owner?.run {

                        // The basic-setting undo is added before isClosed changes, so undoing
                        // reopens the path.
                        undo += handler.createUndo_forBasicSetting()
                        isClosed = true
                        // Selects the clicked opposite end point.
                        selectFirstEndPoint(g, undo)//新しい点を選択
                        firstEndPoint = null
                    }
                }
            }
            ArtPathAction.LINK_SECOND_PATH, ArtPathAction.JOIN_SECOND_PATH -> {
                // The clicked point on the second path; it is passed as selfPointRef, so its path
                // is the one deleted, while the path of firstEndPoint receives the points.
                val second = selectedPath?.let { ArtPathEditor.hitTestPoint(it, g) }

                if (firstEndPoint != null) {
                    val joinFlg = action == ArtPathAction.JOIN_SECOND_PATH
                    joinPaths(firstEndPoint!!, second!!, firstEndPoint!!.owner, second.owner, joinFlg, g, undo)
                }
            }
        }
    }

    override fun movePoints(g: ActionContext2) {
        // The same drag delta is applied to every selected point of every selected ArtPath.
        val diff = g.dragDelta()
        g.selectedArtPaths()?.forEach {
            val pointSelection = it.source.selection
            // Paths whose form cannot be found are skipped; the others still move.
            val form = g.findForm(pointSelection.guid) ?: return@forEach

            pointSelection.pointSelector.run {
                forEach {
                    // The point's selection weight is passed along, so the move can be scaled for
                    // each point.
                    val weight = getWeight(it)
                    form.getCompatiblePointRefEx(it, g.currentModel())!!.run {
                        moveToOnCanvas(posOnCanvas.plus(diff), weight)
                    }
                }
            }
        }
    }

    /**
     * Returns the hit point of selectedPath, or null when there is no path or no hit, with no undo
     * or selection change in that case.
     */
    private fun selectFirstEndPoint(g: ActionContext2, undo: GroupUndo): ArtPathPointRef? {
        val path = selectedPath ?: return null
        val point = ArtPathEditor.hitTestPoint(path, g) ?: return null
        val first = point
        if (firstEndPoint != null) {
            firstEndPoint = null
        }
        // Keyform undo is recorded before the selection changes.
        undo += path.handler.createUndo_forKeyformEdit()

        // Without the add-selection modifier the clicked point replaces the whole selection.
        if (!g.isAddSelectionModifierDown()) {
            g.editMode().selector.clearSelection()
        }
        g.editMode().selector.addSelectedPoint(ArtPathPointRefEx(first, g.currentModel()))
        return first
    }

    /**
     * Compares the point's source point with the first and last entries of the default keyform's
     * positions; a closed path has no end points, and a ref without a source is never an end
     * point.
     */
    private fun isEndPoint(ref: ArtPathPointRef): Boolean {
        ref._artPathSource?.run {
            val points = defaultKeyForm.positions
            val targetPoint = ref.sourcePoint
            return when {
                isClosed -> false
                else -> targetPoint == points.firstOrNull() || targetPoint == points.lastOrNull()
            }
        }
        return false
    }

    /**
     * 指定したArtPathがこのツールで選択中のArtPathかを返す
     */
    fun isSelectedPath(artPath: CArtPath?): Boolean {
        return artPath == selectedPath
    }


    /**
     * 一つのArtPathをもう一つのArtPathの後ろに繋げる
     *
     * @param otherPointRef 繋ぎ先のArtPathの端点
     * @param selfPointRef  繋ぐ側のArtPathの端点
     * @param otherPath  繋ぎ先のArtPath
     * @param selfPath  繋いだ後に削除されるArtPath
     * @param joinPoint 繋ぎ目の端点を一つにまとめるか
     * @param g      アクションのコンテキスト
     * @return 成功したか
     */
    private fun joinPaths(otherPointRef: ArtPathPointRef, selfPointRef: ArtPathPointRef,
                          otherPath: CArtPathSource, selfPath: CArtPathSource,
                          joinPoint: Boolean, g: ActionContext2, undo: GroupUndo): Boolean {
        // Joining is refused in the form animation view, with a message, before anything is
        // changed.
        if (g.viewContext() is CEViewContext_FormAnimationView) {
            UUOption.showInformation(Messages.translate("CUB3-2246"))
            return false
        }
        val view = g.viewContext()
        val editMode = g.editMode()
        val model = editMode.currentModel ?: return false

        // Blocked paths and a declined confirmation both stop the join before any undo is
        // recorded.
        if (ArtPathHandler.isEditBlocked(arrayListOf(otherPath, selfPath))) {
            ArtPathHandler.showEditBlockedMessage()
            return false
        }

        if (!ArtPathHandler.confirmEdit(model, listOf(otherPath, selfPath), editMode.completePack)) return false

        val targetPointRef = otherPointRef
        val usePointRef = selfPointRef

        when {
            // Only two open paths can be joined; a closed one shows a message instead.
            otherPath.isClosed || selfPath.isClosed -> {
                UUOption.showMessage(Messages.translate("CUB3-2341"))
                return false
            }
            else -> {
                val targetPoints = targetPointRef.owner.allPointRef
                // Index 0 means the hit point is the path's start and size - 1 its end; for a
                // one-point path both are true.
                val targetPointIndex = targetPoints.indexOf(targetPointRef)
                val usePoints = usePointRef.owner.allPointRef
                val usePointIndex = usePoints.indexOf(usePointRef)

                val isFirstTarget = targetPointIndex == 0
                val isFirstUse = usePointIndex == 0
                val isEndTarget = targetPointIndex == targetPoints.size - 1
                val isEndUse = usePointIndex == usePoints.size - 1

                assert((isFirstTarget || isEndTarget) && (isFirstUse || isEndUse))


                //キーフォームの配置チェック
                val paramStateTarget: MutableMap<List<Pair<CParameterGuid, Float>>, List<Float>> = HashMap()
                val paramStateUse: MutableMap<List<Pair<CParameterGuid, Float>>, List<Float>> = HashMap()
                // When both paths have exactly one keyform the grid check is skipped; otherwise
                // the keyform counts must match and every target grid key must exist in the used
                // path.
                if ((otherPath.keyformGridSource.keyformsOnGrid.size != 1) || (selfPath.keyformGridSource.keyformsOnGrid.size != 1)) {
                    if (otherPath.keyformGridSource.keyformsOnGrid.size != selfPath.keyformGridSource.keyformsOnGrid.size) {
                        UUOption.showMessage(Messages.translate("CUB3-2343"))
                        return false
                    }

                    // Each entry is keyed by all parameter guids and values of the grid key and holds
                    // all of that key's parameter values. Paths match only if every target key has
                    // an equal value list in the used path.
                    for (onGrid in otherPath.keyformGridSource.keyformsOnGrid) {
                        onGrid.gridKey().parameterKeys().first().let {
                            //各パラメータに対するキーフォーム値を記録する
                            val paramGuid = it.parameterGuid
                            paramStateTarget[onGrid.gridKey().parameterKeys().map { it.parameterGuid to it.value }] = onGrid.gridKey().parameterKeys().map { it.value }
                        }
                    }

                    for (onGrid in selfPath.keyformGridSource.keyformsOnGrid) {
                        onGrid.gridKey().parameterKeys().first().let {
                            val paramGuid = it.parameterGuid
                            paramStateUse[onGrid.gridKey().parameterKeys().map { it.parameterGuid to it.value }] = onGrid.gridKey().parameterKeys().map { it.value }
                        }
                    }

                    //各パラメータのキー値が同じかチェック
                    paramStateTarget.forEach {
                        // Keys are compared as ordered lists, so a target key [(A, 0), (B, 1)]
                        // matches only a used key with those guids and values in that order.
                        val otherParamValues = paramStateUse[it.key]
                        if (otherParamValues != null) {
                            if (it.value != otherParamValues) {
                                UUOption.showMessage(Messages.translate("CUB3-2343"))
                                return false
                            }
                        } else {
                            UUOption.showMessage(Messages.translate("CUB3-2343"))
                            return false
                        }
                    }
                }

                // Runtime ArtPath objects are needed for keyform editing and removal; if either is
                // missing the model is inconsistent, so the method throws rather than returning
                // false.
                val artPathTarget = model.getArtPath(otherPath.guid) ?: throw IllegalStateException("illegal_state : ")
                val artPathUsed = model.getArtPath(selfPath.guid) ?: throw IllegalStateException("illegal_state : ")
                //パラメータの現在値を保持
                val oldParamValues = model.parameterSet.reflectCopy() as CParameterSet

                // The target is reversed when its hit end is its first point, so the seam becomes
                // its last point; the used path is walked backwards when its hit end is its last
                // point, so its seam point is added first.
                val isReversedTarget = isFirstTarget
                val isReversedUse = isEndUse
                //繋ぎ先のキーフォーム編集用undo
                undo += artPathTarget.handler.createUndo_forKeyformEdit()

                //繋ぎ先の点の並びを反転
                if (isReversedTarget) {
                    // Reverses the point order in every keyform of the target, not only the
                    // current one.
                    otherPath.keyforms.forEach {
                        it.positions.setAll(it.positions.reversed())
                    }
                }

                //リバースされたリストを使う
                val list = when (isReversedUse) {
                    true -> usePoints.reversed()
                    false -> usePoints
                }

                //点をつなく
                list.forEachIndexed { index, point ->
                    val newPointPosition = point.getPosOnCanvas(model) ?: return@forEachIndexed
                    // Each used point is appended at its canvas position; addPoint returns the
                    // undo and the new point's properties, which take the used point's vertex
                    // attributes.
                    val applyed = otherPath.handler.addPoint(view.lastActionPack, newPointPosition, true)

                    val property = applyed.second
                    //頂点属性
                    property.applyProperties(point.sourcePoint)
                    undo += applyed.first
                }


                // Deformer targets are cleared on both paths while positions are copied; only the
                // target's is restored, since the used path is deleted.
                val deformerSwitchTarget = DeformerTargetSwitch(artPathTarget.source as ACParameterControllableSource, model)
                val deformerSwitchUse = DeformerTargetSwitch(artPathUsed.source as ACParameterControllableSource, model)

                deformerSwitchTarget.clearTargetDeformer(undo)
                deformerSwitchUse.clearTargetDeformer(undo)
                //各キーフォームで、繋いだ点の位置と属性を設定
                otherPath.keyforms.forEach { keyform ->
                    val paramIndexedPair = otherPath.keyformGridSource.getKeyformOnGridFor(keyform.guid).first().gridKey().parameterKeys()

                    // Moves the parameters to this keyform's grid key and refreshes the
                    // appearance, so canvas positions of the used points are read as they are at
                    // that key.
                    paramIndexedPair.forEach {
                        model.parameterSet.setValue(it.parameterGuid, it.value)
                    }

                    ModelUpdater.updateAppearance(model, ModelingSelectionState(null), null)

                    @Suppress("UNCHECKED_CAST")
                    val list = when (isReversedUse) {
                        true -> artPathUsed.allPointRefEx.reversed()
                        false -> artPathUsed.allPointRefEx
                    } as List<ArtPathPointRefEx>

                    list.forEachIndexed { index, point ->
                        val newPos = point.getPosOnCanvas(model) ?: return@forEachIndexed
                        // targetPoints was read before points were appended, so used point i lands
                        // at position size + i; with a three-point target and four used points,
                        // positions 3 to 6 are written.
                        artPathTarget.currentKeyform?.positions?.get(targetPoints.size + index)?.run {
                            curvePointPosition.point.let {
                                it.x = newPos.x
                                it.y = newPos.y
                            }
                            this.applyProperties(point._sourcePoint!!)

                        }
                    }


                }


                // Example: a 3-point target joined with 4 points has 7 points; with joinPoint the
                // old last target point at index 2 is removed and index becomes 2, the first
                // appended point, and without it index stays 3.
                var index = targetPoints.size
                val removeIndex = index - 1

                //端点を一つにまとめる場合は重なる頂点を削除
                if (joinPoint && removeIndex > 0) {
                    undo += artPathTarget.handler.createRemovePointUndo(view.lastActionPack, removeIndex)
                    index--
                }

                deformerSwitchTarget.restoreTargetDeformer(undo)

                //use側のartPath削除
                undo += model.source.handler.removeObjects(listOf(artPathUsed.source), model)

                //undo redo
                undo.addUndoRedoListener {
                    // After undo or redo the model instances are rebuilt and the saved parameter
                    // values are restored.
                    model.source.updateModelInstances()
                    model.parameterSet.setValuesById(oldParamValues)
                }

                //元のパラメータに戻す
                model.parameterSet.setValuesById(oldParamValues)

                //キー状態を復元するために保存
                undo.postOptionalStates["OPTION_STATE_KEY_PARAMETER_CAPTURE"] = oldParamValues.reflectCopy()
                // The selection is replaced by the seam point of the joined path.
                editMode.selector.clearSelection()
                //繋いだ点を選択状態に設定
                editMode.selector.addSelectedPoint(ArtPathPointRefEx(otherPath.allPointRef[index], model))
                // Instances are rebuilt and the view refreshed once all edits are done.
                model.source.updateModelInstances()
                g.refreshView()

                return true
            }
        }

    }


}
