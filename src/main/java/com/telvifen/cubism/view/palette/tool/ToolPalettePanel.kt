package com.telvifen.cubism.view.palette.tool

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.ToolGroupFactory
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.doc.ToolGroupType
import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.DebugUtil

/**
 * Panel for managing the tool palette's content.
 *
 * @param completePack The complete pack providing access to current tool and mode.
 * @param viewCtrl Reference to the palette controller.
 */
class ToolPalettePanel(
    private val completePack: CECompletePack,
    val viewCtrl: CEPaletteCtrl_Tool.ViewCtrlTool
) {
    /** Root container of the palette. */
    private val panelBox = CVBox()
    /** Container for the palette content. */
    val contentPane = CSimplePane().apply { setName("toolBase") }

    private val label = CLabel()

    /**
     * Initializes the panel, sets up its layout, and context menu.
     */
    init {
        panelBox.setBorder(CEmptyBorder(0, 0))
        panelBox.removeAll()
        panelBox.add(contentPane)
        panelBox.setVgrow(contentPane, FillPolicy.ALWAYS)

        /** Context menu for palette actions. */
        val contextMenu = ContextMenu()
        contextMenu.appendItem(
            CMenuItem(Messages.translate("CUB3-0401")) { viewCtrl.update() })
        // Menu item to open source code of the selected tool.
        contextMenu.appendItem(
            CMenuItem(Messages.identity("現在のツールのソースコードを開く(Debug)")) { viewCtrl.openSelectedToolSourceByIDE() })
        // Menu item to open panel source code.
        contextMenu.appendItem(
            CMenuItem(Messages.identity("ソースコードを開く(Debug")) { viewCtrl.openSourceByIDE() })

        // The panel root is panelBox, which rootWidget returns. The getter is declared below but
        // works here because it reads panelBox, which is already initialised.
        rootWidget.setOnMouseClicked { mouseEvent ->
            val isWinRightButtonDown = ButtonStateUtil.isRightButtonDown(mouseEvent.awtEvent)
            // The menu opens only in developer mode, and only when both the AWT button state and
            // the event report the right button.
            if (isWinRightButtonDown && mouseEvent.isRightButton && DebugUtil.isDeveloperMode()) {
                contextMenu.showAtEvent(mouseEvent as CInputEvent)
            }
        }
        // The layout is recalculated once the children and grow policy are set.
        panelBox.revalidate()
    }

    /**
     * Refreshes the palette by determining and showing the current tool group.
     *
     * @param mainFrameCtrl The main frame controller.
     */
    fun refresh(mainFrameCtrl: CEMainFrameCtrl) {
        // Determines the tool group to be shown.
        val groupToShow = getToolGroupToShow(mainFrameCtrl)
        // Updates the tool group button selection.
        mainFrameCtrl.updateSelectedToolGroupButton(groupToShow)
        // Shows the determined tool group.
        showToolGroup(groupToShow)
    }

    /**
     * Determines the tool group that should be displayed based on the current context.
     *
     * @param mainFrameCtrl The main frame controller.
     * @return The `AToolGroup` to be displayed.
     */
    private fun getToolGroupToShow(mainFrameCtrl: CEMainFrameCtrl) : AToolGroup {
        // The edit mode is read from mainFrameCtrl's pack, while the view edit mode comes from the
        // panel's own pack.
        val currentEditMode = mainFrameCtrl.completePack.currentEditMode
        val isFormAnimationMode = mainFrameCtrl.completePack.currentViewContext is CEViewContext_FormAnimationView
        val isMeshEditor = currentEditMode is CModelingEditMode_MeshEditor
        val viewEditMode = completePack.currentViewContext?.currentEditMode
        val lastToolGroupType = viewEditMode?.lastSelectedToolGroupType
        // When the view has no remembered group, the arrow tool group is used.
        val newToolGroup = ToolGroupFactory.createToolGroup(lastToolGroupType ?: ToolGroupType.TOOL_GROUP_ARROW)
        val toolGroupToShow = when {
            // A new group matching the current one is shown as is. Form animation and mesh editing
            // always take the remembered group.
            newToolGroup == completePack.toolGroup -> newToolGroup
            isFormAnimationMode || isMeshEditor -> newToolGroup
            // Otherwise the current group is kept and recorded as the view's last selection,
            // except for the mesh editor group.
            completePack.toolGroup != ToolGroup_MeshEditor -> completePack.toolGroup.also {
                viewEditMode?.lastSelectedToolGroupType = it.toToolGroupType()
            }
            else -> ModelingActions.savedToolMode?.toolGroup?.also {
                viewEditMode?.lastSelectedToolGroupType = it.toToolGroupType()
            } ?: newToolGroup
        }
        return toolGroupToShow
    }

    /**
     * Displays the specified tool group's panel.
     *
     * @param toolGroup The `AToolGroup` to be displayed.
     */
    private fun showToolGroup(toolGroup: AToolGroup) {
        val toolGroupPanel = toolGroup.toolGroupPanel  // Gets the panel widget from the AToolGroup.
        // The panel is set up with the pack before it is placed in contentPane.
        toolGroup.setupToolGroupPanel(completePack)
        contentPane.setCenter(toolGroupPanel)
        contentPane.revalidate()
    }
    /**
     * Provides access to the root `CWidget` of the palette.
     *
     * @return The `CWidget` representing the root of the palette's UI.
     */
    val rootWidget: CWidget get() = panelBox
}
