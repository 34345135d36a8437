/*
 * An open, list-backed set of Guids whose methods subclasses may override; guids returns the same
 * list read-only, so later changes show through it.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import com.telvifen.type.Guid

open class GuidSelection {
    private val _guids: MutableList<Guid> = mutableListOf()
    val guids: List<Guid>
        get() = _guids

    open fun addGuid(guid: Guid) {
        // Duplicates are kept, so one Guid can appear twice and removeGuid then drops only the
        // first match.
        _guids.add(guid)
    }

    open fun removeGuid(guid: Guid) {
        _guids.remove(guid)
    }

    open fun containsGuid(guid: Guid): Boolean = _guids.contains(guid)

    open fun clearGuids() {
        _guids.clear()
    }
}
