package com.telvifen.cubism.view.context.actionManager;

import com.telvifen.cubism.doc.IDocument;
import com.telvifen.cubism.pack.CECompletePack;
import com.telvifen.cubism.setting.AppSetting;
import com.telvifen.cubism.view.context.CEViewContext;
import com.telvifen.cubism.view.context.CEViewContext_ModelingView;
import com.telvifen.cubism.view.context.CEViewContext_SceneView;
import com.telvifen.cubism.view.palette.inspector.InspectorSelectionManager;
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup;
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode;
import com.telvifen.cursor.CursorSet;
import com.telvifen.doc.IEditMode;
import com.telvifen.doc.selection.ISelector;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.type.CPoint;
import com.telvifen.ui.control.CSlidableFloat;
import com.telvifen.ui.event.AdjustmentPhase;
import com.telvifen.ui.event.CInputEvent;
import com.telvifen.ui.event.DefaultedValue;
import com.telvifen.ui.event.DragGesture;
import com.telvifen.ui.event.EventType;
import com.telvifen.ui.event.UiMouseWheelEvent;
import com.telvifen.ui.event.WidgetMouseEvent;
import com.telvifen.undo.GroupUndo;
import com.telvifen.util.PenInput;
import com.telvifen.util.UUOption;
import com.telvifen.util.UiThreads;
import jp.lanlanex.ui.event.UiEvent;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.awt.Point;
import java.util.HashMap;

/**
 * What a view action works with for one input event: the view and its document and edit mode,
 * the event, where it points on the canvas, and the state of the press-drag-release gesture it
 * belongs to (kept by the view's {@link ActionManager}, which hands the context to the action it
 * decided for the event).
 * <p>
 * Edits go through the edit mode: {@link #beginUndoGroup} opens the edit (the undo group), and
 * {@link #executeWithUndo} or {@link #commit} closes it.
 * <p>
 * The actions read the same things under several names; they are all here.
 */
public class ActionContext {
    private final CECompletePack completePack;
    private final CEViewContext viewContext;
    private final CInputEvent inputEvent;
    private final CPoint point;

    /** The manager deciding this event (null for a context made only to be inspected). */
    private ActionManager manager;
    /** Set when the manager ends the current action with this event (release or a forced end). */
    private boolean finishing;
    private boolean handled;
    private GVector2 canvasPoint;

    /**
     * @param point the pointer position on the view's component; null takes the event's own
     *  position
     */
    public ActionContext(CECompletePack pack, CEViewContext view, CInputEvent inputEvent, CPoint point) {
        this.completePack = pack;
        this.viewContext = view;
        this.inputEvent = inputEvent;
        this.point = point;
    }

    /** Called by the manager before the context goes to the actions. */
    void attach(ActionManager manager, boolean finishing) {
        // Must run before the actions see the context. Until then getDragEvent is null and
        // isDrag/isEnd ignore a forced end.
        this.manager = manager;
        this.finishing = finishing;
    }

    // ---------------------------------------------------------------------------------------
    // view, document, edit mode
    // ---------------------------------------------------------------------------------------

    public CECompletePack getCompletePack() {
        return completePack;
    }

    public CEViewContext getViewContext() {
        return viewContext;
    }

    public CEViewContext viewContext() {
        return getViewContext();
    }

    /** The view as a modeling view (also the form animation view); null for other views. */
    public CEViewContext_ModelingView getModelingView() {
        // Scene views and other views give null here, so callers of the modeling accessors must
        // check for null.
        return viewContext instanceof CEViewContext_ModelingView ? (CEViewContext_ModelingView) viewContext : null;
    }

    public CEViewContext_ModelingView modelingView() {
        return getModelingView();
    }

    public CEViewContext_ModelingView getModelingViewContext() {
        return getModelingView();
    }

    public CEViewContext_ModelingView modelingViewContext() {
        return getModelingView();
    }

    /** The view as a scene view; null for other views. */
    public CEViewContext_SceneView getSceneViewContext() {
        return viewContext instanceof CEViewContext_SceneView ? (CEViewContext_SceneView) viewContext : null;
    }

    public IDocument getDoc() {
        return viewContext.getDoc();
    }

    /** The current edit mode of the view's document. */
    public IEditMode getEditMode() {
        return documentEditMode();
    }

    /** The current edit mode of the view's document, whatever its kind. */
    protected IEditMode documentEditMode() {
        IDocument doc = getDoc();
        // Without a document the mode is null, and so are getSelector and every accessor built on
        // them.
        return doc == null ? null : doc.getCurrentEditMode();
    }

    public IEditMode editMode() {
        return getEditMode();
    }

    public ISelector getSelector() {
        IEditMode mode = getEditMode();
        return mode == null ? null : mode.getSelector();
    }

    public ISelector selector() {
        return getSelector();
    }

    /** The current tool group (its current tool is the tool in use). */
    public AToolGroup toolPalette() {
        return completePack.getToolGroup();
    }

    public AToolMode currentToolMode() {
        return completePack.getToolMode();
    }

    public void selectToolGroup(AToolGroup group) {
        completePack.setToolGroup(group);
    }

    // ---------------------------------------------------------------------------------------
    // the event
    // ---------------------------------------------------------------------------------------

    public CInputEvent getInputEvent() {
        return inputEvent;
    }

    /** The input event the action answers (for placing menus at it). */
    public CInputEvent getTriggerEvent() {
        return inputEvent;
    }

    public CInputEvent eventSource() {
        return inputEvent;
    }

    /** The last mouse event the view received. */
    public WidgetMouseEvent getLastMouseEvent() {
        return viewContext.getLastMouseEvent();
    }

    public WidgetMouseEvent lastMouseEvent() {
        return getLastMouseEvent();
    }

    /** The mouse event as a button event; null for key events. */
    public ButtonEvent mouseEvent() {
        // A new wrapper is built on each call. Comparing two results by identity never matches.
        return inputEvent instanceof WidgetMouseEvent ? new ButtonEvent((WidgetMouseEvent) inputEvent) : null;
    }

    public ButtonEvent getButtonEvent() {
        return mouseEvent();
    }

    public ButtonEvent pointerEvent() {
        return mouseEvent();
    }

    /** The wheel event; null for other events. */
    public UiMouseWheelEvent wheelEvent() {
        return inputEvent instanceof UiMouseWheelEvent ? (UiMouseWheelEvent) inputEvent : null;
    }

    /** The press-drag-release gesture under way (from the press to the release), or null. */
    public DragGesture getDragEvent() {
        // Null when the context is not attached to a manager or no press has started a gesture.
        return manager == null ? null : manager.getDragGesture();
    }

    public DragGesture dragEvent() {
        return getDragEvent();
    }

    public DragGesture dragGesture() {
        return getDragEvent();
    }

    private boolean isType(EventType type) {
        // A null event matches no type, so every is... query below is false for it.
        return inputEvent != null && inputEvent.getEventType() == type;
    }

    public boolean isMousePressed() {
        return isType(EventType.MOUSE_PRESSED);
    }

    public boolean isPressEvent() {
        return isMousePressed();
    }

    public boolean isMouseDown() {
        return isMousePressed();
    }

    /** The event starts the action (the press). */
    public boolean isBegin() {
        return isMousePressed();
    }

    public boolean isMouseDragged() {
        return isType(EventType.MOUSE_DRAGGED);
    }

    public boolean isDragEvent() {
        return isMouseDragged();
    }

    public boolean isMouseDrag() {
        return isMouseDragged();
    }

    /**
     * A drag that the manager turns into the forced end counts as an end, not a drag. This keeps
     * an action from both moving and finishing on one event.
     */
    public boolean isDrag() {
        return isMouseDragged() && !finishing;
    }

    public boolean isMouseReleased() {
        return isType(EventType.MOUSE_RELEASED);
    }

    public boolean isReleaseEvent() {
        return isMouseReleased();
    }

    public boolean isMouseRelease() {
        return isMouseReleased();
    }

    /** The event ends the action (the release, or an end forced by the manager). */
    public boolean isEnd() {
        // True on a forced end even when the event itself is a drag or a press.
        return isMouseReleased() || finishing;
    }

    public boolean isMouseMoved() {
        return isType(EventType.MOUSE_MOVED);
    }

    public boolean isMoveEvent() {
        return isMouseMoved();
    }

    public boolean isShiftDown() {
        return inputEvent != null && inputEvent.isShiftDown();
    }

    public boolean isShiftPressed() {
        return isShiftDown();
    }

    /** The platform's shortcut key (Ctrl, Command on macOS) is held. */
    public boolean isCtrlPressed() {
        return inputEvent != null && inputEvent.isCtrlDown();
    }

    /** The Ctrl key itself is held. */
    public boolean isControlDown() {
        return inputEvent != null && inputEvent.isControlDown();
    }

    public boolean isAltDown() {
        return inputEvent != null && inputEvent.isAltDown();
    }

    /** Shows {@code cursor} over the component the event came from (the default cursor for null). */
    public void setViewConfiguration(CursorSet cursor) {
        // Key and other non-mouse events have no component to set a cursor on, so the cursor stays
        // as it is.
        if (!(inputEvent instanceof WidgetMouseEvent)) return;
        java.awt.Component component = ((WidgetMouseEvent) inputEvent).getComponent();
        component.setCursor(cursor == null ? java.awt.Cursor.getDefaultCursor() : cursor.getCursorForComponent(component));
    }

    /** Marks the event as dealt with, so the view does not pass it on. */
    public void setHandled(boolean handled) {
        this.handled = handled;
        // Consumes only when set to true. Setting false later clears the flag but does not undo an
        // earlier consume.
        if (handled && inputEvent != null) inputEvent.consume();
    }

    public boolean isHandled() {
        return handled;
    }

    // ---------------------------------------------------------------------------------------
    // positions
    // ---------------------------------------------------------------------------------------

    /** The pointer position on the view's component. */
    public CPoint getComponentPoint() {
        // The order of fallbacks is: the explicit point, the event's own position, the view's last
        // mouse event, and finally (0,0) when the view has seen no mouse event.
        if (point != null) return point;
        if (inputEvent instanceof WidgetMouseEvent) return ((WidgetMouseEvent) inputEvent).getLocalPoint();
        WidgetMouseEvent last = viewContext.getLastMouseEvent();
        return last == null ? new CPoint(0, 0) : last.getLocalPoint();
    }

    /** The pointer position on the canvas (document coordinates). */
    public GVector2 getCanvasPosition() {
        // Computed on first read and then kept. Later camera changes do not move it; only
        // setCanvasPosition replaces it.
        if (canvasPoint == null) canvasPoint = toCanvas(getComponentPoint());
        return canvasPoint;
    }

    /** Makes [pos] the canvas position of this context from here on. */
    protected void setCanvasPosition(GVector2 pos) {
        canvasPoint = pos;
    }

    /** Canvas position of a point on the view's component. */
    public GVector2 toCanvas(CPoint p) {
        GVector2 v = viewContext.getCameraManager().componentToDocument(new GVector2(p.x, p.y));
        // When the camera cannot map the point, the component coordinates are used as canvas
        // coordinates unchanged.
        return v == null ? new GVector2(p.x, p.y) : v;
    }

    public GVector2 canvasPosition() {
        return getCanvasPosition();
    }

    public GVector2 documentPosition() {
        return getCanvasPosition();
    }

    public GVector2 documentPoint() {
        return getCanvasPosition();
    }

    public GVector2 currentCanvasPoint() {
        return getCanvasPosition();
    }

    public GVector2 getMousePos() {
        return getCanvasPosition();
    }

    public GVector2 getMouseCanvasPos() {
        return getCanvasPosition();
    }

    public GVector2 cursorPosition() {
        return getCanvasPosition();
    }

    public GVector2 getCursorPosOnCanvas() {
        return getCanvasPosition();
    }

    /** Where the pointer was at this event (the last action's position, for commands run later). */
    public GVector2 lastPosition() {
        return getCanvasPosition();
    }

    /** Canvas position of the press that began the gesture (the current one without a gesture). */
    public GVector2 pressCanvasPoint() {
        // Without a gesture this is the current position, so dragDelta is (0,0) then.
        GVector2 p = manager == null ? null : manager.getPressCanvasPoint();
        return p == null ? getCanvasPosition() : p;
    }

    public GVector2 pressPosition() {
        return pressCanvasPoint();
    }

    /** Canvas position of the previous event of the gesture (the current one without a gesture). */
    public GVector2 previousCanvasPoint() {
        GVector2 p = manager == null ? null : manager.getPreviousCanvasPoint();
        return p == null ? getCanvasPosition() : p;
    }

    /** Pointer movement since the previous event of the gesture, on the canvas. */
    public GVector2 dragDelta() {
        return getMoveDelta();
    }

    public GVector2 getDragDelta() {
        return dragDelta();
    }

    /** Pointer movement since the previous event of the gesture, on the canvas. */
    public GVector2 getMoveDelta() {
        // For example, current (12,5) and previous (10,8) give (2,-3). With no previous point the
        // result is (0,0).
        return getCanvasPosition().minus(previousCanvasPoint());
    }

    public GVector2 getDragVector() {
        return getMoveDelta();
    }

    /** Distance on the canvas within which an object under the pointer counts as hit. */
    public float hitTestParam() {
        // The pixel setting is scaled by zoom, so the range stays the same on screen. For example,
        // 8 px at 0.5 units per pixel gives 4 canvas units.
        return AppSetting.INSTANCE.getTool().getHitTestRangePx() * pixelScale();
    }

    /** The pen while one is in use (its pressure), else null. */
    public PenInput getPenEvent() {
        return PenInput.INSTANCE.isStylusOrEraser() ? PenInput.INSTANCE : null;
    }

    /** Canvas units per pixel of the view's component (to size handles that keep their size). */
    public float pixelScale() {
        return viewContext.getCameraManager().getScaleComponentToDocument();
    }

    // ---------------------------------------------------------------------------------------
    // undo
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the edit of the action in the edit mode and returns its undo group; an edit still open
     * (an earlier group of the same action) is recorded first, so each group is an undo step.
     */
    public GroupUndo beginUndoGroup(String name) {
        // Needs an edit mode, because getEditMode() is used without a check. The commit first
        // closes any earlier open edit, so it becomes its own undo step.
        commit();
        return getEditMode().beginEdit(name);
    }

    public GroupUndo beginUndo(String name) {
        return beginUndoGroup(name);
    }

    public GroupUndo beginGroupUndo(String name) {
        return beginUndoGroup(name);
    }

    public GroupUndo createUndo(String name) {
        return beginUndoGroup(name);
    }

    public GroupUndo beginEdit(String name) {
        return beginUndoGroup(name);
    }

    /**
     * Closes the open edit with [function] as its update: recorded when [undoable] (the function
     * runs now and after each undo and redo), taken back otherwise. With [merge] the edit stays
     * open for the rest of the gesture and the function only runs now. Without an open edit the
     * function just runs.
     */
    public void executeWithUndo(boolean undoable, boolean merge, Function1<? super UiEvent, Unit> function) {
        IEditMode mode = getEditMode();
        // With merge, without an edit mode, or without an open edit, the function runs once with a
        // null event and nothing is recorded or taken back.
        if (merge || mode == null || !mode.isEditing()) {
            if (function != null) function.invoke(null);
            return;
        }
        // The first argument is the inverse of undoable: false here records the edit, and true
        // takes it back.
        mode.endEdit(!undoable, function);
    }

    /** Closes and records the open edit. */
    public void commit() {
        IEditMode mode = getEditMode();
        // Does nothing without an open edit, so calling it twice, or before beginUndoGroup, is
        // harmless.
        if (mode != null && mode.isEditing()) mode.endEdit(false, null);
    }

    // ---------------------------------------------------------------------------------------
    // updates
    // ---------------------------------------------------------------------------------------

    /** Updates the palettes that show the selection (inspector, parts, deformers). */
    public void refresh() {
        completePack.updateInspector();
        completePack.updatePartPalette(false);
        completePack.updateDeformerPalette(false);
    }

    /** Redraws the canvas. */
    public void refreshView() {
        completePack.repaintCanvas();
    }

    /** Redraws the canvas, then runs [after]. */
    public void refreshView(Runnable after) {
        refreshView();
        if (after != null) after.run();
    }

    /** Updates the parameter palette (its previews follow the parameter values). */
    public void refreshPreview() {
        completePack.updateParameter(false);
    }

    /** Updates the palettes and redraws. */
    public void requestUpdate() {
        refresh();
        refreshView();
    }

    public void redraw() {
        viewContext.repaintCanvas();
    }

    public void requestRedraw() {
        redraw();
    }

    /** Redraws after [delayMillis] ms. */
    public void requestRedraw(int delayMillis) {
        // The redraw runs later on the UI thread. The lambda returns Unit because the callback is
        // a Kotlin function.
        UiThreads.INSTANCE.invokeLaterAfter(delayMillis, () -> {
            redraw();
            return Unit.INSTANCE;
        });
    }

    public void repaintView() {
        redraw();
    }

    public void requestRepaint() {
        redraw();
    }

    public void updateView() {
        redraw();
    }

    /** Shows [message] in the status notice for a few seconds. */
    public void showMessage(String message) {
        UUOption.INSTANCE.showMessage(message, 3);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + inputEvent + ")";
    }

    /**
     * A mouse event as the actions read it: press, release, double click and where it is.
     */
    public static class ButtonEvent {
        private final WidgetMouseEvent event;

        public ButtonEvent(WidgetMouseEvent event) {
            this.event = event;
        }

        public WidgetMouseEvent getEvent() {
            return event;
        }

        public boolean isMousePressed() {
            return event.getEventType() == EventType.MOUSE_PRESSED;
        }

        public boolean isPressed() {
            return isMousePressed();
        }

        public boolean isMouseReleased() {
            return event.getEventType() == EventType.MOUSE_RELEASED;
        }

        public boolean isReleased() {
            return isMouseReleased();
        }

        /** The second press (or click) of a double click. */
        public boolean isDoubleClick() {
            // Only a click count of exactly 2 matches. The third press of a triple click is not a
            // double click.
            return event.getClickCount() == 2
                    && (event.getEventType() == EventType.MOUSE_PRESSED || event.getEventType() == EventType.MOUSE_CLICKED);
        }

        public boolean isDoubleClicked() {
            return isDoubleClick();
        }

        public int getLocalX() {
            return event.getLocalX();
        }

        public int getLocalY() {
            return event.getLocalY();
        }

        /** Position on the component. */
        public Point location() {
            return new Point(event.getLocalX(), event.getLocalY());
        }

        @Override
        public String toString() {
            return event.toString();
        }
    }

    /** The inspector's selection, which shows the targets of the action. */
    public InspectorSelectionManager selectionView() {
        return getCompletePack().getSelectionForInspector();
    }

    /**
     * The value of the slidable number field the event came from (for an action a value control
     * starts), or null when the event came from another widget.
     */
    public DefaultedValue<Float> getValueEvent() {
        if (inputEvent == null || !(inputEvent.getWidget() instanceof CSlidableFloat)) return null;
        CSlidableFloat field = (CSlidableFloat) inputEvent.getWidget();
        // The field's current value is read at each call; nothing is kept between calls.
        float value = field.getValueFunc();
        return new DefaultedValue<>(field, field.getMin(), field.getMax(), value, field.isEditable(),
                AdjustmentPhase.UPDATED_DIRECTLY, new HashMap<>(), value, value);
    }
}
