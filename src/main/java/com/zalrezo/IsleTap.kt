/*
 * A tap on an isle; kind is one of four constants, key defaults to -1.
 */
package com.zalrezo

class IsleTap(
    val isle: Isle,
    val kind: Int,
    val key: Int = -1,
) {
    companion object {
        const val CLOUD = 0
        const val MARK = 1
        const val CACHE = 2
        const val GIFT = 3
    }
}
