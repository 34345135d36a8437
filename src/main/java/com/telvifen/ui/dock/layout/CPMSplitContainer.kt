package com.telvifen.ui.dock.layout

import com.telvifen.serialize.SerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.dock.CPMPaletteManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import kotlin.math.roundToInt

/**
 * 分割コンテナ: parts side by side ([horizontal]) or one above the other, with movable dividers.
 * [weights] keeps the share of the space of each part.
 */
@SerializableClass
class CPMSplitContainer() : ICPMComponent {
    var horizontal = true

    var items = ArrayList<ICPMComponent>()

    /** The share of the space of each part (equal shares when missing). */
    var weights = ArrayList<Double>()

    @Transient
    private var widget: CWidget? = null

    constructor(horizontal: Boolean, items: List<ICPMComponent>) : this() {
        this.horizontal = horizontal
        this.items.addAll(items)
    }

    override val panel: CWidget? get() = widget

    override val contents: List<ICPMComponent> get() = items

    override fun paletteBoxes(): List<CPMPaletteBox> = items.flatMap { it.paletteBoxes() }

    override fun rebuild(manager: CPMPaletteManager) {
        items.forEach { it.rebuild(manager) }
        val comps = items.mapNotNull { it.panel?.jComponent }
        val root: JComponent = if (comps.isEmpty()) JPanel() else split(comps, 0)
        widget = CWidget().also { it.setJComponent(root) }
    }

    private fun weight(i: Int): Double = weights.getOrNull(i) ?: 1.0

    /** The parts from [from] on: the first against a split of the rest. */
    private fun split(comps: List<JComponent>, from: Int): JComponent {
        if (from == comps.size - 1) return comps[from]
        val pane = object : JSplitPane(if (horizontal) HORIZONTAL_SPLIT else VERTICAL_SPLIT, comps[from], split(comps, from + 1)) {
            // laid out the first time: the divider where the kept shares put it, not where the preferred sizes do
            override fun doLayout() {
                val size = if (horizontal) width else height
                val total = (from until items.size).sumOf { weight(it) }
                if (dividerLocation < 0 && size > 0 && weights.size == items.size && total > 0) dividerLocation = (size * weight(from) / total).roundToInt()
                super.doLayout()
            }
        }
        val rest = (from until comps.size).sumOf { weight(it) }
        pane.resizeWeight = if (rest > 0) weight(from) / rest else 0.5
        pane.isContinuousLayout = true
        pane.border = null
        pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) {
            val size = if (horizontal) pane.width else pane.height
            if (size <= 0) return@addPropertyChangeListener
            val share = pane.dividerLocation.toDouble() / size
            while (weights.size < items.size) weights.add(1.0)
            val total = (from until items.size).sumOf { weights[it] }
            weights[from] = total * share
            val others = (from + 1 until items.size).sumOf { weights[it] }
            if (others > 0) for (i in from + 1 until items.size) weights[i] = weights[i] / others * total * (1 - share)
        }
        return pane
    }
}
