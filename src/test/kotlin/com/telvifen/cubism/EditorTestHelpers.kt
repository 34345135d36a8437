package com.telvifen.cubism

/** Parameters [ids] (-30 .. 30, default 0) added to the model of [doc] at the top of its root group, in order. */
fun addAngleParameters(doc: com.telvifen.cubism.doc.modeling.CModelingDocument, vararg ids: String): List<com.telvifen.cubism.doc.model.param.CParameterSource> =
    EditorFixture.onUi {
        val source = doc.modelSource
        // The index i is the place in the root group, so the parameters come first there, in the
        // order given. The instances are updated once, after all are added, keeping their current
        // values.
        ids.mapIndexed { i, id ->
            com.telvifen.cubism.doc.model.param.CParameterSource(source.handler.createId(com.telvifen.cubism.doc.model.id.CParameterId(id)), id, -30f, 30f, 0f)
                .also { source.handler.addParameter(source.rootParameterGroup, it, i) }
        }.also { source.updateParamInstanceKeepValue() }
    }

/** File > New, then a blank art mesh added to it (and selected), as the Modeling menu does. */
fun newModelWithMesh(): Pair<com.telvifen.cubism.doc.modeling.CModelingDocument, com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource> {
    val doc = EditorFixture.newModel()
    EditorFixture.command("CMD_ADD_BLANK_ART_MESH")
    return doc to EditorFixture.onUi { doc.modelSource.allArtMeshes.single() }
}

/** [newModelWithMesh] with the parameter ParamAngleX, selected in the parameter palette and bound to the mesh (keys at its ends). */
fun newModelWithKeyedMesh(): Triple<com.telvifen.cubism.doc.modeling.CModelingDocument, com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource, com.telvifen.cubism.doc.model.param.CParameterSource> {
    val (doc, mesh) = newModelWithMesh()
    // Only one id is passed, so the list holds just this parameter.
    val (angle) = addAngleParameters(doc, "ParamAngleX")
    // The parameter is selected before the bind command runs, so the keys are made for this
    // parameter.
    selectInParameterPalette(angle)
    EditorFixture.command("CMD_BIND_KEYFORM")
    return Triple(doc, mesh, angle)
}

/** Selects the row of [parameter] in the parameter palette (after showing the current model's parameters), as a click on it does. */
fun selectInParameterPalette(parameter: com.telvifen.cubism.doc.model.param.CParameterSource) = EditorFixture.onUi {
    val palette = EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_param.parameterPalette()
    // The palette is refreshed first so it lists the current model's parameters; first throws if
    // no row holds the parameter.
    palette.refreshAll()
    // The selection is cleared so only this row ends up selected.
    palette.clearSelection()
    palette.setSelected(palette.allRows().first { parameter in it.getParameters() }, true)
}

/** Selects [objects] of the current document [doc] by their rows in the parts palette, as clicks on the rows do (the inspector follows). */
fun selectInPartsPalette(doc: com.telvifen.cubism.doc.modeling.CModelingDocument, vararg objects: com.telvifen.cubism.doc.model.ACParameterControllableSource) = EditorFixture.onUi {
    // The parts palette shows only the current document, so any other document fails here.
    check(EditorFixture.appCtrl.currentDoc === doc)
    val palette = EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_parts.viewCtrl().getView()
    // The palette is refreshed so it has rows for the objects just added; pathOf(...)!! throws for
    // an object with no row.
    palette.refresh()
    val view = checkNotNull(palette.treeTableView)
    view.selectBySelectedParts(objects.map { view.pathOf(it.guid)!!.lastPathComponent as com.telvifen.cubism.view.palette.parts.CPartsTreeTable.PartsTreeNode }, true)
}
