/*
 * Builds the Halloween value-pack paywall and the panel shown when that offer is gone.
 * openHalloweenPack hands show a lambda that joins whether a halloween offer is current with the
 * farm level. Its builder either lays out the offer stage or falls back to the received panel.
 * offerHalloween gates an automatic popup by session flags, launch arguments and current offers,
 * and records that it fired before opening. The stage owns its background texture and disposes it
 * on leaving its stage; helpers fit words, draw ribbons and a struck-through former price.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

private const val PW = 1180f
private const val PH = 640f
private const val RIBBON_W = 136f
private val PUMPKIN = Color.valueOf("ff9a1f")
private val LILAC = Color.valueOf("e6d4ff")
private val WAS = Color.valueOf("c9b3ec")
private val STRIKE = Color.valueOf("ff4d3d")
private val NIGHT = Color(0.09f, 0.04f, 0.17f, 0.82f)
private val FRAME = Color.valueOf("2a1240")
private val GLOW = Color.valueOf("ff8a1f")

fun Panels.openHalloweenPack(trigger: String = "deals") {
    show("halloween", {
        "${Offers.current(farm, now()).any { it.kind == "halloween" }}/${farm.level}"
    }, 0.72f) {
        // The offer is looked up again inside the builder; if no halloween offer is current, the
        // received panel is built instead and no paywall_view event is tracked.
        val pack = Offers.current(farm, now()).firstOrNull { it.kind == "halloween" }
        if (pack == null) {
            halloweenReceived()
        } else {
            Track.ev(
                "paywall_view",
                "item_id" to pack.id,
                "trigger" to trigger,
                "level" to farm.level
            )
            halloweenStage(pack)
        }
    }
}

/** Shrinks the label's font so that its widest single word fits [maxW]. */
private fun <T : Label> fitWords(label: T, maxW: Float): T {
    val layout = GlyphLayout()
    // Splitting on spaces and newlines measures each word alone; empty text yields one empty word
    // of width 0, so no scaling happens.
    val widest = label.text.split(' ', '\n').maxOfOrNull {
        layout.setText(label.style.font, it)
        layout.width
    } ?: 0f
    // Example: a widest word of 200 with maxW 136 gives scale 136 / 200 × 0.97 ≈ 0.66, leaving a
    // 3% margin under maxW.
    if (widest > maxW) label.setFontScale(maxW / widest * 0.97f)
    return label
}

private fun Panels.halloweenStage(pack: ValuePack): Group {
    val tex = Texture(Gdx.files.internal("gfx/splash_bg_halloween.jpg"))
    tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    val root = object : Group() {
        // The texture is disposed only when the group goes from being on a stage to having none.
        override fun setStage(value: Stage?) {
            val was = stage
            super.setStage(value)
            if (value == null && was != null) tex.dispose()
        }
    }
    root.setSize(PW, PH)
    // borda + painel de oferta (direita), arte de fantasia à esquerda
    root.addActor(Image(hud.white).apply { color = FRAME; setBounds(-8f, -8f, PW + 16f, PH + 16f) })
    root.addActor(Image(hud.white).apply { color = GLOW; setBounds(-3f, -3f, PW + 6f, PH + 6f) })
    val sceneW = 660f
    // Crop width follows the panel's 1180:640 aspect; a 1024-px-high texture asks for 1888 px,
    // capped at the texture's width.
    val crop = minOf((tex.height * PW / PH).toInt(), tex.width)
    // Shifts the crop up to 80 px right but never past the texture's edge; a full-width crop gives
    // an offset of 0.
    val cx = minOf(80, tex.width - crop)
    root.addActor(
        Image(TextureRegion(tex, cx, 0, crop, tex.height)).apply { setBounds(0f, 0f, PW, PH) }
    )
    // A translucent night panel backs the right 660 px, the same bounds the offer column uses
    // below.
    root.addActor(Image(hud.white).apply { color = NIGHT; setBounds(PW - sceneW, 0f, sceneW, PH) })
    // fenda luminosa separando a arte da oferta
    root.addActor(
        Image(hud.white).apply {
            // The seam starts fully transparent, then its alpha pulses between 0.85 and 0.35, 1.2
            // s each way.
            color = Color(GLOW.r, GLOW.g, GLOW.b, 0f)
            setBounds(PW - sceneW - 4f, 0f, 4f, PH)
        }.also { seam ->
            seam.addAction(
                Actions.forever(
                    Actions.sequence(
                        Actions.alpha(0.85f, 1.2f),
                        Actions.alpha(0.35f, 1.2f),
                    )
                )
            )
        }
    )
    val col = Table().apply {
        setBounds(PW - sceneW, 0f, sceneW, PH)
        top().padTop(20f)
    }
    col.add(ui.label(I18n.get("vp.halloween"), a.fontTitle, PUMPKIN)).row()
    col.add(ui.text(I18n.get("hw.sub"), a.fontBody, LILAC)).padTop(2f).row()
    val decor = Table()
    for ((id, amt) in Offers.HALLOWEEN_DECOR) {
        val tile = Table().apply {
            background = ui.np("card_offer")
            top().padTop(28f)
        }
        tile.add(ui.icon(Content.building(id).sprite, 84f)).size(100f, 84f).row()
        // Name labels are RIBBON_W wide, like the ribbon, with words shrunk so none overflows that
        // width.
        fitWords(ui.text(I18n.get("bld.$id"), a.fontBodySmall, DARK, RIBBON_W), RIBBON_W)
            .also { it.setAlignment(Align.center) }
            .let { tile.add(it).width(RIBBON_W).row() }
        // A fixed 150×178 group lets the ribbon and amount be placed absolutely over the tile,
        // overlapping it.
        val card = Group().apply { setSize(150f, 178f) }
        tile.setBounds(0f, 0f, 150f, 178f)
        card.addActor(tile)
        card.addActor(ribbon(I18n.get("hw.excl")).apply { setPosition(7f, 152f) })
        ui.label("×$amt", a.fontBig, PUMPKIN).also {
            it.pack()
            // Right-aligns the amount 6 px from the card's edge using its packed preferred width.
            it.setPosition(150f - it.prefWidth - 6f, 112f)
            card.addActor(it)
        }
        decor.add(card).size(150f, 178f).pad(0f, 5f, 0f, 5f)
    }
    col.add(decor).padTop(28f).row()
    val v = pack.bundle
    val gifts = Table()
    gifts.add(ui.itemIcon("cash", 58f)).size(58f)
    gifts.add(ui.label("+${Ui.fmt(v.cash)}", a.fontBig, Color.WHITE)).padRight(26f)
    gifts.add(ui.itemIcon("candy", 44f)).size(44f)
    gifts.add(ui.label("+${v.tokens}", a.font, Color.WHITE)).padRight(20f)
    gifts.add(ui.itemIcon("coin", 40f)).size(40f)
    gifts.add(ui.label("+${Ui.fmt(v.coins)}", a.font, Color.WHITE))
    col.add(gifts).padTop(10f).row()
    val tools = Table()
    for (tool in Offers.tools) {
        tools.add(ui.itemIcon(tool, 34f)).size(34f)
        tools.add(ui.label("×${v.tools}", a.fontSmall, Color.WHITE)).padRight(10f)
    }
    col.add(tools).padTop(6f).row()
    val price = Table()
    price.add(ui.text(I18n.get("vp.worth"), a.fontBody, LILAC)).padRight(12f)
    price.add(struckLight(Store.worth(pack.id, pack.mult))).padRight(18f)
    price.add(ui.text(I18n.get("vp.now"), a.fontBody, LILAC)).padRight(6f)
    price.add(ui.live(a.fontBig, PUMPKIN) { Store.price(pack.id) })
    col.add(price).padTop(12f).row()
    col.add(ui.live(a.font, PUMPKIN) {
        // The lambda re-reads current offers and yields an empty string once no halloween offer is
        // current.
        Offers.current(farm, now()).firstOrNull { it.kind == "halloween" }
            ?.let { I18n.f("ends_in", formatTimeLeft(it.until, I18n)) } ?: ""
    }).padTop(2f).row()
    val buyButton = ui.button("btn_orange", null, null, a.fontBig) { buy(pack.id) }.apply {
        add(ui.live(a.fontBig) { Store.price(pack.id) })
        setTransform(true)
        // Origin 150, 40 is the centre of the 300×80 cell, so the 1.05 pulse grows about the
        // middle; setTransform is needed for scale to render.
        setOrigin(150f, 40f)
        addAction(
            Actions.forever(
                Actions.sequence(
                    Actions.scaleTo(1.05f, 1.05f, 0.7f),
                    Actions.scaleTo(1.0f, 1.0f, 0.7f),
                )
            )
        )
    }
    col.add(buyButton).size(300f, 80f).padTop(8f)
    root.addActor(col)
    root.addActor(
        bonusBurst("-${pack.save}%", I18n.get("vp.off"), 150f)
            .apply { setPosition(400f, PH - 168f) }
    )
    root.addActor(
        ui.closeButton { close() }
            .apply { setPosition(PW - 40f, PH - 36f) }
    )
    return root
}

private fun Panels.halloweenReceived(): Actor {
    // win returns the window root, which is what this function returns, and the content table
    // filled below.
    val (root, content) = win(I18n.get("vp.halloween"), 860f, 520f)
    content.add(ui.label(I18n.get("hw.got"), a.fontBig, DARK)).row()
    val decor = Table()
    for ((id, amt) in Offers.HALLOWEEN_DECOR) {
        val tile = Table()
        tile.add(ui.icon(Content.building(id).sprite, 96f)).size(110f, 96f).row()
        tile.add(ui.label("×$amt", a.fontBig, Color.valueOf("e8661a"))).row()
        decor.add(tile).pad(0f, 10f, 0f, 10f)
    }
    content.add(decor).padTop(10f).row()
    val reward = Table()
    reward.add(ui.itemIcon("candy", 40f)).size(40f)
    // The candy reward is shown as a fixed +150, not read from the pack.
    reward.add(ui.label("+150", a.font, DARK)).padLeft(4f)
    content.add(reward).padTop(4f).row()
    content.add(ui.text(I18n.get("hw.where"), a.fontBodySmall, DARK, 720f).also { it.setAlignment(Align.center) })
        .width(720f).padTop(8f).row()
    content.add(
        ui.button("btn_green", ui.itemIcon("hammer", 40f), I18n.get("hw.decorate"), a.fontBig) {
            openCategory(Cat.DECOR)
        }
    ).size(340f, 76f).padTop(14f)
    return root
}

fun Panels.offerHalloween(): Boolean {
    val time = now()
    // Only one automatic popup per flag reset, and never while visiting.
    if (g.visiting || g.halloweenPopped) {
        return false
    }
    // Either launch argument being present suppresses the popup.
    if (g.arg("shot") != null || g.arg("record") != null) {
        return false
    }
    if (Offers.current(farm, time).none { it.kind == "halloween" }) {
        return false
    }
    // Flags and the local day are recorded before opening, so a failing open still counts as
    // shown.
    g.halloweenPopped = true
    farm.halloweenShown = Market.localDay(time)
    offerPopped = true
    // The event uses a fixed item_id rather than the current pack's id.
    Track.ev(
        "offer_shown",
        "item_id" to "halloween_699",
        "trigger" to "halloween",
        "level" to farm.level
    )
    // The "popup" trigger is what paywall_view reports for this path.
    openHalloweenPack("popup")
    return true
}

/** Faixa de laço dourado com seu texto. */
private fun Panels.ribbon(text: String): Actor {
    val laco = ui.np("banner_gold").also { it.leftWidth = 10f; it.rightWidth = 10f }
    return Table().apply {
        background = laco
        // Usable text width is 136 − 10 − 10 − 4 = 112 px; a 140-px label is scaled by 112 / 140 =
        // 0.8.
        val maxW = RIBBON_W - laco.leftWidth - laco.rightWidth - 4f
        val label = ui.label(text, a.fontSmall, Color.WHITE)
        if (label.prefWidth > maxW) label.setFontScale(maxW / label.prefWidth)
        add(label).width(maxW).padBottom(6f)
        pack()
        // Width is forced back to RIBBON_W after pack so every ribbon is equally wide whatever its
        // text.
        width = RIBBON_W
    }
}

private fun Panels.struckLight(text: String): Actor {
    val l = ui.label(text, a.fontBodyBig, WAS).also { it.pack() }
    val group = Group().apply { setSize(l.prefWidth, l.prefHeight) }
    group.addActor(l)
    group.addActor(
        Image(hud.white).apply {
            color = STRIKE
            // Thickness is 9% of label height but at least 3 px; the bar overhangs 5 px each side
            // near mid-height, tilted −7°.
            setSize(l.prefWidth + 10f, maxOf(3f, l.prefHeight * 0.09f))
            setPosition(-5f, l.prefHeight * 0.48f)
            rotation = -7f
        }
    )
    return group
}
