package com.zalrezo

// маршруты вида: полоса lane и ходы moves по ключу
class KindPaths(val lane: Float, val moves: Map<String, Move>)
