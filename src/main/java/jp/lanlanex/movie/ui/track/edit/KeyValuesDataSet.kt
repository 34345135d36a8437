package jp.lanlanex.movie.ui.track.edit

import com.telvifen.serialize.SerializableClass
import java.awt.Rectangle

/**
 * Keys copied out of a timeline selection (the older template format). Each set is indexed by
 * selection, then attribute row and column: [attrIDs] holds the attribute ids, [keys] the value
 * at each frame of the selection (null where there is no key).
 */
@SerializableClass
class KeyValuesDataSet {
    /** The selected ranges: x the first frame, width the number of frames. */
    var srcSelectR: Array<Rectangle> = arrayOf()

    /**
     * Indexed [selection][row][column].
     */
    var attrIDs: Array<Array<Array<Any>>> = arrayOf()

    /**
     * Indexed [selection][row][column][frame], one entry for each frame of the selection's width.
     */
    var keys: Array<Array<Array<Array<Any?>>>> = arrayOf()
}
