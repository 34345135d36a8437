package com.telvifen.cubism.doc.model.deformer

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.WarpAxis
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.type.CDeformerGuid
import com.telvifen.util.UUOption

/**
 * デフォーマの検証: what is wrong with the deformers of a model. An object whose target deformer
 * is not in the model, a child with points outside the grid of its parent warp deformer, and a
 * deformer whose keyform count is not the number of key combinations of its parameters.
 */
object DeformerValidator {

    /** The problems found in the deformers of [modelSource], one line each; empty when there are none. */
    fun validate(modelSource: CModelSource): List<String> {
        val problems = ArrayList<String>()
        for (obj in modelSource.allObjects) {
            val target = obj.targetDeformerGuid
            // The root guid is always a valid target and is not looked up.
            if (target != CDeformerGuid.root() && modelSource.getDeformerSource(target) == null) {
                problems += String.format(Messages.identity("%s: its target deformer is not in the model"), obj.nameOrIdString)
            }
        }
        for (deformer in modelSource.allDeformers) {
            if (deformer is CWarpDeformerSource) {
                for (child in deformer.deformerChildren) {
                    // A child is reported once, however many of its points or keyforms lie
                    // outside.
                    val outside = child.keyforms.any { form ->
                        form.allPointRef.any { p -> WarpAxis.values().any { it.isOutOfRange(it.project(p.pos)) } }
                    }
                    if (outside) {
                        problems += String.format(Messages.identity("%s: outside its parent %s"), child.nameOrIdString, deformer.nameOrIdString)
                    }
                }
            }
            // One keyform per key combination. Parameters with 3 and 2 keys expect 6. With no
            // bindings the product is 1, the single initial keyform.
            val expected = deformer.keyformGridSource.keyformBindings.fold(1) { n, binding -> n * binding.keys.size }
            if (deformer.keyforms.size != expected) {
                problems += String.format(Messages.identity("%s: %d keyforms for %d keys of its parameters"),
                    deformer.nameOrIdString, deformer.keyforms.size, expected)
            }
        }
        // Missing targets come first, then each deformer's problems in model order.
        return problems
    }

    /** Checks the deformers of the current model and lists what it finds in a dialog, or says that nothing was found. */
    fun showDialog(ctrl: CEAppCtrl) {
        // Nothing is shown when the current document is not a modeling document.
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        val problems = validate(doc.modelSource)
        if (problems.isEmpty()) {
            UUOption.showInformation(Messages.identity("No problem was found in the deformers."))
        } else {
            UUOption.showWarning(problems.joinToString("\n"))
        }
    }
}
