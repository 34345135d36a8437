/*
 * Holds a single observable float that starts at 100.
 */
package com.telvifen.cubism.view

class PercentHolder {

    val percentValue: PercentValue = PercentValue()

    class PercentValue : ObservableValue2<Float>(100f)
}
