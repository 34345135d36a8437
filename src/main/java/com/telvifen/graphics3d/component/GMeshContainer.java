/*
 * Holds one mesh for an entity and records the owning entity passed to internal_setEntity. Setting
 * a non-null mesh through setMesh marks all of its data dirty, but the constructor that takes a
 * mesh does not.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.entity.GEntity;
import com.telvifen.graphics3d.mesh.AGMesh;

/**
 * エンティティのメッシュを持つコンポーネント。{@link GMeshRenderer} がこのメッシュを描く。
 */
public class GMeshContainer implements IGComponent {
    private GEntity entity;
    private AGMesh mesh;

    public GMeshContainer() {
    }

    public GMeshContainer(AGMesh mesh) {
        this.mesh = mesh;
    }

    @Override
    public GEntity getEntity() {
        return entity;
    }

    @Override
    public void internal_setEntity(GEntity entity) {
        this.entity = entity;
    }

    public AGMesh getMesh() {
        return mesh;
    }

    public void setMesh(AGMesh mesh) {
        this.mesh = mesh;
        if (mesh != null) {
            mesh.markAllDirty();
        }
    }
}
