package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * The node of a track in the inspector tree: the track's name and type, with its effects (and,
 * for a group, its child tracks) below it.
 */
class TrackTreeAccess(private val track: ICMvTrack_Source) : ListTreeAccess(track, track.name) {

    override fun getText(selector: TreeSelector): String = "${track.name} < ${track.javaClass.simpleName} >"

    override fun getChildren(selector: TreeSelector): List<*> {
        // A new list, so adding a group's children leaves the effect list alone. Effects come
        // before child tracks.
        val children = ArrayList<Any?>(track.effectManager.effectList)
        if (track is CMvTrack_Group_Source) children.addAll(track.childTracks)
        return children
    }
}
