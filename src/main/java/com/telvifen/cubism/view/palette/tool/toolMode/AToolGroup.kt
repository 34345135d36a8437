package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.ToolGroupType
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CToggleButton

/**
 * ツールグループ: the tools behind one button of the tool bar. One of its [tools] is the current
 * one ([currentTool]); the tool palette shows [toolGroupPanel], in which a group of several tools
 * has a button for each and the settings of the current tool below them.
 *
 * @param name the name shown for the group
 */
@NotSerializableClass
@DontObfuscate
abstract class AToolGroup(val name: String) {

    /** The tools of the group. */
    abstract val tools: List<AToolMode>

    /** The tool used when the group is chosen. */
    abstract var currentTool: AToolMode

    /** The kind of the group, remembered by the edit modes. */
    abstract fun toToolGroupType(): ToolGroupType

    /** The application controller. */
    protected val ctrl: CEAppCtrl
        get() = CEAppCtrl.getInstance()

    /**
     * Keeps the tools' order. It stays empty until defaultPanel is built, and for a group of one
     * tool.
     */
    private val toolButtons = LinkedHashMap<AToolMode, CAbstractButton>()

    private val toolSetting: CSimplePane by lazy { CSimplePane().also { it.setName("ToolSetting") } }

    /**
     * Built on first read, from the tools as they are then. A group with a single tool gets no
     * tool buttons, only the settings pane.
     */
    private val defaultPanel: CWidget by lazy {
        CVBox().apply {
            if (tools.size > 1) {
                val buttons = CHBox()
                val group = CButtonGroup()
                for (tool in tools) {
                    val button = CToggleButton(tool.name)
                    // The button group keeps at most one tool button selected.
                    button.setButtonGroup(group)
                    // The click goes through the controller rather than setting currentTool here.
                    button.addOnAction { ctrl.setToolMode(tool) }
                    toolButtons[tool] = button
                    buttons.add(button)
                }
                add(buttons)
            }
            add(toolSetting)
            setVgrow(toolSetting, FillPolicy.ALWAYS)
        }
    }

    /** The panel of the group in the tool palette. */
    open val toolGroupPanel: CWidget
        get() = defaultPanel

    /** Shows the settings of the current tool in [toolGroupPanel]. */
    open fun setupToolGroupPanel(pack: CECompletePack) {
        // Nothing to select when the group has no buttons.
        toolButtons[currentTool]?.setSelected(true)
        // The panel is placed first, then brought up to date, then laid out again so the changes
        // show.
        toolSetting.setCenter(currentTool.toolPanel)
        currentTool.setupTool(pack)
        toolSetting.revalidate()
    }

    /**
     * Checks the group when its button is bound: the current tool is one of [tools] and every tool
     * belongs to this group.
     */
    fun verify() {
        // Fails with an IllegalStateException at the first broken rule.
        check(tools.isNotEmpty()) { "tool group without tools : $name" }
        check(currentTool in tools) { "current tool not in the group : $name / $currentTool" }
        for (tool in tools) {
            check(tool.toolGroup === this) { "tool of another group : $name / $tool" }
        }
    }

    override fun toString(): String = name
}
