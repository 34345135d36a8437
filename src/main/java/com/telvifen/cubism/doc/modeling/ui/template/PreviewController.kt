package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.cubism.doc.modeling.ui.template.motion.MotionQueueManager
import com.telvifen.cubism.doc.modeling.ui.template.motion.MotionSyncPresetDialog
import com.telvifen.cubism.doc.modeling.ui.template.pair.SimpleTemplatePair
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.type.CAffine
import com.telvifen.type.CDrawableGuid
import java.awt.Color

/**
 * 確認タブの制御: what the preview shows of the applied template, the hover highlight and selection
 * of its pair panel, pairing meshes by hand, and playing the template motions on the result.
 */
class PreviewController(private val controller: TemplateApplyController, private var session: TemplateSession) {

    /** The pair panel of the preview, once it is built. */
    var pairPanel: TemplatePairPanel? = null

    /** Meshes under the mouse, highlighted together with the meshes paired with them. */
    val meshSelection = HashSet<CDrawableGuid>()

    /**
     * Joined with meshSelection in highlightOf and hitBounds, so a guid counts as hovered
     * whichever of the two sets holds it.
     */
    val partSelection = HashSet<CDrawableGuid>()

    /**
     * Set by select only when the template model has the guid; cleared on every application.
     */
    private var selectedTemplate: CDrawableGuid? = null

    /**
     * Set by select only when the destination model has the guid; cleared on every application.
     */
    private var selectedDestination: CDrawableGuid? = null

    /** The selected meshes, at most one of each side. */
    val meshSet: Set<CDrawableGuid>
        get() = setOfNotNull(selectedTemplate, selectedDestination)

    /**
     * The same set as meshSet, with the selections of both sides.
     */
    val partSet: Set<CDrawableGuid>
        get() = meshSet

    /** The template. */
    val model: ModelTemplate
        get() = session.template()!!

    /** The model the template is applied to. */
    val partModel: ModelTemplate
        get() = session.destination()

    /** Template canvas coordinates to the pixels of the pair panel's template side. */
    val affine: CAffine
        get() = pairPanel?.meshPanel?.viewTransform() ?: CAffine()

    private val motions = MotionQueueManager()

    /**
     * Loaded on the first play and then kept; an empty result is loaded again on the next play.
     */
    private var motionList: List<MotionSyncPresetDialog> = emptyList()

    /**
     * Not reset by stopMotion or playMotion, so playing again continues with the motion after the
     * last one started.
     */
    private var motionIndex = 0

    /** テンプレート用モーションを再生中 */
    var isPlaying = false
        private set

    /** Called when the parameter values of the models changed, to show them. */
    var onParametersShown: (() -> Unit)? = null

    fun session(): TemplateSession = session

    fun bind(session: TemplateSession) {
        this.session = session
    }

    /** 確認タブが表示されているか */
    fun isActive(): Boolean = pairPanel?.isShowing == true

    fun refresh() {
        pairPanel?.refresh()
    }

    fun refreshMeshes() {
        pairPanel?.meshPanel?.repaint()
    }

    fun refreshParts() {
        pairPanel?.partPanel?.repaint()
    }

    /**
     * The application starts from a fresh destination copy, so earlier selections and hover sets
     * are dropped before the models are recomputed.
     */
    fun onTemplateApplied() {
        selectedTemplate = null
        selectedDestination = null
        meshSelection.clear()
        partSelection.clear()
        updateModels()
        onParametersShown?.invoke()
    }

    /** Selects the mesh [guid] on its own side. */
    fun select(guid: CDrawableGuid) {
        // The template is checked first, so a guid found in both models is selected on the
        // template side. A guid found in neither changes nothing but still repaints.
        when {
            session.template()?.model?.getArtMesh(guid) != null -> selectedTemplate = guid
            session.destination().model.getArtMesh(guid) != null -> selectedDestination = guid
        }
        refresh()
    }

    /** Selects the mesh with [id], on whichever side has it. */
    fun focusDrawable(id: CDrawableId) {
        // The destination is searched first, so an id found in both models selects the destination
        // mesh.
        val mesh = session.destination().model.allArtMeshes.firstOrNull { it.id == id }
            ?: session.template()?.model?.allArtMeshes?.firstOrNull { it.id == id }
            ?: return
        select(mesh.guid)
    }

    /** The fill of [guid]'s mesh in the pair panel: selected, highlighted, or null for the plain one. */
    fun highlightOf(guid: CDrawableGuid): Color? {
        // A selection outranks a hover. A mesh is highlighted when it, or any mesh paired with it,
        // is hovered on either side.
        if (guid in meshSet) return TemplateLayoutView.SELECTED_FILL
        val hovered = meshSelection + partSelection
        if (hovered.isEmpty()) return null
        val pairs = session.pairs()
        // Looks up both directions in the pair set, since guid may belong to either model.
        val counterparts = listOfNotNull(pairs.templateOf(guid)) + pairs.destinationsOf(guid)
        return if (guid in hovered || counterparts.any { it in hovered }) TemplateLayoutView.HIGHLIGHT_FILL else null
    }

    /** Pairs the selected template mesh with the selected destination mesh and applies the template again. */
    fun connectSelected() {
        val template = selectedTemplate ?: return
        val destination = selectedDestination ?: return
        // connect takes the destination first.
        connect(destination, template)
    }

    fun connect(destination: CDrawableGuid, template: CDrawableGuid) {
        // The pair joins the user's mappings, and the template is then applied again so that the
        // new pair takes effect.
        session.mappings().addAll(listOf(SimpleTemplatePair(destination, template)))
        controller.applyTemplateToDestination()
    }

    /** Puts the parameters of both models back to their defaults. */
    fun resetModels() {
        // Stopped first, so that tick does not overwrite the reset parameters with motion values.
        stopMotion()
        session.template()?.resetParameters()
        session.destination().resetParameters()
        session.parameterMapping().values.clear()
        session.parameterMapping().notifyReset()
        updateModels()
        onParametersShown?.invoke()
    }

    fun resetView() {
        meshSelection.clear()
        partSelection.clear()
        refresh()
    }

    /** Recomputes both models for their current parameter values and repaints. */
    fun updateModels() {
        session.template()?.let { ModelUpdater.updateAppearance(it.model, ModelingSelectionState.instance, null) }
        ModelUpdater.updateAppearance(session.destination().model, ModelingSelectionState.instance, null)
        refresh()
    }

    /** Plays the motions of the template motion folder one after another on the result. */
    fun playMotion() {
        if (motionList.isEmpty()) motionList = loadMotions()
        if (motionList.isEmpty()) return
        isPlaying = true
        startNextMotion()
    }

    fun stopMotion() {
        isPlaying = false
        motions.startMotion(null, true)
    }

    private fun startNextMotion() {
        // motionList is never empty here: isPlaying only becomes true after a non-empty load. The
        // modulo wraps the index, so with 3 motions, indices 0,1,2,3 play motions 0,1,2,0.
        motions.startMotion(motionList[motionIndex % motionList.size], false)
        motionIndex++
    }

    private fun loadMotions(): List<MotionSyncPresetDialog> {
        val dir = TemplateDirectories.secondaryDir()
        // Motions are extracted only when the folder is missing or empty; files already there are
        // not replaced by this call.
        if (!dir.isDirectory || dir.list().isNullOrEmpty()) {
            TemplateApplyController.extractTemplateMotions(dir)
        }
        // Sorted by file name, so the play order does not depend on the walk order. A file that
        // fails to load is logged and skipped.
        return dir.walkTopDown().filter { it.isFile && it.name.endsWith(".motion3.json") }.sortedBy { it.name }
            .mapNotNull { file ->
                try {
                    MotionSyncPresetDialog.fromFile(file)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }.toList()
    }

    /** One frame of the preview timer: advances the playing motion and lets the template follow. */
    fun tick() {
        // Nothing advances while the tab is hidden.
        if (!isPlaying || !isActive()) return
        val destination = session.destination()
        motions.updateParam(destination)
        // When all motions have finished, the next one starts within the same tick.
        if (motions.isAllFinished()) startNextMotion()
        session.template()?.let { template ->
            for (parameter in template.parameterSet.parameters) {
                // The template copies destination values by parameter id. Template parameters with
                // no matching id keep their values.
                destination.parameterSet[parameter.id]?.let { parameter.value = it.value }
            }
        }
        updateModels()
        onParametersShown?.invoke()
    }
}
