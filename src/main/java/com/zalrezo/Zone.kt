/*
 * Holds a zone's id, its level and the Cost tied to it.
 */
package com.zalrezo

class Zone(val id: String, val level: Int, val cost: Cost)
