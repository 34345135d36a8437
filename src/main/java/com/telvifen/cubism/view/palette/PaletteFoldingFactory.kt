package com.telvifen.cubism.view.palette

import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CCompoundBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.swingImpl.SizedLabel
import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.Dimension
import javax.swing.JComponent

/**
 * Component used to create folding panels with a title bar and a collapsible content area.
 */
object PaletteFoldingFactory {

    //--------------------------------------------------
    // Public Methods

    /**
     * Creates a new Folding Container with a label as title bar.
     * @param title Title of the folding panel
     * @param content Content component of the folding panel
     * @param initExpand Initial expansion state of the folding panel
     */
    fun createFoldingPane(title: String, content: CWidget, initExpand: Boolean = true): CFoldingPane {
        val foldingPane = CFoldingPane()

        foldingPane.setExpand(initExpand)

        val toggleButton = createToggleButton(foldingPane)

        val titleBar = CHBox()

        val toggleButtonWidget: CWidget = toggleButton
        titleBar.apply { +toggleButtonWidget }


        val titleLabel = CLabel(title)
        // Clicking the title text toggles the same way as the button, so the whole title bar acts
        // as the fold control.
        titleLabel.setOnMousePressed {
            foldingPane.setExpand(foldingPane.isExpand().not())
        }
        val titleWidget: CWidget = titleLabel
        titleBar.apply { +titleWidget }

        // Both factories share the same wiring in assemble; only the title bar contents differ.
        return assemble(foldingPane, titleBar as CAbstractPane, content, toggleButton)

    }

    /**
     * Creates a new Folding Container with a check box as title bar.
     * @param checkBox Check box of the folding panel title bar
     * @param title Title of the folding panel
     * @param content Content component of the folding panel
     * @param initExpand Initial expansion state of the folding panel
     */
    fun createFoldingPaneWithCheckBox(checkBox: CCheckBox, title: String, content: CWidget, initExpand: Boolean = true): CFoldingPane {
        val foldingPane = CFoldingPane()

        foldingPane.setExpand(initExpand)


        val toggleButton = createToggleButton(foldingPane)
        val toggleButtonWidget: CWidget = toggleButton
        val checkBoxWidget: CWidget = checkBox
        // A 2-pixel gap keeps the check box from touching the title label.
        val spacerWidget: CWidget = CSpacer(2)

        val titleBar = CHBox().apply {
            +toggleButtonWidget
            +checkBoxWidget
            +spacerWidget
        }


        val titleLabel = CLabel(title)
        titleLabel.setOnMousePressed {
            foldingPane.setExpand(foldingPane.isExpand().not())
        }
        val titleWidget: CWidget = titleLabel
        titleBar.apply { +titleWidget }

        return assemble(foldingPane, titleBar as CAbstractPane, content, toggleButton)
    }

    //--------------------------------------------------
    // Private Properties

    private val expandedIcon = CIcon(FlatLaFCommon.FoldIcons.expandedIcon())
    private val collapsedIcon = CIcon(FlatLaFCommon.FoldIcons.collapsedIcon())

    //--------------------------------------------------
    // Private Methods

    private fun assemble(foldingPane: CFoldingPane, titleBarContent: CAbstractPane, rawContent: CWidget, toggleButton: CIconButton): CFoldingPane {
        val titleBarContentWidget: CWidget = titleBarContent
        foldingPane.setTop(titleBarContentWidget)

        decorateWidget(foldingPane, rawContent)

        // Every expand change, from the button, the label or code, feeds back into the button so
        // its icon matches the pane.
        foldingPane.setOnExpandChenged { typed ->
            toggleButton.setSelected(typed)
        }

        return foldingPane
    }

    private fun getToggleIcon(foldingPane: CFoldingPane) : CIcon {
        return if (foldingPane.isExpand()) {
            expandedIcon
        } else {
            collapsedIcon
        }
    }

    private fun createToggleButton(foldingPane: CFoldingPane) : CIconButton {
        val toggleButton = CIconButton(getToggleIcon(foldingPane))
        // The icon passed to the constructor is then overridden by the selected/unselected pair,
        // so the shown icon follows setSelected instead of being fixed at creation.
        toggleButton.setIcon(collapsedIcon)
        toggleButton.setSelectedIcon(expandedIcon)
        toggleButton.getJButton().setContentAreaFilled(false)
        toggleButton.setPadding(CInsets(4, 4, 4, 0))
        // Starts in step with initExpand; after this, assemble's expand listener keeps the two in
        // sync.
        toggleButton.setSelected(foldingPane.isExpand())
        // Toggles the pane rather than reading the button state; the expand listener then sets the
        // button's selection, so the icon updates from one place.
        toggleButton.addOnAction {
            foldingPane.setExpand(foldingPane.isExpand().not())
        }
        return toggleButton
    }

    private fun flattenComponents(component: JComponent?) {
        if (component == null) return
        component.components?.forEach {
            // Nested panels are made transparent so the content area shows the pane background
            // instead of painting its own.
            if (it is SizedPanel) {
                it.setOpaque(false)
            } else if (it is SizedLabel) {
                // A zero preferred size lets each nested SizedLabel shrink so it does not widen
                // the folded content.
                it.setPreferredSize(Dimension(0, 0))
            }
            // Recurses through the whole tree, so labels and panels at any depth get the same
            // treatment.
            if (it is JComponent) {
                flattenComponents(it)
            }
        }
    }

    private fun decorateWidget(foldingPane: CFoldingPane, rawContent: CWidget?) {
        flattenComponents(rawContent?.getJComponent())
        // The 20-pixel left inset indents the content under the toggle icon; the line border sits
        // inside that indent.
        rawContent?.let { it.setBorder(CCompoundBorder(
            CEmptyBorder(0, 20, 0, 1),
            CLineBorder(CColor(FlatLaFCommon.theme.borderColor()))
        )) }
        rawContent?.let { it.setPadding(CInsets(2, 2, 2, 2)) }
        // A null rawContent is passed straight through as the panel content.
        foldingPane.getJFoldingPanel().setContent(rawContent?.getJComponent())
    }

}
