package com.telvifen.cubism.view.palette.scene.parameterBookmark

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.AppSetting.AnimationSetting.ParameterBookmarkSetting.BookmarkLabelControlType
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import java.awt.GridBagConstraints

/**
 * ビューのブックマークラベル: the labels of the bookmarks of the tracks of the scene of [viewContext],
 * drawn on its canvas (as children of this entity), picked by the mouse and listed in the context
 * menu.
 */
class CustomParameterBookmarkLabelController(private val viewContext: CEViewContext) : GEntity("Parameter Bookmark Labels") {

    init {
        // Registers itself among the canvas objects of the view when made, so that its children
        // are drawn.
        viewContext.sceneGraph.objectsOnCanvas.children.add(this)
        refresh()
    }

    private val labels: List<CustomParameterBookmarkLabel>
        get() = children.flatMap {
            when (it) {
                is CustomParameterBookmarkLabel -> listOf(it)
                is CustomParameterBookmarkGroupLabel -> it.labels
                else -> emptyList()
            }
        }

    /** Builds the labels again from the bookmarks of the scene, placed as the setting says. */
    fun refresh() {
        // Cleared first, so a view of a document that is not a scene is left with no labels.
        children.removeAll()
        val scene = (viewContext.doc as? CSceneDocument)?.sceneSource ?: return
        // The hide setting disables the whole entity, and anyHit then returns null.
        enabled = !AppSetting.animation.parameterBookmarkSetting.hideParameterBookmarkLabel
        val holders = scene.allTracks.filterIsInstance<IParameterBookmarkHolder>()
        @Suppress("DEPRECATION")
        val labelsOfTracks = holders.map { holder -> holder.bookMarkLabelSet.labels.map { CustomParameterBookmarkLabel(it, holder) } }
        when (AppSetting.animation.parameterBookmarkSetting.bookmarkLabelControlType) {
            BookmarkLabelControlType.LEFT_ALIGN, BookmarkLabelControlType.RIGHT_ALIGN -> {
                val right = AppSetting.animation.parameterBookmarkSetting.bookmarkLabelControlType == BookmarkLabelControlType.RIGHT_ALIGN
                // Tracks without labels get no column.
                val columns = labelsOfTracks.filter { it.isNotEmpty() }.map { CustomParameterBookmarkGroupLabel(it) }
                    .sortedWith(GroupLabelXComparator(!right))
                val canvasWidth = scene.canvas.pixelSize.width.toFloat()
                // Right-aligned columns go leftwards from the right edge, each moved left by its
                // own width before layout; left-aligned ones go rightwards from 0. Columns 40 and
                // 30 wide on an 800 canvas go at 760 and 730.
                var x = if (right) canvasWidth else 0f
                for (column in columns) {
                    if (right) x -= column.columnWidth
                    column.layout(x, 0f)
                    if (!right) x += column.columnWidth
                    children.add(column)
                }
            }
            else -> labelsOfTracks.flatten().forEach { children.add(it) }
        }
    }

    /** The label under the mouse of [context] (the one drawn last when several overlap), or null. */
    fun anyHit(context: ActionContext): ICustomParameterBookmarkLabel? {
        if (!enabled) return null
        // The last child is the one drawn on top.
        return labels.lastOrNull { it.isHit(context) }
    }

    /** Adds to [menu] the items of the label under the mouse of [lookup]: removing it. */
    fun addParameterBookmarkLabelPopupMenu(lookup: ActionContext, menu: ContextMenu, gbc: GridBagConstraints?) {
        val label = labels.lastOrNull { it.isHit(lookup) } ?: return
        // The item's text is the translated message with the label's title filled in.
        menu.addConstrained(CMenuItem(Messages.translate("CUB3-3270").format(label.keyObject.title)) {
            val scene = label.holder.trackSource.sceneSource
            scene.handler.removeLabel(label.keyObject)
            // The labels are built again, since the removed label is still a child until then.
            refresh()
            viewContext.repaintCanvas()
        }, gbc)
    }

    /** Adds to [menu] the item that hides or shows all the labels. */
    fun addHideLabelPopupMenu(lookup: ActionContext, menu: ContextMenu, gbc: GridBagConstraints?) {
        val setting = AppSetting.animation.parameterBookmarkSetting
        // The same words as the item of the main menu that does it.
        val text = viewContext.completePack.mainFrameCtrl.viewCtrl.getHideBookmarkLabelMenuItem().text
        menu.addConstrained(CMenuItem(text) {
            setting.hideParameterBookmarkLabel = !setting.hideParameterBookmarkLabel
            refresh()
            viewContext.completePack.mainFrameCtrl.viewCtrl.updateHideParameterBookmarkLabel()
            viewContext.repaintCanvas()
        }, gbc)
    }
}
