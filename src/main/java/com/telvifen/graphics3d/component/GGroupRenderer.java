/*
 * Renderer that owns an offscreen render texture and a group opacity that starts at 1, together
 * with a dedicated material named like the renderer. dispose releases the render texture, and
 * toString returns just the name.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.material.GMaterial;
import com.telvifen.graphics3d.texture.GRenderTexture;

/**
 * エンティティの子孫をオフスクリーンに描き、その結果を一枚としてマテリアルのシェーダで合成する。
 *
 * 合成するときの不透明度は [getGroupOpacity] とマテリアルの baseColor の積。
 */
public class GGroupRenderer extends AGRenderer {
    private final String name;
    private float groupOpacity = 1f;
    private final GRenderTexture renderTexture = new GRenderTexture();

    public GGroupRenderer() {
        this("Group Renderer");
    }

    public GGroupRenderer(String name) {
        // Passing a named material makes getCurMaterial return it instead of creating a default
        // one.
        super(new GMaterial(name));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public float getGroupOpacity() {
        return groupOpacity;
    }

    public void setGroupOpacity(float groupOpacity) {
        this.groupOpacity = groupOpacity;
    }

    /** 子孫を描くオフスクリーン */
    public GRenderTexture getRenderTexture() {
        return renderTexture;
    }

    @Override
    public void dispose() {
        // Only the render texture is released, and the material is left as is.
        renderTexture.dispose();
    }

    @Override
    public String toString() {
        return name;
    }
}
