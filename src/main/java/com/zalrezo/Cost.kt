/*
 * Immutable pair of a coin amount and string-keyed integer counts.
 */
package com.zalrezo

class Cost(val coins: Int, val bars: Map<String, Int>)
