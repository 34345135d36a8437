/*
 * Abstract EditLockPolicy base that stores the given control point id in a protected, read-only
 * field.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.type.CArtPathPointGuid
import unnamed.EditLockPolicy

abstract class ControlPointBase(ctrlPtId: CArtPathPointGuid) : EditLockPolicy {

    protected val ctrlPointId: CArtPathPointGuid = ctrlPtId
}
