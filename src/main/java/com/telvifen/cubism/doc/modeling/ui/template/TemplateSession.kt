package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext
import com.telvifen.cubism.doc.modeling.ui.template.pair.PairRegistry
import com.telvifen.cubism.doc.modeling.ui.template.pair.SimpleTemplatePair
import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePairSet
import com.telvifen.cubism.doc.modeling.ui.template.settings.ClippingSettings
import com.telvifen.cubism.doc.modeling.ui.template.settings.TemplateSettings
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CAffine
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CDrawableGuid
import java.io.File
import javax.swing.undo.AbstractUndoableEdit
import javax.swing.undo.UndoManager

/**
 * テンプレート適用ダイアログ1回分の状態。
 *
 * The destination is an editable copy of the model holding only the [targetGuids] art meshes; the
 * template is applied to that copy, and the copy is merged back into [original] when the dialog
 * is confirmed. [restoreState] throws the applied copy away for a fresh one.
 */
class TemplateSession(
    private val original: CModelSource,
    private val targetGuids: List<CDrawableGuid>
) : TemplateHost, TemplateData {

    override var isBusy: Boolean = false

    override val settings: TemplateSettings = TemplateSettings()

    private val clipping = ClippingSettings()

    override val meshCache: HashMap<String, Any> = HashMap()

    override var affine: CAffine = CAffine()
        private set

    private var template: ModelTemplate? = null

    private var templateFile: File? = null

    /**
     * Starts as a copy of the model holding only the targetGuids art meshes, so a template can be
     * applied before anything is loaded or restored.
     */
    private var destination: MergedModelTemplate = MergedModelTemplate.create(original, targetGuids)

    private var templateVisible = true

    /** テンプレートが適用済みか */
    var isApplied: Boolean = false
        private set

    private val undoManager = UndoManager()

    /**
     * Both checks read the destination and template properties on each call, so they follow the
     * copy that restoreState and loadTemplate put in place. The empty guid is always accepted on
     * the template side.
     */
    private val registry = PairRegistry(
        { guid -> destination.findArtMesh(guid) != null },
        { guid -> guid == DrawableGuidConstants.emptyGuid || template?.findArtMesh(guid) != null }
    )

    private val mappings = Mappings()

    private val parameterMapping = ParameterStateSync()

    override var pairSet: TemplatePairSet = TemplatePairSet.EMPTY
        private set

    override val templateModel: ModelTemplate?
        get() = template

    override val destinationModel: ModelTemplate
        get() = destination

    override fun template(): ModelTemplate? = template

    override fun destination(): MergedModelTemplate = destination

    override fun pairs(): TemplatePairSet = pairSet

    /**
     * drawOrderMode is copied from settings.applyOrder on every call, so a changed apply order
     * reaches the clipping settings without any other sync.
     */
    override fun clippingSettings(): ClippingSettings = clipping.also { it.drawOrderMode = settings.applyOrder }

    fun templateFile(): File? = templateFile

    fun undoManager(): UndoManager = undoManager

    fun mappings(): Mappings = mappings

    /** Parameter values set in the preview, followed by the template. */
    fun parameterMapping(): ParameterStateSync = parameterMapping

    fun isTemplateVisible(): Boolean = templateVisible

    fun setTemplateVisible(visible: Boolean) {
        templateVisible = visible
    }

    fun templateUsesBlendMode(): Boolean = template?.modelSource?.containAdvancedBlend() == true

    fun modelUsesBlendMode(): Boolean = original.containAdvancedBlend()

    /** The templates of the template folder are distributed ones, shown with their copyright notice. */
    fun hasCopyrightNotice(): Boolean {
        val file = templateFile ?: return false
        // The separator is appended so that a sibling folder whose name only starts with the
        // template folder's name does not count as inside it.
        return file.canonicalPath.startsWith(TemplateDirectories.primaryDir().canonicalPath + File.separator)
    }

    /** [file] のテンプレートを使う。 The earlier template's pairs and placement are dropped. */
    fun loadTemplate(file: File) {
        // Nothing in the session changes before the file is read, so a file that fails to load
        // here leaves the earlier template in place.
        val loaded = ModelTemplate2.createFromFile(file)
        template = loaded
        templateFile = file
        registry.clearUserPairs()
        meshCache.clear()
        parameterMapping.values.clear()
        // This must come before fitTemplate, which measures the destination copy that restoreState
        // may replace.
        restoreState()
        fitTemplate()
        // The first placement is where the user starts from, not a step to undo.
        undoManager.discardAllEdits()
    }

    /** 適用前の状態に戻す: a fresh copy of the model, with no pairs. */
    fun restoreState() {
        if (isApplied) {
            // An unapplied copy is kept as it is; only a copy the template was applied to is
            // replaced.
            destination = MergedModelTemplate.create(original, targetGuids)
        }
        pairSet = TemplatePairSet.EMPTY
        isApplied = false
    }

    /** テンプレートの配置を変える (as one undoable step when [undoable]). */
    fun setAffine(newAffine: CAffine, undoable: Boolean) {
        val old = affine
        // The placement is stored as its own CAffine, and the edit records that same stored value.
        affine = CAffine(newAffine)
        if (undoable) {
            undoManager.addEdit(PlacementEdit(old, affine))
        }
    }

    /** Places the template so that its art meshes cover the destination's, centred, keeping its proportions. */
    fun fitTemplate() {
        val tmpl = template ?: return
        // The meshes are measured where their deformers place them on the canvas.
        tmpl.applyParameters()
        destination.applyParameters()
        // When either model has no art meshes, the placement is left unchanged.
        val src = bounds(tmpl) ?: return
        val dst = bounds(destination) ?: return
        // A zero-sized template would divide by zero in the scale.
        if (src.width <= 0f || src.height <= 0f) return
        // The smaller ratio keeps the template inside the destination. A 200x100 template on a
        // 400x400 destination gives min(2, 4) = 2, which makes it 400x200.
        val scale = minOf(dst.width / src.width, dst.height / src.height).toDouble()
        val fit = CAffine()
        fit.translate(dst.centerX.toDouble(), dst.centerY.toDouble())
        fit.scale(scale, scale)
        fit.translate(-src.centerX.toDouble(), -src.centerY.toDouble())
        setAffine(fit, true)
    }

    /**
     * Returns null for a model with no art meshes.
     */
    private fun bounds(model: ModelTemplate): GRectF? =
        model.artMeshes.map { it.bounds }.reduceOrNull { a, b -> GRectF(a).also { it.union(b) } }

    /**
     * The template's top rotation deformer (directly under the root), which carries the placement;
     * the root when the template has none.
     */
    override fun topDeformerGuid(): CDeformerGuid {
        // With no template, the list is empty and the root guid is returned.
        val top = template?.modelSource?.allDeformers?.filter { it.targetDeformerGuid == CDeformerGuid.rootGuid() }.orEmpty()
        return (top.firstOrNull { it is CRotationDeformerSource } ?: top.firstOrNull())?.guid ?: CDeformerGuid.rootGuid()
    }

    /** 現在の配置と設定で、アートメッシュの組を作り直す。 */
    fun updatePairs(context: TemplateEditContext) {
        val tmpl = template ?: return
        registry.buildPairs(tmpl.artMeshes.map { it.source }, destination.artMeshes.map { it.source })
        val results = registry.computeCandidates(context)
        // Destination meshes that are in no pair are passed on as the unpaired ones.
        val paired = results.map { it.destinationGuid }.toSet()
        pairSet = TemplatePairSet(results, destination.artMeshes.map { it.drawableGuid }.filter { it !in paired })
    }

    /** Called once the template has been applied to the current destination copy. */
    fun markApplied() {
        isApplied = true
    }

    /** ユーザーが指定したアートメッシュの組 */
    inner class Mappings {
        fun addAll(pairs: List<SimpleTemplatePair>) = registry.addCustomDestinations(pairs)

        fun hasEntries(): Boolean = registry.hasUserPairs()

        fun clear() = registry.clearUserPairs()
    }

    private inner class PlacementEdit(private val before: CAffine, private val after: CAffine) : AbstractUndoableEdit() {
        override fun undo() {
            // super.undo() comes first so that AbstractUndoableEdit refuses an undo it cannot
            // make, by throwing, before the placement changes.
            super.undo()
            affine = CAffine(before)
        }

        override fun redo() {
            super.redo()
            affine = CAffine(after)
        }
    }
}
