/*
 * Plain data for one chapter, where only decor is optional and defaults to null.
 */
package com.zalrezo

class Chapter(
    val who: String,
    val kind: String,
    val target: String,
    val need: Int,
    val coins: Int,
    val cash: Int,
    val decor: String? = null)
