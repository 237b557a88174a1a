// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the value at one
// location of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(
    val ref: DatabaseReference,
    private val node: Any?,
    private val orderBy: String? = null
) {
    val key: String?
        get() = ref.key

    /** The raw value: Map, String, Long, Double or Boolean; null when nothing is here. */
    val value: Any?
        get() = copyOf(node)

    /** In key order, or by the ordering child's value (ties by key) when it came from orderByChild. */
    val children: Iterable<DataSnapshot>
        get() {
            val map = node as? Map<*, *> ?: return emptyList()
            var keys = map.keys.map { it as String }.sortedWith(keyOrder)
            if (orderBy != null) {
                val by = splitPath(orderBy)
                keys = keys.sortedWith { a, b -> compareValuesForOrder(nodeAt(map[a], by), nodeAt(map[b], by)) }
            }
            return keys.map { DataSnapshot(ref.child(it), map[it]) }
        }

    fun exists(): Boolean = node != null

    fun child(path: String): DataSnapshot = DataSnapshot(ref.child(path), nodeAt(node, splitPath(path)))

    /** The value read as [valueType] (String, Long, Int, Double, Boolean, Map or a model class); null when nothing is here. */
    fun <T> getValue(valueType: Class<T>): T? {
        val current = node ?: return null
        val value = fromTree(current, valueType)
            ?: throw IllegalArgumentException("Can't convert the value at /${ref.path.joinToString("/")} to ${valueType.name}")
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
