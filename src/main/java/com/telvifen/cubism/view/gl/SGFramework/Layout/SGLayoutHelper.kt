package com.telvifen.cubism.view.gl.SGFramework.Layout

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox
import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.type.Guid

/**
 * ビューウインドウのレイアウト操作: the operations on the tab boxes of a window manager
 * ([LayoutOps]) and the commands of the menus ([Commands]).
 */
object SGLayoutHelper {

    /** 分割レイアウト: how many tab boxes, and how they are arranged. */
    enum class SGSplitLayoutSplitMode {
        SINGLE, LEFT_RIGHT, TOP_BOTTOM, QUAD
    }

    /** The side of a tab box where a new one is put. */
    enum class Direction {
        LEFT, RIGHT, TOP, BOTTOM;

        /**
         * LEFT and RIGHT place the new part in a horizontal split, TOP and BOTTOM in a vertical
         * one.
         */
        val isHorizontal: Boolean
            get() = this == LEFT || this == RIGHT

        /**
         * LEFT and TOP put the new part before the target, the others after it.
         */
        val isBefore: Boolean
            get() = this == LEFT || this == TOP
    }

    object LayoutOps {
        val instance get() = this

        fun updateLayout(manager: SGViewWindowManager) = manager.updateLayout()

        /** Selects the tab of the view whose guid is [guid] (in the tab boxes of [root]). */
        fun select(root: SGLayoutPanel, guid: Guid): SGViewArea? {
            // The comparison is by string: the context's guid against guid.toString().
            val area = root.tabBoxes().flatMap { it.contentAreas }
                .firstOrNull { it.viewContext__testImpl?.getViewContextGuid() == guid.toString() } ?: return null
            // An area without a box is returned but not selected.
            area.tabbedBox?.internal_setActive(area)
            return area
        }

        /** Moves [area] into [box]; a box left empty goes. */
        fun moveToTabBox(manager: SGViewWindowManager, area: SGViewArea, box: SGViewTabBox) {
            // Already there: no change and no cleanup.
            if (area.tabbedBox === box) return
            box.addContent(area)
            // The area's old box may now be empty. Cleanup drops it.
            cleanupLayout(manager)
        }

        /** Puts [area] in a new box on the [direction] side of [target]. */
        fun splitTabBox(manager: SGViewWindowManager, area: SGViewArea, target: SGViewTabBox, direction: Direction) {
            // When the target is not in the layout, the area stays where it was.
            val panel = manager.layoutRoot.find(target) ?: return
            val box = SGViewTabBox(manager)
            box.addContent(area)
            insertBeside(manager, panel, SGLayoutPanel(box), direction, 1f)
            cleanupLayout(manager)
        }

        /** Puts [part] on the [direction] side of [panel], with the share [weight]. */
        fun insertBeside(manager: SGViewWindowManager, panel: SGLayoutPanel, part: SGLayoutPanel, direction: Direction, weight: Float) {
            val parent = panel.parent
            // A parent of the same orientation takes the part as a sibling instead of nesting a
            // new split. Its share is weight times the target's. For example, parent weights [1,
            // 2] with the target at 1 and weight 1 gives the new part 2.
            if (parent != null && parent.horizontal == direction.isHorizontal) {
                val i = parent.children.indexOf(panel)
                parent.add(part, if (direction.isBefore) i else i + 1, weight * parent.weights[i])
                return
            }
            val split = SGLayoutPanel(direction.isHorizontal, emptyList())
            // Must come before split.add(panel). add detaches panel from its parent first, so
            // replace would no longer find it in place.
            replace(manager, panel, split)
            if (direction.isBefore) {
                split.add(part, -1, weight)
                // The panel gets the default share 1 next to the part's weight.
                split.add(panel)
            } else {
                split.add(panel)
                split.add(part, -1, weight)
            }
        }

        /** Takes the part of [box] out of the layout. */
        fun removeTabBox(manager: SGViewWindowManager, box: SGViewTabBox) {
            val panel = manager.layoutRoot.find(box) ?: return
            val parent = panel.parent
            if (parent == null) {
                // Removing the root leaves one empty box, never no layout.
                manager.layoutRoot = SGLayoutPanel(SGViewTabBox(manager))
            } else {
                // The parent may be left with one child or none. cleanupLayout tidies that, but
                // this method does not call it.
                parent.remove(panel)
            }
        }

        /** Empty boxes go (one box always stays), and splits of a single part are undone. */
        fun cleanupLayout(manager: SGViewWindowManager) {
            // A layout pruned to nothing becomes one fresh empty box.
            manager.layoutRoot = prune(manager.layoutRoot) ?: SGLayoutPanel(SGViewTabBox(manager))
            manager.updateLayout()
        }

        private fun prune(panel: SGLayoutPanel): SGLayoutPanel? {
            val box = panel.tabBox
            if (box != null) return if (box.contentAreas.isEmpty()) null else panel
            // A copy is walked because children change in the loop.
            for (child in panel.children.toList()) {
                val kept = prune(child)
                if (kept === child) continue
                val i = panel.children.indexOf(child)
                val w = panel.weights[i]
                panel.remove(child)
                // A replacement takes the child's index and share, so a split collapsed to one
                // part keeps its slot. For example, H[A, V[emptyB, C]] becomes H[A, C], with C
                // taking V's weight.
                if (kept != null) panel.add(kept, i, w)
            }
            return when (panel.children.size) {
                0 -> null
                // The single child is detached so the caller can put it in this split's place.
                1 -> panel.children[0].also { panel.remove(it) }
                else -> panel
            }
        }

        private fun replace(manager: SGViewWindowManager, old: SGLayoutPanel, new: SGLayoutPanel) {
            val parent = old.parent
            if (parent == null) {
                manager.layoutRoot = new
                return
            }
            val i = parent.children.indexOf(old)
            val w = parent.weights[i]
            parent.remove(old)
            parent.add(new, i, w)
        }

        /** Lays [boxes] out anew as [root] and puts [areas] into them in turn, keeping the selected views. */
        internal fun rebuild(manager: SGViewWindowManager, root: SGLayoutPanel, boxes: List<SGViewTabBox>, areas: List<SGViewArea>) {
            // Active areas are read before the areas move, so each can be made active again in its
            // new box.
            val selected = manager.tabBoxes().mapNotNull { it.activeArea }
            // Round robin: 5 areas over 2 boxes gives areas 0, 2, 4 and 1, 3. boxes must not be
            // empty when areas are not.
            for ((i, area) in areas.withIndex()) boxes[i % boxes.size].addContent(area)
            selected.forEach { it.tabbedBox?.internal_setActive(it) }
            (manager.completePack.currentViewContext?.viewArea as? SGViewArea)?.let { it.tabbedBox?.internal_setActive(it) }
            manager.layoutRoot = root
            // Boxes left empty are pruned. For example, QUAD with 2 views drops the bottom row,
            // and the root collapses to the top row.
            cleanupLayout(manager)
        }
    }

    object Commands {
        /** タブを閉じる: the view goes from its document; the next view becomes current. */
        fun closeTab(manager: SGViewWindowManager, viewContext: CEViewContext) {
            // Matched by identity.
            val area = manager.getViewAreas().firstOrNull { it.viewContext__testImpl === viewContext } ?: return
            val box = area.tabbedBox
            // The area leaves its box before the new current view is picked from that box's active
            // area.
            box?.internal_removeContent(area)
            area.tabbedBox = null
            (viewContext.doc as? CModelingDocument)?.viewContexts?.remove(viewContext)
            val pack = manager.completePack
            if (pack.currentViewContext === viewContext) {
                // May end up null.
                pack.currentViewContext = (box?.activeArea ?: manager.getViewAreas().firstOrNull())?.viewContext__testImpl
            }
            // Disposed only after the current view has moved off it.
            area.dispose()
            LayoutOps.cleanupLayout(manager)
            pack.repaintCanvas()
        }

        /** Every view in one tab box. */
        fun resetLayout(manager: SGViewWindowManager) {
            val box = SGViewTabBox(manager)
            LayoutOps.rebuild(manager, SGLayoutPanel(box), listOf(box), manager.getViewAreas())
        }

        /** The views spread over the tab boxes of [mode]. */
        fun applySplitMode(manager: SGViewWindowManager, mode: SGSplitLayoutSplitMode) {
            val count = when (mode) {
                SGSplitLayoutSplitMode.SINGLE -> 1
                SGSplitLayoutSplitMode.LEFT_RIGHT, SGSplitLayoutSplitMode.TOP_BOTTOM -> 2
                SGSplitLayoutSplitMode.QUAD -> 4
            }
            val boxes = List(count) { SGViewTabBox(manager) }
            val parts = boxes.map { SGLayoutPanel(it) }
            val root = when (mode) {
                SGSplitLayoutSplitMode.SINGLE -> parts[0]
                SGSplitLayoutSplitMode.LEFT_RIGHT -> SGLayoutPanel(true, parts)
                SGSplitLayoutSplitMode.TOP_BOTTOM -> SGLayoutPanel(false, parts)
                // Boxes fill top-left, top-right, bottom-left, bottom-right, which is the order
                // areas are dealt into them.
                SGSplitLayoutSplitMode.QUAD -> SGLayoutPanel(false, listOf(SGLayoutPanel(true, parts.subList(0, 2)), SGLayoutPanel(true, parts.subList(2, 4))))
            }
            LayoutOps.rebuild(manager, root, boxes, manager.getViewAreas())
        }

        /** 並べて表示: every view in a tab box of its own, in rows. */
        fun tile(manager: SGViewWindowManager) {
            val areas = manager.getViewAreas()
            // With no views the layout is unchanged. This also avoids chunked(0).
            if (areas.isEmpty()) return
            // ceil(sqrt(n)) columns. For example, 5 views give 3 columns, in rows of 3 and 2, and
            // 7 give rows of 3, 3 and 1. A one-box row collapses in cleanup.
            val columns = Math.ceil(Math.sqrt(areas.size.toDouble())).toInt()
            val boxes = List(areas.size) { SGViewTabBox(manager) }
            val rows = boxes.chunked(columns).map { row -> SGLayoutPanel(true, row.map { SGLayoutPanel(it) }) }
            LayoutOps.rebuild(manager, SGLayoutPanel(false, rows), boxes, areas)
        }

        /** A new modeling view of the current document, as a tab of the current tab box. */
        fun addTab(manager: SGViewWindowManager) {
            val pack = manager.completePack
            // Without a current view, the first tab box is used.
            val box = (pack.currentViewContext?.viewArea as? SGViewArea)?.tabbedBox ?: manager.tabBoxes().first()
            ModelingActions.addModelingViewToLayout(CEAppCtrl.getInstance(), manager.layoutRoot.find(box), true, true, false)
            // Whatever area is active in the box afterwards becomes the current view.
            box.activeArea?.viewContext__testImpl?.let { pack.currentViewContext = it }
            manager.updateLayout()
        }

        fun moveTabInto(manager: SGViewWindowManager, area: SGViewArea, box: SGViewTabBox) = LayoutOps.moveToTabBox(manager, area, box)
    }
}
