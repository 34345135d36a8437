// Stand-in for the QuickTime bridge (QuickTime for Java), which is not available. QuickTime.isSupported()
// is false without it, so nothing reaches open(); if it is called, opening fails.
package jp.lanlanex.movie.quicktime

import jp.lanlanex.movie.core.Movie
import jp.lanlanex.movie.core.MovieException
import java.io.File

object QuickTimeLoader {
    @Throws(MovieException::class)
    fun open(file: File): Movie = throw MovieException("QuickTime is not available : " + file.path)
}
