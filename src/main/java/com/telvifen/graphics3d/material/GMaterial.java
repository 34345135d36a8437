/*
 * Holds a shader together with the textures and four-component values passed to it. Values live in
 * an untargeted map plus one map per render-target index. A lookup with an index prefers that
 * target's entry and falls back to the untargeted map, and getVectors merges the two. Colours are
 * stored as vectors in the untargeted map.
 */
package com.telvifen.graphics3d.material;

import com.telvifen.graphics3d.shader.GShader;
import com.telvifen.graphics3d.texture.GTexture;
import com.telvifen.graphics3d.type.GVector4;
import com.telvifen.type.CColor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * シェーダと、そのuniformに渡す値（ベクトル・テクスチャ）の組。
 *
 * ベクトルは名前ごとに、描画先（render target）の番号ごとに持てる。番号なし（null）が通常の描画で、
 * 番号付きの値がないときは番号なしの値を使う。
 */
public class GMaterial {
    private String name;
    private GShader shader;
    private GTexture mainTexture;
    private final Map<String, GTexture> textures = new LinkedHashMap<>();
    private final Map<String, GVector4> vectors = new LinkedHashMap<>();
    /**
     * A per-target map is created on the first write for that index.
     */
    private final Map<Integer, Map<String, GVector4>> targetVectors = new HashMap<>();

    public GMaterial() {
        this("Material");
    }

    public GMaterial(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GShader getShader() {
        return shader;
    }

    public void setShader(GShader shader) {
        this.shader = shader;
    }

    /** uniform s_texture0 に渡すテクスチャ */
    public GTexture getMainTexture() {
        return mainTexture;
    }

    public void setMainTexture(GTexture texture) {
        this.mainTexture = texture;
    }

    /** s_texture0 以外のサンプラーに渡すテクスチャ */
    public void setTexture(String name, GTexture texture) {
        if (texture == null) {
            // A null texture removes the entry, so the map never holds null textures.
            textures.remove(name);
        } else {
            textures.put(name, texture);
        }
    }

    public Map<String, GTexture> getTextures() {
        // Returns the live map in insertion order.
        return textures;
    }

    public void setVector4(String name, GVector4 value) {
        setVector4(name, value, null);
    }

    /**
     * 値を設定する。渡したベクトルをそのまま保持するので、後からの変更も描画に反映される。
     */
    public void setVector4(String name, GVector4 value, Integer renderTargetIndex) {
        if (renderTargetIndex == null) {
            vectors.put(name, value);
        } else {
            targetVectors.computeIfAbsent(renderTargetIndex, k -> new LinkedHashMap<>()).put(name, value);
        }
    }

    public GVector4 getVector4(String name) {
        // Reads only the untargeted map.
        return vectors.get(name);
    }

    public GVector4 getVector4(String name, Integer renderTargetIndex) {
        if (renderTargetIndex != null) {
            Map<String, GVector4> map = targetVectors.get(renderTargetIndex);
            // containsKey is used rather than a null check, so a target entry stored as null
            // returns null instead of falling back.
            if (map != null && map.containsKey(name)) {
                return map.get(name);
            }
        }
        return vectors.get(name);
    }

    /**
     * 描画先の番号ごとの値を、[shouldClear] が true を返す番号の分だけ消す
     * (引数はその番号の値と番号)。
     */
    public void clearValues(java.util.function.BiPredicate<Map<String, GVector4>, Integer> shouldClear) {
        // Removes whole per-target maps; the untargeted values are never touched.
        targetVectors.entrySet().removeIf(e -> shouldClear.test(e.getValue(), e.getKey()));
    }

    /** 描画先の番号に応じた全ての値（番号付きの値が番号なしの値を上書きする） */
    public Map<String, GVector4> getVectors(Integer renderTargetIndex) {
        Map<String, GVector4> map = targetVectors.get(renderTargetIndex);
        // With no index, or no values for it, the live untargeted map itself is returned.
        // Otherwise a new copy is returned; for example, base {a,b} and target {b} give a, plus b
        // taken from the target.
        if (renderTargetIndex == null || map == null) {
            return vectors;
        }
        Map<String, GVector4> merged = new LinkedHashMap<>(vectors);
        merged.putAll(map);
        return merged;
    }

    public void setColor(String name, CColor color) {
        // Components are stored as given, so a colour that is already premultiplied stays
        // premultiplied.
        setVector4(name, new GVector4(color.getR(), color.getG(), color.getB(), color.getA()), null);
    }

    public CColor getColor(String name) {
        GVector4 v = vectors.get(name);
        // Reads only untargeted values and builds a new colour on each call; a name with no value
        // gives null.
        return v == null ? null : new CColor(v.getX(), v.getY(), v.getZ(), v.getW());
    }

    @Override
    public String toString() {
        return name + (shader == null ? "" : " [" + shader.getName() + "]");
    }
}
