/*
 * Runs one of several deferred social, world-tap or name-indexing steps behind HitAction, with two
 * untyped slots and an integer selector. Branches 0 to 6 cast the slots and forward them to their
 * targets. The else branch builds a map from names to element indices itself and throws on a
 * clash. Casts happen only inside invoke.
 */
package com.zalrezo

import callbacks.HitAction
import callbacks.IconResolver
import com.google.firebase.firestore.DocumentSnapshot

/** Deferred call with two captured arguments; [selector] picks the target. */
class SocialCallable(val selector: Int, val arg0: Any?, val arg1: Any?) : HitAction {
    override fun invoke(): Any? = when (selector) {
        0 -> Social.loadExplore2(raw = arg0 as List<DocumentSnapshot>, seen = arg1 as Set<String>)
        1 -> Social.readTown2(data = arg0 as IconResolver<Farm>?, onDone = arg1 as Farm)
        // The slots are swapped here: arg1 feeds id, and arg0, the list, feeds onError.
        2 -> Social.loadNotes2(id = arg1 as String, onError = arg0 as List<Map<String, Any>>)
        3 -> Social.readTownResult(hint = arg0 as ByteArray?, onError = arg1 as IconResolver<Farm>)
        4 -> Social.onFriendRowLoaded(out = arg0 as ArrayList<FriendRow>, data = arg1 as Map<String, Any>)
        5 -> WorldView.tapBubble(b = arg0 as WorldView, e = arg1 as Bubble)
        6 -> WorldView.tapPet(b = arg0 as WorldView, e = arg1 as Pet)
        // Maps every alternative element name to its index, rejecting names used twice.
        else -> linkedMapOf<String, Int>().also { result ->
            val context = arg1 as m5.b_2
            val descriptor = arg0 as j5.d_2
            n5.f.f(descriptor, context)

            // An index adds names only when the list from h holds exactly one m5.d_2. With zero or
            // several matches, that index is skipped.
            for (idx in 0 until descriptor.f()) {
                val ds = descriptor.h(idx)
                val found = ds.filterIsInstance<m5.d_2>()
                val sing = if (found.size == 1) found[0] else null
                if (sing != null) {
                    val names = sing.names

                    for (name in names) {
                        // Example: names a and b at index 0, then a again at index 2, throws on
                        // the second a and quotes elements 2 and 0.
                        val kind = if (descriptor.e() == j5.e_2.c) "enum value" else "property"
                        if (result.containsKey(name)) {
                            val old = result.getValue(name)
                            throw h5.d_2(
                                "The suggested name '${name}' for $kind ${descriptor.g(idx)} is already one of the names for $kind ${descriptor.g(old)} in $descriptor"
                            )
                        }

                        result[name] = idx
                    }
                }
            }
        }.ifEmpty { emptyMap<String, Int>() }
    }
}
