/*
 * Filter that accepts every parameter-controllable source by delegating to a constant-true lambda.
 */
package com.telvifen.cubism.doc.model

object AlwaysTrueFilter : (ACParameterControllableSource) -> Boolean by { true }
