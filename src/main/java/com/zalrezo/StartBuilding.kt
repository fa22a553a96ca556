/*
 * Immutable holder of a building type, integer x and y, and an optional crop name.
 */
package com.zalrezo

class StartBuilding(val type: String, val x: Int, val y: Int, val crop: String?)
