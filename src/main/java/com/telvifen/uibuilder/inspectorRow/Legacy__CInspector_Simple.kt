/*
 * Builds a vertical inspector panel with one captioned row for each InspectorRow entry. The
 * constructor places mainPanel in a BorderLayout panel, builds the rows once, and registers an
 * AutoReloader callback that rebuilds and redraws them. addEditor and clearEditor only change the
 * list. The visible panel changes when updateEditors runs again.
 */
package com.telvifen.uibuilder.inspectorRow

import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.alignment.VerticalAlignment
import com.telvifen.ui.border.CEtchedBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import java.awt.BorderLayout
import java.util.ArrayList
import javax.swing.JPanel

open class Legacy__CInspector_Simple : CWidget() {
    private val mainPanel = CVBox()

    val tfHello: CTextField = CTextField("hello")
    val btnCheck: CButton = CButton("Dump FileWatcherImpl")

    val allEditors = ArrayList<InspectorRow<*>>()
    /**
     * This is read on each rebuild, so changing it after construction takes effect at the next
     * updateEditors call.
     */
    var isInnerPanel: Boolean = false

    init {
        // --- init Common Widgets ---
        setJComponent(JPanel(BorderLayout()))

        this.jComponent.add(mainPanel.jComponent, BorderLayout.CENTER)

        initGui()

        AutoReloader.addAutoReloadObject2(this) {
            initGui()
            revalidate()
            repaint()
        }
    }

    fun initGui() {
        updateEditors()
    }

    fun updateEditors() {
        try {
            val columnWidth = 100

            DebugUtil.assertTrue { tfHello != null }
            DebugUtil.assertTrue { UiThreads.isEventDispatchThread }

            // Clearing first makes each rebuild replace the rows instead of appending duplicates.
            mainPanel.removeAll()

            mainPanel.spacing = 6


            // An inner panel gets an etched border, padding and a zero margin; a top-level panel
            // only gets a margin.
            if (isInnerPanel) {
                mainPanel.setBorder(CEtchedBorder())
                mainPanel.setPadding(CInsets(6, 4, 4, 4))
                mainPanel.setMargin(CInsets(0))
            } else {
                mainPanel.setMargin(CInsets(5, 5))
            }

            for (d in allEditors) {
                val editor = d.getWidget()

                run {
                    val hbox = CHBox()

                    run {
                        val caption = CLabel(d.name)
                        // Every caption gets the same preferred width of 100, so the captions line
                        // up in a column.
                        caption.setPrefWidth(columnWidth)
                        caption.setVerticalAlignment(VerticalAlignment.TOP)
                        caption.setMargin(CInsets(3, 0, 0, 0))
                        hbox.add(caption);
                    }
                    // A normal editor sits to the right of its caption and grows to take the
                    // remaining row width.
                    if (!d.isFullWidth()) {
                        hbox.add(editor)
                        hbox.setHgrow(editor, FillPolicy.ALWAYS)
                    }

                    mainPanel.add(hbox)
                }

                // Full-width editors get their own row below the caption
                if (d.isFullWidth()) {
                    mainPanel.add(editor)
                }
            }


            mainPanel.revalidate()
            mainPanel.repaint()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    fun addEditor(d: InspectorRow<*>) {
        this.allEditors.add(d)
    }

    fun clearEditor() {
        this.allEditors.clear()
    }

    companion object {
        @JvmStatic
        fun __rebelReload() {
            AutoReloader.reloadAll()
        }
    }

}
