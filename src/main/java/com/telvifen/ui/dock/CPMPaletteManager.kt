package com.telvifen.ui.dock

import com.telvifen.type.CWorkspaceGuid
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.dock.layout.CPMPaletteBox
import com.telvifen.ui.dock.ui.CPMPaletteFrame
import com.telvifen.ui.window.CWindow
import jp.lanlanex.xml.serialize.XmlSerializer
import java.io.File

/**
 * パレットマネージャ: the palettes, the workspaces (layouts of the palettes) and the workspace
 * shown now.
 *
 * The docked layout of the current workspace is shown in [dockArea] (in the main window); its
 * floating palettes are windows owned by [owner]. Changing the workspace closes the floating
 * windows of the old one and lays the palettes out as the new one says.
 */
class CPMPaletteManager(var dockArea: CBorderPane? = null, var owner: CWindow? = null) {

    /** 登録されたパレット */
    val palettes = ArrayList<CPMPalette>()

    /** [palettes] under the name some callers use. */
    val getPalettes: List<CPMPalette> get() = palettes

    val workspaces = ArrayList<CPMLayoutWorkspace>()

    val workspaceGroups = ArrayList<CPMWorkspaceGroup>()

    /** The guid of the workspace shown now. */
    var currentWorkspaceGuid: CWorkspaceGuid? = null
        private set

    fun addPalette(pa: CPMPalette) {
        // Compared with ==, so adding an equal palette again does nothing.
        if (palettes.none { it == pa }) palettes.add(pa)
    }

    fun findPalette(id: CPaletteId): CPMPalette? = palettes.firstOrNull { it.paletteId == id }

    fun addWorkspace(ws: CPMLayoutWorkspace) {
        // The manager is set even when the workspace is already listed.
        ws.paletteManager = this
        if (!workspaces.contains(ws)) workspaces.add(ws)
    }

    fun removeWorkspace(ws: CPMLayoutWorkspace) {
        // The current workspace cannot be removed; the call is ignored.
        if (getCurrentWorkspace() === ws) return
        workspaces.remove(ws)
        workspaceGroups.forEach { it.remove(ws) }
    }

    fun getWorkspaceByGuid(guid: CWorkspaceGuid?): CPMLayoutWorkspace? = workspaces.firstOrNull { it.guid == guid }

    fun getWorkspaceById(id: CWorkspaceId): CPMLayoutWorkspace? = workspaces.firstOrNull { it.id == id }

    fun getCurrentWorkspace(): CPMLayoutWorkspace? = getWorkspaceByGuid(currentWorkspaceGuid)

    /**
     * ワークスペースを切り替える: the floating windows of the current workspace close, then [ws]
     * is laid out in the dock area and its floating windows open.
     */
    fun changeWorkspace(ws: CPMLayoutWorkspace) {
        // Added first, so the lookup by guid in refresh finds it.
        addWorkspace(ws)
        // Compared by identity: changing to the workspace already shown keeps its windows and only
        // lays it out again.
        getCurrentWorkspace()?.let { old -> if (old !== ws) old.getPaletteFrames().forEach { it.disposeFrame() } }
        // The current workspace is found by guid. With two workspaces of the same guid, the first
        // one listed is used.
        currentWorkspaceGuid = ws.guid
        refresh()
    }

    /** Lays the current workspace out again (after its layout changed). */
    fun refresh() {
        val ws = getCurrentWorkspace() ?: return
        ws.rootContainer.workspace = ws
        ws.rootContainer.rebuild(this)
        dockArea?.let {
            it.removeAll()
            it.center = ws.rootContainer.panel
            it.revalidate()
            it.repaint()
        }
        for (frame in ws.getPaletteFrames()) {
            // A window left with no layout (all its palettes moved away) is dropped and closed.
            if (frame.rootContainer.compnent == null) {
                ws.removePaletteFrame(frame)
                frame.disposeFrame()
            } else {
                frame.showFrame(this, owner)
            }
        }
    }

    /** Whether [pa] is placed in the current workspace. */
    fun isPaletteVisible(pa: CPMPalette): Boolean = getCurrentWorkspace()?.getPaletteBoxFor(pa) != null

    /**
     * パレットの表示を切り替える. A palette shown again goes to the first box of the docked layout
     * (a new floating window when the workspace has no box).
     */
    fun setPaletteVisible(pa: CPMPalette, visible: Boolean) {
        val ws = getCurrentWorkspace() ?: return
        if (visible) {
            if (ws.getPaletteBoxFor(pa) != null) {
                // Already placed: only activated, with no new layout.
                ws.activate(pa)
                return
            }
            val box = ws.firstPaletteBox
            if (box == null) {
                // floatPalette lays out again itself.
                floatPalette(pa)
                return
            }
            // Inserted as the box's first tab.
            box.addTab(pa, 0)
        } else {
            removeFromLayout(ws, pa)
        }
        refresh()
    }

    /** パレットを別ウィンドウに出す. */
    fun floatPalette(pa: CPMPalette) {
        val ws = getCurrentWorkspace() ?: return
        // Removed first, so a palette is never in two places.
        removeFromLayout(ws, pa)
        val frame = CPMPaletteFrame()
        frame.rootContainer.compnent = CPMPaletteBox(listOf(pa))
        ws.addPaletteFrame(frame)
        refresh()
    }

    /** パレットをメインウィンドウに戻す (into the first docked box, or as the docked layout). */
    fun dockPalette(pa: CPMPalette) {
        val ws = getCurrentWorkspace() ?: return
        removeFromLayout(ws, pa)
        ws.rootContainer.addPalette(pa)
        refresh()
    }

    /** A floating window was closed by the user: its palettes go back to the main window. */
    fun closeFrame(frame: CPMPaletteFrame) {
        // The window's own workspace comes first, since the window may belong to one that isn't
        // shown.
        val ws = frame.workspace ?: getCurrentWorkspace() ?: return
        // Read before the window is disposed.
        val boxes = frame.rootContainer.compnent?.paletteBoxes().orEmpty()
        ws.removePaletteFrame(frame)
        frame.disposeFrame()
        // Ids with no registered palette are skipped.
        for (box in boxes) for (id in box.paletteIds) findPalette(id)?.let { ws.rootContainer.addPalette(it) }
        refresh()
    }

    private fun removeFromLayout(ws: CPMLayoutWorkspace, pa: CPMPalette) {
        ws.rootContainer.removePalette(pa)
        for (frame in ws.getPaletteFrames()) frame.rootContainer.removePalette(pa)
    }

    /** 保存されたワークスペースを読み込む (null when the file can't be read). */
    fun loadWorkspace(file: File): CPMLayoutWorkspace? {
        val ws = try {
            // A file that holds something other than a workspace gives null without an exception.
            XmlSerializer.load(file) as? CPMLayoutWorkspace
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        ws.rootContainer.workspace = ws
        addWorkspace(ws)
        return ws
    }

    companion object {
        /**
         * A fresh object, equal only to itself, so this key cannot clash with other client
         * property keys.
         */
        private val CLIENT_PROPERTY_KEY = Any()

        /** The key under which the reader of a saved layout holds the manager. */
        fun clientPropertyKey(): Any = CLIENT_PROPERTY_KEY
    }
}
