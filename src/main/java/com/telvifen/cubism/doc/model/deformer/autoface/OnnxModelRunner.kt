/*
 * Wraps an ONNX Runtime session for one model file. The session opens at construction, or stays
 * null when the file is absent, and then run returns null. Each run feeds the input tensor to the
 * session's first input and returns the first output's value.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.util.Collections

class OnnxModelRunner<InputType, OutputType>(modelPath: String) {
    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session = createSession(modelPath)

    fun run(input: InputType): OutputType? {
        if (session == null) return null
        val tensor = OnnxTensor.createTensor(environment, input)
        try {
            val ton = session.run(Collections.singletonMap(
                    session.inputNames.iterator().next(),
                    tensor))
            try {
                return ton.get(0).value as OutputType?
            } finally {
                // The result and the tensor are both closed in finally blocks, even if the run or
                // the cast throws.
                ton.close()
            }
        } finally {
            tensor.close()
        }
    }

    private fun createSession(path: String): OrtSession? {
        if (!File(path).exists()) return null
        return environment.createSession(path, OrtSession.SessionOptions())
    }
}
