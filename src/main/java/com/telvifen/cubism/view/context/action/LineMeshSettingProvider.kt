package com.telvifen.cubism.view.context.action

/** The stroke mesh setting of the application, which the mesh editor's panel edits. */
object LineMeshSettingProvider {
    /**
     * A single instance for the whole application; every caller sees the same values.
     */
    private val setting = LineMeshSetting()

    fun currentSetting(): LineMeshSetting = setting
}
