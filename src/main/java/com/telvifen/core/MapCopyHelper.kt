/*
 * Clears this map and refills it from srcMap, deep-copying ICopyable keys and values.
 */
package com.telvifen.core

/** srcMap の内容を、このマップへ deep copy する */
fun <Key, Value> MutableMap<Key, Value>.copyMapReversed(srcMap: MutableMap<Key, Value>,
                                                         copyParam: CopyParam = CopyParam.backupParam
) {
    MapDeepCopier.copyInto(srcMap, this, copyParam)
}
