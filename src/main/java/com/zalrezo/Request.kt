/*
 * Holds one requested item, its quantity and its ready time.
 */
package com.zalrezo

class Request(val item: String, val qty: Int, val readyAt: Long)
