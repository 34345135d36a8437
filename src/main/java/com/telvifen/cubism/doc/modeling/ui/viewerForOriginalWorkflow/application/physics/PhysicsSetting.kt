/*
 * Display data for one physics setting, built by the physics entry: its name, the input parameters
 * with their kinds, the output parameter names and the pendulum count.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.parameter.ParameterKinds

/**
 * 物理演算の設定1つ (physics3.json の PhysicsSettings の1項目): 入力・出力のパラメータと振り子の数。
 */
class PhysicsSetting(
    val name: String,
    val inputs: List<Input>,
    val outputs: List<Output>,
    val pendulumCount: Int,
) {
    /** 入力: パラメータの表示名と種類 (種類の分からない入力は null) */
    class Input(val name: String, val kind: ParameterKinds.ParameterKind?)

    class Output(val name: String)
}
