/*
 * Reorders the context's output list to follow the table's row order, using the GUIDs in column 0.
 * It then applies the list changes and notifies listeners.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.type.CPhysicsDataGuid
import javax.swing.JTable

internal class OutputSorter(
    private val table: JTable,
    private val panel: PhysicsPanel,
) : () -> kotlin.Unit {
    override fun invoke() {
        sortOutputs()
    }

    fun sortOutputs() {
        // テーブルの行順に合わせて出力を並べ替える
        val guids = ArrayList<CPhysicsDataGuid>()
        for (i in 0 until table.model.rowCount) {
            // Rows whose first cell is not a GUID are skipped and take no place in the order.
            val guid = table.model.getValueAt(i, 0) as? CPhysicsDataGuid ?: continue
            guids.add(guid)
        }
        val outputs = PhysicsPanel.getContext(this.panel).getOutputs()
        // With no output list, sorting is skipped, but changes are still applied and notified.
        outputs?.sortWith(Comparator { o1: CPhysicsOutput, o2: CPhysicsOutput ->
            this.compareOutputs(guids, o1, o2)
        })
        PhysicsPanel.getContext(this.panel).applyListChanges()
        PhysicsPanel.getContext(this.panel).notifyChanged()
    }

    private fun compareOutputs(
        guids: ArrayList<CPhysicsDataGuid>,
        o1: CPhysicsOutput,
        o2: CPhysicsOutput
    ): Int {
        // Each comparison scans the GUID list linearly, e.g. rows [A, B, C] give A index 0 and C
        // index 2, so A sorts before C.
        val o1Index = guids.indexOfFirst { it == o1.guid }
        val o2Index = guids.indexOfFirst { it == o2.guid }

        return when {
            // An output whose GUID is absent from the table compares equal to every other output.
            o1Index == -1 || o2Index == -1 -> 0
            o1Index == o2Index -> 0
            o1Index > o2Index -> 1
            else -> -1
        }
    }
}
