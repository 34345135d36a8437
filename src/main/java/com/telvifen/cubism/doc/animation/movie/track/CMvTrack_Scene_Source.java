package com.telvifen.cubism.doc.animation.movie.track;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.CSceneSource;
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo;
import com.telvifen.cubism.doc.animation.movie.core.FramePos;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_TimeRemap;
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault;
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect;
import com.telvifen.graphics3d.type.GRectF;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CSceneGuid;
import com.telvifen.type.CTrackGuid;

import java.util.ArrayList;
import java.util.List;

/**
 * A track showing another scene of the same animation. The first shown frame of that scene (its
 * first frame, or the start of its work area when {@link #isWorkAreaReferenced()}) lies at
 * {@link #getStartFrame()}; with time remapping, a curve gives the time shown at each frame
 * instead.
 */
@SerializableClass
public class CMvTrack_Scene_Source extends ICMvTrack_Source {

    /** The guid of the scene shown. */
    private CSceneGuid resourceGuid;

    private boolean workAreaReferenced;

    /** The frame of this scene where the shown range of the other scene begins. */
    private int startFrame;

    @Deprecated
    public CMvTrack_Scene_Source() {
        super();
    }

    public CMvTrack_Scene_Source(CSceneSource sceneSource, String name, CSceneSource resourceScene,
                                 boolean workAreaReferenced, boolean useTimeRemap) {
        super(sceneSource, name, new CTrackGuid());
        this.resourceGuid = resourceScene.getGuid();
        this.workAreaReferenced = workAreaReferenced;
        CMvEffect_VisualDefault visual = new CMvEffect_VisualDefault(this, true);
        effectManager.addEffect(visual);
        setVisualEffect(visual);
        // Set after the guid and the work-area flag, because `getResourceLength` reads both.
        setDuration(getResourceLength());
        if (useTimeRemap) {
            // Added last, because the remap effect reads `startFrame` and the resource length.
            addTimeRemapEffect();
        }
    }

    public CSceneGuid getResourceGuid() {
        return resourceGuid;
    }

    /** The scene shown, or null when it is no longer in the animation. */
    public CSceneSource getResourceSceneSourceOrNull() {
        // A linear search by guid. The result is null when the track has no scene or no guid.
        if (_sceneSource == null || resourceGuid == null) {
            return null;
        }
        for (CSceneSource scene : _sceneSource.getAnimation().getScenes()) {
            if (resourceGuid.equals(scene.getGuid())) {
                return scene;
            }
        }
        return null;
    }

    /** The scene shown; throws when it is no longer in the animation. */
    public CSceneSource getResourceSceneSource() {
        CSceneSource scene = getResourceSceneSourceOrNull();
        if (scene == null) {
            throw new IllegalStateException("scene not found : " + resourceGuid);
        }
        return scene;
    }

    /** Shows the scene [guid] instead. */
    public void replaceResourceScene(CSceneGuid guid) {
        this.resourceGuid = guid;
        setDirty();
    }

    public boolean isWorkAreaReferenced() {
        return workAreaReferenced;
    }

    public void setWorkAreaReferenced(boolean workAreaReferenced) {
        this.workAreaReferenced = workAreaReferenced;
        setDirty();
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    /** First frame of the shown range in the other scene. */
    public int getResourceStart() {
        CSceneSource scene = getResourceSceneSourceOrNull();
        // The start is the work-area start only when it is referenced and the scene exists;
        // otherwise it is 0.
        return scene != null && workAreaReferenced ? scene.getMovieInfo().getWorkspaceStart() : 0;
    }

    /** Length in frames of the shown range of the other scene. */
    public int getResourceLength() {
        CSceneSource scene = getResourceSceneSourceOrNull();
        if (scene == null) {
            // When the shown scene is gone, the track's own duration stands in.
            return getDuration();
        }
        CMvMovieInfo info = scene.getMovieInfo();
        // For a work area starting at 10 and ending at 40, the length is 30 frames.
        return workAreaReferenced ? info.getWorkspaceEnd(true) - info.getWorkspaceStart() : info.getDuration();
    }

    /** The frame of this scene where the shown range of the other scene starts. */
    public int getResourceSceneStartFrame() {
        return startFrame;
    }

    /** Length in frames of the shown range of the other scene, as placed in this scene. */
    public int getResourceSceneDuration() {
        return getResourceLength();
    }

    /** The frame of this scene where the shown range of the other scene ends. */
    public int getResourceSceneEndFrame() {
        // For example, a start frame of 100 and a length of 30 give 130.
        return startFrame + getResourceLength();
    }

    // TIME REMAP //////////////////////////////////////////////////////

    public CMvEffect_TimeRemap getTimeRemapEffect() {
        for (ICMvEffect effect : effectManager.getEffectList()) {
            if (effect instanceof CMvEffect_TimeRemap) {
                return (CMvEffect_TimeRemap) effect;
            }
        }
        return null;
    }

    public boolean isTimeRemapped() {
        return getTimeRemapEffect() != null;
    }

    /** Adds a time remap curve that first plays the scene at its own speed. */
    public void addTimeRemapEffect() {
        // A track has at most one remap effect.
        if (isTimeRemapped()) {
            return;
        }
        CSceneSource scene = getResourceSceneSourceOrNull();
        // Uses the fps of the shown scene, or this scene's when it is gone. For example, 60 frames
        // at 30 fps gives 2.0 s.
        double fps = scene != null ? scene.getMovieInfo().getFps() : getSceneSource().getMovieInfo().getFps();
        double durationSec = getResourceLength() / fps;
        effectManager.addEffect(new CMvEffect_TimeRemap(this, startFrame, getResourceSceneEndFrame(), durationSec));
        setDirty();
    }

    public void removeTimeRemapEffect() {
        CMvEffect_TimeRemap effect = getTimeRemapEffect();
        if (effect != null) {
            effectManager.removeEffect(effect);
            setDirty();
        }
    }

    /**
     * The frame of the other scene shown at [frame] of this scene: through the time remap curve
     * when there is one, else counted from {@link #getStartFrame()}; a repeating track loops over
     * the shown range.
     */
    public int toResourceFrame(int frame) {
        CMvEffect_TimeRemap remap = getTimeRemapEffect();
        CSceneSource scene = getResourceSceneSourceOrNull();
        int offset;
        if (remap != null && scene != null) {
            // `floor` rather than a cast, so negative times round down. For example, 1.25 s at 24
            // fps gives 30, and -0.1 s at 30 fps gives -3.
            offset = (int) Math.floor(remap.getAttrTime().getDoubleValue(frame) * scene.getMovieInfo().getFps());
        } else {
            offset = frame - startFrame;
        }
        int length = getResourceLength();
        if (isRepeat() && length > 0) {
            // Java `%` keeps the sign, so the second modulo brings negatives into [0, length);
            // offset -1 with length 30 gives 29. A length of 0 skips the modulo to avoid division
            // by zero. A non-repeating track can map outside the range.
            offset = ((offset % length) + length) % length;
        }
        // For example, a work-area start of 10 and an offset of 5 give frame 15.
        return getResourceStart() + offset;
    }

    /** The time in seconds of the other scene shown at [frame], or null when the time is not remapped. */
    public Double remappedTime(int frame) {
        CMvEffect_TimeRemap remap = getTimeRemapEffect();
        return remap == null ? null : remap.getAttrTime().getDoubleValue(frame);
    }

    // DISPLAY /////////////////////////////////////////////////////////

    @Override
    public ICMvTrack_Instance createInstance() {
        return new CMvTrack_Scene_Instance(this);
    }

    /** The canvas of the other scene from the track origin, where its instance draws it. */
    @Override
    public GRectF getBounds(FramePos framePos) {
        CSceneSource scene = getResourceSceneSourceOrNull();
        if (scene == null) {
            return super.getBounds(framePos);
        }
        float w = scene.getCanvas().getPixelWidth();
        float h = scene.getCanvas().getPixelHeight();
        return new GRectF(originPoint.x, originPoint.y, w, h);
    }

    // COPY ////////////////////////////////////////////////////////////

    @Override
    public CMvTrack_Scene_Source deepCopy(CopyParam param) {
        CMvTrack_Scene_Source copy = new CMvTrack_Scene_Source();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // The type is checked before `super.reinit`, so nothing is copied on a mismatch.
        if (!(source instanceof CMvTrack_Scene_Source)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        super.reinit(source, param);
        CMvTrack_Scene_Source src = (CMvTrack_Scene_Source) source;
        this.resourceGuid = src.resourceGuid;
        this.workAreaReferenced = src.workAreaReferenced;
        this.startFrame = src.startFrame;
    }

    /**
     * The scenes through which [tracks] (the tracks of a scene chosen for a scene track) lead back
     * to the scene [sceneGuid]; empty when choosing it makes no loop.
     */
    public static List<CSceneSource> findRecursiveReferences(CSceneGuid sceneGuid, List<ICMvTrack_Source> tracks) {
        List<CSceneSource> path = new ArrayList<>();
        if (tracks != null) {
            // `visited` stops endless recursion through scenes already searched, and `path` holds
            // the current chain.
            findRecursive(sceneGuid, tracks, path, new ArrayList<>());
        }
        return path;
    }

    private static boolean findRecursive(CSceneGuid sceneGuid, List<ICMvTrack_Source> tracks, List<CSceneSource> path,
                                         List<CSceneSource> visited) {
        for (ICMvTrack_Source track : tracks) {
            if (!(track instanceof CMvTrack_Scene_Source)) {
                continue;
            }
            CSceneSource scene = ((CMvTrack_Scene_Source) track).getResourceSceneSourceOrNull();
            // Missing scenes and scenes already searched are skipped.
            if (scene == null || visited.contains(scene)) {
                continue;
            }
            // The scene is pushed before the checks and popped on failure, so `path` keeps only
            // the chain that reaches `sceneGuid`. For example, if track A shows B and B shows the
            // target, the path is [B, target].
            path.add(scene);
            if (scene.getGuid().equals(sceneGuid)) {
                // The path ends with the scene of `sceneGuid` itself.
                return true;
            }
            visited.add(scene);
            if (findRecursive(sceneGuid, scene.getAllTracks(), path, visited)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }
}
