package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.res.ACResourceEntry
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.cubism.doc.animation.movie.track.resource.TrackResourceContext
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.util.UUOption

/**
 * Actions on the resources of an animation: removing them (with or without the tracks that use
 * them) and reading them again.
 */
object ResourceActions {
    /** What to do with a resource that tracks still use. */
    enum class RemoveMode {
        /** Keep the resource (remove nothing). */
        CANCEL_IF_USING,
        /** Remove the resource and the tracks that use it. */
        REMOVE_WITH_TRACKS
    }

    /** The entries to remove for [entries], each once (a group goes with all it holds). */
    fun collectResources(entries: List<ACResourceEntry>): List<ACResourceEntry> = entries.distinct()

    /** The resources in [entries] and in the groups among them. */
    private fun resourcesOf(entries: List<ACResourceEntry>): List<ICResourceRef<*>> =
        entries.flatMap { entry ->
            when (entry) {
                is CResourceData -> listOf(entry.resourceRef)
                is CResourceGroup -> entry.allResourceData.map { it.resourceRef }
                else -> emptyList()
            }
        }.distinct()

    /** The tracks of every scene of [content] that use [resource]. */
    fun findUsers(content: CAnimationFileContent, resource: ICResourceRef<*>): List<ICMvTrack_Source> =
        content.animation.scenes.flatMap { it.allTracks }
            .filter { track -> track is ICMvTrack_Linked<*> && runCatching { track.resourceGuid }.getOrNull() == resource.guid }

    /**
     * Asks whether to remove [entries]; when tracks use their resources the question says so.
     *
     * @return whether the user agreed
     */
    fun confirmRemove(content: CAnimationFileContent, entries: List<ACResourceEntry>): Boolean {
        // With nothing to remove, returns false without asking, as if the user had cancelled.
        if (entries.isEmpty()) return false
        // Groups count through all their resource data. findUsers walks every track of every scene
        // once for each resource.
        val used = resourcesOf(entries).filter { findUsers(content, it).isNotEmpty() }
        val names = entries.joinToString("\n") { it.name }
        // Used resources are listed after a blank line, each marked with "* ", below the entry
        // names.
        val message = if (used.isEmpty()) names else names + "\n\n" + used.joinToString("\n") { "* " + it.name }
        return UUOption.confirmYesCancelOnFrame(message)
    }

    /**
     * Removes [entries]: their resources with the tracks that use them, and the groups among them;
     * with [notify] the project and canvas are refreshed.
     */
    fun removeResources(pack: CECompletePack, content: CAnimationFileContent, entries: List<ACResourceEntry>, notify: Boolean) {
        // Passes false so nothing is refreshed per resource; the views are refreshed once below,
        // after the groups are gone.
        for (resource in resourcesOf(entries)) removeResource(pack, content, resource, RemoveMode.REMOVE_WITH_TRACKS, false)
        // Groups are removed only after their resources. A group without a parent stays.
        for (group in entries.filterIsInstance<CResourceGroup>()) group.parentGroup?.remove(group)
        content.updateLastModifiedTimeOfAllDocs()
        if (notify) refreshViews(pack, content)
    }

    /**
     * Removes [resource] from the animation. While tracks use it, [mode] decides: keep it, or
     * remove those tracks too. With [notify] the project and canvas are refreshed.
     *
     * @return whether the resource was removed
     */
    fun removeResource(pack: CECompletePack, content: CAnimationFileContent, resource: ICResourceRef<*>, mode: RemoveMode, notify: Boolean): Boolean {
        // Tracks that use the resource are taken out before it, so no track is left linked to a
        // removed resource.
        val users = findUsers(content, resource)
        if (users.isNotEmpty()) {
            if (mode == RemoveMode.CANCEL_IF_USING) return false
            for (track in users) {
                // Detached from its parent before it is disposed. A track without a parent is
                // still disposed.
                track.parent?.removeChild(track)
                track.dispose()
            }
        }
        val removed = content.animation.resourceManager.removeResource(resource)
        // Disposed only when the manager really removed it; a resource it did not hold is left
        // alone.
        if (removed) resource.dispose(false)
        // Documents are marked modified whether or not the manager removed the resource.
        content.updateLastModifiedTimeOfAllDocs()
        if (notify) refreshViews(pack, content)
        return removed
    }

    /** Reads the resources of the tracks of [scene] (those not read yet). */
    fun loadResources(scene: CSceneSource) {
        for (track in scene.allTracks) {
            if (track !is ICMvTrack_Linked<*>) continue
            try {
                track.resourceRef.init(TrackResourceContext.defaultContext)
            } catch (e: IllegalStateException) {
                // a track whose resource is not in the animation stays without data
            }
            // Marked dirty even when reading failed, so the track is drawn again without data.
            track.setDirty()
        }
    }

    /** Reads the resources of [scene] and rebuilds what shows it. */
    fun refresh(scene: CSceneSource) {
        loadResources(scene)
        // A scene that is not open in a document only gets its resources read.
        scene.document?.resetAllViewContext()
    }

    private fun refreshViews(pack: CECompletePack, content: CAnimationFileContent) {
        // Every scene document of the file is reset, not only the one shown, because removed
        // tracks can come from any scene.
        for (doc in content.sceneDocs) doc.resetAllViewContext()
        pack.updateProject()
        pack.repaintCanvas()
    }
}
