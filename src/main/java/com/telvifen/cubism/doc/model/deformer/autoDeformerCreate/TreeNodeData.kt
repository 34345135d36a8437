/*
 * Contract for tree payloads: a display name and an optional guid.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.type.CParameterControllableGuid

interface TreeNodeData {
    val name:String
    val controllableGuid:CParameterControllableGuid?
}
