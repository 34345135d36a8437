/*
 * Bakes temporary template objects, whose ids start with "@", into the model and removes them. The
 * first pass handles temporary morph-target parameters; the second handles temporary normal
 * parameters. For a morph-target parameter, its resolved form is blended into every keyform of
 * each morph-target source before the parameter is removed. Temporary deformers are removed last.
 * Every step appends its undo to the GroupUndo passed in, so the whole bake can be undone as a
 * group.
 */
package com.telvifen.cubism.doc.modeling.ui.template.meshBake

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetApplier
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo

internal class MorphTargetBaker(private val template: ModelTemplate) {

    companion object {
        /**
         * An id counts as temporary exactly when its string starts with "@"; isTemporarySource
         * applies the same test to parameter sources.
         */
        fun isTemporaryId(id: CDeformerId): Boolean {
            return id.idString.startsWith("@")
        }

        private fun isTemporarySource(source: CParameterSource): Boolean {
            return source.id.idString.startsWith("@")
        }
    }

    fun bake(undo: GroupUndo) {
        bakeType(CParameterSource.Type.MORPH_TARGET, undo)
        bakeType(CParameterSource.Type.NORMAL, undo)
        bakeDeformers(undo)
    }

    private fun bakeType(type: CParameterSource.Type, undo: GroupUndo) {
        val sources = template.parameterSourceSet.toList()
        val filtered = sources.filter { it.paramType == type && isTemporarySource(it) }
        for (source in filtered) {
            bakeSource(source, undo)
        }
    }

    private fun bakeSource(source: CParameterSource, undo: GroupUndo) {
        // Keyforms are baked before removeParameter runs, so the parameter is still in the set
        // when its forms are resolved.
        if (source.isMorphTarget) {
            bakeMorphTargets(source.guid, undo)
        }
        val handler = template.modelSource.handler
        val createUndo = handler.removeParameter(source.guid, template.model.parameterSet, true)
        undo += createUndo
    }

    private fun bakeMorphTargets(guid: CParameterGuid, undo: GroupUndo) {
        val parameterSet = template.model.parameterSet
        val sources = template.modelSource.allObjects
            .filter { MorphTargetUtils.isMorphTargetSource(it) }

        for (source in sources) {
            bakeMorphTarget(guid, source, parameterSet, undo)
        }
    }

    private fun bakeMorphTarget(
        guid: CParameterGuid,
        source: ACParameterControllableSource,
        set: CParameterSet,
        undo: GroupUndo
    ) {
        // Sources for which no form resolves are skipped and add no keyform undo.
        val form: ACForm = MorphTargetApplier.resolveForm(guid, source, set) ?: return
        // The keyform undo is created and registered before any keyform is changed.
        val keyformUndo = source.handler.createUndo_forKeyformEdit("bake morph target")
        undo += keyformUndo
        for (keyform in source.keyforms) {
            // Each keyform takes the resolved form at full weight 1.0 and is then post-processed.
            keyform.blend(form, 1.0f)
            keyform.postBlend()
            MorphTargetApplier.postProcess(keyform)
        }
    }

    private fun bakeDeformers(undo: GroupUndo) {
        val deformers = template.modelSource.allDeformers
        val list = deformers
            .filter { isTemporaryId(it.id) }
            .map { it.guid }
        // All temporary deformer guids are removed in one command, which is added to the group
        // even when the list is empty.
        val removeDeformers = DeformerCommands.removeDeformers(template.model, list)
        undo += removeDeformers
    }
}
