package jp.lanlanex.movie.core

/** A listener that a player attaches to a [MovieTrack] it plays. */
interface TrackCallback
