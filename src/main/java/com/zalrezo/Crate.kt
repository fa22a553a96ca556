/*
 * Crate of qty item paying coins and xp; only filled changes.
 */
package com.zalrezo

class Crate(val item: String, val qty: Int, val coins: Int, val xp: Int, var filled: Boolean = false)
