package com.telvifen.cubism.view.palette.inspector

import app.text.Messages
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.debug.ClassFileLocator
import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.UIManager

/**
 * インスペクタパレット: shows the properties of the inspector selection
 * ([com.telvifen.cubism.pack.CECompletePack.selectionForInspector]), one object inspector per
 * class of the shown items, editing all items of that class at once.
 */
class CEPaletteCtrl_Inspector(val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    private val viewCtrl = ViewCtrlInspector()

    fun viewCtrl(): ViewCtrlInspector = viewCtrl

    override val paletteId: CPaletteId = PALETTE_ID
    override val name: String = Messages.identity("Inspector")
    override val tooltip: String? = null
    override val isAvailable: Boolean get() = true
    /**
     * cxRoot must be a CWidget, or this cast throws.
     */
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget

    /** The frame this palette belongs to (the selection manager reads the complete pack from it). */
    fun getPaletteHost(): CEMainFrameCtrl = mainFrameCtrl

    private var rawSelectionMode = false

    /** 生の選択オブジェクトをそのまま表示するか (a developer option of the context menu). */
    fun isRawSelectionMode(): Boolean = rawSelectionMode

    fun setRawSelectionMode(v: Boolean) {
        rawSelectionMode = v
        // The selection manager is refreshed first, then the view is rebuilt from its
        // displayItems.
        mainFrameCtrl.completePack.selectionForInspector.refreshInspector()
        viewCtrl.refresh()
    }

    private val lockIcon = LockIcon()

    /** The mark shown while the inspected objects are locked. */
    fun getLockIcon(): LockIcon = lockIcon

    /** A label showing a padlock while [setLocked] is on; hidden otherwise. */
    class LockIcon : CLabel() {
        var isLocked: Boolean = false
            private set

        init {
            icon = CIcon(PadlockIcon())
            isVisible = false
        }

        fun setLocked(locked: Boolean) {
            isLocked = locked
            isVisible = locked
        }
    }

    private class PadlockIcon : Icon {
        override fun getIconWidth(): Int = 14
        override fun getIconHeight(): Int = 14
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Drawing goes to a copy, so the hint, colour and stroke don't stay on the caller's
            // Graphics.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Gray is used when the look and feel has no label colour.
            g2.color = UIManager.getColor("Label.foreground") ?: java.awt.Color.GRAY
            g2.stroke = BasicStroke(1.5f)
            // In the 14x14 icon, the shackle is the upper half of an arc 6 wide and 8 high, with
            // legs down to y+7. The body fills x+2..x+12, y+6..y+13.
            g2.drawArc(x + 4, y + 1, 6, 8, 0, 180)
            g2.drawLine(x + 4, y + 5, x + 4, y + 7)
            g2.drawLine(x + 10, y + 5, x + 10, y + 7)
            g2.fillRoundRect(x + 2, y + 6, 10, 7, 2, 2)
            g2.dispose()
        }
    }

    /**
     * 表示コントローラー: the inspectors of the shown items in a scroll pane, under a bar with the
     * lock mark.
     */
    inner class ViewCtrlInspector : CXLoadable("CEPaletteCtrl_Inspector.cx") {

        @CX
        lateinit var mainContainer: CSimplePane

        private val blocker = CBlocker()
        private val inspectorPanel = InspectorPanel(2)

        /** The object inspectors made so far, by the class they inspect (reused between updates). */
        private val inspectorCache = HashMap<Class<*>, CInspector_Object<Any>>()

        override fun loadCX(): CWidget {
            val root = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }

            val topBar = CHBox().also {
                it.padding = CInsets(2, 4, 2, 4)
                it.add(CLabel(""))
                it.add(lockIcon)
                // The empty label grows, pushing the lock mark to the right end.
                it.setHgrow(it.getChildren()[0], FillPolicy.ALWAYS)
            }
            val scroll = CScrollPane(inspectorPanel.widget)
            val box = CVBox().also {
                it.add(topBar)
                it.add(scroll)
                it.setVgrow(scroll, FillPolicy.ALWAYS)
            }
            mainContainer.setCenter(blocker.createBlockableWrapperPane(box) as CWidget)

            val rawItem = CCheckMenuItem(Messages.identity("Raw selection")) { setRawSelectionMode(!rawSelectionMode) }
            val menu = ContextMenu().also { it.addItem(rawItem) }
            box.setOnMouseClicked { e ->
                if (e.isRightButton && DebugUtil.developerMode) {
                    rawItem.isSelected = rawSelectionMode
                    menu.showAtEvent(e)
                }
            }
            return root
        }

        /** Rebuilds the inspectors after [delay] ms; updates asked for within that time run once. */
        @CX
        fun update(delay: Int = 60) {
            // Calls under the same key within the delay run refresh once.
            UiThreads.invokeLaterOnce(delay.toLong(), "CEPaletteCtrl_Inspector.update", true) { refresh() }
        }

        /**
         * Shows the current display items of the selection manager: the items are grouped by class,
         * each group in one object inspector bound to the current edit mode (so that an edit is one
         * undoable step).
         */
        @CX
        fun refresh() {
            val pack = mainFrameCtrl.completePack
            val items = pack.selectionForInspector.displayItems
            val editMode = pack.currentEditMode
            inspectorPanel.begin()
            // Grouping is by exact runtime class, so a subclass gets its own inspector; groups
            // keep the order of first appearance.
            for ((type, values) in items.groupBy { it.javaClass }) {
                // An inspector's update callback is set only when it is created, not on each
                // refresh.
                val inspector = inspectorCache.getOrPut(type) {
                    CInspector_Object<Any>(type, null, false, false, false).also { insp ->
                        insp.setOnUpdated {
                            pack.repaintCanvas()
                            update()
                        }
                    }
                }
                // The edit mode is set on every refresh, since the current mode may have changed
                // since the inspector was made.
                inspector.setEditMode(editMode)
                inspector.setValueList(values)
                inspectorPanel.addInspector(inspector)
            }
            inspectorPanel.end()
            inspectorPanel.widget.revalidate()
        }

        /** Drops the inspectors made so far; the next refresh makes them anew. */
        fun clearCache() {
            // With the cache empty, the refresh makes every inspector anew.
            inspectorCache.clear()
            refresh()
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openInIde(this@CEPaletteCtrl_Inspector)
        }
    }

    companion object {
        val PALETTE_ID = CPaletteId("Inspector")
    }
}
