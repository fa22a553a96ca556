package com.zalrezo

// одна запись журнала: когда, какого вида, от кого (uid, имя, лицо) и число n
class JournalEntry(val at: Long, val kind: String, val uid: String, val name: String,
                   val face: String, val n: Int = 0) {
  // для note n — номер фразы, остальные виды подставляют имя и n в строку jr.<вид>
  fun text() = if (kind == "note") I18n.f("jr.note", name, I18n.get("say." + Asks.phraseOf(n))) else I18n.f("jr.$kind", name, n)
}
