/*
 * Builds the order, seaplane and quest book panels and handles their buttons; each action calls
 * `farm` with `now()` and then reports through `hud` rewards, sounds or failure messages. The page
 * builders take the root and body pair from `win`, fill the body and return the root. The key
 * functions build strings from the state each panel shows, so a changed key marks that panel for a
 * rebuild. The tab and page fields live in this instance: a tab press only changes a field, and
 * because `questsKey` includes it, the key changes too.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table

internal class Panels(private val hud: Hud) {
    private var stickerPage = 0
    private var key: (() -> Unit)? = null
    /**
     * Selected quest book tab; `questsPage` resets it from "isle" to "tasks" when no isle is
     * owned.
     */
    private var questTab = "tasks"
    private var isleTab = "buy"

    /**
     * Returns the result without reporting a failure, leaving that to the caller; on success it
     * rewards the coins from `farm.orderCoins` and the order's xp.
     */
    private fun fillOrderByAd(order: Order): Result {
        val result = farm.fillByAd(order, now())
        if (result is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), farm.orderCoins(order), order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
        }
        return result
    }

    private fun watchOrderDouble(order: Order) {
        // The bonus fill runs only from the `watchAd` callback under the "order_double" placement.
        watchAd("order_double") { fillOrderWithAdBonus(order) }
    }

    private fun fillOrderWithAdBonus(order: Order) {
        // The bonus is read before filling, since filling removes the order.
        val coins = farm.orderAdCoins(order, now())
        val r = farm.fillWithAdBonus(order, now())
        if (r is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), coins, order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
            // The tutorial gets the "sent" event only after a successful send.
            g.tutorial.event("sent")
        } else hud.fail(r)
    }

    private fun queueOrder(order: Order) {
        val queued = farm.queueFor(order.items, now())
        // `queueFor` returns how many items it queued; zero shows the "inputs" hint instead of a
        // toast.
        if (queued > 0) {
            Sfx.pop()
            hud.toast(I18n.f("queued", queued))
        } else {
            hud.hint("inputs")
        }
    }

    private fun fillOrderAction(order: Order) {
        val result = farm.fill(order, now())
        if (result is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), farm.orderCoins(order), order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
            g.tutorial.event("sent")
        } else {
            hud.fail(result)
        }
    }

    private fun orderReadyText(order: Order): String {
        return I18n.duration(order.readyAt - now())
    }

    /**
     * Any result other than `Result.Fail` counts as success and plays the pop sound.
     */
    private fun finishOrderAction(order: Order) {
        val result = farm.finishOrderWait(order, now())
        if (result is Result.Fail) {
            hud.fail(result)
        } else {
            Sfx.pop()
        }
    }

    private fun finishCostLabel(order: Order): String {
        // The cash price comes from `Content.skipCash`, applied to the milliseconds still left
        // before `readyAt`.
        return I18n.get("finish") + " " + Content.skipCash(order.readyAt - now())
    }

    private fun orderTimeLeft(order: Order): Long {
        return order.readyAt - now()
    }

    private fun goTo(target: String) {
        hud.goTo(target)
    }

    private fun adSkipOrder(index: Int): Result {
        return farm.adSkip("order", null, now(), index)
    }

    private fun findInMarket(item: String) {
        // Opens the market in "find" mode for the item, passing a callback that opens the orders
        // panel.
        openMarket("find", item) { openOrders() }
    }

    private fun showSource(item: String) {
        hud.toast(I18n.item(item) + " \u00b7 " + sourceText(item))
    }

    private fun discardOrder(order: Order) {
        farm.discard(order, now())
    }

    // Changes whenever the plane panel has to be rebuilt.
    private fun planeKey(): String {
        // With no plane order, `?.id` is null and `toString()` gives "null", so the key reads
        // "null/<stock hash>" while the plane is away.
        return farm.planeOrder?.id.toString() + "/" + farm.stock.hashCode()
    }

    private fun planePage(): Actor {
        now()
        val win = win(I18n.get("plane"), 760f, 460f)
        val root = win.first
        val body = win.second
        val o = farm.planeOrder
        // No order means the plane is away, so the page shows only a live countdown to
        // `planeBackAt`.
        if (o == null) {
            body.add(ui.icon("seaplane_fly", 200f)).size(240f, 160f).row()
            body.add(ui.text(I18n.get("plane_away"), a.fontBig)).row()
            body.add(ui.live(a.fontBig, DARK) { planeBackText() })
            return root
        }
        val content = Table()
        // Each required item shows stock over need, green once `has` is at least `n`: 5/5 is green
        // and 3/5 is red.
        for ((id, n) in o.items) {
            val has = farm.count(id)
            content.add(Table().apply {
                add(ui.itemIcon(id, 90f)).size(90f).row()
                add(ui.text("$has/$n", a.fontBig, Color.valueOf(if (has >= n) "3f9e3a" else "d8352a")))
            }).pad(12f)
        }
        body.add(content).row()
        body.add(Table().apply {
            add(ui.priceDark("coin", o.coins, size = 36f)).padRight(16f)
            add(ui.priceDark("cash", Farm.PLANE_CASH, size = 36f)).padRight(16f)
            add(ui.priceDark("xp", o.xp, size = 36f))
        }).row()
        // The grey button still calls `fillPlaneAction`, which reports any failure from
        // `fillPlane`.
        body.add(ui.button(if (farm.canFill(o)) "btn_green" else "btn_grey", null, I18n.get("send"), a.fontBig, { fillPlaneAction(o) })).height(70f).width(220f).padTop(10f)
        return root
    }

    private fun planeBackText(): String {
        return I18n.duration(farm.planeBackAt - now())
    }

    private fun fillPlaneAction(o: Order) {
        val result = farm.fillPlane(now())
        if (result is Result.Ok) {
            // Read after `fillPlane` succeeds; any relic it set is added to the reward as a single
            // item.
            val lastRelic = farm.lastRelic
            // The coins and xp come from the order the panel was built with. The fixed Farm.PLANE_CASH cash
            // matches the cash price shown on the panel.
            hud.rewardFromCenter(if (lastRelic != null) mapOf(lastRelic to 1) else emptyMap(), o.coins, o.xp, Farm.PLANE_CASH)
        } else {
            hud.fail(result)
        }
    }

    // Changes whenever any of the quest book pages has to be rebuilt.
    private fun questsKey(): String {
        // Each quest is encoded as id*100 plus its progress, so quest 4 with progress 7 gives 407;
        // the tab fields, story, stickers, isles and green state are joined after it.
        return questTab + "/" + farm.quests.map { it.id * 100 + farm.questProgress(it) } + "/" + farm.story.chapter + "/" + farm.story.achieved.hashCode() + "/" + farm.stats.hashCode() + "/" + stickerPage + "/" + farm.stickers.have.size + "/" + farm.stickers.stars + "/" + farm.stickers.claimed.size + "/" + isleTab + "/" + farm.isles.map { it.owned.toString() + it.chapter } + "/" + farm.green.stars + "/" + farm.green.ranksClaimed + "/" + farm.green.missions.map { it.done }
    }

    private fun questsPage(): Actor {
        val t = now()
        farm.refreshQuests(t)
        val title = I18n.get("quests")
        // The window height depends on the tab: stickers and isle need more room than the other
        // tabs.
        val h = when (questTab) {
            "stickers" -> 640f
            "isle" -> 660f
            else -> 580f
        }
        val win = win(title, 1000f, h)
        val root = win.first
        val body = win.second
        body.top()
        val tabsBar = Table()
        val isleOwned = bookIsles(this).isNotEmpty()
        // Falls back when the isle tab was selected but no book isle exists any more, because that
        // tab is then left out of the bar.
        if (questTab == "isle" && !isleOwned) questTab = "tasks"
        val tabList = listOf("tasks", "story", "achievements", "stickers") + if (isleOwned) listOf("isle") else emptyList()
        for (tab in tabList) {
            val tabTable = Table()
            var tabButton: Actor = tabTable
            tabTable.setBackground(ui.np(if (tab == questTab) "tab_sel" else "tab"))
            tabTable.add(ui.label(I18n.get("qt.$tab"), a.font, if (tab == questTab) DARK else Color.WHITE)).pad(0f, 20f, 4f, 20f)
            // A "!" badge marks tabs with something to claim or collect.
            val badge = when (tab) {
                "achievements" -> Story.ACHIEVEMENTS.any { farm.story.claimable(it) }
                "isle" -> farm.isles.any { it.pending(t) > 0 }
                "story" -> farm.story.ready(t)
                "stickers" -> farm.stickers.anyClaimable()
                else -> false
            }
            if (badge) {
                // Packs the tab so it has its size before it is wrapped in the badge.
                tabTable.pack()
                tabButton = ui.badge(tabButton) { "!" }
            }
            ui.press(tabButton) { questTab = tab }
            tabsBar.add(tabButton).height(54f).padRight(6f)
        }
        body.add(tabsBar).left().colspan(2).row()
        // Every other tab fills the body and returns here; only "tasks" falls through to the quest
        // list below.
        when (questTab) {
            "achievements" -> {
                achievementsPage(body)
                return root
            }
            "isle" -> {
                islePage(body, t)
                return root
            }
            "story" -> {
                storyPage(body, t)
                return root
            }
            "stickers" -> {
                stickersPage(body, t)
                return root
            }
        }
        body.add(ui.icon("face_rosa", 240f)).size(240f).bottom().padRight(10f)
        val bubble = Table()
        bubble.add(ui.text(I18n.get("rosa.hello"), a.fontBodySmall, DARK, 620f)).width(620f).padBottom(8f).row()
        val goals = farm.quests
        for (q in goals) {
            val card = ui.card()
            card.pad(8f)
            // Unknown kinds are shown as harvest quests with the wheat icon.
            val (iconName, desc) = when (q.kind) {
                "make" -> "icon_${q.target}" to I18n.f("q.make", q.need, I18n.item(q.target))
                "sent" -> "ui_balloon" to I18n.f("q.sent", q.need)
                "build" -> q.target to I18n.f("q.build", I18n.building(q.target))
                else -> "icon_wheat" to I18n.f("q.harvest", q.need)
            }
            card.add(ui.icon(iconName, 64f)).size(70f, 64f)
            val info = Table()
            info.add(ui.text(desc)).left().row()
            val done = farm.questProgress(q)
            info.add(ui.stack(
                Bar(a.patch("bar_bg"), a.patch("bar_green")) { questRatio(done, q) },
                ui.label("$done/${q.need}", a.fontSmall)
            )).size(240f, 26f).left()
            card.add(info).expandX().left().padLeft(8f)
            val reward = Table()
            if (q.coins > 0) reward.add(ui.priceDark("coin", q.coins, size = 28f)).padRight(8f)
            if (q.cash > 0) reward.add(ui.priceDark("cash", q.cash, size = 28f))
            card.add(reward).padRight(8f)
            // The button turns green once progress reaches the quest's need, but it can be pressed
            // either way, and `claimQuestAction` reports any failure.
            card.add(ui.button(if (done >= q.need) "btn_green" else "btn_grey", null, I18n.get("claim"), a.font, { claimQuestAction(q) })).height(56f)
            bubble.add(card).width(640f).height(96f).pad(4f).row()
        }
        body.add(bubble).expand().top()
        return root
    }

    private fun questRatio(done: Int, q: Quest): Float {
        // The fraction is not clamped: done 3 and need 4 give 0.75, and progress above the need
        // gives more than 1.
        return done.toFloat() / q.need
    }

    private fun claimQuestAction(q: Quest) {
        val result = farm.claimQuest(q, now())
        if (result is Result.Ok) {
            Sfx.quest()
            // The xp reward depends on the player level, not on the quest: level 5 gives 5*3+10 =
            // 25.
            hud.rewardFromCenter(emptyMap(), q.coins, farm.level * 3 + 10, q.cash)
        } else {
            hud.fail(result)
        }
    }

    // Changes whenever the science panel has to be rebuilt.
    private fun scienceKey(): String {
        // Joins the coin count, the stock hash and the sum of all research values.
        return farm.coins.toString() + "/" + farm.stock.hashCode() + "/" + farm.research.values.sum()
    }
}
