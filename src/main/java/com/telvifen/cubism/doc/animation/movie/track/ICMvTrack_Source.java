package com.telvifen.cubism.doc.animation.movie.track;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.CSceneSource;
import com.telvifen.cubism.doc.animation.movie.core.FramePos;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault;
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect;
import com.telvifen.cubism.doc.animation.movie.track.resource.event.CResourceEvent;
import com.telvifen.cubism.doc.animation.movie.track.resource.event.ICResourceUser;
import com.telvifen.cubism.doc.model.id.CParameterId;
import com.telvifen.graphics3d.type.GRectF;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.inspector.inspectorTree.ICTreeAccessible;
import com.telvifen.inspector.inspectorTree.TreeAccess;
import com.telvifen.serialize.DontSerialize;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CAffine;
import com.telvifen.type.CTrackGuid;
import com.telvifen.util.verify.VerifyState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A track of a scene: a model, a sound, an image, a group of tracks or another scene, placed on
 * the timeline from {@link #getStart()} for {@link #getDuration()} frames. Its animation is held
 * by the effects of its {@link #getEffectManager() effect manager}; the {@link #getVisualEffect()
 * visual effect} places it on the canvas. {@link #createInstance()} makes the entity that shows
 * the track in a scene instance.
 *
 * <p>A track belongs to one scene ({@link #getSceneSource()}), set by {@link #setup}; the group
 * track holding it is {@link #getParent()} (null for the root track).
 */
@SerializableClass
public abstract class ICMvTrack_Source implements ICopyable, ICTreeAccessible, ICResourceUser, IOnParameterKeyformsHolder {

    /**
     * Null until setup, or a constructor given a scene. getSceneSource throws while it is null;
     * get_sceneSource does not.
     */
    protected CSceneSource _sceneSource;

    /**
     * Replaced by the constructor and by reinit. Only a duplicating copy gets a fresh one.
     */
    protected CTrackGuid guid = new CTrackGuid();

    protected String name = "";

    /** Set when the user renamed the track; a linked track then keeps its name on relink. */
    protected boolean renameFlag;

    /** First frame of the track in its scene. */
    protected int start;

    /** Length of the track in frames. */
    protected int duration = 100;

    protected boolean visible = true;
    protected boolean editable = true;
    protected boolean mute;
    protected boolean soloSwitch;
    protected boolean guide;
    protected boolean repeat;

    /** Free texts by frame (markers, events), written to exported motions as user data. */
    protected HashMap<Integer, String> userData = new HashMap<>();

    protected CMvEffectManager effectManager = new CMvEffectManager(this);

    protected CMvEffect_VisualDefault visualEffect;

    /** The group track holding this one; null for the root track and before it is added. */
    protected CMvTrack_Group_Source parent;

    /** Origin of the track's content on the canvas, in canvas pixels. */
    protected GVector2 originPoint = new GVector2(0f, 0f);

    /**
     * Starts set, so a new or just-read track counts as changed until update() clears it.
     */
    @DontSerialize
    protected transient boolean dirty = true;

    /**
     * Handlers and the selection are made on first use. reinit never copies them, so a copy builds
     * its own.
     */
    @DontSerialize
    private transient TrackHandler handler;

    @DontSerialize
    private transient TrackVisualHandler visualHandler;

    @DontSerialize
    private transient TrackSelection selection;

    /**
     * Leaves the scene unset and the duration at 100. setup must run before getSceneSource.
     */
    @Deprecated
    protected ICMvTrack_Source() {
    }

    protected ICMvTrack_Source(CSceneSource sceneSource, String name, CTrackGuid guid) {
        this._sceneSource = sceneSource;
        this.name = name;
        this.guid = guid;
        // With a scene, the track spans the whole movie length. Without one, it keeps the default
        // of 100 frames.
        if (sceneSource != null) {
            this.duration = sceneSource.getMovieInfo().getDuration();
        }
    }

    // SCENE ///////////////////////////////////////////////////////////

    /** The scene of the track; throws while the track is not set up in one. */
    public CSceneSource getSceneSource() {
        if (_sceneSource == null) {
            throw new IllegalStateException("track is not in a scene : " + name);
        }
        return _sceneSource;
    }

    /** The scene of the track, or null while it is not set up in one. */
    public CSceneSource get_sceneSource() {
        return _sceneSource;
    }

    /**
     * Puts the track in [sceneSource] (after creation, reading or copying) and sets up its
     * effects on it.
     */
    public void setup(CSceneSource sceneSource) {
        // The scene is stored before the effects are set up on this track, and the track is then
        // marked changed.
        this._sceneSource = sceneSource;
        effectManager.setTrack(this);
        setDirty();
    }

    public CTrackGuid getGuid() {
        return guid;
    }

    public CMvTrack_Group_Source getParent() {
        return parent;
    }

    public void setParent(CMvTrack_Group_Source parent) {
        this.parent = parent;
    }

    /** The track and the groups above it, up to the root track. */
    public List<ICMvTrack_Source> getHierarchy() {
        List<ICMvTrack_Source> list = new ArrayList<>();
        // Ends at the root, whose parent is null. A track in group G under root R gives [track, G,
        // R].
        for (ICMvTrack_Source t = this; t != null; t = t.parent) {
            list.add(t);
        }
        return list;
    }

    // NAME ////////////////////////////////////////////////////////////

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUserRenamed() {
        return renameFlag;
    }

    public boolean getRenameFlag() {
        return renameFlag;
    }

    public void setRenameFlag(boolean renameFlag) {
        this.renameFlag = renameFlag;
    }

    /** Gives the track its default name (a linked track: the name of its file). */
    public void resetName() {
    }

    // TIME ////////////////////////////////////////////////////////////

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        // Negative lengths are clamped to 0, so setEnd before start leaves an empty track ending
        // at start.
        this.duration = Math.max(0, duration);
    }

    /** The frame after the last frame of the track. */
    public int getEnd() {
        // Exclusive: start 10 and duration 5 cover frames 10 to 14, and the end is 15.
        return start + duration;
    }

    public void setEnd(int end) {
        setDuration(end - start);
    }

    /** Whether [frame] of the scene lies on the track. */
    public boolean isInRange(int frame) {
        // A track of duration 0 contains no frame.
        return frame >= start && frame < getEnd();
    }

    // STATE ///////////////////////////////////////////////////////////

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Editable only while the track and every group above it are editable. */
    public boolean getEditableInHierarchy() {
        // One locked group anywhere above makes the track locked, whatever its own flag.
        for (ICMvTrack_Source t = this; t != null; t = t.parent) {
            if (!t.editable) {
                return false;
            }
        }
        return true;
    }

    /** Visible only while the track and every group above it are visible. */
    public boolean getVisibleInHierarchy() {
        for (ICMvTrack_Source t = this; t != null; t = t.parent) {
            if (!t.visible) {
                return false;
            }
        }
        return true;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean getSoloSwitch() {
        return soloSwitch;
    }

    public void setSoloSwitch(boolean soloSwitch) {
        this.soloSwitch = soloSwitch;
    }

    public boolean isGuide() {
        return guide;
    }

    public void setGuide(boolean guide) {
        this.guide = guide;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** Whether the track shows something on the canvas (false for sound tracks). */
    public boolean isVisualTrack() {
        return true;
    }

    /** Whether the track plays sound. */
    public boolean isSoundTrack() {
        return false;
    }

    /** False when the track links a resource that cannot be read. */
    public boolean isSourceValid() {
        // Tracks that link no resource are always valid.
        return !(this instanceof ICMvTrack_Linked) || ((ICMvTrack_Linked<?>) this).getResourceRef().isValid();
    }

    // USER DATA ///////////////////////////////////////////////////////

    public HashMap<Integer, String> getUserData() {
        return userData;
    }

    /** Moves every user data entry by [dFrame] frames. */
    public void moveAllUserData(int dFrame) {
        if (dFrame == 0 || userData.isEmpty()) {
            return;
        }
        // Built in a separate map so a moved key never overwrites an entry not yet moved, e.g.
        // keys 0 and 5 moved by 5. The map object itself is kept, so holders of getUserData see
        // the change.
        HashMap<Integer, String> moved = new HashMap<>();
        for (Map.Entry<Integer, String> e : userData.entrySet()) {
            moved.put(e.getKey() + dFrame, e.getValue());
        }
        userData.clear();
        userData.putAll(moved);
    }

    // EFFECTS /////////////////////////////////////////////////////////

    public CMvEffectManager getEffectManager() {
        return effectManager;
    }

    public CMvEffect_VisualDefault getVisualEffect() {
        return visualEffect;
    }

    public void setVisualEffect(CMvEffect_VisualDefault visualEffect) {
        this.visualEffect = visualEffect;
    }

    /** The selection of this track (with its selected points), to put in the scene's selector. */
    public TrackSelection getSelection() {
        if (selection == null) {
            selection = new TrackSelection(getHandler());
        }
        return selection;
    }

    public TrackHandler getHandler() {
        if (handler == null) {
            handler = new TrackHandler(this);
        }
        return handler;
    }

    /** Reads the transform and the opacity of the track from its visual effect. */
    public TrackVisualHandler getVisualHandler() {
        if (visualHandler == null) {
            visualHandler = new TrackVisualHandler(this);
        }
        return visualHandler;
    }

    // DISPLAY /////////////////////////////////////////////////////////

    public GVector2 getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(GVector2 originPoint) {
        this.originPoint = originPoint;
    }

    /** Makes the entity that shows the track in a scene instance. */
    public abstract ICMvTrack_Instance createInstance();

    /**
     * Track to logical (scene) coordinates at {@code framePos}: the placement of the track and of
     * each group above it.
     */
    public CAffine getTrackToLogicalTransform(FramePos framePos) {
        CAffine affine = new CAffine();
        // Walks up to the root. preConcatenate puts each group's placement outside the ones below
        // it, so the track's own placement applies first.
        for (ICMvTrack_Source t = this; t != null; t = t.getParent()) {
            affine.preConcatenate(t.getVisualHandler().localToParentAffine(framePos.getFramePos()));
        }
        return affine;
    }

    /** Logical (scene) to track coordinates at {@code framePos}; null when the track is scaled to nothing. */
    public CAffine getLogicalToTrackTransform(FramePos framePos) {
        // A zero scale anywhere in the hierarchy makes the product non-invertible, hence the null.
        return getTrackToLogicalTransform(framePos).createInverseSafeSize();
    }

    /** The bounds of the track's content at [framePos], in track coordinates. */
    public GRectF getBounds(FramePos framePos) {
        // A track without content of its own has zero-size bounds at its origin point.
        return new GRectF(originPoint.x, originPoint.y, 0f, 0f);
    }

    /** The bounds at [framePos] transformed by [affine]. */
    public GRectF getBounds(FramePos framePos, CAffine affine) {
        GRectF r = getBounds(framePos);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // All four corners are transformed because rotation can put any of them at an extreme.
        // Example: (0, 0, 2, 1) under (x, y) -> (-y, x) has corners (0,0), (0,2), (-1,0), (-1,2),
        // so the box is (-1, 0, 1, 2).
        float[][] corners = {{r.x, r.y}, {r.x + r.width, r.y}, {r.x, r.y + r.height}, {r.x + r.width, r.y + r.height}};
        for (float[] c : corners) {
            GVector2 p = affine.transformPoint(new GVector2(c[0], c[1]));
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new GRectF(minX, minY, maxX - minX, maxY - minY);
    }

    /** Keyform values of a model parameter; none for a track without a model. */
    @Override
    public List<Float> getKeyforms(CParameterId paramId) {
        return Collections.emptyList();
    }

    /**
     * The position is in track coordinates, the same space as getBounds(framePos).
     */
    public boolean contains(FramePos framePos, GVector2 position) {
        return getBounds(framePos).contains(position);
    }

    // UPDATE //////////////////////////////////////////////////////////

    public boolean isDirty() {
        return dirty;
    }

    /** Marks the track as changed; its instances rebuild what depends on it. */
    public void setDirty() {
        setDirty_exe(true);
    }

    /** Clears the changed mark once the instances have been updated. */
    public void update() {
        setDirty_exe(false);
    }

    /**
     * Both setDirty and update go through here, so an override sees setting and clearing alike.
     */
    protected void setDirty_exe(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void reloadPerformed(CResourceEvent re) {
        // The default name is taken again. The track is then marked changed so its instances pick
        // up the reloaded data.
        resetName();
        setDirty();
    }

    /** Releases what the track holds (its resource, caches). */
    public void dispose() {
    }

    public void verify(boolean forced, VerifyState verifyState) {
        for (ICMvEffect effect : effectManager.getEffectList()) {
            if (effect.getTrack() != this) {
                effect.setTrack(this);
            }
        }
    }

    // TREE ////////////////////////////////////////////////////////////

    @Override
    public TreeAccess getTreeAccess() {
        return new TrackTreeAccess(this);
    }

    // COPY ////////////////////////////////////////////////////////////

    @Override
    public ICMvTrack_Source deepCopy(CopyParam param) {
        return (ICMvTrack_Source) ICopyable.ICopyableDefaults.reflectCopy(this, param);
    }

    @Override
    public ICopyable reflectCopy() {
        return ICopyable.ICopyableDefaults.reflectCopy(this, CopyParam.Companion.getBackupParam());
    }

    /**
     * Copies the track's state from [source]. A duplicate gets a new guid; the copy stays in the
     * same scene and group until it is added elsewhere.
     */
    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // Only another track can be copied from; any other source is an error.
        if (!(source instanceof ICMvTrack_Source)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        ICMvTrack_Source src = (ICMvTrack_Source) source;
        // The scene is shared, not copied.
        this._sceneSource = src._sceneSource;
        // A duplicate needs its own identity; any other copy keeps the source's guid.
        this.guid = param.isDuplicate() ? new CTrackGuid() : src.guid;
        this.name = src.name;
        this.renameFlag = src.renameFlag;
        this.start = src.start;
        this.duration = src.duration;
        this.visible = src.visible;
        this.editable = src.editable;
        this.mute = src.mute;
        this.soloSwitch = src.soloSwitch;
        this.guide = src.guide;
        this.repeat = src.repeat;
        // User data and the origin point are copied so later edits to either track stay apart.
        this.userData = new HashMap<>(src.userData);
        // The parent is shared, but the copy is not added to that group's children here.
        this.parent = src.parent;
        this.originPoint = new GVector2(src.originPoint.x, src.originPoint.y);
        // Effects are copied for this track. The visual effect is then looked up by id among the
        // copies, so it is the copy's own effect and not the source's.
        this.effectManager = src.effectManager.copyFor(this, param);
        this.visualEffect = src.visualEffect == null ? null
                : (CMvEffect_VisualDefault) effectManager.getEffect(src.visualEffect.getId());
        // Marked changed so everything depending on the track is rebuilt.
        this.dirty = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
