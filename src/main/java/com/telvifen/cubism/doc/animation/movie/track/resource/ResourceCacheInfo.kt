/*
 * Pairs a resource reference with a load counter so cached data can tell whether it still matches.
 * A caller keeps a copy, incrementDataLoadNo bumps the live counter, and isChangedFrom compares
 * the live object against the copy.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.serialize.DontSerialize
import jp.lanlanex.util.DebugFlags

class ResourceCacheInfo(res: ICResourceRef<*>) {

    @Transient
    @DontSerialize
    protected var resource: ICResourceRef<*>? = res
    /** 同じ dataLoadNo を持つキャッシュデータは同じ内容を保持する */
    @Transient
    @DontSerialize
    protected var dataLoadNo = -1


    fun incrementDataLoadNo() {
        ++dataLoadNo
    }

    fun copy(): ResourceCacheInfo {
        // The copy shares the same resource object and counter value. For example, if both are at
        // 3 and the live one is incremented to 4, live.isChangedFrom(copy) becomes true.
        var info = ResourceCacheInfo(resource!!)
        info.dataLoadNo = dataLoadNo
        return info
    }

    /** オブジェクトとして参照が異なる or dataLoadNo が異なる場合に相違があると判定 */
    fun isChangedFrom(o: Any?): Boolean {
        if (o == null) {
            return true
        }
        if (o !is ResourceCacheInfo) {
            // 異常
            if (DebugFlags.isDebugMode()) {
                throw RuntimeException("Illegal State : $o")
            }
            return true
        }

        // This is an identity comparison, so two equal but distinct resource objects still count
        // as changed.
        if (resource !== o.resource) {
            return true
        }

        return dataLoadNo != o.dataLoadNo
    }
}
