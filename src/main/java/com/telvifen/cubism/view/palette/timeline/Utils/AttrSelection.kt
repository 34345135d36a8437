package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source

/**
 * The key of one attribute selected in the graph editor: its frame and which point of it (the key
 * itself or one of its bezier handles). The companion adds and removes keys on tracks and
 * attributes.
 */
class AttrSelection(val attr: ICMvAttr) {

    /** Point of a key: the key, the handle before it or the handle after it. */
    enum class Part { KEY, PREV_HANDLE, NEXT_HANDLE }

    /** A selected key point. */
    class Selected(val frame: Int, val part: Part) {
        /** A copy that later changes of the selection leave alone. */
        fun snapshot(): Selected = Selected(frame, part)
    }

    /**
     * At most one key point is selected at a time; null when nothing is.
     */
    private var current: Selected? = null

    fun selected(): Selected? = current

    /**
     * Replaces any earlier selection.
     */
    fun select(frame: Int, part: Part = Part.KEY) {
        current = Selected(frame, part)
    }

    fun reset() {
        current = null
    }

    /** Drops the selection when its key no longer exists in [attr] (after the keys changed). */
    fun update(attr: ICMvAttr) {
        // The check uses only the frame, so a selected handle stays selected as long as its frame
        // is still a key.
        val sel = current ?: return
        if (!attr.isKeyFrame(sel.frame)) current = null
    }

    companion object {
        /** Every attribute of the effects of [track] (of the tracks in it too, for a group). */
        fun getAttrs(track: ICMvTrack_Source): List<ICMvAttr> {
            // The group's own effects come first, then the attributes of its child tracks in
            // order, through nested groups to any depth.
            val own = track.effectManager.effectList.flatMap { it.attrList.asList() }
            return if (track is CMvTrack_Group_Source) own + track.childTracks.flatMap { getAttrs(it) } else own
        }

        /** The attributes a key is added to or removed from on the row of [track]: its editable ones. */
        fun getAttrListForAddOrRemove(track: ICMvTrack_Source): List<ICMvAttr> =
            getAttrs(track).filter { it.isEditable && it.track.editableInHierarchy }

        /** Adds ([add]) or removes keys at [pos] on the attributes of [track]. */
        fun select(track: ICMvTrack_Source, pos: Int, add: Boolean) = select(getAttrListForAddOrRemove(track), pos, add)

        /** Adds ([add]: with the value they have there) or removes keys at [pos] on [attrs]. */
        fun select(attrs: List<ICMvAttr>, pos: Int, add: Boolean) {
            for (attr in attrs) {
                // Rechecked here because this overload can be given a list that
                // getAttrListForAddOrRemove did not filter.
                if (!attr.isEditable) continue
                if (add) addKey(attr, pos) else removeKey(attr, pos)
            }
        }

        /** Removes the keys at [pos] of [track] when one of its attributes has one, else adds keys. */
        fun addOrRemoveKey(track: ICMvTrack_Source, pos: Int) {
            val attrs = getAttrListForAddOrRemove(track)
            // Adds keys only when no attribute has one at pos. For example, if one of three
            // attributes has a key at 10, that key is removed and nothing is added to the other
            // two.
            select(attrs, pos, attrs.none { it.isKeyFrame(pos) })
        }

        /** Adds a key at [pos] with the value of [attr] there. */
        fun addKey(attr: ICMvAttr, pos: Int) {
            // Attributes of other types get no key. An int attribute without valueData is skipped,
            // and its value is written as a double.
            when (attr) {
                is CMvAttrF -> attr.setValueAuto(pos, attr.getDoubleValue(pos))
                is CMvAttrI -> attr.valueData?.let { it.setDoubleValueAuto(pos, it.getIntValue(pos).toDouble()) }
                is CMvAttrPt -> attr.setValueAuto(pos, attr.getPoint(pos))
            }
        }

        /**
         * Removes the key at pos. Other attribute types, and int or point attributes without value
         * data, are left as they are.
         */
        fun removeKey(attr: ICMvAttr, pos: Int) {
            when (attr) {
                is CMvAttrF -> attr.removeValueAuto(pos)
                is CMvAttrI -> attr.valueData?.removeDoubleValueAuto(pos)
                is CMvAttrPt -> attr.valueDataXY?.removePointAuto(pos)
            }
        }
    }
}
