package com.telvifen.cubism.view

import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CPMPalette
import com.telvifen.ui.dock.CPMPaletteManager
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.ui.dock.layout.CPMPaletteBox
import com.telvifen.ui.dock.layout.CPMSplitContainer
import com.telvifen.ui.dock.layout.ICPMComponent
import com.telvifen.ui.window.CFrame
import com.telvifen.util.UUConfig
import javax.swing.JSplitPane

/**
 * メインウインドウのパレットのドッキング.
 *
 * The palettes of the main window are docked beside the canvas, in the layout of the current
 * workspace ([CPMPaletteManager]). The preset workspaces (modeling, animation) are built from the
 * palettes when they are set up; any other workspace of the palette manager is a custom one. The
 * workspace last chosen is the one the next start opens.
 */
class CEDockWrapper(private val mainFrameCtrl: CEMainFrameCtrl) {

    /**
     * Created once per wrapper. setupPalette only configures it, so the property and the getter
     * below always return this same manager.
     */
    private val _paletteManager = CPMPaletteManager()

    val paletteManager: CPMPaletteManager
        @JvmName("paletteManagerValue") get() = _paletteManager

    fun getPaletteManager(): CPMPaletteManager = _paletteManager

    /**
     * Only the presets, in creation order. Identity against this list is what separates presets
     * from custom workspaces.
     */
    private val presetWorkspaces = ArrayList<CPMLayoutWorkspace>()

    /** Set while a workspace is being changed; the workspace menus then follow without changing it again. */
    private var changing = false

    /** The width of the dock area when it was last hidden. */
    private var dockWidth = 0

    /**
     * パレットをメインウインドウに組み込む: [container] shows [canvas] with the dock area beside it,
     * and every available palette of [paletteList] is registered; floating palettes are owned by
     * [frame].
     */
    fun setupPalette(frame: CFrame, container: CSimplePane, canvas: CWidget, paletteList: List<PaletteTab>) {
        // Each setup makes a new dock area and hands it to the manager before any palette is
        // added.
        val dockArea = CBorderPane()
        _paletteManager.dockArea = dockArea
        _paletteManager.owner = frame

        for (tab in paletteList) {
            // Unavailable tabs get no palette, so box() later drops their ids from the preset
            // layouts.
            if (!tab.isAvailable) continue
            val palette = CPMPalette(tab.paletteId, tab.name)
            // Every palette starts with a panel 280 wide and 300 high.
            palette.setPanel(tab.widget, PALETTE_WIDTH, PALETTE_HEIGHT)
            _paletteManager.addPalette(palette)
            // a tab of a box brought to front or sent behind: the check marks of the window menu follow
            tab.widget.jComponent.addHierarchyListener { updateWindowMenuItem() }
        }

        // This must come after the loop, because box() looks palettes up by id and skips any that
        // are not registered yet.
        createPresetWorkspaces()

        // 左にキャンバス、右にパレット
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvas.jComponent, dockArea.jComponent).apply {
            // A resize weight of 1.0 gives all extra width to the canvas, so the dock keeps its
            // width when the window grows.
            resizeWeight = 1.0
            isContinuousLayout = true
            border = null
            // The divider starts at 840, so the canvas opens 840 wide with the dock to its right.
            dividerLocation = DEFAULT_CANVAS_WIDTH
        }
        container.center = CWidget().also { it.setJComponent(split) }
    }

    /**
     * The preset workspaces. モデリング: the parts, deformer and project palettes in one column, the
     * parameters, inspector and tools in another. アニメーション: the project and scene palettes
     * beside the parameters and inspector, the timeline below them.
     */
    private fun createPresetWorkspaces() {
        // The old presets are removed from the manager first, so calling this again does not
        // register them twice.
        presetWorkspaces.forEach { _paletteManager.removeWorkspace(it) }
        presetWorkspaces.clear()
        val m = mainFrameCtrl
        presetWorkspaces.add(preset(MODELING_WORKSPACE_ID,
            columns(
                rows(box(m.paletteCtrl_parts.paletteId, deformerPaletteId(), outlinerPalette()),
                    box(projectPaletteId, templatePaletteId(), logPaletteId())),
                rows(box(parameterPaletteId()),
                    box(m.paletteCtrl_inspector.paletteId, toolPaletteId)))))
        presetWorkspaces.add(preset(ANIMATION_WORKSPACE_ID,
            rows(
                columns(
                    rows(box(projectPaletteId, m.paletteCtrl_parts.paletteId), box(m.paletteCtrl_scene.paletteId)),
                    rows(box(parameterPaletteId()), box(m.paletteCtrl_inspector.paletteId, toolPaletteId))),
                box(m.paletteCtrl_timeline.paletteId))))
    }

    /**
     * The workspace is named by its id string, and its layout is attached before it is added to
     * the manager.
     */
    private fun preset(id: CWorkspaceId, layout: ICPMComponent): CPMLayoutWorkspace {
        val workspace = CPMLayoutWorkspace(id, _paletteManager)
        workspace.name = id.idString
        workspace.rootContainer.compnent = layout
        _paletteManager.addWorkspace(workspace)
        return workspace
    }

    /**
     * Ids with no registered palette are dropped, so a box may hold fewer tabs than listed, or
     * none.
     */
    private fun box(vararg ids: CPaletteId): CPMPaletteBox =
        CPMPaletteBox(ids.mapNotNull { _paletteManager.findPalette(it) })

    /**
     * columns and rows build the same container type and differ only in the flag passed.
     */
    private fun columns(vararg parts: ICPMComponent) = CPMSplitContainer(true, parts.toList())

    private fun rows(vararg parts: ICPMComponent) = CPMSplitContainer(false, parts.toList())

    /**
     * Returns a copy, so callers cannot change the preset list.
     */
    fun getPresetWorkspaces(): List<CPMLayoutWorkspace> = presetWorkspaces.toList()

    /** The workspaces of the palette manager other than the presets (those the user made). */
    fun getCustomWorkspaces(): List<CPMLayoutWorkspace> =
        _paletteManager.workspaces.filter { ws -> presetWorkspaces.none { it === ws } }

    /**
     * Custom workspaces come first, then the presets; changeNextWorkspace cycles in this order.
     */
    private fun allWorkspaces(): List<CPMLayoutWorkspace> = getCustomWorkspaces() + presetWorkspaces

    /**
     * ワークスペースを切り替える. The current one is laid out again when [id] is already current; an
     * unknown id opens the default workspace. The workspace menus and the palette menu follow.
     */
    fun changeWorkspace(id: CWorkspaceId) {
        // This guards against re-entry: a call made while the workspace UI refreshes returns here
        // instead of switching again.
        if (changing) return
        // An unknown id falls back to the modeling workspace; if even that is missing, nothing
        // changes.
        val workspace = _paletteManager.getWorkspaceById(id)
            ?: _paletteManager.getWorkspaceById(defaultWorkspaceId())
            ?: return
        // The flag is cleared in finally, so an exception during the switch does not block later
        // changes.
        changing = true
        try {
            _paletteManager.changeWorkspace(workspace)
            // The id actually opened is saved, not the one asked for, so a fallback becomes the
            // next start's workspace.
            UUConfig.set(WORKSPACE_CONFIG_KEY, workspace.id.idString)
            mainFrameCtrl.viewCtrl.refreshWorkspaceUi()
            updateWindowMenuItem()
        } finally {
            changing = false
        }
    }

    /** 次のワークスペースへ (after the last one, the first). */
    fun changeNextWorkspace() {
        val list = allWorkspaces()
        if (list.isEmpty()) return
        val current = _paletteManager.getCurrentWorkspace()
        // If the current workspace is not in the list, the index is -1 and the first one opens.
        // For example, with 3 workspaces and the current one at index 2, (2 + 1) % 3 = 0.
        val next = list[(list.indexOfFirst { it === current } + 1) % list.size]
        changeWorkspace(next.id)
    }

    /** パレットの表示・非表示. */
    fun setPaletteVisible(id: CPaletteId, visible: Boolean) {
        // Unknown palette ids are ignored and the menu is not touched.
        val palette = _paletteManager.findPalette(id) ?: return
        _paletteManager.setPaletteVisible(palette, visible)
        updateWindowMenuItem()
    }

    /** Shows or hides the dock area beside the canvas; the canvas takes its room while it is hidden. */
    fun setDockAreaVisible(visible: Boolean) {
        // Before setupPalette has set the dock area, this does nothing.
        val area = _paletteManager.dockArea?.jComponent ?: return
        // hiding moves the divider to the edge: shown again, the palettes get back the width they had
        if (visible != area.isVisible) {
            // The width is saved only on the change from shown to hidden, so a repeated hide does
            // not overwrite it with 0. Shown again with a split 1200 wide, a divider of 8 and a
            // saved width of 280, the divider goes to 912.
            if (!visible) dockWidth = area.width
            else (area.parent as? JSplitPane)?.let { it.dividerLocation = it.width - it.dividerSize - dockWidth }
        }
        area.isVisible = visible
        // Revalidating the parent makes the split pane lay out again after the change.
        area.parent?.revalidate()
    }

    /**
     * The check marks of the palette items of the window menu follow the palettes shown: placed in
     * the current workspace and in front of their box (the tabs behind are made invisible).
     */
    fun updateWindowMenuItem() {
        // Only palettes that have a menu item are updated; an id with no registered palette leaves
        // its item unchanged.
        for ((id, item) in mainFrameCtrl.paletteMenuMap) {
            val palette = _paletteManager.findPalette(id) ?: continue
            item.isSelected = _paletteManager.isPaletteVisible(palette) && palette.getPanel().jComponent.isVisible
        }
    }

    /**
     * With no current workspace, neither blocking nor unblocking has any effect.
     */
    fun blockFloatingPalette() {
        _paletteManager.getCurrentWorkspace()?.blockFloatingPalette()
    }

    fun unBlockFloatingPalette() {
        _paletteManager.getCurrentWorkspace()?.unBlockFloatingPalette()
    }

    companion object {
        /**
         * These are the initial panel size and canvas width used by setupPalette.
         */
        private const val PALETTE_WIDTH = 280
        private const val PALETTE_HEIGHT = 300
        private const val DEFAULT_CANVAS_WIDTH = 840

        /**
         * Renaming this key loses the workspace that was saved for the next start.
         */
        private const val WORKSPACE_CONFIG_KEY = "CEDockWrapper.workspace"

        /**
         * These id strings also become the preset names through preset().
         */
        private val MODELING_WORKSPACE_ID = CWorkspaceId("Modeling")
        private val ANIMATION_WORKSPACE_ID = CWorkspaceId("Animation")

        private val DEFORMER_PALETTE_ID = CPaletteId("Deformer")
        private val LOG_PALETTE_ID = CPaletteId("Log")
        private val PARAMETER_PALETTE_ID = CPaletteId("Parameter")
        private val TEMPLATE_PALETTE_ID = CPaletteId("Template")
        private val OUTLINER_PALETTE_ID = CPaletteId("Outliner")

        val projectPaletteId: CPaletteId = CPaletteId("Project")

        val toolPaletteId: CPaletteId = CPaletteId("Tool")

        fun deformerPaletteId(): CPaletteId = DEFORMER_PALETTE_ID

        fun logPaletteId(): CPaletteId = LOG_PALETTE_ID

        fun parameterPaletteId(): CPaletteId = PARAMETER_PALETTE_ID

        fun templatePaletteId(): CPaletteId = TEMPLATE_PALETTE_ID

        fun outlinerPalette(): CPaletteId = OUTLINER_PALETTE_ID

        /** 既定のワークスペース (the modeling one). */
        fun defaultWorkspaceId(): CWorkspaceId = MODELING_WORKSPACE_ID

        /** The workspace to open: the one chosen last, else the default one. */
        fun getDefaultWorkspace(): CWorkspaceId {
            // A stored value that is not a String counts as absent.
            val saved = UUConfig.getValue(WORKSPACE_CONFIG_KEY) as? String
            // The saved id is not checked here; changeWorkspace falls back to the default if it no
            // longer exists.
            return if (saved.isNullOrEmpty()) defaultWorkspaceId() else CWorkspaceId(saved)
        }
    }
}
