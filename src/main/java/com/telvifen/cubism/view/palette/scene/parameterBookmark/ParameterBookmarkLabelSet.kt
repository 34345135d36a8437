/*
 * Holds a track's serializable list of bookmark key objects plus an owner track source that is not
 * serialized.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.addAllInto
import com.telvifen.type.toCArrayList

@SerializableClass
class ParameterBookmarkLabelSet : ICopyable {
    /**
     * Because it is not serialized, the owner has to be set again through setup or the owner
     * constructor.
     */
    @DontSerialize
    var owner: ICMvTrack_Source? = null

    constructor()
    constructor(_owner: ICMvTrack_Source) {
        owner = _owner
    }

    @Deprecated("#-#トラック並びの整合性のためにParameterBookmarkLabelCarrierTrackSet経由以外で操作しない。")
    @Serialize
    val labels: CArrayList<CustomListKeyObject> = toCArrayList<CustomListKeyObject>()

    /**
     * Appends deep copies of the source's labels without clearing existing ones or copying the
     * owner; a source of any other type fails the cast.
     */
    override fun reinit(copyable: ICopyable, param: CopyParam) {
        copyable.let {
            val src = it as ParameterBookmarkLabelSet
            this.labels.addAllInto(src.labels.map { it.deepCopy(param) })
        }
    }

    fun setup(_owner: ICMvTrack_Source) {
        owner = _owner
    }

    /**
     * Casts the copy from the inherited deepCopy to this type, failing if that copy is null.
     */
    override fun deepCopy(param: CopyParam): ParameterBookmarkLabelSet
            = super.deepCopy(param)!! as ParameterBookmarkLabelSet
}
