/*
 * Holds the state common to renderers: the owning entity, an enabled flag, sorting layer and
 * order, and two materials. getCurMaterial picks the dedicated material first, then the shared
 * one. If neither is set, it creates a dedicated material named after the concrete class and keeps
 * it, so later calls return that instance and a shared material set afterwards is ignored until
 * setMaterial(null).
 */
package com.telvifen.graphics3d.component;

import com.telvifen.graphics3d.component.sorting.SortingLayer;
import com.telvifen.graphics3d.entity.GEntity;
import com.telvifen.graphics3d.material.GMaterial;

/**
 * エンティティを描くコンポーネントの基底。描画の実際は RenderSystem が種類ごとに行う。
 *
 * 描く順は [getSortingLayer]、同じレイヤーでは [getOrderInLayer] の昇順。
 */
public abstract class AGRenderer implements IGComponent {
    /**
     * Null until internal_setEntity attaches the renderer.
     */
    private GEntity entity;
    private boolean enabled = true;
    private SortingLayer sortingLayer = SortingLayer.Default;
    private int orderInLayer = 0;
    private GMaterial material;
    private GMaterial sharedMaterial;

    /**
     * The material may be null, in which case getCurMaterial falls back to the shared material or
     * creates one.
     */
    protected AGRenderer(GMaterial material) {
        this.material = material;
    }

    @Override
    public GEntity getEntity() {
        return entity;
    }

    @Override
    public void internal_setEntity(GEntity entity) {
        this.entity = entity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Together with setEnabled, this lets Kotlin code use an enabled property.
     */
    public boolean getEnabled() {
        return isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SortingLayer getSortingLayer() {
        return sortingLayer;
    }

    public void setSortingLayer(SortingLayer sortingLayer) {
        this.sortingLayer = sortingLayer;
    }

    public int getOrderInLayer() {
        return orderInLayer;
    }

    public void setOrderInLayer(int orderInLayer) {
        this.orderInLayer = orderInLayer;
    }

    /** このレンダラー専用のマテリアル */
    public GMaterial getMaterial() {
        return material;
    }

    public void setMaterial(GMaterial material) {
        this.material = material;
    }

    /** 専用のマテリアルがないときに使う、他と共有するマテリアル */
    public GMaterial getSharedMaterial() {
        return sharedMaterial;
    }

    public void setSharedMaterial(GMaterial sharedMaterial) {
        this.sharedMaterial = sharedMaterial;
    }

    /**
     * 描画に使うマテリアル。専用、共有の順に探し、どちらもなければ専用のマテリアルを作る。
     */
    public GMaterial getCurMaterial() {
        if (material != null) {
            return material;
        }
        if (sharedMaterial != null) {
            return sharedMaterial;
        }
        // Lazily created and stored, so repeated calls return the same material instead of a new
        // one each time.
        material = new GMaterial(getClass().getSimpleName());
        return material;
    }

    /** 保持する資源を手放す */
    public void dispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + sortingLayer + ":" + orderInLayer + "]";
    }
}
