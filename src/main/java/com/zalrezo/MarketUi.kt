package com.zalrezo

// UI state of the market drawer.
internal object MarketUi {
    var tab = "stall"
    var find: String? = null
    var findQty = 1
    var pick: String? = null
    var qty = 1
    var price = 1
    var ad = true
    /**
     * Starts at -1, which is outside any index; confirm starts the same way.
     */
    var edit = -1
    var reprice = false
    var confirm = -1
}
