/*
 * Hosts a debug window whose content pane is a CTabbedPane with three tabs: the widget viewer, the
 * property viewer and the shared object viewer. The companion keeps one lazily created frame.
 * show() builds it on the first call, stores it, passes its jFrame to PropertyStore and requests
 * focus, then makes it visible on every call.
 */
package com.telvifen.util.debug

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.window.CFrame
import com.telvifen.util.GuiUtils
import com.telvifen.util.debug.objectviewer.ObjectViewer
import jp.lanlanex.util.PropertyStore
import java.awt.Component
import javax.swing.JInternalFrame

class DebugFrame
private constructor() : CFrame() {
    internal var desktop = CTabbedPane()
    internal var propertyViewer: PropertyViewer = PropertyViewer()
    internal var compoentViewerNew: CWidgetViewer = CWidgetViewer()
    internal var objectViewer = ObjectViewer.getInstance()

    init {
        this.guiInit()
    }

    private fun guiInit() {
        this.title = "CDebug Frame"
        this.desktop.name = "debug desktop"
        // Publishes this frame's viewer as the shared PropertyViewer instance before its panel is
        // added as a tab.
        PropertyViewer.setInstance(this.propertyViewer)
        desktop.addTab(this.compoentViewerNew.widget as CWidget, "Widget")
        desktop.addTab(this.propertyViewer.panel as CWidget, "Property")
        desktop.addTab(objectViewer.panel as CWidget, "Object")
        this.contentPane = desktop as CWidget
    }

    fun setup(f: JInternalFrame) {
        f.isResizable = true
        f.isClosable = true
        f.isIconifiable = true
        f.isMaximizable = true
    }

    companion object Launcher {
        private var instance: DebugFrame? = null
        @JvmStatic
        fun main(args: Array<String>) {
        }

        fun show() {
            try {
                if (getInstance() == null) {
                    val f = createFrame(null)

                    // The instance is stored before the PropertyStore and focus calls, so if
                    // either fails, later show() calls reuse this frame instead of building
                    // another.
                    setInstance(f)

                    PropertyStore.store("com.telvifen.util.debug.CDebugFrame", "CDebugDialog_bounds2", f.jFrame)

                    GuiUtils.requestWindowFocus(f.jFrame)
                }

                getInstance()!!.isVisible = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }

        /**
         * The component argument is not used; each call returns a new frame.
         */
        fun createFrame(e: Component?): DebugFrame {
            return DebugFrame()
        }

        fun getInstance(): DebugFrame? {
            return instance
        }

        fun setInstance(instance: DebugFrame?) {
            this.instance = instance
        }
    }
}
