package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.CPoint

/**
 * パラメータブックマークの元: something a bookmark is made from (a label, a marker ...), [key]
 * identifying it, for the track [holder]: its name and the parameters it collects.
 */
abstract class ParameterBookmarkAdapter(
    val key: Any,
    val holder: IParameterBookmarkHolder,
) {
    /** The name of the bookmark. */
    abstract val name: String

    /** The IDs of the parameters of the bookmark. */
    abstract fun collectParamIds(): List<CParameterId>

    /** Whether the parameter [id] may be in the bookmark. */
    abstract fun acceptsParam(id: CParameterId): Boolean

    /** The track the bookmark belongs to. */
    fun bookmarkHolder(): IParameterBookmarkHolder = holder

    /** Remembers where the bookmark's window was last shown (nothing is kept by default). */
    open fun setWindowPos(point: CPoint) {}

    /**
     * Shared checks that need no adapter instance.
     */
    companion object {
        /** Whether a bookmark can be made from [drawable]: it is shown and has parameters on it. */
        fun acceptsDrawable(drawable: ACDrawable): Boolean =
            drawable.source.isVisible && drawable.source.keyformGridSource.keyformBindings.isNotEmpty()
    }
}
