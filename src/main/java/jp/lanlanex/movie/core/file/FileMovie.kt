package jp.lanlanex.movie.core.file

import jp.lanlanex.movie.core.Movie
import jp.lanlanex.movie.core.audio.AudioBuffer

/** A movie read from a file ([MovieFile]). */
class FileMovie(val file: MovieFile) : Movie(file) {
    /**
     * Null until the file is loaded; once disposed, the buffer has no samples.
     */
    override fun getAudioBuffer(): AudioBuffer? = file.getAudioBuffer()
}
