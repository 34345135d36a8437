package jp.lanlanex.framework

import com.telvifen.serialize.SerializableClass
import java.io.Serializable

/**
 * The identifier of a model element: a name such as "PARAM_ANGLE_X". Each kind of element has
 * its own subclass ([Param] for parameters); ids are equal when they are of the same class and
 * have the same name. Ids are archived with the objects that hold them.
 */
@SerializableClass
open class ID(val id: String) : Serializable {
    /** For the serializers, which fill the name in afterwards. */
    constructor() : this("")

    /**
     * Just the name, so an ID and a Param of the same name print alike though they are not equal.
     */
    override fun toString(): String = id

    /**
     * The classes must match exactly, so a Param never equals a plain ID or another subclass of
     * the same name.
     */
    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass && (other as ID).id == id

    /**
     * Hashes only the name; this agrees with equals, which also requires equal names.
     */
    override fun hashCode(): Int = id.hashCode()

    /** The id of a parameter. */
    class Param : ID {
        // The no-argument form mirrors ID's constructor for the serializers.
        constructor() : super()
        constructor(id: String) : super(id)
    }

    companion object {
        /**
         * Parameter ids of the old format whose values use the old angle scale, each mapped to
         * the id that replaced it. Data read with one of them is converted (see Range.read).
         */
        private val pmap = HashMap<String, String>()

        /** True for an old-format angle parameter id, whose values must be converted. */
        @JvmStatic
        fun isOldType_tmpMethod(id: Param?): Boolean = id != null && pmap.containsKey(id.id)

        /** The id that replaced an old-format id; any other id is returned as it is. */
        @JvmStatic
        fun getNewTypeID_tmpMethod(id: Param): Param = pmap[id.id]?.let { Param(it) } ?: id
    }
}
