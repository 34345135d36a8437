package jp.lanlanex.movie.core

/** A failure to open, read or play a movie or sound. */
class MovieException : Exception {
    /**
     * For failures this code detects itself.
     */
    constructor(message: String) : super(message)

    /**
     * Wraps a library failure, keeping it as the cause.
     */
    constructor(cause: Throwable) : super(cause)
}
