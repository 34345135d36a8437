package com.telvifen.cubism.doc.animation.io

import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrRowInfo
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CArrayList

/**
 * An animation template: the keys of attributes taken from a timeline selection, with the frame
 * range they were taken from; saved to the template library and applied to other tracks.
 */
@SerializableClass
class AnimationTemplateData {

    /** The attributes with their keys, one row each. */
    var attrRows: CArrayList<SelectedAttrRowInfo> = CArrayList()
        /**
         * Set only through the constructor or when the template is read back.
         */
        private set

    /** First frame of the range the keys were taken from. */
    var frameStart: Int = 0
        private set

    /** Last frame of the range the keys were taken from. */
    var frameEnd: Int = 0
        private set

    @Deprecated("for serialize")
    constructor()

    /**
     * frameEnd is inclusive: frames 10 to 19 give a length of 10.
     */
    constructor(attrRows: CArrayList<SelectedAttrRowInfo>, frameStart: Int, frameEnd: Int) {
        this.attrRows = attrRows
        this.frameStart = frameStart
        this.frameEnd = frameEnd
    }

    /** Length of the range in frames. */
    val length: Int
        get() = frameEnd - frameStart + 1
}
