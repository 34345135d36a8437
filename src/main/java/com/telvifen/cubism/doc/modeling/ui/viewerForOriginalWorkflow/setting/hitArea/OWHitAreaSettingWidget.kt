/*
 * Builds the edit panel for its owner's hit area: a disabled id field and a name field with
 * translated labels, stacked in a vertical box. Name edits are written straight back to the
 * owner's hit area. update copies the hit area's id and name into the fields, and the owner calls
 * it before showing the panel. The layout is built on the event dispatch thread, once at
 * construction and again on each auto-reload.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.hitArea

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea.HitAreaData
import com.telvifen.inspector.InspectableClass
import com.telvifen.serialize.DontObfuscate
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import app.text.Messages

@DontObfuscate
@InspectableClass
class OWHitAreaSettingWidget(val owner: OWSetting_forHitArea) : CSimplePane() {
    private val hitAreaSettingsBox: CVBox = CVBox()
    private val idTextField: CTextField = CTextField()
    private val nameTextField: CTextField = CTextField()

    init {
        // The id is only shown here; update fills it from the hit area.
        idTextField.isEnabled = false
        initGui()

        // When AutoReloader fires for this object, the layout is built again through initGui.
        AutoReloader.instance.addAutoReloadObject2(this) { initGui() }
    }

    fun initGui() {
        DebugUtil.instance.assertTrue { UiThreads.instance.isEventDispatchThread }
        // Both Enter and every text change write the name, so the hit area follows each keystroke
        // and not just a confirmed edit.
        nameTextField.setOnAction {
            owner.hitArea.name = nameTextField.text
        }
        nameTextField.setOnTextChanged {
            owner.hitArea.name = nameTextField.text
        }

        val idRow: CHBox = CHBox()
        val label1: CLabel = CLabel("Id")
        label1.setPrefWidth(80)
        with(idRow) { +label1 }
        idTextField.setPrefWidth(100)
        with(idRow) { +idTextField }
        idRow.setMarginInt(5)
        with(hitAreaSettingsBox) { +idRow }

        with(hitAreaSettingsBox) {
            +CLabel(Messages.instance.translate("CUB3-1788"))
            +CSpacer(5)
        }

        val nameRow: CHBox = CHBox()
        val label2: CLabel = CLabel(Messages.instance.translate("CUB3-1789"))
        label2.setPrefWidth(80)
        with(nameRow) { +label2 }
        nameTextField.setPrefWidth(100)
        with(nameRow) { +nameTextField }
        nameRow.setMarginInt(5)
        with(hitAreaSettingsBox) { +nameRow }

        with(hitAreaSettingsBox) { +CLabel(Messages.instance.translate("CUB3-1790")) }

        val main: CBorderPane = CBorderPane()
        main.top = hitAreaSettingsBox
        center = main
    }

    fun update() {
        val hitArea: HitAreaData = owner.hitArea
        idTextField.text = hitArea.id
        // A null name shows as an empty field rather than failing.
        nameTextField.text = hitArea.name ?: ""

        // Relayout after the field contents change, so the new text is shown.
        revalidate()
    }

    companion object {
        @JvmStatic
        fun __rebelReload() {
            AutoReloader.instance.reload()
        }
    }
}
