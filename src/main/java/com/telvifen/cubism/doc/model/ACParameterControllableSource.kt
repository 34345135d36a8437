/*
 * Persistent, copyable data for an object whose shape is driven by parameters: its identity, its
 * place in the part and deformer hierarchy, its keyforms with the grid that places them over
 * parameters, its morph targets and its extensions. setup ties the object to a CModelSource and
 * points the grid, the morph targets, the keyforms and the extensions back at it, so modelSource
 * must not be read before setup. Hierarchy queries resolve stored guids through the model source
 * and stop on a repeat. deepCopy builds a blank instance of the same class through its no-argument
 * constructor and fills it with reinit. A duplicate gets new guids and queues a pass that remaps
 * references to other objects copied in the same step. Basic settings are snapshotted for undo
 * through BasicSettings.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.doc.model.morphTarget.KeyformMorphTargetSet
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CIcon
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CPartGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.SimpleUndo

/**
 * パラメータで形を変えるオブジェクト（パーツ・デフォーマ・描画オブジェクト・アフェクタ・エイリアス）の
 * 永続データ。
 *
 * 識別（GUID・ID・名前）、モデル内の位置（親パーツ・ターゲットのデフォーマ）、キーフォームと
 * それをパラメータ上に並べるキーフォームグリッド、拡張を持つ。実行時のインスタンスは
 * [createInstance] で作る。
 */
@SerializableClass
abstract class ACParameterControllableSource : ICopyable {

    abstract val guid: CParameterControllableGuid

    abstract val id: CParameterControllableId

    /**
     * When it is empty, nameOrIdString falls back to the id string.
     */
    @Serialize
    @get:JvmName("localName_")
    @set:JvmName("localName_")
    var localName: String = ""

    /**
     * These JvmNames free the JVM names isVisible and setVisible for the explicit functions
     * further down; isLocked and the other renamed properties follow the same pattern.
     */
    @Serialize
    @get:JvmName("isVisible_")
    @set:JvmName("setVisible_")
    var isVisible: Boolean = true

    @Serialize
    @get:JvmName("isLocked_")
    @set:JvmName("setLocked_")
    var isLocked: Boolean = false

    /**
     * Defaults to the root guid, which is exactly what isOnRoot tests for; getAllParentDeformers
     * starts its walk from this guid.
     */
    @Serialize
    @get:JvmName("targetDeformerGuid_")
    @set:JvmName("targetDeformerGuid_")
    var targetDeformerGuid: CDeformerGuid = CDeformerGuid.rootGuid()

    /** 親パーツの GUID（ルートパーツ・未配置では null） */
    @Serialize
    var parentGuid: CPartGuid? = null
        /**
         * The private setter means only internal_setParent, reinit and remapGuids change it.
         */
        private set

    /**
     * Read and written through keyformGridSource, whose setter also runs setup on the new grid.
     */
    @Serialize
    private var _keyformGridSource: KeyformGridSource = KeyformGridSource()

    @Serialize
    var keyformMorphTargetSet: KeyformMorphTargetSet = KeyformMorphTargetSet()

    @Serialize
    var labelColor: CLabelColor = CLabelColor()

    @Serialize
    @get:JvmName("extensions_")
    var extensions: CArrayList<ACExtension> = CArrayList()
        /**
         * Replaced as a whole only in reinit; addExtension and the remove functions edit the list
         * in place.
         */
        private set

    /** このオブジェクトが属するモデル（[setup] で結ばれる） */
    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    /** 編集のたびに増える（インスタンスが古いかどうかの判定用） */
    @DontSerialize
    @Transient
    @get:JvmName("editVersion_")
    var editVersion: Int = 0
        /**
         * Only onModified increases it; it is transient, so it starts at 0 for every loaded or
         * newly built object.
         */
        private set

    fun getEditVersion(): Int = editVersion

    fun getLocalName(): String = localName

    fun isVisible(): Boolean = isVisible

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    fun isLocked(): Boolean = isLocked

    fun setLocked(locked: Boolean) {
        isLocked = locked
    }

    fun getTargetDeformerGuid(): CDeformerGuid = targetDeformerGuid

    fun setTargetDeformerGuid(guid: CDeformerGuid) {
        targetDeformerGuid = guid
    }

    fun getExtensions(): CArrayList<ACExtension> = extensions

    /** 名前（無ければ ID） */
    @get:JvmName("nameOrIdString_")
    val nameOrIdString: String
        get() = localName.ifEmpty { id.idString }

    fun getNameOrIdString(): String = nameOrIdString

    /** 同じ種類のフォームのまとまりのキー */
    fun groupKey(): ACForm.FormGroup.Key = ACForm.FormGroup.Key(javaClass)

    //------------------------------------------------------------
    // place in the model
    //------------------------------------------------------------

    @get:JvmName("modelSource_")
    val modelSource: CModelSource
        get() = _modelSource!!

    /**
     * Same as modelSource: it throws a NullPointerException until setup or reinit has given the
     * object a model source.
     */
    fun getModelSource(): CModelSource = modelSource

    /** [modelSource] に属させ、キーフォーム・グリッド・拡張を結ぶ */
    open fun setup(modelSource: CModelSource) {
        // The model source is stored before the grid, morph targets, keyforms and extensions are
        // wired back to this object.
        _modelSource = modelSource
        _keyformGridSource.setup(this)
        keyformMorphTargetSet.setup(this)
        keyforms.forEach { it._source = this }
        extensions.forEach { it.setup(this) }
    }

    /** デフォーマに動かされない（キャンバスに直接置かれる）とき true */
    fun isOnRoot(): Boolean = targetDeformerGuid == CDeformerGuid.rootGuid()

    /** このオブジェクトを動かすデフォーマ（近い順、[getAllParentDeformers]） */
    @get:JvmName("allParentDeformers_")
    val allParentDeformers: List<ACDeformerSource>
        get() = getAllParentDeformers()

    /** 親パーツ（ルートパーツ・未配置では null） */
    @get:JvmName("parent_")
    val parent: CPartSource?
        get() = parentGuid?.let { _modelSource?.partSourceSet?.get(it) }

    /** 親パーツが子を受け取る・手放すときにだけ呼ぶ */
    fun internal_setParent(parent: CPartSource?) {
        // Only the guid is stored; parent later resolves it through the model's part set, so a
        // guid missing from that set reads as no parent.
        parentGuid = parent?.guid
    }

    /** 上にあるパーツ（近い順） */
    fun getAllParents(): List<CPartSource> {
        // Walks up from the nearest parent; a parent already in the list ends the walk, so a cycle
        // A→B→A gives [A, B]. Without a model source parent is null and the list is empty.
        val result = ArrayList<CPartSource>()
        var p = parent
        while (p != null && !result.contains(p)) {
            result.add(p)
            p = p.parent
        }
        return result
    }

    /** 変形をかけるデフォーマ（近い順、ルートは含まない） */
    fun getAllParentDeformers(): List<ACDeformerSource> {
        val result = ArrayList<ACDeformerSource>()
        // Each step follows the found deformer's own target guid, and the walk ends when a lookup
        // gives null or a deformer repeats; with no model source the list is empty.
        var d = _modelSource?.getDeformerSource(targetDeformerGuid)
        while (d != null && !result.contains(d)) {
            result.add(d)
            d = _modelSource?.getDeformerSource(d.targetDeformerGuid)
        }
        return result
    }

    /** 自分と上のパーツがすべて表示されているとき true */
    fun isVisibleInHierarchy(): Boolean = isVisible && getAllParents().all { it.isVisible }

    @get:JvmName("isVisibleInHierarchy_")
    val isVisibleInHierarchy: Boolean
        get() = isVisibleInHierarchy()

    /** ソロ表示のあいだだけの一時的なロック（保存しない） */
    internal var soloLock: Boolean = false

    /**
     * The value is counted in isLockedInHierarchy for this object and for each of its parent
     * parts.
     */
    fun setTemporaryLockForSolo(locked: Boolean) {
        soloLock = locked
    }

    /** 自分か上のパーツがロックされている（ソロの一時的なロックを含む）とき true */
    val isLockedInHierarchy: Boolean
        get() = isLocked || soloLock || getAllParents().any { it.isLocked || it.soloLock }

    /** 表示されていて、ロックされていない（上のパーツも）とき true */
    @get:JvmName("isEditableInHierarchy_")
    val isEditableInHierarchy: Boolean
        get() = isVisibleInHierarchy && !isLockedInHierarchy

    fun isEditableInHierarchy(): Boolean = isEditableInHierarchy

    /** 上にあるパーツ（近い順、[getAllParents]） */
    @get:JvmName("allParents_")
    val allParents: List<CPartSource>
        get() = getAllParents()

    /** [isVisible] */
    @get:JvmName("visible_")
    @set:JvmName("visible_")
    var visible: Boolean
        get() = isVisible
        set(v) {
            // Alias of isVisible; both names read and write the same field.
            isVisible = v
        }

    /** [isLocked] */
    @get:JvmName("locked_")
    @set:JvmName("locked_")
    var locked: Boolean
        get() = isLocked
        set(v) {
            // Alias of isLocked; both names read and write the same field.
            isLocked = v
        }

    /** 選択に使うもの（[selection]） */
    val selectionObject: ACParameterControllableSelection
        get() = selection

    //------------------------------------------------------------
    // keyforms
    //------------------------------------------------------------

    /** キーフォーム（作られた順） */
    abstract val keyforms: MutableList<out ACForm>

    @get:JvmName("keyformGridSource_")
    @set:JvmName("keyformGridSource_")
    var keyformGridSource: KeyformGridSource
        get() = _keyformGridSource
        set(value) {
            // setup runs after assignment, so a grid installed here always points back to this
            // source.
            _keyformGridSource = value
            value.setup(this)
        }

    fun getKeyformGridSource(): KeyformGridSource = keyformGridSource

    /** [formGuid] のキーフォーム（無ければ例外） */
    fun getKeyForm(formGuid: CFormGuid): ACForm =
        findKeyForm(formGuid) ?: throw IllegalStateException("keyform not found : $formGuid in $this")

    /** [formGuid] のキーフォーム（無ければ null。拡張補間で作ったキーフォームも引く） */
    fun findKeyForm(formGuid: CFormGuid): ACForm? = keyforms.firstOrNull { it.guid == formGuid }
        ?: findExtension<CExtendedInterpolationExtension>()?.findExtendedKeyform(formGuid)

    /** キーフォームを加える（グリッドへの配置は呼び出し側） */
    fun addKeyform(form: ACForm) {
        // The owner is set before the keyform joins the list; no grid point refers to it until the
        // caller adds one.
        form._source = this
        @Suppress("UNCHECKED_CAST")
        (keyforms as MutableList<ACForm>).add(form)
    }

    /**
     * 壊れたつながりを直す: キーフォームの格子が指すキーフォームが無ければ、その格子の点を除く。
     */
    open fun verify(checkFile: Boolean, state: com.telvifen.util.verify.VerifyState = com.telvifen.util.verify.VerifyState()) {
        // Drops every grid point whose key resolves to no keyform, checked through findKeyForm and
        // therefore including keyforms from extended interpolation, and logs each point it drops.
        keyformGridSource.keyformsOnGrid.removeAll { onGrid ->
            (findKeyForm(onGrid.keyformKey) == null).also {
                if (it) com.telvifen.util.log.AppLogger.error("Recovered : missing keyform ${onGrid.keyformKey} in $this")
            }
        }
    }

    fun removeKeyform(formGuid: CFormGuid) {
        // Removes every keyform with this guid from the list only; grid points that still name it
        // stay until verify drops them.
        @Suppress("UNCHECKED_CAST")
        (keyforms as MutableList<ACForm>).removeAll { it.guid == formGuid }
    }

    /**
     * バインドしたパラメータの既定値にもっとも近いキーフォーム（グリッドが空なら先頭のキーフォーム）。
     */
    fun getDefaultKeyForm(): ACForm {
        // Each binding is weighted at its parameter's default value, or at its first key when the
        // parameter does not resolve.
        val weighted = keyformGridSource.calcWeightedKeyforms { it.parameterOrNull?.defaultValue ?: it.keys.first() }
        // The keyform of the heaviest grid point wins; when no point comes back or its key
        // resolves to nothing, the first keyform is used, and keyforms.first() throws when there
        // are none.
        return weighted.maxByOrNull { it.weight }?.let { findKeyForm(it.keyform.keyformKey) } ?: keyforms.first()
    }

    val keyformMorphTargets: List<KeyFormMorphTarget>
        get() = keyformMorphTargetSet.morphTargets

    /** 拡張補間が有効なとき、その補間用グリッド */
    @get:JvmName("extendedKeyformGridSourceIfAvailable_")
    val extendedKeyformGridSourceIfAvailable: KeyformGridSource?
        get() = findExtension<CExtendedInterpolationExtension>()?.takeIf { it.enabled }?.extendedKeyformGridSource

    fun getExtendedKeyformGridSourceIfAvailable(): KeyformGridSource? = extendedKeyformGridSourceIfAvailable

    /** 拡張補間が有効なとき、その補間用のモーフターゲット */
    val extendedKeyformMorphTargetSetIfAvailable: KeyformMorphTargetSet?
        get() = findExtension<CExtendedInterpolationExtension>()?.takeIf { it.enabled }?.extendedKeyformMorphTargetSet

    /** 編集されたことを記録する */
    fun onModified() {
        // Nothing else changes editVersion, so any edit that should count must call this.
        editVersion++
    }

    //------------------------------------------------------------
    // extensions
    //------------------------------------------------------------

    fun addExtension(extension: ACExtension, index: Int = -1) {
        // The owner is set before the extension is inserted at index.
        extension._owner = this
        extensions.addOrInsertAt(extension, index)
    }

    fun removeExtension(extension: ACExtension): Boolean = extensions.remove(extension)

    fun removeExtensionAt(index: Int): ACExtension = extensions.removeAt(index)

    /**
     * Returns the first extension of type T, or null when none matches.
     */
    inline fun <reified T> findExtension(): T? = extensions.firstOrNull { it is T } as T?

    val textureInputExtension: CTextureInputExtension?
        get() = findExtension<CTextureInputExtension>()

    //------------------------------------------------------------
    // instance, handler, undo
    //------------------------------------------------------------

    /** [model] 用の実行時インスタンスを作る */
    abstract fun createInstance(model: CModel): ACParameterControllable

    /** 形の構成が変わった後に [instance] を作り直す */
    open fun reinitInstance(instance: ACParameterControllable) {
        // By default the instance is only rebound to the source's current keyform grid.
        instance.reinitForms()
    }

    abstract val handler: ACParameterControllableHandler

    /**
     * Read from the handler every time.
     */
    val selection: ACParameterControllableSelection
        get() = handler.selection

    /** The selection of this object ([selection]). */
    val paramSelection: ACParameterControllableSelection
        get() = selection

    /**
     * 基本設定（名前・ID・表示・ロック・ラベル色・ターゲットのデフォーマ）の Undo。変更の前に作る。
     */
    fun createUndoable_forBasicSettings(name: String): ACUndoable = SimpleUndo(name, BasicSettings(this, null))

    /** 基本設定を [from] から [to] へ写す（サブクラスは自分の設定を足す） */
    protected open fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        // Guid and parent are left untouched, so an undo restores settings without changing
        // identity; labelColor is deep-copied so the two objects never share one colour object.
        to.localName = from.localName
        to.assignId(from.id)
        to.isVisible = from.isVisible
        to.isLocked = from.isLocked
        to.targetDeformerGuid = from.targetDeformerGuid
        to.labelColor = from.labelColor.deepCopy(CopyParam.backupParam)
    }

    /** Undo のために取り分けた、あるソースの基本設定 */
    private class BasicSettings(val target: ACParameterControllableSource, val values: ACParameterControllableSource?) : ICopyable {
        /**
         * The snapshot is a blank object of the target's class that holds only the basic settings.
         */
        override fun deepCopy(param: CopyParam): ICopyable {
            val snapshot = target.newBlank()
            target.copyBasicSettings(target, snapshot)
            return BasicSettings(target, snapshot)
        }

        override fun reinit(source: ICopyable, param: CopyParam) {
            val s = source as BasicSettings
            // Writes back the snapshot, or the other record's live target when that record holds
            // no snapshot.
            target.copyBasicSettings(s.values ?: s.target, target)
        }
    }

    /** このクラスの空のインスタンス（複製用） */
    protected fun newBlank(): ACParameterControllableSource =
        javaClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()

    //------------------------------------------------------------
    // copy
    //------------------------------------------------------------

    /** この種類の新しい GUID */
    protected abstract fun newGuid(): CParameterControllableGuid

    /** GUID を置き換える（複製・読み込み用） */
    protected abstract fun assignGuid(guid: CParameterControllableGuid)

    /** ID を置き換える */
    abstract fun assignId(id: CParameterControllableId)

    override fun deepCopy(param: CopyParam): ACParameterControllableSource {
        // newBlank needs a no-argument constructor in the concrete class; a private one also works
        // because it is made accessible, and reflection throws when there is none.
        val ret = newBlank()
        ret.reinit(this, param)
        return ret
    }

    /**
     * すべてを写す。複製（duplicate）は新しい GUID を持ち、キーフォームも新しい GUID になり、
     * グリッドはそれに従う。バックアップは GUID を保つ。
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        // Any source of another type is rejected with an exception instead of being cast.
        val src = source as? ACParameterControllableSource ?: throw IllegalStateException("reinit type mismatch : $source")
        // The root part keeps its guid, as the extensions keep the reserved guids.
        assignGuid(if (param.isDuplicate() && src.guid != CPartGuid.reservedGuid) newGuid() else src.guid)
        // Runs after the guid has been assigned: a duplicate gets a fresh guid unless it is the
        // reserved root part guid, and any other copy keeps the original's guid.
        copyBasicSettings(src, this)
        parentGuid = src.parentGuid
        // Uses the copy of the model source when copiedValues holds one, and otherwise keeps the
        // original's model source.
        _modelSource = src._modelSource?.let { param.copiedValues?.get(it) as? CModelSource } ?: src._modelSource

        // Keyforms are deep-copied, and the abstract list is cleared and refilled in place because
        // keyforms cannot be reassigned.
        val forms = src.keyforms.map { it.deepCopy(param) }
        @Suppress("UNCHECKED_CAST")
        (keyforms as MutableList<ACForm>).apply {
            clear()
            addAll(forms)
        }
        _keyformGridSource = src._keyformGridSource.deepCopy(param)
        if (param.isDuplicate()) {
            // This relies on forms having the same order as src.keyforms. With originals [k1, k2]
            // copied as [n1, n2], a grid point keyed k2 is rekeyed to n2.
            src.keyforms.forEachIndexed { i, old ->
                _keyformGridSource.keyformsOnGrid.filter { it.keyformKey == old.guid }.forEach { it.keyformKey = forms[i].guid }
            }
        }
        // Morph targets are copied next and their keyform references are rekeyed in the same way.
        keyformMorphTargetSet = src.keyformMorphTargetSet.deepCopy(param)
        if (param.isDuplicate()) {
            // Old keyform guids are paired with new ones by index; a guid that is not in the map
            // stays as it is.
            val newGuids = src.keyforms.map { it.guid }.zip(forms.map { it.guid }).toMap()
            keyformMorphTargetSet.morphTargets.forEach { t ->
                t.keyformGuid = t.keyformGuid?.let { newGuids[it] ?: it }
                t.baseKeyformGuid = t.baseKeyformGuid?.let { newGuids[it] ?: it }
            }
        }
        // Each copied extension is set up against this object as soon as it is created.
        extensions = CArrayList(src.extensions.map { (it.deepCopy(param) as ACExtension).also { e -> e.setup(this) } })
        // The copied grid, the morph targets and the new keyforms are pointed at this object, as
        // setup would do.
        _keyformGridSource.setup(this)
        keyformMorphTargetSet.setup(this)
        forms.forEach { it._source = this }
        // The map records the old guid and the old object against their copies; later objects in
        // the same duplicate use it.
        if (param.isDuplicate()) param.copiedValues?.let { map ->
            map[src.guid] = guid
            map[src] = this
            // References to objects copied in the same copy are turned to their copies once all are copied.
            param.addPostProcess { remapGuids(map) }
        }
    }

    /** 複製の後処理: 参照している GUID のうち複製されたもの（[map] にあるもの）を複製先の GUID にする */
    protected open fun remapGuids(map: Map<Any, Any>) {
        // References to the parent, deformer and parameters are swapped only when their target was
        // copied in the same duplicate. For example, duplicating an object together with its
        // parent part makes the copy's parentGuid name the copied part.
        parentGuid = parentGuid?.let { map[it] as? CPartGuid ?: it }
        targetDeformerGuid = map[targetDeformerGuid] as? CDeformerGuid ?: targetDeformerGuid
        // The parameter bindings of the keyform grid are remapped too, so the copy follows copied
        // parameters.
        _keyformGridSource.keyformBindings.forEach { it.parameterGuid = map[it.parameterGuid] as? CParameterGuid ?: it.parameterGuid }
        keyformMorphTargetSet.morphTargets.forEach { t -> t.parameterGuid = t.parameterGuid?.let { map[it] as? CParameterGuid ?: it } }
        // Both parameter guids of each blend-weight constraint are remapped with the same rule.
        keyformMorphTargetSet.blendWeightConstraintSet.constraints.forEach { c ->
            c.morphTargetParameterGuid = c.morphTargetParameterGuid?.let { map[it] as? CParameterGuid ?: it }
            c.constraintParameterGuid = c.constraintParameterGuid?.let { map[it] as? CParameterGuid ?: it }
        }
    }

    /**
     * Shows the class name together with the name, or the id when the name is empty.
     */
    override fun toString(): String = "${javaClass.simpleName}($nameOrIdString)"

    companion object {
        /**
         * Compares version numbers, so a version equal to the required one counts as supported.
         */
        internal fun isAtLeast(version: CETargetVersion.Version, required: CETargetVersion.Version): Boolean =
            version.getVersionNo() >= required.getVersionNo()

        /**
         * Morph targets need version CUBISM_5_0 or later.
         */
        fun isMorphTargetSupported(version: CETargetVersion.Version): Boolean =
            isAtLeast(version, CETargetVersion.Version.CUBISM_5_0)

        /**
         * The morph target enhancements need version CUBISM_5_3 or later.
         */
        fun isMorphTargetEnhancementSupported(version: CETargetVersion.Version): Boolean =
            isAtLeast(version, CETargetVersion.Version.CUBISM_5_3)

        /**
         * Multiply colour needs version CUBISM_4_2 or later.
         */
        fun isMultiplyColorSupported(version: CETargetVersion.Version): Boolean =
            isAtLeast(version, CETargetVersion.Version.CUBISM_4_2)

        /**
         * Screen colour shares the CUBISM_4_2 threshold with multiply colour.
         */
        fun isScreenColorSupported(version: CETargetVersion.Version): Boolean =
            isAtLeast(version, CETargetVersion.Version.CUBISM_4_2)

        /** モーフターゲットを [version] で編集できるとき true */
        fun checkTargetVersion(version: CETargetVersion.Version): Boolean = isMorphTargetSupported(version)
    }

    /** 32x32 のアイコン（絵を持つもの、アートメッシュだけが持つ。ほかは null） */
    open val icon32: CIcon?
        get() = null
}
