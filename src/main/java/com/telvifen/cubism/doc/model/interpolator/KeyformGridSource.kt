/*
 * Stores the keyform grid of one parameter-controlled owner and evaluates, edits, imports and
 * copies it. Bindings are the axes. keyformsOnGrid places a form GUID at each point, addressed by
 * a KeyformGridAccessKey whose keys refer to the binding objects themselves. Owner access and
 * parameter lookups depend on setup having run. Edits that create or delete forms go through
 * owner. Key indices stay in step with each binding's key list because indices are shifted before
 * a key is inserted and after one is removed.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.interpolator.weights.BracketWeightCalculator
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterGuid

/**
 * パラメータで形を変えるオブジェクトのキーフォームの並び（キーフォームグリッド）。
 *
 * 軸はバインディング（パラメータとその上のキー）で、グリッドの各点（各軸から一つずつのキーの組）に
 * キーフォームが一つ置かれる。バインディングが無いときはキーの無い一点だけを持つ。
 * 補間（[calcWeightedKeyforms]）は、各軸で現在値を挟む一つか二つのキーとその重みを求め、
 * それらの組の積を重みとする多重線形補間。
 */
@SerializableClass
class KeyformGridSource() : ICopyable {

    /**
     * The renamed JVM getter avoids a clash with getKeyformBindings(); the list is replaced only
     * in reinit.
     */
    @Serialize
    @get:JvmName("keyformBindings_")
    var keyformBindings: CArrayList<KeyformBindingSource> = CArrayList()
        private set

    /**
     * There is one entry per grid point. The same form GUID may sit at several points, which
     * removeUnusedForms takes into account.
     */
    @Serialize
    var keyformsOnGrid: CArrayList<KeyformOnGrid> = CArrayList()
        private set

    /** このグリッドを持つオブジェクト */
    @DontSerialize
    @Transient
    var _owner: ACParameterControllableSource? = null

    val owner: ACParameterControllableSource
        get() = _owner!!

    constructor(owner: ACParameterControllableSource) : this() {
        setup(owner)
    }

    /** 持ち主と、各バインディングのグリッドへの参照を結ぶ（読み込み・複製の後に呼ぶ） */
    fun setup(owner: ACParameterControllableSource) {
        _owner = owner
        // Bindings loaded or copied without a grid reference get it here, and their parameter
        // lookups need it.
        keyformBindings.forEach { it.gridSource = this }
    }

    fun getKeyformBindings(): List<KeyformBindingSource> = keyformBindings

    /** バインドしているパラメータ */
    val boundParameters: List<CParameterSource>
        get() = keyformBindings.mapNotNull { it.parameterOrNull }

    /**
     * バインディングの無い、キーフォーム一つだけのグリッドにする。
     */
    @get:JvmName("initialKeyform_")
    @set:JvmName("initialKeyform_")
    var initialKeyform: CFormGuid?
        get() = if (keyformBindings.isEmpty()) keyformsOnGrid.firstOrNull()?.keyformKey else null
        set(value) {
            // Both lists are cleared first, so any former axes and points are dropped; a null
            // value leaves an empty grid.
            keyformBindings.clear()
            keyformsOnGrid.clear()
            if (value != null) keyformsOnGrid.add(KeyformOnGrid(KeyformGridAccessKey(), value))
        }

    fun setInitialKeyform(guid: CFormGuid) {
        initialKeyform = guid
    }

    fun findKeyformBinding(parameterGuid: CParameterGuid): KeyformBindingSource? =
        keyformBindings.firstOrNull { it.parameterGuid == parameterGuid }

    fun contains(parameterGuid: CParameterGuid): Boolean = findKeyformBinding(parameterGuid) != null

    /** [key] の点にあるキーフォーム */
    fun findKeyform(key: KeyformGridAccessKey): KeyformOnGrid? = keyformsOnGrid.firstOrNull { it.accessKey == key }

    /** [formGuid] のキーフォームが置かれた点 */
    fun getKeyformOnGridFor(formGuid: CFormGuid): List<KeyformOnGrid> = keyformsOnGrid.filter { it.keyformKey == formGuid }

    /**
     * パラメータの現在値が各軸で [type] の探し方でキーに当たるとき、その点のキーフォーム。
     */
    fun findKeyform(parameters: CParameterSet, type: ParameterKeySearchType = ParameterKeySearchType.EQUAL): KeyformOnGrid? {
        val keys = ArrayList<KeyOnParameter>()
        for (binding in keyformBindings) {
            // If any axis's current value finds no key under the search type, the whole lookup
            // returns null. With no bindings, the empty key matches the single point set by
            // initialKeyform.
            val key = ValueOnParameter(binding, valueOf(binding, parameters)).findKey(type) ?: return null
            keys.add(key.keyOnParameter)
        }
        return findKeyform(KeyformGridAccessKey(keys))
    }

    /**
     * Takes the value from the given set, then the parameter's default, then 0, so a parameter
     * missing from the set still yields a value.
     */
    private fun valueOf(binding: KeyformBindingSource, parameters: CParameterSet): Float =
        parameters[binding.parameterGuid]?.value ?: binding.parameterOrNull?.defaultValue ?: 0f

    //------------------------------------------------------------
    // interpolation
    //------------------------------------------------------------

    /** 補間に使うキーフォームと重み（重みの和は 1） */
    fun calcWeightedKeyforms(parameters: CParameterSet): List<WeightedKeyform> =
        calcWeightedKeyforms { valueOf(it, parameters) }

    /** 各軸の値を [valueOf] で与えたときの、補間に使うキーフォームと重み */
    fun calcWeightedKeyforms(valueOf: (KeyformBindingSource) -> Float): List<WeightedKeyform> {
        if (keyformBindings.isEmpty()) {
            return keyformsOnGrid.firstOrNull()?.let { listOf(WeightedKeyform(it, 1f)) } ?: emptyList()
        }
        // Starts with one empty combination of weight 1; each axis then multiplies it out by that
        // axis's weights.
        var combinations = listOf(Pair(emptyList<KeyOnParameter>(), 1f))
        for (binding in keyformBindings) {
            // An axis without keys, or a value the calculator cannot weight, makes the whole
            // result empty.
            if (binding.keys.isEmpty()) return emptyList()
            val weights = calculator.calculate(ValueOnParameter(binding, valueOf(binding)))?.weights ?: return emptyList()
            // Zero weights are dropped unless they are the axis's only entry. Example: axis A with
            // weights 0.25 and 0.75 on keys 0 and 1, and axis B with weight 1 on key 2, give
            // (A0,B2) at 0.25 and (A1,B2) at 0.75.
            combinations = combinations.flatMap { (keys, weight) ->
                weights.filter { it.weight != 0f || weights.size == 1 }.map { Pair(keys + it.key, weight * it.weight) }
            }
        }
        val result = ArrayList<WeightedKeyform>(combinations.size)
        for ((keys, weight) in combinations) {
            // Points with no placed form are skipped, so the weights found can sum to less than 1.
            val keyform = findKeyform(KeyformGridAccessKey(keys)) ?: continue
            result.add(WeightedKeyform(keyform, weight))
        }
        // 欠けた点があっても重みの和が 1 になるようにする
        val total = result.sumOf { it.weight.toDouble() }.toFloat()
        // Continuing the example, if only (A1,B2) exists, its weight of 0.75 is rescaled to 1. A
        // zero total, as when nothing is found, returns the list unscaled.
        return if (total > 0f && Math.abs(total - 1f) > 1e-6f) result.map { WeightedKeyform(it.keyform, it.weight / total) } else result
    }

    /** いずれかの軸でパラメータの値がキーの範囲の外にあるとき true */
    fun isParameterOutside(parameters: CParameterSet): Boolean =
        keyformBindings.any { it.keys.isNotEmpty() && !ValueOnParameter(it, valueOf(it, parameters)).isOnKey }

    //------------------------------------------------------------
    // editing
    //------------------------------------------------------------

    /**
     * [parameterGuid] の軸に [value] のキーを加える。軸が無ければ作る（既存のキーフォームはそのキーに
     * 置かれる）。新しい点のキーフォームは、その点で補間した形で作る。
     *
     * @return キーを加えたとき true（同じ値のキーが既にあるときは false）
     */
    fun addKey(parameterGuid: CParameterGuid, value: Float): Boolean {
        val binding = findKeyformBinding(parameterGuid)
        if (binding == null) {
            // A new axis starts with the single key, and every existing point gets index 0 on it,
            // so no form is created.
            val newBinding = KeyformBindingSource(this, parameterGuid, listOf(value))
            keyformBindings.add(newBinding)
            for (onGrid in keyformsOnGrid) {
                onGrid.accessKey = onGrid.accessKey.with(KeyOnParameter(newBinding, 0))
            }
            return true
        }
        if (binding.indexOfKey(value) >= 0) return false

        // The insertion index is the first key above value, or the end: keys [0, 1] give 1 for 0.5
        // and 2 for 2.
        val insertAt = binding.keys.indexOfFirst { it > value }.let { if (it < 0) binding.keys.size else it }
        // 既存の一列（この軸のキーが一つに決まった点の集まり）から、他の軸のキーの組をすべて得る
        val column = keyformsOnGrid.filter { it.accessKey.keyOf(parameterGuid)?.keyIndex == 0 }
        // New forms are blended while keys and indices are still unchanged, because
        // calcWeightedKeyforms reads them. The axis is evaluated at the new value; each other axis
        // uses the point's own key value, or its first key if the point lacks that axis.
        val newForms = column.map { onGrid ->
            val others = onGrid.accessKey.without(parameterGuid)
            val weighted = calcWeightedKeyforms { b ->
                if (b === binding) value else others.keyOf(b.parameterGuid)?.value ?: b.keys.first()
            }
            Pair(others, createForm(weighted))
        }

        // 後ろのキーの添字をずらしてからキーを挿入する
        for (onGrid in keyformsOnGrid) {
            val key = onGrid.accessKey.keyOf(parameterGuid) ?: continue
            // Shifting indices at or above insertAt before inserting keeps each point on the same
            // key value: with keys [0, 1] and value 0.5, index 1 becomes 2 and the new key takes
            // index 1.
            if (key.keyIndex >= insertAt) key.keyIndex++
        }
        binding.keys.add(insertAt, value)

        for ((others, form) in newForms) {
            owner.addKeyform(form)
            keyformsOnGrid.add(KeyformOnGrid(others.with(KeyOnParameter(binding, insertAt)), form.guid))
        }
        return true
    }

    private fun createForm(weighted: List<WeightedKeyform>): ACForm {
        // The copy starts from the form of the first weighted entry, or from the owner's first
        // keyform when there is none, and gets a fresh GUID before blending.
        val base = weighted.firstOrNull()?.let { owner.findKeyForm(it.keyform.keyformKey) } ?: owner.keyforms.first()
        val form = base.copy()
        form.guid = CFormGuid()
        form.blendKeyforms(owner, weighted)
        return form
    }

    /**
     * [parameterGuid] の軸から [value] のキーを除き、その点のキーフォームを捨てる。
     * 最後のキーなら軸ごと除く（残るキーフォームはそのまま）。
     */
    fun removeKey(value: Float, parameterGuid: CParameterGuid): Boolean {
        val binding = findKeyformBinding(parameterGuid) ?: return false
        val index = binding.indexOfKey(value)
        if (index < 0) return false
        // Removing the only key drops the whole axis instead, and every point keeps its form
        // because each sat at index 0.
        if (binding.keys.size == 1) {
            removeBinding(binding)
            return true
        }
        val removed = keyformsOnGrid.filter { it.accessKey.keyOf(parameterGuid)?.keyIndex == index }
        // Points are removed first so that removeUnusedForms sees only the survivors' GUIDs.
        // Higher indices then shift down: removing index 1 of keys [0, 0.5, 1] moves index 2 to 1.
        keyformsOnGrid.removeAll(removed.toSet())
        removeUnusedForms(removed)
        for (onGrid in keyformsOnGrid) {
            val key = onGrid.accessKey.keyOf(parameterGuid) ?: continue
            if (key.keyIndex > index) key.keyIndex--
        }
        binding.keys.removeAt(index)
        return true
    }

    /**
     * [parameterGuid] の軸を除く。パラメータの現在値にもっとも近いキーの列のキーフォームを残し、
     * 他は捨てる。
     */
    fun removeAllKey(parameters: CParameterSet, parameterGuid: CParameterGuid) {
        val binding = findKeyformBinding(parameterGuid) ?: return
        // The index to keep comes from a nearest search on the current value, or is 0 if nothing
        // is found.
        val keep = ValueOnParameter(binding, valueOf(binding, parameters)).findKey(ParameterKeySearchType.NEAREST)?.keyOnParameter?.keyIndex ?: 0
        // Every point off the kept index is dropped before the axis itself is stripped from the
        // rest.
        val removed = keyformsOnGrid.filter { it.accessKey.keyOf(parameterGuid)?.keyIndex != keep }
        keyformsOnGrid.removeAll(removed.toSet())
        removeUnusedForms(removed)
        removeBinding(binding)
    }

    private fun removeBinding(binding: KeyformBindingSource) {
        for (onGrid in keyformsOnGrid) {
            onGrid.accessKey = onGrid.accessKey.without(binding.parameterGuid)
        }
        keyformBindings.remove(binding)
    }

    private fun removeUnusedForms(removed: List<KeyformOnGrid>) {
        // A form is deleted from the owner only when no remaining point still uses its GUID.
        val used = keyformsOnGrid.map { it.keyformKey }.toSet()
        for (onGrid in removed) {
            if (onGrid.keyformKey !in used) owner.removeKeyform(onGrid.keyformKey)
        }
    }

    /** [from] の軸を [to] のパラメータの軸にする */
    fun changeKeyformsOnParameter(from: CParameterGuid, to: CParameterGuid) {
        // Does nothing if the target parameter already has an axis or the source parameter has
        // none.
        if (findKeyformBinding(to) != null) return
        findKeyformBinding(from)?.parameterGuid = to
    }

    /** [parameterGuid] の軸の上でキーフォームの並びを逆にする（キーの値はそのまま） */
    fun reverseKeyformsOnParameter(parameterGuid: CParameterGuid) {
        val binding = findKeyformBinding(parameterGuid) ?: return
        val last = binding.keys.size - 1
        for (onGrid in keyformsOnGrid) {
            val key = onGrid.accessKey.keyOf(parameterGuid) ?: continue
            // Only the indices are mirrored: with 3 keys, indices 0 and 2 swap and 1 stays, while
            // the key values keep their order.
            key.keyIndex = last - key.keyIndex
        }
    }

    /**
     * バインディングと、グリッド順（先頭の軸のキーがもっとも速く変わる順）に並んだキーフォームの
     * GUID からグリッドを作り直す。
     */
    fun import(modelSource: CModelSource, bindings: List<Pair<CParameterGuid, FloatArray>>, keyforms: List<CFormGuid>) {
        keyformBindings.clear()
        keyformsOnGrid.clear()
        for ((guid, keys) in bindings) {
            // The binding constructor sorts each key array, so keyform order follows ascending
            // keys.
            keyformBindings.add(KeyformBindingSource(this, guid, keys.toList()))
        }
        var index = 0
        if (keyformBindings.isEmpty()) {
            keyforms.firstOrNull()?.let { keyformsOnGrid.add(KeyformOnGrid(KeyformGridAccessKey(), it)) }
        } else {
            // Forms are consumed in grid order. If there are fewer forms than points, the later
            // points stay empty; extra forms are ignored.
            fillInGridOrder { keys -> if (index < keyforms.size) keyformsOnGrid.add(KeyformOnGrid(KeyformGridAccessKey(keys), keyforms[index++])) }
        }
    }

    /** 旧形式のデータから作る（[import] と同じ並び） */
    fun importCubism21(modelSource: CModelSource, bindings: List<Pair<CParameterGuid, FloatArray>>, keyforms: List<CFormGuid>) =
        import(modelSource, bindings, keyforms)

    /** グリッドの全点のキーの組を、先頭の軸がもっとも速く変わる順に */
    private fun fillInGridOrder(action: (List<KeyOnParameter>) -> Unit) {
        val sizes = keyformBindings.map { it.keys.size }
        // A keyless axis means the grid has no points. With no axes, action runs once with an
        // empty list.
        if (sizes.any { it == 0 }) return
        val indices = IntArray(sizes.size)
        while (true) {
            // Indices advance like an odometer with axis 0 fastest: sizes [2, 3] give (0,0),
            // (1,0), (0,1), (1,1), (0,2), (1,2).
            action(keyformBindings.mapIndexed { i, b -> KeyOnParameter(b, indices[i]) })
            var axis = 0
            while (axis < sizes.size) {
                if (++indices[axis] < sizes[axis]) break
                indices[axis] = 0
                axis++
            }
            if (axis == sizes.size) return
        }
    }

    fun dumpByPrint(name: String = "", prefix: String = "") {
        println("$prefix---- $name (KeyformGrid) ----")
        keyformBindings.forEach { println("$prefix  $it") }
        keyformsOnGrid.forEach { println("$prefix    $it") }
    }

    //------------------------------------------------------------
    // copy
    //------------------------------------------------------------

    override fun deepCopy(param: CopyParam): KeyformGridSource {
        val ret = KeyformGridSource()
        ret.reinit(this, param)
        return ret
    }

    /**
     * バインディングを複製し、キーフォームの点を複製したバインディングに付け替える。
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? KeyformGridSource ?: throw IllegalStateException("reinit type mismatch : $source")
        // The map's keys are the source binding objects. KeyformBindingSource does not override
        // equals, so lookup is by identity.
        val bindingMap = HashMap<KeyformBindingSource, KeyformBindingSource>()
        keyformBindings = CArrayList(src.keyformBindings.map { b ->
            b.deepCopy(param).also { it.gridSource = this; bindingMap[b] = it }
        })
        keyformsOnGrid = CArrayList(src.keyformsOnGrid.map { onGrid ->
            KeyformOnGrid(
                KeyformGridAccessKey(onGrid.accessKey.keys.map { KeyOnParameter(bindingMap[it.binding] ?: it.binding, it.keyIndex) }),
                onGrid.keyformKey
            )
        })
        // An owner that is already set is kept; otherwise the source's owner is taken.
        if (_owner == null) _owner = src._owner
    }

    override fun toString(): String = "KeyformGrid(${keyformBindings.size} bindings, ${keyformsOnGrid.size} keyforms)"

    companion object {
        private val calculator = BracketWeightCalculator()
    }
}
