/*
 * Builds two Google-linking dialogs on Panels and reports link outcomes. Each link button closes
 * its dialog, logs a Track event, then calls Cloud.linkGoogle with googleResult as the callback,
 * which chooses the toast. The door offers linking or starting new; the nudge shows a
 * reason-specific message.
 */
@file:JvmName("CloudNudgeKt")

package com.zalrezo

fun Panels.openGoogleDoor() {
    show("google_door", { "" }) {
        val t = I18n
        val win = win(t.get("cloud.door.title"), 760f, 500f)
        val table = win.second
        table.add(ui.icon(g.home.friends.face, 120f)).size(120f).colspan(2).padBottom(8f).row()
        val label = ui.text(t.get("cloud.door.text"), a.fontBody, DARK, 680f).apply { setAlignment(1) }
        table.add(label).width(680f).colspan(2).padBottom(16f).row()
        table.add(ui.button("btn_blue", null, t.get("cloud.door.google"), a.font) {
            close()
            Track.ev("google_door", "choice" to "google")
            Cloud.linkGoogle(g.home) { r -> googleResult(r) }
        }).size(320f, 70f).padRight(20f)
        table.add(ui.button("btn_green", null, t.get("cloud.door.new"), a.fontBig) {
            close()
            // Choosing "new" only logs the choice; no link is started.
            Track.ev("google_door", "choice" to "new")
        }).size(320f, 70f)
        win.first
    }
}

fun Panels.openGoogleNudge(why: String) {
    show("google_nudge", { why }) {
        val t = I18n
        val win = win(t.get("cloud.nudge.title"), 760f, 480f)
        val table = win.second
        table.add(ui.icon(g.home.friends.face, 110f)).size(110f).colspan(2).padBottom(8f).row()
        // Any reason other than "buy" gets the level text, formatted with the current home level,
        // so "level" at level 9 shows 9.
        val msg = if (why == "buy") t.get("cloud.nudge.buy") else t.f("cloud.nudge.level", g.home.level)
        val label = ui.text(msg, a.fontBody, DARK, 680f).apply { setAlignment(1) }
        table.add(label).width(680f).colspan(2).padBottom(16f).row()
        table.add(ui.button("btn_green", null, t.get("cloud.link"), a.fontBig) {
            close()
            Track.ev("google_nudge_link", "why" to why)
            Cloud.linkGoogle(g.home) { r -> googleResult(r) }
        }).size(300f, 70f).padRight(20f)
        table.add(ui.button("btn_grey", null, t.get("notify.later"), a.fontBig) {
            // Unlike the other buttons, "later" closes without logging an event.
            close()
        }).size(240f, 70f)
        win.first
    }
}

fun Panels.googleResult(r: String) {
    when {
        // Only an exact "linked" counts as success; an unmatched result such as "error" falls
        // through to the failure toast.
        r == "linked" -> hud.toast(I18n.get("cloud.link_ok"))
        // Existing account or user cancel: no toast.
        r.startsWith("existing:") || r == "cancelled" -> Unit
        else -> hud.toast(I18n.get("cloud.link_fail"))
    }
}
