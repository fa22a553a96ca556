package com.zalrezo

// падение фишки piece из (fromX, fromY) в клетку to
class M3Fall(val piece: M3Piece, val fromX: Int, val fromY: Int, val to: Int)
