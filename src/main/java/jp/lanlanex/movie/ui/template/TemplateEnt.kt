package jp.lanlanex.movie.ui.template

import com.telvifen.serialize.SerializableClass
import jp.lanlanex.movie.ui.track.edit.KeyValuesDataSet

/** An animation template of the older format: the keys it holds. */
@SerializableClass
class TemplateEnt {
    /**
     * Null until a template is read into it; no code in this class sets it.
     */
    private var keyset: KeyValuesDataSet? = null
}
