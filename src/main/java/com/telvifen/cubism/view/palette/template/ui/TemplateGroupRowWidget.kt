package com.telvifen.cubism.view.palette.template.ui

import com.telvifen.cubism.view.palette.template.PaletteResources
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File

/**
 * テンプレートのフォルダの行: a folder of the template library; a click on its header opens or
 * closes it. The rows of its contents go into [childWidget].
 */
class TemplateGroupRowWidget(val file: File) : CVBox() {

    /** The rows of the folder's contents. */
    val childWidget = CVBox().also { it.padding = CInsets(0, 14, 0, 0) }

    /**
     * Starts with the open icon, to match isOpened being true.
     */
    private val header = CLabel(file.name, PaletteResources.folderOpenIcon)

    var isOpened: Boolean = true
        set(v) {
            // The visibility of the contents and the icon follow the flag; revalidate lets the
            // folder shrink or grow.
            field = v
            childWidget.isVisible = v
            header.icon = if (v) PaletteResources.folderOpenIcon else closedIcon
            revalidate()
        }

    init {
        add(CHBox().also {
            it.padding = CInsets(2, 4, 2, 4)
            it.add(header)
        })
        add(childWidget)
        header.jComponent.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Every click toggles, so a double click fires twice and leaves the state as it
                // was.
                isOpened = !isOpened
            }
        })
    }

    companion object {
        /**
         * The closed icon is loaded on the first close and shared by all folder rows.
         */
        private val closedIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Folder_16x16_Default.png")) }
    }
}
