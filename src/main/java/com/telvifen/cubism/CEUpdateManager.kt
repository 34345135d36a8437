/*
 * Forwards refresh, rebuild, selection, title and camera-scale requests to the palettes, canvas,
 * timeline and sync managers reached through ctrl.mainFrameCtrl. Apart from a few settings, the
 * only state it keeps is a bounded update log. Inspector-annotated fields and CAction fields
 * expose those settings and manual refresh actions, and treeAccess lists the log entries as tree
 * children. Selection goes through selectedObjectSyncManager, and
 * updateSelectionBySelectorSelected copies the modeling selector's objects into it before it
 * refreshes palettes or repaints. Structural parameter refreshes, FORCE_ASYNC repaints and
 * automatic project-tree updates after logging are queued on UiThreads, while most other calls
 * forward straight to their view controller.
 */
package com.telvifen.cubism

import app.text.lang
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.gl.SGFramework.SGFrameworkWindow
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.palette.parameter.ui.RowLayoutVBox
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.LongDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.Guid
import com.telvifen.ui.event.CAction
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.io.File
import java.util.Date
import java.util.LinkedList

/**
 * Windowで動作するオブジェクトの更新をまとめる管理クラス
 */
class CEUpdateManager(
    private val ctrl: CEAppCtrl,
) : ICTreeAccessible {

    /**
     * Gates addUpdateLog: while this is false, addUpdateLog returns at once and records nothing,
     * so updateHistory and lastTime stay as they are.
     */
    @BooleanDef(order = 150)
    var recodeUpdateLog: Boolean = false

    @BooleanDef(order = 200)
    var autoUpdateProjectTree: Boolean = false

    /**
     * Delay given to invokeLaterOnce before updateProject runs after a log entry, used only when
     * autoUpdateProjectTree is on; it is widened from Int to Long at the call.
     */
    @IntDef(order = 250)
    var delayOfProjectTreeUpdate: Int = 500

    /**
     * Upper bound on updateHistory: with the default 50, a full list of 50 drops its oldest entry
     * to 49 before the new one is added, so the size returns to 50.
     */
    @IntDef(order = 300)
    var maxHistoryCount: Int = 50

    /**
     * Oldest entry first, newest last; treeAccess returns this same list as its children.
     */
    @ObjectDef(order = 350)
    val updateHistory: LinkedList<CEUpdateManager.UpdateLogEntry> = LinkedList()

    /**
     * One log record: deltaMs is the gap since the previous recorded entry, or -1 when unknown,
     * and the remaining fields are filled in at construction.
     */
    class UpdateLogEntry(
        private val message: String,
        private val deltaMs: Int,
    ) {

        // Post-increment on the companion counter, so the first entry ever created gets 0, the
        // next 1, and so on; the counter is shared by every entry in the process.
        private val sequence: Int = counter++
        private val timestamp: Date = Date()
        private val tag: String = UiThreads.instance.getStackTrace(3)

        override fun toString(): String {
            // Prints the seconds within the current minute with millisecond precision; for
            // example, sequence 7, time % 60000 = 5200, deltaMs 42 and message "x" give "[7]
            // 05.200ms[042ms] x", and deltaMs -1 prints as "-01".
            return String.format(
                "[%d] %06.3fms[%03dms] %s",
                sequence,
                (timestamp.time % (60 * 1000)) / 1000.0,
                deltaMs,
                message,
            )
        }

        companion object {

            private var counter = 0
        }
    }

    /**
     * Starts at 0, so the first recorded entry sees a gap far over a minute and logs deltaMs as
     * -1.
     */
    @LongDef(order = 400)
    private var lastTime = 0L

    /**
     * Each CAction pairs a localized label with a manual refresh; this one calls refresh() on the
     * inspector directly, not update(delay) as updateInspector does.
     */
    @ObjectDef(order = 450)
    val _updateInspector = CAction(
        lang("CUB3-0037"),
        { _ ->
            ctrl.mainFrameCtrl.paletteCtrl_inspector.viewCtrl().refresh()
        }
    )

    @ObjectDef(order = 450)
    val _updateToolSetting = CAction(
        lang("CUB3-0038"),
        { _ ->
            ctrl.mainFrameCtrl.paletteCtrl_tool.viewCtrl.update()
        }
    )

    @ObjectDef(order = 500)
    val _updateProject = CAction(
        lang("CUB3-0039"),
        { _ ->
            ctrl.mainFrameCtrl.paletteCtrl_project.viewCtrl().update()
        }
    )

    /**
     * Non-structural refresh, which runs immediately on the calling thread.
     */
    @ObjectDef(order = 500)
    val _updateParameter = CAction(
        lang("CUB3-0040"),
        { _ ->
            updateParameter(false)
        }
    )

    /**
     * Structural refresh, which updateParameter queues on UiThreads instead of running it right
     * away.
     */
    @ObjectDef(order = 500)
    val _updateParameterStructure = CAction(
        lang("CUB3-0041"),
        { _ ->
            updateParameter(true)
        }
    )

    @ObjectDef(order = 550)
    val _repaintCanvas = CAction(
        lang("CUB3-0042"),
        { _ ->
            ctrl.mainFrameCtrl.canvasCtrl.canvas().repaint()
        }
    )

    /**
     * Shows the live updateHistory list as children, so each entry appears in the tree through its
     * toString.
     */
    override val treeAccess: ListTreeAccess =
        object : ListTreeAccess(this@CEUpdateManager, "CEUpdateManager") {

            override fun getChildren(selector: TreeSelector): List<*> {

                return updateHistory
            }
        }


    //=========================================================================
    // １．選択情報
    //=========================================================================
    /**
     * 選択状態を変更する。
     */
    fun setSelection(
        source: Any = this,
        newValue: List<Guid>,
        fireFlg: Boolean = true,
        updateInspector: Boolean = false,
    ) {

        // Forwards all four arguments unchanged; when source is omitted, this manager is used as
        // the source.
        ctrl.mainFrameCtrl.selectedObjectSyncManager.setSelection(
            source,
            newValue,
            fireFlg,
            updateInspector,
        )
    }

    fun clearSelection(
        source: Any = this,
        fireFlg: Boolean = true,
        updateInspector: Boolean = false,
    ) {

        // An explicit new empty list is passed, not null, so the sync manager receives a selection
        // with no items.
        val newValue: MutableList<Guid> = ArrayList()
        setSelection(source, newValue, fireFlg, updateInspector)
    }

    fun updateSelectionBySelectorSelected(
        source: Any? = this,
        updateInspector: Boolean = true,
        updatePalette: Boolean = false,
        ignoreExpand: Boolean = false,
        repaint: Boolean = false,
        forceAsync: Boolean = false,
    ) {
        // With forceAsync the update runs later on the UI thread, after the caller's own changes.
        if (forceAsync) {
            UiThreads.instance.invokeLater {
                // The re-call leaves forceAsync at its default of false, so the queued run takes
                // the synchronous path once and does not queue itself again.
                updateSelectionBySelectorSelected(source, updateInspector, updatePalette, ignoreExpand, repaint)
            }
            return
        }

        // The selection is copied only when the current edit mode is CModelingEditMode_Main and
        // its selector has a non-null list; otherwise it is left unchanged, but the palette
        // refresh and repaint below still run.
        val editingMode = ctrl.mainFrameCtrl.completePack.currentEditMode as? CModelingEditMode_Main
        val selectedObjectList = editingMode?.selector?.selectedObjects
        if (selectedObjectList != null) {
            // Goes through completePack.updateManager rather than this, and leaves fireFlg at its
            // default of true; a null source falls back to this manager.
            ctrl.mainFrameCtrl.completePack.updateManager.setSelection(
                source ?: this,
                selectedObjectList.map { it.guid },
                updateInspector = updateInspector,
            )
        }
        // The palettes are refreshed after the selection is set, so the parts and deformer views
        // build from the new selection.
        if (updatePalette) {
            updatePart(ignoreExpand = ignoreExpand)
            updateDeformer(ignoreExpand = ignoreExpand)
        }
        if (repaint) repaintCanvas()
    }

    /**
     * 選択状態のリストを取得する
     */
    val selectionGuidList: List<Guid>
        get() = ctrl.mainFrameCtrl.selectedObjectSyncManager.getSelectedGuids()


    /** Brings the palettes and the canvas up to date at once. */
    fun update() {
        // The inspector uses its default delay of 60, the parameter palette refreshes
        // non-structurally on the calling thread, and the canvas is repainted last in NORMAL mode.
        updateInspector()
        updateToolPalette()
        updateProject()
        updateParameter(false)
        repaintCanvas()
    }

    fun updateInspector(delay: Int = 60) {

        ctrl.mainFrameCtrl.paletteCtrl_inspector.viewCtrl().update(delay)
    }

    fun clearInspectorCache_forDebug() {

        ctrl.mainFrameCtrl.paletteCtrl_inspector.viewCtrl().clearCache()
    }


    fun updateToolPalette() {

        ctrl.mainFrameCtrl.paletteCtrl_tool.viewCtrl.update()
    }

    fun updateProject() {

        ctrl.mainFrameCtrl.paletteCtrl_project.viewCtrl().update()
    }

    fun updatePart(ignoreExpand: Boolean = false) {
        ctrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().refresh(
            ignoreExpand = ignoreExpand,
        )
    }

    fun expandByObjectGuidPartsPalette(newValue: List<Guid>) {

        ctrl.mainFrameCtrl.paletteCtrl_parts.expandByObjectGuid(newValue)
    }

    fun expandByObjectGuidDeformerPalette(newValue: List<Guid>) {

        ctrl.mainFrameCtrl.paletteCtrl_deformer.expandByObjectGuid(newValue)
    }

    fun updateDeformer(ignoreExpand: Boolean = false) {
        ctrl.mainFrameCtrl.paletteCtrl_deformer.viewCtrl().refresh(
            ignoreExpand = ignoreExpand,
        )
    }

    fun updateScene(aniFileContent: CAnimationFileContent) {

        ctrl.mainFrameCtrl.paletteCtrl_scene.viewCtrl().update(aniFileContent)
    }

    fun updateTimeLine(scene: CSceneInstance) {

        ctrl.mainFrameCtrl.paletteCtrl_timeline.timelineView().update(scene)
    }

    fun repaintTimeLine() {

        ctrl.mainFrameCtrl.paletteCtrl_timeline.timelineView().repaint()
    }

    /**
     * @param parameterStructureUpdated
     *            パラメータの構造が変更された
     */
    fun updateParameter(parameterStructureUpdated: Boolean = false) {

        // A structural change is queued with invokeLaterAfter(10) and refresh(true), so the call
        // returns before the rebuild happens; otherwise refresh(false) runs on the calling thread
        // immediately.
        if (parameterStructureUpdated) {
            UiThreads.instance.invokeLaterAfter(10) {
                ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().parameterView().refresh(true)
            }
        } else {
            ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().parameterView().refresh(false)
        }
    }

    fun updateParameter_autoAnimation(doc: CModelingDocument, model: CModel) {

        ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().parameterView().refreshAutoAnimation(doc, model)
    }

    /**
     * パラメータ・パレットの中身を退避させる
     */
    fun extractParameterPanel(): RowLayoutVBox? {

        return ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().parameterView().extractPanel()
    }

    /**
     * 全てのパラメータを表示する
     */
    fun showAllParameter() {

        ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().parameterView().showAllParameters()
    }

    fun reinitParts() {

        ctrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().rebuild()
    }

    fun reinitDeformer() {

        ctrl.mainFrameCtrl.paletteCtrl_deformer.viewCtrl().rebuild()
    }

    fun reinitParameter() {

        ctrl.mainFrameCtrl.paletteCtrl_param.viewCtrl().rebuild()
    }

    fun reinitScene() {
        ctrl.mainFrameCtrl.paletteCtrl_scene.viewCtrl().reinit()
    }

    fun reinitTimeLine() {
        ctrl.mainFrameCtrl.paletteCtrl_timeline.timelineView().reinit()
    }

    fun resetTitleFileName() {

        // An empty name is passed, which clears the title's file name in the same way any other
        // name would be set.
        ctrl.mainFrameCtrl.setFileName("")
    }

    fun updateTitleFileName(fileName: String) {

        ctrl.mainFrameCtrl.setFileName(fileName)
    }

    /**
     * The title shows only file.name; when resistRecentFileList is true, the full path and a name
     * built from nameWithoutExtension, a dot and extension (for example "scene" + "." + "json")
     * are registered in the recent-file list.
     */
    fun updateTitleFileName(
        file: File,
        resistRecentFileList: Boolean = false,
    ) {
        if (DebugUtil.DebugFlags.fireEventDebug) {
            AppLogger.instance.info("update file name")
        }

        val fileName = file.name
        updateTitleFileName(fileName)

        if (resistRecentFileList) {

            ctrl.mainFrameCtrl.resistRecentFileList(
                file.path,
                "${file.nameWithoutExtension}.${file.extension}",
            )
        }
    }

    fun repaintCanvas(
        mode: CEUpdateManager.RepaintMode = CEUpdateManager.RepaintMode.NORMAL
    ) {
        when (mode) {
            // If createMoveEvent returns null, nothing is dispatched. Otherwise every view context
            // gets the move event through invokeNowOrLater, and an exception thrown while a call
            // runs immediately is printed before the loop moves on to the next context.
            CEUpdateManager.RepaintMode.FORCE_SYNC -> {

                // 描画域更新
                WidgetMouseEvent
                    .createMoveEvent()
                    ?.let {
                        // 強制的に画面更新をする場合は、
                        // タブの前面／背面で処理を分けないで全体更新
                        for (viewContext in ctrl.completePack.allViewContext) {
                            try {
                                UiThreads.instance.invokeNowOrLater {
                                    viewContext.onInputEvent(it)
                                }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                    }
            }

            CEUpdateManager.RepaintMode.FORCE_ASYNC -> {
                // 前面のタブにあるViewAreaにだけイベントを送る
                UiThreads.instance.invokeLaterOnce(1, "forceUpdateAsync", true) {

                    // 描画域更新
                    WidgetMouseEvent
                        .createMoveEvent()
                        ?.let {
                            for (ctx in ctrl.completePack.allViewContext) {
                                val viewArea = ctx.viewArea as? SGViewArea
                                // Only a view area that is an SGViewArea and is its tabbed box's
                                // active area receives the event; a null tabbedBox makes the
                                // comparison false.
                                val enabled =
                                    (viewArea != null) && viewArea.tabbedBox?.activeArea == viewArea
                                try {
                                    if (enabled) {
                                        ctx.onInputEvent(it)
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            }
                        }
                }
            }

            else -> {
                // 何もしない
            }
        }

        // Runs in every mode: after the synchronous dispatch for FORCE_SYNC, right after queuing
        // for FORCE_ASYNC, and on its own for NORMAL.
        ctrl.mainFrameCtrl.canvasCtrl.canvas().repaint()
    }

    /**
     * @deprecated use [repaintCanvas]
     */
    @Deprecated("legacy")
    fun repaintCanvas(forceUpdate: Boolean) {

        // true maps to FORCE_SYNC and false to NORMAL, so this overload never selects FORCE_ASYNC.
        repaintCanvas(if (forceUpdate) CEUpdateManager.RepaintMode.FORCE_SYNC else CEUpdateManager.RepaintMode.NORMAL)
    }

    enum class RepaintMode {

        /** 再描画のみ同期で行う */
        NORMAL,

        /** 前面タブのViewAreaへ非同期でイベントを送ってから再描画する */
        FORCE_ASYNC,

        /** 全てのViewContextへイベントを送ってから再描画する */
        FORCE_SYNC,
    }

    /**
     * Requires at least one window, and the first one must be an SGFrameworkWindow; otherwise the
     * index or the cast throws, and nothing here catches the exception.
     */
    fun animationModel(play: Boolean) {

        // 先頭のウィンドウだけを対象とする
        val sgWindow =
            ctrl.mainFrameCtrl.viewManager.windows()[0] as SGFrameworkWindow
        val panel: GLJPanelWrapper =
            sgWindow.glPanel()
        if (play) {
            panel.startAnimation(30)
        } else {
            panel.stopAnimation()
        }
    }

    fun setValueCameraScale(
        sender: Any? = null,
        value: Float,
        fireFlg: Boolean = true,
    ) {

        // Any exception from the sync manager is printed and swallowed, so callers never learn
        // that the update failed.
        try {
            ctrl.mainFrameCtrl.cameraScaleSyncManager.percentValue.update(
                sender,
                value,
                fireFlg,
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun forceIssueEventSyncCameraScale() {
        // Fires a change notification for the current value without changing it, so listeners
        // resynchronize to the value they already have.
        ctrl.mainFrameCtrl.cameraScaleSyncManager.percentValue.fireChanged()
    }

    fun getValueCameraScale(): Float {

        return ctrl.mainFrameCtrl.cameraScaleSyncManager.percentValue.getValue()
    }

    /**
     * Records a message with the gap since the previous entry. For example, an entry at 1000 ms
     * followed by one at 1250 ms logs 250, and a gap over 60000 ms logs -1. Because deltaMs is
     * either at most 60000 or -1 before toInt, it stays small.
     */
    fun addUpdateLog(message: String, suppressUpdateProjectTree: Boolean = false) {
        if (!recodeUpdateLog) {
            return
        }
        try {
            val time = System.currentTimeMillis()
            var deltaMs = time - lastTime
            if (deltaMs > 60 * 1000) deltaMs = -1

            // 最大数を見て、古いものを削除
            while (updateHistory.size >= maxHistoryCount) {
                updateHistory.removeFirst()
            }

            // ログ追加
            updateHistory.add(CEUpdateManager.UpdateLogEntry(message, deltaMs.toInt()))
            // lastTime moves only after a successful add, so the next delta is measured from the
            // last recorded entry, not from the last call.
            lastTime = time

            // projectTree更新
            if (autoUpdateProjectTree && !suppressUpdateProjectTree) {
                // The project palette update is queued under the single "updateLog upated" key, so
                // it can run some time after a series of log calls; suppressUpdateProjectTree
                // skips the queuing for this call only.
                UiThreads.instance.invokeLaterOnce(
                    delayOfProjectTreeUpdate.toLong(),
                    "updateLog upated",
                    true,
                ) {
                    updateProject()
                }
            }
        } catch (t: Throwable) {
            // Any failure in the steps above is printed and swallowed, and an exception thrown
            // before the add leaves both the history and lastTime as they were.
            t.printStackTrace()
        }
    }

}
