package com.zalrezo

/**
 * Only done and claimed are mutable, so those two are meant to change after creation.
 */
class OnlineHelp(
    val id: String,
    val owner: String,
    val name: String,
    val face: String,
    val item: String,
    val qty: Int,
    val coins: Int,
    val xp: Int,
    val crate: Int,
    val trip: Long,
    var done: Boolean,
    val helperName: String?,
    var claimed: Boolean,
    val helper: String? = null,
    val kind: String = "crate"
) {
    /**
     * kind defaults to "crate", so a help built without it counts as a crate help. For 15 coins
     * the helper then gets 15/2+5 = 12.
     */
    val crateHelp: Boolean get() = kind == "crate"
    /** Coins the helper earns; crate helps pay half the coins plus 5. */
    val helperCoins: Int get() = if (crateHelp) coins / 2 + 5 else coins
}
