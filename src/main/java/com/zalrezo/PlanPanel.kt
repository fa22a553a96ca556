/*
 * Shows the daily plan as a window with one row per task, a chest card that pays out once all
 * tasks are claimed, and a side list of upcoming level unlocks. openPlan refreshes the plan for
 * today, then hands show a signature string and a builder. The buttons call Plan.claim or
 * Plan.openChest, then play reward effects.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

fun Panels.openPlan() {
    // ensure runs first so that the signature and the rows describe today's tasks, not a stale
    // day.
    val plan = farm.plan; plan.ensure(now())
    show("plan", { planSignature(plan) }) { openPlanWindow(plan) }
}

/** Builds the plan window: task rows and the chest card on the left, upcoming unlocks on the right. */
private fun Panels.openPlanWindow(plan: Plan): Actor {
    val (root, body) = win(I18n.get("plan"), 1100f, 660f)
    body.top()
    body.add(Table().apply { top()
        add(ui.text(I18n.get("plan_info"), a.fontBodySmall, width = 600f).apply { setAlignment(Align.left) }).width(600f).left().padBottom(6f).row()
        plan.tasks.forEach { add(taskRow(it)).width(620f).height(98f).pad(3f).row() }
        val chest = ui.card(if (plan.chestReady()) "card_sel" else "card"); chest.pad(8f)
        // The gift icon is dimmed to 60% alpha only while the chest is neither ready nor already
        // claimed.
        val icon = ui.icon("ui_gift_box", 70f); if (!plan.chestReady() && !plan.chestClaimed) icon.color.a = .6f
        chest.add(icon).size(76f); chest.add(Table().apply { add(ui.text(I18n.get("plan_chest"), a.fontBody)).left().row()
            add(Table().apply { add(ui.priceDark("coin", plan.chestCoins(), size = 26f)).padRight(10f)
                add(ui.priceDark("cash", plan.chestCash, size = 26f)).padRight(10f)
                // The tool is chosen only when the chest opens, so the preview shows the first
                // barn tool with a question mark.
                add(ui.itemIcon(Content.barnTools[0], 28f)).size(28f); add(ui.text("?", a.fontBody)).padLeft(2f) }).left() }).expandX().left().padLeft(8f)
        chest.add(if (plan.chestClaimed) ui.icon("ui_check", 48f) else ui.button(if (plan.chestReady()) "btn_green" else "btn_grey", null, I18n.get("open"), a.font) {
            // openChest returns null unless every task is claimed, which shows the plan_all toast;
            // otherwise the reward uses the drawn tool, chestCoins and chestCash.
            val tool = plan.openChest(); if (tool != null) { hud.rewardFromCenter(mapOf(tool to 1), plan.chestCoins(), 0, plan.chestCash); Sfx.reward() } else hud.toast(I18n.get("plan_all")) }).height(56f).padRight(6f)
        add(chest).width(620f).height(96f).pad(3f).padTop(8f)
    }).top(); body.add(nextUnlocks()).expand().fill().padLeft(14f)
    return root
}

private fun Panels.nextUnlocks() = Table().apply { background = ui.np("card"); pad(12f); top()
    add(ui.text(I18n.get("plan_next"), a.fontBig)).left().row()
    add(Table().apply { add(ui.stack(ui.icon("ui_star", 50f), ui.label(farm.level.toString(), a.fontSmall))).size(50f)
        add(ui.stack(Bar(a.patch("bar_bg"), a.patch("bar_xp")) { xpFrac() }, ui.label("${farm.xpInLevel()}/${farm.xpForLevel()}", a.fontSmall))).size(250f, 28f).padLeft(4f) }).left().padBottom(6f).row()
    var shown = 0
    // Scans at most six levels past the current one, capped at maxLevel, so a farm at maxLevel
    // lists none. Empty levels are skipped, and at most four rows appear.
    for (level in (farm.level + 1)..minOf(Content.maxLevel, farm.level + 6)) {
        // Only buildings whose category has a tab count, and items in the tool and relic
        // categories are left out.
        val sprites = Content.buildings.values.asSequence().filter { it.level == level && it.cat.tab }.map { it.sprite }.toList()
        val items = Content.items.values.asSequence().filter { it.level == level && it.cat != "tool" && it.cat != "relic" }.map { it.icon }.toList()
        val icons = (sprites + items).takeIf { it.isNotEmpty() } ?: continue
        add(Table().apply { add(ui.text(I18n.f("level", level), a.fontBody, Color.valueOf("7a3a16"))).width(90f).left()
            icons.distinct().take(5).forEach { addIconCell(it, 56f, this).size(62f, 56f) } }).left().padTop(4f).row()
        if (++shown >= 4) break
    }
}
private fun Panels.xpFrac() = farm.xpInLevel().toFloat() / farm.xpForLevel()

private fun Panels.taskRow(t: PlanTask): Table {
    val plan = farm.plan
    // Card style is dim once claimed, highlighted when done, and plain otherwise.
    return ui.card(if (t.claimed) "card_dim" else if (plan.done(t)) "card_sel" else "card").apply { pad(6f, 10f, 6f, 10f)
        // Unknown kinds fall back to a star icon with the raw kind as text.
        val (icon, txt) = when (t.kind) {
            "make" -> "icon_${t.target}" to I18n.f("q.make", t.need, I18n.item(t.target))
            "sent" -> "ui_balloon" to I18n.f("q.sent", t.need)
            "market" -> "ui_market" to I18n.f("plan.market", t.need)
            "crates" -> "boat" to I18n.f("plan.crates", t.need)
            "helped" -> "ui_friends" to I18n.f("plan.help", t.need)
            "harvest" -> "icon_wheat" to I18n.f("q.harvest", t.need)
            else -> "ui_star" to t.kind
        }
        addIconCell(icon, 60f, this).size(68f, 60f)
        // Progress is read once here, and the bar's lambda reuses this value rather than reading
        // the plan again.
        val progress = plan.progress(t)
        add(Table().apply { add(ui.text(txt, a.fontBody)).left().row()
            add(ui.stack(Bar(a.patch("bar_bg"), a.patch("bar_green")) { progress.toFloat() / t.need },
                ui.label("$progress/${t.need}", a.fontSmall))).size(260f, 26f).left() }).expandX().left().padLeft(8f)
        add(ui.priceDark("coin", t.coins, size = 26f)).padRight(10f)
        // Grey buttons stay clickable: claim then returns a Fail result for hud.fail. On success,
        // the reward shows the same level + 5 XP that claim grants.
        add(if (t.claimed) ui.icon("ui_check", 44f) else ui.button(if (plan.done(t)) "btn_green" else "btn_grey", null, I18n.get("claim"), a.font) {
            val r = plan.claim(t); if (r is Result.Ok) { hud.rewardFromCenter(emptyMap(), t.coins, farm.level + 5); Sfx.quest() } else hud.fail(r) }).height(54f).width(120f)
    }
}

/**
 * Each task maps to progress*2 plus its claimed bit, so progress 5 gives 10 unclaimed and 11
 * claimed. Any change to progress, a claim, the chest, the day or the level alters the string.
 */
private fun Panels.planSignature(plan: Plan) = "${plan.day}/${plan.tasks.map { plan.progress(it) * 2 + if (it.claimed) 1 else 0 }}/${plan.chestClaimed}/${farm.level}"
