package com.telvifen.cubism.doc.animation.movie.effect.attr

import com.telvifen.core.ICopyable

/**
 * A keyed datum placed at a frame of a timeline. Sequences keep these in arrays sorted by [pos]
 * (see [PosDataOps]).
 */
interface ICPosData : ICopyable {
    /** The frame the datum sits on. */
    var pos: Int
}
