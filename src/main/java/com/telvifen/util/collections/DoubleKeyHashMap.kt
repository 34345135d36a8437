/*
 * Stores values under a pair of keys by wrapping both in a PairKey, which serves as the key of one
 * HashMap. Each call builds a fresh PairKey carrying checkReferenceEquality, and that key's equals
 * and hashCode decide which entries match.
 */
package com.telvifen.util.collections

class DoubleKeyHashMap<Key1, Key2, Value>(
    val checkReferenceEquality: Boolean = false
)
{

    val map : HashMap<PairKey<Key1, Key2>, Value> = HashMap()

    val size get() = map.size
    val values get() = map.values
    val keys get() = map.keys

    fun put(key1: Key1, key2: Key2, value: Value)
    {
        map[PairKey(key1, key2, checkReferenceEquality)] = value
    }

    fun remove(key1: Key1, key2: Key2)
    {
        map.remove(PairKey(key1, key2, checkReferenceEquality))
    }

    fun contains(key1: Key1, key2: Key2): Boolean
    {
        return map.containsKey(PairKey(key1, key2, checkReferenceEquality))
    }


    operator fun get(key1: Key1, key2: Key2): Value?
    {
        return map[PairKey(key1, key2, checkReferenceEquality)]
    }

    fun getOrPut(key1: Key1, key2: Key2, initializerIfNotExists: () -> Value): Value?
    {
        val key = PairKey(key1, key2, checkReferenceEquality)
        // A key mapped to null counts as absent here, so the initializer runs and its result
        // replaces the null.
        return map[key] ?: kotlin.run {
            val value = initializerIfNotExists()
            map[key] = value
            return@run value
        }
    }

    fun putIfNull(key1: Key1, key2: Key2, initializer: () -> Value)
    {
        val key = PairKey(key1, key2, checkReferenceEquality)
        // Unlike getOrPut, a key already mapped to null is kept, and the initializer is not
        // called.
        if (!map.containsKey(key)) {
            val value = initializer()
            map[key] = value
        }
    }

    fun clear() {
        map.clear()
    }

    class PairKey<Key1, Key2>(
        private val firstKey: Key1,
        private val secondKey: Key2,
        private val referenceEquality: Boolean
    )
    {
        override fun equals(that: Any?): Boolean
        {
            if (that !is PairKey<*, *>) {
                return false
            }
            // Only the receiver's flag is read; with it set, equal but distinct key objects do not
            // match.
            return if (referenceEquality) {
                (this.firstKey === that.firstKey) && (this.secondKey === that.secondKey)
            } else {
                (this.firstKey == that.firstKey) && (this.secondKey == that.secondKey)
            }
        }

        override fun hashCode(): Int
        {
            // Null keys hash as 0. Value-based hashes also work in reference mode, since the same
            // object always yields the same hash.
            return (firstKey?.hashCode() ?: 0) * 231984361 + (secondKey?.hashCode() ?: 0)
        }
    }

}
