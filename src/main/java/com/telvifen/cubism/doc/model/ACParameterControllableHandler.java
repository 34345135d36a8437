package com.telvifen.cubism.doc.model;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.model.deformer.DeformerCommands;
import com.telvifen.cubism.doc.model.parts.CPartSource;
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection;
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.type.CDeformerGuid;
import com.telvifen.undo.ACUndoable;
import com.telvifen.undo.GroupUndo;
import com.telvifen.undo.SimpleUndo;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits of one parameter-controllable object: hit tests and the undos of its settings, keyforms
 * and keyform grid. Every undo is made before the change it covers; the caller makes the change
 * and records the undo.
 *
 * (Written in Java so that callers can use both {@code handler.source} and
 * {@code handler.getSource()}.)
 */
public abstract class ACParameterControllableHandler {

    /** The object this handler edits. */
    public abstract ACParameterControllableSource getSource();

    /** The selection that stands for the object. */
    public abstract ACParameterControllableSelection getSelection();

    /** The object (and point) hit at [point], or null (objects that are never hit directly). */
    public ControllableHit hitTest(ActionFormLookup lookup, GVector2 point, float threshold) {
        // The default null means objects without their own hit test are never picked on the
        // canvas.
        return null;
    }

    /** Updates the cached bounds of the object (nothing to update by default). */
    public void getBounds() {
    }

    /** An undo of every setting, the keyform grid and the keyforms. */
    public ACUndoable createUndo_forAllEdit(String name) {
        // Each part is made before the change, so the group holds the state of settings, grid and
        // keyforms as they were.
        GroupUndo undo = new GroupUndo(name, null);
        undo.plusAssign(createUndo_forBasicSetting(name));
        undo.plusAssign(createUndo_forKeyformGridSourceEdit(name));
        undo.plusAssign(createUndo_forKeyformEdit(name));
        return undo;
    }

    public ACUndoable createUndo_forAllEdit() {
        return createUndo_forAllEdit("Edit");
    }

    /** An undo of the basic settings (name, id, visibility ...). */
    public ACUndoable createUndo_forBasicSetting(String name) {
        return getSource().createUndoable_forBasicSettings(name);
    }

    /**
     * Gives the source the label colour {@code type} ({@code color} for a custom one); with an
     * {@code edit}, the change is added to it as an undo of the basic settings.
     */
    public void setInternalColorDirectly(CLabelColorType type, com.telvifen.type.CColor color, GroupUndo edit) {
        if (edit != null) {
            // The undo is made before the colour changes, so it captures the old colour.
            edit.plusAssign(createUndo_forBasicSetting());
        }
        getSource().getLabelColor().setColor(type, color);
    }

    public ACUndoable createUndo_forBasicSetting() {
        return createUndo_forBasicSetting("Basic Settings");
    }

    /** An undo of the values of the keyforms (one snapshot per keyform). */
    public ACUndoable createUndo_forKeyformEdit(String name) {
        GroupUndo undo = new GroupUndo(name, null);
        // Only keyforms present now are snapshotted. Keyforms added later in the same edit are
        // covered only through the keyform list undo.
        for (ACForm form : getSource().getKeyforms()) {
            undo.plusAssign(new SimpleUndo(name, form));
        }
        return undo;
    }

    public ACUndoable createUndo_forKeyformEdit() {
        return createUndo_forKeyformEdit("Keyform");
    }

    /**
     * An undo of the keyform grid and of the list of keyforms (keys added or removed, keyforms
     * made or dropped).
     */
    public ACUndoable createUndo_forKeyformGridSourceEdit(String name) {
        ACParameterControllableSource source = getSource();
        GroupUndo undo = new GroupUndo(name, null);
        undo.plusAssign(new SimpleUndo(name, source.getKeyformGridSource()));
        // A fresh list wrapper whose forms stay null until it is deep-copied.
        undo.plusAssign(new SimpleUndo(name, new KeyformList(source)));
        return undo;
    }

    public ACUndoable createUndo_forKeyformGridSourceEdit() {
        return createUndo_forKeyformGridSourceEdit("Keyform Grid");
    }

    /** An undo of the whole object (its settings, keyform grid and keyforms). */
    public ACUndoable createUndoable(String name) {
        return createUndo_forAllEdit(name);
    }

    /** Moves the object into [part] at [index] (-1 for the end). */
    public ACUndoable changePart(CPartSource part, int index) {
        // An index of -1 means the end of the part.
        return part.getHandler().addPartChild(getSource(), index);
    }

    public ACUndoable changePart(CPartSource part) {
        return changePart(part, -1);
    }

    /** Makes the deformer [guid] move the object, keeping its shape on the canvas. */
    public ACUndoable changeTargetDeformer(CModel model, CDeformerGuid guid) {
        GroupUndo undo = new GroupUndo("Change Target Deformer", null);
        DeformerCommands.INSTANCE.setTargetDeformer(model, getSource(), guid, undo, true);
        return undo;
    }

    /**
     * The list of keyforms of a source, for an undo: a copy keeps the keyforms with copies of their
     * contents, and reinit puts the same keyforms, with those contents, back into the list (so the
     * undos of the keyforms themselves, in the same step, still act on the keyforms of the source).
     */
    private static final class KeyformList implements ICopyable {
        private final ACParameterControllableSource source;
        private final List<ACForm> forms;
        private final List<ACForm> copies;

        KeyformList(ACParameterControllableSource source) {
            this(source, null, null);
        }

        private KeyformList(ACParameterControllableSource source, List<ACForm> forms, List<ACForm> copies) {
            this.source = source;
            this.forms = forms;
            this.copies = copies;
        }

        @Override
        public ICopyable deepCopy(CopyParam param) {
            List<ACForm> copies = new ArrayList<>();
            for (ACForm form : source.getKeyforms()) {
                copies.add(form.deepCopy(param));
            }
            // This is a new list of the same objects, so later adds and removes on the source's
            // list do not change the snapshot.
            return new KeyformList(source, new ArrayList<>(source.getKeyforms()), copies);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void reinit(ICopyable copyable, CopyParam param) {
            KeyformList from = (KeyformList) copyable;
            // A list that was never deep-copied holds no snapshot, so restoring from it leaves the
            // keyforms as they are.
            if (from.forms == null) return;
            // Unchecked: this assumes the source's list accepts any form it held before.
            List<ACForm> keyforms = (List<ACForm>) source.getKeyforms();
            // The list is refilled with the same form objects in their saved order, and the saved
            // contents are written back into them. Other references to those forms, such as a
            // keyform undo in the same step, still point at the source's live keyforms.
            keyforms.clear();
            for (int i = 0; i < from.forms.size(); i++) {
                from.forms.get(i).reinit(from.copies.get(i), param);
                keyforms.add(from.forms.get(i));
            }
            for (ACForm form : keyforms) {
                // The form reinit above copies the snapshot's source, so every form is bound to
                // this source again afterwards.
                form.set_source(source);
            }
        }
    }
}
