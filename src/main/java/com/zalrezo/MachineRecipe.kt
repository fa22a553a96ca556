package com.zalrezo

// a machine recipe: input items and counts, tokens made and minutes taken.
class MachineRecipe(val inputs: Map<String, Int>, val tokens: Int, val minutes: Int) {
    /**
     * maxOf throws when a recipe has no inputs.
     */
    val level get() = inputs.keys.maxOf { Content.item(it).level }   // highest level among the inputs
}
