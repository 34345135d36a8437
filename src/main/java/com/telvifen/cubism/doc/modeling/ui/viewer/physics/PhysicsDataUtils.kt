package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import kotlin.math.roundToInt

/**
 * Checks the physics settings of the viewer's model against the model when the viewer opens, and
 * mends what no longer fits.
 */
class PhysicsDataUtils(private val viewerData: ViewerData) {

    /**
     * Mends the settings: inputs that read a parameter the model no longer has are removed, and the
     * weights of the inputs of one type are cut back to the maximum total; outputs that drive a
     * parameter the model no longer has are removed.
     */
    fun validate(): ValidationResult {
        val modelSource = viewerData.modelSource
        // The guid set keeps the input and output lookups below constant time.
        val parameters = modelSource.parameterSourceSet.sources.map { it.guid }.toSet()
        val maxTotal = CPhysicsController.maxTotalWeight()
        var inputsMended = false
        var outputsMended = false
        for (source in modelSource.physicsSettingsSourceSet.sources) {
            // `or` rather than `||` makes removeIf run for every setting, even after the flag is
            // already set.
            inputsMended = source.inputs.removeIf { it.source == null || it.source !in parameters } or inputsMended
            // The cap applies per input type, in list order. With a maximum of 100 and weights 60
            // and 70, the second becomes 40 and the remainder reaches 0.
            for ((_, inputs) in source.inputs.groupBy { it.type }) {
                var left = maxTotal
                for (input in inputs) {
                    if (input.weight > left) {
                        // Rounding can take the remainder below zero, so a capped weight is held
                        // at 0.
                        input.weight = left.coerceAtLeast(0f)
                        inputsMended = true
                    }
                    left -= input.weight.roundToInt()
                }
            }
            outputsMended = source.outputs.removeIf { it.destination == null || it.destination !in parameters } or outputsMended
            // The flags are not reset per setting, so once one is set, every later setting is
            // updated too.
            if (inputsMended || outputsMended) source.updatePhysicsSettings()
        }
        if (inputsMended || outputsMended) viewerData.document.updateLastModifiedTime()
        return ValidationResult(inputsMended, outputsMended)
    }

    /**
     * What [validate] mended.
     *
     * @param maxIndexUpdated inputs were mended
     * @param indexNoUpdated outputs were mended
     */
    class ValidationResult(private val maxIndexUpdated: Boolean, private val indexNoUpdated: Boolean) {
        fun isMaxIndexUpdated(): Boolean = maxIndexUpdated
        fun isIndexNoUpdated(): Boolean = indexNoUpdated
    }
}
