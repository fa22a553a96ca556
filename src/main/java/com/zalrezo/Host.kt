package com.zalrezo

import java.util.ArrayList

/**
 * Link between the game and the platform layer. Until [platform] is set, the
 * [Platform] interface's defaults are used.
 */

object Host {
     /**
      * This anonymous object relies only on the default methods of Platform.
      */
     var platform: Platform =  object : Platform
    {
    }
    // Purchases delivered before [onDeliver] is set are held here until [flush].
    private val waiting = ArrayList<Pair<String, String?>>()
    var  onDeliver: ((String, String?) -> Unit)? = null
    var onSubs: ((Set<String>) -> Unit)? = null
    // Subscriptions reported before [onSubs] is set; guarded by [waiting].
    private var subsWaiting: Set<String>? = null

    fun deliver(productId: String, s: String? = null) {
        val d = onDeliver
        // Purchases are queued under the lock and wait there until flush runs.
        if (d == null) synchronized(waiting) { waiting.add(Pair(productId,s)) } else d(productId,s)
    }

    /** Hands everything held back to [onDeliver], then to [onSubs] if it is set. */
    fun flush() {
        // Does nothing until onDeliver is set, so held purchases stay queued.
        val d = onDeliver ?: return
        // The queue is copied and cleared under the lock, and the callbacks run outside it.
        val drained = synchronized(waiting) { val w = waiting.toList(); waiting.clear(); w }
        drained.forEach { d(it.first,it.second) }
        val s = onSubs; if (s != null) {
        // Held subscriptions are taken once and cleared, so onSubs never receives them twice.
        val late = synchronized(waiting) { subsWaiting.also { subsWaiting = null } }
        late?.let { s(it) }
    }
}

    /** Passes the active subscriptions to [onSubs], or keeps them for [flush]
     *  while nobody listens. */
    fun subscriptions(active: Set<String>) =
        onSubs?.invoke(active) ?:synchronized(waiting) { subsWaiting=active }

}
