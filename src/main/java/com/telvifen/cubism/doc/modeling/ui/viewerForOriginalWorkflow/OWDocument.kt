package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.ModelData

/**
 * ビューアで開いているモデル1つ (比べる相手として選べるもの)。
 */
interface OWDocument {
    /** モデルの model3.json。読み込む前は null */
    val project: OWData_Project?

    val modelData: ModelData?
}
