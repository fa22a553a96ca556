/*
 * Builds the island screens as extensions on Panels: the tabbed island book, each isle's purchase
 * card, chapter page or mission list, and the camp, island, observatory and sauna windows.
 * islePage picks the isles through bookIsles, keeps the chosen tab in isleTab, and then hands the
 * body to isleCard, isleChapter or isleMissions, or shows a closing text. Button handlers call the
 * isle's own buy, claim or ad methods with now() and, on success, report through hud, play a sound
 * and often close() and goToIsle. Each open* window passes show a key and a lambda whose string is
 * built from the values that window reads.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Zoom factor that goToIsle passes to g.view.closeIn after it has centred the view.
 */
private const val ISLE_ZOOM = 1.4f

/**
 * Fallback title colour for ids missing from ISLE_COLOUR, and the colour of the reached rank's
 * name.
 */
private val LEAF = Color.valueOf("3f9e3a")

// The dark brown the island panels set their supporting prose in.
private val SOFT_BROWN = Color.valueOf("8a6a4a")

// One colour per island line.
private val ISLE_COLOUR = mapOf(
    "aurora" to Color.valueOf("2f7fc0"),
    "hidden" to Color.valueOf("6a55b0"),
    "green" to LEAF,
)

// Centres the world view on the island's area and zooms in.
fun Panels.goToIsle(i: Isle) {
  // The isle is matched to a world area by index; if no area has that index, the view is left
  // untouched. The centre is the midpoint of the area's bounds, e.g. x0 = 100 and x1 = 300 give x
  // = 200.
  val area = WorldMap.areas.find { it.index == i.index } ?: return
  g.view.focus((area.x0 + area.x1) / 2f, (area.y0 + area.y1) / 2f)
  g.view.closeIn(ISLE_ZOOM)
}

fun Panels.buyIsle(isle: Isle) {
  // Any result other than Result.Fail counts as a successful purchase.
  when (val r = isle.buy(now())) {
    is Result.Fail -> hud.fail(r)
    else -> {
      close()
      Sfx.done()
      goToIsle(isle)
      // The cloud is lifted by the isle's index, the same index used to find its world area.
      g.view.liftCloud(isle.index)
      g.ambient.populate()
      // If the next chapter is already waiting, say so.
      isle.current()?.let {
        // The key reads the first chapter's body text, the same "$key.$n.b" key that isleChapter
        // builds with n = 1.
        hud.say(it.who, I18n["${storyKey(isle)}.1.b"]) {}
      }
    }
  }
}

// An island's card: what it costs, or the level that unlocks it.
private fun Panels.isleCard(table: Table, isle: Isle, picture: Float = 190f) {
  // The title is tinted by isle id, falling back to LEAF for ids with no entry.
  table.add(ui.text(I18n["island.${isle.id}"], a.fontBig, ISLE_COLOUR[isle.id] ?: LEAF))
    .left().row()
  val about = ui.text(I18n["island.${isle.id}.about"], a.fontBody, DARK, 650f)
  about.setAlignment(Align.left)
  table.add(about).width(650f).left().padTop(4f).row()

  val pic = Table()
  pic.background = ui.np("well")
  // The picture cell is 1.6 times wider than tall: the default 190 gives a 304 × 190 cell with a
  // 199.5 icon, and islePage's 140 gives 224 × 140.
  pic.add(ui.icon(islePicture(isle), picture * 1.05f)).size(picture * 1.6f, picture)
  table.add(pic).left().padTop(8f).row()

  // An isle that has not been reached shows a lock and its unlock level, then returns before the
  // price and buy button are added, so it cannot be bought from this card.
  if (!isle.reached()) {
    val gate = Table()
    gate.add(ui.icon("ui_lock", 40f)).size(40f).padRight(8f)
    gate.add(ui.text(I18n.f("island.opens", isle.def.level), a.fontBig, SOFT_BROWN))
    table.add(gate).left().padTop(10f).row()
    return
  }
  val row = Table()
  // The third argument flags whether the coins cover the price, e.g. 500 coins against a price of
  // 800 gives false.
  row.add(ui.priceDark("coin", isle.def.price, farm.coins >= isle.def.price, 34f))
    .padRight(16f)
  row.add(ui.button("btn_green", null, I18n["island.buy"], a.fontBig) { buyIsle(isle) })
    .height(66f).width(260f)
  table.add(row).left().padTop(10f).row()
}

/**
 * Any id other than aurora or hidden, including green isles, gets the wind turbine picture.
 */
fun islePicture(i: Isle): String = when (i.id) {
  "aurora" -> "glass_igloos"
  "hidden" -> "explorer_camp"
  else -> "wind_turbine"
}

// Green isles share one story line; the others are keyed by their id.
private fun storyKey(isle: Isle): String = if (isle.isGreen()) "isle" else isle.id

// A chapter: its title and text, the goal with a progress bar, the rewards and
// the claim button.
private fun Panels.isleChapter(table: Table, isle: Isle, ch: Chapter, time: Long, go: Actor) {
  // isle.chapter is zero-based while the text keys are one-based, so chapter 0 of a green isle
  // reads "isle.1.t" and "isle.1.b".
  val n = isle.chapter + 1
  val key = storyKey(isle)
  table.add(ui.text(I18n["$key.$n.t"], a.fontBig)).left().row()
  val text = ui.text(I18n["$key.$n.b"], a.fontBody, DARK, 650f)
  text.setAlignment(Align.left)
  table.add(text).width(650f).left().padTop(4f).row()

  val goal = ui.card()
  goal.pad(8f)
  // Stat targets can carry a "made:" prefix, which is removed before the item name is looked up.
  // Plot goals name no thing.
  val thing = when (ch.kind) {
    "stat" -> I18n.item(ch.target.removePrefix("made:"))
    "isle_plots" -> ""
    else -> I18n.building(ch.target)
  }
  // Digging stats and plot goals on non-green isles have their own strings. Everything else,
  // including green plot goals with an empty thing, uses the generic "isle.goal.<kind>" key with
  // need and thing.
  val line = when {
    ch.kind == "stat" && ch.target == "dig" -> I18n.f("isle.goal.dig", ch.need)
    ch.kind == "isle_plots" && !isle.isGreen() -> I18n.f("isle.goal.plots", ch.need)
    else -> I18n.f("isle.goal.${ch.kind}", ch.need, thing)
  }
  goal.add(ui.text(line, a.fontBody)).left().expandX()
  // The bar reads have through a lambda, so 3 of 10 fills it to 0.3.
  val have = isle.progress(ch, time)
  goal.add(ui.stack(
    Bar(a.patch("bar_bg"), a.patch("bar_green")) { have.toFloat() / ch.need },
    ui.label("$have/${ch.need}", a.fontSmall),
  )).size(200f, 28f)
  table.add(goal).width(660f).height(58f).padTop(8f).row()

  val rewards = Table()
  rewards.add(ui.text(I18n["reward"], a.fontBodySmall)).padRight(8f)
  rewards.add(ui.priceDark("coin", ch.coins, size = 30f)).padRight(10f)
  rewards.add(ui.priceDark("cash", ch.cash, size = 30f)).padRight(10f)
  ch.decor?.let { rewards.add(ui.icon(Content.building(it).sprite, 50f)).size(56f, 48f) }
  table.add(rewards).left().padTop(6f).row()

  val claim = Table()
  // The button is only styled by readiness and stays pressable. isle.claim decides, and a null
  // result is reported as "waiting".
  claim.add(ui.button(if (isle.ready(time)) "btn_green" else "btn_grey", null,
    I18n["claim"], a.fontBig) {
    // The handler uses now() rather than the page's time, so readiness is checked at the moment of
    // the click.
    val paid = isle.claim(now())
    if (paid == null) hud.fail("waiting")
    else {
      hud.rewardFromCenter(emptyMap(), paid.coins, isle.chapterXp(), paid.cash)
      close()
      // n was computed before the claim, so the closing line belongs to the chapter just claimed,
      // not to the one that follows.
      hud.say(paid.who, I18n["$key.$n.end"]) {}
    }
  }).height(62f).width(240f).padRight(14f)
  // go is the travel button built by islePage and placed beside the claim button.
  claim.add(go).height(56f)
  table.add(claim).left().padTop(6f).row()
}

// Owned isles, plus the first unowned one once it is within reach.
fun Panels.bookIsles(): List<Isle> {
  // Owned isles are kept in farm.isles order. At most one unowned isle, the first in that order,
  // is added after them.
  val books = farm.isles.filter { it.owned }.toMutableList()
  farm.isles.find { !it.owned }?.let { i ->
    if (i.reached() || books.isNotEmpty() || farm.level >= farm.isles.first().def.level - 5) {
      books.add(i)
    }
  }
  return books
}

// The isle whose area is at the centre of the world view, if it is in the list.
fun Panels.isleInView(isles: List<Isle>): Isle? {
  val centre = g.view.centre()
  // The result is null when the view's centre lies in no area or when that area's isle is not in
  // the list.
  val area = WorldMap.areaAt(centre.x, centre.y) ?: return null
  return isles.find { it.index == area.index }
}

// The missions of a green isle, its stars and rank.
private fun Panels.isleMissions(table: Table, isle: Isle, time: Long, go: Actor) {
  // Missions are ensured for this time before isle.missions is read below.
  isle.ensureMissions(time)
  val end = ui.text(I18n["isle.end"], a.fontBody, DARK, 650f)
  end.setAlignment(Align.left)
  table.add(end).width(650f).left().padTop(4f).row()
  table.add(ui.text(I18n["isle.missions"], a.fontBody, SOFT_BROWN))
    .left().padTop(6f).row()
  for (m in isle.missions) {
    // Finished missions get a dimmed card and a check mark. The others get a star button.
    val row = ui.card(if (m.done) "card_dim" else "card")
    row.pad(6f, 10f, 6f, 10f)
    row.add(ui.itemIcon(m.item, 54f)).size(58f, 54f)
    val text = Table()
    text.add(ui.text(I18n.f("isle.mission", m.need, I18n.item(m.item)),
      a.fontBody)).left().row()
    val have = isle.made(m)
    text.add(ui.stack(
      Bar(a.patch("bar_bg"), a.patch("bar_green")) { have.toFloat() / m.need },
      ui.label("$have/${m.need}", a.fontSmall),
    )).size(220f, 24f).left()
    row.add(text).expandX().left().padLeft(8f)
    if (m.done) row.add(ui.icon("ui_check", 40f)).size(40f)
    else {
      // As with chapter claims, green only signals have ≥ need. isle.claimMission decides the
      // outcome.
      val star = ui.button(
        if (have >= m.need) "btn_green" else "btn_grey",
        ui.icon("ui_star", 26f), null) {
        when (val r = isle.claimMission(m)) {
          is Result.Fail -> hud.fail(r)
          else -> {
            Sfx.quest()
            // The shown reward is always Isle.MISSION_COINS coins, not a value read from r.
            hud.rewardFromCenter(emptyMap(), Isle.MISSION_COINS, 0)
          }
        }
      }
      star.add(ui.label("+1", a.font)).padLeft(4f)
      row.add(star).height(50f)
    }
    table.add(row).width(660f).height(72f).padTop(4f).row()
  }

  val rankRow = Table()
  rankRow.add(ui.icon("ui_star", 34f)).size(36f)
  rankRow.add(ui.text(I18n.f("isle.stars", isle.stars), a.fontBody)).padLeft(4f)
  val rank = isle.rank()
  // The reached rank's name uses index rank - 1, so rank 2 shows "isle.rank.1". The next-rank hint
  // uses index rank, meaning the next title, and the stars still needed, e.g. 30 - 22 = 8.
  if (rank > 0) rankRow.add(ui.text(" \u00b7 " + I18n["isle.rank.${rank - 1}"], a.fontBody, LEAF))
  isle.nextRank()?.let {
    rankRow.add(ui.text(
      "  " + I18n.f("isle.next_rank", it - isle.stars, I18n["isle.rank.$rank"]),
      a.fontBodySmall, SOFT_BROWN))
  }
  if (isle.rankClaimable()) {
    val reach = ui.button("btn_green", null, I18n["claim"], a.font) {
      // Only a positive amount triggers the sound and the cash reward.
      val got = isle.claimRank()
      if (got > 0) {
        Sfx.quest()
        hud.rewardFromCenter(emptyMap(), 0, 0, got)
      }
    }
    // The index is capped at the table's last entry, so ranksClaimed 5 with three entries shows
    // RANK_CASH[2].
    val bonus = Isle.RANK_CASH[isle.ranksClaimed.coerceAtMost(Isle.RANK_CASH.size - 1)]
    reach.add(ui.price("cash", bonus, a.fontSmall, size = 24f)).padLeft(6f)
    rankRow.add(reach).height(50f).padLeft(10f)
  }
  // expandX with right() pushes the travel button to the row's far edge.
  rankRow.add(go).height(52f).expandX().right().padLeft(10f)
  table.add(rankRow).width(660f).left().padTop(8f).row()
}

// The island book: a tab per isle and the page of the selected one.
fun Panels.islePage(c: Table, time: Long) {
  val books = bookIsles()
  // The open tab, else one with something pending, else the last owned isle.
  val isle = books.find { it.id == isleTab } ?: books.find { it.pending(time) > 0 }
    ?: books.lastOrNull { it.owned } ?: books.last()
  // The choice is written back so the same tab stays open when the page is built again.
  isleTab = isle.id

  val tabs = Table()
  for (b in books) {
    val tab = Table()
    var shown: Actor = tab
    // Tabs are compared by identity with the chosen isle to pick the selected style and the label
    // colour.
    tab.background = ui.np(if (b === isle) "tab_sel" else "tab")
    tab.add(ui.label(I18n["island.${b.id}"], a.fontSmall,
      if (b === isle) DARK else Color.WHITE)).pad(0f, 14f, 4f, 14f)
    if (b.pending(time) > 0) {
      tab.pack()
      shown = ui.badge(shown) { true }
    }
    // The press handler goes on the actor actually shown, the badge wrapper when there is one, and
    // it only records the tab id.
    ui.press(shown) { isleTab = b.id }
    tabs.add(shown).height(46f).padRight(4f)
  }
  c.add(tabs).left().colspan(2).padTop(4f).row()

  val ch = isle.current()
  // For an unowned isle the page shows the purchase card with a 140 picture and stops there.
  if (!isle.owned) {
    c.add(ui.icon("face_leo", 220f)).size(220f).top().padRight(10f).padTop(20f)
    val card = Table()
    card.top()
    isleCard(card, isle, 140f)
    c.add(card).expand().top().left()
    return
  }

  // The face comes from the current chapter's speaker, else "face_rosa".
  c.add(ui.icon("face_${ch?.who ?: "rosa"}", 220f)).size(220f).top().padRight(10f).padTop(20f)

  val body = Table()
  body.top()
  val head = Table()
  // One-based chapter count, e.g. chapter index 2 of 5 reads as 3 of 5.
  if (ch != null) head.add(ui.text(I18n.f("story.chapter", isle.chapter + 1, isle.def.chapters.size),
    a.fontBodySmall, SOFT_BROWN)).left().expandX()
  else head.add(ui.text(I18n["island.${isle.id}"], a.fontBig, ISLE_COLOUR[isle.id] ?: LEAF)).left().expandX()
  if (isle.isGreen()) {
    // Health is a percentage, so 75 fills the bar to 0.75.
    val health = isle.health(time)
    head.add(ui.text(I18n.f("isle.health", health), a.fontBodySmall)).padRight(8f)
    head.add(ui.stack(
      Bar(a.patch("bar_bg"), a.patch("bar_green")) { health / 100f },
      ui.label("$health%", a.fontSmall),
    )).size(180f, 26f)
  }
  if (isle.isHidden()) {
    head.add(ui.text(I18n.f("dig.left", isle.openMarks(time).size),
      a.fontBodySmall, SOFT_BROWN))
  }
  body.add(head).width(660f).left().row()

  // Travelling closes the panel and centres the world view on the isle.
  val go = ui.button("btn_blue", ui.icon("ui_people", 28f), I18n["isle.go"], a.font) {
    close()
    goToIsle(isle)
  }
  go.pad(2f, 14f, 8f, 14f)

  // A current chapter takes precedence. Without one, green isles show missions and other isles
  // show their "done" text with the travel button.
  if (ch != null) {
    isleChapter(body, isle, ch, time, go)
  } else if (isle.isGreen()) {
    isleMissions(body, isle, time, go)
  } else {
    val done = ui.text(I18n["${isle.id}.done"], a.fontBody, DARK, 650f)
    done.setAlignment(Align.left)
    body.add(done).width(650f).left().padTop(8f).row()
    body.add(go).height(52f).left().padTop(8f)
  }

  c.add(body).expand().top().left()
}

fun Panels.openCamp() {
  // The state string is the hidden isle's mark count over its dug count.
  show("camp", { "${farm.isle("hidden").marks.size}/${farm.isle("hidden").dug.size}" }) {
    val isle = farm.isle("hidden")
    val time = now()
    val (root, body) = win(I18n.building("explorer_camp"), 760f, 520f)
    body.add(ui.icon("explorer_camp", 240f)).size(320f, 200f).row()
    val about = ui.text(I18n["dig.about"], a.fontBody, DARK, 680f)
    about.setAlignment(Align.center)
    body.add(about).width(680f).padTop(4f).row()
    body.add(ui.text(I18n.f("dig.left", isle.openMarks(time).size),
      a.fontBig, ISLE_COLOUR["hidden"]!!)).padTop(6f).row()
    adOffered("dig_mark")
    body.add(ui.video(70f, ui.gives(I18n["dig.more"])) {
      watchAd("dig_mark") {
        // A null from addMark means no mark was added, which is reported with a toast. Otherwise
        // the panel closes and the view moves to the isle.
        if (isle.addMark(now()) != null) {
          Sfx.done()
          close()
          goToIsle(isle)
        } else hud.toast(I18n["dig.none"])
      }
    }).height(70f).padTop(10f)
    root
  }
}

fun Panels.openIsland(isle: Isle) {
  // Coins enter the string divided by 10, so 1234 and 1239 both give 123, and a change within the
  // same ten does not alter it.
  show("island_${isle.id}", { "${farm.coins / 10}/${farm.level}/${isle.owned}" }) {
    val (root, body) = win(I18n["island.${isle.id}"], 860f, 560f)
    body.add(ui.icon("face_leo", 200f)).size(200f).top().padRight(10f).padTop(10f)
    val card = Table()
    card.top()
    isleCard(card, isle)
    body.add(card).expand().top().left()
    root
  }
}

fun Panels.openObservatory() {
  show("observatory", { "${farm.isle("aurora").giftNight}/${Isle.nightOf(now())}" }) {
    val isle = farm.isle("aurora")
    val time = now()
    val (root, body) = win(I18n.building("aurora_observatory"), 760f, 500f)
    body.add(ui.icon("aurora_observatory", 260f)).size(320f, 220f).row()

    // Three cases: the gift is ready; it was already taken during the current night (giftNight
    // equals tonight and it is night); otherwise the player is asked to wait.
    if (isle.giftReady(time)) {
      body.add(ui.text(I18n["aurora.gift"], a.fontBig, ISLE_COLOUR["aurora"]!!)).padTop(4f).row()
      val give = Table()
      // The panel closes even when takeGift returns null.
      val take = ui.button("btn_green", null, I18n["claim"], a.fontBig) {
        val gift = isle.takeGift(now())
        if (gift != null) {
          Sfx.done()
          hud.rewardFromCenter(gift.items, gift.coins, 0, gift.cash)
        }
        close()
      }
      take.add(ui.price("coin", isle.giftCoins(), a.font, size = 30f)).padLeft(8f)
      take.pad(4f, 16f, 8f, 16f)
      give.add(take).height(66f).padRight(14f)
      adOffered("aurora_gift")
      // The video button advertises farm.adBonus of the normal gift coins. Its handler calls
      // takeGift with true.
      give.add(ui.video(66f, ui.gives("coin", farm.adBonus(isle.giftCoins()))) {
        watchAd("aurora_gift") {
          val gift = isle.takeGift(now(), true)
          if (gift != null) {
            Sfx.done()
            hud.rewardFromCenter(gift.items, gift.coins, 0, gift.cash)
          }
          close()
        }
      }).height(66f)
      body.add(give).padTop(8f)
    } else if (isle.giftNight == Isle.nightOf(time) && isle.night(time)) {
      val taken = ui.text(I18n["aurora.gift.taken"], a.fontBody, DARK, 680f)
      taken.setAlignment(Align.center)
      body.add(taken).width(680f).padTop(6f)
    } else {
      val wait = ui.text(I18n["aurora.gift.wait"], a.fontBody, DARK, 680f)
      wait.setAlignment(Align.center)
      body.add(wait).width(680f).padTop(6f)
    }
    root
  }
}

fun Panels.openSauna() {
  // The state string only records whether the warm-up cost is zero.
  show("sauna", { (farm.isle("aurora").warmCash(now()) == 0).toString() }) {
    val isle = farm.isle("aurora")
    val (root, body) = win(I18n.building("sauna"), 760f, 500f)
    body.add(ui.icon("sauna", 260f)).size(320f, 220f).row()
    val about = ui.text(I18n["sauna.about"], a.fontBody, DARK, 680f)
    about.setAlignment(Align.center)
    body.add(about).width(680f).padTop(4f).row()
    // A zero cost shows the idle text and no buttons.
    if (isle.warmCash(now()) == 0) {
      val idle = ui.text(I18n["sauna.idle"], a.fontBody, SOFT_BROWN, 680f)
      idle.setAlignment(Align.center)
      body.add(idle).width(680f).padTop(10f)
    } else {
      val row = Table()
      val warm = ui.button("btn_green", ui.itemIcon("cash", 30f), null) {
        when (val r = isle.warmUp(now())) {
          is Result.Fail -> hud.fail(r)
          else -> {
            Sfx.done()
            hud.toast(I18n["sauna.on"])
            close()
          }
        }
      }
      // The live label reads warmCash(now()) each time, so the shown cost follows the clock.
      warm.add(ui.live(a.font) { "${I18n["sauna.go"]} ${isle.warmCash(now())}" }).padLeft(4f)
      warm.pad(2f, 14f, 8f, 14f)
      row.add(warm).height(66f).padRight(14f)
      adOffered("sauna")
      val adText = ui.live(a.font) {
        val videos = isle.warmVideos(now())
        // While more than one video remains, the count is shown. Otherwise the plain warm-up text
        // is shown.
        if (videos > 1) I18n.f("ad_left", videos) else I18n["sauna.go"]
      }
      adText.setAlignment(Align.left)
      row.add(ui.video(66f, adText) {
        watchAd("sauna") {
          // Counted before the warm-up: only the last video closes the panel.
          val last = isle.warmVideos(now()) <= 1
          when (val r = isle.warmUpByAd(now())) {
            is Result.Fail -> hud.fail(r)
            else -> {
              Sfx.done()
              if (last) {
                hud.toast(I18n["sauna.on"])
                close()
              }
            }
          }
        }
      }).height(66f)
      body.add(row).padTop(10f)
    }
    root
  }
}
