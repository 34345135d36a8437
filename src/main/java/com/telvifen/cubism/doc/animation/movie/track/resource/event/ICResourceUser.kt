package com.telvifen.cubism.doc.animation.movie.track.resource.event

/**
 * A user of a linked resource (a track), told when the resource has been read again.
 */
interface ICResourceUser {
    /** The resource of [re] has been reloaded (its file changed or was replaced). */
    fun reloadPerformed(re: CResourceEvent)
}
