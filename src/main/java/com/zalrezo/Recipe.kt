package com.zalrezo

/** 配方。[inputs]=原料，[out]=产量。 */
class Recipe(val product: String, val level: Int, val minutes: Float, val inputs: Map<String, Int>,
             val out: Int = 1)
