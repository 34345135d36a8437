/*
 * Connects the motion-sync UI to one modeling view. It reads and changes the model source's
 * motion-sync setting set, parameters, canvas refresh and audio player through the stored view
 * context. A map from parameter id string to MotionSyncParameterSource is built at construction
 * and rebuilt whenever the view is rebound. findParameterData and collectMappedParameters both
 * read that map, so it must match the current model before they are called. Most methods cast the
 * stored context to CEViewContext_ModelingView, so any other context type passed to setViewContext
 * makes them throw.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.component.MotionSyncAudioPlayer
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncParameterSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.ui.window.CWindow
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import app.text.Messages

class ModelingMotionSyncController(context: CEViewContext_ModelingView) : MotionSyncControllerBase() {
    override fun getModelSource(): CModelSource {
        return (getViewContext() as CEViewContext_ModelingView).model.source
    }

    override fun setViewContext(newValue: CEViewContext) {
        this.currentContext = newValue
    }

    /**
     * Property initializers and init blocks run in declaration order, so this is set before the
     * init block below uses it, through getModelSource, for the first map build.
     */
    private var currentContext: CEViewContext = context

    override fun getViewContext(): CEViewContext {
        return currentContext
    }

    private fun getMappingSetting(): MotionSyncMappingSetting? {
        val source = settingSource ?: return null
        return source.mapping
    }

    /**
     * Keyed by parameter id string. If the model changes and rebuildParameterMap has not run,
     * lookups can miss new parameters or return old sources.
     */
    private var parameterDataMap: Map<String, MotionSyncParameterSource> = emptyMap()

    init {
        rebuildParameterMap()
    }

    fun getCompletePack(): CECompletePack {
        return getViewContext().completePack
    }

    fun getSGViewArea(): SGViewArea? {
        return (getViewContext() as CEViewContext_ModelingView).viewArea as? SGViewArea
    }

    /**
     * When no source's idString equals the given id, firstOrNull returns null and the selection is
     * cleared.
     */
    fun selectSettingSource(settingSourceId: String?) {
        settingSource = getSettingSources().firstOrNull { it.id.idString == settingSourceId }
    }

    fun getFirstSettingSource(): CMotionSyncSettingSource? =
        getModelSource().motionSyncSettingSourceSet.sources.firstOrNull()

    fun getSettingSources(): List<CMotionSyncSettingSource> =
        getModelSource().motionSyncSettingSourceSet.sources

    /**
     * The context is replaced first so that rebuildParameterMap reads the new view's model, not
     * the old one.
     */
    private fun rebindView(view: CEViewContext_ModelingView) {
        setViewContext(view)
        rebuildParameterMap()
    }

    fun rebuildParameterMap() {
        val model = getModelSource()
        // If two parameters share an id string, associate keeps the later one.
        parameterDataMap = model.allParameters.associate { parameter ->
            parameter.id.idString to MotionSyncParameterSource(parameter)
        }.toMutableMap()
    }

    /**
     * Returns a source only when all of these hold: a setting source with a mapping is selected,
     * the id is non-null and in the map, and some cubism parameter of the mapping matches it. For
     * example, a model parameter that the mapping does not list gives null.
     */
    fun findParameterData(parameterId: String?): MotionSyncParameterSource? {
        val mappingSource = getMappingSetting() ?: return null
        val parameterSource = parameterDataMap[parameterId ?: return null] ?: return null
        val isValidParameter = mappingSource.cubismParameters.any { parameterSource.matches(it) }
        return parameterSource.takeIf { isValidParameter }
    }

    // Model parameters that the given mapping setting does not use yet.
    fun collectMappedParameters(setting: MotionSyncMappingSetting?): MutableList<MotionSyncParameterSource> {
        val result = mutableListOf<MotionSyncParameterSource>()
        if (setting == null) return result
        val mappedParameters = setting.cubismParameters
        // Walks the view model's parameter set, while the map was built from the source's
        // allParameters, so any parameter missing from the map is skipped.
        val modelParameters = (getViewContext() as CEViewContext_ModelingView).model.parameterSet.parameters
        modelParameters.forEach { parameter ->
            val parameterSource = parameterDataMap[parameter.id.idString] ?: return@forEach
            val alreadyMapped = mappedParameters.any { parameterSource.matches(it) }
            if (!alreadyMapped) result.add(parameterSource)
        }
        return result
    }

    fun saveSettings() {
        // Writes the presets first, then the bake setting to config.
        presetManager.saveToFile()
        bakeSetting.saveToConfig()
    }

    fun updateParameters() {
        getCompletePack().updateParameter(false)
    }

    fun isSameModel(source: CModelSource): Boolean {
        return getModelSource() == source
    }

    fun addOrUpdateSettingSource(source: CMotionSyncSettingSource): CMotionSyncSettingSource {
        return getModelSource().motionSyncSettingSourceSet.addOrUpdateItem(source)
    }

    fun deleteSettingSources(sourceIds: MutableList<String>) {
        getModelSource().motionSyncSettingSourceSet.deleteItem(sourceIds)
    }

    // Asks the user to switch the model to Cubism 5.0 when it targets an older version.
    fun ensureCubism5Target(window: CWindow): Boolean {
        if (CModel.isCubism5Version(getModelSource().targetVersion)) {
            return true
        }
        val confirmed = UUOption.confirmYesCancel(
            Messages.translate("CUB3-3655"),
            window = window
        )
        if (!confirmed) {
            return false
        }
        getCompletePack().mainFrameCtrl.viewCtrl.setTargetVersion(
            CETargetVersion.TargetVersion.CUBISM_5_0,
            false
        )
        return true
    }

    fun clearSettingSources() {
        getModelSource().motionSyncSettingSourceSet.removeAll()
    }

    fun loadSettingSources(sources: List<CMotionSyncSettingSource>) {
        val targetSourceSet = getModelSource().motionSyncSettingSourceSet
        sources.forEach { source ->
            targetSourceSet.loadItem(source)
        }
    }

    fun getDocumentFileName(): String {
        // Falls back to "Untitled" when the model source has no document.
        return getModelSource().document?.fileName ?: "Untitled"
    }

    fun markSettingsModified() {
        getModelSource().motionSyncSettingSourceSet.updateLastModifiedState()
    }

    fun getUndo(): SimpleUndo {
        return getModelSource().handler.undoStack()
    }

    fun getParameterValue(parameterId: CParameterId): Float {
        val parameter = (getViewContext() as CEViewContext_ModelingView).model.parameterSet.get(parameterId)
        // Throws if the id is not in the parameter set, because of the !!. The value is formatted
        // with the shared two-decimal formatter and parsed back, so the result has only that
        // formatter's precision.
        return MotionSyncUIHelper.twoDecimalFormat.format(parameter!!.value).toFloat()
    }

    fun applyParameterValue(parameterSource: CParameterSource, value: Float) {
        // Sets the value through the parameter palette, not on the model directly.
        getViewContext().completePack.mainFrameCtrl.paletteCtrl_param
            .paletteModel().paramPalette()
            .setParameterValue(parameterSource, value)
    }

    fun setCanvasRefreshEnabled(enabled: Boolean) {
        val modelingView = getViewContext() as CEViewContext_ModelingView
        modelingView.developSetting.setRefreshEnabled(enabled)
        // The refresh rate is recomputed after the flag changes so that the new setting takes
        // effect.
        modelingView.updateCanvasRefreshRate()
    }

    fun setAudioPlayer(player: MotionSyncAudioPlayer) {
        (getViewContext() as CEViewContext_ModelingView).motionSyncAudioPlayer = player
    }

    fun clearAudioPlayer() {
        (getViewContext() as CEViewContext_ModelingView).motionSyncAudioPlayer = null
    }

    fun stopAndClearAudioPlayer() {
        (getViewContext() as CEViewContext_ModelingView).motionSyncAudioPlayer?.stop()
        clearAudioPlayer()
    }

    // Moves the audio player of the current view over to the new view.
    fun switchView(newView: CEViewContext_ModelingView) {
        val oldView = getViewContext() as CEViewContext_ModelingView
        val existingPlayer = oldView.motionSyncAudioPlayer
        // The player is detached from the old view before it is attached to the new one, so only
        // one view holds it. With no player, only the rebind runs.
        if (existingPlayer != null) {
            oldView.motionSyncAudioPlayer = null
            newView.motionSyncAudioPlayer = existingPlayer
            rebindView(newView)
            return
        }
        rebindView(newView)
    }

    fun isCurrentView(view: CEViewContext?): Boolean {
        // Compares with equals against the current context, so a null view gives false.
        return (getViewContext() as CEViewContext_ModelingView) == view
    }
}
