/*
 * A serializable event that wraps one resource reference, held privately with no accessor here.
 */
package com.telvifen.cubism.doc.animation.movie.track.resource.event

import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.serialize.SerializableClass

@SerializableClass
class CResourceEvent(
        private var ref: ICResourceRef<*>
) {
}
