/*
 * Builds read-only maps from pairs or from other maps, choosing emptyMap for no entries,
 * toSingletonMap or mapOf for one, and an insertion-ordered LinkedHashMap otherwise. Collections
 * with a known size get a presized map through mapCapacity, while other iterables are filled first
 * and then passed to optimizeReadOnlyMap.
 */
package util.maps

/**
 * Returns an empty read-only map.
 */
@Suppress("UNCHECKED_CAST")
public fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

// Replaces empty and single-entry maps with their compact read-only forms
internal fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> =
    when (size) {
        0 -> emptyMap()
        1 -> toSingletonMap()
        else -> this
    }

/**
 * A later pair with an existing key overwrites that key's value, keeping its original position in
 * a LinkedHashMap.
 */
internal fun <K, V> MutableMap<in K, in V>.putAll(pairs: Iterable<Pair<K, V>>) {
    for ((k, v) in pairs) {
        put(k, v)
    }
}

public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    if (this is Collection<*>) {
        return when (size) {
            0 -> emptyMap()
            // A List is indexed directly instead of creating an iterator.
            1 -> if (this is List<Pair<K, V>>) mapOf(this[0])
            else mapOf(this.iterator().next())
            else -> this.putPairsInto(LinkedHashMap<K, V>(mapCapacity(size)))
        }
    }
    // The size is unknown until iteration ends, so the map is filled before choosing its final
    // form.
    return this.putPairsInto(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
}

internal fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.putPairsInto(destination: M): M {
    destination.putAll(this)
    return destination
}

public fun <K, V> Map<out K, V>.toMap(): Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> toSingletonMap()
        else -> copyToMap()
    }
}

public fun <K, V> Map<out K, V>.copyToMap(): MutableMap<K, V> {
    // The copy keeps the source's iteration order and is independent of later changes to the
    // source.
    return LinkedHashMap(this)
}
