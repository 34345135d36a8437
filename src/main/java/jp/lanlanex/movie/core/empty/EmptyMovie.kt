package jp.lanlanex.movie.core.empty

import jp.lanlanex.movie.core.Movie

/** A movie with no picture and no sound, for files that cannot be read here. */
class EmptyMovie : Movie(com.telvifen.cubism.doc.animation.movie.support.EmptyMovie())
