package com.telvifen.cubism.doc.animation;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.CETargetVersion;
import com.telvifen.cubism.doc.ACEditMode;
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo;
import com.telvifen.cubism.doc.animation.movie.core.MovieTimelineState;
import com.telvifen.cubism.doc.animation.movie.res.CResourceManager;
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source;
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source;
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source;
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source;
import com.telvifen.cubism.doc.animation.movie.track.SoundTrackItem;
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlCalculationOrderSet;
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider;
import com.telvifen.cubism.doc.animation.paramCtrl.scene.ParamCtrlSceneHost;
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource;
import com.telvifen.graphics.CImageCanvas;
import com.telvifen.inspector.inspectorTree.ICTreeAccessible;
import com.telvifen.inspector.inspectorTree.ListTreeAccess;
import com.telvifen.inspector.inspectorTree.TreeAccess;
import com.telvifen.inspector.inspectorTree.TreeSelector;
import com.telvifen.serialize.DontSerialize;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CSceneGuid;
import com.telvifen.type.CTrackGuid;
import com.telvifen.util.verify.VerifyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A scene of an animation: its settings ({@link #getMovieInfo() frame rate, length, work area},
 * canvas) and its tracks under the {@link #getRootTrack() root track}. The scene is edited in
 * a {@link CSceneDocument} and shown by {@link CSceneInstance}s.
 */
@SerializableClass
public class CSceneSource implements ICopyable, ICTreeAccessible, IParamCtrlTrackSourceProvider {

    private CSceneGuid guid = new CSceneGuid();

    private String sceneName = "";

    /** Free text shown beside the scene name in the scene list; null when unset. */
    private String tag;

    private CAnimation animation;

    private CMvMovieInfo movieInfo = new CMvMovieInfo();

    /**
     * The canvas is sized from movieInfo at construction, which needs movieInfo declared above it.
     * Later size changes in movieInfo do not resize the canvas.
     */
    private CImageCanvas canvas = new CImageCanvas(movieInfo.getWidth(), movieInfo.getHeight());

    private CMvTrack_Group_Source rootTrack;

    private CETargetVersion.Animation targetVersion = CETargetVersion.Animation.UNSELECTED;

    /** Marked to be written by the batch motion export. */
    private boolean exportMotionFile = true;

    /** While set, attributes in freeze mode keep their current value. */
    private boolean freezeMode;

    /** Whether the loop-motion editing aid is on for this scene. */
    private boolean loopMotionEditAssist;

    private ParamCtrlCalculationOrderSet paramCtrlCalculationOrderSet = new ParamCtrlCalculationOrderSet();

    /** The markers of the timeline: their text by frame. */
    private TreeMap<Integer, String> marker = new TreeMap<>();

    /** The frames of the onion skin markers of the timeline. */
    private TreeSet<Integer> onionSkinMarker = new TreeSet<>();

    /**
     * The transient fields are neither serialized nor copied by reinit. The getters create
     * timelineInfo and handler on first use.
     */
    @DontSerialize
    private transient CSceneDocument document;

    @DontSerialize
    private transient MovieTimelineState timelineInfo;

    @DontSerialize
    private transient SceneHandler handler;

    @DontSerialize
    private transient CSceneInstance calculationInstance;

    /**
     * Leaves animation and rootTrack null. setup creates a missing root track, and deepCopy starts
     * from this constructor.
     */
    @Deprecated
    public CSceneSource() {
    }

    public CSceneSource(CAnimation animation, String sceneName) {
        this.animation = animation;
        this.sceneName = sceneName;
        this.rootTrack = new CMvTrack_Group_Source(this, "Root", new CTrackGuid(), false);
        // The scene starts with the target version of its animation.
        this.targetVersion = animation.getTargetVersion();
    }

    // PROPERTIES //////////////////////////////////////////////////////

    public CSceneGuid getGuid() {
        return guid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public CAnimation getAnimation() {
        return animation;
    }

    public void setAnimation(CAnimation animation) {
        this.animation = animation;
    }

    /** The resources of the animation the scene belongs to. */
    public CResourceManager getResourceManager() {
        return animation.getResourceManager();
    }

    public CMvMovieInfo getMovieInfo() {
        return movieInfo;
    }

    public CImageCanvas getCanvas() {
        return canvas;
    }

    public CETargetVersion.Animation getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(CETargetVersion.Animation targetVersion) {
        this.targetVersion = targetVersion;
    }

    public boolean isExportMotionFile() {
        return exportMotionFile;
    }

    public void setExportMotionFile(boolean exportMotionFile) {
        this.exportMotionFile = exportMotionFile;
    }

    public boolean isFreezeMode() {
        return freezeMode;
    }

    public void setFreezeMode(boolean freezeMode) {
        this.freezeMode = freezeMode;
    }

    public boolean getLoopMotionEditAssist() {
        return loopMotionEditAssist;
    }

    public void setLoopMotionEditAssist(boolean loopMotionEditAssist) {
        this.loopMotionEditAssist = loopMotionEditAssist;
    }

    /** The document the scene is open in; null while it is not open. */
    public CSceneDocument getDocument() {
        return document;
    }

    public void setDocument(CSceneDocument document) {
        this.document = document;
    }

    /** The state of the timeline showing the scene (selection, current track ...). */
    public MovieTimelineState getTimelineInfo() {
        // Made on first use, so a scene that has just been read or copied starts with a fresh
        // timeline state.
        if (timelineInfo == null) {
            timelineInfo = new MovieTimelineState();
        }
        return timelineInfo;
    }

    public SceneHandler getHandler() {
        if (handler == null) {
            handler = new SceneHandler(this);
        }
        return handler;
    }

    // TRACKS //////////////////////////////////////////////////////////

    public CMvTrack_Group_Source getRootTrack() {
        return rootTrack;
    }

    /** Every track of the scene (not the root track), depth first in timeline order. */
    public List<ICMvTrack_Source> getAllTracks() {
        // A new empty list when there is no root track.
        return rootTrack == null ? new ArrayList<>() : rootTrack.getAllChildTracks();
    }

    /** The track [guid], or null. */
    public ICMvTrack_Source getTrackSource(CTrackGuid guid) {
        // The root is checked on its own because getAllTracks leaves it out.
        if (rootTrack != null && rootTrack.getGuid().equals(guid)) {
            return rootTrack;
        }
        // Linear search: the first match in depth-first order wins.
        for (ICMvTrack_Source track : getAllTracks()) {
            if (track.getGuid().equals(guid)) {
                return track;
            }
        }
        return null;
    }

    /** The sound tracks of the scene and of the scenes its scene tracks show. */
    public List<SoundTrackItem> getAllSoundTracks() {
        List<SoundTrackItem> list = new ArrayList<>();
        for (ICMvTrack_Source track : getAllTracks()) {
            if (track instanceof CMvTrack_JavaSoundTrack_Source) {
                // A sound track of this scene itself is not carried by any scene track (null).
                list.add(new SoundTrackItem((CMvTrack_JavaSoundTrack_Source) track, null));
            } else if (track instanceof CMvTrack_Scene_Source) {
                CMvTrack_Scene_Source sceneTrack = (CMvTrack_Scene_Source) track;
                CSceneSource inner = sceneTrack.getResourceSceneSourceOrNull();
                // A scene track that shows this same scene is skipped, so the scene does not
                // collect its own sound tracks again.
                if (inner != null && inner != this) {
                    for (SoundTrackItem item : inner.getAllSoundTracks()) {
                        // Nested items are carried by the outer scene track. For example, a sound
                        // in scene C is shown through track t2 in scene B, and B is shown through
                        // track t1 in scene A. A then lists (sound, t1).
                        list.add(new SoundTrackItem(item.source(), sceneTrack));
                    }
                }
            }
        }
        return list;
    }

    // PARAMETER CONTROLLERS ///////////////////////////////////////////

    @Override
    public ParamCtrlCalculationOrderSet getParamCtrlCalculationOrderSet() {
        return paramCtrlCalculationOrderSet;
    }

    @Override
    public List<IParamCtrlSupportedTrackSource> getAllParamCtrlTrackSource() {
        List<IParamCtrlSupportedTrackSource> list = new ArrayList<>();
        for (ICMvTrack_Source track : getAllTracks()) {
            if (track instanceof IParamCtrlSupportedTrackSource) {
                list.add((IParamCtrlSupportedTrackSource) track);
            }
        }
        return list;
    }

    @Override
    public IParamCtrlSupportedTrackSource getParamCtrlTrackSource(CTrackGuid trackGuid) {
        ICMvTrack_Source track = getTrackSource(trackGuid);
        return track instanceof IParamCtrlSupportedTrackSource ? (IParamCtrlSupportedTrackSource) track : null;
    }

    /** A scene instance of its own, used to evaluate the parameter controllers. */
    @Override
    public ParamCtrlSceneHost getInstanceProviderForCalculation() {
        // Built once and reused until setup, resetSceneInstances or reinit clears it. While the
        // scene is open, this instance also registers with the document.
        if (calculationInstance == null) {
            calculationInstance = new CSceneInstance(this);
        }
        return calculationInstance;
    }

    @Override
    public CSceneGuid getProviderGuid() {
        return guid;
    }

    /** The scene edit mode of the document; null while the scene is not open. */
    @Override
    public ACEditMode getEditMode() {
        return document == null ? null : document.getSceneEditMode();
    }

    // LIFE CYCLE //////////////////////////////////////////////////////

    /** Puts every track in this scene (after creation, reading or copying). */
    public void setup() {
        if (rootTrack == null) {
            rootTrack = new CMvTrack_Group_Source(this, "Root", new CTrackGuid(), false);
        }
        rootTrack.setup(this);
        // Dropped so the next evaluation builds an instance from the tracks just set up.
        calculationInstance = null;
    }

    /** Has every open view of this scene, and the calculation instance, build its instance again. */
    public void resetSceneInstances() {
        calculationInstance = null;
        // The calculation instance is dropped even when the scene is not open.
        if (document == null) {
            return;
        }
        for (Object view : document.getCompletePack().getAllViewContext()) {
            // The scene is matched by identity, so a view showing a copy of this scene is not
            // reset.
            if (view instanceof com.telvifen.cubism.view.context.CEViewContext_SceneView
                    && ((com.telvifen.cubism.view.context.CEViewContext_SceneView) view).getSceneSource() == this) {
                ((com.telvifen.cubism.view.context.CEViewContext_SceneView) view).resetSceneInstance();
            }
        }
    }

    public void verify(boolean forced, VerifyState verifyState) {
        if (rootTrack != null) {
            rootTrack.verify(forced, verifyState);
        }
    }

    public void dispose() {
        if (rootTrack != null) {
            rootTrack.dispose();
        }
    }

    // TREE ////////////////////////////////////////////////////////////

    @Override
    public TreeAccess getTreeAccess() {
        // A new tree access on each call. Its children are the movie info first, then the
        // top-level tracks.
        return new ListTreeAccess(this, sceneName) {
            @Override
            public List<?> getChildren(TreeSelector selector) {
                List<Object> list = new ArrayList<>();
                list.add(movieInfo);
                if (rootTrack != null) {
                    list.addAll(rootTrack.getChildTracks());
                }
                return list;
            }
        };
    }

    // MARKERS /////////////////////////////////////////////////////////

    /** The markers of the timeline: their text by frame (sorted by frame). */
    public Map<Integer, String> getMarker() {
        return marker;
    }

    /** The frames of the onion skin markers of the timeline (sorted). */
    public Set<Integer> getOnionSkinMarker() {
        return onionSkinMarker;
    }

    /**
     * The frame of the marker (or, without {@code markerMode}, of the onion skin marker) nearest to
     * {@code frame} and at most {@code maxDistance} frames from it; null when there is none.
     */
    public Integer getNearestMarkerFrame(boolean markerMode, int frame, float maxDistance) {
        Integer nearest = null;
        // Frames come in ascending order, and only a strictly smaller distance replaces the match,
        // so a tie keeps the lower frame. For example, frame 10 with markers 8 and 12 and
        // maxDistance 3 gives 8. A negative maxDistance always gives null.
        for (int f : markerMode ? marker.keySet() : onionSkinMarker) {
            int d = Math.abs(f - frame);
            if (d <= maxDistance && (nearest == null || d < Math.abs(nearest - frame))) {
                nearest = f;
            }
        }
        return nearest;
    }

    // COPY ////////////////////////////////////////////////////////////

    /** A copy of the scene with copies of its tracks (a duplicate gets new guids). */
    public CSceneSource copy(CopyParam param) {
        return deepCopy(param);
    }

    @Override
    public CSceneSource deepCopy(CopyParam param) {
        // Built empty with the no-argument constructor, then filled by reinit.
        CSceneSource copy = new CSceneSource();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public ICopyable reflectCopy() {
        // The copy is made with the backup copy parameters.
        return deepCopy(CopyParam.Companion.getBackupParam());
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // Only another CSceneSource can be copied from; any other type throws.
        if (!(source instanceof CSceneSource)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CSceneSource src = (CSceneSource) source;
        // Only a duplicate gets a new guid. Any other copy keeps the guid, so references to the
        // scene by guid still match.
        this.guid = param.isDuplicate() ? new CSceneGuid() : src.guid;
        this.sceneName = src.sceneName;
        this.tag = src.tag;
        // The animation is shared with the source, not copied.
        this.animation = src.animation;
        this.movieInfo = src.movieInfo.deepCopy(param);
        this.canvas = src.canvas.deepCopy(param);
        this.targetVersion = src.targetVersion;
        this.exportMotionFile = src.exportMotionFile;
        this.freezeMode = src.freezeMode;
        this.loopMotionEditAssist = src.loopMotionEditAssist;
        this.rootTrack = src.rootTrack == null ? null : src.rootTrack.deepCopy(param);
        this.paramCtrlCalculationOrderSet = src.paramCtrlCalculationOrderSet.deepCopy(param);
        // New collections, so later marker edits on either scene do not show in the other.
        this.marker = new TreeMap<>(src.marker);
        this.onionSkinMarker = new TreeSet<>(src.onionSkinMarker);
        // The copy gets its own calculation instance on first use. Document, timeline state and
        // handler are not copied.
        this.calculationInstance = null;
        if (rootTrack != null) {
            // The copied tracks are set up to belong to this copy.
            rootTrack.setup(this);
        }
    }

    @Override
    public String toString() {
        return sceneName;
    }

    /** The bookmark labels of the tracks of this scene. */
    public com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkLabelCarrierTrackSet getParameterBookmarkCarrierTrackSet() {
        // A new carrier set on each call.
        return new com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkLabelCarrierTrackSet(this);
    }
}
