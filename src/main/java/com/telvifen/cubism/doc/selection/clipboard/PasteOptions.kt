package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.util.log.AppLogger

/**
 * Record of a paste of [PartExportData]: the pasted objects whose id or guid had to change, the
 * parameters the pasted objects were mapped to and the objects the paste made.
 */
class PasteOptions {

    /** A pasted object whose id or guid was changed, and why. */
    class Change(
        val target: ACParameterControllableSource,
        val oldId: CParameterControllableId,
        val oldGuid: CParameterControllableGuid,
        val reason: String
    ) {
        /**
         * Prints the old values next to target's id and guid as they are when printed.
         */
        override fun toString(): String = "$reason : $oldId ($oldGuid) -> ${target.id} (${target.guid})"
    }

    /** A parameter of the copied objects and the parameter of the model it became. */
    class ParameterMapping(
        val oldId: CParameterId,
        val oldGuid: CParameterGuid,
        val newId: CParameterId,
        val newGuid: CParameterGuid
    )

    val changes = ArrayList<Change>()

    val parameterMappings = ArrayList<ParameterMapping>()

    val createdObjects = ArrayList<ACParameterControllableSource>()

    /**
     * Holds the old id and guid of each object from beforeChange to afterChange; a second
     * beforeChange overwrites the first.
     */
    private val pending = HashMap<ACParameterControllableSource, Pair<CParameterControllableId, CParameterControllableGuid>>()

    /** Called before the id or guid of [target] is changed. */
    fun beforeChange(target: ACParameterControllableSource) {
        /**
         * Taken before the change, so the record keeps the old values.
         */
        pending[target] = target.id to target.guid
    }

    /** Called after the id or guid of [target] was changed ([beforeChange] came first). */
    fun afterChange(target: ACParameterControllableSource, reason: String) {
        // Without a matching beforeChange nothing is recorded; removing the entry pairs each
        // beforeChange with one afterChange.
        val (oldId, oldGuid) = pending.remove(target) ?: return
        val change = Change(target, oldId, oldGuid, reason)
        changes.add(change)
        AppLogger.debug("paste : $change")
    }

    fun onParameterMapped(oldId: CParameterId, oldGuid: CParameterGuid, newId: CParameterId, newGuid: CParameterGuid) {
        parameterMappings.add(ParameterMapping(oldId, oldGuid, newId, newGuid))
    }

    fun onObjectCreated(source: ACParameterControllableSource) {
        createdObjects.add(source)
    }
}
