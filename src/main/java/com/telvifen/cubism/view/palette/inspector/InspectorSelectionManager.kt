/*
 * Keeps the list of selected objects and turns it into the list of items the Inspector palette
 * shows, then updates the palette's lock icon. Every mutator (add, add many, replace, clear and
 * their aliases) changes the selection and then calls refreshInspector, which reads the current
 * view context and document from the palette host each time rather than caching them. In raw
 * selection mode the selection is shown as is; otherwise each object is mapped to a wrapper for
 * its kind, null results are dropped, and an empty result in a scene document falls back to one
 * Scene wrapper. The lock icon is then set from how many shown wrappers have a locked source, or
 * from the modeling view's all-lock flag.
 */
package com.telvifen.cubism.view.palette.inspector

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlRef
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlSelectRef
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.affecter.glue.CGlue
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.affecter.glue.GlueSelection
import com.telvifen.cubism.doc.model.alias.CAlias
import com.telvifen.cubism.doc.model.alias.CAliasSelection
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformerPointRef
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformerSelection
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.WarpDeformerSelection
import com.telvifen.cubism.doc.model.deformer.warp.WarpPointRef
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshSelection
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathPointRef
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.ArtPathSelection
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.parts.PartSelection
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.inspector.editPalette.Alias_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.ArtMesh_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.ArtPathPoint_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.ArtPath_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.Glue_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.ParamCtrl_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.Parameter_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.Parts_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.RotationDeformer_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.Scene_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.WarpDeformer_wrapperForInspector
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CArrayList
import com.telvifen.util.log.AppLogger
import com.telvifen.flags.ReentrancyGuard

/**
 * 選択オブジェクトを管理し、Inspector に表示するアイテムを構築する。
 */
@NotSerializableClass
class InspectorSelectionManager(
    private val inspectorCtrl: CEPaletteCtrl_Inspector
) {

    /**
     * Inspector コントロールに表示するオブジェクトリスト。
     *
     * - [CEPaletteCtrl_Inspector.isRawSelectionMode] が ON のときは [selectedObjects] そのもの。
     * - OFF のときはドキュメント別ラッパーへ再構築される。
     * - 空 かつ 現在ドキュメントがシーンのとき、[refreshInspector] がシーンを Scene ラッパーで包む。
     */
    val displayItems: List<Any> get() = _displayItems
    /**
     * Stays empty until the first refresh; after that it is replaced wholesale on every refresh,
     * never edited in place.
     */
    private var _displayItems: List<Any> = emptyList()

    /**
     * 現在選択中の生オブジェクト。
     */
    val selectedObjects: CArrayList<Any> get() = _selectedObjects
    /**
     * The getter hands out this same instance, so changes made through selectedObjects by callers
     * are picked up at the next refresh.
     */
    private val _selectedObjects = CArrayList<Any>()

    /**
     * 選択状態を元に Inspector 表示リストを再構築する。
     *
     * 実行順:
     *  1. [CEPaletteCtrl_Inspector.isRawSelectionMode] が ON のとき: [selectedObjects] をそのまま
     *     [_displayItems] に代入する。
     *  2. OFF のとき: 選択オブジェクトをドキュメント別ラッパーへ変換する。
     *     モデリングビューでは:
     *     - `CArtMesh / CArtMeshSource / ArtMeshSelection / MeshPointRef` → [ArtMesh_wrapperForInspector]
     *     - `CRotationDeformer / CRotationDeformerSource / …` → [RotationDeformer_wrapperForInspector]
     *     - `CWarpDeformer / CWarpDeformerSource / …` → [WarpDeformer_wrapperForInspector]
     *     - `CGlue / CGlueSource / GlueSelection` → [Glue_wrapperForInspector]
     *     - `SGViewWindowManager` → ログ出力のみで除外
     *     - `CPart / CPartSource / PartSelection` → [Parts_wrapperForInspector]
     *     - `CArtPath / CArtPathSource / ArtPathSelection` → [ArtPath_wrapperForInspector]
     *     - `ArtPathPointRef` → [ArtPathPoint_wrapperForInspector]
     *     - `CAlias / CAliasSource / CAliasSelection` → [Alias_wrapperForInspector]
     *     - `CParameterSource` → [Parameter_wrapperForInspector]
     *     - `CSceneDocument` → [Scene_wrapperForInspector]
     *     - `ParamCtrlSelectRef` → タイムラインのシーンに [CSceneSource.getTrackSource] でトラックがある場合のみ
     *       [ParamCtrl_wrapperForInspector]
     *     - それ以外 → そのまま displayItems に追加
     *     モデリングビュー以外では `CSceneDocument`、`ParamCtrlSelectRef`、`ParamCtrlRef` のみ変換する
     *     （ParamCtrl 系は現在のシーンドキュメントにトラックがある場合のみ）。
     *  3. 変換後 [_displayItems] が空 かつ 現在ドキュメントが [CSceneDocument] のとき、
     *     シーン全体の Scene ラッパーを 1 件だけ表示する。
     *  4. [_displayItems] の中の [ParameterControllable_wrapperForInspector] のうち、
     *     ロック中のものをカウントする。
     *     ViewContext が `CEViewContext_ModelingView` かつ全ロック状態のとき `Int.MAX_VALUE` に設定。
     *  5. Inspector ロック設定が有効なとき、カウントが 1 以上ならロック UI を ON にする。
     */
    fun refreshInspector() {
        ReentrancyGuard.check()
        // The pack, view context and document are read fresh on every call, so a refresh after
        // switching views maps the same selection differently.
        val cp = inspectorCtrl.getPaletteHost().completePack
        val viewContext = cp.currentViewContext
        // Both targetDocument and targetModel are null outside a modeling view, which routes every
        // object into the first branch of the mapping below.
        val modelingView = viewContext as? CEViewContext_ModelingView
        val targetDocument = modelingView?.doc
        val targetModel = modelingView?.model
        // Assigned in both branches before the final setLocked call reads it.
        var lockCount: Int

        // 生の選択オブジェクトをそのまま表示するか
        if (inspectorCtrl.isRawSelectionMode()) {
            // 全て表示
            _displayItems = _selectedObjects
            // Raw mode shares the selection list instance instead of copying it, skips the
            // empty-scene fallback and reports zero locks, so the lock icon is always off in this
            // mode.
            lockCount = 0
        } else {

            // ドキュメント別のラッパーに変換する
            val list = _selectedObjects.map { obj ->
                when {
                    // モデリングビューでない場合
                    (targetDocument == null || targetModel == null) -> {
                        // シーンドキュメントの場合は Scene ラッパー


                        if (obj is CSceneDocument)
                        {
                            return@map Scene_wrapperForInspector(cp, obj)
                        }
                        // シーンの ParamCtrl の場合

                        else if((obj is ParamCtrlSelectRef || obj is ParamCtrlRef))
                        {
                            // Outside a scene document this is null, so sceneSource is null too
                            // and ParamCtrl selections are dropped from the list.
                            val document = cp.currentDoc as? CSceneDocument
                            val sceneSource = document?.sceneSource
                            if(obj is ParamCtrlSelectRef)
                            {

                                if (sceneSource == null) return@map null
                                // The track source is only checked for existence and not used; a
                                // ref whose track guid has no track in the scene maps to null and
                                // is filtered out.
                                sceneSource.getTrackSource(obj.owner.trackGuid)
                                    ?: // トラックが見つからなかった場合
                                    return@map null
                                return@map ParamCtrl_wrapperForInspector(
                                    cp,
                                    sceneSource,
                                    obj.owner
                                )
                            }
                            else
                            {
                                // This cast cannot fail: the enclosing condition admits only
                                // ParamCtrlSelectRef or ParamCtrlRef, and the first case was
                                // handled above.
                                obj as ParamCtrlRef


                                if (sceneSource == null) return@map null
                                // Unlike the select ref, which exposes its controller as owner,
                                // this ref reaches it through paramCtrl(); the track check and
                                // wrapper use that controller.
                                sceneSource.getTrackSource(obj.paramCtrl().trackGuid)
                                    ?: // トラックが見つからなかった場合
                                    return@map null
                                return@map ParamCtrl_wrapperForInspector(
                                    cp,
                                    sceneSource,
                                    obj.paramCtrl()
                                )
                            }
                        }

                        // Any other object outside a modeling view, for example a part, is shown
                        // unwrapped.
                        obj
                    }

                    // シーンの場合
                    (obj is CSceneDocument) -> Scene_wrapperForInspector(cp, obj)

                    // ArtMesh の場合
                    (obj is CArtMesh || obj is CArtMeshSource
                            || obj is ArtMeshSelection || obj is MeshPointRef) -> {
                        // Resolution works in two steps: a selection is first swapped for its
                        // source, then a source is looked up by guid in targetModel, a live
                        // CArtMesh passes through, and a point reference is looked up by its
                        // owner's guid. For example, a point reference owned by a source with guid
                        // G resolves to whatever mesh targetModel holds under G.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CArtMesh
                            }

                            is CArtMesh -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CArtMesh
                            }

                            else -> null
                        }
                        // The selected object must resolve to a CArtMesh in targetModel; if it
                        // does not, the !! throws NullPointerException and the refresh stops
                        // before _displayItems is reassigned. The wrapper gets both the resolved
                        // mesh and the original selected object.
                        ArtMesh_wrapperForInspector(cp, targetDocument, targetModel, mesh!!, obj)
                    }


                    // 回転デフォーマ の場合
                    (obj is CRotationDeformer || obj is CRotationDeformerSource
                            || obj is RotationDeformerSelection || obj is RotationDeformerPointRef) -> {
                        // Same two-step resolution as the ArtMesh branch, with CRotationDeformer
                        // as the required result type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CRotationDeformer
                            }

                            is CRotationDeformer -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CRotationDeformer
                            }

                            else -> null
                        }
                        // As with meshes, a selection that does not resolve to a CRotationDeformer
                        // makes the !! throw and aborts the whole refresh.
                        RotationDeformer_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            mesh!!,
                            obj
                        )
                    }


                    // WARP デフォーマ の場合
                    (obj is CWarpDeformer || obj is CWarpDeformerSource
                            || obj is WarpDeformerSelection || obj is WarpPointRef) -> {
                        // Same resolution as the ArtMesh branch, with CWarpDeformer as the
                        // required result type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CWarpDeformer
                            }

                            is CWarpDeformer -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CWarpDeformer
                            }

                            else -> null
                        }
                        // A selection that does not resolve to a CWarpDeformer makes the !! throw
                        // and aborts the refresh.
                        WarpDeformer_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            mesh!!,
                            obj
                        )
                    }



                    // Glue の場合
                    (obj is CGlue || obj is CGlueSource
                            || obj is GlueSelection) -> {
                        // Same resolution as the ArtMesh branch, with CGlue as the required result
                        // type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val target = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CGlue
                            }

                            is CGlue -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CGlue
                            }

                            else -> null
                        }
                        // A selection that does not resolve to a CGlue makes the !! throw and
                        // aborts the refresh.
                        Glue_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            target!!,
                            obj
                        )
                    }


                    //  SGViewWindowManager はインスペクタデータから除外する
                    obj is SGViewWindowManager -> {
                        // The warning goes through Messages.get, and the null result is removed by
                        // filterNotNull, so this object never reaches the Inspector.
                        AppLogger.warn(Messages.get("SGViewWindowManager をインスペクタデータから除外"))
                        null
                    }



                    // Part の場合
                    (obj is CPart || obj is CPartSource
                            || obj is PartSelection) -> {
                        // Same resolution as the ArtMesh branch, with CPart as the required result
                        // type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CPart
                            }

                            is CPart -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CPart
                            }

                            else -> null
                        }
                        // A selection that does not resolve to a CPart makes the !! throw and
                        // aborts the refresh.
                        Parts_wrapperForInspector(cp, targetDocument, targetModel, mesh!!, obj)
                    }


                    // Art Path の場合
                    (obj is CArtPath || obj is CArtPathSource
                            || obj is ArtPathSelection) -> {
                        // Same resolution as the ArtMesh branch, with CArtPath as the required
                        // result type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CArtPath
                            }

                            is CArtPath -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CArtPath
                            }

                            else -> null
                        }
                        // A selection that does not resolve to a CArtPath makes the !! throw and
                        // aborts the refresh.
                        ArtPath_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            mesh!!,
                            obj
                        )
                    }


                    // ---------------------------- 点選択

                    // Art Path ポイント の場合
                    // ポイントのみ選択された場合でも親の ArtPath の Inspector 情報を表示したい
                    (obj is ArtPathPointRef) -> {
                        // The owning path is found through the point's art path source guid; if
                        // getArtPath yields null, the whole refresh aborts with
                        // IllegalStateException instead of dropping the item.
                        val owner = targetModel.getArtPath(obj._artPathSource?.guid)
                            ?: throw IllegalStateException(
                                "illegal_state : ")
                        ArtPathPoint_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            owner,
                            obj
                        )
                    }


                    // ---------------------------- 点選択


                    // ---------------------------- 追加モデル

                    // Alias の場合
                    (obj is CAlias || obj is CAliasSource
                            || obj is CAliasSelection) -> {
                        // Same resolution as the ArtMesh branch, with CAlias as the required
                        // result type.
                        val unwrappedObj = if (obj is ACParameterControllableSelection) obj.source else obj
                        val mesh = when (unwrappedObj) {
                            is ACParameterControllableSource -> {
                                targetModel.getObject(unwrappedObj.guid) as? CAlias
                            }

                            is CAlias -> {
                                unwrappedObj
                            }

                            is com.telvifen.doc.selection.IPointRef -> {
                                targetModel.getObject(
                                    (unwrappedObj.owner as? ACParameterControllableSource)?.guid
                                ) as? CAlias
                            }

                            else -> null
                        }
                        // A selection that does not resolve to a CAlias makes the !! throw and
                        // aborts the refresh.
                        Alias_wrapperForInspector(
                            cp,
                            targetDocument,
                            targetModel,
                            mesh!!,
                            obj
                        )
                    }


                    // Parameter の場合
                    (obj is CParameterSource) -> {
                        // Only the model is passed here, not the document, and the selected source
                        // is given in both object slots.
                        Parameter_wrapperForInspector(cp,targetModel,obj,obj)
                    }

                    // タイムラインの ParamCtrl の場合
                    (obj is ParamCtrlSelectRef) -> {
                        // In the modeling view the scene comes from the timeline state, not from
                        // the current document as in the non-modeling branch. With no current
                        // scene, or no track for the owner's guid, the ref is dropped. A
                        // ParamCtrlRef has no case here and falls to the else branch unwrapped.
                        val sceneSource = TimelineState.currentSceneSource() ?: return@map null
                        sceneSource.getTrackSource(obj.owner.trackGuid)
                            ?: // トラックが見つからなかった場合
                            return@map null
                        ParamCtrl_wrapperForInspector(
                            cp,
                            sceneSource,
                            obj.owner
                        )
                    }



                    // ---------------------------- 追加モデル

                    else -> obj
                }
            }.filterNotNull()

            // This list already has the nulls from dropped objects removed, so its size can be
            // smaller than the selection's.
            _displayItems = list

            // Checked after filtering, so dropped objects count as absent. For example, outside a
            // modeling view a single ParamCtrlSelectRef whose track is missing in a scene document
            // maps to null, the list becomes empty, and the whole scene is shown instead.
            if (_displayItems.isEmpty() && cp.currentDoc is CSceneDocument) {
                // 1個も情報が出力されていない場合 かつ シーンドキュメントの場合は、
                // シーン全体を表示する
                val drawer = Scene_wrapperForInspector(cp, cp.currentDoc as CSceneDocument)
                _displayItems = listOf(drawer)
            }

            // _displayItems 内の ParameterControllable_wrapperForInspector のうち、
            // ロックされているものの数をカウントする
            val ctrbls = _displayItems.mapNotNull {
                // Raw objects and other wrapper types are skipped, so only parameter-controllable
                // wrappers can contribute locks.
                it as? ParameterControllable_wrapperForInspector }
            // For example, three wrappers of which one has a locked source give a count of 1.
            lockCount = ctrbls.count { p -> p.obj.source.isLocked }

            // Outside a modeling view modelingView is null and the elvis yields false, so the
            // counted value stands.
            if(modelingView?.isAllLock ?: false)
            {
                // 全ロックされている場合
                lockCount = Int.MAX_VALUE
            }
        }

        // ロック状態を Inspector の表示に反映する
        inspectorCtrl.getLockIcon().setLocked(if (AppSetting.gui.inspector.enableInspectorLocking) lockCount > 0 else false)
    }

    /**
     * 選択アイテムを追加し Inspector を再構築する。
     */
    fun addSelection(o: Any) {
        // There is no duplicate check, so adding the same object twice gives two entries and,
        // after mapping, two Inspector items.
        _selectedObjects.add(o)
        refreshInspector()
    }

    /**
     * 複数の選択アイテムを追加し Inspector を再構築する。
     */
    fun addSelections(o: List<Any>) {
        // The refresh runs even for an empty list.
        _selectedObjects.addAll(o)
        refreshInspector()
    }

    /**
     * 選択アイテムを全置換（クリア→追加）し Inspector を再構築する。
     */
    fun setSelections(o: List<Any>) {
        // Each call rebuilds the display three times: clearSelections refreshes with an empty
        // selection (which in a scene document briefly shows the Scene wrapper), addSelections
        // refreshes again, and the final call refreshes once more.
        clearSelections()
        addSelections(o)
        refreshInspector()
    }

    /**
     * 全選択をクリアし Inspector を再構築する。空選択の Scene ラッパー化は [refreshInspector] 内部で行う。
     */
    fun clearSelections() {
        // Clearing an already empty selection still triggers a full refresh and lock icon update.
        _selectedObjects.clear()
        refreshInspector()
    }

    /** Inspector に表示する対象を [targets] に置き換える（[setSelections] と同じ） */
    fun update(targets: List<Any>) = setSelections(targets)

    /** Inspector に表示する対象を [targets] に置き換える（[setSelections] と同じ） */
    fun setTargets(targets: List<Any>) = setSelections(targets)

    companion object {
        private val EMPTY: List<Any> = emptyList()
    }

    /** Same as [clearSelections]. */
    fun clear() = clearSelections()

    /** Same as [clearSelections]. */
    fun clearSelection() = clearSelections()

    /** Shows the selected [points] (of markers and meshes) in the inspector ([setSelections]). */
    fun setSelectedPoints(points: List<Any>) = setSelections(points)
    /** Rebuilds the inspector for the current selection ([refreshInspector]). */
    fun refresh() = refreshInspector()
}
