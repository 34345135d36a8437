/*
 * Lets the user change how the template is applied, play its motions and move each parameter of
 * the result. Each combo box writes its choice into session.settings and then calls the apply
 * function passed in. A slider writes its value to the destination parameter and the session's
 * parameter mapping, then asks the preview controller to update the models. The controller's
 * onParametersShown callback drives syncSliders. syncSliders rebuilds the sliders when the
 * destination object changed, and otherwise only moves them. The syncing flag keeps those moves
 * from being written back as edits.
 */
package com.telvifen.cubism.doc.modeling.ui.template.layout

import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.cubism.doc.modeling.ui.template.PreviewController
import com.telvifen.cubism.doc.modeling.ui.template.TemplateApplyController
import com.telvifen.cubism.doc.modeling.ui.template.TemplatePairPanel
import com.telvifen.cubism.doc.modeling.ui.template.TemplateSession
import com.telvifen.cubism.doc.modeling.ui.template.settings.ApplyOrder
import com.telvifen.cubism.doc.modeling.ui.template.settings.NameMatch
import com.telvifen.ui.control.CIconButton
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider

/**
 * 確認タブ: the pair panel, the settings the application follows (changing one applies the template
 * again), a button playing the template motions, and a slider for each parameter of the result.
 */
class TemplatePreviewPanel(
    private val session: TemplateSession,
    private val previewController: PreviewController,
    private val apply: () -> Unit
) : JPanel(BorderLayout()) {

    private val pairPanel = TemplatePairPanel(previewController)

    private val sliderBox = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    /**
     * Holds the sliders of the destination last shown, keyed by its parameters; cleared whenever
     * that destination changes.
     */
    private val sliders = HashMap<CParameter, JSlider>()

    /** The destination the sliders were built for. */
    private var shown: ModelTemplate? = null

    /**
     * True only while syncSliders sets slider values, so the change listeners ignore those moves.
     */
    private var syncing = false

    private val playButton = CIconButton(TemplateApplyController.PLAY_ICON)

    init {
        // APPLY_ORDER_NONE is not offered; picking an order stores it and applies the template
        // again.
        val order = JComboBox(ApplyOrder.values().filter { it != ApplyOrder.APPLY_ORDER_NONE }.toTypedArray()).apply {
            selectedItem = session.settings.applyOrder
            addActionListener {
                session.settings.applyOrder = selectedItem as ApplyOrder
                apply()
            }
        }
        val nameMatch = JComboBox(NameMatch.values()).apply {
            selectedItem = session.settings.nameMatch
            toolTipText = session.settings.nameMatch.detail()
            addActionListener {
                val value = selectedItem as NameMatch
                session.settings.nameMatch = value
                toolTipText = value.detail()
                apply()
            }
        }
        playButton.addOnAction {
            if (previewController.isPlaying) previewController.stopMotion() else previewController.playMotion()
            // The icon is chosen after the toggle, so it shows stop while a motion plays and play
            // otherwise.
            playButton.icon = if (previewController.isPlaying) TemplateApplyController.STOP_ICON else TemplateApplyController.PLAY_ICON
        }

        add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
            add(playButton.jButton)
            add(order)
            add(nameMatch)
        }, BorderLayout.NORTH)
        add(pairPanel, BorderLayout.CENTER)
        add(JScrollPane(sliderBox).apply { preferredSize = Dimension(240, 200) }, BorderLayout.EAST)

        // Assigning this replaces any callback set earlier on the controller.
        previewController.onParametersShown = { syncSliders() }
    }

    /** Rebuilds the sliders for a new result, or moves them to the current values. */
    private fun syncSliders() {
        val destination = session.destination()
        // Compared by identity: a new destination object rebuilds the sliders even if its
        // parameters look the same.
        if (destination !== shown) {
            shown = destination
            sliders.clear()
            sliderBox.removeAll()
            for (parameter in destination.parameterSet.parameters) {
                val source = parameter.source
                val slider = JSlider(0, SLIDER_STEPS)
                slider.addChangeListener {
                    if (syncing) return@addChangeListener
                    // Maps 0..1000 linearly onto the source range: with min -30 and max 30, slider
                    // 250 gives -30 + 60 * 250 / 1000 = -15.
                    val value = source.minValue + (source.maxValue - source.minValue) * slider.value / SLIDER_STEPS
                    val old = parameter.value
                    parameter.value = value
                    session.parameterMapping().setValue(parameter.id, value)
                    // The last argument is true only once the drag has ended (valueIsAdjusting
                    // false).
                    session.parameterMapping().notifyChange(parameter.id, value, !slider.valueIsAdjusting)
                    // The models update only when the value actually changed.
                    if (old != value) previewController.updateModels()
                }
                sliders[parameter] = slider
                sliderBox.add(JLabel(parameter.id.idString))
                sliderBox.add(slider)
            }
            // The glue takes up the spare height, keeping labels and sliders packed at the top.
            sliderBox.add(Box.createVerticalGlue())
            sliderBox.revalidate()
        }
        syncing = true
        try {
            for ((parameter, slider) in sliders) {
                val source = parameter.source
                val range = source.maxValue - source.minValue
                // Inverse of the listener's mapping, truncated: -15 in -30..30 gives 15 / 60 *
                // 1000 = 250. A zero range yields 0 instead of dividing by zero.
                slider.value = if (range == 0f) 0 else ((parameter.value - source.minValue) / range * SLIDER_STEPS).toInt()
            }
        } finally {
            // Cleared in finally, so a throwing setter cannot leave the listeners muted.
            syncing = false
        }
        sliderBox.repaint()
    }

    companion object {
        private const val SLIDER_STEPS = 1000
    }
}
