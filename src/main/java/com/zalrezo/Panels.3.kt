/*
 * Builds the contents of several shop and collection windows: cash packs, building categories,
 * coin packs, relic sets and tool exchange. Each window method reads the farm through the passed
 * Panels and assembles scene2d tables, then wraps them with winAround or win, or returns a
 * hand-positioned Group. Button and press callbacks route through small helpers that call farm,
 * store or hud actions. Each status method joins the farm values its window shows into one string.
 * The exchange window and its status read the selected item from exchangeGive, and only
 * selectExchangeGive writes it.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.google.android.gms.internal.ads.rw
import kotlin.math.roundToInt

class Panels(private val hud: Hud) {

    private var current: Group? = null
    /**
     * Picks between the two cash shop layouts. False shows up to four featured cards, the cheap
     * packs and a tile carrying the biggest bulk bonus. True shows every regular pack and, when
     * specials or offers exist, a tile with their biggest bonus.
     */
    private var cashMore = false
    /**
     * Id of the tool chosen to give away in the exchange window, or null when nothing is chosen.
     */
    private var exchangeGive: String? = null
    private var isleTab: String? = null

    private fun cashShopWindow(panels: Panels): Actor {
        val regular = ArrayList<Pack>()
        // Specials and regular packs come from the same list, split by the special flag. Packs
        // that Store.available rejects for this farm are dropped from both.
        for (p in Content.cashPacks) if (!p.special && Store.available(panels.farm, p.id)) regular.add(p)
        val special = ArrayList<Pack>()
        for (pack in Content.cashPacks) if (pack.special && Store.available(panels.farm, pack.id)) special.add(pack)
        val cheap = ArrayList<Pack>()
        for (b in regular) {
            // The comparison is strict, so a pack priced exactly 19.99 goes to bulk, not cheap.
            if (Store.dollars(b.price) < 19.99f) cheap.add(b)
        }
        val bulk = regular - cheap
        // Id of the regular pack with the most cash, or null when no regular pack is available. It
        // decides which card gets the shop.best tag.
        val bestValue = regular.maxByOrNull { it.cash }?.id
        val content = Table()
        val offers = Offers.current(panels.farm, panels.now())
        if (!panels.cashMore) {
            val valueCards = offers.map { panels.valueCard(it) }
            val specialCards = special.map { cashPackCard(panels, bestValue, it) }
            // Offer cards come before special cards. With 3 offers and 2 specials, the row holds
            // the 3 offers and 1 special.
            val featured = (valueCards + specialCards).take(4)
            if (featured.isNotEmpty()) cashPackRow(content, featured)
            val cheapCards = cheap.map { cashPackCard(panels, bestValue, it) }
            val bulkTile = if (bulk.isEmpty()) null else panels.pageTile(true, bulk.maxOf { Store.bonus(it) })
            cashPackRow(content, cheapCards + (if (bulkTile != null) listOf(bulkTile) else listOf()))
        } else {
            val cheapCards = cheap.map { cashPackCard(panels, bestValue, it) }
            cashPackRow(content, cheapCards)
            val bulkCards = bulk.map { cashPackCard(panels, bestValue, it) }
            if (special.isNotEmpty() || offers.isNotEmpty()) {
                // Offer multipliers become percent bonuses. A mult of 1.5 gives (0.5 × 100)
                // rounded = 50. The guard above keeps this list non-empty, so max() has a value.
                val bonuses = special.map { Store.bonus(it) } + (offers.map { ((it.mult - 1f) * 100f).roundToInt() })
                val tile = panels.pageTile(false, bonuses.max())
                cashPackRow(content, bulkCards + listOf(tile))
            }
            else cashPackRow(content, bulkCards)
        }
        return panels.winAround(I18n["cash_shop"], content)
    }

    /**
     * The fixed cash_280 id wins over bestValue. A pack that is both gets shop.popular.
     */
    private fun cashPackCard(panels: Panels, bestValue: String?, p: Pack): Table =
        panels.packCard(p, when {
            (p.id == "cash_280") -> "shop.popular"
            (p.id == bestValue) -> "shop.best"
            else -> null
        })

    // All cards in a row share the height of the tallest one.
    private fun cashPackRow(content: Table, cards: List<Actor>) {
        val table = Table()
        // Cards 200 and 260 high are both sized to 260. An empty list yields 0, and an empty row
        // is still added.
        val normalizedHeight = cards.maxOfOrNull { it.height } ?: 0f
        for (c in cards) table.add(c).size(c.width, normalizedHeight).padTop(24f).padLeft(5f).padRight(5f).padBottom(4f)
        content.add(table).row()
    }

    // ===================== Category =====================
    private fun categoryStatus(panels: Panels): String =
        "${panels.farm.coins / 10}/${panels.farm.level}/${panels.farm.placed.size}/${panels.farm.popNow(panels.now())}"

    private fun categoryBackAction(panels: Panels) { panels.openBuildMenu() }

    private fun categoryWindow(panels: Panels, isle: Int, cat: Cat): Actor {
        val group = Group(); group.setBounds(0f, 0f, panels.w, panels.h)
        // The sheet starts 10 left and 20 below the group and is 20 wider, so it overhangs both
        // side edges. The header, close button, back button and island tabs sit at about y 330 to
        // 360 above it.
        val sheet = Table(); sheet.setBackground(panels.ui.np("win")); sheet.setBounds(-10f, -20f, panels.w + 20f, 380f); group.addActor(sheet)
        val head = Table(); head.setBackground(panels.ui.np("win_head"))
        head.add(panels.ui.label(if (isle > 0) I18n["island.${panels.farm.isleAt(isle)?.id}"] else I18n["cat.$cat"], panels.a.fontTitle)).padLeft(40f).padRight(40f).padBottom(6f)
        head.pack(); head.setPosition((panels.w - head.width) / 2, 330f); group.addActor(head)
        group.addActor(panels.sheetClose(360f))
        val bb = panels.ui.button("sq_blue", panels.ui.icon("ui_arrow", 32f).apply { setOrigin(16f, 16f); rotation = -90f }, null) { backToBuildMenu(panels) }
            .padTop(2f).padBottom(8f).padLeft(6f).padRight(6f); bb.setBounds(panels.w - 172f, 330f, 64f, 61f); group.addActor(bb)
        // Tabs for the other owned islands
        if (isle > 0) { var x = 24f
            // Tabs go left to right from x 24. Each one moves x by its packed width plus an 8 gap.
            // The island already on screen gets no tab.
            for (other in panels.farm.isles.filter { it.owned && it.index != isle }) {
                val t = panels.ui.button("btn_blue", panels.ui.icon(islePicture(other), 36f), I18n["island.${other.id}"], panels.a.fontSmall) { openIsleCategory(panels, other) }
                    .padTop(2f).padBottom(8f).padLeft(10f).padRight(12f); t.pack(); t.setPosition(x, 330f); group.addActor(t); x += t.width + 8f
            }
        }
        val cards = Table()
        // Free or owned premium buildings first, then the rest sorted by level and cost
        val free = Content.buildings.values.filter { isShownInCategory(isle, cat, it) && ((panels.farm.freeBuilds[it.id] ?: 0) > 0 || (Offers.premium(it.id) && panels.farm.owned(it.id) > 0)) }
        // Event buildings are left out of the sorted list, though one can still appear in free.
        // Two level 3 buildings costing 50 and 100 come out in that cost order.
        val byUnlockLevel = Content.buildings.values.filter { (isShownInCategory(isle, cat, it) && !it.event && it !in free) }.sortedWith(compareBy({ levelSortKey(it) }, { costSortKey(it) }))
        val shownDefs = free + byUnlockLevel
        val now = panels.now()
        for (def in shownDefs) cards.add(panels.buildCard(def, now)).size(210f, 290f).pad(6f)
        // Scrolling works horizontally only, with overscroll on x.
        val scroll = ScrollPane(cards); scroll.setScrollingDisabled(false, true); scroll.setOverscroll(true, false)
        scroll.setBounds(16f, 12f, panels.w - 32f, 310f); group.addActor(scroll)
        // Called each time this window is built.
        panels.farm.seenShop()
        return group
    }

    private fun backToBuildMenu(panels: Panels) = panels.openBuildMenu()

    /**
     * isleTab is set before openCategory runs.
     */
    private fun openIsleCategory(panels: Panels, i: Isle) { panels.isleTab = i.id; panels.openCategory(Cat.SPECIAL, i.index) }

    private fun levelSortKey(def: BuildingDef): Comparable<*> = def.level
    private fun costSortKey(def: BuildingDef): Comparable<*> = def.cost

    // On an island page only that island's buildings are shown; otherwise the category's main-farm buildings.
    private fun isShownInCategory(isle: Int, cat: Cat, def: BuildingDef): Boolean = if (isle > 0) def.isle == isle else (def.cat == cat && def.isle == 0)

    // ============================== Coin shop ==============================
    private fun coinShopStatus(panels: Panels): String = "${panels.farm.cash}/${panels.farm.coins}/${panels.farm.level}"

    private fun coinShopWindow(panels: Panels): Actor {
        val b = Table()
        for (cp in Content.coinPacks) {
            val card = panels.ui.card(); card.add(panels.ui.itemIcon("coin", 110f)).size(110f).row()
            // The coin amount comes from the farm through coinPackCoins, not straight from the
            // pack.
            card.add(panels.ui.priceDark("coin", panels.farm.coinPackCoins(cp), size = 30f)).row()
            val buyStack = panels.ui.button("btn_green", null, null, panels.a.fontBig) { buyCoinPack(panels, cp) }
            // The label gets a lambda, so its text is whatever Store.price returns each time the
            // lambda runs.
            buyStack.add(panels.ui.live(panels.a.fontBig) { coinPackPrice(cp) })
            card.add(buyStack).height(58f)
            rw.x(b, card, 230f, 280f, 8f)
        }
        return panels.winAround(I18n["coin_shop"], b)
    }

    private fun buyCoinPack(panels: Panels, cp: CoinPack): Unit = panels.buy(cp.id)

    private fun coinPackPrice(cp: CoinPack): String = Store.price(cp.id)

    // ============================== Collection ==============================
    private fun collectionStatus(panels: Panels): String = "${panels.farm.stock.hashCode()}"

    private fun collectionWindow(panels: Panels): Actor {
        panels.now()
        val (group, body) = panels.win(I18n.building("collection_hall"), 1000f, 600f)
        val label = rw.r("<get-DARK>(...)", panels.ui, I18n["collection_info"], panels.a.fontBodySmall, 920f)
        rw.y(label, 1, body, label, 920f)
        for (set in Content.relicSets) {
            // A complete set gets the selected card style and a green claim button.
            val row = panels.ui.card(if (panels.farm.setComplete(set)) "card_sel" else "card")
            row.add(panels.ui.text(I18n.relicSet(set.id), panels.a.fontBig)).left().padLeft(12f).width(230f)
            for (itemId in set.items) {
                val have = panels.farm.count(itemId)
                val cell = Table(); val iconActor = panels.ui.itemIcon(itemId, 70f)
                // An item not yet held has its icon darkened to 0.2 grey at half alpha, and its
                // count uses the muted color instead of DARK.
                if (have == 0) iconActor.color.set(0.2f, 0.2f, 0.2f, 0.5f)
                cell.add(iconActor).size(70f).row()
                cell.add(panels.ui.text("$have", panels.a.font, if (have > 0) DARK else Color.valueOf("9a8a7a")))
                panels.ui.press(cell) { reportRelicItem(panels, itemId, set) }
                row.add(cell).size(90f, 110f)
            }
            val reward = Table(); reward.add(panels.ui.priceDark("coin", set.reward.coins, size = 24f)).row()
            reward.add(panels.ui.priceDark("cash", set.reward.cash, size = 24f)).row()
            row.add(reward).padLeft(8f)
            // The button is live in both styles. Whether the claim succeeds is decided by
            // farm.claimSet in claimRelicSet.
            row.add(panels.ui.button(if (panels.farm.setComplete(set)) "btn_green" else "btn_grey", null, I18n["claim"], panels.a.font) { claimRelicSet(panels, set) })
                .size(150f, 60f)
                .padLeft(8f)
                .padRight(10f)
            body.add(row).width(940f).height(140f).pad(4f).row()
        }
        return group
    }

    private fun reportRelicItem(panels: Panels, id: String, set: RelicSet) {
        panels.hud.toast("${I18n.item(id)} · ${I18n["relic_from.${set.source}"]}")
    }

    private fun claimRelicSet(panels: Panels, set: RelicSet) {
        val res = panels.farm.claimSet(set, panels.now())
        // On success the reward animation gets an empty item map with the set's coins, xp and
        // cash, then the quest sound plays. Any other result goes to hud.fail.
        if (res is Result.Ok) {
            panels.hud.rewardFromCenter(emptyMap(), set.reward.coins, set.xp, set.reward.cash)
            Sfx.quest()
        }
        else panels.hud.fail(res)
    }

    // ============================== Exchange ==============================
    private fun exchangeStatus(panels: Panels): String = "${panels.farm.stock.hashCode()}/${panels.exchangeGive}"

    private fun exchangeWindow(panels: Panels): Actor {
        val (group, body) = panels.win(I18n["exchange"], 900f, 520f)
        // The EXCHANGE_RATE passed here matches the minimum count of 2 required to give an item.
        body.add(panels.ui.text(I18n.f("exchange_info", Farm.EXCHANGE_RATE), panels.a.fontBodySmall)).colspan(5).row()
        // The same tool list builds both the give row and the get row, so the two rows line up
        // item for item.
        val tools = Content.barnTools + Content.landTools
        body.add(panels.ui.text(I18n["exchange_give"], panels.a.fontBig)).colspan(5).row()
        for (id in tools) {
            // The selected item takes priority. Others look normal only when count reaches
            // EXCHANGE_RATE, otherwise dimmed.
            val card = panels.ui.card(if (id == panels.exchangeGive) "card_sel" else if (panels.farm.count(id) >= Farm.EXCHANGE_RATE) "card" else "card_dim")
            card.add(panels.ui.itemIcon(id, 70f)).size(70f).row()
            card.add(panels.ui.text(panels.farm.count(id).toString(), panels.a.fontBig))
            panels.ui.press(card) { selectExchangeGive(panels, id) }
            rw.x(body, card, 150f, 140f, 5f)
        }
        // Ends the give row, so the get header and buttons start on new rows.
        body.row()
        body.add(panels.ui.text(I18n["exchange_get"], panels.a.fontBig)).colspan(5).row()
        for (id in tools) {
            rw.x(body, panels.ui.button("btn_green", panels.ui.itemIcon(id, 60f), null) { exchangeInto(panels, id) }, 150f, 90f, 5f)
        }
        return group
    }

    // Only an item held at least twice can be given away.
    private fun selectExchangeGive(panels: Panels, id: String) {
        // Tapping an item below the rate clears any earlier choice rather than keeping it, then
        // asks the hud to show the inputs need.
        val give = if (panels.farm.count(id) < Farm.EXCHANGE_RATE) null else id
        panels.exchangeGive = give
        if (give == null) panels.hud.need("inputs")
    }

}
