package util.maps

import java.io.Serializable
import java.util.Collections

/**
 * The one read-only empty map that emptyMap() hands out. It equals every empty map, and
 * deserialising it yields this same object.
 */
internal object EmptyMap : Map<Any?, Nothing>, Serializable {
    private const val serialVersionUID: Long = 1L

    override val size: Int get() = 0
    override val keys: Set<Any?> get() = emptySet()
    override val values: Collection<Nothing> get() = emptyList()
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = emptySet()

    override fun isEmpty(): Boolean = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null

    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

    private fun readResolve(): Any = EmptyMap
}

/**
 * Copies a map of exactly one entry into a read-only single-entry map. The caller checks the
 * size first.
 */
internal fun <K, V> Map<out K, V>.toSingletonMap(): Map<K, V> {
    val entry = entries.iterator().next()
    return Collections.singletonMap(entry.key, entry.value)
}

/**
 * The initial capacity that lets a HashMap or LinkedHashMap take expectedSize entries without
 * resizing at the default load factor of 0.75.
 */
internal fun mapCapacity(expectedSize: Int): Int {
    return if (expectedSize < MAX_POWER_OF_TWO) {
        (expectedSize / 0.75f + 1.0f).toInt()
    } else {
        // Beyond the largest table HashMap allocates; it caps the capacity itself.
        Int.MAX_VALUE
    }
}

private const val MAX_POWER_OF_TWO = 1 shl (Int.SIZE_BITS - 2)
