/*
 * Builds a new physics vertex from the four slider values, appends it to the context's vertex list
 * and mirrors it as a new row in the vertex table. The list change is applied before the table row
 * is added. The shared changed flag is set last, so the caller learns that an edit happened.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlidableInt
import java.util.Vector
import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import kotlin.jvm.internal.Ref

internal class AddVertexAction(
    private val panel: PhysicsPanel,
    private val editors: PhysicsPanel.PhysicsEditorPanels,
    private val radiusSlider: CSlidableInt,
    private val mobilitySlider: CSlidableFloat,
    private val delaySlider: CSlidableFloat,
    private val accelerationSlider: CSlidableFloat,
    private val table: JTable,
    private val changed: Ref.BooleanRef,
) : () -> kotlin.Unit {

    override fun invoke() {
        addVertexRow()
    }

    fun addVertexRow() {
        // With no vertex list in the context this returns at once, leaving the table and the
        // changed flag untouched.
        val vertices =
            PhysicsPanel.getContext(this.panel).getVertices() ?: return

        this.panel.messageLabel
        val vertex = CPhysicsVertex()

        val radius: Int = this.editors.parseIntOr(this.radiusSlider.value)
        val mobility: Float = this.editors.parseFloatOr(this.mobilitySlider.value)
        val delay: Float = this.editors.parseFloatOr(this.delaySlider.value)
        val acceleration: Float = this.editors.parseFloatOr(this.accelerationSlider.value)

        // The vertex keeps radius as a float while the table row keeps the int, e.g. a radius of 3
        // is 3.0f on the vertex but 3 in the row.
        vertex.radius = radius.toFloat()
        vertex.mobility = mobility
        vertex.delay = delay
        vertex.acceleration = acceleration

        vertices.add(vertex)
        PhysicsPanel.getContext(this.panel).applyListChanges()

        val model = this.table.model as DefaultTableModel
        val row = Vector<Any?>()
        row.add(vertex.guid)
        // The index column is the new vertex's position, read after the add, so with three
        // existing vertices it is 3.
        row.add(vertices.size - 1)
        row.add(radius)
        row.add(mobility)
        row.add(delay)
        row.add(acceleration)

        model.addRow(row)

        PhysicsPanel.getContext(this.panel).notifyChanged()

        // The flag is shared through a Ref, so the code that created this action reads true after
        // it runs.
        this.changed.element = true
    }
}
