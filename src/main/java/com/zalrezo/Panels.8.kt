/*
 * Builds the HUD's pop-up windows for research, settings, a short-of-cash offer and support, along
 * with the handlers their buttons call. Windows come either from win(...), whose pair gives the
 * actor to show (first) and the table to fill (second), or from winAround around a finished table.
 * Handlers change farm, g.prefs, Sfx, Music and Host.platform, and flush prefs after every write.
 * Each *Key function joins the state its window shows into one string, so the string changes
 * whenever that state does.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

class Panels(
    private val hud: Hud,
) {
    /**
     * Starts as a call to close(false); it is a var, so it can be reassigned.
     */
    private var key: () -> Unit = { close(false) }
    private val RESEARCH_ICON: Map<String, String>

    // ---- Science ----
    private fun scienceWindow(): Actor {
        // first is the window actor to return and second is the content table that rows are added
        // to.
        val window = win(I18n.get("science"), 980f, 540f)
        window.second.add(ui.text(I18n.get("science_info"), a.fontBodySmall)).row()
        // One card per research id, in the iteration order of Content.research.keys.
        for (id in Content.research.keys) {
            val row = ui.card().apply {
                // getValue throws if RESEARCH_ICON has no entry for id, so every research id needs
                // an icon.
                this.add(
                    ui.icon(RESEARCH_ICON.getValue(id), 80f),
                ).size(90f)
                val info = Table().apply {
                    this.add(ui.text(I18n.get("research.$id"), a.fontBig)).left().row()
                    this.add(
                        ui.text(I18n.f("research.$id.d", Math.round(farm.researchEffect(id) * 100)), a.fontBodySmall),
                    ).left().row()
                    this.add(stars(farm.researchLevel(id))).left()
                }
                this.add(info).expandX().left().padLeft(10f)
                val cost = farm.researchCost(id)
                // A null cost marks the maximum level: the card shows fail.max and has no cost row
                // or button.
                if (cost == null) {
                    this.add(ui.text(I18n.get("fail.max"), a.fontBig)).padRight(20f)
                } else {
                    val researchCoins = farm.researchCoins(cost)
                    this.add(costRow(researchCoins, cost.bars)).padRight(10f)
                    // ok is true only if coins cover the coin price and every (resource, count)
                    // bar requirement is met. It only chooses green or grey, and the button calls
                    // research(id) in both cases.
                    val ok = farm.coins >= researchCoins && cost.bars.all { (r, n) -> farm.count(r) >= n }
                    this.add(
                        ui.button(
                            if (ok) "btn_green" else "btn_grey",
                            null,
                            I18n.get("research"),
                            a.font,
                        ) { research(id) },
                    ).height(60f).width(190f).padRight(10f)
                }
            }
            window.second.add(row).width(900f).height(130f).pad(4f).row()
        }
        return window.first
    }

    private fun research(id: String) {
        // The current time is passed in. A Fail result goes to hud.fail, and any other result
        // plays the done sound.
        val result = farm.doResearch(id, now())
        if (result is Result.Fail) {
            hud.fail(result)
        } else {
            Sfx.done()
        }
    }

    // ---- Settings ----
    // Joins the current state of all settings into one string.
    private fun settingsKey(): String {
        val prefs = g.prefs
        // The default of true matches settingsWindow and toggleNotify, so an unset pref counts as
        // notifications on.
        val notifyOn = prefs.getBoolean("notify", true)
        val lowPower = g.lowPower
        val cloud = Cloud
        return "${Sfx.on}/${Music.on}/${I18n.lang}/$notifyOn/$lowPower/${cloud.online}/${cloud.google}"
    }

    private fun settingsWindow(): Actor {
        // Each toggle row adds two cells, so two rows per line make four columns; this is why the
        // later full-width cells use colspan(4).
        val root = Table().apply {
            val i18n = I18n
            val notificationsOn = g.prefs.getBoolean("notify", true)
            this.settingsToggleRow(i18n.get("sound"), Sfx.on) { toggleSound() }
            this.settingsToggleRow(i18n.get("music"), Music.on) { toggleMusic() }
            row().padTop(10f)
            this.settingsToggleRow(i18n.get("notifications"), notificationsOn) { toggleNotify() }
            this.settingsToggleRow(i18n.get("low_power"), g.lowPower) { toggleLowPower() }
            row().padTop(10f)
            // The battery warning appears only on platforms with strict battery handling, and only
            // while notifications are on.
            if (Host.platform.strictBattery && notificationsOn) {
                val warning = Table().apply {
                    this.add(
                        ui.multiline(i18n.get("notify.battery"), a.fontBodySmall, DARK, 500f),
                    ).width(500f).padRight(12f)
                    this.add(
                        ui.button("btn_blue", null, i18n.get("notify.open"), a.font) { Host.platform.openAppSettings() }.apply {
                            this.pad(2f, 14f, 8f, 14f)
                        },
                    ).height(58f)
                }
                this.add(warning).colspan(4).padBottom(6f).row()
            }
            // The label shows the current language under its own name.
            this.add(ui.button("btn_blue", null, "${i18n.get("language")}: ${i18n.current.own}", a.font) { openLanguages() }).colspan(4).height(58f).row()
            if (Host.platform.privacyOptionsRequired) {
                this.add(ui.button("btn_blue", null, i18n.get("privacy"), a.font) { Host.platform.showPrivacyOptions {} }).colspan(4).height(58f).padTop(8f).row()
            }
            this.add(cloudRow(500f)).colspan(4).padTop(10f).row()
            // Mail and support buttons side by side.
            val mailBtn = ui.button("btn_blue", ui.icon("ui_mail", 40f), i18n.get("mail"), a.font) { openMail() }
            val supportRow = Table().apply {
                // The badge reads mailUnread through a lambda, and its width is pinned to the mail
                // button's preferred width.
                this.add(ui.badge(mailBtn) { mailUnread }).width(mailBtn.prefWidth).height(58f).padRight(12f)
                this.add(ui.button("btn_blue", null, i18n.get("support"), a.font) { openSupport() }).height(58f)
            }
            this.add(supportRow).colspan(4).padTop(8f).row()
            this.add(ui.button("btn_orange", null, i18n.get("rate"), a.font) { Host.platform.rate() }).colspan(4).height(58f).padTop(20f).row()
            // Footer: delete-account button (only with a cloud backend) and the version label.
            val footer = Table().apply {
                // Both the ACCOUNT_DELETION flag and a non-null backend are required. Without the
                // button, the version label is the footer's only cell and stays right-aligned.
                if (ACCOUNT_DELETION && com.zalrezo.Cloud.backend != null) {
                    this.add(
                        ui.button("btn_grey", null, i18n.get("account.delete"), a.font) { openDeleteAccount(this@Panels) }.apply {
                            this.pad(2f, 14f, 8f, 14f)
                        },
                    ).height(52f).left().expandX()
                }
                this.add(ui.text(i18n.f("version", Host.platform.version), a.fontBodySmall)).right().expandX()
            }
            this.add(footer).colspan(4).growX().padTop(20f)
        }
        return winAround(I18n.get("settings"), root)
    }

    private fun toggleSound() {
        // The in-memory flag is flipped first, and the new value is then saved under "sound".
        Sfx.on = !Sfx.on
        g.prefs.putBoolean("sound", Sfx.on)
        g.prefs.flush()
    }

    private fun toggleMusic() {
        Music.on = !Music.on
        g.prefs.putBoolean("music", Music.on)
        g.prefs.flush()
        // Runs after the flag and pref are written, so it sees the new value.
        Music.update()
    }

    // Toggles the notification consent. Turning it on asks for the OS permission; turning it off
    // stores the opt-out, stops following news and cancels reminders.
    private fun toggleNotify() {
        // While off (or unset as false), turning on does not write the pref here; the pref is
        // stored only when the permission answer arrives. Turning off takes effect at once.
        if (!g.prefs.getBoolean("notify", true)) {
            Host.platform.askNotifications { granted -> onNotifyAnswer(granted) }
        } else {
            g.prefs.putBoolean("notify", false)
            g.prefs.flush()
            Host.platform.followNews(false, I18n.lang)
            Host.platform.cancelReminders()
        }
    }

    // Result of the permission request, handled on the render thread.
    private fun onNotifyAnswer(granted: Boolean) {
        Gdx.app.postRunnable { applyNotify(granted) }
    }

    private fun applyNotify(granted: Boolean) {
        // The answer is stored as given, so a denied request leaves notifications off and news
        // unfollowed, and shows a toast.
        g.prefs.putBoolean("notify", granted)
        g.prefs.flush()
        Host.platform.followNews(granted, I18n.lang)
        if (!granted) {
            hud.toast(I18n.get("notify_denied"))
        }
    }

    private fun toggleLowPower() {
        g.lowPower = !g.lowPower
        // Saved under the "lowPower" key.
        g.prefs.putBoolean("lowPower", g.lowPower)
        g.prefs.flush()
    }

    // A settings row: a label, then a button that is green when the setting is on and grey when it is off.
    private fun Table.settingsToggleRow(
        label: String,
        on: Boolean,
        action: () -> Unit,
    ) {
        // The label cell is left-aligned, and the button has a fixed width of 130, so the rows
        // line up.
        this.add(ui.text(label, a.fontBig)).left().padRight(10f)
        this.add(
            ui.button(
                if (on) "btn_green" else "btn_grey",
                null,
                I18n.get(if (on) "on" else "off"),
                a.font,
            ) { action() },
        ).width(130f).height(58f).left().padRight(30f)
    }

    // ---- Short of cash ----
    private fun shortKey(): String {
        // Cash and the number of bought items in one line.
        return "${farm.cash}/${farm.bought.size}"
    }

    private fun shortWindow(
        cost: Int,
        pack: Pack,
    ): Actor {
        val window = win(I18n.get("fail.cash"), 640f, 540f)
        val content = window.second
        // need is the missing cash. For example, cost 500 with cash 320 gives need 180, which goes
        // into the message. If cash already covers the cost, need <= 0 and the window only
        // confirms the purchase, then returns early.
        val need = cost - farm.cash
        if (need <= 0) { // cash now covers the cost
            content.add(ui.icon("ui_check", 120f)).size(120f).row()
            content.add(ui.label(I18n.get("purchased"), a.fontBig, DARK)).padTop(10f).row()
            content.add(
                ui.button("btn_green", null, I18n.get("continue"), a.fontBig) { close() },
            ).size(240f, 70f).padTop(20f)
            return window.first
        }
        val label = ui.multiline(I18n.f("short_cash", need), a.fontBody, DARK, 560f)
        label.setAlignment(Align.center)
        content.add(label).width(560f).row()

        val card = ui.card("card_sel").apply {
            this.pad(10f)
            // Cash icon; when the pack's bonus is at least 5%, a "+N%" burst sits top-right of the icon,
            // on a wrapper wide enough to hold it.
            val icon = Group().apply {
                this.setSize(180f, 100f)
                // The 100-wide icon sits at x 40 inside the 180-wide group, covering 40 to 140.
                // The burst at x 124 overlaps its right edge.
                val tex = ui.itemIcon("cash_t${Store.tier(pack)}", 100f).apply { this.setPosition(40f, 0f) }
                this.addActor(tex)
                // takeIf gives null below 5, so a bonus of 3 shows no burst and a bonus of 10
                // shows "+10%".
                val pct = Store.bonus(pack).takeIf { it >= 5 }
                if (pct != null) {
                    val burst = bonusBurst("+${pct}%", I18n.get("shop.more"), 80f).apply { this.setPosition(124f, 40f) }
                    this.addActor(burst)
                }
            }
            this.add(icon).size(180f, 100f).row()
            this.add(ui.priceDark("cash", pack.cash, size = 36f)).row()
            // The button is created without text. Its label is a live text that calls
            // Store.price(pack.id) to get its value.
            val buy = ui.button("btn_green", null, null, a.fontBig) { buy(pack.id) }.apply {
                this.add(ui.live(a.fontBig) { Store.price(pack.id) })
            }
            this.add(buy).size(220f, 66f).padTop(6f)
        }
        content.add(card).size(280f, 260f).padTop(10f).row()
        content.add(
            ui.button("btn_grey", null, I18n.get("more_packs"), a.font) { openCashShop() },
        ).size(240f, 60f).padTop(10f)
        return window.first
    }

    // ---- Support ----
    private fun supportKey(): String = com.zalrezo.Cloud.uid ?: "-"

    private fun backToSettings() {
        openSettings()
    }

    private fun supportWindow(): Actor {
        val table = Table()
        // Computed once and shared by the display, the copy action and the email, so all three
        // show the same text.
        val s = supportLines()
        table.add(ui.multiline(I18n.get("support.text"), a.fontBodySmall, DARK, 560f))
            .width(560f).colspan(2).padBottom(14f).row()
        table.add(ui.multiline(s, a.fontBodySmall, DARK, 560f))
            .width(560f).colspan(2).padBottom(16f).row()
        table.add(ui.button("btn_blue", null, I18n.get("support.copy"), a.font) { copySupport(s) })
            .width(270f).height(58f).padRight(10f)
        table.add(ui.button("btn_green", null, I18n.get("support.send"), a.font) { emailSupport(s) })
            .width(270f).height(58f).row()
        return winAround(I18n.get("support"), table)
    }

    private fun copySupport(s: String) {
        // runCatching swallows a clipboard failure, and the toast is shown either way.
        runCatching { Gdx.app.clipboard.contents = s }
        hud.toast(I18n.get("support.copied"))
    }

    /**
     * The body starts with two blank lines followed by the support lines, and the completion
     * callback does nothing.
     */
    private fun emailSupport(s: String) = Host.platform.email(Remote.supportEmail, I18n.get("support.subject"), "\n\n$s") {}
}
