/*
 * Builds the two-step account deletion flow: a confirmation panel leads to a hold-to-confirm
 * panel, and the deletion request is sent only after a completed hold. Request state lives in
 * Deletion's busy flag and result string, which delete sets and its callback updates. The hold
 * panel shows whichever of busy, success, failure or the hold prompt that state describes. A
 * result of "ok" schedules a platform restart three seconds later.
 */
package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Timer
import kotlin.math.max

private const val HOLD_SECONDS = 3f

val ACCOUNT_DELETION = false

private fun delete(p: Panels) {
  // Repeated calls while a request is outstanding are ignored, and result is cleared so no stale
  // outcome is shown.
  if (Deletion.busy) return
  Deletion.busy = true
  Deletion.result = null
  // The callback clears busy and stores the reply string; only "ok" triggers the restart.
  p.g.deleteAccount { r ->
    Deletion.busy = false
    Deletion.result = r
    if (r == "ok") Timer.schedule(object : Timer.Task() { override fun run() { Host.platform.restart() } }, 3f)
  }
}

fun Panels.openDeleteAccount() {
  show("delete_account", { "" }, onBack = { openSettings() }) {
    val table = Table()
    val label = ui.text(I18n.get("account.delete.text"), a.fontBody, DARK, 620f).apply { setAlignment(1) }
    table.add(label).width(620f).colspan(2).padBottom(18f).row()
    table.add(ui.button("btn_green", null, I18n.get("cancel"), a.fontBig) { openSettings() })
      .size(250f, 70f).padRight(20f)
    table.add(ui.button("btn_red", null, I18n.get("account.delete.next"), a.fontBig) {
      // Clearing the old result makes the hold panel open on the hold prompt instead of an earlier
      // failure message.
      Deletion.result = null
      openDeleteHold(this@openDeleteAccount)
    }).size(250f, 70f)
    winAround(I18n.get("account.delete"), table)
  }
}

/** Second confirmation: the request is only sent once the button has been held for HOLD_SECONDS. */
private fun openDeleteHold(p: Panels) {
  // The key string joins both state values, for example "true/null" while waiting and "false/ok"
  // after success; back is ignored while busy.
  p.show("delete_hold", { "${Deletion.busy}/${Deletion.result}" }, onBack = { if (!Deletion.busy) p.openSettings() }) {
    val table = Table()
    val result = Deletion.result
    fun say(s: String) {
      val label = p.ui.text(s, p.a.fontBody, DARK, 600f).apply { setAlignment(1) }
      table.add(label).width(600f).padBottom(18f).row()
    }
    // Busy wins over any result, then "ok", then any other non-null string, and only a null result
    // shows the hold button.
    if (Deletion.busy) {
      say(I18n.get("account.delete.busy"))
    } else if (result == "ok") {
      say(I18n.get("account.delete.done"))
    } else if (result != null) {
      // "offline" gets its own message; every other non-ok string gets the generic failure text.
      say(I18n.get(if (result == "offline") "account.delete.offline" else "account.delete.fail"))
      table.add(p.ui.button("btn_green", null, I18n.get("ok"), p.a.fontBig) { p.openSettings() }).size(250f, 70f)
    } else {
      say(I18n.f("account.delete.hold", HOLD_SECONDS.toInt()))
      table.add(holdButton(p, I18n.get("account.delete.button")) { delete(p) }).size(360f, 76f)
    }
    p.winAround(I18n.get("account.delete.sure"), table)
  }
}

/** Press-and-hold button: progress fills while held, drains three times as fast when released,
 *  and onDone fires once the hold reaches HOLD_SECONDS. */
private fun holdButton(p: Panels, text: String, onDone: () -> Unit): Table {
  val fill = Image(TextureRegionDrawable(p.hud.white)).apply {
    color.set(1f, 1f, 1f, .38f)
    touchable = Touchable.disabled
  }
  val b = object : Table() {
    var held = 0f
    var down = false
    var done = false
    override fun act(delta: Float) {
      super.act(delta)
      if (done) return
      // A full hold takes 3 seconds; releasing after 1.5 seconds drains back to 0 in 0.5 seconds,
      // and max keeps it from going negative.
      held = if (down) held + delta else max(0f, held - delta * 3f)
      // The fill is inset 8 units on each side, so at width 360 and held 1.5 it is 0.5 × 344 = 172
      // units wide.
      fill.setBounds(8f, 12f, (held / HOLD_SECONDS).coerceIn(0f, 1f) * (width - 16f), height - 22f)
      // Setting done first makes onDone fire once, and later frames return early, leaving the fill
      // full.
      if (held >= HOLD_SECONDS) { done = true; Sfx.pop(); onDone() }
    }
  }
  b.background = p.ui.np("btn_red")
  b.touchable = Touchable.enabled
  b.pad(6f, 18f, 12f, 18f)
  b.addActor(fill)
  b.add(p.ui.label(text, p.a.fontBig))
  b.addListener(object : InputListener() {
    override fun touchDown(e: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
      // Only the first pointer starts a hold, and returning true makes scene2d deliver the
      // matching touchUp.
      if (pointer != 0) return false
      b.down = true
      Sfx.click()
      return true
    }

    override fun touchUp(e: InputEvent, x: Float, y: Float, pointer: Int, button: Int) { b.down = false }
  })
  return b
}
