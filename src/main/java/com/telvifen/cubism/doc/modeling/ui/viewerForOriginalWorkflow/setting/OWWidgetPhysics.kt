/*
 * Builds a read-only, scrollable view of a physics entry: a header row with the fps value, then
 * one titled, bordered panel per physics setting. Each setting is first reduced by
 * PhysicsSettingViewElement.createElement to its name, pendulum count, input names grouped by
 * parameter kind and output names. createPhysicsSettingView then turns that element into rows of
 * labels. Everything is built once in init and nothing is refreshed afterwards.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics.OWPhysicsEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics.PhysicsSetting
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.parameter.ParameterKinds
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import javax.swing.BorderFactory

internal class OWWidgetPhysics(
     physics: OWPhysicsEntry
) : CSimplePane()
{
    /**
     * Body is the only child added to this scroll pane, so a long list of settings scrolls instead
     * of stretching the pane.
     */
    private val scroll = CScrollPane()
    val body = CVBox()

    /**
     * Computed once at construction: an fps of 60 becomes "60 fps", and a null fps falls back to a
     * translated text.
     */
    private val fpsSetting = physics.fps
        ?.let { "$it fps" }
        ?: Messages.instance.translate("CUB3-3063")

    private val fpsLabel = CLabel(Messages.instance.translate("CUB3-3062"))
    private val fpsValue = CLabel(fpsSetting)

    init
    {
        add(scroll)
        scroll.add(body)

        // body
        with(body) {
            +CHBox().apply {
                +fpsLabel
                +CSpacer()
                +fpsValue
            }
            +CSpacer()
            setMarginInt(10)

            val settingListViewElements = PhysicsSettingViewElement.createElements(physics)
            for (e in settingListViewElements)
            {
                // A skipped element adds neither a panel nor a spacer, so hidden settings leave no
                // gap.
                val pane = createPhysicsSettingView(e) ?: continue
                add(pane)

                // Element ごとにスペースを入れる。
                add(CSpacer())
            }
        }
    }

    /**
     * Returns null when the element has zero inputs across all three kinds or has no outputs. For
     * example, 2 X inputs and 0 outputs give null.
     */
    private fun createPhysicsSettingView(element: PhysicsSettingViewElement): CSimplePane?
    {
        if (element.inputs.totalCount == 0) return null
        if (element.outputs.isEmpty()) return null

        val pane = CSimplePane()

        // The setting's name goes into the border title, so no separate name row is needed.
        pane.jPanel.border = BorderFactory.createTitledBorder(element.name)

        val box = CVBox()
        with(box) {
            val pendulumsNumberBox = CHBox()
            with(pendulumsNumberBox) {
                +CLabel(Messages.instance.translate("CUB3-3064"))
                +CSpacer()
                +CLabel("${element.numberOfPendulums}")
            }
            +pendulumsNumberBox

            +CSpacer()

            //region in
            +CLabel(Messages.instance.translate("CUB3-3065").format(element.inputs.totalCount))
            // A kind's header and names appear only when it has inputs, but the spacer after the
            // block is added either way.
            if (element.inputs.xInputs.isNotEmpty())
            {
                +CLabel(Messages.instance.translate("CUB3-3066").format(element.inputs.xInputs.size))
                // Input names are indented by six spaces and output names by three, which sets
                // them apart under their headers.
                for (s in element.inputs.xInputs) +CLabel("      $s")
            }

            +CSpacer()

            if (element.inputs.yInputs.isNotEmpty())
            {
                +CLabel(Messages.instance.translate("CUB3-3067").format(element.inputs.yInputs.size))
                for (s in element.inputs.yInputs) +CLabel("      $s")
            }

            +CSpacer()

            if (element.inputs.angleInputs.isNotEmpty())
            {
                +CLabel(Messages.instance.translate("CUB3-3068").format(element.inputs.angleInputs.size))
                for (s in element.inputs.angleInputs) +CLabel("      $s")
            }
            //endregion

            //region out

            +CSpacer()

            +CLabel(Messages.instance.translate("CUB3-3069").format(element.outputs.size))
            for (s in element.outputs) +CLabel("   $s")

            //endregion
        }
        with(pane) {
            +box
        }

        return pane
    }

    /**
     * A display-only snapshot of a PhysicsSetting that keeps plain names rather than the parameter
     * objects.
     */
    private data class PhysicsSettingViewElement(
         val name: String,
        val numberOfPendulums: Int,
         val inputs: PhysicsInputs,
         val outputs: List<String>
    )
    {
        companion object
        {
            fun createElement(setting: PhysicsSetting): PhysicsSettingViewElement
            {
                // An input whose kind is not X, Y or ANGLE lands in none of the three lists, so it
                // is neither shown nor counted in totalCount.
                val xInputs =
                        setting.inputs
                                .filter { it.kind == ParameterKinds.ParameterKind.X }
                                .map { it.name }
                val yInputs =
                        setting.inputs
                                .filter { it.kind == ParameterKinds.ParameterKind.Y }
                                .map { it.name }
                val angleInputs =
                        setting.inputs
                                .filter { it.kind == ParameterKinds.ParameterKind.ANGLE }
                                .map { it.name }

                val outputs = setting.outputs.map { it.name }

                return PhysicsSettingViewElement(
                    setting.name,
                    setting.pendulumCount,
                    PhysicsInputs(xInputs, yInputs, angleInputs),
                    outputs
                )
            }

            // Produces one element per setting, in the order settingIterator yields them. The
            // panels in init keep this order.
            fun createElements(entry: OWPhysicsEntry): List<PhysicsSettingViewElement> =
                    entry.settingIterator.map { createElement(it) }
        }
    }

    private data class PhysicsInputs(
         val xInputs: List<String>,
         val yInputs: List<String>,
         val angleInputs: List<String>
    )
    {
        /**
         * Recomputed on each read. For example, 2 X, 1 Y and 0 angle inputs give 3, and a total of
         * 0 hides the whole panel.
         */
        val totalCount: Int get() = xInputs.size + yInputs.size + angleInputs.size
    }
}
