/*
 * A named list of motions; the name can be changed only within the module.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion

/**
 * モーションのグループ (model3.json の Motions のキー)。名前の無いグループもある。
 */
class MotionGroup(name: String) {
    /**
     * Avoids a JVM signature clash with the explicit getName below.
     */
    @get:JvmName("name")
    var name: String = name
        internal set

    val entries: MutableList<MotionEntry> = ArrayList()

    fun getName(): String = name
}
