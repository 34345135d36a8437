package com.telvifen.cubism.view.palette.scene.parameterBookmark

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyAdapter
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkAdapter
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ui.BookmarkPanelWindow
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ui.ParameterBookmarkEditWindow
import com.telvifen.type.CPoint
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import java.awt.GridBagConstraints
import java.awt.MouseInfo

/**
 * ブックマークウインドウの管理: the bookmark windows ([BookmarkPanelWindow]) open for the scene of
 * [document], and the making of a bookmark label from what is under the mouse in a view of the
 * scene (its context menu).
 */
class ParameterBookmarkWindowManager(private val document: CSceneDocument) {

    private val windows = ArrayList<BookmarkPanelWindow>()

    /** The windows still shown (those closed meanwhile are let go). */
    private val openWindows: List<BookmarkPanelWindow>
        get() = windows.apply { removeAll { !it.isVisible } }

    /** The titles of the open windows. */
    val titles: List<String>
        get() = openWindows.map { it.title }

    /** Whether a bookmark can be made from what is under the mouse of [lookup]. */
    fun isHit(lookup: ActionContext): Boolean = CustomListKeyAdapter.fromAction(lookup) != null

    /**
     * Adds to [menu] the item that makes a bookmark label of what is under the mouse of [lookup]:
     * its title and parameters are chosen in a [ParameterBookmarkEditWindow], then the label is
     * added to its track, the labels of the views are built again and the bookmark's window opens.
     */
    fun addPopupMenu(lookup: ActionContext, menu: ContextMenu, gbc: GridBagConstraints?) {
        val adapter = CustomListKeyAdapter.fromAction(lookup) ?: return
        menu.addConstrained(CMenuItem(Messages.translate("CUB3-3273")) {
            val keyObject = adapter.keyObject
            // The title is made unique within the scene before the edit window shows it.
            keyObject.title = CustomListKeyAdapter.uniqueTitle(document.sceneSource, keyObject.title)
            val owner = lookup.completePack.mainFrameCtrl.mainFrame.jFrame
            // Nothing is added when the edit window reports no change.
            if (!ParameterBookmarkEditWindow(owner, keyObject, adapter.holder).changed) return@CMenuItem
            document.sceneSource.handler.addKeyObject(keyObject)
            // Scene views and form animation views rebuild their labels; other views have no label
            // controller.
            for (view in document.completePack.allViewContext) {
                (view as? CEViewContext_SceneView)?.parameterBookmarkLabelController?.refresh()
                (view as? CEViewContext_FormAnimationView)?.parameterBookmarkLabelController?.refresh()
            }
            document.completePack.repaintCanvas()
            // The window opens only after the label has been added and drawn.
            show(adapter)
        }, gbc)
    }

    /** Opens the window of the bookmark [adapter] at the mouse. */
    fun show(adapter: ParameterBookmarkAdapter) {
        val mouse = MouseInfo.getPointerInfo()?.location
        val window = BookmarkPanelWindow(adapter)
        // Opens at (0, 0) when pointer info is unavailable.
        window.location = CPoint(mouse?.x ?: 0, mouse?.y ?: 0)
        window.isVisible = true
        // Kept so that refresh and apply reach the window until it is hidden.
        windows.add(window)
    }

    /** Builds the rows of the open windows again. */
    fun refresh() = openWindows.forEach { it.refreshBookmarks() }

    /** Gives the open windows the opacity of the setting. */
    fun apply() = openWindows.forEach { it.applyOpacity() }
}
