/*
 * Root entity holding two fixed subtrees, with the canvas entity placed inside objectsOnCanvas at
 * construction. It also keeps a set of entities to detach after a draw. setVolatile only records
 * an entity, so the caller must attach it to a parent itself. internal_removeVolatiles then
 * removes each recorded entity from its current parent and empties the set.
 */
package com.telvifen.graphics3d.sceneGraph

import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.entity.GEntity

/**
 * ビューに描くもの全体の根。
 *
 * [objectsOnCanvas] はカメラで見るワールド（キャンバス）座標のもの、[objectsOnComponent] は
 * コンポーネント座標（左上原点、ピクセル）で画面に重ねるもの。キャンバス自体は [canvasEntity]。
 */
open class GSceneGraph(name: String = "Scene Graph") : GEntity(name) {

    @get:JvmName("objectsOnCanvas_")
    val objectsOnCanvas: GEntity = GEntity("Objects on Canvas")

    @get:JvmName("objectsOnComponent_")
    val objectsOnComponent: GEntity = GEntity("Objects on Component")

    @get:JvmName("canvasEntity_")
    val canvasEntity: GCanvasEntity = GCanvasEntity()

    /** 描画に使うカメラ（描画時に [com.telvifen.graphics3d.RenderContext.camera] がなければ使う） */
    var camera: GCamera? = null

    /** 描画のあとにツリーから外すエンティティ */
    private val volatiles = LinkedHashSet<GEntity>()

    init {
        children.add(objectsOnCanvas)
        children.add(objectsOnComponent)
        // Added in the constructor, so the canvas comes ahead of anything added to objectsOnCanvas
        // later.
        objectsOnCanvas.children.add(canvasEntity)
    }

    fun getObjectsOnComponent(): GEntity = objectsOnComponent

    fun getCanvasEntity(): GCanvasEntity = canvasEntity

    /**
     * この描画だけに置くエンティティとして登録する。描画が終わると親から外される。
     */
    fun setVolatile(entity: GEntity) {
        // Registering the same entity twice keeps one entry, and removal follows registration
        // order.
        volatiles.add(entity)
    }

    /** 一時的なエンティティを親から外す（描画の終わりに呼ばれる） */
    fun internal_removeVolatiles() {
        for (e in volatiles) {
            // An entity that has no parent by then is skipped by the safe calls.
            e.parentEntity?.children?.remove(e)
        }
        // Clearing means each registration covers only one removal pass.
        volatiles.clear()
    }
}
