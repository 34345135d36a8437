/*
 * Function object that returns a parameter's minimum value, boxed as Any.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.sdk.cubism.core.CubismParameterView

object MinimumValueFunction : (CubismParameterView) -> Any {

    override fun invoke(param: CubismParameterView): Any {
        return param.minimumValue
    }
}
