package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance

/**
 * すべて許可
 */
private val TrackInstanceAllowAllCopy = { instance: ICMvTrack_Instance -> true }
