package com.zalrezo

import com.badlogic.gdx.utils.JsonValue

/** Null-safe walk over a JSON node's children. */
inline fun JsonValue.forEachChild(fn: (JsonValue) -> Unit) {
  // child is null on a leaf or empty node, so fn is never called.
  var v = child
  while (v != null) { fn(v); v = v.next }
}

/** Same walk as [forEachChild], collecting one mapped entry per child. */
inline fun <T> JsonValue.map(fn: (JsonValue) -> T): MutableList<T> {
  val out = ArrayList<T>()
  forEachChild { out.add(fn(it)) }
  return out
}

/** Non-null string read of the child [name]. */
fun JsonValue.str(name: String): String = getString(name)
