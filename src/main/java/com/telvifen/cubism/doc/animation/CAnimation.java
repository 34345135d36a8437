package com.telvifen.cubism.doc.animation;

import com.telvifen.cubism.CETargetVersion;
import com.telvifen.cubism.doc.animation.movie.res.CResourceManager;
import com.telvifen.cubism.doc.animation.movie.track.resource.ACResource_File;
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef;
import com.telvifen.inspector.inspectorTree.ICTreeAccessible;
import com.telvifen.inspector.inspectorTree.TreeAccess;
import com.telvifen.serialize.DontSerialize;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.serialize.UUSerialize;
import com.telvifen.util.log.AppLogger;
import com.telvifen.util.verify.VerifyState;
import jp.lanlanex.movie.res.FileResolverBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of an animation file: its scenes, the resources (models, sounds, images ...) their
 * tracks link to, and the scene blending settings of the viewer. Saved and read as one archive
 * by {@link #saveAnimation} and {@link #load}.
 */
@SerializableClass
public class CAnimation implements ICTreeAccessible {

    /** Version written to the files; a newer file is refused by the importer. */
    public static final long FILE_FORMAT_VERSION = 1L;

    /**
     * Written to the file, and also the text of toString.
     */
    private String name = "";

    private ArrayList<CSceneSource> scenes = new ArrayList<>();

    private CResourceManager resourceManager = new CResourceManager();

    private CETargetVersion.Animation targetVersion = CETargetVersion.Animation.UNSELECTED;

    /** Shows only file names, not absolute paths, in messages about missing resources. */
    private boolean hideAbsolutePathIfLinkError;

    private CSceneBlendingSettings sceneBlendingSettings = new CSceneBlendingSettings();

    /** Where the file was when it was saved; linked files are looked for relative to it after a move. */
    private String savedPath;

    @DontSerialize
    private transient File file;

    @DontSerialize
    private transient CSceneSource currentScene;

    @Deprecated
    public CAnimation() {
    }

    public CAnimation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CSceneSource> getScenes() {
        return scenes;
    }

    public CResourceManager getResourceManager() {
        return resourceManager;
    }

    public CETargetVersion.Animation getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(CETargetVersion.Animation targetVersion) {
        this.targetVersion = targetVersion;
    }

    public boolean getHideAbsolutePathIfLinkError() {
        return hideAbsolutePathIfLinkError;
    }

    public void setHideAbsolutePathIfLinkError(boolean hide) {
        this.hideAbsolutePathIfLinkError = hide;
    }

    public CSceneBlendingSettings getSceneBlendingSettings() {
        return sceneBlendingSettings;
    }

    /** The file the animation was read from or last saved to; null while never saved. */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** The scene edited last (the first scene until one is opened). */
    public CSceneSource getCurrentScene() {
        // A current scene that has since been removed falls back to the first scene. With no
        // scenes the result is null.
        if (currentScene != null && scenes.contains(currentScene)) {
            return currentScene;
        }
        return scenes.isEmpty() ? null : scenes.get(0);
    }

    public void setCurrentScene(CSceneSource scene) {
        this.currentScene = scene;
    }

    /** Adds [scene] at [index] (at the end when negative) and sets it up. */
    public void addScene(CSceneSource scene, int index) {
        // The animation is set before setup, so the scene can reach it while setting up.
        scene.setAnimation(this);
        // An out-of-range index also appends: with 3 scenes, index 5 adds at position 3.
        if (index < 0 || index > scenes.size()) {
            scenes.add(scene);
        } else {
            scenes.add(index, scene);
        }
        scene.setup();
    }

    /** Puts every scene and track in place after the animation was created or read. */
    public void setup() {
        for (CSceneSource scene : scenes) {
            scene.setAnimation(this);
            scene.setup();
        }
    }

    public void verify(boolean forced) {
        // Each call starts from a new VerifyState.
        verify(forced, new VerifyState());
    }

    public void verify(boolean forced, VerifyState state) {
        for (CSceneSource scene : scenes) {
            scene.verify(forced, state);
        }
    }

    /**
     * Writes the animation to [file]. With [copy] the animation is written as a copy and keeps
     * its own file; otherwise [file] becomes its file.
     *
     * @return false when the file could not be written
     */
    public boolean saveAnimation(File file, boolean copy) {
        // Set before serializing so the path goes into the file. It changes even for a copy and
        // even when the write fails.
        this.savedPath = file.getAbsolutePath();
        boolean saved = UUSerialize.INSTANCE.serializeToFile(file, this, FILE_FORMAT_VERSION, true);
        if (saved && !copy) {
            this.file = file;
        }
        return saved;
    }

    /**
     * Reads the animation in [file]. The files its resources link to are found again through
     * [resolver] when they have moved (relative to the animation file, then where they were,
     * then by asking the user). With [initResources] the resources are read at once.
     *
     * @throws IOException when the file is not an animation file
     */
    public static CAnimation load(File file, boolean initResources, FileResolverBase resolver) throws IOException {
        Object obj;
        try {
            obj = UUSerialize.INSTANCE.deserializeFromFile(file);
        } catch (Exception e) {
            throw new IOException("animation file format error : " + file.getPath(), e);
        }
        if (!(obj instanceof CAnimation)) {
            throw new IOException("not an animation file : " + file.getPath());
        }
        CAnimation animation = (CAnimation) obj;
        // The file read becomes the animation's file, even if the animation was saved elsewhere.
        animation.file = file;
        if (resolver != null) {
            // The root and the document are given to the resolver before any resource path is
            // resolved.
            if (animation.savedPath != null) {
                resolver.setRootDirectory(new File(animation.savedPath));
            }
            resolver.setDocument(file);
        }
        for (ICResourceRef<?> res : animation.resourceManager.getAllResourceRef()) {
            // Only file resources with a source path are resolved. Others keep their path
            // unchanged.
            if (resolver != null && res instanceof ACResource_File && res.getSrcFile() != null) {
                ((ACResource_File<?>) res).setSrcFile(resolver.resolve(res.getSrcFile()));
            }
            if (initResources) {
                try {
                    res.init(com.telvifen.cubism.doc.animation.movie.track.resource.TrackResourceContext.Companion.getDefaultContext());
                } catch (Exception e) {
                    // A resource that fails to load is logged and stays in the animation, and
                    // loading goes on with the next one.
                    AppLogger.INSTANCE.error("resource load failed : " + res.getSrcFile(), false, null);
                }
            }
        }
        return animation;
    }

    @Override
    public TreeAccess getTreeAccess() {
        return new CAnimationTree(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
