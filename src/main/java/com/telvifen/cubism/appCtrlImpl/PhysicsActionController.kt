package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsDialogUtil
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsSettingsModel
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import java.awt.Dialog
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The physics commands of the model viewer's menu: importing the physics settings of another
 * model, the physics settings of the model as a whole (the simulation fps), and the import and
 * export of the physics presets.
 */
object PhysicsActionController {
    /**
     * The fps range the dialog allows; a value read from outside it is clamped into it.
     */
    private const val MIN_FPS = 10
    private const val MAX_FPS = 120
    private const val DEFAULT_FPS = 60

    private val modelFilter = FileNameExtensionFilter("cmo3", "cmo3")
    private val presetFilter = FileNameExtensionFilter("xml", "xml")

    /**
     * Adds the physics settings of the model in [file] (chosen by the user when null) to the model
     * of [document]. Inputs and outputs are tied to the parameters of the same id; a setting whose
     * name is taken gets a numbered name. Returns whether settings were added.
     */
    fun importPhysics(file: File?, document: CModelingDocument): Boolean {
        // A null file opens a chooser; cancelling it returns false.
        val target = file ?: chooseFile(modelFilter, false) ?: return false
        val other = try {
            CModelSource.load(target)
        } catch (e: Exception) {
            AppLogger.warn(e.message ?: "cannot read model : ${target.path}")
            // The file's path stands in when the error has no message.
            UUOption.showError(e.message ?: target.path)
            return false
        }
        val modelSource = document.modelSource
        val set = modelSource.physicsSettingsSourceSet
        val sources = other.physicsSettingsSourceSet.sources
        // Nothing is added and the modification time is untouched when the other model has no
        // physics settings.
        if (sources.isEmpty()) return false
        for (source in sources) {
            // A copy is added, not the other model's object.
            val copy = source.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE)) as CPhysicsSettingsSource
            // Each copy is added before the next name is made, so two settings of the same name in
            // the other model still get different names.
            copy.name = PhysicsDialogUtil.makeUniqueName(source.name) { name -> set.sources.any { it.name == name } }
            // Parameters are matched by id, since guids differ between models; an id missing here
            // leaves the input or output with none.
            for (input in copy.inputs) input.source = mapParameter(input.source, other, modelSource)
            for (output in copy.outputs) output.destination = mapParameter(output.destination, other, modelSource)
            set.add(copy)
            copy.setupPhysicsSettings()
        }
        // Selects the first setting only when none was selected.
        if (set.selectedPhysicsSetting == null) set.selectedPhysicsSetting = set.get(0)?.guid
        document.updateLastModifiedTime()
        return true
    }

    /** The parameter of [to] with the id that [guid] has in [from]; none when [to] has no such parameter. */
    private fun mapParameter(guid: CParameterGuid?, from: CModelSource, to: CModelSource): CParameterGuid {
        // None when the guid is null or unknown in [from]; the first parameter of [to] with that
        // id wins.
        val id = guid?.let { from.parameterSourceSet[it] }?.id?.idString ?: return CParameterGuid.none()
        return to.parameterSourceSet.firstOrNull { it.id.idString == id }?.guid ?: CParameterGuid.none()
    }

    /**
     * Edits the physics settings of the model of [document] as a whole: the fps the simulation runs
     * at. On OK the fps is stored in the model and given to [onFpsChanged]; returns whether it was
     * confirmed.
     */
    fun editPhysicsGroups(document: CModelingDocument, onFpsChanged: (Int) -> Unit): Boolean {
        val set = document.modelSource.physicsSettingsSourceSet
        // The model's own fps wins; the config value, or 60, is used only when it has none.
        val current = set.settingFPS ?: (UUConfig.get("EDITOR_PHYSICS_FPS", DEFAULT_FPS) as Number).toInt()
        // E.g. a stored 240 shows as 120, and 5 as 10.
        val fpsField = CSlidableInt(current.coerceIn(MIN_FPS, MAX_FPS), MIN_FPS, MAX_FPS)
        val dialog = OkCancelDialog(Messages.translate("CUB3-2027"))
        dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        dialog.setContent(CHBox().apply {
            setPadding(CInsets(10, 10, 10, 10))
            +CLabel(Messages.translate("CUB3-1998") + Messages.translate("CUB3-3617"))
            +fpsField
        })
        dialog.setEnabledCheck { fpsField.value in MIN_FPS..MAX_FPS }
        dialog.pack()
        GuiUtils.locateWindow(dialog)
        dialog.show()
        if (!dialog.isConfirmed()) return false
        val fps = fpsField.value
        // The modification time moves only when the fps changed; [onFpsChanged] is called on every
        // OK.
        if (set.settingFPS != fps) {
            set.settingFPS = fps
            document.updateLastModifiedTime()
        }
        onFpsChanged(fps)
        return true
    }

    /** Adds the presets of a file the user chooses to the presets, and saves them. */
    fun importPresets(): Boolean {
        val file = chooseFile(presetFilter, false) ?: return false
        val manager = PhysicsSettingsModel.presetManager
        // On a failed merge the preset file is not saved.
        if (!manager.mergePresetFile(file)) {
            UUOption.showError(file.path)
            return false
        }
        // Saved at once so the merged presets outlast the session.
        manager.savePresetFile(PhysicsSettingsModel.presetFile())
        return true
    }

    /** Saves the presets to a file the user chooses. */
    fun exportPresets() {
        var file = chooseFile(presetFilter, true) ?: return
        // ".xml" is added only when the name has no extension; "a.txt" is kept as it is.
        if (file.extension.isEmpty()) file = File(file.path + ".xml")
        PhysicsSettingsModel.presetManager.savePresetFile(file)
    }

    /** Brings the built-in input presets back into the presets, and saves them. */
    fun importInputPreset(): Boolean {
        val manager = PhysicsSettingsModel.presetManager
        manager.mergeInputGroup()
        manager.savePresetFile(PhysicsSettingsModel.presetFile())
        return true
    }

    /** Brings the built-in pendulum presets back into the presets, and saves them. */
    fun importPhysicsModelPreset(): Boolean {
        val manager = PhysicsSettingsModel.presetManager
        manager.mergePhysicsModelGroup()
        manager.savePresetFile(PhysicsSettingsModel.presetFile())
        return true
    }

    private fun chooseFile(filter: FileNameExtensionFilter, save: Boolean): File? {
        val chooser = JFileChooser()
        chooser.fileFilter = filter
        // The parent may be null when there is no main frame.
        val parent = GuiUtils.getMainCFrame()?.jWindow
        val result = if (save) chooser.showSaveDialog(parent) else chooser.showOpenDialog(parent)
        // Null when the dialog is cancelled or closed.
        return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
}
