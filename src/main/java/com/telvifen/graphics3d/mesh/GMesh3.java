/*
 * Three-dimensional mesh whose positions take three floats per vertex.
 */
package com.telvifen.graphics3d.mesh;

/**
 * 3次元のメッシュ（位置は3要素）
 */
public class GMesh3 extends AGMesh {
    @Override
    public int getDimension() {
        return 3;
    }
}
