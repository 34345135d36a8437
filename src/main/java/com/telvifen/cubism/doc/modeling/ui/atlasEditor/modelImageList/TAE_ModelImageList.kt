package com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.ModelImageAtlasHelper
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.TAE_DataModel
import java.awt.Color
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * The model images of the model in the texture atlas editor, each marked with how it is used: the
 * images placed on the shown atlas in bold, images placed on no atlas in the warning color, images
 * no visible mesh shows greyed. A double click hands the image to [onItemActivated].
 *
 * @param isPlaced whether an image is placed on the shown atlas
 */
class TAE_ModelImageList(
    private val dataModel: TAE_DataModel,
    private val isPlaced: (CModelImage) -> Boolean,
    private val onItemActivated: (TreeItem?) -> Unit = TAE_ModelImageListNoOp
) {
    private val listModel = DefaultListModel<TreeItem>()
    val list = JList(listModel)
    val component = JScrollPane(list)

    init {
        // Registered before the first fill, so the data model can ask for updates from then on.
        dataModel.modelImageList = this
        initGui()
        updateList()
    }

    /** Sets up the list: single selection, the marks of the images, the double click. */
    fun initGui() {
        // Several images can be selected at once; updateList and selectedModelImages work on all
        // of them.
        list.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        list.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                // Values that are not TreeItems keep the default look.
                val item = value as? TreeItem ?: return c
                icon = item.modelImage.icon16?.jIcon
                // Selected rows keep the selection colors.
                if (!isSelected) {
                    // Grey wins over the warning color: an unplaced image that no visible mesh
                    // shows is grey.
                    foreground = when {
                        !ModelImageAtlasHelper.hasVisibleDrawable(dataModel, item) -> Color.GRAY
                        !ModelImageAtlasHelper.containsModelImage(dataModel, item) -> WARNING
                        else -> foreground
                    }
                }
                font = if (isPlaced(item.modelImage)) font.deriveFont(java.awt.Font.BOLD) else font.deriveFont(java.awt.Font.PLAIN)
                return c
            }
        }
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // selectedValue is the first selected item, or null when nothing is selected.
                if (e.clickCount == 2) onItemActivated(list.selectedValue)
            }
        })
    }

    /** Fills the list again from the model images, keeping the selection. */
    fun updateList() {
        // Kept by guid, because the list is refilled with new TreeItem objects.
        val selected = list.selectedValuesList.map { it.modelImage.guid }.toSet()
        listModel.clear()
        for (image in dataModel.modelImages) listModel.addElement(TreeItem(image))
        // Images that are no longer in the model drop out of the selection.
        val indices = (0 until listModel.size).filter { listModel[it].modelImage.guid in selected }.toIntArray()
        list.selectedIndices = indices
        list.repaint()
    }

    /** The selected model images. */
    val selectedModelImages: List<CModelImage>
        get() = list.selectedValuesList.map { it.modelImage }

    /** An entry of the list: a model image. */
    class TreeItem(val modelImage: CModelImage) {
        override fun toString(): String = modelImage.name
    }

    companion object {
        private val WARNING = Color(0xd0, 0x60, 0x00)
    }
}
