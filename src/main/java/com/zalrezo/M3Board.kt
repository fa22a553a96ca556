package com.zalrezo

import kotlin.math.abs

/**
 * The board of one match-3 level and its rules. Cells are numbered row by row from the bottom
 * left (y grows upward, as M3View draws; pieces fall toward y 0). The level's grid lists its rows
 * from the top, one letter a cell: '-' or ' ' no cell, '.' a plain cell, 'h'/'H' hay of 1/2
 * layers, 'c'/'C'/'K' a crate of 1/2/3 layers, 'm' mud, 'f' a fenced piece, 'i'/'I' frost of 1/2
 * layers, 'g' grass. Every step returns the M3Phase list that M3View plays back. Refills come from
 * the seeded random, which write() keeps, so a restored board plays on the same.
 */
class M3Board(def: M3Level, seed: Long, private val help: Float = 0f, live: Boolean = true) {
    val level = def
    val w = def.w
    val h = def.h
    val size = w * h
    val active = BooleanArray(size)
    val piece = arrayOfNulls<M3Piece>(size)
    /** 0 none · 1 hay · 2 crate · 3 mud; a block holds no piece and stops falls. */
    val block = IntArray(size)
    val layers = IntArray(size)
    /** A fenced piece neither moves nor falls; a match or blast through it breaks the fence. */
    val fence = BooleanArray(size)
    /** Grass spreads to every cell of a match or blast that starts on grass. */
    val grass = BooleanArray(size)
    /** Frost layers on a cell; each clear of its piece melts one. */
    val frost = IntArray(size)
    val left = LinkedHashMap(def.goals)
    var moves = def.moves
    var movesMade = 0
    var won = false
        private set
    private var rng = seed
    private var nextId = 0
    private var mudHit = false

    /** A special going off: color is the sunflower's colour (-1 the commonest, ALL every piece). */
    private class Fire(val kind: M3Kind, val at: Int, val color: Int = -1, val combo: Boolean = false,
                       val to: Int = -1, val own: Boolean = true)

    /** A run of three or more (0 across, 1 up) or a 2×2 square (2). */
    private class Shape(val cells: List<Int>, val type: Int)

    init {
        for ((r, row) in def.grid.withIndex()) for ((x, ch) in row.withIndex()) {
            val i = at(x, h - 1 - r)
            if (ch == '-' || ch == ' ') continue
            active[i] = true
            when (ch) {
                'h', 'H' -> { block[i] = 1; layers[i] = if (ch == 'H') 2 else 1 }
                'c', 'C', 'K' -> { block[i] = 2; layers[i] = "cCK".indexOf(ch) + 1 }
                'm' -> { block[i] = 3; layers[i] = 1 }
                'f' -> fence[i] = true
                'i', 'I' -> frost[i] = if (ch == 'I') 2 else 1
                'g' -> grass[i] = true
            }
        }
        if (live) deal()
    }

    fun x(i: Int) = i % w
    fun y(i: Int) = i / w
    fun at(x: Int, y: Int) = if (x in 0 until w && y in 0 until h) y * w + x else -1
    fun adjacent(a: Int, b: Int) = abs(x(a) - x(b)) + abs(y(a) - y(b)) == 1

    private fun movable(i: Int) = i in 0 until size && piece[i] != null && !fence[i]
    private fun colorAt(i: Int) = if (i < 0) -1 else piece[i]?.takeIf { it.plain }?.color ?: -1
    private fun around(i: Int) = listOf(at(x(i) - 1, y(i)), at(x(i) + 1, y(i)), at(x(i), y(i) - 1), at(x(i), y(i) + 1))
        .filter { it >= 0 && active[it] }

    private fun rnd(n: Int): Int {
        rng = rng * 6364136223846793005L + 1442695040888963407L
        return ((rng ushr 33) % n).toInt()
    }

    private fun count(g: M3Goal) { left[g]?.let { left[g] = (it - 1).coerceAtLeast(0) } }
    private fun snapshot(ph: M3Phase) = ph.also { it.left = LinkedHashMap(left) }

    // --- dealing and refilling ------------------------------------------------

    /** Fills every open cell without a match and with a move, then sets the ducks on top. */
    private fun deal() {
        for (attempt in 0 until 100) {
            for (i in 0 until size) if (active[i] && block[i] == 0) piece[i] = M3Piece(M3Kind.PLAIN, calm(i), nextId++)
            val tops = (0 until w).mapNotNull { x ->
                (h - 1 downTo 0).map { at(x, it) }.firstOrNull { piece[it] != null }?.takeIf { !fence[it] }
            }.toMutableList()
            repeat(minOf(ducksWanted(), tops.size)) {
                val c = tops.removeAt(rnd(tops.size))
                piece[c] = M3Piece(M3Kind.DUCK, -1, nextId++)
            }
            if (allMoves().isNotEmpty()) return
        }
    }

    /** A colour that makes no match with the pieces left of and below cell i. */
    private fun calm(i: Int): Int {
        fun c(dx: Int, dy: Int) = colorAt(at(x(i) + dx, y(i) + dy))
        val bad = HashSet<Int>()
        if (c(-1, 0) == c(-2, 0)) bad += c(-1, 0)
        if (c(0, -1) == c(0, -2)) bad += c(0, -1)
        if (c(-1, 0) == c(0, -1) && c(-1, 0) == c(-1, -1)) bad += c(-1, 0)
        val ok = (0 until level.colors).filter { it !in bad }
        return ok[rnd(ok.size)]
    }

    private fun ducksWanted() =
        minOf(level.ducks, left[M3Goal.DUCK] ?: 0) - piece.count { it?.kind == M3Kind.DUCK }

    /** A new piece for cell i: a duck while the level wants more, else a colour (help leans to the one below). */
    private fun fresh(i: Int): M3Piece {
        if (ducksWanted() > 0) return M3Piece(M3Kind.DUCK, -1, nextId++)
        val below = colorAt(at(x(i), y(i) - 1))
        val c = if (below >= 0 && rnd(100) < help * 100) below else rnd(level.colors)
        return M3Piece(M3Kind.PLAIN, c, nextId++)
    }

    /** Pieces drop into empty cells (through holes, sliding past blocks), new ones come in from the top. */
    private fun fall(ph: M3Phase) {
        val from = LinkedHashMap<M3Piece, Pair<Int, Int>>()
        val spawned = IntArray(w)
        var moved = true
        while (moved) {
            moved = false
            for (i in 0 until size) {
                if (!active[i] || block[i] > 0 || piece[i] != null) continue
                val x = x(i)
                var src = -1
                var open = true
                for (yy in y(i) + 1 until h) {
                    val c = at(x, yy)
                    if (!active[c]) continue
                    if (block[c] > 0 || fence[c]) { open = false; break }
                    if (piece[c] != null) { src = c; break }
                }
                if (src < 0 && open) {
                    val p = fresh(i)
                    from[p] = x to h + spawned[x]++
                    piece[i] = p; moved = true
                    continue
                }
                if (src < 0) src = listOf(at(x - 1, y(i) + 1), at(x + 1, y(i) + 1)).firstOrNull { movable(it) } ?: continue
                val p = piece[src]!!
                from.getOrPut(p) { x(src) to y(src) }
                piece[i] = p; piece[src] = null; moved = true
            }
        }
        val cellOf = HashMap<M3Piece, Int>()
        for (i in 0 until size) piece[i]?.let { cellOf[it] = i }
        for ((p, f) in from) ph.falls += M3Fall(p, f.first, f.second, cellOf.getValue(p))
    }

    // --- matches --------------------------------------------------------------

    /** The matches on the board, shapes that share cells joined into one group. */
    private fun groups(): List<List<Shape>> {
        val shapes = ArrayList<Shape>()
        for (type in 0..1) {
            val (outer, inner) = if (type == 0) h to w else w to h
            for (o in 0 until outer) {
                fun cell(k: Int) = if (type == 0) at(k, o) else at(o, k)
                var k = 0
                while (k < inner) {
                    val c = colorAt(cell(k))
                    var e = k + 1
                    if (c >= 0) while (e < inner && colorAt(cell(e)) == c) e++
                    if (e - k >= 3) shapes += Shape((k until e).map { cell(it) }, type)
                    k = e
                }
            }
        }
        for (i in 0 until size) {
            val sq = listOf(i, at(x(i) + 1, y(i)), at(x(i), y(i) + 1), at(x(i) + 1, y(i) + 1))
            val c = colorAt(i)
            if (c >= 0 && sq.all { colorAt(it) == c }) shapes += Shape(sq, 2)
        }
        val groups = ArrayList<List<Shape>>()
        for (s in shapes) {
            val joined = groups.filter { g -> g.any { o -> o.cells.any { it in s.cells } } }
            groups.removeAll(joined)
            groups += joined.flatten() + s
        }
        return groups
    }

    /** Whether the piece at i sits in a run of three or a square. */
    private fun matchAt(i: Int): Boolean {
        val c = colorAt(i)
        if (c < 0) return false
        fun run(dx: Int, dy: Int): Int {
            var n = 0
            while (colorAt(at(x(i) + dx * (n + 1), y(i) + dy * (n + 1))) == c) n++
            return n
        }
        if (run(1, 0) + run(-1, 0) >= 2 || run(0, 1) + run(0, -1) >= 2) return true
        for (dx in intArrayOf(-1, 1)) for (dy in intArrayOf(-1, 1)) {
            if (colorAt(at(x(i) + dx, y(i))) == c && colorAt(at(x(i), y(i) + dy)) == c &&
                colorAt(at(x(i) + dx, y(i) + dy)) == c) return true
        }
        return false
    }

    /** Five in a line: sunflower; across and up at once: pumpkin; four: tractor; a square: bee. */
    private fun kindOf(g: List<Shape>): M3Kind? {
        val four = g.firstOrNull { it.type < 2 && it.cells.size == 4 }
        return when {
            g.any { it.type < 2 && it.cells.size >= 5 } -> M3Kind.SUNFLOWER
            g.any { it.type == 0 } && g.any { it.type == 1 } -> M3Kind.PUMPKIN
            four != null -> if (four.type == 0) M3Kind.TRACTOR_H else M3Kind.TRACTOR_V
            g.any { it.type == 2 } -> M3Kind.BEE
            else -> null
        }
    }

    /** Where a group's special forms: a cell the player moved, the pumpkin's corner, else the middle. */
    private fun spotOf(g: List<Shape>, kind: M3Kind, moved: Set<Int>): Int {
        val free = g.flatMap { it.cells }.distinct().filter { !fence[it] }.sorted()
        if (free.isEmpty()) return -1
        free.firstOrNull { it in moved }?.let { return it }
        if (kind == M3Kind.PUMPKIN) free.firstOrNull { c ->
            g.any { it.type == 0 && c in it.cells } && g.any { it.type == 1 && c in it.cells }
        }?.let { return it }
        return free[free.size / 2]
    }

    // --- clearing -------------------------------------------------------------

    /** The cells a special's blast reaches. */
    private fun blast(f: Fire): M3Blast {
        val x0 = x(f.at); val y0 = y(f.at)
        fun square(r: Int) = (-r..r).flatMap { dy -> (-r..r).map { dx -> at(x0 + dx, y0 + dy) } }
        fun row() = (0 until w).map { at(it, y0) }
        fun col() = (0 until h).map { at(x0, it) }
        var to = f.to
        val cells = when (f.kind) {
            M3Kind.TRACTOR_H -> if (f.combo) row() + col() else row()
            M3Kind.TRACTOR_V -> if (f.combo) col() + row() else col()
            M3Kind.PUMPKIN -> square(if (f.combo) 2 else 1)
            M3Kind.BEE -> {
                val near = around(f.at)
                to = target(near + f.at)
                if (to >= 0) near + to else near
            }
            M3Kind.SUNFLOWER -> {
                val c = if (f.color >= 0 || f.color == ALL) f.color else commonest()
                if (c == -1) emptyList() else (0 until size).filter { piece[it] != null && it != f.at && (c == ALL || colorAt(it) == c) }
            }
            else -> listOf(f.at)
        }
        return M3Blast(f.kind, f.at, to, cells.filter { it >= 0 && active[it] }.distinct(), f.combo)
    }

    private fun commonest() = (0 until size).map { colorAt(it) }.filter { it >= 0 }
        .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: -1

    private fun open(g: M3Goal) = (left[g] ?: 0) > 0

    /** The bee's target: a cell that helps an open goal, else any piece. */
    private fun target(skip: List<Int>): Int {
        val kinds = listOf(M3Goal.HAY, M3Goal.HAY, M3Goal.CRATE, M3Goal.MUD)
        val cells = (0 until size).filter { it !in skip && active[it] }
        val good = cells.filter {
            block[it] > 0 && open(kinds[block[it]]) || fence[it] && open(M3Goal.FENCE) ||
                frost[it] > 0 && open(M3Goal.FROST) || colorAt(it) >= 0 && open(M3Goal.ofColor(colorAt(it))) ||
                !grass[it] && piece[it] != null && open(M3Goal.GRASS)
        }.ifEmpty { cells.filter { colorAt(it) >= 0 } }
        return if (good.isEmpty()) -1 else good[rnd(good.size)]
    }

    private fun grow(ph: M3Phase, c: Int) {
        if (grass[c] || block[c] > 0) return
        grass[c] = true; ph.grass += c; count(M3Goal.GRASS)
    }

    /** One hit on a block: a layer goes, and the last one clears the cell. */
    private fun knock(ph: M3Phase, c: Int) {
        val k = block[c]
        if (--layers[c] <= 0) { block[c] = 0; layers[c] = 0 }
        ph.hits += Triple(c, k, layers[c])
        count(when (k) { 1 -> M3Goal.HAY; 2 -> M3Goal.CRATE; else -> M3Goal.MUD })
        if (k == 3) mudHit = true
    }

    /** One step: the matches and the fired specials clear (specials in reach go off too), new specials form. */
    private fun clear(ph: M3Phase, fires: List<Fire>, moved: Set<Int>) {
        val hit = LinkedHashSet<Int>()
        val into = HashMap<Int, Int>()
        val near = HashSet<Int>()
        val made = ArrayList<Pair<M3Piece, Int>>()
        for (g in groups()) {
            ph.matches++
            val cells = g.flatMap { it.cells }.distinct()
            val kind = kindOf(g)
            val spot = if (kind == null) -1 else spotOf(g, kind, moved)
            for (c in cells) {
                hit += c
                if (spot >= 0) into[c] = spot
                for (n in around(c)) if (block[n] > 0) near += n
            }
            if (spot >= 0) made += M3Piece(kind!!, piece[spot]!!.color, nextId++) to spot
            if (cells.any { grass[it] }) for (c in cells) grow(ph, c)
        }
        val fired = fires.filter { it.own }.mapTo(HashSet()) { it.at }
        val queue = ArrayDeque(fires)
        while (queue.isNotEmpty()) {
            val bl = blast(queue.removeFirst())
            ph.blasts += bl
            for (c in bl.cells + bl.at) {
                hit += c
                val p = piece[c]
                if (p != null && p.kind.special && !fence[c] && fired.add(c)) queue += Fire(p.kind, c)
            }
            if (grass[bl.at]) for (c in bl.cells) grow(ph, c)
        }
        for (c in hit) {
            if (block[c] > 0) { knock(ph, c); continue }
            val p = piece[c] ?: continue
            if (fence[c]) { fence[c] = false; ph.fences += c; count(M3Goal.FENCE); continue }
            if (p.kind == M3Kind.DUCK) continue
            piece[c] = null
            ph.gone += M3Gone(p, c, into[c] ?: -1)
            if (p.plain) count(M3Goal.ofColor(p.color))
            if (frost[c] > 0) { frost[c]--; ph.frost += c to frost[c]; count(M3Goal.FROST) }
        }
        for (c in near) if (c !in hit && block[c] > 0) knock(ph, c)
        for ((p, c) in made) if (piece[c] == null) { piece[c] = p; ph.made += p to c }
    }

    /** Steps until the board is still: clears, ducks that reached the bottom are saved, pieces fall. */
    private fun settle(seeds: List<Fire>, swapped: Set<Int>): MutableList<M3Phase> {
        val out = ArrayList<M3Phase>()
        var fires = seeds
        var moved = swapped
        while (true) {
            val ph = M3Phase()
            clear(ph, fires, moved)
            for (i in 0 until size) {
                val p = piece[i]
                if (p?.kind != M3Kind.DUCK || (y(i) - 1 downTo 0).any { active[at(x(i), it)] }) continue
                piece[i] = null
                ph.gone += M3Gone(p, i, saved = true)
                count(M3Goal.DUCK)
            }
            if (ph.empty) break
            fall(ph)
            out += snapshot(ph)
            fires = emptyList(); moved = emptySet()
        }
        return out
    }

    /** Ends a step: a stuck board is shuffled, and the goals decide the win. */
    private fun done(out: MutableList<M3Phase>): List<M3Phase> {
        if (allMoves().isEmpty()) shuffle()?.let { out += it }
        won = left.values.all { it <= 0 }
        return out
    }

    /** After a move that touched no mud, the mud swallows a piece next to it. */
    private fun spreadMud(): M3Phase? {
        if (mudHit) return null
        val spots = (0 until size).filter { block[it] == 3 }
            .flatMap { m -> around(m).filter { colorAt(it) >= 0 && !fence[it] } }.distinct()
        if (spots.isEmpty()) return null
        val c = spots[rnd(spots.size)]
        val ph = M3Phase()
        ph.gone += M3Gone(piece[c]!!, c, c)
        piece[c] = null; block[c] = 3; layers[c] = 1
        ph.mud += c
        return snapshot(ph)
    }

    /** Deals the plain pieces anew into a board with a move and no match; null when none is found. */
    private fun shuffle(): M3Phase? {
        val cells = (0 until size).filter { movable(it) && piece[it]!!.plain }
        val ps = cells.map { piece[it]!! }
        repeat(100) {
            val order = ps.toMutableList()
            for (k in order.indices.reversed()) java.util.Collections.swap(order, k, rnd(k + 1))
            cells.forEachIndexed { k, c -> piece[c] = order[k] }
            if (groups().isEmpty() && allMoves().isNotEmpty())
                return snapshot(M3Phase().also { ph -> ph.shuffled = cells.mapIndexed { k, c -> order[k] to c } })
        }
        cells.forEachIndexed { k, c -> piece[c] = ps[k] }
        return null
    }

    // --- play -----------------------------------------------------------------

    private fun swap(a: Int, b: Int) { val t = piece[a]; piece[a] = piece[b]; piece[b] = t }

    /** Every move the board allows: swaps that match or move a special, and specials set off in place. */
    fun allMoves(): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        for (i in 0 until size) {
            if (!movable(i)) continue
            if (piece[i]!!.kind.special) out += i to i
            for (j in intArrayOf(at(x(i) + 1, y(i)), at(x(i), y(i) + 1))) {
                if (!movable(j)) continue
                if (piece[i]!!.kind.special || piece[j]!!.kind.special) { out += i to j; continue }
                swap(i, j)
                if (matchAt(i) || matchAt(j)) out += i to j
                swap(i, j)
            }
        }
        return out
    }

    /** Two specials swapped go off together, bigger. */
    private fun combo(i: Int, a: M3Kind, j: Int, b: M3Kind): List<Fire> = when {
        a == M3Kind.SUNFLOWER && b == M3Kind.SUNFLOWER -> listOf(Fire(a, i, ALL, true, j), Fire(b, j, ALL, true, i))
        a == M3Kind.SUNFLOWER -> listOf(Fire(a, i, -1, true, j), Fire(b, j, combo = true))
        b == M3Kind.SUNFLOWER -> listOf(Fire(b, j, -1, true, i), Fire(a, i, combo = true))
        else -> listOf(Fire(a, i, combo = true), Fire(b, j, combo = true))
    }

    /**
     * Swaps the pieces at from and to, or sets off the special at from when to == from. A swap
     * must make a match or move a special; a refused one changes nothing and returns no phases.
     */
    fun play(from: Int, to: Int): List<M3Phase> {
        if (won || moves <= 0 || !movable(from) || !movable(to)) return emptyList()
        val fires = ArrayList<Fire>()
        if (from == to) {
            val k = piece[from]!!.kind
            if (!k.special) return emptyList()
            fires += Fire(k, from)
        } else {
            if (!adjacent(from, to)) return emptyList()
            swap(from, to)
            val a = piece[to]!!
            val b = piece[from]!!
            when {
                a.kind.special && b.kind.special -> fires += combo(to, a.kind, from, b.kind)
                a.kind.special -> fires += Fire(a.kind, to, colorAt(from), to = if (a.kind == M3Kind.SUNFLOWER) from else -1)
                b.kind.special -> fires += Fire(b.kind, from, colorAt(to), to = if (b.kind == M3Kind.SUNFLOWER) to else -1)
                !matchAt(from) && !matchAt(to) -> { swap(from, to); return emptyList() }
            }
        }
        moves--; movesMade++
        mudHit = false
        val out = settle(fires, setOf(from, to))
        spreadMud()?.let { out += it }
        return done(out)
    }

    /**
     * A shed booster: the shovel clears one cell, the rake a row, the fork a column, the scarecrow
     * (cell -1) shuffles the board. It costs no move.
     */
    fun booster(id: String, cell: Int): List<M3Phase> {
        if (won) return emptyList()
        if (id == "scarecrow") return listOfNotNull(shuffle())
        if (cell !in 0 until size || !active[cell]) return emptyList()
        val kind = when (id) {
            "shovel" -> M3Kind.PLAIN
            "rake" -> M3Kind.TRACTOR_H
            "fork" -> M3Kind.TRACTOR_V
            else -> return emptyList()
        }
        return done(settle(listOf(Fire(kind, cell, own = false)), emptySet()))
    }

    /** The opening specials: each takes the place of a random plain piece. */
    fun place(specials: List<M3Kind>): List<Pair<M3Piece, Int>> {
        val out = ArrayList<Pair<M3Piece, Int>>()
        for (k in specials) {
            val cells = (0 until size).filter { colorAt(it) >= 0 && !fence[it] }
            if (cells.isEmpty()) break
            val c = cells[rnd(cells.size)]
            val p = M3Piece(k, colorAt(c), nextId++)
            piece[c] = p
            out += p to c
        }
        return out
    }

    /** After a win, each move left turns a piece into a tractor, then every special goes off. */
    fun rush(): Pair<List<M3Phase>, Int> {
        val n = moves
        moves = 0
        val ph = M3Phase()
        repeat(n) {
            val cells = (0 until size).filter { colorAt(it) >= 0 && !fence[it] }
            if (cells.isEmpty()) return@repeat
            val c = cells[rnd(cells.size)]
            val old = piece[c]!!
            val p = M3Piece(if (rnd(2) == 0) M3Kind.TRACTOR_H else M3Kind.TRACTOR_V, old.color, nextId++)
            piece[c] = p
            ph.gone += M3Gone(old, c, c); ph.made += p to c
        }
        val out = mutableListOf(snapshot(ph))
        val fires = (0 until size).filter { piece[it]?.kind?.special == true && !fence[it] }
            .map { Fire(piece[it]!!.kind, it) }
        out += settle(fires, emptySet())
        return out to n
    }

    // --- save -----------------------------------------------------------------

    /** The board as one line: counters, goals left, then seven digits a cell. */
    fun write(): String = "1,$moves,$movesMade,$rng|" + left.entries.joinToString(",") { formatGoalEntry(it) } + "|" +
        (0 until size).joinToString("") { i ->
            val p = piece[i]
            "${p?.kind?.ordinal ?: '-'}${(p?.color ?: -1) + 1}${block[i]}${layers[i]}${if (fence[i]) 1 else 0}" +
                "${if (grass[i]) 1 else 0}${frost[i]}"
        }

    /** Takes back a board that write() gave for this level; false, and nothing changed, if it can't. */
    fun restore(saved: String): Boolean = runCatching {
        val (head, goals, cells) = saved.split("|")
        val n = head.split(",").map { it.toLong() }
        require(n.size == 4 && n[0] == 1L && cells.length == size * 7)
        val l = LinkedHashMap<M3Goal, Int>()
        if (goals.isNotEmpty()) for (e in goals.split(",")) {
            val (k, v) = e.split(":")
            l[M3Goal.valueOf(k)] = v.toInt()
        }
        require(l.keys == left.keys)
        val d = Array(size) { i -> IntArray(7) { k -> cells[i * 7 + k].let { if (it == '-') -1 else it.digitToInt() } } }
        val ps = Array(size) { i ->
            if (d[i][0] < 0) null else M3Piece(M3Kind.values()[d[i][0]], d[i][1] - 1, i).also { require(active[i]) }
        }
        for (i in 0 until size) {
            piece[i] = ps[i]; block[i] = d[i][2]; layers[i] = d[i][3]
            fence[i] = d[i][4] == 1; grass[i] = d[i][5] == 1; frost[i] = d[i][6]
        }
        left.putAll(l)
        moves = n[1].toInt(); movesMade = n[2].toInt(); rng = n[3]
        nextId = size
        won = left.values.all { it <= 0 }
        true
    }.getOrDefault(false)

    companion object {
        /** A sunflower colour meaning every piece. */
        private const val ALL = -2

        /** One goal of write()'s goal list: NAME:count. */
        @JvmStatic fun formatGoalEntry(e: Map.Entry<M3Goal, Int>): CharSequence = "${e.key.name}:${e.value}"
    }
}
