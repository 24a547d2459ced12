package util.maps

import org.junit.Assert.*
import org.junit.Test
import util.maps.toMap

class MapUtilsTest {
    /** From a list, a bare iterable or a map: 0 entries give the shared empty map, 1 a singleton, more an ordered LinkedHashMap. */
    @Test fun compactForms() {
        val pairs = listOf("b" to 2, "a" to 1, "c" to 3)
        val makers = listOf<(List<Pair<String, Int>>) -> Map<String, Int>>(
            { it.toMap() }, { p -> Iterable { p.iterator() }.toMap() }, { mapOf(*it.toTypedArray()).toMap() })
        for (make in makers) {
            assertSame(emptyMap<String, Int>(), make(emptyList()))
            val one = make(pairs.take(1))
            assertEquals("java.util.Collections\$SingletonMap", one.javaClass.name); assertEquals(mapOf("b" to 2), one)
            val all = make(pairs)
            assertTrue(all is LinkedHashMap); assertEquals(listOf("b", "a", "c"), all.keys.toList())
        }
        assertEquals(emptyMap<String, Int>(), HashMap<String, Int>())
    }

    /** copyToMap gives a mutable copy that leaves its source alone. */
    @Test fun copyToMapIsMutableCopy() {
        val src = mapOf("a" to 1)
        val copy = src.copyToMap().apply { put("b", 2) }
        assertEquals(mapOf("a" to 1), src); assertEquals(mapOf("a" to 1, "b" to 2), copy)
    }
}
