package com.telvifen.cubism.view.context.actionManager;

import com.telvifen.cubism.doc.ACEditMode;
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource;
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor;
import com.telvifen.cubism.pack.CECompletePack;
import com.telvifen.cubism.setting.AppSetting;
import com.telvifen.cubism.view.context.CEViewContext;
import com.telvifen.cubism.view.context.CEViewContext_ModelingView;
import com.telvifen.doc.IEditMode;
import com.telvifen.graphics3d.editableMesh.GEditableMesh2;
import com.telvifen.graphics3d.editableMesh.MeshPointRef2;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.type.CPoint;
import com.telvifen.ui.AbstractSwingWidget;
import com.telvifen.ui.event.CInputEvent;
import com.telvifen.ui.menu.CMenuItem;
import com.telvifen.ui.menu.ContextMenu;
import kotlin.Unit;

import com.telvifen.undo.GroupUndo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Objects;

/**
 * The action context of the views that edit a model (the mesh editor, the texture editor, and
 * through {@link ActionFormLookup} the modeling views): besides the event it holds the group of
 * meshes the mesh editor edits together, each an entry that can be checked (the checked ones are
 * the targets of the tools and of a stroke).
 * <p>
 * ActionPack is another name of this class.
 */
public class SelectionGroupAction extends ActionContext {

    public SelectionGroupAction(CECompletePack pack, CEViewContext view, CInputEvent inputEvent, CPoint point) {
        super(pack, view, inputEvent, point);
    }

    /** The mesh editor mode of the view's document; null when the document is in another mode. */
    public CModelingEditMode_MeshEditor meshEditor() {
        IEditMode mode = documentEditMode();
        return mode instanceof CModelingEditMode_MeshEditor ? (CModelingEditMode_MeshEditor) mode : null;
    }

    /** The edit mode the mesh edits are recorded in. */
    public CModelingEditMode_MeshEditor undoContext() {
        return meshEditor();
    }

    /** The current edit mode of the document, whose open edit (current undo) the actions add to. */
    public ACEditMode getUndoManager() {
        IEditMode mode = documentEditMode();
        return mode instanceof ACEditMode ? (ACEditMode) mode : null;
    }

    public ACEditMode undoManager() {
        return getUndoManager();
    }

    /** The view, as the canvas the action draws on. */
    public CEViewContext canvasView() {
        return getViewContext();
    }

    /** The widget of the view the event came from (to place menus on). */
    public AbstractSwingWidget invoker() {
        return getInputEvent().getWidget();
    }

    /** One entry for each mesh being edited. */
    public List<CheckableEntry> getEntries() {
        List<CheckableEntry> list = new ArrayList<>();
        CModelingEditMode_MeshEditor editor = meshEditor();
        // Never null: an empty list outside the mesh editor or when it has no edit data.
        if (editor == null || editor.getEditDataList() == null) return list;
        for (CModelingEditMode_MeshEditor.EditData data : editor.getEditDataList()) {
            // New entries on each call; the checked state lives in the edit data, so it is shared
            // by the entries of every call.
            list.add(new CheckableEntry(this, data));
        }
        return list;
    }

    public List<CheckableEntry> checkableEntries() {
        return getEntries();
    }

    public List<CheckableEntry> candidates() {
        return getEntries();
    }

    /** The checked entries, which a stroke reshapes. */
    public List<CheckableEntry> getStrokeTargets() {
        List<CheckableEntry> list = new ArrayList<>();
        for (CheckableEntry e : getEntries()) {
            if (e.getChecked()) list.add(e);
        }
        return list;
    }

    /** The entry of the mesh [meshId] (its guid or its art mesh's guid or id), or null. */
    public CheckableEntry findEntry(Object meshId) {
        for (CheckableEntry e : getEntries()) {
            // The first entry matching any of the three ids wins. A null meshId matches an entry
            // whose guid or id is null.
            if (Objects.equals(meshId, e.mesh().getMeshGuid()) || Objects.equals(meshId, e.source().getGuid())
                    || Objects.equals(meshId, e.source().getId())) return e;
        }
        return null;
    }

    /** With Shift each entry is checked on its own; else checking one unchecks the others. */
    public boolean getToggleMode() {
        return isShiftDown();
    }

    /** Checks [entry] alone and redraws. */
    public void select(CheckableEntry entry, CModelingEditMode_MeshEditor editor) {
        for (CheckableEntry e : getEntries()) {
            // Meshes are compared by identity because entries are made anew on each call; an entry
            // from an earlier call still checks its mesh. If its mesh is not in the group, every
            // entry ends unchecked.
            e.setChecked(e.mesh() == entry.mesh());
        }
        // With no editor the check still changes but the canvas is not redrawn.
        if (editor != null) editor.getCompletePack().repaintCanvas();
    }

    /** Canvas distance within which a mesh point can be picked. */
    public float pickRadius() {
        // The setting is in pixels; e.g. 8 at a pixelScale of 2 gives 16.
        return AppSetting.INSTANCE.getTool().getPointEditRangePx_forMeshEditor() * pixelScale();
    }

    /** Closes the open edit, so the commands of the menu start from a recorded state. */
    public void prepareForPopup() {
        commit();
    }

    /** Shows a menu of the meshes being edited at the event; picking one checks it alone. */
    public void showMenu() {
        // The editor is taken when the menu is built, and each item checks its entry in that
        // editor.
        CModelingEditMode_MeshEditor editor = meshEditor();
        ContextMenu menu = new ContextMenu();
        for (CheckableEntry e : getEntries()) {
            menu.appendItem(new CMenuItem(e.source().getNameOrIdString(), null, ev -> {
                select(e, editor);
                // The callback is a Kotlin function, so it must return Unit.
                return Unit.INSTANCE;
            }));
        }
        menu.showAtEvent(getInputEvent());
    }

    /**
     * A mesh of the group. The meshes of the mesh editor hold their points in canvas coordinates,
     * the space of the symmetry axis, so the conversions keep the values.
     */
    public static class CheckableEntry {
        private final SelectionGroupAction group;
        private final CModelingEditMode_MeshEditor.EditData data;

        public CheckableEntry(SelectionGroupAction group, CModelingEditMode_MeshEditor.EditData data) {
            this.group = group;
            this.data = data;
        }

        public GEditableMesh2 mesh() {
            return data.getEditableMesh();
        }

        public CArtMeshSource source() {
            return data.getArtMeshSource();
        }

        public boolean getChecked() {
            return data.isSelected();
        }

        public void setChecked(boolean checked) {
            data.setSelected(checked);
        }

        /** Canvas position to the mesh's own coordinates. */
        public GVector2 toLocal(GVector2 canvas) {
            // A copy, so changing the result does not move anything in the mesh.
            return new GVector2(canvas);
        }

        /** Mesh coordinates to the canvas. */
        public GVector2 toGlobal(GVector2 local) {
            return new GVector2(local);
        }

        /** Mesh coordinates to the space of the symmetry axis. */
        public GVector2 toAxisSpace(GVector2 local) {
            return toGlobal(local);
        }

        public GVector2 fromAxisSpace(GVector2 axis) {
            return toLocal(axis);
        }

        /** The state of [point] when it is a point of this mesh, else null. */
        public UndoState findPoint(MeshPointRef2 point) {
            // The position is copied now, so later moves of the point leave the state as it was.
            return point.getMesh() == mesh() ? new UndoState(point, new GVector2(point.getPos())) : null;
        }
    }

    /** A point of a mesh with the position it had when the state was taken. */
    public static class UndoState {
        private final MeshPointRef2 point;
        private final GVector2 position;

        public UndoState(MeshPointRef2 point, GVector2 position) {
            this.point = point;
            this.position = position;
        }

        public MeshPointRef2 getPoint() {
            return point;
        }

        public GVector2 getPosition() {
            return position;
        }
    }

    /** Deletes mesh points of the group, recording each deletion in an undo. */
    public PointDeleteAction pointDeleteAction() {
        return new PointDeleteAction();
    }

    public static class PointDeleteAction {
        /** Deletes the points of the lists from their meshes; the undo of each mesh's deletion goes to [undo]. */
        public void delete_exe(List<? extends List<MeshPointRef2>> pointLists, GroupUndo undo) {
            // Keeps meshes in the order their first point appears, so there is one deletePoints
            // call per mesh in a fixed order. A point that appears in two lists is passed twice.
            Map<GEditableMesh2, List<MeshPointRef2>> byMesh = new LinkedHashMap<>();
            for (List<MeshPointRef2> list : pointLists) {
                for (MeshPointRef2 p : list) byMesh.computeIfAbsent(p.getMesh(), m -> new ArrayList<>()).add(p);
            }
            for (Map.Entry<GEditableMesh2, List<MeshPointRef2>> e : byMesh.entrySet()) {
                undo.addEdit(e.getKey().getHandler().deletePoints(e.getValue(), false), true);
            }
        }
    }

    /** The view as a modeling view; null in other views. */
    public CEViewContext_ModelingView viewContext() {
        CEViewContext view = getViewContext();
        return view instanceof CEViewContext_ModelingView ? (CEViewContext_ModelingView) view : null;
    }
}
