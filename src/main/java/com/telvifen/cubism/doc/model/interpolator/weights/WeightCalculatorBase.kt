/*
 * An empty abstract base for WeightCalculator implementations such as BracketWeightCalculator.
 */
package com.telvifen.cubism.doc.model.interpolator.weights

abstract class WeightCalculatorBase : WeightCalculator {


}
