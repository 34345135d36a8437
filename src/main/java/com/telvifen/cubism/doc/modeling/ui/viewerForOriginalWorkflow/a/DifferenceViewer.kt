/*
 * Shows two SDK models side by side in a window with two tabs: one table for drawables and one for
 * parameters. createTable joins the ID maps of both models into rows of left values, an empty
 * separator and right values. DifferencePicker renders the cells. Selecting drawable rows writes
 * the selected IDs into diffSelectedDrawables of both models. On window closing,
 * DifferenceViewerClearSelection is called with the other model and this viewer.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.a

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWData_ModelSDK
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.CullingLabelFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.DefaultValueFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.DifferencePicker
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.DifferenceViewerClearSelection
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.MaskNamesFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.MaximumValueFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.MinimumValueFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.TriangleCountFunction
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference.VertexCountFunction
import com.telvifen.sdk.cubism.core.CubismDrawableView
import com.telvifen.sdk.cubism.core.CubismParameterView
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CTabbedPane
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.CFrame
import javax.swing.table.DefaultTableModel

/**
 * 2つのモデルの違いを表で並べる窓: ドローアブル (頂点数、三角形数、マスク、カリング) と
 * パラメータ (最小、最大、既定値)。左右で値の違う欄は色が変わる。ドローアブルの行を選ぶと、
 * 両方のモデルでそのドローアブルが選ばれる。
 */
class DifferenceViewer(
    /** 左 (このビューアの) モデル */
    val modelSdk: OWData_ModelSDK,
    /** 右 (比べる) モデル */
    private val other: OWData_ModelSDK,
) {
    /**
     * The title is the translated format filled with the left moc3 name, followed by the right
     * model's name.
     */
    private val frame = CFrame(String.format(Messages.translate("CUB3-2079"), modelSdk.moc3NameWithExtension) + " / " + other.moc3NameWithExtension)

    init {
        val drawables = createTable(
            listOf("ID", "Vertices", "Triangles", "Masks", "Culling"),
            drawableRows(modelSdk), drawableRows(other),
            listOf(VertexCountFunction, TriangleCountFunction, MaskNamesFunction, CullingLabelFunction),
        )
        // Intermediate events during a drag are ignored; each final selection replaces the sets in
        // both models.
        drawables.jTable.selectionModel.addListSelectionListener { e ->
            if (e.valueIsAdjusting) return@addListSelectionListener
            // 左に無い行は右の ID (区切りの次の列)
            val ids = drawables.jTable.selectedRows.map { row ->
                (drawables.jTable.getValueAt(row, 0) as String).takeIf { it != "-" } ?: drawables.jTable.getValueAt(row, DRAWABLE_COLUMNS + 1) as String
            }
            // Both models get the same ID list, so an ID missing from one model is still stored in
            // it.
            for (sdk in listOf(modelSdk, other)) {
                sdk.diffSelectedDrawables.clear()
                sdk.diffSelectedDrawables += ids
            }
        }
        val parameters = createTable(
            listOf("ID", "Min", "Max", "Default"),
            parameterRows(modelSdk), parameterRows(other),
            listOf(MinimumValueFunction, MaximumValueFunction, DefaultValueFunction),
        )
        frame.contentPane = CTabbedPane().apply {
            addTab(CScrollPane(drawables), "Drawables")
            addTab(CScrollPane(parameters), "Parameters")
        }
        frame.onWindowClosing = DifferenceViewerClearSelection(other, this)
        frame.setSize(900, 600)
        frame.show()
    }

    /**
     * Keyed by ID; if two views share an ID, associateBy keeps the last.
     */
    private fun drawableRows(sdk: OWData_ModelSDK): Map<String, CubismDrawableView> =
        sdk.sdkForJavaModel.model.drawableViews.associateBy { it.id }

    private fun parameterRows(sdk: OWData_ModelSDK): Map<String, CubismParameterView> =
        sdk.sdkForJavaModel.parameterViews.associateBy { it.id }

    /**
     * 左の列、区切りの1列、右の列の順の表。行は左の ID 順に、右にだけある ID を続ける。
     * 片方に無い ID の欄は "-"。
     */
    private fun <V> createTable(
        names: List<String>,
        left: Map<String, V>,
        right: Map<String, V>,
        functions: List<(V) -> Any>,
    ): CTable {
        // Names, a blank separator, then the names again: for drawables that is 5 + 1 + 5 = 11
        // columns.
        val header = names + "" + names
        // Keeps the left order and appends each right-only ID once at the end.
        val ids = LinkedHashSet(left.keys).apply { addAll(right.keys) }
        // Each side is the ID followed by one value per function, the same length as names. A
        // missing side is all dashes, including its ID column. For an ID only on the right, the
        // row begins with five "-" and "", then the ID and its values.
        val rows = ids.map { id ->
            fun side(map: Map<String, V>): List<Any> = map[id]?.let { v -> listOf<Any>(id) + functions.map { it(v) } } ?: List(names.size) { "-" }
            (side(left) + "" + side(right)).toTypedArray()
        }
        val model = object : DefaultTableModel(rows.toTypedArray(), header.toTypedArray()) {
            // Every cell is read-only.
            override fun isCellEditable(row: Int, column: Int) = false
        }
        return CTable().apply {
            dataModel = model
            // The renderer gets the per-side column count and is set for all cell classes through
            // Any.
            jTable.setDefaultRenderer(Any::class.java, DifferencePicker(names.size))
        }
    }

    /**
     * Must match the size of the drawable names list, or the right-ID lookup reads the wrong
     * column.
     */
    private companion object {
        /** ドローアブルの表の片側の列数 */
        const val DRAWABLE_COLUMNS = 5
    }
}
