/*
 * Holds a texture's sampling settings and applies them every time the texture is bound. Subclasses
 * supply the GL texture name for each context through getGlTextureName, so they can create the
 * texture lazily inside bind. bind asks for the name first, then selects the unit and binds the
 * name to GL_TEXTURE_2D. Only then does it write the filter and wrap parameters onto that bound
 * object. A name of 0 makes bind return false before any GL state is touched.
 */
package com.telvifen.graphics3d.texture;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.telvifen.graphics3d.RenderContext;

/**
 * GLテクスチャの基底。サンプリングの設定を持ち、[bind] でテクスチャユニットにバインドする。
 */
public abstract class GTexture {

    /** 拡大縮小時の補間 */
    public enum FilterMode {
        /** 最近傍 */
        POINT(GL.GL_NEAREST, GL.GL_NEAREST),
        /** 線形補間 */
        BILINEAR(GL.GL_LINEAR, GL.GL_LINEAR),
        /** 縮小時にミップマップを使う */
        TRILINEAR(GL.GL_LINEAR_MIPMAP_LINEAR, GL.GL_LINEAR);

        /**
         * Only TRILINEAR has different min and mag values, because magnification has no mipmap
         * form.
         */
        public final int minFilter;
        public final int magFilter;

        FilterMode(int minFilter, int magFilter) {
            this.minFilter = minFilter;
            this.magFilter = magFilter;
        }
    }

    /**
     * Changes take effect at the next bind, since parameters are written only there.
     */
    private FilterMode filterMode = FilterMode.BILINEAR;
    private WrapMode wrapMode = WrapMode.CLAMP;

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        this.filterMode = filterMode;
    }

    public WrapMode getWrapMode() {
        return wrapMode;
    }

    public void setWrapMode(WrapMode wrapMode) {
        this.wrapMode = wrapMode;
    }

    /**
     * このコンテキストでのテクスチャ名。まだGLに作られていなければ作る。失敗したときは 0。
     */
    public abstract int getGlTextureName(RenderContext context);

    /**
     * テクスチャユニット unit にバインドし、サンプリングの設定を反映する。
     */
    public boolean bind(RenderContext context, int unit) {
        int name = getGlTextureName(context);
        if (name == 0) {
            return false;
        }
        GL3 gl = context.getGl();
        // The unit is an offset from GL_TEXTURE0, so unit 2 selects GL_TEXTURE2. The
        // glTexParameteri calls below act on the texture bound here, so the binding must come
        // first.
        gl.glActiveTexture(GL.GL_TEXTURE0 + unit);
        gl.glBindTexture(GL.GL_TEXTURE_2D, name);
        int min = filterMode.minFilter;
        // A mipmap min filter on a texture without mip levels leaves it incomplete in GL.
        // TRILINEAR therefore falls back to plain linear unless hasMipmap reports mip levels.
        if (min == GL.GL_LINEAR_MIPMAP_LINEAR && !hasMipmap()) {
            min = GL.GL_LINEAR;
        }
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, min);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filterMode.magFilter);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, wrapMode.getGlEnum());
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, wrapMode.getGlEnum());
        return true;
    }

    protected boolean hasMipmap() {
        return false;
    }

    /** 保持するGL資源を手放す */
    public abstract void dispose();
}
