package com.telvifen.cubism.view.context.actionManager;

import com.telvifen.cubism.doc.model.ACForm;
import com.telvifen.cubism.doc.model.ACParameterControllable;
import com.telvifen.cubism.doc.model.ACParameterControllableSource;
import com.telvifen.cubism.doc.model.CModel;
import com.telvifen.cubism.doc.model.CModelSource;
import com.telvifen.cubism.doc.model.ControllableHit;
import com.telvifen.cubism.doc.model.affecter.glue.CGlue;
import com.telvifen.cubism.doc.model.deformer.ACDeformer;
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer;
import com.telvifen.cubism.doc.model.drawable.ACDrawable;
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh;
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath;
import com.telvifen.cubism.doc.model.parts.CPartSource;
import com.telvifen.cubism.doc.modeling.CModelingDocument;
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main;
import com.telvifen.cubism.doc.modeling.CModelingSelector_Main;
import com.telvifen.cubism.pack.CECompletePack;
import com.telvifen.cubism.setting.AppSetting;
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView;
import com.telvifen.cubism.view.context.CEViewContext_ModelingView;
import com.telvifen.cubism.view.palette.inspector.InspectorSelectionManager;
import com.telvifen.doc.IEditMode;
import com.telvifen.doc.selection.DistancedPoint;
import com.telvifen.doc.selection.IPointRefEx;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.type.CPoint;
import com.telvifen.type.Guid;
import com.telvifen.ui.AbstractSwingWidget;
import com.telvifen.ui.event.CInputEvent;
import com.telvifen.util.UiThreads;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The action context of the modeling views (the modeling view and the form animation view): the
 * model shown, the modeling edit mode and its selection, the objects and points under the pointer
 * and the ranges in which they count as hit; in the mesh editor mode of the document it is also
 * the group of the meshes being edited ({@link SelectionGroupAction}).
 * <p>
 * The other names the callers give this context (ActionContext2, ModelingActionManager,
 * ModelingActionContext, TransformActionPack) are aliases of this class.
 */
public class ActionFormLookup extends SelectionGroupAction {
    /**
     * These are filled lazily, at most once per context, from the canvas position at the time of
     * the first call.
     */
    private List<ControllableHit> hits;
    private DistancedPoint<IPointRefEx> nearest;
    /**
     * This is kept apart from nearest so that a search that found nothing is not run again.
     */
    private boolean nearestFound;

    public ActionFormLookup(CECompletePack pack, CEViewContext_ModelingView view, CInputEvent inputEvent, CPoint point) {
        super(pack, view, inputEvent, point);
    }

    @Override
    public CEViewContext_ModelingView getViewContext() {
        // The cast holds because the constructor accepts only a modeling view.
        return (CEViewContext_ModelingView) super.getViewContext();
    }

    @Override
    public CEViewContext_ModelingView viewContext() {
        return getViewContext();
    }

    /** The view, as the canvas the action draws on. */
    @Override
    public CEViewContext_ModelingView canvasView() {
        return getViewContext();
    }

    // ---------------------------------------------------------------------------------------
    // model, document, edit mode
    // ---------------------------------------------------------------------------------------

    /** The model instance the view shows. */
    public CModel getModel() {
        return getViewContext().getModel();
    }

    public CModel model() {
        return getModel();
    }

    public CModel currentModel() {
        return getModel();
    }

    /** The model whose parameters place the forms being edited. */
    public CModel parameterOwner() {
        return getModel();
    }

    /** The model the point references of a form are resolved in. */
    public CModel getCurrentIndex() {
        return getModel();
    }

    public CModelSource getModelSource() {
        return getModel().getSource();
    }

    public CModelSource modelSource() {
        return getModelSource();
    }

    @Override
    public CModelingDocument getDoc() {
        // Assumes the modeling view's document is a modeling document; any other type makes the
        // cast throw.
        return (CModelingDocument) super.getDoc();
    }

    /** The model instance the forms being edited are placed in (same as {@link #getModel()}). */
    /** The model the document's edits apply to (the callers read forms' points and deformer transforms on it). */
    public CModel getModelDocument() {
        return getModel();
    }

    public CModelingDocument modelDocument() {
        return getDoc();
    }

    public CModelingDocument getDocument() {
        return getDoc();
    }

    /** The modeling edit mode, or null while the document is in another mode (the mesh editor). */
    @Override
    public CModelingEditMode_Main getEditMode() {
        IEditMode mode = super.getEditMode();
        // Null in any other mode. The selector is then null, the selection lists are empty or
        // null, and canEdit is false.
        return mode instanceof CModelingEditMode_Main ? (CModelingEditMode_Main) mode : null;
    }

    @Override
    public CModelingEditMode_Main editMode() {
        return getEditMode();
    }

    public CModelingEditMode_Main getModelingEditMode() {
        return getEditMode();
    }

    public CModelingEditMode_Main modelingEditMode() {
        return getEditMode();
    }

    public CModelingEditMode_Main getMainEditMode() {
        return getEditMode();
    }

    @Override
    public CModelingSelector_Main getSelector() {
        CModelingEditMode_Main mode = getEditMode();
        return mode == null ? null : mode.getSelector();
    }

    @Override
    public CModelingSelector_Main selector() {
        return getSelector();
    }

    public CModelingSelector_Main currentSelector() {
        return getSelector();
    }

    public CModelingSelector_Main getActiveSelector() {
        return getSelector();
    }

    public CModelingSelector_Main getPointSelection() {
        return getSelector();
    }

    public CModelingSelector_Main selectionManager() {
        return getSelector();
    }

    public CModelingSelector_Main viewState() {
        return getSelector();
    }

    public CModelingSelector_Main selection() {
        return getSelector();
    }

    /** The inspector's selection, which shows the targets of the action. */
    public InspectorSelectionManager selectionView() {
        return getCompletePack().getSelectionForInspector();
    }

    public InspectorSelectionManager getInspector() {
        return selectionView();
    }

    /** The kind of view the action works in: 3 for the form animation view, 2 for the modeling view. */
    public int viewType() {
        return getViewContext() instanceof CEViewContext_FormAnimationView ? 3 : 2;
    }

    // ---------------------------------------------------------------------------------------
    // modifiers
    // ---------------------------------------------------------------------------------------

    /** Shift adds to the selection instead of replacing it. */
    public boolean isAdditive() {
        return isShiftDown();
    }

    public boolean isAdditiveSelection() {
        return isAdditive();
    }

    public boolean isAddSelectionModifierDown() {
        return isAdditive();
    }

    public boolean isMultiSelect() {
        return isAdditive();
    }

    /** The shortcut key joins two art paths instead of linking them. */
    public boolean isJoinModifierDown() {
        return isCtrlPressed();
    }

    /** Shift turns the deform brush around (shrinks instead of expands). */
    public boolean isInverted() {
        return isShiftDown();
    }

    /** The shortcut key turns the art path brushes around (lowers instead of raises). */
    public boolean isReversed() {
        return isCtrlPressed();
    }

    /** Ctrl or Alt: the edit transforms the object as a whole instead of the current keyform. */
    public boolean isTransformMode() {
        return isCtrlPressed() || isAltDown();
    }

    /** The pointer has moved with the button held. */
    public boolean isDragging() {
        // Unlike isDrag, this stays true on a drag that the manager treats as the forced end.
        return isMouseDragged() && getDragEvent() != null;
    }

    // ---------------------------------------------------------------------------------------
    // positions and ranges
    // ---------------------------------------------------------------------------------------

    public GVector2 clickPosition() {
        return getCanvasPosition();
    }

    public GVector2 getCursorPos() {
        return getCanvasPosition();
    }

    public GVector2 getHoverPos() {
        return getCanvasPosition();
    }

    public GVector2 getDragStartPos() {
        return pressCanvasPoint();
    }

    /** Makes [pos] the position of the action from here on (the point being dragged follows it). */
    public void moveTo(GVector2 pos) {
        setCanvasPosition(pos);
    }

    /** Distance on the canvas within which an object counts as hit. */
    public float getSelectableDistance() {
        return hitTestParam();
    }

    public float getHitRadius() {
        return getSelectableDistance();
    }

    public float handleHitRadius() {
        return getSelectableDistance();
    }

    public float getHitThreshold() {
        return getSelectableDistance();
    }

    public float getLineHitRange() {
        return getSelectableDistance();
    }

    /** Squared distance on the canvas within which a point can be edited. */
    public float getEditableRange() {
        float r = AppSetting.INSTANCE.getTool().getPointEditRangePx() * pixelScale();
        // Squared so that callers can compare squared distances without a root. For example, 10 px
        // at 0.5 units per pixel gives 5 units, so the result is 25.
        return r * r;
    }

    public float baseHitRangeSq() {
        return getEditableRange();
    }

    public float getPointHitRangeSq() {
        return getEditableRange();
    }

    // ---------------------------------------------------------------------------------------
    // selection
    // ---------------------------------------------------------------------------------------

    /** The instances of the selected objects. */
    public List<ACParameterControllable> selectedControllables() {
        CModelingSelector_Main selector = getSelector();
        // Without a modeling selector the result is an empty list, never null.
        return selector == null ? new ArrayList<>() : selector.getAllSelectedObjects(getModel());
    }

    public List<ACParameterControllable> getControllables() {
        return selectedControllables();
    }

    public List<ACParameterControllable> getControllablesForUndo() {
        return selectedControllables();
    }

    public List<ACParameterControllable> selectedObjects() {
        return selectedControllables();
    }

    /** The first selected object, or null. */
    public ACParameterControllable selectedObject() {
        List<ACParameterControllable> list = selectedControllables();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The selected rotation deformers; null when none is selected. */
    public List<CRotationDeformer> selectedRotationDeformers() {
        // Empty results become null here and in the other selection filters, so callers must test
        // for null rather than isEmpty.
        return nullIfEmpty(filter(selectedControllables(), CRotationDeformer.class));
    }

    /** The selected art paths; null when none is selected. */
    public List<CArtPath> selectedArtPaths() {
        return nullIfEmpty(filter(selectedControllables(), CArtPath.class));
    }

    public List<CArtPath> getSelectedArtPaths() {
        return selectedArtPaths();
    }

    public List<CArtPath> getTargetArtPaths() {
        return selectedArtPaths();
    }

    /** The selected art meshes; null when none is selected. */
    public List<CArtMesh> selectedArtMeshes() {
        return nullIfEmpty(filter(selectedControllables(), CArtMesh.class));
    }

    /** The selected glues; null when none is selected. */
    public List<CGlue> getSelectedGlues() {
        return nullIfEmpty(filter(selectedControllables(), CGlue.class));
    }

    // ---------------------------------------------------------------------------------------
    // forms
    // ---------------------------------------------------------------------------------------

    /** The form of the object [guid] to edit: its keyform at the current parameters, else its interpolated form. */
    public ACForm findForm(Guid guid) {
        return findForm(guid, false);
    }

    /**
     * As [findForm]; with [keyformOnly] null when the parameters are not on a key of the object.
     * In the form animation view the form is the keyframe of the animation at the current frame.
     */
    public ACForm findForm(Guid guid, boolean keyformOnly) {
        if (getViewContext() instanceof CEViewContext_FormAnimationView) {
            // The form animation view skips the object lookup and ignores keyformOnly.
            return getModel().getFormAnimationHandler().getEditableKeyform(guid);
        }
        ACParameterControllable obj = getModel().getObject(guid);
        if (obj == null) return null;
        ACForm key = obj.getCurrentKeyform();
        // Returns the keyform if there is one. Without a keyform it returns null when keyformOnly
        // is set, and the interpolated form otherwise.
        return key != null || keyformOnly ? key : obj.getInterpolatedForm();
    }

    public ACForm getForm(Guid guid) {
        return findForm(guid);
    }

    /** Some selected object is not on one of its keys at the current parameters. */
    public boolean isInterpolatedForm() {
        for (ACParameterControllable c : selectedControllables()) {
            if (c.getCurrentKeyform() == null) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // editability
    // ---------------------------------------------------------------------------------------

    /** The object is shown and neither it nor a part above it is locked. */
    public boolean isEditable(ACParameterControllableSource source) {
        // A hidden object is never editable, whatever its locks. Every ancestor part is checked,
        // not only the direct parent.
        if (!source.isVisibleInHierarchy() || source.isLocked()) return false;
        for (CPartSource parent : source.getAllParents()) {
            if (parent.isLocked()) return false;
        }
        return true;
    }

    /** The modeling edit mode is on and every selected object can be edited. */
    public boolean canEdit() {
        if (getEditMode() == null) return false;
        // An empty selection counts as editable whenever the modeling mode is on.
        for (ACParameterControllable c : selectedControllables()) {
            if (!isEditable(c.getSource())) return false;
        }
        return true;
    }

    public boolean isEditingAllowed() {
        return canEdit();
    }

    public boolean canMovePoints() {
        return canEdit() && isDragging();
    }

    /** Every selected deformer can be edited. */
    public boolean isDeformerEditable() {
        if (getEditMode() == null) return false;
        for (ACParameterControllable c : selectedControllables()) {
            // Selected objects that are not deformers are not checked.
            if (c instanceof ACDeformer && !isEditable(c.getSource())) return false;
        }
        return true;
    }

    /** A selected deformer is locked (itself or by a part above it). */
    public boolean isDeformerLocked() {
        return !isDeformerEditable();
    }

    // ---------------------------------------------------------------------------------------
    // hits
    // ---------------------------------------------------------------------------------------

    /** The visible objects under the pointer, nearest first. */
    public List<ControllableHit> hitControllables() {
        // Built once per context. A later moveTo does not redo the hit test, so it reflects the
        // position read on the first call.
        if (hits == null) {
            hits = new ArrayList<>();
            GVector2 pos = getCanvasPosition();
            float range = getSelectableDistance();
            for (ACParameterControllable obj : getModel().getAllObjects()) {
                // Hidden objects are skipped before their hit test runs.
                if (!obj.getSource().isVisibleInHierarchy()) continue;
                ControllableHit hit = obj.getSource().getHandler().hitTest(this, pos, range);
                if (hit != null) hits.add(hit);
            }
            // Hits with a negative distance sort last. For example, distances 4, -1 and 2 sort to
            // 2, 4 and -1. The sort is stable, so ties keep model order.
            hits.sort(Comparator.comparingDouble(h -> h.getDistanceSq() < 0 ? Float.MAX_VALUE : h.getDistanceSq()));
        }
        return hits;
    }

    public List<ControllableHit> getControllableHits() {
        return hitControllables();
    }

    /** The drawables under the pointer; null when there is none. */
    public List<ACDrawable> getDrawables() {
        List<ACDrawable> list = new ArrayList<>();
        for (ControllableHit hit : hitControllables()) {
            if (hit.getControllable() instanceof ACDrawable) list.add((ACDrawable) hit.getControllable());
        }
        return nullIfEmpty(list);
    }

    /** The art meshes under the pointer; null when there is none. */
    public List<CArtMesh> getHitMeshes() {
        List<ACDrawable> drawables = getDrawables();
        // The null test is needed because getDrawables returns null rather than an empty list.
        return drawables == null ? null : nullIfEmpty(filter(drawables, CArtMesh.class));
    }

    /** The point of a selected object nearest the pointer, or null. */
    public DistancedPoint<IPointRefEx> getNearestPoint() {
        if (!nearestFound) {
            nearestFound = true;
            GVector2 pos = getCanvasPosition();
            for (ACParameterControllable c : selectedControllables()) {
                DistancedPoint<IPointRefEx> p = c.getNearestPointRefEx(pos);
                // The strict < keeps the first of equally near points, in selection order. Objects
                // with no point (null) are skipped.
                if (p != null && (nearest == null || p.getDistanceSq() < nearest.getDistanceSq())) nearest = p;
            }
        }
        return nearest;
    }

    public DistancedPoint<IPointRefEx> getDistancedPoint() {
        return getNearestPoint();
    }

    /** Selects the object under the pointer (added to the selection with Shift). */
    public void selectUnderCursor() {
        CModelingSelector_Main selector = getSelector();
        List<ControllableHit> list = hitControllables();
        // With no hit, the selection is left as it is and is not cleared.
        if (selector == null || list.isEmpty()) return;
        // Takes the nearest hit, which sort places first, and selects that object's source.
        selector.select(list.get(0).getControllable().getSource().getSelection(), isAdditive());
    }

    // ---------------------------------------------------------------------------------------
    // glue edits
    // ---------------------------------------------------------------------------------------

    /** A press over meshes can pick the meshes (and point) to glue. */
    public boolean canCreateGlue() {
        // Reading the meshes runs the hit test if it has not run yet, and fixes it at the current
        // position.
        return isMousePressed() && getHitMeshes() != null;
    }

    /** The glue points follow the drag. */
    public boolean isMovable() {
        return isDragging() && canEdit();
    }

    /** The glue points stay where they are (no drag under way). */
    public boolean isPointFixed() {
        return !isDragging();
    }

    /** Marks the selection bounds for recomputing and updates the palettes after points moved. */
    public void refreshPoints() {
        CModelingSelector_Main selector = getSelector();
        // The box is marked dirty before the palettes update, so the bounds are recomputed from
        // the moved points.
        if (selector != null) selector.getBoundingBox().setDirty();
        refresh();
    }

    // ---------------------------------------------------------------------------------------
    // misc
    // ---------------------------------------------------------------------------------------

    /** Runs [task] once the action's event has been dealt with. */
    public void runAfterAction(Runnable task) {
        // Queued on the UI thread, so the task runs after the current event's handling returns.
        UiThreads.INSTANCE.invokeLater(() -> {
            task.run();
            return Unit.INSTANCE;
        });
    }

    public AbstractSwingWidget popupInvoker() {
        return invoker();
    }

    /**
     * Keeps order and drops elements of other types. Null elements are dropped too, since
     * isInstance(null) is false.
     */
    private static <T> List<T> filter(List<?> list, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object o : list) {
            if (type.isInstance(o)) result.add(type.cast(o));
        }
        return result;
    }

    /**
     * Returns the same list, not a copy, when it is not empty.
     */
    private static <T> List<T> nullIfEmpty(List<T> list) {
        return list.isEmpty() ? null : list;
    }

    /** The deformer state of the context: the selector of the modeling mode (its selected deformers and box). */
    public CModelingSelector_Main deformerContext() {
        return getSelector();
    }

    /** The edit state of the context: the modeling mode. */
    public CModelingEditMode_Main editContext() {
        return getEditMode();
    }
}
