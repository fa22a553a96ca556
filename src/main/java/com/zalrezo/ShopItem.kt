package com.zalrezo

// One shop entry: its kind, the item id, the price and how many it gives.
class ShopItem(val kind: String, val id: String, val price: Int, val qty: Int = 1)
