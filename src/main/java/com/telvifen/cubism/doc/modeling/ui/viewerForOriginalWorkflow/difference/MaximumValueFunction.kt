/*
 * Function object that returns a parameter's maximum value, boxed as Any.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.sdk.cubism.core.CubismParameterView

object MaximumValueFunction : (CubismParameterView) -> Any{

    override fun invoke(param: CubismParameterView): Any {
        return param.maximumValue
    }
}
