package com.telvifen.cubism.view.gl.SGFramework.Layout

import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox
import com.telvifen.type.CRect

/**
 * ビューウインドウのレイアウト: a tab box ([tabBox]), or parts side by side ([horizontal]) or one
 * above the other, each with its share of the space ([weights]).
 */
class SGLayoutPanel private constructor() {

    var tabBox: SGViewTabBox? = null

    /**
     * children and weights are index-aligned and always the same length. Only add and remove
     * change them, in step.
     */
    val children = ArrayList<SGLayoutPanel>()

    val weights = ArrayList<Float>()

    var horizontal = true

    var parent: SGLayoutPanel? = null
        private set

    /** The rectangle of this part on the view panel (logical pixels), from the last layout. */
    var bounds = CRect()
        private set

    /** A part holding [tabBox]. */
    constructor(box: SGViewTabBox) : this() {
        tabBox = box
    }

    /** A split of [parts], side by side when [horizontal], with equal shares. */
    constructor(horizontal: Boolean, parts: List<SGLayoutPanel>) : this() {
        this.horizontal = horizontal
        parts.forEach { add(it) }
    }

    /** Adds [part] at [index] (-1 for the end) with the share [weight]. */
    fun add(part: SGLayoutPanel, index: Int = -1, weight: Float = 1f) {
        // A part has one parent, so it leaves its old one first.
        part.parent?.remove(part)
        // An index out of range, or -1, appends.
        val i = if (index < 0 || index > children.size) children.size else index
        children.add(i, part)
        weights.add(i, weight)
        part.parent = this
    }

    fun remove(part: SGLayoutPanel) {
        val i = children.indexOf(part)
        if (i < 0) return
        children.removeAt(i)
        weights.removeAt(i)
        part.parent = null
    }

    /** The tab boxes of this part, in order. */
    fun tabBoxes(): List<SGViewTabBox> = tabBox?.let { listOf(it) } ?: children.flatMap { it.tabBoxes() }

    /** The part holding [box], null when none of this part does. */
    fun find(box: SGViewTabBox): SGLayoutPanel? =
        if (tabBox === box) this else children.firstNotNullOfOrNull { it.find(box) }

    /** Lays this part out in [rect]; the tab boxes get their bounds (on a panel of the given size). */
    fun layout(rect: CRect, panelWidth: Int, panelHeight: Int) {
        bounds = CRect(rect)
        tabBox?.setBounds(rect, panelWidth, panelHeight)
        if (children.isEmpty()) return
        // A non-positive weight sum falls back to the child count.
        val total = weights.sum().takeIf { it > 0f } ?: children.size.toFloat()
        val size = if (horizontal) rect.width else rect.height
        var offset = 0
        for ((i, child) in children.withIndex()) {
            // The last child takes the remainder, so rounding leaves no gap. For example, 100
            // split over weights 1, 1, 1 gives 33, 33, 34.
            val share = if (i == children.lastIndex) size - offset else Math.round(size * (weights.getOrElse(i) { 1f } / total))
            val r = if (horizontal) CRect(rect.x + offset, rect.y, share, rect.height) else CRect(rect.x, rect.y + offset, rect.width, share)
            child.layout(r, panelWidth, panelHeight)
            offset += share
        }
    }

    override fun toString(): String = tabBox?.toString() ?: "SGLayoutPanel(${if (horizontal) "horizontal" else "vertical"}, ${children.size})"
}
