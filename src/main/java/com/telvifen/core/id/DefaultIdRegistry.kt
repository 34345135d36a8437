/*
 * Keeps ids in two groups held by IdManager: existing ids, which can be checked for a duplicate id
 * string when added, and other ids, which are added unchecked. Lookups search both groups.
 */
package com.telvifen.core.id

class DefaultIdRegistry : IdManager() {
    override fun addExistingId(id: Id, checkExisting: Boolean) {
        if (checkExisting && idStrings.contains(id.idString)) throw IllegalStateException("id $id is already used")
        ids.add(id); idStrings.add(id.idString)
    }

    override fun addId(id: Id): Id {
        otherIds.add(id); otherIdStrings.add(id.idString)
        return id
    }

    override fun containsId(id: Id): Boolean {
        return idStrings.contains(id.idString) || otherIdStrings.contains(id.idString)
    }

    override fun containsIdString(s: String): Boolean {
        return idStrings.contains(s) || otherIdStrings.contains(s)
    }

    /**
     * Only the existing group's strings are copied out.
     */
    fun getIdStringList(): List<String> {
        return idStrings.toList()
    }

    companion object
}
