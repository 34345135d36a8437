/*
 * Abstract java.awt.Composite base that stores an opacity value and a clipping flag on each
 * instance, and keeps companion integers set to 0 through 3 and to 0 and 1.
 */
package com.telvifen.graphics.psd.blend

import com.telvifen.serialize.SerializableClass
import java.awt.Composite

@SerializableClass
abstract class ACComposite : Composite {

    //----[work valiables] ----------------------------------------------
    private var alpha01 = 0.0
    private var clip = false

    //----[compositecontext static work]-----------------------------------------------
    companion object {
        private var A = 0
        private val R = 1
        private val G = 2
        private val B = 3

        private var NORMAL = 0
        private val CLIPPING = 1
    }
}
