package com.zalrezo

/**
 * The online store the game talks to (documents, queries, one server function and the
 * account), behind [Cloud.backend]. Paths are "collection/id[/collection/id]".
 */
interface CloudBackend {
    val uid: String?
    /** The linked Google account, or null. */
    val google: String?
    /** Stands for the server's clock in a written field. */
    val serverTime: Any
    /** A time to compare a stored timestamp with in a query. */
    fun time(ms: Long): Any
    /** Signs in and reports the account id, or null. */
    fun start(onAccount: (String?) -> Unit)
    /** Reads a document: ok is false when the read failed, doc null when there is none. */
    fun fetch(path: String, onDone: (Boolean, Map<String, Any?>?) -> Unit)
    fun get(path: String, onDone: (Map<String, Any?>?) -> Unit)
    fun put(path: String, data: Map<String, Any?>, merge: Boolean = true, onDone: ((Boolean) -> Unit)? = null)
    fun batch(writes: List<Write>, onDone: ((Boolean) -> Unit)? = null)
    fun delete(path: String)
    /** Rows of a collection as (document id, data); filters are (field, op, value) with op
     *  one of "==", ">=", "<", "in". */
    fun query(collection: String, filters: List<Triple<String, String, Any>>, orderBy: String?,
              descending: Boolean, limit: Int, onRows: (List<Pair<String, Map<String, Any?>>>) -> Unit)
    fun call(name: String, args: Map<String, Any?>, onDone: (Map<String, Any?>?) -> Unit)
    /** "ok", "offline" or another failure. */
    fun deleteAccount(onDone: (String) -> Unit)
    /** "linked", "existing:<uid>", "cancelled" or "error:<why>". */
    fun linkGoogle(onDone: (String) -> Unit)
}
