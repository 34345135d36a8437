/*
 * Runs one modeless Swing dialog for editing 3D rotation settings. The dialog works on a wrapper
 * for each selected object that has the extension, filling its fields from the first wrapper and
 * writing every edit to all of them. Apply validates every wrapper before applying any, then
 * finishes and rebuilds the wrappers from the updated data. open must set the context first; the
 * other methods do nothing until it is set.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.util.GuiUtils
import java.awt.BorderLayout
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * 3D 回転のエディタ（モードレスのダイアログ、ひとつだけ）。選んだオブジェクトの [CRotate3DExtension] を
 * 編集し、「適用」で対応付けたパラメータのキーフォームを作る（[Rotate3DApplier]）。
 */
object EditorHost {
    /**
     * The getter is renamed on the JVM so it does not clash with the explicit getInstance
     * function.
     */
    @get:JvmName("instance_") val instance get() = this

    fun getInstance(): EditorHost = this

    /** 編集している文脈 */
    class Context(val completePack: CECompletePack)

    /**
     * Set by open. Methods that need it check whether it is initialized first.
     */
    lateinit var context: Context
        private set

    val title: String
        get() = Messages.identity("3D Rotation")

    private var dialog: JDialog? = null
    private val wrappers = ArrayList<CRotate3DExtensionWrapper>()
    /**
     * Set while refresh writes values into the spinners. Those writes trigger change events, and
     * this flag keeps them from being treated as user edits.
     */
    private var updating = false

    /**
     * A linked map keeps insertion order, so the labels appear in the grid in this order. The
     * names must match the keys that value() looks up.
     */
    private val fields = linkedMapOf(
        "centerX" to spinner(-100000.0, 100000.0, 1.0),
        "centerY" to spinner(-100000.0, 100000.0, 1.0),
        "cameraX" to spinner(-100000.0, 100000.0, 1.0),
        "cameraY" to spinner(-100000.0, 100000.0, 1.0),
        "rotationRangeX" to spinner(-90.0, 90.0, 1.0),
        "rotationRangeY" to spinner(-90.0, 90.0, 1.0),
        "perspective" to spinner(0.0, 100.0, 0.1)
    )
    private val depthCheck = JCheckBox("Depth")

    private fun spinner(min: Double, max: Double, step: Double) = JSpinner(SpinnerNumberModel(0.0, min, max, step))

    /** ダイアログを開く（選んだオブジェクトに 3D 回転が無ければ作る） */
    fun open(ctrl: CEAppCtrl) {
        context = Context(ctrl.completePack)
        val pack = ctrl.completePack
        for (source in selectedSources()) {
            // Makes sure every selected object has an extension before the wrappers are built.
            if (source.findExtension<CRotate3DExtension>() == null) Rotate3DFactory.createExtension(pack, source)
        }
        val d = dialog ?: createDialog().also { dialog = it }
        refresh()
        d.isVisible = true
    }

    private fun selectedSources(): List<ACParameterControllableSource> =
        if (!::context.isInitialized) emptyList()
        else context.completePack.currentEditMode?.selector?.getSelected().orEmpty()
            .mapNotNull { (it as? ACParameterControllableSelection)?.source }

    private fun createDialog(): JDialog {
        val d = JDialog(GuiUtils.getTopFrame(), title, false)
        val grid = JPanel(GridLayout(0, 2, 4, 4))
        for ((name, spinner) in fields) {
            grid.add(JLabel(name))
            grid.add(spinner)
            spinner.addChangeListener { onEdited() }
        }
        grid.add(JLabel(""))
        grid.add(depthCheck)
        depthCheck.addActionListener { onEdited() }
        val apply = JButton(Messages.identity("Apply")).apply { addActionListener { applyAll() } }
        d.contentPane.layout = BorderLayout()
        d.contentPane.add(grid, BorderLayout.CENTER)
        d.contentPane.add(apply, BorderLayout.SOUTH)
        d.pack()
        d.setLocationRelativeTo(GuiUtils.getTopFrame())
        // Swing sends windowClosed only when the dialog is disposed; hiding it does not. For that
        // reason closeDialog clears the list itself.
        d.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent?) {
                wrappers.clear()
            }
        })
        return d
    }

    /** 表示の値を編集中の値に写す */
    private fun onEdited() {
        if (updating) return
        for (w in wrappers) {
            val e = w.working ?: continue
            // Every wrapper gets the same displayed values, so with several objects selected they
            // all take the first one's settings once edited.
            e.centerX = value("centerX"); e.centerY = value("centerY")
            e.cameraX = value("cameraX"); e.cameraY = value("cameraY")
            e.rotationRangeX = value("rotationRangeX"); e.rotationRangeY = value("rotationRangeY")
            e.perspective = value("perspective")
            e.isDepthEstimationEnabled = depthCheck.isSelected
            w.needUpdate = true
        }
    }

    /**
     * Throws if the name is not a key of fields.
     */
    private fun value(name: String): Float = (fields[name]!!.value as Number).toFloat()

    /** 編集中の値を適用してキーフォームを作る */
    private fun applyAll() {
        if (!::context.isInitialized) return
        val applier = Rotate3DApplier(this)
        // Every wrapper is applied even if it was not edited. All wrappers are validated before
        // any of them is applied.
        wrappers.forEach { it.needUpdate = true }
        wrappers.forEach { applier.validateWrapper(it) }
        wrappers.forEach { applier.applyWrapper(it) }
        applier.finish()
        // Builds new wrappers from the data that was just applied, so later edits start from the
        // result.
        refresh()
    }

    /** いまの選択で編集する対象を作り直す */
    fun refresh() {
        val d = dialog ?: return
        if (!::context.isInitialized) return
        wrappers.clear()
        // Selected objects without the extension are skipped.
        selectedSources().mapNotNullTo(wrappers) { s -> s.findExtension<CRotate3DExtension>()?.let { CRotate3DExtensionWrapper(it) } }
        val first = wrappers.firstOrNull()?.working
        updating = true
        try {
            fields.forEach { (_, s) -> s.isEnabled = first != null }
            depthCheck.isEnabled = first != null
            if (first != null) {
                fields["centerX"]!!.value = first.centerX.toDouble()
                fields["centerY"]!!.value = first.centerY.toDouble()
                fields["cameraX"]!!.value = first.cameraX.toDouble()
                fields["cameraY"]!!.value = first.cameraY.toDouble()
                fields["rotationRangeX"]!!.value = first.rotationRangeX.toDouble()
                fields["rotationRangeY"]!!.value = first.rotationRangeY.toDouble()
                fields["perspective"]!!.value = first.perspective.toDouble()
                depthCheck.isSelected = first.isDepthEstimationEnabled
            }
        } finally {
            updating = false
        }
    }

    /** モデルが変わった: 開いていれば表示を作り直す */
    fun update() {
        // Does nothing while the dialog is hidden or has not been created.
        if (dialog?.isVisible == true) refresh()
    }

    /** 選択が変わった */
    fun reset() {
        update()
    }

    /** 3D 回転を適用したあと、実行時のモデルを作り直す */
    fun refreshModel() {
        if (!::context.isInitialized) return
        // Rebuilds the model instances of every model document, then repaints once.
        context.completePack.allModelDocs.forEach { it.modelSource.updateModelInstances() }
        context.completePack.repaintCanvas()
    }

    /** デフォーマの設定のダイアログが閉じた（中心などが変わりうる） */
    fun onDialogClosed() {
        update()
    }

    fun closeDialog() {
        dialog?.isVisible = false
        wrappers.clear()
    }
}
