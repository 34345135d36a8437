/*
 * Common shape of groups and leaves: a source plus a sortable draw order.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

interface DrawOrderItem{
    val itemSource : ACParameterControllableSource
    var drawOrder : Int
}
