package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Layout
import com.badlogic.gdx.utils.Align
import kotlin.math.max
import kotlin.math.min

/**
 * Opens every dialog in every language and writes down the text that looks wrong: text running off the
 * screen, squeezed or shrunk, spilling out of its panel, covered by a picture, under a close button, or
 * running into other text.
 *
 * Everything is collected in memory and written to the output file once, at the end, one finding per
 * tab-separated line: language, panel, kind, amount, details.
 */
object Overflow {
  /* Dialogs opened when no `panels` argument is given. */
  private val panels = listOf(
    "settings", "languages", "support", "profile", "build", "houses", "factories", "community",
    "barn", "barn_up", "orders", "orders_wait", "boat", "boat_double", "bakery", "bakery_short",
    "calendar", "gifts", "quests", "story", "achievements", "stickers", "isles", "island",
    "isle_shop", "wheel", "wheel_ad", "friends", "friends_help", "friends_explore", "friends_demo",
    "friends_tasks", "friends_invite", "friends_gifts", "friends_new", "friends_requests",
    "journal", "note", "ask", "thanks", "welcome", "plan", "pass", "season", "festival",
    "festival_pack", "festival_mega", "workshop", "club", "club_prize", "contest", "fishing",
    "beauty", "petshouse", "cow", "builders", "builders_busy", "cash", "cash_more", "coins",
    "short", "starter", "second", "deals", "vp_starter", "vp_level", "vp_weekly", "levelup",
    "expand", "expand_tools", "market", "market_board", "market_find", "market_edit",
    "google_door", "google_nudge", "google_buy", "cloud_replace",
  )

  /** Pixels of overhang or overlap that are tolerated before a line is reported. */
  private const val SLACK = 3f
  /**
   * Shared by every stageRect call to avoid allocating; each corner is read back before the next
   * one overwrites it.
   */
  private val scratch = Vector2()

  /** One label's on-screen rectangle and the facts you need to judge it. */
  class Line(
    val label: Label, val rect: Rectangle, val scrolled: Boolean, val order: Int,
    /** The bounds of the scroll pane the label sits in, if any. */
    val clip: Rectangle?,
  )

  /** One picture and its bounds — only the ones it is possible for a text to be hidden behind. */
  class Picture(val actor: Actor, val rect: Rectangle, val order: Int)

  /** Advances the HUD a few frames and validates every layout, so that measures are taken on a settled screen. */
  private fun settle(game: ZalreZoGame) {
    // Eight steps of 0.30 s run 2.4 s of animation before anything is measured.
    for (frame in 0..7) {
      game.hud.panels.update(0.30f)
      game.hud.stage.act(0.30f)
      // Validation runs after every act, because acting can invalidate layouts again.
      validate(game.hud.stage.root)
    }
  }

  private fun validate(actor: Actor) {
    if (actor is Layout) {
      actor.validate()
    }
    if (actor is Group) {
      for (child in actor.children) {
        validate(child)
      }
    }
  }

  /** The stage-space bounding box of a rectangle given in the actor's local coordinates. */
  private fun stageRect(actor: Actor, x: Float, y: Float, width: Float, height: Float): Rectangle {
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    // All four corners are mapped because a rotated or scaled ancestor can move any corner to an
    // extreme; min and max then give the axis-aligned box.
    for (corner in listOf(Pair(x, y), Pair(x + width, y), Pair(x, y + height), Pair(x + width, y + height))) {
      val v = scratch.set(corner.first, corner.second)
      actor.localToStageCoordinates(v)
      minX = min(minX, v.x)
      minY = min(minY, v.y)
      maxX = max(maxX, v.x)
      maxY = max(maxY, v.y)
    }
    return Rectangle(minX, minY, maxX - minX, maxY - minY)
  }

  private fun textRect(label: Label): Rectangle? {
    if (label.text.isBlank()) {
      return null
    }
    val g = label.glyphLayout
    /* Where the label draws the text block: centered horizontally and vertically unless an edge is
     * asked for. */
    val x = when {
      (label.labelAlign and Align.left) != 0 -> 0f
      (label.labelAlign and Align.right) != 0 -> label.width - g.width
      else -> (label.width - g.width) / 2f
    }
    // The text is never taller than the label, and is at least 1 px tall, so the height ratios
    // used later never compare against zero.
    val height = min(g.height, label.height).coerceAtLeast(1f)
    val y = when {
      (label.labelAlign and Align.top) != 0 -> label.height - height
      (label.labelAlign and Align.bottom) != 0 -> 0f
      else -> (label.height - height) / 2f
    }
    return stageRect(label, x, y, g.width, height)
  }

  /** The bounds the label has to stay inside: the nearest table with a background, or the ancestor two
   *  levels below [group]; null inside a scroll pane or when there is none. */
  private fun container(label: Label, group: Group?): Rectangle? {
    var a: Actor? = label.parent
    while (a != null && a !== group) {
      if (a is ScrollPane) {
        return null
      }
      // Reads as (table with a background) or (group given and grandparent is group), so the
      // popup's direct grandchild bounds the label when no background table comes first.
      if ((a is Table && a.background != null) || group != null && a.parent?.parent === group) {
        return stageRect(a, 0f, 0f, a.width, a.height)
      }
      a = a.parent
    }
    return null
  }

  /** Horizontal overlap of two rectangles, or 0 when they do not overlap on both axes. */
  private fun overlap(a: Rectangle, b: Rectangle): Float =
    if (min(a.x + a.width, b.x + b.width) - max(a.x, b.x) > 0f && overlapY(a, b) > 0f) {
      min(a.x + a.width, b.x + b.width) - max(a.x, b.x)
    } else {
      0f
    }

  private fun overlapY(a: Rectangle, b: Rectangle): Float =
    min(a.y + a.height, b.y + b.height) - max(a.y, b.y)

  /** Whether the picture sits in a small parent (at most 140 px square) that also holds the label. */
  private fun sameBadge(actor: Actor, label: Label): Boolean {
    val parent = actor.parent ?: return false
    return parent.width <= 140f && parent.height <= 140f && parent.isAscendantOf(label)
  }

  /** Adds one finding for a line, with the line's stage position and size. */
  private fun checkRow(
    list: MutableList<String>, lang: String,
    panel: String, text: String, line: Line, kind: String, amount: Float,
  ) { list.add("$lang\t$panel\t$kind\t${amount.toInt()}\t$text  @${line.rect.x.toInt()},${line.rect.y.toInt()} ${line.rect.width.toInt()}x${line.rect.height.toInt()}") }

  /** Checks the HUD and the dialogs in every language, writes the findings to [out] and exits.
   *  `only` limits the languages and `panels` the dialogs, both as comma-separated arguments. */
  fun run(g: ZalreZoGame, out: String) {
    val list = ArrayList<String>()
    val only = g.arg("only")?.let { it.split(",").toSet() }
    val panelArg = g.arg("panels")?.split(",")
    for (lang in I18n.langs) {
      if (only != null && lang.code !in only) {
        continue
      }
      /* Switch away first when the language is already the current one. */
      if (lang.code == I18n.lang) {
        g.switchLanguage(if (lang.code == "en") "de" else "en")
      }
      g.switchLanguage(lang.code)
      for (panel in panelArg ?: panels) {
        // Closes whatever is open so each dialog is measured alone.
        g.hud.panels.close(true)
        // Any throwable while opening or settling becomes a "crash" row, and the loop goes on to
        // the next dialog.
        val result = runCatching {
          g.openDevPanel(panel)
          settle(g)
        }
        if (result.isFailure) {
          list.add("${lang.code}\t$panel\tcrash\t0\t${result.exceptionOrNull()}")
          continue
        }
        // A dialog that did not open leaves no row.
        if (!g.hud.panels.open) {
          continue
        }
        /* A dialog scaled down to fit the screen. */
        g.hud.popupLayer.children.firstOrNull()?.let { popup ->
          val content = (popup as? Group)?.children?.firstOrNull()
          // A content scale of 0.85 is written as "fit 85".
          if (content != null && content.scaleX < 0.98f) {
            list.add("${lang.code}\t$panel\tfit\t${(content.scaleX * 100).toInt()}\t${content.width.toInt()}x${content.height.toInt()}")
          }
        }
        // The popup layer is passed as the group for container(), so the search stops there.
        check(g.hud.popupLayer, g.hud.w, g.hud.h, lang.code, panel, list, g.hud.popupLayer)
      }
      g.hud.panels.close(true)
      g.farm.pendingLevelUps = 0
      settle(g)
      /* Then the HUD itself, without the popup layer. */
      for (child in g.hud.stage.root.children) {
        if (child !== g.hud.popupLayer) {
          check(child, g.hud.w, g.hud.h, lang.code, "hud", list, null)
        }
      }
      Gdx.app.log("overflow", "${lang.code}: ${list.size} so far")
    }

    // Duplicate rows are dropped, and the file is overwritten rather than appended to.
    Gdx.files.absolute(out).writeString(list.distinct().joinToString("\n", postfix = "\n"), false, "UTF-8")
    Gdx.app.exit()
  }

  private fun check(
    root: Actor, sw: Float, sh: Float, lang: String, panel: String,
    list: MutableList<String>, boundary: Group?,
  ) {
    val lines = ArrayList<Line>()
    val shut = ArrayList<Rectangle>()
    val pictures = ArrayList<Picture>()
    var order = 0

    /** Collects the visible labels, close buttons and small pictures under [actor] in paint order;
     *  [scrolled] and [clip] tell whether and where it sits in a scroll pane. */
    fun walk(actor: Actor, scrolled: Boolean, clip: Rectangle? = null) {
      if (!actor.isVisible) return
      // Counts every visible actor in child order, which is paint order; a hidden actor's whole
      // subtree is skipped and not counted.
      order++
      if (actor.name == "close") {
        shut += stageRect(actor, 0f, 0f, actor.width, actor.height)
      }
      if (actor is Label) {
        // A label inside a scroll pane but scrolled fully outside its bounds is ignored.
        val rect = textRect(actor)?.let { if (clip != null && !it.overlaps(clip)) null else it } ?: return
        lines += Line(actor, rect, scrolled, order, clip)
        return
      }
      // Full-screen backgrounds are excluded. On a 1280x720 screen only images under 230400 px²
      // count.
      if (actor is Image && !scrolled && actor.width * actor.height < sw * sh * 0.25f) {
        pictures += Picture(actor, stageRect(actor, 0f, 0f, actor.width, actor.height), order)
      }
      val within = actor is ScrollPane
      val inside = if (actor is ScrollPane) stageRect(actor, 0f, 0f, actor.width, actor.height) else clip
      if (actor is Group) {
        for (child in actor.children) {
          walk(child, scrolled || within, inside)
        }
      }
    }

    walk(root, false)

    for (line in lines) {
      val text = line.label.text.toString().replace('\n', ' ')
      val measured = line.label.glyphLayout
      val box = container(line.label, boundary)
      // Non-wrapping labels are judged by width only when no container bounds them; otherwise the
      // spill check below judges them.
      if (!line.label.wrap && box == null && measured.width > line.label.width + SLACK) {
        checkRow(list, lang, panel, text, line, "squeezed", measured.width - line.label.width)
      }
      if (line.label is FitLabel && line.label.shrink < 0.97f) {
        checkRow(list, lang, panel, text, line, "shrunk", line.label.shrink * 100f)
      }
      // Scrolled text may legitimately sit off screen or under pictures, so those checks are
      // skipped.
      if (!line.scrolled) {
        val r = line.rect
        // Each edge is reported on its own row, so a line past two edges gives two rows.
        if (r.x < -SLACK) checkRow(list, lang, panel, text, line, "offscreen", -r.x)
        if (r.x + r.width > sw + SLACK) {
          checkRow(list, lang, panel, text, line, "offscreen", r.x + r.width - sw)
        }
        if (r.y < -SLACK) checkRow(list, lang, panel, text, line, "offscreen", -r.y)
        if (r.y + r.height > sh + SLACK) {
          checkRow(list, lang, panel, text, line, "offscreen", r.y + r.height - sh)
        }
        /* Pictures painted after the label that cover a good part of its height. */
        for (picture in pictures) {
          // Earlier pictures are painted below the label. A picture sharing a small badge parent
          // with the label is part of that badge.
          if (picture.order <= line.order || sameBadge(picture.actor, line.label)) {
            continue
          }
          val covered = overlap(line.rect, picture.rect)
          // For a 30 px tall line, the picture must cover more than 6 px of its height.
          if (covered > SLACK && overlapY(line.rect, picture.rect) > line.rect.height * 0.2f) {
            list.add("$lang\t$panel\tcovered\t${covered.toInt()}\t$text  <-  picture ${picture.rect.width.toInt()}x${picture.rect.height.toInt()} at ${picture.rect.x.toInt()},${picture.rect.y.toInt()}")
          }
        }
      }
      if (box != null) {
        // Only horizontal overhang counts, taking the larger of the left and right sides.
        val spill = max(box.x - line.rect.x, line.rect.x + line.rect.width - (box.x + box.width))
        if (spill > SLACK) {
          checkRow(list, lang, panel, text, line, "spills", spill)
        }
      }
      for (close in shut) {
        if (overlap(line.rect, close) > SLACK) {
          checkRow(list, lang, panel, text, line, "under-close", overlap(line.rect, close))
        }
      }
    }

    /* Every pair of unrelated labels that run into each other. */
    for (i in lines.indices) {
      for (j in i + 1 until lines.size) {
        val first = lines[i]
        val second = lines[j]
        // A pair is skipped when one label is an ancestor of the other.
        if (first.label.isAscendantOf(second.label) || second.label.isAscendantOf(first.label)) {
          continue
        }
        val over = overlap(first.rect, second.rect)
        val thinner = minOf(first.rect.height, second.rect.height)
        // For heights 20 and 40, the vertical overlap must exceed 8 px.
        if (over > SLACK && thinner > 0f && overlapY(first.rect, second.rect) > thinner * 0.4f) {
          val firstText = first.label.text.toString().replace('\n', ' ')
          val secondText = second.label.text.toString().replace('\n', ' ')
          list.add("$lang\t$panel\toverlap\t${over.toInt()}\t$firstText / $secondText")
        }
      }
    }
  }
}
