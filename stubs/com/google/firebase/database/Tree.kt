// Stand-in for Firebase Realtime Database: helpers for the in-memory tree (paths, key order, and
// turning app values and model objects into tree nodes and back).
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.TreeMap
import kotlin.reflect.KClass

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

private val INDEX_KEY = Regex("-?(0|[1-9][0-9]*)")

private fun indexOf(key: String): Int? = if (INDEX_KEY.matches(key)) key.toIntOrNull() else null

/** Keys that are whole numbers come first in numeric order, then the others in string order. */
internal val keyOrder: Comparator<String> = Comparator { a, b ->
    val ia = indexOf(a)
    val ib = indexOf(b)
    when {
        ia != null && ib != null -> ia.compareTo(ib)
        ia != null -> -1
        ib != null -> 1
        else -> a.compareTo(b)
    }
}

/** Order of child values for orderByChild: missing, false, true, numbers, strings, maps. */
internal fun compareValuesForOrder(a: Any?, b: Any?): Int {
    val ra = rank(a)
    val rb = rank(b)
    if (ra != rb) return ra.compareTo(rb)
    return when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}

private fun rank(value: Any?): Int = when (value) {
    null -> 0
    false -> 1
    true -> 2
    is Number -> 3
    is String -> 4
    else -> 5
}

internal fun nodeAt(node: Any?, path: List<String>): Any? {
    var current = node
    for (key in path) current = (current as? Map<*, *>)?.get(key) ?: return null
    return current
}

/** A copy of [node] with [value] put at path[i..]; empty maps are pruned (null). */
internal fun replaceAt(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
    if (i == path.size) return value
    if (value == null && node !is Map<*, *>) return node
    val map = TreeMap<String, Any>(keyOrder)
    if (node is Map<*, *>) for ((k, v) in node) map[k as String] = v!!
    val child = replaceAt(map[path[i]], path, i + 1, value)
    if (child == null) map.remove(path[i]) else map[path[i]] = child
    return if (map.isEmpty()) null else map
}

/** Turns an app value into a node: leaves, sorted maps, or null when there is nothing to store. */
internal fun toTree(value: Any?): Any? = when (value) {
    null -> null
    is String, is Boolean -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float, is Double -> (value as Number).toDouble()
    is Number -> value.toDouble()
    is Map<*, *> -> treeOf(value.entries.map { (k, v) -> k.toString() to v })
    is List<*> -> treeOf(value.mapIndexed { i, v -> i.toString() to v })
    else -> treeOf(fieldsOf(value.javaClass).map { it.name to it.get(value) })
}

private fun treeOf(entries: List<Pair<String, Any?>>): Any? {
    val map = TreeMap<String, Any>(keyOrder)
    for ((key, value) in entries) {
        val node = toTree(value)
        if (node != null) map[key] = node
    }
    return if (map.isEmpty()) null else map
}

/** The declared non-static, non-transient fields of [cls] and its superclasses. */
private fun fieldsOf(cls: Class<*>): List<Field> {
    val fields = ArrayList<Field>()
    var c: Class<*>? = cls
    while (c != null && c != Any::class.java) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
            f.isAccessible = true
            fields.add(f)
        }
        c = c.superclass
    }
    return fields
}

/** A mutable deep copy of a node, maps in key order. */
internal fun copyOf(node: Any?): Any? {
    if (node !is Map<*, *>) return node
    val copy = LinkedHashMap<String, Any?>()
    for ((k, v) in node) copy[k as String] = copyOf(v)
    return copy
}

private fun Class<*>.isOf(type: KClass<*>): Boolean =
    this == type.javaObjectType || this == type.javaPrimitiveType

/** Reads a non-null node as [cls]; null when the node cannot be read as that type. */
internal fun fromTree(node: Any, cls: Class<*>): Any? = when {
    cls == Any::class.java -> copyOf(node)
    cls == String::class.java -> if (node is Map<*, *>) null else node.toString()
    cls.isOf(Long::class) -> (node as? Number)?.toLong()
    cls.isOf(Int::class) -> (node as? Number)?.toInt()
    cls.isOf(Double::class) -> (node as? Number)?.toDouble()
    cls.isOf(Float::class) -> (node as? Number)?.toFloat()
    cls.isOf(Boolean::class) -> node as? Boolean
    node !is Map<*, *> -> null
    cls.isAssignableFrom(LinkedHashMap::class.java) -> copyOf(node)
    cls.isInterface || cls.isArray || cls.isPrimitive || Modifier.isAbstract(cls.modifiers) -> null
    else -> toModel(node, cls)
}

/** Makes [cls] with its no-arg constructor and sets its fields from the map by name. */
private fun toModel(map: Map<*, *>, cls: Class<*>): Any {
    val constructor = cls.getDeclaredConstructor()
    constructor.isAccessible = true
    val model = constructor.newInstance()
    for (field in fieldsOf(cls)) {
        val node = map[field.name] ?: continue
        val value = fromTree(node, field.type) ?: continue
        field.set(model, value)
    }
    return model
}
