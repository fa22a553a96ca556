/*
 * Checks the match-three board, its levels and the booth that runs them for a farm. board() builds
 * boards piece by piece with a fixed random seed and live = false, so each swap's results can be
 * checked cell by cell. play returns a list of phases; a refused move returns an empty list, and
 * write() is used to show that the board is unchanged. The booth tests use a new Farm in each test
 * instance, so lives, cash and boosters start fresh.
 */
package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File

class M3BoardTest {
    /**
     * A board whose pieces are given row by row from the top: a digit is a plain piece of that
     * colour, 'D' a duck, anything else no piece. [grid] holds the obstacles.
     */
    private fun board(pieces: List<String>, goals: Map<M3Goal, Int>, moves: Int = 10,
                      grid: List<String> = pieces.map { ".".repeat(it.length) }, ducks: Int = 0): M3Board {
        val b = M3Board(M3Level(1, moves, 4, grid, goals, 0, ducks), 3L, live = false)
        for ((r, row) in pieces.withIndex()) for ((x, c) in row.withIndex()) {
            val kind = if (c == 'D') M3Kind.DUCK else M3Kind.PLAIN
            // Rows are given top first, so row r lands at y = h - 1 - r; each piece id, r * 10 +
            // x, is distinct on boards up to ten wide.
            if (c.isDigit() || c == 'D') b.piece[b.at(x, b.h - 1 - r)] = M3Piece(kind, if (c == 'D') -1 else c.digitToInt(), r * 10 + x)
        }
        return b
    }

    // Swapping (1,0) with (1,1) lines up three colour-0 pieces along the bottom row.
    private val three = listOf("3123", "2031", "0102")

    @Test fun aSwapThatLinesUpThreeClearsThemAndTheBoardRefills() {
        val b = board(three, mapOf(M3Goal.RED to 9))
        // (1,0) and (1,1) swap and the three colour-0 pieces in the bottom row clear; the first
        // phase lists them and the refills drop in.
        val first = b.play(b.at(1, 0), b.at(1, 1)).first()
        assertEquals(setOf(b.at(0, 0), b.at(1, 0), b.at(2, 0)), first.gone.map { it.cell }.toSet())
        assertTrue(first.falls.isNotEmpty())
        assertTrue((0 until b.size).all { b.piece[it] != null })
        assertEquals(9, b.moves)
        // Three reds leave at most 6 of the 9 goal; cascades from refills can take more.
        assertTrue(b.left.getValue(M3Goal.RED) <= 6)
    }

    @Test fun aSwapThatMatchesNothingOrCellsApartIsRefused() {
        val b = board(three, mapOf(M3Goal.RED to 9))
        val before = b.write()
        // One swap makes no line and the other pairs cells that are not neighbours; both leave the
        // board and the move count as they were.
        assertTrue(b.play(b.at(0, 0), b.at(0, 1)).isEmpty())
        assertTrue(b.play(b.at(0, 0), b.at(2, 0)).isEmpty())
        assertEquals(before, b.write())
        assertEquals(10, b.moves)
    }

    @Test fun meetingTheGoalsWinsAndEndsPlay() {
        val b = board(three, mapOf(M3Goal.RED to 3))
        b.play(b.at(1, 0), b.at(1, 1))
        assertTrue(b.won)
        assertEquals(0, b.left.getValue(M3Goal.RED))
        // After the win, every listed move is refused.
        assertTrue(b.allMoves().all { b.play(it.first, it.second).isEmpty() })
    }

    @Test fun theLastMoveSpentWithGoalsOpenIsALoss() {
        val b = board(three, mapOf(M3Goal.RED to 30), moves = 1)
        b.play(b.at(1, 0), b.at(1, 1))
        assertEquals(0, b.moves)
        assertFalse(b.won)
        assertTrue(b.allMoves().all { b.play(it.first, it.second).isEmpty() })
    }

    // A four in a row makes a tractor where the moved piece landed; set off, it clears the row.
    @Test fun fourInARowMakesATractorThatClearsItsRow() {
        val b = board(listOf("31231", "23032", "00102"), mapOf(M3Goal.RED to 30))
        // Swapping (2,0) with (2,1) turns the bottom row into 0000, and the tractor appears at
        // (2,0).
        val made = b.play(b.at(2, 0), b.at(2, 1)).first().made.single()
        assertEquals(M3Kind.TRACTOR_H, made.first.kind)
        assertEquals(b.at(2, 0), made.second)
        // Playing a cell with itself sets off the special there, clearing all five cells of row 0.
        val fire = b.play(b.at(2, 0), b.at(2, 0)).first()
        assertEquals(M3Kind.TRACTOR_H, fire.blasts.single().kind)
        assertEquals((0 until 5).map { b.at(it, 0) }.toSet(), fire.gone.map { it.cell }.toSet())
    }

    @Test fun aMatchBreaksFencesMeltsFrostSpreadsGrassAndKnocksHay() {
        // The obstacles are read top row first, so the bottom row places f, i and g at x = 0, 1
        // and 2, and h sits at (0,1).
        val b = board(listOf("3123", ".031", "0102"), mapOf(M3Goal.FENCE to 1, M3Goal.FROST to 1, M3Goal.HAY to 1),
            grid = listOf("....", "h...", "fig."))
        val first = b.play(b.at(1, 0), b.at(1, 1)).first()
        assertEquals(listOf(b.at(0, 0)), first.fences)
        // The fenced piece at (0,0) stays while its fence breaks; only (1,0) and (2,0) leave, the
        // frost at (1,0) melts to 0 and the hay at (0,1) goes from 1 to 0.
        assertEquals(setOf(b.at(1, 0), b.at(2, 0)), first.gone.map { it.cell }.toSet())
        assertEquals(listOf(b.at(1, 0) to 0), first.frost)
        assertTrue(first.grass.containsAll(listOf(b.at(0, 0), b.at(1, 0))))
        assertEquals(listOf(Triple(b.at(0, 1), 1, 0)), first.hits)
        assertTrue(b.won)
    }

    // The duck drops to the bottom row and is saved; the mud, untouched by the move, swallows a
    // piece beside it.
    @Test fun aDuckReachingTheBottomIsSavedAndUntouchedMudSpreads() {
        val b = board(listOf("312.", "20D1", "0102"), mapOf(M3Goal.DUCK to 1, M3Goal.RED to 30),
            grid = listOf("...m", "....", "...."), ducks = 1)
        val phases = b.play(b.at(1, 0), b.at(1, 1))
        // The duck starts at (2,1) and falls to the bottom row once the row clears, where it is
        // saved.
        assertTrue(phases.any { ph -> ph.gone.any { it.saved && it.piece.kind == M3Kind.DUCK } })
        assertEquals(0, b.left.getValue(M3Goal.DUCK))
        val mud = phases.flatMap { it.mud }.single()
        // The mud at (3,2) spreads into one of its two neighbours that have pieces.
        assertTrue(mud == b.at(2, 2) || mud == b.at(3, 1))
        assertEquals(3, b.block[mud])
    }

    @Test fun theShovelClearsACellWithoutAMove() {
        val b = board(listOf("3123", "2031", "01.2"), mapOf(M3Goal.HAY to 1), grid = listOf("....", "....", "..h."))
        val first = b.booster("shovel", b.at(2, 0)).first()
        // The shovel hits the hay at (2,0) from 1 to 0 without spending a move, and a piece fills
        // the cell.
        assertEquals(listOf(Triple(b.at(2, 0), 1, 0)), first.hits)
        assertNotNull(b.piece[b.at(2, 0)])
        assertEquals(10, b.moves)
        assertTrue(b.won)
    }

    @Test fun aBoardWrittenAndRestoredPlaysOnTheSame() {
        val def = M3Level(3, 20, 4, List(6) { "......." } + "hhhhhhh", mapOf(M3Goal.RED to 20, M3Goal.HAY to 7))
        val a = M3Board(def, 42L)
        val b = M3Board(def, 9L)
        // Two boards built with different seeds play alike once b restores a's written state.
        assertTrue(b.restore(a.write()))
        for (m in a.allMoves().take(3)) {
            assertEquals(a.play(m.first, m.second).size, b.play(m.first, m.second).size)
            assertEquals(a.write(), b.write())
        }
        val kept = b.write()
        assertFalse(b.restore("junk"))
        // Junk text, or a board written for the same grid with other goals, is refused and leaves
        // b as it was.
        assertFalse(b.restore(M3Board(M3Level(3, 20, 4, def.grid, mapOf(M3Goal.BLUE to 5)), 1L).write()))
        assertEquals(kept, b.write())
    }

    // Every shipped level deals a board with a move, and its colour goals are colours it deals.
    @Test fun everyLevelInTheFileDealsAPlayableBoard() {
        // Every level from 1 to count must deal at least one move, and each goal colour must be
        // below the level's colour count.
        assertTrue(M3Levels.count >= 81)
        for (n in 1..M3Levels.count) {
            val def = M3Levels.get(n)
            assertTrue("level $n", M3Board(def, n.toLong()).allMoves().isNotEmpty())
            assertTrue("level $n", def.goals.keys.all { it.color < def.colors })
        }
    }

    // --- the booth, through Harvest ----------------------------------------------

    private val farm = Farm(7L)
    /**
     * A new test instance is made for each test, so every test gets its own farm and booth.
     */
    private val booth = farm.harvest
    private val now = 1_700_000_000_000L

    @Test fun aLostLevelCostsALifeThatComesBackWithTimeOrForCash() {
        booth.lose(now, false, 5)
        // A lost level costs one life, which comes back after Harvest.LIFE_MS.
        assertEquals(4, booth.livesAt(now + 1))
        assertEquals(5, booth.livesAt(now + Harvest.LIFE_MS))
        repeat(Harvest.LIVES) { booth.lose(now, true, 0) }
        assertNull(booth.startBoard(now))
        // With no lives, no board starts and a refill is refused; exactly REFILL_CASH buys a full
        // set and leaves 0 cash.
        assertFalse(booth.refill(now))
        farm.cash = Harvest.REFILL_CASH
        assertTrue(booth.refill(now))
        assertEquals(Harvest.LIVES, booth.livesAt(now))
        assertEquals(0, farm.cash)
        assertNotNull(booth.startBoard(now))
    }

    @Test fun boostersBoughtForCashAreSpentOnTheBoard() {
        farm.cash = 10
        assertTrue(booth.buy("rake"))
        assertTrue(booth.buy("pre_pumpkin"))
        // The two boosters cost 8 of the 10 cash; each is bought once, so each can be used only
        // once.
        assertEquals(2, farm.cash)
        val b = booth.startBoard(now)!!
        assertEquals(M3Kind.PUMPKIN, b.place(booth.startSpecials(listOf("pre_pumpkin"))).single().first.kind)
        assertTrue(booth.use("rake"))
        // The rake's first blast covers w cells, one full row.
        assertEquals(b.w, b.booster("rake", b.at(0, 0)).first().blasts.first().cells.size)
        assertFalse(booth.use("rake"))
        assertFalse(booth.use("pre_pumpkin"))
    }

    @Test fun aKeptBoardResumesAndAWinPaysAndOpensTheNextLevel() {
        val b = booth.startBoard(now)!!
        val m = b.allMoves().first { it.first != it.second }
        b.play(m.first, m.second)
        booth.keep(b)
        // A kept board is handed back as it was on the next start.
        assertEquals(b.write(), booth.startBoard(now + 1)!!.write())
        val coins = farm.coins
        val win = booth.win(now, 4)
        assertEquals(2, booth.level)
        assertNull(booth.board)
        // A win moves the booth to level 2, clears the kept board and pays coins plus rushCoins.
        assertTrue(win.coins > 0 && farm.coins == coins + win.coins + win.rushCoins)
    }

    companion object {
        /**
         * JUnit runs this before it creates any test instance, so the tables are loaded before the
         * fields build their Farm.
         */
        @BeforeClass @JvmStatic fun load() {
            Content.load(File("src/main/assets/data/content.json").readText())
            WorldMap.load(File("src/main/assets/data/map.json").readText())
            M3Levels.load(File("src/main/assets/data/match3.json").readText())
        }
    }
}
