package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.JsonReader

// спрайт-лист и фон мини-игры, общие для всех пользователей: грузятся по take, освобождаются по последнему release
object M3Art {
  private var sheet: Texture? = null
  private val regions = HashMap<String, TextureRegion>()
  fun get(name: String) = regions[name]
  private var bgTex: Texture? = null
  val bg get() = bgTex
  val loaded get() = sheet != null
  val TINTS = listOf(Color.valueOf("ff4a4a"), Color.valueOf("ff9a2e"), Color.valueOf("ffd93a"),
    Color.valueOf("8ee04a"), Color.valueOf("4a8dff"), Color.valueOf("b45cff"))
  fun goalRegion(g: M3Goal) = when (g) {
    M3Goal.HAY -> regions["hay2"]; M3Goal.CRATE -> regions["crate2"]; M3Goal.GRASS -> regions["grass"]
    M3Goal.DUCK -> regions["duck"]; M3Goal.FENCE -> regions["fence"]; M3Goal.FROST -> regions["ice"]
    // Every non-colour goal is matched above, so only the first six reach this branch, where color
    // is 0..5.
    M3Goal.MUD -> regions["mud"]; else -> regions[COLORS[g.color]] }

  fun pieceRegion(k: M3Kind, colorI: Int) = when (k) {
    // The colour index is clamped, so an out-of-range colour shows the nearest end frame.
    M3Kind.PLAIN -> regions[COLORS[colorI.coerceIn(0, 5)]]
    M3Kind.TRACTOR_H, M3Kind.TRACTOR_V -> regions["tractor"]
    M3Kind.BEE -> regions["bee"]
    M3Kind.PUMPKIN -> regions["pumpkin"]
    M3Kind.SUNFLOWER -> regions["sunflower"]; M3Kind.DUCK -> regions["duck"]
  }
  val COLORS = listOf("apple","carrot","corn","pear","blueberry","grape")  // имена кадров фишек по номеру цвета

  private var users = 0
  fun take() {
    // уже загружено другим пользователем — только считаем
    if (users++ > 0 && sheet != null) return
    runCatching {
      val tex = Texture(Gdx.files.internal("gfx/m3_sheet.png"), true)  // с мипмапами
      tex.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear)
      sheet = tex
      val atlas = JsonReader().parse(Gdx.files.internal("gfx/m3_sheet.json"))
      for (e in atlas) {
        val r = e.asIntArray()  // x, y, ширина, высота кадра
        // Frames are keyed by atlas entry name. A name the atlas lacks makes get return null.
        regions[e.name] = TextureRegion(tex, r[0], r[1], r[2], r[3])
      }
    }.onFailure { Gdx.app.error("m3", "sheet", it) }
    // фон грузится отдельно: сбой листа его не отменяет
    if (bgTex == null) runCatching {
      val tex = Texture(Gdx.files.internal("gfx/m3_bg.jpg"))
      tex.setFilter(TextureFilter.Linear, TextureFilter.Linear)
      bgTex = tex
    }
  }
  fun release() {
    // Only the release that brings the count to zero disposes the textures.
    if (--users > 0) return
    // лишний release не уводит счётчик в минус
    users = 0
    sheet?.dispose(); sheet = null; bgTex?.dispose(); bgTex = null; regions.clear()
  }
}
