package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import javax.swing.JPanel
import javax.swing.JRootPane

/**
 * ルートPane: a content pane with a layered pane above it, for overlays such as a dialog title.
 */
open class CRootPane : CContainer() {

    val jRootPane: JRootPane = JRootPane()

    init {
        jComponent = jRootPane
    }

    /** 中身 (null: the empty panel the root pane starts with) */
    var contentPane: CWidget?
        get() = WidgetLookup.findWidget(jRootPane.contentPane)
        set(v) {
            // JRootPane refuses a null content pane, so null puts in a new empty JPanel.
            jRootPane.contentPane = v?.jComponent ?: JPanel()
            jRootPane.revalidate()
        }

    @JvmName("setContentPaneWidget")
    fun setContentPane(v: CWidget?) {
        contentPane = v
    }

    /** 重ね表示用の層 */
    val layeredPane: CLayeredPane by lazy { CLayeredPane(jRootPane.layeredPane) }

    @JvmName("layeredPaneValue")
    fun getLayeredPane(): CLayeredPane = layeredPane

    override var children: List<CWidget>
        get() = listOfNotNull(contentPane)
        set(v) {
            // Only the first widget is kept; any further ones are dropped.
            contentPane = v.firstOrNull()
        }

    /** Adding sets the content. */
    override fun add(child: CWidget, _index: Int) {
        // This replaces the current content; the index is ignored.
        contentPane = child
    }
}
