/*
 * Gives a grid solver the xy face model and its input. The input is one row of 17 features built
 * from the layout's normalized part sizes and part-to-part distances. Of the paired parts, only
 * the left eye, brow and ear are used.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

abstract class AutoFaceBase(private val landmarks: AutoFaceLayout) : GridSolver {
    /**
     * Loaded once per instance at construction; a missing model file leaves the runner without a
     * session, so its run returns null.
     */
    private val inferenceSession = OnnxModelRunner<Array<FloatArray>, Array<FloatArray>>(
            resolveResourcePath("data/AI/face_deformer_xy.onnx"))

    /**
     * ONNX 推理会话。
     */
    override fun getTransform(): OnnxModelRunner<Array<FloatArray>, Array<FloatArray>> = inferenceSession

    /**
     * 模型的输入特征。
     *
     * @return 特征数组，缺少某部分的坐标时为 null
     */
    override fun getGrid(): Array<FloatArray>? {
            // Append order fixes each feature's input position: 8 size values, then 9 distance
            // values. Reordering them changes what the model reads.
            val features = mutableListOf<Float>()
            // 部分基础数据
            val relFace = landmarks.getNormalizedSize(FacePart.FACE) ?: return null
            val relLEye = landmarks.getNormalizedSize(FacePart.LEFT_EYE) ?: return null
            val relLBrow = landmarks.getNormalizedSize(FacePart.LEFT_BROW) ?: return null
            val relLEar = landmarks.getNormalizedSize(FacePart.LEFT_EAR) ?: return null
            features += relFace.x
            features += relFace.y
            features += relLEye.x
            features += relLEye.y
            features += relLBrow.x
            features += relLBrow.y
            features += relLEar.x
            features += relLEar.y
            // 部分之间的相对距离
            val wLEye = landmarks.getDistance(FacePart.LEFT_EYE, FacePart.FACE) ?: return null
            val wLEar = landmarks.getDistance(FacePart.LEFT_EAR, FacePart.FACE) ?: return null
            val wLBrow = landmarks.getDistance(FacePart.LEFT_BROW, FacePart.FACE) ?: return null
            val hMouth = landmarks.getDistance(FacePart.MOUTH, FacePart.FACE) ?: return null
            val hNose = landmarks.getDistance(FacePart.NOSE, FacePart.FACE) ?: return null
            val hLBrow = landmarks.getDistance(FacePart.LEFT_EYE, FacePart.LEFT_BROW) ?: return null
            val hLEye = landmarks.getDistance(FacePart.MOUTH, FacePart.LEFT_EYE) ?: return null

            features += wLEye.x
            features += wLEye.y
            features += wLEar.x
            features += wLEar.y
            // From here on, only the y component of each distance is used.
            features += wLBrow.y
            features += hMouth.y
            features += hNose.y
            features += hLBrow.y
            features += hLEye.y
            return arrayOf(features.toFloatArray())
    }

    companion object
}
