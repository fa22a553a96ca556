/*
 * Plain data holder: decor defaults to an empty list and tokens to zero.
 */
package com.zalrezo

class Bundle(
    val cash: Int,
    val coins: Int,
    val tools: Int,
    val decor: List<String> = emptyList(),
    val tokens: Int = 0)
