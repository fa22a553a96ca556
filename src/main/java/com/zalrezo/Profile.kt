package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import kotlin.math.hypot
import kotlin.math.min

/**
 * Your own face and name on the friends board: one of the stock portraits, or a photo cropped to a circle and saved as a PNG on the device.
 */
object Profile {
    /** Asset key of the photo texture. */
    const val PHOTO: String = "player_photo"

    /**
     * Twelve portrait keys, face_c0 to face_c11.
     */
    val FACES: List<String> = (0 until 12).map { "face_c${it}" }

    /** Where the cropped photo is saved in local storage. */
    private const val FILE: String = "avatar.png"

    /** Whose face goes up on the board — the photo when one is set and loaded, the picked portrait when not. */
    fun face(farm: Farm, a: Assets): String {
        val f = farm.friends
        // The flag alone is not enough: without a loaded photo texture the portrait is used.
        return if (f.photo && a.has(PHOTO)) PHOTO else f.face
    }

    /** The farm's name, or the default name while it is blank. */
    fun name(farm: Farm): String {
        val n = farm.friends.name
        return if (n.isBlank()) I18n.get("profile.default_name") else n
    }

    /** True while the name is blank or still in the generated "Farm 1234" form. */
    fun unnamed(farm: Farm): Boolean = farm.friends.name.isBlank() || ("(Farm|Nông trại) \\d{4}").toRegex().matches(farm.friends.name)

    /** Pick one of the twelve. Drops the photo too, whatever the face already was. */
    fun pickFace(farm: Farm, face: String) {
        val friends = farm.friends
        // Picking the same portrait with no photo set changes nothing and tracks nothing.
        if (friends.face == face && !friends.photo) return
        friends.face = face
        friends.photo = false
        Social.profileChanged(farm)
        Track.ev("profile_avatar", "kind" to "portrait")
    }

    /** Crops the picture to a centred square, fades it out to a circle and saves it as the photo. A picture that cannot be read changes nothing. */
    fun setPhoto(farm: Farm, a: Assets, png: ByteArray) {
        runCatching {
            val src = Pixmap(png, 0, png.size)
            // The side of the largest centred square. For example, 640x480 gives d = 480, cut from
            // x offset 80.
            val d = min(src.width, src.height)
            val out = Pixmap(d, d, Pixmap.Format.RGBA8888)
            out.blending = Pixmap.Blending.None // write pixels as they are, without blending
            val r = d / 2f
            for (y in 0 until d) {
                for (x in 0 until d) {
                    // The distance from this pixel's centre to the circle's centre.
                    val dist = hypot((x + 0.5f - r).toDouble(), (y + 0.5f - r).toDouble()).toFloat()
                    val s = src.getPixel((src.width - d) / 2 + x, (src.height - d) / 2 + y)
                    /* A 1.5px feather on the circle's edge, put into the alpha byte. */
                    val keep = ((r - dist) / 1.5f).coerceIn(0f, 1f)
                    // In RGBA8888 the low byte is alpha. It is replaced, not scaled, so any
                    // transparency in the source is lost. For example, at dist = r - 0.75, keep is
                    // 0.5 and alpha is 127.
                    out.drawPixel(x, y, (s and 0xFF.inv().toInt()) or (255 * keep).toInt())
                }
            }
            // If anything in this block throws, the return skips load and the flag, and the old
            // face stays.
            src.dispose()
            try { PixmapIO.writePNG(Gdx.files.local(FILE), out) } finally { out.dispose() }
        }.onFailure { return } // a picture that cannot be read — leave the face as it was

        /* Reload the texture from the file just written. */
        load(a)
        // The flag is set only after the file is written and reloaded.
        farm.friends.photo = true
        Track.ev("profile_avatar", "kind" to "photo")
    }

    /** A file that fails to load means no photo, not a crash. */
    fun load(a: Assets) {
        val f = Gdx.files.local(FILE)
        val tex = if (f.exists()) {
            // Mipmaps with trilinear minify filtering. A texture that fails to build becomes null.
            runCatching { Texture(f, true).apply { setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear) } }.getOrNull()
        } else null
        // Called with null too, when there is no file or it failed to load.
        a.putDynamic(PHOTO, tex)
    }

    /** Deletes the saved photo file. */
    fun forget() {
        // Only the file is removed. The photo flag and the loaded texture are left as they are.
        runCatching { Gdx.files.local(FILE).delete() }
    }
}

/**
 * A null array means no photo came back, so nothing is saved and the view stays as it is.
 */
private fun applyPhoto(panels: Panels, bs: ByteArray?) {
    if (bs != null) {
        Profile.setPhoto(panels.farm, panels.a, bs)
        Sfx.done()
        panels.hud.refreshHud()
        panels.rebuild()
    }
}

private fun buildProfileView(panels: Panels, first: Boolean, friends: Friends): Actor {
    // The first-run window is taller than the normal one (740 against 666), which leaves room for
    // the done button added at the end.
    val frame = panels.win(I18n.get(if (first) "profile.first_title" else "profile.title"), 940f, if (first) 740f else 666f)
    val root = frame.first
    val body = frame.second
    val table = Table()
    val avatarCard = panels.ui.card("card_sel")
    val ui = panels.ui
    val profile = Profile
    avatarCard.add(ui.avatar(profile.face(panels.farm, panels.a), 136f, panels.farm.member(panels.now())))
        .size(136f).pad(5f)
    table.add(avatarCard).size(150f).padRight(18f)
    val info = Table()
    info.left()
    val name = profile.name(panels.farm)
    val fontBig = panels.a.fontBig
    val color = Color.valueOf("7a3a16")
    info.add(ui.text(name, fontBig, color, 520f)).width(520f).left().row()
    val level = I18n.f("profile.level", panels.farm.level)
    val fontBody = panels.a.fontBody
    info.add(ui.text(level, fontBody, DARK)).left().padTop(2f).row()
    if (panels.farm.member(panels.now())) {
        val member = I18n.get("pass_member")
        val memberColor = Color.valueOf("c07a0a")
        info.add(panels.ui.text(member, panels.a.fontBody, memberColor)).left().padTop(2f).row()
    }
    if (!friends.code.isBlank()) {
        val code = I18n.f("fr.my_code", friends.code)
        info.add(panels.ui.text(code, panels.a.fontBody, DARK)).left().padTop(2f).row()
    }
    val rename = panels.ui.button("btn_blue", null, I18n.get("profile.rename"), panels.a.fontSmall) {
        promptRename(friends, panels)
    }
    rename.pad(2f, 14f, 8f, 14f)
    info.add(rename).height(52f).left().padTop(8f)
    table.add(info).width(560f).left()
    body.add(table).padBottom(10f).row()
    val pick = I18n.get("profile.pick")
    body.add(panels.ui.text(pick, panels.a.fontBody, DARK)).left().padBottom(4f).row()
    val grid = Table()
    // The photo slot is offered only where the platform can pick photos, and it always comes
    // before the built-in faces.
    val faces = (if (Host.platform.canPickPhoto) listOf("player_photo") else emptyList()) + Profile.FACES
    for ((i, face) in faces.withIndex()) {
        // The photo card counts as selected only once its texture is loaded, and a face only while
        // no photo is in use.
        val selected = if (face == "player_photo") {
            friends.photo && panels.a.has("player_photo")
        } else {
            !friends.photo && friends.face == face
        }
        val card = panels.ui.card(if (selected) "card_sel" else "card")
        val actor: Actor
        if (face == "player_photo") {
            val photoCell = Table()
            actor = photoCell
            photoCell.add(
                panels.ui.icon(
                    if (panels.a.has("player_photo")) "player_photo" else "ui_camera",
                    if (panels.a.has("player_photo")) 80f else 56f
                )
            ).size(80f).row()
        } else {
            actor = panels.ui.icon(face, 84f)
        }
        card.add(actor).size(86f).pad(3f)
        panels.ui.press(card) { onFacePicked(panels, face) }
        grid.add(card).size(100f).pad(4f)
        // Seven cards per row. With the photo slot present, indexes 6, 13, 20 and so on close a
        // row.
        if ((i + 1) % 7 == 0) {
            grid.row()
        }
    }
    body.add(grid).row()
    if (Host.platform.canPickPhoto) {
        val label = panels.ui.text(I18n.get("profile.photo_note"), panels.a.fontBodySmall, DARK, 900f)
        label.setAlignment(Align.center)
        body.add(label).width(900f).padTop(6f).row()
    }
    if (Cloud.backend != null) {
        body.add(panels.cloudRow(600f, panels.a.fontSmall)).padTop(8f).row()
    }
    // The done button appears only on the first-run window.
    if (first) {
        body.add(
            panels.ui.button("btn_green", null, I18n.get("profile.done"), panels.a.fontBig) {
                closeProfile(panels)
            }
        ).size(260f, 72f).padTop(8f)
    }
    return root
}

fun Panels.openProfile(first: Boolean = false) {
    val friends = farm.friends
    // The signature covers name, face, photo flag, code and cloud state, so a change in any of
    // them gives a different string.
    show("profile", { profileSignature(friends) }) { buildProfileView(this, first, friends) }
}

private fun postPhoto(panels: Panels, bs: ByteArray?) {
    // Gdx.app.postRunnable runs the photo update on the render thread, whichever thread the picker
    // calls back on.
    Gdx.app.postRunnable { applyPhoto(panels, bs) }
}

private fun closeProfile(panels: Panels) {
    panels.close()
}

private fun promptRename(friends: Friends, panels: Panels) {
    val listener = object : Input.TextInputListener {
        override fun input(text: String) {
            // The entered text is applied on the render thread, because it changes the farm and
            // rebuilds the UI.
            Gdx.app.postRunnable {
                val name = friends.name
                Social.rename(panels.farm, text)
                // A rejected rename shows up as an unchanged name. The hint is shown only when the
                // cleaned text is also under two characters. Re-entering the current name counts
                // as success.
                if (friends.name == name && Social.clean(text).length < 2) {
                    panels.hud.toast(I18n.get("profile.name_short"))
                } else {
                    Sfx.done()
                    Track.ev("profile_name")
                }
                panels.rebuild()
            }
        }

        // Cancelling leaves the name unchanged.
        override fun canceled() {}
    }
    Gdx.input.getTextInput(listener, I18n.get("profile.rename"), friends.name, I18n.get("fr.name_hint"))
}

private fun onFacePicked(panels: Panels, face: String) {
    if (face == "player_photo") {
        Host.platform.pickPhoto { postPhoto(panels, it) }
    } else {
        Profile.pickFace(panels.farm, face)
        Sfx.select()
        panels.hud.refreshHud()
        panels.rebuild()
    }
}

// Joins the profile fields and the cloud state into one string.
private fun profileSignature(friends: Friends): String {
    val online = Cloud.online
    val google = Cloud.google
    return "${friends.name}/${friends.face}/${friends.photo}/${friends.code}/$online/$google"
}
