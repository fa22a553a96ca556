/*
 * Opens the game's screens on one running game, started fresh at level 30 for the whole class, the
 * way a player reaches them, and checks the panel name and the farm state each tap changes. Farm
 * state is read and seeded through run.gl on the game's thread, since the tests share one farm and
 * each sets up the items, coins or timers it needs. Before each test every panel is closed; most
 * tests end by checking that close() shuts the screen they left open.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Vector2
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.nio.file.Files

/**
 * The screens of Panels, opened where the game opens them (a tap on a building, a HUD button,
 * another screen, the back key, --ui).
 */
class PanelsTest {
    companion object {
        private lateinit var run: GameRun
        private lateinit var g: ZalreZoGame
        /**
         * The panel showing as soon as the town is ready, captured before any test closes it; the
         * level-up test expects the starter offer here.
         */
        private var atStart = ""

        @BeforeClass @JvmStatic fun start() {
            run = GameRun(Files.createTempDirectory("prefs").toFile(), "--fresh", "--level=30")
            g = run.awaitTown()
            atStart = run.panel
        }

        @AfterClass @JvmStatic fun stop() {
            // Puts back a Platform with no overrides in case the gifts test left the ad platform
            // in place.
            Host.platform = object : Platform {}
            run.exit()
        }
    }

    /**
     * Getters, because g is only set in the class setup.
     */
    private val farm get() = g.farm
    private val now get() = g.hud.panels.now()

    /** A tap on [type], as the map hands it to the Controller. */
    private fun tapBuilding(type: String) = run.gl { g.ctl.bubble(g.building(type)) }

    /** Taps the [n]-th shown actor that [test] picks, in drawing order ([n] < 0 counts from the top). */
    private fun tapNth(test: (com.badlogic.gdx.scenes.scene2d.Actor) -> Boolean, n: Int, what: String) {
        // A negative n counts from the end: -1 picks the last actor in drawing order, the topmost
        // one; a missing index fails with the given description.
        val a = run.gl { g.shown(test).let { it.getOrNull(if (n < 0) it.size + n else n) } } ?: error("$what is not on screen")
        // Matches by identity, so exactly the actor found above is tapped even if others pass the
        // same test.
        run.tap({ it === a }, what)
    }

    /** Taps the [n]-th shown icon of the item [id]. */
    private fun tapItem(id: String, n: Int = 0) = tapNth(g.showing("icon_$id"), n, "item $id")

    /** Taps the topmost cash icon: the cash button of the open screen. */
    private fun tapCash() = tapNth(g.showing("icon_cash"), -1, "the cash button")

    @Before fun nothingOpen() { run.gl { g.hud.panels.close(true) } }

    /**
     * Closes and reports whether a panel is still open, which every caller expects to be false.
     */
    private fun closed() = run.gl { g.hud.panels.close(); g.hud.panels.open }

    @Test fun anAnimalIsFedCollectedAndAnotherBought() {
        // Every cow is made hungry and not ready, and 5 feed are added; feeding the first cow uses
        // one, so the barn must hold feed + 4.
        val (pen, feed) = run.gl {
            g.building("cow_barn").also { p -> p.animals.forEach { it.fedAt = 0L; it.readyAt = 0L } } to farm.count("cow_feed").also { farm.add("cow_feed", 5) }
        }
        tapBuilding("cow_barn")
        assertEquals("farm", run.panel)
        tapNth(g.showing("animal_cow"), 0, "the first cow")
        run.gl { assertTrue(pen.animals.count { !it.hungry() } == 1); assertEquals(feed + 4, farm.count("cow_feed")) }
        // The fed cow is made ready 1 ms ago and the panel rebuilt so its milk icon can be tapped.
        run.gl { pen.animals.first { !it.hungry() }.readyAt = now - 1; g.hud.panels.rebuild() }
        val milk = run.gl { farm.count("milk") }
        tapItem("milk")
        assertEquals(milk + 1, run.gl { farm.count("milk") })
        val (n, cash) = run.gl { pen.animals.size to farm.cash }
        run.tap(g.showing("ui_plus"))
        // A bought animal costs cash, so cash must drop.
        run.gl { assertEquals(n + 1, pen.animals.size); assertTrue(farm.cash < cash) }
        assertFalse(closed())
    }

    @Test fun aFactoryQueuesARecipeFinishesItAndBuysASlot() {
        // Tops wheat up to a multiple of 3: holding 7, it adds 3 - 1 = 2 to make 9, and queuing
        // bread then takes 3, leaving 6, which is 7 + 3 - 1 - 3.
        val (bakery, wheat) = run.gl { g.building("bakery") to farm.count("wheat").also { farm.add("wheat", 3 - it % 3) } }
        tapBuilding("bakery")
        assertEquals("factory", run.panel)
        tapItem("bread", 0)
        run.gl { assertEquals(1, bakery.jobs.size); assertEquals(wheat + 3 - wheat % 3 - 3, farm.count("wheat")) }
        // short of wheat: the shortage box offers it for cash
        run.gl { farm.take("wheat", farm.count("wheat")) }
        tapItem("bread", 1)
        assertTrue(run.sees("-3"))
        val cash = run.gl { farm.cash }
        tapCash()
        run.gl { assertEquals(2, bakery.jobs.size); assertTrue(farm.cash < cash) }
        val slots = run.gl { bakery.slots }
        run.tap(g.showing("ui_plus"))
        assertEquals(slots + 1, run.gl { bakery.slots })
        assertFalse(closed())
    }

    @Test fun theBarnSellsAndIsUpgradedWithTools() {
        // 8 wheat plus the barn tools the next barn level needs, so both the sale and the upgrade
        // can go through.
        val wheat = run.gl { farm.add("wheat", 8); Content.barnTools.forEach { farm.add(it, farm.barnToolsNeeded()) }; farm.count("wheat") }
        tapBuilding("barn")
        assertEquals("barn", run.panel)
        run.tap(I18n.get("tab.crop"))
        tapItem("wheat")
        val coins = run.gl { farm.coins }
        run.tap(I18n.get("sell"))
        // Selling takes half, rounded down: from 9 wheat it sells 4, keeps 5 and adds 4 times the
        // item's sell price to the coins.
        run.gl { assertEquals(wheat - wheat / 2, farm.count("wheat")); assertEquals(coins + wheat / 2 * Content.item("wheat").sell, farm.coins) }
        val level = run.gl { farm.barnLevel }
        // The first upgrade tap opens barn_up, the second confirms there and returns to the barn.
        run.tap(I18n.get("upgrade"))
        assertEquals("barn_up", run.panel)
        run.tap(I18n.get("upgrade"))
        run.gl { assertEquals(level + 1, farm.barnLevel); assertEquals("barn", g.hud.panels.name) }
        assertFalse(closed())
    }

    @Test fun everyCardOfTheBarnsAllTabLiesInsideItsPane() {
        // One each of the first 30 content items, so the all tab shows many cards; every stock key
        // is checked, not only those 30.
        val items = run.gl { Content.items.keys.take(30).forEach { farm.add(it, 1) }; farm.stock.keys.toList() }
        tapBuilding("barn")
        run.tap(I18n.get("tab.all"))
        run.gl {
            for (k in items) {
                val card = g.shown(g.showing("icon_$k")).single().parent
                val left = card.localToStageCoordinates(Vector2(0f, 0f)).x
                val right = card.localToStageCoordinates(Vector2(card.width, 0f)).x
                // Each card must stay at least 20 px inside both edges of the HUD.
                assertTrue("$k at $left..$right", left >= 20f && right <= g.hud.w - 20f)
            }
        }
        assertFalse(closed())
    }

    @Test fun anOrderIsSentAndAWaitingOneFinishedForCash() {
        // The first order is made ready and its items added, so sending it removes it from the
        // list.
        val o = run.gl { farm.orders.first().also { o -> o.readyAt = 0L; o.items.forEach { (k, v) -> farm.add(k, v) } } }
        tapBuilding("balloon_port")
        assertEquals("orders", run.panel)
        run.tap(I18n.get("send"))
        run.gl { assertFalse(o in farm.orders) }
        // The next order is made to wait 10 minutes (600,000 ms); the cash button must finish it
        // now.
        val w = run.gl { farm.orders.first().also { it.readyAt = now + 600_000 } }
        run.gl { g.hud.panels.rebuild() }
        tapCash()
        run.gl { assertTrue(w.readyAt <= now) }
        assertFalse(closed())
    }

    @Test fun aCrateIsFilledAndTheBoatLeavesWithItsReward() {
        run.gl {
            // The boat arrives now and every crate's items are added, so each fill tap succeeds
            // and the last one sends the boat.
            g.building("harbor"); farm.boatArrive(now)
            farm.crates.forEach { farm.add(it.item, it.qty) }
        }
        tapBuilding("harbor")
        assertEquals("boat", run.panel)
        val crates = run.gl { farm.crates.size }
        repeat(crates) { run.tap(I18n.get("fill")) }
        run.gl { assertFalse(farm.boatHere) }
        assertEquals("boat_double", run.panel)
        run.tap(I18n.get("continue"))
        // Continuing from boat_double without taking the double leaves no double coins pending.
        assertEquals(0, run.gl { farm.boatDoubleCoins })
    }

    @Test fun theRuinedAirportIsRestoredThenItsCratesAndThePlaneOrderFilled() {
        // 3 iron bars are added for the restore of the ruined airport.
        val airport = run.gl { g.building("airport").also { it.ruined = true; farm.add("iron_bar", 3) } }
        tapBuilding("airport")
        assertEquals("landmark", run.panel)
        run.tap(I18n.get("restore"))
        run.gl { assertFalse(airport.ruined); assertTrue(airport.building(now)) }
        run.gl {
            // Ending the build and unwrapping it makes the next tap open the airport screen rather
            // than the landmark one.
            airport.buildEnd = 0L; airport.wrapped = false; farm.planeArrive(now)
            farm.airCrates.forEach { farm.add(it.item, it.qty) }
        }
        tapBuilding("airport")
        assertEquals("airport", run.panel)
        run.tap(I18n.get("fill"))
        assertEquals(1, run.gl { farm.airCrates.count { it.filled } })
        // A plane order asking for 2 bread, with 2 bread added so sending succeeds and the plane
        // leaves until a later time.
        run.gl { g.building("seaplane"); farm.add("bread", 2); farm.planeOrder = Order(999, 99, linkedMapOf("bread" to 2), 120, 30) }
        tapBuilding("seaplane")
        assertEquals("plane", run.panel)
        run.tap(I18n.get("send"))
        run.gl { assertEquals(null, farm.planeOrder); assertTrue(farm.planeBackAt > now) }
        assertFalse(closed())
    }

    @Test fun aPlotIsBoughtAndItsClearingFinishedForCash() {
        // The first plot that is available and within the town's population, with each land tool
        // added as many times as the plot asks.
        val plot = run.gl { WorldMap.plots.first { farm.plotAvailable(it) && it.pop <= farm.popNow(now) }.also { p -> Content.landTools.forEach { farm.add(it, p.tools) } } }
        run.gl { g.hud.panels.openExpand(plot) }
        run.tap(I18n.get("expand_btn"))
        run.gl { assertEquals(plot.id, farm.expandingPlot) }
        // Reopening the same plot shows its clearing, whose cash button finishes it, unlocks the
        // plot and closes the panel.
        run.gl { g.hud.panels.openExpand(plot) }
        tapCash()
        run.gl { assertTrue(plot.id in farm.unlockedPlots); assertFalse(g.hud.panels.open) }
    }

    @Test fun theTownShowsWithTheStarterOfferAndALevelReachedWithItsLevelPack() {
        assertEquals("offer", atStart)
        // Adds exactly the xp still missing for the next level, so one level-up is pending.
        run.gl { farm.addXp(Content.xpAt(farm.level + 1) - farm.xp) }
        run.await { g.hud.panels.name == "levelup" }
        run.tap(I18n.get("continue"))
        // the starter had its show today, so the level pack that level 30 opened pops
        run.gl { assertEquals(0, farm.pendingLevelUps); assertEquals("value", g.hud.panels.name); assertTrue(farm.levelPackUntil > 0) }
    }

    @Test fun theQuestsBookClaimsAReadyTask() {
        val (q, i) = run.gl {
            // Large bumps to the harvest and sent stats make at least one quest ready; its index
            // picks the matching claim button, as the claim buttons follow the quests' order.
            farm.refreshQuests(now); farm.bump("harvest", 10_000); farm.bump("sent", 10_000)
            farm.quests.withIndex().first { farm.questProgress(it.value) >= it.value.need }.let { it.value to it.index }
        }
        run.gl { g.hud.panels.openQuests() }
        run.tap(I18n.get("qt.tasks"))
        val coins = run.gl { farm.coins }
        tapNth(reads(I18n.get("claim")), i, "the ready task's claim")
        run.gl { assertFalse(q in farm.quests); assertEquals(coins + q.coins, farm.coins) }
        run.tap(I18n.get("qt.achievements"))
        val cash = run.gl { farm.cash }
        // Limited to cash icons in the popup layer, so the HUD's own cash button cannot match.
        tapNth({ g.showing("icon_cash")(it) && it.isDescendantOf(g.hud.popupLayer) }, 0, "the first achievement's claim")
        assertTrue(run.gl { farm.cash } > cash)
        assertFalse(closed())
    }

    @Test fun theCalendarAndTheGiftsTrackPay() {
        run.tap(g.showing("ui_clock"))
        assertEquals("calendar", run.panel)
        val day = run.gl { farm.calendarDay }
        run.tap(I18n.get("today"))
        assertEquals(day + 1, run.gl { farm.calendarDay })
        run.tap(I18n.get("continue"))
        run.tap(g.showing("ui_gift_box"))
        assertEquals("gifts", run.panel)
        // The ad platform is swapped in only while the gift's video is watched, then replaced by a
        // platform with no overrides.
        Host.platform = watchedAds
        val step = run.gl { farm.giftStep }
        tapNth(reads(I18n.get("watch_video")), 0, "the gift's video")
        run.await { farm.giftStep == step + 1 }
        Host.platform = object : Platform {}
        assertFalse(closed())
    }

    @Test fun researchUpgradesTripsRelicsExchangeAndMart() {
        run.gl { listOf("science_center", "lab", "ancient_city", "collection_hall", "tool_exchange", "vertiport", "bakery").forEach { g.building(it) } }
        tapBuilding("science_center")
        assertEquals("science", run.panel)
        run.gl { farm.researchCost("xp")!!.bars.forEach { (k, n) -> farm.add(k, n) } }
        run.gl { g.hud.panels.rebuild() }
        // Research buttons follow the order of Content.research's keys, so xp's index picks its
        // button.
        tapNth(reads(I18n.get("research")), Content.research.keys.indexOf("xp"), "research xp")
        assertEquals(1, run.gl { farm.researchLevel("xp") })
        val (b, tier) = run.gl {
            // The first placed building with an upgrade left, given that upgrade's bars; its tier
            // must rise by one.
            farm.placed.first { it.upgradable && farm.nextUpgrade(it) != null }.also { farm.nextUpgrade(it)!!.bars.forEach { (k, n) -> farm.add(k, n) } }.let { it to it.tier }
        }
        tapBuilding("lab")
        assertEquals("lab", run.panel)
        tapNth(reads(I18n.get("upgrade")), 0, "the first upgrade")
        assertEquals(tier + 1, run.gl { b.tier })
        tapBuilding("ancient_city")
        assertEquals("ancient", run.panel)
        // The next zone's bars are added so the clearing succeeds; the trip's end is in the future
        // until the cash button finishes it and collecting sets it back to 0.
        run.gl { farm.nextZone()!!.cost.bars.forEach { (k, n) -> farm.add(k, n) } }
        run.tap(I18n.get("ancient.clear"))
        run.tap(I18n.get("ancient.trip"))
        run.gl { assertTrue(farm.trip() > now) }
        tapCash()
        run.tap(I18n.get("collect"))
        run.gl { assertEquals(0L, farm.trip()) }
        // One of each item in the first relic set; claiming uses them, so the set is no longer
        // complete.
        val set = run.gl { Content.relicSets.first().also { it.items.forEach { farm.add(it, 1) } } }
        tapBuilding("collection_hall")
        assertEquals("collection", run.panel)
        tapNth(reads(I18n.get("claim")), 0, "claim the first set")
        run.gl { assertFalse(farm.setComplete(set)) }
        run.gl { farm.add(Content.barnTools[0], 2) }
        tapBuilding("tool_exchange")
        assertEquals("exchange", run.panel)
        // Tapping the first barn tool picks what to give, then the second icon of the next tool
        // picks what to take, adding one of it.
        tapItem(Content.barnTools[0])
        val had = run.gl { farm.count(Content.barnTools[1]) }
        tapItem(Content.barnTools[1], 1)
        assertEquals(had + 1, run.gl { farm.count(Content.barnTools[1]) })
        tapBuilding("vertiport")
        assertEquals("mart", run.panel)
        val item = run.gl { farm.martItems(now).first() }
        val n = run.gl { farm.count(item) }
        // The mart's price text for the item is the buy button, which adds one.
        tapNth(reads("${farm.martPrice(item)}"), 0, "buy $item")
        assertEquals(n + 1, run.gl { farm.count(item) })
        assertFalse(closed())
    }

    @Test fun aPurchaseWithNoStoreEndsUnpaid() {
        run.tap(g.showing("icon_cash"))
        assertEquals("cash", run.panel)
        val (cash, bought) = run.gl { farm.cash to farm.bought.size }
        // With no store behind it a pack's price tap leaves the cash and the bought list
        // unchanged.
        tapNth(reads(Store.price("cash_280")), 0, "a pack's price")
        run.gl { assertEquals(cash, farm.cash); assertEquals(bought, farm.bought.size) }
        // Opens the short window for a pack worth 25 cash with the need set 25 above the current
        // cash.
        run.gl { g.hud.panels.openShort(Store.packFor(farm, 25)!!, farm.cash + 25) }
        assertEquals("short", run.panel)
        run.tap(I18n.get("more_packs"))
        assertEquals("cash", run.panel)
        assertFalse(closed())
    }

    @Test fun aWaitDearerThanTheTownsCashOpensTheShortWindowWithAPack() {
        // The order waits 10 minutes and the cash is set to 0, so its cash button opens the short
        // window instead of finishing; the cash is restored afterwards.
        val (w, cash) = run.gl { farm.orders.first().also { it.readyAt = now + 600_000 } to farm.cash.also { farm.cash = 0 } }
        tapBuilding("balloon_port")
        tapCash()
        run.gl { farm.cash = cash; assertEquals("short", g.hud.panels.name); assertTrue(w.readyAt > now) }
    }

    @Test fun settingsToggleSoundReadTheMailAndTheBackKeyAsksToExit() {
        run.gl { g.hud.panels.openSettings() }
        val on = run.gl { Sfx.on }
        // The toggle reads the current state, "on" or "off", so the label to tap depends on it.
        tapNth(reads(I18n.get(if (on) "on" else "off")), 0, "the sound toggle")
        run.gl { assertEquals(!on, Sfx.on); assertEquals(!on, g.prefs.getBoolean("sound", on)) }
        // An unseen journal entry, which opening the mail must mark seen.
        run.gl { farm.friends.journal.add("t:1", JournalEntry(now, "like", "u1", "Mai", "face_c1")) }
        run.tap(I18n.get("mail"))
        assertEquals("mail", run.panel)
        assertEquals(0, run.gl { farm.friends.journal.unseen() })
        run.gl { Gdx.input.inputProcessor.keyDown(Input.Keys.ESCAPE) }
        run.tap(I18n.get("support"))
        assertEquals("support", run.panel)
        run.gl { Gdx.input.inputProcessor.keyDown(Input.Keys.ESCAPE) }
        assertEquals("settings", run.panel)
        run.gl { g.hud.panels.close() }
        Thread.sleep(600)
        // With every panel closed, the back key opens the exit prompt, and "no" leaves nothing
        // open.
        run.gl { Gdx.input.inputProcessor.keyDown(Input.Keys.ESCAPE) }
        assertEquals("exit", run.panel)
        run.tap(I18n.get("no"))
        assertFalse(run.gl { g.hud.panels.open })
    }

    @Test fun eachScreenOpensByItsUiName() {
        run.gl { g.building("bakery"); g.building("cow_barn") }
        for (name in listOf("orders", "short", "bakery", "barn", "barn_up", "cow", "boat", "boat_double", "gifts", "expand",
                "quests", "story", "achievements", "starter", "support", "coins", "cash", "cash_more", "settings", "languages",
                "second", "calendar", "houses", "build", "cloud_replace")) {
            // Every screen is opened from a closed state, and each must leave a panel open.
            run.gl { g.hud.panels.close(true); g.openDevPanel(name) }
            assertTrue(name, run.gl { g.hud.panels.open })
        }
        run.gl { g.hud.panels.close(true) }
    }
}
