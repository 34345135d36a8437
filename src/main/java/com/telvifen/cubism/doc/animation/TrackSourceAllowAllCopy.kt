/*
 * Filter on track sources that accepts every source, always returning true.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source

private val TrackSourceAllowAllCopy = { source: ICMvTrack_Source -> true }
