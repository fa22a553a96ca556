/*
 * Builds and opens the builders window: a horizontally scrolling row with one card per builder, a
 * greyed locked card for each of levels 12 and 25 the farm has not reached, and a hire card while
 * extra builders stay below the maximum. A busy builder's card shows its site's countdown, a cash
 * finish button and an ad skip button, and an idle one shows a free state. The small helpers each
 * call now() themselves, so labels and buttons use the time at which they run.
 */
package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table

private fun Panels.buildersContent(): Actor {
    // Read once so every card is paired with the sites list from the same moment.
    val now = now()
    val (root, content) = win(I18n.get("builders"), 980f, 470f)
    val intro = ui.text(I18n.get("builders.info"), a.fontBodySmall, DARK, 900f).apply {
        setAlignment(com.badlogic.gdx.utils.Align.center)
    }
    content.add(intro).width(900f).row()
    val cards = Table()
    val builderSites = farm.sites(now)
    val count = farm.builders()
    // Builder i shows site i: with 3 builders and 1 site, card 0 is busy and cards 1 and 2 are
    // free.
    for (i in 0 until count) {
        val card = ui.card(if (i < builderSites.size) "card_sel" else "card")
        card.pad(8f)
        builderSites.getOrNull(i)?.let { site ->
            card.add(ui.icon(site.def.sprite, 110f)).size(150f, 110f).row()
            ui.text(I18n.building(site.type), a.fontBodySmall, DARK, 160f).apply {
                setAlignment(com.badlogic.gdx.utils.Align.center)
            }.also { card.add(it).width(160f).row() }
            // The lambda re-reads the time left each time the label evaluates it, instead of
            // fixing the value when the panel is built.
            card.add(ui.live(a.fontBody, DARK) { buildTimeText(site) }).row()
            card.add(ui.button("btn_green", null, null) { finishBuild(site) }.also {
                it.add(ui.live(a.font) { skipCashText(site) })
                it.add(ui.itemIcon("cash", 26f)).size(26f).padLeft(4f)
            }).height(50f).row()
            card.add(adSkipButton("build_skip", { buildTimeLeft(site) }, a.fontSmall) { adSkipResult(site) }).width(166f).height(46f).padTop(4f)
        } ?: run {
            card.add(ui.itemIcon("hammer", 90f)).size(150f, 110f).row()
            card.add(ui.text(I18n.get("builders.free"), a.fontBody, DARK)).row()
            ui.text(I18n.get("builders.free_d"), a.fontBodySmall, DARK, 160f).apply {
                setAlignment(com.badlogic.gdx.utils.Align.center)
            }.also { card.add(it).width(160f) }
        }
        cards.add(card).size(180f, 280f).pad(5f)
    }
    // At farm level 15 only the level 25 card appears, and at level 25 or above neither does.
    for (needed in listOf(12, 25)) {
        if (farm.level < needed) {
            val card = ui.card("card_dim")
            ui.itemIcon("hammer", 90f).also {
                it.color.set(0.4f, 0.4f, 0.4f, 1f)
                card.add(it).size(150f, 110f).row()
            }
            card.add(ui.text(I18n.f("requires_level", needed), a.fontBody, DARK, 160f).apply {
                setAlignment(com.badlogic.gdx.utils.Align.center)
            }).width(160f)
            cards.add(card).size(180f, 280f).pad(5f)
        }
    }
    // The hire card disappears once extra builders reach Farm.MAX_EXTRA_BUILDERS.
    if (farm.extraBuilders < Farm.MAX_EXTRA_BUILDERS) {
        ui.card().apply {
            pad(8f)
            add(ui.itemIcon("hammer", 60f)).size(150f, 64f).row()
            ui.text(I18n.get("builders.hire"), a.fontBody, DARK, 160f).apply {
                setAlignment(com.badlogic.gdx.utils.Align.center)
            }.also { add(it).width(160f).row() }
            ui.text(I18n.get("builders.hire_d"), a.fontBodySmall, DARK, 160f).apply {
                setAlignment(com.badlogic.gdx.utils.Align.center)
            }.also { add(it).width(160f).row() }
            add(ui.button("btn_green", null, null, a.font) { buy("hire_builder") }.also { it.add(ui.live(a.font) { Store.price("hire_builder") }) }).height(54f).width(160f)
        }.also { cards.add(it).size(180f, 280f).pad(5f) }
    }
    // Scrolls horizontally only, because vertical scrolling is disabled.
    val scroll = ScrollPane(cards).apply { setScrollingDisabled(false, true) }
    content.add(scroll).width(940f).padTop(8f)
    return root
}
private fun Panels.buildTimeLeft(site: Placed) = farm.buildLeft(site, now())
private fun Panels.buildTimeText(site: Placed) = I18n.time(farm.buildLeft(site, now()))
private fun Panels.finishBuild(site: Placed) {
    // A Fail result is reported through the HUD, and any other result plays the done sound.
    farm.finishBuild(site, now()).let { if (it is Result.Fail) hud.fail(it) else Sfx.done() }
}
private fun Panels.adSkipResult(site: Placed) = farm.adSkip("build", site, now())
/**
 * The cash cost comes from the remaining build time and is turned into text for the button label.
 */
private fun Panels.skipCashText(site: Placed) = "${com.zalrezo.Content.skipCash(farm.buildLeft(site, now()))}"
fun Panels.openBuilders() {
    // The second argument builds a string of busy/total/cash, such as "1/3/250", and the content
    // is built by buildersContent.
    show("builders", { "${farm.busyBuilders(now())}/${farm.builders()}/${farm.cash}" }) { buildersContent() }
}
