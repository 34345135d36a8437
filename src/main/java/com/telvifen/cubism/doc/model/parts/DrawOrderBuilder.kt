/*
 * Turns a model's part hierarchy into a DrawOrderGroup tree, then writes relative draw orders from
 * that tree back onto the model's parts, drawables and aliases. buildDrawOrderGroup walks the
 * source hierarchy from the root part and keeps only objects the model contains. Parts with
 * enableDrawOrderGroup become nested groups, and other parts are flattened into their parent.
 * assignDrawOrder first copies each item's current draw order from the model instances, then sorts
 * each level and numbers the items depth first with one shared counter. It throws
 * IllegalStateException when an item has no matching instance.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.flags.RootPartKey
import kotlin.jvm.internal.Ref

object DrawOrderBuilder {

    /**
     * The root items are reversed unless isVisibleOnly is set. For example, root children [groupA,
     * m1, plain part B holding m2, m3] give the items [m3, m2, m1, groupA].
     */
    fun buildDrawOrderGroup(model: CModel, isVisibleOnly : Boolean = false): DrawOrderGroup {
        // When optimizeDrawOrder is on, the sources of all model objects go into a hash set once,
        // so each membership check is a set lookup. When it is off, the set stays empty and each
        // check scans getAllObjects instead.
        val isDrawOrderFull = AppSetting.draw.optimizeDrawOrder
        val isAlwaysVisible = AppSetting.draw.optimizeArtMesh

        val hitObjects = if (isDrawOrderFull) {
            model.getAllObjects().map { it.source }.toHashSet()
        } else {
            emptySet()
        }

        val rootTag = RootPartKey.rootTag
        // The root part itself is never checked against the model. Its group's drawOrder stays
        // Int.MAX_VALUE, because applyDrawOrder sets values only on items.
        val rootItems = DrawOrderGroup(model.source.rootPart)

        // Hidden drawables are left out when the caller asks for visible ones only or the setting
        // is on; the caller's flag also goes to the isAlwaysVisible slot, which keeps nested groups
        // in the same order as the root.
        collectDrawOrderItems(
            isDrawOrderFull,
            hitObjects,
            model,
            isAlwaysVisible || isVisibleOnly,
            isVisibleOnly,
            model.source.rootPart.children,
            rootItems
        )
        // 子には出現順があるのでここでひっくり返す
        if(!isVisibleOnly)
            rootItems.items.reverse()

        return rootItems
    }

    // 現在のモデルに所属するオブジェクトを、DrawOrderGroupに展開する
    private fun collectDrawOrderItems(
        refHitObjects: Boolean,
        hitObjects: Set<ACParameterControllableSource>,
        newModel: CModel,
        isVisibleOnly: Boolean,
        isAlwaysVisible: Boolean,
        children: List<ACParameterControllableSource>,
        resultParent: DrawOrderGroup,
    ) {
        // The list is walked by dropping its head on every pass, so children are taken in list
        // order. Recursion adds a child's whole subtree before the next sibling is looked at.
        var children = children

        while (children.isNotEmpty()) {
            val targetObject = children.first()
            // 対象を確認
            // --------------------
            if (refHitObjects) {
                // An object absent from the model is skipped together with its whole subtree,
                // since its children are never visited.
                if (!hitObjects.contains(targetObject)) {
                    children = children.drop(1)
                    continue
                }
            } else {
                if (!newModel.getAllObjects().any { it.source == targetObject }) {
                    children = children.drop(1)
                    continue
                }
            }

            // パーツを見つけた
            // --------------------
            if (targetObject is CPartSource) {

                // パーツグループを発見
                // --------------------
                if (targetObject.enableDrawOrderGroup) {
                    val group = DrawOrderGroup(targetObject)

                    // The group is attached before its children are collected, so it keeps its
                    // part's position among its siblings.
                    resultParent.items += group
                    collectDrawOrderItems(
                        refHitObjects,
                        hitObjects,
                        newModel,
                        isVisibleOnly,
                        isAlwaysVisible,
                        targetObject.children,
                        group
                    )

                    if(!isAlwaysVisible)
                        group.items.reverse() // ※子には出現順で並んでいるのでここでひっくり返す
                }
                // 通常のパーツグループを発見
                // --------------------
                else {
                    // A part without its own group adds no node. Its children go straight into
                    // resultParent, mix with its siblings and follow that group's reversal.
                    collectDrawOrderItems(
                        refHitObjects,
                        hitObjects,
                        newModel,
                        isVisibleOnly,
                        isAlwaysVisible,
                        targetObject.children,
                        resultParent
                    )
                }
            }
            // ArtMeshを見つけた
            // --------------------
            else if (targetObject is ACDrawableSource) {
                // This isVisibleOnly is the combined flag from buildDrawOrderGroup. Hidden
                // drawables are dropped only when it is true.
                if (!isVisibleOnly || targetObject.isVisibleInHierarchy()) {
                    resultParent.items += DrawOrderGroupItem(targetObject)
                }
            }
            // 派生モデルを見つけた
            else if (targetObject is CAliasSource) {
                // Aliases are added whatever their visibility. Any other non-part type is skipped
                // without an item.
                resultParent.items += DrawOrderGroupItem(targetObject)
            }
            children = children.drop(1)
        }
    }

    // 現在の描画順をDrawOrderGroupにセットする
    private fun applyDrawOrder(model: CModel, group: DrawOrderGroup) {
        // Copies each item's drawOrder from its model instance and recurses into nested groups.
        // Parts and drawables are looked up by guid, and aliases take the value from their
        // calculated form. A missing instance throws IllegalStateException, and so does a leaf
        // that is neither drawable nor alias.
        for (item in group.items) {
            if (item is DrawOrderGroup) {
                val refPart = model.getPart(item.partSource.guid)
                    ?: throw IllegalStateException("part instance is not found  : ${item.partSource.id}")
                item.drawOrder = refPart.drawOrder
                applyDrawOrder(model, item)
            } else if (item is DrawOrderGroupItem) {
                val itemSource = item.itemSource
                if (itemSource is ACDrawableSource) {
                    val refDrawable = model.getDrawable(itemSource.guid)
                        ?: throw IllegalStateException("drawable instance is not found  : ${item.itemSource.id}")
                    item.drawOrder = refDrawable.drawOrder
                }else if(itemSource is CAliasSource) {
                    val refAlias = model.getAlias(itemSource.guid)
                        ?: throw IllegalStateException("alias instance is not found  : ${item.itemSource.id}")
                    item.drawOrder = refAlias.calculatedForm.drawOrder
                }else {
                    throw IllegalStateException("Unsupported object")
                }
            }

        }
    }

    // 描画順の昇順で並び替え
    private fun compareByDrawOrder(t1: DrawOrderItem, t2: DrawOrderItem): Int {
        // The result is negative when t1 draws earlier. For example, 120 against 300 gives -180,
        // so t1 sorts first.
        return t1.drawOrder - t2.drawOrder
    }

    // 描画順の昇順で並び替え
    private fun compareByDrawOrderAlt(t1: DrawOrderItem, t2: DrawOrderItem): Int {
        return t1.drawOrder - t2.drawOrder
    }

    // DrawOrderが適用済みのグループを元にして、Part、ArtMesh、Aliasに相対描画順を適用する
    fun assignDrawOrder(group: DrawOrderGroup, model: CModel) {
        // オブジェクトへのアサインの前に現在の値をもとにDrawOrderGroup自体に値を適用
        applyDrawOrder(model, group)

        // The counter starts at 0 and is shared by reference through the recursion, so numbering
        // continues across nested groups instead of restarting in each one.
        val territoryOrder = Ref.IntRef()

        // Only the top level is sorted here, and assignRelativeDrawOrder sorts each nested group
        // just before numbering it. Ties keep build order, because the sort is stable.
        group.items.sortWith { t1, t2 -> compareByDrawOrderAlt(t1, t2) }
        assignRelativeDrawOrder(model, territoryOrder, group)
    }


    // Part、ArtMesh、Aliasへの相対描画順のアサイン
    private fun assignRelativeDrawOrder(
        model: CModel,
        territoryOrder: Ref.IntRef,
        group: DrawOrderGroup
    ) {
        // A group takes the next number before its descendants, and each leaf takes one. Example:
        // a sorted root [m1(100), G(200) holding m2(300), m3(250)] gives m1=0, G=1, m3=2, m2=3.
        for (item in group.items) {
            if (item is DrawOrderGroup) {

                // Partへのアサイン実行
                item.items.sortWith { t1, t2 -> compareByDrawOrder(t1, t2) }

                val refPart = model.getPart(item.partSource.guid)
                    ?: throw IllegalStateException("part instance is not found  : ${item.partSource.id}")
                refPart.setRelativeDrawOrder(territoryOrder.element)
                territoryOrder.element++

                // 子孫要素に対する再帰的処理
                assignRelativeDrawOrder(model, territoryOrder, item)

            } else if (item is DrawOrderGroupItem) {
                // ArtMesh、Aliasへのアサイン
                when (val itemSource = item.itemSource) {
                    is ACDrawableSource -> {
                        val refDrawable = model.getDrawable(itemSource.guid)
                            ?: throw IllegalStateException("drawable instance is not found  : ${item.itemSource.id}")
                        refDrawable.setRelativeDrawOrder(territoryOrder.element)
                    }

                    is CAliasSource -> {
                        val refAlias = model.getAlias(itemSource.guid)
                            ?: throw IllegalStateException("alias instance is not found  : ${item.itemSource.id}")
                        refAlias.setRelativeDrawOrder(territoryOrder.element)
                    }

                    else -> {
                        throw IllegalStateException("Unsupported object")
                    }
                }
                territoryOrder.element++
            }
        }
    }

    /** [assignDrawOrder] と同じ（グループの描画順を、パーツ・描画オブジェクト・エイリアスに付ける） */
    fun applyDrawOrder(group: DrawOrderGroup, model: CModel) = assignDrawOrder(group, model)

    /** [buildDrawOrderGroup] と同じ（すべてのオブジェクトの描画順のツリー） */
    fun createDrawOrderGroup(model: CModel): DrawOrderGroup = buildDrawOrderGroup(model)
}
