/*
 * Keeps an ordered list of selected point references together with a weight for each point, and
 * offers click-style selection, weighted adds and filtered views. The list and weightMap are both
 * serialized and are kept in step by add, remove, removeAt and clear, while the views are rebuilt
 * from them on each read. Weights are looked up by point equality. A listed point with no entry in
 * weightMap counts as weight 0 in the filtered views and in toString. reinit replaces both
 * collections with the contents of another selector.
 */
package com.telvifen.doc.selection

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * ポイントベースの選択
 *
 *  - 選択されたポイントごとに重みを持つ
 *
 * @property selectedPoints 選択されたポイント
 */
public open class PointSelector : ICopyable, Iterable<IPointRef> {
    companion object {
        /** The key the legacy editor registers the point selector under in its selection manager. */
        const val KEY = "PointSelector"
    }


    /**
     * Keyed by the same points as the selection list, but setWeight can also store weights for
     * points that are not in the list.
     */
    @Serialize
    public val weightMap: HashMap<IPointRef, Float> = HashMap()

    override fun reinit(other: ICopyable, param: CopyParam){
        // Any other ICopyable type is rejected with IllegalStateException before either collection
        // is touched.
        val source = if (other is PointSelector) other else throw IllegalStateException("type mismatch : $other")
        _selectedPoints.clear()
        _selectedPoints.addAll(source._selectedPoints)
        weightMap.clear()
        weightMap.putAll(source.weightMap)
    }

    override fun toString(): String {
        return "PointSelection { " +
                selectedPoints.joinToString ( ", "){
                   // The weight is scaled to a percentage and truncated, so 0.996 shows as 99%; a
                   // point with no weight shows as 0%.
                   String.format("%d%% %s", ((weightMap[it]?:0f)*100).toInt(), it.toString())
                } +
                " }"
    }
    public class WeightLabel(private val pointSelection: PointSelector, private val pointRef: IPointRef) {

        override fun toString(): String {

            // Unlike the selector's toString, this format rounds, so a weight of 0.996 prints as
            // 100%. A missing weight prints as 0 through getWeight.
            return String.format("%3.0f%% %s", 100f * pointSelection.getWeight(pointRef), pointRef.toString())

        }
    }


    //================== 選択されたポイントを取得 ===================
    @DontSerialize
    public val selectedPoints: List<IPointRef>
        get() = _selectedPoints

    /**
     * Keeps the list order and drops points whose weight is missing, zero or negative. With
     * weights a=1, b=0 and c unset, the result is [a].
     */
    @DontSerialize
    public val selectedPoints_notZeroWeight: List<IPointRef>
        get() = _selectedPoints.filter { weightMap[it]?.let { it > 0f } == true  }

    /**
     * Uses the same filter as selectedPoints_notZeroWeight but pairs each kept point with its
     * weight; the list is rebuilt on every read.
     */
    @DontSerialize
    public val selectedPointWithWeight: List<WeightedPoint>
        get() = _selectedPoints.mapNotNull {pt ->
            weightMap[pt]?.let{ if (it > 0f) WeightedPoint(pt, it) else null }
        }


    /**
     * Counts list entries, which can include duplicates added with uniqueCheck set to false.
     */
    @DontSerialize
    public val selectedCount: Int
        get() = _selectedPoints.size

    /**
     * 選択に追加するポイントの検証に使う
     *
     * 検証結果はassertでのみチェックされる
     */
    @DontSerialize
    public var pointValidator: (IPointRef) -> Boolean = { true }


    /**
     * [item]が選択されているかどうか
     */
    public fun isSelected(item: IPointRef): Boolean {
        // Uses the equals of IPointRef, so an equal but distinct reference counts as selected.
        return _selectedPoints.contains(item)

    }

    /**
     * [item]と同等のポイントを取得
     *
     * @return nullの場合は同等のポイントがなかった場合
     */
    public fun getCompatible(item: IPointRef): IPointRef? {
        // Returns the stored instance, which can be a different object from item while still equal
        // to it.
        return _selectedPoints.firstOrNull { it == item }
    }

    /**
     * 選択をクリアし、[item]を追加する
     *
     * @return [add]のリターン値と同等
     */
    public fun clearAndAdd(item: IPointRef): Boolean {
        // clear also empties weightMap, so afterwards item is the only point with a weight, set to
        // 1.
        clear();
        return add(item)
    }

    /**
     * [item]の選択状態を切り替え、[isShiftDown]に従って複数選択したりする
     */
    public fun select(item: IPointRef, isShiftDown: Boolean) {
        // Runs only when JVM assertions are enabled; add then checks the validator a second time.
        assert(pointValidator(item))
        // With shift, the item is toggled and other points stay selected. Without shift, the
        // selection is replaced by this item alone at weight 1.
        if (isShiftDown) {
            if (isSelected(item))
                remove(item)
            else
                add(item)
        } else {
            clearAndAdd(item);
        }

    }


    /**
     * 選択をクリアし、[item]を[weight]の重みで追加する
     *
     * @return [add]のリターン値と同等
     */
    public fun clearAndAdd(item: IPointRef, weight: Float): Boolean {
        clear();
        return add(item, weight);
    }

    /**
     * [item]を重み1で選択状態に追加する
     */
    public fun add(item: IPointRef): Boolean {
        return add(item, 1f)
    }

    /**
     * [item]を[weight]の重みで選択状態に追加する。
     *
     * [uniqueCheck]がtrueの場合、同一のポイントを取り除いてから末尾に追加する。
     *
     * @return 選択リストへの追加結果
     */
    public fun add(item: IPointRef, weight:Float, uniqueCheck:Boolean = true): Boolean {
        assert(pointValidator(item))
        // The weight is written before the list changes, so re-adding a point that is already
        // selected overwrites its weight.
        weightMap[item] = weight;

        if (uniqueCheck) {
            // 同一パラメータが存在するポイントを削除し、再追加
            _selectedPoints.remove(item)
            return _selectedPoints.add(item)
        } else {
            // Without the check, an equal point can appear twice in the list while weightMap holds
            // one entry for both.
            return _selectedPoints.add(item)
        }
    }

    public fun addAll(items: List<IPointRef>) {
        items.forEach{
            // Each item goes through the unique check, so duplicates within items keep a single
            // list entry, at the position of their last occurrence.
            add(it, 1f)
        }
    }

    /**
     * 選択をクリアし、[items]をすべて[weight]の重みで追加する(同一ポイントのチェックはしない)
     *
     * @see addAll
     *
     * @return すべての追加が成功した場合のみtrue
     */
    public fun clearAndAddAll(items: List<IPointRef>, weight: Float): Boolean {
        clear();

        for (i in items) {
            // Stops at the first failed add, which leaves earlier items selected and skips the
            // later ones.
            if (!add(i, weight, false)) {
                return false;
            }
        }
        return true;
    }


    public override fun iterator(): Iterator<IPointRef> {
        return _selectedPoints.iterator()
    }


    /**
     * [pt]の重みを取得する。[pt]がnullの場合は0、重みが未設定の場合は[weightIfNull]
     */
    public fun getWeight(pt : IPointRef?, weightIfNull:Float = 0f):Float{
        if(pt == null) {
            // A null point gives 0 even when weightIfNull is set; weightIfNull applies only to
            // points missing from weightMap.
            return 0f
        }
        return weightMap[pt] ?: weightIfNull
    }

    public fun setWeight(pt : IPointRef?, weight:Float){
        if(pt == null){
            return
        }
        // Only the weight changes; the selection list is not touched, so this does not select pt.
        weightMap[pt] = weight
    }

    /**
     * Removes all of the elements from this collection.
     * The collection should be empty after this call.
     */
    public fun clear(){
        _selectedPoints.clear()
        weightMap.clear()
    }

    /**
     * Removes a single instance of the specified element from this collection, if it is present.
     *
     * @return `true` if the element has been successfully removed, `false` if it was not present in the collection.
     */
    public fun remove(element: IPointRef): Boolean {
        // The weight is dropped even when element is not in the list; the return value comes only
        // from the list removal.
        weightMap.remove(element)
        return _selectedPoints.remove(element)
    }

    public fun removeAt(index: Int): IPointRef {
        // The removed point's weight is dropped, and the point is still returned.
        return _selectedPoints.removeAt(index).apply {
            weightMap.remove(this)
        }
    }

    /**
     * Holds the selection order; weightMap holds the matching weights.
     */
    @Serialize
    private val _selectedPoints: CArrayList<IPointRef> = CArrayList() // 選択されているポイント
}
