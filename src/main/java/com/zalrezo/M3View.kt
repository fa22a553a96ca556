/*
 * Animates a match-three board on a scene2d Actor. It keeps its own copies of the obstacle arrays
 * and a map of piece sprites keyed by piece id, so the picture can lag behind the M3Board b while
 * phases play out. Callers pass play() a list of M3Phase values, and each phase runs as a clearing
 * stage followed by a falling stage when it has falls. next() then pulls the following phase until
 * the queue empties and onSettled fires. act() advances a clamped clock that drives every sprite,
 * particle, flyer and effect, and draw() paints them in fixed layers. The Input listener turns
 * taps and swipes into onMove and onAim callbacks, and an idle timer picks a hint from
 * b.allMoves().
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Positions are kept in cell units and become pixels only when multiplied by cell for drawing or
 * divided by it for touches, all relative to the actor's own origin.
 */
class M3View(val b: M3Board, private val cell: Float) : Actor() {

    /**
     * One drawn piece whose x and y are in cell units and may be fractional mid-move. fromX/fromY,
     * toX/toY, t0 and dur describe the current tween, and step() reads mode to pick the easing. t0
     * may lie in the future, in which case step() leaves the sprite where it is until the clock
     * reaches it.
     */
    class Spr(var kind: M3Kind, var color: Int, var x: Float, var y: Float) {
        var mode = 0      // 0 idle · 1 fall · 2 slide · 3 pop · 4 sucked · 5 grow · 6 nope · 7 settle
        var fromX = 0f; var fromY = 0f
        var toX = 0f;   var toY = 0f
        var t0 = 0f;    var dur = 0f
        var scale = 1f
        var rot = 0f
        var wiggle = 0f
        var dead = false       // finished its death animation — dropped from drawing
        var alpha = 1f         // fade for pops
    }

    /**
     * One special's on-board effect. act() counts t up until it reaches dur, and drawFx() and
     * trail() use t / dur as progress. at is the source cell and cells the cleared cells; beePos()
     * draws nothing when to is negative.
     */
    class Fx(val kind: M3Kind, val at: Int, val to: Int, val cells: List<Int>, val combo: Boolean, val dur: Float) {
        var t = 0f
    }

    /**
     * A cleared piece's picture travelling to its goal counter. The start and end points are stage
     * coordinates, and t counts up from zero. The flight begins after delay and lasts 0.55 s,
     * after which act() drops it and plays the collect sound.
     */
    class Flyer(val r: TextureRegion, val x0: Float, val y0: Float, val x1: Float, val y1: Float, val delay: Float, val goal: M3Goal) {
        var t = 0f
    }

    /**
     * A spark or debris bit in local pixel coordinates, with grav as downward acceleration and vr
     * as spin in degrees per second. t starts negative to hold the particle back for a delay: it
     * is moved and drawn only once t reaches zero, and it is removed once t reaches life.
     */
    class Particle(
        val r: TextureRegion, var x: Float, var y: Float,
        var vx: Float, var vy: Float, val life: Float, val size: Float,
        val color: Color, var rot: Float = 0f, val vr: Float = 0f, val grav: Float = -900f,
        val additive: Boolean = true
    ) { var t = 0f }

    /**
     * Live sprites keyed by piece id. startClear moves a cleared piece's sprite from here into
     * dying, so the piece keeps animating without being treated as on the board.
     */
    private val sprites = HashMap<Int, Spr>()
    /**
     * Sprites playing a pop or suck animation. act() steps them and drops each one as soon as dead
     * is set, and draw() paints them beneath the live sprites.
     */
    private val dying = ArrayList<Spr>()
    private val particles = ArrayList<Particle>()
    private val flyers = ArrayList<Flyer>()
    private val fxs = ArrayList<Fx>()

    /**
     * Copies of the board's obstacle arrays, changed only by startClear from phase data. Obstacles
     * therefore change on screen in step with the animation rather than when b itself changes.
     */
    private val block = b.block.copyOf()
    private val layers = b.layers.copyOf()
    private val fence = b.fence.copyOf()
    private val grass = b.grass.copyOf()
    private val frost = b.frost.copyOf()
    /**
     * Negative values serve as a start delay, because act() adds 4 per second and draw() skips
     * anything at or below zero.
     */
    private val grassIn = FloatArray(b.size) { 1f }     // 0..1, the grass growing up
    /**
     * Seconds left of each cell's obstacle jiggle. act() counts it down, and draw() offsets the
     * obstacle sideways by sin(sh × 60) × sh × 14 px.
     */
    private val shake = FloatArray(b.size)

    /** Goal counts as last shown; pieces only fly to goals that are still open. */
    val shownLeft = HashMap<M3Goal, Int>(b.left)

    /**
     * Phases waiting to play, consumed front first by next(); current is the phase whose clearing
     * or falling stage is running.
     */
    private val queue = ArrayDeque<M3Phase>()
    private var current: M3Phase? = null

    private var stage = 0            // 0 idle · 1 clearing · 2 falling · 3 swapping
    /**
     * Clock time at which the running stage ends; nope() also uses it to time the end of its
     * bounce.
     */
    private var stageEnd = 0f
    /**
     * Animation clock in seconds, advanced only by act() in steps of at most 0.05 s. Every t0,
     * stageEnd and idleSince is compared against it, not against real time.
     */
    private var time = 0f
    /**
     * Seconds of board shake left. draw() also uses it as the amplitude factor, moving the board
     * up to quake × 14 px.
     */
    private var quake = 0f
    /**
     * Set by nope() while the failed-swap bounce runs. It keeps busy true until act() clears it at
     * stageEnd.
     */
    private var swapBack: Pair<Int, Int>? = null

    // chain data for the praise bubbles
    private var chain = 0
    /**
     * chain counts the phases with matches since the last play() call, and moveMatches sums their
     * match counts. play() zeroes both, and praise() reads them once the queue drains.
     */
    private var moveMatches = 0

    // touch
    private var selected = -1
    /**
     * When non-null, taps go to onAim instead of selecting or swapping, swipes are ignored, hints
     * are held off and a reticle is drawn over every active cell. Only whether it is null is ever
     * checked.
     */
    var aiming: String? = null
    /**
     * While true, taps, swipes and idle hints are all ignored.
     */
    var locked = false
    /**
     * The two cells that wiggle as a hint. play() and touchDown clear it, and act() fills it after
     * an idle spell.
     */
    private var hint: Pair<Int, Int>? = null
    /**
     * Clock time of the last touch, settle or bounce end. A hint is sought once time - idleSince
     * exceeds hintAfter seconds.
     */
    private var idleSince = 0f
    var hintAfter = 5f

    var onMove: ((Int, Int) -> Unit)? = null      // (from, to) · (i,i) taps a special in place
    var onAim: ((Int) -> Unit)? = null
    var goalAt: ((M3Goal) -> Vector2?)? = null       // stage position of a goal's counter — where flying pieces land
    /**
     * Receives already translated praise text from I18n.
     */
    var onPraise: ((String) -> Unit)? = null
    /**
     * Called in every phase right after shownLeft is replaced with that phase's goal counts.
     */
    var onGoals: (() -> Unit)? = null
    /**
     * Called each time the queue runs dry and the view goes idle.
     */
    var onSettled: (() -> Unit)? = null

    /**
     * Builds a sprite for every occupied cell at construction, so the board's pieces must already
     * be placed. Later piece changes reach the sprites through play() and appear().
     */
    init {
        setSize(b.w * cell, b.h * cell)
        for (i in 0 until b.size) {
            val p = b.piece[i] ?: continue
            sprites[p.id] = Spr(p.kind, p.color, b.x(i).toFloat(), b.y(i).toFloat())
        }
        touchable = Touchable.enabled
        addListener(Input())
    }

    // --- queue -------------------------------------------------------------

    val busy get() = stage != 0 || queue.isNotEmpty() || swapBack != null

    /** Queue phases. [swap], when given, slides the two swapped pieces first. */
    fun play(phases: List<M3Phase>, swap: Pair<Int, Int>? = null) {
        // Resetting the counters here means praise covers one call to play(), including every
        // cascade phase passed in with it.
        chain = 0; moveMatches = 0; hint = null
        selected = -1
        // A swap of a cell with itself is a tap on a special, so there is nothing to slide and the
        // phases start at once.
        if (swap != null && swap.first != swap.second) {
            for (i in listOf(swap.first, swap.second)) {
                val other = if (i == swap.first) swap.second else swap.first
                // Each sprite slides to the other cell. spriteAtCell first matches an idle sprite
                // sitting at the cell's position, which finds the pre-swap piece even if b already
                // holds the swapped pieces.
                spriteAtCell(i)?.let { slide(it, b.x(other).toFloat(), b.y(other).toFloat(), 0.16f) }
            }
            // Stage 3 holds the queue for 0.17 s, just past the 0.16 s slide. act() then resets
            // stage to 0 and calls next().
            stage = 3; stageEnd = time + 0.17f
            M3Sfx.swap()
        }
        queue.addAll(phases)
        // If a stage is already running, including the swap stage set just above, the new phases
        // wait in the queue and start when it ends.
        if (stage == 0) next()
    }

    /** A failed swap: both pieces go out and straight back. */
    fun nope(a: Int, b: Int) {
        // this.b is needed here because the parameter b shadows the board. Each sprite heads
        // toward the other cell and back over 0.32 s.
        spriteAtCell(a)?.let { swapAndBack(it, this.b.x(b).toFloat(), this.b.y(b).toFloat()) }
        spriteAtCell(b)?.let { swapAndBack(it, this.b.x(a).toFloat(), this.b.y(a).toFloat()) }
        // Nothing is queued. swapBack alone keeps busy true for 0.34 s, after which act() clears
        // it and restarts the idle timer.
        swapBack = a to b
        stageEnd = time + 0.34f
        M3Sfx.nope()
    }

    /**
     * Prefers a live idle sprite within 0.05 cell of the cell's position, and falls back to the
     * sprite registered for b's piece there. It returns null when neither exists.
     */
    private fun spriteAtCell(i: Int): Spr? {
        val p = b.piece[i]
        val cx = b.x(i).toFloat(); val cy = b.y(i).toFloat()
        return sprites.values.firstOrNull {
            !it.dead && abs(it.x - cx) < 0.05f && abs(it.y - cy) < 0.05f && it.mode == 0
        } ?: p?.let { sprites[it.id] }
    }

    /**
     * Mode 2 eases along a sine curve from the current position, and step() returns the sprite to
     * mode 0 at the end.
     */
    private fun slide(s: Spr, x: Float, y: Float, dur: Float) {
        s.fromX = s.x; s.fromY = s.y; s.toX = x; s.toY = y; s.t0 = time; s.dur = dur; s.mode = 2
    }

    /**
     * Mode 6 goes out during the first half of dur and back during the second, then snaps to the
     * start.
     */
    private fun swapAndBack(s: Spr, x: Float, y: Float) {
        s.fromX = s.x; s.fromY = s.y; s.toX = x; s.toY = y; s.t0 = time; s.dur = 0.32f; s.mode = 6
    }

    /**
     * Either starts the next phase's clearing stage or, with the queue empty, marks the view idle
     * and fires praise and onSettled. The falling stage is started from act(), not here.
     */
    private fun next() {
        val p = if (queue.isEmpty()) null else queue.removeFirst()
        if (p == null) {
            stage = 0; current = null
            idleSince = time
            praise()
            onSettled?.invoke()
            return
        }
        current = p
        startClear(p)
    }

    /**
     * Sets every effect of one phase's clearing in motion. It keeps dur as the longest of them and
     * uses it as the stage length; startFall follows in act() when the phase has falls.
     */
    private fun startClear(p: M3Phase) {
        // M3Sfx.match receives the chain count, so each further matching phase in one move passes
        // a higher number.
        if (p.matches > 0) { chain++; moveMatches += p.matches; M3Sfx.match(chain) }

        // The clearing stage lasts at least 0.2 s, even for a phase with nothing to clear.
        var dur = 0.2f

        // specials go off first
        for (bl in p.blasts) {
            val d = when (bl.kind) {
                M3Kind.TRACTOR_H, M3Kind.TRACTOR_V -> 0.42f
                M3Kind.BEE -> 0.55f
                M3Kind.PUMPKIN -> 0.36f
                M3Kind.SUNFLOWER -> 0.6f
                else -> 0.2f
            }
            fxs.add(Fx(bl.kind, bl.at, bl.to, bl.cells, bl.combo, d))
            // Only 80% of an effect's length holds the stage, so the next stage can begin while
            // the effect finishes drawing. For example, a sunflower's 0.6 s holds 0.48 s.
            dur = max(dur, d * 0.8f)
            when (bl.kind) {
                M3Kind.TRACTOR_H, M3Kind.TRACTOR_V -> M3Sfx.tractor()
                M3Kind.BEE -> M3Sfx.bee()
                M3Kind.PUMPKIN -> { M3Sfx.pumpkin(); quake = max(quake, if (bl.combo) 0.45f else 0.28f) }
                M3Kind.SUNFLOWER -> M3Sfx.sunflower()
                M3Kind.PLAIN -> M3Sfx.shovel()
                else -> {}
            }
            // Any combo shakes for at least 0.35 s; a pumpkin combo's 0.45 s survives because max
            // keeps the larger value.
            if (bl.combo) quake = max(quake, 0.35f)
        }

        // cleared pieces pop, sparkle and fly to their goal counter
        var shown = 0
        for (g in p.gone) {
            // A piece with no sprite is skipped. Removing the sprite from sprites stops it being
            // drawn as live, while dying keeps it animating.
            val s = sprites.remove(g.piece.id) ?: continue
            dying.add(s)
            // The pop waits until the blast that reaches this cell gets there.
            val wait = delayFor(p, g.cell)
            when {
                // into names a meeting cell. Another cell means the piece is pulled there in mode
                // 4, the same cell means it merges where it stands, and a negative value falls to
                // the ordinary pop below.
                g.into >= 0 && g.into != g.cell -> {
                    // sucked into the combo meeting point
                    s.fromX = s.x; s.fromY = s.y
                    s.toX = b.x(g.into).toFloat(); s.toY = b.y(g.into).toFloat()
                    s.t0 = time + wait; s.dur = 0.16f; s.mode = 4
                }
                g.into == g.cell -> {
                    // merged in place — the new special is about to grow here
                    s.t0 = time; s.dur = 0.05f; s.mode = 3; s.alpha = 0f; s.dead = true
                }
                else -> {
                    // Mode 3 pops over 0.2 s once the blast delay has passed.
                    s.t0 = time + wait; s.dur = 0.2f; s.mode = 3
                    if (g.saved) {
                        M3Sfx.duck()
                        sparks(g.cell, Color.valueOf("fff07a"), 18, wait)
                    } else if (g.piece.kind == M3Kind.PLAIN) {
                        // The colour is clamped to 0..5 before it indexes TINTS.
                        sparks(g.cell, M3Art.TINTS[g.piece.color.coerceIn(0, 5)], 9, wait)
                    } else {
                        sparks(g.cell, Color.valueOf("ffe27a"), 16, wait)
                    }
                    val goal = when {
                        g.saved -> M3Goal.DUCK
                        g.piece.kind == M3Kind.PLAIN -> M3Goal.ofColor(g.piece.color)
                        else -> null
                    }
                    // Pieces fly only to goals whose shown count is still above zero, and at most
                    // 14 per phase. Each later flyer leaves 0.03 s after the one before it, so the
                    // fifth (shown = 4) waits wait + 0.05 + 0.12 s.
                    if (goal != null && (shownLeft[goal] ?: 0) > 0 && shown < 14) {
                        val hit = goalAt?.invoke(goal)
                        val r = M3Art.pieceRegion(g.piece.kind, g.piece.color)
                        if (hit != null && r != null) {
                            // The cell centre is in local pixels and is converted to stage
                            // coordinates to match the point goalAt returns.
                            val from = Vector2((b.x(g.cell) + .5f) * cell, (b.y(g.cell) + .5f) * cell)
                            val f = localToStageCoordinates(from)
                            flyers.add(Flyer(r, f.x, f.y, hit.x, hit.y, wait + 0.05f + shown * 0.03f, goal))
                            shown++
                        }
                    }
                }
            }
            // The stage lasts until every pop has had wait + 0.22 s, which covers the 0.2 s pop
            // animation.
            dur = max(dur, wait + 0.22f)
        }

        // New pieces start at scale 0 and grow in mode 5 from 0.12 s for 0.32 s. Any sprite
        // already under the same id is replaced.
        for ((piece, at) in p.made) {
            val s = Spr(piece.kind, piece.color, b.x(at).toFloat(), b.y(at).toFloat())
            s.mode = 5; s.t0 = time + 0.12f; s.dur = 0.32f; s.scale = 0f
            sprites[piece.id] = s
            if (piece.kind.special) M3Sfx.made()
            dur = max(dur, 0.3f)
        }

        // block kinds: 1 hay · 2 crate · 3 mud
        for ((at, dmgd, ly) in p.hits) {
            // Each hit destructures to the cell, the damaged block kind and the layers left. With
            // no layers left the block is cleared; otherwise the cell's kind becomes dmgd. The
            // debris colour and sound are both chosen by dmgd.
            val wait = delayFor(p, at)
            shake[at] = 0.25f
            layers[at] = ly
            if (ly <= 0) block[at] = 0 else block[at] = dmgd
            debris(at, dmgd, wait)
            when (dmgd) {
                1 -> M3Sfx.hay()
                2 -> M3Sfx.crate()
                else -> M3Sfx.mud()
            }
        }
        // Kind -1 gives white debris, because debris() maps anything other than 1..3 to white.
        for (at in p.fences) {
            fence[at] = false
            debris(at, -1, delayFor(p, at))
            M3Sfx.fence()
        }
        // grassIn starts at minus four times the delay, since act() grows it at 4 per second. A
        // delay of 0.1 s gives -0.4, which reaches zero after 0.1 s and full size 0.25 s later.
        for (at in p.grass) { grass[at] = true; grassIn[at] = -delayFor(p, at) * 4f }
        if (p.grass.isNotEmpty()) M3Sfx.grass()

        // Each entry sets the frost level for a cell; draw() shows none at zero and a stronger
        // tint at 2 or more.
        for ((at, n) in p.frost) {
            frost[at] = n
            sparks(at, Color.valueOf("d8f4ff"), 8, delayFor(p, at))
            M3Sfx.frost()
        }
        // Mud appears as block kind 3 with a single layer and a 0.3 s jiggle.
        for (at in p.mud) {
            block[at] = 3; layers[at] = 1; shake[at] = 0.3f
            M3Sfx.mud()
        }

        // Reshuffled pieces slide over 0.5 s, and the stage is held for 0.52 s so they arrive
        // first.
        p.shuffled?.let { dest ->
            for ((piece, at) in dest) {
                sprites[piece.id]?.let { slide(it, b.x(at).toFloat(), b.y(at).toFloat(), 0.5f) }
            }
            M3Sfx.shuffle()
            dur = max(dur, 0.52f)
        }

        // shownLeft takes the phase's counts only after the flyer check above has used the
        // previous counts. Pieces that finish a goal in this phase therefore still fly to it.
        shownLeft.clear(); shownLeft.putAll(p.left)
        onGoals?.invoke()

        stage = 1; stageEnd = time + dur
    }

    /** When a given cell's clear starts, from the blasts that reach it. */
    private fun delayFor(p: M3Phase, cell: Int): Float {
        // Returns the latest start among all blasts that reach the cell, or zero when none do.
        // Tractors delay 0.035 s per cell along their line, so a cell 4 away starts at 0.14 s.
        // Pumpkins delay 0.03 s per step of Manhattan distance. A bee's target waits 0.42 s and
        // its other cells 0.05 s, and a sunflower waits 0.25 s plus 0.012 s per position in its
        // cell list.
        var d = 0f
        for (bl in p.blasts) {
            if (cell !in bl.cells && cell != bl.to) continue
            d = max(d, when (bl.kind) {
                M3Kind.TRACTOR_H -> kotlin.math.abs(b.x(cell) - b.x(bl.at)) * 0.035f
                M3Kind.TRACTOR_V -> kotlin.math.abs(b.y(cell) - b.y(bl.at)) * 0.035f
                M3Kind.BEE -> if (cell == bl.to) 0.42f else 0.05f
                M3Kind.PUMPKIN -> (kotlin.math.abs(b.y(cell) - b.y(bl.at)) + kotlin.math.abs(b.x(cell) - b.x(bl.at))) * 0.03f
                // A cell reached only as bl.to is missing from cells; indexOf then gives -1, which
                // is treated as position 0.
                M3Kind.SUNFLOWER -> bl.cells.indexOf(cell).coerceAtLeast(0) * 0.012f + 0.25f
                else -> 0f
            })
        }
        return d
    }

    /**
     * Starts every falling piece from its given source position and creates a sprite when the
     * piece has none. Stage 2 ends 0.1 s after the last piece lands.
     */
    private fun startFall(p: M3Phase) {
        var dur = 0f
        for (f in p.falls) {
            val s = sprites[f.piece.id] ?: Spr(f.piece.kind, f.piece.color, f.fromX.toFloat(), f.fromY.toFloat()).also {
                sprites[f.piece.id] = it
            }
            s.fromX = f.fromX.toFloat(); s.fromY = f.fromY.toFloat()
            s.toX = b.x(f.to).toFloat(); s.toY = b.y(f.to).toFloat()
            // The position is set to the start now, so a sprite waiting for its delayed t0 already
            // shows at its source.
            s.x = s.fromX; s.y = s.fromY
            // fall takes longer the further it drops
            val w = (s.fromX - s.toX)
            val h = (s.fromY - s.toY)
            // Duration grows with the fourth root of the distance: a 1-cell drop takes 0.15 s and
            // a 16-cell drop 0.26 s.
            s.dur = 0.11f * sqrt(sqrt(w * w + h * h)) + 0.04f
            // The start is delayed 0.004 s per unit that fromY lies above the target. A drop of 5
            // waits 0.02 s, and sideways or upward moves wait nothing.
            s.t0 = time + ((f.fromY - b.y(f.to)).coerceAtLeast(0)) * 0.004f
            s.mode = 1
            // The stage ends once the last-starting fall is done, plus 0.1 s.
            dur = max(dur, (s.t0 - time) + s.dur + 0.1f)
        }
        stage = 2; stageEnd = time + dur
    }

    private fun praise() {
        // praise by the matches made this move or the chain length
        val key = when {
            // The first true line wins. Seven matches or a chain of 6 picks the top key, while 2
            // matches with a chain of 2 picks none and shows nothing.
            moveMatches >= 7 || chain >= 6 -> "m3.praise3"
            moveMatches >= 5 || chain >= 4 -> "m3.praise2"
            moveMatches >= 3 || chain >= 3 -> "m3.praise1"
            else -> null
        }
        key?.let { onPraise?.invoke(I18n.get(it)) }
    }

    // --- fx plumbing -------------------------------------------------------

    private fun cellCentre(i: Int) = Vector2((b.x(i) + .5f) * cell, (b.y(i) + .5f) * cell)

    /**
     * Bursts n particles in random directions at 120..420 px/s with an extra 120 upward, using the
     * star image for every third one. Size scales with cell / 72, and nothing is added without a
     * glow image.
     */
    private fun sparks(i: Int, color: Color, n: Int, delay: Float = 0f) {
        val glow = M3Art.get("glow") ?: return
        val star = M3Art.get("star") ?: glow
        val c = cellCentre(i)
        for (k in 0 until n) {
            val a = random(0f, MathUtils.PI2)
            val sp = random(120f, 420f)
            particles.add(Particle(
                if (k % 3 == 0) star else glow, c.x, c.y,
                MathUtils.cos(a) * sp, MathUtils.sin(a) * sp + 120f,
                random(0.35f, 0.7f), random(10f, 26f) * cell / 72f, color,
                0f, random(-360f, 360f), -900f, true
            ).also { it.t = -delay })
        }
    }

    /**
     * Throws ten normal-blend star bits upward, at angles between 0.2 and π − 0.2, under a heavier
     * gravity of -1400. kind only picks the colour.
     */
    private fun debris(i: Int, kind: Int, delay: Float) {
        val color = when (kind) {
            1 -> Color.valueOf("f2cf5b")
            2 -> Color.valueOf("b07a3c")
            3 -> Color.valueOf("6b4a2b")
            else -> Color.WHITE
        }
        val r = M3Art.get("star") ?: return
        val c = cellCentre(i)
        for (k in 0 until 10) {
            val a = random(0.2f, MathUtils.PI - 0.2f)
            val sp = random(180f, 380f)
            particles.add(Particle(
                r, c.x, c.y, MathUtils.cos(a) * sp, MathUtils.sin(a) * sp,
                random(0.4f, 0.7f), random(10f, 18f) * cell / 72f, color,
                0f, random(-500f, 500f), -1400f, false
            ).also { it.t = -delay })
        }
    }

    // --- the animation clock -----------------------------------------------

    override fun act(delta: Float) {
        // Steps are capped at 0.05 s, so after a long frame the animations slow down rather than
        // skip ahead.
        super.act(delta)
        val dt = min(delta, 0.05f)
        time += dt
        if (quake > 0f) quake = max(0f, quake - dt)

        // The shake counters run down to zero or just below, and grassIn rises at 4 per second
        // until it is capped at 1.
        for (i in 0 until b.size) {
            if (shake[i] > 0f) shake[i] -= dt
            if (grassIn[i] < 1f) grassIn[i] = min(1f, grassIn[i] + dt * 4f)
        }

        sprites.values.forEach { step(it) }
        val di = dying.iterator()
        // Dying sprites are stepped like live ones and removed the moment their animation marks
        // them dead.
        while (di.hasNext()) { val s = di.next(); step(s); if (s.dead) di.remove() }

        val pi = particles.iterator()
        while (pi.hasNext()) {
            val p = pi.next()
            p.t += dt
            // A particle still waiting out its delay is neither moved nor removed.
            if (p.t < 0f) continue
            p.vy += p.grav * dt; p.x += p.vx * dt; p.y += p.vy * dt; p.rot += p.vr * dt
            // Horizontal drag of 1.5% is applied per act() call, so its strength depends on the
            // frame rate.
            p.vx *= 0.985f
            if (p.t >= p.life) pi.remove()
        }

        val fi = flyers.iterator()
        while (fi.hasNext()) {
            val f = fi.next()
            f.t += dt
            if (f.t >= f.delay + 0.55f) { fi.remove(); M3Sfx.collect() }
        }

        val xi = fxs.iterator()
        while (xi.hasNext()) {
            val f = xi.next()
            f.t += dt
            // Effects spawn their trail particles before the finished ones are removed.
            trail(f, dt)
            if (f.t >= f.dur) xi.remove()
        }

        // The failed-swap bounce has ended, so the idle timer restarts from here.
        if (swapBack != null && time >= stageEnd) { swapBack = null; idleSince = time }

        when (stage) {
            // The end of clearing starts the fall only when this phase has falls; otherwise it
            // goes straight to the next phase.
            1 -> if (time >= stageEnd) {
                val p = current
                if (p != null && p.falls.isNotEmpty()) startFall(p) else next()
            }
            2 -> if (time >= stageEnd) {
                // snap any stragglers home, then the queue's next beat
                for (s in sprites.values) if (s.mode == 1) { s.x = s.toX; s.y = s.toY; s.mode = 0 }
                next()
            }
            // The end of the swap slide releases the queue.
            3 -> if (time >= stageEnd) { stage = 0; next() }
        }

        // after a while idle, show a hint
        if (!busy && !locked && aiming == null && hint == null && time - idleSince > hintAfter && !b.won && b.moves > 0) {
            // A hint is sought only when the view is idle, unlocked and not aiming, with no hint
            // shown, after hintAfter seconds, while the game is not won and moves remain. If
            // bestHint finds nothing, the timer restarts and the search retries after another
            // hintAfter.
            hint = bestHint()
            if (hint == null) idleSince = time
        }
    }

    /**
     * p is the tween progress clamped to 0..1, and a zero duration counts as finished. Before t0
     * nothing changes, except that a growing sprite is held at scale 0.
     */
    private fun step(s: Spr) {
        val p = if (s.dur <= 0f) 1f else ((time - s.t0) / s.dur).coerceIn(0f, 1f)
        if (time < s.t0) { if (s.mode == 5) s.scale = 0f; return }
        when (s.mode) {
            1 -> {
                // A quadratic ease-in speeds the piece up as it falls. On landing it switches to
                // mode 7 for a 0.16 s settle.
                val k = p * p
                s.x = lerp(s.fromX, s.toX, k); s.y = lerp(s.fromY, s.toY, k)
                s.scale = 1f
                if (p >= 1f) { s.x = s.toX; s.y = s.toY; s.mode = 7; s.t0 = time; s.dur = 0.16f }
            }
            2 -> {
                val k = Interpolation.sine.apply(p)
                s.x = lerp(s.fromX, s.toX, k); s.y = lerp(s.fromY, s.toY, k)
                if (p >= 1f) s.mode = 0
            }
            3 -> {
                // The scale rises to 1.28 at p = 0.35, then shrinks to 0 by p = 1, while alpha
                // falls to 0.7.
                s.scale = if (p < 0.35f) 1f + p * 0.8f else 1.28f * (1f - (p - 0.35f) / 0.65f)
                s.alpha = 1f - p * 0.3f
                if (p >= 1f) s.dead = true
            }
            4 -> {
                // The piece accelerates toward the meeting cell and shrinks to half size as it
                // arrives.
                val k = Interpolation.pow2In.apply(p)
                s.x = lerp(s.fromX, s.toX, k); s.y = lerp(s.fromY, s.toY, k)
                s.scale = 1f - p * 0.5f
                if (p >= 1f) s.dead = true
            }
            5 -> {
                // swingOut overshoots past 1 before settling, and the scale is forced to exactly 1
                // at the end.
                s.scale = Interpolation.swingOut.apply(p)
                if (p >= 1f) { s.scale = 1f; s.mode = 0 }
            }
            6 -> {
                // p from 0 to 0.5 maps to 0..1 outward, and from 0.5 to 1 maps back; for example,
                // p = 0.75 gives 0.5.
                val k = Interpolation.sine.apply(if (p < 0.5f) p * 2f else 2f - p * 2f)
                s.x = lerp(s.fromX, s.toX, k); s.y = lerp(s.fromY, s.toY, k)
                if (p >= 1f) { s.x = s.fromX; s.y = s.fromY; s.mode = 0 }
            }
            7 -> {
                // The squash itself is computed in drawSpr from t0 and dur; this branch only keeps
                // scale and rotation neutral until the settle ends.
                s.scale = 1f; s.rot = 0f
                if (p >= 1f) s.mode = 0
            }
        }
    }

    /**
     * Linear blend from a toward b; k = 0 gives a and k = 1 gives b.
     */
    private fun lerp(a: Float, b: Float, k: Float) = a + (b - a) * k

    /** Dust behind a tractor's two ends, glitter behind a bee. */
    private fun trail(f: Fx, dt: Float) {
        // Particles spawn at a random rate tied to dt. At dt 0.016 the chance per frame is 0.64,
        // and at dt 0.025 or more every frame spawns.
        val glow = M3Art.get("glow") ?: return
        if (MathUtils.random() > dt * 40f) return
        when (f.kind) {
            M3Kind.TRACTOR_H, M3Kind.TRACTOR_V -> {
                // One dust puff goes at each end of the sweep.
                val span = tractorEnds(f)
                for (end in listOf(Pair(span[0], span[1]), Pair(span[2], span[3]))) {
                    particles.add(Particle(glow, end.first, end.second,
                        random(-30f, 30f), random(20f, 90f), 0.5f, 0.5f * cell, Color(0.92f, 0.82f, 0.62f, 0.7f),
                        0f, 0f, 0f, false))
                }
            }
            M3Kind.BEE -> beePos(f)?.let { p ->
                particles.add(Particle(M3Art.get("star") ?: glow, p.first, p.second,
                    random(-40f, 40f), random(-40f, 40f), 0.4f, cell * 0.3f, Color.valueOf("fff3a0"),
                    0f, 0f, 0f, true))
            }
            else -> {}
        }
    }

    /** The two ends of a tractor's sweep — it runs both ways along the line. */
    private fun tractorEnds(f: Fx): FloatArray {
        // Returns {x0, y0, x1, y1} in local pixels. Both ends start at the source cell's centre
        // and spread with ease-in to 1.1 times the board's longer side, which carries them off the
        // board by p = 1.
        val c = cellCentre(f.at)
        val p = (f.t / f.dur).coerceIn(0f, 1f)
        val reach = max(b.w, b.h).toFloat() * cell
        val k = Interpolation.pow2In.apply(p) * reach * 1.1f
        return when (f.kind) {
            M3Kind.TRACTOR_H -> floatArrayOf(c.x - k, c.y, c.x + k, c.y)
            else -> floatArrayOf(c.x, c.y - k, c.x, c.y + k)
        }
    }

    /**
     * Returns null when the bee has no target. The bee holds for 0.08 s, then eases along a
     * straight line lifted by a sine arc of up to 2.2 cells at the middle. k reaches 1 at t = dur
     * − 0.04, which is 0.51 s for a 0.55 s bee.
     */
    private fun beePos(f: Fx): Pair<Float, Float>? {
        if (f.to < 0) return null
        val from = cellCentre(f.at); val to = cellCentre(f.to)
        // fly in an arc from the first cell to the second
        val linger = 0.08f
        val k = ((f.t - linger) / (f.dur - 0.12f)).coerceIn(0f, 1f)
        val e = Interpolation.sine.apply(k)
        val arc = MathUtils.sin(k * MathUtils.PI) * cell * 2.2f
        return Pair(lerp(from.x, to.x, e), lerp(from.y, to.y, e) + arc)
    }

    // --- hints -------------------------------------------------------------

    private fun bestHint(): Pair<Int, Int>? {
        // Returns any move whose two cells are equal, a special set off in place, first. Otherwise
        // it returns the pair with the greatest lineLen, and ties keep the first pair maxByOrNull
        // meets.
        val moves = b.allMoves()
        if (moves.isEmpty()) return null
        // a special tapped in place comes first
        moves.firstOrNull { it.first == it.second }?.let { return it }
        // otherwise the swap that lines up the most pieces
        return moves.maxByOrNull { lineLen(it.first, it.second) }
    }

    /**
     * Estimates the longest line the swap would make, returning 3 if either piece is not plain.
     * Otherwise each piece's colour is measured at the other's cell: runs are counted outward in
     * both directions on each axis, and the longer axis plus one is kept. The skip cell ends a run
     * at the moving piece's old cell, because a different piece will sit there. For example, two
     * matching pieces on one side of b and one on the other give 2 + 1 + 1 = 4.
     */
    private fun lineLen(a: Int, b: Int): Int {
        val pa = this.b.piece[a] ?: return 0
        val pb = this.b.piece[b] ?: return 0
        if (!pa.plain || !pb.plain) return 3
        // pieces of `color` in a row from `start`, stopping at `skip`
        fun run(start: Int, color: Int, dx: Int, dy: Int, skip: Int): Int {
            var n = 0; var x = this.b.x(start) + dx; var y = this.b.y(start) + dy
            while (true) {
                val i = this.b.at(x, y)
                // A negative index or the skipped cell ends the run.
                if (i < 0 || i == skip) break
                val q = this.b.piece[i] ?: break
                if (!q.plain || q.color != color) break
                n++; x += dx; y += dy
            }
            return n
        }
        // the longest line a piece of `color` would make sitting at `start`
        fun best(start: Int, color: Int, skip: Int): Int =
            max(run(start, color, 1, 0, skip) + run(start, color, -1, 0, skip),
                run(start, color, 0, 1, skip) + run(start, color, 0, -1, skip)) + 1
        // this.b is needed because the parameters a and b shadow the board.
        return max(best(b, pa.color, a), best(a, pb.color, b))
    }

    // --- appearing pieces ----------------------------------------------------

    /** New pieces grow into their cells one after another, replacing whatever sat there. */
    fun appear(made: List<Pair<M3Piece, Int>>) {
        // For each new piece, any sprite sitting exactly on the target cell is marked dead and
        // removed, then a growing sprite is added. The k-th piece starts 0.35 + 0.25k s from now,
        // so the third starts at 0.85 s, and its sparks are delayed the same.
        for ((k, pair) in made.withIndex()) {
            val (piece, at) = pair
            sprites.values.firstOrNull {
                kotlin.math.abs(it.x - b.x(at)) < 0.01f && kotlin.math.abs(it.y - b.y(at)) < 0.01f
            }?.let { it.dead = true }
            // This removes every sprite flagged dead, including the one just flagged.
            sprites.entries.removeIf { it.value.dead }
            val s = Spr(piece.kind, piece.color, b.x(at).toFloat(), b.y(at).toFloat())
            s.mode = 5; s.t0 = time + 0.35f + k * 0.25f; s.dur = 0.45f; s.scale = 0f
            sprites[piece.id] = s
            sparks(at, Color.valueOf("ffe27a"), 14, 0.35f + k * 0.25f)
        }
    }

    // --- drawing ------------------------------------------------------------

    override fun draw(batch: Batch, parentAlpha: Float) {
        // a blast quake jiggles the whole board — everything together
        val jx = if (quake > 0f) random(-1f, 1f) * quake * 14f else 0f
        // Quake shifts the whole board by up to quake × 14 px each frame in a random direction; at
        // 0.45 that is about 6 px.
        val jy = if (quake > 0f) random(-1f, 1f) * quake * 14f else 0f
        val ox = x + jx; val oy = y + jy

        // Without a tile image, the board background and the aiming reticles are both skipped.
        val tile = M3Art.get("tile")

        // 1) the board — a dark rim, a lighter border, then the checkered cells
        if (tile != null) {
            // Every rim is drawn in the first pass, so the lighter borders of the second pass
            // cover the rims where neighbouring cells overlap. Rims overhang 0.13 cell, borders
            // 0.06.
            for (pass in 0 until 2) {
                for (i in 0 until b.size) {
                    if (!b.active[i]) continue
                    val cx = ox + b.x(i) * cell; val cy = oy + b.y(i) * cell
                    if (pass == 0) {
                        batch.setColor(0.42f, 0.25f, 0.12f, 0.92f * parentAlpha)
                        batch.draw(tile, cx - 0.13f * cell, cy - 0.13f * cell, 1.26f * cell, 1.26f * cell)
                    } else {
                        batch.setColor(0.86f, 0.66f, 0.38f, 1f * parentAlpha)
                        batch.draw(tile, cx - 0.06f * cell, cy - 0.06f * cell, 1.12f * cell, 1.12f * cell)
                    }
                }
            }
            for (i in 0 until b.size) {
                if (!b.active[i]) continue
                val cx = ox + b.x(i) * cell; val cy = oy + b.y(i) * cell
                // Cells alternate two tints by the parity of b.x + b.y, each inset 1.5 px from its
                // edges.
                if ((b.x(i) + b.y(i)) % 2 == 0) batch.setColor(1f, 0.96f, 0.86f, 1f * parentAlpha)
                else batch.setColor(0.97f, 0.9f, 0.76f, 1f * parentAlpha)
                batch.draw(tile, cx + 1.5f, cy + 1.5f, cell - 3f, cell - 3f)
            }
        }

        // 2) grass under everything
        val grassR = M3Art.get("grass")
        val iceR = M3Art.get("ice")
        for (i in 0 until b.size) {
            if (!b.active[i]) continue
            val cx = ox + b.x(i) * cell; val cy = oy + b.y(i) * cell
            if (grass[i] && grassR != null) {
                val k = grassIn[i]
                if (k > 0f) {
                    // swingOut briefly grows the grass past full size.
                    val s = Interpolation.swingOut.apply(k.coerceIn(0f, 1f))
                    batch.setColor(1f, 1f, 1f, 1f * parentAlpha)
                    batch.draw(grassR, cx + cell / 2 - cell * .48f * s, cy + cell / 2 - cell * .48f * s, cell * .96f * s, cell * .96f * s)
                }
            }
        }

        // -1 stands for "no hint" and matches no cell index.
        val hc = hint?.first ?: -1; val hb = hint?.second ?: -1

        // Pending draws are flushed before clipping, so only the pieces are cut by the scissor.
        // Anything more than 0.05 cell above the top edge, or 0.15 cell beyond the other edges, is
        // cut off.
        batch.flush()
        val clipped = clipBegin(ox - cell * .15f, oy - cell * .15f, width + cell * .3f, height + cell * .2f)
        // Dying sprites are drawn first, so they sit beneath live pieces.
        for (s in dying) drawSpr(batch, s, ox, oy, parentAlpha, 0f)
        for ((_, s) in sprites) {
            // A grown piece whose start time has not arrived stays invisible.
            if (s.mode == 5 && time < s.t0) continue
            // The cell is found by rounding the sprite's position, and the hint and selection
            // wiggles apply only to sprites in mode 0.
            val at = b.at(s.x.roundToInt(), s.y.roundToInt())
            var wig = if (hint != null && s.mode == 0 && (at == hc || at == hb)) {
                MathUtils.sin((time - idleSince) * 9f) * 0.08f
            } else 0f
            // A selected piece's wiggle replaces any hint wiggle.
            if (at == selected && s.mode == 0) wig = 0.04f + MathUtils.sin(time * 6f) * 0.05f
            drawSpr(batch, s, ox, oy, parentAlpha, wig)
        }
        // The scissor is ended only when clipBegin actually opened one.
        if (clipped) { batch.flush(); clipEnd() }

        // 3) ice over the pieces; 4) obstacles over *that*
        if (iceR != null) {
            for (i in 0 until b.size) {
                if (!b.active[i] || frost[i] <= 0) continue
                val cx = ox + b.x(i) * cell; val cy = oy + b.y(i) * cell
                // Frost of 2 or more draws bluer and more opaque than a single layer.
                batch.setColor(if (frost[i] >= 2) Color(0.62f, 0.82f, 1f, 0.82f * parentAlpha) else Color(0.78f, 0.9f, 1f, 0.55f * parentAlpha))
                batch.draw(iceR, cx + 2f, cy + 2f, cell - 4f, cell - 4f)
            }
        }
        for (i in 0 until b.size) {
            if (!b.active[i]) continue
            val cx = ox + b.x(i) * cell; val cy = oy + b.y(i) * cell
            val sh = shake[i]
            // The obstacle shifts sideways only, its swing shrinking as the shake counter runs
            // out.
            val jx2 = if (sh > 0f) MathUtils.sin(sh * 60f) * shake[i] * 14f else 0f
            // block kinds: 1 hay · 2 crate · 3 mud
            val br = when (block[i]) {
                1 -> M3Art.get(if (layers[i] >= 2) "hay2" else "hay1")
                // Crate art is chosen by layers clamped to 1..3.
                2 -> M3Art.get("crate${layers[i].coerceIn(1, 3)}")
                3 -> M3Art.get("mud")
                else -> null
            }
            if (br != null) {
                batch.setColor(1f, 1f, 1f, parentAlpha)
                batch.draw(br, cx + jx2 + 1f, cy + 1f, cell - 2f, cell - 2f)
            }
            if (fence[i]) {
                M3Art.get("fence")?.let {
                    batch.setColor(1f, 1f, 1f, parentAlpha)
                    // The fence is drawn 0.8 cell tall, starting slightly below the cell's bottom
                    // edge.
                    batch.draw(it, cx + jx2, cy - cell * .02f, cell, cell * .8f)
                }
            }
        }

        // 5) aiming reticles shimmer over the whole board
        if (aiming != null && tile != null) {
            // The reticle alpha pulses between 0.08 and 0.28.
            batch.setColor(1f, 0.95f, 0.5f, (0.18f + MathUtils.sin(time * 5f) * 0.1f) * parentAlpha)
            for (i in 0 until b.size) {
                if (!b.active[i]) continue
                val cx = ox + b.x(i) * cell + 3f; val cy = oy + b.y(i) * cell + 3f
                batch.draw(tile, cx, cy, cell - 6f, cell - 6f)
            }
        }

        // 6) the specials' effects, over the pieces — splash and light
        drawFx(batch, ox, oy, parentAlpha)

        // 7) debris and sparks, plain first, then additive
        val src = batch.blendSrcFunc; val dst = batch.blendDstFunc
        // Two passes draw all normal-blend particles before the additive ones, so the blend
        // function changes only twice. The saved src and dst restore the batch's previous blend.
        for (additive in listOf(false, true)) {
            if (additive) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            for (p in particles) {
                if (p.t < 0f || p.additive != additive) continue
                // Alpha falls with the square of age, and size shrinks to 60% by the end of life.
                val a = p.t / p.life
                batch.setColor(p.color.r, p.color.g, p.color.b, p.color.a * (1f - a * a) * parentAlpha)
                val s = p.size * (1f - a * 0.4f)
                batch.draw(p.r, ox + p.x - s / 2, oy + p.y - s / 2, s / 2, s / 2, s, s, 1f, 1f, p.rot)
            }
            if (additive) batch.setBlendFunction(src, dst)
        }

        // 8) cleared pieces fly to their goal counters
        for (pr in flyers) {
            // A flyer still inside its delay is not drawn.
            if (pr.t < pr.delay) continue
            // The path arcs up to 80 px at mid-flight while the picture shrinks from 0.9 to 0.55
            // cell.
            val k = ((pr.t - pr.delay) / 0.55f).coerceIn(0f, 1f)
            val e = Interpolation.pow2In.apply(k)
            val arc = MathUtils.sin(k * MathUtils.PI) * 80f
            // flyers travel in stage coordinates; we draw in this actor's own
            val x = lerp(pr.x0, pr.x1, e); val y = lerp(pr.y0, pr.y1, e) + arc
            // The position is converted back to local coordinates and drawn from this.x and this.y
            // rather than the quaking origin, so flyers do not shake.
            val p = stageToLocalCoordinates(Vector2(x, y))
            val s = cell * (0.9f - k * 0.35f)
            batch.setColor(1f, 1f, 1f, 1f * parentAlpha)
            batch.draw(pr.r, this.x + p.x - s / 2, this.y + p.y - s / 2, s, s)
        }

        // The batch colour is reset so later actors draw untinted.
        batch.color = Color.WHITE
    }

    /**
     * Draws one sprite centred on its cell position, with scale, squash, pulse and wiggle combined
     * into the final scale and rotation.
     */
    private fun drawSpr(batch: Batch, s: Spr, ox: Float, oy: Float, parentAlpha: Float, wiggle: Float) {
        val r = M3Art.pieceRegion(s.kind, s.color) ?: return
        val cx = ox + (s.x + .5f) * cell; val cy = oy + (s.y + .5f) * cell
        // the settle — a small squash when a piece comes to rest
        val settle = if (s.mode == 7) 0.13f * MathUtils.sin(((time - s.t0) / s.dur).coerceIn(0f, 1f) * MathUtils.PI) else 0f
        // At the middle of the settle, the piece is 1.13 wide and 0.87 tall.
        var sx = s.scale * (1f + settle); var sy = s.scale * (1f - settle)
        // a piece caught mid-fall stretches as it goes
        if (s.mode == 1) { sy *= 1.04f; sx *= 0.97f }
        // specials pulse
        if (s.kind.special && s.mode == 0) {
            // The pulse phase is offset by position, so neighbouring specials do not pulse in
            // step.
            val pulse = 1f + 0.04f * MathUtils.sin(time * 4f + s.x + s.y)
            sx *= pulse; sy *= pulse
            // a gentle gold halo behind them
            M3Art.get("glow")?.let { g ->
                val oldSrc = batch.blendSrcFunc; val oldDst = batch.blendDstFunc
                // The halo uses additive blending, and the previous blend is restored right after.
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                batch.setColor(1f, 0.85f, 0.4f, (0.35f + 0.15f * MathUtils.sin(time * 3f + s.x)) * parentAlpha)
                batch.draw(g, cx - cell * .65f, cy - cell * .65f, cell * 1.3f, cell * 1.3f)
                batch.setBlendFunction(oldSrc, oldDst)
            }
        }
        // hint or selection wiggle on top of the sprite's own rotation
        val rot = s.rot + wiggle * 180f
        val tiltV = if (s.kind == M3Kind.TRACTOR_V) 90f else 0f       // the vertical tractor is the horizontal art turned
        batch.setColor(1f, 1f, 1f, parentAlpha * s.alpha)
        // rw and rh keep the region's aspect ratio inside size; a 100 × 50 region at size 60 draws
        // 60 × 30.
        val size = cell * if (s.kind == M3Kind.DUCK) .86f else if (s.kind.special) .92f else .84f
        val rw = size * r.regionWidth / max(r.regionWidth, r.regionHeight)
        val rh = size * r.regionHeight / max(r.regionWidth, r.regionHeight)
        batch.draw(r, cx - rw / 2, cy - rh / 2, rw / 2, rh / 2, rw, rh, sx, sy, rot + tiltV)

        // a tractor's two direction arrows
        if ((s.kind == M3Kind.TRACTOR_H || s.kind == M3Kind.TRACTOR_V) && s.mode != 3) {
            // The arrows are hidden while the piece pops. They sit 0.43 cell on either side,
            // turned outward by 0/180 or 90/270 degrees.
            M3Art.get("arrow")?.let { ar ->
                val asz = cell * .30f; val off = cell * .43f
                batch.setColor(1f, 1f, 1f, parentAlpha * s.alpha)
                val v = s.kind == M3Kind.TRACTOR_V
                for (sign in intArrayOf(-1, 1)) {
                    val rot2 = if (v) (if (sign > 0) 90f else 270f) else (if (sign > 0) 0f else 180f)
                    batch.draw(ar, cx + (if (v) 0f else sign * off) - asz / 2, cy + (if (v) sign * off else 0f) - asz / 2,
                        asz / 2, asz / 2, asz, asz, 1f, 1f, rot2)
                }
            }
        }
    }

    /**
     * Draws each running effect at the quaking origin. Every branch that switches to additive
     * blending restores the saved functions before drawing normal sprites.
     */
    private fun drawFx(batch: Batch, ox: Float, oy: Float, parentAlpha: Float) {
        val glow = M3Art.get("glow") ?: return
        val src = batch.blendSrcFunc; val dst = batch.blendDstFunc
        for (f in fxs) {
            val p = (f.t / f.dur).coerceIn(0f, 1f)
            when (f.kind) {
                M3Kind.TRACTOR_H, M3Kind.TRACTOR_V -> {
                    val span = tractorEnds(f)
                    val horiz = f.kind == M3Kind.TRACTOR_H
                    // the sweep itself: a bright strip that fades as the tractors run out
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                    // The strip fades linearly as the sweep runs out.
                    batch.setColor(1f, 0.9f, 0.55f, (1f - p) * 0.55f * parentAlpha)
                    val c = cellCentre(f.at)
                    if (horiz) batch.draw(glow, ox + span[0], oy + c.y - cell * .55f, span[2] - span[0], cell * 1.1f)
                    else batch.draw(glow, ox + c.x - cell * .55f, oy + span[1], cell * 1.1f, span[3] - span[1])
                    batch.setBlendFunction(src, dst)
                    // and the two tractors riding it, pointing their ways
                    M3Art.get("tractor")?.let { ar ->
                        batch.setColor(1f, 1f, 1f, parentAlpha)
                        val asz = cell * .95f
                        if (horiz) {
                            batch.draw(ar, ox + span[2] - asz / 2, oy + span[3] - asz / 2, asz, asz)
                            // A negative width mirrors the left tractor, so its x is shifted by
                            // +asz/2 instead of −asz/2.
                            batch.draw(ar, ox + span[0] + asz / 2, oy + span[1] - asz / 2, -asz, asz)
                        } else {
                            // The vertical tractors reuse the horizontal art, turned 90 and 270
                            // degrees.
                            batch.draw(ar, ox + span[2] - asz / 2, oy + span[3] - asz / 2, asz / 2, asz / 2, asz, asz, 1f, 1f, 90f)
                            batch.draw(ar, ox + span[0] - asz / 2, oy + span[1] - asz / 2, asz / 2, asz / 2, asz, asz, 1f, 1f, 270f)
                        }
                    }
                }
                M3Kind.BEE -> {
                    // A bee with no target draws nothing.
                    val pos = beePos(f) ?: continue
                    M3Art.get("bee")?.let { bee ->
                        batch.setColor(1f, 1f, 1f, parentAlpha)
                        val sz = cell * .9f
                        val rot = MathUtils.sin(time * 30f) * 6f
                        batch.draw(bee, ox + pos.first - sz / 2, oy + pos.second - sz / 2, sz / 2, sz / 2, sz, sz, 1f, 1f, rot)
                    }
                }
                M3Kind.PUMPKIN -> {
                    val c = cellCentre(f.at)
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                    // The blast grows quickly at first to 5 cells wide, or 7 for a combo.
                    val radius = (if (f.combo) 7f else 5f) * cell * Interpolation.pow2Out.apply(p)
                    batch.setColor(1f, 0.6f, 0.2f, (1f - p) * 0.9f * parentAlpha)
                    batch.draw(glow, ox + c.x - radius / 2, oy + c.y - radius / 2, radius, radius)
                    M3Art.get("ring")?.let { ring ->
                        batch.setColor(1f, 0.9f, 0.6f, (1f - p) * parentAlpha)
                        batch.draw(ring, ox + c.x - radius / 2, oy + c.y - radius / 2, radius, radius)
                    }
                    batch.setBlendFunction(src, dst)
                }
                M3Kind.SUNFLOWER -> {
                    val c = cellCentre(f.at)
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                    // a thin beam out to each cleared cell, one after another, in cycling tints
                    for ((n, cell2) in f.cells.withIndex()) {
                        // Beam n starts at p = n / size × 0.45 and runs over 0.4 of the effect.
                        // With 10 cells, the last beam begins at p = 0.405. Each beam reaches full
                        // length by half its run and fades as it goes.
                        val local = ((p - n.toFloat() / f.cells.size.coerceAtLeast(1) * 0.45f) / 0.4f).coerceIn(0f, 1f)
                        if (local <= 0f) continue
                        val t2 = cellCentre(cell2)
                        val dx = t2.x - c.x; val dy = t2.y - c.y
                        val len = sqrt(dx * dx + dy * dy) * min(1f, local * 2f)
                        val rot = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees
                        // The tint advances six steps per second and is offset per beam.
                        val col = M3Art.TINTS[(n + (time * 6).toInt()) % 6]
                        batch.setColor(col.r, col.g, col.b, (1f - local) * 0.9f * parentAlpha)
                        // The origin is at the beam's left middle, so it rotates about the source
                        // cell's centre.
                        batch.draw(glow, ox + c.x, oy + c.y - cell * .09f, 0f, cell * .09f, len, cell * .18f, 1f, 1f, rot)
                    }
                    // and a fat circle blooming out as they go
                    batch.setColor(1f, 0.95f, 0.6f, (1f - p) * parentAlpha)
                    // The circle grows from 1.8 to 4.8 cells across.
                    val r2 = cell * 3f * (0.6f + p)
                    batch.draw(glow, ox + c.x - r2 / 2, oy + c.y - r2 / 2, r2, r2)
                    batch.setBlendFunction(src, dst)
                    // the flower grows and spins
                    M3Art.get("sunflower")?.let { s ->
                        batch.setColor(1f, 1f, 1f, (1f - p * p) * parentAlpha)
                        val sz = cell * (1f + p * 0.6f)
                        // The flower spins once per second and fades with the square of progress.
                        batch.draw(s, ox + c.x - sz / 2, oy + c.y - sz / 2, sz / 2, sz / 2, sz, sz, 1f, 1f, time * 360f)
                    }
                }
                M3Kind.PLAIN -> {
                    val c = cellCentre(f.at)
                    M3Art.get("shovel")?.let { sh ->
                        val fade = 1f - p
                        batch.setColor(1f, 1f, 1f, fade * parentAlpha)
                        // The shovel starts 0.6 cell above the centre and sinks to it as it fades,
                        // tilting from −30 to 10 degrees.
                        val sz = cell * 1.1f
                        // the shovel digs down into the cell as it fades
                        batch.draw(sh, ox + c.x - sz / 3, fade * cell * 0.6f + (oy + c.y - sz / 4), sz / 2, sz / 2, sz, sz, 1f, 1f, -30f + p * 40f)
                    }
                }
                else -> {}
            }
        }
        // The tint is reset to white after the effects.
        batch.setColor(Color.WHITE)
    }

    // --- input -------------------------------------------------------------

    private fun cellAt(sx: Float, sy: Float): Int {
        // Takes local pixel coordinates. A negative sx or sy returns -1, because truncation toward
        // zero would otherwise map small negative values to cell 0.
        val cx = (sx / cell).toInt(); val cy = (sy / cell).toInt()
        if (sx < 0 || sy < 0) return -1
        // Off-board or inactive cells also return -1.
        val i = b.at(cx, cy)
        return if (i >= 0 && b.active[i]) i else -1
    }

    /**
     * Tracks one touch from the first pointer. A drag past 0.32 cell becomes a swap toward its
     * dominant direction, and a release on the same cell without dragging is a tap.
     */
    inner class Input : InputListener() {
        private var down = -1
        private var downX = 0f; private var downY = 0f
        private var moved = false

        override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            // Returning true makes scene2d send this touch's drag and up events to this listener.
            if (pointer != 0) return false
            down = cellAt(x, y); downX = x; downY = y; moved = false
            // Any touch restarts the idle timer and clears the hint.
            idleSince = time; hint = null
            return true
        }

        override fun touchDragged(event: InputEvent, x: Float, y: Float, pointer: Int) {
            if (down < 0 || moved || busy || locked || aiming != null) return
            val dx = x - downX; val dy = y - downY
            // Drags shorter than 0.32 cell on both axes are ignored.
            if (max(abs(dx), abs(dy)) < cell * .32f) return
            moved = true
            // the swipe names the direction from the start cell
            val col = b.x(down) + if (abs(dx) > abs(dy)) if (dx > 0) 1 else -1 else 0
            val row = b.y(down) + if (abs(dy) >= abs(dx)) if (dy > 0) 1 else -1 else 0
            val to = b.at(col, row)
            if (to >= 0 && b.active[to]) {
                selected = -1
                onMove?.invoke(down, to)
            }
        }

        override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
            // A tap counts only without dragging, on a valid start cell, while the view is free
            // and unlocked.
            if (moved || down < 0 || busy || locked) return
            val i = cellAt(x, y)
            if (i != down) return
            // While aiming, a tap picks the cell and does nothing else.
            if (aiming != null) { onAim?.invoke(i); return }
            val p = b.piece[i]
            when {
                // A tap next to the selected piece swaps the two.
                selected >= 0 && b.adjacent(selected, i) -> {
                    val from = selected; selected = -1
                    onMove?.invoke(from, i)
                }
                // tap a special to set it off in place
                p != null && p.kind.special && !b.fence[i] -> {
                    selected = -1
                    onMove?.invoke(i, i)
                }
                p != null && !b.fence[i] -> {
                    // Any other piece becomes the selection, replacing the previous one.
                    selected = i; M3Sfx.select()
                }
            }
        }
    }

    companion object {
        /**
         * Shares MathUtils' random generator with the rest of the view.
         */
        private fun random(a: Float, b: Float) = MathUtils.random(a, b)
    }
}
