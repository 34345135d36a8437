/*
 * Pairs one grid point with the GUID of the form placed there. keyform, gridKey and gridKey() all
 * return the access key, and guid, formGuid() and keyformGuid() all return the form GUID.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CFormGuid

/**
 * グリッド上のキーフォーム: グリッドの一点（[gridKey]）と、そこに置かれたキーフォームの GUID。
 */
@SerializableClass
class KeyformOnGrid(accessKey: KeyformGridAccessKey = KeyformGridAccessKey(), keyformKey: CFormGuid = CFormGuid()) : ICopyable {

    @Serialize
    var accessKey: KeyformGridAccessKey = accessKey

    /** キーフォームの GUID */
    @Serialize
    var keyformKey: CFormGuid = keyformKey

    /** グリッド上の位置 */
    class GridAddress(val index: Int)

    /**
     * グリッド上の通し番号: 先頭のバインディングのキーがもっとも速く変わる順。
     */
    @DontSerialize
    val gridAddress: GridAddress
        get() {
            // Each key adds keyIndex times the product of the earlier keys' binding sizes, in
            // access-key order: with sizes 2 and 3, indices (1, 2) give 1 + 2·2 = 5.
            var index = 0
            var stride = 1
            for (key in accessKey.keys) {
                index += key.keyIndex * stride
                // A keyless binding counts as size 1, so the stride never drops to 0.
                stride *= maxOf(1, key.binding.keys.size)
            }
            return GridAddress(index)
        }

    @DontSerialize
    val keyform: KeyformGridAccessKey
        get() = accessKey

    @DontSerialize
    val guid: CFormGuid
        get() = keyformKey

    /** グリッドの上の位置（[accessKey]） */
    fun gridKey(): KeyformGridAccessKey = accessKey

    fun formGuid(): CFormGuid = keyformKey

    fun keyformGuid(): CFormGuid = keyformKey

    override fun deepCopy(param: CopyParam): KeyformOnGrid {
        val ret = KeyformOnGrid()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? KeyformOnGrid ?: throw IllegalStateException("reinit type mismatch : $source")
        // The access key is deep-copied; the form GUID is assigned from the source.
        accessKey = src.accessKey.deepCopy(param)
        keyformKey = src.keyformKey
    }

    override fun toString(): String = "$accessKey -> $keyformKey"

    /** グリッドの上の位置（[accessKey]） */
    @DontSerialize
    val gridKey: KeyformGridAccessKey
        get() = accessKey
}
