/*
 * The first test counts export warnings for each export format on a fresh model and expects none.
 * It then turns on offscreen rendering of the root part and expects exactly one warning for every
 * format except V5_03_00. The second test adds one parameter to the root group and decodes the
 * display info JSON. It checks for version 3, one parameter entry with an empty group id, and
 * empty group and part lists.
 */
package com.telvifen.cubism.doc.model.exporter

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import net.arnx.jsonic.JSON
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import unnamed.MocExportChecker

/**
 * What the model export rests on: the warnings for the features an older export version does not
 * have, and the display information (cdi3.json) of the model's parameters and parts.
 */
class ExportModelDataTest {

    @Test
    fun anOlderVersionIsWarnedOfTheFeaturesItLacks() {
        val source = EditorFixture.newModel().modelSource!!
        // A lambda, so the counts are taken again after the model changes, each time on the UI
        // thread.
        val warnings = { onUi { CMocExportFormat.entries.associateWith { MocExportChecker.collectExportWarnings(source, it).items.size } } }
        assertEquals(CMocExportFormat.entries.associateWith { 0 }, warnings())

        // offscreen rendering of a part came with 5.3
        onUi { source.rootPart.useOffscreen = true }
        assertEquals(CMocExportFormat.entries.associateWith { if (it == CMocExportFormat.V5_03_00) 0 else 1 }, warnings())
    }

    @Test
    fun theDisplayInfoListsTheParametersAndPartsButNotTheRoots() {
        val source = EditorFixture.newModel().modelSource!!
        onUi {
            source.handler.addParameter(source.rootParameterGroup, CParameterSource(CParameterId("ParamAngleX"), "Angle X", -30f, 30f, 0f))
            source.updateParamInstance()
        }
        val json = JSON.decode<Map<String, Any?>>(onUi { CDisplayInfoJsonParser().toJson(source) })
        assertEquals(3, (json["Version"] as Number).toInt())
        assertEquals(listOf(mapOf("Id" to "ParamAngleX", "GroupId" to "", "Name" to "Angle X")), json["Parameters"])
        assertEquals(emptyList<Any>(), json["ParameterGroups"])
        assertEquals(emptyList<Any>(), json["Parts"])
        // The key is left out altogether, not written as an empty list.
        assertEquals(false, json.containsKey("CombinedParameters"))
    }
}
