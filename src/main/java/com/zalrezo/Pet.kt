/*
 * A pet's kind, name and mutable position, animation and timing state, with no behaviour.
 */
package com.zalrezo

/** A wandering pet. */
class Pet(val kind: String, var name: String) {
    var x = 0f; var y = 0f; var tx = 0f; var ty = 0f
    var flip = false; var back = false; var joy = 0f; var wait = 0f
    var anim = 0f
    var giftAt = 0L
}
