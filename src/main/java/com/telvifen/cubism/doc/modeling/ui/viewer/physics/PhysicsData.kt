package com.telvifen.cubism.doc.modeling.ui.viewer.physics

/**
 * The names of the physics settings, for the name checks of the physics dialogs.
 */
interface PhysicsData {

    /** True when a physics setting is called [name]. */
    fun isNameUsed(name: String): Boolean

    /**
     * True when [name] may not be given: another setting has it. [initialName] is the name being
     * changed, which may be kept (null when a new setting is named).
     */
    fun isDuplicate(name: String, initialName: String?): Boolean = name != initialName && isNameUsed(name)
}
