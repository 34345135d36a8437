package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.cubism.doc.model.ACParameterControllableHandler

/**
 * デフォーマのツリーの項目。[Node] は一つのオブジェクトの編集（ハンドラ）を指し、
 * ワープのソース操作（[WarpSourceApplyAction], [WarpSourceResetAction]）はそのソースに働く。
 */
internal object TreeItem {

    /** [handler] のオブジェクトを指すツリーの節 */
    class Node(private val handler: ACParameterControllableHandler) {

        /** この節が指すオブジェクトの編集 */
        fun target(): ACParameterControllableHandler = handler
    }
}
