/*
 * Records a clipping setup for an entity: a name, an invert flag that starts false, and a list of
 * mask entities. Masks accumulate through addClippingMasks, duplicates included. get_clippingMasks
 * returns the live list, so callers can also change it directly.
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.entity.GEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * エンティティを、マスクのエンティティが描かれた範囲だけに描く（invert なら範囲の外だけに描く）。
 * マスクのアルファで切り抜く。
 */
public class GClipping implements IGComponent {
    private final String name;
    private GEntity entity;
    private boolean invert = false;
    private final List<GEntity> _clippingMasks = new ArrayList<>();

    public GClipping(String name) {
        this.name = name;
    }

    @Override
    public GEntity getEntity() {
        return entity;
    }

    @Override
    public void internal_setEntity(GEntity entity) {
        this.entity = entity;
    }

    public String getName() {
        return name;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    /** マスクとして描くエンティティ */
    public List<GEntity> get_clippingMasks() {
        return _clippingMasks;
    }

    public void addClippingMasks(Collection<? extends GEntity> masks) {
        // Appends without checking duplicates or nulls.
        _clippingMasks.addAll(masks);
    }

    @Override
    public String toString() {
        // For example, a component named "clip" with invert on and two masks prints "clip (invert)
        // masks=2".
        return name + (invert ? " (invert)" : "") + " masks=" + _clippingMasks.size();
    }
}
