/*
 * Builds the event panels of the game with libGDX scene2d tables: the pet house, the festival
 * window, the farm and season pass tracks, the festival workshop, the sticker album page and the
 * beauty window. Most panels go through show with a key, a lambda that joins state values into a
 * string, and a builder that returns the window root. Button handlers call a model method on farm,
 * then report through hud and Sfx. Tab switching relies on shared selections (festivalTab,
 * PassUi.tab, stickerPage): a tab button stores its choice and calls the same open function again,
 * which routes and rebuilds from current state.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Shows one card per owned pet with a gift countdown. When pets.canAdopt is true at build time, it
 * adds adoption cards for a dog and a cat. The state string joins the pet count and the cash
 * balance, the values the pet list and the adopt price colour are built from.
 */
fun Panels.openPetHouse() {
    val pets = farm.pets
    show("pets", { "${pets.pets.size}/${farm.cash}" }) {
        // time is sampled once for the adopt check, while the gift label and the adopt call read
        // now() again when they run.
        val time = now()
        val frame = win(I18n.building("pet_house"), 800f, 470f)
        val root = frame.first
        val t = frame.second
        val info = ui.text(I18n.get("pet.info"), a.fontBodySmall, DARK, 720f)
        info.setAlignment(Align.center)
        t.add(info).width(720f).row()
        val pg = Table()
        for(p in pets.pets){
            val c = ui.card("card_sel")
            c.add(ui.icon("pet_${p.kind}_sit0", 110f)).size(120f).row()
            c.add(ui.text(p.name, a.fontBig)).row()
            c.add(ui.live(a.fontBodySmall, DARK) {
                // The lambda reads now() on each evaluation, so it shows the found text once
                // hasGift is true and otherwise the time left, giftAt minus the current time.
                if(pets.hasGift(p, now())) I18n.get("pet.has_find") else I18n.f("pet.next_find", I18n.time(p.giftAt - now()))
            })
            pg.add(c).size(220f, 230f).pad(8f)
        }
        // Both kinds are listed together or not at all, and each button passes its kind string to
        // adopt.
        if(pets.canAdopt(time)) for(k in listOf("dog", "cat")){
            val c = ui.card()
            c.add(ui.icon("pet_${k}_joy0", 100f)).size(110f).row()
            c.add(ui.text(I18n.get("pet.$k"), a.fontBody)).row()
            val b = ui.button("btn_green", null, I18n.get("pet.adopt"), a.font) {
                val result = pets.adopt(k, now())
                // A Fail goes to hud.fail; otherwise the welcome toast names the last pet in the
                // list, read after adopt has run.
                if(result is Result.Fail) hud.fail(result)
                else {
                    Sfx.done()
                    hud.toast(I18n.f("pet.welcome", pets.pets.last().name))
                }
            }
            // The price is attached only when adoptCash is above zero, and the flag passed to
            // ui.price is farm.cash >= adoptCash, e.g. cash 12 against a price of 10 gives true.
            if(pets.adoptCash() > 0) b.add(ui.price("cash", pets.adoptCash(), a.fontSmall, farm.cash >= pets.adoptCash(), 24f)).padLeft(6f)
            c.add(b).height(54f)
            pg.add(c).size(200f, 230f).pad(8f)
        }
        t.add(pg).padTop(8f)
        root
    }
}

/**
 * Builds the season track cell for tier i on the free or premium row. Style and bottom widget
 * follow one precedence: claimed, then locked premium, then an open tier with a claim button, else
 * an empty label. A tier is open when i is below season.tier(), so with tier() = 4 indices 0 to 3
 * are open.
 */
private fun Panels.seasonCell(i: Int, premium: Boolean): Actor {
    val season = farm.season
    val claimed = if(premium) season.premiumClaimed else season.freeClaimed
    // Claimed tiers are kept as one bit per tier
    val done = claimed and (1L shl i) != 0L
    val open = i < season.tier()
    // Premium cells stay locked while season.premium is false, even for open tiers.
    val locked = premium && !season.premium
    val reward = if(premium) season.premiumReward(i) else season.freeReward(i)
    val cell = ui.card(if(done) "card_dim" else if(open && !locked) "card_sel" else "card")
    cell.add(rewardCell(reward)).expand().row()
    if(done) cell.add(ui.icon("ui_check", 34f)).size(34f)
    else if(locked) cell.add(ui.icon("ui_lock", 30f)).size(30f)
    else if(open) cell.add(ui.button("btn_green", null, I18n.get("claim"), a.fontSmall) {
        // claim returns null when nothing is granted, and then the button gives no feedback;
        // otherwise coins and cash are shown from the centre, and a decor reward also gets a
        // toast.
        val got = season.claim(i, premium, now())
        if(got != null){
            hud.rewardFromCenter(emptyMap(), got.coins, 0, got.cash)
            if(got.decor != null) hud.toast(I18n.f("free_decor", I18n.building(got.decor)))
            Sfx.coin()
        }
    }.pad(2f, 10f, 8f, 10f)).height(42f)
    else cell.add(ui.text("", a.fontSmall)).height(34f)
    return cell
}

/**
 * Fills table c with a scrolling shelf of page buttons on the left and the selected page's album
 * on the right. stickerPage holds the selection; the shelf buttons and the video reward change it.
 * Open pages show the album, a reward footer with a claim button and an info line; locked pages
 * show their level requirement.
 */
fun Panels.stickersPage(c: Table, now: Long) {
    val stickers = farm.stickers
    val pages = Stickers.PAGES
    // Guards pages[stickerPage] below: any index outside the list, negative or too large, falls
    // back to the first page.
    if(stickerPage !in pages.indices) stickerPage = 0

    val shelf = Table().top()
    pages.forEachIndexed { i, p ->
        val open = stickers.open(p)
        // The selected page is green whatever its state, other open pages blue, locked pages grey.
        val style = when {
            i == stickerPage -> "btn_green"
            open -> "btn_blue"
            else -> "btn_grey"
        }
        val btn = ui.button(style, null, null, a.fontSmall) { stickerPage = i }.pad(2f, 8f, 6f, 8f)
        // Locked pages show the required level instead of their title and get no progress count.
        val title = ui.label(if(open) I18n.get("stk.page." + p.id) else I18n.f("fail.level", p.level), a.fontSmall)
        val prog = if(open) ui.label("${stickers.count(p)}/${p.stickers.size}", a.fontSmall) else null
        title.bleed = false
        // The title width is what is left of 212 after the count label (its width plus 8) and 28
        // for the claim icon; a 40-wide count on a claimable page leaves 212 - 48 - 28 = 136.
        btn.add(title).width(212f - (prog?.let { 8f + it.prefWidth } ?: 0f) - if(open && stickers.claimable(p)) 28f else 0f).left()
        prog?.let { btn.add(it).expandX().right().padLeft(4f) }
        if(open && stickers.claimable(p)) btn.add(ui.icon("ui_excl", 26f)).size(26f).padLeft(2f)
        shelf.add(btn).width(230f).height(46f).padBottom(3f).row()
    }
    // The shelf scrolls vertically only.
    c.add(ScrollPane(shelf).apply { setScrollingDisabled(true, false) }).width(240f).height(490f).top().padRight(8f)
    val page = pages[stickerPage]

    val main = Table().top()
    val head = Table()
    head.add(ui.text(I18n.get("stk.page." + page.id), a.fontBig)).left().expandX()
    head.add(Table().apply {
        background = ui.np("pill_dark")
        add(ui.icon("ui_star", 32f)).size(32f)
        add(ui.label("${stickers.stars}", a.fontBig)).pad(0f, 6f, 4f, 12f)
    }).height(50f).padRight(8f)
    head.add(ui.live(a.fontSmall, DARK) {
        I18n.f("stk.today", Stickers.FREE_A_DAY - stickers.freeLeft(this@stickersPage.now()), Stickers.FREE_A_DAY)
    }).padRight(8f)
    adOffered("sticker")
    head.add(ui.video(60f, ui.gives(I18n.get("gives.sticker"), a.fontSmall)) {
        watchAd("sticker") {
            // fromVideo returns either a sticker item id or "*" for a star, and the toast text
            // follows that split.
            val item = stickers.fromVideo()
            stickers.dropped.clear()
            Sfx.pop()
            hud.toast(if(item == "*") I18n.f("stk.star", stickers.stars) else I18n.f("stk.found", I18n.item(item)))
            // Jump to the page holding the new sticker, if any
            Stickers.PAGES.indexOfFirst { item in it.stickers }.takeIf { it >= 0 }?.let { stickerPage = it }
        }
    }).height(60f)
    main.add(head).width(680f).row()

    // A locked page shows only a lock and its level; album, footer and info text are built for
    // open pages alone.
    if(!stickers.open(page)) {
        main.add(ui.icon("ui_lock", 90f)).size(90f).padTop(60f).row()
        main.add(ui.text(I18n.f("fail.level", page.level), a.fontBig, DARK)).padTop(10f).row()
    } else {
        val album = Table()
        page.stickers.forEachIndexed { i, item ->
            val have = item in stickers.have
            val cell = ui.card(if(have) "card_sel" else "card")
            cell.pad(4f)
            val pic = ui.itemIcon(item, 70f)
            // Missing stickers keep their picture but are tinted dark and translucent.
            if(!have) pic.color.set(0.15f, 0.12f, 0.1f, 0.35f)
            cell.add(pic).size(72f).row()
            if(have) {
                val name = ui.text(I18n.item(item), a.fontSmall, DARK, 140f)
                name.setAlignment(Align.center)
                cell.add(name).width(140f).height(34f)
            }
            else cell.add(ui.button(if(stickers.stars >= Stickers.STAR_PRICE) "btn_green" else "btn_grey", null, null, a.fontSmall) {
                // The star check runs before buy, so a short balance yields Fail("stars") without
                // calling buy; any result other than Ok goes to hud.fail.
                val r = if(stickers.stars < Stickers.STAR_PRICE) Result.Fail("stars") else stickers.buy(item)
                if(r is Result.Ok) Sfx.quest() else hud.fail(r)
            }.also {
                it.add(ui.icon("ui_star", 24f)).size(24f)
                it.add(ui.label("5", a.fontSmall, if(stickers.stars >= Stickers.STAR_PRICE) Color.WHITE else Color.valueOf("ff8a80"))).padLeft(4f)
            }.pad(0f, 8f, 6f, 8f)).height(34f)
            album.add(cell).size(150f, 118f).pad(3f)
            // Four cells per row: a row break follows indices 3, 7, 11 and so on.
            if(i % 4 == 3) album.row()
        }
        main.add(album).padTop(2f).row()

        val foot = Table()
        foot.add(ui.text(I18n.f("stk.progress", stickers.count(page), page.stickers.size), a.fontBody, DARK)).padRight(16f)
        foot.add(ui.text(I18n.get("reward"), a.fontBodySmall)).padRight(8f)
        foot.add(ui.priceDark("coin", page.coins, size = 28f)).padRight(8f)
        foot.add(ui.priceDark("cash", page.cash, size = 28f)).padRight(8f)
        page.decor?.let { foot.add(ui.icon(Content.building(it).sprite, 46f)).size(52f, 44f).padRight(8f) }
        // A page whose id is in claimed shows a check. Otherwise it gets a claim button, green
        // only when claimable, and a null from claim is reported as a waiting failure.
        if(page.id in stickers.claimed) foot.add(ui.icon("ui_check", 40f)).size(40f)
        else foot.add(ui.button(if(stickers.claimable(page)) "btn_green" else "btn_grey", null, I18n.get("claim"), a.font) {
            val claimed = stickers.claim(page)
            if(claimed == null) hud.fail(Result.Fail("waiting"))
            else {
                Sfx.quest()
                hud.rewardFromCenter(emptyMap(), claimed.coins, claimed.xp, claimed.cash)
                claimed.decor?.let { hud.toast(I18n.f("free_decor", I18n.building(it))) }
            }
        }.pad(2f, 14f, 8f, 14f)).height(48f)
        main.add(foot).padTop(2f).row()
        // The Stickers.FREE_A_DAY and Stickers.STAR_PRICE here must match the daily limit above and the star price checked on the buy
        // buttons.
        val info = ui.text(I18n.f("stk.info", Stickers.FREE_A_DAY, Stickers.STAR_PRICE), a.fontBodySmall, DARK, 660f)
        info.setAlignment(Align.center)
        main.add(info).width(660f).padTop(4f)
    }
    c.add(main).expand().top()
}

/**
 * Builds the card for festival task i. The icon and caption are chosen by task.kind, with unknown
 * kinds falling back to task.target for both. A progress bar shows the numbers, and the card ends
 * in a check when claimed or a claim button showing task.tokens of the festival token.
 */
private fun Panels.taskCard(festival: Festival, i: Int, task: EventTask): Actor {
    val events = farm.events
    val claimed = events.taskClaimed(i, now(), festival)
    val progress = events.taskProgress(i, now(), festival)
    // Dim when claimed, highlighted once progress reaches need, plain otherwise.
    val card = ui.card(if(claimed) "card_dim" else if(progress >= task.need) "card_sel" else "card")
    card.pad(6f)
    val icon = when(task.kind) {
        "crates" -> ui.icon("boat", 52f)
        "helped" -> ui.icon("ui_friends", 52f)
        "fish" -> ui.itemIcon("carp", 52f)
        "sent" -> ui.icon("ui_balloon", 52f)
        "market_sold" -> ui.icon("ui_market", 52f)
        "harvest" -> ui.itemIcon("wheat", 52f)
        else -> ui.itemIcon(task.target, 52f)
    }
    card.add(icon).size(56f).row()
    val text = when(task.kind) {
        "crates" -> I18n.f("plan.crates", task.need)
        "helped" -> I18n.f("plan.help", task.need)
        "fish" -> I18n.f("club.fish", task.need)
        "sent" -> I18n.f("q.sent", task.need)
        "market_sold" -> I18n.f("plan.market", task.need)
        "harvest" -> I18n.f("q.harvest", task.need)
        else -> I18n.f("q.make", task.need, I18n.item(task.target))
    }
    val label = ui.text(text, a.fontSmall, DARK, 180f)
    label.setAlignment(Align.center)
    card.add(label).width(180f).height(52f).row()
    // The bar fraction is progress over need, e.g. 3 of 10 gives 0.3.
    card.add(ui.stack(
        Bar(a.patch("bar_bg"), a.patch("bar_green")) { progress.toFloat() / task.need },
        ui.label(Ui.fmt(progress) + "/" + Ui.fmt(task.need), a.fontSmall)
    )).size(170f, 24f).padTop(2f).row()
    // Claimed tasks return here, so they never get a claim button.
    if(claimed) {
        card.add(ui.icon("ui_check", 34f)).size(34f).padTop(4f)
        return card
    }
    val claim = ui.button(if(progress >= task.need) "btn_green" else "btn_grey", null, null) {
        // claimTask returns the granted token count, or null when the claim is refused; the reward
        // display maps the festival token to that count.
        val tokens = events.claimTask(i, now(), festival)
        if(tokens == null) hud.fail(Result.Fail("waiting"))
        else {
            Sfx.quest()
            hud.rewardFromCenter(mapOf(festival.token to tokens), 0, 0)
        }
    }
    // The affordability flag is fixed at true, and the figure shown is task.tokens.
    claim.add(ui.price(festival.token, task.tokens, a.fontSmall, true, 26f))
    claim.pad(2f, 10f, 8f, 10f)
    card.add(claim).height(44f).padTop(4f)
    return card
}

/**
 * Opens the window for the festival at index festivalTab among those active now, or toasts that
 * none is running. With several active festivals a tab row is added, and choosing another tab
 * stores its index and calls openFestival again, which rebuilds from a fresh active list. Below
 * the header come a horizontal task strip, token milestones and the token shop.
 */
fun Panels.openFestival() {
    val events = farm.events
    val active = events.active(now())
    if(active.isEmpty()) {
        hud.toast(I18n.get("fest.none"))
        return
    }
    // festivalTab persists between openings, so it is clamped when fewer festivals are active:
    // index 2 with 2 active falls back to 0.
    if(festivalTab >= active.size) festivalTab = 0
    val festival = active[festivalTab].first
    // The state string joins the tab, festival count, token balance, earned tokens, milestones
    // done, summed task progress, hash codes of freeBuilds and tasksClaimed, and the sale value,
    // so a change in any of them changes the string.
    show("festival", {
        val shown = active.size
        val tokens = farm.count(festival.token)
        val earned = events.tokensEarned(now(), festival)
        val milestones = events.milestonesDone(now(), festival)
        val free = farm.freeBuilds.hashCode()
        val progress = festival.tasks.indices.sumOf { events.taskProgress(it, now(), festival) }
        val claimed = events.tasksClaimed.hashCode()
        val sale = events.packOnSale(now())?.second
        "$festivalTab/$shown/$tokens/$earned/$milestones/$free/$progress/$claimed/$sale"
    }) {
        val width = Math.min(w - 40f, 1180f)
        val frame = win(festival.title(), width, 600f)
        val root = frame.first
        val t = frame.second
        t.top()
        if(active.size > 1) {
            val tabs = Table()
            // Destructuring (tab) takes the festival from each pair, as active[festivalTab].first
            // does above.
            active.forEachIndexed { i, (tab) ->
                val sel = i == festivalTab
                tabs.add(ui.button(if(sel) "btn_green" else "btn_blue", null, tab.title(), a.fontSmall) {
                    // Tapping the already selected tab does nothing.
                    if(!sel) {
                        festivalTab = i
                        openFestival()
                    }
                }.pad(2f, 12f, 8f, 12f)).height(52f).padRight(8f)
            }
            t.add(tabs).left().padBottom(4f).row()
        }

        // Header: blurb + token balance
        val head = Table()
        val sale = events.packOnSale(now())?.first
        // The pack button shows when the running pack sale belongs to this festival and the store
        // offers event_pack, or when Offers.megaOnSale returns this festival; either way it opens
        // the deals panel.
        val showPack = (sale?.id == festival.id && Store.available(farm, "event_pack")) || Offers.megaOnSale(farm, now())?.id == festival.id
        // The blurb gets the width left after the other header parts: 680 is subtracted with the
        // pack button and 560 without, so at width 1180 the blurb is 500 or 620 wide.
        val infoWidth = width - if(showPack) 680f else 560f
        // The mid_autumn festival shows a mooncake icon; the others show their token.
        head.add(ui.itemIcon(if(festival.id == "mid_autumn") "mooncake" else festival.token, 70f)).size(76f)
        val blurb = ui.text(festival.blurb(), a.fontBodySmall, DARK, infoWidth)
        blurb.setAlignment(Align.left)
        head.add(blurb).width(infoWidth).left().padLeft(8f)
        val earnings = Table()
        earnings.add(Table().apply {
            background = ui.np("pill_dark")
            add(ui.itemIcon(festival.token, 40f)).size(40f)
            add(ui.label("${farm.count(festival.token)}", a.fontBig)).pad(0f, 6f, 4f, 14f)
        }).row()
        earnings.add(ui.live(a.fontBodySmall, DARK) { I18n.f("ends_in", I18n.time(events.festivalEnds(now(), festival) - now())) }).padTop(2f)
        head.add(earnings).padLeft(10f)
        if(showPack) head.add(ui.button("btn_orange", ui.icon("ui_gift_box", 34f), null, a.fontSmall) {
            openDeals()
        }.also { it.add(ui.live(a.fontSmall) { I18n.get("fest.pack") + " · " + Store.price("event_pack") }).padLeft(4f) }.pad(2f, 10f, 8f, 12f)).height(56f).padLeft(10f)
        t.add(head).growX().row()

        val body = Table()
        body.top()
        if(festival.tasks.isNotEmpty()) {
            body.add(ui.text(I18n.get("qt.tasks"), a.fontBig)).left().padTop(4f).row()
            val tasks = Table()
            festival.tasks.forEachIndexed { i, task -> tasks.add(taskCard(festival, i, task)).size(200f, 210f).pad(3f) }
            // Tasks scroll horizontally only, with overscroll on that axis.
            body.add(ScrollPane(tasks).apply { setScrollingDisabled(false, true); setOverscroll(true, false) }).width(width - 80f).left().row()
        }

        // Token milestones
        val milestones = Table()
        val earned = events.tokensEarned(now(), festival)
        milestones.add(ui.text(I18n.f("fest.earned", earned), a.fontBody)).padRight(10f)
        festival.milestones.forEachIndexed { i, milestone ->
            val done = i < events.milestonesDone(now(), festival)
            val cell = ui.card(if(done) "card_dim" else if(earned >= milestone.need) "card_sel" else "card")
            cell.pad(4f)
            cell.add(Table().apply {
                add(ui.itemIcon(festival.token, 26f)).size(26f)
                add(ui.text("${milestone.need}", a.fontBody)).padLeft(2f)
            }).row()
            cell.add(Table().apply {
                // A milestone with decor shows the building; otherwise it shows its cash amount.
                if(milestone.decor != null) add(ui.icon(Content.building(milestone.decor).sprite, 50f)).size(56f, 46f)
                else {
                    add(ui.itemIcon("cash", 30f)).size(30f)
                    add(ui.text("${milestone.cash}", a.fontBody))
                }
            }).row()
            if(done) cell.add(ui.icon("ui_check", 30f)).size(30f)
            else cell.add(ui.button(if(earned >= milestone.need && i == events.milestonesDone(now(), festival)) "btn_green" else "btn_grey", null, I18n.get("claim"), a.fontSmall) {
                val reward = events.claimMilestone(i, now(), festival)
                if(reward != null) {
                    hud.rewardFromCenter(emptyMap(), reward.coins, 0, reward.cash)
                    reward.decor?.let { hud.toast(I18n.f("free_decor", I18n.building(it))) }
                    g.rating.moment("festival", farm)
                } else hud.fail(Result.Fail("waiting"))
            }.pad(2f, 10f, 8f, 10f)).height(40f)
            milestones.add(cell).size(150f, 140f).pad(3f)
        }
        body.add(milestones).padTop(6f).row()

        // Token shop
        val shopHead = Table()
        shopHead.add(ui.text(I18n.get("fest.shop"), a.fontBig)).left().expandX()
        // The workshop button appears only when the festival has a machine and the currently
        // running workshop belongs to this festival.
        if(festival.machine != null && events.workshop(now())?.first?.id == festival.id) shopHead.add(
            ui.button("btn_blue", ui.icon(Content.building("event_workshop").sprite, 40f), I18n.building("event_workshop"), a.fontSmall) { openWorkshop() }
                .pad(0f, 10f, 6f, 12f)).height(50f)
        body.add(shopHead).width(width - 80f).padTop(4f).row()

        val shop = Table()
        for(item in festival.shop) {
            val cell = ui.card()
            cell.pad(6f)
            // Only the decor, cash and tools kinds get a picture and label; any other kind gets
            // just the buy button.
            when(item.kind) {
                "decor" -> {
                    cell.add(ui.icon(Content.building(item.id).sprite, 90f)).size(110f, 90f).row()
                    val name = ui.text(I18n.building(item.id), a.fontBodySmall, DARK, 150f)
                    name.setAlignment(Align.center)
                    cell.add(name).width(150f).row()
                }
                "cash" -> {
                    cell.add(ui.itemIcon("cash", 70f)).size(110f, 90f).row()
                    cell.add(ui.text("×${item.qty}", a.fontBody)).row()
                }
                "tools" -> {
                    cell.add(ui.itemIcon(Content.barnTools[0], 70f)).size(110f, 90f).row()
                    cell.add(ui.text("×${item.qty}", a.fontBody)).row()
                }
            }
            // Button style and price colour compare the token balance with item.price at build
            // time; events.buy returns the result that decides the purchase.
            val buy = ui.button(if(farm.count(festival.token) >= item.price) "btn_green" else "btn_grey", null, null) {
                val result = events.buy(item, now(), festival)
                if(result is Result.Fail) hud.fail(result)
                else {
                    Sfx.quest()
                    // Decor gets a toast and cash gets the reward display with item.qty; tools
                    // only play the sound.
                    if(item.kind == "decor") hud.toast(I18n.f("free_decor", I18n.building(item.id)))
                    else if(item.kind == "cash") hud.rewardFromCenter(emptyMap(), 0, 0, item.qty)
                }
            }
            buy.add(ui.price(festival.token, item.price, a.font, farm.count(festival.token) >= item.price, 30f))
            cell.add(buy).height(50f)
            shop.add(cell).size(170f, 200f).pad(4f)
        }
        body.add(shop)
        // Without tasks the body is added unscrolled; with tasks it scrolls vertically, 340 high
        // when the tab row takes space and 400 otherwise.
        if(festival.tasks.isEmpty()) t.add(body) else {
            t.add(ScrollPane(body).apply { setScrollingDisabled(true, false); setOverscroll(false, true) }).width(width - 50f).height(if(active.size > 1) 340f else 400f).padTop(4f)
        }
        root
    }
}

/**
 * Opens the farm pass track, or the season pass when the season tab is selected and the season is
 * open. Both passes share PassUi.tab and passTabs, and a tab press calls openPass again, which
 * routes by the stored tab. The header shows tier progress, time left, and either subscription
 * management or purchase buttons.
 */
fun Panels.openPass() {
    if(PassUi.tab == "season" && farm.season.open()) {
        openSeason()
        return
    }
    // Every other case, including a season tab still selected after the season has closed, is set
    // to farm.
    PassUi.tab = "farm"
    val events = farm.events
    // tick runs once here, before the state string and the cells read points and claims.
    events.tick(now())
    show("pass", { "${events.points}/${events.freeClaimed}/${events.premiumClaimed}/${events.premium}/${farm.member(now())}" }) {
        val width = Math.min(w - 40f, 1240f)
        val member = farm.member(now())
        // The window is 60 taller while the season is open, the only time passTabs adds its row.
        val frame = win(I18n.get("pass"), width, if(farm.season.open()) 700f else 640f)
        val root = frame.first
        val t = frame.second
        t.top()

        passTabs(t)

        // Banner: ticket + progress to next tier + premium status
        val head = Table()
        head.add(ui.icon("ui_pass", 60f)).size(76f, 50f)
        val prog = Table()
        prog.add(ui.text(I18n.f("pass_tier", events.tier(), Events.TIERS), a.fontBig)).left().row()
        // into is points modulo Events.STEP; the bar divides it by 100, the label prints it over
        // 100, and once tier() reaches Events.TIERS the bar is drawn full.
        val into = events.points % Events.STEP
        prog.add(ui.stack(
            Bar(a.patch("bar_bg"), a.patch("bar_xp")) { if(events.tier() >= Events.TIERS) 1f else into / 100f },
            ui.label("$into/100", a.fontSmall)
        )).size(300f, 26f).left()
        head.add(prog).left().padLeft(8f)
        head.add(ui.live(a.fontBody, DARK) { I18n.f("ends_in", I18n.time(events.seasonEnds(now()) - now())) }).expandX().right().padRight(12f)
        head.add(ui.avatar(Profile.face(farm, a), 54f, true)).size(54f).padRight(14f)
        // Members see their status and a manage button instead of any purchase button.
        if(member) {
            val mem = Table()
            mem.add(ui.text(I18n.get("pass_member"), a.fontBody, Color.valueOf("c07a0a"))).left().row()
            mem.add(ui.button("btn_blue", null, I18n.get("pass_manage"), a.fontSmall) {
                manageSubscription()
            }.pad(2f, 12f, 8f, 12f)).height(44f).left()
            head.add(mem)
        } else {
            if(events.premium) head.add(ui.text(I18n.get("pass_owned"), a.fontBody, GREEN_TXT)).padRight(10f)
            // The monthly subscription button takes precedence; the one-time farm_pass is offered
            // only when the subscription product is not available.
            if(Store.available(farm, "farm_pass_monthly"))
                head.add(ui.button("btn_orange", ui.icon("ui_star", 34f), null, a.font) {
                    buy("farm_pass_monthly")
                }.also { it.add(ui.live(a.font) { I18n.f("pass_sub_buy", Store.price("farm_pass_monthly")) }).padLeft(6f) }).height(60f)
            else if(Store.available(farm, "farm_pass"))
                head.add(ui.button("btn_orange", ui.icon("ui_star", 34f), null, a.font) {
                    buy("farm_pass")
                }.also { it.add(ui.live(a.font) { I18n.get("pass_buy") + " · " + Store.price("farm_pass") }).padLeft(6f) }).height(60f)
        }
        t.add(head).growX().row()
        val textWidth = width - 80f
        val info = ui.text(I18n.get("pass_info"), a.fontBodySmall, DARK, textWidth)
        info.setAlignment(Align.left)
        t.add(info).width(textWidth).left().padTop(2f).row()
        // Terms appear for members and whenever the monthly product is available, with a different
        // text for each case.
        if(member || Store.available(farm, "farm_pass_monthly")) {
            val terms = ui.text(I18n.get(if(member) "pass_sub_member" else "pass_sub_terms"), a.fontBodySmall, Color.valueOf("8a6a4a"), textWidth)
            terms.setAlignment(Align.left)
            t.add(terms).width(textWidth).left().row()
        }

        // Track strip
        val track = Table()
        val freeLabel = ui.text(I18n.get("pass_free"), a.fontBody, DARK, 104f)
        freeLabel.setAlignment(Align.center)
        track.add(freeLabel).width(110f)
        for(i in 0 until Events.TIERS) track.add(passCell(i, false)).size(116f, 150f).pad(3f)
        track.row()
        val premiumLabel = ui.text(I18n.get("pass_premium"), a.fontBody, Color.valueOf("c07a0a"), 104f)
        premiumLabel.setAlignment(Align.center)
        track.add(premiumLabel).width(110f)
        for(i in 0 until Events.TIERS) track.add(passCell(i, true)).size(116f, 150f).pad(3f)
        track.row()
        track.add()
        // Numbers are 1-based; index i is green when i is below tier().
        for(i in 0 until Events.TIERS) track.add(ui.text("${i + 1}", a.fontBody, if(i < events.tier()) GREEN_TXT else Color.valueOf("9a8a7a")))

        val scroll = ScrollPane(track)
        scroll.setScrollingDisabled(false, true)
        scroll.setOverscroll(true, false)
        // layout() lets the pane measure the track first; libGDX's ScrollPane clamps scrollX to
        // its maximum, which is still zero before layout.
        scroll.layout()
        // Each column is 116 wide plus 3 padding on each side, 122 in all, so the view starts
        // three tiers before the current one: tier 7 scrolls to (7 - 3) * 122 = 488, and tiers 0
        // to 3 scroll to 0.
        scroll.scrollX = (events.tier() - 3).coerceAtLeast(0) * 122f
        t.add(scroll).width(width - 60f).height(360f).padTop(6f)
        root
    }
}

/**
 * Calls Ads.leaving and logs pass_manage, then hands the store's subscription page to the system
 * through Gdx.net.openURI.
 */
private fun Panels.manageSubscription() {
    Ads.leaving()
    Track.ev("pass_manage")
    Gdx.net.openURI("https://play.google.com/store/account/subscriptions?sku=farm_pass_monthly&package=com.example.farmapp")
}

/**
 * Season counterpart of the farm pass window: same tab row, track layout and scroll start, but
 * rewards and claims come from farm.season and the header is themed from season.theme(). openPass
 * calls it when the season tab is selected and the season is open.
 */
fun Panels.openSeason() {
    val season = farm.season
    season.tick(now())
    show("season", { "${season.points}/${season.freeClaimed}/${season.premiumClaimed}/${season.premium}/${season.quarter}" }) {
        val width = Math.min(w - 40f, 1240f)
        val frame = win(I18n.get("season"), width, 690f)
        val root = frame.first
        val t = frame.second
        t.top()
        passTabs(t)
        val theme = season.theme()
        val head = Table()
        head.add(ui.icon(Content.building(theme.top).sprite, 64f)).size(78f, 60f)
        val prog = Table()
        prog.add(ui.text(I18n.get("season.${theme.id}"), a.fontBig)).left().row()
        prog.add(ui.text(I18n.f("pass_tier", season.tier(), Season.TIERS), a.fontBody)).left().row()
        // The same modulo split as the farm pass, with a divisor and label of 600.
        val into = season.points % Season.STEP
        prog.add(ui.stack(
            Bar(a.patch("bar_bg"), a.patch("bar_xp")) { if(season.tier() >= Season.TIERS) 1f else into / 600f },
            ui.label("$into/600", a.fontSmall)
        )).size(300f, 26f).left()
        head.add(prog).left().padLeft(8f)
        head.add(ui.live(a.fontBody, DARK) { I18n.f("ends_in", I18n.time(season.ends(now()) - now())) }).expandX().right().padRight(12f)
        // Owners of the season pass see the owned text instead of the purchase button.
        if(season.premium) head.add(ui.text(I18n.get("season_owned"), a.fontBody, GREEN_TXT))
        else if(Store.available(farm, "season_pass"))
            head.add(ui.button("btn_orange", ui.icon("ui_star", 34f), null, a.font) {
                buy("season_pass")
            }.also { it.add(ui.live(a.font) { I18n.get("season_buy") + " · " + Store.price("season_pass") }).padLeft(6f) }).height(60f)
        t.add(head).growX().row()
        val textWidth = width - 80f
        val info = ui.text(I18n.get("season_info"), a.fontBodySmall, DARK, textWidth)
        info.setAlignment(Align.left)
        t.add(info).width(textWidth).left().padTop(2f).row()
        val track = Table()
        val freeLabel = ui.text(I18n.get("pass_free"), a.fontBody, DARK, 104f)
        freeLabel.setAlignment(Align.center)
        track.add(freeLabel).width(110f)
        for(i in 0 until Season.TIERS) track.add(seasonCell(i, false)).size(116f, 150f).pad(3f)
        track.row()
        val premiumLabel = ui.text(I18n.get("season_premium"), a.fontBody, Color.valueOf("c07a0a"), 104f)
        premiumLabel.setAlignment(Align.center)
        track.add(premiumLabel).width(110f)
        for(i in 0 until Season.TIERS) track.add(seasonCell(i, true)).size(116f, 150f).pad(3f)
        track.row()
        track.add()
        for(i in 0 until Season.TIERS) track.add(ui.text("${i + 1}", a.fontBody, if(i < season.tier()) GREEN_TXT else Color.valueOf("9a8a7a")))
        val scroll = ScrollPane(track)
        scroll.setScrollingDisabled(false, true)
        scroll.setOverscroll(true, false)
        scroll.layout()
        scroll.scrollX = (season.tier() - 3).coerceAtLeast(0) * 122f
        t.add(scroll).width(width - 60f).height(360f).padTop(6f)
        root
    }
}

/**
 * Index of the selected festival tab, kept at file level so it survives reopening; openFestival
 * clamps it against the current active list.
 */
var festivalTab = 0

/**
 * Opens the festival workshop, where recipes turn stocked items into festival tokens after a
 * timer. With no workshop running, a ready batch is collected directly, and otherwise a toast says
 * no festival is on. The batch box has three states: idle with batches left today, running with a
 * timer and an ad to finish early, or ready with a claim button.
 */
fun Panels.openWorkshop() {
    val events = farm.events
    val active = events.workshop(now())?.first
    if(active == null) {
        if(events.batchReady(now())) collectWorkshop()
        else hud.toast(I18n.get("fest.none"))
        return
    }
    // A workshop festival without a machine opens nothing.
    val machine = active.machine ?: return
    // The state string joins batch key, readiness, batches left and the stock hash.
    show("workshop", {
        "${events.batchKey}/${events.batchReady(now())}/${events.batchesLeft(now(), active)}/${farm.stock.hashCode()}"
    }) {
        val frame = win(I18n.building("event_workshop"), 1000f, 560f)
        val root = frame.first
        val t = frame.second
        t.top()
        val head = Table()
        head.add(ui.icon(Content.building("event_workshop").sprite, 80f)).size(90f, 80f)
        val info = ui.text(I18n.f("mach.info", I18n.item(active.token), machine.aDay), a.fontBodySmall, DARK, 600f)
        info.setAlignment(Align.left)
        head.add(info).width(600f).left().padLeft(8f)
        head.add(Table().apply {
            background = ui.np("pill_dark")
            add(ui.itemIcon(active.token, 40f)).size(40f)
            add(ui.label("${farm.count(active.token)}", a.fontBig)).pad(0f, 6f, 4f, 14f)
        }).height(54f).padLeft(10f)
        t.add(head).growX().row()

        val batch = Table()
        batch.background = ui.np("card")
        batch.pad(6f, 16f, 6f, 16f)
        if(events.batchKey == null) batch.add(ui.live(a.fontBody, DARK) { I18n.f("mach.today", events.batchesLeft(now(), active), machine.aDay) }) else {
            batch.add(ui.itemIcon(events.batchToken, 54f)).size(58f)
            batch.add(ui.text("+${events.batchTokens}", a.fontBig, DARK)).padLeft(6f).padRight(16f)
            if(events.batchRunning(now())) {
                // Remaining time is clamped at zero so the label never counts negative.
                batch.add(ui.live(a.fontBody, DARK) { I18n.time(Math.max(0L, events.batchDone - now())) }).padRight(16f)
                adOffered("workshop")
                batch.add(ui.video(50f, ui.gives(I18n.get("finish_now"), a.fontSmall)) {
                    watchAd("workshop") {
                        // finishBatch reports whether it finished the batch; the sound plays only
                        // then.
                        if(events.finishBatch(now())) Sfx.quest()
                    }
                }).height(50f)
            } else batch.add(ui.button("btn_green", null, I18n.get("claim"), a.font) { collectWorkshop() }.pad(2f, 16f, 8f, 16f)).height(52f)
        }
        t.add(batch).padTop(6f).row()

        val recipes = Table()
        for(recipe in events.recipes(active)) {
            val cell = ui.card()
            cell.pad(6f)
            val cost = Table()
            for((item, amount) in recipe.inputs) {
                cost.add(Table().apply {
                    add(ui.itemIcon(item, 46f)).size(48f).row()
                    // Counts turn red when stock is below the recipe amount.
                    add(ui.label("${farm.count(item)}/$amount", a.fontSmall, if(farm.count(item) >= amount) Color.WHITE else Color.valueOf("ff8a80")))
                }).pad(0f, 3f, 0f, 3f)
            }
            cell.add(cost).height(84f).row()
            cell.add(ui.icon("ui_arrow", 26f)).size(26f).padTop(2f).row()
            cell.add(Table().apply {
                add(ui.itemIcon(active.token, 44f)).size(46f)
                add(ui.text("+${recipe.tokens}", a.fontBig, DARK)).padLeft(4f)
            }).row()
            // Minutes to milliseconds for I18n.time, e.g. 45 minutes is 2,700,000.
            cell.add(ui.text(I18n.time(recipe.minutes * 60_000L), a.fontBodySmall, DARK)).row()
            // free combines the checks behind a start: no current batch, every input covered, and
            // batches left today. It only picks the style; startBatch still returns the Result
            // handled on tap.
            val free = events.batchKey == null && recipe.inputs.all { farm.count(it.key) >= it.value } && events.batchesLeft(now(), active) > 0
            cell.add(ui.button(if(free) "btn_green" else "btn_grey", null, I18n.get("mach.make"), a.fontSmall) {
                val result = events.startBatch(recipe, now())
                if(result is Result.Ok) Sfx.click() else hud.fail(result)
            }.pad(2f, 14f, 8f, 14f)).height(46f).padTop(4f)
            recipes.add(cell).size(176f, 270f).pad(4f)
        }
        t.add(ScrollPane(recipes).apply { setScrollingDisabled(false, true); setOverscroll(true, false) }).width(940f).padTop(6f)
        root
    }
}

/**
 * Collects the finished workshop batch and shows the reward, or reports a waiting failure when
 * collectBatch returns null.
 */
fun Panels.collectWorkshop() {
    val events = farm.events
    // The token is read before collectBatch, so the reward map names the token of the batch being
    // collected, whatever collectBatch does to the batch fields.
    val token = events.batchToken
    val got = events.collectBatch(now())
    if(got != null){
        Sfx.collect()
        hud.rewardFromCenter(mapOf(token to got), 0, 0)
    } else hud.fail(Result.Fail("waiting"))
}

/**
 * Text colour for reached tier numbers, owned passes and the beauty effect line.
 */
private val GREEN_TXT = Color.valueOf("3f9e3a")

/**
 * Adds the farm and season tab row to table, only while the season is open.
 */
private fun Panels.passTabs(table: Table) {
    if(!farm.season.open()) return
    val row = Table()
    for(id in listOf("farm", "season")) {
        val selected = id == PassUi.tab
        val cell = Table()
        cell.background = ui.np(if(selected) "tab_sel" else "tab")
        cell.add(ui.label(I18n.get(if(id == "farm") "pass" else "season"), a.font, if(selected) DARK else Color.WHITE)).pad(0f, 18f, 4f, 18f)
        // An unselected tab gets a badge while it has rewards to claim
        val tab: Actor = if(!selected && (if(id == "farm") farm.events.passClaimable() > 0 else farm.season.claimable(now()) > 0))
            // pack() sizes the cell before ui.badge wraps it.
            ui.badge(cell.apply { pack() }) { true }
        else cell
        ui.press(tab) {
            // Choosing the other tab stores it and reopens through openPass, which shows the
            // season pass when that tab is set.
            if(!selected) {
                PassUi.tab = id
                openPass()
            }
        }
        row.add(tab).height(54f).padRight(6f)
    }
    table.add(row).left().padBottom(4f).row()
}

/**
 * Draws one pass reward, checked in order: decor, then cash together with a tool as two smaller
 * icons, a tool alone, cash with its amount, and coins otherwise. At the default 50 px the
 * combined case uses 35 px icons and shows no amounts.
 */
private fun Panels.rewardCell(reward: PassReward, itemPx: Float = 50f): Table {
    val cell = Table()
    when {
        reward.decor != null -> cell.add(ui.icon(Content.building(reward.decor).sprite, itemPx + 16f)).size(itemPx + 20f, itemPx + 10f)
        reward.cash > 0 && reward.tool -> {
            val small = itemPx * 0.7f
            cell.add(ui.itemIcon("cash", small)).size(small)
            cell.add(ui.itemIcon(Content.barnTools[0], small)).size(small)
        }
        reward.tool -> cell.add(ui.itemIcon(Content.barnTools[1], itemPx)).size(itemPx)
        reward.cash > 0 -> {
            cell.add(ui.itemIcon("cash", itemPx)).size(itemPx).row()
            cell.add(ui.text("${reward.cash}", a.fontBody))
        }
        else -> {
            cell.add(ui.itemIcon("coin", itemPx)).size(itemPx).row()
            cell.add(ui.text(Ui.fmt(reward.coins), a.fontBody))
        }
    }
    return cell
}

/**
 * Farm pass counterpart of seasonCell with the same style and widget precedence, but premium
 * locking uses events.hasPremium at the current time, and claimPass takes no time argument.
 */
private fun Panels.passCell(i: Int, premium: Boolean): Actor {
    val events = farm.events
    val claimed = if(premium) events.premiumClaimed else events.freeClaimed
    // Claimed tiers are kept as one bit per tier
    val done = claimed and (1L shl i) != 0L
    val open = i < events.tier()
    val locked = premium && !events.hasPremium(now())
    val cell = ui.card(if(done) "card_dim" else if(open && !locked) "card_sel" else "card")
    cell.add(rewardCell(if(premium) events.premiumReward(i) else events.freeReward(i))).expand().row()
    if(done) cell.add(ui.icon("ui_check", 34f)).size(34f)
    else if(locked) cell.add(ui.icon("ui_lock", 30f)).size(30f)
    else if(open) cell.add(ui.button("btn_green", null, I18n.get("claim"), a.fontSmall) {
        val reward = events.claimPass(i, premium)
        if(reward != null){
            hud.rewardFromCenter(emptyMap(), reward.coins, 0, reward.cash)
            if(reward.decor != null) hud.toast(I18n.f("free_decor", I18n.building(reward.decor)))
            Sfx.coin()
        }
    }.pad(2f, 10f, 8f, 10f)).height(42f)
    else cell.add(ui.text("", a.fontSmall)).height(34f)
    return cell
}

/**
 * Shows the beauty score as up to five stars, the score number and an effect line, with a button
 * to the decor category.
 */
fun Panels.openBeauty() {
    show("beauty", { farm.beauty(now()).toString() }) {
        val time = now()
        val stars = farm.beautyStars(time)
        val frame = win(I18n.get("beauty"), 760f, 460f)
        val root = frame.first
        val t = frame.second
        val row = Table()
        // Stars above the earned count are greyed: with 3 stars, stars 4 and 5 are dark.
        for(i in 1..5) row.add(ui.icon("ui_star", 60f).also { if(i > stars) it.color.set(0.3f, 0.3f, 0.3f, 0.5f) }).size(60f)
        t.add(row).row()
        t.add(ui.text(I18n.f("beauty.score", farm.beauty(time)), a.fontBig)).padTop(4f).row()
        // The effect figures scale with stars: 3 stars passes 24 and 6.
        t.add(ui.text(I18n.f("beauty.effect", stars * 8, stars * 2), a.fontBody, GREEN_TXT)).padTop(6f).row()
        val info = ui.text(I18n.get("beauty.info"), a.fontBodySmall, DARK, 680f)
        info.setAlignment(Align.center)
        t.add(info).width(680f).padTop(10f).row()
        t.add(ui.button("btn_green", ui.icon("ui_toolbox", 36f), I18n.get("cat.DECOR"), a.fontBig) { openCategory(Cat.DECOR) }).height(66f).padTop(12f)
        root
    }
}
