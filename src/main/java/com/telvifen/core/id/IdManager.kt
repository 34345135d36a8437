/*
 * Abstract registry that turns a requested id into a free one and registers it. createFreeId keeps
 * the request when it is neither contained nor malformed. Otherwise it numbers a fresh instance of
 * the same class, and if that string still fails validation it falls back to generic names.
 * createId and getOrAddId make the same call, and registerId forwards to addExistingId.
 */
package com.telvifen.core.id

import com.telvifen.util.text.IdIncrementer
import com.telvifen.util.text.IdSuffixParser
import java.util.LinkedHashSet

abstract class IdManager {
    protected val ids: LinkedHashSet<Id> = LinkedHashSet()

    protected val idStrings: LinkedHashSet<String> = LinkedHashSet()
    protected val otherIds: LinkedHashSet<Id> = LinkedHashSet()
    protected val otherIdStrings: LinkedHashSet<String> = LinkedHashSet()

    /** Registers [id] and returns it. */
    abstract fun addId(id: Id): Id

    abstract fun containsId(id: Id): Boolean
    abstract fun containsIdString(s: String): Boolean
    abstract fun addExistingId(id: Id, useIncrement: Boolean = false)


    /**
     * 利用可能なIDを生成する
     * [id]をもとに利用可能なIDを生成する
     * @param id 生成に使用されるId
     * @return 利用可能なId
     */
    fun <IdType : Id> createFreeId(id: IdType, allowAt: Boolean = true, prefix : String?=null): IdType {
        var id = id

        @Suppress("UNCHECKED_CAST")
        var originClass = id.javaClass as Class<IdType>
        val originStr = id.idString
        if (containsId(id) || IdValidator.isUnavailable(id.toString(), allowAt)) {
            // Needs an accessible no-argument constructor on the concrete class; the caller's
            // object is left as it was.
            id = originClass.newInstance()
            val idStr: String
            val idNum: String
            with(IdSuffixParser.splitNumberSuffix( originStr)) {
                idStr = this.first
                idNum = this.second
            }

            // With no numeric suffix, counting starts at 2, so the first candidate is the stem
            // plus 2; an existing suffix is itself the first candidate.
            val newIdNum = if(idNum == "") "2" else idNum as String // 番号がないときは2から採番する
            var newIdNumCounter = newIdNum

            while (containsIdString(idStr + newIdNumCounter)) {
                id.internal_setIdString(idStr + newIdNumCounter)
                newIdNumCounter = IdIncrementer.increment(newIdNumCounter)
            }
            val newIdStr = idStr + newIdNumCounter
            id.internal_setIdString(newIdStr)

            // Numbering cannot repair a stem that begins with a digit or holds invalid characters,
            // so unrelated names are tried instead.
            if (IdValidator.isUnavailable(newIdStr, allowAt)) {
                val maxTryNum = 10000000
                // Tries id (or the bare prefix) first, then id0, id1 and so on; it throws once the
                // try at 10000000 also fails.
                for (i in -1..maxTryNum) {
                    // 最初はid,あとはid0,id1のようにIDを生成していく（prefix指定時はprefixを使う）
                    var tryIdStr: String?
                    if(prefix == null) {
                        tryIdStr = if (i == -1) "id" else "id" + i
                    } else {
                        tryIdStr = if (i == -1) prefix.toString() else prefix.toString() + i
                    }
                    id.internal_setIdString(tryIdStr)
                    if (!containsId(id) && IdValidator.isAvailable(tryIdStr, allowAt)) {
                        break
                    }
                    if (i == maxTryNum) {
                        throw UnsupportedOperationException("failed to create new Id")
                    }
                }

            }

        }

        // ここに到達するときは空きが存在した場合
        addId(id)
        // This may be a new instance rather than the argument.
        return id
    }

    /** [id] をもとに空いている ID を作って登録する（[createFreeId] と同じ） */
    fun <IdType : Id> createId(id: IdType): IdType = createFreeId(id)

    /** 使用中の ID として [id] を登録する */
    fun registerId(id: Id) = addExistingId(id)
    /** [id] をもとに空いているIDを作って登録し、それを返す ([createFreeId]) */
    fun <IdType : Id> getOrAddId(id: IdType): IdType = createFreeId(id)
}
