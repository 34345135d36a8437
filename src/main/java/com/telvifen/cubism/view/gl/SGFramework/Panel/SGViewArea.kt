/*
 * Represents one view inside a tab box: it holds its tab button and forwards rendering and input
 * to callbacks set from outside. Its viewport and transform matrices are read from the owning
 * tabbedBox, so those getters need internal_setup to have assigned a box first. Whether the area
 * is active is also decided by that box. A mouse release closes the view (close button or middle
 * click), opens the box's popup on a right-click over the tab buttons, or finishes a tab drag by
 * merging the active area into a target box or splitting it off.
 */
package com.telvifen.cubism.view.gl.SGFramework.Panel

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.SGFramework.SGViewWindowManager
import com.telvifen.cubism.view.gl.SGFramework.button.SGButtonTypes
import com.telvifen.cubism.view.gl.SGFramework.widget.SGTabButton
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CRect
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent

/**
 * Built only through create; the private constructor stores the manager and builds the tree access
 * and tab button.
 */
class SGViewArea
private constructor(viewMgr: SGViewWindowManager) : CanvasView(), ICTreeAccessible {
    @HideInInspector
    val tabBtn: SGTabButton

    // When true at mouse release, the release closes this view and the middle-click close is
    // skipped, so one release requests closeView at most once from this method.
    var isCloseBtnHover: Boolean = false

    var tabbedBox: SGViewTabBox? = null

    var flgTabButtonsMouseHover: Boolean = false

    @HideInInspector
    override var viewContext__testImpl: CEViewContext? = null

    // Null until setRenderFunc is called; render3d then draws nothing.
    private var renderFunc: ((frameCtx: RenderContext, paletteRect: CRect, clipRect: CRect) -> Unit)? = null

    private var inputEventFunc: ((event: CInputEvent) -> Unit)? = null

    private var viewWindowManager: SGViewWindowManager? = null

    override val treeAccess: ListTreeAccess

    // Throws NullPointerException while no tab box is assigned; the matrix getters below behave
    // the same.
    override val viewAreaViewport: CRect
        get() = tabbedBox!!.viewAreaViewport

    val componentToViewport: GMatrix23
        get() = tabbedBox!!.componentToViewport

    val viewportToComponent: GMatrix23
        get() = tabbedBox!!.viewportToComponent

    override val componentToNormalizedDevice: GMatrix23
        get() = tabbedBox!!.componentToNormalizedDevice

    val normalizedDeviceToComponent: GMatrix23
        get() = tabbedBox!!.normalizedDeviceToComponent

    // Reports no children, so this view is a leaf in the inspector tree.
    private class SGViewAreaTreeAccess(obj: ICTreeAccessible, sampleMsg: String) : ListTreeAccess(obj, sampleMsg) {
        override fun getChildren(selector: TreeSelector): List<*> {
            return emptyList<Any>()
        }
    }

    init {
        // Keeps the text of toString from its first '@' on and prefixes it with SGViewArea to form
        // the tree label.
        val s = toString().substring(toString().indexOf("@"))
        val sampleMsg = "SGViewArea$s"
        treeAccess = SGViewAreaTreeAccess(this, sampleMsg)

        viewWindowManager = viewMgr

        tabBtn = SGTabButton("", viewMgr, true, SGButtonTypes.TabButtonType.TABBUTTON.id())
    }

    // True only when the owning box's activeArea is this instance; false when no box is assigned.
    var isActive: Boolean
        get() = tabbedBox?.activeArea == this
        set(v) {
            tabbedBox?.internal_setActive(this)
        }

    override fun dispose() {
    }

    override fun setRenderFunc(func: (frameCtx: RenderContext, paletteRect: CRect, clipRect: CRect) -> Unit) {
        this.renderFunc = func
    }

    fun render3d(renderContext: RenderContext, rect: CRect, clipRect: CRect) {
        // Exceptions from the render callback are printed and swallowed, so they do not reach the
        // caller of render3d.
        try {
            renderFunc?.invoke(renderContext, rect, clipRect)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun internal_setup(box: SGViewTabBox) {
        // The previous box is asked to drop this area before the reference is replaced; on first
        // setup there is no box and nothing is removed.
        this.tabbedBox?.internal_removeContent(this)
        this.tabbedBox = box
    }

    fun show() {
    }

    override fun setOnInputEvent(f: (event: CInputEvent) -> Unit) {
        this.inputEventFunc = f
    }

    override fun internal_inputEvent(event: CInputEvent) {
        // Without a callback from setOnInputEvent, the event is dropped.
        inputEventFunc?.invoke(event)
    }

    // Returns early without a manager, pack or main panel; otherwise it always ends by clearing
    // the drag dummy and repainting.
    fun mouseReleased(event: CInputEvent, vector: GVector2) {
        val vmgr = this.viewWindowManager ?: return
        val pack = vmgr.completePack ?: return
        val mainPanel = vmgr.mainViewPanel ?: return

        if (isCloseBtnHover) {
            // The pack's current view context is set to this view first, so closeView acts on this
            // view.
            pack.currentViewContext = viewContext__testImpl
            pack.actionPerformed(ActionIds.ViewActions.closeView())
        }

        // Right-click on the tab buttons opens the tab box popup menu (elsewhere the view's own
        // context menu shows)
        val rButton = (event as? WidgetMouseEvent)?.isRightButton() == true
        if (rButton) {
            val tabbedBoxL = tabbedBox
            if (tabbedBoxL != null && tabbedBoxL.tabButtonsPanel.bounds01onComp.contains(vector)) {
                tabbedBoxL.showPopupMenu(mainPanel, vector)
            }
        }

        // A middle click closes the view unless the close-button branch above already did.
        if (!isCloseBtnHover && (event as? WidgetMouseEvent)?.isCenterButton() == true) {
            pack.currentViewContext = viewContext__testImpl
            pack.actionPerformed(ActionIds.ViewActions.closeView())
        }

        // A target tab box alone is not enough: the event must be a drag gesture and the selected
        // object a tab buttons panel whose box has an active area.
        if (vmgr.targetViewTabBox != null) {
            val gesture = (event as? DragGesture)?.isGesture() == true
            if (gesture) {
                val panel = vmgr.selectedObject as? SGTabButtonsPanel
                if (panel != null) {
                    val viewTabBox = panel.viewTabBox
                    val viewArea = viewTabBox?.activeArea
                    if (viewArea != null) {
                        // No direction means merge: from a box with 3 areas the area is added to
                        // the target box, while a box's only area goes through moveToTabBox.
                        if (vmgr.targetViewTabBoxDirection == null) {
                            if (viewArea.tabbedBox!!.contentAreas.size > 1) {
                                vmgr.targetViewTabBox!!.addContent(viewArea)
                            } else {
                                // Reaching here with a size other than 1 means the area's box
                                // lists no areas, which is thrown as an illegal state.
                                if (viewArea.tabbedBox!!.contentAreas.size != 1) {
                                    throw IllegalStateException(
                                        Messages.identity("illegal state : tabbox\u306E\u72B6\u614B\u304C\u4E0D\u6B63\u3067\u3059")
                                    )
                                }
                                SGLayoutHelper.LayoutOps.moveToTabBox(
                                    vmgr,
                                    viewArea,
                                    vmgr.targetViewTabBox!!
                                )
                            }
                        } else if (!ViewStateGate.isBlocked(ViewStateGate.splitState())) {
                            if (viewArea.tabbedBox!!.contentAreas.size > 1) {
                                SGLayoutHelper.LayoutOps.splitTabBox(
                                    vmgr,
                                    viewArea,
                                    vmgr.targetViewTabBox!!,
                                    vmgr.targetViewTabBoxDirection!!
                                )
                            } else {
                                // A box holding only this area is removed before the split and the
                                // layout cleaned afterwards; with 2 or more areas the source box
                                // stays.
                                SGLayoutHelper.LayoutOps.removeTabBox(vmgr, viewArea.tabbedBox!!)
                                SGLayoutHelper.LayoutOps.splitTabBox(
                                    vmgr,
                                    viewArea,
                                    vmgr.targetViewTabBox!!,
                                    vmgr.targetViewTabBoxDirection!!
                                )
                                SGLayoutHelper.LayoutOps.cleanupLayout(vmgr)
                            }
                        }
                    }
                }
            }
        }
        // Runs for every release that passed the early returns, clearing the drag preview
        // position.
        vmgr.posDragDummyPalette = null
        pack.repaintCanvas()
    }

    companion object {
        /**
         * The only way to construct an area, since the constructor is private.
         */
        fun create(manager: SGViewWindowManager): SGViewArea = SGViewArea(manager)
    }


}
