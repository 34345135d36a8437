package jp.lanlanex.movie.core

/** A named point in time of a movie, in seconds. */
class CuePoint(val time: Double, val name: String)
