/*
 * Builds the viewer window from the OWViewer.cx layout, putting the tree, setting and preview
 * widgets into their panes. Selecting tree items feeds the setting widget, sets the current
 * expression and applies a selected motion. Menu items whose action command starts with CMD_ are
 * routed to the viewer. show runs reset and then update before showing, and refreshAll does the
 * same through the viewer.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.MotionSyncApplier
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.preview.OWPreviewWidget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.OWSettingWidget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tree.OWTreeWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.window.CFrame
import com.telvifen.util.UUConfig
import java.awt.Window
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.MenuElement

/**
 * ビューアの窓 (OWViewer.cx): メニュー、左にツリー、中央にモデルの表示、右に設定。
 * メニューの actionCommand は [OWViewer.handleCommand] へ渡す。
 */
class OWViewerFrame(private val viewer: OWViewer) : CXLoadable("OWViewer.cx") {
    /** 保存の後にフォルダを開く */
    @CX
    lateinit var checkItem: CCheckMenuItem

    /** 表情の名前にファイルの拡張子を付けて提案する */
    @CX
    lateinit var useExtension: CCheckMenuItem

    @CX
    lateinit var translucentItem: CCheckMenuItem

    @CX
    lateinit var mipmapMenuItem: CCheckMenuItem

    /** モーションをフェードなしで切り替える */
    @CX
    lateinit var shortestModeMenuItem: CCheckMenuItem

    @CX
    lateinit var treePane: CBorderPane

    @CX
    lateinit var previewPane: CBorderPane

    @CX
    lateinit var settingPane: CBorderPane

    /**
     * The root of the loaded layout cast to CFrame; the cast throws if the root is of another
     * type.
     */
    val frame: CFrame get() = cxRoot as CFrame

    /**
     * Read through the viewer on each access rather than stored.
     */
    private val uiModel get() = viewer.uiModel

    /** ツリー (モデルと設定ファイル、モーション) */
    val inspectorPanels: OWTreeWidget

    val settingWidget: OWSettingWidget

    private val previewWidget: OWPreviewWidget

    /** モデルを表示するところ (背景色とカーソル追従) */
    val workspace: OWPreviewWidget get() = previewWidget

    val jWindow: Window get() = frame.jWindow

    val isVisible: Boolean get() = frame.isVisible

    init {
        // Closing disposes the frame; the onWindowClosed handler set below then calls
        // viewer.close.
        frame.defaultCloseOperation = CFrame.CloseOperation.DISPOSE_ON_CLOSE
        // The widgets are created in init rather than at declaration because they need the uiModel
        // taken from the viewer.
        inspectorPanels = OWTreeWidget(uiModel)
        settingWidget = OWSettingWidget(uiModel)
        previewWidget = OWPreviewWidget(uiModel)
        treePane.setPrefWidth(280)
        settingPane.setPrefWidth(380)
        treePane.center = inspectorPanels
        settingPane.center = settingWidget
        previewPane.center = previewWidget
        // All targets go to the setting widget, but only the first decides the rest. A first item
        // that is not an expression clears currentExpression, and a first item that is a
        // MotionEntry is applied from the model's base directory.
        inspectorPanels.onTreeItemSelectedCallback = { selection ->
            val targets = selection.getSelectedItems().mapNotNull { it.value?.target() }
            settingWidget.setSelectedItems(targets)
            val target = targets.firstOrNull()
            uiModel.currentExpression = target as? OWExpressionMotionEditableEntry
            if (target is MotionEntry) MotionSyncApplier.applyMotion(uiModel, target, uiModel.baseDirectory())
        }
        // Both toggles act only when the model data is OWData_ModelSDK; otherwise a click changes
        // only the check mark.
        mipmapMenuItem.addOnAction { (uiModel.modelData as? OWData_ModelSDK)?.updateMipmap(mipmapMenuItem.isSelected) }
        shortestModeMenuItem.addOnAction { (uiModel.modelData as? OWData_ModelSDK)?.sdkForJavaModel?.setShortestMode(shortestModeMenuItem.isSelected) }
        // A missing menu bar gives an empty array, so no commands are bound.
        bindCommands(frame.menuBar?.jMenuBar?.subElements.orEmpty())
        frame.onWindowClosed = { viewer.close() }
        UUConfig.saveWindowBounds("OWViewerFrame", frame, 1200, 800)
    }

    /** 窓のメニューの actionCommand を [OWViewer.handleCommand] へ */
    private fun bindCommands(elements: Array<out MenuElement>) {
        for (e in elements) {
            // Menus themselves get no listener but are still walked into; items without a command
            // or without the CMD_ prefix are skipped.
            if (e is JMenuItem && e !is JMenu && e.actionCommand?.startsWith("CMD_") == true) {
                e.addActionListener { viewer.handleCommand(it.actionCommand) }
            }
            // Recurses into every element, including a JMenu's popup menu, so items in submenus at
            // any depth are bound.
            bindCommands(e.subElements)
        }
    }

    fun getPreviewWidget(): OWPreviewWidget = previewWidget

    /** ツリーを作ってから表示する */
    fun show() {
        // reset rebuilds the tree before update refreshes its titles.
        reset()
        update()
        frame.show()
    }

    fun dispose() = frame.dispose()

    /** タイトルとツリーの表示名、モデルの表示を更新する */
    fun update() {
        // Without a project, the title is left as it is.
        uiModel.project?.let { frame.title = it.windowTitleName }
        inspectorPanels.updateTreeNodeTitles()
        previewWidget.repaint()
    }

    /** ツリーを作り直し、設定画面を空にする */
    fun reset() {
        settingWidget.clearWidget()
        uiModel.currentExpression = null
        // Without a project, the tree is not rebuilt, though the settings and the current
        // expression are still cleared.
        if (uiModel.project != null) {
            inspectorPanels.rebuildTree()
            inspectorPanels.buildMotionTree()
        }
    }

    /** 表情・ポーズを加えたあとに */
    fun refreshAll() {
        // Goes through the viewer, which forwards to this frame's reset and update.
        viewer.reset()
        viewer.update()
    }
}
