/*
 * One daily task: kind, target, need, stat baseline, coins and claimed flag.
 */
package com.zalrezo

class PlanTask(val kind: String, val target: String, val need: Int, val base: Int, val coins: Int, var claimed: Boolean = false)
