package com.telvifen.cubism.doc.animation;

import com.telvifen.cubism.view.context.CEViewContext;
import com.telvifen.cubism.view.context.CEViewContext_SceneView;
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea;
import com.telvifen.cubism.doc.IDocument;
import com.telvifen.cubism.doc.IFileContent;
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo;
import com.telvifen.cubism.pack.CECompletePack;
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkWindowManager;
import com.telvifen.doc.IEditMode;
import com.telvifen.util.verify.VerifyState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene of an animation open for editing: the scene, the animation file content it belongs to
 * and the scene edit mode that records its edits. The scene instances made to show the scene
 * register here, so they can be rebuilt when resources change.
 */
public class CSceneDocument implements IDocument {

    private final CECompletePack completePack;

    private final CAnimationFileContent animationContent;

    private final CSceneSource sceneSource;

    private final CSceneEditMode sceneEditMode;

    /**
     * Weak references, so registering does not keep an instance alive. Cleared ones are dropped on
     * the next register and skipped by getSceneInstances.
     */
    private final List<WeakReference<CSceneInstance>> instances = new ArrayList<>();

    /** When the document was last changed (milliseconds); 0 while unchanged since it was opened or saved. */
    private long lastModifiedTime;

    public CSceneDocument(CECompletePack completePack, CAnimationFileContent animationContent, CSceneSource sceneSource) {
        this.completePack = completePack;
        this.animationContent = animationContent;
        this.sceneSource = sceneSource;
        // The scene points back at this document from here on. The scene's getEditMode still
        // returns null until the next line has set the edit mode.
        sceneSource.setDocument(this);
        this.sceneEditMode = new CSceneEditMode(completePack, this);
    }

    public CECompletePack getCompletePack() {
        return completePack;
    }

    public CAnimationFileContent getAnimationContent() {
        return animationContent;
    }

    public CAnimation getAnimation() {
        return animationContent.getAnimation();
    }

    public CSceneSource getSceneSource() {
        return sceneSource;
    }

    public CMvMovieInfo getMovieInfo() {
        return sceneSource.getMovieInfo();
    }

    public CSceneEditMode getSceneEditMode() {
        return sceneEditMode;
    }

    /**
     * Field initializers run before the constructor body, so every final field of the document is
     * still null while the manager is made.
     */
    private final ParameterBookmarkWindowManager windowManager = new ParameterBookmarkWindowManager(this);

    /** The bookmark windows open for the scene. */
    public ParameterBookmarkWindowManager getWindowManager() {
        return windowManager;
    }

    /** Width of the scene canvas in pixels. */
    public int getWidth() {
        return sceneSource.getCanvas().getPixelWidth();
    }

    /** Height of the scene canvas in pixels. */
    public int getHeight() {
        return sceneSource.getCanvas().getPixelHeight();
    }

    @Override
    public IEditMode getCurrentEditMode() {
        return sceneEditMode;
    }

    @Override
    public IFileContent getFileContent() {
        return animationContent;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    @Override
    public void updateLastModifiedTime() {
        // The clock reading is never 0 here, so any update marks the document modified.
        lastModifiedTime = System.currentTimeMillis();
    }

    /** Marks the document as saved. */
    public void clearLastModifiedTime() {
        lastModifiedTime = 0L;
    }

    public boolean isModified() {
        // 0 is the only "unchanged" value, set when the document is opened and by
        // clearLastModifiedTime.
        return lastModifiedTime != 0L;
    }

    /** The views showing the scene (tabs of the main window). */
    private final List<CEViewContext> viewContexts = new ArrayList<>();

    public List<CEViewContext> getViewContexts() {
        return viewContexts;
    }

    /**
     * Opens the scene for editing: it joins the project, becomes the current scene and its view
     * (made on first opening) becomes the current view.
     */
    public void openScene() {
        // The project and the current scene are set before the view is chosen, and the scene
        // update runs last, once everything points at this scene.
        completePack.getCurrentProject().add(this);
        getAnimation().setCurrentScene(sceneSource);
        // a view whose tab was closed is made again
        viewContexts.removeIf(view -> !(view.getViewArea() instanceof SGViewArea) || ((SGViewArea) view.getViewArea()).getTabbedBox() == null);
        if (viewContexts.isEmpty()) {
            viewContexts.add(CEViewContext_SceneView.Companion.open(this, completePack));
        }
        // The first remaining view, or the one just made, becomes current.
        completePack.setCurrentViewContext(viewContexts.get(0));
        completePack.getUpdateManager().updateScene(animationContent);
        completePack.updateProject();
    }

    /** Makes this scene the one being edited (from a scene track that shows it). */
    public void switchScene() {
        openScene();
        completePack.repaintCanvas();
    }

    // INSTANCES ///////////////////////////////////////////////////////

    void registerInstance(CSceneInstance instance) {
        // Cleared references are purged first, so the list does not grow with dead entries.
        instances.removeIf(ref -> ref.get() == null);
        instances.add(new WeakReference<>(instance));
    }

    /** The scene instances showing the scene. */
    public List<CSceneInstance> getSceneInstances() {
        // A new list of strong references, which keeps the instances alive while the caller uses
        // it.
        List<CSceneInstance> list = new ArrayList<>();
        for (WeakReference<CSceneInstance> ref : instances) {
            CSceneInstance instance = ref.get();
            if (instance != null) {
                list.add(instance);
            }
        }
        return list;
    }

    /** Rebuilds every scene instance of the scene (after tracks or their resources changed). */
    public void resetAllViewContext() {
        // The source is set up first because each instance rebuilds from the source's root track;
        // setup also drops the calculation instance.
        sceneSource.setup();
        for (CSceneInstance instance : getSceneInstances()) {
            instance.resetInstance_testImpl();
        }
        completePack.repaintCanvas();
    }

    public void verify(boolean forced, VerifyState state) {
        sceneSource.verify(forced, state);
    }

    @Override
    public String toString() {
        return sceneSource.getSceneName();
    }

    /** The view context showing this scene, when it is the current one; otherwise null. */
    public CEViewContext getCurrentViewContext() {
        CEViewContext viewContext = completePack.getCurrentViewContext();
        // Null when no view is current or when the current view shows another document.
        return viewContext != null && viewContext.getDoc() == this ? viewContext : null;
    }
}
