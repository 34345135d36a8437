package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkAdapter
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.type.CArrayList
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.window.CWindow
import java.awt.GraphicsDevice

/**
 * パラメータブックマークのウインドウ: a popup, closed by a click outside it unless it is pinned,
 * that shows the parameters of a bookmark ([adapter]) under their parameter groups, each as a row
 * that sets the parameter's value at the current frame.
 */
class BookmarkPanelWindow(
    private val bookmark: ParameterBookmarkAdapter,
    parent: CWindow? = null
) : OutsideClickPopupDialog(parent) {

    private val rowBox = CVBox()

    private val groupRows = CArrayList<ParameterBookmarkGroupRowPanel>()

    /** Whether a row is being edited; the pin is restored from [pinnedBeforeEdit] when it ends. */
    private var isEditing = false
    private var pinnedBeforeEdit = false

    init {
        title = bookmark.name
        contentPane = CScrollPane(rowBox)
        // The window opens pinned or not by the setting.
        isPinned = AppSetting.animation.parameterBookmarkSetting.defaultLockPin
        applyOpacity()
        // The position is handed to the bookmark on close; the default adapter keeps nothing.
        setOnWindowClosed { bookmark.setWindowPos(location) }
        refreshBookmarks()
    }

    /** Gives the window the opacity of the setting, where the screen can show windows see-through. */
    fun applyOpacity() {
        val device = jDialog.graphicsConfiguration.device
        // Opacity is set only where the screen supports translucent windows, since Swing refuses
        // it elsewhere. A setting of 80 gives 0.8.
        if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            jDialog.opacity = AppSetting.animation.parameterBookmarkSetting.windowOpacity / 100f
        }
    }

    /** The bookmark shown. */
    fun adapter(): ParameterBookmarkAdapter = bookmark

    /** Builds the rows again from the bookmark's parameters, grouped by their parameter groups. */
    fun refreshBookmarks() {
        rowBox.removeAll()
        groupRows.clear()
        val holder: IParameterBookmarkHolder = bookmark.holder
        val effect = holder.keyParam
        // Without a parameter effect the window stays empty but is still updated and packed.
        if (effect != null) {
            val model = holder.modelSource
            // Groups keep the order of their first parameter in the bookmark.
            val rowsOfGroup = LinkedHashMap<CParameterGroup, ParameterBookmarkGroupRowPanel>()
            for (id in bookmark.collectParamIds()) {
                // Parameters the model lacks, that have no float attribute in the effect, or that
                // have no group are skipped.
                val parameter = model.parameterSourceSet[id] ?: continue
                val attr = effect.getAttrList().firstOrNull { it.guid == parameter.guid } as? CMvAttrF ?: continue
                val group = model.parameterGroupSet[parameter.parentGroupGuid] ?: continue
                val groupRow = rowsOfGroup.getOrPut(group) {
                    ParameterBookmarkGroupRowPanel(this, group).also {
                        groupRows.add(it)
                        rowBox.add(it)
                    }
                }
                groupRow.addChildRow(ParameterBookmarkRowPanel(this, attr))
            }
        }
        // Values are shown for the current frame before packing, so the size fits the filled rows.
        update(TimelineState.currentFrame)
        pack()
    }

    /** Updates the rows for the frame [viewTime]. */
    fun update(viewTime: Int) {
        for (row in groupRows) row.update(viewTime)
    }

    /**
     * A row started ([editing] true) or ended the editing of a value: while it lasts the window is
     * pinned, so that the drag cannot close it.
     */
    fun onFlagChanged(editing: Boolean) {
        // A repeated flag is ignored, so pinnedBeforeEdit is not overwritten with the pin set for
        // the edit.
        if (editing == isEditing) return
        isEditing = editing
        if (editing) {
            pinnedBeforeEdit = isPinned
            isPinned = true
        } else {
            isPinned = pinnedBeforeEdit
            isArmed = true
        }
    }
}
