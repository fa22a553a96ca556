/*
 * One change at a path: Put data, with merge defaulting to true; Delete; or Increment field.
 */
package com.zalrezo

sealed class Write(val path: String) {
    class Put(path: String, val data: Map<String, Any>, val merge: Boolean = true) : Write(path)
    class Delete(path: String) : Write(path)
    class Increment(path: String, val field: String, val by: Long) : Write(path)
}
