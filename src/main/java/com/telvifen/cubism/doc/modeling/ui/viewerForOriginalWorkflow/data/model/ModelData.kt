/*
 * Common base for an opened model. Subclasses supply the parts, parameters, source file and
 * textures. init binds the project and rebuilds the hit areas from its model setting, so it must
 * run before modelJsonData is read.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea.HitAreaData
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import java.io.File

/**
 * ビューアで開いたモデル: パーツ、パラメータ、テクスチャ、当たり判定。
 */
abstract class ModelData : ICTreeAccessible {
    /** パーツ (ID と不透明度) */
    class Part(val id: String, val opacity: Float)

    /** パラメータ。名前は cdi3.json の表示名で置き換えられる */
    class Parameter(val id: String, var name: String, val min: Float, val max: Float, val default: Float)

    abstract val parts: List<Part>

    abstract val params: List<Parameter>

    /** モデルの元のファイル (moc3) */
    abstract val srcFile: File?

    abstract val textures: List<AOWData_Texture>

    val hitAreas: MutableList<HitAreaData> = ArrayList()

    /** モデルを持つプロジェクト (model3.json)。[init] で入る */
    lateinit var modelJsonData: OWData_Project
        private set

    open fun init(project: OWData_Project) {
        modelJsonData = project
        // 当たり判定は model3.json から
        hitAreas.clear()
        // Clearing first makes a repeated init replace the hit areas rather than append to them.
        // Hit areas without an ID are skipped.
        project.model3JsonWrapper?.setting?.hitAreas?.forEach { hitAreas += HitAreaData(it.id ?: return@forEach, it.name) }
    }

    /** 表示の準備 (テクスチャなど) */
    abstract fun setup()

    /** 全パラメータを既定値に戻す */
    abstract fun setDefaultParameterValue()
}
