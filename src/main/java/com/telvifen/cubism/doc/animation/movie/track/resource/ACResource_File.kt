package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.cubism.doc.animation.movie.track.resource.event.CResourceEvent
import com.telvifen.cubism.doc.animation.movie.track.resource.event.ICResourceUser
import com.telvifen.cubism.doc.model.id.CResourceOptionId
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CIcon
import com.telvifen.type.CResourceGuid
import java.io.File

/**
 * A resource read from a file the animation links to (a model, an image, a sound ...). The path
 * is stored as text; [srcFile] is the file itself. The data is read lazily by [init] and kept
 * until [dispose]; the tracks that use it register as users and are told when it is reloaded.
 */
@SerializableClass
abstract class ACResource_File<T> : ICResourceRef<T> {

    override var guid: CResourceGuid = CResourceGuid()
        protected set

    /** Absolute path of the linked file, as saved in the animation. */
    private var srcPath: String? = null

    private var resourceName: String? = null

    private val optionData: HashMap<CResourceOptionId, Any> = HashMap()

    @DontSerialize
    @Transient
    override var isRecoverSkipped: Boolean = false

    @DontSerialize
    @Transient
    override var preReplaceSrcFile: File? = null

    @DontSerialize
    @Transient
    private var users: ArrayList<ICResourceUser>? = null

    /** Cache state of the data; bumped each time the data is read again. */
    @DontSerialize
    @Transient
    internal val _cacheInfo: ResourceCacheInfo = ResourceCacheInfo(this)

    constructor()

    constructor(srcFile: File) {
        this.srcFile = srcFile
    }

    override var srcFile: File?
        get() = srcPath?.let { File(it) }
        set(value) {
            // Only a real change records the previous file; setting the same file keeps the
            // earlier record.
            if (srcFile != value) preReplaceSrcFile = srcFile
            srcPath = value?.path
        }

    /** The resource name shown to the user; the file name until it is renamed. */
    override var name: String
        get() = resourceName ?: srcFile?.name ?: ""
        set(value) {
            validateName(value)
            resourceName = value
        }

    /** Title of the dialog that picks the file again. */
    val dialogTitle: String
        get() = "$typeName : $name"

    override val isAvailable: Boolean
        get() = srcFile?.exists() == true

    override val currentCacheInfo: ResourceCacheInfo
        get() = _cacheInfo

    override val icon: CIcon
        get() = srcFile?.takeIf { it.exists() }?.let { CIcon.fromFile(it) } ?: CIcon.defaultIcon()

    /**
     * A canonical file, so two paths to the same file match. Without a file, the guid is used.
     */
    override val identifier: Any
        get() = srcFile?.let { canonical(it) } ?: guid

    override val resourceUserList: List<ICResourceUser>
        get() = users ?: emptyList()

    override val treeAccess: TreeAccess
        get() = object : TreeAccess(this@ACResource_File, name) {
            override fun getText(selector: TreeSelector): String = "$name < $typeName >"
        }

    /** Reads the data; [init] calls it once, [reload] again. */
    protected abstract fun init_exe(context: TrackResourceContext)

    override fun init(context: TrackResourceContext) {
        // Reads only once. reload reads again whatever the state and then tells the users.
        if (!isInitialized) init_exe(context)
    }

    override fun reload(context: TrackResourceContext) {
        init_exe(context)
        fireReloadEvent()
    }

    /** Marks the cached data as newly read, so users comparing cache infos see the change. */
    protected fun setCacheReloaded() {
        _cacheInfo.incrementDataLoadNo()
    }

    /** False when [disposeOnlyIfNotUsing] is set and a track still uses the resource. */
    protected fun canDispose(disposeOnlyIfNotUsing: Boolean): Boolean =
        !disposeOnlyIfNotUsing || resourceUserList.isEmpty()

    /**
     * Files compare by canonical path. References match when identical or when their identifiers
     * match.
     */
    override fun isSameResource(target: Any): Boolean = when (target) {
        is File -> srcFile?.let { canonical(it) == canonical(target) } ?: false
        is ICResourceRef<*> -> target === this || identifier == target.identifier
        else -> false
    }

    override fun isCacheUpdated(compareTarget: ResourceCacheInfo?): Boolean =
        currentCacheInfo.isChangedFrom(compareTarget)

    override fun putOptionData(key: CResourceOptionId, data: Any) {
        optionData[key] = data
    }

    /**
     * A missing key throws instead of returning null.
     */
    override fun getOptionData(key: CResourceOptionId): Any =
        optionData[key] ?: throw NoSuchElementException("no option data : $key")

    override fun dump(title: String) {
        println("$title : $typeName $guid ${srcFile?.path} initialized=$isInitialized users=${resourceUserList.size}")
    }

    override fun addResourceUser(lis: ICResourceUser) {
        // The list is made on first use; a user added twice is kept once.
        val list = users ?: ArrayList<ICResourceUser>().also { users = it }
        if (!list.contains(lis)) list.add(lis)
    }

    override fun removeResourceUser(lis: ICResourceUser) {
        users?.remove(lis)
    }

    override fun fireReloadEvent() {
        val event = CResourceEvent(this)
        // Iterates over a copy so users may add or remove themselves while being told.
        for (user in resourceUserList.toList()) {
            user.reloadPerformed(event)
        }
    }

    override fun toString(): String = "${javaClass.simpleName}(${srcFile?.name})"

    /**
     * canonicalFile can throw for a path it cannot resolve; the absolute file is the fallback.
     */
    private fun canonical(file: File): File = try {
        file.canonicalFile
    } catch (e: Exception) {
        file.absoluteFile
    }
}
