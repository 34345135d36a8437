/*
 * Builds a Swing panel that lists a group's physics setting sources in a two-column table of id
 * and name, sorted by id. When the group has no settings, two warning labels are added below the
 * table. createView returns null for a group with no sources and adds one more label at the
 * bottom. createPanel always builds the panel, even when the list is empty.
 */
package com.telvifen.cubism.view.physics

import app.text.Messages
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet
import com.telvifen.type.CColor
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.util.toArrayList

import javax.swing.JComponent

object PhysicsSettingsView {

    fun createView(group: CPhysicsSettingsSourceSet.Group): JComponent? {
        if (group.sources().isEmpty()) return null
        val content = buildContent(group)
        content.add(CLabel(Messages.instance.translate("CUB3-2285")))
        return content.jComponent
    }

    fun createPanel(group: CPhysicsSettingsSourceSet.Group): JComponent = buildContent(group).jComponent

    private fun buildContent(group: CPhysicsSettingsSourceSet.Group): CVBox {
        val titleLabel = CLabel(Messages.instance.translate("CUB3-3426"))
        val ownerMismatchWarning = CLabel(Messages.instance.translate("CUB3-3427")).apply {
            forgroundColor = CColor.warningColor()
        }
        val preparePhysicsWarning = CLabel(Messages.instance.translate("CUB3-3428")).apply {
            forgroundColor = CColor.warningColor()
        }

        // The table model takes one flat row-major list, so sources with ids b and a become [a,
        // nameOfA, b, nameOfB].
        val list = group.sources()
            .sortedWith(PhysicsSourceComparator())
            .flatMap { listOf(it.id(), it.name()) }
            .toArrayList()

        val headers = arrayListOf(Messages.instance.translate("CUBI-1596"), Messages.instance.translate("CUB3-3429"))
        val model = CSimpleTableModel(list, headers, arrayListOf(String::class.java, String::class.java))
        val table = CTable(model)

        return CVBox().apply {
            +titleLabel
            +CSpacer()
            +CScrollPane(table).apply { prefHeight = 250 }
            +CSpacer()
            if (group.settings() == null) {
                +CVBox().apply {
                    +ownerMismatchWarning
                    +preparePhysicsWarning
                }
                +CSpacer()
            }
            marginInt = 5
        }
    }
}
