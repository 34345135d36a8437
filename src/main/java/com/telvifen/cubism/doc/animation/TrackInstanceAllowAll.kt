package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance

/**
 * すべて許可
 */
private val TrackInstanceAllowAll = { instance: ICMvTrack_Instance -> true }
