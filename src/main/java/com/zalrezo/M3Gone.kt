package com.zalrezo

// исчезновение фишки piece из клетки cell; into — куда она уходит, -1 — никуда
class M3Gone(val piece: M3Piece, val cell: Int, val into: Int = -1, val saved: Boolean = false)
