/*
 * Implements the editor's menu commands as functions on a singleton, each taking the app
 * controller. Focus-on-selection collects the points of the selected model objects, centres the
 * camera on their bounds and scales it so the bounds fill about 70% of the viewport. Camera
 * sharing relies on a captured ViewCameraInfo: captureCameraInfo stores the look-at point as a
 * fraction of document size, along with the transform, scale and mirroring, and applyCameraInfo
 * rebuilds these in a target view. unifyViewCameras and withCameraPreserved are built on that
 * pair, and applyCameraInfo makes its target the pack's current view as a side effect. The layout
 * commands forward to SGLayoutHelper.Commands with the window manager, and some are refused with
 * an information message while a document is in mesh or texture editing.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.model.affecter.ACAffecterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.doc.modeling.CModelingEditMode_TextureEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.sceneGraph.GCameraManager
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import app.text.Messages
import kotlin.math.abs

/**
 * エディタ共通のメニューコマンドを実装する。
 */
object EditorCommands {
    /** レイアウト変更後、カメラ状態を復元するまでの待機時間。 */
    private const val UI_LAYOUT_SETTLE_DELAY_MILLIS = 100L

    /**
     * Returns without change when the view state gate blocks, when the current view is not a
     * modeling view, or when the document is not in main modeling mode.
     */
    fun focusOnSelection(ctrl: CEAppCtrl) {
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return

        val completePack = ctrl.mainFrameCtrl.completePack
        val curViewContext = completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        val doc = completePack.currentDoc
        val edimo = doc?.currentEditMode
        if (edimo !is CModelingEditMode_Main) {
            return
        }
        val selectedObjects = edimo.selector.selectedObjects
        // Affecter sources are dropped and each remaining id is resolved in the view's model. Ids
        // the model doesn't know are skipped, so an empty result ends the command before the
        // camera is touched.
        val selectedModelObjects = selectedObjects.filterNot {
            it is ACAffecterSource
        }.mapNotNull {
            curViewContext.model.getObject(it.id)
        }
        if (selectedModelObjects.isEmpty()) return

        val points = mutableListOf<GVector2>()
        for (mo in selectedModelObjects) {
            for (ref in mo.calculatedForm.allPointRef) {
                points.add(ref.pos)
            }
        }

        // Two or more points use their bounding rectangle. A single point gets a 300-by-300 box
        // centred on it, e.g. point (50, 20) gives origin (-100, -130) and size 300. No points at
        // all aborts the command.
        val rc: GRectF = when {
            points.size >= 2 -> GRectF.boundsOf(points)
            points.size == 1 -> {
                val point = points.first()
                val wh = 300f
                GRectF(point.x - wh / 2f, point.y - wh / 2f, wh, wh)
            }
            else -> return
        }

        // カメラのポジション、アングル、スケール合わせ
        val c = rc.center.toVector3(0f)
        // The rectangle centre is mapped to world space with the first selected object's
        // local-to-world matrix only, even when several objects are selected.
        val lookAt = selectedModelObjects.first().transform.localToWorldMatrix.transformPoint(c)
        val camMng = curViewContext.cameraManager
        val camTf = camMng.camera.transform

        // The camera is placed over the look-at XY at z 1000, with rotation reset and unit scale.
        // When the view is reflected horizontally, X and Z scale are negated so the mirroring
        // survives the reset.
        camTf.position.set(lookAt.x, lookAt.y, 1000f)
        camTf.eulerAngles.set(0f, 0f, 0f)
        camTf.scale.set(1f, 1f, 1f)
        if (camMng.reflectH) {
            camTf.scale.x = -camTf.scale.x
            camTf.scale.z = -camTf.scale.z
        }

        // カメラ注視点
        camMng.setCameraLookAt(lookAt)
        // カメラスケールを更新する
        // カメラ注視点のXY座標ではなく、さらにカメラ座標系に分解してから計算
        do {
            // The do/while(false) acts as a breakable block: each continue jumps to the false
            // condition and leaves it. A missing viewport or an unprojectable corner therefore
            // skips only the scale update, and updateCamera and the repaint below still run.
            val vp = curViewContext.viewArea?.viewAreaViewport ?: continue

            // Opposite corners of the bounds go to world space with the same first-object matrix
            // and are then projected onto the camera plane.
            val d1 = selectedModelObjects.first().transform.localToWorldMatrix.transformPoint(rc.minXminY.toVector3(0f))
            val dd2 = selectedModelObjects.first().transform.localToWorldMatrix.transformPoint(rc.maxXmaxY.toVector3(0f))
            val spcp = camMng.documentToCameraPlane(d1.toVector2())
            val epcp = camMng.documentToCameraPlane(dd2.toVector2())
            if (spcp == null) continue
            if (epcp == null) continue

            // spcpとepcpのXY座標はここではまだカメラ座標系の距離であり、実際はより大きく（*ScalingFactor）見えている
            val sf = completePack.updateManager.getValueCameraScale()
            // Camera scale is a percentage, so sf/100 turns a camera-plane extent into on-screen
            // pixels, e.g. sf 200 and extent 150 give dx 300.
            val dx = abs(epcp.x - spcp.x) * (sf / 100f)
            val dy = abs(epcp.y - spcp.y) * (sf / 100f)
            // 余白を除いた表示領域の7割に収まる倍率
            val rateX = (vp.width - camMng.viewMarginPxOnComponent.leftRight) * 0.7f / dx
            val rateY = (vp.height - camMng.viewMarginPxOnComponent.topBottom) * 0.7f / dy

            // The smaller factor is taken so that both axes fit.
            val rate = if (rateX < rateY) rateX else rateY

            // The new scale is the fit factor times the current scale, e.g. 2.1 × 200 = 420, which
            // makes the box span 70% of the usable area.
            completePack.updateManager.setValueCameraScale(this, rate * sf)
        } while (false)

        // Applies the new position and look-at, and any new scale, then repaints.
        camMng.updateCamera(false)
        completePack.repaintCanvas()
    }

    /** ビュー切替時にカメラの位置・向き・拡大率を保持する。 */
    private data class ViewCameraInfo(
        val aspect: GVector2,
        val bkCameraTransform: GTransform,
        val bkCameraScale: Float,
        val bkReflectH: Boolean,
    )

    /** 現在ビューのカメラ状態を記録する。 */
    private fun captureCameraInfo(context: CEViewContext): ViewCameraInfo {
        val cameraMng = context.cameraManager
        val bkCameraTransform = cameraMng.cameraWrapper.camera.transform
        val bkCameraLookAt = cameraMng.cameraWrapper.cameraLookAt
        val bkCameraScale = cameraMng.cameraWrapper.cameraScale
        val bkReflectH = cameraMng.reflectH
        /**
         * The look-at is converted from camera-plane to document coordinates and divided by the
         * document size, so a view with another document size restores the same relative spot. For
         * example, (512, 256) in a 1024×1024 document gives aspect (0.5, 0.25).
         */
        val p = cameraMng.cameraPlaneToDocument(bkCameraLookAt)
        val sz = cameraMng.documentSize
        // ドキュメントサイズに対する注視点の相対位置
        val aspect = GVector2(p.x / sz.width, p.y / sz.height)

        return ViewCameraInfo(aspect, bkCameraTransform, bkCameraScale, bkReflectH)
    }

    /** 記録したカメラ状態を適用して再描画する。 */
    private fun restoreCamera(pack: CECompletePack, info: ViewCameraInfo) {
        // Throws when no view is current; otherwise applies the backup to whichever view is
        // current when this runs.
        val currentViewContext = pack.currentViewContext
            ?: throw IllegalStateException("illegal_state : CurrentView is null")
        applyCameraInfo(pack, currentViewContext, info)
    }

    /** 全ビューのカメラ表示を現在ビューへ合わせる。 */
    fun unifyViewCameras(ctrl: CEAppCtrl) {
        // Does nothing when no view is current. The origin's camera is captured once and applied
        // to every other context, each of which becomes current in turn.
        val origin = ctrl.currentViewContext ?: return
        val info = captureCameraInfo(origin)

        for (ctx in collectViewContexts(ctrl).filter { it != origin }) {
            applyCameraInfo(ctrl.completePack, ctx, info)
        }

        val contexts = collectViewContexts(ctrl)
        // Restores the origin as current because applyCameraInfo switched it; if the origin is no
        // longer listed, the first context is used instead.
        ctrl.currentViewContext = if (contexts.contains(origin)) origin else contexts.first()
    }

    /** ビュー情報をカメラオブジェクトへ反映して再描画する。 */
    private fun applyCameraInfo(pack: CECompletePack, context: CEViewContext, info: ViewCameraInfo) {
        // Making the target current is a side effect that callers rely on or undo.
        pack.currentViewContext = context

        val cameraMng = context.cameraManager
        // 相対位置からドキュメント座標を求める
        val sz = cameraMng.documentSize
        // Inverse of the capture. Aspect (0.5, 0.25) in an 800×600 document gives p (400, 150).
        val p = GVector2(sz.width * info.aspect.x, sz.height * info.aspect.y)

        // ドキュメント中心を原点とし、Y軸を上向きにしたカメラ平面座標
        val cp = GVector3(p.x - sz.width * 0.5f, -(p.y - sz.height * 0.5f), 0f)

        run {
            val camera = cameraMng.cameraWrapper
            // The stored transform is applied first and its position is then replaced, so only the
            // stored rotation and scale carry over.
            camera.camera.transform.set(info.bkCameraTransform)
            cameraMng.camera.transform.position.set(cp.plus(GVector3(0f, 0f, GCameraManager.defaultZ())))
            camera.cameraLookAt.set(cp)
            camera.cameraScale = info.bkCameraScale
            camera.reflectH = info.bkReflectH
            // Keeps the canvas mirroring in step with the camera's reflectH.
            pack.mainFrameCtrl.canvasCtrl.setMirrored(info.bkReflectH)

            // Called only after every camera field is set, so the update sees the full restored
            // state.
            cameraMng.updateCamera(true)
        }
        cameraMng.repaintCanvas()
    }

    /**
     * Flips the lock on the modeling view and clears the current edit mode's selection;
     * non-modeling views are ignored.
     */
    fun toggleDeformerLock(ctrl: CEAppCtrl) {
        val curViewContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        curViewContext.isDeformerLocked = !curViewContext.isDeformerLocked

        val doc = ctrl.completePack.currentDoc

        doc?.currentEditMode?.selector?.clearSelection()

        AppLogger.info("curViewContext.isDeformerLocked : ${curViewContext.isDeformerLocked}")
    }

    /**
     * Same pattern as toggleDeformerLock, applied to the drawable lock.
     */
    fun toggleDrawableLock(ctrl: CEAppCtrl) {
        val curViewContext = ctrl.completePack.currentViewContext as? CEViewContext_ModelingView ?: return
        curViewContext.isDrawableLocked = !curViewContext.isDrawableLocked

        val doc = ctrl.completePack.currentDoc

        doc?.currentEditMode?.selector?.clearSelection()

        AppLogger.info("curViewContext.isDrawableLocked : ${curViewContext.isDrawableLocked}")
    }

    /**
     * Wraps around in both directions: with 3 tabs, reverse from index 0 goes to 2, and forward
     * from index 2 goes to 0.
     */
    fun cycleTabView(ctrl: CEAppCtrl, reverseOrder: Boolean) {
        val curViewArea = ctrl.completePack.currentViewContext?.viewArea as? SGViewArea ?: return
        val box = curViewArea.tabbedBox ?: return

        val tabs = box.contentAreas.size
        val selectedIndex = box.selectedIndex

        box.selectedIndex = if (reverseOrder) {
            if (selectedIndex - 1 >= 0) selectedIndex - 1 else tabs - 1
        } else {
            if (selectedIndex + 1 < tabs) selectedIndex + 1 else 0
        }

        // The current view follows the newly active tab's context, which may be null.
        ctrl.currentViewContext = box.activeArea?.viewContext__testImpl
    }

    fun debugShowAllObjects(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.viewManager.windowManager._debugShowAllSGObject()
    }

    fun resetWindowLayout(ctrl: CEAppCtrl) {
        SGLayoutHelper.Commands.resetLayout(ctrl.mainFrameCtrl.viewManager.windowManager)
    }

    fun applySplitLayoutMode(ctrl: CEAppCtrl, params: Map<Any, Any>) {
        // The map must hold this key with a split-mode value; otherwise !! or the cast throws, and
        // this happens before the gate check.
        val splitMode = params["SGSplitLayoutSplitMode"]!! as SGLayoutHelper.SGSplitLayoutSplitMode
        if (ViewStateGate.isBlocked(ViewStateGate.currentState())) return

        // 有効なCEViewContext（データ）
        if (ctrl.completePack.currentViewContext == null) {
            AppLogger.error(Messages.identity("illegal state : 有効なコンテキストが見つかりませんでした"))
            return
        }
        // 全ドキュメントがモデリングまたはアニメーションの編集モードの場合
        val allDocuments = ctrl.completePack.allDocs
        // all() is true for an empty document list, so with no documents the split is applied.
        val canSplit = allDocuments.all { it.currentEditMode is CModelingEditMode_Main || it.currentEditMode is CSceneEditMode }
        if (canSplit) {
            SGLayoutHelper.Commands.applySplitMode(ctrl.mainFrameCtrl.viewManager.windowManager, splitMode)
            return
        }
        // いずれかのドキュメントがメッシュ編集中の場合
        val isActiveMeshEdit = allDocuments.any { it.currentEditMode is CModelingEditMode_MeshEditor }
        if (isActiveMeshEdit) {
            UUOption.showInformation(Messages.translate("CUB3-0939"))
            return
        }
        // いずれかのドキュメントがテクスチャ編集中の場合
        val isActiveTextureEdit = allDocuments.any { it.currentEditMode is CModelingEditMode_TextureEditor }
        if (isActiveTextureEdit) {
            UUOption.showInformation(Messages.translate("CUB3-0940"))
            return
        }

        // Reached when some document is in another edit mode, which no branch handles.
        throw UnsupportedOperationException("not implemented : ")
    }

    fun addTabToBox(ctrl: CEAppCtrl) {
        val completePack = ctrl.completePack

        // Main modeling adds a tab, and scene mode re-applies the scene document through
        // FrameStrip; both run under withCameraPreserved. In scene mode nothing happens if the
        // current view's document is not a scene document. Mesh and texture editing show a
        // message, and any other mode throws.
        val edimo = completePack.currentEditMode ?: return
        if (edimo is CModelingEditMode_Main) {
            withCameraPreserved(completePack) {
                SGLayoutHelper.Commands.addTab(ctrl.mainFrameCtrl.viewManager.windowManager)
            }
            return
        }
        if (edimo is CSceneEditMode) {
            val doc = ctrl.currentViewContext?.doc as? CSceneDocument
            if (doc != null) {
                withCameraPreserved(completePack) {
                    FrameStrip.applyDocument(ctrl, doc, null)
                }
            }
            return
        }
        if (edimo is CModelingEditMode_MeshEditor) {
            UUOption.showInformation(Messages.translate("CUB3-0941"))
            return
        }
        if (edimo is CModelingEditMode_TextureEditor) {
            UUOption.showInformation(Messages.translate("CUB3-0942"))
            return
        }
        throw UnsupportedOperationException("not implemented : command_addTabTabBox")
    }

    fun arrangeWindows(ctrl: CEAppCtrl) {
        SGLayoutHelper.Commands.tile(ctrl.mainFrameCtrl.viewManager.windowManager)
    }

    fun collectTabsIntoTabBox(ctrl: CEAppCtrl) {
        val curViewArea = ctrl.mainFrameCtrl.completePack.currentViewContext?.viewArea as? SGViewArea
        curViewArea ?: return

        // ドキュメントごとに最初に見つかったビューを合流先として保持する
        val docAndBoss = mutableMapOf<IDocument, SGViewArea>()

        // Areas from the current tab box come first, followed by those of every view context.
        // distinct() lists each area once, so the first area seen for each document becomes the
        // one that stays.
        val allAreas = ((curViewArea.tabbedBox?.contentAreas ?: emptyList()) +
            collectViewContexts(ctrl).mapNotNull { it.viewArea as? SGViewArea }).distinct()
        for (view in allAreas) {
            val doc = view.viewContext__testImpl?.doc
            if (doc != null && !docAndBoss.containsKey(doc)) {
                docAndBoss[doc] = view
            }
        }

        // 合流先以外のタブ
        val tabs = allAreas.filterNot { it in docAndBoss.values }

        // 合流先以外のタブを現在のタブボックスへ移動する
        for (view in tabs) {
            ctrl.mainFrameCtrl.viewManager.windowManager
            // Each non-target area is moved into the current tab box; !! throws if the current
            // area has no box.
            SGLayoutHelper.Commands.moveTabInto(ctrl.mainFrameCtrl.viewManager.windowManager, view, curViewArea.tabbedBox!!)
        }
    }

    fun closeOtherTabs(ctrl: CEAppCtrl) {
        val curViewArea = ctrl.mainFrameCtrl.completePack.currentViewContext?.viewArea as? SGViewArea
        curViewArea ?: return
        // Closes every other area in the current box through its view context. Areas without a
        // context are skipped, and a missing box yields an empty list.
        for (view in curViewArea.tabbedBox?.contentAreas?.filter { curViewArea != it } ?: emptyList()) {
            view.viewContext__testImpl?.let { SGLayoutHelper.Commands.closeTab(ctrl.mainFrameCtrl.viewManager.windowManager, it) }
        }
    }

    fun bringCurrentToFront(ctrl: CEAppCtrl) {
        ctrl.mainFrameCtrl.viewManager.windowManager.bringCurrentViewContextToFront()
    }

    /** 開いているドキュメントが持つ全ビューコンテキストを取得する。 */
    private fun collectViewContexts(ctrl: CEAppCtrl): List<CEViewContext> {
        return ctrl.allViewContext
    }

    /** ビュー移動や再配置の前後でカメラ位置を保ったまま処理する。 */
    private fun withCameraPreserved(pack: CECompletePack, block: () -> Unit) {
        // Throws when no view is current. The camera is captured before the layout change, and its
        // restore is queued on the UI thread 100 ms later so the new layout can settle. The
        // restore then applies to whichever view is current at that time.
        val currentViewContext = pack.currentViewContext
            ?: throw IllegalStateException("illegal_state : CurrentView is null")
        val backup = captureCameraInfo(currentViewContext)
        block()

        UiThreads.invokeLaterAfter(UI_LAYOUT_SETTLE_DELAY_MILLIS) { restoreCamera(pack, backup) }

        // モデルの各パラメータ値を設定し直す
        (currentViewContext as? CEViewContext_ModelingView)?.model?.parameterSet?.parameters?.forEach {
            ParameterPaletteController.applyParameterValue(pack, it.source.id, it.value) { pack.updateParameter() }
        }
    }
}
