/*
 * Hosts the layout view above a toolbar, and keeps a zoom that either follows the view's own fit
 * scale or holds a fixed value. The zoom buttons and the mouse wheel step through
 * TemplateUtil.ZOOM_STEPS from the zoom currently shown, which turns fitting off. The fit button
 * turns fitting back on. Every zoom change and every resize of the view goes through refresh,
 * which rewrites the percent label and redraws the view. The placement button moves the template
 * in the session, then refreshes the preview and the view.
 */
package com.telvifen.cubism.doc.modeling.ui.template.layout

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.template.PreviewController
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyController
import com.telvifen.cubism.doc.modeling.ui.template.TemplateLayoutView
import com.telvifen.cubism.doc.modeling.ui.template.TemplateSession
import com.telvifen.cubism.doc.modeling.ui.template.TemplateUtil
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.control.CIconButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton

/**
 * 配置タブ: the layout view with its zoom buttons, a button that fits the template onto the
 * model's art meshes and the zoom shown in percent. The mouse wheel zooms the view.
 */
class LayoutPanel(
    private val session: TemplateSession,
    owner: TemplateApplyController.TemplateDialog,
    private val panels: TemplateLayoutView,
    private val previewController: PreviewController
) : JPanel(BorderLayout()) {

    /**
     * Fixed zoom, read only while autoFit is false; fitting leaves it untouched until the next
     * step replaces it.
     */
    private var zoom: Float = 1f

    /**
     * Starts true, so the view opens fitted; setZoom clears it and fitToWindow sets it again.
     */
    private var autoFit = true

    private val zoomLabel = JLabel()

    /** The view zoom (1 = 100%); while fitting, the fitted one. */
    fun zoom(): Float = if (autoFit) panels.fitScale() else zoom

    /** Whether the view keeps fitting the model to the window. */
    fun isAutoFit(): Boolean = autoFit

    fun fitToWindow() {
        autoFit = true
        refresh()
    }

    private fun setZoom(value: Float) {
        zoom = value
        autoFit = false
        refresh()
    }

    /** Zooms to the next step of [TemplateUtil.ZOOM_STEPS] in [direction]. */
    private fun step(direction: Int) {
        // Steps from zoom() rather than the field, so the first step after fitting starts from the
        // fitted scale, e.g. a fit of 0.73 with direction 1 moves to the step findAdjacentStep
        // picks next to 0.73.
        setZoom(TemplateUtil.findAdjacentStep(TemplateUtil.ZOOM_STEPS, 1.0, zoom().toDouble(), direction).toFloat())
    }

    private fun refresh() {
        // The translated message is a format pattern taking an integer percent, truncated: a zoom
        // of 0.756 shows 75.
        zoomLabel.text = String.format(Messages.translate("CORE-0165"), (zoom() * 100).toInt())
        panels.refresh()
    }

    init {
        val view = panels.component()
        add(view, BorderLayout.CENTER)

        val zoomOut = CIconButton(ZOOM_OUT_ICON).apply {
            setToolTipText(Messages.translate("CORE-0147"))
            addOnAction { step(-1) }
        }
        val zoomIn = CIconButton(ZOOM_IN_ICON).apply {
            setToolTipText(Messages.translate("CORE-0146"))
            addOnAction { step(1) }
        }
        val fit = CIconButton(FIT_ICON).apply {
            setToolTipText(Messages.translate("CORE-0154"))
            addOnAction { fitToWindow() }
        }
        val place = CIconButton(CENTER_ICON).apply {
            setToolTipText(Messages.translate("CORE-0153"))
            addOnAction {
                // The session moves the template first, so the preview and the view both redraw
                // the new placement.
                session.fitTemplate()
                previewController.refresh()
                panels.refresh()
            }
        }
        val deformers = JToggleButton(Messages.translate("CUB3-0300")).apply {
            addActionListener {
                // With no template loaded the toggle changes nothing, but the view still redraws.
                session.template()?.let {
                    it.isWarpDeformerVisible = isSelected
                    it.isRotationDeformerVisible = isSelected
                }
                panels.refresh()
            }
        }
        add(JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)).apply {
            add(deformers)
            add(zoomOut.jButton)
            add(zoomIn.jButton)
            add(fit.jButton)
            add(place.jButton)
            add(zoomLabel)
        }, BorderLayout.SOUTH)

        view.addMouseWheelListener { e ->
            val direction = -TemplateUtil.clampWheelRotation(e)
            if (direction != 0) step(direction)
        }
        view.addComponentListener(object : ComponentAdapter() {
            // While fitting, the fit scale changes with the view size, so the label must be
            // rewritten on every resize.
            override fun componentResized(e: ComponentEvent) = refresh()
        })
        // Fills the label once before any event arrives.
        refresh()
    }

    companion object {
        /**
         * The icons load on first use and are shared by every panel.
         */
        private val ZOOM_IN_ICON: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomPlus_24x24_Default.png")) }
        private val ZOOM_OUT_ICON: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ZoomMinus_24x24_Default.png")) }
        private val FIT_ICON: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/FitToScreen_24x24_Default.png")) }
        private val CENTER_ICON: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CenterCanvas_24x24_Default.png")) }
    }
}
