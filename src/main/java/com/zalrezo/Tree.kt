/*
 * Holds a tree's index, integer x and y position, and kind string as immutable values.
 */
package com.zalrezo

class Tree(val index: Int, val x: Int, val y: Int, val kind: String)
