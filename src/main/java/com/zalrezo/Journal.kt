/*
 * Keeps an event journal that ignores repeated keys, holds at most MAX entries ordered newest
 * first, and counts entries newer than seenAt; read and write carry entries, keys and seenAt
 * through JSON.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter

// журнал событий: не больше MAX записей, новые сверху; seenAt — время последней просмотренной записи
class Journal {
  val entries = ArrayList<JournalEntry>()
  var seenAt = 0L
  // ключи уже записанных событий — чтобы одно событие не попало дважды; старейшие вытесняются первыми
  private val keys = LinkedHashSet<String>()
  fun add(key: String, e: JournalEntry): Boolean =
    if (keys.add(key)) {
      // Drops the oldest keys past MAX_KEYS, so an event whose key was dropped can be added again
      // later.
      while (keys.size > MAX_KEYS) keys.remove(keys.first())
      entries.add(e)
      entries.sortByDescending { x -> x.at }
      // The list is sorted newest first, so trimming the tail removes the oldest; with 81 entries,
      // the one with the smallest at goes.
      while (entries.size > MAX) entries.removeAt(entries.size - 1)
      true
    } else false
  /**
   * seenAt only moves forward, and an empty journal leaves it unchanged.
   */
  fun markSeen() { entries.maxOfOrNull { x -> x.at }?.let { if (it > seenAt) seenAt = it } }
  fun unseen() = entries.count { it.at > seenAt }
  /**
   * Appends to the current entries and keys without clearing them or trimming to MAX.
   */
  fun read(j: JsonValue?) {
    j ?: return
    seenAt = j.getLong("seen", 0L)
    j.get("keys")?.let { a -> var k = a.child; while (k != null) { keys.add(k.asString()); k = k.next } }
    j.get("e")?.let { a ->
      var c = a.child
      while (c != null) {
        val kind = c.getString("k", "")
        if (kind in KINDS)  // записи неизвестного вида пропускаем
          entries.add(JournalEntry(c.getLong("at", 0L), kind, c.getString("u", ""), c.getString("nm", "?"),
            c.getString("f", "face_c0"), c.getInt("n", 0)))
        c = c.next
      }
    }
    entries.sortByDescending { x -> x.at }
  }
  fun write(w: JsonWriter) {
    w.`object`("journal")
    w.set("seen", seenAt)
    w.array("keys"); for (k in keys) w.value(k); w.pop()
    w.array("e")
    for (e in entries) { w.`object`(); w.set("at", e.at); w.set("k", e.kind); w.set("u", e.uid); w.set("nm", e.name)
      // A zero n is not written, and read restores it as 0.
      w.set("f", e.face); if (e.n != 0) w.set("n", e.n); w.pop() }
    w.pop()
    w.pop()
  }

  companion object {
    const val MAX = 80
    const val MAX_KEYS = 400
    // допустимые виды событий; для каждого есть строка jr.<вид>
    val KINDS = setOf("visit", "like", "request", "friend", "gift", "hands", "helped", "invite", "gave", "note", "sold")
  }
}
