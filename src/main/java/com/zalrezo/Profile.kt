package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.Texture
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
            PixmapIO.writePNG(Gdx.files.local(FILE), out)
            out.dispose()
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
