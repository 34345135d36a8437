package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CTrackGuid
import com.telvifen.util.verify.VerifyState

/**
 * A folder of tracks. The root track of every scene is a group; a group may hold further groups.
 * The children are kept in timeline order (the first child is the top row).
 */
@SerializableClass
class CMvTrack_Group_Source : ICMvTrack_Source {

    private val children: ArrayList<ICMvTrack_Source> = ArrayList()

    @Deprecated("for serialize")
    constructor() : super()

    constructor(sceneSource: CSceneSource, name: String, guid: CTrackGuid = CTrackGuid(), withVisualEffect: Boolean = true) :
        super(sceneSource, name, guid) {
        if (withVisualEffect) {
            val effect = CMvEffect_VisualDefault(this, auto_created = true)
            effectManager.addEffect(effect)
            visualEffect = effect
        }
    }

    /** The tracks directly in this group. */
    val childTracks: List<ICMvTrack_Source>
        get() = children

    /** The children whose linked resource (if any) can be read. */
    val linkValidChildTracks: List<ICMvTrack_Source>
        get() = children.filter { it.isSourceValid }

    /** Every track below this group, depth first (a group before its children). */
    val allChildTracks: List<ICMvTrack_Source>
        get() = children.flatMap { if (it is CMvTrack_Group_Source) listOf(it) + it.allChildTracks else listOf(it) }

    /** Adds [child] at [index] (at the end when negative) and puts it in this group's scene. */
    fun addChild(child: ICMvTrack_Source, index: Int = -1) {
        // Detached from its old parent first, so a track is never in two groups. A move within
        // this group also removes it first, so [index] counts positions after that removal.
        child.parent?.removeChild(child)
        if (index < 0 || index > children.size) children.add(child) else children.add(index, child)
        child.parent = this
        // Only a group that is already in a scene sets up the child, and only when the child
        // belongs to another scene.
        get_sceneSource()?.let { if (child.get_sceneSource() !== it) child.setup(it) }
        setDirty()
    }

    fun removeChild(child: ICMvTrack_Source): Boolean {
        if (!children.remove(child)) return false
        // A child whose parent already points at another group keeps that parent.
        if (child.parent === this) child.parent = null
        setDirty()
        return true
    }

    /** Puts [tracks] in place of the children (restoring an earlier order); used by undo. */
    internal fun replaceChildren(tracks: List<ICMvTrack_Source>) {
        children.clear()
        children.addAll(tracks)
        // Each restored track is pointed back at this group.
        for (child in tracks) child.parent = this
        setDirty()
    }

    /** Index of [child] in this group, or -1. */
    fun getChildPos(child: ICMvTrack_Source): Int = children.indexOf(child)

    override fun createInstance(): CMvTrack_Group_Instance = CMvTrack_Group_Instance(this)

    override fun setup(sceneSource: CSceneSource) {
        super.setup(sceneSource)
        for (child in children) {
            // Restores every child's parent link, then sets the child up in the same scene;
            // subgroups do the same for theirs.
            child.parent = this
            child.setup(sceneSource)
        }
    }

    override fun verify(forced: Boolean, verifyState: VerifyState) {
        super.verify(forced, verifyState)
        for (child in children) child.verify(forced, verifyState)
    }

    override fun dispose() {
        for (child in children) child.dispose()
    }

    override fun setDirty() {
        super.setDirty()
        // Marks each enclosing group dirty, stopping at the first one that already is.
        parent?.let { if (!it.isDirty) it.setDirty() }
    }

    override fun deepCopy(param: CopyParam): CMvTrack_Group_Source {
        val copy = CMvTrack_Group_Source()
        copy.reinit(this, param)
        return copy
    }

    /** Copies the group with copies of its children. */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // Copies only from another group.
        if (source !is CMvTrack_Group_Source) throw IllegalStateException("reinit type mismatch : $source")
        super.reinit(source, param)
        children.clear()
        for (child in source.children) {
            // Each child is deep-copied with the same param and subgroups copy their own children,
            // so the whole subtree is copied.
            val copy = child.deepCopy(param) as ICMvTrack_Source
            // Each copy points at the new group, not at the source group.
            copy.parent = this
            children.add(copy)
        }
    }
}
