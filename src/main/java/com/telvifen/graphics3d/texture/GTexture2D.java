/*
 * Turns an image resource into a 2D GL texture that is uploaded lazily, once per GL context, and
 * keeps the names keyed by that context's root GL. dispose makes no GL call. It moves the current
 * names into a static queue shared by all instances. Each later getGlTextureName call on a context
 * first deletes whatever is queued for that context. Choosing TRILINEAR switches later uploads to
 * mipmapped ones and disposes the existing textures so they are rebuilt with mipmaps.
 */
package com.telvifen.graphics3d.texture;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.telvifen.graphics.CImageResource;
import com.telvifen.graphics.CWritableImage;
import com.telvifen.graphics3d.RenderContext;
import com.telvifen.graphics3d.shader.TextureUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 画像から作る2Dテクスチャ。GLのテクスチャはコンテキストごとに最初のバインドで作る。
 */
public class GTexture2D extends GTexture {
    private final CImageResource srcImageResource;
    /**
     * Weak keys let an entry go once its GL object is no longer reachable. Keying by getRootGL
     * makes wrapped and unwrapped GL objects of one context share a single entry.
     */
    private final Map<GL, Integer> names = new WeakHashMap<>();
    /** dispose されたがまだGLから消していないテクスチャ名（次にそのコンテキストでバインドするときに消す） */
    private static final Map<GL, List<Integer>> pendingDeletes = new WeakHashMap<>();

    /** 使う前にGLへ送っておく対象か（よく使うテクスチャの目印） */
    private boolean preload = false;
    /** 表示用の名前 */
    private String name = null;
    private boolean useMipmap = false;

    public GTexture2D(CImageResource srcImageResource) {
        this.srcImageResource = srcImageResource;
    }

    public GTexture2D(CWritableImage image) {
        this(new CImageResource(image, null, false));
    }

    public CImageResource getSrcImageResource() {
        return srcImageResource;
    }

    public int getWidth() {
        return srcImageResource.getImage().getWidth();
    }

    public int getHeight() {
        return srcImageResource.getImage().getHeight();
    }

    public String getName() {
        return name != null ? name : srcImageResource.getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    @Override
    public void setFilterMode(FilterMode filterMode) {
        super.setFilterMode(filterMode);
        // Only the first switch to TRILINEAR rebuilds the textures. useMipmap is never cleared, so
        // any mode chosen afterwards still gets mipmapped uploads.
        if (filterMode == FilterMode.TRILINEAR && !useMipmap) {
            // ミップマップ付きで作り直す
            useMipmap = true;
            dispose();
        }
    }

    @Override
    protected boolean hasMipmap() {
        return useMipmap;
    }

    @Override
    public synchronized int getGlTextureName(RenderContext context) {
        GL3 gl = context.getGl();
        // This runs with the caller's context at hand, so the names queued by dispose are deleted
        // on the context that owns them.
        deletePending(gl);
        Integer name = names.get(gl.getRootGL());
        if (name == null) {
            name = TextureUploader.INSTANCE.createTexture(context, srcImageResource.getImage(), useMipmap);
            // A failed upload is not stored, so the next call tries again.
            if (name <= 0) {
                return 0;
            }
            names.put(gl.getRootGL(), name);
        }
        return name;
    }

    /**
     * 画像の内容が変わったときに呼ぶ。次のバインドで作り直す。
     */
    public synchronized void dispose() {
        // Locks are taken instance first, then queue, the same order getGlTextureName uses through
        // deletePending.
        synchronized (pendingDeletes) {
            for (Map.Entry<GL, Integer> e : names.entrySet()) {
                pendingDeletes.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
            }
        }
        names.clear();
    }

    private static void deletePending(GL3 gl) {
        synchronized (pendingDeletes) {
            // Removing the list means each queued name is deleted once, on its own context only.
            // Names queued for a context that never binds again stay until its GL key is
            // collected.
            List<Integer> list = pendingDeletes.remove(gl.getRootGL());
            if (list == null || list.isEmpty()) {
                return;
            }
            int[] arr = list.stream().mapToInt(Integer::intValue).toArray();
            gl.glDeleteTextures(arr.length, arr, 0);
        }
    }

    @Override
    public String toString() {
        String n = getName();
        return "GTexture2D(" + (n == null ? "" : n) + " " + getWidth() + "x" + getHeight() + ")";
    }
}
