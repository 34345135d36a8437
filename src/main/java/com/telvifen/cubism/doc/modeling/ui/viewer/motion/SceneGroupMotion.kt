/*
 * Indexed motion tied to a scene group GUID, where matches holds only when the optional fps equals
 * the frame, so a null fps never matches.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.type.Guid
import com.telvifen.ui.OptionHolder

class SceneGroupMotion(
    private val name: String,
    val sceneGroupGuid: Guid,
    private val fps: Int?
) : IndexedMotion {

    private var index: Int = 0

    private val queue = OptionHolder()

    override fun setIndex(index: Int) {
        this.index = index
    }

    override fun matches(frame: Int): Boolean {
        return fps == frame
    }
}
