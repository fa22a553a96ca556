package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.utils.Align
import java.util.TimeZone
import kotlin.math.hypot

// The wheel page is a fixed 1180x640 frame.
private const val PAGE_WIDTH = 1180f
private const val PAGE_HEIGHT = 640f

// Centre and size of the wheel on the page.
private const val WHEEL_CENTER_X = 676f
private const val WHEEL_CENTER_Y = 318f
private const val WHEEL_SIZE = 560f
// Maps the 1024px wheel art onto the 560px disc.
private const val ART_SCALE = 0.546875f
// Left edge of the side column.
private const val COLUMN_X = 954f
// Index of the jackpot slot.
private const val JACKPOT_SLOT = 7
private const val WHEEL_SPIN_SECONDS = 4.5f

private val GOLD = Color.valueOf("ffd23f")
private val FRAME = Color.valueOf("2a1240")
private val GLOW = Color.valueOf("ffb547")
private val PANEL = Color(0.10f, 0.05f, 0.16f, 0.72f)
// Set while a spin is in flight so two can't overlap.
private var spinning = false
// The live spinner for whatever wheel is on screen, so a video ad can spin.
private var liveSpin: ((String) -> Unit)? = null

fun Panels.openWheel() {
    show("wheel", { "" }, 0.72f) {
        val today = g.today()
        // The value is 1 while today's free spin is unused.
        Track.ev("wheel_view", "free" to (if (farm.wheelLastFree != today) 1 else 0), "level" to farm.level)
        wheelStage()
    }
}

fun Panels.openWheelOdds() {
    show("wheel_odds", { "" }, onClose = { openWheel() }) {
        val (window, body) = win(I18n.get("wheel.odds"), 640f, 600f)
        val table = Table()
        farm.wheelPrizes.forEachIndexed { i, prize ->
            table.add(ui.itemIcon(prizeIcon(prize), 44f)).size(44f).padRight(8f)
            table.add(ui.text(
                prizeText(prize) + if (i == JACKPOT_SLOT) "  ${I18n.get("wheel.jackpot")}" else "", a.fontBody, DARK)
            ).left().expandX()
            table.add(ui.text("${"%.1f".format(Wheel.odds(i))} %", a.fontBody, DARK)).right().row()
        }
        body.add(table).width(460f).row()
        body.add(ui.text(I18n.f("wheel.odds_note", 10), a.fontBodySmall, DARK, 520f))
            .width(520f).padTop(14f).row()
        window
    }
}

/**
 * The checks run in order, so a prize with cash shows as cash even if it also has an item or
 * coins; prizeText uses the same order.
 */
private fun prizeIcon(prize: Farm.Prize): String = when {
    prize.cash > 0 -> "cash"
    prize.item != null -> prize.item
    else -> "coin"
}

private fun prizeText(prize: Farm.Prize): String = when {
    prize.cash > 0 -> prize.cash.toString()
    prize.item != null -> "×${prize.qty}"
    else -> Ui.fmt(prize.coins)
}

// A soft white radial falloff, tinted where it is drawn.
private fun haloTexture(): Texture {
    val pixmap = Pixmap(128, 128, Pixmap.Format.RGBA8888)
    val c = 127 / 2f
    for (y in 0 until 128) {
        for (x in 0 until 128) {
            // c = 63.5 is the centre of the 128-pixel grid. Alpha is (1 - d/c) squared, so halfway
            // out (d = 31.75) it is 0.25, and at or beyond the edge it is 0.
            val v = (1f - hypot(x - c, y - c) / c).coerceIn(0f, 1f)
            pixmap.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, v * v))
        }
    }
    val texture = Texture(pixmap)
    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    pixmap.dispose()
    return texture
}

// Next local midnight, in epoch millis.
private fun Panels.nextDayAt(): Long {
    val now = now()
    // floorMod gives the millis already past local midnight, and stays non-negative even when now
    // plus the offset is negative. For example, at 18:00 local that is 64,800,000, so the result
    // is now plus 21,600,000, six hours ahead.
    return now + 86_400_000L - Math.floorMod(now + TimeZone.getDefault().getOffset(now), 86_400_000L)
}

// The wheel page: the wheel on the left, a side column on the right.
private fun Panels.wheelStage(): Group {
    val halo = haloTexture()
    // The spinner this page installed, so a retired page only clears its own.
    var mySpin: ((String) -> Unit)? = null
    val tex = listOf("bg.jpg", "disc.png", "rim.png", "gloss.png", "hub.png", "pointer.png", "bulb.png")
        .associateWith { name ->
            Texture(Gdx.files.internal("gfx/wheel_$name")).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }
        }
    val root = object : Group() {
        override fun setStage(stage: Stage?) {
            val prev = this.stage
            super.setStage(stage)
            // The page's textures live only as long as it is on a stage.
            if (stage == null && prev != null) {
                tex.values.forEach { it.dispose() }
                halo.dispose()
                // A retired wheel must not answer the next spin.
                spinning = false
                if (liveSpin === mySpin) liveSpin = null
            }
        }
    }
    root.setSize(PAGE_WIDTH, PAGE_HEIGHT)

    // Dark frame hugging the page edge, with a glow rim just inside it.
    root.addActor(Image(hud.white).apply {
        color = FRAME
        // The frame extends 8 px and the glow 3 px past the page, so with the background on top, 5
        // px of frame and 3 px of glow show.
        setBounds(-8f, -8f, PAGE_WIDTH + 16f, PAGE_HEIGHT + 16f)
    })
    root.addActor(Image(hud.white).apply {
        color = GLOW
        setBounds(-3f, -3f, PAGE_WIDTH + 6f, PAGE_HEIGHT + 6f)
    })
    root.addActor(Image(TextureRegion(tex.getValue("bg.jpg"))).apply {
        setBounds(0f, 0f, PAGE_WIDTH, PAGE_HEIGHT)
    })

    // Golden halo behind the disc with a slow breathing pulse.
    val haloImage = Image(halo).apply {
        // The halo is 840 px, 1.5 times the wheel, so the falloff reaches past the rim.
        setSize(WHEEL_SIZE * 1.5f, WHEEL_SIZE * 1.5f)
        setPosition(WHEEL_CENTER_X - width / 2, WHEEL_CENTER_Y - height / 2)
        color = Color(1f, 0.85f, 0.5f, 0.45f)
        addAction(Actions.forever(Actions.sequence(
            Actions.alpha(0.3f, 2f, Interpolation.sine), Actions.alpha(0.5f, 2f, Interpolation.sine))))
        touchable = Touchable.disabled
    }
    root.addActor(haloImage)

    // Spins on its own centre.
    val disc = Group().apply {
        // Without transform, a Group ignores its own rotation when drawing its children.
        setTransform(true)
        setSize(WHEEL_SIZE, WHEEL_SIZE)
        setPosition(WHEEL_CENTER_X - WHEEL_SIZE / 2, WHEEL_CENTER_Y - WHEEL_SIZE / 2)
        setOrigin(WHEEL_SIZE / 2, WHEEL_SIZE / 2)
    }
    disc.addActor(Image(tex.getValue("disc.png")).apply { setSize(WHEEL_SIZE, WHEEL_SIZE) })
    // Labels ride the disc so they spin in step.
    val iconViews = arrayListOf<Actor>()
    farm.wheelPrizes.forEachIndexed { i, prize ->
        val slice = Group().apply {
            setTransform(true)
            // At full wheel size, each slice's origin is the wheel centre, so rotating the slice
            // swings its icon, 150 px above centre, around the disc.
            setSize(WHEEL_SIZE, WHEEL_SIZE)
            setOrigin(WHEEL_SIZE / 2, WHEEL_SIZE / 2)
            // Slice 0 sits at the top; the rest follow around the disc.
            rotation = i * 360f / Wheel.SLOTS.size
        }
        // The jackpot slice gets a bigger icon and font.
        val jackpot = i == JACKPOT_SLOT
        val iconSize = if (jackpot) 84f else 70f
        val icon = ui.itemIcon(prizeIcon(prize), iconSize).apply {
            setOrigin(Align.center)
            setPosition(WHEEL_SIZE / 2 - iconSize / 2, 430f - iconSize / 2)
        }
        slice.addActor(icon)
        iconViews.add(icon)
        val text = ui.label(prizeText(prize),
            if (jackpot) a.fontBig else a.font,
            if (i == 1 || jackpot) Color.WHITE else CREAM)
            .apply { pack(); setPosition(WHEEL_SIZE / 2 - prefWidth / 2, 372f - prefHeight / 2) }
        slice.addActor(text)
        if (jackpot) {
            // Shrink the tag rather than letting it run wider than the slice.
            val tag = ui.label(I18n.get("wheel.jackpot"), a.fontSmall, GOLD).apply {
                pack()
                if (prefWidth > 110f) setFontScale(110f / prefWidth)
                setPosition(WHEEL_SIZE / 2 - prefWidth / 2, 480f)
            }
            slice.addActor(tag)
        }
        // The decorations must not swallow touches.
        slice.touchable = Touchable.disabled
        disc.addActor(slice)
    }
    root.addActor(disc)

    // Fixed art centred on a point and scaled to a width; it takes no touches.
    fun stillImage(name: String, size: Float, cx: Float, cy: Float): Image {
        val img = Image(tex.getValue(name))
        img.setSize(size, tex.getValue(name).height * size / tex.getValue(name).width)
        img.setPosition(cx - img.width / 2, cy - img.height / 2)
        img.touchable = Touchable.disabled
        root.addActor(img)
        return img
    }

    stillImage("rim.png", WHEEL_SIZE, WHEEL_CENTER_X, WHEEL_CENTER_Y)
    // A ring of 24 bulbs around the rim, one every 15 degrees.
    val bulbs = (0 until 24).map { i ->
        val angle = i * 15f
        // The radius is 448 art px × 0.546875 = 245 px. Angle 0 is at the top, and angles advance
        // anticlockwise because x subtracts the sine.
        stillImage("bulb.png", 120f * ART_SCALE,
            WHEEL_CENTER_X - MathUtils.sinDeg(angle) * 448f * ART_SCALE,
            MathUtils.cosDeg(angle) * 448f * ART_SCALE + WHEEL_CENTER_Y)
    }

    // Gloss over the wheel, then the hub and pointer on top.
    stillImage("gloss.png", WHEEL_SIZE, WHEEL_CENTER_X, WHEEL_CENTER_Y)

    val hub = stillImage("hub.png", 325f * ART_SCALE, WHEEL_CENTER_X, WHEEL_CENTER_Y)
    val pointer = stillImage("pointer.png", 172.5f * ART_SCALE, WHEEL_CENTER_X, 576.21875f)
    // The pointer swings about a pivot in its upper part, not its centre.
    pointer.setOrigin(pointer.width / 2, pointer.height * 0.70f)

    // Side column: streak dots, the chest meter and the spin buttons.
    root.addActor(Image(hud.white).apply {
        color = PANEL
        // The panel starts 12 px left of the column and runs to the page's right edge, 238 px
        // wide.
        setBounds(COLUMN_X - 12f, 0f, PAGE_WIDTH - COLUMN_X + 12f, PAGE_HEIGHT)
    })
    val column = Table()
    column.setBounds(COLUMN_X, 0f, 216f, PAGE_HEIGHT)
    column.top().padTop(26f)
    val title = ui.label(I18n.get("wheel"), a.fontTitle, GOLD)
    if (title.prefWidth > column.width - 50f) {
        // The title is scaled to fit the column less 50 px, leaving room for its 40 px right
        // padding.
        title.setFontScale((column.width - 50f) / title.prefWidth)
    }
    column.add(title).padRight(40f).row()
    val today = g.today()
    column.add(ui.text(I18n.get("wheel.streak"), a.fontBodySmall, CREAM)).padTop(14f).row()

    // Streak dots: past days gold, today's pulsing white, day 7 a star.
    fun fillDots(dots: Table, day: Int) {
        dots.clear()
        val spent = farm.wheelLastFree == g.today()
        for (d in 1..Wheel.STREAK) {
            // For example, on day 3, before today's free spin dots 1 and 2 are gold and dot 3
            // pulses; after it, dots 1 to 3 are gold.
            val earned = d < day || (d == day && spent)
            val current = d == day && !spent
            val last = d == Wheel.STREAK
            val tile = ui.icon(if (last) "ui_star" else "ui_disc",
                if (last) 34f else 24f).apply {
                color = when {
                    earned -> GOLD
                    current -> Color.WHITE
                    else -> Color(1f, 1f, 1f, 0.28f)
                }
                if (current) {
                    setOrigin(Align.center)
                    addAction(Actions.forever(Actions.sequence(
                        Actions.alpha(0.45f, 0.5f), Actions.alpha(1f, 0.5f))))
                }
            }
            dots.add(tile).size(if (last) 34f else 24f).pad(0f, 2f, 0f, 2f)
        }
    }

    val dots = Table()
    val shownDay = farm.wheelStreakDay(today)
    fillDots(dots, shownDay)
    column.add(dots).padTop(6f).row()
    column.add(ui.text(I18n.f("wheel.day", shownDay, Wheel.STREAK), a.fontBodySmall, Color.WHITE)).padTop(4f).row()
    val hint = ui.text(I18n.get("wheel.golden_hint"), a.fontBodySmall, GOLD, column.width - 16f)
    hint.setAlignment(Align.center)
    column.add(hint).width(column.width - 16f).padTop(2f).row()
    val chestRow = Table()
    val chest = ui.icon("treasure_chest", 62f)
    chest.setOrigin(Align.center)
    chestRow.add(chest).size(62f).padRight(6f)
    val chestInfo = Table()
    chestInfo.add(ui.text(I18n.get("wheel.chest"), a.fontBodySmall, CREAM)).left().row()
    chestInfo.add(Bar(a.patch("bar_bg"), a.patch("bar_xp")) { farm.wheelMeter / 10f })
        .size(130f, 22f).left().row()
    chestInfo.add(ui.live(a.fontSmall) { "${farm.wheelMeter}/10" }).left()
    chestRow.add(chestInfo)
    column.add(chestRow).padTop(18f).row()
    val buttons = Table()
    column.add(buttons).expandY().bottom().padBottom(40f).row()
    root.addActor(column)

    // Spins once via the given source ("free" or "video") if the farm grants a spin.
    fun spin(via: String) {
        if (spinning) return
        // A null result means no spin was granted. The flag is set only after that check, so a
        // refused spin leaves nothing locked.
        val result = farm.spin(g.today(), via) ?: return
        spinning = true
        Sfx.lucky()
        // Saving before the turn starts means the granted result is stored without waiting for the
        // animation to finish.
        g.save()
        turn(disc, pointer, bulbs, result.slot) {
            // Cleared before the payout so the close and info buttons respond again and the idle
            // chase resumes.
            spinning = false
            land(root, iconViews[result.slot], result, halo, root.findActor<Actor>("hub"))
            // shownDay is still the value from when the page opened, but today's free spin is now
            // spent, so that day's dot turns gold.
            fillDots(dots, shownDay)
            fillButtons(buttons, ::spin)
        }
    }

    // One reference is stored in both places so the identity check in setStage matches; a second
    // ::spin need not be the same object.
    val spinRef: (String) -> Unit = ::spin
    mySpin = spinRef
    liveSpin = spinRef
    fillButtons(buttons, ::spin)
    // Opened with the "wheelspin" argument: spin right away.
    if (g.arg("ui") == "wheelspin") {
        root.addAction(Actions.delay(0.5f, Actions.run { spin("free") }))
    }
    hub.touchable = Touchable.enabled
    ui.press(hub) {
        // Once today's free spin is used, tapping the hub only plays a sound.
        if (farm.wheelLastFree != g.today()) spin("free") else Sfx.pop()
    }

    // Caption on the hub; found by name when a prize lands.
    val hubLabel = ui.live(a.font, Color.WHITE) {
        if (farm.wheelGolden(g.today())) "×2" else I18n.get("wheel.spin")
    }
    hubLabel.pack()
    hubLabel.setPosition(WHEEL_CENTER_X - hubLabel.prefWidth / 2, WHEEL_CENTER_Y - hubLabel.prefHeight / 2)
    hubLabel.setAlignment(Align.center)
    // Width is set to 62% of the hub and the label is then recentred; centre alignment keeps the
    // live text centred as it changes.
    hubLabel.setSize(hub.width * 0.62f, hubLabel.prefHeight)
    hubLabel.setPosition(WHEEL_CENTER_X - hubLabel.width / 2, WHEEL_CENTER_Y - hubLabel.height / 2 + 2f)
    hubLabel.touchable = Touchable.disabled
    // spin looks this name up with findActor to fade the caption; the hub image carries no name.
    hubLabel.name = "hub"
    root.addActor(hubLabel)

    // Idle chase: alternate bulbs blink while the wheel is at rest.
    root.addAction(Actions.forever(Actions.sequence(Actions.delay(0.45f), Actions.run {
        if (!spinning) {
            // Whole 450 ms periods of the clock alternate the phase between 0 and 1, lighting the
            // even or odd bulbs. While spinning, the turn's ticker drives the bulbs instead.
            val phase = (System.currentTimeMillis() / 450L % 2L).toInt()
            bulbs.forEachIndexed { i, b -> b.isVisible = i % 2 == phase }
        }
    })))

    val info = ui.button("btn_blue", null, "i", a.fontBig) { if (!spinning) openWheelOdds() }
    info.pack(); info.setSize(56f, 56f); info.setPosition(14f, 14f); root.addActor(info)
    val closeButton = ui.closeButton { if (!spinning) close() }
    closeButton.setPosition(1140f, 604f)
    root.addActor(closeButton)
    return root
}

// The spin buttons: a free (or golden) spin once a day, else a video spin.
private fun Panels.fillButtons(buttons: Table, spin: (String) -> Unit) {
    buttons.clear()
    val today = g.today()
    if (farm.wheelLastFree != today) {
        val golden = farm.wheelGolden(today)
        val button = ui.button(if (golden) "btn_orange" else "btn_green", null,
            I18n.get(if (golden) "wheel.golden" else "spin_free"), a.fontBig) { spin("free") }
        button.setTransform(true)
        button.setOrigin(105f, 38f)
        button.addAction(Actions.forever(Actions.sequence(
            Actions.scaleTo(1.06f, 1.06f, 0.6f), Actions.scaleTo(1.0f, 1.0f, 0.6f))))
        buttons.add(button).size(210f, 76f).row()
        return
    }
    adOffered("wheel")
    buttons.add(ui.video(70f, ui.gives(I18n.get("gives.spin")),
        { ui.watchCount(farm.adStep("spin"), farm.spinVideos) }) {
        if (!spinning) {
            watchAd("wheel") {
                if (farm.videoStep("spin", farm.spinVideos)) {
                    // Reopen the wheel if it is no longer on screen.
                    if (liveSpin == null) openWheel()
                    liveSpin?.invoke("video")
                } else Sfx.pop()
            }
        }
    }).size(210f, 76f).row()
    buttons.add(ui.live(a.fontBodySmall, CREAM) {
        I18n.f("wheel.next_free", I18n.time(nextDayAt() - now()))
    }).padTop(8f)
}

// Celebrates a landed spin: a glow, a ring, a prize badge and sparkles,
// then pays the prize out (and the chest, if one was earned).
private fun Panels.land(root: Group, icon: Actor, spin: Farm.Spin, halo: Texture, hubLabel: Actor?) {
    // The caption hides for the celebration and fades back after 2.4 s, just after the payout at
    // 2.2 s.
    hubLabel?.addAction(Actions.sequence(Actions.fadeOut(0.1f), Actions.delay(2.3f), Actions.fadeIn(0.3f)))
    icon.addAction(Actions.sequence(
        Actions.scaleTo(1.3f, 1.3f, 0.15f, Interpolation.swingOut),
        Actions.scaleTo(1.0f, 1.0f, 0.25f)))
    val prize = spin.prize
    val fx = Group().apply {
        setTransform(true)
        touchable = Touchable.disabled
    }
    val burst = Image(halo).apply {
        setSize(380f, 380f)
        // The burst, ring, badge and sparkles all centre 30 px above the wheel centre: -160 +
        // 380/2 = +30.
        setPosition(WHEEL_CENTER_X - 190f, WHEEL_CENTER_Y - 160f)
        color = Color(1f, 0.86f, 0.42f, 0f)
        addAction(Actions.sequence(
            Actions.alpha(0.95f, 0.25f),
            Actions.repeat(4, Actions.sequence(
                Actions.alpha(0.6f, 0.3f, Interpolation.sine),
                Actions.alpha(0.95f, 0.3f, Interpolation.sine)))))
    }
    fx.addActor(burst)
    // One expanding ring.
    fx.addActor(ui.icon("ui_fx_ring", 160f).apply {
        setOrigin(Align.center)
        setPosition(WHEEL_CENTER_X - 80f, WHEEL_CENTER_Y - 50f)
        color = Color(1f, 0.93f, 0.6f, 0.9f)
        setScale(0.4f)
        addAction(Actions.parallel(Actions.scaleTo(1.8f, 1.8f, 0.7f, Interpolation.pow2Out),
            Actions.fadeOut(0.7f)))
    })
    // The prize badge drops over the wheel.
    val badge = Group().apply {
        setTransform(true)
        setSize(170f, 170f)
        setOrigin(Align.center)
        setPosition(WHEEL_CENTER_X - 85f, WHEEL_CENTER_Y - 55f)
    }
    badge.addActor(ui.icon("ui_disc", 170f).apply { color = Color.valueOf("c8901e") })
    badge.addActor(ui.icon("ui_disc", 156f).apply {
        color = Color.valueOf("ffd96a"); setPosition(7f, 7f)
    })
    badge.addActor(ui.icon("ui_disc", 140f).apply {
        color = Color.valueOf("fff6df"); setPosition(15f, 15f)
    })
    badge.addActor(ui.itemIcon(prizeIcon(prize), 104f).apply { setPosition(33f, 42f) })
    // The reward ribbon under the prize.
    val ribbon = Table().apply {
        background = NinePatchDrawable(a.patch("btn_green"))
        pad(0f, 14f, 6f, 14f)
        // Items show a count, while cash and coins show a plus sign.
        val text = if (prize.item != null) "×${prize.qty}" else "+${prizeText(prize)}"
        add(ui.label(text, a.fontBig, Color.WHITE).apply { pack() })
        pack()
        setPosition(85f - width / 2, -14f)
    }
    badge.addActor(ribbon)
    // Pops in, then bobs gently.
    badge.setScale(0.15f)
    badge.addAction(Actions.sequence(
        Actions.scaleTo(1.12f, 1.12f, 0.28f, Interpolation.swingOut),
        Actions.scaleTo(1.0f, 1.0f, 0.14f),
        Actions.forever(Actions.sequence(
            Actions.moveBy(0f, 5f, 0.55f, Interpolation.sine),
            Actions.moveBy(0f, -5f, 0.55f, Interpolation.sine)))))
    fx.addActor(badge)
    // Six sparkles scattered around the badge.
    repeat(6) { i ->
        val star = ui.icon("ui_fx_glint", 30f + (i % 3) * 8f)
        val angle = 20f + i * 60f
        val dist = 82f + (i % 2) * 22f
        star.setOrigin(Align.center)
        // Sparkles sit 104 or 126 px out, at 20, 80 … 320 degrees, and are sized 30, 38 or 46.
        star.setPosition(WHEEL_CENTER_X + MathUtils.cosDeg(angle) * (dist + 22f) - star.width / 2,
            WHEEL_CENTER_Y + 30f + MathUtils.sinDeg(angle) * (dist + 22f) - star.height / 2)
        star.color = Color(1f, 0.95f, 0.7f, 0f)
        star.setScale(0.3f)
        star.addAction(Actions.sequence(
            Actions.delay(0.1f + i * 0.08f), Actions.repeat(2, Actions.sequence(
                Actions.parallel(Actions.fadeIn(0.15f),
                    Actions.scaleTo(1f, 1f, 0.2f, Interpolation.swingOut)),
                Actions.parallel(Actions.fadeOut(0.3f),
                    Actions.scaleTo(0.4f, 0.4f, 0.3f))))))
        fx.addActor(star)
    }
    fx.addAction(Actions.sequence(
        Actions.delay(2.2f),
        Actions.run {
            hud.rewardFromCenter(prize.item?.let { mapOf(it to prize.qty) } ?: emptyMap(),
                prize.coins, 0, prize.cash)
        },
        Actions.fadeOut(0.25f), Actions.removeActor()))
    root.addActor(fx)
    if (spin.slot == JACKPOT_SLOT) {
        Sfx.levelUp(); banner(root, I18n.get("wheel.jackpot"))
    } else if (spin.golden) {
        Sfx.reward(); banner(root, "×2")
    } else Sfx.reward()
    spin.chest?.let { chest ->
        // The chest pays out after the main prize has had its moment.
        root.addAction(Actions.delay(2.6f, Actions.run {
            Sfx.reward()
            banner(root, I18n.get("wheel.chest_got"))
            hud.rewardFromCenter(chest.item?.let { mapOf(it to chest.qty) } ?: emptyMap(),
                chest.coins, 0, chest.cash)
        }))
    }
}

// A title that pops over the wheel, then drifts up and fades.
private fun Panels.banner(root: Group, text: String) {
    val label = ui.label(text, a.fontTitle, GOLD).apply { pack() }
    val ribbon = Group().apply {
        setTransform(true)
        setSize(label.prefWidth, label.prefHeight)
        addActor(label)
        setOrigin(Align.center)
        setPosition(WHEEL_CENTER_X - label.prefWidth / 2, WHEEL_CENTER_Y + 150f)
        setScale(0.3f)
        touchable = Touchable.disabled
        addAction(Actions.sequence(
            Actions.scaleTo(1.6f, 1.6f, 0.35f, Interpolation.swingOut),
            Actions.delay(0.9f),
            Actions.parallel(Actions.fadeOut(0.4f), Actions.moveBy(0f, 60f, 0.4f)),
            Actions.removeActor()))
    }
    root.addActor(ribbon)
}

// The spin turn: a short wind-up, a long ease-out onto the winning slot and a
// settle, with a peg counter that flicks the pointer whenever it crosses a boundary.
private fun Panels.turn(disc: Group, pointer: Image, bulbs: List<Image>, slot: Int, done: () -> Unit) {
    val sliceAngle = 360f / Wheel.SLOTS.size
    // Kotlin's % keeps the sign of the rotation, so this lies between -360 and 360 and matches the
    // angle left by the previous spin.
    val current = disc.rotation % 360f
    // Land near a slot centre (small jitter) at least six turns away.
    val jitter = MathUtils.random(-sliceAngle * 0.32f, sliceAngle * 0.32f)
    // Slice i is drawn rotated by +i slices, so turning the disc by -slot slices brings that slice
    // under the pointer at the top. The jitter stays within ±0.32 of a slice, so the stop is at
    // least 0.18 of a slice from either boundary.
    var target = (-slot * sliceAngle) + jitter
    // The target only ever moves downward, so the wheel always turns the same way by at least six
    // full turns. For example, with 8 slots, current 0 and slot 7, the target starts near -315 and
    // ends near -2475, past the -2160 bound.
    while (target > current - 360f * 6f) target -= 360f
    // Peg boundaries sit half a slice from the slot centres, so the index changes as a slice edge
    // passes the pointer. Starting from the disc's current angle means no click fires on the first
    // frame.
    val lastPeg = intArrayOf(Math.floorDiv(Math.round(current - sliceAngle / 2),
        sliceAngle.toInt()))
    var pegSoundAt = 0L
    val ticker = object : Actor() {
        override fun act(delta: Float) {
            val peg = Math.floorDiv(Math.round(disc.rotation - sliceAngle / 2),
                sliceAngle.toInt())
            if (peg != lastPeg[0]) {
                lastPeg[0] = peg
                val now = System.currentTimeMillis()
                // Clearing first restarts the flick on every crossing rather than queuing swings
                // behind one another.
                pointer.clearActions()
                pointer.rotation = 14f
                pointer.addAction(Actions.rotateTo(0f, 0.12f, Interpolation.swingOut))
                // Fast spins cross many pegs a second; skip some so the peg
                // click stays a texture rather than a buzz.
                if (now - pegSoundAt > 45L) { Sfx.select(); pegSoundAt = now }
            }
            // Classic chase: every third bulb, advancing with time.
            val phase = ((System.currentTimeMillis() / 70L) % 3).toInt()
            bulbs.forEachIndexed { i, b -> b.isVisible = (i + phase) % 3 == 0 }
        }
    }
    // Riding the disc, the ticker acts on every frame the disc does; it is removed once the turn
    // ends.
    disc.addActor(ticker)
    disc.clearActions()
    disc.rotation = current
    // The disc winds back 9 degrees, overshoots the target by 4 degrees during the long ease-out,
    // then settles onto it: 0.22 + 4.5 + 0.35 seconds in all.
    disc.addAction(Actions.sequence(
        Actions.rotateTo(current + 9f, 0.22f, Interpolation.sineOut),
        Actions.rotateTo(target - 4f, WHEEL_SPIN_SECONDS, Interpolation.pow3Out),
        Actions.rotateTo(target, 0.35f, Interpolation.sine),
        Actions.run {
            ticker.remove()
            // Dropping whole turns changes nothing on screen but keeps the stored rotation small
            // for the next spin's start.
            disc.rotation = target % 360f
            // All bulbs back on, then a short blink.
            bulbs.forEach { b -> b.isVisible = true }
            bulbs.forEach { b ->
                b.addAction(Actions.sequence(Actions.repeat(3, Actions.sequence(
                    Actions.alpha(0.2f, 0.12f), Actions.alpha(1f, 0.12f)))))
            }
            done()
        }))
}
