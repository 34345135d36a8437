package com.telvifen.core.id

/**
 * A set of ids already in use, filled with [add]; [createFreeId] then makes an id that is not
 * among them.
 */
class IdSet : IdManager() {

    fun add(id: Id) {
        ids.add(id)
        idStrings.add(id.idString)
    }

    override fun addId(id: Id): Id {
        add(id)
        return id
    }

    /**
     * useIncrement is ignored: the id is kept exactly as given.
     */
    override fun addExistingId(id: Id, useIncrement: Boolean) {
        add(id)
    }

    /**
     * Ids are compared by their idString, so two Id objects with the same string count as one.
     */
    override fun containsId(id: Id): Boolean = idStrings.contains(id.idString)

    override fun containsIdString(s: String): Boolean = idStrings.contains(s)
}
