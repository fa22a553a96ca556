/*
 * Plain holder for one task's kind, target, needed count and token count.
 */
package com.zalrezo

class EventTask(val kind: String, val target: String, val need: Int, val tokens: Int)
