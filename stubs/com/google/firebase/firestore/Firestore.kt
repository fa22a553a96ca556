/*
 * Documents are maps kept by full path in the local server's state; a write queues changes that
 * one LocalServer.write applies, and a query keeps the documents directly under its path, then
 * sorts and trims them in memory.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import localserver.LocalServer
import java.io.Serializable

/*
 * Stand-in for Cloud Firestore's Android client (com.google.firebase.firestore): documents, writes
 * (set, merge, delete, batches, server timestamps, increments) and queries (==, >=, <, in, order,
 * limit), kept on the local server (localserver.LocalServer). Every call completes at once.
 */

class FirebaseFirestore private constructor() {
    /** The emulator must run on this machine; the documents stay in the local server's file. */
    fun useEmulator(host: String, port: Int) = LocalServer.checkLocal(host)

    fun document(path: String) = DocumentReference(path)

    /**
     * The path's segment count is not checked here, unlike Firestore, which throws for a
     * collection path with an even count.
     */
    fun collection(path: String) = CollectionReference(path)

    fun batch() = WriteBatch()

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = done { LocalServer.read { DocumentSnapshot(id, it.docs[path]) } }

    fun set(data: Map<String, *>): Task<Void> = WriteBatch().set(this, data).commit()

    fun set(data: Map<String, *>, options: SetOptions): Task<Void> = WriteBatch().set(this, data, options).commit()

    fun delete(): Task<Void> = WriteBatch().delete(this).commit()
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

open class FieldValue private constructor() {
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        internal val SERVER_TIME = FieldValue()

        fun serverTimestamp(): FieldValue = SERVER_TIME

        fun increment(l: Long): FieldValue = Increment(l)
    }
}

class Blob private constructor(private val bytes: ByteArray) : Serializable {
    fun toBytes(): ByteArray = bytes.copyOf()

    companion object {
        fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf())
    }
}

class WriteBatch internal constructor() {
    private val ops = ArrayList<(LocalServer.State) -> Unit>()

    fun set(ref: DocumentReference, data: Map<String, *>): WriteBatch = apply {
        ops.add { it.docs[ref.path] = fields(null, data) }
    }

    fun set(ref: DocumentReference, data: Map<String, *>, options: SetOptions): WriteBatch = apply {
        ops.add { it.docs[ref.path] = fields(it.docs[ref.path], data) }
    }

    fun delete(ref: DocumentReference): WriteBatch = apply { ops.add { it.docs.remove(ref.path) } }

    /** All writes land together, or none does. */
    fun commit(): Task<Void> = try {
        LocalServer.write { state -> ops.forEach { it(state) } }
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The stored fields: [data] over [old] (a merge), with server values worked out. */
    private fun fields(old: Map<String, Any?>?, data: Map<String, *>): HashMap<String, Any?> {
        val out = HashMap(old ?: emptyMap())
        for ((k, v) in data) {
            out[k] = when {
                // An existing Double counts as 0 here, unlike Firestore, which adds to it: a field
                // holding 1.5, incremented by 2, becomes 2.
                v is FieldValue.Increment -> (out[k] as? Long ?: 0L) + v.by
                v is Map<*, *> && old != null -> fields(out[k] as? Map<String, Any?>, v as Map<String, *>)
                else -> value(v)
            }
        }
        return out
    }

    private fun value(v: Any?): Any? = when (v) {
        FieldValue.SERVER_TIME -> Timestamp.now()
        is Int -> v.toLong()
        is Float -> v.toDouble()
        is Map<*, *> -> HashMap(v.entries.associate { it.key as String to value(it.value) })
        is List<*> -> ArrayList(v.map(::value))
        null, is String, is Long, is Double, is Boolean, is Blob, is Timestamp -> v
        else -> throw IllegalArgumentException("Unsupported type: ${v.javaClass.name}")
    }
}

open class Query internal constructor(
    private val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>,
    private val order: Pair<String, Direction>?,
    private val max: Long,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(path, filters + test, order, max)

    /**
     * A null value never matches here, since compare gives null for it, unlike Firestore, which
     * matches fields that hold null.
     */
    fun whereEqualTo(field: String, value: Any?) = where { compare(it[field], value) == 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where { (compare(it[field], value) ?: -1) >= 0 }

    fun whereLessThan(field: String, value: Any) = where { (compare(it[field], value) ?: 1) < 0 }

    fun whereIn(field: String, values: List<Any?>) = where { d -> values.any { compare(d[field], it) == 0 } }

    fun orderBy(field: String, direction: Direction) = Query(path, filters, field to direction, max)

    fun limit(n: Long) = Query(path, filters, order, n)

    fun get(): Task<QuerySnapshot> = done {
        val found = LocalServer.read { state ->
            state.docs.filter { (p, d) -> p.substringBeforeLast('/') == path && filters.all { it(d) } }
        }
        // Without an order, documents come by id; an order leaves out documents without the field.
        var rows = found.entries.sortedBy { it.key }
        order?.let { (field, dir) ->
            rows = rows.filter { it.value[field] != null }
                .sortedWith { a, b -> compare(a.value[field], b.value[field]) ?: 0 }
            if (dir == Direction.DESCENDING) rows = rows.reversed()
        }
        QuerySnapshot(rows.take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(it.key.substringAfterLast('/'), it.value) })
    }

    /** Firestore's order within one type; null when the two can't be compared. */
    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number ->
            if (a is Long && b is Long || a is Int && b is Int) a.toLong().compareTo(b.toLong())
            else a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        else -> null
    }
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList(), null, Long.MAX_VALUE)

/** A task finished with the block's value, or with its failure. */
internal fun <T> done(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }
