package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.animation.SnapshotUndo
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo

/**
 * The form animation of a model track: for model objects (parts, deformers, art meshes ...),
 * forms keyed at frames of the scene, shown between keys as the blend of the two forms around the
 * frame. Local forms belong to the track only; the others are the edits meant for the model.
 * Each animated object has a key attribute on the track's form edit effect, so its keys show in
 * the timeline.
 */
@SerializableClass
class FormAnimationSet {

    /** A form keyed at a frame. */
    @SerializableClass
    class FramePosAndForm {
        /**
         * Frame 0 until set. The serialize constructor leaves form unset until it is read in.
         */
        var framePos: FramePos = 0
        lateinit var form: ACForm

        @Deprecated("for serialize")
        constructor()

        constructor(framePos: FramePos, form: ACForm) {
            this.framePos = framePos
            this.form = form
        }
    }

    /** The keys of one object, in frame order. */
    @SerializableClass
    class FormAnimationAttr {
        lateinit var guid: CParameterControllableGuid
        /**
         * setupAttr sorts this list by frame. keyAt and formAt rely on that order.
         */
        val framePosKeyformList: ArrayList<FramePosAndForm> = ArrayList()

        @Deprecated("for serialize")
        constructor()

        constructor(guid: CParameterControllableGuid) {
            this.guid = guid
        }

        /** The id of the key attribute of the object on the form edit effect. */
        val attrId: CAttrId
            get() = CAttrId(ATTR_ID_PREFIX + guid.uuidString)

        /**
         * Makes the key attribute of the object on [track]'s form edit effect show the frames of
         * the keys ([isLocal] tells which set the keys are from).
         */
        fun setupAttr(track: CMvTrack_Live2DModel_Source, isLocal: Boolean) {
            // Sorted first, because the attribute values below are key indexes and formAt finds
            // the neighbouring keys by order.
            framePosKeyformList.sortWith(FramePosSortComparator())
            val effect = track.formEditEffect ?: return
            // Only the set that matches the effect's mode gets key attributes; the other set's
            // keys stay out of the timeline.
            if (effect.isLocalFormAnimation() != isLocal) return
            // Reuses the attribute with this id, otherwise adds one named by the guid.
            val attr = effect.getAttr(attrId) as? CMvAttrI
                ?: CMvAttrI(track, attrId, guid.uuidString, 0).also { effect.addAttr(it) }
            attr.setGuid(guid)
            // Cleared before refilling, so keys removed from the list also leave the timeline.
            attr.clearValue()
            // Each key's frame gets its index as value: keys at frames 0, 10 and 30 give values 0,
            // 1 and 2.
            framePosKeyformList.forEachIndexed { i, key -> attr.getValueData().setDoubleValueAuto(key.framePos, i.toDouble()) }
        }

        /**
         * The first key at exactly this frame. createKeyFrame never adds a second key at the same
         * frame.
         */
        fun keyAt(framePos: FramePos): FramePosAndForm? = framePosKeyformList.firstOrNull { it.framePos == framePos }

        /** The form at [framePos]: a key's form, or the blend of the keys around it (the nearest key outside them). */
        fun formAt(framePos: FramePos): ACForm? {
            val keys = framePosKeyformList
            // An object with no keys has no animated form.
            if (keys.isEmpty()) return null
            keyAt(framePos)?.let { return it.form }
            // After the last key the last form holds. Before the first key the first form holds
            // (next line).
            val next = keys.firstOrNull { it.framePos > framePos } ?: return keys.last().form
            val prev = keys.lastOrNull { it.framePos < framePos } ?: return next.form
            // prev < framePos < next, so the divisor is never zero. With prev at 10, next at 20
            // and frame 15, t = 0.5.
            val t = (framePos - prev.framePos).toFloat() / (next.framePos - prev.framePos)
            // A copy of prev is zeroed and filled with the weighted forms, so neither key's form
            // is changed.
            val form = prev.form.deepCopy(CopyParam.backupParam) as ACForm
            form.zero()
            form.blend(prev.form, 1f - t)
            form.blend(next.form, t)
            form.postBlend()
            return form
        }

        fun copy(param: CopyParam): FormAnimationAttr {
            val copy = FormAnimationAttr(guid)
            for (key in framePosKeyformList) {
                // Forms are deep-copied with param, so the copy shares no form with this
                // attribute.
                copy.framePosKeyformList.add(FramePosAndForm(key.framePos, key.form.deepCopy(param) as ACForm))
            }
            return copy
        }
    }

    /**
     * Keyed by object guid: at most one key list per object in each set.
     */
    private val localForms: HashMap<CParameterControllableGuid, FormAnimationAttr> = HashMap()

    private val globalForms: HashMap<CParameterControllableGuid, FormAnimationAttr> = HashMap()

    /**
     * Not serialized. setup sets it again after reading.
     */
    @DontSerialize
    @Transient
    private var track: CMvTrack_Live2DModel_Source? = null

    @Deprecated("for serialize")
    constructor()

    constructor(track: CMvTrack_Live2DModel_Source) {
        this.track = track
    }

    fun setup(track: CMvTrack_Live2DModel_Source) {
        this.track = track
        // Both sets are passed on; setupAttr skips the set that does not match the effect's mode.
        for (attr in localForms.values) attr.setupAttr(track, true)
        for (attr in globalForms.values) attr.setupAttr(track, false)
    }

    /** The keys of every animated object, local or for the model. */
    fun getFormMap(isLocal: Boolean): HashMap<CParameterControllableGuid, FormAnimationAttr> =
        if (isLocal) localForms else globalForms

    private val currentFrame: FramePos
        get() = track?.sceneSource?.timelineInfo?.selectionEnd ?: 0

    /** The frame forms are shown at now. */
    fun getFrameSteppedFrame(): FramePos = currentFrame

    /** The form of object [guid] at [framePos], or null when it is not animated. */
    fun getFormAt(guid: CParameterControllableGuid, framePos: FramePos, isLocal: Boolean): ACForm? =
        getFormMap(isLocal)[guid]?.formAt(framePos)

    /** The form of [guid] keyed at the current frame, which an edit may change; null when there is no key there. */
    fun getEditableKeyformAt(guid: CParameterControllableGuid, isLocal: Boolean): ACForm? =
        getFormMap(isLocal)[guid]?.keyAt(currentFrame)?.form

    /**
     * Keys object [guid] at [framePos] with a copy of its form there ([fromCurrentForm]: the form
     * the animation shows; else the object's own form); an existing key is returned as it is.
     * With [notify] the track is marked changed.
     *
     * @return the keyed form; null when the object has no form
     */
    fun createKeyFrame(guid: CParameterControllableGuid, framePos: FramePos, fromCurrentForm: Boolean, isLocal: Boolean, notify: Boolean): ACForm? {
        val track = this.track ?: return null
        val map = getFormMap(isLocal)
        // Created on demand and removed again below when no form is found, so no empty entry is
        // left behind.
        val attr = map.getOrPut(guid) { FormAnimationAttr(guid) }
        // An existing key's form is returned itself, not copied, so edits to it change the key.
        attr.keyAt(framePos)?.let { return it.form }
        // Falls back to the object's first keyform when fromCurrentForm is false or the animation
        // has no form there.
        val base = (if (fromCurrentForm) attr.formAt(framePos) else null)
            ?: track.model.allObjects.firstOrNull { it.guid == guid }?.keyforms?.firstOrNull()
            ?: run {
                if (attr.framePosKeyformList.isEmpty()) map.remove(guid)
                return null
            }
        // formAt can return another key's own form, so the copy keeps each key's form separate.
        val form = base.deepCopy(CopyParam.backupParam) as ACForm
        attr.framePosKeyformList.add(FramePosAndForm(framePos, form))
        // Sorts the new key into place and rewrites the timeline attribute.
        attr.setupAttr(track, isLocal)
        if (notify) track.setDirty()
        return form
    }

    /** Forgets the forms blended for display, so they are built again from the keys. */
    /** The keyforms of every object, local and global. */
    fun getAllKeyformsForObjects(): List<FormAnimationAttr> = localForms.values + globalForms.values

    fun resetCache() {
        // Rebuilds the key attributes of both sets. Does nothing before a track is set.
        track?.let { setup(it) }
    }

    /** Undo of the keys of one set ([isLocal]) around an edit in [main]. */
    fun prepareUndo(main: CModelingEditMode_Main, isLocal: Boolean): ACUndoable = snapshotUndo(isLocal)

    /** Undo of the keys of both sets. */
    fun prepareUndoForAllFrames(): ACUndoable = GroupUndo("Form Animation").apply {
        // Both sets are captured here, before the change.
        addEdit(snapshotUndo(true))
        addEdit(snapshotUndo(false))
    }

    private fun snapshotUndo(isLocal: Boolean): ACUndoable =
        SnapshotUndo("Form Animation", { captureMap(isLocal) }, { restoreMap(isLocal, it) })

    /** A copy of the keys for [track] (a copied track). */
    fun copyFor(track: CMvTrack_Live2DModel_Source, param: CopyParam): FormAnimationSet {
        val copy = FormAnimationSet(track)
        // Keys are deep-copied with param. The copy's key attributes are only set up when setup is
        // called on it.
        for ((guid, attr) in localForms) copy.localForms[guid] = attr.copy(param)
        for ((guid, attr) in globalForms) copy.globalForms[guid] = attr.copy(param)
        return copy
    }

    private fun captureMap(isLocal: Boolean): Map<CParameterControllableGuid, FormAnimationAttr> =
        getFormMap(isLocal).mapValues { it.value.copy(CopyParam.backupParam) }

    private fun restoreMap(isLocal: Boolean, state: Map<CParameterControllableGuid, FormAnimationAttr>) {
        val map = getFormMap(isLocal)
        map.clear()
        // Copied again on restore, so the snapshot stays unchanged for further undo and redo.
        map.putAll(state.mapValues { it.value.copy(CopyParam.backupParam) })
        track?.let { t ->
            t.formEditEffect?.let { effect ->
                if (effect.isLocalFormAnimation() == isLocal) {
                    // filter builds a list first, so removing from attrList in the loop does not
                    // change what is iterated. This removes objects no longer in the set from the
                    // timeline.
                    for (attr in effect.attrList.filter { it.id.idString.startsWith(ATTR_ID_PREFIX) }) effect.removeAttr(attr)
                }
            }
            for (attr in map.values) attr.setupAttr(t, isLocal)
            t.setDirty()
        }
    }

    /**
     * restoreMap removes every attribute whose id starts with ATTR_ID_PREFIX, so other attribute
     * ids must not start with it.
     */
    companion object {
        /** What the ids of the key attributes start with, before the object's guid. */
        const val ATTR_ID_PREFIX = "Form__"
    }
}
