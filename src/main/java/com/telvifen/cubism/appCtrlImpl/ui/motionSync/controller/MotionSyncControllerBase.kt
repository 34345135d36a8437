/*
 * Holds the state shared by motion-sync controllers: a preset manager built from default and user
 * presets, a bake setting, and the selected setting source, which only subclasses may change.
 * Subclasses supply the model source and view context.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.cubism.view.context.CEViewContext

abstract class MotionSyncControllerBase {
    abstract fun getModelSource(): CModelSource
    protected abstract fun getViewContext(): CEViewContext

    protected abstract fun setViewContext(newValue: CEViewContext)

    val bakeSetting: MotionSyncBakeSetting
    var settingSource: CMotionSyncSettingSource? = null
        protected set
    val presetManager: MotionSyncPresetManager

    init {
        // Runs before any subclass initializer, so both fields exist when a subclass's init code
        // runs.
        presetManager = MotionSyncPresetManager(MotionSyncPresetManager.defaultPresets(), MotionSyncPresetManager.userPresets())
        bakeSetting = MotionSyncBakeSetting()
    }
}
