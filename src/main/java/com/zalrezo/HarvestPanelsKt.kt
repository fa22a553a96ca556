/*
 * Builds the scene2d screens of the match-three mini game: a hall with lives, the level button,
 * chest progress and streak; a start dialog with the level's goals and optional pre-boosters; the
 * board screen with its side rails; and dialogs for having no lives, running out of moves,
 * failing, winning and leaving. Control runs from the hall through openStart to openBoard and
 * boardScreen, and the M3View callbacks (onMove, onSettled, onAim, onGoals, onPraise) then lead to
 * finish, won, outOfMoves or failed. Progress lives in p.farm.harvest and is written with
 * p.g.save() after each change. M3Play.live points at the board in play and is cleared whenever a
 * level ends or is left. The file-level m3Back sends the back action to the current board's leave
 * handler, and between() may show an interstitial before returning to the hall.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import kotlin.math.max
import kotlin.math.min

private val M3GOLD = Color.valueOf("ffd23f")

private val M3PANEL = Color(0.16f, 0.09f, 0.04f, 0.55f)

/**
 * Number of chapters the chapter label cycles through, at 20 levels each; level 201 gives (200 /
 * 20) % 10 + 1 = chapter 1 again.
 */
private const val CHAPTERS = 10

// level on which each goal type first shows up (gets a one-time tip)
private val FIRSTS = mapOf(
  M3Goal.HAY to 3, M3Goal.CRATE to 11, M3Goal.GRASS to 21, M3Goal.FENCE to 31,
  M3Goal.DUCK to 41, M3Goal.FROST to 61, M3Goal.MUD to 81
)

/**
 * Set once the m3moves=0 test argument has jumped straight onto the board, so that shortcut fires
 * only once per process.
 */
private var devBoard = false

/**
 * Back handler used by the board panel; boardScreen replaces it with a guarded call to its leave
 * function, and until then it does nothing.
 */
private var m3Back: () -> Unit = {}

/**
 * Missing art falls back to an empty TextureRegion, so the Image constructors never receive null.
 */
private fun m3Region(name: String): TextureRegion = M3Art.get(name) ?: TextureRegion()

/**
 * Maps pre-level booster ids to the art of the piece they place, e.g. "pre_tractor" to "tractor";
 * any other id is already an art name.
 */
private fun boosterRegion(id: String): String = when (id) {
  "pre_sunflower" -> "sunflower"; "pre_tractor" -> "tractor"; "pre_pumpkin" -> "pumpkin"; else -> id
}

/**
 * Scaling.fit keeps the region's aspect ratio inside the square of the given size.
 */
private fun m3Img(name: String, size: Float): Image = Image(TextureRegionDrawable(m3Region(name)), Scaling.fit).apply { setSize(size, size) }

/**
 * Null goal art becomes an empty image; the region equal to the "ice" art from M3Art is tinted
 * pale blue.
 */
private fun m3Img(region: TextureRegion?, size: Float): Image {
  val r = region ?: TextureRegion()
  val img = Image(TextureRegionDrawable(r), Scaling.fit).apply { setSize(size, size) }
  if (region != null && region == M3Art.get("ice")) img.color = Color(0.62f, 0.82f, 1f, 1f)
  return img
}

/**
 * Builds a modal dialog over host: a full-size dimming image that takes touches, then a window
 * centred on the panel that grows from 85% scale with a swing-out. Returns the window's body table
 * for content and a shut function that removes the whole group and then runs onClose. When
 * closable is false, the window's "close" actor is removed and its callback does nothing, so only
 * code holding shut can dismiss it.
 */
private fun m3Dialog(p: Panels, host: Group, title: String, w: Float, h: Float, closable: Boolean = true,
                     onClose: () -> Unit = {}): Pair<Table, () -> Unit> {
  val group = Group().apply { setSize(p.w, p.h) }
  val dim = Image(p.hud.white).apply { color = Color(0f, 0f, 0f, 0.55f); setSize(p.w, p.h); touchable = Touchable.enabled }
  group.addActor(dim)
  // lateinit because the window callback captures shut before it is assigned; that callback only
  // runs on user input, after the assignment below.
  lateinit var shut: () -> Unit
  val (win, body) = p.ui.window(title, w, h) { if (closable) shut() }
  win.setPosition((p.w - w) / 2f, (p.h - h) / 2f)
  if (!closable) win.findActor<Actor>("close")?.remove()
  // Transform must be on for setScale and the scale action to affect how the window is drawn.
  win.isTransform = true
  win.setOrigin(Align.center); win.setScale(0.85f)
  win.addAction(Actions.scaleTo(1f, 1f, 0.22f, Interpolation.swingOut))
  group.addActor(win); host.addActor(group)
  Sfx.open()
  shut = {
    group.remove()
    onClose()
  }
  return body to shut
}

/**
 * Shown when lives run out or "+" is tapped. The hearts are a snapshot taken at open, while the
 * live label recomputes the countdown every frame. A rewarded video grants a life, and the cash
 * button calls h.refill at a price of 9. Both success paths save, close the dialog and rebuild the
 * hall so its hearts and button update.
 */
private fun livesDialog(p: Panels, host: Group) {
  val h = p.farm.harvest
  val (c, shut) = m3Dialog(p, host, I18n.get("m3.no_lives"), 600f, 420f)
  val hearts = Table()
  for (i in 0 until Harvest.LIVES) {
    val heart = p.ui.itemIcon("heart", 52f)
    // Heart i is full when i is below the current lives; with 2 lives, hearts 0 and 1 are opaque
    // and 2 to 4 are faded.
    heart.color.a = if (i < h.livesAt(p.now())) 1f else 0.25f
    hearts.add(heart).size(52f).pad(3f)
  }
  c.add(hearts).padTop(8f).row()
  c.add(p.ui.live(p.a.fontBody, DARK) {
    if (h.livesAt(p.now()) >= Harvest.LIVES) I18n.get("m3.lives_full")
    else I18n.f("m3.next_life", I18n.time(h.nextLifeIn(p.now())))
  }).padTop(8f).row()
  // LIFE_MS is in milliseconds; dividing by 60000 gives whole minutes for the text.
  val text = p.ui.text(I18n.f("m3.no_lives_text", (Harvest.LIFE_MS / 60000L).toInt()), p.a.fontBodySmall, DARK, 500f)
  text.setAlignment(Align.center)
  c.add(text).width(500f).padTop(6f).row()
  val row = Table()
  // The offer is reported when it is shown, before any tap.
  p.adOffered("m3_life")
  row.add(p.ui.video(76f, p.ui.gives(I18n.get("m3.life_video"))) {
    p.watchAd("m3_life") {
      h.lifeForVideo(p.now())
      M3Sfx.life()
      p.g.save()
      shut()
      harvestRefresh(p)
    }
  }).size(230f, 76f).padRight(14f)
  row.add(
    p.ui.button("btn_green", p.ui.itemIcon("cash", 34f), I18n.get("m3.refill") + "  9", p.a.font) {
      // A failed refill shows the not-enough notice only when cash is below Harvest.REFILL_CASH; otherwise the tap
      // does nothing.
      if (h.refill(p.now())) {
        M3Sfx.life()
        p.g.save()
        shut()
        harvestRefresh(p)
      } else if (p.farm.cash < Harvest.REFILL_CASH) p.hud.notEnough("cash")
    }
  ).size(250f, 76f)
  c.add(row).padTop(16f)
}

/**
 * Rebuilds the hall only when the current panel is "m3", so a dialog closed from another panel
 * does not replace it.
 */
private fun harvestRefresh(p: Panels) {
  if (p.name == "m3") p.openHarvest()
}

/**
 * The board panel is non-modal and undimmed; the back action reads m3Back when it fires, so it
 * always uses the handler installed by the latest boardScreen.
 */
private fun openBoard(p: Panels, shown: List<String>) {
  p.show("m3_board", dim = 0f, modal = false, onBack = { m3Back() }) { boardScreen(p, shown) }
}

/**
 * An interstitial load is requested each time the hall is built, so one may be ready when
 * between() next checks; autoStart opens the start dialog once the hall is up.
 */
fun Panels.openHarvest(autoStart: Boolean = false) {
  show("m3", dim = 0f, modal = false) {
    Host.platform.loadInterstitial()
    harvestHall(this, autoStart)
  }
}

/**
 * Play on this intro opens the hall with autoStart, going straight to the current level's start
 * dialog.
 */
fun Panels.openHarvestIntro() {
  show("m3_intro") {
    val (box, body) = win(I18n.get("m3.unlock_title"), 760f, 560f)
    val booth = ui.icon("game_booth", 250f)
    booth.setOrigin(Align.center)
    booth.addAction(Actions.forever(Actions.sequence(
      Actions.scaleTo(1.04f, 1.04f, 0.8f, Interpolation.sine),
      Actions.scaleTo(1f, 1f, 0.8f, Interpolation.sine)
    )))
    body.add(booth).size(330f, 250f).padTop(4f).row()
    val text = ui.text(I18n.get("m3.unlock_text"), a.fontBody, DARK, 640f)
    text.setAlignment(Align.center)
    body.add(text).width(640f).padTop(8f).row()
    body.add(ui.button("btn_green", null, I18n.get("m3.play"), a.fontTitle) { openHarvest(true) }).size(300f, 96f).padTop(14f)
    box
  }
}

// shows an interstitial first when one is due and loaded, then continues
private fun between(p: Panels, after: () -> Unit) {
  // Without a loaded ad, after runs at once even when one is due.
  val h = p.farm.harvest
  if (h.interstitialDue(Clock.now(), Ads.fullAt)) {
    if (Host.platform.interstitialReady) {
      h.interstitialShown()
      Track.ev("m3_interstitial", "level" to h.level)
      // The ad callback is posted back with postRunnable before after runs, and the return keeps
      // after from also running below.
      Host.platform.interstitial { Gdx.app.postRunnable { after() } }
      return
    }
  }
  after()
}

/**
 * Pops a touch-disabled label centred on (x, y) from 30% scale to 180%, or 150% when small, holds
 * 0.6 s, then fades while rising 50 units and removes itself. The label is packed first so its
 * preferred size gives both the group size and the centring offset.
 */
private fun banner(p: Panels, host: Group, text: String, x: Float, y: Float, small: Boolean = false) {
  val label = p.ui.label(text, p.a.fontTitle, M3GOLD).apply { pack() }
  val group = Group().apply {
    isTransform = true
    setSize(label.prefWidth, label.prefHeight)
    addActor(label)
    setOrigin(Align.center)
    setPosition(x - label.prefWidth / 2f, y - label.prefHeight / 2f)
    setScale(0.3f); touchable = Touchable.disabled
  }
  val scale = if (small) 1.5f else 1.8f
  group.addAction(Actions.sequence(
    Actions.scaleTo(scale, scale, 0.32f, Interpolation.swingOut),
    Actions.delay(0.6f),
    Actions.parallel(Actions.fadeOut(0.35f), Actions.moveBy(0f, 50f, 0.35f)),
    Actions.removeActor()
  ))
  host.addActor(group)
}

/**
 * Builds the hall: shade, pulsing glow, 14 looping glints, then a centred table with title,
 * chapter, lives pill, play button, difficulty tag, chest progress and streak. handOut is called
 * once per build, and the ids it returns are announced in a note that fades out after about 6 s. A
 * resumable board or autoStart opens the start dialog on a later frame.
 */
private fun harvestHall(p: Panels, autoStart: Boolean): Group {
  val h = p.farm.harvest
  val root = m3Root(p)
  // Ids handed out by this call; each is shown in the note with a ×2 label.
  val handed = h.handOut()
  val shade = Image(p.hud.white)
  shade.color = Color(0f, 0f, 0f, 0.18f)
  shade.setSize(p.w, p.h)
  root.addActor(shade)
  val glow = m3Img("glow", 1f)
  glow.setSize(980f, 640f)
  glow.color = Color(1f, 0.93f, 0.62f, 0.55f)
  glow.setPosition(p.w / 2f - 490f, p.h / 2f - 300f)
  glow.touchable = Touchable.disabled
  glow.addAction(Actions.forever(Actions.sequence(
    Actions.alpha(0.4f, 2.2f, Interpolation.sine),
    Actions.alpha(0.6f, 2.2f, Interpolation.sine)
  )))
  root.addActor(glow)
  // rising glints
  for (i in 0 until 14) {
    // Glint sizes cycle 22, 30, 38, 46 by i % 4.
    val glint = p.ui.icon("ui_fx_glint", i % 4 * 8f + 22f)
    glint.touchable = Touchable.disabled
    // Glints start 137 units apart, wrapped by the panel width; at width 1280, glint 10 starts at
    // 1370 % 1280 = 90.
    val x = 137f * i % p.w
    glint.setPosition(x, -40f)
    glint.color.a = 0f
    // Travel time of 9 to 19 seconds, set by i % 5.
    val rise = i % 5 * 2.5f + 9f
    // Each cycle waits a staggered delay (i × 0.9 mod 7), moves the glint to a random x within ±60
    // clamped to the panel, then rises past the top, fading in over 1.2 s and out over the last
    // 1.2 s. The sideways drift is picked once when the action is built and repeats every cycle.
    glint.addAction(Actions.forever(Actions.sequence(
      Actions.delay(i * 0.9f % 7f),
      Actions.run { glint.setPosition((MathUtils.random(-60f, 60f) + x).coerceIn(0f, p.w), -40f) },
      Actions.parallel(
        Actions.moveBy(MathUtils.random(-80f, 80f), p.h + 80f, rise),
        Actions.sequence(Actions.alpha(0.9f, 1.2f), Actions.delay(rise - 2.4f), Actions.alpha(0f, 1.2f))
      )
    )))
    root.addActor(glint)
  }
  val table = Table()
  table.setSize(p.w, p.h)
  table.center()
  val title = p.ui.label(I18n.get("m3.name"), p.a.fontTitle, M3GOLD)
  title.setFontScale(1.5f)
  table.add(title).padBottom(2f).row()
  // Level 45 gives 44 / 20 = 2, then 2 % 10 + 1 = chapter 3.
  val chapter = (h.level - 1) / 20 % CHAPTERS + 1
  table.add(p.ui.label(I18n.f("m3.chapter", chapter) + "  \u00b7  " + I18n.get("m3.ch$chapter"), p.a.font, Color.WHITE))
    .padBottom(18f).row()
  val lives = Table()
  lives.background = p.ui.np("pill_dark")
  lives.pad(6f, 16f, 8f, 12f)
  val hearts = Table()
  for (i in 0 until Harvest.LIVES) {
    val heart = p.ui.itemIcon("heart", 40f)
    hearts.add(heart).size(40f).pad(0f, 2f, 0f, 2f)
    // Alpha is recomputed every frame by a forever action, so hearts fill in as lives regenerate
    // while the hall is open.
    heart.addAction(Actions.forever(Actions.run { heart.color.a = if (i < h.livesAt(p.now())) 1f else 0.25f }))
  }
  lives.add(hearts).padRight(12f)
  lives.add(p.ui.live(p.a.font) {
    if (h.livesAt(p.now()) >= Harvest.LIVES) I18n.get("m3.lives_full") else I18n.time(h.nextLifeIn(p.now()))
  }).minWidth(110f)
  val plus = p.ui.button("btn_green", null, "+", p.a.fontBig) {
    // "+" opens the lives dialog only below Harvest.LIVES lives; with full lives it just plays a pop.
    if (h.livesAt(p.now()) < Harvest.LIVES) livesDialog(p, root) else Sfx.pop()
  }
  plus.pad(0f, 14f, 6f, 14f)
  lives.add(plus).size(56f, 52f).padLeft(8f)
  table.add(lives).padBottom(18f).row()
  // A kept board for the current level makes the button read "continue" and makes the hall open
  // the start dialog at once.
  val resumable = h.board != null && h.boardLevel == h.level
  val play = p.ui.button("btn_green", null,
    if (resumable) I18n.f("m3.continue", h.level) else I18n.f("m3.level", h.level), p.a.fontTitle) { openStart(p, root) }
  play.isTransform = true
  // The origin is half of the 380×116 button size, so the pulse scales about its centre.
  play.setOrigin(190f, 58f)
  play.addAction(Actions.forever(Actions.sequence(
    Actions.scaleTo(1.05f, 1.05f, 0.7f, Interpolation.sine),
    Actions.scaleTo(1f, 1f, 0.7f, Interpolation.sine)
  )))
  table.add(play).size(380f, 116f).padBottom(14f).row()
  val def = h.levelDef()
  // hard 1, 2 and any higher value pick the hard, super and rush labels; only 3 uses M3GOLD, the
  // others a red tint.
  if (def.hard > 0) {
    val t = I18n.get(when (def.hard) { 1 -> "m3.hard"; 2 -> "m3.super"; else -> "m3.rush" })
    table.add(p.ui.label(t, p.a.font, if (def.hard == 3) M3GOLD else Color.valueOf("ff8a8a"))).padBottom(8f).row()
  }
  val chest = Table()
  chest.background = p.ui.np("pill_dark")
  chest.pad(6f, 12f, 8f, 18f)
  chest.add(p.ui.itemIcon("treasure_chest", 54f)).size(58f, 54f).padRight(10f)
  val chestInfo = Table()
  // A chest comes every 10 levels: level 13 shows 10 − 12 % 10 = 8 to go, and the bar fills to 2 /
  // 10 = 0.2.
  chestInfo.add(p.ui.label(I18n.f("m3.chest_in", 10 - (h.level - 1) % 10), p.a.font, Color.WHITE)).left().row()
  chestInfo.add(Bar(p.a.patch("bar_bg"), p.a.patch("bar_xp")) { (h.level - 1) % 10 / 10f })
    .size(240f, 20f).left().padTop(4f)
  chest.add(chestInfo)
  table.add(chest).padBottom(10f).row()
  if (h.streak >= 1) {
    table.add(p.ui.label(I18n.f("m3.streak", h.streak), p.a.font, M3GOLD)).padBottom(4f).row()
  }
  root.addActor(table)
  m3Purse(p, root)
  val close = p.ui.closeButton { p.close() }
  close.setPosition(p.w - close.width - 16f, p.h - close.height - 12f)
  root.addActor(close)
  // The hall starts transparent and fades in over 0.25 s.
  root.color.a = 0f
  root.addAction(Actions.fadeIn(0.25f))
  if (handed.isNotEmpty()) {
    val note = Table()
    note.background = p.ui.np("pill_dark")
    note.pad(6f, 18f, 10f, 18f)
    note.add(p.ui.label(I18n.get("m3.new_booster"), p.a.font, M3GOLD)).padRight(10f)
    for (id in handed) {
      note.add(m3Img(boosterRegion(id), 44f)).size(44f)
      note.add(p.ui.label("\u00d72", p.a.font, Color.WHITE)).padRight(8f)
    }
    note.pack()
    note.setPosition((p.w - note.width) / 2f, 24f)
    note.touchable = Touchable.disabled
    note.color.a = 0f
    note.addAction(Actions.sequence(Actions.delay(0.4f), Actions.fadeIn(0.3f), Actions.delay(5f),
      Actions.fadeOut(0.6f), Actions.removeActor()))
    root.addActor(note)
  }
  // Deferred to a later frame rather than run while the hall is still being built.
  if (autoStart || resumable) Gdx.app.postRunnable { openStart(p, root) }
  return root
}

/**
 * With no lives left, the lives dialog opens instead. Otherwise the dialog lists goal counts taken
 * from the left map of a throwaway M3Board built with live = false. Harvest.PRE boosters that
 * h.shown() includes can be toggled into used, and an unowned one opens buyBooster and is selected
 * once bought. Play checks lives again, then opens the board with the chosen ids.
 */
private fun openStart(p: Panels, host: Group) {
  val h = p.farm.harvest
  if (h.livesAt(p.now()) <= 0) return livesDialog(p, host)
  val def = h.levelDef()
  val resumable = h.board != null && h.boardLevel == h.level
  // a kept board brings no pre-boosters
  val shown: List<String> = if (resumable) emptyList() else Harvest.PRE.filter { it in h.shown() }
  // The pick row appears only for a new board that has pre-boosters to offer or a streak of at
  // least 2 to display.
  val offered = !resumable && (shown.isNotEmpty() || h.streak >= 2)
  // Height is 370, plus 70 for a difficulty tag and 150 for the booster row; a hard level with
  // offers is 590.
  val base = (if (def.hard > 0) 70f else 0f) + 370f + (if (offered) 150f else 0f)
  val (c, shut) = m3Dialog(p, host, I18n.f("m3.level", h.level), 700f, base)
  if (def.hard > 0) {
    val t = I18n.get(when (def.hard) { 1 -> "m3.hard"; 2 -> "m3.super"; else -> "m3.rush" })
    val label = p.ui.label(t, p.a.font, if (def.hard == 3) M3GOLD else Color.WHITE)
    val tag = Table()
    tag.background = p.ui.np(if (def.hard == 3) "pill_dark" else "btn_red")
    tag.pad(2f, 18f, 6f, 18f)
    tag.add(label)
    c.add(tag).padTop(2f).row()
    if (def.hard == 3) c.add(p.ui.text(I18n.get("m3.rush_text"), p.a.fontBodySmall, DARK)).padTop(2f).row()
  }
  c.add(p.ui.text(I18n.get("m3.goals"), p.a.fontBody, DARK)).padTop(6f).row()
  val goals = Table()
  M3Board(def, 1L, live = false).left.forEach { (goal, n) ->
    val slot = Table().apply {
      background = p.ui.np("slot")
      add(m3Img(M3Art.goalRegion(goal), 66f)).size(66f).row()
      add(p.ui.label(n.toString(), p.a.font, Color.WHITE)).padTop(2f)
    }
    goals.add(slot).size(104f, 112f).pad(4f)
  }
  c.add(goals).padTop(4f).row()
  // A LinkedHashSet keeps ids unique and in selection order for openBoard.
  val used = LinkedHashSet<String>()
  if (offered) {
    c.add(p.ui.text(I18n.get("m3.bring"), p.a.fontBodySmall, DARK)).padTop(10f).row()
    val row = Table()
    // Streak rewards are only displayed, on a gold card: the tractor from streak 2, and the
    // pumpkin too from streak 4; they are not added to used.
    if (h.streak >= 2) {
      val line = Table().apply {
        background = p.ui.np("card_gold")
        pad(6f)
        add(m3Img("tractor", 54f)).size(54f)
        if (h.streak >= 4) add(m3Img("pumpkin", 54f)).size(54f)
      }
      row.add(line).padRight(12f)
    }
    shown.forEach { id ->
      val btn = Table()
      // Repaints the card: a selected booster shows a check, an owned one its count, and an
      // unowned one "+".
      fun paint() {
        btn.clear(); btn.background = p.ui.np(if (id in used) "card_sel" else "card")
        btn.add(m3Img(boosterRegion(id), 58f)).size(58f).row()
        val n = h.count(id)
        btn.add(if (n > 0) p.ui.label(if (id in used) "\u2713" else n.toString(), p.a.font, Color.WHITE)
        else p.ui.label("+", p.a.fontBig, Color.WHITE))
      }
      paint()
      // Selecting needs a count above zero; otherwise buyBooster opens, and its after adds the id
      // and repaints. The trailing paint runs at once in every branch, before any purchase
      // completes.
      p.ui.press(btn) {
        if (id in used) { used -= id; Sfx.pop() }
        else if (h.count(id) > 0) { used += id; M3Sfx.select() }
        else buyBooster(p, host, id) { used += id; paint() }
        paint()
      }
      row.add(btn).size(96f, 108f).pad(4f)
    }
    c.add(row).padTop(2f).row()
  }
  // Lives are read again at the tap; if none are left, this dialog closes and the lives dialog
  // opens.
  c.add(p.ui.button("btn_green", null, I18n.get("m3.play"), p.a.fontTitle) {
    if (h.livesAt(p.now()) <= 0) {
      shut()
      livesDialog(p, host)
      return@button
    }
    M3Sfx.start()
    openBoard(p, used.toList())
  }).size(300f, 96f).padTop(16f)
  // test flow: jump straight onto the board once
  if (p.g.arg("m3moves") == "0" && !devBoard) { devBoard = true; Gdx.app.postRunnable { openBoard(p, used.toList()) } }
}

/**
 * Offers a booster for a rewarded video or for h.price(id) cash. Video views are counted per id by
 * farm.videoStep against h.videos(id); a view that does not complete the count only plays a pop
 * and leaves the dialog open. Both success paths save, shut, then call after, which callers use to
 * select or fire the booster.
 */
private fun buyBooster(p: Panels, host: Group, id: String, after: () -> Unit) {
  val h = p.farm.harvest
  val (c, shut) = m3Dialog(p, host, I18n.get("m3.booster.$id"), 600f, 430f)
  c.add(m3Img(boosterRegion(id), 110f)).size(110f).padTop(4f).row()
  val text = p.ui.text(I18n.get("m3.booster.${id}_text"), p.a.fontBody, DARK, 520f)
  text.setAlignment(Align.center)
  c.add(text).width(520f).padTop(6f).row()
  val row = Table()
  val videos = h.videos(id)
  p.adOffered("m3_booster")
  // The watch count reads farm.adStep under "m3_<id>", the same key that videoStep advances.
  row.add(p.ui.video(74f, p.ui.gives("+1 " + I18n.get("m3.booster.$id"), p.a.fontSmall),
    { p.ui.watchCount(p.farm.adStep("m3_$id"), videos) }) {
    p.watchAd("m3_booster") {
      if (!p.farm.videoStep("m3_$id", videos)) {
        Sfx.pop()
        return@watchAd
      }
      h.boosterForVideo(id)
      p.g.save()
      shut()
      after()
    }
  }).size(220f, 74f).padRight(14f)
  row.add(p.ui.button("btn_green", p.ui.itemIcon("cash", 32f), h.price(id).toString(), p.a.fontBig) {
    if (h.buy(id)) {
      Sfx.cash()
      p.g.save()
      shut()
      after()
    } else p.hud.notEnough("cash")
  }).size(200f, 74f)
  c.add(row).padTop(18f)
}

/**
 * Locks the view and shows a non-closable dialog with the unmet goals, so one of its buttons is
 * the only way on. A continue adds 5 moves: by video while continueVideos() is positive, or for
 * continuePrice() cash. The video key includes the level, so view counts do not carry across
 * levels. Giving up records a loss with the remaining goal counts, clears the live board, saves
 * and opens the fail dialog.
 */
private fun outOfMoves(p: Panels, host: Group, view: M3View) {
  val h = p.farm.harvest
  val b = view.b
  view.locked = true
  val (col, shut) = m3Dialog(p, host, I18n.get("m3.out"), 640f, 420f, false)
  col.add(p.ui.text(I18n.get("m3.out_text"), p.a.fontBody, DARK)).padTop(4f).row()
  val need = Table()
  b.left.forEach { (g, left) ->
    if (left > 0) { need.add(m3Img(M3Art.goalRegion(g), 56f)).size(56f); need.add(p.ui.label(left.toString(), p.a.fontBig, Color.WHITE)).padRight(14f) }
  }
  col.add(need).padTop(6f).row()
  val row2 = Table()
  val price = h.continuePrice()
  val cont = h.continueVideos()
  // This 5 is only the label text; moreMoves adds the moves itself.
  val extra = I18n.f("m3.plus_moves", 5)
  if (cont > 0) {
    p.adOffered("m3_moves")
    row2.add(p.ui.video(88f, p.ui.gives(extra),
      { p.ui.watchCount(p.farm.adStep("m3_moves_${h.level}"), cont) }) {
      p.watchAd("m3_moves") {
        if (!p.farm.videoStep("m3_moves_${h.level}", cont)) {
          Sfx.pop()
          return@watchAd
        }
        h.buyContinue("video")
        moreMoves(b, shut, view, p, host)
      }
    }).size(270f, 88f).padRight(14f)
  }
  // Built with no icon or text so its content can be a two-line table: the move label above the
  // cash price.
  val buy = p.ui.button("btn_green", null, null, p.a.font) {
    if (h.buyContinue("cash")) moreMoves(b, shut, view, p, host)
    else p.hud.notEnough("cash")
  }
  val inner = Table()
  inner.add(p.ui.label(extra, p.a.font)).row()
  inner.add(p.ui.price("cash", price, p.a.font, size = 30f))
  buy.add(inner)
  row2.add(buy).size(220f, 88f)
  col.add(row2).padTop(16f).row()
  col.add(p.ui.button("btn_red", null, I18n.get("m3.giveup"), p.a.font) {
    shut()
    // false here, while quitting through leave passes true.
    h.lose(p.now(), false, b.left.values.sum())
    M3Play.live = null
    p.g.save()
    failed(p, host)
  }).size(200f, 62f).padTop(12f)
}

/**
 * Adds exactly 5 moves, closes the out-of-moves dialog, unlocks the view and shows a "+5" banner
 * over the board's centre before saving.
 */
private fun moreMoves(b: M3Board, shut: () -> Unit, view: M3View, p: Panels, host: Group) {
  b.moves += 5
  shut()
  view.locked = false
  M3Sfx.made()
  banner(p, host, "+5", view.run { x + width / 2f }, view.run { y + height / 2f })
  p.g.save()
}

/**
 * Non-closable dialog whose hearts are a snapshot of lives after the loss. Both buttons go through
 * between(); retry auto-starts only if a life is left, checked after any ad.
 */
private fun failed(p: Panels, host: Group) {
  val h = p.farm.harvest
  M3Sfx.fail()
  val (c, _) = m3Dialog(p, host, I18n.get("m3.fail"), 560f, 360f, false)
  val hearts = Table()
  for (i in 0 until Harvest.LIVES) {
    val heart = p.ui.itemIcon("heart", 44f)
    heart.color.a = if (i < h.livesAt(p.now())) 1f else 0.25f
    hearts.add(heart).size(44f).pad(2f)
  }
  c.add(hearts).padTop(8f).row()
  val row = Table()
  row.add(p.ui.button("btn_orange", null, I18n.get("m3.home"), p.a.font) { between(p) { p.openHarvest() } }).size(180f, 72f).padRight(14f)
  row.add(p.ui.button("btn_green", null, I18n.get("m3.retry"), p.a.fontBig) {
    between(p) { if (h.livesAt(p.now()) > 0) p.openHarvest(true) else p.openHarvest() }
  }).size(240f, 72f)
  c.add(row).padTop(22f)
}

/**
 * Saves first, then adds the win, rush and chest coins to M3Play.earned. Stars pop in one after
 * another, each with a coin sound. A paid win shows its coin total; otherwise a message with
 * Harvest.paidWins is shown. The video can be used once: doubled turns the label into a check, and
 * winVideoCoins is read before winVideo applies it, so the amount added to earned matches the
 * label.
 */
private fun won(p: Panels, host: Group, win: Harvest.Win) {
  val h = p.farm.harvest
  p.g.save()
  M3Sfx.win()
  // A win without a chest adds 0 for it.
  M3Play.earned += win.coins + win.rushCoins + win.chest.run { this?.coins ?: 0 }
  // The dialog is 90 taller when it has a chest row.
  val (c, _) = m3Dialog(p, host, I18n.get("m3.win"), 680f, if (win.chest != null) 560f else 470f, false)
  val stars = Table()
  repeat(3) { i ->
    val s = p.ui.icon("ui_star", if (i == 1) 92f else 72f)
    s.setOrigin(Align.center); s.setScale(0f)
    s.addAction(Actions.sequence(Actions.delay(0.2f + i * 0.18f), Actions.run { M3Sfx.coin() },
      Actions.scaleTo(1f, 1f, 0.3f, Interpolation.swingOut)))
    // The middle star is larger and raised by a 14-unit bottom pad, and bottom alignment keeps the
    // outer two level.
    stars.add(s).size(if (i == 1) 92f else 72f).pad(0f, 6f, if (i == 1) 14f else 0f, 6f).bottom()
  }
  c.add(stars).padTop(2f).row()
  if (win.paid) {
    c.add(Table().apply { add(p.ui.itemIcon("coin", 52f)).size(52f).padRight(8f); add(p.ui.label("+" + Ui.fmt(win.coins + win.rushCoins), p.a.fontTitle, Color.WHITE)) }).padTop(6f).row()
  } else {
    val cap = p.ui.text(I18n.f("m3.cap", Harvest.paidWins), p.a.fontBodySmall, DARK, 560f)
    cap.setAlignment(Align.center)
    c.add(cap).width(560f).padTop(6f).row()
  }
  win.chest?.let { box ->
    val chestRow = Table().apply {
      background = p.ui.np("card_gold")
      pad(8f, 14f, 10f, 14f)
      add(p.ui.itemIcon("treasure_chest", 56f)).size(60f, 56f).padRight(10f)
      add(p.ui.label("+${Ui.fmt(box.coins)}", p.a.font, Color.WHITE)).padRight(10f)
      box.item?.let { add(p.ui.itemIcon(it, 44f)).size(44f); add(p.ui.label("\u00d7${box.qty}", p.a.font, Color.WHITE)).padRight(8f) }
      win.chestBoosters.forEach { (id, n) -> add(m3Img(boosterRegion(id), 44f)).size(44f); add(p.ui.label("\u00d7$n", p.a.font, Color.WHITE)).padRight(6f) }
    }
    c.add(chestRow).padTop(10f).row()
    // The chest sound is delayed 0.8 s on host to follow the star animation.
    host.addAction(Actions.delay(0.8f, Actions.run { M3Sfx.chest() }))
  }
  val row = Table()
  var doubled = false
  p.adOffered("m3_win")
  val reward = Table()
  reward.add(p.ui.live(p.a.font) { if (doubled) "\u2713" else "+" + Ui.fmt(h.winVideoCoins(win)) })
  reward.add(p.ui.itemIcon("coin", 28f)).size(28f).padLeft(4f)
  reward.left()
  row.add(p.ui.video(76f, reward) {
    // doubled blocks a second ad for the same win.
    if (!doubled) p.watchAd("m3_win") {
      doubled = true
      val extra = h.winVideoCoins(win)
      h.winVideo(win)
      M3Play.earned += extra
      p.g.save()
      Sfx.coin()
    }
  }).size(230f, 76f).padRight(14f)
  row.add(p.ui.button("btn_green", null, I18n.get("m3.next"), p.a.fontBig) {
    between(p) { p.openHarvest(true) }
  }).size(240f, 76f)
  c.add(row).padTop(18f).row()
  c.add(p.ui.button("btn_orange", null, I18n.get("m3.home"), p.a.font) { between(p) { p.openHarvest() } }).size(180f, 60f).padTop(10f)
}

/**
 * Runs once the board is won and settled. It locks the view, drops praise and the live-board
 * pointer, and records the win with leftover moves capped at 15, so 22 moves left banks 15. With
 * moves left, the rush phases play and onSettled is replaced so that settling opens won instead of
 * calling finish again; with none, won opens after 0.5 s. The Win value is fixed before the rush
 * plays.
 */
private fun finish(p: Panels, host: Group, view: M3View) {
  val h = p.farm.harvest
  val b = view.b
  view.locked = true
  view.onPraise = null
  M3Play.live = null
  val moves = b.moves
  val banked = h.win(p.now(), min(moves, 15))
  p.g.save()
  // leftover moves are cashed in as a rush before the win dialog
  if (moves > 0) {
    banner(p, host, I18n.get("m3.rush_go"), p.w / 2f, p.h / 2f + 60f)
    M3Sfx.rush()
    val phases = b.rush().first
    view.onSettled = { won(p, host, banked) }
    host.addAction(Actions.delay(0.9f, Actions.run { view.play(phases) }))
    return
  }
  host.addAction(Actions.delay(0.5f, Actions.run { won(p, host, banked) }))
}

/**
 * Restores a kept board or starts a new one through h.startBoard, falling back to the hall on
 * null. It builds the left rail (level, moves, goals) and the right rail (in-level boosters), then
 * wires the view: onMove plays swaps, onSettled autosaves or routes to finish or outOfMoves, onAim
 * fires a targeted booster, and onGoals pulses icons. A new board has the picked pre-booster
 * specials placed and saved at once.
 */
private fun boardScreen(p: Panels, shown: List<String>): Group {
  val h = p.farm.harvest
  val now = p.now()
  val resumed = h.board != null && h.boardLevel == h.level
  val b = h.startBoard(now) ?: return harvestHall(p, false)
  M3Play.live = b
  val root = m3Root(p)
  val def = b.level
  // Cell size is the smallest of 78, the height less 64 over the rows, and the width less 600 for
  // the rails over the columns; 1280×720 with an 8-wide, 9-tall board gives min(78, 72.9, 85) =
  // 72.9.
  val size = min(78f, min((p.h - 64f) / b.h, (p.w - 600f) / b.w))
  // The m3moves argument overrides the move count when it parses as an integer.
  p.g.arg("m3moves")?.toIntOrNull()?.let { b.moves = it }
  val view = M3View(b, size)
  // Automatic hints after 1.5 s only on levels 1 to 3.
  if (def.n <= 3) view.hintAfter = 1.5f
  view.setPosition((p.w - view.width) / 2f + 20f, (p.h - view.height) / 2f - 6f)
  root.addActor(view)

  // left rail: level, moves, goals
  val left = Table()
  left.background = p.ui.np("card")
  left.pad(14f, 16f, 18f, 16f)
  left.add(p.ui.text(I18n.f("m3.level", def.n), p.a.fontBodyBig, DARK)).row()
  val movesBox = Table()
  movesBox.background = p.ui.np("btn_orange")
  movesBox.pad(4f, 16f, 10f, 16f)
  movesBox.add(p.ui.live(p.a.fontTitle) { b.moves.toString() })
  left.add(p.ui.text(I18n.get("m3.moves"), p.a.fontBodySmall, DARK)).padTop(8f).row()
  left.add(movesBox).size(120f, 84f).padTop(2f).row()
  left.add(p.ui.text(I18n.get("m3.goals"), p.a.fontBodySmall, DARK)).padTop(10f).row()
  val goalImgs = HashMap<M3Goal, Image>()
  val goalList = Table()
  for (goal in b.left.keys) {
    val img = m3Img(M3Art.goalRegion(goal), 58f)
    goalImgs[goal] = img
    val line = Table()
    line.add(img).size(58f).padRight(8f)
    val stage = Group()
    stage.setSize(64f, 40f)
    val nLbl = p.ui.label("", p.a.fontBig, Color.WHITE)
    val done = p.ui.icon("ui_check", 40f)
    stage.addActor(nLbl); stage.addActor(done)
    nLbl.setPosition(0f, 0f)
    done.setPosition(8f, 0f)
    // Shows the view's displayed count (shownLeft, not b.left), so numbers follow the animation;
    // zero or less swaps in the check icon.
    stage.addAction(Actions.forever(Actions.run {
      val n = view.shownLeft[goal] ?: 0
      nLbl.setText(n.toString()); nLbl.pack(); nLbl.isVisible = n > 0; done.isVisible = n <= 0
    }))
    line.add(stage).size(64f, 40f)
    goalList.add(line).left().pad(3f).row()
  }
  left.add(goalList).padTop(2f)
  left.pack()
  // At least 200 wide; it is then placed 36 left of the board but never closer than 16 to the
  // panel edge.
  left.width = max(left.width, 200f)
  left.setPosition(max(16f, view.x - left.width - 36f), (p.h - left.height) / 2f + 20f)
  root.addActor(left)

  // Gives the stage-space centre of a goal's icon so the view can aim effects at the left rail;
  // null for goals without an icon.
  view.goalAt = { g -> goalImgs[g]?.let { it.localToStageCoordinates(Vector2(it.width / 2f, it.height / 2f)) } }
  // pulse a goal icon whenever its shown count changes
  view.onGoals = {
    for ((goal, img) in goalImgs) {
      // Icons already animating are skipped, and because userObject still holds the old count, the
      // change is caught on a later call; before the first pulse the stored count reads as -1.
      if (img.actions.size == 0) {
        val n = view.shownLeft[goal] ?: 0
        val was = img.userObject as? Int ?: -1
        if (n != was) {
          img.userObject = view.shownLeft[goal]
          img.setOrigin(Align.center)
          img.addAction(Actions.sequence(Actions.scaleTo(1.2f, 1.2f, 0.08f),
            Actions.scaleTo(1f, 1f, 0.14f)))
        }
      }
    }
  }

  // right rail: in-level boosters
  val right = Table()
  // Slots exist only for in-level boosters that h.shown(def.n) includes. Taps are ignored while
  // the view is busy or locked, the board is won, or no moves are left; tapping the armed booster
  // again disarms it.
  for (id in Harvest.IN_LEVEL.filter { it in h.shown(def.n) }) {
    val slot = Table()
    slot.background = p.ui.np("card")
    slot.add(m3Img(id, 62f)).size(62f).row()
    slot.add(p.ui.live(p.a.font) {
      val n = h.count(id)
      if (n > 0) n.toString() else "+"
    })
    p.ui.press(slot) {
      if (!view.busy && !view.locked && !b.won && b.moves > 0) {
        if (view.aiming == id) {
          view.aiming = null
          return@press
        }
        // the scarecrow fires at once; the others wait for a target tap
        val use: () -> Unit = {
          if (id == "scarecrow") {
            // Only a successful h.use plays anything; the scarecrow is given cell -1 because it
            // needs no target.
            if (h.use(id)) {
              view.play(b.booster(id, -1))
              p.g.save()
            }
          } else {
            view.aiming = id
            p.hud.toast(I18n.get("m3.tap_target"))
          }
        }
        if (h.count(id) > 0) {
          use()
          return@press
        }
        // Without stock, the buy dialog opens, and use then arms or fires the booster.
        buyBooster(p, root, id) { use() }
      }
    }
    right.add(slot).size(96f, 104f).pad(5f).row()
  }
  right.pack()
  // The rail sits 34 right of the board but never closer than 16 to the right edge.
  right.setPosition(min(p.w - right.width - 16f, view.x + view.width + 34f), (p.h - right.height) / 2f)
  root.addActor(right)
  // aiming is cleared before use, so a second tap cannot fire it again; the save runs even when no
  // phases come back, since h.use has already succeeded.
  view.onAim = { cell ->
    val aiming = view.aiming
    view.aiming = null
    if (aiming != null && h.use(aiming)) {
      val phases = b.booster(aiming, cell)
      if (phases.isNotEmpty()) view.play(phases)
      p.g.save()
    }
  }
  m3Purse(p, root)

  view.onPraise = { words -> M3Sfx.praise(); banner(p, root, words, view.run { x + width / 2f }, view.run { y + height / 2f }) }
  // lateinit because m3Back and the gear button capture leave before it is assigned.
  lateinit var leave: () -> Unit
  // The same guard as the gear button, so back does nothing mid-animation, while locked or after a
  // win.
  m3Back = { if (!view.busy && !view.locked && !b.won) leave() }
  val menu = p.ui.button("sq_blue", p.ui.icon("ui_gear", 40f), null) { if (!view.busy && !view.locked && !b.won) leave() }
  menu.pad(2f, 6f, 8f, 6f)
  menu.setSize(64f, 61f); menu.setPosition(p.w - 80f, p.h - 76f); root.addActor(menu)
  leave = {
    // leaving before the first move keeps the board without costing a life
    if (b.movesMade == 0) {
      h.keep(b)
      M3Play.live = null
      p.g.save()
      p.openHarvest()
    } else {
      // Once a move has been made, leaving needs confirmation; quitting records a loss (with true)
      // and the remaining goal counts.
      val (c, shut) = m3Dialog(p, root, I18n.get("m3.leave"), 560f, 330f)
      val text = p.ui.text(I18n.get("m3.leave_text"), p.a.fontBody, DARK, 480f)
      text.setAlignment(Align.center)
      c.add(text).width(480f).padTop(10f).row()
      c.add(Table().apply {
        add(p.ui.button("btn_red", null, I18n.get("m3.quit"), p.a.font) {
          shut()
          h.lose(p.now(), true, b.left.values.sum())
          M3Play.live = null
          p.g.save()
          p.openHarvest()
        }).size(200f, 72f).padRight(14f)
        add(p.ui.button("btn_green", null, I18n.get("m3.stay"), p.a.font) { shut() }).size(220f, 72f)
      }).padTop(20f)
    }
  }
  // b.play returns the phases of a valid swap; an empty result means it was rejected, and the view
  // shows the refusal unless both cells are the same.
  view.onMove = { from, to ->
    if (!view.busy && !b.won && b.moves > 0) {
      val phases = b.play(from, to)
      if (phases.isEmpty()) {
        if (from != to) view.nope(from, to)
      } else view.play(phases, Pair(from, to))
    }
  }
  // Runs after animations finish. With no moves left the board is kept before the dialog opens, so
  // a later visit resumes at that point and reopens it.
  view.onSettled = {
    if (b.won) finish(p, root, view)
    else if (b.moves <= 0) { h.keep(b); outOfMoves(p, root, view) }
    else h.keep(b) // autosave after every settled move
  }

  // a resumed board already holds its state; only a new one gets the picked specials
  if (!resumed) {
    // Picked ids become specials; b.place returns what the view animates in.
    val opener = b.place(h.startSpecials(shown))
    if (opener.isNotEmpty()) view.appear(opener)
    h.keep(b)
    p.g.save()
  }
  banner(p, root, I18n.f("m3.level", def.n), p.w / 2f, p.h / 2f + 40f, true)
  tip(p, root, def)
  // A resumed board, or the zero-move test argument, with no moves and no win reopens the
  // out-of-moves dialog after 0.6 s.
  if ((resumed || p.g.arg("m3moves") == "0") && b.moves <= 0 && !b.won) {
    root.addAction(Actions.delay(0.6f, Actions.run { outOfMoves(p, root, view) }))
  }
  root.color.a = 0f
  root.addAction(Actions.fadeIn(0.25f))
  return root
}

/**
 * Levels 1 to 3 get tutorial keys. Later levels get the tip for a goal type whose FIRSTS level
 * equals this level and which the level uses, so level 21 with a GRASS goal gets "m3.tip.grass".
 * Rush level 15 gets the rush text, and anything else gets no tip. The tip fades in after 1.1 s,
 * stays 6 s, then removes itself.
 */
private fun tip(p: Panels, host: Group, def: M3Level) {
  val key = when (def.n) {
    1 -> "m3.tut1"
    2 -> "m3.tut2"
    3 -> "m3.tut3"
    else -> FIRSTS.entries.firstOrNull { it.value == def.n && def.goals.containsKey(it.key) }
      ?.let { "m3.tip." + it.key.name.lowercase() }
      ?: if (def.hard == 3 && def.n == 15) "m3.rush_text" else null
  } ?: return
  val t = Table()
  t.background = p.ui.np("pill_dark")
  t.pad(8f, 22f, 12f, 22f)
  t.add(p.ui.label(I18n.get(key), p.a.font, Color.WHITE))
  t.pack()
  t.setPosition((p.w - t.width) / 2, p.h - t.height - 10f)
  t.touchable = Touchable.disabled
  t.color.a = 0f
  t.addAction(Actions.sequence(Actions.delay(1.1f), Actions.fadeIn(0.3f), Actions.delay(6f),
    Actions.fadeOut(0.5f), Actions.removeActor()))
  host.addActor(t)
}

/**
 * Top-left pill with coins and cash; the live labels update every frame.
 */
private fun m3Purse(p: Panels, root: Group) {
  val purse = Table().apply {
    background = p.ui.np("pill_dark")
    pad(4f, 12f, 6f, 16f)
    add(p.ui.itemIcon("coin", 34f)).size(34f).padRight(6f)
    add(p.ui.live(p.a.font) { Ui.fmt(p.farm.coins) }).minWidth(70f).left().padRight(16f)
    add(p.ui.itemIcon("cash", 34f)).size(34f).padRight(6f)
    add(p.ui.live(p.a.font) { Ui.fmt(p.farm.cash) }).minWidth(40f).left()
  }.also { it.pack() }
  purse.setPosition(18f, p.h - purse.height - 14f)
  root.addActor(purse)
}

/**
 * Calls M3Art.take() before the screens look up art, and builds a root that resizes to the panel
 * every act. A background is scaled to cover the panel using the larger ratio: a 1024×1024 image
 * on 1280×720 scales by 1.25 to 1280×1280 and is placed at y −280 to centre it. Without a
 * background, a flat fill is used.
 */
private fun m3Root(p: Panels): Group {
  M3Art.take()
  val root = object : M3RootGroup(p) {
    override fun act(delta: Float) {
      super.act(delta)
      setSize(p.w, p.h)
    }
  }
  root.setSize(p.w, p.h)
  val bg = M3Art.bg
  if (bg != null) {
    // cover the screen with the background, centred
    val scale = max(p.w / bg.width, p.h / bg.height)
    val img = Image(TextureRegion(bg))
    img.setSize(bg.width * scale, bg.height * scale)
    img.setPosition((p.w - img.width) / 2f, (p.h - img.height) / 2f)
    root.addActor(img)
    return root
  }
  val fill = Image(p.hud.white)
  fill.color = Color.valueOf("7cc46a")
  fill.setSize(p.w, p.h)
  root.addActor(fill)
  return root
}
