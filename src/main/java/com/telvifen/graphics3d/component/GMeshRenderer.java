/*
 * Adds nothing to AGRenderer except two constructors; the no-argument one passes a null material.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.material.GMaterial;

/**
 * 同じエンティティの {@link GMeshContainer} のメッシュを、マテリアルのシェーダで三角形として描く。
 */
public class GMeshRenderer extends AGRenderer {
    public GMeshRenderer() {
        this(null);
    }

    public GMeshRenderer(GMaterial material) {
        super(material);
    }
}
