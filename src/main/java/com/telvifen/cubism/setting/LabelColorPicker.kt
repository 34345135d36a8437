/*
 * Builds the label color menu and the impact-to-children dialog. Each color check item and the
 * custom item report their color through onColorChanged. The optional impact submenu reads and
 * writes the shared PartsColorSettings.instance. Its custom item opens a slider dialog that stores
 * a percentage there. Set selectedColor and showImpactMenu before calling buildMenu, because check
 * states and submenu presence are fixed when the menu is built. The callbacks are looked up only
 * when an item fires.
 */
package com.telvifen.cubism.setting

import com.telvifen.cubism.doc.model.CLabelColorImpactType
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.cubism.doc.model.PartsColorSettings
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgCheckMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import app.text.Messages

/**
 * Holds no menu of its own, so each buildMenu call returns a new CMenu reflecting the properties
 * at that moment.
 */
class LabelColorPicker {
    /**
     * Invoked with the entry's color. Nothing here updates selectedColor, so the receiver must do
     * that before the next buildMenu.
     */
    var onColorChanged: ((color: CLabelColorType) -> Unit)? = null
    var onImpactChanged: ((type: CLabelColorImpactType) -> Unit)? = null
    /**
     * Null matches no entry and not CUSTOM either, so the built menu shows no checked color.
     */
    var selectedColor: CLabelColorType? = null
    /**
     * Read once per buildMenu. When false, the impact settings are neither shown nor changed by
     * the menu.
     */
    var showImpactMenu: Boolean = true

    fun buildMenu(): CMenu {
        val ret = CMenu()
        ret.apply {
            text = Messages.instance.translate("CUB3-3080")
            for (entry in getColorEntries()) {
                +CCheckMenuItem(entry.label).apply {
                    // Compared once at build time. Later changes to selectedColor do not update
                    // this item.
                    isSelected = (entry.color == selectedColor)
                    addOnAction { onColorChanged?.invoke(entry.color) }
                }
            }
            +CDlgCheckMenuItem(Messages.instance.translate("CUB3-3089")).apply {
                // CUSTOM is absent from getColorEntries, so only this item can appear checked for
                // it.
                isSelected = (selectedColor == CLabelColorType.CUSTOM)
                addOnAction { onColorChanged?.invoke(CLabelColorType.CUSTOM) }
            }
            if (showImpactMenu) {
                +CSeparatorMenuItem()
                +CMenu(Messages.instance.translate("CUB3-3090")).apply {
                    for (preset in listOf(
                        ImpactPreset(CLabelColorImpactType.ZERO, Messages.instance.translate("COR3-0387")),
                        ImpactPreset(CLabelColorImpactType.LOW, Messages.instance.translate("CUB3-3628")),
                        ImpactPreset(CLabelColorImpactType.MIDDLE, Messages.instance.translate("CUB3-3629")),
                        ImpactPreset(CLabelColorImpactType.HIGH, Messages.instance.translate("CUB3-3630"))
                    )) {
                        +CCheckMenuItem(preset.label).apply {
                            // Checked against the shared setting, not any field of this picker.
                            isSelected = (PartsColorSettings.instance.impactToChildrenType == preset.type)
                            addOnAction {
                                // The setting is written first, so the callback receives the value
                                // read back from PartsColorSettings.
                                PartsColorSettings.instance.impactToChildrenType = preset.type
                                onImpactChanged?.invoke(PartsColorSettings.instance.impactToChildrenType)
                            }
                        }
                    }
                    +CDlgCheckMenuItem(Messages.instance.translate("CUB3-3089")).apply {
                        isSelected = (PartsColorSettings.instance.impactToChildrenType == CLabelColorImpactType.CUSTOM)
                        addOnAction {
                            showDialog()
                            // Runs once showDialog returns and passes whatever
                            // impactToChildrenType holds then, so it reports CUSTOM only if OK has
                            // already stored it.
                            onImpactChanged?.invoke(PartsColorSettings.instance.impactToChildrenType)
                        }
                    }
                }
            }
        }
        return ret
    }

    // Dialog for entering a custom impact percentage
    private fun showDialog() {
        // The dialog starts from the stored percentage, so reopening it shows the last value
        // accepted with OK.
        val value = PartsColorSettings.instance.impactToChildren
        val dialog = CDialog(GuiUtils.findCxWindow(), Messages.instance.translate("CUB3-3091"))
        dialog.apply {
            contentPane = CSimplePane().apply {
                +CVBox().apply {
                    // Limited to 0..100. The empty handler means dragging changes no setting until
                    // OK reads slider.value.
                    val slider = CSlidableInt(value, 0, 100).apply {
                        onChanged = { }
                    }
                    +CVBox().apply {
                        padding = CInsets(30, 30, 15, 30)
                        +CHBox().apply {
                            +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                            +CLabel(Messages.instance.translate("CUB3-3090")).apply {
                                horizontalAlignment = HorizontalAlignment.RIGHT
                            }
                            +CSpacer(20, 0)
                            +CVBox().apply {
                                +slider
                            }
                            +CSpacer(5, 0)
                            +CLabel("%").apply {
                                horizontalAlignment = HorizontalAlignment.LEFT
                            }
                            +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                        }
                    }
                    +CHBox().apply {
                        padding = CInsets(5, 5, 5, 5)
                        +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                        +CButton("OK").apply {
                            addOnAction {
                                try {
                                    // The type is set before the value, and both go to the shared
                                    // settings read by the impact submenu.
                                    PartsColorSettings.instance.impactToChildrenType = CLabelColorImpactType.CUSTOM
                                    PartsColorSettings.instance.impactToChildren = slider.value
                                } finally {
                                    // In the finally block, so the dialog closes even if a
                                    // settings write throws.
                                    dialog.hide()
                                }
                            }
                        }
                        +CSpacer(5, 0)
                        +CButton("Cancel").apply {
                            addOnAction {
                                // Cancel writes nothing, so both impact settings keep their prior
                                // values.
                                dialog.hide()
                            }
                        }
                        +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                    }
                }
            }
            // Sizes the window to its content so the width and height read below are the packed
            // size.
            pack()
            if (ResourceUtils.instance.isMacFlagN && ResourceUtils.instance.isEnglish) {
                // Only in this flag and language case the minimum width grows by 30 and the height
                // stays the same. For example, a packed 300×120 becomes a minimum of 330×120.
                minSize = CSize(width + 30, height)
            }
            GuiUtils.bringWindowsToFront(this)
            // Position and size come from what is stored under this bounds key.
            WindowShowHelper.showAtBounds(this, BoundsKeyManager.BoundsKey.PartsDragAndDropListener)
        }
    }

    data class LabelColorEntry(val color: CLabelColorType, val label: String) {
        override fun toString(): String {
            // Returns only the translated label, so any control rendering entries by toString
            // shows that text.
            return label
        }
    }

    companion object {
        /**
         * Builds a new list with fresh translations on each call. The list order is the menu
         * order, with UNDEFINED first and GRAY last.
         */
        fun getColorEntries(): List<LabelColorEntry> {
            return listOf(
                LabelColorEntry(CLabelColorType.UNDEFINED, Messages.instance.translate("CUB3-1600")),
                LabelColorEntry(CLabelColorType.RED, Messages.instance.translate("CUB3-3081")),
                LabelColorEntry(CLabelColorType.ORANGE, Messages.instance.translate("CUB3-3082")),
                LabelColorEntry(CLabelColorType.YELLOW, Messages.instance.translate("CUB3-3083")),
                LabelColorEntry(CLabelColorType.GREEN, Messages.instance.translate("CUB3-3084")),
                LabelColorEntry(CLabelColorType.BLUE, Messages.instance.translate("CUB3-3085")),
                LabelColorEntry(CLabelColorType.PURPLE, Messages.instance.translate("CUB3-3086")),
                LabelColorEntry(CLabelColorType.GRAY, Messages.instance.translate("CUB3-3087"))
            )
        }
    }

    /**
     * Used only for the impact submenu. The item text comes from label directly, so this toString
     * is not what the menu displays.
     */
    private data class ImpactPreset(val type: CLabelColorImpactType, val label: String) {
        override fun toString(): String {
            return "ImpactPreset(type=$type, name=$label)"
        }
    }
}
