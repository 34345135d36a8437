package com.telvifen.core

object MapDeepCopier {
    /** Copy map entries into a destination map using deep-copy semantics.
     *
     *  For each entry in the source map:
     *  - If the key implements ICopyable, the copy operation is applied to it.
     *  - If the value implements ICopyable, the copy operation is applied to it.
     *  - Otherwise, the object reference is copied directly for both key and value.
     *
     *  The destination map is cleared before copying begins.
     *
     *  @param srcMap The source map to copy from
     *  @param dstMap The destination map to populate
     *  @param copyParam Controls which object instances are re-created
     *                  and how deep-copy behavior is applied.
     */
    fun <Key, Value> copyInto(srcMap:MutableMap<Key,Value>, dstMap: MutableMap<Key, Value>, copyParam: CopyParam) {
        // dstMap is cleared first, so nothing from it survives; srcMap being the same map as
        // dstMap would leave it empty.
        dstMap.clear()

        for (entry in srcMap.entries) {
            val key   = entry.key
            val value = entry.value

            // Keys and values are copied separately. If two keys deep-copy to equal keys, the
            // later entry replaces the earlier one.
            dstMap[
                (if (key   is ICopyable) key  .deepCopy(copyParam) else key) as Key
            ] =
            (if (value is ICopyable) value.deepCopy(copyParam) else value) as Value
        }
    }
}
