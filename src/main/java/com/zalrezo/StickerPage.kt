/*
 * Holds one sticker page: the level it opens at, its sticker ids, its rewards and an optional
 * decor.
 */
package com.zalrezo

class StickerPage(
    val id: String,
    val level: Int,
    val stickers: List<String>,
    val coins: Int,
    val cash: Int,
    val xp: Int,
    val decor: String? = null,
)
